/*
 * Holds an entry's id, version, Russian name, dates and category; Lombok's no-argument constructor
 * and setters fill it.
 */
package ru.ixravik.uc.uccontainer.model.dto;

@lombok.Data
public class LoadedNsiDto {
    private Integer ouid;
    private String version;
    private String nameRus;
    private String dateStart;
    private String dateRelease;
    private String category;
}
