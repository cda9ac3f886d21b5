/*
 * Imports receipts for outgoing transport packages from three sources and applies them to the
 * outgoing package and report records. The sources are a scan of receipt directories, the system
 * mailbox and files uploaded through the web layer. Every source passes its files to
 * unpackReceipts or unpackReceiptNewFromMail, which route each XML file by its root element:
 * "ТКвит" files go through unpackOneTkvit and kvitirovanieTkvit, "ТК" files go through
 * unpackIncomeTk, and bare ИЭС1/ИЭС2 files go to ReceiptsMPSOService. unpackIncomeTk extracts the
 * embedded ИЭС1 or ИЭС2 and hands it to processIes1 or processIes2, while the acknowledgement
 * methods move outgoing package and report states forward. Two scheduled methods share counters
 * and timestamps to run the mailbox and directory imports at a configurable interval, and the
 * remaining public methods delete incoming packages and list reference tables.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.CantReceiveEmailException;
import ru.ixravik.uc.uccontainer.exception.DecryptFileException;
import ru.ixravik.uc.uccontainer.exception.DetachSignFromTkException;
import ru.ixravik.uc.uccontainer.exception.DetachSignFromTkvitException;
import ru.ixravik.uc.uccontainer.exception.DetermineEncodingException;
import ru.ixravik.uc.uccontainer.exception.GetIesSignFromTkException;
import ru.ixravik.uc.uccontainer.exception.MyCanonicalizationException;
import ru.ixravik.uc.uccontainer.exception.NormalizationException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.MessageBean;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInProcErrEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInTypesEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Emessage;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies1;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies1v11;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies1v12;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies2;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies2v11;
import ru.ixravik.uc.uccontainer.model.xml.receipt.TkData;
import ru.ixravik.uc.uccontainer.model.xml.receipt.TkVsReceipt;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Tkvit;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInReceiveMethodRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInStateRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInTypeRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgTaskRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.CommonPropertiesService;
import ru.ixravik.uc.uccontainer.service.DeltaDaemon;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.ParamsService;
import ru.ixravik.uc.uccontainer.service.ReceivingEmailService;
import ru.ixravik.uc.uccontainer.service.WebSocketService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.receipt.ReceiptsMPSOService;
import ru.ixravik.uc.uccontainer.service.receipt.ReceiptsService;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrAPIService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.ReceiptUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;
import ru.ixravik.uc.uccontainer.web.SkziAdapterService;

/**
 * A Spring singleton; the scheduler counters and last-run timestamps declared below are instance
 * state shared by every tick of the two scheduled methods.
 */
@Service
public class TransportPackageInServiceImpl implements TransportPackageInService {

    private static final Logger log = LoggerFactory.getLogger(TransportPackageInServiceImpl.class);

    /**
     * receiptsService is used only when incoming packages are deleted; receiptsMPSOService loads
     * bare ИЭС1 and ИЭС2 files found during a scan.
     */
    private final ReceiptsService receiptsService;
    private final ReceiptsMPSOService receiptsMPSOService;
    /**
     * Fixed JSON payload pushed through the web socket after a background directory scan; its data
     * object is empty, so listeners receive only the topic.
     */
    private static final String RECEIPT_SOCKET_MSG = "{\"topic\":\"system/mail/receipt\", \"data\":{}}";
    private static final String ENCODING_DETECTION_ERROR = "Ошибка при определении кодировки xml файла.";
    private static final String RECEIPTS_PROCESSED_SUCCESS = "Файлы квитанций успешно обработаны.";
    private static final String TKVITS_UNPACK_ERROR = "Получены файлы Тквит, распаковка с ошибкой ";
    private static final String CREATE_TMP_DIR_ERROR = "Ошибка при создании временной директории";
    private static final String IES1_VALIDATION_ERROR = "Ошибка при валидации ИЭС1 по xsd.";
    private static final String IES2_VALIDATION_ERROR = "Ошибка при валидации ИЭС2 по xsd.";
    private static final String READ_IES1_ERROR = "Ошибка при чтении данных ИЭС1";
    private static final String READ_IES2_ERROR = "Ошибка при чтении данных ИЭС2";
    private static final String COPY_FILE_ERROR = "Ошибка при копировании файла ";
    /**
     * Name of the JVM system property whose value is the base folder for the per-import temporary
     * directories, each named with a random UUID.
     */
    private static final String JAVA_IO_TMPDIR = "java.io.tmpdir";
    private static final String FILE_ENCODING = "кодировка файла {}";
    /**
     * Path segments combined under the storage path into Receipt/Tkvit, Receipt/TK and their
     * Broken_files subfolders; the same relative strings are stored as dirName, so
     * deleteTransportPackageIn can rebuild each file's location.
     */
    private static final String BROKEN_FILES = "Broken_files";
    private static final String RECEIPT = "Receipt";
    private static final String TKVIT = "Tkvit";
    private static final String TA = "TA";
    private static final String SAVE_TKVIT_TO_BROKEN_DIR_ERROR = "Ошибка при сохранении файла Тквит в директорию некорректных квитанций.";
    private static final String SAVE_FILE_TO_DIR_ERROR = "Ошибка при перемещении файла входящей квитанции в директорию хранения квитанций";
    /**
     * Plugin identifier passed to every SkziAdapterService.checkSig call in this class, for both
     * Tkvit and ТК signatures.
     */
    private static final String OKO_PLUGIN_ID = "325476";

    private final TpkgInRepo tpkgInRepo;
    private final TpkgTaskRepo tpkgTaskRepo;
    private final TpkgInFileRepo tpkgInFileRepo;
    private final TpkgInTypeRepo tpkgInTypeRepo;
    private final TpkgInStateRepo tpkgInStateRepo;
    private final TpkgInReceiveMethodRepo tpkgInReceiveMethodRepo;
    private final ConfigProperties configProperties;
    private final TpkgOutRepo tpkgOutRepo;
    private final LoggerAPIService loggerApiService;
    private final ReceivingEmailService receivingEmailService;
    private final ParamsService paramsService;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final SkziAdapterService skziAdapterService;
    private final WebSocketService socket;
    private final ReportReestrAPIService reportReestrAPIService;
    private final AppSettingsService appSettingsService;
    private final MassMailNotificationService massMailNotificationService;

    /**
     * Every dependency arrives through the constructor except commonProperties, which is
     * field-injected and so only set after construction; the scheduled methods reach it through
     * getReceiveTime.
     */
    @Autowired
    public TransportPackageInServiceImpl(TpkgInTypeRepo tpkgInTypeRepo, TpkgInStateRepo tpkgInStateRepo, TpkgInReceiveMethodRepo tpkgInReceiveMethodRepo, TpkgTaskRepo tpkgTaskRepo,
                                         TpkgInRepo tpkgInRepo, TpkgInFileRepo tpkgInFileRepo,
                                         ConfigProperties configProperties, TpkgOutRepo tpkgOutRepo,
                                         LoggerAPIService loggerApiService, ReceivingEmailService receivingEmailService,
                                         ParamsService paramsService, TpkgOutFileRepo tpkgOutFileRepo, SkziAdapterService skziAdapterService,
                                         WebSocketService socket, ReportReestrAPIService reportReestrAPIService,
                                         AppSettingsService appSettingsService, MassMailNotificationService massMailNotificationService,
                                         ReceiptsMPSOService receiptsMPSOService, ReceiptsService receiptsService) {
        this.tpkgInTypeRepo = tpkgInTypeRepo;
        this.tpkgInStateRepo = tpkgInStateRepo;
        this.tpkgInReceiveMethodRepo = tpkgInReceiveMethodRepo;
        this.tpkgTaskRepo = tpkgTaskRepo;
        this.tpkgInRepo = tpkgInRepo;
        this.tpkgInFileRepo = tpkgInFileRepo;
        this.configProperties = configProperties;
        this.tpkgOutRepo = tpkgOutRepo;
        this.loggerApiService = loggerApiService;
        this.receivingEmailService = receivingEmailService;
        this.paramsService = paramsService;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.skziAdapterService = skziAdapterService;
        this.socket = socket;
        this.reportReestrAPIService = reportReestrAPIService;
        this.appSettingsService = appSettingsService;
        this.massMailNotificationService = massMailNotificationService;
        this.receiptsMPSOService = receiptsMPSOService;
        this.receiptsService = receiptsService;
    }

    /**
     * Notifies web socket clients with RECEIPT_SOCKET_MSG; only the background directory scan
     * calls it, and only after the directory existed and its files were read.
     */
    private void sendToSocket() {
        socket.sendMessage(RECEIPT_SOCKET_MSG);
    }

    /**
     * Source of the "mail.receipt.time" and "catalog.receipt.time" interval settings, which are
     * read again on every scheduler tick, so a changed value applies from the next tick.
     */
    @Autowired
    private CommonPropertiesService commonProperties;

    /**
     * Tick counter for the mailbox import. It starts at 1, is reset to 0 when an import starts and
     * is incremented after every tick, so it counts the ticks since the last start.
     */
    private int receiveFromEmailTaskCount = 1;
    /**
     * Start time of the last mailbox import; it stays null until the first start, which the check
     * below treats as 600 seconds ago.
     */
    private ZonedDateTime lastRunDeltaDaemonEmail;

    /**
     * Same counter and timestamp pair for the directory import, kept separate so the two imports
     * are spaced independently.
     */
    private int receiveFromCatalogTaskCount = 1;
    private ZonedDateTime lastRunDeltaDaemonCatalog;

    /**
     * раз в 600 сек (10 мин)
     */
    @Scheduled(fixedRate = 600_000)
    public void receiveFromEmailTask() {
        // Runs on every 10-minute tick but starts an import only when the configured interval has
        // passed. With "mail.receipt.time" = 30, getReceiveTime returns 30 and the counter reads
        // 1, 2, 3 on successive ticks; 3 * 10 >= 30 fires on the third tick and the counter
        // resets, giving one import every 30 minutes. A missing or non-numeric setting makes
        // getReceiveTime return null, and the tick is skipped.
        Integer receiveTime = getReceiveTime("mail.receipt.time");
        if (receiveTime == null) {
            return;
        }

        // Seconds since the last start; a first run counts as 600 so it passes the test. The
        // second condition needs more than 595 seconds, so two ticks fired closer together than
        // just under 10 minutes cannot both start an import.
        long durationFromLastRun = lastRunDeltaDaemonEmail == null ? 600L :
                Duration.between(lastRunDeltaDaemonEmail, ZonedDateTime.now()).getSeconds();
        if ( ((receiveFromEmailTaskCount * 10) >= receiveTime) && (durationFromLastRun > 10 * 60 - 5) ) {
            log.info("Проверка обратных квитанций из почтовых ящиков каждые " + receiveTime + " минут");
            lastRunDeltaDaemonEmail = ZonedDateTime.now();
            receiveFromEmailTaskCount = 0;
            // The timestamp and counter are set before the DeltaDaemon starts, so the spacing is
            // measured from the start of an import, not from its end.
            new DeltaDaemon(this::receiveAndUnpackReceiptsFromMail).start(); // запускаем в параллельном потоке
        }
        // Also runs after a start, so the next cycle begins counting at 1, the same as after
        // startup.
        receiveFromEmailTaskCount++;
    }

    /**
     * раз в 600 сек (10 мин)
     */
    @Scheduled(fixedRate = 600_000)
    public void receiveFromCatalogTask() {
        // Mirror of receiveFromEmailTask for the "catalog.receipt.time" setting, with its own
        // counter and timestamp; the import it starts is
        // unpackReceiptsFromSystemCalalogBackground.
        Integer receiveTime = getReceiveTime("catalog.receipt.time");
        if (receiveTime == null) {
            return;
        }

        long durationFromLastRun = lastRunDeltaDaemonCatalog == null ? 600L :
                Duration.between(lastRunDeltaDaemonCatalog, ZonedDateTime.now()).getSeconds();
        if ( ((receiveFromCatalogTaskCount * 10) >= receiveTime) && (durationFromLastRun > 10 * 60 - 5) ) {
            log.info("Проверка обратных квитанций из \"Директорий загрузки квитанций\" каждые " + receiveTime + " минут");
            lastRunDeltaDaemonCatalog = ZonedDateTime.now();
            receiveFromCatalogTaskCount = 0;

            new DeltaDaemon(this::unpackReceiptsFromSystemCalalogBackground).start();
        }
        receiveFromCatalogTaskCount++;
    }

