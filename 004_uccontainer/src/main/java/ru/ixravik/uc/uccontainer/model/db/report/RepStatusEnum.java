/*
 * Defines document statuses, each pairing an integer code with a Russian display name; getByCode
 * turns a stored code back into a constant by a linear scan over values(), returning UNKNOWN
 * instead of null.
 */
package ru.ixravik.uc.uccontainer.model.db.report;

/** Перечисление статусов документов
 * */
public enum RepStatusEnum {
    /**
     * Codes 0 to 24 are declared in order, so each constant's ordinal equals its code except
     * UNKNOWN (ordinal 25, code -1); inserting or reordering constants breaks that match.
     */
    RESERVE_ORDINAL_0(0, "резерв 0"),
    CREATED(1, "Создан"),
    EDITED(2, "Отредактирован"),
    CONTROLLED(3, "Контроль проведён"),
    FORMED(4, "Сформирован"),
    DELETED(5, "Удален"),
    RESERVE_ORDINAL_6(6, "Требуется подписание"),
    RESERVE_ORDINAL_7(7, "Требуется шифрование"),
    RESERVE_ORDINAL_8(8, "резерв 8"),
    RESERVE_ORDINAL_9(9, "резерв 9"),
    PACKED(10, "Упакован"),
    SENDED(11, "Отправлен"),
    TALK_LOADED(12, "ТАЛК загружен"),
    TALK_NOT_LOADED(13, "ТАЛК не загружен"),
    TALK_RECEIVED(14, "ТАЛК принят в обработку"),
    TALK_NOT_RECEIVED(15, "ТАЛК не принят в обработку"),
    TALK_REGISTERED(16, "ТАЛК зарегистрирован"),
    TALK_NOT_REGISTERED(17, "ТАЛК не зарегистрирован"),
    TK_RECEIVED(18, "ТК с ОЭС принят"),
    TK_NOT_RECEIVED(19, "ТК с ОЭС не принят"),
    OES_RECEIVED(20, "ЭС принято в обработку"),
    OES_NOT_RECEIVED(21, "ЭС не принято в обработку"),
    OES_ACCEPTED(22, "ЭС принято"),
    OES_NOT_ACCEPTED(23, "ЭС не принято"),
    OES_ACCEPTED_W_WARNINGS(24, "ЭС принято с предупреждениями"),
    UNKNOWN(-1, "Статус документа не определен")
    ;
    private final Integer code;

    private final String name;

    RepStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Null or an unlisted code yields UNKNOWN, so callers never receive null: getByCode(10) gives
     * PACKED, getByCode(99) gives UNKNOWN.
     */
    public static RepStatusEnum getByCode(Integer code) {
        if (code == null) {
            return UNKNOWN;
        }
        for (RepStatusEnum value : RepStatusEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return UNKNOWN;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
