package ru.ixravik.uc.uccontainer.service;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoEncryptException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignException;
import ru.ixravik.uc.uccontainer.exception.EcnryptTALKException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.tk.OesAttachment;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.tpkg.TALKSignService;

@Service
@Deprecated
public class PrepareTaLkDepricatedServiceImpl implements PrepareTaLkDepricatedService {
    private static final Logger log = LoggerFactory.getLogger(PrepareTaLkDepricatedServiceImpl.class);

    @Autowired
    private TpkgOutRepo tpkgOutRepo;

    @Autowired
    private PluginsRegister pluginsRegister;

    @Autowired
    private ProfileService profileService;

    @Autowired
    private TALKSignService talkSignService;

    @Override
    public int processingListOesFromDiskMultiform(long operId, List<Oes> oesList, int[] allSigners, String pc_route, int srcId) throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkNoSignException, CreateTaLkNoEncryptException {
        // создаем директорию для ТА ЛК
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("ddMMyyyy_HHmmss");
        LocalDateTime createTime = LocalDateTime.now();
        String createTimeStr = createTime.format(dtf);
        // The directory name has one-second resolution, so two calls within the same second share
        // a directory.
        Path tkDirRelatedPath = Path.of("TA_LK", "MULTIFORM", createTimeStr);
        Path tkDirFullPath = Path.of(profileService.getStoragePath().toString(), tkDirRelatedPath.toString());
        Path incomingFilesDirFullPath = Path.of(tkDirFullPath.toString(), "incoming_files");
        try {
            Files.createDirectories(incomingFilesDirFullPath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при создании директорий.", e);
        }

        // списки для хранения полных путей для созданных файлов
        List<Path> copyOesAllFilesPath = new ArrayList<>();

        List<Path> foundAllAttaches = new ArrayList<>();

        List<Path> attorneyAllFiles = new ArrayList<>();

        // The directories above are already created by the time an empty or null list is rejected.
        if (oesList == null || oesList.isEmpty())
            throw new CreateTaLkException("Не заданы файлы отчетов.");

        for (Oes oes: oesList) {
            // Файл oes-xml
            Path oesFile = oes.getOesFilePath();
            // Список всех файлов, кроме файла oes-xml
            List<Path> otherFiles = oes.getOtherFiles();
            // Список файлов доверенностей
            List<Path> attorneyFiles = oes.getAttorneyFiles();
            // Описание отчета
            OesInfo oesInfo = oes.getOesInfo();
            log.info(oesInfo.toString());

            // Work on a copy so that removing matched files leaves the list held by oes unchanged.
            List<Path> allOtherFiles = new ArrayList<>(otherFiles);
            // список файлов-вложений, которые нашли через OesAttachment
            List<Path> foundAttaches = new ArrayList<>();
            List<OesAttachment> missedAttaches = new ArrayList<>();
            for (OesAttachment attachment: oesInfo.getAttachments()) {
                Path foundAttachFilePath = searchAttachFile(attachment.getFileName(), otherFiles);
                // An attachment counts as found only if its file still exists on disk. A null
                // result from the search means no file matched by name.
                if (foundAttachFilePath != null && Files.exists(foundAttachFilePath)) {
                    allOtherFiles.remove(foundAttachFilePath);
                    foundAttaches.add(foundAttachFilePath);
                } else {
                    log.info("Не существует сопроводительный файл " + attachment.getFileName());
                    missedAttaches.add(attachment);
                }
            }
            if (!missedAttaches.isEmpty()) {
                StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как отсутствуют ");
                missedAttaches.forEach(path -> err.append(path.getFileName()).append(", "));
                // Drops the trailing ", ". The non-empty check above guarantees there is at least
                // one entry.
                err.setLength(err.length() - 2);
                err.append( " для ").append(oesFile.getFileName());
                throw new CreateTaLkNoFileException(err.toString());
            }

            // Проверка на совместное присутствие одного файла и как сопроводительного, и как доверенности
            List<Path> bothFiles = new ArrayList<>();
            // Attorney files are taken out of the leftovers. A file that also matched an
            // attachment is collected so the package is rejected below.
            for (Path attorneyFile: attorneyFiles) {
                allOtherFiles.remove(attorneyFile);
                if (foundAttaches.contains(attorneyFile))
                    bothFiles.add(attorneyFile);
            }
            // Any file in otherFiles that is neither an attachment nor an attorney file aborts
            // packing. This happens before this report's files are copied, but files of earlier
            // reports in the list are already in the directory.
            if (!allOtherFiles.isEmpty()) {
                StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как присутствуют лишние файлы ");
                allOtherFiles.forEach(path -> err.append(path.getFileName().toString()).append(", "));
                err.setLength(err.length() - 2);
                throw new CreateTaLkException(err.toString());
            }

            if (!bothFiles.isEmpty()) {
                StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как данные файлы одновременно являются как сопроводительными файлами так и файлами доверенностей ");
                bothFiles.forEach(path -> err.append(path.getFileName().toString()).append(", "));
                err.setLength(err.length() - 2);
                throw new CreateTaLkException(err.toString());
            }

            // Копируем oes.xml-файл
            Path copyOesFilePath = Path.of(incomingFilesDirFullPath.toString(), oesInfo.getFileName());
            try {
                // Files.copy without REPLACE_EXISTING throws if the target exists. Two reports or
                // attachments with the same file name therefore fail here.
                Files.copy(oesFile, copyOesFilePath);
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании файла отчета " + oesFile, e);
            }
            log.info("Файл отчета: {}", copyOesFilePath.getFileName().toString());
            copyOesAllFilesPath.add(copyOesFilePath);

            //Копируем сопроводительные файлы
            for (Path attachment: foundAttaches) {
                try {
                    Files.copy(attachment, Path.of(incomingFilesDirFullPath.toString(), attachment.getFileName().toString()));
                } catch (IOException e) {
                    throw new CreateTaLkException("Ошибка при копировании сопроводительных файлов.", e);
                }
            }
            log.info("Сопроводительные файлы: ");
            foundAttaches.forEach(s -> log.info(s.getFileName().toString()));
            foundAllAttaches.addAll(foundAttaches);

            //Копируем файлы доверенностей
            for (Path attorney: attorneyFiles) {
                try {
                    Files.copy(attorney, Path.of(incomingFilesDirFullPath.toString(), attorney.getFileName().toString()));
                } catch (IOException e) {
                    throw new CreateTaLkException("Ошибка при копировании файлов доверенностей.", e);
                }
            }
            log.info("Файлы доверенностей: ");
            attorneyFiles.forEach(s -> log.info(s.getFileName().toString()));
            attorneyAllFiles.addAll(attorneyFiles);
        }

        // создаем файл описи list.xml
        Path listXmlPath;
        log.info("Создание файла описи list.xml");
        String tmpDir = System.getProperty("java.io.tmpdir");
        listXmlPath = Path.of(tmpDir, UUID.randomUUID().toString() + "_list.xml");
        // list.xml с oesList
        createListXmlMultiform(oesList, listXmlPath);

        // создаем внутренний архив
        Path innerArchiveTmp = createInnerArchive(oesList.get(0).getOesInfo(), copyOesAllFilesPath, foundAllAttaches, listXmlPath, attorneyAllFiles);
        Path innerArchive = Path.of(tkDirFullPath.toString(), innerArchiveTmp.getFileName().toString());
        try {
            // REPLACE_EXISTING lets an archive of the same name already in the target directory be
            // overwritten.
            Files.move(innerArchiveTmp, innerArchive, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла ТА ЛК " + innerArchiveTmp.getFileName(), e);
        }

        Plugin plugin = pluginsRegister.findById("325476");
        String pluginVersion;
        // When the plugin is not registered, a single space is stored as its version.
        if (plugin != null)
            pluginVersion = plugin.getVersion();
        else
            pluginVersion = " ";

        // вносим данные в таблицы TPKG_OUT и TPKG_OUT_FILES
        log.info("добавление информации в таблицы TPKG_OUT и TPKG_OUT_FILES");
        // The relative directory path is stored, so the row stays valid if the storage root from
        // profileService changes.
        Integer tpkgOutId = insertDataToTpkgOut("325476", pluginVersion, oesList, tkDirRelatedPath.toString(), innerArchiveTmp.getFileName().toString(), createTime, 1, srcId, 5, pc_route);

        // Required signers must be saved before signing, because signTaLk works on the row created
        // just above.
        talkSignService.saveInfoAboutAllRequiredSigners(allSigners, tpkgOutId);

        // Reload the row so later checks see the state as stored.
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);

        talkSignService.signTaLk(operId, tpkgOut);

        // Encryption runs only when signing leaves the package in state 6.
        if (tpkgOut.getStateId() == 6) {
            log.info("Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется шифрование.");

            try {
                // On failure, the TpkgOut row, the signer info and the files stay in place; only
                // the exception tells the caller the package is incomplete.
                encryptTALK(tpkgOut);
            } catch (EcnryptTALKException e) {
                log.error(e.getMessage());
                throw new CreateTaLkNoEncryptException("ТА ЛК сформирован не до конца." + e.getMessage(), e);
            }
        }

        return tpkgOutId;

    }


}
