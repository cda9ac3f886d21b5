/*
 * Runs signing, signature checking, encryption and decryption of files through one cached
 * Signature object per profile name, and applies lists of crypto orders to uploaded archives.
 * Every file operation first calls init, which creates or reuses the Signature for the profile. It
 * then either writes its result into a fresh directory under the JVM temp root, or replaces the
 * input file in place through a sibling temporary file. The order path copies an upload to a temp
 * file. When per-file orders exist, it unpacks the archive, applies the orders to each extracted
 * file, repacks everything as ARJ and then applies archive-level orders. The signaturas and
 * profilePins maps are shared by all callers of this singleton bean.
 */
package ru.ixravik.uc.skzi.service;

import Pki1.LocalIface;

import java.io.EOFException;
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
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.skzi.Signature;
import ru.ixravik.uc.skzi.config.ConfigProperties;
import ru.ixravik.uc.skzi.exceptions.ArjException;
import ru.ixravik.uc.skzi.exceptions.CertificateNotFoundException;
import ru.ixravik.uc.skzi.exceptions.CertificateSearchException;
import ru.ixravik.uc.skzi.exceptions.CryptoProcessingException;
import ru.ixravik.uc.skzi.exceptions.DecryptionException;
import ru.ixravik.uc.skzi.exceptions.EncryptionException;
import ru.ixravik.uc.skzi.exceptions.InitException;
import ru.ixravik.uc.skzi.exceptions.SignException;
import ru.ixravik.uc.skzi.exceptions.SignaturaProfileNotFoundException;
import ru.ixravik.uc.skzi.exceptions.SkziOperationException;
import ru.ixravik.uc.skzi.exceptions.UninitException;
import ru.ixravik.uc.skzi.model.CertificateDto;
import ru.ixravik.uc.skzi.model.CmsCertidDto;
import ru.ixravik.uc.skzi.model.CryptOperEnum;
import ru.ixravik.uc.skzi.model.CryptoOrderAdapter;
import ru.ixravik.uc.skzi.model.FileResult;
import ru.ixravik.uc.skzi.model.KeyInfoDto;
import ru.ixravik.uc.skzi.model.Result;
import ru.ixravik.uc.skzi.model.SkziErrorType;
import ru.ixravik.uc.skzi.utils.ArjUtil;
import ru.ixravik.uc.skzi.utils.SignaturaUtils;
import ru.ixravik.uc.skzi.utils.Utils;

/**
 * Spring keeps one instance of this bean, so both concurrent maps below hold process-wide state
 * for every request.
 */
@Service
public class SessionServiceImpl implements SessionService {

    private static final Logger log = LoggerFactory.getLogger(SessionServiceImpl.class);

    /**
     * Every scratch file and directory created outside the input file's own directory is placed
     * under the directory named by this system property.
     */
    private static final String JAVA_IO_TMPDIR = "java.io.tmpdir";

    /**
     * find() is used rather than matches(), so any extension that contains a letter a or A
     * followed by two or more digits counts. For example "a01" and "A123" match, but "a1" does
     * not.
     */
    private static final Pattern multipartAajExtensionPattern1 = Pattern.compile("[aA]{1}[0-9]{2,}");
    /**
     * Also used with find(): any run of three or more digits inside the extension matches, for
     * example "001" or "z002". "01" alone does not match.
     */
    private static final Pattern multipartAajExtensionPattern2 = Pattern.compile("[0-9]{3,}");

    /**
     * Holds the cached Signature per profile name. ConcurrentHashMap.computeIfAbsent runs the
     * creating function at most once per absent key, so concurrent first calls for the same
     * profile share one instance.
     */
    private final Map<String, Signature> signaturas = new ConcurrentHashMap<>();

    /**
     * Profile name to the PIN used when its Signature was created (profiles opened with a PIN only).
     */
    private final Map<String, String> profilePins = new ConcurrentHashMap<>();

    /**
     * Used only to unpack the incoming archive when per-file orders are present.
     */
    @Autowired
    private SevenZipArchiveService sevenZipArchiveService;

    /**
     * Read only for the "arj.check.integrity" property in checkArjIntegrity.
     */
    @Autowired
    private ConfigProperties configProperties;

