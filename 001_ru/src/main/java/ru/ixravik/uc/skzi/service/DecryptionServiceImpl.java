/*
 * Decrypts Base64-encoded, encrypted, gzip-compressed data into filePath. The pipeline is:
 * Base64-decode into a temp file, initialise Signature from the two certificate paths, decrypt
 * into a second temp file, then gunzip into the target. Both public methods follow this pipeline
 * and differ only in the Base64 source and decoder. Each call uses its own Signature, which is
 * uninitialised in finally, and both temp files are removed whatever the outcome. The Result code
 * is 0 on success and 1 on any caught failure.
 */
package ru.ixravik.uc.skzi.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.skzi.Signature;
import ru.ixravik.uc.skzi.exceptions.CertificateSearchException;
import ru.ixravik.uc.skzi.exceptions.DecryptionException;
import ru.ixravik.uc.skzi.exceptions.InitException;
import ru.ixravik.uc.skzi.exceptions.UninitException;
import ru.ixravik.uc.skzi.model.Result;
import ru.ixravik.uc.skzi.utils.Utils;

/**
 * Сервис реализации расшифровки
 */
@Service
public class DecryptionServiceImpl implements DecryptionService {

    private static final Logger log = LoggerFactory.getLogger(DecryptionServiceImpl.class);

    @Override
    public Result decryptBase64File(String inFile, String filePath, Path personalCertPath, Path publicCertPath) {
        Signature signature = new Signature();
        Path decodedFile = null;
        Path decryptedFile = null;
        try {
            // The temp file goes in the default temp directory under a random UUID prefix; the
            // null suffix makes Files use ".tmp".
            decodedFile = Files.createTempFile(UUID.randomUUID().toString(), null);
            // The MIME decoder skips line separators, so a Base64 file wrapped into lines still
            // decodes.
            Files.write(decodedFile, Base64.getMimeDecoder().decode(Files.readAllBytes(Paths.get(inFile))));
            decryptedFile = Files.createTempFile(UUID.randomUUID().toString(), null);
            // Initialisation runs after both temp files exist, so if it fails, finally can still
            // delete them.
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());
            signature.decryptFile(decodedFile.toString(), decryptedFile.toString());
            // The decrypted bytes must be gzip data; only this step writes to filePath.
            Utils.decompressGzip(decryptedFile, Paths.get(filePath));
            // Deleting here on success leaves deleteTemp in finally with nothing to do, because
            // deleteIfExists simply returns false for a missing file.
            Files.deleteIfExists(decodedFile);
            Files.deleteIfExists(decryptedFile);
        } catch (InitException | CertificateSearchException | DecryptionException | IOException e) {
            log.error("Ошибка при расшифровке файла.", e);
            return new Result(1, "Ошибка при расшифровке файла.");
        } finally {
            try {
                // unInit runs even when initByCertFiles threw or was never reached; its exception
                // is logged without the stack trace.
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации.");
            }
            deleteTemp(decodedFile);
            deleteTemp(decryptedFile);
        }
        return new Result(0, "Файл успешно расшифрован.");
    }

    @Override
    public Result decryptBase64StrToFile(String enctyptedText, String filePath, Path personalCertPath, Path publicCertPath) {
        Signature signature = new Signature();
        Path decodedFile = null;
        Path decryptedFile = null;
        try {
            decodedFile = Files.createTempFile(UUID.randomUUID().toString(), null);
            // The basic decoder rejects line breaks and invalid characters with
            // IllegalArgumentException, which is not among the caught types, so it leaves the
            // method after finally has run.
            Files.write(decodedFile, Base64.getDecoder().decode(enctyptedText));
            decryptedFile = Files.createTempFile(UUID.randomUUID().toString(), null);
            signature.initByCertFiles(personalCertPath.toString(), publicCertPath.toString());
            signature.decryptFile(decodedFile.toString(), decryptedFile.toString());
            Utils.decompressGzip(decryptedFile, Paths.get(filePath));
            Files.deleteIfExists(decodedFile);
            Files.deleteIfExists(decryptedFile);
        } catch (InitException | CertificateSearchException | DecryptionException | IOException e) {
            log.error("Ошибка при расшифровке файла.", e);
            return new Result(1, "Ошибка при расшифровке файла.");
        } finally {
            try {
                signature.unInit();
            } catch (UninitException e) {
                log.error("Ошибка при анинициализации.");
            }
            deleteTemp(decodedFile);
            deleteTemp(decryptedFile);
        }
        return new Result(0, "Файл успешно расшифрован.");
    }

    /**
     * The path is null when createTempFile failed before assignment. An IOException is only
     * logged, so the second file is still cleaned up and the Result already chosen is kept.
     */
    private static void deleteTemp(Path file) {
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.error("Ошибка при удалении временного файла.", e);
        }
    }
}
