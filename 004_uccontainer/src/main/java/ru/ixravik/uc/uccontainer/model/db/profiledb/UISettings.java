/*
 * Maps a profile's interface preferences in uncl_core.ui_settings: several 0/1 flags plus the
 * notification display time, all primitive ints owned by one required profile.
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
 * Настройки интерфейса профиля (флаги 0/1, notify_close - время показа уведомления в секундах).
 */
@Entity
@Table(schema = "uncl_core", name = "ui_settings")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UISettings {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Required profile loaded with the row; WRITE_ONLY keeps it out of serialized JSON so
     * responses carry only the settings.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "profile_id", nullable = false)
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private DeltaProfiles deltaProfile;
    /**
     * Primitive ints default to 0 on a new object, so an unset flag reads as off rather than null.
     */
    private int exit_confirmation;
    private int save_filters;
    private int save_grid_size;
    /**
     * Seconds a notification stays on screen, per the class comment; a value of 5 keeps it for 5
     * seconds, and a new object starts at 0.
     */
    private int notify_close;
    private int notificationState;

    /**
     * Takes every setting except id, which stays null until the insert assigns it.
     */
    public UISettings(DeltaProfiles deltaProfile, int exit_confirmation, int save_filters, int save_grid_size,
                      int notify_close, int notificationState) {
        this(null, deltaProfile, exit_confirmation, save_filters, save_grid_size, notify_close, notificationState);
    }
}
