/*
 * Spring Data repository for visa agreement rows keyed by a Long id, with queries derived from the
 * method names that filter by document id and optionally by user, sequence number or agreement
 * state.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.NsiVisaAgreement;
import ru.ixravik.uc.plugin.conveyor.dao.VisaAgreementDto;

@Repository
public interface VisaAgreementRepository extends CrudRepository<VisaAgreementDto, Long> {
    List<VisaAgreementDto> findAllByIdDoc(String idDoc);
    boolean existsByIdDocAndUserId(String idDoc, String userId);
    VisaAgreementDto findByIdDocAndNum(String idDoc, Long num);
    List<VisaAgreementDto> findAllByIdDocAndNsiVisaAgreement(String idDoc, NsiVisaAgreement state);
    /**
     * Returns the document's rows whose num is strictly greater than the given value, smallest num
     * first.
     */
    List<VisaAgreementDto> findAllByIdDocAndNumGreaterThanOrderByNumAsc(String idDoc, Long num);
    List<VisaAgreementDto> findAllByIdDocOrderByNumAsc(String idDoc);
    void deleteAllByIdDoc(String idDoc);
}
