/*
 * Recognises conveyor release archives and reads the version from their file names. supports
 * filters by folder and .zip suffix, and parseVersion pulls out the number.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.conveyor;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionParser;

@Component
public class ConveyorParserImpl implements VersionParser {
    // Универсальный паттерн для основного формата: conveyor-X.Y.Z.zip
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("conveyor-(\\d+\\.\\d+\\.\\d+)\\.zip");

    @Override
    public boolean supports(String folderName, String fileName) {
        return "conveyor".equals(folderName) && fileName.endsWith(".zip");
    }

    @Override
    public Optional<String> parseVersion(String fileName) {
        Matcher matcher = VERSION_PATTERN.matcher(fileName);
        // find searches anywhere in the name, so text before "conveyor-" still allows a match.
        if (matcher.find()) {
            return Optional.of(matcher.group(1));
        }
        return Optional.empty();
    }

    @Override
    public String getType() {
        return "conveyor";
    }
}
