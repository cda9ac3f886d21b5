/*
 * Bundles ReleaseDto entries with shell Update objects in one object; Lombok adds accessors,
 * equality and both an empty and an all-field constructor.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.xml.update.shell.Update;

@lombok.Data
@AllArgsConstructor
@NoArgsConstructor
public class IssuesDto {
    private List<ReleaseDto> releases;
    private List<Update> updates;
}
