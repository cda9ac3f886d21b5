/*
 * Wraps one LocalIface session for signing, verifying, encrypting and decrypting files and for
 * searching the certificate store. One of the init methods must run first. After that, most
 * operations check the stored init result and turn each nonzero native return code into a typed
 * exception, with the message taken from VCERT_GetErrorText. The certificate searches feed the
 * encryption methods, which pick recipients by subject. The directory batch methods combine GZIP
 * compression, signing and recipient encryption for each file. Mutable fields, such as the last
 * result code and the current file paths, are shared by every call on an instance, including the
 * thread used by the multithreaded batch.
 */
package ru.ixravik.uc.skzi;

import Pki1.LocalIface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.skzi.exceptions.CertificateSearchException;
import ru.ixravik.uc.skzi.exceptions.DecryptionException;
import ru.ixravik.uc.skzi.exceptions.DetachSignException;
import ru.ixravik.uc.skzi.exceptions.EncryptionException;
import ru.ixravik.uc.skzi.exceptions.InitException;
import ru.ixravik.uc.skzi.exceptions.SignException;
import ru.ixravik.uc.skzi.exceptions.SignaturaProfileNotFoundException;
import ru.ixravik.uc.skzi.exceptions.UninitException;
import ru.ixravik.uc.skzi.exceptions.CertificateNotFoundException;
import ru.ixravik.uc.skzi.model.CertificateDto;
import ru.ixravik.uc.skzi.model.CmsCertidDto;
import ru.ixravik.uc.skzi.utils.SignaturaUtils;

/**
 * class for sign, encrypt, decrypt documents, detach sign
 */
public class Signature {
    private static final Logger log = LoggerFactory.getLogger(Signature.class);
    private static final String SIGNATURE_INIT_NOT_COMPLETED = "Инициализация сигнатуры не выполнена";
    /**
     * Native session handle, created in the constructor and used by every operation except
     * getAllProfiles, which builds its own.
     */
    private LocalIface iface;
    /**
     * Return code of the most recent init call. The guards in the operations require it to be
     * zero, and as an int field it starts at 0.
     */
    private int initResult;
    /**
     * Last native return code, overwritten by most calls and read back to build error messages.
     */
    private int res;
    /**
     * The sign and decrypt parameters are built once in the constructor with fixed flags and
     * reused by every signing and decrypting call on this instance.
     */
    private LocalIface.sign_param_t signParam;
    private LocalIface.decrypt_param_t decryptParam;
    /**
     * Per-file state written by signAndEncryptFilesMultithreading and read by SignatureThread
     * through the getters above.
     */
    private String pathTo;
    private String fileName;
    private String fileData;

    public LocalIface getIface() {
        return iface;
    }

    public LocalIface.sign_param_t getSignParam() {
        return signParam;
    }

