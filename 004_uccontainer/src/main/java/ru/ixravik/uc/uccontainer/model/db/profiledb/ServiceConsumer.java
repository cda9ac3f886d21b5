/*
 * Maps a row of uncl_core.service_consumer recording an extension that consumes a service of a
 * given type, with the service setting referenced by a plain id.
 */
package ru.ixravik.uc.uccontainer.model.db.profiledb;

import ru.ixravik.uc.uccontainer.model.db.Plugin;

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
 * Расширение-потребитель сервиса профиля (code - тип сервиса, serviceId - id настройки сервиса).
 */
@Entity
@Table(schema = "uncl_core", name = "service_consumer")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ServiceConsumer {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String code;
    /**
     * Plain id with no JPA association, so the referenced setting is neither loaded nor checked by
     * the mapping.
     */
    private Long serviceId;
    /**
     * Optional association by default, so plugin_id may be null; when present the Plugin loads
     * eagerly with the row.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "plugin_id")
    private Plugin plugin;
}
