/*
 * Spring Data repository for versioned Organization rows. All rows sharing a guid are one
 * organization's versions, ordered by dateFrom, and the row with a null dateTo is the current one.
 * Queries fall into four groups: current lists split by the archived flag (0 or 1), per-field
 * history lists of (dateFrom, value) pairs, point-in-time lookups, and duplicate checks by regNum
 * or by inn, ogrn and okpo. Most duplicate checks come in pairs, with and without archived = 0,
 * and some also skip one guid. Methods without @Query get their queries from their names.
 */
package ru.ixravik.uc.uccontainer.repo.orgranization;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.organization.Organization;

@Repository
public interface OrganizationRepository extends CrudRepository<Organization, Long> {

    /**
     * Matches through the lkEpvvConnectionParams association and applies no date or archived
     * filter, so every version row that refers to the given params id is returned.
     */
    @Query("select o from Organization o where o.lkEpvvConnectionParams.id = :id")
    List<Organization> findByLkEpvvConnectionParamsId(@Param("id") Long id);

    /**
     * Only current rows (dateTo null) that are not archived are returned. The list is sorted by
     * name, then inn, regNum and dateFrom. archived is compared with integer literals here and in
     * the other queries, and findAllArchived below differs only in using 1.
     */
    @Query("SELECT o FROM Organization o WHERE o.dateTo IS NULL AND o.archived = 0 ORDER BY o.name, o.inn, o.regNum, o.dateFrom")
    List<Organization> findAllActive();

    @Query("SELECT o FROM Organization o WHERE o.dateTo IS NULL AND o.archived = 1 ORDER BY o.name, o.inn, o.regNum, o.dateFrom")
    List<Organization> findAllArchived();