    /**
     * Returns one Signature per profile name, shared by all callers. pinCode is used when the
     * profile is first created. Later calls that pass a PIN get the cached instance only with the
     * same PIN, until the profile is uninitialised.
     */
    public Signature init(final String profileName, final String pinCode)
            throws InitException, SignaturaProfileNotFoundException {
        // возвращаем существующий экземпляр из соответствующего профайла (по имени).
        // Если пока его нет, то создаем новый
        Signature signatura = signaturas.computeIfAbsent(profileName, name -> {
            // This lambda runs inside computeIfAbsent. If it throws, ConcurrentHashMap records no
            // entry and rethrows, so the next call for the same profile tries to create it again.
            try {
                Signature sig = new Signature();
                sig.initByProfileNameEx(name, pinCode);
                // A null or empty PIN removes any stored PIN for the name. Later PIN checks for
                // that profile then fall back to the caller's own PIN and always pass. The entry
                // is only written here, so it persists across uninit until the profile is created
                // again.
                if (pinCode == null || pinCode.isEmpty()) profilePins.remove(name); else profilePins.put(name, pinCode);
                log.info("Профиль Сигнатуры " + profileName + " инициализирован успешно.");
                return sig;
            } catch (InitException | SignaturaProfileNotFoundException e1) {
                // Rethrown as is so callers keep the specific type. For example, profile-not-found
                // is mapped separately by initProfileAndReturnAllInfo.
                throw e1;
            } catch (UnsatisfiedLinkError unsatError) {
                log.error("Ошибка инициализации Сигнатуры. " + unsatError.getMessage(), unsatError);
                throw new InitException("Ошибка инициализации Сигнатуры. " + unsatError.getMessage());
            } catch (Exception e) {
                log.error("Ошибка при инициализации профиля Сигнатуры " + profileName + ". " + e.getMessage(), e);
                throw new InitException("Ошибка при инициализации профиля Сигнатуры " + profileName + ". " + e.getMessage());
            }
        });

        // Worked cases: a profile created with "1234" and called again with "0000" finds stored
        // "1234", and the mismatch throws. Called again with null or "", the check is skipped. A
        // profile created without a PIN and called with "5678" gets "5678" from getOrDefault, so
        // it passes. After this check, initCheck runs on every call, including cached ones.
        if (pinCode != null && !pinCode.isEmpty() && !pinCode.equals(profilePins.getOrDefault(profileName, pinCode))) {
            throw new InitException("Неверный PIN-код для профиля Сигнатуры " + profileName + ".");
        }

        // проверка инициализации
        signatura.initCheck();

        return signatura;
    }

    /**
     * Same as init, but failures become Result code 1 with the exception message instead of being
     * thrown. Code 0 means success.
     */
    @Override
    public Result initProfile(String profileName, String pinCode) {
        try {
            this.init(profileName, pinCode);
            return new Result(0, "Ключ инициализирован успешно.");
        } catch (InitException | SignaturaProfileNotFoundException e) {
            log.error(e.getMessage(), e);
            return new Result(1, e.getMessage());
        }
    }

    /**
     * Initialises the profile, then copies key and certificate fields from the working certificate
     * and attaches the list of all active certificates. Profile-not-found maps to
     * PROFILE_NOT_FOUND. Any other exception, including a PIN mismatch, maps to INTERNAL_ERROR.
     */
    @Override
    public KeyInfoDto initProfileAndReturnAllInfo(String profileName, String pinCode) throws SkziOperationException {
        KeyInfoDto keyInfoDto = new KeyInfoDto();
        try {
            Signature signature = this.init(profileName, pinCode);
            CertificateDto workCertDto = SignaturaUtils.convertCertToDto(signature.getWorkCertificate());
            keyInfoDto.setKeyId(workCertDto.getKeyId());
            keyInfoDto.setWorkCert(workCertDto.getCertName());
            keyInfoDto.setOrgName(workCertDto.getOrgName());
            keyInfoDto.setIssuer(workCertDto.getIssuer());

            keyInfoDto.setCertDateFrom(workCertDto.getCertDateFrom());
            keyInfoDto.setCertDateTo(workCertDto.getCertDateTo());
            keyInfoDto.setKeyDateFrom(workCertDto.getKeyDateFrom());
            keyInfoDto.setKeyDateTo(workCertDto.getKeyDateTo());
            List<CertificateDto> certs = signature.getAllActiveCertificates();
            keyInfoDto.setCertificates(certs);
        } catch (SignaturaProfileNotFoundException e1) {
            throw new SkziOperationException(SkziErrorType.PROFILE_NOT_FOUND, e1.getMessage());
        } catch (Exception e) {
            log.error("Ошибка при инициализации ключа Сигнатуры", e);
            throw new SkziOperationException(SkziErrorType.INTERNAL_ERROR, "Ошибка при инициализации ключа Сигнатуры. " + e.getMessage());
        }
        return keyInfoDto;
    }

    @Override
    public Result uninitAllProfiles() {
        try {
            StringBuilder sb = new StringBuilder();
            // Keys are copied first so the loop walks a fixed list, while other threads may still
            // add or remove profiles in the map.
            List<String> profiles = new ArrayList<>(signaturas.keySet());
            for (String profileName : profiles) {
                // The lambda returns the existing value, so the entry stays in the map even when
                // unInit fails. Removal happens only through the clear below. Each failure message
                // is appended to sb.
                signaturas.computeIfPresent(profileName, (key, value) -> {
                    try {
                        value.unInit();
                        log.info("Профиль Сигнатуры \"{}\" успешно деинициализирован.", profileName);
                        return value;
                    } catch (UninitException e1) {
                        log.error("Ошибка при деинициализации профиля " + e1.getMessage(), e1);
                        sb.append("Ошибка при деинициализации профиля ").append(e1.getMessage());
                        return value;
                    }
                });
            }
            // Removes every entry, including profiles whose unInit failed, so the next init for
            // any name builds a new Signature.
            signaturas.clear();
            // Result code 1 is returned if at least one profile failed, with all collected
            // messages joined together without separators.
            if (sb.length() == 0) {
                return new Result(0, "Деинициализия всех доступных профилей Сигнатуры прошла успешно.");
            } else {
                return new Result(1, sb.toString());
            }

        } catch (Exception e) {
            return new Result(1, "Ошибка при деинициализации всех доступных профилей Сигнатуры: " + e.getMessage());
        }
    }

