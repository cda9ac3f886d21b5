package ru.ixravik.uc.uccontainer.service.discspacecleaner;

import java.io.IOException;

import ru.ixravik.uc.uccontainer.model.discspacecleaner.CleanupResult;

/**
 * CleanupService picks an implementation via supports(). An IOException from cleanup is turned
 * into a failure result there.
 */
public interface FolderCleanupStrategy {
	/**
	 * Обрабатывает ли стратегия данную папку
	 */
	boolean supports(String folderName);
	
	/**
	 * Выполняет очистку папки
	 */
	CleanupResult cleanup(String folderName) throws IOException;
	
	/**
	 * Возвращает название стратегии для логирования
	 */
	String getStrategyName();
}
