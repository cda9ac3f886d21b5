/*
 * Spring REST controller, mounted under the "skzi_old_version" path and hidden from Swagger by
 * @ApiIgnore, that exposes signing, encryption, decryption, signature-checking and
 * certificate-lookup endpoints selected by a profile name and an optional PIN. Every endpoint that
 * receives a file, except recipients-of-encrypted-data, first writes the upload to a temporary
 * directory, generates a random UUID, enqueues an operation on QueueServiceImpl under that UUID
 * with the absolute file path, then asks the queue for the result under the same UUID. The
 * remaining endpoints call EncryptionService directly and return its result unchanged. The two
 * injected services are the only state the handlers share.
 */
package ru.ixravik.uc.skzi.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.skzi.exceptions.SaveMultipartFileToTmpDirException;
import ru.ixravik.uc.skzi.model.CryptOperEnum;
import ru.ixravik.uc.skzi.model.Result;
import ru.ixravik.uc.skzi.service.EncryptionService;
import ru.ixravik.uc.skzi.service.QueueServiceImpl;
import ru.ixravik.uc.skzi.utils.Utils;

import springfox.documentation.annotations.ApiIgnore;

/**
 * REST-контроллер для операций с файлами
 */
@Api
@Deprecated
@ApiIgnore
@RestController
@RequestMapping("skzi_old_version")
public class EncryptionControllerOld {

    /**
     * Shared by every handler; each request logs its route and non-secret parameters, never the
     * PIN.
     */
    private static final Logger log = LoggerFactory.getLogger(EncryptionControllerOld.class);

    /**
     * Handles the direct, non-queued calls: the profile init check, subject, certificate and
     * profile listings, and recipient lookup.
     */
    @Autowired
    private EncryptionService encryptionService;
    /**
     * Carries each file operation: addOper registers work under a GUID and getResultRE or
     * getResult later returns what was produced for that GUID.
     */
    @Autowired
    private QueueServiceImpl queueService;

    /**
     * Detached signature: the signature is returned apart from the signed data, so the byte result
     * is turned into a String response by toStringResponseEntity.
     */
    @ApiOperation(value = "Генерация ЭЦП для файла. Отсоединенная подпись. Инициализация по имени профиля.")
    @PostMapping(value = "sign-file-by-profile")
    public ResponseEntity<String> signFileByProfile(@RequestParam(value = "profileName") String profileName,
                                                    @RequestParam(value = "pinCode", required = false) String pinCode,
                                                    @RequestParam(value = "file") MultipartFile file)
            throws SaveMultipartFileToTmpDirException
    {
        log.info("POST skzi/sign-file-by-profile: profileName={}", profileName);
        // The queue works on file paths, not streams, so the upload must be on disk before
        // addOper; a failure to save surfaces as SaveMultipartFileToTmpDirException and nothing is
        // enqueued.
        Path filePath = Utils.saveMultipartFileToTmpDir(file).toAbsolutePath();
        // A fresh random UUID per request keys this operation, so concurrent requests do not read
        // each other's results.
        String guid = UUID.randomUUID().toString();
        // The two null path or option slots before pinCode are unused for this operation; pinCode
        // may be null because the parameter is optional.
        queueService.addOper(guid, CryptOperEnum.SIG, filePath.toString(), null, true, profileName, null, null, pinCode);
        // Must use the same guid as addOper above; a different value would look up an unrelated or
        // missing result.
        return queueService.toStringResponseEntity(queueService.getResultRE(guid));
    }

    /**
     * Attached signature: the result holds the data together with its signature, so the raw bytes
     * are returned without conversion to String.
     */
    @ApiOperation(value = "Подписание файла. Совмещенная подпись. Инициализация по имени профиля.")
    @PostMapping(value = "sign-file-att-by-profile")
    public ResponseEntity<byte[]> signFileAttByProfile(@RequestParam(value = "profileName") String profileName,
                                                    @RequestParam(value = "pinCode", required = false) String pinCode,
                                                    @RequestParam(value = "file") MultipartFile file)
            throws SaveMultipartFileToTmpDirException
    {
        log.info("POST skzi/sign-file-att-by-profile: profileName={}", profileName);
        Path filePath = Utils.saveMultipartFileToTmpDir(file).toAbsolutePath();
        String guid = UUID.randomUUID().toString();
        // SIG_ATT differs from the detached call above only in the operation type; the arguments
        // are otherwise identical.
        queueService.addOper(guid, CryptOperEnum.SIG_ATT, filePath.toString(), null, true, profileName, null, null, pinCode);
        return queueService.getResultRE(guid);
    }