    public String getPathTo() {
        return pathTo;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileData() {
        return fileData;
    }

    /**
     * Sets the fixed flag values of the shared sign and decrypt parameters; no init call is made
     * here, so an init method must still be called.
     */
    public Signature() {
        signParam = new LocalIface.sign_param_t();
        signParam.flag = 3;
        decryptParam = new LocalIface.decrypt_param_t();
        decryptParam.flag = 1;
        iface = new LocalIface();
    }

    /**
     * Инициализация СКЗИ по файлам
     *
     * @param pse        путь к PSE
     * @param localstore локальный каталог
     */
    public void initByCertFiles(String pse, String localstore) throws InitException, CertificateSearchException {
        LocalIface.local_param_t localParam = new LocalIface.local_param_t();
        localParam.flag = 37;
        localParam.pse = "pse://signed/" + pse;
        localParam.localstore = "file://" + localstore;
        // On a nonzero result initResult keeps that code, so later guarded calls on this instance
        // also fail with InitException.
        initResult = iface.VCERT_InitializeEx(LocalIface.CRYPT_LOCAL, localParam);
        if (initResult != 0) {
            throw new InitException("Ошибка при инициализации СКАД Сигнатура: " + iface.VCERT_GetErrorText(initResult));
        }
        LocalIface.find_result_t fr = new LocalIface.find_result_t();
        //проверка наличия сертификатов в локальном хранилище после инициализации
        LocalIface.find_param_t fp1 = new LocalIface.find_param_t();
        fp1.info = 32900;
        fp1.flag = LocalIface.FLAG_FIND_MY;
        // After a successful init, a search for the own certificate checks the local store. A zero
        // result and the one other listed code are accepted, anything else throws, and the found
        // certificates are not kept.
        res = iface.VCERT_FindCert(fp1, fr);
        if (res != 0 && res != -529530876) {
            throw new CertificateSearchException("Рабочий сертификат не найден: " + iface.VCERT_GetErrorText(res));
        }
    }

    /**
     * Инициализация СКЗИ по профилю
     *
     * @param profileName имя профиля из реестра
     */
    public void initByProfileName(String profileName) throws InitException {
        // Loads a registry profile by name; a failure leaves the nonzero code in initResult before
        // throwing.
        initResult = iface.VCERT_Initialize(profileName, LocalIface.FLAG_INIT_REGISTRY);
        if (initResult != 0) {
            throw new InitException("Ошибка при инициализации СКАД Сигнатура: " + iface.VCERT_GetErrorText(initResult));
        }
    }

    /**
     * Остановка СКЗИ
     */
    public void unInit() throws UninitException {
        try {
            res = iface.VCERT_Uninitialize();
        } catch (Exception ex) {
            throw new UninitException(iface.VCERT_GetErrorText(res));
        }
    }

    public List<String> getAllProfiles() throws UninitException {
        final int ID = 1000;
        // Uses a separate LocalIface with minimal initialisation, so no profile is needed, and
        // uninitialises it before returning; this method never uses the field iface.
        LocalIface iface = new LocalIface();
        try {
            res = iface.VCERT_InitMinimal();
        } catch (Exception ex) {
            throw new UninitException(iface.VCERT_GetErrorText(res));
        }
        String[] szBuf = new String[1];
        List<String> list = new ArrayList<>();
        int index = 0;
        // Profiles are queried by increasing index until szBuf[0] is null after a query. The index
        // advances only on a hit; for example, with two profiles, indexes 0 and 1 are added and
        // index 2 ends the loop.
        do {
            iface.VCERT_QueryRegistryProfile(szBuf, ID, index);
            if (szBuf[0] != null) {
                list.add(szBuf[0]);
                index++;
            }
        } while (szBuf[0] != null);

        try {
            res = iface.VCERT_Uninitialize();
        } catch (Exception ex) {
            throw new UninitException(iface.VCERT_GetErrorText(res));
        }

        log.info("найденные профили");
        for (int i = 0; i < list.size(); i++) {
            log.info(list.get(i));
        }
        return list;
    }


    /**
     * Подпись файла
     *
     * @param fileIn  имя полученного файла
     * @param fileOut имя подписанного
     */
    public void signFile(String fileIn, String fileOut) throws InitException, SignException {
        if (initResult != 0) {
            throw new InitException(SIGNATURE_INIT_NOT_COMPLETED);
        }
        // Writes the signed result to fileOut using the shared sign parameters; a nonzero code
        // becomes SignException.
        res = iface.VCERT_SignFile(signParam, fileIn, "", fileOut);
        if (res != 0) {
            // если произошла ошибка, бросаем исключение
            throw new SignException("Ошибка при вычислении ЭП файла : " + iface.VCERT_GetErrorText(res));
        }
    }

    /*
     * Подпись и шифрование данных в многопоточном режиме.
     * */
    public void signAndEncryptFilesMultithreading(String inDir, String outDir, String[] abonents) throws EncryptionException {
        // All regular files under inDir, at any depth, are collected into a list before any
        // processing starts.
        try (java.util.stream.Stream<Path> walk = Files.walk(Paths.get(inDir))) {
            List<Path> filesList = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            int i = 0;
            SignatureThread[] threads = new SignatureThread[filesList.size()];
            for (Path p : filesList) {
                // These three fields tell the next SignatureThread which file to handle, so they
                // must be set before it starts.
                fileData = p.toFile().getPath();
                fileName = p.toFile().getName();
                pathTo = outDir;
                threads[i] = new SignatureThread(this, abonents);
                threads[i].start();
                // Joining each thread before the next loop turn keeps the shared fields fixed
                // while that thread reads them. Files are therefore handled one after another, and
                // a stored thread error stops the loop at that file.
                threads[i].join();
                if (threads[i].getError() != null) {
                    throw threads[i].getError();
                }
                i++;
            }
        } catch (Throwable ex) {
            throw new EncryptionException(ex);
        }
    }

    /**
     * Runs the same per-file steps as the multithreaded variant, but on the calling thread. It
     * makes a detached signature outDir/name.ca over the original file, then GZIPs the original
     * into a temp file that is encrypted to outDir/name.
     */
    public void signAndEncryptFiles(String inDir, String outDir, String[] abonents) throws EncryptionException {
        try (java.util.stream.Stream<Path> walk = Files.walk(Paths.get(inDir))) {
            List<Path> filesList = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            // Создаем подписи для всех файлов каталога
            for (Path p : filesList) {
                String plainDataFile = p.toFile().getPath();
                String fileName = p.toFile().getName();
                // создаем подпись на файле
                Path signFilePath = Path.of(outDir, fileName + ".ca");
                // The signature is taken over the plain, uncompressed input, not over the
                // encrypted output.
                int res = getIface().VCERT_StrSignFile(getSignParam(), plainDataFile,
                        null, signFilePath.toString());
                if (res != 0) {
                    log.error("Ошибка подписи " + plainDataFile + " : "
                            + getIface().VCERT_GetErrorText(res));
                    // A signing failure is logged and ends the whole run with an
                    // exception. Files already processed keep their outputs, and later files are
                    // skipped.
                    throw new SignException("Ошибка подписи " + plainDataFile + " : "
                            + getIface().VCERT_GetErrorText(res));
                }
                /* compress data file */
                Path tmpFilePath = Path.of(outDir, "tmp_" + fileName);
                // The encrypted output keeps only the input's file name, so nested directories
                // under inDir are flattened into outDir.
                Path encFilePath = Path.of(outDir, fileName);
                try {
                    compress(plainDataFile, tmpFilePath.toString());
                    /* шифровать сертификатом контрагента */
                    encryptFileGostR34(tmpFilePath.toString(), encFilePath.toString(), abonents);
                } finally {
                    // The temp file is removed whether compression and encryption succeed or
                    // throw.
                    Files.deleteIfExists(tmpFilePath);
                }
            }
        } catch (Throwable ex) {
            throw new EncryptionException(ex);
        }
    }

    public LocalIface.certificate_t[] getAllCertificates() throws InitException, CertificateSearchException {
        return getCertificate(null);
    }

    /**
     * Returns an empty array for a null or empty subject list and skips null entries. Each subject
     * runs its own store search, and the results are concatenated in subject order without
     * removing duplicates.
     */
    public LocalIface.certificate_t[] getCertificatesBySubjects(String[] subjects)
            throws InitException, CertificateSearchException {
        List<LocalIface.certificate_t> foundCertsList = new ArrayList<>();
        if (subjects == null || subjects.length == 0)
            return new LocalIface.certificate_t[0];
        for (String subj : subjects) {
            if (subj != null) {
                Collections.addAll(foundCertsList, getCertificate(subj));
            }
        }

        log.info("Найденные сертификаты:");
        for (LocalIface.certificate_t f : foundCertsList) {
            log.info(f.keyId + ": " + f.subject);
        }
        return foundCertsList.toArray(new LocalIface.certificate_t[0]);
    }

    /**
     * Searches the store for key-agreement certificates, optionally narrowed by subject. A null
     * subject returns all of them, which getAllCertificates relies on.
     */
    private LocalIface.certificate_t[] getCertificate(String subject) throws CertificateSearchException, InitException {
        /* функция отыскания сертификата */
        LocalIface.find_param_t fp;
        LocalIface.find_result_t fr;

        fp = new LocalIface.find_param_t();
        fr = new LocalIface.find_result_t();
        if (initResult != 0) {
            throw new InitException(SIGNATURE_INIT_NOT_COMPLETED);
        }
        fp.info = LocalIface.FIELD_ALL; // все данные по сертификату
        // Both branches build the same template. The subject branch also sets the subject and adds
        // FIELD_SUBJECT to fields.
        if (subject != null) { // выбор сертификата по субъекту
            fp.certTemplate = new LocalIface.certificate_t();
            fp.certTemplate.fields = LocalIface.FIELD_KEYUSAGE;
            fp.certTemplate.keyUsage = LocalIface.KEYUSAGE_KEY_AGREEMENT;
            fp.certTemplate.subject = subject; // наименование субъекта
            fp.certTemplate.fields |= LocalIface.FIELD_SUBJECT;
        } else {
            fp.certTemplate = new LocalIface.certificate_t();
            fp.certTemplate.fields = LocalIface.FIELD_KEYUSAGE;
            fp.certTemplate.keyUsage = LocalIface.KEYUSAGE_KEY_AGREEMENT;
        }
        // вызов функции отыскания сертификата по шаблону
        res = iface.VCERT_FindCert(fp, fr);
        if (res != 0) { // если произошла ошибка, бросаем исключение
            throw new CertificateSearchException("Ошибка при поиске сертификатов в справочнике : " + iface.VCERT_GetErrorText(res));
        }
        // Returns the array the search placed in fr.certs.
        return fr.certs;
    }

    /**
     * функция отыскания рабочего сертификата
     *
     * @return первый найденный сертификат
     */
    public LocalIface.certificate_t getMyCert() throws CertificateSearchException, InitException {
        LocalIface.find_param_t fp;
        LocalIface.find_result_t fr = new LocalIface.find_result_t();
        fp = new LocalIface.find_param_t();
        if (initResult != 0) {
            throw new InitException(SIGNATURE_INIT_NOT_COMPLETED);
        }
        // FLAG_FIND_MY is what separates this search from getCertificate. Only the first certificate
        // found is returned.
        fp.flag = LocalIface.FLAG_FIND_MY;
        fp.info = LocalIface.FIELD_ALL; // все данные по сертификату
        fp.certTemplate = new LocalIface.certificate_t();
        fp.certTemplate.fields = LocalIface.FIELD_KEYUSAGE;
        fp.certTemplate.keyUsage = LocalIface.KEYUSAGE_KEY_AGREEMENT;
        // The result goes to a local variable, so res is not updated by this search.
        int result = iface.VCERT_FindCert(fp, fr);
        if (result != 0) { // если произошла ошибка, бросаем исключение
            throw new CertificateSearchException("Ошибка при поиске личного сертификата : "
                    + iface.VCERT_GetErrorText(result));
        }
        return fr.certs[0];
    }

    /**
     * Шифрование файла
     *
     * @param fileIn    имя полученного файла
     * @param fileOut   имя зашифрованного
     * @param abonents контрагент получатель
     */
    public void encryptFile(String fileIn, String fileOut, String[] abonents)
            throws InitException, CertificateSearchException, CertificateNotFoundException, EncryptionException {
        LocalIface.encrypt_param_t encryptParam = new LocalIface.encrypt_param_t();
        if (initResult != 0) {
            throw new InitException(SIGNATURE_INIT_NOT_COMPLETED);
        }
        /* выбор сертификата для шифрования */
        log.info("выбор сертификата для шифрования");
        // Recipients are resolved by subject. With null or empty abonents the list is empty, and
        // CertificateNotFoundException is raised before any native encryption call.
        LocalIface.certificate_t[] foundCerts = getCertificatesBySubjects(abonents);
        if (foundCerts.length == 0) {
            throw new CertificateNotFoundException("Справочник сертификатов не найден");
        }
        // The receivers get a clone of the found array and receiver_num gets its length; no own
        // certificate is attached.
        encryptParam.receivers = foundCerts.clone();
        encryptParam.receiver_num = foundCerts.length;
        encryptParam.mycert = null;
        encryptParam.flag = 5;
        res = iface.VCERT_EncryptFile(encryptParam, fileIn, fileOut);
        if (res != 0) {
            throw new EncryptionException("Ошибка при зашифровании файла : " + iface.VCERT_GetErrorText(res));
        }
    }

    /**
     * Шифрование файла в формате CMS
     *
     * @param fileIn  имя полученного файла
     * @param fileOut имя зашифрованного
     */
    public void encryptFileGostR34(String fileIn, String fileOut, String[] abonents) throws InitException, CertificateSearchException, EncryptionException, CertificateNotFoundException {
        if (initResult != 0) {
            throw new InitException(SIGNATURE_INIT_NOT_COMPLETED);
        }
        LocalIface.encrypt_param_t encryptParam = new LocalIface.encrypt_param_t();
        /* выбор сертификата контрагента для шифрования */
        LocalIface.certificate_t[] foundCerts = getCertificatesBySubjects(abonents);
        if (foundCerts.length == 0) {
            throw new CertificateNotFoundException("Справочник сертификатов не найден");
        }
        encryptParam.receivers = foundCerts.clone();
        encryptParam.receiver_num = foundCerts.length;
        // Recipient selection matches encryptFile; only the native CMS block call and its flag
        // value differ.
        encryptParam.flag = 786436;
        res = iface.VCERT_CmsBlkEncryptFile(encryptParam, fileIn, fileOut);
        if (res != 0) // если произошла ошибка, бросаем исключение
        {
            throw new EncryptionException("Ошибка при зашифровании файла : " + iface.VCERT_GetErrorText(res));
        }
    }

    /**
     * Расшифровывание файла
     *
     * @param inFile  имя зашифрованного файла
     * @param fileOut имя расшифрованного
     */
    public void decryptFile(String inFile, String fileOut) throws DecryptionException, InitException {
        if (initResult != 0) {
            throw new InitException(SIGNATURE_INIT_NOT_COMPLETED);
        }
        LocalIface.decrypt_result_t decryptResult = new LocalIface.decrypt_result_t();
        // Uses the decrypt parameters set in the constructor; the decrypt result object is filled
        // but not returned.
        res = iface.VCERT_DecryptFile(decryptParam, inFile, fileOut, decryptResult);
        if (res != 0) { // если произошла ошибка, бросаем исключение
            throw new DecryptionException("Ошибка при расшифровке файла : " + iface.VCERT_GetErrorText(res));
        }
    }

    /**
     * Отсоединение подписи
     *
     * @param fileIn    имя подписанного файла
     * @param fileData  имя файла данных
     * @param fileSign  имя отсоединенной подписи
     */
    public void detachSignFile(String fileIn, String fileData, String fileSign) throws InitException, DetachSignException {
        if (initResult != 0) {
            throw new InitException(SIGNATURE_INIT_NOT_COMPLETED);
        }
        // Splits a signed file into a data file and a separate signature file in one native call.
        res = iface.VCERT_DetachSignFile(fileIn, fileData, fileSign);
        if (res != 0) { // если произошла ошибка, бросаем исключение
            throw new DetachSignException("Ошибка при отсоединении ЭП от подписанного файла : " +
                    iface.VCERT_GetErrorText(res));
        }

    }

    /**
     * Сжатие файла GZIP
     *
     * @param fileData имя исходного файла
     * @param fileOut  имя заархивированного
     * @throws IOException при ошибках чтения/записи
     */
    public void compress(String fileData, String fileOut) throws IOException {
        // Streams close in reverse order, so the GZIP stream is finished and its trailer written
        // before the file stream is released. An empty input still yields a GZIP file with no
        // content.
        try (FileInputStream fis = new FileInputStream(fileData);
             FileOutputStream fos = new FileOutputStream(fileOut);
             GZIPOutputStream gzipOS = new GZIPOutputStream(fos)) {
            // Copies in reads of up to 1024 bytes; for example, a 2500-byte file goes through
            // reads of 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                gzipOS.write(buffer, 0, len);
            }
        }
    }

