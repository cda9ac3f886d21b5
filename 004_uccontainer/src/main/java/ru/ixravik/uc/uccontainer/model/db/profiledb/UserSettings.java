/*
 * Maps the contact details a profile keeps about its user in uncl_core.user_settings: display
 * name, e-mail, phone, fax, position and free text, all nullable strings owned by one required
 * profile.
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
 * Сведения о пользователе в профиле.
 */
@Entity
@Table(schema = "uncl_core", name = "user_settings")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserSettings {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Required profile loaded eagerly; Jackson reads it from input but never writes it out.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "profile_id", nullable = false)
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private DeltaProfiles deltaProfile;
    private String user_name;
    private String email;
    private String phone;
    private String fax;
    private String position;
    private String description;

    /**
     * Fills every contact field and leaves id null so the identity column supplies it on insert.
     */
    public UserSettings(DeltaProfiles deltaProfile, String user_name, String email, String phone, String fax,
                        String position, String description) {
        this(null, deltaProfile, user_name, email, phone, fax, position, description);
    }
}
