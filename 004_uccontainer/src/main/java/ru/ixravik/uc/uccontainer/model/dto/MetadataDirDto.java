/*
 * Pairs a filesystem path with the plugin update Metadata, so both travel together as one value.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.xml.update.plugin.Metadata;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class MetadataDirDto {
    Path pathMetadata;
    Metadata metadataInfo;
}
