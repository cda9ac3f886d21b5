/*
 * Declares two MPSO receipt operations, each keyed by the caller's actionId and a named set of LK
 * ЕПВВ connection parameters.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface ReceiptsMPSOService {
    boolean handShakeOESReceiptsToOES(long actionId, int number, String lkEpvvMpsoConnectionParamsName);

    Result receiveIes1Ies2(long actionId, String lkEpvvMpsoConnectionParamsName);
}
