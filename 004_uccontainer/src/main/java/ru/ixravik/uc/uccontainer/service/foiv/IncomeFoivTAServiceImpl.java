/*
 * Takes an incoming zip transport package, copies it into storage, records it as a TpkgIn row,
 * unzips it into a temporary directory and passes each inner file to a handler chosen by the
 * package name and the inner file name. Archive files are only recorded and copied. Receipts are
 * signature-checked through the SKZI adapter (one kind is decrypted first), parsed into
 * FoivReceiptData, saved as Receipt and TpkgInFile rows, and then matched by GUID or file name to
 * outgoing TpkgOut or TpkgOutFile rows, whose states are updated and mailed out. A
 * PluginSkziRequestException from the adapter unwinds to processIncomeTA, which deletes the
 * package rows and rethrows it.
 */
package ru.ixravik.uc.uccontainer.service.foiv;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.transaction.Transactional;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.DecryptFileException;
import ru.ixravik.uc.uccontainer.exception.DetemineCkkiEisReceiptException;
import ru.ixravik.uc.uccontainer.exception.DetermineEncodingException;
import ru.ixravik.uc.uccontainer.exception.FoivNoticeReadException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.exception.UnzipException;
import ru.ixravik.uc.uccontainer.model.LkMessage;
import ru.ixravik.uc.uccontainer.model.db.receipt.Receipt;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptStateEnum;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.ReceiveMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.foiv.FoivNotice440CodesEnum;
import ru.ixravik.uc.uccontainer.model.foiv.FoivNotice741CodesEnum;
import ru.ixravik.uc.uccontainer.model.foiv.FoivReceiptData;
import ru.ixravik.uc.uccontainer.repo.ReceiptRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.MoveFileToStorageService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.web.SkziAdapterService;

/**
 * All working state lives in the injected collaborators. Data for one package travels through
 * method parameters as TpkgIn, TpkgInFile and Receipt objects, which each step changes and saves
 * again, so the order of the saves decides what ends up stored. The static readers and name checks
 * further down hold no state and can be called without an instance.
 */
@Service
public class IncomeFoivTAServiceImpl implements IncomeFoivTAService {

    /**
     * Static so that the static parsing helpers can log as well as the instance methods.
     */
    private static final Logger log = LoggerFactory.getLogger(IncomeFoivTAServiceImpl.class);

    /**
     * Incoming package rows and their per-file rows. A file row is inserted before any handler
     * runs so that receipts can point at it.
     */
    private final TpkgInRepo tpkgInRepo;
    private final TpkgInFileRepo tpkgInFileRepo;
    /**
     * Outgoing files and packages are looked up here to match receipts, and their states are then
     * changed.
     */
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final TpkgOutRepo tpkgOutRepo;
    /**
     * Performs signature checks and decryption. Its PluginSkziRequestException is the checked
     * exception that processIncomeTA passes on after removing the package rows.
     */
    private final SkziAdapterService skziAdapterService;
    /**
     * Supplies the storage root. Joined with the package dirName and the inner file name, it gives
     * each file's destination path.
     */
    private final AppSettingsService appSettingsService;
    /**
     * Each file handler opens its own action with beginAction and reports events against the
     * operId it returns.
     */
    private final LoggerAPIService loggerApiService;

    /**
     * Sends mail about outgoing files and packages once a receipt has been matched to them.
     */
    private final MassMailNotificationService massMailNotificationService;

    private final ReceiptRepository receiptRepository;
    /**
     * Copies the incoming zip into storage and returns the subdirectory that is recorded as the
     * package dirName.
     */
    private final MoveFileToStorageService moveFileToStorageService;

    @Autowired
    public IncomeFoivTAServiceImpl(TpkgInRepo tpkgInRepo,
                                   TpkgInFileRepo tpkgInFileRepo,
                                   TpkgOutFileRepo tpkgOutFileRepo,
                                   TpkgOutRepo tpkgOutRepo,
                                   SkziAdapterService skziAdapterService,
                                   AppSettingsService appSettingsService,
                                   LoggerAPIService loggerApiService,
                                   MassMailNotificationService massMailNotificationService,
                                   ReceiptRepository receiptRepository,
                                   MoveFileToStorageService moveFileToStorageService) {
        this.tpkgInRepo = tpkgInRepo;
        this.tpkgInFileRepo = tpkgInFileRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.tpkgOutRepo = tpkgOutRepo;
        this.skziAdapterService = skziAdapterService;
        this.appSettingsService = appSettingsService;
        this.loggerApiService = loggerApiService;
        this.massMailNotificationService = massMailNotificationService;
        this.receiptRepository = receiptRepository;
        this.moveFileToStorageService = moveFileToStorageService;
    }

    /**
     * Same as the full overload with no message, so the package GUID is always a fresh random
     * UUID.
     */
    @Override
    public Integer processIncomeTA(Integer taskId, Integer typeId, String route, Path file,
                                   ReceiveMethodEnum receiveMethod, LocalDateTime dateTimeCreate,
                                   String msgSubject, String keyName) throws PluginSkziRequestException {
        return processIncomeTA(taskId, typeId, route, file, receiveMethod, dateTimeCreate, msgSubject, keyName, null);
    }

    /**
     * Обработка входящего ТА ФОИВ
     */
    @Override
    public Integer processIncomeTA(Integer taskId, Integer typeId, String route, Path file,
                                   ReceiveMethodEnum receiveMethod, LocalDateTime dateTimeCreate,
                                   String msgSubject, String keyName, LkMessage message) throws PluginSkziRequestException {

        // Only the file-name extension is checked, ignoring case: a.ZIP passes, while a.zip.p7s
        // yields p7s and is rejected. Rejection returns null before anything is copied, stored or
        // written to the action log, and the file stays where it is.
        if (!FilenameUtils.getExtension(file.getFileName().toString()).equalsIgnoreCase("ZIP")) {
            log.error("Файл {} не является ZIP-архивом.", file.getFileName());
            return null;
        }

        // Путь подкаталога в хранилище, в который положили исходный файл упаковки
        Path relatedDir;
        try {
            // Copying happens before any database row exists, so a copy failure leaves no TpkgIn.
            // The failure is reported as an action that is begun and ended with an error straight
            // away, and null is returned.
            relatedDir = moveFileToStorageService.copyTpkgInToStorage(file, dateTimeCreate, receiveMethod.toString());
        } catch (IOException e) {

            String errmsg = "Ошибка при копировании файла " + file.getFileName() + " в хранилище. ";
            log.error(errmsg, e);

            long operId = loggerApiService.beginAction(ShellAction.SHL_PROCESSING_TPKG_IN.id(),
                    ShellAction.getExtName(), ShellAction.getVersion());
            loggerApiService.endAction(operId, errmsg + e.getMessage(), ActionStates.ACTION_ERROR);
            return null;
        }

        // The receive time is taken after the copy. The dateTimeCreate passed by the caller is
        // stored separately as the creation time.
        LocalDateTime dateTimeNow = LocalDateTime.now();

        String guid;
        // A non-blank message id becomes the package GUID, which lets a repeated message be caught
        // below; otherwise a random UUID is used.
        if (message != null && StringUtils.hasText(message.getId())) {
            guid = message.getId();
        } else {
            guid = UUID.randomUUID().toString();
        }

        List<TpkgIn> byGuid = tpkgInRepo.findByGuid(guid);
        // A GUID already on file means the same message arrived again. Null is returned and no row
        // is added, while the storage copy and the incoming zip are left as they are.
        if (!byGuid.isEmpty()) {
            log.error("Dublicate tpkg by GUID {}", guid);
            return null;
        }

        // The package starts as RECEIVED. File handlers later set it to RECEIVED, STRUCT_ERROR or
        // SKZI_ERROR as they go.
        TpkgIn tpkgIn = TpkgIn.builder()
                .stateId(TpkgInStateEnum.RECEIVED.getId())
                .dateReceive(dateTimeNow)
                .receiveMethodId(receiveMethod.getId())
                .typeId(typeId)
                .taskId(taskId)
                .guid(guid)
                .dateCreate(dateTimeCreate)
                .dirName(relatedDir.toString())
                .fileName(file.getFileName().toString())
                .msgSubject(msgSubject)
                .route(route)
                .build();

        tpkgIn.setId(tpkgInRepo.insert(tpkgIn)); // id для привязки обрабатываемых объектов

        // This id is what the caller gets back for every outcome from here on, including unzip and
        // structure errors.
        Integer taId = tpkgIn.getId();

        Path tempDir = null;
        List<Path> unzippedFiles;
        try {
            // Each call gets its own temporary directory, so packages handled at the same time do
            // not share unzipped files.
            tempDir = Files.createTempDirectory("unzipped_files");
            unzippedFiles = MyFileUtils.unzipUniversal(file, tempDir);
        } catch (UnzipException | IOException e) {
            log.error("Ошибка при разархивации ТА ФОИВ", e);
            tpkgIn.setStateId(TpkgInStateEnum.STRUCT_ERROR.getId());
            tpkgInRepo.update(tpkgIn);
            MyFileUtils.deleteDirWithFilesSupressErrors(tempDir == null ? null : tempDir.toFile()); // удаляем временную папку
            // This return comes before the cleanup block, so the zip is not removed on an unzip
            // failure.
            return taId;
        }
        // An empty archive marks the package STRUCT_ERROR but does not return. The loop below then
        // does nothing, the cleanup still runs and the id is returned.
        if (unzippedFiles.isEmpty()) {
            log.warn("архив " + file.getFileName() + " пустой");
            tpkgIn.setStateId(TpkgInStateEnum.STRUCT_ERROR.getId());
            tpkgInRepo.update(tpkgIn);
        }
        try {
            // Files are handled in unzip order, and each handler may rewrite the package state, so
            // the last file decides it. For example, a first file with SKZI_ERROR followed by a
            // non-empty archive file ends as RECEIVED. A PluginSkziRequestException stops the loop
            // and leaves the later files unprocessed.
            for (Path unzippedFile : unzippedFiles) {
                processFoivIncomeFile(tpkgIn, file, unzippedFile, keyName);
            }
        }catch (PluginSkziRequestException pe){
            // deleteIncomeTA removes this package's TpkgInFile and TpkgIn rows. A failure there is
            // only logged, so the exception rethrown is the original one.
            log.error(pe.getMessage(), pe);
            try {
                deleteIncomeTA(tpkgIn);
            }catch (Exception e){
                log.error("Ошибка при удалении входящего ТА", e);
            }
            throw pe;
        } finally {
            // Runs after success and after the rethrow alike. The incoming zip is removed from its
            // original path and the temporary directory is deleted; IOExceptions here are only
            // logged.
            try {
                Files.deleteIfExists(file); // удаляем исходный zip-файл
                MyFileUtils.deleteDirWithFiles(tempDir.toFile()); // удаляем временную папку
            } catch (IOException e) {
                log.warn("Ошибка удаления временных файлов", e);
            }
        }

        return taId;
    }

    /**
     * File rows are deleted first, then the package row they refer to. Receipt rows saved for the
     * package are not touched here.
     */
    @Transactional
    private void deleteIncomeTA(TpkgIn tpkgIn){
        tpkgInFileRepo.deleteByTpkgInId(tpkgIn.getId());
        tpkgInRepo.deleteById(tpkgIn.getId());
    }

    /**
     *
     * @param tpkgIn объект ТПКГ_ВХ
     * @param zipFile исходный zip-файл
     * @param innerFilePath путь к внутреннему файлу в ZIP
     */
    private void processFoivIncomeFile(TpkgIn tpkgIn, Path zipFile, Path innerFilePath, String keyName) throws PluginSkziRequestException {

        // The row is inserted with only the package id and the file name, so its id exists before
        // any handler builds a Receipt around it. Handlers fill in the rest with update.
        TpkgInFile tpkgInFile = new TpkgInFile();
        tpkgInFile.setTpkgId(tpkgIn.getId());
        tpkgInFile.setFileName(innerFilePath.getFileName().toString());
        int id = tpkgInFileRepo.insert(tpkgInFile);
        tpkgInFile.setId(id);

        // Handlers that check signatures pass this path to the adapter as its output argument and
        // then parse it instead of the unzipped file. processAF copies the archive file here
        // directly.
        Path destPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName(), innerFilePath.getFileName().toString());

