/*
 * Contract for turning Base64 ciphertext, read from a file or passed as a string, into a decrypted
 * file at filePath using two certificate paths.
 */
package ru.ixravik.uc.skzi.service;

import java.nio.file.Path;

import ru.ixravik.uc.skzi.model.Result;

/**
 * Интерфейс работы с расшифровкой
 */
public interface DecryptionService {

    Result decryptBase64File(String inFile, String filePath, Path personalCertPath, Path publicCertPath);

    Result decryptBase64StrToFile(String enctyptedText, String filePath, Path personalCertPath, Path publicCertPath);
}
