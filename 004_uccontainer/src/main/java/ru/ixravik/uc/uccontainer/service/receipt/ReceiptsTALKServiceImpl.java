/*
 * Pulls receipts for previously sent outgoing packages from the personal cabinet (LK), stores each
 * one as an incoming package with its files, and moves the matching outgoing package and its
 * reports to a new state. Two Spring-scheduled tasks start DeltaDaemon threads: one for the common
 * settings and one for each connection entry. A new daemon starts only after a per-key next-run
 * time has passed and the previous daemon is no longer alive. Each run checks credentials,
 * corrects outgoing packages stuck in FORMED, downloads new receipts into a temporary directory
 * and validates status.xml and ESODReceipt.xml. It then records states, moves the files to storage
 * or to a broken-files folder and acknowledges the reports. IES1/IES2 and IESs1 receipts go to two
 * other services, and a WebSocket message is sent only when all three stages return code 0.
 */
package ru.ixravik.uc.uccontainer.service.receipt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.DownloadLKReceiptsException;
import ru.ixravik.uc.uccontainer.exception.GetLkMessagesException;
import ru.ixravik.uc.uccontainer.exception.GetReceiptFileException;
import ru.ixravik.uc.uccontainer.exception.LkReceiptException;
import ru.ixravik.uc.uccontainer.exception.LkReceiptStateException;
import ru.ixravik.uc.uccontainer.exception.ReceiveTALKReceiptException;
import ru.ixravik.uc.uccontainer.exception.TpkgInException;
import ru.ixravik.uc.uccontainer.model.LkFile;
import ru.ixravik.uc.uccontainer.model.LkMessage;
import ru.ixravik.uc.uccontainer.model.LkReceipt;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParams;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.report.PCRoutes;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInProcErrEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.CabinetDto;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ESODReceipt;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatus;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatusIgr;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatusNs2;
import ru.ixravik.uc.uccontainer.repo.LkEpvvConnectionSystemRepo;
import ru.ixravik.uc.uccontainer.repo.report.PCRoutesRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.CommonPropertiesService;
import ru.ixravik.uc.uccontainer.service.DeltaDaemon;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.PersonalCabinetService;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.WebSocketService;
import ru.ixravik.uc.uccontainer.service.lk.ApplicationA;
import ru.ixravik.uc.uccontainer.service.lk.LkService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.tpkg.ArchiveService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.ReceiptUtils;

/**
 * The daemon bookkeeping fields below are written only from the two scheduled methods of this
 * class, while the daemons they start call back into receiveReceiptsFromLk.
 */
@Service
public class ReceiptsTALKServiceImpl implements ReceiptsTALKService {
    private static final Logger log = LoggerFactory.getLogger(ReceiptsTALKServiceImpl.class);
    private final ReceiptsService receiptsService;
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final PersonalCabinetService personalCabinetService;
    private final TpkgInRepo tpkgInRepo;
    private final TpkgInFileRepo tpkgInFileRepo;
    private final ConfigProperties configProperties;
    private final LkService lkService;
    private final PCRoutesRepository pcRoutesRepository;
    private final ProfileDBService profileDBService;
    private final CommonPropertiesService commonProperties;
    private final WebSocketService webSocketService;
    private final AppSettingsService appSettingsService;
    private final ReceiptsConveyorONFOService receiptsConveyorONFOService;
    private final MassMailNotificationService massMailNotificationService;
    private final LkEpvvConnectionSystemRepo lkEpvvConnectionSystemRepo;
    private final LoggerAPIService loggerAPIService;
    private final ArchiveService archiveService;
    private final ReceiptsMPSOService receiptsMPSOService;
    /**
     * Fixed JSON payload with the receipt topic and empty data; sendToSocket broadcasts it only
     * after a run in which every stage returned code 0.
     */
    private static final String RECEIPT_SOCKET_MSG = "{\"topic\":\"system/cabinet/receipt\", \"data\":{}}";
    /**
     * Daemon started most recently for the common settings; isReadyForRun() refuses a new start
     * while it is still alive. It stays null until the first start.
     */
    private DeltaDaemon systemSettingsDaemon;
    /**
     * Earliest moment a new common-settings daemon may start; null means nothing has started yet,
     * so the first tick with a positive period starts at once.
     */
    private ZonedDateTime nextRunSystemSettingsDeltaDaemon;
    /**
     * Per connection name: the last started daemon and the earliest time for the next start.
     */
    private final Map<String, DeltaDaemon> runsDaemon = new HashMap<>();
    private final Map<String, ZonedDateTime> nextRunDaemons = new HashMap<>();

    @Autowired
    @Lazy
    public ReceiptsTALKServiceImpl(TpkgOutRepo tpkgOutRepo, TpkgOutFileRepo tpkgOutFileRepo, PersonalCabinetService personalCabinetService,
                                   TpkgInRepo tpkgInRepo, TpkgInFileRepo tpkgInFileRepo, ConfigProperties configProperties,
                                   LkService lkService, PCRoutesRepository pcRoutesRepository, ProfileDBService profileDBService,
                                   CommonPropertiesService commonPropertiesService, WebSocketService webSocketService,
                                   AppSettingsService appSettingsService, ReceiptsConveyorONFOService receiptsConveyorONFOService, MassMailNotificationService massMailNotificationService,
                                   LkEpvvConnectionSystemRepo lkEpvvConnectionSystemRepo, LoggerAPIService loggerAPIService,
                                   ArchiveService archiveService, ReceiptsMPSOService receiptsMPSOService, ReceiptsService receiptsService) {
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.personalCabinetService = personalCabinetService;
        this.tpkgInRepo = tpkgInRepo;
        this.tpkgInFileRepo = tpkgInFileRepo;
        this.configProperties = configProperties;
        this.lkService = lkService;
        this.pcRoutesRepository = pcRoutesRepository;
        this.profileDBService = profileDBService;
        this.commonProperties = commonPropertiesService;
        this.webSocketService = webSocketService;
        this.appSettingsService = appSettingsService;
        this.receiptsConveyorONFOService = receiptsConveyorONFOService;
        this.massMailNotificationService = massMailNotificationService;
        this.lkEpvvConnectionSystemRepo = lkEpvvConnectionSystemRepo;
        this.loggerAPIService = loggerAPIService;
        this.archiveService = archiveService;
        this.receiptsMPSOService = receiptsMPSOService;
        this.receiptsService = receiptsService;
    }


    /**
     * Spring calls this every 10 minutes after a 1-minute initial delay (600000 and 60000 ms). The
     * tick only decides whether to start a daemon; the real period is the cabinet.receipt.time
     * property in minutes. A start can only happen on a tick, so a 15-minute period starts at best
     * on every second tick.
     */
    @Scheduled(fixedRate = 600000, initialDelay = 60000)
    public void receiveSystemTask() {
        log.info("start Scheduled receive receipts for system params - SystemTask");

        receiveBySystemSettings();
    }

    /**
     * Uses the same 10-minute rate, but the 90-second initial delay keeps it 30 seconds apart from
     * the system task. It walks every connection entry that has a receive period.
     */
    @Scheduled(fixedRate = 600000, initialDelay = 90000)
    public void receiveLkEpvvParamsTask() {
        log.info("start Scheduled receive receipts for corporations individual params - LkEpvvParamsTask");
        receiveByLkEpvvConnectionParams();
    }

    /**
     * A period of 0 (property missing, non-numeric or not positive) silently disables the
     * common-settings run. The next-run time is stored before the daemon starts, so the period
     * counts from the start of a run, not its end. The daemon calls receiveReceiptsFromLk() with
     * no connection name, and on a DeltaDaemon thread that makes checkLkCredentials read the
     * cabinet.* properties.
     */
    private void receiveBySystemSettings() {
        if (getReceiveTime() > 0) {
            log.info("Автоматический прием квитанций ЛК по системным настройкам каждые {} минут", getReceiveTime());
            if (isReadyForRun()) {
                setNextTimeRunsDaemon();
                log.info("create and start new DeltaDaemon for receive receipts for system settings, next time: {}",
                        nextRunSystemSettingsDeltaDaemon);
                DeltaDaemon deltaDaemon = new DeltaDaemon(this::receiveReceiptsFromLk);
                systemSettingsDaemon = deltaDaemon;
                deltaDaemon.start();
            } else {
                log.info("not ready for run, next time: {}", nextRunSystemSettingsDeltaDaemon);
            }
        }
    }

