package ru.ixravik.uc.uccontainer.model.xml;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Дата и время xs:dateTime. Пишется без зоны (2024-01-31T10:15:30); при чтении смещение, если оно
 * есть (2024-01-31T10:15:30+03:00), отбрасывается и остается местное время из текста.
 */
public class LocalDateTimeAdapter extends XmlAdapter<String, LocalDateTime> {

    @Override
    public LocalDateTime unmarshal(String v) {
        if (v == null || v.isBlank()) {
            return null;
        }
        String s = v.trim();
        try {
            return LocalDateTime.parse(s);
        } catch (RuntimeException e) {
            return OffsetDateTime.parse(s).toLocalDateTime();
        }
    }

    @Override
    public String marshal(LocalDateTime v) {
        return v == null ? null : v.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }
}
