/*
 * Reduces a special NSI file's version to just its eight-digit part. For any other parser, the
 * full version is returned unchanged.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.nsi;

import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionExtractor;
import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionParser;

@Component
public class NsiSpecialVersionExtractorImpl implements VersionExtractor {

    @Override
    public boolean supports(VersionParser parser) {
        // Проверяем, что это правильный тип парсера
        return parser instanceof NsiSpecialParserImpl;
    }

    @Override
    public String extractPureVersion(String fullVersion, VersionParser parser, String fileName) {
        if (parser instanceof NsiSpecialParserImpl) {
            NsiSpecialParserImpl nsiParser = (NsiSpecialParserImpl) parser;
            // The digits are taken again from the file name, not from fullVersion, so a file name
            // that does not match yields null even when fullVersion is set.
            String date = nsiParser.extractDate(fileName);
            // Возвращаем только дату
            return date;
        }
        return fullVersion;
    }
}
