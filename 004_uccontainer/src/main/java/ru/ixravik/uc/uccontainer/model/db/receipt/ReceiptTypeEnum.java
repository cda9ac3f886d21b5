/*
 * Maps each receipt type to a numeric id, a short code and a display name. getById scans values()
 * in declaration order and compares ids, so the match it finds depends only on the id field.
 */
package ru.ixravik.uc.uccontainer.model.db.receipt;

/**
 * Ids run from 1 to 8 (0 for UNKNOWN) and are not ordinals, so never pass ordinal() to getById.
 */
public enum ReceiptTypeEnum {
    TKVIT(1, "kv", "Тквит."),
    IES1(2, "i1", "ИЭС1"),
    IES2(3, "i2", "ИЭС2"),
    IESZ(4, "z", "ИЭСз"),
    IESR1(5, "r1", "ИЭСр1"),
    IESR2(6, "r2", "ИЭСр2"),
    NOTIFICATION_TU(7, "nt", "Уведомление ТУ"),
    IESS1(8, "x", "ИЭСс1"),
    UNKNOWN(0, "un", "Тип квитанции не определен");

    private int id;
    private String code;
    private String name;


    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }


    ReceiptTypeEnum(int id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public static ReceiptTypeEnum getById(int id) {
        for (ReceiptTypeEnum err : values())
            if (err.getId() == id) return err;
        // No match gives null, not UNKNOWN: getById(9) returns null, while getById(0) returns
        // UNKNOWN. Callers must check for null before using the result.
        return null;
    }
}
