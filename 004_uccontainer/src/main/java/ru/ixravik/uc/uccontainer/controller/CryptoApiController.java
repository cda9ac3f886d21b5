/*
 * A REST controller that exposes file cryptography over HTTP: encrypt, decrypt, sign, remove a
 * signature, verify, batch processing of files inside an archive, and certificate thumbprints. The
 * skzi path variable picks the provider for each operation. Every handler first calls
 * DeltaSecurityService.checkAnonymService and continues only when its result code is 0. Otherwise
 * it stops there, and the handler makes no call to CryptoAPIService. After the check the handler
 * logs the request and passes its parameters to CryptoAPIService, which builds the response.
 * Semicolon-separated recipient certificate lists are turned into arrays by prepareAbonentsArray
 * before they are handed on.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptoOrder;
import ru.ixravik.uc.uccontainer.service.CryptoAPIService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 *  Контроллер криптобиблиотеки
 */
@SwaggerDefinition(tags = {
    @Tag(description = "Крипто-операции", name = "Крипто-операции")
})
@Api(value = "Крипто-операции ",tags = "Крипто-операции")
@RestController
@RequestMapping("")
public class CryptoApiController {

    private static final Logger log = LoggerFactory.getLogger(CryptoApiController.class);

    // Does all the cryptographic work. It is set once through the constructor and is never
    // reassigned.
    private final CryptoAPIService cryptoAPIService;

    // Field-injected, unlike the service above. Every handler uses it as its first step, so it
    // must be populated before any request arrives.
    @Autowired
    private DeltaSecurityService securityService;
    @Autowired
    public CryptoApiController(CryptoAPIService cryptoAPIService){
        this.cryptoAPIService = cryptoAPIService;
    }

    // Encrypts an uploaded multipart file for the given recipients. gzip is optional and is false
    // when omitted.
    @ApiOperation(value = "Шифрование", notes = "возвращает зашифрованный файл")
    @PostMapping("crypto/{skzi}/encrypted")
    public ResponseEntity<Object> encrypted(
            @ApiParam(name = "skzi", value = "Тип СКЗИ", example = "signatura") @PathVariable String skzi,
            @ApiParam(name = "file", value = "Файл, который необходимо зашифровать") @RequestPart("file") MultipartFile file,
            @ApiParam(name = "keyName", value = "Имя ключа", example = "foiv") @RequestParam("keyName") String keyName,
            @ApiParam(name = "recipientsCertificates", value = "Список сертификатов разделенных символом \";\"", example = "CN=44,ST=40,C=RU;CN=45,ST=45,C=RU") @RequestParam("recipientsCertificates") String recipientsCertificates,
            @RequestParam(value = "gzip", required = false, defaultValue = "false") Boolean gzip)
            throws InputParameterException, SaveMultipartFilesToTmpDirException {
        // Gate check. Any nonzero code is sent back as the HTTP status of an empty response, so
        // the security service must return codes that are valid HTTP statuses.
        Result checkAnonymResult = securityService.checkAnonymService();
        if (checkAnonymResult.getResultCode() != 0){
            return ResponseEntity.status(checkAnonymResult.getResultCode()).build();
        }
        // The original file name is read once so that the log lines before and after the service
        // call name the same file.
        String fileName = file.getOriginalFilename();
        log.info("crypto/{}/encrypted: keyName={}, fileName={}, recipientCertificates={}, gzip={}", skzi, keyName, fileName, recipientsCertificates, gzip);
        // The recipients string is converted to an array here. The service never sees the raw
        // semicolon-separated text.
        ResponseEntity<Object> response = cryptoAPIService.encrypt(skzi, file, keyName, prepareAbonentsArray(recipientsCertificates), gzip);
        log.info("return encrypted file={}", fileName);
        return response;
    }
    // Same as encrypted, but it takes a path string instead of an upload. Nothing is saved to a
    // temporary directory here, so only InputParameterException is declared.
    @ApiOperation(value = "Шифрование", notes = "возвращает зашифрованный файл")
    @PostMapping("crypto/{skzi}/encrypt-by-filepath")
    public ResponseEntity<Object> encryptByFilePath(
            @ApiParam(name = "skzi", value = "Тип СКЗИ", example = "signatura") @PathVariable String skzi,
            @ApiParam(name = "filePath", value = "Файл, который необходимо зашифровать") @RequestParam("filePath") String filePath,
            @ApiParam(name = "keyName", value = "Имя ключа", example = "foiv") @RequestParam("keyName") String keyName,
            @ApiParam(name = "recipientsCertificates", value = "Список сертификатов разделенных символом \";\"", example = "CN=44,ST=40,C=RU;CN=45,ST=45,C=RU") @RequestParam("recipientsCertificates") String recipientsCertificates,
            @RequestParam(value = "gzip", required = false, defaultValue = "false") Boolean gzip)
            throws InputParameterException {
        Result checkAnonymResult = securityService.checkAnonymService();
        if (checkAnonymResult.getResultCode() != 0){
            return ResponseEntity.status(checkAnonymResult.getResultCode()).build();
        }
        log.info("crypto/{}/encrypt-by-filepath: keyName={}, filePath={}, recipientCertificates={}, gzip={}", skzi, keyName, filePath, recipientsCertificates, gzip);
        ResponseEntity<Object> result = cryptoAPIService.encryptByFilePath(skzi, filePath, keyName, prepareAbonentsArray(recipientsCertificates), gzip);
        log.info("return encrypted file={}", filePath);
        return result;
    }

