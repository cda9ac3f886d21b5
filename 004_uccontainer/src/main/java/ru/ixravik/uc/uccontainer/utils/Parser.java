/*
 * Streams an XML file with StAX and turns each "row" element into a map from the lowercased names
 * of its child elements to their text, with empty text stored as null. Elements named "data" or
 * "row" never become fields. Child elements seen before the first row are ignored because row is
 * still null. Rows are returned in document order. The reader and the file stream are closed on
 * every exit path.
 */
package ru.ixravik.uc.uccontainer.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Parser {
    private static final Logger log = LoggerFactory.getLogger(Parser.class);

    private Parser() {
        throw new IllegalStateException("Utility class");
    }

    public static List<Map<String, Object>> parseNsiDataXml(String filePath)
            throws FileNotFoundException, XMLStreamException {
        List<Map<String, Object>> dataList = new ArrayList<>();
        Map<String, Object> row = null;
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Blocking external DTD and schema access stops the parser from fetching resources that
        // the file refers to.
        factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        FileInputStream fis = new FileInputStream(filePath);
        XMLStreamReader streamReader = null;
        try {
            streamReader = factory.createXMLStreamReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            while (streamReader.hasNext()) {
                streamReader.next();
                if (streamReader.isStartElement()) {
                    if (streamReader.getLocalName().equalsIgnoreCase("row")) {
                        // Each opening row starts a fresh map, so fields never carry over from one
                        // row to the next.
                        row = new HashMap<>();
                    }
                    if (!streamReader.getLocalName().equalsIgnoreCase("data") && !streamReader.getLocalName().equalsIgnoreCase("row")
                            && row != null) {
                        // getElementText moves the reader to the child's end tag and throws if the
                        // child holds nested elements. A repeated child name overwrites the
                        // earlier value.
                        String text = streamReader.getElementText();
                        if (text.equals("")) {
                            row.put(streamReader.getLocalName().toLowerCase(), null);
                        } else {
                            row.put(streamReader.getLocalName().toLowerCase(), text);
                        }
                    }
                }
                if (streamReader.isEndElement()) {
                    if (streamReader.getLocalName().equalsIgnoreCase("row")) {
                        // The map is added only when the row closes, so a row left unclosed at the
                        // end of the file is not returned.
                        dataList.add(row);
                    }
                }
            }
        } finally {
            try {
                if (streamReader != null) {
                    streamReader.close();
                }
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    log.warn("Failed to close file {}", filePath, e);
                }
            }
        }
        return dataList;
    }


}
