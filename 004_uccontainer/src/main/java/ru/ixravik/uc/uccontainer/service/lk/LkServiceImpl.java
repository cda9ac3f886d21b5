/*
 * Pulls messages from the personal cabinet (LK) for outgoing-package routes, records the new ones
 * as incoming packages, and turns their receipt files into database state and stored directories.
 * Message lookups use a time window: the current time minus the configured lkTimeoutIes days,
 * moved later when the route or package has a later send date. Messages whose id already exists as
 * an incoming LK package are dropped, and the rest are matched to outgoing packages through their
 * correlation id. Receipt processing needs the incoming package row to exist first, because its id
 * goes into every file row it creates. It also expects the receipt files to be unpacked in a
 * temporary directory. That directory ends up moved either to the broken-receipt area or to the
 * outgoing package's storage folder, and the same rows are updated along the way. The class keeps
 * no mutable state of its own: all shared state lives in the repositories and the storage tree.
 */
package ru.ixravik.uc.uccontainer.service.lk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.GetLkMessagesException;
import ru.ixravik.uc.uccontainer.exception.PersonalCabinetException;
import ru.ixravik.uc.uccontainer.exception.ReceiveTALKReceiptException;
import ru.ixravik.uc.uccontainer.exception.TpkgInException;
import ru.ixravik.uc.uccontainer.model.LkFile;
import ru.ixravik.uc.uccontainer.model.LkMessage;
import ru.ixravik.uc.uccontainer.model.LkReceipt;
import ru.ixravik.uc.uccontainer.model.db.DispatchMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.report.PCRoutes;
import ru.ixravik.uc.uccontainer.model.db.tpackage.ReceiveMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInTypesEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatus;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatusIgr;
import ru.ixravik.uc.uccontainer.repo.ReceiptRepository;
import ru.ixravik.uc.uccontainer.repo.report.PCRoutesRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepoCrud;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.PersonalCabinetService;
import ru.ixravik.uc.uccontainer.service.receipt.ReceiptsService;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrAPIService;
import ru.ixravik.uc.uccontainer.utils.DateParseUtils;
import ru.ixravik.uc.uccontainer.utils.LkUtils;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.ReceiptUtils;

