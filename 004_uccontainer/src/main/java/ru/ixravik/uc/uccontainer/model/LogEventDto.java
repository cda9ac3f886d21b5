/*
 * Plain data carrier for a journal operation event; Lombok generates the accessors, equality and
 * both constructors.
 */
package ru.ixravik.uc.uccontainer.model;

import java.time.LocalDateTime;

import ru.ixravik.uc.uccontainer.model.db.logger.LogEventState;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Событие операции журнала.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogEventDto {
    private long id;
    /**
     * The owning operation is held only as its numeric id, not as a linked LogActionExt.
     */
    private long logActionExtId;
    private String msg;
    private String sourceEvent;
    private LocalDateTime ts;
    /**
     * The state is held as a LogEventState object, where the entity LogEventExt stores only a
     * stateId.
     */
    private LogEventState state;
    private String remoteHost;
}
