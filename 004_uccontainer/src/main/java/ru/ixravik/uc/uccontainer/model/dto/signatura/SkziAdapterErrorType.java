package ru.ixravik.uc.uccontainer.model.dto.signatura;

/**
 * Renaming a constant changes what name() and valueOf() use, and reordering constants changes
 * ordinal().
 */
public enum SkziAdapterErrorType {
    //todo уточнить набор типов ошибок
    PROFILE_NOT_FOUND, //профиль ЕСПП не найден
    INVALID_PIN,
    TOKEN_NOT_PRESENT, //не подключен токен
    CRYPTO_PROVIDER_MISSING, //не установлено средство криптографической защиты информации (КриптоПро, Сигнатура, Валида...)
    KEY_EXPIRED, //закончился срок действия токена/ключа доступа
    CERT_EXPIRED, //закончился срок действия сертификата
    HARDWARE_ERROR, //ошибка оборудования
    INTERNAL_ERROR, //внутренняя ошибка
    ;
}
