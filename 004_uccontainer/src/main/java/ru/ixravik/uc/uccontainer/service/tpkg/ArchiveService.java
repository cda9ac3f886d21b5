/*
 * Declares archive operations on outgoing packages. It covers archiving and restoring batches by
 * id, and archiving a linked incoming package when its outgoing package is archived, keyed by log
 * action, outgoing id or incoming id. It also deletes an archived outgoing package, which may
 * throw DeleteTpkgOutException.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import ru.ixravik.uc.uccontainer.exception.DeleteTpkgOutException;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface ArchiveService {
    Result archTpkgOuts(Integer[] tpkgOutIds);
    Result restoreTpkgOuts(Integer[] tpkgOutIds);

    void archTpkgInWhenArchivedTpkgOut(LogActionExt logAction, TpkgIn tpkgIn);

    /**
     * Архивирует (удаляет) TpkgIn когда удаляется TpkgOut
     */
    void archTpkgInWhenArchivedTpkgOut(long tpkgOutId, TpkgIn tpkgIn);

    void archTpkgInWhenArchivedTpkgOut(long tpkgOutId, Integer tpkgInId);

    void deleteArchivedTpkgOut(long tpkgOutId, TpkgOut tpkgOut) throws DeleteTpkgOutException;
}
