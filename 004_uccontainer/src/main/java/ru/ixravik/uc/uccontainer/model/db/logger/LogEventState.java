package ru.ixravik.uc.uccontainer.model.db.logger;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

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

    public LogEventState(Integer id) {
        this.id = id;
    }
}
