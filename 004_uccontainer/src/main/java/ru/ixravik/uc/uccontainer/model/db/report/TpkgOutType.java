/*
 * Maps an outgoing package type lookup row with a text code and a name; RepOutType refers to it by
 * id.
 */
package ru.ixravik.uc.uccontainer.model.db.report;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Строка справочника uncl_core.tpkg_out_type.
 */
@Entity
@Table(schema = "uncl_core", name = "tpkg_out_type")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TpkgOutType {
    /**
     * Assigned by the caller, since no generator is declared.
     */
    @Id
    private Integer id;
    private String code;
    private String name;
}
