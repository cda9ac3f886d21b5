/*
 * Runs file cryptography operations on uploaded or local files: encrypt, decrypt, sign, strip a
 * signature, verify, apply batch orders to files inside an archive, and compute certificate
 * thumbprints. Multipart inputs are first written to a temporary directory and the parameters are
 * validated. The provider name is then matched case-insensitively: "signatura" goes to
 * SkziAdapterService, "cryptopro" works only for signing via TALKSignService, and anything else is
 * rejected. ResponseEntity results share one convention: 200 with header "result"="0" and the
 * bytes on success, 200 with the Base64 error text in "result" and no body on an operation error,
 * and 503 when the plugin request fails.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CertificateContentException;
import ru.ixravik.uc.uccontainer.exception.CryptoApiServiceException;
import ru.ixravik.uc.uccontainer.exception.CryptoOrderException;
import ru.ixravik.uc.uccontainer.exception.DecryptFileException;
import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.exception.SignFileException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptOperEnum;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptoOrder;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutFileApiDto;
import ru.ixravik.uc.uccontainer.service.tpkg.TALKSignService;
import ru.ixravik.uc.uccontainer.utils.CryptoUtils;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.SystemUtils;
import ru.ixravik.uc.uccontainer.web.SkziAdapterService;

/**
 * Holds no mutable state of its own; the only fields are the logger, the constants and two
 * injected collaborators.
 */
@Service
public class CryptoAPIServiceImpl implements CryptoAPIService{

    private static final Logger log = LoggerFactory.getLogger(CryptoAPIServiceImpl.class);

    /**
     * Provider names are compared with equalsIgnoreCase, so "SIGNATURA" or "CryptoPro" select the
     * same branches. RESULT names the response header that carries "0" on success or the Base64
     * error text.
     */
    private static final String SIGNATURA = "signatura";
    private static final String CRYPTOPRO = "cryptopro";
    private static final String RESULT = "result";

    /**
     * User-facing messages for rejected parameters; BAD_SKZI_TYPE_PARAM has the rejected provider
     * value appended.
     */
    private static final String BAD_SKZI_TYPE_PARAM = "Неверный параметр Тип СКЗИ = ";
    private static final String KEYNAME_PARAM_NOT_SET = "Не задан параметр \"Имя ключей системы\"";
    private static final String SKZI_PARAM_NOT_SET = "Не задан параметр \"СКЗИ\"";
    private static final String CERTS_PARAM_NOT_SET = "Не задан параметр \"Сертификаты получателей\"";

    /**
     * Performs every SIGNATURA operation, and the crypto-order processing for both outgoing files
     * and incoming archives.
     */
    private final SkziAdapterService skziAdapterService;

    /**
     * Used only by the CRYPTOPRO branch of signing; it returns the path of a separate signed file.
     */
    private final TALKSignService talkSignService;

    @Autowired
    public CryptoAPIServiceImpl(SkziAdapterService skziAdapterService, TALKSignService talkSignService) {
        this.skziAdapterService = skziAdapterService;
        this.talkSignService = talkSignService;
    }

    /**
     * Зашифровать файл.
     * @param skzi тип СКЗИ
     * @param file исходный файл с содержимым
     * @param keyName параметр Имя ключей системы
     * @param recipientsCertificates коды сертификатов получателей
     * @param gzip нужно ли сжимать перед шифрованием
     * @return ResponseEntity
     * @throws SaveMultipartFilesToTmpDirException ошибка сохранения файла
     */
    @Override
    public ResponseEntity<Object> encrypt(String skzi, MultipartFile file,
                                          String keyName, String[] recipientsCertificates, boolean gzip)
            throws SaveMultipartFilesToTmpDirException, InputParameterException {

        // The upload lives in its own temporary directory. The finally block removes the file and
        // that directory whatever the outcome, including a validation exception thrown inside.
        // Deleting again after the SIGNATURA branch's own cleanup is harmless because
        // deleteIfExists ignores missing paths.
        Path filePath = MyFileUtils.saveMultipartFileToTmpDir(file).toAbsolutePath();
        try {
            return encryptByFilePath(skzi, filePath, keyName, recipientsCertificates, gzip);
        } finally {
            deleteTempFile(filePath);
        }
    }

