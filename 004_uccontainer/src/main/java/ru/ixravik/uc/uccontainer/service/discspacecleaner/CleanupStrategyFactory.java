/*
 * Receives every FolderCleanupStrategy bean as a list, logs their names once at construction, and
 * maps a folder name to the first strategy that supports it.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CleanupStrategyFactory {

	private static final Logger log = LoggerFactory.getLogger(CleanupStrategyFactory.class);


	private final List<FolderCleanupStrategy> strategies;

	public CleanupStrategyFactory(List<FolderCleanupStrategy> strategies) {
		this.strategies = strategies;
		log.info("Зарегистрированы стратегии очистки:");
		for (FolderCleanupStrategy strategy : strategies) {
			log.info("  - {}", strategy.getStrategyName());
		}
	}

	public FolderCleanupStrategy getStrategy(String folderName) {
		// Null or whitespace-only names are rejected before any strategy is asked.
		if (folderName == null || folderName.trim().isEmpty()) {
			throw new IllegalArgumentException("Имя папки не может быть null или пустым");
		}

		// Trimming lets " logs " match a strategy for "logs", while the error message below keeps
		// the untrimmed name.
		String normalizedFolderName = folderName.trim();

		// If several strategies accept the same name, list order decides the winner.
		Optional<FolderCleanupStrategy> strategy = strategies.stream()
				.filter(s -> s.supports(normalizedFolderName))
				.findFirst();

		return strategy.orElseThrow(() -> new IllegalArgumentException(
				"Не найдена стратегия для папки: " + folderName
		));
	}
}
