/*
 * Handles local update files and passes update-center work on. Downloads, classifier operations
 * and update info are delegated to UpdateCenter. Plugin installs go through PluginManagerService.
 * Listing, deleting and serving files in the download, docs and shell update directories is done
 * here. Each file name from a request first passes through inside(), which rejects names that
 * resolve outside the expected directory. Results use code 0 for success and code 1 for failure.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefNsi;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Операции с загруженными обновлениями на этой машине. Загрузка и разбор обновлений выполняются
 * центром обновлений ({@link UpdateCenter}), установка расширений - {@link PluginManagerService};
 * здесь - файлы в каталогах загрузки обновлений (paths.uniclient-download), обновлений оболочки
 * (update) и документации (paths.docs).
 */
@Service
public class UpdateServiceImpl implements UpdateService {

    private static final Logger log = LoggerFactory.getLogger(UpdateServiceImpl.class);

    private static final String SHELL_UPDATE_DIR = "update";
    private static final String METADATA_DIR = "metadata";
    /**
     * The same pattern is used for the last update-info time shown to the user.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    private final UpdateCenter updateCenter;
    private final PluginManagerService pluginManagerService;
    private final ConfigProperties config;

    public UpdateServiceImpl(UpdateCenter updateCenter, PluginManagerService pluginManagerService,
                             ConfigProperties config) {
        this.updateCenter = updateCenter;
        this.pluginManagerService = pluginManagerService;
        this.config = config;
    }

    /** Файл с именем name внутри каталога dir или null, если имя выводит из каталога. */
    private static Path inside(Path dir, String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        Path base = dir.toAbsolutePath().normalize();
        Path file = base.resolve(name).normalize();
        return file.startsWith(base) && !file.equals(base) ? file : null;
    }

    /**
     * Returns code 0 only when a file was actually deleted. A null path or an absent file gives
     * code 1 "not found", and an IOException is logged and gives code 1 with its message.
     */
    private static Result delete(Path file, String what) {
        try {
            if (file != null && Files.deleteIfExists(file)) {
                return new Result(0, what + " удален: " + file.getFileName());
            }
            return new Result(1, what + " не найден");
        } catch (IOException e) {
            log.error("Ошибка удаления {}", file, e);
            return new Result(1, "Ошибка удаления: " + e.getMessage());
        }
    }

    /**
     * A missing directory is a success with an empty list, not an error. Only regular files are
     * listed, as names sorted alphabetically.
     */
    private static Result list(Path dir) {
        if (!Files.isDirectory(dir)) {
            return new Result(0, "", List.of());
        }
        try (Stream<Path> files = Files.list(dir)) {
            return new Result(0, "", files.filter(Files::isRegularFile).map(p -> p.getFileName().toString())
                    .sorted().collect(Collectors.toList()));
        } catch (IOException e) {
            return new Result(1, "Ошибка чтения каталога " + dir + ": " + e.getMessage());
        }
    }

    /**
     * The plugin name is treated as a single path under the download directory, so an empty name
     * or one that leaves that directory gives null.
     */
    private Path pluginDirPath(String plugin) {
        return inside(Path.of(config.getUniclientDownloadPath()), plugin);
    }

    /** Обновление оболочки: archive, md5, checksum. */
    @Override
    public Result downloadFile(String archive, String md5, String checksum) {
        return updateCenter.downloadShellUpdate(archive, md5, checksum);
    }

