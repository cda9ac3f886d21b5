/*
 * Spring Data JPA repository for PCRoutes rows keyed by Integer, made mostly of JPQL queries that
 * join routes to TpkgOut packages and TpkgOutFile files. The four route searches match a route to
 * a package by route name and task id, keep only packages sent after a given time, and keep only
 * packages with a file in state 5, 6, 7, 8, 9 or 14; some variants also filter by typeId or
 * destination. Other queries list routes with recently sent or created packages, or find a route's
 * earliest send date. The two default methods forward to typed queries.
 */
package ru.ixravik.uc.uccontainer.repo.report;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.report.PCRoutes;

@Repository
public interface PCRoutesRepository extends CrudRepository<PCRoutes, Integer> {

    /**
     * distinct is needed because a route joins to each matching package and file, so a route with
     * two qualifying files would otherwise appear twice. The dateSend bound is strict, so a
     * package sent exactly at dateSend is left out.
     */
    @Query("select distinct pcRoutes from PCRoutes pcRoutes \n" +
            "inner join TpkgOut to2 on to2.pcRoute = pcRoutes.routeOut and to2.taskId = pcRoutes.tpkgTaskId \n" +
                "                       and to2.dateSend > :dateSend and to2.typeId = :typeId \n" +
            "inner join TpkgOutFile tof on tof.tpkgId = to2.id and tof.stateId in (5,6,7,8,9,14) \n")
    List<PCRoutes> findPCRoutesByTpkgOutDateSendAndTypeId(@Param("dateSend") LocalDateTime dateSend, @Param("typeId") Integer typeId);

    /**
     * Same as above with a destination filter; inside an inner join condition it acts like a where
     * clause.
     */
    @Query("select distinct pcRoutes from PCRoutes pcRoutes \n" +
            "inner join TpkgOut to2 on to2.pcRoute = pcRoutes.routeOut and to2.taskId = pcRoutes.tpkgTaskId \n" +
                "                       and to2.dateSend > :dateSend and to2.typeId = :typeId and pcRoutes.destination = :destination \n" +
            "inner join TpkgOutFile tof on tof.tpkgId = to2.id and tof.stateId in (5,6,7,8,9,14) \n")
    List<PCRoutes> findPCRoutesByTpkgOutDateSendAndTypeIdAndDestination(@Param("dateSend") LocalDateTime dateSend, @Param("typeId") Integer typeId, @Param("destination") String destination);

    /**
     * Like the typed variant but with no typeId filter, so packages of any type count.
     */
    @Query("select distinct pcRoutes from PCRoutes pcRoutes \n" +
            "inner join TpkgOut tout on tout.pcRoute = pcRoutes.routeOut and tout.taskId = pcRoutes.tpkgTaskId \n" +
                "                       and tout.dateSend > :dateSend and pcRoutes.destination = :destination \n" +
            "inner join TpkgOutFile tof on tof.tpkgId = tout.id and tof.stateId in (5,6,7,8,9,14) \n")
    List<PCRoutes> findPCRoutesByTpkgOutDateSendAndDestination(@Param("dateSend") LocalDateTime dateSend, @Param("destination") String destination);

    /**
     * Widest route search: only the send-time bound and the file-state filter apply.
     */
    @Query("select distinct pcRoutes from PCRoutes pcRoutes \n" +
            "inner join TpkgOut tout on tout.pcRoute = pcRoutes.routeOut and tout.taskId = pcRoutes.tpkgTaskId \n" +
                "                       and tout.dateSend > :dateSend  \n" +
            "inner join TpkgOutFile tof on tof.tpkgId = tout.id and " +
            "tof.stateId in (5,6,7,8,9,14) \n")
    List<PCRoutes> findPCRoutesByTpkgOutDateSend(@Param("dateSend") LocalDateTime dateSend);

