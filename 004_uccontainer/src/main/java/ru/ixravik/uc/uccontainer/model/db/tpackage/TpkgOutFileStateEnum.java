/*
 * Mirrors the outgoing file-state reference rows as constants, each with its stored id, a
 * two-letter code and a display name. getById maps a stored id back to its constant.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Состояния файлов исходящих т-упаковок (справочник uncl_core.tpkg_out_file_state). Ids 5-9 and 14 are the states after sending that still wait for receipts.
 */
@Getter
@AllArgsConstructor
public enum TpkgOutFileStateEnum {
    PACKED(1, "pk", "Упакован"),
    TK_NOT_ACCEPTED(2, "tn", "ТК не принят"),
    OES_NOT_ACCEPTED_PROCESSING(3, "pn", "ЭС не принято в обработку"),
    OES_ACCEPTED(4, "oa", "ЭС принято"),
    SENT(5, "st", "Отправлен"),
    TK_ACCEPTED(6, "ta", "ТК принят"),
    OES_ACCEPTED_PROCESSING(7, "pa", "ЭС принято в обработку"),
    LOADED(8, "zg", "Загружен"),
    PROCESSING(9, "pr", "Принят в обработку"),
    OES_NOT_ACCEPTED(10, "on", "ЭС не принято"),
    OES_ACCEPTED_WARNING(11, "ow", "ЭС принято с предупреждениями"),
    NOT_LOADED(12, "nl", "Не загружен"),
    NOT_PROCESSING(13, "np", "Не принят в обработку"),
    REGISTERED(14, "zr", "Зарегистрирован"),
    REJECTED(15, "rj", "Отклонено"),
    /**
     * Ids 16 to 19 name what a file still needs. Ids 16 and 19 differ only in the order of signing
     * and encryption, as their codes se and es show.
     */
    NEED_SIG_ENC(16, "se", "Требуется подпись и шифрование"),
    NEED_ENCRYPTION(17, "en", "Требуется шифрование"),
    NEED_SIG_ONLY(18, "so", "Требуется подпись"),
    NEED_ENC_SIG(19, "es", "Требуется шифрование и подпись");

    private final Integer id;
    private final String code;
    private final String name;

    /**
     * Returns the constant with an equal id, or null when none matches, including for a null id.
     * For example, getById(14) gives REGISTERED and getById(20) gives null.
     */
    public static TpkgOutFileStateEnum getById(Integer id) {
        for (TpkgOutFileStateEnum value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }
}