    /**
     * Entries come from the repository only if their receive period is not null. An interrupt
     * stops the walk: the return leaves the lambda only for the current entry, but every later
     * entry sees the interrupt flag and returns at once.
     */
    private void receiveByLkEpvvConnectionParams() {
        lkEpvvConnectionSystemRepo.findAllByReceiveReceiptPeriodNotNull().forEach(lkEpvvConnectionParams -> {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            receiveByOneLkEpvvConnectionParams(lkEpvvConnectionParams);
            try {
                // A 5-second pause between connections spreads their starts; an interrupt is
                // logged, the flag is kept and the remaining entries are skipped.
                Thread.sleep(5_000);
            } catch (InterruptedException e) {
                log.error("receiveByOneLkEpvvConnectionParams: {}", lkEpvvConnectionParams.getName(), e);
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Both a positive period and readiness are required. The daemon is put into runsDaemon and its
     * next-run time stored before start(), so the next tick sees it even while it runs. The lambda
     * captures only the name, so checkLkCredentials resolves the parameters again by that name
     * through profileDBService. An entry with an empty name is treated on the daemon thread like
     * the common settings.
     */
    private void receiveByOneLkEpvvConnectionParams(LkEpvvConnectionParams lkEpvvConnectionParams) {
        if (lkEpvvConnectionParams == null) {
            log.error("error try scheduling receiveByOneLkEpvvConnectionParams - lkEpvvConnectionParams is null!");
            return;
        }

        log.info("try scheduling receiveByOneLkEpvvConnectionParams:{}", lkEpvvConnectionParams.getName());
        if (getReceiveTime(lkEpvvConnectionParams) > 0 && isReadyForRun(lkEpvvConnectionParams)) {
            log.info("create and start new DeltaDaemon for receive receipts for {}, next time: {}",
                    lkEpvvConnectionParams.getName(), nextRunDaemons.get(lkEpvvConnectionParams.getName()));
            DeltaDaemon deltaDaemon = new DeltaDaemon(() -> receiveReceiptsFromLk(lkEpvvConnectionParams.getName()));
            runsDaemon.put(lkEpvvConnectionParams.getName(), deltaDaemon);
            setNextTimeRunsDaemon(lkEpvvConnectionParams);
            deltaDaemon.start();
        } else {
            log.info("receiveByOneLkEpvvConnectionParams by settings:{} not ready for run.", lkEpvvConnectionParams.getName());
        }
    }

    /**
     * Reads the common period in minutes; a blank or unparsable value gives 0. For example, "30"
     * gives 30 and "30m" gives 0. A negative number such as "-5" parses but fails the > 0 test in
     * the caller.
     */
    private int getReceiveTime() {
        String propStr = commonProperties.getProperty("cabinet.receipt.time");
        if (StringUtils.isEmpty(propStr)) {
            return 0;
        }

        try {
            return Integer.parseInt(propStr);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Applies the same parsing rules to the period string of the connection entry itself.
     */
    private int getReceiveTime(LkEpvvConnectionParams lkEpvvConnectionParams) {
        String propStr = lkEpvvConnectionParams.getReceiveReceiptPeriod();
        if (StringUtils.isEmpty(propStr)) {
            return 0;
        }

        try {
            return Integer.parseInt(propStr);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Every start allows the next one after the period from now: with a 30-minute period a start
     * at 10:00 allows the next one after 10:30.
     */
    private void setNextTimeRunsDaemon() {
        nextRunSystemSettingsDeltaDaemon = ZonedDateTime.now().plusMinutes(getReceiveTime());
    }

    private void setNextTimeRunsDaemon(LkEpvvConnectionParams lkEpvvConnectionParams) {
        // Same rule per connection name: every start schedules now plus the period.
        nextRunDaemons.put(lkEpvvConnectionParams.getName(), ZonedDateTime.now().plusMinutes(getReceiveTime(lkEpvvConnectionParams)));
    }

    /**
     * Both maps are keyed by connection name, so two entries with the same name share one timer
     * and one daemon slot. A stored time equal to now still blocks, because isBefore is strict. A
     * daemon that is no longer alive allows a new start, and its map entry is then overwritten.
     */
    private boolean isReadyForRun(LkEpvvConnectionParams lkEpvvConnectionParams) {
        //должен истечь период с предыдущего запуска
        if (nextRunDaemons.get(lkEpvvConnectionParams.getName()) != null
                && !nextRunDaemons.get(lkEpvvConnectionParams.getName()).isBefore(ZonedDateTime.now())) {
            return false;
        }

        //должен закончится предыдущий прогон
        DeltaDaemon deltaDaemon = runsDaemon.get(lkEpvvConnectionParams.getName());
        if (deltaDaemon == null) {
            return true;
        }

        if (deltaDaemon.isAlive()) {
            log.warn("exists DeltaDaemon for {} lkEpvvConnectionParams not yet finished",
                    lkEpvvConnectionParams.getName());
            return false;
        }
        return true;
    }

    /**
     * Makes the same two checks for the common settings, using the two scalar fields instead of
     * the maps.
     */
    private boolean isReadyForRun() {
        //должен истечь период с предыдущего запуска
        if (nextRunSystemSettingsDeltaDaemon != null && !nextRunSystemSettingsDeltaDaemon.isBefore(ZonedDateTime.now())) {
            return false;
        }

        //должен закончится предыдущий прогон
        if (systemSettingsDaemon == null) {
            return true;
        }

        if (systemSettingsDaemon.isAlive()) {
            log.warn("exists DeltaDaemon for system settings LK EPVV not yet finished");
            return false;
        }
        return true;
    }

    /*
     Прием квитанций из ЛК: проверка параметров подключения к ЛК, получение списка отправленных сообщений,
     загрузка и квитирование квитанций ИЭСр1, ИЭСр2, ИЭСз, затем прием квитанций ИЭС1/ИЭС2 и ИЭСс1.
    */
    @Override
    public Result receiveReceiptsFromLk() {
        // A null name selects the cabinet.* properties only on a DeltaDaemon thread; on any other
        // thread checkLkCredentials passes null to profileDBService instead.
        return receiveReceiptsFromLk(null);
    }

    @Override
    public Result receiveReceiptsFromLk(String lkEpvvConnectionParamsName) {
        LogActionExt logActionExt = loggerAPIService.beginShellAction(ShellAction.SHL_RECEIVE_KVIT_LKEPVV);

        log.info("Прием и загрузка квитанций из Личного Кабинета.");
        log.info("1. Проверка целостности параметров подключения к ЛК");
        Result checkResult = checkLkCredentials(lkEpvvConnectionParamsName);
        if (checkResult.getResultCode() != 0) {
            log.error("Ошибка проверки параметров подключения к ЛК:{}", checkResult.getMessage());
            loggerAPIService.endAction(logActionExt, checkResult);
            return checkResult;
        }
        loggerAPIService.logEvent(logActionExt, getClass().getName(), checkResult.getMessage(), EventStates.EXECUTED);

        Result getTALKReceiptsResult = receiveTALKReceipts(logActionExt.getId(), lkEpvvConnectionParamsName, null);
        if (getTALKReceiptsResult.getResultCode() == 1 &&
                getTALKReceiptsResult.getMessage().toLowerCase().contains(", http код:")) {
            loggerAPIService.endAction(logActionExt, getTALKReceiptsResult);
            return new Result(1, getTALKReceiptsResult.getMessage());
        }

        Result getIes1Ies2Result = receiptsMPSOService.receiveIes1Ies2(logActionExt.getId(), lkEpvvConnectionParamsName);
        Result getIess1Result = receiptsConveyorONFOService.receiveIess1(logActionExt.getId(), lkEpvvConnectionParamsName);

        String msg = getTALKReceiptsResult.getMessage() + "; " + getIes1Ies2Result.getMessage() + "; " +
                getIess1Result.getMessage();
        if (getIes1Ies2Result.getResultCode() == 0 && getTALKReceiptsResult.getResultCode() == 0 &&
                getIess1Result.getResultCode() == 0) {
            // Clients are notified only after full success; a partial result sends nothing.
            sendToSocket();
            loggerAPIService.endAction(logActionExt, msg, ActionStates.EXECUTED);
            return new Result(0, msg);
        }

        loggerAPIService.endAction(logActionExt, msg, ActionStates.ACTION_ERROR);
        return new Result(1, msg);
    }

    @Override
    public Result receiveTALKReceipts(long actionId) {
        // Scans all routes with recently sent packages under a null connection name, with no
        // single-package guid.
        return receiveTALKReceipts(actionId, null, null);
    }

    /**
     * With a blank guid the message list comes from getSendedLkMessages; with a guid it is a
     * one-element list built from getLkMessageByGuid. List.of rejects a null element, so a null
     * result there throws NullPointerException instead of giving an empty list. The FORMED
     * correction runs before any receipt is processed. Only GetLkMessagesException becomes a
     * code-1 Result; other exceptions propagate.
     */
    private Result receiveTALKReceipts(long actionId, String lkEpvvConnectionParamsName, String guid) {
        log.info("Прием и загрузка квитанций ИЭСр1, ИЭСр2, ИЭСз из Личного Кабинета.");
        log.info("2. Сканирование ЛК отправка запроса на получение списка отправленных сообщений.");
        try {
            List<LkMessage> lkMessages = StringUtils.isEmpty(guid) ? getSendedLkMessages(lkEpvvConnectionParamsName)
                    : List.of(personalCabinetService.getLkMessageByGuid(guid, lkEpvvConnectionParamsName));
            String msg = String.format("Получена из ЛК информация о %d сообщениях с квитанциями.", lkMessages.size());
            log.info(msg);
            loggerAPIService.logEvent(actionId, getClass().getName(),
                    msg, EventStates.EXECUTED.Id());

            log.debug(lkMessages.toString());

            log.debug("update tpkgOut state by lk messages: when lkepvv error 500 during sending, but tpkgOut has been sended. Set state tpkgout SENDED, set date send.");
            updateTpkgOutByLkMessages(lkMessages);

            return receiveTalkReceiptsByLkMessages(actionId, lkEpvvConnectionParamsName, lkMessages);
        } catch (GetLkMessagesException e) {
            loggerAPIService.logEvent(actionId, getClass().getName(), e.getMessage(), EventStates.ACTION_ERROR.Id());
            return new Result(1, e.getMessage());
        }
    }

    /**
     * Only LK messages whose id equals the guidTpkg of an outgoing package are handled; the rest
     * are logged at debug and skipped. A receipt is taken when no incoming package with its id
     * (type 3, receive method 3) exists yet and it lists files. Each taken receipt is downloaded,
     * stored, acknowledged and archived, in that order. Failures are logged per receipt and
     * collected in errors.
     */
    private Result receiveTalkReceiptsByLkMessages(long actionId, String lkEpvvConnectionParamsName, List<LkMessage> lkMessages) {
        log.info("3. Анализ полученных сообщений и отбор писем, связанных с ранее отправленным сообщениям.");
        List<LkReceipt> suitableReceipts = new ArrayList<>();
        List<LkReceipt> unloadableReceipt = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // Counts download failures over the whole call and is never reset after a success. The
        // third DownloadLKReceiptsException anywhere ends the scan; for example, failures on
        // receipts 1, 4 and 9 stop it at receipt 9.
        int breakeCount = 0;

        log.info("4. Проверяем, что квитанции ранее не загружались по отправленным упаковкам.");
        for (LkMessage lkMessage : lkMessages) {
            try {

                // идентификатор сообщения ЛК совпадает с guidTpkg исходящей упаковки
                Optional<TpkgOut> optionalTpkgOut = tpkgOutRepo.findOptionalByGuidTpkg(lkMessage.getId());
                if (optionalTpkgOut.isPresent()) {
                    log.debug("4. Проверяем, что квитанции ранее не загружались по {}", lkMessage.getId());
                    List<LkReceipt> receipts = lkMessage.getReceipts();
                    if (receipts != null) {
                        for (LkReceipt receipt : receipts) {
                            // ищем ранее принятые из ЛК входящие упаковки по идентификатору квитанции
                            List<TpkgIn> tpkgIns = tpkgInRepo.findByGuidAndTypeAndReceiveMethod(receipt.getId(), 3, 3);

                            // A receipt with a null or empty file list is skipped here without
                            // being counted or logged as an error.
                            if (tpkgIns.isEmpty() && (receipt.getFiles() != null && !receipt.getFiles().isEmpty())) {
                                log.info("Загружаем квитанцию {} (ранее не загружалась)", receipt.getId());
                                // guidTpkg must be set before receiveTALKReceipt, because
                                // downloadLKFiles, identifyReceiptTypeIESs1, setTpkgOutRegNum and
                                // updateTpkgInFiles all read it from the receipt.
                                receipt.setGuidTpkg(lkMessage.getId());
                                // The receipt is added before its download is tried, so
                                // suitableReceipts also counts receipts that fail later. An empty
                                // list therefore means no new receipt was attempted.
                                suitableReceipts.add(receipt);
                                try {
                                    TpkgTaskEnum tpkgTaskEnum =
                                            TpkgTaskEnum.getById(optionalTpkgOut.get().getTaskId());
                                    TpkgIn tpkgIn = receiveTALKReceipt(tpkgTaskEnum, receipt, lkMessage, unloadableReceipt, lkEpvvConnectionParamsName);
                                    loggerAPIService.logEvent(actionId, getClass().getName(),
                                            String.format("Из ЛК ЕПВВ загружена квитанция %s (ранее не загружалась)", receipt.getId()), EventStates.EXECUTED.Id());

                                    log.info("Квитирование новой квитанции {}", tpkgIn);
                                    // Acknowledgement runs only after the receipt is fully stored;
                                    // a ReceiveTALKReceiptException or DownloadLKReceiptsException
                                    // skips both acknowledgement and archiving for this receipt.
                                    handShakeTAReceiptsToOES(tpkgIn);
                                    loggerAPIService.logEvent(actionId, getClass().getName(),
                                            String.format("Квитанция %s сквитирована", receipt.getId()), EventStates.EXECUTED.Id());

                                    archiveService.archTpkgInWhenArchivedTpkgOut(actionId, tpkgIn);
                                } catch (ReceiveTALKReceiptException e) {
                                    log.error("Error receive receipt {}:{}", receipt.getId(), e.getMessage());
                                    loggerAPIService.logEvent(actionId, getClass().getName(),
                                            String.format("Ошибка приема квитанции %s: %s.", receipt.getId(), e.getMessage()),
                                            EventStates.ACTION_ERROR.Id());
                                    errors.add(e.getMessage());
                                } catch (DownloadLKReceiptsException e) {
                                    log.error("Error download from LK receipt " + receipt.getId(), e);
                                    loggerAPIService.logEvent(actionId, getClass().getName(),
                                            String.format("Ошибка загрузки квитанции %s: %s.", receipt.getId(), e.getMessage()),
                                            EventStates.ACTION_ERROR.Id());
                                    breakeCount++;
                                    errors.add(e.getMessage());

                                    // Returning here skips all remaining receipts and messages;
                                    // the message lists the receipts gathered in unloadableReceipt
                                    // so far.
                                    if (breakeCount >= 3) {
                                        return new Result(1, "Из за нескольких последовательных ошибок загрузки файлов квитанций из ЛК, " +
                                                "загрузка квитанций остановлена (см.Журнал операций): " + unloadableReceiptMessage(unloadableReceipt) +
                                                " попробуйте позже или обратитесь к системному администратору");
                                    }
                                } catch (LkReceiptStateException | LkReceiptException e) {
                                    // An acknowledgement error leaves the stored incoming package
                                    // and its files in place; only the error text is collected.
                                    log.error("Error handshake receipt {}:{}", receipt.getId(), e.getMessage());
                                    loggerAPIService.logEvent(actionId, getClass().getName(),
                                            String.format("Ошибка квитирования квитанции %s: %s.", receipt.getId(), e.getMessage()),
                                            EventStates.ACTION_ERROR.Id());
                                    errors.add(e.getMessage());
                                }
                            }
                        }
                    }
                } else {
                    log.debug("Message in LK not found in DB Delta:" + lkMessage.getId());
                }
            } catch (DuplicateKeyException e) {
                // Caught per message: a duplicate raised while handling one LK message abandons
                // that message's remaining receipts, but the scan goes on with the next message.
                log.error("Error receive receipts for guid {}: duplicates guid in db.", lkMessage.getId());
                String errMsg = "Дублирование исходящей упаковки по guid:" + lkMessage.getId() + ".";
                loggerAPIService.logEvent(actionId, getClass().getName(),
                        errMsg, EventStates.ACTION_ERROR.Id());
                errors.add(errMsg);
            }
        }

        // When no receipt was attempted, collected errors (for example duplicates) give code 1;
        // otherwise the result is code 0 with "nothing new".
        if (suitableReceipts.isEmpty()) {
            if (!errors.isEmpty()) {
                String msg = "Во время загрузки квитанций возникли ошибки (см.Журнал операций):" + String.join("; ", errors);
                loggerAPIService.logEvent(actionId, getClass().getName(),
                        msg, EventStates.ACTION_ERROR.Id());
                return new Result(1, msg);
            }

            String msg = "Новых квитанции ИЭСз, ИЭСр1, ИЭСр2 не найдено";
            log.info(msg);
            loggerAPIService.logEvent(actionId, getClass().getName(),
                    msg, EventStates.EXECUTED.Id());
            return new Result(0, msg);
        }

        // Receipts that failed status, signature or acknowledgement checks are in errors but not
        // in unloadableReceipt. A run with only such failures therefore returns code 0 here, and
        // their details exist only as logged events.
        if (unloadableReceipt.isEmpty()) {
            String msg = "Все квитанции успешно обработаны.";
            loggerAPIService.logEvent(actionId, getClass().getName(),
                    msg, EventStates.EXECUTED.Id());
            return new Result(0, msg);
        } else {
            String msg = "Для ранее переданных сообщений не загружены квитанции (см.Журнал операций):" + unloadableReceiptMessage(unloadableReceipt) +
                    "\nОшибки:" + String.join("; ", errors) +
                    "Попробуйте позже или обратитесь к системному администратору.";
            loggerAPIService.logEvent(actionId, getClass().getName(),
                    msg, EventStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        }
    }

    /**
     * Handles one receipt end to end and returns the stored TpkgIn. Download failures happen
     * before the row exists: the temporary directory is deleted and the receipt added to
     * nonloadableReceipt. Structural, status and signature failures after the row is inserted mark
     * it and move the temporary directory to the broken-files folder before throwing, so the row
     * points at the files.
     */
    private TpkgIn receiveTALKReceipt(TpkgTaskEnum tpkgTaskEnum,
                                      final LkReceipt lkReceipt,
                                      LkMessage lkMessage,
                                      List<LkReceipt> nonloadableReceipt,
                                      String lkEpvvConnectionParamsName) throws ReceiveTALKReceiptException, DownloadLKReceiptsException {
        Path receiptTmpDir;
        log.info("начало обработки квитанции: ");
        log.info(lkReceipt.toString());
        try {
            log.info("5.1 создать временную директорию.");
            // createTempDirectory uses the receipt id as a name prefix and adds a generated
            // suffix, so two attempts for the same receipt get separate directories. That
            // directory name is reused under Broken_files.
            receiptTmpDir = Files.createTempDirectory(lkReceipt.getId());
            log.info("временная директория:{}", receiptTmpDir);
        } catch (IOException e) {
            log.error("ошибка создания временной директории:", e);
            throw new ReceiveTALKReceiptException("ошибка создания временной директории:", e);
        }

        log.info("5.2 непосредственно загрузка файлов квитанции " + lkReceipt.getId());
        try {
            downloadLKFiles(lkReceipt, receiptTmpDir, lkEpvvConnectionParamsName);
        } catch (DownloadLKReceiptsException e) {
            log.error("Error download files of lkReceipt {}:", lkReceipt.getId(), e);
            MyFileUtils.deleteDirWithFilesSupressErrors(receiptTmpDir.toFile());
            nonloadableReceipt.add(lkReceipt);
            throw e;
        }

        // Type detection looks up the outgoing package again through the guidTpkg set on the
        // receipt by the caller.
        Optional<ReceiptTypeEnum> optionalReceiptTypeEnum = identifyReceiptTypeIESs1(lkReceipt);

        log.info("8. Создание записи о упаковке квитанции (TPKG_IN)");
        // statusTime is parsed as an ISO-8601 instant (a value ending in Z) and shifted into the
        // server's default zone; without it the current time is used. A value that is not an
        // instant throws DateTimeParseException, which propagates out of this method.
        LocalDateTime statusDateTime = lkReceipt.getStatusTime() == null ? LocalDateTime.now() :
                ZonedDateTime.ofInstant(Instant.parse(lkReceipt.getStatusTime()),
                        ZonedDateTime.now().getZone()).toLocalDateTime();

        // The incoming package row is created before any file check, so each later failure can be
        // recorded on it through setTpkgInSructureError.
        TpkgIn tpkgIn = lkService.insertTpkgIn(lkReceipt.getId(), null, null, tpkgTaskEnum,
                statusDateTime.atZone(ZonedDateTime.now().getZone()));

        log.info("9. Проверка корректности состава и содержимого файлов квитанций");
        ESODReceipt esodReceipt = null;
        boolean stopCheck9 = false;
        log.info("9.1 Проверить наличие файлов status.xml и status.xml.sig");

        // status.xml and its signature are required for every receipt type, IESs1 included, and
        // both are checked before the type branch.
        if (!lkService.checkFileExist(lkReceipt, "status.xml")) {
            String errMsg = "В составе квитанции " + lkReceipt.getId() +
                    " отсутствует файл status.xml";
            setTpkgInSructureError(tpkgIn, TpkgInProcErrEnum.STATUS_XML_NOT_FOUND.getId(), errMsg);
            moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
            throw new ReceiveTALKReceiptException(errMsg);
        }

        if (!lkService.checkFileExist(lkReceipt, "status.xml.sig")) {
            String errMsg = "В составе квитанции " + lkReceipt.getId() +
                    " отсутствует файл status.xml.sig";
            setTpkgInSructureError(tpkgIn, 3, errMsg);
            moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
            throw new ReceiveTALKReceiptException(errMsg);
        }

        ReceiptStatus receiptStatus;
        List<TpkgInFile> tpkgInFiles;
        // IESs1 receipts skip every check below; lkService.processingIESs1 builds their file rows
        // and the flow goes straight to storage.
        if (optionalReceiptTypeEnum.isPresent() && optionalReceiptTypeEnum.get().equals(ReceiptTypeEnum.IESS1)) {
            tpkgInFiles = lkService.processingIESs1(lkReceipt.getId(), lkReceipt.getGuidTpkg(), lkReceipt.getMessage(),
                    lkReceipt.getFiles(), tpkgIn, receiptTmpDir);
        } else {
            Path statusXml = Path.of(receiptTmpDir.toString(), lkService.getStatusXmlFileName(lkReceipt.getFiles()));
            log.debug("Path status.xml:{}", statusXml);

            log.info("9.2\tВ содержимом файла status.xml проверить наличие тэга со статусом");
            try {
                String xmlString = Files.readString(statusXml);
                log.info("Содержимое файла status.xml:");
                log.info(xmlString);
                // The format is chosen by a literal substring test on the raw text, so only the
                // exact prefixes igr and ns2 are recognised. Any other prefix, or a default
                // namespace, lands in the no-tag branch with processing error 4.
                if (xmlString.contains("<igr:status>")) {
                    log.info("найден тэг <igr:status>, разбор status.xml");
                    receiptStatus = ReceiptStatusIgr.unmarshal(statusXml);
                    log.info("receiptStatus:{}", receiptStatus);

                    // In the igr format, delivered, processing and error continue to the
                    // ESODReceipt checks below; registered and rejected end the checks here
                    // through stopCheck9; anything else is error 4. For example, "rejected"
                    // requires IESr2Protocol.xml and its .sig, while "registered" with a
                    // registration number copies that number to the outgoing package.
                    if (!receiptStatus.getStatus().equals("delivered") &&
                            !receiptStatus.getStatus().equals("processing") &&
                            !receiptStatus.getStatus().equals("error")) {
                        if (!receiptStatus.getStatus().equals("registered") &&
                                !receiptStatus.getStatus().equals("rejected")) {
                            setTpkgInSructureError(tpkgIn, 4);
                            moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                            throw new ReceiveTALKReceiptException("Невозможно идентифицировать статус из файла status.xml");
                        }

                        log.info("9.3.0 Проверить наличие файлов IESr2Protocol.xml и IESr2Protocol.xml.sig (для статуса rejected) ");
                        if (receiptStatus.getStatus().equals("rejected")) {
                            if (!lkService.checkFileExist(lkReceipt, "IESr2Protocol.xml")) {
                                String errMsg = "В составе квитанции " + lkReceipt.getId() +
                                        " отсутствует файл IESr2Protocol.xml";
                                setTpkgInSructureError(tpkgIn, TpkgInProcErrEnum.PROTOCOL_NOT_FOUND.getId(), errMsg);
                                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                                throw new ReceiveTALKReceiptException(errMsg);
                            }

                            if (!lkService.checkFileExist(lkReceipt, "IESr2Protocol.xml.sig")) {
                                String errMsg = "В составе квитанции " + lkReceipt.getId() +
                                        " отсутствует файл IESr2Protocol.xml.sig";
                                setTpkgInSructureError(tpkgIn, TpkgInProcErrEnum.PROTOCOL_NOT_FOUND.getId(), errMsg);
                                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                                throw new ReceiveTALKReceiptException(errMsg);
                            }
                        } else if (receiptStatus.getStatus().equals("registered") && receiptStatus.getRegNum() != null) {
                            // The number is written to the outgoing package before the date and
                            // signature checks, and a later failure of this receipt does not undo
                            // it.
                            setTpkgOutRegNum(lkReceipt, receiptStatus.getRegNum());
                        }

                        stopCheck9 = true;
                    }
                } else if (xmlString.contains("<ns2:status>")) {
                    log.info("найдет тэг <ns2:status>, разбор status.xml");
                    receiptStatus = ReceiptStatusNs2.unmarshal(statusXml);
                    log.info("receiptStatus:{}", receiptStatus);

                    // The ns2 format accepts only registered or rejected, and it never checks
                    // protocol files or sets a registration number.
                    if (!receiptStatus.getStatus().equals("registered") &&
                            !receiptStatus.getStatus().equals("rejected")) {
                        setTpkgInSructureError(tpkgIn, 4);
                        moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                        throw new ReceiveTALKReceiptException("Невозможно идентифицировать статус из файла status.xml");
                    }

                    stopCheck9 = true;
                } else {
                    log.error("не найдет подходящий тэг статус");
                    //если тэг не найден, то квитанцию помещаем на необработано
                    setTpkgInSructureError(tpkgIn, 4);
                    moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                    throw new ReceiveTALKReceiptException("Невозможно идентифицировать статус из файла status.xml");
                }
            } catch (IOException | JAXBException e) {
                // Only I/O and JAXB failures are turned into error 4 here; a
                // ReceiveTALKReceiptException thrown inside the try passes through unchanged.
                log.error("ошибка чтения/разбора файла status.xml:", e);
                //при ошибке разбора квитанцию помещаем на необработано
                setTpkgInSructureError(tpkgIn, 4);
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("Невозможно идентифицировать статус из файла status.xml");
            }

            // Reached only for the igr statuses delivered, processing and error, which need
            // ESODReceipt.xml and its signature.
            if (!stopCheck9) {
                log.info("9.3 Проверить наличие файлов ESODReceipt.xml и ESODReceipt.xml.sig");
                if (!lkService.checkFileExist(lkReceipt, "ESODReceipt.xml")) {
                    String errMsg = "В составе квитанции " + lkReceipt.getId() +
                            " отсутствует файл ESODReceipt.xml";
                    setTpkgInSructureError(tpkgIn, TpkgInProcErrEnum.ESODRECEIPT_XML_NOT_FOUND.getId(), errMsg);
                    moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                    throw new ReceiveTALKReceiptException(errMsg);
                }

                if (!lkService.checkFileExist(lkReceipt, "ESODReceipt.xml.sig")) {
                    String errMsg = "В составе квитанции " + lkReceipt.getId() +
                            " отсутствует файл ESODReceipt.xml.sig";
                    setTpkgInSructureError(tpkgIn, TpkgInProcErrEnum.ESODRECEIPT_XML_NOT_FOUND.getId(), errMsg);
                    moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                    throw new ReceiveTALKReceiptException(errMsg);
                }

                // Only "error" goes on to validate the result code; delivered and processing only
                // need the file to parse.
                if (!receiptStatus.getStatus().equals("error")) {
                    stopCheck9 = true;
                }

                try {
                    // The name is looked up without regard to case in the receipt's file list, so
                    // a file such as ESODRECEIPT.XML is opened under its real name; the default
                    // applies only when no entry matches.
                    Path eSODReceiptXml = Path.of(receiptTmpDir.toString(), lkReceipt.getFiles().stream().map(LkFile::getName).filter(name -> name.equalsIgnoreCase("ESODReceipt.xml")).findFirst().orElse("ESODReceipt.xml"));
                    esodReceipt = ESODReceipt.unmarshal(eSODReceiptXml);
                } catch (JAXBException e) {
                    log.error("ошибка чтения/разбора файла ESODReceipt.xml", e);
                    setTpkgInSructureError(tpkgIn, TpkgInProcErrEnum.RESULT_CODE_UNDEFINED.getId());
                    moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                    throw new ReceiveTALKReceiptException("Невозможно идентифицировать код результата из файла ESODReceipt.xml");
                }

                if (!stopCheck9) {
                    log.info("9.4 В содержимом файла ESODReceipt.xml проверить наличие тэга код результата <props:ResultCode> а, так же формат его значения – 4 цифры");
                    // matches() tests the whole string, so the code must be exactly four digits:
                    // "0412" passes, while "412" and "04A2" fail with processing error 6.
                    if (esodReceipt == null || esodReceipt.getHeader() == null || esodReceipt.getHeader().getAcknowledgementInfo() == null ||
                            esodReceipt.getHeader().getAcknowledgementInfo().getResultCode() == null ||
                            !esodReceipt.getHeader().getAcknowledgementInfo().getResultCode().matches("\\d{4}")) {

                        log.error("ошибка чтения/разбора файла ESODReceipt.xml");
                        setTpkgInSructureError(tpkgIn, 6);
                        moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                        throw new ReceiveTALKReceiptException("Невозможно идентифицировать код результата из файла ESODReceipt.xml");
                    }
                }
            }

            // The state is set before the file rows are built, because addTpkgInFiles derives the
            // receipt type id from the state.
            setTpkgInState(tpkgIn, receiptStatus, esodReceipt);

            tpkgInFiles = addTpkgInFiles(lkReceipt, tpkgIn);

            //для отказа без даты статуса берем дату статуса квитанции из ЛК
            if (receiptStatus != null && receiptStatus.getStatus().equals("rejected") &&
                    receiptStatus.getDateTime() == null && lkReceipt.getStatusTime() != null && !lkReceipt.getStatusTime().isEmpty()) {
                receiptStatus.setDateTime(Instant.parse(lkReceipt.getStatusTime()));
            }

            // A missing status or date sets the file rows to state 1 instead of marking a TpkgIn
            // error; the package keeps the state set just above.
            if (receiptStatus == null || receiptStatus.getDateTime() == null) {
                lkService.updateFilesStateId(tpkgInFiles, 1);
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("Статус или дата статуса не определены");
            }

            // The signature check runs after the file rows exist, so a failure can mark them with
            // state 4 together with SKZI_ERROR on the package.
            if (!lkService.checkSigMainFile(lkReceipt.getFiles(), receiptTmpDir)) {
                log.debug("SKZI error");
                setTpkgInState(tpkgIn, TpkgInStateEnum.SKZI_ERROR.getId());
                lkService.updateFilesStateId(tpkgInFiles, 4);
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("Ошибка проверки подписи файла квитанции");
            }

            // Only now, with status, date and signature valid, do the file rows get guid, date,
            // result and the ACKNOWLEDGED state. The first row is passed to saveLkReceipt as the
            // main file.
            updateTpkgInFiles(lkReceipt, receiptStatus, esodReceipt, tpkgInFiles);
            //Промежуточная запись в БД
            receiptsService.saveLkReceipt(lkReceipt, lkMessage.getId(), tpkgInFiles.get(0), receiptStatus,
                    esodReceipt, lkReceipt.getMessage());
        }

        try {
            // Both branches end here. On a storage failure the receipt is added to
            // nonloadableReceipt, and this method neither moves the directory nor changes the row.
            lkService.saveReceiptTmpDirToStoreDir(receiptTmpDir, tpkgIn, tpkgInFiles);
            return tpkgIn;
        } catch (TpkgInException e) {
            nonloadableReceipt.add(lkReceipt);
            throw new ReceiveTALKReceiptException("Ошибка переноса временной директории в директорию хранения квитанции");
        }
    }

    /**
     * Detects IESs1 receipts from the task of the outgoing package and the lower-cased file names.
     * Only CONVEYOR tasks qualify, and status.xml must be present; then either a protocol*.html
     * file or the absence of both esodreceipt.xml and iesr2protocol.xml is enough. For example,
     * status.xml, status.xml.sig and Protocol_1.HTML give IESS1, while status.xml with
     * ESODReceipt.xml and no protocol html gives empty. An outgoing package without a route is
     * never IESS1.
     */
    private Optional<ReceiptTypeEnum> identifyReceiptTypeIESs1(LkReceipt receipt) {
        TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkg(receipt.getGuidTpkg());
        String route = tpkgOut.getPcRoute();
        if (StringUtils.isEmpty(route)) {
            return Optional.empty();
        }

        TpkgTaskEnum tpkgTaskEnum = TpkgTaskEnum.getById(tpkgOut.getTaskId());

        List<String> fileNames = new ArrayList<>();
        for (LkFile file : receipt.getFiles()) {
            fileNames.add(file.getName().toLowerCase());
        }

        AtomicBoolean haveProtocolFile = new AtomicBoolean(fileNames.stream().anyMatch(fileName -> fileName.startsWith("protocol") && fileName.endsWith(".html")));
        AtomicBoolean haveStatusFile = new AtomicBoolean(fileNames.contains("status.xml"));

        AtomicBoolean haveEsodReceiptFile = new AtomicBoolean(fileNames.contains("esodreceipt.xml"));
        AtomicBoolean haveIesr2ProtocolFile = new AtomicBoolean(fileNames.contains("iesr2protocol.xml"));

        fileNames.forEach((fileName) -> {
            if (fileName.startsWith("protocol") && fileName.endsWith(".html")) {
                haveProtocolFile.set(true);
            }
        });

        if (Objects.equals(tpkgTaskEnum, TpkgTaskEnum.CONVEYOR) && haveStatusFile.get() && haveProtocolFile.get()) {
            return Optional.of(ReceiptTypeEnum.IESS1);
        }

        if (Objects.equals(tpkgTaskEnum, TpkgTaskEnum.CONVEYOR) &&
                haveStatusFile.get() && !haveEsodReceiptFile.get() && !haveIesr2ProtocolFile.get()) {
            return Optional.of(ReceiptTypeEnum.IESS1);
        }

        return Optional.empty();
    }


    /**
     * Corrects outgoing packages left in state FORMED although the message was sent to LK
     * (LK error 500 during sending): sets state SENDED and the send date from the LK message.
     */
    private void updateTpkgOutByLkMessages(List<LkMessage> lkMessages) {
        log.info("start correction TpkgOut state (FORMED) by LK message to SENDED because LK error 500");
        // Only packages formed within the last lkTimeoutReceips days are considered, and a message
        // counts as sent unless its LK status is "draft" in any letter case.
        ZonedDateTime minZonedDateTime = ZonedDateTime.now().minusDays(configProperties.getLkTimeoutReceips());
        log.info("correction TpkgOut state min config DateTime computed from delta.lk.timeoutreceips:{}", minZonedDateTime);

        List<String> guids = tpkgOutRepo.getGuidsByStateIdAfter(TpkgOutStateEnum.FORMED.getId(), minZonedDateTime.toLocalDateTime());
        for (LkMessage lkMessage : lkMessages) {
            if (guids.contains(lkMessage.getId()) && !lkMessage.getStatus().equalsIgnoreCase("draft")) {
                log.warn("В ЛК найдено сообщение отправленное в ЛК, но в Дельта статус Сформировано:{}", lkMessage.getId());
                TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkg(lkMessage.getId());
                String dateTimeSend = lkMessage.getCreationDate();
                // creationDate must carry an offset or zone, because ZonedDateTime.parse uses the
                // ISO zoned format. The instant is moved into the server's zone before it is
                // stored as local time; for example, 10:00 at +00:00 becomes 13:00 on a server at
                // +03:00.
                ZonedDateTime zonedDateTime = ZonedDateTime.parse(dateTimeSend);
                zonedDateTime = zonedDateTime.withZoneSameInstant(minZonedDateTime.getZone());

                personalCabinetService.updateSendedTpkgOutAndFiles(tpkgOut, zonedDateTime.toLocalDateTime());
            }
        }

        log.info("end correction TpkgOut state");
    }

    /**
     * Returns the list's own spelling of status.xml, matched without regard to case, so
     * "STATUS.XML" stays "STATUS.XML". A null receipt, a null or empty list, or no match gives the
     * lower-case default, and null entries or names are skipped.
     */
    private String getStatusXmlFileName(LkReceipt receipt) {
        if (receipt == null || receipt.getFiles() == null || receipt.getFiles().isEmpty()) {
            return "status.xml";
        }

        for (LkFile lkFile : receipt.getFiles()) {
            if (lkFile == null || lkFile.getName() == null) {
                continue;
            }

            if (lkFile.getName().equalsIgnoreCase("status.xml")) {
                return lkFile.getName();
            }
        }

        return "status.xml";
    }

    private void sendToSocket() {
        webSocketService.sendMessage(RECEIPT_SOCKET_MSG);
    }

    private void setTpkgOutRegNum(LkReceipt receipt, String regNum) {
        tpkgOutRepo.setTpkgOutRegNumByGUIDTpkg(receipt.getGuidTpkg(), regNum);
    }

    // квитирование отчетов исходящей упаковки по принятой квитанции
    @Override
    public void handShakeTAReceiptsToOES(TpkgIn tpkgIn) throws LkReceiptStateException, LkReceiptException {
        // The first file row of the incoming package is taken as the receipt being acknowledged,
        // so a package without file rows throws IndexOutOfBoundsException. For each report linked
        // to that file's guid, the status change and notification happen only when the repository
        // finds no incoming file for the report's guid with the same package guid and creation
        // time. The outgoing package state is updated once at the end, however many reports
        // changed.
        log.info("Начало квитирования");
        log.info("tpkgIn: {}", tpkgIn);
        List<TpkgInFile> currentKvitList = tpkgInFileRepo.findByTpkgInId(tpkgIn.getId());
        TpkgInFile currentKvit = currentKvitList.get(0);
        log.info("Квитанция {}", currentKvit);
        List<TpkgOutFile> reports = tpkgOutFileRepo.getReportToGuid(currentKvit.getGuid());
        log.debug(reports.toString());
        if (reports.isEmpty()) {
            log.info("Отчетов связанных с квитанцией {}", reports.size());
        }
        for (TpkgOutFile report : reports) {
            List<TpkgInFile> tickets = tpkgInFileRepo.
                    getInFilesByGuidAndGuidTpkgAndDateCreate(report.getGuid(),
                            currentKvit.getGuidTpkg(), currentKvit.getDateCreate());
            log.info("Найдено отчетов - " + tickets.size());
            if (tickets.isEmpty()) {
                lkService.changeStatus(currentKvit, report);
                massMailNotificationService.notifyTpkgOutFile(report, currentKvit);
            }
        }
        setTpkgOutStateByLkReceipt(currentKvit);
    }

    /**
     * Manual receive for one outgoing package. A null or unknown id throws
     * IllegalArgumentException before any shell action is opened. Later validation failures end
     * the opened action with ACTION_ERROR and return code 1. Unlike receiveReceiptsFromLk, no
     * credential check runs, and the TALK stage fetches only this package's LK message by its guid
     * under a null connection name.
     */
    @Override
    public Result receiveReceiptsFromLkByOneTpkgOut(Long tpkgOutId) {
        if (tpkgOutId == null) {
            throw new IllegalArgumentException("Не задан идентификатор исх. упаковки");
        }

        Optional<TpkgOut> tpkgOutOptional = tpkgOutRepo.findById(tpkgOutId);
        if (tpkgOutOptional.isEmpty()) {
            throw new IllegalArgumentException("Задан идентификатор исх. упаковки");
        }

        LogActionExt logActionExt = loggerAPIService.beginShellAction(ShellAction.SHL_RECEIVE_LKEPVV_BY_TPKGOUT);
        TpkgOut tpkgOut = tpkgOutOptional.get();

        if (!tpkgOut.isMayHaveNewReceiptsByState()) {
            String msg = "Статус исх.упаковки " + tpkgOut.getId() +
                    " не предполагает наличие непринятых квитанций.";
            loggerAPIService.endAction(logActionExt, msg, ActionStates.ACTION_ERROR);
            return new Result(1, msg);
        }

        if (StringUtils.isEmpty(tpkgOut.getPcRoute())) {
            String msg = "Не задан исх.маршрут исх.упаковки " + tpkgOut.getId();
            loggerAPIService.endAction(logActionExt, msg, ActionStates.ACTION_ERROR);
            return new Result(1, msg);
        }

        if (tpkgOut.getTaskId() == null) {
            String msg = "Не задана задача исх.упаковки " + tpkgOut.getId();
            loggerAPIService.endAction(logActionExt, msg, ActionStates.ACTION_ERROR);
            return new Result(1, msg);
        }

        // The route must exist in the routes table for this task and outgoing route; otherwise
        // nothing is requested from LK.
        Optional<PCRoutes> routeOutOptional = pcRoutesRepository.findFirstByTpkgTaskIdAndRouteOut(
                tpkgOut.getTaskId(), tpkgOut.getPcRoute());
        if (routeOutOptional.isEmpty()) {
            String msg = "Заданный исх.маршрут исх.упаковки " + tpkgOut.getId() + " отсутствует в справочнике маршрутов";
            loggerAPIService.endAction(logActionExt, msg, ActionStates.ACTION_ERROR);
            return new Result(1, msg);
        }

        Result getTALKReceiptsResult = receiveTALKReceipts(logActionExt.getId(), null, tpkgOut.getGuidTpkg());
        // Same early exit as the scheduled path when the TALK-stage message contains the HTTP code
        // marker.
        if (getTALKReceiptsResult.getResultCode() == 1 &&
                getTALKReceiptsResult.getMessage().toLowerCase().contains(", http код:")) {
            loggerAPIService.endAction(logActionExt, getTALKReceiptsResult);
            return new Result(1, getTALKReceiptsResult.getMessage());
        }

        // The other two stages receive the package object through their own overloads, again with
        // a null connection name.
        Result getIes1Ies2Result = receiptsMPSOService.receiveIes1Ies2(logActionExt.getId(), null, tpkgOut);
        Result getIess1Result = receiptsConveyorONFOService.receiveIess1(logActionExt.getId(), null, tpkgOut);

        String msg = getTALKReceiptsResult.getMessage() + "; " + getIes1Ies2Result.getMessage() + "; " +
                getIess1Result.getMessage();
        if (getIes1Ies2Result.getResultCode() == 0 && getTALKReceiptsResult.getResultCode() == 0 &&
                getIess1Result.getResultCode() == 0) {
            sendToSocket();
            msg = "Выполнен прием квитанций по исх.упаковке " + tpkgOut.getId() + ". " + msg;
            loggerAPIService.endAction(logActionExt, msg, ActionStates.EXECUTED);
            return new Result(0, msg);
        }

        loggerAPIService.endAction(logActionExt, msg, ActionStates.ACTION_ERROR);
        return new Result(1, msg);
    }


    /**
     * The main row (first element) is filled from the LK file with the same name, ignoring case;
     * orElseThrow raises NoSuchElementException if none matches. Its creation time is the status
     * instant in the server zone, and its code and text come from ReceiptUtils and ApplicationA.
     * Then every row, the main one included, is set to ACKNOWLEDGED and updated, so the main row
     * is written twice.
     */
    private void updateTpkgInFiles(LkReceipt receipt, ReceiptStatus receiptStatus, ESODReceipt esodReceipt, List<TpkgInFile> tpkgInFiles) {
        if (tpkgInFiles == null || tpkgInFiles.isEmpty()) {
            return;
        }

        TpkgInFile mainTpkgInFile = tpkgInFiles.get(0);
        Optional<LkFile> lkFileOptional = receipt.getFiles().stream().filter(file ->
                file.getName().equalsIgnoreCase(mainTpkgInFile.getFileName())).findFirst();

        LkFile lkFileMain = lkFileOptional.orElseThrow();
        mainTpkgInFile.setGuid(lkFileMain.getId());
        mainTpkgInFile.setGuidTpkg(receipt.getGuidTpkg());
        mainTpkgInFile.setDateCreate(ZonedDateTime.ofInstant(receiptStatus.getDateTime(),
                ZonedDateTime.now().getZone()).toLocalDateTime());

        String codeResult = ReceiptUtils.getCodeResult(receiptStatus, esodReceipt);
        mainTpkgInFile.setCodeResult(codeResult);
        String resultText = ReceiptUtils.getEsodResultText(esodReceipt, null);
        mainTpkgInFile.setResult(ApplicationA.getDescriptionByCode(codeResult, resultText));
        tpkgInFileRepo.update(mainTpkgInFile);

        for (TpkgInFile tpkgInFile : tpkgInFiles) {
            tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
            tpkgInFileRepo.update(tpkgInFile);
        }
    }

    //return list of receipt tpkgInFiles
    private List<TpkgInFile> addTpkgInFiles(LkReceipt receipt, TpkgIn tpkgIn) throws ReceiveTALKReceiptException {
        // Inserts the file rows and returns them with the main file first. That is ESODReceipt.xml
        // when it and its signature exist, otherwise IESr2Protocol.xml under the same check,
        // otherwise status.xml alone. Only the main row gets a receipt type id; status.xml as a
        // second row has none. The value returned by each insert is copied back as the row id for
        // later updates.
        List<TpkgInFile> tpkgInFiles = new ArrayList<>();

        if (lkService.checkEsodReceiptFileAndSigExist(receipt)) {
            TpkgInFile tpkgInFileESOD = TpkgInFile.builder()
                    .tpkgId(tpkgIn.getId())
                    .fileName("ESODReceipt.xml")
                    .receiptTypeId(decodeStateIdtoTypeId(tpkgIn.getStateId()))
                    .build();

            tpkgInFileESOD.setId(tpkgInFileRepo.insert(tpkgInFileESOD));
            tpkgInFiles.add(tpkgInFileESOD);

            TpkgInFile tpkgInFileStatus = TpkgInFile.builder()
                    .tpkgId(tpkgIn.getId())
                    .fileName(getStatusXmlFileName(receipt))
                    .build();

            tpkgInFileStatus.setId(tpkgInFileRepo.insert(tpkgInFileStatus));
            tpkgInFiles.add(tpkgInFileStatus);
        } else if (lkService.checkIESr2ProtocolReceiptFileAndSigExist(receipt)) {
            TpkgInFile tpkgInFileESOD = TpkgInFile.builder()
                    .tpkgId(tpkgIn.getId())
                    .fileName("IESr2Protocol.xml")
                    .receiptTypeId(decodeStateIdtoTypeId(tpkgIn.getStateId()))
                    .build();

            tpkgInFileESOD.setId(tpkgInFileRepo.insert(tpkgInFileESOD));
            tpkgInFiles.add(tpkgInFileESOD);

            TpkgInFile tpkgInFileStatus = TpkgInFile.builder()
                    .tpkgId(tpkgIn.getId())
                    .fileName(getStatusXmlFileName(receipt))
                    .build();

            tpkgInFileStatus.setId(tpkgInFileRepo.insert(tpkgInFileStatus));
            tpkgInFiles.add(tpkgInFileStatus);
        } else {
            TpkgInFile tpkgInFileStatus = TpkgInFile.builder()
                    .tpkgId(tpkgIn.getId())
                    .fileName(getStatusXmlFileName(receipt))
                    .receiptTypeId(decodeStateIdtoTypeId(tpkgIn.getStateId()))
                    .build();

            tpkgInFileStatus.setId(tpkgInFileRepo.insert(tpkgInFileStatus));
            tpkgInFiles.add(tpkgInFileStatus);
        }

        return tpkgInFiles;
    }

    /**
     * The receipt type id is the package state minus 2; after setTpkgInState this maps 8 to 6, 6
     * to 4 and 7 to 5. A null state cannot be unboxed and throws NullPointerException.
     */
    private Integer decodeStateIdtoTypeId(Integer stateId) {
        return stateId - 2;
    }

    //установить состояние записи БД об упаковке обратных квитанций в случае ошибки в содержимом сообщения (квитанции)
    private void setTpkgInSructureError(TpkgIn tpkgIn, int procErr) {
        setTpkgInSructureError(tpkgIn, procErr, null);
    }

    /**
     * Marks the package STRUCT_ERROR with the given processing error. The subject is overwritten
     * only by a non-empty message, so the two-argument form keeps any earlier subject.
     */
    private void setTpkgInSructureError(TpkgIn tpkgIn, int procErr, String errMsg) {
        log.info("шаг 10. обновление записи БД об упаковке обратных квитанций ");
        tpkgIn.setStateId(TpkgInStateEnum.STRUCT_ERROR.getId());
        tpkgIn.setProcErrId(procErr);

        if (!StringUtils.isEmpty(errMsg)) {
            tpkgIn.setMsgSubject(errMsg);
        }

        tpkgInRepo.update(tpkgIn);
    }

    private void setTpkgInState(TpkgIn tpkgIn, Integer stateId) {
        log.info("установка статуса записи БД об упаковке обратных квитанций {}", stateId);

        tpkgIn.setStateId(stateId);
        tpkgInRepo.update(tpkgIn);
    }

    //установить состояние записи БД об упаковке обратных квитанций
    private void setTpkgInState(TpkgIn tpkgIn, ReceiptStatus receiptStatus, ESODReceipt esodReceipt) {
        // registered and rejected give state 8, delivered gives 6 and processing gives 7. For
        // "error" the first digit of the result code decides: 0 or 1 give 6, and 2 to 9 give 7,
        // for example "1020" gives 6 and "5001" gives 7. A status or code that matches none of
        // these leaves the state unchanged and unsaved.
        log.info("шаг 11. обновление записи БД об упаковке обратных квитанций ");
        if (receiptStatus == null || receiptStatus.getStatus() == null) {
            return;
        }

        if (receiptStatus.getStatus().equals("registered") ||
                receiptStatus.getStatus().equals("rejected")) {
            tpkgIn.setStateId(8);
            tpkgInRepo.update(tpkgIn);
            return;
        }

        if (receiptStatus.getStatus().equals("delivered")) {
            tpkgIn.setStateId(6);
            tpkgInRepo.update(tpkgIn);
            return;
        }

        if (receiptStatus.getStatus().equals("processing")) {
            tpkgIn.setStateId(7);
            tpkgInRepo.update(tpkgIn);
            return;
        }

        if (esodReceipt == null || esodReceipt.getHeader() == null || esodReceipt.getHeader().getAcknowledgementInfo() == null ||
                esodReceipt.getHeader().getAcknowledgementInfo().getResultCode() == null) {
            return;
        }

        String resultCode = esodReceipt.getHeader().getAcknowledgementInfo().getResultCode();
        if (receiptStatus.getStatus().equals("error")) {
            if (resultCode.startsWith("1") || resultCode.startsWith("0")) {
                tpkgIn.setStateId(6);
                tpkgInRepo.update(tpkgIn);
                return;
            } else if (resultCode.startsWith("2") || resultCode.startsWith("3") || resultCode.startsWith("4") ||
                    resultCode.startsWith("5") || resultCode.startsWith("6") || resultCode.startsWith("7") ||
                    resultCode.startsWith("8") || resultCode.startsWith("9")) {
                tpkgIn.setStateId(7);
                tpkgInRepo.update(tpkgIn);
                return;
            }
        }
    }

    /**
     * Builds an indexed list opened by a single "[". One receipt gives "[[1].[<guidTpkg>]
     * квитанций [<id>], ", and an empty list gives just "[".
     */
    private String unloadableReceiptMessage(List<LkReceipt> unloadableReceipt) {
        StringBuilder message = new StringBuilder();
        int counter = 0;
        message.append("[");
        for (LkReceipt lkReceipt : unloadableReceipt) {
            counter++;
            message.append("[" + counter + "].[" + lkReceipt.getGuidTpkg() + "] квитанций [" +
                    lkReceipt.getId() + "], ");
        }
        return message.toString();
    }

    /**
     * Moves the temporary directory to Receipt/TA/Broken_files/<temp dir name> under the storage
     * path. A failed move is only logged. The package row is updated either way with that relative
     * directory and the file name ESODReceipt.xml, whatever files the receipt had.
     */
    private void moveReceiptTmpDirToBrokenDir(Path receiptTmpDir, TpkgIn tpkgIn) {
        String receiptDirName = receiptTmpDir.getFileName().toString();
        Path brokenDirPath = Path.of(appSettingsService.getStoragePath().toString(), "Receipt", "TA", "Broken_files",
                receiptDirName);
        try {
            MyFileUtils.moveDir(receiptTmpDir, brokenDirPath);
        } catch (Exception e) {
            log.error("Ошибка при перемещении файла входящей квитанции в директорию хранения некорректных квитанций", e);
        }

        tpkgIn.setDirName(Path.of("Receipt", "TA", "Broken_files", receiptDirName).toString());
        tpkgIn.setFileName("ESODReceipt.xml");
        tpkgInRepo.update(tpkgIn);
    }

    // скачивание файлов квитанции из ЛК во временную директорию с проверкой размера каждого файла
    private boolean downloadLKFiles(LkReceipt receipt, Path receiptTmpDir, String lkEpvvConnectionParamsName) throws DownloadLKReceiptsException {
        // An empty or missing list counts as a download failure, so the caller puts the receipt on
        // the unloadable list rather than recording a structure error.
        if (receipt.getFiles() == null || receipt.getFiles().isEmpty()) {
            log.error("empty filelist of receipt {}", receipt.getId());
            throw new DownloadLKReceiptsException("Список файлов квитанции " + receipt.getId() + " пуст.");
        }

        // Each file name is resolved against the normalised temporary directory and must stay
        // inside it. "../x" or an absolute path leaves the directory, and "" or "." resolve to the
        // directory itself; all of these are rejected before that file is requested.
        Path baseDir = receiptTmpDir.toAbsolutePath().normalize();
        for (LkFile lkFile : receipt.getFiles()) {
            Path downloadedFile = baseDir.resolve(lkFile.getName()).normalize();
            if (!downloadedFile.startsWith(baseDir) || downloadedFile.equals(baseDir)) {
                log.error("invalid file name {} in filelist of receipt {}", lkFile.getName(), receipt.getId());
                throw new DownloadLKReceiptsException("Недопустимое имя файла " + lkFile.getName() +
                        " в списке файлов квитанции " + receipt.getId());
            }
            try {
                personalCabinetService.getReceiptFile(receipt.getGuidTpkg(), receipt.getId(), lkFile.getId(),
                        downloadedFile.toFile(), lkEpvvConnectionParamsName);
                // A size mismatch aborts the whole receipt; the caller deletes the temporary
                // directory with the files already downloaded.
                if (lkFile.getSize() != downloadedFile.toFile().length()) {
                    log.warn("Фактический размер файла " + lkFile.getName() + " не совпадает с указанным в списке квитанции");
                    throw new DownloadLKReceiptsException("Фактический размер файла " + lkFile.getName() +
                            " не совпадает с указанным в списке квитанции");
                }
            } catch (GetReceiptFileException e) {
                String errMsg = "Ошибка при скачивании файла " + lkFile.getName() + " с идентификтором: " + lkFile.getId() + ", идентификатор квитанции = " + receipt.getId() + ": " + e.getMessage();
                log.error(errMsg);
                throw new DownloadLKReceiptsException(errMsg, e);
            }
        }

        // Reached only when every file was fetched with its announced size; the caller ignores the
        // value, since every failure is thrown.
        return true;
    }

    /**
     * Collects LK messages route by route for routes with packages sent within the last
     * lkTimeoutReceips days. For each route, the earliest send time is read as local time in the
     * system default zone, converted to UTC, moved back one hour and formatted without a zone as
     * the lower bound. For example, 12:30 local at +03:00 becomes 08:30. A route without a minimum
     * adds nothing, and the lists from all routes are joined without removing duplicates.
     */
    private List<LkMessage> getSendedLkMessages(String lkEpvvConnectionParamsName) throws GetLkMessagesException {
        log.info("start get lk messages for lk receipts (IESr1, IESr2, IESz)... lkEpvvConnectionParamsName:{}",
                lkEpvvConnectionParamsName);
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

        ZonedDateTime minZonedDateTime = ZonedDateTime.now().minusDays(configProperties.getLkTimeoutReceips());
        log.info("min config DateTime computed from delta.lk.timeoutreceips:{}", minZonedDateTime);

        //маршруты, по которым есть отправленные упаковки не ранее минимальной даты (сегодня минус настройка)
        List<String> routesOut = pcRoutesRepository.findRoutesOutByTpkgOutSended(minZonedDateTime.toLocalDateTime());

        List<LkMessage> messages = new ArrayList<>();
        for (String routeOut : routesOut) {
            Optional<LocalDateTime> minDateTime = pcRoutesRepository.getMinDateTpkgOutSended(minZonedDateTime.toLocalDateTime(), routeOut);
            log.info("route:{}, min date time:{}", routeOut, minDateTime);
            if (minDateTime.isPresent()) {

                ZonedDateTime zonedDateTime = ZonedDateTime.of(minDateTime.get(), ZoneId.systemDefault());
                Instant instant = zonedDateTime.toInstant();

                LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, ZoneOffset.UTC).minusHours(1);
                messages.addAll(personalCabinetService.getMessages(routeOut, dtf.format(localDateTime),
                        null, lkEpvvConnectionParamsName));
            }
        }

        // The warning depends only on the route list, so routes that all lacked a minimum date
        // still log a message count of zero.
        if (routesOut.isEmpty()) {
            log.warn("no routes for sended packages w OES found: OES status or date not in range");
        } else {
            log.info("list size lk messages for lk receipts (IESr1, IESr2, IESz):{}", messages.size());
        }

        return messages;
    }

    /**
     * On a DeltaDaemon thread with a blank name, the values come straight from the cabinet.host,
     * cabinet.login, cabinet.password and cabinet.cryptcp properties. Otherwise profileDBService
     * resolves them, and a failure there is returned as code 1. All missing items are collected
     * into one message; for example, a missing login and password give "Параметры: Пользователь,
     * Пароль, " followed by the instruction text. The public certificate check takes no name, so
     * it is the same for every connection.
     */
    private Result checkLkCredentials(String lkEpvvConnectionParamsName) {
        log.info("start checkLkCredentials... lkEpvvConnectionParamsName: {}", lkEpvvConnectionParamsName);
        CabinetDto cabinetDto;
        //если вызывается из демона по системным настройкам, то параметры берутся из общих настроек
        if (Thread.currentThread() instanceof DeltaDaemon && StringUtils.isEmpty(lkEpvvConnectionParamsName)) {
            cabinetDto = new CabinetDto();
            cabinetDto.setUrl(commonProperties.getProperty("cabinet.host"));
            cabinetDto.setLogin(commonProperties.getProperty("cabinet.login"));
            cabinetDto.setPassword(commonProperties.getProperty("cabinet.password"));
            cabinetDto.setCryptcp(commonProperties.getProperty("cabinet.cryptcp"));
        } else {
            Result paramsResult = profileDBService.getCabinetParamsOrOrganizationOrCommon(lkEpvvConnectionParamsName);
            if (paramsResult.getResultCode() != 0) {
                log.debug("Check Lk credentials... getCabinetParamsOrCommon:{}", paramsResult.getMessage());
                return new Result(1, paramsResult.getMessage());
            }

            cabinetDto = (CabinetDto) paramsResult.getData();
        }

        boolean hasAllParams = true;
        String errorMsg = "Параметры: ";

        if (StringUtils.isEmpty(cabinetDto.getUrl())) {
            hasAllParams = false;
            errorMsg += "Адрес личного кабинета, ";
        }

        if (StringUtils.isEmpty(cabinetDto.getLogin())) {
            hasAllParams = false;
            errorMsg += "Пользователь, ";
        }

        if (StringUtils.isEmpty(cabinetDto.getPassword())) {
            hasAllParams = false;
            errorMsg += "Пароль, ";
        }

        if (StringUtils.isEmpty(cabinetDto.getCryptcp())) {
            hasAllParams = false;
            errorMsg += "Путь до программы CryptCP, ";
        }

        if (!profileDBService.isPublicCertFileSet()) {
            hasAllParams = false;
            errorMsg += "Публичный сертификат, ";
        }

        if (!hasAllParams) {
            errorMsg += (" не заполнены, перейдите в Управление - Профиль - Настройки каналов связи" +
                    " и заполните разделы Личный кабинет и Сертификаты (если раздел Личный кабинет в профиле не заполнен," +
                    " то используются данные из Управление - Профиль - Настройки приложения - Системные)");
            log.debug("Check Lk credentials... getCabinetParamsOrCommon:{}", errorMsg);
            return new Result(1, errorMsg);
        }

        log.info("success checkLkCredentials: {}", lkEpvvConnectionParamsName);
        return new Result(0, StringUtils.isEmpty(lkEpvvConnectionParamsName) ? "Проверка целостности параметров подключения к ЛК пройдена успешно." :
                "Проверка целостности параметров подключения " + lkEpvvConnectionParamsName + " к ЛК пройдена успешно.");
    }


    /**
     * Set state TpkgOut after receive receipt
     */
    private void setTpkgOutStateByLkReceipt(TpkgInFile currentKvit) throws LkReceiptStateException, LkReceiptException {
        // The state advances only under three conditions: the current state is SENDED, LOADED,
        // NOT_LOADED, PROCESSING or NOT_PROCESSING; the derived state is one of the loaded,
        // processing or registration outcomes; and its id is greater than the stored one. For
        // example, a stored 7 with a derived 5 stays at 7. Only an actual change sends the package
        // notification. A blank package guid or a missing package throws LkReceiptException.
        if (currentKvit == null || !org.springframework.util.StringUtils.hasText(currentKvit.getGuidTpkg())) {
            throw new LkReceiptException("Не заданы параметры для квитирования.");
        }


        TpkgOutStateEnum newTpkgOutState = TpkgOutStateEnum.getTpkgOutStateByLkReceipt(currentKvit);
        Optional<TpkgOut> optionalTpkgOut = tpkgOutRepo.findOptionalByGuidTpkg(currentKvit.getGuidTpkg());
        if (optionalTpkgOut.isPresent()){
            TpkgOut tpkgOut = optionalTpkgOut.get();
            TpkgOutStateEnum oldTpkgOutState = TpkgOutStateEnum.getByOrdinal(tpkgOut.getStateId());
            boolean needUpdate;
            if (!Arrays.asList(TpkgOutStateEnum.SENDED, TpkgOutStateEnum.LOADED,
                    TpkgOutStateEnum.NOT_LOADED, TpkgOutStateEnum.PROCESSING,
                    TpkgOutStateEnum.NOT_PROCESSING).contains(oldTpkgOutState)){
                needUpdate = false;
            } else if (Arrays.asList(TpkgOutStateEnum.LOADED,
                    TpkgOutStateEnum.NOT_LOADED, TpkgOutStateEnum.PROCESSING,
                    TpkgOutStateEnum.NOT_PROCESSING, TpkgOutStateEnum.REGISTERED,
                    TpkgOutStateEnum.NOT_REGISTERED).contains(newTpkgOutState)){
                needUpdate = newTpkgOutState.getId() > tpkgOut.getStateId();
            } else {
                needUpdate = false;
            }
            if (needUpdate) {
                tpkgOutRepo.updateState(tpkgOut, newTpkgOutState);
                massMailNotificationService.notifyTpkgOut(tpkgOut, currentKvit);
                log.info("Новый статус упаковки {}: {}", tpkgOut.getGuidTpkg(), newTpkgOutState);
            } else {
                log.info("Старый статус упаковки {}: {} без изменений", tpkgOut.getGuidTpkg(), oldTpkgOutState);
            }
        } else {
            throw new LkReceiptException("Не найдена исходящая упаковка для квитирования.");
        }
    }

}
