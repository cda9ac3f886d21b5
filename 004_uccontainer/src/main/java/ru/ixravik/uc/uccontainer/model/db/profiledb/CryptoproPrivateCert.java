/*
 * JPA entity for a signer's certificate in a profile: name, path, mode, PIN, expiry dates and the
 * signing role it serves. The column sign_type_role_id is mapped twice, as a writable Integer and
 * as a read-only SignTypeRole association, so code sets the id and reads the entity.
 */
package ru.ixravik.uc.uccontainer.model.db.profiledb;

import java.util.Date;

import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Сертификат КриптоПро подписанта в профиле.
 */
@Entity
@Table(schema = "uncl_core", name = "cryptopro_private_cert")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CryptoproPrivateCert {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Unlike the cabinet and catalog settings, this profile link is not marked required, so a
     * certificate row may exist without a profile.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "profile_id")
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private DeltaProfiles deltaProfile;
    private String certName;
    private String certPath;
    private Integer mode;
    /**
     * JPA writes this field; the association below has insertable and updatable false, so setting
     * only signTypeRole changes nothing in the database.
     */
    @Column(name = "sign_type_role_id")
    private Integer signTypeRoleId;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sign_type_role_id", insertable = false, updatable = false)
    private SignTypeRole signTypeRole;
    private String pin;
    /** Окончание срока действия сертификата */
    private Date notAfter;
    /** Окончание срока действия закрытого ключа */
    private Date notAfterKey;
}
