/*
 * Spring converter mapping text to a Periods constant case-insensitively by uppercasing before
 * lookup.
 */
package ru.ixravik.uc.uccontainer.utils;

import org.springframework.core.convert.converter.Converter;

import ru.ixravik.uc.uccontainer.model.Periods;

public class StringToEnumConverter implements Converter<String, Periods> {

    @Override
    public Periods convert(String source) {
        // Unmatched names throw IllegalArgumentException from valueOf.
        return Periods.valueOf(source.toUpperCase());
    }
}