    /**
     * Returns every version of one organization, oldest first, including archived ones.
     */
    @Query("SELECT o FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Organization> findByGuid(@Param("guid") String guid);

    /**
     * Each history query yields Object[] rows of {dateFrom, value}. distinct only merges rows that
     * match on both date and value, so neighbouring versions with the same value stay separate.
     * Example: versions on D1 "A", D2 "A", D3 "B" give three pairs, not two.
     */
    @Query("SELECT distinct o.dateFrom, o.name FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgNameHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.addressFact FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgAddressFactHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.addressLegal FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgAddressLegalHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.bik FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgBikHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.okato FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgOkatoHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.codeTu FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgCodeTuHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.regNumPayment FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgRegNumPaymentHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.fioBoss FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgFioBossHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.jobBoss FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgJobBossHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.fioAccountant FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgFioAccountantHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.jobAccountant FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgJobAccountantHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.fioBossControl FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgFioBossControlHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.jobBossControl FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgJobBossControlHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.okved FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgOkvedHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.oktmo FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgOktmoHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.kpp FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgKppHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.dateRegister FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgDateRegisterHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.account FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgAccountHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.bankBik FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgBankBikHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.bankName FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgBankNameHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.correspondentAccount FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getCorrespondentAccountHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.phone FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getPhoneHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.email FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getEmailHistory(@Param("guid") String guid);

    @Query("SELECT distinct o.dateFrom, o.codeIssuer FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getCodeIssuerHistory(@Param("guid") String guid);

    /**
     * Unlike the other history queries, the value is taken from the related lkEpvvConnectionParams
     * entity, namely its name.
     */
    @Query("SELECT distinct o.dateFrom, o.lkEpvvConnectionParams.name FROM Organization o WHERE o.guid = :guid ORDER BY o.dateFrom")
    List<Object[]> getOrgLkEpvvConnectionParamsHistory(@Param("guid") String guid);

    /**
     * Returns the current row whatever its archived value. If more than one row for the guid has a
     * null dateTo, Spring Data throws IncorrectResultSizeDataAccessException instead of returning
     * one of them.
     */
    @Query("SELECT o FROM Organization o WHERE o.dateTo IS NULL AND o.guid = :guid")
    Optional<Organization> findActualByGuid(@Param("guid") String guid);

    /**
     * Is empty when the current row is not archived, even if the guid exists.
     */
    @Query("SELECT o FROM Organization o WHERE o.dateTo IS NULL AND o.archived = 1 AND o.guid = :guid")
    Optional<Organization> findActualByGuidAndArchived(@Param("guid") String guid);

    /**
     * dateFrom is inclusive and dateTo exclusive. A version ending exactly at dateTime is not
     * returned. The current version has a null dateTo and is treated as open-ended, so it matches
     * any dateTime from its dateFrom on.
     */
    @Query("SELECT o FROM Organization o WHERE o.dateFrom <= :dateTime AND (o.dateTo > :dateTime OR o.dateTo IS NULL) AND o.archived = 0 AND o.guid = :guid")
    Optional<Organization> findActualOnDateByGuid(
        @Param("guid") String guid,
        @Param("dateTime") LocalDateTime dateTime
    );

    /**
     * Has the same null-dateTo, archived = 0 filter as findAllActive, narrowed to one regNum and
     * filial pair. It is typed Optional, so at most one match is expected.
     */
    @Query("SELECT o FROM Organization o WHERE o.regNum = :regNum AND o.filial = :filial AND o.dateTo IS NULL AND o.archived = 0")
    Optional<Organization> findActualNowByRegNumAndFilial(
            @Param("regNum") String regNum,
            @Param("filial") String filial
    );

    /**
     * Only rows with kgrko = 1 are considered. The _notArchive variant also requires archived = 0,
     * while findActualNowByRegNum below accepts any archived value.
     */
    @Query("SELECT o FROM Organization o WHERE o.regNum = :regNum AND o.dateTo IS NULL AND o.archived = 0 and o.kgrko = 1")
    List<Organization> findActualNowByRegNum_notArchive(
            @Param("regNum") String regNum
    );

    @Query("SELECT o FROM Organization o WHERE o.regNum = :regNum AND o.dateTo IS NULL and o.kgrko = 1")
    List<Organization> findActualNowByRegNum(
            @Param("regNum") String regNum
    );

    /**
     * Rows whose guid equals guidExcept are left out, so checking an existing organization does
     * not count its own rows as a conflict.
     */
    @Query("SELECT o FROM Organization o WHERE o.regNum = :regNum AND o.dateTo IS NULL AND o.archived = 0 and o.kgrko = 1 AND guid <> :guidExcept")
    List<Organization> findActualNowByRegNum_exceptOneByGuid_notArchive(
            @Param("regNum") String regNum,
            @Param("guidExcept") String guidExcept
    );

    @Query("SELECT o FROM Organization o WHERE o.regNum = :regNum AND o.dateTo IS NULL and o.kgrko = 1 AND guid <> :guidExcept")
    List<Organization> findActualNowByRegNum_exceptOneByGuid(
            @Param("regNum") String regNum,
            @Param("guidExcept") String guidExcept
    );

    /**
     * This has the same half-open interval as findActualOnDateByGuid, and the current row with a
     * null dateTo is treated as open-ended.
     */
    @Query("SELECT o FROM Organization o WHERE o.regNum = :regNum AND o.filial = :filial AND o.dateFrom <= :dateTime AND (o.dateTo > :dateTime OR o.dateTo IS NULL) AND o.archived = 0")
    Optional<Organization> findActualOnDateByRegNumAndFilial(
            @Param("regNum") String regNum,
            @Param("filial") String filial,
            @Param("dateTime") LocalDateTime dateTime
    );

    /**
     * All three identifiers must be equal. A null argument is compared as SQL NULL with =, which
     * matches no row.
     */
    @Query("SELECT o FROM Organization o WHERE o.inn = :inn AND o.ogrn = :ogrn AND o.okpo = :okpo AND o.dateTo IS NULL AND o.archived = 0")
    List<Organization> findActualByInnAndOgrnAndOkpo_notArchive(
            @Param("inn") String inn,
            @Param("ogrn") String ogrn,
            @Param("okpo") String okpo
    );

    @Query("SELECT o FROM Organization o WHERE o.inn = :inn AND o.ogrn = :ogrn AND o.okpo = :okpo AND o.dateTo IS NULL")
    List<Organization> findActualByInnAndOgrnAndOkpo(
            @Param("inn") String inn,
            @Param("ogrn") String ogrn,
            @Param("okpo") String okpo
    );

    @Query("SELECT o FROM Organization o WHERE o.inn = :inn AND o.ogrn = :ogrn AND o.okpo = :okpo AND o.dateTo IS NULL AND o.archived = 0 AND guid <> :guidExcept")
    List<Organization> findActualByInnAndOgrnAndOkpo_exceptOneByGuid_notArchive(
            @Param("inn") String inn,
            @Param("ogrn") String ogrn,
            @Param("okpo") String okpo,
            @Param("guidExcept") String guidExcept
    );

    @Query("SELECT o FROM Organization o WHERE o.inn = :inn AND o.ogrn = :ogrn AND o.okpo = :okpo AND o.dateTo IS NULL AND guid <> :guidExcept")
    List<Organization> findActualByInnAndOgrnAndOkpo_exceptOneByGuid(
            @Param("inn") String inn,
            @Param("ogrn") String ogrn,
            @Param("okpo") String okpo,
            @Param("guidExcept") String guidExcept
    );

    /**
     * The query is derived from the name as inn = ? and archived = ?. It covers all versions, not
     * only current rows, and archived takes the same 0/1 values as the written queries.
     */
    List<Organization> findByInnAndArchived(
            @Param("inn") String inn,
            @Param("archived") Integer archived
    );

    List<Organization> findByOgrnAndArchived(
            @Param("ogrn") String ogrn,
            @Param("archived") Integer archived
    );

    List<Organization> findByOkpoAndArchived(
            @Param("okpo") String okpo,
            @Param("archived") Integer archived
    );

    /**
     * The delete is derived from the name. It removes every version row carrying the guid, loading
     * each entity and deleting it in turn.
     */
    void deleteByGuid(String guid);
}
