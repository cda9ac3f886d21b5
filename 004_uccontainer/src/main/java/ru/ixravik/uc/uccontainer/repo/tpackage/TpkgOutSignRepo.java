/*
 * Spring Data queries over TpkgOutSign rows, each linked to a package by tpkgOutId and to a role
 * by signTypeRole and carrying an isSigned marker. They list, count, look up and delete these rows
 * per package, and one join with SignOptionRolesXor finds unsigned rows that an existing signature
 * excludes.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;

@Repository
public interface TpkgOutSignRepo extends CrudRepository<TpkgOutSign, Long> {
    List<TpkgOutSign> findByTpkgOutIdOrderById(Integer tpkgOutId);

    Integer countTpkgOutSignsByTpkgOutIdAndIsSigned(Integer tpkgOutId, Integer isSigned);

    List<TpkgOutSign> findByTpkgOutIdOrderBySignTypeRole(Integer tpkgOutId);

    @Query("SELECT tos " +
            "FROM TpkgOutSign tos WHERE tos.tpkgOutId = :tpkgOutId and tos.isSigned > 0 ")
    List<TpkgOutSign> findByTpkgOutIdAndIsSigned(Integer tpkgOutId);


    @Query("SELECT tos " +
            "FROM TpkgOutSign tos WHERE tos.tpkgOutId = :tpkgOutId and tos.isSigned = 0 ")
    List<TpkgOutSign> findNeedSignByTpkgOutId(Integer tpkgOutId);

    TpkgOutSign findByTpkgOutIdAndSignTypeRole(Integer tpkgOutId, SignTypeRole signTypeRole);

    TpkgOutSign findByTpkgOutIdAndSignTypeRoleId(Integer tpkgOutId, Integer signTypeRoleId);

    @Query("SELECT tos " +
            "FROM TpkgOutSign tos WHERE tos.tpkgOutId = :tpkgOutId and tos.signTypeRole.id = :signerId")
    TpkgOutSign findByTpkgOutIdAndSignerId(@Param("tpkgOutId") Integer tpkgOutId, @Param("signerId") Integer signerId);

    @Transactional
    void deleteByTpkgOutId(Integer tpkgOutId);


    @Query(
            "SELECT distinct deltos    " +
                    "FROM TpkgOut tout, TpkgOutSign tos, TpkgOutSign deltos, SignOptionRolesXor sorx " +
                    "WHERE tout.id = :tpkgOutId and tos.tpkgOutId = tout.id and " +
                    "    deltos.tpkgOutId = tout.id and deltos.isSigned = 0 and " +
                    "    tos.signTypeRole = sorx.signTypeRole and tos.isSigned <> 0 " +
                    "    and sorx.signOption.id = tout.signOptionId " +
                    "    and sorx.delSignTypeRole = deltos.signTypeRole ")
    List<TpkgOutSign> findSignOptionRolesXorByTpkgOutId(Integer tpkgOutId);

    /**
     * Для проверки на sign_type_role.id
     */
    Boolean existsByTpkgOutIdAndSignTypeRoleId(Integer tpkgOutId, Integer signTypeRoleId);
}
