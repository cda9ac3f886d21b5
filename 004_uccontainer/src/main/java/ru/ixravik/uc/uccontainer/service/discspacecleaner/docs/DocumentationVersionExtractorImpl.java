/*
 * Supplies the bare x.y.z version for documentation files by re-reading the file name through the
 * documentation parser, ignoring the combined fullVersion string.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.docs;

import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionExtractor;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionParser;

@Component
public class DocumentationVersionExtractorImpl implements VersionExtractor {

    @Override
    public boolean supports(VersionParser parser) {
        return parser instanceof DocumentationParserImpl;
    }

    @Override
    public String extractPureVersion(String fullVersion, VersionParser parser, String fileName) {
        // Извлекаем только версию (например, "1.33.32") из имени файла
        DocumentationParserImpl docParser = (DocumentationParserImpl) parser;
        // For "delta-doc-shell-user-1.33.32.pdf" this gives "1.33.32"; the cast holds only for
        // parsers that supports accepts.
        return docParser.extractPureVersion(fileName);
    }
}
