/*
 * Exposes operations of the Signature crypto wrapper as a Spring service: signing, compressing and
 * encrypting for recipients, decrypting, checking signatures, listing certificates, listing
 * profiles, and XML normalization. Most methods either receive certificate files as multipart
 * uploads and save them to temporary paths first, or take a profile name and skip the uploads.
 * Each method that initializes a Signature builds a new one, runs one or two operations, and calls
 * unInit in a finally block, so the context is released on success and on failure. Failures come
 * back as empty HTTP 404 or 204 responses, or as a Result with code 1; success is code 0.
 */
package ru.ixravik.uc.skzi.service;

import Pki1.LocalIface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.skzi.Signature;
import ru.ixravik.uc.skzi.exceptions.CertificateSearchException;
import ru.ixravik.uc.skzi.exceptions.DecryptionException;
import ru.ixravik.uc.skzi.exceptions.EncryptionException;
import ru.ixravik.uc.skzi.exceptions.InitException;
import ru.ixravik.uc.skzi.exceptions.MyCanonicalizationException;
import ru.ixravik.uc.skzi.exceptions.NormalizationException;
import ru.ixravik.uc.skzi.exceptions.SaveMultipartFileToTmpDirException;
import ru.ixravik.uc.skzi.exceptions.SignException;
import ru.ixravik.uc.skzi.exceptions.UninitException;
import ru.ixravik.uc.skzi.exceptions.CertificateNotFoundException;
import ru.ixravik.uc.skzi.model.CertificateDto;
import ru.ixravik.uc.skzi.model.DecryptParamsDto;
import ru.ixravik.uc.skzi.model.DecryptParamsProfileDto;
import ru.ixravik.uc.skzi.model.Result;
import ru.ixravik.uc.skzi.model.SignStatustDto;
import ru.ixravik.uc.skzi.model.SignaturaSystemCertsPaths;
import ru.ixravik.uc.skzi.utils.Utils;

import static ru.ixravik.uc.skzi.utils.Utils.canonicalizeXml;
import static ru.ixravik.uc.skzi.utils.Utils.normalizeXml;
import static ru.ixravik.uc.skzi.utils.Utils.saveMultipartFileToTmpDir;

/**
 * Holds no instance fields. Each call works only on its own local Signature and temporary paths,
 * so concurrent requests share only the logger and the system temporary directory.
 */
@Service
public class EncryptionServiceV2Impl implements EncryptionServiceV2 {

    private static final Logger log = LoggerFactory.getLogger(EncryptionServiceV2Impl.class);

    /**
     * Deletes each path in turn with deleteIfExists, so missing paths are skipped without error.
     * An IOException on one path, for example a directory that still holds a file, is logged and
     * the loop goes on. Callers list each file before its parent directory because a directory can
     * only be deleted once it is empty.
     */
    private static void deleteTmpFiles(Path... paths) {
        for (Path p : paths) {
            try {
                Files.deleteIfExists(p);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }


    /**
     * Saves the three uploads and initializes the Signature from the two certificate files. It
     * then signs the data file into a separate ".ca" file in a new directory and returns that
     * file's bytes as a Base64 string in the body. A failure to save uploads or to sign gives 404;
     * a failure to create the output directory gives 204.
     */
    @Override
    public ResponseEntity<String> signFile(MultipartFile file,
                                           MultipartFile personalCert,
                                           MultipartFile publicCert) {
        Path personalCertPath;
        Path publicCertPath;
        Path filePath;
        try {
            // Each upload is saved separately. Cleanup later deletes each saved file and then its
            // parent directory, so each parent is expected to hold only that file by the time it
            // is deleted.
            personalCertPath = saveMultipartFileToTmpDir(personalCert);
            publicCertPath = saveMultipartFileToTmpDir(publicCert);
            filePath = saveMultipartFileToTmpDir(file);
        }
        catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            // The three paths are assigned only inside the try, and this catch returns. That keeps
            // them definitely assigned for the code below.
            return ResponseEntity.notFound().build();
        }

        Signature signature = new Signature();
        // A random UUID directory under java.io.tmpdir keeps the signature output of concurrent
        // calls apart, even when uploads share an original file name.
        Path dir = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // 204 No Content here means only that the output directory could not be created; every
            // other failure in this method gives 404.
            return ResponseEntity.noContent().build();
        }
        // только имя файла, без пути
        Path sign = Path.of(dir.toString(), Path.of(String.valueOf(file.getOriginalFilename())).getFileName() + ".ca");
        // The name is the last component of the client's file name plus ".ca", so
        // "docs/report.pdf" becomes "report.pdf.ca" inside the UUID directory. A null original
        // name becomes the string "null" through String.valueOf, giving "null.ca".
        try {
            // initByCertFiles must succeed before signFile is called. Both take plain string paths
            // to the saved temporary copies.
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());
            signature.signFile(filePath.toString(), sign.toString());
        } catch (InitException | CertificateSearchException | SignException e) {
            log.error("Ошибка при подписании файла.", e);
            // This cleanup runs before the finally block calls unInit, because the catch body
            // completes before finally. deleteIfExists tolerates the signature file or its
            // directory never having been created.
            deleteTmpFiles(personalCertPath, personalCertPath.getParent(), publicCertPath, publicCertPath.getParent(),
                    filePath, filePath.getParent(), sign, dir);
            return ResponseEntity.notFound().build();
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации.", e);

            }
        }
        String signString;
        try {
            // The whole signature file is read into memory and encoded. Base64 gives 4 characters
            // for every 3 input bytes, rounded up, so a 100-byte signature becomes a 136-character
            // string.
            signString = Base64.getEncoder().encodeToString(Files.readAllBytes(sign));
            log.info("ЭЦП в base64");
            log.info(signString);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }
        try {
            // Files.delete throws on a missing file or a non-empty directory, and the first throw
            // ends this sequence. The remaining paths stay on disk, the error is only logged, and
            // the response is still 200. Each file is removed before its parent, including the
            // signature file and its UUID directory.
            Files.delete(personalCertPath);
            Files.delete(personalCertPath.getParent());
            Files.delete(publicCertPath);
            Files.delete(publicCertPath.getParent());
            Files.delete(sign);
            Files.delete(sign.getParent());
            Files.delete(filePath);
            Files.delete(filePath.getParent());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        log.info("Файл успешно подписан.");
        return ResponseEntity.ok().body(signString);
    }
