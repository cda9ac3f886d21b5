/*
 * Carries one logged action with its timing, outcome and origin, together with the events recorded
 * under it.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.time.LocalDateTime;
import java.util.List;

import ru.ixravik.uc.uccontainer.model.LogEventDto;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionState;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Операция журнала с ее событиями.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogActionDto {
    private Long id;
    private String actionId;
    private String actionName;
    private String msg;
    private String pluginNameRus;
    private String pluginVersion;
    private LocalDateTime tsbeg;
    private LocalDateTime tsend;
    /**
     * Holds the LogActionState type from the logger model itself, not a code or a name string.
     */
    private LogActionState state;
    private String profile;
    private String remoteHost;
    private List<LogEventDto> events;
}
