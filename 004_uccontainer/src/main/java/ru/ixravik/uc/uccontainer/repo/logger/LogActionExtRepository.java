/*
 * Spring Data repository over log action records, mostly made of derived queries whose filters and
 * ordering come from the method names. The annotated queries read distinct values of a single
 * column, presumably to fill filter lists, and one of them joins to the state table. It also has a
 * bulk delete over a time range that spares one id.
 */
package ru.ixravik.uc.uccontainer.repo.logger;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;

@Repository
public interface LogActionExtRepository extends CrudRepository<LogActionExt,Long> {
    List<LogActionExt> findByPluginNameRus(String pluginNameRus);

    /**
     * Both bounds are strict: tsbeg must be after the first argument and tsend before the second,
     * and results come with the highest id first.
     */
    List<LogActionExt> findByTsbegGreaterThanAndTsendLessThanOrderByIdDesc(LocalDateTime drom, LocalDateTime dto);

    /**
     * Between is inclusive at both ends, so records starting exactly at either bound are included.
     */
    List<LogActionExt> findAllByTsbegBetweenOrderById(LocalDateTime drom, LocalDateTime dto);

    List<LogActionExt> findAllByIdIsNotAndTsbegBetweenOrderById(Long id, LocalDateTime drom, LocalDateTime dto);

    @Transactional
    @Modifying
    @Query("DELETE LogActionExt where id!=:id and TSBEG BETWEEN :dateFrom AND :dateTo")
    void deleteByIdIsNotAndTsbegBetween(Long id, LocalDateTime dateFrom, LocalDateTime dateTo);

    void deleteByTsbegGreaterThanAndTsendLessThan(LocalDateTime drom, LocalDateTime dto);

    @Query("SELECT DISTINCT lae.actionId from LogActionExt lae")
    List<String> getDistinctActionsId();

    List<LogActionExt> findAllByOrderByIdDesc();

    Optional<LogActionExt> getById (Long id);

    @Query("SELECT DISTINCT lae.pluginNameRus from LogActionExt lae")
    List<String> getDistinctPluginNameRus();

    @Query("SELECT DISTINCT lae.actionName from LogActionExt lae")
    List<String> getDistinctActionNames();

    /**
     * The inner join on stateId drops actions whose stateId has no LogActionState row.
     */
    @Query("SELECT DISTINCT las.stateName from LogActionExt lae, LogActionState las where lae.stateId=las.id")
    List<String> getDistinctStateNames();
}
