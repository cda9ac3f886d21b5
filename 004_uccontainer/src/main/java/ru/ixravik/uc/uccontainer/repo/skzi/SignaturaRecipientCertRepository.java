/*
 * CRUD repository for recipient certificates with Long ids, adding a lookup and a bulk delete that
 * both select certificates by the id of their linked system key.
 */
package ru.ixravik.uc.uccontainer.repo.skzi;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaRecipientCert;

public interface SignaturaRecipientCertRepository extends CrudRepository<SignaturaRecipientCert, Long> {

    @Query("SELECT rc FROM SignaturaRecipientCert rc WHERE rc.signaturaSystemKey.id = :keyId")
    public List<SignaturaRecipientCert> findByKeyId(@Param("keyId") Long keyId);

    @Transactional
    @Modifying
    @Query("DELETE FROM SignaturaRecipientCert rc WHERE rc.signaturaSystemKey.id = :keyId")
    void deleteByKeyId(@Param("keyId") Long keyId);

}
