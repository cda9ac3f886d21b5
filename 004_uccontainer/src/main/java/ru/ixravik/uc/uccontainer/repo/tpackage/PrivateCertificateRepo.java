/*
 * Repository, marked for removal, for PrivateCertificate entities with Integer ids, finding
 * certificates through the file they sit in or the sign role bound to them.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.PrivateCertificate;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;

@Repository
@Deprecated(forRemoval = true)
public interface PrivateCertificateRepo extends CrudRepository<PrivateCertificate, Integer> {

    /**
     * Joins fileId against FileWarehouse ids, so only certificates whose file belongs to the given
     * profile come back.
     */
    @Query("SELECT prc FROM PrivateCertificate prc inner join FileWarehouse fw on prc.fileId = fw.id where fw.deltaProfile = :dp")
    public List<PrivateCertificate> getAllCertificatesOfCurrentProfile(@Param("dp") DeltaProfiles dp);

    /**
     * Derived query matching the fileId attribute.
     */
    public List<PrivateCertificate> findByFileId(long id);

    /**
     * Single-result query through signRoleCertificate to signTypeRole; returns null when nothing
     * matches and throws if several certificates share the role id.
     */
    @Query("SELECT prc FROM PrivateCertificate prc  WHERE prc.signRoleCertificate.signTypeRole.id = :signRoleId")
    public PrivateCertificate findBySignRoleId(@Param("signRoleId") Integer id);

}
