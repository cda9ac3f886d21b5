/*
 * Parses an ISO-8601 instant string into a ZonedDateTime in the JVM's default zone, giving null
 * for null or unparseable input.
 */
package ru.ixravik.uc.uccontainer.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class DateParseUtils {
    public static ZonedDateTime parseFromStringInstant(String instantString) {
        try {
            return Instant.parse(instantString).atZone(ZoneId.systemDefault());
        } catch (Exception e) {
            return null;
        }
    }

}
