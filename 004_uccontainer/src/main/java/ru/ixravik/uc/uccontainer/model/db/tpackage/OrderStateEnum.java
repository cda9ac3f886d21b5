package ru.ixravik.uc.uccontainer.model.db.tpackage;

/**
 * T_PACKAGE_ORDER_STATE ORDER_STATE_ID
 */
public enum OrderStateEnum {
    /**
     * No explicit ids here, so only the names and declaration order identify the states.
     */
    CREATED, //Создана
    PROCESSING, //В обработке
    EXECUTED, //Исполнена
    BREAK //Прервана с ошибкой

}
