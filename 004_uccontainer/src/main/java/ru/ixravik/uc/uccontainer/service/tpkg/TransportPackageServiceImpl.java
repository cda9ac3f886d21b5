package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.ixravik.uc.uccontainer.exception.TpkgOutInsertException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CheckOesAttachmentsException;
import ru.ixravik.uc.uccontainer.exception.CheckOesFileStructureException;
import ru.ixravik.uc.uccontainer.exception.CreateTransportEnvelopeException;
import ru.ixravik.uc.uccontainer.exception.MyCanonicalizationException;
import ru.ixravik.uc.uccontainer.exception.NormalizationException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrException;
import ru.ixravik.uc.uccontainer.exception.SignFileException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.exception.UnzipException;
import ru.ixravik.uc.uccontainer.model.EnvelopeTome;
import ru.ixravik.uc.uccontainer.model.db.report.RepAttach;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.PackageSettingsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.TkSettings;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.model.tk.FileInfo;
import ru.ixravik.uc.uccontainer.model.tk.OesAttachment;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.model.tk.PackagePart;
import ru.ixravik.uc.uccontainer.model.tk.PartOfFile;
import ru.ixravik.uc.uccontainer.model.tk.ReportMessage;
import ru.ixravik.uc.uccontainer.model.tk.Tk;
import ru.ixravik.uc.uccontainer.model.tk.TkDatas;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.model.xml.receipt.AuthenticationCode;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Emessage;
import ru.ixravik.uc.uccontainer.repo.report.RepAttachRepository;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.ParamsService;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrService;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.report.ReportUtils;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;
import ru.ixravik.uc.uccontainer.web.SkziAdapterService;

/**
 * Builds outgoing transport packages (ТК). Every flow runs the same steps in the same order. First
 * the report files go into <dir>/incoming_files and the OES is read. Then the files are signed and
 * encrypted from incoming_files into <dir>, and the top-level files of <dir> are rewritten as
 * Base64 text. Next they are split into tomes by byte size, and one signed XML per tome is written
 * together with its tpkg_out rows. Last, the helper files are deleted. Each step reads what the
 * previous one left on disk, so the order can't be changed.
 */
@Service
public class TransportPackageServiceImpl implements TransportPackageService {

    private static final Logger log = LoggerFactory.getLogger(TransportPackageServiceImpl.class);

    private static final String WINDOWS_1251 = "windows-1251";
    private static final String TU_45 = "ТУ.45";
    private static final String DEFAULT_TASK_NAME = "МПСО";
    /**
     * Used inside the tome XML; file names use a dash variant because Windows file names can't
     * hold colons.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String OKO_PLUGIN_ID = "325476";
    private static final String PPED_PLUGIN_ID = "10819";
    /**
     * Millisecond precision separates working directories of runs started in different
     * milliseconds.
     */
    private static final String DATE_TIME_PATTERN_DIR = "ddMMyyyy_HHmmss_SSS";
    private static final String OES_TYPE_VALUE_NOT_ACCEPTED = "Недопустимое значение атрибута ВидОЭС. Допустимые значения: \"Отчетность КО\", \"Отчетность ТУ\"";


    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final ReportRepository reportRepository;
    private final RepAttachRepository repAttachRepository;
    private final LoggerAPIService loggerApiService;
    private final PluginsRegister pluginsRegister;
    private final ParamsService paramsService;
    private final SkziAdapterService skziAdapterService;
    private final ReportReestrService reportReestrService;
    private final TransportPackageOutService transportPackageOutService;
    private final MassMailNotificationService massMailNotificationService;
    private final AppSettingsService appSettingsService;


    @Autowired
    public TransportPackageServiceImpl(TpkgOutRepo tpkgOutRepo, TpkgOutFileRepo tpkgOutFileRepo, ReportRepository reportRepository,
                                       RepAttachRepository repAttachRepository, LoggerAPIService loggerApiService,
                                       PluginsRegister pluginsRegister, ParamsService paramsService,
                                       SkziAdapterService skziAdapterService, ReportReestrService reportReestrService,
                                       TransportPackageOutService transportPackageOutService, MassMailNotificationService massMailNotificationService,
                                       AppSettingsService appSettingsService
                                       ) {
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.reportRepository = reportRepository;
        this.repAttachRepository = repAttachRepository;
        this.loggerApiService = loggerApiService;
        this.pluginsRegister = pluginsRegister;
        this.paramsService = paramsService;
        this.skziAdapterService = skziAdapterService;
        this.reportReestrService = reportReestrService;
        this.transportPackageOutService = transportPackageOutService;
        this.massMailNotificationService = massMailNotificationService;
        this.appSettingsService = appSettingsService;
    }


