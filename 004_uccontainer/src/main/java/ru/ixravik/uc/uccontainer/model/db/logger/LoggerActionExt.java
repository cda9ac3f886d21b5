package ru.ixravik.uc.uccontainer.model.db.logger;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Описание действия для расшифровки журнала: actionId с названием, расширением (pluginId, "SHELL" у
 * оболочки) и родительским действием (null у действий верхнего уровня).
 */
@Entity
@Table(schema = "uncl_core", name = "logger_action_ext")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoggerActionExt {
    @Id
    private String actionId;
    private String actionName;
    private String pluginId;
    private String parentActionId;
}
