/*
 * Turns a zip archive into a signed, encrypted conveyor package, either from files uploaded by a
 * user or from a report file already held in the report registry. The archive's name is parsed
 * into an ogrn, entry point, optional okud and report date; the archive is then unpacked into a
 * timestamped store directory and its contents checked. A TpkgOut row and one TpkgOutFile row per
 * kept file are inserted, and the package is passed on for signers, access rights, mail notice,
 * signing, and packing with encryption. For uploads, a registry report is also created and linked
 * to the file rows.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignOrEcryptException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.exception.SignOptionException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutAccesRightException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutInsertException;
import ru.ixravik.uc.uccontainer.exception.UnzipException;
import ru.ixravik.uc.uccontainer.model.db.PluginEnum;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutOptsEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSrcEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepoCrud;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@Service
@RequiredArgsConstructor
public class PrepareTaLkConveyorServiceImpl implements PrepareTaLkConveyorService{

    private final static Logger log = LoggerFactory.getLogger(PrepareTaLkConveyorServiceImpl.class);
    private final TpkgOutFileRepoCrud tpkgOutFileRepoCrud;
    private final ReportReestrService reportReestrService;
    private final TpkgOutService tpkgOutService;
    private final LoggerAPIService loggerAPIService;
    private final AppSettingsService appSettingsService;
    private final PluginsRegister pluginsRegister;
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final TALKSignService talkSignService;
    private final MassMailNotificationService massMailNotificationService;
    private final PrepareTaLkService prepareTaLkService;
    private final ReportRepository reportRepository;

    /**
     * Used both for the plugin-version lookup and as the plugin id of a registry report built from
     * an uploaded archive.
     */
    private static final String CONVEYOR_PLUGIN_ID = "140114";

    /**
     * Result codes: 0 when every archive is packed, 1 when upload or packing fails, 3 when
     * packages were made but a no-sign exception came back. The attorneys and packageOptionId
     * parameters are not read here.
     */
    @Override
    public Result createTaLkFromDisk(MultipartFile[] multipartFiles, boolean[] attorneys, int packageOptionId
            , boolean useSignOption, Long signOptionId, Integer[] signTypeRoles) {
        log.info("start form Conveyor tpkgout from disk.");
        // The operation id opened here is closed by exactly one endAction call on each exit path,
        // with an error, warning or executed state.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DISK.id(), ShellAction.getExtName(), ShellAction.getVersion());
        List<Path> paths;
        try {
            paths = MyFileUtils.saveMultipartFilesToTmpDir(multipartFiles);
            // An empty upload is turned into the same exception as a failed save, so it also
            // returns code 1.
            if (paths.isEmpty()) {
                throw new SaveMultipartFilesToTmpDirException("Нет файлов для упаковки.");
            }

        } catch (SaveMultipartFilesToTmpDirException e) {
            log.error("Error upload files to tmp dir ", e);
            String msg = "Ошибка при загрузке файлов во временную директорию:" + e.getMessage();
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        }
        try {
            CreateTaLkNoSignOrEcryptException createTaLkNoSignOrEcryptException = null;
            for (Path path : paths) {
                try {
                    // Each archive gets its own fresh AtomicLong, because here the package id is
                    // not needed after the call.
                    createOneTaLkFromDisk(operId, path, useSignOption, signOptionId, signTypeRoles, null, new AtomicLong(), true);
                } catch (CreateTaLkNoSignException e) {
                    // A missing-sign exception does not stop the loop; later archives are still
                    // packed, and only the last such exception is kept. Any other
                    // CreateTaLkException leaves the loop at once and skips the remaining
                    // archives.
                    createTaLkNoSignOrEcryptException = e;
                }
            }
            // Temporary uploads are removed before the saved exception is rethrown. The catch
            // blocks below remove them again for the paths that skip this line.
            MyFileUtils.deleteTmpFiles(paths);
            if (createTaLkNoSignOrEcryptException != null) {
                // The rethrown exception is caught by the warning branch below, giving code 3
                // rather than an error.
                throw createTaLkNoSignOrEcryptException;
            }
            loggerAPIService.endAction(operId, "Процедура формирования ТАЛК Конвейер завершена", ActionStates.EXECUTED.Id());
            return new Result(0, "ТА ЛК Конвеер успешно сформирован(ы).");
        } catch (CreateTaLkException e) {
            log.error("Error create TALK ", e);
            String msg = "Ошибка при формировании ТАЛК Конвейер: " + e.getMessage();
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
            MyFileUtils.deleteTmpFiles(paths);
            return new Result(1, msg);
        }
        catch (CreateTaLkNoSignOrEcryptException e){
            log.warn(e.getMessage());
            loggerAPIService.endAction(operId, e.getMessage(), ActionStates.WARNING.Id());
            MyFileUtils.deleteTmpFiles(paths);
            return new Result(3, e.getMessage());
        }
        catch (RuntimeException e){
            log.error("Error create TALK ", e);
            loggerAPIService.endAction(operId, "Ошибка при формировании ТАЛК Конвейер: " + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            MyFileUtils.deleteTmpFiles(paths);
            throw e;
        }

    }

    /**
     * Packs one stored report file and returns the new package id. A report in FORMED state moves
     * to PACKED and is linked to the package, both on success and when a missing-sign exception
     * arrives.
     */
    @Override
    public Integer processOneOesFromDb(long operId, Report report, Integer[] sigIds, Long signOptionId
            , boolean useSignOption, boolean isUiShell)
            throws CreateTaLkException, CreateTaLkNoSignException
    {
        // Starts at -1 so the catch below can tell whether the package row was inserted before the
        // missing-sign exception was thrown.
        AtomicLong atomicTpkgOutId = new AtomicLong(-1);
        try {
            Path filePath = reportReestrService.getStoredReportFile(report);
            TpkgOut tpkgOut = createOneTaLkFromDisk(operId, filePath, useSignOption, signOptionId, sigIds, report, atomicTpkgOutId, isUiShell);
            if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                report.setStatusReport(StatusReport.PACKED.getCode());
                report.setTpkgOutId((long) tpkgOut.getId());
                reportRepository.save(report);
            }
            log.info("Упаковка ТА ЛК из БД. Конец.");
            return tpkgOut.getId();
        } catch (ReportReestrException e) {
            log.error("Не удалось получить файл отчета из реестра отчетной информации: ", e);
            throw new CreateTaLkException("Не удалось получить файл отчета из реестра отчетной информации.id отчета = " + report.getId() + ": " + e.getMessage());
        }
        catch (CreateTaLkNoSignException e){
            if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                report.setStatusReport(StatusReport.PACKED.getCode());
                // When the failure came before the insert, the report is still marked PACKED but
                // gets a null package id.
                report.setTpkgOutId(atomicTpkgOutId.get()>-1 ? atomicTpkgOutId.get() : null);
                reportRepository.save(report);
            }
            throw e;
        }
    }

    /**
     * Steps run in a fixed order: the name is validated before any directory is made, and contents
     * are checked after unpacking but before the zip is copied or any row is inserted. So a name
     * or content error leaves no database rows, though it can leave a created store directory with
     * extracted files.
     */
    private TpkgOut createOneTaLkFromDisk(long operId, Path filePath, boolean useSignOption
            , Long signOptionId, Integer[] signTypeRoles, Report report, AtomicLong atomicTpkgOutId, boolean isUiShell)
            throws CreateTaLkException, CreateTaLkNoSignException
    {
        // парсинг и проверка имени файла
        ConveyorInfo conveyorInfo = getInfoFromFileName(filePath.getFileName().toString());
        checkConveyorFileName(conveyorInfo);
        // The relative path is computed once and used both for the store directory and for the
        // dirName column of the package row.
        Path relativePath = relativePath(conveyorInfo);

        //Создаем хранилище
        Path storeDir = createStore(relativePath);

        //Разархивируем
        List<Path> incomingFiles = unZip(filePath, storeDir);
        //Проверяем корректность содержимого архива
        checkConveyorFiles(parseArchFilesTypeByNames(incomingFiles));
        //Копируем файл упаковки в хранилище
        Path filePathStore = copyFileToStore(filePath, storeDir);

        // The subject comes from the parsed file name for uploads and from the report fields for
        // registry input.
        String msgSubject = formMsgSubject(conveyorInfo, report);
        TpkgOut tpkgOut;
        try {
            tpkgOut = insertTpkgOut(relativePath, filePathStore.getFileName().toString(), (report == null ? TpkgOutSrcEnum.FROM_LOCAL_DISK : TpkgOutSrcEnum.FROM_DB).getId(), useSignOption, signOptionId, msgSubject, isUiShell);
            // The id is published through the shared AtomicLong right after the insert, so a
            // caller can see it even if a later step throws.
            atomicTpkgOutId.set(tpkgOut.getId().intValue());
        }
        catch (TpkgOutInsertException e)
        {
            log.error("Error add tpkgOut to DB.", e);
            throw new CreateTaLkException("Ошибка добавление упаковки в СУБД: "+ e.getMessage(), e);
        }
        try {
            List<TpkgOutFile> tpkgOutFiles = insertTpkgOutFiles(tpkgOut.getId(), incomingFiles, conveyorInfo, report);
            talkSignService.addSigns(tpkgOut, signTypeRoles);
            tpkgOutService.addUsersAccessToTpkgOutByRepAccessOrCurrentUser(tpkgOut.getId());
            massMailNotificationService.notifyTpkgOutFile( tpkgOut.getId() );
            // Only uploaded archives get a new registry report; registry input already has one,
            // and its id is set on the XML/XBRL rows during insert.
            if (Integer.valueOf(TpkgOutSrcEnum.FROM_LOCAL_DISK.getId()).equals(tpkgOut.getSrcId())) {
                Report reportFromConveyorInfo = reportReestrService.addReportFromConveyorInfo(filePath, tpkgOut, tpkgOutFiles, conveyorInfo, CONVEYOR_PLUGIN_ID, pluginsRegister.getVersion(CONVEYOR_PLUGIN_ID));
                // привязываем ИД отчета к каждому файлу упаковки
                tpkgOutFiles.forEach(tpkgOutFile -> {tpkgOutFile.setReportId(reportFromConveyorInfo.getId()); tpkgOutFileRepoCrud.save(tpkgOutFile);    });
            }
            // Signing returns a TpkgOut that replaces the local reference, and packing then works
            // on that returned object.
            tpkgOut = talkSignService.sign(operId, tpkgOut);
            prepareTaLkService.packToMatrixAndEncrypt(operId, tpkgOut);
        }catch (SignOptionException e) {
            log.error("Error add signs roles to tpkg {}, rollback add tpkgOut.", tpkgOut.getId(), e);
            throw new CreateTaLkException("Ошибка формирования подписей упаковки: " + e.getMessage(), e);
        }catch (TpkgOutAccesRightException e) {
            log.error("Error add user access rights to tpkg {}, rollback add tpkgOut.", tpkgOut.getId(), e);
            throw new CreateTaLkException("Ошибка формирования прав на упаковку: " + e.getMessage(), e);

        } catch (ReportReestrException e) {
            log.error("Error while add new report to reestr:", e);
            throw new CreateTaLkException("Ошибка добавления отчета в реестр документов." + e.getMessage(), e);
        }

        return tpkgOut;
    }

    /**
     * Dates are written as dd.MM.yyyy. With a report, the okud goes first and the form code
     * follows in brackets, but only when the okud has text; otherwise the form code alone is used.
     */
    private String formMsgSubject(ConveyorInfo conveyorInfo, Report report) {
        if (report == null) {
            return "Документ "+conveyorInfo.getEntryPoint()+"; отчётная дата "+conveyorInfo.getReportDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        }
        else{
            return  StringUtils.hasText(report.getOkud())
                    ? "Документ "+report.getOkud()+" ("+report.getFormCode()+"); отчётная дата "+report.getDateReport().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                    : "Документ "+report.getFormCode()+"; отчётная дата "+report.getDateReport().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        }
    }

    private void checkConveyorFileName(ConveyorInfo conveyorInfo) throws CreateTaLkException{
        // Checks are made on parsed fields, so they hold whatever path produced the ConveyorInfo.
        if (!conveyorInfo.extension.equalsIgnoreCase("zip")) {
            throw new CreateTaLkException("Процесс упаковки остановлен, т.к отсутствует пакет отчётности с подходящей структурой");
        }
        if (!conveyorInfo.prefix.equalsIgnoreCase("arch")) {
            throw new CreateTaLkException("Отчет не может быть загружен. Нарушено требование по наименивю файла отчетности, отсутствует префикс <arch>.");
        }
    }

    /**
     * Lombok's NonNull makes a null list fail at once. Keys are the extracted paths, so each file
     * appears once.
     */
    private Map<Path, ConveyorFileType> parseArchFilesTypeByNames(@NonNull List<Path> incomingFiles){
        Map<Path, ConveyorFileType> result=new HashMap<>();
        incomingFiles.forEach(path -> result.put(path, parseArchFileTypeByName(path))
        );
        return result;
    }

    /**
     * Names are lowercased first, and the executable test runs before the others, so an executable
     * extension wins over any prefix. For example, xbrl_main.xml is XBRL, service.xml is SERVICE,
     * and service.xbrl is APPENDIX because SERVICE needs the xml extension.
     */
    private ConveyorFileType parseArchFileTypeByName(Path incomingFile){
        String fileName = incomingFile.getFileName().toString().toLowerCase();
        String ext = FilenameUtils.getExtension(fileName);
        if (MyFileUtils.isExecutableExt(ext)){
            return ConveyorFileType.EXECUTABLE;
        }
        if (fileName.startsWith("service") && ext.equals("xml")) {
            return ConveyorFileType.SERVICE;
        }
        if (fileName.startsWith("xbrl") && (ext.equals("xml") || ext.equals("xbrl"))) {
            return ConveyorFileType.XBRL;
        }
        return ConveyorFileType.APPENDIX;
    }

    /**
     * Any executable rejects the whole archive, and at least one XBRL file is required, so an
     * empty archive is also rejected.
     */
    private void checkConveyorFiles(Map<Path, ConveyorFileType> conveyorFilesMap) throws CreateTaLkException{
        if (conveyorFilesMap.containsValue(ConveyorFileType.EXECUTABLE)){
            throw new CreateTaLkException("Архив Конвейер содержит исполняемый файл");
        }
        if (!conveyorFilesMap.containsValue(ConveyorFileType.XBRL)){
            throw new CreateTaLkException("Архив Конвейер не содержит файла-отчета XBRL (XML-TAX).");
        }
    }

    /**
     * Parses from both ends: the prefix up to the first underscore, the date as the last eight
     * characters before the extension, the ogrn up to the next underscore, and an optional
     * seven-digit okud after the last underscore. Whatever is left becomes the entry point.
     */
    public ConveyorInfo getInfoFromFileName(String inFileName) throws CreateTaLkException {
        try {
            ConveyorInfo conveyorInfo = new ConveyorInfo();
            conveyorInfo.fileName = inFileName;
            String fileName = inFileName;

            //Структура имени файла из Конвейер:
            //arch_ogrn_entry-point[_okud]_report-date.zip

            //** Расширение файла
            conveyorInfo.extension = FilenameUtils.getExtension(fileName);
            // This exception is caught by the general catch below, so the caller receives it
            // wrapped with the parse-error prefix.
            if (!conveyorInfo.extension.equalsIgnoreCase("zip")) {
                throw new CreateTaLkException("Процесс упаковки остановлен, т.к отсутствует пакет отчётности с подходящей структурой");
            }
            //** Префикс
            int prefixPos = fileName.indexOf("_");
            if (prefixPos==-1 || !fileName.substring(0, prefixPos).equalsIgnoreCase("arch")) {
                throw new CreateTaLkException("Отчет не может быть загружен. Нарушено требование по наименивю файла отчетности, отсутствует префикс <arch>.");
            }
            // After the check above, the prefix always matches arch in any case, and the stored
            // prefix keeps the case it had in the name.
            String prefix = fileName.substring(0, prefixPos);
            if (prefix.equalsIgnoreCase("arch")) {
                conveyorInfo.prefix = prefix;
                fileName = fileName.substring(prefixPos + 1);
                conveyorInfo.noPrefixFileName = fileName;
            }

            //*** Дата отчетности
            fileName = FilenameUtils.removeExtension(fileName); //убираем расширение
            // A name shorter than eight characters here throws StringIndexOutOfBoundsException,
            // which the general catch turns into a CreateTaLkException.
            String reportDateStr = fileName.substring(fileName.length() - 8);
            conveyorInfo.reportDateStr = reportDateStr;
            conveyorInfo.reportDate = LocalDate.parse(reportDateStr, DateTimeFormatter.ofPattern("uuuuMMdd"));

            // Drops the eight date characters plus the one separator before them, so the name must
            // have an underscore just before the date.
            fileName = fileName.substring(0, fileName.length() - 9);//убираем дату отчета и знак _

            //*** OGRN
            int ogrnPos = fileName.indexOf("_");
            // With no underscore left, indexOf gives -1 and substring throws, which is reported as
            // a parse error.
            conveyorInfo.ogrn = fileName.substring(0, ogrnPos);
            fileName = fileName.substring(ogrnPos + 1); //убираем ОГРН и знак _

            //*** поиск ОКУД
            int okudPos = fileName.lastIndexOf("_");
            // Moves past the underscore; with no underscore, lastIndexOf gives -1 and this becomes
            // 0, so the whole remainder is tested as the okud.
            okudPos++;
            String okud = fileName.substring(okudPos);
            // For a remainder of form_a_1234567 the okud is 1234567 and the entry point becomes
            // form_a. For a remainder of plain 1234567, the okud is set but the entry point keeps
            // the seven digits, because okudPos is 0.
            if (okud.length() == 7 && isDigitsOnly(okud)) {
                conveyorInfo.okud = okud;
                if (okudPos > 0) {
                    fileName = fileName.substring(0, okudPos - 1); //убираем ОКУД и знак _
                }
            }
            conveyorInfo.entryPoint=fileName;
            return conveyorInfo;
        }catch (Exception e) {
            log.error("ConveyorInfo fileName (reportDate) parse exception.", e);
            throw new CreateTaLkException("Ошибка разбора имени файла расширения Конвеер:"+e.getMessage(), e);
        }
    }

    /**
     * Returns true for an empty string. Character.isDigit also accepts non-ASCII digits.
     */
    private boolean isDigitsOnly(String text) {
        for (char c : text.toCharArray()) {
            if (!Character.isDigit(c))
                return false;
        }
        return true;
    }

    private Path relativePath(ConveyorInfo conveyorInfo){
        //** формирование пути ТА ЛК относительно файлового хранилища
        //Основ. директория: TA_LK_CONVEYOR
        //Имя директории: <entry point>\<ддммгггг(дата_отчета)_ддммгггг_ччммсс_ммм(дата и время создания упаковки)>
        String dateReportStr=conveyorInfo.reportDate.format(DateTimeFormatter.ofPattern("ddMMyyyy"));
        // The creation timestamp down to milliseconds keeps repeated runs for the same entry point
        // and report date in separate directories.
        String createTimeStr= LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddMMyyyy_HHmmss_SSS"));
        return Path.of("TA_LK_CONVEYOR", conveyorInfo.entryPoint, dateReportStr+"_"+createTimeStr);
    }

    private Path createStore(Path relatedPath) throws CreateTaLkException{
        // Builds storage/relative/incoming_files. createDirectories does not fail if these already
        // exist, and the method returns the parent, not incoming_files.
        Path tkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), relatedPath.toString());
        Path incomingFilesDirFullPath = Path.of(tkDirFullPath.toString(), "incoming_files");
        try {
            Files.createDirectories(incomingFilesDirFullPath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при создании директорий для хранения ТАЛК.", e);
        }
        return tkDirFullPath;
    }

    private Path copyFileToStore(Path filePath, Path storeDir) throws CreateTaLkException
    {
        try {
            // The target path is built separately because copyFileToDirectory returns nothing. The
            // original zip ends up beside incoming_files, and the copy keeps its file date.
            Path filePathStore = Path.of(storeDir.toString(), filePath.getFileName().toString());
            FileUtils.copyFileToDirectory(filePath.toFile(), storeDir.toFile(), true);
            return filePathStore;
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при переносе файла в директорию хранения:" + e.getMessage(), e);
        }
    }

    private List<Path> unZip(Path filePath, Path storeDir) throws CreateTaLkException
    {
        try {
            // Extracts into the incoming_files subdirectory that createStore made. The returned
            // list drives both the content check and the file rows.
            Path incomingPath = Path.of(storeDir.toString(), "incoming_files");
            return MyFileUtils.unZipByOS(filePath, incomingPath);
        } catch (UnzipException e) {
            throw new CreateTaLkException("Ошибка при разархивации файлов в директории хранения:" + e.getMessage(), e);
        }
    }

    /**
     * Every package starts in NEED_SIGN state with one part. The sign option is stored only when
     * useSignOption is true, uiShell is kept as 1 or 0, and the id returned by the insert is set
     * on the built object.
     */
    private TpkgOut insertTpkgOut(Path relativePath, String fileName, int srcId, boolean useSignOption, Long signOptionId, String msgSubject, boolean isUiShell) throws TpkgOutInsertException {
        TpkgOut tpkgOut = TpkgOut.builder()
                .typeId(TpkgOutTypeEnum.LK_CONVEYOR.getId())
                .optId(TpkgOutOptsEnum.INTO_SEPARATE_FILES.getId())
                .srcId(srcId)
                .stateId(TpkgOutStateEnum.NEED_SIGN.getId())
                .taskId(TpkgTaskEnum.CONVEYOR.getId())
                .pluginId(PluginEnum.CONVEYOR.getPluginId())
                .pluginVer(pluginsRegister.getVersion(CONVEYOR_PLUGIN_ID))
                .dirName(relativePath.toString())
                .fileName(fileName)
                .guidTpkg(UUID.randomUUID().toString())
                .guidPkg(" ")
                .dateCreate(LocalDateTime.now())
                .partCnt(1)
                .signOptionId(useSignOption ? signOptionId : null)
                .uiShell(isUiShell ? 1 : 0)
                .msgSubject(msgSubject)
                .build();
        tpkgOut.setId(tpkgOutRepo.insert(tpkgOut));
        return tpkgOut;
    }

    /**
     * Skipped files give an empty Optional and are left out, so the list can be shorter than
     * incomingFiles; order follows the extracted list.
     */
    private List<TpkgOutFile> insertTpkgOutFiles(Integer tpkgOutId, List<Path> incomingFiles, ConveyorInfo conveyorInfo, Report report) throws CreateTaLkException {
        List<TpkgOutFile> tpkgOutFiles = new ArrayList<>();
        for (Path incomingFile : incomingFiles) {
            Optional<TpkgOutFile> tpkgOutFileOptional = insertTpkgOutFile(tpkgOutId, incomingFile, conveyorInfo, report);
            tpkgOutFileOptional.ifPresent(tpkgOutFiles::add);
        }
        return tpkgOutFiles;
    }

    private Optional<TpkgOutFile> insertTpkgOutFile(Integer tpkgOutId, Path incomingFile, ConveyorInfo conveyorInfo, Report report) throws CreateTaLkException {
        LocalDateTime createDateTime;
        try {
            // The time is read before the skip test below, so a read failure aborts packing even
            // for a file that would be skipped.
            createDateTime = MyFileUtils.dateTime(incomingFile);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка определения времени создания файла упаковки");
        }
        String fileName = incomingFile.getFileName().toString();
        // Matches service anywhere in the lowercased name, which is wider than the SERVICE type,
        // so a name such as report_service.pdf is also not stored.
        if (fileName.toLowerCase().contains("service")) {
            return Optional.empty(); //не сохраняем файлы упаковки, в имени которых есть service.
        }
        // Takes the text after the last dot. A name with no dot gives -1 + 1 = 0, so the whole
        // lowercased name is compared.
        String extFile = fileName.toLowerCase().substring(fileName.lastIndexOf(".") + 1);
        LocalDate dateReport = conveyorInfo.getReportDate();
        TpkgOutFile tpkgOutFile;
        if (extFile.equals("xml") || extFile.equals("xbrl")) {
            String okud = conveyorInfo.getOkud();
            String formCode = conveyorInfo.getEntryPoint();
            Long reportId = null;
            // With a registry report, its okud, form code, report date, creation time and id
            // replace the values from the file name and the file's own time.
            if (report != null) {
                okud = report.getOkud();
                formCode = report.getFormCode();
                dateReport = report.getDateReport();
                createDateTime = report.getDateCreate();
                reportId = report.getId();
            }
            tpkgOutFile = TpkgOutFile.builder().tpkgId(tpkgOutId)
                    .stateId(1)
                    .repType("1")
                    .fileName(fileName)
                    .guid(UUID.randomUUID().toString())
                    .okud(okud)
                    .formCode(formCode)
                    .dateReport(dateReport)
                    .dateCreate(createDateTime)
                    .reportId(reportId)
                    .build();
        } else {
            // Other files keep only the package id, state, name and dates, with no guid, okud,
            // form code or report id.
            tpkgOutFile = TpkgOutFile.builder().tpkgId(tpkgOutId)
                    .stateId(1)
                    .fileName(fileName)
                    .dateReport(dateReport)
                    .dateCreate(createDateTime)
                    .build();
        }
        tpkgOutFile.setId(tpkgOutFileRepo.insert(tpkgOutFile));
        return Optional.of(tpkgOutFile);
    }

    /**
     * Categories assigned by file name and extension, used only to accept or reject an archive's
     * contents.
     */
    enum ConveyorFileType{ XBRL, SERVICE, APPENDIX, EXECUTABLE}

}
