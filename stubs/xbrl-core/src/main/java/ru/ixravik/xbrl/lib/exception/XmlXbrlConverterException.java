/* Stand-in for the maker's XBRL core library (ru.ixravik.xbrl), written from its callers in 003_conveyor. */
package ru.ixravik.xbrl.lib.exception;

public class XmlXbrlConverterException extends Exception {
    public XmlXbrlConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
