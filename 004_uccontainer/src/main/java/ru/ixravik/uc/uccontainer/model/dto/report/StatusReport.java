/*
 * Pairs each report status with an integer code and a Russian display name, and resolves a status
 * from its code. The codes run 1 to 5 and then 10 to 24, so 6 to 9 match nothing.
 */
package ru.ixravik.uc.uccontainer.model.dto.report;

public enum StatusReport {
    CREATED(1, "создан"),
    EDITED(2, "отредактирован"),
    CONTROLLED(3, "контроль проведён"),
    FORMED(4, "сформирован"),
    DELETED(5, "удален"),
    PACKED(10, "упакован"),
    SENDED(11, "отправлен"),
    TALK_LOADED(12, "ТАЛК загружен"),
    TALK_NOT_LOADED(13, "ТАЛК не загружен"),
    TALK_RECEIVED(14, "ТАЛК принят в обработку"),
    TALK_NOT_RECEIVED(15, "ТАЛК не принят в обработку"),
    TALK_REGISTERED(16, "ТАЛК зарегистрирован"),
    TALK_NOT_REGISTERED(17, "ТАЛК не зарегистрирован"),
    TK_RECEIVED(18, "ТК с ОЭС принят"),
    TK_NOT_RECEIVED(19, "ТК с ОЭС не принят"),
    OES_RECEIVED(20, "ОЭС принят в обработку"),
    OES_NOT_RECEIVED(21, "ОЭС не принят в обработку"),
    OES_ACCEPTED(22, "ОЭС принят"),
    OES_NOT_ACCEPTED(23, "ОЭС не принят"),
    OES_ACCEPTED_W_WARNINGS(24, "ОЭС принят с предупреждениями");

    private Integer code;
    private String name;

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    StatusReport(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Scans the constants in declaration order and returns the first with an equal code, so
     * getByCode(13) gives TALK_NOT_LOADED. An unused code such as 7 gives null, and so does a null
     * argument, because equals(null) is false.
     */
    public static StatusReport getByCode(Integer code) {
        for (StatusReport value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
