/*
 * Typed counterpart of Result for the metadata update response. It has the same code and message,
 * but data is parsed as a list of MetadataUpdateDto. Extra fields are ignored.
 */
package ru.ixravik.uc.plugin.conveyor.model.metadata.update;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.plugin.conveyor.dto.MetadataUpdateDto;

/**
 * Ответ оболочки на POST /update/plugin-metadata: список метаданных расширения.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultMetadataUpdate {
    private int resultCode;
    private String message;
    private List<MetadataUpdateDto> data;
}
