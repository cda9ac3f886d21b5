/*
 * Spring Data repository for NsiStatusVisaAgreement rows, looked up by int code.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.NsiStatusVisaAgreement;

@Repository
public interface NsiStatusVisaAgreementRepository extends JpaRepository<NsiStatusVisaAgreement, Long> {
    /**
     * Returns null when no row has the code, and throws when several do.
     */
    NsiStatusVisaAgreement findByCode(int code);
}
