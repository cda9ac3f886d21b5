/*
 * Lists receipt statuses, each pairing a lowercase status code with a Russian display description.
 * Lombok generates a getter for both fields. Nothing here maps a code string back to a constant,
 * so any lookup by code must match these exact strings.
 */
package ru.ixravik.uc.uccontainer.service.lk;

import lombok.Getter;

public enum LkReceiptStatusEnum {
    DRAFT("draft", "Черновик"),
    SENT("sent", "Отправлено"),
    DELIVERED("delivered", "Загружено"),
    ERROR("error", "Ошибка"),
    PROCESSING("processing", "Принято в обработку"),
    REGISTERED("registered", "Зарегистрировано"),
    REJECTED("rejected", "Отклонено"),
    SUCCESS("success", "Доставлено");

    @Getter
    private final String status;

    @Getter
    private final String description;

    LkReceiptStatusEnum(String status, String description) {
        this.status = status;
        this.description = description;
    }
}
