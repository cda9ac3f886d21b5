/*
 * Repository, marked for removal, for SignRoleCertificate links between a private certificate and
 * a sign type role, looked up by certificate or by profile and role.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.PrivateCertificate;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignRoleCertificate;

@Repository
@Deprecated(forRemoval = true)
public interface SignRoleCertificateRepo extends CrudRepository<SignRoleCertificate, Integer> {

    /**
     * Derived query on the privateCertificate association; returns null if no link exists.
     */
    public SignRoleCertificate findByPrivateCertificate(PrivateCertificate prc);

    /**
     * Read-only transaction that walks from sign role to certificate to FileWarehouse via fileId,
     * so the role is resolved within one profile; no match gives null, several raise an exception.
     */
    @Transactional(readOnly=true)
    @Query("SELECT sr FROM SignRoleCertificate sr inner join sr.privateCertificate pc on sr.privateCertificate = pc inner join FileWarehouse fw on pc.fileId = fw.id WHERE fw.deltaProfile = :profile and sr.signTypeRole.id = :signRoleId")
    SignRoleCertificate findBySignTypeRoleId(@Param("profile") DeltaProfiles profile, @Param("signRoleId") Integer signRoleId);
}
