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
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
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

/**
 * Builds a TA LK package from Multiform reports. It copies the files into a timestamped storage
 * directory, writes list.xml and the inner archive, records tpkg_out, then signs and, when
 * required, encrypts.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PrepareTaLkServiceImpl implements PrepareTaLkService {

    private final TpkgOutRepo tpkgOutRepo;

    private final PluginsRegister pluginsRegister;

    private final TALKSignService talkSignService;

    private final TransportPackageOutService transportPackageOutService;

    private final MassMailNotificationService massMailNotificationService;

    private final AppSettingsService appSettingsService;

    /**
     * Обработка списка отчетов из Интерфейса Мультиформ. Отчет может содержать
     * несколько сопроводительных файлов. Отчеты могут содержать сопроводительный файл
     * «Доверенности», который также может испоьзоваться к еще ряду отчетов Мультиформ.
     * @param oesList - список отчетов из Интерфейса ЕС ОЭС Мультиформ
     * @param allSigners  - список кодов всех подписантов
     * @param signOptionId - выбранные операции подписания (sign_options.id)
     */
    @Override
    public int processingListOesFromDiskMultiform(long operId, List<Oes> oesList,
                                                  Integer[] allSigners,
                                                  Long signOptionId, String pc_route, int srcId,
                                                  boolean isUiShell)
            throws CreateTaLkException,
            CreateTaLkNoFileException,
            OesFileException,
            CreateTaLkNoSignException,
            CreateTaLkNoEncryptException {

        //формируем путь хранения для ТА ЛК
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("ddMMyyyy_HHmmss");
        LocalDateTime createTime = LocalDateTime.now();
        // The name has one-second resolution, e.g. "ddMMyyyy_HHmmss" gives 15 characters. Two runs
        // in the same second share one directory, so the non-replacing copies below fail.
        String createTimeStr = createTime.format(dtf);
        //относительный путь, по которому хранится ТА ЛК
        Path tkDirRelatedPath = Path.of("TA_LK", "MULTIFORM", createTimeStr);
        //полный путь, по которому хранится ТА ЛК
        Path tkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(),
                tkDirRelatedPath.toString());
        //полный путь, по которому хранятся файлы отчетов
        Path incomingFilesDirFullPath = Path.of(tkDirFullPath.toString(), "incoming_files");

        try {
            Files.createDirectories(incomingFilesDirFullPath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при создании директорий.", e);
        }

        //множество путей ко всем найденным файлам отчетов
        List<Path> copyOesAllFilesPath = new ArrayList<>();
        //множество путей ко всем найденным приложениям отчетов
        List<Path> foundAllAttaches = new ArrayList<>();
        //множество путей ко всем найденным файлам доверенностей
        List<Path> attorneyAllFiles = new ArrayList<>();

        // Also guarantees that oesList.get(0) below is safe. The timestamped directory has already
        // been created when this throws.
        if(oesList == null || oesList.isEmpty()) {
            throw new CreateTaLkException("Не заданы файлы отчетов.");
        }

        //processing by interface MULTIFORM
        for(Oes oes : oesList) {
            //путь к файлу oes. Единственный для данного элемента
            Path oesFile = oes.getOesFilePath();
            //множество путей к прочим файлам
            List<Path> otherFiles = oes.getOtherFiles();
            //множество путей к файлам доверенностей данного отчета
            List<Path> attorneyFiles = oes.getAttorneyFiles();
            //OesInfo
            OesInfo oesInfo = oes.getOesInfo();
            log.info(oesInfo.toString());
            //прочие файлы; найденные приложения и доверенности из него исключаются
            List<Path> allOtherFiles = new ArrayList<>(otherFiles);

            //найденные для данного oes приложения
            List<Path> foundAttaches = new ArrayList<>();
            //информация о ненайденных приложениях, она используется в ошибках
            List<OesAttachment> missedAttaches = new ArrayList<>();
            //Поиск приложений отчета
            for(OesAttachment attachment : oesInfo.getAttachments()) {
                Path foundAttachFilePath = searchAttachFile(attachment.getFileName(), otherFiles);
                // A path the search returns that does not exist on disk counts as missing. All
                // missing attachments are gathered before throwing, so the error lists every one.
                if(foundAttachFilePath != null && Files.exists(foundAttachFilePath)) {
                    allOtherFiles.remove(foundAttachFilePath);
                    foundAttaches.add(foundAttachFilePath);
                } else {
                    log.info("Не существует сопроводительный файл " + attachment.getFileName());
                    missedAttaches.add(attachment);
                }
            }
            if(!missedAttaches.isEmpty()) {
                StringBuffer err = new StringBuffer(
                        "Процесс упаковки остановлен, так как отсутствуют ");
                missedAttaches.forEach(missed -> {
                    err.append(missed.getFileName());
                    err.append(", ");
                });
                // Removes the trailing ", ". This is safe because the list is non-empty here.
                err.setLength(err.length() - 2);
                err.append(" для ").append(oesFile.getFileName());
                throw new CreateTaLkNoFileException(err.toString());
            }

            // фиксация файлов доверенностей являющихся так же и сопроводительными
            List<Path> bothFiles = new ArrayList<>();
            // Attorney files are taken out of the leftovers even when they also matched as
            // attachments. That overlap is collected here and rejected below.
            for(Path attorneyFile : attorneyFiles) {
                allOtherFiles.remove(attorneyFile);

                if(foundAttaches.contains(attorneyFile))
                    bothFiles.add(attorneyFile);
            }

            // Anything in otherFiles that is neither a matched attachment nor a listed attorney
            // file stops packing. This check runs before the attachment-and-attorney conflict
            // check, so extra files are reported first.
            if(!allOtherFiles.isEmpty()) {
                StringBuffer err = new StringBuffer(
                        "Процесс упаковки остановлен, так как присутствуют лишние файлы ");
                allOtherFiles
                        .forEach(file -> err.append(file.getFileName().toString()).append(", "));
                err.setLength(err.length() - 2);
                throw new CreateTaLkException(err.toString());
            }

            if(!bothFiles.isEmpty()) {
                StringBuffer err = new StringBuffer(
                        "Процесс упаковки остановлен, так как данные файлы одновременно являются как сопроводительными файлами" +
                                " так и файлами доверенностей ");
                bothFiles
                        .forEach(file -> err.append(file.getFileName().toString()).append(", "));
                err.setLength(err.length() - 2);
                throw new CreateTaLkException(err.toString());
            }

            //копируем файл отчета
            Path copyOesFilePath = Path.of(incomingFilesDirFullPath.toString(), oesInfo.getFileName());
            try {
                // Files.copy is called without REPLACE_EXISTING, so a name already in
                // incoming_files from an earlier report in this batch throws an IOException and
                // aborts the whole batch. The report is stored under oesInfo.getFileName(), while
                // attachments and attorney files keep their source names.
                Files.copy(oesFile, copyOesFilePath);
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании файла отчета " + oesFile, e);
            }
            log.info("Файл отчета: {}", copyOesFilePath.getFileName().toString());

            copyOesAllFilesPath.add(copyOesFilePath);

            //копируем найденные приложения
            for(Path attachment : foundAttaches) {
                try {
                    Files.copy(attachment,
                            Path.of(incomingFilesDirFullPath.toString(),
                                    attachment.getFileName().toString()));
                } catch (IOException e) {
                    throw new CreateTaLkException("Ошибка при копировании сопроводительных файлов.",
                            e);
                }
            }
            log.info("Сопроводительные файлы: ");
            foundAttaches.forEach(found -> log.info(found.getFileName().toString()));

            foundAllAttaches.addAll(foundAttaches);

            //копируем найденные файлы доверенностей
            for(Path attorney : attorneyFiles) {
                try {
                    Files.copy(attorney,
                            Path.of(incomingFilesDirFullPath.toString(),
                                    attorney.getFileName().toString()));
                } catch (IOException e) {
                    throw new CreateTaLkException("Ошибка при копировании файлов доверенностей.",
                            e);
                }
            }
            log.info("Файлы доверенностей: ");
            attorneyFiles.forEach(attorneyFile -> log.info(attorneyFile.getFileName().toString()));

            attorneyAllFiles.addAll(attorneyFiles);
        }


        //формируем файл list.xml
        log.info("Создание файла описи list.xml");
        //создаем для него имя и поместим в папку tmp
        String tmpDir = System.getProperty("java.io.tmpdir");
        // A random UUID prefix keeps concurrent runs from overwriting each other's list.xml in the
        // shared temp directory.
        Path listXmlPath = Path.of(tmpDir, UUID.randomUUID() + "_list.xml");
        // list.xml covers every report, but the inner archive is built with only the first
        // report's OesInfo.
        createListXmlMultiform(oesList, listXmlPath);

        //формируем внутренний архив ТА ЛК
        Path innerArchiveTmp = createInnerArchive(oesList.get(0).getOesInfo(),
                copyOesAllFilesPath,
                foundAllAttaches,
                listXmlPath,
                attorneyAllFiles);

        //перемещаем внутренний архив в директорию TA_LK
        Path innerArchive = Path.of(tkDirFullPath.toString(), innerArchiveTmp.getFileName().toString());
        try {
            // The archive is built in a temporary location and moved into the package directory.
            // Its file name is what gets stored in tpkg_out below.
            Files.move(innerArchiveTmp, innerArchive, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла ТА ЛК " + innerArchiveTmp.getFileName(), e);
        }

        //код запускаемого плагина и его версия
        Plugin plugin = pluginsRegister.findById("325476");
        String pluginVersion;
        // If the plugin is not registered, a single space is stored as the version instead of
        // null. The same code string is written to tpkg_out.
        if(plugin != null) {
            pluginVersion = plugin.getVersion();
        } else {
            pluginVersion = " ";
        }

        //добавляем информацию о пакете в таблицы tpkg_out и tpkg_out_files
        log.info("добавление информации в таблицы TPKG_OUT и TPKG_OUT_FILES");
        // Only the path relative to the storage root is stored. The full path is the storage path
        // plus this value.
        Integer tpkgOutId = insertDataToTpkgOut(
                "325476",
                pluginVersion,
                oesList,
                tkDirRelatedPath.toString(),
                innerArchiveTmp.getFileName().toString(),
                createTime,
                1,
                srcId,
                5,
                pc_route,
                signOptionId,
                isUiShell
        );

        //добавляем доступ к пакету
        try {
            transportPackageOutService.addUsersAccessToTpkgOut(tpkgOutId);
            massMailNotificationService.notifyTpkgOutFile(tpkgOutId);
        } catch(TpkgOutException e) {
            log.error("Error while add new acess to tpkg_out:", e);
            // Access and notification failures become CreateTaLkException after the tpkg_out
            // record has already been inserted.
            throw new CreateTaLkException("Ошибка добавление доступа пользователям.", e);
        }

        talkSignService.saveInfoAboutAllRequiredSigners(allSigners, tpkgOutId);
        // The package is loaded after the signers are saved, and this same object is what sign
        // receives. The state check below reads this object after sign has run.
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);

        talkSignService.sign(operId, tpkgOut);

        // Only packages left in NEED_ENCRYPT are packed into the matrix, encrypted and moved to
        // the store. Other states go straight to notification.
        if(Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            log.info("Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется шифрование.");
            // The order is fixed: the matrix file built from archive and signatures is the input
            // to encryption and to the move.
            try {
                Path matrixFilePath = packArchAndSignsToMatrix(tpkgOut);
                encryptTALK(tpkgOut, matrixFilePath);
                moveMatrixToStore(operId, tpkgOut, matrixFilePath);
            } catch (EcnryptTALKException e) {
                log.error(e.getMessage());
                // The package record stays in the database. Only the encryption-stage failure is
                // reported, with its message appended.
                throw new CreateTaLkNoEncryptException(
                        "ТА ЛК сформирован не до конца. Для отправки отчета в ЛК необходимо завершить формирование ТАЛК в форме Исходящие и отправить его в соответствие с документацией. "
                                + e.getMessage(), e);
            } finally {
                //уведомление и рассылка
                massMailNotificationService.notifyTpkgOut(tpkgOut, null);
            }
        }
        //уведомление и рассылка
        massMailNotificationService.notifyTpkgOut(tpkgOut, null);

        return tpkgOutId;
    }

}
