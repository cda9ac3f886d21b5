/*
 * Maps one JAXB paths element: a wrapped list of consumer entries plus the sent and receipt text
 * values. FIELD access makes JAXB read and write the fields directly, so the null-to-empty rule in
 * the setters applies only to code that calls them.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlType(name = "paths")
@XmlAccessorType(XmlAccessType.FIELD)
public class Paths {

    /**
     * Serialized as a consumers wrapper holding one consumer element per list item.
     */
    @XmlElementWrapper(name = "consumers")
    @XmlElement(name = "consumer")
    private List<Consumer> consumers;

    @XmlElement(name = "sent")
    private String sent;

    @XmlElement(name = "receipt")
    private String receipt;

    public String getSent() {
        return sent;
    }

    /**
     * A null argument is stored as an empty string; Lombok keeps these hand-written accessors
     * instead of generating its own.
     */
    public void setSent(final String sent) {
        this.sent = Objects.requireNonNullElse(sent, "");
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(final String receipt) {
        this.receipt = Objects.requireNonNullElse(receipt, "");
    }
}
