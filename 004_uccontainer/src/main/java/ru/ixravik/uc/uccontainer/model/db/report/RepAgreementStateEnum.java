/*
 * Agreement states for reports, each carrying a numeric id and a Russian display label; the ids
 * convert to and from enum values for storage.
 */
package ru.ixravik.uc.uccontainer.model.db.report;

public enum RepAgreementStateEnum {
    NOT_PROVIDED      (0, "Согласование не предусмотрено"),
    NOT_REQUIRED      (1, "Не требуется"),
    UNDER_AGREEMENT   (2, "На согласовании"),
    AGREED            (3, "Согласован"),
    NOT_AGREED_UPON   (4, "Не согласован"),
    AGREEMENT_PAUSED  (5, "Приостановлено")
    ;

    private final int id;
    private final String name;

    RepAgreementStateEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A null id maps to NOT_PROVIDED, while a non-null id with no matching constant still throws
     * from the int overload.
     */
    public static RepAgreementStateEnum getById(Integer id) {
        if (id == null)
            return NOT_PROVIDED;
        return getById(id.intValue());
    }
    public static RepAgreementStateEnum getById(int id) {
        // Linear scan over the six constants, so id 3 returns AGREED and id 7 throws
        // IllegalArgumentException.
        for (RepAgreementStateEnum value : values()) {
            if (value.getId() == id) {
                return value;
            }
        }
        throw new IllegalArgumentException("Недопустимый идентификатор статуса согласования документа:" + id);
    }
    /**
     * Inverse of getById that passes null through, so a missing state stays null rather than
     * becoming 0.
     */
    public static Integer getIdByEnum(RepAgreementStateEnum repAgreementStateEnum) {
        if (repAgreementStateEnum == null)
            return null;
        return repAgreementStateEnum.id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
