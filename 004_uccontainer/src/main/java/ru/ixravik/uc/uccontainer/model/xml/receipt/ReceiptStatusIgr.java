/*
 * Parses a status file into status, dateTime and regNum, whatever namespace prefix the file uses.
 * unmarshalIgnoringNamespaces is shared with ReceiptStatusNs2: it wraps the StAX reader so that
 * element namespaces read as empty, then unmarshals against an explicit declared type. Because of
 * that, the file's root element does not have to be named receipt. InstantAdapter converts
 * dateTime here and in ReceiptStatusNs2.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файл status.xml квитанции личного кабинета в формате с префиксом igr (&lt;igr:status&gt;).
 * Разбирается по локальным именам элементов, пространство имен не проверяется.
 */
@Data
@NoArgsConstructor
@XmlRootElement(name = "receipt")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReceiptStatusIgr implements ReceiptStatus {

    @XmlElement(name = "status")
    private String status;

    @XmlElement(name = "dateTime")
    @XmlJavaTypeAdapter(InstantAdapter.class)
    private Instant dateTime;

    @XmlElement(name = "regNum")
    private String regNum;

    /**
     * Entry point for the igr format; it delegates all parsing to the shared namespace-blind
     * method.
     */
    public static ReceiptStatusIgr unmarshal(Path path) throws JAXBException {
        return unmarshalIgnoringNamespaces(path, ReceiptStatusIgr.class);
    }

    /** Разбор без DTD и внешних сущностей; корневой элемент и пространства имен не важны. */
    static <T> T unmarshalIgnoringNamespaces(Path path, Class<T> type) throws JAXBException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // DTD and external entities are switched off before the reader is created, as in
        // ESODReceipt.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try (InputStream in = Files.newInputStream(path)) {
            // The no-argument getNamespaceURI is overridden to return empty text, so elements look
            // unqualified to the unmarshaller; this is how igr:status can match the field mapped
            // as status.
            XMLStreamReader reader = new StreamReaderDelegate(factory.createXMLStreamReader(in)) {
                @Override
                public String getNamespaceURI() {
                    return "";
                }
            };
            // unmarshal(reader, type) binds whichever root element comes first to the given type,
            // and getValue unwraps the JAXBElement result.
            return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(reader, type).getValue();
        } catch (IOException | XMLStreamException e) {
            // IOException and XMLStreamException are rewrapped, so callers handle only
            // JAXBException.
            throw new JAXBException(e.getMessage(), e);
        }
    }

    /** Время в формате ISO-8601 (2024-01-31T10:15:30Z). */
    public static class InstantAdapter extends XmlAdapter<String, Instant> {
        @Override
        public Instant unmarshal(String v) {
            // Blank text gives null. Otherwise Instant.parse needs a zone designator:
            // 2024-01-31T10:15:30Z parses, but 2024-01-31T10:15:30 throws DateTimeParseException.
            return v == null || v.isBlank() ? null : Instant.parse(v.trim());
        }

        @Override
        public String marshal(Instant v) {
            // Writes the UTC form that Instant.toString gives, ending in Z.
            return v == null ? null : v.toString();
        }
    }
}
