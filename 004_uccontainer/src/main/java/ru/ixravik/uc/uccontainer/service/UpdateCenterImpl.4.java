package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;
import javax.xml.bind.JAXBException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import ru.ixravik.uc.uccontainer.model.dto.IssuesDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.update.PathsXml;
import ru.ixravik.uc.uccontainer.model.xml.update.PluginPathXml;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefNsi;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.UpdateNsiXml;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;

/**
 * Spring service that builds classifier and shell update listings, deletes classifier archives and
 * downloads plugin update packages into each plugin's metadata directory.
 */
@Service
public class UpdateCenterImpl extends UpdateCenterContext implements UpdateCenter {

    private static final Logger log = LoggerFactory.getLogger(UpdateCenterImpl.class);

    @Autowired
    private AppSettingsService appSettingsService;
    @Autowired
    private LoggerAPIService logger;
    private volatile PathsXml updateCenterMetadata;
    private volatile Map<String, PluginPathXml> pluginPathMap = new HashMap<>();

    /**
     * Сведения об обновлениях классификаторов
     */
    private volatile File downloadedClassifierUpdateXmlFile;
    /**
     * Replaced as a whole at the end of each classifier listing build, never edited in place, so
     * readers see either the old map or the new one.
     */
    private volatile Map<String, RefNsi> classifierMap = new HashMap<>();

    /**
     * With no downloaded XML file, this returns an empty list and clears classifierMap. Every
     * branch below sets a status, which the final sort needs.
     */
    private List<RefNsi> buildClassifierUpdateListDto() throws JAXBException {
        List<RefNsi> classifierList = new ArrayList<>();
        Map<String, RefNsi> map = new HashMap<>();
        if (downloadedClassifierUpdateXmlFile != null && downloadedClassifierUpdateXmlFile.exists()) {
            UpdateNsiXml updateNsiXml = deserializeUpdateInfo(downloadedClassifierUpdateXmlFile, UpdateNsiXml.class);
            if (updateNsiXml.getNsi() != null && updateNsiXml.getNsi().getRefNsiList() != null) {
                updateNsiXml.getNsi().getRefNsiList().forEach(refNsi -> {
                    // Имя архива без префикса "Delta-"
                    Path classifierArchivePath = Path.of(downloadedClassifierUpdateXmlFile.getParent(),
                            refNsi.getArchive().substring("Delta-".length()));
                    if (!classifierArchivePath.toFile().exists()) {
                        // Проверка по формату с целочисленной версией
                        classifierArchivePath = Path.of(downloadedClassifierUpdateXmlFile.getParent(),
                                refNsi.getRefName() + "_" + transformDateVersionToInt(refNsi.getDateVersion(), 0) + ".zip");
                    }
                    if (classifierArchivePath.toFile().exists()) {
                        refNsi.setStatus(UPDATED_CLASSIFIER);
                        try {
                            setDownloadDate(refNsi, classifierArchivePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Each "?" matches exactly one character, so only names with eight
                        // characters after "REF_" match.
                        try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(downloadedClassifierUpdateXmlFile.getParent()),
                                refNsi.getRefName() + "_????????.zip")) {
                            StreamSupport.stream(dir.spliterator(), false)
                                    .sorted(new Comparator<>() {
                                        @Override
                                        public int compare(Path o1, Path o2) {
                                            try {
                                                return Files.getLastModifiedTime(o2).compareTo(Files.getLastModifiedTime(o1));
                                            } catch (IOException e) {
                                                return 0;
                                            }
                                        }
                                    }).findFirst().ifPresent(entry -> {
                                        refNsi.setStatus(UPDATE_CLASSIFIER);
                                        try {
                                            // Period "d" classifiers never produce an update
                                            // message. The message is registered before
                                            // setDownloadDate, so it stays registered even if that
                                            // call fails.
                                            if (!"d".equals(refNsi.getPeriod())) {
                                                if (appSettingsService.isUseMailUpdateInfo()) {
                                                    registerUpdateMessage("nsi." + refNsi.getRefName(),
                                                            "обновление классификатора " + refNsi.getRefNameRus() + " (" + refNsi.getRefName() + "), "+refNsi.getDateVersion()+";");
                                                }
                                            }
                                            setDownloadDate(refNsi, entry);
                                        } catch (IOException e1) {
                                            log.error("Ошибка формата имени классификатора: {}", entry.getFileName().toString());
                                        }
                                    });
                        } catch (IOException e) {
                            log.error("Ошибка чтения каталога: " + downloadedClassifierUpdateXmlFile.getParent(), e);
                        }
                        // Set only when no older archive was found, or the directory could not be
                        // read.
                        if (refNsi.getStatus() == null) {
                            refNsi.setStatus(DOWNLOAD_CLASSIFIER);
                        }
                    }

                    // This runs after the status is chosen, so it can raise the status to
                    // UPDATED_CLASSIFIER. The pattern is taken from classifierDateFormat, so the
                    // new dateVersion has the same format as other versions.
                    if ("01.01.1900".equals(refNsi.getDateVersion())) {
                        refNsi.setDateVersion(LocalDate.now().format(DateTimeFormatter.ofPattern(UpdateCenterContext.classifierDateFormat.toPattern())));
                        refNsi.setDateStart(refNsi.getDateVersion());
                        if (Path.of(downloadedClassifierUpdateXmlFile.getParent(),
                                refNsi.getRefName() + "_" + transformDateVersionToInt(refNsi.getDateVersion(), 0) + ".zip").toFile().exists()) {
                            refNsi.setStatus(UPDATED_CLASSIFIER);
                        }
                    }
                    classifierList.add(refNsi);
                    map.put(refNsi.getRefName(), refNsi);
                });
            }
        }
        // Sorts by the status sort key first, then by refName ignoring case.
        classifierList.sort(new Comparator<>() {
            @Override
            public int compare(RefNsi o1, RefNsi o2) {
                int cmp = o1.getStatus().getSort() - o2.getStatus().getSort();
                if (cmp == 0) {
                    cmp = o1.getRefName().compareToIgnoreCase(o2.getRefName());
                }
                return cmp;
            }
        });
        this.classifierMap = map;
        return classifierList;
    }

