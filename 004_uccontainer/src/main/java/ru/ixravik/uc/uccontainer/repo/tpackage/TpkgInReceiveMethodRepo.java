/*
 * Read contract returning all TpkgInReceiveMethod entries, with no filtering parameters.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInReceiveMethod;

public interface TpkgInReceiveMethodRepo {
    List<TpkgInReceiveMethod> findAll();
}
