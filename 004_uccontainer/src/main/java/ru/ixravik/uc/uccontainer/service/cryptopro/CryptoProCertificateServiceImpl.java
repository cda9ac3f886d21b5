/*
 * Keeps a cached map of CryptoPro certificates scanned from the configured directories, rescanned
 * at most once per minimum interval, and fills usage periods on certificate objects from either a
 * file or that cache. A cron job at 9:00 each day opens one shell action, runs four checks in a
 * fixed order (system-setting certificates, profile certificates, system-setting keys, profile
 * keys), then closes the action. Each check queries a repository with a date of today plus a
 * configured number of days. It logs a warning shell entry per returned record, and the two key
 * checks also send email. All four warning messages share one dd.MM.yyyy formatter.
 */
package ru.ixravik.uc.uccontainer.service.cryptopro;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.profiledb.CryptoproPrivateCert;
import ru.ixravik.uc.uccontainer.model.db.signer.SignerReplacement;
import ru.ixravik.uc.uccontainer.repo.profiledb.CryptoproPrivateCertRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.ProfileDBProcessor;
import ru.ixravik.uc.uccontainer.repo.signer.SignerReplacementRepository;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.CryptoUtils;
import ru.ixravik.uc.uccontainer.utils.SystemUtils;

@Service
public class CryptoProCertificateServiceImpl implements CryptoProCertificateService {

    private final static Logger log = LoggerFactory.getLogger(CryptoProCertificateServiceImpl.class);
    private final SignerReplacementRepository signerReplacementRepository;
    private final LoggerAPIService loggerAPIService;
    private final ProfileDBProcessor profileDBProcessor;
    private final CryptoproPrivateCertRepository cryptoproPrivateCertRepository;
    private final MassMailNotificationService massMailNotificationService;
    private final ProfileDBService profileDBService;
    /**
     * Read as seconds, because refreshOsCryptoProCerts compares against now minus this many
     * seconds.
     */
    private final int minRefreshInterval;
    private final List<Path> certsDirs;
    private final int certsExpirationDays;
    private final int keysExpirationDays;
    /**
     * Keyed by certificate fingerprint, since the THUMBPRINT branch looks up getFingerPrint().
     * Each refresh replaces the whole map rather than merging into it.
     */
    private Map<String, X509Certificate> osCryptoProCerts = new HashMap<>();
    /**
     * Starts ten years in the past, so the first refresh call scans unless the interval is set
     * longer than that.
     */
    private LocalDateTime lastTimeScanForCerts = LocalDateTime.now().minusYears(10);
    /**
     * One shared instance is used by all four message builders to print expiry dates as
     * day.month.year.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");

    @Autowired
    public CryptoProCertificateServiceImpl(SignerReplacementRepository signerReplacementRepository,
                                           LoggerAPIService loggerAPIService,
                                           ProfileDBProcessor profileDBProcessor,
                                           CryptoproPrivateCertRepository cryptoproPrivateCertRepository,
                                           MassMailNotificationService massMailNotificationService,
                                           ConfigProperties configProperties,
                                           ProfileDBService profileDBService) {
        this.signerReplacementRepository = signerReplacementRepository;
        this.loggerAPIService = loggerAPIService;
        this.profileDBProcessor = profileDBProcessor;
        this.cryptoproPrivateCertRepository = cryptoproPrivateCertRepository;
        this.massMailNotificationService = massMailNotificationService;
        this.minRefreshInterval = configProperties.getCryptoproCertsMinRefreshInterval();
        this.certsDirs = configProperties.getCryptoproCertsDirs();
        this.certsExpirationDays = configProperties.getCryptoproCertsExpirationDays();
        this.keysExpirationDays = configProperties.getCryptoproKeysExpirationDays();
        log.info("certsDirs:{}",certsDirs);
        this.profileDBService = profileDBService;
    }

    @Override
    public void refreshOsCryptoProCerts() {
        log.info("lastTimeScanForCerts: {}", lastTimeScanForCerts);
        // Throttle: with an interval of 300 and a last scan at 10:00:00, a call at 10:04 does
        // nothing and a call at 10:05:01 rescans.
        if (lastTimeScanForCerts.isBefore(LocalDateTime.now().minusSeconds(minRefreshInterval))) {
            log.info("start refreshOsCryptoProCerts");
            osCryptoProCerts = CryptoUtils.findCertificates(certsDirs);
            // The timestamp is taken after the scan finishes, so the interval is counted from the
            // end of the scan.
            lastTimeScanForCerts = LocalDateTime.now();
            log.debug("finish refreshOsCryptoProCerts");
        }
    }

    @Override
    public void setUsagePeriods(final List<?> cryptoProCertificate, final CryptoProCertificateGetFileStrategy cryptoProCertificateGetFileStrategy) {
        // Every element is cast to CryptoProCertificate, so a list holding any other type fails
        // with ClassCastException.
        cryptoProCertificate.forEach(o -> setUsagePeriods((CryptoProCertificate) o, cryptoProCertificateGetFileStrategy));
    }

    private void setUsagePeriods(CryptoProCertificate cryptoProCertificate, final CryptoProCertificateGetFileStrategy cryptoProCertificateGetFileStrategy) {
        // File modes read the certificate through the supplied strategy. THUMBPRINT only reads the
        // cached map and does not refresh it, so it sees whatever the last refreshOsCryptoProCerts
        // loaded.
        switch (cryptoProCertificate.getModeEnum()) {
            case FILE, FILEPATH -> cryptoProCertificateGetFileStrategy.getFile(cryptoProCertificate)
                    .ifPresentOrElse(file -> {
                        try {
                            cryptoProCertificate.setCryptoProCertificateUsagePeriods(CryptoUtils.getCryptoProCertificateUsagePeriods(file));
                        } catch (final FileNotFoundException | CertificateException ex) {
                            log.warn("Can not get CryptoProCertificateUsagePeriods from certificate: {}", ex.getMessage());
                            // A read failure clears the periods to null instead of leaving any
                            // earlier value in place.
                            cryptoProCertificate.setCryptoProCertificateUsagePeriods(null);
                        }
                    }, () -> cryptoProCertificate.setCryptoProCertificateUsagePeriods(null));
            case THUMBPRINT -> {
                var certificate = osCryptoProCerts.get(cryptoProCertificate.getFingerPrint());
                try {
                    // A fingerprint missing from the cache gives null periods, without an
                    // exception.
                    cryptoProCertificate.setCryptoProCertificateUsagePeriods(certificate == null ? null : CryptoUtils.getCryptoProCertificateUsagePeriods(certificate));
                } catch (final CertificateException e) {
                    log.warn("Can not get CryptoProCertificateUsagePeriods from certificate: {}", e.getMessage());
                    cryptoProCertificate.setCryptoProCertificateUsagePeriods(null);
                }
            }
        }
    }

    /**
     * Spring cron fields are second, minute, hour, so this fires at 9:00:00 every day in the
     * server's time zone.
     */
    @Scheduled(cron = "0 0 9 * * ?")
    private void checkCertsExpiration() {
        log.info("start checkCertsExpiration");
        // The action is opened before the checks so that each check's logEvent attaches to it.
        // endAction is reached only if all four checks return without throwing.
        var action = loggerAPIService.beginShellAction(ShellAction.SHL_CRYPTOPRO_CHECK_EXPIRATION);
        checkCertsSignerReplacementExpiration(action);
        checkCryptoproPrivateCertsExpiration(action);
        checkKeysSignerReplacementExpiration(action);
        checkCryptoproPrivateKeysExpiration(action);
        loggerAPIService.endAction(action, "Ежедневная проверка в 9:00 сертификатов и ключей КриптоПро на дату истечения", ActionStates.EXECUTED);
        log.info("finish checkCertsExpiration");
    }

