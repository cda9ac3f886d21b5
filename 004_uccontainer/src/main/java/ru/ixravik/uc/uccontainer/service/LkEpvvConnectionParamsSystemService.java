/*
 * Declares the operations on stored connection parameter records: reading all records in raw,
 * password-masked or API form, reading one by id, saving one record or a list (plain or with
 * masked passwords), and deleting a set of ids.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParams;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface LkEpvvConnectionParamsSystemService {

    Result getLkEpvvConnectionParamsResult();

    Result getPasswordMaskedLkEpvvConnectionParamsResult();

    Result getLkEpvvConnectionParamsApiResult();

    Iterable<LkEpvvConnectionParams> getLkEpvvConnectionParams();

    Result getLkEpvvConnectionParamsResultById(Long id);

    Result saveLkEpvvConnectionParamsList(List<LkEpvvConnectionParams> lkEpvvConnectionParamsList);

    Result savePasswordMaskedLkEpvvConnectionParamsList(List<LkEpvvConnectionParams> lkEpvvConnectionParams);

    Result saveLkEpvvConnectionParams(LkEpvvConnectionParams lkEpvvConnectionParams);

    Result deleteLkEpvvConnectionParamsByIds(Long[] ids);
}
