package ru.ixravik.uc.uccontainer.model.db.signer;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.dto.signer.SignerCertDto;
import ru.ixravik.uc.uccontainer.utils.JasyptEncryptor;

/**
 * Замещение подписанта роли signTypeRoleId в системных настройках: сотрудник, его сертификат
 * КриптоПро (путь или имя, режим, ПИН в зашифрованном виде), пользователь и state 1 у действующего
 * замещения.
 */
@Entity
@Table(schema = "uncl_core", name = "signer_replacement")
@Getter
@Setter
@NoArgsConstructor
public class SignerReplacement {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "sign_type_role_id")
    private Integer signTypeRoleId;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sign_type_role_id", insertable = false, updatable = false)
    private SignTypeRole signTypeRole;
    private String name;
    private String certPath;
    private String certName;
    private Integer state;
    private Integer mode;
    private String pin;
    private Long userId;
    /** Окончание срока действия сертификата */
    private Date notAfter;
    /** Окончание срока действия закрытого ключа */
    private Date notAfterKey;

    /**
     * New replacement from the settings form, filled as the update in SignerReplacementProcessorImpl
     * fills an existing one.
     */
    public SignerReplacement(Integer signTypeRoleId, SignerCertDto cert) {
        this.signTypeRoleId = signTypeRoleId;
        this.name = cert.getEmployeeName();
        this.certPath = cert.getCertPath();
        this.certName = cert.getCertName();
        this.state = Boolean.TRUE.equals(cert.getIsActive()) ? 1 : 0;
        this.mode = cert.getMode();
        this.pin = JasyptEncryptor.encryptProperty(cert.getPin());
        this.userId = cert.getUserFioActiveProfileDto() == null ? null : cert.getUserFioActiveProfileDto().getUserId();
    }
}
