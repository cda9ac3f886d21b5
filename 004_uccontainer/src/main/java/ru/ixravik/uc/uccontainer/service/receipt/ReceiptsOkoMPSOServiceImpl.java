/*
 * Fetches receipt messages from the personal cabinet (ЛК) service and files each one in storage.
 * For each message it downloads and unpacks a zip, records a TpkgInFile row, then validates and
 * reads its IES1 or IES2 XML, checks the signature, and marks the matching outbound files
 * (TpkgOutFile) with a result state. receiveIes1Ies2 drives the whole path. The private helpers
 * reload the TpkgInFile row and its parent TpkgIn by id, change their states, and move the receipt
 * folder either under Receipt/TA or into Receipt/TA/Broken_files. The row must exist, via
 * insertDataToTpkgInFile, before any helper that looks it up. A failure in one message is logged
 * and the loop goes on to the next message. Only download, unpack, receipt-parse and insert
 * failures change the final result code.
 */
package ru.ixravik.uc.uccontainer.service.receipt;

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
import ru.ixravik.uc.uccontainer.exception.LkReceiptException;
import ru.ixravik.uc.uccontainer.exception.PersonalCabinetException;
import ru.ixravik.uc.uccontainer.exception.TpkgInException;
import ru.ixravik.uc.uccontainer.model.LkMessage;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInStateEnum;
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
import ru.ixravik.uc.uccontainer.service.lk.Destination;
import ru.ixravik.uc.uccontainer.service.lk.LkService;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrAPIService;
import ru.ixravik.uc.uccontainer.service.tpkg.ArchiveService;
import ru.ixravik.uc.uccontainer.utils.LkUtils;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.ReceiptUtils;
import ru.ixravik.uc.uccontainer.utils.SystemUtils;

/**
 * Прием и загрузка квитанций по результатам обработки пакета ЭС в МПСО
 */
@Service
@Deprecated
public class ReceiptsOkoMPSOServiceImpl implements ReceiptsOkoMPSOService {

    /**
     * Static so that the static logReceiptFiles can also log through it.
     */
    private static final Logger log = LoggerFactory.getLogger(ReceiptsOkoMPSOServiceImpl.class);

    private final ArchiveService archiveService;

    private final TpkgOutRepo tpkgOutRepo;

    private final TpkgOutFileRepo tpkgOutFileRepo;

    private final PersonalCabinetService personalCabinetService;

    private final TpkgInRepo tpkgInRepo;

    private final TpkgInFileRepo tpkgInFileRepo;

    private final AppSettingsService appSettingsService;

    private final ReportReestrAPIService reportReestrAPIService;

    private final MassMailNotificationService massMailNotificationService;
    private final LkService lkService;

    private final LoggerAPIService loggerAPIService;
    /**
     * Suffixes compared against the upper-cased IES file name, so "Ies1.xml" and "IES1.XML" both
     * select the IES1 branch.
     */
    private static final String IES1_XML = "IES1.XML";
    private static final String IES2_XML = "IES2.XML";

    @Autowired
    public ReceiptsOkoMPSOServiceImpl(
        TpkgOutRepo tpkgOutRepo,
        TpkgOutFileRepo tpkgOutFileRepo,
        PersonalCabinetService personalCabinetService,
        TpkgInRepo tpkgInRepo,
        TpkgInFileRepo tpkgInFileRepo,
        AppSettingsService appSettingsService,
        ReportReestrAPIService reportReestrAPIService,
        MassMailNotificationService massMailNotificationService,
        LkService lkService,
        LoggerAPIService loggerAPIService,
        ArchiveService archiveService
    ) {
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.personalCabinetService = personalCabinetService;
        this.tpkgInRepo = tpkgInRepo;
        this.tpkgInFileRepo = tpkgInFileRepo;
        this.appSettingsService = appSettingsService;
        this.reportReestrAPIService = reportReestrAPIService;
        this.massMailNotificationService = massMailNotificationService;
        this.lkService = lkService;
        this.loggerAPIService = loggerAPIService;
        this.archiveService = archiveService;
    }