    /**
     * Returns route names, not entities. A package counts when it was sent after dateSend in a
     * state other than 0, 1, 5 or 6, or created after dateSend in state 1 with a route set. This
     * join uses only the route name, not the task id, and file states are not checked.
     */
    @Query("select distinct pcRoutes.routeOut from PCRoutes pcRoutes inner join TpkgOut tout on tout.pcRoute = pcRoutes.routeOut where (tout.dateSend > :dateSend and tout.stateId not in (0,1,5,6)) or (tout.dateCreate > :dateSend and tout.stateId=1 and tout.pcRoute is not null)")
    List<String> findRoutesOutByTpkgOutSended(@Param("dateSend") LocalDateTime dateSend);

    /**
     * Takes the earliest send date among the route's packages outside states 5 and 6 that were
     * sent or created after dateSend. If none of them has a send date, it falls back to the
     * earliest creation date, so packages created at 10:00 and 11:00 with no send dates give
     * 10:00. Spring returns an empty Optional when the aggregate is null.
     */
    @Query("select CASE WHEN MIN(dateSend) IS NULL \n" +
            "            THEN MIN(dateCreate) \n" +
            "            ELSE MIN(dateSend) \n" +
            "    END AS minDate " +
            " from TpkgOut WHERE stateId not in (5,6) and (dateSend > :dateSend or dateCreate > :dateSend) AND pcRoute = :routeOut ")
    Optional<LocalDateTime> getMinDateTpkgOutSended(@Param("dateSend") LocalDateTime dateSend, @Param("routeOut") String routeOut);

    /**
     * This overload also filters by dispatch method and requires a file in state 5, 6, 7, 8, 9 or
     * 14. It has no creation-date fallback, so it is empty when no send date matches.
     */
    @Query("select MIN(to.dateSend) from TpkgOut to " +
            "inner join TpkgOutFile tof on tof.tpkgId = to.id " +
            "WHERE to.dispatchMethodId = :dispatchMethodId AND to.pcRoute = :routeOut and to.dateSend > :dateSend and tof.stateId in (5,6,7,8,9,14)")
    Optional<LocalDateTime> getMinDateTpkgOutSended(@Param("dispatchMethodId") Integer dispatchMethodId, @Param("dateSend") LocalDateTime dateSend, @Param("routeOut") String routeOut);

    /**
     * Goes from a package id to its task and returns every route of that task, not only the route
     * the package used.
     */
    @Query("select pcRoutes from PCRoutes pcRoutes inner join TpkgTask t on pcRoutes.tpkgTaskId = t.id inner join TpkgOut to on to.taskId = t.id where to.id = :tpkgOutId ")
    Iterable<PCRoutes> findByTpkgOutId(@Param("tpkgOutId") Integer tpkgOutId);

    /**
     * Derived query: when several routes share the task and route name, the first one found is
     * returned.
     */
    Optional<PCRoutes> findFirstByTpkgTaskIdAndRouteOut(Integer tpkgTaskId, String routeOut);

    /**
     * Alias that passes both arguments unchanged to findPCRoutesByTpkgOutDateSendAndTypeId; the
     * file-state filter lives in that query.
     */
    default List<PCRoutes> findPCRoutesByTpkgOutFilesStateAndDateSend(LocalDateTime dateSend, Integer typeId) {
        return findPCRoutesByTpkgOutDateSendAndTypeId(dateSend, typeId);
    }

    /**
     * Alias for findPCRoutesByTpkgOutDateSend with the same strict send-time bound.
     */
    default List<PCRoutes> findPCRoutesByTpkgOut(LocalDateTime dateSend) {
        return findPCRoutesByTpkgOutDateSend(dateSend);
    }

    /**
     * Same conditions as findRoutesOutByTpkgOutSended, but returns whole route entities, each
     * listed once.
     */
    @Query("select distinct pcRoutes from PCRoutes pcRoutes inner join TpkgOut tout on tout.pcRoute = pcRoutes.routeOut where (tout.dateSend > :dateSend and tout.stateId not in (0,1,5,6)) or (tout.dateCreate > :dateSend and tout.stateId=1 and tout.pcRoute is not null)")
    List<PCRoutes> findPCRoutesByTpkgOutSended(@Param("dateSend") LocalDateTime dateSend);
}
