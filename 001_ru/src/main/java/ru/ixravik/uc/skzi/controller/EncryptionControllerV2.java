/*
 * Exposes the skzi/v2 REST routes for signing, encrypting, decrypting, checking signatures,
 * listing certificates and canonicalizing XML. Each route logs one line and hands its inputs to
 * the injected EncryptionServiceV2. Most operations come in pairs: one variant takes the personal
 * and public certificate files as multipart uploads on every request, and the other names a
 * profile with profileName. Multi-recipient routes split a semicolon-separated abonents string
 * into an array, and path strings pass through Utils.decodeResponse before reaching the service.
 * Whatever ResponseEntity or Result the service builds is returned unchanged, so status codes and
 * bodies are decided there.
 */
package ru.ixravik.uc.skzi.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.skzi.model.DecryptParamsDto;
import ru.ixravik.uc.skzi.model.DecryptParamsProfileDto;
import ru.ixravik.uc.skzi.model.Result;
import ru.ixravik.uc.skzi.model.SignaturaSystemCertsPaths;
import ru.ixravik.uc.skzi.service.EncryptionServiceV2;
import ru.ixravik.uc.skzi.utils.Utils;

@Api
@RestController
@RequestMapping("skzi/v2")
public class EncryptionControllerV2 {
    /**
     * Shared static logger. Each handler writes one info line naming its route before delegating,
     * and the multi-abonent handlers also log every entry after splitting.
     */
    private final static Logger log = LoggerFactory.getLogger(EncryptionControllerV2.class);

    /**
     * Field-injected by Spring. All real work happens in this service, and every handler depends
     * on it being present when a request arrives.
     */
    @Autowired
    EncryptionServiceV2 encryptionServiceV2;

    @ApiOperation(value = "Подписание файла. Генерация ЭЦП.", response = Result.class)
    @PostMapping("sign-file")
    public ResponseEntity<String> signFile(@RequestParam("file") MultipartFile file,
                                           @RequestParam("personalCert") MultipartFile personalCert,
                                           @RequestParam("publicCert") MultipartFile publicCert) {
        log.info("POST skzi/v2/sign-file");
        return encryptionServiceV2.signFile(file, personalCert, publicCert);
    }

    /**
     * Profile variant of sign-file: the profile name replaces the two uploaded certificate files,
     * so only the data file is sent.
     */
    @ApiOperation(value = "Генерация ЭЦП для файла. Инициализация по имени профиля.")
    @PostMapping("sign-file-by-profile")
    public ResponseEntity<String> signFileByProfile(@RequestParam("profileName") String profileName,
                                                    @RequestParam("file") MultipartFile file) {
        log.info("POST skzi/v2/sign-file-by-profile");
        return encryptionServiceV2.signFileByProfile(profileName, file);
    }

    /**
     * Single-recipient form. The abonent is wrapped in a one-element array and sent to the same
     * service method as the multi-recipient route, so a value such as "11;22" is not split here
     * and reaches the service as one entry.
     */
    @ApiOperation(value = "Подписание и шифрование файлов на абонента.", response = Result.class)
    @PostMapping("sign-and-encrypt-on-abonent")
    public Result signAndEncryptFiles(@RequestParam("personalCert") MultipartFile personalCert,
                                      @RequestParam("publicCert") MultipartFile publicCert,
                                      @RequestParam("pathFrom") String pathFrom,
                                      @RequestParam("pathTo") String pathTo,
                                      @RequestParam("abonent") String abonent) {
        log.info("POST skzi/v2/sign-and-encrypt-on-abonent: abonent={}", abonent);
        return encryptionServiceV2.signAndEncryptFilesOnAbonents(personalCert, publicCert,
                Utils.decodeResponse(pathFrom), Utils.decodeResponse(pathTo), new String[]{abonent});
    }

