/*
 * Holds three certificate strings that Jackson maps to the JSON keys public, private and private2.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CertificatesDto {
    public String getPublicCertificate() {
        return publicCertificate;
    }

    public String getPrivateCertificate() {
        return privateCertificate;
    }

    public String getPrivateCertificate2() {
        return privateCertificate2;
    }

    /**
     * Jackson reads and writes this field under the key "public" instead of its Java name.
     */
    @JsonProperty("public")
    private String publicCertificate;

    @JsonProperty("private")
    private String privateCertificate;

    @JsonProperty("private2")
    private String privateCertificate2;
}