    // Decrypts an upload with the named key. The service response is returned directly, with no
    // log line after the call.
    @ApiOperation(value = "Расшифрование ", notes = "возвращает расшифрованный файл")
    @PostMapping("crypto/{skzi}/decrypted")
    public ResponseEntity<Object> decrypted(
            @ApiParam(name = "skzi", value = "Тип СКЗИ", example = "signatura") @PathVariable String skzi,
            @ApiParam(name = "file", value = "Файл, который необходимо расшифровать") @RequestPart("file") MultipartFile file,
            @ApiParam(name = "keyName", value = "Имя ключа", example = "foiv") @RequestParam("keyName") String keyName)
            throws InputParameterException, SaveMultipartFilesToTmpDirException{
        Result checkAnonymResult = securityService.checkAnonymService();
        if (checkAnonymResult.getResultCode() != 0){
            return ResponseEntity.status(checkAnonymResult.getResultCode()).build();
        }
        String fileName = file.getOriginalFilename();
        log.info("crypto/{}/decrypted: keyName={}, fileName={}", skzi, keyName, fileName);
        return cryptoAPIService.decrypt(skzi, file, keyName);
    }


    // Signs an uploaded file. Whether the response holds the signed file or a detached signature
    // is decided inside CryptoAPIService.signed.
    @ApiOperation(value = "Подписание", notes = "возвращает подписанный файл либо отсоединенную подпись")
    @PostMapping("crypto/{skzi}/signed")
    public ResponseEntity<Object> signed(
            @ApiParam(name = "skzi", value = "Тип СКЗИ", example = "signatura") @PathVariable String skzi,
            @ApiParam(name = "file", value = "Файл, который необходимо подписать")@RequestPart("file") MultipartFile file,
            @ApiParam(name = "keyName", value = "Имя ключа", example = "foiv") @RequestParam("keyName") String keyName)
            throws InputParameterException, SaveMultipartFilesToTmpDirException {
        Result checkAnonymResult = securityService.checkAnonymService();
        if (checkAnonymResult.getResultCode() != 0){
            return ResponseEntity.status(checkAnonymResult.getResultCode()).build();
        }
        String fileName = file.getOriginalFilename();
        log.info("crypto/{}/signed: keyName={} file={}", skzi, keyName, fileName);
        ResponseEntity<Object> response = cryptoAPIService.signed(skzi, file, keyName);
        log.info("return signed file={}", fileName);
        return response;
    }


    // Path-based signing. The value is bound from the request parameter filePath, whatever the
    // Swagger name says.
    @ApiOperation(value = "Подписание", notes = "возвращает подписанный файл либо отсоединенную подпись")
    @PostMapping("crypto/{skzi}/sign-by-filepath")
    public ResponseEntity<Object> signByFilePath(
            @ApiParam(name = "skzi", value = "Тип СКЗИ", example = "signatura") @PathVariable String skzi,
            @ApiParam(name = "file", value = "Файл, который необходимо подписать") @RequestParam("filePath") String filePath,
            @ApiParam(name = "keyName", value = "Имя ключа", example = "foiv") @RequestParam("keyName") String keyName)
            throws InputParameterException {
        Result checkAnonymResult = securityService.checkAnonymService();
        if (checkAnonymResult.getResultCode() != 0){
            return ResponseEntity.status(checkAnonymResult.getResultCode()).build();
        }
        log.info("crypto/{}/sign-by-filepath: keyName={} filePath={}", skzi, keyName, filePath);
        ResponseEntity<Object> response = cryptoAPIService.signedByFilePath(skzi, filePath, keyName);
        log.info("return signed filePath={}", filePath);
        return response;
    }


    // Removes a signature from an upload. Only skzi and keyName are logged, not the file name.
    @ApiOperation(value = "Снятие подписи", notes = "возвращает неподписанный файл")
    @PostMapping("crypto/{skzi}/unsigned")
    public ResponseEntity<Object> unsigned(
            @ApiParam(name = "skzi", value = "Тип СКЗИ", example = "signatura") @PathVariable String skzi,
            @ApiParam(name = "file", value = "Файл, с которого необходимо снять подпись")@RequestPart("file") MultipartFile file,
            @ApiParam(name = "keyName", value = "Имя ключа", example = "foiv") @RequestParam("keyName") String keyName)
            throws InputParameterException, SaveMultipartFilesToTmpDirException {
        Result checkAnonymResult = securityService.checkAnonymService();
        if (checkAnonymResult.getResultCode() != 0){
            return ResponseEntity.status(checkAnonymResult.getResultCode()).build();
        }
        log.info("crypto/{}/unsigned: keyName={}", skzi, keyName);
        return cryptoAPIService.unsigned(skzi, file, keyName);
    }

