/*
 * Runs file signing, attached signing, archive signing-and-encryption, encryption, decryption,
 * signature checks and certificate or profile listing through a Signature object. Most methods
 * create one, initialise it from two certificate files or a named profile, use it once and release
 * it with unInit in a finally block, so no library state outlives a call. Most operations come in
 * pairs. A MultipartFile overload saves uploads under java.io.tmpdir, does the work or delegates,
 * deletes its scratch files and maps failures to a ResponseEntity or Result. A Path overload
 * mostly throws a domain exception and returns a result path that the caller must remove.
 */
package ru.ixravik.uc.skzi.service;

import Pki1.LocalIface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.skzi.Signature;
import ru.ixravik.uc.skzi.exceptions.CertificateNotFoundException;
import ru.ixravik.uc.skzi.exceptions.CertificateSearchException;
import ru.ixravik.uc.skzi.exceptions.DecryptionException;
import ru.ixravik.uc.skzi.exceptions.EncryptionException;
import ru.ixravik.uc.skzi.exceptions.InitException;
import ru.ixravik.uc.skzi.exceptions.MyCanonicalizationException;
import ru.ixravik.uc.skzi.exceptions.NormalizationException;
import ru.ixravik.uc.skzi.exceptions.SaveMultipartFileToTmpDirException;
import ru.ixravik.uc.skzi.exceptions.SignException;
import ru.ixravik.uc.skzi.exceptions.SignaturaProfileNotFoundException;
import ru.ixravik.uc.skzi.exceptions.UninitException;
import ru.ixravik.uc.skzi.model.CertificateDto;
import ru.ixravik.uc.skzi.model.CmsCertidDto;
import ru.ixravik.uc.skzi.model.Result;
import ru.ixravik.uc.skzi.model.SignStatustDto;
import ru.ixravik.uc.skzi.model.SignaturaSystemCertsPaths;
import ru.ixravik.uc.skzi.utils.SignaturaUtils;
import ru.ixravik.uc.skzi.utils.Utils;

@Service
@Deprecated
public class EncryptionServiceImpl implements EncryptionService {

    private static final Logger log = LoggerFactory.getLogger(EncryptionServiceImpl.class);
    /**
     * Key of the JVM system property naming the temporary directory; every scratch directory and
     * file below is resolved against its value, e.g. with /tmp a detached signature of doc.pdf
     * lands at /tmp/<uuid>/doc.pdf.ca.
     */
    private final static String JAVA_IO_TMPDIR = "java.io.tmpdir";

    /**
     * Logged whenever unInit throws; that failure is never propagated, so releasing the context
     * cannot replace the result or the exception of the operation that used it.
     */
    private final static String UNINIT_ERROR = "СКЗИ Сигнатура. Ошибка освобождения ресурсов контекста библиотеки";

