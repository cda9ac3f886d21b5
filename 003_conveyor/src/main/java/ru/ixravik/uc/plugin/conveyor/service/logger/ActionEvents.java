/*
 * Plain Lombok data holder: Lombok generates accessors, equals, hashCode, toString and both
 * constructors. An action id carries a list of events, each with its source, message and state id.
 */
package ru.ixravik.uc.plugin.conveyor.service.logger;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Список событий одного действия для журнала оболочки (POST /logger/api/log-events).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActionEvents {
    private Long id;
    private List<LogEvent> logEventExt = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LogEvent {
        private String sourceEvent;
        private String msg;
        private Integer stateId;
    }
}