    /**
     * Проверка подписи
     *
     * @param fileData имя проверяемого файла
     * @param fileSign имя файла с подписью
     */
    public LocalIface.sign_status_t checkFileCA(String fileData, String fileSign) throws InitException, SignException {
        LocalIface.verify_param_t v = new LocalIface.verify_param_t();
        LocalIface.verify_result_t vr = new LocalIface.verify_result_t();
        if (initResult != 0) {
            throw new InitException(SIGNATURE_INIT_NOT_COMPLETED);
        }
        v.flag = 3;
        v.info = LocalIface.FIELD_ALL; // все данные по сертификату
        res = iface.VCERT_VerifyFile(v, fileData, fileSign, "", vr);
        if (res == 0) { // недействительная подпись - тоже ошибка
            // On a successful call, res is replaced by the first signature's status, so the single
            // check below covers both failures; only signs[0] is examined.
            res = vr.signs[0].status;
        }
        if (res != 0) { // если произошла ошибка, бросаем исключение
            throw new SignException("Ошибка проверки кода аутентификации : " + iface.VCERT_GetErrorText(res));
        }
        return vr.signs[0];
    }

    /**
     * Инициализация СКЗИ по профилю из реестра с PIN-кодом ключа
     */
    public void initByProfileNameEx(String profileName, String pinCode) {
        // Works like initByProfileName but uses the extended call, so a PIN can be passed; the
        // single-argument overload passes null.
        LocalIface.local_param_t localParam = new LocalIface.local_param_t();
        localParam.flag = LocalIface.FLAG_INIT_REGISTRY;
        localParam.pse = profileName;
        localParam.pincode = pinCode;
        initResult = iface.VCERT_InitializeEx(LocalIface.CRYPT_LOCAL, localParam);
        // The missing-profile code is tested before the generic check; otherwise it would surface
        // as a plain InitException.
        if (initResult == LocalIface.VCERT_E_OPEN_PROFILES_KEY) {
            throw new SignaturaProfileNotFoundException("Профиль Сигнатуры " + profileName + " не найден");
        }
        if (initResult != 0) {
            throw new InitException("Ошибка при инициализации СКАД Сигнатура: " + iface.VCERT_GetErrorText(initResult));
        }
    }

