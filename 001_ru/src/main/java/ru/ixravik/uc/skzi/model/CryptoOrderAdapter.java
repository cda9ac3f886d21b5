package ru.ixravik.uc.skzi.model;

import java.util.List;

import lombok.Data;

/**
 * Класс с основной информацией о криптообработке файла
 */
@Data
public class CryptoOrderAdapter {
    private String profileName; //путь до папки
    private String pinCode;
    private String fileName; // путь до файла
    private CryptOperEnum cryptOperEnum;
    private String skzi;
    private String keyName; //алиас
    private List<String> recipientsCertificates; //пути до(массив) сертификатов получателей файлов
    private String newEncryptedName;
    private boolean gzip;
}
