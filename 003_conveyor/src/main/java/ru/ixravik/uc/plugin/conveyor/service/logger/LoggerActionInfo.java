/*
 * Serializable description of one action for registration with the logger; Lombok generates
 * accessors, equals/hashCode and both constructors.
 */
package ru.ixravik.uc.plugin.conveyor.service.logger;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Информация о действии для установки в Логгер
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonDeserialize
@JsonSerialize
public class LoggerActionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The all-args constructor takes these in declaration order, which ConveyorActions.getInfo
     * relies on.
     */
    private String actionId;
    private String actionName;
    private String pluginVersion;
    private String parentActionId;
}
