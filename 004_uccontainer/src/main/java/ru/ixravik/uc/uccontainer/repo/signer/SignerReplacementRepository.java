/*
 * Spring Data repository for SignerReplacement with read queries that pick replacements by user
 * and role, active ones with a certificate path or name, ones with a given state and a user, and
 * active ones whose certificate or key expires before a date.
 */
package ru.ixravik.uc.uccontainer.repo.signer;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.signer.SignerReplacement;

@Repository
public interface SignerReplacementRepository extends CrudRepository<SignerReplacement, Long> {

    @Transactional(readOnly = true)
    @Query(value = "SELECT sr FROM SignerReplacement sr")
    List<SignerReplacement> getAll();

    @Transactional(readOnly = true)
    @Query(value = "SELECT sr FROM SignerReplacement sr WHERE sr.userId =:userId AND sr.signTypeRoleId =:signTypeRoleId")
    List<SignerReplacement> findByUserIdAndSignTypeRoleId(@Param(value = "userId") Long userId, @Param(value = "signTypeRoleId") Integer signTypeRoleId);

    @Query("select sr from SignerReplacement sr where sr.state = 1 and (sr.certPath is not null or sr.certName is not null)")
    List<SignerReplacement> findAllByStateActiveAndCertPathIsNotNullOrCertNameIsNotNull();

    /**
     * Derived from the method name, this returns rows with the given state and a non-null userId.
     */
    List<SignerReplacement> findAllByStateEqualsAndUserIdIsNotNull(int state);

    /**
     * State 1 is what refreshList writes when isActive is true. The comparison is strict, so a
     * notAfter equal to the date is not returned.
     */
    @Query("select sr from SignerReplacement sr where sr.state = 1 and sr.notAfter < :date")
    List<SignerReplacement> findAllByStateActiveAndExpirationDate(Date date);

    @Query("select sr from SignerReplacement sr where sr.state = 1 and sr.notAfterKey < :date")
    List<SignerReplacement> findAllByStateActiveAndKeyExpirationDate(Date date);
}
