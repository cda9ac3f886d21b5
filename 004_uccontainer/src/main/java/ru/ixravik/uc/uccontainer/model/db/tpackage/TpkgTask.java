package ru.ixravik.uc.uccontainer.model.db.tpackage;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Задание на передачу (справочник uncl_core.tpkg_task, ids как в {@link TpkgTaskEnum}).
 */
@Entity
@Table(schema = "uncl_core", name = "tpkg_task")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TpkgTask {
    @Id
    private Integer id;
    private String code;
    private String name;
}
