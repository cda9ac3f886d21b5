package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файл хранилища профиля: идентификатор, имя, код и размер в байтах.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileWarehouseDto {
    private Long id;
    private String name;
    private String code;
    private String size;
}
