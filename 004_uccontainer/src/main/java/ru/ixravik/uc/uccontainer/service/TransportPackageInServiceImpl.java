/*
 * Imports incoming receipt XML files from mailboxes, scan directories, uploads or caller-supplied
 * paths, records them in the incoming package and file tables, and then updates the states of the
 * matching outgoing packages and messages. The entry points gather file paths, and unpackReceipts
 * or unpackReceiptNewFromMail sort each file by its XML root tag into ТКвит, ТК, ИЭС1 or ИЭС2
 * handling; a ТК carries an embedded ИЭС that is extracted, checked against its schemas and parsed
 * by processIes1 or processIes2. Signatures are checked through SkziClientV2 on a detached body
 * and a .ca file written to a fresh temporary directory. Originals are copied or moved into
 * Receipt subfolders under the profile storage path, rejected files go to Broken_files, and the
 * kvitirovanie methods then set state ids on outgoing records. Most steps are wrapped in
 * beginAction/endAction pairs on the logger service, and the rest of the class lists, counts,
 * opens, downloads and deletes stored incoming packages.
 */
package ru.ixravik.uc.uccontainer.service;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.xml.stream.XMLStreamException;
import org.apache.commons.io.FileUtils;
import org.springframework.web.multipart.MultipartFile;
import ru.ixravik.uc.uccontainer.exception.CantReceiveEmailException;
import ru.ixravik.uc.uccontainer.exception.FileStorageException;
import ru.ixravik.uc.uccontainer.exception.LoadIESException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.MessageBean;
import ru.ixravik.uc.uccontainer.model.dto.api.MailboxDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.ReceiptUtils;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import ru.ixravik.uc.uccontainer.exception.DetermineEncodingException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies1;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies2v11;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;
import java.io.FileInputStream;
import java.util.UUID;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import ru.ixravik.uc.uccontainer.exception.DetachSignFromTkvitException;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Tkvit;
import java.util.Arrays;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.exception.DetachSignFromTkException;
import ru.ixravik.uc.uccontainer.model.xml.receipt.TkVsReceipt;
import java.util.Base64;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import ru.ixravik.uc.uccontainer.exception.DecryptFileException;
import ru.ixravik.uc.uccontainer.exception.GetIesSignFromTkException;
import ru.ixravik.uc.uccontainer.model.xml.receipt.TkData;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies1v11;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies1v12;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies2;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Emessage;
import java.awt.Desktop;
import java.util.Collection;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Spring service bean: three collaborators arrive by field injection and the rest through the
 * constructor. Two fields, loggerAPIService and loggerApiService, both hold a LoggerAPIService.
 * The two ТК unpacking methods use the field-injected one with the four-argument endAction, and
 * every other method uses the constructor-injected one.
 */
@Service
public class TransportPackageInServiceImpl implements TransportPackageInService {

    private static final Logger log = LoggerFactory.getLogger(TransportPackageInServiceImpl.class);

    /**
     * JSON pushed to websocket clients with the topic system/mail/receipt and an empty data
     * object. It carries no receipt details, so a listener only learns that a round of receipt
     * processing has finished.
     */
    private static final String RECEIPT_SOCKET_MSG = "{\"topic\":\"system/mail/receipt\", \"data\":{}}";

    @Autowired
    private WebSocketService socket;

    @Autowired
    private ProfileService profileService;

    /**
     * Field-injected logger service used only by unpackIncomeTkNew and
     * unpackIncomeTransportPackage; the constructor fills loggerApiService separately for
     * everything else.
     */
    @Autowired
    LoggerAPIService loggerAPIService;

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

    /**
     * Constructor injection for all final collaborators. socket, profileService and
     * loggerAPIService are injected into fields only after construction, so this constructor must
     * not use them.
     */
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

    /**
     * Sends the fixed receipt notification. receiveAndUnpackReceiptsFromMail calls it after every
     * mailbox pass whatever the outcome, and the background catalog scan calls it only on its
     * success path.
     */
    private void sendToSocket() {
        socket.sendMessage(RECEIPT_SOCKET_MSG);
    }

