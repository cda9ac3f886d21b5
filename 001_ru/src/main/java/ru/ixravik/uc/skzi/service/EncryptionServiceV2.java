package ru.ixravik.uc.skzi.service;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.skzi.model.DecryptParamsDto;
import ru.ixravik.uc.skzi.model.DecryptParamsProfileDto;
import ru.ixravik.uc.skzi.model.Result;
import ru.ixravik.uc.skzi.model.SignaturaSystemCertsPaths;

/**
 * Интерфейс сервиса шифрования
 */
public interface EncryptionServiceV2 {

    /**
     * @param inputFile  входной файл для подписи.
     * @param personCert персональный сетификат
     * @param abonentCert сертификат абонента
     * @return данные ответа
     */
    ResponseEntity<String> signFile(MultipartFile inputFile, MultipartFile personCert, MultipartFile abonentCert);
    /**
     * Takes a profile name in place of the personCert and abonentCert uploads of signFile.
     */
    ResponseEntity<String> signFileByProfile(String profileName, MultipartFile inputFile);

    /**
     * @param file          файл для шифрования
     * @param signFile      файл формата tk
     * @param isActiveTk    признак действия.
     * @param isActiveCheck признак проверки
     * @param abonentCerts  сертификаты абонентов
     * @return результат выполнения операции
     */
    Result signAndEncryptFilesOnAbonents(MultipartFile file, MultipartFile signFile, String isActiveTk, String isActiveCheck, String[] abonentCerts);

    /**
     * Profile variant; takes neither the file nor signFile, only the profile name and flags.
     */
    Result signAndEncryptFilesOnAbonentsByProfile(String profileName, String isActiveTk, String isActiveCheck, String[] abonentCerts);

    /**
     * @param file         файл для шифрования
     * @param abonentCerts сертификаты абонентов
     * @param signFile     файл tk
     * @param personCert   персональный сертификат
     * @return данные ответа
     */
    ResponseEntity<byte[]> encryptFileOnAbonents(MultipartFile file, String[] abonentCerts, MultipartFile signFile, MultipartFile personCert);
    /**
     * Profile variant of encryptFileOnAbonents; the signFile and personCert uploads are replaced
     * by profileName.
     */
    ResponseEntity<byte[]> encryptFileOnAbonentsByProfile(String profileName, MultipartFile file, String[] abonentCerts);

    /**
     * @param inputFile файл для расшифрования
     * @param signFile файл расшифрования
     * @param abonentCert сертификат абонента
     * @return данные ответа
     */
    ResponseEntity<byte[]> decryptFile(MultipartFile inputFile, MultipartFile signFile, MultipartFile abonentCert);
    /**
     * Profile variant of decryptFile; only the encrypted file is uploaded.
     */
    ResponseEntity<byte[]> decryptFileByProfile(String profileName, MultipartFile file);

    /**
     * @param paramsDto набор данных для работы расшифровки
     * @return данные ответа
     */
    ResponseEntity<byte[]> decryptFilePath(DecryptParamsDto paramsDto);

    /**
     * Profile counterpart of decryptFilePath, taking its parameters in a profile-specific DTO.
     */
    ResponseEntity<byte[]> decryptFilePathByProfile(DecryptParamsProfileDto decryptParamsProfileDto);

    /**
     * Takes certificate paths, not uploaded files.
     */
    Result signaturaInitCheckCert(SignaturaSystemCertsPaths certsPath);

    Result signaturaInitCheckProfile(String profile);

    ResponseEntity<Object[]> getCertificates(MultipartFile personalCert, MultipartFile abonentCert);
    ResponseEntity<Object[]> getCertificatesByProfile(String profileName);

    ResponseEntity<Object> getMyCertificateInfo(MultipartFile signFile, MultipartFile personalCert);
    ResponseEntity<Object> getMyCertificateInfoByProfile(String profileName);

    Result getCheckSig(MultipartFile file, MultipartFile certFile, MultipartFile abonentSigFile, MultipartFile personalSigFile);
    /**
     * Unlike getCheckSig, takes no file or personalSigFile, only profileName and two uploads.
     */
    Result getCheckSigByProfile(String profileName, MultipartFile certFile, MultipartFile abonentSigFile);

    Result normalizeAndCannonicalize(String payload);

    Result getAllProfiles();
}
