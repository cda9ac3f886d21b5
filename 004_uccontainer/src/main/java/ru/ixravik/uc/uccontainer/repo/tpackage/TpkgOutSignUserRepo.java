/*
 * Spring Data queries over TpkgOutSignUser link rows, which pair a TpkgOutSign with a DeltaUsers
 * user and can be searched from either side.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSignUser;

@Repository
public interface TpkgOutSignUserRepo extends CrudRepository<TpkgOutSignUser, Long> {
    public List<TpkgOutSignUser> findAllByTpkgOutSign (TpkgOutSign tpkgOutSign);
    /**
     * Returns only the linked users' ids rather than whole link entities.
     */
    @Query("select tosu.user.id from TpkgOutSignUser tosu where tosu.tpkgOutSign=:tpkgOutSign")
    public List<Long> getUsersIdByTpkgOutSign (TpkgOutSign tpkgOutSign);

    List<TpkgOutSignUser> findByUser(DeltaUsers user);

    /**
     * Returns the sign row of each link the user holds, so a sign linked to the user twice appears
     * twice.
     */
    @Query("select tosu.tpkgOutSign from TpkgOutSignUser tosu where tosu.user=:user")
    List<TpkgOutSign> findAllTpkgOutSignsByUser(DeltaUsers user);
}
