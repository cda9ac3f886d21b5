/*
 * Receives IES1/IES2 receipts in two ways: by polling the personal cabinet (LK) for messages
 * correlated with earlier sent packages, and by manual upload of receipt XML files. For each
 * suitable LK message the zip is downloaded and unpacked in its own temporary directory, and its
 * inner directory is renamed to "dir". The IES file is then read and, except for Conveyor
 * extension packages, validated against XSD, and a tpkg_in_files row and a Receipt row are written
 * before the signature is checked. A verified receipt is then acknowledged: the matching sent OES
 * rows move to a state derived from the receipt type and result code, and the directory moves into
 * the TA storage tree. Most failures leave the directory in Receipt/TA/Broken_files or delete it.
 * Manual upload reads each file with JAXB, copies or moves it into storage, inserts TpkgIn and
 * TpkgInFile rows, saves a Receipt and runs the same acknowledgement step; both paths reject a
 * receipt whose guid already exists in tpkg_in_files.
 */
package ru.ixravik.uc.uccontainer.service.receipt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.exception.DetermineEncodingException;
import ru.ixravik.uc.uccontainer.exception.DublicateIesException;
import ru.ixravik.uc.uccontainer.exception.FileStorageException;
import ru.ixravik.uc.uccontainer.exception.GetLkMessagesException;
import ru.ixravik.uc.uccontainer.exception.IESValidateException;
import ru.ixravik.uc.uccontainer.exception.LkReceiptCopyFileToStoreException;
import ru.ixravik.uc.uccontainer.exception.LkReceiptException;
import ru.ixravik.uc.uccontainer.exception.LoadIESException;
import ru.ixravik.uc.uccontainer.exception.OesSeekException;
import ru.ixravik.uc.uccontainer.exception.PersonalCabinetException;
import ru.ixravik.uc.uccontainer.exception.ReadIESException;
import ru.ixravik.uc.uccontainer.exception.TpkgInException;
import ru.ixravik.uc.uccontainer.model.LkMessage;
import ru.ixravik.uc.uccontainer.model.db.receipt.Receipt;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptStateEnum;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatusEnum;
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
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies1;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies2;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies2v11;
import ru.ixravik.uc.uccontainer.repo.ReceiptRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepoCrud;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.PersonalCabinetService;
import ru.ixravik.uc.uccontainer.service.lk.LkService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrAPIService;
import ru.ixravik.uc.uccontainer.service.tpkg.ArchiveService;
import ru.ixravik.uc.uccontainer.utils.LkUtils;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.ReceiptUtils;
import ru.ixravik.uc.uccontainer.utils.SystemUtils;

/**
 * Прием квитанций ИЭС1/ИЭС2, полученных из ЛК, и ручная загрузка квитанций
 */
@Service
public class ReceiptsMPSOServiceImpl implements ReceiptsMPSOService {
    private final static Logger log = LoggerFactory.getLogger(ReceiptsMPSOServiceImpl.class);
    /**
     * The two out-file repositories are queried differently: the Crud one finds sent files by OES
     * guid, while tpkgOutFileRepo finds them by package guid, or by package guid together with
     * message guid.
     */
    private final TpkgOutFileRepoCrud tpkgOutFileRepoCrud;
    private final ReceiptRepository receiptRepository;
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
     * User-facing error and status texts shared by the manual upload path; the LK path builds most
     * of its messages inline with String.format.
     */
    private final static String ENCODING_DETECTION_ERROR = "Ошибка при определении кодировки xml файла.";
    private final static String RECEIPTS_PROCESSED_SUCCESS = "Файлы квитанций успешно обработаны.";
    private final static String IES1_VALIDATION_ERROR = "Ошибка при валидации ИЭС1 по xsd.";
    private final static String IES2_VALIDATION_ERROR = "Ошибка при валидации ИЭС2 по xsd.";
    private final static String READ_IES1_ERROR = "Ошибка при чтении данных ИЭС1";
    private final static String READ_IES2_ERROR = "Ошибка при чтении данных ИЭС2";
    private final static String FILE_ENCODING = "кодировка файла {}";
    /**
     * RECEIPT and TA are path segments used to build storage locations relative to the configured
     * storage root, for example Receipt/TA/Broken_files/<temp dir name> or Receipt/TA/<correlation
     * id>/<dir name>.
     */
    private final static String RECEIPT = "Receipt";
    private final static String TA = "TA";
    private final static String SAVE_FILE_TO_DIR_ERROR = "Ошибка при перемещении файла" + " входящей квитанции " +
            "в директорию хранения квитанций";
    /**
     * Key in the parsed IES data map that holds the guid of the OES this receipt answers; when it
     * is blank the guid is resolved from the package correlation id instead.
     */
    private final static String GUID_MSG_TAG = "guidMsg";

    /**
     * All collaborators come in through the constructor, so the service keeps no mutable state of
     * its own between calls; each run works only on local variables and the repositories.
     */
    public ReceiptsMPSOServiceImpl(final TpkgOutFileRepoCrud tpkgOutFileRepoCrud, final ReceiptRepository receiptRepository, final ArchiveService archiveService, final TpkgOutRepo tpkgOutRepo, final TpkgOutFileRepo tpkgOutFileRepo, final PersonalCabinetService personalCabinetService, final TpkgInRepo tpkgInRepo, final TpkgInFileRepo tpkgInFileRepo, final AppSettingsService appSettingsService, final ReportReestrAPIService reportReestrAPIService, final MassMailNotificationService massMailNotificationService, final LkService lkService, final LoggerAPIService loggerAPIService) {
        this.tpkgOutFileRepoCrud = tpkgOutFileRepoCrud;
        this.receiptRepository = receiptRepository;
        this.archiveService = archiveService;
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
    }

