/*
 * Gives Spring Data access to SignatureKey rows scoped to one DeltaProfiles value. Callers can
 * load keys together with their linked files, look one up by name, or remove every key in the
 * profile.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.profiledb.SignatureKey;

@Repository
public interface SignatureKeyRepository extends CrudRepository<SignatureKey, Long> {

    /**
     * Each Object[] row holds the SignatureKey at index 0, followed by id, name, code and body for
     * the public file (1-4), the private file (5-8) and the network file (9-12). Because these are
     * left joins, an unset file id yields nulls in its four slots.
     */
    @Transactional
    @Query("SELECT sk, fw1.id, fw1.name, fw1.code, fw1.body, fw2.id, fw2.name, fw2.code, fw2.body, fw3.id, fw3.name, fw3.code, fw3.body " +
            " FROM SignatureKey sk " +
            "LEFT JOIN FileWarehouse fw1 ON sk.publicFileId = fw1.id " +
            "LEFT JOIN FileWarehouse fw2 ON sk.privateFileId = fw2.id " +
            "LEFT JOIN FileWarehouse fw3 ON sk.networkFileId = fw3.id " +
            "WHERE  sk.deltaProfile = :profile")
    List<Object[]> getSignatureKeyData(@Param(value = "profile") DeltaProfiles profile);

    /**
     * Matches names case-insensitively within the profile. If more than one key matches, Spring
     * Data throws instead of returning an Optional.
     */
    @Query("SELECT sk FROM SignatureKey sk WHERE  sk.deltaProfile = :profile and lower(sk.name) = lower(:name)")
    Optional<SignatureKey> findByName(@Param(value = "profile") DeltaProfiles profile, @Param(value = "name") String name);

    @Transactional
    @Modifying
    @Query("DELETE FROM SignatureKey sk WHERE sk.deltaProfile = :profile")
    void deleteKeys(@Param(value = "profile") DeltaProfiles profile);
}
