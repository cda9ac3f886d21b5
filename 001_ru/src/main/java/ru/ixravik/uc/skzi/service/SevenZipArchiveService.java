/*
 * Declares archive operations on a File: listing its entries, looking up one entry by name, and
 * extracting either one entry or everything into a directory.
 */
package ru.ixravik.uc.skzi.service;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import ru.ixravik.uc.skzi.exceptions.UnarchException;
import ru.ixravik.uc.skzi.exceptions.UnzippingArchiveException;
import ru.ixravik.uc.skzi.model.FileInfo;

public interface SevenZipArchiveService {

    List<FileInfo> getArchFileList(File archiveFile);

    /**
     * Looks up a single entry by name; what a missing name yields is left to the implementation.
     */
    FileInfo getArchFileInfo(File archiveFile, String targetFileName);

    /**
     * Распаковывает файл полным перебором архива.
     */
    FileInfo unpackFileSlow(File arjArchive, Path dir, String targetFileName);

    void unpackAllSlow(File archiveFile, Path destDir) throws UnzippingArchiveException;

    /**
     * Extract all files in folder.
     */
    void extractAll(File sevZip, Path targetDir) throws UnarchException;
}
