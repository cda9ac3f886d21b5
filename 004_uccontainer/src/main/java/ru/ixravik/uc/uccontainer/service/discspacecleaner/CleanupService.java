/*
 * Runs cleanup for each requested folder in list order, using the strategy the factory resolves
 * for it. Each outcome is recorded in an insertion-ordered map keyed by folder name. Any
 * exception, including an unknown folder, becomes a failure result, so the remaining folders still
 * get processed.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.model.discspacecleaner.CleanupResult;

@Service
public class CleanupService {

	private static final Logger log = LoggerFactory.getLogger(CleanupService.class);

	private final CleanupStrategyFactory strategyFactory;

	public CleanupService(CleanupStrategyFactory strategyFactory) {
		this.strategyFactory = strategyFactory;
	}

	public Map<String, CleanupResult> cleanupFolders(List<String> foldersToClean) {
		Map<String, CleanupResult> results = new LinkedHashMap<>();

		// A repeated folder name is cleaned again and its later result replaces the earlier one.
		for (String folder : foldersToClean) {
			try {
				FolderCleanupStrategy strategy = strategyFactory.getStrategy(folder);
				CleanupResult result = strategy.cleanup(folder);
				results.put(folder, result);
				log.info("Обработка папки {} выполнена стратегией {}", 
						folder, strategy.getStrategyName());

			} catch (Exception e) {
				results.put(folder, new CleanupResult(false,
						"Ошибка при очистке папки " + folder + ": " + e.getMessage()));
				log.error("Ошибка очистки папки {} : {}", folder, e.getMessage());
			}
		}

		return results;
	}
	
}
