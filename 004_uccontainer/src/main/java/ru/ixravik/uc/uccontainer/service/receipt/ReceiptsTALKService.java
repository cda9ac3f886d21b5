/*
 * Contract for receiving TALK receipts from LK, overall, by request id, for one outgoing package
 * or for an incoming package, plus a hand-shake step on an incoming package that may throw LK
 * receipt exceptions.
 */
package ru.ixravik.uc.uccontainer.service.receipt;

import ru.ixravik.uc.uccontainer.exception.LkReceiptException;
import ru.ixravik.uc.uccontainer.exception.LkReceiptStateException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface ReceiptsTALKService {

    Result receiveReceiptsFromLk();

    Result receiveReceiptsFromLk(String reqId);

    Result receiveTALKReceipts(long tpkgInId);

    void handShakeTAReceiptsToOES(TpkgIn tpkgIn) throws LkReceiptStateException, LkReceiptException;

    public Result receiveReceiptsFromLkByOneTpkgOut(Long tpkgOutId);
}
