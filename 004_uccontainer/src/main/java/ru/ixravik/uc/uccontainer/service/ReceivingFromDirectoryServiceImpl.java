/*
 * Imports incoming package files from a receipt directory. receiveFromDir first resolves the
 * receipt root for the task. It joins the route under that root and rejects any path that
 * normalizes outside the root or is not a directory. It then lists the directory's top level,
 * filtered by prefix, extension and creation-time window. Each listed file whose name is not yet
 * recorded in TpkgInRepo goes to IncomeFoivTAService with its creation time, and the non-null ids
 * it returns are collected. Results carry code 0 for success and 1 for failure with a message.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.ReceiveMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.PathsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.service.foiv.IncomeFoivTAService;

@Service
public class ReceivingFromDirectoryServiceImpl implements ReceivingFromDirectoryService {

    private final static Logger log = LoggerFactory.getLogger(ReceivingFromDirectoryServiceImpl.class);

    /**
     * Plugin id whose catalog parameters supply the receipt directory for the LK task.
     */
    private final static String OKO_PLUGIN_ID = "325476";

    @Autowired
    private ParamsService paramsService;

    @Autowired
    private IncomeFoivTAService incomeFoivTAService;

    @Autowired
    private AppSettingsService appSettingsService;

    @Autowired
    private TpkgInRepo tpkgInRepo;

    @Override
    public Result receiveFromDir(
            LocalDateTime dateCreateFrom,
            LocalDateTime dateCreateTo,
            Integer taskId,
            Integer typeId,
            String route,
            String prefix,
            String extension,
            String keyName) throws PluginSkziRequestException {

        // -----  составим путь к папке с файлами, в зависимости от taskId
        Result catalogsResult = getActualReceiveCatalogByTaskId(taskId);
        // Code 1 means the root lookup failed, so its Result and message are handed back
        // unchanged.
        if (catalogsResult.getResultCode() == 1) return catalogsResult;
        // On success the data is the receipt root as a trimmed String.
        String mainReceiptCatalogsRoot = (String) catalogsResult.getData();
        Path dir = Path.of (mainReceiptCatalogsRoot, route);
        Path receiptRoot = Path.of(mainReceiptCatalogsRoot).toAbsolutePath().normalize();
        // Comparing normalized absolute paths stops a route such as "../x" from leaving the root:
        // with root /in and route ../etc the path normalizes to /etc and is rejected.
        // Path.startsWith matches whole name elements, so /in2 does not count as inside /in.
        if (!dir.toAbsolutePath().normalize().startsWith(receiptRoot)) {
            String errorMsg = "Ошибка при приеме входящих пакетов из директории. Директория находится вне директории приема: " + dir;
            log.warn(errorMsg);
            return new Result(1, errorMsg);
        }
        // Checked after containment, so a missing directory inside the root gets its own message.
        if (!Files.isDirectory(dir)){
            String errorMsg = "Ошибка при приеме входящих пакетов из директории. Директория не существует: " + dir;
            log.warn(errorMsg);
            return new Result(1, errorMsg);
        }

        List<Path> files;
        // Any exception while listing is turned into a code-1 Result instead of propagating.
        try {
            files = getFoivFiles(
                    dir,
                    dateCreateFrom,
                    dateCreateTo,
                    prefix,
                    extension
            );
        } catch (Exception e) {
            String errMsg = "Ошибка при получении файлов из директории " + dir + " " + e.getMessage();
            log.error(errMsg, e);
            return new Result(1, errMsg);
        }

        List<Integer> taIds = new ArrayList<>();
        for (Path file : files) {
            LocalDateTime fileCreateDateTime;
            try {
                // Uses the same system-zone conversion as the listing filter, so the value matches
                // the one that passed the date window.
                fileCreateDateTime = Files.readAttributes(file, BasicFileAttributes.class)
                        .creationTime()
                        .toInstant()
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime();
            } catch (IOException e) {
                log.error("Ошибка при определении даты и времени создания файла", e);
                // If the attributes cannot be read this time, the current time is passed on
                // instead.
                fileCreateDateTime = LocalDateTime.now();
            }

            // Duplicates are detected by bare file name only, so a file with the same name under a
            // different route is also skipped.
            if (tpkgInWithFileNameIsNotExistsOnDb(file.getFileName().toString())){
                Integer taId = incomeFoivTAService.processIncomeTA(
                        taskId,
                        typeId,
                        route,
                        file,
                        ReceiveMethodEnum.LD,
                        fileCreateDateTime,
                        null,
                        keyName
                );
                // A null id is dropped silently; that file does not make the whole call fail.
                if (taId != null) taIds.add(taId);

            } else {
                log.warn("file filter in directory: Транспортный архив {} ранее был загружен!", file.getFileName().toString());
            }
        }
        // Code 0 is returned even when files were skipped; the data is the list of new ids, which
        // may be empty.
        return new Result(0,"прием из дир.", taIds);
    }

    private boolean tpkgInWithFileNameIsNotExistsOnDb(String fileName) {
        return !tpkgInRepo.existsByFileName2(fileName);
    }


    // для задачи FOIV возвращаем каталог из системных настроек
    // для задачи LK берем каталог из параметров плагина ОКО, иначе из системных настроек
    private Result getActualReceiveCatalogByTaskId(Integer taskId) {
        // taskId must not be null, because equals is called on it.
        if (taskId.equals(TpkgTaskEnum.FOIV.getId())) {
            return getSystemReceivingCatalog();
        }

        if (taskId.equals(TpkgTaskEnum.LK.getId())) {
            String pluginId = OKO_PLUGIN_ID;
            Result r = paramsService.getCatalogParams(pluginId);
            // Falls back to the system catalog when the parameter lookup fails or no receipt is
            // set. A receipt that is set but does not exist is an error, not a fallback.
            if (r.getResultCode() == 0 && ((PathsDto) r.getData()).getReceipt() != null) {
                PathsDto profileFOIVCatalogs = (PathsDto) r.getData();
                String receiveDir = profileFOIVCatalogs.getReceipt();
                // The value is trimmed both for the existence check and for the return, so
                // surrounding spaces in the setting do not matter.
                if (!Files.exists(Path.of(receiveDir.trim()))) {
                    return new Result(1, "\"Директория приема\" для расширения "
                            + pluginId
                            + ", заданная в профиле настроек пользователя, не существует.");
                }
                return new Result(0, null, receiveDir.trim());
            } else {
                return getSystemReceivingCatalog();
            }
        }
        // Any taskId other than FOIV or LK yields code 1.
        return new Result(1, "Неизвестный номер задачи (taskId)."); // не предполагается сюда попасть
    }

    private Result getSystemReceivingCatalog() {
        SystemCatalogSettings systemCatalogSettings = appSettingsService.getSystemCatalogSettings();
        String receiveDir = systemCatalogSettings.getReceipt();
        // An unset directory and a missing directory get separate messages.
        if (receiveDir == null) {
            String msg = "В системных настройках Оболочки не задана \"Директория приема\".";
            return new Result(1, msg);
        } else if (!Files.exists(Path.of(receiveDir.trim()))) {
            return new Result(1, "\"Директория приема\" не существует.");
        } else {
            return new Result(0, null, receiveDir.trim());
        }
    }

    private List<Path> getFoivFiles(
            Path folderPath,
            LocalDateTime dateCreateFrom,
            LocalDateTime dateCreateTo,
            String prefix,
            String extension) throws IOException {
        List<Path> xmlFiles;
        // A depth of 1 yields the folder itself and its direct children only; the folder is then
        // dropped by isRegularFile. The try-with-resources block closes the directory stream.
        try (Stream<Path> filesStream = Files.walk(folderPath, 1)) {
            xmlFiles = filesStream
                    .filter(p -> {
                        try {
                            // Attributes are read before the isRegularFile test, so an unreadable
                            // entry is logged and excluded.
                            LocalDateTime dateTime = Files.readAttributes(p, BasicFileAttributes.class)
                                    .creationTime()
                                    .toInstant()
                                    .atZone(ZoneId.systemDefault())
                                    .toLocalDateTime();
                            // Both bounds are inclusive and must be non-null. For a window from
                            // 10:00 to 12:00, a file created at 12:00 is kept and one created at
                            // 12:00:01 is not.
                            return Files.isRegularFile(p)
                                    && filterFile(p, prefix, extension)
                                    && (dateTime.isAfter(dateCreateFrom) || dateTime.isEqual(dateCreateFrom))
                                    && (dateTime.isBefore(dateCreateTo) || dateTime.isEqual(dateCreateTo));
                        } catch (IOException e) {
                            log.error("Ошибка при поиске файлов по заданным префиксам и расширениям", e);
                            return false;
                        }
                    })
                    .collect(Collectors.toList());
        }
        log.info("Найденные файлы");
        for (Path xmlFile : xmlFiles) {
            log.info(xmlFile.getFileName().toString());
        }
        return xmlFiles;
    }

    /**
     * A null prefix or extension disables that test. The extension is the text after the last dot,
     * compared without case, so "ZIP" matches a.zip and "gz" matches a.tar.gz. The prefix is
     * matched without case against the base name, so "ab" matches ABc.zip.
     */
    private static boolean filterFile(Path path, String prefix, String extension) {
        return (extension == null || FilenameUtils.getExtension(path.toString()).equalsIgnoreCase(extension))
                && (prefix == null || FilenameUtils.getBaseName(path.toString()).toUpperCase()
                .startsWith(prefix.toUpperCase()));
    }

}
