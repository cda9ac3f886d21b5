/*
 * Read contract returning every TpkgInProcErr row.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInProcErr;

public interface TpkgInProcErrRepo {
    List<TpkgInProcErr> findAll();
}
