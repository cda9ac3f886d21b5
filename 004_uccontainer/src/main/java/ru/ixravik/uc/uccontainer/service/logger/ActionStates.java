/*
 * Lists action states for logging, each pairing a numeric id with a Russian display label; RUN, id
 * 0, marks an action still being executed.
 */
package ru.ixravik.uc.uccontainer.service.logger;

public enum  ActionStates {
    RUN(0, "Выполняется"),
    ACTION_ERROR(1, "Ошибка"),
    WARNING(2, "Предупреждение"),
    EXECUTED(3, "Выполнено");

    private int id;
    private String name;

    ActionStates(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer Id() {
        return id;
    }

    public String getName() {
        return name;
    }

}
