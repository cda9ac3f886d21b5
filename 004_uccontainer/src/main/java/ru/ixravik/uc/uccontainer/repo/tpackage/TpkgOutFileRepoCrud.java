package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;

public interface TpkgOutFileRepoCrud extends CrudRepository<TpkgOutFile, Integer> {

    /**
     * Spring Data derives an exact-match query on the guid property from this method name.
     */
    List<TpkgOutFile> findAllByGuid(String guid);

}