    @Override
    public Result receiveIes1Ies2(long actionId, String lkEpvvConnectionParamsName, TpkgOut tpkgOut) {
        // Without a package the type falls back to UNKNOWN, and that value is what both the
        // message listing and the correlation-id selection below receive.
        TpkgOutTypeEnum tpkgOutType = tpkgOut == null ? TpkgOutTypeEnum.UNKNOWN : TpkgOutTypeEnum.getById(tpkgOut.getTypeId());
        log.info("Прием и загрузка квитанций ИЭС1, ИЭС2 из Личного Кабинета");
        /*
         * 2. Сканирование ЛК отправка запроса на получение списка входящих сообщений
         * */
        log.info("2. Сканирование ЛК отправка запроса на получение списка входящих сообщений");
        List<LkMessage> lkMessages;
        try {
            // With a package, messages are requested for that package; otherwise they are
            // requested by type and by the named LK connection parameters.
            if (tpkgOut != null) {
                lkMessages = lkService.getLkMessages(tpkgOut, false);
            } else {
                lkMessages = lkService.getLkMessages(tpkgOutType, lkEpvvConnectionParamsName, false);
            }
        } catch (GetLkMessagesException e) {
            // A failure to list messages ends the whole run with code 1 before any message is
            // touched, so nothing is written to the database in that case.
            return new Result(1, e.getMessage());
        }
        /*
         * 3. Анализ полученных сообщений и отбор входящих, связанных с ранее отправленными сообщениями. Отбор сообщений
         * по CorrelationId
         * */
        log.info("3. Анализ полученных сообщений и отбор входящих, связанных с ранее отправленными сообщениями.");
        // Only messages whose correlation id ties them to a previously sent package are kept; the
        // rest of the inbox is ignored on this run.
        List<LkMessage> suitableMsgs = lkService.selectSuitableMsgsByCorrelationId(lkMessages, tpkgOutType);
        // An empty selection is not treated as an error: an EXECUTED event is logged and the
        // result code is 0.
        if (suitableMsgs.isEmpty()) {
            String msg = "Новых квитанций ИЭС1, ИЭС2 не найдено";
            log.warn(msg);
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());
            return new Result(0, msg);
        }
        log.info("Найдено {} подходящих сообщений:{}", suitableMsgs.size(), suitableMsgs);
        // downloadErrorIds collects ids that failed during download, unpacking or archive layout;
        // saveDBErrorIds collects ids whose database insert failed. Each is turned into a final
        // code 1 result.
        List<String> downloadErrorIds = new ArrayList<>();
        List<String> saveDBErrorIds = new ArrayList<>();
        for (LkMessage message : suitableMsgs) {
            String id = message.getId();
            // These are declared outside the try so the catch blocks can clean up: currentDir
            // stays null until the inner directory is renamed, tempDir until the download
            // succeeds, and tpkgInFile until its row is inserted.
            String currentDir = null;
            File tempDir = null;
            String iesFileName = null;
            TpkgInFile tpkgInFile = null;
            try {
                /* 5.Скачивание файлов квитации ИЭС1/ИЭС2 */
                log.info("5.Скачивание файлов квитации ИЭС1/ИЭС2 {} во временную директорию.", id);
                // The zip lands in its own temporary directory. Its parent is kept as tempDir so
                // the LkReceiptException handler can still delete it when no inner directory was
                // ever found.
                File downloadedFile = lkService.downloadLkMessageFilesZip(id, lkEpvvConnectionParamsName);
                tempDir = downloadedFile.getParentFile();
                String msg = String.format("Загружен файл %s квитанции %s.", downloadedFile.getName(),
                        id);
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());
                /* 8.Распаковка архива с квитанцией ИЭС1/ИЭС2 */
                log.info("8. Распаковка архива с квитанцией ИЭС1/ИЭС2. {}", id);
                // Unpacking errors do not throw: the id goes into downloadErrorIds and the loop
                // carries on. If nothing was extracted, renameInnerDir then throws
                // LkReceiptException and the same id is added a second time.
                unpackingZip(id, downloadedFile, downloadErrorIds);

                /* проверка содержимого архива, переименование директории */
                log.info("проверка содержимого архива, переименование директории ");
                // The single extracted directory is renamed to "dir" so later steps can rely on a
                // fixed layout; moveDirToTaDir and moveDirToBrokenDir both record that inner name
                // in TpkgIn.dirName.
                File innerDir = renameInnerDir(downloadedFile);
                log.info("список файлов директории квитанции {}", Arrays.toString(innerDir.list()));
                currentDir = innerDir.getAbsolutePath();
                /* чтение содержимого title.txt */
                String titleTxtContent = LkUtils.readTitleTxtFile(message, currentDir);

                log.debug("Содержимое файла title.txt:");
                log.debug(titleTxtContent);

                /* заполнение tpkg_in_files */
                iesFileName = LkUtils.getIesFileName(message.getFiles());
                log.info("found ies file name: " + iesFileName);
                // The incoming file row is inserted before the receipt is parsed, so any later
                // failure can mark this row (STRUCT_ERROR, SKZI_ERROR) rather than leave no trace.
                tpkgInFile = lkService.insertDataToTpkgInFile(message, iesFileName, titleTxtContent, TpkgTaskEnum.LK);

                /* Анализ содержимого файла квитанции, заполнение параметров квитанции */
                Path iesFilePath = Path.of(currentDir, iesFileName);
                // The signature is expected next to the IES file with ".sig" appended, so IES1.xml
                // pairs with IES1.xml.sig in the same directory.
                Path signFilePath = Path.of(currentDir, iesFileName + ".sig");
                logReceiptFiles(iesFilePath, signFilePath);

                // readIes12 throws on an unexpected file name, a failed XSD check or unreadable
                // XML. These errors land in the multi-catch below, which marks STRUCT_ERROR and
                // keeps the files in Broken_files.
                Map<String, String> iesDataMap = readIes12(message, iesFilePath);
                // Derived from the file name again; readIes12 has already guaranteed it is IES1 or
                // IES2, because any other name throws there.
                ReceiptTypeEnum receiptType = ReceiptUtils.receiptTypeByFileName(iesFilePath);
                // The duplicate guid check runs inside this call, before any Receipt row is
                // created, so a receipt downloaded a second time adds no new receipt.
                saveTpkgInFileReceiptParams(tpkgInFile, receiptType, iesDataMap, message);

                // The Receipt is saved in RECEIVED state before the signature is verified, so that
                // a failed check can move this same row to SKZI_ERROR.
                Receipt receipt = saveReceipt(tpkgInFile, receiptType, iesDataMap, message);

                /* Вызов фасада ПК для проверки подписи */
                log.info("Проверка подлинности подписи IES1.xml.sig / IES2.xml.sig");
                Result verifySignResult = personalCabinetService.verifySign(iesFilePath.toString(),
                        signFilePath.toString());
                // A result code of 0 from the personal cabinet facade means the signature matched
                // the IES file; any other code takes the SKZI error branch.
                if (verifySignResult.getResultCode() == 0) {
                    /* проверка подписи успешно пройдена, обновление статуса пакета */
                    log.info("проверка подлинности подписи прошла успешно.");
                    // After a verified signature the package moves to IES_1_UNPACKED or
                    // IES_2_UNPACKED, depending on the receipt type.
                    setUnpackedStateForTpkgIn(tpkgInFile, receipt);
                    /* 11. Квитирование отправленного ОЭС */
                    if (handShakeOESReceiptsToOES(actionId, tpkgInFile, receipt)) {
                        /* перенос квитанции в директорию хранения ТА */
                        moveDirToTaDir(downloadedFile.getParentFile(), tpkgInFile, iesDataMap, message, iesFileName);
                    } else {
                        // A verified receipt that could not be matched to a sent OES still keeps
                        // its files, under Broken_files; the inner directory name is passed so
                        // TpkgIn records the path to "dir".
                        moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFile, iesFileName, Path.of(currentDir).getFileName().toString());
                    }
                    /* 12. Перемещение пакета tpkg в архив при выполнении условий */
                    archiveService.archTpkgInWhenArchivedTpkgOut(actionId, tpkgInFile.getTpkgId());
                } else {
                    msg = String.format("Подлинность подписи НЕ подтверждена. Квитанция %s", message.getId());
                    log.error(msg);
                    loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());