    @Override
    public Result getShellUpdateDto() {
        try {
            IssuesDto issues = buildShellIssuesDto();
            // Runs only after the issues are built. A JAXBException while building skips the mail.
            sendMailUpdateInfoMessage();
            return new Result(0, "Информация об обновлениях Оболочки", issues);
        } catch (JAXBException e) {
            log.error("Ошибка чтения информации об обновлениях Оболочки", e);
            return new Result(1, "Ошибка чтения информации об обновлениях Оболочки");
        }
    }

    @Override
    public Result getClassifierUpdateDto() {
        try {
            List<RefNsi> nsiList = buildClassifierUpdateListDto();
            return new Result(0, "Информация об обновлениях классификаторов", nsiList);
        } catch (Exception e) {
            return getResult("Ошибка чтения информации об обновлениях классификаторов", e);
        }
    }

    private boolean deleteCacheFileByName() {
        return false;
    }

    /**
     * Both paths are made absolute and normalized, so ".." segments are resolved before comparing.
     * Path.startsWith compares whole name elements, so "/data/uc2" is not inside "/data/uc". The
     * base directory itself does not count as inside, which rejects an empty name.
     */
    private static boolean isInsideDirectory(Path baseDir, Path target) {
        Path base = baseDir.toAbsolutePath().normalize();
        Path resolved = target.toAbsolutePath().normalize();
        return resolved.startsWith(base) && !resolved.equals(base);
    }

