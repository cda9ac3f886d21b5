/*
 * Declares operations to stop components and delete data, both reporting outcome through Result.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.io.IOException;

import ru.ixravik.uc.plugin.conveyor.model.Result;

public interface AppService {
    /**
     * останавливает компоненты
     */
    Result stopComponetns();

    /**
     * удаляет данные
     */
    Result deleteData() throws IOException;
}
