/*
 * Serves the acknowledgment screen: it reads stored or archived files into byte arrays, builds
 * filter value lists and Oes row pages from AcknowledgmentUiRepo, and writes Excel exports through
 * methods inherited from AcknowledgmentXlsExport. Each file path built from caller input must pass
 * isInsideDir before it is opened. Read and export errors caught here come back as a Result with
 * code 1, success as code 0. The public downloadExcel creates a fresh directory per call, has the
 * private overload write the workbook into it, then turns the outcome into an HTTP response.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.ArchiveSettingException;
import ru.ixravik.uc.uccontainer.exception.ExportToXslException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.AcknowledgmentConsolidatedDto;
import ru.ixravik.uc.uccontainer.model.dto.AcknowledgmentFullDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiFilters;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.repo.tpackage.AcknowledgmentUiRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Result code 0 means success and 1 failure throughout; callers check getResultCode rather than
 * catching exceptions.
 */
@Service
public class AcknowledgmentServiceImpl extends AcknowledgmentXlsExport implements AcknowledgmentService {

    private static final Logger log = LoggerFactory.getLogger(AcknowledgmentServiceImpl.class);

    private final TpkgOutRepo tpkgOutRepo;
    private final AcknowledgmentUiRepo acknowledgmentUiRepo;

    private final DeltaSecurityService deltaSecurityService;

    @Autowired
    public AcknowledgmentServiceImpl(TpkgOutRepo tpkgOutRepo,
                                     AppSettingsService appSettingsService,
                                     AcknowledgmentUiRepo acknowledgmentUiRepo,
                                     DeltaSecurityService deltaSecurityService) {

        this.tpkgOutRepo = tpkgOutRepo;
        this.deltaSecurityService = deltaSecurityService;

        // appSettingsService is not declared in this class, so it is an inherited field; it must
        // be set here because both download methods and isNeedFilterByUserRole read it.
        this.appSettingsService = appSettingsService;
        this.acknowledgmentUiRepo = acknowledgmentUiRepo;
    }

    @Override
    public Result downloadInFile(String dirNameIn, String fileName) {

        return downloadInFile(dirNameIn, fileName, false);
    }

    /**
     * The file is located at base/dirNameIn/fileName and returned whole as bytes with a guessed
     * MIME type.
     */
    @Override
    public Result downloadInFile(String dirNameIn, String fileName, boolean archive) {

        log.debug("ui Acknowledgment start downloadInFile");
        try {
            // getArchivePath can throw when the archive setting is not usable; here that lands in
            // the outer catch and its message is returned with code 1.
            Path baseDir = archive ? Path.of(appSettingsService.getArchivePath().toString())
                    : Path.of(appSettingsService.getStoragePath().toString());
            Path filePath = Path.of(baseDir.toString(), dirNameIn, fileName);
            // Rejects names that climb out of the base, e.g. dirNameIn "../x" normalizes outside
            // it, and also empty names that resolve to the base itself.
            if (!isInsideDir(baseDir, filePath)) {
                log.error("file path outside of directory {}: {}", baseDir, filePath);
                return new Result(1, "Недопустимый путь к файлу");
            }

            File file = filePath.toFile();
            // Only existence is tested; a directory passes here and then fails in FileInputStream,
            // which is reported as a download error.
            if (file.exists()) {

                try (InputStream inputStream = new FileInputStream(filePath.toFile())) {

                    // guessContentTypeFromName returns null for an unknown extension, and that
                    // null is stored in the Result as is.
                    String type = URLConnection.guessContentTypeFromName(filePath.toString());
                    log.debug("downloadInFile: type '{}'", type);

                    // The whole file is read into memory, so its size is bounded by heap.
                    byte[] out = IOUtils.toByteArray(inputStream);
                    return new Result(0, type, out);
                } catch (IOException e) {
                    log.error(e.getLocalizedMessage());
                    return new Result(1, "Ошибка скачивания файла");
                } finally {
                    log.debug("ui Acknowledgment finish downloadInFile:{}", file);
                }
            } else {
                log.error("file not exists: {}", file);
                return new Result(1, "Файл не найден: "+file.getName()+
                        "\n Проверьте настройки директории хранения Дельта.");
            }
        } catch (Exception e) {
            log.error(e.getLocalizedMessage());
            return new Result(1, e.getLocalizedMessage());
        }finally {
            log.debug("ui Acknowledgment finish downloadInFile");
        }
    }

