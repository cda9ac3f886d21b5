/*
 * Maps an AcknowledgementInfo element to its type, result code and result text. All three are kept
 * as raw strings, with no parsing or validation.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement(name = "AcknowledgementInfo", namespace = "urn:cbr-ru:msg:props:v1.3")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class EnvelopeHeaderAcknowledgementInfo {

    /**
     * Each child is namespace-qualified. A child whose namespace differs is ignored, and its field
     * stays null after unmarshalling.
     */
    @XmlElement(name = "AcknowledgementType", namespace = "urn:cbr-ru:msg:props:v1.3")
    private String acknowledgementType;

    @XmlElement(name = "ResultCode", namespace = "urn:cbr-ru:msg:props:v1.3")
    private String resultCode;

    @XmlElement(name = "ResultText", namespace = "urn:cbr-ru:msg:props:v1.3")
    private String resultText;
}