    /**
     * Загрузка входящих ИЭС1 и ИЭС2 с сервиса ЛК
     * <p>
     * 2. Сканирование ЛК отправка запроса на получение списка входящих сообщений
     * 3. Анализ полученных сообщений и отбор писем, связанных с ранее отправленными сообщениями
     * 3.1. Если сообщений нет выходим
     * 5. Скачивание файлов квитаций ИЭС1/ИЭС2 во временную директорию
     * 8. Распаковка архивов с квитанциями ИЭС 1/ ИЭС2
     * 9. Обработка файла квитанции ИЭС1/ ИЭС2
     * 9.1. Занесение данных квитанции в БД
     * 9.3. Определение кодировки файла ИЭС
     * 9.3.1.1. Валидация ИЭС
     * 9.3.1.1.2. чтение данных из ИЭС
     * 9.3.1.1.4. Проверка подлинности ЭП
     * 9.3.2.1. Рукопожатие ФОИВ-ОЭС в части ИЭС
     * 10. Перенос директории квитанции из временной директории в директорию хранения квитанций
     *
     * @return Result - коды результатов:
     * 0 -нет ошибок,
     * 1 - ошибка при получении или сохранении квитанций
     */
    @Deprecated
    @Override
    public Result receiveIes1Ies2(long actionId, String lkEpvvConnectionParamsName) {
        log.info("Прием и загрузка квитанций ИЭС1, ИЭС2 из Личного Кабинета");
        log.info("2. Сканирование ЛК отправка запроса на получение списка входящих сообщений");
        List<LkMessage> lkMessages;
        try {
            // A failure to list messages ends the run at once with code 1, before anything is
            // downloaded or written.
            lkMessages = lkService.getLkMessages(TpkgOutTypeEnum.LK_ROKO, lkEpvvConnectionParamsName, false);
        } catch (GetLkMessagesException e) {
            return new Result(1, e.getMessage());
        }

        log.info("3. Анализ полученных сообщений и отбор писем, связанных с ранее отправленными сообщениями.");
        // Only messages kept by this selection go further. An empty selection is not an error: it
        // logs an EXECUTED event and returns code 0.
        List<LkMessage> suitableMsgs = lkService.selectSuitableMsgsByCorrelationId(lkMessages, TpkgOutTypeEnum.LK_ROKO);
        if (suitableMsgs.isEmpty()) {
            String msg = "Новых квитанций ИЭС1, ИЭС2 не найдено";
            log.warn(msg);
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());
            return new Result(0, msg);
        }
        log.info("Найдено {} подходящих сообщений:{}", suitableMsgs.size(), suitableMsgs);

