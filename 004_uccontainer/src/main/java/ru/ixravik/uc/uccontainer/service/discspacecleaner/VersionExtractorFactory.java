/*
 * Returns, for a version parser, the first injected extractor in list order that is not the
 * default implementation and supports the parser, and otherwise the injected default.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Выбор выделителя версии для парсера: особый, если он поддерживает парсер, иначе
 * {@link DefaultVersionExtractorImpl}.
 */
@Component
public class VersionExtractorFactory {

    private final List<VersionExtractor> extractors;
    private final DefaultVersionExtractorImpl defaultExtractor;

    public VersionExtractorFactory(List<VersionExtractor> extractors, DefaultVersionExtractorImpl defaultExtractor) {
        this.extractors = extractors;
        this.defaultExtractor = defaultExtractor;
    }

    public VersionExtractor getExtractor(VersionParser parser) {
        return extractors.stream()
                .filter(e -> !(e instanceof DefaultVersionExtractorImpl) && e.supports(parser))
                .findFirst()
                .orElse(defaultExtractor);
    }
}
