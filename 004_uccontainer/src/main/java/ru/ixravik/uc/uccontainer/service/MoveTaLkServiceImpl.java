/*
 * Exports outgoing transport packages as archives for signing on another machine, and imports the
 * signed archives back. On export, a package's storage folder is copied to a temporary folder, a
 * description.xml built from its database rows is added, and the copy is zipped under the
 * package's file name. On import, the process runs in reverse: the upload is unpacked,
 * description.xml is unmarshalled, the package row is inserted or updated by its guidTpkg, signer
 * and MCHD rows are rebuilt, and the folder is moved into storage under the descriptor's dirName.
 * Each logged operation threads the id returned by loggerAPIService.beginAction through its
 * logEvent and endAction calls, and all disk paths are resolved against the storage root from
 * appSettingsService.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.modelmapper.ModelMapper;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.TpkgOutAccesRightException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutInsertException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSignMchd;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.TaLkDescription;
import ru.ixravik.uc.uccontainer.model.xml.ta.MchdDescription;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutDescr;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutFileDescr;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutSignDescr;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignTypeRoleRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignMchdRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.tpkg.TpkgOutService;
import ru.ixravik.uc.uccontainer.service.tpkg.TransportPackageOutService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Holds no state of its own beyond the final collaborators set in the constructor, so one instance
 * can serve concurrent requests.
 */
@Slf4j
@Service
public class MoveTaLkServiceImpl implements MoveTaLkService {

    private final TpkgOutService tpkgOutService;
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final ModelMapper modelMapper;
    private final TpkgOutSignRepo tpkgOutSignRepo;
    private final SignTypeRoleRepo signTypeRoleRepo;
    /**
     * The id returned by beginAction here must be passed to every logEvent and endAction for the
     * same operation; helper methods receive it as the operId parameter.
     */
    private final LoggerAPIService loggerAPIService;
    /**
     * Supplies the storage root; each package folder sits at that root joined with the package's
     * dirName.
     */
    private final AppSettingsService appSettingsService;
    private final TransportPackageOutService transportPackageOutService;
    private final TpkgOutSignMchdRepo tpkgOutSignMchdRepo;

