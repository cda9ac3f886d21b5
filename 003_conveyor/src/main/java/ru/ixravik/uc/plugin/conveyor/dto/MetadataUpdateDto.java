/*
 * JSON request that carries a metadata file path, status flags, the requested operation and the
 * parsed metadata.
 */
package ru.ixravik.uc.plugin.conveyor.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class MetadataUpdateDto {

    /**
     * Appears in JSON as pathMetadata, not filePath.
     */
    @JsonProperty("pathMetadata")
    String filePath;
    Boolean registered;
    OPERATIONS operation;
    Boolean loaded;
    MetadataInfoDto metadataInfo;
    String pcRoute;
    String pcRouteRus;

    public enum OPERATIONS {
        ON, OFF, DELETE
    }
}