    @ApiOperation(value = "Подписание и шифрование файлов на абонента.",
            notes = "в параметре abonents номера сертификатов разделены точкой с запятой",
            response = Result.class)
    @PostMapping("sign-and-encrypt-on-abonents")
    public Result signAndEncryptFilesOnAbonents(@RequestParam("personalCert") MultipartFile personalCert,
                                                @RequestParam("publicCert") MultipartFile publicCert,
                                                @RequestParam("pathFrom") String pathFrom,
                                                @RequestParam("pathTo") String pathTo,
                                                @RequestParam("abonents") String abonents) {
        log.info("POST skzi/v2/sign-and-encrypt-on-abonents: abonents={}", abonents);
        // String.split drops trailing empty strings but keeps leading and inner ones. "11;22;"
        // gives [11, 22], ";11" gives ["", 11], and an empty parameter gives one empty entry; all
        // of these go to the service as they are.
        String[] abonentsArray = abonents.split(";");
        for (String s : abonentsArray) {
            log.info(s);
        }

        // The whole array goes to the service together with both decoded paths; nothing here
        // filters empty or duplicate entries.
        return encryptionServiceV2.signAndEncryptFilesOnAbonents(personalCert, publicCert,
                Utils.decodeResponse(pathFrom), Utils.decodeResponse(pathTo), abonentsArray);
    }

    @ApiOperation(value = "Подписание и шифрование файлов на абонента. Инициализация по имени профиля.",
            response = Result.class)
    @PostMapping("sign-and-encrypt-on-abonents-by-profile")
    public Result signAndEncryptFilesByProfile(@RequestParam("profileName") String profileName,
                                               @RequestParam("pathFrom") String pathFrom,
                                               @RequestParam("pathTo") String pathTo,
                                               @RequestParam("abonents") String abonents) {
        // pathFrom and pathTo are logged in their raw, still-encoded form; they are decoded only
        // in the service call below.
        log.info("POST skzi/v2/sign-and-encrypt-on-abonents-by-profile: abonents={}, pathFrom={}, pathTo={}, abonent={}",
                abonents, pathFrom, pathTo, abonents);
        // Split the same way as in signAndEncryptFilesOnAbonents, so the same empty-entry rules
        // apply.
        String[] abonentsArray = abonents.split(";");
        for (String s : abonentsArray) {
            log.info(s);
        }

        return encryptionServiceV2.signAndEncryptFilesOnAbonentsByProfile(profileName, Utils.decodeResponse(pathFrom),
                Utils.decodeResponse(pathTo), abonentsArray);
    }

    /**
     * The abonent is wrapped in a one-element array, so the file goes through the same
     * multi-recipient encryption method. The service's byte-array response is returned as it
     * comes.
     */
    @ApiOperation(value = "Шифрование файла на абонента", response = Result.class)
    @PostMapping("encrypt-file-on-abonent")
    public ResponseEntity<byte[]> encryptFileOnAbonent(@RequestParam("file") MultipartFile file,
                                                       @RequestParam("abonent") String abonent,
                                                       @RequestParam("personalCert") MultipartFile personalCert,
                                                       @RequestParam("publicCert") MultipartFile publicCert) {
        log.info("POST skzi/v2/encrypt-file-on-abonent: abonent={}", abonent);
        return encryptionServiceV2.encryptFileOnAbonents(file, new String[]{abonent}, personalCert, publicCert);
    }

    /**
     * This overloads encryptFileOnAbonent. Java resolves the overload by parameter list, while
     * Spring routes requests to it by its mapping path.
     */
    @ApiOperation(value = "Шифрование файла на абонента. " +
            "Инициализация по имени профиля. " +
            "Инициализация по имени профиля.", response = Result.class)
    @PostMapping("encrypt-file-on-abonents-by-profile")
    public ResponseEntity<byte[]> encryptFileOnAbonent(@RequestParam("profileName") String profileName,
                                                       @RequestParam("file") MultipartFile file,
                                                       @RequestParam("abonents") String abonents) {
        log.info("POST skzi/v2/encrypt-file-on-abonents-by-profile: abonents={}", abonents);
        // Recipients are split on semicolons with the same rules as above. No path decoding
        // happens here because the file arrives as an upload.
        String[] abonentsArray = abonents.split(";");
        for (String s : abonentsArray) {
            log.info(s);
        }
        return encryptionServiceV2.encryptFileOnAbonentsByProfile(profileName, file, abonentsArray);
    }