    /**
     * Reads an interval in minutes and snaps it to the 10-minute tick grid: values under 10 become
     * 10, and the rest are rounded down by integer division, e.g. "35" → 30, "7" → 10, "-20" → 10.
     * Integer.parseInt throws on null or non-numeric text; that exception is caught and turned
     * into null, which makes the caller skip the tick.
     */
    private Integer getReceiveTime(String property) {
        String propStr = commonProperties.getProperty(property);
        try {
            Integer result = Integer.parseInt(propStr);
            //проверка, что у нас время кратно 10 минутам
            if (result < 10) {
                result = 10;
            }
            result = (result / 10) * 10;
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Background variant of the directory import, used by the scheduler. It scans only the single
     * receipt directory from the system catalog settings and passes isDaemon = true, so ТК
     * signature checks and decryption run in daemon mode with the system key. Every exit closes
     * the logger action opened here with the EXECUTED state, including the error exits.
     */
    @Override
    public void unpackReceiptsFromSystemCalalogBackground() {
        SystemCatalogSettings systemCatalogSettings = appSettingsService.getSystemCatalogSettings();
        String catalog = systemCatalogSettings.getReceipt();
        long actionId = loggerApiService.beginAction(ShellAction.SHL_RECEIV_IES1IES2_SEP.id(), ShellAction.getExtName(), ShellAction.getVersion());
        if (!StringUtils.hasLength(catalog)) {
            String msg = "В системных настройках приложения не найден путь до директорий автоматической загрузки квитанций.";
            log.info(msg);
            loggerApiService.endAction(actionId, msg, ActionStates.EXECUTED.Id());
            return;
        }
        // The setting is trimmed before use because it may carry surrounding spaces; the untrimmed
        // value is only used for the emptiness test.
        catalog = catalog.trim();
        if (Files.exists(Paths.get(catalog))) {
            try {
                Path dirPath = Paths.get(catalog);
                List<String> newXmlFilesFromDir = getNewXmlFiles(dirPath.toString());
                // Receive method 1 and autoScannedFiles = true are passed. The Result of
                // unpackReceipts is not checked, so per-file failures show up only in the logs and
                // in the logger actions opened inside.
                unpackReceipts(newXmlFilesFromDir, 1, true, null, true);
            } catch (IOException e) {
                String msg = "Ошибка чтения файлов квитанций из директории автоматической загрузки квитанций: " + catalog;
                log.error(e.getMessage(), e);
                loggerApiService.endAction(actionId, msg, ActionStates.EXECUTED.Id());
                return;
            }
        } else {
            String msg = "Директория для автоматической загрузки квитанций не существует: " + catalog;
            log.info(msg);
            loggerApiService.endAction(actionId, msg, ActionStates.EXECUTED.Id());
            return;
        }
        sendToSocket();
        loggerApiService.endAction(actionId, "Квитанции из директории автоматической загрузки успешно обработаны.", ActionStates.EXECUTED.Id());
    }

    /**
     * On-demand directory import that returns a Result to the caller. It scans every catalog
     * returned by ParamsService, or falls back to the system receipt directory when that list is
     * empty. Only missing directories and directory read errors give code 1, because the
     * unpackReceipts results are ignored; messages for several failing directories are appended
     * without a separator.
     */
    @Override
    public Result unpackReceiptsFromCatalogs() {
        StringBuilder errorMsg = new StringBuilder();
        String errorCause = "Сканирование директорий для загрузки квитанций невозможно по причине: ";
        List<String> receiptsCatalogs;
        try {
            // Any exception from reading the catalog list ends the method with code 1 before
            // anything is scanned.
            receiptsCatalogs = paramsService.getAllIncommingReceiptsCatalogs();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, errorCause + e.getMessage());
        }
        Result resultScanFolders;
        if (receiptsCatalogs.isEmpty()) {
            //директорий загрузки нет, берем путь до штатной директории загрузки квитанций из системных настроек
            SystemCatalogSettings sysCatalogs = appSettingsService.getSystemCatalogSettings();
            String sysReceiptsCatalog = sysCatalogs.getReceipt();
            if (!StringUtils.hasLength(sysReceiptsCatalog)) {
                String msg = "В системных настройках приложения не найден путь до директорий загрузки квитанций.";
                log.info(msg);
                return new Result(1, msg);
            }
            sysReceiptsCatalog = sysReceiptsCatalog.trim();
            if (Files.exists(Paths.get(sysReceiptsCatalog))) {
                try {
                    List<String> newXmlFilesFromDir = getNewXmlFiles(sysReceiptsCatalog);
                    // Unlike the background scan, isDaemon is false here, so signature checks and
                    // decryption take the non-daemon path.
                    unpackReceipts(newXmlFilesFromDir, 1, true, null, false);
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    String msg = "Ошибка чтения файлов квитанций из директории " + sysReceiptsCatalog;
                    errorMsg.append(msg);
                }
                if (errorMsg.length() == 0) {
                    resultScanFolders = new Result(0, "Квитанции из всех директории загрузки успешно обработаны.");
                } else {
                    resultScanFolders = new Result(1, errorMsg.toString());
                }
            } else {
                resultScanFolders = new Result(1, "Директория для загрузки квитанций (в системных настройках) не существует: " + sysReceiptsCatalog);
            }
        } else {
            int errorsCount = 0;
            for (String receiptsCatalog : receiptsCatalogs) {
                // Blank entries and paths that do not exist are counted as errors but do not stop
                // the loop, so the remaining directories are still scanned.
                if (StringUtils.hasLength(receiptsCatalog) && Files.exists(Paths.get(receiptsCatalog.trim()))) {
                    try {
                        List<String> newXmlFilesFromDir = getNewXmlFiles(receiptsCatalog.trim());
                        unpackReceipts(newXmlFilesFromDir, 1, true, null, false);
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                        errorsCount++;
                        String msg = "Ошибка чтения файлов квитанций из директории " + receiptsCatalog;
                        errorMsg.append(msg);
                    }
                } else {
                    errorsCount++;
                    String msg = "Директория для загрузки квитанций не существует: " + receiptsCatalog;
                    log.info(msg);
                    errorMsg.append(msg);
                }
            }
            if (errorsCount == 0)
                resultScanFolders = new Result(0, "Квитанции из всех директорий загрузки успешно обработаны.");
            else
                resultScanFolders = new Result(1, errorMsg.toString());
        }
        return resultScanFolders;
    }

    @Override
    public Result receiveAndUnpackReceiptsFromMail() {
        return processOkoReceiptsFromSystemMailbox();
    }

    /**
     * Asks ReceivingEmailService for messages, passing "xml" and the current time minus one week.
     * Each attachment is then dispatched on its own through unpackReceiptNewFromMail. A mailbox
     * failure returns code 1; otherwise the method returns code 0 whatever happened to the
     * individual attachments, whose Results are discarded.
     */
    private Result processOkoReceiptsFromSystemMailbox() {
        log.info("Начало приема квитанций Отчетности КО из почты");
        List<MessageBean> messages;
        try {
            messages = receivingEmailService.receiveFilesFromSystemMailbox(null, null, "xml", LocalDateTime.now().minusWeeks(1), null);
        } catch (CantReceiveEmailException e) {
            log.info("Результат приема писем из системного почтового ящика: " + e.getMessage());
            return new Result(1, e.getMessage());
        }
        // A null message list is treated as no mail; each attachment string is passed on as a file
        // path.
        if (messages != null) {
            for (MessageBean message : messages) {
                List<String> attachments = message.getAttachments();
                for (String attachment : attachments) {
                    unpackReceiptNewFromMail(attachment, message.getSubject(), false);
                }
            }
        }
        log.info("Конец приема квитанций Отчетности КО из почты");
        return new Result(0, "Квитанции из системного почтового ящика успешно приняты.");
    }

    /**
     * Walks the whole tree under folderPath, subfolders included, and keeps regular files whose
     * path ends with ".xml"; the match is case-sensitive, so ".XML" files are skipped. Files are
     * not filtered by age or by earlier processing, so a file left in place is read again on the
     * next scan and meets the GUID duplicate checks in unpackOneTkvit and unpackIncomeTk.
     * Files.walk must be closed to release directory handles, hence the try-with-resources.
     */
    private List<String> getNewXmlFiles(String folderPath) throws IOException {
        List<String> xmlFiles;
        try (Stream<Path> filesStream = Files.walk(Paths.get(folderPath))) {
            xmlFiles = filesStream
                    .filter(Files::isRegularFile)
                    .map(Path::toString)
                    .filter(e -> e.endsWith(".xml"))
                    .collect(Collectors.toList());
        }
        return xmlFiles;
    }

    /**
     * Saves the uploaded files to a temporary location, imports them with receive method 1 and no
     * daemon flag, then deletes the parent directory of each saved file. The import Result is
     * returned as is; a failure while deleting is only logged.
     */
    @Override
    public Result uploadReceipts(MultipartFile[] multipartFiles) {
        List<Path> paths;
        try {
            paths = MyFileUtils.saveMultipartFilesToTmpDir(multipartFiles);
        } catch (SaveMultipartFilesToTmpDirException e) {
            return new Result(1, e.getMessage());
        }
        // TODO: не проверяется системная настройка удаления обрабатываемых файлов.
        List<String> filePathsStr = new ArrayList<>();
        // unpackReceipts works on string paths, so the saved Path list is converted first.
        paths.forEach(f -> filePathsStr.add(f.toString()));
        Result result = unpackReceipts(filePathsStr, 1, false, null, false);
        //удаление переданных файлов квитанций (файлы уже разобраны и сохранены)
        try {
            for (Path path : paths) {
                // Removes the whole parent directory of each file, not just the file, so any other
                // entries in that directory go too.
                FileUtils.cleanDirectory(path.toFile().getParentFile());
                FileUtils.deleteDirectory(path.toFile().getParentFile());
            }
        } catch (IOException e) {
            log.error("Ошибка при удалении файлов из временной директории", e);
        }
        return result;
    }

    /**
     * Imports an explicit list of file paths with receive method 1, no mail-directory cleaning and
     * no daemon flag.
     */
    @Override
    public Result scanFilesForNewPackages(List<String> paths) {
        return unpackReceipts(paths, 1, false, null, false);
    }

    /**
     * Core router for a batch of XML files. Each file is classified by its root element, and the
     * groups are processed in a fixed order: ИЭС1 files, ИЭС2 files, ТК packages, then ТКвит
     * receipts. The error messages of every failing group are joined with ";" into one code-1
     * Result. A null or empty list returns code 1 "Нет файлов." before any logger action is
     * opened.
     */
    private Result unpackReceipts(List<String> newXmlFiles, int receiveMethod, boolean autoScannedFiles, String msgSubject, boolean isDaemon) {
        if (newXmlFiles == null || newXmlFiles.isEmpty())
            return new Result(1, "Нет файлов.");
        log.info("Новые xml файлы");
        newXmlFiles.forEach(log::info);
        List<String> newTkvitFiles = new ArrayList<>();
        List<String> newIncomeTkFiles = new ArrayList<>();
        List<Path> newIncomeIES1Files = new ArrayList<>();
        List<Path> newIncomeIES2Files = new ArrayList<>();
        //распределение файлов по корневому элементу
        for (String file : newXmlFiles) {
            // getXmlRootNode returns "" for unreadable files, and files whose root is not one of
            // the four names fall into no group, so they are dropped without any record or
            // message.
            String xmlRootNode = getXmlRootNode(file);
            // "ТКвит" is matched with equals and the other three names case-insensitively; all are
            // whole-name comparisons, so a "ТКвит" root never lands in the "ТК" group.
            if (xmlRootNode.equals("ТКвит"))
                newTkvitFiles.add(file);
            else if (xmlRootNode.equalsIgnoreCase("ТК"))
                newIncomeTkFiles.add(file);
            else if (xmlRootNode.equalsIgnoreCase("ИЭС1"))
                newIncomeIES1Files.add(Path.of(file));
            else if (xmlRootNode.equalsIgnoreCase("ИЭС2"))
                newIncomeIES2Files.add(Path.of(file));
        }

        // This logger action covers only the ТК step; both branches below end it, with the WARNING
        // state when there are no ТК files.
        long operId1 = loggerApiService.beginAction(ShellAction.SHL_RECEIV_IES1IES2_SEP.id(), ShellAction.getExtName(), ShellAction.getVersion());
        StringBuilder errors = new StringBuilder();

        if (!newIncomeIES1Files.isEmpty()) {
            // Bare ИЭС1 and ИЭС2 files are handed to ReceiptsMPSOService as Paths; only result
            // code 1 from it counts as an error.
            Result resultIES1 = receiptsMPSOService.manualLoadIES1files(newIncomeIES1Files);
            if (resultIES1.getResultCode() == 1) {
                errors.append(resultIES1.getMessage()).append(";");
            }
        }
        if (!newIncomeIES2Files.isEmpty()) {
            Result resultIES2 = receiptsMPSOService.manualLoadIES2files(newIncomeIES2Files);
            if (resultIES2.getResultCode() == 1) {
                errors.append(resultIES2.getMessage()).append(";");
            }
        }

        if (!newIncomeTkFiles.isEmpty()) {
            // unpackIncomeTransportPackages logs each package result and reports code 0, so
            // individual ТК failures reach only the logs and their own logger actions.
            Result resultTK = unpackIncomeTransportPackages(newIncomeTkFiles, receiveMethod, msgSubject, isDaemon);
            loggerApiService.endAction(operId1, "Распаковка входящих ТК:" + resultTK.getMessage(), ActionStates.EXECUTED.Id());
            if (resultTK.getResultCode() == 1) {
                errors.append(resultTK.getMessage()).append(";");
            }
        } else {
            loggerApiService.endAction(
                    operId1,
                    "Распаковка входящих ТК:Новые транспортные пакеты не найдены.",
                    ActionStates.WARNING.Id());
        }

        if (!newTkvitFiles.isEmpty()) {
            try {
                // Exceptions from Tkvit processing are caught so that a failure still yields a
                // code-1 Result instead of escaping to the caller. Both error paths call
                // cleanMailDirectory, which acts only for receive method 2 combined with
                // autoScannedFiles.
                Result resultTkvit = unpackTkvits(newTkvitFiles, receiveMethod, msgSubject, isDaemon);
                if (resultTkvit.getResultCode() == 1) {
                    cleanMailDirectory(receiveMethod, autoScannedFiles);
                    errors.append(TKVITS_UNPACK_ERROR).append(resultTkvit.getMessage());
                }
            } catch (Exception e) {
                log.error(e.toString());
                cleanMailDirectory(receiveMethod, autoScannedFiles);
                errors.append(TKVITS_UNPACK_ERROR).append(e.getMessage());
            }
        }
        if (errors.length() > 0)
            return new Result(1, errors.toString());
        else
            return new Result(0, RECEIPTS_PROCESSED_SUCCESS);
    }

    /**
     * Mailbox counterpart of unpackReceipts for a single attachment. Only ТКвит and ТК roots are
     * handled, both with receive method 2; ИЭС1/ИЭС2 roots and unreadable files get a code-1
     * "Неизвестный формат квитанции" Result.
     */
    private Result unpackReceiptNewFromMail(String newXmlFile, String msgSubject, boolean isDaemon) {
        String xmlRootNode = getXmlRootNode(newXmlFile);
        Result result;
        if (xmlRootNode.equals("ТКвит"))
            result = unpackOneTkvit(newXmlFile, 2, msgSubject, isDaemon);
        else if (xmlRootNode.equalsIgnoreCase("ТК"))
            result = unpackIncomeTk(newXmlFile, 2, msgSubject, isDaemon);
        else
            result = new Result(1, "Неизвестный формат квитанции");
        return result;
    }

    /**
     * Empties the configured mail download directory, keeping the directory itself, when
     * receiveMethod is 2 and autoScannedFiles is true; any other combination does nothing. A
     * cleaning failure is only logged.
     */
    private void cleanMailDirectory(Integer receiveMethod, boolean autoScannedFiles) {
        if (receiveMethod == 2 && autoScannedFiles) {
            File dir = new File(configProperties.getTransportPackagesInMail());
            try {
                FileUtils.cleanDirectory(dir);
            } catch (IOException e) {
                log.error("Ошибка при чистке директории загрузки квитанций из почты", e);
            }
        }
    }

    /**
     * Reads only as far as the first start element and returns its local name without any
     * namespace prefix, so large files are not parsed in full. DTD support is switched off on the
     * factory, so a DOCTYPE in an incoming file is not processed. Any I/O or XML error, or a file
     * with no element, yields "".
     */
    private static String getXmlRootNode(String filePath) {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader reader = factory.createXMLStreamReader(fis);
            while (reader.hasNext()) {
                reader.next();
                if (reader.isStartElement()) {
                    return reader.getLocalName();
                }
            }
            reader.close();
        } catch (IOException | XMLStreamException e) {
            log.error("Ошибка при чтении корневого тэга xml файла.", e);
        }
        return "";
    }

