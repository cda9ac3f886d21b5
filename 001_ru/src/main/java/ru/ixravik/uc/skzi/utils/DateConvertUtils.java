/*
 * Converts a LocalDate to a java.util.Date at midnight in the JVM's default time zone.
 */
package ru.ixravik.uc.skzi.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateConvertUtils {

    private DateConvertUtils() {
    }

    public static Date asUtilDate(LocalDate localDate) {
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
