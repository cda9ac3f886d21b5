/*
 * Runs a scheduled check of every Signatura system key and the recipient certificates attached to
 * it, warning about key and certificate end dates that fall inside a configurable notice window or
 * have already passed. The scheduled method loads all keys, reads the two day thresholds from the
 * delta config, then checks each key's own certificate and key dates and each recipient's key and
 * certificate dates. Each hit is written to the application log, recorded as a shell warning and
 * handed to sendEmailNotification, which mails the configured addresses only while notifications
 * are switched on. The whole run is wrapped in one shell action that ends as executed or as an
 * error.
 */
package ru.ixravik.uc.uccontainer.service;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.db.EmailNotificationsAboutSignaturaKeys;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaRecipientCert;
import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;

@Service
public class SignaturaKeyServiceImpl implements SignaturaKeyService {
    private static final Logger log = LoggerFactory.getLogger(SignaturaKeyServiceImpl.class);
    /**
     * Fallback notice window in days, used when a delta config value is missing, empty or not an
     * integer.
     */
    private static final int DEFAULT_EXPIRE_DAYS_TO_NOTIFY = 14;
    private final AppSettingsService appSettingsService;
    private final LoggerAPIService loggerAPIService;
    private final MassMailNotificationService massMailNotificationService;
    private final ConfigProperties configProperties;

    public SignaturaKeyServiceImpl(AppSettingsService appSettingsService,
                                   LoggerAPIService loggerAPIService,
                                   MassMailNotificationService massMailNotificationService,
                                   ConfigProperties configProperties) {
        this.massMailNotificationService = massMailNotificationService;
        this.configProperties = configProperties;
        this.appSettingsService = appSettingsService;
        this.loggerAPIService = loggerAPIService;
    }

    /**
     * The schedule comes from a property, so the run time is set by configuration, not by this
     * class.
     */
    @Scheduled(cron = "${scheduler.check.signatura.keys.expiration.cron}")
    public void autoCheckKeysAndCertsExpirationDate() {
        List<SignaturaSystemKey> keys = appSettingsService.getAllSignaturaSystemKeys();
        // Today's date is taken once, so every comparison in one run uses the same day even if the
        // run crosses midnight.
        LocalDate nowDate = LocalDate.now();
        // The shell action opened here is closed with EXECUTED after all keys have been
        // processed, or with ACTION_ERROR when a key's check throws.
        LogActionExt action = loggerAPIService.beginShellAction(ShellAction.SHL_SIGNATURA_CHECK_EXPIRATION);

        // Both thresholds are read once per run, before the loop, and shared by every key and
        // recipient.
        int certExpDaysToNotify = getCertExpDaysToNotify();
        int keyExpDaysToNotify = getKeyExpDaysToNotify();

        // A RuntimeException from any key stops the loop, so later keys are not checked in that
        // run; the action is closed as an error and the exception is rethrown to the scheduler.
        try {
            for (SignaturaSystemKey key : keys) {
                LocalDate certDateTo = key.getCertDateTo();
                // A key without a certificate or key end date simply skips that check rather than
                // failing.
                if (certDateTo != null) {
                    checkCertExpirationDate(key.getName(), certDateTo, nowDate, certExpDaysToNotify);
                }
                LocalDate keyDateTo = key.getKeyDateTo();
                if (keyDateTo != null) {
                    checkKeyExpirationDate(key.getName(), keyDateTo, nowDate, keyExpDaysToNotify);
                }

                List<SignaturaRecipientCert> recipientsCerts = key.getRecipientCerts();
                // The recipient check iterates the list directly, so it is only entered for a
                // non-null, non-empty list.
                if (recipientsCerts != null && !recipientsCerts.isEmpty()) {
                    checkKeysAndCertsExpOfRecipients(key, nowDate, keyExpDaysToNotify, certExpDaysToNotify);
                }
            }
        } catch (RuntimeException e) {
            loggerAPIService.endAction(action, "Ошибка ежедневной проверки сертификатов и ключей Сигнатуры на дату истечения: " + e.getMessage(), ActionStates.ACTION_ERROR);
            throw e;
        }
        loggerAPIService.endAction(action, "Ежедневная проверка в 9:00 сертификатов и ключей Сигнатуры на дату истечения", ActionStates.EXECUTED);
    }

