/*
 * Maps one name/value parameter of an interface element's settings, owned by a ProfileUISettings
 * row through profile_ui_settings_id.
 */
package ru.ixravik.uc.uccontainer.model.db.profileuisettings;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Параметр настроек элемента интерфейса.
 */
@Entity
@Table(schema = "uncl_core", name = "profile_ui_settings_params")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ProfileUISettingsParams {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String paramName;
    private String paramValue;
    /**
     * The owning side of the foreign key; loaded lazily and ignored by Jackson, which stops
     * parent-to-child-to-parent recursion when the parent's list is serialized.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "profile_ui_settings_id")
    @JsonIgnore
    private ProfileUISettings profile_ui_settings;

    /**
     * Takes the parent so the key is written on insert; the param must also be added to the
     * parent's list for cascade and orphan removal to see it.
     */
    public ProfileUISettingsParams(String paramName, String paramValue, ProfileUISettings profile_ui_settings) {
        this(null, paramName, paramValue, profile_ui_settings);
    }
}