    /**
     * Detached signature over an upload: saves the three parts, lets the Path overload write the
     * Base64 signature file, reads it back as the response body and deletes the uploads. A save
     * failure, or a signing or read failure, yields 404 with no body; failures in the final
     * deletions are only logged and the response is still 200.
     */
    @Override
    public ResponseEntity<String> signFile(MultipartFile file, MultipartFile personalCert, MultipartFile publicCert) {
        Path personalCertPath;
        Path publicCertPath;
        Path filePath;

        try {
            // Each saved upload is later removed together with its parent directory, so every
            // upload is expected to land in its own directory; the personal certificate ends up as
            // the first argument of initByCertFiles and the public one as the second.
            personalCertPath = Utils.saveMultipartFileToTmpDir(personalCert);
            publicCertPath = Utils.saveMultipartFileToTmpDir(publicCert);
            filePath = Utils.saveMultipartFileToTmpDir(file);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }

        String signString;

        try {
            Path sign = signFile(filePath, personalCertPath.toString(), publicCertPath.toString());
            // The file holds Base64 text rather than raw signature bytes, because the Path
            // overload rewrites it before returning, so reading it as a String loses nothing.
            signString = Files.readString(sign);
        } catch (SignException | IOException e) {
            // On failure the three uploads go through the helpers: deleteTempFiles stops at the
            // first deletion error, while deleteTempFile tolerates missing entries.
            deleteTempFiles(personalCertPath, publicCertPath);
            deleteTempFile(filePath);
            return ResponseEntity.notFound().build();
        }

        // Each file is deleted before its parent directory because Files.delete throws
        // DirectoryNotEmptyException on a non-empty directory; the first IOException skips the
        // remaining deletions and is only logged.
        try {
            Files.delete(personalCertPath);
            Files.delete(personalCertPath.getParent());
            Files.delete(publicCertPath);
            Files.delete(publicCertPath.getParent());
            Files.delete(filePath);
            Files.delete(filePath.getParent());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        log.info("Файл успешно подписан.");
        return ResponseEntity.ok().body(signString);
    }

    /**
     * Creates a fresh UUID directory, has the library write a detached signature of file into
     * <name>.ca there, then replaces that file's content with its Base64 encoding and returns the
     * path. For input /x/doc.pdf the result is <tmpdir>/<uuid>/doc.pdf.ca, and the caller owns
     * that file and its directory. localPse and localGdbm are passed unchanged to initByCertFiles.
     */
    @Override
    public Path signFile(Path file, String localPse, String localGdbm) throws SignException {
        Signature signature = new Signature();
        Path dir = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());
        try {
            // createDirectories also creates missing parents and does not fail if the directory
            // exists; an IOException here is rethrown as SignException before the library is
            // touched, outside the try whose finally calls unInit.
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new SignException(e.getMessage(), e);
        }

        Path sign = Path.of(dir.toString(), file.getFileName() + ".ca");

        try {
            signature.initByCertFiles(localPse, localGdbm);
            signature.signFile(file.toString(), sign.toString());
            // Reads back the raw bytes the library wrote and overwrites the same file with their
            // Base64 text; Base64 output is plain ASCII, so the UTF-8 default of writeString
            // stores it byte for byte. A 3-byte signature, for example, becomes 4 characters, a
            // 64-byte one 88.
            String signString = Base64.getEncoder().encodeToString(Files.readAllBytes(sign));
            Files.writeString(sign, signString);
            log.debug("ЭЦП в base64");
            log.debug(signString);
        } catch (InitException | CertificateSearchException | SignException | IOException e) {
            log.error("Ошибка при подписании файла.", e);
            throw new SignException("Ошибка при подписании файла. " + e.getMessage(), e);
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
        return sign;
    }

    /**
     * Same flow as signFile with the certificate uploads replaced by a profile name and PIN. The
     * signature file and its UUID directory are removed right after being read, then the saved
     * upload with its directory; any signing or read failure returns 404.
     */
    @Override
    public ResponseEntity<String> signFileByProfile(String profileName, MultipartFile file, String pinCode) {
        Path filePath;
        try {
            filePath = Utils.saveMultipartFileToTmpDir(file);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }

        String signString;

        try {
            Path sign = signFileByProfile(profileName, filePath, pinCode);
            signString = Files.readString(sign);
            // deleteTempFile removes the .ca file and then the UUID directory the Path overload
            // created for it, which is empty by then.
            deleteTempFile(sign);
        } catch (SignException | IOException e) {
            return ResponseEntity.notFound().build();
        }

        try {
            Files.delete(filePath);
            Files.delete(filePath.getParent());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        log.info("Файл успешно подписан.");
        return ResponseEntity.ok().body(signString);
    }

    @Override
    public Path signFileByProfile(String profileName, Path file, String pinCode) throws SignException {
        Signature signature = new Signature();
        Path dir = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());

        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new SignException(e.getMessage(), e);
        }

        Path sign = Path.of(dir.toString(), file.getFileName() + ".ca");

        try {
            signature.initByProfileNameEx(profileName, pinCode);
            signature.signFile(file.toString(), sign.toString());
            String signString = Base64.getEncoder().encodeToString(Files.readAllBytes(sign));
            Files.writeString(sign, signString);
            log.debug("ЭЦП в base64 " + signString);
        } catch (InitException | SignException | IOException | UninitException | SignaturaProfileNotFoundException e) {
            log.error("Ошибка при подписании файла.", e);
            throw new SignException("Ошибка при подписании файла. " + e.getMessage(), e);
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
        return sign;
    }

    /**
     * Attached signing of an upload, returning the signed output as the body. Save failure gives
     * 404, any failure from signing gives 204, and the three uploads with their directories are
     * deleted in the finally whether signing worked or not. The signed file is read into memory
     * and then deleted with its directory.
     */
    @Override
    public ResponseEntity<byte[]> signFileAtt(MultipartFile file, MultipartFile personalCert, MultipartFile publicCert) {
        Path personalCertPath;
        Path publicCertPath;
        Path filePath;

        try {
            personalCertPath = Utils.saveMultipartFileToTmpDir(personalCert);
            publicCertPath = Utils.saveMultipartFileToTmpDir(publicCert);
            filePath = Utils.saveMultipartFileToTmpDir(file);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }

        Path signedFile;
        try {
            signedFile = signFileAtt(filePath, personalCertPath.toString(), publicCertPath.toString());
        } catch (Exception e) {
            return ResponseEntity.noContent().build();
        } finally {
            try {
                Files.delete(personalCertPath);
                Files.delete(personalCertPath.getParent());
                Files.delete(publicCertPath);
                Files.delete(publicCertPath.getParent());
                Files.delete(filePath);
                Files.delete(filePath.getParent());
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        log.info("Файл успешно подписан.");
        try {
            // The byte array is fully read before the finally deletes the signed file and its UUID
            // directory, so the response no longer depends on the file.
            return ResponseEntity.ok().body(Files.readAllBytes(signedFile));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.noContent().build();
        } finally {
            deleteTempFile(signedFile);
        }
    }

    /**
     * Writes the attached-signature output under a fresh UUID directory with the input's file
     * name, so input and output never share a path: /x/doc.pdf becomes <tmpdir>/<uuid>/doc.pdf.
     * Errors are rewrapped in SignException with the caught exception's message and cause; unInit
     * runs in the finally on every exit.
     */
    @Override
    public Path signFileAtt(Path file, String personalCert, String publicCert) throws SignException {
        Signature signature = new Signature();
        Path dir = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());

        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new SignException(e.getMessage(), e);
        }

        Path signedFile = Path.of(dir.toString(), file.getFileName().toString());

        try {
            signature.initByCertFiles(personalCert, publicCert);
            signature.signFileAtt(file.toString(), signedFile.toString());
        } catch (InitException | CertificateSearchException | SignException e) {
            log.error("Ошибка при подписании файла.", e);
            throw new SignException(e.getMessage(), e);
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }

        return signedFile;
    }

    /**
     * Profile and PIN version of signFileAtt for an upload: save failure gives 404, signing
     * failure 204, and the saved upload with its directory is removed in the finally either way,
     * before the signed bytes are read.
     */
    @Override
    public ResponseEntity<byte[]> signFileAttByProfile(String profileName, MultipartFile file, String pinCode) {
        Path filePath;

        try {
            filePath = Utils.saveMultipartFileToTmpDir(file);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }

        Path signedFile;
        try {
            signedFile = signFileAttByProfile(profileName, filePath, pinCode);
        } catch (Exception e) {
            return ResponseEntity.noContent().build();
        } finally {
            try {
                Files.delete(filePath);
                Files.delete(filePath.getParent());
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        log.info("Файл успешно подписан.");
        try {
            return ResponseEntity.ok().body(Files.readAllBytes(signedFile));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.noContent().build();
        }
    }

    /**
     * Profile-based twin of signFileAtt(Path, String, String): same UUID directory and same output
     * file name as the input, with initByProfileNameEx(profileName, pinCode) in place of the
     * certificate files.
     */
    @Override
    public Path signFileAttByProfile(String profileName, Path filePath, String pinCode) throws SignException {
        Signature signature = new Signature();
        Path dir = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());

        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new SignException(e.getMessage(), e);
        }

        Path signedFilePath = Path.of(dir.toString(), filePath.getFileName().toString());

        try {
            signature.initByProfileNameEx(profileName, pinCode);
            signature.signFileAtt(filePath.toString(), signedFilePath.toString());
        } catch (InitException | SignException | UninitException | SignaturaProfileNotFoundException e) {
            log.error("Ошибка при подписании файла.", e);
            throw new SignException(e.getMessage(), e);
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
        return signedFilePath;
    }

    /**
     * Signs and encrypts the files of pathFrom into pathTo, both directories given by the caller,
     * for the subjects in abonents. The three booleans sit where other calls pass sign, sigAtt and
     * encFirst, so this variant signs, does not attach the signature and encrypts first. Result
     * code 0 means success, 1 failure with the library message appended.
     */
    @Override
    @Deprecated
    public Result signAndEncryptFilesOnAbonents(MultipartFile personalCert, MultipartFile publicCert, String pathFrom,
                                                String pathTo, String[] abonents) {
        Path personalCertPath;
        Path publicCertPath;

        try {
            personalCertPath = Utils.saveMultipartFileToTmpDir(personalCert);
            publicCertPath = Utils.saveMultipartFileToTmpDir(publicCert);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при сохранении файлов.");
        }

        Signature signature = new Signature();
        try {
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());
            signature.signAndEncryptFiles(pathFrom, pathTo, abonents, true,
                    false, true);
        } catch (InitException | CertificateSearchException | EncryptionException e) {
            log.error("Ошибка при подписании и шифровании файлов.", e);
            deleteTempFiles(personalCertPath, publicCertPath);
            return new Result(1, "Ошибка при подписании и шифровании файлов. " + e.getMessage());
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }

        deleteTempFiles(personalCertPath, publicCertPath);
        return new Result(0, "Файлы успешно подписаны и зашифрованы.");
    }

    /**
     * Archive variant for uploads: unzips the archive into tempDirFrom, has the library sign
     * and/or encrypt the files into tempDirTo, zips tempDirTo into encZip and returns the zip's
     * bytes. encFirst is fixed to true. Each failure, from directory creation through reading the
     * zip, gives 204 with no body.
     */
    @Override
    public ResponseEntity<byte[]> signAndEncryptFilesOnAbonentsArchive(MultipartFile mpartPse, MultipartFile mpartGdbm,
                                                                       String[] abonents, MultipartFile archive,
                                                                       boolean sign, boolean sigAtt) {
        // Two independent UUID directories keep input and output apart, so the listing of
        // tempDirTo at the compress step holds only what was written there during this call.
        String tempDirFrom = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString()).toString();
        String tempDirTo = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString()).toString();
        Path pse;
        Path gdbm;
        try {
            Files.createDirectories(Paths.get(tempDirFrom));
            Files.createDirectories(Paths.get(tempDirTo));
            // The archive is extracted before the certificate uploads are saved, so an unreadable
            // archive fails before any certificate is written to disk.
            Utils.decompressFromMultipartFile(archive, tempDirFrom);
            log.info("decompressed directory " + tempDirFrom);
            pse = Utils.saveMultipartFileToTmpDir(mpartPse);
            gdbm = Utils.saveMultipartFileToTmpDir(mpartGdbm);
        } catch (IOException | SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.noContent().build();
        }

        Signature signature = new Signature();

        try {
            signature.initByCertFiles(pse.toString(), gdbm.toString());
            signature.signAndEncryptFiles(tempDirFrom, tempDirTo, abonents, sign, sigAtt, true);

        } catch (InitException | EncryptionException | CertificateSearchException e) {
            log.error("Ошибка при подписании и шифровании файлов.", e);
            // deleteQuietly removes a directory recursively and swallows any error, so cleanup
            // inside this error path cannot throw.
            FileUtils.deleteQuietly(new File(tempDirFrom));
            FileUtils.deleteQuietly(new File(tempDirTo));
            deleteTempFiles(pse, gdbm);
            return ResponseEntity.noContent().build();
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
        // The zip sits directly in the temp directory under a UUID name rather than in its own
        // directory, so it is removed with deleteQuietly and not deleteTempFile, which would also
        // try to delete the temp directory itself.
        Path encZip = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString() + ".zip");

