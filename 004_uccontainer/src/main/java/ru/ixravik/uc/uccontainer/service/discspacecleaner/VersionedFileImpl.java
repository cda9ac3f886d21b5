/*
 * Pairs a file with the version from its name and a reduced version that the extractor derives
 * once, in the constructor. Instances compare by the reduced version alone, through the given
 * comparator, so sorting orders files from oldest to newest and equal reduced versions compare as
 * 0.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner;

import java.io.File;

import lombok.Getter;

/**
 * Файл с версией из имени. Упорядочивается от старых к новым по выделенной версии.
 */
@Getter
public class VersionedFileImpl implements Comparable<VersionedFileImpl> {

    private final File file;
    private final String version;
    private final String pureVersion;
    private final VersionComparator comparator;

    public VersionedFileImpl(File file, String version, VersionParser parser, VersionExtractor extractor,
                             VersionComparator comparator) {
        this.file = file;
        this.version = version;
        this.pureVersion = extractor.extractPureVersion(version, parser, file.getName());
        this.comparator = comparator;
    }

    @Override
    public int compareTo(VersionedFileImpl other) {
        return comparator.compare(pureVersion, other.pureVersion);
    }
}
