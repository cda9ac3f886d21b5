/*
 * Pairs a CryptoOrder's operation settings with the profile name and PIN used to run it, so one
 * object carries both; Lombok generates accessors for the two added fields.
 */
package ru.ixravik.uc.uccontainer.model.dto.signatura;

import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptoOrder;

// CryptoOrder together with the profile name and PIN code used to perform it
@Data
@NoArgsConstructor
public class CryptoOrderAdapter extends CryptoOrder {
    private String profileName;
    private String pinCode;

    /**
     * Copies each inherited setting below from the given order through its setters; a null order
     * throws NullPointerException at the first getter call.
     */
    public CryptoOrderAdapter(String profileName, String pinCode, CryptoOrder cryptoOrder) {
        this.profileName = profileName;
        this.pinCode = pinCode;
        this.setFileName(cryptoOrder.getFileName());
        this.setCryptOperEnum(cryptoOrder.getCryptOperEnum());
        this.setSkzi(cryptoOrder.getSkzi());
        this.setKeyName(cryptoOrder.getKeyName());
        this.setRecipientsCertificates(cryptoOrder.getRecipientsCertificates());
        this.setNewEncryptedName(cryptoOrder.getNewEncryptedName());
        this.setGzip(cryptoOrder.isGzip());
    }
}
