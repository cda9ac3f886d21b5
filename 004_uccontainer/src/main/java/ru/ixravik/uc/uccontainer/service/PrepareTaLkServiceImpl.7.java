package ru.ixravik.uc.uccontainer.service;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoEncryptException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignException;
import ru.ixravik.uc.uccontainer.exception.EcnryptTALKException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.model.Oes;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.tk.OesAttachment;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.tpkg.TALKSignService;
import ru.ixravik.uc.uccontainer.service.tpkg.TransportPackageOutService;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

@Service
@RequiredArgsConstructor
public class PrepareTaLkServiceImpl implements PrepareTaLkService {

    private final static Logger log = LoggerFactory.getLogger(PrepareTaLkServiceImpl.class);

    private final TpkgOutRepo tpkgOutRepo;
    private final PluginsRegister pluginsRegister;
    private final TALKSignService talkSignService;
    private final TransportPackageOutService transportPackageOutService;
    private final MassMailNotificationService massMailNotificationService;
    private final AppSettingsService appSettingsService;

    /***
     * Формирование ТА ЛК из одного файла ОЭС, его сопроводительных файлов и файлов доверенностей
     *
     * @param oes файл ОЭС с сопроводительными файлами и файлами доверенностей
     * @param allSigners идентификаторы подписантов
     * @return идентификатор записи в таблице TPKG_OUT
     * @throws CreateTaLkException
     * @throws CreateTaLkNoFileException
     * @throws OesFileException
     * @throws CreateTaLkNoSignException
     * @throws CreateTaLkNoEncryptException
     */
    @Override
    public int processingOneOesFromDisk(long operId, Oes oes, Integer[] allSigners,
                                        Long signOptionId, String pc_route, int srcId, boolean isUiShell)
            throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkNoSignException, CreateTaLkNoEncryptException {

        // The parsed OES info is cached on the Oes object, so a caller that already read it skips
        // reading the file again.
        Path oesFile = oes.getOesFilePath();
        List<Path> attorneyFiles = oes.getAttorneyFiles();
        List<Path> otherFiles = oes.getOtherFiles();

        OesInfo oesInfo;

        if (oes.getOesInfo() == null) {
            try {
                oesInfo = TransportPackageUtils.readOesInfo(oesFile);
                oes.setOesInfo(oesInfo);
            } catch (CantReadOesFileException e) {
                throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
            }
        } else {
            oesInfo = oes.getOesInfo();
        }
        log.info(oesInfo.toString());

        // The folder name is "<report date ddMMyyyy>_<now ddMMyyyy_HHmmss_SSS>". The millisecond
        // part keeps repeated runs for the same form and report date in separate folders.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("ddMMyyyy");
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("ddMMyyyy_HHmmss_SSS");
        String dateReportStr = oesInfo.getReportDate().format(df);

        LocalDateTime createTime = LocalDateTime.now();
        String createTimeStr = createTime.format(dtf);

        Path tkDirRelatedPath;

        // OKUD is preferred. The form code is used only when OKUD is null or empty.
        if ((oesInfo.getOkud() != null) && oesInfo.getOkud().length() > 0) {
            tkDirRelatedPath = Path.of("TA_LK", oesInfo.getOkud(), dateReportStr + "_" + createTimeStr);
        } else {
            tkDirRelatedPath = Path.of("TA_LK", oesInfo.getKodForm(), dateReportStr + "_" + createTimeStr);
        }
        Path tkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tkDirRelatedPath.toString());
        Path incomingFilesDirFullPath = Path.of(tkDirFullPath.toString(), "incoming_files");

