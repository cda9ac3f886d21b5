/*
 * Contract for signing and/or encrypting the files of a stored outgoing package according to
 * per-file DTOs.
 */
package ru.ixravik.uc.uccontainer.service.foiv;

import java.util.List;

import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutFileApiDto;

public interface OutgoingFoivTAService {
    void signOutPackageUsingSignatura(Integer tpkgOutId, List<TpkgOutFileApiDto> tpkgOutFileApiDtos) throws TpkgOutException;
}
