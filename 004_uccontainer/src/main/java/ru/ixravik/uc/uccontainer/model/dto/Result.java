package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reply of the shell's jobs: resultCode 0 success, 1 error, 2 done in part (warning), 3 exception;
 * data carries the job's payload.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result {

    public enum RESULT { OK, ERROR, WARNING, EXCEPTION }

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
