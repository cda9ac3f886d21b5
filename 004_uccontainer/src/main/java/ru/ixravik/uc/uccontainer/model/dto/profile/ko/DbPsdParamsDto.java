/*
 * Holds database connection settings (username, password, url, driver) as plain strings.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile.ko;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DbPsdParamsDto {
    private String username;
    private String password;
    private String url;
    private String driver;
}
