/*
 * Lays out and fills the report file storage. A report's directory is computed from its report
 * date, creation time, plugin id and form code as
 * reports/pluginId/formCode/reportDate_createTimestamp. The public storeReportFile overloads
 * derive that directory from a Report or a ReportDto, and the Report variant also records the
 * directory and file name on the entity. Both overloads then hand off to a private copier, which
 * checks the source file, keeps the target inside the storage root, creates directories, removes
 * an existing copy and copies the file. deleteStoredReportFile can also be called on its own, and
 * isMaySetDeletedOnReport decides from the status code whether a report may be marked deleted.
 */
package ru.ixravik.uc.uccontainer.service.report;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.uccontainer.exception.ReportReestrException;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatusEnum;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportDto;

public class ReportReestrUtils {

    private static final Logger log = LoggerFactory.getLogger(ReportReestrUtils.class);

    /**
     * The last path element joins the report date (yyyy-MM-dd), an underscore and the creation
     * timestamp (yyyy-MM-dd_HH-mm-ss), so each creation time gets its own directory. Lombok
     * null-checks each parameter, and a null value throws NullPointerException.
     */
    public static @NonNull Path getRelativeReportPath(@NonNull LocalDate dateReport,
                                                      @NonNull LocalDateTime dateCreate,
                                                      @NonNull String pluginId,
                                                      @NonNull String formCode) {
        return Path.of(
                "reports",
                pluginId,
                formCode,
                DateTimeFormatter.ofPattern("yyyy-MM-dd").format(dateReport)
                        + "_" + DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").format(dateCreate)
        );
    }

    /**
     * Both overloads read the same four fields, so a Report and a ReportDto with equal values map
     * to the same directory.
     */
    public static @NonNull Path getRelativeReportPath(@NonNull Report report) {
        return getRelativeReportPath(
                report.getDateReport(),
                report.getDateCreate(),
                report.getPluginId(),
                report.getFormCode());
    }

    public static @NonNull Path getRelativeReportPath(@NonNull ReportDto report) {
        return getRelativeReportPath(
                report.getDateReport(),
                report.getDateCreate(),
                report.getPluginId(),
                report.getFormCode());
    }

    /**
     * @param report - отчет (должно быть уже установлено значение report.PluginId)
     * @param filePath - полный путь к исходному файлу
     * @param storagePath полный путь к хранилищу
     * @return путь к каталогу, в котором сохранен файл
     * @throws ReportReestrException
     */
    public static @NonNull Path storeReportFile(@NonNull Report report, @NonNull Path filePath,
                                                @NonNull Path storagePath) throws ReportReestrException {
        // The directory and file name are set on the entity before copying, so they stay set even
        // if the copy then throws.
        Path relativeReportDir = ReportReestrUtils.getRelativeReportPath(report);
        report.setFileDir(relativeReportDir.toString());
        report.setFileName(filePath.getFileName().toString());
        storeReportFile(relativeReportDir, filePath, storagePath);
        return relativeReportDir;
    }

    /**
     * Unlike the Report overload, this records nothing on the DTO; the caller gets the directory
     * only from the return value.
     */
    public static @NonNull Path storeReportFile(@NonNull ReportDto reportDto, @NonNull Path filePath,
                                                @NonNull Path storagePath) throws ReportReestrException {
        var relativeReportDir = ReportReestrUtils.getRelativeReportPath(reportDto);
        storeReportFile(relativeReportDir, filePath, storagePath);
        return relativeReportDir;
    }

    /**
     * @param relativeReportDir - относительный путь к каталогу отчета
     * @param filePath - полный путь к исходному файлу
     * @param storagePath полный путь к хранилищу
     * @throws ReportReestrException
     */
    private static void storeReportFile(@NonNull Path relativeReportDir,
                                        @NonNull Path filePath,
                                        @NonNull Path storagePath) throws ReportReestrException {
        // A missing source file fails here before any directory is created.
        if (!filePath.toFile().exists()){
            throw new ReportReestrException("Для сохранения в хранилище отчетов не найден указанный файл отчета:" + filePath);
        }
        Path reportDir = Path.of(storagePath.toString(), relativeReportDir.toString());
        String fileName = filePath.getFileName().toString();
        Path reportFilePath = Path.of(reportDir.toString(), fileName);
        // Both normalized absolute paths must lie under the normalized storage root. A plugin id
        // or form code containing ".." that climbs out is rejected. Path.startsWith compares whole
        // name elements, so a sibling such as "storage2" does not count as inside "storage".
        Path storageRoot = storagePath.toAbsolutePath().normalize();
        if (!reportDir.toAbsolutePath().normalize().startsWith(storageRoot)
                || !reportFilePath.toAbsolutePath().normalize().startsWith(storageRoot)) {
            throw new ReportReestrException("Каталог отчета выходит за пределы хранилища отчетов: " + relativeReportDir);
        }
        try {
            Files.createDirectories(reportDir);
            // An existing file of the same name is removed first through deleteStoredReportFile,
            // which clears a DOS read-only flag, before the copy writes the new one.
            deleteStoredReportFile(reportFilePath);
            Files.copy(filePath, reportFilePath, StandardCopyOption.REPLACE_EXISTING);
            log.info("stored report file:{} to {}", filePath, reportFilePath);
        } catch (IOException e) {
            // Only the IOException message is kept in the thrown exception; the original exception
            // is not attached as its cause.
            throw new ReportReestrException("Ошибка сохранения файла отчета: " + e.getMessage());
        }
    }

    /**
     * Deletes a report file already stored at this path. A read-only flag would block deleting it
     * on file systems with DOS attributes, so it is cleared first; where the flag can't be set the
     * step is skipped.
     */
    public static void deleteStoredReportFile(Path reportFilePath) throws IOException {
        // Only an existing regular file is deleted; directories and missing paths are left alone.
        if (reportFilePath.toFile().exists() && reportFilePath.toFile().isFile()) {
            try {
                Files.setAttribute(reportFilePath, "dos:readonly", false);
            } catch (UnsupportedOperationException | IOException e) {
                // Failing to clear the flag is only logged, and deletion is still attempted; a
                // failure there propagates as IOException.
                log.debug("dos:readonly not cleared on {}: {}", reportFilePath, e.getMessage());
            }
            Files.deleteIfExists(reportFilePath);
        }
    }

    /**
     * Builds the same layout as getRelativeReportPath but without Lombok checks, so a null field
     * surfaces as a NullPointerException from format or Path.of.
     */
    public static Path computeRelativeReportDir(Report report) {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String date_report = df.format(report.getDateReport());
        String date_create = dtf.format(report.getDateCreate());
        return Path.of("reports", report.getPluginId(), report.getFormCode(), date_report + "_" + date_create);
    }

    /**
     * проверяет отчет и статус отчета на возможность установки ему признака удаленного отчета
     * @param report - отчет для уничтожения
     * @return true - можно пометить отчет удаленным
     */
    public static boolean isMaySetDeletedOnReport(Report report){
        // A null report or a null status gives false. Otherwise the result is true only for the
        // CREATED, EDITED, CONTROLLED or FORMED codes, and any other code gives false.
        boolean result = report != null && report.getStatusReport() != null;
        if (result) {
            Integer status = report.getStatusReport();
            result = status.equals(RepStatusEnum.CREATED.getCode())
                    || status.equals(RepStatusEnum.EDITED.getCode())
                    || status.equals(RepStatusEnum.CONTROLLED.getCode())
                    || status.equals(RepStatusEnum.FORMED.getCode());
        }
        return result;
    }

}
