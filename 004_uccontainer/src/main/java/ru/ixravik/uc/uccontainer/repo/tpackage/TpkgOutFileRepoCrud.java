/*
 * Spring Data repository for TpkgOutFile entities keyed by Integer. The first two finders get
 * their queries from their method names. The JPQL query joins each file to its package and returns
 * files in the given states whose package has one of the given types and was sent before the
 * cutoff.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;

public interface TpkgOutFileRepoCrud extends CrudRepository<TpkgOutFile, Integer> {

    List<TpkgOutFile> findAllByGuid(String guid);

    List<TpkgOutFile> findAllByTpkgId(Integer tpkgId);

    @Query("select tof from TpkgOutFile tof, TpkgOut tou where tof.tpkgId = tou.id and tof.stateId in :stateIds " +
            "and tou.typeId in :typeIds and tou.dateSend < :sentBefore")
    List<TpkgOutFile> findAllByStateIdInTpkgOutTypeIdInAndDateSendBefore(List<Integer> stateIds, List<Integer> typeIds,
                                                                       LocalDateTime sentBefore);
}
