/*
 * JPA entity for a row of DCONVEYOR.CONVEYOR_FUNC. Lombok generates accessors, equals, hashCode
 * and both constructors, and ConveyorRole points at one of these rows through its func join
 * column.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Сущность "Функция Конвейера" (см. DefaultConveyorFunc.Names)
 */
@Entity
@Table(schema = "DCONVEYOR", name = "CONVEYOR_FUNC")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConveyorFunc {
    /**
     * Identity generation: the database assigns the key on insert, so a new instance keeps a null
     * id until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String desc;

    /**
     * A plain numeric column, not a JPA relation, so nothing here loads or checks the row it
     * names.
     */
    @Column(name = "parent")
    private Long parent;
}
