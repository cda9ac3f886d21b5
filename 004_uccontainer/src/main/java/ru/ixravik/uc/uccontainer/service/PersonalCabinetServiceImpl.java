/*
 * Exchanges messages with the personal cabinet (ЛК) web service through an Engine HTTP client, or
 * through a Fasp client for uploads when Aspera is enabled. Incoming messages are listed page by
 * page, filtered against TPKG_IN, downloaded as zip archives into a random temp directory, moved
 * into storage and recorded as TPKG_IN rows, or handed to the FOIV handler. Outgoing TpkgOut
 * archives are validated, checked against the cabinet by their stored guid, uploaded and sent, and
 * then they and their files are marked sent and notifications are raised. Connection settings come
 * from common properties on DeltaDaemon threads and from the profile DB on other threads. Two
 * mutable fields remember credentials that were rejected, so later attempts with the same pair
 * fail without contacting the cabinet.
 */
package ru.ixravik.uc.uccontainer.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.AuthenticationException;
import ru.ixravik.uc.uccontainer.exception.CryptoCPException;
import ru.ixravik.uc.uccontainer.exception.FaspException;
import ru.ixravik.uc.uccontainer.exception.GetLkMessagesException;
import ru.ixravik.uc.uccontainer.exception.GetReceiptFileException;
import ru.ixravik.uc.uccontainer.exception.PersonalCabinetException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.exception.ProfileException;
import ru.ixravik.uc.uccontainer.exception.UnzipException;
import ru.ixravik.uc.uccontainer.model.LkMessage;
import ru.ixravik.uc.uccontainer.model.db.DispatchMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.ReceiveMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgInApiDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.CabinetDto;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.foiv.IncomeFoivTAService;
import ru.ixravik.uc.uccontainer.service.lk.CryptoCP;
import ru.ixravik.uc.uccontainer.service.lk.Engine;
import ru.ixravik.uc.uccontainer.service.lk.Fasp;
import ru.ixravik.uc.uccontainer.service.lk.HttpCodeRus;
import ru.ixravik.uc.uccontainer.service.lk.LkDateTime;
import ru.ixravik.uc.uccontainer.service.lk.LkFile;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.receipt.ReceiptsTALKServiceImpl;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrAPIService;
import ru.ixravik.uc.uccontainer.utils.JsonStringBuilder;
import ru.ixravik.uc.uccontainer.utils.LkUtils;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.WebUtil;

@Service
public class PersonalCabinetServiceImpl implements PersonalCabinetService {

    private static final Logger log = LoggerFactory.getLogger(PersonalCabinetServiceImpl.class);
    private static final String EXTENSION_ARCH = ".zip";
    /**
     * Page size the cabinet returns when more pages may follow: a page with fewer messages than
     * this ends paging in getMessages.
     */
    private static final int MAX_MESSAGES_IN_PAGE=100;
    /**
     * Formats date bounds to whole seconds with no zone or offset before they are sent as string
     * filters, so a ZonedDateTime loses its zone and keeps only its wall-clock fields.
     */
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Used both as the warning log text and as the exception message when credentials that already
     * failed are tried again.
     */
    private final static String tryRepeatFailAutorization = "Повторная аутентификация некорректной пары логин/пароль ЛК.\n\r" +
            "Проверьте настройки приложения";
    /**
     * Base64 of "login:password" that last produced a rejected-credentials result on a DeltaDaemon
     * thread; null once a page is read successfully. It is a plain field shared by every caller of
     * this singleton service.
     */
    private String failedDaemonAuthorizationString;
    /**
     * Same marker as the daemon one, but for non-daemon threads, so a bad interactive pair does
     * not block the daemon and a bad daemon pair does not block interactive users.
     */
    private String failedAuthorizationString;
    private final ConfigProperties configProperties;
    private final CommonPropertiesService commonProperties;
    private final ProfileDBService profileDBService;
    private final LoggerAPIService loggerAPIService;
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final TpkgInRepo tpkgInRepo;
    private final AppSettingsService appSettingsService;
    private final ReportReestrAPIService reportReestrAPIService;
    private final ReceiptsTALKServiceImpl receiptsTALKService;
    private final DeltaSecurityService deltaSecurityService;
    private final MassMailNotificationService massMailNotificationService;
    private final IncomeFoivTAService incomeFoivTAService;
    private final ru.ixravik.uc.uccontainer.service.tpkg.PrepareTaLkService prepareTaLkService;

    @Override
    public Result getStatuses() {
        // Builds a JSON array with one object per Status constant: "Status" is the lowercased
        // constant name (DRAFT gives "draft"), and "Name" and "Description" are the enum's label
        // fields.
        JsonStringBuilder sb = new JsonStringBuilder(2048);
        sb.beginArray();
        for(Status status: Status.values()) {
            sb.begin();
            sb.append("Status", status.toString().toLowerCase());
            sb.append("Name", status.getName());
            sb.append("Description", status.getDescription());
            sb.end();
        }
        // Code 0 means success, and the JSON text is carried in the data slot rather than the
        // message.
        return new Result(0, null, sb.endArray().toString());

    }
    @Override
    public Result sendMessage(TpkgOut tpkgOut, String title, File file, String lkEpvvConnectionParamsName) {
        // Chooses the transport per package. Both branches turn a PersonalCabinetException into a
        // code 1 Result instead of throwing. The Aspera branch builds its Fasp and Engine from the
        // default cabinet settings, and only the HTTP branch passes the connection name on.
        if (isUseAspera(tpkgOut))
            try {
                return sendViaAsperaMessage(tpkgOut, title, new LkFile(file,"Aspera"));
            } catch (PersonalCabinetException e) {
                log.error(e.getMessage());
                return new Result(1, "Ошибка передачи сообщения в ЛК: " + e.getMessage());
            }
        else {
            try {
                // The private overload accepts many files, so the single archive is wrapped in a
                // one-element list.
                List<LkFile> lkFiles = new ArrayList<>();
                lkFiles.add(new LkFile(file));
                return sendMessage(tpkgOut, title, lkFiles, lkEpvvConnectionParamsName);
            } catch (PersonalCabinetException e) {
                log.error(e.getMessage());
                return new Result(1, "ошибка передачи сообщения в ЛК: " + e.getMessage());
            }
        }
    }

    /**
     * Returns false when the Aspera setting or the package route is empty. The value "yes"
     * (trimmed, any case) enables Aspera for every route. Otherwise the route must occur as a
     * case-insensitive substring of the setting: with setting "r1,r2", route "R2" gives true and
     * route "r3" gives false.
     */
    private boolean isUseAspera(TpkgOut tpkgOut){
        if (configProperties.getLkUseAspera() == null || configProperties.getLkUseAspera().isEmpty() ||
                tpkgOut.getPcRoute() == null || tpkgOut.getPcRoute().isEmpty())
            return false;
        if (configProperties.getLkUseAspera().trim().equalsIgnoreCase("yes"))
            return true;
        else
            return (configProperties.getLkUseAspera().toLowerCase().contains(tpkgOut.getPcRoute().toLowerCase()));
    }

    /**
     * Uploads the file over FASP first, named by the package's current guid, then creates the
     * cabinet message that references it, saves the new guid and sends it. No per-file session or
     * HTTP upload is made here. Success is code 0 with {"Id": msgId} as data, and a failed HTTP
     * step returns its translated Result as is.
     */
    private Result sendViaAsperaMessage(TpkgOut tpkgOut, String title, LkFile lkFile) throws PersonalCabinetException {
        Fasp fasp = newFasp();
        try {
            fasp.sendFile(lkFile, tpkgOut.getGuidTpkg());
        } catch (FaspException e) {
            throw new PersonalCabinetException("Ошибка при выгрузке файла на сервер Aspera:" + e.getMessage());
        } catch (AuthenticationException e) {
            throw new PersonalCabinetException(
                    "Ошибка при авторизации на сервер Aspera, проверьте имя пользователя, пароль." +
                            " Используйте для проверки грфический клиент Аспера.", e);
        }
        List<LkFile> lkFiles = new ArrayList<>();
        lkFiles.add(lkFile);
        Engine engine = newEngine();
        Result result = engine.createMessage(tpkgOut.getPcRoute(), null, null, title, null, lkFiles, null);
        // A null result or any code other than 200 stops the flow before the response body is
        // parsed.
        if(result == null || result.getResultCode() != 200) {
            HttpCodeRus.translateToRusHttpCode(result);
            return result;
        }
        try {
            JSONParser jsonParser = new JSONParser();
            JSONObject jsonMessage = (JSONObject) jsonParser.parse(result.getMessage());

            String msgId = (String)jsonMessage.get("Id");
            // The guid is persisted before the send call, so the package row already points at the
            // created message even if sending then fails. sendTaLk later uses that stored guid to
            // look the message up in the cabinet.
            saveNewGuid(tpkgOut, title, msgId);

            result=engine.sendMessage(msgId);
            if(result == null || result.getResultCode() != 200) {
                HttpCodeRus.translateToRusHttpCode(result);
                return result;
            }
            // Callers such as sendTaLk parse this JSON data to read the message Id.
            String jsonId = new JsonStringBuilder().begin().append("Id", msgId).end().toString();
            return new Result(0, "Сообщение отправлено", jsonId);
        }
        catch(ParseException e) {
            throw new PersonalCabinetException("ошибка при формировании сообщения в ЛК", e);
        }
    }

