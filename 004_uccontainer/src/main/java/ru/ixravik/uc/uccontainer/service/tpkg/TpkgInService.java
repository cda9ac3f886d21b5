/*
 * Declares operations on incoming transport packages: bulk deletion by id, deletion of one package
 * inside an already opened logged action, and lookup by guid that tells a missing package apart
 * from duplicates.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.util.Collection;

import javassist.NotFoundException;

import lombok.NonNull;

import ru.ixravik.uc.uccontainer.exception.DublicateTpkgInException;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface TpkgInService {

    Result deleteTransportPackageIn(Collection<Integer> tpkgInIds);

    Result deleteOneTpkgIn(@NonNull LogActionExt action, @NonNull TpkgIn tpkgIn);

    TpkgIn getTpkgInByGuid(String envelopeId) throws NotFoundException, DublicateTpkgInException;
}
