/*
 * Read-only lookups of CryptoproPrivateCert rows for a profile, optionally filtered by
 * signTypeRoleId and by excluding one mode value, plus date-based searches over the notAfter and
 * notAfterKey properties.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.profiledb.CryptoproPrivateCert;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;

@Repository
public interface CryptoproPrivateCertRepository extends CrudRepository<CryptoproPrivateCert, Long> {

    @Transactional(readOnly = true)
    @Query("SELECT cp FROM CryptoproPrivateCert cp WHERE cp.deltaProfile = :profile")
    List<CryptoproPrivateCert> getCryptoproCertificateList(
            @Param("profile") DeltaProfiles profile
    );
    /**
     * This query is derived from the name. The get…By prefix works like find…By, and the criteria
     * come from the deltaProfile and signTypeRoleId properties, in argument order.
     */
    @Transactional(readOnly = true)
    List<CryptoproPrivateCert> getCryptoproPrivateCertsByDeltaProfileAndSignTypeRoleId(
            final DeltaProfiles deltaProfile,
            final Integer signTypeRoleId
    );

    /**
     * The IsNot suffix turns into mode <> ?, so rows whose mode equals the argument are dropped.
     */
    @Transactional(readOnly = true)
    List<CryptoproPrivateCert> getCryptoproPrivateCertsByDeltaProfileAndSignTypeRoleIdAndModeIsNot(
            final DeltaProfiles deltaProfile,
            final Integer signTypeRoleId,
            final Integer mode
    );

    @Transactional(readOnly = true)
    List<CryptoproPrivateCert> getCryptoproPrivateCertsByDeltaProfileAndModeIsNot(
            final DeltaProfiles deltaProfile,
            final Integer mode
    );

    /**
     * Returns rows whose notAfter is strictly earlier than date, across all profiles. The next
     * method does the same for notAfterKey.
     */
    List<CryptoproPrivateCert> findAllByNotAfterBefore(Date date);

    List<CryptoproPrivateCert> findAllByNotAfterKeyBefore(Date date);
}
