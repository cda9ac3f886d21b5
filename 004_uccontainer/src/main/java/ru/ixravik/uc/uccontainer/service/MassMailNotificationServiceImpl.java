/*
 * Sends e-mail notices about outgoing packages, their document files, reports, signer assignment
 * and key expiration. Most entry points first check isServiceActive. For status notices they then
 * pick the candidate users: the current user in single-user mode, otherwise the users the
 * repository links by access to the package or report. Each user's profile is loaded, and the
 * address is kept only when the profile's mailer is enabled and the flag for the current state or
 * event is set. The body is built by a private create method and sent in one sendMail call to
 * every collected address. Exceptions raised while building the text or sending are caught and
 * logged, and missing input, users or addresses end the call with a log line and no mail.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig;
import ru.ixravik.uc.uccontainer.exception.NotificationException;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatusEnum;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSignUser;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.dto.notification.MailNoticeConfigDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.MailerDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.repo.profiledb.DeltaUsersRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;

@Service
public class MassMailNotificationServiceImpl implements MassMailNotificationService {
    private static final Logger log = LoggerFactory.getLogger(MassMailNotificationServiceImpl.class);

    private final DeltaUsersRepository deltaUsersRepository;
    private final ProfileDBService profileDBService;
    private final NotificationService notificationService;
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    /**
     * Read by isServiceActive on each call, so the mail switch and the access-checking setting are
     * looked up per notification rather than held in this class.
     */
    private final AppSettingsService appSettingsService;

    /**
     * All six collaborators are injected here into final fields; the class keeps no other
     * per-instance state between calls.
     */
    @Autowired
    public MassMailNotificationServiceImpl(DeltaUsersRepository deltaUsersRepository,
                                           ProfileDBService profileDBService,
                                           NotificationService notificationService,
                                           TpkgOutRepo tpkgOutRepo, TpkgOutFileRepo tpkgOutFileRepo,
                                           AppSettingsService appSettingsService) {
        this.deltaUsersRepository = deltaUsersRepository;
        this.profileDBService = profileDBService;
        this.notificationService = notificationService;
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.appSettingsService = appSettingsService;
    }

    /**
     * Mails users about a failed send of an outgoing package. errText is inserted verbatim into
     * the first sentence, and deleted chooses which of two follow-up sentences is appended: the
     * package was removed and must be rebuilt, or it was kept. Only FOIV-type packages produce
     * recipients, as decided in getMailsTpkgOutOnSendErrorFOIV.
     */
    @Override
    public void notifyOnSendErrorAutoDelTpkgOut(TpkgOut tpkgOut, String errText, boolean deleted) {
        // The switch is checked before the null test, so with notices off a null package is
        // ignored silently rather than logged.
        if (!isServiceActive()) {
            return;
        }

        log.debug("start notify for TpkgOut on send error then auto delete tpkg");
        if (tpkgOut == null) {
            log.error("mail notify params error");
            return;
        }

        List<DeltaUsers> deltaUsers;
        // In single-user mode the only candidate is the user returned by
        // getCurrentDeltaUserWCreate; otherwise every user the repository links to this package by
        // access is considered.
        if (DeltaSecurityConfig.isSingleUserMode()) {
            log.debug("isSingleUserMode notify for TpkgOut on send error");
            deltaUsers = List.of(profileDBService.getCurrentDeltaUserWCreate());
        } else {
            deltaUsers = deltaUsersRepository.findByTpkgOutAccess(tpkgOut);
        }
        // A null or empty user list ends the call with a warning here, whereas the other notify
        // methods log this case at debug level only.
        if (deltaUsers == null || deltaUsers.isEmpty()) {
            log.warn("no notify for TpkgOut {} on send error: no users", tpkgOut.getGuidTpkg());
            return;
        }

        // The type id decides eligibility: for any type other than FOIV the returned list is
        // empty, and the warning branch below runs.
        List<String> emails =  getMailsTpkgOutOnSendErrorFOIV(deltaUsers, tpkgOut.getTypeId());
        if (!emails.isEmpty()) {
            String subj = "Ошибка отправки исходящей упаковки " + tpkgOut.getFileName();
            try {
                String text = "При отправке исходящей упаковки " + tpkgOut.getFileName() + " " + tpkgOut.getGuidTpkg() + " произошла ошибка " + errText + "\n";
                // With deleted true the body is the error line with file name, guid and errText,
                // then the auto-deletion sentence, then the do-not-reply line; with false the
                // middle sentence says the package was kept.
                if (deleted) {
                    text = text.concat("Упаковка была автоматически удалена. Для повторной отправки упаковка должна быть сформирована заново.\n");
                } else {
                    text = text.concat("Упаковка не была автоматически удалена. \n");
                }
                text = text.concat("Данное письмо сформировано автоматически. Пожалуйста, не отвечайте на него.\n");
                log.debug("try send mail to {}, subj:{}", emails, subj);
                notificationService.sendMail(emails.toArray(new String[0]), subj, text);
            } catch (Exception e) {
                log.error("Error send mail notification on event error tpkgout send", e);
            }
        } else {
            log.warn("not found mails for notify or options in profiles is disabled!");
        }
        log.debug("end notify for TpkgOut");
    }

    /**
     * Mails a status-change notice for an outgoing package. tpkgInFile is optional; when it
     * carries a file name, guid and result, the body names it as the receipt that set the status.
     */
    @Override
    public void notifyTpkgOut(TpkgOut tpkgOut, TpkgInFile tpkgInFile) {
        if (!isServiceActive()) {
            return;
        }

        log.debug("start notify for TpkgOut");
        if (tpkgOut == null) {
            log.error("mail notify params error");
            return;
        }

        List<DeltaUsers> deltaUsers;
        if (DeltaSecurityConfig.isSingleUserMode()) {
            log.debug("isSingleUserMode notify for TpkgOut");
            deltaUsers = List.of(profileDBService.getCurrentDeltaUserWCreate());
        } else {
            deltaUsers = deltaUsersRepository.findByTpkgOutAccess(tpkgOut);
        }
        if (deltaUsers == null || deltaUsers.isEmpty()) {
            log.debug("end notify for tpkgOut: no users");
            return;
        }

        // Recipients depend on both the current state id and the package type: FOIV packages are
        // matched against the taFoiv flags, all others against the ta flags.
        List<String> emails = getMailsTpkgOutByUsersAndStates(tpkgOut.getStateId(), deltaUsers, tpkgOut.getTypeId());
        if (!emails.isEmpty()) {
            String subj = "Новый статус исходящей упаковки " + tpkgOut.getFileName();
            try {
                // createTpkgOutTextNotification throws when the state maps to UNKNOWN; the catch
                // below logs it, and no mail goes out even though recipients were found.
                String text = createTpkgOutTextNotification(tpkgOut, tpkgInFile);
                log.debug("try send mail to {}, subj:{}", emails, subj);
                notificationService.sendMail(emails.toArray(new String[0]), subj, text);
            } catch (Exception e) {
                log.error("Error send mail notification on change tpkgout state", e);
            }
        } else {
            log.warn("not found mails for notify or options in profiles is disabled!");
        }
        log.debug("end notify for TpkgOut");

    }

    /**
     * Sends one notice for each file that findOesByTpkgOutId returns for this package, with no
     * receipt attached to any of them.
     */
    @Override
    public void notifyTpkgOutFile(TpkgOut tpkgOut) {
        // The null check comes before isServiceActive here, so a null package is logged even when
        // mail notices are off.
        if (tpkgOut == null) {
            log.error("mail notify error: not set tpkgOut");
            return;
        }

        if (!isServiceActive()) {
            return;
        }

        log.debug("start mail notify for TpkgOutFiles of tpkgOut {}", tpkgOut.getGuidTpkg());
        // A null or empty file list ends the call with no mail and no further log line.
        List<TpkgOutFile> tpkgOutFiles = tpkgOutFileRepo.findOesByTpkgOutId(tpkgOut.getId());
        if (tpkgOutFiles != null && !tpkgOutFiles.isEmpty()) {
            // Each per-file call reloads the package by id, re-checks isServiceActive and
            // re-queries the users. Three files therefore mean three package lookups, three user
            // queries and up to three separate mails.
            for (TpkgOutFile tpkgOutFile : tpkgOutFiles) {
                notifyTpkgOutFile(tpkgOutFile, null);
            }
        }
    }

    /**
     * Loads the package by id and delegates; the activity check happens only in the delegate,
     * after the lookup.
     */
    @Override
    public void notifyTpkgOutFile(Integer tpkgOutId) {
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);
        if (tpkgOut == null) {
            log.error("mail notify error: not found tpkgout by id");
            return;
        }
        notifyTpkgOutFile(tpkgOut);
    }

    /**
     * Mails a status-change notice for one document file of an outgoing package. tpkgOutFile must
     * be non-null, since its guid is read for the log before any check; tpkgInFile may be null.
     */
    @Override
    public void notifyTpkgOutFile(TpkgOutFile tpkgOutFile, TpkgInFile tpkgInFile) {
        if (!isServiceActive()) {
            return;
        }

        log.debug("start mail notify for TpkgOutFile: {}", tpkgOutFile.getGuid());
        // The owning package id is required because the users with access are found through the
        // package, not through the file.
        if (tpkgOutFile.getTpkgId() == null) {
            log.error("mail notify params error in notifyTpkgOutFile");
            return;
        }

        // The package is fetched from the repository rather than taken from a caller, so a package
        // already loaded by the one-argument overload is fetched again for every file.
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutFile.getTpkgId());
        if (tpkgOut == null) {
            log.error("mail notify error: not found tpkgout by id in notifyTpkgOutFile");
            return;
        }

        List<DeltaUsers> deltaUsers;
        if (DeltaSecurityConfig.isSingleUserMode()) {
            log.debug("isSingleUserMode notify for TpkgOutFile");
            deltaUsers = List.of(profileDBService.getCurrentDeltaUserWCreate());
        } else {
            deltaUsers = deltaUsersRepository.findByTpkgOutAccess(tpkgOut);
        }
        if (deltaUsers == null || deltaUsers.isEmpty()) {
            log.debug("end notify for TpkgOutFile: no users");
            return;
        }

        // File recipients are chosen by the doc flags alone; the package type plays no part here,
        // unlike for package notices.
        List<String> emails = getMailsTpkgOutFileByUsersAndState(tpkgOutFile.getStateId(), deltaUsers);
        if (!emails.isEmpty()) {
            String subj = "Новый статус ЭД " + tpkgOutFile.getFileName();
            try {
                // This throws for a state id with no matching TpkgOutFileStateEnum. In that case
                // the address list is already empty, because getMailsTpkgOutFileByUsersAndState
                // returns no addresses for an unknown state.
                String text = createTpkgOutFileTextNotification(tpkgOutFile, tpkgInFile);
                log.debug("try send mail to {}, subj:{}", emails, subj);
                notificationService.sendMail(emails.toArray(new String[0]), subj, text);
            } catch (Exception e) {
                log.error("Error send mail notification on change tpkgOutFile state", e);
            }
        } else {
            log.warn("not found mails for notify or options in profiles is disabled!");
        }
        log.debug("end mail notify for TpkgOutFile");

    }

    /**
     * Mails a status-change notice for a report to the users linked to it. A report without an id
     * counts as invalid input and is only logged.
     */
    @Override
    public void notifyReport(Report report) {
        if (!isServiceActive()) {
            return;
        }

        log.debug("start mail notify for report");
        if (report == null || report.getId() == null) {
            log.error("mail notify params error in notifyReport");
            return;
        }

        List<DeltaUsers> deltaUsers;
        if (DeltaSecurityConfig.isSingleUserMode()) {
            log.debug("isSingleUserMode notify for report");
            deltaUsers = List.of(profileDBService.getCurrentDeltaUserWCreate());
        } else {
            // Report access is resolved through findByReportAccess, separately from the package
            // access used by the other notify methods.
            deltaUsers = deltaUsersRepository.findByReportAccess(report);
        }
        if (deltaUsers == null || deltaUsers.isEmpty()) {
            log.debug("end notify for report: no users");
            return;
        }

        // Report recipients use the same doc flag group as file notices, but only the created,
        // edited, verified, built and deleted flags.
        List<String> emails = getMailsReportByUsersAndState(report.getStatusReport(), deltaUsers);
        if (!emails.isEmpty()) {
            // The subject and the body identify the report only by its id.
            String subj = "Новый статус ЭД " + report.getId();
            try {
                String text = createReportTextNotification(report);
                log.debug("try send mail to {}, subj:{}", emails, subj);
                notificationService.sendMail(emails.toArray(new String[0]), subj, text);
            } catch (Exception e) {
                log.error("Error send mail notification on change report state", e);
            }
        } else {
            log.warn("not found mails for notify or option in profiles is disabled!");
        }
        log.debug("end mail notify for report");

    }

    /**
     * Mails the single user assigned to sign an outgoing package. tpkgOut must be non-null, since
     * its type id and file name are read without a check.
     */
    @Override
    public void notifyTpkgOutSignUser(TpkgOut tpkgOut, TpkgOutSignUser tpkgOutSignUser) {
        if (!isServiceActive()) {
            return;
        }

        log.debug("start mail notify for tpkgOut sign user assign");
        if (tpkgOutSignUser == null) {
            log.error("mail notify params error in notifyTpkgOutSignUser");
            return;
        }
        DeltaUsers deltaUser = tpkgOutSignUser.getUser();
        if (deltaUser == null) {
            log.debug("end notify for tpkgOut sign user assign: no user");
            return;
        }

        // An empty string, not null, is the no-recipient result; the test below rejects both.
        String email = getMailUserForNotifySignAssign(deltaUser, tpkgOut);
        if (email != null && !email.isEmpty()) {
            String subj = "Поступление упаковки на подписание " + tpkgOut.getFileName();
            try {
                // This second profile lookup for the same user supplies the name for the greeting.
                // A missing profile or name throws, the catch below logs it, and no mail is sent.
                String text = createTextNotifyOnAssignUserToSign(deltaUser, tpkgOut);
                log.debug("try send mail to {}, subj:{}", email, subj);
                // Uses the single-address sendMail overload, whereas the status notices pass an
                // array.
                notificationService.sendMail(email, subj, text);
            } catch (Exception e) {
                log.error("Error send mail notification on assign signer to tpkgout ", e);
            }
        } else {
            log.warn("not found mail for notify or option in profile is disabled!");
        }
        log.debug("end mail notify for tpkgOut sign user assign");
    }

    /**
     * Builds the greeting from the user's full name in the profile shell. Throws
     * NotificationException when the profile, its shell or its user part is missing, or the name
     * is null or empty.
     */
    private String createTextNotifyOnAssignUserToSign(DeltaUsers deltaUser, TpkgOut tpkgOut) throws NotificationException {
        ProfileDto profileDto = profileDBService.getProfileByUidAndSidWithoutAuth(deltaUser.getUid(), deltaUser.getSid());
        if (profileDto == null || profileDto.getShell() == null || profileDto.getShell().getUser() == null) {
            throw new NotificationException("Не найден профиль пользователя ");
        }
        if (profileDto.getShell().getUser().getName() == null || profileDto.getShell().getUser().getName().isEmpty()) {
            throw new NotificationException("В профиле пользователя не задано ФИО");
        }
        String userName = profileDto.getShell().getUser().getName();
        String text = "Оповещение от ПП «Дельта» для " + userName + "\n\n";
        text = text.concat("Поступила упаковка на подписание " + tpkgOut.getFileName() + ", " + tpkgOut.getGuidTpkg() + "\n\n");
        text = text.concat("Данное письмо сформировано автоматически. Пожалуйста, не отвечайте на него.");
        return text;
    }

    /**
     * Uses the display name of the state in the text; a state id that maps to UNKNOWN throws
     * instead of producing a mail.
     */
    private String createTpkgOutTextNotification(TpkgOut tpkgOut, TpkgInFile tpkgInFile) throws NotificationException {
        TpkgOutStateEnum stateEnum = TpkgOutStateEnum.getByOrdinal(tpkgOut.getStateId());
        if (stateEnum.equals(TpkgOutStateEnum.UNKNOWN)) {
            throw new NotificationException("Cтатус упаковки " + tpkgOut.getGuidTpkg() + " не определен");
        }
        String text = "Оповещение от ПП «Дельта».\n\n";
        text = text.concat("Исходящая упаковка " + tpkgOut.getFileName() + " " + tpkgOut.getGuidTpkg() + " перешла в статус " + stateEnum.getName() + ".\n");
        // All four receipt fields must be present; if any is null, the receipt sentence is left
        // out rather than printed with a null in it.
        if (tpkgInFile != null && tpkgInFile.getFileName() != null && tpkgInFile.getGuid() != null && tpkgInFile.getResult() != null) {
            text = text.concat("Статус установлен на основании квитанции " + tpkgInFile.getFileName() + " " + tpkgInFile.getGuid() + ".\nПричина: " + tpkgInFile.getResult() + ".\n");
        }
        text = text.concat("\nДанное письмо сформировано автоматически. Пожалуйста, не отвечайте на него.");
        return text;
    }

    /**
     * Same layout as the package text, but for a document file; a state id with no matching
     * TpkgOutFileStateEnum throws.
     */
    private String createTpkgOutFileTextNotification(TpkgOutFile tpkgOutFile, TpkgInFile tpkgInFile) throws NotificationException {
        TpkgOutFileStateEnum stateEnum = TpkgOutFileStateEnum.getById(tpkgOutFile.getStateId());
        if (stateEnum == null) {
            throw new NotificationException("Ошибочный статус ЭД " + tpkgOutFile.getGuid());
        }
        String text = "Оповещение от ПП «Дельта».\n\n";
        text = text.concat("ЭД " + tpkgOutFile.getFileName() + " " + tpkgOutFile.getGuid() + " перешел в статус " + stateEnum.getName() + ".\n");
        if (tpkgInFile != null && tpkgInFile.getFileName() != null && tpkgInFile.getGuid() != null && tpkgInFile.getResult() != null) {
            text = text.concat("Статус установлен на основании квитанции " + tpkgInFile.getFileName() + " " + tpkgInFile.getGuid() + ".\nПричина: " + tpkgInFile.getResult() + ".\n");
        }
        text = text.concat("\nДанное письмо сформировано автоматически. Пожалуйста, не отвечайте на него.");
        return text;
    }

    /**
     * Report text has no receipt part, and an unknown status code throws.
     */
    private String createReportTextNotification(Report report) throws NotificationException {
        RepStatusEnum stateEnum = RepStatusEnum.getByCode(report.getStatusReport());
        if (stateEnum == null) {
            throw new NotificationException("Ошибочный статус ЭД id=" + report.getId());
        }
        String text = "Оповещение от ПП «Дельта».\n\n";
        text = text.concat("ЭД " + report.getId() + " перешел в статус " + stateEnum.getName() + ".\n");
        text = text.concat("\nДанное письмо сформировано автоматически. Пожалуйста, не отвечайте на него.");
        return text;
    }

    /**
     * The type is resolved once before the loop. For any type other than FOIV the loop still
     * fetches each profile but adds nothing, so the result is empty.
     */
    private List<String> getMailsTpkgOutOnSendErrorFOIV(List<DeltaUsers> deltaUsers, Integer typeId) {
        TpkgOutTypeEnum typeEnum = TpkgOutTypeEnum.getById(typeId);
        List<String> emails = new ArrayList<>();
        for (DeltaUsers deltaUser : deltaUsers) {
            ProfileDto profileDto = profileDBService.getProfileByUidAndSidWithoutAuth(deltaUser.getUid(), deltaUser.getSid());
            if (typeEnum != null && typeEnum.equals(TpkgOutTypeEnum.FOIV)) {
                addMailToListOnTpkgOutSendErrorFOIV(emails , profileDto);
            }
        }
        return emails;
    }

    /**
     * Requires the whole chain of services, notification, mailer and taFoiv to be present, then
     * both the mailer switch and the taFoiv sending-error flag. A profile with the mailer enabled
     * but sending-error off contributes no address.
     */
    private void addMailToListOnTpkgOutSendErrorFOIV(List<String> emails, ProfileDto profileDto) {
        if (profileDto != null && profileDto.getServices() != null && profileDto.getServices().getNotification() != null
                && profileDto.getServices().getNotification().getMailer() != null && profileDto.getServices().getNotification().getMailer().getTaFoiv() != null) {
            MailerDto mailerDto = profileDto.getServices().getNotification().getMailer();
            if (mailerDto.getIsEnabled() && mailerDto.getTaFoiv().isSendingError()) {
                addMailToList(emails, profileDto);
            }
        }
    }

    /**
     * Resolves the state by ordinal and the type by id once, then routes each profile to the FOIV
     * check or the general check. The result keeps user order and is not de-duplicated, so two
     * users with the same address receive it twice in the list.
     */
    private List<String> getMailsTpkgOutByUsersAndStates(Integer stateId, List<DeltaUsers> deltaUsers, Integer typeId) {
        TpkgOutStateEnum stateEnum = TpkgOutStateEnum.getByOrdinal(stateId);
        TpkgOutTypeEnum typeEnum = TpkgOutTypeEnum.getById(typeId);
        List<String> emails = new ArrayList<>();
        for (DeltaUsers deltaUser : deltaUsers) {
            ProfileDto profileDto = profileDBService.getProfileByUidAndSidWithoutAuth(deltaUser.getUid(), deltaUser.getSid());
            if (typeEnum != null && typeEnum.equals(TpkgOutTypeEnum.FOIV)) {
                addMailToListTpgkOutFOIVNotify(emails , stateEnum, profileDto);
            } else {
                addMailToListTpgkOutNotify(emails , stateEnum, profileDto);
            }
        }
        return emails;
    }

    /**
     * Each ta flag is paired with exactly one state, and a given state can equal only one of them,
     * so a profile adds its address at most once. State SENDED with ta.sent on adds the address,
     * while a state paired with no flag, such as UNKNOWN, adds nothing.
     */
    private void addMailToListTpgkOutNotify(List<String> emails, TpkgOutStateEnum stateEnum, ProfileDto profileDto) {
        if (profileDto != null && profileDto.getServices() != null && profileDto.getServices().getNotification() != null
                && profileDto.getServices().getNotification().getMailer() != null && profileDto.getServices().getNotification().getMailer().getTa() != null) {
            MailerDto mailerDto = profileDto.getServices().getNotification().getMailer();
            if (mailerDto.getIsEnabled()) {
                if (mailerDto.getTa().isBuilt() && stateEnum.equals(TpkgOutStateEnum.FORMED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getTa().isSent() && stateEnum.equals(TpkgOutStateEnum.SENDED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getTa().isAccepted() && stateEnum.equals(TpkgOutStateEnum.RECEVED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getTa().isNotAccepted() && stateEnum.equals(TpkgOutStateEnum.NOT_RECEVED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getTa().isRequiredSign() && stateEnum.equals(TpkgOutStateEnum.NEED_SIGN)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getTa().isRequiredEncrypt() && stateEnum.equals(TpkgOutStateEnum.NEED_ENCRYPT)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getTa().isLoaded() && stateEnum.equals(TpkgOutStateEnum.LOADED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getTa().isNotLoaded() && stateEnum.equals(TpkgOutStateEnum.NOT_LOADED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getTa().isProcessed() && stateEnum.equals(TpkgOutStateEnum.PROCESSING)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getTa().isNotProcessed() && stateEnum.equals(TpkgOutStateEnum.NOT_PROCESSING)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getTa().isRegistered() && stateEnum.equals(TpkgOutStateEnum.REGISTERED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getTa().isRejected() && stateEnum.equals(TpkgOutStateEnum.NOT_REGISTERED)) {
                    addMailToList(emails, profileDto);
                }
            }
        }
    }

    /**
     * FOIV packages can be notified only for SENDED, PROCESSING and NOT_PROCESSING, read from the
     * taFoiv flags. Any other state, FORMED for instance, sends nothing for a FOIV package even
     * when the matching ta flag is on.
     */
    private void addMailToListTpgkOutFOIVNotify(List<String> emails, TpkgOutStateEnum stateEnum, ProfileDto profileDto) {
        if (profileDto != null && profileDto.getServices() != null && profileDto.getServices().getNotification() != null
                && profileDto.getServices().getNotification().getMailer() != null && profileDto.getServices().getNotification().getMailer().getTaFoiv() != null) {
            MailerDto mailerDto = profileDto.getServices().getNotification().getMailer();
            if (mailerDto.getIsEnabled()) {
                if (mailerDto.getTaFoiv().isSent() && stateEnum.equals(TpkgOutStateEnum.SENDED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getTaFoiv().isProcessed() && stateEnum.equals(TpkgOutStateEnum.PROCESSING)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getTaFoiv().isNotProcessed() && stateEnum.equals(TpkgOutStateEnum.NOT_PROCESSING)) {
                    addMailToList(emails, profileDto);
                }
            }
        }
    }

    /**
     * An unknown state id is logged once and yields an empty list before any profile is fetched.
     */
    private List<String> getMailsTpkgOutFileByUsersAndState(Integer stateId, List<DeltaUsers> deltaUsers) {
        TpkgOutFileStateEnum stateEnum = TpkgOutFileStateEnum.getById(stateId);
        List<String> emails = new ArrayList<>();
        if (stateEnum == null) {
            log.error("mail notify error: unknown tpkgOutFile state {}", stateId);
            return emails;
        }
        for (DeltaUsers deltaUser : deltaUsers) {
            ProfileDto profileDto = profileDBService.getProfileByUidAndSidWithoutAuth(deltaUser.getUid(), deltaUser.getSid());
            addMailToListTpgkOutFileNotify(emails , stateEnum, profileDto);
        }
        return emails;
    }

    /**
     * Pairs the nine doc flags with the nine file states one to one, so each profile contributes
     * at most one address. State TK_ACCEPTED with isTKAcceptedByCB on adds the address, and the
     * same state with that flag off adds nothing.
     */
    private void addMailToListTpgkOutFileNotify(List<String> emails, TpkgOutFileStateEnum stateEnum, ProfileDto profileDto) {
        if (profileDto != null && profileDto.getServices() != null && profileDto.getServices().getNotification() != null
                && profileDto.getServices().getNotification().getMailer() != null && profileDto.getServices().getNotification().getMailer().getDoc() != null) {
            MailerDto mailerDto = profileDto.getServices().getNotification().getMailer();
            if (mailerDto.getIsEnabled()) {
                if (mailerDto.getDoc().isPacked() && stateEnum.equals(TpkgOutFileStateEnum.PACKED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getDoc().isSent() && stateEnum.equals(TpkgOutFileStateEnum.SENT)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getDoc().isTKAcceptedByCB() && stateEnum.equals(TpkgOutFileStateEnum.TK_ACCEPTED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getDoc().isTKNotAcceptedByCB() && stateEnum.equals(TpkgOutFileStateEnum.TK_NOT_ACCEPTED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getDoc().isESProcessed() && stateEnum.equals(TpkgOutFileStateEnum.OES_ACCEPTED_PROCESSING)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getDoc().isESNotProcessed() && stateEnum.equals(TpkgOutFileStateEnum.OES_NOT_ACCEPTED_PROCESSING)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getDoc().isESAccepted() && stateEnum.equals(TpkgOutFileStateEnum.OES_ACCEPTED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getDoc().isESNotAccepted() && stateEnum.equals(TpkgOutFileStateEnum.OES_NOT_ACCEPTED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getDoc().isESWarning() && stateEnum.equals(TpkgOutFileStateEnum.OES_ACCEPTED_WARNING)) {
                    addMailToList(emails, profileDto);
                }
            }
        }
    }

    /**
     * Same shape as the file lookup: an unknown status code is logged and returns an empty list
     * without fetching profiles.
     */
    private List<String> getMailsReportByUsersAndState(Integer statusReport, List<DeltaUsers> deltaUsers) {
        RepStatusEnum stateEnum = RepStatusEnum.getByCode(statusReport);
        List<String> emails = new ArrayList<>();
        if (stateEnum == null) {
            log.error("mail notify error: unknown report status {}", statusReport);
            return emails;
        }
        for (DeltaUsers deltaUser : deltaUsers) {
            ProfileDto profileDto = profileDBService.getProfileByUidAndSidWithoutAuth(deltaUser.getUid(), deltaUser.getSid());
            addMailToListReportNotify(emails , stateEnum, profileDto);
        }
        return emails;
    }

    /**
     * Flag names do not match the state names exactly: the verified flag pairs with CONTROLLED,
     * and the built flag pairs with FORMED.
     */
    private void addMailToListReportNotify(List<String> emails, RepStatusEnum stateEnum, ProfileDto profileDto) {
        if (profileDto != null && profileDto.getServices() != null && profileDto.getServices().getNotification() != null
                && profileDto.getServices().getNotification().getMailer() != null && profileDto.getServices().getNotification().getMailer().getDoc() != null) {
            MailerDto mailerDto = profileDto.getServices().getNotification().getMailer();
            if (mailerDto.getIsEnabled()) {
                if (mailerDto.getDoc().isCreated() && stateEnum.equals(RepStatusEnum.CREATED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getDoc().isEdited() && stateEnum.equals(RepStatusEnum.EDITED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getDoc().isVerified() && stateEnum.equals(RepStatusEnum.CONTROLLED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getDoc().isBuilt() && stateEnum.equals(RepStatusEnum.FORMED)) {
                    addMailToList(emails, profileDto);
                }
                if (mailerDto.getDoc().isDeleted() && stateEnum.equals(RepStatusEnum.DELETED)) {
                    addMailToList(emails, profileDto);
                }
            }
        }
    }

    /**
     * Returns the user's address only when it is non-empty and contains '@', the mailer part
     * exists and is enabled, and requiredSign is set in taFoiv for FOIV packages or in ta for all
     * other types. Every other case returns an empty string.
     */
    private String getMailUserForNotifySignAssign(DeltaUsers deltaUser, TpkgOut tpkgOut) {
        ProfileDto profileDto = profileDBService.getProfileByUidAndSidWithoutAuth(deltaUser.getUid(), deltaUser.getSid());
        if (profileDto != null && profileDto.getShell() != null && profileDto.getShell().getUser() != null
                && profileDto.getShell().getUser().getEmail() != null && !profileDto.getShell().getUser().getEmail().isEmpty()
                && profileDto.getShell().getUser().getEmail().contains("@")
                && profileDto.getServices() != null && profileDto.getServices().getNotification() != null
                && profileDto.getServices().getNotification().getMailer() != null) {
            MailerDto mailerDto = profileDto.getServices().getNotification().getMailer();
            TpkgOutTypeEnum typeEnum = TpkgOutTypeEnum.getById(tpkgOut.getTypeId());
            if (typeEnum != null && typeEnum.equals(TpkgOutTypeEnum.FOIV)) {
                if (mailerDto.getIsEnabled() && mailerDto.getTaFoiv() != null && mailerDto.getTaFoiv().isRequiredSign()) {
                    return profileDto.getShell().getUser().getEmail();
                }
            } else {
                if (mailerDto.getIsEnabled() && mailerDto.getTa() != null && mailerDto.getTa().isRequiredSign()) {
                    return profileDto.getShell().getUser().getEmail();
                }
            }
        }
        return "";
    }

    /**
     * Appends the shell user's address when it is non-empty and contains '@', and skips anything
     * else silently. The '@' test is the only format check applied to addresses in this class.
     */
    private void addMailToList(List<String> emails, ProfileDto profileDto) {
        if (profileDto != null && profileDto.getShell() != null && profileDto.getShell().getUser() != null
                && profileDto.getShell().getUser().getEmail() != null && !profileDto.getShell().getUser().getEmail().isEmpty()
                && profileDto.getShell().getUser().getEmail().contains("@")) {
            emails.add(profileDto.getShell().getUser().getEmail());
        }
    }

    /**
     * Scans every stored user with one profile lookup each. It collects those whose mailer is
     * enabled and whose cryptoPro key-expiration flag is set, then mails the caller's text under
     * the shared key-expiration subject.
     */
    @Override
    public void sendEmailSignerReplacementExpiration(String text) {
        if (!isServiceActive()) {
            return;
        }
        List<String> emails = new ArrayList<>();
        for (DeltaUsers deltaUser : deltaUsersRepository.findAll()) {
            ProfileDto profileDto = profileDBService.getProfileByUidAndSidWithoutAuth(deltaUser.getUid(), deltaUser.getSid());
            if (profileDto != null && profileDto.getServices() != null && profileDto.getServices().getNotification() != null
                    && profileDto.getServices().getNotification().getMailer() != null
                    && profileDto.getServices().getNotification().getMailer().getIsEnabled()
                    && profileDto.getServices().getNotification().getMailer().getCryptoPro() != null
                    && profileDto.getServices().getNotification().getMailer().getCryptoPro().isKeyExpiration()) {
                addMailToList(emails, profileDto);
            }
        }
        if (!emails.isEmpty()) {
            // All addresses go in one sendMail call, so every recipient gets the same message;
            // nothing is sent when no profile qualifies.
            sendMails(emails.toArray(new String[0]), KEY_EXPIRATION_SUBJ, text);
        }
    }

    /**
     * Sends to the one given address only when the service is active and the address contains '@';
     * no profile flags are consulted.
     */
    @Override
    public void sendEmailPrivateCertExpiration(String email, String text) {
        if (isServiceActive() && email != null && email.contains("@")) {
            sendMails(new String[]{email}, KEY_EXPIRATION_SUBJ, text);
        }
    }

    /**
     * Subject shared by both key-expiration mails.
     */
    private static final String KEY_EXPIRATION_SUBJ = "Заканчивается срок действия ключа";

    /**
     * Wraps sendMail so that any exception is logged together with the subject and never reaches
     * the caller.
     */
    private void sendMails(String[] addrs, String subject, String text) {
        try {
            notificationService.sendMail(addrs, subject, text);
        } catch (Exception e) {
            log.error("Error send mail notification: " + subject, e);
        }
    }

    /**
     * Письмо на адреса из строки, разделенные ";" или ",". Ошибка отправки только пишется в лог.
     */
    @Override
    public void sendEmail(String emailAddresses, String subject, String text) {
        // Null, empty or whitespace-only input stops here with a warning.
        if (emailAddresses == null || emailAddresses.isBlank()) {
            log.warn("no addresses for mail notification: {}", subject);
            return;
        }
        // Splits on each ';' or ',', trims every part and drops the empty ones, so " one ; , two "
        // gives ["one", "two"]. Input made only of separators, such as ";,", passes the blank
        // check and yields an empty array, which is still passed to sendMails. This method does
        // not consult isServiceActive and does not test for '@'.
        String[] addrs = java.util.Arrays.stream(emailAddresses.split("[;,]")).map(String::trim)
                .filter(a -> !a.isEmpty()).toArray(String[]::new);
        sendMails(addrs, subject, text);
    }

    /**
     * Сервис активен, если включены почтовые оповещения и включена проверка доступа
     * либо приложение работает в однопользовательском режиме.
     */
    private boolean isServiceActive() {
        // Settings are fetched again on each call rather than cached in this class. With the mail
        // switch on, access checking off and multi-user mode the result is false, and the notify
        // methods send nothing.
        MailNoticeConfigDto mailConfig = appSettingsService.getMailNoticeConfig();
        return mailConfig.isUseMailNoticeService() && (appSettingsService.isAccessCheckingEnabled() || DeltaSecurityConfig.isSingleUserMode());
    }
}
