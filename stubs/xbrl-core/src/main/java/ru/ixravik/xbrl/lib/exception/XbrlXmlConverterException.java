/* Stand-in for the maker's XBRL core library (ru.ixravik.xbrl), written from its callers in 003_conveyor. */
package ru.ixravik.xbrl.lib.exception;

public class XbrlXmlConverterException extends Exception {
    public XbrlXmlConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
