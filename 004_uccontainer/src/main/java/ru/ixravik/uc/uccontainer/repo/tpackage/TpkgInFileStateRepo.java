/*
 * Read contract returning every TpkgInFileState row.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFileState;

public interface TpkgInFileStateRepo {
    List<TpkgInFileState> findAll();
}
