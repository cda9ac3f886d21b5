/*
 * Holds two strings and a primitive flag. Lombok names the flag's getter isDeleteKvitFiles, and
 * the flag defaults to false.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemCatalogSettings {
    private String receipt;
    private String sent;
    private boolean deleteKvitFiles;
}
