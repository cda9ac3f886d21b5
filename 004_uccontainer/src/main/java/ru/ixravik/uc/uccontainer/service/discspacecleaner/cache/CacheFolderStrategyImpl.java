/*
 * Deletes the regular files directly inside a project's .cache directory under the configured
 * download path and reports how many were removed and how many bytes they held. supports accepts
 * names ending in "/.cache"; cleanup takes the first segment of the name as the project folder and
 * returns a failed result, not an exception, when the name format or the directory is wrong.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.cache;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.discspacecleaner.CleanupResult;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.FolderCleanupStrategy;

@Component
public class CacheFolderStrategyImpl implements FolderCleanupStrategy {
    private static final Logger log = LoggerFactory.getLogger(CacheFolderStrategyImpl.class);
    private final ConfigProperties appConfig;

    public CacheFolderStrategyImpl(ConfigProperties appConfig) {
        this.appConfig = appConfig;
    }

    @Override
    public boolean supports(String folderName) {
        // Поддерживаем папки, которые заканчиваются на .cache
        return folderName != null && folderName.endsWith("/.cache");
    }

    @Override
    public CleanupResult cleanup(String folderName) throws IOException {
        // Извлекаем основную папку из имени
        String[] parts = folderName.split("/");
        // Example: "proj/.cache" splits into ["proj", ".cache"] and resolves to <download
        // path>/proj/.cache.
        if (parts.length < 2 || !".cache".equals(parts[parts.length - 1])) {
            return new CleanupResult(false, "Неверный формат папки cache: " + folderName);
        }

        String mainFolder = parts[0];
        Path cachePath = Paths.get(appConfig.getUniclientDownloadPath())
            .resolve(mainFolder)
            .resolve(".cache");

        log.info("Очистка папки cache: {}", cachePath);

        if (!Files.exists(cachePath) || !Files.isDirectory(cachePath)) {
            return new CleanupResult(false, "Папка cache не найдена: " + cachePath);
        }

        int filesDeleted = 0;
        long spaceFreed = 0;

        // Subdirectories are left untouched. Each size is read before deleting because the file is
        // gone afterwards. If a size read or delete fails, the IOException propagates and files
        // already deleted go unreported.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(cachePath)) {
            for (Path filePath : stream) {
                if (Files.isRegularFile(filePath)) {
                    long fileSize = Files.size(filePath);
                    Files.delete(filePath);
                    filesDeleted++;
                    spaceFreed += fileSize;
                }
            }
        }

        log.info("Очищена папка cache {}: {} файлов удалено, {} Байт освобождено",
            folderName, filesDeleted, spaceFreed);

        return new CleanupResult(true, filesDeleted, spaceFreed);
    }

    @Override
    public String getStrategyName() {
        return "CacheFolderStrategy";
    }
}
