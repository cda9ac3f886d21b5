/*
 * Groups the shell part of a profile: user, properties and database settings.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShellDto {
    private UserDto user;
    private PropertiesDto properties;
    private DatabaseDto database;
}