        // Создать директорию сохранения файлов
        try {
            // This also creates the TA_LK and tk directories, and it does not fail if they already
            // exist.
            Files.createDirectories(incomingFilesDirFullPath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при создании директорий.", e);
        }

        // Копирование файла oes
        Path copyOesFilePath = Path.of(incomingFilesDirFullPath.toString(), oesInfo.getFileName());
        try {
            // Without REPLACE_EXISTING, the copy throws if a file with this name is already in
            // incoming_files.
            Files.copy(oesFile, copyOesFilePath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла отчета " + oesFile, e);
        }

        // Файлы, не обнаруженные как вложения
        List<Path> allOtherFiles = new ArrayList<>(otherFiles);
        // Сопроводительные файлы из списка времменных файлов всех полученных файлов
        List<Path> foundAttaches = new ArrayList<>();
        // Список отсутствующих вложений
        List<OesAttachment> missedAttaches = new ArrayList<>();

        // Проверка наличия всех файлов вложений
        for (OesAttachment attachment : oesInfo.getAttachments()) {
            // An attachment is looked up only among the other files, and it counts as found only
            // if the path also exists on disk.
            Path foundAttachFilePath = this.searchAttachFile(attachment.getFileName(), otherFiles);
            if (foundAttachFilePath != null && Files.exists(foundAttachFilePath)) {
                // Если обнаружилось, что сопроводительный файл имеется в OesFileInfo, то удалить его
                // из списка не зарегистрированных файлов
                allOtherFiles.remove(foundAttachFilePath);
                // добавить в список найденных вложений
                foundAttaches.add(foundAttachFilePath);
            } else {
                log.info("Не существует сопроводительный файл " + attachment.getFileName());
                missedAttaches.add(attachment);
            }
        }
        // All missing attachments are collected first so the error names every one of them. The
        // list is non-empty here, so cutting the last two characters removes only the trailing ",
        // ".
        if (!missedAttaches.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как отсутствуют ");
            missedAttaches.forEach(path -> err.append(path.getFileName() + ", "));
            err.setLength(err.length() - 2);
            err.append(" для " + oesFile.getFileName());
            throw new CreateTaLkNoFileException(err.toString());
        }
        // Список файлов, являющихся одновременно вложениями и файлами доверенностей
        List<Path> bothFiles = new ArrayList<>();
        // Удаление файлов доверенностей из списка не распознанных oesFileInfo файлов
        for (Path attorneyFile : attorneyFiles) {
            // Power of attorney files are not reported as extra files. A file that is also a found
            // attachment is recorded so it can be rejected below.
            allOtherFiles.remove(attorneyFile);
            if (foundAttaches.contains(attorneyFile)) {
                bothFiles.add(attorneyFile);
            }
        }
        // Если в списке остался ненулевое количество элементов, то выдать исключение
        if (!allOtherFiles.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как присутствуют " +
                    "лишние файлы ");
            allOtherFiles.forEach(path -> err.append(path.getFileName().toString() + ", "));
            err.setLength(err.length() - 2);
            throw new CreateTaLkException(err.toString());
        }

        if (!bothFiles.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как данные файлы " +
                    "одновременно являются как сопроводительными файлами так и файлами доверенностей ");
            bothFiles.forEach(path -> err.append(path.getFileName().toString() + ", "));
            err.setLength(err.length() - 2);
            throw new CreateTaLkException(err.toString());
        }
        // Копирование сопроводительных файлов
        for (Path attachment : foundAttaches) {
            try {
                Files.copy(attachment, Path.of(incomingFilesDirFullPath.toString(), attachment.getFileName().toString()));
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании сопроводительных файлов.", e);
            }
        }
        log.info("Сопроводительные файлы: ");
        foundAttaches.forEach(s -> log.info(s.getFileName().toString()));

        // Копирование файлов доверенности
        for (Path attorney : attorneyFiles) {
            try {
                Files.copy(attorney, Path.of(incomingFilesDirFullPath.toString(), attorney.getFileName().toString()));
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании файлов доверенностей.", e);
            }
        }
        log.info("Файлы доверенностей: ");
        attorneyFiles.forEach(s -> log.info(s.getFileName().toString()));