    @Override
    public Result deleteClassifier(List<String> nsiName) {

        // The first IOException returns at once. Later names are not processed, and files already
        // deleted stay deleted. An empty list reports success.
        for (String name : nsiName) {
            log.info("Удаление классификатора " + name);
            try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(downloadedClassifierUpdateXmlFile.getParent()),
                    name + "_????????.zip")) {
                boolean isError = false;
                for (Path entry : dir) {
                    // A failed delete is logged and the loop goes on with the remaining files of
                    // the same classifier.
                    if (!entry.toFile().delete()) {
                        log.error("Не удален файл классификатора: " + entry.getFileName().toString());
                        isError = true;
                    } else {
                        serviceDelay();
                    }
                }
                if (isError) {
                    logger.log(ShellAction.SHL_NSI_META_CONTROL.id(),
                            "Ошибка удаления классификатора " + name, ActionStates.ACTION_ERROR.Id(), false, null);
                } else {
                    logger.log(ShellAction.SHL_NSI_META_CONTROL.id(),
                            "Все версии классификатора " + name + " удалены из Оболочки", ActionStates.EXECUTED.Id(),
                            false, null);
                }
            } catch (IOException e) {
                return getResult("Ошибка удаления классификатора: " + name, e);
            }
        }
        return getResult("Успешно удалены файлы классификатора: " + nsiName);
    }

    @Override
    public Result downloadPluginUpdate(String archive, String md5, String checksum, String pluginName, String updateType) {
        PluginPathXml pathXml = pluginPathMap.get(pluginName);
        if (pathXml != null) {
            if (updateCenterMetadata == null) {
                readUpdateInfo();
            }
            // Matching is case-insensitive. Any value other than "update" selects the release
            // path.
            String url = updateType.equalsIgnoreCase("update") ?
                    buildFileUrl(archive, updateCenterMetadata.getSource(), pathXml.getPathUpdate())
                    : buildFileUrl(archive, updateCenterMetadata.getSource(), pathXml.getPathRelease());
            // The archive name comes from the caller. The containment check below rejects names
            // that leave the plugin directory, such as "../x.zip", before anything is written.
            Path targetPath = Path.of(getPluginUpdateMetadataFile(pathXml).getParent(), archive);
            if (!isInsideDirectory(Path.of(getPluginUpdateMetadataFile(pathXml).getParent()), targetPath)) {
                return new Result(1, "Некорректное имя файла обновления расширения: " + archive);
            }
            try {
                // On success the method falls through to reset the plugin list cache. No error
                // path resets it.
                File file = downloadCZPOPackage(url, targetPath, checksum, md5, true);

                serviceDelay(2000L);

                // Файл с таким именем означает ошибку проверки контрольной суммы
                if (file != null && file.getName().equals("DELTAFILE_CHECKSUM_ERROR")) {
                    return new Result(1, "Ошибка проверки контрольной суммы файла обновления расширения.");
                }
            } catch (IOException e) {
                return getResult("Ошибка загрузки обновления расширения: " + url, e);
            } catch (URISyntaxException e) {
                return getResult("Некорректный адрес загрузки обновления: " + url, e);
            } catch (Exception e) {
                return getResult("Ошибка обработки загруженного пакета обновления: " + url, e);
            }
            resetPluginListCache();
            return getResult("Обновление расширения успешно загружено: " + archive);
        }
        return getResult("Информация об обновлениях плагинов отсутствует");
    }

    @Override
    public Result downloadPluginMetadataUpdate(String archive, String md5, String checksum, String pluginName) {
        PluginPathXml pathXml = pluginPathMap.get(pluginName);
        if (pathXml != null) {
            // Uses updateCenterMetadata as it is; unlike downloadPluginUpdate, readUpdateInfo is
            // not called first.
            String url = buildFileUrl(archive, updateCenterMetadata.getSource(), pathXml.getPathMd());
            Path targetPath = Path.of(getPluginUpdateMetadataFile(pathXml).getParent(), "metadata", archive);
            // Metadata archives must stay inside the "metadata" subdirectory, not just inside the
            // plugin directory.
            if (!isInsideDirectory(Path.of(getPluginUpdateMetadataFile(pathXml).getParent(), "metadata"), targetPath)) {
                return new Result(1, "Некорректное имя файла обновления метаданных: " + archive);
            }
            File parentDir = targetPath.getParent().toFile();
            // The exists check comes first, so an existing directory is not reported as a mkdirs
            // failure.
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                return new Result(1, "Ошибка создания каталога хранения метаданных: " + parentDir.toString());
            }
            log.info("Попытка загрузки обновления метаданных: " + url);

            try {
                File file = downloadCZPOPackage(url, targetPath, checksum, md5, true);

                serviceDelay();
                serviceDelay();

                // The same file name marks a checksum failure, as in downloadPluginUpdate.
                if (file != null && file.getName().equals("DELTAFILE_CHECKSUM_ERROR")) {
                    return new Result(1, "Ошибка проверки контрольной суммы файла обновления метаданных.");
                }
            } catch (IOException e) {
                return getResult("Ошибка загрузки обновления метаданных расширения: " + url, e);
            } catch (URISyntaxException e) {
                return getResult("Некорректный адрес загрузки обновления метаданных: " + url, e);
            } catch (Exception e) {
                return getResult("Ошибка обработки загруженного пакета метаданных: " + url, e);
            }

            resetPluginListCache();
            return getResult("Обновление метаданных расширения успешно загружено: " + archive);
        }
        return getResult("Информация об обновлениях плагинов отсутствует");
    }
}
