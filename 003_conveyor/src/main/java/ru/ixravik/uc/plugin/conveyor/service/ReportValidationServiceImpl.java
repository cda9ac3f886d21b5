/*
 * Runs report validation through ReportController and stores the outcome as JSON files in a
 * per-report folder under the relative reports directory, then serves those files back.
 * reportValidate writes Validate.json with the parsed issue list, then ValidationInfo.json with
 * error and warning counts. getValidationInfo later adds the last-modified time of the core's
 * Report.json to that summary and writes it back. Every path is built by reportDir, which rejects
 * identifiers that escape the base folder or equal it.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.plugin.conveyor.controller.ReportController;
import ru.ixravik.uc.plugin.conveyor.dao.KeyValue;
import ru.ixravik.uc.plugin.conveyor.dao.repo.KeyValueRepo;
import ru.ixravik.uc.plugin.conveyor.dto.report.ReportInfoOfValidationDto;
import ru.ixravik.uc.plugin.conveyor.dto.report.ReportValidateDto;

@Service
public class ReportValidationServiceImpl implements ReportValidationService {

    private static final Logger log = LoggerFactory.getLogger(ReportValidationServiceImpl.class);
    static String REPORT_HOME = "reports";
    static String REPORT_CORE_HOME;

    static {
        // Core-side report folder read by getValidationInfo: corelinux/reports when the os.name
        // property contains linux in any letter case, otherwise corewin/reports.
        REPORT_CORE_HOME = "corewin/reports";
        if (System.getProperty("os.name").toLowerCase().contains("linux")) {
            REPORT_CORE_HOME = "corelinux/reports";
        }
    }

    static final String VALIDATE_FILE = "Validate.json";
    static final String VALIDATION_INFO_FILE = "ValidationInfo.json";
    static final String NO_ERRORS_RESPONSE = "[]";
    static final String REPORT_FILE = "Report.json";

    @Autowired
    KeyValueRepo keyValueRepo;
    @Autowired
    ReportController reportController;

    /**
     * Returns the core's raw response unchanged in every case, so the caller gets it even when
     * parsing or file writing fails; those failures are only logged.
     */
    @Override
    /**
     * Метод валидации отчета со стороны ядра.
     * Ядро возвращает результаты в виде массива объектов ReportValidateDto
     */
    public String reportValidate(String reportId) {

        String response = reportController.reportValidate(reportId);

        ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();

        // The stored value is the relative path reports/<reportId>/Validate.json. It is inserted
        // only when no record exists under the key, so repeated validations keep the first one.
        String key = "validate_file." + reportId;
        // Запись пути файла результатов валидации в БД
        if (keyValueRepo.selectByKeys(key).isEmpty()) {
            KeyValue keyValue = KeyValue.createStringKeyValue(key,
                    String.valueOf(reportDir(REPORT_HOME, reportId).resolve(VALIDATE_FILE)));
            keyValueRepo.save(keyValue);
            log.info("Путь результата валидации отчёта {} сохранён в БД", reportId);
        }


        // если ошибок валидации отчета нет, запишем пустой массив и закончим метод
        if (response.equals(NO_ERRORS_RESPONSE)) {
            try {
                checkDirectoryExist(reportId);
                // An empty array is written so that Validate.json holds an empty list.
                mapper.writeValue(reportDir(REPORT_HOME, reportId).resolve(VALIDATE_FILE).toFile(), new ReportValidateDto[0]);
            } catch (IOException e) {
                log.error("Ошибка записи файла Validate.json");
            }
            // The summary is written with zero counts even if writing Validate.json just above
            // failed.
            saveResultsOfReportValidate(reportId, null);
            return response;
        }

        // есть ошибки вывод массива ошибок
        try {
            // A response that does not parse as a ReportValidateDto array leaves both files as any
            // earlier run left them.
            ReportValidateDto[] reportValidateDtos = mapper.readValue(response, ReportValidateDto[].class);
            try {
                checkDirectoryExist(reportId);
                mapper.writeValue(reportDir(REPORT_HOME, reportId).resolve(VALIDATE_FILE).toFile(), reportValidateDtos);
                // This runs only after Validate.json was written, so a failed write leaves
                // ValidationInfo.json unchanged.
                saveResultsOfReportValidate(reportId, reportValidateDtos);
            } catch (IOException e) {
                log.error("Ошибка записи файла Validate.json");
            }
        } catch (IOException e) {
            log.error("Ошибка парсинга ответа валидации отчёта от ядра");
        }
        return response;
    }

    /**
     * Сохранение результатов валидации отчета в ValidationInfo.json
     */
    public void saveResultsOfReportValidate(String reportId, ReportValidateDto[] reportValidateDtos) {

        ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();
        // A severity is counted only if it equals WARNING or ERROR exactly, and any other value
        // counts in neither; for example ERROR, WARNING, ERROR, INFO gives 2 errors and 1 warning.
        // A null array, as passed for a clean report, gives zero for both.
        int countOfErrors = 0;
        int countOfWarnings = 0;
        String validationDate = getCurrentFormatDate(new Date());

        if (reportValidateDtos != null) {
            for (ReportValidateDto dto : reportValidateDtos) {
                if (dto.getTaxonomySeverityId().equals("WARNING")) {
                    countOfWarnings++;
                }
                if (dto.getTaxonomySeverityId().equals("ERROR")) {
                    countOfErrors++;
                }
            }
        }
        // The last-edit date stays null here and is filled in later by getValidationInfo.
        ReportInfoOfValidationDto reportInfoOfValidationDto = new ReportInfoOfValidationDto(countOfErrors, countOfWarnings, validationDate, null);
        try {
            checkDirectoryExist(reportId);
            mapper.writeValue(reportDir(REPORT_HOME, reportId).resolve(VALIDATION_INFO_FILE).toFile(), reportInfoOfValidationDto);
        } catch (IOException e) {
            log.error("Ошибка сохранения данных валидации в ValidationInfo.json");
        }
    }

    /**
     * Returns Validate.json verbatim, or null when it cannot be read, for example before the
     * report's first validation.
     */
    @Override
    /**
     * Вывод результатов валидации отчета
     */
    public String getValidationResult(String reportId) {
        try {
            return Files.readString(reportDir(REPORT_HOME, reportId).resolve(VALIDATE_FILE));
        } catch (IOException e) {
            log.error("Не удалось загрузить файл с результатами валидации отчёта " + VALIDATE_FILE);
            return null;
        }
    }

    @Override
    /**
     * Получение информации о валидации отчета
     */
    public String getValidationInfo(String reportId) {
        try {
            ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();
            ReportInfoOfValidationDto reportInfoOfValidationDto = mapper.readValue(reportDir(REPORT_HOME, reportId).resolve(VALIDATION_INFO_FILE).toFile(), ReportInfoOfValidationDto.class);
            // File.lastModified returns 0 when Report.json does not exist, so a missing file
            // formats as the epoch in the local time zone rather than failing.
            Date date = new Date(reportDir(REPORT_CORE_HOME, reportId).resolve(REPORT_FILE).toFile().lastModified());
            String lastModifiedData = getCurrentFormatDate(date);
            reportInfoOfValidationDto.setLastEditReportDate(lastModifiedData);

            try {
                mapper.writeValue(reportDir(REPORT_HOME, reportId).resolve(VALIDATION_INFO_FILE).toFile(), reportInfoOfValidationDto);
            } catch (IOException e) {
                log.error("Ошибка сохранения даты последнего обновления репорта в ValidationInfo.json");
            }

            // The method re-reads the file instead of serialising the object, so if the write
            // above failed the caller gets the earlier content without the new date.
            return Files.readString(reportDir(REPORT_HOME, reportId).resolve(VALIDATION_INFO_FILE));
        } catch (IOException e) {
            log.error("Не удалось загрузить файл с результатами валидации отчёта " + VALIDATION_INFO_FILE);
            return null;
        }
    }

    /**
     * Метод форматирует дату в виде dd-MM-yyyy HH:mm:ss
     */
    public String getCurrentFormatDate(Date date) {
        // Uses the JVM default time zone and locale; joining the two formatters with a space gives
        // the same text as the single pattern dd-MM-yyyy HH:mm:ss.
        SimpleDateFormat formatterDate = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm:ss");
        return formatterDate.format(date) + " " + formatterTime.format(date);
    }

    /**
     * Метод создает директорию отчёта в папке отчётов, если таковая отсутствует
     */
    public void checkDirectoryExist(String reportId) {
        // reportDir can throw IllegalArgumentException. The boolean from mkdirs is ignored, so a
        // folder that cannot be created shows up only as an IOException on the next write.
        Path path = reportDir(REPORT_HOME, reportId);
        path.toFile().mkdirs();
    }

    /**
     * Возвращает каталог отчёта внутри указанного базового каталога
     */
    private static Path reportDir(String base, String reportId) {
        // The identifier is checked after normalising to an absolute path and must land strictly
        // inside the base. So 42 gives reports/42 and a/b is accepted, while ../x ends outside and
        // . normalises to the base itself; both of those throw. The path returned is the
        // unnormalised relative one.
        Path dir = Path.of(base, reportId);
        Path baseDir = Path.of(base).toAbsolutePath().normalize();
        Path resolved = dir.toAbsolutePath().normalize();
        if (!resolved.startsWith(baseDir) || resolved.equals(baseDir)) {
            throw new IllegalArgumentException("Некорректный идентификатор отчёта: " + reportId);
        }
        return dir;
    }
}
