/*
 * A Spring converter that parses a JSON object string into a map of string keys to string values,
 * using the injected Jackson ObjectMapper; {"a":"b"} becomes a one-entry map.
 */
package ru.ixravik.uc.uccontainer.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class StringToMapConverter implements Converter<String, Map<String, String>> {

    private final ObjectMapper objectMapper;

    @Override
    public Map<String, String> convert(String source) {
        try {
            return objectMapper.readValue(source, new TypeReference<Map<String, String>>() {
            });
        } catch (IOException e) {
            // Malformed JSON, or a value Jackson cannot read as a string such as a nested object,
            // yields null rather than an exception.
            return null;
        }
    }
}