    private void checkCertsSignerReplacementExpiration(final LogActionExt action) {
        log.info("start checkCertsSignerReplacementExpiration");
        signerReplacementRepository
                .findAllByStateActiveAndExpirationDate(SystemUtils.toDate(LocalDate.now().plusDays(this.certsExpirationDays)))
                .forEach(signerReplacement -> {
                    log.warn("signerReplacement cert expiring: {}", signerReplacement);
                    // Each matching record produces its own warning shell entry; certificate
                    // checks send no email.
                    loggerAPIService.logShell(ShellAction.SHL_CRYPTOPRO_EXPIRED, formCertsSignerReplacementExpirationMsg(signerReplacement), ActionStates.WARNING, true);
                });
        loggerAPIService.logEvent(action, getClass().getName(), "Проверка на истечение сертификатов в системных настройках", EventStates.EXECUTED);
    }

    private void checkKeysSignerReplacementExpiration(final LogActionExt action) {
        log.info("start checkKeysSignerReplacementExpiration");
        signerReplacementRepository
                .findAllByStateActiveAndKeyExpirationDate(SystemUtils.toDate(LocalDate.now().plusDays(this.keysExpirationDays)))
                .forEach(signerReplacement -> {
                    log.warn("signerReplacement key expiring: {}", signerReplacement);
                    var msg = formKeysSignerReplacementExpirationMsg(signerReplacement);
                    loggerAPIService.logShell(ShellAction.SHL_CRYPTOPRO_KEY_EXPIRED, msg, ActionStates.WARNING, true);
                    // Every expiring system-setting key sends a mass mail: the logged message plus
                    // a note that the letter is automatic and needs no reply.
                    massMailNotificationService.sendEmailSignerReplacementExpiration(msg + "\nДанное письмо сформировано автоматически. Пожалуйста, не отвечайте на него.");
                });
        loggerAPIService.logEvent(action, getClass().getName(), "Проверка на истечение ключей сертификатов в системных настройках", EventStates.EXECUTED);
    }

