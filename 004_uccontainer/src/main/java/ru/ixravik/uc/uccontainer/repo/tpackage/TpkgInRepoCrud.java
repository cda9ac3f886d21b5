/*
 * Spring Data CRUD access to TpkgIn entities keyed by Integer, plus a derived lookup of all rows
 * sharing a guid.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;

public interface TpkgInRepoCrud extends CrudRepository<TpkgIn, Integer> {
    List<TpkgIn> findAllByGuid(String guid);
}
