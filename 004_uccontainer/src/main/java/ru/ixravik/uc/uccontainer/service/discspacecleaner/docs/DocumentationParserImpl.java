/*
 * Recognises documentation PDFs named delta-doc-shell-<type>-<x.y.z>.pdf and extracts the type,
 * the version or both with one shared pattern. supports checks only the folder name and the .pdf
 * suffix; the pattern decides whether a name yields anything, and each extractor returns empty or
 * null when it doesn't match.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner.docs;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.service.discspacecleaner.VersionParser;

@Component
public class DocumentationParserImpl implements VersionParser {

    // Паттерн для извлечения типа документации и версии
    // delta-doc-shell-{тип}-{версия}.pdf
    private static final Pattern VERSION_PATTERN =
        Pattern.compile("delta-doc-shell-([a-z]+)-(\\d+\\.\\d+\\.\\d+)\\.pdf");

    @Override
    public boolean supports(String folderName, String fileName) {
        // Поддерживаем только папку docs и только PDF файлы
        return "docs".equals(folderName) && fileName.endsWith(".pdf");
    }

    @Override
    public Optional<String> parseVersion(String fileName) {
        Matcher matcher = VERSION_PATTERN.matcher(fileName);
        if (matcher.find()) {
            String docType = matcher.group(1);
            String version = matcher.group(2); // 1.33.32

            // Возвращаем в формате "тип-версия" для сравнения
            return Optional.of(docType + "-" + version);
        }
        return Optional.empty();
    }

    @Override
    public String getType() {
        return "docs";
    }

    public String extractDocType(String fileName) {
        Matcher matcher = VERSION_PATTERN.matcher(fileName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    public String extractPureVersion(String fileName) {
        Matcher matcher = VERSION_PATTERN.matcher(fileName);
        if (matcher.find()) {
            return matcher.group(2); // 1.33.32
        }
        return null;
    }
}