    /**
     * Parses the certificate window: "30" gives 30, a missing or empty value gives 14, and "abc"
     * logs an error and gives 14. A negative value such as "-1" parses fine and means future dates
     * never warn, because remainingDays is at least 1; only already expired certificates are then
     * reported.
     */
    private int getCertExpDaysToNotify() {
        String certExpDaysToNotifyStr = configProperties.getDeltaConfigProperties().getProperty("delta.signatura.cert.expiration.notification.days");
        int certExpDaysToNotify;
        if (StringUtils.hasLength(certExpDaysToNotifyStr)) {
            try {
                certExpDaysToNotify = Integer.parseInt(certExpDaysToNotifyStr);
            } catch (NumberFormatException e) {
                log.error("Некорректное значение параметра delta.signatura.cert.expiration.notification.days в delta.config", e);
                certExpDaysToNotify = DEFAULT_EXPIRE_DAYS_TO_NOTIFY;
            }
        } else {
            certExpDaysToNotify = DEFAULT_EXPIRE_DAYS_TO_NOTIFY;
        }
        return certExpDaysToNotify;
    }

    /**
     * Same parsing rules as the certificate window, for the key window; the int result is boxed to
     * Integer and unboxed again when compared.
     */
    private Integer getKeyExpDaysToNotify() {
        String keyExpDaysToNotifyStr = configProperties.getDeltaConfigProperties().getProperty("delta.signatura.key.expiration.notification.days");
        int keyExpDaysToNotify;
        if (StringUtils.hasLength(keyExpDaysToNotifyStr)) {
            try {
                keyExpDaysToNotify = Integer.parseInt(keyExpDaysToNotifyStr);
            } catch (NumberFormatException e) {
                log.error("Некорректное значение параметра delta.signatura.key.expiration.notification.days в delta.config", e);
                keyExpDaysToNotify = DEFAULT_EXPIRE_DAYS_TO_NOTIFY;
            }
        } else {
            keyExpDaysToNotify = DEFAULT_EXPIRE_DAYS_TO_NOTIFY;
        }
        return keyExpDaysToNotify;
    }

    private void checkCertExpirationDate(String keyName, LocalDate certDateTo,
                                         LocalDate nowDate, Integer certExpDaysToNotify) {
        // Dates in messages appear as two-digit day, two-digit month and four-digit year,
        // separated by dots.
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

        // isAfter is strict, so an end date equal to today falls to the else branch and is
        // reported as already expired.
        if (certDateTo.isAfter(nowDate)) {
            // Counts whole calendar days: with the default window, a date 14 days ahead gives 14
            // and warns, while 15 days ahead stays silent.
            long remainingDays = ChronoUnit.DAYS.between(nowDate, certDateTo);
            if (remainingDays <= certExpDaysToNotify) {
                String msg = String.format("Срок действия рабочего сертификата СКАД Сигнатура \"%s\" истекает %s.",
                        keyName, certDateTo.format(dateFormatter));
                log.warn(msg);
                loggerAPIService.logShell(ShellAction.SHL_SIGNATURA_CERT_EXPIRED, msg, ActionStates.WARNING, true);
                sendEmailNotification(msg);
            }
        } else {
            String msg = String.format("Срок действия рабочего сертификата СКАД Сигнатура \"%s\" истёк %s.",
                    keyName, certDateTo.format(dateFormatter));
            log.warn(msg);
            loggerAPIService.logShell(ShellAction.SHL_SIGNATURA_CERT_EXPIRED, msg, ActionStates.WARNING, true);
            sendEmailNotification(msg);
        }
    }

    /**
     * Mirrors the certificate check with key wording and the key expired action type; the
     * thresholds and the today-is-expired rule are the same.
     */
    private void checkKeyExpirationDate(String keyName, LocalDate keyDateTo,
                                        LocalDate nowDate, Integer keyExpDaysToNotify) {
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

        if (keyDateTo.isAfter(nowDate)) {
            long remainingDays = ChronoUnit.DAYS.between(nowDate, keyDateTo);
            if (remainingDays <= keyExpDaysToNotify) {
                String msg = String.format("Срок действия закрытого ключа СКАД Сигнатура \"%s\" истекает %s.",
                        keyName, keyDateTo.format(dateFormatter));
                log.warn(msg);
                loggerAPIService.logShell(ShellAction.SHL_SIGNATURA_KEY_EXPIRED, msg, ActionStates.WARNING, true);
                sendEmailNotification(msg);
            }
        } else {
            String msg = String.format("Срок действия закрытого ключа СКАД Сигнатура \"%s\" истёк %s.",
                    keyName, keyDateTo.format(dateFormatter));
            log.warn(msg);
            loggerAPIService.logShell(ShellAction.SHL_SIGNATURA_KEY_EXPIRED, msg, ActionStates.WARNING, true);
            sendEmailNotification(msg);
        }
    }

