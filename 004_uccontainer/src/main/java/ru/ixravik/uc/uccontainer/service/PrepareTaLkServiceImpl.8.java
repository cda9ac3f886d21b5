package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipOutputStream;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Builds the inner ТА ЛК archive in the temp directory and packs a stored ТА ЛК with its
 * signatures into one "matrix" zip for encryption.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PrepareTaLkServiceImpl implements PrepareTaLkService {

    private final TpkgOutRepo tpkgOutRepo;
    private final LoggerAPIService loggerAPIService;
    private final MassMailNotificationService massMailNotificationService;
    private final AppSettingsService appSettingsService;

    private Path createInnerArchive(List<Path> oesFiles,
                                    List<Path> attachments,
                                    Path listXml,
                                    List<Path> attorneyFiles,
                                    String fileNameIn) throws CreateTaLkException {
        log.info("Сборка внутреннего архива ТА ЛК без подписей. Начало.");
        try {
            // A random UUID name is used when no name is given (null or empty).
            String fileName = UUID.randomUUID()+".zip";
            if (fileNameIn!=null&&!fileNameIn.isEmpty()){
                fileName = fileNameIn;
            }
            // The archive goes to java.io.tmpdir, and an existing file of the same name there is
            // overwritten.
            Path innerZipFile = Path.of(System.getProperty("java.io.tmpdir"),fileName);
            try (ZipOutputStream innerZOS = new ZipOutputStream(new FileOutputStream(innerZipFile.toFile()))) {
                // The list is always stored as "list.xml", whatever its source name. Reports,
                // attachments and attorney files follow in that order under their own base names.
                addFileToZip(innerZOS, listXml.toString(),"list.xml",false);
                for (Path oesFile : oesFiles) {
                    addFileToZip(innerZOS, oesFile.toString(),oesFile.getFileName().toString(),false);
                }
                for (Path attachment : attachments) {
                    addFileToZip(innerZOS, attachment.toString(),attachment.getFileName().toString(),false);
                }
                for (Path attorneyFile : attorneyFiles) {
                    addFileToZip(innerZOS, attorneyFile.toString(),attorneyFile.getFileName().toString(),false);
                }
            }
            log.info("Сборка внутреннего архива ТА ЛК без подписей. Конец.");
            return innerZipFile;
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при сборке ТА ЛК без подписей",e);
        }
    }

    /**
     * Сформировать имя файла архива ТА по форме в правилах
     * @param tkFormCode - код формы отчетности
     * @param kodOrg - код организации
     * @param tkDateTime - дата-время ТК
     * @return - сформированное имя файла
     */
    private String createTAFileName(String tkFormCode, String kodOrg, LocalDateTime tkDateTime){
        // Hyphens in the time part keep colons out of the file name.
        String tkDateTimeString = tkDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss"));
        String s;
        // A code like "1234/5" is split at the first slash, giving
        // "TA_<form>_KO-1234-5_<date-time>". Without a slash it gives
        // "TA_<form>_KO-1234_<date-time>".
        if (kodOrg.contains("/")) {
            String regn = kodOrg.substring(0, kodOrg.indexOf('/'));
            String filn = kodOrg.substring(kodOrg.indexOf('/') + 1);
            s = String.format("TA_%s_KO-%s-%s_%s", tkFormCode, regn, filn, tkDateTimeString);
        } else {
            s = String.format("TA_%s_KO-%s_%s", tkFormCode, kodOrg, tkDateTimeString);
        }
        // Transliteration runs before ".zip" is appended, so the extension is left as it is.
        s = MyFileUtils.translitRusToEng(s);
        s = s+".zip";
        return s;
    }

    private Path createInnerArchive(OesInfo oesInfo,
                                    Path oesFile,
                                    List<Path> attachments,
                                    Path listXml,
                                    List<Path> attorneyFiles) throws CreateTaLkException {

        // Wraps the single report so that naming follows the list rules.
        List<Path> oesFiles = new ArrayList<>();
        oesFiles.add(oesFile);
        return createInnerArchive(oesInfo, oesFiles, attachments, listXml, attorneyFiles);

    }

    private Path createInnerArchive(OesInfo oesInfo,
                                    List<Path> oesFiles,
                                    List<Path> attachments,
                                    Path listXml,
                                    List<Path> attorneyFiles) throws CreateTaLkException {
        // Without report info the archive gets a random UUID name.
        if (oesInfo==null){
            return createInnerArchive(oesFiles, attachments, listXml,attorneyFiles);
        } else {
            if (oesFiles==null) {
                throw new CreateTaLkException("Не заданы файлы отчетов");
            }
            // Several reports share one archive named with the form code "MULTIFORM". Zero or one
            // report uses the report's own form code. In both cases the time is the current time,
            // not the report's time.
            if (oesFiles.size()>1){
                String kodOrg = oesInfo.getKodOrg();
                String taFileName = createTAFileName("MULTIFORM", kodOrg,LocalDateTime.now());
                return createInnerArchive(oesFiles, attachments, listXml,attorneyFiles,taFileName);
            } else {
                String kodOrg = oesInfo.getKodOrg();
                String taFileName = createTAFileName(oesInfo.getKodForm(), kodOrg,LocalDateTime.now());
                return createInnerArchive(oesFiles, attachments, listXml,attorneyFiles,taFileName);
            }
        }

    }

    /**
     * Упаковка ТА ЛК и его подписей в один zip (матрешку)
     * @param tpkgOut - запись ТАЛК в базе
     * @return - полный путь к матрешке
     */
    @Override
    public Path packArchAndSignsToMatrix(TpkgOut tpkgOut) throws CreateTaLkException {
        log.info("start pack matrix");
        if (tpkgOut == null)
            throw new CreateTaLkException("Упаковка ТА ЛК не выполненно: ТАЛК не задан");
        // Only a ТА ЛК in state NEED_ENCRYPT may be packed. An unknown state id is reported as the
        // raw id.
        if (!tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            TpkgOutStateEnum tpkgOutStateEnum = TpkgOutStateEnum.getById(tpkgOut.getStateId());
            String stateName = tpkgOutStateEnum == null
                    ? "статус не определен - " + tpkgOut.getStateId()
                    : tpkgOutStateEnum.getName();
            throw new CreateTaLkException("Статус ТАЛК не предполагает его архивирования для последующего шифрования:" + stateName);
        }
        try {
            Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
            // The signed inner archive is expected in the storage directory under the record's
            // file name.
            Path innerZipFile = Path.of(taLkDirFullPath.toString(), tpkgOut.getFileName());
            Path matrixFilePath = packArchAndSignsToMatrixZip(innerZipFile, tpkgOut);
            log.info("finish pack matrix");
            return matrixFilePath;
        } catch (IOException e) {
            log.error("error pack matrix",e);
            throw new CreateTaLkException("Упаковка ТА ЛК в архив для шифрования (матрешку) не выполненно. " + e.getMessage(), e);
        }
    }

    @Override
    public void moveMatrixToStore(long operId, TpkgOut tpkgOut, Path matrixFilePath){
        Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
        Path matrixInStore = Path.of(taLkDirFullPath.toString(), matrixFilePath.getFileName().toString());
        try {
            // A failed move is logged as a warning and not rethrown.
            Files.move(matrixFilePath,matrixInStore, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("error move matrix file to store: {}",e.getMessage());
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Перенос незашифрованного файла ТАЛК в директорию хранения: " + e.getMessage(), EventStates.WARNING.Id());
        }
        // The temporary matrix directory is deleted whether or not the move succeeded.
        MyFileUtils.deleteDirWithFilesSupressErrors(matrixFilePath.getParent().toFile());
        log.debug("moved matrix to store: {}",matrixInStore);
        try {
            // Signatures, xml and hash files are removed from storage. Only .zip files and other
            // extensions stay.
            MyFileUtils.deleteFlatByExt(taLkDirFullPath.toFile(), ".sig");
            MyFileUtils.deleteFlatByExt(taLkDirFullPath.toFile(), ".xml");
            MyFileUtils.deleteFlatByExt(taLkDirFullPath.toFile(), ".hsh");
            log.debug("deleted .sig, .xml, .hsh in store");
        } catch (IOException e) {
            log.error("erorr delete sig, xml, .hsh in store: "+e.getMessage());
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Ошибка удаления файлов подписей, МЧД и их подписей: " + e.getMessage(), EventStates.WARNING.Id());
        }
    }

    @Override
    public void setStatus(TpkgOut tpkgOut, TpkgOutStateEnum tpkgOutStateEnum){
        tpkgOut.setStateId(tpkgOutStateEnum.getId());
        // The state is persisted before the notification is sent.
        tpkgOutRepo.update(tpkgOut);
        log.info("changed state TALK {} to {}",tpkgOut.getGuidTpkg(), tpkgOutStateEnum.name());
        massMailNotificationService.notifyTpkgOut(tpkgOut, null);
    }

    /**
     * Упаковывается подписанный агрегирующий архив и его подписи в один zip
     * @param signedTALK - подписанный ТАЛК
     * @param tpkgOut - Tpkg_out соответствующего ТАЛК
     * @return путь к созданному zip
     */
    @Override
    public Path packArchAndSignsToMatrixZip(Path signedTALK, TpkgOut tpkgOut) throws IOException, CreateTaLkException {

        return packArchAndSignsToMatrixZip(signedTALK, getFileNameForConveyor(tpkgOut));

    }

    public Path packArchAndSignsToMatrixZip(Path signedTALK, String newFileName) throws IOException, CreateTaLkException {
        if (signedTALK==null){
            throw new IllegalArgumentException("Не задан архив с отчетом (подписи рядом)");
        }
        Path dirTALK = signedTALK.getParent();

        //имя файла архива
        String fileName;
        // A blank name falls back to the signed archive's own file name.
        if (StringUtils.hasText(newFileName)) {
            fileName = newFileName;
        } else {
            fileName = signedTALK.getFileName().toString();
        }

        if (dirTALK!=null&&dirTALK.toFile().exists()) {
            // The matrix is written into a "matrix" subdirectory. The file listing below is flat
            // and skips directories, so the new zip never packs itself.
            Path matrixZipDir = Path.of(dirTALK.toAbsolutePath().toString(), "matrix");
            Files.createDirectories(matrixZipDir);
            Path newZip;
            newZip = Path.of(matrixZipDir.toString(), fileName);
            // A matrix left by an earlier run is replaced.
            Files.deleteIfExists(newZip);
            try (ZipOutputStream newZOS = new ZipOutputStream(new FileOutputStream(newZip.toFile()))) {
                // Only .zip, .xml and .sig files are taken, with the extension matched in any
                // letter case. .hsh files are not included.
                File[] listFiles = dirTALK.toFile().listFiles(
                        (dir, name) -> name.toLowerCase().endsWith(".zip")
                                || name.toLowerCase().endsWith(".xml")
                                || name.toLowerCase().endsWith(".sig")
                );
                // listFiles returns null when the directory cannot be read.
                if (listFiles==null){
                    throw new CreateTaLkException("Отсутствуют файлы в директории хранения ТАЛК: "+dirTALK);
                }
                for (File file : listFiles) {
                    if (!file.isDirectory()) {
                        addFileToZip(newZOS, file, false);
                    }
                }
            }
            return newZip;
        } else
            throw new CreateTaLkException("Отсутствует или недоступна директория хранения ТАЛК: "+dirTALK);

    }
}
