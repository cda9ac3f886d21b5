/*
 * Tracks and applies updates for the application shell, its plugins with their metadata packages,
 * and reference classifiers, using an update center whose base URL comes from app settings.
 * refreshUpdateInfo downloads update.xml and then the shell, per-plugin and classifier metadata
 * files into the download path, while readUpdateInfo only derives the same file locations from a
 * copy already on disk. The volatile fields these two set (updateCenterMetadata, the metadata
 * files, pluginPathMap, pluginIssuesMap) and the classifierMap built from them are read by most
 * other methods, so metadata has to be loaded first. The build*Dto methods merge server entries
 * with archives found on disk, setting download, install and readme flags in place on the shared
 * metadata objects. A scheduled task chains refresh, automatic classifier, shell and plugin
 * updates and a mail digest, while manual uploads of plugins, metadata and classifiers are parked
 * in the static maps and merged into the same lists.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig;
import ru.ixravik.uc.uccontainer.model.dto.IssuesDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.dailyref.DailyRefs;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.model.xml.update.DeltaPath;
import ru.ixravik.uc.uccontainer.model.xml.update.PathsXml;
import ru.ixravik.uc.uccontainer.model.xml.update.PluginPathXml;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefNsi;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.UpdateNsi;
import ru.ixravik.uc.uccontainer.model.xml.update.plugin.Metadata;
import ru.ixravik.uc.uccontainer.model.xml.update.plugin.PluginIssues;
import ru.ixravik.uc.uccontainer.model.xml.update.shell.Update;
import ru.ixravik.uc.uccontainer.repo.KeyValueRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import java.nio.file.Files;
import org.apache.commons.io.FileUtils;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.multipart.MultipartFile;
import ru.ixravik.uc.uccontainer.model.dto.PluginIssuesDto;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.NoSuchFileException;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.apache.maven.artifact.versioning.ComparableVersion;
import ru.ixravik.uc.uccontainer.model.xml.update.shell.Issues;
import ru.ixravik.uc.uccontainer.model.xml.update.shell.Updates;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.UpdateNsiXml;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import org.springframework.http.ResponseEntity;
import ru.ixravik.uc.uccontainer.model.dto.ClassifierDto;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import java.util.Objects;
import ru.ixravik.uc.uccontainer.model.dto.ClassifierUpdateFileDto;
import javax.servlet.http.HttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import ru.ixravik.uc.uccontainer.model.dto.dailyref.BIKRefDto;
import ru.ixravik.uc.uccontainer.model.dto.dailyref.CurrencyRefDto;
import ru.ixravik.uc.uccontainer.model.dto.dailyref.KGRKORefDto;
import ru.ixravik.uc.uccontainer.model.dto.dailyref.MetalRefItemDto;
import ru.ixravik.uc.uccontainer.model.dto.dailyref.PreciousMetalRefDto;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.ContentNsi;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefFile;
import java.nio.file.FileVisitOption;
import java.security.NoSuchAlgorithmException;
import org.springframework.util.StringUtils;
import ru.ixravik.uc.uccontainer.model.db.KeyValue;
import ru.ixravik.uc.uccontainer.model.dto.MetadataDirDto;

@Service
public class UpdateCenterImpl extends UpdateCenterContext implements UpdateCenter {

	private static final Logger log = LoggerFactory.getLogger(UpdateCenterImpl.class);

	@Autowired
	private AppService appService;

	@Autowired
	private AppSettingsService appSettingsService;

	@Autowired
	private ProfileDBService profile;

	@Autowired
	private ConfigProperties config;

	@Autowired
	private LoggerAPIService logger;

	@Autowired
	private PluginManagerService pluginManagerService;

	@Autowired
	private WebSocketService socket;

	@Autowired
	private KeyValueRepo keyValue;

	@Autowired
	private NotificationService notification;

    /**
     * Список вручную загруженных плагинов
     */
	public static final Map<String, Plugin> manuallyUploadedPluginMap = new ConcurrentHashMap<>();
    /**
     * Список вручную загруженных метаданных плагинов
     */
	public static final Map<String, Metadata> manuallyUploadedPluginMetadataMap = new ConcurrentHashMap<>();
    /**
     * Соответствие имён архивов:
     * ключ - имя загруженного файла архива,
     * значение - исходное имя архива из информации об обновлении
     */
	public static final Map<String, String> archivesMap = new HashMap<>();
	// Uploads waiting for overwrite confirmation, keyed by target file path
	public static final Map<String, Callable<Result>> overwriteRefMap = new ConcurrentHashMap<>();

	/**
	 * Parsed update.xml, set by refreshUpdateInfo and readUpdateInfo and read for the source URL
	 * and for the shell, plugin and classifier paths. Some download methods call readUpdateInfo
	 * when it is still null, while uploadClassifier answers code 2 instead.
	 */
	private volatile PathsXml updateCenterMetadata;

	/**
	 * Local copy of update.xml under the download path; readUpdateInfo assigns it from
	 * getUpdateInfoFile even when the file is absent and tests exists() afterwards.
	 */
	private volatile File downloadedUpdateXmlFile;

    /**
     * Актуальный файл с информацией об обновлениях оболочки
     */
	private volatile File downloadedShellUpdateXmlFile;

	/**
	 * Expected local locations of each plugin's update metadata file, one per plugin entry of
	 * update.xml, in document order.
	 */
	private volatile List<File> downloadedPluginUpdateXmlFileList;
	/**
	 * Plugin name to its path entry from update.xml, replaced as a whole by
	 * getPluginUpdateMetadataList. A plugin missing here cannot be downloaded: both download
	 * methods return early, and installPluginUpdate falls back to the plugin's plain download
	 * folder.
	 */
	private volatile Map<String, PluginPathXml> pluginPathMap = new HashMap<>();
    /**
     * Список обновлений плагинов
     */
	private volatile Map<String, PluginIssues> pluginIssuesMap = new HashMap<>();
    // archives whose download failed; they are not offered for download again
	private volatile Set<String> badLinkSet = ConcurrentHashMap.newKeySet();

    /**
     * Сведения об обновлениях классификаторов
     */
	private volatile File downloadedClassifierUpdateXmlFile;
	/**
	 * Classifier name to its entry from the classifier metadata, replaced as a whole at the end of
	 * each buildClassifierUpdateListDto call. The status set there drives downloadClassifierFile
	 * and updateClassifiers, and downloadDailyRef changes the date fields of these entries in
	 * place.
	 */
	private volatile Map<String, RefNsi> classifierMap = new HashMap<>();

	/**
	 * First word of the OS name, for example "Windows" out of "Windows 10", or "Linux";
	 * buildPluginIssuesDto keeps an update with an os attribute only when it equals this word
	 * ignoring case.
	 */
	private static String OS_NAME = SystemUtils.OS_NAME.split(" ")[0];

	/**
	 * Used in this class only to log the pool size from the scheduled task.
	 */
	@Autowired
	private ThreadPoolTaskScheduler scheduler;

	/**
	 * Joins the parts as prefix_name.suffix, so ("a", "b", "zip") gives "a_b.zip".
	 */
	private String buildCacheName(String prefix, String name, String suffix) {
		return prefix + "_" + name + "." + suffix;
	}

	/**
	 * Builds a download URL from a base, optional sub-paths and a file name, adding a slash after
	 * each non-empty part that lacks one. With a null sourceUrl the base is the configured update
	 * center URL. For base "B", paths ("p", null, "q/") and file "f.zip" the trace is B/ then p/
	 * then q/, giving B/p/q/f.zip; null and empty path elements are skipped.
	 */
	private String buildFileUrl(String fileName, String sourceUrl, String... pathList) {
		String result = "";
		if (sourceUrl == null) {
			result = getUpdateCenterUrl();
		} else {
			result = sourceUrl.trim();
		}
		if (!result.endsWith("/")) {
			result += "/";
		}

		if (pathList != null) {
			for (String path : pathList) {
				if (path != null && path.length() > 0) {
					result += path;
					if (!path.endsWith("/")) {
						result += "/";
					}
				}
			}
		}

		result += fileName;
		return result;
	}

	@Override
	public boolean hasReadme(String archiveName) {
		// Readme presence is recorded as a common profile file named after the archive plus
		// ".README.md"; the archive itself is not opened here. The Path and File overloads reduce
		// to this one using only the file name.
		return profile.isExistsCommonFile(archiveName + ".README.md");
	}

	@Override
	public boolean hasReadme(Path archivePath) {
		return hasReadme(archivePath.getFileName().toString());
	}

	@Override
	public boolean hasReadme(File archiveFile) {
		return hasReadme(archiveFile.getName().toString());
	}

	/**
	 * Returns the update URL trimmed and ending in exactly one added slash, or "" when the setting
	 * is null; refreshUpdateInfoTask reads "" as no update center configured. A blank setting
	 * trims to "" and then gets a slash, so it yields "/", not "".
	 */
	private String getUpdateCenterUrl() {
		String result = appSettingsService.getUpdateUrl();
		if (result == null) {
			return "";
		}
		result = result.trim();
		if (result.endsWith("/")) {
			return result;
		} else {
			return result + "/";
		}
	}

	/**
	 * Layout of the download path: update.xml at its root, the shell file under the delta path
	 * folder, each plugin's file under a folder named after the plugin, and the classifier file
	 * under the nsi name folder. Downloaded archives are later looked up through the parent
	 * folders of these files.
	 */
	private File getUpdateInfoFile() {
		return Path.of(config.getUniclientDownloadPath(), "update.xml").toFile();
	}

	private File getShellUpdateMetadataFile(PathsXml updateXml) {
		DeltaPath deltaUpdateXml = updateXml.getDeltaPath();
		return Path.of(config.getUniclientDownloadPath(), deltaUpdateXml.getPath(), deltaUpdateXml.getUpdateFile())
				.toFile();
	}

	private File getPluginUpdateMetadataFile(PluginPathXml pluginUpdateXml) {
		return Path
				.of(config.getUniclientDownloadPath(), pluginUpdateXml.getPluginName(), pluginUpdateXml.getUpdateFile())
				.toFile();
	}

	private File getClassifierUpdateMetadataFile(PathsXml updateXml) {
		UpdateNsi updateNsiXml = updateXml.getUpdateNsi();
		return Path.of(config.getUniclientDownloadPath(), updateNsiXml.getNsiName(), updateNsiXml.getUpdateFile())
				.toFile();
	}

	/**
	 * Always fetched from the root of the configured update center URL rather than from a source
	 * URL, overwriting the local copy.
	 */
	private File downloadUpdateCenterMetadata() throws IOException, URISyntaxException {
		String urlString = buildFileUrl("update.xml", null);
		File targetFile = getUpdateInfoFile();
		downloadFile(urlString, targetFile);
		return targetFile;
	}

	/**
	 * The remote location uses pathUpdate while the local copy is placed under the delta path by
	 * getShellUpdateMetadataFile, so the remote and local folder names can differ.
	 */
	private File downloadUpdateCenterShellMetadata(PathsXml updateXml) throws IOException, URISyntaxException {
		String urlString = buildFileUrl(updateXml.getDeltaPath().getUpdateFile(), null,
				updateXml.getDeltaPath().getPathUpdate());
		File targetFile = getShellUpdateMetadataFile(updateXml);
		downloadFile(urlString, targetFile);
		return targetFile;
	}

	/**
	 * Rebuilds pluginPathMap first through getPluginUpdateMetadataList, then downloads and parses
	 * each plugin's issues file into a fresh pluginIssuesMap. A download or parse failure
	 * propagates and leaves later plugins out of the new map, and resetPluginListCache is reached
	 * only when every plugin succeeded.
	 */
	private List<File> downloadUpdateCenterPluginMetadata(PathsXml updateXml)
			throws IOException, URISyntaxException, JAXBException {
		List<File> result = getPluginUpdateMetadataList(updateXml);
		pluginIssuesMap = new HashMap<>();
		for (PluginPathXml pluginXml : pluginPathMap.values()) {
			String urlString = buildFileUrl(pluginXml.getUpdateFile(), null, pluginXml.getPathUpdate());
			File targetFile = getPluginUpdateMetadataFile(pluginXml);
			downloadFile(urlString, targetFile);
			PluginIssues pluginIssues = deserializeXml(targetFile.toPath(), PluginIssues.class);
			pluginIssuesMap.put(pluginXml.getPluginName(), pluginIssues);
		}
		resetPluginListCache();
		return result;
	}

	/**
	 * Maps each plugin path entry to its local metadata file and publishes a new pluginPathMap;
	 * with no plugin entries both come out empty. A repeated plugin name keeps its last entry in
	 * the map but adds a file for each occurrence.
	 */
	private List<File> getPluginUpdateMetadataList(PathsXml updateXml) {
		List<PluginPathXml> pluginXmlList = updateXml.getPluginXml();
		List<File> result = new ArrayList<>();
		Map<String, PluginPathXml> pathMap = new HashMap<>();
		if (pluginXmlList != null) {
			for (PluginPathXml pluginXml : pluginXmlList) {
				File targetFile = getPluginUpdateMetadataFile(pluginXml);
				result.add(targetFile);
				pathMap.put(pluginXml.getPluginName(), pluginXml);
			}
		}
		pluginPathMap = pathMap;
		return result;
	}

	/**
	 * Classifier metadata is fetched from nsiPath on the update center and stored under the nsi
	 * name folder, which is also where classifier archives and built packs are kept.
	 */
	private File downloadUpdateCenterClassifierMetadata(PathsXml updateXml) throws IOException, URISyntaxException {
		String urlString = buildFileUrl(updateXml.getUpdateNsi().getUpdateFile(), null,
				updateXml.getUpdateNsi().getNsiPath());
		File targetFile = getClassifierUpdateMetadataFile(updateXml);
		downloadFile(urlString, targetFile);
		return targetFile;
	}

	/**
	 * Creates a new JAXBContext for the requested class on each call; unmarshalling problems
	 * surface as JAXBException to the caller.
	 */
	private <T> T deserializeUpdateInfo(File xmlFile, Class<T> infoClass) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(infoClass);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		return (T) unmarshaller.unmarshal(xmlFile);
	}

	private <T> T deserializeXml(Path xmlFile, Class<T> infoClass) throws JAXBException {
		return deserializeUpdateInfo(xmlFile.toFile(), infoClass);
	}

	/**
	 * Writes indented XML using a context built from the object's runtime class; here it produces
	 * nsi-info.xml inside classifier packs.
	 */
	private void serializeToXml(File xmlFile, Object object) throws JAXBException, IOException {
		JAXBContext context = JAXBContext.newInstance(object.getClass());
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(object, xmlFile);
	}

	/**
	 * Runs once the Spring application is ready: points the daily reference links at the host from
	 * settings, then loads update metadata from disk with no network access.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void init() throws InterruptedException, ExecutionException, TimeoutException {
		DailyRefs.updateHost(appSettingsService.getCbrRuHost());
		initDefaultPath();
	}

	/**
	 * Either arms a restart with an already downloaded shell archive or downloads one newer
	 * archive, never both in one run.
	 */
	private void updateShell() {
		log.info("Выполняется проверка наличия новых версий оболочки...");
		try {
			IssuesDto issues = buildShellIssuesDto();
			// Entries equal to the running version are dropped, so an empty list means no other
			// shell version is known.
			List<Update> updateList = issues.getUpdates().stream()
					.filter(u -> !config.getProjectVersion().equals(u.getVersion())).collect(Collectors.toList());
			long downloadCount = updateList.stream().filter(u -> u.isDownload()).count();
			// A downloaded entry or an empty list stops the automatic download, so at most one
			// shell archive is fetched per check.
			if (downloadCount > 0 || updateList.size() == 0) {
				log.info("Уже загружено обновление для установки или установлена актуальная версия оболочки");
				// The restart task is created only when autorestart is on and none is pending; it
				// uses each file in the update path whose lowercased name starts with delta_update
				// and ends with the last entry's version plus .zip, for example
				// delta_update_x_2.1.zip for version 2.1.
				if (downloadCount > 0 && !appService.isRestartTask() && appSettingsService.isUsedAutorestart()) {
					Update update = updateList.get(updateList.size() - 1);
					Arrays.stream(new File(config.getUniclientUpdatePath()).listFiles())
							.filter(f -> f.isFile() && f.getName().toLowerCase().startsWith("delta_update")
									&& f.getName().toLowerCase().endsWith(update.getVersion() + ".zip"))
							.forEach(f -> {
								appService.createRestartTask(f.toPath());
								log.info("Создано задание на перезапуск с обновлением: " + f.getName());
							});
				}
				return;
			}
			// No entry is downloaded on this path, so the list holds only server entries sorted
			// newest first, and the last one is the lowest version above the running shell.
			Update update = updateList.get(updateList.size() - 1);
			log.info("Автоматическая загрузка обновления оболочки: " + update.getArchive());
			// downloadShellUpdate also passes the archive to appService for installation, not only
			// storage.
			downloadShellUpdate(update.getArchive(), update.getMd5(), update.getChecksum());
			logger.log(ShellAction.SHL_UPD_SHL.id(),
					"Автоматически загружено обновление оболочки " + update.getArchive(), 3,
					true, DeltaSecurityConfig.LOCALHOST);
			sendToSocket("shell", "refresh");
		} catch (JAXBException e) {
			log.error("Ошибка чтения файлов метаданных обновления оболочки", e);
		}
	}

	/**
	 * Re-reads metadata from disk and rebuilds classifierMap before selecting, so statuses reflect
	 * the archives present right now; on a parse error it is logged and the previous map is used.
	 */
	private void updateClassifiers() {
		try {
			initDefaultPath();
			buildClassifierUpdateListDto();
		} catch (JAXBException e) {
			log.error("Ошибка чтения метаданных об обновлениях классификаторов", e);
		}
		log.info("Выполняется проверка наличия новых версий классификаторов...");
		// UPDATE_CLASSIFIER marks a classifier with some archive on disk but not the current
		// version, so only classifiers downloaded at least once are refreshed automatically; those
		// with no archive stay DOWNLOAD_CLASSIFIER.
		List<RefNsi> refList = classifierMap.values().stream().filter(ref -> ref.getStatus() == UPDATE_CLASSIFIER)
				.collect(Collectors.toList());
		if (refList.isEmpty()) {
			log.info("Обновление загруженных классификаторов не требуется");
			return;
		}
		refList.forEach(ref -> {
			// Period "d" marks a daily reference that is built from the settings host rather than
			// fetched as a package; its returned path is not checked or logged here.
			if ("d".equals(ref.getPeriod())) {
				downloadDailyRef(ref.getRefName(), LocalDate.now());

			} else {
				try {
					downloadClassifierCZPOPackage(ref);
					// Each package download is followed by serviceDelay before success is logged;
					// a failure for one classifier is logged and the loop continues with the next.
					serviceDelay();
					log.info("Успешно загружено обновление классификатора из ЦЗПО: " + ref.getRefName() + ", "
							+ ref.getDateVersion());
					logger.log(ShellAction.SHL_UPD_NSI.id(),
							"Классификатор " + ref.getRefName() + " обновлен до версии " + ref.getDateVersion(),
							ActionStates.EXECUTED.Id(), true, null);
				} catch (Exception e1) {
					log.error("Ошибка загрузки обновления клас\u0063ификатора из ЦЗПО: " + ref.getRefName() + ", "
							+ ref.getDateVersion(), e1);
					logger.log(ShellAction.SHL_UPD_NSI.id(),
							"Ошибка обновления классификатора " + ref.getRefName() + " до версии: "
									+ ref.getDateVersion() + ". Попробуйте установить обновление вручную. ",
							ActionStates.ACTION_ERROR.Id(), true, null);
				}
			}
		});
	}


    /**
     * *********************************************************************************
     * Вычитка данных с портала ЦБ
     * *********************************************************************************
     */
    @Override
    public Result refreshUpdateInfo() {
        // update.xml has to download and parse for anything else to happen; a failure there
        // returns at once and leaves updateCenterMetadata and the three derived file fields
        // untouched.
        try {
            downloadedUpdateXmlFile = downloadUpdateCenterMetadata();
            PathsXml updateXmlFile = deserializeUpdateInfo(downloadedUpdateXmlFile, PathsXml.class);
            updateCenterMetadata = updateXmlFile;
            Result result = getResult("Информация об обновлениях успешно загружена с портала Банка России");
            // The three sub-downloads are independent: each failure replaces the result with its
            // own error while the others still run, so the message names the last step that
            // failed, and a failed step keeps its previous file field.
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
        // The rate comes from autoupdate.fixedrate.milliseconds. Nothing runs while the update URL
        // is unset; otherwise the steps go refresh, classifiers, shell, plugins and finally the
        // mail digest of messages registered during those steps, each automatic step gated by its
        // own setting.
        if (!"".equals(getUpdateCenterUrl())) {
            log.info("Активирована фоновая задача проверки обновлений...");
            log.debug("Scheduler pool size: " + scheduler.getScheduledThreadPoolExecutor().getPoolSize());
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
     * Starts at most one background download per plugin, using the thread name
     * plugin_download_thread-<name> as the marker; a second call while that thread is alive only
     * logs.
     */
    private void downloadPluginUpdate(final String pluginName, final Update pluginUpdate) {
        String threadName = "plugin_download_thread-" + pluginName;
        if (!Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(threadName))) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.info("Запуск фоновой загрузки обновления расширения: {} - {}", pluginName, pluginUpdate.getVersion());
                    // The public overload performs the download; "update" selects the server's
                    // pathUpdate folder rather than pathRelease.
                    Result result = downloadPluginUpdate(
                            pluginUpdate.getArchive(),
                            pluginUpdate.getMd5(),
                            pluginUpdate.getChecksum(),
                            pluginName,
                            "update");
                    // The failed archive goes into badLinkSet, so updatePlugins and mail
                    // registration skip it until the process restarts.
                    if (result.getResultCode() > 0) {
                        log.error("Ошибка фоновой загрузки обновления: {}", result.getMessage());
                        badLinkSet.add(pluginUpdate.getArchive());
                    } else {
                        if (appSettingsService.isPluginAutoinstall()) {
                            // With autoinstall on, the thread waits a minute, records the id of
                            // the plugin if it is active, queues installation of the downloaded
                            // version, waits another minute and restarts the plugin.
                            // installPluginUpdate runs on its own thread, so that second minute is
                            // the only time given to the install before startPlugin.
                            serviceDelay(60000L);
                            @SuppressWarnings("unchecked")
                            List<Plugin> enabledPluginList = (List<Plugin>) pluginManagerService.getPluginsList().getData();
                            String activeId = null;
                            if (enabledPluginList != null) {
                                activeId = enabledPluginList.stream()
                                        .filter(p -> p.getName().equals(pluginName) && p.getActive())
                                        .map(p -> p.getId())
                                        .findFirst()
                                        .orElse(null);
                            }

                            // The list is rebuilt so the Update carries the local archive name
                            // found on disk; only the entry whose version equals the downloaded
                            // one is installed.
                            buildPluginIssuesDto().stream()
                                    .filter(iss -> iss.getPluginName().equals(pluginName))
                                    .flatMap(iss -> iss.getUpdates().stream())
                                    .filter(u -> pluginUpdate.getVersion().equals(u.getVersion()))
                                    .forEach(u -> installPluginUpdate(pluginName, u));

                            serviceDelay(60000L);
                            if (activeId != null) {
                                pluginManagerService.startPlugin(activeId);
                            }
                        }
                        // Sent after every successful download, whether or not autoinstall ran.
                        sendToSocket("plugin", "refresh");
                    }
                }
            });
            thread.setName(threadName);
            thread.setDaemon(true);
            thread.start();
        } else {
            log.info("Уже загружается обновление для расширения: {} ", pluginName);
        }
    }

    /**
     * extractId names a folder under the system temp directory prepared by preloadPluginInfo,
     * holding the unpacked package and its info.xml. A plugin the manager already knows
     * (pluginInfo code 0) goes through installPluginApproved, any other is installed as new; a
     * missing info.xml gives code 1.
     */
    private Result installPlugin(String extractId) throws JAXBException {
        java.nio.file.Path pathInfo = java.nio.file.Path.of(FileUtils.getTempDirectoryPath(), extractId, "info.xml");
        if (!Files.exists(pathInfo)) {
            return new Result(1, "Ошибка установки");
        }
        Plugin plugin = deserializeXml(pathInfo, Plugin.class);
        Result resultInfo = pluginManagerService.pluginInfo(plugin.getId());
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
     * Installs from an archive already on disk, one thread per plugin named
     * plugin_install_thread-<name>; a concurrent call for the same plugin only logs.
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
                    // metadata file, or in the plugin's download directory when the plugin has
                    // no server metadata.
                    java.nio.file.Path pluginPath = java.nio.file.Path.of(
                            pathXml != null ? getPluginUpdateMetadataFile(pathXml).getParent()
                                    : Path.of(config.getUniclientDownloadPath(), pluginName).toString(),
                            pluginUpdate.getArchive());
                    MultipartFile multipartFile = fileToMultipart(pluginPath);

                    // The message of preloadPluginInfo's result is used as the extract id handed
                    // to installPlugin.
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
     * For each installed plugin with updates, queues two independent actions: installing the last
     * entry downloaded but not installed, and downloading the last entry neither downloaded,
     * installed nor in badLinkSet. The lists are in reverse compareVersion order, so last means
     * the end of that order, and both actions can start in the same pass.
     */
    private void updatePlugins() {
        log.info("Выполняется проверка наличия новых версий расширений...");
        List<PluginIssuesDto> pluginList = buildPluginIssuesDto();
        pluginList.forEach(p -> {
            if (p.getUpdates() != null && p.isInstalled()) {
                Update inst = p.getUpdates().stream()
                        .filter(u -> u.isDownload() && !u.isInstall())
                        .reduce((first, second) -> second)
                        .orElse(null);
                if (inst != null) {
                    log.info("В очереди на установку: " + p.getPluginName() + " - " + inst.getVersion());
                    installPluginUpdate(p.getPluginName(), inst);
                }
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
     * Logs and wraps a message: code 0 for this form, code 1 with the exception logged for the
     * two-argument form; callers treat a code above 0 as failure.
     */
    private Result getResult(String msg) {
        log.info(msg);
        return new Result(0, msg);
    }

    private Result getResult(String msg, Exception e) {
        log.error(msg, e);
        return new Result(1, msg);
    }

    /**
     * Restores metadata state from disk without network access, moving the inherited state field
     * to UPDATING, then READY, or ERROR on a parse failure. Only file locations and pluginPathMap
     * are set; server plugin issues enter pluginIssuesMap only through
     * downloadUpdateCenterPluginMetadata, so until a refresh plugin lists show installed plugins
     * and manual uploads.
     */
    @Override
    public Result readUpdateInfo() {
        try {
            state = UPDATE_CENTER_STATE.UPDATING;
            downloadedUpdateXmlFile = getUpdateInfoFile();
            // A missing update.xml is not an error: the state goes back to READY and the message,
            // with code 0, says nothing is on disk.
            if (downloadedUpdateXmlFile != null && downloadedUpdateXmlFile.exists()) {
                PathsXml updateXmlFile = deserializeUpdateInfo(downloadedUpdateXmlFile, PathsXml.class);
                updateCenterMetadata = updateXmlFile;
                downloadedShellUpdateXmlFile = getShellUpdateMetadataFile(updateXmlFile);
                downloadedPluginUpdateXmlFileList = getPluginUpdateMetadataList(updateXmlFile);
                downloadedClassifierUpdateXmlFile = getClassifierUpdateMetadataFile(updateXmlFile);
            } else {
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
     * Registers, for each installed plugin, one mail message for the last not-yet-downloaded
     * update and one for the last not-yet-downloaded metadata package, both skipping archives in
     * badLinkSet. Metadata keys get the "meta." prefix so they do not collide with the plugin's
     * own key.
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
                        registerUpdateMessage("meta." + p.getPluginName(),
                                "обновление метаданных расширения " + p.getPluginNameRus() + ", версия: " + meta.getVersion() + ";");

                    }
                }
            }
        });
    }

    /**
     * Формирование списка обновлений плагинов
     */
    private synchronized  List<PluginIssuesDto> buildPluginIssuesDto()  {
        // The result is keyed by plugin name and built in four passes: installed plugins, server
        // issues, manually uploaded plugins, then manually uploaded metadata. Being synchronized
        // keeps two callers from mutating pluginIssuesMap and the Update and Metadata objects
        // inside it at the same time.
        Map<String, PluginIssuesDto> resultMap = new HashMap<>();
        Result pluginResult = pluginManagerService.getPluginsList();

        @SuppressWarnings("unchecked")
        List<Plugin> enabledPluginList = (List<Plugin>) pluginResult.getData();

        Map<String,String> installedVersionList = new HashMap<>();
        // Installed plugins come first and are marked installed; their versions are kept for the
        // manual-upload pass.
        enabledPluginList.forEach(p -> {
            PluginIssuesDto pluginIssue = new PluginIssuesDto();
            pluginIssue.setPlugin(p);
            pluginIssue.setPluginName(p.getName());
            pluginIssue.setPluginDescription(p.getDescription());
            pluginIssue.setPluginNameRus(p.getNameRus());
            pluginIssue.setPluginId(p.getId());
            pluginIssue.setInstalled(true);
            installedVersionList.put(p.getName(),p.getVersion());
            resultMap.put(p.getName(), pluginIssue);

            // An installed plugin unknown to the server gets a synthetic issue with one installed
            // Update of its own version, written into pluginIssuesMap itself, so it stays there
            // until the next server download replaces the map.
            if (!pluginIssuesMap.keySet().contains(p.getName())) {
                // плагин не найден в загруженных с сервера
                PluginIssues pi = new PluginIssues();
                pi.setPlugin(p);
                pi.setPluginName(p.getName());
                pi.setPluginNameRus(p.getNameRus());
                pi.setPluginDescription(p.getDescription());
                pi.setPluginId(p.getId());
                Update update = new Update();
                update.setVersion(p.getVersion());
                update.setDescription(p.getDescription());
                update.setInstall(true);
                update.setDateVersion(p.getReleaseDate());
                update.setOs(p.getOs());
                Updates ups = new Updates();
                List<Update> updateList = new ArrayList<>();
                updateList.add(update);
                ups.setUpdate(updateList);
                pi.setUpdates(ups);
                pluginIssuesMap.put(p.getName(), pi);
            }
        });
        pluginIssuesMap.forEach((key,issue) -> {
            PluginIssuesDto pluginIssue = resultMap.get(key);
            // Plugins known only from the server get the floor version "0.0.0", so none of their
            // server versions is filtered out as older.
            String installedVersion = (pluginIssue==null) ? "0.0.0" : pluginIssue.getPlugin().getVersion().trim();

            if (pluginIssue==null) {
                pluginIssue = new PluginIssuesDto();
                pluginIssue.setPluginId(issue.getPluginId());
                pluginIssue.setPluginName(issue.getPluginName());
                pluginIssue.setPluginNameRus(issue.getPluginNameRus());
                pluginIssue.setPluginDescription(issue.getPluginDescription());

                resultMap.put(key, pluginIssue);
            }

            // Metadata packages are listed only for installed plugins, each first matched to an
            // archive on disk, then sorted in reverse compareVersion order.
            if (pluginIssue.isInstalled() && issue.getMetadatas()!=null && issue.getMetadatas().getMetadata()!=null) {
                issue.getMetadatas().getMetadata().forEach( m -> {
                    try {
                        setPluginMetadataAttributes(key, m);
                    } catch (NoSuchFileException noFile) {
                            log.debug("Нет загруженных файлов для метаданных {}, {} ", key, m.getVersion());
                    } catch (IOException e){
                           log.error("Ошибка получения информации о загруженном файле метаданных расширения: "+key, e);
                    }
                });

                pluginIssue.setMetadataList(issue.getMetadatas().getMetadata()
                        .stream()
                        .sorted((m1, m2) -> compareVersion(m2.getVersion(),m1.getVersion()))
                        .collect(Collectors.toList())
                    );
            }

            if (issue.getUpdates()!=null && issue.getUpdates().getUpdate()!=null) {
                // An update stays when compareVersion(installed, version) <= 0 and its os is
                // absent or equals OS_NAME, so versions older than the installed one drop out.
                pluginIssue.setUpdates(issue.getUpdates().getUpdate()
                        .stream()
                            .filter(u -> compareVersion(installedVersion, u.getVersion()) <= 0 && (u.getOs() == null || u.getOs().equalsIgnoreCase(OS_NAME)))
                            .map(u -> {
                                // Install is true for the entry equal to the installed version;
                                // updVersion is set only when the disk check returns normally, so
                                // it keeps its earlier value when the plugin folder is missing.
                                u.setInstall(installedVersion.equalsIgnoreCase(u.getVersion().trim()));
                                try {
                                    setPluginUpdateAttributes(key,u);
                                    u.setUpdVersion(!u.isInstall());
                                } catch (NoSuchFileException noFile) {
                                    log.debug("Нет загруженных файлов для расширения {}, {} ", key, u.getVersion());
                                } catch (IOException e) {
                                    log.error("Ошибка получения информации о загруженном файле для расширения: " + key, e);
                                }
                                return u;
                            })
                            .sorted((u1,u2)-> compareVersion(u2.getVersion(),u1.getVersion()))
                            .collect(Collectors.toList())
                );

            }
        });

        // Each manually uploaded plugin becomes an Update located on disk by
        // setPluginUpdateAttributes; a plugin with no entry yet gets a new DTO that is added to
        // the result only when its archive is found.
        manuallyUploadedPluginMap.values().forEach( p -> {
            Update update = new Update();
            update.setVersion(p.getVersion());
            update.setDescription(p.getDescription());
            update.setInstall(false);
            update.setDateVersion(p.getReleaseDate());

            try {
                setPluginUpdateAttributes(p.getName(),update);
                PluginIssuesDto pluginIssue = resultMap.get(p.getName());
                if (pluginIssue==null) {
                    pluginIssue = new PluginIssuesDto();
                    pluginIssue.setPluginId(p.getId());
                    pluginIssue.setPluginName(p.getName());
                    pluginIssue.setPluginNameRus(p.getNameRus());
                    pluginIssue.setPluginDescription(p.getDescription());
                    pluginIssue.setUpdates(new ArrayList<Update>());
                    if (update.isDownload()) {
                        resultMap.put(p.getName(), pluginIssue);
                    }
                }

                if (update.isDownload() && pluginIssue.getUpdates()!=null) {
                    String installedVersion = installedVersionList.get(p.getName());
                    String ver = update.getVersion().trim();
                    //В список обновлений добавляются только версии не меньше установленной версии плагина
                    if (installedVersion==null || compareVersion(installedVersion, ver) <= 0) {
                        // For an installed plugin the manual entry is flagged installed when its
                        // version matches the installed one.
                        if (installedVersion!=null) {
                            update.setInstall(installedVersion.equalsIgnoreCase(ver));
                        }
                        // Removing by exact version string before adding keeps one entry per
                        // version, preferring the manual one, and the list is then re-sorted in
                        // reverse compareVersion order.
                        pluginIssue.getUpdates().removeIf(u -> u.getVersion().equals(ver));
                        pluginIssue.getUpdates().add(update);
                        pluginIssue.getUpdates().sort(new Comparator<Update>() {
                            @Override
                            public int compare(Update u1, Update u2) {
                                return UpdateCenterContext.compareVersion(u2.getVersion(),u1.getVersion());
                            }
                        });
                    }
                }
            } catch (IOException e) {
                log.error("Ошибка обработки вручную загруженного расширения {}", p.getName(), e);
            }

        });

        // Manual metadata is attached only to installed plugins whose archive is found in the
        // metadata folder; if the list already has that version, the manual copy is dropped.
        manuallyUploadedPluginMetadataMap.values().forEach( m -> {

            PluginIssuesDto pluginIssue = resultMap.get(m.getPluginName());
            if (pluginIssue!=null && pluginIssue.isInstalled()) {
                Metadata pluginMeta = new Metadata();
                pluginMeta.setPluginName(m.getPluginName());
                pluginMeta.setVersion(m.getVersion());

                try {
                    setPluginMetadataAttributes(m.getPluginName(), pluginMeta);
                    if (pluginMeta.isDownload()) {
                        pluginMeta.setPluginName(m.getPluginName());
                        pluginMeta.setComments(m.getComments());
                        pluginMeta.setVersion(m.getVersion());
                        pluginMeta.setMandatory(m.getMandatory());
                        pluginMeta.setNameRus(m.getNameRus());
                        pluginMeta.setMetadataName(m.getMetadataName());
                        pluginMeta.setDateStart(m.getDateStart());
                        pluginMeta.setDateEnd(m.getDateEnd());
                        pluginMeta.setDateVersion(m.getDateVersion());

                        if (pluginIssue.getMetadataList() == null) {
                            pluginIssue.setMetadataList(new ArrayList<>());
                        }
                        if (pluginIssue.getMetadataList().stream().filter(mExists -> mExists.getVersion().equals(m.getVersion())).count()==0) {
                            pluginIssue.getMetadataList().add(pluginMeta);
                        }
                    }
                } catch (IOException e) {
                    log.error("Ошибка обработки вручную загруженных метаданных {}", m.getMetadataName(), e);
                }
            }
        });


        // The order follows HashMap iteration, not plugin name.
        List<PluginIssuesDto> result = resultMap.values().stream().collect(Collectors.toCollection(ArrayList::new));

        // Messages are only registered here; sending happens in sendMailUpdateInfoMessage.
        if (appSettingsService.isUseMailUpdateInfo()) {
            registerUpdateMessageList(result);
        }
        return result;
    }


    /**
     * Список обновлений плагинов
     */
    @Override
    public  Result getPluginUpdateDto() {
        // Builds the list first, then flushes any mail messages that building registered.
        List<PluginIssuesDto> result = buildPluginIssuesDto();
        sendMailUpdateInfoMessage( );
        return new Result(0,"",result);
    }


    /**
     * Формирование списка обновлений для оболочки
     */
    private IssuesDto buildShellIssuesDto() throws JAXBException {
        // Shell archives are looked for in the update folder under the working directory, created
        // here if absent. Only the first .zip the listing yields is considered, and its name
        // without extension is the prefix that marks server entries as downloaded; with no archive
        // the prefix is delta_update_0.0.0.
        IssuesDto result = new IssuesDto();
        // One-element arrays let the lambda below record the archive found and its readme flag.
        boolean[] hasReadme = {false};
        File[] onDisk = {null};

        File shellUpdateDir = new File("update");
        if (!shellUpdateDir.exists()) {
            shellUpdateDir.mkdirs();
        }

        List<Update> updateList = new ArrayList<>();

        String downloaded = Stream.of(shellUpdateDir.listFiles())
        .filter( file -> !file.isDirectory() && file.getName().endsWith(".zip") )
        .map( f -> {
            onDisk[0] = f;
            try {
                ZipFile zipFile = new ZipFile(f,ZipFile.OPEN_READ,Charset.forName("cp866"));
                ZipEntry readme = zipFile.getEntry("backend/README.md");
                if (readme!=null) {
                    hasReadme[0] = true;
                } else {
                    readme = zipFile.getEntry("README.md");
                    if (readme!=null) {
                        hasReadme[0] = true;
                    }
                }
                zipFile.close();
            } catch (IOException e) {
                 log.error("Ошибка получения README.md в обновлении оболочки",e);
            }
           return f.getName().substring(0,f.getName().lastIndexOf('.'));
        }).findFirst().orElse("delta_update_0.0.0");

        if (downloadedShellUpdateXmlFile!=null && downloadedShellUpdateXmlFile.exists()) {
            // Server entries at or above the running version, compared as Maven versions, are
            // kept, and the equal one is marked installed. An entry counts as downloaded when its
            // archive name starts with the on-disk prefix, and only downloaded entries report the
            // readme.
            Updates updates = deserializeUpdateInfo(downloadedShellUpdateXmlFile, Issues.class).getUpdates();

            updateList.addAll(updates.getUpdate()
                .stream()
                .filter(u -> {
                    ComparableVersion cv1 = new ComparableVersion(config.getProjectVersion());
                    ComparableVersion cv2 = new ComparableVersion(u.getVersion());
                    int compare = cv2.compareTo(cv1) ;

                    if (compare==0) {
                        // версия совпадает с текущей версией оболочки
                        u.setInstall(true);
                    }
                    return cv2.compareTo(cv1) >= 0;
                })
                .map(u -> {
                    u.setDownload(u.getArchive().startsWith(downloaded));
                    u.setFileReadMe(hasReadme[0] && u.isDownload());
                    return u;
                })
                .collect(Collectors.toList())
            );

            // Newest first by Maven version ordering.
            updateList.sort(new Comparator<Update>() {
                @Override
                public int compare(Update o1, Update o2) {
                    ComparableVersion cv1 = new ComparableVersion(o1.getVersion());
                    ComparableVersion cv2 = new ComparableVersion(o2.getVersion());
                    return cv2.compareTo(cv1);
                }
            });

            if (appSettingsService.isUseMailUpdateInfo()) {
                // After the newest-first sort, the last entry neither downloaded nor installed is
                // the lowest such version; it is registered for the mail digest under the
                // component key shell.
                Update upd = updateList.stream()
                        .filter(u -> !u.isDownload() && !u.isInstall() && !badLinkSet.contains(u.getArchive()))
                        .reduce((first, second) -> second)//извлекаем последний в списке
                        .orElse(null);

                if (upd!=null) {
                    log.info("регистрация сообщения об обновлении оболочки: " + upd.getVersion());
                    registerUpdateMessage("shell","обновление оболочки, версия: " +upd.getVersion()+ ";");
                }
            }
        }


        // The archive on disk is listed as an entry of its own, with version and date read from
        // application.properties inside it (project.version, project.date), or the version taken
        // from the file name when that fails. It goes to the head of the list unless the current
        // head carries the same version.
        if (onDisk[0]!=null) {
            Update u = new Update();
            u.setDownload(true);
            u.setFileReadMe(hasReadme[0]);
            u.setArchive(onDisk[0].getName());
            try {
                String propertiesString = readFileContentFromZip(onDisk[0].toPath(), "application.properties");
                Properties properties = new Properties();
                properties.load(new StringReader(propertiesString));
                u.setVersion(properties.getProperty("project.version"));

                // The date is parsed with the inherited shellDateFormat and rewritten with
                // classifierDateFormat.
                Date date = shellDateFormat.parse(properties.getProperty("project.date"));
                u.setDateVersion(classifierDateFormat.format(date));

            } catch (Exception e) {
                String version = extractVersionFromFilename(downloaded);
                if (version!=null) {
                    u.setVersion(version);
                }
                log.error("Невозможно определить версию и дату обновления оболочки " + onDisk[0].toPath(),e);
            }

            String curVer="";
            if (updateList.size()>0) {
                Update uCur = updateList.get(0);
                if (uCur!=null) {
                    curVer = uCur.getVersion();
                }
            }
            if (!curVer.equals(u.getVersion())) {
                updateList.add(0, u);
            }
        }
        result.setUpdates(updateList);
        return result;

    }

    /**
     * Проверка файлов расширений после загрузки
     * проверка соответствия файлов обновлений загруженным файлам
     * проверка наличия readme в загруженном архиве
     */
    private void setPluginUpdateAttributes(String pluginName, Update pluginUpdate) throws IOException {

        // Looks for a downloaded archive of this version in the plugin folder by glob, sets the
        // download and readme flags, and swaps the archive name between its server and local
        // forms. A missing plugin folder surfaces as NoSuchFileException before the flags are
        // touched, which callers treat as nothing downloaded.
        final Path pluginDownloadDir = Path.of(config.getUniclientDownloadPath(), pluginName);

        String version = pluginUpdate.getVersion();

        // plugin-pped versions are lowercased and turned into a glob alternation: "1.2.-win"
        // becomes {1.2.-win,windows-1.2}, "1.2.linux" becomes {1.2.linux,linux-1.2}, and any other
        // version v becomes {v}.
        if (pluginName.equals("plugin-pped")) {
            version = version.toLowerCase();
            version = "{"+version +
                    (version.endsWith(".-win") ?
                            ",windows-"+version.substring(0,version.lastIndexOf('.')) :
                            (version.endsWith(".linux") ? ",linux-"+version.substring(0,version.lastIndexOf('.')) :"")
                    ) + "}";
        }

        // For plugin p and version 1.0 the glob is p*-1.0*.zip, which also matches p-1.0.5.zip, so
        // the first entry the directory stream yields wins.
        String pluginNameTemplate = pluginName+"*-" + version + "*.zip";

        try (DirectoryStream<Path> dir = Files.newDirectoryStream(pluginDownloadDir, pluginNameTemplate)) {
            // Flags are cleared before the scan so that a deleted archive stops counting as
            // downloaded.
            pluginUpdate.setDownload(false);
            pluginUpdate.setFileReadMe(false);
            StreamSupport.stream(dir.spliterator(), false )
                    .anyMatch( p -> {
                        pluginUpdate.setDownload(true);

                        // When the local file name differs, archivesMap stores the server name
                        // under the local one while the Update switches to the local name. If the
                        // file later disappears, the branch below restores the server name so that
                        // a download can use it again.
                        if (!p.getFileName().toString().equals(pluginUpdate.getArchive())) {
                            //Сохраним имя архива возвращённое с сервера
                            archivesMap.put(p.getFileName().toString(), pluginUpdate.getArchive());
                        }

                        pluginUpdate.setArchive(p.getFileName().toString());

                        try {
                            pluginUpdate.setFileReadMe(checkFileInArchive(p, "README.md"));
                        } catch (IOException e) {
                            log.error("Невозможно проверить архив на наличие Readme-файла "+p.getFileName());
                        }
                        return true;
            });
            if (!pluginUpdate.isDownload() && pluginUpdate.getArchive()!=null) {
                //Загруженного файла нет: восстанавливаем исходное имя архива
                String upCenterArchive = archivesMap.get(pluginUpdate.getArchive());
                if (upCenterArchive!=null) {
                    pluginUpdate.setArchive(upCenterArchive);
                }
            }
        }
    }

    /**
     * Проверка файлов метаданных расширений после загрузки
     * проверка соответствия файлов обновлений загруженным файлам
     * проверка наличия readme в загруженном архиве
     */

    private void setPluginMetadataAttributes(String pluginName, Metadata pluginMetadata) throws IOException {

        // Metadata archives sit in a metadata subfolder, and plugin-pped looks for delta-pped
        // names. The glob accepts the version or the yyyyMMdd date: version 3 dated 01.01.1900
        // gives <plugin>*meta*-{3,19000101}.zip, and a null date puts 0 there.
        final Path metadataDownloadDir = Path.of(config.getUniclientDownloadPath(), pluginName, "metadata");

        String pluginNameTemplate= (("plugin-pped".equals(pluginName)) ? "delta-pped" : pluginName)+ "*meta*-{"+pluginMetadata.getVersion()+","+transformDateVersionToInt(pluginMetadata.getDateVersion(), 0)+"}.zip";

        try (DirectoryStream<Path> dir = Files.newDirectoryStream(metadataDownloadDir, pluginNameTemplate)) {
            pluginMetadata.setDownload(false);
            pluginMetadata.setFileReadMe(false);
            StreamSupport.stream(dir.spliterator(), false )
                    .anyMatch( p -> {
                        pluginMetadata.setDownload(true);

                        if (!p.getFileName().toString().equals(pluginMetadata.getArchive())) {
                            //Сохраним имя архива возвращённое с сервера
                            archivesMap.put(p.getFileName().toString(), pluginMetadata.getArchive());
                        }

                        pluginMetadata.setArchive(p.getFileName().toString());

                        try {
                            pluginMetadata.setFileReadMe(checkFileInArchive(p, "README.md"));
                        } catch (IOException e) {
                            log.error("Невозможно проверить архив с метаданнными на наличие Readme-файла "+p.getFileName());
                        }
                        return true;
                    });
            if (!pluginMetadata.isDownload() && pluginMetadata.getArchive()!=null) {
                //Загруженного файла нет: восстанавливаем исходное имя архива
                String upCenterArchive = archivesMap.get(pluginMetadata.getArchive());
                if (upCenterArchive!=null) {
                    pluginMetadata.setArchive(upCenterArchive);
                }
            }
        }
    }



    /**
     * Classifies each entry of the classifier metadata by the folder contents: UPDATED_CLASSIFIER
     * when the current archive exists, UPDATE_CLASSIFIER when only other versions exist,
     * DOWNLOAD_CLASSIFIER when none does. The list is sorted by status sort key and then name, and
     * the new map replaces classifierMap; without a metadata file both come out empty.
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
                    // When the server-named file is missing, the dated name is tried, for example
                    // ABC_19000101.zip for classifier ABC dated 01.01.1900.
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
                        // The glob <refName>_????????.zip requires exactly eight characters after
                        // the underscore, the yyyyMMdd form; the newest file by modification time
                        // gives the download date, and non-daily classifiers register a mail
                        // message.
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
                        // Status can only be null here when no older archive was found, because
                        // the entries are freshly parsed on every call.
                        if (refNsi.getStatus() == null) {
                            refNsi.setStatus(DOWNLOAD_CLASSIFIER);
                        }
                    }

                    // A date version of 01.01.1900 is replaced by today's date in
                    // classifierDateFormat's pattern and used as start date too; a pack built for
                    // today then counts as current.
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
        classifierList.sort(new Comparator<>() {
            @Override
            public int compare(RefNsi o1, RefNsi o2) {
                // Lower status sort keys come first; ties are ordered by name ignoring case.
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
        // Only metadata parse errors are turned into code 1; a successful build also flushes
        // registered mail messages.
        try {
            IssuesDto issues = buildShellIssuesDto();
            sendMailUpdateInfoMessage();
            return new Result(0, "Информация об обновлениях Оболочки", issues);
        } catch (JAXBException e) {
            log.error("Ошибка чтения информации об обновлениях Оболочки", e);
            return new Result(1, "Ошибка чтения информации об обновлениях Оболочки");
        }
    }

    @Override
    public Result getClassifierUpdateDto() {
        // The classifier map is rebuilt from disk on every call, so this also refreshes
        // classifierMap for later requests.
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
     * True only for a path strictly below baseDir after both are made absolute and normalized:
     * with base /d, /d/a.zip passes, while /d/../x.zip (normalized to /x.zip) and /d itself fail.
     */
    private static boolean isInsideDirectory(Path baseDir, Path target) {
        Path base = baseDir.toAbsolutePath().normalize();
        Path resolved = target.toAbsolutePath().normalize();
        return resolved.startsWith(base) && !resolved.equals(base);
    }

    /**
     * Deletes every dated archive of each named classifier. A file that cannot be deleted is
     * logged and the loop goes on, while an error opening the folder ends the call with code 1 and
     * leaves later names untouched; the final message lists all names given.
     */
    @Override
    public Result deleteClassifier(List<String> nsiName) {

        for (String name : nsiName) {
            log.info("Удаление классификатора " + name);
            try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(downloadedClassifierUpdateXmlFile.getParent()),
                    name + "_????????.zip")) {
                boolean isError = false;
                for (Path entry : dir) {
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

    /**
     * Downloads a plugin archive into the folder holding that plugin's metadata file. updateType
     * "update" in any case uses the pathUpdate folder, any other value pathRelease, both resolved
     * against the source URL from update.xml.
     */
    @Override
    public Result downloadPluginUpdate(String archive, String md5, String checksum, String pluginName, String updateType) {
        PluginPathXml pathXml = pluginPathMap.get(pluginName);
        if (pathXml != null) {
            // Metadata is loaded from disk on demand when no refresh has run yet.
            if (updateCenterMetadata == null) {
                readUpdateInfo();
            }
            String url = updateType.equalsIgnoreCase("update") ?
                    buildFileUrl(archive, updateCenterMetadata.getSource(), pathXml.getPathUpdate())
                    : buildFileUrl(archive, updateCenterMetadata.getSource(), pathXml.getPathRelease());
            Path targetPath = Path.of(getPluginUpdateMetadataFile(pathXml).getParent(), archive);
            // The archive name comes from the caller and is rejected when it resolves outside the
            // plugin folder, for example ../x.zip.
            if (!isInsideDirectory(Path.of(getPluginUpdateMetadataFile(pathXml).getParent()), targetPath)) {
                return new Result(1, "Некорректное имя файла обновления расширения: " + archive);
            }
            try {
                // downloadCZPOPackage is inherited; a returned file named DELTAFILE_CHECKSUM_ERROR
                // is how it reports a checksum mismatch.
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
            // The plugin list cache is reset so that the new archive shows up as downloaded.
            resetPluginListCache();
            return getResult("Обновление расширения успешно загружено: " + archive);
        }
        // With no path entry for the plugin nothing is downloaded, and getResult gives code 0,
        // which the background download thread reads as success.
        return getResult("Информация об обновлениях плагинов отсутствует");
    }

    /**
     * Same flow as downloadPluginUpdate for metadata packages: the server's pathMd folder, and
     * locally a metadata subfolder created when missing. It reads updateCenterMetadata directly,
     * so metadata has to be loaded beforehand.
     */
    @Override
    public Result downloadPluginMetadataUpdate(String archive, String md5, String checksum, String pluginName) {
        PluginPathXml pathXml = pluginPathMap.get(pluginName);
        if (pathXml != null) {
            String url = buildFileUrl(archive, updateCenterMetadata.getSource(), pathXml.getPathMd());
            Path targetPath = Path.of(getPluginUpdateMetadataFile(pathXml).getParent(), "metadata", archive);
            if (!isInsideDirectory(Path.of(getPluginUpdateMetadataFile(pathXml).getParent(), "metadata"), targetPath)) {
                return new Result(1, "Некорректное имя файла обновления метаданных: " + archive);
            }
            File parentDir = targetPath.getParent().toFile();
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                return new Result(1, "Ошибка создания каталога хранения метаданных: " + parentDir.toString());
            }
            log.info("Попытка загрузки обновления метаданных: " + url);

            try {
                File file = downloadCZPOPackage(url, targetPath, checksum, md5, true);

                serviceDelay();
                serviceDelay();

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
	
	/**
	 * Downloads a shell archive into the update folder, removes update/.cache, then passes the
	 * first delta*.zip found there, matched case-insensitively, to appService for the shell
	 * update. If no such archive is found, or update.xml has no delta path, the result is code 0
	 * with a not-downloaded message.
	 */
	@Override
	public Result downloadShellUpdate(String archive, String md5, String checksum) {
		if (updateCenterMetadata == null) {
			readUpdateInfo();
		}
	
		DeltaPath pathXml = updateCenterMetadata.getDeltaPath();
		
		if (pathXml != null) {
			String url = buildFileUrl(archive, updateCenterMetadata.getSource(),
					pathXml.getPathUpdate());
			
			try {
				// resolveInside rejects archive names that would leave the update folder.
				Path targetPath = resolveInside(Path.of("update"), archive);
				File file = downloadCZPOPackage(url, targetPath, checksum, md5, true);
				
				FileUtils.deleteDirectory(Path.of("update", ".cache").toFile());
				
				if (file != null && file.getName().equals("DELTAFILE_CHECKSUM_ERROR")) {

					return new Result(1, "Ошибка проверки контрольной суммы файла обновления оболочки.");
				}
				
				// Files.walk also descends into subfolders, and its order decides which archive is
				// used when several exist.
				try (Stream<Path> paths =  Files.walk(Path.of("update"))) {
					Optional<Path> archPathOpt = paths.filter(p -> { 
						String fn = p.getFileName().toString().toLowerCase();
						
						return fn.startsWith("delta") && fn.endsWith(".zip");
					}).findFirst();
					
					if (archPathOpt.isPresent()) {
						MultipartFile multipartFile = fileToMultipart(archPathOpt.get());
						return appService.updateUniClientFromZIP(multipartFile);
					}
					
				}
			} catch (IOException e) {
				return getResult("Ошибка загрузки обновления оболочки: " + url, e);
			} catch (URISyntaxException e) {
				return getResult("Некорректный адрес загрузки обновления оболочки: " + url, e);
			} catch (Exception e) {
				return getResult("Ошибка обработки загруженного пакета обновления оболочки: " + url, e);
			}
		}
		
		return getResult("Обновление оболочки не загружено: " + archive);
	}
	
	/**
	 * Like isInsideDirectory but throws IOException, and returns the resolved path without
	 * normalizing it: base update with name a.zip gives update/a.zip.
	 */
	private static Path resolveInside(Path baseDir, String name) throws IOException {
		Path base = baseDir.toAbsolutePath().normalize();
		Path target = baseDir.resolve(name);
		Path normalized = target.toAbsolutePath().normalize();
		
		if (!normalized.startsWith(base) || normalized.equals(base)) {
			throw new IOException("Недопустимое имя файла: " + name);
		}
		
		return target;
	}
	
	/**
	 * Unpacks one entry of a classifier package into a fresh temp folder and renames it to the
	 * entry's own name. Candidates passed to the inherited extractSingleEntryByExt are the arj and
	 * dbf extensions, plain and dated xml names, dated zip names in two date forms, the dated
	 * ED01OSBR.zip name and finally any zip; a null date falls back to 19000101. The caller owns
	 * the temp folder.
	 */
	private Path extractClassifierARJ(File classifierZIP, RefNsi refNsi) throws IOException {
		Path targetDir = Files.createTempDirectory("delta_");
		Path targetFile = Path.of(targetDir.toString(), refNsi.getRefName() + ".tmp");
		String entryName = extractSingleEntryByExt(classifierZIP.toPath(), targetFile,
				".arj", ".dbf",
				refNsi.getRefName() + ".xml",
				refNsi.getRefName() + "_" + transformDateVersionToInt(refNsi.getDateVersion(), 19000101) + ".xml",
				refNsi.getRefName() + "_" + transformDateVersionToInt(refNsi.getDateVersion(), 19000101) + ".zip",
				refNsi.getRefName() + "_" + transformDateVersionToInt2(refNsi.getDateVersion(), 19000101) + ".zip",
				transformDateVersionToInt(refNsi.getDateVersion(), 19000101) + "ED01OSBR.zip",
				".zip");
		
		return Files.move(targetFile, Path.of(
				targetFile.toFile().getParent(),
				entryName),
				StandardCopyOption.REPLACE_EXISTING);
	}
	
	/**
	 * Finds the current archive of a known classifier, trying <refName>_<yyyyMMdd>.zip before the
	 * server name without "Delta-", and extracts it; an unknown name gives null.
	 */
	private Path getClassifierFile(String refName) throws IOException {
		RefNsi refNsi = classifierMap.get(refName);
		
		if (refNsi != null) {
			File arcFile = Path.of(downloadedClassifierUpdateXmlFile.getParent(),
					refNsi.getRefName() + "_" + transformDateVersionToInt(refNsi.getDateVersion(), 0) + ".zip")
					.toFile();
			
			if (!arcFile.exists()) {
				arcFile = Path.of(downloadedClassifierUpdateXmlFile.getParent(), refNsi.getArchive().substring("Delta-".length()))
						.toFile();
			}
			
			return extractClassifierARJ(arcFile, refNsi);
		}
		
		return null;
	}
	
	/**
	 * Stores the package under its server name in the classifier folder, passing false as the last
	 * flag, unlike downloadClassifierList.
	 */
	private File downloadClassifierCZPOPackage(RefNsi ref) throws IOException, URISyntaxException, Exception {
		String url = buildFileUrl(ref.getArchive(), updateCenterMetadata.getSource(),
				updateCenterMetadata.getUpdateNsi().getNsiPath());
		
		log.info("Попытка загрузки с ресурса: " + url);
		
		File updateClassifierFile = downloadCZPOPackage(url,
				resolveInside(Path.of(downloadedClassifierUpdateXmlFile.getParent()), ref.getArchive()),
				ref.getChecksum(), ref.getMd5(), false);
		
		return updateClassifierFile;
	}
	
	/**
	 * A current archive is extracted straight from disk; otherwise the classifier is downloaded
	 * first, daily ones built by downloadDailyRef, the map is rebuilt so its status turns current,
	 * and the result is extracted. An unknown name gives null.
	 */
	private Path downloadClassifierFile(String refName) throws IOException, URISyntaxException, Exception {
		RefNsi ref = classifierMap.get(refName);
		
		if (ref == null) {
			return null;
		}
		
		if (ref.getStatus() == UPDATED_CLASSIFIER) {
			return getClassifierFile(refName);
		} else {
			log.info("Запрошен незагруженный классификатор " + refName);
		}
		
		buildFileUrl(ref.getArchive(), updateCenterMetadata.getSource(),
				updateCenterMetadata.getUpdateNsi().getNsiPath());
		
		File updateClassifierFile = "d".equals(ref.getPeriod()) ? downloadDailyRef(refName, LocalDate.now()).toFile() : downloadClassifierCZPOPackage(ref);

		if (updateClassifierFile != null) {
			log.info("Обновление классификатора загружено: " + updateClassifierFile.getName() + ", извлечение ARJ-архива");
			
			logger.log(ShellAction.SHL_NSI_META_CONTROL.id(), "Обновление классификатора " + ref.getRefName()
					+ ", " + ref.getDateVersion() + " загружено", ActionStates.EXECUTED.Id(), false, null);
			
			serviceDelay();
			
			try {
				buildClassifierUpdateListDto();
			} catch (JAXBException e) {
				log.error("Ошибка чтения информации об обновлениях классификаторов", e);
			}
			
			Path result = extractClassifierARJ(updateClassifierFile, ref);
			
			// The downloaded archive is removed once extracted; a daily classifier's pack, built in
			// the classifier folder, is kept. The result of delete is ignored.
			if (!"d".equals(ref.getPeriod())) {
				updateClassifierFile.delete();
			}
			
			return result;
		}
		
		return null;
	}
	
	/**
	 * Unknown classifiers and URL syntax errors give 404, other failures 422; on success the file
	 * is streamed and its temp folder deleted.
	 */
	@Override
	public ResponseEntity<Object> getClassifier(String refName) {
		
		try {
			Path refPath = downloadClassifierFile(refName);
			
			if (refPath == null) {
				return ResponseEntity.notFound().build();
			}
			
			return MyFileUtils.getBodyFileAndDeleteParentDir(refPath.toFile());	
		} catch (URISyntaxException e) {
			log.error("Ошибка в адресе Центра обновлений", e);
		} catch (Exception e) {
			log.error("Ошибка обработки загруженного пакета обновления классификатора: " + refName, e);
			
			return ResponseEntity.unprocessableEntity().build();
		}
		
		return ResponseEntity.notFound().build();
	}
	
	/**
	 * One DTO per entry of the last built classifierMap, in HashMap order; empty until
	 * buildClassifierUpdateListDto has run.
	 */
	private List<ClassifierDto> getActualClassifierList() {
		return classifierMap.values().stream()
				.map(refNsi -> new ClassifierDto(refNsi)).collect(Collectors.toList());
	}
	
	@Override
	public Result getClassifierList() {
		List<ClassifierDto> list = getActualClassifierList();
		
		return new Result(0, "Информация о загруженных классификаторах", list);
	}
	
	/**
	 * Checksum and I/O failures are collected and reported together with code 1 after the loop; a
	 * URL syntax error or any other exception stops at once and the failures collected so far are
	 * not reported. Daily classifiers are built from the settings host. A null or empty list
	 * returns code 0.
	 */
	@Override
	public Result downloadClassifierList(List<RefNsi> refList) {
		if (refList != null && !refList.isEmpty()) {
			List<String> rejected = new ArrayList<>();

			for (RefNsi ref : refList) {
				String url = buildFileUrl(ref.getArchive(), updateCenterMetadata.getSource(),
						updateCenterMetadata.getUpdateNsi().getNsiPath());
				
				log.info("Попытка загрузки классификатора " + ref.getRefName() + ", " + url);

				try {
					if ("d".equals(ref.getPeriod())) {
						downloadDailyRef(ref.getRefName(), LocalDate.now());
					} else {
						File file = downloadCZPOPackage(url,
								resolveInside(Path.of(downloadedClassifierUpdateXmlFile.getParent()), ref.getArchive()),
								ref.getChecksum(), ref.getMd5(), true);
						
						serviceDelay();
							
						if (file != null && file.getName().equals("DELTAFILE_CHECKSUM_ERROR")) {
							log.error("Ошибка контрольной суммы классификатора " + ref.getRefName() + ", " + url);

							rejected.add(ref.getRefName() + " - ошибка контрольной суммы");
							continue;
						}
					}

					log.info("Загружен классификатор " + ref.getRefName() + ", " + url);
					
					logger.log(ShellAction.SHL_NSI_META_CONTROL.id(), "Классификатор " + ref.getRefName() + " версии "
							+ ref.getDateVersion() + " загружен в Оболочку", ActionStates.EXECUTED.Id(), false, null);
				} catch (IOException e) {
					rejected.add(ref.getRefName() + " - " + e.getMessage());
					log.error("Ошибка загрузки классификатора " + ref.getRefName(), e);
					
					logger.log(ShellAction.SHL_NSI_META_CONTROL.id(), "Ошибка загрузки классификатора " + ref.getRefName()
							+ " версии " + ref.getDateVersion() + " в Оболочку", ActionStates.ACTION_ERROR.Id(), false, null);					
				} catch (URISyntaxException e) {
					return getResult("Синтаксическая ошибка в адресе Центра обновлений", e);
				} catch (Exception e) {
					return getResult("Ошибка обработки загруженного обновления классификатора " + ref.getRefName(), e);
				}
				
			}

			if (!rejected.isEmpty()) {
				return new Result(1, "Ошибка загрузки: " + rejected);
			}
		}

		return getResult("Классификаторы загружены");
	}
	
	/**
	 * Extracts the package's info entry (the inherited metaInfoList names) into a temp file, reads
	 * its version and stores the file as a common profile file named <zip>.metadata, under the
	 * version when known. The returned version is what getClassifierVersionListByName caches, so
	 * each archive is opened only on a cache miss.
	 */
	private String storeMetainfo(Path zipPath) throws IOException {
		Path metaInfo = Files.createTempFile("delta_", ".tmp");
		MyFileUtils.extractEntryFromZip(zipPath, metaInfo, metaInfoList);

		if (metaInfo != null && metaInfo.toFile().exists()) {
			String version = null;

			try {
				version = extractVersionFromXml(metaInfo);
			} catch (Exception e) {
				log.error("Ошибка определения версии обновления: " + zipPath, e);
			}

			if (version != null) {
				profile.pushCommonFile(version, zipPath.getFileName().toString() + ".metadata", metaInfo.toFile());
			} else {
				profile.pushCommonFile(zipPath.getFileName().toString() + ".metadata", metaInfo.toFile());
			}
			
			metaInfo.toFile().delete();
			
			return version;
		}
		
		return null;
	}
	
	/**
	 * Lists every dated archive of a known classifier as its own RefNsi, version taken from the
	 * profile cache or, on a miss, from the archive. Daily classifiers use each file's version as
	 * start date, others share the current entry's start date. An unknown name gives an empty
	 * list, but a missing folder still throws.
	 */
	private List<RefNsi> getClassifierVersionListByName(String refName) throws IOException {
		List<RefNsi> result = new ArrayList<RefNsi>();
		
		try (DirectoryStream<Path> dir =
				Files.newDirectoryStream(Paths.get(downloadedClassifierUpdateXmlFile.getParent()), refName + "_????????.zip")) {
	
			RefNsi ref = classifierMap.get(refName);
			
			if (ref != null) {
				for (final Path entry : dir) {
					RefNsi refNsi = new RefNsi();
					refNsi.setStatus(UPDATE_CLASSIFIER);
					setDownloadDate(refNsi, entry);
					
					String version = profile.getCommonFileName(entry.toFile().getName() + ".metadata");
					
					if (version == null) {
						version = storeMetainfo(entry);
					}
					
					refNsi.setDateVersion(version);
			
					if ("d".equals(ref.getPeriod())) {
						refNsi.setDateStart(version);
					} else {
						refNsi.setDateStart(ref.getDateStart());
					}
					
					refNsi.setRefName(refName);
					refNsi.setRefNameRus(ref.getRefNameRus());
					refNsi.setArchive(entry.toFile().getName());
					refNsi.setPeriod(ref.getPeriod());
					
					
					result.add(refNsi);
				}
			}
			
			// newest version first
			result.sort(new Comparator<RefNsi>() {

				@Override
				public int compare(RefNsi o1, RefNsi o2) {
					// Differences of yyyyMMdd values stay below 100000000, so the subtraction
					// cannot overflow; a null version counts as 0 and sorts last.
					return transformDateVersionToInt(o2.getDateVersion(), 0) - transformDateVersionToInt(o1.getDateVersion(), 0);
				}
			});
		}
		
		return result;
	}
	
	@Override
	public Result getClassifierVersionList(String refName) {
		List<RefNsi> result = null;
		
		try {
			result = getClassifierVersionListByName(refName);					
		} catch (IOException e) {
			return getResult("Ошибка чтения каталога: " + downloadedClassifierUpdateXmlFile.getParent(), e);
		}
		
		return new Result(0, "Список версий сформирован для классификатора " + refName, result);
	}	
	

	@Override
	public Result deleteClassifierVersion(List<RefNsi> refList) {
		log.info("Удаление скаченных обновлений классификатора");
		if(refList != null) {
			refList.forEach(ref->{
				if(!isInsideDirectory(Paths.get(downloadedClassifierUpdateXmlFile.getParent()),
						Paths.get(downloadedClassifierUpdateXmlFile.getParent(), ref.getArchive()))
						|| !Paths.get(downloadedClassifierUpdateXmlFile.getParent(), ref.getArchive()).toFile().delete()) {
					log.info("Не удален файл: " + ref.getArchive());
					logger.log(ShellAction.SHL_NSI_META_CONTROL.id(),
							"Ошибка удаления классификатора "+ref.getRefName()+" версии "+ref.getDateVersion(),
							ActionStates.ACTION_ERROR.Id(), false, null);
				} else {
					log.info("Удален файл: " + ref.getArchive());
					serviceDelay();
					logger.log(ShellAction.SHL_NSI_META_CONTROL.id(),
							"Классификатор "+ref.getRefName()+" версии "+ref.getDateVersion()+" удалён ",
							ActionStates.EXECUTED.Id(), false, null);
				}
			});
		}
		return getResult("Обновления удалены");
	}


	// "dd.MM.yyyy..." -> yyyyMMdd
	private static int transformDateVersionToInt(String dateVersion, int defaultValue) {
		// Reads the first ten characters as dd.MM.yyyy, so "01.01.1900 12:00" gives 19000101; null
		// returns the default. Shorter text throws StringIndexOutOfBoundsException and non-digits
		// NumberFormatException, which the request handlers turn into status 400.
		if(dateVersion == null) {
			return defaultValue;
		}
		dateVersion = dateVersion.substring(0, 10);
		String intString = dateVersion.substring(6)+dateVersion.substring(3, 5)+dateVersion.substring(0, 2);
		return Integer.valueOf(intString);
	}
	
	/**
	 * Takes the year from index 8 on, so a four-digit year keeps only its last two digits:
	 * "01.01.1900" gives "00"+"01"+"01", parsed as 101, since leading zeros vanish in the int.
	 */
	private static int transformDateVersionToInt2(String dateVersion, int defaultValue) {
		if(dateVersion == null) {
			return defaultValue;
		}
		String intString = dateVersion.substring(8)+dateVersion.substring(3, 5)+dateVersion.substring(0, 2);
		return Integer.valueOf(intString);
	}
	
	// "dd.MM.yyyy HH:mm:ss" -> yyyyMMddHHmmss
	private static long transformCreationTimeToInt(String creationTime, int defaultValue) {
		// "01.01.1900 00:00:00" gives 19000101000000, which needs a long; null returns the
		// default.
		if(creationTime == null) {
			return defaultValue;
		}
		String intString = creationTime.substring(6, 10)+creationTime.substring(3, 5)+creationTime.substring(0, 2)+
				creationTime.substring(11, 13) + creationTime.substring(14, 16) + creationTime.substring(17, 19);
		return Long.valueOf(intString);
	}


	/**
	 * Filters downloaded classifier archives by a date version range (from and to as dd.MM.yyyy,
	 * turned into yyyyMMdd), a creation time range of plain numbers, and a contained file name;
	 * unparsable parameters set status 400 and return code 1. Without refName every known
	 * classifier is scanned. An archive is kept only when its nsi-info lists a file matching
	 * fileName ignoring case, or fileName is null and at least one file is listed.
	 */
	@Override
	public Result getClassifierUpdateFileList(String refName, String fromDateVersion, String toDateVersion, String fileName, String fromTime, String toTime) {
		List<RefNsi> selectedFiles = new ArrayList<>();
		
		int[] period = {0,99999999};
		long[] creationTime = {0, Long.MAX_VALUE};
		try {
			if(fromTime!= null) {
				creationTime[0] = Long.valueOf(fromTime);
			}
		}catch(Exception e) {
			setResponseStatus(400);
			return getResult("Ошибка чтения параметра fromTime", e);
		}
		try {
			if(toTime!= null) {
				creationTime[1] = Long.valueOf(toTime);
			}
		}catch(Exception e) {
			setResponseStatus(400);
			return getResult("Ошибка чтения параметра toTime", e);
		}
		try {
			period[0] = transformDateVersionToInt(fromDateVersion, period[0]);
		}catch(Exception e) {
			setResponseStatus(400);
			return getResult("Ошибка чтения параметра from", e);
		}
		try {
			period[1] = transformDateVersionToInt(toDateVersion, period[1]);
		}catch(Exception e) {
			setResponseStatus(400);
			return getResult("Ошибка чтения параметра to", e);
		}
		
		if(refName != null) {
			try {
				selectedFiles.addAll(getClassifierVersionListByName(refName));
			} catch(IOException e) {
				return getResult("Ошибка получения списка обновлений для классификатора: "+refName, e);
			}
		}else {
			for (String key : classifierMap.keySet()) {
				try {
					selectedFiles.addAll(getClassifierVersionListByName(key));
				} catch (IOException e) {
					return getResult("Ошибка получения списка обновлений для классификатора: "+key, e);				
				}
			}
		}
		
		List<ClassifierUpdateFileDto> result = selectedFiles.stream()
				.filter(ref-> {
					long longCreationTime = Long.valueOf(ref.getCreationTime());
					int intVer = transformDateVersionToInt(ref.getDateVersion(), -1);
					// A null version maps to -1, below the smallest lower bound 0, so such an
					// archive is excluded.
					if(intVer == -1) {
						log.error("Некорректная версия справочника: " + ref.getArchive()+", "+ref.getDateVersion());
					}
					return intVer >= period[0] && intVer <= period[1] 
							&& longCreationTime >= creationTime[0] && longCreationTime <= creationTime[1];
				})
				.map(ref->{
					List<ClassifierUpdateFileDto.Content> content = new ArrayList<>();
					boolean[] flFind = {false}; 
					try {
						RefNsi fullRefNsi = getRefNsi(ref.getRefName(), ref.getDateVersion());
						if(fullRefNsi != null && fullRefNsi.getContentNsi()!=null && fullRefNsi.getContentNsi().getRefFile()!=null) {
							fullRefNsi.getContentNsi().getRefFile().forEach(f->{
								content.add(new ClassifierUpdateFileDto.Content(f.getName(),f.getFile()));
								if(!flFind[0]) {
									flFind[0] = fileName == null || fileName.equalsIgnoreCase(f.getFile());
								}
							});
						}else {
							log.error("Классификатор не найден в загруженных или не содержит файлов: " 
									+ ref.getRefName()+", "+ref.getDateVersion());
						}
					} catch (JAXBException | IOException e) {
						log.error("Ошибка чтения информации об обновлении классификатора: " 
								+ ref.getRefName()+", "+ref.getDateVersion(), e);
					}
					if(flFind[0]) {
						return new ClassifierUpdateFileDto(ref.getRefName(), ref.getDateVersion(),
								ref.getDateStart(), ref.getArchive(), ref.getCreationTime(), content);					
					}
					return null;
				})
				.filter(item->Objects.nonNull(item))
				.collect(Collectors.toList());

		return new Result(0, "Получен список загруженных файлов обновлений классификаторов", result);
	}
	
	
	/**
	 * Picks the archive whose version text equals the requested one exactly and extracts it; no
	 * match throws IOException.
	 */
	private Path extractClassifierByVersion(String refName, String version) throws IOException {
		RefNsi refNsi = getClassifierVersionListByName(refName).stream()
				.filter(ref->ref.getDateVersion().equals(version))
				.findFirst()
				.orElseThrow(()->new IOException("Не найден файл обновления классификатора "+refName+", версии: "+ version));
		
		Path arj = extractClassifierARJ(Path.of(downloadedClassifierUpdateXmlFile.getParent(),refNsi.getArchive()).toFile(), refNsi);
		return arj;
	}
	
	
	@Override
	public ResponseEntity<Object> getClassifierByVersion(String refName, String version){
		
		try {
			var arj = extractClassifierByVersion(refName, version);

			return MyFileUtils.getBodyFileAndDeleteParentDir(arj.toFile());
		} catch (IOException e) {
			log.error("Ошибка загрузки классификатора " + refName +" версии "+ version, e);
		}
		return ResponseEntity.notFound().build();
	}

	
	/**
	 * Validates an uploaded classifier package and moves it into the classifier folder. Result
	 * codes: 0 stored, 1 waiting for overwrite confirmation with the target path as data, 2
	 * rejected. The target name is checked to stay inside the folder before anything is written.
	 */
	@Override
	public Result uploadClassifier(MultipartFile classifierZipFile) throws IOException {
		log.info("Загружается файл обновления классификатора: "+ classifierZipFile.getOriginalFilename());
		if(updateCenterMetadata == null) {
			return new Result(2,
					"Отсутствуют данные для Центра обновлений");
		}
		if(this.classifierMap.isEmpty()) {
			return new Result(2,
					"В Центре обновлений отсутствует информация о классификаторах");
		}

		
		Path classifierDir = Path.of(downloadedClassifierUpdateXmlFile.getParent()).normalize();
		Path classifierTargetPath = Path.of(downloadedClassifierUpdateXmlFile.getParent(), classifierZipFile.getOriginalFilename()).normalize();
		if(!classifierTargetPath.startsWith(classifierDir) || classifierTargetPath.equals(classifierDir)) {
			log.error("Некорректное имя файла обновления классификатора: " + classifierZipFile.getOriginalFilename());
			return new Result(2,
					"Некорректное имя файла обновления классификатора: " + classifierZipFile.getOriginalFilename());
		}
		// The upload is copied to a temp file first because the checks run in the callable, which
		// may only run later through ovewriteRef.
		Path tmpClassifierFile = Files.createTempFile("delta_", ".tmp");
		try {
			classifierZipFile.transferTo(tmpClassifierFile);
			tmpClassifierFile.toFile().deleteOnExit();
		} catch (IllegalStateException | IOException e1) {
			e1.printStackTrace();
			return new Result(2,
					"Ошибка загрузки файла обновления классификатора: " + classifierZipFile.getOriginalFilename());
		}

			// The package has to carry nsi-info.xml naming a classifier known to the update
			// center, and its SHA3-512 hash has to match the registered checksum unless the
			// checksum is null or the classifier is daily. Only then is the temp file moved over
			// the target.
			Callable<Result> callable = new Callable<>() {
				
				@Override
				public Result call() throws Exception {
					Result result = new Result(0, "Загрузка файла " + classifierZipFile.getOriginalFilename()+" прошла успешно");
					Exception eResult = null;
					Path tmpMetaFile = null;
					try {
						tmpMetaFile = Files.createTempFile("delta_", ".tmp");
						tmpMetaFile.toFile().deleteOnExit();
						String metaName = extractSingleEntryByExt(tmpClassifierFile, tmpMetaFile,"nsi-info.xml");
						if(metaName==null) {
							log.info("Файл " + classifierZipFile.getOriginalFilename() + " не содержит информации о классификаторе");
							result = new Result(2,
									"Файл " + classifierZipFile.getOriginalFilename() + " не содержит информации о классификаторе");
						} else {
							RefNsi ref = deserializeUpdateInfo(tmpMetaFile.toFile(), RefNsi.class);
							RefNsi refFromUpCenter = classifierMap.get(ref.getRefName());
							if(refFromUpCenter == null) {
								result = new Result(2,
										"Классификатор не зарегистрирован в центре обновлений: " + ref.getRefName() +", "+ ref.getRefNameRus());
							}else {
								String hash = getSHA3_512(tmpClassifierFile);
								if(refFromUpCenter.getChecksum()!=null && !"d".equals(refFromUpCenter.getPeriod()) && !refFromUpCenter.getChecksum().equals(hash)) {
									log.error("Контрольные суммы не совпадают. Заявлена :" + refFromUpCenter.getChecksum()+", рассчитана: "+hash);
									result = new Result(2,
											"Контрольная сумма файла не совпадает с указанной в Центре обновлений");						
								}else {
									log.info("Контрольная сумма успешно проверена: " + refFromUpCenter.getChecksum() + ", перемещение в целевой каталог");
									Files.move(tmpClassifierFile, classifierTargetPath, StandardCopyOption.REPLACE_EXISTING);
									serviceDelay();
								}
							}
						}
						
					} catch(IOException|JAXBException e) {
						result = new Result(2,
								"Ошибка загрузки файла обновления классификатора: " + classifierZipFile.getOriginalFilename());					
						eResult = e;
					}
					if(result.getResultCode() == 0) {
						log.info(result.getMessage());
					}else {
						if(eResult != null) {
							log.error(result.getMessage(), eResult);
						}else {
							log.error(result.getMessage());						
						}
					}
					return result;
				}
			};

			// An existing file is only replaced after the client confirms the overwrite
			if(Files.exists(classifierTargetPath)) {
				// One upload is parked per target path; a later upload to the same path replaces
				// the earlier callable.
				overwriteRefMap.put(classifierTargetPath.toString(), callable);
				return new Result(1, "Файл с обновлением классификатора уже загружен", classifierTargetPath.toString());	
			}else {
				try {
					return callable.call();
				} catch (Exception e) {
					return new Result(2, "Ошибка загрузки классифиактора " + classifierZipFile.getOriginalFilename());	
				}
			}
	}


    /**
     * Получает информацию о версии классификатора
     *
     * @param refName  имя классификатора
     * @param version  версия классификатора
     * @return объект Result
     */
    @Override
    public Result getClassifierVersionInfo(String refName, String version) {
        // getRefNsi returns an empty RefNsi when no archive of that version exists, so a null date
        // version means not found and sets status 404.
        Result result = null;
        try {
            RefNsi data = getRefNsi(refName, version);
            if (data.getDateVersion() == null) {
                setResponseStatus(404);
                log.error("Не найден классификатор " + refName + " версии " + version);
                result = new Result(1, "Не найден классификатор " + refName + " версии " + version);
            } else {
                result = new Result(0, "Информация из ЦО по классификатору " + refName + " версии " + version, data);
            }
        } catch (IOException | JAXBException | NumberFormatException e) {
            log.error("Ошибка получения информации о загруженном классификаторе", e);
            setResponseStatus(400);
            result = new Result(1, "Некорректные параметры в запросе информации по классификатору " + refName
                    + " версии " + version);
        }
        return result;
    }

    /**
     * Определяет тип файла классификатора и отдает его содержимое либо файл, извлеченный из архива
     *
     * @return содержимое файла классификатора или 404, если файл не найден
     */
    @Override
    public ResponseEntity<Object> getClassifierContentByVersion(String refName, String version, String fileName) {
        // An arj or zip extraction has the requested entry pulled into a second temp folder and
        // streamed; a plain file is streamed when fileName is null or equals its name ignoring
        // case. When the entry is not found, both temp folders are removed and 404 follows.
        try {
            Path arj = extractClassifierByVersion(refName, version);
            if (isArj(arj) || isZip(arj)) {
                Path tempDir = Files.createTempDirectory("delta_");
                Path targetFile = Files.createTempFile(tempDir, "delta_", ".tmp");
                String arjName = isArj(arj) ? extractFromArjByName(arj, fileName, targetFile)
                                            : MyFileUtils.extractEntryFromZip(arj, targetFile, fileName);
                if (arjName != null) {
                    Path result = Files.move(targetFile, Path.of(targetFile.toFile().getParent(), arjName),
                                                                      StandardCopyOption.REPLACE_EXISTING);
                    return MyFileUtils.getBodyFileAndDeleteParentDir(result.toFile());
                } else {
                    if (fileName == null) {
                        log.error("Файлов в классификаторе " + refName + ", " + version + " более одного");
                    } else {
                        log.error("Файл " + fileName + " не найден в классификаторе " + refName + ", " + version);
                    }
                }
                FileUtils.deleteDirectory(tempDir.toFile());
                FileUtils.deleteDirectory(arj.getParent().toFile());
            } else {
                // файл не является архивом - отдаем его как есть
                if (fileName == null || arj.getFileName().toString().equalsIgnoreCase(fileName)) {
                    return MyFileUtils.getBodyFileAndDeleteParentDir(arj.toFile());
                }
            }
        } catch (IOException e) {
            log.error("Ошибка распаковки обновления классификатора: " + refName + ", " + version, e);
        }
        return ResponseEntity.notFound().build();
    }

    /**
     * Извлекает информацию по классификатору из загруженного пакета обновления
     *
     * @param refName имя классификатора
     * @param version версия классификатора
     * @return информация о классификаторе
     */
    private RefNsi getRefNsi(String refName, String version) throws IOException, JAXBException, NumberFormatException {
        // Globs <refName>_<yyyyMMdd>.* in the classifier folder, for version 01.01.1900
        // <refName>_19000101.*, and reads nsi-info and the download date from the first hit only.
        // No hit returns the blank RefNsi created here.
        RefNsi ref = new RefNsi();
        Integer suffix = transformDateVersionToInt(version, 0);
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(downloadedClassifierUpdateXmlFile.getParent()),
                refName + "_" + suffix + ".*")) {
            for (Path entry : dir) {   //обрабатывается только первый найденный файл
                Path tempXml = Files.createTempFile("delta_", ".tmp");
                String nameXml = extractSingleEntryByExt(entry, tempXml, metaInfoList);
                if (nameXml != null) {
                    ref = deserializeUpdateInfo(tempXml.toFile(), RefNsi.class);
                }
                setDownloadDate(ref, entry);
                tempXml.toFile().delete();
                break;
            }
        }
        return ref;
    }

    /**
     * Формирует zip-пакет обновления классификатора из одиночного xml-файла:
     * - файл классификатора переименовывается, к имени добавляется дата версии
     * - тег ContentNsi содержит один тег RefFile с именем этого файла
     * - в zip-пакет добавляются nsi-info.xml и файл классификатора
     * - zip-пакет после формирования перемещается в каталог загруженного обновления классификаторов
     * @param refBodyFile путь к файлу классификатора
     * @param nsiInfo      информация о классификаторе
     * @return путь к zip-пакету
     */
    private Path buildNsiUpdatePack1(Path refBodyFile, RefNsi nsiInfo) throws JAXBException, IOException {
        // The body is renamed within its own folder, so the caller's file no longer exists under
        // its old name afterwards.
        String dateVersionInt = String.valueOf(transformDateVersionToInt(nsiInfo.getDateVersion(), 19000101));
        refBodyFile = Files.move(refBodyFile, Path.of(refBodyFile.getParent().toString(),
                        nsiInfo.getRefName() + "_" + dateVersionInt + ".xml"), StandardCopyOption.REPLACE_EXISTING);
        Path tempDir = Files.createTempDirectory("delta_");

        Path nsiInfoPath = Path.of(tempDir.toAbsolutePath().toString(), "nsi-info.xml");
        ContentNsi contentNsi = new ContentNsi();
        RefFile file = new RefFile();
        file.setFile(refBodyFile.getFileName().toString());
        contentNsi.setRefFile(List.of(file));
        nsiInfo.setContentNsi(contentNsi);
        // Status is cleared so it is not written into nsi-info.xml; the caller's RefNsi is changed
        // as well.
        nsiInfo.setStatus(null);
        serializeToXml(nsiInfoPath.toFile(), nsiInfo);

        Path targetPath = Path.of(tempDir.toAbsolutePath().toString(), nsiInfo.getRefName() + "_" + dateVersionInt + ".zip");
        // nsi-info.xml and the body are zipped side by side, and the zip replaces any pack with
        // the same name in the classifier folder.
        MyFileUtils.zipPathList(targetPath, new Path[]{nsiInfoPath, refBodyFile});
        Path result = Files.move(targetPath,
                Path.of(downloadedClassifierUpdateXmlFile.toPath().getParent().toAbsolutePath().toString(),
                        targetPath.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        FileUtils.deleteDirectory(tempDir.toFile());
        return result;
    }

    /**
     * Формирует zip-пакет обновления классификатора:
     * - для zip-файла тег ContentNsi содержит столько тегов RefFile, сколько файлов в zip
     * - одиночный xml-классификатор переименовывается, к имени добавляется дата версии
     * - в zip-пакет добавляются nsi-info.xml и файл классификатора
     * - zip-пакет после формирования перемещается в каталог загруженного обновления классификаторов
     * @param refBodyFile путь к файлу классификатора
     * @param nsiInfo      информация о классификаторе
     * @return путь к zip-пакету
     */
    private Path buildNsiUpdatePack(Path refBodyFile, RefNsi nsiInfo) throws JAXBException, IOException {
        // Unlike buildNsiUpdatePack1, a zip body keeps its own name and each of its entries
        // becomes a RefFile holding only a file name. The pack is named <refName>_<yyyyMMdd>.zip,
        // using 19000101 when the date is null, and the RefNsi passed in loses its status and
        // gains the content list.
        Path tempDir = Files.createTempDirectory("delta_");
        Path nsiInfoPath = Path.of(tempDir.toAbsolutePath().toString(), "nsi-info.xml");
        ContentNsi contentNsi = new ContentNsi();
        if (refBodyFile.getFileName().toString().endsWith(".zip")) {
            List<String> contentFileNameList = MyFileUtils.getFileListFromZip(refBodyFile);
            contentNsi.setRefFile(contentFileNameList.stream()
                    .map(s -> new RefFile(null, s)).collect(Collectors.toList()));
        } else {
            RefFile file = new RefFile();
            String dateVersionInt = String.valueOf(transformDateVersionToInt(nsiInfo.getDateVersion(), 19000101));
            refBodyFile = Files.move(refBodyFile, Path.of(refBodyFile.getParent().toString(),
                    nsiInfo.getRefName() + "_" + dateVersionInt + ".xml"), StandardCopyOption.REPLACE_EXISTING);
            file.setFile(refBodyFile.getFileName().toString());
            contentNsi.setRefFile(List.of(file));
        }
        nsiInfo.setContentNsi(contentNsi);
        nsiInfo.setStatus(null);
        serializeToXml(nsiInfoPath.toFile(), nsiInfo);
        Path targetPath = Path.of(tempDir.toAbsolutePath().toString(),
                nsiInfo.getRefName() + "_" + transformDateVersionToInt(nsiInfo.getDateVersion(), 19000101) + ".zip");
        MyFileUtils.zipPathList(targetPath, new Path[]{nsiInfoPath, refBodyFile});
        Path result = Files.move(targetPath,
                Path.of(downloadedClassifierUpdateXmlFile.toPath().getParent().toAbsolutePath().toString(),
                        targetPath.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        FileUtils.deleteDirectory(tempDir.toFile());
        return result;
    }

    /*
    замена / на . в дате валютных курсов
     */
    private static String convertDailyRefDateToVersion(String refDate) {
        // "01/01/1900" becomes "01.01.1900", the form transformDateVersionToInt reads.
        return refDate.replace('/', '.');
    }

    /**
     * Скачивает ежедневный классификатор (курсы валют, курсы драгметаллов, КГРКО, БИК) и формирует из него
     * пакет обновления. Для драгметаллов, КГРКО и БИК при неудаче пробуются до 30 предыдущих дат.
     * @param refName имя классификатора
     * @param date дата
     * @return путь к пакету обновления или null
     */
    @Override
    public Path downloadDailyRef(String refName, LocalDate date) {
        // Works on the shared RefNsi from classifierMap, so the date version found here stays on
        // that entry. CURCOURS tries only the given date; METCOURS, KGR and BIK step back one day
        // per attempt, up to 30 attempts. For METCOURS a download or parse error ends all attempts
        // and returns null, while KGR and BIK log it and try the previous day; a refName with no
        // case returns null.
        Path resultPath = null;
        try {
            Path xmlTempDir = Files.createTempDirectory("delta_");
            Path targetXml = Path.of(xmlTempDir.toAbsolutePath().toString(), refName + ".xml");
            RefNsi refNsi = classifierMap.get(refName);
            LocalDate metDate = date;
            int tryCount = 0;
            switch (refName.toUpperCase()) {
                case "CURCOURS":
                    downloadFile(CurrencyRefDto.getLink(date), targetXml);
                    CurrencyRefDto curRefDto = deserializeXml(targetXml, CurrencyRefDto.class);
                    if (curRefDto.getDate() != null) {
                        refNsi.setDateVersion(convertDailyRefDateToVersion(curRefDto.getDate()));
                        refNsi.setDateStart(refNsi.getDateVersion());
                        resultPath = buildNsiUpdatePack(targetXml, refNsi);
                        sendToSocket("nsi", "refresh");
                    }
                    break;
                case "METCOURS":
                    while (true) {
                        if (tryCount >= 30) break;
                        downloadFile(PreciousMetalRefDto.getLink(metDate), targetXml);
                        PreciousMetalRefDto metRefDto = deserializeXml(targetXml, PreciousMetalRefDto.class);
                        // A response counts only with a to-date and at least one item; the first
                        // item's date becomes the version.
                        if (metRefDto.getToDate() != null && metRefDto.getItems() != null && metRefDto.getItems().size() > 0) {
                            refNsi.setDateVersion(((MetalRefItemDto) metRefDto.getItems().get(0)).getDate());
                            refNsi.setDateStart(refNsi.getDateVersion());
                            resultPath = buildNsiUpdatePack(targetXml, refNsi);
                            sendToSocket("nsi", "refresh");
                            break;
                        }
                        metDate = metDate.minusDays(1);
                        ++tryCount;
                    }
                    break;
                case "KGR":
                    while (true) {
                        if (tryCount >= 30) break;
                        String link = KGRKORefDto.getLink(metDate);
                        String fileName = link.substring(link.lastIndexOf('/'));
                        Path targetKGRKO = Path.of(xmlTempDir.toAbsolutePath().toString(), fileName);
                        try {
                            refNsi.setDateVersion(metDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
                            downloadFile(KGRKORefDto.getLink(metDate), targetKGRKO);
                            // For KGR and BIK success is judged by the downloaded file existing;
                            // the date version is set before the download so the error log names
                            // the tried date.
                            if (targetKGRKO != null && targetKGRKO.toFile().exists()) {
                                refNsi.setDateStart(refNsi.getDateVersion());
                                resultPath = buildNsiUpdatePack(targetKGRKO, refNsi);
                                sendToSocket("nsi", "refresh");
                                break;
                            }
                        } catch (Exception e) {
                            log.error("Классификатор КГРКО не загружен за дату {}", refNsi.getDateVersion(), e);
                        }
                        metDate = metDate.minusDays(1);
                        ++tryCount;
                    }
                    break;
                case "BIK":
                    while (true) {
                        if (tryCount >= 30) break;
                        String link = BIKRefDto.getLink(metDate);
                        String fileName = link.substring(link.lastIndexOf('/'));
                        Path targetBIK = Path.of(xmlTempDir.toAbsolutePath().toString(), fileName);
                        try {
                            refNsi.setDateVersion(metDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
                            downloadFile(BIKRefDto.getLink(metDate), targetBIK);
                            if (targetBIK != null && targetBIK.toFile().exists()) {
                                refNsi.setDateStart(refNsi.getDateVersion());
                                resultPath = buildNsiUpdatePack(targetBIK, refNsi);
                                sendToSocket("nsi", "refresh");
                                break;
                            }
                        } catch (Exception e) {
                            log.error("Классификатор БИК не загружен за дату {}", refNsi.getDateVersion(), e);
                        }
                        metDate = metDate.minusDays(1);
                        ++tryCount;
                    }
                    break;
            }
            FileUtils.deleteDirectory(xmlTempDir.toFile());
        } catch (IOException | URISyntaxException | JAXBException e) {
            log.error("Ошибка загрузки ежедневного справочника", e);
            resultPath = null;
        }
        return resultPath;
    }


    /**
     * Sets the status of the current request's response, so it works only on a thread with a bound
     * request; RequestContextHolder has no attributes elsewhere.
     */
    private void setResponseStatus(int status) {
        HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
        if (response != null) response.setStatus(status);
    }


    /**
     * Распаковка полученного ZIP-архива и записи в промежуточную папку плагинов
     *
     * @param pluginZIP загруженный ZIP-архив
     * @return Результат загрузки
     */
    private Result uploadPluginManually(MultipartFile pluginZIP) throws IOException {
        // Unpacks an uploaded archive in a temp folder and decides by its descriptor: info.xml
        // means a plugin package, metadata-info.xml a metadata package, and neither gives code 1.
        // The package goes to the plugin's download folder or its metadata subfolder and is
        // registered in the matching manual-upload map, where buildPluginIssuesDto picks it up.
        Result result = new Result(0, "Компонент успешно загружен");
        String uploadedFileName = uploadedFileName(pluginZIP);
        Path extractDir = Files.createTempDirectory("delta_");
        Path infoPath = Path.of(extractDir.toAbsolutePath().toString(), "info.xml");
        Path inputPluginFile = Path.of(extractDir.toAbsolutePath().toString(), uploadedFileName);
        pluginZIP.transferTo(inputPluginFile);
        try {
            String pluginUpdateFileName = extractFileRecursive(inputPluginFile, "info.xml", extractDir);
            if (infoPath.toFile().exists()) { // Это файл расширения
                Plugin plugin = deserializeXml(infoPath, Plugin.class);
                Path downloadDir = Path.of(config.getUniclientDownloadPath(), plugin.getName());
                if (downloadDir.toFile().mkdirs()) {
                    log.debug("Создан каталог для загрузки обновления ", downloadDir.toString());
                }
                // A non-empty name returned by extractFileRecursive is extracted into the download
                // folder and the upload itself is kept in .cache; with an empty name the upload is
                // moved straight into the download folder.
                if (!pluginUpdateFileName.equals("")) {
                    extractFileRecursive(inputPluginFile, pluginUpdateFileName, Path.of(downloadDir.toAbsolutePath().toString()));
                    Path targetDir = Path.of(downloadDir.toAbsolutePath().toString(), ".cache");
                    if (targetDir.toFile().mkdirs()) {
                        log.debug("Создан каталог для кэша пакета расширения", targetDir.toString());
                    }
                    Files.move(inputPluginFile,
                            Path.of(targetDir.toAbsolutePath().toString(), uploadedFileName),
                            StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.move(inputPluginFile, Path.of(downloadDir.toAbsolutePath().toString(), uploadedFileName), StandardCopyOption.REPLACE_EXISTING);
                }
                manuallyUploadedPluginMap.put(getPluginNameVersion(plugin), plugin);
                result.setMessage(result.getMessage() + ": " + plugin.getNameRus() + ", " + plugin.getVersion());
                result.setData(plugin);
            } else { // Проверяем metadata-info.xml
                log.info("В загруженном архиве не найден файл info.xml, ищем metadata-info.xml");
                infoPath = Path.of(extractDir.toAbsolutePath().toString(), "metadata-info.xml");
                String metadataUpdateFileName = extractFileRecursive(inputPluginFile, "metadata-info.xml", extractDir);
                if (infoPath.toFile().exists()) { // Это файл пакета метаданных
                    Metadata metadata = deserializeXml(infoPath, Metadata.class);
                    Path downloadDir = Path.of(config.getUniclientDownloadPath(), metadata.getPluginName(), "metadata");
                    if (downloadDir.toFile().mkdirs()) {
                        log.debug("Создан каталог для загрузки метаданных", downloadDir.toString());
                    }
                    extractFileRecursive(inputPluginFile, metadataUpdateFileName, Path.of(downloadDir.toAbsolutePath().toString()));
                    if (!metadataUpdateFileName.equals("")) {
                        extractFileRecursive(inputPluginFile, metadataUpdateFileName, Path.of(downloadDir.toAbsolutePath().toString()));
                        Path targetDir = Path.of(downloadDir.toAbsolutePath().toString(), ".cache");
                        if (targetDir.toFile().mkdirs()) {
                            log.debug("Создан каталог для кэша пакета метаданных", targetDir.toString());
                        }
                        Files.move(inputPluginFile, Path.of(targetDir.toAbsolutePath().toString(), uploadedFileName),
                                StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.move(inputPluginFile, Path.of(downloadDir.toAbsolutePath().toString(), uploadedFileName),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                    manuallyUploadedPluginMetadataMap.put(getPluginMetadataVersion(metadata), metadata);
                    result.setMessage(result.getMessage() + ": " + metadata.getNameRus() + ", " + metadata.getVersion());
                    result.setData(metadata);
                } else {
                    log.info("Загруженный архив {} не содержит ни расширение, ни метаданные", pluginZIP.getOriginalFilename());
                    result = new Result(1, "Загруженный архив " + pluginZIP.getOriginalFilename() +
                            " не содержит компонентов для установки");
                }
            }
        } catch (Exception e) {
            result = new Result(1, "Ошибка обработки загруженного архива " + e.getLocalizedMessage());
            log.error("Ошибка извлечения информации о компоненте", e);
        } finally {
            // Files.deleteIfExists removes a directory only when it is empty and throws otherwise;
            // the moved upload no longer exists here, so its delete does nothing.
            Files.deleteIfExists(inputPluginFile);
            Files.deleteIfExists(infoPath);
            Files.deleteIfExists(extractDir);
        }
        return result;
    }

    /**
     * Keeps only the last segment of the client-supplied name after cleanPath, so a/b/../c.zip
     * becomes c.zip; an empty name, "." or ".." throws IOException.
     */
    private static String uploadedFileName(MultipartFile file) throws IOException {
        String original = file.getOriginalFilename();
        String name = original == null ? null : StringUtils.getFilename(StringUtils.cleanPath(original));
        if (!StringUtils.hasText(name) || name.equals(".") || name.equals("..")) {
            throw new IOException("Недопустимое имя файла: " + original);
        }
        return name;
    }

    /**
     * Turns I/O errors of the manual upload into code 1 carrying the exception's message.
     */
    @Override
    public Result uploadComponent(MultipartFile pluginZIP) {
        try {
            return uploadPluginManually(pluginZIP);
        } catch (IOException e) {
            log.error("Ошибка загрузки " + pluginZIP.getOriginalFilename(), e);
            return new Result(1, "Ошибка загрузки " + pluginZIP.getOriginalFilename() + " " + e.getLocalizedMessage());
        }
    }

    /**
     * Walks the update path following links and returns the first entry whose name minus its last
     * four characters starts the requested archive name. With no match it returns the relative
     * path "null", which the caller tests for existence, and null on a read error.
     */
    private Path getShellUpdate(String archive) {
        try (Stream<Path> pathStream = Files.walk(Path.of(config.getUniclientUpdatePath()), Integer.MAX_VALUE, FileVisitOption.FOLLOW_LINKS)) {
            return pathStream.filter(p -> {
                String fn = p.getFileName().toString();
                fn = fn.substring(0, fn.length() - ".zip".length());
                return archive.startsWith(fn);
            })
                    .findFirst().orElse(Path.of("null"));
        } catch (IOException e) {
            log.error("Ошибка чтения каталога с обновлениями Оболочки", e);
            return null;
        }
    }

    /**
     * Readme text comes from the shell archive when pluginName is shell, otherwise from the
     * plugin's download folder; when that path is missing, the metadata subfolder is tried. Errors
     * leave the data empty while the code stays 0.
     */
    @Override
    public Result getReadmeContent(String archive, String pluginName, String component) {
        Result result = new Result(0, "README.md", "");
        Path path = pluginName.equals("shell")
                ?
                getShellUpdate(archive)
                :
                Path.of(config.getUniclientDownloadPath(), pluginName, archive);
        Path metaPath = Path.of(config.getUniclientDownloadPath(), pluginName, "metadata", archive);
        if (path == null || !path.toFile().exists()) {
            path = metaPath;
        }
        if (path.toFile().exists()) try {
            result.setData(extractReadmeFromZip(path));
        } catch (Exception e) {
            log.error("Ошибка получения REDAME.md из {}", path.toString(), e);
        }
        return result;
    }

    /**
     * Publishes a JSON notice on the websocket, for example {"topic":"system/update_center",
     * "data":{"component":"nsi", "command":"refresh"}}.
     */
    private void sendToSocket(String component, String command) {
        String message = String.format("{\"topic\":\"%s\", \"data\":{\"component\":\"%s\", \"command\":\"%s\"}}",
                "system/update_center", component, command);
        socket.sendMessage(message);
    }

    /**
     * Runs the upload parked by uploadClassifier for this target path. It is removed before
     * running, so each confirmation works once; an unknown path or an exception from the callable
     * ends in code 1.
     */
    @Override
    public Result ovewriteRef(String targetPath) {
        if (targetPath != null) {
            Callable<Result> callable = overwriteRefMap.get(targetPath);
            if (callable != null) {
                try {
                    overwriteRefMap.remove(targetPath);
                    return callable.call();
                } catch (Exception e) {
                    log.error("Ошибка перезаписи классификатора {}", targetPath, e);
                }
            }
        }
        return new Result(1, "Отсутствует целевой путь для перезаписи классификатора " + targetPath);
    }

    /**
     * Keeps one message record per component, keyed update.mailmsg.<component>.<md5 of text>,
     * reusing the first record found. New text is written only when that record is already
     * inactive and has a different key, and it is then marked active again, so an unsent message
     * is not overwritten and a repeated text is not mailed twice.
     */
    private void registerUpdateMessage(String componentName, String message) {
        try {
            String md5 = getMd5Checksum(message);
            String key = "update.mailmsg." + componentName + "." + md5;
            List<KeyValue> kvList = keyValue.selectByKeyPrefix("update.mailmsg." + componentName + ".");
            KeyValue kv = null;
            if (kvList.isEmpty()) {
                kv = new KeyValue();
            } else {
                kv = kvList.get(0);
                if (kv.isActive() || kv.getKey().equals(key)) {
                    return;
                }
            }
            kv.setKey(key);
            kv.setStringVal(message);
            kv.setFlActive((byte) 1);
            keyValue.save(kv);
        } catch (NoSuchAlgorithmException e) {
            log.error("Невозможно зарегистрировать сообщение об обновлении", e);
        }
    }

    /**
     * Sends one mail with all active messages when recipients are set; the setting is split on
     * runs of semicolons, trimmed, and blank parts dropped. Each message is marked inactive and
     * saved before sending, so a failed send does not resend them, while with no usable address
     * nothing is marked.
     */
    private synchronized void sendMailUpdateInfoMessage() {
        String addr = appSettingsService.getMailUpdateInfoRecipients();
        if (StringUtils.hasText(addr)) {
            List<KeyValue> kvList = keyValue.selectActiveByKeyPrefix("update.mailmsg.");
            String[] addrList = Arrays.stream(addr.split(";+")).map(String::trim).filter(StringUtils::hasText)
                    .collect(Collectors.toList()).toArray(new String[0]);
            if (addrList.length > 0) {
                StringBuilder text = new StringBuilder();
                kvList.forEach(kv -> {
                    text.append(kv.getStringVal() + "<br>");
                    kv.setFlActive((byte) 0);
                    keyValue.save(kv);
                });
                if (text.length() > 0) {
                    String message = String.format("<html>" +
                                    "Найдены обновления ПП \"Дельта\": <br>%s <br>Время проверки: %s <br> </html>",
                            text.toString(), defaultTimeFormat.format(new Date()));
                    notification.sendMail(addrList, "Обновления ПП \"Дельта\"", message);
                }
            } else {
                log.info("Нет адресов для отправки уведомлений об обновлениях: " + addr);
            }
        }
    }

    /**
     * Lists the downloaded metadata packages of one plugin together with their paths in its
     * metadata folder; an unknown plugin, or one without metadata, gives an empty list.
     */
    @Override
    public Result metadataFileList(String pluginName) {
        List<PluginIssuesDto> list = buildPluginIssuesDto();
        List<MetadataDirDto> metadataDirDtoList =
                list.stream()
                        .filter(pi -> pluginName.equals(pi.getPluginName()) && pi.getMetadataList() != null)
                        .findAny()
                        .map(pi -> pi.getMetadataList().stream()
                                .filter(m -> m.isDownload())
                                .map(m -> {
                                    return new MetadataDirDto(Path.of(config.getUniclientDownloadPath(), pluginName, "metadata", m.getArchive()), m);
                                })
                                .collect(Collectors.toList()))
                        .orElse(new ArrayList<>());
        return new Result(0,"найдены пакеты метаданных для расширения " + pluginName, metadataDirDtoList);
    }
}
