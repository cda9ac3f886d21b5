/*
 * Lombok-generated mutable value class describing one part of a file: its names, GUID, content,
 * size in bytes and OesInfo, with a builder, accessors, equality and toString.
 */
package ru.ixravik.uc.uccontainer.model.tk;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@EqualsAndHashCode
@ToString
@Getter
@Setter
public class PartOfFile {
    private String fileName;
    private String fileGuid;
    private String partFileName;

    private String contains;
    private long fileSize;
    private OesInfo oesInfo;
}
