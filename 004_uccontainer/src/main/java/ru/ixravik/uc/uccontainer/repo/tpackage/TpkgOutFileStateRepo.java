/*
 * Looks up file states, either all of them or one by id.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileState;

public interface TpkgOutFileStateRepo {
    List<TpkgOutFileState> findAll();
    TpkgOutFileState findById(Integer id);

}