    /**
     * The uploaded archive is processed as a whole; sign, sigAtt and encFirst are required flags
     * handed to the queue, and the abonent list comes from prepareAbonentsArray.
     */
    @ApiOperation(value = "Подписание и шифрование файлов на абонента. Файлы передаются в архиве. Инициализация по имени профиля.",
            response = Result.class)
    @PostMapping(value = "sign-and-encrypt-on-abonents-by-profile-archive")
    public ResponseEntity<byte[]> signAndEncryptFilesByProfileArchive(@RequestParam(value = "profileName") String profileName,
                                                                      @RequestParam(value = "pinCode", required = false) String pinCode,
                                                                      @RequestParam(value = "abonents") String abonents,
                                                                      @RequestParam(value = "archive") MultipartFile archive,
                                                                      @RequestParam(value = "sign") boolean sign,
                                                                      @RequestParam(value = "sigAtt") boolean sigAtt,
                                                                      @RequestParam(value = "encFirst") boolean encFirst)
            throws SaveMultipartFileToTmpDirException
    {

        log.info("POST skzi/sign-and-encrypt-on-abonents-by-profile-archive: profileName={}, abonents={}, sign={}, sigAtt={}, encFirst={}",
                profileName, abonents, sign, sigAtt, encFirst);
        Path fileDataPath = Utils.saveMultipartFileToTmpDir(archive).toAbsolutePath();
        String guid = UUID.randomUUID().toString();
        // This addOper overload takes the abonent array and the three flags between the profile
        // arguments and pinCode, so their order must match that signature.
        queueService.addOper(guid, CryptOperEnum.ENC_SIG, fileDataPath.toString(), null, true, profileName, null, null,
                prepareAbonentsArray(abonents), sign, sigAtt, encFirst, pinCode);
        return queueService.getResultRE(guid);
    }

    /**
     * gzip defaults to false when absent, so callers that omit it get plain encryption on the
     * listed abonents.
     */
    @ApiOperation(value = "Шифрование файла на абонента. Инициализация по имени профиля. Инициализация по имени профиля.",
            response = Result.class)
    @PostMapping(value = "encrypt-file-on-abonents-by-profile")
    public ResponseEntity<byte[]> encryptFileOnAbonentByProfile(@RequestParam(value = "profileName") String profileName,
                                                                @RequestParam(value = "pinCode", required = false) String pinCode,
                                                                @RequestParam(value = "file") MultipartFile file,
                                                                @RequestParam(value = "abonents") String abonents,
                                                                @RequestParam(value = "gzip", required = false, defaultValue = "false") Boolean gzip)
            throws SaveMultipartFileToTmpDirException
    {
        log.info("POST skzi/encrypt-file-on-abonents-by-profile: profile={}, abonents={}, gzip={}", profileName, abonents, gzip);
        Path fileDataPath = Utils.saveMultipartFileToTmpDir(file).toAbsolutePath();
        String guid = UUID.randomUUID().toString();
        // An empty or undecodable abonents string becomes an empty array rather than null, so the
        // queue always receives an array.
        queueService.addOper(guid, CryptOperEnum.ENCRYPT, fileDataPath.toString(), null, true, profileName, null, null,
                prepareAbonentsArray(abonents), gzip, pinCode);
        return queueService.getResultRE(guid);
    }

