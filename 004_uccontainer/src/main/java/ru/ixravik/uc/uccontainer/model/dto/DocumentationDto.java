/*
 * Groups a version label, an actual flag and a DocDto list; Lombok supplies accessors and both
 * constructors.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@lombok.Data
@AllArgsConstructor
@NoArgsConstructor
public class DocumentationDto {
    String version;
    boolean actual;
    List<DocDto> docDtoList;
}