    /**
     * Decrypts an uploaded file with uploaded certificate files. The bytes and the status both
     * come from the service's ResponseEntity.
     */
    @ApiOperation(value = "Расшифрование файла. Файлы сертификатов.", response = Result.class)
    @PostMapping("decrypt-file")
    public ResponseEntity<byte[]> decryptFile(@RequestParam("file") MultipartFile file,
                                              @RequestParam("personalCert") MultipartFile personalCert,
                                              @RequestParam("publicCert") MultipartFile publicCert) {
        log.info("POST skzi/v2/decrypt-file");
        return encryptionServiceV2.decryptFile(file, personalCert, publicCert);
    }

    @ApiOperation(value = "Расшифрование файла. Файлы сертификатов. Инициализация по имени профиля.",
            response = Result.class)
    @PostMapping("decrypt-file-by-profile")
    public ResponseEntity<byte[]> decryptFileByProfile(@RequestParam("profileName") String profileName,
                                                       @RequestParam("file") MultipartFile file) {
        log.info("POST skzi/v2/decrypt-file-by-profile");
        return encryptionServiceV2.decryptFileByProfile(profileName, file);
    }

    /**
     * The certificate locations arrive as a JSON body mapped to DecryptParamsDto rather than as
     * multipart uploads, so the client sends paths rather than file contents.
     */
    @ApiOperation(value = "Расшифрование файла. Пути к файлам сертификатов", response = Result.class)
    @PostMapping("decrypt-file-path")
    public ResponseEntity<byte[]> decryptFilePath(@RequestBody DecryptParamsDto decryptParamsDto) {
        log.info("POST skzi/v2/decrypt-file-path");
        return encryptionServiceV2.decryptFilePath(decryptParamsDto);
    }

    /**
     * Profile form of decrypt-file-path. The request body is mapped to DecryptParamsProfileDto,
     * and there is no separate profileName query parameter.
     */
    @ApiOperation(value = "Расшифрование файла. Пути к файлам сертификатов", response = Result.class)
    @PostMapping("decrypt-file-path-by-profile")
    public ResponseEntity<byte[]> decryptFilePathByProfile(@RequestBody DecryptParamsProfileDto paramsProfileDto) {
        log.info("POST skzi/v2/decrypt-file-path-by-profile");
        return encryptionServiceV2.decryptFilePathByProfile(paramsProfileDto);
    }

    /**
     * Checks that the certificate directories given in the JSON body are usable by initializing
     * the signing toolkit; the outcome is reported in the returned Result.
     */
    @ApiOperation(value = "Проверка доступности справочников сертификатов путем инициализации СКАД Сигнатура.",
            response = Result.class)
    @PostMapping("signatura-init-check-cert")
    public Result signaturaInitCheckCert(@RequestBody SignaturaSystemCertsPaths certsPaths) {
        log.info("POST skzi/v2/signatura-init-check-cert");
        return encryptionServiceV2.signaturaInitCheckCert(certsPaths);
    }

    /**
     * Same check as signatura-init-check-cert, but the directories come from the named profile, so
     * only a query parameter is sent.
     */
    @ApiOperation(value = "Проверка доступности справочников сертификатов путем инициализации СКАД Сигнатура. " +
            "Инициализация по имени профиля.",
            response = Result.class)
    @PostMapping("signatura-init-check-by-profile")
    public Result signaturaInitCheckCertByProfile(@RequestParam("profileName") String profileName) {
        log.info("POST skzi/v2/signatura-init-check-by-profile");
        return encryptionServiceV2.signaturaInitCheckProfile(profileName);
    }

