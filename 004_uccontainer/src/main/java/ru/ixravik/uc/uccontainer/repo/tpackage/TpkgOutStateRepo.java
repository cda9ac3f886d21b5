/*
 * Read access to TpkgOutState rows: all of them, or one by id.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutState;

public interface TpkgOutStateRepo {
    List<TpkgOutState> findAll();
    TpkgOutState findById(Integer id);
}
