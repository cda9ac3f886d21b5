/*
 * Maps a signing-option reference row with an assigned, not generated, id. The builder lets
 * callers create instances with only the fields they choose.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Вариант подписания (справочник uncl_core.sign_option).
 */
@Entity
@Table(schema = "uncl_core", name = "sign_option")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SignOption {
    @Id
    private Long id;
    private String name;
    /** 1 - вариант действует */
    private Integer actual;
}
