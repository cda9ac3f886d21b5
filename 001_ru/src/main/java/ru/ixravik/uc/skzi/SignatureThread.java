/*
 * Signs, compresses and encrypts one file on its own thread. It takes the file path, name and
 * output directory from the given Signature at the moment run executes, so the caller must keep
 * those fields unchanged until the thread ends. Failures are stored instead of being thrown out of
 * run, and getError is meant to be read after join.
 */
package ru.ixravik.uc.skzi;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.skzi.exceptions.SignException;

public class SignatureThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(SignatureThread.class);
    private Signature signature;
    private String[] abonents;
    /**
     * Holds the failure from run, or null on success. The caller reads it after join, which makes
     * the write visible.
     */
    private Exception error;

    public SignatureThread(Signature signature, String[] abonents) {
        this.signature = signature;
        this.abonents = abonents;
    }

    public Exception getError() {
        return error;
    }

    @Override
    public void run() {
        try {
            // The paths are read from the shared Signature on each use, so they reflect its fields
            // at that moment.
            Path caFilePath = Path.of(signature.getPathTo(), signature.getFileName() + ".ca");
            // The detached signature outDir/name.ca is made over the original input file.
            int res = signature.getIface().VCERT_StrSignFile(signature.getSignParam(), signature.getFileData(), null,
                    caFilePath.toString());
            if (res != 0) {
                log.error("Ошибка подписи " + signature.getFileData() + " : "
                        + signature.getIface().VCERT_GetErrorText(res));
                error = new SignException("Ошибка подписи " + signature.getFileData() + " : "
                        + signature.getIface().VCERT_GetErrorText(res));
                // On a signing failure the exception is stored, and run returns without
                // compressing or encrypting.
                return;
            }
            /* compress data file */
            Path tmpFilePath = Path.of(signature.getPathTo(), "tmp_" + signature.getFileName());
            try {
                // The original file is compressed to tmp_<name> in outDir, and the ciphertext is
                // written to outDir/<name>.
                signature.compress(signature.getFileData(), tmpFilePath.toString());
                Path encFilePath = Path.of(signature.getPathTo(), signature.getFileName());
                /* шифровать сертификатом контрагента */
                signature.encryptFileGostR34(tmpFilePath.toString(), encFilePath.toString(), abonents);
            } finally {
                // The temp file is deleted even if compression or encryption throws; a deletion
                // failure is caught below like any other error.
                Files.deleteIfExists(tmpFilePath);
            }
        } catch (Exception e) {
            // Any exception is logged and stored rather than propagated, since the caller only
            // sees it through getError.
            log.error("Возникла ошибка при многопоточном шифровании.", e);
            error = e;
        }
    }
}
