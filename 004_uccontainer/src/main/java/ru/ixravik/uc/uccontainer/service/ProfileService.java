/*
 * Contract for profile handling: looking profiles up by name or all at once, encrypting and
 * decrypting passwords held in a Profile, uploading certificates from multipart files, and reading
 * the system catalog, mail, TK, timestamp and certificate path settings plus the storage path.
 * Only getProfileByName declares a checked exception; the other methods report through a Result or
 * plain return values.
 */
package ru.ixravik.uc.uccontainer.service;

import java.nio.file.Path;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.ProfileException;
import ru.ixravik.uc.uccontainer.model.SignaturaSystemCertsPaths;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.model.dto.ReceiverCertDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.TkSettings;
import ru.ixravik.uc.uccontainer.model.xml.profile.Profile;

public interface ProfileService {
    
    /**
     * Declares the checked ProfileException, while getAllProfiles reports through a Result.
     */
    public ProfileDto getProfileByName (String profileName) throws ProfileException;
    public Result getAllProfiles();

    /**
     * Returns void, so any change lands in the given Profile object; decryptProfilePasswords below
     * has the same shape.
     */
    void encryptProfilePasswords(Profile profile);

    void decryptProfilePasswords(Profile profile);

    Result uploadLkPublicCert(MultipartFile fileData);

    /**
     * The personal certificate upload is bound to a profile id, while uploadLkPublicCert takes no
     * profile.
     */
    Result uploadLkPersonalCert(int profileId, MultipartFile fileData);

    Result getDefaultDbParams();

    List<ReceiverCertDto> getReceiverCertList();

    void setReceiverCertList(List<ReceiverCertDto> receiverCertList);

    Path getStoragePath();

    SystemCatalogSettings getSystemCatalogSettings();

    SystemMailSettings getSystemMailSettings();

    TkSettings getTkSettings();

    CryptTimestampDto getCryptTimestampDto();

    SignaturaSystemCertsPaths getSignaturaSystemCertsPaths();
}
