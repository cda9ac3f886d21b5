/*
 * Declares building transport envelopes from two sources: database records, selected by source
 * systems, type, addressee, sender ids and a special addressee and returning a list of integers,
 * or directories of outgoing package files on local disk, returning a Result under an actionId.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.nio.file.Path;
import java.util.List;

import ru.ixravik.uc.uccontainer.exception.CreateTransportEnvelopeException;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface TransportPackageService {
    List<Integer> makeEnvelopeFromDb(Integer[] sourceSystems, Integer typeId, String addresseeId, String[] senderIds,
            Integer specialAddresseeId) throws CreateTransportEnvelopeException;

    Result makeEnvelopeFromLocalDrive(List<Path> tpkgOutFileDirNames, Integer typeId, String addresseeId,
            String[] senderIds, Integer specialAddresseeId, long actionId) throws CreateTransportEnvelopeException;
}
