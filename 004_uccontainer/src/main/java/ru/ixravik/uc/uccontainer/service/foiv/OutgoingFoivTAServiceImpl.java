/*
 * Rewrites a stored outgoing archive so that each listed file is signed, encrypted, or both, as
 * its DTO requests. signOutPackageUsingSignatura unzips the archive into a temporary directory. It
 * then walks the package's file records, matching each one by file name to an unzipped file and to
 * a DTO, and dispatches on the DTO state to the SKZI adapter. Results go into an array parallel to
 * the unzipped file list, which is zipped back over the original path. Each processed file record
 * is marked PACKED at once, and the package is marked FORMED only after every step has succeeded;
 * any signing, encryption or archiving failure ends with TpkgOutException.
 */
package ru.ixravik.uc.uccontainer.service.foiv;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.exception.SignFileException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.exception.UnzipException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptParams;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutFileApiDto;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.web.SkziAdapterService;

@Service
public class OutgoingFoivTAServiceImpl implements OutgoingFoivTAService {

    private static final Logger log = LoggerFactory.getLogger(OutgoingFoivTAServiceImpl.class);
    @Autowired
    private TpkgOutRepo tpkgOutRepo;
    @Autowired
    private TpkgOutFileRepo tpkgOutFileRepo;
    @Autowired
    private SkziAdapterService skziAdapterService;
    @Autowired
    private AppSettingsService appSettingsService;


    @Override
    public void signOutPackageUsingSignatura(Integer tpkgOutId, List<TpkgOutFileApiDto> tpkgOutFileApiDtos) throws TpkgOutException {
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);

        // For example, storage path /data, directory pkg1 and file ta.zip give /data/pkg1/ta.zip.
        Path taPath = Path.of(appSettingsService.getStoragePath().toString(),
                tpkgOut.getDirName(),tpkgOut.getFileName());

        Path tempDir = null;
        List<Path> unzippedFiles;
        try {
            tempDir = Files.createTempDirectory("unzipped_files");
            unzippedFiles = MyFileUtils.unzipUniversal(taPath, tempDir);
        } catch (IOException | UnzipException e) {
            log.error(e.getMessage(), e);
            MyFileUtils.deleteDirWithFilesSupressErrors(tempDir == null ? null : tempDir.toFile());
            // If the temp directory cannot be created or unzipping fails, the package is refused.
            throw new TpkgOutException(e);
        }




