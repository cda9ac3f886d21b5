/*
 * Exposes the crypto adapter's operations over HTTP under the "skzi" path. The operations are key
 * profile initialization and release, certificate queries, detached and attached signing,
 * signature checks, encryption, decryption, recipient lookup and batch crypto orders. Each handler
 * logs the call, forwards its parameters to SessionService, which does the cryptographic work, and
 * shapes what comes back into a response. Most file endpoints copy the upload to a temporary file,
 * pass its path to the service and stream the returned file back. Their outcome is reported in a
 * Base64-encoded "result" header on an HTTP 200 response rather than in the status code. A
 * SkziOperationException escaping a handler becomes a JSON error body whose status is chosen by
 * resolveHttpStatus.
 */
package ru.ixravik.uc.skzi.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.skzi.exceptions.CryptoProcessingException;
import ru.ixravik.uc.skzi.exceptions.DecryptionException;
import ru.ixravik.uc.skzi.exceptions.EncryptionException;
import ru.ixravik.uc.skzi.exceptions.SaveMultipartFileToTmpDirException;
import ru.ixravik.uc.skzi.exceptions.SignException;
import ru.ixravik.uc.skzi.exceptions.SkziOperationException;
import ru.ixravik.uc.skzi.model.CryptoOrderAdapter;
import ru.ixravik.uc.skzi.model.FileResult;
import ru.ixravik.uc.skzi.model.KeyInfoDto;
import ru.ixravik.uc.skzi.model.Result;
import ru.ixravik.uc.skzi.model.SkziErrorResponse;
import ru.ixravik.uc.skzi.model.SkziErrorType;
import ru.ixravik.uc.skzi.service.SessionService;
import ru.ixravik.uc.skzi.utils.Utils;

/**
 * Контроллер, предоставляющий сервис Адаптера СКЗИ для выполнения операций
 * шифрования, расшифрования, создания и проверки ЭП
 */
@Api
@RestController
@RequestMapping("skzi")
public class EncryptionSessionController {
    /**
     * Shared by all handlers; the lines that mention the PIN always mask it as "***" or null, so
     * no PIN value reaches the log.
     */
    private static final Logger log = LoggerFactory.getLogger(EncryptionSessionController.class);
    /**
     * Header name used by the file endpoints to report their outcome: the Base64 of "ok" on
     * success or of an error message on failure. Clients must read this header, because those
     * endpoints answer with HTTP 200 in both cases and send an empty body on failure.
     */
    private static final String RESULT = "result";

    /**
     * All crypto logic lives behind this service; it is field-injected, so outside a Spring
     * context it has to be set by reflection or the handlers fail with NullPointerException.
     */
    @Autowired
    private SessionService sessionService;

    /**
     * Decodes the profile name, logs it with the PIN masked and returns the Result of
     * sessionService.initProfile as the JSON body unchanged.
     */
    @ApiOperation(
            value = "Проверка инициализации ключа Сигнатуры.",
            response = Result.class)
    @PostMapping("signatura-init-check-by-profile")
    public Result signaturaInitCheckCertByProfile(@RequestParam(name = "profileName") String profileName,
                                                  @RequestParam(name = "pinCode", required = false) String pinCode) {
        // The profile name arrives URL-encoded and is decoded as UTF-8 before use: "My%20Profile"
        // and "My+Profile" both become "My Profile". A malformed escape such as "%G1" makes
        // URLDecoder throw IllegalArgumentException before the service is called.
        String decodedProfileName = URLDecoder.decode(profileName, StandardCharsets.UTF_8);
        log.info("POST skzi/signatura-init-check-by-profile: decodedProfileName={}", decodedProfileName);
        // A supplied PIN shows up as "***" and an absent one as null, so the debug line reveals
        // only whether a PIN was sent.
        log.debug("POST skzi/signatura-init-check-by-profile: decodedProfileName={}, pinCode={}", decodedProfileName, pinCode != null ? "***" : null);
        return sessionService.initProfile(decodedProfileName, pinCode);
    }

