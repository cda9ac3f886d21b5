/*
 * Spring Data repository for NfoTypeDto rows grouped by a version string.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.NfoTypeDto;

@Repository
public interface NfoTypeRepository extends JpaRepository<NfoTypeDto, Long> {
    List<NfoTypeDto> findAll();
    List<NfoTypeDto> findAllByVersion(String version);
    /**
     * All three values must match exactly.
     */
    List<NfoTypeDto> findAllByVersionAndNameAndNameRus(String version, String name, String nameRus);
    /**
     * The derived delete loads each row of the version and removes it one by one.
     */
    void deleteAllByVersion(String version);

}
