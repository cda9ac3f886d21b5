/*
 * Read access to TpkgOutType rows: all of them, all except the row with id 1, or one by id.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutType;

public interface TpkgOutTypeRepo {
    List<TpkgOutType> findAll();
    List<TpkgOutType> findAllExceptTk();
    TpkgOutType findById(Integer id);
}