//--------------по профилю подписывание----------------------------------------------------------------------------

    @Override
    public ResponseEntity<String> signFileByProfile(String profileName,
                                           MultipartFile file) {
        // Same flow as signFile, but the Signature is initialized from a named profile. Only the
        // data file is uploaded, so no certificate temp files exist, and the catch lists only
        // InitException and SignException.
        Path filePath;
        try {
            filePath = saveMultipartFileToTmpDir(file);
        }
        catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }

        Signature signature = new Signature();
        Path dir = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.noContent().build();
        }
        // только имя файла, без пути
        Path sign = Path.of(dir.toString(), Path.of(String.valueOf(file.getOriginalFilename())).getFileName() + ".ca");
        try {
            // initByProfileName takes the place of initByCertFiles; the profile name is passed
            // through exactly as received.
            signature.initByProfileName(profileName);
            signature.signFile(filePath.toString(), sign.toString());
        } catch (InitException |  SignException e) {
            log.error("Ошибка при подписании файла.", e);
            // The finally block below still runs unInit after this 404 return.
            return ResponseEntity.notFound().build();
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации.", e);

            }
        }
        String signString;
        try {
            signString = Base64.getEncoder().encodeToString(Files.readAllBytes(sign));
            log.info("ЭЦП в base64");
            log.info(signString);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }
        // Only the data file, its directory, the signature file and the UUID directory are removed
        // here, because the profile variant saves no certificates.
        try {
            Files.delete(sign);
            Files.delete(sign.getParent());
            Files.delete(filePath);
            Files.delete(filePath.getParent());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        log.info("Файл успешно подписан.");
        return ResponseEntity.ok().body(signString);
    }

    /**
     * Signs and encrypts the files from pathFrom into pathTo for the listed recipients in one
     * signAndEncryptFiles call. The two paths are server-side strings passed through unchanged;
     * only the certificates arrive as uploads. Returns code 0 on success, or code 1 with the
     * exception message appended to a fixed text.
     */
    @Override
    public Result signAndEncryptFilesOnAbonents(MultipartFile personalCert,
                                               MultipartFile publicCert,
                                               String pathFrom, String pathTo,
                                                String[] abonents) {

        Path personalCertPath;
        Path publicCertPath;

        try {
            personalCertPath = saveMultipartFileToTmpDir(personalCert);
            publicCertPath = saveMultipartFileToTmpDir(publicCert);
        }
        catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            // A save failure is reported as code 1 with a fixed message, before any Signature is
            // created.
            return new Result(1, "Ошибка при сохранении файлов.");
        }

        Signature signature = new Signature();
        try {
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());
            signature.signAndEncryptFiles(pathFrom, pathTo, abonents);
        } catch (InitException | CertificateSearchException | EncryptionException e) {
            log.error("Ошибка при подписании и шифровании файлов.", e);
            // The failure path uses deleteIfExists, so one missing path does not stop the rest.
            // The success path below uses Files.delete, which stops at its first error.
            deleteTmpFiles(personalCertPath, personalCertPath.getParent(), publicCertPath, publicCertPath.getParent());
            return new Result(1, "Ошибка при подписании и шифровании файлов. " + e.getMessage());
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации.", e);

            }
        }
        try {
        Files.delete(personalCertPath);
        Files.delete(personalCertPath.getParent());
        Files.delete(publicCertPath);
        Files.delete(publicCertPath.getParent());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return new Result(0, "Файлы успешно подписаны и зашифрованы.");
    }

