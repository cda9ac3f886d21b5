/*
 * Sorts input files into main OES files, attorney files and other files, builds an OES list by
 * pairing each OES with its attachment files, and writes the list.xml inventory. It also builds
 * the TA_LK directory path, the conveyor file name, the matrix zip of the signed archive and the
 * mail subject. sortingByTypes fills caller-supplied lists whose types match the inputs of
 * formOesList and the list.xml builders. All methods are static, and the only shared state is the
 * logger. Failures are reported as CreateTaLkException with a message that names the offending
 * files.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.FileNameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CheckOesFileStructureException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoFileException;
import ru.ixravik.uc.uccontainer.model.Oes;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.tk.OesAttachment;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.service.report.ReportUtils;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Stateless holder of static helpers; the logger is its only field.
 */
public class PrepareTalkUtils {
    private static final Logger log = LoggerFactory.getLogger(PrepareTalkUtils.class);

    /**
     * Сортировка файлов по типам
     */
    public static void  sortingByTypes(List<Path> paths, List<Boolean> attorneys,
                                            List<Path> mainOesFiles, List<Path> attorneyFiles, List<Path> otherFiles) throws CreateTaLkException {

        // attorneys must be index-aligned with paths, since attorneys.get(i) flags paths.get(i); a
        // path without a flag is not an attorney. Results are appended to the given lists, which
        // are not cleared first.
        if(paths==null || paths.isEmpty()) {
            throw new CreateTaLkException("Не заданы файлы для формирования упаковки");
        }
            log.debug("start sorting file for create tpkg from disk:{} files", paths.size());
            // Conflicting files are collected across the whole loop, so one exception lists every
            // file that is both an OES and flagged as an attorney, not just the first one.
            List<Path> errFiles = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                Path filePath = paths.get(i);
                log.debug("file: {}", filePath);
                boolean isOes;
                // A failed structure check is treated as "not OES", so that file goes to
                // attorneyFiles or otherFiles instead of stopping the sort.
                try {
                    isOes = ReportUtils.isOesFile(filePath);
                } catch (CheckOesFileStructureException e) {
                    isOes = false;
                }
                if (isOes) {
                    if (i < attorneys.size() && attorneys.get(i)) {
                        errFiles.add(filePath);
                    }
                    // A conflicting file is still added to mainOesFiles before the exception is
                    // thrown, so a caller that catches it sees partly filled lists.
                    mainOesFiles.add(filePath);
                } else {
                    if (i < attorneys.size() && attorneys.get(i)) {
                        attorneyFiles.add(filePath);
                    } else {
                        otherFiles.add(filePath);
                    }
                }
            }
            if (!errFiles.isEmpty()) {
                StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как данные файлы одновременно являются как основными файлами ОЭС так и файлами доверенностей ");
                errFiles.forEach(path -> err.append(path.getFileName().toString()).append(", "));
                // errFiles is non-empty here, so at least one name plus ", " was appended; cutting
                // 2 characters removes only the trailing separator.
                err.setLength(err.length() - 2);
                throw new CreateTaLkException(err.toString());
            }
    }

    /**
     * Создаем файл list.xml
     */

    public static void createListXml(OesInfo oesInfo, List<Path> attorneyFiles, Path listXmlPath) throws CreateTaLkException {
        String beginTag = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<lst:InventoryList xsi:schemaLocation=\"urn:cbr-ru:list list.xsd\" " +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:lst=\"urn:cbr-ru:list\">";
        // Entries are appended in a fixed order: the OES xml with DocType "1", its attachments
        // with "2", then attorney files with "3". Each GUID is wrapped in braces, and FileName is
        // the base name without its extension, so "report.xml" gives FileName="report".
        StringBuilder stb = new StringBuilder(beginTag);
        // xml ЭС
        String oesFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                "1", "xml", oesInfo.getOesGuid(),
                escapeXml(FileNameUtils.getBaseName(oesInfo.getFileName())));
        stb.append(oesFileInfo);

        // Вложения к ЭС
        for (OesAttachment oesAttachment : oesInfo.getAttachments()) {
            // The attachment's FileType and GUID come from the OesAttachment read from the OES,
            // not from a file on disk.
            String fileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "2", oesAttachment.getExtension(), oesAttachment.getGuid(),
                    escapeXml(FileNameUtils.getBaseName(oesAttachment.getFileName())));
            stb.append(fileInfo);
        }

        // Вложения к доверенности
        for (Path attorneyFile : attorneyFiles) {
            // Each attorney file gets a new random UUID on every call, so two runs for the same
            // file give different GuidName values. For a path like "in/dov.pdf", FileType is "pdf"
            // and FileName is "dov".
            String attorneyFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "3", FileNameUtils.getExtension(attorneyFile.toString()), UUID.randomUUID(),
                    escapeXml(FileNameUtils.getBaseName(attorneyFile.getFileName().toString())));
            stb.append(attorneyFileInfo);
        }
        stb.append("</lst:InventoryList>");
        // A write failure is logged and rethrown as CreateTaLkException.
        try {
            // With no open options, writeString creates the file or truncates an existing one, so
            // an older list.xml is replaced, not appended to.
            Files.writeString(listXmlPath, stb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Ошибка при создании файла описи list.xml.", e);
            throw new CreateTaLkException("Ошибка при создании файла описи list.xml.", e);
        }
    }

    /**
     * Same layout as createListXml, but for several OES in one inventory. Attorney entries are
     * written once, after all OES.
     */
    public static void createListXmlMultiform(List<Oes> oesList, List<Path> attorneyFiles, Path listXmlPath) throws CreateTaLkException {
        String beginTag = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<lst:InventoryList xsi:schemaLocation=\"urn:cbr-ru:list list.xsd\" " +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:lst=\"urn:cbr-ru:list\">";
        StringBuilder stb = new StringBuilder(beginTag);
        // Each OES adds its xml entry followed at once by its own attachments, so the entry order
        // follows oesList.
        for (Oes oesFiles : oesList) {
            OesInfo oesInfo = oesFiles.getOesInfo();

            // xml ЭС
            String oesFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "1", "xml", oesInfo.getOesGuid(),
                    escapeXml(FileNameUtils.getBaseName(oesInfo.getFileName())));
            stb.append(oesFileInfo);

            // Вложения к ЭС
            for (OesAttachment oesAttachment : oesInfo.getAttachments()) {
                String fileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                        "2", oesAttachment.getExtension(), oesAttachment.getGuid(),
                        escapeXml(FileNameUtils.getBaseName(oesAttachment.getFileName())));
                stb.append(fileInfo);
            }
        }

        // Вложения к доверенности
        for (Path attorneyFile : attorneyFiles) {
            String attorneyFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "3", FileNameUtils.getExtension(attorneyFile.toString()), UUID.randomUUID(),
                    escapeXml(FileNameUtils.getBaseName(attorneyFile.getFileName().toString())));
            stb.append(attorneyFileInfo);
        }
        stb.append("</lst:InventoryList>");
        try {
            Files.writeString(listXmlPath, stb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Ошибка при создании файла описи list.xml.", e);
            throw new CreateTaLkException("Ошибка при создании файла описи list.xml.", e);
        }
    }

    /**
     * Returns null for null input. "&" is replaced first so that the entities produced by the
     * later replacements are not escaped again; for example, a<b&c becomes a&lt;b&amp;c.
     */
    public static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Works on a copy of otherFiles, so the caller's list is not changed. Each OES in turn takes
     * its attachments from the files that are still unclaimed, and any file left over at the end
     * stops packing with an exception.
     */
    public static List<Oes> formOesList(List<Path> mainOesFiles, List<Path> otherFiles) throws CreateTaLkException {
        List<Path> localOtherFiles = new ArrayList<>(otherFiles);
        List<Oes> oesList = new ArrayList<>();
        for (Path oesFile : mainOesFiles) {
            Oes oes = new Oes();
            oes.setOesFilePath(oesFile);
            // The Oes is added before its info is read; a read failure throws, so a partly built
            // list is never returned.
            oesList.add(oes);
            try {
                oes.setOesInfo(ReportUtils.readOesInfo(oesFile));
            } catch (CantReadOesFileException e) {
                throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
            }

            try {
                List<Path> attachFiles = seekAttachFiles(oes, localOtherFiles);
                oes.setOtherFiles(attachFiles);
                // Removing the claimed files keeps a later OES from matching them again and leaves
                // only unclaimed files for the final check.
                localOtherFiles.removeAll(attachFiles);
            } catch (CreateTaLkNoFileException e) {
                throw new CreateTaLkException(e);
            }
        }
        // Example: an OES expects a.pdf, and the other files are a.pdf and b.txt; a.pdf is claimed
        // and b.txt remains, so the exception names b.txt.
        if (!localOtherFiles.isEmpty()) {
            String err = "Процесс упаковки остановлен, так как присутствуют лишние файлы "
                    + localOtherFiles.stream().map(Path::getFileName).map(Path::toString).collect(Collectors.joining(", "));
            throw new CreateTaLkException(err);
        }
        return oesList;
    }

    /**
     * Matches attachment names to files by lower-cased file name only, ignoring directories, so
     * attachment "Doc.PDF" matches file "doc.pdf". When two files share a lower-cased name, the
     * later one in the list overwrites the earlier in the map. Every missing attachment is
     * gathered before a single exception is thrown.
     */
    private static List<Path> seekAttachFiles(Oes oes, List<Path> otherFiles) throws CreateTaLkNoFileException {
        List<Path> result = new ArrayList<>();
        List<OesAttachment> missedAttaches = new ArrayList<>();
        Map<String, Path> otherFilesMap = new HashMap<>();
        otherFiles.forEach(otherFile -> otherFilesMap.put(otherFile.getFileName().toString().toLowerCase(), otherFile));

        oes.getOesInfo().getAttachments().forEach(attachment -> {
            if (otherFilesMap.containsKey(attachment.getFileName().toLowerCase())) {
                result.add(otherFilesMap.get(attachment.getFileName().toLowerCase()));
            } else {
                log.info("Отсутствует сопроводительный файл " + attachment.getFileName());
                missedAttaches.add(attachment);
            }
        });
        if (!missedAttaches.isEmpty()) {
            String err = "Процесс упаковки остановлен, так как отсутствуют "
                    + missedAttaches.stream().map(OesAttachment::getFileName).collect(Collectors.joining(", "))
                    + " для " + oes.getOesFilePath().getFileName().toString();
            throw new CreateTaLkNoFileException(err);
        }
        return result;
    }

    /**
     * Определяем относится ли ЭС к 0409310
     */
    public static String  routeByOesInfo(OesInfo oesInfo) {
        // Returns "Zadacha_113" only when the OKUD equals "0409310" exactly; any other value,
        // including a null OKUD, gives null.
        if (oesInfo.getOkud() != null) {
            if (oesInfo.getOkud().equals("0409310")) {
                return "Zadacha_113";
            }
        }
        return null;
    }

    /**
     * Находим родительскую директорию для создаваемой ТА ЛК
     */
    public static Path getTalkRelativeDirPath(OesInfo oesInfo, LocalDateTime createDateTime) {
        // The result has the form TA_LK/<okud or kodForm>/<reportDate as ddMMyyyy>_<createDateTime
        // as ddMMyyyy_HHmmss_SSS>. The milliseconds keep two folders created within the same
        // second apart. A null or empty OKUD falls back to kodForm.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("ddMMyyyy");
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("ddMMyyyy_HHmmss_SSS");
        if (oesInfo.getOkud() != null && !oesInfo.getOkud().isEmpty()) {
            return Path.of("TA_LK", oesInfo.getOkud(), oesInfo.getReportDate().format(df) + "_" +
                    createDateTime.format(dtf));
        } else {
            return Path.of("TA_LK", oesInfo.getKodForm(), oesInfo.getReportDate().format(df) + "_" +
                    createDateTime.format(dtf));
        }
    }

    /**
     * Возвращаем имя файла для конвейера
     */
    public static String getFileNameForConveyor(TpkgOut tpkgOut) {
        // Objects.equals tolerates a null task id. Only for the CONVEYOR task is the name passed
        // through MyFileUtils.removePrefix with "arch_"; all other tasks keep the stored name.
        if (Objects.equals(tpkgOut.getTaskId(), TpkgTaskEnum.CONVEYOR.getId())) {
            return MyFileUtils.removePrefix(tpkgOut.getFileName(), "arch_");
        } else {
            return tpkgOut.getFileName();
        }
    }

    /**
     * Формируем zip с ТА ЛК (подписи рядом с ним) - для матрицы
     */

    public static Path packArchAndSignsToMatrixZip(Path signedTALK, TpkgOut tpkgOut) throws IOException, CreateTaLkException {
        return packArchAndSignsToMatrixZip(signedTALK, getFileNameForConveyor(tpkgOut));
    }

    /**
     * Writes the zip into a "matrix" subdirectory next to the signed archive, so the new zip is
     * not in the directory it lists. The name is newFileName when it has text, otherwise the
     * signed archive's own name. An existing file with that name is deleted first.
     */
    public static Path packArchAndSignsToMatrixZip(Path signedTALK, String newFileName) throws IOException, CreateTaLkException {
        if (signedTALK == null) {
            throw new IllegalArgumentException("Не задан архив с отчетом (подписи рядом)");
        }

        Path dirTALK = signedTALK.getParent();
        String fileName = StringUtils.hasText(newFileName) ? newFileName : signedTALK.getFileName().toString();

        if (dirTALK != null && dirTALK.toFile().exists()) {
            Path matrixZipDir = Path.of(dirTALK.toAbsolutePath().toString(), "matrix");
            Files.createDirectories(matrixZipDir);
            Path newZip  = Path.of(matrixZipDir.toString(), fileName);
            Files.deleteIfExists(newZip);
            try (ZipArchiveOutputStream newZOS = new ZipArchiveOutputStream(new FileOutputStream(newZip.toFile()))) {
                // Collects only files in dirTALK itself whose names end in .zip, .xml or .sig, in
                // any case; subdirectories such as matrix are skipped. listFiles returns null when
                // the directory cannot be read, which leads to the exception below; an empty array
                // gives a zip with no entries.
                File[] listFiles = dirTALK.toFile().listFiles((dir, name) -> name.toLowerCase().endsWith(".zip")
                        || name.toLowerCase().endsWith(".xml")
                        || name.toLowerCase().endsWith(".sig"));
                if (listFiles != null) {
                    for (File file : listFiles) {
                        if (!file.isDirectory()) {
                            MyFileUtils.addFileToZip(newZOS, file);
                        }
                    }
                } else {
                    throw new CreateTaLkException("Отсутствуют файлы в директории хранения ТАЛК: " + dirTALK);
                }
            }
            return newZip;
        } else {
            throw new CreateTaLkException("Отсутствует или недоступна директория хранения ТАЛК: " + dirTALK);
        }
    }

    /**
     *  Формирование темы письма
     */

    public static String formMsgSubject(Oes oes, Report report) {
        // Without a report, the subject uses the OES kodForm and report date. With a report, it
        // uses the OKUD, followed by the form code in parentheses, when the OKUD has text, and
        // otherwise the form code alone. Dates are formatted as dd.MM.yyyy.
        if (report == null) {
            return "Документ " + oes.getOesInfo().getKodForm() + "; отчётная дата " +
                    oes.getOesInfo().getReportDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } else {
            if (StringUtils.hasText(report.getOkud())) {
                return "Документ "
                        + report.getOkud()
                        + " (" + report.getFormCode() + ")"
                        + "; отчётная дата "
                        + report.getDateReport().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            } else {
                return "Документ " + report.getFormCode() + "; отчётная дата " +
                        report.getDateReport().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            }
        }
    }

}
