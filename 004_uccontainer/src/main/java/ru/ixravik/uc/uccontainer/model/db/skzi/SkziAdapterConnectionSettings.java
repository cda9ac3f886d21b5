/*
 * Persists the host and port of a cryptographic adapter, which is shared by every system key that
 * references it through skzi_adapter_id.
 */
package ru.ixravik.uc.uccontainer.model.db.skzi;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Адрес адаптера СКЗИ, которым пользуются системные ключи.
 */
@Entity
@Table(schema = "uncl_core", name = "skzi_adapter_connection_settings")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class SkziAdapterConnectionSettings {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String host;
    private Integer port;
    /**
     * This is the inverse of SignaturaSystemKey.skziAdapter and is left out of JSON and toString.
     * A key eagerly loads and prints its adapter, so including the keys here would make printing
     * recurse between the two.
     */
    @OneToMany(mappedBy = "skziAdapter")
    @JsonIgnore
    @ToString.Exclude
    private List<SignaturaSystemKey> keys;
}