//--------------по профилю шифрование список----------------------------------------------------------------

    @Override
    public Result signAndEncryptFilesOnAbonentsByProfile(String profileName,
                                                        String pathFrom,
                                                        String pathTo,
                                                        String[] abonents) {


        // Profile variant: nothing is uploaded, so there is nothing to clean up. The Result is
        // built the same way as in the certificate-file variant.
        Signature signature = new Signature();
        try {
            signature.initByProfileName(profileName);
            signature.signAndEncryptFiles(pathFrom, pathTo, abonents);
        } catch (InitException | EncryptionException e) {
            log.error("Ошибка при подписании и шифровании файлов.", e);
            return new Result(1, "Ошибка при подписании и шифровании файлов. " + e.getMessage());
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации.", e);

            }
        }
        return new Result(0, "Файлы успешно подписаны и зашифрованы.");
    }
//--------------один файл. сжатие, затем шифрование gost -------------------------------------------------------------------------------------------------------------------------

    @Override
    public ResponseEntity<byte[]> encryptFileOnAbonents(MultipartFile file,
                                                       String[] abonents,
                                                       MultipartFile personalCert,
                                                       MultipartFile publicCert) {
        // Compresses the uploaded file, then encrypts the compressed copy for the recipients. The
        // ciphertext is written back over the saved upload, and those bytes become the response
        // body. Any init, certificate search, encryption, missing-certificate or IO failure gives
        // 404.
        Path personalCertPath;
        Path publicCertPath;
        Path filePath;
        try {
            personalCertPath = saveMultipartFileToTmpDir(personalCert);
            publicCertPath = saveMultipartFileToTmpDir(publicCert);
            filePath = saveMultipartFileToTmpDir(file);
        }
        catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }

        Signature signature = new Signature();
        // tmpFilePath is assigned only inside the try. Because every catch returns, the compiler
        // accepts its use in the deletion below.
        Path tmpFilePath;
        try {
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());
            // Example: a saved upload at /tmp/abc/data.xml gives the intermediate path
            // /tmp/abc/tmp_data.xml in the same directory.
            tmpFilePath=Path.of(filePath.getParent().toString(), "tmp_"+filePath.getFileName().toString());
            // Order matters. compress reads the original into the tmp_ file, then
            // encryptFileGostR34 reads the tmp_ file and writes to the original path, replacing
            // the plain content with encrypted, compressed content.
            signature.compress(filePath.toString(), tmpFilePath.toString());
            signature.encryptFileGostR34(tmpFilePath.toString(), filePath.toString(), abonents);
        } catch (InitException | CertificateSearchException | EncryptionException | CertificateNotFoundException | IOException e) {
            log.error("Ошибка при шифровании файла " + filePath.toString(), e);
            return ResponseEntity.notFound().build();
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации.");

            }
        }
        try {
            // The compressed intermediate and both certificate copies are removed before the
            // encrypted file is read. The encrypted file is still needed for the body.
            Files.delete(tmpFilePath);
            Files.delete(personalCertPath);
            Files.delete(personalCertPath.getParent());
            Files.delete(publicCertPath);
            Files.delete(publicCertPath.getParent());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        log.info("Файл успешно зашифрован.");
        try {
            // The full encrypted file is held in memory before the temp file and its directory are
            // deleted, so the body does not depend on the file still existing.
            byte[] data = Files.readAllBytes(filePath);
            deleteTmpFiles(filePath, filePath.getParent());
            return ResponseEntity.ok().body(data);
        } catch (IOException e) {
            e.printStackTrace();
            return ResponseEntity.notFound().build();
        }
    }


    //--------------один файл по профилю, сжатие, затем шифрование gost. --------------------------------------------------------------------------


    @Override
    public ResponseEntity<byte[]> encryptFileOnAbonentsByProfile(String profileName,
                                                                MultipartFile file,
                                                                String[] abonents) {
        // Profile variant of encryptFileOnAbonents. It follows the same compress-then-encrypt
        // order with the same tmp_ intermediate, but only the data file is uploaded.
        Path filePath;
        try {
            filePath = saveMultipartFileToTmpDir(file);
        }
        catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }

        Signature signature = new Signature();
        Path tmpFilePath;
        try {
            signature.initByProfileName(profileName);
            tmpFilePath=Path.of(filePath.getParent().toString(), "tmp_"+filePath.getFileName().toString());
            signature.compress(filePath.toString(), tmpFilePath.toString());
            signature.encryptFileGostR34(tmpFilePath.toString(), filePath.toString(), abonents);
        } catch (InitException  | CertificateSearchException | EncryptionException | CertificateNotFoundException | IOException e) {
            log.error("Ошибка при шифровании файла " + filePath.toString(), e);
            return ResponseEntity.notFound().build();
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации.");

            }
        }
        try {
            // Only the compressed intermediate is deleted here; the encrypted output at filePath
            // is then read for the body.
            Files.delete(tmpFilePath);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        log.info("Файл успешно зашифрован.");
        try {
            return ResponseEntity.ok().body(Files.readAllBytes(filePath));
        } catch (IOException e) {
            e.printStackTrace();
            return ResponseEntity.notFound().build();
        }
    }

