/*
 * Checks ZIP archives against fixed limits on entry count, name length and total declared
 * uncompressed size, and rejects entries with parent-directory segments, Unix symlinks or unknown
 * sizes. checkZipWithoutExtraction only walks the entry list and throws IOException at the first
 * violation. extractZip repeats those checks entry by entry and writes each entry under the output
 * directory as it goes, so a violation found later leaves earlier entries already on disk. Both
 * methods are static and keep no state between calls.
 */
package ru.ixravik.uc.uccontainer.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipMinesweeperUtil {

    // Лимиты для защиты от ZipBomb
    public static final long MAX_UNCOMPRESSED_SIZE = 5L * 1024 * 1024 * 1024; // 5 GB total
    /**
     * Counted per entry, directory entries included: 100000 entries pass and the 100001st throws.
     */
    public static final int MAX_FILES = 100_000;
    /**
     * Compared with the raw name length in chars, before any separator normalization.
     */
    public static final int MAX_PATH_LENGTH = 256;

    /**
     * Проверка архива без извлечения (Metadata Scan)
     */
    public static void checkZipWithoutExtraction(Path fileZip) throws IOException {
        // Sizes and names come from the archive's directory records, so nothing is decompressed
        // here.
        try (ZipFile zipFile = new ZipFile(fileZip.toFile())) {
            long totalUncompressedSize = 0;
            int fileCount = 0;

            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();

                // Проверка на количество файлов
                if (++fileCount > MAX_FILES) {
                    throw new IOException("Опасный Zip: Превышено число файлов (> " + MAX_FILES + ")");
                }

                // Проверка длины пути
                String name = entry.getName();
                if (name.length() > MAX_PATH_LENGTH) {
                    throw new IOException("Опасный Zip: Слишком длинный путь (> " + MAX_PATH_LENGTH + "): " + name);
                }

                // Проверка на path traversal
                if (containsTraversal(name)) {
                    throw new IOException("Опасный Zip: Попытка обхода директорий: " + name);
                }

                // Проверка на наличие симлинков
                if (entry.isUnixSymlink()) {
                    throw new IOException("Опасный Zip: Архив содержит симлинк: " + name);
                }

                // Проверка размера файла (из заголовка, не из потока)
                long size = entry.getSize();
                // Commons Compress reports -1 when the archive records no size, and such entries
                // are rejected rather than counted as zero.
                if (size < 0) {
                    // Неизвестный размер в режиме metadata - блокируем.
                    throw new IOException("Опасный Zip: Неизвестен размер файла: " + name);
                }

                // Общая проверка объёма
                if (totalUncompressedSize + size > MAX_UNCOMPRESSED_SIZE) {
                    throw new IOException("Опасный Zip: Превышен лимит объёма (> " + MAX_UNCOMPRESSED_SIZE + " Б): " + name);
                }
                // The total grows only after the check passes: entries of 3 GB and 2 GB reach
                // exactly 5 GB and pass, while any further non-empty entry throws.
                totalUncompressedSize += size;
            }
        }
    }

    /**
     * Безопасное извлечение ZIP
     */
    public static void extractZip(Path fileZip, Path outputDir) throws IOException {
        try (ZipFile zipFile = new ZipFile(fileZip.toFile())) {
            long totalUncompressedSize = 0;
            int fileCount = 0;

            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();

                // === Лимиты ===
                if (++fileCount > MAX_FILES) {
                    throw new IOException("Превышено число файлов");
                }

                String name = entry.getName();
                if (name.length() > MAX_PATH_LENGTH) {
                    throw new IOException("Слишком длинный путь");
                }

                // === Проверка имени ===
                if (name.isEmpty() || name.equals(".") || name.equals("./")) {
                    // Rejects names that would resolve to outputDir itself; the metadata scan has
                    // no such check.
                    throw new IOException("Недопустимое имя файла");
                }

                if (containsTraversal(name)) {
                    throw new IOException("Обход директорий");
                }

                // === Проверка симлинка ===
                if (entry.isUnixSymlink()) {
                    throw new IOException("Симлинк обнаружен");
                }

                // === Проверка размера ===
                long size = entry.getSize();
                if (size < 0) {
                    throw new IOException("Неизвестный размер файла");
                }
                if (totalUncompressedSize + size > MAX_UNCOMPRESSED_SIZE) {
                    throw new IOException("Превышен лимит объёма");
                }
                totalUncompressedSize += size;

                // === Извлечение ===
                Path targetPath = safeResolve(outputDir, name);

                // safeResolve returns a normalized path inside outputDir or throws, so a directory
                // entry only needs that path created.
                if (entry.isDirectory()) {
                    Files.createDirectories(targetPath);
                } else {
                    // The parent is created here because a file entry may come before its
                    // directory entry, or have none.
                    Files.createDirectories(targetPath.getParent());
                    try (InputStream is = zipFile.getInputStream(entry);
                         OutputStream os = Files.newOutputStream(targetPath)) {
                        // Ограничение на случай обмана: не больше оставшегося лимита объёма
                        long remaining = MAX_UNCOMPRESSED_SIZE - totalUncompressedSize + size;
                        // remaining equals the cap minus the total of earlier entries, since
                        // totalUncompressedSize already includes this entry's size. With 4 GB used
                        // before and this entry declaring 0.5 GB, up to 1 GB is copied, so an
                        // understated header cannot push output past the cap. Each read asks for
                        // at most min(8192, remaining), so the int cast always fits.
                        byte[] buffer = new byte[8192];
                        int read;
                        // Stops at end of stream or when remaining reaches zero; any data beyond
                        // that is left unread and the file ends there without an error.
                        while (remaining > 0 && (read = is.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
                            os.write(buffer, 0, read);
                            remaining -= read;
                        }
                    }
                }
            }
        }
    }

    /**
     * Проверка на обход директорий
     */
    private static boolean containsTraversal(String name) {
        // After this replacement a name such as a\..\b is tested as a/../b.
        name = name.replace('\\', '/'); // Нормализация для Windows-style
        // Matching is by substring, so any name containing ../ is rejected, including data../x
        // whose segment merely ends in two dots, as is a bare "..".
        return name.contains("../") ||
                name.contains("..\\") ||
                name.startsWith("../") ||
                name.startsWith("..\\") ||
                name.equals("..") ||
                name.equals("..\\") ||
                name.contains("/../") ||
                name.contains("\\..\\");
    }

    /**
     * Безопасное разрешение пути — только внутри целевой директории
     */
    private static Path safeResolve(Path base, String entryName) throws IOException {
        // Заменяем \ на /
        entryName = entryName.replace('\\', '/');

        // Запрещаем абсолютные пути
        if (entryName.startsWith("/") || entryName.startsWith("\\")) {
            // An absolute name would make Path.resolve return it unchanged and ignore base, so it
            // is refused before resolving.
            throw new IOException("Опасный Zip: Абсолютный путь запрещён: " + entryName);
        }

        // normalize folds segments such as a/./b; startsWith then compares whole path elements, so
        // out/x passes for base out while outer/x would not.
        Path resolved = base.resolve(entryName).normalize();
        if (!resolved.startsWith(base)) {
            throw new IOException("Опасный Zip: Выход за пределы целевой директории");
        }
        return resolved;
    }
}