    private void checkCryptoproPrivateCertsExpiration(final LogActionExt action) {
        log.info("start checkCryptoproPrivateCertsExpiration");
        // Queried with a cutoff of today plus certsExpirationDays, passed to
        // findAllByNotAfterBefore.
        cryptoproPrivateCertRepository.findAllByNotAfterBefore(SystemUtils.toDate(LocalDate.now().plusDays(this.certsExpirationDays)))
                .forEach(cryptoproPrivateCert -> {
                    log.warn("cryptoproPrivateCert expiring: {}", cryptoproPrivateCert);
                    loggerAPIService.logShell(ShellAction.SHL_CRYPTOPRO_EXPIRED, formCryptoproPrivateCertExpirationMsg(cryptoproPrivateCert), ActionStates.WARNING, true);
                });
        loggerAPIService.logEvent(action, getClass().getName(), "Проверка на истечение сертификатов в профилях пользователей", EventStates.EXECUTED);
    }

    private void checkCryptoproPrivateKeysExpiration(final LogActionExt action) {
        log.info("start checkCryptoproPrivateKeysExpiration");
        // Same pattern as the certificate check, but using keysExpirationDays and the key expiry
        // field.
        cryptoproPrivateCertRepository.findAllByNotAfterKeyBefore(SystemUtils.toDate(LocalDate.now().plusDays(this.keysExpirationDays)))
                .forEach(cryptoproPrivateCert -> {
                    log.warn("cryptoproPrivateCert key expiring: {}", cryptoproPrivateCert);
                    var msg = formCryptoproPrivateCertKeyExpirationMsg(cryptoproPrivateCert);
                    loggerAPIService.logShell(ShellAction.SHL_CRYPTOPRO_KEY_EXPIRED, msg, ActionStates.WARNING, true);
                    // The null check comes first, so getMailerDto is never called for a record
                    // with no profile. Mail goes out only when that profile's CryptoPro settings
                    // enable key-expiration notices.
                    if (cryptoproPrivateCert.getDeltaProfile() != null && profileDBService.getMailerDto(cryptoproPrivateCert.getDeltaProfile()).getCryptoPro().isKeyExpiration()) {
                        // If no email is found for the profile, the optional is empty and nothing
                        // is sent. The shell warning above is still logged.
                        profileDBProcessor.getEmailByProfile(cryptoproPrivateCert.getDeltaProfile()).ifPresent(email -> {
                            massMailNotificationService.sendEmailPrivateCertExpiration(email, msg + "\nДанное письмо сформировано автоматически. Пожалуйста, не отвечайте на него.");
                        });
                    }
                });
        loggerAPIService.logEvent(action, getClass().getName(), "Проверка на истечение ключей сертификатов в профилях пользователей", EventStates.EXECUTED);
    }

    private String formCertsSignerReplacementExpirationMsg(@NonNull SignerReplacement signerReplacement) {
        return "Срок окончания сертификата у " + profileDBProcessor.getFioActiveProfile(signerReplacement.getUserId())
                + ", роли " + signerReplacement.getSignTypeRole().getName()
                + ", в системных настройках, заканчивается " + simpleDateFormat.format(signerReplacement.getNotAfter());
    }

    private String formCryptoproPrivateCertExpirationMsg(@NonNull CryptoproPrivateCert cryptoproPrivateCert) {
        // Records without a profile use a fixed placeholder meaning "undefined user" in place of a
        // looked-up name.
        var fio = cryptoproPrivateCert.getDeltaProfile() == null ? "неопределенного пользователя" : profileDBProcessor.getFioByProfile(cryptoproPrivateCert.getDeltaProfile());
        return "Срок окончания сертификата у " + fio
                + ", роли " + cryptoproPrivateCert.getSignTypeRole().getName()
                + ", в профиле пользователя, заканчивается " + simpleDateFormat.format(cryptoproPrivateCert.getNotAfter());
    }

    /**
     * Same layout as the certificate message, but it reports the private key's end date,
     * getNotAfterKey.
     */
    private String formKeysSignerReplacementExpirationMsg(@NonNull SignerReplacement signerReplacement) {
        return "Срок действия закрытого ключа у " + profileDBProcessor.getFioActiveProfile(signerReplacement.getUserId())
                + ", роли " + signerReplacement.getSignTypeRole().getName()
                + ", в системных настройках, заканчивается " + simpleDateFormat.format(signerReplacement.getNotAfterKey());
    }

    private String formCryptoproPrivateCertKeyExpirationMsg(CryptoproPrivateCert cryptoproPrivateCert) {
        var fio = cryptoproPrivateCert.getDeltaProfile() == null ? "неопределенного пользователя" : profileDBProcessor.getFioByProfile(cryptoproPrivateCert.getDeltaProfile());
        return "Срок действия закрытого ключа у " + fio
                + ", роли " + cryptoproPrivateCert.getSignTypeRole().getName()
                + ", в профиле пользователя, заканчивается " + simpleDateFormat.format(cryptoproPrivateCert.getNotAfterKey());
    }

}
