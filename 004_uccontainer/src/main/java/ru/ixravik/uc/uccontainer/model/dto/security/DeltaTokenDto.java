/*
 * Creates, encodes and parses component tokens. The factory methods give each token a random UUID
 * guid; toBase64 and fromBase64 turn it into Base64-wrapped JSON and back through one shared
 * ObjectMapper; and the store-type helpers build and split the DELTA_TOKEN:type:component key that
 * names its database record.
 */
package ru.ixravik.uc.uccontainer.model.dto.security;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Дельта-токен компонента (расширения): случайный guid, тип, имя компонента и срок действия.
 * Передается строкой Base64 от JSON; в БД хранится как дочерняя запись ключа типа
 * {@link #buildTokenStoreType()}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeltaTokenDto {

    /** INITIAL - начальный токен, выдается расширению при запуске; GENERAL - обычный, со сроком. */
    public enum TOKEN_TYPE { INITIAL, GENERAL }

    private static final String STORE_PREFIX = "DELTA_TOKEN";
    private static final String SEPARATOR = ":";
    /**
     * findAndRegisterModules adds any Jackson modules on the classpath, such as Java time support
     * for LocalDateTime, and disabling timestamps writes validity as ISO text rather than a number
     * array.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private String guid;
    private TOKEN_TYPE type;
    private String component;
    private LocalDateTime validity;

    public static DeltaTokenDto createInitialToken(String component) {
        // Initial tokens carry no expiry: validity is null.
        return new DeltaTokenDto(UUID.randomUUID().toString(), TOKEN_TYPE.INITIAL, component, null);
    }

    public static DeltaTokenDto createGeneralToken(String component, LocalDateTime validity) {
        return new DeltaTokenDto(UUID.randomUUID().toString(), TOKEN_TYPE.GENERAL, component, validity);
    }

    /** Ключ записи типа токена: DELTA_TOKEN:тип:компонент. */
    public String buildTokenStoreType() {
        // A null component yields the literal text null in the key.
        return STORE_PREFIX + SEPARATOR + type + SEPARATOR + component;
    }

    public static TOKEN_TYPE getTokenType(String storedType) {
        // The limit of 3 keeps any further colons inside the component part:
        // DELTA_TOKEN:GENERAL:a:b gives GENERAL here and a:b below. A string without a colon
        // returns null, and an unknown type name makes valueOf throw IllegalArgumentException.
        String[] parts = storedType.split(SEPARATOR, 3);
        return parts.length > 1 ? TOKEN_TYPE.valueOf(parts[1]) : null;
    }

    public static String getCompomentFromStoredType(String storedType) {
        String[] parts = storedType.split(SEPARATOR, 3);
        return parts.length > 2 ? parts[2] : null;
    }

    public String toBase64() throws JsonProcessingException {
        return Base64.getEncoder().encodeToString(MAPPER.writeValueAsBytes(this));
    }

    public static DeltaTokenDto fromBase64(String value) throws JsonProcessingException {
        String json;
        try {
            // Surrounding whitespace is trimmed before decoding. Bad Base64 throws
            // IllegalArgumentException, which is rethrown as an anonymous JsonProcessingException
            // subclass, so callers handle a single checked type.
            json = new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new JsonProcessingException("Дельта-токен не в Base64", e) { };
        }
        // Unknown JSON fields are skipped because of ignoreUnknown on the class.
        return MAPPER.readValue(json, DeltaTokenDto.class);
    }
}
