/*
 * Combines per-user profile work with system settings. Profile lookups and certificate uploads go
 * through ProfileDBService and are bound to the current UID and SID. Cabinet passwords are
 * encrypted and decrypted in place with JasyptEncryptor. The settings getters and setters forward
 * to AppSettingsService unchanged. System certificate paths are built from the first stored system
 * key.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.ProfileException;
import ru.ixravik.uc.uccontainer.model.SignaturaSystemCertsPaths;
import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;
import ru.ixravik.uc.uccontainer.model.dto.ReceiverCertDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.TkSettings;
import ru.ixravik.uc.uccontainer.model.xml.profile.Cabinet;
import ru.ixravik.uc.uccontainer.model.xml.profile.Profile;
import ru.ixravik.uc.uccontainer.utils.JasyptEncryptor;

/**
 * Профили пользователей и системные настройки в одном месте: профили хранятся в БД
 * ({@link ProfileDBService}), системные настройки - в {@link AppSettingsService}.
 */
@Service
public class ProfileServiceImpl implements ProfileService {

    /** Код файла открытого сертификата ЛК в хранилище файлов профиля. */
    static final String LK_PUBLIC_CERT = "LK_PUBLIC_CERT";
    /** Код файла личного сертификата ЛК в хранилище файлов профиля. */
    static final String LK_PERSONAL_CERT = "LK_PERSONAL_CERT";

    private final ProfileDBService profileDBService;
    private final AppSettingsService appSettingsService;
    private final DeltaSecurityService securityService;

    /**
     * Dependencies are injected by Spring through this constructor and kept for the bean's
     * lifetime.
     */
    public ProfileServiceImpl(ProfileDBService profileDBService, AppSettingsService appSettingsService,
                              DeltaSecurityService securityService) {
        this.profileDBService = profileDBService;
        this.appSettingsService = appSettingsService;
        this.securityService = securityService;
    }

    /**
     * Unlike the section services, which return a Result with code 1, a missing profile here is
     * reported by throwing ProfileException.
     */
    @Override
    public ProfileDto getProfileByName(String profileName) throws ProfileException {
        return profileDBService.getProfileDtoByUidAndSidAndNameWithoutAuth(securityService.getCurrentUID(),
                securityService.getCurrentSID(), profileName)
                .orElseThrow(() -> new ProfileException("Профиль не найден: " + profileName));
    }

    @Override
    public Result getAllProfiles() {
        // The name list is wrapped as data in a success Result with code 0 and an empty message.
        return new Result(0, "", profileDBService.getProfileNameList());
    }

    /**
     * Changes the given object in place and returns nothing. Each call encrypts whatever value is
     * present, so a password that is already encrypted would be encrypted a second time.
     */
    @Override
    public void encryptProfilePasswords(Profile profile) {
        // A null profile, services block or cabinet is skipped without error; only the cabinet
        // password is touched.
        Cabinet cabinet = profile == null || profile.getServices() == null ? null : profile.getServices().getCabinet();
        if (cabinet != null && cabinet.getPassword() != null) {
            cabinet.setPassword(JasyptEncryptor.encryptProperty(cabinet.getPassword()));
        }
    }

    /**
     * Reverses encryptProfilePasswords in place, with the same null checks; no other profile field
     * is changed.
     */
    @Override
    public void decryptProfilePasswords(Profile profile) {
        Cabinet cabinet = profile == null || profile.getServices() == null ? null : profile.getServices().getCabinet();
        if (cabinet != null && cabinet.getPassword() != null) {
            cabinet.setPassword(JasyptEncryptor.decryptProperty(cabinet.getPassword()));
        }
    }

    @Override
    public Result uploadLkPublicCert(MultipartFile fileData) {
        return upload(LK_PUBLIC_CERT, fileData);
    }

    @Override
    public Result uploadLkPersonalCert(int profileId, MultipartFile fileData) {
        return upload(LK_PERSONAL_CERT, fileData);
    }

    /**
     * Both certificate kinds share this path and differ only in the storage code. On success the
     * result message is fixed and data holds the stored file's name. An IOException becomes code 1
     * with the exception message instead of being thrown.
     */
    private Result upload(String code, MultipartFile fileData) {
        try {
            return new Result(0, "Сертификат помещен в хранилище",
                    profileDBService.pushFileToCurrentUserProfile(code, fileData).getName());
        } catch (IOException e) {
            return new Result(1, "Ошибка сохранения сертификата: " + e.getMessage());
        }
    }

    /**
     * The settings methods below pass calls through to AppSettingsService with no extra logic.
     */
    @Override
    public Result getDefaultDbParams() {
        return appSettingsService.getDefaultDbParams();
    }

    @Override
    public List<ReceiverCertDto> getReceiverCertList() {
        return appSettingsService.getReceiverCertList();
    }

    @Override
    public void setReceiverCertList(List<ReceiverCertDto> receiverCertList) {
        appSettingsService.setReceiverCertList(receiverCertList);
    }

    @Override
    public Path getStoragePath() {
        return appSettingsService.getStoragePath();
    }

    @Override
    public SystemCatalogSettings getSystemCatalogSettings() {
        return appSettingsService.getSystemCatalogSettings();
    }

    /**
     * The email settings getter of AppSettingsService is used for the mail settings here.
     */
    @Override
    public SystemMailSettings getSystemMailSettings() {
        return appSettingsService.getSystemEmailSettings();
    }

    @Override
    public TkSettings getTkSettings() {
        return appSettingsService.getTkSettings();
    }

    @Override
    public CryptTimestampDto getCryptTimestampDto() {
        return appSettingsService.getCryptTimestampDto();
    }

    /**
     * Подпись системными сертификатами Сигнатуры: по профилю СКАД первого системного ключа, если
     * он задан; без системных ключей профиль не используется.
     */
    @Override
    public SignaturaSystemCertsPaths getSignaturaSystemCertsPaths() {
        // Only the first key in the list is used; any further keys are ignored.
        List<SignaturaSystemKey> keys = appSettingsService.getAllSignaturaSystemKeys();
        // A null or empty key list leaves key null, and each value derived from it below is then
        // null as well.
        SignaturaSystemKey key = keys == null || keys.isEmpty() ? null : keys.get(0);
        String profileName = key == null ? null : key.getProfileName();
        // The flag is true only for a non-empty profile name. With no keys the result is false,
        // null and null. With a first key whose profile name is an empty string, the flag is false
        // but the empty name is still passed on. The last three arguments are always null.
        return new SignaturaSystemCertsPaths(profileName != null && !profileName.isEmpty(), profileName,
                key == null ? null : key.getRecipientsCertificates(), null, null, null);
    }
}
