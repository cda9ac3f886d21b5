/*
 * Collects incoming personal-cabinet messages for outbound packages that were sent by the LD
 * dispatch method, drops the ones already stored, and downloads a message archive into a fresh
 * temporary directory. It records each received receipt as a TpkgIn row plus TpkgInFile rows,
 * validates the receipt's status.xml and its signature in processingIESs1, and on success moves
 * the directory into the outbound package's storage folder. Every failure path in processingIESs1
 * marks the TpkgIn row and moves the temporary directory to Broken_files before throwing. The
 * first TpkgInFile in the list is treated as the main file: updateTpkgInFiles fills it in and
 * saveReceiptTmpDirToStoreDir reads it. The only state is the injected repositories and services,
 * and every change is written to them immediately.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
import ru.ixravik.uc.uccontainer.model.db.report.PCRoutes;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptTypeEnum;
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
import ru.ixravik.uc.uccontainer.repo.report.PCRoutesRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.PersonalCabinetService;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrAPIService;
import ru.ixravik.uc.uccontainer.service.lk.ApplicationA;
import ru.ixravik.uc.uccontainer.utils.DateParseUtils;
import ru.ixravik.uc.uccontainer.utils.LkUtils;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

// Own bean name: service.lk.LkServiceImpl has the same simple name.
@Service("tpkgLkServiceImpl")
public class LkServiceImpl implements LkService {

    private static final Logger log = LoggerFactory.getLogger(LkServiceImpl.class);

    /**
     * Set once by the constructor and never reassigned; the class holds no mutable fields, so all
     * progress lives in the database rows and the directories.
     */
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final TpkgInRepo tpkgInRepo;
    private final TpkgInFileRepo tpkgInFileRepo;
    private final ConfigProperties configProperties;
    private final PCRoutesRepository pcRoutesRepository;
    private final PersonalCabinetService personalCabinetService;
    private final AppSettingsService appSettingsService;
    private final ReportReestrAPIService reportReestrAPIService;


    @Autowired
    public LkServiceImpl(TpkgOutRepo tpkgOutRepo, TpkgOutFileRepo tpkgOutFileRepo, TpkgInRepo tpkgInRepo, TpkgInFileRepo tpkgInFileRepo, ConfigProperties configProperties, PCRoutesRepository pcRoutesRepository,
                         PersonalCabinetService personalCabinetService, AppSettingsService appSettingsService, ReportReestrAPIService reportReestrAPIService) {
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.tpkgInRepo = tpkgInRepo;
        this.tpkgInFileRepo = tpkgInFileRepo;
        this.configProperties = configProperties;
        this.pcRoutesRepository = pcRoutesRepository;
        this.personalCabinetService = personalCabinetService;
        this.appSettingsService = appSettingsService;
        this.reportReestrAPIService = reportReestrAPIService;
    }

    /**
     * Returns the later of two bounds: now minus lkTimeoutIes days, and the earliest send date
     * that the repository reports for LD-dispatched outbound packages on this route. Example: with
     * a timeout of 30 and an earliest send 10 days ago, the result is 10 days ago; with no send
     * found, it is 30 days ago. The result is never null.
     */
    public LocalDateTime computeReceiveFromDateTimeForRoute(String routeOut) {
        LocalDateTime minConfigDateTime = LocalDateTime.now().minusDays(configProperties.getLkTimeoutIes());
        LocalDateTime minDateTime = minConfigDateTime;
        Optional<LocalDateTime> minDateSend = pcRoutesRepository.getMinDateTpkgOutSended(DispatchMethodEnum.LD.getId(), minConfigDateTime, routeOut);
        // A send date that is earlier than the configured bound is ignored, so the window can only
        // shrink, never grow past lkTimeoutIes days.
        if (minDateSend.isPresent() && minConfigDateTime.isBefore(minDateSend.get())) {
            minDateTime = minDateSend.get();
        }
        return minDateTime;
    }

    @Override
    public List<LkMessage> getLkMessages(TpkgOutTypeEnum tpkgOutTypeEnum, String lkEpvvConnectionParamsName) throws GetLkMessagesException {
        log.info("start getLkMessages...");
        // The same lkTimeoutIes-day window selects which routes are queried; each route then
        // narrows its own start date through computeReceiveFromDateTimeForRoute.
        LocalDateTime minDateTime = LocalDateTime.now().minusDays(configProperties.getLkTimeoutIes());
        List<PCRoutes> pcRoutes = pcRoutesRepository.findPCRoutesByTpkgOutFilesStateAndDateSend(minDateTime, tpkgOutTypeEnum.getId());
        List<LkMessage> lkMessages = new ArrayList<>();
        for (PCRoutes pcRoute : pcRoutes) {
            LocalDateTime minDateTimeRouteIn = computeReceiveFromDateTimeForRoute(pcRoute.getRouteOut());
            // Each route can have up to two inbound route codes; a blank code is skipped, and both
            // codes are queried from the same start date formatted by LkUtils.formatDateForLK.
            if (StringUtils.hasText(pcRoute.getRouteInOes1()) && minDateTimeRouteIn != null) {
                log.info("pcRoute:{}, routeInOes1:{}, minDateTimeRouteIn :{}", pcRoute, pcRoute.getRouteInOes1(), minDateTimeRouteIn);
                lkMessages.addAll(personalCabinetService.getMessages(pcRoute.getRouteInOes1(), LkUtils.formatDateForLK(minDateTimeRouteIn), null, lkEpvvConnectionParamsName));
            }
            if (StringUtils.hasText(pcRoute.getRouteInOes2()) && minDateTimeRouteIn != null) {
                log.info("pcRoute:{}, routeInOes2:{}, minDateTimeRouteIn :{}", pcRoute, pcRoute.getRouteInOes2(), minDateTimeRouteIn);
                lkMessages.addAll(personalCabinetService.getMessages(pcRoute.getRouteInOes2(), LkUtils.formatDateForLK(minDateTimeRouteIn), null, lkEpvvConnectionParamsName));
            }
        }
        log.info("lkMessages: {} ", lkMessages.size());
        log.debug("lkMessages: {} ", lkMessages);
        List<LkMessage> lkMessagesNoReceived = new ArrayList<>();
        if (!lkMessages.isEmpty()) {
            log.info("removing from list already loaded messages");
            // Stored LK guids are loaded once and matched against message ids. Only messages
            // already in the database are removed; a message returned by both inbound routes stays
            // in the list twice.
            List<String> tpkgInGuids = tpkgInRepo.getGuidsByTypeId(TpkgInTypesEnum.LK.getId());
            lkMessages.forEach(
                    message -> {
                        if (!tpkgInGuids.contains(message.getId())) {
                            lkMessagesNoReceived.add(message);
                        }
                    });
            log.info("lkMessages no yet Received: {} ", lkMessagesNoReceived.size());
            log.debug("lkMessagesNoReceived: {} ", lkMessagesNoReceived);
        } else {
            log.debug("no get messages from lk");
        }
        // Always returns a new list, which is empty when the service returned nothing or
        // everything was already stored.
        return lkMessagesNoReceived;
    }

    @Override
    public List<LkMessage> selectSuitableMsgs(List<LkMessage> lkMessages, TpkgOutTypeEnum tpkgOutTypeEnum) {
        // Null or empty input returns a new empty list without touching the repositories.
        if (lkMessages == null || lkMessages.isEmpty()) {
            log.warn("try select Suitable Msgs from empty list lkMessages");
            return new ArrayList<>();
        }
        log.info("start select Suitable Msgs from lkMessages:{}", lkMessages.size());
        List<LkMessage> suitableMsgs = new ArrayList<>();
        // A message is kept only if its correlationId equals the guid of an outbound package of
        // the given type sent via LD and no TpkgIn row has its id yet; the TpkgIn lookup is a
        // separate query for each matching message.
        List<String> guidsTpkgOut = tpkgOutRepo.getGuidsTpkgOutByTypeAndDispatchMethod(tpkgOutTypeEnum.getId(), DispatchMethodEnum.LD.getId());
        lkMessages.forEach(message -> {
                    if (guidsTpkgOut.contains(message.getCorrelationId())) {
                        List<TpkgIn> tpkgIns = tpkgInRepo.findByGuid(message.getId());
                        if (tpkgIns.isEmpty()) {
                            suitableMsgs.add(message);
                        }
                    }
                }
        );
        log.info("finish select Suitable Msgs:{}", suitableMsgs.size());
        return suitableMsgs;
    }

    @Override
    public File downloadLkMessageFilesZip(String msgId, String lkEpvvConnectionParamsName) throws PersonalCabinetException, IOException {
        log.info("downloadLkMessageFilesZip(): {}", msgId);
        // A random UUID names the directory, so concurrent downloads of the same message id write
        // to different folders. The caller owns the returned file and its directory.
        Path tempPath = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        // Any leftover directory with that name is removed first, so the archive is always written
        // into an empty folder.
        MyFileUtils.deleteDirWithFiles(tempPath.toFile());
        if (!Files.exists(tempPath)) {
            // Failure to create the folder throws PersonalCabinetException before anything is
            // downloaded.
            if (!tempPath.toFile().mkdirs()) {
                throw new PersonalCabinetException("Ошибка создания временной директории " + tempPath);
            }
        }
        // The archive is named file_<msgId>.zip; personalCabinetService.getMessage writes the
        // message content into it.
        File file = new File(tempPath.toString(), "file_" + msgId + ".zip");
        personalCabinetService.getMessage(msgId, file, lkEpvvConnectionParamsName);
        return file;
    }

    @Override
    public TpkgInFile insertDataToTpkgInFile(LkMessage lkMessage, String iesFileName, String titleTxt, TpkgTaskEnum tpkgTaskEnum) throws TpkgInException {
        // A message id that already has a TpkgIn row is rejected, so the same receipt cannot be
        // registered twice through this method.
        List<TpkgIn> tpkgIns = tpkgInRepo.findByGuid(lkMessage.getId());
        if (!tpkgIns.isEmpty()) {
            throw new TpkgInException("Квитанция " + lkMessage.getId() + " уже загружена.");
        }
        // Parsing happens before any insert, so a bad creation date leaves no rows behind.
        ZonedDateTime creationDate = DateParseUtils.parseFromStringInstant(lkMessage.getCreationDate());
        if (creationDate == null) {
            throw new TpkgInException("Ошибка разбора даты создания квитанции");
        }
        // The TpkgIn row must be inserted first, because its generated id becomes tpkgId of the
        // file row; the message's task value is stored as the route.
        TpkgIn tpkgIn = insertTpkgIn(lkMessage.getId(), lkMessage.getTask(), titleTxt, tpkgTaskEnum, creationDate);
        TpkgInFile tpkgInFile = TpkgInFile.builder().tpkgId(tpkgIn.getId()).fileName(iesFileName).build();
        // Only one TpkgInFile is created here, named iesFileName and with no receipt type set.
        tpkgInFile.setId(tpkgInFileRepo.insert(tpkgInFile));
        return tpkgInFile;
    }

    @Override
    public TpkgIn insertTpkgIn(String guid, String route, String msgSubject, TpkgTaskEnum tpkgTaskEnum, ZonedDateTime creationDate) {
        // The row always starts with receive method MP, type LK and state RECEIVED, with the
        // receive time taken from the local clock. A null tpkgTaskEnum stores a null task id, but
        // a null creationDate throws a NullPointerException here.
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
        // The id returned by the insert is written back so callers can link file rows to this
        // package.
        tpkgIn.setId(tpkgInRepo.insert(tpkgIn));
        return tpkgIn;
    }

    @Override
    public List<TpkgInFile> processingIESs1(
            String guidTpkg,
            String message,
            List<LkFile> lkFiles,
            TpkgIn tpkgIn,
            Path receiptTmpDir
    ) throws ReceiveTALKReceiptException {
        try {
            // The status file name is resolved case-insensitively from the message's file list, so
            // an entry such as STATUS.xml is read under its real name.
            Path statusXml = Path.of(receiptTmpDir.toString(), getStatusXmlFileName(lkFiles));
            log.debug("Path status.xml:{}", statusXml);
            ReceiptStatus receiptStatus = unmarshallingReceiptStatusIgr(statusXml);
            log.debug("шаг 11. обновление статуса упаковки квитанции {}", receiptStatus);
            // The status text is compared case-sensitively; anything other than exactly "rejected"
            // or "registered" gets processing error 4 and goes to Broken_files.
            if (!receiptStatus.getStatus().equals("rejected") && !receiptStatus.getStatus().equals("registered")) {
                log.error("ошибка чтения/разбора файла status.xml:");
                setTpkgInSructureError(tpkgIn, 4);
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("Невозможно идентифицировать статус из файла status.xml");
            } else {
                // The IESS1_UNPACKED state is persisted before any file rows exist, so a later
                // failure leaves the package in a state that was set after this point.
                tpkgIn.setStateId(TpkgInStateEnum.IESS1_UNPACKED.getId());
                tpkgInRepo.update(tpkgIn);
            }

            log.debug(" шаг 12 - создание записей о файлах квитанций ");
            List<TpkgInFile> tpkgInFiles = new ArrayList<>();
            Optional<String> protocolFileNameOptional = getProtocolFileName(lkFiles);
            // A rejected status needs a protocol*.html file; without one the package gets
            // processing error 3.
            if (receiptStatus.getStatus().equals("rejected") && protocolFileNameOptional.isEmpty()) {
                log.error("У квитанции ИЭСс1 не найден файл протокола");
                setTpkgInSructureError(tpkgIn, 3);
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("У квитанции XBRL не найден файл протокола");
            }
            if (receiptStatus.getStatus().equals("rejected")) {
                // For a rejected status the protocol row is inserted first and tagged IESS1, while
                // status.xml is stored untagged, so the protocol becomes the main file at index 0.
                TpkgInFile tpkgInFileProtocol = TpkgInFile.builder().tpkgId(tpkgIn.getId()).fileName(protocolFileNameOptional.get()).receiptTypeId(ReceiptTypeEnum.IESS1.getId()).build();
                tpkgInFileProtocol.setId(tpkgInFileRepo.insert(tpkgInFileProtocol));
                tpkgInFiles.add(tpkgInFileProtocol);
                TpkgInFile tpkgInFileStatus = TpkgInFile.builder().tpkgId(tpkgIn.getId()).fileName(getStatusXmlFileName(lkFiles)).build();
                tpkgInFileStatus.setId(tpkgInFileRepo.insert(tpkgInFileStatus));
                tpkgInFiles.add(tpkgInFileStatus);
            } else {
                // For a registered status only status.xml is recorded, and it is the main file
                // tagged IESS1.
                TpkgInFile tpkgInFileStatus = TpkgInFile.builder().tpkgId(tpkgIn.getId()).fileName(getStatusXmlFileName(lkFiles)).receiptTypeId(ReceiptTypeEnum.IESS1.getId()).build();
                tpkgInFileStatus.setId(tpkgInFileRepo.insert(tpkgInFileStatus));
                tpkgInFiles.add(tpkgInFileStatus);
            }

            // A status without a date marks every file row created so far with state 1 before the
            // directory is moved and the exception thrown.
            if (receiptStatus == null || receiptStatus.getDateTime() == null) {
                updateFilesStateId(tpkgInFiles, 1);
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("Статус или дата статуса не определены");
            }
            // Проверка ЭП СКЗИ
            if (!checkSigMainFile(lkFiles, receiptTmpDir)) {
                // A signature failure uses its own outcome: the package gets SKZI_ERROR and the
                // file rows get state 4, instead of the STRUCT_ERROR and processing error code
                // used for structure problems.
                log.debug("SKZI error");
                setTpkgInState(tpkgIn, TpkgInStateEnum.SKZI_ERROR);
                updateFilesStateId(tpkgInFiles, 4);
                moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                throw new ReceiveTALKReceiptException("Ошибка проверки подписи файла квитанции");
            }
            // Fills in the main row's guids, date and result code and marks every row MUTCHED; the
            // returned list keeps the main row first for saveReceiptTmpDirToStoreDir.
            updateTpkgInFiles(guidTpkg, message, lkFiles, receiptStatus, tpkgInFiles);

            return tpkgInFiles;

        } catch (JAXBException e) {
            log.error("ошибка чтения/разбора файла status.xml:", e);
            setTpkgInSructureError(tpkgIn, 4);
            moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
            throw new ReceiveTALKReceiptException("Невозможно идентифицировать статус из файла status.xml");
        }
    }


    public ReceiptStatusIgr unmarshallingReceiptStatusIgr(Path filePath) throws JAXBException {
        // A new JAXBContext is built for each call, so nothing is cached between parses.
        JAXBContext context = JAXBContext.newInstance(ReceiptStatusIgr.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        // разбор без DTD и внешних сущностей
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // The input stream is closed by try-with-resources, and the stream reader is closed
        // separately in the finally block, because XMLStreamReader is not AutoCloseable.
        try (InputStream inputStream = Files.newInputStream(filePath)) {
            XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(inputStream);
            try {
                return (ReceiptStatusIgr) unmarshaller.unmarshal(xmlStreamReader);
            } finally {
                xmlStreamReader.close();
            }
        } catch (IOException | XMLStreamException e) {
            // I/O and StAX errors are rewrapped so that callers handle a single exception type.
            throw new JAXBException(e.getMessage(), e);
        }
    }

    @Override
    public ReceiptStatusIgr getReceiptStatusIgr(List<LkFile> lkFiles, Path receiptTmpDir) throws JAXBException {
        // Uses the same file lookup and parser as processingIESs1 but changes no database state.
        Path statusXml = Path.of(receiptTmpDir.toString(), getStatusXmlFileName(lkFiles));
        log.debug("Path status.xml:{}", statusXml);
        return unmarshallingReceiptStatusIgr(statusXml);
    }

    @Override
    public void setTpkgInSructureError(TpkgIn tpkgIn, int procErr) {
        // Sets STRUCT_ERROR together with the given processing error code and persists it at once;
        // the codes passed in this class are 3 and 4.
        log.warn("Set structure error for tpkgIn:{}", tpkgIn.getGuid());
        tpkgIn.setStateId(TpkgInStateEnum.STRUCT_ERROR.getId());
        tpkgIn.setProcErrId(procErr);
        tpkgInRepo.update(tpkgIn);
    }

    @Override
    public void moveReceiptTmpDirToBrokenDir(Path receiptTmpDir, TpkgIn tpkgIn) {
        String receiptDirName = receiptTmpDir.getFileName().toString();
        // The target is <storage>/Receipt/TA/Broken_files/<temp dir name>; for a temporary
        // directory named abc, the stored dirName becomes Receipt/TA/Broken_files/abc.
        Path brokenDirPath = Path.of(appSettingsService.getStoragePath().toString(), "Receipt", "TA", "Broken_files", receiptDirName);
        try {
            MyFileUtils.moveDir(receiptTmpDir, brokenDirPath);
        } catch (Exception e) {
            log.error("Ошибка при перемещении файла входящей квитанции в директорию хранения некорректных квитанций", e);
        }
        tpkgIn.setDirName(Path.of("Receipt", "TA", "Broken_files", receiptDirName).toString());
        // The file name is always set to ESODReceipt.xml, whatever files the receipt actually
        // contained.
        tpkgIn.setFileName("ESODReceipt.xml");
        tpkgInRepo.update(tpkgIn);
    }

    @Override
    public String getStatusXmlFileName(List<LkFile> lkFiles) {
        // A null or empty list falls back to the literal name status.xml.
        if (lkFiles == null || lkFiles.isEmpty()) {
            return "status.xml";
        }
        // Null entries and entries with null names are skipped. The first case-insensitive match
        // is returned with its original spelling, e.g. "Status.XML", so the path built from it
        // matches the file on disk.
        for (LkFile lkFile : lkFiles) {
            if (lkFile != null && lkFile.getName() != null
                    && lkFile.getName().equalsIgnoreCase("status.xml")) {
                return lkFile.getName();
            }
        }
        return "status.xml";
    }

    private Optional<String> getProtocolFileName(List<LkFile> lkFiles) {
        AtomicReference<Optional<String>> result = null;
        // Returns the first file whose lower-cased name starts with "protocol" and ends with
        // ".html", keeping the original case; e.g. "Protocol_1.HTML" matches. A null list or a
        // null file name throws a NullPointerException.
        for (LkFile lkFile : lkFiles) {
            String fileName = lkFile.getName().toLowerCase();
            if (fileName.startsWith("protocol") && fileName.endsWith(".html")) {
                return Optional.of(lkFile.getName());
            }
        }
        return Optional.empty();
    }

    private void setTpkgInState(TpkgIn tpkgIn, TpkgInStateEnum tpkgInStateEnum) {
        // Unlike setTpkgInSructureError, this leaves procErrId unchanged.
        log.info("Установка статуса записи БД об упаковке {} : {}", tpkgIn.getGuid(), tpkgInStateEnum.getId());
        tpkgIn.setStateId(tpkgInStateEnum.getId());
        tpkgInRepo.update(tpkgIn);
    }

    @Override
    public void updateFilesStateId(List<TpkgInFile> tpkgInFiles, int stateId) {
        // Issues one update for each row; an empty list writes nothing.
        for (TpkgInFile tpkgInFile : tpkgInFiles) {
            tpkgInFile.setStateId(stateId);
            tpkgInFileRepo.update(tpkgInFile);
        }
    }

    /**
     * Проверка подписи квитанции во входном пакете.
     *
     * @param lkFiles список файлов квитанции
     * @return true - если подпись корректна
     */
    @Override
    public boolean checkSigMainFile(List<LkFile> lkFiles, Path receiptTmpDir) {
        String mainFile;
        // The main file is chosen in this order: ESODReceipt.xml if it and its .sig are both
        // listed, then IESr2Protocol.xml with its .sig, then the first protocol*.html, and
        // otherwise the status.xml name.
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
        // The signature is expected next to the main file as <name>.sig; for the protocol and
        // status branches its presence is not checked before verifySign is called.
        Path mainFileSigPath = Path.of(receiptTmpDir.toString(), mainFile + ".sig");
        Result verifyMainFileSignResult = personalCabinetService.verifySign(mainFilePath.toString(), mainFileSigPath.toString());
        // Only a null result or result code 1 counts as failure; any other code is accepted.
        if (verifyMainFileSignResult == null || verifyMainFileSignResult.getResultCode() == 1) {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkFileExist(LkReceipt lkReceipt, String fileName) {
        // Delegates to the list overload, so a receipt with null files yields false.
        return checkFileExist(lkReceipt.getFiles(), fileName);
    }

    @Override
    public boolean checkFileExist(List<LkFile> files, String fileName) {
        // The name match is exact but case-insensitive; a null list yields false, while an entry
        // with a null name throws a NullPointerException.
        return files != null && files.stream().anyMatch(file -> file.getName().equalsIgnoreCase(fileName));
    }

    @Override
    public boolean checkEsodReceiptFileAndSigExist(LkReceipt lkReceipt) {
        // Same rule as the list overload, applied to the receipt's files.
        return checkEsodReceiptFileAndSigExist(lkReceipt.getFiles());
    }

    @Override
    public boolean checkIESr2ProtocolReceiptFileAndSigExist(LkReceipt lkReceipt) {
        // Same rule as the list overload, applied to the receipt's files.
        return checkIESr2ProtocolReceiptFileAndSigExist(lkReceipt.getFiles());
    }

    @Override
    public boolean checkEsodReceiptFileAndSigExist(List<LkFile> files) {
        // Both ESODReceipt.xml and ESODReceipt.xml.sig must be listed, matched case-insensitively;
        // having only one of them returns false.
        if (files == null || files.isEmpty()) {
            log.info("Список файлов пуст.");
            return false;
        }
        boolean hasStatusXml = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("ESODReceipt.xml"));
        boolean hasStatusXmlSig = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("ESODReceipt.xml.sig"));

        if (hasStatusXml && hasStatusXmlSig) {
            return true;
        } else {
            log.info("Отсутствует файл(ы) ESODReceipt.xml и/или ESODReceipt.xml.sig");
            return false;
        }
    }

    @Override
    public boolean checkIESr2ProtocolReceiptFileAndSigExist(List<LkFile> files) {
        // Same pairing rule as the ESODReceipt check, applied to IESr2Protocol.xml and its .sig.
        if (files == null || files.isEmpty()) {
            log.info("Список файлов пуст.");
            return false;
        }
        boolean hasStatusXml = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("IESr2Protocol.xml"));
        boolean hasStatusXmlSig = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("IESr2Protocol.xml.sig"));

        if (hasStatusXml && hasStatusXmlSig) {
            return true;
        } else {
            log.info("Отсутствует файл(ы) IESr2Protocol.xml и/или IESr2Protocol.xml.sig");
            return false;
        }
    }

    private void updateTpkgInFiles(String guidTpkg, String message, List<LkFile> lkFiles, ReceiptStatus receiptStatus, List<TpkgInFile> tpkgInFiles) {
        if (tpkgInFiles == null || tpkgInFiles.isEmpty()) {
            return;
        }
        // Index 0 is the main file by the insertion order in processingIESs1.
        TpkgInFile mainTpkgInFile = tpkgInFiles.get(0);
        // The main row is matched to a listed file by name, ignoring case; if no listed file has
        // that name, Optional.get throws NoSuchElementException.
        LkFile lkFileMain = lkFiles.stream().filter(file -> file.getName().equalsIgnoreCase(mainTpkgInFile.getFileName())).findAny().get();
        // The row takes the personal-cabinet file id as its guid and the outbound package guid as
        // guidTpkg; saveReceiptTmpDirToStoreDir later relies on guidTpkg.
        mainTpkgInFile.setGuid(lkFileMain.getId());
        mainTpkgInFile.setGuidTpkg(guidTpkg);
        mainTpkgInFile.setDateCreate(
                receiptStatus.getDateTime().atZone(ZonedDateTime.now().getZone()).toLocalDateTime()
        );
        // registered maps to code 0000 and rejected to 1000; any other status leaves the code
        // null, although processingIESs1 already stops on other statuses.
        String codeResult = null;
        if (receiptStatus.getStatus().equals("registered")) {
            codeResult = "0000";
        } else if (receiptStatus.getStatus().equals("rejected")) {
            codeResult = "1000";
        }
        mainTpkgInFile.setCodeResult(codeResult);
        // The result text comes from ApplicationA, using the code and the caller's message.
        mainTpkgInFile.setResult(ApplicationA.getDescriptionByCode(codeResult, message));
        tpkgInFileRepo.update(mainTpkgInFile);
        // Every row, including the main one again, is then marked MUTCHED, so the main row is
        // written twice.
        for (TpkgInFile tpkgInFile : tpkgInFiles) {
            tpkgInFile.setStateId(TpkgInFileStateEnum.MUTCHED.getId());
            tpkgInFileRepo.update(tpkgInFile);
        }
    }

    /**
     * Метод вызывается, когда очередной квитанции присвоен статус, и квитанция отправляется в отчет
     * по которому реализуется алгоритм установки статусов файлов
     *
     * @param currentKvit - текущая квитанция
     * @param report      - отчет {@link TpkgOutFile}
     */
    @Override
    public void changeStatus(TpkgInFile currentKvit, TpkgOutFile report) {
        log.info("Начало алгоритма присвоения статуса");
        // The receipt type selects a pair of outbound file states, and code 0000 picks the first
        // while any other code picks the second: IESZ gives 10 or 11, IESR1 gives 12 or 13, IESR2
        // gives 14 or 15, and IESS1 gives REGISTERED or REJECTED. Each branch persists the report
        // and then passes it to reportReestrAPIService.
        if (currentKvit.getReceiptTypeId().equals(ReceiptTypeEnum.IESZ.getId())) {
            // A null result code on a matching receipt type throws a NullPointerException here.
            if (currentKvit.getCodeResult().equals("0000")) {
                report.setStateId(10);
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - загружен id - " + report.getId());
            } else {
                report.setStateId(11);
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - не загружен id - " + report.getId());
            }
            reportReestrAPIService.updateReportStatus(report);
        }
        if (currentKvit.getReceiptTypeId().equals(ReceiptTypeEnum.IESR1.getId())) {
            if (currentKvit.getCodeResult().equals("0000")) {
                report.setStateId(12);
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - в обработке id - квитанции " + report.getId());
            } else {
                report.setStateId(13);
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - не принят в обработку id - квитанции " + report.getId());
            }
            reportReestrAPIService.updateReportStatus(report);
        }
        if (currentKvit.getReceiptTypeId().equals(ReceiptTypeEnum.IESR2.getId())) {
            if (currentKvit.getCodeResult().equals("0000")) {
                report.setStateId(14);
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - зарегистрированно id - квитанции" + report.getId());
            } else {
                report.setStateId(15);
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - отклонено id - квитанции" + report.getId());
            }
            reportReestrAPIService.updateReportStatus(report);
        }
        if (currentKvit.getReceiptTypeId() == ReceiptTypeEnum.IESS1.getId()) {
            if (currentKvit.getCodeResult().equals("0000")) {
                report.setStateId(TpkgOutFileStateEnum.REGISTERED.getId());
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - ЭС зарегистрирован id - квитанции" + report.getId());
            } else {
                report.setStateId(TpkgOutFileStateEnum.REJECTED.getId());
                tpkgOutFileRepo.update(report);
                log.info("Установлен статус - ЭС отклонено id - квитанции" + report.getId());
            }
            reportReestrAPIService.updateReportStatus(report);
        }
    }

    /**
     * Перенос из временной директории файлов квитанции в директорию хранения ИСХОДЯЩЕЙ услуги
     *
     * @param receiptTmpDir - временная дирректория с файлами квитанции
     * @param tpkgIn        tpkgIn
     * @param tpkgInFiles   tpkgInFiles
     */
    @Override
    public void saveReceiptTmpDirToStoreDir(Path receiptTmpDir, TpkgIn tpkgIn, List<TpkgInFile> tpkgInFiles) throws TpkgInException {
        // A missing package or file list throws without changing any state.
        if (tpkgIn == null || tpkgInFiles == null || tpkgInFiles.isEmpty()) {
            throw new TpkgInException("Ошибка переноса временной директории квитанции в директорию хранения исх. упаковки: " +
                    "не задана вх.упаковка или ее файлы");
        }
        // The first row is the main file, whose guidTpkg was filled in by updateTpkgInFiles.
        TpkgInFile tpkgInFile = tpkgInFiles.get(0);
        String guid = tpkgInFile.getGuidTpkg();
        // Without an outbound guid the package is set to STRUCT_ERROR and the temporary directory
        // stays where it is.
        if (guid == null || guid.isEmpty()) {
            log.error("Error move dir tpkgIn to storage dir of tpkgOut: not set tpkgOut guid.");
            setTpkgInState(tpkgIn, TpkgInStateEnum.STRUCT_ERROR);
            throw new TpkgInException("Ошибка переноса временной директории квитанции в директорию хранения исх. упаковки: " +
                    "на задан GUID исх.упаковки");
        }
        log.debug("guid tpkg {}", guid);
        // формируем имя папки следующим образом: <TYPE_RECEIPT>_<DATE>
        String newDirName = "";
        // The folder prefix follows the main file's receipt type; an unmatched type leaves no
        // prefix, so the name is just the timestamp.
        if (tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IESZ.getId()) {
            newDirName = "IESz_";
        } else if (tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IESR1.getId()) {
            newDirName = "IESr1_";
        } else if (tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IESR2.getId()) {
            newDirName = "IESr2_";
        } else if (tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IESS1.getId()) {
            newDirName = "IESs1_";
        }
        // The name ends with the package creation time in the pattern yyyy-MM-dd_HH-mm-ss, e.g.
        // IESs1_ followed by that timestamp.
        newDirName = newDirName + tpkgIn.getDateCreate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));

        TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkg(tpkgInFile.getGuidTpkg());
        Path relativePath;
        /*
         * Если не найдена исходящая упаковка, то кладем в папку GuidTpkg,
         * иначе кладем в папку dirName исходящей упаковки
         */

        if (tpkgOut == null) {
            // With no matching outbound package, the receipt is stored under
            // Receipt/TA/<guid>/<folder>; otherwise it goes under the package's own
            // dirName/Receipt/<folder>.
            relativePath = Path.of("Receipt", "TA", guid, newDirName);
        } else {
            relativePath = Path.of(tpkgOut.getDirName(), "Receipt", newDirName);
        }
        // Only the path relative to the storage root is saved in the row; the absolute path is
        // used just for the move.
        Path taDirPath = Path.of(appSettingsService.getStoragePath().toString(), relativePath.toString());
        try {
            log.debug("moving receipt {} from temp {} to storage dir {}", guid, receiptTmpDir, taDirPath);
            MyFileUtils.moveDir(receiptTmpDir, taDirPath);
            // dirName and fileName are updated only after a successful move, so the row never
            // points to a folder that was not written.
            tpkgIn.setDirName(relativePath.toString());
            tpkgIn.setFileName(tpkgInFile.getFileName());
            tpkgInRepo.update(tpkgIn);
        } catch (Exception e) {
            log.error("Error move dir tpkgIn to storage dir of tpkgOut", e);
            // A failed move or update sets STRUCT_ERROR and rethrows as TpkgInException with the
            // cause attached.
            setTpkgInState(tpkgIn, TpkgInStateEnum.STRUCT_ERROR);
            throw new TpkgInException("Ошибка переноса временной директории квитанции в директорию хранения исх. упаковки: ", e);
        }
    }
}
