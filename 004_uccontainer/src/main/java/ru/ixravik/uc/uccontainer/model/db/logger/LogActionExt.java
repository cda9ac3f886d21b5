/*
 * JPA entity for one journal operation. Its generated id is what events (LogEventExt) and
 * notifications (Notification) reference through log_action_ext_id.
 */
package ru.ixravik.uc.uccontainer.model.db.logger;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Операция журнала: действие actionId расширения или оболочки с началом, окончанием и состоянием.
 */
@Entity
@Table(schema = "uncl_core", name = "log_action_ext")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogActionExt {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String actionId;
    private String actionName;
    private String msg;
    private String pluginNameRus;
    private String pluginVersion;
    /**
     * tsbeg and tsend bound the operation in time. stateId is a bare number that corresponds to an
     * id in uncl_core.log_action_state.
     */
    private LocalDateTime tsbeg;
    private LocalDateTime tsend;
    private Integer stateId;
    private String profile;
    private String remoteHost;
}
