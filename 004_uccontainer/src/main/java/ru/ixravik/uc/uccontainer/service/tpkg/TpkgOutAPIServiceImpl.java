/*
 * Takes in outgoing packages through the API, checks their metadata and stores their files under
 * the storage directory from appSettingsService, then records the package, its file rows and user
 * access through the repositories. In one flow the caller supplies a finished package file plus
 * optional inner files (addTpkgOut, addAndSendTpkgOut). In the other, createTpkgOut builds the
 * package from uploaded inner files, addInnerFiles adds more while the state is FORMING, and
 * packTpkgOut zips the recorded files and marks the package FORMED. send signs or encrypts by
 * state, picks subject, route and dispatch method, and hands the package to directory, email or
 * personal-cabinet sending. The Result wrappers turn exceptions into codes (0 success, 1 error, 2
 * packed but not sent, 3 retryable packing error) and delete the package record as a rollback
 * where a step after insertion fails.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CantReadFileException;
import ru.ixravik.uc.uccontainer.exception.CryptoApiServiceException;
import ru.ixravik.uc.uccontainer.exception.EcnryptTALKException;
import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.exception.MyFileUtilsException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToDirException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutFatalZipException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutInsertException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutZipException;
import ru.ixravik.uc.uccontainer.model.db.DispatchMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutAccess;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.TpkgOutDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutApiDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutFileApiDto;
import ru.ixravik.uc.uccontainer.repo.profiledb.DeltaUsersRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutAccessRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.CryptoAPIService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.PersonalCabinetService;
import ru.ixravik.uc.uccontainer.service.SendingEmailService;
import ru.ixravik.uc.uccontainer.service.SendingToDirectoryService;
import ru.ixravik.uc.uccontainer.service.foiv.OutgoingFoivTAService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Spring bean whose collaborators are all final and set once by the constructor at the end of the
 * class, so the service keeps no mutable state of its own between calls.
 */
@Service
public class TpkgOutAPIServiceImpl implements TpkgOutAPIService {
    private final static Logger log = LoggerFactory.getLogger(TpkgOutAPIServiceImpl.class);

    /**
     * Used only by encrypt, and only for packages of type LK_ROKO.
     */
    private final PrepareTaLkService prepareTaLkService;
    /**
     * Used for its deleteTpkgOut, the rollback step after failures once a package record exists.
     */
    private final TpkgOutService tpkgOutService;
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final AppSettingsService appSettingsService;
    private final PersonalCabinetService personalCabinetService;
    private final SendingEmailService sendingEmailService;
    private final SendingToDirectoryService sendingToDirectoryService;
    /**
     * Called by signAndEncryptInnerFiles for FOIV packages in the ready-file flow.
     */
    private final OutgoingFoivTAService outgoingFoivTAService;
    private final DeltaUsersRepository deltaUsersRepository;
    private final TpkgOutAccessRepository tpkgOutAccessRepository;
    /**
     * Notified after package and file rows are created, and when an auto-send fails and the
     * package is deleted.
     */
    private final MassMailNotificationService massMailNotificationService;
    /**
     * Processes each uploaded inner file in the build flows and returns the path of the file that
     * goes into the package in its place.
     */
    private final CryptoAPIService cryptoAPIService;

    /**
     * Passes an empty inner-file list, so copyInnerFiles only logs a warning and stores nothing
     * besides the main file.
     */
    @Override
    public Result addTpkgOut(TpkgOutApiDto tpkgOutApiDto, String filePath) throws InputParameterException, CantReadFileException {
        return addTpkgOut(tpkgOutApiDto, filePath, new ArrayList<>());
    }

    /**
     * Order matters: checkTpkgOut may fill in the GUID and dateCreate that the directory name is
     * built from, copyTpkgFile then sets dirName and fileName on the dto, and copyInnerFiles
     * writes into that dirName. A failed insert returns code 1 with no record to remove; a failure
     * after the insert deletes the record.
     */
    @Override
    public Result addTpkgOut(TpkgOutApiDto tpkgOutApiDto, String filePath, List<Path> innerFiles) throws InputParameterException, CantReadFileException {
        log.info("add tpkg:{}, filePath:{} ", tpkgOutApiDto, filePath);
        //----------------check input params
        checkTpkgOut(tpkgOutApiDto, filePath);
        //----------------copy main file and inner files as files in storage
        copyTpkgFile(tpkgOutApiDto, Path.of(filePath));
        // Depends on dirName set by copyTpkgFile just above; inner files go to its incoming_files
        // subfolder.
        copyInnerFiles(tpkgOutApiDto, innerFiles);

        Integer tpkgOutId;
        try {
            // Inserts the package row and then one row per entry of the dto's file list; the new
            // id is also set on the dto.
            tpkgOutId = insertToDbTpkgOut(tpkgOutApiDto);
        } catch (TpkgOutInsertException e) {
            String msg = "Ошибка при добавлении упаковки:" + e.getMessage();
            log.error(msg, e);
            return new Result(1, msg);
        }
        // Loaded before the try so the finally block can pass the same object to the notification
        // even when a later step fails and the record is deleted.
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);

        try {
            addAccess(tpkgOutId, tpkgOutApiDto);

            // The outer test drops LK_ROKO and TE; of the rest only FOIV goes on to signing, and
            // other types do nothing here.
            if (!tpkgOutApiDto.getTypeId().equals(TpkgOutTypeEnum.LK_ROKO.getId()) &&
                    !tpkgOutApiDto.getTypeId().equals(TpkgOutTypeEnum.TE.getId())) {
                if (tpkgOutApiDto.getTypeId().equals(TpkgOutTypeEnum.FOIV.getId())) {
                    // Signs only when at least one inner file's state asks for a signature or
                    // encryption; otherwise this is a no-op.
                    signAndEncryptInnerFiles(tpkgOutId, tpkgOutApiDto);
                }
            }
        } catch (Exception e) {
            log.error("Ошибка при добавлении упаковки", e);
            //rollback
            Result resultDelete = tpkgOutService.deleteTpkgOut(new Integer[]{tpkgOutId});
            if (resultDelete != null && resultDelete.getResultCode() != 0) {
                String msgerr = "Ошибка при попытке добавления " + e.getMessage() + " и последующего удаления упаковки " + resultDelete.getMessage();
                log.error(msgerr, e);
                return new Result(1, msgerr);
            }
            return new Result(1, e.getMessage());
        } finally {
            // The finally block runs on success and on each error path that reaches the try, after
            // the rollback delete has run.
            massMailNotificationService.notifyTpkgOut(tpkgOut, null);
        }