    /**
     * Entry point for a file already on disk. gzip is unboxed when the private overload is called,
     * so it must not be null. The SIGNATURA branch deletes the given file and tries to delete its
     * parent directory.
     */
    @Override
    public ResponseEntity<Object> encryptByFilePath(String skzi, String filePathStr, String keyName, String[] recipientsCertificates, Boolean gzip) throws InputParameterException {

        Path filePath = Path.of(filePathStr);
        return encryptByFilePath(skzi, filePath, keyName, recipientsCertificates, gzip);

    }

    /**
     * Validates the parameters, then dispatches on the provider. Any exception other than the
     * plugin failure becomes a 200 response with the Base64 message in the header, so callers must
     * inspect "result" rather than the status. CRYPTOPRO and unknown values return 400 without
     * touching the file.
     */
    private ResponseEntity<Object> encryptByFilePath(String skzi, Path filePath, String keyName, String[] recipientsCertificates, boolean gzip) throws InputParameterException {

        log.info("encrypt file: {}: {}"
                , filePath
                , filePath.toFile().length()
        );

        // Throws before any provider work. Because this check also rejects a null skzi, the
        // equalsIgnoreCase calls below never run on a null receiver.
        checkSkziCryptParams(skzi, keyName, recipientsCertificates);

        if (skzi.equalsIgnoreCase(SIGNATURA)) { //СИГНАТУРА
            try {
                // Recipients and the gzip flag are forwarded as given; the adapter returns the
                // whole encrypted content as one byte array.
                byte[] encryptedBytes = skziAdapterService.encryptFileByKeyNameAndGetBytes(keyName, recipientsCertificates, filePath.toString(), gzip);

                HttpHeaders headers = new HttpHeaders();
                headers.add(RESULT, "0");
                return ResponseEntity.ok()
                        .headers(headers)
                        .contentLength(encryptedBytes.length)
                        .contentType(MediaType.APPLICATION_OCTET_STREAM)
                        .body(encryptedBytes);

            } catch (PluginSkziRequestException e) {
                // An unreachable plugin is reported as 503 with the plain message in the body,
                // kept apart from crypto errors, which stay at 200.
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(e.getMessage());
            } catch (Exception e) {
                log.info(e.getMessage(), e);

                HttpHeaders headers = new HttpHeaders();
                // Messages may contain Cyrillic text, which Base64 turns into ASCII for the header
                // value; the body is left empty.
                headers.add(RESULT, toBase64(e.getMessage()));
                return ResponseEntity.ok()
                        .headers(headers)
                        .build();//пустой контент
            } finally {
                try {
                    Files.deleteIfExists(filePath);
                    // Deleting the parent succeeds only when the directory is empty. A non-empty
                    // directory raises an IOException subclass, which is caught and logged here.
                    Files.deleteIfExists(filePath.getParent());
                } catch (IOException e) {
                    log.error("Ошибка при удалении временного файла " + filePath, e);
                }
            }
        }

        if (skzi.equalsIgnoreCase(CRYPTOPRO)) { //КриптоПро
            return ResponseEntity.badRequest().body("Шифрование с помощью СКЗИ КриптоПро не реализовано.");
        }

        return ResponseEntity.badRequest().body(BAD_SKZI_TYPE_PARAM + skzi);

    }

    /**
     * Проверка параметров шифрования файла
     * @param skzi тип СКЗИ
     * @param keyName Имя ключей системы
     * @param recipientsCertificates сертификаты получателей
     * @throws InputParameterException в случае если один или несколько параметров не заданы.
     * @see InputParameterException
     */
    private void checkSkziCryptParams(String skzi, String keyName, String[] recipientsCertificates) throws InputParameterException {
        // The checks run in this order, so when several values are missing only the first message
        // is reported: provider, then key name, then certificates. An empty string fails, but a
        // whitespace-only value such as " " passes.
        if (skzi == null || skzi.equals("")) {
            throw new InputParameterException(SKZI_PARAM_NOT_SET);
        }
        if (keyName == null || keyName.equals("")) {
            throw new InputParameterException(KEYNAME_PARAM_NOT_SET);
        }
        // An empty recipients array is rejected just like null; the contents of the elements are
        // not inspected.
        if (recipientsCertificates == null || recipientsCertificates.length==0) {
            throw new InputParameterException(CERTS_PARAM_NOT_SET);
        }

    }

