/*
 * JPA entity for a profile's personal-cabinet connection: portal URL, login, password, certificate
 * strings and a crypTCP value. Each row belongs to one DeltaProfiles row through a required
 * profile_id. That back-reference is write-only in JSON, so serializing the settings does not pull
 * in the profile.
 */
package ru.ixravik.uc.uccontainer.model.db.profiledb;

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
 * Настройки подключения профиля к личному кабинету.
 */
@Entity
@Table(schema = "uncl_core", name = "cabinet_settings")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CabinetSettings {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * optional = false and nullable = false make the profile required both in the mapping and in
     * the column.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "profile_id", nullable = false)
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private DeltaProfiles deltaProfile;
    private String url;
    private String login;
    private String password;
    private String public_cert;
    private String private_cert;
    private String private_cert2;
    private String crypTCP;

    /**
     * Builds new, unsaved settings with a null id, so the database assigns one on insert.
     */
    public CabinetSettings(DeltaProfiles deltaProfile, String url, String login, String password, String public_cert,
                           String private_cert, String private_cert2, String crypTCP) {
        this(null, deltaProfile, url, login, password, public_cert, private_cert, private_cert2, crypTCP);
    }
}
