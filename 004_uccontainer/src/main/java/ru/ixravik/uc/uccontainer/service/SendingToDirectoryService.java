/*
 * Declares sending one taId to a route subdirectory, or a list of taIds to a given path.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface SendingToDirectoryService {

    Result sendToSubdirectory(Integer taId, String routeId);

    Result sendToDirectory(List<Integer> taIds, String path);

}