    /**
     * Looks up the package by GUID, chooses storage or archive root from its archived flag, and
     * serves a file from its incoming_files folder.
     */
    @Override
    public Result downloadTpkgFile(String guidTpkg, String fileName) {
        log.debug("ui Acknowledgment start downloadTpkgFile (file in tpkg)");
        TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkg(guidTpkg);
        if (tpkgOut == null) {
            log.error("tpkg not found: {}", guidTpkg);
            return new Result(1, "Пакет не найден: " + guidTpkg);
        }
        String storageDir;
        String tkDir = tpkgOut.getDirName();
        // Objects.equals treats a null archived flag as not archived, so only an exact 1 switches
        // to the archive root.
        if (Objects.equals(tpkgOut.getArchived(), Integer.valueOf(1))) {
            try {
                storageDir = appSettingsService.getArchivePath().toAbsolutePath().toString();
            } catch (ArchiveSettingException e) {
                return new Result(1, e.getMessage());
            }
        } else {
            storageDir = appSettingsService.getStoragePath().toString();
        }

        try {
            Path baseDir = Path.of(storageDir, tkDir, "incoming_files");
            Path filePath = Path.of(baseDir.toString(), fileName);
            // Confines fileName to incoming_files of this package; a name such as "../other.txt"
            // is refused.
            if (!isInsideDir(baseDir, filePath)) {
                log.error("file path outside of directory {}: {}", baseDir, filePath);
                return new Result(1, "Недопустимый путь к файлу");
            }
            File file = filePath.toFile();
            // Unlike downloadInFile, a directory is caught here and gets its own message in the
            // last branch.
            if (file.exists() && file.isFile()) {

                try (InputStream inputStream = new FileInputStream(filePath.toFile())) {

                    String type = URLConnection.guessContentTypeFromName(filePath.toString());
                    log.debug("downloadTpkgFile: type '{}'", type);

                    byte[] out = IOUtils.toByteArray(inputStream);
                    return new Result(0, type, out);
                } catch (IOException e) {
                    log.error("error download file {} :{}", file, e.getLocalizedMessage());
                    return new Result(1, "Ошибка скачивания файла "+file+":"+e.getLocalizedMessage());
                } finally {
                    log.debug("ui Acknowledgment finish read file (file in tpkg):{}", file);
                }
            } else if (!file.exists()) {
                log.error("file not exists: {}", file);
                return new Result(1, "Файл не найден:" + file.getName() +
                        "\n Проверьте настройки директории хранения Дельта.");
            } else if (!file.isFile()) {
                log.error("this is not a file: {}", file);
                return new Result(1, "Указан путь, не файл:"+file);
            }
        } catch (Exception e) {
            log.error(e.getLocalizedMessage());
            return new Result(1, e.getLocalizedMessage());
        }finally {
            log.debug("ui Acknowledgment finish downloadTpkgFile (file in tpkg)");
        }
        return new Result(1);
    }

    /**
     * Both paths are made absolute and normalized before comparing, so ".." segments are resolved
     * first. Path.startsWith compares whole name elements, so with base /data/store the target
     * /data/store2/f is outside, while /data/store/a/../f normalizes to /data/store/f and is
     * inside. The base itself counts as outside.
     */
    private static boolean isInsideDir(Path baseDir, Path filePath) {
        Path base = baseDir.toAbsolutePath().normalize();
        Path target = filePath.toAbsolutePath().normalize();
        return !target.equals(base) && target.startsWith(base);
    }

    /**
     * True only when access checking is enabled and the current user lacks AIB admin access; with
     * checking off, every user sees unfiltered lists.
     */
    private boolean isNeedFilterByUserRole() {
        return appSettingsService.isAccessCheckingEnabled() && ! deltaSecurityService.hasAdminAIBAccess();
    }

    @Override
    public Result getFilters() {
        UiFilters uiFilters = new UiFilters();
        Map<String, List<String>> lists = new HashMap<>();
        boolean isNeedFilterByUserRole = isNeedFilterByUserRole();
        lists.put("codeEs", acknowledgmentUiRepo.getDistinctCodeEs(isNeedFilterByUserRole));
        lists.put("oesStateName", acknowledgmentUiRepo.getDistinctOesStateName(isNeedFilterByUserRole));
        lists.put("regNum", acknowledgmentUiRepo.getDistinctRegNum(isNeedFilterByUserRole));
        lists.put("taskName", acknowledgmentUiRepo.getDistinctTaskName(isNeedFilterByUserRole));
        lists.put("reportDate", acknowledgmentUiRepo.getDistinctReportDate(isNeedFilterByUserRole));
        lists.put("tpkgOutStateName", acknowledgmentUiRepo.getDistinctTpkgOutStateName(isNeedFilterByUserRole));
        uiFilters.setLists(lists);
        return new Result(0, "данные получены", uiFilters);
    }


    @Override
    public Result getOessOneTpkg(Long tpkgOutId) {
        // A null list from the repository is logged as zero but passed on unchanged in the Result.
        List<AcknowledgmentConsolidatedDto> list = acknowledgmentUiRepo.getOessByOneTpkgOut(tpkgOutId);
        log.debug("ui acknowledgmentUiRepo data selected for {} tpkgOut, number of Оes:{}", tpkgOutId, list == null ? 0 : list.size());
        return new Result(0, "", list);
    }

