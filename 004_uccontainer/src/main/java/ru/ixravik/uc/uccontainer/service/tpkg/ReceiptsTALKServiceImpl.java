/*
 * Pulls receipts for previously sent outbound packages from the personal cabinet (ЛК), downloads
 * their files into a temporary directory, checks the file set and the status XML, records an
 * inbound package with its files in the database, and then matches the receipt against outgoing
 * report files. Two scheduled tasks each start a DeltaDaemon thread: one for the system-wide
 * settings and one for each stored connection that has a receive period. In-memory fields and maps
 * keyed by connection name hold the running thread and its due times, so a run is skipped while
 * the previous thread is alive or the period has not passed. receiveReceiptsFromLk fixes the order
 * of one run: credential check, this class's own receipt pass, the IES1/IES2 and IESs1 passes of
 * the two other receipt services, and a web socket notice only when all three succeed.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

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
import ru.ixravik.uc.uccontainer.exception.ReceiveTALKReceiptException;
import ru.ixravik.uc.uccontainer.exception.TpkgInException;
import ru.ixravik.uc.uccontainer.model.LkFile;
import ru.ixravik.uc.uccontainer.model.LkMessage;
import ru.ixravik.uc.uccontainer.model.LkReceipt;
import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParams;
import ru.ixravik.uc.uccontainer.model.db.report.PCRoutes;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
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
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@Service
public class ReceiptsTALKServiceImpl implements ReceiptsTALKService {
    private static final Logger log = LoggerFactory.getLogger(ReceiptsTALKServiceImpl.class);
    /**
     * Fixed JSON payload pushed to web socket clients after a fully successful run; its data
     * object is empty, so it carries only the topic and no receipt details.
     */
    private static final String RECEIPT_SOCKET_MSG = "{\"topic\":\"system/cabinet/receipt\", \"data\":{}}";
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
    private final ReceiptsMPSOService receiptsMPSOService;
    private final ReceiptsDecartSigmaService receiptsDecartSigmaService;
    private final TransportPackageOutService transportPackageOutService;
    private final MassMailNotificationService massMailNotificationService;
    private final LkEpvvConnectionSystemRepo lkEpvvConnectionSystemRepo;
    private final LoggerAPIService loggerAPIService;
    /**
     * Thread last started for the system-wide settings; isReadyForRun asks whether it is still
     * alive before another one may start.
     */
    private DeltaDaemon systemSettingsDaemon;
    /**
     * Start time of the latest system-settings run, written together with the next due time.
     */
    private ZonedDateTime lastRunSystemSettingsDeltaDaemon;
    /**
     * Earliest time the next system-settings run may start. It stays null until the first run,
     * which lets the first check after startup pass at once.
     */
    private ZonedDateTime nextRunSystemSettingsDeltaDaemon;
    /**
     * Last thread started for each connection name; isReadyForRun(params) refuses a new start
     * while the one stored here is alive.
     */
    private final Map<String, DeltaDaemon> runsDaemon = new HashMap<>();
    /**
     * Start time of the latest run for each connection name.
     */
    private final Map<String, ZonedDateTime> lastRunDaemons = new HashMap<>();
    /**
     * Earliest next start time for each connection name; a missing entry means the connection has
     * not run since startup.
     */
    private final Map<String, ZonedDateTime> nextRunDaemons = new HashMap<>();

    @Autowired
    @Lazy
    public ReceiptsTALKServiceImpl(TpkgOutRepo tpkgOutRepo, TpkgOutFileRepo tpkgOutFileRepo, PersonalCabinetService personalCabinetService, TpkgInRepo tpkgInRepo, TpkgInFileRepo tpkgInFileRepo, ConfigProperties configProperties, LkService lkService, PCRoutesRepository pcRoutesRepository, ProfileDBService profileDBService, CommonPropertiesService commonPropertiesService, WebSocketService webSocketService, AppSettingsService appSettingsService, ReceiptsMPSOService receiptsMPSOService, ReceiptsDecartSigmaService receiptsDecartSigmaService, TransportPackageOutService transportPackageOutService, MassMailNotificationService massMailNotificationService, LkEpvvConnectionSystemRepo lkEpvvConnectionSystemRepo, LoggerAPIService loggerAPIService) {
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
        this.receiptsMPSOService = receiptsMPSOService;
        this.receiptsDecartSigmaService = receiptsDecartSigmaService;
        this.transportPackageOutService = transportPackageOutService;
        this.massMailNotificationService = massMailNotificationService;
        this.lkEpvvConnectionSystemRepo = lkEpvvConnectionSystemRepo;
        this.loggerAPIService = loggerAPIService;
    }

    //автоматический прием квитанций ЛК
    @Scheduled(fixedRate = 600000L, initialDelay = 60000L)
    public void receiveSystemTask() {
        // Ticks every 10 minutes (600000 ms) after a 1-minute start delay. The real receive period
        // comes from the cabinet.receipt.time property, so most ticks only find that the period
        // has not yet passed.
        log.debug("start Scheduled receiveSystemTask");
        receiveBySystemSettings();
    }

    @Scheduled(fixedRate = 600000L, initialDelay = 90000L)
    public void receiveLkEpvvParamsTask() {
        // Ticks at the same 10-minute rate but first fires after 90 seconds, 30 seconds after the
        // system task, so the two first ticks do not coincide.
        log.debug("start Scheduled receiveLkEpvvParamsTask");
        receiveByLkEpvvConnectionParams();
    }

    /**
     * A period of 0, from a missing or non-numeric property, disables the system run. The due time
     * is moved forward before the thread starts, so a tick that comes while the thread is busy
     * sees a future due time and does nothing. The daemon calls receiveReceiptsFromLk() with no
     * connection name, which checkLkCredentials treats as the system-settings case because the
     * call then runs on a DeltaDaemon thread.
     */
    private void receiveBySystemSettings() {
        if (getReceiveTime() > 0 && isReadyForRun()) {
            log.info("Автоматический прием квитанций ЛК по системным настройкам каждые {} минут", getReceiveTime());
            setNextTimeRunsDaemon();
            log.debug("create and start new DeltaDaemon for receive receipts for system settings, next time: {}", nextRunSystemSettingsDeltaDaemon);
            DeltaDaemon deltaDaemon = new DeltaDaemon(this::receiveReceiptsFromLk);
            systemSettingsDaemon = deltaDaemon;
            deltaDaemon.start();
        }
    }

    /**
     * Only connections with a non-null receive period are loaded; one with an empty or non-numeric
     * period still gives 0 in getReceiveTime and is skipped by the next method.
     */
    private void receiveByLkEpvvConnectionParams() {
        lkEpvvConnectionSystemRepo.findAllByReceiveReceiptPeriodNotNull().forEach(this::receiveByOneLkEpvvConnectionParams);
    }

    /**
     * Starts one connection's thread when it is due. The interrupt test comes first: once a sleep
     * below was interrupted and the flag restored, every later connection in the same forEach
     * falls through without starting.
     */
    private void receiveByOneLkEpvvConnectionParams(LkEpvvConnectionParams lkEpvvConnectionParams) {

        if (!Thread.currentThread().isInterrupted() && getReceiveTime(lkEpvvConnectionParams) > 0 && isReadyForRun(lkEpvvConnectionParams)) {
            log.debug("create and start new DeltaDaemon for receive receipts for {}, next time: {}", lkEpvvConnectionParams.getName(), nextRunDaemons.get(lkEpvvConnectionParams.getName()));
            // The lambda captures the connection name, so the thread's run passes that name to
            // checkLkCredentials and loads that connection's cabinet parameters instead of the
            // system ones.
            DeltaDaemon deltaDaemon = new DeltaDaemon(() -> receiveReceiptsFromLk(lkEpvvConnectionParams.getName()));
            // The thread is stored under the name before its due time is moved and before it
            // starts, so the next tick finds it and isReadyForRun can see that it is still
            // running.
            runsDaemon.put(lkEpvvConnectionParams.getName(), deltaDaemon);
            setNextTimeRunsDaemon(lkEpvvConnectionParams);
            deltaDaemon.start();
            try {
                // The pause staggers the start of each connection's daemon by 5 seconds. An
                // interrupt is logged, the flag is kept and the remaining connections are skipped.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                log.error("receiveByOneLkEpvvConnectionParams: {}", lkEpvvConnectionParams, e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Reads the system receive period in minutes. An empty property gives 0, and so does any parse
     * failure, such as "15m" or a number beyond int range. A negative value is returned as is, and
     * the caller's > 0 test treats it as disabled too.
     */
    private int getReceiveTime() {
        String propStr = commonProperties.getProperty("cabinet.receipt.time");
        if (StringUtils.isEmpty(propStr)) {
            return 0;
        }
        int receiveTime;
        try {
            receiveTime = Integer.parseInt(propStr);
        } catch (Exception e) {
            receiveTime = 0;
        }
        return receiveTime;
    }

    /**
     * Same parsing rules as the system version, applied to the period string stored on the
     * connection.
     */
    private int getReceiveTime(LkEpvvConnectionParams lkEpvvConnectionParams) {
        String propStr = lkEpvvConnectionParams.getReceiveReceiptPeriod();
        if (StringUtils.isEmpty(propStr)) {
            return 0;
        }
        int receiveTime;
        try {
            receiveTime = Integer.parseInt(propStr);
        } catch (Exception e) {
            receiveTime = 0;
        }
        return receiveTime;
    }

    /**
     * The next due time is counted from the start of this run: now plus the period.
     */
    private void setNextTimeRunsDaemon() {
        // Example: a run starting at 10:00 with a period of 25 is next due after 10:25, so with
        // ticks at 10:10, 10:20 and 10:30 the next run starts on the 10:30 tick. With a period of
        // exactly 30 the 10:30 tick may still see it as not due by a few milliseconds, and the run
        // then waits for 10:40.
        nextRunSystemSettingsDeltaDaemon = ZonedDateTime.now().plusMinutes(getReceiveTime());
        lastRunSystemSettingsDeltaDaemon = ZonedDateTime.now();
    }

    /**
     * This follows the same rule per connection name: the next time is now plus the period.
     * Connections that share a name share these entries.
     */
    private void setNextTimeRunsDaemon(LkEpvvConnectionParams lkEpvvConnectionParams) {
        // The period is parsed again here, so a value changed since the readiness check is the one
        // that sets the due time.
        nextRunDaemons.put(lkEpvvConnectionParams.getName(), ZonedDateTime.now().plusMinutes(getReceiveTime(lkEpvvConnectionParams)));
        lastRunDaemons.put(lkEpvvConnectionParams.getName(), ZonedDateTime.now());
    }

    /**
     * A connection is ready when it has no due time yet or its due time has passed, and no thread
     * stored under its name is still alive. A connection whose due time has passed but whose
     * thread is still running gets a warning, keeps its due time and is tried again on the next
     * tick.
     */
    private boolean isReadyForRun(LkEpvvConnectionParams lkEpvvConnectionParams) {
        if (nextRunDaemons.get(lkEpvvConnectionParams.getName()) == null || nextRunDaemons.get(lkEpvvConnectionParams.getName()).isBefore(ZonedDateTime.now())) {
            DeltaDaemon deltaDaemon = runsDaemon.get(lkEpvvConnectionParams.getName());
            if (deltaDaemon != null && deltaDaemon.isAlive()) {
                log.warn("exists DeltaDaemon for {} lkEpvvConnectionParams not yet finished", lkEpvvConnectionParams.getName());
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule for the system-wide run: due, or never run, and no live system thread. Its due
     * time is likewise left alone while the old thread runs.
     */
    private boolean isReadyForRun() {
        if (nextRunSystemSettingsDeltaDaemon == null || nextRunSystemSettingsDeltaDaemon.isBefore(ZonedDateTime.now())) {
            if (systemSettingsDaemon != null && systemSettingsDaemon.isAlive()) {
                log.warn("exists DeltaDaemon for system settings LK EPVV not yet finished");
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public Result receiveReceiptsFromLk() {
        return receiveReceiptsFromLk(null);
    }

    /**
     * Opens one logged action and closes it on every return path with EXECUTED or ACTION_ERROR. A
     * failed credential check ends the run before any cabinet call. After the own receipt pass,
     * only a failure message that contains the HTTP-code text stops the run; any other failure
     * still lets the IES1/IES2 and IESs1 passes run. The result is code 0 only when all three
     * passes return 0, and the three messages are joined with "; ".
     */
    @Override
    public Result receiveReceiptsFromLk(String lkEpvvConnectionParamsName) {
        //region Логгирование действия
        long actionId = loggerAPIService.beginAction(ShellAction.SHL_RECEIVE_KVIT_LKEPVV.id(), ShellAction.getExtName(), ShellAction.getVersion());
        //endregion
        log.info("Прием и загрузка квитанций из Личного Кабинета.");

        //1. Проверка целостности параметров подключения к ЛК (адрес, логин, пароль, путь к CryptCP, сертификат)
        log.info("1. Проверка целостности параметров подключения к ЛК");
        // Checks that URL, login, password, CryptCP path and public certificate are set for the
        // chosen source before any network call.
        Result checkResult = checkLkCredentials(lkEpvvConnectionParamsName);
        if (checkResult.getResultCode() != 0) {
            log.error("Ошибка проверки параметров подключения к ЛК:{}", checkResult.getMessage());
            loggerAPIService.endAction(actionId, checkResult.getMessage(), ActionStates.ACTION_ERROR.Id());
            return checkResult;
        }
        String msg = StringUtils.isEmpty(lkEpvvConnectionParamsName) ? "Проверка целостности параметров подключения к ЛК пройдена успешно." : "Проверка целостности параметров подключения " + lkEpvvConnectionParamsName + " к ЛК пройдена успешно.";
        log.info(msg);
        loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());

        //2-3. Прием квитанций IESz, IESr1, IESr2 из Личного Кабинета
        Result getTALKReceiptsResult = receiveTALKReceipts(actionId, lkEpvvConnectionParamsName);
        // The early stop depends on the lower-cased message containing ", http код:"; a code-1
        // result worded any other way falls through to the remaining passes.
        if (getTALKReceiptsResult.getResultCode() == 1 && getTALKReceiptsResult.getMessage().toLowerCase().contains(", http код:")) {
            loggerAPIService.endAction(actionId, getTALKReceiptsResult.getMessage(), ActionStates.ACTION_ERROR.Id());
            return new Result(1, getTALKReceiptsResult.getMessage());
        }

        //4. Прием квитанций IES1, IES2
        Result getIes1Ies2Result = receiptsMPSOService.receiveIes1Ies2(actionId, lkEpvvConnectionParamsName);

        //5. Прием квитанций IESs1
        Result getIess1Result = receiptsDecartSigmaService.receiveIess1(actionId, lkEpvvConnectionParamsName);

        // The combined message is built from all three results whatever their codes, so the action
        // log shows each pass's outcome.
        msg = getTALKReceiptsResult.getMessage() + "; " + getIes1Ies2Result.getMessage() + "; " + getIess1Result.getMessage();
        if (getIes1Ies2Result.getResultCode() == 0 && getTALKReceiptsResult.getResultCode() == 0 && getIess1Result.getResultCode() == 0) {
            // Clients get the web socket notice only on full success; a partial failure ends the
            // action as an error without it.
            sendToSocket();
            loggerAPIService.endAction(actionId, msg, ActionStates.EXECUTED.Id());
            return new Result(0, msg);
        } else {
            loggerAPIService.endAction(actionId, msg, ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        }
    }

    /**
     * Delegates with a null connection name, so credentials are resolved as in
     * receiveReceiptsFromLk().
     */
    @Override
    public Result receiveTALKReceipts(long actionId) {
        return receiveTALKReceipts(actionId, null);
    }

    /**
     * Collects cabinet messages over the active routes, marks as sent the outbound packages the
     * cabinet holds as sent, then for each message matched to an outbound package by its id loads
     * every receipt that has files and is not stored yet. Failures are gathered per receipt and
     * the loop goes on, except that the third download failure in one call returns at once. No new
     * receipts gives code 0, or code 1 when errors were gathered; otherwise the result is code 1
     * only when some receipt sits in the unloadable list.
     */
    @Override
    public Result receiveTALKReceipts(long actionId, String lkEpvvConnectionParamsName) {
        log.info("Прием и загрузка квитанций ИЭСр1, ИЭСр2, ИЭСз из Личного Кабинета.");
        List<LkMessage> lkMessages;
        // Проверить очередь  IESz,  IESr1,  IESr2 на личном кабинете
        log.info("2. Сканирование ЛК отправка запроса на получение списка отправленных сообщений.");
        try {
            // A GetLkMessagesException from any route ends the pass with code 1 and its message,
            // so one failing route drops the messages already read from the others.
            lkMessages = getIESzIESr1IESr2(lkEpvvConnectionParamsName);
            String msg = String.format("Получена из ЛК информация о %d сообщениях с квитанциями.", lkMessages.size());
            log.info("Получена из ЛК информация о {} сообщениях с квитанциями.", lkMessages.size());
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());
            log.debug(lkMessages.toString());
        } catch (GetLkMessagesException e) {
            loggerAPIService.logEvent(actionId, getClass().getName(), e.getMessage(), EventStates.ACTION_ERROR.Id());
            return new Result(1, e.getMessage());
        }

        log.debug("update tpkg_out by lk messages for tpkg lk error 500: status, date send ");
        // Runs over the whole message list before any receipt is matched. Exceptions from it, such
        // as a creation date that does not parse, are not caught here.
        updateTpkgOutByLkMessages(lkMessages);

        //3. Анализ полученных сообщений и отбор писем, связанных с ранее отправленным сообщениями
        log.info("3. Анализ полученных сообщений и отбор писем, связанных с ранее отправленным сообщениями.");
        List<LkReceipt> suitableReceipts = new ArrayList<>();
        List<LkReceipt> unloadableReceipt = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // Counts download failures over this whole call; the third one ends the pass.
        int breakeCount = 0;
        for (LkMessage lkMessage : lkMessages) {
            try {
                //ищем исходящую упаковку по идентификатору сообщения
                Optional<TpkgOut> optionalTpkgOut = tpkgOutRepo.findOptionalByGuidTpkg(lkMessage.getId());
                if (optionalTpkgOut.isPresent()) {
                    //4. Проверяем, что квитанции ранее не загружались. Проверяем по Guid -> TpkgOut. -> -ищем TPKG_IN.
                    log.info("4. Проверяем, что квитанции ранее не загружались по {}", lkMessage.getId());
                    //получить списки квитанций из сообщения
                    List<LkReceipt> receipts = lkMessage.getReceipts();

                    if (receipts != null) {
                        //для каждой квитанции проверяем, что она ранее не загружалась
                        for (LkReceipt receipt : receipts) {
                            // A receipt counts as already loaded when any inbound package exists
                            // with its id together with the fixed type 3 and receive method 3.
                            List<TpkgIn> tpkgIns = tpkgInRepo.findByGuidAndTypeAndReceiveMethod(receipt.getId(), 3, 3);
                            //если ранее такая квитанция не загружалась и есть файлы
                            if (tpkgIns.isEmpty() && receipt.getFiles() != null && !receipt.getFiles().isEmpty()) {
                                log.info("Загружаем квитанцию {} (ранее не загружалась)", receipt.getId());
                                //4.5. запрашиваем скачивание файлов квитанции.
                                receipt.setGuidTpkg(lkMessage.getId());
                                // Added before processing, so this list counts attempts, not
                                // successes. A receipt rejected by a structure, status or
                                // signature check stays here but is not in unloadableReceipt, so
                                // on its own it does not make the summary code 1; its error is
                                // logged as an event.
                                suitableReceipts.add(receipt);
                                try { //получение и прием квитанции ЛК
                                    // The task comes from the matched outbound package and is
                                    // stored on the new inbound record.
                                    TpkgTaskEnum tpkgTaskEnum = TpkgTaskEnum.getById(optionalTpkgOut.get().getTaskId());
                                    TpkgIn tpkgIn = receiveTALKReceipt(tpkgTaskEnum, receipt, unloadableReceipt, lkEpvvConnectionParamsName);
                                    loggerAPIService.logEvent(actionId, getClass().getName(), String.format("Из ЛК ЕПВВ загружена квитанция %s (ранее не загружалась)", receipt.getId()), EventStates.EXECUTED.Id());
                                    log.info("Квитирование новой квитанции {}", tpkgIn);
                                    //квитирование отчетов по текущей квитанции
                                    handShakeTAReceiptsToOES(tpkgIn.getId());
                                    loggerAPIService.logEvent(actionId, getClass().getName(), String.format("Квитанция %s сквитирована", receipt.getId()), EventStates.EXECUTED.Id());
                                } catch (ReceiveTALKReceiptException e) {
                                    log.error("Error receive receipt {}:{}", receipt.getId(), e.getMessage());
                                    loggerAPIService.logEvent(actionId, getClass().getName(), String.format("Ошибка приема квитанции %s: %s.", receipt.getId(), e.getMessage()), EventStates.ACTION_ERROR.Id());
                                    errors.add(e.getMessage());
                                } catch (DownloadLKReceiptsException e) {
                                    log.error("Error download from LK receipt {}", receipt.getId(), e);
                                    loggerAPIService.logEvent(actionId, getClass().getName(), String.format("Ошибка загрузки квитанции %s: %s.", receipt.getId(), e.getMessage()), EventStates.ACTION_ERROR.Id());
                                    breakeCount++;
                                    errors.add(e.getMessage());
                                    // Example: download failures on the first, fourth and seventh
                                    // receipt raise the count to 3 and return code 1 at once,
                                    // leaving later receipts and messages unread. The message
                                    // lists the receipts gathered in unloadableReceipt so far.
                                    if (breakeCount >= 3) {
                                        return new Result(1, "Из за нескольких последовательных ошибок загрузки файлов квитанций из ЛК, загрузка квитанций остановлена: " + unloadableReceiptMessage(unloadableReceipt) + "попробуйте позже или обратитесь к системному администратору");
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Cabinet messages with no outbound package of that id in the database are
                    // skipped and logged only at debug level.
                    log.debug("Message in LK not found in DB Delta:{}", lkMessage.getId());
                }
            } catch (DuplicateKeyException e) {
                log.error("Error receive receipts for guid {}: duplicates guid in db.", lkMessage.getId());
                String errMsg = "Дублирование исходящей упаковки по guid:" + lkMessage.getId() + ".";
                loggerAPIService.logEvent(actionId, getClass().getName(), errMsg, EventStates.ACTION_ERROR.Id());
                errors.add(errMsg);
            }
        }
        // Example: five receipts tried, one failing its download and one failing the status check,
        // gives five suitable and one unloadable, so the last branch returns code 1 naming the one
        // receipt and listing both errors.
        if (suitableReceipts.isEmpty()) {
            if (!errors.isEmpty()) {
                String msg = "Во время загрузки квитанций возникли ошибки:" + String.join("; ", errors);
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                return new Result(1, msg);
            } else {
                String msg = "Новых квитанции ИЭСз, ИЭСр1, ИЭСр2 не найдено";
                log.info(msg);
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());
                return new Result(0, msg);
            }
        } else if (unloadableReceipt.isEmpty()) {
            String msg = "Все квитанции успешно обработаны.";
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());
            return new Result(0, msg);
        } else {
            String msg = "Для ранее переданных сообщений не загружены квитанции:" + unloadableReceiptMessage(unloadableReceipt) + "\nОшибки:" + String.join("; ", errors) + "Попробуйте позже или обратитесь к системному администратору.";
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        }
    }


    /**
     * Downloads one receipt into its own temporary directory, creates the inbound package record,
     * then either hands IESs1 receipts to lkService or checks the status and ESOD files here, sets
     * states and file records, verifies the signature and moves the directory into storage. Every
     * failure after the record is created leaves the record in the database with a marked state
     * and moves the directory to the broken-files area before throwing. Only download and storage
     * failures add the receipt to nonloadableReceipt.
     */
    private TpkgIn receiveTALKReceipt(TpkgTaskEnum tpkgTaskEnum, LkReceipt receipt, List<LkReceipt> nonloadableReceipt, String lkEpvvConnectionParamsName) throws ReceiveTALKReceiptException, DownloadLKReceiptsException {
        log.info("начало обработки квитанции: ");
        log.info(receipt.toString());
        //5.1 создать временную директорию.
        Path receiptTmpDir;
        try {
            log.info("5.1 создать временную директорию.");
            // The receipt id is the prefix of the temporary directory name, and that name is
            // reused as the folder name under Broken_files.
            receiptTmpDir = Files.createTempDirectory(receipt.getId());
            log.info("временная директория:{}", receiptTmpDir);
        } catch (IOException e) {
            log.error("ошибка создания временной директории:", e);
            throw new ReceiveTALKReceiptException("ошибка создания временной директории:", e);
        }

        //5.2 непосредственно загрузка файлов квитанции
        log.info("5.2 непосредственно загрузка файлов квитанции " + receipt.getId());
        try {
            // On a download failure the partial directory is deleted, and since no database record
            // exists yet nothing else has to be undone. The same exception is rethrown so the
            // caller can count it.
            downloadLKFiles(receipt, receiptTmpDir, lkEpvvConnectionParamsName);
        } catch (DownloadLKReceiptsException e) {
            log.error("Error download files of receipt {}:", receipt.getId(), e);
            MyFileUtils.deleteDirWithFilesSupressErrors(receiptTmpDir.toFile());
            nonloadableReceipt.add(receipt);
            throw e;
        }

        // The type is found before the record is created and relies on the outbound package id the
        // caller set on the receipt.
        Optional<ReceiptTypeEnum> optionalReceiptTypeEnum = identifyReceiptTypeIESs1(receipt);
        //8. Создание записи о упаковке квитанции (TPKG_IN), когда скачали все файлы
        log.info("8. Создание записи о упаковке квитанции (TPKG_IN)");
        //время статуса или время получения
        LocalDateTime statusDateTime = (receipt.getStatusTime() == null) ? LocalDateTime.now() : Instant.parse(receipt.getStatusTime()).atZone(ZonedDateTime.now().getZone()).toLocalDateTime();
        // The record is created before any content check so that each later failure has a row to
        // mark with its error code.
        TpkgIn tpkgIn = lkService.insertTpkgIn(receipt.getId(), null, null, tpkgTaskEnum, statusDateTime.atZone(ZonedDateTime.now().getZone()));


        //9. Проверка корректности состава и содержимого файлов квитанций
        log.info("9. Проверка корректности состава и содержимого файлов квитанций");

        ESODReceipt esodReceipt = null;
        //флаг true - дальнейшие проверки не нужны
        boolean stopCheck9 = false;

        log.info("9.1 Проверить наличие файлов status.xml и status.xml.sig");
        // Tested on the cabinet file list, not on disk; since the download succeeded, every listed
        // file exists locally. A missing status pair ends with error code 3.
        if (!checkStatusFileAndSigExist(receipt.getFiles())) {
            setTpkgInSructureError(tpkgIn, 3);
            moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
            throw new ReceiveTALKReceiptException("В составе квитанции отсутствует(ют) файл(ы) status.xml и/или status.xml.sig");
        }

        List<TpkgInFile> tpkgInFiles;
        // IESs1 receipts skip the status, ESOD, state and signature steps below;
        // lkService.processingIESs1 builds their file records itself.
        if (optionalReceiptTypeEnum.isPresent() && optionalReceiptTypeEnum.get().equals(ReceiptTypeEnum.IESS1)) {
            //дополнительная обработка квитанций ИЭСс1
            tpkgInFiles = lkService.processingIESs1(receipt.getGuidTpkg(), receipt.getMessage(), receipt.getFiles(), tpkgIn, receiptTmpDir);
        } else {
            //обработка прочих квитанций
            //получение статуса и даты и времени статуса из status.xml
            AtomicReference<ReceiptStatus> receiptStatus;
            // The status file name is taken as listed, in its own letter case, because the pair
            // check above matched names ignoring case.
            Path statusXml = Path.of(receiptTmpDir.toString(), lkService.getStatusXmlFileName(receipt.getFiles()));
            log.debug("Path status.xml:{}", statusXml);

            log.info("9.2\tВ содержимом файла status.xml проверить наличие тэга со статусом");
            try {
                // The tag test is a plain substring search on the file text, so the namespace
                // prefix in the text picks the JAXB class; a file using another prefix for the
                // same element falls into the unknown-status branch with error code 4.
                String xmlString = Files.readString(statusXml);
                log.info("Содержимое файла status.xml:");
                log.info(xmlString);
                if (xmlString.contains("<igr:status>")) {
                    log.info("найден тэг <igr:status>, разбор status.xml");
                    receiptStatus = new AtomicReference<>(unmarshallingReceiptStatusIgr(statusXml));
                    log.info("receiptStatus:{}", receiptStatus);
                    // With the igr prefix, delivered, processing and error go on to the
                    // ESODReceipt checks; registered and rejected end the checks; any other status
                    // ends with error code 4.
                    if (receiptStatus.get().getStatus().equals("delivered") || receiptStatus.get().getStatus().equals("processing") || receiptStatus.get().getStatus().equals("error")) {
                        //основная ветка, продолжим проверку
                    } else if (receiptStatus.get().getStatus().equals("registered") || receiptStatus.get().getStatus().equals("rejected")) {
                        log.info("9.3.0 Проверить наличие файлов IESr2Protocol.xml и IESr2Protocol.xml.sig (для статуса rejected) ");
                        // A rejected status also needs the IESr2Protocol.xml pair in the list,
                        // otherwise the receipt ends with error code 5.
                        if (receiptStatus.get().getStatus().equals("rejected") && !checkIESr2ProtocolReceiptFileAndSigExist(receipt.getFiles())) {
                            setTpkgInSructureError(tpkgIn, 5);
                            moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                            throw new ReceiveTALKReceiptException("Отсутствует файл(ы) ESODReceipt.xml и/или ESODReceipt.xml.sig");
                        }
                        //для статуса квитанции registered установлена регистрационный номер, записываем его в упаковку
                        if (receiptStatus.get().getStatus().equals("registered") && receiptStatus.get().getRegNum() != null) {
                            setTpkgOutRegNum(receipt, receiptStatus.get().getRegNum());
                        }
                        //дальнейшая проверка не требуется
                        stopCheck9 = true;
                    } else {
                        setTpkgInSructureError(tpkgIn, 4);
                        moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                        throw new ReceiveTALKReceiptException("Невозможно идентифицировать статус из файла status.xml");
                    }
                } else if (xmlString.contains("<ns2:status>")) {
                    log.info("найдет тэг <ns2:status>, разбор status.xml");
                    receiptStatus = new AtomicReference<>(unmarshallingReceiptStatusNs2(statusXml));
                    log.info("receiptStatus:{}", receiptStatus);
                    // With the ns2 prefix only registered and rejected are accepted, and both end
                    // the checks; delivered, processing, error or any other status ends with error
                    // code 4.
                    if (receiptStatus.get().getStatus().equals("registered") || receiptStatus.get().getStatus().equals("rejected")) {
                        //если статус от ЛК "зарегистрирован" или "отклонён", то дальнейшая проверка не нужна
                        stopCheck9 = true;
                    } else {
                        setTpkgInSructureError(tpkgIn, 4);
                        moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                        throw new ReceiveTALKReceiptException("Невозможно идентифицировать статус из файла status.xml");
                    }
                } else {
                    log.error("не найдет подходящий тэг статус");
                    setTpkgInSructureError(tpkgIn, 4);
                    moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                    throw new ReceiveTALKReceiptException("Невозможно идентифицировать статус из файла status.xml");
                }
            } catch (IOException | JAXBException e) {
                log.error("ошибка чтения/разбора файла status.xml:", e);
                setTpkgInSructureError(tpkgIn, 4);
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("Невозможно идентифицировать статус из файла status.xml");
            }

            //проверка ESODReceipt.xml, если проверка не остановлена
            if (!stopCheck9) {
                log.info("9.3 Проверить наличие файлов ESODReceipt.xml и ESODReceipt.xml.sig");
                if (!checkEsodReceiptFileAndSigExist(receipt.getFiles())) {
                    setTpkgInSructureError(tpkgIn, 5);
                    moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                    throw new ReceiveTALKReceiptException("Отсутствует файл(ы) ESODReceipt.xml и/или ESODReceipt.xml.sig");
                }

                //код результата проверяется только для статуса error
                if (!receiptStatus.get().getStatus().equals("error")) {
                    stopCheck9 = true;
                }

                try {
                    // Picks the listed name that equals ESODReceipt.xml ignoring case, so the file
                    // is read under the letter case it was saved with.
                    Path eSODReceiptXml = Path.of(receiptTmpDir.toString(), receipt.getFiles().stream().map(LkFile::getName).filter(name -> name.equalsIgnoreCase("ESODReceipt.xml")).findFirst().orElse("ESODReceipt.xml"));
                    esodReceipt = unmarshallingESODReceipt(eSODReceiptXml);
                } catch (JAXBException e) {
                    log.error("ошибка чтения/разбора файла ESODReceipt.xml");
                    e.printStackTrace();
                    setTpkgInSructureError(tpkgIn, 6);
                    moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                    throw new ReceiveTALKReceiptException("Невозможно идентифицировать код результата из файла ESODReceipt.xml");
                }

                //для статуса error проверяем код результата
                if (!stopCheck9) {
                    log.info("9.4 В содержимом файла ESODReceipt.xml проверить наличие тэга код результата <props:ResultCode> а, так же формат его значения – 4 цифры");
                    // Example: a result code of "0123" passes; "123", "A123" or a missing header
                    // or acknowledgement block ends with error code 6.
                    if (esodReceipt == null
                            || esodReceipt.getHeader() == null
                            || esodReceipt.getHeader().getAcknowledgementInfo() == null
                            || esodReceipt.getHeader().getAcknowledgementInfo().getResultCode() == null
                            || !esodReceipt.getHeader().getAcknowledgementInfo().getResultCode().matches("\\d{4}")) {
                        log.error("ошибка чтения/разбора файла ESODReceipt.xml");
                        setTpkgInSructureError(tpkgIn, 6);
                        moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                        throw new ReceiveTALKReceiptException("Невозможно идентифицировать код результата из файла ESODReceipt.xml");
                    }
                }
            }

            // The package state is set before the file records are created because addTpkgInFiles
            // derives each record's receipt type from the package's state id.
            setTpkgInState(tpkgIn, receiptStatus.get(), esodReceipt);
            tpkgInFiles = addTpkgInFiles(receipt, tpkgIn);

            //для статуса квитанции rejected без времени в status.xml берется время статуса из списка квитанций ЛК
            if (receiptStatus.get() != null && receiptStatus.get().getStatus().equals("rejected") && receiptStatus.get().getDateTime() == null && receipt.getStatusTime() != null && !receipt.getStatusTime().isEmpty()) {
                receiptStatus.get().setDateTime(Instant.parse(receipt.getStatusTime()));
            }

            // Without a status time the file records get state 1 and the directory moves to broken
            // files; the package keeps the state set above.
            if (receiptStatus.get() == null || receiptStatus.get().getDateTime() == null) {
                //помечаем файлы квитанции, если дата статуса не определена
                lkService.updateFilesStateId(tpkgInFiles, 1);
                //перенос принимаемой квитанции в директорию некорректных квитанций
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("Статус или дата статуса не определены");
            }

            //11.2.	проверка ЭП
            if (!lkService.checkSigMainFile(receipt.getFiles(), receiptTmpDir)) {
                log.debug("SKZI error");
                setTpkgInState(tpkgIn, TpkgInStateEnum.SKZI_ERROR.getId());
                //помечаем в базе файлы квитанции как не верная ЭП
                lkService.updateFilesStateId(tpkgInFiles, 4);
                //перенос принимаемой квитанции в директорию некорректных квитанций
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("Ошибка проверки подписи файла квитанции");
            }

            //12.	Обновление записей о файлах квитанции (TPKG_IN_FILE)
            updateTpkgInFiles(receipt, receiptStatus.get(), esodReceipt, tpkgInFiles);
        }

        //14.	Формирование иерархии каталогов хранения.
        try { //сохранение выгруженной квитанции в директорию хранения.
            // Both branches end here. A storage failure adds the receipt to the unloadable list,
            // unlike the content failures above, and so turns the pass summary into code 1.
            lkService.saveReceiptTmpDirToStoreDir(receiptTmpDir, tpkgIn, tpkgInFiles);
            return tpkgIn;
        } catch (TpkgInException e) {
            nonloadableReceipt.add(receipt);
            throw new ReceiveTALKReceiptException("Ошибка переноса временной директории в директорию хранения квитанции");
        }
    }

    /**
     * Returns the first listed name, in its original case, that starts with "protocol-" and ends
     * with ".html" ignoring case, or an empty Optional when none does.
     */
    private Optional<String> getProtocolFileName(LkReceipt receipt) {
        AtomicReference<Optional<String>> result = null;
        for (LkFile lkFile : receipt.getFiles()) {
            String fileName = lkFile.getName().toLowerCase();
            if (fileName.startsWith("protocol-") && fileName.endsWith(".html")) {
                return Optional.of(lkFile.getName());
            }
        }
        return Optional.empty();
    }

    /**
     * A receipt is IESs1 only when its outbound package has a route, its task is CONVEYOR and its
     * list holds status.xml together with either an HTML file whose name starts with "protocol" or
     * no ESODReceipt.xml. Example: a CONVEYOR package whose receipt lists status.xml,
     * status.xml.sig and protocol1.html is IESs1; one listing status.xml and ESODReceipt.xml with
     * no protocol file is not. Every other case gives an empty Optional and the standard checks.
     */
    private Optional<ReceiptTypeEnum> identifyReceiptTypeIESs1(LkReceipt receipt) {
        //поиск по исходящей упаковке -> route
        TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkg(receipt.getGuidTpkg());
        String route = tpkgOut.getPcRoute();
        if (StringUtils.isEmpty(route)) {
            return Optional.empty();
        }
        TpkgTaskEnum tpkgTaskEnum = TpkgTaskEnum.getById(tpkgOut.getTaskId());

        // Names are lower-cased once so that the tests below compare without regard to case.
        List<String> fileNames = new ArrayList<>();
        for (LkFile file : receipt.getFiles()) {
            fileNames.add(file.getName().toLowerCase());
        }

        AtomicBoolean haveProtocolFile = new AtomicBoolean(fileNames.stream().anyMatch(fileName -> fileName.startsWith("protocol") && fileName.endsWith(".html")));
        AtomicBoolean haveStatusFile = new AtomicBoolean(fileNames.contains("status.xml"));
        AtomicBoolean haveEsodReceiptFile = new AtomicBoolean(fileNames.contains("esodreceipt.xml"));

        fileNames.forEach(fileName -> {
            if (fileName.startsWith("protocol") && fileName.endsWith(".html")) {
                haveProtocolFile.set(true);
            }
        });

        if (Objects.equals(tpkgTaskEnum, TpkgTaskEnum.CONVEYOR) && haveStatusFile.get() && haveProtocolFile.get()) {
            return Optional.of(ReceiptTypeEnum.IESS1);
        } else if (Objects.equals(tpkgTaskEnum, TpkgTaskEnum.CONVEYOR) && haveStatusFile.get() && !haveEsodReceiptFile.get()) {
            return Optional.of(ReceiptTypeEnum.IESS1);
        }

        return Optional.empty();
    }

    /**
     * For cabinet messages whose ids belong to outbound packages still in FORMED state and dated
     * within the last delta.lk.timeoutreceips days, marks each package and its files as sent,
     * using the message creation time as the send time. This brings packages in line with what the
     * cabinet shows when it holds a message as sent that this system still has as formed.
     */
    private void updateTpkgOutByLkMessages(List<LkMessage> lkMessages) {
        log.info("start correction TpkgOut state (FORMED) by LK message to SENDED because LK error 500");

        ZonedDateTime minZonedDateTime = ZonedDateTime.now().minusDays(configProperties.getLkTimeoutReceips());
        log.info("correction TpkgOut state min config DateTime computed from delta.lk.timeoutreceips:{}", minZonedDateTime);

        List<String> guids = tpkgOutRepo.getGuidsByStateIdAfter(TpkgOutStateEnum.FORMED.getId(), minZonedDateTime.toLocalDateTime());

        for (LkMessage lkMessage : lkMessages) {
            // Draft messages in the cabinet were not sent, so their packages stay formed.
            if (guids.contains(lkMessage.getId()) && !lkMessage.getStatus().equalsIgnoreCase("draft")) {
                log.warn("В ЛК найдено сообщение отправленное в ЛК, но в Дельта статус Сформировано:{}", lkMessage.getId());
                TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkg(lkMessage.getId());
                String dateTimeSend = lkMessage.getCreationDate();
                // The creation date must carry an offset or zone for ZonedDateTime.parse. It is
                // moved to the server zone so the stored local time matches other local
                // timestamps; for example 10:00Z on a UTC+3 server is stored as 13:00.
                ZonedDateTime zonedDateTime = ZonedDateTime.parse(dateTimeSend);
                zonedDateTime = zonedDateTime.withZoneSameInstant(minZonedDateTime.getZone());
                personalCabinetService.updateSendedTpkgOutAndFiles(tpkgOut, zonedDateTime.toLocalDateTime());
            }
        }
        log.info("end correction TpkgOut state");
    }

    /**
     * Returns the listed status.xml name in its own letter case; a null receipt, an empty list or
     * no match falls back to the lower-case name.
     */
    private String getStatusXmlFileName(LkReceipt receipt) {
        if (receipt == null || receipt.getFiles() == null || receipt.getFiles().isEmpty()) {
            return "status.xml";
        }
        for (LkFile lkFile : receipt.getFiles()) {
            if (lkFile != null && lkFile.getName() != null && lkFile.getName().equalsIgnoreCase("status.xml")) {
                return lkFile.getName();
            }
        }
        return "status.xml";
    }

    private void sendToSocket() {
        webSocketService.sendMessage(RECEIPT_SOCKET_MSG);
    }

    /**
     * Writes the registration number to every outbound package row matched by the receipt's
     * outbound package id.
     */
    private void setTpkgOutRegNum(LkReceipt receipt, String regNum) {
        //запись регистрационного номера пришедшей вместе с квитанцией"регистрация" в Delt_tpkg_out
        tpkgOutRepo.setTpkgOutRegNumByGUIDTpkg(receipt.getGuidTpkg(), regNum);
    }

    /**
     * Matches a stored inbound package against outgoing report files. The package must have at
     * least one file record, since the first one is read without a check. Reports linked to that
     * file's guid that have no answering inbound file yet get a status change and a mail notice,
     * and then outbound package states are updated from all the reports found.
     */
    @Override
    public void handShakeTAReceiptsToOES(Integer tpkgInId) {

        log.info("Начало квитирования");
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInId);
        log.info("Проверка");
        log.info(tpkgIn.toString());

        //находим все файлы упаковки по её идентификатору
        List<TpkgInFile> currentKvitList = tpkgInFileRepo.findByTpkgInId(tpkgInId);
        //берем первый файл упаковки
        TpkgInFile currentKvit = currentKvitList.get(0);
        log.info("Квитанция");
        log.info(currentKvit.toString());
        //находим отчеты, связанные с guid квитанции
        List<TpkgOutFile> reports = tpkgOutFileRepo.getReportToGuid(currentKvit.getGuid());
        log.debug(reports.toString());
        if (reports.isEmpty()) {
            log.info("Отчетов связанных с квитанцией " + reports.size());
        } else {
            //проходимся по всем файлам Delt_tpkg_out_file
            for (TpkgOutFile report : reports) {
                //находим ответные квитанции для каждого файла

                List<TpkgInFile> tickets = tpkgInFileRepo.getInFilesByGuidAndGuidTpkgAndDateCreate(report.getGuid(), currentKvit.getGuidTpkg(), currentKvit.getDateCreate());
                log.info("Найдено отчетов - " + tickets.size());
                //если не нашли
                if (tickets.isEmpty()) {
                    //меняем статус отчета и отправляем уведомление
                    lkService.changeStatus(currentKvit, report);
                    massMailNotificationService.notifyTpkgOutFile(report, currentKvit);
                }
            }
        }
        //обновление статусов исходящих упаковок по найденным отчетам
        transportPackageOutService.setTpkgOutsStateByTpkgOutFiles(reports, currentKvit);
    }

    /**
     * Fills the first record with the cabinet file id, the outbound package id, the status time
     * and a result code, then gives every record, the first included, file state 3. Delivered,
     * processing and registered give "0000", rejected gives "1000", error takes the ESOD result
     * code, and any other status leaves the code null. Example: status error with ESOD code "2101"
     * stores "2101" and the description ApplicationA.getDescriptionByCode returns for that code
     * and the ESOD result text.
     */
    private void updateTpkgInFiles(LkReceipt receipt, ReceiptStatus receiptStatus, ESODReceipt esodReceipt, List<TpkgInFile> tpkgInFiles) {
        if (tpkgInFiles != null && !tpkgInFiles.isEmpty()) {
            TpkgInFile mainTpkgInFile = tpkgInFiles.get(0);
            // The lookup ignores case and needs the first record's name, set by addTpkgInFiles, to
            // be in the cabinet list; an absent name makes get() throw.
            LkFile lkFileMain = receipt.getFiles().stream().filter(file -> file.getName().equalsIgnoreCase(mainTpkgInFile.getFileName())).findAny().get();
            mainTpkgInFile.setGuid(lkFileMain.getId());
            mainTpkgInFile.setGuidTpkg(receipt.getGuidTpkg());
            // The caller has already ensured that the status time is set, so the conversion to
            // local time cannot meet a null here.
            mainTpkgInFile.setDateCreate(receiptStatus.getDateTime().atZone(ZonedDateTime.now().getZone()).toLocalDateTime()); //здесь желательно бы лучше дату создания квитанции
            String codeResult = null;
            //для статусов delivered, processing, registered из status.xml - код успешного результата
            if (receiptStatus.getStatus().equals("delivered") || receiptStatus.getStatus().equals("processing") || receiptStatus.getStatus().equals("registered")) {
                codeResult = "0000";
            } else if (receiptStatus.getStatus().equals("rejected")) {
                //статус отклонен
                codeResult = "1000";
            } else if (receiptStatus.getStatus().equals("error") && esodReceipt != null && esodReceipt.getHeader() != null && esodReceipt.getHeader().getAcknowledgementInfo() != null) {
                codeResult = esodReceipt.getHeader().getAcknowledgementInfo().getResultCode();
            }
            mainTpkgInFile.setCodeResult(codeResult);
            String resultText = null;
            if (esodReceipt != null && esodReceipt.getHeader() != null && esodReceipt.getHeader().getAcknowledgementInfo() != null) {
                resultText = esodReceipt.getHeader().getAcknowledgementInfo().getResultText();

            }
            mainTpkgInFile.setResult(ApplicationA.getDescriptionByCode(codeResult, resultText));
            tpkgInFileRepo.update(mainTpkgInFile);
            // The first record is written twice: once with its result fields above and again here
            // with the state.
            for (TpkgInFile tpkgInFile : tpkgInFiles) {
                tpkgInFile.setStateId(3);
                tpkgInFileRepo.update(tpkgInFile);
            }
        }
    }

    /**
     * Creates file records according to which signed pair is listed: the ESODReceipt pair first,
     * otherwise the IESr2Protocol pair, otherwise only status.xml. In every branch the first
     * record carries the receipt type derived from the package state, and each record's id comes
     * from its insert.
     */
    private List<TpkgInFile> addTpkgInFiles(LkReceipt receipt, TpkgIn tpkgIn) {
        List<TpkgInFile> tpkgInFiles = new ArrayList<>();
        if (checkEsodReceiptFileAndSigExist(receipt.getFiles())) {
            TpkgInFile tpkgInFileESOD = TpkgInFile.builder().tpkgId(tpkgIn.getId()).fileName("ESODReceipt.xml").receiptTypeId(decodeStateIdtoTypeId(tpkgIn.getStateId())).build();
            tpkgInFileESOD.setId(tpkgInFileRepo.insert(tpkgInFileESOD));
            tpkgInFiles.add(tpkgInFileESOD);

            // The status.xml record gets no receipt type when it follows an ESOD or IESr2 record.
            TpkgInFile tpkgInFileStatus = TpkgInFile.builder().tpkgId(tpkgIn.getId()).fileName(getStatusXmlFileName(receipt)).build();
            tpkgInFileStatus.setId(tpkgInFileRepo.insert(tpkgInFileStatus));
            tpkgInFiles.add(tpkgInFileStatus);
        } else if (checkIESr2ProtocolReceiptFileAndSigExist(receipt.getFiles())) {
            TpkgInFile tpkgInFileESOD = TpkgInFile.builder().tpkgId(tpkgIn.getId()).fileName("IESr2Protocol.xml").receiptTypeId(decodeStateIdtoTypeId(tpkgIn.getStateId())).build();
            tpkgInFileESOD.setId(tpkgInFileRepo.insert(tpkgInFileESOD));
            tpkgInFiles.add(tpkgInFileESOD);

            TpkgInFile tpkgInFileStatus = TpkgInFile.builder().tpkgId(tpkgIn.getId()).fileName(getStatusXmlFileName(receipt)).build();
            tpkgInFileStatus.setId(tpkgInFileRepo.insert(tpkgInFileStatus));
            tpkgInFiles.add(tpkgInFileStatus);
        } else {
            TpkgInFile tpkgInFileStatus = TpkgInFile.builder().tpkgId(tpkgIn.getId()).fileName(getStatusXmlFileName(receipt)).receiptTypeId(decodeStateIdtoTypeId(tpkgIn.getStateId())).build();
            tpkgInFileStatus.setId(tpkgInFileRepo.insert(tpkgInFileStatus));
            tpkgInFiles.add(tpkgInFileStatus);
        }
        return tpkgInFiles;
    }

    /**
     * Example: package state 6 gives type 4 and state 8 gives type 6. The state id must be
     * non-null, since unboxing null throws.
     */
    private Integer decodeStateIdtoTypeId(Integer stateId) {
        //тип квитанции получается из статуса упаковки смещением на 2
        return stateId - 2;
    }

    /**
     * Sets package state 1 with the given processing error code; the callers here pass 3 for a
     * missing status pair, 4 for an unreadable or unknown status, 5 for a missing ESOD or IESr2
     * pair and 6 for a missing or malformed result code.
     */
    private void setTpkgInSructureError(TpkgIn tpkgIn, int procErr) {
        log.info("шаг 10. обновление записи БД об упаковке обратных квитанций ");
        tpkgIn.setStateId(1);
        tpkgIn.setProcErrId(procErr);
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * Used here only to set SKZI_ERROR after a failed signature check.
     */
    private void setTpkgInState(TpkgIn tpkgIn, Integer stateId) {
        log.info("установка статуса записи БД об упаковке обратных квитанций {}", stateId);
        tpkgIn.setStateId(stateId);
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * Registered and rejected give state 8, delivered 6 and processing 7. For error the first
     * character of the ESOD result code decides: 0 or 1 gives 6, and 2 to 9 gives 7. A null
     * status, a missing result code, any other first character or any other status leaves the
     * state unchanged. Example: error with code "0000" becomes 6, and with "4010" becomes 7.
     */
    private void setTpkgInState(TpkgIn tpkgIn, ReceiptStatus receiptStatus, ESODReceipt esodReceipt) {
        log.info("шаг 11. обновление записи БД об упаковке обратных квитанций ");
        if (receiptStatus == null || receiptStatus.getStatus() == null) {
            return;
        }
        if (receiptStatus.getStatus().equals("registered") || receiptStatus.getStatus().equals("rejected")) {
            //статус 8 - регистрация
            tpkgIn.setStateId(8);
            tpkgInRepo.update(tpkgIn);
            return;
        } else if (receiptStatus.getStatus().equals("delivered")) {
            //статус 6 - доставлен
            tpkgIn.setStateId(6);
            tpkgInRepo.update(tpkgIn);
            return;
        } else if (receiptStatus.getStatus().equals("processing")) {
            //статус 7 - в обработке
            tpkgIn.setStateId(7);
            tpkgInRepo.update(tpkgIn);
            return;
        }

        if (esodReceipt == null
                || esodReceipt.getHeader() == null
                || esodReceipt.getHeader().getAcknowledgementInfo() == null
                || esodReceipt.getHeader().getAcknowledgementInfo().getResultCode() == null) {
            //без кода результата статус не меняем
            return;
        }
        String resultCode = esodReceipt.getHeader().getAcknowledgementInfo().getResultCode();
        if (receiptStatus.getStatus().equals("error")) {
            if (resultCode.startsWith("1") || resultCode.startsWith("0")) {
                //статус 6 - доставлен
                tpkgIn.setStateId(6);
                tpkgInRepo.update(tpkgIn);
                return;
            }
            //коды ошибок 2х, 3х, 4х, 5х, 6х, 7х, 8х, 9х - статус 7 - в обработке
            if (resultCode.startsWith("2")
                    || resultCode.startsWith("3")
                    || resultCode.startsWith("4")
                    || resultCode.startsWith("5")
                    || resultCode.startsWith("6")
                    || resultCode.startsWith("7")
                    || resultCode.startsWith("8")
                    || resultCode.startsWith("9")) {
                //статус 7 - в обработке
                tpkgIn.setStateId(7);
                tpkgInRepo.update(tpkgIn);
            }
        }
    }

    /**
     * Numbers the receipts from 1 in list order, each entry giving the outbound package id and the
     * receipt id and ending with ", ".
     */
    private String unloadableReceiptMessage(List<LkReceipt> unloadableReceipt) {
        StringBuilder message = new StringBuilder();
        int counter = 0;
        message.append("[");
        for (LkReceipt lkReceipt : unloadableReceipt) {
            counter++;
            message.append("[" + counter + "].[" + lkReceipt.getGuidTpkg() + "] квитанций [" + lkReceipt.getId() + "], ");
        }
        return message.toString();
    }

    /**
     * Moves the temporary directory under the storage path to Receipt/TA/Broken_files/<temp dir
     * name> and records that relative path on the package, always with ESODReceipt.xml as file
     * name whatever files the receipt has. A failed move is only logged, and the package is still
     * updated to point at the broken-files path.
     */
    private void moveReceiptTmpDirToBrokenDir(Path receiptTmpDir, TpkgIn tpkgIn) {
        String receiptDirName = receiptTmpDir.getFileName().toString();
        Path brokenDirPath = Path.of(appSettingsService.getStoragePath().toString(), "Receipt", "TA", "Broken_files", receiptDirName);
        try {
            MyFileUtils.moveDir(receiptTmpDir, brokenDirPath);
        } catch (Exception e) {
            log.error("Ошибка при перемещении файла входящей квитанции в директорию хранения некорректных квитанций", e);
        }
        tpkgIn.setDirName(Path.of("Receipt", "TA", "Broken_files", receiptDirName).toString());
        tpkgIn.setFileName("ESODReceipt.xml");
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * Each listed name is resolved inside the normalized temporary directory. A name that leaves
     * it after normalization, such as one with ".." segments or an absolute path, or that resolves
     * to the directory itself, such as ".", is refused before anything is downloaded. The first
     * failing file aborts the whole receipt, and files already written are left for the caller to
     * delete.
     */
    private boolean downloadLKFiles(LkReceipt receipt, Path receiptTmpDir, String lkEpvvConnectionParamsName) throws DownloadLKReceiptsException {
        if (receipt.getFiles() != null && !receipt.getFiles().isEmpty()) {
            Path baseDir = receiptTmpDir.toAbsolutePath().normalize();
            for (LkFile lkFile : receipt.getFiles()) {
                Path downloadedFile = baseDir.resolve(lkFile.getName()).normalize();
                if (!downloadedFile.startsWith(baseDir) || downloadedFile.equals(baseDir)) {
                    String errMsg = "Недопустимое имя файла " + lkFile.getName() + " с идентификатором: " + lkFile.getId() + ", идентификатор квитанции = " + receipt.getId();
                    log.warn(errMsg);
                    throw new DownloadLKReceiptsException(errMsg);
                }
                try {
                    personalCabinetService.getReceiptFile(receipt.getGuidTpkg(), receipt.getId(), lkFile.getId(), downloadedFile.toFile(), lkEpvvConnectionParamsName);
                    // The local length must equal the listed size. Example: a listed size of 1024
                    // and a 1000-byte file fail even though the download call itself succeeded.
                    if (lkFile.getSize() != downloadedFile.toFile().length()) {
                        log.warn("Фактический размер файла " + lkFile.getName() + " не совпадает с указанным в списке квитанции");
                        throw new DownloadLKReceiptsException("Фактический размер файла " + lkFile.getName() + " не совпадает с указанным в списке квитанции");
                    }
                } catch (GetReceiptFileException e) {
                    String errMsg = "Ошибка при скачивании файла " + lkFile.getName() + " с идентификатором: " + lkFile.getId() + ", идентификатор квитанции = " + receipt.getId();
                    log.warn(errMsg);
                    throw new DownloadLKReceiptsException(errMsg, e);
                }
            }
            return true;
        } else {
            log.error("empty filelist of receipt {}", receipt.getId());
            throw new DownloadLKReceiptsException("Список файлов квитанции " + receipt.getId() + " пуст.");
        }
    }

    /**
     * Both names must be listed, compared ignoring case; a null or empty list gives false.
     */
    private boolean checkStatusFileAndSigExist(List<LkFile> files) {
        if (files != null && !files.isEmpty()) {
            boolean hasStatusXml = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("status.xml"));
            boolean hasStatusXmlSig = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("status.xml.sig"));
            if (!hasStatusXml || !hasStatusXmlSig) {
                log.info("Отсутствует файл(ы) status.xml и/или status.xml.sig");
                return false;
            } else {
                return true;
            }
        } else {
            log.info("Список файлов пуст.");
            return false;
        }
    }

    /**
     * Same rule for the ESODReceipt.xml pair.
     */
    private boolean checkEsodReceiptFileAndSigExist(List<LkFile> files) {
        if (files != null && !files.isEmpty()) {
            boolean hasStatusXml = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("ESODReceipt.xml"));
            boolean hasStatusXmlSig = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("ESODReceipt.xml.sig"));
            if (!hasStatusXml || !hasStatusXmlSig) {
                log.info("Отсутствует файл(ы) ESODReceipt.xml и/или ESODReceipt.xml.sig");
                return false;
            } else {
                return true;
            }
        } else {
            log.info("Список файлов пуст.");
            return false;
        }
    }

    /**
     * Same rule for the IESr2Protocol.xml pair, which rejected igr receipts need.
     */
    private boolean checkIESr2ProtocolReceiptFileAndSigExist(List<LkFile> files) {
        if (files != null && !files.isEmpty()) {
            boolean hasStatusXml = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("IESr2Protocol.xml"));
            boolean hasStatusXmlSig = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("IESr2Protocol.xml.sig"));
            if (!hasStatusXml || !hasStatusXmlSig) {
                log.info("Отсутствует файл(ы) IESr2Protocol.xml и/или IESr2Protocol.xml.sig");
                return false;
            } else {
                return true;
            }
        } else {
            log.info("Список файлов пуст.");
            return false;
        }
    }

    /**
     * Queries the cabinet once for each route with packages sent within the last
     * delta.lk.timeoutreceips days, starting from that route's earliest send time, and joins all
     * the message lists. Messages returned for more than one route are not merged, and an empty
     * route list gives an empty list with a warning.
     */
    private List<LkMessage> getIESzIESr1IESr2(String lkEpvvConnectionParamsName) throws GetLkMessagesException {
        log.info("start get lk messages for lk receipts (IESr1, IESr2, IESz)...");

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        ZonedDateTime minZonedDateTime = ZonedDateTime.now().minusDays(configProperties.getLkTimeoutReceips());
        log.info("min config DateTime computed from delta.lk.timeoutreceips:{}", minZonedDateTime);
        List<PCRoutes> pcRoutes = pcRoutesRepository.findPCRoutesByTpkgOutSended(minZonedDateTime.toLocalDateTime());
        List<LkMessage> messages = new ArrayList<>();
        for (PCRoutes pcRoute : pcRoutes) {
            //минимальная дата отправки упаковок по данному маршруту
            Optional<LocalDateTime> minDateTime = pcRoutesRepository.getMinDateTpkgOutSended(minZonedDateTime.toLocalDateTime(), pcRoute.getRouteOut());
            log.info("route:{}, min date time:{}", pcRoute.getRouteOut(), minDateTime);
            if (minDateTime.isPresent()) {
                // The earliest send time is stored in server local time and is converted here to
                // UTC. Example: 12:00 on a UTC+3 server becomes 09:00 UTC, and 08:00 is sent,
                // formatted with no zone as yyyy-MM-dd'T'HH:mm:ss.
                ZonedDateTime zonedDateTime = ZonedDateTime.of(minDateTime.get(), ZoneId.systemDefault());
                Instant instant = zonedDateTime.toInstant();
                LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
                //дата запроса передается в UTC с запасом в 1 час
                localDateTime = localDateTime.minusHours(1);
                messages.addAll(personalCabinetService.getMessages(pcRoute.getRouteOut(), dtf.format(localDateTime), lkEpvvConnectionParamsName));
            }
        }

        if (pcRoutes.isEmpty()) {
            log.warn("no routes for sended packages w OES found: OES status or date not in range");
        } else {
            log.info("list size lk messages for lk receipts (IESr1, IESr2, IESz):{}", messages.size());
        }

        return messages;
    }

    /**
     * Builds a new JAXBContext on every call and unmarshals straight from the file; the result is
     * cast to the igr status class.
     */
    public static ReceiptStatusIgr unmarshallingReceiptStatusIgr(Path filePath) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(ReceiptStatusIgr.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        return (ReceiptStatusIgr) unmarshaller.unmarshal(filePath.toFile());
    }

    /**
     * Same steps for the ns2 variant of status.xml.
     */
    public static ReceiptStatusNs2 unmarshallingReceiptStatusNs2(Path filePath) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(ReceiptStatusNs2.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        return (ReceiptStatusNs2) unmarshaller.unmarshal(filePath.toFile());
    }

    /**
     * Same steps for ESODReceipt.xml; parse errors reach the caller as JAXBException and become
     * error code 6 there.
     */
    public static ESODReceipt unmarshallingESODReceipt(Path filePath) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(ESODReceipt.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        return (ESODReceipt) unmarshaller.unmarshal(filePath.toFile());
    }

    /**
     * On a DeltaDaemon thread with no connection name, the credentials come from the system
     * properties cabinet.host, cabinet.login, cabinet.password and cabinet.cryptcp; in every other
     * case they come from the profile service for the name. All four fields are then checked,
     * along with a public certificate file, and every missing item is named in one message.
     * Example: an empty login and no certificate give a message naming both the user and the
     * certificate.
     */
    private Result checkLkCredentials(String lkEpvvConnectionParamsName) {
        log.info("start checkLkCredentials...");
        CabinetDto cabinetDto;
        if (Thread.currentThread() instanceof DeltaDaemon && StringUtils.isEmpty(lkEpvvConnectionParamsName)) {
            cabinetDto = new CabinetDto();
            cabinetDto.setUrl(commonProperties.getProperty("cabinet.host"));
            cabinetDto.setLogin(commonProperties.getProperty("cabinet.login"));
            cabinetDto.setPassword(commonProperties.getProperty("cabinet.password"));
            cabinetDto.setCryptcp(commonProperties.getProperty("cabinet.cryptcp"));
        } else {
            Result paramsResult = profileDBService.getCabinetParamsOrOrganizationOrCommon(lkEpvvConnectionParamsName);
            if (paramsResult.getResultCode() == 0) {
                // The profile result's data is used as a CabinetDto only when its code is 0;
                // otherwise its message is returned with code 1.
                cabinetDto = (CabinetDto) paramsResult.getData();
            } else {
                log.debug("Check Lk credentials... getCabinetParamsOrCommon:{}", paramsResult.getMessage());
                return new Result(1, paramsResult.getMessage());
            }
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
        // The certificate check is the same for every connection name and for the system settings.
        if (!profileDBService.isPublicCertFileSet()) {
            hasAllParams = false;
            errorMsg += "Публичный сертификат, ";
        }
        if (!hasAllParams) {
            errorMsg = errorMsg + " не заполнены, перейдите в Управление - Профиль - Настройки каналов связи и заполните разделы Личный кабинет и Сертификаты (если раздел Личный кабинет в профиле не заполнен, то используются данные из Управление - Профиль - Настройки приложения - Системные)";
            log.debug("Check Lk credentials... getCabinetParamsOrCommon:{}", errorMsg);
            return new Result(1, errorMsg);
        }
        log.info("success checkLkCredentials");
        return new Result(0);
    }
}
