/*
 * Serves outgoing transport packages: lookup lists, the send directory, file downloads, loading
 * ready transport envelopes from XML, and granting user access. Most lookups return repository
 * contents wrapped in a Result with code 0 and an empty message. The two download methods turn ids
 * into paths under the storage directory, build one multi-file response, and report through
 * loggerAPIService in a fixed order: beginAction, then logEvent calls, then endAction. Uploads are
 * saved to a temporary directory, and each XML file is parsed into a Tk. The Tk becomes package
 * and file DTOs for tpkgOutAPIService.addTpkgOut, and every input file is deleted afterwards.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FilenameUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.TpkgOutAccesRightException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.db.report.PCRoutes;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileState;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutOptsEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSrcEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutApiDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutFileApiDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.PathsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.model.tk.Tk;
import ru.ixravik.uc.uccontainer.model.tk.TkDatas;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Emessage;
import ru.ixravik.uc.uccontainer.repo.DispatchMethodRepo;
import ru.ixravik.uc.uccontainer.repo.report.PCRoutesRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileStateRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutOptRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSrcRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutStateRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutTypeRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgTaskRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.ParamsService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;
import ru.ixravik.uc.uccontainer.utils.XmlSerializer;

@Slf4j
@Service
@AllArgsConstructor
public class TransportPackageOutServiceImpl implements TransportPackageOutService {

    /**
     * Used to parse the creation date-time of an uploaded envelope. The text must match exactly,
     * with no fraction or zone, or the parse throws and the whole upload batch stops in
     * uploadReadyTK's catch.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Subdirectory inside a package directory that holds the individual files; only
     * downloadFilesNet builds paths through it.
     */
    private static final String INCOMING_FILES = "incoming_files";
    /**
     * Set as pluginId on every package created from an uploaded envelope.
     */
    private static final String OKO_PLUGIN_ID = "325476";

    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutTypeRepo tpkgOutTypeRepo;
    private final TpkgOutOptRepo tpkgOutOptRepo;
    private final TpkgOutStateRepo tpkgOutStateRepo;
    private final TpkgOutSrcRepo tpkgOutSrcRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final TpkgTaskRepo tpkgTaskRepo;
    private final DispatchMethodRepo dispatchMethodRepo;
    private final LoggerAPIService loggerAPIService;

    private final PCRoutesRepository pcRoutesRepository;
    private final ParamsService paramsService;
    private final TpkgOutAPIService tpkgOutAPIService;
    private final TpkgOutFileStateRepo tpkgOutFileStateRepo;
    private final AppSettingsService appSettingsService;
    private final TpkgOutService tpkgOutService;


    /**
     * This lookup and the five below all use the same success shape: code 0, empty message,
     * repository contents as data.
     */
    @Override
    public Result getTransportEnvelopesStatuses() {
        return new Result(0, "", tpkgOutStateRepo.findAll());
    }

    @Override
    public Result getPackageTypes() {
        return new Result(0, "", this.tpkgOutTypeRepo.findAll());
    }

    @Override
    public Result getPackageOptions() {
        return new Result(0, "", this.tpkgOutOptRepo.findAll());
    }

    @Override
    public Result getReportSources() {
        return new Result(0, "", this.tpkgOutSrcRepo.findAll());
    }

    @Override
    public Result getPackageTasks() {
        return new Result(0, "", this.tpkgTaskRepo.findAll());
    }

    @Override
    public Result getDispatchMethods() {
        return new Result(0, "", this.dispatchMethodRepo.findAll());
    }

    /**
     * The profile's catalog settings take priority. The system settings are used when the profile
     * call fails or gives no "sent" directory. Each branch checks that the directory exists and
     * returns it trimmed as data with code 0; otherwise it returns code 1 with a message.
     */
    @Override
    public Result getSendPath() {
        // When this result has code 0, its data is cast to PathsDto below, so a successful profile
        // call must carry PathsDto data.
        final Result r = this.paramsService.getROKOCatalogParams();
        //от профиля пришли настройки каталогов РОКО, используем
        //в противном случае используем системные настройки
        if (r.getResultCode() != 0 || ((PathsDto) r.getData()).getSent() == null) {
            // Fallback branch: either the profile lookup failed or it gave no send directory.
            final SystemCatalogSettings systemCatalogSettings = this.appSettingsService.getSystemCatalogSettings();
            final String sendDir = systemCatalogSettings.getSent();
            //директория отправки не заполнена
            if (sendDir == null) {
                // A missing system value is reported before any file-system check is made.
                final String msg = "В системных настройках не задана \"Директория отправки\".";
                return new Result(1, msg);
            }
            //директория отправки задана, проверяем ее наличие
            if (!Files.exists(Path.of(sendDir.trim()))) {
                return new Result(1, "\"Директория отправки\" не существует.");
            }
            //существует, ок
            return new Result(0, null, sendDir.trim());
        }
        //директория отправки задана в профиле, проверяем ее наличие
        final PathsDto profileROKOCatalogs = (PathsDto) r.getData();
        final String sendDir = profileROKOCatalogs.getSent();
        // The existence check and the value returned both use the trimmed value.
        if (!Files.exists(Path.of(sendDir.trim()))) {
            return new Result(1, "\"Директория отправки\", заданная в профиле, не существует.");
        }
        //существует, ок
        return new Result(0, null, sendDir.trim());
    }

    /**
     * The ids are TpkgOutFile ids, not package ids. Each file resolves to storage/<package
     * dirName>/incoming_files/<fileName>. Ids with no file record, or with a null directory or
     * file name, are collected and skipped, and the remaining files are still sent.
     */
    @Override
    public ResponseEntity<Object> downloadFilesNet(Integer[] ids) {
        final long operId = loggerAPIService.beginAction(ShellAction.SHL_GET_TPKG_FILES.id(), ShellAction.getExtName(), ShellAction.getVersion());
        final List<Integer> errorIds = new ArrayList<>();
        final List<Path> fileList = new ArrayList<>();
        for (final Integer id : ids) {
            final TpkgOutFile tpkgOutFile = tpkgOutFileRepo.findById(id);
            if (tpkgOutFile == null) {
                errorIds.add(id);
                continue;
            }
            // The directory name comes from the parent package, found through the file's tpkgId.
            final TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutFile.getTpkgId());
            if (tpkgOut.getDirName() == null || tpkgOutFile.getFileName() == null) {
                errorIds.add(id);
            } else {
                fileList.add(Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName(), INCOMING_FILES, tpkgOutFile.getFileName()));
            }
        }
        // One response is built from all the resolved paths, and after that a log event is written
        // for each path in the list.
        final ResponseEntity<Object> responseEntity = MyFileUtils.getMultiFiles(fileList);
        for (final Path path : fileList) {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Выгрузка файла " + path.getFileName().toString(), EventStates.EXECUTED.Id());
        }
        // The action ends in the EXECUTED state in both branches; only the message differs,
        // listing the skipped ids when there are any.
        if (errorIds.isEmpty()) {
            loggerAPIService.endAction(operId, "Выгрузка файлов выполнена успешно.", ActionStates.EXECUTED.Id());
        } else {
            loggerAPIService.endAction(operId, "Слейдующие файлы не были выгружены " + errorIds, ActionStates.EXECUTED.Id());
        }
        return responseEntity;
    }


    @Override
    public Iterable<PCRoutes> getPCRoutes() {
        return this.pcRoutesRepository.findAll();
    }

    @Override
    public Iterable<PCRoutes> getPCRoutes(final Integer tpkgOutId) {
        return this.pcRoutesRepository.findByTpkgOutId(tpkgOutId);
    }

    /**
     * Works in two passes. First, every stored package file is checked for existence, and a single
     * missing file stops the download with 404. Second, each id is resolved again, checked and
     * collected into the archive.
     */
    @Override
    public ResponseEntity<Object> downloadOutPackage(final List<Integer> ids) {
        final long operId = this.loggerAPIService.beginAction(
                ShellAction.SHL_SEND_TK_DIR.id(), ShellAction.getExtName(), ShellAction.getVersion()
        );
        //проверка наличия файлов упаковок в директории хранения
        final List<TpkgOut> tkList = this.tpkgOutRepo.findByIds(ids);
        // The existence check covers every package returned by findByIds that has a directory and
        // file name, before any state check.
        // One missing file aborts the whole download with 404 and no archive is built.
        final Result existResult = checkTkFileExists(tkList);
        if (existResult.getResultCode() != 0) {
            final String msg = existResult.getMessage() + "\nПроверьте настройки директории хранения Дельта.";
            this.loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            this.loggerAPIService.endAction(operId, "Выгрузка не выполнена.", ActionStates.ACTION_ERROR.Id());
            log.error(msg);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(msg);
        }

        // Ids rejected in the second pass are gathered here and named in the final action message
        // instead of failing the request.
        final List<Integer> errorIds = new ArrayList<>();
        final List<Path> paths = new ArrayList<>();
        //все ок, делаем список объектов для выгрузки
        for (final Integer id : ids) {
            // Each id is looked up on its own, so an id unknown to the database is logged and
            // skipped individually.
            final TpkgOut tpkgOut = this.tpkgOutRepo.findById(id);
            if (tpkgOut == null) {
                final String msg = "Упаковка " + id + " не найдена в СУБД";
                this.loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());

                errorIds.add(id);
                continue;
            }
            // This check also rejects blank file names, which the existence check only lets
            // through when they are null.
            if (tpkgOut.getDirName() == null || tpkgOut.getFileName() == null || tpkgOut.getFileName().isBlank()) {
                errorIds.add(id);
                continue;
            }
            // Packages in any of these four states are refused and logged. Any other state,
            // including the FORMED state that uploaded envelopes receive, may be downloaded.
            final TpkgOutStateEnum tpkgOutStateEnum = TpkgOutStateEnum.getById(tpkgOut.getStateId());
            if (Arrays.asList(
                    TpkgOutStateEnum.FORMING, TpkgOutStateEnum.FORMING_ERROR, TpkgOutStateEnum.NEED_SIGN, TpkgOutStateEnum.NEED_ENCRYPT
            ).contains(tpkgOutStateEnum)) {
                final String msg = "Выгрузка зашифрованного файла упаковки " + tpkgOut.getId() + " в текущем статусе не предусмотрена";
                this.loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());

                errorIds.add(id);
                continue;
            }
            // The package file lies directly in its directory, without the incoming_files level
            // used for single files.
            paths.add(Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName(), tpkgOut.getFileName()));
        }
        final ResponseEntity<Object> responseEntity = MyFileUtils.getMultiFiles(paths);
        for (final Path path : paths) {
            this.loggerAPIService.logEvent(operId, this.getClass().getName(), "Выгрузка файла " + path.getFileName().toString(), EventStates.EXECUTED.Id());
        }
        // As in downloadFilesNet, the action ends in the EXECUTED state even when some ids were
        // skipped.
        if (errorIds.isEmpty()) {
            this.loggerAPIService.endAction(operId, "Выгрузка исходящих упаковок выполнена успешно.", ActionStates.EXECUTED.Id());
        } else {
            this.loggerAPIService.endAction(operId, "Следующие упаковки не были выгружены " + errorIds, ActionStates.EXECUTED.Id());
        }
        return responseEntity;
    }

    /**
     * If saving the uploaded parts to the temporary directory fails, the method returns code 1
     * with that exception's message; otherwise it hands over to the path-based overload.
     */
    @Override
    public Result uploadReadyTK(final MultipartFile[] multipartFiles) {
        List<Path> files;
        try {
            files = MyFileUtils.saveMultipartFilesToTmpDir(multipartFiles);
        } catch (SaveMultipartFilesToTmpDirException e) {
            return new Result(1, e.getMessage());
        }
        return uploadReadyTK(files);
    }

    /**
     * Only files whose extension is xml, in any letter case, are parsed. Other files are just
     * deleted. A file that fails to upload is recorded with its message, and the loop goes on to
     * the next file.
     */
    @Override
    public Result uploadReadyTK(List<Path> files) {
        try {
            final Map<Path, String> notUploaded = new HashMap<>();

            for (final Path currentFilePath : files) {
                if (FilenameUtils.getExtension(currentFilePath.toString()).equalsIgnoreCase("xml")) {
                    final Result uploadResult = uploadOneReadyTk(currentFilePath);
                    if (uploadResult.getResultCode() != 0) {
                        notUploaded.put(currentFilePath, uploadResult.getMessage());
                    }
                }
                // Every input file is deleted once it has been handled, whether or not it was XML
                // and whether or not it was uploaded. An exception from the delete or from the
                // upload goes to the catch below, so later files in the list are not processed;
                // the catch deletes the files that remain.
                Files.delete(currentFilePath);
            }

            // If any file failed, the method returns code 1 with the failed names and their
            // messages in two bracketed lists.
            if (!notUploaded.isEmpty()) {
                List<String> notUploadedFilesNames = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                // Names and messages are filled in the same pass over the map, so position i in
                // both lists belongs to the same file. The order follows the HashMap, not the
                // input order.
                for (final Map.Entry<Path, String> n : notUploaded.entrySet()) {
                    notUploadedFilesNames.add(n.getKey().getFileName().toString());
                    errors.add(n.getValue());
                }
                return new Result(1, "Следующие файлы не были загружены: " + notUploadedFilesNames + ". " + errors);
            }

        } catch (Exception e) {
            log.error("Ошибка при загрузке ТК.", e);
            // Some files may already be gone, so deleteIfExists is used. A delete failure is only
            // logged, so the cleanup goes on through the rest of the list.
            for (final Path file : files) {
                try {
                    Files.deleteIfExists(file);
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                }
            }
            return new Result(1, "Ошибка при загрузке ТК.");
        }
        // Reached only when every XML file was added without an error message.
        return new Result(0, "Транспортные Конверты успешно загружены.");
    }

    /**
     * Builds one message naming every stored package file that is missing. Packages with a null
     * directory or file name are skipped and not counted as missing.
     */
    private Result checkTkFileExists(final List<TpkgOut> tkList) {
        final StringBuilder errorMsg = new StringBuilder("Файл(ы) ");
        for (final TpkgOut tk : tkList) {
            if (tk.getDirName() == null || tk.getFileName() == null) {
                continue;
            }
            final Path filePath = Path.of(appSettingsService.getStoragePath().toString(), tk.getDirName(), tk.getFileName());
            if (!Files.exists(filePath)) {
                errorMsg.append(filePath).append(", ");
            }
        }
        // The prefix "Файл(ы) " is 8 characters long, so any greater length means at least one
        // path was appended. For missing paths A and B the text is "Файл(ы) A, B, "; trimming 2
        // characters removes the trailing ", " before the closing phrase is added.
        if (errorMsg.length() > 8) {
            errorMsg.setLength(errorMsg.length() - 2);
            errorMsg.append(" отсутствует(ют) в директории хранения. ");
            return new Result(1, errorMsg.toString());
        }
        return new Result(0);
    }

    /**
     * Turns one envelope XML into a new outgoing package. Failures in reading the XML, parsing the
     * date or parsing the part numbers happen outside the try below and propagate to
     * uploadReadyTK. Only errors from addTpkgOut become a per-file Result.
     */
    private Result uploadOneReadyTk(final Path tkPath) {
        final XmlSerializer<Tk> xmlSerializer = new XmlSerializer<>(tkPath.toFile(), Tk.class);
        final Tk tk = xmlSerializer.read();
        //всегда проверяем, не было ли уже загруженно точно такого файла по уникальному идентификатору.
        //если будет такой, выдаем ошибку пользователю и не обрабатываем.
        final List<TpkgOut> tpOutWithTheSameGuid = tpkgOutRepo.findByGuid(tk.getGuidTpkg());
        // The duplicate check by envelope guid runs before the date is parsed or any data sections
        // are checked, so a repeated envelope is rejected without further validation.
        if (!tpOutWithTheSameGuid.isEmpty()) {
            return new Result(1, "ТК с аналогичными УникИдТК ранее был загружен.");
        }
        log.info(tk.toString());
        final LocalDateTime dateTimeCreate = LocalDateTime.parse(tk.getDateTimeCreate(), DateTimeFormatter.ofPattern(DATE_TIME_PATTERN));
        String packageGuid = null;
        Integer partsCount = null;
        Integer partNum = null;
        String formCode = null;
        //по идее у одного ТК все файлы одного вида (типа и версии)
        final List<TkDatas> datas = tk.getTkDatas();
        // An envelope with no data sections is refused; no package is created.
        if (datas == null || datas.isEmpty()) {
            return new Result(1, "ТК не загружен. ТК не содержит разделы <ДанныеТК>.");
        }
        //если PackagePart задан, то это часть пакета
        if (tk.getPackagePart() != null) {
            // Part fields are set only when the envelope is a package part; otherwise they and
            // formCode stay null on the package DTO. Integer.valueOf throws on non-numeric counts.
            packageGuid = tk.getPackagePart().getPackageGuid();
            partsCount = Integer.valueOf(tk.getPackagePart().getPartsCount());
            partNum = Integer.valueOf(tk.getPackagePart().getPartNumber());
            //поскольку у нас все файлы одного вида в одном ТК
            formCode = datas.get(0).getEmessage().getCodeEs();
        }
        final List<TpkgOutFileApiDto> filesList = new ArrayList<>();
        // Each data section becomes one file DTO in the PACKED state; regn and filn are both
        // parsed from the same organisation code.
        for (final TkDatas data : datas) {
            final Emessage emessage = data.getEmessage();
            // готовим список файлов для упдаковки
            final TpkgOutFileApiDto tpFileDto = TpkgOutFileApiDto.builder()
                    .fileName(emessage.getFileName())
                    .formCode(emessage.getCodeEs())
                    .regn(TransportPackageUtils.parseRegn(emessage.getCodeOrg()))
                    .filn(TransportPackageUtils.parseFiln(emessage.getCodeOrg()))
                    .guid(emessage.getGuidMsg())
                    .stateId(TpkgOutFileStateEnum.PACKED.getId())
                    //если тип TpkgOutTypeEnum.TE то всегда передаем 1
                    .repType("1")
                    //поскольку в ТК нет даты (пока) ставим дату, которая не выводится на экран
                    .dateReport(LocalDate.of(1970, 1, 1))
                    .dateCreate(LocalDateTime.now())
                    .build();
            filesList.add(tpFileDto);

        }
        // Every uploaded envelope gets the same fixed type, option, source, task and FORMED state.
        // The guid is copied from the file, which is what the duplicate check above relies on.
        final TpkgOutApiDto tpkgOutApiDto = TpkgOutApiDto.builder()
                .typeId(TpkgOutTypeEnum.TE.getId())
                .optId(TpkgOutOptsEnum.INTO_ONE_FILE.getId())
                .srcId(TpkgOutSrcEnum.FROM_LOCAL_DISK.getId())
                .stateId(TpkgOutStateEnum.FORMED.getId())
                .taskId(TpkgTaskEnum.LK.getId())
                .dateCreate(dateTimeCreate)
                .guidTpkg(tk.getGuidTpkg()) // важно, мы из файла копируем идентификатор упаковки в ROKO в нашу внутреннюю систему
                .formCode(formCode)
                .guidPkg(packageGuid)
                .partCnt(partsCount)
                .partNum(partNum)
                .tpkgOutFileApiDtoList(filesList)
                //поскольку в ТК нет даты (пока) ставим дату, которая не выводится на экран
                .dateReport(LocalDate.of(1970, 1, 1))
                .pluginId(OKO_PLUGIN_ID)
                .build();
        // The original file path is passed along as text, so addTpkgOut can take the file before
        // uploadReadyTK deletes it.
        try {
            return tpkgOutAPIService.addTpkgOut(tpkgOutApiDto, tkPath.toString());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при добавлении файла " + tkPath.getFileName() + " " + e.getMessage());
        }
    }

    @Override
    public Iterable<TpkgOutFileState> getTpkgOutFileStates() {
        return tpkgOutFileStateRepo.findAll();
    }

    /**
     * Runs the access grant and rethrows an access-right failure as TpkgOutException, keeping it
     * as the cause.
     */
    @Override
    public void addUsersAccessToTpkgOut(Integer tpkgOutId) throws TpkgOutException {
        try {
            tpkgOutService.addUsersAccessToTpkgOutByRepAccessOrCurrentUser(tpkgOutId);
        } catch (TpkgOutAccesRightException e) {
            throw new TpkgOutException(e);
        }
    }
}
