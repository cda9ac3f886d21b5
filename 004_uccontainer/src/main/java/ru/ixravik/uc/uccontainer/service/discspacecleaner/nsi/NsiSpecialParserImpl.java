/*
 * Recognises the special NSI archive names: one of four type words, an underscore, exactly eight
 * digits and ".zip". From such a name it extracts the type, the digits or both. Matching uses
 * find, so the pattern may appear anywhere inside a longer name.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.nsi;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionParser;

@Component
public class NsiSpecialParserImpl implements VersionParser {


    private static final Pattern VERSION_PATTERN =
            Pattern.compile("(CURCOURS|METCOURS|BIK|KGR)_(\\d{8})\\.zip");

    @Override
    public boolean supports(String folderName, String fileName) {
        // For example, "BIK_12345678.zip" in the "nsi" folder is supported. A matching name in any
        // other folder is not.
        return "nsi".equals(folderName) &&
                fileName.endsWith(".zip") &&
                VERSION_PATTERN.matcher(fileName).find();
    }

    @Override
    public Optional<String> parseVersion(String fileName) {
        // For "KGR_12345678.zip" this returns "KGR_12345678", the same string whatever text
        // surrounds the match.
        Matcher matcher = VERSION_PATTERN.matcher(fileName);
        if (matcher.find()) {
            String type = matcher.group(1);
            String date = matcher.group(2);
            // Возвращаем ТОЛЬКО тип + дату (без расширения)
            return Optional.of(type + "_" + date);
        }
        return Optional.empty();
    }

    @Override
    public String getType() {
        return "nsi-special";
    }

    /**
     * Извлекает тип файла (CURCOURS, BIK и т.д.)
     */
    public String extractFileType(String fileName) {
        // Returns null when the name does not match. The strategy relies on only calling this for
        // names that already passed supports.
        Matcher matcher = VERSION_PATTERN.matcher(fileName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Извлекает дату в формате YYYYMMDD
     */
    public String extractDate(String fileName) {
        // For "METCOURS_12345678.zip" this gives "12345678". A name that does not match gives
        // null.
        Matcher matcher = VERSION_PATTERN.matcher(fileName);
        if (matcher.find()) {
            return matcher.group(2);
        }
        return null;
    }
}
