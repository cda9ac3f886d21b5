package ru.ixravik.uc.uccontainer.service.discspacecleaner;

import org.springframework.stereotype.Component;

// Стратегия по умолчанию (возвращает как есть)
@Component
public class DefaultVersionExtractorImpl implements VersionExtractor {
	
	/**
	 * Accepts every parser, so it can serve as the fallback.
	 */
	@Override
	public boolean supports(VersionParser parser) {
		return true; // поддерживает все парсеры
	}
	
	@Override
	public String extractPureVersion(String fullVersion, VersionParser parser, String fileName) {
		// The full version is returned unchanged.
		return fullVersion;
	}
}
