/*
 * Maps a profile's e-mail settings row in uncl_core.mail_settings; the entity carries only its id
 * and its owning profile, and MailReceivers rows point back to it by that id.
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
 * Настройки электронной почты профиля.
 */
@Entity
@Table(schema = "uncl_core", name = "mail_settings")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MailSettings {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Mandatory owner loaded eagerly with the row; Jackson accepts it on input but omits it from
     * JSON output, so a serialized setting does not embed the profile.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "profile_id", nullable = false)
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private DeltaProfiles deltaProfile;
}