//-------------------------расшифрование файла. в этом варианте. приходит файл в формате multipartFile----------------------------------------------------------------

    @Override
    public ResponseEntity<byte[]> decryptFile(MultipartFile file,
                                                MultipartFile personalCert, MultipartFile publicCert){
        // Decrypts an uploaded file with the uploaded certificates and gunzips the plaintext if it
        // is GZIP data. The plaintext first goes to a UUID-named ".tmp" file directly under
        // java.io.tmpdir. It then replaces the saved upload at filePath, which is read back into
        // the body.
        Path personalCertPath;
        Path publicCertPath;
        Path filePath;
        try  {
            personalCertPath = saveMultipartFileToTmpDir(personalCert);
            publicCertPath = saveMultipartFileToTmpDir(publicCert);
            filePath = saveMultipartFileToTmpDir(file);
        }
        catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }
        Signature signature = new Signature();
        Path decryptedFile = Path.of(System.getProperty("java.io.tmpdir"),
                UUID.randomUUID().toString() + ".tmp");   //временный файл для расшифрованных данных
        try {
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());
            signature.decryptFile(filePath.toString(), decryptedFile.toString());     //расшифровывание
            // isGZipped decides the branch: GZIP data is decompressed into filePath, otherwise the
            // decrypted bytes are copied unchanged. Either way the output overwrites the encrypted
            // upload, so filePath holds plaintext from here on.
            if( Utils.isGZipped(decryptedFile.toFile())){   //проверка на архив
                log.info("данные сжаты алогоритмом GZIP");
                Utils.decompressGzip(decryptedFile, filePath);
                log.info("выполнена декомпрессия GZIP");
            }
            else{
                log.info("данные не сжимались");
                // REPLACE_EXISTING is needed because filePath already holds the encrypted upload;
                // without it Files.copy throws FileAlreadyExistsException.
                Files.copy(decryptedFile, filePath, StandardCopyOption.REPLACE_EXISTING);   //тут просто копируется в исходник
            }
            // The catch removes the same file with deleteIfExists, so it is cleared whether
            // decryption fails before or after creating it.
            Files.deleteIfExists(decryptedFile);
        } catch (InitException | CertificateSearchException | DecryptionException | IOException e) {
            log.error("Ошибка при расшифровке файла.", e);
            deleteTmpFiles(decryptedFile, filePath, filePath.getParent());
            return ResponseEntity.notFound().build();
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации.");
            }
            // Certificate copies are deleted in finally, so they go on both success and failure.
            // The data file is handled separately because the success path still has to read it.
            deleteTmpFiles(personalCertPath, personalCertPath.getParent(), publicCertPath, publicCertPath.getParent());
        }
        log.info("Файл успешно расшифрован.");
        try {
            byte[] data = Files.readAllBytes(filePath);
            deleteTmpFiles(filePath, filePath.getParent());
            return ResponseEntity.ok().body(data);    //возврат данных из файла.
        } catch (IOException e) {
            e.printStackTrace();
            return ResponseEntity.notFound().build();
        }
    }


//---------------------расшифрование по профилю. в этом варианте. приходит файл в формате multipartFile---------------------------------

    @Override
    public ResponseEntity<byte[]> decryptFileByProfile(String profileName,
                                              MultipartFile file) {

        // Profile variant of decryptFile. It uses the same decrypt, GZIP check and overwrite
        // sequence, without certificate uploads.
        Path filePath;
        try {
            filePath = saveMultipartFileToTmpDir(file);
        }
        catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }
        Signature signature = new Signature();
        Path decryptedFile = Path.of(System.getProperty("java.io.tmpdir"),
                UUID.randomUUID().toString() + ".tmp");   //временный файл для расшифрованных данных
        try {
            signature.initByProfileName(profileName);

            signature.decryptFile(filePath.toString(), decryptedFile.toString());
            if( Utils.isGZipped(decryptedFile.toFile())){
                log.info("данные сжаты алогоритмом GZIP");
                Utils.decompressGzip(decryptedFile, filePath);
                log.info("выполнена декомпрессия GZIP");
            }
            else{
                log.info("данные не сжимались");
                Files.copy(decryptedFile, filePath, StandardCopyOption.REPLACE_EXISTING);   //тут просто копируется в исходник
            }
            Files.deleteIfExists(decryptedFile);
        } catch (InitException | DecryptionException | IOException e) {
            log.error("Ошибка при расшифровке файла.", e);
            deleteTmpFiles(decryptedFile, filePath, filePath.getParent());
            return ResponseEntity.notFound().build();
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации.");
            }
        }
        log.info("Файл успешно расшифрован.");
        try {
            byte[] data = Files.readAllBytes(filePath);
            deleteTmpFiles(filePath, filePath.getParent());
            return ResponseEntity.ok().body(data);
        } catch (IOException e) {
            e.printStackTrace();
            return ResponseEntity.notFound().build();
        }
    }


