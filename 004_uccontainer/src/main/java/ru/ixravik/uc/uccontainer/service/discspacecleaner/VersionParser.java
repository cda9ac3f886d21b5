package ru.ixravik.uc.uccontainer.service.discspacecleaner;

import java.util.Optional;

/**
 * Разбор версии из имени файла в папке загрузок.
 */
public interface VersionParser {

    /** Относится ли файл этой папки к разбираемому виду. */
    boolean supports(String folderName, String fileName);

    /** Версия из имени файла, если имя подходит под шаблон. */
    Optional<String> parseVersion(String fileName);

    String getType();
}