    /**
     * Builds file-level orders from the state id and passes them, together with the DTO's own
     * orders for the archive's inner files, to the adapter, which writes the result under
     * newFileDir. When neither kind of order applies, the input path is returned unchanged, so
     * callers must not assume a new file was produced. IO and order errors are wrapped in
     * CryptoApiServiceException; PluginSkziRequestException passes through.
     */
    @Override
    public Path cryptoOrdersTpkgOutFile(Path file, Path newFileDir, TpkgOutFileApiDto tpkgOutFileApiDto) throws CryptoApiServiceException, PluginSkziRequestException {
        if (!isNeedCryptoOpers(tpkgOutFileApiDto)){
            log.debug("no need crypto for file {}", file);
            return file;
        }
        List<CryptoOrder> fileCryptoOrders = makeFileCryptoOrders(tpkgOutFileApiDto);
        List<CryptoOrder> cryptoOrders = tpkgOutFileApiDto.getCryptoOrders(); //распоряжения для файлов внутри архива

        try {
            log.debug("cryptoOrders archFileCryptoOrders(AF):{}", fileCryptoOrders);
            log.debug("cryptoOrders inner files:{}", cryptoOrders);
            Path newFile = skziAdapterService.doCryptoOrders(file, newFileDir, fileCryptoOrders, cryptoOrders);
            log.debug("new file:{}", newFile);
            return newFile;
        } catch (IOException | CryptoOrderException e) {
            throw new CryptoApiServiceException(e);
        }
    }

    /**
     * The list order follows the state: NEED_SIG_ENC gives [sign, encrypt] and NEED_ENC_SIG gives
     * [encrypt, sign]. Any other state yields an empty list, leaving only the inner-file orders to
     * apply.
     */
    private List<CryptoOrder> makeFileCryptoOrders(TpkgOutFileApiDto tpkgOutFileApiDto) throws CryptoApiServiceException {
        List<CryptoOrder> fileCryptoOrders = new ArrayList<>();
        // Guards on the same four states that the else-if chain below tests, so one of its
        // branches always matches once inside.
        if (isNeedCryptoOpersFile(tpkgOutFileApiDto)){ //проверяем и шифровать файл и подписывать
            if (tpkgOutFileApiDto.getStateId() == TpkgOutFileStateEnum.NEED_SIG_ENC.getId()){//подписать и зашифровать
                fileCryptoOrders.add(createFileSignOrder(tpkgOutFileApiDto));
                fileCryptoOrders.add(createFileEncryptOrder(tpkgOutFileApiDto));
            }
            else if (tpkgOutFileApiDto.getStateId() == TpkgOutFileStateEnum.NEED_ENCRYPTION.getId()){ //только зашифровать
                fileCryptoOrders.add(createFileEncryptOrder(tpkgOutFileApiDto));
            }
            else if (tpkgOutFileApiDto.getStateId() == TpkgOutFileStateEnum.NEED_SIG_ONLY.getId()){ //только подписать
                fileCryptoOrders.add(createFileSignOrder(tpkgOutFileApiDto));
            }
            else if (tpkgOutFileApiDto.getStateId() == TpkgOutFileStateEnum.NEED_ENC_SIG.getId()){ //зашифровать и подписать
                fileCryptoOrders.add(createFileEncryptOrder(tpkgOutFileApiDto));
                fileCryptoOrders.add(createFileSignOrder(tpkgOutFileApiDto));
            }
        }
        return fileCryptoOrders;
    }

