/*
 * Maps a document status lookup row that has both an id and a separate code; Receipt stores
 * statuses by code.
 */
package ru.ixravik.uc.uccontainer.model.db.report;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Строка справочника uncl_core.rep_status.
 */
@Entity
@Table(schema = "uncl_core", name = "rep_status")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RepStatus {
    /**
     * Not generated, so callers supply the id on insert.
     */
    @Id
    private Integer id;
    private Integer code;
    private String name;
}
