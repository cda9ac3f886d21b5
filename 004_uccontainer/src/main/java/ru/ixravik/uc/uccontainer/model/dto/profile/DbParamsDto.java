/*
 * Holds one extension's database connection settings, keyed by pluginId, together with JVM
 * arguments.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DbParamsDto {
    private String pluginId;
    private String username;
    private String password;
    private String url;
    private String driver;
    private String jvmArgs;
}