    /**
     * The sign operation depends on the provider in the DTO's crypt params: SIGNATURA maps to
     * SIG_ATT and CRYPTOPRO to SIG, matched case-insensitively. Any other provider aborts the
     * whole order build with CryptoApiServiceException, whereas encrypt orders are built for any
     * provider.
     */
    private CryptoOrder createFileSignOrder(TpkgOutFileApiDto tpkgOutFileApiDto) throws CryptoApiServiceException {
        if (tpkgOutFileApiDto.getCryptParams().getSkzi().equalsIgnoreCase(SIGNATURA)){ //СИГНАТУРА
            return new CryptoOrder(tpkgOutFileApiDto.getCryptParams(), tpkgOutFileApiDto.getFileName(), CryptOperEnum.SIG_ATT);
        }
        else if (tpkgOutFileApiDto.getCryptParams().getSkzi().equalsIgnoreCase(CRYPTOPRO)){ //cryptopro
            return new CryptoOrder(tpkgOutFileApiDto.getCryptParams(), tpkgOutFileApiDto.getFileName(), CryptOperEnum.SIG);
        }
        else {
            throw new CryptoApiServiceException("Заданный крипто-провайдер не поддерживается:" + tpkgOutFileApiDto.getCryptParams().getSkzi());
        }
    }

    private CryptoOrder createFileEncryptOrder(TpkgOutFileApiDto tpkgOutFileApiDto) {
        return new CryptoOrder(tpkgOutFileApiDto.getCryptParams(), tpkgOutFileApiDto.getFileName(), CryptOperEnum.ENCRYPT);
    }

    /**
     * True when the DTO carries at least one inner-file order or its state asks for a file-level
     * operation.
     */
    private boolean isNeedCryptoOpers(TpkgOutFileApiDto tpkgOutFileApiDto){
        return isHaveCryptoOrders(tpkgOutFileApiDto) || isNeedCryptoOpersFile(tpkgOutFileApiDto);
    }

    /**
     * Returns false for a null DTO, a null order list or an empty one.
     */
    private boolean isHaveCryptoOrders(TpkgOutFileApiDto tpkgOutFileApiDto){
        if (tpkgOutFileApiDto == null) return false;
        List<CryptoOrder> cryptoOrders = tpkgOutFileApiDto.getCryptoOrders();
        return cryptoOrders != null && !cryptoOrders.isEmpty();
    }

    /**
     * Compares the state id only against the four NEED_* ids.
     */
    private boolean isNeedCryptoOpersFile(TpkgOutFileApiDto tpkgOutFileApiDto) {
        int state = tpkgOutFileApiDto.getStateId();
        return TpkgOutFileStateEnum.NEED_SIG_ENC.getId() == state
                || TpkgOutFileStateEnum.NEED_ENCRYPTION.getId() == state
                || TpkgOutFileStateEnum.NEED_SIG_ONLY.getId() == state
                || TpkgOutFileStateEnum.NEED_ENC_SIG.getId() == state
                ;
    }


    /**
     * Расшифровать файл.
     * @param skzi тип СКЗИ
     * @param file исходный файл с содержимым
     * @param keyName параметр Имя ключей системы
     * @return ResponseEntity
     * @throws SaveMultipartFilesToTmpDirException ошибка сохранения файла
     * @throws InputParameterException ошибка входящего параметра
     */
    @Override
    public ResponseEntity<Object> decrypt(String skzi, MultipartFile file, String keyName) throws SaveMultipartFilesToTmpDirException, InputParameterException {

        // Unlike encrypt, there is no outer try/finally, so each exit path below deletes the temp
        // file itself: on a validation failure, in the SIGNATURA finally, or before the CRYPTOPRO
        // and unknown-provider responses.
        Path filePath = MyFileUtils.saveMultipartFileToTmpDir(file).toAbsolutePath();

        log.info("decrypt file: {}: {}"
                , filePath
                , filePath.toFile().length()
        );

        try {
            checkSkziCryptParams(skzi, keyName);
        } catch (InputParameterException e) {
            deleteTempFile(filePath);
            throw e;
        }

        if (skzi.equalsIgnoreCase(SIGNATURA)) { //СИГНАТУРА
            try {
                // The adapter returns the whole decrypted content as one byte array.
                byte[] decryptedBytes = skziAdapterService.decryptFileByKeyNameAndGetBytes(keyName, filePath.toString());

                HttpHeaders headers = new HttpHeaders();
                headers.add(RESULT, "0");
                return ResponseEntity.ok()
                        .headers(headers)
                        .contentLength(decryptedBytes.length)
                        .contentType(MediaType.APPLICATION_OCTET_STREAM)
                        .body(decryptedBytes);

            } catch (PluginSkziRequestException e) {
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(e.getMessage());
            } catch (DecryptFileException e) {
                log.info(e.getMessage(), e);

                HttpHeaders headers = new HttpHeaders();
                headers.add(RESULT, toBase64(e.getMessage()));
                return ResponseEntity.ok()
                        .headers(headers)
                        .build();//пустой контент
            } finally {
                try {
                    Files.deleteIfExists(filePath);
                    Files.deleteIfExists(filePath.getParent());
                } catch (IOException e) {
                    log.error("Ошибка при удалении временного файла " + filePath, e);
                }
            }
        }

        // Reached only for non-SIGNATURA providers; the upload is removed before the 400 response
        // is built.
        deleteTempFile(filePath);
        if (skzi.equalsIgnoreCase(CRYPTOPRO)) { //КриптоПро
            return ResponseEntity.badRequest().body("Расшифрование с помощью СКЗИ КриптоПро не реализовано.");
        }

        return ResponseEntity.badRequest().body(BAD_SKZI_TYPE_PARAM + skzi);
    }

