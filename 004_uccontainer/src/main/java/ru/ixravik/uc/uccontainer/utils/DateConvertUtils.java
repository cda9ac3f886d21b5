package ru.ixravik.uc.uccontainer.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Преобразование дат java.time в java.util.Date (начало дня в часовом поясе системы).
 */
public final class DateConvertUtils {

    private DateConvertUtils() {
    }

    public static Date asUtilDate(LocalDate date) {
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