    /**
     * Remove already received messages (contained in db).
     */
    @Override
    public List<LkMessage> removeRecivedMessagesByGuid(List<LkMessage> lkMessages,
                                                       LocalDateTime dateCreateFrom, LocalDateTime dateCreateTo) {
        // Filters in two passes. First, any message whose id matches, ignoring case, a TPKG_IN
        // guid created within the interval is removed from the caller's list in place. Then each
        // remaining id is checked one by one with isNewGuid. Example: the cabinet lists A, B and
        // C, A is in the interval query and B exists in the DB outside it, so the result is [C]. A
        // null or empty input is returned unchanged.
        log.debug("remove already received messages (contains in db)");
        if (lkMessages == null || lkMessages.isEmpty()) {
            log.debug("nothing to remove");
            return lkMessages;
        }
        List<LkMessage> result = new ArrayList<>();
        log.debug("remove by received in dateCreate interval");
        // All filters except the creation dates are null, so every TPKG_IN row in the interval is
        // returned, whatever its task or type.
        List<TpkgInApiDto> tpkgInApiDtoList = tpkgInRepo.findByParams(dateCreateFrom, dateCreateTo,
                null, null, null,  null, null);
        tpkgInApiDtoList.forEach(tpkgInApiDto -> {
            // Rows with a null guid never match, and removeIf changes the list the caller passed
            // in.
            lkMessages.removeIf(lkMessage1 -> (tpkgInApiDto.getGuid() != null
                    && tpkgInApiDto.getGuid().equalsIgnoreCase(lkMessage1.getId())));
        });
        log.debug("remove by guid check each message in db");
        // The second pass catches messages stored with a creation date outside the requested
        // interval, at the cost of one repository query per message.
        for (LkMessage message : lkMessages) {
            if (tpkgInRepo.isNewGuid(message.getId())) {
                log.debug("new guid for download {}",message.getId());
                result.add(message);
            }
        }
        return result;
    }

    @Override
    public Result receiveMessages(List<LkMessage> lkMessages, Integer taskId,  Integer typeId, String route,
                                  String lkEpvvConnectionParamsName) {
        log.info("Download files from LK to temp dir");
        // Collects the ids of the TPKG_IN rows inserted, in the order the messages are processed.
        List<Integer> downloadedIds = new ArrayList<>();
        for (LkMessage message : lkMessages ) {
            String id = message.getId();
                try {
                    // Each message gets its own fresh temp directory, so the whole parent
                    // directory of the zip can be moved as that message's storage directory.
                    File downloadedFile = downloadLkMessageFileZip(id, lkEpvvConnectionParamsName);
                    Path relatedDir = moveTempDirToMessageDir(downloadedFile.toPath().getParent().toFile(), message);
                    log.info("Insert data to DB (TPKG_IN)");
                    // dateReceive is the local time now. dateCreate keeps the wall-clock fields of
                    // the cabinet's zoned timestamp and is not converted to the system zone. A
                    // creation date that does not parse throws an unchecked exception, which the
                    // catch below does not handle.
                    LocalDateTime dateTimeNow = LocalDateTime.now();
                    ZonedDateTime zdt = ZonedDateTime.parse(message.getCreationDate());
                    TpkgIn tpkgIn = TpkgIn.builder()
                            .stateId(TpkgInStateEnum.RECEIVED.getId())
                            .dateReceive(dateTimeNow)
                            .receiveMethodId(ReceiveMethodEnum.MP.getId())
                            .typeId(typeId)
                            .taskId(taskId)
                            .guid(message.getId())
                            .dateCreate(zdt.toLocalDateTime())
                            .dirName(relatedDir.toString())
                            .fileName(downloadedFile.getName())
                            .build();
                    // The repository's insert returns the new id, and only non-null ids are
                    // reported back.
                    tpkgIn.setId(tpkgInRepo.insert(tpkgIn));
                    if(tpkgIn.getId() != null) {
                        downloadedIds.add(tpkgIn.getId());
                    }
                } catch(IOException | PersonalCabinetException e) {
                    log.error("Ошибка при скачивании ТА из ЛК {} :", id, e);
                    // The first failure ends the loop. Rows already inserted for earlier messages
                    // stay in the DB, and their ids are not returned.
                    return new Result(1, "Ошибка при скачивании ТА из ЛК " + id + ": " + e.getMessage());
                }
        }
        return new Result(0, "Получены сообщения из ЛК.", downloadedIds);
    }

    /**
     * Get from LK.
     * Download zip archives from LK to temp dir
     * Move files from temp dir to messages dir
     * Add messages to DB (TPKG_IN)
     *
     * @param dateCreateFrom Date from (filter by creation date)
     * @param dateCreateTo Date to (filter by creation date)
     * @param taskId the ID of the task
     * @param typeId the ID of the type
     * @param route the route
     * @return the results of the download operation
     */
    @Override
    public Result receiveFromLK(LocalDateTime dateCreateFrom, LocalDateTime dateCreateTo, Integer taskId, Integer typeId, String route, String prefix, String lkEpvvConnectionParamsName, String keyName)
            throws PluginSkziRequestException {

        // Phase 1. Get LK messages
        List<LkMessage> lkMessages;
        // A null or empty listing is code 0 with that list as data. A listing error is code 1 with
        // the exception itself as data.
        try {
            lkMessages = getMessages(route, dateCreateFrom, dateCreateTo, lkEpvvConnectionParamsName);
            log.debug("Messages in LK:{}", lkMessages);
            if (lkMessages == null || lkMessages.isEmpty()) {
                return new Result(0, "Данные не получены", lkMessages);
            }
        } catch (GetLkMessagesException e) {
            log.error("Error while get messages from LK", e);
            return new Result(1, e.getMessage(), e);
        }

        // Phase 2.  Check LK messages
        lkMessages = removeRecivedMessagesByGuid(lkMessages, dateCreateFrom, dateCreateTo);

        // FOIV packages go to a dedicated handler that also applies the prefix filter and the
        // optional zip extraction. Every other task stores the downloaded archive directly.
        if (taskId.equals(TpkgTaskEnum.FOIV.getId())) {
            return receiveFoivMessages(lkMessages, taskId, typeId, route, prefix, lkEpvvConnectionParamsName, keyName);
        } else {
            // Phase 3. Receive Messages
            return receiveMessages(lkMessages, taskId, typeId, route, lkEpvvConnectionParamsName);
        }
    }

