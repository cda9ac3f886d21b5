/*
 * Spring Data repository for NsiVisaAgreement rows, looked up by int code.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.NsiVisaAgreement;

@Repository
public interface NsiVisaAgreementRepository extends JpaRepository<NsiVisaAgreement, Long> {
    /**
     * Returns null when no row has the code, and throws when several do.
     */
    NsiVisaAgreement findByCode(int code);
}
