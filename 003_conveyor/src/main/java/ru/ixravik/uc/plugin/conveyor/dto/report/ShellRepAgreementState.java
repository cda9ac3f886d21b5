/*
 * Fixed agreement states, each with an integer id from 0 to 5 and a Russian display name read
 * through getId and getName.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

public enum ShellRepAgreementState {
    NOT_PROVIDED(0, "Согласование не предусмотрено"),
    NOT_REQUIRED(1, "Не требуется"),
    UNDER_AGREEMENT(2, "На согласовании"),
    AGREED(3, "Согласован"),
    NOT_AGREED_UPON(4, "Не согласован"),
    AGREEMENT_PAUSED(5, "Приостановлено");

    /**
     * Set explicitly rather than taken from ordinal(), though each id here equals its ordinal.
     */
    private final int id;
    private final String name;

    ShellRepAgreementState(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
