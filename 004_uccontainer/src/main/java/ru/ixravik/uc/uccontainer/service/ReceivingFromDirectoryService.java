/*
 * Declares receiving files from a directory matched by mask over a time window into a folder id,
 * reporting through Result or PluginSkziRequestException.
 */
package ru.ixravik.uc.uccontainer.service;

import java.time.LocalDateTime;

import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface ReceivingFromDirectoryService {
    Result receiveFromDir(LocalDateTime start_period, LocalDateTime end_period , Integer dirId, Integer folderId, String root_dir, String dirmask, String direction, String type) throws PluginSkziRequestException;
}
