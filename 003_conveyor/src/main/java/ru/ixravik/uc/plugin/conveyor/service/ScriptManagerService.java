/*
 * Contract for the conveyor's process and conversion operations: fetching the operation log,
 * stopping the XBRL core and VKORD, and moving reports into and out of the core as files or
 * streams.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.xbrl.lib.exceptions.ConversionException;

public interface ScriptManagerService {

    Result getOperList();

    Result stopXbrlCore();

    Result stopVKORD();

    Result exportFromXbrl(String id, String ext) throws ConversionException;

    String importToXbrl(InputStream content, Date reportDate);

    Result importToXbrl(File content, Date reportDate);
}
