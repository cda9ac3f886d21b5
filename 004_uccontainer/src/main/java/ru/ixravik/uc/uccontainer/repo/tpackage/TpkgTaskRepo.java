/*
 * Read-only access that lists every TpkgTask row and offers no lookup by id.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTask;

public interface TpkgTaskRepo {
    List<TpkgTask> findAll();
}
