package ru.ixravik.uc.uccontainer.service;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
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
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

/**
 * Builds one TA LK package from a report file and its companion files on disk: copies them under
 * the storage root, zips them with a list.xml, records the package in TPKG_OUT, signs it and, when
 * required, encrypts it.
 */
@Service
@Deprecated
public class PrepareTaLkDepricatedServiceImpl implements PrepareTaLkDepricatedService {
    private final static Logger log = LoggerFactory.getLogger(PrepareTaLkDepricatedServiceImpl.class); // логгер

    @Autowired
    private TpkgOutRepo tpkgOutRepo; // справочник выходных пакетов
    @Autowired
    private PluginsRegister pluginsRegister;
    @Autowired
    private ProfileService profileService;
    @Autowired
    private TALKSignService talkSignService;


    /**
     * Создаем ТА ЛК. В ТА-ЛК входят один oes и два списка файлов находящиеся на диске.
     *
     * @param operId - id опреатора, загружающего отчет
     * @param oes - отчет с информацией о файлах
     * @param allSigners - список требуемых ролей для подписи пакета
     * @param pc_route - коммутатор доставки пакета
     * @param srcId - источник доставки пакета
     * @return id записи о ТА ЛК в TPKG_OUT
     * @throws CreateTaLkException
     * @throws CreateTaLkNoFileException
     */
    public int processingOneOesFromDisk(long operId, Oes oes, int[] allSigners,
                                        String pc_route, int srcId)
            throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkNoSignException, CreateTaLkNoEncryptException {

        // Order matters: all file checks run before attachments and attorney files are copied. Any
        // failure throws, but the directories and the report copy already made stay on disk.
        final Path oesFile = oes.getOesFilePath();
        final List<Path> attorneyFiles = oes.getAttorneyFiles();
        List<Path> otherFiles = oes.getOtherFiles();

        // The parsed report info is cached on oes, so a second call with the same object does not
        // re-read the file.
        OesInfo oesInfo;
        // читаем информацию об отчете, нам нужна будет дата отчета и имя файла
        if (oes.getOesInfo() == null) {
            try {
                oesInfo = TransportPackageUtils.readOesInfo(oesFile);
                oes.setOesInfo(oesInfo);
            } catch (CantReadOesFileException e) {
                throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
            }
        }
        else{
            oesInfo = oes.getOesInfo();
        }
        log.info(oesInfo.toString()); // печатаем информацию об отчете в лог

        final DateTimeFormatter df = DateTimeFormatter.ofPattern("ddMMyyyy");
        final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("ddMMyyyy_HHmmss");

        // получаем дату отчета
        final String dateReportStr = oesInfo.getReportDate().format(df);
        // This one timestamp names the directory and is stored in the database record. The archive
        // name takes its own, later timestamp.
        final LocalDateTime createTime = LocalDateTime.now();
        // Получаем дату и время создания ТАЛК
        final String createTimeStr = createTime.format(dtf);

        // путь к директории с файлами ТА_ЛК относительно корневого каталога
        final Path tkDirRelatedPath;
        // OKUD wins when it is non-empty; otherwise the form code names the subdirectory.
        if (oesInfo.getOkud() != null && oesInfo.getOkud().length() > 0) {
            tkDirRelatedPath = Path.of("TA_LK", oesInfo.getOkud(), dateReportStr + "_" + createTimeStr);
        } else {
            tkDirRelatedPath = Path.of("TA_LK", oesInfo.getKodForm(), dateReportStr + "_" + createTimeStr);
        }
        final Path taLkRoot = Path.of("TA_LK");
        final Path tkDirRelatedNormalized = tkDirRelatedPath.normalize();
        // Both values come from the report file. After normalising, the path must stay strictly
        // below TA_LK. For example, an OKUD of ".." would turn TA_LK/../<date> into just <date>
        // and is rejected.
        if (!tkDirRelatedNormalized.startsWith(taLkRoot) || tkDirRelatedNormalized.equals(taLkRoot)) {
            throw new CreateTaLkException("Недопустимый путь к директории ТА ЛК " + tkDirRelatedPath);
        }
        // полный путь к директории с файлами ТАЛК
        final Path tkDirFullPath = Path.of(profileService.getStoragePath().toString(), tkDirRelatedPath.toString());

        // путь к директории с файлами, полученными от отправителя
        final Path incomingFilesDirFullPath = Path.of(tkDirFullPath.toString(), "incoming_files");
        // создаем директории
        try {
            // This also creates tkDirFullPath. Existing directories are not an error.
            Files.createDirectories(incomingFilesDirFullPath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при создании директорий.", e);
        }

        // путь для копируемого файла основного отчета
        final Path copyOesFilePath = resolveInside(incomingFilesDirFullPath, oesInfo.getFileName());

        try {
            // No REPLACE_EXISTING here, so an existing target fails with an IOException. The
            // directory name only changes once per second.
            Files.copy(oesFile, copyOesFilePath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла отчета " + oesFile, e);
        }

        // ищем в списке прилагаемых файлов приложения к обрабатываемому отчету

        // Сюда будем складировать все приложения. Потом останется в списке только то, что чужое
        List<Path> allOtherFiles = new ArrayList<>(otherFiles);

        // список найденных сопутствующих файлов
        List<Path> foundAttaches = new ArrayList<>();
        // список не найденных сопутствующих файлов
        List<OesAttachment> missedAttaches = new ArrayList<>();
        // Each attachment named inside the report is looked up among the supplied files. A match
        // is taken off the leftover list. All missing names are collected so they are reported
        // together.
        for (OesAttachment attachment: oesInfo.getAttachments()) {
            Path foundAttachFilePath = searchAttachFile(attachment.getFileName(), otherFiles);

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
            missedAttaches.forEach(path -> {
                err.append(path.getFileName()).append(", ");
            });
            // The list is non-empty here, so at least one trailing ", " exists to cut.
            err.setLength(err.length() - 2); // remove last ", "
            err.append(" для ").append(oesFile.getFileName());
            throw new CreateTaLkNoFileException(err.toString());
        }
        // Проверяем, не являются ли присылаемые файлы одновременно как файлами доверенностей так и приложенными файлами:
        List<Path> bothFiles = new ArrayList<>();
        // Attorney files are not leftovers. A file found both as an attachment and as an attorney
        // file is collected for the check below.
        for (Path attorneyFile: attorneyFiles) {
            allOtherFiles.remove(attorneyFile);
            if (foundAttaches.contains(attorneyFile)) {
                bothFiles.add(attorneyFile);
            }
        }
        // Any supplied file that is neither an attachment of this report nor an attorney file
        // stops packaging. This check runs before the dual-role check.
        if (!allOtherFiles.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как присутствуют лишние файлы ");
            allOtherFiles.forEach(path -> {
                err.append(path.getFileName().toString()).append(", ");
            });
            err.setLength(err.length() - 2); // remove last ", "
            throw new CreateTaLkException(err.toString());
        }
        if (!bothFiles.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как данные файлы одновременно являются как сопроводительными файлами так и файлами доверенностей ");
            bothFiles.forEach(path -> {
                err.append(path.getFileName().toString()).append(", ");
            });
            err.setLength(err.length() - 2); // remove last ", "
            throw new CreateTaLkException(err.toString());
        }

        // копируем приложения
        for (Path attachment: foundAttaches) {
            try {
                // Attachments and attorney files are stored by bare file name. A second file with
                // the same name makes the copy fail.
                Files.copy(attachment, Path.of(incomingFilesDirFullPath.toString(), attachment.getFileName().toString()));
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании сопроводительных файлов.",e);
            }
        }
        log.info("Сопроводительные файлы: ");
        foundAttaches.forEach(s -> log.info(s.getFileName().toString()));

        // копируем файлы доверенностей
        for (Path attorney: attorneyFiles) {
            try {
                Files.copy(attorney, Path.of(incomingFilesDirFullPath.toString(), attorney.getFileName().toString()));
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании файлов доверенностей.",e);
            }
        }
        log.info("Файлы доверенностей: ");
        attorneyFiles.forEach(s -> log.info(s.getFileName().toString()));

        // создаем файл со списком файлов пакета
        log.info("Создание файла описи list.xml");
        // The random prefix keeps list.xml files from runs in the same temp directory apart.
        // Inside the archive the entry is always named list.xml.
        String tmpDir = System.getProperty("java.io.tmpdir");
        Path listXmlPath = Path.of(tmpDir, UUID.randomUUID() + "_list.xml");

        createListXml(oesInfo, listXmlPath, attorneyFiles);

        // создаем внутренний архив ТАЛК
        Path innerArchiveTmp = createInnerArchive(oesInfo, copyOesFilePath, foundAttaches, listXmlPath, attorneyFiles);

        // перемещаем созданный архив в нужную нам директорию хранения
        Path innerArchive = Path.of(tkDirFullPath.toString(), innerArchiveTmp.getFileName().toString());
        try {
            // The archive is built in the temp directory and then moved beside incoming_files.
            Files.move(innerArchiveTmp, innerArchive, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла ТА ЛК " + innerArchiveTmp.getFileName(), e);
        }

        // добавляем данные о ТА ЛК в БД и делаем для нее подписи
        Plugin plugin = pluginsRegister.findById("325476");
        String pluginVersion;
        // With no registered plugin, the version stored is a single space.
        if(plugin!= null) {
            pluginVersion = plugin.getVersion();
        }
        else{
            pluginVersion = " ";
        }

        // добавляем информацию о ТА ЛК в БД
        log.info("добавление информации в таблицы TPKG_OUT и TPKG_OUT_FILES");
        Integer tpkgOutId = insertDataToTpkgOut(
                "325476",
                pluginVersion,
                oes,
                tkDirRelatedPath.toString(),
                innerArchive.getFileName().toString(),
                createTime, 2,
                srcId, 5, pc_route);

        // сохраняем список всех требуемых подписей
        saveInfoAboutAllRequiredSigners(allSigners, tpkgOutId);

        // The record is re-read after the signers are saved, and the signing call works on this
        // instance.
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);

        // пытаемся подписать пакет
        talkSignService.signTaLk(operId, tpkgOut);
        // проверяем, нужно ли шифровать пакет
        if (tpkgOut.getStateId() == 6) {
            // Encryption runs only when the record's state after signing is 6. A failure here is
            // raised after the archive and database record already exist.
            log.info( "Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется шифрование." );
            try {
                encryptTALK(tpkgOut);
            } catch (EcnryptTALKException e) {
                log.error(e.getMessage());
                throw new CreateTaLkNoEncryptException("ТА ЛК сформирован не до конца."+ e.getMessage() , e);
            }
        }

        return tpkgOutId;
    }

    /**
     * Создание внутреннего архива ТА ЛК без списка подписей.
     * При создании используется временное название.
     *
     * @param oesFiles - имена файлов отчетов, которые будут добавлены в архив
     * @param attachments - имена файлов приложений, которые будут добавлены в архив
     * @param listXml - xml с описью директории
     *
     * @throws CreateTaLkException - ошибка в процессе создания архива
     */
    private Path createInnerArchive(List<Path> oesFiles, List<Path> attachments, Path listXml, List<Path> attorneyFiles) throws CreateTaLkException {
        return createInnerArchive(oesFiles, attachments, listXml, attorneyFiles, null);
    }

    /**
     * Создание внутреннего архива ТА ЛК без списка подписей. Название архива задается. Если параметру не передается
     * значение, то создается имя временного файла.
     *
     * @param oesFiles - имена файлов отчетов, которые будут добавлены в архив
     * @param attachments - имена файлов приложений, которые будут добавлены в архив
     * @param listXml - xml с описью директории
     *
     * @throws CreateTaLkException - ошибка в процессе создания архива
     */
    private Path createInnerArchive(List<Path> oesFiles, List<Path> attachments, Path listXml, List<Path> attorneyFiles,
                                    String fileNameIn) throws CreateTaLkException {
        // создаем внутренний архив
        log.info("Сборка внутреннего архива ТА ЛК без подписей. Начало.");
        try {
            // A random name is the default. A non-empty fileNameIn replaces it.
            String fileName = UUID.randomUUID().toString()+".zip";
            if (fileNameIn != null && !fileNameIn.isEmpty()) {
                fileName = fileNameIn;
            }
            // The name may come from report data, so it must stay inside the temp directory.
            final Path innerZipFile = resolveInside(Path.of(System.getProperty("java.io.tmpdir")), fileName);
            // Closing the stream in try-with-resources finishes the zip before its path is
            // returned. Entry order is list.xml, then reports, attachments and attorney files.
            try (ZipOutputStream innerZOS = new ZipOutputStream(new FileOutputStream(innerZipFile.toFile()))) {
                addFileToZip(innerZOS, listXml.toString(), "list.xml", false);
                for (Path oesFile: oesFiles) {
                    addFileToZip(innerZOS, oesFile.toString(), oesFile.getFileName().toString(), false);
                }
                for (Path attachment: attachments) {
                    addFileToZip(innerZOS, attachment.toString(), attachment.getFileName().toString(), false);
                }
                for (Path attorneyFile: attorneyFiles) {
                    addFileToZip(innerZOS, attorneyFile.toString(), attorneyFile.getFileName().toString(), false);
                }
            }
            log.info("Сборка внутреннего архива ТА ЛК без подписей. Конец.");

            return innerZipFile;
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при сборке ТА ЛК без подписей", e);
        }
    }

    /**
     * Создание имени ТА ЛК в соответствии с правилами.
     *
     * @param tkFormCode - код формы
     * @param kodOrg - рег. номер и номер филиала, если существует
     * @param tkDateTime - дата и время создания пакета
     * @return - имя файла ТА
     */
    private String createTAFileName(String tkFormCode, String kodOrg, LocalDateTime tkDateTime) {
        // The time uses hyphens instead of colons, which are not allowed in file names on some
        // systems.
        String tkDateTimeString = tkDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss"));
        String s;
        // The value is split at the first slash only. With form "X", kodOrg "1234/5" gives
        // TA_X_KO-1234-5_<time>, and "1234" gives TA_X_KO-1234_<time>. A null kodOrg throws
        // NullPointerException.
        if (kodOrg.contains("/")) {
            String regn = kodOrg.substring(0, kodOrg.indexOf('/'));
            String filn = kodOrg.substring(kodOrg.indexOf('/') + 1);
            s = String.format("TA_%s_KO-%s-%s_%s", tkFormCode, regn, filn, tkDateTimeString);
        } else {
            s = String.format("TA_%s_KO-%s_%s", tkFormCode, kodOrg, tkDateTimeString);
        }
        // The whole name passes through translitRusToEng before ".zip" is appended.
        s = MyFileUtils.translitRusToEng(s) + ".zip";
        return s;
    }

    /**
     * Создание внутреннего архива ТА ЛК без списка подписей.
     *
     * @param oesFile - файл отчета, который будет добавлен в архив
     * @param attachments - файлы приложений, которые будут добавлены в архив
     * @param listXml - xml с описью директории
     *
     * @throws CreateTaLkException - ошибка в процессе создания архива
     */
    private Path createInnerArchive(OesInfo oesInfo, Path oesFile, List<Path> attachments, Path listXml, List<Path> attorneyFiles) throws CreateTaLkException {
        List<Path> oesFiles = new ArrayList<>();
        oesFiles.add(oesFile);
        return createInnerArchive(oesInfo, oesFiles, attachments, listXml, attorneyFiles);
    }

    /**
     * Создание внутреннего архива ТА ЛК без списка подписей.
     *
     * @param oesFiles - файлы отчетов, которые будут добавлены в архив
     * @param attachments - файлы приложений, которые будут добавлены в архив
     * @param listXml - xml с описью директории
     *
     * @throws CreateTaLkException - ошибка в процессе создания архива
     */
    private Path createInnerArchive(OesInfo oesInfo, List<Path> oesFiles, List<Path> attachments, Path listXml, List<Path> attorneyFiles) throws CreateTaLkException {
        // Without report info the archive keeps a random name. More than one report uses the form
        // code MULTIFORM. One report, or an empty list, uses the report's own form code.
        if (oesInfo == null) {
            return createInnerArchive(oesFiles, attachments, listXml, attorneyFiles);
        } else {
            if (oesFiles == null) {
                throw new CreateTaLkException("Не заданы файлы отчетов");
            }
            if (oesFiles.size() > 1) {
                // The timestamp is taken again here, so it can differ from the directory's
                // createTime.
                String taFileName = createTAFileName("MULTIFORM", oesInfo.getKodOrg(), LocalDateTime.now());
                return createInnerArchive(oesFiles, attachments, listXml, attorneyFiles, taFileName);
            }
            String taFileName = createTAFileName(oesInfo.getKodForm(), oesInfo.getKodOrg(), LocalDateTime.now());
            return createInnerArchive(oesFiles, attachments, listXml, attorneyFiles, taFileName);
        }
    }

    /**
     * Получение пути к файлу внутри заданной директории.
     *
     * @param baseDir - директория
     * @param name - имя файла
     * @return - путь к файлу внутри директории
     * @throws CreateTaLkException - имя файла указывает за пределы директории
     */
    private static Path resolveInside(Path baseDir, String name) throws CreateTaLkException {
        final Path base = baseDir.normalize();
        final Path resolved = base.resolve(name).normalize();
        // The name must resolve to something strictly inside base. "../x" escapes and is rejected.
        // An empty name or "." resolves to base itself and is rejected too.
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new CreateTaLkException("Недопустимое имя файла " + name);
        }
        return resolved;
    }

}
