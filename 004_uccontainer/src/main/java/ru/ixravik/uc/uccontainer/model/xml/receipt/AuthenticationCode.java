package ru.ixravik.uc.uccontainer.model.xml.receipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Код аутентификации (подпись) файла в транспортном конверте: СКЗИ, которым он выработан, и
 * содержимое в Base64.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationCode {

    @XmlAttribute(name = "СКЗИ")
    private String caInstalled;

    @XmlValue
    private String content;
}