    /**
     * An unknown profile name is a no-op inside uninit and is still reported as success.
     */
    @Override
    public Result uninitProfile(String profileName) {
        try {
            this.uninit(profileName);
            return new Result(0, "Профиль Сигнатуры \"" + profileName + "\" деинициализирован успешно.");
        } catch (Exception e) {
            return new Result(1, e.getMessage());
        }
    }

    /**
     * Returning null from computeIfPresent removes the mapping. When unInit throws,
     * ConcurrentHashMap leaves the entry in place and the exception propagates to the caller.
     */
    private void uninit(String profileName) throws UninitException {
        signaturas.computeIfPresent(profileName, (key, value) -> {
            try {
                value.unInit();
                log.info("Профиль Сигнатуры \"{}\" успешно деинициализирован.", profileName);
                return null;
            } catch (UninitException e) {
                log.error("Ошибка при деинициализации профиля " + e.getMessage(), e);
                throw e;
            }
        });
    }

    /**
     * Any failure, including a wrong PIN or an unknown profile, is answered with 404 and no body,
     * and the cause is only logged.
     */
    @Override
    public ResponseEntity<String[]> getUniqueSubjects(String profileName, String pinCode) {
        List<String> list = new ArrayList<>();
        try {
            Signature signature = this.init(profileName, pinCode);
            list.addAll(signature.getAllUniqueSubjects());
        } catch (Exception e) {
            log.error("Ошибка при получении списка сертификатов", e);
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().body(list.toArray(new String[0]));
    }


    /**
     * The working certificate is converted to a CertificateDto for the body. As in
     * getUniqueSubjects, every error collapses into a 404.
     */
    @Override
    public ResponseEntity<Object> getWorkingCertificateInfo(String profileName, String pinCode) {
        try {
            Signature signature = this.init(profileName, pinCode);
            LocalIface.certificate_t cert = signature.getWorkCertificate();
            CertificateDto myCertDto = SignaturaUtils.convertCertToDto(cert);
            return ResponseEntity.ok().body(myCertDto);
        } catch (Exception e) {
            log.error("Ошибка при получении информации о личном сертификате", e);
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Lists profiles through SignaturaUtils, not the keys of the local cache, so profiles never
     * initialised here are included too.
     */
    @Override
    public Result getAllProfiles() {

        List<String> list;
        try {
            list = SignaturaUtils.getAllProfiles();
        } catch (Exception e) {
            log.error("Ошибка при получении списка профилей", e);
            return new Result(1, "Ошбика при получении списка профилей. " + e.getMessage());
        }

        return new Result(0, "Список профилей", list);
    }

    /**
     * The signed copy keeps the input's file name but sits in a new unique directory under the
     * temp root. Several calls on equally named files therefore never collide. The input file is
     * left unchanged.
     */
    @Override
    public Path signFileAtt(String profileName, Path filePath, String pinCode) throws SignException {
        // The directory is created before init runs, so it is also left behind when initialisation
        // fails.
        Path dir = Path.of(System.getProperty(JAVA_IO_TMPDIR), "sig_att_" + UUID.randomUUID());
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new SignException(e.getMessage(), e);
        }
        Path signedFilePath = Path.of(dir.toString(), filePath.getFileName().toString());
        try {
            Signature signature = this.init(profileName, pinCode);
            signature.signFileAtt(filePath.toString(), signedFilePath.toString());
            return signedFilePath;
        } catch (InitException | SignException | SignaturaProfileNotFoundException e) {
            log.error("Ошибка при подписании файла.", e);
            throw new SignException(e.getMessage(), e);
        }
    }

    /**
     * Signs in place. Output goes to a sibling file in the same directory, then an atomic move
     * replaces the original. The sibling is needed because ATOMIC_MOVE requires the source and
     * target to be on the same file store. On any failure the input file itself is deleted.
     * filePath must have a parent, because the parent is read before the try.
     */
    @Override
    public void signFileAttAtomic(String profileName, Path filePath, String pinCode) throws SignException {
        Path tempFile = Path.of(filePath.getParent().toString(), "sig_att_atomic_" + UUID.randomUUID());
        try {
            Signature signature = this.init(profileName, pinCode);
            signature.signFileAtt(filePath.toString(), tempFile.toString());
            Files.move(tempFile, filePath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка файловой системы при работе с ЭП", e);
            deleteFileQuietly(filePath);
            throw new SignException("Ошибка файловой системы: " + e.getMessage(), e);
        } catch (InitException | SignException | SignaturaProfileNotFoundException e) {
            log.error("Ошибка в процессе подписании файла.", e);
            deleteFileQuietly(filePath);
            throw new SignException(e.getMessage(), e);
        } catch (Exception e) {
            log.error("Ошибка в процессе подписания файла. " + e.getMessage(), e);
            deleteFileQuietly(filePath);
            throw new SignException("Ошибка в процессе подписания файла. " + e.getMessage(), e);
        }
    }

    /**
     * Verifies an attached signature and returns a copy of the content with the signature removed,
     * under the original file name in a new temp directory. If verification or any other step
     * fails, the input file is deleted before the SignException is thrown.
     */
    @Override
    public Path checkSigAtt(String profileName, Path fileDataPath, String pinCode) throws SignException {
        try {
            Signature signature = this.init(profileName, pinCode);
            // The existence check comes after init, so profile or PIN errors are reported before a
            // missing file.
            if (!fileDataPath.toFile().exists()) {
                log.error("Подписанный файл не найден");
                throw new SignException("Подписанный файл не найден");
            }
            // убираем присоединенную подпись
            Path dirDeletedSig = Path.of(System.getProperty(JAVA_IO_TMPDIR), "check_sig_att_" + UUID.randomUUID());
            Files.createDirectories(dirDeletedSig);
            Path fileDeletedSig = Path.of(dirDeletedSig.toString(), fileDataPath.getFileName().toString());
            signature.verifyFileBlkAtt(fileDataPath.toString(), fileDeletedSig.toString(), true);
            return fileDeletedSig;
        } catch (InitException | SignException e) {
            log.error("Ошибка в процессе проверки ЭП. " + e.getLocalizedMessage(), e);
            if (fileDataPath != null) {
                deleteFileQuietly(fileDataPath);
            }
            throw new SignException("Подлинность ЭП не подтверждена. " + e.getMessage(), e);
        } catch (Exception e) {
            log.error("Ошибка в процессе проверки ЭП. " + e.getLocalizedMessage(), e);
            if (fileDataPath != null) {
                deleteFileQuietly(fileDataPath);
            }
            throw new SignException("Ошибка в процессе проверки ЭП. " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * In-place variant of checkSigAtt. The stripped content is written to a sibling temp file and
     * atomically moved over the signed input, so on success the path holds the unsigned data.
     * Failures delete the input, as in checkSigAtt.
     */
    @Override
    public void checkSigAttAtomic(String profileName, Path fileDataPath, String pinCode) throws SignException {
        try {
            Signature signature = this.init(profileName, pinCode);
            if (!fileDataPath.toFile().exists()) {
                log.error("Подписанный файл не найден");
                throw new SignException("Подписанный файл не найден");
            }
            // убираем присоединенную подпись
            Path tempFile = Path.of(fileDataPath.getParent().toString(), "check_sig_att_atomic_" + UUID.randomUUID());
            signature.verifyFileBlkAtt(fileDataPath.toString(), tempFile.toString(), true);
            Files.move(tempFile, fileDataPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка файловой системы при работе с ЭП", e);
            deleteFileQuietly(fileDataPath);
            throw new SignException("Ошибка файловой системы: " + e.getMessage(), e);
        } catch (InitException | SignException e) {
            log.error("Ошибка в процессе проверки ЭП. " + e.getLocalizedMessage(), e);
            if (fileDataPath != null) {
                deleteFileQuietly(fileDataPath);
            }
            throw new SignException("Подлинность ЭП не подтверждена. " + e.getMessage(), e);
        } catch (Exception e) {
            log.error("Ошибка в процессе проверки ЭП. " + e.getLocalizedMessage(), e);
            if (fileDataPath != null) {
                deleteFileQuietly(fileDataPath);
            }
            throw new SignException("Ошибка в процессе проверки ЭП. " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Produces a detached signature. For input "report.xml" the result is
     * "<tmp>/<uuid>/report.xml.ca". Its binary content is then replaced in the same file by its
     * Base64 text, so callers receive a text file.
     */
    @Override
    public Path signFile(String profileName, Path file, String pinCode) throws SignException {
        Path dir = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new SignException(e.getMessage(), e);
        }
        Path sign = Path.of(dir.toString(), file.getFileName() + ".ca");
        try {
            Signature signature = this.init(profileName, pinCode);
            signature.signFile(file.toString(), sign.toString());
            // The whole signature is read into memory before being rewritten as Base64, because
            // the same path is both source and destination.
            String signString = Base64.getEncoder().encodeToString(Files.readAllBytes(sign));
            Files.writeString(sign, signString);
            return sign;
        } catch (InitException | SignException | SignaturaProfileNotFoundException | IOException e) {
            log.error("Ошибка при подписании файла.", e);
            throw new SignException("Ошибка при подписании файла. " + e.getMessage(), e);
        }
    }


    /**
     * Both paths are checked for existence before init. A missing file therefore returns code 1
     * without touching the profile. Any verification or init error also becomes code 1 with its
     * message.
     */
    @Override
    public Result checkSig(String profileName, Path fileData, Path fileSign, String pinCode) {

        if (!fileData.toFile().exists()) {
            return new Result(1, "Файл с данными не найден");
        }

        if (!fileSign.toFile().exists()) {
            return new Result(1, "Файл с подписью не найден");
        }

        try {
            Signature signature = this.init(profileName, pinCode);
            signature.verifyFileBlkDet(fileData.toString(), fileSign.toString());
        } catch (Exception e) {
            return new Result(1, e.getMessage());
        }
        return new Result(0, "ЭП успешно проверена");
    }

    /**
     * Unpacks the archive into one temp directory and lets Signature write signed and/or encrypted
     * files into a second. The second directory is then zipped into a third, under a random name.
     * The input archive is deleted only after the zip has been built. Which of signing, attaching
     * and encrypting happen, and in what order, is decided by the three flags passed to Signature.
     */
    @Override
    public Path signAndEncryptFilesArchive(String profileName,
                                           String[] abonents,
                                           Path archive,
                                           boolean sign,
                                           boolean sigAtt,
                                           boolean encFirst,
                                           String pinCode) throws EncryptionException {
        // Two separate directories keep Signature's output apart from its input, so only the
        // produced files end up in the new zip.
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

        try {
            Signature signature = this.init(profileName, pinCode);
            signature.signAndEncryptFiles(tempDirFrom, tempDirTo, abonents, sign, sigAtt, encFirst);
        } catch (InitException | EncryptionException | SignaturaProfileNotFoundException e) {
            String errmsg = "Ошибка при подписании и шифровании файлов. ";
            log.error(errmsg, e);
            FileUtils.deleteQuietly(new File(tempDirFrom));
            FileUtils.deleteQuietly(new File(tempDirTo));
            throw new EncryptionException(errmsg + e.getMessage(), e);
        }
        Path encZipDirPath = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());
        try {
            Files.createDirectories(encZipDirPath);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new EncryptionException(e.getMessage(), e);
        }
        Path encZipPath = Path.of(encZipDirPath.toString(), UUID.randomUUID() + ".zip");
        try {
            // listFiles returns null when the path is not a readable directory. requireNonNull
            // turns that into a NullPointerException instead of zipping nothing.
            Utils.compressFiles(Objects.requireNonNull(new File(tempDirTo).listFiles()), encZipPath.toString());
        } catch (IOException e) {
            String errmsg = "Ошибка при создании архива после подписания и шифрования файлов.";
            log.error(errmsg, e);
            throw new EncryptionException(errmsg, e);
        }

        // Cleanup errors are only logged. The returned zip is already complete at this point, so
        // the call still succeeds.
        try {
            Files.deleteIfExists(archive);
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
     * Encrypts in place. Example: /w/a.arj is gzip-compressed into, or moved to, /w/encr_a.arj.
     * That file is then encrypted back to /w/a.arj, and the encr_ copy is removed in finally. If
     * encryption fails after the move or delete, the finally block still removes the encr_ file
     * and filePath is not restored.
     */
    @Override
    public Path encryptFile(String profileName, String[] abonents, Path filePath, boolean gzip, String pinCode) throws EncryptionException {
        Path tmpFilePath = Path.of(filePath.getParent().toString(), "encr_" + filePath.getFileName().toString());
        try {
            Signature signature = this.init(profileName, pinCode);

            if (gzip) {
                log.info("Сжатие файла перед шифрованием");
                SignaturaUtils.compress(filePath.toString(), tmpFilePath.toString());
            } else {
                log.info("Перед шифрованием файл не будет сжиматься");
                Files.move(filePath, tmpFilePath, StandardCopyOption.REPLACE_EXISTING);
            }

            // After the move this is a no-op. After compression it removes the plain original so
            // the encrypted output can be written at the same path.
            Files.deleteIfExists(filePath);
            signature.encryptFileBlkGostR34BySubjects(tmpFilePath.toString(), filePath.toString(), abonents);
            return filePath;
        } catch (InitException | CertificateSearchException | EncryptionException | CertificateNotFoundException | SignaturaProfileNotFoundException | IOException e) {
            String errmsg = "Ошибка при шифровании файла " + filePath;
            log.error(errmsg, e);
            throw new EncryptionException(errmsg + ". " + e.getMessage(), e);
        } finally {
            try {
                Files.deleteIfExists(tmpFilePath);
            } catch (IOException e) {
                log.warn("Ошибка при удалении временного файла " + tmpFilePath);
            }
        }
    }

    /**
     * Decrypts into a random temp file. If the result starts with a GZIP header it is unpacked
     * into filePath, otherwise it is copied over filePath. The decrypted output therefore always
     * replaces the encrypted input under the same name.
     */
    @Override
    public Path decryptFile(String profileName, Path filePath, String pinCode) throws DecryptionException {
        try {
            Path decryptedFilePath = Path.of(System.getProperty(JAVA_IO_TMPDIR),
                    "decr_" + UUID.randomUUID());
            Signature signature = this.init(profileName, pinCode);
            signature.decryptFile(filePath.toString(), decryptedFilePath.toString());

            if (Utils.isGZipped(decryptedFilePath.toFile())) {
                log.info("данные сжаты алгоритмом GZIP");
                try {
                    Utils.decompressGzip(decryptedFilePath, filePath);
                } catch (EOFException eof) {
                    // преждевременный конец данных GZIP логируется и считается ошибкой
                    log.warn(eof.getMessage(), eof);
                    // A truncated GZIP stream is treated as a failure. The temp file is removed
                    // first, and the rethrown EOFException is then wrapped by the IOException
                    // branch below.
                    Files.deleteIfExists(decryptedFilePath);
                    throw eof;
                }
                log.info("выполнена декомпрессия GZIP");
            } else {
                log.info("данные не сжимались");
                Files.copy(decryptedFilePath, filePath, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.deleteIfExists(decryptedFilePath);
            return filePath;
        } catch (InitException | DecryptionException | SignaturaProfileNotFoundException | IOException e) {
            String errmsg = "Ошибка при расшифровке файла " + filePath.getFileName();
            log.error(errmsg, e);
            throw new DecryptionException(errmsg + ". " + e.getMessage(), e);
        }
    }

    /**
     * The input is Base64 text. The MIME decoder accepts line breaks inside it. The decoded bytes
     * go to a temp file, from which Signature reads the certificate IDs of the recipients.
     */
    @Override
    public Result defineRecipientsOfEncryptedData(String profileName, String pinCode, Path encryptedFile) {
        log.info("Определение издателей и серийных номеров сертификатов получателей по зашифрованным данным");
        Path decodedFile = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());
        try {
            Signature signature = this.init(profileName, pinCode);
            byte[] bytes = Base64.getMimeDecoder().decode(Files.readString(encryptedFile));
            FileUtils.writeByteArrayToFile(decodedFile.toFile(), bytes);
            List<CmsCertidDto> list = signature.getRecipientsOfEncryptedData(decodedFile.toString());
            return new Result(0, "Серийные номера и издатели сертификатов получателей зашифрованного сообщения", list);
        } catch (Exception e) {
            log.error("Ошибка при определении списка получателей " + encryptedFile, e);
            return new Result(1, e.getMessage());
        } finally {
            // Both the decoded temp file and the caller's encrypted file are deleted on success
            // and on failure alike.
            try {
                Files.deleteIfExists(decodedFile);
                Files.deleteIfExists(encryptedFile);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Uses UTF-8 in both directions. For example, "ab" gives bytes 0x61 0x62, which encode to
     * "YWI=".
     */
    @Override
    public String toBase64(String text) {
        return new String(Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    @Override
    public FileResult doCryptoOrders(MultipartFile mpFile,
                                     List<CryptoOrderAdapter> archiveOrder,
                                     List<CryptoOrderAdapter> innerFilesOrders
    ) {
        // The original upload name is kept separately because archive-level orders are matched
        // against it, not against the temp file name.
        String originalFileName = mpFile.getOriginalFilename();
        String originalName = FilenameUtils.getBaseName(originalFileName);
        String originalExtension = FilenameUtils.getExtension(originalFileName);
        Path tempFile = null;
        try {
            // Создаем временный файл
            tempFile = Files.createTempFile(originalName + "_", "." + originalExtension);
            mpFile.transferTo(tempFile);

            // Обрабатываем файл
            Path doneArch = this.doCryptoOrdersPath(tempFile, originalFileName, archiveOrder, innerFilesOrders);

            // Возвращаем результат с размером файла
            return new FileResult(doneArch, Files.size(doneArch));

        } catch (IOException e) {
            log.error("Ошибка IO при обработке криптоордеров", e);
            if (tempFile != null) {
                deleteFileQuietly(tempFile);
            }
            throw new CryptoProcessingException("Ошибка при создании временных файлов", e);
        } catch (Exception e) {
            log.error("Ошибка при выполнении криптоордеров", e);
            if (tempFile != null) {
                deleteFileQuietly(tempFile);
            }
            throw new CryptoProcessingException("Ошибка при выполнении криптоордеров: " + e.getMessage(), e);
        }
    }

    /**
     * Deletion errors are only logged, so cleanup inside a catch block never hides the original
     * exception.
     */
    private void deleteFileQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            log.warn("Не удалось удалить временный файл: {}", path, e);
        }
    }

    /**
     * Two routes. With per-file orders, af is unpacked, each entry is processed, and the entries
     * are repacked as ARJ before the archive orders run. Without them, af is handed straight to
     * the archive orders, after an optional integrity test for ARJ-like names. innerFilesOrders
     * must not be null, since isEmpty is called on it.
     */
    @Override
    public Path doCryptoOrdersPath(Path af, String originalArhName, List<CryptoOrderAdapter> archiveOrders, List<CryptoOrderAdapter> innerFilesOrders) throws Exception {
        if (!innerFilesOrders.isEmpty()) {
            // The name is captured now because af is deleted after extraction, and the repacked
            // archive reuses this name.
            String afName = af.getFileName().toString();
            // Runs before any temp directory is made, so a missing ARJ executable fails before any
            // other work is done.
            ArjUtil.checkArjExecSet();
            Path dir = Files.createTempDirectory("extracted_" + af.getFileName() + "_");
            log.info(dir.toString());
            try {
                // The integrity test runs before extraction. On failure the extraction directory
                // is emptied and the exception is rethrown unchanged.
                checkArjIntegrity(af);
                log.info("распаковка архива " + af.getFileName().toString());
                sevenZipArchiveService.extractAll(af.toFile(), dir);
            } catch (Exception e) {
                log.error(e.getMessage());
                FileUtils.cleanDirectory(dir.toFile());
                throw e;
            }

            // af is removed only after a successful extraction. From here on, the extracted files
            // in dir are the only copy of its content.
            Files.deleteIfExists(af);
            // берем содержимое дирекотрии с распакованными файлами
            try (Stream<Path> pathStream1 = Files.list(dir)) {
                List<Path> incomingFilesPaths = pathStream1.collect(Collectors.toList());
                log.info("innerFilesOrders: {}", innerFilesOrders != null ? innerFilesOrders.toString() : "");
                for (Path path : incomingFilesPaths) {
                    // Each entry is processed in turn. An order may replace, encrypt or rename the
                    // file inside dir, and the repack below picks up whatever names are present
                    // then.
                    doCryptoOrdersForSelectedFile(path, innerFilesOrders);
                }
            }
            // создаем архив
            File tmpDir = Files.createTempDirectory("arj_").toFile();
            // The whole directory, including renamed outputs, is packed into a new ARJ archive
            // named afName inside a separate temp directory.
            Path archiveWithEncryptedFiles = ArjUtil.createArjArchiveFromDir(dir, tmpDir.toPath(), afName);
            log.info(archiveWithEncryptedFiles.toString());
            // удаляем распакованный каталог с файлами
            FileUtils.cleanDirectory(dir.toFile());
            FileUtils.deleteDirectory(dir.toFile());
            // доабатываем собранный архив
            return doCryptoOrdersForArchive(archiveWithEncryptedFiles, originalArhName, archiveOrders);
        } else {
            // isArjOrMultipartArj decides whether the ARJ executable and integrity checks apply.
            // Other formats skip them entirely.
            if (isArjOrMultipartArj(af)) {
                ArjUtil.checkArjExecSet();
                checkArjIntegrity(af);
            }
            return doCryptoOrdersForArchive(af, originalArhName, archiveOrders);
        }
    }

    /**
     * Joins name onto dir and accepts it only if the normalised result stays strictly inside dir.
     * With dir /w: "b.enc" gives /w/b.enc, "../x" normalises to /x and gives null, and "."
     * normalises to /w itself and also gives null. A null result makes the callers skip the
     * rename.
     */
    private Path resolveInDir(Path dir, String name) {
        Path base = dir.toAbsolutePath().normalize();
        Path target = Path.of(dir.toString(), name).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            log.warn("Имя файла {} указывает за пределы каталога {}", name, base);
            return null;
        }
        return target;
    }

    private void checkArjIntegrity(Path filePath) throws ArjException {
        // The check runs only when the property is present and equals "yes" in any letter case. A
        // missing property skips it.
        String arjCheckIntegrityProp = (String) configProperties.getProperties().get("arj.check.integrity");
        log.debug("arj.check.integrity={}", arjCheckIntegrityProp);
        if (arjCheckIntegrityProp != null && arjCheckIntegrityProp.equalsIgnoreCase("yes")) {
            log.info("проверка целостности архива " + filePath.getFileName().toString());
            ArjUtil.testIntegrityOfArchive(filePath);
        }
    }

    /**
     * Examples: "a.arj" matches by name, "a.a01" by the first pattern and "a.001" by the second.
     * "a.zip" and "a.a1" match nothing and return false.
     */
    @Override
    public boolean isArjOrMultipartArj(Path filePath) {
        String fileExctension = FilenameUtils.getExtension(filePath.getFileName().toString());
        Matcher matcher1 = multipartAajExtensionPattern1.matcher(fileExctension);
        boolean matchedPattern = matcher1.find();
        Matcher matcher2 = multipartAajExtensionPattern2.matcher(fileExctension);
        boolean matchedPattern2 = matcher2.find();
        return fileExctension.equalsIgnoreCase("arj") || matchedPattern || matchedPattern2;
    }

    /**
     * Runs two passes over the orders. The first keeps orders whose getSkzi() and file name match,
     * comparing the name with originalArhName ignoring case. It fails the whole call if any of
     * them is an ENCRYPT order without recipients, before anything runs. The second applies the
     * kept orders in list order. Only SIG_ATT and ENCRYPT act here, and any other operation type
     * is skipped.
     */
    private Path doCryptoOrdersForArchive(Path archivePath,
                                          String originalArhName,
                                          List<CryptoOrderAdapter> orders) throws EncryptionException, SignException {

        // The rename target is resolved against the archive's own directory, so a renamed archive
        // stays beside the file it replaces.
        Path dir = archivePath.getParent();
        List<CryptoOrderAdapter> selectedOrders = new ArrayList<>();
        for (CryptoOrderAdapter order : orders) {
            if (order != null && order.getSkzi().equalsIgnoreCase("signatura") && order.getFileName().equalsIgnoreCase(originalArhName)) {
                if (order.getCryptOperEnum().equals(CryptOperEnum.ENCRYPT) &&
                        (order.getRecipientsCertificates() == null || order.getRecipientsCertificates().isEmpty())) {
                    throw new EncryptionException("АФ " + order.getFileName() + " не может быть зашифрован. Не указаны сертификаты получателей ЭС.");
                } else {
                    selectedOrders.add(order);
                }
            }
        }
        // вполняем крипторедеры СИГНАТУРЫ применительно к файлу архивируемых файлов в целом
        for (CryptoOrderAdapter selectedOrder : selectedOrders) {
            log.info("selectedOrder for archive: {}", selectedOrder != null ? selectedOrder.toString() : "");
            // Signing is in place, so a later ENCRYPT order in the same list encrypts the already
            // signed archive.
            if (selectedOrder.getCryptOperEnum().equals(CryptOperEnum.SIG_ATT)) {
                this.signFileAttAtomic(selectedOrder.getProfileName(), archivePath, selectedOrder.getPinCode());
            } else if (selectedOrder.getCryptOperEnum().equals(CryptOperEnum.ENCRYPT)) {
                this.encryptFile(selectedOrder.getProfileName(),
                        selectedOrder.getRecipientsCertificates().toArray(new String[0]),
                        archivePath,
                        selectedOrder.isGzip(),
                        selectedOrder.getPinCode());
                // после шифрования переименовываем файл
                if (selectedOrder.getNewEncryptedName() != null && StringUtils.hasLength(selectedOrder.getNewEncryptedName())) {
                    // When the rename fails or the name escapes the directory, archivePath keeps
                    // its old value, and the unrenamed file is returned.
                    Path renamedArchive = resolveInDir(dir, selectedOrder.getNewEncryptedName());
                    boolean renamed = renamedArchive != null && archivePath.toFile().renameTo(renamedArchive.toFile());
                    if (renamed) {
                        log.info("Файл {} переименован в {}", archivePath, renamedArchive);
                        archivePath = renamedArchive;
                    } else {
                        log.warn("Файл {} не был переименован!", archivePath.getFileName());
                    }
                }
            }
        }
        return archivePath;
    }

    /**
     * Per-file version of doCryptoOrdersForArchive, matching orders against the extracted file's
     * own name. It supports CHECK_SIG_ATT, SIG_ATT, SIG, ENCRYPT and DECRYPT, applied in list
     * order. Orders are selected once, before any rename, so a renamed file still receives every
     * order meant for its original name.
     */
    private void doCryptoOrdersForSelectedFile(Path originalFilePath,
                                               List<CryptoOrderAdapter> orders)
            throws SignException, EncryptionException, DecryptionException, IOException {
        Path dir = originalFilePath.getParent();
        List<CryptoOrderAdapter> selectedOrders = new ArrayList<>();
        // As for archives, a single ENCRYPT order without recipients fails this file before any of
        // its orders run. Because the exception propagates, it also stops processing of the
        // remaining files.
        for (CryptoOrderAdapter order : orders) {
            if (order != null && order.getSkzi().equalsIgnoreCase("signatura") && order.getFileName().equalsIgnoreCase(originalFilePath.getFileName().toString())) {
                if (order.getCryptOperEnum().equals(CryptOperEnum.ENCRYPT) &&
                        (order.getRecipientsCertificates() == null || order.getRecipientsCertificates().isEmpty())) {
                    throw new EncryptionException("Файл " + order.getFileName() + " не может быть зашифрован. Не указаны сертификаты получателей ЭС.");
                } else {
                    selectedOrders.add(order);
                }
            }
        }
        // вполняем крипторедеры СИГНАТУРЫ применительно к файлу
        for (CryptoOrderAdapter selectedOrder : selectedOrders) {
            log.info("selectedOrder: {}", selectedOrder != null ? selectedOrder.toString() : "");
            if (selectedOrder.getCryptOperEnum().equals(CryptOperEnum.CHECK_SIG_ATT)) {
                this.checkSigAttAtomic(selectedOrder.getProfileName(), originalFilePath, selectedOrder.getPinCode());
            } else if (selectedOrder.getCryptOperEnum().equals(CryptOperEnum.SIG_ATT)) {
                this.signFileAttAtomic(selectedOrder.getProfileName(), originalFilePath, selectedOrder.getPinCode());
            } else if (selectedOrder.getCryptOperEnum().equals(CryptOperEnum.SIG)) {
                // signFile returns a Base64 detached signature in a temp directory. Moving it onto
                // the original name replaces the data file with its signature, and
                // REPLACE_EXISTING is needed because the data file still exists there.
                Path signedFile = this.signFile(selectedOrder.getProfileName(), originalFilePath, selectedOrder.getPinCode());
                // переносим подписанный файл, заменяем исходный файл.
                Files.move(signedFile, Path.of(dir.toString(), originalFilePath.getFileName().toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            } else if (selectedOrder.getCryptOperEnum().equals(CryptOperEnum.ENCRYPT)) {
                this.encryptFile(selectedOrder.getProfileName(),
                        selectedOrder.getRecipientsCertificates().toArray(new String[0]),
                        originalFilePath,
                        selectedOrder.isGzip(),
                        selectedOrder.getPinCode());
                // после шифрования переименовываем файл
                if (selectedOrder.getNewEncryptedName() != null && StringUtils.hasLength(selectedOrder.getNewEncryptedName())) {
                    Path renamedFilePath = resolveInDir(dir, selectedOrder.getNewEncryptedName());
                    boolean renamed = renamedFilePath != null && originalFilePath.toFile().renameTo(renamedFilePath.toFile());
                    if (renamed) {
                        log.info("Файл {} переименован в {}", originalFilePath, renamedFilePath);
                        // originalFilePath is reassigned, so every later order in this list works
                        // on the renamed file.
                        originalFilePath = renamedFilePath;
                    } else {
                        log.warn("Файл {} не был переименован!", originalFilePath.getFileName());
                    }
                }
            } else if (selectedOrder.getCryptOperEnum().equals(CryptOperEnum.DECRYPT)) {
                // Decryption overwrites the file at the same path. The optional rename reuses
                // getNewEncryptedName. hasLength already returns false for null, so no separate
                // null check is needed here.
                this.decryptFile(selectedOrder.getProfileName(), originalFilePath, selectedOrder.getPinCode());
                // после расшифровки переименовываем файл
                if (StringUtils.hasLength(selectedOrder.getNewEncryptedName())) {
                    Path renamedFilePath = resolveInDir(dir, selectedOrder.getNewEncryptedName());
                    boolean renamed = renamedFilePath != null && originalFilePath.toFile().renameTo(renamedFilePath.toFile());
                    if (renamed) {
                        log.info("Файл {} переименован в {}", originalFilePath, renamedFilePath);
                        originalFilePath = renamedFilePath;
                    } else {
                        log.warn("Файл {} не был переименован!", originalFilePath.getFileName());
                    }
                }
            }
        }
    }
}