    /**
     * Decryption needs only the encrypted file and the profile; the result bytes are returned
     * as-is.
     */
    @ApiOperation(value = "Расшифрование файла. Принимает на вход профиль Сигнатуры. Инициализация по имени профиля.",
            response = Result.class)
    @PostMapping(value = "decrypt-file-by-profile")
    public ResponseEntity<byte[]> decryptFileByProfile(@RequestParam(value = "profileName") String profileName,
                                                       @RequestParam(value = "pinCode", required = false) String pinCode,
                                                       @RequestParam(value = "file") MultipartFile file)
            throws SaveMultipartFileToTmpDirException
    {
        log.info("POST skzi/decrypt-file-by-profile: profileName={}", profileName);
        Path fileDataPath = Utils.saveMultipartFileToTmpDir(file).toAbsolutePath();
        String guid = UUID.randomUUID().toString();
        queueService.addOper(guid, CryptOperEnum.DECRYPT, fileDataPath.toString(), null, true, profileName, null, null, pinCode);
        return queueService.getResultRE(guid);
    }

    /**
     * Runs synchronously through EncryptionService instead of the queue, returning a Result object
     * rather than a ResponseEntity.
     */
    @ApiOperation(value = "Проверка доступности справочников сертификатов путем инициализации СКАД Сигнатура. Инициализация по имени профиля.",
            response = Result.class)
    @PostMapping(value = "signatura-init-check-by-profile")
    public Result signaturaInitCheckCertByProfile(@RequestParam(value = "profileName") String profileName,
                                                @RequestParam(value = "pinCode", required = false) String pinCode)
    {
        // Only this endpoint URL-decodes the profile name; with URLDecoder, "My%20Profile" and
        // "My+Profile" both become "My Profile", and the decoded name is what gets logged and
        // used.
        String decodedProfileName = URLDecoder.decode(profileName, StandardCharsets.UTF_8);
        log.info("POST skzi/signatura-init-check-by-profile: decodedProfileName={}", decodedProfileName);
        return encryptionService.signaturaInitCheckProfile(decodedProfileName, pinCode);
    }

    /**
     * Takes the profile name as received, without URL decoding.
     */
    @ApiOperation(value = "Уникальные владельцы (certificate_t.subject) действующих сертификатов.",
            notes = "Входной параметр: имя профиля Сигнатура")
    @PostMapping(value = "unique-subjects-by-profile")
    public ResponseEntity<String[]> getUniqueSubjectsByProfile(@RequestParam(value = "profileName") String profileName,
                                                               @RequestParam(value = "pinCode", required = false) String pinCode) {
        log.info("GET skzi/unique-subjects-by-profile: profileName={}", profileName);
        // The service builds the whole ResponseEntity, including status, so the controller adds
        // nothing.
        return encryptionService.getUniqueSubjectsByProfile(profileName, pinCode);
    }

    /**
     * Like the subjects endpoint, this returns the service's ResponseEntity directly.
     */
    @ApiOperation(value = "Получение информации о личном (рабочем) сертификате. Инициализация по имени профиля.")
    @PostMapping(value = "my-certificate-by-profile")
    public ResponseEntity<Object> getMyCertificateByProfile(@RequestParam(value = "profileName") String profileName,
                                                            @RequestParam(value = "pinCode", required = false) String pinCode) {
        log.info("POST skzi/my-certificate-by-profile: profileName={}", profileName);
        return encryptionService.getMyCertificateInfoByProfile(profileName, pinCode);
    }

    /**
     * Checks a detached signature, so two uploads are needed: the data and its signature, saved to
     * separate temporary files.
     */
    @ApiOperation(value = "Проверка отсоединенной ЭП файла. Инициализация по имени профиля Сигнатуры.")
    @PostMapping(value = "check-signature-by-profile")
    public Result checkSigByProfile(@RequestParam(value = "profileName") String profileName,
                                    @RequestParam(value = "pinCode", required = false) String pinCode,
                                    @RequestParam(value = "fileData") MultipartFile fileData,
                                    @RequestParam(value = "fileSign") MultipartFile fileSign)
            throws SaveMultipartFileToTmpDirException
    {
        log.info("POST skzi/check-signature-by-profile: profileName={}", profileName);
        Path fileDataPath = Utils.saveMultipartFileToTmpDir(fileData).toAbsolutePath();
        // The signature path fills the second path slot of addOper, which the other single-file
        // operations leave null.
        Path fileSigPath = Utils.saveMultipartFileToTmpDir(fileSign).toAbsolutePath();
        String guid = UUID.randomUUID().toString();
        queueService.addOper(guid, CryptOperEnum.CHECK_SIG, fileDataPath.toString(), fileSigPath.toString(), true, profileName, null, null, pinCode);
        // getResult, not getResultRE, because the handler returns a Result object instead of raw
        // bytes.
        return queueService.getResult(guid);
    }