    /**
     * The recipient list is read again from the key; for each recipient the key date is checked
     * before the certificate date. Recipient dates reach isAfter as they are, so each recipient is
     * expected to carry both dates.
     */
    private void checkKeysAndCertsExpOfRecipients(SignaturaSystemKey key,
                                                  LocalDate nowDate,
                                                  Integer keyExpDaysToNotify,
                                                  Integer certExpDaysToNotify) {
        List<SignaturaRecipientCert> recipientsCerts = key.getRecipientCerts();
        for (SignaturaRecipientCert recCert : recipientsCerts) {
            LocalDate keyDateTo = recCert.getKeyDateTo();
            LocalDate certDateTo = recCert.getCertDateTo();
            checkKeyExpirationDateOfRecipient(key.getName(), recCert.getName(), keyDateTo, nowDate, keyExpDaysToNotify);
            checkCertExpirationDateOfRecipient(key.getName(), recCert.getName(), certDateTo, nowDate, certExpDaysToNotify);
        }
    }

    /**
     * Same window logic as the system key check, but the message names both the recipient
     * certificate and the key whose local certificate directory contains it.
     */
    private void checkKeyExpirationDateOfRecipient(String keyName, String certName, LocalDate keyDateTo,
                                                   LocalDate nowDate, Integer keyExpDaysToNotify) {
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

        // A recipient key ending today is reported as expired, as with the system key.
        if (keyDateTo.isAfter(nowDate)) {
            long remainingDays = ChronoUnit.DAYS.between(nowDate, keyDateTo);
            if (remainingDays <= keyExpDaysToNotify) {
                String msg = String.format("Срок действия закрытого ключа (СКАД Сигнатура) сертификата получателя ЭС \"%s\", " +
                                "входящего в состав локального справочника сертификатов из комплекта ключа \"%s\" истекает %s.",
                        certName, keyName, keyDateTo.format(dateFormatter));
                log.warn(msg);
                loggerAPIService.logShell(ShellAction.SHL_SIGNATURA_KEY_EXPIRED, msg, ActionStates.WARNING, true);
                sendEmailNotification(msg);
            }
        } else {
            String msg = String.format("Срок действия закрытого ключа (СКАД Сигнатура) сертификата получателя ЭС \"%s\", " +
                            "входящего в состав локального справочника сертификатов из комплекта ключа \"%s\" истёк %s.",
                    certName, keyName, keyDateTo.format(dateFormatter));
            log.warn(msg);
            loggerAPIService.logShell(ShellAction.SHL_SIGNATURA_KEY_EXPIRED, msg, ActionStates.WARNING, true);
            sendEmailNotification(msg);
        }
    }

    /**
     * Same window logic for the recipient certificate's own end date, logged under the certificate
     * expired action type.
     */
    private void checkCertExpirationDateOfRecipient(String keyName, String certName, LocalDate certDateTo,
                                                    LocalDate nowDate, Integer certExpDaysToNotify) {
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

        // With the window set to 0, only dates today or earlier produce a message, because a
        // future date gives at least 1 remaining day.
        if (certDateTo.isAfter(nowDate)) {
            long remainingDays = ChronoUnit.DAYS.between(nowDate, certDateTo);
            if (remainingDays <= certExpDaysToNotify) {
                String msg = String.format("Срок действия сертификата (СКАД Сигнатура) получателя ЭС \"%s\", " +
                                "входящего в состав локального справочника сертификатов из комплекта ключа \"%s\" истекает %s.",
                        certName, keyName, certDateTo.format(dateFormatter));
                log.warn(msg);
                loggerAPIService.logShell(ShellAction.SHL_SIGNATURA_CERT_EXPIRED, msg, ActionStates.WARNING, true);
                sendEmailNotification(msg);
            }
        } else {
            String msg = String.format("Срок действия сертификата (СКАД Сигнатура) получателя ЭС \"%s\", " +
                            "входящего в состав локального справочника сертификатов из комплекта ключа \"%s\" истёк %s.",
                    certName, keyName, certDateTo.format(dateFormatter));
            log.warn(msg);
            loggerAPIService.logShell(ShellAction.SHL_SIGNATURA_CERT_EXPIRED, msg, ActionStates.WARNING, true);
            sendEmailNotification(msg);
        }
    }

    /**
     * Notification settings are fetched on every call, so a change to them takes effect for the
     * very next message, even within the same run.
     */
    private void sendEmailNotification(String msg) {
        EmailNotificationsAboutSignaturaKeys emailNotif = appSettingsService.getEmailNotificationsAboutSignaturaKeys();
        // When notifications are off, the message still exists in the application log and the
        // shell log; only the email is skipped.
        if (emailNotif.isNotificationsOn()) {
            // Every message, for keys and certificates alike, is sent with this same subject; the
            // body is the warning text plus a do-not-reply footer.
            String subject = "Заканчивается срок действия ключа";
            massMailNotificationService.sendEmail(emailNotif.getEmailAddresses(), subject,
                    msg + "\nДанное письмо сформировано автоматически. Пожалуйста, не отвечайте на него.");
        }
    }
}
