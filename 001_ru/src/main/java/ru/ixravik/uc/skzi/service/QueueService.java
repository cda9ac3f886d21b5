package ru.ixravik.uc.skzi.service;

import org.springframework.http.ResponseEntity;

import ru.ixravik.uc.skzi.model.CryptOperEnum;

public interface QueueService {
    void addOper(String profile, CryptOperEnum operation, String certificate, String pin, boolean toArchive, String input,
                 String out, String option, String toLog);

    void addOper(String profile, CryptOperEnum operation, String certificate, String pin, boolean toArchive, String input,
                 String out, String option, String[] recipientsArray, boolean on_array, String toLog);

    /**
     * In this overload the fifth argument is encryptedDataFilesByOneCert and toArchive moves near
     * the end. Arguments copied from the other overloads must be reordered, because mixed-up
     * booleans still compile.
     */
    void addOper(String profile, CryptOperEnum operation, String certificate, String pin, boolean encryptedDataFilesByOneCert, String input,
                 String encrypt, String option, String[] recipientsArray, boolean on_array, boolean useOpenData, boolean toArchive,
                 String toLog);

    ResponseEntity<byte[]> getResultRE(String clientId);
}
