/*
 * A plain Lombok @Data bean holding three strings, with none of PackageSettingsDto's blank-to-null
 * handling.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TkSettings {
    private String regNumOrg;
    private String tkRecipient;
    private String tomeSize;

}