//----------------------расшифрование файла не в multipartFile, а в строковом пути к файл------------------------------------------------------

    @Override
    public ResponseEntity<byte[]> decryptFilePath(DecryptParamsDto dto) {

        // Decrypts a file named by a server-side path in the DTO, using certificate paths that
        // also come from the DTO, so nothing is uploaded or saved. The plaintext overwrites the
        // file at dto.getDataFile() in place, and that same path is read for the body. After a
        // successful call the server-side file no longer holds the encrypted data.
        Signature signature = new Signature();
        try {
            // The intermediate name is a new UUID plus ".tmp" directly under java.io.tmpdir, so
            // parallel calls do not overwrite each other's decrypted output.
            Path decryptedFile = Path.of(System.getProperty("java.io.tmpdir"),
                    UUID.randomUUID().toString() + ".tmp");   //временный файл для расшифрованных данных
            signature.initByCertFiles(dto.getPersonalCert(), dto.getPublicCert());
            signature.decryptFile(dto.getDataFile(), decryptedFile.toString());
            if( Utils.isGZipped(decryptedFile.toFile())){
                log.info("данные сжаты алогоритмом GZIP");
                // dto.getDataFile() is parsed with Path.of at each use. The same string gives the
                // same path for the GZIP output, the copy target and the final read.
                Utils.decompressGzip(decryptedFile, Path.of(dto.getDataFile()));
                log.info("выполнена декомпрессия GZIP");
            }
            else{
                log.info("данные не сжимались");
                Files.copy(decryptedFile, Path.of(dto.getDataFile()), StandardCopyOption.REPLACE_EXISTING);   //тут просто копируется в исходник
            }
            Files.deleteIfExists(decryptedFile);
        } catch (InitException | CertificateSearchException | DecryptionException | IOException e) {
            log.error("Ошибка при расшифровке файла.", e);
            return ResponseEntity.notFound().build();
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации.");
            }
        }
        log.info("Файл успешно расшифрован.");
        try {
            // The body is read after unInit has run; only the file system is involved at this
            // point.
            return ResponseEntity.ok().body(Files.readAllBytes(Path.of(dto.getDataFile())));    //возврат данных из файла.
        } catch (IOException e) {
            e.printStackTrace();
            return ResponseEntity.notFound().build();
        }
    }

//----------------------расшифрование по профилю. файла не в multipartFile, а в строковом пути к файл------------------------------------------------------

    @Override
    public ResponseEntity<byte[]> decryptFilePathByProfile(DecryptParamsProfileDto dto) {

        // Profile variant of decryptFilePath. The profile name and the data path both come from
        // the DTO, and the file is likewise overwritten in place with its plaintext.
        Signature signature = new Signature();
        try {
            Path decryptedFile = Path.of(System.getProperty("java.io.tmpdir"),
                    UUID.randomUUID().toString() + ".tmp");   //временный файл для расшифрованных данных
            signature.initByProfileName(dto.getProfileName());
            signature.decryptFile(dto.getDataFile(), decryptedFile.toString());
            if( Utils.isGZipped(decryptedFile.toFile())){
                log.info("данные сжаты алогоритмом GZIP");
                Utils.decompressGzip(decryptedFile, Path.of(dto.getDataFile()));
                log.info("выполнена декомпрессия GZIP");
            }
            else{
                log.info("данные не сжимались");
                Files.copy(decryptedFile, Path.of(dto.getDataFile()), StandardCopyOption.REPLACE_EXISTING);   //тут просто копируется в исходник
            }
            Files.deleteIfExists(decryptedFile);
        } catch (InitException | DecryptionException | IOException e) {
            log.error("Ошибка при расшифровке файла.", e);
            return ResponseEntity.notFound().build();
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации.");
            }
        }
        log.info("Файл успешно расшифрован.");
        try {
            return ResponseEntity.ok().body(Files.readAllBytes(Path.of(dto.getDataFile())));    //возврат данных из файла.
        } catch (IOException e) {
            e.printStackTrace();
            return ResponseEntity.notFound().build();
        }
    }
