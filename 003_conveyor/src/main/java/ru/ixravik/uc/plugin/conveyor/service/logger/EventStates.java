/*
 * Event outcome states, with the same ids and names as the matching ActionStates constants. There
 * is no running state, so id 0 is absent.
 */
package ru.ixravik.uc.plugin.conveyor.service.logger;

/**
 * Состояния события
 */
public enum EventStates {
    ACTION_ERROR(1, "Ошибка"),
    WARNING(2, "Предупреждение"),
    EXECUTED(3, "Выполнено");

    private int id;
    private String name;

    EventStates(int id, String name){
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
