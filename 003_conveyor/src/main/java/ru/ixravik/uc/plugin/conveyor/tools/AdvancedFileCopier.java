package ru.ixravik.uc.plugin.conveyor.tools;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Утилита для надежного копирования всех файлов и папок из одной директории в
 * другую.
 *
 */
public class AdvancedFileCopier {

    private static final Logger log = LoggerFactory.getLogger(AdvancedFileCopier.class);

    private final boolean preserveAttributes;
    private final CopyOption[] copyOptions;

    public AdvancedFileCopier(boolean preserveAttributes) {
        this.preserveAttributes = preserveAttributes;
        this.copyOptions = createCopyOptions();
    }

    /**
     * Создает массив опций копирования на основе настроек
     */
    private CopyOption[] createCopyOptions() {
        if (preserveAttributes) {
            return new CopyOption[]{
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES
            };
        } else {
            return new CopyOption[]{
                StandardCopyOption.REPLACE_EXISTING
            };
        }
    }

    /**
     * Основной метод копирования файлов
     */
    public CopyResult copyAllFiles(Path sourcePath, Path destinationPath) {

        CopyResult result = new CopyResult();

        try {
            validatePaths(sourcePath, destinationPath);
            Files.createDirectories(destinationPath);

            Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        throws IOException {

                    if (!dir.equals(sourcePath)) {
                        Path relativeDir = sourcePath.relativize(dir);
                        Path targetDir = destinationPath.resolve(relativeDir);
                        Files.createDirectories(targetDir);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    try {
                        copySingleFile(file, sourcePath, destinationPath);
                        result.incrementSuccessCount();
                    } catch (AccessDeniedException e) {
                        handleAccessError(file, e, result);
                    } catch (IOException e) {
                        handleIOError(file, e, result);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    handleFileAccessError(file, exc, result);
                    return FileVisitResult.CONTINUE;
                }
            });

        } catch (IOException e) {
            log.error("Критическая ошибка при копировании: " + e.getMessage(), e);
            result.setCriticalError(e);
        }

        logCopySummary(result);

        return result;
    }

    /**
     * Копирует один файл
     */
    private void copySingleFile(Path sourceFile, Path sourceRoot, Path destinationRoot)
            throws IOException {

        Path relativePath = sourceRoot.relativize(sourceFile);
        Path targetFile = destinationRoot.resolve(relativePath);

        Files.copy(sourceFile, targetFile, copyOptions);

        log.info("Скопирован: " + sourceFile.getFileName() + " -> " + targetFile);
    }

    /**
     * Обрабатывает ошибки доступа
     */
    private void handleAccessError(Path file, AccessDeniedException e, CopyResult result) {
        log.warn("ОШИБКА ДОСТУПА: " + file + " - " + e.getMessage());
        result.addFailedFile(file, "Access Denied: " + e.getMessage());
    }

    /**
     * Обрабатывает общие ошибки ввода-вывода
     */
    private void handleIOError(Path file, IOException e, CopyResult result) {
        log.error("ОШИБКА ВВОДА-ВЫВОДА: " + file + " - " + e.getMessage());
        result.addFailedFile(file, "IO Error: " + e.getMessage());
    }

    /**
     * Обрабатывает ошибки доступа к файлу
     */
    private void handleFileAccessError(Path file, IOException exc, CopyResult result) {
        if (exc instanceof AccessDeniedException) {
            log.warn("ОШИБКА ДОСТУПА К ФАЙЛУ: " + file + " - " + exc.getMessage());
            result.addFailedFile(file, "File Access Denied: " + exc.getMessage());
        } else {
            log.warn("ОШИБКА ОБРАБОТКИ ФАЙЛА: " + file + " - " + exc.getMessage());
            result.addFailedFile(file, "Processing Error: " + exc.getMessage());
        }
    }

    /**
     * Проверяет валидность путей
     */
    private void validatePaths(Path sourcePath, Path destinationPath) throws IOException {
        if (!Files.exists(sourcePath)) {
            throw new NoSuchFileException("Исходный каталог не существует: " + sourcePath);
        }
        if (!Files.isDirectory(sourcePath)) {
            throw new IllegalArgumentException("Указанный путь не является каталогом: " + sourcePath);
        }
        if (sourcePath.equals(destinationPath)) {
            throw new IllegalArgumentException("Исходный и целевой каталоги не могут совпадать");
        }
        if (destinationPath.startsWith(sourcePath)) {
            throw new IllegalArgumentException("Целевой каталог не может быть внутри исходного");
        }
    }

    /**
     * Логирует сводку результатов
     */
    private void logCopySummary(CopyResult result) {
        log.info("Успешно скопировано: " + result.getSuccessCount() + " файлов");
        log.info("Не удалось скопировать: " + result.getFailedCount() + " файлов");

        if (result.hasCriticalError()) {
            log.error("Критическая ошибка: " + result.getCriticalError().getMessage());
        }

        if (!result.getFailedFiles().isEmpty()) {
            log.warn("Список файлов с ошибками:");
            result.getFailedFiles().forEach((file, error)
                    -> log.warn("  " + file + " - " + error)
            );
        }
    }

    /**
     * Класс для хранения результатов копирования
     */
    public static class CopyResult {

        private int successCount = 0;
        private int failedCount = 0;
        private Map<Path, String> failedFiles = new HashMap<>();
        private IOException criticalError;

        public void incrementSuccessCount() {
            successCount++;
        }

        public void incrementFailedCount() {
            failedCount++;
        }

        public void addFailedFile(Path file, String error) {
            failedFiles.put(file, error);
            incrementFailedCount();
        }

        public int getSuccessCount() {
            return successCount;
        }

        public int getFailedCount() {
            return failedCount;
        }

        public Map<Path, String> getFailedFiles() {
            return failedFiles;
        }

        public IOException getCriticalError() {
            return criticalError;
        }

        public void setCriticalError(IOException criticalError) {
            this.criticalError = criticalError;
        }

        public boolean hasCriticalError() {
            return criticalError != null;
        }

        public boolean isSuccess() {
            return failedCount == 0 && criticalError == null;
        }
    }
}