    /**
     * Подписать файл.
     * @param skzi тип СКЗИ
     * @param file исходный файл с содержимым
     * @param keyName параметр Имя ключей системы
     * @return ResponseEntity
     * @throws SaveMultipartFilesToTmpDirException ошибка сохранения файла
     * @throws InputParameterException ошибка входящего параметра
     */
    @Override
    public ResponseEntity<Object> signed(String skzi, MultipartFile file, String keyName) throws SaveMultipartFilesToTmpDirException, InputParameterException {
        // Same wrapper pattern as encrypt: save the upload, delegate, then clean up in finally.
        Path filePath = MyFileUtils.saveMultipartFileToTmpDir(file).toAbsolutePath();

        try {
            return signedByFilePath(skzi, filePath, keyName);
        } finally {
            deleteTempFile(filePath);
        }
    }

    @Override
    public ResponseEntity<Object> signedByFilePath(String skzi, String filePathStr, String keyName) throws InputParameterException {
        Path filePath = Path.of(filePathStr);
        return signedByFilePath(skzi, filePath, keyName);
    }

    /**
     * SIGNATURA produces an attached signature through the adapter, and CRYPTOPRO signs through
     * TALKSignService. Both branches delete the input file in finally and try to delete its parent
     * directory, including for path-based callers.
     */
    private ResponseEntity<Object> signedByFilePath(String skzi, Path filePath, String keyName) throws InputParameterException {

        log.info("skzi:{} sign file: {} by key:{}", skzi, filePath, keyName);

        checkSkziCryptParams(skzi, keyName);

        if (skzi.equalsIgnoreCase(SIGNATURA)) { //СИГНАТУРА
            try {
                byte[] signedBytes = skziAdapterService.signFileAttByKeyNameAndGetBytes(filePath.toString(), keyName);
                HttpHeaders headers = new HttpHeaders();
                headers.add(RESULT, "0");
                return ResponseEntity.ok()
                        .headers(headers)
                        .contentLength(signedBytes.length)
                        .contentType(MediaType.APPLICATION_OCTET_STREAM)
                        .body(signedBytes);
            } catch (PluginSkziRequestException e) {
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(e.getMessage());
            } catch (SignFileException e) {
                log.info(e.getMessage(), e);

                HttpHeaders headers = new HttpHeaders();
                headers.add(RESULT, toBase64(e.getMessage()));
                return ResponseEntity.ok()
                        .headers(headers)
                        .build();//пустой контент
            } finally {
                try {
                    Files.deleteIfExists(filePath);
                    Files.deleteIfExists(filePath.getParent());
                } catch (IOException e) {
                    log.error("Ошибка при удалении временного файла " + filePath, e);
                }
            }
        }

        if (skzi.equalsIgnoreCase(CRYPTOPRO)) { //КриптоПро
            try {
                // The signer writes a separate signed file; its bytes are read into memory and
                // that file is deleted before the response is built.
                Path signFilePath = talkSignService.signFile(filePath, keyName);
                byte[] signedBytes = SystemUtils.readFile(signFilePath);
                Files.deleteIfExists(signFilePath);
                HttpHeaders headers = new HttpHeaders();
                headers.add(RESULT, "0");
                return ResponseEntity.ok()
                        .headers(headers)
                        .contentLength(signedBytes.length)
                        .contentType(MediaType.APPLICATION_OCTET_STREAM)
                        .body(signedBytes);
            } catch (SignFileException | IOException e) {
                // Failures from the external signer and from file IO are both reported through the
                // Base64 "result" header with status 200; this branch has no 503 case.
                log.error("error sign file:", e);
                HttpHeaders headers = new HttpHeaders();
                headers.add(RESULT, toBase64(e.getMessage()));
                return ResponseEntity.ok()
                        .headers(headers)
                        .build();//пустой контент
            } finally {
                try {
                    Files.deleteIfExists(filePath);
                    Files.deleteIfExists(filePath.getParent());
                } catch (IOException e) {
                    log.error("Ошибка при удалении временного файла " + filePath, e);
                }

            }
        }

        // Reached only for providers other than the two known ones; the file is left in place
        // here.
        return ResponseEntity.badRequest().body(BAD_SKZI_TYPE_PARAM + skzi);

    }