/**
 * Lombok builds a constructor over every final field, so all collaborators arrive by constructor
 * injection and the instance holds nothing that changes between calls.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LkServiceImpl implements LkService {

    private final ReceiptRepository receiptRepository;

    private final ReceiptsService receiptsService;

    private final TpkgOutRepo tpkgOutRepo;

    private final TpkgOutFileRepo tpkgOutFileRepo;

    private final TpkgInRepo tpkgInRepo;

    private final TpkgInFileRepo tpkgInFileRepo;

    /**
     * Supplies lkTimeoutIes, the number of days back that every message and package window starts
     * from.
     */
    private final ConfigProperties configProperties;

    /**
     * Route directory: maps an outgoing route to its inbound cabinet routes and answers the
     * earliest-send-date and route-listing queries used for the windows.
     */
    private final PCRoutesRepository pcRoutesRepository;

    private final PersonalCabinetService personalCabinetService;

    /**
     * Gives the storage root that both the broken-receipt path and the outgoing-package receipt
     * path are resolved against.
     */
    private final AppSettingsService appSettingsService;

    /**
     * Notified after each report-file state change in changeStatus.
     */
    private final ReportReestrAPIService reportReestrAPIService;

    private final MassMailNotificationService massMailNotificationService;


    /**
     * Optional-returning lookup by package guid, used to attach the correlated outgoing package to
     * a selected message.
     */
    private final TpkgOutRepoCrud tpkgOutRepoCrud;


    /**
     * Returns the later of two bounds: the configured window start (now minus lkTimeoutIes days),
     * and the earliest send date the repository finds for LD-dispatched packages on this route
     * after that start. For example, with a 10-day timeout and the earliest such package sent 3
     * days ago, the result is 3 days ago. If no package is found, the result is 10 days ago. A
     * null route throws NullPointerException before any query runs.
     */
    public LocalDateTime computeReceiveFromDateTimeForRoute(String routeOut) {
        Objects.requireNonNull(routeOut);
        LocalDateTime minByConfigDateTime = LocalDateTime.now().minusDays(configProperties.getLkTimeoutIes());

        Optional<LocalDateTime> minByRouteTpkgOutDateTime = pcRoutesRepository.getMinDateTpkgOutSended(
                DispatchMethodEnum.LD.getId(), minByConfigDateTime, routeOut);

        // When both bounds are equal, the config bound is returned, which is the same value.
        if (minByRouteTpkgOutDateTime.isPresent() && minByConfigDateTime.isBefore(minByRouteTpkgOutDateTime.get())) {
            return minByRouteTpkgOutDateTime.get();
        } else {
            return minByConfigDateTime;
        }
    }

    /**
     * Collects messages from every route that has packages sent inside the window, then drops
     * those already loaded. An UNKNOWN type means routes of any package type are read. Each route
     * gets its own from-date, and the earliest of them sets how far back the loaded-guid query
     * reaches. With no routes, or no messages at all, an empty list is returned and the
     * loaded-guid query is skipped. The returned list is new; the repository results are not
     * changed.
     */
    @Override
    public List<LkMessage> getLkMessages(TpkgOutTypeEnum tpkgOutTypeEnum,
                                         String lkEpvvConnectionParamsName, boolean isIess1) throws GetLkMessagesException {

        log.info("start getLkMessages...");
        LocalDateTime minDateTime = LocalDateTime.now().minusDays(configProperties.getLkTimeoutIes());

        List<PCRoutes> pcRoutes;
        if (tpkgOutTypeEnum == TpkgOutTypeEnum.UNKNOWN) { //любой тип исходящего пакета
            pcRoutes = pcRoutesRepository.findPCRoutesByTpkgOutDateSend(minDateTime);
        } else {
            pcRoutes = pcRoutesRepository.findPCRoutesByTpkgOutDateSendAndTypeId(minDateTime,
                    tpkgOutTypeEnum.getId());
        }

        List<LkMessage> lkMessages = new ArrayList<>();
        //определим минимальную дату отправки среди всех маршрутов
        LocalDateTime minComputedDateTime = LocalDateTime.now();
        for (PCRoutes pcRoute : pcRoutes) {
            LocalDateTime minDateTimeRouteIn = computeReceiveFromDateTimeForRoute(pcRoute.getRouteOut());
            if (minDateTimeRouteIn.isBefore(minComputedDateTime)) {
                minComputedDateTime = minDateTimeRouteIn;
            }
            // Appends into the shared list; a message id already collected from an earlier route
            // is skipped inside the helper.
            receiveLkMessagesByOneRoute(lkMessages, pcRoute, minDateTimeRouteIn, lkEpvvConnectionParamsName, isIess1);
        }

        log.info("lkMessages: {} ", lkMessages.size());
        log.debug("lkMessages: {} ", lkMessages);
        List<LkMessage> lkMessagesNoReceived = new ArrayList<>();
        if (!lkMessages.isEmpty()) {
            // исключить уже загруженные квитанции из списка предполагаемых для загрузки
            log.info("removing from list already loaded messages, guids after {}", minComputedDateTime.minusDays(1L));
            List<String> tpkgInGuids = tpkgInRepo.getGuidsByTypeIdCreateAfter(TpkgInTypesEnum.LK.getId(),
                    minComputedDateTime.minusDays(1L));
            lkMessages.forEach(message -> {
                // Membership is tested against a List, so each message is a linear scan over the
                // loaded guids.
                if (!tpkgInGuids.contains(message.getId())) lkMessagesNoReceived.add(message);
            });
            log.info("{} lkMessages no yet Received: {} ", lkMessagesNoReceived.size(),
                    lkMessagesNoReceived.stream().map(LkMessage::getId).collect(Collectors.toList()));

            log.debug("lkMessagesNoReceived: {} ", lkMessagesNoReceived);
        } else {
            log.debug("no get messages from lk");
        }
        return lkMessagesNoReceived;
    }

    /**
     * Variant for one outgoing package. Its route is looked up by task id and route name, and a
     * missing route throws GetLkMessagesException before any cabinet call. The window starts at
     * the later of the config bound and the package's send date. Messages are then read without a
     * connection-parameter name and filtered against already-loaded guids, using the same one-day
     * margin as the route-wide variant.
     */
    @Override
    public List<LkMessage> getLkMessages(@NonNull TpkgOut tpkgOut, boolean isIess1) throws GetLkMessagesException {

        log.info("start getLkMessages by tpkgOut {}, isIess1:{}", tpkgOut.getId(), isIess1);
        //Найдем исходящий маршрут пакета в справочнике маршрутов
        Optional<PCRoutes> routeOutOptional = pcRoutesRepository.findFirstByTpkgTaskIdAndRouteOut(
                tpkgOut.getTaskId(), tpkgOut.getPcRoute());
        if (routeOutOptional.isEmpty()) {
            String msg = "Заданный исх.маршрут исх.упаковки " + tpkgOut.getId() + " отсутствует в справочнике маршрутов";
            throw new GetLkMessagesException(msg);
        }
        PCRoutes pcRoute = routeOutOptional.get();
        List<LkMessage> lkMessages = new ArrayList<>();
        LocalDateTime minComputedDateTime = computeReceiveFromDateTimeForTpkgOut(tpkgOut);
        // Passing null here means the personal cabinet call receives no connection-parameter name.
        receiveLkMessagesByOneRoute(lkMessages, pcRoute, minComputedDateTime, null, isIess1);

        log.info("lkMessages: {} ", lkMessages.size());
        log.debug("lkMessages: {} ", lkMessages);
        List<LkMessage> lkMessagesNoReceived = new ArrayList<>();
        if (!lkMessages.isEmpty()) {
            // исключить уже загруженные квитанции из списка предполагаемых для загрузки
            log.info("removing from list already loaded messages, guids after {}", minComputedDateTime.minusDays(1L));
            List<String> tpkgInGuids = tpkgInRepo.getGuidsByTypeIdCreateAfter(TpkgInTypesEnum.LK.getId(),
                    minComputedDateTime.minusDays(1L));
            lkMessages.forEach(message -> {
                if (!tpkgInGuids.contains(message.getId())) lkMessagesNoReceived.add(message);
            });
            log.info("{} lkMessages no yet Received: {} ", lkMessagesNoReceived.size(),
                    lkMessagesNoReceived.stream().map(LkMessage::getId).collect(Collectors.toList()));

            log.debug("lkMessagesNoReceived: {} ", lkMessagesNoReceived);
        } else {
            log.debug("no get messages from lk");
        }
        return lkMessagesNoReceived;
    }

    /**
     * Queries the cabinet for one route and appends the results to lkMessages in place. With
     * isIess1, only the route's IESS1 inbound route is read. Otherwise both OES1 and OES2 inbound
     * routes are read, each only when it has text. A route whose relevant inbound names are blank
     * adds nothing. The from-date is formatted by LkUtils, and any message id already present in
     * the list before this call is skipped.
     */
    private void receiveLkMessagesByOneRoute(@NonNull List<LkMessage> lkMessages, @NonNull PCRoutes pcRoute,
                                             @NonNull LocalDateTime minComputedDateTime,
                                             String lkEpvvConnectionParamsName, boolean isIess1)
            throws GetLkMessagesException {

        log.info("start receive lkMessages for pcRoute {}, iess1:{}, before message count:{}",
                pcRoute, isIess1, lkMessages.size());
        if (isIess1) {
            if (StringUtils.hasText(pcRoute.getRouteInIess1())) {
                log.info("pcRoute:{}, getRouteInIess1:{}, minComputedDateTime :{}",
                        pcRoute, pcRoute.getRouteInIess1(), minComputedDateTime);
                List<LkMessage> newMessagesIess1 = personalCabinetService.getMessages(pcRoute.getRouteInIess1(),
                        LkUtils.formatDateForLK(minComputedDateTime), null, lkEpvvConnectionParamsName);
                // Snapshot of ids already collected from earlier routes, built before this route's
                // messages are added.
                Set<String> existingIds = lkMessages.stream()
                        .map(LkMessage::getId)
                        .collect(Collectors.toSet());
                lkMessages.addAll(newMessagesIess1.stream()
                        .filter(message -> !existingIds.contains(message.getId()))
                        .collect(Collectors.toList()));
            }
        } else {
            if (StringUtils.hasText(pcRoute.getRouteInOes1()) || StringUtils.hasText(pcRoute.getRouteInOes2())) {
                // One snapshot serves both OES queries; it is taken before either of them adds
                // anything.
                Set<String> existingIds = lkMessages.stream()
                        .map(LkMessage::getId)
                        .collect(Collectors.toSet());

                if (StringUtils.hasText(pcRoute.getRouteInOes1())) {
                    log.info("pcRoute:{}, routeInOes1:{}, minComputedDateTime :{}",
                            pcRoute, pcRoute.getRouteInOes1(), minComputedDateTime);
                    List<LkMessage> newMessagesOes1 = personalCabinetService.getMessages(pcRoute.getRouteInOes1(),
                            LkUtils.formatDateForLK(minComputedDateTime), null, lkEpvvConnectionParamsName);

                    lkMessages.addAll(newMessagesOes1.stream()
                            .filter(message -> !existingIds.contains(message.getId()))
                            .collect(Collectors.toList()));
                }
                if (StringUtils.hasText(pcRoute.getRouteInOes2())) {
                    log.info("pcRoute:{}, routeInOes2:{}, minDateTimeRouteIn :{}",
                            pcRoute, pcRoute.getRouteInOes2(), minComputedDateTime);
                    List<LkMessage> newMessagesOes2 = personalCabinetService.getMessages(pcRoute.getRouteInOes2(),
                            LkUtils.formatDateForLK(minComputedDateTime), null, lkEpvvConnectionParamsName);
                    lkMessages.addAll(newMessagesOes2.stream()
                            .filter(message -> !existingIds.contains(message.getId()))
                            .collect(Collectors.toList()));
                }
            }
        }

        log.info("finish receiving lkMessages for pcRoute {}: after message count:{}",
                pcRoute, lkMessages.size());
    }

    /**
     * Same rule as the route version, but bounded by the package's own send date. For example,
     * with a 30-day timeout, a package sent 2 days ago gives 2 days ago, and one sent 40 days ago
     * gives 30 days ago. A null send date throws instead of falling back to the config bound.
     */
    private LocalDateTime computeReceiveFromDateTimeForTpkgOut(TpkgOut tpkgOut)
            throws GetLkMessagesException {
        Objects.requireNonNull(tpkgOut);
        if (tpkgOut.getDateSend() == null)
            throw new GetLkMessagesException("Не заполнено поле дата/время отправки упаковки id=" + tpkgOut.getId());

        LocalDateTime minByConfigDateTime = LocalDateTime.now().minusDays(configProperties.getLkTimeoutIes());
        return minByConfigDateTime.isBefore(tpkgOut.getDateSend()) ? tpkgOut.getDateSend() : minByConfigDateTime;
    }

    /**
     * Keeps a message only when three things hold: its correlation id is the guid of an
     * LD-dispatched outgoing package sent within the config window, no incoming package with the
     * message id exists yet, and the CRUD lookup finds the package. The found package is set on
     * the message itself, so the caller's objects are modified. UNKNOWN skips the package-type
     * filter. Each correlated message costs one incoming-guid query and one package lookup.
     */
    @Override
    public List<LkMessage> selectSuitableMsgsByCorrelationId(@NonNull List<LkMessage> lkMessages,
                                                             @NonNull TpkgOutTypeEnum tpkgOutTypeEnum) {
        // An empty input returns a fresh empty list and runs no queries.
        if (lkMessages.isEmpty()) {
            log.warn("try select Suitable Msgs from empty list lkMessages");
            return new ArrayList<>();
        }
        LocalDateTime minSentDateTime = LocalDateTime.now().minusDays(configProperties.getLkTimeoutIes());
        log.info("start select Suitable Msgs by correlationId from lkMessages:{}, minSentDateTime:{}",
                lkMessages.size(), minSentDateTime);

        List<LkMessage> suitableMsgs = new ArrayList<>();
        List<String> guidsTpkgOut;
        if (tpkgOutTypeEnum == TpkgOutTypeEnum.UNKNOWN) {
            guidsTpkgOut = tpkgOutRepo.getGuidsTpkgOutByDispatchMethodAfter(DispatchMethodEnum.LD.getId(),
                    minSentDateTime);
        } else {
            guidsTpkgOut = tpkgOutRepo.getGuidsTpkgOutByTypeAndDispatchMethodAfter(tpkgOutTypeEnum.getId(),
                    DispatchMethodEnum.LD.getId(), minSentDateTime);
        }
        log.debug("guidsTpkgOut: {}", guidsTpkgOut.size());
        lkMessages.forEach(message -> {
                    if (guidsTpkgOut.contains(message.getCorrelationId())) {
                        //отбор только новых квитанций и еще не загруженных
                        List<TpkgIn> tpkgIns = tpkgInRepo.findByGuid(message.getId());
                        if (tpkgIns.isEmpty()) {
                            tpkgOutRepoCrud.findByGuidTpkg(message.getCorrelationId()).ifPresent(tpkgOut -> {
                                message.setCorrelatedTpkgOut(tpkgOut);
                                suitableMsgs.add(message);
                            });
                        }
                    }
                }
        );

        log.info("finish select Suitable Msgs:{}", suitableMsgs.size());
        return suitableMsgs;
    }

    /**
     * Downloads one message's files as a zip into a directory under java.io.tmpdir named with a
     * random UUID. The file is named file_<msgId>.zip and is filled by the personal cabinet
     * service. Nothing here removes the directory afterwards, so it remains until something else
     * deletes it.
     */
    @Override
    public File downloadLkMessageFilesZip(String msgId, String lkEpvvConnectionParamsName)
            throws PersonalCabinetException, IOException {
        log.info("downloadLkMessageFilesZip(): {}", msgId);
        Path tempPath = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        // Clears anything already at the random path, so the download always starts in an empty
        // directory.
        MyFileUtils.deleteDirWithFiles(tempPath.toFile());
        // Throws only when the directory neither exists nor could be created.
        if (!(Files.exists(tempPath) || tempPath.toFile().mkdirs()))
            throw new PersonalCabinetException("Ошибка создания временной директории " + tempPath);

        File file = new File(tempPath.toString(), "file_" + msgId + ".zip");
        personalCabinetService.getMessage(msgId, file, lkEpvvConnectionParamsName);

        return file;
    }

    /**
     * Registers a message as an incoming package with one file row. A message id already present
     * as an incoming package throws TpkgInException, so the same message is never inserted twice.
     * An unparseable creation date also throws, before anything is written. The message's task
     * value is stored as the package route, and the file row gets only the package id and the
     * given file name. Its id comes from the insert.
     */
    @Override
    public TpkgInFile insertDataToTpkgInFile(LkMessage lkMessage, String iesFileName, String titleTxt,
                                             TpkgTaskEnum tpkgTaskEnum) throws TpkgInException {
        List<TpkgIn> tpkgIns = tpkgInRepo.findByGuid(lkMessage.getId());
        if (!tpkgIns.isEmpty()) {
            throw new TpkgInException("Квитанция " + lkMessage.getId() + " уже загружена.");
        }
        ZonedDateTime creationDate = DateParseUtils.parseFromStringInstant(lkMessage.getCreationDate());
        if (creationDate == null)
            throw new TpkgInException("Ошибка разбора даты создания квитанции");

        TpkgIn tpkgIn = insertTpkgIn(lkMessage.getId(), lkMessage.getTask(), titleTxt,
                tpkgTaskEnum, creationDate);
        TpkgInFile tpkgInFile = TpkgInFile.builder()
                .tpkgId(tpkgIn.getId())
                .fileName(iesFileName)
                .build();
        tpkgInFile.setId(tpkgInFileRepo.insert(tpkgInFile));

        return tpkgInFile;
    }

    /**
     * Builds an incoming package row in RECEIVED state, with LK type, the MP receive method and
     * the current time as receive time. A null task enum leaves the task id null. The creation
     * date keeps its wall-clock value and drops its zone. The generated id returned by insert is
     * written back, so the returned object can be used to link file rows.
     */
    @Override
    public TpkgIn insertTpkgIn(String guid, String route, String msgSubject,
                               TpkgTaskEnum tpkgTaskEnum, ZonedDateTime creationDate) {
        TpkgIn tpkgIn = TpkgIn.builder()
                .dateReceive(LocalDateTime.now())
                .receiveMethodId(ReceiveMethodEnum.MP.getId())
                .typeId(TpkgInTypesEnum.LK.getId())
                .stateId(TpkgInStateEnum.RECEIVED.getId())
                .taskId(tpkgTaskEnum == null ? null : tpkgTaskEnum.getId())
                .guid(guid)
                .dateCreate(creationDate.toLocalDateTime())
                .route(route)
                .msgSubject(msgSubject)
                .build();
        tpkgIn.setId(tpkgInRepo.insert(tpkgIn));
        return tpkgIn;
    }

    /**
     * Processes an IESs1 receipt already unpacked in receiptTmpDir. It parses status.xml,
     * accepting only "rejected" or "registered", and marks the package IESS1_UNPACKED. It then
     * creates file rows, checks the status date and the main file's signature, and fills in the
     * main file and saves the receipt. Each failure path sets an error state, moves the directory
     * to the broken area and throws ReceiveTALKReceiptException. The returned list always has the
     * main file first.
     */
    @Override
    public List<TpkgInFile> processingIESs1(String guid, String guidTpkg, String message,
                                            List<LkFile> lkFiles, TpkgIn tpkgIn, Path receiptTmpDir)
            throws ReceiveTALKReceiptException {

        // шаг 10 чтение статуса квитанции
        try {
            Path statusXml = Path.of(receiptTmpDir.toString(), getStatusXmlFileName(lkFiles));
            log.debug("Path status.xml:{}", statusXml);
            // Parsed as the Igr form and used through the ReceiptStatus type, which the assignment
            // shows is its supertype.
            ReceiptStatus receiptStatus = unmarshallingReceiptStatusIgr(statusXml);
            log.debug("шаг 11. обновление статуса упаковки квитанции {}", receiptStatus);
            if (!(receiptStatus.getStatus().equals("rejected") ||
                    receiptStatus.getStatus().equals("registered"))) {
                log.error("ошибка чтения/разбора файла status.xml:");
                // Structure error with processing error id 4, the same id used when JAXB cannot
                // parse the file.
                setTpkgInSructureError(tpkgIn, 4);
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("Невозможно идентифицировать статус из файла status.xml");
            }

            // шаг 11: обновление статуса упаковки квитанции
            tpkgIn.setStateId(TpkgInStateEnum.IESS1_UNPACKED.getId());
            tpkgInRepo.update(tpkgIn);

            // шаг 12: создание записей о файлах квитанций
            log.debug(" шаг 12 - создание записей о файлах квитанций ");
            List<TpkgInFile> tpkgInFiles = new ArrayList<>();
            Optional<String> protocolFileNameOptional = getProtocolFileName(lkFiles);
            // A rejected receipt needs a protocol*.html file. Without one, the package gets
            // structure error id 3 and no file rows are written.
            if (receiptStatus.getStatus().equals("rejected") && protocolFileNameOptional.isEmpty()) {
                log.error("У квитанции ИЭС1 не найден файл протокола");
                setTpkgInSructureError(tpkgIn, 3);
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("У квитанции XBRL не найден файл протокола");
            } else if (receiptStatus.getStatus().equals("rejected") && protocolFileNameOptional.isPresent()) {
                // For a rejected receipt the protocol is the main file, carries the IESS1 receipt
                // type, and goes first. The status.xml row follows without a receipt type.
                TpkgInFile tpkgInFileProtocol = TpkgInFile.builder()
                        .tpkgId(tpkgIn.getId())
                        .fileName(protocolFileNameOptional.get())
                        .receiptTypeId(ReceiptTypeEnum.IESS1.getId())
                        .build();
                tpkgInFileProtocol.setId(tpkgInFileRepo.insert(tpkgInFileProtocol));
                tpkgInFiles.add(tpkgInFileProtocol);
                TpkgInFile tpkgInFileStatus = TpkgInFile.builder()
                        .tpkgId(tpkgIn.getId())
                        .fileName(getStatusXmlFileName(lkFiles))
                        .build();
                tpkgInFileStatus.setId(tpkgInFileRepo.insert(tpkgInFileStatus));
                tpkgInFiles.add(tpkgInFileStatus);
            } else {
                // For a registered receipt, status.xml alone is the main file and carries the
                // receipt type.
                TpkgInFile tpkgInFileStatus = TpkgInFile.builder()
                        .tpkgId(tpkgIn.getId())
                        .fileName(getStatusXmlFileName(lkFiles))
                        .receiptTypeId(ReceiptTypeEnum.IESS1.getId())
                        .build();
                tpkgInFileStatus.setId(tpkgInFileRepo.insert(tpkgInFileStatus));
                tpkgInFiles.add(tpkgInFileStatus);
            }

            // The status date is needed later to set the main file's creation date. File rows
            // already exist at this point, so they get state 1 while the package stays
            // IESS1_UNPACKED.
            if (receiptStatus.getDateTime() == null) {
                //генерируем ошибку - статус не определен
                updateFilesStateId(tpkgInFiles, 1);
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("Статус или дата статуса не определены");
            }

            // On a signature failure the package moves to SKZI_ERROR and every file row gets state
            // 4, before the directory is moved.
            if (!checkSigMainFile(lkFiles, receiptTmpDir)) {
                log.debug("SKZI error");
                setTpkgInState(tpkgIn, TpkgInStateEnum.SKZI_ERROR);
                updateFilesStateId(tpkgInFiles, 4);
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("Ошибка проверки подписи файла квитанции");
            }

            // File rows are completed before the receipt is saved, and the receipt is linked to
            // the first (main) file.
            updateTpkgInFiles(guid, guidTpkg, message, receiptStatus, tpkgInFiles);
            receiptsService.saveLkReceipt(ReceiptTypeEnum.IESS1, guid, guidTpkg,
                    tpkgInFiles.get(0), receiptStatus, null, message);

            return tpkgInFiles;
        } catch (JAXBException e) {
            log.error("ошибка чтения/разбора файла status.xml:", e);
            setTpkgInSructureError(tpkgIn, 4);
            moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
            throw new ReceiveTALKReceiptException("Невозможно идентифицировать статус из файла status.xml");
        }
    }

    /**
     * A new JAXB context is built on every call. If the document's root maps to a different class,
     * the cast fails with ClassCastException.
     */
    public ReceiptStatusIgr unmarshallingReceiptStatusIgr(Path filePath) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(ReceiptStatusIgr.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        return (ReceiptStatusIgr) unmarshaller.unmarshal(filePath.toFile());
    }

    /**
     * Resolves status.xml from the file list the same way processingIESs1 does, but only parses
     * it. Parse errors propagate, and no package state is changed.
     */
    @Override
    public ReceiptStatusIgr getReceiptStatusIgr(List<LkFile> lkFiles, Path receiptTmpDir)
            throws JAXBException, ReceiveTALKReceiptException {
        Path statusXml = Path.of(receiptTmpDir.toString(), getStatusXmlFileName(lkFiles));
        log.debug("Path status.xml:{}", statusXml);
        return unmarshallingReceiptStatusIgr(statusXml);
    }

    @Override
    public void setTpkgInSructureError(TpkgIn tpkgIn, int procErr) {
        log.warn("Set structure error for tpkgIn:{}", tpkgIn.getGuid());
        tpkgIn.setStateId(TpkgInStateEnum.STRUCT_ERROR.getId());
        tpkgIn.setProcErrId(procErr);
        tpkgInRepo.update(tpkgIn);
    }

    @Override
    public void moveReceiptTmpDirToBrokenDir(Path receiptTmpDir, TpkgIn tpkgIn) {
        String receiptDirName = receiptTmpDir.getFileName().toString();
        Path brokenDirPath = Path.of(appSettingsService.getStoragePath().toString(), "Receipt",
                "TA", "Broken_files", receiptDirName);
        try {
            MyFileUtils.moveDir(receiptTmpDir, brokenDirPath);

        } catch (Exception e) {
            log.error("Ошибка при перемещении файла входящей квитанции в директорию хранения некорректных квитанций", e);
        }
        tpkgIn.setDirName(Path.of("Receipt", "TA", "Broken_files", receiptDirName).toString());
        tpkgIn.setFileName("ESODReceipt.xml");
        tpkgInRepo.update(tpkgIn);
    }

    @Override
    public String getStatusXmlFileName(List<LkFile> lkFiles) throws ReceiveTALKReceiptException {
        if (lkFiles == null || lkFiles.isEmpty())
            throw new ReceiveTALKReceiptException("Состав файлов квитанции пуст.");
        for (LkFile lkFile : lkFiles) {
            if (lkFile != null && lkFile.getName() != null && lkFile.getName().equalsIgnoreCase("status.xml")) {
                return lkFile.getName();
            }
        }
        throw new ReceiveTALKReceiptException("Состав файлов квитанции не содержит файла status.xml");
    }

    /**
     * Returns the first file, in list order, whose lowercased name starts with protocol and ends
     * with .html, keeping its original case. For example, Protocol_01.HTML matches and is returned
     * unchanged.
     */
    private Optional<String> getProtocolFileName(List<LkFile> lkFiles) {
        // Шаблон для поиска файла протокола: protocol*.html
        AtomicReference<Optional<String>> result = null;
        for (LkFile lkFile : lkFiles) {
            String fileName = lkFile.getName().toLowerCase();
            if (fileName.startsWith("protocol") && fileName.endsWith(".html")) {
                return Optional.of(lkFile.getName());
            }
        }
        return Optional.empty();
    }

    /**
     * Changes only the state id and persists it; the processing error id is left as it was.
     */
    private void setTpkgInState(TpkgIn tpkgIn, TpkgInStateEnum tpkgInStateEnum) {
        log.info("Установка статуса записи БД об упаковке {} : {}", tpkgIn.getGuid(), tpkgInStateEnum.getId());
        tpkgIn.setStateId(tpkgInStateEnum.getId());
        tpkgInRepo.update(tpkgIn);
    }


    @Override
    public void updateFilesStateId(List<TpkgInFile> tpkgInFiles, int stateId) {
        for (TpkgInFile tpkgInFile : tpkgInFiles) {
            tpkgInFile.setStateId(stateId);
            tpkgInFileRepo.update(tpkgInFile);
        }
    }

    @Override
    public boolean checkSigMainFile(List<LkFile> lkFiles, Path receiptTmpDir) throws ReceiveTALKReceiptException {
        String mainFile;
        if (checkEsodReceiptFileAndSigExist(lkFiles)) {
            mainFile = "ESODReceipt.xml";
        } else if (checkIESr2ProtocolReceiptFileAndSigExist(lkFiles)) {
            mainFile = "IESr2Protocol.xml";
        } else if (getProtocolFileName(lkFiles).isPresent()) {
            mainFile = getProtocolFileName(lkFiles).get();
        } else {
            mainFile = getStatusXmlFileName(lkFiles);
        }
        Path mainFilePath = Path.of(receiptTmpDir.toString(), mainFile);
        Path mainFileSigPath = Path.of(receiptTmpDir.toString(), mainFile + ".sig");
        Result verifyMainFileSignResult = personalCabinetService.verifySign(mainFilePath.toString(),
                mainFileSigPath.toString());
        return verifyMainFileSignResult != null && verifyMainFileSignResult.getResultCode() != 1;
    }


    @Override
    public boolean checkFileExist(LkReceipt receipt, String fileName) throws ReceiveTALKReceiptException {
        if (receipt == null) {
            log.warn("Не задана квитанция");
            return false;
        }
        if (!StringUtils.hasText(fileName)) {
            log.warn("Не задано имя файла для проверки");
            return false;
        }
        return checkFileExist(receipt.getFiles(), fileName);
    }

    @Override
    public boolean checkFileExist(List<LkFile> lkFiles, String fileName) throws ReceiveTALKReceiptException {
        if (lkFiles == null || lkFiles.isEmpty()) {
            String error = "Список файлов квитанции пуст.";
            log.warn(error);
            throw new ReceiveTALKReceiptException(error);
        }
        return lkFiles.stream().anyMatch(lkFile -> lkFile.getName().equalsIgnoreCase(fileName));
    }

    @Override
    public boolean checkIESr2ProtocolReceiptFileAndSigExist(LkReceipt receipt) throws ReceiveTALKReceiptException {
        return checkFileExist(receipt, "IESr2Protocol.xml") &&
                checkFileExist(receipt, "IESr2Protocol.xml.sig");
    }

    @Override
    public boolean checkEsodReceiptFileAndSigExist(LkReceipt receipt) throws ReceiveTALKReceiptException {
        return checkFileExist(receipt, "ESODReceipt.xml") &&
                checkFileExist(receipt, "ESODReceipt.xml.sig");
    }

    @Override
    public boolean checkIESr2ProtocolReceiptFileAndSigExist(List<LkFile> lkFiles) throws ReceiveTALKReceiptException {
        return checkFileExist(lkFiles, "IESr2Protocol.xml") &&
                checkFileExist(lkFiles, "IESr2Protocol.xml.sig");
    }

    @Override
    public boolean checkEsodReceiptFileAndSigExist(List<LkFile> lkFiles) throws ReceiveTALKReceiptException {
        return checkFileExist(lkFiles, "ESODReceipt.xml") &&
                checkFileExist(lkFiles, "ESODReceipt.xml.sig");
    }

    private void updateTpkgInFiles(String guid, String guidTpkg, String message,
                                   ReceiptStatus receiptStatus, List<TpkgInFile> tpkgInFiles) {
        if (tpkgInFiles == null || tpkgInFiles.isEmpty()) return;
        TpkgInFile mainTpkgInFile = tpkgInFiles.get(0);
        mainTpkgInFile.setGuid(guid);
        mainTpkgInFile.setGuidTpkg(guidTpkg);
        // The status date is given the JVM's current default zone and then turned back into a
        // local date-time.
        mainTpkgInFile.setDateCreate(receiptStatus.getDateTime().atZone(ZonedDateTime.now().getZone()).toLocalDateTime());
        final String codeResult = ReceiptUtils.getCodeResult(receiptStatus);
        mainTpkgInFile.setCodeResult(codeResult);
        mainTpkgInFile.setResult(ApplicationA.getDescriptionByCode(codeResult, message));
        tpkgInFileRepo.update(mainTpkgInFile);
        //установим статус для всех файлов квитанции
        for (TpkgInFile tpkgInFile : tpkgInFiles) {
            tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
            tpkgInFileRepo.update(tpkgInFile);
        }
    }


    @Override
    public void changeStatus(TpkgInFile currentKvit, TpkgOutFile report) {
        log.info("Начало алгоритма присвоения статуса");
        if (currentKvit.getReceiptTypeId().equals(ReceiptTypeEnum.IESZ.getId())) {
            if (currentKvit.getCodeResult().equals("0000")) {
                report.setStateId(TpkgOutFileStateEnum.LOADED.getId());
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - загружен, guid отчета {} ", report.getGuid());
            } else {
                report.setStateId(TpkgOutFileStateEnum.NOT_LOADED.getId());
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - не загружен, guid отчета {} ", report.getGuid());
            }
            reportReestrAPIService.updateReportStatus(report);
        }
        if (currentKvit.getReceiptTypeId().equals(ReceiptTypeEnum.IESR1.getId())) {
            if (currentKvit.getCodeResult().equals("0000")) {
                report.setStateId(TpkgOutFileStateEnum.PROCESSING.getId());
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - в обработке, guid отчета {} ", report.getGuid());
            } else {
                report.setStateId(TpkgOutFileStateEnum.NOT_PROCESSING.getId());
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - не принят в обработку, guid отчета {} ", report.getGuid());
            }
            reportReestrAPIService.updateReportStatus(report);
        }
        if (currentKvit.getReceiptTypeId().equals(ReceiptTypeEnum.IESR2.getId())) {
            if (currentKvit.getCodeResult().equals("0000")) {
                report.setStateId(TpkgOutFileStateEnum.REGISTERED.getId());
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - зарегистрированно, guid отчета {} ", report.getGuid());
            } else {
                report.setStateId(TpkgOutFileStateEnum.REJECTED.getId());
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - отклонено, guid отчета {} ", report.getGuid());
            }
            reportReestrAPIService.updateReportStatus(report);
        }
        if (currentKvit.getReceiptTypeId() == ReceiptTypeEnum.IESS1.getId()) {
            if (currentKvit.getCodeResult().equals("0000")) {
                report.setStateId(TpkgOutFileStateEnum.REGISTERED.getId());
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - ЭС зарегистрирован, guid отчета {} ", report.getGuid());
            } else {
                report.setStateId(TpkgOutFileStateEnum.REJECTED.getId());
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - ЭС отклонено, guid отчета {} ", report.getGuid());
            }
            reportReestrAPIService.updateReportStatus(report);
        }

    }

    @Override
    public void saveReceiptTmpDirToStoreDir(Path receiptTmpDir, TpkgIn tpkgIn, List<TpkgInFile> tpkgInFiles) throws TpkgInException {
        if (tpkgIn == null || tpkgInFiles == null || tpkgInFiles.isEmpty()) {
            throw new TpkgInException("Ошибка переноса временной директории квитанции в директорию хранения исх. упаковки: не задана вх.упаковка или ее файлы");
        }
        TpkgInFile tpkgInFile = tpkgInFiles.get(0);
        String guid = tpkgInFile.getGuidTpkg();
        if (guid == null || guid.isEmpty()) {
            final String errorMsg = "Error move dir tpkgIn to storage dir of tpkgOut: not set tpkgOut guid.";
            log.error(errorMsg);
            setTpkgInState(tpkgIn, TpkgInStateEnum.STRUCT_ERROR);
            throw new TpkgInException("Ошибка переноса временной директории квитанции в директорию хранения исх. упаковки: на задан GUID исх.упаковки");
        }
        log.debug("guid tpkg {}", guid);
        String newDirName = "";
        if(tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IESZ.getId())
            newDirName = "IESz_";
        else if(tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IESR1.getId())
            newDirName = "IESr1_";
        else if(tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IESR2.getId())
            newDirName = "IESr2_";
        else if(tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IESS1.getId())
            newDirName = "IESs1_";
        newDirName = newDirName + tpkgIn.getDateCreate()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        // A found outgoing package places the receipt under its own directory, in a Receipt
        // subfolder. Otherwise the receipt goes to Receipt/TA/<guid>, still named by type and
        // time.
        TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkg(tpkgInFile.getGuidTpkg());
        Path relativePath;
        if (tpkgOut == null) {
            relativePath = Path.of("Receipt", "TA", guid, newDirName);
        } else {
            relativePath = Path.of(tpkgOut.getDirName(), "Receipt", newDirName);
        }

        // The absolute target is the storage root plus the relative path; only the relative part
        // is stored on the row.
        Path taDirPath = Path.of(appSettingsService.getStoragePath().toString(), relativePath.toString());

        try {
            log.debug("moving receipt {} from temp {} to storage dir {}",
                    guid, receiptTmpDir, taDirPath);
            // Directory name and file name are written to the row only after the move succeeds. A
            // failed move sets STRUCT_ERROR and rethrows the cause wrapped in TpkgInException.
            MyFileUtils.moveDir(receiptTmpDir, taDirPath);
            tpkgIn.setDirName(relativePath.toString());
            tpkgIn.setFileName(tpkgInFile.getFileName());
            tpkgInRepo.update(tpkgIn);
        } catch (Exception e) {
            log.error("Error move dir tpkgIn to storage dir of tpkgOut", e);
            setTpkgInState(tpkgIn, TpkgInStateEnum.STRUCT_ERROR);
            throw new TpkgInException("Ошибка переноса временной директории квитанции в директорию хранения исх. упаковки: ", e);
        }
    }
}
