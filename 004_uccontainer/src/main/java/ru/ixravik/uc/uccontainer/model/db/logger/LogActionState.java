/*
 * JPA entity for one operation-state lookup row. The one-argument constructor fills the name from
 * the ActionStates enum instead of reading it from the database.
 */
package ru.ixravik.uc.uccontainer.model.db.logger;

import java.util.Arrays;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;

/**
 * Состояние из справочника uncl_core.log_action_state.
 */
@Entity
@Table(schema = "uncl_core", name = "log_action_state")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogActionState {
    @Id
    private Integer id;
    private String stateName;

    /** The name is that of the ActionStates entry with this id. */
    public LogActionState(Integer id) {
        this.id = id;
        // Takes the first ActionStates entry whose Id() equals the argument; if no entry matches,
        // stateName stays null.
        this.stateName = Arrays.stream(ActionStates.values()).filter(s -> s.Id().equals(id)).map(ActionStates::getName).findFirst().orElse(null);
    }
}
