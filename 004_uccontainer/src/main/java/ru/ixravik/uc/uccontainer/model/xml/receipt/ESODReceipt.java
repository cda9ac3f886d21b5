/*
 * Reads a receipt envelope file into a JAXB object whose only mapped part is the SOAP 1.2 Header.
 * unmarshal opens the file and builds a StAX reader with DTD and external-entity support switched
 * off. It then unmarshals the Envelope root through a fresh JAXBContext. I/O and stream errors are
 * rewrapped as JAXBException, so callers catch one exception type.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файл ESODReceipt.xml квитанции: конверт SOAP 1.2, из которого читается заголовок с
 * AcknowledgementInfo (код и текст результата).
 */
@Data
@NoArgsConstructor
@XmlRootElement(name = "Envelope", namespace = ESODReceipt.SOAP_NS)
@XmlAccessorType(XmlAccessType.FIELD)
public class ESODReceipt {

    /**
     * The namespace must match exactly; an envelope in the SOAP 1.1 namespace would not bind to
     * this root.
     */
    static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";

    @XmlElement(name = "Header", namespace = SOAP_NS)
    private EnvelopeHeader header;

    /** Разбор без DTD и внешних сущностей. */
    public static ESODReceipt unmarshal(Path path) throws JAXBException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // Both properties are set before the reader is created, because they only affect readers
        // made afterwards.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // try-with-resources closes the file whether unmarshalling succeeds or throws.
        try (InputStream in = Files.newInputStream(path)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            // The cast relies on the root being Envelope in SOAP_NS, and the JAXBContext is
            // rebuilt on every call.
            return (ESODReceipt) JAXBContext.newInstance(ESODReceipt.class).createUnmarshaller().unmarshal(reader);
        } catch (IOException | XMLStreamException e) {
            throw new JAXBException(e.getMessage(), e);
        }
    }
}
