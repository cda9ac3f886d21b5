package ru.ixravik.uc.uccontainer.service.discspacecleaner;

/**
 * Выделение из версии файла той части, по которой файлы сравниваются.
 */
public interface VersionExtractor {

    boolean supports(VersionParser parser);

    String extractPureVersion(String fullVersion, VersionParser parser, String fileName);
}
