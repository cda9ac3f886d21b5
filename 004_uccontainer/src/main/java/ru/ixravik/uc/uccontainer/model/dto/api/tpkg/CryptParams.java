/*
 * Mutable set of options for one cryptographic operation: the skzi string, a key name, recipient
 * certificate strings, a name for the encrypted result and a gzip flag. An instance is built
 * either empty through the Lombok no-argument constructor and then filled by setters, or in one
 * step through the five-argument constructor. CryptoOrder extends this class and fills these
 * fields through that same constructor.
 */
package ru.ixravik.uc.uccontainer.model.dto.api.tpkg;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CryptParams {

    private String skzi;
    private String keyName;
    /**
     * Stored by reference from the constructor or setter, so it is shared with the caller; null
     * unless set.
     */
    private List<String> recipientsCertificates;
    private String newEncryptedName;
    /**
     * Primitive, so it is false after the no-argument constructor.
     */
    private boolean gzip;

    /**
     * Assigns each argument unchanged, with no null or empty checks.
     */
    public CryptParams(String skzi, String keyName, List<String> recipientsCertificates, String newEncryptedName, boolean gzip) {
        this.skzi = skzi;
        this.keyName = keyName;
        this.recipientsCertificates = recipientsCertificates;
        this.newEncryptedName = newEncryptedName;
        this.gzip = gzip;
    }

    public String getSkzi() {
        return skzi;
    }

    public String getKeyName() {
        return keyName;
    }

    public List<String> getRecipientsCertificates() {
        return recipientsCertificates;
    }

    public String getNewEncryptedName() {
        return newEncryptedName;
    }

    public boolean isGzip(){
        return gzip;
    }

    public void setSkzi(String skzi) {
        this.skzi = skzi;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setRecipientsCertificates(List<String> recipientsCertificates) {
        this.recipientsCertificates = recipientsCertificates;
    }

    public void setNewEncryptedName(String newEncryptedName) {
        this.newEncryptedName = newEncryptedName;
    }

    public void setGzip(boolean gzip) {
        this.gzip = gzip;
    }
}
