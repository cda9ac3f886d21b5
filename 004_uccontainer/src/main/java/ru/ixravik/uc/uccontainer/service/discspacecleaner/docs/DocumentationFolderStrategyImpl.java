/*
 * Keeps only the newest PDF of each documentation type in the configured docs folder and deletes
 * the older ones. cleanup lists the folder and wraps each file the documentation parser recognises
 * with its version, extractor and a comparator chosen from the bare version. It then groups the
 * files by the type parsed from the name, sorts each group and deletes all but its last element.
 * The folder comes from the docs setting; the folderName argument is only logged.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.docs;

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
import ru.ixravik.uc.uccontainer.service.discspacecleaner.BaseFolderStrategyImpl;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionComparator;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionComparatorFactory;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionExtractor;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionExtractorFactory;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionedFileImpl;

@Component
public class DocumentationFolderStrategyImpl extends BaseFolderStrategyImpl {

    private static final Logger log = LoggerFactory.getLogger(DocumentationFolderStrategyImpl.class);

    public DocumentationFolderStrategyImpl(ConfigProperties appConfig,
                                         VersionExtractorFactory extractorFactory,
                                         VersionComparatorFactory comparatorFactory) {
        super(appConfig, extractorFactory, comparatorFactory, "docs",
              new DocumentationParserImpl());
    }

    @Override
    public CleanupResult cleanup(String folderName) throws IOException {
        // getFolderPath throws IllegalArgumentException for a blank docs setting before any
        // existence check, so that case propagates instead of returning a failed result.
        Path folderPath = getFolderPath();
        log.info("Очистка папки документации: {}", folderPath);

        if (!Files.exists(folderPath) || !Files.isDirectory(folderPath)) {
            return new CleanupResult(false, "Папка документации не найдена: " + folderPath);
        }

        List<VersionedFileImpl> versionedFileImpls = new ArrayList<>();

        // Получаем экстрактор и кастуем парсер
        VersionExtractor extractor = extractorFactory.getExtractor(parser);
        // The cast relies on the parser given to the base constructor being a
        // DocumentationParserImpl, as the constructor passes.
        DocumentationParserImpl docParser = (DocumentationParserImpl) parser;

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folderPath)) {
            for (Path filePath : stream) {
                if (Files.isRegularFile(filePath)) {
                    String fileName = filePath.getFileName().toString();

                    // Non-PDF files are skipped here; PDFs whose names don't fit the pattern are
                    // skipped by the empty Optional below.
                    if (parser.supports(this.folderName, fileName)) {
                        Optional<String> version = parser.parseVersion(fileName);
                        if (version.isPresent()) {
                            String pureVersion = extractor.extractPureVersion(
                                version.get(), parser, fileName);

                            // The comparator is picked per file from the bare number such as
                            // "1.33.32", while the wrapper keeps the full "user-1.33.32".
                            VersionComparator comparator =
                                comparatorFactory.getComparator(pureVersion);

                            versionedFileImpls.add(new VersionedFileImpl(
                                filePath.toFile(), version.get(), parser, extractor, comparator));
                        }
                    }
                }
            }
        }

        // No recognised files means nothing to delete, reported as success with zero counts. Each
        // collected name already matched the same pattern in parseVersion, so extractDocType below
        // never returns null, which matters because groupingBy rejects null keys.
        if (versionedFileImpls.isEmpty()) {
            return new CleanupResult(true, 0, 0);
        }

        // Группируем файлы по типу документации (используем docParser)
        Map<String, List<VersionedFileImpl>> filesByDocType = versionedFileImpls.stream()
            .collect(Collectors.groupingBy(vf ->
                docParser.extractDocType(vf.getFile().getName())));

        int filesDeleted = 0;
        long spaceFreed = 0;

        // Для каждого типа документации оставляем только самый новый файл
        for (Map.Entry<String, List<VersionedFileImpl>> entry : filesByDocType.entrySet()) {
            String docType = entry.getKey();
            // Example: delta-doc-shell-user-1.2.0.pdf, delta-doc-shell-user-1.3.0.pdf and
            // delta-doc-shell-admin-1.0.0.pdf form group "user" with two files and "admin" with
            // one.
            List<VersionedFileImpl> typeFiles = entry.getValue();

            log.info("Обработка типа документации '{}': {} файлов", docType, typeFiles.size());

            // Сортируем по версии (от старой к новой)
            typeFiles.sort(Comparator.naturalOrder());

            // Удаляем все файлы этого типа, кроме самого нового
            for (int i = 0; i < typeFiles.size() - 1; i++) {
                // The loop stops before the last index, so the element sorting last survives; a
                // one-file group deletes nothing.
                VersionedFileImpl fileToDelete = typeFiles.get(i);
                // Length is read first since File.length gives 0 for a missing file; a file
                // already gone makes deleteIfExists return false and is not counted.
                long fileSize = fileToDelete.getFile().length();

                if (Files.deleteIfExists(fileToDelete.getFile().toPath())) {
                    filesDeleted++;
                    spaceFreed += fileSize;
                    log.info("Удален файл документации типа '{}': {}",
                        docType, fileToDelete.getFile().getName());
                }
            }

            // Логируем оставленный файл
            if (!typeFiles.isEmpty()) {
                VersionedFileImpl newestFile = typeFiles.get(typeFiles.size() - 1);
                log.info("Оставлен самый новый файл типа '{}': {}",
                    docType, newestFile.getFile().getName());
            }
        }

        log.info("Очищена папка документации {}: {} файлов удалено, {} Байт освобождено",
            folderName, filesDeleted, spaceFreed);

        return new CleanupResult(true, filesDeleted, spaceFreed);
    }

    @Override
    protected Path getFolderPath() {
        // A null or whitespace-only docs setting is rejected before Paths.get sees it.
        if (appConfig.getDocs() == null || appConfig.getDocs().trim().isEmpty()) {
            throw new IllegalArgumentException("Отсутствуют настройки пути к папке docs");
        }
        return Paths.get(appConfig.getDocs());
    }

    @Override
    public String getStrategyName() {
        return "DocumentationFolderStrategy";
    }
}