    /**
     * Processes each Tkvit file in turn under one logger action, with a start event and an end
     * event per file; the end event is ACTION_ERROR when unpackOneTkvit reports code 1. One file's
     * failure does not stop the rest, and the method returns code 0.
     */
    private Result unpackTkvits(List<String> files, Integer receiveMethod, String msgSubject, boolean isDaemon) {
        long operId = loggerApiService.beginAction(ShellAction.SHL_UNPACK_TKVIT.id(), ShellAction.getExtName(), ShellAction.getVersion());
        for (String file : files) {
            String fileName = new File(file).getName();
            String startMsg = "Начало обработки Тквит: " + fileName;
            log.info(startMsg);
            loggerApiService.logEvent(operId, getClass().getName(), startMsg, EventStates.EXECUTED.Id());
            Result resultTkvitUnpack = unpackOneTkvit(file, receiveMethod, msgSubject, isDaemon);
            String endMsg = "Завершена обработка Тквит: " + fileName + ". ";
            if (resultTkvitUnpack.getResultCode() == 0) {
                log.info(endMsg);
                loggerApiService.logEvent(operId, getClass().getName(), endMsg, EventStates.EXECUTED.Id());
            } else {
                log.info(endMsg + resultTkvitUnpack.getMessage());
                loggerApiService.logEvent(operId, getClass().getName(), endMsg + resultTkvitUnpack.getMessage(), EventStates.ACTION_ERROR.Id());
            }
        }
        loggerApiService.endAction(operId, "Распаковка всех квитанций Тквит выполнена", ActionStates.EXECUTED.Id());
        return new Result(0, "Все квитации из директории обработаны.");
    }

