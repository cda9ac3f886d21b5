package ru.ixravik.uc.uccontainer.service;

import java.nio.file.Path;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.FileStorageException;

/**
 * Сохранение загруженных через интерфейс файлов на диск.
 */
public interface FileStorageService {

    /** Сохраняет файл в каталог под его исходным именем и возвращает путь к нему. */
    Path storeFile(MultipartFile file, Path dir) throws FileStorageException;

    /** Архив пакета метаданных - в каталог загрузки метаданных. */
    Path storePakArch(MultipartFile file) throws FileStorageException;

    /** Архив справочника - в каталог загрузки справочников. */
    Path storeSprArch(MultipartFile file) throws FileStorageException;
}