    public void initByProfileNameEx(String profileName) {
        initByProfileNameEx(profileName, null);
    }

    /**
     * Shared guard used by the methods below instead of an inline check.
     */
    public void initCheck() {
        if (initResult != 0) {
            throw new InitException(SIGNATURE_INIT_NOT_COMPLETED);
        }
    }

    public LocalIface.certificate_t getWorkCertificate() throws CertificateSearchException {
        return getMyCert();
    }

    /**
     * Сертификаты справочника, действующие на текущий момент
     */
    public List<CertificateDto> getAllActiveCertificates() throws CertificateSearchException {
        // now is in seconds since the epoch and both bounds are inclusive. For example, with now =
        // 1000, a certificate with notBeforeEx 900 and notAfterEx 1000 is kept, while one with
        // notAfterEx 999 is dropped.
        long now = System.currentTimeMillis() / 1000;
        List<CertificateDto> list = new ArrayList<>();
        for (LocalIface.certificate_t cert : getAllCertificates()) {
            if (cert.notBeforeEx <= now && now <= cert.notAfterEx) {
                list.add(SignaturaUtils.convertCertToDto(cert));
            }
        }
        return list;
    }

    public Set<String> getAllUniqueSubjects() throws CertificateSearchException {
        // LinkedHashSet drops repeated subjects and keeps the order in which they were first seen.
        Set<String> subjects = new LinkedHashSet<>();
        for (LocalIface.certificate_t cert : getAllCertificates()) {
            subjects.add(cert.subject);
        }
        return subjects;
    }

