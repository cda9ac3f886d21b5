/*
 * Declares the cryptographic operations: signing, encrypting for recipients, decrypting, checking
 * signatures, and reading certificates and profiles. Most operations come in two forms. Upload
 * forms take MultipartFile parts and report through a ResponseEntity or a Result. Path forms take
 * files on disk, return the output Path, and signal failure with a checked SignException,
 * EncryptionException or DecryptionException. ByProfile variants take a profile name and usually a
 * pin in place of certificate and key material.
 */
package ru.ixravik.uc.skzi.service;

import java.nio.file.Path;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.skzi.exceptions.DecryptionException;
import ru.ixravik.uc.skzi.exceptions.EncryptionException;
import ru.ixravik.uc.skzi.exceptions.SignException;
import ru.ixravik.uc.skzi.model.Result;
import ru.ixravik.uc.skzi.model.SignaturaSystemCertsPaths;

public interface EncryptionService {

    /**
     * Certificate and key arrive as uploaded parts here, while the Path overload below takes them
     * as a users_certs string and a password.
     */
    @Deprecated
    ResponseEntity<String> signFile(MultipartFile dataFile, MultipartFile certFile, MultipartFile keyFile);

    Path signFile(Path data, String users_certs, String pass) throws SignException ;

    ResponseEntity<String> signFileByProfile(String profile, MultipartFile file, String pin);

    Path signFileByProfile(String profile, Path file, String pin) throws SignException;

    @Deprecated
    ResponseEntity<byte[]> signFileAtt(MultipartFile dataFile, MultipartFile certFile, MultipartFile keyFile);

    Path signFileAtt(Path data, String users_certs, String pass) throws SignException;

    ResponseEntity<byte[]> signFileAttByProfile(String profile, MultipartFile file, String pin);

    Path signFileAttByProfile(String profile, Path file, String pin) throws SignException;

    @Deprecated
    Result signAndEncryptFilesOnAbonents(MultipartFile dataFile, MultipartFile certFile, String certFileName, String certPass, String[] recipients);

    @Deprecated
    ResponseEntity<byte[]> signAndEncryptFilesOnAbonentsArchive(MultipartFile dataFile, MultipartFile certFile, String[] recipients, MultipartFile keyFile, boolean encryptedDataFilesByOneCert, boolean toArchive);

    /**
     * The booleans run encryptedDataFilesByOneCert, then toArchive, then useOpenData. The profile
     * Path variant below takes toArchive before encryptedDataFilesByOneCert, so arguments copied
     * between the two must be reordered; swapped booleans still compile.
     */
    Path signAndEncryptFilesOnAbonentsArchive(String user_cert, String user_pin, String[] recipients, Path file, boolean encryptedDataFilesByOneCert, boolean toArchive, boolean useOpenData) throws EncryptionException;

    @Deprecated
    Result signAndEncryptFilesOnAbonentsByProfile(String profile, String pin, String value, String[] recipientsArray, boolean all, boolean systemSubject);

    /**
     * In this upload variant toArchive comes before encryptedDataFilesByOneCert, the reverse of
     * the deprecated upload variant above, and the pin is the last argument.
     */
    ResponseEntity<byte[]> signAndEncryptFilesOnAbonentsByProfileArchive(String profile, String[] recipients, MultipartFile file, boolean toArchive, boolean encryptedDataFilesByOneCert, String pin);

    Path signAndEncryptFilesOnAbonentsByProfileArchive(String profile, String[] recipients, Path file, boolean toArchive, boolean encryptedDataFilesByOneCert, boolean useOpenData, String pin) throws EncryptionException;

    @Deprecated
    ResponseEntity<byte[]> encryptFileOnAbonents(MultipartFile to_encrypt, String[] recipients, MultipartFile certFile, MultipartFile keyFile, boolean on_array);

    /**
     * The sender's certificate and pin come first here, while encryptFileByProfile takes the
     * recipients before the file and puts the pin last.
     */
    Path encryptFile(String users_certs, String pin, String[] recipientsArray, Path inputFile, boolean on_array) throws EncryptionException;