    // Unlike the handlers above, verify gets a Result rather than a ResponseEntity. It wraps that
    // Result in a 200 response itself.
    @ApiOperation(value = "Проверка подписи", notes = "возвращает результат проверки подписи файла")
    @PostMapping("crypto/{skzi}/verify")
    public ResponseEntity<?> verify(
            @ApiParam(name = "skzi", value = "Тип СКЗИ", example = "signatura") @PathVariable String skzi,
            @ApiParam(name = "file", value = "Файл")@RequestPart("file") MultipartFile file,
            @ApiParam(name = "keyName", value = "Имя ключа", example = "foiv") @RequestParam("keyName") String keyName)
            throws InputParameterException, SaveMultipartFilesToTmpDirException {
        Result checkAnonymResult = securityService.checkAnonymService();
        if (checkAnonymResult.getResultCode() != 0){
            return ResponseEntity.status(checkAnonymResult.getResultCode()).build();
        }
        log.info("crypto/{}/verify: keyName={}", skzi, keyName);
        try {
            Result result = cryptoAPIService.verify(skzi, file, keyName);
            return ResponseEntity.status(HttpStatus.OK).body(result);
        }
        catch (PluginSkziRequestException pe){
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(pe.getMessage());
        }
    }
    // Batch endpoint. It receives an archive plus a list of CryptoOrder parts describing the work
    // on the files inside it, and the service builds the full response.
    @ApiOperation("Пакетная крипто-обработка файлов внутри архива")
    @PostMapping("crypto/{skzi}/orders")
    public ResponseEntity<?> doCryptoOrders(
            @ApiParam(name = "skzi", value = "Тип СКЗИ", example = "signatura") @PathVariable String skzi,
            @ApiParam(name = "archive", value = "Архив")@RequestPart("archive") MultipartFile archive,
            @ApiParam(name = "cryptoOrdersInnerFiles", value = "крипт-ордера")@RequestPart List<CryptoOrder> cryptoOrdersInnerFiles)
            throws InputParameterException, SaveMultipartFilesToTmpDirException {
        Result checkAnonymResult = securityService.checkAnonymService();
        if (checkAnonymResult.getResultCode() != 0){
            return ResponseEntity.status(checkAnonymResult.getResultCode()).build();
        }
        log.info("crypto/{}/orders", skzi);
        try {
            return cryptoAPIService.cryptoOrdersTpkgInFiles(skzi, archive, cryptoOrdersInnerFiles);
        }
        catch (PluginSkziRequestException pe){
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(pe.getMessage());
        }
    }

    // A PUT that takes multipart data and returns a Result object instead of a ResponseEntity. The
    // framework therefore picks the HTTP status itself rather than using a result code.
    @ApiOperation(value = "Получение отпечатка сертификата по файлу сертификата", notes = "возвращает отпечаток сертификата")
    @PutMapping(value ="crypto/thumbprint", consumes = {"multipart/form-data"})
    public Result thumbprint(
            @ApiParam(name = "file", value = "Файл")@RequestPart("file") MultipartFile file)
            throws SaveMultipartFilesToTmpDirException {

        // When the gate check fails, the caller gets the check's own Result as the body instead of
        // an error status.
        Result checkAnonymResult = securityService.checkAnonymService();
        if (checkAnonymResult.getResultCode() != 0){
            return checkAnonymResult;
        }

        // The null check protects only the log line. A null file is still passed to
        // cryptoAPIService.thumbprint.
        log.info("crypto/thumbprint: fileName={}", file != null? file.getOriginalFilename() : "null");
        return cryptoAPIService.thumbprint(file);
    }

    // Converts the recipients parameter into trimmed certificate strings. A null or empty input
    // gives an empty array. Otherwise the text goes through MyFileUtils.decodeResponse, is split
    // on semicolons, and each part is trimmed. For example, if decoding leaves it unchanged,
    // "CN=44,ST=40,C=RU; CN=45,ST=45,C=RU" becomes ["CN=44,ST=40,C=RU", "CN=45,ST=45,C=RU"].
    private String[] prepareAbonentsArray(String abonents){
        // Spring's StringUtils.isEmpty is true for both null and "". Whitespace-only input is not
        // caught here.
        if (StringUtils.isEmpty(abonents))
           return new String[0];
        abonents = MyFileUtils.decodeResponse(abonents);
        // String.split drops trailing empty strings but keeps ones in the middle. So "a;b;" gives
        // two entries, while "a;;b" gives three, the middle one being "".
        String[] abonentsArray = abonents.split(";");
        for (int i=0;i<abonentsArray.length;i++){
            // Trimming removes the spaces users often type after each ";". Each entry is logged
            // separately, which gives a per-recipient trace in the log.
            abonentsArray[i] = abonentsArray[i].trim();
            log.info(abonentsArray[i]);
        }
        return abonentsArray;
    }
}