        // Package-name prefixes win over inner-name checks, except for inner files whose names
        // start with UVTU, which fall through to the generic tests below. A FOIVCK or FOIVTR
        // package whose name has neither the 2A nor the 2K form matches no branch, so its file row
        // keeps only what was inserted above. Example: FOIVTR_2K_x.zip with inner file K1.kvt1
        // goes to the transfer handler, while the same zip with inner file UVTU1.xml goes to
        // processReceipt.
        if(tpkgIn.getFileName().toUpperCase().startsWith("FOIVCK")
                && !tpkgInFile.getFileName().toUpperCase().startsWith("UVTU")){
            String taName = tpkgIn.getFileName();
            if(taName.toUpperCase().startsWith("FOIVCK_2A"))
                processAF(tpkgIn, zipFile, innerFilePath, tpkgInFile, destPath);
            else if (taName.toUpperCase().startsWith("FOIVCK_2K"))
                processReceiptInCkkiTa(tpkgIn, zipFile, tpkgInFile, innerFilePath, destPath, keyName);
        }else if(tpkgIn.getFileName().toUpperCase().startsWith("FOIVTR")
                && !tpkgInFile.getFileName().toUpperCase().startsWith("UVTU")){
            String taName = tpkgIn.getFileName();
            if(taName.toUpperCase().startsWith("FOIVTR_2A"))
                processAF(tpkgIn, zipFile, innerFilePath, tpkgInFile, destPath);
            else if (taName.toUpperCase().startsWith("FOIVTR_2K"))
                processReceiptInTransferTa(tpkgIn, zipFile, tpkgInFile, innerFilePath, destPath, keyName);
        }else if (isFoivReceipt(innerFilePath)) {
            // Receipt names are tested before the archive extension, and anything matching neither
            // is recorded as a structure error. IZVTUB1.xml goes to processReceipt, a.arj to
            // processAF and a.pdf to undefinedFileProcessing.
            processReceipt(tpkgIn, zipFile, innerFilePath, keyName, tpkgInFile, destPath);
        } else if (isAF(innerFilePath)) {
            processAF(tpkgIn, zipFile, innerFilePath, tpkgInFile, destPath);
        } else {
            String msg = "Ошибка структуры. Файл " + innerFilePath.getFileName() + " не является извещением от ТУ БР и не является архивным файлом";
            undefinedFileProcessing(tpkgIn, zipFile, tpkgInFile, msg);
        }
    }

    /**
     * Handles a receipt outside the FOIVCK and FOIVTR packages. It checks for an empty file,
     * checks the signature into destPath, and then takes either the short UVOS path or parses and
     * matches the receipt. Each early exit records its outcome and ends the action before
     * returning.
     */
    private void processReceipt(TpkgIn tpkgIn, Path zipFile, Path innerFilePath, String keyName,
                                TpkgInFile tpkgInFile, Path destPath) throws PluginSkziRequestException {

        long operId = loggerApiService.beginAction(ShellAction.SHL_PROCESSING_TPKG_IN.id(),
                ShellAction.getExtName(), ShellAction.getVersion());

        // The same GUID goes on the Receipt and, for now, on the file row. saveResult later
        // replaces the file row's GUID with the parsed one or with another random one.
        String guid = UUID.randomUUID().toString();

        // Built in memory only. It is written by setStructErrorResult, setSKZIErrorResult or
        // saveResult, whichever outcome comes first.
        Receipt receipt = new Receipt();
        receipt.setGuid(guid);
        receipt.setTpkgInId((long)tpkgIn.getId()); // вход
        receipt.setTpkgInFileId((long)tpkgInFile.getId());
        receipt.setReceiptState(ReceiptStateEnum.RECEIVED);
        receipt.setReceiptType(ReceiptTypeEnum.NOTIFICATION_TU);

        tpkgInFile.setGuid(guid);

        // Checked on the unzipped file before the adapter is called, so an empty receipt never
        // reaches it. The package state is not changed by this error.
        if(fileEmpty(innerFilePath)){
            String errMsg = "Ошибка структуры. Файл пустой " + destPath.getFileName();
            setStructErrorResult(zipFile, operId, tpkgInFile, receipt, errMsg);
            return;
        }

        try {
            // A nonzero result code is a signature failure, recorded as SKZI_ERROR on the receipt,
            // the file row and the package. A PluginSkziRequestException is a failed call to the
            // adapter: it is logged, closed as an error and rethrown, so the whole package is
            // removed upstream.
            Result checkSigResult = skziAdapterService.checkSigAttByKeyName(innerFilePath.toString(), destPath.toString(), keyName, true);
            if (checkSigResult.getResultCode() != 0) {
                setSKZIErrorResult(tpkgIn, tpkgInFile, receipt, checkSigResult.getMessage());
                log.error(checkSigResult.getMessage());
                loggerApiService.logEvent(operId, this.getClass().getName(),
                        "Проверка ЭП файла " + innerFilePath.getFileName() + ". " + checkSigResult.getMessage(),
                        EventStates.ACTION_ERROR.Id());
                loggerApiService.endAction(operId, "Входящая упаковка " + zipFile.getFileName(), ActionStates.ACTION_ERROR.Id());
                return;
            }else {
                loggerApiService.logEvent(operId, this.getClass().getName(), "Проверка ЭП файла " + innerFilePath.getFileName(),
                        EventStates.EXECUTED.Id());
            }
        }catch (PluginSkziRequestException pe){
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Проверка ЭП файла " + innerFilePath.getFileName() + ". " + pe.getMessage(),
                    EventStates.ACTION_ERROR.Id());
            loggerApiService.endAction(operId, "Входящая упаковка " + zipFile.getFileName(), ActionStates.ACTION_ERROR.Id());
            throw pe;
        }

        // A verified receipt puts the package back to RECEIVED, even if an earlier file in the
        // same zip had set an error state.
        tpkgIn.setStateId(TpkgInStateEnum.RECEIVED.getId());
        tpkgInRepo.update(tpkgIn);

        // Квитанция по 4498-У о принятии ЭС (имя файла начинается с UVOS)
        if(destPath.getFileName().toString().toUpperCase().startsWith("UVOS")){

            // This kind is only recorded. The file row gets RECEIVED and a fresh GUID, nothing is
            // parsed or matched, and the Receipt built above is not saved.
            tpkgInFile.setStateId(TpkgInFileStateEnum.RECEIVED.getId());
            tpkgInFile.setGuid(UUID.randomUUID().toString()); // нет гуида в квитанции, поэтому генерим
            tpkgInFileRepo.update(tpkgInFile);
            loggerApiService.endAction(operId, "Входящая упаковка " + zipFile.getFileName() + " с квитацией по 4498-У  о принятии ЭС " + destPath.getFileName().toString(),
                    ActionStates.EXECUTED.Id());

        }else {

            // The extension of the stored name picks how the file is read. XML files get a
            // detected encoding and a root-tag check, TXT files are read as cp866, and anything
            // else, such as .pdf, is a structure error.
            String extension = FilenameUtils.getExtension(destPath.getFileName().toString());

            String encoding;
            if("xml".equalsIgnoreCase(extension)){
                // Определение кодировки
                try {
                    encoding = MyFileUtils.determineEncoding(destPath);
                    log.info("кодировка файла: {}", encoding);
                } catch (DetermineEncodingException e) {
                    String errMsg = "Ошибка при определении кодировки xml файла " + destPath.getFileName();
                    setStructErrorResult(zipFile, operId, tpkgInFile, receipt, errMsg);
                    return;
                }
                // xmlReceiptTagValidation also returns false when the XML cannot be parsed, so
                // malformed files end here as structure errors rather than read errors.
                if(!xmlReceiptTagValidation(destPath.toString(), encoding)){
                    String errMsg = "Ошибка в структуре извещения ТУ. Не найден ни один из корневых тэгов <UV>, <ФАЙЛ>. " + destPath.getFileName();
                    setStructErrorResult(zipFile, operId, tpkgInFile, receipt, errMsg);
                    return;
                }
            } else if ("txt".equalsIgnoreCase(extension)) {
                encoding = "cp866";
            } else {
                String errMsg = "Обработка данной квитанции не предусмотрена. " + destPath.getFileName();
                setStructErrorResult(zipFile, operId, tpkgInFile, receipt, errMsg);
                return;
            }

            log.info("Файл {} - ИЗВЕЩЕНИЕ", destPath.getFileName());
            FoivReceiptData foivReceiptData = null;
            try {
                // Parser failures of any kind arrive as FoivNoticeReadException and become a
                // structure error, with the parser's message appended.
                foivReceiptData = readFoivReceipt(destPath, encoding);
                loggerApiService.logEvent(operId, this.getClass().getName(),
                        "Чтение извещения ТУ " + destPath.getFileName(), EventStates.EXECUTED.Id());
            } catch (FoivNoticeReadException e) {
                String errMsg = "Чтение извещения ТУ " + destPath.getFileName() + ". " + e.getMessage();
                setStructErrorResult(zipFile, operId, tpkgInFile, receipt, errMsg);
                return;
            }
            log.info(foivReceiptData.toString());

            // Saved before matching, so the parsed result stays on record even when no outgoing
            // file is found.
            saveResult(tpkgInFile, receipt, foivReceiptData);

            // isTaReceipt is set only for UVTU files with a ФАЙЛ root. Those are matched against
            // outgoing packages by name; all other receipts are matched against outgoing files.
            if(foivReceiptData.isTaReceipt()) {
                // отдельно обрабатываю квитанцию по ТА
                kvitirovanieWithOutTA(tpkgInFile, receipt, foivReceiptData, innerFilePath, operId);
            }
            else
                kvitirovanieWithOutAF(tpkgInFile, receipt, foivReceiptData, innerFilePath, operId);

            // The action ends as executed whatever the matching outcome. An unmatched receipt
            // shows up only as a warning event and as NOT_ACKNOWLEDGED rows.
            loggerApiService.endAction(operId, "Входящая упаковка с уведомлением о получении ТУ БР архивного файла " + zipFile.getFileName(),
                    ActionStates.EXECUTED.Id());
        }
    }

    /**
     * Starts with the same steps as processReceipt: empty check, signature check, and the package
     * set back to RECEIVED. It then picks a reader by the stored name and, for kvt1/kvt2 names, by
     * the type line inside the file. The type line, not the extension, decides: a .kvt1 file whose
     * type line reads ИЭС2 goes to the IES2 path.
     */
    private void processReceiptInTransferTa(TpkgIn tpkgIn, Path zipFile, TpkgInFile tpkgInFile,
                                         Path innerFilePath, Path destPath, String keyName) throws PluginSkziRequestException {

        long operId = loggerApiService.beginAction(ShellAction.SHL_PROCESSING_TPKG_IN.id(),
                ShellAction.getExtName(), ShellAction.getVersion());

        String guid = UUID.randomUUID().toString();

        Receipt receipt = new Receipt();
        receipt.setGuid(guid);
        receipt.setTpkgInId((long)tpkgIn.getId()); // вход
        receipt.setTpkgInFileId((long)tpkgInFile.getId());
        receipt.setReceiptState(ReceiptStateEnum.RECEIVED);
        receipt.setReceiptType(ReceiptTypeEnum.NOTIFICATION_TU);

        tpkgInFile.setGuid(guid);

        if(fileEmpty(innerFilePath)){
            String errMsg = "Ошибка структуры. Файл пустой " + destPath.getFileName();
            setStructErrorResult(zipFile, operId, tpkgInFile, receipt, errMsg);
            return;
        }

        try {
            Result checkSigResult = skziAdapterService.checkSigAttByKeyName(innerFilePath.toString(), destPath.toString(), keyName, true);
            if (checkSigResult.getResultCode() != 0) {
                setSKZIErrorResult(tpkgIn, tpkgInFile, receipt, checkSigResult.getMessage());
                log.error(checkSigResult.getMessage());
                loggerApiService.logEvent(operId, this.getClass().getName(),
                        "Проверка ЭП файла " + innerFilePath.getFileName() + ". " + checkSigResult.getMessage(),
                        EventStates.ACTION_ERROR.Id());
                loggerApiService.endAction(operId, "Входящая упаковка " + zipFile.getFileName(), ActionStates.ACTION_ERROR.Id());
                return;
            }else {
                loggerApiService.logEvent(operId, this.getClass().getName(), "Проверка ЭП файла " + innerFilePath.getFileName(),
                        EventStates.EXECUTED.Id());
            }
        }catch (PluginSkziRequestException pe){
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Проверка ЭП файла " + innerFilePath.getFileName() + ". " + pe.getMessage(),
                    EventStates.ACTION_ERROR.Id());
            loggerApiService.endAction(operId, "Входящая упаковка " + zipFile.getFileName(), ActionStates.ACTION_ERROR.Id());
            throw pe;
        }

        tpkgIn.setStateId(TpkgInStateEnum.RECEIVED.getId());
        tpkgInRepo.update(tpkgIn);

        String innerFileName = destPath.getFileName().toString();
        // квитанции Transfer kvt1/kvt2 различаются по типу ИЭС внутри файла
        if(isTransferKvt1OrKvt2(innerFileName)) {

            // Both checks read the whole file again. A file whose type line holds neither value,
            // or that has no type line, falls to the unknown-type error.
            if (isIes1TransferReceipt(destPath)) {

                log.info("Квитанция TRANSFER ИЭС1");
                processIes1TransferReceipt(zipFile, tpkgInFile, destPath, innerFileName, operId, receipt);

            } else if (isIes2TransferReceipt(destPath)) {

                log.info("Квитанция TRANSFER ИЭС2");
                processIes2TransferReceipt(zipFile, tpkgInFile, destPath, innerFileName, operId, receipt);

            }else
                setStructErrorResult(zipFile, operId, tpkgInFile, receipt, "Неизвестный тип квитанции Transfer " + innerFileName);
        }else if(innerFileName.toUpperCase().startsWith("NOTIFICATION")) {
            // Names are matched here ignoring case, but the GUID is extracted only for an
            // all-lower or all-upper prefix; see getGuidFromNotificationTransferName.
            log.info("Квитанция TRANSFER NOTIFICATION");
            processNotificationTransferReceipt(zipFile, tpkgInFile, destPath, innerFileName, operId, receipt);
        }else
            setStructErrorResult(zipFile, operId, tpkgInFile, receipt, "Неизвестный тип квитанции Transfer " + innerFileName);
    }

    /**
     * Parses the notification, saves the result and matches it through kvitirovanieWithOutAF using
     * only the GUID taken from the file name, since this reader sets no archive name. Any
     * exception, including the NullPointerException from a missing date line, becomes a structure
     * error. The reader fills dateTimeArh, not dateTimeUv, so saveResult copies whatever
     * dateTimeUv holds into the row's creation date; when that is null, the later-receipt check
     * during matching is skipped.
     */
    private void processNotificationTransferReceipt(Path zipFile, TpkgInFile tpkgInFile,
                                                    Path destPath, String innerFileName, long operId, Receipt receipt) {

        FoivReceiptData foivReceiptData = new FoivReceiptData();
        foivReceiptData.setFileName(innerFileName);
        try {
            readReceiptNotificationTransfer(foivReceiptData, destPath);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                            "Чтение извещения ТУ " + destPath.getFileName(), EventStates.EXECUTED.Id());
        } catch (Exception e) {
            String errMsg = "Чтение извещения ТУ " + destPath.getFileName() + ". " + e.getMessage();
            setStructErrorResult(zipFile, operId, tpkgInFile, receipt, errMsg);
            return;
        }
        log.info(foivReceiptData.toString());

        saveResult(tpkgInFile, receipt, foivReceiptData);

        kvitirovanieWithOutAF(tpkgInFile, receipt, foivReceiptData, destPath, operId);
    }

    /**
     * Reads the IES1 result and creation time, then matches through kvitirovanieWithOutAF, which
     * moves the outgoing file and package to new states. A malformed creation time is only logged
     * by the reader, leaving dateTimeUv unset.
     */
    private void processIes1TransferReceipt(Path zipFile, TpkgInFile tpkgInFile, Path destPath,
                                            String innerFileName, long operId, Receipt receipt) {
        FoivReceiptData foivReceiptData = new FoivReceiptData();
        foivReceiptData.setFileName(innerFileName);
        try {
            readIes1TransferReceipt(foivReceiptData, destPath);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Чтение извещения ТУ " + destPath.getFileName(), EventStates.EXECUTED.Id());
        } catch (Exception e) {
            String errMsg = "Чтение извещения ТУ " + destPath.getFileName() + ". " + e.getMessage();
            setStructErrorResult(zipFile, operId, tpkgInFile, receipt, errMsg);
            return;
        }
        log.info(foivReceiptData.toString());

        saveResult(tpkgInFile, receipt, foivReceiptData);

        kvitirovanieWithOutAF(tpkgInFile, receipt, foivReceiptData, destPath, operId);
    }

    /**
     * Like the IES1 path, but matching goes through kvitirovanieTransferIes2. That links the
     * receipt to the outgoing file and package and mails notices without changing their states.
     */
    private void processIes2TransferReceipt(Path zipFile, TpkgInFile tpkgInFile, Path destPath, String innerFileName,
                                            long operId, Receipt receipt) {

        FoivReceiptData foivReceiptData = new FoivReceiptData();
        foivReceiptData.setFileName(innerFileName);
        try {
            readIes2TransferReceipt(foivReceiptData, destPath);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Чтение извещения ТУ " + destPath.getFileName(), EventStates.EXECUTED.Id());
        } catch (Exception e) {
            String errMsg = "Чтение извещения ТУ " + destPath.getFileName() + ". " + e.getMessage();
            setStructErrorResult(zipFile, operId, tpkgInFile, receipt, errMsg);
            return;
        }
        log.info(foivReceiptData.toString());

        saveResult(tpkgInFile, receipt, foivReceiptData);

        kvitirovanieTransferIes2(tpkgInFile, receipt, foivReceiptData, destPath, operId);
    }

    /**
     * CKKI receipts. After the empty check, only names that start with K and end with .XML.IES1,
     * ignoring case, are verified and parsed; any other name is saved as RECEIVED without a
     * signature check. Example: K12.xml.ies1 takes the full path, K12.txt the short one.
     */
    private void processReceiptInCkkiTa(TpkgIn tpkgIn, Path zipFile, TpkgInFile tpkgInFile,
                                        Path innerFilePath, Path destPath, String keyName) throws PluginSkziRequestException {

        long operId = loggerApiService.beginAction(ShellAction.SHL_PROCESSING_TPKG_IN.id(),
                ShellAction.getExtName(), ShellAction.getVersion());

        String guid = UUID.randomUUID().toString();

        Receipt receipt = new Receipt();
        receipt.setGuid(guid);
        receipt.setTpkgInId((long)tpkgIn.getId()); // вход
        receipt.setTpkgInFileId((long)tpkgInFile.getId());
        receipt.setReceiptState(ReceiptStateEnum.RECEIVED);
        receipt.setReceiptType(ReceiptTypeEnum.NOTIFICATION_TU);

        tpkgInFile.setGuid(guid);

        if(fileEmpty(innerFilePath)){
            String errMsg = "Ошибка структуры. Файл пустой " + innerFilePath.getFileName();
            setStructErrorResult(zipFile, operId, tpkgInFile, receipt, errMsg);
            return;
        }

        String innerFileName = innerFilePath.getFileName().toString();
        if(!(innerFileName.toUpperCase().startsWith("K") && innerFileName.toUpperCase().endsWith(".XML.IES1"))){

            // The Receipt is saved here in its initial RECEIVED state with no result, and the file
            // row gets a fresh GUID in place of the receipt's.
            log.info("Квитанция от ЦККИ");
            receipt.setReceiptState(ReceiptStateEnum.RECEIVED);
            receiptRepository.save(receipt);

            tpkgInFile.setGuid(UUID.randomUUID().toString());
            tpkgInFile.setStateId(TpkgInFileStateEnum.RECEIVED.getId());
            tpkgInFileRepo.update(tpkgInFile);
            loggerApiService.endAction(operId, "Входящая упаковка " + zipFile.getFileName() + " с квитанцией от ЦККИ" +
                    " о принятии ЭС " + destPath.getFileName().toString(), ActionStates.EXECUTED.Id());
            return;
        }

        // The file content decides between the two kinds. Each sub-handler returns true when it
        // has already closed the action with an error and false on success; after a false, the
        // action is closed here as executed.
        try {
            // Определяем квитанция от ПСД или ИЭС ГУ
            if(isCkkiEisReceipt(innerFilePath)){
                if(processCkkiEisReceipt(tpkgIn, zipFile, tpkgInFile, receipt, innerFilePath, destPath, keyName, operId))
                    return;
            }else {
                if(processCkkiPsdReceipt(tpkgIn, zipFile, tpkgInFile, receipt, innerFilePath, destPath, keyName, operId))
                    return;
            }
            loggerApiService.endAction(operId, "Входящая упаковка с уведомлением о получении ТУ БР архивного файла в составе ТА " + zipFile.getFileName(),
                    ActionStates.EXECUTED.Id());

        } catch (PluginSkziRequestException pe) {
            loggerApiService.endAction(operId, "Входящая упаковка " + zipFile.getFileName(), ActionStates.ACTION_ERROR.Id());
            throw pe;
        } catch (DetemineCkkiEisReceiptException e) {
            // If the file cannot be read to tell the kinds apart, the action is closed with
            // EXECUTED, the receipt is not saved and the file row stays as inserted.
            log.error("Ошибка при определении квитанции от ЕИС ГУ по ИТВ ЦККИ.");
            loggerApiService.endAction(operId, "Ошибка при определении квитанции от ЕИС ГУ по ИТВ ЦККИ в составе ТА " + zipFile.getFileName(), ActionStates.EXECUTED.Id());
        }
    }

    /**
     * The PSD kind arrives encrypted. It is decrypted with the named key, the signature of the
     * decrypted file is checked with destPath as output, and destPath is then parsed as
     * windows-1251 text. A signature or decryption error records SKZI_ERROR, closes the action and
     * returns true. An adapter request failure is logged and rethrown, and the caller closes the
     * action.
     */
    private boolean processCkkiPsdReceipt(TpkgIn tpkgIn, Path zipFile, TpkgInFile tpkgInFile,
                                          Receipt receipt, Path innerFilePath, Path destPath,
                                          String keyName, long operId) throws PluginSkziRequestException {

        // Расшифровываем файл
        try {
            Path decryptedFile = skziAdapterService.decryptFileByKeyName(keyName, innerFilePath.toString());

            // Проверка ЭП расшифрованного файла
            Result checkSigResult = skziAdapterService.checkSigAttByKeyName(decryptedFile.toString(), destPath.toString(), keyName, true);
            if (checkSigResult.getResultCode() != 0) {
                setSKZIErrorResult(tpkgIn, tpkgInFile, receipt, checkSigResult.getMessage());
                log.error(checkSigResult.getMessage());
                loggerApiService.logEvent(operId, this.getClass().getName(),
                        "Расшифровка файла " + innerFilePath.getFileName() + ". " + checkSigResult.getMessage(),
                        EventStates.ACTION_ERROR.Id());
                loggerApiService.endAction(operId, "Входящая упаковка " + zipFile.getFileName(), ActionStates.ACTION_ERROR.Id());
                return true;
            } else {
                loggerApiService.logEvent(operId, this.getClass().getName(), "Расшифровка файла " + innerFilePath.getFileName(),
                        EventStates.EXECUTED.Id());
            }

        }catch (PluginSkziRequestException pe){
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Расшифровка файла " + innerFilePath.getFileName() + ". " + pe.getMessage(),
                    EventStates.ACTION_ERROR.Id());
            throw pe;
        } catch (DecryptFileException e) {
            // A decryption failure is recorded like a failed signature: SKZI_ERROR on all three
            // rows and the action closed as an error.
            setSKZIErrorResult(tpkgIn, tpkgInFile, receipt, e.getMessage());
            log.error(e.getMessage());
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Расшифровка файла " + innerFilePath.getFileName(),
                    EventStates.ACTION_ERROR.Id());
            loggerApiService.endAction(operId, "Входящая упаковка " + zipFile.getFileName(), ActionStates.ACTION_ERROR.Id());
            return true;
        }

        // Reached only after decryption and signature check have both succeeded.
        tpkgIn.setStateId(TpkgInStateEnum.RECEIVED.getId());
        tpkgInRepo.update(tpkgIn);

        FoivReceiptData foivReceiptData;
        try {
            foivReceiptData = readReceiptCkkiPsd(destPath);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Чтение извещения ТУ " + destPath.getFileName(), EventStates.EXECUTED.Id());
        } catch (FoivNoticeReadException e) {
            String errMsg = "Чтение извещения ТУ " + destPath.getFileName() + ". " + e.getMessage();
            setStructErrorResult(zipFile, operId, tpkgInFile, receipt, errMsg);
            return true;
        }
        log.info(foivReceiptData.toString());
        saveResult(tpkgInFile, receipt, foivReceiptData);
        // The matcher uses innerFilePath only for the file name in its log texts.
        kvitirovanieWithOutAF(tpkgInFile, receipt, foivReceiptData, innerFilePath, operId);
        return false;
    }

    /**
     * The EIS kind is signed but not encrypted, so only the signature is checked before destPath
     * is parsed as CP866 text.
     */
    private boolean processCkkiEisReceipt(TpkgIn tpkgIn, Path zipFile, TpkgInFile tpkgInFile,
                                          Receipt receipt, Path innerFilePath, Path destPath,
                                          String keyName, long operId) throws PluginSkziRequestException {

        FoivReceiptData foivReceiptData;
        try {
            // Проверка ЭП
            Result checkSigResult = skziAdapterService.checkSigAttByKeyName(innerFilePath.toString(), destPath.toString(), keyName, true);

            if (checkSigResult.getResultCode() != 0) {
                setSKZIErrorResult(tpkgIn, tpkgInFile, receipt, checkSigResult.getMessage());
                log.error(checkSigResult.getMessage());
                loggerApiService.logEvent(operId, this.getClass().getName(),
                        "Проверка ЭП файла " + innerFilePath.getFileName() + ". " + checkSigResult.getMessage(),
                        EventStates.ACTION_ERROR.Id());
                loggerApiService.endAction(operId, "Входящая упаковка " + zipFile.getFileName(), ActionStates.ACTION_ERROR.Id());
                return true;
            } else {
                loggerApiService.logEvent(operId, this.getClass().getName(), "Проверка ЭП файла " + innerFilePath.getFileName(),
                        EventStates.EXECUTED.Id());
            }
        }catch (PluginSkziRequestException pe){
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Проверка ЭП файла " + innerFilePath.getFileName() + ". " + pe.getMessage(),
                    EventStates.ACTION_ERROR.Id());
            throw pe;
        }

        tpkgIn.setStateId(TpkgInStateEnum.RECEIVED.getId());
        tpkgInRepo.update(tpkgIn);

        try {
            foivReceiptData = readReceiptCkkiEis(destPath);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Чтение извещения ТУ " + destPath.getFileName(), EventStates.EXECUTED.Id());
        } catch (FoivNoticeReadException e) {
            String errMsg = "Чтение извещения ТУ " + destPath.getFileName() + ". " + e.getMessage();
            setStructErrorResult(zipFile, operId, tpkgInFile, receipt, errMsg);
            return true;
        }
        log.info(foivReceiptData.toString());
        saveResult(tpkgInFile, receipt, foivReceiptData);
        kvitirovanieWithOutAF(tpkgInFile, receipt, foivReceiptData, innerFilePath, operId);
        return false;
    }

    /**
     * Квитанция от ЕИС ГУ содержит в тексте "ИЭС"
     */
    private boolean isCkkiEisReceipt(Path receiptPath) throws DetemineCkkiEisReceiptException {

        // Reads the unzipped file itself rather than destPath, because no adapter call has
        // produced destPath at this point. Any failure is wrapped, keeping only its message.
        try {
            String content = Files.readString(receiptPath, Charset.forName("CP866"));
            return content.contains("ИЭС");
        }catch (Exception e){
            throw new DetemineCkkiEisReceiptException(e.getMessage());
        }
    }

    /**
     * java.io.File.length returns 0 for a missing file too, so a missing file counts as empty.
     */
    private boolean fileEmpty(Path innerFilePath) {
        return innerFilePath.toFile().length() == 0;
    }

    /**
     * Marks the file row and the package STRUCT_ERROR, but logs the message as an executed event
     * and closes the action as executed. The error therefore shows in the stored states, not in
     * the action's state.
     */
    private void undefinedFileProcessing(TpkgIn tpkgIn, Path zipFile, TpkgInFile tpkgInFile, String errMsg) {
        long operId = loggerApiService.beginAction(ShellAction.SHL_PROCESSING_TPKG_IN.id(),
                ShellAction.getExtName(), ShellAction.getVersion());
        log.warn(errMsg);
        loggerApiService.logEvent(operId, this.getClass().getName(), errMsg, EventStates.EXECUTED.Id());
        tpkgIn.setStateId(TpkgInStateEnum.STRUCT_ERROR.getId());
        tpkgInRepo.update(tpkgIn);

        tpkgInFile.setGuid(UUID.randomUUID().toString());
        tpkgInFile.setDateCreate(LocalDateTime.now());
        tpkgInFile.setStateId(TpkgInFileStateEnum.STRUCT_ERROR.getId());
        tpkgInFile.setResult(errMsg);
        tpkgInFileRepo.update(tpkgInFile);
        loggerApiService.endAction(operId, "Входящая упаковка " + zipFile.getFileName(),
                ActionStates.EXECUTED.Id());
    }

    /**
     * Looks at the extension only, ignoring case: x.ARJ is an archive file, x.arj.bak is not.
     */
    private boolean isAF(Path filePath) {
        return FilenameUtils.getExtension(filePath.getFileName().toString()).equalsIgnoreCase("arj");
    }

    /**
     * Copies the parsed result text, code and date onto both rows, shortening long texts through
     * substringResult, and gives the file row the parsed GUID or a random one. The file row's
     * creation date comes from dateTimeUv, which checkLaterReceipts compares later on.
     */
    private void saveResult(TpkgInFile tpkgInFile, Receipt receipt, FoivReceiptData foivReceiptData) {

        receipt.setReceiptType(ReceiptTypeEnum.NOTIFICATION_TU);
        receipt.setResult(foivReceiptData.getRezArh());
        receipt.setCodeResult(foivReceiptData.getRezArhCode());
        receipt.setDateCreate(foivReceiptData.getDateTimeUv());
        substrReceiptResult(receipt);
        receiptRepository.save(receipt);

        tpkgInFile.setReceiptTypeId(ReceiptTypeEnum.NOTIFICATION_TU.getId());

        tpkgInFile.setGuid(foivReceiptData.getGuid() != null ? foivReceiptData.getGuid() : UUID.randomUUID().toString());
        tpkgInFile.setResult(foivReceiptData.getRezArh());
        tpkgInFile.setCodeResult(foivReceiptData.getRezArhCode());
        tpkgInFile.setDateCreate(foivReceiptData.getDateTimeUv());
        substrTpkgInFileResult(tpkgInFile);
        tpkgInFileRepo.update(tpkgInFile);
    }

    /**
     * Archive files are recorded and copied into storage without a signature check. The file row
     * gets a new GUID and the current time. An empty file sets STRUCT_ERROR on the file row and
     * the package; otherwise both become RECEIVED. The copy runs in both cases, and if it fails
     * the action is closed as an error while the states already written stay as they are.
     */
    private void processAF(TpkgIn tpkgIn, Path zipFile, Path afPath, TpkgInFile tpkgInFile, Path destPath) {

        long operId = loggerApiService.beginAction(ShellAction.SHL_PROCESSING_TPKG_IN.id(),
                ShellAction.getExtName(), ShellAction.getVersion());

        String msg = "Архивный файл от ФОИВ " + afPath.getFileName() + " в составе ТА";
        loggerApiService.logEvent(operId, this.getClass().getName(), msg, EventStates.EXECUTED.Id());
        log.info(msg);

        String guid = UUID.randomUUID().toString();
        LocalDateTime dateCreate = LocalDateTime.now();
        tpkgInFile.setGuid(guid);
        tpkgInFile.setDateCreate(dateCreate);

        if(fileEmpty(afPath)){
            String errMsg = "Ошибка структуры. Файл пустой " + destPath.getFileName();
            log.warn(errMsg);
            tpkgInFile.setStateId(TpkgInFileStateEnum.STRUCT_ERROR.getId());
            tpkgInFile.setResult(errMsg);
            tpkgInFileRepo.update(tpkgInFile);
            tpkgIn.setStateId(TpkgInStateEnum.STRUCT_ERROR.getId());
            tpkgInRepo.update(tpkgIn);
        } else {
            tpkgInFile.setStateId(TpkgInFileStateEnum.RECEIVED.getId());
            tpkgInFile.setResult("АФ успешно обработан");
            tpkgInFileRepo.update(tpkgInFile);
            tpkgIn.setStateId(TpkgInStateEnum.RECEIVED.getId());
            tpkgInRepo.update(tpkgIn);
        }

        try {
            Files.copy(afPath, destPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при сохранении АФ в хранилище", e);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Ошибка при сохранении АФ в хранилище " + afPath.getFileName(),
                    EventStates.ACTION_ERROR.Id());
            loggerApiService.endAction(operId, "Входящая упаковка " + zipFile.getFileName(), ActionStates.ACTION_ERROR.Id());
            return;
        }

        loggerApiService.endAction(operId, "Входящая упаковка " + zipFile.getFileName(),
                ActionStates.EXECUTED.Id());
    }

    /**
     * Writes SKZI_ERROR and the adapter message to the receipt, the file row and the package. It
     * does not close the action; callers do that right after.
     */
    private void setSKZIErrorResult(TpkgIn tpkgIn, TpkgInFile tpkgInFile, Receipt receipt, String skziErrorMsg) {
        receipt.setReceiptState(ReceiptStateEnum.SKZI_ERROR);
        receipt.setResult(skziErrorMsg);
        receiptRepository.save(receipt);
        tpkgInFile.setStateId(TpkgInFileStateEnum.SKZI_ERROR.getId());
        tpkgInFile.setResult(skziErrorMsg);
        tpkgInFileRepo.update(tpkgInFile);
        tpkgIn.setStateId(TpkgInStateEnum.SKZI_ERROR.getId());
        tpkgInRepo.update(tpkgIn);
    }

    /**
     * Records a structure error on the receipt and the file row and closes the action as an error,
     * so callers must return without closing it again. The package state is left as it is.
     */
    private void setStructErrorResult(Path zipFile, long operId, TpkgInFile tpkgInFile, Receipt receipt, String errMsg) {
        receipt.setReceiptType(ReceiptTypeEnum.NOTIFICATION_TU);
        receipt.setReceiptState(ReceiptStateEnum.STRUCT_ERROR);
        receipt.setResult(errMsg);
        receiptRepository.save(receipt);
        tpkgInFile.setReceiptTypeId(ReceiptTypeEnum.NOTIFICATION_TU.getId());
        tpkgInFile.setStateId(TpkgInFileStateEnum.STRUCT_ERROR.getId());
        tpkgInFile.setResult(errMsg);
        tpkgInFileRepo.update(tpkgInFile);
        log.error(errMsg);
        loggerApiService.logEvent(operId, this.getClass().getName(), errMsg,
                EventStates.ACTION_ERROR.Id());
        loggerApiService.endAction(operId, "Входящая упаковка с уведомлением о получении ТУ БР архивного файла " + zipFile.getFileName(),
                ActionStates.ACTION_ERROR.Id());
    }

    /**
     * Matches a UVTU receipt to outgoing packages by archive name, ignoring case. A missing name
     * or no matching package gives NOT_ACKNOWLEDGED. One package is acknowledged with the receipt
     * text. Several packages are each acknowledged with a fixed duplicate-name text and mailed;
     * because the same Receipt is saved for each, it ends linked to the last one in the list.
     */
    private void kvitirovanieWithOutTA(TpkgInFile tpkgInFile, Receipt receipt, FoivReceiptData foivReceiptData, Path receiptPath, long operId) {
        log.info("Квитирование отрицательной квитанции {} на ТА от ЕИС ГУ. Начало", tpkgInFile.getFileName());

        String taFileName = foivReceiptData.getArh();
        if (taFileName == null) {
            String msg = "Не сквитирован. В извещении не найдено имя исходного ТА";
            log.warn(msg);

            receipt.setReceiptState(ReceiptStateEnum.NOT_ACKNOWLEDGED);
            receipt.setResult(msg);
            receiptRepository.save(receipt);

            tpkgInFile.setStateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId());
            tpkgInFile.setResult(msg);
            tpkgInFileRepo.update(tpkgInFile);

            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Квитирование отрицательной квитанции на ТА от ЕИС ГУ " + receiptPath.getFileName() + " " + msg,
                    EventStates.WARNING.Id());
            return;
        }

        List<TpkgOut> tpkgOuts = tpkgOutRepo.findByFileNameIgnoreCase(taFileName);
        if (tpkgOuts.isEmpty()) {
            receipt.setReceiptState(ReceiptStateEnum.NOT_ACKNOWLEDGED);
            receipt.setResult("Не сквитирован. Не найден исходный ТА.");
            receiptRepository.save(receipt);

            tpkgInFile.setStateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId());
            tpkgInFile.setResult("Не сквитирован. Не найден исходный ТА.");
            tpkgInFileRepo.update(tpkgInFile);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Квитирование отрицательной квитанции на ТА от ЕИС ГУ " + receiptPath.getFileName(),
                    EventStates.WARNING.Id());
        } else if (tpkgOuts.size() == 1) {
            TpkgOut outTA = tpkgOuts.get(0);
            log.info("Найден исходящий ТА " + outTA.getFileName());
            kvitirovanieTaSuccess(receipt, outTA, foivReceiptData, tpkgInFile, foivReceiptData.getRezArh());
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Квитирование отрицательной квитанции на ТА от ЕИС ГУ " + receiptPath.getFileName(),
                    EventStates.EXECUTED.Id());
            // уведомляем о квитировании исходящего ТА
            this.massMailNotificationService.notifyTpkgOut(outTA, tpkgInFile);
        } else {
            log.warn("Найдено более одного исходящего ТА с одинаковыми именами!");

            for (TpkgOut outTA : tpkgOuts) {
                log.info("Найден исходящий ТА " + outTA.getFileName());
                kvitirovanieTaSuccess(receipt, outTA, foivReceiptData, tpkgInFile, "Сквитирован. Найдено более одного исходящего ТА с одинаковыми именами!");
                loggerApiService.logEvent(operId, this.getClass().getName(),
                        "Квитирование отрицательной квитанции на ТА от ЕИС ГУ " + receiptPath.getFileName(),
                        EventStates.WARNING.Id());
                // уведомляем о приеме файла с дублирующим именем
                this.massMailNotificationService.notifyTpkgOut(outTA, tpkgInFile);
            }
        }
        log.info("Квитирование отрицательной квитанции {} на ТА от ЕИС ГУ. Конец", tpkgInFile.getFileName());
    }

    /**
     * If the result text starts with the repeated-identifier phrase, the outgoing package's
     * current state is copied onto the receipt and the package is left alone. Any other result
     * sets the package and each of its files to NOT_PROCESSING. In both branches the receipt keeps
     * rezArh as its text, while the file row gets the result argument.
     */
    private void kvitirovanieTaSuccess(Receipt receipt, TpkgOut outTA, FoivReceiptData foivReceiptData, TpkgInFile tpkgInFile, String result) {

        String rezArh = foivReceiptData.getRezArh();
        // при повторе идентификатора статус исходящего ТА не меняется
        if(StringUtils.hasLength(rezArh) && rezArh.startsWith("Повтор идентификатора в имени ТА")){
            receipt.setTpkgOutId((long)outTA.getId());
            receipt.setTpkgOutStateEnum(TpkgOutStateEnum.getById(outTA.getStateId()));
            receipt.setReceiptState(ReceiptStateEnum.ACKNOWLEDGED);
            receipt.setResult(foivReceiptData.getRezArh());
            receiptRepository.save(receipt);

            tpkgInFile.setGuidTpkg(outTA.getGuidTpkg());
            tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
            tpkgInFile.setResult(result);
            tpkgInFileRepo.update(tpkgInFile);
        }else {

            // меняем статус упаковки на "ТА обработан без АФ"
            receipt.setTpkgOutId((long)outTA.getId());
            receipt.setTpkgOutStateEnum(TpkgOutStateEnum.NOT_PROCESSING);
            receipt.setReceiptState(ReceiptStateEnum.ACKNOWLEDGED);
            receipt.setResult(foivReceiptData.getRezArh());
            receiptRepository.save(receipt);

            tpkgInFile.setGuidTpkg(outTA.getGuidTpkg());
            tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
            tpkgInFile.setResult(result);
            tpkgInFileRepo.update(tpkgInFile);

            outTA.setStateId(TpkgOutStateEnum.NOT_PROCESSING.getId());
            tpkgOutRepo.update(outTA);
            List<TpkgOutFile> tpkgOutFiles = tpkgOutFileRepo.findByTpkgOutId(outTA.getId());
            for (int i = 0; i < tpkgOutFiles.size(); i++) {
                TpkgOutFile outAF = tpkgOutFiles.get(i);
                log.info("Найден исходящий АФ({}) {}", i, outAF.getFileName());

                // меняем статус АФ-а на "обработан без АФ"
                outAF.setStateId(TpkgOutFileStateEnum.NOT_PROCESSING.getId());
                tpkgOutFileRepo.update(outAF);
            }
        }
    }

    /**
     * Acknowledges an IES2 transfer receipt against outgoing files found by GUID alone; the
     * archive name matters only for the first guard. Unlike the other matchers, the not-found
     * cases update the file row but do not save the Receipt, which keeps what saveResult stored.
     */
    private void kvitirovanieTransferIes2(TpkgInFile tpkgInFile, Receipt receipt,
                                                   FoivReceiptData foivReceiptData, Path receiptPath, long operId) {

        log.info("Квитирование Transfer ИЭС2. Начало");
        String arhFileName = foivReceiptData.getArh();
        String guid = foivReceiptData.getGuidArh();
        if (arhFileName == null && guid == null) {
            String msg = "Не сквитирован. В извещении не найдено имя исходного архива или уникальный идентификатор";
            log.warn(msg);

            tpkgInFile.setStateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId());
            tpkgInFile.setResult(msg);
            tpkgInFileRepo.update(tpkgInFile);

            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Квитирование извещения ТУ " + receiptPath.getFileName() + " " + msg,
                    EventStates.WARNING.Id());
            return;
        }

        List<TpkgOutFile> outFiles = tpkgOutFileRepo.findByGuidIgnoreCase(guid);
        if (outFiles.isEmpty()) {
            tpkgInFile.setStateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId());
            tpkgInFile.setResult("Не сквитирован. Не найден исходный АФ.");
            tpkgInFileRepo.update(tpkgInFile);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Квитирование извещения ТУ " + receiptPath.getFileName(), EventStates.WARNING.Id());
        } else if (outFiles.size() == 1) {
            TpkgOutFile outFile = outFiles.get(0);
            log.info("Найден исходящий файл " + outFile.getFileName());
            kvitirovanieTrIes2Success(tpkgInFile, receipt, foivReceiptData, receiptPath, operId, outFile);
        } else {
            log.warn("Найдено более одного исходящего АФ с одинаковыми именами!");
            // Each match rewrites the same receipt and file row, so they end linked to the last
            // file found. Every file and its package still get mail.
            for (TpkgOutFile outFile : outFiles) {
                log.info("Найден исходящий файл " + outFile.getFileName());
                kvitirovanieTrIes2Success(tpkgInFile, receipt, foivReceiptData, receiptPath, operId, outFile);
            }
        }
        log.info("Квитирование Transfer ИЭС2. Конец");
    }

    /**
     * Links the receipt and the file row to the outgoing file and its package and marks them
     * ACKNOWLEDGED, without changing the outgoing states. Both mails are sent.
     */
    private void kvitirovanieTrIes2Success(TpkgInFile tpkgInFile, Receipt receipt, FoivReceiptData foivReceiptData,
                                                    Path receiptPath, long operId, TpkgOutFile outFile) {
        TpkgOut tpkgOut = tpkgOutRepo.findById(outFile.getTpkgId());
        receipt.setTpkgOutId((long) tpkgOut.getId());
        receipt.setTpkgOutFileId((long) outFile.getId());
        receipt.setGuidMsg(outFile.getGuid());
        receipt.setReceiptState(ReceiptStateEnum.ACKNOWLEDGED);
        receipt.setResult(foivReceiptData.getRezArh());
        receiptRepository.save(receipt);

        tpkgInFile.setGuidTpkg(tpkgOut.getGuidTpkg());
        tpkgInFile.setGuidMsg(outFile.getGuid());
        tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
        tpkgInFile.setResult(foivReceiptData.getRezArh());
        tpkgInFileRepo.update(tpkgInFile);

        loggerApiService.logEvent(operId, this.getClass().getName(),
                "Квитирование извещения ТУ " + receiptPath.getFileName(), EventStates.EXECUTED.Id());

        // почтовое уведомление по файлу
        this.massMailNotificationService.notifyTpkgOutFile(outFile, tpkgInFile);
        // почтовое уведомление по ТА
        this.massMailNotificationService.notifyTpkgOut(tpkgOut, tpkgInFile);
    }

    /**
     * GUID lookup comes before name lookup. Zero matches give NOT_ACKNOWLEDGED on both rows, and
     * one match goes through kvitirovanieAfAknowledged. Several matches are each acknowledged,
     * with the shared receipt ending linked to the last one, and a warning event is logged.
     */
    private void kvitirovanieWithOutAF(TpkgInFile tpkgInFile, Receipt receipt,
                                       FoivReceiptData foivReceiptData, Path receiptPath, long operId) {
        log.info("Квитирование извещения ТУ БР {}. Начало", tpkgInFile.getFileName());
        String arhFileName = foivReceiptData.getArh();
        String guid = foivReceiptData.getGuidArh();
        if (arhFileName == null && guid == null) {
            String msg = "Не сквитирован. В извещении не найдено имя исходного архива или уникальный идентификатор";
            log.warn(msg);

            receipt.setReceiptState(ReceiptStateEnum.NOT_ACKNOWLEDGED);
            receipt.setResult(msg);
            receiptRepository.save(receipt);

            tpkgInFile.setStateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId());
            tpkgInFile.setResult(msg);
            tpkgInFileRepo.update(tpkgInFile);

            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Квитирование извещения ТУ " + receiptPath.getFileName() + " " + msg,
                    EventStates.WARNING.Id());
            return;
        }
        List<TpkgOutFile> outFiles;
        if(guid != null){
            // A GUID from the receipt is used even when an archive name is also present.
            outFiles = tpkgOutFileRepo.findByGuidIgnoreCase(guid);
        }else {
            // An empty extension means there is no dot in the name, so .arj is appended: ABC123
            // becomes ABC123.arj, while ABC.xml stays as it is.
            if(FilenameUtils.getExtension(arhFileName).equals("")){
                arhFileName = arhFileName + ".arj";
            }
            outFiles = tpkgOutFileRepo.findByFileNameIgnoreCase(arhFileName);
        }

        if (outFiles.isEmpty()) {
            receipt.setReceiptState(ReceiptStateEnum.NOT_ACKNOWLEDGED);
            receipt.setResult("Не сквитирован. Не найден исходный АФ.");
            receiptRepository.save(receipt);

            tpkgInFile.setStateId(TpkgInFileStateEnum.NOT_ACKNOWLEDGED.getId());
            tpkgInFile.setResult("Не сквитирован. Не найден исходный АФ.");
            tpkgInFileRepo.update(tpkgInFile);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Квитирование извещения ТУ " + receiptPath.getFileName(), EventStates.WARNING.Id());
        } else if (outFiles.size() == 1) {
            TpkgOutFile outFile = outFiles.get(0);
            log.info("Найден исходящий АФ " + outFile.getFileName());
            // True means a later receipt with the same name already exists. Returning then skips
            // only the closing log line.
            if(kvitirovanieAfAknowledged(tpkgInFile, receipt, foivReceiptData, receiptPath, operId, outFile)) return;
        } else {
            log.warn("Найдено более одного исходящего АФ с именем {}", arhFileName);

            for (TpkgOutFile outFile : outFiles) {
                kvitirovanieAfAknowledged(tpkgInFile, receipt, foivReceiptData, receiptPath, operId, outFile);
            }
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Квитирование извещения ТУ " + receiptPath.getFileName() +
                            "Найдено более одного исходящего АФ с именем " + arhFileName, EventStates.WARNING.Id());
        }
        log.info("Квитирование извещения ТУ БР {}. Конец", tpkgInFile.getFileName());
    }

    /**
     * Unless a later receipt wins, this sets the outgoing package to PROCESSING and links the
     * receipt and the file row to it. It then decides whether the outgoing file was accepted and
     * applies code-table texts. Returns false here; true comes only from the later-receipt branch.
     */
    private boolean kvitirovanieAfAknowledged(TpkgInFile tpkgInFile, Receipt receipt,
                                           FoivReceiptData foivReceiptData, Path receiptPath,
                                           long operId, TpkgOutFile outFile) {
        TpkgOut tpkgOut = tpkgOutRepo.findById(outFile.getTpkgId());

        // A null creation date, as when the reader set no dateTimeUv, skips the later-receipt
        // check.
        if (tpkgInFile.getDateCreate() != null) {
            if (checkLaterReceipts(tpkgInFile, receipt, foivReceiptData, receiptPath, operId, tpkgOut, outFile))
                return true;
        }

        // Изменение статуса вышестоящей упаковки
        tpkgOut.setStateId(TpkgOutStateEnum.PROCESSING.getId());
        tpkgOutRepo.update(tpkgOut);

        receipt.setTpkgOutId((long) tpkgOut.getId());
        receipt.setTpkgOutStateEnum(TpkgOutStateEnum.PROCESSING);
        receipt.setTpkgOutFileId((long) outFile.getId());
        receipt.setGuidMsg(outFile.getGuid());
        receipt.setReceiptState(ReceiptStateEnum.ACKNOWLEDGED);
        // результат длиннее 4000 символов обрезается
        receipt.setResult(foivReceiptData.getRezArh());
        substrReceiptResult(receipt);
        receiptRepository.save(receipt);

        tpkgInFile.setGuidTpkg(tpkgOut.getGuidTpkg());
        tpkgInFile.setGuidMsg(outFile.getGuid());
        tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
        tpkgInFile.setResult(foivReceiptData.getRezArh());
        substrTpkgInFileResult(tpkgInFile);
        tpkgInFileRepo.update(tpkgInFile);

        String rezCode = foivReceiptData.getRezArhCode();
        String rezArh = foivReceiptData.getRezArh();
        // && binds tighter than ||, so any of three cases counts as accepted. The code is 0 or 01;
        // or there is no code and the text, trimmed and upper-cased, starts with ПРИНЯТ; or there
        // is no code and the text equals the confirmation sentence, ignoring case. Examples: code
        // 02 is not accepted whatever the text; no code with text принят is accepted; no code with
        // Не принят is not.
        if(StringUtils.hasLength(rezCode) && (rezCode.equals("0") || rezCode.equals("01")) ||
                !StringUtils.hasLength(rezCode) && rezArh != null && rezArh.trim().toUpperCase().startsWith("ПРИНЯТ") ||
                !StringUtils.hasLength(rezCode) && "Подлинность и целостность ОЭС подтверждена. ОЭС принят в обработку.".equalsIgnoreCase(rezArh)){
            // получено извещение о том, что ОЭС принято в обработку
            outFile.setStateId(TpkgOutFileStateEnum.OES_ACCEPTED_PROCESSING.getId());
            receipt.setTpkgOutFileStateEnum(TpkgOutFileStateEnum.OES_ACCEPTED_PROCESSING);
        }else {
            // в противном случае отметьте, что получено извещение, а сам файл с указанием на то, что ОЭС не принято в обработку
            outFile.setStateId(TpkgOutFileStateEnum.OES_NOT_ACCEPTED_PROCESSING.getId());
            receipt.setTpkgOutFileStateEnum(TpkgOutFileStateEnum.OES_NOT_ACCEPTED_PROCESSING);
        }
        // These may replace the result text with a code-table name after the state has been
        // chosen; they never change the state.
        correctingNotice741ByRezCode(tpkgInFile, receipt, foivReceiptData, rezCode);
        correctingNotice440ByRezCode(tpkgInFile, receipt, foivReceiptData, rezCode);

        // The receipt is saved again because its outgoing file state was set after the earlier
        // save.
        tpkgOutFileRepo.update(outFile);
        receiptRepository.save(receipt);
        loggerApiService.logEvent(operId, this.getClass().getName(),
                "Квитирование извещения ТУ " + receiptPath.getFileName(), EventStates.EXECUTED.Id());

        // почтовое уведомление по файлу
        this.massMailNotificationService.notifyTpkgOutFile(outFile, tpkgInFile);
        // почтовое уведомление по ТА
        this.massMailNotificationService.notifyTpkgOut(tpkgOut, tpkgInFile);
        return false;
    }

    /**
     * Looks for file rows with the same outgoing package and file name but a later creation date.
     * If any exist, this receipt is acknowledged on its file row and mailed, but the outgoing
     * package and file states are left to the later receipt. The Receipt itself is saved only if a
     * code-table correction applies.
     */
    private boolean checkLaterReceipts(TpkgInFile tpkgInFile, Receipt receipt,
                                       FoivReceiptData foivReceiptData, Path receiptPath,
                                       long operId, TpkgOut tpkgOut, TpkgOutFile outFile) {
        // проверка, есть ли в бд более поздние по дате формирования извещения от ТУ БР на этот же архив.
        // Нужно для того, чтобы не допустить коллизии, если каким-то образом загрузились две квитанции с одинаковым
        // именем квитанции, но дата и время формирования одной, были раньше, чем другой
        List<TpkgInFile> loadedEarlierReceipts = tpkgInFileRepo.findByGuidTpkgAndFilenameAndDateCreateLaterThan(tpkgOut.getGuidTpkg(), tpkgInFile.getFileName(), tpkgInFile.getDateCreate());
        if (!loadedEarlierReceipts.isEmpty()) {
            log.info("В БД найдена квитанция с аналогичным именем и с более поздней датой формирования." +
                    " Поэтому загружаемая квитанция " + tpkgInFile.getFileName() + " не будет влиять на статус исходного ТА.");

            tpkgInFile.setGuidTpkg(tpkgOut.getGuidTpkg());
            tpkgInFile.setGuidMsg(outFile.getGuid());
            tpkgInFile.setStateId(TpkgInFileStateEnum.ACKNOWLEDGED.getId());
            tpkgInFile.setResult(foivReceiptData.getRezArh());
            tpkgInFileRepo.update(tpkgInFile);

            String rezCode = foivReceiptData.getRezArhCode();
            correctingNotice741ByRezCode(tpkgInFile, receipt, foivReceiptData, rezCode);
            correctingNotice440ByRezCode(tpkgInFile, receipt, foivReceiptData, rezCode);

            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Квитирование извещения ТУ " + receiptPath.getFileName(), EventStates.EXECUTED.Id());

            // почтовое уведомление по файлу
            this.massMailNotificationService.notifyTpkgOutFile(outFile, tpkgInFile);
            // почтовое уведомление по ТА
            this.massMailNotificationService.notifyTpkgOut(tpkgOut, tpkgInFile);
            return true;
        }
        return false;
    }

    /**
     * The two-digit check comes first. CKKI data, whose code is 0 or 1 and whose readers set no
     * file name, therefore returns before the name is read. IZVTTUB and IZVTUB differ at the fifth
     * letter, so at most one of the two corrections applies to a file. A code missing from the
     * table leaves the text unchanged.
     */
    private void correctingNotice741ByRezCode(TpkgInFile tpkgInFile, Receipt receipt,
                                              FoivReceiptData foivReceiptData, String rezCode) {
        // Если код результата состоит из двух цифр и имя файла извещения начинается с IZVTTUB,
        // результат обработки берется из справочника кодов 741-П
        if (rezCode == null || !rezCode.matches("[0-9][0-9]")) return;
        if (!foivReceiptData.getFileName().toUpperCase().startsWith("IZVTTUB")) return;
        FoivNotice741CodesEnum rez = FoivNotice741CodesEnum.getByCode(rezCode);
        if (rez != null) {
            receipt.setResult(rez.getName());
            receiptRepository.save(receipt);
            tpkgInFile.setResult(rez.getName());
            tpkgInFileRepo.update(tpkgInFile);
        }
    }

    private void correctingNotice440ByRezCode(TpkgInFile tpkgInFile, Receipt receipt,
                                              FoivReceiptData foivReceiptData, String rezCode) {
        // Если код результата состоит из двух цифр и имя файла извещения начинается с IZVTUB,
        // результат обработки берется из справочника кодов 440-П
        if (rezCode == null || !rezCode.matches("[0-9][0-9]")) return;
        if (!foivReceiptData.getFileName().toUpperCase().startsWith("IZVTUB")) return;
        FoivNotice440CodesEnum rez = FoivNotice440CodesEnum.getByCode(rezCode);
        if (rez != null) {
            receipt.setResult(rez.getName());
            receiptRepository.save(receipt);
            tpkgInFile.setResult(rez.getName());
            tpkgInFileRepo.update(tpkgInFile);
        }
    }

    /**
     * Определение извещения ТУ по имени и расширению файла
     */
    private boolean isFoivReceipt(Path receiptPath) {

        // Prefixes are checked on the base name and the extension is tested separately, both
        // ignoring case. UVKESDT1.txt and IZV1.xml are receipts, UV1.txt is not, and a kvt1/kvt2
        // transfer name counts whatever else it contains.
        String fileName = receiptPath.getFileName().toString();
        String baseName = FilenameUtils.getBaseName(fileName);
        String extension = FilenameUtils.getExtension(fileName);

        return ((
                baseName.toUpperCase().startsWith("UV")
                        || baseName.toUpperCase().startsWith("IZV")
                        || baseName.toUpperCase().startsWith("KVT")
                        || baseName.toUpperCase().startsWith("KWT")
                        || baseName.toUpperCase().startsWith("UVTU")) && extension.equalsIgnoreCase("xml")
        )
                ||
                ((baseName.toUpperCase().startsWith("UVKESDT")
                  || baseName.toUpperCase().startsWith("UVKESSF")
                  || baseName.toUpperCase().startsWith("UVZ")
                  || baseName.toUpperCase().startsWith("NOTIFICATION")) && extension.equalsIgnoreCase("txt"))
                || isTransferKvt1OrKvt2(receiptPath.getFileName().toString());
    }

    /**
     * Reads events until the first start element named UV, ФАЙЛ, ИЗВЕЩЕНИЕ or KVIT, ignoring case,
     * at any depth rather than only at the root. DTD support is turned off. Any parse or I/O error
     * returns false, because a found tag would already have ended the loop.
     */
    public static boolean xmlReceiptTagValidation(String filePath, String encoding) {
        // Проверка наличия в xml одного из известных корневых тегов извещения

        boolean tagFound = false;

        // Создание экземпляра фабрики для парсинга XML
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);

        XMLEventReader reader = null;
        try (InputStream inputStream = new FileInputStream(filePath)) {
            // Создание XMLEventReader для парсинга документа
            reader = xmlInputFactory.createXMLEventReader(inputStream, encoding);

            // Чтение документа поэтапно
            while (reader.hasNext()) {
                XMLEvent xmlEvent = reader.nextEvent();

                // Проверка начального тега элемента
                if (xmlEvent.isStartElement()) {
                    StartElement startElement = xmlEvent.asStartElement();

                    // Проверка, является ли текущий элемент корневым тегом
                    if (startElement.getName().getLocalPart().equalsIgnoreCase("UV")
                    || startElement.getName().getLocalPart().equalsIgnoreCase("ФАЙЛ")
                    || startElement.getName().getLocalPart().equalsIgnoreCase("ИЗВЕЩЕНИЕ")
                    || startElement.getName().getLocalPart().equalsIgnoreCase("KVIT")) {
                        tagFound = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            return tagFound;
        } finally {
            // Закрытие ресурсов
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (XMLStreamException e) {
                log.error("Ошибка при закрытии");
            }
        }
        return tagFound;
    }

    /**
     * Expects day/month/year with slashes and a time with colons. A null time becomes one second
     * past midnight, and a null date makes LocalDate.parse throw NullPointerException. The three
     * variants below differ only in their patterns.
     */
    private static LocalDateTime dateTimeArhToLocalDateTime(String dateStr, String timeStr) {
        if (timeStr == null) {
            timeStr = LocalTime.of(0, 0, 1).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        }
        // Преобразование даты
        LocalDate date = LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("dd/MM/yyyy"));

        // Преобразование времени
        LocalTime time = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm:ss"));

        // Создание LocalDateTime
        return date.atTime(time);
    }

    /**
     * Used for the 1459 receipts: dotted date and dotted time, such as 10.20.30.
     */
    private static LocalDateTime dateTimeArhToLocalDateTime2(String dateStr, String timeStr) {
        if (timeStr == null) {
            timeStr = LocalTime.of(0, 0, 1).format(DateTimeFormatter.ofPattern("HH.mm.ss"));
        }
        // Преобразование даты
        LocalDate date = LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("dd.MM.yyyy"));

        // Преобразование времени
        LocalTime time = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH.mm.ss"));

        // Создание LocalDateTime
        return date.atTime(time);
    }

    /**
     * Dotted date with a colon time; used by the transfer notification reader and the CKKI EIS
     * reader.
     */
    private static LocalDateTime dateTimeArhToLocalDateTime3(String dateStr, String timeStr) {
        if (timeStr == null) {
            timeStr = LocalTime.of(0, 0, 1).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        }
        // Преобразование даты
        LocalDate date = LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("dd.MM.yyyy"));

        // Преобразование времени
        LocalTime time = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm:ss"));

        // Создание LocalDateTime
        return date.atTime(time);
    }

    /**
     * ISO year-month-day date, matching what the CKKI PSD reader extracts from its line.
     */
    private static LocalDateTime dateTimeArhToLocalDateTime4(String dateStr, String timeStr) {
        if (timeStr == null) {
            timeStr = LocalTime.of(0, 0, 1).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        }
        // Преобразование даты
        LocalDate date = LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd"));

        // Преобразование времени
        LocalTime time = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm:ss"));

        // Создание LocalDateTime
        return date.atTime(time);
    }

    /**
     * TXT files are parsed only for the UVKESDT, UVZ and UVKESSF prefixes; other TXT names return
     * just the file name and the current time. For XML, the first event after the document start
     * must be the root start element, or getLocalName throws and the call fails. A UV root goes to
     * the 181 reader, and a ФАЙЛ root to the 440, UVTU or 741 reader by file-name prefix. Any
     * other root returns only the file name and the time. A missing notice time defaults to now.
     */
    public static FoivReceiptData readFoivReceipt(Path receiptPath, String encoding) throws FoivNoticeReadException {

        log.info("Чтение уведомления ТУ о получении архивного файла банка: {} ", receiptPath.toAbsolutePath());
        FoivReceiptData data = new FoivReceiptData();

        String fileName = receiptPath.getFileName().toString();
        data.setFileName(fileName);

        if(FilenameUtils.getExtension(fileName).equalsIgnoreCase("txt")){
            try {
                if (fileName.toUpperCase().startsWith("UVKESDT") || fileName.toUpperCase().startsWith("UVZ") || fileName.toUpperCase().startsWith("UVKESSF")) {
                    readReceipt1459(data, receiptPath);
                }
                if (data.getDateTimeUv() == null) data.setDateTimeUv(LocalDateTime.now());
            } catch (Exception e) {
                log.error("Ошибка при чтении файла извещения " + receiptPath.getFileName(), e);
                throw new FoivNoticeReadException("Ошибка при чтении файла извещения ", e);
            }
        }else {
            // определение типа файла извещения
            try (FileInputStream fis = new FileInputStream(receiptPath.toFile())) {

                XMLInputFactory factory = XMLInputFactory.newInstance();
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                XMLStreamReader xmlReader = factory.createXMLStreamReader(fis, encoding);
                xmlReader.next();

                if (xmlReader.getLocalName().equalsIgnoreCase("UV")) {
                    readReceipt181(data, xmlReader);
                } else if (xmlReader.getLocalName().equalsIgnoreCase("ФАЙЛ")) {
                    if (receiptPath.getFileName().toString().toUpperCase().startsWith("IZVTUB")) {
                        readReceipt440(data, xmlReader);
                    } else if (receiptPath.getFileName().toString().toUpperCase().startsWith("UVTU")) {
                        data.setTaReceipt(true);
                        readTuNegativeReceipt(data, xmlReader);
                    } else {
                        readReceipt741(data, xmlReader);
                    }
                }
                xmlReader.close();
                if (data.getDateTimeUv() == null) data.setDateTimeUv(LocalDateTime.now());

            } catch (Exception ex) {
                log.error("Файл не найден или ошибка при парсинге файла извещения.", ex);
                throw new FoivNoticeReadException("Файл не найден или ошибка при парсинге файла извещения.", ex);
            }
        }
        return data;
    }

    /**
     * Методы для парсинга файлов ТУ получателей
     */

    public static boolean isTransferKvt1(String filename){
        // Uses find with a start anchor and no end anchor. AB_0123456789abcdef.kvt1 matches, and
        // so does the same name with more text after it; A_0123456789abcdef.kvt1 fails because its
        // prefix has only one character.
        return Pattern.compile("^[0-9a-zA-Z]{2,}_[0-9a-fA-F]{16,}.kvt1")
                .matcher(filename).find();
    }

    public static boolean isTransferKvt2(String filename){
        return Pattern.compile("^[0-9a-zA-Z]{2,}_[0-9a-fA-F]{16,}.kvt2")
                .matcher(filename).find();
    }

    public static boolean isTransferKvt1OrKvt2(String filename){
        return isTransferKvt1(filename) || isTransferKvt2(filename);
    }

    /**
     * Checks the name first, so a file that is not a transfer receipt returns false without being
     * read.
     */
    public static boolean isIes1TransferReceipt(Path receiptPath){
        String fileName = receiptPath.getFileName().toString();
        if(isTransferKvt1OrKvt2(fileName)){
            List<String> allLines;
            try {
                allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));
            } catch (IOException e) {
                log.error("Ошибка при чтении файла " + receiptPath, e);
                return false;
            }
            for(String line : allLines){
                // The type is read from a line starting with "Тип ИЭС:" followed by one space, and
                // compared ignoring case. A read error gives false. An unreadable kvt file then
                // fails both type checks and ends as an "unknown type" structure error in
                // processReceiptInTransferTa.
                if (line.startsWith("Тип ИЭС:")) {
                    Matcher matcher = Pattern.compile("(?<=Тип ИЭС: ).*").matcher(line);
                    if (matcher.find()) {
                        log.debug("нашли Тип ИЭС: " + matcher.group());
                        if(matcher.group().equalsIgnoreCase("ИЭС1"))
                            return true;
                    }
                }
            }
            return false;
        }else
            return false;
    }

    /**
     * Mirror of isIes1TransferReceipt for the ИЭС2 type: any type line holding ИЭС2 makes it true.
     */
    public static boolean isIes2TransferReceipt(Path receiptPath){
        String fileName = receiptPath.getFileName().toString();
        if(isTransferKvt1OrKvt2(fileName)){
            List<String> allLines;
            try {
                allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));
            } catch (IOException e) {
                log.error("Ошибка при чтении файла " + receiptPath, e);
                return false;
            }
            for(String line : allLines){
                if (line.startsWith("Тип ИЭС:")) {
                    Matcher matcher = Pattern.compile("(?<=Тип ИЭС: ).*").matcher(line);
                    if (matcher.find()) {
                        log.debug("нашли Тип ИЭС: " + matcher.group());
                        if(matcher.group().equalsIgnoreCase("ИЭС2"))
                            return true;
                    }
                }
            }
            return false;
        }else
            return false;
    }

    /**
     * Takes the text between the notification_ prefix and txt, trying the lower-case prefix first
     * and then the upper-case one; a mixed-case prefix such as Notification_ yields null. Example:
     * notification_abc-1.txt gives abc-1. A null result leaves a transfer notification with
     * neither GUID nor name, so it ends NOT_ACKNOWLEDGED.
     */
    public static String getGuidFromNotificationTransferName(String fileName){
        Matcher matcher = Pattern.compile("(?<=notification_).*?(?=.txt)").matcher(fileName);
        String guid = null;
        if (matcher.find()) {
            guid = matcher.group();
        } else {
            Matcher matcher2 = Pattern.compile("(?<=NOTIFICATION_).*?(?=.txt)").matcher(fileName);
            if (matcher2.find()) {
                guid = matcher2.group();
            }
        }
        return guid;
    }

    /**
     * Tries the kvt1 form first and the kvt2 form only when the first gives null. Returns null
     * when neither finds a match.
     */
    public static String getGuidFromIesTransferName(String fileName){
        Matcher matcher = Pattern.compile("(?<=^[0-9a-zA-Z]{2,}_).*?(?=.kvt1)").matcher(fileName);
        String guid = null;
        if (matcher.find()) {
            guid = matcher.group();
        }
        if(guid == null) {
            Matcher matcher2 = Pattern.compile("(?<=^[0-9a-zA-Z]{2,}_).*?(?=.kvt2)").matcher(fileName);
            if (matcher2.find()) {
                guid = matcher2.group();
            }
        }
        return guid;
    }

    /**
     * Чтение квитанции 1459-У
     */
    public static void readReceipt1459(FoivReceiptData data, Path receiptPath) throws IOException {

        // Reads the file line by line in CP866. The first line of the form Файл name, размер gives
        // the archive name. A line equal to принят, or starting with Не принят, ignoring case,
        // gives the result. The date and time lines give the notice time. No code is set, so
        // acceptance later depends on the text. A missing date line makes the final conversion
        // throw, which readFoivReceipt reports as a read error.
        List<String> allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));
        String dateUv = null;
        String timeUv = null;

        for (String line : allLines){

            if (line.startsWith("Файл")) {
                Matcher fileMatcher = Pattern.compile("(?<=Файл ).*?(?=, размер)").matcher(line);
                if (fileMatcher.find() && data.getArh() == null) {
                    log.debug("нашли файл " + fileMatcher.group());
                    data.setArh(fileMatcher.group());
                }
            } else if (line.equalsIgnoreCase("принят") || line.toUpperCase().startsWith("Не принят".toUpperCase())) {
                data.setRezArh(line);
            } else if (line.toUpperCase().startsWith("Дата направления уведомления".toUpperCase())) {
                Matcher matcher = Pattern.compile("(?<=Дата направления уведомления ).*").matcher(line);
                if (matcher.find()) {
                    log.debug("нашли дату уведомления " + matcher.group());
                    dateUv = matcher.group();
                }
            } else if (line.toUpperCase().startsWith("Время направления уведомления".toUpperCase())) {
                Matcher matcher = Pattern.compile("(?<=Время направления уведомления ).*").matcher(line);
                if (matcher.find()) {
                    log.debug("нашли время уведомления " + matcher.group());
                    timeUv = matcher.group();
                }
            }
        }
        data.setDateTimeUv(dateTimeArhToLocalDateTime2(dateUv, timeUv));
    }

    /**
     * Collects the receive date and time and the result. A line starting with ПРИНЯТО is used as
     * it is; a line starting with НЕ ПРИНЯТО is joined with the next line, which holds the reason.
     * The last such line wins. The GUID comes from the file name; no archive name or code is set.
     */
    public static void readReceiptNotificationTransfer(FoivReceiptData data, Path receiptPath) throws IOException {

        List<String> allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));

        String dateArh = null;
        String timeArh = null;

        for (int i = 0; i < allLines.size(); i ++){
            String line = allLines.get(i);
            if (line.startsWith("Дата получения файла")) {
                Matcher matcher = Pattern.compile("(?<=Дата получения файла ).*").matcher(line);
                if (matcher.find()) {
                    log.debug("нашли дату получения файла " + matcher.group());
                    dateArh = matcher.group();
                }
            } else if (line.startsWith("Время получения файла")) {
                Matcher matcher = Pattern.compile("(?<=Время получения файла ).*").matcher(line);
                if (matcher.find()) {
                    log.debug("нашли время получения файла " + matcher.group());
                    timeArh = matcher.group();
                }
            } else if (line.toUpperCase().startsWith("ПРИНЯТО")) {
                data.setRezArh(line);
            } else if (line.toUpperCase().startsWith("НЕ ПРИНЯТО")) {
                // к результату добавляется следующая строка с причиной
                if(i + 1 < allLines.size()){
                    data.setRezArh(line + " " + allLines.get(i + 1));
                }else {
                    data.setRezArh(line);
                }
            }
        }
        data.setDateTimeArh(dateTimeArhToLocalDateTime3(dateArh, timeArh));
        data.setGuidArh(getGuidFromNotificationTransferName(receiptPath.getFileName().toString()));
    }

    /**
     * Success is a CKKI line that contains ПРИНЯТ and no НЕ anywhere, coded 0. A CKKI line with НЕ
     * ПРИНЯТ is coded 1 and joined with the next line. The archive name is the receipt's own name
     * minus its last extension: K12.xml.ies1 gives K12.xml, which keeps its .xml when matched by
     * name.
     */
    public static FoivReceiptData readReceiptCkkiEis(Path receiptPath) throws FoivNoticeReadException {

        try {
            FoivReceiptData data = new FoivReceiptData();

            List<String> allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));
            String dateArh = null;
            String timeArh = null;

            for (int i = 0; i < allLines.size(); i ++){
                String line = allLines.get(i);
                if (line.startsWith("Дата получения сообщения")) {
                    Matcher matcher = Pattern.compile("(?<=Дата получения сообщения ).*").matcher(line);
                    if (matcher.find()) {
                        log.debug("нашли дату получения сообщения " + matcher.group());
                        dateArh = matcher.group();
                    }
                } else if (line.startsWith("Время получения сообщения")) {
                    Matcher matcher = Pattern.compile("(?<=Время получения сообщения ).*").matcher(line);
                    if (matcher.find()) {
                        log.debug("нашли время получения сообщения " + matcher.group());
                        timeArh = matcher.group();
                    }
                //Ваше сообщение, посланное на адрес CKKI<…> успешно прошло контроль на подлинность и целостность	СИ в
                } else if (line.startsWith("Ваше сообщение, посланное на адрес CKKI") && line.toUpperCase().contains("ПРИНЯТ") && !line.toUpperCase().contains("НЕ")) {
                    data.setRezArh("Принят");
                    data.setRezArhCode("0");
                // Ваше сообщение, посланное на адрес CKKI<…> не прошло контроль на подлинность и целостность СИ.
                } else if (line.startsWith("Ваше сообщение, посланное на адрес CKKI") && line.toUpperCase().contains("НЕ ПРИНЯТ")) {
                    if(i + 1 < allLines.size()){
                        data.setRezArh(line + " " + allLines.get(i + 1));
                    }else {
                        data.setRezArh(line);
                    }
                    data.setRezArhCode("1");
                }
            }
            data.setDateTimeArh(dateTimeArhToLocalDateTime3(dateArh, timeArh));
            data.setArh(FileNameUtils.getBaseName(receiptPath.getFileName().toString()));
            if (data.getDateTimeUv() == null) data.setDateTimeUv(LocalDateTime.now());
            return data;
        } catch (Exception e) {
            log.error("Ошибка при чтении файла извещения " + receiptPath.getFileName(), e);
            throw new FoivNoticeReadException("Ошибка при чтении файла извещения ", e);
        }
    }

    public static FoivReceiptData readReceiptCkkiPsd(Path receiptPath) throws FoivNoticeReadException {

        FoivReceiptData data = new FoivReceiptData();

        try {

            // Only the first line is parsed, and it is read as windows-1251, unlike the CP866
            // readers.
            List<String> lines = Files.readAllLines(receiptPath, Charset.forName("windows-1251"));
            if (lines.isEmpty()) {
                // This throw reaches the caller as a read failure.
                throw new FoivNoticeReadException("Файл квитанции пустой.");
            }
            String line = lines.get(0);
            String lineUpper = line.toUpperCase();

            // For a line starting with Запрос, the next token is the request name. The status is
            // the text from after a letter or digit and a space up to the last space followed by
            // four digits. The first year-month-day and hh:mm:ss found give the time.
            if (lineUpper.startsWith("ЗАПРОС")) {
                Matcher matcher = Pattern.compile("(?<=Запрос )[^ ]*").matcher(line);
                if (matcher.find()) {
                    log.debug("нашли Запрос: " + matcher.group());
                    data.setArh(matcher.group());
                }
                Matcher matcher2 = Pattern.compile("(?<=[a-zA-Z0-9] ).*(?= [0-9]{4})").matcher(line);
                if (matcher2.find()) {
                    log.debug("нашли статус: " + matcher2.group());
                    data.setRezArh(matcher2.group());
                }
                String dateArh = null;
                String timeArh = null;
                Matcher matcher3 = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}").matcher(line);
                if (matcher3.find()) {
                    log.debug("нашли статус: " + matcher3.group());
                    dateArh = matcher3.group();
                }
                Matcher matcher4 = Pattern.compile("[0-9]{2}[:][0-9]{2}[:][0-9]{2}").matcher(line);
                if (matcher4.find()) {
                    log.debug("нашли статус: " + matcher4.group());
                    timeArh = matcher4.group();
                }
                // A line without a date passes null here, and the parse throws
                // NullPointerException, which the handler below reports as a read failure.
                data.setDateTimeArh(dateTimeArhToLocalDateTime4(dateArh, timeArh));
            }
            // The code is set for any first line, whether or not it starts with Запрос: ПРИНЯТ
            // without НЕ gives 0, anything else gives 1. A first line that does not start with
            // Запрос leaves the archive name null, so matching ends NOT_ACKNOWLEDGED.
            if(lineUpper.contains("ПРИНЯТ") && !lineUpper.contains("НЕ")){
                data.setRezArhCode("0");
            }else {
                data.setRezArhCode("1");
            }
            if (data.getDateTimeUv() == null) data.setDateTimeUv(LocalDateTime.now());
            return data;
        } catch (IOException | RuntimeException e) {
            // The original exception is logged but not attached to the exception that is thrown.
            log.error("Ошибка при чтении файла квитанции.", e);
            throw new FoivNoticeReadException("Ошибка при чтении файла квитанции.");
        }
    }

    /**
     * Takes the result from the Результат: line and the notice time from the creation line,
     * written as fourteen digits from year down to second; an unparsable time is only logged. The
     * GUID comes from the file name. No archive name or code is set, so acceptance later rests on
     * the result text.
     */
    public static void readIes1TransferReceipt(FoivReceiptData data, Path receiptPath) throws IOException {

        List<String> allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));

        for (String line : allLines){
            // Результат
            // Снятие электронной подписи выполнено успешно
            if (line.startsWith("Результат:")) {
                Matcher matcher = Pattern.compile("(?<=Результат: ).*").matcher(line);
                if (matcher.find()) {
                    String rez = matcher.group();
                    log.debug("Результат: " + rez);
                    data.setRezArh(rez);
                }
            }
            // Дата формирования: 20010627120118
            if (line.startsWith("Дата формирования:")) {
                Matcher matcher2 = Pattern.compile("(?<=Дата формирования: ).*").matcher(line);
                if (matcher2.find()) {
                    String dateStr = matcher2.group();
                    log.debug("Дата формирования: " + dateStr);
                    try {
                        LocalDateTime dateTime = LocalDateTime.parse(dateStr, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                        data.setDateTimeUv(dateTime);
                    }catch (Exception e){
                        log.error("Ошибка чтения даты формирования в квитанции Transfer"+ e.getMessage());
                    }
                }
            }
        }
        data.setGuidArh(getGuidFromIesTransferName(receiptPath.getFileName().toString()));
    }

    /**
     * Same as the IES1 reader, except that the result comes from the Результат контроля: line.
     */
    public static void readIes2TransferReceipt(FoivReceiptData data, Path receiptPath) throws IOException {

        List<String> allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));

        for (String line : allLines){
            // Результат контроля: Файл подписан и успешно прошел контроль ОКЗ
            if (line.startsWith("Результат контроля:")) {
                Matcher matcher = Pattern.compile("(?<=Результат контроля: ).*").matcher(line);
                if (matcher.find()) {
                    String rez = matcher.group();
                    log.debug("Результат контроля: " + rez);
                    data.setRezArh(rez);
                }
            }
            // Дата формирования: 20241010125821
            if (line.startsWith("Дата формирования:")) {
                Matcher matcher2 = Pattern.compile("(?<=Дата формирования: ).*").matcher(line);
                if (matcher2.find()) {
                    String dateStr = matcher2.group();
                    log.debug("Дата формирования: " + dateStr);
                    try {
                        LocalDateTime dateTime = LocalDateTime.parse(dateStr, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                        data.setDateTimeUv(dateTime);
                    }catch (Exception e){
                        log.error("Ошибка чтения даты формирования в квитанции Transfer"+ e.getMessage());
                    }
                }
            }
        }
        data.setGuidArh(getGuidFromIesTransferName(receiptPath.getFileName().toString()));
    }

    /**
     * Walks the whole document from the root. ARH, REZ_ARH, DATE_UV and TIME_UV elements, matched
     * ignoring case, fill the fields, and the last occurrence wins. getElementText leaves the
     * reader on the end tag, so next() moves past it. The date must use slashes; see
     * dateTimeArhToLocalDateTime.
     */
    private static void readReceipt181(FoivReceiptData data, XMLStreamReader xmlReader) throws XMLStreamException {

        log.info("Извещение 1-го типа");
        String dateUv = null;
        String timeUv = null;

        while (xmlReader.hasNext()) {
            if (xmlReader.isStartElement()) {
                String localName = xmlReader.getLocalName();
                switch (localName.toUpperCase()){
                    case "ARH":
                        data.setArh(xmlReader.getElementText());
                        break;
                    case "REZ_ARH":
                        data.setRezArh(xmlReader.getElementText());
                        break;
                    case "DATE_UV":
                        dateUv = xmlReader.getElementText();
                        break;
                    case "TIME_UV":
                        timeUv = xmlReader.getElementText();
                        break;
                }
            }
            xmlReader.next();
        }
        data.setDateTimeUv(dateTimeArhToLocalDateTime(dateUv, timeUv));
    }

    /**
     * The reader starts on the root ФАЙЛ element, whose ИдЭС attribute gives the GUID and must not
     * be empty. Each ИЗВЦБКОНТР element after it supplies the file name, check code and
     * explanation, the last one winning; an empty file name or code throws. Attribute names inside
     * it are compared exactly, while the root's ИдЭС is compared ignoring case.
     */
    private static void readReceipt440(FoivReceiptData data, XMLStreamReader xmlReader)
            throws CantReadOesFileException, XMLStreamException {

        log.info("чтение извещения по положению 440-П");

        for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
            if (xmlReader.getAttributeName(i).toString().equalsIgnoreCase("ИдЭС")) {
                if (xmlReader.getAttributeValue(i).isEmpty())
                    throw new CantReadOesFileException("Атрибут 'ИдЭС' не заполнен.");
                else
                    data.setGuid(xmlReader.getAttributeValue(i));
            }
        }

        while(xmlReader.hasNext()) {
            xmlReader.next();
            if (xmlReader.isStartElement() && xmlReader.getLocalName().equalsIgnoreCase("ИЗВЦБКОНТР")) {
                for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
                    switch (xmlReader.getAttributeName(i).toString()) {
                        case "ИмяФайла" ->{
                                if (xmlReader.getAttributeValue(i).isEmpty())
                                    throw new CantReadOesFileException("Атрибут 'ИмяФайла' тэга 'ИЗВЦБКОНТР' не заполнен.");
                                else
                                    data.setArh(xmlReader.getAttributeValue(i));
                            }
                        case "КодРезПроверки" -> {
                            if (xmlReader.getAttributeValue(i).isEmpty())
                                throw new CantReadOesFileException("Атрибут 'КодРезПроверки' тэга 'ИЗВЦБКОНТР' не заполнен.");
                            else
                                data.setRezArhCode(xmlReader.getAttributeValue(i));
                        }
                        case "Пояснение" -> data.setRezArh(xmlReader.getAttributeValue(i));
                    }
                }
            }
        }
    }

    /**
     * Reads only the root element's attributes, and each of the four listed that is present must
     * be non-empty. The check time is parsed as an ISO date-time; if it is missing,
     * readFoivReceipt later sets it to now.
     */
    private static void readReceipt741(FoivReceiptData data, XMLStreamReader xmlReader) throws CantReadOesFileException {

        log.info("чтение извещения по положению 741-П");

        for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
            switch (xmlReader.getAttributeName(i).toString()) {
                case "ИмяФайла" -> {
                    if (xmlReader.getAttributeValue(i).isEmpty())
                        throw new CantReadOesFileException("Атрибут 'ИмяФайла' не заполнен.");
                    else
                        data.setArh(xmlReader.getAttributeValue(i));
                }
                case "ИдИзв" -> {
                    if (xmlReader.getAttributeValue(i).isEmpty())
                        throw new CantReadOesFileException("Невозможно прочитать атрибут 'ИдИзв'.");
                    else
                        data.setGuid(xmlReader.getAttributeValue(i));
                }
                case "КодРезПроверки" -> {
                    if (xmlReader.getAttributeValue(i).isEmpty())
                        throw new CantReadOesFileException("Невозможно прочитать атрибут 'КодРезПроверки'.");
                    else
                        data.setRezArhCode(xmlReader.getAttributeValue(i));
                }
                case "ДатаВремяПроверки" -> {
                    if (xmlReader.getAttributeValue(i).isEmpty())
                        throw new CantReadOesFileException("Невозможно прочитать атрибут 'ДатаВремяПроверки'.");
                    else
                        data.setDateTimeUv(LocalDateTime.parse(xmlReader.getAttributeValue(i), DateTimeFormatter.ISO_DATE_TIME));
                }
            }
        }
    }

    /**
     * The first Комплекс attribute decides: its upper-cased value must start with one of the two
     * listed prefixes.
     */
    public static boolean isTuNegativeReceipt(XMLStreamReader xmlReader){
        for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
            if (xmlReader.getAttributeName(i).toString().equalsIgnoreCase("Комплекс")) {
                String value = xmlReader.getAttributeValue(i).toUpperCase();
                return value.startsWith("ЕИС ГУ ПО ЦФО") || value.startsWith("АС ПСД");
            }
        }
        return false;
    }

    /**
     * Reads root attributes only, and each one present must be non-empty. A random GUID is set
     * because the file carries none. The acceptance time goes to dateTimeArh, so readFoivReceipt
     * sets the notice time to now.
     */
    public static void readTuNegativeReceipt(FoivReceiptData data, XMLStreamReader xmlReader) throws CantReadOesFileException {

        log.info("чтение отрицательной квитанции на ТА от ТУ");
        data.setGuid(UUID.randomUUID().toString());

        for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
            switch (xmlReader.getAttributeName(i).toString()) {
                case "ИмяФайла" -> {
                    if (xmlReader.getAttributeValue(i).isEmpty())
                        throw new CantReadOesFileException("Атрибут 'ИмяФайла' не заполнен.");
                    else
                        data.setArh(xmlReader.getAttributeValue(i));
                }
                case "КодРезПроверки" -> {
                    if (xmlReader.getAttributeValue(i).isEmpty())
                        throw new CantReadOesFileException("Атрибут 'КодРезПроверки' не заполнен.");
                    else
                        data.setRezArhCode(xmlReader.getAttributeValue(i));
                }
                case "Пояснение" -> {
                    if (xmlReader.getAttributeValue(i).isEmpty())
                        throw new CantReadOesFileException("Атрибут 'Пояснение' не заполнен.");
                    else
                        data.setRezArh(xmlReader.getAttributeValue(i));
                }
                case "ДатаВремяПриема" -> {
                    if (xmlReader.getAttributeValue(i).isEmpty())
                        throw new CantReadOesFileException("Атрибут 'ДатаВремяПриема' не заполнен.");
                    else
                        data.setDateTimeArh(LocalDateTime.parse(xmlReader.getAttributeValue(i), DateTimeFormatter.ISO_DATE_TIME));
                }
            }
        }
    }

    private void substrTpkgInFileResult(TpkgInFile tpkgInFile) {
        String origResult = tpkgInFile.getResult();
        tpkgInFile.setResult(substringResult(origResult));
    }

    private void substrReceiptResult(Receipt receipt) {
        String origResult = receipt.getResult();
        receipt.setResult(substringResult(origResult));
    }

    /**
     * Texts longer than 4000 characters are cut to the first 3800 plus three dots. A
     * 4001-character text is stored as 3803 characters, while one of exactly 4000 stays whole.
     */
    private String substringResult(String origStr) {
        if(origStr != null && origStr.length() > 4000){
            return origStr.substring(0, 3800).concat("...");
        }else
            return origStr;
    }
}
