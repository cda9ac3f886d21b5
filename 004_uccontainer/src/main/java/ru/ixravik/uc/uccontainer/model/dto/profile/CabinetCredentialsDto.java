/*
 * Holds login and password through the base credentials type, plus a URL and string settings for
 * cryptcp, certificates and the receipt period.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.dto.security.CommonCredentialsDto;

@Data
public class CabinetCredentialsDto extends CommonCredentialsDto {
    private String url;
    private String cryptcp;
    private String cryptoproCbrCert;
    private String certBoss;
    private String certAccountant;
    private String receiveReceiptPeriod;
    private String name;

    /**
     * The constructor does not set name; it stays null until setName is called.
     */
    public CabinetCredentialsDto(String login, String password, String url, String cryptcp, String cryptoproCbrCert, String certBoss, String certAccountant, String receiveReceiptPeriod) {
        super(login, password);
        this.url = url;
        this.cryptcp = cryptcp;
        this.cryptoproCbrCert = cryptoproCbrCert;
        this.certBoss = certBoss;
        this.certAccountant = certAccountant;
        this.receiveReceiptPeriod = receiveReceiptPeriod;
    }
}
