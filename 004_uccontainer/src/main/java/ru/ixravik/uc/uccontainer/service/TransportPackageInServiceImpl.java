package ru.ixravik.uc.uccontainer.service;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInReceiveMethodRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInStateRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInTypeRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgTaskRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.web.SkziClientV2;

@Service
public class TransportPackageInServiceImpl implements TransportPackageInService {

    private static final Logger log = LoggerFactory.getLogger(TransportPackageInServiceImpl.class);

    /**
     * This is a fixed payload with only a topic and empty data, pushed to socket clients after
     * receipts are processed.
     */
    private static final String RECEIPT_SOCKET_MSG = "{\"topic\":\"system/mail/receipt\", \"data\":{}}";

    @Autowired
    private WebSocketService socket;

    @Autowired
    private CommonPropertiesService commonProperties;

    @Autowired
    private ProfileService profileService;

    @Autowired
    LoggerAPIService loggerAPIService;

    private int receiveFromEmailTaskCount = 1;
    private ZonedDateTime lastRunDeltaDaemonEmail;

    private int receiveFromCatalogTaskCount = 1;
    private ZonedDateTime lastRunDeltaDaemonCatalog;

    private final TpkgInRepo tpkgInRepo;
    private final TpkgTaskRepo tpkgTaskRepo;
    private final TpkgInFileRepo tpkgInFileRepo;
    private final TpkgInTypeRepo tpkgInTypeRepo;
    private final TpkgInStateRepo tpkgInStateRepo;
    private final TpkgInReceiveMethodRepo tpkgInReceiveMethodRepo;
    private final ConfigProperties configProperties;
    private final TpkgOutRepo tpkgOutRepo;
    private final LoggerAPIService loggerApiService;
    private final EmailService emailService;
    private final ParamsService paramsService;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final SkziClientV2 skziClientV2;
    private final ReceiptsTALKService receiptsTALKService;

    @Autowired
    public TransportPackageInServiceImpl(TpkgInTypeRepo tpkgInTypeRepo, TpkgInStateRepo tpkgInStateRepo,
            TpkgInReceiveMethodRepo tpkgInReceiveMethodRepo, TpkgTaskRepo tpkgTaskRepo, TpkgInRepo tpkgInRepo,
            TpkgInFileRepo tpkgInFileRepo, ConfigProperties configProperties, TpkgOutRepo tpkgOutRepo,
            LoggerAPIService loggerApiService, EmailService emailService, ParamsService paramsService,
            TpkgOutFileRepo tpkgOutFileRepo, SkziClientV2 skziClientV2, ReceiptsTALKService receiptsTALKService) {
        this.tpkgInTypeRepo = tpkgInTypeRepo;
        this.tpkgInStateRepo = tpkgInStateRepo;
        this.tpkgInReceiveMethodRepo = tpkgInReceiveMethodRepo;
        this.tpkgTaskRepo = tpkgTaskRepo;
        this.tpkgInRepo = tpkgInRepo;
        this.tpkgInFileRepo = tpkgInFileRepo;
        this.configProperties = configProperties;
        this.tpkgOutRepo = tpkgOutRepo;
        this.loggerApiService = loggerApiService;
        this.emailService = emailService;
        this.paramsService = paramsService;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.skziClientV2 = skziClientV2;
        this.receiptsTALKService = receiptsTALKService;
    }

    private void sendToSocket() {
        socket.sendMessage(RECEIPT_SOCKET_MSG);
    }

    /**
     * раз в 600 сек (10 мин)
     */
    @Scheduled(fixedRate = 600_000)
    public void receiveFromEmailTask() {
        Integer receiveTime = getEmailReceiveTime();
        // A missing or non-numeric property turns this polling off. The counter is not advanced
        // while it stays off.
        if (receiveTime == null) {
            return;
        }

        // A null timestamp means no run has happened yet, and 600 passes the 595-second check, so
        // the first tick that meets the counter condition runs.
        long durationFromLastRun = lastRunDeltaDaemonEmail == null ? 600L :
                Duration.between(lastRunDeltaDaemonEmail, ZonedDateTime.now()).getSeconds();
        // The scheduler fires every ten minutes and the counter counts those ticks. A run needs
        // counter × 10 to reach receiveTime; with receiveTime 30, the first run is on the third
        // tick. It also needs more than 595 seconds since the last run, which keeps two runs from
        // landing closer than about ten minutes.
        if ( ((receiveFromEmailTaskCount * 10) >= receiveTime) && (durationFromLastRun > 10 * 60 - 5) ) {
            log.info("Проверка обратных квитанций из почтовых ящиков каждые " + receiveTime + " минут");
            lastRunDeltaDaemonEmail = ZonedDateTime.now();
            receiveFromEmailTaskCount = 1;
            // The mailbox work runs on its own thread, so this scheduled method returns at once
            // and does not hold the scheduler thread.
            new DeltaDaemon(new Runnable() {
                @Override
                public void run() {
                    receiveAndUnpackReceiptsFromMail();
                }
            }).start(); // запускаем в параллельном потоке
        }
        // The counter is incremented on every tick that gets this far, including the tick that
        // just started a run.
        receiveFromEmailTaskCount++;
    }

