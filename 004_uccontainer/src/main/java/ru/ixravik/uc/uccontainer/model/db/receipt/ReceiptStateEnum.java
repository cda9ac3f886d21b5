package ru.ixravik.uc.uccontainer.model.db.receipt;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Состояние обработки квитанции; ids и коды - как у состояний файлов входящих т-упаковок.
 */
@Getter
@AllArgsConstructor
public enum ReceiptStateEnum {
    RECEIVED(0, "re", "Получен"),
    STRUCT_ERROR(1, "es", "Ошибка структуры"),
    NOT_ACKNOWLEDGED(2, "pr", "Не сквитирован"),
    ACKNOWLEDGED(3, "pk", "Сквитирован"),
    SKZI_ERROR(4, "ee", "Ошибка СКЗИ");

    private final int id;
    private final String code;
    private final String name;
}