    /**
     * Initializes the profile and returns the KeyInfoDto built by the service. There is no catch
     * block here, so a SkziOperationException from the service is turned into an error response by
     * handleSkziOperationException.
     */
    @ApiOperation(
            value = "Инициализация ключа Сигнатуры и получение данных о рабочем сертификате, закрытом ключе" +
                    " и списке сертификатов из Локального справочника",
            response = Result.class)
    @PostMapping("initialize-key")
    public ResponseEntity<KeyInfoDto> initProfileAndReturnAllInfo(@RequestParam(name = "profileName") String profileName,
                                                                  @RequestParam(name = "pinCode", required = false) String pinCode) {
        // Same UTF-8 decoding as the init check, so percent-encoded and plus-encoded names reach
        // the service in plain form.
        String decodedProfileName = URLDecoder.decode(profileName, StandardCharsets.UTF_8);
        log.info("POST skzi/initialize-key: decodedProfileName={}", decodedProfileName);
        log.debug("POST skzi/initialize-key: decodedProfileName={}, pinCode={}", decodedProfileName, pinCode != null ? "***" : null);
        KeyInfoDto keyInfoDto = sessionService.initProfileAndReturnAllInfo(decodedProfileName, pinCode);
        // A successful call always answers 200 with the KeyInfoDto serialized as the JSON body.
        return ResponseEntity.ok(keyInfoDto);
    }

    /**
     * Handles SkziOperationException thrown by this controller's handlers. The error type decides
     * the status and the exception message goes into the body, so a PROFILE_NOT_FOUND raised
     * during initialize-key becomes a 404 with that message.
     */
    @ExceptionHandler(SkziOperationException.class)
    public ResponseEntity<SkziErrorResponse> handleSkziOperationException(SkziOperationException ex) {
        log.warn("Ответ Адаптера СКЗИ [{}]: {}", ex.getErrorType(), ex.getMessage());
        // Определяем HTTP статус на основе типа ошибки
        SkziErrorType type = ex.getErrorType();
        HttpStatus status = resolveHttpStatus(type);

        // The timestamp is the server's local time in ISO local date-time form with no zone
        // offset; the fourth constructor argument is passed as null.
        SkziErrorResponse errorResponse = new SkziErrorResponse(
                LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                type,
                ex.getMessage(),
                null
        );

        return ResponseEntity.status(status).body(errorResponse);
    }


    /**
     * Вспомогательный метод: Сопоставляет бизнес-тип ошибки с HTTP статусом.
     */
    private HttpStatus resolveHttpStatus(SkziErrorType type) {
        // The type must be non-null, since switching on a null enum reference throws
        // NullPointerException. Any constant not listed here falls to the default and yields 500.
        switch (type) {
            case PROFILE_NOT_FOUND:
                return HttpStatus.NOT_FOUND; // 404
            case INVALID_PIN:
            case TOKEN_NOT_PRESENT:
                return HttpStatus.BAD_REQUEST; // 400
            case KEY_EXPIRED:
            case CERT_EXPIRED:
                return HttpStatus.FORBIDDEN; // 403
            case CRYPTO_PROVIDER_MISSING:
            case HARDWARE_ERROR:
                return HttpStatus.SERVICE_UNAVAILABLE; // 503
            default:
                return HttpStatus.INTERNAL_SERVER_ERROR; // 500
        }
    }


    /**
     * Releases a single profile by its URL-decoded name and returns the service's Result directly.
     */
    @ApiOperation(
            value = "Деинициализация ключа Сигнатуры.",
            notes = "Принимает имя профиля",
            response = Result.class)
    @PostMapping("uninitialize-key")
    public Result uninitProfile(@RequestParam(name = "profileName") String profileName) {
        String decodedProfileName = URLDecoder.decode(profileName, StandardCharsets.UTF_8);
        log.info("POST skzi/uninitialize-key: decodedProfileName={}", decodedProfileName);
        return sessionService.uninitProfile(decodedProfileName);
    }

    /**
     * Takes no parameters; the whole release is delegated to sessionService.uninitAllProfiles and
     * its Result is returned as is.
     */
    @ApiOperation(
            value = "Деинициализация всех ключей Сигнатуры.",
            notes = "Деинициализация всех ключей Сигнатуры, доступных пользователю ОС " +
                    "от имени которого запускается Адаптер СКЗИ.")
    @PostMapping("uninit-all-profiles")
    public Result uninitAllProfiles() {
        log.info("POST skzi/uninit-all-profiles");
        return sessionService.uninitAllProfiles();
    }