//---------------------------------проверка инициализации по путям к сертификатам---------------------------------------------------------------------

    @Override
    public Result signaturaInitCheckCert(SignaturaSystemCertsPaths certsPaths) {

        // Tests whether a Signature can be initialized from the two server-side certificate paths
        // by calling init and then unInit, with no other operation. Returns code 0, or code 1 with
        // the exception message.
        Signature signature = new Signature();
        try {
            signature.initByCertFiles(certsPaths.getPersonalCert(), certsPaths.getPublicCert());
        } catch (InitException | CertificateSearchException e) {
            log.error("Ошибка при инициализации СКАД Сигнатура.", e);
            return new Result(1, e.getMessage());
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации СКАД Сигнатура.");
            }
        }

        // Reached only when init did not throw. An unInit failure is logged but still leaves code
        // 0.
        return new Result(0, "Инициализации СКАД Сигнатура прошла успешно.");
    }

//----------------------------проверка инициализации по профилю---------------------------------------------------------------------
    @Override
    public Result signaturaInitCheckProfile(String profileName ) {

        // Same test for a named profile; only InitException is caught.
        Signature signature = new Signature();
        try {
            signature.initByProfileName(profileName);
        } catch (InitException e) {
            log.error("Ошибка при инициализации СКАД Сигнатура.", e);
            return new Result(1, e.getMessage());
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации СКАД Сигнатура.");
            }
        }

        return new Result(0, "Инициализации СКАД Сигнатура прошла успешно.");
    }

