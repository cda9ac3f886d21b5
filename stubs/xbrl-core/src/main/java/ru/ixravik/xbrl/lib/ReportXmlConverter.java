/* Stand-in for the maker's XBRL core library (ru.ixravik.xbrl), written from its callers in 003_conveyor. */
package ru.ixravik.xbrl.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.ixravik.xbrl.lib.exception.XbrlXmlConverterException;
import ru.ixravik.xbrl.lib.exception.XmlXbrlConverterException;

public final class ReportXmlConverter {
    private ReportXmlConverter() {
    }

    public static OutputStream toXbrl(InputStream xml, String jsonMapping) throws IOException, XmlXbrlConverterException {
        throw new UnsupportedOperationException("not yet");
    }

    public static OutputStream toXbrlWithNoMapping(InputStream xml, String mappingsDir) throws IOException, XmlXbrlConverterException {
        throw new UnsupportedOperationException("not yet");
    }

    public static InputStream fromXbrl(InputStream xbrl, String jsonMapping, String guid) throws IOException, XbrlXmlConverterException {
        throw new UnsupportedOperationException("not yet");
    }

    public static InputStream fromXbrlWithNoMapping(InputStream xbrl, String mappingsDir, String guid) throws IOException, XbrlXmlConverterException {
        throw new UnsupportedOperationException("not yet");
    }
}
