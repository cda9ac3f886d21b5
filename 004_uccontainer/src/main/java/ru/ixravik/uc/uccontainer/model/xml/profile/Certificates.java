/*
 * Carries a profile's certificate and key texts under the XML and JSON names public, private and
 * private2. The setters turn null into an empty string. JAXB with field access and the
 * all-arguments constructor assign the fields directly, so a value read from XML or passed to the
 * constructor may still be null. The constructor takes its arguments in declaration order: public,
 * private, private2.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Сертификаты
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
@XmlType(name = "certificates")
@XmlAccessorType(XmlAccessType.FIELD)
public class Certificates {

    // Сертификат для проверки подписи/шифрования и т.д.:
    @XmlElement(name = "public")
    @JsonProperty(value = "public")
    private String publicCertificate;

    // Ключ для расшифровки/для формирования подписи
    @XmlElement(name = "private")
    @JsonProperty(value = "private")
    private String privateCertificate;

    // Дополнительный ключ для подписи
    @XmlElement(name = "private2")
    @JsonProperty(value = "private2")
    private String privateCertificate2;

    public String getPublicCertificate() {
        return publicCertificate;
    }

    public void setPublicCertificate(String publicCertificate) {
        // requireNonNullElse returns the second argument when the first is null; for example,
        // setPublicCertificate(null) stores an empty string.
        this.publicCertificate = Objects.requireNonNullElse(publicCertificate, "");
    }

    public String getPrivateCertificate() {
        return privateCertificate;
    }

    public void setPrivateCertificate(String privateCertificate) {
        // Same null-to-empty rule as for the public certificate.
        this.privateCertificate = Objects.requireNonNullElse(privateCertificate, "");
    }

    public String getPrivateCertificate2() {
        return privateCertificate2;
    }

    public void setPrivateCertificate2(String privateCertificate2) {
        // Same null-to-empty rule; a missing private2 set through here becomes an empty string.
        this.privateCertificate2 = Objects.requireNonNullElse(privateCertificate2, "");
    }

}
