/*
 * Certificate identifier holder whose fields are public; Lombok @Data also adds accessors, equals
 * and hashCode.
 */
package ru.ixravik.uc.skzi.model;

import lombok.Data;

@Data
public class CmsCertidDto {

    public int    type;
    public String issuer;
    public String serialNum;
    public String certHash;
    public String subjKeyId;
}
