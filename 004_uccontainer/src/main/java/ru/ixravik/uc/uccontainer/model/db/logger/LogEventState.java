/*
 * JPA entity for one event-state lookup row. The one-argument constructor fills the name from the
 * EventStates enum instead of reading it from the database.
 */
package ru.ixravik.uc.uccontainer.model.db.logger;

import java.util.Arrays;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;

/**
 * Состояние из справочника uncl_core.log_event_state.
 */
@Entity
@Table(schema = "uncl_core", name = "log_event_state")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogEventState {
    @Id
    private Integer id;
    private String stateName;

    /** The name is that of the EventStates entry with this id. */
    public LogEventState(Integer id) {
        this.id = id;
        // Takes the first EventStates entry whose Id() equals the argument; if no entry matches,
        // stateName stays null.
        this.stateName = Arrays.stream(EventStates.values()).filter(s -> s.Id().equals(id)).map(EventStates::getName).findFirst().orElse(null);
    }
}
