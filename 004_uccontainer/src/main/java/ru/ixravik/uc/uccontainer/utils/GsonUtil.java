/*
 * Holds one shared Gson instance that writes LocalDateTime and LocalDate as ISO-8601 strings and
 * reads them back with the same formatters, so such values round-trip through JSON.
 */
package ru.ixravik.uc.uccontainer.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class GsonUtil {
    /**
     * Serializer and deserializer use the same formatter per type; a string without a time part
     * fails to parse as LocalDateTime with DateTimeParseException.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class, (JsonSerializer<LocalDateTime>)
                    (src, typeOfSrc, context) -> new JsonPrimitive(src.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)))
            .registerTypeAdapter(LocalDateTime.class, (JsonDeserializer<LocalDateTime>)
                    (json, typeOfT, context) -> LocalDateTime.parse(json.getAsString(), DateTimeFormatter.ISO_LOCAL_DATE_TIME))
            .registerTypeAdapter(LocalDate.class, (JsonSerializer<LocalDate>)
                    (src, typeOfSrc, context) -> new JsonPrimitive(src.format(DateTimeFormatter.ISO_LOCAL_DATE)))
            .registerTypeAdapter(LocalDate.class, (JsonDeserializer<LocalDate>)
                    (json, typeOfT, context) -> LocalDate.parse(json.getAsString(), DateTimeFormatter.ISO_LOCAL_DATE))
            .create();

    /**
     * No instances; access is only through get.
     */
    private GsonUtil() {
    }

    /**
     * Returns the same instance on every call; Gson instances are thread-safe, so callers may
     * share it.
     */
    public static Gson get() {
        return GSON;
    }
}
