/*
 * Holds telnet connection settings, with a primitive switch that defaults to false and a nullable
 * Integer port.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TelnetSettings {
    private boolean useTelnet;
    private String host;
    private Integer port;
    private String login;
    private String password;
}
