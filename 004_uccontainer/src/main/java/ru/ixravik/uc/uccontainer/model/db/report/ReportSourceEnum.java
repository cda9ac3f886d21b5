/*
 * Lists the two sources a report can come from, each with a numeric id and a display label, and
 * maps a stored id back to its constant.
 */
package ru.ixravik.uc.uccontainer.model.db.report;

public enum ReportSourceEnum {
    API(0, "БД (из расширения)"),
    HDD(1, "Локальный диск");

    private final int id;
    private final String name;

    ReportSourceEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Scans every constant and returns null when no id matches, so getById(2) yields null and
     * callers must check for it.
     */
    public static ReportSourceEnum getById(int id) {
        for (ReportSourceEnum state : ReportSourceEnum.values()) {
            if (state.getId() == id) {
                return state;
            }
        }
        return null;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
