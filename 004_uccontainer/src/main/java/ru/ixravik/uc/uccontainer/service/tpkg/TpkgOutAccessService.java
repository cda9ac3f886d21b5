/*
 * Declares how users are given and removed access to outgoing packages. Access can be granted for
 * one user id and package, granted or revoked for arrays of user id strings on behalf of a login,
 * or kept in step with the access lists of the report a package was built from.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.util.List;

import javassist.NotFoundException;

import lombok.NonNull;

import ru.ixravik.uc.uccontainer.exception.TpkgOutDublicateAccessException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutAccess;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportAccessDto;

public interface TpkgOutAccessService {
    /**
     * Returns the created access record; TpkgOutDublicateAccessException signals an access that
     * already exists.
     */
    TpkgOutAccess delegate(Long userId, TpkgOut tpkgOut) throws NotFoundException, TpkgOutDublicateAccessException;
    Result delegate(String login, Integer tpkgOutId, String[] usersIds);
    Result revoke(String login, Integer tpkgOutId, String[] usersIds);
    void delegateToTpkgOut(TpkgOut tpkgOut, List<String> repAccessUsers);
    void revokeByReportAccesses(TpkgOut tpkgOut, List<String> repAccessUsers);
    /**
     * Receives the report's current access names together with the names added and removed.
     */
    void updateByReport(Long reportId, Long tpkgOutId, List<String> repAccessUsers,
                        List<String> addedUserNames, List<String> removedUserNames);

    /**
     * Изменение доступа к пакетам, подготовленным на основании отчетности, при изменении доступа к этой отчетности.
     * @param login логин пользователя
     * @param reportAccesses список доступов к отчетности
     */
    void changeTpkgOutAccessByChangeReportAccess(@NonNull String login, @NonNull List<ReportAccessDto> reportAccesses);
}