//--------получение списка сертификата абонентов-------------------------------------------------------------

    @Override
    public ResponseEntity<Object[]> getCertificates(MultipartFile personalCert, MultipartFile publicCert ){

        // Lists the recipient certificates visible after initializing with the uploaded
        // certificates. Each one becomes a CertificateDto that carries only keyId and subject. The
        // body is the Object[] from toArray, so an empty certificate array gives 200 with an empty
        // array. Any Exception, including runtime ones, gives 404.
        log.info("СКЗИ Сигнатура. Получение списка сертификатов абонентов.");
        Path personalCertPath;
        Path publicCertPath;
        try {
            personalCertPath = saveMultipartFileToTmpDir(personalCert);
            publicCertPath = saveMultipartFileToTmpDir(publicCert);
        }
        catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }
        Signature signature = new Signature();
        // The list is created before init, so it is empty rather than absent if no certificates
        // come back.
        List<CertificateDto> certificateDtos = new ArrayList<>();
        try {
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());
            LocalIface.certificate_t[] certificates = signature.getAllCertificates();
            // DTOs are added in the order getAllCertificates returns the certificates, so the
            // response keeps that order.
            for (LocalIface.certificate_t cert :
                    certificates) {
                CertificateDto c = new CertificateDto();
                c.setKeyId(cert.keyId);
                c.setSubject(cert.subject);
                certificateDtos.add(c);
            }
        }
        catch (Exception e) {
            log.error("Ошибка при получении списка сертификатов", e);
            deleteTmpFiles(personalCertPath, personalCertPath.getParent(), publicCertPath, publicCertPath.getParent());
            return ResponseEntity.notFound().build();
        }
        finally {
            try {
                // Catches Exception rather than UninitException, so any unInit failure, including
                // a runtime exception, is logged without its stack trace.
                signature.unInit();
            }
            catch (Exception e) {
                log.error("Ошибка освобождения ресурсов контекста библиотеки");
            }
        }
        try {
            Files.delete(personalCertPath);
            Files.delete(personalCertPath.getParent());
            Files.delete(publicCertPath);
            Files.delete(publicCertPath.getParent());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return ResponseEntity.ok().body(certificateDtos.toArray());
    }

    //--------получение списка сертификата абонентов по криптопрофилю-------------------------------------------------------------

    @Override
    public ResponseEntity<Object[]> getCertificatesByProfile(String profileName){

        // Profile variant. Nothing is uploaded, so there is no cleanup after unInit.
        log.info("СКЗИ Сигнатура. Получение списка сертификатов абонентов.");

        Signature signature = new Signature();
        List<CertificateDto> certificateDtos = new ArrayList<>();
        try {
            signature.initByProfileName(profileName);
            LocalIface.certificate_t[] certificates = signature.getAllCertificates();
            for (LocalIface.certificate_t cert :
                    certificates) {
                CertificateDto c = new CertificateDto();
                c.setKeyId(cert.keyId);
                c.setSubject(cert.subject);
                certificateDtos.add(c);
            }
        }
        catch (Exception e) {
            log.error("Ошибка при получении списка сертификатов", e);
            return ResponseEntity.notFound().build();
        }
        finally {
            try {
                signature.unInit();
            }
            catch (Exception e) {
                log.error("Ошибка освобождения ресурсов контекста библиотеки");
            }
        }

        return ResponseEntity.ok().body(certificateDtos.toArray());
    }

    @Override
    public ResponseEntity<Object> getMyCertificateInfo(MultipartFile personalCert, MultipartFile publicCert) {
        // Returns details of the personal certificate after initializing with the uploaded
        // certificates. The details are the key id, subject, algorithm, issuer, organization names
        // from both alternative-name structures, both UIDs and the serial number.
        log.info("СКЗИ Сигнатура. Получение информации о личном сертификате.");
        Path personalCertPath;
        Path publicCertPath;
        try {
            personalCertPath = saveMultipartFileToTmpDir(personalCert);
            publicCertPath = saveMultipartFileToTmpDir(publicCert);
        }
        catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }
        Signature signature = new Signature();
        try {
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());
            // The response is built inside the try and returned from it. The finally block still
            // runs unInit and deletes the four temp paths before the response leaves the method.
            LocalIface.certificate_t cert  = signature.getMyCert();
            CertificateDto myCertificate = new CertificateDto();
            myCertificate.setKeyId(cert.keyId);

            myCertificate.setSubject(cert.subject);

            myCertificate.setAlgorithm(cert.algorithm);
            myCertificate.setIssuer(cert.issuer);

            // A null issuerAltName or subjectAltName would throw NullPointerException here, which
            // the catch of Exception turns into 404.
            myCertificate.setIssuerAltNameOrgName(cert.issuerAltName.organizationName);
            myCertificate.setIssuerUID(cert.issuerUID);
            myCertificate.setSerialNumber(cert.serialNumber);

            myCertificate.setSubjectAltNameOrgName(cert.subjectAltName.organizationName);
            myCertificate.setSubjectUID(cert.subjectUID);


            return ResponseEntity.ok().body(myCertificate);
        }
        catch (Exception e) {
            log.error("Ошибка при получении информации о личном сертификате", e);
            return ResponseEntity.notFound().build();
        }
        finally {
            try {
                signature.unInit();
            }
            catch (Exception e) {
                log.error("Ошибка освобождения ресурсов контекста библиотеки");
            }

            // This cleanup sits in finally, so it runs after both the success return and the 404.
            // The paths are assigned before this try, so they are always set here.
            try {
                Files.delete(personalCertPath);
                Files.delete(personalCertPath.getParent());
                Files.delete(publicCertPath);
                Files.delete(publicCertPath.getParent());
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

//------------------по профилю-------------------------------------

    @Override
    public ResponseEntity<Object> getMyCertificateInfoByProfile(String profileName) {
        // Profile variant with the same field mapping and the same NullPointerException-to-404
        // behaviour, without file cleanup.
        log.info("СКЗИ Сигнатура. Получение информации о личном сертификате.");
        Signature signature = new Signature();
        try {
            signature.initByProfileName(profileName);
            LocalIface.certificate_t cert  = signature.getMyCert();
            CertificateDto myCertificate = new CertificateDto();
            myCertificate.setKeyId(cert.keyId);

            myCertificate.setSubject(cert.subject);

            myCertificate.setAlgorithm(cert.algorithm);
            myCertificate.setIssuer(cert.issuer);

            myCertificate.setIssuerAltNameOrgName(cert.issuerAltName.organizationName);
            myCertificate.setIssuerUID(cert.issuerUID);
            myCertificate.setSerialNumber(cert.serialNumber);

            myCertificate.setSubjectAltNameOrgName(cert.subjectAltName.organizationName);
            myCertificate.setSubjectUID(cert.subjectUID);


            return ResponseEntity.ok().body(myCertificate);
        }
        catch (Exception e) {
            log.error("Ошибка при получении информации о личном сертификате", e);
            return ResponseEntity.notFound().build();
        }
        finally {
            try {
                signature.unInit();
            }
            catch (Exception e) {
                log.error("Ошибка освобождения ресурсов контекста библиотеки");
            }
        }
    }

    @Override
    public Result getCheckSig(MultipartFile personalCert,
                              MultipartFile publicCert,
                              MultipartFile fileData,
                              MultipartFile fileSign) {
        // Checks the uploaded signature file against the uploaded data file with checkFileCA. The
        // certificate key id, subject, status and time go into a SignStatustDto, returned inside a
        // Result with code 0 and an empty message.
        Path personalCertPath;
        Path publicCertPath;
        Path fileDataPath;
        Path fileSignPath;
        try {
            personalCertPath = saveMultipartFileToTmpDir(personalCert);
            publicCertPath = saveMultipartFileToTmpDir(publicCert);
            fileDataPath = saveMultipartFileToTmpDir(fileData);
            fileSignPath = saveMultipartFileToTmpDir(fileSign);
        }
        catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при сохранении файлов.");
        }
        Signature signature = new Signature();
        try {
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());
            // The existence checks run after init, so unInit and the temp file cleanup in finally
            // still run when either check returns early.
            if( !fileDataPath.toFile().exists() ) {
                return new Result(1 , "файл с данными не найден");
            }

            if( !fileSignPath.toFile().exists() ){
                return new Result(1, "файл с подписью не найден");
            }
            LocalIface.sign_status_t signStatus = signature.checkFileCA(fileDataPath.toString(), fileSignPath.toString());
            SignStatustDto dto = SignStatustDto.builder()
                    .certKeyId(signStatus.cert.keyId)
                    .certSubject(signStatus.cert.subject)
                    .status(signStatus.status)
                    .time(signStatus.time)
                    .build();
            return new Result(0, "", dto);
        } catch (Exception e) {
            log.error("Ошибка в процессе проверки ЭЦП", e);
            return new Result(1, e.getMessage());
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации", e);
            }
            // All eight paths are deleted in finally, with each file before its parent.
            deleteTmpFiles(personalCertPath, personalCertPath.getParent(), publicCertPath, publicCertPath.getParent(),
                    fileDataPath, fileDataPath.getParent(), fileSignPath, fileSignPath.getParent());
        }
    }

