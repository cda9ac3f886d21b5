/*
 * Wraps a list of file parts, with Lombok-generated accessors, equals and hashCode.
 */
package ru.ixravik.uc.uccontainer.model;

import java.util.List;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.tk.PartOfFile;

@Data
public class EnvelopeTome {
    private List<PartOfFile> files;

}
