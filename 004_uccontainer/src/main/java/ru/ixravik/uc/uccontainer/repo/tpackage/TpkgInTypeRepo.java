/*
 * Lists the rows of the incoming-package type table.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInType;

public interface TpkgInTypeRepo {

    List<TpkgInType> findAll();
}
