/*
 * Read access to TpkgOutSrc rows: all of them, or one by id.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSrc;

public interface TpkgOutSrcRepo {
    List<TpkgOutSrc> findAll();
    TpkgOutSrc findById (Integer id);
}