    @Override
    public Result getOes(Long skip, Long take, UiParams uiParams) {
        final long startAt = System.currentTimeMillis();
        List<AcknowledgmentConsolidatedDto> list = acknowledgmentUiRepo.getOess(skip, take, uiParams);
        log.debug("ui acknowledgmentUiRepo data selected, number of Оes:{}", list == null ? 0 : list.size());
        log.debug("Acknowledgment getOes time: {}ms", System.currentTimeMillis() - startAt);
        return new Result(0, "", list);
    }

    @Override
    public Number getCountOes(UiParams uiParams) {
        final long startAt = System.currentTimeMillis();
        long countOes = acknowledgmentUiRepo.getCountOes(uiParams);
        log.trace("Acknowledgment getCountOes time: {}ms", System.currentTimeMillis() - startAt);
        return countOes;
    }

    @Override
    public ResponseEntity<Object> downloadExcel(boolean consolidated, boolean withOes, boolean withReceipt,
                                                boolean withFilters, UiParams uiParams,
                                                String fileName, boolean ignoreReceiptRows) {

        // Separate directory per call under the working directory, so concurrent exports do not
        // touch each other's files. It is deleted once the file is read into the reply.
        Path dir = Path.of(System.getProperty("user.dir"), ".delta", "tmp1", UUID.randomUUID().toString());
        try {
            // If the directory cannot be created the caller gets not-found, the same reply as a
            // failed export.
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error("Не создана директория для временного файла excel", e);
            return ResponseEntity.notFound().build();
        }
        Path excelFilePath = Path.of(dir.toString(), fileName);
        // fileName comes from the caller, so one like "../x.xlsx" would escape the per-call
        // directory; such names are refused before anything is written.
        if (!isInsideDir(dir, excelFilePath)) {
            log.error("excel file path outside of directory {}: {}", dir, excelFilePath);
            return ResponseEntity.notFound().build();
        }

        // The private overload writes the workbook into dir under fileName, the same path checked
        // above.
        Result result = downloadExcel(consolidated, withOes, withReceipt, withFilters, uiParams,
                fileName, dir.toString(), ignoreReceiptRows);
        // The file is served only when the export returned code 0; the directory is handed over as
        // well.
        return MyFileUtils.getBodyFileOrNotFound(result.getResultCode() == 0, excelFilePath.toFile(), dir.toFile());
    }

    /**
     * Writes either the consolidated or the full acknowledgment table to path/fileName and reports
     * the outcome as a Result.
     */
    private Result downloadExcel(boolean consolidated, boolean withOes, boolean withReceipt,
                                 boolean withFilters, UiParams uiParams,
                                 String fileName, String path, boolean ignoreReceiptRows) {

        // Without withFilters the caller's criteria are replaced by a fresh UiParams, so the
        // export does not use the screen's filters.
        if (!withFilters) {
            uiParams = new UiParams();
        }

        Path filePath = Path.of(path, fileName);
        if (consolidated) {
            try {

                // Null skip and take select all matching rows rather than one page;
                // ignoreReceiptRows is used only by this consolidated branch.
                List<AcknowledgmentConsolidatedDto> dtos = acknowledgmentUiRepo.getOess(null, null, uiParams);
                exportToExcelAcknConsolidated(new XSSFWorkbook(), dtos, filePath, withOes, withReceipt, ignoreReceiptRows);

            } catch (ExportToXslException e) {
                log.error("Ошибка при выгрузке сводной таблицы квитанций в exсel ", e);
                return new Result(1, "Ошибка при выгрузке сводной таблицы квитанций в exсel");
            } catch (Throwable throwable) {
                log.error("Ошибка при выборке данных для выгрузки сводной таблицы квитанций в exсel:", throwable);
                return new Result(1, "Ошибка при выборке данных для выгрузки сводной таблицы " +
                        "квитанций в exсel, см. log-файл.");
            }
        } else {
            try {
                // A new XSSFWorkbook is made for each export, so no workbook state carries over
                // between calls.
                List<AcknowledgmentFullDto> dtos = acknowledgmentUiRepo.getAcknFull(uiParams);
                exportToExcelAcknFull(new XSSFWorkbook(), dtos, filePath, withOes, withReceipt);

            } catch (ExportToXslException e) {
                log.error("Ошибка при выгрузке полной таблицы квитанций в exel ", e);
                return new Result(1, "Ошибка при выгрузке полной таблицы квитанций в exсel ");
            }  catch (Throwable throwable) {
                log.error("Ошибка при выборке данных для выгрузки полной таблицы квитанций в exсel:", throwable);
                return new Result(1, "Ошибка при выборке данных для выгрузки полной таблицы " +
                        "квитанций в exсel, см. log-файл.");
            }
        }

        return new Result(0, "Выгрузка квитанций в exel файл прошла успешно.");
    }


}
