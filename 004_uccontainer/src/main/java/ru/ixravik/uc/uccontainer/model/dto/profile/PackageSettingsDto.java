/*
 * Holds package settings: a registration number, a recipient and a tome size. Each setter stores
 * an empty string in place of null. Only regNum and recipientTK are turned back into null by their
 * getters, so those two read as null whether blank or unset.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Objects;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PackageSettingsDto {
    private String regNum;
    private String recipientTK;
    private String tomeSize;


    public void setRegNum(String regNum) {
        this.regNum = Objects.requireNonNullElse(regNum, "");
    }

    public void setRecipientTK(String recipientTK) {
        this.recipientTK = Objects.requireNonNullElse(recipientTK, "");
    }

    public String getRegNum() {
        if (this.regNum == null || this.regNum.length() == 0)
            return null;
        else return regNum;
    }

    public String getRecipientTK() {
        if (this.recipientTK == null || this.recipientTK.length() == 0)
            return null;
        else
            return recipientTK;
    }

    /**
     * This getter passes the value through unchanged. After setTomeSize(null) it returns an empty
     * string, but it returns null if the field was never set.
     */
    public String getTomeSize() {
        return tomeSize;
    }

    public void setTomeSize(String tomeSize) {
        this.tomeSize = Objects.requireNonNullElse(tomeSize, "");
    }
}