    /**
     * Re-checks each guid with isNewGuid even though the list was already filtered, and downloads
     * only new ones. The stored zip is either the downloaded archive or, when extraction is on,
     * the FOIV zip taken out of it. Storage and row creation are done by incomeFoivTAService, and
     * only non-null returned ids are collected. The first download or unzip error returns code 1,
     * and packages processed before it stay processed.
     */
    private Result receiveFoivMessages(List<LkMessage> lkMessages, Integer taskId, Integer typeId, String route, String prefix, String lkEpvvConnectionParamsName, String keyName)
            throws PluginSkziRequestException {
        log.info("Download files from LK to temp dir");
// TA FOIV load all lkMessages, tpkgInIds - all loaded tpkg_in.ids
        List<Integer> downloadedIds = new ArrayList<>();
        for (LkMessage message : lkMessages ) {
            String guid = message.getId();
            if (tpkgInRepo.isNewGuid(guid)) {
                log.debug("new guid {} ", guid);
                try {
                    File downloadedFile = downloadLkMessageFileZip(guid, lkEpvvConnectionParamsName);
                    Path processZip = downloadedFile.toPath(); // ZIP received from LK
    // from LK zip extract ta foiv zip.
                    if (configProperties.getTaLkFoivExtract().equalsIgnoreCase("yes") ||
                            configProperties.getTaLkFoivExtract().equalsIgnoreCase("1")) {
                        processZip = LkUtils.extractTaFoivFromZip(downloadedFile);
                        log.debug("extracted TA FOIV zip from TALK zip, processZip:{}", processZip);
                    }
    // skip the file if its name doesn't start with the prefix
                    if (StringUtils.hasText(prefix) &&
                            !processZip.getFileName().toString().toLowerCase().startsWith(prefix.toLowerCase())) {
                        log.debug("FOIV prefix {} not match to file {}, tpkg {} not loaded",
                                prefix, processZip.getFileName(), message.getId());
                        continue;
                    }
                    ZonedDateTime zdt = ZonedDateTime.parse(message.getCreationDate());
     // call tpkgIn handler
                    Integer tpkgId = incomeFoivTAService.processIncomeTA(taskId, typeId, route, processZip,
                            ReceiveMethodEnum.MP, zdt.toLocalDateTime(), message.getTitle(), keyName, message);
                    if (tpkgId != null) {
                        downloadedIds.add(tpkgId);
                    }

                } catch (IOException | PersonalCabinetException e) {
                    log.error("Ошибка при скачивании ТА из ЛК {} :", guid, e);
                    return new Result(1, "Ошибка при скачивании ТА из ЛК " + guid + ": " + e.getMessage());
                } catch (UnzipException e) {
                    log.error("Ошибка ТАЛК ФОИВ {}: ", guid, e);
                    return new Result(1, "Ошибка ТАЛК ФОИВ " + guid + ": " + e.getMessage());
                }
            } else
                log.debug("foiv tpkg_in guid:{} no need download, already in db.", guid);
        }
        return new Result(0, "Получены сообщения из ЛК.", downloadedIds);
    }

    /**
     * Download zip archive file from LK into a new temp dir
     * @param msgId GUID of the message LK
     * @return zip file message from LK
     * @throws PersonalCabinetException
     */
    @Override
    public File downloadLkMessageFileZip(String msgId, String lkEpvvConnectionParamsName) throws PersonalCabinetException, IOException {
        log.info("downloadLkMessageFilesZip(): {}", msgId);
        // A random UUID gives each download its own directory under java.io.tmpdir. The delete
        // before mkdirs clears a leftover directory with the same name, and a failed mkdirs raises
        // PersonalCabinetException.
        Path tempPath = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        MyFileUtils.deleteDirWithFiles(tempPath.toFile());
        if(! Files.exists(tempPath)) {
            if(!tempPath.toFile().mkdirs())
                throw new PersonalCabinetException("Ошибка создания временной директории " + tempPath + " для загрузки архива из ЛК.");
        }
        // The archive is saved as "<msgId>.zip", and receiveMessages records this name as the
        // TPKG_IN file name.
        File file = new File(tempPath.toString(), msgId + EXTENSION_ARCH);

        // Uses the named connection's settings, or the default settings when the name is null or
        // blank.
        getMessage(msgId, file, lkEpvvConnectionParamsName);
        log.debug("downloaded file:{}", file);
        return file;
    }

    /**
     * Move temp dir to message dir
     * Move files from temp dir to designated subdirectory
     */
    private Path moveTempDirToMessageDir(File tempDir, LkMessage lkMessage) throws IOException, PersonalCabinetException {
        // Builds the relative path TPKG_IN/LK/<creation time as yyyy-MM-dd_HH-mm-ss>_<guid>, moves
        // the temp directory to that path under the storage root, and returns the relative path
        // that becomes TPKG_IN.dirName. A missing directory, message or creation date raises
        // PersonalCabinetException.
        log.info("Move temp dir of message to storage dir, tempDir:{}, lkMessage:{}", tempDir, lkMessage);
        if(tempDir == null || lkMessage == null || lkMessage.getCreationDate() == null ||
                lkMessage.getCreationDate().isEmpty()) {
            throw new PersonalCabinetException("Ошибка входных параметров при переносе " +
                    "сообщения ЛК из временной директории в директорию хранения");
        }
        ZonedDateTime zdt = ZonedDateTime.parse(lkMessage.getCreationDate());
        String formatedDateCreate = zdt.toLocalDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        String guid = lkMessage.getId();
        String dirName = formatedDateCreate + "_" + guid;
        Path messageDirRelated = Path.of("TPKG_IN", "LK", dirName);
        log.debug("messageDirRelated:{}", messageDirRelated);
        Path messageDirPath = Path.of(appSettingsService.getStoragePath().toString(), messageDirRelated.toString());
        // Commons IO moveDirectory refuses an existing destination, so any earlier copy of the
        // same message is deleted first, which lets a re-download replace it.
        MyFileUtils.deleteDirWithFiles(messageDirPath.toFile());
        FileUtils.moveDirectory(tempDir, messageDirPath.toFile());
        log.info("message moved to messageDirPath:{}", messageDirPath);
        return messageDirRelated;
    }

    @Override
    public List<LkMessage> getMessages(String task, String minDateTime) throws GetLkMessagesException {
        // A null max bound is passed on, so only the lower creation-date limit filters the
        // listing.
        return getMessages(task, minDateTime, null);
    }
    @Override
    public List<LkMessage> getMessages(String task, LocalDateTime minDateTime,  LocalDateTime maxDateTime) throws GetLkMessagesException {
        // These overloads only turn the bounds into strings with dateTimeFormatter and delegate.
        // Without a connection name they use the default settings.
        return getMessages(task, dateTimeFormatter.format(minDateTime),  dateTimeFormatter.format(maxDateTime));
    }
    @Override
    public List<LkMessage> getMessages(String task, LocalDateTime minDateTime,  LocalDateTime maxDateTime, String lkEpvvConnectionParamsName)
            throws GetLkMessagesException {
        return getMessages(task, dateTimeFormatter.format(minDateTime),  dateTimeFormatter.format(maxDateTime), lkEpvvConnectionParamsName);
    }

    @Override
    public List<LkMessage> getMessages(String task, ZonedDateTime minDateTime,  ZonedDateTime maxDateTime) throws GetLkMessagesException {
        return getMessages(task, dateTimeFormatter.format(minDateTime),  dateTimeFormatter.format(maxDateTime));
    }

    @Override
    public List<LkMessage> getMessages(String task, String minDateTime, String maxDateTime) throws GetLkMessagesException {
        return getMessages(task, minDateTime, maxDateTime, null);
    }

