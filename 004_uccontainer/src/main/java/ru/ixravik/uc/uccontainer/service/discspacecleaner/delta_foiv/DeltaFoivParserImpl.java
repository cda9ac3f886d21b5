/*
 * Recognises delta-foiv application archives and reads the version from their names. supports
 * checks the folder and the .zip suffix, then parseVersion extracts the number.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.delta_foiv;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionParser;

@Component
public class DeltaFoivParserImpl implements VersionParser {
    // Универсальный паттерн для основного формата: delta-foiv-app-X.Y.Z.zip
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("delta-foiv-app-(\\d+\\.\\d+\\.\\d+)\\.zip");

    @Override
    public boolean supports(String folderName, String fileName) {
        return "delta-foiv".equals(folderName) && fileName.endsWith(".zip");
    }

    @Override
    public Optional<String> parseVersion(String fileName) {
        Matcher matcher = VERSION_PATTERN.matcher(fileName);
        // find matches anywhere inside the name, not only from its start.
        if (matcher.find()) {
            return Optional.of(matcher.group(1));
        }
        return Optional.empty();
    }

    @Override
    public String getType() {
        return "delta-foiv";
    }
}
