/*
 * Holds three file-warehouse entries, local, personal and network, as one Lombok data object.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile.skzi;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.dto.profile.FileWarehouseDto;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PathsSKZIDto {

    /**
     * The no-args constructor leaves all three fields null.
     */
    private FileWarehouseDto local;
    private FileWarehouseDto personal;
    private FileWarehouseDto network;

}
