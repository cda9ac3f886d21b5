/*
 * Runs multi-statement profile work as JPQL through one EntityManager. It replaces a profile's
 * certificates while re-coding their stored files, deletes a profile or its catalog settings with
 * their dependent rows, and reads user names, emails and notifications. FileWarehouse rows are
 * tied to certificates only by their code string. So saveCryptoproCertificateList first turns them
 * into drafts, gives the files still in use a real code again, then calls deleteDrafts to drop the
 * rest. The name and email lookups share firstText, which picks the first non-blank value.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.db.profiledb.CryptoproPrivateCert;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.signer.APFileCode;
import ru.ixravik.uc.uccontainer.model.dto.UserFioActiveProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.CryptoproPrivateCertDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.APFileDto;

@Repository
public class ProfileDBProcessorImpl implements ProfileDBProcessor {
    private static final Logger log = LoggerFactory.getLogger(ProfileDBProcessorImpl.class);
    /**
     * Returned by getFioActiveProfile and getFioByProfile when no non-blank user name is found.
     */
    private static final String UNKNOWN_FIO = "неопределенного пользователя";
    private static final String delSuffix = ".del{";

    /**
     * Bulk UPDATE and DELETE statements run through this manager go straight to the database and
     * do not refresh entities already loaded in the persistence context.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private CryptoproPrivateCertRepository certificateRepo;

    @Autowired
    private ConfigProperties config;

    /**
     * Makes dstProfile's certificates match certificateList: listed ones are created or updated,
     * unlisted ones are deleted, and file codes are rewritten so each kept file points at its
     * certificate. All steps share one transaction, so a runtime failure part way rolls back the
     * re-coding and deletions done so far.
     */
    @Transactional
    @Override
    public void saveCryptoproCertificateList(List<CryptoproPrivateCertDto> certificateList,
                                             DeltaProfiles dstProfile) {
        // Ids of certificates to keep. The -1 entry keeps the NOT IN list non-empty even when
        // certificateList is null or empty, so the final select and delete still run and then
        // match the profile's other certificates.
        List<Long> ids = new ArrayList<>();
        ids.add(-1L);

        //Сперва все файлы сертификатов профиля переводим в черновики,
        //затем привязываем файлы из списка к сохранённым сертификатам
        String setFileCertToDraftQueryText = "UPDATE FileWarehouse fw " +
                " SET fw.code = concat(:code, '.', cast(fw.id as string)) " +
                " WHERE fw.deltaProfile = :profile AND fw.code like :cert_code";
        // Each certificate file of the profile (code starting with CRYPTOPRO_CERT) gets the draft
        // code, a dot and its own row id. For example, row 17 gets the draft code followed by .17,
        // which keeps every draft code distinct. The loop below gives the listed files a real code
        // again.
        entityManager.createQuery(setFileCertToDraftQueryText)
                .setParameter("code", CryptoproPrivateCertDto.getDraftCode())
                .setParameter("cert_code", "CRYPTOPRO_CERT%")
                .setParameter("profile", dstProfile)
                .executeUpdate();

        if(certificateList != null) {
            for (CryptoproPrivateCertDto certDto : certificateList) {
                CryptoproPrivateCert cert;
                // A null id means a new certificate. A given id must exist, because Optional.get
                // throws NoSuchElementException otherwise and the whole transaction fails.
                if (certDto.getId() == null) {
                    cert = new CryptoproPrivateCert();
                } else {
                    cert = certificateRepo.findById(certDto.getId()).get();
                }
                cert.setCertName(certDto.getCertName());
                cert.setCertPath(certDto.getCertPath());
                cert.setMode(certDto.getMode());
                cert.setSignTypeRoleId(certDto.getSignTypeRoleId());
                cert.setDeltaProfile(dstProfile);

                //маска вместо пин-кода означает, что он не изменён, поэтому не трогаем его
                if (!(certDto.getPin() != null && certDto.getPin().equals("**********"))) {
                    cert.setPin(certDto.getPin());
                }
                // cert.getId() is read only after this save, which is where a new certificate gets
                // persisted; the kept ids and the file codes below depend on it.
                certificateRepo.save(cert);

                //запоминаем все id, чтобы в конце удалить сертификаты, не вошедшие в список
                ids.add(cert.getId());

                //Переводим файл сертификата из черновика на код сертификата
                if (certDto.getCertFileId() != null) {
                    // Gives the chosen file the code CRYPTOPRO_CERT.<cert id>, for example
                    // CRYPTOPRO_CERT.42 for certificate 42.
                    String setFileCodeQueryText = "UPDATE FileWarehouse fw " +
                            " SET fw.code = concat(:code, '.', :cert_id) " +
                            " WHERE fw.id = :id ";
                    entityManager.createQuery(setFileCodeQueryText)
                            .setParameter("code", "CRYPTOPRO_CERT")
                            .setParameter("cert_id", cert.getId().toString())
                            .setParameter("id", certDto.getCertFileId())
                            .executeUpdate();
                }

                //переводим файлы документов/подписей сертификата в черновики
                String apDocCode = "AP_DOC." + cert.getId();
                String apSigCode = "AP_SIG." + cert.getId();

                // Masks for this certificate's current files, for example AP_DOC.42.% and
                // AP_SIG.42.% for certificate 42. The dot before % stops certificate 420's files
                // from matching.
                String apDocCodeMask = apDocCode + ".%";
                String apSigCodeMask = apSigCode + ".%";

                String resetToDraftQueryText = "UPDATE FileWarehouse fw " +
                        " SET fw.code = concat(:code, '.', cast(fw.id as string)) " +
                        " WHERE fw.code like :codeFile and fw.deltaProfile = :profile";

                // All current document and signature files of this certificate go to drafts with
                // their row id appended. Only the ones named in apFileList get a real code again
                // below.
                entityManager.createQuery(resetToDraftQueryText)
                        .setParameter("codeFile", apDocCodeMask)
                        .setParameter("code", APFileCode.getDraftCode("AP_DOC"))
                        .setParameter("profile", dstProfile)
                        .executeUpdate();
                entityManager.createQuery(resetToDraftQueryText)
                        .setParameter("codeFile", apSigCodeMask)
                        .setParameter("code", APFileCode.getDraftCode("AP_SIG"))
                        .setParameter("profile", dstProfile)
                        .executeUpdate();

                if (certDto.getApFileList() != null) {
                    for (APFileDto apFile : certDto.getApFileList()) {
                        //К коду файла добавляем UUID, чтобы обеспечить уникальность кода
                        String sig_docUUID = "."+ UUID.randomUUID().toString();
                        // Either id may be null, in which case only the other file of the pair is
                        // re-coded.
                        if (apFile.getApDocId() != null) {
                            entityManager.createQuery("UPDATE FileWarehouse fw " +
                                            " SET fw.code = :code " +
                                            " WHERE fw.id = :id ").
                                    setParameter("code", apDocCode + sig_docUUID).
                                    setParameter("id", apFile.getApDocId()).
                                    executeUpdate();
                        }
                        if (apFile.getApSigId() != null) {
                            entityManager.createQuery("UPDATE FileWarehouse fw " +
                                            " SET fw.code = :code " +
                                            " WHERE fw.id = :id ").
                                    setParameter("code", apSigCode + sig_docUUID).
                                    setParameter("id", apFile.getApSigId()).
                                    executeUpdate();
                        }
                    }
                }
            }
        }

        //Файлы документов/подписей сертификатов, не вошедших в список, тоже переводим в черновики
        List<Long> removedCertIds = entityManager.createQuery("SELECT cp.id FROM CryptoproPrivateCert cp " +
                        "WHERE cp.id not in (:ids) and cp.deltaProfile = :profile ", Long.class)
                .setParameter("ids", ids)
                .setParameter("profile", dstProfile)
                .getResultList();
        // For each certificate about to be deleted, its document and signature files are moved to
        // drafts as well. This has to happen before the deleteDrafts call that follows, and the
        // certificate rows themselves are deleted last.
        for (Long removedCertId : removedCertIds) {
            for (String apCode : new String[]{"AP_DOC", "AP_SIG"}) {
                entityManager.createQuery("UPDATE FileWarehouse fw " +
                                " SET fw.code = concat(:code, '.', cast(fw.id as string)) " +
                                " WHERE fw.code like :codeFile and fw.deltaProfile = :profile")
                        .setParameter("codeFile", apCode + "." + removedCertId + ".%")
                        .setParameter("code", APFileCode.getDraftCode(apCode))
                        .setParameter("profile", dstProfile)
                        .executeUpdate();
            }
        }

        //Удаляем все файлы, оставшиеся в черновиках
        deleteDrafts(dstProfile);

        //И удаляем сами сертификаты, которые не входят в список
        entityManager.createQuery("DELETE FROM CryptoproPrivateCert cp " +
                        "WHERE cp.id not in (:ids) and cp.deltaProfile = :profile ")
                .setParameter("ids", ids)
                .setParameter("profile", dstProfile)
                .executeUpdate();
    }

    /**
     * Removes the profile's files whose code starts with DRAFT.AP_DOC., DRAFT.AP_SIG. or
     * DRAFT.CRYPTOPRO_CERT.; files with other codes and drafts of other profiles are left alone.
     * saveCryptoproCertificateList calls it to drop the drafts left over after re-coding.
     */
    @Transactional
    @Override
    public void deleteDrafts(DeltaProfiles profile) {
        String deleteQueryDrafts = "DELETE FROM FileWarehouse fw " +
                "WHERE (fw.code like :docDraft OR fw.code like :sigDraft OR fw.code like :certDraft) " +
                " AND fw.deltaProfile = :profile ";
        entityManager.createQuery(deleteQueryDrafts)
                .setParameter("profile", profile)
                .setParameter("docDraft", "DRAFT.AP_DOC.%")
                .setParameter("sigDraft", "DRAFT.AP_SIG.%")
                .setParameter("certDraft", "DRAFT.CRYPTOPRO_CERT.%")
                .executeUpdate();
    }

    /**
     * One DTO per active user and UserSettings row of a profile the user holds as active. A user
     * with several such rows or several active holders appears more than once, and a user with
     * none is absent.
     */
    @Override
    public List<UserFioActiveProfileDto> getUsersFioActiveProfileDto() {
        return entityManager.createQuery(
                        "select new ru.ixravik.uc.uccontainer.model.dto.UserFioActiveProfileDto(u.id, u.uid, us.user_name) \n" +
                        "from DeltaUsers u \n" +
                        "join ProfileHolder ph on ph.user.id = u.id and ph.isActive = 1 \n" +
                        "join UserSettings us on us.deltaProfile.id = ph.profile.id \n" +
                        "where u.active = 1", UserFioActiveProfileDto.class)
                .getResultList();
    }

    /**
     * Newest notifications first, capped at the configured notice limit. Each is paired with the
     * parent action id of its logger action, which is null when either outer join finds nothing. A
     * notification is skipped when the user has a UserNotification row for it with stat 0.
     */
    @Override
    public List<Object[]> getUserNotificationList(Long userId) {
        return entityManager.createQuery(
                "SELECT nt, lgg.parentActionId FROM Notification nt " +
                        " LEFT OUTER JOIN LogActionExt l ON nt.logActionExt = l " +
                        " LEFT OUTER JOIN LoggerActionExt lgg ON l.actionId = lgg.actionId " +
                        " WHERE nt.id not in " +
                        "(select notificationId from UserNotification where userId = :userId and stat = 0) " +
                        "ORDER BY nt.id DESC")
                .setParameter("userId", userId)
                .setMaxResults(Integer.valueOf(config.getNoticeLimit()))
                .getResultList();
    }

    /**
     * Same joins as getUsersFioActiveProfileDto, limited to one active user. When several rows
     * match, the first one returned is used, and the query has no ORDER BY to fix which one that
     * is.
     */
    @Override
    public Optional<UserFioActiveProfileDto> getUserFioActiveProfileDto(Long userId) {
        List<UserFioActiveProfileDto> result = entityManager.createQuery("select new ru.ixravik.uc.uccontainer.model.dto.UserFioActiveProfileDto(u.id, u.uid, us.user_name) \n" +
                        "from DeltaUsers u \n" +
                        "join ProfileHolder ph on ph.user.id = u.id and ph.isActive = 1 \n" +
                        "join UserSettings us on us.deltaProfile = ph.profile \n" +
                        "where u.id = :userId and u.active = 1 ", UserFioActiveProfileDto.class)
                .setParameter("userId", userId)
                .getResultList();

        // An empty result, for example an inactive user or one with no active profile, gives
        // Optional.empty().
        return result.size() > 0 ? Optional.of(result.get(0)) : Optional.empty();
    }

    /**
     * Indexes getUsersFioActiveProfileDto by user id and keeps the first row seen for each id; for
     * example, two rows for user 7 give one entry holding the first. A new HashMap is built on
     * every call.
     */
    @Override
    public Map<Long, UserFioActiveProfileDto> getMapUsersFioActiveProfileDto() {
        Map<Long, UserFioActiveProfileDto> usersFio = new HashMap<>();

        getUsersFioActiveProfileDto()
                .forEach(userFioActiveProfileDto -> {
                    if (!usersFio.containsKey(userFioActiveProfileDto.getUserId())) {
                        usersFio.put(userFioActiveProfileDto.getUserId(), userFioActiveProfileDto);
                    }
                });

        return usersFio;
    }

    /**
     * Deletes the profile and the rows in the tables below that refer to it, all in one
     * transaction. Service consumers are removed while CabinetSettings and CatalogSettings still
     * exist for their subqueries, and the profile row is deleted last, after the rows pointing at
     * it.
     */
    @Transactional
    @Override
    public void deleteProfile(DeltaProfiles profile) {
        // AND binds tighter than OR. A consumer is therefore deleted when it is a CABINET consumer
        // of one of the profile's cabinet settings, or a CATALOG consumer of one of its catalog
        // settings.
        entityManager.createQuery("DELETE FROM ServiceConsumer sc " +
                        "    WHERE sc.serviceId in " +
                        "(SELECT cs.id FROM CabinetSettings cs WHERE cs.deltaProfile = :profile) AND sc.code = 'CABINET' " +
                        "   OR sc.serviceId in " +
                        "(SELECT ct.id FROM CatalogSettings ct WHERE ct.deltaProfile = :profile) AND sc.code = 'CATALOG'")
                .setParameter("profile", profile)
                .executeUpdate();

        entityManager.createQuery("DELETE FROM ProfileHolder ph WHERE ph.profile = :profile")
                .setParameter("profile", profile)
                .executeUpdate();
        entityManager.createQuery("DELETE FROM UISettings ui WHERE ui.deltaProfile = :profile")
                .setParameter("profile", profile)
                .executeUpdate();
        entityManager.createQuery("DELETE FROM UserSettings us WHERE us.deltaProfile = :profile")
                .setParameter("profile", profile)
                .executeUpdate();
        entityManager.createQuery("DELETE FROM CabinetSettings cs WHERE cs.deltaProfile = :profile")
                .setParameter("profile", profile)
                .executeUpdate();
        entityManager.createQuery("DELETE FROM CatalogSettings cs WHERE cs.deltaProfile = :profile")
                .setParameter("profile", profile)
                .executeUpdate();
        entityManager.createQuery("DELETE FROM NotificationTopics nt WHERE nt.deltaProfile = :profile")
                .setParameter("profile", profile)
                .executeUpdate();

        //Удаляем файлы профиля
        entityManager.createQuery("DELETE FROM FileWarehouse fw WHERE fw.deltaProfile = :profile")
                .setParameter("profile", profile)
                .executeUpdate();

        //Удаляем сертификаты
        entityManager.createQuery("DELETE FROM CryptoproPrivateCert cp WHERE cp.deltaProfile = :profile")
                .setParameter("profile", profile)
                .executeUpdate();

        entityManager.createQuery("DELETE FROM DeltaProfiles dp WHERE dp = :profile")
                .setParameter("profile", profile)
                .executeUpdate();
    }

    /**
     * Deletes the CATALOG service consumers first, because their subquery finds them only through
     * the profile's CatalogSettings, which are deleted next.
     */
    @Transactional
    @Override
    public void deleteCatalogSettings(DeltaProfiles profile) {
        entityManager.createQuery("DELETE FROM ServiceConsumer sc " +
                        " WHERE sc.serviceId in " +
                        "(SELECT ct.id FROM CatalogSettings ct WHERE ct.deltaProfile = :profile) AND sc.code = 'CATALOG'")
                .setParameter("profile", profile)
                .executeUpdate();

        entityManager.createQuery("DELETE FROM CatalogSettings cs WHERE cs.deltaProfile = :profile")
                .setParameter("profile", profile)
                .executeUpdate();
    }

    /**
     * ФИО из настроек активного профиля пользователя; "неопределенного пользователя", если его нет.
     */
    @Override
    public String getFioActiveProfile(Long userId) {
        return firstText(entityManager.createQuery("select us.user_name from ProfileHolder ph, UserSettings us " +
                "where us.deltaProfile = ph.profile and ph.user.id = :userId and ph.isActive = 1", String.class)
            .setParameter("userId", userId).getResultList()).orElse(UNKNOWN_FIO);
    }

    @Override
    public String getFioByProfile(DeltaProfiles profile) {
        return firstText(entityManager.createQuery("select us.user_name from UserSettings us where us.deltaProfile = :profile",
            String.class).setParameter("profile", profile).getResultList()).orElse(UNKNOWN_FIO);
    }

    /**
     * Empty when the profile has no UserSettings row with a non-blank email; unlike the name
     * lookups, there is no fallback text.
     */
    @Override
    public Optional<String> getEmailByProfile(DeltaProfiles profile) {
        return firstText(entityManager.createQuery("select us.email from UserSettings us where us.deltaProfile = :profile",
            String.class).setParameter("profile", profile).getResultList());
    }

    /**
     * Returns the first value that is neither null nor blank (String.isBlank: empty or only
     * whitespace). For example, [null, "  ", "A"] gives "A", while an empty list or one holding
     * only blanks gives Optional.empty(). The caller's query order decides which value wins.
     */
    private static Optional<String> firstText(List<String> values) {
        return values.stream().filter(v -> v != null && !v.isBlank()).findFirst();
    }
}
