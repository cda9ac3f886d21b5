/*
 * Declares TALK receipt operations: both receive methods come in a form with and without a named
 * connection-parameter set and return a Result, while the handshake returns nothing.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface ReceiptsTALKService {
    Result receiveReceiptsFromLk();

    Result receiveReceiptsFromLk(String lkEpvvConnectionParamsName);

    Result receiveTALKReceipts(long actionId, String lkEpvvConnectionParamsName);

    Result receiveTALKReceipts(long actionId);

    void handShakeTAReceiptsToOES(Integer actionId);
}
