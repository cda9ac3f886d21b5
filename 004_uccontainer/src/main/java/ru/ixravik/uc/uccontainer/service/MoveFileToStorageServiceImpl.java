/*
 * Copies a received package file into its own storage subdirectory, grouped under TpkgIn by
 * receive method and named from the creation time and the file's base name. It returns that
 * subdirectory relative to the storage root, not the file's full path.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Service;

/**
 * Входящие упаковки хранятся в каталогах TpkgIn/способ приема/дата_время_имя файла.
 */
@Service
public class MoveFileToStorageServiceImpl implements MoveFileToStorageService {

    private static final String TPKG_IN = "TpkgIn";
    /**
     * Uses no colons or spaces, so the time can appear in a directory name.
     */
    private static final DateTimeFormatter DIR_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private final AppSettingsService appSettingsService;

    public MoveFileToStorageServiceImpl(AppSettingsService appSettingsService) {
        this.appSettingsService = appSettingsService;
    }

    @Override
    public Path copyTpkgInToStorage(Path file, LocalDateTime dateTimeCreate, String receiveMethod) throws IOException {
        // A missing creation time falls back to the moment of copying.
        LocalDateTime time = dateTimeCreate == null ? LocalDateTime.now() : dateTimeCreate;
        // Only the base name goes into the directory name. For example, pkg.zip gives a directory
        // whose name ends in "_pkg", while the file inside keeps the name pkg.zip.
        Path relatedDir = Path.of(TPKG_IN, receiveMethod,
                time.format(DIR_TIME) + "_" + FilenameUtils.getBaseName(file.getFileName().toString()));
        Path dir = appSettingsService.getStoragePath().resolve(relatedDir);
        // createDirectories succeeds even when the directory already exists.
        Files.createDirectories(dir);
        // Two files with the same base name and the same time, to the second, share a directory,
        // and the later copy replaces the earlier one.
        Files.copy(file, dir.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        return relatedDir;
    }
}
