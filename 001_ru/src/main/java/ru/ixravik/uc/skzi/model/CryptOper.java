/*
 * Mutable record of one cryptographic operation, with accessors, equals and hashCode generated by
 * Lombok @Data. Its fields fall into two groups. The request side holds the operation kind,
 * profile or local key store settings, PIN, recipients, flags and input paths. The outcome side
 * holds done, resultCode, resultMsg and resultFile.
 */
package ru.ixravik.uc.skzi.model;

import java.nio.file.Path;

import lombok.Data;

/**
 * Описание криптографической операции
 */
@Data
public class CryptOper {

    private String guid;

    private CryptOperEnum operName;

    // Параметры
    private boolean useSignaturaProfile;
    private String  profileName;
    private String  localGdbm;
    private String  localPse;
    private String  pinCode;
    private String[] abonents;
    private boolean gzip;
    private boolean sign;
    private boolean   sigAtt; //подписать под шапку
    private boolean   encFirst;

    private Path file;
    private Path file2; //для проверки внешней подписи
    private boolean   done;
    private int     resultCode;
    private String  resultMsg;
    private Path resultFile;

}
