/*
 * CRUD repository for ReportAgreementDto rows, also addressed by the string idDoc.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.ReportAgreementDto;

@Repository
public interface ReportAgreementRepository extends CrudRepository<ReportAgreementDto, Long> {
    /**
     * Gives an empty Optional when no row has the idDoc.
     */
    Optional<ReportAgreementDto> findByIdDoc(String idDoc);
    /**
     * Loads and removes every row with the idDoc.
     */
    void deleteByIdDoc(String idDoc);
}