    /**
     * раз в 600 сек (10 мин)
     */
    @Scheduled(fixedRate = 600_000)
    public void receiveFromCatalogTask() {
        Integer receiveTime = getCatalogReceiveTime();
        if (receiveTime == null) {
            return;
        }

        long durationFromLastRun = lastRunDeltaDaemonCatalog == null ? 600L :
                Duration.between(lastRunDeltaDaemonCatalog, ZonedDateTime.now()).getSeconds();
        // This uses the same tick-counter and 595-second rule as the mail task, with its own
        // counter and timestamp.
        if ( ((receiveFromCatalogTaskCount * 10) >= receiveTime) && (durationFromLastRun > 10 * 60 - 5) ) {
            log.info("Проверка обратных квитанций из \"Директорий загрузки квитанций\" каждые " + receiveTime + " минут");
            lastRunDeltaDaemonCatalog = ZonedDateTime.now();
            receiveFromCatalogTaskCount = 1;

            new DeltaDaemon(new Runnable() {
                @Override
                public void run() {
                    unpackReceiptsFromSystemCalalogBackground();
                }
            }).start();
        }
        receiveFromCatalogTaskCount++;
    }

    private Integer getEmailReceiveTime() {
        String propStr = commonProperties.getProperty("mail.receipt.time");
        try {
            Integer result = Integer.parseInt(propStr);
            //проверка, что у нас время кратно 10 минутам
            if (result < 10) {
                result = 10;
            }
            // Values below 10 become 10, and the rest are rounded down to a multiple of 10, so 7
            // becomes 10 and 25 becomes 20.
            result = (result / 10) * 10;
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private Integer getCatalogReceiveTime() {
        String propStr = commonProperties.getProperty("catalog.receipt.time");
        try {
            Integer result = Integer.parseInt(propStr);
            if (result < 10) {
                //проверка, что у нас время кратно 10 минутам
                result = 10;
            }
            // The same clamping as for mail applies: at least 10, rounded down to a multiple of
            // 10.
            result = (result / 10) * 10;
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Result scanMailboxesAndFolderForNewPackages() {
        // One logged action covers both sources, and each source's result is also logged as a
        // separate event.
        long actionId = loggerApiService.beginAction(ShellAction.SHL_GET_LIST_IN_TPKG.id(), ShellAction.getExtName(),
                ShellAction.getVersion());

        Result resultUnpackMail = receiveAndUnpackReceiptsFromMail();
        loggerApiService.logEvent(actionId, this.getClass().getName(),
                resultUnpackMail.getMessage(), EventStates.EXECUTED.Id());

        // The folder scan runs even when the mail step failed.
        Result resultScanFolders = unpackReceiptsFromCatalogs();
        loggerApiService.logEvent(actionId, this.getClass().getName(),
                resultScanFolders.getMessage(), EventStates.EXECUTED.Id());

        String loadKvitFromMail = "Загрузка квитанций из почты: ";
        String loadKvitFromDir = "Загрузка квитанций из каталога: ";
        Result mainResult;

        // The overall code is 0 only when both sources return 0. The message always carries both
        // sub-messages.
        if (resultUnpackMail.getResultCode() == 0 &&
            resultScanFolders.getResultCode() == 0) {
            loggerApiService.endAction(actionId, loadKvitFromMail + resultUnpackMail.getMessage() + ". " +
                    loadKvitFromDir + resultScanFolders.getMessage(), ActionStates.EXECUTED.Id());
            mainResult = new Result(0, loadKvitFromMail + resultUnpackMail.getMessage() + ". " +
                    loadKvitFromDir + resultScanFolders.getMessage());
        } else {
            loggerApiService.endAction(actionId, loadKvitFromMail + resultUnpackMail.getMessage() + ". " +
                    loadKvitFromDir + resultScanFolders.getMessage(), ActionStates.ACTION_ERROR.Id());
            mainResult = new Result(1, loadKvitFromMail + resultUnpackMail.getMessage() + ". " +
                    loadKvitFromDir + resultScanFolders.getMessage());
        }

        return mainResult;
    }

    /**
     * Версия чтения файлов квитанций из системных настроек приложения
     */
    @Override
    public void unpackReceiptsFromSystemCalalogBackground() {
        SystemCatalogSettings systemCatalogSettings = profileService.getSystemCatalogSettings();
        String catalog = systemCatalogSettings.getReceipt();
        long actionId = loggerApiService.beginAction(ShellAction.SHL_RECEIV_IES1IES2_SEP.id(), ShellAction.getExtName(),
                ShellAction.getVersion());
        // A missing or blank setting ends the action as EXECUTED, not as an error, and returns
        // before any socket message is sent.
        if (StringUtils.isEmpty(catalog)) {
            String msg = "В системных настройках приложения не найден путь до директорий автоматической загрузки квитанций.";
            log.info(msg);
            loggerApiService.endAction(actionId, msg, ActionStates.EXECUTED.Id());
            return;
        }

        // The path is trimmed before the existence check, so surrounding spaces in the setting do
        // not matter.
        catalog = catalog.trim();
        if (Files.exists(Paths.get(catalog))) {
            try {
                Path dirPath = Paths.get(catalog);
                List<String> newXmlFilesFromDir = getNewXmlFiles(dirPath.toString());
                unpackReceipts(newXmlFilesFromDir, 1, true,
                        null, true);
            } catch (IOException e) {
                String msg = "Ошибка чтения файлов квитанций из директрии автоматической загрузки квитанций: " + catalog;
                log.error(e.getMessage(), e);
                loggerApiService.endAction(actionId, msg, ActionStates.EXECUTED.Id());
            }
        } else {
            String msg = "Директория для автоматической загрузки квитанций не существует: " + catalog;
            log.info(msg);
            loggerApiService.endAction(actionId, msg, ActionStates.EXECUTED.Id());
        }

        sendToSocket();
        loggerApiService.endAction(actionId, "Квитанции из директрии автоматической загрузки успешно обработаны.",
                ActionStates.EXECUTED.Id());
    }

    /**
     * Версия чтения файлов квитанций из списка директорий загрузки,
     * при пустом списке - из системных настроек приложения
     */
    private Result unpackReceiptsFromCatalogs() {
        StringBuilder errorMsg = new StringBuilder();
        String errorCause = "Сканирование директорий для загрузки квитанций невозможно по причине: ";
        List<String> receiptsCatalogs;
        // Throwable is caught so that a failure to read the catalog list becomes result code 1 for
        // the caller instead of an exception.
        try {
            receiptsCatalogs = paramsService.getAllIncommingReceiptsCatalogs();
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            return new Result(1, errorCause + e.getMessage());
        }

        // When no directories are configured, the single receipt directory from the system
        // settings is used instead.
        if (receiptsCatalogs.isEmpty()) {
            SystemCatalogSettings sysCatalogs = profileService.getSystemCatalogSettings();
            String sysReceiptsCatalog = sysCatalogs.getReceipt();
            // In this fallback, a missing setting counts as an error (code 1), unlike in the
            // background version.
            if (StringUtils.isEmpty(sysReceiptsCatalog)) {
                String msg = "В системных настройках приложения не найден путь до директорий загрузки квитанций.";
                log.info(msg);
                return new Result(1, msg);
            }

            sysReceiptsCatalog = sysReceiptsCatalog.trim();
            if (Files.exists(Paths.get(sysReceiptsCatalog))) {
                try {
                    List<String> newXmlFilesFromDir = getNewXmlFiles(sysReceiptsCatalog);
                    unpackReceipts(newXmlFilesFromDir, 1, true, null, false);
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    String msg = "Ошибка чтения файлов квитанций из директрии " + sysReceiptsCatalog;
                    errorMsg.append(msg);
                }

                // An empty errorMsg means no IOException occurred while reading the directory.
                if (errorMsg.length() == 0) {
                    return new Result(0, "Квитанции из всех директории загрузки успешно обработаны.");
                } else {
                    return new Result(1, errorMsg.toString());
                }
            } else {
                return new Result(1, "Директория для загрузки квитанций (в системных настройках) не существует: " + sysReceiptsCatalog);
            }
        } else {
            int errorsCount = 0;
            for (String receiptsCatalog : receiptsCatalogs) {
                // A blank or missing directory is counted as an error, and the loop goes on with
                // the remaining directories.
                if (StringUtils.isEmpty(receiptsCatalog) ||
                        !Files.exists(Paths.get(receiptsCatalog.trim()))) {
                    errorsCount++;
                    String msg = "Директория для загрузки квитанций не существует: " + receiptsCatalog;
                    log.info(msg);
                    errorMsg.append(msg);
                    continue;
                }

                try {
                    // The name is trimmed here as in the existence check, while the messages show
                    // it untrimmed.
                    List<String> newXmlFilesFromDir = getNewXmlFiles(receiptsCatalog.trim());
                    unpackReceipts(newXmlFilesFromDir, 1, true, null, false);
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    errorsCount++;
                    String msg = "Ошибка чтения файлов квитанций из директрии " + receiptsCatalog;
                    errorMsg.append(msg);
                }
            }

            // A single failing directory makes the result code 1, even if the other directories
            // were processed.
            if (errorsCount == 0) {
                return new Result(0, "Квитанции из всех директорий загрузки успешно обработаны.");
            } else {
                return new Result(1, errorMsg.toString());
            }
        }
    }

}
