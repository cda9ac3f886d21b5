/*
 * Recognises delta-ko application archives and reads the version from their names. Unlike the
 * other parsers here, it accepts a version with any number of dot-separated parts.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.delta_ko;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionParser;

@Component
public class DeltaKoParserImpl implements VersionParser {
    // Универсальный паттерн для основного формата: delta-ko-app-X.Y.Z.zip
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("delta-ko-app-(\\d+(\\.\\d+)*)\\.zip");

    @Override
    public boolean supports(String folderName, String fileName) {
        return "delta-ko".equals(folderName) && fileName.endsWith(".zip");
    }

    @Override
    public Optional<String> parseVersion(String fileName) {
        Matcher matcher = VERSION_PATTERN.matcher(fileName);
        // find matches anywhere inside the name, so a prefix before "delta-ko-app-" is tolerated.
        if (matcher.find()) {
            return Optional.of(matcher.group(1));
        }
        return Optional.empty();
    }

    @Override
    public String getType() {
        return "delta-ko";
    }
}
