/* Stand-in for the maker's XBRL core library (ru.ixravik.xbrl), written from its callers in 003_conveyor. */
package ru.ixravik.xbrl.model;

/** Outcome of a library call: code (0 = success), message and payload. */
public class Result {
    private final int resultCode;
    private final String message;
    private final Object data;

    public Result(int resultCode, String message, Object data) {
        this.resultCode = resultCode;
        this.message = message;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
