/*
 * Enum holding a time pattern and a date pattern for display.
 */
package ru.ixravik.uc.uccontainer.trayicon.dto;

import java.time.format.DateTimeFormatter;

public enum DataTimeFormat {
    TIME_FORMAT("HH:mm:ss"),
    DATA_FORMAT("dd.MM.yyyy");

    private final String format;

    DataTimeFormat(String format) {
        this.format = format;
    }

    /**
     * A new formatter is built from the pattern on every call.
     */
    public DateTimeFormatter getFormat() {
        return DateTimeFormatter.ofPattern(format);
    }
}