    /**
     * This route is POST because both certificate files are uploaded as multipart parts; the
     * by-profile variant below needs only a name and uses GET.
     */
    @ApiOperation(value = "Получение списка сертификатов")
    @PostMapping(value = "certificates")
    public ResponseEntity<Object[]> getCertificates(@RequestParam("personalCert") MultipartFile personalCert,
                                                    @RequestParam("publicCert") MultipartFile publicCert) {
        log.info("POST skzi/v2/certificates");
        return encryptionServiceV2.getCertificates(personalCert, publicCert);
    }

    @ApiOperation(value = "Получение списка сертификатов. Инициализация по имени профиля.")
    @GetMapping(value = "certificates-by-profile")
    public ResponseEntity<Object[]> getCertificatesByProfile(@RequestParam("profileName") String profileName) {
        log.info("GET skzi/v2/certificates-by-profile");
        return encryptionServiceV2.getCertificatesByProfile(profileName);
    }

    /**
     * Takes the same two uploads as certificates, but the service is asked for information about
     * the personal certificate only.
     */
    @ApiOperation(value = "Получение информации о личном сертификате")
    @PostMapping(value = "my-certificate")
    public ResponseEntity<Object> getMyCertificate(@RequestParam("personalCert") MultipartFile personalCert,
                                                   @RequestParam("publicCert") MultipartFile publicCert) {
        log.info("POST skzi/v2/my-certificate");
        return encryptionServiceV2.getMyCertificateInfo(personalCert, publicCert);
    }

    @ApiOperation(value = "Получение информации о личном сертификате. Инициализация по имени профиля.")
    @GetMapping(value = "my-certificate-by-profile")
    public ResponseEntity<Object> getMyCertificateByProfile(@RequestParam("profileName") String profileName) {
        log.info("GET skzi/v2/my-certificate-by-profile");
        return encryptionServiceV2.getMyCertificateInfoByProfile(profileName);
    }

    /**
     * Passes the data file and its signature file together with the uploaded certificate files;
     * the verification outcome is carried in the returned Result.
     */
    @ApiOperation(value = "Получение списка сертификатов")
    @PostMapping(value = "check-signature")
    public Result getCheckSignature(@RequestParam("personalCert") MultipartFile personalCert,
                                    @RequestParam("publicCert") MultipartFile publicCert,
                                    @RequestParam("fileData") MultipartFile fileData,
                                    @RequestParam("fileSign") MultipartFile fileSign) {
        log.info("POST skzi/v2/check-signature");
        return encryptionServiceV2.getCheckSig(personalCert, publicCert, fileData, fileSign);
    }

    /**
     * Overload of getCheckSignature, told apart by its parameter list in Java and by its route in
     * Spring; the profile supplies the certificates.
     */
    @ApiOperation(value = "Получение списка сертификатов. Инициализация по имени профиля.")
    @PostMapping(value = "check-signature-by-profile")
    public Result getCheckSignature(@RequestParam("profileName") String profileName,
                                    @RequestParam("fileData") MultipartFile fileData,
                                    @RequestParam("fileSign") MultipartFile fileSign) {
        log.info("POST skzi/v2/check-signature-by-profile");
        return encryptionServiceV2.getCheckSigByProfile(profileName, fileData, fileSign);
    }

    /**
     * The file parameter is a string passed through Utils.decodeResponse, not an upload, and this
     * route is served over GET.
     */
    @ApiOperation(value = "Каноникализация xml")
    @GetMapping(value = "canonicalize")
    public Result canonicalize(@RequestParam("file") String file) {
        log.info("POST skzi/v2/canonicalize");
        return encryptionServiceV2.normalizeAndCannonicalize(Utils.decodeResponse(file));
    }

    /**
     * Takes no parameters and returns the service's profile list wrapped in a Result.
     */
    @GetMapping("all-profiles")
    public Result getAllProfiles() {
        log.info("POST skzi/v2/all-profiles");
        return encryptionServiceV2.getAllProfiles();
    }
}
