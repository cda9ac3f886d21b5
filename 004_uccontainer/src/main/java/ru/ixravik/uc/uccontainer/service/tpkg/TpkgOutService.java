/*
 * Declares operations on outgoing packages: granting the current user or report users access,
 * deleting by report or by ids, setting state, and checking whether a package may be sent. Both
 * delete methods carry @Transactional on the interface.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.exception.TpkgOutAccesRightException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface TpkgOutService {
    /**
     * Declared to throw TpkgOutAccesRightException when access cannot be granted.
     */
    void addUsersAccessToTpkgOutByRepAccessOrCurrentUser(Integer tpkgOutId) throws TpkgOutAccesRightException;
    void addCurrentUserAccessToTpkgOut(TpkgOut tpkgOut) throws TpkgOutAccesRightException;
    void addCurrentUserAccessToTpkgOut(Integer tpkgOutId) throws TpkgOutAccesRightException;

    @Transactional
    Result deleteTpkgOutByReport(Long reportId);

    @Transactional
    Result deleteTpkgOut(final Integer[] ids);

    void setTpkgOutState(TpkgOut tpkgOut, TpkgOutStateEnum stateId) throws TpkgOutException;

    boolean isTpkgOutCanBeSended(TpkgOut tpkgOut) throws TpkgOutException;
}
