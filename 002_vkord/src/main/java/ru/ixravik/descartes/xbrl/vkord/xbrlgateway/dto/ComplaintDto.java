/*
 * Request body holding parameters and units, as sent with the JSON variant of create.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComplaintDto {
    /**
     * Both fields start non-null for the no-args constructor; the all-args constructor may still
     * set null.
     */
    private ParametersDto parameters = new ParametersDto();
    private UnitsDto units = new UnitsDto();
}