        log.info("Создание файла описи list.xml");
        String tmpDir = System.getProperty("java.io.tmpdir");
        // The random UUID prefix keeps concurrent runs from sharing one list.xml in the common
        // temp directory.
        Path listXmlPath = Path.of(tmpDir, UUID.randomUUID() + "_list.xml");
        createListXml(oesInfo, listXmlPath, attorneyFiles);
        Path innerArchiveTmp = createInnerArchive(oesInfo, copyOesFilePath, foundAttaches, listXmlPath, attorneyFiles);
        Path innerArchive = Path.of(tkDirFullPath.toString(), innerArchiveTmp.getFileName().toString());
        // Перенос итогового вложенного файла в каталог ТА ЛК
        try {
            // REPLACE_EXISTING lets the move overwrite an archive with the same name in the TA LK
            // folder.
            Files.move(innerArchiveTmp, innerArchive, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла ТА ЛК " + innerArchiveTmp.getFileName(), e);
        }

        // Добавить информацию о версиях плагинов и исходных параметрах в таблицы TPKG_OUT, TPKG_OUT_FILES
        Plugin plugin = pluginsRegister.findById("325476");
        String pluginVersion;
        if (plugin != null) {
            pluginVersion = plugin.getVersion();
        } else {
            // If the plugin is not registered, a single space is stored as its version.
            pluginVersion = " ";
        }
        log.info("добавление информации в таблицы TPKG_OUT и TPKG_OUT_FILES");
        // The stored path is relative to the storage root, not the full path on disk.
        Integer tpkgOutId = insertDataToTpkgOut(
                "325476", pluginVersion, oes,
                tkDirRelatedPath.toString(),
                innerArchive.getFileName().toString(),
                createTime, 2, srcId, 5, pc_route, signOptionId, isUiShell);

        // Все, кому отправляется ТА ЛК, должны получить к нему доступ
        try {
            transportPackageOutService.addUsersAccessToTpkgOut(tpkgOutId);
            massMailNotificationService.notifyTpkgOutFile(tpkgOutId);
        } catch (TpkgOutException e) {
            log.error("Error while add new acess to tpkg_out:", e);
            throw new CreateTaLkException("Ошибка добавление доступа пользователям.", e);
        }
        saveInfoAboutAllRequiredSigners(allSigners, tpkgOutId);
        // The record is re-read after the inserts so that signing and notification work on the
        // stored row.
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);
        massMailNotificationService.notifyTpkgOut(tpkgOut, null);
        talkSignService.sign(operId, tpkgOut);

        // The state is read from the same object that was passed to sign, not fetched again from
        // the repository. Encryption runs only when that state is NEED_ENCRYPT.
        if(Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            log.info("Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется шифрование.");
            try {
                // The order matters: the matrix file is built from the archive and signatures,
                // encrypted, and only then moved to the store. If encryption fails, the record
                // stays and the package must be completed from the Outgoing form.
                Path matrixFilePath = packArchAndSignsToMatrix(tpkgOut);
                encryptTALK(tpkgOut, matrixFilePath);
                moveMatrixToStore(operId, tpkgOut, matrixFilePath);
            } catch (EcnryptTALKException e) {
                log.error(e.getMessage());
                throw new CreateTaLkNoEncryptException("ТА ЛК сформирован не до конца. Для отправки отчета в ЛК необходимо завершить формирование ТАЛК в форме Исходящие и отправить его в соответствии с документацией. "
                        + e.getMessage(), e);
            }
        }
        return tpkgOutId;
    }

    /**
     * This overload delegates with null as the last argument.
     */
    private Path createInnerArchive(List<Path> oesFiles,
                                    List<Path> attachments,
                                    Path listXml,
                                    List<Path> attorneyFiles) throws CreateTaLkException {
        return createInnerArchive(
                oesFiles,
                attachments,
                listXml,
                attorneyFiles,
                null);
    }

}
