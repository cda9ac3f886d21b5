/*
 * Wraps a plugin id, treating null and an empty string as the same absent value.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConsumerDto {
    private String pluginId;

    public String getPluginId() {
        // Both cases are checked because the all-args constructor assigns the field directly and
        // skips the setter's null-to-empty conversion.
        if (pluginId == null || pluginId.length() == 0) {
            return null;
        }
        return pluginId;
    }

    /**
     * Stores null as "" so that setPluginId(null) followed by getPluginId() still returns null.
     */
    public void setPluginId(String pluginId) {
        this.pluginId = Objects.requireNonNullElse(pluginId, "");
    }
}
