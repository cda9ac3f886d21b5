/*
 * Carries an extension's descriptive data to the interface as a Lombok bean, with accessors,
 * equals and hashCode, and an empty and an all-fields constructor.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Сведения о расширении для интерфейса (из описания расширения).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginPreloadDto {
    private String id;
    private String name;
    private String nameRus;
    private String version;
    private String description;
    private String releaseDate;
    private String deltaVersion;
    private String port;
    private Boolean active;
    private String state;
    /**
     * Primitive, so an unset value reads as false, while active is a Boolean and may stay null.
     */
    private boolean needDB;
    private String responseMsg;
    private String icon;
}
