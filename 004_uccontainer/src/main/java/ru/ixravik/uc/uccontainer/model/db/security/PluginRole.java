/*
 * Maps a role name declared by an extension in uncl_core.plugin_role; each row pairs one role with
 * its required Plugin.
 */
package ru.ixravik.uc.uccontainer.model.db.security;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import ru.ixravik.uc.uccontainer.model.db.Plugin;

/**
 * Роль, объявленная расширением.
 */
@Entity
@Table(schema = "uncl_core", name = "plugin_role")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginRole {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "plugin_id")
    private Plugin plugin;
    private String role;
}
