/*
 * Spring Data repository whose queries are derived from method names: all rows ordered by id, the
 * first row with a given name, and rows whose receiveReceiptPeriod is set.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParams;

public interface LkEpvvConnectionSystemRepo extends CrudRepository<LkEpvvConnectionParams, Long> {

    Iterable<LkEpvvConnectionParams> findAllByOrderByIdAsc();

    Optional<LkEpvvConnectionParams> findFirstByName(String name);

    Iterable<LkEpvvConnectionParams> findAllByReceiveReceiptPeriodNotNull();

    @Override
    Optional<LkEpvvConnectionParams> findById(Long id);
}
