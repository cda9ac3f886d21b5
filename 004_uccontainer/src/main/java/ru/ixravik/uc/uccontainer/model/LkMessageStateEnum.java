/*
 * Maps status strings onto a fixed set of message states, building a name lookup once at class
 * load and falling back to UNKNOWN for anything unmatched.
 */
package ru.ixravik.uc.uccontainer.model;

import java.util.HashMap;
import java.util.Map;

public enum LkMessageStateEnum {
    DRAFT,
    SENDING,
    SENT,
    DELIVERED,
    ERROR,
    PROCESSING,
    REGISTERED,
    REJECTED,
    NEW,
    READ,
    REPLIED,
    SUCCESS,
    UNKNOWN;

    private static final Map<String, LkMessageStateEnum> NAME_TO_ENUM = new HashMap<>();

    static {
        for (LkMessageStateEnum v : LkMessageStateEnum.values()) {
            NAME_TO_ENUM.put(v.name(), v);
        }
    }

    public static LkMessageStateEnum getByName(String status) {
        if (status == null) {
            return LkMessageStateEnum.UNKNOWN;
        }
        // Case-insensitive, so "sent" gives SENT; a misspelled or empty value yields UNKNOWN
        // rather than an exception.
        return NAME_TO_ENUM.getOrDefault(status.toUpperCase(), LkMessageStateEnum.UNKNOWN);
    }
}
