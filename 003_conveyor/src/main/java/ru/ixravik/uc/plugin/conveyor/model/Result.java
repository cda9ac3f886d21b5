/*
 * Generic service reply. The shorter constructors leave message and data null. Through the Lombok
 * getters, Jackson writes it as resultCode, message and data.
 */
package ru.ixravik.uc.plugin.conveyor.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ответ сервисов расширения: код (0 - успешно), сообщение и данные.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result {
    private int resultCode;
    private String message;
    private Object data;

    /**
     * The code alone: 0 for success, any other value for failure.
     */
    public Result(int resultCode) {
        this.resultCode = resultCode;
    }

    public Result(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }
}
