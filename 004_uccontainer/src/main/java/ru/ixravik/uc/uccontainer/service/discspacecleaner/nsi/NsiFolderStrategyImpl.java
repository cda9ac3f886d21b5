/*
 * Decides which files to delete from the "nsi" folder under the configured download path to free
 * disk space. cleanup lists the folder's regular files once and passes that list through two
 * passes in order. First, files named like CURCOURS, METCOURS, BIK or KGR archives are grouped by
 * type, and only the newest file of each type is kept. Second, every other file is kept only if
 * nsi-update.xml lists it. The counts and freed bytes from both passes are added into one
 * CleanupResult.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.nsi;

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
import java.util.Set;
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
import ru.ixravik.uc.uccontainer.service.discspacecleaner.XmlArchiveReader;

@Component
public class NsiFolderStrategyImpl implements FolderCleanupStrategy {

    private static final Logger log = LoggerFactory.getLogger(NsiFolderStrategyImpl.class);

    /**
     * Supplies the download root that the folder name is resolved against in cleanup.
     */
    private final ConfigProperties appConfig;
    private final VersionExtractorFactory extractorFactory;
    private final VersionComparatorFactory comparatorFactory;
    private final XmlArchiveReader xmlArchiveReader;
    /**
     * Built with new in the constructor rather than injected, so every name check in this class
     * uses this one instance.
     */
    private final NsiSpecialParserImpl specialParser;

    // Типы специальных файлов
    private static final Set<String> SPECIAL_TYPES = Set.of(
            "CURCOURS", "METCOURS", "BIK", "KGR"
    );

    public NsiFolderStrategyImpl(ConfigProperties appConfig,
                                 VersionExtractorFactory extractorFactory,
                                 VersionComparatorFactory comparatorFactory,
                                 XmlArchiveReader xmlArchiveReader) {
        this.appConfig = appConfig;
        this.specialParser = new NsiSpecialParserImpl();
        this.extractorFactory = extractorFactory;
        this.comparatorFactory = comparatorFactory;
        this.xmlArchiveReader = xmlArchiveReader;
    }

    @Override
    public boolean supports(String folderName) {
        // The match is exact and case-sensitive, so "NSI" or "nsi/" is not handled by this
        // strategy.
        return "nsi".equals(folderName);
    }

    @Override
    public CleanupResult cleanup(String folderName) throws IOException {
        Path nsiPath = Paths.get(appConfig.getUniclientDownloadPath()).resolve(folderName);

        log.info("Очистка папки NSI: {}", nsiPath);

        // A missing folder, or a path that is not a directory, is reported as an unsuccessful
        // result rather than thrown.
        if (!Files.exists(nsiPath) || !Files.isDirectory(nsiPath)) {
            return new CleanupResult(false, "Папка NSI отсутствует: " + nsiPath);
        }

        Path xmlFile = nsiPath.resolve("nsi-update.xml");
        // The set is read before any deletion, so both passes judge files against the same list.
        Set<String> archivesFromXml = xmlArchiveReader.readArchivesFromXml(xmlFile);
        List<Path> allFiles = getAllFiles(nsiPath);

        int filesDeleted = 0;
        long spaceFreed = 0;

        // 1. Специальные файлы (CURCOURS, METCOURS, BIK, KGR)
        List<VersionedFileImpl> specialFiles = getSpecialFiles(allFiles);
        // If no special files are found, pass one is skipped and only the XML pass runs.
        if (!specialFiles.isEmpty()) {
            CleanupResult specialResult = cleanupSpecialFiles(specialFiles);
            filesDeleted += specialResult.getFilesDeleted();
            spaceFreed += specialResult.getSpaceFreed();
        }

        // 2. Остальные файлы - по XML
        CleanupResult xmlResult = cleanupByXml(allFiles, archivesFromXml);
        filesDeleted += xmlResult.getFilesDeleted();
        spaceFreed += xmlResult.getSpaceFreed();

        // Converts bytes to binary megabytes for the log; for example, 3145728 bytes gives 3.0.
        double freedMb = spaceFreed / 1048576.0;
        log.info("Очищена папка NSI: {} файлов удалено, {} MB освобождено", filesDeleted, freedMb);
        return new CleanupResult(true, filesDeleted, spaceFreed);
    }

    /**
     * Lists only the top level of the folder and does not enter subfolders. An I/O failure while
     * listing is thrown out of cleanup before anything is deleted.
     */
    private List<Path> getAllFiles(Path nsiPath) throws IOException {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(nsiPath)) {
            for (Path filePath : stream) {
                if (Files.isRegularFile(filePath) &&
                        !filePath.getFileName().toString().equals("nsi-update.xml")) {
                    files.add(filePath);
                }
            }
        }
        log.info("Найдено {} файлов в папке NSI (исключая XML)", files.size());
        return files;
    }

    private List<VersionedFileImpl> getSpecialFiles(List<Path> allFiles) {
        List<VersionedFileImpl> specialFiles = new ArrayList<>();
        VersionExtractor extractor = extractorFactory.getExtractor(specialParser);

        for (Path filePath : allFiles) {
            String fileName = filePath.getFileName().toString();

            // The folder name is passed as the constant "nsi", so only the file name decides
            // whether the file is special.
            if (specialParser.supports("nsi", fileName)) {
                Optional<String> version = specialParser.parseVersion(fileName);
                if (version.isPresent()) {
                    // The pure version comes from whichever extractor the factory returns for the
                    // special parser. That string also selects the comparator stored with the
                    // file.
                    String pureVersion = extractor.extractPureVersion(version.get(), specialParser, fileName);
                    VersionComparator comparator = comparatorFactory.getComparator(pureVersion);

                    specialFiles.add(new VersionedFileImpl(
                            filePath.toFile(),
                            version.get(),
                            specialParser,
                            extractor,
                            comparator
                    ));
                }
            }
        }

        log.info("Найдено {} специальных файлов", specialFiles.size());
        return specialFiles;
    }

    private CleanupResult cleanupSpecialFiles(List<VersionedFileImpl> specialFiles) throws IOException {
        if (specialFiles.isEmpty()) {
            return new CleanupResult(true, 0, 0);
        }

        // Группируем по типам (CURCOURS, BIK и т.д.)
        Map<String, List<VersionedFileImpl>> filesByType = specialFiles.stream()
                .collect(Collectors.groupingBy(vf ->
                        specialParser.extractFileType(vf.getFile().getName())));

        int filesDeleted = 0;
        long spaceFreed = 0;

        // Для каждого типа оставляем самый свежий
        for (Map.Entry<String, List<VersionedFileImpl>> entry : filesByType.entrySet()) {
            String fileType = entry.getKey();
            List<VersionedFileImpl> typeFiles = entry.getValue();

            // Сортируем от старых к новым
            typeFiles.sort(Comparator.naturalOrder());

            // Оставляем самый новый (последний в отсортированном списке)
            if (!typeFiles.isEmpty()) {
                VersionedFileImpl newestFile = typeFiles.get(typeFiles.size() - 1);
                log.info("Оставляем самую новую версию {}: {}", fileType, newestFile.getFile().getName());

                // Удаляем все остальные
                for (int i = 0; i < typeFiles.size() - 1; i++) {
                    VersionedFileImpl fileToDelete = typeFiles.get(i);
                    // The size is read before deletion, because the file cannot be measured once
                    // it is gone.
                    long fileSize = fileToDelete.getFile().length();
                    // A file that has already disappeared is not counted. Any other I/O error is
                    // thrown here and stops the whole cleanup, unlike the XML pass, which goes on
                    // after a failure.
                    if (Files.deleteIfExists(fileToDelete.getFile().toPath())) {
                        filesDeleted++;
                        spaceFreed += fileSize;
                        log.info("Удалена старая версия {}: {}",
                                fileType,
                                fileToDelete.getFile().getName());
                    }
                }
            }
        }

        return new CleanupResult(true, filesDeleted, spaceFreed);
    }

    private CleanupResult cleanupByXml(List<Path> allFiles, Set<String> archivesFromXml) {
        int filesDeleted = 0;
        long spaceFreed = 0;

        for (Path filePath : allFiles) {
            String fileName = filePath.getFileName().toString();

            // Пропускаем специальные файлы (уже обработаны)
            if (specialParser.supports("nsi", fileName)) {
                continue;
            }

            // Пропускаем XML
            if (fileName.equals("nsi-update.xml")) {
                continue;
            }

            // The name, alone or with the "Delta-" prefix the download strips, must exactly match,
            // case-sensitively, an archive listed in the XML. If that set is empty, every
            // non-special file in the folder is deleted.
            if (!archivesFromXml.contains(fileName) && !archivesFromXml.contains("Delta-" + fileName)) {
                try {
                    // If reading the size or deleting fails, the catch below logs the error to
                    // stderr and moves on to the next file, so one bad file does not stop the
                    // pass.
                    long fileSize = Files.size(filePath);
                    if (Files.deleteIfExists(filePath)) {
                        filesDeleted++;
                        spaceFreed += fileSize;
                        log.info("Удален (отсутствует в XML): {}", fileName);
                    }
                } catch (IOException e) {
                    System.err.println("Ошибка удаления файла " + fileName + ": " + e.getMessage());
                }
            } else {
                log.info("Оставляем (есть в XML): {}", fileName);
            }
        }

        // This pass reports bytes, while cleanup logs the combined total in megabytes.
        log.info("Очищена папка классификаторов \"nsi\": " + filesDeleted +
                " файлов удалено, " + spaceFreed + " Байт освобождено");

        return new CleanupResult(true, filesDeleted, spaceFreed);
    }

    @Override
    public String getStrategyName() {
        return "NsiFolderStrategy";
    }
}
