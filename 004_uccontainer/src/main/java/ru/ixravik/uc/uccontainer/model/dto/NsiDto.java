/*
 * Describes a reference-data entry with its version, key dates and flags, using Lombok-generated
 * accessors, equals and hashCode.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

@Data
public class NsiDto {
    private Integer id;
    private Integer ouid;
    private String nameRus;
    private String version;
    private LocalDate dateStart;
    private LocalDate dateSchema;
    private LocalDate dateRelease;
    private String description;
    private Boolean readOnly;
    private Boolean historicity;
    private String category;
    /**
     * The generated equals and hashCode recurse into this list, so a cycle back to this object
     * overflows the stack.
     */
    private List<NsiDto> history;
}
