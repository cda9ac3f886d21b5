/*
 * Groups the plugin's directory paths, database parameters and bank list; Lombok generates the
 * accessors and constructors.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile.ko;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PluginParamsDto {
    /** Каталог с формами КО */
    private String pathForms;

    /** Каталог с НСИ */
    private String pathNsi;

    private DbPsdParamsDto dbPsdParams;

    /**
     * Stays null until set when built with the no-args constructor.
     */
    private List<BankDto> banks;
}
