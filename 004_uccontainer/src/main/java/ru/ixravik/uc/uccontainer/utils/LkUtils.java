package ru.ixravik.uc.uccontainer.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.uccontainer.exception.LkReceiptException;
import ru.ixravik.uc.uccontainer.exception.UnzipException;
import ru.ixravik.uc.uccontainer.model.LkFile;
import ru.ixravik.uc.uccontainer.model.LkMessage;

/**
 * Общие действия с сообщениями личного кабинета (ЛК).
 */
public final class LkUtils {

    private static final Logger log = LoggerFactory.getLogger(LkUtils.class);

    private static final DateTimeFormatter LK_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String IES1_XML = "IES1.XML";
    private static final String IES2_XML = "IES2.XML";
    private static final String TITLE_TXT = "Title.txt";

    private LkUtils() {
    }

    /** Дата и время в виде, в котором их принимает ЛК: 2024-01-31T10:15:30. */
    public static String formatDateForLK(LocalDateTime dateTime) {
        return dateTime == null ? null : LK_DATE_TIME.format(dateTime);
    }

    /** Имя файла ИЭС1 или ИЭС2 среди файлов сообщения (последнее подходящее). */
    public static String getIesFileName(List<LkFile> lkFiles) throws LkReceiptException {
        String iesFileName = null;
        if (lkFiles != null) {
            for (LkFile lkFile : lkFiles) {
                String name = lkFile.getName();
                if (name != null && (name.toUpperCase().endsWith(IES1_XML) || name.toUpperCase().endsWith(IES2_XML))) {
                    iesFileName = name;
                }
            }
        }
        if (iesFileName == null) {
            throw new LkReceiptException("В сообщении нет файла ИЭС1 или ИЭС2");
        }
        return iesFileName;
    }

    /** Содержимое Title.txt из каталога сообщения; null, если файла нет или он не читается. */
    public static String readTitleTxtFile(LkMessage message, String dir) {
        Path titleTxtPath = Path.of(dir, TITLE_TXT);
        if (!Files.exists(titleTxtPath)) {
            return null;
        }
        try {
            return Files.readString(titleTxtPath);
        } catch (IOException e) {
            log.error("Ошибка при чтении файла title.txt из состава сообщения {}", message.getId(), e);
            return null;
        }
    }

    /**
     * Извлекает из архива сообщения ЛК вложенный архив ТА ФОИВ (первый файл *.zip) в каталог
     * архива сообщения. Если вложенного архива нет, возвращается сам архив сообщения.
     */
    public static Path extractTaFoivFromZip(File lkZip) throws UnzipException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(lkZip.toPath()))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = Path.of(entry.getName()).getFileName().toString();
                if (!entry.isDirectory() && name.toLowerCase().endsWith(".zip")) {
                    Path target = lkZip.toPath().resolveSibling(name);
                    copy(zis, target);
                    return target;
                }
            }
        } catch (IOException e) {
            throw new UnzipException("Ошибка извлечения архива ТА ФОИВ из " + lkZip.getName(), e);
        }
        return lkZip.toPath();
    }

    /** Скрывает в тексте значения пароля, логина, токена и заголовка Authorization. */
    public static String maskSensitiveInfo(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("(?i)(password|passwd|pwd|login|token|authorization)([\"']?\\s*[:=]\\s*[\"']?(?:basic\\s+|bearer\\s+)?)[^\\s\"',;&]+",
                "$1$2*****");
    }

    private static void copy(InputStream in, Path target) throws IOException {
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
