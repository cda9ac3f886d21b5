/*
 * Version extractor tied to PluginPpedParserImpl. It ignores the combined platform-version string
 * and takes the plain version back out of the file name.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.plugin_pped;

import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionExtractor;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionParser;

@Component
public class PluginPpedVersionExtractorImpl implements VersionExtractor {

    /**
     * Matches by parser type. The cast in extractPureVersion relies on this check.
     */
    @Override
    public boolean supports(VersionParser parser) {
        return parser instanceof PluginPpedParserImpl;
    }

    /**
     * fullVersion is not read. The file name is parsed again, so "windows-2.2.3" from
     * plugin-pped-windows-2.2.3.zip gives "2.2.3". A non-matching name gives null, and any other
     * parser type causes a ClassCastException.
     */
    @Override
    public String extractPureVersion(String fullVersion, VersionParser parser, String fileName) {
        // Извлекаем чистую версию (например, "2.2.3") из информации о файле
        return ((PluginPpedParserImpl) parser).extractPureVersion(fileName);
    }
}
