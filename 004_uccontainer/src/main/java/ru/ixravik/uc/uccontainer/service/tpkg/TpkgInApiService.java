/*
 * Contract for the API side of incoming packages: listing them with their files, downloading their
 * stored files, receiving from an external source by receive method, and listing file states.
 * Operations return a Result or an HTTP response. receiveTpkgIn and checkReceiveParams report bad
 * input by throwing InputParameterException.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.http.ResponseEntity;

import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface TpkgInApiService {
    Result getTpkgInApiDtoList(List<Integer> ids, LocalDateTime dateCreateFrom, LocalDateTime dateCreateTo, Integer typeId, Integer receiveMethodId, Integer stateId, Integer taskId, String route);

    ResponseEntity downloadInPackages(List<Integer> ids);

    Result receiveTpkgIn(LocalDateTime dateCreateFrom, LocalDateTime dateCreateTo, Integer taskId, Integer typeId, Integer receiveMethodId, String route, String prefix, String extension, String keyName, String lkEpvvConnectionParamsName) throws InputParameterException, PluginSkziRequestException;

    Result getTpkgInFileStates();

    /**
     * Exposed separately so callers can validate before receiving; the implementation in this
     * package also calls it first inside receiveTpkgIn.
     */
    void checkReceiveParams(LocalDateTime dateCreateFrom, LocalDateTime dateCreateTo, Integer taskId, Integer typeId, Integer receiveMethodId, String route) throws InputParameterException;
}
