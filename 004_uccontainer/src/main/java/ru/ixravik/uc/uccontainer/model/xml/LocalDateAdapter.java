/*
 * Converts date text to LocalDate and back for JAXB. Reading accepts ISO dates, longer ISO text
 * cut to its date part, or dd.MM.yyyy, while writing always uses ISO.
 */
package ru.ixravik.uc.uccontainer.model.xml;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Дата без времени: пишется как 2024-01-31, читается также в виде 31.01.2024. Пустой текст дает
 * null.
 */
public class LocalDateAdapter extends XmlAdapter<String, LocalDate> {

    private static final DateTimeFormatter RUS = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    @Override
    public LocalDate unmarshal(String v) {
        if (v == null || v.isBlank()) {
            return null;
        }
        String s = v.trim();
        // A dot at index 2 selects RUS, so 31.01.2024 parses as day-month-year; otherwise
        // 2024-01-31T10:15 is cut to its first ten characters, 2024-01-31, before ISO parsing.
        return s.indexOf('.') == 2 ? LocalDate.parse(s, RUS) : LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
    }

    @Override
    public String marshal(LocalDate v) {
        return v == null ? null : v.toString();
    }
}