    /**
     * Снять подпись с файла.
     * @param skzi тип СКЗИ
     * @param file исходный файл с содержимым
     * @param keyName параметр Имя ключей системы
     * @return ResponseEntity
     * @throws SaveMultipartFilesToTmpDirException ошибка сохранения файла
     * @throws InputParameterException ошибка входящего параметра
     */
    @Override
    public ResponseEntity<Object> unsigned(String skzi, MultipartFile file, String keyName) throws SaveMultipartFilesToTmpDirException, InputParameterException {
        // Follows the decrypt layout: a validation failure deletes the upload and rethrows,
        // SIGNATURA cleans up in its own finally, and other providers delete the upload before
        // answering 400.
        Path filePath = MyFileUtils.saveMultipartFileToTmpDir(file).toAbsolutePath();

        log.info("unsign file: {}: {}"
                , filePath
                , filePath.toFile().length()
        );

        try {
            checkSkziCryptParams(skzi, keyName);
        } catch (InputParameterException e) {
            deleteTempFile(filePath);
            throw e;
        }

        if (skzi.equalsIgnoreCase(SIGNATURA)) { //СИГНАТУРА
            try {
                // The adapter strips an attached signature and returns the content bytes. Any
                // exception other than the plugin failure is reported in the "result" header.
                byte[] resultBytes = skziAdapterService.unsigAttByKeyNameAndGetBytes(filePath.toString(), keyName);
                HttpHeaders headers = new HttpHeaders();
                headers.add(RESULT, "0");
                return ResponseEntity.ok()
                        .headers(headers)
                        .contentLength(resultBytes.length)
                        .contentType(MediaType.APPLICATION_OCTET_STREAM)
                        .body(resultBytes);
            } catch (PluginSkziRequestException e) {
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(e.getMessage());
            } catch (Exception e) {
                log.info(e.getMessage(), e);

                HttpHeaders headers = new HttpHeaders();
                headers.add(RESULT, toBase64(e.getMessage()));
                return ResponseEntity.ok()
                        .headers(headers)
                        .build();//пустой контент
            } finally {
                try {
                    Files.deleteIfExists(filePath);
                    Files.deleteIfExists(filePath.getParent());
                } catch (IOException e) {
                    log.error("Ошибка при удалении временного файла " + filePath, e);
                }
            }
        }

        deleteTempFile(filePath);
        if (skzi.equalsIgnoreCase(CRYPTOPRO)) { //КриптоПро
            return ResponseEntity.badRequest().body("Снятие подписи с помощью СКЗИ КриптоПро не реализовано.");
        }

        return ResponseEntity.badRequest().body(BAD_SKZI_TYPE_PARAM + skzi);

    }

