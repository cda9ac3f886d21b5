/*
 * Holds the same three fields as ReceiptStatusIgr for the ns2 variant of the status file. Parsing
 * goes through that class's namespace-blind unmarshalIgnoringNamespaces and its InstantAdapter, so
 * both formats follow one set of rules.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import java.nio.file.Path;
import java.time.Instant;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файл status.xml квитанции личного кабинета в формате с префиксом ns2 (&lt;ns2:status&gt;):
 * только registered или rejected. Разбирается по локальным именам элементов.
 */
@Data
@NoArgsConstructor
@XmlRootElement(name = "receipt")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReceiptStatusNs2 implements ReceiptStatus {

    /**
     * Kept as raw text; the allowed values are not enforced here.
     */
    @XmlElement(name = "status")
    private String status;

    @XmlElement(name = "dateTime")
    @XmlJavaTypeAdapter(ReceiptStatusIgr.InstantAdapter.class)
    private Instant dateTime;

    @XmlElement(name = "regNum")
    private String regNum;

    /**
     * Any failure to open or parse the file surfaces as JAXBException.
     */
    public static ReceiptStatusNs2 unmarshal(Path path) throws JAXBException {
        return ReceiptStatusIgr.unmarshalIgnoringNamespaces(path, ReceiptStatusNs2.class);
    }
}
