package ru.ixravik.uc.uccontainer.service.sevenzip;

import java.io.File;
import java.nio.file.Path;

import ru.ixravik.uc.uccontainer.exception.UnzippingArchiveException;

public interface SevenZipArchiveService {

    /**
     * Вернуть информацию о файле из архива
     * @param archfile архив
     * @param pathfilename имя файла в архиве
     */
    FileInfo getArchFileInfo(File archfile, String pathfilename);
    /**
     * Извлечь файл из архива
     * @param archfile файл-источник, архив для извлечения файла
     * @param todir каталог, куда будет помещен файл
     * @param pathfilename имя извлекаемого файла
     * @return информация по распакованному файлу
     */
    FileInfo unpackFileSlow(File archfile, Path todir, String pathfilename);
    /**
     * Extracts every non-folder entry into todir under its bare file name. Throws when extraction
     * fails; returns without error if the archive is not a regular file.
     */
    void unpackAllSlow(File archfile, Path todir) throws UnzippingArchiveException;

    void extractAllArj(File archfile, Path extractPath);

    /**
     * The archive format is detected from the content, so this is not limited to ZIP.
     */
    void extractAllZip(File archfile, Path extractPath);
}
