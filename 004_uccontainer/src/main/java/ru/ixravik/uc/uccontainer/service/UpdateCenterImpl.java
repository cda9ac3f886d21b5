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

	public static final Map<String, Plugin> manuallyUploadedPluginMap = new HashMap<>();
	public static final Map<String, Metadata> manuallyUploadedPluginMetadataMap = new HashMap<>();
	public static final Map<String, String> archivesMap = new HashMap<>();
	public static final Map<String, Callable<Result>> overwriteRefMap = new HashMap<>();

	private volatile PathsXml updateCenterMetadata;

	private volatile File downloadedUpdateXmlFile;

	private volatile File downloadedShellUpdateXmlFile;

	private volatile List<File> downloadedPluginUpdateXmlFileList;
	private volatile Map<String, PluginPathXml> pluginPathMap = new HashMap<>();
	private volatile Map<String, PluginIssues> pluginIssuesMap = new HashMap<>();
	private volatile Set<String> badLinkSet = new HashSet<>();

	private volatile File downloadedClassifierUpdateXmlFile;
	private volatile Map<String, RefNsi> classifierMap = new HashMap<>();

	/**
	 * Keeps only the first word of the OS name, so "Windows 10" becomes "Windows".
	 */
	private static String OS_NAME = SystemUtils.OS_NAME.split(" ")[0];

	@Autowired
	private ThreadPoolTaskScheduler scheduler;

	/**
	 * For example, prefix "a", name "b" and suffix "xml" give "a_b.xml".
	 */
	private String buildCacheName(String prefix, String name, String suffix) {
		return prefix + "_" + name + "." + suffix;
	}

	/**
	 * A null sourceUrl falls back to the configured update URL. Null or empty path segments are
	 * skipped, and each kept segment gets a trailing slash. For example, base "B" with paths "p1",
	 * null and "p2/" plus file "f" gives "B/p1/p2/f". With no URL configured, the result starts
	 * with "/".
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
		// The readme sits next to the archive under the full archive name, so "x.zip" looks for
		// "x.zip.README.md".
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
	 * Returns "" when no URL is set; otherwise the trimmed URL always ends with "/".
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

	private File getUpdateInfoFile() {
		return Path.of(config.getUniclientDownloadPath(), "update.xml").toFile();
	}

	private File getShellUpdateMetadataFile(PathsXml updateXml) {
		DeltaPath deltaUpdateXml = updateXml.getDeltaPath();
		return Path.of(config.getUniclientDownloadPath(), deltaUpdateXml.getPath(), deltaUpdateXml.getUpdateFile())
				.toFile();
	}

	/**
	 * The local copy goes to the download path, then the plugin name, then the update file name.
	 */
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

	private File downloadUpdateCenterMetadata() throws IOException, URISyntaxException {
		String urlString = buildFileUrl("update.xml", null);
		File targetFile = getUpdateInfoFile();
		downloadFile(urlString, targetFile);
		return targetFile;
	}

	private File downloadUpdateCenterShellMetadata(PathsXml updateXml) throws IOException, URISyntaxException {
		String urlString = buildFileUrl(updateXml.getDeltaPath().getUpdateFile(), null,
				updateXml.getDeltaPath().getPathUpdate());
		File targetFile = getShellUpdateMetadataFile(updateXml);
		downloadFile(urlString, targetFile);
		return targetFile;
	}

	private List<File> downloadUpdateCenterPluginMetadata(PathsXml updateXml)
			throws IOException, URISyntaxException, JAXBException {
		// This must run before the loop, because it replaces pluginPathMap, which the loop
		// iterates.
		List<File> result = getPluginUpdateMetadataList(updateXml);
		// The map is replaced before any download. If one plugin fails, the exception propagates
		// and the map keeps only the plugins read before it.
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
		// The whole map is swapped in at once. With duplicate plugin names, the last entry wins in
		// the map, while the returned list keeps a file for each entry.
		pluginPathMap = pathMap;
		return result;
	}

	private File downloadUpdateCenterClassifierMetadata(PathsXml updateXml) throws IOException, URISyntaxException {
		String urlString = buildFileUrl(updateXml.getUpdateNsi().getUpdateFile(), null,
				updateXml.getUpdateNsi().getNsiPath());
		File targetFile = getClassifierUpdateMetadataFile(updateXml);
		downloadFile(urlString, targetFile);
		return targetFile;
	}

	/**
	 * A new JAXB context is built on every call.
	 */
	private <T> T deserializeUpdateInfo(File xmlFile, Class<T> infoClass) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(infoClass);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		return (T) unmarshaller.unmarshal(xmlFile);
	}

	private <T> T deserializeXml(Path xmlFile, Class<T> infoClass) throws JAXBException {
		return deserializeUpdateInfo(xmlFile.toFile(), infoClass);
	}

	private void serializeToXml(File xmlFile, Object object) throws JAXBException, IOException {
		JAXBContext context = JAXBContext.newInstance(object.getClass());
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(object, xmlFile);
	}

	/**
	 * Runs once the application is ready. The host is updated before the default paths are
	 * initialised.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void init() throws InterruptedException, ExecutionException, TimeoutException {
		DailyRefs.updateHost(appSettingsService.getCbrRuHost());
		initDefaultPath();
	}

	private void updateShell() {
		// Only metadata read errors are caught here.
		log.info("Выполняется проверка наличия новых версий оболочки...");
		try {
			IssuesDto issues = buildShellIssuesDto();
			// Only an exact match with the running project version is dropped, so an older listed
			// version still counts as a candidate.
			List<Update> updateList = issues.getUpdates().stream()
					.filter(u -> !config.getProjectVersion().equals(u.getVersion())).collect(Collectors.toList());
			long downloadCount = updateList.stream().filter(u -> u.isDownload()).count();
			// Any already-downloaded candidate stops a new download, even when a newer version is
			// listed. An empty list means only the running version is offered.
			if (downloadCount > 0 || updateList.size() == 0) {
				log.info("Уже загружено обновление для установки или установлена актуальная версия оболочки");
				// A restart task is created only when autorestart is enabled and no restart task
				// exists yet.
				if (downloadCount > 0 && !appService.isRestartTask() && appSettingsService.isUsedAutorestart()) {
					Update update = updateList.get(updateList.size() - 1);
					// Every file in the update folder whose lowercased name starts with
					// "delta_update" and ends with the chosen version plus ".zip" gets its own
					// restart task.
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
			// The last element of the list is taken as the update to fetch, so this relies on the
			// order the list arrives in.
			Update update = updateList.get(updateList.size() - 1);
			log.info("Автоматическая загрузка обновления оболочки: " + update.getArchive());
			downloadShellUpdate(update.getArchive(), update.getMd5(), update.getChecksum());
			logger.log(ShellAction.SHL_UPD_SHL.id(),
					"Автоматически загружено обновление оболочки " + update.getArchive(), 3,
					true, DeltaSecurityConfig.LOCALHOST);
			// Tells connected clients to refresh the shell view after the download.
			sendToSocket("shell", "refresh");
		} catch (JAXBException e) {
			log.error("Ошибка чтения файлов метаданных обновления оболочки", e);
		}
	}

	private void updateClassifiers() {
		try {
			// If reading fails, the check below still runs on whatever classifierMap held before.
			initDefaultPath();
			buildClassifierUpdateListDto();
		} catch (JAXBException e) {
			log.error("Ошибка чтения метаданных об обновлениях классификаторов", e);
		}
		log.info("Выполняется проверка наличия новых версий классификаторов...");
		List<RefNsi> refList = classifierMap.values().stream().filter(ref -> ref.getStatus() == UPDATE_CLASSIFIER)
				.collect(Collectors.toList());
		if (refList.isEmpty()) {
			log.info("Обновление загруженных классификаторов не требуется");
			return;
		}
		refList.forEach(ref -> {
			// Refs with period "d" are fetched for today's date. All others are fetched as a
			// package. A failure on one ref is logged and the loop moves on to the next.
			if ("d".equals(ref.getPeriod())) {
				downloadDailyRef(ref.getRefName(), LocalDate.now());

			} else {
				try {
					downloadClassifierCZPOPackage(ref);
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

}