    /**
     * Проверить подпись файла.
     * @param skzi тип СКЗИ
     * @param file исходный файл с содержимым
     * @param keyName параметр Имя ключей системы
     * @return Result
     * @throws SaveMultipartFilesToTmpDirException ошибка сохранения файла
     * @throws InputParameterException ошибка входящего параметра
     * @throws PluginSkziRequestException ошибка плагина СКЗИ
     */
    @Override
    public Result verify(String skzi, MultipartFile file, String keyName) throws SaveMultipartFilesToTmpDirException, InputParameterException, PluginSkziRequestException {
        // Returns a Result instead of an HTTP response. Failures become a Result with code 1 and
        // the message, while PluginSkziRequestException is logged and rethrown to the caller
        // rather than mapped to 503.
        Path filePath = MyFileUtils.saveMultipartFileToTmpDir(file).toAbsolutePath();

        log.info("verify file: {}: {}"
                , filePath
                , filePath.toFile().length()
        );

        try {
            checkSkziCryptParams(skzi, keyName);
        } catch (InputParameterException e) {
            deleteTempFile(filePath);
            throw e;
        }

        if (skzi.equalsIgnoreCase(SIGNATURA)) { //СИГНАТУРА
            try {
                // Returns the adapter's Result as is, so the success and failure codes come from
                // the adapter.
                return  skziAdapterService.checkSigAttByKeyName(filePath.toString(), null, keyName, false);
            } catch (PluginSkziRequestException pe){
                log.error(pe.getMessage(), pe);
                throw pe;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return new Result(1, e.getMessage());
            } finally {
                try {
                    Files.deleteIfExists(filePath);
                    Files.deleteIfExists(filePath.getParent());
                } catch (IOException e) {
                    log.error("Ошибка при удалении временного файла " + filePath, e);
                }
            }
        }

        deleteTempFile(filePath);
        if (skzi.equalsIgnoreCase(CRYPTOPRO)) { //КриптоПро
            // Code 1 marks the unsupported-provider case the same way as a failed verification.
            return new Result(1, "Проверка подписи с помощью СКЗИ КриптоПро не реализовано.");
        }

        return new Result(1, BAD_SKZI_TYPE_PARAM + skzi);

    }

    @Override
    public ResponseEntity<Object> cryptoOrdersTpkgInFiles(
            String skzi,
            MultipartFile archiveMultiPart,
            List<CryptoOrder> cryptoOrdersInnerFiles) throws SaveMultipartFilesToTmpDirException, InputParameterException, PluginSkziRequestException {

        // Saves the archive and delegates without cleanup of its own; the SIGNATURA branch of the
        // path variant deletes the archive and its parent in its finally.
        Path filePath = MyFileUtils.saveMultipartFileToTmpDir(archiveMultiPart).toAbsolutePath();

        log.info("cryptoOrdersTpkgInFiles file: {}: {}"
                , filePath
                , filePath.toFile().length()
        );

        return cryptoOrdersTpkgInFiles(skzi, filePath, cryptoOrdersInnerFiles);

    }

    /**
     * Only the provider is validated; no key name is taken here. Passing an empty list of
     * archive-level orders means only the inner-file orders are applied, and the processed archive
     * is written under a fresh temporary directory.
     */
    @Override
    public ResponseEntity<Object> cryptoOrdersTpkgInFiles(String skzi, Path archive, List<CryptoOrder> cryptoOrdersInnerFiles) throws SaveMultipartFilesToTmpDirException, InputParameterException, PluginSkziRequestException {
        checkSkziParam(skzi);

        if (skzi.equalsIgnoreCase(SIGNATURA)) { //СИГНАТУРА
            Path tempDirPath = null;
            try {
                tempDirPath = MyFileUtils.createTempDir();
                Path doneArch = skziAdapterService.doCryptoOrders(archive, tempDirPath, new ArrayList<>(), cryptoOrdersInnerFiles);

                HttpHeaders headers = new HttpHeaders();
                headers.add(RESULT, "0");
                // contentLength comes from the file size and the body from a full read, so the
                // whole processed archive is held in memory for the response.
                return ResponseEntity.ok()
                        .headers(headers)
                        .contentLength(doneArch.toFile().length())
                        .contentType(MediaType.APPLICATION_OCTET_STREAM)
                        .body(Files.readAllBytes(doneArch));
            } catch (PluginSkziRequestException pe){
                log.error(pe.getMessage(), pe);
                // Unlike encrypt, decrypt and sign, a plugin failure is rethrown here instead of
                // becoming a 503 response.
                throw pe;
            } catch (Exception e) {
                log.info(e.getMessage(), e);

                HttpHeaders headers = new HttpHeaders();
                headers.add(RESULT, toBase64(e.getMessage()));
                return ResponseEntity.ok()
                        .headers(headers)
                        .build();//пустой контент
            } finally {
                try {
                    Files.deleteIfExists(archive);
                    Files.deleteIfExists(archive.getParent());
                } catch (IOException e) {
                    log.error("Ошибка при удалении временного файла " + archive, e);
                }
                // Removes the working directory holding the processed archive; this runs after the
                // response bytes have been read into the body.
                MyFileUtils.delTempDirWFile(tempDirPath);
            }
        }

        if (skzi.equalsIgnoreCase(CRYPTOPRO)) { //КриптоПро
            return ResponseEntity.badRequest().body("Пакетная криптообработка файлов внутри архива с помощью СКЗИ КриптоПро не реализована.");
        }

        return ResponseEntity.badRequest().body(BAD_SKZI_TYPE_PARAM + skzi);

    }

