/*
 * JPA entity for one event within a journal operation. Each event points to its LogActionExt
 * through log_action_ext_id, and many events can share the same operation.
 */
package ru.ixravik.uc.uccontainer.model.db.logger;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.FetchType;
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
 * Событие операции журнала.
 */
@Entity
@Table(schema = "uncl_core", name = "log_event_ext")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogEventExt {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The fetch is eager, so the owning operation is loaded with every event and its fields can be
     * read later without an open session.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "log_action_ext_id")
    private LogActionExt logActionExt;
    private String msg;
    private String sourceEvent;
    private LocalDateTime ts;
    /**
     * Bare id of the event state, corresponding to a row of log_event_state.
     */
    private Integer stateId;
    private String remoteHost;
}