    /**
     * Совмещенная (присоединенная) подпись файла
     */
    public void signFileAtt(String fileIn, String fileOut) throws SignException {
        initCheck();
        // Writes the data and the signature together into fileOut, unlike signFile.
        res = iface.VCERT_CmsBlkAttSignFile(signParam, fileIn, fileOut);
        if (res != 0) {
            throw new SignException("Ошибка при вычислении ЭП файла : " + iface.VCERT_GetErrorText(res));
        }
    }

    /**
     * Проверка отсоединенной подписи; недействительная подпись - исключение
     */
    public LocalIface.sign_status_t verifyFile(String fileData, String fileSign) throws SignException {
        initCheck();
        LocalIface.verify_param_t v = new LocalIface.verify_param_t();
        LocalIface.verify_result_t vr = new LocalIface.verify_result_t();
        v.info = LocalIface.FIELD_ALL;
        // In this native call the signature file comes before the data file, the reverse of this
        // method's parameter order.
        res = iface.VCERT_CmsBlkDetVerifyFile(v, fileSign, null, fileData, vr);
        // A successful call that reports no signatures is treated as a failure as well.
        if (res != 0 || vr.sign_num == 0) {
            throw new SignException("Ошибка проверки ЭП : " + iface.VCERT_GetErrorText(res));
        }
        // Only the first signature's status is checked and returned.
        if (vr.signs[0].status != 0) {
            throw new SignException("ЭП не подтверждена: " + iface.VCERT_GetErrorText(vr.signs[0].status));
        }
        return vr.signs[0];
    }

