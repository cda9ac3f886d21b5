package ru.ixravik.uc.uccontainer.model.xml;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Дата и время в описаниях упаковок: пишется с точностью до секунды (2024-01-31T10:15:30),
 * читается в любом виде ISO без зоны.
 */
public class LocalDateTimeAdapterV2 extends XmlAdapter<String, LocalDateTime> {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    public LocalDateTime unmarshal(String v) {
        return v == null || v.isBlank() ? null : LocalDateTime.parse(v.trim());
    }

    @Override
    public String marshal(LocalDateTime v) {
        return v == null ? null : v.format(FORMAT);
    }
}
