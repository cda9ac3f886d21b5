/*
 * Maps the settings of one interface element for one user in uncl_core.profile_ui_settings, with
 * its name/value parameters held as child ProfileUISettingsParams rows that this parent fully
 * owns.
 */
package ru.ixravik.uc.uccontainer.model.db.profileuisettings;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Настройки элемента интерфейса elementName для пользователя uaName.
 */
@Entity
@Table(schema = "uncl_core", name = "profile_ui_settings")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ProfileUISettings {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String uaName;
    private String elementName;
    /**
     * mappedBy names the child's profile_ui_settings field, so the child holds the foreign key;
     * cascade ALL with orphan removal saves and deletes params with the parent and deletes any
     * param dropped from this list.
     */
    @OneToMany(mappedBy = "profile_ui_settings", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<ProfileUISettingsParams> profileUISettingsParams;
}