    /**
     * Проверка параметров подписи файла
     * @param skzi тип СКЗИ
     * @param keyName Имя ключей системы
     * @throws InputParameterException в случае если один или несколько параметров не заданы.
     * @see InputParameterException
     */
    private void checkSkziCryptParams(String skzi, String keyName) throws InputParameterException {
        // Two-argument check for operations that take no recipients; it applies the same null and
        // empty rules, in the same order, as the three-argument check.
        if (skzi == null || skzi.equals("")) {
            throw new InputParameterException(SKZI_PARAM_NOT_SET);
        }
        if (keyName == null || keyName.equals("")) {
            throw new InputParameterException(KEYNAME_PARAM_NOT_SET);
        }
    }

    /**
     * проверка СКЗИ
     * @param skzi тип провайдера
     * @throws InputParameterException в случае если параметр не задан
     */
    private void checkSkziParam(String skzi) throws InputParameterException{
        // A provider value that is non-empty but unknown passes here and is rejected later by the
        // caller's dispatch.
        if (skzi == null || skzi.equals("")) {
            throw new InputParameterException(SKZI_PARAM_NOT_SET);
        }
    }

    /**
     * Computes a certificate thumbprint from the upload, removing the temp directory via
     * delTempDirWFile on both the success path and the failure path. The listed certificate and
     * save exceptions become a Result with code 1 and a prefixed message; success returns code 0
     * with the thumbprint passed twice.
     */
    @Override
    public Result thumbprint(MultipartFile file) {
        try {
            Path filePath = MyFileUtils.saveMultipartFileToTmpDir(file).toAbsolutePath();
            log.debug("thumbprint file: {}"
                    , filePath
            );

            String thumbprint;
            try {
                thumbprint = CryptoUtils.thumbprint(filePath.toFile());
            } catch (Exception e) {
                // The file is deleted before rethrowing, so the outer catch only has to build the
                // error Result.
                MyFileUtils.delTempDirWFile(filePath);
                throw e;
            }
            log.info("cer file: {} thumbprint:{}"
                    , filePath
                    , thumbprint);

            MyFileUtils.delTempDirWFile(filePath);
            return new Result(0, thumbprint, thumbprint);
        } catch (CertificateContentException | CertificateException | SaveMultipartFilesToTmpDirException e) {
            log.error("Error while get thumbprint: ", e);
            return new Result(1, "Ошибка получения отпечатка сертификата: " + e.getMessage());
        }
    }


    /**
     * Encodes the UTF-8 bytes with the standard Base64 alphabet; for example, "abc" becomes
     * "YWJj". String.valueOf turns a null message into the text "null", which encodes to
     * "bnVsbA==", so the header is never built from null.
     */
    private String toBase64(String text){
        return new String(Base64.getEncoder().encode(String.valueOf(text).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /**
     * Shared cleanup for uploads: removes the file, then its parent directory, which succeeds only
     * when that directory is empty. IO errors are logged, never thrown, so cleanup cannot replace
     * the operation's own result or exception.
     */
    private void deleteTempFile(Path filePath) {
        try {
            Files.deleteIfExists(filePath);
            Files.deleteIfExists(filePath.getParent());
        } catch (IOException e) {
            log.error("Ошибка при удалении временного файла " + filePath, e);
        }
    }


}
