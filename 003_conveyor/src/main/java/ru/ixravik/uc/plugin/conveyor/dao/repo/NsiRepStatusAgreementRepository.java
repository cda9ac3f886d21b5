/*
 * Spring Data repository for NsiRepStatusAgreement rows, looked up by int code.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.NsiRepStatusAgreement;

@Repository
public interface NsiRepStatusAgreementRepository extends JpaRepository<NsiRepStatusAgreement, Long> {
    /**
     * Returns null when no row has the code, and throws when several do.
     */
    NsiRepStatusAgreement findByCode(int code);
}