    /**
     * The plugin of the first report decides the flow for all ids. An unknown first id returns an
     * empty list without packing anything, and an empty array fails on reportIds[0].
     */
    @Override
    public List<Integer> makeEnvelopeFromDb(Integer[] reportIds, Integer packageOptionId, String encryptionCertificateId, String[] recipientsCertificates, Integer tomeSizeInMb) throws CreateTransportEnvelopeException {
        Optional<Report> reportOpt = reportRepository.findById(reportIds[0].longValue());
        if (reportOpt.isPresent()) {
            if (reportOpt.get().getPluginId().equals(OKO_PLUGIN_ID)) {
                return makeEnvelopeFromDbOKO(reportIds, packageOptionId, encryptionCertificateId, recipientsCertificates, tomeSizeInMb);
            } else if (reportOpt.get().getPluginId().equals(PPED_PLUGIN_ID)) {
                throw new CreateTransportEnvelopeException("Функция упаковки отчета для расширения ППЭД не реализована.");
            } else {
                return makeEnvelopeFromDbStandardEdition(reportIds, packageOptionId, encryptionCertificateId, recipientsCertificates, tomeSizeInMb);
            }
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Packs reports whose files lie in report.getFileDir(). Ids that are not found are skipped,
     * and every found report must have status 4 or above. All missing files are collected before
     * one exception lists them. One report is packed alone, with or without attachments. Several
     * reports go into one Multiform package under option 1 if none has attachments, or one package
     * per report under option 2. Anything else ends in "Такой вариант упаковки не предусмотрен",
     * including no report found and several reports under option 1 where exactly one has
     * attachments.
     */
    public List<Integer> makeEnvelopeFromDbStandardEdition(Integer[] reportIds, Integer packageOptionId, String keyName, String[] recipientsCertificates, Integer tomeSize) throws CreateTransportEnvelopeException {
        int reportSourceId = 1; // Исходящие отчеты
        int reportsWithAttachmentsCount = 0;
        // Megabytes to bytes, so 5 becomes 5 242 880.
        tomeSize = tomeSize * 1024 * 1024; // в байты
        List<Report> reports = new ArrayList<>();
        List<String> notExistFiles = new ArrayList<>();
        Map<Long, Path> reportFiles = new HashMap<>(); // Мапа, где ключ id отчета, а значение - файл отчета
        for (int i = 0; i < reportIds.length; i++) {
            Optional<Report> reportOpt = reportRepository.findById(reportIds[i].longValue());
            if (reportOpt.isPresent()) {
                Report report = reportOpt.get();
                reports.add(report);
                if (report.getStatusReport() < 4) { // статус ниже FORMED
                    throw new CreateTransportEnvelopeException("Неверный статус отчета с id = " + report.getId());
                }
                Path receivedFile = Path.of(report.getFileDir(), report.getFileName());
                reportFiles.put(report.getId(), receivedFile);
                log.info(reportFiles.toString());
                if (Files.notExists(receivedFile)) {
                    notExistFiles.add(receivedFile.getFileName().toString());
                }
                List<RepAttach> attachments = repAttachRepository.findRepAttachesByReport(report);
                if (!attachments.isEmpty()) {
                    reportsWithAttachmentsCount += 1;
                }
            }
        }
        if (!notExistFiles.isEmpty()) {
            StringBuilder userErrorMsg = new StringBuilder("Файл(ы) ");
            for (String notExistFile: notExistFiles) {
                userErrorMsg.append(notExistFile).append(", ");
            }
            userErrorMsg.append("отсутствуют в рабочем каталоге, пожалуйста переприкрепите файлы приложений и переформируйте ОЭС.");
            throw new CreateTransportEnvelopeException(userErrorMsg.toString());
        }
        int reportsCount = reports.size();
        List<Integer> createTkIds = new ArrayList<>(); // список id созданых пакетов
        if (reportsCount > 1 && reportsWithAttachmentsCount > 1 && packageOptionId == 1) {
            throw new CreateTransportEnvelopeException("Нельзя упаковать в один ТК более одного отчета с прикреплениями.");
        } else if (reportsCount == 1 && reportsWithAttachmentsCount == 1) { // Вариант упаковки одного отчета со сопровождающими файлами
            log.info("Упаковка одного отчета с сопр. файлами");
            List<Integer> packageIds = packOneReportWithAttach(reportFiles, reports.get(0), packageOptionId, reportSourceId, keyName, recipientsCertificates, tomeSize);
            createTkIds.addAll(packageIds);
        } else  if (reportsCount == 1 && reportsWithAttachmentsCount == 0) { // Вариант упаковки одного отчета без сопр. файлов
            log.info("Вариант упаковки одного отчета без сопр. файлов.");
            List<Integer> packageIds = packOneReport(reportFiles.get(reports.get(0).getId()), reports.get(0), packageOptionId, reportSourceId, keyName, recipientsCertificates, tomeSize);
            createTkIds.addAll(packageIds);
        } else if (reportsCount > 1 && reportsWithAttachmentsCount == 0 && packageOptionId == 1) { // Вариант упаковки нескольких отчетов без сопр. файлов "в один файл". Multiform
            log.info("Вариант упаковки нескольких отчетов без сопр. файлов \"в один файл\". Multiform");
            List<Integer> packageIds = packMultipleReportsWithoutAttach(reportFiles, reports, packageOptionId, reportSourceId, keyName, recipientsCertificates, tomeSize);
            if (packageIds != null) {
                createTkIds.addAll(packageIds);
            }
        } else if (reportsCount > 1 && packageOptionId == 2) { // Вариант упаковки нескольких отчетов "в отдельные файлы".
            log.info("Вариант упаковки нескольких отчетов \"в отдельные файлы\".");
            for (Report report : reports) {
                // Attachments are looked up again per report to choose the variant.
                List<RepAttach> attachments = repAttachRepository.findRepAttachesByReport(report);
                List<Integer> packageIds;
                if (attachments.isEmpty()) {
                    packageIds = packOneReport(reportFiles.get(report.getId()), report, packageOptionId, reportSourceId, keyName, recipientsCertificates, tomeSize);
                } else {
                    packageIds = packOneReportWithAttach(reportFiles, report, packageOptionId, reportSourceId, keyName, recipientsCertificates, tomeSize);
                }
                createTkIds.addAll(packageIds);
            }
        } else {
            throw new CreateTransportEnvelopeException("Такой вариант упаковки не предусмотрен.");
        }
        return createTkIds;
    }

    /**
     * Создание пакета по отчетам из базы.
     * Для расширения ОКО
     */
    public List<Integer> makeEnvelopeFromDbOKO(Integer[] reportIds, Integer packageOptionId, String encryptionCertificateId, String[] recipientsCertificates, Integer tomeSizeInMb)
            throws CreateTransportEnvelopeException {

        int reportSourceId = 1; // Исходящие отчеты
        int reportsWithAttachmentsCount = 0;
        int tomeSizeInByte = tomeSizeInMb * 1024 * 1024;
        // Массив хранения оригинальных файлов отчетов
        List<ReportInfo> reportsInfos = new ArrayList<>();
        List<Integer> createdTkIds = new ArrayList<>(); // список созданых пакетов
        List<Path> tempDirs = new ArrayList<>(); // Временные директории распакованных архивов

        // Проверка статусов отчетов
        for (Integer reportId: reportIds) {
            Optional<Report> reportOpt = reportRepository.findById(reportId.longValue());
            if (!reportOpt.isPresent()) {
                throw new CreateTransportEnvelopeException("В базе данных не найден отчет с id = " + reportId);
            }
            Report report = reportOpt.get();
            if (report.getStatusReport() == null || !report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                throw new CreateTransportEnvelopeException("Неверный статус отчета " + report.getRepName());
            }
            Path receivedFile; // Файл отчета, полученный из реестра
            try {
                receivedFile = reportReestrService.getStoredReportFile(report);
                log.info("Файл отчета, полученный от ОКО: " + receivedFile.toString());
            } catch (ReportReestrException e) {
                log.error("Не удалось получить файл отчета из реестра отчетной информации: ", e);
                throw new CreateTransportEnvelopeException("Не удалось получить файл отчета из реестра отчетной информации. id отчета = " + report.getId() + ": " + e.getMessage());
            }
            // Zip case: the archive is unpacked into a new temp directory and its files are split
            // by isOES. One OES with attachments becomes one entry with attachments. OES files
            // without attachments become one entry each. Any other mix, such as no OES or several
            // OES files with attachments, adds nothing for this report.
            if (FileNameUtils.getExtension(receivedFile.toString()).equalsIgnoreCase("zip")) { // Если это архив, то распаковываем
                try {
                    List<Path> reportAttachmentFiles = new ArrayList<>();
                    List<Path> reportFiles = new ArrayList<>();
                    Path tempDir = Files.createTempDirectory("TK"); // Временная директория, куда распакуются файлы
                    tempDirs.add(tempDir);
                    List<Path> unzippedFiles = MyFileUtils.unzipUniversal(receivedFile, tempDir); // Распакованые файлы для упаковки
                    log.info("список распакованных файлов:");
                    log.info(unzippedFiles.toString());
                    // Разделение списка разархивированных файлов на основное тело отчета и приложения
                    for (Path unzippedFile: unzippedFiles) {
                        if (isOES(unzippedFile)){
                            reportFiles.add(unzippedFile);
                        } else {
                            reportAttachmentFiles.add(unzippedFile);
                        }
                    }
                    // При одном файле тела отчета с приложениями либо при файлах тела отчета без приложений
                    // добавляем их в reportsInfos, в противном случае отчет пропускается
                    if (reportFiles.size() == 1 && !reportAttachmentFiles.isEmpty()) {
                        reportsInfos.add(new ReportInfo(report, reportFiles.get(0), reportAttachmentFiles));
                        reportsWithAttachmentsCount++;
                    } else if (!reportFiles.isEmpty() && reportAttachmentFiles.isEmpty()) {
                        for (Path reportFile: reportFiles) {
                            reportsInfos.add(new ReportInfo(report, reportFile));
                        }
                    }
                } catch (IOException | UnzipException e) {
                    throw new CreateTransportEnvelopeException("Ошибка при распаковке архива с отчетом.", e);
                }
            } else if (FileNameUtils.getExtension(receivedFile.toString()).equalsIgnoreCase("xml")) {
                reportsInfos.add(new ReportInfo(report, receivedFile));
            } else {
                throw new CreateTransportEnvelopeException("Расширение файла не поддерживается.");
            }
        }
        // 1 Делаем общую проверку на случай упаковки нескольких отчетов с больше чем одним приложением
        int reportsCount = reportsInfos.size();
        // reportsCount counts entries, not ids: one archive holding three OES files counts as
        // three reports here.
        if (reportsCount > 1 && reportsWithAttachmentsCount > 1 && packageOptionId == 1) {
            throw new CreateTransportEnvelopeException("Нельзя упаковать в один ТК более одного отчета с прикреплениями.");
        // 2 Обрабатываем ситуацию упаковки одого отчета со множеством приложений
        } else if (reportsCount == 1 && reportsWithAttachmentsCount == 1) {
            log.info("Упаковка одного отчета с сопр. файлами");
            List<Integer> packageIds = packOneReportFromDbOKO(reportsInfos.get(0), packageOptionId, reportSourceId, encryptionCertificateId, recipientsCertificates, tomeSizeInByte);
            createdTkIds.addAll(packageIds);
        // 3 Обрабатываем ситуацию упаковки одно отчета без приложений
        } else if (reportsCount == 1 && reportsWithAttachmentsCount == 0) {
            log.info("Вариант упаковки одного отчета без сопр. файлов.");
            List<Integer> packageIds = packOneReportFromDbOKO(reportsInfos.get(0), packageOptionId, reportSourceId, encryptionCertificateId, recipientsCertificates, tomeSizeInByte);
            createdTkIds.addAll(packageIds);
        // 4 Обрабатываем ситуацию упаковки нескольких отчетов с опцией "в один файл"
        } else if (reportsCount > 1 && reportsWithAttachmentsCount == 0 && packageOptionId == 1) {
            log.info("Вариант упаковки нескольких отчетов без сопр. файлов \"в один файл\". Multiform");
            List<Integer> packageIds;
            packageIds = packMultiformFromDbOKO(reportsInfos, packageOptionId, reportSourceId, encryptionCertificateId, recipientsCertificates, tomeSizeInByte);
            createdTkIds.addAll(packageIds);
        // 5 Обрабатываем ситуацию упаковки нескольких отчетов с опцией "в отдельные файлы"
        } else if (reportsCount > 1 && packageOptionId == 2) {
            log.info("Вариант упаковки нескольких отчетов \"в отдельные файлы\".");
            List<Integer> packageIds;
            for (ReportInfo reportInfo: reportsInfos) {
                packageIds = packOneReportFromDbOKO(reportInfo, packageOptionId, reportSourceId, encryptionCertificateId, recipientsCertificates, tomeSizeInByte);
                createdTkIds.addAll(packageIds);
            }
        } else {
            throw new CreateTransportEnvelopeException("Такой вариант упаковки не предусмотрен.");
        }
        tempDirs.forEach(dir -> MyFileUtils.deleteDirWithFilesSupressErrors(dir.toFile()));
        return createdTkIds;
    }

    /**
     * Возвращает информацию о файлах отчета, распакованных из архива.
     * Для расширения ОКО
     * @param report - Отчет, файлы которого нужно получить.
     * @param receivedFile - Файл, полученный от ОКО.
     */
    private List<ReportInfo> getReportsAndAttachesFromArchive(Report report, Path receivedFile) throws CreateTransportEnvelopeException {
        // Differs from the inline split in makeEnvelopeFromDbOKO: a single OES without attachments
        // yields an empty list here, since the no-attachment case needs more than one OES.
        List<Path> reportAttachmentFiles = new ArrayList<>();
        List<Path> reportFiles = new ArrayList<>();
        List<ReportInfo> reportInfos = new ArrayList<>();
        try {
            Path tempDir = Files.createTempDirectory("TK"); // Временная директория, куда распакуются файлы
            List<Path> unzippedFiles = MyFileUtils.unzipUniversal(receivedFile, tempDir); // Распакованные файлы отчета
            log.info("список распакованных файлов:");
            log.info(unzippedFiles.toString());
            for (Path unzippedFile: unzippedFiles) {
                if (isOES(unzippedFile)){
                    reportFiles.add(unzippedFile);
                } else {
                    reportAttachmentFiles.add(unzippedFile);
                }
            }
        } catch (IOException | UnzipException e) {
            throw new CreateTransportEnvelopeException("Ошибка при распаковке архива с отчетом.", e);
        }
        if (reportFiles.size() > 1 && reportAttachmentFiles.isEmpty()) {
            for (Path reportFile: reportFiles) {
                ReportInfo reportInfo = new ReportInfo(report, reportFile);
                reportInfos.add(reportInfo);
            }
        } else if (reportFiles.size() == 1 && !reportAttachmentFiles.isEmpty()){
            reportInfos.add(new ReportInfo(report, reportFiles.get(0), reportAttachmentFiles));
        }
        return reportInfos;
    }

    /**
     * Формирует пакет на основе одного отчета без файлов-приложений.
     * @param reportFilePath - Оригинальный файл отчета.
     * @param report - Отчет, на основе которого формируется Transport package.
     * @param packageOptionId - id Опции упаковки.
     * @param reportSourceId - id Источника отчета.
     * @param keyName - id или Thumbprint сертификата.
     * @param recipientsCertificates - Массив id сертификатов получателей.
     * @param tomeSize - Размер Тома.
     * @return List(Integer) массив с id только что созданных записей в tpkg_out.
     * @throws CreateTransportEnvelopeException Исключение создания пакета.
     */
    private List<Integer> packOneReport(Path reportFilePath, Report report, Integer packageOptionId, int reportSourceId,
                                        String keyName, String[] recipientsCertificates, int tomeSize)
            throws CreateTransportEnvelopeException {

        // Получение даты и времени для каталогов с файлами и гуида ТК
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("ddMMyyyy");
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_DIR);
        // Directory layout is <storage>/TK/<okud>/<report date ddMMyyyy>_<ddMMyyyy_HHmmss_SSS>.
        // The millisecond timestamp separates repeated packings of the same report.
        String dateReport = report.getDateReport().format(dateFormatter);
        LocalDateTime dateTimeCreate = LocalDateTime.now();
        String createTimeString = dateTimeCreate.format(dateTimeFormatter);

        // Пути к директориям для хранения файлов
        Path destinationDir = Path.of(this.appSettingsService.getStoragePath().toString(), "TK", report.getOkud(), dateReport + "_" + createTimeString);
        Path copyDir = Path.of(destinationDir.toString(), "incoming_files");

        // Создание директорий, выброс исключения если невозможно создать директории
        try {
            Files.createDirectories(copyDir);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при создании директорий.", e);
        }

        // Путь к копии основного файла отчета
        Path copyFilePath = Path.of(copyDir.toString(), reportFilePath.getFileName().toString());

        // Копирования основного файла отчета, в случае ошибки выброс исключения.
        try {
            Files.copy(reportFilePath, copyFilePath);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при копировании файла отчета с id = " + report.getId(), e);
        }

        // Чтение данных из ОЭС. При неудаче выброс исключения
        OesInfo oesInfo;
        try {
            oesInfo = ReportUtils.readOesInfo(copyFilePath);
            oesInfo.setReportId(report.getId());
        } catch (CantReadOesFileException e) {
            throw new CreateTransportEnvelopeException("Ошибка при чтении файла отчета.", e);
        }
        log.info("Вызов расширения СКЗИ для подписания и шифрования отчетов.");
        // Подписание и шифрование
        // при неудаче выброс исключения
        Result signAndEncryptResult = this.skziAdapterService.signAndEncryptFilesOnAbonents(copyDir.toString(), destinationDir.toString(), keyName, recipientsCertificates, true, false);
        // Signing reads incoming_files and writes into destinationDir. Later steps expect a file
        // there under each original name plus a matching .ca file. Any non-zero code aborts with
        // the adapter's message.
        if (signAndEncryptResult.getResultCode() != 0) {
            throw new CreateTransportEnvelopeException(signAndEncryptResult.getMessage());
        }
        log.info("Кодируем данные зашифрованных файлов в base64.");
        // Кодирование данных зашифрованного файла в base64
        try {
            encodeAllFilesOfDirToBase64(destinationDir);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при кодировании данных зашифрованного файла ОЭС в base64", e);
        }

        String pluginId = report.getPluginId();
        String pluginVersion = report.getPluginVersion();
        List<Integer> createdTkIds = createTkPackage(oesInfo, destinationDir.toString(), packageOptionId,
                reportSourceId, tomeSize, pluginId, pluginVersion, dateTimeCreate, keyName);

        // Меняем статус отчета
        if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
            // Only FORMED moves to PACKED, and only after all tomes are written; an exception
            // earlier leaves the status unchanged.
            report.setStatusReport(StatusReport.PACKED.getCode());
            this.reportRepository.save(report);
        }
        // Чистка временных файлов
        deleteTempFiles(destinationDir.toString());
        // deleteTempFiles has already run; this call removes the Base64 OES and attachments. The
        // tome XML files and the incoming_files copies stay.
        deleteTmpOesAndAttachFiles(destinationDir.toString(), oesInfo);
        return createdTkIds;
    }

    /**
     * Формирует пакет на основе одного отчета с файлами-приложениями.
     * @param reportFiles - Map, где ключ - id отчета, а значение - его оригинальный файл.
     * @param report - Отчет, на основе которого формируется Transport package.
     * @param packageOptionId - id Опции упаковки.
     * @param reportSourceId - id Источника отчета.
     * @param keyName - id или Thumbprint сертификата.
     * @param recipientsCertificates - Массив id сертификатов получателей.
     * @param tomeSize - Размер Тома.
     * @return List(Integer) массив с id только что созданных записей в tpkg_out.
     * @throws CreateTransportEnvelopeException Исключение при создании пакета.
     */
    private List<Integer> packOneReportWithAttach(Map<Long, Path> reportFiles, Report report, Integer packageOptionId, int reportSourceId,
                                                 String keyName, String[] recipientsCertificates, int tomeSize)
            throws CreateTransportEnvelopeException {
        // Получение даты и времени для каталогов с файлами и гуида ТК
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("ddMMyyyy");
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_DIR);
        String dateReport = report.getDateReport().format(dateFormatter);
        LocalDateTime dateTimeCreate = LocalDateTime.now();
        String createTimeString = dateTimeCreate.format(dateTimeFormatter);
        // Пути к директориям для хранения файлов
        Path destinationDir = Path.of(this.appSettingsService.getStoragePath().toString(), "TK", report.getOkud(), dateReport + "_" + createTimeString);
        Path copyDir = Path.of(destinationDir.toString(), "incoming_files");
        // Создание директорий. Выброс исключения если невозможно создать файлы.
        try {
            Files.createDirectories(copyDir);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при создании директорий.", e);
        }
        // Путь к копии основного файла отчета
        Path reportFilePath = reportFiles.get(report.getId());
        Path copyFilePath = Path.of(copyDir.toString(), reportFilePath.getFileName().toString());

        // Создание копии основного файла отчета. Выброс исключения при неудаче.
        try {
            Files.copy(reportFilePath, copyFilePath);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при копировании файла отчета с id = " + report.getId(), e);
        }

        // Копирование файлов приложений. Выброс исключения при неудаче.
        List<RepAttach> repAttachments = repAttachRepository.findRepAttachesByReport(report);
        for (RepAttach repAttach: repAttachments) {
            try {
                // Attachments are copied from the report's own file directory by their stored
                // names.
                Files.copy(Path.of(report.getFileDir(), repAttach.getFileName()), Path.of(copyDir.toString(), repAttach.getFileName()));
            } catch (IOException e) {
                throw new CreateTransportEnvelopeException("Ошибка при копировании файлов прикреплений отчета с id = " + report.getId(), e);
            }
        }

        // Чтение данных из ОЭС. При неудаче выброс исключения
        OesInfo oesInfo;
        try {
            oesInfo = ReportUtils.readOesInfo(copyFilePath);
            oesInfo.setReportId(report.getId());
            // Attachments are checked against the OES list after copying, so a file absent from
            // the working copy fails the run before signing.
            checkAttachments(copyDir.toString(), oesInfo.getAttachments());
        } catch (CantReadOesFileException e) {
            throw new CreateTransportEnvelopeException("Ошибка при чтении файла отчета.", e);
        } catch (CheckOesAttachmentsException e) {
            throw new CreateTransportEnvelopeException("Ошибка при проверке наличия файлов прикреплений.");
        }
        log.info("Вызов расширения СКЗИ для подписания и шифрования отчетов.");
        // Подписание и шифрование. Выброс исключения при неудаче.
        Result signAndEncryptResult = this.skziAdapterService.signAndEncryptFilesOnAbonents(copyDir.toString(), destinationDir.toString(), keyName, recipientsCertificates, true, false);
        if (signAndEncryptResult.getResultCode() != 0) {
            throw new CreateTransportEnvelopeException(signAndEncryptResult.getMessage());
        }
        log.info("Кодируем данные зашифрованных файлов в base64.");
        // Кодирование данных зашифрованного файла в base64
        try {
            encodeAllFilesOfDirToBase64(destinationDir);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при кодировании данных зашифрованного файла ОЭС в base64", e);
        }

