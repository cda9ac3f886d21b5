/*
 * Cleans one subfolder of the configured download path by keeping only its newest versioned file.
 * cleanup collects the regular files that the subclass's parser claims and can read a version
 * from. It wraps each file with the parser, a shared extractor and a per-file comparator, then
 * sorts them oldest to newest. It deletes every file except the last. The subclass fixes
 * folderName and the parser through the constructor.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.discspacecleaner.CleanupResult;

public abstract class BaseFolderStrategyImpl implements FolderCleanupStrategy {

	private static final Logger log = LoggerFactory.getLogger(BaseFolderStrategyImpl.class);
	

	protected final ConfigProperties appConfig;
	protected final VersionExtractorFactory extractorFactory;
	protected final VersionComparatorFactory comparatorFactory;
	protected final String folderName;
	protected final VersionParser parser;

	protected BaseFolderStrategyImpl(ConfigProperties appConfig,
			VersionExtractorFactory extractorFactory,
			VersionComparatorFactory comparatorFactory,
			String folderName,
			VersionParser parser) {
		this.appConfig = appConfig;
		this.extractorFactory = extractorFactory;
		this.comparatorFactory = comparatorFactory;
		this.folderName = folderName;
		this.parser = parser;
	}

	@Override
	public boolean supports(String folderName) {
		return this.folderName.equals(folderName);
	}

	@Override
	public CleanupResult cleanup(String folderName) throws IOException {
		// The path comes from this strategy's own folderName; the folderName argument is not used
		// to locate the folder.
		Path folderPath = getFolderPath();

		log.info("Очистка папки: {}", folderPath);

		// A missing path, or one that is not a directory, yields a failure result instead of an
		// exception.
		if (!Files.exists(folderPath) || !Files.isDirectory(folderPath)) {
			return new CleanupResult(false, "Папка не найдена: " + folderPath);
		}

		List<VersionedFileImpl> versionedFileImpls = new ArrayList<>();
		// One extractor is chosen per parser and reused for every file.
		VersionExtractor extractor = extractorFactory.getExtractor(parser);

		// Сбор файлов
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folderPath)) {
			for (Path filePath : stream) {
				if (Files.isRegularFile(filePath)) {
					String fileName = filePath.getFileName().toString();

					// Files the parser does not claim, or whose version cannot be parsed, are
					// never added and so are never deleted.
					if (parser.supports(this.folderName, fileName)) {
						Optional<String> version = parser.parseVersion(fileName);
						if (version.isPresent()) {
							String pureVersion =
									extractor.extractPureVersion(version.get(), parser, fileName);
							// The comparator is picked per file from its extracted version, so
							// files in one folder may use different comparators.
							VersionComparator comparator = comparatorFactory.getComparator(pureVersion);

							versionedFileImpls.add(new VersionedFileImpl(
									filePath.toFile(),
									version.get(),
									parser,
									extractor,
									comparator));
						}
					}
				}
			}
		}

		// No matching files counts as success with zero deletions.
		if (versionedFileImpls.isEmpty()) {
			return new CleanupResult(true, 0, 0L);
		}

		// Сортируем (старые -> новые)
		versionedFileImpls.sort(Comparator.naturalOrder());

		// Удаляем все кроме последнего (самого нового)
		int filesDeleted = 0;
		long spaceFreed = 0L;

		// Stopping one short of the end keeps the newest file: with v1, v2, v3 sorted, indexes 0
		// and 1 are deleted and v3 stays. A single file means the loop never runs.
		for (int i = 0; i < versionedFileImpls.size() - 1; i++) {
			VersionedFileImpl fileToDelete = versionedFileImpls.get(i);
			// The size is read before deleting, because File.length returns 0 once the file is
			// gone.
			long fileSize = fileToDelete.getFile().length();

			// A file that has already vanished returns false and is not counted; an IOException
			// here aborts the remaining deletions and propagates.
			if (Files.deleteIfExists(fileToDelete.getFile().toPath())) {
				filesDeleted++;
				spaceFreed += fileSize;
			}
		}

		log.info("Очищена папка {}: {} файлов удалено, {} Байт освобождено",
				folderName, filesDeleted, spaceFreed);

		return new CleanupResult(true, filesDeleted, spaceFreed);
	}

	protected Path getFolderPath() {
		return Paths.get(appConfig.getUniclientDownloadPath()).resolve(folderName);
	}
	
}
