package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import ru.ixravik.uc.uccontainer.model.dto.PluginIssuesDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.model.xml.update.PathsXml;
import ru.ixravik.uc.uccontainer.model.xml.update.PluginPathXml;
import ru.ixravik.uc.uccontainer.model.xml.update.plugin.Metadata;
import ru.ixravik.uc.uccontainer.model.xml.update.shell.Update;

@Service
public class UpdateCenterImpl extends UpdateCenterContext implements UpdateCenter {

    private static final Logger log = LoggerFactory.getLogger(UpdateCenterImpl.class);

    @Autowired
    private AppSettingsService appSettingsService;

    @Autowired
    private PluginManagerService pluginManagerService;

    private volatile PathsXml updateCenterMetadata;
    private volatile File downloadedUpdateXmlFile;
    private volatile File downloadedShellUpdateXmlFile;
    private volatile List<File> downloadedPluginUpdateXmlFileList;
    private volatile Map<String, PluginPathXml> pluginPathMap = new HashMap<>();
    // archives whose download failed; they are not offered for download again
    private volatile Set<String> badLinkSet = new HashSet<>();
    private volatile File downloadedClassifierUpdateXmlFile;

    @Autowired
    private ThreadPoolTaskScheduler scheduler;

    /**
     * *********************************************************************************
     * Вычитка данных с портала ЦБ
     * *********************************************************************************
     */
    @Override
    public Result refreshUpdateInfo() {
        try {
            downloadedUpdateXmlFile = downloadUpdateCenterMetadata();
            PathsXml updateXmlFile = deserializeUpdateInfo(downloadedUpdateXmlFile, PathsXml.class);
            Result result = getResult("Информация об обновлениях успешно загружена с портала Банка России");
            // Each follow-up download has its own try, so a failure in one still lets the others
            // run. The result then holds the message of the last failure, and a later error
            // replaces an earlier one.
            try {
                downloadedShellUpdateXmlFile = downloadUpdateCenterShellMetadata(updateXmlFile);
            } catch (Exception e) {
                result = getResult("Ошибка загрузки информации об обновлениях оболочки", e);
            }
            try {
                downloadedPluginUpdateXmlFileList = downloadUpdateCenterPluginMetadata(updateXmlFile);
            } catch (Exception e) {
                result = getResult("Ошибка загрузки информации об обновлениях расширений", e);
            }
            try {
                downloadedClassifierUpdateXmlFile = downloadUpdateCenterClassifierMetadata(updateXmlFile);
            } catch (Exception e) {
                result = getResult("Ошибка загрузки информации об обновлениях классификаторов", e);
            }
            return result;
        } catch (URISyntaxException e) {
            return getResult("Синтаксическая ошибка в адресе Центра обновлений", e);
        } catch (Exception e) {
            return getResult("Ошибка загрузки информации об обновлениях", e);
        }

    }

    /**
     * *********************************************************************************
     * Фоновая задача проверки новых версий
     * *********************************************************************************
     */
    @Scheduled(fixedRateString = "${autoupdate.fixedrate.milliseconds}")
    public void refreshUpdateInfoTask() {
        // An empty URL turns the whole task off.
        if (!"".equals(getUpdateCenterUrl())) {
            log.info("Активирована фоновая задача проверки обновлений...");
            log.debug("Scheduler pool size: " + scheduler.getScheduledThreadPoolExecutor().getPoolSize());
            // Metadata is refreshed first so the classifier, shell and plugin steps work on the
            // current data. Mail goes out last.
            refreshUpdateInfo();
            if (appSettingsService.isClassifierAutoupdate()) {
                updateClassifiers();
            }
            if (appSettingsService.isShellAutoupdate()) {
                updateShell();
            }
            if (appSettingsService.isPluginAutoupdate()) {
                updatePlugins();
            }
            sendMailUpdateInfoMessage();
            log.info("Проверка обновлений заверешена");
        }
    }

