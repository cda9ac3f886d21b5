/*
 * Lombok data object for one topic entry. subscribe is a Boolean, so when unset it reads as null
 * rather than false.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TopicDto {
    private Boolean subscribe;
    private String actionId;
    private String pluginId;
    private String plugin;
    private String actionName;
}
