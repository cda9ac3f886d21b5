/*
 * JPA entity for a registered plugin row. The database generates the numeric id on insert, and the
 * row also holds a string pluginId plus a plain and a Russian display name.
 */
package ru.ixravik.uc.uccontainer.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Зарегистрированное расширение (uncl_core.plugin).
 */
@Entity
@Table(schema = "uncl_core", name = "plugin")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Plugin {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * String identifier of the plugin, separate from the generated numeric id.
     */
    private String pluginId;
    private String pluginName;
    private String pluginNameRus;
}