    /**
     * Проверка отсоединенной подписи; недействительная подпись - исключение
     */
    public void verifyFileBlkDet(String fileData, String fileSign) throws SignException {
        // Runs the same check but discards the status; returning normally means the first
        // signature was confirmed.
        verifyFile(fileData, fileSign);
    }

    /**
     * Проверка совмещенной подписи; fileOut получает данные без подписи (deleteSig) или подписанный файл
     */
    public LocalIface.sign_status_t cmsBlkAttVerifyFile(String fileIn, String fileOut, boolean deleteSig) throws SignException {
        initCheck();
        LocalIface.verify_param_t v = new LocalIface.verify_param_t();
        LocalIface.verify_result_t vr = new LocalIface.verify_result_t();
        // With deleteSig set, fileOut receives the data without the signature.
        v.flag = deleteSig ? LocalIface.FLAG_VERIFY_DELSIGN : 0;
        v.info = LocalIface.FIELD_ALL;
        res = iface.VCERT_CmsBlkAttVerifyFile(v, fileIn, fileOut, vr);
        // Unlike verifyFile, this method does not check the signature status; verifyFileBlkAtt
        // adds that check.
        if (res != 0 || vr.sign_num == 0) {
            throw new SignException("Ошибка проверки ЭП : " + iface.VCERT_GetErrorText(res));
        }
        return vr.signs[0];
    }

