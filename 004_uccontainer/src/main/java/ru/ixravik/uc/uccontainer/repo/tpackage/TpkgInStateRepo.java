/*
 * Lists the rows of the incoming-package state table.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInState;

public interface TpkgInStateRepo {

    List<TpkgInState> findAll();
}
