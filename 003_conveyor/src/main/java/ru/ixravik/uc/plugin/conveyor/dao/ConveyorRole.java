/*
 * JPA entity for a row of DCONVEYOR.CONVEYOR_ROLE. Each row ties a named role number to one
 * ConveyorFunc, and that function is loaded in the same read as the role.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Сущность "Связь роли и функции Конвейера"
 */
@Entity
@Table(schema = "DCONVEYOR", name = "CONVEYOR_ROLE")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConveyorRole {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "name")
    private String name;

    /**
     * A primitive int, so it cannot hold a NULL column value, and a new instance defaults to 0.
     */
    @Column(name = "conveyorRoleId")
    private int conveyorRoleId;

    /**
     * EAGER fetch loads the linked function with the role, so the function is usable after the
     * session closes. The named foreign key applies when the schema is generated from the mapping.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "func", foreignKey = @ForeignKey(name = "FK_CONVEYOR_ROLE_FUNC"))
    private ConveyorFunc func;
}
