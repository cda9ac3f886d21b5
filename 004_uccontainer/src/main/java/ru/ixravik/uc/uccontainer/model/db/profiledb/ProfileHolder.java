/*
 * Maps the link table uncl_core.profile_holder that joins a user to a profile; the many-to-one
 * mapping lets one user hold several rows, with isActive marking the one in current use.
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

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Привязка профиля к пользователю; isActive = 1 у текущего профиля пользователя.
 */
@Entity
@Table(schema = "uncl_core", name = "profile_holder")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ProfileHolder {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Both ends are required and eager, so loading a holder also loads its profile and its user.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "profile_id", nullable = false)
    private DeltaProfiles profile;
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "user_id", nullable = false)
    private DeltaUsers user;
    /**
     * Nullable Integer, so a row may carry no flag; code reading it must handle null before
     * comparing it with 1.
     */
    private Integer isActive;
}