        log.info("5.Скачивание файлов квитаций ИЭС1/ИЭС2 во временную директорию.");
        // Collects message ids whose download, unzip or receipt-name/insert step failed with
        // LkReceiptException. Any entry makes the run return code 1.
        List<String> downloadErrorIds = new ArrayList<>();//LKmsg id inbox
        // Collects only ids whose TpkgInFile insert threw TpkgInException. It is reported only
        // when downloadErrorIds is empty.
        List<String> saveDBErrorIds = new ArrayList<>();//LKmsg id inbox
        // Maps message id to its downloaded zip. A missing entry later means the message is
        // skipped without further work.
        Map<String, File> zips = new HashMap<>();
        for (LkMessage suitableMsg : suitableMsgs) {
            String id = suitableMsg.getId();
            try {
                // A failed download puts nothing into zips, so the processing loop below skips
                // this message.
                File downloadedFile = lkService.downloadLkMessageFilesZip(id, lkEpvvConnectionParamsName);
                zips.put(id, downloadedFile);
                String msg = String.format("Загружен файл %s квитанции %s.", downloadedFile.getName(), id);
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());
            } catch (PersonalCabinetException | IOException e) {
                log.error("Ошибка при скачивании файлов квитанции {}: ", id, e);
                String msg = String.format("Ошибка при скачивании файлов квитанции %s: %s", id, e.getMessage());
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                downloadErrorIds.add(id);
            }
        }

        log.info("8. Распаковка архивов с квитанциями ИЭС 1/ ИЭС2.");
        // Each zip is extracted into its own parent folder. A failed extraction adds the id to
        // downloadErrorIds but leaves the zip in the map, so the loop still inspects that folder.
        unpackingZips(zips, downloadErrorIds);

        // Each continue below abandons only the current message. Later stages such as validation,
        // signature and move failures do not change the final result code.
        for (LkMessage message : suitableMsgs) {
            File zipFile = zips.get(message.getId());
            if (zipFile == null) {
                log.warn("zip file for {} not found, not get from LK.", message.getId());
                continue;
            }
            // The extracted content is looked for beside the zip. Any subdirectory there is taken
            // as the receipt folder, and with several subdirectories the last one returned by
            // listFiles wins.
            File dirOfZip = new File(zipFile.getParent());
            File[] files = dirOfZip.listFiles();
            if (files == null) {
                log.warn("error in dir of zip - list of files null");
                continue;
            }
            File foundInsideDir = null;
            for (File file : files) {
                if (file.isDirectory()) {
                    foundInsideDir = file;
                }
            }
            // Without a subdirectory the whole temporary folder, zip included, is deleted and the
            // message is skipped without adding it to an error list.
            if (foundInsideDir == null) {
                log.warn("not found dir in dir of zip");
                MyFileUtils.delTempDirWFile(dirOfZip.toPath());
                continue;
            }
            // The receipt folder is renamed to the fixed name "dir". moveDirToTaDir stores the
            // package path with "dir" appended, and moveDirToBrokenDir gets "dir" as its dirName.
            // A failed rename is only logged, and the code continues with the "dir" path
            // regardless.
            final File destFile = new File(foundInsideDir.getParent(), "dir");
            boolean success = foundInsideDir.renameTo(destFile);
            if (success) {
                log.info("directory renamed successfully");
            } else {
                log.info("Failed to rename directory");
            }

            // The listing is logged for diagnostics only; its result is not used further.
            String[] pathnames = destFile.list();
            log.info("список файлов из директории " + destFile.getAbsolutePath());
            if (pathnames != null) {
                for (String pathname : pathnames) {
                    log.info(pathname);
                }
            }

            String currentDir = destFile.getAbsolutePath();

            // Title.txt is optional. If it is absent or unreadable, titleTxtContent stays null and
            // is passed on as null. Files.readString decodes as UTF-8, so a file in another
            // encoding ends up in the catch block, which logs an action error but does not stop
            // the message.
            Path titleTxtPath = Path.of(currentDir, "Title.txt");
            String titleTxtContent = null;
            if (Files.exists(titleTxtPath)) {
                //Чтение содержимого файла Title.txt
                try {
                    titleTxtContent = Files.readString(titleTxtPath);
                    log.info("Содержимое файла title.txt:");
                    log.info(titleTxtContent);
                } catch (IOException e) {
                    String msg = String.format("Ошибка при чтении файла title.txt из состава квитанции %s", message.getId());
                    log.error(msg, e);
                    loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                }
            }

            // These are assigned only inside the try; both catch blocks continue, so they are
            // definitely set afterwards.
            String iesFileName;
            TpkgInFile tpkgInFile;
            int tpkgInFileId;
            //9.1. Занесение данных квитанции в БД
            try {
                // The IES file name comes from the message's file list, not from the unpacked
                // folder. On either exception the temporary zip folder (parent of "dir") is
                // deleted before moving on.
                iesFileName = LkUtils.getIesFileName(message.getFiles());
                log.info("found ies file name: " + iesFileName);
                tpkgInFile = lkService.insertDataToTpkgInFile(message, iesFileName, titleTxtContent, TpkgTaskEnum.LK);
                tpkgInFileId = tpkgInFile.getId();

            } catch (LkReceiptException e) {
                String msg = String.format("Ошибка квитанции %s:" + e.getMessage(), message.getId());
                log.error(msg, e);
                downloadErrorIds.add(message.getId());
                MyFileUtils.delTempDirWFile(Path.of(currentDir).getParent());
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                continue;
            } catch (TpkgInException e) {
                String msg = String.format("Ошибка при добавлении данных в СУБД по квитанции %s:" + e.getMessage(), message.getId());
                log.error(msg, e);
                saveDBErrorIds.add(message.getId());
                MyFileUtils.delTempDirWFile(Path.of(currentDir).getParent());
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                continue;
            }


            // The signature is expected beside the IES file with ".sig" appended, for example
            // "IES1.xml" becomes "IES1.xml.sig".
            Path iesFilePath = Path.of(currentDir, iesFileName);
            Path signFilePath = Path.of(currentDir, iesFileName + ".sig");

            // Logs paths, existence and sizes only; a missing file does not stop processing here.
            logReceiptFiles(iesFilePath, signFilePath);


            // 9.3. Определение кодировки файла ИЭС
            String encoding;
            try {
                // If the encoding cannot be determined, the row and package get STRUCT_ERROR and
                // the folder goes to Broken_files. The status is set before the move so it is
                // recorded even if the move fails.
                encoding = MyFileUtils.determineEncoding(iesFilePath);
                log.info("кодировка файла: {}", encoding);
            } catch (DetermineEncodingException e) {
                String msg = String.format(
                    "Ошибка при определении кодировки xml файла квитанции %s",
                    message.getId()
                );
                log.error(msg, e);
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                setIncorrectStructure(tpkgInFileId);
                moveDirToBrokenDir(
                    Path.of(currentDir).getParent().toFile(),
                    tpkgInFileId,
                    iesFileName,
                    Path.of(currentDir).getFileName().toString()
                );
                continue;
            }

            // Stays empty when the name ends in neither suffix. Then no validation or reading
            // happens, the signature check still runs, and every lookup below returns null. A null
            // dateCreate makes moveDirToTaDir throw into the catch, and a null codeResult makes
            // the handshake refuse.
            Map<String, String> iesDataMap = new HashMap<>();


            //если ИЭС1 то
            if (iesFileName.toUpperCase().endsWith(IES1_XML)) {
                //9.3.1.1. Валидация IES1.xml
                if (!ReceiptUtils.validateIes1Xml(iesFilePath.toString(), Charset.forName(encoding))) {
                    String msg = String.format(
                        "Валидация IES1.xml НЕ прошла. Квитанция %s",
                        message.getId()
                    );
                    log.error(msg);
                    loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    setIncorrectStructure(tpkgInFileId);
                    moveDirToBrokenDir(
                        Path.of(currentDir).getParent().toFile(),
                        tpkgInFileId,
                        iesFileName,
                        Path.of(currentDir).getFileName().toString()
                    );
                    continue;
                }
                log.info("валидация IES1.xml прошла успешно.");

                //9.3.1.1.2. чтение данных из ИЭС
                try {
                    // Both read failures are handled the same way: STRUCT_ERROR, then a move to
                    // Broken_files. Neither writes an action-log event, and only the
                    // FileNotFoundException case logs a stack trace.
                    iesDataMap = ReceiptUtils.readIes1Data(iesFilePath.toString());
                } catch (FileNotFoundException e) {
                    log.error("файл ИЭС1 не найден", e);
                    setIncorrectStructure(tpkgInFileId);
                    moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFileId, iesFileName, Path.of(currentDir).getFileName().toString());
                    continue;
                } catch (XMLStreamException e) {
                    log.error("Ошибка чтения " + iesFileName);
                    setIncorrectStructure(tpkgInFileId);
                    moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFileId, iesFileName, Path.of(currentDir).getFileName().toString());
                    continue;
                }
                // The receipt type is 2 for IES1 and 3 for IES2. The handshake picks its state
                // mapping from this value. If reading failed, the receipt was moved to Broken_files
                // above.
                setTpkgInFileParams(tpkgInFileId, ReceiptTypeEnum.IES1.getId(), iesDataMap);

            //если ИЭС2 то
            } else if (iesFileName.toUpperCase().endsWith(IES2_XML)) {
                //9.3.1.1. Валидация IES2.xml
                if (!ReceiptUtils.validateIes2Xml(iesFilePath.toString(), Charset.forName(encoding))) {
                    String msg = String.format(
                        "Валидация IES2.xml НЕ прошла. Квитанция %s",
                        message.getId()
                    );
                    log.error(msg);
                    loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    setIncorrectStructure(tpkgInFileId);
                    moveDirToBrokenDir(
                        Path.of(currentDir).getParent().toFile(),
                        tpkgInFileId,
                        iesFileName,
                        Path.of(currentDir).getFileName().toString()
                    );
                    continue;
                }
                log.info("валидация IES2.xml прошла успешно.");

                //9.3.1.1.2. чтение данных из ИЭС
                try {
                    // Same handling as the IES1 branch, using the IES2 validator and reader.
                    iesDataMap = ReceiptUtils.readIes2Data(iesFilePath.toString());
                } catch (FileNotFoundException e) {
                    log.error("файл ИЭС2 не найден", e);
                    setIncorrectStructure(tpkgInFileId);
                    moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFileId, iesFileName, Path.of(currentDir).getFileName().toString());
                    continue;
                } catch (XMLStreamException e) {
                    log.error("Ошибка чтения " + iesFileName);
                    setIncorrectStructure(tpkgInFileId);
                    moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFileId, iesFileName, Path.of(currentDir).getFileName().toString());
                    continue;
                }
                // Writes guid, guidMsg, dateCreate, result, type and form fields into the row
                // before the signature check, because the handshake and moveDirToTaDir read them
                // back from the database.
                setTpkgInFileParams(tpkgInFileId, ReceiptTypeEnum.IES2.getId(), iesDataMap);

            }


            //9.3.1.1.4. Проверка подлинности ЭП квитанции
            log.info("Проверка подлиности подписи IES1.xml.sig / IES2.xml.sig");
            // Result code 0 counts as a verified signature; any other code takes the SKZI-error
            // path.
            Result verifySignResult = personalCabinetService.verifySign(iesFilePath.toString(), signFilePath.toString());
            if (verifySignResult.getResultCode() == 0) {
                log.info("проверка подлинности подписи прошла успешно.");
                // The OK status is set before the move and also stores the correlation id as
                // guidTpkg. moveDirToTaDir then uses that value to find the outbound package, and
                // the handshake uses it to match outbound files. A failed move is only logged and
                // does not undo the status.
                setOkStatus(tpkgInFileId, iesFileName, message.getCorrelationId());
                try {
                    // The form code prefers okud over codeForm and falls back to "". For example,
                    // okud null and codeForm "F1" gives "F1", while both empty gives "", which
                    // leaves out the directory-name prefix.
                    String okud = iesDataMap.get("okud");
                    String codeForm = iesDataMap.get("codeForm");
                    String formCode = "";
                    if (okud != null && !okud.isEmpty()) {
                        formCode = okud;
                    } else if (codeForm != null && !codeForm.isEmpty()) {
                        formCode = codeForm;
                    }
                    // The zip's folder (the parent of "dir") is moved as a whole, downloaded zip
                    // included.
                    moveDirToTaDir(
                        zipFile.getParentFile(),
                        tpkgInFileId,
                        formCode,
                        message,
                        iesDataMap.get("dateCreate"),
                        iesFileName
                    );//перенос директории
                } catch (Exception e) {
                    String msg = String.format(
                        "Квитанция %s Ошибка переноса временной директории в место хранения ТА: %s",
                        message.getId(),
                        e.getMessage()
                    );
                    log.error(msg, e);
                    loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                }
            } else {
                // Unlike the validation failures, there is no continue here. After the row gets
                // state 2, the package gets SKZI_ERROR and the folder goes to Broken_files, the
                // handshake and archive check below still run for this receipt.
                String msg = String.format(
                    "Подлинность подписи НЕ подтверждена. Квитанция %s",
                    message.getId()
                );
                log.error(msg);
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                setSkziErrorStatus(tpkgInFileId);
                moveDirToBrokenDir(
                    Path.of(currentDir).getParent().toFile(),
                    tpkgInFileId,
                    iesFileName,
                    Path.of(currentDir).getFileName().toString()
                );
            }

            //9.3.2.1. Рукопожатие ФОИВ-ОЭС в части ИЭС
            handShakeOESReceiptsToOES(actionId, tpkgInFileId, iesDataMap.get("codeResult"));//рукопожатие через tpkgoutfile квитируем

            // Проверяет архив или нет пакет из очереди ЛК
            archiveService.archTpkgInWhenArchivedTpkgOut(actionId, tpkgInFile.getTpkgId());

        }


        // The download list is checked first, so when both lists have ids only the download
        // message is returned. Either way the code is 1.
        if (!downloadErrorIds.isEmpty()) {
            return new Result(1, "Возникла ошибка при получении файлов квитанций ИЭС1/ИЭС2. Идентификаторы входящих сообщений: " + downloadErrorIds);
        }

        if (!saveDBErrorIds.isEmpty()) {
            return new Result(1, "Возникла ошибка на этапе сохранении в БД информации о ИЭС1/ИЭС2. " +
                "Указанные ИЭС1/2 уже приняты. Идентификаторы входящих сообщений: " + saveDBErrorIds);
        }
        return new Result(0, "Квитанции ИЭС1/ИЭС2 успешно получены из ЛК.");
    }


    /**
     * Diagnostics only; this method changes nothing and has no effect on the flow.
     */
    private static void logReceiptFiles(Path iesFilePath, Path signFilePath) {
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
    }

    /**
     * сквитировать отправленные ЭС по входящей квитанции
     */
    private boolean handShakeOESReceiptsToOES(long actionId, int tpkgInFileId, String codeResult) {
        // Reloads the row to see the fields written by setTpkgInFileParams and setOkStatus. A
        // missing row or a null code logs an error and returns false without changing any state.
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        if (tpkgInFile == null || codeResult == null) {
            String msg = "Квитирование невозможно, не заданы корректные параметры";
            log.error(msg);
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            return false;
        }
        log.info("Квитирование входящего файла guid:{}, {}", tpkgInFile.getGuid(), tpkgInFile.getResult());

        // An IES1 whose result text contains the repeated-identifier phrase stops here with a
        // warning. Neither the outbound files nor the receipt are marked.
        if (tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IES1.getId() && tpkgInFile.getResult().contains("Регистрация ОЭС: повторный идентификатор ОЭС")) {
            String msg = String.format("Результат обработки %s: Регистрация ОЭС: повторный идентификатор ОЭС.", tpkgInFile.getGuidTpkg());
            log.warn(msg);
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.WARNING.Id());
            return false;
        }

        // Outbound files are matched on package guid and message guid. On the signature-success
        // path the package guid is the correlation id set by setOkStatus; otherwise it is whatever
        // the row already held. No match means an error event and nothing changes.
        List<TpkgOutFile> tpkgOutFileList = tpkgOutFileRepo.findByGuidTpkgAndGuid(tpkgInFile.getGuidTpkg(), tpkgInFile.getGuidMsg());
        if (tpkgOutFileList == null || tpkgOutFileList.isEmpty()) {
            String msg = String.format("Не найдено отправленное ЭС %s с подходящими GUID упаковки %s для квитирования", tpkgInFile.getGuidMsg(), tpkgInFile.getGuidTpkg());
            log.error(msg);
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            return false;
        }

        // проверки на сквитированность
        List<TpkgInFile> tpkgInFiles = tpkgInFileRepo.findByNoGuidAndGuidTpkgAndGuidMsgAndDateCreateAfter(
            tpkgInFile.getGuid(),//кроме текущей входящей
            tpkgInFile.getGuidTpkg(),
            tpkgInFile.getGuidMsg(),
            tpkgInFile.getDateCreate());
        if (tpkgInFiles != null && !tpkgInFiles.isEmpty()) {
            setSquashed(tpkgInFile);
            String msg = String.format("Найдены извещения на ОЭС %s посылки %s после даты этого извещения - прерываем квитовку," +
                " сквитировано.", tpkgInFile.getGuidMsg(), tpkgInFile.getGuidTpkg());
            log.warn(msg);
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.WARNING.Id());
            return true;
        }

        // 2 means "no state determined". IES1 maps code "0" to 5 and anything else to 6. IES2 maps
        // "0" to 7, "1" or "3" to 9, and "2" or "4" to 8. Other IES2 codes and other receipt types
        // keep 2. Codes are compared as exact strings, so "00" does not match "0". For example,
        // IES2 with "3" sets 9 on every matched outbound file.
        int stateId = 2;//если ничего не определим, то 2 по умолчанию
        if (tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IES1.getId()) {
            if (codeResult.equals("0")) {
                stateId = 5;
            } else {
                stateId = 6;
            }
        }
        if (tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IES2.getId()) {
            if (codeResult.equals("0")) {
                stateId = 7;
            } else if (codeResult.equals("1") || codeResult.equals("3")) {
                stateId = 9;
            } else if (codeResult.equals("2") || codeResult.equals("4")) {
                stateId = 8;
            }
        }

        if (stateId != 2) {//если не определен то не обновляем
            // For each outbound file the state is saved first, then mass notification and the
            // report-registry update run with that saved state. Nothing in this method catches
            // exceptions from these calls.
            for (TpkgOutFile tpkgOutFile : tpkgOutFileList) {
                tpkgOutFile.setStateId(stateId);
                tpkgOutFileRepo.update(tpkgOutFile);
                // Выполняется сценарий Рассылка массовых уведомлений
                massMailNotificationService.notifyTpkgOutFile(tpkgOutFile, tpkgInFile);
                // Выполняется сценарий обновления состояния отчета в Реестре отчетности
                reportReestrAPIService.updateReportStatus(tpkgOutFile);
            }
        }

        // Reached even when the state stayed 2. The receipt is still marked acknowledged and the
        // method returns true.
        setSquashed(tpkgInFile);
        String msg = String.format("Квитанция %s сквитирована с ЭС %s посылки %s ",
            tpkgInFile.getGuid(), tpkgInFile.getGuidMsg(), tpkgInFile.getGuidTpkg()
        );
        log.info(msg);
        loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());
        return true;
    }

    /**
     * Skips a null row and one already ACKNOWLEDGED, so repeated calls do not issue another
     * update.
     */
    private void setSquashed(TpkgInFile tpkgInFile) {
        if (tpkgInFile == null ||
            tpkgInFile.getStateId() == TpkgInFileStateEnum.ACKNOWLEDGED.getId()) {
            return;
        }
        tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
        tpkgInFileRepo.update(tpkgInFile);
    }


    /**
     * Copies the folder to Receipt/TA/Broken_files/<folder name> under the storage root, first
     * deleting any previous folder of that name, then deletes the source. An IO failure is only
     * logged, and the package record is still pointed there. For example, source folder "abc" with
     * dirName "dir" stores dirName as Receipt/TA/Broken_files/abc/dir.
     */
    private void moveDirToBrokenDir(File dir, int tpkgInFileId, String iesFileName, String dirName) {
        log.info("moveDirToBrokenDir() {}", dir);
        Path dirRelated = Path.of("Receipt", "TA", "Broken_files", dir.getName());
        Path brokenDirPath = Path.of(
            appSettingsService.getStoragePath().toString(),
            dirRelated.toString()
        );
        try {
            MyFileUtils.deleteDirWithFiles(brokenDirPath.toFile());
            FileUtils.copyDirectory(dir, brokenDirPath.toFile());
            MyFileUtils.deleteDirWithFiles(dir);
        } catch (IOException e) {
            log.error("Ошибка при переносе архива входящей квитанции в директорию хранения некорректных квитанций", e);
        }

        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFileRepo.findById(tpkgInFileId).getTpkgId());
        tpkgIn.setDirName(Path.of(dirRelated.toString(), dirName).toString());
        tpkgIn.setFileName(iesFileName);
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * Sets the row state to 3 and its package guid to the correlation id. The parent package state
     * is chosen by IES suffix; with neither suffix the state is left as is but the package is
     * still saved.
     */
    private void setOkStatus(int tpkgInFileId, String iesFileName, String correlationId) {
        log.info("setOkStatus tpkgInFileId:{}, correlationId:{}", tpkgInFileId, correlationId);

        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        tpkgInFile.setStateId(3);
        tpkgInFile.setGuidTpkg(correlationId);
        tpkgInFileRepo.update(tpkgInFile);

        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        if (iesFileName.toUpperCase().endsWith(IES1_XML)) {
            tpkgIn.setStateId(TpkgInStateEnum.IES_1_UNPACKED.getId());
        } else if (iesFileName.toUpperCase().endsWith(IES2_XML)) {
            tpkgIn.setStateId(TpkgInStateEnum.IES_2_UNPACKED.getId());
        }
        tpkgInRepo.update(tpkgIn);
        log.info("tpkgIn:{}", tpkgIn.getGuid());
    }

    /**
     * Marks both the receipt row and its parent package as STRUCT_ERROR, in two separate updates.
     */
    private void setIncorrectStructure(int tpkgInFileId) {
        log.info("setIncorrectStructure()");
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        tpkgInFile.setStateId(TpkgInFileStateEnum.STRUCT_ERROR.getId());
        tpkgInFileRepo.update(tpkgInFile);

        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        tpkgIn.setStateId(TpkgInStateEnum.STRUCT_ERROR.getId());
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * The receipt row gets the literal state 2, while the parent package gets SKZI_ERROR.
     */
    private void setSkziErrorStatus(int tpkgInFileId) {
        log.info("setSkziErrorStatus()");
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        tpkgInFile.setStateId(2);
        tpkgInFileRepo.update(tpkgInFile);

        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        tpkgIn.setStateId(TpkgInStateEnum.SKZI_ERROR.getId());
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * @param dir           - Директория, которую нужно переносить
     * @param tpkgInFileId  - Код записи, входящей квитанции, которая поступила
     * @param okud          - окуд из извещения
     * @param message       - Структура сообщения из личного кабинета
     * @param dateCreate    - дата создания извещения
     * @param iesFileName   - наименование ИЭС
     * @throws IOException               - Неизвестная ошибка файловой системы
     * @throws InputParameterException   Не задано сообщение ЛК
     */
    private void moveDirToTaDir(
        File dir,
        int tpkgInFileId,
        String okud,
        LkMessage message,
        String dateCreate,
        String iesFileName
    )
        throws IOException, InputParameterException {
        log.info("Перенос директории квитанции из временной директории в директорию хранения квитанций");
        // A null message throws before anything on disk or in the database is touched.
        if (message == null) {
            throw new InputParameterException("Не задано сообщение ЛК");
        }
        log.debug("dir:{}", dir);
        // dateCreate must be an ISO local date-time. Null or any other form throws, and the
        // caller's catch logs it.
        LocalDateTime dt = LocalDateTime.parse(dateCreate);
        // The pattern puts the day before the month, so day 15 of month 03 appears as "15-03"
        // after the year.
        String formatedDateCreate = dt.format(DateTimeFormatter.ofPattern("yyyy-dd-MM_HH-mm-ss"));
        // Falls back to "unknown" when the correlation id is null or empty; this only matters for
        // the Receipt/TA/<guid> path.
        String guid = "unknown";
        if (message.getCorrelationId() != null && !message.getCorrelationId().isEmpty()) {
            guid = message.getCorrelationId();
        }

        String dirName;
        // Strips any path from the IES name. For example, okud "F1" with "IES1.xml" gives
        // "F1_IES1.xml_<date>", and an empty okud gives "IES1.xml_<date>".
        String prexif = FilenameUtils.getName(iesFileName);
        if (okud != null && !okud.isEmpty()) {
            dirName = okud + "_" + prexif + "_" + formatedDateCreate;
        } else {
            dirName = prexif + "_" + formatedDateCreate;
        }

        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        // Looked up by the row's package guid. If an outbound package exists, the receipt goes
        // under that package's own directory in Receipt; otherwise it goes under
        // Receipt/TA/<guid>.
        TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkg(tpkgInFile.getGuidTpkg());
        Path taDirRelated;
        if (tpkgOut == null) {
            taDirRelated = Path.of("Receipt", "TA", guid, dirName);
        } else {
            taDirRelated = Path.of(tpkgOut.getDirName(), "Receipt", dirName);
        }
        log.debug("taDirRelated:{}", taDirRelated);

        Path taDirPath = Path.of(
            appSettingsService.getStoragePath().toString(),
            taDirRelated.toString()
        );

        // On a name clash with a non-null message id, "_<id>" is appended. The retry path is
        // always built under Receipt/TA/<guid>, even when the first choice was inside the outbound
        // package directory.
        if (taDirPath.toFile().exists() && message.getId() != null) {
            dirName += "_" + message.getId();
            taDirRelated = Path.of("Receipt", "TA", guid, dirName);
            log.debug("taDirRelated:{}", taDirRelated);

            taDirPath = Path.of(
                appSettingsService.getStoragePath().toString(),
                taDirRelated.toString()
            );
        }
        // The target is removed first because FileUtils.moveDirectory throws when the destination
        // already exists.
        MyFileUtils.deleteDirWithFiles(taDirPath.toFile());
        FileUtils.moveDirectory(dir, taDirPath.toFile());
        log.info("taDirPath:{}", taDirPath);


        // Stores the path relative to the storage root with "dir" appended, matching the folder
        // renamed in receiveIes1Ies2.
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFileRepo.findById(tpkgInFileId).getTpkgId());
        tpkgIn.setDirName(Path.of(taDirRelated.toString(), "dir").toString());
        tpkgIn.setFileName(iesFileName);
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * записать данные из ИЭС в TpkgInFile
     */
    private void setTpkgInFileParams(int tpkgInFileId, Integer receiptTypeId, Map<String, String> iesData) {
        log.info("setTpkgInFileParams()");
        // dateCreate must be present and an ISO local date-time, or parsing throws here. The
        // parsed value is passed through SystemUtils.mskToLocalDateTime before it is stored.
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        tpkgInFile.setGuid(iesData.get("guid"));
        tpkgInFile.setGuidMsg(iesData.get("guidMsg"));
        tpkgInFile.setDateCreate(SystemUtils.mskToLocalDateTime(LocalDateTime.parse(iesData.get("dateCreate"))));
        tpkgInFile.setResult(iesData.get("result"));
        tpkgInFile.setReceiptTypeId(receiptTypeId);

        tpkgInFile.setCodeForm(iesData.get("codeForm"));
        tpkgInFile.setOkud(iesData.get("okud"));
        String reportDate = iesData.get("reportDate");
        // Only a 10-character value is parsed, the length of yyyy-MM-dd. A parse failure is only
        // warned, and dateReport keeps its previous value.
        if (reportDate != null && reportDate.length() == 10) {
            try {
                // Парсим строку в объект LocalDate с помощью стандартного формата ISO_DATE
                tpkgInFile.setDateReport(LocalDate.parse(reportDate, DateTimeFormatter.ISO_DATE));
            } catch (Exception e) {
                log.warn("Error parse report date:{}", reportDate);
            }
        }
        tpkgInFileRepo.update(tpkgInFile);
    }

    /**
     * Each zip is decompressed into the folder that holds it. A failure records that message id
     * but keeps going with the other zips.
     */
    private void unpackingZips(Map<String, File> zips, List<String> downloadErrorIds) {
        log.info("unpackingZips()");
        for (Map.Entry<String, File> entry : zips.entrySet()) {
            File zip = entry.getValue();
            try {
                log.info("zip.getAbsolutePath() = {}", zip.getAbsolutePath());
                log.debug("zip.getParent() = {}", zip.getParent());
                MyFileUtils.decompress(zip.getAbsolutePath(), zip.getParent());
            } catch (IOException e) {
                log.error("Ошибка при разархивации квитанции от ЛК.", e);
                log.error("zip:{}", zip);
                downloadErrorIds.add(entry.getKey());
            }
        }
    }

}
