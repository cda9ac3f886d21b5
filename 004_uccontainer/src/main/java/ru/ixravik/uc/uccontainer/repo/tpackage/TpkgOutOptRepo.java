/*
 * Looks up TpkgOutOpt records, either all of them or one by id.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutOpt;

public interface TpkgOutOptRepo {
    List<TpkgOutOpt> findAll();
    TpkgOutOpt findById(Integer id);
}
