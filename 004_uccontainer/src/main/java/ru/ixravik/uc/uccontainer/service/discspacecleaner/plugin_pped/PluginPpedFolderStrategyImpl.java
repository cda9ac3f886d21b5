/*
 * Frees disk space in the plugin-pped download folder by keeping only the newest archive of each
 * platform. cleanup lists the regular files directly in the folder and asks the parser which ones
 * qualify and what version they carry. For each such file it gets a plain version through the
 * extractor and a comparator picked by the comparator factory, and wraps all of it in a
 * VersionedFileImpl. Files are then grouped by the platform part of their name and sorted. All but
 * the last in each group are deleted, while the removed files and bytes are counted. Unlike the
 * other folders, plugin-pped has its own strategy rather than BaseFolderStrategyImpl, because of
 * this per-platform grouping.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.plugin_pped;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.discspacecleaner.CleanupResult;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.FolderCleanupStrategy;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionComparator;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionComparatorFactory;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionExtractor;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionExtractorFactory;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionedFileImpl;

@Component
public class PluginPpedFolderStrategyImpl implements FolderCleanupStrategy {
    private static final Logger log = LoggerFactory.getLogger(PluginPpedFolderStrategyImpl.class);
    private final ConfigProperties appConfig;
    private final VersionExtractorFactory extractorFactory;
    private final VersionComparatorFactory comparatorFactory;
    /**
     * Private parser instance. It is used for matching, for version parsing and as the key for
     * choosing the extractor.
     */
    private final PluginPpedParserImpl parser = new PluginPpedParserImpl();

    public PluginPpedFolderStrategyImpl(ConfigProperties appConfig,
                                          VersionExtractorFactory extractorFactory,
                                          VersionComparatorFactory comparatorFactory) {
        this.appConfig = appConfig;
        this.extractorFactory = extractorFactory;
        this.comparatorFactory = comparatorFactory;
    }

    @Override
    public boolean supports(String folderName) {
        return "plugin-pped".equals(folderName);
    }

    @Override
    public CleanupResult cleanup(String folderName) throws IOException {
        // The target folder is the configured download root plus the folder name, e.g.
        // root/plugin-pped.
        Path folderPath = Paths.get(appConfig.getUniclientDownloadPath()).resolve(folderName);
        VersionExtractor extractor = extractorFactory.getExtractor(parser);

        log.info("Очистка папки plugin-pped: {}", folderPath);

        // A missing path, or one that is a regular file, gives a failed result with a message.
        // Nothing is deleted in that case.
        if (!Files.exists(folderPath) || !Files.isDirectory(folderPath)) {
            return new CleanupResult(false, "Папка отсутствует: " + folderPath);
        }

        List<VersionedFileImpl> versionedFileImpls = new ArrayList<>();

        // The listing is not recursive, and try-with-resources closes the stream. IOException from
        // opening or iterating propagates out of cleanup.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folderPath)) {
            for (Path filePath : stream) {
                if (Files.isRegularFile(filePath)) {
                    String fileName = filePath.getFileName().toString();
                    if (parser.supports(folderName, fileName)) {
                        Optional<String> version = parser.parseVersion(fileName);
                        // Names ending in .zip that do not fit the pattern, such as another
                        // platform, get an empty Optional and are ignored. They are therefore
                        // never deleted.
                        if (version.isPresent()) {
                            // Извлекаем чистую версию и создаем соответствующий компаратор
                            String pureVersion = extractor.extractPureVersion(version.get(), parser, fileName);
                            VersionComparator comparator = comparatorFactory.getComparator(pureVersion);

                            versionedFileImpls.add(new VersionedFileImpl(
                                    filePath.toFile(), version.get(), parser, extractor, comparator));
                        }
                    }
                }
            }
        }

        // A folder with no matching archives counts as a successful cleanup with zero files and
        // zero bytes.
        if (versionedFileImpls.isEmpty()) {
            return new CleanupResult(true, 0, 0L);
        }

        // Группируем файлы по платформе
        Map<String, List<VersionedFileImpl>> filesByPlatform = versionedFileImpls.stream()
                .collect(Collectors.groupingBy(
                        vf -> parser.extractPlatform(vf.getFile().getName())
                ));

        int filesDeleted = 0;
        long spaceFreed = 0L;

        // Для каждой платформы оставляем только самую свежую версию
        for (List<VersionedFileImpl> platformFiles : filesByPlatform.values()) {
            // Сортируем по версии (от старых к новым)
            platformFiles.sort(Comparator.naturalOrder());

            // Удаляем все кроме последней (самой свежей)
            if (!platformFiles.isEmpty()) {
                // The bound size()-1 spares the final element. A group of 3 deletes indexes 0 and
                // 1, and a single-file group deletes nothing.
                for (int i = 0; i < platformFiles.size() - 1; i++) {
                    VersionedFileImpl fileToDelete = platformFiles.get(i);
                    // The size is read before deletion, because File.length returns 0 once the
                    // file is gone.
                    long fileSize = fileToDelete.getFile().length();
                    // Only files this call actually removed are counted. An IOException here ends
                    // cleanup with earlier deletions already done and no result returned.
                    if (Files.deleteIfExists(fileToDelete.getFile().toPath())) {
                        filesDeleted++;
                        spaceFreed += fileSize;
                    }
                }
            }
        }

        // Bytes are turned into megabytes for the log only. For example, 3145728 bytes gives 3.0.
        // The result keeps the raw byte count.
        double freedMb = spaceFreed / (1024.0 * 1024.0);
        log.info("Очищена папка plugin-pped: {} файлов удалено, {} MB освобождено", filesDeleted, freedMb);
        return new CleanupResult(true, filesDeleted, spaceFreed);
    }

    @Override
    public String getStrategyName() {
        return "PluginPpedFolderStrategy";
    }
}