    /**
     * Unlike its Path counterpart below, this upload variant takes no pin parameter.
     */
    ResponseEntity<byte[]> encryptFileOnAbonentsByProfile(String profile, MultipartFile file, String[] recipients, boolean on_array);

    Path encryptFileByProfile(String profile, String[] recipients, Path toEncrypt, boolean on_array, String pin) throws EncryptionException;

    @Deprecated
    ResponseEntity<byte[]> decryptFile(MultipartFile to_decrypt, MultipartFile certFile, MultipartFile keyFile);

    /**
     * Both certificate and key are passed as path strings, and the encrypted input is the first
     * argument.
     */
    Path decryptFile(Path fileToDecrypt, String userCertPath, String userKeyPath) throws DecryptionException;

    ResponseEntity<byte[]> decryptFileByProfile(String profile, MultipartFile file, String pin);

    Path decryptFileByProfile(String profile, Path file, String pin) throws DecryptionException;

    @Deprecated
    ResponseEntity<byte[]> decryptFilePath(MultipartFile to_decrypt, String certFile, String keyFile);

    /**
     * The parameter names differ from decryptFile, but the order of data, certificate and key is
     * the same.
     */
    Path decryptFilePath(Path to_decrypt, String userMy_certs, String keyFile) throws DecryptionException;

    @Deprecated
    Result signaturaInitCheckCert(SignaturaSystemCertsPaths systemCertsPaths);

    Result signaturaInitCheckProfile(String profile, String pin);

    /**
     * The pin arrives as an uploaded MultipartFile part rather than as a String.
     */
    @Deprecated
    ResponseEntity<Object[]> getCertificates(MultipartFile certificate, MultipartFile pin);

    @Deprecated
    ResponseEntity<String[]> getUniqueSubjectsByCertFiles(MultipartFile certificate, MultipartFile pin);

    /**
     * Takes only the profile, whereas getUniqueSubjectsByProfile below also needs the pin.
     */
    ResponseEntity<Object[]> getCertificatesByProfile(String profile);

    ResponseEntity<String[]> getUniqueSubjectsByProfile(String profile, String pin);

    @Deprecated
    ResponseEntity<Object> getMyCertificateInfo(MultipartFile certificate, MultipartFile pin);

    ResponseEntity<Object> getMyCertificateInfoByProfile(String profile, String pin);

    @Deprecated
    Result checkSig(MultipartFile dataFile, MultipartFile sig, MultipartFile public_key, MultipartFile pass);

    /**
     * The key material and pass come before the data and signature paths, while the profile
     * overload puts the pin last.
     */
    Result checkSig(String public_key, String pass, Path dataFile, Path sig);

    /**
     * The upload profile variant takes no pin, unlike the Path overload that follows.
     */
    Result checkSigByProfile(String profile, MultipartFile dataFile, MultipartFile sig);

    Result checkSigByProfile(String profile, Path dataFile, Path sig, String pin);

    @Deprecated
    ResponseEntity<byte[]> checkSigAtt(MultipartFile dataFile, MultipartFile certFile, MultipartFile keyFile, boolean withAuthAttributes);

    /**
     * Returns a Path and throws SignException, unlike the profile overloads above that wrap bytes
     * in a ResponseEntity.
     */
    Path checkSigAtt2(Path data, String public_key, String pass) throws SignException;

    /**
     * This overload and the next differ only in the type of the third argument, so passing an
     * untyped null there is ambiguous and will not compile.
     */
    ResponseEntity<byte[]> checkSigAttByProfile(String profile, String pin, MultipartFile dataFile, boolean withAuthAttributes);

    ResponseEntity<byte[]> checkSigAttByProfile(String profile, String pin, Path dataFile, boolean withAuthAttributes);

    Path checkSigAttByProfile2(String profile, Path data, String pin) throws SignException;

    /**
     * Takes a subject string and returns the outcome as a Result rather than a transformed string.
     */
    Result normalizeAndCannonicalize(String subject);

    Result getAllProfiles();

    /**
     * Returns the recipients the encrypted data was enciphered for.
     */
    Result getRecipientsOfEncryptedData(String profile, String pin, MultipartFile to_decrypt_info);
}
