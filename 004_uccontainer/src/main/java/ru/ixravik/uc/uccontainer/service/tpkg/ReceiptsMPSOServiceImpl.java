/*
 * Pulls incoming messages from a personal cabinet (LK), keeps the ones that LkService links to
 * earlier sends, downloads and unpacks each one's zip, and records it as a TpkgInFile row. The
 * IES1 or IES2 XML inside is then validated and read, and its signature is checked. The receipt's
 * directory goes either into the storage tree or into a broken-files area, and the TpkgIn and
 * TpkgInFile rows get matching state ids. After a confirmed signature, handShakeOESReceiptsToOES
 * matches the receipt to the outgoing TpkgOutFile rows with the same package and message GUIDs. It
 * then sets their state from the receipt type and result code, notifies by mail, updates the
 * report registry and updates the parent TpkgOut rows.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.DetermineEncodingException;
import ru.ixravik.uc.uccontainer.exception.GetLkMessagesException;
import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.exception.PersonalCabinetException;
import ru.ixravik.uc.uccontainer.exception.TpkgInException;
import ru.ixravik.uc.uccontainer.model.LkFile;
import ru.ixravik.uc.uccontainer.model.LkMessage;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.PersonalCabinetService;
import ru.ixravik.uc.uccontainer.service.ReportReestrAPIService;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.SystemUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

@Service
public class ReceiptsMPSOServiceImpl implements ReceiptsMPSOService {

    private static final Logger log = LoggerFactory.getLogger(ReceiptsMPSOServiceImpl.class);
    /**
     * Receipt file names are compared by upper-casing them and checking the suffix, so "ies1.xml"
     * and "X_IES1.XML" both match.
     */
    private static final String IES1_XML = "IES1.XML";
    private static final String IES2_XML = "IES2.XML";

    /**
     * Repositories and services are injected through the constructor and only read afterwards; the
     * class keeps no per-call state in fields.
     */
    private final TpkgOutRepo tpkgOutRepo;

    private final TpkgOutFileRepo tpkgOutFileRepo;

    private final PersonalCabinetService personalCabinetService;

    private final TpkgInRepo tpkgInRepo;

    private final TpkgInFileRepo tpkgInFileRepo;

    private final AppSettingsService appSettingsService;

    private final ReportReestrAPIService reportReestrAPIService;

    private final TransportPackageOutService transportPackageOutService;

    private final MassMailNotificationService massMailNotificationService;

    private final LkService lkService;

    private final LoggerAPIService loggerAPIService;

    @Autowired
    public ReceiptsMPSOServiceImpl(TpkgOutRepo tpkgOutRepo,
                                   TpkgOutFileRepo tpkgOutFileRepo,
                                   PersonalCabinetService personalCabinetService,
                                   TpkgInRepo tpkgInRepo,
                                   TpkgInFileRepo tpkgInFileRepo,
                                   AppSettingsService appSettingsService,
                                   ReportReestrAPIService reportReestrAPIService,
                                   TransportPackageOutService transportPackageOutService,
                                   MassMailNotificationService massMailNotificationService,
                                   LkService lkService,
                                   LoggerAPIService loggerAPIService) {
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.personalCabinetService = personalCabinetService;
        this.tpkgInRepo = tpkgInRepo;
        this.tpkgInFileRepo = tpkgInFileRepo;
        this.appSettingsService = appSettingsService;
        this.reportReestrAPIService = reportReestrAPIService;
        this.transportPackageOutService = transportPackageOutService;
        this.massMailNotificationService = massMailNotificationService;
        this.lkService = lkService;
        this.loggerAPIService = loggerAPIService;
    }

    /**
     * Returns code 0 when no suitable message is found or every message got through download,
     * unpacking and the DB insert. It returns code 1 when the message list can't be fetched or any
     * message failed at those stages. Validation, signature and storage failures for a single
     * receipt are written to the event log but do not change the returned code.
     */
    @Override
    public Result receiveIes1Ies2(long actionId, String lkEpvvConnectionParamsName) {

        //Прием и загрузка квитанций ИЭС1, ИЭС2 из Личного Кабинета
        log.info("Прием и загрузка квитанций ИЭС1, ИЭС2 из Личного Кабинета");
        log.info("2. Сканирование ЛК отправка запроса на получение списка входящих сообщений");
        List<LkMessage> lkMessages;
        try {
            // A fetch failure ends the run at once with code 1 and the exception text, before
            // anything is downloaded or logged as an event.
            lkMessages = lkService.getLkMessages(TpkgOutTypeEnum.LK, lkEpvvConnectionParamsName);
        } catch (GetLkMessagesException e) {
            return new Result(1, e.getMessage());
        }

        log.info("3. Анализ полученных сообщений и отбор писем, связанных с ранее отправленными сообщениями.");
        // Only the messages selected here are downloaded; the choice is left entirely to
        // LkService.
        List<LkMessage> suitableMsgs = lkService.selectSuitableMsgs(lkMessages, TpkgOutTypeEnum.LK);

        // An empty selection is not an error: the run is logged as executed and returns code 0.
        if (suitableMsgs.isEmpty()) {
            String msg = "Новых квитанций ИЭС1, ИЭС2 не найдено";
            log.warn(msg);
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());
            return new Result(0, msg);
        }

        log.info("Найдено {} подходящих сообщений:{}", suitableMsgs.size(), suitableMsgs);
        log.info("5.Скачивание файлов квитаций ИЭС1/ИЭС2 во временную директорию.");
        // Ids collected here decide the final result; download and unpack failures both go into
        // downloadErrorIds.
        List<String> downloadErrorIds = new ArrayList<>();
        List<String> saveDBErrorIds = new ArrayList<>();
        // Maps message id to its downloaded zip; the processing loop below looks zips up by id, so
        // a message whose download failed is skipped there.
        Map<String, File> zips = new HashMap<>();
        for (LkMessage suitableMsg : suitableMsgs) {
            String id = suitableMsg.getId();
            try {
                // Each failure is caught per message, so one bad download does not stop the
                // others.
                File downloadedFile = lkService.downloadLkMessageFilesZip(id, lkEpvvConnectionParamsName);
                zips.put(id, downloadedFile);
                String msg = String.format("Загружен файл %s квитанции %s.", downloadedFile.getName(), id);
                loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.EXECUTED.Id());
            } catch (PersonalCabinetException | IOException e) {
                //написать 1 event в log_event
                //продолжить выполнение action
                log.error("Ошибка при скачивании файлов квитанции {}: ", id, e);
                String msg = String.format("Ошибка при скачивании файлов квитанции %s: %s", id, e.getMessage());
                loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                downloadErrorIds.add(id);
            }
        }

        log.info("8. Распаковка архивов с квитанциями ИЭС 1/ ИЭС2.");
        // Unpacking happens for every zip before any is processed. A zip that fails to unpack is
        // reported through downloadErrorIds but remains in the map.
        unpackingZips(zips, downloadErrorIds);
        for (LkMessage message : suitableMsgs) {
            // A missing entry means the download failed above and was already logged.
            File zipFile = zips.get(message.getId());
            if (zipFile == null) {
                log.warn("zip file for {} not found, not get from LK.", message.getId());
                continue;
            }
            // The zip's own parent directory is scanned, because unpacking writes into it and the
            // whole directory is later moved as one unit.
            File[] files = new File(zipFile.getParent()).listFiles();
            if (files == null) {
                log.warn("error in dir of zip - list of files null");
                continue;
            }
            File foundInsideDir = null;
            // If the archive produced several subdirectories, the last one returned by listFiles
            // is kept.
            for (File file : files) {
                if (file.isDirectory()) {
                    foundInsideDir = file;
                }
            }
            // With no unpacked subdirectory there is nothing to read, so the zip's temporary
            // directory is deleted and the message is skipped without a DB row.
            if (foundInsideDir == null) {
                log.warn("not found dir in dir of zip");
                MyFileUtils.delTempDirWFile(zipFile.getParentFile().toPath());
                continue;
            }

            // The unpacked folder is renamed to the fixed name "dir"; moveDirToTaDir relies on it
            // and stores the path with "dir" appended.
            File destFile = new File(foundInsideDir.getParent(), "dir");
            //переносить в dir
            if (foundInsideDir.renameTo(destFile)) {
                log.info("directory renamed successfully");
            } else {
                log.info("Failed to rename directory");
            }
            String[] pathnames = destFile.list();
            log.info("список файлов из директории " + destFile.getAbsolutePath());
            if (pathnames != null) {
                for (String pathname : pathnames) {
                    log.info(pathname);
                }
            }

            String currentDir = destFile.getAbsolutePath();

            // Title.txt is optional: if absent or unreadable, null is passed to the DB insert, and
            // a read error is only logged as an event.
            Path titleTxtPath = Path.of(currentDir, "Title.txt");
            String titleTxtContent = null;
            if (Files.exists(titleTxtPath)) {
                try {
                    titleTxtContent = Files.readString(titleTxtPath);
                    log.info("Содержимое файла title.txt:");
                    log.info(titleTxtContent);
                } catch (IOException e) {
                    String msg = String.format("Ошибка при чтении файла title.txt из состава квитанции %s", message.getId());
                    log.error(msg, e);
                    loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                }
            }

            // Null when the message lists no IES1/IES2 file; the row is still inserted below, but
            // the validation, move and matching block is skipped.
            String iesFileName = getIesFile(message.getFiles());
            int tpkgInFileId;
            try {
                // The returned id identifies the new TpkgInFile row, which every later status and
                // parameter update loads by this id.
                tpkgInFileId = lkService.insertDataToTpkgInFile(message, iesFileName, titleTxtContent, TpkgTaskEnum.LK);
            } catch (TpkgInException e) {
                String msg = String.format("Ошибка при добавлении данных в СУБД по квитанции %s", message.getId());
                log.error(msg, e);
                saveDBErrorIds.add(message.getId());
                //Завершение с ошибкой не делаем.
                //удалить временную директорию
                MyFileUtils.delTempDirWFile(Path.of(currentDir).getParent());
                //если вставка нового файла не удалась, то переносить временную директорию в хранилище не нужно.
                loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                continue;
            }

            // Everything below needs the XML file name, so it runs only when one was found in the
            // message's file list.
            if (iesFileName != null) {
                Path iesFilePath = Path.of(currentDir, iesFileName);
                // The detached signature is expected next to the XML under the same name plus
                // ".sig".
                Path signFilePath = Path.of(currentDir, iesFileName + ".sig");

                log.info("iesFilePath = " + iesFilePath);
                log.info("iesFilePath exists ? = {}", iesFilePath.toFile().exists());
                if (iesFilePath.toFile().exists() && iesFilePath.toFile().isFile()) {
                    log.info("iesFilePath size = {}", iesFilePath.toFile().length());
                }
                log.info("signFilePath = " + signFilePath);
                log.info("signFilePath exists ? = {}", signFilePath.toFile().exists());
                if (signFilePath.toFile().exists() && signFilePath.toFile().isFile()) {
                    log.info("signFilePath size = {}", signFilePath.toFile().length());
                }

                String encoding;
                try {
                    // The detected charset is used for schema validation; a detection failure
                    // marks the row as incorrect structure (state 1) and moves the directory to
                    // the broken-files area.
                    encoding = MyFileUtils.determineEncoding(iesFilePath);
                    log.info("кодировка файла: {}", encoding);
                } catch (DetermineEncodingException e) {
                    String msg = String.format("Ошибка при определении кодировки xml файла квитанции %s", message.getId());
                    log.error(msg, e);
                    loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    setIncorrectStructure(tpkgInFileId);
                    moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFileId, iesFileName, Path.of(currentDir).getFileName().toString());
                    continue;
                }

                // Starts empty so that, if reading the XML fails below, the parameters are still
                // written from an empty map.
                Map<String, String> iesDataMap = new HashMap<>();

                // Валидация квитанции
                // Последовательное чтение данных из квитанции
                if (iesFileName.toUpperCase().endsWith(IES1_XML)) {
                    // Validation failure sets state 1 on both rows and moves the directory to the
                    // broken area before moving on to the next message.
                    if (!TransportPackageUtils.validateIes1Xml(iesFilePath.toString(), Charset.forName(encoding))) {
                        String msg = String.format("Валидация IES1.xml НЕ прошла. Квитанция %s", message.getId());
                        log.error(msg);
                        loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                        setIncorrectStructure(tpkgInFileId);
                        moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFileId, iesFileName, Path.of(currentDir).getFileName().toString());
                        continue;
                    } else {
                        log.info("валидация IES1.xml прошла успешно.");
                    }

                    try {
                        // Read errors are only logged; the flow continues with whatever map is
                        // held.
                        iesDataMap = TransportPackageUtils.readIes1Data(iesFilePath.toString());
                    } catch (FileNotFoundException e) {
                        log.error("файл ИЭС1 не найден", e);
                    } catch (XMLStreamException e) {
                        log.error("Ошибка чтения " + iesFileName);
                    }
                    // Receipt type 2 is stored for IES1 and type 3 for IES2;
                    // handShakeOESReceiptsToOES picks the state table by these values.
                    setTpkgInFileParams(tpkgInFileId, 2, iesDataMap);
                } else if (iesFileName.toUpperCase().endsWith(IES2_XML)) {
                    if (!TransportPackageUtils.validateIes2Xml(iesFilePath.toString(), Charset.forName(encoding))) {
                        String msg = String.format("Валидация IES2.xml НЕ прошла. Квитанция %s", message.getId());
                        log.error(msg);
                        loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                        setIncorrectStructure(tpkgInFileId);
                        moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFileId, iesFileName, Path.of(currentDir).getFileName().toString());
                        continue;
                    } else {
                        log.info("валидация IES2.xml прошла успешно.");
                    }

                    try {
                        iesDataMap = TransportPackageUtils.readIes2Data(iesFilePath.toString());
                    } catch (FileNotFoundException e) {
                        log.error("файл ИЭС2 не найден", e);
                    } catch (XMLStreamException e) {
                        log.error("Ошибка чтения " + iesFileName);
                    }
                    // As for IES1, but with receipt type 3.
                    setTpkgInFileParams(tpkgInFileId, 3, iesDataMap);
                }

                log.info("Проверка подлиности подписи IES1.xml.sig / IES2.xml.sig");
                // Signature checking runs after the XML fields are stored, so a receipt that fails
                // here still has its parameters in the row. A result code of 0 counts as
                // confirmed.
                Result verifySignResult = personalCabinetService.verifySign(iesFilePath.toString(), signFilePath.toString());
                if (verifySignResult.getResultCode() == 0) {
                    log.info("проверка подлинности подписи прошла успешно.");

                    //statusId ставится 3
                    //имя xml файла с ИЭС1/ИЭС2 размещаем в tpkgIn.file_name
                    setOkStatus(tpkgInFileId, iesFileName, message.getCorrelationId());
                    // A failure while moving to storage is logged and the loop carries on to
                    // matching, because the row already holds the OK status.
                    try {
                        String okud = iesDataMap.get("okud");
                        String codeForm = iesDataMap.get("codeForm");
                        // The storage folder prefix prefers okud, then codeForm, then nothing. For
                        // example, okud "X1" with codeForm "Y2" gives "X1", and okud "" with
                        // codeForm "Y2" gives "Y2".
                        String formCode = "";
                        if (okud != null && !"".equals(okud))
                            formCode = okud;
                        else if (codeForm != null && !"".equals(codeForm))
                            formCode = codeForm;

                        // The whole temporary directory (the zip's parent) is moved, not only the
                        // renamed "dir" folder.
                        moveDirToTaDir(zipFile.getParentFile(), tpkgInFileId, formCode, message, iesDataMap.get("dateCreate"), iesFileName);
                    } catch (Exception e) {
                        //нужно добавить в log_event и продолжить работу
                        String msg = String.format("Квитанция %s Ошибка переноса временной директории в место хранения ТА: %s",
                                message.getId(), e.getMessage());
                        log.error(msg, e);
                        loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    }
                } else {
                    String msg = String.format("Подлинность подписи НЕ подтверждена. Квитанция %s", message.getId());
                    log.error(msg);
                    loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    //statusId ставится 2
                    setSkziErrorStatus(tpkgInFileId);
                    // An unconfirmed signature sets state 2 on both rows and moves the directory
                    // to the broken area; matching is not attempted.
                    moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFileId, iesFileName, Path.of(currentDir).getFileName().toString());
                    continue;
                }

                // Matching runs only when the signature was confirmed. It returns false by
                // itself when codeResult is missing.
                handShakeOESReceiptsToOES(actionId, tpkgInFileId, iesDataMap.get("codeResult"));
            }
        }

        // Download and unpack errors take priority over DB insert errors in the returned message.
        if (!downloadErrorIds.isEmpty()) {
            return new Result(1, "Возникла ошибка при получении файлов квитанций ИЭС1/ИЭС2. Идентификаторы входящих сообщений: "
                    + downloadErrorIds);
        }
        // These messages are reported as already received because their insert into the DB failed.
        if (!saveDBErrorIds.isEmpty()) {
            return new Result(1, "Возникла ошибка на этапе сохранении в БД информации о ИЭС1/ИЭС2. Указанные ИЭС1/2 уже приняты. "
                    + "Идентификаторы входящих сообщений: "
                    + saveDBErrorIds);
        }
        return new Result(0, "Квитанции ИЭС1/ИЭС2 успешно получены из ЛК.");
    }

    /**
     * Returns true when the receipt was marked as matched, including when newer receipts already
     * exist. It returns false, after logging an event, for a missing row or code, a duplicate IES1
     * registration or no matching outgoing files.
     */
    @Override
    public boolean handShakeOESReceiptsToOES(long actionId, int tpkgInFileId, String codeResult) {

        // The row is loaded fresh, so the values written earlier by setTpkgInFileParams and
        // setOkStatus (GUIDs, date, type) are the ones used.
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);

        if (tpkgInFile == null || codeResult == null) {
            String msg = "Квитирование невозможно, не заданы корректные параметры";
            log.error(msg);
            loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            return false;
        }
        log.info("Квитирование входящего файла guid:{}, {}", tpkgInFile.getGuid(), tpkgInFile.getResult());
        // An IES1 receipt whose result text reports a repeated OES identifier is treated only as a
        // warning, and no outgoing state is changed.
        if (tpkgInFile.getReceiptTypeId() == 2 &&
                tpkgInFile.getResult().contains("Регистрация ОЭС: повторный идентификатор ОЭС")) {
            String msg = String.format("Результат обработки %s: Регистрация ОЭС: повторный идентификатор ОЭС.",
                    tpkgInFile.getGuidTpkg());
            log.warn(msg);
            loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.WARNING.Id());
            return false;
        }

        // Outgoing files are matched on both the package GUID, which setOkStatus set from the
        // message's correlation id, and the message GUID read from the XML.
        List<TpkgOutFile> tpkgOutFileList = tpkgOutFileRepo.findByGuidTpkgAndGuid(tpkgInFile.getGuidTpkg(), tpkgInFile.getGuidMsg());
        if (tpkgOutFileList == null || tpkgOutFileList.isEmpty()) {
            String msg = String.format("Не найдено отправленное ЭС %s с подходящими GUID упаковки %s для квитирования",
                    tpkgInFile.getGuidMsg(), tpkgInFile.getGuidTpkg());
            log.error(msg);
            loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            return false;
        }

        //Если по ОЭС уже есть более поздние извещения, состояние не меняем
        List<TpkgInFile> tpkgInFiles = tpkgInFileRepo.findByNoGuidAndGuidTpkgAndGuidMsgAndDateCreateAfter(tpkgInFile.getGuid(), tpkgInFile.getGuidTpkg(), tpkgInFile.getGuidMsg(), tpkgInFile.getDateCreate());
        // A newer receipt for the same package and message, other than this one, means its status
        // must win. This one is only marked as matched, with no outgoing state change.
        if (tpkgInFiles != null && !tpkgInFiles.isEmpty()) {
            setSquashed(tpkgInFile);
            String msg = String.format("Найдены извещения на ОЭС %s посылки %s после даты этого извещения - прерываем квитовку, сквитировано.",
                    tpkgInFile.getGuidMsg(), tpkgInFile.getGuidTpkg());
            log.warn(msg);
            loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.WARNING.Id());
            return true;
        }

        // State 2 is the default and means no update. IES1 (type 2) with codeResult "0" gives 5
        // and any other code gives 6. IES2 (type 3) gives 7 for "0", 9 for "1" or "3", and 8 for
        // "2" or "4".
        int stateId = 2;
        if (tpkgInFile.getReceiptTypeId() == 2) {
            if (codeResult.equals("0")) {
                stateId = 5;
            } else {
                stateId = 6;
            }
        }
        if (tpkgInFile.getReceiptTypeId() == 3) {
            if (codeResult.equals("0")) {
                stateId = 7;
            } else if (codeResult.equals("1") || codeResult.equals("3")) {
                stateId = 9;
            } else if (codeResult.equals("2") || codeResult.equals("4")) {
                stateId = 8;
            }
        }
        // An unrecognised IES2 code such as "5" leaves stateId at 2, so no outgoing file is
        // touched, though the parent packages are still updated below.
        if (stateId != 2) {
            for (TpkgOutFile tpkgOutFile : tpkgOutFileList) {
                tpkgOutFile.setStateId(stateId);
                tpkgOutFileRepo.update(tpkgOutFile);

                // Notification and report update run per file, after that file's new state has
                // been saved.
                massMailNotificationService.notifyTpkgOutFile(tpkgOutFile, tpkgInFile);
                reportReestrAPIService.updateReportStatus(tpkgOutFile);
            }
        }

        // Called even when no file state changed, so the parent TpkgOut rows are still updated
        // from the current file list.
        transportPackageOutService.setTpkgOutsStateByTpkgOutFiles(tpkgOutFileList, tpkgInFile);

        // When called from receiveIes1Ies2, setOkStatus has already stored state 3, so
        // setSquashed's own check normally skips the write.
        setSquashed(tpkgInFile);
        String msg = String.format("Квитанция %s сквитирована с ЭС %s посылки %s ",
                tpkgInFile.getGuid(), tpkgInFile.getGuidMsg(), tpkgInFile.getGuidTpkg());
        log.info(msg);
        loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.EXECUTED.Id());
        return true;
    }

    /**
     * State 3 is written only when it differs from the current state, which avoids an extra
     * update; a null row is ignored.
     */
    private void setSquashed(TpkgInFile tpkgInFile) {
        if (tpkgInFile != null && tpkgInFile.getStateId() != 3) {
            tpkgInFile.setStateId(3);
            tpkgInFileRepo.update(tpkgInFile);
        }
    }

    /**
     * Copies the whole temp directory into the storage broken-files area under its own directory
     * name, then deletes the source. It records that relative path plus dirName in the parent
     * TpkgIn row.
     */
    private void moveDirToBrokenDir(File dir, int tpkgInFileId, String iesFileName, String dirName) {
        log.info("moveDirToBrokenDir() {}", dir);
        // Any earlier copy with the same temp directory name is deleted first, so the broken area
        // holds only the latest copy.
        Path dirRelated = Path.of("Receipt", "TA", "Broken_files", dir.getName());
        Path brokenDirPath = Path.of(appSettingsService.getStoragePath().toString(), dirRelated.toString());
        try {
            // An IOException here is only logged, and the TpkgIn row is still updated to point at
            // the broken-files path.
            MyFileUtils.deleteDirWithFiles(brokenDirPath.toFile());
            FileUtils.copyDirectory(dir, brokenDirPath.toFile());
            MyFileUtils.deleteDirWithFiles(dir);
        } catch (IOException e) {
            log.error("Ошибка при переносе архива входящей квитанции в директорию хранения некорректных квитанций", e);
        }
        // The TpkgInFile row is reloaded only to get its parent package id.
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFileRepo.findById(tpkgInFileId).getTpkgId());
        tpkgIn.setDirName(Path.of(dirRelated.toString(), dirName).toString());
        tpkgIn.setFileName(iesFileName);
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * Marks the file row as state 3 and stores the LK correlation id as its package GUID, which
     * handShakeOESReceiptsToOES later uses to find outgoing files.
     */
    private void setOkStatus(int tpkgInFileId, String iesFileName, String correlationId) {
        log.info("setOkStatus tpkgInFileId:{}, correlationId:{}", tpkgInFileId, correlationId);
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        tpkgInFile.setStateId(3);
        tpkgInFile.setGuidTpkg(correlationId);
        tpkgInFileRepo.update(tpkgInFile);
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        // The parent package gets state 4 for IES1 and 5 for IES2; any other name leaves its state
        // as it was but still saves the row.
        if (iesFileName.toUpperCase().endsWith(IES1_XML)) {
            tpkgIn.setStateId(4);
        } else if (iesFileName.toUpperCase().endsWith(IES2_XML)) {
            tpkgIn.setStateId(5);
        }
        tpkgInRepo.update(tpkgIn);
        log.info("tpkgIn:{}", tpkgIn.getGuid());
    }


    /**
     * Sets state 1 on both the file row and its parent package.
     */
    private void setIncorrectStructure(int tpkgInFileId) {
        log.info("setIncorrectStructure()");
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        tpkgInFile.setStateId(1);
        tpkgInFileRepo.update(tpkgInFile);
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        tpkgIn.setStateId(1);
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * Sets state 2 on both the file row and its parent package, used when the signature is not
     * confirmed.
     */
    private void setSkziErrorStatus(int tpkgInFileId) {
        log.info("setSkziErrorStatus()");
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        tpkgInFile.setStateId(2);
        tpkgInFileRepo.update(tpkgInFile);
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        tpkgIn.setStateId(2);
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * Builds the storage folder name from the form code, the bare IES file name and the creation
     * time. The folder goes under the matching outgoing package's directory when one exists,
     * otherwise under Receipt/TA/<correlation id>.
     */
    private void moveDirToTaDir(File dir, int tpkgInFileId, String okud, LkMessage message, String dateCreate, String iesFileName) throws IOException, InputParameterException {
        log.info("Перенос директории квитанции из временной директории в директорию хранения квитанций");
        if (message == null) {
            throw new InputParameterException("Не задано сообщение ЛК");
        }
        log.debug("dir:{}", dir);
        // dateCreate must be an ISO local date-time. A null or malformed value throws here, and
        // receiveIes1Ies2 catches that as a storage failure.
        LocalDateTime dt = LocalDateTime.parse(dateCreate);
        String formatedDateCreate = dt.format(DateTimeFormatter.ofPattern("yyyy-dd-MM_HH-mm-ss"));
        // "unknown" is used as the folder when the message carries no correlation id.
        String guid = "unknown";
        if (message.getCorrelationId() != null && !message.getCorrelationId().isEmpty()) {
            guid = message.getCorrelationId();
        }
        // getName drops any directory part of the file name, so "sub/IES1.xml" becomes "IES1.xml".
        String prexif = FilenameUtils.getName(iesFileName);
        String dirName;
        if (okud != null && !okud.isEmpty()){
            dirName = okud + "_" + prexif + "_" + formatedDateCreate;
        } else {
            dirName = prexif + "_" + formatedDateCreate;
        }

        // Both names become single path segments, so separators and "." or ".." are rejected
        // before any path is built.
        requireFileName(guid);
        requireFileName(dirName);

        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        // The package GUID set by setOkStatus links this receipt to its outgoing package, whose
        // stored directory then hosts the Receipt folder.
        TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkg(tpkgInFile.getGuidTpkg());
        Path taDirRelated;
        if (tpkgOut == null) {
            taDirRelated = Path.of("Receipt", "TA", guid, dirName);
        } else {
            taDirRelated = Path.of(tpkgOut.getDirName(), "Receipt", dirName);
        }
        log.debug("taDirRelated:{}", taDirRelated);
        Path taDirPath = Path.of(appSettingsService.getStoragePath().toString(), taDirRelated.toString());
        // If the target already exists, the message id is appended to the folder name and the path
        // is rebuilt under Receipt/TA/<guid>, whether or not an outgoing package was found.
        if (taDirPath.toFile().exists() && message.getId() != null) {
            dirName = dirName + "_" + message.getId();
            requireFileName(dirName);
            taDirRelated = Path.of("Receipt", "TA", guid, dirName);
            log.debug("taDirRelated:{}", taDirRelated);
            taDirPath = Path.of(appSettingsService.getStoragePath().toString(), taDirRelated.toString());
        }
        // The normalised target must lie strictly inside the storage root; it may not be the root
        // itself.
        Path storageBase = Path.of(appSettingsService.getStoragePath().toString()).toAbsolutePath().normalize();
        Path taDirNormalized = taDirPath.toAbsolutePath().normalize();
        if (!taDirNormalized.startsWith(storageBase) || taDirNormalized.equals(storageBase)) {
            throw new InputParameterException("Некорректный путь директории хранения квитанции: " + taDirRelated);
        }
        // Anything still at the target is removed first, because the directory move needs a target
        // that does not yet exist.
        MyFileUtils.deleteDirWithFiles(taDirPath.toFile());
        FileUtils.moveDirectory(dir, taDirPath.toFile());
        log.info("taDirPath:{}", taDirPath);
        // The stored path ends with "dir", the name the unpacked folder was renamed to in
        // receiveIes1Ies2.
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFileRepo.findById(tpkgInFileId).getTpkgId());
        tpkgIn.setDirName(Path.of(taDirRelated.toString(), "dir").toString());
        tpkgIn.setFileName(iesFileName);
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * Throws for any name containing "/" or "\" or equal to "." or "..", so the name cannot leave
     * its parent folder.
     */
    private static void requireFileName(String name) throws InputParameterException {
        if (name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            throw new InputParameterException("Некорректное имя директории: " + name);
        }
    }

    /**
     * Copies the fields read from the receipt XML into the file row; the map keys are those filled
     * by TransportPackageUtils.
     */
    private void setTpkgInFileParams(int tpkgInFileId, Integer receiptTypeId, Map<String, String> iesData) {
        log.info("setTpkgInFileParams()");
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        tpkgInFile.setGuid(iesData.get("guid"));
        tpkgInFile.setGuidMsg(iesData.get("guidMsg"));
        // dateCreate is converted with SystemUtils.mskToLocalDateTime; a missing value makes
        // LocalDateTime.parse throw, and that exception is not caught in this method.
        tpkgInFile.setDateCreate(SystemUtils.mskToLocalDateTime(LocalDateTime.parse(iesData.get("dateCreate"))));
        tpkgInFile.setResult(iesData.get("result"));
        tpkgInFile.setReceiptTypeId(receiptTypeId);
        tpkgInFile.setCodeForm(iesData.get("codeForm"));
        tpkgInFile.setOkud(iesData.get("okud"));
        String reportDate = iesData.get("reportDate");
        // Only a 10-character value, the length of an ISO yyyy-MM-dd date, is parsed; a parse
        // error is logged and the report date is left unset.
        if (reportDate != null && reportDate.length() == 10) {
            try {
                tpkgInFile.setDateReport(LocalDate.parse(reportDate, DateTimeFormatter.ISO_DATE));
            } catch (Exception e) {
                log.warn("Error parse report date:{}", reportDate);
            }
        }
        tpkgInFileRepo.update(tpkgInFile);
    }

    /**
     * Определить имя файла ИЭС1.xml / ИЭС2.xml среди файлов сообщения ЛК
     *
     * @param lkFiles файлы сообщения ЛК
     * @return имя последнего подходящего файла или null
     */
    private String getIesFile(List<LkFile> lkFiles) {
        String fileName;
        String iesFileName = null;
        // Later matches replace earlier ones; for ["a_IES1.xml", "b_IES2.xml"] the result is
        // "b_IES2.xml".
        for (LkFile lkFile : lkFiles) {
            fileName = lkFile.getName();
            if (fileName.toUpperCase().endsWith(IES1_XML)
                    || fileName.toUpperCase().endsWith(IES2_XML)) {
                iesFileName = fileName;
            }
        }
        log.info("found ies file name: " + iesFileName);
        return iesFileName;
    }

    /**
     * Unpack failures add the message id to downloadErrorIds, so they are reported as download
     * errors in the final result.
     */
    private void unpackingZips(Map<String, File> zips, List<String> downloadErrorIds) {
        log.info("unpackingZips()");
        for (Map.Entry<String, File> entry : zips.entrySet()) {
            File zip = entry.getValue();
            try {
                log.info("zip.getAbsolutePath() = {}", zip.getAbsolutePath());
                log.debug("zip.getParent() = {}", zip.getParent());
                // Extracts into the zip's own directory, where receiveIes1Ies2 later looks for the
                // unpacked subdirectory.
                MyFileUtils.decompress(zip.getAbsolutePath(), zip.getParent());
            } catch (IOException e) {
                log.error("Ошибка при разархивации квитанции от ЛК.", e);
                log.error("zip:{}", zip);
                downloadErrorIds.add(entry.getKey());
            }
        }
    }

}
