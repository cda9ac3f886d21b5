/*
 * Saves uploaded multipart files under their original names in a target directory. The directory
 * is created first, and an existing file of the same name is replaced. storePakArch and
 * storeSprArch only pick the directory from ConfigProperties and pass the file to storeFile. Names
 * that are empty or contain '..' or '/' are rejected, and I/O failures become
 * FileStorageException.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.FileStorageException;

@Service
public class FileStorageServiceImpl implements FileStorageService {

    private final ConfigProperties configProperties;

    public FileStorageServiceImpl(ConfigProperties configProperties) {
        this.configProperties = configProperties;
    }

    @Override
    public Path storeFile(MultipartFile file, Path dir) throws FileStorageException {
        // A null original name becomes empty text and is rejected below. cleanPath turns
        // backslashes into slashes, so a\b.zip becomes a/b.zip and fails the '/' check.
        String fileName = StringUtils.cleanPath(file.getOriginalFilename() == null ? "" : file.getOriginalFilename());
        if (fileName.isEmpty() || fileName.contains("..") || fileName.contains("/")) {
            throw new FileStorageException("Недопустимое имя файла: " + fileName);
        }
        try (InputStream in = file.getInputStream()) {
            // The directory is created inside the try, so a failure there is also reported as
            // FileStorageException.
            Files.createDirectories(dir);
            Path target = dir.resolve(fileName);
            // REPLACE_EXISTING overwrites a file already stored under the same name instead of
            // failing.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException e) {
            throw new FileStorageException("Не удалось сохранить файл " + fileName, e);
        }
    }

    @Override
    public Path storePakArch(MultipartFile file) throws FileStorageException {
        // The configured text is turned into a Path, and the file lands directly in that
        // directory.
        return storeFile(file, Path.of(configProperties.getPakMetaUploadPath()));
    }

    @Override
    public Path storeSprArch(MultipartFile file) throws FileStorageException {
        return storeFile(file, Path.of(configProperties.getNsiUploadPath()));
    }
}