    /**
     * Imports a single Tkvit receipt. It detects the encoding, unmarshals the file and rejects a
     * GUID already imported, then inserts a TpkgIn without a state and splits off and checks the
     * signature. On success it marks the record TKVIT_UNPACKED, stores the file and, if the
     * outgoing package is known, links the receipt to it and runs kvitirovanieTkvit. Every failure
     * after the encoding step copies the original into Receipt/Tkvit/Broken_files and records a
     * state, while an encoding failure returns before anything is written.
     */
    private Result unpackOneTkvit(String file, Integer receiveMethod, String msgSubject, boolean isDaemon) {
        Path path = Paths.get(file);
        String tkvitFileName = path.getFileName().toString();
        //директории для хранения квитанций
        Path brokenDirRelated = Path.of(RECEIPT, TKVIT, BROKEN_FILES);
        Path correctDirRelated = Path.of(RECEIPT, TKVIT);
        // Absolute storage folders are built from the storage path plus the relative ones; the
        // relative form is what goes into dirName.
        Path brokenDir = Path.of(appSettingsService.getStoragePath().toString(), brokenDirRelated.toString());
        Path correctDir = Path.of(appSettingsService.getStoragePath().toString(), correctDirRelated.toString());
        try {
            // A failure here is only logged; a later copy into the missing folder then fails and
            // returns its own error.
            Files.createDirectories(brokenDir);
            Files.createDirectories(correctDir);
        } catch (IOException e) {
            log.error("Возникла ошибка при создании директорий для хранения квитанций", e);
        }
        //Определение кодировки файла
        try {
            // The detected encoding is only logged; the call serves to reject files whose encoding
            // cannot be determined before any database work.
            String encoding = MyFileUtils.determineEncoding(path);
            log.info(FILE_ENCODING, encoding);
        } catch (DetermineEncodingException e) {
            log.info(ENCODING_DETECTION_ERROR, e);
            return new Result(1, "Ошибка при определении кодировки Тквит.");
        }
        //Чтение Тквит
        Tkvit tkvit;
        try {
            JAXBContext context = JAXBContext.newInstance(Tkvit.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            tkvit = (Tkvit) unmarshaller.unmarshal(new File(file));
        } catch (JAXBException e) {
            log.error("Ошибка чтения Тквит.", e);
            // An unreadable Tkvit still gets a TpkgIn row without a GUID, in STRUCT_ERROR state
            // with the VALIDATION_ERROR processing error, so the failed file appears among
            // incoming packages and can be removed through deleteTransportPackageIn.
            TpkgIn tpkgIn = TpkgIn.builder()
                    .fileName(tkvitFileName)
                    .dateReceive(LocalDateTime.now())
                    .receiveMethodId(receiveMethod)
                    .typeId(TpkgInTypesEnum.TK.getId())
                    .procErrId(TpkgInProcErrEnum.VALIDATION_ERROR.getId())
                    .stateId(TpkgInStateEnum.STRUCT_ERROR.getId())
                    .dirName(brokenDirRelated.toString())//сохраняем директорию, куда положили квитанцию
                    .msgSubject(msgSubject)
                    .build();
            tpkgInRepo.insert(tpkgIn);
            //сохранение файла в директорию некорректных
            try {
                Files.copy(Path.of(file), Path.of(brokenDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ioe) {
                log.error(SAVE_TKVIT_TO_BROKEN_DIR_ERROR, ioe);
                return new Result(1, SAVE_TKVIT_TO_BROKEN_DIR_ERROR);
            }
            return new Result(1, "Ошибка чтения Тквит.");
        }
        // A TpkgIn is inserted below without a state and only gets one in a later update, so a
        // null state marks an import that stopped midway. If the first record for this GUID
        // already has a state, the receipt counts as imported and is rejected. Otherwise every
        // record with this GUID, with its files, is deleted and the import starts over.
        List<TpkgIn> existTkvits = tpkgInRepo.findByGuid(tkvit.getGuid());
        if (!existTkvits.isEmpty()) {
            if (existTkvits.get(0).getStateId() != null) {
                log.info("Тквит с аналогичным значением УникИдКвит ранее был загружен.");
                return new Result(1, "Тквит с аналогичным значением УникИдКвит ранее был загружен.");
            } else {
                for (TpkgIn oldIncorrectRecord : existTkvits) {
                    tpkgInFileRepo.deleteByTpkgInId(oldIncorrectRecord.getId());
                    tpkgInRepo.deleteById(oldIncorrectRecord.getId());
                }
                log.info("записи Тквит с аналогичным УникИдКвит удалены");
            }
        }
        // No stateId is set here; one of the updates further down fills it in, which is what the
        // duplicate rule above relies on.
        TpkgIn tpkgIn = TpkgIn.builder()
                .guid(tkvit.getGuid())
                .fileName(tkvitFileName)
                .dateCreate(tkvit.getDateTimeReceive())
                .dateReceive(LocalDateTime.now())
                .receiveMethodId(receiveMethod)
                .typeId(TpkgInTypesEnum.TK.getId())
                .msgSubject(msgSubject)
                .build();
        //сохраняем в базу сведения о Тквит
        int tpkgInId = tpkgInRepo.insert(tpkgIn);
        // The generated id is kept on the object so the later tpkgInRepo.update calls and the
        // TpkgInFile row refer to this record.
        tpkgIn.setId(tpkgInId);
        //отсоединение ЭП ИС во временную директорию
        Path tmpDir = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        try {
            Files.createDirectories(tmpDir);
        } catch (IOException e) {
            log.error(CREATE_TMP_DIR_ERROR, e);
            return new Result(1, CREATE_TMP_DIR_ERROR);
        }
        // The signature is split into two files named after the original: the content without it,
        // and the same name plus ".ca" holding the signature.
        Path tkvitWithoutCaFile = Path.of(tmpDir.toString(), path.getFileName().toString());
        Path caFile = Path.of(tmpDir.toString(), path.getFileName() + ".ca");
        try {
            TransportPackageUtils.detachSigFromTkvitByteByByteWin1251(path, tkvitWithoutCaFile, caFile);
        } catch (DetachSignFromTkvitException e) {
            MyFileUtils.deleteDirWithFilesSupressErrors(tmpDir.toFile());
            tpkgIn.setStateId(TpkgInStateEnum.SKZI_ERROR.getId());
            tpkgIn.setDirName(brokenDirRelated.toString());
            tpkgInRepo.update(tpkgIn);
            //сохранение файла в директорию некорректных
            try {
                Files.copy(path, Path.of(brokenDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ioe) {
                log.error(SAVE_TKVIT_TO_BROKEN_DIR_ERROR, ioe);
                return new Result(1, SAVE_TKVIT_TO_BROKEN_DIR_ERROR);
            }
            return new Result(1, "Ошибка при проверке подписи Тквит.");
        }
        //проверка электронной подписи
        try {
            // checkSig gets the stripped content, the signature file, the plugin id and isDaemon.
            // A non-zero code and a thrown exception are handled alike: the record gets SKZI_ERROR
            // with the broken dirName and the original is copied there.
            Result checkSigResult = skziAdapterService.checkSig(tkvitWithoutCaFile.toString(), caFile.toString(), OKO_PLUGIN_ID, isDaemon);
            if (checkSigResult.getResultCode() == 0) {
                log.info("Проверка подлинности подписи ТКвит прошла успешно.");
            } else {
                MyFileUtils.deleteDirWithFilesSupressErrors(tmpDir.toFile());
                log.info(checkSigResult.toString());
                log.info("Подлинность подписи не подтверждена.");
                tpkgIn.setStateId(TpkgInStateEnum.SKZI_ERROR.getId());
                tpkgIn.setDirName(brokenDirRelated.toString());
                tpkgInRepo.update(tpkgIn);
                //сохранение файла в директорию некорректных
                try {
                    Files.copy(path, Path.of(brokenDir.toString(), path.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    log.error(SAVE_TKVIT_TO_BROKEN_DIR_ERROR, e);
                    return new Result(1, SAVE_TKVIT_TO_BROKEN_DIR_ERROR);
                }
                return new Result(1, "Подлинность подписи Тквит не подтверждена.");
            }
        } catch (Exception e) {
            MyFileUtils.deleteDirWithFilesSupressErrors(tmpDir.toFile());
            log.error(e.getMessage(), e);
            log.info("Подлинность подписи не подтверждена.");
            tpkgIn.setStateId(TpkgInStateEnum.SKZI_ERROR.getId());
            tpkgIn.setDirName(brokenDirRelated.toString());
            tpkgInRepo.update(tpkgIn);
            //сохранение файла в директорию некорректных
            try {
                Files.copy(path, Path.of(brokenDir.toString(), path.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ioe) {
                log.error(SAVE_TKVIT_TO_BROKEN_DIR_ERROR, ioe);
                return new Result(1, SAVE_TKVIT_TO_BROKEN_DIR_ERROR);
            }
            return new Result(1, "Подлинность подписи Тквит не подтверждена.");
        }
        //удаление временной директории с отсоединенными файлами
        try {
            // The failure paths above remove the temporary directory too. Failure to remove it is
            // logged and does not fail the import.
            MyFileUtils.deleteDirWithFiles(tmpDir.toFile());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        //изменение в бд и перемещение файла Тквит в директорию хранилища
        tpkgIn.setStateId(TpkgInStateEnum.TKVIT_UNPACKED.getId());
        tpkgIn.setDirName(correctDirRelated.toString());//сохраняем директорию, куда переместили квитанцию
        tpkgInRepo.update(tpkgIn);
        moveTkvitFiles(path, Path.of(correctDir.toString(), tkvitFileName));
        //поиск исходящего пакета, о котором говорит Тквит
        TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkg(tkvit.getGuidTpkg());
        TpkgInFile tpkgInFile = TpkgInFile.builder()
                .tpkgId(tpkgInId)
                .fileName(tkvitFileName)
                .guid(tkvit.getGuid())
                .guidTpkg(tkvit.getGuidTpkg())
                .guidMsg(tkvit.getGuidTpkg())
                .dateCreate(tkvit.getDateTimeReceive())
                .receiptTypeId(ReceiptTypeEnum.TKVIT.getId())
                .result(tkvit.getExplanation())
                .build();
        // With no matching outgoing package the receipt is saved as NOT_ACKNOWLEDGED, without a
        // group number, and nothing else changes.
        if (tpkgOut == null) {
            tpkgInFile.setStateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId());
            tpkgInFileRepo.insert(tpkgInFile);
        } else {
            tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
            int tpkgInFileId = tpkgInFileRepo.insert(tpkgInFile);
            tpkgInFile.setId(tpkgInFileId);
            //порядковый номер группы квитанций в рамках одного исходящего тр. пакета
            Integer maxGroupNum = tpkgInFileRepo.findMaxGroupNum(tpkgInFile.getGuidTpkg(), ReceiptTypeEnum.TKVIT.getId());
            if (maxGroupNum == null) {
                tpkgInFile.setGroupNum(1);
            } else {
                tpkgInFile.setGroupNum(maxGroupNum + 1);
            }
            tpkgInFileRepo.update(tpkgInFile);
            kvitirovanieTkvit(tpkgInFile);
        }
        return new Result(0, "Тквит успешно загружен.");
    }

    /**
     * Moves the receipt into storage when the system setting for deleting processed receipt files
     * is on; otherwise it copies the file and leaves the source in place. REPLACE_EXISTING lets a
     * receipt with the same name overwrite the stored copy, and errors are only logged.
     */
    private void moveTkvitFiles(Path from, Path to) {
        boolean deleteProccessedKvitFiles = appSettingsService.getSystemCatalogSettings().isDeleteKvitFiles();
        try {
            if (deleteProccessedKvitFiles)
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
            else
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при копировании/перемещении файла квитанции", e);
        }
    }

    /**
     * Applies a stored Tkvit to its outgoing package and reports. An empty explanation sets the
     * package to RECEVED, the duplicate-registration text is ignored outright, and any other text
     * sets NOT_RECEVED. The package is saved and notified before any report is looked at. Report
     * states change only once every package in the same group has a Tkvit with the same group
     * number. Any exception, for example when no outgoing package has the receipt's package GUID,
     * is logged and swallowed.
     */
    public void kvitirovanieTkvit(TpkgInFile loadedTkvit) {
        try {
            TpkgOut tk = tpkgOutRepo.findByGuidTpkg(loadedTkvit.getGuidTpkg());
            String tkvitResult = loadedTkvit.getResult();
            //Тквит о повторной регистрации ТК игнорируется
            if (!StringUtils.hasLength(tkvitResult)) {
                // RECEVED and NOT_RECEVED are set from whatever state the package had; unlike the
                // ИЭС1 path, no current state is checked here.
                tk.setStateId(TpkgOutStateEnum.RECEVED.getId());
                tpkgOutRepo.update(tk);
                massMailNotificationService.notifyTpkgOut(tk, loadedTkvit);
            } else if (tkvitResult.equals("Регистрация TK: повторный идентификатор TK")) {
                log.info("Тквит с пояснением \"Регистрация TK: повторный идентификатор TK\"");
                return;
            } else {
                tk.setStateId(TpkgOutStateEnum.NOT_RECEVED.getId());
                tpkgOutRepo.update(tk);
                massMailNotificationService.notifyTpkgOut(tk, loadedTkvit);
            }

            // a package of no group has guid_pkg " " (as TpkgOutRepoJdbc.insert stores an empty one)
            String guidPkg = tk.getGuidPkg();
            // For a grouped package this is an early exit. With three linked packages and Tkvits
            // of the current group number for only two of them, 3 != 2, so the method returns
            // after updating the package itself and leaves the reports until the last Tkvit
            // arrives.
            if (StringUtils.hasText(guidPkg)) {
                //найти все тр пакеты с сопряженным GUIDPKG
                List<TpkgOut> conjugateTks = tpkgOutRepo.findByGuidPkg(guidPkg);
                //найти квитанции с таким же groupNum, как у текущего тр пакета
                List<TpkgInFile> rightTkvits = new ArrayList<>();
                for (TpkgOut conjugateTk : conjugateTks) {
                    // Only Tkvit-type receipts with the loaded receipt's group number count;
                    // receipts of other types or other group numbers are left out.
                    List<TpkgInFile> tkvits = tpkgInFileRepo.findByGuidTpkg(conjugateTk.getGuidTpkg());
                    tkvits.stream().filter(
                            k -> (k.getReceiptTypeId().equals(ReceiptTypeEnum.TKVIT.getId())) && k.getGroupNum().equals(loadedTkvit.getGroupNum())
                    ).forEach(rightTkvits::add);
                }
                //есть еще квитанции, которые не пришли
                if (conjugateTks.size() != rightTkvits.size())
                    return;
            }
            //найти все отчеты
            List<TpkgOutFile> oeses = tpkgOutFileRepo.findByTpkgOutId(tk.getId());
            //найти все тр пакеты с сопряженным GUIDPKG
            List<TpkgOut> conjugateTks = StringUtils.hasText(guidPkg) ? tpkgOutRepo.findByGuidPkg(guidPkg) : List.of(tk);
            //найти квитанции с таким же groupNum, как у текущего тр пакета
            List<TpkgInFile> rightTkvits = new ArrayList<>();
            for (TpkgOut conjugateTk : conjugateTks) {
                List<TpkgInFile> tkvits = tpkgInFileRepo.findByGuidTpkg(conjugateTk.getGuidTpkg());
                tkvits.stream().filter(
                        k -> (k.getReceiptTypeId().equals(ReceiptTypeEnum.TKVIT.getId())) && k.getGroupNum().equals(loadedTkvit.getGroupNum())
                ).forEach(rightTkvits::add);
            }
            //есть хотя бы одна квитанция, не принятая
            if (rightTkvits.stream().anyMatch(k -> StringUtils.hasLength(k.getResult()))) {
                oeses.forEach(
                        o -> {
                            //отчет не обработан в полном объеме, но был направлен
                            if (o.getStateId() == TpkgOutFileStateEnum.PACKED.getId() || o.getStateId() == TpkgOutFileStateEnum.SENT.getId()) {
                                o.setStateId(TpkgOutFileStateEnum.TK_NOT_ACCEPTED.getId());
                                tpkgOutFileRepo.update(o);
                                reportReestrAPIService.updateReportStatus(o);
                                massMailNotificationService.notifyTpkgOutFile(o, loadedTkvit);
                            }
                        }
                );
            } else {
                oeses.forEach(
                        o -> {
                            //отчет считается успешно обработанным
                            if (o.getStateId() == TpkgOutFileStateEnum.PACKED.getId() || o.getStateId() == TpkgOutFileStateEnum.SENT.getId()) {
                                o.setStateId(TpkgOutFileStateEnum.TK_ACCEPTED.getId());
                                tpkgOutFileRepo.update(o);
                                reportReestrAPIService.updateReportStatus(o);
                                massMailNotificationService.notifyTpkgOutFile(o, loadedTkvit);
                            }
                        }
                );
            }
        } catch (Exception e) {
            log.error("Ошибка при квитировании Тквит.", e);
        }
    }

    /**
     * Runs unpackIncomeTk for each file in order; the results are only logged, and the method
     * returns code 0.
     */
    public Result unpackIncomeTransportPackages(List<String> newTkFiles, int receiveMethod, String msgSubject, boolean isDaemon) {
        for (String newTkFile : newTkFiles) {
            Result r = unpackIncomeTk(newTkFile, receiveMethod, msgSubject, isDaemon);
            log.info(r.toString());
        }
        return new Result(0, "Все входящие Транспортные Пакеты успешно обработаны.");
    }

    /**
     * Imports one incoming ТК that carries an ИЭС1 or ИЭС2. It detects the encoding, validates
     * against the schema, unmarshals, applies the GUID duplicate rule and the suitability check,
     * and inserts a TpkgIn. It then verifies the package signature and extracts the embedded
     * message with its signature for processIes1 or processIes2. On success the ТК and the
     * extracted file are copied to Receipt/TK and the source is deleted when the delete setting is
     * on.
     */
    public Result unpackIncomeTk(String newTkFile, int receiveMethod, String msgSubject, boolean isDaemon) {
        long operId = loggerApiService.beginAction(ShellAction.SHL_UNPACK_IES1IES2.id(), ShellAction.getExtName(), ShellAction.getVersion());
        Path tkFilePath = Path.of(newTkFile);
        Path correctDir = Path.of(RECEIPT, "TK");
        Path brokenDir = Path.of(correctDir.toString(), BROKEN_FILES);
        Path fullCorrectDir = Path.of(appSettingsService.getStoragePath().toString(), correctDir.toString());
        Path fullBrokenDir = Path.of(appSettingsService.getStoragePath().toString(), brokenDir.toString());
        //создание директорий для хранения входящих ТК
        try {
            Files.createDirectories(fullCorrectDir);
            Files.createDirectories(fullBrokenDir);
        } catch (IOException e) {
            String msg = "Ошибка при создании директорий для хранения входящих ТК";
            log.error(msg, e);
            return new Result(1, msg);
        }
        //Определение кодировки xml файла
        String encoding;
        try {
            // Unlike the Tkvit path, the detected encoding is used further on: for schema
            // validation, for GZIP decompression and for ИЭС validation.
            encoding = MyFileUtils.determineEncoding(tkFilePath);
            log.info(FILE_ENCODING, encoding);
        } catch (DetermineEncodingException e) {
            String msg = ENCODING_DETECTION_ERROR;
            log.info(msg, e);
            return new Result(1, msg);
        }
        //валидация ТК по xsd
        if (TransportPackageUtils.validateTkXml(tkFilePath.toString(), Charset.forName(encoding))) {
            log.info("Валидация входящего ТК прошла успешно.");
        } else {
            String msg = String.format("Квит. %s. Ошибка при валидации ТК по xsd.", tkFilePath.getFileName().toString());
            log.error(msg);
            loggerApiService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            setTkValidationErrorStateAndSaveFile(tkFilePath.toString(), fullBrokenDir.toString(), brokenDir.toString());
            return new Result(1, msg);
        }
        //чтение данных ТК
        TkVsReceipt tk;
        try {
            JAXBContext context = JAXBContext.newInstance(TkVsReceipt.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // The ТК is parsed through a namespace-aware SAX reader with external general and
            // parameter entities and external DTD loading turned off, so unmarshalling does not
            // pull in content from outside the file.
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(),
                    new InputSource(tkFilePath.toUri().toString()));
            tk = (TkVsReceipt) unmarshaller.unmarshal(source);
        } catch (JAXBException | ParserConfigurationException | SAXException e) {
            String msg = String.format("Квит. %s. Ошибка при чтении данных ТК", tkFilePath.getFileName().toString());
            loggerApiService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            log.error(msg);
            return new Result(1, msg);
        }
        //удаляем записи о входящем ТК с аналогичным УникИдТК
        List<TpkgIn> existIncomeTks = tpkgInRepo.findByGuid(tk.getGuid());
        if (!existIncomeTks.isEmpty()) {
            if (existIncomeTks.get(0).getStateId() != null) {
                log.info("ТK, содержащий ИЭС, с аналогичным значением УникИдТК ранее был загружен.");
                return new Result(1, "ТK, содержащий ИЭС, с аналогичным значением УникИдТК ранее был " +
                        "загружен.");

            } else {
                for (TpkgIn oldIncorrectRecord : existIncomeTks) {
                    tpkgInFileRepo.deleteByTpkgInId(oldIncorrectRecord.getId());
                    tpkgInRepo.deleteById(oldIncorrectRecord.getId());
                }
                log.info("записи Тквит с аналогичным УникИдКвит удалены");
            }
        }
        //проверка на соответствие критериям обработки
        if (!isSuitableTransportPackage(tk)) {
            String msg = String.format("Квит. %s. Не подходящий ТК", tkFilePath.getFileName().toString());
            loggerApiService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            log.error(msg);
            return new Result(1, msg);
        }
        //сохраняем ТК во входящие ТП
        TpkgIn tpkgIn = TpkgIn.builder()
                .fileName(tkFilePath.getFileName().toString())
                .receiveMethodId(receiveMethod)
                .dateCreate(tk.getDateTimeCreate())
                .dateReceive(LocalDateTime.now())
                .typeId(TpkgInTypesEnum.TK.getId())
                .guid(tk.getGuid())
                .taskId(2)
                .msgSubject(msgSubject)
                .build();
        Integer newTpkgInId = tpkgInRepo.insert(tpkgIn);
        //создание временной директории для хранения распакованных файлов
        TpkgIn newTpkgIn = tpkgInRepo.findById(newTpkgInId);
        Path tmpDir = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());
        try {
            Files.createDirectories(tmpDir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return new Result(1, CREATE_TMP_DIR_ERROR);
        }
        // Same split as for Tkvit: the content without the signature and a ".ca" file, both in the
        // fresh temporary directory.
        Path tkFileWithoutCa = Path.of(tmpDir.toString(), tkFilePath.getFileName().toString());
        Path tkCaFile = Path.of(tmpDir.toString(), tkFilePath.getFileName() + ".ca");
        log.info("Удалении КА из ТК. Сохранение КА в отдельном файле.");
        try {
            TransportPackageUtils.detachSignFromTk(tkFilePath, tkFileWithoutCa, tkCaFile);
        } catch (DetachSignFromTkException e) {
            String msg = "Квит. " + tkFilePath.getFileName().toString() + e.getMessage();
            log.error(msg, e);
            loggerApiService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            // dirName is set before the error helper saves the row, so the record points at
            // Receipt/TK/Broken_files, where the helper copies the file.
            newTpkgIn.setDirName(brokenDir.toString());
            saveBase64DecodeErrorState(newTpkgIn, tkFilePath.toString(), fullBrokenDir.toString());
            return new Result(1, msg);
        }
        //проверка ЭП ИС
        if (checkSignature(tkFileWithoutCa.toString(), tkCaFile.toString(), isDaemon)) {
            log.info("Проверка подлинности подписи ТК прошла успешно.");
        } else {
            String msg = String.format("Квит. %s подлинность подписи НЕ подтверждена.", tkFilePath.getFileName().toString());
            log.info(msg);
            loggerApiService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            newTpkgIn.setDirName(brokenDir.toString());
            setSkziErrorState(newTpkgIn, tkFilePath, fullBrokenDir);
            return new Result(1, msg);
        }
        //создание временной директории для хранения ИЭС1/ТА1
        Path tmpIesDir = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());
        try {
            Files.createDirectories(tmpDir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return new Result(1, CREATE_TMP_DIR_ERROR);
        }
        //вынесение ИЭС и его КА во временную директорию
        log.info("Удаление КА из ИЭС. Сохранение КА в отдельном файле.");
        List<Path> iesFiles;
        try {
            // Every extraction failure, including invalid Base64, a decryption error and a
            // rejected file name, is recorded on the package as BASE64_ERROR.
            iesFiles = getIesAndCaFromTk(tk, tmpIesDir.toString(), encoding, isDaemon);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            loggerApiService.endAction(operId, e.getMessage(), ActionStates.ACTION_ERROR.Id(), true);
            newTpkgIn.setDirName(brokenDir.toString());
            saveBase64DecodeErrorState(newTpkgIn, tkFilePath.toString(), fullBrokenDir.toString());
            return new Result(1, e.getMessage());
        }
        //фиксация первого элемента
        Path iesPath = iesFiles.get(0);
        //чтение данных ИЭС
        String contains = tk.getTkDatas().get(0).getEmessage().getContains();
        String originalTkGuid = tk.getTkDatas().get(0).getRegistration().getOriginalTkGuid();
        // The state and storage dirName are saved before the ИЭС is processed; a code-1 result
        // from processIes1 or processIes2 returns straight away and skips the copies below.
        if (contains.equalsIgnoreCase("ИЭС1")) {
            newTpkgIn.setStateId(TpkgInStateEnum.IES_1_UNPACKED.getId());
            newTpkgIn.setDirName(correctDir.toString());
            tpkgInRepo.update(newTpkgIn);
            Result resIes1 = processIes1(fullBrokenDir, encoding, originalTkGuid, iesPath, newTpkgInId);
            log.info(resIes1.getMessage());
            if (resIes1.getResultCode() == 1) return resIes1;
        } else if (contains.equalsIgnoreCase("ИЭС2")) {
            newTpkgIn.setStateId(TpkgInStateEnum.IES_2_UNPACKED.getId());
            newTpkgIn.setDirName(correctDir.toString());
            tpkgInRepo.update(newTpkgIn);
            Result resIes2 = processIes2(fullBrokenDir, encoding, originalTkGuid, iesPath, newTpkgInId);
            log.info(resIes2.getMessage());
            if (resIes2.getResultCode() == 1) return resIes2;
        }
        //копирование файла ТК и ИЭС в папку хранилища
        try {
            // The files are copied, not moved: the ТК source stays unless the delete setting below
            // removes it, and REPLACE_EXISTING lets a same-named file overwrite the stored one.
            // Copy failures are logged and do not fail the import.
            Files.copy(tkFilePath, Path.of(fullCorrectDir.toString(), tkFilePath.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error(COPY_FILE_ERROR + tkFilePath, e);
        }
        try {
            Files.copy(iesPath, Path.of(fullCorrectDir.toString(), iesPath.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error(COPY_FILE_ERROR + iesPath, e);
        }
        //удаление файла ТК, если включена настройка удаления обработанных файлов
        boolean deleteProccessedKvitFiles = appSettingsService.getSystemCatalogSettings().isDeleteKvitFiles();
        if (deleteProccessedKvitFiles) {
            try {
                Files.deleteIfExists(tkFilePath);
            } catch (IOException e) {
                log.error("Ошибка при удалении файла " + tkFilePath, e);
            }
        }
        loggerApiService.endAction(
                operId,
                "Квитанция " + tkFilePath.getFileName().toString() + " успешно распакована",
                ActionStates.EXECUTED.Id(),
                true
        );
        return new Result(0, "Квитанция " + tkFilePath.getFileName().toString() + " успешно распакована");
    }

    /**
     * Decodes the embedded message and its signature from the first TkData into pathTo and returns
     * [message file, signature file], or an empty list when the package has no TkData. The message
     * content is Base64 and is handled by encryption value: "GZIP" is decompressed to text in the
     * given encoding and written in that encoding, and "НЕТ" bytes are written as decoded.
     * "Сигнатура" bytes are written and then decrypted by SkziAdapterService, whose returned path
     * replaces the message path. The values are compared case-insensitively, and any other value
     * throws.
     */
    public List<Path> getIesAndCaFromTk(TkVsReceipt tk, String pathTo, String encoding, boolean isDaemon) throws GetIesSignFromTkException {
        List<Path> listOfFiles = new ArrayList<>();
        try {
            if (tk.getTkDatas() != null && !tk.getTkDatas().isEmpty()) {
                TkData tkData = tk.getTkDatas().get(0);
                byte[] iesBase64 = tkData.getEmessage().getContent().getBytes();
                byte[] caBase64 = tkData.getAuthenticationCode().getContent().getBytes();
                String iesFileName = tkData.getEmessage().getFileName();
                Path iesPath = Path.of(pathTo, iesFileName);
                Path caPath = Path.of(pathTo, iesFileName + ".ca");
                Path baseDir = Path.of(pathTo).toAbsolutePath().normalize();
                // The message file name comes from the incoming XML, so both target paths are
                // checked to stay inside pathTo; a name like "../x.xml" normalizes outside the
                // base folder and is rejected before anything is written.
                if (!isInsideDir(baseDir, iesPath) || !isInsideDir(baseDir, caPath)) {
                    throw new GetIesSignFromTkException("Недопустимое имя файла ЭС=\"" + iesFileName + "\"");
                }
                //декодирование ИЭС и сохранение во временной директории
                String encryption = tkData.getEmessage().getEncryption();
                // GZIP content is decompressed to text and written back with the same charset, so
                // the file keeps the ТК's detected encoding.
                if (encryption.equalsIgnoreCase("GZIP")) {
                    String iesDecoded = MyFileUtils.gzipDecompress(Base64.getDecoder().decode(iesBase64), Charset.forName(encoding));
                    FileUtils.writeStringToFile(iesPath.toFile(), iesDecoded, encoding);
                } else if (encryption.equalsIgnoreCase("НЕТ")) {
                    FileUtils.writeByteArrayToFile(iesPath.toFile(), Base64.getDecoder().decode(iesBase64));
                } else if (encryption.equalsIgnoreCase("Сигнатура")) {
                    // In daemon mode decryption uses the system-key call, otherwise the other
                    // call. In both cases the encrypted bytes are written to a file first, since
                    // both calls take a file path.
                    if (isDaemon) {
                        FileUtils.writeByteArrayToFile(iesPath.toFile(), Base64.getDecoder().decode(iesBase64));
                        iesPath = skziAdapterService.decryptFileROKOUsingSystemKey(iesPath.toString());
                    } else {
                        FileUtils.writeByteArrayToFile(iesPath.toFile(), Base64.getDecoder().decode(iesBase64));
                        iesPath = skziAdapterService.decryptFileROKO(iesPath.toString());
                    }
                } else {
                    throw new GetIesSignFromTkException("Непредусмотренное значение атрибута ШифрованиеЭС=\"" + encryption + "\"");
                }
                // The signature file is written last, under the original message name plus ".ca",
                // even when decryption returned a different message path.
                FileUtils.writeByteArrayToFile(caPath.toFile(), Base64.getDecoder().decode(caBase64));
                listOfFiles.add(iesPath);
                listOfFiles.add(caPath);
            }
        } catch (IOException | DecryptFileException e) {
            log.error("Ошибка при удалении КА ИЭС из входящего ТК.", e);
            throw new GetIesSignFromTkException("Ошибка при удалении КА ИЭС из входящего ТК.", e);
        }
        return listOfFiles;
    }

    /**
     * True only when file, once made absolute and normalized, lies strictly below baseDir.
     * Path.startsWith compares whole name elements, so with base /tmp/a the path /tmp/ab/x is
     * outside, and /tmp/a itself fails the equals test. baseDir must already be absolute and
     * normalized, as the caller makes it.
     */
    private static boolean isInsideDir(Path baseDir, Path file) {
        Path normalized = file.toAbsolutePath().normalize();
        return normalized.startsWith(baseDir) && !normalized.equals(baseDir);
    }

    /**
     * Records and applies an ИЭС1 receipt. A TpkgInFile row is inserted first so a failure can be
     * marked on it, and the file is then checked against the v11, v12 and v13 schemas. The first
     * matching version, in that order, picks the JAXB class that reads it. Each branch fills the
     * same fields, marks the row ACKNOWLEDGED or NOT_ACKNOWLEDGED through kvitovka, saves it and
     * calls kvitirovanieIes1.
     */
    private Result processIes1(Path fullBrokenDir, String encoding, String originalTkGuid, Path iesPath,
                               Integer newTpkgInId) {
        //создание записи о файле ИЭС1
        TpkgInFile tpkgInFile = new TpkgInFile();
        tpkgInFile.setTpkgId(newTpkgInId);
        tpkgInFile.setFileName(iesPath.getFileName().toString());
        int newTpkgInFileId = tpkgInFileRepo.insert(tpkgInFile);
        // Re-read by id so the object carries the generated id for the update calls that follow.
        tpkgInFile = tpkgInFileRepo.findById(newTpkgInFileId);
        //валидация ИЭС1
        // TODO: объединить валидацию в один метод
        boolean isIes1v11 = ReceiptUtils.validateIes1Xmlv11(iesPath.toString(), Charset.forName(encoding));
        boolean isIes1v12 = ReceiptUtils.validateIes1Xmlv12(iesPath.toString(), Charset.forName(encoding));
        boolean isIes1v13 = ReceiptUtils.validateIes1Xmlv13(iesPath.toString(), Charset.forName(encoding));
        // When none of the three schemas accepts the file, the row is set to STRUCT_ERROR and the
        // file copied to the broken folder; the package row keeps the IES_1_UNPACKED state the
        // caller set.
        if (!(isIes1v11 || isIes1v12 || isIes1v13)) {
            log.info(IES1_VALIDATION_ERROR);
            setIesValidationErrorStateAndSaveFiles(tpkgInFile, iesPath.toString(), fullBrokenDir.toString());
            return new Result(1, IES1_VALIDATION_ERROR);
        }
        log.info("Валидация ИЭС1 прошла успешно.");
        //чтение данных из версионных xml Ies1
        if (isIes1v11) {
            Ies1v11 ies1;
            try {
                JAXBContext context = JAXBContext.newInstance(Ies1v11.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                ies1 = (Ies1v11) unmarshaller.unmarshal(iesPath.toFile());
                log.info(ies1.toString());
            } catch (JAXBException e) {
                log.error(READ_IES1_ERROR, e);
                setIesValidationErrorStateAndSaveFiles(tpkgInFile, iesPath.toString(), fullBrokenDir.toString());
                return new Result(1, READ_IES1_ERROR);
            }
            // guidTpkg comes from the enclosing ТК registration data, not from the ИЭС1 itself,
            // while guidMsg is the outgoing message GUID named in the receipt; kvitovka and
            // kvitirovanieIes1 match on these two values.
            tpkgInFile.setGuid(ies1.getGuid());
            tpkgInFile.setGuidTpkg(originalTkGuid);
            tpkgInFile.setGuidMsg(ies1.getOesRequisites().getGuidOes());
            tpkgInFile.setDateCreate(ies1.getDateTimeControl());
            tpkgInFile.setResult(ies1.getResultControl());
            tpkgInFile.setReceiptTypeId(ReceiptTypeEnum.IES1.getId());
            if (kvitovka(tpkgInFile)) {
                tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
            } else {
                tpkgInFile.setStateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId());
            }
            tpkgInFileRepo.update(tpkgInFile);
            kvitirovanieIes1(tpkgInFile, ies1);
        } else if (isIes1v12) {
            Ies1v12 ies1;
            try {
                JAXBContext context = JAXBContext.newInstance(Ies1v12.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                ies1 = (Ies1v12) unmarshaller.unmarshal(iesPath.toFile());
                log.info(ies1.toString());
            } catch (JAXBException e) {
                log.error(READ_IES1_ERROR, e);
                setIesValidationErrorStateAndSaveFiles(tpkgInFile, iesPath.toString(), fullBrokenDir.toString());
                return new Result(1, READ_IES1_ERROR);
            }
            tpkgInFile.setGuid(ies1.getGuid());
            tpkgInFile.setGuidTpkg(originalTkGuid);
            tpkgInFile.setGuidMsg(ies1.getOesRequisites().getGuidOes());
            tpkgInFile.setDateCreate(ies1.getDateTimeControl());
            tpkgInFile.setResult(ies1.getResultControl());
            tpkgInFile.setReceiptTypeId(ReceiptTypeEnum.IES1.getId());
            if (kvitovka(tpkgInFile)) {
                tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
            } else {
                tpkgInFile.setStateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId());
            }
            tpkgInFileRepo.update(tpkgInFile);
            kvitirovanieIes1(tpkgInFile, ies1);
        } else {
            // The remaining case is the v13 schema, read with the plain Ies1 class that
            // kvitirovanieIes1 takes directly, so no converter is needed.
            Ies1 ies1;
            try {
                JAXBContext context = JAXBContext.newInstance(Ies1.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                ies1 = (Ies1) unmarshaller.unmarshal(iesPath.toFile());
                log.info(ies1.toString());
            } catch (JAXBException e) {
                log.error(READ_IES1_ERROR, e);
                setIesValidationErrorStateAndSaveFiles(tpkgInFile, iesPath.toString(), fullBrokenDir.toString());
                return new Result(1, READ_IES1_ERROR);
            }
            tpkgInFile.setGuid(ies1.getGuid());
            tpkgInFile.setGuidTpkg(originalTkGuid);
            tpkgInFile.setGuidMsg(ies1.getOesRequisites().getGuidOes());
            tpkgInFile.setDateCreate(ies1.getDateTimeControl());
            tpkgInFile.setResult(ies1.getResultControl());
            tpkgInFile.setReceiptTypeId(ReceiptTypeEnum.IES1.getId());
            if (kvitovka(tpkgInFile)) {
                tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
            } else {
                tpkgInFile.setStateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId());
            }
            tpkgInFileRepo.update(tpkgInFile);
            kvitirovanieIes1(tpkgInFile, ies1);
        }
        return new Result(0, "ИЭС1 обработан успешно.");
    }

    /**
     * Same structure as processIes1 for ИЭС2 with two schema versions. The v11 form goes through a
     * converter into Ies2 before acknowledgement, and the other is read as Ies2 directly. Control
     * date and result come from the nested OES data element.
     */
    private Result processIes2(Path fullBrokenDir, String encoding, String originalTkGuid, Path iesPath,
                               Integer newTpkgInId) {
        TpkgInFile tpkgInFile = new TpkgInFile();
        tpkgInFile.setTpkgId(newTpkgInId);
        tpkgInFile.setFileName(iesPath.getFileName().toString());
        int newTpkgInFileId = tpkgInFileRepo.insert(tpkgInFile);
        tpkgInFile = tpkgInFileRepo.findById(newTpkgInFileId);
        //валидация ИЭС2
        boolean isIes2v11 = ReceiptUtils.validateIes2Xmlv11(iesPath.toString(), Charset.forName(encoding));
        boolean isIes2v12 = ReceiptUtils.validateIes2Xmlv12(iesPath.toString(), Charset.forName(encoding));
        // Files matching neither ИЭС2 schema are marked STRUCT_ERROR and copied to the broken
        // folder, while the package row keeps IES_2_UNPACKED.
        if (!(isIes2v11 || isIes2v12)) {
            log.info(IES2_VALIDATION_ERROR);
            setIesValidationErrorStateAndSaveFiles(tpkgInFile, iesPath.toString(), fullBrokenDir.toString());
            return new Result(1, IES2_VALIDATION_ERROR);
        }
        log.info("Валидация ИЭС2 прошла успешно.");
        //чтение данных из ИЭС2
        if (isIes2v11) {
            Ies2v11 ies2;
            try {
                JAXBContext context = JAXBContext.newInstance(Ies2v11.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                ies2 = (Ies2v11) unmarshaller.unmarshal(iesPath.toFile());
                log.info("ies2 = " + ies2.toString());
            } catch (JAXBException e) {
                log.error(READ_IES2_ERROR, e);
                setIesValidationErrorStateAndSaveFiles(tpkgInFile, iesPath.toString(), fullBrokenDir.toString());
                return new Result(1, READ_IES2_ERROR);
            }
            tpkgInFile.setGuid(ies2.getGuid());
            tpkgInFile.setGuidTpkg(originalTkGuid);
            tpkgInFile.setGuidMsg(ies2.getOesRequisites().getGuidOes());
            tpkgInFile.setDateCreate(ies2.getOesData().getDateTimeControl());
            tpkgInFile.setResult(ies2.getOesData().getResultControl());
            tpkgInFile.setReceiptTypeId(ReceiptTypeEnum.IES2.getId());
            if (kvitovka(tpkgInFile)) {
                tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
            } else {
                tpkgInFile.setStateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId());
            }
            tpkgInFileRepo.update(tpkgInFile);
            kvitirovanieIes2v11(tpkgInFile, ies2);
        } else {
            Ies2 ies2;
            try {
                JAXBContext context = JAXBContext.newInstance(Ies2.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                ies2 = (Ies2) unmarshaller.unmarshal(iesPath.toFile());
                log.info("ies2 = " + ies2.toString());
            } catch (JAXBException e) {
                log.error(READ_IES2_ERROR, e);
                setIesValidationErrorStateAndSaveFiles(tpkgInFile, iesPath.toString(), fullBrokenDir.toString());
                return new Result(1, READ_IES2_ERROR);
            }
            tpkgInFile.setGuid(ies2.getGuid());
            tpkgInFile.setGuidTpkg(originalTkGuid);
            tpkgInFile.setGuidMsg(ies2.getOesRequisites().getGuidOes());
            tpkgInFile.setDateCreate(ies2.getOesData().getDateTimeControl());
            tpkgInFile.setResult(ies2.getOesData().getResultControl());
            tpkgInFile.setReceiptTypeId(ReceiptTypeEnum.IES2.getId());
            if (kvitovka(tpkgInFile)) {
                tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
            } else {
                tpkgInFile.setStateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId());
            }
            tpkgInFileRepo.update(tpkgInFile);
            kvitirovanieIes2v12(tpkgInFile, ies2);
        }
        return new Result(0, "ИЭС2 обработан успешно.");
    }

    /**
     * A receipt counts as acknowledged when at least one outgoing report has the receipt's message
     * GUID and an outgoing package has its package GUID. The two lookups are independent, so the
     * report need not belong to that package.
     */
    private boolean kvitovka(TpkgInFile tpkgInFile) {
        List<TpkgOutFile> oeses = tpkgOutFileRepo.findByGuid(tpkgInFile.getGuidMsg());
        TpkgOut originalTk = tpkgOutRepo.findByGuidTpkg(tpkgInFile.getGuidTpkg());
        return (!oeses.isEmpty() && originalTk != null);
    }

    /**
     * Moves outgoing reports and their package forward according to an ИЭС1. Receipts reporting a
     * duplicate message registration are ignored, as are receipts whose package is unknown. For a
     * grouped package, reports with the message GUID are gathered across all linked packages. The
     * receipt is dropped when a stored ИЭС1 for the same message has a later creation time, so an
     * older receipt arriving late cannot overwrite a newer result.
     */
    private void kvitirovanieIes1(TpkgInFile loadedIes1, Ies1 ies1) {

        log.info("Квитирование ИЭС1: " + ies1.toString());
        // This is a substring test on the receipt's result text, unlike the exact comparison used
        // for Tkvit explanations.
        if (loadedIes1.getResult().contains("Регистрация ОЭС: повторный идентификатор ОЭС")) return;
        List<TpkgOutFile> rightOeses = new ArrayList<>();
        log.info("Guid исходного ТК = " + loadedIes1.getGuidTpkg());
        TpkgOut originalTk = tpkgOutRepo.findByGuidTpkg(loadedIes1.getGuidTpkg());
        if (originalTk == null) return;
        log.info("Информация об исходном ТК: " + originalTk);
        String guidPkg = originalTk.getGuidPkg();
        // A guidPkg with text marks a package belonging to a group of linked packages; a blank one
        // means a standalone package.
        if (StringUtils.hasText(guidPkg)) {
            List<TpkgOut> conjugateTks = tpkgOutRepo.findByGuidPkg(guidPkg);
            for (TpkgOut conjugateTk : conjugateTks) {
                List<TpkgOutFile> tt = tpkgOutFileRepo.findByTpkgOutId(conjugateTk.getId());
                tt.stream().filter(
                        tp -> tp.getGuid() != null && tp.getGuid().equals(loadedIes1.getGuidMsg())).forEach(rightOeses::add);
            }
            List<TpkgInFile> rightIeses = new ArrayList<>();
            for (TpkgOut conjugateTk : conjugateTks) {
                List<TpkgInFile> ies1s = tpkgInFileRepo.findByGuidTpkgAndReceiptType(conjugateTk.getGuidTpkg(), ReceiptTypeEnum.IES1.getId());
                ies1s.stream().filter(ies -> ies.getGuidMsg().equals(loadedIes1.getGuidMsg())).forEach(rightIeses::add);
            }
            List<TpkgInFile> dateCreateGreater = new ArrayList<>();
            // Example: a stored ИЭС1 for the message created at 10:05 and a loaded one created at
            // 10:00 give a non-empty list, and nothing changes. The loaded receipt is itself
            // already stored, but isAfter on equal times is false, so it never blocks itself.
            rightIeses.stream().filter(ies -> ies.getDateCreate().isAfter(loadedIes1.getDateCreate())).forEach(dateCreateGreater::add);
            if (!dateCreateGreater.isEmpty()) {
                log.info("Квитанции ИЭС1 из БД с датой создания позже, чем дата создания загружаемой квитанции:");
                for (TpkgInFile tpkgInFile : dateCreateGreater) {
                    log.debug(tpkgInFile.toString());
                }
                return;
            }
        } else {
            // Without a group, matching reports must belong to the original package and carry the
            // message GUID; finding none ends the method without touching the package.
            List<TpkgOutFile> tpkgOutFileList = tpkgOutFileRepo.findByGuidTpkgAndGuid(originalTk.getGuidTpkg(), loadedIes1.getGuidMsg());
            if (tpkgOutFileList == null || tpkgOutFileList.isEmpty()) {
                return;
            }
            rightOeses.addAll(tpkgOutFileList);
        }
        log.info("Список связанных ОЭС:");
        log.info(rightOeses.toString());
        if (!rightOeses.isEmpty()) {
            log.info("ИЭС1 КодРезКонтроля = " + ies1.getResultCodeControl());
            // Code "0" moves reports in PACKED, SENT, TK_ACCEPTED, TK_NOT_ACCEPTED or
            // OES_NOT_ACCEPTED_PROCESSING to OES_ACCEPTED_PROCESSING, and moves the package to
            // RECEVED from SENDED, FORMED or NOT_RECEVED.
            if (ies1.getResultCodeControl().equals("0")) {
                for (TpkgOutFile oes : rightOeses) {
                    Integer state = oes.getStateId();
                    if (
                            state.equals(TpkgOutFileStateEnum.PACKED.getId()) ||
                                    state.equals(TpkgOutFileStateEnum.SENT.getId()) ||
                                    state.equals(TpkgOutFileStateEnum.TK_ACCEPTED.getId()) ||
                                    state.equals(TpkgOutFileStateEnum.TK_NOT_ACCEPTED.getId()) ||
                                    state.equals(TpkgOutFileStateEnum.OES_NOT_ACCEPTED_PROCESSING.getId())

                    ) {
                        oes.setStateId(TpkgOutFileStateEnum.OES_ACCEPTED_PROCESSING.getId());
                        tpkgOutFileRepo.update(oes);
                        reportReestrAPIService.updateReportStatus(oes);
                        massMailNotificationService.notifyTpkgOutFile(oes, loadedIes1);
                    }
                }
                if (
                        originalTk.getStateId().equals(TpkgOutStateEnum.SENDED.getId()) ||
                                originalTk.getStateId().equals(TpkgOutStateEnum.FORMED.getId()) ||
                                originalTk.getStateId().equals(TpkgOutStateEnum.NOT_RECEVED.getId())
                ) {
                    originalTk.setStateId(TpkgOutStateEnum.RECEVED.getId());
                }
            } else {
                // Any other code moves reports to OES_NOT_ACCEPTED_PROCESSING only from the four
                // earlier states, so a report at OES_ACCEPTED_PROCESSING keeps it. The package
                // drops to NOT_RECEVED only from SENDED or FORMED, not from RECEVED.
                for (TpkgOutFile oes : rightOeses) {
                    Integer state = oes.getStateId();
                    if (
                            state.equals(TpkgOutFileStateEnum.PACKED.getId()) ||
                                    state.equals(TpkgOutFileStateEnum.SENT.getId()) ||
                                    state.equals(TpkgOutFileStateEnum.TK_ACCEPTED.getId()) ||
                                    state.equals(TpkgOutFileStateEnum.TK_NOT_ACCEPTED.getId())
                    ) {
                        oes.setStateId(TpkgOutFileStateEnum.OES_NOT_ACCEPTED_PROCESSING.getId());
                        tpkgOutFileRepo.update(oes);
                        reportReestrAPIService.updateReportStatus(oes);
                        massMailNotificationService.notifyTpkgOutFile(oes, loadedIes1);
                    }
                }
                if (
                        originalTk.getStateId().equals(TpkgOutStateEnum.SENDED.getId()) ||
                                originalTk.getStateId().equals(TpkgOutStateEnum.FORMED.getId())
                ) {
                    originalTk.setStateId(TpkgOutStateEnum.NOT_RECEVED.getId());
                }
            }
            // The package is saved and notified whenever at least one report matched, even if its
            // state did not change.
            tpkgOutRepo.update(originalTk);
            massMailNotificationService.notifyTpkgOut(originalTk, loadedIes1);
        }

    }

    /**
     * Copies a v11 ИЭС1 into the common Ies1 type field by field so a single acknowledgement
     * routine serves every version; a field added to the versioned class must be copied here as
     * well.
     */
    private Ies1 ies1v11Converter(Ies1v11 ies1v11) {
        Ies1 ies1 = new Ies1();
        ies1.setControlMessages(ies1v11.getControlMessages());
        ies1.setDateTimeControl(ies1v11.getDateTimeControl());
        ies1.setGuid(ies1v11.getGuid());
        ies1.setOesRequisites(ies1v11.getOesRequisites());
        ies1.setResultCodeControl(ies1v11.getResultCodeControl());
        ies1.setResultControl(ies1v11.getResultControl());
        ies1.setTaskName(ies1v11.getTaskName());
        return ies1;
    }

    private Ies1 ies1v12Converter(Ies1v12 ies1v12) {
        Ies1 ies1 = new Ies1();
        ies1.setControlMessages(ies1v12.getControlMessages());
        ies1.setDateTimeControl(ies1v12.getDateTimeControl());
        ies1.setGuid(ies1v12.getGuid());
        ies1.setOesRequisites(ies1v12.getOesRequisites());
        ies1.setResultCodeControl(ies1v12.getResultCodeControl());
        ies1.setResultControl(ies1v12.getResultControl());
        ies1.setTaskName(ies1v12.getTaskName());
        return ies1;
    }

    /**
     * These overloads convert a versioned ИЭС1 and delegate; Java picks the overload from the
     * static type of the second argument.
     */
    private void kvitirovanieIes1(TpkgInFile loadedIes1, Ies1v11 ies1v11) {
        Ies1 ies1 = ies1v11Converter(ies1v11);
        kvitirovanieIes1(loadedIes1, ies1);
    }

    private void kvitirovanieIes1(TpkgInFile loadedIes1, Ies1v12 ies1v12) {
        Ies1 ies1 = ies1v12Converter(ies1v12);
        kvitirovanieIes1(loadedIes1, ies1);
    }

    /**
     * Applies an ИЭС2 to the reports carrying its message GUID. It uses the same package lookup,
     * grouping and later-receipt rule as kvitirovanieIes1, but compares against stored ИЭС2
     * receipts. Unlike ИЭС1, it changes no package state and ignores the report's current state.
     * Code "0" maps to OES_ACCEPTED, "1" and "3" to OES_ACCEPTED_WARNING, and "2" and "4" to
     * OES_NOT_ACCEPTED.
     */
    private void kvitirovanieIes2v12(TpkgInFile loadedIes2, Ies2 ies2) {
        log.info("Guid исходного ТК = " + loadedIes2.getGuidTpkg());
        TpkgOut originalTk = tpkgOutRepo.findByGuidTpkg(loadedIes2.getGuidTpkg());
        if (originalTk == null) return;
        log.info("Информация об исходном ТК: " + originalTk);
        List<TpkgOutFile> rightOeses = new ArrayList<>();
        String guidPkg = originalTk.getGuidPkg();
        if (StringUtils.hasText(guidPkg)) {
            List<TpkgOut> conjugateTks = tpkgOutRepo.findByGuidPkg(guidPkg);
            for (TpkgOut conjugateTk : conjugateTks) {
                List<TpkgOutFile> tt = tpkgOutFileRepo.findByTpkgOutId(conjugateTk.getId());
                tt.stream().filter(
                        tp -> tp.getGuid() != null && tp.getGuid().equals(loadedIes2.getGuidMsg())).forEach(rightOeses::add);
            }
            List<TpkgInFile> rightIeses = new ArrayList<>();
            for (TpkgOut conjugateTk : conjugateTks) {
                List<TpkgInFile> ies1s = tpkgInFileRepo.findByGuidTpkgAndReceiptType(conjugateTk.getGuidTpkg(), ReceiptTypeEnum.IES2.getId());
                ies1s.stream().filter(ies -> ies.getGuidMsg().equals(loadedIes2.getGuidMsg())).forEach(rightIeses::add);
            }
            List<TpkgInFile> dateCreateGreater = new ArrayList<>();
            rightIeses.stream().filter(ies -> ies.getDateCreate().isAfter(loadedIes2.getDateCreate())).forEach(dateCreateGreater::add);
            if (!dateCreateGreater.isEmpty()) {
                log.info("Квитанции ИЭС2 из БД с датой создания позже, чем дата создания загружаемой квитанции:");
                for (TpkgInFile tpkgInFile : dateCreateGreater) {
                    log.info(tpkgInFile.toString());
                }
                return;
            }
        } else {
            List<TpkgOutFile> tpkgOutFileList = tpkgOutFileRepo.findByGuidTpkgAndGuid(originalTk.getGuidTpkg(), loadedIes2.getGuidMsg());
            if (tpkgOutFileList == null || tpkgOutFileList.isEmpty()) {
                return;
            }
            rightOeses.addAll(tpkgOutFileList);
        }
        log.info("Список ОЭС, связанных с данной квитанцией:");
        log.info(rightOeses.toString());
        // Null entries are skipped; each remaining report is updated, synced to the report
        // registry and notified on its own.
        for (TpkgOutFile oes : rightOeses) {
            if (oes != null) {
                String ies2Result = ies2.getOesData().getCodeResultControl();
                // TODO: код результата в ИЭС2 может быть не числом
                switch (ies2Result) {
                    case "0":
                        oes.setStateId(TpkgOutFileStateEnum.OES_ACCEPTED.getId());
                        break;
                    case "1":
                        oes.setStateId(TpkgOutFileStateEnum.OES_ACCEPTED_WARNING.getId());
                        break;
                    case "2":
                        oes.setStateId(TpkgOutFileStateEnum.OES_NOT_ACCEPTED.getId());
                        break;
                    case "3":
                        oes.setStateId(TpkgOutFileStateEnum.OES_ACCEPTED_WARNING.getId());
                        break;
                    case "4":
                        oes.setStateId(TpkgOutFileStateEnum.OES_NOT_ACCEPTED.getId());
                        break;
                }
                tpkgOutFileRepo.update(oes);
                reportReestrAPIService.updateReportStatus(oes);
                massMailNotificationService.notifyTpkgOutFile(oes, loadedIes2);
            }
        }
    }

    /**
     * Copies the three fields a v11 ИЭС2 shares with Ies2 so kvitirovanieIes2v12 handles both
     * versions.
     */
    private Ies2 ies2v11Converter(Ies2v11 ies2v11) {
        Ies2 ies2 = new Ies2();
        ies2.setGuid(ies2v11.getGuid());
        ies2.setOesData(ies2v11.getOesData());
        ies2.setOesRequisites(ies2v11.getOesRequisites());
        return ies2;
    }

    private void kvitirovanieIes2v11(TpkgInFile tpkgInFile, Ies2v11 ies2v11) {
        Ies2 ies2 = ies2v11Converter(ies2v11);
        kvitirovanieIes2v12(tpkgInFile, ies2);
    }

    /**
     * Records a ТК that failed schema validation and copies the file to the broken folder. The
     * record is a new TpkgIn without a GUID, in STRUCT_ERROR with VALIDATION_ERROR and receive
     * method fixed at 1, plus one TpkgInFile with the same file name. Since the row has a dirName,
     * deleteTransportPackageIn can later remove both the rows and the copied file.
     */
    private void setTkValidationErrorStateAndSaveFile(String tkFile, String brokenDirFull, String brokenDirRelated) {
        String tkFileName = Paths.get(tkFile).getFileName().toString();
        TpkgIn tpkgInError = TpkgIn
                .builder()
                .fileName(tkFileName)
                .receiveMethodId(1)
                .dateReceive(LocalDateTime.now())
                .typeId(TpkgInTypesEnum.TK.getId())
                .stateId(TpkgInStateEnum.STRUCT_ERROR.getId())
                .procErrId(TpkgInProcErrEnum.VALIDATION_ERROR.getId())
                .dirName(brokenDirRelated)
                .build();
        int tpktInId = tpkgInRepo.insert(tpkgInError);
        TpkgInFile tpkgInFile = TpkgInFile.builder()
                .tpkgId(tpktInId)
                .fileName(tkFileName)
                .build();
        tpkgInFileRepo.insert(tpkgInFile);
        //copy file to broken directory
        try {
            Files.copy(Path.of(tkFile), Path.of(brokenDirFull, tkFileName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error(COPY_FILE_ERROR + tkFile, e);
        }
    }

    /**
     * Accepts a package only when its task name is "ОтчетностьКО", the first TkData's encryption
     * is "Нет", "GZIP" or "Сигнатура", and its content is "ИЭС1" or "ИЭС2", all compared
     * case-insensitively. The encryption list matches the cases getIesAndCaFromTk can decode, and
     * callers must pass a package with at least one TkData.
     */
    public static boolean isSuitableTransportPackage(TkVsReceipt tk) {
        //Критерии попадания в обработку
        //1) ИмяЗадачи=ОтчетностьКО
        //2) Содержит=ИЭС1/ИЭС2
        //3) ШифрованиеЭС=Нет/GZIP/Сигнатура
        log.info("Проверка: 1) ИмяЗадачи=ОтчетностьКО, 2) Содержит=ИЭС1/ИЭС2, 3) ШифрованиеЭС=Нет/GZIP/Сигнатура");
        TkData tkData = tk.getTkDatas().get(0);
        Emessage emessage = tkData.getEmessage();
        return (tk.getTaskName().equalsIgnoreCase("ОтчетностьКО")
                && (emessage.getEncryption().equalsIgnoreCase("Нет")
                || emessage.getEncryption().equalsIgnoreCase("GZIP")
                || emessage.getEncryption().equalsIgnoreCase("Сигнатура"))
                && (emessage.getContains().equalsIgnoreCase("ИЭС1") || emessage.getContains().equalsIgnoreCase("ИЭС2"))

        );
    }

    /**
     * Marks the package STRUCT_ERROR with the BASE64_ERROR processing error and copies the source
     * ТК into brokenDir; callers set dirName first so the record points at that folder.
     */
    private void saveBase64DecodeErrorState(TpkgIn tpkgInFound, String tkFile, String brokenDir) {
        tpkgInFound.setStateId(TpkgInStateEnum.STRUCT_ERROR.getId());
        tpkgInFound.setProcErrId(TpkgInProcErrEnum.BASE64_ERROR.getId());
        tpkgInRepo.update(tpkgInFound);
        //копирование файла ТК
        try {
            Files.copy(Path.of(tkFile), Path.of(brokenDir, Paths.get(tkFile).getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error(COPY_FILE_ERROR + tkFile, e);
        }
    }

    /**
     * Normalizes and canonicalizes the stripped file, then asks SkziAdapterService to verify it
     * against the detached signature. A normalization error, any exception from the check or a
     * non-zero code returns false, and only code 0 returns true.
     */
    private boolean checkSignature(String xml, String authCode, boolean isDaemon) {
        //нормализация и канонизация файла
        try {
            TransportPackageUtils.normalizeAndCanonicalize(xml);
        } catch (NormalizationException | MyCanonicalizationException e) {
            log.error(e.getMessage(), e);
            log.info("КА не может быть проверен, так как файл не прошел канноникализацию.");
            return false;
        }
        Result checkCaResult;
        try {
            checkCaResult = skziAdapterService.checkSig(xml, authCode, OKO_PLUGIN_ID, isDaemon);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
        log.info("Результат проверки КА");
        if (checkCaResult.getResultCode() != 0)
            log.info(checkCaResult.toString());
        return checkCaResult.getResultCode() == 0;
    }

    /**
     * Marks a package whose signature failed as SKZI_ERROR, sets taskId to 2 as on insert and
     * copies the source ТК into the broken folder; a copy failure is only logged.
     */
    private void setSkziErrorState(TpkgIn tpkgInFound, Path tkFile, Path brokenDirFull) {
        tpkgInFound.setStateId(TpkgInStateEnum.SKZI_ERROR.getId());
        tpkgInFound.setTaskId(2);
        tpkgInRepo.update(tpkgInFound);
        //копирование файла ТК
        try {
            Files.copy(tkFile, Path.of(brokenDirFull.toString(), tkFile.getFileName().toString()),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error(COPY_FILE_ERROR + tkFile, e);
        }
    }

    /**
     * Marks a single ИЭС file row STRUCT_ERROR and copies the extracted file from its temporary
     * folder into the broken folder under its own name.
     */
    private void setIesValidationErrorStateAndSaveFiles(TpkgInFile tpkgInFileFound, String iesFile, String brokenFilesDirestory) {
        tpkgInFileFound.setStateId(TpkgInFileStateEnum.STRUCT_ERROR.getId());
        tpkgInFileRepo.update(tpkgInFileFound);
        //копирование файла ИЭС
        try {
            Files.copy(Paths.get(iesFile), Path.of(brokenFilesDirestory, Paths.get(iesFile).getFileName().toString()),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error(COPY_FILE_ERROR + iesFile, e);
        }
    }

// ******************************************** удаление ********************************************************* ///

    /**
     * Удалить поступивший транспортный пакет
     *
     * @return результат удаления
     */
    @Override
    public Result deleteTransportPackageIn(Collection<Integer> ids) {
        // Deletes incoming packages one id at a time. It first removes the stored files listed in
        // TpkgInFile rows, then the package's own file, each resolved as storage path + dirName +
        // file name, and then the database rows and related receipts. Missing rows or unset names
        // only produce warnings, and the database rows are still removed. Any exception while
        // deleting files ends the logger action with an error and returns code 1 at once, so ids
        // handled earlier stay deleted and later ids are untouched.
        long operId = loggerApiService.beginAction(ShellAction.SHL_DEL_IN_TPKG.id(), ShellAction.getExtName(), ShellAction.getVersion());
        for (Integer id : ids) {
            TpkgIn tpkgIn = tpkgInRepo.findById(id);
            List<TpkgInFile> tpkgInFiles = tpkgInFileRepo.findByTpkgInId(id);
            try {
                for (TpkgInFile tpkgInFile : tpkgInFiles) {
                    if (tpkgIn != null && tpkgIn.getDirName() != null && tpkgInFile.getFileName() != null) {
                        //удаление папки с составными файлами, если это архив ик
                        if (tpkgIn.getTypeId() == 3) {
                            Path pathOfIK = Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName());
                            if (pathOfIK.getFileName().equals(Paths.get("dir"))) {
                                FileUtils.deleteDirectory(pathOfIK.getParent().toFile());
                            } else {
                                Files.deleteIfExists(Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName(), tpkgInFile.getFileName()));
                            }
                        } else {
                            Files.deleteIfExists(Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName(), tpkgInFile.getFileName()));
                        }
                    } else {
                        log.warn("При удалении файла входящего транспортного пакета: директория хранения или файл входящего пакета не заданы в БД");
                    }
                }

                if (tpkgIn != null && tpkgIn.getDirName() != null && tpkgIn.getFileName() != null) {
                    //удаление самого ик(только файл)
                    Files.deleteIfExists(Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName(), tpkgIn.getFileName()));
                } else {
                    log.warn("При удалении входящего транспортного пакета: директория или файл входящего пакета не заданы в БД");
                }
            } catch (Exception e) {
                log.error(e.toString());
                String fileName = tpkgIn != null ? tpkgIn.getFileName() : "";
                String errmsg = "Ошибка при удалении файла" + fileName;
                loggerApiService.logEvent(operId, getClass().getName(), errmsg + ":" + e.getLocalizedMessage(), EventStates.ACTION_ERROR.Id());
                loggerApiService.endAction(operId, errmsg, ActionStates.ACTION_ERROR.Id());
                return new Result(1, "Ошибка при удалении файла" + fileName + " :" + e.getLocalizedMessage());
            }
            //удаление из БД
            tpkgInFileRepo.deleteByTpkgInId(id);
            tpkgInRepo.deleteById(id);
            // Receipts linked to the package through ReceiptsService are removed last, by the same
            // id.
            receiptsService.deleteByTpkgInId(id);
            //протоколирование
            loggerApiService.logEvent(operId, getClass().getName(),
                    "Удаление данных из репозитрия (БД)", EventStates.EXECUTED.Id());
        }
        loggerApiService.endAction(operId, "Входящий транспортный пакет успешно удален.", ActionStates.EXECUTED.Id());
        return new Result(0);
    }


    // ******************************************** справочники ******************************************** ///

    /**
     * Получить список задач транспортных пакетов
     *
     * @return result
     */
    @Override
    public Result getPackageTasks() {
        // Reference list of package tasks, wrapped in a code-0 Result with an empty message; the
        // three lookups below follow the same pattern for types, receive methods and states.
        return new Result(0, "", tpkgTaskRepo.findAll());
    }

    /**
     * Получить список типов транспортных пакетов
     */
    @Override
    public Result getPackageTypes() {
        return new Result(0, "", tpkgInTypeRepo.findAll());
    }

    /**
     * Получить список способов получения транспортных пакетов
     */
    @Override
    public Result getReceiveMethods() {
        return new Result(0, "", tpkgInReceiveMethodRepo.findAll());
    }

    /**
     * Получить список статусов транспортных пакетов
     */
    @Override
    public Result getPackageStates() {
        return new Result(0, "", tpkgInStateRepo.findAll());
    }
}
