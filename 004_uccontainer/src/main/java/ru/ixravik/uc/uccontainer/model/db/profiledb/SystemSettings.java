/*
 * Maps a global name/value setting row in uncl_core.system_settings that belongs to no profile.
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
 * Системная настройка оболочки (имя - значение).
 */
@Entity
@Table(schema = "uncl_core", name = "system_settings")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SystemSettings {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The mapping declares no unique constraint on name; any uniqueness comes from the table
     * itself.
     */
    private String name;
    private String value;
}
