/*
 * The fixed states a logged action can be in. Each one pairs a numeric id, returned boxed by Id(),
 * with a Russian display name.
 */
package ru.ixravik.uc.plugin.conveyor.service.logger;

/**
 * Состояния логируемых действий
 */
public enum ActionStates {
    RUN(0, "Выполняется"),
    ACTION_ERROR(1, "Ошибка"),
    WARNING(2, "Предупреждение"),
    EXECUTED(3, "Выполнено");

    private int id;
    private String name;

    ActionStates(int id, String name){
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