    /** Время последнего получения сведений из центра обновлений (файла update.xml) или "". */
    @Override
    public String lastDateUpdate() {
        // The modification time of update.xml is formatted in the system default time zone; if the
        // file does not exist, an empty string is returned.
        File updateXml = Path.of(config.getUniclientDownloadPath(), "update.xml").toFile();
        return updateXml.exists() ? LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(updateXml.lastModified()),
                ZoneId.systemDefault()).format(DATE_TIME) : "";
    }

    @Override
    public Result downloadFileDelta(String archive, String md5, String checksum) {
        // Uses the same update-center call as downloadFile.
        return updateCenter.downloadShellUpdate(archive, md5, checksum);
    }

    @Override
    public Result deltaLocalFiles() {
        return updateCenter.getShellUpdateDto();
    }

    @Override
    public Result getPluginLocalUpdate(String pluginName) {
        return updateCenter.getPluginUpdateDto();
    }

    @Override
    public Result getPathLocal() {
        return new Result(0, "", config.getUniclientDownloadPath());
    }

    /** Обновление расширения: archive, md5, checksum, расширение, тип обновления. */
    @Override
    public Result downloadFilePlugin(String archive, String md5, String checksum, String pluginName, String updateType) {
        return updateCenter.downloadPluginUpdate(archive, md5, checksum, pluginName, updateType);
    }

    @Override
    public Result checkUpdateCenter() {
        return updateCenter.refreshUpdateInfo();
    }

    /** Удаляет загруженный архив обновления расширения pluginName. */
    @Override
    public Result deletePluginArh(String archive, String pluginName) {
        // Both the plugin directory and the archive inside it must pass the containment check,
        // otherwise delete receives null and reports that the file was not found.
        Path dir = pluginDirPath(pluginName);
        return delete(dir == null ? null : inside(dir, archive), "Архив обновления расширения");
    }

    /** Устанавливает расширение из загруженного архива (archiveName - имя архива, pluginName - расширение). */
    @Override
    public Result pluginInstall(String archiveName, String pluginName) {
        Path dir = pluginDirPath(pluginName);
        Path archive = dir == null ? null : inside(dir, archiveName);
        // Checking that the file exists and is a regular file gives a clear code 1 message before
        // the plugin manager is called.
        if (archive == null || !Files.isRegularFile(archive)) {
            return new Result(1, "Не найден архив обновления расширения: " + archiveName);
        }
        Result preload = pluginManagerService.preloadPluginInfo(UpdateCenterContext.fileToMultipart(archive));
        // A failed preload result is returned unchanged, so installation never starts.
        if (preload.getResultCode() != 0) {
            return preload;
        }
        // Any exception from installPlugin is logged and turned into a code 1 result instead of
        // being passed to the caller.
        try {
            // сообщение результата предварительной загрузки - идентификатор распакованного расширения
            return pluginManagerService.installPlugin(preload.getMessage());
        } catch (Exception e) {
            log.error("Ошибка установки расширения из {}", archive, e);
            return new Result(1, "Ошибка установки расширения: " + e.getMessage());
        }
    }

    @Override
    public Result pluginReadme(String pluginName, String pathFile, String lang) {
        return updateCenter.getReadmeContent(pathFile, pluginName, lang);
    }

    /** Загруженный релиз оболочки (каталог update) файлом. */
    @Override
    public ResponseEntity<Object> downloadReleaseDelta(String archive, String md5, String checksum) {
        // The relative update directory is resolved against the process working directory; a
        // rejected name produces a 404 response.
        Path file = inside(Path.of(SHELL_UPDATE_DIR), archive);
        return file == null ? ResponseEntity.notFound().build()
                : MyFileUtils.getFileResponseEntity(file, MediaType.APPLICATION_OCTET_STREAM);
    }

    @Override
    public Result preloadPluginInfo(MultipartFile file) {
        return pluginManagerService.preloadPluginInfo(file);
    }

    @Override
    public Result preloadPluginComponent(MultipartFile file) {
        return updateCenter.uploadComponent(file);
    }

    /** Обновление метаданных расширения: archive, md5, checksum, расширение. */
    @Override
    public Result downloadMetadata(String archive, String md5, String checksum, String pluginName) {
        return updateCenter.downloadPluginMetadataUpdate(archive, md5, checksum, pluginName);
    }

    /** Удаляет загруженный архив метаданных archive расширения pluginName. */
    @Override
    public Result deleteMetadata(String archive, String pluginName) {
        Path dir = pluginDirPath(pluginName);
        // The archive name is checked against the metadata subdirectory, so it cannot point to a
        // plugin archive one level up.
        return delete(dir == null ? null : inside(dir.resolve(METADATA_DIR), archive), "Архив метаданных");
    }

    @Override
    public Result loadUpdateXML() {
        return updateCenter.readUpdateInfo();
    }

    @Override
    public Result metadataDir(String plugin) {
        return updateCenter.metadataFileList(plugin);
    }

    /** Загруженные файлы обновлений расширения. */
    @Override
    public Result pluginDir(String plugin) {
        // The name is trimmed before the check, and a null name fails the check and produces the
        // error result.
        Path dir = pluginDirPath(plugin == null ? null : plugin.trim());
        return dir == null ? new Result(1, "Неверное имя расширения: " + plugin) : list(dir);
    }

    /** Файлы документации оболочки. */
    @Override
    public Result shellDocs() {
        // Uses the same listing rules as the plugin directory: a missing docs directory gives an
        // empty list.
        return list(Path.of(config.getDocs()));
    }

    @Override
    public Result localNsi() {
        return updateCenter.getClassifierUpdateDto();
    }

    @Override
    public Result shellDocsDelete(String fileName) {
        return delete(inside(Path.of(config.getDocs()), fileName), "Файл документации");
    }

    @Override
    public ResponseEntity<Object> unloadDocShell(String fileName) {
        // A file name that fails the containment check gives a 404 without touching the file
        // system.
        Path file = inside(Path.of(config.getDocs()), fileName);
        return file == null ? ResponseEntity.notFound().build()
                : MyFileUtils.getFileResponseEntity(file, MediaType.APPLICATION_OCTET_STREAM);
    }

    @Override
    public Result downloadNsi(List<RefNsi> idRef) {
        return updateCenter.downloadClassifierList(idRef);
    }

    @Override
    public Result deleteNsi(List<RefNsi> idList, String userId) {
        return updateCenter.deleteClassifierVersion(idList);
    }

    @Override
    public Result preloadNsi(MultipartFile file) {
        // An IOException from the upload is turned into a code 1 result with its message.
        try {
            return updateCenter.uploadClassifier(file);
        } catch (IOException e) {
            return new Result(1, "Ошибка загрузки классификатора: " + e.getMessage());
        }
    }

    @Override
    public Result chapterNsi(String lang) {
        return updateCenter.getClassifierList();
    }

    @Override
    public Result deleteChapterNsi(List<String> idList) {
        return updateCenter.deleteClassifier(idList);
    }

    @Override
    public Result preloadOverWriteNsi(String idRef) {
        return updateCenter.ovewriteRef(idRef);
    }
}
