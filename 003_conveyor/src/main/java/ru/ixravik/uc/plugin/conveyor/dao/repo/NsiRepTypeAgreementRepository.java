/*
 * Spring Data repository for NsiRepTypeAgreement rows, looked up by int code.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.NsiRepTypeAgreement;

@Repository
public interface NsiRepTypeAgreementRepository extends JpaRepository<NsiRepTypeAgreement, Long> {
    /**
     * Returns null when no row has the code, and throws when several do.
     */
    NsiRepTypeAgreement findByCode(int code);
}
