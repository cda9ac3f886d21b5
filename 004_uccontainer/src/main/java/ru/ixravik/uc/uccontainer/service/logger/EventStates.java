/*
 * Lists event outcomes for logging with ids 1 to 3 and the same labels as ActionStates, but
 * without a running state.
 */
package ru.ixravik.uc.uccontainer.service.logger;

public enum  EventStates {
    ACTION_ERROR(1, "Ошибка"),
    WARNING(2, "Предупреждение"),
    EXECUTED(3, "Выполнено");

    private int id;
    private String name;

    EventStates(int id, String name) {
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