    @Override
    public List<LkMessage> getMessages(String task, String minDateTime, String maxDateTime, String lkEpvvConnectionParamsName) throws GetLkMessagesException {
        // Validates settings, fails fast on credentials already known to be rejected, then reads
        // pages from 1 upward and tags every message with the requested task.
        log.info("getMessages task:{}, minDateTime:{}, maxDateTime:{}, lkEpvvConnectionParamsName:{} ",
                task, minDateTime, maxDateTime, lkEpvvConnectionParamsName);
        try {
            CabinetDto cabinetDto = getCabinetSettings(lkEpvvConnectionParamsName);
            Result checkSettings = checkCabinetSettings(cabinetDto);

            if(checkSettings.getResultCode() != 0) {
                throw new GetLkMessagesException(checkSettings.getMessage());
            }

            // Daemon and interactive callers read settings from different sources and track
            // rejected credentials separately, so the thread type selects both.
            boolean isDaemon = Thread.currentThread() instanceof DeltaDaemon;
            // This encoded pair is only a comparison key against the failure markers. The Engine
            // receives the login and password separately.
            String authorization = Base64.getEncoder().encodeToString((cabinetDto.getLogin() + ":" + cabinetDto.getPassword()).getBytes(StandardCharsets.UTF_8));

            if (isDaemon && authorization.equals(failedDaemonAuthorizationString)) {
                log.warn(tryRepeatFailAutorization);
                throw new GetLkMessagesException(tryRepeatFailAutorization);
            }
            if (!isDaemon && authorization.equals(failedAuthorizationString)) {
                log.warn(tryRepeatFailAutorization);
                throw new GetLkMessagesException(tryRepeatFailAutorization);
            }

            Engine engine = newEngine(cabinetDto);
            List<LkMessage> lkMessages = new ArrayList<>();

            int page = 1;
            while (true){
                // Only task and date bounds are used as filters here. Size, type and status are
                // null.
                Result result = engine.getMessages(task, minDateTime, maxDateTime, null, null, null,
                        null, page);
                if (result.getResultCode()!=200) {
                    HttpCodeRus.translateToRusHttpCode(result);
                    // After translation, code 201 is treated as rejected credentials, so the pair
                    // is remembered for this thread type. Every other non-200 code only throws.
                    if (result.getResultCode() == 201) {
                        if (isDaemon) {
                            failedDaemonAuthorizationString = authorization;
                        } else {
                            failedAuthorizationString = authorization;
                        }
                    }
                    throw new GetLkMessagesException(result.getMessage());
                }

                // Any successful page clears the marker for this thread type, so corrected
                // settings work again right away.
                if (isDaemon) {
                    failedDaemonAuthorizationString = null;
                } else {
                    failedAuthorizationString = null;
                }

                ObjectMapper mapper = new ObjectMapper();
                // Jackson maps the page's JSON array straight onto LkMessage objects. A malformed
                // body becomes a JsonProcessingException and is rethrown as
                // GetLkMessagesException.
                List<LkMessage> lkMessagesInPage = mapper.readValue(result.getMessage(), new TypeReference<List<LkMessage>>(){});
                if (lkMessagesInPage == null || lkMessagesInPage.isEmpty()){
                    break;
                }
                lkMessages.addAll(lkMessagesInPage);
                // The page count may arrive in the result data. When it is absent, only an empty
                // page or a short page ends the loop. Example: 250 messages with no page count
                // give pages of 100, 100 and 50, and the loop stops after the third request.
                Integer totalPages = result.getData()!=null?(Integer) result.getData():null;
                if (totalPages != null && page >= totalPages){
                    break;
                }
                 if (lkMessagesInPage.size() < MAX_MESSAGES_IN_PAGE){
                    break;
                }
                page++;
            }
            //Updating tasks
            lkMessages.forEach(message -> message.setTask(task));
            // Every returned message carries the task it was requested for, because the listing
            // filter does not set it.
            return lkMessages;
        } catch (PersonalCabinetException | JsonProcessingException e) {
            log.error(e.getMessage());
            throw new GetLkMessagesException(e.getMessage());
        }
    }

    @Override
    public Result getMessages(String task, String minDateTime, String maxDateTime, Integer minSize, Integer maxSize,
            String type, String status) {
        // Builds a JSON array of {msgId, msgDate, status} from all pages using the default
        // settings. Dates are converted through LkDateTime. An HTTP error returns the translated
        // Result, and any parse or cast error becomes code 1.
        try {
            // The Engine is built before the settings check, so settings that cannot be read
            // already fail here and the check only catches incomplete ones.
            Engine engine = newEngine();

            Result checkSettings = checkCabinetSettings(getCabinetSettings());
            if(checkSettings.getResultCode() != 0) {
                return checkSettings;
            }

            JSONParser jsonParser = new JSONParser();
            JsonStringBuilder sb = new JsonStringBuilder();
            sb.beginArray();
            for(int page = 1; ; page++) {
                Result result = engine.getMessages(task, minDateTime, maxDateTime, minSize, maxSize, type, status, page);
                if (result.getResultCode()!=200) {
                    HttpCodeRus.translateToRusHttpCode(result);
                    return result;
                }
                try {
                    JSONArray jsonMessages = (JSONArray) jsonParser.parse(result.getMessage());
                    for (Object message : jsonMessages) {
                        JSONObject jsonMessage = (JSONObject) message;
                        sb.begin();
                        sb.append(jsonMessage, "Id", "msgId");
                        sb.append(jsonMessage, "CreationDate", new LkDateTime(), "msgDate");
                        sb.append(jsonMessage, "Status", "status");
                        sb.end();
                    }
                    // Any page not holding exactly 100 items ends the loop. Example: pages of 100
                    // and 37 make two requests, and an exact 100 followed by an empty page makes a
                    // third.
                    if(jsonMessages.size() != 100)
                        break;
                } catch (Exception e) {
                    throw new PersonalCabinetException(e);
                }
            }
            return new Result(0,null,sb.endArray().toString());
        } catch (PersonalCabinetException e) {
            log.error(e.getMessage());
            return new Result(1, e.getMessage());
        }
    }

    @Override
    public Result getMessage(String msgId) {
        // Returns the message as {Id, msgDate, Status}. Every failure, including a cabinet error,
        // is collapsed into code 1 with the exception text.
        try {
            Engine engine = newEngine();
            Result result = engine.getMessage(msgId);
            if (result.getResultCode()!=200) {
                HttpCodeRus.translateToRusHttpCode(result);
                return result;
            }
            JSONParser jsonParser = new JSONParser();
            JSONObject message = (JSONObject) jsonParser.parse(result.getMessage());
            return new Result(0,null,
                    new JsonStringBuilder()
                            .begin()
                            .append("Id", msgId)
                            .append(message, "CreationDate", new LkDateTime(), "msgDate")
                            .append(message, "Status")
                            .end()
                            .toString());
        } catch (Exception e) {
            log.error(e.getMessage());
            return new Result(1, e.getMessage());
        }

    }

    /**
     * Returns the raw cabinet JSON for one message. A non-200 code throws with the translated
     * message text, and sendTaLk looks for "404" in that text to tell "not in the cabinet" apart
     * from other errors.
     */
    private JSONObject getMessageByGuid(String msgId, String lkEpvvConnectionParamsName) throws PersonalCabinetException {
        Engine engine = newEngine(lkEpvvConnectionParamsName);
        Result result = engine.getMessage(msgId);
        if (result.getResultCode()!=200) {
            HttpCodeRus.translateToRusHttpCode(result);
            throw new PersonalCabinetException(result.getMessage());
        }
        try {
            JSONParser jsonParser = new JSONParser();
            return (JSONObject) jsonParser.parse(result.getMessage());
        } catch (ParseException e) {
            log.error("Error parse http message from lk: ", e);
            throw new PersonalCabinetException("Ошибка при обработке(разборе) ответа из ЛК:" + result.getMessage());
        }
    }
    /**
     * return LkMessage to download by guid.
     */
    @Override
    public LkMessage getLkMessageByGuid(String msgId, String lkEpvvConnectionParamsName) throws GetLkMessagesException {
        log.debug("getLkMessageByGuid msgId:{} lkEpvvConnectionParamsName:{}", msgId, lkEpvvConnectionParamsName);
        try {
            CabinetDto cabinetDto = getCabinetSettings(lkEpvvConnectionParamsName);
            Result checkSettings = checkCabinetSettings(cabinetDto);

            if(checkSettings.getResultCode() != 0) {
                throw new GetLkMessagesException(checkSettings.getMessage());
            }

            boolean isDaemon = Thread.currentThread() instanceof DeltaDaemon;
            String authorization = Base64.getEncoder().encodeToString((cabinetDto.getLogin() + ":" + cabinetDto.getPassword()).getBytes(StandardCharsets.UTF_8));
            if (isDaemon && authorization.equals(failedDaemonAuthorizationString)) {
                log.warn(tryRepeatFailAutorization);
                throw new GetLkMessagesException(tryRepeatFailAutorization);
            }
            if (!isDaemon && authorization.equals(failedAuthorizationString)) {
                log.warn(tryRepeatFailAutorization);
                throw new GetLkMessagesException(tryRepeatFailAutorization);
            }

            Engine engine = newEngine(cabinetDto);
            Result result = engine.getMessage(msgId);
            if (result.getResultCode()!=200) {
                HttpCodeRus.translateToRusHttpCode(result);
                throw new GetLkMessagesException(result.getMessage());
            }
            ObjectMapper mapper = new ObjectMapper();
            // Maps the single message object onto LkMessage. A parse error and a cabinet error
            // each become a GetLkMessagesException with a different message.
            LkMessage lkMessage = mapper.readValue(result.getMessage(), new TypeReference<LkMessage>(){});
            log.debug("getLkMessageByGuid lkMessage:{}", lkMessage);
            return lkMessage;
        } catch (JsonProcessingException e) {
            log.error("Error parse http message from lk: ", e);
            throw new GetLkMessagesException("Ошибка при обработке(разборе) ответа из ЛК:" + e.getMessage());
        } catch (PersonalCabinetException e) {
            log.error("Error get message from lk: ", e);
            throw new GetLkMessagesException("Ошибка при загрузке сообщения из ЛК:" + e.getMessage());
        }
    }