                    // A failed signature marks the incoming file, its package and the receipt as
                    // SKZI_ERROR. The directory is kept in Broken_files, not deleted.
                    setSkziErrorStatus(tpkgInFile, receipt);
                    moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFile, iesFileName, Path.of(currentDir).getFileName().toString());
                }
            } catch (PersonalCabinetException | IOException e) {
                log.error("Ошибка при скачивании файлов квитанции {}: ", id, e);
                String msg = String.format("Ошибка при скачивании файлов квитанции %s: %s", id, e.getMessage());
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                downloadErrorIds.add(id);
            } catch (LkReceiptException e) {
                String msg = String.format("Ошибка квитанции %s: %s", id, e.getMessage());
                log.error(msg, e);
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                downloadErrorIds.add(id);
                /* Удаляем временную директорию */
                if (currentDir != null) {
                    MyFileUtils.delTempDirWFile(Path.of(currentDir).getParent());
                } else if (tempDir != null) {
                    MyFileUtils.delTempDirWFile(tempDir.toPath());
                }
            } catch (TpkgInException e) {
                String msg = String.format("Ошибка при добавлении данных в СУБД по квитанции %s:" + e.getMessage(),
                        message.getId());
                log.error(msg, e);
                saveDBErrorIds.add(message.getId());
                /* Удаляем временную директорию */
                MyFileUtils.delTempDirWFile(Path.of(currentDir).getParent());
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            } catch (DetermineEncodingException | IESValidateException | ReadIESException | OesSeekException |
                     DublicateIesException e) {
                String msg = String.format("Ошибка при работе с квитанцией %s:" + e.getMessage(), message.getId());
                log.error(msg, e);
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());

                setIncorrectStructure(tpkgInFile);
                moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFile, iesFileName, Path.of(currentDir).getFileName().toString());
            } catch (LkReceiptCopyFileToStoreException e) {
                String msg = String.format("Ошибка при работе с квитанцией %s:" + e.getMessage(), message.getId());
                log.error(msg, e);
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                /* Удаляем временную директорию */
                MyFileUtils.delTempDirWFile(Path.of(currentDir).getParent());
                tpkgInRepo.deleteByTpkgInFileId(tpkgInFile.getId());
                log.debug("delete receipt by guid {}", tpkgInFile.getGuid());
                receiptRepository.deleteByGuid(tpkgInFile.getGuid());
            }
        }
        // Download errors are checked first, so when both lists are non-empty only the download
        // message is returned, even though the database errors were logged as events.
        if (!downloadErrorIds.isEmpty()) {
            return new Result(1,
                    "Возникла ошибка при получении файлов квитанций ИЭС1/ИЭС2. " + "Идентификаторы входящих " +
                            "сообщений: " + downloadErrorIds);
        }
        if (!saveDBErrorIds.isEmpty()) {
            return new Result(1,
                    "Возникла ошибка на этапе сохранении в БД информации о ИЭС1/ИЭС2." + " Указанные ИЭС1/2 уже приняты. " + "Идентификаторы входящих сообщений: "
                            + saveDBErrorIds);
        }

        // Code 0 here means no message ended in a download or database error; receipts moved to
        // Broken_files for structure or signature reasons still count as success.
        return new Result(0, "Квитанции ИЭС1/ИЭС2 успешно получены из ЛК.");
    }

    @Override
    public Result receiveIes1Ies2(long actionId, String lkEpvvConnectionParamsName) {
        // Delegates with a null package, so messages are listed and selected by the UNKNOWN
        // package type and the given connection name.
        return this.receiveIes1Ies2(actionId, lkEpvvConnectionParamsName, null);
    }

    /**
     * Returns the key/value data of an IES1 or IES2 file. The type is decided by file name,
     * validation is skipped only for receipts on Conveyor extension packages, and XML read errors
     * are wrapped in ReadIESException.
     */
    private Map<String, String> readIes12(LkMessage message, Path iesFilePath) throws IESValidateException, DetermineEncodingException, ReadIESException, OesSeekException {
        String iesFileName = iesFilePath.getFileName().toString();
        //извлечение типа квитанции по имени файла
        ReceiptTypeEnum receiptType = ReceiptUtils.receiptTypeByFileName(iesFilePath);
        // Any name that does not map to IES1 or IES2 is rejected before validation, so later code
        // can treat every non-IES1 receipt as IES2.
        if (receiptType != ReceiptTypeEnum.IES1 && receiptType != ReceiptTypeEnum.IES2) {
            throw new ReadIESException("Имя заданного файла не соответствует имени файла квитанций ИЭС1 или ИЭС2:" +
                    iesFileName);
        }
        log.info("receipt type: {}", receiptType);
        /* Квитанции на упаковки расширения Конвейер по xsd не валидируются,
         * остальные проверяются по схеме */
        boolean isNoNeedValidate = message.getCorrelatedTpkgOut() != null
                && message.getCorrelatedTpkgOut().getType().equals(TpkgOutTypeEnum.LK_CONVEYOR);
        if (isNoNeedValidate) {
            log.info("Валидация ИЭС1/ИЭС2 не производится, квитанция упаковки расширения Конвейер.");
        } else {
            if (!(ReceiptUtils.validateIesXml(iesFilePath))) {
                log.error("xml-file {} is not valid for xsd.", iesFilePath.getFileName());
                throw new IESValidateException("Валидация " + iesFileName +
                        " НЕ прошла. Квитанция " + message.getId());
            } else {
                log.info("xml-file {} is valid for xsd.", iesFileName);
            }
        }
        try {
            Map<String, String> iesDataMap;
            // IES1 and IES2 use different readers. A missing file and malformed XML both become
            // ReadIESException, which the caller maps to STRUCT_ERROR.
            if (receiptType == ReceiptTypeEnum.IES1) {
                iesDataMap = ReceiptUtils.readIes1Data(iesFilePath.toString());
            } else {
                iesDataMap = ReceiptUtils.readIes2Data(iesFilePath.toString());
            }
            return iesDataMap;
        } catch (FileNotFoundException e) {
            throw new ReadIESException("Файл не найден " + iesFileName, e);
        } catch (XMLStreamException e) {
            throw new ReadIESException("Ошибка чтения xml-файла " + iesFileName, e);
        }
    }

    /**
     * Diagnostic logging only: it reports whether the IES and signature files exist and their
     * sizes (sizes only for regular files), and never throws when they are missing.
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
     * Lists the directory that holds the downloaded zip, so the listing contains the zip itself
     * plus whatever was extracted. listFiles returns null when the path is not a readable
     * directory.
     */
    private File renameInnerDir(File downloadedFile) throws LkReceiptException {
        log.debug("обработка файлов внутри архива, переименование вложенной директории");
        /* ищем в распакованном архиве вложенную директорию */
        File[] files = new File(downloadedFile.getParent()).listFiles();
        if (files == null) {
            log.warn("error in dir of zip - list of files null");
            throw new LkReceiptException("Архив квитанции не содержит файлов");
        }
        File foundInsideDir = null;
        // The first directory in listing order is taken. File.listFiles gives no ordering
        // guarantee, so only a single extracted directory gives a predictable choice.
        for (File file : files) {
            if (file.isDirectory()) {
                foundInsideDir = file;
                break;
            }
        }
        if (foundInsideDir == null) {
            log.warn("not found dir in dir of zip");
            throw new LkReceiptException("В архиве не найдена директория с файлами квитанции ");
        }
        //переименование директории в dir
        File destFile = new File(foundInsideDir.getParent(), "dir");
        if (foundInsideDir.renameTo(destFile)) {
            log.info("directory renamed successfully");
            return destFile;
        } else {
            log.error("Failed rename directory {} to {}", foundInsideDir, destFile);
            throw new LkReceiptException("Ошибка переименования директории " + foundInsideDir);
        }
    }

    /**
     * Extracts the zip into its own parent directory. An IOException is logged and recorded
     * against the message id instead of being thrown, so the caller's next step decides whether
     * processing can go on.
     */
    private void unpackingZip(String id, File downloadedFile, List<String> downloadErrorIds) {
        log.info("unpackingZip {} file {}", id, downloadedFile.getName());
        try {
            log.info("zip.getAbsolutePath() = {}", downloadedFile.getAbsolutePath());
            log.debug("zip.getParent() = {}", downloadedFile.getParent());
            MyFileUtils.decompress(downloadedFile.getAbsolutePath(), downloadedFile.getParent());
        } catch (IOException e) {
            log.error("Ошибка при разархивации квитанции от ЛК.", e);
            log.error("zip:{}", downloadedFile);
            downloadErrorIds.add(id);
        }
    }

    /**
     * Returns true when the receipt was acknowledged against a sent OES. Along the way it sets the
     * incoming file and the receipt to ACKNOWLEDGED or NOT_ACKNOWLEDGED, and on success moves the
     * matched sent files to a state derived from the receipt.
     */
    private boolean handShakeOESReceiptsToOES(long actionId, TpkgInFile tpkgInFile, Receipt receipt) {
        // A missing file row or a blank result code makes the result unmappable: both records
        // become NOT_ACKNOWLEDGED and no sent file is touched. The setters accept a null argument.
        if (tpkgInFile == null || !StringUtils.hasText(tpkgInFile.getCodeResult())) {
            setNotAcknowledged(tpkgInFile);
            setNotAcknowledged(receipt);
            String msg = "Квитирование невозможно, не заданы корректные параметры";
            log.error(msg);
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR);
            return false;
        }
        String codeResult = tpkgInFile.getCodeResult();
        log.info("Квитирование входящего файла guid:{}, {}", tpkgInFile.getGuid(), tpkgInFile.getResult());
        // An IES1 whose result text reports a repeated OES identifier is not acknowledged, and the
        // sent OES keeps its current state.
        if (tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IES1.getId() && tpkgInFile.getResult().contains("Регистрация ОЭС: повторный идентификатор ОЭС")) {
            setNotAcknowledged(tpkgInFile);
            setNotAcknowledged(receipt);
            String msg = String.format("Результат обработки %s: Регистрация ОЭС: повторный идентификатор ОЭС.",
                    tpkgInFile.getGuidTpkg());
            log.warn(msg);
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.WARNING);
            return false;
        }
        List<TpkgOutFile> tpkgOutFileList;
        // With a message guid the match is narrowed to that OES inside the package; without one,
        // every OES in the package with the correlated guid is a candidate.
        if (StringUtils.hasText(tpkgInFile.getGuidMsg())) {
            tpkgOutFileList = tpkgOutFileRepo.findByGuidTpkgAndGuid(tpkgInFile.getGuidTpkg(), tpkgInFile.getGuidMsg());
        } else {
            tpkgOutFileList = tpkgOutFileRepo.findOesByGuidTpkg(tpkgInFile.getGuidTpkg());
        }
        if (tpkgOutFileList == null || tpkgOutFileList.isEmpty()) {
            setNotAcknowledged(tpkgInFile);
            setNotAcknowledged(receipt);
            String msg = String.format("Не найдено отправленное ЭС %s с подходящими GUID упаковки %s для квитирования",
                    tpkgInFile.getGuidMsg(), tpkgInFile.getGuidTpkg());
            log.error(msg);
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR);
            return false;
        }
        //в том же пакете дата ответа позже даты извещения
        List<TpkgInFile> tpkgInFiles = tpkgInFileRepo.findByNoGuidAndGuidTpkgAndGuidMsgAndDateCreateAfter(
                tpkgInFile.getGuid(), tpkgInFile.getGuidTpkg(), tpkgInFile.getGuidMsg(), tpkgInFile.getDateCreate());
        // If a newer receipt exists, this one is marked acknowledged but the sent files are left
        // alone, so an older IES1 handled after an IES2 cannot move the OES back to a processing
        // state.
        if (tpkgInFiles != null && !tpkgInFiles.isEmpty()) {
            setAcknowledged(tpkgInFile);
            setAcknowledged(receipt);
            String msg = String.format("Найдены извещения на ОЭС %s посылки %s после даты этого извещения - " +
                    "прерываем квитовку, сквитировано.", tpkgInFile.getGuidMsg(), tpkgInFile.getGuidTpkg());
            log.warn(msg);
            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.WARNING);
            return true;
        }
        // SENT works as a "no change" marker. IES1 gives ACCEPTED_PROCESSING for code "0" and
        // NOT_ACCEPTED_PROCESSING for anything else; IES2 maps "0" to accepted, "1"/"3" to
        // accepted with warning and "2"/"4" to not accepted.
        int stateId = TpkgOutFileStateEnum.SENT.getId();
        if (tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IES1.getId()) {
            if (codeResult.equals("0")) {
                stateId = TpkgOutFileStateEnum.OES_ACCEPTED_PROCESSING.getId();
            } else {
                stateId = TpkgOutFileStateEnum.OES_NOT_ACCEPTED_PROCESSING.getId();
            }
        }
        if (tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IES2.getId()) {
            switch (codeResult) {
                case "0":
                    stateId = TpkgOutFileStateEnum.OES_ACCEPTED.getId();
                    break;
                case "1":
                case "3":
                    stateId = TpkgOutFileStateEnum.OES_ACCEPTED_WARNING.getId();
                    break;
                case "2":
                case "4":
                    stateId = TpkgOutFileStateEnum.OES_NOT_ACCEPTED.getId();
                    break;
            }
        }
        // An IES2 code outside 0 to 4, for example "5", leaves stateId at SENT: the sent files are
        // not updated, but the receipt is still acknowledged below.
        if (stateId != TpkgOutFileStateEnum.SENT.getId()) {
            // Each matched sent file is updated, then notification and report status are handled,
            // in that order, so both of the later calls see the new state.
            for (TpkgOutFile tpkgOutFile : tpkgOutFileList) {
                tpkgOutFile.setStateId(stateId);
                tpkgOutFileRepo.update(tpkgOutFile);
                massMailNotificationService.notifyTpkgOutFile(tpkgOutFile, tpkgInFile);
                reportReestrAPIService.updateReportStatus(tpkgOutFile);
            }
        }
        setAcknowledged(tpkgInFile);
        setAcknowledged(receipt);
        String msg = String.format("Квитанция %s сквитирована с ЭС %s посылки %s ",
        		tpkgInFile.getGuid(), tpkgInFile.getGuidMsg(), tpkgInFile.getGuidTpkg());
        log.info(msg);
        loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());
        return true;
    }

    /**
     * Writes only when the state actually changes, so repeated calls cause no extra updates; a
     * null file is ignored.
     */
    private void setAcknowledged(TpkgInFile tpkgInFile) {
        if (tpkgInFile != null && tpkgInFile.getStateId() != TpkgInFileStateEnum.ACKNOWLEDGED.getId()) {
            tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
            tpkgInFileRepo.update(tpkgInFile);
        }
    }

    /**
     * Same write-only-on-change rule as setAcknowledged, with NOT_ACKNOWLEDGED as the target
     * state; null is ignored.
     */
    private void setNotAcknowledged(TpkgInFile tpkgInFile) {
        if (tpkgInFile != null && tpkgInFile.getStateId() != TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId()) {
            tpkgInFile.setStateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId());
            tpkgInFileRepo.update(tpkgInFile);
        }
    }

    /**
     * Persists the receipt only when its state differs from ACKNOWLEDGED; null receipts, as in the
     * first guard of the acknowledgement, are skipped.
     */
    private void setAcknowledged(Receipt receipt) {
        if (receipt != null && receipt.getReceiptState() != ReceiptStateEnum.ACKNOWLEDGED) {
            receipt.setReceiptState(ReceiptStateEnum.ACKNOWLEDGED);
            receiptRepository.save(receipt);
            log.info("receipt {} acknowledged", receipt.getGuid());
        }
    }

    /**
     * Persists the receipt only on an actual change to NOT_ACKNOWLEDGED; null receipts are
     * skipped.
     */
    private void setNotAcknowledged(Receipt receipt) {
        if (receipt != null && receipt.getReceiptState() != ReceiptStateEnum.NOT_ACKNOWLEDGED) {
            receipt.setReceiptState(ReceiptStateEnum.NOT_ACKNOWLEDGED);
            receiptRepository.save(receipt);
            log.info("receipt {} not acknowledged", receipt.getGuid());
        }
    }

    /**
     * Copies the temporary directory to Receipt/TA/Broken_files/<dir name> under storage,
     * replacing any earlier copy, then deletes the source. Copy errors are only logged, and TpkgIn
     * is still pointed at the broken location.
     */
    private void moveDirToBrokenDir(File dir, TpkgInFile tpkgInFile, String iesFileName, String dirName) {
        log.info("moveDirToBrokenDir() {}", dir);
        Path dirRelated = Path.of(RECEIPT, TA, "Broken_files", dir.getName());
        Path brokenDirPath = Path.of(appSettingsService.getStoragePath().toString(), dirRelated.toString());
        try {
            MyFileUtils.deleteDirWithFiles(brokenDirPath.toFile());
            FileUtils.copyDirectory(dir, brokenDirPath.toFile());
            MyFileUtils.deleteDirWithFiles(dir);
        } catch (IOException e) {
            log.error("Ошибка при переносе архива входящей квитанции в директорию хранения некорректных квитанций",
                    e);
        }
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        // The stored path includes the inner directory, for example Receipt/TA/Broken_files/<temp
        // dir name>/dir, because dirName is the renamed inner directory's name.
        tpkgIn.setDirName(Path.of(dirRelated.toString(), dirName).toString());
        tpkgIn.setFileName(iesFileName);
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * Sets the package state from the receipt type. For any type other than IES1 or IES2 the state
     * is left as is, though the row is still written back.
     */
    private void setUnpackedStateForTpkgIn(TpkgInFile tpkgInFile, Receipt receipt) {
        log.info("setOkStatus tpkgInFileId:{}, receipt guid:{}", tpkgInFile.getGuid(), receipt.getGuid());
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        if (receipt.getReceiptType() == ReceiptTypeEnum.IES1) {
            tpkgIn.setStateId(TpkgInStateEnum.IES_1_UNPACKED.getId());
        } else if (receipt.getReceiptType() == ReceiptTypeEnum.IES2) {
            tpkgIn.setStateId(TpkgInStateEnum.IES_2_UNPACKED.getId());
        }
        tpkgInRepo.update(tpkgIn);
        log.info("tpkgIn guid:{}", tpkgIn.getGuid());
    }

    /**
     * Marks both the incoming file and its package as STRUCT_ERROR. The file row must already
     * exist, so this depends on the insert having run before the failure.
     */
    private void setIncorrectStructure(TpkgInFile tpkgInFile) {
        log.info("setIncorrectStructure()");
        tpkgInFile.setStateId(TpkgInFileStateEnum.STRUCT_ERROR.getId());
        tpkgInFileRepo.update(tpkgInFile);
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        tpkgIn.setStateId(TpkgInStateEnum.STRUCT_ERROR.getId());
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * Marks the file, the package and the receipt as SKZI_ERROR, in three separate writes with no
     * rollback between them in this method.
     */
    private void setSkziErrorStatus(TpkgInFile tpkgInFile, Receipt receipt) {
        log.info("setSkziErrorStatus()");
        tpkgInFile.setStateId(TpkgInFileStateEnum.SKZI_ERROR.getId());
        tpkgInFileRepo.update(tpkgInFile);
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        tpkgIn.setStateId(TpkgInStateEnum.SKZI_ERROR.getId());
        tpkgInRepo.update(tpkgIn);
        receipt.setReceiptState(ReceiptStateEnum.SKZI_ERROR);
        receiptRepository.save(receipt);
    }

    /**
     * Moves the downloaded temporary directory into the TA storage tree and records its relative
     * location in TpkgIn. A move failure becomes LkReceiptCopyFileToStoreException, which makes
     * the caller delete the rows it created.
     */
    private void moveDirToTaDir(File dir, TpkgInFile tpkgInFile, Map<String, String> iesDataMap,
                                LkMessage message, String iesFileName) throws LkReceiptCopyFileToStoreException {
        log.info("Перенос директории квитанции из временной директории в директорию хранения квитанций");
        log.debug("dir:{}", dir);
        // dateCreate was already parsed successfully by saveTpkgInFileReceiptParams earlier in the
        // same pass, so this parse cannot fail for a message that reaches here.
        LocalDateTime dt = LocalDateTime.parse(iesDataMap.get("dateCreate"));
        String formatedDateCreate = dt.format(DateTimeFormatter.ofPattern("yyyy-dd-MM_HH-mm-ss"));
        // The correlation id names the folder when no outgoing package is found; "unknown" is used
        // when the message carries none.
        String guid = "unknown";
        if (message.getCorrelationId() != null && !message.getCorrelationId().isEmpty()) {
            guid = message.getCorrelationId();
        }
        // FilenameUtils.getName drops any directory part, so the prefix is a bare name such as
        // IES2.xml.
        String prexif = FilenameUtils.getName(iesFileName);
        String dirName;
        String okud = iesDataMap.get("okud");
        // With an OKUD the name reads <okud>_IES2.xml_<formatted date>; without it the OKUD part
        // and its underscore are left out.
        if (okud != null && !okud.isEmpty()) {
            dirName = okud + "_" + prexif + "_" + formatedDateCreate;
        } else {
            dirName = prexif + "_" + formatedDateCreate;
        }
        // When the outgoing package is known, the receipt is stored under that package's own
        // directory as <package dir>/Receipt/<dirName>; otherwise under
        // Receipt/TA/<guid>/<dirName>.
        TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkg(tpkgInFile.getGuidTpkg());
        Path taDirRelated;
        if (tpkgOut == null) {
            taDirRelated = Path.of(RECEIPT, TA, guid, dirName);
        } else {
            taDirRelated = Path.of(tpkgOut.getDirName(), RECEIPT, dirName);
        }
        log.debug("taDirRelated:{}", taDirRelated);
        Path taDirPath = Path.of(appSettingsService.getStoragePath().toString(), taDirRelated.toString());
        // If the target already exists, the message id is appended to the name. This retry path is
        // built under Receipt/TA/<guid> whichever branch was chosen above.
        if (taDirPath.toFile().exists() && message.getId() != null) {
            // директория уже занята - добавляем к имени идентификатор сообщения
            dirName = dirName + "_" + message.getId();
            taDirRelated = Path.of(RECEIPT, TA, guid, dirName);
            log.debug("taDirRelated:{}", taDirRelated);
            taDirPath = Path.of(appSettingsService.getStoragePath().toString(), taDirRelated.toString());
        }
        try {
            // Any existing target is cleared before the move, and moveDirectory then moves the
            // whole temporary directory, zip included.
            MyFileUtils.deleteDirWithFiles(taDirPath.toFile());
            FileUtils.moveDirectory(dir, taDirPath.toFile());
        } catch (IOException e) {
            String msg = String.format("Квитанция %s Ошибка переноса временной директории в место хранения ТА: %s",
                    message.getId(), e.getMessage());
            throw new LkReceiptCopyFileToStoreException(msg, e);
        }
        log.info("taDirPath:{}", taDirPath);
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        // The recorded path points at the renamed inner "dir" inside the moved directory, matching
        // the layout renameInnerDir produced.
        tpkgIn.setDirName(Path.of(taDirRelated.toString(), "dir").toString());
        tpkgIn.setFileName(iesFileName);
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * Fills the already inserted incoming file row from the parsed IES data. It runs the duplicate
     * check first, so a repeated guid throws before any field changes.
     */
    private void saveTpkgInFileReceiptParams(TpkgInFile tpkgInFile, ReceiptTypeEnum receiptType, Map<String,
            String> iesData, LkMessage message) throws OesSeekException, DublicateIesException {
        log.info("setTpkgInFileParams()");
        checkForDublicateIes(iesData);
        tpkgInFile.setGuid(iesData.get("guid"));
        tpkgInFile.setStateId(TpkgInFileStateEnum.RECEIVED.getId());
        // The message correlation id is stored as the package guid; acknowledgement later uses it
        // to find the sent OES.
        tpkgInFile.setGuidTpkg(message.getCorrelationId());
        // This can throw OesSeekException when the IES has no message guid and the package holds
        // zero OES or more than one.
        tpkgInFile.setGuidMsg(getGuidMsg(iesData, message));
        // dateCreate must be an ISO local date-time string. Its DateTimeParseException is
        // unchecked and is not among the exceptions the receiving loop catches.
        tpkgInFile.setDateCreate(SystemUtils.mskToLocalDateTime(LocalDateTime.parse(iesData.get("dateCreate"))));
        tpkgInFile.setResult(iesData.get("result"));
        tpkgInFile.setCodeResult(iesData.get("codeResult"));
        tpkgInFile.setReceiptTypeId(receiptType.getId());
        tpkgInFile.setCodeForm(iesData.get("codeForm"));
        tpkgInFile.setOkud(iesData.get("okud"));
        String reportDate = iesData.get("reportDate");
        // Only a 10-character value, the length of yyyy-MM-dd, is parsed. A bad value is only
        // logged and leaves dateReport unset.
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
     * Any existing incoming file row with this guid counts as a duplicate, whichever channel
     * loaded it first.
     */
    private void checkForDublicateIes(Map<String, String> iesData) throws DublicateIesException {
        if (tpkgInFileRepo.findByGuid(iesData.get("guid")) != null) {
            throw new DublicateIesException("Попытка повторной загрузки ИЭС " + iesData.get("guid"));
        }
    }

    /**
     * Prefers the message guid inside the IES; otherwise derives it from the package, which
     * succeeds only when exactly one OES was sent in that package.
     */
    private String getGuidMsg(Map<String, String> iesData, LkMessage message) throws OesSeekException {
        String guidMsg = iesData.get(GUID_MSG_TAG);
        if (!StringUtils.hasText(guidMsg)) {
            guidMsg = getGuidMsgByCorrelationId(message.getCorrelationId());
        }
        return guidMsg;
    }

    /**
     * Builds and saves the Receipt from the same data as the incoming file row. It links the sent
     * OES when one unique match is found and pre-computes the target states before saving.
     */
    private Receipt saveReceipt(TpkgInFile tpkgInFile, ReceiptTypeEnum receiptType, Map<String,String> iesData, LkMessage message)
            throws OesSeekException, ReadIESException {
        log.info("saveReceipt()");
        Receipt receipt = new Receipt();
        receipt.setReceiptType(receiptType);
        receipt.setReceiptState(ReceiptStateEnum.RECEIVED);
        receipt.setGuid(iesData.get("guid"));
        receipt.setCorrelationId(message.getCorrelationId());
        // Repeats the fallback of getGuidMsg, so the receipt and the file row always carry the
        // same message guid.
        if (StringUtils.hasText(iesData.get(GUID_MSG_TAG))) {
            receipt.setGuidMsg(iesData.get(GUID_MSG_TAG));
        } else {
            receipt.setGuidMsg(getGuidMsgByCorrelationId(message.getCorrelationId()));
        }
        receipt.setDateCreate(SystemUtils.mskToLocalDateTime(LocalDateTime.parse(iesData.get("dateCreate"))));
        receipt.setResult(iesData.get("result"));
        receipt.setCodeResult(iesData.get("codeResult"));
        receipt.setCodeForm(iesData.get("codeForm"));
        receipt.setOkud(iesData.get("okud"));
        String reportDate = iesData.get("reportDate");
        if (reportDate != null && reportDate.length() == 10) {
            try {
                receipt.setDateReport(LocalDate.parse(reportDate, DateTimeFormatter.ISO_DATE));
            } catch (Exception e) {
                log.warn("Error parse report date:{}", reportDate);
            }
        }

        receipt.setTpkgInFileId((long) tpkgInFile.getId().intValue());
        receipt.setTpkgInId((long) tpkgInFile.getTpkgId().intValue());
        //поиск ОЭС отправленного для которого предназначена квитанция
        Optional<TpkgOutFile> tpkgOutFileOptional = Optional.empty();
        // Looks up by message guid first and by correlation id only when the message guid is
        // blank. No match, or more than one, leaves the sent file, package and report links unset.
        if (StringUtils.hasText(receipt.getGuidMsg())) {
            tpkgOutFileOptional = getOesTpkgOutFileByGuidMsg(receipt.getGuidMsg());
        } else if (StringUtils.hasText(receipt.getCorrelationId())) {
            tpkgOutFileOptional = getTpkgOutFileByCorrelationId(receipt.getCorrelationId());
        }
        if (tpkgOutFileOptional.isPresent()) {
            TpkgOutFile tpkgOutFile = tpkgOutFileOptional.get();
            receipt.setTpkgOutFileId((long) tpkgOutFile.getId().intValue());
            receipt.setTpkgOutId((long) tpkgOutFile.getTpkgId().intValue());
            receipt.setReportId(tpkgOutFile.getReportId());
        }
        // Runs before save, so a receipt without a result code throws ReadIESException and no
        // Receipt row is written.
        setTpkgOutFileStateAndRepStatusByReceipt(receipt);
        receiptRepository.save(receipt);
        return receipt;
    }

    /**
     * Records on the receipt the sent-file state and report status it implies. The mapping matches
     * handShakeOESReceiptsToOES; an IES2 code outside 0 to 4 leaves both unset.
     */
    void setTpkgOutFileStateAndRepStatusByReceipt(Receipt receipt) throws ReadIESException {
        if (receipt.getCodeResult() == null) {
            throw new ReadIESException("Из квитанции не считан код результата контроля");
        }
        if (receipt.getReceiptType().equals(ReceiptTypeEnum.IES1)) {
            if (receipt.getCodeResult().equals("0")) {
                receipt.setTpkgOutFileStateEnum(TpkgOutFileStateEnum.OES_ACCEPTED_PROCESSING);
                receipt.setRepStatusEnum(RepStatusEnum.OES_RECEIVED);
            } else {
                receipt.setTpkgOutFileStateEnum(TpkgOutFileStateEnum.OES_NOT_ACCEPTED_PROCESSING);
                receipt.setRepStatusEnum(RepStatusEnum.OES_NOT_RECEIVED);
            }
        }
        if (receipt.getReceiptType() == ReceiptTypeEnum.IES2) {
            switch (receipt.getCodeResult()) {
                case "0" :
                    receipt.setTpkgOutFileStateEnum(TpkgOutFileStateEnum.OES_ACCEPTED);
                    receipt.setRepStatusEnum(RepStatusEnum.OES_ACCEPTED);
                    break;
                case "1":
                case "3":
                    receipt.setTpkgOutFileStateEnum(TpkgOutFileStateEnum.OES_ACCEPTED_WARNING);
                    receipt.setRepStatusEnum(RepStatusEnum.OES_ACCEPTED_W_WARNINGS);
                    break;
                case "2":
                case "4":
                    receipt.setTpkgOutFileStateEnum(TpkgOutFileStateEnum.OES_NOT_ACCEPTED);
                    receipt.setRepStatusEnum(RepStatusEnum.OES_NOT_ACCEPTED);
                    break;
            }
        }
    }

    /**
     * Resolves the message guid from the package guid and requires exactly one OES in that
     * package. Zero or several throw, because the receipt could not be tied to a single message.
     */
    private String getGuidMsgByCorrelationId(String correlationId) throws OesSeekException {
        List<TpkgOutFile> oessByGuidTpkg = tpkgOutFileRepo.findOesByGuidTpkg(correlationId);
        if (oessByGuidTpkg.isEmpty()) {
            throw new OesSeekException("В СУБД не найден ОЭС, упакованный в ТАЛК " + correlationId);
        }
        if (oessByGuidTpkg.size() > 1) {
            throw new OesSeekException("В СУБД найдено больше 1 ОЭС, упакованных в ТАЛК " + correlationId +
                    ". Квитирование по guid упаковки невозможно.");
        }
        return oessByGuidTpkg.get(0).getGuid();
    }

    /**
     * Returns the sent file with this OES guid only when it is unique. An ambiguous match is
     * logged as an error and treated like no match rather than thrown.
     */
    private Optional<TpkgOutFile> getOesTpkgOutFileByGuidMsg(String guidMsg) {
        List<TpkgOutFile> tpkgOutFilesByGuidMsg = tpkgOutFileRepoCrud.findAllByGuid(guidMsg);
        if (tpkgOutFilesByGuidMsg.isEmpty()) {
            log.debug("not found tpkgOutFile by guid OES:{}", guidMsg);
            return Optional.empty();
        }
        if (tpkgOutFilesByGuidMsg.size() > 1) {
            log.error("error. multiply correlation to sended OES by guidMsg:{}, count:{}",
                    guidMsg, tpkgOutFilesByGuidMsg.size());
            return Optional.empty();
        }
        return Optional.of(tpkgOutFilesByGuidMsg.get(0));
    }

    /**
     * Same uniqueness rule as the lookup by message guid, but keyed by package guid; ambiguity
     * returns empty.
     */
    private Optional<TpkgOutFile> getTpkgOutFileByCorrelationId(final String correlationId) {
        List<TpkgOutFile> tpkgOutFilesByCorrelationId = tpkgOutFileRepo.findOesByGuidTpkg(correlationId);
        if (tpkgOutFilesByCorrelationId.isEmpty()) {
            log.debug("not found tpkgOutFile by correlationId:{}", correlationId);
            return Optional.empty();
        }
        if (tpkgOutFilesByCorrelationId.size() > 1) {
            log.error("error. multiply correlation to sended OES by correlationId:{}, count:{}",
                    correlationId, tpkgOutFilesByCorrelationId.size());
            return Optional.empty();
        }
        return Optional.of(tpkgOutFilesByCorrelationId.get(0));
    }

    /**
     * Each file gets its own logged action. The first failure ends that action with an error and
     * returns code 1 at once, so the remaining files are not processed while earlier ones stay
     * loaded.
     */
    @Override
    public Result manualLoadIES1files(List<Path> newIncomeIES1Files) {
        for (Path newIncomeIES1File : newIncomeIES1Files) {
            long operIES1 = loggerAPIService.beginAction(ShellAction.SHL_UPLOAD_IES1IES2.id(), ShellAction.getExtName(), ShellAction.getVersion());
            try {
                manualLoadIES1file(operIES1, newIncomeIES1File);
                loggerAPIService.endAction(operIES1, "Выполнена загрузка ИЭС1: " + newIncomeIES1File.getFileName(), ActionStates.EXECUTED.Id());
            } catch (Exception e) {
                loggerAPIService.endAction(operIES1, "Ошибка загрузки ИЭС1: " + newIncomeIES1File.getFileName() + " "
                        + e.getMessage(), ActionStates.ACTION_ERROR.Id());
                return new Result(1, "Ошибка загрузки ИЭС1: " + newIncomeIES1File.getFileName() + " "
                        + e.getMessage());
            }
        }
        return new Result(0, RECEIPTS_PROCESSED_SUCCESS);
    }

    /**
     * Parses a manually supplied IES1 file. The detected encoding is used only for XSD validation;
     * files containing the string F0409725 anywhere skip validation, and JAXB reads the file
     * directly.
     */
    public Ies1 readIES1file(Path newIncomeIES1File) throws LoadIESException {
        String encoding;
        try {
            encoding = MyFileUtils.determineEncoding(newIncomeIES1File);
            log.info("кодировка файла {}", encoding);
        } catch (DetermineEncodingException e) {
            log.warn(ENCODING_DETECTION_ERROR, e);
            throw new LoadIESException("Ошибка при определении кодировки ИЭС1 xml файла.");
        }
        boolean isXMLTax;
        try {
            isXMLTax = MyFileUtils.fileContainsString(newIncomeIES1File, "F0409725");
        } catch (IOException e) {
            throw new LoadIESException("Ошибка чтения файла ИЭС1.", e);
        }
        if (isXMLTax) {
            log.info("Валидация ИЭС1 не производится, квитанция F0409725");
        } else if (!(ReceiptUtils.validateIes1Xml(newIncomeIES1File.toString(), Charset.forName(encoding)))) {
            log.info(IES1_VALIDATION_ERROR);
            throw new LoadIESException(IES1_VALIDATION_ERROR);
        } else {
            log.info("Валидация ИЭС1 прошла успешно.");
        }
        try {
            JAXBContext context = JAXBContext.newInstance(Ies1.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            Ies1 ies1 = (Ies1) unmarshaller.unmarshal(newIncomeIES1File.toFile());
            // The control date-time read from XML is converted by SystemUtils.mskToLocalDateTime
            // before any record uses it.
            ies1.setDateTimeControl(SystemUtils.mskToLocalDateTime(ies1.getDateTimeControl()));
            log.info(ies1.toString());
            return ies1;
        } catch (JAXBException e) {
            log.warn("Ошибка при чтении данных ИЭС1", e);
            throw new LoadIESException("Ошибка при чтении данных ИЭС1", e);
        }
    }

    /**
     * Loads one IES1 file. A guid that already exists is rejected before anything is written;
     * otherwise the file is stored, the package, file and receipt rows are inserted, and
     * acknowledgement runs.
     */
    private void manualLoadIES1file(long actionId, Path newIncomeIES1File) throws LoadIESException, FileStorageException {
        Ies1 ies1 = readIES1file(newIncomeIES1File);
        TpkgInFile tpkgInFile = tpkgInFileRepo.findByGuid(ies1.getGuid());
        if (tpkgInFile != null) {
            log.warn("Попытка повторной загрузки ИЭС1");
            throw new LoadIESException("Попытка повторной загрузки ИЭС1.");
        }
        LocalDateTime dateTimeNow = LocalDateTime.now();
        // The folder name is the form code plus the current local time, so two uploads of the same
        // form in the same second share a folder; REPLACE_EXISTING then overwrites a file of the
        // same name.
        String newDirName = ies1.getOesRequisites().getFormCode() + "_" +
                dateTimeNow.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        Path taDirPath = Path.of(appSettingsService.getStoragePath().toString(), RECEIPT, TA, newDirName);
        Path taPath = Path.of(taDirPath.toString(), newIncomeIES1File.getFileName().toString());
        // The catalog setting decides whether the source file is moved, removing it from the
        // upload location, or copied and left in place.
        boolean deleteProccessedKvitFiles = appSettingsService.getSystemCatalogSettings().isDeleteKvitFiles();
        try {
            Files.createDirectories(taDirPath);
            if (deleteProccessedKvitFiles) {
                Files.move(newIncomeIES1File, taPath, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(newIncomeIES1File, taPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            log.error(SAVE_FILE_TO_DIR_ERROR, e);
            throw new FileStorageException(SAVE_FILE_TO_DIR_ERROR, e);
        }
        // Reassigned to the path relative to storage because that is what TpkgIn.dirName stores;
        // the absolute path was only needed for the file operation.
        taDirPath = Path.of(RECEIPT, TA, newDirName);
        log.info(" Создание записи о упаковке квитанции (TPKG_IN)");
        TpkgIn tpkgIn = TpkgIn.builder().dateReceive(dateTimeNow).receiveMethodId(1)
                .typeId(TpkgInTypesEnum.NO.getId()).taskId(2)
                .stateId(TpkgInStateEnum.IES_1_UNPACKED.getId())
                .dateCreate(ies1.getDateTimeControl()).dirName(taDirPath.toString()).fileName(taPath.getFileName().toString()).build();
        tpkgIn.setId(tpkgInRepo.insert(tpkgIn));
        log.info(" Создание записи о квитанции (TPKG_IN_FILES)");
        // The package guid is taken from the first outgoing package found for the OES guid, or
        // left null when none exists.
        List<TpkgOut> tpkgOuts = tpkgOutRepo.findByGuid(ies1.getOesRequisites().getGuidOes());
        // The file row starts as NOT_ACKNOWLEDGED, so it keeps that state if acknowledgement finds
        // no match.
        tpkgInFile = TpkgInFile.builder().tpkgId(tpkgIn.getId())
                .stateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId()).receiptTypeId(ReceiptTypeEnum.IES1.getId())
                .fileName(newIncomeIES1File.getFileName().toString()).guid(ies1.getGuid())
                .guidTpkg(tpkgOuts.isEmpty() ? null : tpkgOuts.get(0).getGuidTpkg())
                .guidMsg(ies1.getOesRequisites().getGuidOes()).dateCreate(ies1.getDateTimeControl())
                .result(ies1.getResultControl()).codeResult(ies1.getResultCodeControl())
                .dateReport(ies1.getOesRequisites().getReportDate())
                .codeForm(ies1.getOesRequisites().getCodeForm())
                .okud(ies1.getOesRequisites().getOkud()).build();
        tpkgInFile.setId(tpkgInFileRepo.insert(tpkgInFile));
        Receipt receipt = saveReceiptIes1(tpkgInFile, ies1);
        // The acknowledgement result is not checked here: an unmatched receipt stays stored and
        // recorded as not acknowledged, and the upload still counts as successful.
        handShakeOESReceiptsToOES(actionId, tpkgInFile, receipt);
    }

    @Override
    public Result manualLoadIES2files(List<Path> newIncomeIES2Files) {
        for (Path newIncomeIES2File : newIncomeIES2Files) {
            long operIES2 = loggerAPIService.beginAction(ShellAction.SHL_UPLOAD_IES1IES2.id(), ShellAction.getExtName(), ShellAction.getVersion());
            try {
                manualLoadIES2file(operIES2, newIncomeIES2File);
                loggerAPIService.endAction(operIES2, "Выполнена загрузка ИЭС2: " + newIncomeIES2File.getFileName(), ActionStates.EXECUTED.Id());
            } catch (Exception e) {
                loggerAPIService.endAction(operIES2, "Ошибка загрузки ИЭС2: " + newIncomeIES2File.getFileName() + " "
                        + e.getMessage(), ActionStates.ACTION_ERROR.Id());
                return new Result(1, "Ошибка загрузки ИЭС2: " + newIncomeIES2File.getFileName() + " "
                        + e.getMessage());
            }
        }
        return new Result(0, RECEIPTS_PROCESSED_SUCCESS);
    }

    /**
     * Parses an IES2 file as the 1.1 model. For files containing F0409725 the version comes from
     * namespace strings; for others it comes from validation against both schemas, and 1.1 wins
     * when both pass.
     */
    public Ies2v11 readIES2file(Path newIncomeIES2File) throws LoadIESException {
        String encoding;
        try {
            encoding = MyFileUtils.determineEncoding(newIncomeIES2File);
            log.info("кодировка файла {}", encoding);
        } catch (DetermineEncodingException e) {
            log.warn(ENCODING_DETECTION_ERROR, e);
            throw new LoadIESException("Ошибка при определении кодировки ИЭС2 xml файла.");
        }
        boolean isXMLTax;
        boolean isIes2v11 = false;
        boolean isIes2v12 = false;
        try {
            isXMLTax = MyFileUtils.fileContainsString(newIncomeIES2File, "F0409725");
            if (isXMLTax) {
                isIes2v11 = MyFileUtils.fileContainsString(newIncomeIES2File, "urn:cbr-ru:ies2:v1.1");
                isIes2v12 = MyFileUtils.fileContainsString(newIncomeIES2File, "urn:cbr-ru:ies2:v1.2");
            }
        } catch (IOException e) {
            throw new LoadIESException("Ошибка чтения файла ИЭС2.", e);
        }
        // A marker file that contains neither namespace string skips validation, leaves both flags
        // false and ends at the version error below.
        if (isXMLTax) {
            log.info("Валидация ИЭС2 не производиться");
        } else {
            isIes2v11 = ReceiptUtils.validateIes2Xmlv11(newIncomeIES2File.toString(), Charset.forName(encoding));
            isIes2v12 = ReceiptUtils.validateIes2Xmlv12(newIncomeIES2File.toString(), Charset.forName(encoding));
            if (!(isIes2v11 || isIes2v12)) {
                log.warn(IES2_VALIDATION_ERROR);
                throw new LoadIESException(IES2_VALIDATION_ERROR);
            }
            log.info("Валидация ИЭС2 прошла успешно.");
        }
        if (isIes2v11) {
            try {
                JAXBContext context = JAXBContext.newInstance(Ies2v11.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                Ies2v11 ies2v11 = (Ies2v11) unmarshaller.unmarshal(newIncomeIES2File.toFile());
                ies2v11.getOesData().setDateTimeControl(SystemUtils.mskToLocalDateTime(ies2v11.getOesData().getDateTimeControl()));
                log.info(ies2v11.toString());
                return ies2v11;
            } catch (JAXBException e) {
                log.warn(READ_IES2_ERROR, e);
                throw new LoadIESException(READ_IES2_ERROR, e);
            }
        } else if (isIes2v12) {
            try {
                JAXBContext context = JAXBContext.newInstance(Ies2.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                Ies2 ies2 = (Ies2) unmarshaller.unmarshal(newIncomeIES2File.toFile());
                ies2.getOesData().setDateTimeControl(SystemUtils.mskToLocalDateTime(ies2.getOesData().getDateTimeControl()));
                log.info(ies2.toString());
                // Version 1.2 is unmarshalled with its own class and then copied into the 1.1
                // model, so callers handle a single type.
                return convertIes2v12ToIes2v11(ies2);
            } catch (JAXBException e) {
                log.warn(READ_IES2_ERROR, e);
                throw new LoadIESException(READ_IES2_ERROR, e);
            }
        }
        throw new LoadIESException("Ошибка определения версии схемы xsd квитанции ИЭС2.");
    }

    /**
     * Copies only guid, OES data and requisites into a new 1.1 object; other fields keep the
     * defaults of a fresh instance.
     */
    private Ies2v11 convertIes2v12ToIes2v11(Ies2 ies2) {
        Ies2v11 ies2v11 = new Ies2v11();
        ies2v11.setGuid(ies2.getGuid());
        ies2v11.setOesData(ies2.getOesData());
        ies2v11.setOesRequisites(ies2.getOesRequisites());
        return ies2v11;
    }

    /**
     * Loads one IES2 file the same way as manualLoadIES1file. In addition, the package row takes
     * its guid from getGuidTk of the parsed receipt.
     */
    private void manualLoadIES2file(long actionId, Path newIncomeIES2File) throws FileStorageException, LoadIESException {
        Ies2v11 ies2 = readIES2file(newIncomeIES2File);
        TpkgInFile tpkgInFile = tpkgInFileRepo.findByGuid(ies2.getGuid());
        if (tpkgInFile != null) {
            log.warn("Попытка повторной загрузки ИЭС2");
            throw new LoadIESException("Попытка повторной загрузки ИЭС2.");
        }
        LocalDateTime dateTimeNow = LocalDateTime.now();
        String newDirName = ies2.getOesRequisites().getFormCode() + "_" +
                dateTimeNow.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        Path taDirPath = Path.of(appSettingsService.getStoragePath().toString(), RECEIPT, TA, newDirName);
        Path taPath = Path.of(taDirPath.toString(), newIncomeIES2File.getFileName().toString());
        boolean deleteProccessedKvitFiles = appSettingsService.getSystemCatalogSettings().isDeleteKvitFiles();
        try {
            Files.createDirectories(taDirPath);
            if (deleteProccessedKvitFiles) {
                Files.move(newIncomeIES2File, taPath, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(newIncomeIES2File, taPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            log.error(SAVE_FILE_TO_DIR_ERROR, e);
            throw new FileStorageException(SAVE_FILE_TO_DIR_ERROR, e);
        }
        taDirPath = Path.of(RECEIPT, TA, newDirName);
        log.info(" Создание записи о упаковке квитанции (TPKG_IN)");
        TpkgIn tpkgIn = TpkgIn.builder().dateReceive(dateTimeNow).receiveMethodId(1)
                .typeId(TpkgInTypesEnum.NO.getId()).taskId(2)
                .stateId(TpkgInStateEnum.IES_2_UNPACKED.getId())
                .dateCreate(ies2.getOesData().getDateTimeControl())
                .dirName(taDirPath.toString()).fileName(taPath.getFileName().toString())
                .guid(ies2.getGuidTk()).build();
        tpkgIn.setId(tpkgInRepo.insert(tpkgIn));
        log.info(" Создание записи о квитанции (TPKG_IN_FILES)");
        List<TpkgOut> tpkgOuts = tpkgOutRepo.findByGuid(ies2.getOesRequisites().getGuidOes());
        tpkgInFile = TpkgInFile.builder().tpkgId(tpkgIn.getId())
                .stateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId()).receiptTypeId(ReceiptTypeEnum.IES2.getId())
                .fileName(newIncomeIES2File.getFileName().toString()).guid(ies2.getGuid())
                .guidTpkg(tpkgOuts.isEmpty() ? null : tpkgOuts.get(0).getGuidTpkg())
                .guidMsg(ies2.getOesRequisites().getGuidOes()).dateCreate(ies2.getOesData().getDateTimeControl())
                .result(ies2.getOesData().getResultControl()).codeResult(ies2.getOesData().getCodeResultControl())
                .okud(ies2.getOesRequisites().getOkud()).codeForm(ies2.getOesRequisites().getCodeForm())
                .dateReport(ies2.getOesRequisites().getReportDate()).build();
        tpkgInFile.setId(tpkgInFileRepo.insert(tpkgInFile));
        Receipt receipt = saveReceiptIes2(tpkgInFile, ies2);
        handShakeOESReceiptsToOES(actionId, tpkgInFile, receipt);
    }

    /**
     * Builds and saves an IES1 receipt from the JAXB model. The requisites block is optional, but
     * when present its OES guid is mandatory. Unlike saveReceipt, this sets no target states.
     */
    private Receipt saveReceiptIes1(TpkgInFile tpkgInFile, Ies1 ies) throws LoadIESException {
        log.info("saveReceiptIes1()");
        Receipt receipt = new Receipt();
        receipt.setReceiptType(ReceiptTypeEnum.IES1);
        receipt.setReceiptState(ReceiptStateEnum.RECEIVED);
        receipt.setGuid(ies.getGuid());
        receipt.setDateCreate(ies.getDateTimeControl());
        receipt.setResult(ies.getResultControl());
        receipt.setCodeResult(ies.getResultCodeControl());
        if (ies.getOesRequisites() != null) {
            if (!StringUtils.hasText(ies.getOesRequisites().getGuidOes())) {
                throw new LoadIESException("Квитанция не содержит обязательный реквизит guid ОЭС");
            }
            receipt.setGuidMsg(ies.getOesRequisites().getGuidOes());
            receipt.setCodeForm(ies.getOesRequisites().getCodeForm());
            receipt.setOkud(ies.getOesRequisites().getOkud());
            receipt.setDateReport(ies.getOesRequisites().getReportDate());
        }

        receipt.setTpkgInFileId((long) tpkgInFile.getId().intValue());
        receipt.setTpkgInId((long) tpkgInFile.getTpkgId().intValue());
        //поиск ОЭС отправленного для которого предназначена квитанция
        Optional<TpkgOutFile> tpkgOutFileOptional = getOesTpkgOutFileByGuidMsg(receipt.getGuidMsg());
        if (tpkgOutFileOptional.isPresent()) {
            TpkgOutFile tpkgOutFile = tpkgOutFileOptional.get();
            receipt.setTpkgOutFileId((long) tpkgOutFile.getId().intValue());
            receipt.setTpkgOutId((long) tpkgOutFile.getTpkgId().intValue());
            receipt.setReportId(tpkgOutFile.getReportId());
        }
        receiptRepository.save(receipt);
        return receipt;
    }

    /**
     * Same as saveReceiptIes1 for the IES2 model: result fields come from the OES data block, and
     * a present requisites block must carry the OES guid.
     */
    private Receipt saveReceiptIes2(TpkgInFile tpkgInFile, Ies2v11 ies) throws LoadIESException {
        log.info("saveReceiptIes2()");
        Receipt receipt = new Receipt();
        receipt.setReceiptType(ReceiptTypeEnum.IES2);
        receipt.setReceiptState(ReceiptStateEnum.RECEIVED);
        receipt.setGuid(ies.getGuid());
        receipt.setDateCreate(ies.getOesData().getDateTimeControl());
        receipt.setResult(ies.getOesData().getResultControl());
        receipt.setCodeResult(ies.getOesData().getCodeResultControl());
        if (ies.getOesRequisites() != null) {
            if (!StringUtils.hasText(ies.getOesRequisites().getGuidOes())) {
                throw new LoadIESException("Квитанция не содержит обязательный реквизит guid ОЭС");
            }
            receipt.setGuidMsg(ies.getOesRequisites().getGuidOes());
            receipt.setCodeForm(ies.getOesRequisites().getCodeForm());
            receipt.setOkud(ies.getOesRequisites().getOkud());
            receipt.setDateReport(ies.getOesRequisites().getReportDate());
        }

        receipt.setTpkgInFileId((long) tpkgInFile.getId().intValue());
        receipt.setTpkgInId((long) tpkgInFile.getTpkgId().intValue());
        //поиск ОЭС отправленного для которого предназначена квитанция
        Optional<TpkgOutFile> tpkgOutFileOptional = getOesTpkgOutFileByGuidMsg(receipt.getGuidMsg());
        if (tpkgOutFileOptional.isPresent()) {
            TpkgOutFile tpkgOutFile = tpkgOutFileOptional.get();
            receipt.setTpkgOutFileId((long) tpkgOutFile.getId().intValue());
            receipt.setTpkgOutId((long) tpkgOutFile.getTpkgId().intValue());
            receipt.setReportId(tpkgOutFile.getReportId());
        }
        receiptRepository.save(receipt);
        return receipt;
    }
}