    @Override
    public ResponseEntity<Object> downloadTaToSignInOtherMachine(List<Integer> tpkgIds) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_DOWNLOAD_TO_SIGN_TA_DELTA.id(), ShellAction.getExtName(), ShellAction.getVersion());
        if (tpkgIds != null && !tpkgIds.isEmpty()) {
            boolean isAllTk = true;
            // The loop does not stop at the first mismatch, so every id is fetched even after the
            // answer is known.
            for (int i = 0; i < tpkgIds.size(); i++) {
                TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgIds.get(i));
                if (!tpkgOut.getTypeId().equals(TpkgOutTypeEnum.TE.getId()))
                    isAllTk = false;
            }
            if (isAllTk) {
                return transportPackageOutService.downloadOutPackage(tpkgIds);
            } else {
                // Reached only when at least one package is not TE. Each package is fetched again
                // for this second check.
                boolean isAllTaLk = true;
                for (int i = 0; i < tpkgIds.size(); i++) {
                    TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgIds.get(i));
                    if (!tpkgOut.getTypeId().equals(TpkgOutTypeEnum.LK_ROKO.getId()) &&
                            !tpkgOut.getTypeId().equals(TpkgOutTypeEnum.LK_CONVEYOR.getId()))
                        isAllTaLk = false;
                }
                if (!isAllTaLk) {
                    String msg = "Выгрузка разнотипных пакетов не предусмотрена.";
                    loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.WARNING.Id());
                    loggerAPIService.endAction(operId, msg, ActionStates.WARNING.Id());
                    return ResponseEntity
                            .status(HttpStatus.NOT_FOUND)
                            .body(msg);
                } else {
                    return downloadMultipleTA(tpkgIds, operId);
                }
            }
        } else {
            String msg = "Не заданы id пакетов для выгрузки";
            loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(msg);
        }
    }

    /**
     * A single id yields one zip, and any failure becomes a 404 whose body is the exception
     * message. Several ids are packed one by one; a failed package is logged, its file name
     * collected, and the rest still bundled. For example, with three ids where the second fails,
     * two zips are returned and the action message names the second file.
     */
    private ResponseEntity<Object> downloadMultipleTA(List<Integer> tpkgIds, long operId) {
        // Returns without calling endAction; the public caller has already rejected empty lists.
        if (tpkgIds.isEmpty()){
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body("Не заданы упаковки для выгрузки");
        }
        if (tpkgIds.size() == 1) {
            Path zipPath;
            try {
                TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgIds.get(0));
                zipPath = downloadOneTA(tpkgOut, operId);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                loggerAPIService.endAction(operId, e.getMessage(), ActionStates.ACTION_ERROR.Id());
                return ResponseEntity
                        .status(HttpStatus.NOT_FOUND)
                        .body(e.getMessage());
            }
            loggerAPIService.endAction(operId,
                    "Выгрузка исходящей упаковки выполнена успешно.",
                    ActionStates.EXECUTED.Id()
            );

            // The zip lives in a temporary folder made by downloadOneTA and is not deleted here.
            return MyFileUtils.getFileResponseEntity(zipPath, MediaType.APPLICATION_OCTET_STREAM);
        } else {
            List<Path> allZips = new ArrayList<>();
            List<String> errorFiles = new ArrayList<>();
            for (Integer tpkgId : tpkgIds) {
                TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgId);
                Path zip;
                try {
                    zip = downloadOneTA(tpkgOut, operId);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    errorFiles.add(tpkgOut.getFileName());
                    continue;
                }
                allZips.add(zip);
            }

            // Called even when every package failed and allZips is empty.
            ResponseEntity<Object> responseEntity = MyFileUtils.getMultiFiles(allZips);
            if (errorFiles.isEmpty()) {
                loggerAPIService.endAction(operId,
                        "Выгрузка исходящих упаковок выполнена успешно.",
                        ActionStates.EXECUTED.Id()
                );
            } else {
                // The action is still recorded as EXECUTED; only the message lists the packages
                // that were skipped.
                loggerAPIService.endAction(operId,
                        "Следующие упаковки не были выгружены " +
                                errorFiles,
                        ActionStates.EXECUTED.Id()
                );
            }
            return responseEntity;
        }
    }


    /**
     * Works on a temporary copy so that the description.xml it adds never lands in the stored
     * package folder. The zip is written to a separate temporary folder under the package file
     * name, and its path is returned. Failures are rethrown as Exception with a user-facing
     * message, which callers use as the response body or log entry.
     */
    private Path downloadOneTA(TpkgOut tpkg, long operId) throws Exception {
        Path dirPath = Path.of(appSettingsService.getStoragePath().toString(),
                tpkg.getDirName());
        Path tmpDir = Files.createTempDirectory("TA_DIR_");
        try {
            FileUtils.copyDirectory(dirPath.toFile(), tmpDir.toFile());
        } catch (FileNotFoundException e) {
            String msg = "Папка не найдена: " + dirPath.toFile().getName() + "\n Проверьте настройки директории хранения Дельта.";
            loggerAPIService.logEvent(operId, getClass().getName(),
                    msg,
                    EventStates.ACTION_ERROR.Id());
            log.error("Error while copy dir OES:", e);
            throw new Exception(msg, e);
        } catch (IOException e) {
            loggerAPIService.logEvent(operId, getClass().getName(),
                    "Ошибка подготовки файла для подписания",
                    EventStates.ACTION_ERROR.Id());
            log.error("Error while copy dir OES:", e);
            throw new Exception("Ошибка подготовки файла для подписания", e);
        }

        // Written into the temporary copy so that compress packs it together with the package
        // files.
        createDescriptionFile(tpkg, tmpDir);

        loggerAPIService.logEvent(operId, getClass().getName(),
                "Формирование xml-файла с описанием",
                EventStates.EXECUTED.Id());

        Path dirForZip = Files.createTempDirectory("TA_");
        // Normalizing collapses any separators or ".." in the stored file name, so the parent
        // check below catches names that would leave dirForZip.
        Path zipPath = dirForZip.resolve(tpkg.getFileName()).normalize();
        log.info("путь к выгружаемому архиву " + zipPath);
        try {
            // For example, a file name of "../x.zip" normalizes to the temp root, and "a/b.zip"
            // has parent dirForZip/a. Both differ from dirForZip and are refused.
            if (!dirForZip.normalize().equals(zipPath.getParent())) {
                // This is not an IOException, so the handler below neither logs nor wraps it. It
                // propagates after finally removes tmpDir.
                throw new Exception("Некорректное имя файла упаковки: " + tpkg.getFileName());
            }
            MyFileUtils.compress(tmpDir.toString(), zipPath.toString());
            loggerAPIService.logEvent(operId, getClass().getName(),
                    "Формирование архива с файлом описания и файлами ТА",
                    EventStates.EXECUTED.Id());
        } catch (IOException e) {
            loggerAPIService.logEvent(operId, getClass().getName(),
                    "Формирование архива с файлом описания и файлами ТА",
                    EventStates.ACTION_ERROR.Id());
            log.error("Error while compress files OES:", e);
            throw new Exception("Ошибка подготовки файла для подписания", e);
        } finally {
            // Runs whether or not compression succeeded. A failed cleanup only logs a warning and
            // does not fail the export.
            try {
                FileUtils.deleteDirectory(tmpDir.toFile());
            } catch (IOException e) {
                log.warn("Error while delete tmp dir:", e);
                loggerAPIService.logEvent(operId, getClass().getName(),
                        "Не очищена временная директория",
                        EventStates.WARNING.Id());
            }
        }
        loggerAPIService.logEvent(operId, getClass().getName(),
                "Выгружен файл для подписания: " +
                        zipPath.getFileName().toString(),
                EventStates.EXECUTED.Id());
        return zipPath;
    }
    @Override
    public ResponseEntity<Object> downloadTaToSignInnerArchive(Integer tpkgId) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_DOWNLOAD_TO_SIGN_TA.id(), ShellAction.getExtName(), ShellAction.getVersion());
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgId);
        // Absolute and normalized, so the startsWith test compares path elements against a
        // canonical root. Path.startsWith matches whole elements, so "/store2" does not start with
        // "/store".
        Path storageDir = Path.of(appSettingsService.getStoragePath().toString()).toAbsolutePath().normalize();
        Path zipPath = storageDir.resolve(Path.of(tpkgOut.getDirName(), tpkgOut.getFileName())).normalize();
        // Rejects names that climb out of storage or collapse to the root. For example, dirName
        // "../other" escapes, and "." with "." normalizes back to storageDir itself.
        if (!zipPath.startsWith(storageDir) || zipPath.equals(storageDir)) {
            String msg = "Некорректное имя файла упаковки";
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(msg);
        }
        loggerAPIService.endAction(operId,
                "Выгружен файл для подписания: " +
                        zipPath.getFileName().toString(),
                ActionStates.EXECUTED.Id());
        // No existence check is made here; the response for a missing file is left to
        // MyFileUtils.getFileResponseEntity.
        return MyFileUtils.getFileResponseEntity(zipPath, MediaType.APPLICATION_OCTET_STREAM);
    }

    @Override
    @Transactional
    public Result uploadTaToSignInOtherMachine(MultipartFile multipartFile) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_UPLOAD_TO_SIGN_TA.id(), ShellAction.getExtName(), ShellAction.getVersion());

        // A random UUID folder keeps concurrent uploads from unpacking into each other.
        Path tmpDir = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        try {
            MyFileUtils.decompressFromMultipartFileSameEnc(multipartFile, tmpDir.toString());
        } catch (IOException e) {
            log.error("error unpacking ", e);
            String errMsg = "Ошибка распаковки: " + e.getMessage();
            loggerAPIService.logEvent(operId, getClass().getName(),
                    errMsg,
                    EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId,
                    errMsg,
                    ActionStates.ACTION_ERROR.Id());

            FileUtils.deleteQuietly(tmpDir.toFile());
            return new Result(1, errMsg);
        }
        // Only the first entry from listFiles, whose order File does not guarantee, is taken as
        // the package folder. The archive is therefore expected to hold one top-level folder.
        File[] unpackedFiles = tmpDir.toFile().listFiles();
        if (unpackedFiles == null || unpackedFiles.length == 0) {
            String errMsg = "Некорректная структура архива упаковки. Архив пуст";
            log.error(errMsg);
            FileUtils.deleteQuietly(tmpDir.toFile());
            loggerAPIService.endAction(operId, errMsg, ActionStates.ACTION_ERROR.Id());
            return new Result(1, errMsg);
        }
        Path includingDir = unpackedFiles[0].toPath();
        loggerAPIService.logEvent(operId, getClass().getName(),
                "Архив распакован во временную папку",
                EventStates.EXECUTED.Id());

        // The descriptor is expected inside that folder, not at the archive root.
        Path description = Path.of(includingDir.toString(), "description.xml");

        if (!description.toFile().exists()) {
            String errMsg = "Некорректная структура архива упаковки. Отсутствует файл описания упаковки description.xml";
            log.error(errMsg);
            FileUtils.deleteQuietly(tmpDir.toFile());
            loggerAPIService.endAction(operId, errMsg, ActionStates.ACTION_ERROR.Id());
            return new Result(1, errMsg);
        }

        try {
            JAXBContext context = JAXBContext.newInstance(TaLkDescription.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // the uploaded descriptor is untrusted: no DTDs or external entities
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            TaLkDescription taLkDescription;
            // Try-with-resources closes the stream before the descriptor is deleted below; some
            // platforms refuse to delete a file that is still open.
            try (InputStream descriptionStream = Files.newInputStream(description)) {
                XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(descriptionStream);
                taLkDescription = (TaLkDescription) unmarshaller.unmarshal(xmlStreamReader);
            }

            log.info("данные из description.xml");
            log.info(taLkDescription.toString());
            loggerAPIService.logEvent(operId, getClass().getName(),
                    "Прочитан дискриптор",
                    EventStates.EXECUTED.Id());
            log.debug("del description.xml after read");
            // Removed before the folder is moved so that it is not stored among the package files.
            // If deletion fails, it only warns, and the file then moves into storage with the
            // folder.
            if (!description.toFile().delete()) {
                log.warn("error delete {}", description);
            }
            log.debug("add description.xml data to db");
            // The builder sets id to null, so a new row gets a generated id; an existing row is
            // matched by guidTpkg instead.
            TpkgOut tpkgOut = convertDescrToTpkgOut(
                    taLkDescription.getTpkgOut());
            Path storageDir = Path.of(appSettingsService.getStoragePath().toString()).toAbsolutePath().normalize();
            String dirName = tpkgOut.getDirName();
            // Same containment rule as the archive download. It runs before any database write, so
            // a bad or missing dirName leaves the database untouched, and finally still cleans
            // tmpDir.
            Path dirTo = dirName == null ? null : storageDir.resolve(dirName).normalize();
            if (dirTo == null || !dirTo.startsWith(storageDir) || dirTo.equals(storageDir)) {
                String errMsg = "Некорректное имя папки упаковки в файле описания description.xml";
                log.error(errMsg);
                loggerAPIService.endAction(operId, errMsg, ActionStates.ACTION_ERROR.Id());
                return new Result(1, errMsg);
            }
            // guidTpkg is the identity shared across machines. A hit means the package was
            // exported from here and is coming back, so it is updated rather than duplicated.
            TpkgOut existTpkgOut = tpkgOutRepo.findByGuidTpkg(tpkgOut.getGuidTpkg());
          if (existTpkgOut == null) {
                log.info("Сохраняем ТА ЛК как новую упаковку");
                // The generated id returned here links the file rows and signer rows to the new
                // package.
                Integer tpkgOutId = tpkgOutRepo.insert(tpkgOut);
                List<TpkgOutFile> tpkgOutFiles = new ArrayList<>();
                List<TpkgOutFileDescr> fileDescrs = taLkDescription.getTpkgOutFileDescrs();
                fileDescrs.forEach(f -> tpkgOutFiles.add(
                        convertDescrToTpkgOutFile(f)));
                tpkgOutFiles.forEach(f -> {
                    // Any tpkgId carried over by ModelMapper from the descriptor is replaced with
                    // the new package id before insert.
                    f.setTpkgId(tpkgOutId);
                    tpkgOutFileRepo.insert(f);
                });
                List<TpkgOutSignDescr> signDescrs = taLkDescription.getTpkgOutSignDescrs();
              log.info("список всех подписантов из description.xml");
              log.info(signDescrs.toString());
              for (TpkgOutSignDescr signDescr : signDescrs) {
                  List<MchdDescription> mchdDescrs = signDescr.getMchdDescriptions();
                  TpkgOutSign tpkgOutSign = convertDescrToTpkgOutSign(signDescr, tpkgOutId);
                  // Reassigned to the saved instance so that the MCHD rows below reference the
                  // persisted signer.
                  tpkgOutSign = tpkgOutSignRepo.save(tpkgOutSign);
                  if (mchdDescrs != null) {
                      for (MchdDescription mrpoaDescr : mchdDescrs) {
                          // Null entries in the descriptor's MCHD list are skipped rather than
                          // stored.
                          if (mrpoaDescr != null) {
                              TpkgOutSignMchd tpkgOutSignMchd = new TpkgOutSignMchd(tpkgOutSign, mrpoaDescr.getFileName(), mrpoaDescr.getSigFileName());
                              tpkgOutSignMchdRepo.save(tpkgOutSignMchd);
                          }
                      }
                  }
              }
              // Runs last so that all rows exist before access is granted. A
              // TpkgOutAccesRightException, caught below, turns the result into code 2.
              tpkgOutService.addCurrentUserAccessToTpkgOut(tpkgOutId);
            } else {
                log.info("Найден ТА ЛК с таким же идентификатором. Обновляем упаковку");
                // Only these eight fields are copied, and file rows are left as stored. The files
                // below still move to the dirName from the uploaded descriptor.
                existTpkgOut.setStateId(tpkgOut.getStateId());
                existTpkgOut.setSrcId(tpkgOut.getSrcId());
                existTpkgOut.setMsgSubject(tpkgOut.getMsgSubject());
                existTpkgOut.setDispatchMethodId(tpkgOut.getDispatchMethodId());
                existTpkgOut.setDateSend(tpkgOut.getDateSend());
                existTpkgOut.setFioSender(tpkgOut.getFioSender());
                existTpkgOut.setRegNum(tpkgOut.getRegNum());
                existTpkgOut.setSignOptionId(tpkgOut.getSignOptionId());
                tpkgOutRepo.update(existTpkgOut);
                // Signers are deleted and recreated from the descriptor, so the stored list ends
                // up mirroring the upload, including signer order and MCHD links.
                tpkgOutSignRepo.deleteByTpkgOutId(existTpkgOut.getId());
                log.info("список всех подписантов из description.xml");
                List<TpkgOutSignDescr> signDescrs = taLkDescription.getTpkgOutSignDescrs();
                for (TpkgOutSignDescr signDescr : signDescrs) {
                    List<MchdDescription> mchdDescrs = signDescr.getMchdDescriptions();
                    TpkgOutSign tpkgOutSign = convertDescrToTpkgOutSign(signDescr, existTpkgOut.getId());
                    tpkgOutSign = tpkgOutSignRepo.save(tpkgOutSign);
                    if (mchdDescrs != null) {
                        for (MchdDescription mrpoaDescr : mchdDescrs) {
                            if (mrpoaDescr != null) {
                                TpkgOutSignMchd tpkgOutSignMchd = new TpkgOutSignMchd(tpkgOutSign, mrpoaDescr.getFileName(), mrpoaDescr.getSigFileName());
                                tpkgOutSignMchdRepo.save(tpkgOutSignMchd);
                            }
                        }
                    }
                }
                tpkgOutService.addCurrentUserAccessToTpkgOut(existTpkgOut.getId());

            }

            //переносим все файлы в хранилище
            try {
                // FileUtils.moveDirectory refuses an existing destination, so any earlier copy of
                // the package folder is removed first.
                if (Files.exists(dirTo)) {
                    FileUtils.cleanDirectory(dirTo.toFile());
                    FileUtils.deleteDirectory(dirTo.toFile());
                }
                // moveDirectory tries a rename first and falls back to copy-then-delete, for
                // example when the temp folder and storage are on different file systems.
                FileUtils.moveDirectory(includingDir.toFile(), dirTo.toFile());
                loggerAPIService.logEvent(operId, getClass().getName(),
                        "Перенесено в папку хранения ТА",
                        EventStates.EXECUTED.Id());
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                loggerAPIService.logEvent(operId, getClass().getName(),
                        "Ошибка записи/чтения файла",
                        EventStates.ACTION_ERROR.Id());
                loggerAPIService.endAction(operId,
                        "Ошибка записи/чтения файла",
                        ActionStates.ACTION_ERROR.Id());
                // The exception is swallowed, so without this the rows written above would commit
                // with no files behind them. The guard is needed because currentTransactionStatus
                // throws when no transaction is active.
                if (TransactionSynchronizationManager.isActualTransactionActive()) {
                    TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                }
                return new Result(1, "Ошибка записи/чтения файла");
            }
        } catch (JAXBException | XMLStreamException | IOException e) {
            log.error(e.getMessage(), e);
            loggerAPIService.logEvent(operId, getClass().getName(),
                    "Ошибка чтения дискриптора",
                    EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId,
                    "Ошибка чтения дискриптора",
                    ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Ошибка чтения дискриптора");
        } catch (TpkgOutAccesRightException e) {
            log.error(e.getMessage(), e);
            loggerAPIService.logEvent(operId, getClass().getName(),
                    "Ошибка делегирования прав пользователю: " + e.getMessage(),
                    EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId,
                    "Упаковка загружена. Ошибка делегирования прав пользователю.",
                    ActionStates.WARNING.Id());

            // Code 2 lets the caller tell "stored but not shared with this user" apart from a
            // failed upload.
            return new Result(2,
                    "Ошибка делегирования прав пользователю: " + e.getMessage());
        } catch (TpkgOutInsertException e) {
            String msg = "Ошибка добавления упаковки в СУБД:" + e.getMessage();
            log.error(msg, e);
            loggerAPIService.logEvent(operId, getClass().getName(),
                    msg,
                    EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId,
                    "Ошибка загрузки упаковки",
                    ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        } finally {
            // Runs on every exit from the try, including the early returns. After a successful
            // move, only the emptied UUID folder is left to delete.
            FileUtils.deleteQuietly(tmpDir.toFile());
        }
        loggerAPIService.endAction(operId,
                "Выполнена загрузка ТА",
                ActionStates.EXECUTED.Id());
        // Reached only when the rows are written and the folder is moved.
        return new Result(0, "Файлы успешно загружены.");
    }

    /**
     * Builds a TaLkDescription from the database: the package header, its file rows, and its
     * signers ordered by id with their MCHD entries. It then marshals the result as formatted XML
     * into dir. A null package produces a description with nothing set. JAXB errors become
     * IllegalStateException. downloadOneTA ignores the returned path and relies on the fixed file
     * name.
     */
    private Path createDescriptionFile(TpkgOut tpkgOut, Path dir) {
        Path descriptionFile = Path.of(dir.toString(), "description.xml");
        log.info("Путь до временного файла description.xml " + descriptionFile);

        try {
            Marshaller jaxbMarshaller = JAXBContext.newInstance(TaLkDescription.class).createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            TaLkDescription description = new TaLkDescription();
            if (tpkgOut != null) {
                List<TpkgOutFile> tpkgOutFiles = tpkgOutFileRepo.findByTpkgOutId(tpkgOut.getId());
                List<TpkgOutFileDescr> tpkgOutFileDescrs = new ArrayList<>();
                tpkgOutFiles.forEach(t -> tpkgOutFileDescrs.add(
                        convertTpkgOutFileToDescr(t)));
                TpkgOutDescr tpkgOutDescr = convertTpkgOutToDescr(tpkgOut);
                description.setTpkgOut(tpkgOutDescr);
                description.setTpkgOutFileDescrs(tpkgOutFileDescrs);
                // Ordering by id keeps the signer order stable in the file; the upload side saves
                // signers in that same order.
                List<TpkgOutSign> tOutSigns = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgOut.getId());
                List<TpkgOutSignDescr> tpkgOutDescrs = new ArrayList<>();

                for (TpkgOutSign ts : tOutSigns) {
                    List<TpkgOutSignMchd> signMchds = ts.getTpkgOutSignMchds();
                    tpkgOutDescrs.add(convertTpkgOutSignToDescr(ts, signMchds));
                }


                description.setTpkgOutSignDescrs(tpkgOutDescrs);
                log.info("marshalled TpkgOutSignMchd description");
                log.info(description.toString());
            }

            jaxbMarshaller.marshal(description, descriptionFile.toFile());
        } catch (JAXBException e) {
            log.error(e.getMessage(), e);
            throw new IllegalStateException("Ошибка формирования файла описания", e);
        }
        return descriptionFile;
    }

    /**
     * An MCHD entry is exported only when both its file name and signature file name are set. The
     * list is attached only when at least one non-null MCHD row exists; otherwise the descriptor
     * keeps its default, which the upload side checks for null.
     */
    private TpkgOutSignDescr convertTpkgOutSignToDescr(TpkgOutSign tpkgOutSign, List<TpkgOutSignMchd> signMchds) {
        TpkgOutSignDescr tpkgOutSigDescr = new TpkgOutSignDescr();

        ArrayList<MchdDescription> mchdDecrs = new ArrayList<>();
        for (TpkgOutSignMchd signMchd : signMchds) {
            if (signMchd != null) {
                String mchdFileName = signMchd.getFileName();
                String mchdSigFileName = signMchd.getSigFileName();
                if (mchdFileName != null && mchdSigFileName != null) {
                    MchdDescription mchdDescr = new MchdDescription(mchdFileName, mchdSigFileName);
                    mchdDecrs.add(mchdDescr);
                }
                tpkgOutSigDescr.setMchdDescriptions(mchdDecrs);
            }
        }
        tpkgOutSigDescr.setIsSigned(tpkgOutSign.getIsSigned());
        // Only the role id is exported; convertDescrToTpkgOutSign looks it up again on the
        // receiving side.
        tpkgOutSigDescr.setSignTypeRoleId(tpkgOutSign.getSignTypeRole().getId());
        tpkgOutSigDescr.setFio(tpkgOutSign.getFio());
        tpkgOutSigDescr.setFioFromCert(tpkgOutSign.getFioFromCert());
        return tpkgOutSigDescr;
    }

    private TpkgOutSign convertDescrToTpkgOutSign(TpkgOutSignDescr d, Integer tpkgOutId) {
        TpkgOutSign tos = new TpkgOutSign();
        tos.setIsSigned(d.getIsSigned());
        // An unknown role id is stored as a null role instead of failing the upload.
        SignTypeRole signTypeRole = signTypeRoleRepo.findById(d.getSignTypeRoleId())
                .orElse(null);
        tos.setSignTypeRole(signTypeRole);
        tos.setTpkgOutId(tpkgOutId);
        tos.setFio(d.getFio());
        tos.setFioFromCert(d.getFioFromCert());
        return tos;
    }

    /**
     * Copies field by field and leaves out the database id, which belongs to the exporting
     * machine. convertDescrToTpkgOut must list the same fields, or a field added to only one side
     * will not survive the round trip.
     */
    private TpkgOutDescr convertTpkgOutToDescr(TpkgOut t) {
        TpkgOutDescr descr = new TpkgOutDescr();
        descr.setDateCreate(t.getDateCreate());
        descr.setDateSend(t.getDateSend());
        descr.setFioSender(t.getFioSender());
        descr.setDirName(t.getDirName());
        descr.setDispatchMethodId(t.getDispatchMethodId());
        descr.setFileName(t.getFileName());
        descr.setGuidPkg(t.getGuidPkg());
        descr.setGuidTpkg(t.getGuidTpkg());
        descr.setMsgSubject(t.getMsgSubject());
        descr.setOptId(t.getOptId());
        descr.setPartCnt(t.getPartCnt());
        descr.setPartNum(t.getPartNum());
        descr.setPluginId(t.getPluginId());
        descr.setPluginVer(t.getPluginVer());
        descr.setSrcId(t.getSrcId());
        descr.setStateId(t.getStateId());
        descr.setTaskId(t.getTaskId());
        descr.setTypeId(t.getTypeId());
        descr.setPcRoute(t.getPcRoute());
        descr.setPcRouteAuto(t.getPcRouteAuto());
        descr.setRegNum(t.getRegNum());
        descr.setSignOptionId(t.getSignOptionId());
        descr.setUiShell(t.getUiShell());
        return descr;
    }

    /**
     * id is forced to null so that tpkgOutRepo.insert assigns one, while guidTpkg carries the
     * identity across machines.
     */
    private TpkgOut convertDescrToTpkgOut(TpkgOutDescr d) {
        return TpkgOut.builder()
                .id(null)
                .dateCreate(d.getDateCreate())
                .dateSend(d.getDateSend())
                .fioSender(d.getFioSender())
                .dirName(d.getDirName())
                .dispatchMethodId(d.getDispatchMethodId())
                .stateId(d.getStateId())
                .msgSubject(d.getMsgSubject())
                .guidTpkg(d.getGuidTpkg())
                .fileName(d.getFileName())
                .guidPkg(d.getGuidPkg())
                .optId(d.getOptId())
                .partCnt(d.getPartCnt())
                .partNum(d.getPartNum())
                .pluginId(d.getPluginId())
                .pluginVer(d.getPluginVer())
                .srcId(d.getSrcId())
                .taskId(d.getTaskId())
                .typeId(d.getTypeId())
                .pcRoute(d.getPcRoute())
                .pcRouteAuto(d.getPcRouteAuto())
                .regNum(d.getRegNum())
                .signOptionId(d.getSignOptionId())
                .uiShell(d.getUiShell())
                .build();
    }

    private TpkgOutFileDescr convertTpkgOutFileToDescr(TpkgOutFile tpkgOutFile) {
        // ModelMapper matches properties by name, so renaming a field on either class silently
        // drops it from the export.
        return modelMapper.map(tpkgOutFile, TpkgOutFileDescr.class);
    }

    private TpkgOutFile convertDescrToTpkgOutFile(TpkgOutFileDescr tpkgOutFileDescr) {
        // The mapped tpkgId is overwritten by the caller with the id of the package being
        // inserted.
        return modelMapper.map(tpkgOutFileDescr, TpkgOutFile.class);
    }

    @Override
    public Result uploadTA(MultipartFile multipartFile) {
        String origFileName = Objects.requireNonNull(multipartFile.getOriginalFilename()).trim().toUpperCase();
        if (origFileName.endsWith("XML")) {
            return transportPackageOutService.uploadReadyTK(new MultipartFile[]{multipartFile});
        } else if (origFileName.endsWith("ZIP")) {
            return uploadTaToSignInOtherMachine(multipartFile);
        } else {
            return new Result(1, "Загрузка данного формата файла не предусмотрена.");
        }
    }

    /**
     * A single constructor taking every collaborator, so Spring injects all of them and the fields
     * can stay final.
     */
    public MoveTaLkServiceImpl(final TpkgOutService tpkgOutService,
            final TpkgOutRepo tpkgOutRepo, final TpkgOutFileRepo tpkgOutFileRepo,
            final ModelMapper modelMapper, final TpkgOutSignRepo tpkgOutSignRepo,
            final SignTypeRoleRepo signTypeRoleRepo, final LoggerAPIService loggerAPIService,
            final AppSettingsService appSettingsService,
            final TransportPackageOutService transportPackageOutService,
            final TpkgOutSignMchdRepo tpkgOutSignMchdRepo) {
        this.tpkgOutService = tpkgOutService;
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.modelMapper = modelMapper;
        this.tpkgOutSignRepo = tpkgOutSignRepo;
        this.signTypeRoleRepo = signTypeRoleRepo;
        this.loggerAPIService = loggerAPIService;
        this.appSettingsService = appSettingsService;
        this.transportPackageOutService = transportPackageOutService;
        this.tpkgOutSignMchdRepo = tpkgOutSignMchdRepo;
    }
}