    @Override
    public void getMessage(String msgId, File downloadFile) throws PersonalCabinetException {
        // Streams the message archive into downloadFile using the default settings.
        Engine engine = newEngine();
        engine.getMessage(msgId, downloadFile);
    }

    @Override
    public void getMessage(String msgId, File downloadFile, String lkEpvvConnectionParamsName) throws PersonalCabinetException {
        // Same download, but with the settings chosen by connection name. A null or blank name
        // falls back to the default profile settings.
        Engine engine = newEngine(lkEpvvConnectionParamsName);
        engine.getMessage(msgId, downloadFile);
    }

    @Override
    public Result getReceipts(String msgId) {
        // Returns a JSON array of receipts with id, status, statusTime, receiveTime and message,
        // with both times converted through LkDateTime. Any failure becomes code 1.
        try {
            Engine engine = newEngine();
            Result result = engine.getReceipts(msgId);
            if (result.getResultCode()!=200) {
                HttpCodeRus.translateToRusHttpCode(result);
                return result;
            }
            JSONParser jsonParser = new JSONParser();
            JSONArray receipts = (JSONArray) jsonParser.parse(result.getMessage());
            JsonStringBuilder sb = new JsonStringBuilder();
            sb.beginArray();
            for (Object receipt : receipts) {
                JSONObject jsonFile = (JSONObject) receipt;
                sb.begin();
                sb.append(jsonFile, "Id", "id");
                sb.append(jsonFile, "Status", "status");
                sb.append(jsonFile, "StatusTime", new LkDateTime(), "statusTime");
                sb.append(jsonFile, "ReceiveTime", new LkDateTime(), "receiveTime");
                sb.append(jsonFile, "Message", "message");
                sb.end();
            }
            return new Result(0,null,sb.endArray().toString());
        } catch (Exception e) {
            log.error(e.getMessage());
            return new Result(1, e.getMessage());
        }
    }

    @Override
    public void getReceiptFile(String msgId, String rcptId, String fileId, File fileDownload,
            String lkEpvvConnectionParamsName) throws GetReceiptFileException {
        try {
            // The receipt file is written straight to fileDownload, and a settings or transfer
            // error is rethrown as GetReceiptFileException with its cause kept.
            Engine engine = newEngine(lkEpvvConnectionParamsName);
            engine.getReceipt(msgId, rcptId, fileId, fileDownload);
        } catch (PersonalCabinetException e) {
            log.error(e.getMessage(), e);
            throw new GetReceiptFileException(e.getMessage(), e);
        }
    }

    @Override
    public Result verifySign(String sourceFile, String signFile) {
        try {
            // Verifies a detached signature using the CryptCP path from the cabinet settings, the
            // profile's public certificate and the timestamp settings. The result is code 0 on
            // success and code 1 with the error text otherwise.
            CabinetDto cabinetDto = getCabinetSettings();
            File publicCertificate = profileDBService.getPublicCertificate();
            if(publicCertificate == null)
                throw new PersonalCabinetException("Не найден публичный сертификат.");
            CryptTimestampDto cryptTimestampDto = appSettingsService.getCryptTimestampDto();
            CryptoCP cryptoCP = CryptoCP.of(cabinetDto.getCryptcp(), publicCertificate, cryptTimestampDto);
            cryptoCP.verifySignNoCert(sourceFile, signFile);
            return new Result(0);
        } catch (PersonalCabinetException | CryptoCPException | ProfileException e) {
            log.error(e.getMessage());
            return new Result(1, e.getMessage());
        }


    }


    /**
     * Creates the message with its file list, saves the returned guid, then opens a session for
     * each file the server lists and uploads it, and finally sends the message. Every step must
     * return its expected code: 200, except 201 for uploads. On the first mismatch the translated
     * Result is returned, and the message stays created in the cabinet.
     */
    private Result sendMessage(TpkgOut tpkgOut, String title, List<LkFile> lkFiles, String lkEpvvConnectionParamsName) throws PersonalCabinetException {
        log.debug("send message to LK");
        Engine engine = newEngine(lkEpvvConnectionParamsName);
        Result result = engine.createMessage(tpkgOut.getPcRoute(), null, null, title, null, lkFiles, null);
        if(result.getResultCode() != 200) {
            HttpCodeRus.translateToRusHttpCode(result);
            return result;
        }
        try {
            JSONParser jsonParser = new JSONParser();
            JSONObject jsonMessage = (JSONObject) jsonParser.parse(result.getMessage());
            String msgId = (String)jsonMessage.get("Id");
            saveNewGuid(tpkgOut, title, msgId);

            // The server's file entries are matched to local files by exact name. Example: local
            // a.zip and b.zip against server entries a.zip (id1) and b.zip (id2) give two
            // session-and-upload pairs. A server entry with no local match is skipped.
            JSONArray files = (JSONArray) jsonMessage.get("Files");
            for(Object fileObject : files) {
                JSONObject jsonFile = (JSONObject) fileObject;
                String fileId = (String) jsonFile.get("Id");
                String fileName = (String) jsonFile.get("Name");
                File file = null;
                for(LkFile lkFile: lkFiles) {
                    if (lkFile.file.getName().equals(fileName)) {
                        file = lkFile.file;
                        break;
                    }
                }
                if(file == null)
                    continue;
                // The upload session has to be opened before uploadFile for the same message and
                // file ids.
                result = engine.createSession(msgId, fileId);
                if(result.getResultCode() != 200) {
                    HttpCodeRus.translateToRusHttpCode(result);
                    return result;
                }

                result = engine.uploadFile(msgId, fileId, file);
                if(result.getResultCode() != 201) {
                    HttpCodeRus.translateToRusHttpCode(result);
                    return result;
                }
            }
            result=engine.sendMessage(msgId);
            if(result.getResultCode() != 200) {
                HttpCodeRus.translateToRusHttpCode(result);
                return result;
            }
            String jsonId = new JsonStringBuilder().begin().append("Id", msgId).end().toString();
            return new Result(0, "Сообщение отправлено", jsonId);
        }
        catch(ParseException e) {
            throw new PersonalCabinetException("ошибка при формировании сообщения в ЛК", e);
        }
    }

    private void saveNewGuid(TpkgOut tpkgOut, String title, String msgId) {
        // Marks the row as dispatched by the LD method with the new guid and subject and persists
        // it immediately. The package state is not changed here.
        log.debug("write new guid {}, dispatch method 3, subject {} to db", msgId, title);
        tpkgOut.setDispatchMethodId(DispatchMethodEnum.LD.getId());
        tpkgOut.setGuidTpkg(msgId);
        tpkgOut.setMsgSubject(title);
        tpkgOutRepo.update(tpkgOut);
    }

    private Fasp newFasp() throws PersonalCabinetException {
        return newFasp(getCabinetSettings());
    }

    /**
     * Fasp host and ports come from application config, and only the login and password come from
     * the cabinet settings. Null settings raise PersonalCabinetException.
     */
    private Fasp newFasp(CabinetDto cabinetDto) throws PersonalCabinetException {
        if(cabinetDto == null)
            throw new PersonalCabinetException("Не заданы параметры ЛК.");
        return Fasp.of(
                configProperties.getLkAscp(),
                configProperties.getLkAsperaHost(),
                configProperties.getLkSshPort(),
                configProperties.getLkFaspPort(),
                cabinetDto.getLogin(),
                cabinetDto.getPassword());
    }

    private Engine newEngine() throws PersonalCabinetException {
        return newEngine(getCabinetSettings());
    }

    private Engine newEngine(String lkEpvvConnectionParamsName) throws PersonalCabinetException {
        return newEngine(getCabinetSettings(lkEpvvConnectionParamsName));
    }

