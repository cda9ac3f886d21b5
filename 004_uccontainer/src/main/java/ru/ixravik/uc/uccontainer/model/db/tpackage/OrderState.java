/*
 * Maps a reference row whose id is assigned rather than generated. Any row that is inserted must
 * carry its own id.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Строка справочника uncl_core.order_state.
 */
@Entity
@Table(schema = "uncl_core", name = "order_state")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrderState {
    @Id
    private Integer id;
    private String code;
    private String name;
}