    /**
     * Runs the mail pass and then the catalog pass; the catalog pass runs even when the mail pass
     * fails. Each partial message is logged as an event, and the two are joined into one text for
     * both the action log and the returned Result. The code is 0 only when both passes return 0.
     * Example: mail returns code 1 with "X" and catalogs return 0 with "Y", so the result is code
     * 1 with "Загрузка квитанций из почты: X. Загрузка квитанций из каталога: Y". The mail pass
     * never returns 2, because receiveAndUnpackReceiptsFromMail turns every code other than 1 into
     * 0.
     */
    @Override
    public Result scanMailboxesAndFolderForNewPackages() {
        long actionId = loggerApiService.beginAction(ShellAction.SHL_GET_LIST_IN_TPKG.id(), ShellAction.getExtName(),
                ShellAction.getVersion());

        Result resultUnpackMail = receiveAndUnpackReceiptsFromMail();
        loggerApiService.logEvent(actionId, this.getClass().getName(),
                resultUnpackMail.getMessage(), EventStates.EXECUTED.Id());

        Result resultScanFolders = unpackReceiptsFromCatalogs();
        loggerApiService.logEvent(actionId, this.getClass().getName(),
                resultScanFolders.getMessage(), EventStates.EXECUTED.Id());

        String loadKvitFromMail = "Загрузка квитанций из почты: ";
        String loadKvitFromDir = "Загрузка квитанций из каталога: ";
        Result mainResult;

        // Both branches build the same combined text; only the action state and the result code
        // differ.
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
        // Background scan of the single receipt catalog from the profile system settings, passing
        // receiveMethod 1, autoScannedFiles true and isDaemon true to unpackReceipts. Every exit
        // ends the action in the EXECUTED state, including a missing setting, a missing directory
        // and a read error, so failures here show up only in the message text and the application
        // log.
        SystemCatalogSettings systemCatalogSettings = profileService.getSystemCatalogSettings();
        String catalog = systemCatalogSettings.getReceipt();
        long actionId = loggerApiService.beginAction(ShellAction.SHL_RECEIV_IES1IES2_SEP.id(), ShellAction.getExtName(),
                ShellAction.getVersion());
        // StringUtils.isEmpty treats both null and "" as missing; the method returns before any
        // directory access and without a socket notification.
        if (StringUtils.isEmpty(catalog)) {
            String msg = "В системных настройках приложения не найден путь до директорий автоматической загрузки квитанций.";
            log.info(msg);
            loggerApiService.endAction(actionId, msg, ActionStates.EXECUTED.Id());
            return;
        }

        // The trimmed value is used both for the existence check and for the scan, so stray spaces
        // around the configured path do not make a real directory look missing.
        catalog = catalog.trim();
        if (Files.exists(Paths.get(catalog))) {
            try {
                Path dirPath = Paths.get(catalog);
                List<String> newXmlFilesFromDir = getNewXmlFiles(dirPath.toString());
                // The Result of unpackReceipts is not inspected here. Per-file outcomes end up in
                // the incoming package records, the Broken_files folders and the action log
                // written by the unpack methods.
                unpackReceipts(newXmlFilesFromDir, 1, true,
                        null, true);
            } catch (IOException e) {
                String msg = "Ошибка чтения файлов квитанций из директрии автоматической загрузки квитанций: " + catalog;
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

        // Notification and the success message are reached only after getNewXmlFiles completed
        // without an IOException.
        sendToSocket();
        loggerApiService.endAction(actionId, "Квитанции из директрии автоматической загрузки успешно обработаны.",
                ActionStates.EXECUTED.Id());
    }

    /**
     * Версия чтения файлов квитанций из списка директорий загрузки,
     * при пустом списке - из системных настроек приложения
     */
    private Result unpackReceiptsFromCatalogs() {
        // Scans the directories returned by paramsService. When that list is empty it falls back
        // to the single receipt catalog from the system settings. Any Throwable from the parameter
        // lookup becomes code 1 with the cause text. Every scan passes receiveMethod 1,
        // autoScannedFiles true and isDaemon false, so ТКвит found here are never looked up
        // against outgoing packages in unpackTkvit.
        StringBuilder errorMsg = new StringBuilder();
        String errorCause = "Сканирование директорий для загрузки квитанций невозможно по причине: ";
        List<String> receiptsCatalogs;
        try {
            receiptsCatalogs = paramsService.getAllIncommingReceiptsCatalogs();
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            return new Result(1, errorCause + e.getMessage());
        }

        // Fallback branch: a missing system setting or a missing directory is reported as code 1,
        // unlike the background scan, which reports it as an executed action.
        if (receiptsCatalogs.isEmpty()) {
            SystemCatalogSettings sysCatalogs = profileService.getSystemCatalogSettings();
            String sysReceiptsCatalog = sysCatalogs.getReceipt();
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

                // errorMsg can only be filled by the IOException handler above, so a successful
                // walk always yields code 0 regardless of how individual files fared in
                // unpackReceipts.
                if (errorMsg.length() == 0) {
                    return new Result(0, "Квитанции из всех директории загрузки успешно обработаны.");
                } else {
                    return new Result(1, errorMsg.toString());
                }
            } else {
                return new Result(1, "Директория для загрузки квитанций (в системных настройках) не существует: " + sysReceiptsCatalog);
            }
        } else {
            // errorsCount counts both missing directories and walk failures, and the directory
            // loop keeps going after each one. Messages are appended without a separator. Example:
            // catalogs "a" and "b" both missing give errorsCount 2 and one text in which the two
            // "…не существует: " messages run together.
            int errorsCount = 0;
            for (String receiptsCatalog : receiptsCatalogs) {
                // The raw entry is checked for null or empty first; existence and scanning both
                // use the trimmed form.
                if (StringUtils.isEmpty(receiptsCatalog) ||
                        !Files.exists(Paths.get(receiptsCatalog.trim()))) {
                    errorsCount++;
                    String msg = "Директория для загрузки квитанций не существует: " + receiptsCatalog;
                    log.info(msg);
                    errorMsg.append(msg);
                    continue;
                }

                try {
                    List<String> newXmlFilesFromDir = getNewXmlFiles(receiptsCatalog.trim());
                    unpackReceipts(newXmlFilesFromDir, 1, true, null, false);
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    errorsCount++;
                    String msg = "Ошибка чтения файлов квитанций из директрии " + receiptsCatalog;
                    errorMsg.append(msg);
                }
            }

            if (errorsCount == 0) {
                return new Result(0, "Квитанции из всех директорий загрузки успешно обработаны.");
            } else {
                return new Result(1, errorMsg.toString());
            }
        }
    }



    /**
     * Picks the mailbox source by thread type. On a DeltaDaemon thread only the system mailbox is
     * read. On other threads the profile mailboxes are read first, and the system mailbox is read
     * only when that step reports code 2, which it does when no mailboxes are configured. The
     * socket is notified in every case, code 1 is passed through, and codes 0 and 2 both become
     * the fixed success message.
     */
    private Result receiveAndUnpackReceiptsFromMail() {
        log.info("Начало приема квитанций из почты");

        boolean isDaemon = false;
        // The isDaemon flag found here also travels down to signature checks and ИЭС decryption,
        // where it selects the daemon variants of the SKZI calls.
        if (Thread.currentThread() instanceof DeltaDaemon) {
            isDaemon = true;
        }

        Result r;
        if (isDaemon) {
            r = processReceiptsFromSystemMailbox(isDaemon);
        } else {
            r = receiveReceiptsFromAllEmailsOfCurrentProfileNew(isDaemon);
            log.info("Результат приема писем из почтового ящика текущего профиля: " + r.toString());

            // Falls back to the system mailbox only when no profile mailbox exists; a profile
            // mailbox that fails with code 1 does not trigger the fallback.
            if (r.getResultCode() == 2) {
                r = processReceiptsFromSystemMailbox(isDaemon);
            }
        }

        sendToSocket();

        // Only code 1 is reported as failure; the result of a successful system-mailbox pass is
        // replaced by a fixed message.
        if (r.getResultCode() == 1) {
            return r;
        }

        return new Result(0, "Квитанции из электронной почты успешно обработаны.");
    }

    /**
     * Receives messages from the system mailbox and unpacks every attachment through
     * unpackReceiptNewFromMail, using receiveMethod 2. A CantReceiveEmailException becomes code 1
     * with the exception text. Otherwise the list of received MessageBean objects travels inside
     * the Result data and the returned Result keeps code 0 even when individual attachments fail.
     */
    private Result processReceiptsFromSystemMailbox(boolean isDaemon) {
        Result r;
        try {
            r = new Result(0, "Получены письма из системного почтового ящика", emailService.receiveReceiptsFromSystemMailbox(isDaemon, null, null, null, null, null, null));
        } catch (CantReceiveEmailException e) {
            r = new Result(1, e.getMessage());
        }
        log.info("Результат приема писем из системного почтового ящика: " + r.getMessage());

        // Unchecked cast of the data carried by the Result built above; when the data is null the
        // whole attachment loop and the deletion call are skipped.
        List<MessageBean> messages = (List<MessageBean>) r.getData();
        if (messages != null) {
            SystemMailSettings mailSettingsDto = profileService.getSystemMailSettings();

            List<Integer> messagesForDelete = new ArrayList<>();

            for (MessageBean message : messages) {
                List<String> attachments = message.getAttachments();
                for (String attachment : attachments) {
                    Result unpackResult = unpackReceiptNewFromMail(attachment, message.getSubject(), isDaemon);

                    // A message id is queued once for every attachment that unpacks with code 0,
                    // and only when the system mail settings ask for receipt mails to be deleted.
                    // Example: a message with two attachments where the first returns 0 and the
                    // second returns 1 gets its id queued once, so the message is deleted even
                    // though one attachment failed. A mail that turns out to be a duplicate also
                    // returns 0 and is deleted.
                    if (unpackResult.getResultCode() == 0 && mailSettingsDto.isDeleteKvitEmails()) {
                        messagesForDelete.add(Integer.valueOf(message.getMsgId()));
                    }
                }
            }

            // The queued ids are unboxed into an int array; deleteMessages is called even when the
            // array is empty.
            emailService.deleteMessages(messagesForDelete.stream().mapToInt(i -> i).toArray(), mailSettingsDto);
        }
        return r;
    }

    /**
     * Reads every mailbox from the profile parameters and processes each the same way as the
     * system mailbox. A receive error on one mailbox is logged and collected, and the loop
     * continues with the next one. The result is code 1 with all collected error texts separated
     * by spaces, code 0 with an empty message when none failed, or code 2 when the mailbox list is
     * null or empty.
     */
    public Result receiveReceiptsFromAllEmailsOfCurrentProfileNew(boolean isDaemon) {
        Result resultGetEmailParams = paramsService.getAllEmailParams();
        // A failing parameter lookup is returned unchanged, so its code 1 reaches
        // receiveAndUnpackReceiptsFromMail and is passed on as the overall failure.
        if (resultGetEmailParams.getResultCode() == 1) {
            return resultGetEmailParams;
        }
        List<MailboxDto> mailboxes = (List<MailboxDto>) resultGetEmailParams.getData();
        if (mailboxes != null && !mailboxes.isEmpty()) {
            StringBuilder stb = new StringBuilder();

            for (MailboxDto mailbox : mailboxes) {
                try {
                    List<MessageBean> messages = emailService.receiveReceiptsFromMailbox(null, mailbox, null, null, null, null, null);
                    if (messages != null) {
                        // Only the deleteKvitEmails flag of the system mail settings is used here;
                        // the deletion itself goes to the mailbox being processed.
                        SystemMailSettings mailSettingsDto = profileService.getSystemMailSettings();

                        List<Integer> messagesForDelete = new ArrayList<>();

                        for (MessageBean message : messages) {
                            List<String> attachments = message.getAttachments();
                            for (String attachment : attachments) {
                                Result unpackResult = unpackReceiptNewFromMail(attachment, message.getSubject(), isDaemon);
                                if (unpackResult.getResultCode() == 0 && mailSettingsDto.isDeleteKvitEmails()) {
                                    messagesForDelete.add(Integer.valueOf(message.getMsgId()));
                                }
                            }
                        }

                        // Deletion is scoped to the current mailbox DTO, so message ids from one
                        // mailbox are never sent to another.
                        emailService.deleteMessages(messagesForDelete.stream().mapToInt(i -> i).toArray(), mailbox);
                    }
                } catch (CantReceiveEmailException e) {
                    log.error(e.getMessage(), e);
                    stb.append(e.getMessage()).append(" ");
                }
            }

            if (stb.length() > 0) {
                return new Result(1, stb.toString());
            } else {
                return new Result(0, "");
            }
        } else {
            return new Result(2);
        }
    }

    /**
     * Collects every regular file whose path string ends in ".xml", at any depth below the folder.
     * The suffix test is case-sensitive, so a file named A.XML is skipped. Files are not checked
     * against the database here; the unpack methods decide later by file name whether a file was
     * already loaded.
     */
    private List<String> getNewXmlFiles(String folderPath) throws IOException {
        List<String> xmlFiles;

        // try-with-resources closes the stream, because Files.walk keeps directory handles open
        // until the stream is closed.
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
     * Saves uploaded parts into a temporary directory, processes them with receiveMethod 1 and
     * autoScannedFiles false, and then empties and removes the parent directory of each saved
     * file. A failure while saving aborts with code 1 before any processing. Cleanup errors are
     * only logged, so the caller always receives the processing Result.
     */
    @Override
    public Result uploadReceipts(final MultipartFile[] multipartFiles) {
        List<Path> paths;
        try {
            paths = MyFileUtils.saveMultipartFilesToTmpDir(multipartFiles);
        } catch (SaveMultipartFilesToTmpDirException e) {
            return new Result(1, e.getMessage());
        }
        List<String> filePathsStr = new ArrayList<>();
        paths.forEach(f -> filePathsStr.add(f.toString()));
        Result result = unpackReceipts(filePathsStr, 1, false, null, false);
        try {
            for (Path path : paths) {
                // Cleanup runs after unpackReceipts has finished, so the unpack steps can still
                // copy or move the files into storage before the temporary directory goes away.
                FileUtils.cleanDirectory(path.toFile().getParentFile());
                FileUtils.deleteDirectory(path.toFile().getParentFile());
            }
        } catch (IOException e) {
            log.error("Ошибка при удалении файлов из временной директории", e);
        }
        return result;
    }

    /**
     * Processes caller-supplied paths with the same flags as an upload. Files are read in place
     * and are moved away only where an unpack step moves processed receipts because the delete
     * setting is on.
     */
    @Override
    public Result scanFilesForNewPackages(List<String> paths) {
        return unpackReceipts(paths, 1, false, null, false);
    }

    /**
     * Central dispatcher for scanned and uploaded files. A null or empty list gives code 1 "Нет
     * файлов." Files are sorted by root element name, and the batches then run in a fixed order:
     * ИЭС1, ИЭС2, ТК, ТКвит. Failures in the ИЭС and ТК batches appear only in the action log. The
     * returned code is 1 only when the ТКвит batch fails, and 0 otherwise.
     */
    private Result unpackReceipts(List<String> newXmlFiles, int receiveMethod, boolean autoScannedFiles, String msgSubject, boolean isDaemon) {
        if (newXmlFiles == null || newXmlFiles.isEmpty()) return new Result(1, "Нет файлов.");

        log.info("Новые xml файлы");
        newXmlFiles.forEach(log::info);
        /*
        поделим файлы по значению корневого тега в xml
        тк по значению тега принимаем разными методами
         */
        List<String> newTkvitFiles = new ArrayList<>();
        List<String> newIncomeTkFiles = new ArrayList<>();
        List<Path> newIncomeIES1Files = new ArrayList<>();
        List<Path> newIncomeIES2Files = new ArrayList<>();


        // A file whose root element matches none of the four names is dropped without any record.
        // That includes the empty name getXmlRootNode returns for unreadable XML, so the file
        // stays where it is and is met again by the next scan.
        for (String file : newXmlFiles) {
            String xmlRootNode = getXmlRootNode(file);

            // ТКвит must match exactly, while the other three names are compared ignoring case.
            if (xmlRootNode.equals("ТКвит")) {
                newTkvitFiles.add(file);

            } else if (xmlRootNode.equalsIgnoreCase("ТК")) {
                newIncomeTkFiles.add(file);
            }
            /*
            Ручная загрузка ИЭС1 файлов
             */
            else  if (xmlRootNode.equalsIgnoreCase("ИЭС1")) {
                newIncomeIES1Files.add(Path.of(file));
            }
            /*
            Ручная загрузка ИЭС2 файлов
             */
            else if (xmlRootNode.equalsIgnoreCase("ИЭС2")) {
                newIncomeIES2Files.add(Path.of(file));
            }

        }
        // This action is opened before the ИЭС batches but ended only by the ТК step below, so its
        // duration spans both; each ИЭС batch also gets its own nested action.
        long operId1 = loggerApiService.beginAction(ShellAction.SHL_RECEIV_IES1IES2_SEP.id(), ShellAction.getExtName(), ShellAction.getVersion());

        /*
        Ручная загрузка ИЭС1 файлов
        */
        if (!newIncomeIES1Files.isEmpty()) {
            long operIES1 = loggerApiService.beginAction(ShellAction.SHL_UPLOAD_IES1IES2.id(), ShellAction.getExtName(), ShellAction.getVersion());
            try {
                // The batch stops at the first failing file, because the exception leaves the
                // loop. Example: with three files where the second is a repeat, the first is
                // stored, the second throws LoadIESException, and the third is not processed
                // during this call.
                manualLoadIES1files(newIncomeIES1Files);
                loggerApiService.endAction(operIES1, "Выполнена загрузка ИЭС1.", ActionStates.EXECUTED.Id());
            } catch (LoadIESException | FileStorageException e) {
                loggerApiService.endAction(operIES1, "Ошибка загрузки ИЭС1: " + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            }
        }


        /*
        Ручная загрузка ИЭС2 файлов
         */
        if (!newIncomeIES2Files.isEmpty()) {
            long operIES2 = loggerApiService.beginAction(ShellAction.SHL_UPLOAD_IES1IES2.id(), ShellAction.getExtName(), ShellAction.getVersion());
            try {
                manualLoadIES2files(newIncomeIES2Files);
                loggerApiService.endAction(operIES2, "Выполнена загрузка ИЭС2.", ActionStates.EXECUTED.Id());
            } catch (FileStorageException | LoadIESException e) {
                loggerApiService.endAction(operIES2, "Ошибка загрузки ИЭС2: " + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            }
        }

        // The action ends in the EXECUTED state even when the ТК batch returns code 1; its message
        // is appended to the action text.
        if (!newIncomeTkFiles.isEmpty()) {
            Result result = unpackIncomeTransportPackages(newIncomeTkFiles, receiveMethod, autoScannedFiles, msgSubject, isDaemon);
            loggerApiService.endAction(operId1, "Распаковка входящих ТК:" + result.getMessage(),
                    ActionStates.EXECUTED.Id());

        } else {
            // The WARNING state is used whenever no ТК file was present, even when the ИЭС or
            // ТКвит batches did process files.
            loggerApiService.endAction(operId1, "Распаковка входящих ТК:Новые транспортные пакеты не найдены.",
                    ActionStates.WARNING.Id());
        }

        // ТКвит run last and are the only batch that can change the returned Result. An
        // IOException or XMLStreamException, or a non-zero result, ends the action with WARNING
        // and returns code 1.
        if (!newTkvitFiles.isEmpty()) {
            Result result;
            long operId = loggerApiService.beginAction(ShellAction.SHL_RECEIV_TKVIT_SEP.id(), ShellAction.getExtName(), ShellAction.getVersion());
            try {
                result = unpackTkvit(newTkvitFiles, receiveMethod, autoScannedFiles, msgSubject, isDaemon);
            } catch (IOException | XMLStreamException e) {
                log.error(e.toString());
                loggerApiService.logEvent(operId, this.getClass().getName(), "Распаковка Тквит:" + e.getLocalizedMessage(), EventStates.ACTION_ERROR.Id());
                loggerApiService.endAction(operId, "Получены файлы Тквит, распаковка с ошибкой", ActionStates.WARNING.Id());
                // cleanMailDirectory acts only for receiveMethod 2 with autoScannedFiles true;
                // every caller of this private method passes receiveMethod 1, so on these paths
                // the call leaves the mail directory as it is.
                cleanMailDirectory(receiveMethod, autoScannedFiles);
                return new Result(1, "Получены файлы Тквит, распаковка с ошибкой");
            }
            if (result.getResultCode() != 0) {
                loggerApiService.logEvent(operId, this.getClass().getName(), "Распаковка Тквит:" + result.getMessage(), EventStates.ACTION_ERROR.Id());
                loggerApiService.endAction(operId, "Получены файлы Тквит, распаковка с ошибкой", ActionStates.WARNING.Id());
                cleanMailDirectory(receiveMethod, autoScannedFiles);
                return result;
            }

            loggerApiService.endAction(operId, "Получены файлы Тквит", ActionStates.EXECUTED.Id());
        }

        return new Result(0, "Файлы квитанций успешно обработаны.");
    }

    /**
     * Unpacks a single mail attachment with receiveMethod 2. Only ТКвит and ТК roots are accepted;
     * a bare ИЭС1 or ИЭС2 file, or unreadable XML, gives code 1 "Неизвестный формат квитанции".
     * The returned code decides whether the mail is queued for deletion.
     */
    private Result unpackReceiptNewFromMail(String newXmlFile, String msgSubject, boolean isDaemon) {
        Result result;
        String xmlRootNode = getXmlRootNode(newXmlFile);

        // Same root-tag rule as in unpackReceipts: ТКвит exact, ТК ignoring case.
        if (xmlRootNode.equals("ТКвит")) {
            result = unpackTkvitNew(newXmlFile, 2, msgSubject, isDaemon);
        } else if (xmlRootNode.equalsIgnoreCase("ТК")) {
            result = unpackIncomeTkNew(newXmlFile, 2, msgSubject, isDaemon);
        } else {
            result = new Result(1, "Неизвестный формат квитанции");
        }
        return result;
    }

    /*
    Ручная загрузка ИЭС1
     */
    private Result manualLoadIES1files(List<Path> newIncomeIES1Files) throws LoadIESException, FileStorageException {
        // Loads each file through manualLoadIES1file and returns code 0 only when none threw. The
        // unpackReceipts caller ignores the value and reads success from the absence of an
        // exception.
        for (Path newIncomeIES1File : newIncomeIES1Files) {
            manualLoadIES1file(newIncomeIES1File);
        }
        return new Result(0, "Файлы квитанций успешно обработаны.");
    }


    /**
     * Reads an ИЭС1 file in three steps: detect the encoding, validate against the ИЭС1 schema
     * using that charset, then unmarshal with JAXB. A detection failure, a validation failure and
     * a parse failure each become a LoadIESException with its own message. The detected charset is
     * only handed to validation; unmarshal reads the file itself.
     */
    @Override
    public Ies1 readIES1file(Path newIncomeIES1File) throws LoadIESException {
        String encoding;
        try {
            encoding = MyFileUtils.determineEncoding(newIncomeIES1File);
            log.info("кодировка файла: {}", encoding);
        } catch (DetermineEncodingException e) {
            log.warn("Ошибка при определении кодировки xml файла.", e);
            throw new LoadIESException("Ошибка при определении кодировки ИЭС1 xml файла.");
        }

        if (ReceiptUtils.validateIes1Xml(newIncomeIES1File.toString(), Charset.forName(encoding))) {
            log.info("Валидация ИЭС1 прошла успешно.");
            try {
                JAXBContext context2 = JAXBContext.newInstance(Ies1.class);
                Unmarshaller unmarshaller = context2.createUnmarshaller();
                Ies1 ies1 = (Ies1) unmarshaller.unmarshal(newIncomeIES1File.toFile());
                log.info("ies1 = " + ies1.toString());
                return ies1;
            } catch (JAXBException e) {
                log.warn("Ошибка при чтении данных ИЭС1", e);
                throw new LoadIESException("Ошибка при чтении данных ИЭС1", e);
            }
        } else {
            log.info("Ошибка при валидации ИЭС1 по xsd.");
            throw new LoadIESException("Ошибка при валидации ИЭС1 по xsd.");
        }
    }

    /**
     * Stores one manually supplied ИЭС1. It is rejected as a repeat when an incoming file record
     * already carries its guid. The file is then copied or moved into Receipt/TA/<form
     * code>_<timestamp>, a package record and a file record are inserted, and the result code is
     * passed to receiptsTALKService.
     */
    private void manualLoadIES1file(Path newIncomeIES1File) throws LoadIESException, FileStorageException {
        //Определение кодировки и валидация файла по xsd
        Ies1 ies1 = readIES1file(newIncomeIES1File);

        //Проверка на повторную загрузку
        TpkgInFile tpkgInFile = tpkgInFileRepo.findByGuid(ies1.getGuid());
        if (tpkgInFile != null) {
            log.warn("Попытка повторной загрузки ИЭС1");
            throw new LoadIESException("Попытка повторной загрузки ИЭС1.");
        }

        // The timestamp pattern has one-second resolution, so two ИЭС1 with the same form code
        // stored within the same second land in the same directory; REPLACE_EXISTING overwrites a
        // file with the same name there.
        LocalDateTime dateTimeNow = LocalDateTime.now();
        String newDirName = ies1.getOesRequisites().getFormCode() + "_" +
                dateTimeNow.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        Path taDirPath = Path.of(profileService.getStoragePath().toString(), "Receipt", "TA", newDirName);
        Path taPath = Path.of(taDirPath.toString(), newIncomeIES1File.getFileName().toString());
        // The profile setting decides between move and copy: move removes the source file, copy
        // leaves it in the scanned directory.
        boolean deleteProccessedKvitFiles = profileService.getSystemCatalogSettings().isDeleteKvitFiles();
        try {
            Files.createDirectories(taDirPath);
            if (deleteProccessedKvitFiles) {
                Files.move(newIncomeIES1File, taPath, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(newIncomeIES1File, taPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException e) {
            log.error("Ошибка при перемещении файла входящей квитанции в директорию хранения квитанций", e);
            throw new FileStorageException(
                    "Ошибка при перемещении файла" +
                            " входящей квитанции в директорию хранения квитанций", e);
        }

        //Относительный путь каталога для записи в БД
        taDirPath = Path.of("Receipt", "TA", newDirName);

        log.info(" Создание записи о упаковке квитанции (TPKG_IN)");
        // Package record for a manual ИЭС1: receive method 1, type 1, task 2 and state 4, the same
        // state unpackIncomeTkNew gives a ТК containing ИЭС1. The creation date is the ИЭС1
        // control date/time. Unlike the ИЭС2 path, no guid is set on this package record.
        TpkgIn tpkgIn = TpkgIn.builder()
                .dateReceive(dateTimeNow)
                .receiveMethodId(1)
                .typeId(1)
                .taskId(2)
                .stateId(4) // для ИЭС1
                .dateCreate(ies1.getDateTimeControl())
                .dirName(taDirPath.toString())
                .fileName(taPath.getFileName().toString())
                .build();
        // insert returns the generated key, which is written back so the file record below can
        // point at this package.
        tpkgIn.setId(tpkgInRepo.insert(tpkgIn));

        log.info(" Создание записи о квитанции (TPKG_IN_FILES)");
        // Links the receipt to an outgoing package through the ОЭС guid. The first match's package
        // guid is used, or null when no outgoing package carries that ОЭС guid.
        List<TpkgOut> tpkgOuts = tpkgOutRepo.findByGuid(ies1.getOesRequisites().getGuidOes());
        tpkgInFile = TpkgInFile.builder()
                .tpkgId(tpkgIn.getId())
                .stateId(2)
                .receiptTypeId(2) // ИЭС1
                .fileName(newIncomeIES1File.getFileName().toString())
                .guid(ies1.getGuid())
                .guidTpkg(tpkgOuts.isEmpty() ? null : tpkgOuts.get(0).getGuidTpkg())
                .guidMsg(ies1.getOesRequisites().getGuidOes())
                .dateCreate(ies1.getDateTimeControl())
                .result(ies1.getResultControl())
                .codeResult(ies1.getResultCodeControl()).build();

        // The file record gets its key before the handshake call, which receives that key together
        // with the control result code.
        tpkgInFile.setId(tpkgInFileRepo.insert(tpkgInFile));

        receiptsTALKService.handShakeOESReceiptsToOES(tpkgInFile.getId(), tpkgInFile.getCodeResult());
    }

    /**
     * Same batch rule as manualLoadIES1files: the first failing ИЭС2 stops the loop and its
     * exception reaches unpackReceipts.
     */
    private Result manualLoadIES2files(List<Path> newIncomeIES2Files) throws FileStorageException, LoadIESException {

        for (Path newIncomeIES2File : newIncomeIES2Files) {
            manualLoadIES2file(newIncomeIES2File);
        }
        return new Result(0, "Файлы квитанций успешно обработаны.");
    }

    /**
     * Same three steps as readIES1file, but validates with the ИЭС2 schema and always unmarshals
     * into Ies2v11; parsing for the plain Ies2 class happens only inside processIes2.
     */
    @Override
    public Ies2v11 readIES2file(Path newIncomeIES2File) throws LoadIESException {
        String encoding;
        try {
            encoding = MyFileUtils.determineEncoding(newIncomeIES2File);
            log.info("кодировка файла: {}", encoding);
        } catch (DetermineEncodingException e) {
            log.warn("Ошибка при определении кодировки xml файла.", e);
            throw new LoadIESException("Ошибка при определении кодировки ИЭС2 xml файла.");
        }

        if (ReceiptUtils.validateIes2Xml(newIncomeIES2File.toString(), Charset.forName(encoding))) {
            log.info("Валидация ИЭС2 прошла успешно.");
            try {
                JAXBContext context2 = JAXBContext.newInstance(Ies2v11.class);
                Unmarshaller unmarshaller = context2.createUnmarshaller();
                Ies2v11 ies2 = (Ies2v11) unmarshaller.unmarshal(newIncomeIES2File.toFile());
                log.info("ies2 = " + ies2.toString());
                return ies2;
            } catch (JAXBException e) {
                log.warn("Ошибка при чтении данных ИЭС2", e);
                throw new LoadIESException("Ошибка при чтении данных ИЭС2", e);
            }
        } else {
            log.warn("Ошибка при валидации ИЭС2 по xsd.");
            throw new LoadIESException("Ошибка при валидации ИЭС2 по xsd.");
        }
    }

    /**
     * Stores one manually supplied ИЭС2 the same way as manualLoadIES1file. Differences: control
     * date, result and code come from the ОЭС data block, the package state is 5, the receipt type
     * is 3, and the package record also carries the ТК guid from the ИЭС2.
     */
    private void manualLoadIES2file(Path newIncomeIES2File) throws FileStorageException, LoadIESException {
        Ies2v11 ies2 = readIES2file(newIncomeIES2File);

        //Проверка на повторную загрузку
        TpkgInFile tpkgInFile = tpkgInFileRepo.findByGuid(ies2.getGuid());
        if (tpkgInFile != null) {
            log.warn("Попытка повторной загрузки ИЭС2");
            throw new LoadIESException("Попытка повторной загрузки ИЭС2.");
        }

        LocalDateTime dateTimeNow = LocalDateTime.now();
        String newDirName = ies2.getOesRequisites().getFormCode() + "_" +
                dateTimeNow.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        Path taDirPath = Path.of(profileService.getStoragePath().toString(), "Receipt", "TA", newDirName);
        Path taPath = Path.of(taDirPath.toString(), newIncomeIES2File.getFileName().toString());

        boolean deleteProccessedKvitFiles = profileService.getSystemCatalogSettings().isDeleteKvitFiles();
        try {
            Files.createDirectories(taDirPath);
            if (deleteProccessedKvitFiles) {
                Files.move(newIncomeIES2File, taPath, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(newIncomeIES2File, taPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException e) {
            log.error("Ошибка при перемещении файла входящей квитанции в директорию хранения квитанций", e);
            throw new FileStorageException(
                    "Ошибка при перемещении файла" +
                            " входящей квитанции в директорию хранения квитанций", e);
        }

        //Относительный путь каталога для записи в БД
        taDirPath = Path.of("Receipt", "TA", newDirName);

        log.info(" Создание записи о упаковке квитанции (TPKG_IN)");
        TpkgIn tpkgIn = TpkgIn.builder()
                .dateReceive(dateTimeNow)
                .receiveMethodId(1)
                .typeId(1)
                .taskId(2)
                .stateId(5) // для ИЭС2
                .dateCreate(ies2.getOesData().getDateTimeControl())
                .dirName(taDirPath.toString())
                .fileName(taPath.getFileName().toString())
                .guid(ies2.getGuidTk())
                .build();
        tpkgIn.setId(tpkgInRepo.insert(tpkgIn));

        log.info(" Создание записи о квитанции (TPKG_IN_FILES)");
        List<TpkgOut> tpkgOuts = tpkgOutRepo.findByGuid(ies2.getOesRequisites().getGuidOes());
        tpkgInFile = TpkgInFile.builder()
                .tpkgId(tpkgIn.getId())
                .stateId(2)
                .receiptTypeId(3) // ИЭС2
                .fileName(newIncomeIES2File.getFileName().toString())
                .guid(ies2.getGuid())
                .guidTpkg(tpkgOuts.isEmpty() ? null : tpkgOuts.get(0).getGuidTpkg())
                .guidMsg(ies2.getOesRequisites().getGuidOes())
                .dateCreate(ies2.getOesData().getDateTimeControl())
                .result(ies2.getOesData().getResultControl())
                .codeResult(ies2.getOesData().getCodeResultControl()).build();

        tpkgInFile.setId(tpkgInFileRepo.insert(tpkgInFile));

        receiptsTALKService.handShakeOESReceiptsToOES(tpkgInFile.getId(), tpkgInFile.getCodeResult());
    }

    /**
     * Removes a temporary directory together with its files; an IOException is only logged, so
     * cleanup never interrupts receipt processing.
     */
    private static void deleteTmpDir(Path dir) {
        try {
            MyFileUtils.deleteDirWithFiles(dir.toFile());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Empties the configured mail download directory, leaving the directory itself, and only when
     * receiveMethod is 2 and autoScannedFiles is true. Errors are logged and otherwise ignored.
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
     * Returns the local name of the first start element, so a prefix is dropped ("ns:ТК" gives
     * "ТК"). DTD support and external entities are switched off in the StAX factory before the
     * reader is created. On an I/O or parse error, or when no element is found, it returns "",
     * which matches none of the receipt names used by the callers.
     */
    private static String getXmlRootNode(String filePath) {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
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
     * Processes a batch of ТКвит files. Files whose names already exist in incoming package
     * records are dropped first, then each remaining file goes through: encoding check, JAXB
     * parse, package insert, signature detach, signature check, outgoing package lookup, file
     * record insert, storage copy or move, and outgoing state update. The only code-1 return is a
     * temporary directory that cannot be created. An IOException from copying or moving leaves the
     * method and ends the whole batch in unpackReceipts.
     */
    private Result unpackTkvit(List<String> files, Integer receiveMethod, boolean autoScannedFiles, String msgSubject, boolean isDaemon) throws IOException, XMLStreamException {
        long operId = loggerApiService.beginAction(ShellAction.SHL_UNPACK_TKVIT.id(), ShellAction.getExtName(), ShellAction.getVersion());
        List<String> fileNames = files.stream().map(file -> Paths.get(file).getFileName().toString()).collect(Collectors.toList());
        // A mutable copy is filtered, so removing already-loaded names does not disturb the loop
        // over the original list.
        List<String> paths = new ArrayList<>(files);
        log.info("Новые файлы ТКвит");
        if (!fileNames.isEmpty()) {
            loggerApiService.logEvent(operId, this.getClass().getName(), "Найдено новых tkvit файлов:" + fileNames.size(), EventStates.EXECUTED.Id());
            fileNames.forEach(name -> loggerApiService.logEvent(operId, this.getClass().getName(), name, EventStates.EXECUTED.Id()));
        }
        fileNames.forEach(log::info);
        List<TpkgIn> loadedPkgsIn = tpkgInRepo.findByFileNames(fileNames);
        loggerApiService.logEvent(operId, this.getClass().getName(), "Чтение данных о наличии этих файлов в репозитории БД", EventStates.EXECUTED.Id());
        if (!loadedPkgsIn.isEmpty()) {
            List<String> loadedPkgsInFileNames = loadedPkgsIn.stream()
                    .map(TpkgIn::getFileName).collect(Collectors.toList());
            log.info("ранее загруженные в БД");
            loadedPkgsInFileNames.forEach(log::info);
            if (!loadedPkgsInFileNames.isEmpty()) {
                loggerApiService.logEvent(operId, this.getClass().getName(), "Найдено старых Тквит:" + loadedPkgsInFileNames.size(), EventStates.EXECUTED.Id());
                loadedPkgsInFileNames.forEach(name -> loggerApiService.logEvent(operId, this.getClass().getName(), name, EventStates.EXECUTED.Id()));
            }
            // Matching is by bare file name, so a file in a different directory that shares a name
            // with a stored receipt is also treated as already loaded.
            for (String path : files) {
                for (String name : loadedPkgsInFileNames) {
                    if (name.equals(new File(path).getName())) {
                        paths.remove(path);
                        break;
                    }
                }
            }
            loggerApiService.logEvent(operId, this.getClass().getName(), "Эти файлы убираются из списка на обработку", EventStates.EXECUTED.Id());
        }
        log.info("не загруженные в БД");
        paths.forEach(path -> log.info(new File(path).getName()));
        TpkgOut tpkgOut;
        Path brokenDirRelated = Path.of("Receipt", "Tkvit", "Broken_files");
        Path correctDirRelated = Path.of("Receipt", "Tkvit");
        Path brokenDir = Path.of(profileService.getStoragePath().toString(), brokenDirRelated.toString());
        Path correctDir = Path.of(profileService.getStoragePath().toString(), correctDirRelated.toString());
        // Both storage folders are created once before the loop; createDirectories does nothing
        // when they already exist.
        Files.createDirectories(brokenDir);
        Files.createDirectories(correctDir);
        for (String filePath : paths) {
            // tpkgOut is reset for every file. Because the lookup below runs only when
            // autoScannedFiles is false, every scanned ТКвит takes the "Не сквитирован" branch.
            // Example: a directory scan passes autoScannedFiles true, tpkgOut stays null, and the
            // file record gets state 2.
            tpkgOut = null;
            String fileName = new File(filePath).getName();
            log.info("Начало обработки файла: " + fileName);
            loggerApiService.logEvent(operId, this.getClass().getName(), "Начало обработки файла: " + fileName, EventStates.EXECUTED.Id());
            String encoding;
            try {
                encoding = MyFileUtils.determineEncoding(Path.of(filePath));
                log.info("кодировка файла: {}", encoding);
            } catch (DetermineEncodingException e) {
                // A file whose encoding cannot be determined is skipped with no database record
                // and is left in place, so the next scan finds it again.
                log.info("Ошибка при определении кодировки xml файла.", e);
                continue;
            }
            Tkvit tkvit;
            try {
                JAXBContext context = JAXBContext.newInstance(Tkvit.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                tkvit = (Tkvit) unmarshaller.unmarshal(new File(filePath));
            } catch (JAXBException e) {
                log.error("Ошибка чтения Тквит", e);
                // An unparsable ТКвит still gets a package record, with receive method 1 whatever
                // was passed in, state 1, processing error 1 and the broken folder. A copy goes to
                // Broken_files. Because the file name is now stored, later scans treat the file as
                // loaded and skip it.
                TpkgIn tpkgIn = TpkgIn.builder()
                        .fileName(fileName)
                        .dateReceive(LocalDateTime.now())
                        .receiveMethodId(1)
                        .typeId(1)
                        .procErrId(1)
                        .stateId(1)
                        .dirName(brokenDirRelated.toString())
                        .msgSubject(msgSubject)
                        .build();
                tpkgInRepo.insert(tpkgIn);
                Files.copy(Path.of(filePath), Path.of(brokenDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            TpkgIn tpkgIn = TpkgIn.builder()
                    .guid(tkvit.getGuid())
                    .fileName(fileName)
                    .dateReceive(LocalDateTime.now())
                    .receiveMethodId(receiveMethod)
                    .typeId(1)
                    .msgSubject(msgSubject)
                    .build();
            // The package is inserted without a state first; the signature outcome below sets
            // state 2 or 3 and updates the record.
            int tpkgInId = tpkgInRepo.insert(tpkgIn);
            tpkgIn.setId(tpkgInId);

            // A random UUID gives every file its own temporary directory for the detached body and
            // signature.
            Path tmpDir = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            try {
                Files.createDirectories(tmpDir);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                return new Result(1, "Ошибка при создании временной директории");
            }

            Path tkvitWithoutCaFile = Path.of(tmpDir.toString(), Paths.get(filePath).getFileName().toString());
            Path caFile = Path.of(tmpDir.toString(), Paths.get(filePath).getFileName().toString() + ".ca");
            try {
                // Splits the ТКвит into an unsigned body and a .ca signature file, the two inputs
                // checkSignature needs; a split failure marks the package with state 2 and copies
                // the original to Broken_files.
                TransportPackageUtils.detachSignFromTkvit(Paths.get(filePath), tkvitWithoutCaFile, caFile);
            } catch (DetachSignFromTkvitException e) {
                deleteTmpDir(tmpDir);
                tpkgIn.setStateId(2);
                tpkgIn.setDirName(brokenDirRelated.toString());
                Files.copy(Path.of(filePath), Path.of(brokenDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                tpkgInRepo.update(tpkgIn);
                continue;
            }
            // The temporary directory is removed right after the check, before either branch uses
            // the outcome.
            boolean signatureConfirmed = checkSignature(tkvitWithoutCaFile.toString(), caFile.toString(), isDaemon);
            deleteTmpDir(tmpDir);
            if (!signatureConfirmed) {
                log.info("Подлинность подписи не подтверждена.");
                tpkgIn.setStateId(2);
                tpkgIn.setDirName(brokenDirRelated.toString());
                Files.copy(Path.of(filePath), Path.of(brokenDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                tpkgInRepo.update(tpkgIn);
                loggerApiService.logEvent(operId, this.getClass().getName(), "Ошибка СКЗИ", EventStates.WARNING.Id());
                continue;
            } else {
                log.info("Проверка подлинности подписи ТКвит прошла успешно.");
                tpkgIn.setStateId(3);
                tpkgInRepo.update(tpkgIn);
                loggerApiService.logEvent(operId, this.getClass().getName(), "Распакован Тквит", EventStates.EXECUTED.Id());
            }
            // Only files that were not auto-scanned are matched against outgoing packages by the
            // ТК guid the ТКвит refers to.
            if (!autoScannedFiles) {
                tpkgOut = tpkgOutRepo.findByGuidTpkg(tkvit.getGuidTpkg());
            }
            TpkgInFile tpkgInFile = TpkgInFile.builder()
                    .tpkgId(tpkgInId)
                    .fileName(fileName)
                    .guid(tkvit.getGuid())
                    .guidTpkg(tkvit.getGuidTpkg())
                    .guidMsg(tkvit.getGuidTpkg())
                    .dateCreate(tkvit.getDateTimeReceive())
                    .receiptTypeId(1)
                    .result(tkvit.getExplanation())
                    .build();
            // The same move-or-copy setting applies in both branches below.
            boolean deleteProccessedKvitFiles = profileService.getSystemCatalogSettings().isDeleteKvitFiles();
            if (tpkgOut == null) {
                tpkgInFile.setStateId(2);
                loggerApiService.logEvent(operId, this.getClass().getName(), "Не сквитирован", EventStates.WARNING.Id());
                tpkgInFileRepo.insert(tpkgInFile);
                if (deleteProccessedKvitFiles) {
                    Files.move(Path.of(filePath), Path.of(correctDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.copy(Path.of(filePath), Path.of(correctDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                }
                tpkgIn.setDirName(correctDirRelated.toString());
                tpkgInRepo.update(tpkgIn);
            } else {
                tpkgInFile.setStateId(3);
                loggerApiService.logEvent(operId, this.getClass().getName(), "Сквитирован", EventStates.EXECUTED.Id());
                int tpkgInFileId = tpkgInFileRepo.insert(tpkgInFile);
                tpkgInFile.setId(tpkgInFileId);
                // The group number counts receipts of type 1 for the same package: the highest
                // existing number plus one, or 1 when there is none. Example: two earlier ТКвит
                // for this package carry groups 1 and 2, so this one gets 3.
                // kvitirovanieTkvitVsOes later compares receipts that share a group number.
                Integer maxGroupNum = tpkgInFileRepo.findMaxGroupNum(tpkgInFile.getGuidTpkg(), 1);
                if (maxGroupNum == null) {
                    tpkgInFile.setGroupNum(1);
                } else {
                    tpkgInFile.setGroupNum(maxGroupNum + 1);
                }
                tpkgInFileRepo.update(tpkgInFile);
                if (deleteProccessedKvitFiles) {
                    Files.move(Path.of(filePath), Path.of(correctDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.copy(Path.of(filePath), Path.of(correctDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                }
                tpkgIn.setDirName(correctDirRelated.toString());
                tpkgInRepo.update(tpkgIn);
                // Outgoing package state: an empty explanation gives 3; a text containing
                // "Регистрация TK: повторный идентификатор TK" leaves the state untouched; any
                // other text gives 4.
                String tkvitResult = tpkgInFile.getResult();
                if (StringUtils.isEmpty(tkvitResult)) {// У сквитированных нет описания явной ошибки
                    tpkgOut.setStateId(3);
                    tpkgOutRepo.update(tpkgOut);
                } else if (!tkvitResult.contains("Регистрация TK: повторный идентификатор TK")) {
                    tpkgOut.setStateId(4);
                    tpkgOutRepo.update(tpkgOut);
                }
                // Runs after the group number is saved, because the reconciliation selects
                // receipts by that number.
                kvitirovanieTkvitVsOes(tpkgInFile);

            }
            loggerApiService.logEvent(operId, this.getClass().getName(), "Обработка файла: " + fileName + " завершена.", EventStates.EXECUTED.Id());

        }
        loggerApiService.endAction(operId, "Распаковка Тквит выполнена", ActionStates.EXECUTED.Id());
        return new Result(0, "Все квитации из директории обработаны.");
    }


    /**
     * Single-file ТКвит import used for mail attachments. A file name already stored returns code
     * 0, so the mail counts as processed. Every failure returns code 1 with its own message.
     * Unlike unpackTkvit, the outgoing package lookup always runs, and copy or move errors are
     * logged without stopping.
     */
    private Result unpackTkvitNew(String file, Integer receiveMethod, String msgSubject, boolean isDaemon) {
        Path path = Paths.get(file);
        String tkvitFileName = path.getFileName().toString();

        log.info("Начало загрузки файла квитанции: "+ tkvitFileName);

        List<TpkgIn> loadedPkgsIn = tpkgInRepo.findByFileNames(Arrays.asList(tkvitFileName));

        // The repeat check is by file name only, the same rule unpackTkvit applies.
        if (!loadedPkgsIn.isEmpty()) {
            log.info("Даннный Тквит "+tkvitFileName+" ранее был загружен!");
            return new Result(0, "Даннный Тквит "+tkvitFileName+" ранее был загружен!");
        }

        //имя поддиректории, куда будет помещен файл в случае, если не пройдена проверка подлиности подписи Тквит и т.д.
        Path brokenDirRelated = Path.of("Receipt", "Tkvit", "Broken_files");
        //имя поддиректории, куда будет помещен файл в случае успеха
        Path correctDirRelated = Path.of("Receipt", "Tkvit");
        //каталог битых файлов
        Path brokenDir = Path.of(profileService.getStoragePath().toString(), brokenDirRelated.toString());
        //каталог корректных файлов
        Path correctDir = Path.of(profileService.getStoragePath().toString(), correctDirRelated.toString());
        // A failure here is only logged; later copies into these folders then fail and are
        // reported or logged where they happen.
        try {
            Files.createDirectories(brokenDir);
            Files.createDirectories(correctDir);
        } catch (IOException e) {
            log.error("Возникла ошибка при создании директорий для хранения квитанций", e);
        }

        // The detected encoding is only logged; its purpose here is to reject files whose encoding
        // cannot be determined, with code 1.
        String encoding = null;
        try {
            encoding = MyFileUtils.determineEncoding(path);
            log.info("кодировка файла: {}", encoding);
        } catch (DetermineEncodingException e) {
            log.info("Ошибка при определении кодировки xml файла.", e);
            return new Result(1, "Ошибка при определении кодировки Тквит.");
        }

        //обрабатываем тквит
        Tkvit tkvit;
        try {
            JAXBContext context = JAXBContext.newInstance(Tkvit.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            tkvit = (Tkvit) unmarshaller.unmarshal(new File(file));
        } catch (JAXBException e) {
            log.error("Ошибка чтения Тквит.", e);
            //сохранение записи в базу о пакете
            TpkgIn tpkgIn = TpkgIn.builder()
                    .fileName(tkvitFileName)
                    .dateReceive(LocalDateTime.now())
                    .receiveMethodId(1)
                    .typeId(1)
                    .procErrId(1)
                    .stateId(1)
                    .dirName(brokenDirRelated.toString())
                    .msgSubject(msgSubject)
                    .build();
            // Error record with receive method 1, state 1 and processing error 1, as in
            // unpackTkvit; the copy to Broken_files follows, and a copy failure changes the
            // returned message.
            tpkgInRepo.insert(tpkgIn);

            try {
                Files.copy(Path.of(file), Path.of(brokenDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ioException) {
                log.error("Ошибка сохранения Тквит.", ioException);
                return new Result(1, "Ошибка сохранения Тквит.");
            }
            return new Result(1, "Ошибка чтения Тквит.");
        }

        //сохранение записи в базу о пакете
        TpkgIn tpkgIn = TpkgIn.builder()
                .guid(tkvit.getGuid())
                .fileName(tkvitFileName)
                .dateReceive(LocalDateTime.now())
                .receiveMethodId(receiveMethod)
                .typeId(1)
                .msgSubject(msgSubject)
                .build();

        // The generated key is stored on the entity so the later updates address this row.
        int tpkgInId = tpkgInRepo.insert(tpkgIn);
        tpkgIn.setId(tpkgInId);

        // Per-call random temporary directory holding the unsigned body and the .ca file.
        Path tmpDir = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());

        try {
            Files.createDirectories(tmpDir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при создании временной директории");
        }

        Path tkvitWithoutCaFile = Path.of(tmpDir.toString(), path.getFileName().toString());
        Path caFile = Path.of(tmpDir.toString(), path.getFileName().toString() + ".ca");

        // On a split failure the package gets state 2 and the broken folder, but the database
        // update happens only after the copy to Broken_files succeeds.
        try {
            TransportPackageUtils.detachSignFromTkvit(path, tkvitWithoutCaFile, caFile);
        } catch (DetachSignFromTkvitException e) {
            tpkgIn.setStateId(2);
            tpkgIn.setDirName(brokenDirRelated.toString());

            try {
                Files.copy(path, Path.of(brokenDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ioException) {
                log.error("Ошибка сохранения Тквит.", ioException);
                return new Result(1, "Ошибка сохранения Тквит.");
            }
            tpkgInRepo.update(tpkgIn);
            return new Result(1, "Ошибка при проверке подписи Тквит.");
        }

        // Both canonicalization and signature verification must return 0 for the success branch.
        if (checkSignature(tkvitWithoutCaFile.toString(), caFile.toString(), isDaemon)) {
            log.info("Проверка подлинности подписи ТКвит прошла успешно.");

            try {
                MyFileUtils.deleteDirWithFiles(tmpDir.toFile());
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }

            tpkgIn.setStateId(3);
            tpkgInRepo.update(tpkgIn);

            //Записываем в базу в таблицу TPKG_IN_FILE
            TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkg(tkvit.getGuidTpkg());
            // Same file record as in unpackTkvit: receipt type 1, and the package guid stored both
            // as guidTpkg and as guidMsg.
            TpkgInFile tpkgInFile = TpkgInFile.builder()
                    .tpkgId(tpkgInId)
                    .fileName(tkvitFileName)
                    .guid(tkvit.getGuid())
                    .guidTpkg(tkvit.getGuidTpkg())
                    .guidMsg(tkvit.getGuidTpkg())
                    .dateCreate(tkvit.getDateTimeReceive())
                    .receiptTypeId(1)
                    .result(tkvit.getExplanation())
                    .build();

            // Decides whether the processed file is moved or copied into Receipt/Tkvit.
            boolean deleteProccessedKvitFiles = profileService.getSystemCatalogSettings().isDeleteKvitFiles();

            //Тпакет не найден
            if (tpkgOut == null) {
                tpkgInFile.setStateId(2);
                tpkgInFileRepo.insert(tpkgInFile);

                try {
                    if (deleteProccessedKvitFiles) {
                        Files.move(path, Path.of(correctDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.copy(path, Path.of(correctDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    log.error("Ошибка при копировании/перемещении файла квитанции", e);
                }
                tpkgIn.setDirName(correctDirRelated.toString());
                tpkgInRepo.update(tpkgIn);
            }
            //Тпакет найден
            else {

                tpkgInFile.setStateId(3);
                int tpkgInFileId = tpkgInFileRepo.insert(tpkgInFile);
                tpkgInFile.setId(tpkgInFileId);

                //проставляем номер группы в таблице tpkg_in_file
                Integer maxGroupNum = tpkgInFileRepo.findMaxGroupNum(tpkgInFile.getGuidTpkg(), 1);
                // First receipt of type 1 for the package gets group 1, each later one the current
                // maximum plus one.
                if (maxGroupNum == null) {
                    tpkgInFile.setGroupNum(1);
                } else {
                    tpkgInFile.setGroupNum(maxGroupNum + 1);
                }

                tpkgInFileRepo.update(tpkgInFile);

                try {
                    if (deleteProccessedKvitFiles) {
                        Files.move(path, Path.of(correctDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.copy(path, Path.of(correctDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    log.error("Ошибка при копировании/перемещении файла квитанции", e);
                }
                tpkgIn.setDirName(correctDirRelated.toString());
                tpkgInRepo.update(tpkgIn);

                //устанавливаем код состояния для Тпакета в tpkg_out:
                String tkvitResult = tpkgInFile.getResult();
                // Same outgoing-state rule as in unpackTkvit: empty explanation gives 3, the
                // repeated-ТК text leaves the state, other text gives 4.
                if (StringUtils.isEmpty(tkvitResult)) {
                    tpkgOut.setStateId(3);
                    tpkgOutRepo.update(tpkgOut);
                } else if (!tkvitResult.contains("Регистрация TK: повторный идентификатор TK")) {
                    tpkgOut.setStateId(4);
                    tpkgOutRepo.update(tpkgOut);
                }

                //квитируем Тквит vs OES
                kvitirovanieTkvitVsOes(tpkgInFile);
            }
        } else {
            // Failed verification: state 2, broken folder, a copy of the original; the update is
            // written only after the copy succeeds.
            log.info("Подлинность подписи не подтверждена.");
            tpkgIn.setStateId(2);
            tpkgIn.setDirName(brokenDirRelated.toString());

            try {
                Files.copy(path, Path.of(brokenDir.toString(), path.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.error("Ошибка сохранения Тквит.", e);
                return new Result(1, "Ошибка сохранения Тквит.");
            }
            tpkgInRepo.update(tpkgIn);
            return new Result(1, "Подлинность подписи Тквит не подтверждена.");
        }

        return new Result(0, "Тквит успешно загружен.");
    }

    /**
     * Sets ОЭС states of an outgoing ТК from its ТКвит. An explanation exactly equal to the
     * repeated-ТК text is ignored. When the ТК belongs to a package group (guidPkg), every ТК of
     * that group must have a type-1 receipt with the same group number first; otherwise it waits.
     * Example: three ТК share a guidPkg and two receipts of group 2 exist, so 3 ≠ 2 and nothing
     * changes; when the third arrives, 3 = 3 and the states are set. Any exception is logged and
     * swallowed.
     */
    private void kvitirovanieTkvitVsOes(TpkgInFile loadedTkvit) {
        try {

            //Если результат равен "Регистрация TK: повторный идентификатор TK", квитанцию игнорируем
            if(loadedTkvit.getResult() != null && loadedTkvit.getResult().equals("Регистрация TK: повторный идентификатор TK")) {
                return;
            }

            TpkgOut tk = tpkgOutRepo.findByGuidTpkg(loadedTkvit.getGuidTpkg());
            String guidPkg = tk.getGuidPkg();

            if(!StringUtils.isEmpty(guidPkg)) {
                List<TpkgOut> conjugateTks = tpkgOutRepo.findByGuidPkg(guidPkg);
                List<TpkgInFile> rightTkvits = new ArrayList<>();
                for(TpkgOut conjugateTk : conjugateTks) {
                    List<TpkgInFile> tkvits = tpkgInFileRepo.findByGuidTpkg(conjugateTk.getGuidTpkg());
                    tkvits.stream()
                            .filter(k -> k.getReceiptTypeId().equals(1) && k.getGroupNum().equals(loadedTkvit.getGroupNum()))
                            .forEach(rightTkvits::add);
                }

                // Counts receipts, not distinct ТК, against the number of ТК in the group.
                if(conjugateTks.size() != rightTkvits.size()) {
                    return;
                }
            }

            //финальное квитирование =================================================================================
            List<TpkgOutFile> oeses = tpkgOutFileRepo.findByTpkgOutId(tk.getId());

            // Without a guidPkg the receipt set is built from this ТК alone, so a single ТКвит is
            // enough to proceed.
            List<TpkgOut> conjugateTks = StringUtils.isEmpty(guidPkg) ? List.of(tk) : tpkgOutRepo.findByGuidPkg(guidPkg);
            List<TpkgInFile> rightTkvits = new ArrayList<>();
            for(TpkgOut conjugateTk : conjugateTks) {
                List<TpkgInFile> tkvits = tpkgInFileRepo.findByGuidTpkg(conjugateTk.getGuidTpkg());
                tkvits.stream()
                        .filter(k -> k.getReceiptTypeId().equals(1) && k.getGroupNum().equals(loadedTkvit.getGroupNum()))
                        .forEach(rightTkvits::add);
            }

            // Any receipt in the set with a non-empty explanation gives every listed ОЭС state 4;
            // otherwise all get state 3.
            if(rightTkvits.stream().anyMatch(k -> !StringUtils.isEmpty(k.getResult()))) {
                oeses.forEach(o -> {
                    o.setStateId(4);
                    tpkgOutFileRepo.update(o);
                });
            } else {
                oeses.forEach(o -> {
                    o.setStateId(3);
                    tpkgOutFileRepo.update(o);
                });
            }
        } catch (Exception e) {
            log.error("Ошибка при квитировании Тквит.", e);
        }
    }

    
    /**
     * Runs unpackIncomeTransportPackage for each ТК file after creating Receipt/TK and
     * Receipt/TK/Broken_files under the storage root. Per-file outcomes are not collected: once
     * the directories exist the method always returns code 0. The relative paths are what gets
     * stored in the records.
     */
    public Result unpackIncomeTransportPackages(List<String> newTkFiles, int receiveMethod, boolean autoScannedFiles, String msgSubject, boolean isDaemon) {
        Path correctDir = Path.of("Receipt", "TK");
        Path brokenDir = Path.of(correctDir.toString(), "Broken_files");
        Path fullCorrectDir = Path.of(profileService.getStoragePath().toString(), correctDir.toString());
        Path fullBrokenDir = Path.of(profileService.getStoragePath().toString(), brokenDir.toString());

        try {
            Files.createDirectories(fullCorrectDir);
            Files.createDirectories(fullBrokenDir);
        } catch (IOException e) {
            String msg = "Ошибка при создании директорий для хранения входящих ТК";
            log.error(msg, e);
            return new Result(1, msg);
        }

        for (String newTkFile : newTkFiles) {
            Path tkFilePath = Paths.get(newTkFile);
            unpackIncomeTransportPackage(tkFilePath, receiveMethod, autoScannedFiles, msgSubject, correctDir, brokenDir, fullCorrectDir, fullBrokenDir, isDaemon);
        }

        return new Result(0, "Все входящие Транспортные Пакеты успешно обработаны.");
    }

    /**
     * Single-file ТК import for mail attachments, returning a Result that decides mail deletion.
     * Steps: create storage folders, detect encoding, reject a repeat file name with code 0,
     * validate the ТК, parse it, check its suitability, insert the package, detach and verify the
     * ТК signature, extract the ИЭС, set the package state, create the file record, process the
     * ИЭС, then move both files into Receipt/TK.
     */
    public Result unpackIncomeTkNew(String newTkFile, int receiveMethod, String msgSubject, boolean isDaemon) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_UNPACK_IES1IES2.id(),
                ShellAction.getExtName(), ShellAction.getVersion());
        Path tkFilePath = Path.of(newTkFile);

        Path correctDir = Path.of("Receipt", "TK");
        Path brokenDir = Path.of(correctDir.toString(), "Broken_files");
        Path fullCorrectDir = Path.of(profileService.getStoragePath().toString(), correctDir.toString());
        Path fullBrokenDir = Path.of(profileService.getStoragePath().toString(), brokenDir.toString());

        try {
            Files.createDirectories(fullCorrectDir);
            Files.createDirectories(fullBrokenDir);
        } catch (IOException e) {
            String msg = "Ошибка при создании директорий для хранения входящих ТК";
            log.error(msg, e);
            return new Result(1, msg);
        }

        final String encoding;
        try {
            encoding = MyFileUtils.determineEncoding(tkFilePath);
            log.info("кодировка файла ТК: {}", encoding);
        } catch (DetermineEncodingException e) {
            String msg = "Ошибка при определении кодировки xml файла.";
            log.info(msg, e);
            return new Result(1, msg);
        }

        // Any stored package with the same file name counts as a repeat; the code-0 reply lets the
        // mail be deleted as processed.
        TpkgIn loadedPkgIn = tpkgInRepo.findByFileName(tkFilePath.getFileName().toString()).stream().findFirst().orElse(null);
        if (loadedPkgIn != null) {
            log.info("Файл '{}' ранее был загружен!", tkFilePath.getFileName().toString());
            return new Result(0, "Попытка повторной загрузки квитанции.");
        }

        TkVsReceipt tk;
        // Validation uses the detected charset. A failure is recorded by
        // setTkValidationErrorStateAndSaveFile, which inserts its own record with receive method 1
        // and no subject, independent of the arguments here.
        if (TransportPackageUtils.validateTkXml(tkFilePath.toString(), Charset.forName(encoding))) {
            log.info("Валидация входящего ТК прошла успешно.");
        } else {
            String msg = "Квит. " + tkFilePath.getFileName().toString() + ". Ошибка при валидации ТК по xsd.";
            log.error(msg);
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            setTkValidationErrorStateAndSaveFile(tkFilePath.toString(), fullBrokenDir.toString(), brokenDir.toString());
            return new Result(1, msg);
        }

        try {
            JAXBContext context = JAXBContext.newInstance(TkVsReceipt.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // The SAX parser is namespace-aware so JAXB can map namespaced elements; external
            // general and parameter entities and external DTD loading are switched off. The input
            // is opened from the file URI.
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(),
                    new InputSource(tkFilePath.toUri().toString()));
            tk = (TkVsReceipt) unmarshaller.unmarshal(source);
        } catch (JAXBException | ParserConfigurationException | SAXException e) {
            String msg = "Квит. " + tkFilePath.getFileName().toString() + ". Ошибка при чтении данных ТК";
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            log.error(msg);
            return new Result(1, msg);
        }

        // Only ТК whose first data block satisfies isSuitableTransportPackage continue; the others
        // end the action with an error and get no package record.
        if (!isSuitableTransportPackage(tk)) {
            String msg = "Квит. " + tkFilePath.getFileName().toString() + ". Не подходящий ТК";
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            log.error(msg);
            return new Result(1, msg);
        }

        // Package record of type 2 and task 2 with the ТК guid; its state and directory are filled
        // in only after the signature and ИЭС steps.
        TpkgIn tpkgIn = TpkgIn.builder()
                .fileName(tkFilePath.getFileName().toString())
                .receiveMethodId(receiveMethod)
                .dateReceive(LocalDateTime.now())
                .typeId(2)
                .guid(tk.getGuid())
                .taskId(2)
                .msgSubject(msgSubject)
                .build();

        Integer generatedId = tpkgInRepo.insert(tpkgIn);
        // Re-read by the generated key; every later state or directory change goes through this
        // instance.
        TpkgIn tpkgInFound = tpkgInRepo.findById(generatedId);

        Path tmpDir = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        try {
            Files.createDirectories(tmpDir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при создании временной директории");
        }

        Path tkFileWithoutCa = Path.of(tmpDir.toString(), tkFilePath.getFileName().toString());
        Path tkCaFile = Path.of(tmpDir.toString(), tkFilePath.getFileName().toString()+".ca");

        log.info("Удалении КА из ТК. Сохранение КА в отдельном файле.");
        try {
            TransportPackageUtils.detachSignFromTk(tkFilePath, tkFileWithoutCa, tkCaFile);
        } catch (DetachSignFromTkException e) {
            String msg = "Квит. "+tkFilePath.getFileName().toString()+e.getMessage();
            log.error(msg, e);
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);

            // The broken directory is set before the helper runs, because the helper's update
            // writes the whole record.
            tpkgInFound.setDirName(brokenDir.toString());
            saveBase64DecodeErrorState(tpkgInFound, tkFilePath.toString(), fullBrokenDir.toString());
            return new Result(1, msg);
        }

        // The signature is checked on the detached ТК body and its .ca file; a failure sets state
        // 2 through setSkziErrorState and copies the original to Broken_files.
        boolean isCheckSignature = checkSignature(tkFileWithoutCa.toString(), tkCaFile.toString(), isDaemon);
        if (!isCheckSignature) {
            String msg = "Квит. " + tkFilePath.getFileName().toString() + " подлинность подписи НЕ подтверждена.";
            log.info(msg);
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);

            tpkgInFound.setDirName(brokenDir.toString());
            setSkziErrorState(tpkgInFound, tkFilePath, fullBrokenDir);
            return new Result(1, msg);
        } else {
            log.info("Проверка подлинности подписи ТК прошла успешно.");
        }

        Path tmpDir2 = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        try {
            Files.createDirectories(tmpDir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при создании временной директории");
        }

        log.info("Удалении КА из ИЭС. Сохранение КА в отдельном файле.");
        List<Path> iesFiles;
        try {
            // Every exception from the extraction, including decryption failures and an unsafe
            // file name, is recorded as a decoding error (state 1, processing error 2).
            iesFiles = getIesAndCaFromTk(tk, tmpDir2.toString(), encoding, isDaemon);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            loggerAPIService.endAction(operId, e.getMessage(), ActionStates.ACTION_ERROR.Id(), true);

            tpkgInFound.setDirName(brokenDir.toString());
            saveBase64DecodeErrorState(tpkgInFound, tkFilePath.toString(), fullBrokenDir.toString());
            return new Result(1, e.getMessage());
        }

        // Element 0 is the ИЭС and element 1 its signature. The list cannot be empty here, because
        // isSuitableTransportPackage has already read the first data block.
        Path iesPath = iesFiles.get(0);
        Path iesCaFile = iesFiles.get(1);

        String contains = tk.getTkDatas().get(0).getEmessage().getContains();

        // isSuitableTransportPackage admits only ИЭС1 and ИЭС2, so one of these branches always
        // sets the state: 4 for ИЭС1, 5 for ИЭС2.
        if (contains.equalsIgnoreCase("ИЭС1")) {
            tpkgInFound.setStateId(4);
        } else if (contains.equalsIgnoreCase("ИЭС2")) {
            tpkgInFound.setStateId(5);
        }

        tpkgInFound.setDirName(correctDir.toString());
        // The package is marked as stored in Receipt/TK before the ИЭС is checked; if processIes1
        // or processIes2 then fails, only the file record gets an error state.
        tpkgInRepo.update(tpkgInFound);

        // создаем запись в БД о том что в данном транспортном пакете есть проверяемый ИЭС
        TpkgInFile tpkgInFile = TpkgInFile.builder()
                .tpkgId(generatedId)
                .fileName(iesPath.getFileName().toString())
                .build();
        // The file record starts with just the package key and the ИЭС file name; processIes1 or
        // processIes2 fills in guids, result, type and state.
        Integer generatedTpkgInFileId = tpkgInFileRepo.insert(tpkgInFile);
        TpkgInFile tpkgInFileFound = tpkgInFileRepo.findById(generatedTpkgInFileId);

        if (contains.equalsIgnoreCase("ИЭС1")) {
            // A true return means the ИЭС failed validation or parsing and was copied to
            // Broken_files; the reply is code 1 with an empty message and the ТК stays at its
            // source path.
            if (processIes1(fullBrokenDir, encoding, tk, iesPath, tpkgInFileFound)) return new Result(1, "");
        } else if (contains.equalsIgnoreCase("ИЭС2")) {
            if (processIes2(fullBrokenDir, encoding, tk, iesPath, tpkgInFileFound)) return new Result(1, "");
        }

        try {
            // Both files are moved, so the source ТК disappears whatever the delete setting says;
            // the batch variant copies instead and deletes only when that setting is on.
            Files.move(tkFilePath, Path.of(fullCorrectDir.toString(), tkFilePath.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при копировании файла "+tkFilePath+" в директорию "+fullCorrectDir, e);
        }

        try {
            Files.move(iesPath, Path.of(fullCorrectDir.toString(), iesPath.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при копировании файла "+iesPath+" в директорию "+fullCorrectDir, e);
        }

        loggerAPIService.endAction(operId, "Квитанция "+tkFilePath.getFileName().toString()+" успешно распакована",
                ActionStates.EXECUTED.Id(), true);
        return new Result(0, "Квитанция "+tkFilePath.getFileName().toString()+" успешно распакована");
    }


    /**
     * Suffix for detached signature files written next to the ИЭС in the temporary directory.
     */
    private static final String CA_EXTENSION = ".ca";


    /**
     * Batch variant of unpackIncomeTkNew for one scanned or uploaded ТК. It reports nothing to the
     * caller: every outcome goes to the action log, the incoming records and Broken_files, and
     * failures simply return. The steps match unpackIncomeTkNew except that archiving copies the
     * files and the source ТК is deleted only when the profile asks for processed receipts to be
     * deleted.
     */
    void unpackIncomeTransportPackage(Path tkFilePath, int receiveMethod, boolean autoScannedFiles,
            String msgSubject, Path correctDir, Path brokenDir, Path fullCorrectDir, Path fullBrokenDir,
            boolean isDaemon) {
        // Начало протоколирования операции
        long operId = loggerAPIService.beginAction(ShellAction.SHL_UNPACK_IES1IES2.id(),
                ShellAction.getExtName(), ShellAction.getVersion());

        // Определяем кодировку файла
        String encoding;
        try {
            encoding = MyFileUtils.determineEncoding(tkFilePath);
            log.info("кодировка файла ТК: {}",encoding);
        } catch (DetermineEncodingException e) {
            log.info("Ошибка при определении кодировки xml файла.", e);
            return;
        }


         // Попытка распаковки данных ТК
        var loadedPkgIn = tpkgInRepo.findByFileName(tkFilePath.getFileName().toString());
        // A repeat file name returns without a new record, leaving the file where it was.
        if (!loadedPkgIn.isEmpty()) {
            log.info("Файл '{}' ранее был загружен!", tkFilePath.getFileName().toString());
            return;
        }

            // Validation with the detected charset; on failure
            // setTkValidationErrorStateAndSaveFile creates the error record and the Broken_files
            // copy.
            if (!TransportPackageUtils.validateTkXml(tkFilePath.toString(), Charset.forName(encoding))) {
                String msg = "Квит. " + tkFilePath.getFileName().toString() + ". Ошибка при валидации ТК по xsd.";
                log.error(msg);
                loggerAPIService.endAction(
                        operId,
                        msg,
                        ActionStates.ACTION_ERROR.Id(),
                        true);
                    setTkValidationErrorStateAndSaveFile(tkFilePath.toString(), fullBrokenDir.toString(), brokenDir.toString());
                    return;
            }
            log.info("Валидация входящего ТК прошла успешно.");
            TkVsReceipt tk;
            try {
                JAXBContext context = JAXBContext.newInstance(TkVsReceipt.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                // Разбор без подгрузки внешних сущностей и DTD
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(),
                        new InputSource(tkFilePath.toUri().toString()));
                tk = (TkVsReceipt) unmarshaller.unmarshal(source);
            }
            catch (JAXBException | ParserConfigurationException | SAXException e) {
                String msg = "Квит. " + tkFilePath.getFileName().toString() + ". Ошибка при чтении данных ТК";
                log.error(msg);
                loggerAPIService.endAction(
                        operId,
                        msg,
                        ActionStates.ACTION_ERROR.Id(),
                        true);
                return;
            }
            if (!isSuitableTransportPackage(tk)) {
                String msg = "Квит. " + tkFilePath.getFileName().toString() + ". Не подходящий ТК";
                log.error(msg);
                loggerAPIService.endAction(
                        operId,
                        msg,
                        ActionStates.ACTION_ERROR.Id(),
                        true);
                return;
            }
            // Uses the receiveMethod and subject passed down from unpackReceipts, unlike the
            // validation error record above, which always stores receive method 1.
            TpkgIn tpkgIn = TpkgIn.builder()
                    .fileName(tkFilePath.getFileName().toString())
                    .receiveMethodId(receiveMethod)
                    .dateReceive(LocalDateTime.now())
                    .typeId(2)
                    .guid(tk.getGuid())
                    .taskId(2)
                    .msgSubject(msgSubject)
                    .build();
            Integer generatedId = tpkgInRepo.insert(tpkgIn);
            // Freshly read record; the signature and extraction steps below update this instance.
            var tpkgInFound = tpkgInRepo.findById(generatedId);

            // Создаем временный каталог для ТК без КА и его КА
            var tmpDir = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            try {
                Files.createDirectories(tmpDir);
            } catch (IOException ex) {
                log.error(ex.getMessage(), ex);
                return;
            }

            // путь к файлу ТК без КА. Подписанный файл.
            var tkFileWithoutCa = Path.of(tmpDir.toString(), tkFilePath.getFileName().toString());
            // путь к файлу КА ТК.
            var tkCaFile = Path.of(tmpDir.toString(), tkFilePath.getFileName().toString() + CA_EXTENSION);
            log.info("Удалении КА из ТК. Сохрание КА в отдельном файле.");

            // Сохраняем файл ТК в виде ТК(без КА) и КА(отдельный файл)
            try {
                TransportPackageUtils.detachSignFromTk(tkFilePath, tkFileWithoutCa, tkCaFile);
            }
            catch (DetachSignFromTkException ex) {
                String msg = "Квит. " + tkFilePath.getFileName().toString() + ex.getMessage();
                log.error(msg, ex);
                loggerAPIService.endAction(
                        operId,
                        msg,
                        ActionStates.ACTION_ERROR.Id(),
                        true);
                tpkgInFound.setDirName(brokenDir.toString());
                saveBase64DecodeErrorState(tpkgInFound, tkFilePath.toString(), fullBrokenDir.toString());
                return;
            }

            // Both canonicalization and verification must succeed; otherwise setSkziErrorState
            // records state 2 and copies the ТК to Broken_files.
            if (!checkSignature(tkFileWithoutCa.toString(), tkCaFile.toString(), isDaemon)) {
                String msg = "Квит. " + tkFilePath.getFileName().toString() + " подлинность подписи НЕ подтверждена.";
                log.info(msg);
                loggerAPIService.endAction(
                        operId,
                        msg,
                        ActionStates.ACTION_ERROR.Id(),
                        true);
                tpkgInFound.setDirName(brokenDir.toString());
                setSkziErrorState(tpkgInFound, tkFilePath, fullBrokenDir);
                return;
            }
            log.info("Проверка подлинности подписи ТК прошла успешно.");

            // A second random directory keeps the extracted ИЭС and its .ca file apart from the
            // detached ТК files.
            var tmpDir2 = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            try {
                Files.createDirectories(tmpDir2);
            } catch (IOException ex) {
                log.error(ex.getMessage(), ex);
                return;
            }
            // Достаем ИЭС и его КА из ТК
            log.info("Удалении КА из ИЭС. Сохрание КА в отдельном файле.");
            List<Path> iesFiles;
            try {
                iesFiles = getIesAndCaFromTk(tk, tmpDir2.toString(), encoding, isDaemon);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                loggerAPIService.endAction(
                        operId,
                        ex.getMessage(),
                        ActionStates.ACTION_ERROR.Id(),
                        true);
                tpkgInFound.setDirName(brokenDir.toString());
                saveBase64DecodeErrorState(tpkgInFound, tkFilePath.toString(), fullBrokenDir.toString());
                return;
            }
            var iesPath = iesFiles.get(0);
            var iesCaFile = iesFiles.get(1);

            // Определяем тип полученного ИЭС по атрибуту Содержит тега ЭМ
            String contains = tk.getTkDatas().get(0).getEmessage().getContains();
            // Same state rule as the mail variant: 4 for ИЭС1, 5 for ИЭС2.
            if (contains.equalsIgnoreCase("ИЭС1")) {
                tpkgInFound.setStateId(4);
            } else if (contains.equalsIgnoreCase("ИЭС2")) {
                tpkgInFound.setStateId(5);
            }

            tpkgInFound.setDirName(correctDir.toString());
            tpkgInRepo.update(tpkgInFound);

            // File record for the embedded ИЭС, filled in later by processIes1 or processIes2.
            TpkgInFile tpkgInFile = TpkgInFile.builder().tpkgId(generatedId).fileName(iesPath.getFileName().toString()).build();
            Integer generatedTpkgInFileId = tpkgInFileRepo.insert(tpkgInFile);
            var tpkgInFileFound = tpkgInFileRepo.findById(generatedTpkgInFileId);

            // The else-if below has no braces and governs only the following if; when neither
            // processing step returns true, execution continues to archiving.
            if (contains.equalsIgnoreCase("ИЭС1")) {
                if (processIes1(fullBrokenDir, encoding, tk, iesPath, tpkgInFileFound)) return;

            } else if (contains.equalsIgnoreCase("ИЭС2"))
                if (processIes2(fullBrokenDir, encoding, tk, iesPath, tpkgInFileFound)) return;


            // Архивируем файл. все проверки пройдены
            try {
                // Copies rather than moves, so the source ТК is removed only by the delete setting
                // checked after the action ends.
                Files.copy(
                        tkFilePath,
                        Path.of(fullCorrectDir.toString(), tkFilePath.getFileName().toString()),
                        StandardCopyOption.REPLACE_EXISTING
                );
            } catch (IOException ex) {
                log.error("Ошибка при копировании файла " + tkFilePath + " в директорию " + fullCorrectDir, ex);
            };
            try {
                Files.copy(
                        iesPath,
                        Path.of(fullCorrectDir.toString(), iesPath.getFileName().toString()),
                        StandardCopyOption.REPLACE_EXISTING
                );
            } catch (IOException ex) {
                log.error("Ошибка при копировании файла " + iesPath + " в директорию " + fullCorrectDir, ex);
            };
            loggerAPIService.endAction(
                    operId,
                    "Квитанция "+tkFilePath.getFileName().toString()+" успешно распакована",
                    ActionStates.EXECUTED.Id(),
                    true);
            // Удаляем исходный ТК, если установлена соответствующая настройка
            boolean deleteProccessedKvitFiles = profileService.getSystemCatalogSettings().isDeleteKvitFiles();
            // With the setting on, the source ТК is deleted after both copies were attempted, even
            // if a copy failed and was only logged.
            if (deleteProccessedKvitFiles) {
            try {
                Files.deleteIfExists(tkFilePath);
            } catch (IOException ex) {
                log.error("Ошибка при удалении файла " + tkFilePath, ex);
            }
            };
        }


    /**
     * Получить ИЭС и его КА из входящего ТК
     * @param tk данные входящего ТК
     * @param pathTo директория для извлечения данных
     * @param encoding кодировка файлов
     * @param isDaemon признак работы в режиме службы(демона), используется для расшифровки ИЭС при шифровании его СКЗИ.
     * @return пути к файлам ИЭС и его КА
     */
    public List<Path> getIesAndCaFromTk(TkVsReceipt tk, String pathTo, String encoding, boolean isDaemon) throws GetIesSignFromTkException {
        // Only the first data block of the ТК is used; a missing or empty list gives an empty
        // result. Both contents are base64 text. GZIP: decode, decompress to a string in the given
        // encoding, write it back in that encoding. НЕТ: write the decoded bytes. Сигнатура: write
        // the decoded bytes, then have SkziClientV2 decrypt them, the daemon variant when isDaemon
        // is set; the path it returns replaces iesPath. Any other value throws. IOException and
        // DecryptFileException are rethrown as GetIesSignFromTkException.
        List<Path> listOfFiles = new ArrayList<>();
        try {
            if (tk.getTkDatas()!=null && tk.getTkDatas().size()>0) {
                TkData tkData = tk.getTkDatas().get(0);
                byte[] iesBase64 = tkData.getEmessage().getContent().getBytes();
                byte[] caBase64 = tkData.getAuthenticationCode().getContent().getBytes();
                String iesFileName = tkData.getEmessage().getFileName();
                Path iesPath = Path.of(pathTo,iesFileName);
                Path caPath = Path.of(pathTo,iesFileName + CA_EXTENSION);
                // The ИЭС file name comes from the ТК itself, so both target paths must stay
                // inside pathTo. Example: pathTo /tmp/u and the name "../x.xml" normalize to
                // /tmp/x.xml, which is outside, so the method throws before writing anything.
                if (!isInsideDir(pathTo, iesPath) || !isInsideDir(pathTo, caPath)) {
                    throw new GetIesSignFromTkException("Недопустимое имя файла ЭС: \"" + iesFileName + "\"");
                }
                String encryption = tkData.getEmessage().getEncryption();
                // The encoding names are compared ignoring case, so "Нет" accepted by
                // isSuitableTransportPackage matches "НЕТ" here.
                if (encryption.equalsIgnoreCase("GZIP")) {
                    String iesDecoded = MyFileUtils.gzipDecompress(Base64.getDecoder().decode(iesBase64), Charset.forName(encoding)) ;
                    FileUtils.writeStringToFile(iesPath.toFile(), iesDecoded, encoding);
                } else if (encryption.equalsIgnoreCase("НЕТ")) {
                    FileUtils.writeByteArrayToFile(iesPath.toFile(), Base64.getDecoder().decode(iesBase64));
                } else if (encryption.equalsIgnoreCase("Сигнатура")) {
                    if (isDaemon) {
                        FileUtils.writeByteArrayToFile(iesPath.toFile(), Base64.getDecoder().decode(iesBase64));
                        iesPath = skziClientV2.decryptFileSystemNew(iesPath.toString());
                    } else {
                        FileUtils.writeByteArrayToFile(iesPath.toFile(), Base64.getDecoder().decode(iesBase64));
                        iesPath = skziClientV2.decryptFile(iesPath.toString());
                    }
                } else {
                    throw new GetIesSignFromTkException("Непредусмотренное значение атрибута ШифрованиеЭС=\"" + encryption + "\"");
                }

                // The signature file is written in every accepted mode, after the ИЭС, and is
                // always the decoded base64 content.
                FileUtils.writeByteArrayToFile(caPath.toFile(), Base64.getDecoder().decode(caBase64));

                listOfFiles.add(iesPath);
                listOfFiles.add(caPath);
            }
        } catch (IOException | DecryptFileException ex) {
            log.error("Ошибка при удалении КА ИЭС из входящего ТК.", ex);
            throw new GetIesSignFromTkException("Ошибка при удалении КА ИЭС из входящего ТК.", ex);
        }
        return listOfFiles;
    }

    /**
     * True when the normalized absolute file path lies strictly below the normalized base.
     * Path.startsWith compares whole name elements, so /tmp/ab does not start with /tmp/a. A path
     * equal to the base itself, as an empty file name produces, is rejected.
     */
    private static boolean isInsideDir(String baseDir, Path file) {
        Path base = Path.of(baseDir).toAbsolutePath().normalize();
        Path target = file.toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }


    /**
     * Validates the ИЭС against three schema versions and parses it with the first matching class
     * in the order v11, v12, then Ies1. A validation or parse failure sets the file record to
     * state 1, copies the ИЭС to Broken_files and returns true so the caller stops; success
     * returns false. On success the record gets the ИЭС guids, control date and result, receipt
     * type 2, and state 3 or 2 from kvitovka, and the matching kvitirovanieIes1 overload runs.
     */
    private boolean processIes1(Path fullBrokenDir, String encoding, TkVsReceipt tk, Path iesPath, TpkgInFile tpkgInFileFound) {
        // Ies1.xml validation
        boolean isIes2v11 = ReceiptUtils.validateIes1Xmlv11(iesPath.toString(),
                    Charset.forName(encoding));

        boolean isIes2v12 = ReceiptUtils.validateIes1Xmlv12(iesPath.toString(),
                    Charset.forName(encoding));

        boolean isIes2v13 = ReceiptUtils.validateIes1Xmlv13(iesPath.toString(),
                    Charset.forName(encoding));

        if (!isIes2v11 && !isIes2v12 && !isIes2v13) {
            log.info("Ошибка при валидации ИЭС1 по xsd.");
            setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
            return true;
        } else {
            log.info("Валидация ИЭС1 прошла успешно.");

            // All three validators run up front, and the v11 flag takes precedence when more than
            // one schema accepts the file.
            if (isIes2v11) {
                JAXBContext context2 = null;
                Ies1v11 ies1;

                try {
                    context2 = JAXBContext.newInstance(Ies1v11.class);
                    Unmarshaller unmarshaller = context2.createUnmarshaller();
                    ies1 = (Ies1v11) unmarshaller.unmarshal(iesPath.toFile());

                    log.info("ies1 = " + ies1.toString());
                } catch (JAXBException e) {
                    log.error("Ошибка при чтении данных ИЭС1", e);
                    setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
                    return true;
                }

                tpkgInFileFound.setGuid(ies1.getGuid());
                // The original ТК guid comes from the Registration block of the first ТК data
                // block, not from the ИЭС.
                tpkgInFileFound.setGuidTpkg(((TkData) tk.getTkDatas().get(0)).getRegistration().getOriginalTkGuid());
                tpkgInFileFound.setGuidMsg(ies1.getOesRequisites().getGuidOes());
                tpkgInFileFound.setDateCreate(ies1.getDateTimeControl());
                tpkgInFileFound.setResult(ies1.getResultControl());
                tpkgInFileFound.setReceiptTypeId(2);
                // State 3 when kvitovka finds both the outgoing message and the original ТК,
                // otherwise 2; the record is saved before reconciliation reads it.
                if (this.kvitovka(tpkgInFileFound)) {
                    tpkgInFileFound.setStateId(3);
                } else {
                    tpkgInFileFound.setStateId(2);
                }
                tpkgInFileRepo.update(tpkgInFileFound);

                // The overload is chosen by the static type of ies1, so each schema version
                // reaches its own copy of the reconciliation.
                kvitirovanieIes1(tpkgInFileFound, ies1);
            } else if (isIes2v12) {
                JAXBContext context2 = null;
                Ies1v12 ies1;

                try {
                    context2 = JAXBContext.newInstance(Ies1v12.class);
                    Unmarshaller unmarshaller = context2.createUnmarshaller();
                    ies1 = (Ies1v12) unmarshaller.unmarshal(iesPath.toFile());

                    log.info("ies1 = " + ies1.toString());
                } catch (JAXBException e) {
                    log.error("Ошибка при чтении данных ИЭС1", e);
                    setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
                    return true;
                }

                tpkgInFileFound.setGuid(ies1.getGuid());
                tpkgInFileFound.setGuidTpkg(((TkData) tk.getTkDatas().get(0)).getRegistration().getOriginalTkGuid());
                tpkgInFileFound.setGuidMsg(ies1.getOesRequisites().getGuidOes());
                tpkgInFileFound.setDateCreate(ies1.getDateTimeControl());
                tpkgInFileFound.setResult(ies1.getResultControl());
                tpkgInFileFound.setReceiptTypeId(2);
                if (this.kvitovka(tpkgInFileFound)) {
                    tpkgInFileFound.setStateId(3);
                } else {
                    tpkgInFileFound.setStateId(2);
                }
                tpkgInFileRepo.update(tpkgInFileFound);

                kvitirovanieIes1(tpkgInFileFound, ies1);
            } else {
                // Reached when only the v13 validator accepted the file; it is parsed with the
                // Ies1 class.
                JAXBContext context2 = null;
                Ies1 ies1;

                try {
                    context2 = JAXBContext.newInstance(Ies1.class);
                    Unmarshaller unmarshaller = context2.createUnmarshaller();
                    ies1 = (Ies1) unmarshaller.unmarshal(iesPath.toFile());

                    log.info("ies1 = " + ies1.toString());
                } catch (JAXBException e) {
                    log.error("Ошибка при чтении данных ИЭС1", e);
                    setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
                    return true;
                }

                tpkgInFileFound.setGuid(ies1.getGuid());
                tpkgInFileFound.setGuidTpkg(((TkData) tk.getTkDatas().get(0)).getRegistration().getOriginalTkGuid());
                tpkgInFileFound.setGuidMsg(ies1.getOesRequisites().getGuidOes());
                tpkgInFileFound.setDateCreate(ies1.getDateTimeControl());
                tpkgInFileFound.setResult(ies1.getResultControl());
                tpkgInFileFound.setReceiptTypeId(2);
                if (this.kvitovka(tpkgInFileFound)) {
                    tpkgInFileFound.setStateId(3);
                } else {
                    tpkgInFileFound.setStateId(2);
                }
                tpkgInFileRepo.update(tpkgInFileFound);

                kvitirovanieIes1(tpkgInFileFound, ies1);
            }
        }
        return false;
    }

    /**
     * ИЭС2 counterpart of processIes1 with two schema versions: v11 is parsed as Ies2v11,
     * otherwise as Ies2. Failures give state 1, a copy in Broken_files and true. Success fills
     * guids, control date and result from the ОЭС data block, receipt type 3 and state 3 or 2,
     * then runs kvitirovanieIes2.
     */
    private boolean processIes2(Path fullBrokenDir, String encoding, TkVsReceipt tk, Path iesPath, TpkgInFile tpkgInFileFound) {
        // Ies2.xml validation
        boolean isIes2v11 = ReceiptUtils.validateIes2Xmlv11(iesPath.toString(),
                    Charset.forName(encoding));

        boolean isIes2v12 = ReceiptUtils.validateIes2Xmlv12(iesPath.toString(),
                    Charset.forName(encoding));

        if (!isIes2v11 && !isIes2v12) {
            log.info("Ошибка при валидации ИЭС2 по xsd.");
            setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
            return true;
        } else {
            log.info("Валидация ИЭС2 прошла успешно.");

            // The v11 flag wins when both validators accept the file.
            if (isIes2v11) {
                JAXBContext context2 = null;
                Ies2v11 ies2;

                try {
                    context2 = JAXBContext.newInstance(Ies2v11.class);
                    Unmarshaller unmarshaller = context2.createUnmarshaller();
                    ies2 = (Ies2v11) unmarshaller.unmarshal(iesPath.toFile());

                    log.info("ies2 = " + ies2.toString());
                } catch (JAXBException e) {
                    log.error("Ошибка при чтении данных ИЭС2", e);
                    setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
                    return true;
                }

                tpkgInFileFound.setGuid(ies2.getGuid());
                tpkgInFileFound.setGuidTpkg(((TkData) tk.getTkDatas().get(0)).getRegistration().getOriginalTkGuid());
                tpkgInFileFound.setGuidMsg(ies2.getOesRequisites().getGuidOes());
                tpkgInFileFound.setDateCreate(ies2.getOesData().getDateTimeControl());
                tpkgInFileFound.setResult(ies2.getOesData().getResultControl());
                tpkgInFileFound.setReceiptTypeId(3);
                if (this.kvitovka(tpkgInFileFound)) {
                    tpkgInFileFound.setStateId(3);
                } else {
                    tpkgInFileFound.setStateId(2);
                }
                tpkgInFileRepo.update(tpkgInFileFound);

                kvitirovanieIes2(ies2);
            } else {
                JAXBContext context2 = null;
                Ies2 ies2;

                try {
                    context2 = JAXBContext.newInstance(Ies2.class);
                    Unmarshaller unmarshaller = context2.createUnmarshaller();
                    ies2 = (Ies2) unmarshaller.unmarshal(iesPath.toFile());

                    log.info("ies2 = " + ies2.toString());
                } catch (JAXBException e) {
                    log.error("Ошибка при чтении данных ИЭС2", e);
                    setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
                    return true;
                }

                tpkgInFileFound.setGuid(ies2.getGuid());
                tpkgInFileFound.setGuidTpkg(((TkData) tk.getTkDatas().get(0)).getRegistration().getOriginalTkGuid());
                tpkgInFileFound.setGuidMsg(ies2.getOesRequisites().getGuidOes());
                tpkgInFileFound.setDateCreate(ies2.getOesData().getDateTimeControl());
                tpkgInFileFound.setResult(ies2.getOesData().getResultControl());
                tpkgInFileFound.setReceiptTypeId(3);
                if (this.kvitovka(tpkgInFileFound)) {
                    tpkgInFileFound.setStateId(3);
                } else {
                    tpkgInFileFound.setStateId(2);
                }
                tpkgInFileRepo.update(tpkgInFileFound);

                kvitirovanieIes2(ies2);
            }
        }
        return false;
    }

    /**
     * True only when at least one outgoing message file carries the receipt's message guid and an
     * outgoing package with the receipt's ТК guid exists; the callers turn this into file state 3
     * or 2.
     */
    private boolean kvitovka(TpkgInFile tpkgInFile) {
        List<TpkgOutFile> oeses = tpkgOutFileRepo.findByGuid(tpkgInFile.getGuidMsg());
        TpkgOut originalTk = tpkgOutRepo.findByGuidTpkg(tpkgInFile.getGuidTpkg());

        return !oeses.isEmpty() && originalTk != null;
    }

    /**
     * Reconciles an ИЭС1 parsed with the Ies1 class. It stops for the repeated-ОЭС text, or when
     * the original ТК is unknown. In a package group it collects matching ОЭС from every ТК of the
     * group and stops when another ИЭС1 for the same message has a later control date, so only the
     * latest one sets states. Without a group, ОЭС are found by ТК guid and message guid, and none
     * found means stop. Control code "0" gives ОЭС state 5 and ТК state 3; any other code gives 6
     * and 4.
     */
    private void kvitirovanieIes1(TpkgInFile loadedIes1, Ies1 ies1) {
        log.info("Квитирование ИЭС1: " + ies1.toString());

        // contains, so any result text that includes the repeated-ОЭС phrase ends the
        // reconciliation.
        if (loadedIes1.getResult().contains("Регистрация ОЭС: повторный идентификатор ОЭС")) {
            return;
        }

        log.info("Guid исходного ТК = " + loadedIes1.getGuidTpkg());
        TpkgOut originalTk = tpkgOutRepo.findByGuidTpkg(loadedIes1.getGuidTpkg());
        if (originalTk == null) {
            return;
        }
        log.info("Информация об исходном ТК: " + originalTk.toString());

        String guidPkg = originalTk.getGuidPkg();
        List<TpkgOutFile> rightOeses = new ArrayList<>();

        // Если в ТК есть guid связанного пакета, то ищем по нему другие ТК и уже в них происходит поиск ОЭС
        // иначе по guid ТК и guidОЭС ищем подходящий ОЭС
        if (!StringUtils.isEmpty(guidPkg)) {
            // Список ТК с таким же guidPkg
            List<TpkgOut> conjugateTks = tpkgOutRepo.findByGuidPkg(guidPkg);

            // Список ОЭС, которые подходят по guid
            for (TpkgOut conjugateTk : conjugateTks) {
                List<TpkgOutFile> tt = tpkgOutFileRepo.findByTpkgOutId(conjugateTk.getId());
                tt.stream()
                        .filter(tp -> tp.getGuid() != null && tp.getGuid().equals(loadedIes1.getGuidMsg()))
                        .forEach(rightOeses::add);
            }

            // Список ИЭС1, которые подходят по guid
            List<TpkgInFile> rightIeses = new ArrayList<>();
            for (TpkgOut conjugateTk : conjugateTks) {
                List<TpkgInFile> ies1s = tpkgInFileRepo.findByGuidTpkg(conjugateTk.getGuidTpkg());
                ies1s.stream()
                        .filter(ies -> ies.getGuidMsg().equals(loadedIes1.getGuidMsg()))
                        .forEach(rightIeses::add);
            }

            // Отфильтруем из вышележащего списка те, у которых поле "Дата/время контроля" больше текущего
            List<TpkgInFile> dateCreateGreater = new ArrayList<>();
            // isAfter is strict: the loaded ИЭС1 is itself in the list but never counts as later,
            // and an equal control date does not block. Example: control times t1 < t2 < t3 exist
            // and the t2 receipt is loaded, so the t3 receipt counts as later and nothing changes.
            rightIeses.stream()
                    .filter(ies -> ies.getDateCreate().isAfter(loadedIes1.getDateCreate()))
                    .forEach(dateCreateGreater::add);

            // Оставляем только самый позднийй ИЭС1
            if (!dateCreateGreater.isEmpty()) {
                return;
            }
        } else {
            List<TpkgOutFile> tpkgOutFileList = tpkgOutFileRepo.findByGuidTpkgAndGuid(originalTk.getGuidTpkg(), loadedIes1.getGuidMsg());

            if (tpkgOutFileList == null || tpkgOutFileList.isEmpty()) {
                return;
            }

            rightOeses.addAll(tpkgOutFileList);
        }

        log.info("Список связанных ОЭС:");
        log.info(rightOeses.toString());

        // In the group branch the ОЭС list can still be empty, which leaves every state unchanged;
        // originalTk is already known to be non-null here.
        if(!rightOeses.isEmpty() && originalTk != null) {
            log.info("ИЭС1 КодРезКонтроля = " + ies1.getResultCodeControl());
            // Example: code "0" sets every listed ОЭС to 5 and the ТК to 3; code "3" sets them to
            // 6 and 4.
            if (ies1.getResultCodeControl().equals("0")) {
                // Этап - Принят системой УЦ
                for (TpkgOutFile oes : rightOeses) {
                    oes.setStateId(5);
                    tpkgOutFileRepo.update(oes);
                }
                originalTk.setStateId(3);
            } else {
                // Этап - Отвергнут системой УЦ(error)
                for (TpkgOutFile oes : rightOeses) {
                    oes.setStateId(6);
                    tpkgOutFileRepo.update(oes);
                }
                originalTk.setStateId(4);
            }
            tpkgOutRepo.update(originalTk);
        }
    }

    /**
     * Repeats the Ies1 overload step for step for the Ies1v11 class; a change to the
     * reconciliation rule has to be made in all three ИЭС1 overloads.
     */
    private void kvitirovanieIes1(TpkgInFile loadedIes1, Ies1v11 ies1) {
        log.info("Квитирование ИЭС1: " + ies1.toString());

        if (loadedIes1.getResult().contains("Регистрация ОЭС: повторный идентификатор ОЭС")) {
            return;
        }

        log.info("Guid исходного ТК = " + loadedIes1.getGuidTpkg());
        TpkgOut originalTk = tpkgOutRepo.findByGuidTpkg(loadedIes1.getGuidTpkg());
        if (originalTk == null) {
            return;
        }
        log.info("Информация об исходном ТК: " + originalTk.toString());

        String guidPkg = originalTk.getGuidPkg();
        List<TpkgOutFile> rightOeses = new ArrayList<>();

        // Если в ТК есть guid связанного пакета, то ищем по нему другие ТК и уже в них происходит поиск ОЭС
        // иначе по guid ТК и guidОЭС ищем подходящий ОЭС
        if (!StringUtils.isEmpty(guidPkg)) {
            // Список ТК с таким же guidPkg
            List<TpkgOut> conjugateTks = tpkgOutRepo.findByGuidPkg(guidPkg);

            // Список ОЭС, которые подходят по guid
            for (TpkgOut conjugateTk : conjugateTks) {
                List<TpkgOutFile> tt = tpkgOutFileRepo.findByTpkgOutId(conjugateTk.getId());
                tt.stream()
                        .filter(tp -> tp.getGuid() != null && tp.getGuid().equals(loadedIes1.getGuidMsg()))
                        .forEach(rightOeses::add);
            }

            // Список ИЭС1, которые подходят по guid
            List<TpkgInFile> rightIeses = new ArrayList<>();
            for (TpkgOut conjugateTk : conjugateTks) {
                List<TpkgInFile> ies1s = tpkgInFileRepo.findByGuidTpkg(conjugateTk.getGuidTpkg());
                ies1s.stream()
                        .filter(ies -> ies.getGuidMsg().equals(loadedIes1.getGuidMsg()))
                        .forEach(rightIeses::add);
            }

            // Отфильтруем из вышележащего списка те, у которых поле "Дата/время контроля" больше текущего
            List<TpkgInFile> dateCreateGreater = new ArrayList<>();
            rightIeses.stream()
                    .filter(ies -> ies.getDateCreate().isAfter(loadedIes1.getDateCreate()))
                    .forEach(dateCreateGreater::add);

            // Оставляем только самый позднийй ИЭС1
            if (!dateCreateGreater.isEmpty()) {
                return;
            }
        } else {
            List<TpkgOutFile> tpkgOutFileList = tpkgOutFileRepo.findByGuidTpkgAndGuid(originalTk.getGuidTpkg(), loadedIes1.getGuidMsg());

            if (tpkgOutFileList == null || tpkgOutFileList.isEmpty()) {
                return;
            }

            rightOeses.addAll(tpkgOutFileList);
        }

        log.info("Список связанных ОЭС:");
        log.info(rightOeses.toString());

        if(!rightOeses.isEmpty() && originalTk != null) {
            log.info("ИЭС1 КодРезКонтроля = " + ies1.getResultCodeControl());
            if (ies1.getResultCodeControl().equals("0")) {
                // Этап - Принят системой УЦ
                for (TpkgOutFile oes : rightOeses) {
                    oes.setStateId(5);
                    tpkgOutFileRepo.update(oes);
                }
                originalTk.setStateId(3);
            } else {
                // Этап - Отвергнут системой УЦ(error)
                for (TpkgOutFile oes : rightOeses) {
                    oes.setStateId(6);
                    tpkgOutFileRepo.update(oes);
                }
                originalTk.setStateId(4);
            }
            tpkgOutRepo.update(originalTk);
        }
    }

    /**
     * Third copy of the same ИЭС1 reconciliation, for the Ies1v12 class, with the same early
     * returns, latest-date rule and state values 5/3 and 6/4.
     */
    private void kvitirovanieIes1(TpkgInFile loadedIes1, Ies1v12 ies1) {
        log.info("Квитирование ИЭС1: " + ies1.toString());
//        Если в результате загрузки ИЭС1 – «Повторный идентификатор ОЭС»
        if (loadedIes1.getResult().contains("Регистрация ОЭС: повторный идентификатор ОЭС"))
            return;

        log.info("Guid исходного ТК = " + loadedIes1.getGuidTpkg());
//        Определить исходный пакет и сопряженные ОЭС, на которые получен ИЭС1
        TpkgOut originalTk = tpkgOutRepo.findByGuidTpkg(loadedIes1.getGuidTpkg());
        if (originalTk == null) return;
        log.info("Информация об исходном ТК: " + originalTk.toString());
        String guidPkg = originalTk.getGuidPkg();
        List<TpkgOutFile> rightOeses = new ArrayList<>();
        if (!StringUtils.isEmpty(guidPkg)) {
            List<TpkgOut> conjugateTks = tpkgOutRepo.findByGuidPkg(guidPkg);
            for (var conjugateTk : conjugateTks) {
                List<TpkgOutFile> tt = tpkgOutFileRepo.findByTpkgOutId(conjugateTk.getId());
                tt.stream()
                        .filter(tp -> tp.getGuid() != null && tp.getGuid().equals(loadedIes1.getGuidMsg()))
                        .forEach(rightOeses::add);
            }
            List<TpkgInFile> rightIeses = new ArrayList<>();
            for (var conjugateTk : conjugateTks) {
                List<TpkgInFile> ies1s = tpkgInFileRepo.findByGuidTpkg(conjugateTk.getGuidTpkg());
                ies1s.stream()
                        .filter(ies -> ies.getGuidMsg().equals(loadedIes1.getGuidMsg()))
                        .forEach(rightIeses::add);
            }

//Если в ИС есть более новый ИЭС1 с таким же GUID (по дате создания)
            List<TpkgInFile> dateCreateGreater = new ArrayList<>();
            rightIeses.stream()
                    .filter(ies -> ies.getDateCreate().isAfter(loadedIes1.getDateCreate()))
                    .forEach(dateCreateGreater::add);
            // A later control date on another ИЭС1 for the same message ends the method before any
            // state is written.
            if (!dateCreateGreater.isEmpty()) return;


        } else {
            List<TpkgOutFile> tpkgOutFileList = tpkgOutFileRepo.findByGuidTpkgAndGuid(originalTk.getGuidTpkg(), loadedIes1.getGuidMsg());
            if (tpkgOutFileList == null || tpkgOutFileList.isEmpty())
                return;
            rightOeses.addAll(tpkgOutFileList);
        }
        log.info("Список связанных ОЭС:");
        log.info(rightOeses.toString());
        if (!rightOeses.isEmpty() && originalTk != null) {
            log.info("ИЭС1 КодРезконтроля = " + ies1.getResultCodeControl());
            if (ies1.getResultCodeControl().equals("0")) {
                for (var oes : rightOeses) {
                    oes.setStateId(5);
                    tpkgOutFileRepo.update(oes);
                }
                originalTk.setStateId(3);
            } else {
                for (var oes : rightOeses) {
                    oes.setStateId(6);
                    tpkgOutFileRepo.update(oes);
                }
                originalTk.setStateId(4);
            }
            tpkgOutRepo.update(originalTk);
        }
    }

    /**
     * Sets the state of every outgoing message file carrying the ИЭС2 message guid from the
     * control code: "0" gives 7, "2" or "4" gives 8, "1" or "3" gives 9. Example: code "4" sets 8.
     * Any other code leaves the state as it was but still calls update. Unlike ИЭС1, neither the
     * ТК state nor later receipts are considered.
     */
    private void kvitirovanieIes2(Ies2 ies2) {
        List<TpkgOutFile> oeses = tpkgOutFileRepo.findByGuid(ies2.getOesRequisites().getGuidOes());
        for (TpkgOutFile oes : oeses) {
            if (oes != null) {
                String ies2Result = ies2.getOesData().getCodeResultControl();
                switch (ies2Result) {
                    case "0" -> oes.setStateId(7);
                    case "2", "4" -> oes.setStateId(8);
                    case "1", "3" -> oes.setStateId(9);
                }
                tpkgOutFileRepo.update(oes);
            }
        }
    }

    /**
     * Same mapping for the Ies2v11 class; both ИЭС2 overloads must be kept in step.
     */
    private void kvitirovanieIes2(Ies2v11 ies2) {
        List<TpkgOutFile> oeses = tpkgOutFileRepo.findByGuid(ies2.getOesRequisites().getGuidOes());
        for (var oes : oeses) {
            if (oes != null) {
                String ies2Result = ies2.getOesData().getCodeResultControl();
                switch (ies2Result) {
                    case "0" -> oes.setStateId(7);
                    case "2", "4" -> oes.setStateId(8);
                    case "1", "3" -> oes.setStateId(9);
                }
                tpkgOutFileRepo.update(oes);
            }
        }
    }

    /**
     * Records a ТК that failed schema validation: a new package of type 2 with state 1, processing
     * error 1, receive method 1 and the broken folder, plus a file record with the ТК name, then
     * copies the ТК to Broken_files. The stored name makes later repeat checks skip the file.
     */
    private void setTkValidationErrorStateAndSaveFile(String tkFile, String brokenDirFull, String brokenDirRelated) {
        String tkFileName = Paths.get(tkFile).getFileName().toString();
        TpkgIn tpkgInError = TpkgIn.builder()
                .fileName(tkFileName)
                .receiveMethodId(1)
                .dateReceive(LocalDateTime.now())
                .typeId(2)
                .stateId(1)
                .procErrId(1)
                .dirName(brokenDirRelated)
                .build();
        int tpktInId = tpkgInRepo.insert(tpkgInError);
        TpkgInFile tpkgInFile = TpkgInFile.builder().tpkgId(tpktInId).fileName(tkFileName).build();
        tpkgInFileRepo.insert(tpkgInFile);
        try {
            Files.copy(Path.of(tkFile), Path.of(brokenDirFull, tkFileName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при копировании файла " + tkFile + " в директорию " + brokenDirFull, e);
        }
    }

    /**
     * A ТК is accepted when the task name is ОтчетностьКО, the encoding is Нет, GZIP or Сигнатура,
     * and the content is ИЭС1 or ИЭС2, all ignoring case. Only the first data block is examined.
     * Example: task "ОтчетностьКО", encoding "gzip", content "иэс2" passes.
     */
    public static boolean isSuitableTransportPackage(TkVsReceipt tk) {
        log.info("Проверка: 1) ИмяЗадачи=ОтчетностьКО, 2) Содержит=ИЭС1/ИЭС2, 3) ШифрованиеЭС=Нет/GZIP/Сигнатура");
        Emessage emessage = tk.getTkDatas().get(0).getEmessage();
        return tk.getTaskName().equalsIgnoreCase("ОтчетностьКО") &&
                (emessage.getEncryption().equalsIgnoreCase("Нет") ||
                        emessage.getEncryption().equalsIgnoreCase("GZIP") ||
                        emessage.getEncryption().equalsIgnoreCase("Сигнатура")) &&
                (emessage.getContains().equalsIgnoreCase("ИЭС1") || emessage.getContains().equalsIgnoreCase("ИЭС2"));
    }

    /**
     * Marks the package with state 1 and processing error 2, saves it together with whatever
     * directory the caller set just before, and copies the original ТК to the broken folder; a
     * copy error is only logged.
     */
    private void saveBase64DecodeErrorState(TpkgIn tpkgInFound, String tkFile, String brokenDir) {
        tpkgInFound.setStateId(1);
        tpkgInFound.setProcErrId(2);
        tpkgInRepo.update(tpkgInFound);
        try {
            Files.copy(Path.of(tkFile), Path.of(brokenDir, Paths.get(tkFile).getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при копировании файла " + tkFile + " в директорию " + brokenDir, e);
        }
    }

    /**
     * Canonicalizes the XML and then verifies the signature file against it; both calls run even
     * when canonicalization fails. The result is true only when both return code 0, and the
     * verification result is logged only on failure.
     */
    private boolean checkSignature(String xml, String authCode, boolean isDaemon) {
        Result canonicalizationResult = skziClientV2.canonicalize(xml);
        log.info("Результат каноникализации xml");
        log.info(canonicalizationResult.toString());
        Result checkCaResult = skziClientV2.checkSig(xml, authCode, isDaemon);
        log.info("Результат проверки кода аутентификации xml");
        if (checkCaResult.getResultCode() != 0)
            log.info(checkCaResult.toString());
        return canonicalizationResult.getResultCode() == 0 && checkCaResult.getResultCode() == 0;
    }

    /**
     * Signature failure for a ТК: state 2 and task 2 are saved, with the directory the caller set,
     * and the original is copied to the broken folder.
     */
    private void setSkziErrorState(TpkgIn tpkgInFound, Path tkFile, Path brokenDirFull) {
        tpkgInFound.setStateId(2);
        tpkgInFound.setTaskId(2);
        tpkgInRepo.update(tpkgInFound);
        try {
            Files.copy(tkFile, Path.of(brokenDirFull.toString(), tkFile.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при копировании файла " + tkFile + " в директорию " + brokenDirFull, e);
        }
    }

    /**
     * Marks the ИЭС file record with state 1 and copies the extracted ИЭС from the temporary
     * directory into the broken folder. The package record keeps the state and directory it was
     * given before the ИЭС was checked.
     */
    private void setIesValidationErrorStateAndSaveFiles(TpkgInFile tpkgInFileFound, String iesFile, String brokenFilesDirestory) {
        tpkgInFileFound.setStateId(1);
        tpkgInFileRepo.update(tpkgInFileFound);
        try {
            Files.copy(Paths.get(iesFile), Path.of(brokenFilesDirestory, Paths.get(iesFile).getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при копировании файла " + iesFile + " в директорию " + brokenFilesDirestory, e);
        }
    }

    /**
     * Passes all filters and paging values straight to the repository and returns its data with
     * code 0 inside a logged action.
     */
    @Override
    public Result getTransportPackageIn(String name, LocalDateTime[] dateReceive, Integer[] tasks, Integer[] receiveMethods, Integer[] types, Integer[] states, Integer pageIndex, Integer pageSize) {
        //Операция "Получение списка входящих пакетов"
        long operId = loggerApiService.beginAction(ShellAction.SHL_GET_LIST_IN_TPKG.id(), ShellAction.getExtName(), ShellAction.getVersion());
        Object data = tpkgInRepo.findByParams(name, dateReceive, tasks, receiveMethods, types, states, pageIndex, pageSize);
        loggerApiService.endAction(operId, "Список входящих упаковок успешно получен.", ActionStates.EXECUTED.Id());
        return new Result(0, "", data);
    }

    /**
     * Count for the same filters without paging, for the paging controls that pair with
     * getTransportPackageIn.
     */
    @Override
    public Result getTransportPackageInCount(String name, LocalDateTime[] dateReceive, Integer[] tasks, Integer[] receiveMethods, Integer[] types, Integer[] states
    ) {
        return new Result(0, "", tpkgInRepo.findByParamsCount(name, dateReceive, tasks, receiveMethods, types, states));
    }



    /**
     * Deletes each package: first the stored files of its file records, then the package's own
     * file, then the database rows. The first exception stops the whole call with code 1. Example:
     * ids 5, 6, 7 with a failure on 6: package 5 is fully removed, package 6 keeps its rows, and 7
     * is untouched.
     */
    @Override
    public Result deleteTransportPackageIn(Collection<Integer> ids) {
        long operId = loggerApiService.beginAction(ShellAction.SHL_DEL_IN_TPKG.id(),
                ShellAction.getExtName(), ShellAction.getVersion());
        for (Integer id : ids) {
            TpkgIn tpkgIn = tpkgInRepo.findById(id);
            List<TpkgInFile> tpkgInFiles = tpkgInFileRepo.findByTpkgInId(id);
            try {
                for (TpkgInFile tpkgInFile : tpkgInFiles) {
                    // A file is removed only when the package exists and both its directory and
                    // the file name are known; otherwise a warning is logged and the rows are
                    // still deleted later.
                    if (tpkgIn != null && tpkgIn.getDirName() != null &&
                            tpkgInFile.getFileName() != null) {
                        if (tpkgIn.getTypeId().intValue() == 3) {
                            // For type 3, a storage folder named "dir" is removed together with its parent
                            Path pathOfIK = Path.of(profileService.getStoragePath().toString(),
                                    tpkgIn.getDirName());
                            // For type 3, when the stored directory ends in a folder named dir,
                            // its parent is removed with everything in it. Example: a directory
                            // a/b/dir deletes storage/a/b; repeated iterations meet a directory
                            // that is already gone.
                            if (pathOfIK.getFileName().equals(Paths.get("dir"))) {
                                FileUtils.deleteDirectory(pathOfIK.getParent().toFile());
                            } else {
                                Files.deleteIfExists(Path.of(profileService.getStoragePath().toString(),
                                        tpkgIn.getDirName(), tpkgInFile.getFileName()));
                            }
                        } else {
                            Files.deleteIfExists(Path.of(profileService.getStoragePath().toString(),
                                    tpkgIn.getDirName(), tpkgInFile.getFileName()));
                        }
                    } else {
                        log.warn("При удалении файла входящего транспортного пакета: " +
                                "директория хранения или файл входящего пакета не заданы в БД");
                    }
                }
                if (tpkgIn != null && tpkgIn.getDirName() != null &&
                        tpkgIn.getFileName() != null) {
                    Files.deleteIfExists(Path.of(profileService.getStoragePath().toString(),
                            tpkgIn.getDirName(), tpkgIn.getFileName()));
                } else {
                    log.warn("При удалении входящего транспортного пакета: " +
                            "директория или файл входящего пакета не заданы в БД");
                }
            } catch (Exception e) {
                log.error(e.toString());
                loggerApiService.logEvent(operId, this.getClass().getName(),
                        "Ошибка при удалении " + tpkgIn.getFileName() + ":" + e.getLocalizedMessage(),
                        EventStates.ACTION_ERROR.Id());
                loggerApiService.endAction(operId, "Ошибка при удалении " + tpkgIn.getFileName(),
                        ActionStates.ACTION_ERROR.Id());
                return new Result(1,
                        "Ошибка при удалении " + tpkgIn.getFileName() + " :" + e.getLocalizedMessage());
            }
            // Rows are deleted only after all file deletions for this id succeeded.
            tpkgInFileRepo.deleteByTpkgInId(id);
            tpkgInRepo.deleteById(id);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Удаление данных из репозитрия (БД)",
                    EventStates.EXECUTED.Id());
        }
        loggerApiService.endAction(operId, "Входящий транспортный пакет успешно удален.",
                ActionStates.EXECUTED.Id());
        return new Result(0);
    }

    /**
     * Paged list of file records belonging to one incoming package.
     */
    @Override
    public Result getTransportPackageInFiles(Integer tpkgId, Integer pageIndex, Integer pageSize) {
        return new Result(0, "", tpkgInFileRepo.findDtoByTpkgInId(tpkgId, pageIndex, pageSize));
    }

    /**
     * Number of file records belonging to one incoming package.
     */
    @Override
    public Result getTransportPackageInFilesCount(Integer tpkgId) {
        return new Result(0, "", tpkgInFileRepo.findByTpkgInIdCount(tpkgId));
    }

    /**
     * Opens a stored receipt with the desktop application of the machine running this service.
     * Missing records and a missing file give code 1; errors from the desktop call, including an
     * environment without desktop support, are caught and returned as code 1.
     */
    @Override
    public Result openFile(Integer tpkgInFileId) {
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        if (tpkgInFile == null) {
            return new Result(1, "Не удалось открыть файл. В реестре (БД) не найден файл.");
        }
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        if (tpkgIn == null) {
            return new Result(1, "Не удалось открыть файл. В реестре (БД) не найден входящий пакет.");
        }
        try {
            Path filePath = Path.of(profileService.getStoragePath().toString(), tpkgIn.getDirName(),
                    tpkgInFile.getFileName());
            if (!filePath.toFile().exists()) {
                log.warn("File: {} not exist in file system.",filePath.toString());
                return new Result(1, "Ошибка при открытии файла. Файл отсутствует на диске:" + filePath.toString());
            }
            log.info("openFile: {}", filePath.toString());
            // Desktop.open hands the file to the operating system, so this only works where the
            // service runs with a desktop session.
            Desktop.getDesktop().open(filePath.toFile());
        } catch (Exception e) {
            log.error(e.toString());
            return new Result(1,
                    "Ошибка при открытии файла. " + e.getLocalizedMessage());
        }
        return new Result(0, "Файл успешно открыт.");
    }

    /**
     * Returns the stored file to a browser as XML. A missing file record or package gives 404; the
     * existence of the file itself is left to MyFileUtils.
     */
    @Override
    public ResponseEntity<Object> openFileNet(Integer tpkgInFileId) {
        log.info("Просмотр файла квитации в браузере в отдельной вкладке.");
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        if (tpkgInFile == null) {
            log.info("Не найден соответствующий файл для id = " + tpkgInFileId);
            return ResponseEntity.notFound().build();
        }
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        if (tpkgIn == null) {
            log.info("Не найден соответствующий входящий пакет для id = " + tpkgInFileId);
            return ResponseEntity.notFound().build();
        }
        return MyFileUtils.getFileResponseEntity(Path.of(profileService.getStoragePath().toString(),
                        tpkgIn.getDirName(), tpkgInFile.getFileName()),
                MediaType.APPLICATION_XML);
    }

    /**
     * Copies the stored files into targetPath under their stored names, overwriting existing ones.
     * Two records sharing a file name end up as one file, the later copy winning. A missing record
     * stops the loop with code 1 and leaves earlier copies in place; any IOException gives code 1.
     */
    @Override
    public Result downloadFiles(List<Integer> ids, String targetPath) {
        try {
            for (int id : ids) {
                TpkgInFile tpkgInFile = tpkgInFileRepo.findById(id);
                if (tpkgInFile == null) {
                    return new Result(1, "Не найден соответствующий файл для id = " + id);
                }
                TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
                if (tpkgIn == null) {
                    return new Result(1, "Не найден соответствующий входящий пакет.");
                }
                Files.copy(Path.of(profileService.getStoragePath().toString(), tpkgIn.getDirName(), tpkgInFile.getFileName()),
                        Path.of(targetPath, tpkgInFile.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            log.error(e.toString());
            return new Result(1, "Ошибка скачивания файла");
        }
        return new Result(0, "Файлы выгружены успешно.");
    }

    /**
     * Builds the full path list before answering, so a single unknown id gives 404 and no file is
     * returned.
     */
    @Override
    public ResponseEntity<Object> downloadFilesNet(List<Integer> ids) {
        List<Path> fileList = new ArrayList<>();
        for (int id : ids) {
            TpkgInFile tpkgInFile = tpkgInFileRepo.findById(id);
            if (tpkgInFile == null) {
                return ResponseEntity.notFound().build();
            }
            TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
            if (tpkgIn == null) {
                return ResponseEntity.notFound().build();
            }
            fileList.add(Path.of(profileService.getStoragePath().toString(),
                    tpkgIn.getDirName(), tpkgInFile.getFileName()));
        }
        return MyFileUtils.getMultiFiles(fileList);
    }

    /**
     * Returns the package files themselves, taken from the package records, rather than the
     * receipt files listed under them.
     */
    @Override
    public ResponseEntity<Object> downloadInPackages(List<Integer> ids) {
        List<Path> fileList = new ArrayList<>();
        for (int id : ids) {
            TpkgIn tpkgIn = tpkgInRepo.findById(id);
            if (tpkgIn == null) {
                return ResponseEntity.notFound().build();
            }
            fileList.add(Path.of(profileService.getStoragePath().toString(),
                    tpkgIn.getDirName(), tpkgIn.getFileName()));
        }
        return MyFileUtils.getMultiFiles(fileList);
    }

    /**
     * Lookup lists for filter controls, returned as stored with code 0.
     */
    @Override
    public Result getPackageTasks() {
        return new Result(0, "", tpkgTaskRepo.findAll());
    }

    @Override
    public Result getPackageTypes() {
        return new Result(0, "", tpkgInTypeRepo.findAll());
    }

    @Override
    public Result getReceiveMethods() {
        return new Result(0, "", tpkgInReceiveMethodRepo.findAll());
    }

    @Override
    public Result getPackageStates() {
        return new Result(0, "", tpkgInStateRepo.findAll());
    }
}