    public void verifyFileBlkAtt(String fileIn, String fileOut, boolean deleteSig) throws SignException {
        LocalIface.sign_status_t status = cmsBlkAttVerifyFile(fileIn, fileOut, deleteSig);
        if (status.status != 0) {
            throw new SignException("ЭП не подтверждена: " + iface.VCERT_GetErrorText(status.status));
        }
    }

    public void encryptFileBlkGostR34BySubjects(String fileIn, String fileOut, String[] abonents)
            throws CertificateSearchException, EncryptionException, CertificateNotFoundException {
        // Delegates directly to encryptFileGostR34.
        encryptFileGostR34(fileIn, fileOut, abonents);
    }

    /**
     * Издатели и серийные номера сертификатов получателей зашифрованного сообщения
     */
    public List<CmsCertidDto> getRecipientsOfEncryptedData(String encryptedFile) throws DecryptionException {
        initCheck();
        LocalIface.cms_msginf_t info = new LocalIface.cms_msginf_t();
        // Reads the CMS message info of the encrypted file without decrypting it.
        res = iface.VCERT_CmsBlkMsgInfFile(encryptedFile, info, 0);
        if (res != 0) {
            throw new DecryptionException("Ошибка при разборе зашифрованных данных : " + iface.VCERT_GetErrorText(res));
        }
        List<CmsCertidDto> list = new ArrayList<>();
        // Builds one DTO per recipient, copying the recipient identifier fields; recipient_num
        // bounds the loop.
        for (int i = 0; i < info.recipient_num; i++) {
            LocalIface.cms_certid_t id = info.recipients[i].recipientId;
            CmsCertidDto dto = new CmsCertidDto();
            dto.setType(id.type);
            dto.setIssuer(id.issuer);
            dto.setSerialNum(id.serialNum);
            dto.setCertHash(id.certHash);
            dto.setSubjKeyId(id.subjKeyId);
            list.add(dto);
        }
        return list;
    }

