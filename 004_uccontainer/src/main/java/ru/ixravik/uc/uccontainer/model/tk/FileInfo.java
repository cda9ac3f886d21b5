package ru.ixravik.uc.uccontainer.model.tk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Загруженный файл: путь и размер в байтах (строкой).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileInfo {
    private String name;
    private String size;
}
