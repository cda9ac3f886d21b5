package ru.ixravik.uc.skzi.service;

import java.nio.file.Path;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.skzi.exceptions.DecryptionException;
import ru.ixravik.uc.skzi.exceptions.EncryptionException;
import ru.ixravik.uc.skzi.exceptions.SignException;
import ru.ixravik.uc.skzi.exceptions.SkziOperationException;
import ru.ixravik.uc.skzi.model.CryptoOrderAdapter;
import ru.ixravik.uc.skzi.model.FileResult;
import ru.ixravik.uc.skzi.model.KeyInfoDto;
import ru.ixravik.uc.skzi.model.Result;

public interface SessionService {

    Result initProfile(String profile, String accessCode);

    /**
     * Unlike initProfile, failure here comes as a declared SkziOperationException, because the
     * return type carries key details rather than a Result.
     */
    KeyInfoDto initProfileAndReturnAllInfo(String profile, String accessCode) throws SkziOperationException;

    Result uninitProfile(String profile);

    Result uninitAllProfiles();

    /**
     * Returns a ResponseEntity, so the implementation picks the HTTP status as well as the body.
     */
    ResponseEntity<String[]> getUniqueSubjects(String profile, String accessCode);

    ResponseEntity<Object> getWorkingCertificateInfo(String profile, String accessCode);

    Result getAllProfiles();

    /**
     * Returns a Path for the result, whereas signFileAttAtomic below returns nothing.
     */
    Path signFileAtt(String profileName, Path file, String accessCode) throws SignException;

    void signFileAttAtomic(String profileName, Path file, String accessCode) throws SignException;

    Path checkSigAtt(String profileName, Path file, String accessCode) throws SignException;

    void checkSigAttAtomic(String profileName, Path filePath, String accessCode) throws SignException;

    /**
     * Подпись присоединённой подписью несколько файлов
     * @param profileName имя профиля
     * @param file архив с файлами
     * @param accessCode ПИН-код
     * @return архив с файлами и подписями
     */
    Path signFile(String profileName, Path file, String accessCode) throws SignException;

    /**
     * The signature arrives as a separate sigFile, and the outcome is a Result rather than an
     * exception.
     */
    Result checkSig(String profile, Path file, Path sigFile, String accessCode);

    /**
     * Three booleans in a row set extension and archive handling, so argument order matters at
     * call sites.
     */
    Path signAndEncryptFilesArchive(String profileName, String[] certThumbs, Path file, boolean incSignedExt, boolean incEncryptedExt, boolean isHueArj, String accessCode) throws EncryptionException;

    Path encryptFile(String profileName, String[] certThumbs, Path file, boolean isBinary, String accessCode) throws EncryptionException;

    /**
     * @param profileName имя профиля
     * @param file        файл для расшифровки
     * @param accessCode  ПИН-код
     * @return расшифрованный файл
     * @throws DecryptionException при ошибке расшифровки
     */
    Path decryptFile(String profileName, Path file, String accessCode) throws DecryptionException;

    /**
     * Shows which recipients were used to encrypt the given file
     */
    Result defineRecipientsOfEncryptedData(String profile, String accessCode, Path file);


    /**
     * Вспомогательный метод для конвертирования строки в base64
     * @param data строка
     * @return строка, представленная в виде base64
     */
    String toBase64(String data);


    /**
     * Выполняет список заданий на работу с данными и подписью файла
     */
    FileResult doCryptoOrders(MultipartFile inputFile, List<CryptoOrderAdapter> orders, List<CryptoOrderAdapter> specialOrders);

    /**
     * Declares plain Exception, so callers must catch or rethrow any checked exception.
     */
    Path doCryptoOrdersPath(Path file, String profileName, List<CryptoOrderAdapter> orders, List<CryptoOrderAdapter> specialOrders) throws Exception;

    boolean isArjOrMultipartArj(Path file);
}
