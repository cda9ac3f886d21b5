/*
 * Lombok-built response bean pairing a version and comments with a list of NfoTypeDto.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.plugin.conveyor.dao.NfoTypeDto;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SignatoriesResponseDto {
    String version;
    String comments;
    List<NfoTypeDto> nfoTypeDtoList;

    /**
     * Builds a response without comments; that field stays null.
     */
    public SignatoriesResponseDto(String version, List<NfoTypeDto> nfoTypeDtoList) {
        this.version = version;
        this.nfoTypeDtoList = nfoTypeDtoList;
    }
}
