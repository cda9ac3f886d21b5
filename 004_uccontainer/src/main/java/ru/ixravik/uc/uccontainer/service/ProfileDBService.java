/*
 * Declares the contract for per-user profile work and file storage. Named profiles are read,
 * saved, imported, exported, copied, activated and deleted by uid and sid. Files go to a profile's
 * folder, a common area, a temporary area or under a unique name, and come back by name, id or
 * uuid. Cabinet, crypto, certificate, mailer and UI element settings are also resolved. Most
 * operations report through Result rather than exceptions; those touching uploads or parsing
 * declare checked exceptions instead.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXBException;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CertificateContentException;
import ru.ixravik.uc.uccontainer.exception.CryptoCPException;
import ru.ixravik.uc.uccontainer.exception.ProfileException;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.FileWarehouseDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileActivityDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.MailerDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;

public interface ProfileDBService {
    boolean isCurrentUser(String uid, String sid);
    ProfileDto getProfile();
    DeltaProfiles getDBProfile();
    ProfileDto getProfileByUidAndSidWithoutAuth(String uid, String sid);
    /**
     * Saving reports success or failure through Result, and the target user is given by uid and
     * sid rather than taken from the current user.
     */
    Result saveProfile(ProfileDto profile, String uid, String sid);
    ResponseEntity<Object> exportProfile(String uid, String sid, String profileName);
    /**
     * Import takes a uid but no sid. It can fail with IOException when reading the upload or with
     * JAXBException when binding its contents.
     */
    ProfileDto importProfile (String uid, MultipartFile file)  throws IOException, JAXBException;
    List<String> getProfileNameList();
    List<ProfileActivityDto> getProfileNameListWithActivity(String uid, String sid);
    Result activateProfileByUidAndName(String uid, String sid, String profileName);
    /**
     * An absent profile is signalled by an empty Optional, unlike
     * getProfileByUidAndSidWithoutAuth, which returns the DTO directly.
     */
    Optional<ProfileDto> getProfileDtoByUidAndSidAndNameWithoutAuth(String uid, String sid, String profileName);
    Result deleteProfile(String uid, String sid, String profileName, String option);
    Result createResult(String uid, String sid, String profileName);
    Result copyResult(String uid, String sid, String sourceName, String targetName);
    /**
     * Returns the built DTO; the variant below wraps the same input in a Result, yet both still
     * throw checked exceptions.
     */
    ProfileDto createProfileFromFile(String uid, String sid, String profileName, MultipartFile file) throws IOException, JAXBException;
    Result createProfileFromFileResult(String uid, String sid, String profileName, MultipartFile file) throws IOException, JAXBException;
    FileWarehouseDto pushFile(DeltaProfiles profile, String folder, MultipartFile file) throws IOException;
    /**
     * Overload for content already in memory: the caller supplies the file name and raw bytes
     * instead of a MultipartFile.
     */
    FileWarehouseDto pushFile(DeltaProfiles profile, String folder, String file, byte[] content) throws IOException;
    FileWarehouseDto pushFileToCurrentUserProfile(String folder, MultipartFile file) throws IOException;
    FileWarehouseDto pushCommonFile(String folder, MultipartFile file) throws IOException;
    FileWarehouseDto pushCommonFile(String fileName, File file) throws IOException;
    boolean isExistsCommonFile(String fileName);
    void deleteCommonFile(String fileName);
    /**
     * Unlike the other push methods, the temporary push returns nothing, so no FileWarehouseDto is
     * available to the caller.
     */
    void pushTemporaryFile(String folder, MultipartFile file) throws IOException;
    void pushFileToCurrentUserProfile(String folder, String fileName, MultipartFile file) throws IOException;
    FileWarehouseDto pushCommonFile(String folder, String fileName, MultipartFile file) throws IOException;
    void pushFileToCurrentUserProfile(String folder, String fileName, File file) throws IOException;
    FileWarehouseDto pushCommonFile(String folder, String fileName, File file) throws IOException;
    File pullFile(String fileName);
    File pullCommonFile(String fileName);
    /**
     * Files are retrieved by name or numeric id as java.io.File, while downloadFile below looks up
     * by uuid string and returns an HTTP response.
     */
    File pullFile(Long ID);
    ResponseEntity<Object> downloadFile(String uuid);
    List<FileWarehouseDto> fileList(String folderName);
    FileWarehouseDto pushUniqueFile(String fileName, MultipartFile file) throws IOException;
    FileWarehouseDto pushUniqueFile(String fileName, File file) throws IOException;
    ProfileDto getCurrentProfileDto();
    String getCurrentUserNameAndFio();
    String getSecondaryUserId();
    /**
     * Obtaining the certificate declares ProfileException, whereas isPublicCertFileSet offers a
     * boolean check that declares nothing.
     */
    File getPublicCertificate() throws ProfileException;
    boolean isPublicCertFileSet();
    boolean isAnyPrivateCertFileSet();
    Result getCabinetParams();
    Result getCabinetParamsOrCommon();
    boolean isCryptoCPSet();
    Result getCabinetParamsOrOrganizationOrCommon();
    Result getCabinetParamsOrOrganizationOrCommon(String profileName);
    /**
     * Declares CryptoCPException; isCryptoCPSet above gives a non-throwing boolean check.
     */
    String getCryptCP() throws CryptoCPException;
    DeltaUsers getCurrentDeltaUserWCreate();

    /** Настройки почтовых уведомлений профиля. */
    MailerDto getMailerDto(DeltaProfiles deltaProfile);
    /**
     * Optional form of getCurrentDeltaUserWCreate, for callers that must handle absence without an
     * exception.
     */
    Optional<DeltaUsers> getOptionalCurrentDeltaUserWCreate();
    DeltaUsers getServiceUser();
    DeltaProfiles getServiceProfile();
    Result pushApDocDraft(String uid, String sid, String fileName, MultipartFile file) throws IOException;
    Result pushApSigDraft(String uid, String sid, String fileName, MultipartFile file) throws IOException;
    /**
     * This draft push declares certificate exceptions rather than IOException, unlike the two
     * draft pushes above.
     */
    Result pushCryptoproCertDraft(String uid, String sid, String fileName, MultipartFile file) throws CertificateException, CertificateContentException;
    String getCommonFileName(String fileName);
    Result getUiElementParamsValue(String profileName, String elementName);
    Result saveUiElementParamsValue(String profileName, String elementName, String value);
    Result deleteUiElementParams(String profileName, String elementName);
}