        String pluginId = report.getPluginId();
        String pluginVersion = report.getPluginVersion();
        List<Integer> createdTkIds = createTkPackage(oesInfo, destinationDir.toString(), packageOptionId,
                reportSourceId, tomeSize, pluginId, pluginVersion, dateTimeCreate, keyName);

        // Меняем статус отчета
        if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
            report.setStatusReport(StatusReport.PACKED.getCode());
            this.reportRepository.save(report);
        }
        // Чистка временных файлов
        deleteTempFiles(destinationDir.toString());
        deleteTmpOesAndAttachFiles(destinationDir.toString(), oesInfo);
        return createdTkIds;
    }

    /**
     * Формирует пакет на основе одного отчета с файлами-приложениями из набора разархивированных из файла отчета файлов для расширения ОКО.
     * @param reportInfo - Информация об отчете.
     * @param packageOptionId - id Опции упаковки.
     * @param reportSourceId - id Источника отчета.
     * @param keyName - id или Thumbprint сертификата.
     * @param recipientsCertificates - Массив id сертификатов получателей.
     * @param tomeSize - Размер Тома.
     * @return List(Integer) массив с id только что созданных записей в tpkg_out.
     * @throws CreateTransportEnvelopeException Исключение при создании пакета.
     */
    private List<Integer> packOneReportFromDbOKO(ReportInfo reportInfo, Integer packageOptionId, int reportSourceId,
                                                  String keyName, String[] recipientsCertificates, int tomeSize)
            throws CreateTransportEnvelopeException {
        Report report = reportInfo.getReport();
        // Получение даты и времени для каталогов с файлами и гуида ТК
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("ddMMyyyy");
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_DIR);
        String dateReportStr = report.getDateReport().format(dateFormatter);
        LocalDateTime dateTimeCreate = LocalDateTime.now();
        String createTimeStr = dateTimeCreate.format(dateTimeFormatter);

        // Пути к директориям для хранения файлов
        Path tkDirPath = Path.of(this.appSettingsService.getStoragePath().toString(), "TK", report.getOkud(), dateReportStr + "_" + createTimeStr);
        Path incomingFilesDirPath = Path.of(tkDirPath.toString(), "incoming_files");

        // Создание директорий. Выброс исключения при неудаче.
        try {
            Files.createDirectories(incomingFilesDirPath);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при создании директорий.", e);
        }
        // Путь к основному файлу отчета
        Path reportFilePathTmp = reportInfo.getFilePath();
        Path reportFilePath = Path.of(incomingFilesDirPath.toString(), reportFilePathTmp.getFileName().toString());
        // Копирование основного файла отчета. Выброс исключения при неудаче.
        try {
            Files.copy(reportFilePathTmp, reportFilePath);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при копировании файла отчета с id = " + report.getId(), e);
        }

        // Перемещение файлов приложений. Выброс исключения при неудаче.
        List<Path> repAttachments = reportInfo.getAttachmentsFilesPaths();
        for (Path repAttach: repAttachments) {
            try {
                // Unlike the OES, which is copied, attachments are moved out of the unpacked temp
                // directory.
                Files.move(repAttach, Path.of(incomingFilesDirPath.toString(), repAttach.getFileName().toString()));
            } catch (IOException e) {
                throw new CreateTransportEnvelopeException("Ошибка при копировании файлов прикреплений отчета с id = " + report.getId(), e);
            }
        }

        // Чтение данных из ОЭС. При неудаче выброс исключения
        OesInfo oesInfo;
        try {
            oesInfo = ReportUtils.readOesInfo(reportFilePath);
            oesInfo.setReportId(report.getId());
            checkAttachments(incomingFilesDirPath.toString(), oesInfo.getAttachments());
        } catch (CantReadOesFileException e) {
            throw new CreateTransportEnvelopeException("Ошибка при чтении файла отчета.", e);
        } catch (CheckOesAttachmentsException e) {
            throw new CreateTransportEnvelopeException("Ошибка при проверке наличия файлов прикреплений.");
        }
        log.info("Вызов расширения СКЗИ для подписания и шифрования отчетов.");

        // Подписание и шифрование. Выброс исключения при неудаче.
        Result signAndEncryptResult = this.skziAdapterService.signAndEncryptFilesOnAbonents(incomingFilesDirPath.toString(), tkDirPath.toString(), keyName, recipientsCertificates, true, false);
        if (signAndEncryptResult.getResultCode() != 0) {
            throw new CreateTransportEnvelopeException(signAndEncryptResult.getMessage());
        }
        log.info("Кодируем данные зашифрованных файлов в base64.");

        // Кодирование данных зашифрованного файла в base64
        try {
            encodeAllFilesOfDirToBase64(tkDirPath);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при кодировании данных зашифрованного файла ОЭС в base64", e);
        }

        String pluginId = report.getPluginId();
        String pluginVersion = report.getPluginVersion();
        List<Integer> createdTkIds = createTkPackage(oesInfo, tkDirPath.toString(), packageOptionId,
                reportSourceId, tomeSize, pluginId, pluginVersion, dateTimeCreate, keyName);

        // Меняем статус отчета
        if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
            report.setStatusReport(StatusReport.PACKED.getCode());
            this.reportRepository.save(report);
        }
        // Чистка временных файлов
        deleteTempFiles(tkDirPath.toString());
        deleteTmpOesAndAttachFiles(tkDirPath.toString(), oesInfo);
        return createdTkIds;
    }

    /**
     * Формирует ТК на основе нескольких отчетов без файлов-приложений. Опция 1. Multiform
     * @param reportFiles - Map, где ключ - id отчета, а значение - его оригинальный файл.
     * @param reports - Отчеты, на основе которых формируется Transport package.
     * @param packageOptionId - id Опции упаковки.
     * @param reportSourceId - id Источника отчета.
     * @param keyName - id или Thumbprint сертификата.
     * @param recipientsCertificates - Массив id сертификатов получателей.
     * @param tomeSize - Размер Тома.
     * @return List(Integer) массив с id только что созданных записей в tpkg_out.
     * @throws CreateTransportEnvelopeException Исключение при создании пакета.
     */
    public List<Integer> packMultipleReportsWithoutAttach(Map<Long, Path> reportFiles, List<Report> reports, Integer packageOptionId, int reportSourceId, String keyName,
                                                          String[] recipientsCertificates, int tomeSize)
            throws CreateTransportEnvelopeException {

        // Получение даты и времени для каталогов с файлами и гуида ТК
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_DIR);
        LocalDateTime dateTimeCreate = LocalDateTime.now();
        String createTimeString = dateTimeCreate.format(dateTimeFormatter);

        // Пути к директориям для хранения файлов
        Path destinationDir = Path.of(this.appSettingsService.getStoragePath().toString(), "TK", "Multiform", createTimeString);
        Path copyDir = Path.of(destinationDir.toString(), "incoming_files");

        // Создание директорий, выброс исключения если невозможно создать директории
        try {
            Files.createDirectories(copyDir);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при создании директорий.", e);
        }

        List<OesInfo> oesInfos = new ArrayList<>();
        for (Report report: reports) {
            Path reportFile = reportFiles.get(report.getId());
            log.debug("Копирование файлов отчетов в директорию " + copyDir);
            // Путь к копии основного файла отчета
            String originalOesFileName = reportFile.getFileName().toString();
            // Two reports with the same file name can't share incoming_files: Files.copy without
            // options throws when the target already exists.
            Path copyFilePath = Path.of(copyDir.toString(), originalOesFileName);
            // Копирования основного файла отчета, при неудаче выброс исключения
            try {
                Files.copy(reportFile, copyFilePath);
            } catch (IOException e) {
                throw new CreateTransportEnvelopeException("Ошибка при копировании файла отчета с id = " + report.getId(), e);
            }
            // Чтение данных из ОЭС. При неудаче выброс исключения
            OesInfo oesInfo;
            try {
                oesInfo = ReportUtils.readOesInfo(copyFilePath);
                oesInfo.setReportId(report.getId());
            } catch (CantReadOesFileException e) {
                throw new CreateTransportEnvelopeException("Ошибка при чтении файла отчета.", e);
            }
            oesInfos.add(oesInfo);
        }

        log.info("Вызов расширения СКЗИ для подписания и шифрования отчетов.");
        // Подписание и шифрование
        // при неудаче выброс исключения
        Result signAndEncryptResult = this.skziAdapterService.signAndEncryptFilesOnAbonents(copyDir.toString(), destinationDir.toString(), keyName, recipientsCertificates, true, false);
        if (signAndEncryptResult.getResultCode() != 0) {
            throw new CreateTransportEnvelopeException(signAndEncryptResult.getMessage());
        }
        log.info("Кодируем данные зашифрованных файлов в base64.");
        // Кодирование данных зашифрованного файла в base64
        try {
            encodeAllFilesOfDirToBase64(destinationDir);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при кодировании данных зашифрованного файла ОЭС в base64", e);
        }

        // Plugin id and version are taken from the first report.
        String pluginId = reports.get(0).getPluginId();
        String pluginVersion = reports.get(0).getPluginVersion();
        List<Integer> createdTkIds = createTkPackageMultiform(oesInfos, destinationDir.toString(), packageOptionId,
                reportSourceId, tomeSize, pluginId, pluginVersion, dateTimeCreate, keyName);

        // Меняем статус отчета
        for (Report report: reports) {
            if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                report.setStatusReport(StatusReport.PACKED.getCode());
                this.reportRepository.save(report);
            }
        }
        // Чистка временных файлов
        deleteTempFiles(destinationDir.toString());
        for (OesInfo oesInfo: oesInfos) {
            deleteTmpOesAndAttachFiles(destinationDir.toString(), oesInfo);
        }
        return createdTkIds;
    }

    /**
     * Формирует ТК на основе нескольких отчетов без файлов-приложений для расширения ОКО. Опция 1. Multiform. Для разархивированных файлов отчетов.
     * @param reportsInfos - Общий список информации об отчетах.
     * @param packageOptionId - id Опции упаковки.
     * @param reportSourceId - id Источника отчета.
     * @param keyName - id или Thumbprint сертификата.
     * @param recipientsCertificates - Массив id сертификатов получателей.
     * @param tomeSize - Размер Тома.
     * @return List(Integer) массив с id только что созданных записей в tpkg_out.
     * @throws CreateTransportEnvelopeException Исключение при создании пакета.
     */
    public List<Integer> packMultiformFromDbOKO(List<ReportInfo> reportsInfos, Integer packageOptionId, int reportSourceId,
                                                String keyName, String[] recipientsCertificates, int tomeSize)
            throws CreateTransportEnvelopeException {
        // Получение даты и времени для каталогов с файлами и гуида ТК
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_DIR);
        LocalDateTime dateTimeCreate = LocalDateTime.now();
        String createTimeStr = dateTimeCreate.format(dateTimeFormatter);

        // Пути к директориям для хранения файлов
        Path tkDirPath = Path.of(this.appSettingsService.getStoragePath().toString(), "TK", "Multiform", createTimeStr);
        Path incomingFilesDirPath = Path.of(tkDirPath.toString(), "incoming_files");

        // Создание директорий, выброс исключения если невозможно создать директории
        try {
            Files.createDirectories(incomingFilesDirPath);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при создании директорий.", e);
        }

        List<OesInfo> oesInfos = new ArrayList<>();
        String pluginId = null;
        String pluginVersion = null;
        for (ReportInfo reportInfo : reportsInfos) {
            // These are overwritten on each pass, so the last entry's plugin id and version are
            // used.
            pluginId = reportInfo.getReport().getPluginId();
            pluginVersion = reportInfo.getReport().getPluginVersion();
            Path reportFilePathTmp = reportInfo.getFilePath();

            log.debug("Копирование файлов отчетов в директорию " + incomingFilesDirPath);
            // Путь к копии основного файла отчета
            String originalOesFileName = reportFilePathTmp.getFileName().toString();
            Path reportFilePath = Path.of(incomingFilesDirPath.toString(), originalOesFileName);
            // Копирования основного файла отчета, при неудаче выброс исключения
            try {
                Files.copy(reportFilePathTmp, reportFilePath);
            } catch (IOException e) {
                throw new CreateTransportEnvelopeException("Ошибка при копировании файла отчета " + reportInfo.getReport(), e);
            }
            // Чтение данных из ОЭС. При неудаче выброс исключения
            OesInfo oesInfo;
            try {
                oesInfo = ReportUtils.readOesInfo(reportFilePath);
                oesInfo.setReportId(reportInfo.getReport().getId());
            } catch (CantReadOesFileException e) {
                throw new CreateTransportEnvelopeException("Ошибка при чтении файла отчета.", e);
            }
            oesInfos.add(oesInfo);
        }

        log.info("Вызов расширения СКЗИ для подписания и шифрования отчетов.");
        // Подписание и шифрование
        // при неудаче выброс исключения
        Result signAndEncryptResult = this.skziAdapterService.signAndEncryptFilesOnAbonents(incomingFilesDirPath.toString(), tkDirPath.toString(), keyName, recipientsCertificates, true, false);
        if (signAndEncryptResult.getResultCode() != 0) {
            throw new CreateTransportEnvelopeException(signAndEncryptResult.getMessage());
        }
        log.info("Кодируем данные зашифрованных файлов в base64.");
        // Кодирование данных зашифрованного файла в base64
        try {
            encodeAllFilesOfDirToBase64(tkDirPath);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при кодировании данных зашифрованного файла ОЭС в base64", e);
        }

        List<Integer> createdTkIds = createTkPackageMultiform(oesInfos, tkDirPath.toString(), packageOptionId,
                reportSourceId, tomeSize, pluginId, pluginVersion, dateTimeCreate, keyName);

        // Меняем статус отчета
        for (ReportInfo reportInfo : reportsInfos) {
            Report report = reportInfo.getReport();
            if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                report.setStatusReport(StatusReport.PACKED.getCode());
                this.reportRepository.save(report);
            }
        }
        // Чистка временных файлов
        deleteTempFiles(tkDirPath.toString());
        for (OesInfo oesInfo: oesInfos) {
            deleteTmpOesAndAttachFiles(tkDirPath.toString(), oesInfo);
        }
        return createdTkIds;
    }


    /**
     * Сбор отчетов с локального рабочего диска и упаковка.
     * @return Result - результат упаковки.
     * @throws CreateTransportEnvelopeException Исключение при создании пакета.
     */
    @Override
    public Result makeEnvelopeFromLocalDrive(List<Path> files, final Integer packageOptionId, final String keyName,
                                             String[] recipientsCertificates, Integer tomeSize, long operId)
            throws CreateTransportEnvelopeException {

        int reportSourceId = 2; // Внешние отчеты
        boolean mainFilesExist = false;
        String msg = "";
        List<FileInfo> attachFileInfoList = new ArrayList<>();
        List<FileInfo> loadedFileInfoList = new ArrayList<>();
        List<ReportMessage> reportMessages = new ArrayList<>();
        int reportsWithAttachmentsCount = 0;

        //Проверка наличия и целостности файлов
        for (Path filePath  : files) {
            // Every XML carrying the OES attributes is validated with checkFile and becomes a
            // report; all other files are kept with their size as candidate attachments. The first
            // invalid OES stops the run with result code 1 instead of an exception.
            if(isOES(filePath)) { //проверка на ОЭС
                try {
                    ReportMessage reportMessage = checkFile(filePath);
                    mainFilesExist = true;
                    reportMessages.add(reportMessage);
                    if (!reportMessage.getAttachFilesInfo().isEmpty()){
                        reportsWithAttachmentsCount += 1;
                    }
                    attachFileInfoList.addAll(reportMessage.getAttachFilesInfo());
                    log.info(reportMessage.getAttachFilesInfo().toString());
                } catch (CheckOesFileStructureException e) {
                    log.info(e.getMessage());
                    return new Result(1, e.getMessage());
                }
            } else {
                try {
                    loadedFileInfoList.add(new FileInfo(filePath.toString(), String.valueOf(Files.size(filePath))));
                } catch (IOException e) {
                    throw new CreateTransportEnvelopeException("Ошибка при определении размера файла.", e);
                }
            }
        }
        // Also reached when files is empty.
        if (!mainFilesExist) {
            msg = "Процесс упаковки остановлен, так как ОЭС не найдено. (Нет ни одного файла XML c подходящей структурой)";
            log.info(msg);
            loggerApiService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        }
        // compareFiles also rewrites the attachment names to the full paths of the user's files,
        // which the packing methods below move from.
        Result compareFiles = compareFiles(loadedFileInfoList, attachFileInfoList);
        loggerApiService.logEvent(operId,this.getClass().getName(), "Сверка списков файлов", EventStates.EXECUTED.Id());
        if (compareFiles.getResultCode() != 0){
            loggerApiService.logEvent(operId,this.getClass().getName(), "Списки файлов не совпадают", EventStates.ACTION_ERROR.Id());
            return compareFiles;
        }

        int reportsCount = reportMessages.size(); // Количество отчетов для упаковки

        log.info("количество отчетов для упаковки = " + reportsCount);
        // tomeSize задан в мегабайтах, а размер тома ТК нужен в байтах
        tomeSize = tomeSize * 1024 * 1024;
        // Unlike the database flows, option 1 refuses several reports as soon as one of them has
        // attachments.
        if (reportsCount > 1 && reportsWithAttachmentsCount >= 1 && packageOptionId == 1) { // Для варианта "в один файл" несколько отчетов, среди которых есть отчеты с приложениями
            throw new CreateTransportEnvelopeException("Нельзя упаковать в один ТК более одного отчета с прикреплениями.");
        } else if (reportsCount == 1 && reportsWithAttachmentsCount == 1) { // Вариант упаковки одного отчета со сопровождающими файлами
            log.info("Упаковка одного отчета с сопр. файлами");
            packOneReportWithAttachFromDisk(reportMessages.get(0), packageOptionId, reportSourceId,
                    keyName, recipientsCertificates, tomeSize);
        } else if (reportsCount == 1 && reportsWithAttachmentsCount == 0) { // Вариант упаковки одного отчета без сопр. файлов
            log.info("Вариант упаковки одного отчета без сопр. файлов.");
            packOneReportFromDisk(reportMessages.get(0), packageOptionId, reportSourceId,
                    keyName, recipientsCertificates, tomeSize);
        } else if (reportsCount > 1 && reportsWithAttachmentsCount == 0 && packageOptionId == 1) { // Вариант упаковки нескольких отчетов без сопр. файлов "в один файл". Multiform
            log.info("Вариант упаковки нескольких отчетов без прикреплений \"в один файл\". Multiform");
            packMultipleReportsWihoutAttachFromDisk(
                    reportMessages, packageOptionId, reportSourceId, keyName, recipientsCertificates, tomeSize);
        } else if (reportsCount > 1 && packageOptionId == 2) { // Вариант упаковки нескольких отчетов "в отдельные файлы".
            log.info("Вариант упаковки нескольких отчетов \"в отдельные файлы\".");
            for (ReportMessage report : reportMessages) {
                if (report.getAttachFilesInfo().isEmpty()) {
                    packOneReportFromDisk(report, packageOptionId, reportSourceId, keyName, recipientsCertificates, tomeSize);
                } else {
                    packOneReportWithAttachFromDisk(report, packageOptionId, reportSourceId, keyName, recipientsCertificates, tomeSize);
                }
            }
        } else {
            throw new CreateTransportEnvelopeException("Такой вариант упаковки не предусмотрен.");
        }
        // The ids of the created tpkg_out rows are not returned from this flow.
        return new Result(0, "ТК успешно сформирован(ы).");
    }

    /**
     * Формирует пакет на основе одного отчета без файлов-приложений. Отчеты в oes файлах, а не в zip.
     * @param reportMsg - Данные отчета.
     * @param packageOptionId - id Опции упаковки.
     * @param reportSourceId - id Источника отчета.
     * @param keyName - id или Thumbprint сертификата.
     * @param recipientsCertificates - Массив id сертификатов получателей.
     * @param tomeSize - Размер Тома.
     */
    private void packOneReportFromDisk(ReportMessage reportMsg, Integer packageOptionId, int reportSourceId,
                                       String keyName, String[] recipientsCertificates, Integer tomeSize)
            throws CreateTransportEnvelopeException {
        // Получение даты и времени для каталогов с файлами и гуида ТК
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        dtf = dtf.withLocale(new Locale("ru"));
        String dateReport = LocalDate.parse(reportMsg.getDateReport(), dtf).format(DateTimeFormatter.ofPattern("ddMMyyyy"));
        LocalDateTime dateTimeCreate = LocalDateTime.now();
        String createTimeString = dateTimeCreate.format(DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_DIR));
        // Пути к директориям для хранения файлов
        Path destinationDir = Path.of(this.appSettingsService.getStoragePath().toString(), "TK", reportMsg.getFormCode(), dateReport + "_" + createTimeString);
        Path copyDir = Path.of(destinationDir.toString(), "incoming_files");
        // Создание директорий. В случае неудачи выбрасываем исключение.
        try {
            Files.createDirectories(copyDir);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при создании директории.", e);
        }
        // Пути к оригинальному и копии отчета
        Path filePath = Paths.get(reportMsg.getFilePath());
        Path copyFilePath = Path.of(copyDir.toString(), filePath.getFileName().toString());
        // Перемещение отчета в рабочую директорию. В случае неудачи выбрасываем исключение
        try {
            // The report file is moved, not copied. It leaves the user's folder, and if a later
            // step fails it stays in incoming_files.
            Files.move(filePath, copyFilePath);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при копировании файлов.", e);
        }
        // Получение данных oes файла для заполнения Tk. При неудаче выбрасываем исключение
        OesInfo oesInfo;
        // No report id is set here, since files from disk have no Report row.
        try {
            oesInfo = ReportUtils.readOesInfo(copyFilePath);
        } catch (CantReadOesFileException e) {
            throw new CreateTransportEnvelopeException("Ошибка при чтении файла отчета.", e);
        }
        log.info("Вызов расширения СКЗИ для подписания и шифрования отчетов.");
        // Подпись и шифрование. При неудаче выбрасываем исключение
        Result signAndEncryptResult = this.skziAdapterService.signAndEncryptFilesOnAbonents(copyDir.toString(), destinationDir.toString(), keyName, recipientsCertificates, true, false);
        if (signAndEncryptResult.getResultCode() != 0) {
            throw new CreateTransportEnvelopeException(signAndEncryptResult.getMessage());
        }
        // Кодирование данных зашифрованного файла в base64. При неудаче выбрасываем исключение
        try {
            encodeAllFilesOfDirToBase64(destinationDir);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при кодировании данных зашифрованного файла ОЭС в base64", e);
        }
        // Проверка допустимыз значений атрибута ВидОЭС
        String oesType = oesInfo.getOesType();
        if (!oesType.equalsIgnoreCase("Отчетность КО") && !oesType.equalsIgnoreCase("Отчетность ТУ")) {
            throw new CreateTransportEnvelopeException(OES_TYPE_VALUE_NOT_ACCEPTED);
        }
        // Disk reports are packed under OKO_PLUGIN_ID; a missing plugin gives a single-space
        // version.
        Plugin plugin = pluginsRegister.findById(OKO_PLUGIN_ID);
        String pluginVersion;
        if (plugin != null) {
            pluginVersion = plugin.getVersion();
        } else {
            pluginVersion = " ";
        }
        createTkPackage(oesInfo, destinationDir.toString(), packageOptionId, reportSourceId, tomeSize,
                OKO_PLUGIN_ID, pluginVersion, dateTimeCreate, keyName);

        // Чистка временных файлов
        deleteTempFiles(destinationDir.toString());
        deleteTmpOesAndAttachFiles(destinationDir.toString(), oesInfo);
    }

    /**
     * Rewrites each regular file directly inside the directory as its own Base64 text. Depth 1
     * keeps incoming_files, which holds the unencrypted inputs, out of it. It must run once per
     * directory, after signing and before splitting, because the tome splitter and createTkTome
     * measure and read the encoded files. Sizes therefore grow by a third: a 3 000 000-byte
     * encrypted file becomes 4 000 000 bytes of text. Each file is held in memory as bytes and as
     * a string while it is encoded.
     */
    private void encodeAllFilesOfDirToBase64(Path directory) throws IOException {
        try (Stream<Path> pathStream = Files.walk(directory, 1)) {
            List<Path> files = pathStream.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path filePath: files) {
                Files.writeString(filePath, Base64.getEncoder().encodeToString(Files.readAllBytes(filePath)));
            }
        }
    }

    /**
     * Same steps as packOneReportFromDisk, plus attachments. The OES and every attachment are
     * moved from the user's folders into incoming_files before the attachment check.
     */
    private void packOneReportWithAttachFromDisk(ReportMessage reportMsg, Integer packageOptionId, int reportSourceId,
                                                 String keyName, String[] recipientsCertificates, Integer tomeSize)
            throws CreateTransportEnvelopeException {
        // Получение даты и времени для каталогов с файлами и гуида ТК
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        dtf = dtf.withLocale(new Locale("ru"));
        String dateReport = LocalDate.parse(reportMsg.getDateReport(), dtf).format(DateTimeFormatter.ofPattern("ddMMyyyy"));
        LocalDateTime dateTimeCreate = LocalDateTime.now();
        String createTimeString = dateTimeCreate.format(DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_DIR));
        // Пути к директориям для хранения файлов
        Path destinationDir = Path.of(this.appSettingsService.getStoragePath().toString(), "TK", reportMsg.getFormCode(), dateReport + "_" + createTimeString);
        Path copyDir = Path.of(destinationDir.toString(), "incoming_files");

        // Создание директорий. В случае неудачи выбрасываем исключение.
        try {
            Files.createDirectories(copyDir);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при создании директории.", e);
        }

        // Пути к основному и копии основного файла отчета
        Path filePath = Paths.get(reportMsg.getFilePath());
        Path copyFilePath = Path.of(copyDir.toString(), filePath.getFileName().toString());

        // Перемещение основного файла отчета в рабочую директорию. В случае неудачи выбрасываем исключение.
        try {
            Files.move(filePath, copyFilePath);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при копировании файла ОЭС.", e);
        }

        // Перемещение файлов приложений в рабочую директорию. В случае неудачи выбрасываем исключение.
        for(FileInfo fileInfo: reportMsg.getAttachFilesInfo()) {
            try {
                // fileInfo.getName() is the full path of the user's file here, set by
                // compareFiles; the target keeps only its last name segment.
                Files.move(Path.of(fileInfo.getName()), Path.of(copyDir.toString(), Paths.get(fileInfo.getName()).getFileName().toString()));
            } catch (IOException e) {
                throw new CreateTransportEnvelopeException("Ошибка при копировании файлов прикреплений.", e);
            }
        }
        // Чтение данных из файла ОЭС. В случае неудачи выбрасываем исключение
        OesInfo oesInfo;
        try {
            oesInfo = ReportUtils.readOesInfo(copyFilePath);
            checkAttachments(copyDir.toString(), oesInfo.getAttachments());
        } catch (CantReadOesFileException e)  {
            throw new CreateTransportEnvelopeException("Ошибка при чтении файла отчета.", e);
        } catch (CheckOesAttachmentsException e) {
            throw new CreateTransportEnvelopeException("Ошибка при проверке наличия файлов прикреплений.", e);
        }
        log.info("Вызов расширения СКЗИ для подписания и шифрования отчетов.");
        // Подпись и шифрование. В случае неудачи выбрасываем исключение
        Result signAndEncryptResult = this.skziAdapterService.signAndEncryptFilesOnAbonents(copyDir.toString(), destinationDir.toString(), keyName, recipientsCertificates, true, false);
        if (signAndEncryptResult.getResultCode() != 0) {
            throw new CreateTransportEnvelopeException(signAndEncryptResult.getMessage());
        }
        // Кодирование данных зашифрованного файла в base64. В случае неудачи выбрасываем исключение
        try {
            encodeAllFilesOfDirToBase64(destinationDir);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при кодировании данных зашифрованного файла ОЭС в base64", e);
        }
        // Проверка допустимыз значений атрибута ВидОЭС
        String oesType = oesInfo.getOesType();
        if (!oesType.equalsIgnoreCase("Отчетность КО") && !oesType.equalsIgnoreCase("Отчетность ТУ")) {
           throw new CreateTransportEnvelopeException(OES_TYPE_VALUE_NOT_ACCEPTED);
        }
        Plugin plugin = pluginsRegister.findById(OKO_PLUGIN_ID);
        String pluginVersion;
        if (plugin != null) {
            pluginVersion = plugin.getVersion();
        } else {
            pluginVersion = " ";
        }
        createTkPackage(oesInfo, destinationDir.toString(), packageOptionId, reportSourceId, tomeSize,
                OKO_PLUGIN_ID, pluginVersion, dateTimeCreate, keyName);

        // Чистка временных файлов
        deleteTempFiles(destinationDir.toString());
        deleteTmpOesAndAttachFiles(destinationDir.toString(), oesInfo);
    }

    /**
     * Multiform from disk: all OES files are moved into one incoming_files directory and packed
     * with createTkPackageMultiform.
     */
    private void packMultipleReportsWihoutAttachFromDisk(List<ReportMessage> reportMessages, Integer packageOptionId,
                                                         int reportSourceId, String keyName, String[] recipientsCertificates, Integer tomeSize)
            throws CreateTransportEnvelopeException {

        // Получение даты и времени для каталогов с файлами и гуида ТК
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN_DIR);
        LocalDateTime dateTimeCreate = LocalDateTime.now();
        String createTimeString = dateTimeCreate.format(dateTimeFormatter);


        // Пути к директориям для хранения файлов
        Path destinationDir = Path.of(this.appSettingsService.getStoragePath().toString(), "TK", "Multiform", createTimeString);
        Path copyDir = Path.of(destinationDir.toString(), "incoming_files");

        // Создание директорий, выброс исключения если невозможно создать директории
        try {
            Files.createDirectories(copyDir);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при создании директорий incoming_files.", e);
        }
        // Если имя файла повторяется, то к имени добавляется порядковый номер
        MyFileUtils.renameDuplications(reportMessages);

        // renameDuplications above must run before the moves. Files.move without REPLACE_EXISTING
        // fails when a file of the same name is already in incoming_files.
        List<OesInfo> oesInfos = new ArrayList<>();
        for (ReportMessage reportMsg: reportMessages) {
            log.debug("Перемещение файлов отчетов в директорию " + copyDir);
            // Путь к копии основного файла отчета
            Path filePath = Paths.get(reportMsg.getFilePath());
            Path copyFilePath = Path.of(copyDir.toString(), filePath.getFileName().toString());
            // Перемещения основного файла отчета, при неудаче выброс исключения
            try {
                Files.move(filePath, copyFilePath);
            } catch (IOException e) {
                throw new CreateTransportEnvelopeException("Ошибка при копировании файла отчета " + filePath.getFileName(), e);
            }
            // Чтение данных из ОЭС. При неудаче выброс исключения
            OesInfo oesInfo;
            try {
                oesInfo = ReportUtils.readOesInfo(copyFilePath);
            } catch (CantReadOesFileException e) {
                throw new CreateTransportEnvelopeException("Ошибка при чтении файла отчета.", e);
            }
            oesInfos.add(oesInfo);
        }

        log.info("Вызов расширения СКЗИ для подписания и шифрования отчетов.");
        // Подписание и шифрование
        // при неудаче выброс исключения
        Result signAndEncryptResult = this.skziAdapterService.signAndEncryptFilesOnAbonents(copyDir.toString(), destinationDir.toString(), keyName, recipientsCertificates, true, false);
        if (signAndEncryptResult.getResultCode() != 0) {
            throw new CreateTransportEnvelopeException(signAndEncryptResult.getMessage());
        }
        // Кодирование данных зашифрованного файла в base64
        try {
            encodeAllFilesOfDirToBase64(destinationDir);
        } catch (IOException e) {
            throw new CreateTransportEnvelopeException("Ошибка при кодировании данных зашифрованного файла ОЭС в base64", e);
        }
        // Проверка допустимыз значений атрибута ВидОЭС. Проверяется только первый ОЭС
        String oesType = oesInfos.get(0).getOesType();
        if (!oesType.equalsIgnoreCase("Отчетность КО") && !oesType.equalsIgnoreCase("Отчетность ТУ")) {
            throw new CreateTransportEnvelopeException(OES_TYPE_VALUE_NOT_ACCEPTED);
        }
        Plugin plugin = pluginsRegister.findById(OKO_PLUGIN_ID);
        String pluginVersion;
        if (plugin != null) {
            pluginVersion = plugin.getVersion();
        } else {
            pluginVersion = " ";
        }
        createTkPackageMultiform(oesInfos, destinationDir.toString(), packageOptionId,
                reportSourceId, tomeSize, OKO_PLUGIN_ID, pluginVersion, dateTimeCreate, keyName);

        // Чистка временных файлов
        deleteTempFiles(destinationDir.toString());
        for (OesInfo oesInfo: oesInfos) {
            deleteTmpOesAndAttachFiles(destinationDir.toString(), oesInfo);
        }
    }

    /**
     * Создание пакета(тома)
     * @param oesInfo информация об ОЭС
     * @param pathTo путь для сохранения списка сгенерированных файлов
     * @param packageOptionId id Опции упаковки
     * @param reportSourceId id Источника отчета
     * @param tomeSize размер тома в байтах
     */
    private List<Integer> createTkPackage(OesInfo oesInfo, String pathTo, final int packageOptionId, final int reportSourceId, final int tomeSize,
                                  final String pluginId, final String pluginVersion, LocalDateTime tkDateTimeCreate, String keyName)
            throws CreateTransportEnvelopeException {
        List<EnvelopeTome> envelopeTomes; // Лист для хранения разделенных на части файлов
        try {
            // Разбиение на части в соответствии с заданным tomeSize
            envelopeTomes = splitOesAndAttachments(oesInfo, pathTo, tomeSize);
            log.info(envelopeTomes.toString());
        } catch (Exception e) {
            log.error("Ошибка при разбиении файлов на части.", e);
            throw new CreateTransportEnvelopeException("Ошибка при разбиении файлов на части.", e);
        }

        // One package GUID covers all tomes. Each tome gets its own GUID in createTkTome, and
        // parts are numbered from 1 to envelopeTomes.size().
        String packageGuid = UUID.randomUUID().toString(); // Гуид пакета
        // One counter serves the whole package, so data ids keep running across tomes. Tome 1 with
        // two files uses ids 1 and 2, and tome 2 starts at 3.
        DataId dataId = new DataId(1);

        List<Integer> createdTpkgOutIds = new ArrayList<>();
        for (int i = 0; i < envelopeTomes.size(); i++) {
            Integer tpkgId = createTkTome(packageGuid, envelopeTomes.get(i), false, pathTo, packageOptionId, reportSourceId,
                    i + 1, envelopeTomes.size(), dataId, pluginId, pluginVersion, tkDateTimeCreate, keyName);
            createdTpkgOutIds.add(tpkgId);
        }
        return createdTpkgOutIds;
    }

    /**
     * Создание пакета(тома). (для Multiform).
     * @param oesInfos - Данные из oes файлов.
     * @param pathTo - Путь к файлам для последующей их обработки.
     * @param packageOptionId - id опции упоковки отчета.
     * @param reportSourceId - id Источника отчета
     * @param tomeSize - Размер тома в байтах
     * @param pluginId - id плагина
     * @param pluginVersion - версия плагина
     * @param dateTimeCreate - Дата и время создания.
     * @return List(Integer) с id созданных записей в tpkg_out.
     */
    private List<Integer> createTkPackageMultiform(List<OesInfo> oesInfos, String pathTo, final int packageOptionId,
                                           final int reportSourceId, final int tomeSize,
                                           final String pluginId, final String pluginVersion, LocalDateTime dateTimeCreate,
                                           String keyName)
            throws CreateTransportEnvelopeException {
        // Информация о частях файлов, которые будут сформированы для дальнейшей упаковки
        List<EnvelopeTome> envelopeTomes;
        // Разделение на части в соответствии с заданным tomeSize
        try {
            envelopeTomes = splitOeses(oesInfos, pathTo, tomeSize);
            log.info(envelopeTomes.toString());
        } catch (Exception e) {
            log.error("Ошибка при разбиении файлов на части.", e);
            throw new CreateTransportEnvelopeException("Ошибка при разбиении файлов на части.", e);
        }
        String packageGuid = UUID.randomUUID().toString(); // Гуид пакета
        DataId dataId = new DataId(1);
        List<Integer> createdTpkgOutIds = new ArrayList<>();
        for (int i = 0; i < envelopeTomes.size(); i++) {
            Integer tpkgId = createTkTome(packageGuid, envelopeTomes.get(i), true, pathTo, packageOptionId,
                    reportSourceId, i + 1, envelopeTomes.size(), dataId, pluginId, pluginVersion, dateTimeCreate, keyName);
            createdTpkgOutIds.add(tpkgId);
        }
        return createdTpkgOutIds;
    }

    /**
     * Делит файлы(xml и attach)
     * @param oesInfo Информация об ОЭС
     * @param pathTo - путь, где храняться файлы
     * @return лист томов(EnvelopeTome)
     * @throws Exception ошибка "Файл слишком большой"
     */
    private List<EnvelopeTome> splitOesAndAttachments(OesInfo oesInfo, String pathTo, final int tomeSize) throws Exception {
        // Fills tomes in order: the OES first, whole if strictly smaller than tomeSize and
        // otherwise cut into tomeSize pieces, then each attachment from the OES list. A file or
        // piece goes into the current tome only if it fits and at least 1000 bytes are still free;
        // otherwise the tome is closed and a new one started. An attachment that doesn't fit is
        // cut so its first piece fills the rest of the current tome, and the remaining pieces are
        // tomeSize each. The last tome is always added. Example: tomeSize 5 MB, OES 12 MB and one
        // 4 MB attachment give OES pieces of 5, 5 and 2 MB in tomes 1 to 3. Tome 3 has 3 MB free,
        // so the attachment is cut into 3 MB in tome 3 and 1 MB in tome 4.
        log.info("Начало алгоритма по разбиению файлов");
        log.info("заданный размер тома = " + tomeSize);

        List<OesAttachment> attaches = oesInfo.getAttachments();
        List<EnvelopeTome> envelopeTomes = new ArrayList<>();
        Path oesFilePath = Path.of(pathTo, oesInfo.getFileName());
        log.info("ОЭС " + oesFilePath.toString());
        Long sizeOfOesFile = oesFilePath.toFile().length();
        log.info("размер файла ОЭС после сжатия = " + sizeOfOesFile);

        // Sizes are later narrowed with intValue(), so files of Integer.MAX_VALUE bytes or more
        // are refused here rather than wrapped to negative counts.
        if (sizeOfOesFile >= Integer.MAX_VALUE) {
            throw new Exception("Файл ОЭС " + oesInfo.getFileName() + " является слишком большим.");
        }

        EnvelopeTome tome = new EnvelopeTome();
        tome.setFiles(new ArrayList<>());
        int remainingSpace = tomeSize; // Переменная для хранения свободного места в текущем томе(куда записываются файлы)

        // если размер файла ОЭС меньше размера тома, то оставляем файл ОЭС цельным
        if (sizeOfOesFile < tomeSize) {
            // The test is strictly smaller, so a file of exactly tomeSize bytes goes through
            // divideFile and comes back as one piece of that size.
            log.info("оставляем файл ОЭС целым");
            tome.getFiles().add(PartOfFile.builder().fileName(oesInfo.getFileName()).fileGuid(oesInfo.getOesGuid())
                    .partFileName(oesInfo.getFileName()).contains("ОЭС").oesInfo(oesInfo).fileSize(oesFilePath.toFile().length()).build());
            remainingSpace = tomeSize - sizeOfOesFile.intValue();
            log.info("осталось места в томе " + remainingSpace);
        } else { // иначе разбиваем файл ОЭС на части
            log.info("разбиваем файл ОЭС на части");
            log.info("путь к файлу ОЭС перед разбивкой " + Path.of(pathTo, oesInfo.getFileName()));
            // Pieces go to .tmp files next to the OES and each keeps the OES file name and GUID;
            // deleteTempFiles removes them later.
            List<PartOfFile> oesParts = divideFile(Path.of(pathTo, oesInfo.getFileName()), oesInfo.getOesGuid(), oesInfo, "ОЭС", tomeSize); // split the OES on parts
            log.info("результат разбиения ");
            log.info(oesParts.toString());
            // в каждый из томов добавляем часть файла ОЭС
            for (PartOfFile oesPart : oesParts) {
                // For an OES cut into tomeSize pieces, each full piece leaves 0 bytes free, so
                // every piece after the first opens a new tome. Only the last, shorter piece
                // leaves room for attachments.
                if (remainingSpace < 1000) {
                    envelopeTomes.add(tome);
                    tome = new EnvelopeTome();
                    remainingSpace = tomeSize;
                    tome.setFiles(new ArrayList<>(Arrays.asList(oesPart)));
                } else {
                    tome.getFiles().add(oesPart);
                }
                remainingSpace -= Long.valueOf(oesPart.getFileSize()).intValue();
            }
            log.info("осталось места в томе " + remainingSpace);
        } // else

        // перебираем сопр. файлы
        for (OesAttachment attach : attaches) {
            Path currentAttachFile = resolveInDir(pathTo, attach.getFileName());
            Long currentAttachSize = currentAttachFile.toFile().length();

            if (currentAttachSize >= Integer.MAX_VALUE) {
                throw new Exception("Сопроводительный файл " + attach.getFileName() + " является слишком большим.");
            }

            log.info("обработка файла " + currentAttachFile.toString());

            // Each attachment gets one GUID, shared by all its pieces. Unlike the OES GUID it
            // comes from no file attribute and is not stored in tpkg_out_file.
            String attachFileGuid = UUID.randomUUID().toString();

            log.info("размер файла после сжатия = " + currentAttachSize);

            if (currentAttachSize <= remainingSpace) {
                log.info("оставляем сопр. файл целым");
                PartOfFile attachPart = PartOfFile.builder().fileName(currentAttachFile.getFileName().toString())
                        .fileGuid(attachFileGuid).partFileName(currentAttachFile.getFileName().toString())
                        .contains("ЭД").oesInfo(oesInfo).fileSize(currentAttachSize).build();
                // Re-checks the 1000-byte floor. An attachment that would fit into fewer than 1000
                // free bytes still opens a new tome, and remainingSpace restarts at tomeSize
                // before its size is subtracted.
                if (remainingSpace >= currentAttachSize && remainingSpace >= 1000) {
                    if (tome.getFiles() != null) {
                        tome.getFiles().add(attachPart);
                    } else {
                        tome.setFiles(new ArrayList<>(Arrays.asList(attachPart)));
                    }
                } else {
                    envelopeTomes.add(tome);
                    tome = new EnvelopeTome();
                    remainingSpace = tomeSize;
                    tome.setFiles(new ArrayList<>(Arrays.asList(attachPart)));
                }
                remainingSpace -= currentAttachSize.intValue();
                log.info("осталось места в томе " + remainingSpace);
            } else {
                // remainingSpace is the free space of the current tome. When it is 0, the first
                // read asks for 0 bytes and returns 0, so no first piece is made and the file is
                // cut into tomeSize pieces starting in a new tome.
                int firstPartSize = Math.min(remainingSpace, tomeSize);
                List<PartOfFile> splitedFileParts = divideFileIntoDifferentPieces(currentAttachFile, attachFileGuid,
                        oesInfo, "ЭД", firstPartSize, tomeSize);
                log.info("результат разбивки сопр. файла");
                log.info(splitedFileParts.toString());

                for (PartOfFile splitedFilePart : splitedFileParts) {
                    int splitedFilePartSize = Long.valueOf(splitedFilePart.getFileSize()).intValue();
                    log.info("размер части файла " + splitedFilePartSize);
                    if (remainingSpace >= splitedFilePartSize && remainingSpace >= 1000) {
                        if (tome.getFiles() != null) {
                            tome.getFiles().add(splitedFilePart);
                        } else {
                            tome.setFiles(new ArrayList<>(Arrays.asList(splitedFilePart)));
                        }
                    } else {
                        envelopeTomes.add(tome);
                        tome = new EnvelopeTome();
                        remainingSpace = tomeSize;
                        tome.setFiles(new ArrayList<>(Arrays.asList(splitedFilePart)));
                    }
                    remainingSpace -= splitedFilePartSize;
                    log.info("осталось места в томе " + remainingSpace);
                }
            }
        }
        envelopeTomes.add(tome);
        return envelopeTomes;
    }

    /**
     * Делит файлы ОЭС для Multiform
     * @param oesInfos - Лист информации об ОЭС
     * @param pathTo - путь, где храняться файлы
     * @param tomeSize - размер тома
     * @return tomes - лист томов (EnvelopeTome)
     * @throws Exception - ошибка
     */
    private List<EnvelopeTome> splitOeses(List<OesInfo> oesInfos, String pathTo, final int tomeSize) throws Exception {
        log.info("Начало алгоритма по разбиению файлов ОЭС");
        log.info("заданый размер тома = " + tomeSize);

        List<EnvelopeTome> envelopeTomes = new ArrayList<>();
        EnvelopeTome tome = new EnvelopeTome();
        tome.setFiles(new ArrayList<>());
        int remainingSpace = tomeSize; // Переменная для хранения свободного места в текущем томе (куда записываются файлы)

        // Multiform variant. Each OES is kept whole if it fits into the free space of the current
        // tome. Otherwise it is cut, with its first piece filling that space, as attachments are
        // in splitOesAndAttachments. Example: tomeSize 5 MB and OES files of 2, 2 and 3 MB put 2
        // MB, 2 MB and a 1 MB piece into tome 1, and the remaining 2 MB into tome 2.
        for (int i = 0; i < oesInfos.size(); i++) {
            OesInfo oesInfo = oesInfos.get(i);
            Path currentOesFile = Path.of(pathTo, oesInfo.getFileName());
            Long currentOesSize = currentOesFile.toFile().length();

            if (currentOesSize >= Integer.MAX_VALUE) {
                throw new Exception("Oes File is too big.");
            }
            log.info("обработка файла " + currentOesFile.getFileName().toString());
            log.info("размер файла после сжатия = " + currentOesSize);
            if (currentOesSize <= remainingSpace) {
                log.info("оставляем файл целым");
                PartOfFile attachPart = PartOfFile.builder().fileName(currentOesFile.getFileName().toString())
                        .fileGuid(oesInfo.getOesGuid()).partFileName(currentOesFile.getFileName().toString())
                        .contains("ОЭС").oesInfo(oesInfo).fileSize(currentOesSize).build();
                // Same 1000-byte floor as in splitOesAndAttachments, checked before adding: a
                // whole OES that fits into fewer than 1000 free bytes starts a new tome.
                if (remainingSpace < 1000) {
                    envelopeTomes.add(tome);
                    tome = new EnvelopeTome();
                    remainingSpace = tomeSize;
                    tome.setFiles(new ArrayList<>(Arrays.asList(attachPart)));
                } else if (tome.getFiles() != null) {
                    tome.getFiles().add(attachPart);
                } else {
                    tome.setFiles(new ArrayList<>(Arrays.asList(attachPart)));
                }
                remainingSpace -= currentOesSize.intValue();
                log.info("осталось места в томе " + remainingSpace);
            } else {
                int firstPartSize = Math.min(remainingSpace, tomeSize);
                List<PartOfFile> splitedFileParts = divideFileIntoDifferentPieces(currentOesFile, oesInfo.getOesGuid(),
                        oesInfo, "ОЭС", firstPartSize, tomeSize);
                log.info("результат разбивки файла ОЭС");
                log.info(splitedFileParts.toString());

                for (PartOfFile splitedFilePart : splitedFileParts) {
                    int splitedFilePartSize = Long.valueOf(splitedFilePart.getFileSize()).intValue();
                    log.info("размер части файла " + splitedFilePartSize);
                    if (remainingSpace >= splitedFilePartSize && remainingSpace >= 1000) {
                        if (tome.getFiles() != null) {
                            tome.getFiles().add(splitedFilePart);
                        } else {
                            tome.setFiles(new ArrayList<>(Arrays.asList(splitedFilePart)));
                        }
                    } else {
                        envelopeTomes.add(tome);
                        tome = new EnvelopeTome();
                        remainingSpace = tomeSize;
                        tome.setFiles(new ArrayList<>(Arrays.asList(splitedFilePart)));
                    }
                    remainingSpace -= splitedFilePartSize;
                    log.info("осталось места в томе " + remainingSpace);
                }
            }
        }
        envelopeTomes.add(tome);
        return envelopeTomes;
    }

    /**
     * Класс, хранящий в себе текущий id для файлов в пакете,
     * который при каждом вызове увеличивает свое значение на единицу.
     */
    class DataId {

        /**
         * A mutable holder, so createTkTome can advance the count for its caller; an Integer
         * argument could not be changed in place.
         */
        private Integer value;

        public DataId(Integer value) {
            this.value = value;
        }
        public Integer getValue() {
            return this.value;
        }
        public void increaseValue() {
            this.value++;
        }
    }

    /**
     * Создание части тома транспортного конверта
     * @param packageGuid - GUID пакета
     * @param tome - том с файлами определенного размера
     * @param multiform - указание являеться ли том multiform
     * @param pathTo - путь для сохранения сгенерированных файлов
     * @param packageOptionId - id Опции упаковки
     * @param reportSourceId - id Источника отчета
     * @param partNum - номер текущей части
     * @param partCnt - общее количество частей
     * @param dataId - id файла указывается в теге id в транспортном пакете(увеличивается для каждого файла)
     * @param pluginId - id Плагина
     * @param pluginVersion - версия плагина
     * @param tkDateTimeCreate - дата и время создания
     * @param keyName - имя сертификата
     */
    private Integer createTkTome(String packageGuid, EnvelopeTome tome, boolean multiform, String pathTo, int packageOptionId,
                            int reportSourceId, int partNum, int partCnt, DataId dataId, String pluginId, String pluginVersion,
                            LocalDateTime tkDateTimeCreate, String keyName)
            throws CreateTransportEnvelopeException {
        // The tpkg_out row is inserted first because its id keys every tpkg_out_file row written
        // below. The tome XML is then marshalled without a signature, normalized, canonicalized
        // and signed. Finally it is marshalled again with the signature into the final file.
        try {
            String tkDateTimeString = tkDateTimeCreate.format(DateTimeFormatter.ofPattern(DATE_TIME_PATTERN));
            String tkGuid = UUID.randomUUID().toString();
            // Sender and file name come from the first file of the tome, so they follow the OES
            // that its first piece belongs to.
            OesInfo firstOesInfo = tome.getFiles().get(0).getOesInfo();
            // определяем КодФормы
            String codeForm;
            // Multiform tomes use the fixed form code MULTIFORM in the file name.
            if (multiform) { // если пакет multiform
                codeForm = "MULTIFORM";
            } else {
                // TODO что делать, когда КодФормы различается
                codeForm = firstOesInfo.getKodForm();
            }
            String tkFileName = createTkFileName(codeForm, firstOesInfo.getKodOrg(), tkDateTimeCreate, partNum, partCnt);
            Path tkFileAbsPath = Path.of(pathTo, tkFileName);
            // Stores the path from the first occurrence of "TK" in pathTo onward, which drops the
            // storage root.
            String dirToSave = pathTo.substring(pathTo.indexOf("TK")); // Путь без указания диска
            // Recipient and task name are read from settings again for every tome.
            String tkRecipient = getTkRecipient();
            String taskName = getTaskName(tkRecipient);
            Tk tkTome = Tk.builder()
                    .guidTpkg(tkGuid)
                    .dateTimeCreate(tkDateTimeString)
                    .sender(getTkSender(firstOesInfo))
                    .recipient(tkRecipient)
                    .taskName(taskName)
                    .build();

            TpkgOut tpkgOut = new TpkgOut(1, packageOptionId, reportSourceId, 1,
                    2, pluginId, pluginVersion, dirToSave, tkFileName,
                    tkGuid, packageGuid, tkDateTimeCreate, partNum, partCnt, null,
                    null, null, 1);
            Integer tpkgOutId = tpkgOutRepo.insert(tpkgOut);

            // Part number and count are written as decimal strings, for example "2" of "3".
            PackagePart packagePart = new PackagePart(String.valueOf(partNum), String.valueOf(partCnt), packageGuid);
            tkTome.setPackagePart(packagePart);
            List<TkDatas> tkDataList = new ArrayList<>();
            List<PartOfFile> partOfFiles = tome.getFiles();
            // Проход по всем файлам (OES, Attachments)
            for (PartOfFile partOfFile : partOfFiles) {
                // Получение информации об текущем файле
                OesInfo currentOesInfo = partOfFile.getOesInfo();
                TkDatas tkData = new TkDatas();
                tkData.setId(String.valueOf(dataId.getValue()));
                // Advances the package-wide counter once per file piece, whether the piece belongs
                // to an OES or to an attachment.
                dataId.increaseValue();
                // Чтение файла для добавления в message
                // TODO Как читать файл, в кодировке windows или utf-8?
                String content = Files.readString(Path.of(pathTo, partOfFile.getPartFileName()));
                // Формирование Emessage
                Emessage emessage = Emessage.builder()
                        .contains(partOfFile.getContains())
                        .vidOrg(currentOesInfo.getVidOrg())
                        .codeOrg(currentOesInfo.getKodOrg())
                        .codeEs(currentOesInfo.getKodEs())
                        .guidMsg(partOfFile.getFileGuid())
                        .fileName(partOfFile.getFileName())
                        .encryption("Сигнатура")
                        .format(FileNameUtils.getExtension(partOfFile.getFileName()).toUpperCase())
                        .content(content)
                        .build();
                // The content read above is Base64 text from encodeAllFilesOfDirToBase64, or a
                // piece of it. It is plain ASCII, so reading it with the UTF-8 default of
                // Files.readString keeps every character.
                tkData.setEmessage(emessage);
                // Чтение файла подписи для текущего файла
                String attachAuthCodeContent = Files.readString(Path.of(pathTo, partOfFile.getFileName() + ".ca"));
                // The .ca file is looked up by the original file name, not the piece name, so
                // every piece of a cut file carries the signature content of the whole file.
                AuthenticationCode attachAuthCode = new AuthenticationCode("Сигнатура", attachAuthCodeContent);
                tkData.setAuthenticationCode(attachAuthCode);
                tkDataList.add(tkData);
                String kodOrg = currentOesInfo.getKodOrg();
                // Only OES pieces record the OES GUID in tpkg_out_file; attachment pieces store
                // null.
                String oesGuid = null;
                if (partOfFile.getContains().equals("ОЭС")) {
                    oesGuid = currentOesInfo.getOesGuid();
                }
                // Запись информации о файле в БД
                TpkgOutFile tpkgOutFileAttachment = new TpkgOutFile(tpkgOutId, "1", 1,
                        partOfFile.getFileName(), oesGuid, currentOesInfo.getOkud(),
                        TransportPackageUtils.parseRegn(kodOrg), TransportPackageUtils.parseFiln(kodOrg), currentOesInfo.getReportDate(), tkDateTimeCreate,
                        currentOesInfo.getReportId(), currentOesInfo.getKodForm());
                tpkgOutFileRepo.insert(tpkgOutFileAttachment);
            }
            tkTome.setTkDatas(tkDataList);
            // The .tmp suffix lets deleteTempFiles remove this unsigned copy afterwards.
            File tmpFile = File.createTempFile(tkFileAbsPath.toString(), ".tmp", new File(pathTo));
            JAXBContext jaxbContext = JAXBContext.newInstance(Tk.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            // Tome XML is written in windows-1251 with indentation, in both passes.
            marshaller.setProperty("jaxb.encoding", WINDOWS_1251);
            marshaller.setProperty("jaxb.formatted.output", true);
            // The first pass has no AuthenticationCode, so the signature is computed over the tome
            // without its own signature element.
            marshaller.marshal(tkTome, tmpFile);
            // Normalized and canonicalized in place so the signature is computed over that form of
            // the file.
            TransportPackageUtils.normalizeAndCanonicalize(tmpFile.getAbsolutePath());
            String acContent = this.skziAdapterService.signFile(tmpFile.getAbsolutePath(), keyName);
            AuthenticationCode ac = new AuthenticationCode();
            ac.setCaInstalled("Сигнатура");
            ac.setContent(acContent);
            tkTome.setAuthenticationCode(ac);
            // The second pass writes the final tome under tkFileName, now including the signature.
            marshaller.marshal(tkTome, tkFileAbsPath.toFile());
            try {
                transportPackageOutService.addUsersAccessToTpkgOut(tpkgOutId);
            } catch (TpkgOutException e) {
                log.error("Error while add new acess to tpkg_out:", e);
                throw new CreateTransportEnvelopeException("Ошибка добавление доступа пользователям.", e);
            }
            // The row is re-read after access is granted so the notification gets the stored
            // record.
            TpkgOut tkJustCreated = tpkgOutRepo.findById(tpkgOutId);
            this.massMailNotificationService.notifyTpkgOut(tkJustCreated, null);
            return tpkgOutId;
        } catch (NormalizationException | MyCanonicalizationException e) {
            String msg = "Ошибка при нормализации и канонikализации файла.".replace("k", "к");
            log.error(msg, e);
            throw new CreateTransportEnvelopeException(msg, e);
        } catch (SignFileException | PluginSkziRequestException e) {
            String msg = "Ошибка при подписании файла.";
            log.error(msg, e);
            throw new CreateTransportEnvelopeException(msg, e);
        } catch (TpkgOutInsertException e) {
            String msg = "Ошибка при добавлении исходящей упаковки в БД.";
            log.error(msg, e);
            throw new CreateTransportEnvelopeException(msg, e);
        } catch (JAXBException e) {
            String msg = "Ошибка при сохранении тома транспортного конверта в файл.";
            log.error(msg, e);
            throw new CreateTransportEnvelopeException(msg, e);
        } catch (IOException e) {
            String msg = "Ошибка при чтении файла.";
            log.error(msg, e);
            throw new CreateTransportEnvelopeException(msg, e);
        }
    }

    /**
     * Matching ignores case. "ЦИТ.39" gets "ОтчетностьКО"; every other recipient, ТУ.45 included,
     * gets the default task name.
     */
    private String getTaskName(String tkRecipient) {
        String taskName;
        if (tkRecipient.equalsIgnoreCase(TU_45)) {
            taskName = DEFAULT_TASK_NAME;
        } else if (tkRecipient.equalsIgnoreCase("ЦИТ.39")) {
            taskName = "ОтчетностьКО";
        } else {
            taskName = DEFAULT_TASK_NAME;
        }
        return taskName;
    }

    /**
     * Инициализация отправителя(КО)
     */
    private String getTkSender(OesInfo oesInfo) {
        // Сначала ищем настройки
        Result result = paramsService.getPackageSettings();
        // Precedence: registration number from the database settings, then the local settings,
        // then ВидОрг.КодОрг of the OES. A number 1234 gives "КО.1234".
        if (result.getResultCode() == 0) { //Настройки Tk из БД
            PackageSettingsDto packageSettings = (PackageSettingsDto) result.getData();
            if (!StringUtils.isEmpty(packageSettings.getRegNum())) { // Поиск регистрационного номера организации в базе данных
                return "КО." + packageSettings.getRegNum();
            } else {
                TkSettings tkSettings = appSettingsService.getTkSettings();  // Если в БД номер не указан, то ищем в локальном расположении
                if (!StringUtils.isEmpty(tkSettings.getRegNumOrg())) {
                    return "КО." + tkSettings.getRegNumOrg();
                } else {
                    return getDefaultSender(oesInfo);
                }
            }
        } else { // Настройки Tk из локального параметра
            TkSettings tkSettings = appSettingsService.getTkSettings();
            if (!StringUtils.isEmpty(tkSettings.getRegNumOrg())) {
                return "КО." + tkSettings.getRegNumOrg();
            } else {
                return getDefaultSender(oesInfo);
            }
        }
    }

    /**
     * ВидОрг "КО" and КодОрг "1234" give "КО.1234".
     */
    private String getDefaultSender(OesInfo oesInfo) {
        String vidOrg = oesInfo.getVidOrg(); // ВидОрг - КО, ЦИТ, ТУ
        String kodOrg = oesInfo.getKodOrg();
        return String.format("%s.%s", vidOrg, kodOrg);
    }

    /**
     * Метод получения получателя пакета
     * @return Получаетель пакета(по умолчанию ТУ.45)
     */
    private String getTkRecipient() {
        // Same precedence as the sender: database settings, then local settings, then ТУ.45.
        Result result = paramsService.getPackageSettings();
        if (result.getResultCode() == 0) { // Настройки получателя для ТК из БД
            PackageSettingsDto packageSettings = (PackageSettingsDto) result.getData();
            if (!StringUtils.isEmpty(packageSettings.getRecipientTK())) {
                return packageSettings.getRecipientTK();
            } else { // Если в БД не найден получатель, то берем его из локального параметра
                TkSettings tkSettings = appSettingsService.getTkSettings();
                if (!StringUtils.isEmpty(tkSettings.getTkRecipient())) {
                    return tkSettings.getTkRecipient();
                } else {
                    return TU_45;
                }
            }
        } else { // Настройки получателя для ТК из локального параметра
            TkSettings tkSettings = appSettingsService.getTkSettings();
            if (!StringUtils.isEmpty(tkSettings.getTkRecipient())) {
                return tkSettings.getTkRecipient();
            } else {
                return TU_45;
            }
        }
    }

    /**
     * Возвращает регистрационный номер организации из параметров.
     * @return Регистрационный номер организации.
     */
    private String getActualRegNumFromSettings() {
        // Can return null or an empty string when neither source has a number; createTkFileName
        // then falls back to the report.
        Result result = paramsService.getPackageSettings();
        if (result.getResultCode() == 0) { // Параметры ТК из БД
            PackageSettingsDto packageSettings = (PackageSettingsDto) result.getData();
            if (!StringUtils.isEmpty(packageSettings.getRegNum())) {
                return packageSettings.getRegNum();
            } else {
                TkSettings tkSettings = appSettingsService.getTkSettings();
                return tkSettings.getRegNumOrg();
            }
        } else { // Параметры ТК из локального параметра
            TkSettings tkSettings = appSettingsService.getTkSettings();
            return tkSettings.getRegNumOrg();
        }
    }

    /**
     * Создание имени файла пакета Transport Package
     * @param tkFormCode - Код формы пакета
     * @param kodOrgFromReport - Код Органа пакета
     * @param dateTime - Дата и время создания пакета
     * @param partNum - Номер части пакета
     * @param partCnt - Общее количество частей
     * @return Имя файла пакета
     */
    private String createTkFileName(String tkFormCode, String kodOrgFromReport, LocalDateTime dateTime,
                                    Integer partNum, Integer partCnt) {
        // The registration number from settings wins over the КодОрг of the report. The report's
        // value is used only when settings give null or an empty string.
        String kodOrgFromSettings = getActualRegNumFromSettings(); // регистрационный номер организации
        String kodOrg;
        // Если в параметрах нет рег. номера, то он берется из отчета
        if (!StringUtils.isEmpty(kodOrgFromSettings)) {
            kodOrg = kodOrgFromSettings;
        } else {
            kodOrg = kodOrgFromReport;
        }
        // Dashes instead of colons keep the time usable in Windows file names.
        String tkDateTimeString = dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss-SSS"));
        String s;
        // Если тип регистрации - "Головная/Филиальная"
        if (kodOrg.contains("/")) {
            // For "Головная/Филиальная", КодОрг "1234/56" becomes "KO-1234-56"; without a slash,
            // "1234" becomes "KO-1234".
            String regn = kodOrg.substring(0, kodOrg.indexOf('/'));
            String filn = kodOrg.substring(kodOrg.indexOf('/') + 1);
            s = String.format("TK_%s_KO-%s-%s_%s", tkFormCode, regn, filn, tkDateTimeString);
        } else {
            s = String.format("TK_%s_KO-%s_%s", tkFormCode, kodOrg, tkDateTimeString);
        }
        // Single-tome packages get no suffix. Otherwise the part number is padded to three digits,
        // so part 2 gets "_002".
        if (partCnt > 1) {
            s = s + "_" + String.format("%03d", partNum);
        }
        // Transliteration runs on the assembled name, so any Cyrillic in it comes out in Latin
        // letters; ".xml" is appended afterwards.
        s = MyFileUtils.translitRusToEng(s) + ".xml";
        return s;
    }

    /**
     * Разбивает указанный файл на PartOfFile с помощью class FileInputStream и его метода read
     * @param filePath путь к файлу
     * @param maxPartSize количество байт, на которые делится файл
     * @return список разбитых файлов
     */
    public static List<PartOfFile> divideFile(Path filePath, String fileGuid, OesInfo oesInfo, String contains, int maxPartSize) throws IOException {
        List<PartOfFile> parts = new ArrayList<>(100);
        // The buffer is one part long, so each call holds maxPartSize bytes (the tome size in
        // bytes) in memory.
        byte[] buf = new byte[maxPartSize];
        try (FileInputStream fis = new FileInputStream(filePath.toString())) {
            // The loop ends when read returns -1 at end of file, so an empty file yields an empty
            // list.
            int n;
            // читаем файл частями по maxPartSize байт, пока в нем есть данные
            while ((n = fis.read(buf, 0, maxPartSize)) > 0) {
                // Each part gets a fresh UUID name with .tmp next to the source, so parts don't
                // overwrite each other and deleteTempFiles removes them.
                File partFile = new File(filePath.getParent().toString(),
                        FileNameUtils.getBaseName(filePath.toString()).concat("_")
                                .concat(UUID.randomUUID().toString()).concat(".tmp"));
                // записываем содержимое buf до числа байт, равного n
                // т.е. запишется ровно то кол-во байт, которое было считано с файла
                try (FileOutputStream fos = new FileOutputStream(partFile)) {
                    fos.write(buf, 0, n);
                    fos.flush();
                }
                // fileName stays the source name while partFileName is the piece on disk.
                // createTkTome reads the piece but names the data, and its .ca, after the source.
                PartOfFile partOfFile = PartOfFile.builder().fileName(filePath.getFileName().toString()).fileGuid(fileGuid)
                        .partFileName(partFile.getName()).fileSize(partFile.length()).contains(contains)
                        .oesInfo(oesInfo).build();
                parts.add(partOfFile);
            }
        }
        return parts;
    }

    /**
     * Разбивает указанный файл на PartOfFile с помощью class FileInputStream и его метода read
     * @param filePath путь к файлу
     * @param firstPartSize размер первой части файла, нужен для того, чтобы время от времени
     *                      компенсировать неполноту томов, достаточно маленькими файлами
     * @param maxPartSize  количество байт, на которые делится файл
     * @return список разбитых файлов
     */
    public static List<PartOfFile> divideFileIntoDifferentPieces(Path filePath, String fileGuid, OesInfo oesInfo, String contains,
            int firstPartSize, int maxPartSize) throws IOException {
        List<PartOfFile> parts = new ArrayList<>(100);
        // buf holds maxPartSize bytes. Callers pass firstPartSize as min(remainingSpace,
        // tomeSize), so the first read fits.
        byte[] buf = new byte[maxPartSize];
        try (FileInputStream fis = new FileInputStream(filePath.toString())) {
            int n;
            // The first piece is at most firstPartSize bytes so it can fill the free space left in
            // the current tome; a firstPartSize of 0 makes no first piece. Example: firstPartSize
            // 1.5 MB, maxPartSize 5 MB and an 8 MB file give pieces of 1.5, 5 and 1.5 MB.
            if ((n = fis.read(buf, 0, firstPartSize)) > 0) {
                File partFile = new File(filePath.getParent().toString(),
                        FileNameUtils.getBaseName(filePath.toString()).concat("_")
                                .concat(UUID.randomUUID().toString()).concat(".tmp"));
                // записываем содержимое buf до числа байт, равного n
                // т.е. запишется то кол-во байт, которое было считано с файла
                try (FileOutputStream fos = new FileOutputStream(partFile)) {
                    fos.write(buf, 0, n);
                    fos.flush();
                }
                PartOfFile partOfFile = PartOfFile.builder().fileName(filePath.getFileName().toString()).fileGuid(fileGuid)
                        .partFileName(partFile.getName()).fileSize(partFile.length()).contains(contains)
                        .oesInfo(oesInfo).build();
                parts.add(partOfFile);
            }
            // остаток файла читаем частями по maxPartSize байт, пока в нем есть данные
            while ((n = fis.read(buf, 0, maxPartSize)) > 0) {
                File partFile = new File(filePath.getParent().toString(),
                        FileNameUtils.getBaseName(filePath.toString()).concat("_")
                                .concat(UUID.randomUUID().toString()).concat(".tmp"));
                // записываем содержимое buf до числа байт, равного n
                // т.е. запишется ровно то кол-во байт, которое было считано с файла
                try (FileOutputStream fos = new FileOutputStream(partFile)) {
                    fos.write(buf, 0, n);
                    fos.flush();
                }
                PartOfFile partOfFile = PartOfFile.builder().fileName(filePath.getFileName().toString()).fileGuid(fileGuid)
                        .partFileName(partFile.getName()).fileSize(partFile.length()).contains(contains)
                        .oesInfo(oesInfo).build();
                parts.add(partOfFile);
            }
        } catch (IOException e) {
            // Ошибка чтения или записи прерывает упаковку
            log.error("Ошибка при делении файла на несколько частей", e);
            throw e;
        }
        return parts;
    }

    /**
     * Проверка созданных файлов прикреплений
     */
    private void checkAttachments(String pathFrom, List<OesAttachment> attachments) throws CheckOesAttachmentsException {
        // Each attachment listed in the OES must exist under pathFrom with exactly the byte count
        // the OES declares. Names go through resolveInDir, so a name reaching outside pathFrom
        // fails as an IOException. An empty list passes.
        try {
            for (OesAttachment oesAttachment : attachments) {
                Path filePath = resolveInDir(pathFrom, oesAttachment.getFileName());
                if (!Files.exists(filePath)) {
                    throw new CheckOesAttachmentsException("Не найден файл " + filePath);
                }
                if (Files.size(filePath) != oesAttachment.getFileSize()) {
                    throw new CheckOesAttachmentsException("Размер файла " + filePath + " не соответствует ОЭС /" +
                            Files.size(filePath) + "/" + oesAttachment.getFileSize());
                }
            }
        } catch (IOException e) {
            throw new CheckOesAttachmentsException(e.getMessage(), e);
        }
    }

    /**
     * Удаление дополнительных файлов *.tmp и *.ca
     */
    private void deleteTempFiles(String pathTo) {
        // Walks the whole tree, incoming_files included, and deletes every .tmp file (file pieces
        // and unsigned tome copies) and every .ca file. Errors are only logged, so cleanup never
        // fails a finished package.
        try (Stream<Path> filesStreamPath = Files.walk(Paths.get(pathTo))) {
            List<Path> files = filesStreamPath
                    .filter(Files::isRegularFile)
                    .filter((candidate) -> candidate.toString().endsWith(".tmp")
                            || candidate.toString().endsWith(".ca"))
                    .collect(Collectors.toList());
            for (Path p : files) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            log.error("Ошибка удаления вспомогательных файлов");
        }
    }

    private void deleteTmpOesAndAttachFiles(String destinationDir, OesInfo oesInfo) {
        // Removes the Base64 OES and attachments from the top of the tome directory once the tomes
        // hold their content. Missing files are skipped and errors only logged.
        try {
            Files.deleteIfExists(Path.of(destinationDir, oesInfo.getFileName()));
            List<OesAttachment> attaches = oesInfo.getAttachments();
            for (int i = 0; i < oesInfo.getAttachments().size(); i++) {
                Files.deleteIfExists(resolveInDir(destinationDir, attaches.get(i).getFileName()));
            }
        } catch (IOException e) {
            log.error("Ошибка при удалении временных файлов.");
        }
    }

    /**
     * Возвращает путь к файлу внутри указанной директории.
     * @param baseDir - директория
     * @param fileName - имя файла
     * @return путь к файлу
     * @throws IOException если путь выходит за пределы директории
     */
    private static Path resolveInDir(String baseDir, String fileName) throws IOException {
        // Both sides are made absolute and normalized before comparing. So "sub/a.pdf" under
        // "/x/TK" resolves to "/x/TK/sub/a.pdf". A name like "../a.pdf", or an absolute path
        // elsewhere, ends outside the base and is refused. A name that resolves to the directory
        // itself, such as ".", is refused too.
        Path base = Path.of(baseDir).toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("Недопустимое имя файла: " + fileName);
        }
        return resolved;
    }


    /**
     * Проверка является ли файл файлом ОЭС
     * @param filePath - путь к файлу
     * @return true - если файл является файлом ОЭС, иначе false
     */
    private boolean isOES(Path filePath) {
        // Only .xml files are parsed; anything else is never an OES.
        if (!FileNameUtils.getExtension(filePath.getFileName().toString()).equalsIgnoreCase("xml")) {
            return false;
        }
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            SAXParser parser = factory.newSAXParser();
            XMLHandler handler = new XMLHandler();
            // External DTD and schema access is switched off, so parsing a user file doesn't load
            // resources named inside it.
            parser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            parser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            parser.parse(filePath.toFile(), handler);
            return handler.isOES();
        } catch (ParserConfigurationException | IOException | SAXException e) {
            // Unreadable or malformed XML counts as not an OES; in the local-drive flow such a
            // file becomes an attachment candidate.
            return false;
        }
    }

    /**
     * Класс для чтения файлов реализованый на SAX
     */
    private class XMLHandler extends DefaultHandler {
        private boolean isOES;

        public XMLHandler() {
            this.isOES = false;
        }

        public boolean isOES() {
            return isOES;
        }

        /**
         * A document is an OES once any element carries all three attributes КодФормы, УникИдОЭС
         * and ВидОЭС. Later elements can't reset the flag, and parsing still runs to the end.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if (attributes == null || attributes.getLength() <= 0) {
                return;
            }
            String codeForm = attributes.getValue("КодФормы");
            String uIdOes = attributes.getValue("УникИдОЭС");
            String vidOes = attributes.getValue("ВидОЭС");
            if (codeForm != null && uIdOes != null && vidOes != null) {
                this.isOES = true;
            }
        }
    }

    /**
     * Проверка файлов. Для последующей упаковки в пакет
     */
    private ReportMessage checkFile(Path oesPath) throws CheckOesFileStructureException {
        // All missing attributes and bad values are collected first and reported in one exception
        // that names the file.
        ReportMessage reportMessage = new ReportMessage();
        StringBuilder otherErrors = new StringBuilder();
        StringBuilder notExistAttributes = new StringBuilder();
        OesInfo oesInfo;
        try {
            oesInfo = ReportUtils.readOesInfo(oesPath);
        } catch (CantReadOesFileException e) {
            throw new CheckOesFileStructureException(e.toString(), e);
        }
        log.info(oesInfo.toString());
        if (oesInfo.getKodForm() == null) {
            notExistAttributes.append("'КодФормы', ");
        }
        if (oesInfo.getReportDate() == null) {
            notExistAttributes.append("'ОтчДата', ");
        }
        String oesGuid = oesInfo.getOesGuid();
        if (oesGuid == null) {
            notExistAttributes.append("'УникИдОЭС', ");
        } else if (!oesGuid.matches("^[a-zA-Z0-9-]+$")) {
            otherErrors.append("УникИдОЭС может содержать латинские буквы, цифры и -. Значение ").append((oesGuid.length() > 0) ? oesGuid + ". " : "отсутствует. ");
        }
        if (oesInfo.getReportType() == null) {
            notExistAttributes.append("'ВидОтчета', ");
        }
        if (oesInfo.getDateTimeCreate() == null) {
            notExistAttributes.append("'ДатаВремяФормирования', ");
        }
        String vidOrg = oesInfo.getVidOrg();
        if (vidOrg == null) {
            notExistAttributes.append("'ВидОрг', ");
        } else if (!vidOrg.matches("^[\\p{L}]+$")) {
            otherErrors.append("ВидОрг может содержать только буквы. Значение ").append((vidOrg.length() > 0) ? vidOrg + ". " : "отсутствует. ");
        }
        String kodOrg = oesInfo.getKodOrg();
        if (kodOrg == null) {
            notExistAttributes.append("'КодОрг', ");
        } else if (!kodOrg.matches("^[0-9/]+$")) {
            otherErrors.append("КодОрг может содержать цифры и /. Значение ").append((kodOrg.length() > 0) ? kodOrg + ". " : "отсутствует. ");
        } else if (kodOrg.contains("/")) {
            String[] numbers = kodOrg.split("/");
            if (numbers.length != 2) {
                otherErrors.append("КодОрг содержит более одного символа /");
            } else {
                if (numbers[0].length() > 4) {
                    otherErrors.append("Некорректное значение атрибута КодОрг. Максимально допустимое значение для рег. номера 9999.");
                }
                if (numbers[1].length() > 5) {
                    otherErrors.append("Некорректное значение атрибута КодОрг. Максимально допустимое значение для номера филиала 99999.");
                }
            }
        } else {
            if (kodOrg.length() > 4) {
                otherErrors.append("Некорректное значение атрибута КодОрг. Максимально допустимое значение для рег. номера 9999.");
            }
        }
        if (notExistAttributes.length() > 0 || otherErrors.length() > 0) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append("В файле: ").append(oesPath.getFileName()).append(" ");
            if (notExistAttributes.length() > 0) {
                errorMsg.append("отсутствуют атрибуты ").append(notExistAttributes).append(" или неправильно определены их значения. ");
            }
            if (otherErrors.length() > 0) {
                errorMsg.append(otherErrors);
            }
            throw new CheckOesFileStructureException(errorMsg.toString());
        } else {
            reportMessage.setFilePath(oesPath.toString());
            reportMessage.setFormCode(oesInfo.getKodForm());
            // Stores the report date via toString(). packOneReportFromDisk parses it back with
            // yyyy-MM-dd, so the two must agree.
            reportMessage.setDateReport(oesInfo.getReportDate().toString());
            List<OesAttachment> attachments = oesInfo.getAttachments();
            List<FileInfo> fileInfos = new ArrayList<>();
            // A missing attachment list is treated as no attachments.
            if (attachments != null) {
                for (OesAttachment attachment : attachments) {
                    FileInfo fileInfo = new FileInfo(attachment.getFileName(), String.valueOf(attachment.getFileSize()));
                    fileInfos.add(fileInfo);
                }
            }
            reportMessage.setAttachFilesInfo(fileInfos);
        }
        return reportMessage;
    }


    /**
     * Сверка списка файлов переданных пользователем и списка файлов,
     * находящихся в основном отчете.
     * @param loadedFileInfoList - Лист переданых пользователем файлов
     * @param attachFileInfoList - Лист файлов приложений, указанных в ОЭС
     * @return Result Результат сравнения.
     */
    private Result compareFiles(List<FileInfo> loadedFileInfoList, List<FileInfo> attachFileInfoList) {
        List<String> notExistFiles = new ArrayList<>();
        List<String> incorrectSizeFiles = new ArrayList<>();

        // Checks run in a fixed order and stop at the first failing kind: missing files, then size
        // mismatches, then extra files. Sizes are compared as decimal strings of byte counts.
        for (FileInfo attachFileInfo : attachFileInfoList) {
            boolean exist = false;
            for (FileInfo fileInfo : loadedFileInfoList) {
                // Matching uses the file name only, with the case rules of the running OS; the
                // folders of the user's files are ignored.
                if (FilenameUtils.equalsOnSystem(attachFileInfo.getName(), Path.of(fileInfo.getName()).getFileName().toString())) {
                    exist = true;
                    if (attachFileInfo.getSize().equals(fileInfo.getSize())) {
                        // Replaces the name declared in the OES with the full path of the matching
                        // user file. The entry is the same object held in the ReportMessage
                        // attachment list, because makeEnvelopeFromLocalDrive adds those lists by
                        // reference. packOneReportWithAttachFromDisk later moves the attachment
                        // from this path.
                        attachFileInfo.setName(fileInfo.getName());
                    } else {
                        incorrectSizeFiles.add(attachFileInfo.getName());
                    }
                }
            }
            if (!exist) {
                notExistFiles.add(attachFileInfo.getName());
            }
        }
        if (!notExistFiles.isEmpty()) {
            StringBuilder msg = new StringBuilder("Процесс упаковки остановлен, так как отсутствуют файлы: ");
            for (String notExistFile : notExistFiles) {
                msg.append(notExistFile).append(", ");
            }
            log.info(msg.toString());
            return new Result(1, msg.toString());
        }
        if (!incorrectSizeFiles.isEmpty()) {
            StringBuilder msg = new StringBuilder("Процесс упаковки остановлен, так как размеры файлов ");
            for (String incorrectSizeFile : incorrectSizeFiles) {
                msg.append(incorrectSizeFile).append(", ");
            }
            msg.append(" не соответствуют параметрам КолБайт в xml файле отчета");
            log.info(msg.toString());
            return new Result(1, msg.toString());

        }
        // Имена файлов приложений, указанных в ОЭС
        List<String> attachFileNames = attachFileInfoList.stream()
                .map(o -> (new File(o.getName())).getName())
                .collect(Collectors.toList());

        // Extra files are looked for only when more files were given than the OES files declare.
        // The declared list covers every OES of the run.
        if (loadedFileInfoList.size() > attachFileInfoList.size()) {
            List<FileInfo> diff = loadedFileInfoList.stream()
                    .filter(o -> !attachFileNames.contains(new File(o.getName()).getName()))
                    .collect(Collectors.toList());
            log.info("Список лишних файлов: ");
            diff.forEach(o -> log.info(o.toString()));

            if (!diff.isEmpty()) {
                StringBuilder msg = new StringBuilder("Процесс упаковки остановлен, так как присутствуют лишние файлы ");
                msg.append(diff.stream()
                        .map(o -> new File(o.getName()).getName())
                        .collect(Collectors.joining(", ")));

                log.info(msg.toString());
                return new Result(1, msg.toString());
            }
        }
        return new Result(0);
    }

    /**
     * Класс для хранения отчета, пути к его файлу и путей к файлам приложений.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    class ReportInfo {
        private Report report;
        private Path filePath;
        /**
         * The initializer also runs in the two-argument constructor, so entries without
         * attachments get an empty list rather than null. The attachment loop in
         * packOneReportFromDbOKO then does nothing for them.
         */
        private List<Path> attachmentsFilesPaths = new ArrayList<>();

        public ReportInfo(Report report, Path reportFile) {
            this.report = report;
            this.filePath = reportFile;
        }
    }

}
