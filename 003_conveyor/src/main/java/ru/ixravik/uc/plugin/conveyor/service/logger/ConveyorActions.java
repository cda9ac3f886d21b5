package ru.ixravik.uc.plugin.conveyor.service.logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Типы действий для Журнала событий
 * <p>
 * name - наименование;
 * parentId - идентификатор родительского действия (если отсутствует, значит действие не имеет родителя, т.е. является типом высшего уровня).
 */
public enum ConveyorActions {
    /**
     * Общая операция
     */
    CONVEYOR_COMMON("Общие операции"),
    /**
     * Запуск расширения
     */
    CONVEYOR_START("Запуск расширения", "CONVEYOR_COMMON"),
    /**
     * Остановка расширения
     */
    CONVEYOR_EXIT("Остановка расширения", "CONVEYOR_COMMON"),
    /**
     *  Операции с отчетами
     */
    CONVEYOR_REPORT("Операции с ЭД"),
    /**
     * Создание ЭД
     */
    CONVEYOR_REPORT_CREATE("Создание ЭД", "CONVEYOR_REPORT"),
    /**
     * Открытие ЭД
     */
    CONVEYOR_REPORT_OPEN("Открытие ЭД", "CONVEYOR_REPORT"),
    /**
     * Сохранение ЭД
     */
    CONVEYOR_REPORT_SAVE("Сохранение ЭД", "CONVEYOR_REPORT"),
    /**
     * Закрытие ЭД
     */
    CONVEYOR_REPORT_CLOSE("Закрытие ЭД", "CONVEYOR_REPORT"),
    /**
     * Импорт ЭД
     */
    CONVEYOR_REPORT_IMPORT("Импорт ЭД", "CONVEYOR_REPORT"),
    /**
     * Экспорт ЭД
     */
    CONVEYOR_REPORT_EXPORT("Экспорт пакета ЭД", "CONVEYOR_REPORT"),
    /**
     * Удаление отчета
     */
    CONVEYOR_REPORT_DELETE("Удаление отчета", "CONVEYOR_REPORT"),
    /**
     * Передача отчета в оболочку
     */
    CONVEYOR_REPORT_TO_DELTA("Передача отчета в оболочку", "CONVEYOR_REPORT"),
    /**
     * Операции с метаданными
     */
    TAXONOMY("Операции с метаданными"),
    /**
     * Включение метаданных
     */
    TAXONOMY_TURN_ON("Включение метаданных", "TAXONOMY"),
    /**
     * Отключение метаданных
     */
    TAXONOMY_TURN_OFF("Отключение метаданных", "TAXONOMY");

    private final String name;
    private final String parentId;

    /**
     * Только для родительских операций верхнего уровня, не имеющих родителя
     *
     * @param name - имя
     */
    ConveyorActions(String name) {
        this.name = name;
        // A null parent marks a top-level action.
        this.parentId = null;
    }

    /**
     * parentId must equal the constant name of a top-level action, because id() returns that name.
     * Renaming a parent constant means updating the strings in its children.
     */
    ConveyorActions(String name, String parentId) {
        this.name = name;
        this.parentId = parentId;
    }


    /**
     * The constant name is the action id sent to the logger, so renaming a constant changes the
     * stored id.
     */
    public String id() {
        return toString();
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public static String getExtName() {
        return "Conveyor";
    }

    public static String getPluginId() {
        return "Conveyor";
    }

    /**
     * Fixed text, not the build version.
     */
    public static String getVersion() {
        return "Current version";
    }

    /**
     * Сборка информации о действиях расширения для установки в Логгер
     *
     * @return Коллекция для установки в Логгер
     */
    @Deprecated
    private static Collection<LoggerActionInfo> getInfo() {
        // One entry per constant, parents and children alike, all carrying the same version text.
        return Stream.of(ConveyorActions.values())
                .map(action -> new LoggerActionInfo(action.id(), action.getName(),
                        getVersion(), action.getParentId()))
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
