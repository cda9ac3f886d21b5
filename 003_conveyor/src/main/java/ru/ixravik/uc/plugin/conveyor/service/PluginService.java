/*
 * Declares reading the operations list and loading metadata into a taxonomy, each returning a
 * Result.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.io.File;

import ru.ixravik.uc.plugin.conveyor.model.Result;

public interface PluginService {
    Result getOperList();

    Result loadMetaToXbrl(File file);
}
