package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Документ из документации: наименование и имя файла.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocDto {
    private String name;
    private String fileName;
}
