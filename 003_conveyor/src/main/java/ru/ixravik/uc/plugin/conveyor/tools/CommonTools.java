/*
 * Static file helpers. One turns an XML file into an object through JAXB, one copies a single
 * matching entry out of a zip or 7z archive, and one unpacks a whole 7z archive into a folder. For
 * the single-entry copy, isZip picks the archive kind by reading the file's first two bytes.
 */
package ru.ixravik.uc.plugin.conveyor.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Общие операции с файлами: разбор XML, распаковка архивов zip и 7z.
 */
public class CommonTools {

    private CommonTools() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserializeToObject(File file, Class<T> clazz) throws JAXBException {
        // A new JAXBContext is built on every call. The unmarshalled Object is cast to T without a
        // check, so a root element of another type shows up as a ClassCastException where the
        // caller uses the result.
        return (T) JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(file);
    }

    /**
     * Копирует в dst первый файл архива src (zip или 7z), имя которого оканчивается на ext.
     *
     * @return имя найденного элемента архива
     */
    public static String extractSingleEntryByExt(Path src, Path dst, String ext) throws IOException {
        // A bare file name has no parent, so folders are created only when dst names one.
        if (dst.getParent() != null) {
            Files.createDirectories(dst.getParent());
        }
        // Any file that does not start with the zip signature goes to the 7z branch.
        if (isZip(src)) {
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(src))) {
                for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                    if (!entry.isDirectory() && entry.getName().endsWith(ext)) {
                        // ZipInputStream stops reading at the end of the current entry, so only
                        // that entry's bytes are copied. The first match wins and later matches
                        // are ignored.
                        Files.copy(zis, dst, StandardCopyOption.REPLACE_EXISTING);
                        return entry.getName();
                    }
                }
            }
        } else {
            try (SevenZFile sevenZ = new SevenZFile(src.toFile())) {
                for (SevenZArchiveEntry entry = sevenZ.getNextEntry(); entry != null; entry = sevenZ.getNextEntry()) {
                    if (!entry.isDirectory() && entry.getName().endsWith(ext)) {
                        Files.copy(sevenZ.getInputStream(entry), dst, StandardCopyOption.REPLACE_EXISTING);
                        return entry.getName();
                    }
                }
            }
        }
        // Reached when no non-directory entry ends with ext, including when the archive is empty.
        throw new IOException("В архиве " + src.getFileName() + " нет файла " + ext);
    }

    /**
     * Распаковывает 7z-архив src в каталог dst.
     */
    public static void extractTo7z(Path src, Path dst) throws IOException {
        Path root = dst.toAbsolutePath().normalize();
        try (SevenZFile sevenZ = new SevenZFile(src.toFile())) {
            for (SevenZArchiveEntry entry = sevenZ.getNextEntry(); entry != null; entry = sevenZ.getNextEntry()) {
                Path target = root.resolve(entry.getName()).normalize();
                // Root and target are both absolute and normalized, so any .. in a name is
                // resolved before the check. With root /out, entry ../x resolves to /x, which lies
                // outside root and aborts the unpack. Entries already written stay on disk.
                if (!target.startsWith(root)) {
                    throw new IOException("Недопустимое имя в архиве: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = sevenZ.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    private static boolean isZip(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] head = in.readNBytes(2);
            // A file shorter than two bytes is reported as not zip.
            return head.length == 2 && head[0] == 'P' && head[1] == 'K';
        }
    }
}