    /**
     * Chunked upload is on only for "yes", "y" or "1", ignoring case. The base URL is the https
     * scheme plus the host, already reduced by getCabinetSettings, plus a fixed API path. Timeouts
     * and chunk sizes come from config.
     */
    private Engine newEngine(CabinetDto cabinetDto) throws PersonalCabinetException {
        if(cabinetDto == null)
            throw new PersonalCabinetException("Не заданы параметры ЛК.");
        boolean isUseChancks = configProperties.getLkUseChanks() != null &&
                (configProperties.getLkUseChanks().equalsIgnoreCase("yes") ||
                 configProperties.getLkUseChanks().equalsIgnoreCase("y") ||
                 configProperties.getLkUseChanks().equalsIgnoreCase("1"));
        log.debug("new Engine for LK, useChanks:{}, solidSize:{}, chankSize:{}",
                isUseChancks, configProperties.getLkSolidSize(), configProperties.getLkChankSize());
        return new Engine(
                "https://" +cabinetDto.getUrl() +"/back/rapi2/v2/",
                cabinetDto.getLogin(),
                cabinetDto.getPassword(),
                configProperties.getLkTimeoutConnect(),
                configProperties.getLkTimeoutRead(),
                isUseChancks, configProperties.getLkChankSize(), configProperties.getLkSolidSize());
    }

    private CabinetDto getCabinetSettings() throws PersonalCabinetException {
        return getCabinetSettings(null);
    }
    /**
     * DeltaDaemon threads read host, login, password and CryptCP path from common properties and
     * ignore the connection name. Other threads load a named or default profile, and a non-zero
     * code becomes an exception. In both cases the URL is then reduced to its host in place, and
     * an unparsable URL raises PersonalCabinetException.
     */
    private CabinetDto getCabinetSettings(String lkEpvvConnectionParamsName) throws PersonalCabinetException {
        CabinetDto cabinetDto;
        if(Thread.currentThread() instanceof DeltaDaemon) {
            cabinetDto = new CabinetDto();
            cabinetDto.setUrl(commonProperties.getProperty("cabinet.host"));
            cabinetDto.setLogin(commonProperties.getProperty("cabinet.login"));
            cabinetDto.setPassword(commonProperties.getProperty("cabinet.password"));
            cabinetDto.setCryptcp(commonProperties.getProperty("cabinet.cryptcp"));
        } else {
            Result result;
            if(StringUtils.hasText(lkEpvvConnectionParamsName)) {
                result = profileDBService.getCabinetParamsOrOrganizationOrCommon(lkEpvvConnectionParamsName);
                if(result.getResultCode() != 0)
                    throw new PersonalCabinetException(result.getMessage());
                cabinetDto = (CabinetDto) result.getData();
            } else {
                result = profileDBService.getCabinetParamsOrOrganizationOrCommon();
                if(result.getResultCode() != 0)
                    throw new PersonalCabinetException(result.getMessage());
                cabinetDto = (CabinetDto) result.getData();
            }
        }
        try {
            cabinetDto.setUrl(WebUtil.getHostByURI(cabinetDto.getUrl()));
        } catch (URISyntaxException e) {
            throw new PersonalCabinetException("Неверный адрес ЛК.");
        }
        return cabinetDto;
    }

    /**
     * Every string setting must be at least two characters long, so a one-character login counts
     * as missing. Non-daemon threads must also have a CryptCP path and a public certificate.
     * Missing items are joined with commas into a single code 1 message, and a null DTO gets its
     * own message.
     */
    private Result checkCabinetSettings(CabinetDto cabinetDto) {
        StringBuilder message = new StringBuilder("Параметры: ");
        boolean isOk = true;
        if(cabinetDto != null) {
            if (cabinetDto.getUrl() == null || cabinetDto.getUrl().length() <= 1) {
                message.append("\"Адрес личного кабинета\"");
                isOk = false;
            }

            if (cabinetDto.getLogin() == null || cabinetDto.getLogin().length() <= 1) {
                if (!isOk) message.append(", ");
                message.append("\"Пользователь личного кабинета\"");
                isOk = false;
            }

            if (cabinetDto.getPassword() == null || cabinetDto.getPassword().length() <= 1) {
                if (!isOk) message.append(", ");
                message.append("\"Пароль\"");
                isOk = false;
            }

            // Daemon threads never sign or verify here, so only interactive callers are checked
            // for CryptCP and the certificate.
            if(!(Thread.currentThread() instanceof DeltaDaemon)) {
                if (cabinetDto.getCryptcp() == null || cabinetDto.getCryptcp().length() <= 1) {
                    if (!isOk) message.append(", ");
                    message.append("\"Путь до программы CryptCP\"");
                    isOk = false;
                }

                try {
                    File publicCertificate = profileDBService.getPublicCertificate();
                    if (publicCertificate == null) {
                        if (!isOk) message.append(", ");
                        message.append("\"Публичный сертификат\"");
                        isOk = false;
                    }
                } catch (ProfileException e) {
                    if (!isOk) message.append(", ");
                    message.append("\"Публичный сертификат\"").append("(").append(e.getMessage()).append(")");
                    isOk = false;
                }
            }

            if(isOk) {
                return new Result(0);
            } else {
                message.append(" не заполнены либо ошибочны, перейдите в профиль настроек приложения, далее на вкладку Настройки каналов связи и заполните разделы Личный кабинет и Сертификаты");
                return new Result(1, message.toString());
            }
        }
        return new Result(1, "Настройки ЛК не считаны из профиля.");
    }

    /**
     * ТА в состоянии "Требуется шифрование" сначала доупаковывается и шифруется, затем
     * отправляется в ЛК как сформированный.
     */
    @Override
    public Result forceEncryptAndSend(Integer taId, String subject, String routeOut) {
        // A package waiting for encryption is first packed and encrypted under its own logged
        // action. An encryption error returns code 1 and nothing is sent. Packages in any other
        // state go straight to sendTaLk, which accepts only state 1 and uses the default
        // connection.
        TpkgOut tpkgOut = tpkgOutRepo.findById(taId);
        if (tpkgOut == null) {
            return new Result(1, "В БД не найдена ЭД с id=" + taId);
        }
        if (TpkgOutStateEnum.NEED_ENCRYPT.getId().equals(tpkgOut.getStateId())) {
            long operId = loggerAPIService.beginAction(ShellAction.SHL_SEND_TA_LK.id(),
                    ShellAction.getExtName(), ShellAction.getVersion());
            try {
                prepareTaLkService.packToMatrixAndEncrypt(operId, tpkgOut);
                loggerAPIService.endAction(operId, "ТА " + tpkgOut.getFileName() + " зашифрован", ActionStates.EXECUTED.Id());
            } catch (CreateTaLkException e) {
                log.error("Ошибка шифрования ТА {}", taId, e);
                loggerAPIService.endAction(operId, "Ошибка шифрования ТА: " + e.getMessage(), ActionStates.ACTION_ERROR.Id());
                return new Result(1, "Ошибка шифрования ТА: " + e.getMessage());
            }
        }
        return sendTaLk(new Integer[]{taId}, subject, routeOut);
    }

    /**
     * Send selected TA DOCUMENT file to LK.
     *
     * @param taIds - TA for send.
     * @param subject - TALK message subject.
     *
     * @return {Result} result.

     */
    @Override
    public Result sendTaLk(Integer[] taIds, String subject, String routeOut) {
        // A null connection name makes every lookup use the default cabinet profile.
        return sendTaLk(taIds, subject, routeOut, null);
    }

    @Override
    public Result sendTaLk(Integer[] taIds, String subject, String routeOut, String lkEpvvConnectionParamsName) {
        // The whole batch is one logged action. Each error path logs an event and ends this action
        // before returning.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_SEND_TA_LK.id(),
                ShellAction.getExtName(), ShellAction.getVersion());
        StringBuffer tpkgoutInfo = new StringBuffer();
        // The profile is read directly here only to check that URL, login and password are
        // present. The later cabinet calls load the settings again through getCabinetSettings.
        Result paramsResult = profileDBService.getCabinetParamsOrOrganizationOrCommon(lkEpvvConnectionParamsName);
        if(paramsResult.getResultCode() != 0) {
            loggerAPIService.endAction(operId, "Ошибка чтения параметров ЛК", ActionStates.ACTION_ERROR.Id(), true);
            return new Result(1, paramsResult.getMessage());
        }
        CabinetDto profile = (CabinetDto) paramsResult.getData();
        // Names of the missing parameters are added to this prefix one by one. It is used only
        // when at least one of the three is blank.
        String errorMsg = "Отсутствует параметр(ы): ";