    /**
     * The profile name is passed on as received, without URL decoding, and the service builds the
     * whole ResponseEntity, status included.
     */
    @ApiOperation("Получение списка уникальных владельцев (certificate_t.subject) действующих сертификатов из ЛСП.")
    @PostMapping("unique-subjects-by-profile")
    public ResponseEntity<String[]> getUniqueSubjectsByProfile(@RequestParam(name = "profileName") String profileName,
                                                              @RequestParam(name = "pinCode", required = false) String pinCode) {
        log.info("POST skzi/unique-subjects-by-profile: profileName={}", profileName);
        return sessionService.getUniqueSubjects(profileName, pinCode);
    }

    /**
     * As with unique subjects, the raw profile name and the optional PIN go straight to the
     * service, which returns the complete response.
     */
    @ApiOperation("Получение информации о рабочем сертификате.")
    @PostMapping("my-certificate-by-profile")
    public ResponseEntity<Object> getWorkingCertificateInfo(@RequestParam(name = "profileName") String profileName,
                                                            @RequestParam(name = "pinCode", required = false) String pinCode) {
        log.info("POST skzi/my-certificate-by-profile: profileName={}", profileName);
        return sessionService.getWorkingCertificateInfo(profileName, pinCode);
    }

    /**
     * Creates a detached signature. The signature file's text is sent as the body, with "ok" in
     * the result header; on a signing or read failure the body is empty and the header holds the
     * message.
     */
    @ApiOperation("Подписание файла отделенной ЭП.")
    @PostMapping("sign-file-by-profile")
    public ResponseEntity<String> signFileByProfile(@RequestParam(name = "profileName") String profileName,
                                          @RequestParam(name = "pinCode", required = false) String pinCode,
                                          @RequestPart(name = "file") MultipartFile mpFile) throws SaveMultipartFileToTmpDirException {
        log.info("POST skzi/sign-file-by-profile: profileName={}", profileName);

        // The upload is stored by Utils and its path made absolute, so the service gets a full
        // path. The finally block below removes this file and then its parent directory.
        Path filePath = Utils.saveMultipartFileToTmpDir(mpFile).toAbsolutePath();
        try {
            // The service returns the path of the file holding the detached signature. That file
            // is read whole as UTF-8 text and becomes the response body.
            Path doneFile = sessionService.signFile(profileName, filePath, pinCode);
            String sign = Files.readString(doneFile);
            // The signature file and then its parent directory are removed before responding.
            // Files.deleteIfExists removes a directory only when it is empty; otherwise the
            // IOException is logged by deleteTempFile and the directory remains.
            deleteTempFile(doneFile);
            deleteTempFile(doneFile.getParent());
            HttpHeaders headers = new HttpHeaders();
            // This endpoint encodes through sessionService.toBase64, whereas the streaming
            // endpoints use this controller's own toBase64.
            headers.add(RESULT, sessionService.toBase64("ok"));
            return ResponseEntity.ok().headers(headers).body(sign);
        } catch (SignException | IOException e) {
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, sessionService.toBase64(e.getMessage()));
            return ResponseEntity.ok().headers(headers).build();
        } finally {
            // Runs on success and failure alike. The file is deleted before its directory because
            // the directory can only go once empty, and both deletions share one try, so a failure
            // on the file skips the directory.
            try {
                Files.deleteIfExists(filePath);
                Files.deleteIfExists(filePath.getParent());
            } catch (IOException e) {
                log.warn("Error while delete tmp file " + filePath, e);
            }
        }
    }


    /**
     * Creates an attached signature and streams the signed result back under the uploaded file's
     * name. Both temp files are deleted only when the returned stream is closed.
     */
    @ApiOperation("Подписание файла совмещенной ЭП.")
    @PostMapping("sign-file-att-by-profile")
    public ResponseEntity<InputStreamResource> signFileAttByProfile(@RequestParam(name = "profileName") String profileName,
                                                   @RequestParam(name = "pinCode", required = false) String pinCode,
                                                   @RequestPart(name = "file") MultipartFile mpFile) {
        log.info("POST skzi/sign-file-att-by-profile: profileName={}", profileName);
        // The client's base name and extension make the temp name recognisable: "report.pdf" gives
        // prefix "report_" and suffix ".pdf", producing report_<random>.pdf. A name without an
        // extension yields the bare suffix ".".
        String originalName = FilenameUtils.getBaseName(mpFile.getOriginalFilename());
        String originalExtension = FilenameUtils.getExtension(mpFile.getOriginalFilename());
        String origFileName = mpFile.getOriginalFilename();
        try {
            // Created in the default temporary directory; an IOException here lands in the outer
            // catch (Exception) and is reported as an internal server error.
            Path tempFile = Files.createTempFile(originalName + "_", "." + originalExtension);
            Path doneFile;
            // If copying the upload or signing fails, the input temp file is removed at once and
            // the exception rethrown to the outer catches. On success it must outlive this method,
            // because its removal is deferred to the stream's close.
            try {
                mpFile.transferTo(tempFile);
                doneFile = sessionService.signFileAtt(profileName, tempFile, pinCode);
            } catch (Exception ex) {
                deleteTempFile(tempFile);
                throw ex;
            }
            // The size is read before the stream is opened and sent as Content-Length, so the
            // client knows how many bytes to expect.
            long fileSize = Files.size(doneFile);
            // Closing this stream deletes both the signed output and the uploaded copy, so the
            // files stay on disk until the body has been read and the stream closed; a stream that
            // is never closed leaves them behind. Each deletion has its own try, so a failure on
            // the first does not skip the second.
            InputStreamResource resource = new InputStreamResource(new FileInputStream(doneFile.toFile()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    try {
                        Files.deleteIfExists(doneFile);
                        log.debug("Временный файл удален: {}", doneFile);
                    } catch (IOException e) {
                        log.warn("Ошибка удаления временного файла: {}", doneFile, e);
                    }
                    try {
                        Files.deleteIfExists(tempFile);
                        log.debug("Временный файл удален: {}", tempFile);
                    } catch (IOException e) {
                        log.warn("Ошибка удаления временного файла: {}", tempFile, e);
                    }
                }
            });
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64("ok"));
            // The download is offered under the client's original file name, not the temp name.
            headers.setContentDisposition(buildContentDisposition(origFileName));

            return ResponseEntity.ok()
                    .contentLength(fileSize)
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .headers(headers)
                    .body(resource);
        } catch (SignException e) {
            log.error(e.getMessage(), e);
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64(e.getMessage()));
            return ResponseEntity.ok().headers(headers).build();
        } catch (Exception e) {
            log.error("Неожиданная ошибка в контроллере", e);
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64("Внутренняя ошибка сервера. " + e.getMessage()));
            return ResponseEntity.ok().headers(headers).build();
        }
    }

    /**
     * Signs and encrypts an uploaded archive for the listed recipients. The flags choose signing,
     * attached signing and whether encryption comes first; the result is streamed back like the
     * other file endpoints.
     */
    @ApiOperation(
            value = "Подписание и шифрование файлов на абонента. Файлы передаются в архиве.",
    response = Result.class)
    @PostMapping("sign-and-encrypt-on-abonents-by-profile-archive")
    public ResponseEntity<InputStreamResource> signAndEncryptFilesByProfileArchive(@RequestParam(name = "profileName") String profileName,
                                                         @RequestParam(name = "pinCode", required = false) String pinCode,
                                                         @RequestParam("abonents") String abonents,
                                                         @RequestPart(name = "archive") MultipartFile mpFile,
                                                         @RequestParam("sign") boolean sign,
                                                         @RequestParam("sigAtt") boolean sigAtt,
                                                         @RequestParam("encFirst") boolean encFirst) throws SaveMultipartFileToTmpDirException {
        // Logs the recipients and all three flags but leaves the PIN out.
        log.info("POST skzi/sign-and-encrypt-on-abonents-by-profile-archive: " +
                        "profileName={}, abonents={}, sign={}, sigAtt={}, encFirst={}",
                 profileName, abonents, sign, sigAtt, encFirst);

        String originalName = FilenameUtils.getBaseName(mpFile.getOriginalFilename());
        String originalExtension = FilenameUtils.getExtension(mpFile.getOriginalFilename());
        String origFileName = mpFile.getOriginalFilename();
        try {
            Path tempFile = Files.createTempFile(originalName + "_", "." + originalExtension);
            Path doneFile;
            try {
                mpFile.transferTo(tempFile);
                // The abonents string is turned into an array by Utils.prepareAbonentsArray before
                // the call. sign, sigAtt and encFirst are required primitive parameters, so a
                // request missing one is rejected by Spring before this method runs.
                doneFile = sessionService.signAndEncryptFilesArchive(
                        profileName, Utils.prepareAbonentsArray(abonents),
                        tempFile, sign, sigAtt, encFirst, pinCode);
            } catch (Exception ex) {
                deleteTempFile(tempFile);
                throw ex;
            }
            long fileSize = Files.size(doneFile);
            // Same deferred cleanup as for attached signing: the encrypted output and the uploaded
            // archive copy are deleted when the response stream is closed.
            InputStreamResource resource = new InputStreamResource(new FileInputStream(doneFile.toFile()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    try {
                        Files.deleteIfExists(doneFile);
                        log.debug("Временный файл удален: {}", doneFile);
                    } catch (IOException e) {
                        log.warn("Ошибка удаления временного файла: {}", doneFile, e);
                    }
                    try {
                        Files.deleteIfExists(tempFile);
                        log.debug("Временный файл удален: {}", tempFile);
                    } catch (IOException e) {
                        log.warn("Ошибка удаления временного файла: {}", tempFile, e);
                    }
                }
            });
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64("ok"));
            headers.setContentDisposition(buildContentDisposition(origFileName));
            return ResponseEntity.ok()
                    .contentLength(fileSize)
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .headers(headers).body(resource);
        } catch (EncryptionException e) {
            log.error(e.getMessage(), e);
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64(e.getMessage()));
            return ResponseEntity.ok().headers(headers).build();
        } catch (Exception e) {
            log.error("Неожиданная ошибка в контроллере", e);
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64("Внутренняя ошибка сервера. " + e.getMessage()));
            return ResponseEntity.ok().headers(headers).build();
        }
    }

    /**
     * Encrypts one file for the given recipients, optionally compressing it. The encrypted file is
     * streamed back under the original name with "ok" in the result header.
     */
    @ApiOperation(
            value = "Шифрование файла на абонента.",
    response = Result.class)
    @PostMapping("encrypt-file-on-abonents-by-profile")
    public ResponseEntity<InputStreamResource> encryptFileOnAbonentByProfile(@RequestParam(name = "profileName") String profileName,
                                                  @RequestParam(name = "pinCode", required = false) String pinCode,
                                                  @RequestPart(name = "file") MultipartFile mpFile,
                                                  @RequestParam(name = "abonents") String abonents,
                                                  @RequestParam(name = "gzip", required = false,
                                                          defaultValue = "false") Boolean gzip) throws SaveMultipartFileToTmpDirException {
        log.info("POST skzi/encrypt-file-on-abonents-by-profile: profile={}, abonents={}, gzip={}",
                profileName, abonents, gzip);
        String originalName = FilenameUtils.getBaseName(mpFile.getOriginalFilename());
        String originalExtension = FilenameUtils.getExtension(mpFile.getOriginalFilename());
        String origFileName = mpFile.getOriginalFilename();
        try {
            Path tempFile = Files.createTempFile(originalName + "_", "." + originalExtension);
            Path doneFile;
            try {
                mpFile.transferTo(tempFile);
                // gzip falls back to false when the parameter is absent, so a normal request never
                // hands null to the service; the abonents string is converted by the same Utils
                // helper as in the archive endpoint.
                doneFile = sessionService.encryptFile(profileName, Utils.prepareAbonentsArray(abonents),
                        tempFile, gzip, pinCode);
            } catch (Exception ex) {
                deleteTempFile(tempFile);
                throw ex;
            }
            long fileSize = Files.size(doneFile);
            // Deletes both the encrypted output and the uploaded copy once the client's stream is
            // closed, each in its own try so one failure does not block the other.
            InputStreamResource resource = new InputStreamResource(new FileInputStream(doneFile.toFile()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    try {
                        Files.deleteIfExists(doneFile);
                        log.debug("Временный файл удален: {}", doneFile);
                    } catch (IOException e) {
                        log.warn("Ошибка удаления временного файла: {}", doneFile, e);
                    }
                    try {
                        Files.deleteIfExists(tempFile);
                        log.debug("Временный файл удален: {}", tempFile);
                    } catch (IOException e) {
                        log.warn("Ошибка удаления временного файла: {}", tempFile, e);
                    }
                }
            });
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64("ok"));
            headers.setContentDisposition(buildContentDisposition(origFileName));
            return ResponseEntity.ok()
                    .contentLength(fileSize)
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .headers(headers).body(resource);
        } catch (EncryptionException e) {
            log.error(e.getMessage(), e);
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64(e.getMessage()));
            return ResponseEntity.ok().headers(headers).build();
        } catch (Exception e) {
            log.error("Неожиданная ошибка в контроллере", e);
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64("Внутренняя ошибка сервера. " + e.getMessage()));
            return ResponseEntity.ok().headers(headers).build();
        }
    }

    /**
     * Decrypts an uploaded file with the profile's key and streams the plaintext back under the
     * uploaded file's name.
     */
    @ApiOperation(
            value = "Расшифрование файла.",
            response = Result.class)
    @PostMapping("decrypt-file-by-profile")
    public ResponseEntity<InputStreamResource> decryptFileByProfile(@RequestParam(name = "profileName") String profileName,
                                                     @RequestParam(name = "pinCode", required = false) String pinCode,
                                                     @RequestPart(name = "file") MultipartFile mpFile) throws SaveMultipartFileToTmpDirException {
        log.info("POST skzi/decrypt-file-by-profile: profileName={}", profileName);
        String originalName = FilenameUtils.getBaseName(mpFile.getOriginalFilename());
        String originalExtension = FilenameUtils.getExtension(mpFile.getOriginalFilename());
        String origFileName = mpFile.getOriginalFilename();
        try {
            Path tempFile = Files.createTempFile(originalName + "_", "." + originalExtension);
            Path doneFile;
            try {
                mpFile.transferTo(tempFile);
                // The input copy is handed to decryptFile. On any failure it is deleted here
                // before the exception moves on to the outer catches.
                doneFile = sessionService.decryptFile(profileName, tempFile, pinCode);
            } catch (Exception ex) {
                deleteTempFile(tempFile);
                throw ex;
            }
            long fileSize = Files.size(doneFile);
            // Deferred cleanup again: the decrypted output and the encrypted input copy are
            // removed only when the response stream is closed.
            InputStreamResource resource = new InputStreamResource(new FileInputStream(doneFile.toFile()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    try {
                        Files.deleteIfExists(doneFile);
                        log.debug("Временный файл удален: {}", doneFile);
                    } catch (IOException e) {
                        log.warn("Ошибка удаления временного файла: {}", doneFile, e);
                    }
                    try {
                        Files.deleteIfExists(tempFile);
                        log.debug("Временный файл удален: {}", tempFile);
                    } catch (IOException e) {
                        log.warn("Ошибка удаления временного файла: {}", tempFile, e);
                    }
                }
            });
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64("ok"));
            headers.setContentDisposition(buildContentDisposition(origFileName));
            return ResponseEntity.ok()
                    .contentLength(fileSize)
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .headers(headers).body(resource);
        } catch (DecryptionException e) {
            log.error(e.getMessage(), e);
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64(e.getMessage()));
            return ResponseEntity.ok().headers(headers).build();
        } catch (Exception e) {
            log.error("Неожиданная ошибка в контроллере", e);
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64("Внутренняя ошибка сервера. " + e.getMessage()));
            return ResponseEntity.ok().headers(headers).build();
        }
    }

    /**
     * Verifies a detached signature against its data file. The service's Result is returned as
     * JSON and the stored uploads are always removed afterwards.
     */
    @ApiOperation("Проверка отделенной ЭП файла.")
    @PostMapping("check-signature-by-profile")
    public Result checkSigByProfile(@RequestParam(name = "profileName") String profileName,
                              @RequestParam(name = "pinCode", required = false) String pinCode,
                              @RequestPart(name = "fileData") MultipartFile fileData,
                              @RequestPart(name = "fileSign") MultipartFile fileSign) throws SaveMultipartFileToTmpDirException {
        log.info("POST skzi/check-signature-by-profile: profileName={}", profileName);
        // Both uploads are saved through Utils as absolute paths; the data file and the signature
        // file go to the service in that order.
        Path fileDataPath = Utils.saveMultipartFileToTmpDir(fileData).toAbsolutePath();
        Path fileSigPath = Utils.saveMultipartFileToTmpDir(fileSign).toAbsolutePath();
        try {
            // Exceptions from the service are not caught here and propagate after the finally
            // block has run its cleanup.
            return sessionService.checkSig(profileName, fileDataPath, fileSigPath, pinCode);
        } finally {
            // Each file is deleted before its parent directory. All four deletions share one try,
            // so the first IOException skips the rest and is logged with its message only.
            try {
                Files.deleteIfExists(fileDataPath);
                Files.deleteIfExists(fileDataPath.getParent());
                Files.deleteIfExists(fileSigPath);
                Files.deleteIfExists(fileSigPath.getParent());
            } catch (IOException e) {
                log.warn(e.getMessage());
            }
        }
    }

    /**
     * Checks an attached signature and streams back the file the service returns, under the
     * uploaded file's name. Failures are reported through the result header, as in the other
     * streaming endpoints.
     */
    @ApiOperation("Проверка совмещенной ЭП файла.")
    @PostMapping("check-sig-att-by-profile")
    public ResponseEntity<InputStreamResource> checkSigAttByProfile(@RequestParam(name = "profileName") String profileName,
                                                  @RequestParam(name = "pinCode", required = false) String pinCode,
                                                  @RequestPart(name = "signedFile") MultipartFile mpFile,
                                                  @RequestParam(name = "deleteSig", required = false,
                                                          defaultValue = "false") Boolean deleteSig) {
        log.info("POST skzi/check-sig-att-by-profile: profileName={}, deleteSig={}", profileName, deleteSig);
        String originalName = FilenameUtils.getBaseName(mpFile.getOriginalFilename());
        String originalExtension = FilenameUtils.getExtension(mpFile.getOriginalFilename());
        String origFileName = mpFile.getOriginalFilename();
        try {
            Path tempFile = Files.createTempFile(originalName + "_", "." + originalExtension);
            Path doneFile;
            try {
                mpFile.transferTo(tempFile);
                // The uploaded copy and the profile go to checkSigAtt, which returns a separate
                // result file to stream.
                doneFile = sessionService.checkSigAtt(profileName, tempFile, pinCode);
            } catch (Exception ex) {
                deleteTempFile(tempFile);
                throw ex;
            }
            long fileSize = Files.size(doneFile);
            // On close, both the result file and the uploaded copy are deleted; until then both
            // occupy temp space.
            InputStreamResource resource = new InputStreamResource(new FileInputStream(doneFile.toFile()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    try {
                        Files.deleteIfExists(doneFile);
                        log.debug("Временный файл удален: {}", doneFile);
                    } catch (IOException e) {
                        log.warn("Ошибка удаления временного файла: {}", doneFile, e);
                    }
                    try {
                        Files.deleteIfExists(tempFile);
                        log.debug("Временный файл удален: {}", tempFile);
                    } catch (IOException e) {
                        log.warn("Ошибка удаления временного файла: {}", tempFile, e);
                    }

                }
            });
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64("ok"));
            headers.setContentDisposition(buildContentDisposition(origFileName));
            return ResponseEntity.ok()
                    .contentLength(fileSize)
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .headers(headers).body(resource);

        } catch (SignException e) {
            log.error(e.getMessage(), e);
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64(e.getMessage()));
            return ResponseEntity.ok().headers(headers).build();
        } catch (Exception e) {
            log.error("Неожиданная ошибка в контроллере", e);
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64("Внутренняя ошибка сервера. " + e.getMessage()));
            return ResponseEntity.ok().headers(headers).build();
        }
    }

    /**
     * Read-only listing served over GET; it takes no parameters and returns the service's Result
     * directly.
     */
    @ApiOperation("Получение списка всех профилей Сигнатуры из ПК \"Справочник сертификатов\"")
    @GetMapping("all-profiles")
    public Result getAllProfiles() {
        log.info("POST skzi/all-profiles");
        return sessionService.getAllProfiles();
    }

    /**
     * Reports the recipients' certificate serial numbers for uploaded encrypted data. The upload
     * is kept only for the duration of the service call.
     */
    @ApiOperation("Получение серийного номера сертификатов получателей по зашифрованным данным")
    @PostMapping("recipients-of-encrypted-data")
    public Result getRecipientsOfEncryptedData(@RequestParam(name = "profileName") String profileName,
                                         @RequestParam(name = "pinCode", required = false) String pinCode,
                                         @RequestPart(name = "fileData") MultipartFile mpFile) {
        log.info("POST skzi/recipients-of-encrypted-data: profileName={}", profileName);
        String originalName = FilenameUtils.getBaseName(mpFile.getOriginalFilename());
        String originalExtension = FilenameUtils.getExtension(mpFile.getOriginalFilename());
        try {
            Path tempFile = Files.createTempFile(originalName + "_", "." + originalExtension);
            try {
                mpFile.transferTo(tempFile);
                // The finally block deletes the temp file whether the service returns or throws,
                // so it never outlives this request.
                return sessionService.defineRecipientsOfEncryptedData(profileName, pinCode, tempFile);
            } finally {
                deleteTempFile(tempFile);
            }
        } catch (IOException eio) {
            log.error("Ошибка при сохранении временного файла", eio);
            return new Result(1, "Ошибка при сохранении временного файла " + eio.getMessage());
        } catch (Exception e) {
            log.error("Неожиданная ошибка в контроллере", e);
            return new Result(1, "Неожиданная ошибка в контроллере " + e.getMessage());
        }
    }

    /**
     * Runs crypto orders on an uploaded file. archiveOrders and innerFilesOrders arrive as
     * separate request parts bound to CryptoOrderAdapter lists, and the service returns one result
     * file to stream.
     */
    @ApiOperation("Подготовка архива с зашифрованными и подписанными файлами на основе заданий (order).")
    @PostMapping("crypto-orders")
    public ResponseEntity<InputStreamResource> doCryptoOrders(@RequestPart("file") MultipartFile file,
                                        @RequestPart("archiveOrders") List<CryptoOrderAdapter> archiveOrders,
                                        @RequestPart("innerFilesOrders") List<CryptoOrderAdapter> innerFilesOrders) {
        // The null checks let the summary log a count of 0 instead of failing when a list is null.
        log.info("POST skzi/crypto-orders: file={}, archiveOrders: {}, innerFilesOrders: {}",
                file.getOriginalFilename(),
                archiveOrders != null ? archiveOrders.size() : 0,
                innerFilesOrders != null ? innerFilesOrders.size() : 0);

        // The full order contents are logged only at debug level, with an empty string for a null
        // list.
        log.debug(archiveOrders != null ? archiveOrders.toString() : "");
        log.debug(innerFilesOrders != null ? innerFilesOrders.toString() : "");
        String origFileName = file.getOriginalFilename();
        try {
            // Unlike the other file endpoints, the MultipartFile itself goes to the service, so no
            // input temp file is created or cleaned up here. The service returns the result path
            // together with its size.
            FileResult fileResult = sessionService.doCryptoOrders(file, archiveOrders, innerFilesOrders);
            File fileObj = fileResult.getFilePath().toFile();
            // Only the result file is deleted on close. getFilePath() is called again at that
            // point, so it must still point to the file that was streamed.
            InputStreamResource resource = new InputStreamResource(new FileInputStream(fileObj) {
                @Override
                public void close() throws IOException {
                    super.close();
                    try {
                        Files.deleteIfExists(fileResult.getFilePath());
                        log.debug("Временный файл удален: {}", fileResult.getFilePath());
                    } catch (IOException e) {
                        log.warn("Ошибка удаления временного файла: {}", fileResult.getFilePath(), e);
                    }
                }
            });
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64("ok"));
            headers.setContentDisposition(buildContentDisposition(origFileName));
            // Content-Length comes from FileResult.getSize() rather than Files.size, so that value
            // must equal the file's actual length for the client to read the body correctly.
            return ResponseEntity.ok()
                    .contentLength(fileResult.getSize())
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .headers(headers).body(resource);
        } catch (CryptoProcessingException e) {
            log.error("Ошибка при выполнении криптоордеров. " + e.getMessage(), e);
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64("Ошибка при выполнении криптоордеров. " + e.getMessage()));
            return ResponseEntity.ok().headers(headers).build();
        } catch (Exception e) {
            log.error("Неожиданная ошибка в контроллере", e);
            HttpHeaders headers = new HttpHeaders();
            headers.add(RESULT, toBase64("Внутренняя ошибка сервера. " + e.getMessage()));
            return ResponseEntity.ok().headers(headers).build();
        }
    }

    /**
     * Encodes the text as UTF-8 bytes, then as standard padded Base64, which turns non-ASCII error
     * messages into plain ASCII usable as an HTTP header value. For example, "ok" (bytes 0x6F
     * 0x6B) becomes "b2s=". A null argument throws NullPointerException.
     */
    public String toBase64(String text) {
        return new String(Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /**
     * Builds an attachment disposition with a UTF-8 encoded filename so clients can save the body
     * under names that contain non-ASCII characters. It is used by all six streaming endpoints
     * with the client's original file name.
     */
    private ContentDisposition buildContentDisposition(String fileName) {
        return ContentDisposition.builder("attachment")
                .filename(fileName, StandardCharsets.UTF_8)
                .build();
    }

    /**
     * Best-effort deletion: a missing file is not an error, and any IOException, such as one for a
     * non-empty directory, is logged as a warning and not rethrown, so cleanup never changes the
     * response.
     */
    private void deleteTempFile(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.warn("Ошибка удаления временного файла: {}", file, e);
        }
    }
}
