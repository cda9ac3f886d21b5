/*
 * Pairs crypt parameters with the file name they apply to and the operation to run. The
 * three-argument constructor copies the five values out of a given CryptParams rather than keeping
 * that object.
 */
package ru.ixravik.uc.uccontainer.model.dto.api.tpkg;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
@AllArgsConstructor
public class CryptoOrder extends CryptParams {
    private String fileName;
    private CryptOperEnum cryptOperEnum;

    /**
     * Reads cryptParams through its getters, so a null argument fails before any field is set. The
     * certificate list reference is shared, not copied.
     */
    public CryptoOrder(CryptParams cryptParams, String fileName, CryptOperEnum cryptOperEnum) {
        super(cryptParams.getSkzi(), cryptParams.getKeyName(), cryptParams.getRecipientsCertificates(), cryptParams.getNewEncryptedName(), cryptParams.isGzip());
        this.fileName = fileName;
        this.cryptOperEnum = cryptOperEnum;
    }

    @Override
    public String toString() {
        return "CryptoOrder{" +
                "fileName='" + fileName + '\'' +
                ", cryptOperEnum=" + cryptOperEnum + ", "+
                super.toString() +
                '}';
    }
}
