/*
 * Maps one row of uncl_core.delta_profiles, the profile that the file, mail, notification,
 * package, interface and user settings entities and ProfileHolder reference through a required
 * profile_id join column.
 */
package ru.ixravik.uc.uccontainer.model.db.profiledb;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Профиль пользователя оболочки.
 */
@Entity
@Table(schema = "uncl_core", name = "delta_profiles")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DeltaProfiles {
    /**
     * The database identity column assigns the id on insert, so a new object has a null id until
     * it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String profile_name;
    /** guid организации, к которой привязан профиль */
    private String orgGuid;

    /**
     * Sets only the name; id and orgGuid stay null, and the id is filled in on insert.
     */
    public DeltaProfiles(String profile_name) {
        this.profile_name = profile_name;
    }
}
