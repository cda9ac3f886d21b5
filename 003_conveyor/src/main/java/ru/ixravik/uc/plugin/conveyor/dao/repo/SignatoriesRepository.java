/*
 * Spring Data repository for Signatories rows, read and deleted by version string.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.Signatories;

@Repository
public interface SignatoriesRepository extends JpaRepository<Signatories, Long> {
    List<Signatories> findAll();
    /**
     * Gives an empty Optional for an unknown id.
     */
    Optional<Signatories> findById(Long id);
    List<Signatories> findAllByVersion(String version);
    /**
     * Loads and removes every row of the version.
     */
    void deleteAllByVersion(String version);
}