        // An empty archive is not rewritten, and the package is not marked FORMED.
        if (unzippedFiles.isEmpty()) {
            log.info("архив " + taPath.getFileName() + " пустой");
        } else {
            // Slot i belongs to the i-th file of the archive. Files that are skipped or whose state
            // matches no branch keep the unzipped file as it is.
            File[] signedAndEcrFiles = unzippedFiles.stream().map(Path::toFile).toArray(File[]::new);
            // The loop runs over the stored file records, not over the archive, so an unzipped
            // file without a record keeps its original content in its slot.
            List<TpkgOutFile> tpOutFiles = tpkgOutFileRepo.findByTpkgOutId(tpkgOut.getId());
            for (int i = 0; i < tpOutFiles.size(); i++) {
                TpkgOutFile currentTpkgOutFile = tpOutFiles.get(i);
                Path filePath = getFilePathFromUnzippedFilesByName(unzippedFiles, currentTpkgOutFile.getFileName());
                if (filePath == null) {
                    log.error("файл {} не найден в ТА", currentTpkgOutFile.getFileName());
                    continue;
                }
                // Slot index into the parallel array; for example, unzipped [a.xml, b.xml] and a
                // record for b.xml give slot 1, so only b.xml's entry is replaced.
                int slot = unzippedFiles.indexOf(filePath);
                // ищем нужный DTO для файла
                TpkgOutFileApiDto dto = getDtoByFileName(tpkgOutFileApiDtos, currentTpkgOutFile.getFileName());
                if (dto == null) {
                    log.error("не найден DTO для файла {}", filePath.getFileName());
                    continue;
                }

                CryptParams cryptParams = dto.getCryptParams();

                // With no parameters the file stays as unzipped and its record state is left
                // unchanged.
                if (cryptParams == null) {
                    log.info("параметры подписания/шифрования не указаны для файла {}", filePath.getFileName());
                    continue;
                }

                // An empty array rather than null is passed when no recipient certificates are
                // given.
                String[] recipientsArray = new String[0];
                if (cryptParams.getRecipientsCertificates() != null) {
                    recipientsArray = cryptParams.getRecipientsCertificates().toArray(new String[0]);
                }
                // тут случай, когда требуется только подписание
                if (dto.getStateId().equals(TpkgOutFileStateEnum.NEED_SIG_ONLY.getId())) {
                    try {
                        // The returned path replaces the slot, so the signed file, not the
                        // original, goes into the new archive.
                        String signedFile = skziAdapterService.signFileAttByKeyName(filePath.toString(), cryptParams.getKeyName());
                        signedAndEcrFiles[slot] = new File(signedFile);
                        //* Сохранить в БД информацию что это файл уже с подписанием
                        currentTpkgOutFile.setStateId(TpkgOutFileStateEnum.PACKED.getId());
                        // The record is saved per file, so if a later file fails, earlier records
                        // are already PACKED while the package is never marked FORMED.
                        tpkgOutFileRepo.update(currentTpkgOutFile);
                    } catch (SignFileException | PluginSkziRequestException e) {
                        log.error(e.getMessage(), e);
                        //* отказ в подписании файла приводит к отказу формирования пакета
                        throw new TpkgOutException(e);
                    }
                } else if (dto.getStateId().equals(TpkgOutFileStateEnum.NEED_ENCRYPTION.getId())) {
                    // The flags are (sign, sigAtt, encFirst); sign is false here, so only
                    // encryption is requested.
                    signAndEncryptPack(signedAndEcrFiles, slot, currentTpkgOutFile, filePath, cryptParams, recipientsArray, false, true, true);
                    // тут только шифрование
                } else if (dto.getStateId().equals(TpkgOutFileStateEnum.NEED_ENC_SIG.getId())) {
                    // sign and encFirst both true: encrypt first, then sign with an attached
                    // signature.
                    signAndEncryptPack(signedAndEcrFiles, slot, currentTpkgOutFile, filePath, cryptParams, recipientsArray, true, true, true);
                    // тут сначала шифрование, потом подписание
                } else if (dto.getStateId().equals(TpkgOutFileStateEnum.NEED_SIG_ENC.getId())) {
                    // encFirst false: sign first, then encrypt.
                    signAndEncryptPack(signedAndEcrFiles, slot, currentTpkgOutFile, filePath, cryptParams, recipientsArray, true, true, false);
                    // тут сначала подписание, потом шифрование
                }
            }

            try {
                // теперь удаляем ТА, из signedAndEcrFiles собираем опять zip и кладем по пути старого.
                Files.delete(taPath);
                MyFileUtils.compressFiles(signedAndEcrFiles, taPath.toString());
                MyFileUtils.saveDeleteFilesList(signedAndEcrFiles);
            } catch (IOException e) {
                log.error("Ошибка при архивации", e);
                throw new TpkgOutException(e);
            } finally {
                // Runs on both success and failure; tempDir is non-null here because creating it
                // succeeded before any file was processed.
                MyFileUtils.safeDeleteFiles(signedAndEcrFiles);
                MyFileUtils.deleteDirWithFilesSupressErrors(tempDir.toFile());
            }

            // Reached only if every dispatched file and the re-zip succeeded.
            tpkgOut.setStateId(TpkgOutStateEnum.FORMED.getId());
            tpkgOutRepo.update(tpkgOut);
        }
    }

    /**
     * Processes the single file at slot i. It copies the file alone into a fresh input directory
     * and has the adapter write its result into an output directory. It then stores that result
     * (renamed if requested) in slot i, records the new name, and marks the record PACKED. It
     * throws TpkgOutException if the copy fails, the adapter returns a non-zero code, or the
     * requested new name leaves the output directory.
     */
    private void signAndEncryptPack(File[] signedAndEcrFiles, int i,
                                    TpkgOutFile currentTpkgOutFile,
                                    Path filePath,
                                    CryptParams cryptParams,
                                    String[] recipientsArray,
                                    boolean sign,
                                    boolean sigAtt,
                                    boolean encFirst) throws TpkgOutException {
        //* кладем файл во временную папку и вызываем метод signAndEncryptFilesByKeyName
        Path tmpDirIn;
        Path tmpDirOut;
        try {
            tmpDirIn = Files.createTempDirectory("foiv_in_tmp");
            tmpDirOut = Files.createTempDirectory("foiv_out_tmp");
            // The input directory holds only this file, so the adapter processes nothing else.
            Files.copy(filePath, Path.of(tmpDirIn.toString(), filePath.getFileName().toString()));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // A file that cannot be handed to the adapter aborts the whole package.
            throw new TpkgOutException(e);
        }


        Result encResult = skziAdapterService.signAndEncryptFilesByKeyName(tmpDirIn.toString(), tmpDirOut.toString(),
                cryptParams.getKeyName(),
                recipientsArray, sign, sigAtt, encFirst);
        // Zero means success; any other code aborts the whole package with the adapter's message.
        if (encResult.getResultCode() != 0) {
            throw new TpkgOutException(encResult.getMessage());
        }
        // The adapter's output is looked up under the input file's own name.
        Path doneFile = Path.of(tmpDirOut.toString(), filePath.getFileName().toString());
        if (!StringUtils.isEmpty(cryptParams.getNewEncryptedName())) {
            // нужно переименовать
            Path renamedFile = Path.of(tmpDirOut.toString(), cryptParams.getNewEncryptedName()).normalize();
            // For example, with output directory /tmp/o1, "../x.enc" normalises to /tmp/x.enc and
            // is rejected, "." normalises to /tmp/o1 itself and is rejected, and "x.enc" becomes
            // /tmp/o1/x.enc and is accepted.
            if (!renamedFile.startsWith(tmpDirOut.normalize()) || renamedFile.equals(tmpDirOut.normalize())) {
                throw new TpkgOutException("Недопустимое имя файла после шифрования: " + cryptParams.getNewEncryptedName());
            }
            try {
                Files.move(doneFile, renamedFile);
            } catch (IOException e) {
                log.error("Ошибка при переименовании файла после шифрования " + doneFile + " -> " + renamedFile, e);
            }

            signedAndEcrFiles[i] = renamedFile.toFile();
            // Only the bare file name is stored; it is saved by the update at the end of this
            // method.
            currentTpkgOutFile.setFileName(renamedFile.getFileName().toString());
        } else {
            signedAndEcrFiles[i] = doneFile.toFile();
            currentTpkgOutFile.setFileName(doneFile.getFileName().toString());
        }

        try {
            // Only the input directory is removed here, because the file now in slot i lives in
            // the output directory and must exist until the archive is rebuilt; a failed delete
            // only warns.
            MyFileUtils.deleteDirWithFiles(tmpDirIn.toFile());
        } catch (IOException e) {
            log.warn("Ошибка удаления временных файлов", e);
        }

        // Сохранить в БД информацию что это файл зашифрован
        currentTpkgOutFile.setStateId(TpkgOutFileStateEnum.PACKED.getId());
        tpkgOutFileRepo.update(currentTpkgOutFile);
    }

    //* возвращает полный путь к файлу в распакованном ТА по имени файла
    private Path getFilePathFromUnzippedFilesByName(List<Path> unzippedFiles, String fileName) {
        Path found = null;
        for (Path unzippedFile : unzippedFiles) {
            if (unzippedFile.getFileName().toString().equals(fileName)) {
                found = unzippedFile;
            }
        }
        return found;

    }

    /**
     * Unlike the path lookup, the first DTO with an equal name wins; null when none matches.
     */
    private TpkgOutFileApiDto getDtoByFileName(List<TpkgOutFileApiDto> dtos, String fileName) {
        TpkgOutFileApiDto found = null;
        for (TpkgOutFileApiDto dto : dtos) {
            if (dto.getFileName().equals(fileName)) {
                found = dto;
                break;
            }
        }
        return found;

    }
}