        // The data carries the new id as an Integer; addAndSendTpkgOut casts it back from getData.
        return new Result(0, "Файл упаковки помещен в хранилище, запись в реестре упаковок создана, id=" + tpkgOutId, tpkgOutId);
    }

    /**
     * A null or empty path list is not an error and only logs a warning, but a non-empty list
     * requires the dto to describe its files, and each path's name must appear in that
     * description.
     */
    private void copyInnerFiles(TpkgOutApiDto tpkgOutApiDto, List<Path> innerFilesPaths) throws CantReadFileException, InputParameterException {

        if (innerFilesPaths == null || innerFilesPaths.isEmpty()) {
            log.warn("Can't Store tpkg inner files: {}", innerFilesPaths);
            return;
        }
        if ((tpkgOutApiDto == null) || (tpkgOutApiDto.getTpkgOutFileApiDtoList() == null || tpkgOutApiDto.getTpkgOutFileApiDtoList().isEmpty())) {
            log.error("Can't Store tpkg inner files, wrong tpkgOutApiDto: {}", tpkgOutApiDto);
            throw new InputParameterException("Заданы неверные параметры упаковки.");
        }
        checkInnerFiles(tpkgOutApiDto, innerFilesPaths);

        try {
            // Inner files land in <storage>/<dirName>/incoming_files, next to the main file stored
            // by copyTpkgFile.
            Path saveDir = Path.of(appSettingsService.getStoragePath().toString(), tpkgOutApiDto.getDirName(), "incoming_files");
            if (!saveDir.toFile().exists()) {
                Files.createDirectories(saveDir);
            }
            // Only the file name of each source path is kept, so two sources with the same name
            // end in the same target and the later copy wins.
            for (Path innerFilesPath : innerFilesPaths) {
                String fileName = innerFilesPath.getFileName().toString();

                Path saveFilePath = Path.of(saveDir.toString(), fileName);
                // The read-only flag is cleared first so that the delete of an earlier copy does
                // not fail on a protected file.
                if (saveFilePath.toFile().exists() && saveFilePath.toFile().isFile()) {
                    Files.setAttribute(saveFilePath, "dos:readonly", false);
                    Files.deleteIfExists(saveFilePath);
                }
                // REPLACE_EXISTING keeps the copy from failing if a file of that name is present
                // at copy time.
                Files.copy(innerFilesPath, saveFilePath, StandardCopyOption.REPLACE_EXISTING);
                log.info("Inner file stored:{}", saveFilePath);
            }

        } catch (IOException e) {
            // Any I/O failure while creating the folder or copying is reported as
            // CantReadFileException, which the public addTpkgOut methods pass on to their callers.
            log.error("Error save innerfiles: ", e);
            throw new CantReadFileException("Ошибка сохранения файлов, входящих в упаковку.", e);
        }
    }

    /**
     * The match is exact and case-sensitive: an upload named A.xml against a JSON entry a.xml is
     * rejected. JSON entries without an uploaded file pass; only uploads missing from the JSON
     * fail.
     */
    private void checkInnerFiles(TpkgOutApiDto tpkgOutApiDto, List<Path> innerFilesPaths) throws InputParameterException {
        List<String> fileNames = tpkgOutApiDto.getTpkgOutFileApiDtoList().stream().map(x -> x.getFileName()).collect(Collectors.toList());
        for (Path innerFilesPath : innerFilesPaths) {
            if (!fileNames.contains(innerFilesPath.getFileName().toString())) {
                log.error("file not founded in json object: {}", innerFilesPath.getFileName());
                throw new InputParameterException("Имя передаваемого файла не найдено среди имен файлов в json:"+innerFilesPath.getFileName());
            }
        }
    }


    /**
     * Delegates with null for the inner files.
     */
    @Override
    public Result addTpkgOut(TpkgOutApiDto tpkgOutApiDto, MultipartFile multipartFile) throws InputParameterException, CantReadFileException {
        return addTpkgOut(tpkgOutApiDto, multipartFile, null);
    }

    // adapter between rest api and inner logic
    @Override
    public Result addTpkgOut(TpkgOutApiDto tpkgOutApiDto, MultipartFile tpkgOutFile, MultipartFile[] innerFiles) throws CantReadFileException, InputParameterException {


        // The main upload is saved first and its absolute path is handed to the path-based
        // addTpkgOut as a string.
        Path filePath;

        try {
            // The temporary copies exist only for this call and are deleted once addTpkgOut
            // has finished.
            filePath = MyFileUtils.saveMultipartFileToTmpDir(tpkgOutFile).toAbsolutePath();
            String filePathString = filePath.toString();
            log.info("upload tpkgOut file: {}: {}", filePath, filePath.toFile().length());
            List<Path> innerFilesPaths;
            innerFilesPaths = MyFileUtils.saveMultipartFilesToTmpDir(innerFiles);
            log.info("upload tpkgOut innerFiles: {}", innerFilesPaths);

            Result result;
            try {
                result = addTpkgOut(tpkgOutApiDto, filePathString, innerFilesPaths);
            } finally {
                log.info("delete temp main file {}", filePath);
                // Only the temporary files are removed here; the multipart addAndSendTpkgOut also
                // removes their parent directories.
                MyFileUtils.safeDeletePath(filePath);
                log.info("delete temp inner files {}", innerFilesPaths);
                MyFileUtils.safeDeletePathsList(innerFilesPaths);
            }

            return result;
        } catch (SaveMultipartFilesToTmpDirException e) {
            // Failure to write the uploads to the temporary directory becomes a code-1 result
            // instead of an exception.
            log.error("Error save multipartFile {}", e);
            return new Result(1, e.getLocalizedMessage());
        }
    }

    /**
     * Null in gives null out; only dateCreate and dateSend are carried over into the API dto.
     */
    private TpkgOutApiDto convertTpkgOutDtoToTpkgOutApiDto(TpkgOutDto tpkgOutDto) {
        if (tpkgOutDto == null)
            return null;
        return TpkgOutApiDto.builder()
                .dateCreate(tpkgOutDto.getDateCreate())
                .dateSend(tpkgOutDto.getDateSend())
                .build();
    }

    /**
     * Filters go straight to the repository; the result code is always 0 with an empty message and
     * the list as data.
     */
    @Override
    public Result getTpkgOutApiDtoList(String plugin, LocalDateTime dateCreateFrom, LocalDateTime dateCreateTo) {
        List<TpkgOutApiDto> tpkgOutApiDtoList = tpkgOutRepo.findByParams(plugin, dateCreateFrom, dateCreateTo);
        return new Result(0, "", tpkgOutApiDtoList);
    }

    /**
     * Same as the five-argument send with no personal-cabinet connection parameter name.
     */
    @Override
    public Result send(Integer taId, Integer dispatchMethod, String subject, String routeOut) {
        return send(taId, dispatchMethod, subject, routeOut, null);
    }

    /**
     * Works as a small state machine on the loaded package: NEED_SIGN runs sign, NEED_ENCRYPT runs
     * encrypt, and sending goes ahead only if the state is then FORMED. Later checks read the same
     * in-memory object, so they see a new state only if sign or encrypt set it on that object.
     */
    @Override
    public Result send(Integer taId, Integer dispatchMethod, String subject, String routeOut, String lkEpvvConnectionParamsName) {
        // This findById takes an Integer and returns the entity or null, unlike the Long overload
        // used by getTpkgOut, which returns an Optional.
        TpkgOut tpkgOut = tpkgOutRepo.findById(taId);
        if (tpkgOut == null) {
            log.error("Package not found");
            return new Result(1, "Не найдена упаковка для отправки");
        }
        if (tpkgOut.getStateId() == null) {
            log.error("No package state");
            return new Result(1, "Не задано состояние упаковки");
        }
        if (tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_SIGN.getId())) {
            try {
                // Any TpkgOutException from signing ends the send with code 1 and the exception as
                // data.
                sign(tpkgOut);
            } catch (TpkgOutException e) {
                log.error("Error while sign package", e);
                return new Result(1, "Ошибка на этапе подписания упаковки", e);
            }
        }
        if (tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            try {
                encrypt(tpkgOut);
            } catch (TpkgOutException e) {
                log.error("Error while encrypt package", e);
                return new Result(1, "Ошибка на этапе шифрования упаковки", e);
            }
        }
        // A package that is not FORMED at this point is never dispatched, whatever its original
        // state was.
        if (!tpkgOut.getStateId().equals(TpkgOutStateEnum.FORMED.getId())) {
            log.error("Package state not is Formed");
            return new Result(1, "Статус упаковки не позволяет ее отправить (д.б. Сформирована)");
        }
        Result result = null;

        // select subject
        if (subject == null) {
            // The subject falls back from the argument to the stored message subject and then to a
            // fixed default text.
            subject = tpkgOut.getMsgSubject();
            if (subject == null) {
                subject = "Дельта";
            }
        }
        //select routeOut
        if (routeOut == null || routeOut.isEmpty()) {
            // The stored pcRoute is taken whenever it is non-null, even if empty, while
            // pcRouteAuto is used only when non-empty; with neither the send fails with code 1.
            if (tpkgOut.getPcRoute() != null) {
                routeOut = tpkgOut.getPcRoute();
            } else if (tpkgOut.getPcRouteAuto() != null && !tpkgOut.getPcRouteAuto().isEmpty()) {
                routeOut = tpkgOut.getPcRouteAuto();
            } else {
                log.error("Не найден маршрут(адрес) для отправки");
                return new Result(1, "Не найден маршрут(адрес) для отправки");
            }

        }
        // An explicit dispatch method wins over the stored one; with neither, code 1 is returned.
        if (dispatchMethod == null) {
            dispatchMethod = tpkgOut.getDispatchMethodId();
        }
        if (dispatchMethod == null) {
            log.error("Не определен способ отправки");
            return new Result(1, "Не определен способ отправки");
        }


        // FD and LD store their result and fall through to the final return, while EM returns at
        // once; a method matching none of the three leaves result null, and null is returned.
        if (dispatchMethod.equals(DispatchMethodEnum.FD.getId())) {
            result = sendingToDirectoryService.sendToSubdirectory(taId, routeOut);
        }
        if (dispatchMethod.equals(DispatchMethodEnum.EM.getId())) {
            // The route is a semicolon-separated list for email, so r1;r2 gives the two addresses
            // r1 and r2.
            String[] addresses = routeOut.split(";");
            return sendingEmailService.sendPackages(addresses, subject, null, new Integer[]{taId});
        }
        if (dispatchMethod.equals(DispatchMethodEnum.LD.getId())) {
            // The package id is sent as a one-element array, along with the subject, the route and
            // the optional connection parameter name.
            result = personalCabinetService.sendTaLk(new Integer[]{taId}, subject, routeOut, lkEpvvConnectionParamsName);
        }

        return result;
    }

    /**
     * Checks the type is present and known before branching on it. In each branch shown here the
     * method ends in a TpkgOutException carrying its own message, which send turns into a code-1
     * result.
     */
    private void sign(TpkgOut tpkgOut) throws TpkgOutException {
        if (tpkgOut == null)
            throw new TpkgOutException("На задана упаковка для подписания.");
        if (tpkgOut.getTypeId() == null) {
            throw new TpkgOutException("В упаковке не задан ее тип");
        } else if (TpkgOutTypeEnum.getById(tpkgOut.getTypeId()) == TpkgOutTypeEnum.UNKNOWN) {
            throw new TpkgOutException("В упаковке задан не допустимый тип");
        } else if (tpkgOut.getTypeId().equals(TpkgOutTypeEnum.LK_ROKO.getId())) {
            throw new TpkgOutException("Подписание пакета с помощью КриптоПро не реализовано.");
        } else if (tpkgOut.getTypeId().equals(TpkgOutTypeEnum.FOIV.getId())) {
            throw new TpkgOutException("Подписание АФ ФОИВ с помощью Сигнатуры не реализовано.");
        } else if (tpkgOut.getTypeId().equals(TpkgOutTypeEnum.TE.getId())) {
            throw new TpkgOutException("Подписание ТК с помощью Сигнатуры не реализовано.");
        } else {
            throw new TpkgOutException("Упаковка с таким типом не может быть зашифрована.");
        }
    }

    /**
     * Reads the dto's file list, whose states checkTpkgOutFileApiDtoList may already have filled
     * in from the package state, and passes it with the package id to outgoingFoivTAService.
     */
    private void signAndEncryptInnerFiles(Integer tpkgOutId, TpkgOutApiDto tpkgOutApiDto) throws TpkgOutException {
        List<TpkgOutFileApiDto> innerFilesDtos = tpkgOutApiDto.getTpkgOutFileApiDtoList();
        if (needEncOrSig(innerFilesDtos)) {
            outgoingFoivTAService.signOutPackageUsingSignatura(tpkgOutId, innerFilesDtos);
        }
    }

    /**
     * Returns true at the first file whose state is one of the four signing or encryption states;
     * PACKED files, other states and an empty list give false. Each stateId must be non-null here,
     * since equals is called on it.
     */
    private boolean needEncOrSig(List<TpkgOutFileApiDto> tpkgOutFileApiDtos) {
        for (TpkgOutFileApiDto tpkgOutFileApiDto : tpkgOutFileApiDtos) {
            Integer state = tpkgOutFileApiDto.getStateId();
            if (state.equals(TpkgOutFileStateEnum.NEED_SIG_ONLY.getId()) ||
                    state.equals(TpkgOutFileStateEnum.NEED_ENCRYPTION.getId()) ||
                    state.equals(TpkgOutFileStateEnum.NEED_ENC_SIG.getId()) ||
                    state.equals(TpkgOutFileStateEnum.NEED_SIG_ENC.getId())
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only LK_ROKO is handed to prepareTaLkService, with its EcnryptTALKException wrapped as
     * TpkgOutException; TE, FOIV and every other known type end in a TpkgOutException.
     */
    private void encrypt(TpkgOut tpkgOut) throws TpkgOutException {
        if (tpkgOut == null)
            throw new TpkgOutException("На задана упаковка для шифрования.");
        if (tpkgOut.getTypeId() == null) {
            throw new TpkgOutException("В упаковке не задан ее тип");
        } else if (TpkgOutTypeEnum.getById(tpkgOut.getTypeId()) == TpkgOutTypeEnum.UNKNOWN) {
            throw new TpkgOutException("В упаковке задан не допустимый тип");
        } else if (tpkgOut.getTypeId().equals(TpkgOutTypeEnum.LK_ROKO.getId())) {
            try {
                prepareTaLkService.encryptTALK(tpkgOut);
            } catch (EcnryptTALKException e) {
                throw new TpkgOutException(e);
            }
        } else if (tpkgOut.getTypeId().equals(TpkgOutTypeEnum.TE.getId()) ||
                tpkgOut.getTypeId().equals(TpkgOutTypeEnum.FOIV.getId())) {
            throw new TpkgOutException("Шифрование пакета с помощью СКАД Сигнатура не реализовано.");
        } else {
            throw new TpkgOutException("Упаковка с таким типом не может быть зашифрована.");
        }
    }

    /**
     * Encrypts on request without looking at the package state; success reports the package GUID
     * and failure gives code 1 with the message.
     */
    @Override
    public Result encryptTpkgOut(Integer taId) {
        TpkgOut tpkgOut = tpkgOutRepo.findById(taId);
        if (tpkgOut == null) {
            return new Result(1, "Не найдена упаковка для шифрования.");
        }
        try {
            encrypt(tpkgOut);
            return new Result(0, "Упаковка " + tpkgOut.getGuidTpkg() + " зашифрована.");
        } catch (TpkgOutException e) {
            log.error("Encrypt package error:", e);
            return new Result(1, "Ошибка при шифровании упаковки:" + e.getMessage());
        }
    }


    /**
     * With Spring's default proxy-based transactions, the call to the path-based overload stays
     * inside this object, so it runs in the transaction opened here and not in one of its own.
     */
    @Override
    @Transactional
    public Result addAndSendTpkgOut(TpkgOutApiDto tpkgOutApiDto, MultipartFile multipartFile, MultipartFile[] innerFiles) throws CantReadFileException, InputParameterException {
        Path filePath;
        try {
            // The main upload goes to a temporary location first; its absolute path is what the
            // path-based flow reads from.
            filePath = MyFileUtils.saveMultipartFileToTmpDir(multipartFile).toAbsolutePath();
            String filePathString = filePath.toString();
            log.info("upload tpkgOut file: {}: {}", filePath, filePath.toFile().length());
            List<Path> innerFilesPaths;
            // Inner uploads are saved separately and passed on as a path list.
            innerFilesPaths = MyFileUtils.saveMultipartFilesToTmpDir(innerFiles);
            log.info("upload tpkgOut innerFiles: {}", innerFilesPaths);

            Result result;
            try {
                result = addAndSendTpkgOut(tpkgOutApiDto, filePathString, innerFilesPaths);
            } finally {
                log.info("delete temp main file {}", filePath);
                MyFileUtils.safeDeletePath(filePath);
                // Besides the file, the directory the upload was placed in is removed, and the
                // same is done below for each inner file's parent.
                MyFileUtils.safeDeletePath(filePath.getParent());
                log.info("delete temp inner files {}", innerFilesPaths);
                MyFileUtils.safeDeletePathsList(innerFilesPaths);
                MyFileUtils.safeDeleteParentPathsList(innerFilesPaths);
            }
            return result;
        } catch (SaveMultipartFilesToTmpDirException e) {
            // Failure to save the uploads becomes a code-1 result.
            log.error("Error save multipartFile {}", e);
            return new Result(1, e.getLocalizedMessage());
        }
    }

    //-----------------------for new api
    @Override
    public TpkgOutApiDto createTpkgOut(TpkgOutApiDto tpkgOutApiDto,
                                       MultipartFile[] innerFiles) throws InputParameterException,
            SaveMultipartFilesToDirException,
            IOException,
            TpkgOutException, MyFileUtilsException,
            CryptoApiServiceException, PluginSkziRequestException, TpkgOutInsertException {

        // Builds the package from uploads: check metadata, pick a free directory, save uploads to
        // incoming_files, match them to the JSON file entries ignoring case, process each matched
        // file through cryptoAPIService, zip unless the package is an LK_FOIV still FORMING, then
        // insert the record, file rows and access. Exceptions propagate; createTpkgOutResult turns
        // them into results and rolls back the record.
        log.info("start create TpkgOut:{}, incoming_files:{} ", tpkgOutApiDto, innerFiles);
        // The dto's own fileName stands in the path argument, so that check only makes sure it is
        // non-empty; the call may also fill in the GUID and dateCreate used just below.
        checkTpkgOut(tpkgOutApiDto, tpkgOutApiDto.getFileName());//-----------------check input params

        // Fails with TpkgOutException when both the plain and the GUID-suffixed directory already
        // exist in storage.
        tpkgOutApiDto.setDirName(computeRelativeTpkgDir(tpkgOutApiDto).toString());
        Path incomingFilesDir = Path.of(appSettingsService.getStoragePath().toString(), tpkgOutApiDto.getDirName(), "incoming_files");
        Path tpkgOutDir = incomingFilesDir.getParent();
        // Keeps the package file inside its directory: a fileName such as ../other.zip normalizes
        // to a path outside tpkgOutDir and is rejected before anything is written.
        if (!isInsideDir(tpkgOutDir, Path.of(tpkgOutDir.toString(), tpkgOutApiDto.getFileName()))) {
            throw new InputParameterException("Задано недопустимое имя файла упаковки: " + tpkgOutApiDto.getFileName());
        }
        if (!incomingFilesDir.toFile().exists()) {
            Files.createDirectories(incomingFilesDir);
        }
        List<Path> incomingFilesPaths;
        List<Path> forZipFiles = new ArrayList<>();
        //сохраним в каталог входящих файлов упаковки все входящие файлы
        incomingFilesPaths = MyFileUtils.saveMultipartFilesToDir(innerFiles, incomingFilesDir);
        // Keys are lowercase file names, so uploads differing only in case collapse to one entry
        // and the later one wins.
        Map<String, Path> incomingFilesMap = new HashMap<>();
        for (Path incomingFilesPath : incomingFilesPaths) {
            //имя файла убираем чувствительность к регистру
            incomingFilesMap.put(incomingFilesPath.getFileName().toString().toLowerCase(), incomingFilesPath);
        }
        //проверка внутренних файлов упаковки, передаваемых в json относительно переданных файлов по имени
        //заносим в Map, имени приводим к нижнему регистру для сравнения
        if (tpkgOutApiDto.getTpkgOutFileApiDtoList() == null) {
            // A missing list is made empty, so all uploads are zipped unchanged and no file rows
            // are inserted.
            tpkgOutApiDto.setTpkgOutFileApiDtoList(new ArrayList<>());
        }
        Map<String, TpkgOutFileApiDto> tpkgOutFileApiDtoMap = new HashMap<>();
        for (TpkgOutFileApiDto tpkgOutFileApiDto : tpkgOutApiDto.getTpkgOutFileApiDtoList()) {
            // File names are non-null here because checkTpkgOut has already rejected entries
            // without one; a JSON entry with no matching upload stops the whole build.
            if (!incomingFilesMap.containsKey(tpkgOutFileApiDto.getFileName().toLowerCase())) {
                throw new InputParameterException(
                        "Не найден файл " + tpkgOutFileApiDto.getFileName() + " в переданных на упаковку списке файлов.");
            }
            //имя файла убираем чувствительность к регистру
            tpkgOutFileApiDtoMap.put(tpkgOutFileApiDto.getFileName().toLowerCase(), tpkgOutFileApiDto);
        }
        //-----------входящие файлы зашифруем/подпишем--------------
        for (Path incomingFilesPath : incomingFilesPaths) {
            // Uploads with no JSON entry are not processed or recorded, but they still go into the
            // zip unchanged.
            TpkgOutFileApiDto tpkgOutFileApiDto = tpkgOutFileApiDtoMap.get(incomingFilesPath.getFileName().toString().toLowerCase());
            if (tpkgOutFileApiDto != null) {
                // The returned path is what goes into the zip; the dto's name is switched to it so
                // the stored file row names the processed file, not the upload.
                Path newFilePath = cryptoAPIService.cryptoOrdersTpkgOutFile(incomingFilesPath, incomingFilesDir, tpkgOutFileApiDto);

                forZipFiles.add(newFilePath);
                tpkgOutFileApiDto.setFileName(newFilePath.getFileName().toString());//изменяем имя на зашифрованное
            } else {
                forZipFiles.add(incomingFilesPath);
            }
        }
        //FoivLK только копируем
        TpkgOutStateEnum stateEnum = TpkgOutStateEnum.getById(tpkgOutApiDto.getStateId());
        // getById gives UNKNOWN for an unrecognised type; the state lookup may give null, and the
        // condition below allows for both.
        TpkgOutTypeEnum typeEnum = TpkgOutTypeEnum.getById(tpkgOutApiDto.getTypeId());

        // The zip is skipped only when the state is FORMING and the type is LK_FOIV; such packages
        // receive more files through addInnerFiles and are zipped later by packTpkgOut. A FOIV
        // package created as FORMED, for example, is zipped now.
        if (!(stateEnum != null && stateEnum.equals(TpkgOutStateEnum.FORMING)
                && typeEnum != TpkgOutTypeEnum.UNKNOWN
                && typeEnum.equals(TpkgOutTypeEnum.LK_FOIV))) {

            log.debug("for Zip Files: {}", forZipFiles);
            Path zipPath = Path.of(tpkgOutDir.toString(), tpkgOutApiDto.getFileName());
            log.debug("ZipPath: {}", zipPath);
            // Writes the collected files into the package file inside the package directory, next
            // to incoming_files.
            MyFileUtils.flatZip(forZipFiles, zipPath);
        }
        // The id is set on the dto before addAccess runs, so a failure there still lets
        // createTpkgOutResult find and delete the record.
        Integer id = insertToDbTpkgOut(tpkgOutApiDto);
        tpkgOutApiDto.setId(id);
        addAccess(id, tpkgOutApiDto);

        log.debug("finish create TpkgOut, id:{}", id);
        return tpkgOutApiDto;
    }

    /**
     * Catches the checked failures of createTpkgOut and returns code 1; a
     * PluginSkziRequestException is not caught and goes to the caller.
     */
    @Override
    public Result createTpkgOutResult(TpkgOutApiDto tpkgOutApiDto, MultipartFile[] innerFiles) throws PluginSkziRequestException {

        try {
            // createTpkgOut changes the same dto object in place, so after an exception the catch
            // block still sees any id that the insert set.
            tpkgOutApiDto = createTpkgOut(tpkgOutApiDto, innerFiles);
            return new Result(0, "Упаковка сформирована id=" + tpkgOutApiDto.getId(), tpkgOutApiDto.getId());
        } catch (TpkgOutException | InputParameterException | SaveMultipartFilesToDirException
                 | IOException | MyFileUtilsException | CryptoApiServiceException | TpkgOutInsertException e) {
            log.error("Error while create TA:", e);
            //delete dto
            if (tpkgOutApiDto != null && tpkgOutApiDto.getId() != null) {
                // A set id means the record was inserted before the failure, so it is deleted;
                // with no id there is no record and only the error message is returned.
                log.warn("start delete TA {} (rollback create). ", tpkgOutApiDto.getGuidTpkg());
                // If the delete fails too, both messages are joined into one code-1 result.
                Result resultDelete = tpkgOutService.deleteTpkgOut(new Integer[]{tpkgOutApiDto.getId()});
                if (resultDelete != null && resultDelete.getResultCode() != 0) {
                    String msgerr = "Ошибка при попытке добавления " + e.getMessage() + " и последующего удаления упаковки " + resultDelete.getMessage();
                    log.error(msgerr, e);
                    return new Result(1, msgerr);
                }
                log.warn("success delete TA {}", tpkgOutApiDto.getGuidTpkg());
            }
            return new Result(1, e.getMessage());
        }
    }

    @Override
    public TpkgOutApiDto getTpkgOutApiDto(Long id) throws NotFoundException {

        // Looks up by Long id; absence is reported as javassist NotFoundException, which the
        // Result wrappers catch.
        Optional<TpkgOutApiDto> optional = tpkgOutRepo.getById(id);
        if (optional.isPresent()) {
            return optional.get();
        }
        throw new NotFoundException("Упаковка с идентификатором " + id + " не найдена");
    }

    public TpkgOut getTpkgOut(Long id) throws NotFoundException {

        // The Long overload of findById returns an Optional, unlike the Integer overload used
        // elsewhere in this class.
        Optional<TpkgOut> optional = tpkgOutRepo.findById(id);
        if (optional.isPresent()) {
            return optional.get();
        }
        throw new NotFoundException("Упаковка с идентификатором " + id + " не найдена");
    }

    /**
     * Adds files to a package that is still FORMING: only the new JSON entries are validated,
     * saved, processed and inserted as rows. The package record and its zip are left alone;
     * packTpkgOut zips later from the stored rows. Names already in the package are refused,
     * ignoring case.
     */
    @Override
    public TpkgOutApiDto addInnerFiles(Long tpkgOutId, TpkgOutFileApiDto[] tpkgOutFilesApiDto, MultipartFile[] innerFiles) throws NotFoundException, InputParameterException, TpkgOutException, IOException, SaveMultipartFilesToDirException, CryptoApiServiceException, PluginSkziRequestException {

        log.info("start add inner files to tpkg :{} ", tpkgOutId);
        log.debug("tpkgOutFileApiDto[]: {}", (Object) tpkgOutFilesApiDto);
        TpkgOutApiDto tpkgOutApiDto = getTpkgOutApiDto(tpkgOutId);
        // Any state other than FORMING, such as FORMED, refuses the addition with
        // TpkgOutException.
        if (!TpkgOutStateEnum.FORMING.getId().equals(tpkgOutApiDto.getStateId())) {
            throw new TpkgOutException("Исходящая упаковка id=" + tpkgOutId + " не в статусе Формирование, что не предусматривает добавления в нее файлов");
        }
        if (tpkgOutFilesApiDto == null) {
            throw new InputParameterException("Не заданы файлы для добавления");
        }
        // Names already recorded for the package, lowercased, so a repeated name is caught below
        // regardless of case; the loaded dto's file list must be non-null here.
        Map<String, TpkgOutFileApiDto> oldTpkgOutFileApiDtoMap = new HashMap<>();
        for (TpkgOutFileApiDto tpkgOutFileApiDto : tpkgOutApiDto.getTpkgOutFileApiDtoList()) {
            oldTpkgOutFileApiDtoMap.put(tpkgOutFileApiDto.getFileName().toLowerCase(), tpkgOutFileApiDto);
        }
        // The dto now holds only the new entries, so validation, processing and insertion below
        // touch only them; Arrays.asList is backed by the caller's array, whose dto objects get
        // modified.
        tpkgOutApiDto.setTpkgOutFileApiDtoList(Arrays.asList(tpkgOutFilesApiDto));
        // Fills in missing file states from the package state and rejects bad names, registration
        // numbers or GUIDs already in use.
        checkTpkgOutFileApiDtoList(tpkgOutApiDto);

        // A package with no directory gets one computed and saved on its record, so packTpkgOut
        // later looks in the same folder.
        if (!StringUtils.hasText(tpkgOutApiDto.getDirName())) {
            tpkgOutApiDto.setDirName(computeRelativeTpkgDir(tpkgOutApiDto).toString());
            TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutApiDto.getId());
            tpkgOut.setDirName(tpkgOutApiDto.getDirName());
            tpkgOutRepo.update(tpkgOut);
        }
        // Files are saved into incoming_files, the same folder zipLkfoiv reads from when packing.
        Path incomingFilesDir = Path.of(appSettingsService.getStoragePath().toString(), tpkgOutApiDto.getDirName(), "incoming_files");
        Path tpkgOutDir = incomingFilesDir.getParent();
        if (!incomingFilesDir.toFile().exists()) {
            Files.createDirectories(incomingFilesDir);
        }
        List<Path> incomingFilesPaths;
        List<Path> forZipFiles = new ArrayList<>();
        //сохраним в каталог входящих файлов упаковки все входящие файлы
        incomingFilesPaths = MyFileUtils.saveMultipartFilesToDir(innerFiles, incomingFilesDir);
        // Lowercase keys make the match against JSON names case-insensitive, as in createTpkgOut.
        Map<String, Path> incomingFilesMap = new HashMap<>();
        for (Path incomingFilesPath : incomingFilesPaths) {
            //имя файла убираем чувствительность к регистру
            incomingFilesMap.put(incomingFilesPath.getFileName().toString().toLowerCase(), incomingFilesPath);
        }
        //проверка внутренних файлов упаковки, передаваемых в json относительно переданных файлов по имени
        //заносим в Map, имени приводим к нижнему регистру для сравнения
        Map<String, TpkgOutFileApiDto> tpkgOutFileApiDtoMap = new HashMap<>();
        for (TpkgOutFileApiDto tpkgOutFileApiDto : tpkgOutApiDto.getTpkgOutFileApiDtoList()) {
            if (!incomingFilesMap.containsKey(tpkgOutFileApiDto.getFileName().toLowerCase())) {
                throw new InputParameterException("Не найден файл " + tpkgOutFileApiDto.getFileName() + " в переданных на упаковку списке файлов.");
            } else if (oldTpkgOutFileApiDtoMap.containsKey(tpkgOutFileApiDto.getFileName().toLowerCase())) {
                // For example, an existing Rep.xml and a new rep.XML count as the same file and
                // the whole call is refused.
                throw new InputParameterException("Файл " + tpkgOutFileApiDto.getFileName() + " был передан в упаковку ранее");
            }
            //имя файла убираем чувствительность к регистру
            tpkgOutFileApiDtoMap.put(tpkgOutFileApiDto.getFileName().toLowerCase(), tpkgOutFileApiDto);
        }
        //-----------входящие файлы зашифруем/подпишем--------------
        for (Path incomingFilesPath : incomingFilesPaths) {
            TpkgOutFileApiDto tpkgOutFileApiDto = tpkgOutFileApiDtoMap.get(incomingFilesPath.getFileName().toString().toLowerCase());
            if (tpkgOutFileApiDto != null) {
                // As in createTpkgOut, the dto name becomes the processed file's name so the row
                // points at what zipLkfoiv will later pack.
                Path newFilePath = cryptoAPIService.cryptoOrdersTpkgOutFile(incomingFilesPath, incomingFilesDir, tpkgOutFileApiDto);
                forZipFiles.add(newFilePath);
                tpkgOutFileApiDto.setFileName(newFilePath.getFileName().toString());//изменяем имя на зашифрованное
            } else {
                forZipFiles.add(incomingFilesPath);
            }
        }
        //---добавим в БД, упаковку не трогаем
        insertToDBTpkgOutFiles(tpkgOutApiDto);

        // Reloads the package so the returned dto shows the rows now stored, including the earlier
        // files.
        log.debug("finish add inner files to tpkg :{} ", tpkgOutId);
        return getTpkgOutApiDto(tpkgOutId);
    }

    /**
     * Wraps addInnerFiles: success returns the whole reloaded dto as data, and any caught failure
     * returns code 1 without removing rows or files; PluginSkziRequestException propagates.
     */
    @Override
    public Result addInnerFilesResult(Long tpkgOutId, TpkgOutFileApiDto[] tpkgOutFileApiDto, MultipartFile[] innerFiles) throws PluginSkziRequestException {
        try {
            TpkgOutApiDto tpkgOutApiDto = addInnerFiles(tpkgOutId, tpkgOutFileApiDto, innerFiles);
            return new Result(0, "В упаковку id=" + tpkgOutApiDto.getId() + " добавлены файлы", tpkgOutApiDto);
        } catch (IOException | NotFoundException | InputParameterException
                 | TpkgOutException | SaveMultipartFilesToDirException | CryptoApiServiceException e) {
            log.error("Error while add file to TA:", e);
            return new Result(1, e.getMessage());
        }
    }

    /**
     * Codes returned: 1 when the package is missing or cannot be packed, 1 after a fatal zip error
     * (with the package deleted, or marked FORMING_ERROR when the delete fails), and 3 for a
     * retryable error that leaves the package in FORMING_ERROR.
     */
    @Override
    public Result packTpkgOutResult(Long tpkgOutId, Integer dispatchMethod) {
        try {
            // The NotFoundException from this lookup lands in the first catch.
            TpkgOut tpkgOut = getTpkgOut(tpkgOutId);
            TpkgOutApiDto tpkgOutApiDto = packTpkgOut(tpkgOut, dispatchMethod);
            return new Result(0, "Завершено формирование упаковки id=" + tpkgOutApiDto.getId(), tpkgOutApiDto);
        } catch (NotFoundException e) {
            log.error("Fatal Error while finish forming tpkgOut:{}", tpkgOutId, e);
            return new Result(1, "Ошибка завершения формирования упаковки id=" + tpkgOutId + " Упаковка не найдена. Ошибка:" + e.getMessage());
        } catch (TpkgOutFatalZipException e) {
            log.error("Fatal Error while finish forming tpkgOut:{}", tpkgOutId, e);
            // The delete API takes Integer ids, hence intValue on the Long id.
            Result resultDelete = tpkgOutService.deleteTpkgOut(new Integer[]{tpkgOutId.intValue()});
            // A successful delete still gives code 1, with a message saying the package was
            // removed.
            if (resultDelete.getResultCode() == 0) {
                log.info("package {} deleted.", tpkgOutId);
                return new Result(1, "Необратимая ошибка завершения формирования упаковки id=" + tpkgOutId + ". Упаковка удалена. Ошибка:" + e.getMessage());
            }
            log.error("Error deleting nonsended package: {}", resultDelete.getMessage());
            String msgDel = " Ошибка удаления ошибочной упаковки:" + resultDelete.getMessage();
            // When the delete fails, the package is reloaded and marked FORMING_ERROR so it is not
            // left in FORMING.
            try {
                //----------update state
                tpkgOutRepo.updateState(getTpkgOut(tpkgOutId), TpkgOutStateEnum.FORMING_ERROR);
            } catch (NotFoundException ex) {
                log.error("Error updateState tpkgOut:{}", tpkgOutId, ex);
                return new Result(1, "Ошибка завершения формирования упаковки id=" + tpkgOutId + ". Упаковка не найдена. Ошибка:" + e.getMessage());
            }
            // Code 1 here means the package still exists in FORMING_ERROR and needs manual
            // deletion; both error messages are included.
            return new Result(1, "Ошибка завершения формирования упаковки id=" + tpkgOutId + ". Упаковку необходимо удалить. Ошибка:" + e.getMessage() + msgDel);
        } catch (TpkgOutZipException | TpkgOutException e) {
            // TpkgOutZipException covers failures that settings or a retry can cure, such as a
            // missing storage directory or a zip write error; TpkgOutException also covers the
            // state and type checks of packTpkgOut.
            log.error("Non-Fatal Error while finish forming tpkgOut:{}", tpkgOutId, e);
            try {
                TpkgOut tpkgOut = getTpkgOut(tpkgOutId);
                // a package packTpkgOut refuses for its state (formed, sent, ...) keeps that state
                if (!(TpkgOutStateEnum.FORMING.getId().equals(tpkgOut.getStateId()) || TpkgOutStateEnum.FORMING_ERROR.getId().equals(tpkgOut.getStateId()))) {
                    // A package refused for its state keeps that state and gets plain code 1
                    // rather than 3.
                    return new Result(1, "Ошибка завершения формирования упаковки id=" + tpkgOutId + ":" + e.getMessage());
                }
                //---------update state
                tpkgOutRepo.updateState(tpkgOut, TpkgOutStateEnum.FORMING_ERROR);
            } catch (NotFoundException ex) {
                log.error("Error updateState tpkgOut:{}", tpkgOutId, ex);
                return new Result(1, "Ошибка завершения формирования упаковки id=" + tpkgOutId + ". Упаковка не найдена. Ошибка:" + e.getMessage());
            }
            // Code 3 tells the caller that the package, now in FORMING_ERROR, may be packed again,
            // since packTpkgOut accepts that state.
            return new Result(3, "Некритичная ошибка завершения формирования упаковки id=" + tpkgOutId + ":" + e.getMessage() + " Статус упаковки предполагает возможность повторно завершить формирование.");
        }
    }

    /**
     * Packs first and sends only a FORMED package; a failed send gives code 2 and keeps the packed
     * dto as data, and unlike the create-and-send flows the package is not deleted.
     */
    @Override
    public Result packTpkgOutAndSendResult(Long tpkgOutId, Integer dispatchMethod, String subject, String routeOut, String lkEpvvConnectionParamsName) {
        Result packResult = packTpkgOutResult(tpkgOutId, dispatchMethod);
        // Pack results with code 1 or 3 are returned unchanged.
        if (packResult.getResultCode() != 0) {
            return packResult;
        }
        TpkgOutApiDto tpkgOutApiDto = (TpkgOutApiDto) packResult.getData();
        log.debug("try to send tpkgOut: {}", packResult.getData());
        // dispatchMethod is passed again although packTpkgOut may already have stored it; a null
        // falls back to the stored method inside send.
        Result sendResult = send(tpkgOutApiDto.getId(), dispatchMethod, subject, routeOut, lkEpvvConnectionParamsName);
        // On success the send message is appended to the pack message, and the packed dto stays as
        // the data.
        if (sendResult.getResultCode() == 0) {
            packResult.setMessage(packResult.getMessage() + " " + sendResult.getMessage());
            return packResult;
        } else {
            return new Result(2, "Ошибка отправки сформированной упаковки id=" + tpkgOutId + " :" + sendResult.getMessage(), packResult.getData());
        }
    }


    /**
     * Accepts only packages in FORMING or FORMING_ERROR of type LK_FOIV or FOIV; zips the recorded
     * files, sets FORMED and returns the reloaded dto. FORMED is written only after zipLkfoiv
     * returns normally.
     */
    @Override
    public TpkgOutApiDto packTpkgOut(TpkgOut tpkgOut, Integer dispatchMethod) throws NotFoundException, TpkgOutException, TpkgOutFatalZipException, TpkgOutZipException {

        if (tpkgOut == null) {
            throw new TpkgOutException("Не задана исходящая упаковка для завершения формирования.");
        }
        // The id, narrowed through intValue, is held as a long for messages and for the reload at
        // the end.
        long tpkgOutId = tpkgOut.getId().intValue();
        log.info("start add inner files to tpkg :{} ", tpkgOut.getId());
        //---------check Tpkg state
        if (!(TpkgOutStateEnum.FORMING.getId().equals(tpkgOut.getStateId()) || TpkgOutStateEnum.FORMING_ERROR.getId().equals(tpkgOut.getStateId()))) {
            throw new TpkgOutException("Исходящая упаковка id=" + tpkgOutId + " не в статусе, который предусматривает доупаковки и перевод в состояние Сформирована");
        }
        //---------set dispatchMethod if defined
        if (dispatchMethod != null) {
            // The dispatch method is stored before the type check, so it is saved even when the
            // type check then rejects the package.
            log.debug("set dispatchMethod: {}", dispatchMethod);
            tpkgOut.setDispatchMethodId(dispatchMethod);
            tpkgOutRepo.update(tpkgOut);
        }
        // Other types, for example TE, are rejected here with TpkgOutException, which
        // packTpkgOutResult reports as retryable when the state is FORMING or FORMING_ERROR.
        if (!(TpkgOutTypeEnum.LK_FOIV.getId().equals(tpkgOut.getTypeId()) || TpkgOutTypeEnum.FOIV.getId().equals(tpkgOut.getTypeId()))) {
            throw new TpkgOutException("Не поддерживается данная операция для указанного типа упаковки: Тип упаковки не соответствует операции завершения формирования исходящей упаковки.");
        }
        //----------------------------------------------zip
        zipLkfoiv(tpkgOut);
        //----------------------------------------------update state to formed
        tpkgOutRepo.updateState(tpkgOut, TpkgOutStateEnum.FORMED);
        return getTpkgOutApiDto(tpkgOutId);
    }

    /**
     * Sorts failures by whether a retry can help: a missing storage root or a failed zip write
     * throws TpkgOutZipException, while a missing package folder, incoming_files folder or file,
     * or a path outside its folder, throws TpkgOutFatalZipException.
     */
    private void zipLkfoiv(TpkgOut tpkgOut) throws TpkgOutZipException, TpkgOutFatalZipException, TpkgOutException {
        log.debug("zipLkfoiv tpkgOut:{}", tpkgOut);
        if (tpkgOut == null) {
            throw new TpkgOutException("Не задана исходящая упаковка для завершения формирования.");
        }
        Path storageDir = Path.of(appSettingsService.getStoragePath().toString());
        // A missing storage root is treated as a settings problem and is not fatal, so the package
        // is kept for a later retry.
        if (!(storageDir.toFile().exists() && storageDir.toFile().isDirectory())) {
            String msg = "Ошибка при архивировании упаковки. Директория хранения Дельта " + storageDir + " отсутствует в файловой системе. Проверьте настройки Дельта. Настройки->системные настройки->управление хранением->хранение данных->директория хранения по-умолчанию";
            throw new TpkgOutZipException(msg);
        }
        Path tpkgOutDir = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
        log.debug("tpkgOutDir:{}", tpkgOutDir);
        if (!(tpkgOutDir.toFile().exists() && tpkgOutDir.toFile().isDirectory())) {
            String msg = "Ошибка при архивировании упаковки. Директория упаковки " + tpkgOutDir + " отсутствует в файловой системе. Невозможно завершить формирование упаковки.";
            throw new TpkgOutFatalZipException(msg);
        }
        Path incomingDir = Path.of(tpkgOutDir.toString(), "incoming_files");
        log.debug("incomingDir:{}", incomingDir);
        if (!(incomingDir.toFile().exists() && incomingDir.toFile().isDirectory())) {
            String msg = "Ошибка при архивировании упаковки. Директория файлов в упаковке " + incomingDir + " отсутствует в файловой системе. Невозможно завершить формирование упаковки.";
            throw new TpkgOutFatalZipException(msg);
        }

        // The zip list comes from the stored file rows, not from the folder contents, so only
        // recorded files are packed, under the names the rows hold after processing.
        List<Path> forZipFiles = tpkgOutFileRepo.findByTpkgOutId(tpkgOut.getId())
                .stream()
                .map(tpkgOutFile -> Path.of(incomingDir.toString(), tpkgOutFile.getFileName()))
                .collect(Collectors.toList());
        log.debug("for Zip Files: {}", forZipFiles);
        for (Path file : forZipFiles) {
            // A row name such as ../x resolves outside incoming_files and aborts packing as fatal.
            if (!isInsideDir(incomingDir, file)) {
                throw new TpkgOutFatalZipException("Ошибка при архивировании упаковки. Файл " + file + " находится вне директории файлов упаковки.");
            }
        }
        // Every listed file must exist as a regular file before zipping starts.
        checkTpkgOutFiles(forZipFiles);

        Path zipPath = Path.of(tpkgOutDir.toString(), tpkgOut.getFileName());
        log.debug("ZipPath: {}", zipPath);
        // The package file name from the record must also stay inside the package folder.
        if (!isInsideDir(tpkgOutDir, zipPath)) {
            throw new TpkgOutFatalZipException("Ошибка при архивировании упаковки. Недопустимое имя файла упаковки " + tpkgOut.getFileName());
        }
        try {
            zipPath = MyFileUtils.flatZip(forZipFiles, zipPath);
        } catch (MyFileUtilsException e) {
            // A failed zip write is wrapped as the non-fatal TpkgOutZipException, so
            // packTpkgOutResult returns code 3.
            throw new TpkgOutZipException(e);
        }
    }

    /**
     * Stops at the first path that is missing or not a regular file and throws the fatal exception
     * naming it.
     */
    private void checkTpkgOutFiles(List<Path> forZipFiles) throws TpkgOutFatalZipException {
        for (Path file : forZipFiles) {
            if (!(Files.exists(file) && Files.isRegularFile(file))) {
                log.error("file not found:{}", file);
                String msg = "Ошибка при архивировании упаковки. Файл " + file + " отсутствует в файловой системе. Невозможно завершить формирование упаковки.";
                throw new TpkgOutFatalZipException(msg);
            }
        }
    }

    /**
     * Create, then send with all defaults taken from the stored record; if sending fails, the new
     * package is deleted and a notification says whether the delete succeeded. On success the data
     * is the package id.
     */
    @Override
    public Result createTpkgOutAndSend(TpkgOutApiDto tpkgOutApiDto, MultipartFile[] innerFiles, String lkEpvvConnectionParamsName) throws PluginSkziRequestException {

        log.info("start createTpkgOutAndSend...");
        Result resultCreate = createTpkgOutResult(tpkgOutApiDto, innerFiles);
        // A null create result is reported as code 1; a non-zero create result is returned
        // unchanged.
        if (resultCreate == null) {
            return new Result(1, "Ошибка создания упаковки");
        } else if (resultCreate.getResultCode() == 0) {
            // createTpkgOutResult puts the new id in the data as an Integer.
            Integer tpkgId = (Integer) resultCreate.getData();
            // Loaded before any delete so the failure notification still has the package details.
            TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgId);
            // Subject, route and dispatch method are all null, so send takes them from the stored
            // record.
            Result resultSend = send(tpkgId, null, null, null, lkEpvvConnectionParamsName);
            if (resultSend.getResultCode() != 0) {
                log.error("error send tpkg, deleting tpkg:{}", resultSend);
                //------------delete tpkg
                Result resultDelete = tpkgOutService.deleteTpkgOut(new Integer[]{tpkgId});
                if (resultDelete.getResultCode() == 0) {
                    log.info("Nonsended package deleted: {}", tpkgOutApiDto.getGuidTpkg());
                    resultSend.setMessage(resultSend.getMessage() + " Неотправленная упаковка удалена:" + resultDelete.getMessage());
                    // The final flag is true when the unsent package was deleted and false when
                    // the delete also failed.
                    massMailNotificationService.notifyOnSendErrorAutoDelTpkgOut(tpkgOut, resultSend.getMessage(), true);
                } else {
                    log.error("Error deleting nonsended package: {}", resultDelete.getMessage());
                    resultSend.setMessage(resultSend.getMessage() + " Ошибка удаления неотправленной упаковки:" + resultDelete.getMessage());
                    massMailNotificationService.notifyOnSendErrorAutoDelTpkgOut(tpkgOut, resultSend.getMessage(), false);
                }
            } else {
                // On success the send result's data is replaced with the package id.
                resultSend.setData(tpkgId);
            }
            log.info("finish createTpkgOutAndSend.");
            return resultSend;
        } else {
            return resultCreate;
        }
    }

    /**
     * Same pattern as createTpkgOutAndSend for a ready package file: add, send with stored
     * defaults, and on send failure delete the package and notify with the outcome of the delete.
     */
    @Override
    @Transactional
    public Result addAndSendTpkgOut(TpkgOutApiDto tpkgOutApiDto, String filePath, List<Path> innerFiles) throws CantReadFileException, InputParameterException {

        log.info("start addAndSendTpkgOut...");
        Result resultAdd;
        // With no inner-file list the two-argument addTpkgOut runs, which stores only the main
        // file.
        if (innerFiles == null) {
            resultAdd = addTpkgOut(tpkgOutApiDto, filePath);
        } else {
            resultAdd = addTpkgOut(tpkgOutApiDto, filePath, innerFiles);
        }
        if (resultAdd.getResultCode() == 0) {
            Integer tpkgId = (Integer) resultAdd.getData();
            // No personal-cabinet connection parameter name is given in this flow.
            Result resultSend = send(tpkgId, null, null, null);
            if (resultSend.getResultCode() != 0) {
                log.error("error send tpkg, deleting tpkg:{}", resultSend);
                //------------delete tpkg

                TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgId);
                // The package is loaded just before deletion so the notification can still
                // describe it.
                Result resultDelete = tpkgOutService.deleteTpkgOut(new Integer[]{tpkgId});
                if (resultDelete.getResultCode() == 0) {
                    log.info("Nonsended package deleted: {}", tpkgOutApiDto.getGuidTpkg());
                    resultSend.setMessage(resultSend.getMessage() + " Неотправленная упаковка удалена:" + resultDelete.getMessage());
                    massMailNotificationService.notifyOnSendErrorAutoDelTpkgOut(tpkgOut, resultSend.getMessage(), true);
                } else {
                    log.error("Error deleting nonsended package: {}", resultDelete.getMessage());
                    resultSend.setMessage(resultSend.getMessage() + " Ошибка удаления неотправленной упаковки:" + resultDelete.getMessage());
                    massMailNotificationService.notifyOnSendErrorAutoDelTpkgOut(tpkgOut, resultSend.getMessage(), false);
                }
            } else {
                resultSend.setData(tpkgId);
            }
            log.info("finish addAndSendTpkgOut.");
            return resultSend;
        } else {
            log.error("error add tpkg.");
            // A failed add is returned as it is; the add step has already done any rollback.
            return resultAdd;
        }
    }

    /**
     * The id must be set on the dto before the file rows are inserted, because
     * insertToDBTpkgOutFiles skips everything when the id is null.
     */
    private Integer insertToDbTpkgOut(TpkgOutApiDto tpkgOutApiDto) throws TpkgOutInsertException {
        Integer id = tpkgOutRepo.insert(convertTpkgOutApiDtoToTpkgOut(tpkgOutApiDto));
        tpkgOutApiDto.setId(id);
        insertToDBTpkgOutFiles(tpkgOutApiDto);
        return id;
    }

    /**
     * Reloads the package and adds one access row for each user the repository finds for the given
     * user ids; ids it does not find get no row. A null or empty list only logs a warning.
     */
    private void addAccess(Integer id, TpkgOutApiDto tpkgOutApiDto) throws TpkgOutException {
        TpkgOut tpkgOut = tpkgOutRepo.findById(id);
        if (tpkgOut == null) {
            throw new TpkgOutException("Упаковка не найдена");
        }

        if (tpkgOutApiDto.getUsersAccess() != null && !tpkgOutApiDto.getUsersAccess().isEmpty()) {
            log.debug("start add tpkgout Access {}", tpkgOutApiDto.getUsersAccess());
            // Ids are looked up in bulk; the list returned decides which access rows are created.
            List<DeltaUsers> newUsersList = deltaUsersRepository.findAllByUserid(tpkgOutApiDto.getUsersAccess());
            List<TpkgOutAccess> toAdd = new ArrayList<>();
            List<TpkgOutAccess> addedAccesess = new ArrayList<>();
            log.debug("comp add access list");
            newUsersList.forEach(deltaUsers -> toAdd.add(new TpkgOutAccess(tpkgOut, deltaUsers)));
            // saveAll returns an Iterable, copied into a list only for the debug log.
            tpkgOutAccessRepository.saveAll(toAdd).forEach(addedAccesess::add);
            log.debug("finish addAccess to tpkg, now {} have accesses: {}", id, addedAccesess);
        } else {
            log.warn("no set user access list");
        }
    }

    /**
     * Copies the package fields one to one into a new entity without an id; dateReport and
     * formCode are not among them and serve only to build the folder path.
     */
    private TpkgOut convertTpkgOutApiDtoToTpkgOut(TpkgOutApiDto tpkgOutApiDto) {
        return TpkgOut.builder()
                .dispatchMethodId(tpkgOutApiDto.getDispatchMethodId())
                .typeId(tpkgOutApiDto.getTypeId())
                .optId(tpkgOutApiDto.getOptId())
                .srcId(tpkgOutApiDto.getSrcId())
                .stateId(tpkgOutApiDto.getStateId())
                .taskId(tpkgOutApiDto.getTaskId())
                .pluginId(tpkgOutApiDto.getPluginId())
                .pluginVer(tpkgOutApiDto.getPluginVer())

                .dirName(tpkgOutApiDto.getDirName())
                .fileName(tpkgOutApiDto.getFileName())
                .guidTpkg(tpkgOutApiDto.getGuidTpkg())
                .dateCreate(tpkgOutApiDto.getDateCreate())
                .dateSend(tpkgOutApiDto.getDateSend())
                .msgSubject(tpkgOutApiDto.getMsgSubject())
                .pcRoute(tpkgOutApiDto.getPcRoute())
                .pcRouteAuto(tpkgOutApiDto.getPcRouteAuto())
                .regNum(tpkgOutApiDto.getRegNum())
                .partCnt(tpkgOutApiDto.getPartCnt())
                .partNum(tpkgOutApiDto.getPartNum())
                .guidPkg(tpkgOutApiDto.getGuidPkg())
                .build();
    }

    /**
     * Does nothing when the dto, its id or its file list is null; otherwise sets each file's
     * tpkgId to the package id, inserts its row and sends a notification per file.
     */
    private void insertToDBTpkgOutFiles(TpkgOutApiDto tpkgOutApiDto) {
        if (tpkgOutApiDto == null || tpkgOutApiDto.getId() == null || tpkgOutApiDto.getTpkgOutFileApiDtoList() == null)
            return;
        tpkgOutApiDto.getTpkgOutFileApiDtoList().forEach(tpkgOutFileApiDto -> {
            // This changes the caller's file dtos in place as well.
            tpkgOutFileApiDto.setTpkgId(tpkgOutApiDto.getId());
            TpkgOutFile tpkgOutFile = convertTpkgOutFileApiDtoToTpkgOutFile(tpkgOutFileApiDto);
            tpkgOutFileRepo.insert(tpkgOutFile);
            massMailNotificationService.notifyTpkgOutFile(tpkgOutFile, null);
        });
    }

    /**
     * Field-by-field copy from the API file dto to the entity.
     */
    private TpkgOutFile convertTpkgOutFileApiDtoToTpkgOutFile(TpkgOutFileApiDto tpkgOutFileApiDto) {
        return TpkgOutFile.builder()
                .tpkgId(tpkgOutFileApiDto.getTpkgId())
                .repType(tpkgOutFileApiDto.getRepType())
                .stateId(tpkgOutFileApiDto.getStateId())
                .fileName(tpkgOutFileApiDto.getFileName())
                .guid(tpkgOutFileApiDto.getGuid())
                .okud(tpkgOutFileApiDto.getOkud())
                .regn(tpkgOutFileApiDto.getRegn())
                .filn(tpkgOutFileApiDto.getFiln())
                .dateReport(tpkgOutFileApiDto.getDateReport())
                .dateCreate(tpkgOutFileApiDto.getDateCreate())
                .reportId(tpkgOutFileApiDto.getReportId())
                .formCode(tpkgOutFileApiDto.getFormCode())
                .build();
    }

    /**
     * Besides validating, this fills in values later steps need: a random GUID when none is given
     * and the current time when dateCreate is missing. A GUID already present in the repository is
     * refused. inFilePath is only checked for being non-empty.
     */
    private void checkTpkgOut(TpkgOutApiDto tpkgOutApiDto, String inFilePath) throws InputParameterException {
        log.info("Start tpkgOut input data checking");
        if (tpkgOutApiDto == null) {
            throw new InputParameterException("Не заданы данные упаковки");
        }
        if (tpkgOutApiDto.getTaskId() == null) {
            throw new InputParameterException("Не задана задача");
        }
        // Task ids unknown to TpkgTaskEnum are rejected, and so are dispatch method ids unknown to
        // DispatchMethodEnum below.
        if (TpkgTaskEnum.getById(tpkgOutApiDto.getTaskId()) == null) {
            throw new InputParameterException("Недопустимый идентификатор задачи");
        }
        // dateReport and formCode are required because computeRelativeTpkgDir builds the folder
        // path from them.
        if (tpkgOutApiDto.getDateReport() == null || tpkgOutApiDto.getFormCode() == null) {
            throw new InputParameterException("Не заданы данные отчета или типа ИТВ упаковки");
        }
        if (tpkgOutApiDto.getDispatchMethodId() != null
                && DispatchMethodEnum.getById(tpkgOutApiDto.getDispatchMethodId()) == null) {
            throw new InputParameterException("Задан недопустимый идентификатор способа доставки упаковки");
        }
        if (tpkgOutApiDto.getTypeId() == null) {
            throw new InputParameterException("Не задан тип упаковки");
        }
        if (TpkgOutTypeEnum.getById(tpkgOutApiDto.getTypeId()) == TpkgOutTypeEnum.UNKNOWN) {
            throw new InputParameterException("Задан недопустимый идентификатор типа упаковки");
        }
        // optId is required for LK_ROKO; for every type, a given optId must be 1 or 2.
        if (tpkgOutApiDto.getOptId() == null && TpkgOutTypeEnum.LK_ROKO.getId().equals(tpkgOutApiDto.getTypeId())) {
            throw new InputParameterException("Не задан тип упаковывания для типа упаковки ТАЛК");
        }
        // These Integer values are compared with int literals, so they are unboxed and compared by
        // value.
        if (tpkgOutApiDto.getOptId() != null && tpkgOutApiDto.getOptId() != 1 && tpkgOutApiDto.getOptId() != 2) {
            throw new InputParameterException("Задан недопустимый идентификатор типа упаковывания");
        }
        // srcId is required for task LK, and when given it must be 1 or 2.
        if (tpkgOutApiDto.getSrcId() == null && TpkgTaskEnum.LK.getId().equals(tpkgOutApiDto.getTaskId())) {
            throw new InputParameterException("Не задан источник ОЭС для задачи Отчетность КО");
        }
        if (tpkgOutApiDto.getSrcId() != null && tpkgOutApiDto.getSrcId() != 1 && tpkgOutApiDto.getSrcId() != 2) {
            throw new InputParameterException("Задан недопустимый идентификатор источника ОЭС");
        }
        if (tpkgOutApiDto.getStateId() == null) {
            throw new InputParameterException("Не задано состояние упаковки");
        }
        // Only FORMING, FORMED, NEED_SIGN and NEED_ENCRYPT are accepted as starting states.
        if (tpkgOutApiDto.getStateId() != null && !tpkgOutApiDto.getStateId().equals(TpkgOutStateEnum.FORMING.getId())
                && !tpkgOutApiDto.getStateId().equals(TpkgOutStateEnum.FORMED.getId())
                && !tpkgOutApiDto.getStateId().equals(TpkgOutStateEnum.NEED_SIGN.getId())
                && !tpkgOutApiDto.getStateId().equals(TpkgOutStateEnum.NEED_ENCRYPT.getId())
        ) {
            throw new InputParameterException("Задано недопустимое состояние упаковки");
        }
        if (tpkgOutApiDto.getGuidTpkg() == null) {
            String guid = UUID.randomUUID().toString();
            tpkgOutApiDto.setGuidTpkg(guid);
            log.warn("Не задан GUID упаковки, guid сгенерирован автоматически:{}", guid);
        } else {
            // Any stored package with the same GUID makes this a duplicate.
            List<TpkgOut> findListByGuidTpkg = tpkgOutRepo.findListByGuidTpkg(tpkgOutApiDto.getGuidTpkg());
            if (findListByGuidTpkg != null && !findListByGuidTpkg.isEmpty()) {
                log.error("Attempt add dublicate tpkg:{}", tpkgOutApiDto.getGuidTpkg().toLowerCase());
                throw new InputParameterException("Упаковка с таким идентификатором была добавлена ранее");
            }
        }
        if (tpkgOutApiDto.getDateCreate() == null) {
            log.warn("Не задано время создания упаковки, задаем текущее время");
            // dateCreate must be set before the folder name is computed, since the formatter there
            // throws on null.
            tpkgOutApiDto.setDateCreate(LocalDateTime.now());
        }

        if (inFilePath == null || inFilePath.isEmpty()) {
            throw new InputParameterException("Не задано имя файла упаковки.");
        }
        // File entries are validated only when a list is present.
        if (tpkgOutApiDto.getTpkgOutFileApiDtoList() != null) {
            checkTpkgOutFileApiDtoList(tpkgOutApiDto);
        }

        log.info("tpkgOut input data checked.");
    }

    /**
     * For each file entry: an invalid or missing state is replaced from the package state, the
     * name is required, regn may have up to 10 characters and filn up to 5, and a GUID must not
     * already exist in the stored file rows. Entries with repType 1 also need a GUID, regn, report
     * date and creation date.
     */
    private void checkTpkgOutFileApiDtoList(TpkgOutApiDto tpkgOutApiDto) throws InputParameterException {
        for (TpkgOutFileApiDto tpkgOutFileApiDto : tpkgOutApiDto.getTpkgOutFileApiDtoList()) {
            if (tpkgOutFileApiDto.getStateId() == null
                    || (!tpkgOutFileApiDto.getStateId().equals(TpkgOutFileStateEnum.PACKED.getId()) &&
                    !tpkgOutFileApiDto.getStateId().equals(TpkgOutFileStateEnum.NEED_SIG_ENC.getId())
                    && !tpkgOutFileApiDto.getStateId().equals(TpkgOutFileStateEnum.NEED_ENCRYPTION.getId())
                    && !tpkgOutFileApiDto.getStateId().equals(TpkgOutFileStateEnum.NEED_SIG_ONLY.getId())
                    && !tpkgOutFileApiDto.getStateId().equals(TpkgOutFileStateEnum.NEED_ENC_SIG.getId())
            )) {
                log.warn("Не задано корректное состояние файла отчета, задаем по упаковке");
                // Package state 1 gives file state 1, 5 gives 16 and 6 gives 17; with any other
                // package state the file state stays as it was, possibly null.
                if (tpkgOutApiDto.getStateId().equals(1)) {
                    tpkgOutFileApiDto.setStateId(1);
                } else if (tpkgOutApiDto.getStateId().equals(5)) {
                    tpkgOutFileApiDto.setStateId(16);
                } else if (tpkgOutApiDto.getStateId().equals(6)) {
                    tpkgOutFileApiDto.setStateId(17);
                }
            }
            if (tpkgOutFileApiDto.getFileName() == null) {
                throw new InputParameterException("Не задано имя файла отчета (файла в упаковке)");
            }

            // For example, an 11-character regn is rejected, while a 10-character one passes.
            if (tpkgOutFileApiDto.getRegn() != null && tpkgOutFileApiDto.getRegn().length() > 10) {
                throw new InputParameterException("Для файла отчета задан слишком длинный рег.номер КО");
            }
            if (tpkgOutFileApiDto.getFiln() != null && tpkgOutFileApiDto.getFiln().length() > 5) {
                throw new InputParameterException("Для файла отчета задан слишком длинный номер филиала КО");
            }
            if (tpkgOutFileApiDto.getGuid() != null) {
                // Only stored rows are checked here, so the GUID must be new to the file
                // repository.
                List<TpkgOutFile> tpkgOutFiles = tpkgOutFileRepo.findByGuid(tpkgOutFileApiDto.getGuid());
                if (tpkgOutFiles != null && !tpkgOutFiles.isEmpty()) {
                    log.error("Dublicate report guid:{}", tpkgOutFileApiDto.getGuid());
                    throw new InputParameterException("Для файла отчета задан дублирующий GUID");
                }
            }
            // repType is compared as the string "1".
            if (tpkgOutFileApiDto.getRepType() != null && tpkgOutFileApiDto.getRepType().equals("1")) {
                if (tpkgOutFileApiDto.getGuid() == null) {
                    throw new InputParameterException("Для файла отчета не задан GUID отчета");
                }
                if (tpkgOutFileApiDto.getRegn() == null) {
                    throw new InputParameterException("Для файла отчета не задан рег.номер КО");
                }
                if (tpkgOutFileApiDto.getDateReport() == null) {
                    throw new InputParameterException("Для файла отчета не задана дата отчета");
                }
                if (tpkgOutFileApiDto.getDateCreate() == null) {
                    throw new InputParameterException("Для файла отчета не задана дата/время формирования отчета");
                }
            }
        }
    }

    /**
     * Copies the ready package file into storage and records its folder and name on the dto. The
     * plain folder <root>/<formCode>/<report date>_<creation time> is tried first; if it exists,
     * the GUID-suffixed one is used, and a file already there with the same name is replaced.
     */
    private void copyTpkgFile(TpkgOutApiDto tpkgOutApiDto, Path inFilePath) throws CantReadFileException, InputParameterException {
        log.info("Store tpkg file: {}", inFilePath);

        File inFile = inFilePath.toFile();
        // The source must be an existing regular file; anything else gives CantReadFileException.
        if (!(inFile.exists() && inFile.isFile())) {
            throw new CantReadFileException("File not found:" + inFile);
        }

        Path relativeDir = computeRelativeTpkgDir(tpkgOutApiDto, false);
        tpkgOutApiDto.setDirName(relativeDir.toString());
        Path saveDir = Path.of(appSettingsService.getStoragePath().toString(), relativeDir.toString());
        if (saveDir.toFile().exists() && saveDir.toFile().isDirectory()) {
            // The GUID-suffixed name differs from the plain one, so two packages with the same
            // report date, form code and creation second do not share a folder.
            relativeDir = computeRelativeTpkgDir(tpkgOutApiDto, true);
            tpkgOutApiDto.setDirName(relativeDir.toString());
            saveDir = Path.of(appSettingsService.getStoragePath().toString(), relativeDir.toString());
        }
        String fileName = inFilePath.getFileName().toString();

        Path saveFilePath = Path.of(saveDir.toString(), fileName);
        try {
            Files.createDirectories(saveDir);
            // The read-only flag is cleared before deletion so an earlier protected copy can be
            // replaced.
            if (saveFilePath.toFile().exists() && saveFilePath.toFile().isFile()) {
                Files.setAttribute(saveFilePath, "dos:readonly", false);
                Files.deleteIfExists(saveFilePath);
            }
            Files.copy(inFilePath, saveFilePath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Error save file tpkg: ", e);
            throw new CantReadFileException("Ошибка сохранения файла упаковки ", e);
        }
        log.info("File stored: {}", saveFilePath);

        // The stored name is the source file's own name, which is the name the temporary upload
        // received.
        tpkgOutApiDto.setFileName(fileName);
        tpkgOutApiDto.setDirName(relativeDir.toString());

    }


    /**
     * Picks the plain folder if it is free, otherwise the GUID-suffixed one, and fails with
     * TpkgOutException when that one exists too, so the build flows never write into an existing
     * package folder.
     */
    private Path computeRelativeTpkgDir(TpkgOutApiDto tpkgOutApiDto) throws InputParameterException, TpkgOutException {
        Path relativeDir = computeRelativeTpkgDir(tpkgOutApiDto, false);
        Path saveDir = Path.of(appSettingsService.getStoragePath().toString(), relativeDir.toString());
        if (saveDir.toFile().exists() && saveDir.toFile().isDirectory()) {
            relativeDir = computeRelativeTpkgDir(tpkgOutApiDto, true);
            saveDir = Path.of(appSettingsService.getStoragePath().toString(), relativeDir.toString());
        }
        if (saveDir.toFile().exists() && saveDir.toFile().isDirectory()) {
            throw new TpkgOutException("Упаковка с таким GUID присутствует в директории хранения");
        }
        return relativeDir;
    }

    /**
     * Folder layout is <root>/<formCode>/<yyyy-MM-dd>_<yyyy-MM-dd_HH-mm-ss>, with _<guid> appended
     * when isUseTpkg is true; root follows the package type, and a type outside the five listed
     * fails.
     */
    private Path computeRelativeTpkgDir(TpkgOutApiDto tpkgOutApiDto, boolean isUseTpkg) throws InputParameterException {
        if (tpkgOutApiDto == null || (tpkgOutApiDto.getDateReport() == null || tpkgOutApiDto.getFormCode() == null)) {
            throw new InputParameterException("Не заданы данные упаковки или данные отчета упаковки");
        }
        LocalDate dateReport = tpkgOutApiDto.getDateReport();
        String formCode = tpkgOutApiDto.getFormCode();

        // Dashes and underscores in the time pattern keep colons out of folder names.
        final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
        final DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String date_report = df.format(dateReport);
        // dateCreate must be non-null here; checkTpkgOut fills it in when missing.
        String date_create = dtf.format(tpkgOutApiDto.getDateCreate());
        String root = "";


        // A null typeId skips the root choice entirely.
        if (tpkgOutApiDto.getTypeId() != null) {
            if (tpkgOutApiDto.getTypeId().equals(TpkgOutTypeEnum.TE.getId())) {
                root = "TK";
            } else if (tpkgOutApiDto.getTypeId().equals(TpkgOutTypeEnum.LK_ROKO.getId())) {
                root = "TA_LK";
            } else if (tpkgOutApiDto.getTypeId().equals(TpkgOutTypeEnum.FOIV.getId())) {
                root = "TA_FOIV";
            } else if (tpkgOutApiDto.getTypeId().equals(TpkgOutTypeEnum.LK_FOIV.getId())) {
                root = "LK_FOIV";
            } else if (tpkgOutApiDto.getTypeId().equals(TpkgOutTypeEnum.LK_CONVEYOR.getId())) {
                root = "LK_CONV";
            } else {
                throw new InputParameterException("Ошибка типа упаковки");
            }
        }

        Path relativeDir;
        if (isUseTpkg) {
            relativeDir = Path.of(root, formCode, date_report + "_" + date_create + "_" + tpkgOutApiDto.getGuidTpkg());
        } else {
            relativeDir = Path.of(root, formCode, date_report + "_" + date_create);
        }
        Path storageDir = Path.of(appSettingsService.getStoragePath().toString());
        // formCode and GUID come from the request, so the joined path is checked to stay inside
        // storage; for example a formCode of ../../x is rejected.
        if (relativeDir.isAbsolute()
                || !isInsideDir(storageDir, Path.of(storageDir.toString(), relativeDir.toString()))) {
            throw new InputParameterException("Заданы недопустимые данные для каталога упаковки");
        }
        return relativeDir;
    }

    /**
     * Compares lexically after normalizing both paths to absolute form, without resolving links.
     * startsWith works on whole name elements, so base2/f is not inside base, and a path equal to
     * the base counts as inside.
     */
    private static boolean isInsideDir(Path baseDir, Path path) {
        Path base = baseDir.toAbsolutePath().normalize();
        return path.toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Single constructor through which Spring injects every collaborator; the fields are final and
     * never reassigned.
     */
    public TpkgOutAPIServiceImpl(final PrepareTaLkService prepareTaLkService, final TpkgOutService tpkgOutService,
                                 final TpkgOutRepo tpkgOutRepo, final TpkgOutFileRepo tpkgOutFileRepo,
                                 final AppSettingsService appSettingsService, final PersonalCabinetService personalCabinetService,
                                 final SendingEmailService sendingEmailService, final SendingToDirectoryService sendingToDirectoryService,
                                 final OutgoingFoivTAService outgoingFoivTAService, final DeltaUsersRepository deltaUsersRepository,
                                 final TpkgOutAccessRepository tpkgOutAccessRepository,
                                 final MassMailNotificationService massMailNotificationService, final CryptoAPIService cryptoAPIService) {
        this.prepareTaLkService = prepareTaLkService;
        this.tpkgOutService = tpkgOutService;
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.appSettingsService = appSettingsService;
        this.personalCabinetService = personalCabinetService;
        this.sendingEmailService = sendingEmailService;
        this.sendingToDirectoryService = sendingToDirectoryService;
        this.outgoingFoivTAService = outgoingFoivTAService;
        this.deltaUsersRepository = deltaUsersRepository;
        this.tpkgOutAccessRepository = tpkgOutAccessRepository;
        this.massMailNotificationService = massMailNotificationService;
        this.cryptoAPIService = cryptoAPIService;
    }

}