//---------------------проверка подписи по криптопрофилю--------------------------------------------

    @Override
    public Result getCheckSigByProfile(String profileName,
                              MultipartFile fileData,
                              MultipartFile fileSign) {
        // Profile variant. Only the data and signature files are uploaded, so only their four
        // paths are cleaned up.
        Path fileDataPath;
        Path fileSignPath;
        try {
            fileDataPath = saveMultipartFileToTmpDir(fileData);
            fileSignPath = saveMultipartFileToTmpDir(fileSign);
        }
        catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при сохранении файлов.");
        }
        Signature signature = new Signature();
        try {
            signature.initByProfileName(profileName);
            if( !fileDataPath.toFile().exists() ) {
                return new Result(1 , "файл с данными не найден");
            }

            if( !fileSignPath.toFile().exists() ){
                return new Result(1, "файл с подписью не найден");
            }
            LocalIface.sign_status_t signStatus = signature.checkFileCA(fileDataPath.toString(), fileSignPath.toString());
            SignStatustDto dto = SignStatustDto.builder()
                    .certKeyId(signStatus.cert.keyId)
                    .certSubject(signStatus.cert.subject)
                    .status(signStatus.status)
                    .time(signStatus.time)
                    .build();

            return new Result(0, "", dto);
        } catch (Exception e) {
            log.error("Ошибка в процессе проверки ЭЦП", e);
            return new Result(1, e.getMessage());
        }
        finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации", e);
            }
            deleteTmpFiles(fileDataPath, fileDataPath.getParent(), fileSignPath, fileSignPath.getParent());
        }
    }

    @Override
    public Result normalizeAndCannonicalize(String file) {
        // Takes a server-side path and runs normalizeXml and then canonicalizeXml on it, stopping
        // at the first failure.
        Result result;
        Path filePath = Paths.get(file);
        // Files.notExists returns false when existence cannot be determined, so such a path falls
        // through to the length check. File.length returns 0 for a file it cannot find, which puts
        // that case in the empty-file branch.
        if (Files.notExists(filePath)){
            result = new Result(1, "Файл не существует.");
        }
        else {
            // An empty file is rejected with code 1 before normalizeXml is called.
            if (filePath.toFile().length() == 0){
                result = new Result(1, "Файл не может быть нормализован, так как он пустой.");
            } else {
                try {
                    normalizeXml(filePath);
                    result = new Result(0, "Нормализация прошла успешно");
                } catch (NormalizationException e) {
                    result = new Result(1, e.getMessage());
                }
                // Canonicalization runs only when normalization gave code 0, and the final Result
                // reflects the last step attempted. For example, normalization success followed by
                // canonicalization failure gives code 1 with the canonicalization message.
                if (result.getResultCode() == 0) {
                    try {
                        canonicalizeXml(filePath);
                        result = new Result(0, "Каноникализация прошла успешно");
                    } catch (MyCanonicalizationException e) {
                        result = new Result(1, e.getMessage());
                    }
                }
            }
        }
        // Every outcome, including the missing-file and empty-file cases, is logged at info before
        // returning.
        log.info(result.toString());
        return result;
    }

    @Override
    public Result getAllProfiles() {
        // getAllProfiles is called on a new Signature without any init, so no unInit follows. Any
        // exception becomes code 1 with its message appended to the fixed text; success returns
        // code 0 with the profile list as data.
        Signature signature = new Signature();
        List<String> list;
        try {
            list = signature.getAllProfiles();
        } catch (Exception e) {
            e.printStackTrace();
            return new Result(1, "Ошбика при получении списка профилей" + e.getMessage());
        }
        return new Result(0, "Список профилей", list);
    }
}
