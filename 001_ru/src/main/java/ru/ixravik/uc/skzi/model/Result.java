package ru.ixravik.uc.skzi.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer of the adapter's services: resultCode 0 means success, message and data are optional.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result {
    private int resultCode;
    private String message;
    private Object data;

    public Result(int resultCode) {
        this.resultCode = resultCode;
    }

    public Result(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }
}