    /**
     * Подпись (совмещенная или отсоединенная .ca) и шифрование (со сжатием GZIP) каждого файла каталога;
     * encFirst - сначала шифрование, затем подпись
     */
    public void signAndEncryptFiles(String inDir, String outDir, String[] abonents, boolean sign, boolean sigAtt,
                                    boolean encFirst) throws EncryptionException {
        // Each regular file under inDir is first copied to outDir under its bare name. Every later
        // step rewrites that copy in place, using tmp_<name> as scratch.
        try (java.util.stream.Stream<Path> files = Files.walk(Paths.get(inDir))) {
            for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path out = Path.of(outDir, p.getFileName().toString());
                Path tmp = Path.of(outDir, "tmp_" + p.getFileName());
                try {
                    Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
                    // With encFirst true, the copy is compressed and encrypted and then the
                    // ciphertext is signed. With encFirst false, signing comes first, so an
                    // attached signature ends up inside the encrypted file.
                    if (encFirst) {
                        compress(out.toString(), tmp.toString());
                        encryptFileGostR34(tmp.toString(), out.toString(), abonents);
                    }
                    if (sign && sigAtt) {
                        // The attached signature is written to tmp and then moved over out; after
                        // the move tmp no longer exists, so the later compression step can reuse
                        // the name.
                        signFileAtt(out.toString(), tmp.toString());
                        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
                    } else if (sign) {
                        // The detached signature is written next to the copy as <name>.ca and is
                        // not encrypted.
                        signFile(out.toString(), out + ".ca");
                    }
                    // Example with sign true, sigAtt false, encFirst false on a.txt: out/a.txt is
                    // copied, out/a.txt.ca is signed over the plain copy, tmp_a.txt gets its GZIP,
                    // out/a.txt is replaced by the ciphertext, and then tmp is deleted.
                    if (!encFirst) {
                        compress(out.toString(), tmp.toString());
                        encryptFileGostR34(tmp.toString(), out.toString(), abonents);
                    }
                } finally {
                    // tmp is removed after every file, whether or not a step failed.
                    Files.deleteIfExists(tmp);
                }
            }
        } catch (Exception ex) {
            // Any exception stops the batch; files already written stay in outDir.
            throw new EncryptionException(ex.getMessage(), ex);
        }
    }
}