        if(!StringUtils.hasText(profile.getUrl())) {
            errorMsg += "Адрес личного кабинета, ";
        }
        if(!StringUtils.hasText(profile.getLogin())) {
            errorMsg += "Логин пользователя, ";
        }
        if(!StringUtils.hasText(profile.getPassword())) {
            errorMsg += "Пароль, ";
        }
        if(StringUtils.hasText(profile.getUrl()) && StringUtils.hasText(profile.getLogin()) && StringUtils.hasText(profile.getPassword())) {
            loggerAPIService.logEvent(operId, getClass().getName(), "Выполнено чтение параметров подключения к ЛК", EventStates.EXECUTED.Id());
            // Packages are handled in array order, and the first failure returns code 1 for the
            // whole call. Packages already sent earlier in the same call stay marked as sent.
            for (Integer taId : taIds) {
                TpkgOut tpkgOut = tpkgOutRepo.findById(taId);
                if (tpkgOut == null) {
                    String msg = "В БД не найдена ЭД с id=" + taId;
                    log.warn(msg);
                    loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
                    return new Result(1, msg);
                }
                // Only state 1 can be sent. States 2 to 4 are reported as already sent, 5 as
                // needing a signature, 6 as needing encryption, and any other state gets the
                // generic mismatch message.
                if (tpkgOut.getStateId() != 1) {
                    String msg = "Cостояние ЭД " + tpkgOut.getGuidTpkg() + " не соответствует \"Сформирован\"";
                    if (tpkgOut.getStateId() == 2 || tpkgOut.getStateId() == 3
                            || tpkgOut.getStateId() == 4){
                        msg = "ЭД " + tpkgOut.getGuidTpkg() + " уже был отправлен ранее";
                    }
                    if (tpkgOut.getStateId() == 5){
                        msg = "Требуется подписание ЭД " + tpkgOut.getGuidTpkg();
                    }
                    if (tpkgOut.getStateId() == 6){
                        msg = "Требуется шифрование ЭД " + tpkgOut.getGuidTpkg();
                    }
                    log.warn(msg);
                    loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
                    return new Result(1, msg);
                }
                // The archive must exist at storage root / dirName / fileName before anything is
                // changed in the DB or the cabinet.
                Path taFilePath = Path.of(appSettingsService.getStoragePath().toString(),
                        tpkgOut.getDirName(), tpkgOut.getFileName());
                if (Files.notExists(taFilePath)) {
                    String msg = "Процесс отправки ТА в ЛК остановлен. Не найден файл " +
                            tpkgOut.getFileName();
                    log.info(msg);
                    loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
                    return new Result(1, msg);
                }
                // route from db or new route.
                if (routeOut != null) {
                    tpkgOut.setPcRoute(routeOut);
                    tpkgOutRepo.update(tpkgOut);
                    log.debug("use new route for send:{}", routeOut);
                } else {
                    if (tpkgOut.getPcRoute() == null || tpkgOut.getPcRoute().isEmpty()) {
                        String errMsg = "Ошибка при отправке ТА ЛК " + taFilePath + ". " + "Не задан маршрут отправки.";
                        log.error(errMsg);
                        loggerAPIService.logEvent(operId, getClass().getName(),
                                errMsg, EventStates.ACTION_ERROR.Id());
                        loggerAPIService.endAction(operId, errMsg, ActionStates.ACTION_ERROR.Id(), true);
                        return new Result(1, errMsg);
                    } else {
                        log.debug("have route from db:{}", tpkgOut.getPcRoute());
                    }
                }
                // check whether the package already exists in lk
                try {
                    // A non-draft message under the stored guid means the package already reached
                    // the cabinet. Its rows are then marked sent with the cabinet's creation time
                    // in the system zone and the cabinet's title, receipts are fetched, and the
                    // call ends with code 1. A draft is only warned about, and sending continues,
                    // which creates a new message id.
                    JSONObject message = getMessageByGuid(tpkgOut.getGuidTpkg(), lkEpvvConnectionParamsName);
                    String status = (String) message.get("Status");
                    if (!status.equalsIgnoreCase("draft")) {
                        //save dateSend, msgSubject
                        String title = (String) message.get("Title");
                        Instant instant = Instant.parse((String)message.get("CreationDate"));
                        LocalDateTime creationDate = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
                        tpkgOut.setMsgSubject(title);
                        updateSendedTpkgOutAndFiles(tpkgOut, creationDate);
                        String errMsg = "Упаковка " + tpkgOut.getGuidTpkg() + " уже есть в ЛК!";
                        log.error(errMsg);
                        loggerAPIService.logEvent(operId, getClass().getName(), errMsg, EventStates.ACTION_ERROR.Id());
                        receiveTALKReceipts(operId);
                        loggerAPIService.endAction(operId, errMsg, ActionStates.ACTION_ERROR.Id(), true);
                        return new Result(1, errMsg);
                    }
                    // state draft, will send in lk
                    String errMsg = "Упаковка " + tpkgOut.getGuidTpkg() + " уже есть в ЛК, но в статусе Черновик, т.е. произошла ошибка. Повторяем отправку с новым GUID.";
                    log.error(errMsg);
                    loggerAPIService.logEvent(operId, getClass().getName(), errMsg, EventStates.WARNING.Id());
                } catch (PersonalCabinetException e) {
                    log.debug("Error get msg from lk by guid {}: {}", tpkgOut.getGuidTpkg(), e.getMessage());
                    // Only an error text containing "404" means the guid is unknown to the cabinet
                    // and sending may go ahead. Any other lookup error ends the batch.
                    if (!e.getMessage().contains("404")) {
                        String errMsg = "Ошибка проверки наличия " + tpkgOut.getGuidTpkg() + " в ЛК: " + e.getMessage();
                        loggerAPIService.logEvent(operId, getClass().getName(), errMsg, EventStates.ACTION_ERROR.Id());
                        errMsg = "Ошибка отправки " + tpkgOut.getGuidTpkg() + " в ЛК: " + e.getMessage();
                        loggerAPIService.endAction(operId, errMsg, ActionStates.ACTION_ERROR.Id(), true);
                        return new Result(1, errMsg);
                    }
                    log.info("{} not found in lk, need to send.", tpkgOut.getGuidTpkg());
                }
                // This goes through the public sendMessage, so the Aspera-or-HTTP choice is made
                // per package. On success the data holds {"Id": msgId}.
                Result sendMsgResult = sendMessage(tpkgOut, subject, taFilePath.toFile(), lkEpvvConnectionParamsName);
                JSONParser jsonParser = new JSONParser();
                if (sendMsgResult.getResultCode() == 0) {
                    JSONObject jsonMessage = null;
                    try {
                        // Missing or unparsable response data is an error even though the cabinet
                        // accepted the message. Receipts are still fetched before returning.
                        if (sendMsgResult.getData() == null) {
                            String errMsg = "Ошибка при отправке ТА ЛК " + taFilePath + ". " + "Отсутствуют ответные данные.";
                            log.error(errMsg);
                            loggerAPIService.logEvent(operId, getClass().getName(),
                                    errMsg, EventStates.ACTION_ERROR.Id());
                            receiveTALKReceipts(operId);
                            loggerAPIService.endAction(operId, errMsg, ActionStates.ACTION_ERROR.Id(), true);
                            return new Result(1, errMsg);
                        }
                        jsonMessage = (JSONObject) jsonParser.parse(sendMsgResult.getData().toString());
                    } catch (ParseException e) {
                        String errMsg = "Ошибка при отправке ТА ЛК " + taFilePath + ". " +
                                "Не возможно обработать ответ. " + e.getMessage();
                        log.error(errMsg, e);
                        loggerAPIService.logEvent(operId, getClass().getName(),
                                errMsg, EventStates.ACTION_ERROR.Id());
                        receiveTALKReceipts(operId);
                        loggerAPIService.endAction(operId, errMsg, ActionStates.ACTION_ERROR.Id(), true);
                        return new Result(1, errMsg);
                    }
                    String msgId = (String) jsonMessage.get("Id");
                    // The guid was already saved by saveNewGuid. Setting it again from the
                    // response and marking the package sent with the current time completes the DB
                    // update.
                    tpkgOut.setGuidTpkg(msgId);
                    tpkgOut.setMsgSubject(subject);
                    updateSendedTpkgOutAndFiles(tpkgOut, LocalDateTime.now());

                    loggerAPIService.logEvent(operId, getClass().getName(),
                            "Отправка в ЛК " + tpkgOut.getFileName(), EventStates.EXECUTED.Id());
                    // Adds a summary line for each package file that has a report type, giving the
                    // OKUD and form code, or only the form code when OKUD is empty, followed by
                    // the report date. The success message carries this summary.
                    tpkgoutInfo.append(tpkgOut.getFileName()).append(": \n");
                    List<TpkgOutFile> tpkgOutFiles = tpkgOutFileRepo.findByTpkgOutId(taId);
                    tpkgOutFiles.forEach(tpkgOutFile -> {
                        if (tpkgOutFile.getRepType() != null) {
                            if (tpkgOutFile.getOkud() != null && !tpkgOutFile.getOkud().isEmpty()) {
                                tpkgoutInfo.append("ОКУД(код формы) ").append(tpkgOutFile.getOkud()).append("(").append(tpkgOutFile.getFormCode()).append(")");
                            } else
                                tpkgoutInfo.append("Код формы ").append(tpkgOutFile.getFormCode());
                            tpkgoutInfo.append(" отч.дата ").append(tpkgOutFile.getDateReport()).append(";\n");
                        }
                    });
                } else {
                    // mask sensitive info in the error message
                    sendMsgResult.setMessage(LkUtils.maskSensitiveInfo(sendMsgResult.getMessage()));
                    // The cabinet error is masked by LkUtils.maskSensitiveInfo before it is
                    // embedded in the log, the event and the returned message.
                    String errMsg = "Ошибка при отправке ТА ЛК " + taFilePath + ". " + sendMsgResult.getMessage();
                    log.error(errMsg);
                    loggerAPIService.logEvent(operId, getClass().getName(),
                            errMsg, EventStates.ACTION_ERROR.Id());
                    receiveTALKReceipts(operId);
                    loggerAPIService.endAction(operId, errMsg, ActionStates.ACTION_ERROR.Id(), true);
                    return new Result(1, errMsg);
                }
            }
            // The current user id is appended to the action log and to the result for the
            // successful batch.
            String user = deltaSecurityService.getCurrentUID();
            loggerAPIService.endAction(operId, "Выполнена отправка ТА в ЛК.\n" + tpkgoutInfo +
                            " пользователь:" + user,
                    ActionStates.EXECUTED.Id(), true);
            return new Result(0, "Все ТА успешно отправлены.\n" + tpkgoutInfo +
                    " пользователь:" + user);
        } else {
            // This path is reached when URL, login or password is blank, and the message tells the
            // user where in the settings to fill them in.
            errorMsg  += "Заполните их в профиле настроек (вкладка Системные настройки/Управление профилями)";
            loggerAPIService.logEvent(operId, getClass().getName(), errorMsg,
                    EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, errorMsg, ActionStates.ACTION_ERROR.Id(), true);
            return new Result(1, errorMsg);
        }
    }

    private void receiveTALKReceipts(long operId){
        // Receipt fetching only adds an event to the current action. Code 0 maps to EXECUTED, 1 to
        // ACTION_ERROR and any other code to WARNING, and the caller's return value is unaffected.
        Result result = receiptsTALKService.receiveTALKReceipts(operId);
        Integer eventResult = (result.getResultCode()==0)? EventStates.EXECUTED.Id():
                ((result.getResultCode()==1)? EventStates.ACTION_ERROR.Id(): EventStates.WARNING.Id());
        loggerAPIService.logEvent(operId, getClass().getName(), result.getMessage(), eventResult);
    }

    /**
     * Update sended tpkg files in db
     *    set dispatch_method_id: 3;
     *              state_id: 2;
     *              dateSend, fioSender
     *
     * */
    @Override
    public void updateSendedTpkgOutAndFiles(TpkgOut tpkgOut, LocalDateTime dateSend){
        // tpkg_out ->send method, fio_sender
        tpkgOut.setDispatchMethodId(DispatchMethodEnum.LD.getId());
        // Also sets the sender's name and the send time, persists the package, then notifies about
        // it before its files are processed.
        tpkgOut.setStateId(TpkgOutStateEnum.SENDED.getId());
        tpkgOut.setDateSend(dateSend);
        tpkgOut.setFioSender(profileDBService.getCurrentUserNameAndFio());
        tpkgOutRepo.update(tpkgOut);
        massMailNotificationService.notifyTpkgOut(tpkgOut, null);

        // Each file is set to state 2 and persisted before the report registry status is updated
        // from it and its notification is sent.
        List<TpkgOutFile> tpkgOutFiles = tpkgOutFileRepo.findByTpkgOutId(tpkgOut.getId());
        for(TpkgOutFile tpFile: tpkgOutFiles) {
            // tpkg_out_file -> state_id=2, send per tpkg_out
            tpFile.setStateId(2);
            tpkgOutFileRepo.update(tpFile);
            reportReestrAPIService.updateReportStatus(tpFile);
            massMailNotificationService.notifyTpkgOutFile(tpFile, null);
        }
    }

    /**
     * Spring injects every collaborator through this single constructor, and each final field is
     * assigned exactly once.
     */
    public PersonalCabinetServiceImpl(final ConfigProperties configProperties,
                                      final CommonPropertiesService commonProperties,
                                      final ProfileDBService profileDBService,
                                      final LoggerAPIService loggerAPIService,
                                      final TpkgOutRepo tpkgOutRepo,
                                      final TpkgOutFileRepo tpkgOutFileRepo,
                                      final TpkgInRepo tpkgInRepo,
                                      final AppSettingsService appSettingsService,
                                      final ReportReestrAPIService reportReestrAPIService,
                                      final ReceiptsTALKServiceImpl receiptsTALKService,
                                      final DeltaSecurityService deltaSecurityService,
                                      final MassMailNotificationService massMailNotificationService,
                                      final IncomeFoivTAService incomeFoivTAService,
                                      final ru.ixravik.uc.uccontainer.service.tpkg.PrepareTaLkService prepareTaLkService) {
        this.configProperties = configProperties;
        this.commonProperties = commonProperties;
        this.profileDBService = profileDBService;
        this.loggerAPIService = loggerAPIService;
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.tpkgInRepo = tpkgInRepo;
        this.appSettingsService = appSettingsService;
        this.reportReestrAPIService = reportReestrAPIService;
        this.receiptsTALKService = receiptsTALKService;
        this.deltaSecurityService = deltaSecurityService;
        this.massMailNotificationService = massMailNotificationService;
        this.incomeFoivTAService = incomeFoivTAService;
        this.prepareTaLkService = prepareTaLkService;
    }


    /**
     * Cabinet message statuses with display labels. getStatuses uses the constant name,
     * lowercased, as the key. The private name field is separate from Enum.name(), so getName()
     * returns the label while toString() still returns the constant identifier.
     */
    private enum Status {
        DRAFT("Черновик", "Сообщение с данным статусом создано, но ещё не отправлено"),
        SENT("Отправлено", "Сообщение получено сервером"),
        DELIVERED("Загружено", "Сообщение прошло первоначальную проверку"),
        ERROR("Ошибка", "При обработке сообщения возникла ошибка"),
        PROCESSING("Принято в обработку", "Сообщение передано во внутреннюю систему Банка России"),
        REGISTERED("Зарегистрировано", "Сообщение зарегистрировано"),
        REJECTED("Отклонено", "Сообщение успешно дошло до получателя, но было отклонено"),
        NEW("Новое", "Только для входящих сообщений. Сообщение в данном статусе ещё не прочтено Пользователем УИО."),
        READ("Прочитано", "Только для входящих сообщений. Сообщение в данном статусе прочтено Пользователем УИО."),
        REPLIED("Отправлен ответ", "Только для входящих сообщений. На сообщение в данном статусе направлен ответ."),
        SUCCESS("Доставлено", "Сообщение успешно размещено в ЛК/Сообщение передано роутером во внутреннюю систему Банка России, от которой не ожидается ответ о регистрации");

        private final String name;

        public String getName() {
            return this.name;
        }

        private final String description;

        public String getDescription() {
            return this.description;
        }

        Status(final String name, final String description) {
            this.name = name;
            this.description = description;
        }

    }
}