    /**
     * deleteSig defaults to false when absent.
     */
    @ApiOperation(value = "Проверка присоединенной ЭП файла. Инициализация по имени профиля Сигнатуры.")
    @PostMapping(value = "check-sig-att-by-profile")
    public ResponseEntity<byte[]> checkSigAttByProfile(@RequestParam(value = "profileName") String profileName,
                                                       @RequestParam(value = "pinCode", required = false) String pinCode,
                                                       @RequestParam(value = "signedFile") MultipartFile signedFile,
                                                       @RequestParam(value = "deleteSig", required = false, defaultValue = "false") Boolean deleteSig)
            throws SaveMultipartFileToTmpDirException
    {
        log.info("POST skzi/check-sig-att-by-profile: profileName={}, deleteSig={}", profileName, deleteSig);
        Path fileDataPath = Utils.saveMultipartFileToTmpDir(signedFile).toAbsolutePath();
        String guid = UUID.randomUUID().toString();
        // deleteSig is logged above but not included in this addOper call.
        queueService.addOper(guid, CryptOperEnum.CHECK_SIG_ATT, fileDataPath.toString(), null, true, profileName, null, null, pinCode);
        return queueService.getResultRE(guid);
    }

    /**
     * The only GET-only handler; it takes no parameters and lists the profiles known to
     * EncryptionService.
     */
    @GetMapping(value = "all-profiles")
    public Result getAllProfiles() {
        log.info("POST skzi/all-profiles");
        return encryptionService.getAllProfiles();
    }

    /**
     * Accepts GET and POST; the upload is handed to the service as a MultipartFile without a
     * temporary copy or queue entry.
     */
    @ApiOperation(value = "Получить серийные номера сертификатов получателей по зашифрованным данным")
    @RequestMapping(value = "recipients-of-encrypted-data", method = {RequestMethod.GET, RequestMethod.POST})
    public Result getRecipientsOfEncryptedData(@RequestParam(value = "profileName") String profileName,
                                               @RequestParam(value = "pinCode", required = false) String pinCode,
                                               @RequestParam(value = "fileData") MultipartFile fileData)
    {
        log.info("POST skzi/recipients-of-encrypted-data: profileName={}", profileName);
        return encryptionService.getRecipientsOfEncryptedData(profileName, pinCode, fileData);
    }

    /**
     * Turns the raw abonents parameter into trimmed entries for the queue; it returns an empty
     * array, never null, when there is nothing to use.
     */
    private String[] prepareAbonentsArray(String abonents) {
        // isEmpty is true for both null and "", so a missing or blank parameter skips decoding.
        if (StringUtils.isEmpty(abonents))
            return new String[0];
        String s = Utils.decodeResponse(abonents);
        // A null from decodeResponse is treated like empty input instead of causing a
        // NullPointerException on split.
        if (s == null)
            return new String[0];
        // ";" is the separator. For a decoded " A ; B;;C;", split gives [" A ", " B", "", "C"]:
        // the inner empty entry stays, but String.split drops trailing empty strings.
        String[] abonentsArray = s.split(";");
        for (int i = 0; i < abonentsArray.length; i++) {
            // Trimming in place turns [" A ", " B", "", "C"] into ["A", "B", "", "C"], and each
            // entry is logged after trimming.
            abonentsArray[i] = abonentsArray[i].trim();
            log.info(abonentsArray[i]);
        }
        return abonentsArray;
    }

}