    /**
     * Downloads one plugin update on a background thread and, when auto-install is on, installs it
     * too.
     */
    private void downloadPluginUpdate(final String pluginName, final Update pluginUpdate) {
        String threadName = "plugin_download_thread-" + pluginName;
        // The thread name acts as a per-plugin marker: while a download thread for this plugin is
        // alive, a second request only logs and returns.
        if (!Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(threadName))) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.info("Запуск фоновой загрузки обновления расширения: {} - {}", pluginName, pluginUpdate.getVersion());
                    Result result = downloadPluginUpdate(
                            pluginUpdate.getArchive(),
                            pluginUpdate.getMd5(),
                            pluginUpdate.getChecksum(),
                            pluginName,
                            "update");
                    if (result.getResultCode() > 0) {
                        log.error("Ошибка фоновой загрузки обновления: {}", result.getMessage());
                        // Once recorded here, this archive is left out of later download choices
                        // in updatePlugins and registerUpdateMessageList for the life of this
                        // instance.
                        badLinkSet.add(pluginUpdate.getArchive());
                    } else {
                        if (appSettingsService.isPluginAutoinstall()) {
                            serviceDelay(60000L);
                            @SuppressWarnings("unchecked")
                            List<Plugin> enabledPluginList = (List<Plugin>) pluginManagerService.getPluginsList().getData();
                            // The plugin's active id is taken before installing, so that only a
                            // plugin that was running beforehand is started again afterwards.
                            String activeId = null;
                            if (enabledPluginList != null) {
                                activeId = enabledPluginList.stream()
                                        .filter(p -> p.getName().equals(pluginName) && p.getActive())
                                        .map(p -> p.getId())
                                        .findFirst()
                                        .orElse(null);
                            }

                            // The issues list is rebuilt, and only the entry whose version equals
                            // the downloaded one is installed.
                            buildPluginIssuesDto().stream()
                                    .filter(iss -> iss.getPluginName().equals(pluginName))
                                    .flatMap(iss -> iss.getUpdates().stream())
                                    .filter(u -> pluginUpdate.getVersion().equals(u.getVersion()))
                                    .forEach(u -> installPluginUpdate(pluginName, u));

                            // installPluginUpdate returns as soon as its thread starts, so this
                            // pause is the only wait between starting the install and calling
                            // startPlugin.
                            serviceDelay(60000L);
                            if (activeId != null) {
                                pluginManagerService.startPlugin(activeId);
                            }
                        }
                        // The refresh is sent after every successful download, whether or not
                        // auto-install is on.
                        sendToSocket("plugin", "refresh");
                    }
                }
            });
            thread.setName(threadName);
            // Daemon, so a running download does not keep the JVM from exiting.
            thread.setDaemon(true);
            thread.start();
        } else {
            log.info("Уже загружается обновление для расширения: {} ", pluginName);
        }
    }

    /**
     * extractId names a folder under the system temp directory that must contain info.xml. A
     * missing file gives code 1 without calling the plugin manager.
     */
    private Result installPlugin(String extractId) throws JAXBException {
        java.nio.file.Path pathInfo = java.nio.file.Path.of(FileUtils.getTempDirectoryPath(), extractId, "info.xml");
        if (!Files.exists(pathInfo)) {
            return new Result(1, "Ошибка установки");
        }
        Plugin plugin = deserializeXml(pathInfo, Plugin.class);
        Result resultInfo = pluginManagerService.pluginInfo(plugin.getId());
        // Code 0 from pluginInfo means the id is already installed, so the approved update path is
        // taken. Any other code means a new install, and its exceptions become code 1.
        if (resultInfo.getResultCode() == 0) {
            log.info("Обновление ранее установленного расширения {} ", plugin.getName());
            return pluginManagerService.installPluginApproved(extractId);
        } else {
            try {
                log.info("Установка нового расширения {} ", plugin.getName());
                return pluginManagerService.installPlugin(extractId);
            } catch (Exception e) {
                return new Result(1, "Ошибка установки обновления");
            }
        }
    }

    /**
     * Installs an already downloaded archive on a background thread. Threads are named per plugin,
     * as with downloads.
     */
    private void installPluginUpdate(final String pluginName, final Update pluginUpdate) {
        String threadName = "plugin_install_thread-" + pluginName;
        if (!Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(threadName))) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.info("Запуск фоновой установки обновления расширения: {} - {}", pluginName, pluginUpdate.getVersion());
                    PluginPathXml pathXml = pluginPathMap.get(pluginName);
                    // The archive is looked for in the same directory as the plugin's update
                    // metadata file.
                    java.nio.file.Path pluginPath = java.nio.file.Path.of(
                            getPluginUpdateMetadataFile(pathXml).getParent(),
                            pluginUpdate.getArchive());
                    MultipartFile multipartFile = fileToMultipart(pluginPath);

                    // The message of the preload result is used as the extract id for
                    // installPlugin.
                    Result resultInstallPlugin = pluginManagerService.preloadPluginInfo(multipartFile);
                    try {
                        Result result = installPlugin(resultInstallPlugin.getMessage());
                        if (result.getResultCode() > 0) {
                            log.error("Ошибка фоновой установки обновления: {}", result.getMessage());
                        }
                    } catch (JAXBException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.setName(threadName);
            thread.setDaemon(true);
            thread.start();
        } else {
            log.info("Уже устанавливается обновление для расширения: {} ", pluginName);
        }
    }

    /**
     * Works only on installed plugins. Downloaded but not installed versions are handled before
     * new downloads are queued.
     */
    private void updatePlugins() {
        log.info("Выполняется проверка наличия новых версий расширений...");
        List<PluginIssuesDto> pluginList = buildPluginIssuesDto();
        pluginList.forEach(p -> {
            if (p.getUpdates() != null && p.isInstalled()) {
                // reduce keeping the second element picks the last matching update in list order.
                Update inst = p.getUpdates().stream()
                        .filter(u -> u.isDownload() && !u.isInstall())
                        .reduce((first, second) -> second)
                        .orElse(null);
                if (inst != null) {
                    log.info("В очереди на установку: " + p.getPluginName() + " - " + inst.getVersion());
                    installPluginUpdate(p.getPluginName(), inst);
                }
                // Archives whose download failed before are skipped, so a broken link is not
                // retried on every run.
                Update upd = p.getUpdates().stream()
                        .filter(u -> !u.isDownload() && !u.isInstall()
                                && !badLinkSet.contains(u.getArchive()))
                        .reduce((first, second) -> second)
                        .orElse(null);
                if (upd != null) {
                    log.info("В очереди на загрузку: " + p.getPluginName() + " - " + upd.getVersion());
                    downloadPluginUpdate(p.getPluginName(), upd);
                }
            }
        });
    }

    /**
     * Code 0 means success. Callers check for a code greater than 0 as an error.
     */
    private Result getResult(String msg) {
        log.info(msg);
        return new Result(0, msg);
    }

    /**
     * Logs with the stack trace and returns code 1, without the exception text.
     */
    private Result getResult(String msg, Exception e) {
        log.error(msg, e);
        return new Result(1, msg);
    }

    @Override
    public Result readUpdateInfo() {
        try {
            // The state stays UPDATING while the files are read. It ends as READY or ERROR on
            // every path.
            state = UPDATE_CENTER_STATE.UPDATING;
            downloadedUpdateXmlFile = getUpdateInfoFile();
            if (downloadedUpdateXmlFile != null && downloadedUpdateXmlFile.exists()) {
                PathsXml updateXmlFile = deserializeUpdateInfo(downloadedUpdateXmlFile, PathsXml.class);
                updateCenterMetadata = updateXmlFile;
                downloadedShellUpdateXmlFile = getShellUpdateMetadataFile(updateXmlFile);
                downloadedPluginUpdateXmlFileList = getPluginUpdateMetadataList(updateXmlFile);
                downloadedClassifierUpdateXmlFile = getClassifierUpdateMetadataFile(updateXmlFile);
            } else {
                // A missing file counts as READY with nothing to offer, not as an error.
                state = UPDATE_CENTER_STATE.READY;
                return getResult("Информация об обновлениях отсутствует на диске");
            }
        } catch (Exception e) {
            state = UPDATE_CENTER_STATE.ERROR;
            return getResult("Ошибка чтения с диска информации об обновлениях", e);
        }
        state = UPDATE_CENTER_STATE.READY;
        return getResult("Информация об обновлениях успешно прочитана с диска");
    }

    /**
     * Reads the update information previously stored on disk.
     */
    private void initDefaultPath() {
        readUpdateInfo();
    }

    /**
     * Uses the same last-not-downloaded rule as updatePlugins, so the messages match what would be
     * downloaded.
     */
    private void registerUpdateMessageList(List<PluginIssuesDto> pluginList) {
        pluginList.forEach(p -> {
            if (p.isInstalled()) {
                if (p.getUpdates() != null) {
                    Update upd = p.getUpdates().stream()
                            .filter(u -> !u.isDownload() && !u.isInstall()
                                    && !badLinkSet.contains(u.getArchive()))
                            .reduce((first, second) -> second)
                            .orElse(null);
                    if (upd != null) {
                        log.info("регистрация сообщения об обновлении: " + p.getPluginName() + " - " + upd.getVersion());
                        registerUpdateMessage(p.getPluginName(),
                                "обновление расширения " + p.getPluginNameRus() + ", версия: " + upd.getVersion() + ";");
                    }
                }
                if (p.getMetadataList() != null) {
                    Metadata meta = p.getMetadataList().stream()
                            .filter(m -> !m.isDownload() && !badLinkSet.contains(m.getArchive()))
                            .reduce((first, second) -> second)
                            .orElse(null);
                    if (meta != null) {
                        log.info("регистрация сообщения об обновлении метаданных расширения: " + p.getPluginName() + " - " + meta.getVersion());
                        // The "meta." prefix keeps the metadata message apart from the plugin
                        // update message registered under the bare name.
                        registerUpdateMessage("meta." + p.getPluginName(),
                                "обновление метаданных расширения " + p.getPluginNameRus() + ", версия: " + meta.getVersion() + ";");

                    }
                }
            }
        });
    }
}
