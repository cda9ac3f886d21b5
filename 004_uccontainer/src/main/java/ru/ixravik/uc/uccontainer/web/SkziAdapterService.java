/*
 * Declares the operations for signing, encrypting, decrypting and checking signatures on files
 * given as path strings, along with lookups of keys and recipient certificates and checks of the
 * adapter connection. An operation picks its cryptographic material in one of three ways: by a key
 * name, by a plugin id with regNumOrg, or from a SkziAdapterConnectionSettings object passed in.
 * Most file operations come in pairs: one returns a Path or String, and a variant ending in
 * AndGetBytes returns the content as a byte array. Single-file methods report failure through
 * checked exceptions. Batch, lookup and test methods return a Result and declare no exceptions, so
 * callers must inspect that Result.
 */
package ru.ixravik.uc.uccontainer.web;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import ru.ixravik.uc.uccontainer.exception.CryptoOrderException;
import ru.ixravik.uc.uccontainer.exception.DecryptFileException;
import ru.ixravik.uc.uccontainer.exception.EncryptFileException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.exception.SignFileException;
import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;
import ru.ixravik.uc.uccontainer.model.db.skzi.SkziAdapterConnectionSettings;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptoOrder;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.SignaturaKeyDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.SkziAdapterConnectionSettingsDto;

public interface SkziAdapterService {

    /**
     * Takes no filter, unlike the next method, which narrows the list by pluginId and regNumOrg.
     */
    List<SignaturaKeyDto> getAllSinaturaSystemKeysDto();

    List<SignaturaKeyDto> getSinaturaSystemKeysDtoByPluginIdAndRegNumOrgFromSettings(String pluginId, String regNumOrg);

    String signFile(String filePath, String keyName) throws SignFileException, PluginSkziRequestException;

    String signFileAttByKeyName(String filePath, String keyName) throws SignFileException, PluginSkziRequestException;

    byte[] signFileAttByKeyNameAndGetBytes(String filePath, String keyName) throws SignFileException, PluginSkziRequestException;

    /**
     * Nothing is thrown here, so a failure on any entry of filesPaths can only be seen in the
     * returned Result.
     */
    Result signAndEncryptFilesOnAbonents(String keyName, String pluginId, String regNumOrg, String[] filesPaths, boolean sign, boolean encryptOnRecipients);

    /**
     * Takes an extra encryptByKeyName flag between sign and encryptOnRecipients. With three
     * adjacent booleans, swapped arguments still compile, so keep the order in mind at every call
     * site.
     */
    Result signAndEncryptFilesByKeyName(String keyName, String pluginId, String regNumOrg, String[] filesPaths, boolean sign, boolean encryptByKeyName, boolean encryptOnRecipients);

    /**
     * Declares only DecryptFileException, as does decryptFileROKOUsingSystemKey, so callers of
     * these two never have to catch PluginSkziRequestException.
     */
    Path decryptFileROKO(String filePathEncrypted) throws DecryptFileException;

    Path decryptFile(String encryptedFilePath, String keyName) throws DecryptFileException, PluginSkziRequestException;

    Path encryptFileByKeyName(String encryptedPath, String[] recipients, String keyName, boolean attached) throws EncryptFileException, PluginSkziRequestException;

    byte[] encryptFileByKeyNameAndGetBytes(String sourceFilePath, String[] recipients, String keyName, boolean attached) throws EncryptFileException, PluginSkziRequestException;

    /**
     * Takes the connection settings and crtFilePath as arguments rather than looking them up from
     * keyName. The settings object must therefore already be filled in by the caller.
     */
    Path encryptFileByProfile(SkziAdapterConnectionSettings settings, String encryptedPath, String crtFilePath, String[] recipients, String keyName, boolean attached) throws EncryptFileException, PluginSkziRequestException;

    byte[] encryptFileByProfileAndGetBytes(SkziAdapterConnectionSettings settings, String sourceFilePath, String crtFilePath, String[] recipients, String keyName, boolean attached) throws EncryptFileException, PluginSkziRequestException;

    Path decryptFileByKeyName(String encryptedFilePath, String keyName) throws DecryptFileException, PluginSkziRequestException;

    byte[] decryptFileByKeyNameAndGetBytes(String encryptedFilePath, String keyName) throws DecryptFileException, PluginSkziRequestException;

    Path decryptFileROKOUsingSystemKey(String encryptedFilePath) throws DecryptFileException;

    Path decryptFileSystem(String encryptedFilePath, String plugirId) throws DecryptFileException, PluginSkziRequestException;

    Path decryptFileByProfile(SkziAdapterConnectionSettings settings, String encryptedPath, String crtFilePath, String keyName) throws DecryptFileException, PluginSkziRequestException;

    byte[] decryptFileByProfileAndGetBytes(SkziAdapterConnectionSettings settings, String sourceFilePath, String crtFilePath, String keyName) throws DecryptFileException, PluginSkziRequestException;

    /**
     * Reports the outcome through Result rather than an exception, like the other lookup and test
     * methods that follow.
     */
    Result getSavedCertificatesNames(String pluginId);

    Result getSignaturaRecipientsCertificatesByKeynameCallingAdapter(String keyName);

    Result getRecipientsCertificatesOfKey(SignaturaSystemKey signaturaSystemKey);

    /**
     * Takes neither a key name nor a plugin id. The certificate is read from certFilePath, and
     * isDetached tells the two signature layouts apart.
     */
    Result checkSig(String encryptedFilePath, String sigFilePath, String certFilePath, boolean isDetached) throws PluginSkziRequestException;

    Result checkSigAttByKeyName(String pluginId, String sigFilePath, String filePath, boolean isDirection) throws PluginSkziRequestException;

    /**
     * The only AndGetBytes method in this interface that has no Path or String counterpart.
     */
    byte[] unsigAttByKeyNameAndGetBytes(String pluginId, String sigFilePath) throws SignFileException, PluginSkziRequestException;

    Result signaturaInitCheckByProfile(SignaturaSystemKey key);

    Result pingAdapterByKeyName(String keyName);

    Result connectionRemoteAdapterTestFromAppSettings(SkziAdapterConnectionSettingsDto skziAdapterConnectionSettingsDto);

    /**
     * Works on Path objects rather than strings and takes two separate CryptoOrder lists. Besides
     * the crypto and plugin exceptions, it can also throw IOException, so file access errors reach
     * the caller unwrapped.
     */
    Path doCryptoOrders(Path sourceFildOriginalPath, Path encryptedPath, List<CryptoOrder> cryptoOrderList, List<CryptoOrder> reverseDecryptOrderList) throws CryptoOrderException, PluginSkziRequestException, IOException;

}