        try {
            // listFiles returns null when tempDirTo is not a readable directory; requireNonNull
            // turns that into a NullPointerException instead of passing null on to compressFiles.
            Utils.compressFiles(Objects.requireNonNull(new File(tempDirTo).listFiles()), encZip.toString());
            // cleanDirectory empties each work directory and deleteDirectory then removes it; the
            // certificate files follow, each before its parent, since Files.delete refuses
            // non-empty directories.
            FileUtils.cleanDirectory(new File(tempDirFrom));
            FileUtils.deleteDirectory(new File(tempDirFrom));
            FileUtils.cleanDirectory(new File(tempDirTo));
            FileUtils.deleteDirectory(new File(tempDirTo));
            Files.delete(pse);
            Files.delete(pse.getParent());
            Files.delete(gdbm);
            Files.delete(gdbm.getParent());
        } catch (IOException e) {
            // Once any step of the block fails, the catch quietly removes every scratch path the
            // method created, including a zip that may be only partly written.
            log.error(e.getMessage(), e);
            FileUtils.deleteQuietly(new File(tempDirFrom));
            FileUtils.deleteQuietly(new File(tempDirTo));
            deleteTempFile(pse);
            deleteTempFile(gdbm);
            FileUtils.deleteQuietly(encZip.toFile());
            return ResponseEntity.noContent().build();
        }
        log.info("Файлы успешно подписаны и зашифрованы.");
        try {
            return ResponseEntity.ok().body(Files.readAllBytes(encZip));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.noContent().build();
        } finally {
            // The zip is deleted after its bytes are in the response body, and on the read-error
            // path as well.
            FileUtils.deleteQuietly(encZip.toFile());
        }
    }

    /**
     * Path-based archive variant: pse and gdbm are certificate files already on disk, archive is a
     * zip on disk, and encFirst is passed through. Returns a new zip directly under the temp
     * directory, which the caller must delete; the input archive is left in place, while pse and
     * gdbm are deleted together with their parent directories.
     */
    @Override
    public Path signAndEncryptFilesOnAbonentsArchive(String pse, String gdbm, String[] abonents, Path archive, boolean sign,
                                                     boolean sigAtt, boolean encFirst) throws EncryptionException {
        String tempDirFrom = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString()).toString();
        String tempDirTo = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString()).toString();

        try {
            Files.createDirectories(Paths.get(tempDirFrom));
            Files.createDirectories(Paths.get(tempDirTo));
            // Directory creation or extraction failures become EncryptionException with a fixed
            // message and the cause.
            Utils.decompress(archive.toString(), tempDirFrom);
            log.info("decompressed directory " + tempDirFrom);
        } catch (IOException e) {
            String errmsg = "Ошибка при подготовке файлов к шифрованию и подписанию.";
            log.error(errmsg, e);
            throw new EncryptionException(errmsg, e);
        }

        Signature signature = new Signature();

        try {
            signature.initByCertFiles(pse, gdbm);
            signature.signAndEncryptFiles(tempDirFrom, tempDirTo, abonents, sign, sigAtt, encFirst);
        } catch (InitException | EncryptionException | CertificateSearchException e) {
            String errmsg = "Ошибка при подписании и шифровании файлов. ";
            log.error(errmsg, e);
            // The library's own EncryptionException is wrapped again, so callers see the fixed
            // prefix followed by the inner message.
            throw new EncryptionException(errmsg + e.getMessage(), e);
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }

        Path encZip = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString() + ".zip");
        try {
            Utils.compressFiles(Objects.requireNonNull(new File(tempDirTo).listFiles()), encZip.toString());
        } catch (IOException e) {
            String errmsg = "Ошибка при создании архива после подписания и шифрования файлов.";
            log.error(errmsg, e);
            throw new EncryptionException(errmsg, e);
        }

        // Cleanup runs only after the zip exists; a failure here is logged as a warning and the
        // zip path is still returned. Because pse and gdbm are deleted with their parents, the
        // caller is expected to store each in its own directory.
        try {
            FileUtils.cleanDirectory(new File(tempDirFrom));
            FileUtils.deleteDirectory(new File(tempDirFrom));
            FileUtils.cleanDirectory(new File(tempDirTo));
            FileUtils.deleteDirectory(new File(tempDirTo));
            Files.delete(Path.of(pse));
            Files.delete(Path.of(pse).getParent());
            Files.delete(Path.of(gdbm));
            Files.delete(Path.of(gdbm).getParent());
        } catch (IOException e) {
            log.warn("Ошибка удалении временных файлов после подписания и шифрования файлов.", e);
        }
        log.info("Файлы успешно подписаны и зашифрованы.");
        return encZip;
    }

    /**
     * Deprecated profile variant working on caller-given directories, opened with
     * initByProfileNameEx(profileName) and no PIN; encFirst is fixed to true. Result code 0 on
     * success, 1 with the error message otherwise.
     */
    @Override
    @Deprecated
    public Result signAndEncryptFilesOnAbonentsByProfile(String profileName, String pathFrom, String pathTo,
                                                         String[] abonents, boolean sign, boolean sigAtt) {
        Signature signature = new Signature();

        try {
            signature.initByProfileNameEx(profileName);
            signature.signAndEncryptFiles(pathFrom, pathTo, abonents, sign, sigAtt, true);
        } catch (InitException | EncryptionException | UninitException | SignaturaProfileNotFoundException e) {
            log.error("Ошибка при подписании и шифровании файлов.", e);
            return new Result(1, "Ошибка при подписании и шифровании файлов. " + e.getMessage());
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
        return new Result(0, "Файлы успешно подписаны и зашифрованы.");
    }

    /**
     * Profile and PIN variant of the archive upload flow: the same unzip, process and zip steps
     * through two UUID directories with encFirst fixed to true, and 204 for every failure. No
     * certificate uploads are involved.
     */
    @Override
    public ResponseEntity<byte[]> signAndEncryptFilesOnAbonentsByProfileArchive(String profileName, String[] abonents,
                                                                                MultipartFile archive, boolean sign,
                                                                                boolean sigAtt, String pinCode) {
        String tempDirFrom = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString()).toString();
        String tempDirTo = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString()).toString();

        try {
            Files.createDirectories(Paths.get(tempDirFrom));
            Files.createDirectories(Paths.get(tempDirTo));
            Utils.decompressFromMultipartFile(archive, tempDirFrom);
            log.info("decompressed directory " + tempDirFrom);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.noContent().build();
        }
        Signature signature = new Signature();

        try {
            signature.initByProfileNameEx(profileName, pinCode);
            signature.signAndEncryptFiles(tempDirFrom, tempDirTo, abonents, sign, sigAtt, true);
        } catch (InitException | EncryptionException | UninitException | SignaturaProfileNotFoundException e) {
            log.error("Ошибка при подписании и шифровании файлов.", e);
            return ResponseEntity.noContent().build();
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }

        // After compressing, both work directories are cleared and removed, and the bytes of the
        // resulting zip become the body.
        Path encZipPath = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString() + ".zip");

        try {
            Utils.compressFiles(Objects.requireNonNull(new File(tempDirTo).listFiles()), encZipPath.toString());
            FileUtils.cleanDirectory(new File(tempDirFrom));
            FileUtils.deleteDirectory(new File(tempDirFrom));
            FileUtils.cleanDirectory(new File(tempDirTo));
            FileUtils.deleteDirectory(new File(tempDirTo));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.noContent().build();
        }
        log.info("Файлы успешно подписаны и зашифрованы.");
        try {
            return ResponseEntity.ok().body(Files.readAllBytes(encZipPath));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.noContent().build();
        }
    }

    /**
     * Path-based profile archive variant: the same steps as the certificate one, with
     * initByProfileNameEx(profileName, pinCode) and encFirst passed through. Unlike that variant
     * it deletes the input archive once the result zip is built, and has no certificate files to
     * remove. Returns the new zip's path for the caller to delete.
     */
    @Override
    public Path signAndEncryptFilesOnAbonentsByProfileArchive(String profileName, String[] abonents, Path archive,
                                                               boolean sign, boolean sigAtt, boolean encFirst, String pinCode)
            throws EncryptionException {
        String tempDirFrom = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString()).toString();
        String tempDirTo = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString()).toString();

        try {
            Files.createDirectories(Paths.get(tempDirFrom));
            Files.createDirectories(Paths.get(tempDirTo));
            Utils.decompress(archive.toString(), tempDirFrom);
            log.debug("decompressed directory " + tempDirFrom);
        } catch (IOException e) {
            String errmsg = "Ошибка при подготовке файлов к шифрованию и подписанию.";
            log.error(errmsg, e);
            throw new EncryptionException(errmsg, e);
        }

        Signature signature = new Signature();

        try {
            signature.initByProfileNameEx(profileName, pinCode);
            signature.signAndEncryptFiles(tempDirFrom, tempDirTo, abonents, sign, sigAtt, encFirst);
        } catch (InitException | EncryptionException | UninitException | SignaturaProfileNotFoundException e) {
            String errmsg = "Ошибка при подписании и шифровании файлов. ";
            log.error(errmsg, e);
            throw new EncryptionException(errmsg + e.getMessage(), e);
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }

        Path encZipPath = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString() + ".zip");
        try {
            Utils.compressFiles(Objects.requireNonNull(new File(tempDirTo).listFiles()), encZipPath.toString());
        } catch (IOException e) {
            String errmsg = "Ошибка при создании архива после подписания и шифрования файлов.";
            log.error(errmsg, e);
            throw new EncryptionException(errmsg, e);
        }

        // The archive is deleted first in the same try, so if that deletion fails the two work
        // directories are not reached; any failure here is only a warning.
        try {
            Files.delete(archive);
            FileUtils.cleanDirectory(new File(tempDirFrom));
            FileUtils.deleteDirectory(new File(tempDirFrom));
            FileUtils.cleanDirectory(new File(tempDirTo));
            FileUtils.deleteDirectory(new File(tempDirTo));
        } catch (IOException e) {
            log.warn("Ошибка при удалении временных файлов после выполнения шифрования и подписания.", e);
        }
        log.info("Файлы успешно подписаны и зашифрованы.");
        return encZipPath;
    }

    /**
     * Encrypts an upload for the subjects in abonents, optionally compressing it first. The
     * content moves to tmp_<name> beside the upload, either compressed or copied; then the upload
     * is deleted and the library writes the ciphertext back under the upload's path. For example,
     * u/report.txt goes to u/tmp_report.txt and becomes encrypted u/report.txt. Save or encryption
     * failures give 404.
     */
    @Override
    public ResponseEntity<byte[]> encryptFileOnAbonents(MultipartFile file, String[] abonents, MultipartFile personalCert,
                                                        MultipartFile publicCert, boolean gzip) {
        Path personalCertPath;
        Path publicCertPath;
        Path filePath; //входящий файл

        try {
            personalCertPath = Utils.saveMultipartFileToTmpDir(personalCert);
            publicCertPath = Utils.saveMultipartFileToTmpDir(publicCert);
            filePath = Utils.saveMultipartFileToTmpDir(file);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }

        Signature signature = new Signature();
        Path tmpFilePath; //путь к файлу после опционального сжатия

        try {
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());
            // The intermediate name differs from the upload's only by the tmp_ prefix, so both
            // files live in the upload's own directory.
            tmpFilePath = Path.of(filePath.getParent().toString(), "tmp_" + filePath.getFileName().toString());

            if (gzip) {
                log.info("Сжатие файла перед шифрованием");
                // The compressed output is what gets encrypted; the decrypt methods check
                // Utils.isGZipped on the decrypted data, so no flag needs to travel with the
                // ciphertext.
                SignaturaUtils.compress(filePath.toString(), tmpFilePath.toString());
            } else {
                log.info("Перед шифрованием файл не будет сжиматься");
                // Files.copy without options throws FileAlreadyExistsException if a tmp_ file is
                // already present.
                Files.copy(filePath, tmpFilePath);
            }
            // The plain upload is removed before the library writes to the same path, so the
            // ciphertext goes to a path that no longer holds the plain file.
            Files.delete(filePath);
            signature.encryptFileBlkGostR34BySubjects(tmpFilePath.toString(), filePath.toString(), abonents);

        } catch (InitException | CertificateSearchException | EncryptionException | CertificateNotFoundException | IOException e) {
            log.error("Ошибка при шифровании файла " + filePath.toString(), e);
            deleteTempFiles(personalCertPath, publicCertPath);
            // The temporary path is rebuilt from filePath because tmpFilePath is assigned inside
            // the try, and Java's definite assignment rules forbid reading it in this catch.
            FileUtils.deleteQuietly(Path.of(filePath.getParent().toString(), "tmp_" + filePath.getFileName().toString()).toFile());
            // Removes the upload path, which may be missing or hold library output by now, and
            // then its directory; deleteTempFile ignores entries that are already gone.
            deleteTempFile(filePath);
            return ResponseEntity.notFound().build();
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }

        // On success the intermediate file and both certificates with their directories are
        // removed; the encrypted file is read into the body afterwards.
        try {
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
            return ResponseEntity.ok().body(Files.readAllBytes(filePath));
        } catch (IOException e) {
            log.error("Ошибка при чтении файла после шифрования." + e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Path variant: encrypts filePath in place, using pse and gdbm as certificate file paths, and
     * returns filePath, which now holds the ciphertext. Every failure, including the I/O of the
     * compress or copy step, becomes EncryptionException carrying the file path and the inner
     * message.
     */
    @Override
    public Path encryptFile(String pse, String gdbm, String[] abonents, Path filePath, boolean gzip) throws EncryptionException {
        Signature signature = new Signature();

        try {
            signature.initByCertFiles(pse, gdbm);
            // Same tmp_<name> intermediate as the upload variant, placed beside filePath.
            Path tmpFilePath = Path.of(filePath.getParent().toString(), "tmp_" + filePath.getFileName().toString());

            if (gzip) {
                log.info("Сжатие файла перед шифрованием");
                SignaturaUtils.compress(filePath.toString(), tmpFilePath.toString());
            } else {
                log.info("Перед шифрованием файл не будет сжиматься");
                Files.copy(filePath, tmpFilePath);
            }
            Files.delete(filePath);
            signature.encryptFileBlkGostR34BySubjects(tmpFilePath.toString(), filePath.toString(), abonents);
            return filePath;
        } catch (InitException | CertificateSearchException | EncryptionException | CertificateNotFoundException | IOException e) {
            String errmsg = "Ошибка при шифровании файла " + filePath.toString();
            log.error("Ошибка при шифровании файла " + filePath.toString(), e);
            throw new EncryptionException(errmsg + e.getMessage(), e);
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
    }

    /**
     * Profile variant for uploads, opened with initByProfileNameEx(profileName) and no PIN;
     * otherwise the same tmp_ compress-or-copy, delete and encrypt sequence, with 404 for every
     * failure.
     */
    @Override
    public ResponseEntity<byte[]> encryptFileOnAbonentsByProfile(String profileName, MultipartFile file, String[] abonents,
                                                                 boolean gzip) {
        Path filePath;

        try {
            filePath = Utils.saveMultipartFileToTmpDir(file);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }

        Signature signature = new Signature();
        Path tmpFilePath;

        try {
            signature.initByProfileNameEx(profileName);
            tmpFilePath = Path.of(filePath.getParent().toString(), "tmp_" + filePath.getFileName().toString());

            if (gzip) {
                log.info("Сжатие файла перед шифрованием");
                SignaturaUtils.compress(filePath.toString(), tmpFilePath.toString());
            } else {
                log.info("Перед шифрованием файл не будет сжиматься");
                Files.copy(filePath, tmpFilePath);
            }
            Files.delete(filePath);
            signature.encryptFileBlkGostR34BySubjects(tmpFilePath.toString(), filePath.toString(), abonents);
        } catch (InitException | CertificateSearchException | EncryptionException | CertificateNotFoundException | IOException |
                 UninitException | SignaturaProfileNotFoundException e) {
            log.error("Ошибка при шифровании файла " + filePath.toString(), e);
            return ResponseEntity.notFound().build();
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }

        try {
            Files.delete(tmpFilePath);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }

        log.info("Файл успешно зашифрован.");

        try {
            return ResponseEntity.ok().body(Files.readAllBytes(filePath));
        } catch (IOException e) {
            log.error("Ошибка при чтении файла после шифрования." + e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Profile and PIN variant of encryptFile: tmpFilePath is computed before the try so the
     * finally can remove it with deleteIfExists on success and failure alike, before unInit runs.
     * Returns filePath, now holding the ciphertext.
     */
    @Override
    public Path encryptFileByProfile(String profileName, String[] abonents, Path filePath, boolean gzip, String pinCode)
            throws EncryptionException {
        Signature signature = new Signature();
        Path tmpFilePath = Path.of(filePath.getParent().toString(), "tmp_" + filePath.getFileName().toString());

        try {
            signature.initByProfileNameEx(profileName, pinCode);

            if (gzip) {
                log.info("Сжатие файла перед шифрованием");
                SignaturaUtils.compress(filePath.toString(), tmpFilePath.toString());
            } else {
                log.info("Перед шифрованием файл не будет сжиматься");
                Files.copy(filePath, tmpFilePath);
            }
            Files.delete(filePath);
            signature.encryptFileBlkGostR34BySubjects(tmpFilePath.toString(), filePath.toString(), abonents);
            return filePath;
        } catch (InitException | CertificateSearchException | EncryptionException | CertificateNotFoundException | IOException |
                 UninitException | SignaturaProfileNotFoundException e) {
            String errmsg = "Ошибка при шифровании файла " + filePath.toString();
            log.error("Ошибка при шифровании файла " + filePath.toString(), e);
            throw new EncryptionException(errmsg + e.getMessage(), e);
        } finally {
            try {
                Files.deleteIfExists(tmpFilePath);
            } catch (IOException e) {
                log.warn("Ошибка при удалении временного файла " + tmpFilePath);
            }
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
    }

    /**
     * Decrypts an upload with uploaded certificates. The library writes plaintext to a UUID .tmp
     * file in the temp directory. If that file is gzip data it is decompressed over the upload's
     * path, otherwise copied over it, so the upload path ends up holding the plaintext that forms
     * the body.
     */
    @Override
    public ResponseEntity<byte[]> decryptFile(MultipartFile file, MultipartFile personalCert, MultipartFile publicCert) {
        Path personalCertPath;
        Path publicCertPath;
        Path filePath;

        try {
            personalCertPath = Utils.saveMultipartFileToTmpDir(personalCert);
            publicCertPath = Utils.saveMultipartFileToTmpDir(publicCert);
            filePath = Utils.saveMultipartFileToTmpDir(file);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }

        Signature signature = new Signature();

        try {
            Path decryptedFile = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString() + ".tmp");
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());
            signature.decryptFile(filePath.toString(),decryptedFile.toString());

            // Compression is detected from the decrypted data itself, which pairs with the
            // optional gzip step of the encrypt methods.
            if (Utils.isGZipped(decryptedFile.toFile())) {
                log.info("данные сжаты алогоритмом GZIP");
                Utils.decompressGzip(decryptedFile,filePath);
                log.info("выполнена декомпрессия GZIP");
            } else {
                log.info("данные не сжимались");
                // REPLACE_EXISTING is required because filePath still holds the ciphertext;
                // without it the copy throws FileAlreadyExistsException.
                Files.copy(decryptedFile, filePath,StandardCopyOption.REPLACE_EXISTING);
            }
            // The scratch .tmp is removed only when every earlier step succeeded.
            Files.deleteIfExists(decryptedFile);

        } catch (InitException | CertificateSearchException | DecryptionException | IOException e) {
            log.error("Ошибка при расшифровке файла.", e);
            // On failure the upload and its directory go here; the certificate uploads follow in
            // the finally, which runs after this catch.
            deleteTempFile(filePath);
            return ResponseEntity.notFound().build();
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
            // Certificates are deleted in the finally, so they go on success and failure alike,
            // after unInit.
            deleteTempFiles(personalCertPath, publicCertPath);
        }
        log.info("Файл успешно расшифрован.");
        try {
            return ResponseEntity.ok().body(Files.readAllBytes(filePath));
        } catch (IOException e) {
            log.error("Ошибка при чтении файла после расшифрования." + e.getMessage(), e);
            return ResponseEntity.notFound().build();
        } finally {
            // The plaintext file and its directory are deleted once the body has been read, or
            // after a read failure.
            deleteTempFile(filePath);
        }
    }

    /**
     * Path variant: decrypts filePath in place, replacing its ciphertext with plaintext that is
     * gunzipped if needed, and returns the same path. Failures become DecryptionException with the
     * cause.
     */
    @Override
    public Path decryptFile(Path filePath, String personalCertPath, String publicCertPath) throws DecryptionException {
        Signature signature = new Signature();
        try {
            Path decryptedFile = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString() + ".tmp");
            signature.initByCertFiles(personalCertPath, publicCertPath);
            signature.decryptFile(filePath.toString(), decryptedFile.toString());

            if (Utils.isGZipped(decryptedFile.toFile())) {
                log.info("данные сжаты алогоритмом GZIP");
                Utils.decompressGzip(decryptedFile, filePath);
                log.info("выполнена декомпрессия GZIP");
            } else {
                log.info("данные не сжимались");
                Files.copy(decryptedFile, filePath, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.deleteIfExists(decryptedFile);

        } catch (InitException | CertificateSearchException | DecryptionException | IOException e) {
            log.error("Ошибка при расшифровке файла.", e);
            throw new DecryptionException("Ошибка при расшифровке файла. " + e.getMessage(), e);
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
        log.info("Файл успешно расшифрован.");
        return filePath;
    }

    /**
     * Profile and PIN variant for uploads: the same decrypt and gunzip-or-copy into the upload
     * path, with 404 for every failure.
     */
    @Override
    public ResponseEntity<byte[]> decryptFileByProfile(String profileName, MultipartFile file, String pinCode) {
        Path filePath;

        try {
            filePath = Utils.saveMultipartFileToTmpDir(file);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }

        Signature signature = new Signature();

        try {
            Path decryptedFilePath = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString() + ".tmp");

            signature.initByProfileNameEx(profileName,pinCode);
            signature.decryptFile(filePath.toString(), decryptedFilePath.toString());

            if (Utils.isGZipped(decryptedFilePath.toFile())) {
                log.info("данные сжаты алогоритмом GZIP");
                Utils.decompressGzip(decryptedFilePath,filePath);
                log.info("выполнена декомпрессия GZIP");
            } else {
                log.info("данные не сжимались");
                Files.copy(decryptedFilePath, filePath, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.deleteIfExists(decryptedFilePath);

        } catch (InitException | DecryptionException | IOException | UninitException | SignaturaProfileNotFoundException e) {
            log.error("Ошибка при расшифровке файла.", e);
            return ResponseEntity.notFound().build();
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
        log.info("Файл успешно расшифрован.");
        try {
            return ResponseEntity.ok().body(Files.readAllBytes(filePath));
        } catch (IOException e) {
            log.error("Ошибка при чтении файла после расшифрования." + e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Profile and PIN variant of decryptFile(Path, ...): overwrites filePath with the plaintext
     * and returns it.
     */
    @Override
    public Path decryptFileByProfile(String profileName, Path filePath, String pinCode) throws DecryptionException {
        Signature signature = new Signature();

        try {
            Path decryptedFilePath = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString() + ".tmp");

            signature.initByProfileNameEx(profileName,pinCode);
            signature.decryptFile(filePath.toString(), decryptedFilePath.toString());

            if (Utils.isGZipped(decryptedFilePath.toFile())) {
                log.info("данные сжаты алогоритмом GZIP");
                Utils.decompressGzip(decryptedFilePath,filePath);
                log.info("выполнена декомпрессия GZIP");
            } else {
                log.info("данные не сжимались");
                Files.copy(decryptedFilePath, filePath, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.deleteIfExists(decryptedFilePath);

        } catch (InitException | DecryptionException | IOException | UninitException | SignaturaProfileNotFoundException e) {
            log.error("Ошибка при расшифровке файла.", e);
            throw new DecryptionException("Ошибка при расшифровке файла. " + e.getMessage(), e);
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
        log.info("Файл успешно расшифрован.");
        return filePath;
    }

    /**
     * Upload variant that takes the certificate paths as server-side strings. Plaintext goes to a
     * separate UUID file, not over the upload. The body is read inside the try, then the finally
     * deletes both scratch files and the upload. Save failure gives 500, decryption failure 404.
     */
    @Override
    public ResponseEntity<byte[]> decryptFilePath(MultipartFile file, String personalCert, String publicCert) {
        Path fileEncPath;

        try {
            fileEncPath = Utils.saveMultipartFileToTmpDir(file);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error("Ошибка при сохранении файлов.", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }

        Signature signature = new Signature();

        // Declared before the try so the finally can delete them whichever step fails;
        // deleteQuietly ignores any that were never created.
        Path decryptedFile = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString() + ".tmp");
        Path dezipedFile = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString() + ".tmp");

        try {
            signature.initByCertFiles(personalCert, publicCert);
            signature.decryptFile(fileEncPath.toString(),decryptedFile.toString());

            if (Utils.isGZipped(decryptedFile.toFile())) {
                log.info("данные сжаты алогоритмом GZIP");
                Utils.decompressGzip(decryptedFile,dezipedFile);
                log.info("выполнена декомпрессия GZIP");
            } else {
                log.info("данные не сжимались");
                Files.copy(decryptedFile, dezipedFile,StandardCopyOption.REPLACE_EXISTING);
            }

            log.info("Файл успешно расшифрован.");

            // The return expression is evaluated, reading every byte, before the finally deletes
            // dezipedFile.
            return ResponseEntity.ok().body(Files.readAllBytes(dezipedFile));

        } catch (InitException | CertificateSearchException | DecryptionException | IOException e) {
            log.error("Ошибка при расшифровке файла.", e);
            return ResponseEntity.notFound().build();
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
            FileUtils.deleteQuietly(decryptedFile.toFile());
            FileUtils.deleteQuietly(dezipedFile.toFile());
            // The upload sits in its own directory, so deleteTempFile removes both; decryptedFile
            // and dezipedFile sit directly in the temp directory and are deleted alone.
            deleteTempFile(fileEncPath);
        }
    }

    /**
     * Path variant that leaves the input untouched and returns a new UUID .tmp file holding the
     * plaintext, which the caller must delete. Failures become DecryptionException carrying only
     * the message, without the cause.
     */
    @Override
    public Path decryptFilePath(Path file, String personalCert, String publicCert) throws DecryptionException {
        Signature signature = new Signature();

        try {
            Path decryptedFile = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString() + ".tmp");
            Path dezipedFile = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString() + ".tmp");

            signature.initByCertFiles(personalCert, publicCert);
            signature.decryptFile(file.toString(), decryptedFile.toString());

            if (Utils.isGZipped(decryptedFile.toFile())) {
                log.info("данные сжаты алогоритмом GZIP");
                Utils.decompressGzip(decryptedFile, dezipedFile);
                log.info("выполнена декомпрессия GZIP");
            } else {
                log.info("данные не сжимались");
                Files.copy(decryptedFile, dezipedFile, StandardCopyOption.REPLACE_EXISTING);
            }

            log.info("Файл успешно расшифрован.");
            return dezipedFile;

        } catch (InitException | CertificateSearchException | DecryptionException | IOException e) {
            log.error("Ошибка при расшифровке файла.", e);
            throw new DecryptionException("Ошибка при расшифровке файла. " + e.getMessage());
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
    }

    /**
     * Initialises the library from two certificate file paths and releases it straight away; code
     * 0 means initialisation worked, code 1 carries the exception message. unInit errors are
     * logged without the exception.
     */
    @Override
    public Result signaturaInitCheckCert(SignaturaSystemCertsPaths certsPaths) {
        Signature signature = new Signature();
        try {
            signature.initByCertFiles(certsPaths.getPersonalCert(), certsPaths.getPublicCert());
        } catch (InitException | CertificateSearchException e) {
            log.error("Ошибка при инициализации СКАД Сигнатура.", e);
            return new Result(1, e.getMessage());
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации СКАД Сигнатура.");
            }
        }
        return new Result(0, "Инициализация СКАД Сигнатура прошла успешно.");
    }

    /**
     * Same initialisation check for a profile name and PIN.
     */
    @Override
    public Result signaturaInitCheckProfile(String profileName, String pincode) {
        Signature signature = new Signature();
        try {
            signature.initByProfileNameEx(profileName, pincode);
        } catch (InitException | UninitException | SignaturaProfileNotFoundException e) {
            log.error("Ошибка при инициализации СКАД Сигнатура.", e);
            return new Result(1, e.getMessage());
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации СКАД Сигнатура.");
            }
        }
        return new Result(0, "Инициализация СКАД Сигнатура прошла успешно.");
    }

    /**
     * Lists certificates from uploaded certificate files through getAllActiveCertificates. Because
     * that method logs and swallows errors, a failing library call still gives 200, with an empty
     * or shortened array. Save failure gives 404.
     */
    @Override
    public ResponseEntity<Object[]> getCertificates(MultipartFile personalCert, MultipartFile publicCert) {
        log.info("СКЗИ Сигнатура. Получение списка сертификатов абонентов.");
        Path psePath;
        Path gdbmPath;
        try {
            psePath = Utils.saveMultipartFileToTmpDir(personalCert);
            gdbmPath = Utils.saveMultipartFileToTmpDir(publicCert);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }
        List<CertificateDto> certificateDtos = getAllActiveCertificates(psePath.toString(), gdbmPath.toString());
        deleteTempFiles(psePath, gdbmPath);
        // The uploads are deleted before the response is built; toArray() without an argument
        // yields the Object[] that the signature declares.
        return ResponseEntity.ok().body(certificateDtos.toArray());
    }

    /**
     * Returns the library's unique subject strings for uploaded certificate files. Any exception
     * gives 404, and the finally deletes the uploads on both outcomes.
     */
    @Override
    public ResponseEntity<String[]> getUniqueSubjectsByCertFiles(MultipartFile personalCert, MultipartFile publicCert) {
        Path psePath;
        Path gdbmPath;
        try {
            psePath = Utils.saveMultipartFileToTmpDir(personalCert);
            gdbmPath = Utils.saveMultipartFileToTmpDir(publicCert);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }

        Signature signature = new Signature();
        List<String> list = new ArrayList<>();

        try {
            signature.initByCertFiles(psePath.toString(), gdbmPath.toString());
            list.addAll(signature.getAllUniqueSubjects());
        } catch (Exception e) {
            log.error("Ошибка при получении списка сертификатов", e);
            return ResponseEntity.notFound().build();
        } finally {
            try {
                signature.unInit();
            } catch (Exception e) {
                log.error(UNINIT_ERROR, e);
            }
            deleteTempFiles(psePath, gdbmPath);
        }
        // toArray(new String[0]) yields a String[] sized exactly to the list.
        return ResponseEntity.ok().body(list.toArray(new String[0]));
    }

    /**
     * Builds one CertificateDto per entry that getAllCertificates returns, with no filtering here.
     * Any exception is logged and the list built so far is returned: if the third conversion
     * throws, the first two DTOs come back. No exception leaves the method.
     */
    public List<CertificateDto> getAllActiveCertificates(String pse, String gdbm) {
        Signature signature = new Signature();
        List<CertificateDto> certificateDtos = new ArrayList<>();
        try {
            signature.initByCertFiles(pse, gdbm);
            LocalIface.certificate_t[] certificates = signature.getAllCertificates();
            for (LocalIface.certificate_t cert : certificates) {
                CertificateDto certDto = SignaturaUtils.convertCertToDto(cert);
                certificateDtos.add(certDto);
            }
        } catch (Exception e) {
            log.error("Ошибка при получении списка сертификатов", e);
        } finally {
            try {
                signature.unInit();
            } catch (Exception e) {
                log.error(UNINIT_ERROR, e);
            }
        }
        return certificateDtos;
    }

    @Override
    @Deprecated
    // данный метод никакой ошиби не возвращает
    public ResponseEntity<Object[]> getCertificatesByProfile(String profileName) {
        log.info("СКЗИ Сигнатура. Получение списка сертификатов абонентов.");
        Signature signature = new Signature();
        List<CertificateDto> certificateDtos = new ArrayList<>();
        try {
            // The profile is opened without a PIN, and the loop converts certificates one by one,
            // so an exception mid-way leaves the earlier DTOs in the 200 response.
            signature.initByProfileNameEx(profileName);
            LocalIface.certificate_t[] certificates = signature.getAllCertificates();
            for (LocalIface.certificate_t cert : certificates) {
                CertificateDto certDto = SignaturaUtils.convertCertToDto(cert);
                certificateDtos.add(certDto);
            }
        } catch (Exception e) {
            log.error("Ошибка при получении списка сертификатов", e);
        } finally {
            try {
                signature.unInit();
            } catch (Exception e) {
                log.error(UNINIT_ERROR, e);
            }
        }
        return ResponseEntity.ok().body(certificateDtos.toArray());
    }

    /**
     * Unique subjects for a profile and PIN; any failure gives 404.
     */
    @Override
    public ResponseEntity<String[]> getUniqueSubjectsByProfile(String profileName, String pinCode) {
        Signature signature = new Signature();
        List<String> list = new ArrayList<>();

        try {
            signature.initByProfileNameEx(profileName, pinCode);
            list.addAll(signature.getAllUniqueSubjects());
        } catch (Exception e) {
            log.error("Ошибка при получении списка сертификатов", e);
            return ResponseEntity.notFound().build();
        } finally {
            try {
                signature.unInit();
            } catch (Exception e) {
                log.error(UNINIT_ERROR, e);
            }
        }
        return ResponseEntity.ok().body(list.toArray(new String[0]));
    }

    /**
     * Returns the DTO of the personal certificate from uploaded files. The body is built inside
     * the try, then the finally releases the library and deletes both uploads; any failure gives
     * 404.
     */
    @Override
    public ResponseEntity<Object> getMyCertificateInfo(MultipartFile personalCert, MultipartFile publicCert) {
        log.info("СКЗИ Сигнатура. Получение информации о личном сертификате.");
        Path personalCertPath;
        Path publicCertPath;
        try {
            personalCertPath = Utils.saveMultipartFileToTmpDir(personalCert);
            publicCertPath = Utils.saveMultipartFileToTmpDir(publicCert);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }
        Signature signature = new Signature();
        try {
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());
            LocalIface.certificate_t cert = signature.getMyCert();
            CertificateDto myCertDto = SignaturaUtils.convertCertToDto(cert);
            return ResponseEntity.ok().body(myCertDto);
        } catch (Exception e) {
            log.error("Ошибка при получении информации о личном сертификате", e);
            return ResponseEntity.notFound().build();
        } finally {
            try {
                signature.unInit();
            } catch (Exception e) {
                log.error(UNINIT_ERROR, e);
            }
            deleteTempFiles(personalCertPath, publicCertPath);
        }
    }

    /**
     * Profile and PIN version of getMyCertificateInfo, with nothing to delete.
     */
    @Override
    public ResponseEntity<Object> getMyCertificateInfoByProfile(String profileName, String pinCode) {
        log.info("СКЗИ Сигнатура. Получение информации о личном сертификате.");
        Signature signature = new Signature();
        try {
            signature.initByProfileNameEx(profileName, pinCode);
            LocalIface.certificate_t cert = signature.getMyCert();
            CertificateDto myCertDto = SignaturaUtils.convertCertToDto(cert);
            return ResponseEntity.ok().body(myCertDto);
        } catch (Exception e) {
            log.error("Ошибка при получении информации о личном сертификате", e);
            return ResponseEntity.notFound().build();
        } finally {
            try {
                signature.unInit();
            } catch (Exception e) {
                log.error(UNINIT_ERROR, e);
            }
        }
    }

    /**
     * Verifies a detached signature over uploads: saves four files, delegates to checkSig(String,
     * String, Path, Path), then removes all four with their directories whatever Result came back.
     * deleteTempFiles is reused for the data and signature pair, since it simply deletes two files
     * with their parents.
     */
    @Override
    public Result checkSig(MultipartFile personalCert, MultipartFile publicCert,
                           MultipartFile fileData, MultipartFile fileSign) {
        Path personalCertPath;
        Path publicCertPath;
        Path fileDataPath;
        Path fileSignPath;

        try {
            personalCertPath = Utils.saveMultipartFileToTmpDir(personalCert);
            publicCertPath = Utils.saveMultipartFileToTmpDir(publicCert);
            fileDataPath = Utils.saveMultipartFileToTmpDir(fileData);
            fileSignPath = Utils.saveMultipartFileToTmpDir(fileSign);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при сохранении файлов.");
        }

        Result result = checkSig(personalCertPath.toString(), publicCertPath.toString(), fileDataPath, fileSignPath);
        deleteTempFiles(personalCertPath, publicCertPath);
        deleteTempFiles(fileDataPath, fileSignPath);

        return result;
    }

    /**
     * Initialises first, then checks that both files exist, so a missing file still costs an init
     * and unInit. Code 0 means verifyFile returned without an exception; the library's status, key
     * id, subject and time are copied into the SignStatustDto, and the caller reads the verdict
     * from its status. Any exception gives code 1 with its message.
     */
    @Override
    public Result checkSig(String localPse, String localGdbm, Path fileData, Path fileSign) {
        Signature signature = new Signature();

        try {
            signature.initByCertFiles(localPse, localGdbm);

            if (!fileData.toFile().exists()) {
                return new Result(1, "Файл с данными не найден");
            }
            if (!fileSign.toFile().exists()) {
                return new Result(1, "Файл с подписью не найден");
            }

            // The returned status is read field by field: status is copied as is, and timeEx goes
            // into the DTO's time.
            LocalIface.sign_status_t signStatus = signature.verifyFile(fileData.toString(), fileSign.toString());
            SignStatustDto dto = SignStatustDto.builder()
                    .certKeyId(signStatus.cert.keyId)
                    .certSubject(signStatus.cert.subject)
                    .status(signStatus.status)
                    .time(signStatus.timeEx).build();

            return new Result(0, "ЭП успешно проверена", dto);

        } catch (Exception e) {
            log.error("Ошибка в процессе проверки ЭП", e);
            return new Result(1, e.getMessage());
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
    }

    /**
     * Profile variant over uploads, opened with initByProfileNameEx(profileName) and no PIN, then
     * the same existence checks and DTO mapping as checkSig.
     */
    @Override
    public Result checkSigByProfile(String profileName, MultipartFile fileData, MultipartFile fileSign) {
        Path fileDataPath;
        Path fileSignPath;

        try {
            fileDataPath = Utils.saveMultipartFileToTmpDir(fileData);
            fileSignPath = Utils.saveMultipartFileToTmpDir(fileSign);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при сохранении файлов.");
        }
        Signature signature = new Signature();

        try {
            signature.initByProfileNameEx(profileName);
            if (!fileDataPath.toFile().exists()) {
                return new Result(1, "файл с данными не найден");
            }
            if (!fileSignPath.toFile().exists()) {
                return new Result(1, "файл с подписью не найден");
            }
            LocalIface.sign_status_t signStatus = signature.verifyFile(fileDataPath.toString(), fileSignPath.toString());
            SignStatustDto dto = SignStatustDto.builder()
                    .certKeyId(signStatus.cert.keyId)
                    .certSubject(signStatus.cert.subject)
                    .status(signStatus.status)
                    .time(signStatus.timeEx).build();
            return new Result(0, "ЭП успешно проверена", dto);

        } catch (Exception e) {
            log.error("Ошибка в процессе проверки ЭП", e);
            return new Result(1, e.getMessage());
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
    }

    /**
     * The existence checks come before a Signature is created, so missing files return code 1
     * without touching the library. The verdict again travels in the DTO's status.
     */
    @Override
    public Result checkSigByProfile(String profileName, Path fileData, Path fileSign, String pinCode) {
        if (!fileData.toFile().exists()) {
            return new Result(1, "Файл с данными не найден");
        }
        if (!fileSign.toFile().exists()) {
            return new Result(1, "Файл с подписью не найден");
        }
        Signature signature = new Signature();

        try {
            signature.initByProfileNameEx(profileName, pinCode);
            LocalIface.sign_status_t signStatus = signature.verifyFile(fileData.toString(), fileSign.toString());
            SignStatustDto dto = SignStatustDto.builder()
                    .certKeyId(signStatus.cert.keyId)
                    .certSubject(signStatus.cert.subject)
                    .status(signStatus.status)
                    .time(signStatus.timeEx).build();
            return new Result(0, "ЭП успешно проверена", dto);

        } catch (Exception e) {
            log.error("Ошибка в процессе проверки ЭЦП", e);
            return new Result(1, e.getMessage());
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
    }

    /**
     * Verifies an attached signature on an upload. Status 0 gives 200 with header sig=ok: with
     * deleteSig set, the body is the unsigned content as an octet stream, otherwise it is empty. A
     * non-zero status gives 204 with sig=error and a Content-Disposition naming the uploaded file.
     * A save failure, a missing file or any exception gives 500. The finally deletes the uploads
     * and the output file.
     */
    @Override
    public ResponseEntity<byte[]> checkSigAtt(MultipartFile personalCert, MultipartFile publicCert,
                                              MultipartFile file, boolean deleteSig) {
        Path personalCertPath;
        Path publicCertPath;
        Path fileDataPath;

        try {
            personalCertPath = Utils.saveMultipartFileToTmpDir(personalCert);
            publicCertPath = Utils.saveMultipartFileToTmpDir(publicCert);
            fileDataPath = Utils.saveMultipartFileToTmpDir(file);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error("Ошибка при сохранении файлов.", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
        Signature signature = new Signature();
        // The output is a bare UUID file directly in the temp directory, so it is deleted with
        // deleteQuietly; deleteTempFile would also try to delete its parent, the temp directory.
        Path fileDeletedSig = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());

        try {
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());

            if (!fileDataPath.toFile().exists()) {
                log.error("файл с данными не найден");
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
            }

            // deleteSig is passed to the library, and fileDeletedSig is only read back when it is
            // true.
            LocalIface.sign_status_t signStatus = signature.cmsBlkAttVerifyFile(fileDataPath.toString(), fileDeletedSig.toString(), deleteSig);

            ContentDisposition contentDisposition = ContentDisposition
                    .builder("attachment")
                    .filename(file.getOriginalFilename(), StandardCharsets.UTF_8)
                    .build();

            HttpHeaders headers = new HttpHeaders();
            headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
            headers.add("Pragma", "no-cache");
            headers.add("Expires", "0");

            // Status 0 is the only value treated as a valid signature; any other value is logged
            // as the error code.
            if (signStatus.status == 0) {
                headers.add("sig", "ok");
                if (deleteSig) {
                    log.info("deleteSig = true");
                    // The content length is taken from the file's size on disk before its bytes
                    // are read into the body.
                    return ResponseEntity.ok().headers(headers)
                            .contentLength(fileDeletedSig.toFile().length())
                            .contentType(MediaType.APPLICATION_OCTET_STREAM)
                            .body(Files.readAllBytes(fileDeletedSig));
                } else {
                    return ResponseEntity.ok().headers(headers).build();
                }
            } else {
                headers.add("sig", "error");
                // The filename is set with UTF-8, so non-ASCII names survive in the header.
                headers.setContentDisposition(contentDisposition);
                log.error("ЭП не подтверждена. Код ошибки " + signStatus.status);
                return ResponseEntity.noContent().headers(headers).build();
            }

        } catch (Exception e) {
            log.error("Ошибка в процессе проверки ЭЦП", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
            deleteTempFile(personalCertPath);
            deleteTempFile(publicCertPath);
            deleteTempFile(fileDataPath);
            FileUtils.deleteQuietly(fileDeletedSig.toFile());
        }
    }

    /**
     * Verifies an attached signature and always strips it: the content goes to a new UUID
     * directory under the input's file name, e.g. /x/doc.pdf becomes <tmpdir>/<uuid>/doc.pdf, and
     * that path is returned for the caller to delete. A missing file or a non-zero status throws
     * SignException.
     */
    @Override
    public Path checkSigAtt2(Path fileDataPath, String localPse, String localGdbm) throws SignException {
        Signature signature = new Signature();
        Path dirDeletedSig;
        Path fileDeletedSig;

        try {
            signature.initByCertFiles(localPse, localGdbm);

            if (!fileDataPath.toFile().exists()) {
                log.error("Подписанный файл не найден");
                // This SignException is not in the catch list, so it leaves the method directly,
                // after the finally releases the library.
                throw new SignException("Подписанный файл не найден");
            }

            dirDeletedSig = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());
            Files.createDirectories(dirDeletedSig);
            fileDeletedSig = Path.of(dirDeletedSig.toString(), fileDataPath.getFileName().toString());
            LocalIface.sign_status_t signStatus = signature.cmsBlkAttVerifyFile(fileDataPath.toString(), fileDeletedSig.toString(), true);

            if (signStatus.status != 0) {
                log.error("ЭП не подтверждена. Код ошибки " + signStatus.status);
                throw new SignException("ЭП не подтверждена. Код ошибки " + signStatus.status);
            }

        } catch (InitException | IOException | CertificateSearchException e) {
            log.error("Ошибка в процессе проверки ЭЦП. " + e.getLocalizedMessage(), e);
            throw new SignException("Ошибка в процессе проверки ЭЦП. " + e.getLocalizedMessage(), e);
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
        // fileDeletedSig is definitely assigned here, since every path through the try that skips
        // the assignment ends in an exception.
        return fileDeletedSig;
    }

    /**
     * Deletes a file and then its parent directory, ignoring either if already gone. If the parent
     * still holds other entries, deleteIfExists throws DirectoryNotEmptyException, which is logged
     * and not passed on, so the helper suits paths that sit alone in their own directory.
     */
    private void deleteTempFile(Path path) {
        try {
            Files.deleteIfExists(path);
            Files.deleteIfExists(path.getParent());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Deletes two files, each followed by its parent directory, using Files.delete, so a missing
     * entry throws NoSuchFileException; the first failure skips the remaining deletions and is
     * only logged. Used for certificate pairs and, in checkSig, for the data and signature
     * uploads.
     */
    private void deleteTempFiles(Path personalCertPath, Path publicCertPath) {
        try {
            Files.delete(personalCertPath);
            Files.delete(personalCertPath.getParent());
            Files.delete(publicCertPath);
            Files.delete(publicCertPath.getParent());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Saves the upload, delegates to the Path overload and removes the upload with its directory
     * whatever that overload returned.
     */
    @Override
    public ResponseEntity<byte[]> checkSigAttByProfile(String profileName, String pinCode, MultipartFile file,
                                                       boolean deleteSig) {
        Path fileDataPath;
        try {
            fileDataPath = Utils.saveMultipartFileToTmpDir(file);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error("Ошибка при сохранении файлов.", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }

        ResponseEntity<byte[]> checkSigResult = checkSigAttByProfile(profileName, pinCode, fileDataPath, deleteSig);

        try {
            Files.delete(fileDataPath);
            Files.delete(fileDataPath.getParent());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }

        return checkSigResult;

    }

    /**
     * Attached-signature check for a file on disk with a profile and PIN. It builds the same
     * response shapes as checkSigAtt, without the no-cache headers, and the Content-Disposition
     * uses the stored file name. InitException gives 404 and any other exception 500;
     * InitException is caught first because Java requires the narrower type before Exception.
     */
    @Override
    public ResponseEntity<byte[]> checkSigAttByProfile(String profileName, String pinCode, Path fileDataPath,
                                                       boolean deleteSig) {
        Signature signature = new Signature();
        try {
            signature.initByProfileNameEx(profileName, pinCode);

            if (!fileDataPath.toFile().exists()) {
                log.error("подписанный файл не найден");
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
            }

            // A bare UUID file in the temp directory receives the content without the signature.
            Path fileDeletedSig = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());
            LocalIface.sign_status_t signStatus = signature.cmsBlkAttVerifyFile(fileDataPath.toString(),
                    fileDeletedSig.toString(), deleteSig);

            ContentDisposition contentDisposition = ContentDisposition.builder("attachment")
                    .filename(fileDataPath.getFileName().toString(), StandardCharsets.UTF_8).build();

            HttpHeaders headers = new HttpHeaders();
            if (signStatus.status == 0) {
                headers.add("sig", "ok");
                if (deleteSig) {
                    log.info("deleteSig = true");
                    return ResponseEntity.ok().headers(headers)
                            .contentLength(fileDeletedSig.toFile().length())
                            .contentType(MediaType.APPLICATION_OCTET_STREAM)
                            .body(Files.readAllBytes(fileDeletedSig));
                } else {
                    return ResponseEntity.ok().headers(headers).build();
                }
            } else {
                headers.add("sig", "error");
                headers.setContentDisposition(contentDisposition);
                log.error("ЭП не подтверждена. Код ошибки " + signStatus.status);
                return ResponseEntity.noContent().headers(headers).build();
            }
        } catch (InitException e) {
            log.error("Ошибка в процессе проверки ЭП. " + e.getLocalizedMessage(), e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        } catch (Exception e) {
            log.error("Ошибка в процессе проверки ЭЦП", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
    }

    /**
     * Profile and PIN twin of checkSigAtt2: forces signature removal, writes the content into a
     * new UUID directory under the input's name, throws SignException on a missing file or a
     * non-zero status, and returns the content path for the caller to delete.
     */
    @Override
    public Path checkSigAttByProfile2(String profileName, Path fileDataPath, String pinCode) throws SignException {
        Signature signature = new Signature();
        Path fileDeletedSig;

        try {
            signature.initByProfileNameEx(profileName, pinCode);
            if (!fileDataPath.toFile().exists()) {
                log.error("Подписанный файл не найден");
                throw new SignException("Подписанный файл не найден");
            }

            Path dirDeletedSig = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());
            Files.createDirectories(dirDeletedSig);
            fileDeletedSig = Path.of(dirDeletedSig.toString(), fileDataPath.getFileName().toString());
            LocalIface.sign_status_t signStatus = signature.cmsBlkAttVerifyFile(fileDataPath.toString(),
                    fileDeletedSig.toString(), true);

            if (signStatus.status != 0) {
                log.error("ЭП не подтверждена. Код ошибки " + signStatus.status);
                throw new SignException("ЭП не подтверждена. Код ошибки " + signStatus.status);
            }

        } catch (InitException | IOException | UninitException | SignaturaProfileNotFoundException e) {
            log.error("Ошибка в процессе проверки ЭП. " + e.getLocalizedMessage(), e);
            throw new SignException("Ошибка в процессе проверки ЭП. " + e.getLocalizedMessage(), e);
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
        return fileDeletedSig;
    }

    /**
     * Takes a file path string. A missing or empty file gives code 1 with an empty message,
     * without calling the XML utilities; for a zero-length file the result is Result(1, "").
     * Otherwise the file is normalised and, only if that succeeded, canonicalised, and a failing
     * step's exception message becomes the code 1 message.
     */
    @Override
    public Result normalizeAndCannonicalize(String file) {
        Path filePath = Paths.get(file);
        Result result;
        if (Files.notExists(filePath)) {
            result = new Result(1,"");
        } else if (filePath.toFile().length()==0){
            result = new Result(1,"");
        } else {
            try {
                Utils.normalizeXml(filePath);
                result = new Result(0,"");
            } catch (NormalizationException e) {
                result = new Result(1, e.getMessage());
            }
            // The try statement is itself the body of the if, so canonicalisation runs only when
            // normalisation left code 0.
            if (result.getResultCode() == 0) try {
                Utils.canonicalizeXml(filePath);
                result = new Result(0, "");
            } catch (MyCanonicalizationException e) {
                result = new Result(1, e.getMessage());
            }
        }
        // Logs the final Result from every branch before returning it.
        log.info(result.toString());
        return result;
    }

    /**
     * Lists profiles without initialising or releasing the library; the list is returned as the
     * Result payload with code 0, or code 1 with the exception message.
     */
    @Override
    public Result getAllProfiles() {
        Signature signature = new Signature();
        List<String> list;
        try {
            list = signature.getAllProfiles();
        } catch (Exception e) {
           log.error("Ошибка при получении списка профилей" + e.getMessage(), e);
           return new Result(1,"Ошбика при получении списка профилей" + e.getMessage());
        }
        return new Result(0,"Список профилей", list);
    }

    /**
     * Reads the uploaded file as text and decodes it with the MIME Base64 decoder, which ignores
     * line separators and other characters outside the Base64 alphabet. The decoded bytes go to a
     * UUID file, whose CmsCertidDto recipient list from getRecipientsOfEncryptedData becomes the
     * payload of code 0 with a null message. Any exception gives code 1 with its message.
     */
    @Override
    public Result getRecipientsOfEncryptedData(String profileName, String pinCode, MultipartFile fileData) {

        log.info("Вывод серийных номеров сертификатов получателей по зашифрованным данным");
        Path encryptedFile;
        try {
            encryptedFile = Utils.saveMultipartFileToTmpDir(fileData);
        } catch (SaveMultipartFileToTmpDirException e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при сохранении файла.");
        }

        Signature signature = new Signature();
        try {
            signature.initByProfileNameEx(profileName, pinCode);

            // readString decodes the file as UTF-8 and throws MalformedInputException on invalid
            // bytes, so a binary upload fails here rather than in the library.
            byte[] bytes = Base64.getMimeDecoder().decode(Files.readString(encryptedFile));
            Path decodedFile = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());
            // writeByteArrayToFile creates missing parent directories and overwrites an existing
            // file.
            FileUtils.writeByteArrayToFile(decodedFile.toFile(), bytes);

            List<CmsCertidDto> list = signature.getRecipientsOfEncryptedData(decodedFile.toString());

            // Both files are removed inside the try, before the return value is built.
            deleteFilesQuietly(encryptedFile, decodedFile);
            return new Result(0,null, list);
        } catch (Exception e) {
            log.error("Ошибка при проверке списка получателей " + encryptedFile,e);
            return new Result(1,e.getMessage());
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error(UNINIT_ERROR, e);
            }
        }
    }

    /**
     * Deletes the decoded file, then the encrypted upload and its directory, using Files.delete;
     * any IOException, such as a missing file, stops the rest and is only logged, so it never
     * leaves the method.
     */
    private void deleteFilesQuietly(Path encryptedFile, Path decodedFile){
        try {
            Files.delete(decodedFile);
            Files.delete(encryptedFile);
            Files.delete(encryptedFile.getParent());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }
}
