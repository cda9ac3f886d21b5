/*
 * Spring Data repository for SignTypeRole rows with JPQL queries that filter by the actual flag,
 * by existing TpkgOutSign rows for one tpkgOutId, and by sign options.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.SignOption;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;

@Repository
public interface SignTypeRoleRepo extends CrudRepository<SignTypeRole, Integer> {

    /**
     * Redeclared to return a List instead of CrudRepository's Iterable; inactive rows are
     * included.
     */
    List<SignTypeRole> findAll();

    @Query(value = "select str from SignTypeRole str where str.actual=1 order by str.id")
    List<SignTypeRole> findActual();

    /**
     * Returns actual roles that have no TpkgOutSign row for this tpkgOutId, sorted by id; a role
     * already signed for that id drops out.
     */
    @Query(value = "select str from SignTypeRole str where str.actual=1 and not exists " +
            "(select tos.signTypeRole from TpkgOutSign tos where tos.tpkgOutId=:tpkgOutId and tos.signTypeRole=str) order by str.id")
    List<SignTypeRole> findNewByTpkgId(Integer tpkgOutId);

    /**
     * DISTINCT makes a role linked to several of the given options appear once; no actual filter
     * is applied here.
     */
    @Query(value = "select distinct sor.signTypeRole from SignOptionRoles sor where sor.signOption in :signOptions ")
    List<SignTypeRole> findBySignOptions(List<SignOption> signOptions);
}
