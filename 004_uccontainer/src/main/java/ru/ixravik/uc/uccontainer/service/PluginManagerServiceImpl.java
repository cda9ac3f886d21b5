/*
 * Manages the full lifecycle of plugin packages for a Spring Boot shell. An uploaded zip is
 * unpacked into a temporary folder, checked, and remembered under an extract id in
 * extractedPluginFolders. Install copies the files, records the plugin in the database and
 * registry, and refreshes the routes file. Each plugin then runs as a separate OS process with its
 * settings passed through JAVA_TOOL_OPTIONS, and is stopped through its REST /stop endpoint.
 * Per-plugin state lives in PluginProcessInfo and each change is pushed over the web socket.
 * Scheduled ping tasks move plugins between states and finish deletions that deletePlugin queues
 * in deletedPluginList. Under OAuth2 a gateway process is also started and stopped.
 */
package ru.ixravik.uc.uccontainer.service;

import com.sun.jna.Platform;

import io.micrometer.core.instrument.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.SocketUtils;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig;
import ru.ixravik.uc.uccontainer.exception.FileExtensionNotSupportExeption;
import ru.ixravik.uc.uccontainer.exception.FileNameIsEmptyException;
import ru.ixravik.uc.uccontainer.exception.LoggerInstallActionException;
import ru.ixravik.uc.uccontainer.model.PluginProcessInfo;
import ru.ixravik.uc.uccontainer.model.db.DbParam;
import ru.ixravik.uc.uccontainer.model.dto.PluginPreloadDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaTokenDto;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.repo.DbParamRepo;
import ru.ixravik.uc.uccontainer.repo.PluginRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.SpringBootUtil;
import ru.ixravik.uc.uccontainer.utils.Version;
import ru.ixravik.uc.uccontainer.utils.XmlSerializer;
import ru.ixravik.uc.uccontainer.web.PluginClient;

/**
 * A Spring singleton, so the extract map, the ping cursor and the static deletion queue are shared
 * by every request thread and by the scheduler threads.
 */
@Service
public class PluginManagerServiceImpl implements PluginManagerService {

	/**
	 * Spring uses this constructor for the core collaborators. The socket, security and settings
	 * beans are field-injected afterwards, so they must not be used from here.
	 */
	@Autowired
	public PluginManagerServiceImpl(ConfigProperties configProperties,
									PluginsRegister pluginsRegister,
									ModelMapper modelMapper,
									PluginRepo pluginRepo,
									PluginClient pluginClient,
									LoggerAPIService loggerAPIService,
									DbParamRepo dbParam) {
		this.configProperties = configProperties;
		this.pluginsRegister = pluginsRegister;
		this.modelMapper = modelMapper;
		this.pluginRepo = pluginRepo;
		this.pluginClient = pluginClient;
		this.loggerAPIService = loggerAPIService;
		this.dbParam = dbParam;
	}

	@Override
	public Result pluginInfo(String id) {
		// The registry instance is enriched in place below, so the returned DTO reflects the icon,
		// state and ping message written onto it.
		Plugin plugin = pluginsRegister.findById(id);
		if (plugin != null) {
			setIconImageInBase64(plugin);
			setPluginState(plugin);
			// May block for up to about two seconds of retry sleeps when the plugin is ACTIVE and
			// not answering, and may change its state to RESOLVED.
			pingAndChangeState(plugin);
			plugin.setNeedDB(false);
			// needDB is reset first, so it ends up true only when the manifest requires a
			// database, the plugin has a database row, and no DbParam row exists for that row's
			// id.
			if (plugin.getDbRequired() != null && plugin.getDbRequired().booleanValue()) {
				ru.ixravik.uc.uccontainer.model.db.Plugin jpaPlugin = pluginRepo.findByPluginId(id);
				if (jpaPlugin != null) {
					Optional<DbParam> dbParamOpt = dbParamRepo.findById(jpaPlugin.getId());
					plugin.setNeedDB(dbParamOpt.isEmpty());
				}
			}
			log.info("Информация о расширении получена успешно: " + plugin.toString());
			// The message is the last ping response text stored on the plugin, so it can be stale
			// when the ping just failed.
			return new Result(0, plugin.getResponseMsg(), convertPluginToDto(plugin));
		}
		Result result = new Result(1, "Расширение с данным идентификатором не найдено: " + id, null);
		log.info(result.getMessage());
		return result;
	}

	@Override
	public Result getPluginsList() {
		List<Plugin> plugins = new ArrayList<>();
		List<Plugin> installedPlugins = pluginsRegister.getInstalledPlugins();
		log.info("Количество установленных расширений: " + installedPlugins.size());
		for(Plugin plugin : installedPlugins) {
			// A plugin is listed when the current user has it enabled, or when the caller is the
			// system user under OAuth2.
			if(securityService.isPluginEnabled(plugin.getId()) || securityService.isSystemUserInOauth2()) {
				plugins.add(plugin);
			}
		}
		log.info("Количество доступных расширений: " + plugins.size());
		// State and icon are filled only for the filtered plugins; unlike pluginInfo, no ping
		// happens here.
		for (Plugin plugin : plugins) {
			setIconImageInBase64(plugin);
			setPluginState(plugin);
		}
		return new Result(0, "", plugins);
	}

	@Override
	public Result getPluginsFromDb() {
		// Returns the raw database rows, not the manifest-based Plugin objects.
		List<ru.ixravik.uc.uccontainer.model.db.Plugin> plugins = pluginRepo.findAll();
		return new Result(0, "", plugins);
	}

	/*
	 * set icon image in Base64
	 */
	private void setIconImageInBase64(Plugin plugin) {
		// The icon field holds a file name relative to the plugin location on entry and is
		// overwritten with the image content, so a later call on the same instance builds its path
		// from that content instead of a file name.
		String path = plugin.getLocation() + File.separator + plugin.getIcon();
		String imageContent = ru.ixravik.uc.uccontainer.utils.MyFileUtils.getImageContent(Paths.get(path).toString());
		plugin.setIcon(imageContent);
	}
	
	/*
	 * set plugin state {Active, Installed ... } with PluginProcessInfo
	 */
	private static void setPluginState(Plugin plugin) {
		// Stores the enum constant's name, for example ACTIVE, as a string on the plugin.
		plugin.setState(PluginProcessInfo.getState(plugin.getId()).name());
	}
	
	@Override
	public void getPluginIcon(HttpServletResponse response, String id) {
		// Nothing is written to the response when the id is unknown or the icon file is missing,
		// so the caller gets an empty body with the default status.
		Plugin plugin = pluginsRegister.findById(id);
		if (plugin != null) {
			String filePath = plugin.getLocation() + File.separator + plugin.getIcon();
			File file = new File(filePath);
			if (file.exists()) {
				String contentType = "application/octet-stream";
				response.setContentType(contentType);
				OutputStream out = null;
				FileInputStream in = null;
				try {
					// Bytes are copied unchanged as octet-stream; the finally block covers a
					// failure while opening either stream, and the second close there is harmless.
					out = response.getOutputStream();
					in = new FileInputStream(file);
					IOUtils.copy(in, out);
					out.close();
					in.close();
				} 
				catch (IOException e) {
					log.error("Ошибка при выгрузке файла иконки расширения на фронт. Файл не найден", e);
				}
				finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
			}
		}
	}

	@Override
	public Result preloadPluginInfo(MultipartFile pluginZip) {

		// The cached plugin list is dropped before any check, even when the upload is rejected
		// later.
		UpdateCenterContext.resetPluginListCache();

		Plugin plugin = null;

		// The check action opened here is closed with endAction on each validation failure and on
		// success, so its log entry shows where the check stopped.
		long operId = loggerAPIService.beginAction(ShellAction.SHL_EXT_CHECK_PACKAGE.id(), ShellAction.getExtName(),
				configProperties.getProjectVersion());

		String tmpFolderName = "";
		Path tmpDirPath = null;

		try {
			// The folder gets the Delta prefix plus a random suffix; its file name becomes the
			// extract id that later calls use to find this package.
			tmpDirPath = Files.createTempDirectory(DELTA_PREFIX);
		} catch (IOException e1) {
			log.error("Ошибка создания временной папки", e1);
			return new Result(1, e1.getMessage());
		}

		String tmpDirName = tmpDirPath.getFileName().toString();

		PluginPreloadDto pluginDto;
		try {
			// Throws FileExtensionNotSupportExeption or FileNameIsEmptyException, both mapped to
			// messages in the catch blocks below.
			MyFileUtils.checkArchFile(pluginZip.getOriginalFilename());

			try {
				MyFileUtils.decompressFromMultipartFile(pluginZip, tmpDirPath.toAbsolutePath().toString(), true);
				// The folder is registered only after a successful unpack, so installPlugin can
				// find it; later rejections delete the folder but keep this map entry.
				extractedPluginFolders.put(tmpDirName, tmpDirPath);
			} catch (IOException e) {
				String eMsg = "Ошибка при распаковке расширения";
				loggerAPIService.endAction(operId, eMsg, ActionStates.ACTION_ERROR.Id());
				log.error("Файл " + pluginZip.getOriginalFilename()
						+ " не может быть распакован: " + e.getLocalizedMessage(), e);
				deleteTempDir(tmpDirPath);
				return new Result(1, eMsg);
			}

			// info.xml must sit at the archive root; a copy inside a subfolder does not count.
			if (!Files.exists(Path.of(tmpDirPath.toAbsolutePath().toString(), INFO_XML))) {
				deleteTempDir(tmpDirPath);
				loggerAPIService.endAction(operId, "Контроль комплектности расширения не пройден. "
						+ "Файл с технологической информацией " + INFO_XML + " не найден.",
						ActionStates.ACTION_ERROR.Id());
				return new Result(1, "Контроль комплектности расширения не пройден. "
						+ "Файл с технологической информацией " + INFO_XML + " не найден.");
			}

			loggerAPIService.logEvent(operId, getClass().getName(), "Проверка наличия файла info.xml.",
					EventStates.EXECUTED.Id());

			// Validation runs before unmarshalling, so the manifest is read only when it matches
			// the bundled schema.
			if (!validateInfoXml(tmpDirPath)) {
				deleteTempDir(tmpDirPath);
				loggerAPIService.endAction(operId, "В архиве расширения обнаружен не валидный файл " + INFO_XML,
						ActionStates.ACTION_ERROR.Id());
				return new Result(1, "В архиве расширения обнаружен не валидный файл " + INFO_XML);
			}

			loggerAPIService.logEvent(operId, getClass().getName(), "Проверка info.xml по схеме.",
					EventStates.EXECUTED.Id());

			plugin = unmarshallingPluginInfo(tmpDirPath);

			// Every file listed in the manifest's complects must exist relative to the unpacked
			// root.
			if (!complectCheck(plugin, tmpDirPath)) {
				deleteTempDir(tmpDirPath);
				loggerAPIService.endAction(operId, COMPLECT_NOT_VALID, ActionStates.ACTION_ERROR.Id());
				return new Result(1, COMPLECT_NOT_VALID);
			}

			loggerAPIService.logEvent(operId, getClass().getName(), "Проверка комплектности расширения.",
					EventStates.EXECUTED.Id());

			// The package's deltaVersion is the minimum shell version; the shell's project version
			// must be at least that.
			if (!appAndPluginCompatible(plugin.getDeltaVersion())) {
				deleteTempDir(tmpDirPath);
				loggerAPIService.endAction(operId,
						VERSIONS_NOT_COMPATIBLE + ". " + String.format(REQUIRED_SHELL_VERSION, plugin.getDeltaVersion()),
						ActionStates.ACTION_ERROR.Id());
				return new Result(
						1, VERSIONS_NOT_COMPATIBLE + "\r\n" + String.format(REQUIRED_SHELL_VERSION, plugin.getDeltaVersion()));
			}

			// The manifest OS is compared, case-insensitively, with the first word of os.name. For
			// example, "Windows 10" gives "Windows" and "Linux" stays "Linux". An empty or missing
			// os skips the check.
			if (!StringUtils.isEmpty(plugin.getOs())
					&& !plugin.getOs().equalsIgnoreCase(SystemUtils.OS_NAME.split(" ")[0])) {
				deleteTempDir(tmpDirPath);
				loggerAPIService.endAction(operId,
						OS_NOT_COMPATIBLE + " " + String.format(REQUIRED_OS, plugin.getOs()),
						ActionStates.ACTION_ERROR.Id());
				return new Result(1,
						OS_NOT_COMPATIBLE + "\r\n" + String.format(REQUIRED_OS, plugin.getOs()));
			}

			loggerAPIService.logEvent(operId, getClass().getName(),
					"Проверка совместимости Расширения с Оболочкой.", EventStates.EXECUTED.Id());

			// The icon is read from the unpacked folder, since the plugin is not installed yet.
			String path = Paths.get(tmpDirPath.toAbsolutePath().toString(), plugin.getIcon()).toString();
			String imageContent = MyFileUtils.getImageContent(path);
			plugin.setIcon(imageContent);
			pluginDto = convertPluginToDto(plugin);

		} catch (FileExtensionNotSupportExeption e) {
			log.error(UNSUPPORTED_EXTENSION, e);
			loggerAPIService.endAction(operId, UNSUPPORTED_EXTENSION, ActionStates.ACTION_ERROR.Id());
			deleteTempDir(tmpDirPath);
			return new Result(1, UNSUPPORTED_EXTENSION);
		} catch (FileNameIsEmptyException e) {
			log.error(FILE_NAME_IS_EMPTY, e);
			loggerAPIService.endAction(operId, FILE_NAME_IS_EMPTY, ActionStates.ACTION_ERROR.Id());
			deleteTempDir(tmpDirPath);
			return new Result(1, FILE_NAME_IS_EMPTY);
		} catch (NullPointerException e) {
			log.error(FILE_IS_EMPTY, e);
			loggerAPIService.endAction(operId, FILE_IS_EMPTY, ActionStates.ACTION_ERROR.Id());
			deleteTempDir(tmpDirPath);
			return new Result(1, FILE_IS_EMPTY);
		}

		loggerAPIService.endAction(operId, "Проверка целостности архива расширения прошла успешно: " + plugin,
				ActionStates.EXECUTED.Id());

		// The message slot carries the extract id, which the client passes to installPlugin or
		// cancelInstall.
		return new Result(0, tmpDirName, pluginDto);
	}

	/**
	 * Failures are only logged. The extractedPluginFolders entry is not removed here, so the id
	 * still resolves to a path that may no longer exist.
	 */
	private void deleteTempDir(Path tmpDirPath) {

		try {
			FileUtils.deleteDirectory(tmpDirPath.toFile());
		} catch (IOException e1) {
			log.error("Ошибка удаления временной папки", e1);
		}

	}

	/**
	 * Returns false when the bundled schema cannot be read, so a broken resource rejects every
	 * package.
	 */
	private boolean validateInfoXml(Path path) {

		InputStream xsdStream = null;
		try {
			xsdStream = new ClassPathResource("xsd/plugin_info.xsd").getInputStream();
			boolean valid = MyFileUtils.checkValidation2(Path.of(path.toAbsolutePath().toString(), INFO_XML).toString(), xsdStream);
			return valid;
		} catch (IOException e) {
			log.error("ошибка при чтении plugin_info.xsd", e);
			return false;
		}
	}

	/**
	 * Each call parses info.xml again, so installPlugin and installPluginApproved each work on a
	 * fresh Plugin rather than the one shown during preload.
	 */
	public Plugin unmarshallingPluginInfo(Path tmpDirPath) {
		XmlSerializer<Plugin> xmlSerializer = new XmlSerializer<>(Path.of(tmpDirPath.toAbsolutePath().toString(), INFO_XML).toFile(), Plugin.class);
		return xmlSerializer.read();
	}

	/**
	 * An empty list passes. A null list throws NullPointerException, which preloadPluginInfo
	 * reports as an empty file.
	 */
	public boolean complectCheck(Plugin plugin, Path tmpDirPath) {

		List<String> complects = plugin.getComplects();
		for (int i = 0; i < complects.size(); i++) {
			if (!Files.exists(Paths.get(tmpDirPath.toAbsolutePath().toString(), complects.get(i)))) {
				return false;
			}
		}
		return true;
	}

	private PluginPreloadDto convertPluginToDto(Plugin plugin) {
		return modelMapper.map(plugin, PluginPreloadDto.class);
	}

	/**
	 * The thread name set by installContinue is the only marker of a running install; the current
	 * thread is skipped so an install never blocks itself.
	 */
	private boolean checkInstallationAlreadyRunnable() {

		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith(UPDATE_THREAD_PREFIX) && t != Thread.currentThread()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Result codes: 0 for done or already installed, 1 for an unknown extract id or a downgrade
	 * needing confirmation, 2 for a busy plugin or a running install, and 3 for an IO error during
	 * a fresh install.
	 */
	@Override
	public Result installPlugin(String extractId) throws Exception {
		final Path tmpDirPath = extractedPluginFolders.get(extractId);
		if (tmpDirPath == null) {
			return new Result(1, "Не найдено расширение для установки");
		}
		Plugin plugin = unmarshallingPluginInfo(tmpDirPath);
		Plugin installedPlugin = pluginsRegister.findById(plugin.getId());
		if (installedPlugin != null) {
			// An existing plugin that is STARTING or STOPPING is refused before any action is
			// logged.
			if (!canBeInstalled(plugin.getId())) {
				return new Result(2, String.format(PLUGIN_BUSY, plugin.getNameRus()));
			}
			long operId = loggerAPIService.beginAction(ShellAction.SHL_UPD_PLUG.id(), ShellAction.getExtName(),
					configProperties.getProjectVersion());
			String installedVersion = installedPlugin.getVersion();
			// Same version: the temporary folder is removed and the call still returns code 0.
			if (Version.compare(installedVersion).eq(plugin.getVersion())) {
				deleteTempDir(tmpDirPath);
				loggerAPIService.logEvent(operId, SHELL, ALREADY_INSTALLED,
						EventStates.ACTION_ERROR.Id());
				loggerAPIService.endAction(operId, ALREADY_INSTALLED, ActionStates.ACTION_ERROR.Id());
				return new Result(0, ALREADY_INSTALLED);
			} else if (Version.compare(installedVersion).lt(plugin.getVersion())) {
				// The update action is closed with RUN state, and installPluginApproved then opens
				// its own install action.
				loggerAPIService.endAction(operId, ShellAction.SHL_INST_PLUG.toString(), ActionStates.RUN.Id());
				return installPluginApproved(extractId);
			} else if (Version.compare(installedVersion).gt(plugin.getVersion())) {
				// This branch keeps the temporary folder and extract id, so a confirmed restore
				// can call installPluginApproved with the same id.
				return new Result(1,
						String.format("Вы действительно хотите восстановить %s? Текущая версия %s, новая версия %s.",
								plugin.getName(), installedVersion, plugin.getVersion()));
			}
			// Reached only when none of the eq, lt and gt checks matched.
			return new Result(0, SUCCESSFULLY_INSTALLED);
		}
		// The path for a plugin not yet in the registry, which needs no removal of an old version.
		long operId = loggerAPIService.beginAction(ShellAction.SHL_INST_PLUG.id(), ShellAction.getExtName(),
				configProperties.getProjectVersion());
		try {
			if (checkInstallationAlreadyRunnable()) {
				String msg = "Установка расширения уже выполняется";
				log.error(msg);
				loggerAPIService.logEvent(operId, SHELL, msg, EventStates.EXECUTED.Id());
				loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
				return new Result(2, msg);
			} else {
				// installContinue renames the thread, so a concurrent call's
				// checkInstallationAlreadyRunnable sees this install until it finishes.
				installContinue(tmpDirPath, plugin);
				// загрузим настройки логирования расширения в таблицу логов
				if (plugin.getLoggerActionInfoList() != null && !plugin.getLoggerActionInfoList().isEmpty()) {
					loggerAPIService.installActions(plugin.getName().toUpperCase(), plugin.getLoggerActionInfoList());
				}
			}
		} catch (IOException e) {
			// Only IOException is mapped to code 3; LoggerInstallActionException escapes through
			// the throws clause without ending the action.
			log.error("Ошибка установки расширения " + plugin.getName(), e);
			return new Result(3,
					PLUGIN_INSTALL_ERROR + ": " + plugin.getNameRus() + "\r\n" + e.getMessage());
		}
		// Recommended parameters are stored only after the files, registry and database entries
		// succeeded.
		appSettingsService.setPluginRecomParameters(plugin.getName(), plugin.getRecomParameters());
		loggerAPIService.logEvent(operId, SHELL, "Выполняется установка расширения.",
				EventStates.EXECUTED.Id());
		loggerAPIService.endAction(operId, SUCCESSFULLY_INSTALLED
				+ ": " + plugin.getNameRus() + ", " + plugin.getVersion(), ActionStates.EXECUTED.Id(), true);
		return new Result(0, SUCCESSFULLY_INSTALLED);
	}

	/**
	 * The cmd string is built only for logging; the ProcessBuilder gets the same text as a single
	 * -c or /c argument. The script name is appended unquoted, while the directory is quoted.
	 */
	private void execScript(String pluginHome, String scriptName) {

		String cmd = "";
		ProcessBuilder builder = null;
		String codepage;
		// cp866 decodes Windows console output; other systems are read as UTF-8.
		if (Platform.isWindows()) {
			cmd = "cmd.exe /c \"cd \"" + pluginHome + "\" && " + scriptName + "\"";
			codepage = "cp866";
			builder = new ProcessBuilder("cmd.exe", "/c", "cd \"" + pluginHome + "\" && " + scriptName);
		} else {
			cmd = "bash -c \"cd \"" + pluginHome + "\" && chmod +x " + scriptName + " && ./" + scriptName + "\"";
			builder = new ProcessBuilder("bash", "-c",
					"cd \"" + pluginHome + "\" && chmod +x " + scriptName + " && ./" + scriptName);
			codepage = "UTF-8";
		}

		try {
			log.info("Выполнение командного файла: " + cmd);
			Process process = builder.start();
			// Stdout is read to the end before stderr, so the call blocks until the script closes
			// its output. The exit code is never checked.
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), codepage));
			String line;
			while ((line = in.readLine()) != null) {
				log.info(line);
			}
			in = new BufferedReader(new InputStreamReader(process.getErrorStream(), codepage));
			// Stderr lines are logged at error level, but only after stdout has ended.
			while ((line = in.readLine()) != null) {
				log.error(line);
			}
		} catch (IOException e) {
			log.error("Ошибка выполнения командного файла: " + cmd, e);
		}
	}

	/**
	 * The script runs inside the plugins/<name> folder resolved against the current working
	 * directory, and only when the manifest names an init script for this OS.
	 */
	private void execInitScript(Plugin plugin) {

		if (Platform.isWindows()) {
			if (plugin.getWindowsScripts() != null && plugin.getWindowsScripts().getInit() != null) {
				execScript(Path.of(PLUGINS_DIR, plugin.getName()).toAbsolutePath().toString(),
						plugin.getWindowsScripts().getInit());
			}
		} else {
			if (plugin.getLinuxScripts() != null && plugin.getLinuxScripts().getInit() != null) {
				execScript(Path.of(PLUGINS_DIR, plugin.getName()).toAbsolutePath().toString(),
						plugin.getLinuxScripts().getInit());
			}
		}
	}

	/**
	 * Same resolution as execInitScript, using the manifest's delete script.
	 */
	private void execDeleteScript(Plugin plugin) {

		if (Platform.isWindows()) {
			if (plugin.getWindowsScripts() != null && plugin.getWindowsScripts().getDelete() != null) {
				execScript(Path.of(PLUGINS_DIR, plugin.getName()).toAbsolutePath().toString(),
						plugin.getWindowsScripts().getDelete());
			}
		} else {
			if (plugin.getLinuxScripts() != null && plugin.getLinuxScripts().getDelete() != null) {
				execScript(Path.of(PLUGINS_DIR, plugin.getName()).toAbsolutePath().toString(),
						plugin.getLinuxScripts().getDelete());
			}
		}
	}

	/**
	 * Install and copy are wrapped in a thread rename. For example, plugin foo on thread worker-1
	 * becomes plugin_update_foo_worker-1. The finally restores the name even when copying throws.
	 */
	public void installContinue(Path tmpDirPath, Plugin plugin) throws IOException, LoggerInstallActionException {
		UpdateCenterContext.resetPluginListCache();
		String oldThreadName = Thread.currentThread().getName();
		Thread.currentThread().setName(UPDATE_THREAD_PREFIX + plugin.getName() + "_" + oldThreadName);
		try {
			copyAndRegisterPlugin(tmpDirPath, plugin);
		} finally {
			Thread.currentThread().setName(oldThreadName);
		}
	}

	/**
	 * The database row is written before the files are copied, so a failed copy leaves the row
	 * behind.
	 */
	private void copyAndRegisterPlugin(Path tmpDirPath, Plugin plugin) throws IOException, LoggerInstallActionException {
		// UNKNOWN keeps the plugin out of canBeStarted's INSTALLED path until registration
		// finishes, while pingTask still probes it.
		changePluginState(plugin.getId(), PluginProcessInfo.UNKNOWN);
		ru.ixravik.uc.uccontainer.model.db.Plugin dbPlugin;
		// Upserts by plugin id: an existing row keeps its primary key, and with it any DbParam
		// linked to that key.
		dbPlugin = pluginRepo.findByPluginId(plugin.getId());
		if (dbPlugin != null) {
			dbPlugin.setPluginName(plugin.getName());
			dbPlugin.setPluginNameRus(plugin.getNameRus());
			pluginRepo.update(dbPlugin);
		} else {
			dbPlugin = new ru.ixravik.uc.uccontainer.model.db.Plugin();
			dbPlugin.setPluginId(plugin.getId());
			dbPlugin.setPluginName(plugin.getName());
			dbPlugin.setPluginNameRus(plugin.getNameRus());
			pluginRepo.insert(dbPlugin);
		}

		log.info("Копирование файлов расширения в целевую папку");
		try {
			// The target is the plugins path plus the name with no separator added, so the
			// configured path must end with one.
			MyFileUtils.copyDir(tmpDirPath.toAbsolutePath().toString(), configProperties.getPluginsPath() + plugin.getName());
		} catch (Exception e) {
			// A first copy failure is treated as a locked folder: the old process is killed and
			// the copy is retried once after ten seconds.
			log.error("Ошибка копирования файлов расширения, ID: " + plugin.getId() + ", " + e.getMessage());
			log.info( "Вероятная причина ошибки - некорректный останов и зависший процесс расширения, ID: " + plugin.getId());
			forceShutdownPlugin(plugin.getId());
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e1) {
				log.error("Ошибка технологического ожидания", e1);
			}
			log.info("Повторная попытка копирования файлов расширения в целевую папку");
			// A failure on this retry propagates to the caller.
			MyFileUtils.copyDir(tmpDirPath.toAbsolutePath().toString(), configProperties.getPluginsPath() + plugin.getName());
		}
		log.info("Файлы расширения успешно скопированы в целевую папку");

		// Passing null always picks a fresh free port, so a reinstall does not keep the previous
		// port.
		plugin.setPort(detectPort(null));
		plugin.setActive(false);// по умолчанию автозапуск выключен
		pluginsRegister.addPlugin(plugin);
		// Later steps work on the registry's instance, so changes made by init scripts or role
		// setup apply to the object other methods read.
		plugin = pluginsRegister.findById(plugin.getId());// экземпляр из реестра
		changePluginState(plugin.getId(), PluginProcessInfo.INSTALLED);
		execInitScript(plugin);
		securityService.updatePluginRoles(plugin.getId(), createDefaultRoleList(plugin));

		// загрузим настройки логирования расширения в таблицу логов
		if (plugin.getLoggerActionInfoList() != null && !plugin.getLoggerActionInfoList().isEmpty()) {
			loggerAPIService.installActions(plugin.getName().toUpperCase(), plugin.getLoggerActionInfoList());
		}

		// The temporary folder is deleted only at the end, so a failure anywhere above leaves it
		// in place.
		deleteTempDir(tmpDirPath);
		refreshRoutes();
	}

	// how long an approved install waits for the old version's process to end, in seconds
	private int deleteWaitSeconds = 300;

	/**
	 * synchronized serialises approved installs on this bean; together with the thread-name check
	 * it stops two installs overlapping.
	 */
	@Override
	public synchronized Result installPluginApproved(String extractId) {
		final Path tmpDirPath = extractedPluginFolders.get(extractId);
		if (tmpDirPath == null) {
			return new Result(1, "Не найдено расширение для установки");
		}
		final Plugin plugin = unmarshallingPluginInfo(tmpDirPath);

		long operId = loggerAPIService.beginAction(ShellAction.SHL_INST_PLUG.id(), ShellAction.getExtName(),
				configProperties.getProjectVersion());

		if (checkInstallationAlreadyRunnable()) {
			String msg = "Установка расширения уже выполняется";
			log.error(msg);
			loggerAPIService.logEvent(operId, SHELL, "Обнаружен процесс установки расширения", EventStates.ACTION_ERROR.Id());
			loggerAPIService.endAction(operId, msg, EventStates.ACTION_ERROR.Id());
			return new Result(2, msg);
		}

		try {
			// "no" keeps the plugin's data folder, and only jar files are removed once the old
			// process ends.
			deletePlugin(plugin.getId(), "no");
			loggerAPIService.logEvent(operId, SHELL, "Удаление расширения:" + plugin.getName(), EventStates.EXECUTED.Id());
			int waitSeconds = 0;
			// DELETED is set only by pingTask after the old process has died and its files are
			// gone, so this loop waits for that scheduler step.
			while (PluginProcessInfo.getState(plugin.getId()) != PluginProcessInfo.DELETED) {
				// One increment per one-second sleep, so the default limit of 300 gives about five
				// minutes before failing with IOException.
				if (++waitSeconds > deleteWaitSeconds) {
					throw new IOException("Не завершилась предыдущая версия расширения " + plugin.getName());
				}
				Thread.sleep(1000);
			}
			log.info("\u0423\u0434\u0430\u043be\u043d\u043e \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u0435 ID:" + plugin.getId());

			// The manifest from the new package is installed after the old entry is gone, so the
			// version is replaced rather than merged.
			installContinue(tmpDirPath, plugin);
			loggerAPIService.logEvent(operId, SHELL, "Установка расширения:" + plugin.getName(), EventStates.EXECUTED.Id());

			loggerAPIService.endAction(operId, SUCCESSFULLY_INSTALLED
					+ ": " + plugin.getNameRus() + ", " + plugin.getVersion(), ActionStates.EXECUTED.Id(), true);

		} catch (IOException | InterruptedException | LoggerInstallActionException e) {
			log.error(e.toString());
			loggerAPIService.logEvent(operId, SHELL, "Ошибка во время установки расширения:" + e.getLocalizedMessage(), 
					EventStates.ACTION_ERROR.Id());

			// The temporary folder is removed on failure, so the same extract id cannot be
			// retried.
			deleteTempDir(tmpDirPath);
			loggerAPIService.logEvent(operId, SHELL, "Чистка временных директорий", EventStates.EXECUTED.Id());

			loggerAPIService.endAction(operId, "Ошибка установки расширения: " + plugin.getNameRus()
					+ ", " + plugin.getVersion(), ActionStates.ACTION_ERROR.Id());

			return new Result(2, "Ошибка во время установки расширения.");
		}
		return new Result(0, SUCCESSFULLY_INSTALLED);
	}

	@Override
	public Result cancelInstall(String extractId) {
		// A null id and an unknown id both return code 0, so cancelling is idempotent for the
		// caller.
		if (extractId == null) {
			return new Result(0);
		}
		final Path tmpDirPath = extractedPluginFolders.get(extractId);
		if (tmpDirPath != null) {
			deleteTempDir(tmpDirPath);
		}
		return new Result(0);
	}

	@Override
	public Result startPlugin(String id) {

		// Starting is refused while a process is alive or the state is anything other than
		// UNKNOWN, RESOLVED or INSTALLED.
		if(!canBeStarted(id)) {
			return new Result(1, "Не удалось запустить расширение");
		}

		long operId = loggerAPIService.beginAction(ShellAction.SHL_ACTIV_PLUG.id(), ShellAction.getExtName(),
				configProperties.getProjectVersion());

		Plugin plugin = pluginsRegister.findById(id);
		if (plugin != null) {
			loggerAPIService.logEvent(operId, SHELL,
					"Найдено расширение: " + plugin.toString(), EventStates.EXECUTED.Id());
			try {
				// Reaching the catch block means the ping failed, which is the normal case for a
				// stopped plugin and leads into the launch path.
				pingPlugin(plugin); // если пинг прошел, расширение уже запущено, ставим статус ACTIVE
				loggerAPIService.endAction(operId,
						String.format(PLUGIN_ALREADY_STARTED, plugin.toString()), ActionStates.EXECUTED.Id());
				log.error(String.format(
						"Расширение %s, v.%s уже запускалось и не было остановлено, установлен статус ACTIVE",
						plugin.getName(), plugin.getVersion()));
				changePluginState(plugin.getId(), PluginProcessInfo.ACTIVE);
				return new Result(1, String.format(PLUGIN_ALREADY_STARTED, plugin.getNameRus()));
			} catch (Exception e) {
				log.info(String.format("Расширение %s, v.%s готово к запуску", plugin.getName(), plugin.getVersion()));
				// The stored port is kept when it is still free; otherwise a new one is chosen and
				// saved on the plugin and in the registry.
				Integer port = detectPort(plugin.getPort());
				plugin.setPort(port);

				loggerAPIService.logEvent(operId, SHELL,
						"Определен порт расширения: " + plugin.toString() + ": " + plugin.getPort(), EventStates.EXECUTED.Id());

				// Activation also records the port in the registry before the process exists.
				pluginsRegister.activate(id, port);
				loggerAPIService.logEvent(operId, SHELL,
						"Выполнена активация расширения: " + plugin.toString(), EventStates.EXECUTED.Id());
				// The launch runs in a separate thread because runPluginProcess reads the process
				// output until the plugin exits.
				Thread bthread = new Thread(() -> {
					try {
						String jar_path = configProperties.getPluginsPath() + plugin.getName() + File.separator
								+ plugin.getBackend();
						
						// STARTING is set before the process starts; the move to ACTIVE happens
						// only when a later ping succeeds.
						changePluginState(id, PluginProcessInfo.STARTING);

						loggerAPIService.logEvent(operId, SHELL,
								"Запущен java:" + jar_path, EventStates.EXECUTED.Id());

						// The action is closed before launching, so a missing database row is
						// reported through a second action below.
						loggerAPIService.endAction(operId,
								"Выполняется запуск расширения: " + plugin.toString(), ActionStates.EXECUTED.Id());

						Process proc = runPluginProcess(plugin);
						// null means runPluginProcess found no database row and already marked the
						// plugin RESOLVED.
						if (proc == null) {
							long oper = loggerAPIService.beginAction(ShellAction.SHL_ACTIV_PLUG.id(),
									ShellAction.getExtName(), configProperties.getProjectVersion());
							loggerAPIService.endAction(oper,
								 "Информация о расширении \""+ plugin.getNameRus() + "\" отсутствует в базе данных! Удалите и заново установите расширение.",
								 ActionStates.ACTION_ERROR.Id());
						}
					}
					catch (Exception e1) {
						loggerAPIService.endAction(operId, "Не удалось запустить расширение \"" + plugin.getNameRus() + "\"" ,
							ActionStates.ACTION_ERROR.Id());
						log.error("Ошибка запуска расширения", e1);
					}
				});
				// Daemon, so the reader thread does not keep the shell JVM alive at shutdown.
				bthread.setDaemon(true);
				bthread.start();
				// Returns at once with code 0; success of the launch shows up only through later
				// state changes.
				return new Result(0, "Выполнена команда запуска расширения \"" + plugin.getNameRus() + "\"");
			}
		}
		loggerAPIService.endAction(operId,
				"Не удалось запустить расширение", ActionStates.ACTION_ERROR.Id());
		return new Result(1,"Не удалось запустить расширение");
	}

	/**
	 * Если пора стартовать, значит, нужно проверить доступный port из того, что
	 * записано в plugin, и, если порт недоступен, то назначить новый свободный
	 * порт.
	 * 
	 */
	public Integer detectPort(Integer port) {
		// Определим активные порты
		// и переназначим порт, если нужно
		if (port == null || !SpringBootUtil.isPortAvailable(port)) {
			// Spring's SocketUtils picks a free TCP port within 8081 to 9000 inclusive. For
			// example, a stored 8085 that is still free is returned unchanged.
			port = SocketUtils.findAvailableTcpPort(8081, 9000);
		}
		return port;
	}

	/**
	 * changeStatus true also clears the autostart flag in the registry; shutdownAll passes false
	 * so plugins come back on the next start.
	 */
	@Override
	public Result shutdownPlugin(String id, boolean changeStatus) {

		long operId = loggerAPIService.beginAction(ShellAction.SHL_DEACTIV_PLUG.id(), ShellAction.getExtName(),
				configProperties.getProjectVersion());
		Plugin plugin = pluginsRegister.findById(id);
		// A new RestTemplate is created per call with default settings.
		RestTemplate restTemplate = new RestTemplate();
		if (plugin != null) {
			log.info(String.format("Попытка остановки расширения %s", plugin.getName()));

			loggerAPIService.logEvent(operId, SHELL,
					"Найдено расширение:" + plugin.getName(), EventStates.EXECUTED.Id());

			if (changeStatus) {
				pluginsRegister.deactivate(id);
				loggerAPIService.logEvent(operId, SHELL,
						"Выполнена деактивация расширения", EventStates.EXECUTED.Id());
			}
			ResponseEntity responseEntity = null;
						
			try {

				// The state stays STOPPING after this method; pingTask later turns it into
				// RESOLVED once the process is gone.
				changePluginState(plugin.getId(), PluginProcessInfo.STOPPING);

				String url = String.format("http://localhost:%s/%s/stop", plugin.getPort(), plugin.getName());

				loggerAPIService.logEvent(operId, SHELL,
						"Остановка расширениия вызовом REST:" + url, EventStates.EXECUTED.Id());

				log.info(String.format("Запрос на остановку расширения %s", plugin.getName()));
				responseEntity = restTemplate.getForEntity(url, String.class);
				log.info(String.format("Ответ на запрос остановки успешно получен от расширения %s", plugin.getName()));

				loggerAPIService.logEvent(operId, SHELL,
						"Расширение остановлено", EventStates.EXECUTED.Id());
			} catch (Exception e) {
				// Only HTTP 500 is reported as a failure. Any other exception, such as a refused
				// connection to an already stopped plugin, falls through to the success result.
				if (e instanceof HttpServerErrorException
						&& ((HttpServerErrorException) e).getStatusCode().value() == 500) {
					// The action is still closed with EXECUTED state here; only the returned
					// Result carries code 1.
					loggerAPIService.endAction(operId,
						String.format("Внутренняя ошибка остановки расширения \"%s\". Обратитесь к разработчику расширения.",
						plugin.getNameRus()), ActionStates.EXECUTED.Id());
					log.error(String.format(
							"Внутренняя ошибка остановки расширения \"%s\". Обратитесь к разработчику расширения. %s",
							plugin.getName(),
							((HttpServerErrorException) e).getResponseBodyAsString()), e);
					return new Result(1, String.format(
							"Внутренняя ошибка остановки расширения \"%s\". Обратитесь к разработчику расширения. %s",
							plugin.getNameRus(), ((HttpServerErrorException) e).getResponseBodyAsString()));
				}
			}
			loggerAPIService.endAction(operId,
					String.format("Запрос на остановку был отправлен расширению %s", plugin.getNameRus()), ActionStates.EXECUTED.Id());

			return new Result(0, PLUGIN_STOPPED);
		}
		loggerAPIService.endAction(operId,
				"Такое расширение не установлено", ActionStates.ACTION_ERROR.Id());
		return new Result(1, THERE_IS_NO_SUCH_PLUGIN);
	}

	/**
	 * True when the shell's project version compares as greater than or equal to the version the
	 * package requires.
	 */
	private boolean appAndPluginCompatible(String compatibleVersion) {
		return Version.compare(configProperties.getProjectVersion()).ge(compatibleVersion);
	}

	/**
	 * deleteDatabaseSchema must be non-null; it is compared with "yes" ignoring case. The delete
	 * action opened here is ended later by deletePluginJarFile, not by this method.
	 */
	@Override
	public Result deletePlugin(String id, String deleteDatabaseSchema) throws InterruptedException {
		UpdateCenterContext.resetPluginListCache();
		long operId = loggerAPIService.beginAction(ShellAction.SHL_DEL_PLUG.id(), ShellAction.getExtName(),
				configProperties.getProjectVersion());
		Plugin plugin = pluginsRegister.findById(id);
		if (plugin == null) {
			loggerAPIService.endAction(operId, NO_SUCH_PLUGIN_IN_REGISTER, ActionStates.ACTION_ERROR.Id());
			return new Result(1, NO_SUCH_PLUGIN_IN_REGISTER);
		}
		if (deleteDatabaseSchema.equalsIgnoreCase("yes")) {
			// Data removal needs the plugin to have its active flag set; a null flag is not FALSE
			// and passes this check.
			if (Boolean.FALSE.equals(plugin.getActive())) {
				loggerAPIService.endAction(operId, DELETE_DATA_CAUTION, ActionStates.ACTION_ERROR.Id());
				return new Result(1, DELETE_DATA_CAUTION);
			}
			// A null client result means neither 0 nor 1, so deletion continues without logging
			// the data removal.
			Result deleteDataResult = pluginClient.deleteDatabaseData(plugin);
			if(deleteDataResult != null && deleteDataResult.getResultCode() == 1) {
				loggerAPIService.endAction(operId, DELETE_DATA_CAUTION, ActionStates.ACTION_ERROR.Id());
				return new Result(1, DELETE_DATA_CAUTION);
			}
			if(deleteDataResult != null && deleteDataResult.getResultCode() == 0) {
				loggerAPIService.logEvent(operId, getClass().getName(), "Удаление данных расширения из БД",
						EventStates.EXECUTED.Id());
			}
		}
		// STOPPING is one of the states that canBeDeleted accepts, so the queued file removal can
		// run once the process is gone.
		changePluginState(id, PluginProcessInfo.STOPPING);
		if(Boolean.TRUE.equals(plugin.getActive())) {
			shutdownPlugin(id, true);
		}


		// The plugin leaves the registry immediately, so pingTask and routes no longer see it
		// while its files wait for deletion.
		pluginsRegister.deletePlugin(id);
		execDeleteScript(plugin);
		// файлы удаляются позже в pingTask, когда процесс расширения завершится
		deletedPluginList.add(new DeletedPluginInfo(operId, plugin, deleteDatabaseSchema.equalsIgnoreCase("yes")));

		// Roles and routes are removed now, before the files, so the plugin becomes unreachable
		// even while its process is still stopping.
		loggerAPIService.logEvent(operId, getClass().getName(), "Запущен процесс удаления расширения", EventStates.EXECUTED.Id());
		securityService.deleteAllPluginRoles(id);
		refreshRoutes();
		return new Result(0, SUCCESSFULLY_DELETED);
	}

	/**
	 * Runs from pingTask after the process has ended. A failed jar deletion ends the action with
	 * an error and skips the folder step.
	 */
	private void deletePluginJarFile(long operId, Plugin plugin, boolean deleteDatabaseSchema) {
		File jarFile = new File(configProperties.getPluginsPath() + plugin.getName() + File.separator + plugin.getBackend());
		loggerAPIService.logEvent(operId, getClass().getName(), "Удаление расширения из реестра.", 
			EventStates.EXECUTED.Id());
		try {
			// The backend jar is removed first in both modes.
			MyFileUtils.deleteJar(jarFile);
			loggerAPIService.logEvent(operId, getClass().getName(), "Удаление jar-файла расширения", EventStates.EXECUTED.Id());
		} catch (IOException e) {
			log.error("ошибка во время удаления jar-файла расширения", e);
			loggerAPIService.logEvent(operId, getClass().getName(), "Ошибка во время удаления jar-файла расширения:"
					+ e.getMessage(), EventStates.ACTION_ERROR.Id());
			loggerAPIService.endAction(operId, CANT_DELETE_ARCHIVE, ActionStates.ACTION_ERROR.Id());
			return;
		}

		// с удалением схемы удаляется вся папка расширения, иначе только jar-файлы
		if (deleteDatabaseSchema) {
			// With schema deletion the whole plugin folder goes, including any data files kept
			// beside the jars.
			File pluginDir = new File(configProperties.getPluginsPath() + plugin.getName());
			try {
				MyFileUtils.deleteDirWithFiles(pluginDir);
				loggerAPIService.logEvent(operId, getClass().getName(), "Удаление директории вместе с содержимым.", EventStates.EXECUTED.Id());
			} catch (IOException e) {
				log.error("Ошибка во время удаления директории " + pluginDir.toString(), e);
				loggerAPIService.logEvent(operId, getClass().getName(),
						"Ошибка во время удаления директории:" + e.getMessage(), EventStates.ACTION_ERROR.Id());
			}
		} else {
			File pluginDir = new File(configProperties.getPluginsPath() + plugin.getName());
			try {
				MyFileUtils.deleteJars(pluginDir);
				loggerAPIService.logEvent(operId, getClass().getName(), "Удаление jar-файлов в директории", EventStates.EXECUTED.Id());
			} catch (IOException e) {
				log.error("Ошибка во время удаления jar-файлов в директории " + pluginDir.toString(), e);
				loggerAPIService.logEvent(operId, getClass().getName(),
						"Ошибка во время удаления jar-файлов в директории:" + e.getMessage(), EventStates.ACTION_ERROR.Id());
			}
		}

		// Reached even when the folder step failed, so those failures appear only as events inside
		// an action ended as EXECUTED.
		loggerAPIService.endAction(operId, SUCCESSFULLY_DELETED
				+ ": " + plugin.getNameRus() + ", " + plugin.getVersion(), ActionStates.EXECUTED.Id(), true);
	}

	/**
	 * The command runs after a cd into path through bash -c on Linux and through cmd.exe /c on any
	 * other platform.
	 */
	private ProcessBuilder createProcessBuilder(Path path, String command, Map<String, String> jvmOptions) {
		ProcessBuilder builder = null;
		// The bundled jdk/bin is resolved against the shell's working directory and put first on
		// PATH, so a plain java command finds it before any system JDK.
		String PATH = System.getenv("PATH");

		if (Platform.isLinux()) {
			builder = new ProcessBuilder("bash", "-c", String.format("cd \"%s\" && %s", path, command));
			// Добавим папку jdk/bin в начало переменной окружения PATH
			builder.environment().put("PATH", new File("jdk/bin").getAbsolutePath() + ":" + PATH);
		} else {
			builder = new ProcessBuilder("cmd.exe", "/c", String.format("cd \"%s\" && %s", path, command));
			// Добавим папку jdk/bin в начало переменной окружения PATH
			builder.environment().put("PATH", new File("jdk/bin").getAbsolutePath() + ";" + PATH);
		}
		// Options travel as the JAVA_TOOL_OPTIONS environment variable, which the child JVM reads
		// at startup, rather than on the command line.
		if (jvmOptions != null) {
			StringBuilder optionsRaw = new StringBuilder();
			StringBuilder logText = new StringBuilder();

			jvmOptions.forEach((name, value) -> {
				// For example, delta.shell.port with value 8080 becomes -Ddelta.shell.port="8080"
				// followed by a space.
				optionsRaw.append("-D" + name + "=\"" + value + "\" ");
				// Only the log copy masks the password and token; the environment variable carries
				// the real values.
				logText.append(name + " = "
						+ ("delta.db.password".equals(name) || "delta.token".equals(name) ? "*****" : value));
				logText.append(System.getProperty("line.separator"));
			});
			log.info("Параметры запуска: ");
			log.info(logText.toString());

			builder.environment().put("JAVA_TOOL_OPTIONS", optionsRaw.toString());
		}

		return builder;
	}

	/**
	 * Blocks until the plugin process ends, because it reads the process output to the end before
	 * returning.
	 */
	private Process runPluginProcess(Plugin plugin) throws IOException {
		// Составить и запустить в ОС строку запуска java c нужным по значениям параметров jar-файлом
		String jarAbsPath = configProperties.getPluginsPath() + plugin.getName() + File.separator + plugin.getBackend();

		log.info("запуск плагина " + jarAbsPath);
		ru.ixravik.uc.uccontainer.model.db.Plugin jpaPlugin = pluginRepo.findByPluginId(plugin.getId());
		// Without a database row the plugin cannot get its database settings, so it is deactivated
		// and marked RESOLVED, and null tells the caller.
		if (jpaPlugin == null) {
			log.error("в БД отсутствует информация о плагине с id: " + plugin.getId());
			pluginsRegister.deactivate(plugin.getId());
			changePluginState(plugin.getId(), PluginProcessInfo.RESOLVED);
			return null;
		}

		Optional<DbParam> dbParamOpt = dbParam.findById(jpaPlugin == null ? 0 : jpaPlugin.getId());
		// JVM arguments from the application settings take priority. When blank, the delta config
		// property plugin.<name>.jvm-options is used, and when that is missing an empty string.
		String jvmOptions = appSettingsService.getPluginJVMArgs(plugin.getName());

		if (jvmOptions == null || "".equals(jvmOptions.trim())) {
			jvmOptions = getJvmOptions("plugin." + jpaPlugin.getPluginName());
		}
		else {
			// Line breaks become spaces so multi-line settings fit in one command; for example
			// "-Xms64m\r\n-Xmx256m" becomes "-Xms64m  -Xmx256m".
			jvmOptions = jvmOptions.replaceAll("[\\r\\n]", " ");
		}

		Path path = Paths.get(jarAbsPath);

		Map<String, String> pluginOptions = new HashMap<String, String>();

	    // Without a DbParam row the plugin shares the shell's own database settings; with one,
	    // only its non-null fields are passed, and no shell value fills the gaps.
	    if (dbParamOpt.isEmpty()) {
	    	pluginOptions.put("delta.db.url", configProperties.getDbUrl());
	    	pluginOptions.put("delta.db.username", configProperties.getDbUsername());
	    	pluginOptions.put("delta.db.password", configProperties.getDbPassword());
	    	pluginOptions.put("delta.db.driver", configProperties.getDbDriver());
	    }
	    else {
	    	if (dbParamOpt.get().getUrl() != null) {
	    		pluginOptions.put("delta.db.url", dbParamOpt.get().getUrl());
	    	}
	    	if (dbParamOpt.get().getUsername() != null) {
	    		pluginOptions.put("delta.db.username", dbParamOpt.get().getUsername());
	    	}
	    	if (dbParamOpt.get().getPassword() != null) {
	    		pluginOptions.put("delta.db.password", dbParamOpt.get().getPassword());
	    	}
	    	if (dbParamOpt.get().getDriver() != null) {
	    		pluginOptions.put("delta.db.driver", dbParamOpt.get().getDriver());
	    	}
	    }
	    
	    // The JWK property is passed only when configured; the authentication type and shell port
	    // are always added.
	    if (configProperties.getJWK_URL() != null)
	    	pluginOptions.put("spring.security.oauth2.resourceserver.jwt.jwk-set-uri", configProperties.getJWK_URL());
	    // Добавить тип аутентификации
	    pluginOptions.put("delta.security.authentication", securityConfig.getAuthentication().toString());
	    // Добавить порт оболочки
	    pluginOptions.put("delta.shell.port", shellPort);

		// скрипт запуска из манифеста расширения
	    String runScript = null;
		// A manifest run script replaces the built-in java command for this OS.
		if (Platform.isWindows()) {
			if (plugin.getWindowsScripts() != null) {
				runScript = plugin.getWindowsScripts().getRun();
			}
		} else {
			if (plugin.getLinuxScripts() != null) {
				runScript = plugin.getLinuxScripts().getRun();
			}
			if (runScript != null) {
				// On non-Windows systems the script is made executable and run from the current
				// directory after the cd.
				runScript = "/bin/chmod +x " + runScript + " && ./" + runScript;
			}
		}

		String command;
		if (runScript == null) {
			// For example, options "-Xmx256m", backend foo.jar and port 8085 give "java -Xmx256m
			// -jar  foo.jar --server.port=8085 ".
			command = String.format("java " + jvmOptions + " -jar  %s --server.port=%s ", path.getFileName(),
				plugin.getPort());
		} else {
			command = runScript;
			// With a script the port reaches the plugin only as a JVM system property, and the JVM
			// arguments from settings are not applied.
			pluginOptions.put("server.port", plugin.getPort().toString());
		}

		// добавить токен специальной машинной учетки
		if (securityConfig.getAuthentication() == DeltaSecurityConfig.DELTA_AUTHENTICATION_TYPE.OAUTH2){
			// Under OAuth2 the plugin gets an initial token for its machine account; a null token
			// is simply left out.
			DeltaTokenDto deltaToken = securityService.getInitialToken(plugin.getName());
			if (deltaToken != null)
				pluginOptions.put("delta.token", deltaToken.toBase64());
		}

		// The working directory is the jar's folder, because the command refers to the jar by file
		// name only.
		ProcessBuilder builder = createProcessBuilder(path.getParent(), command, pluginOptions);

		log.info("команда запуска: " + command);
		// Merging stderr into stdout lets one reader drain both, so the stderr read below ends
		// immediately.
		builder.redirectErrorStream(true);
		Process pro = builder.start();
		// The process is registered before the blocking reads, so canBeStarted, canBeDeleted and
		// forceShutdownPlugin can see it while it runs.
		PluginProcessInfo.setProcess(plugin.getId(), pro);
		
		log.info("plugin was launched on port " + plugin.getPort() + ", PID: " + pro.pid());
		// вывод процесса читается в этом потоке до его завершения
		printLines("plugin " + plugin.getId() + " stdout:", pro.getInputStream());
		// Reached only after stdout closes, normally when the plugin exits.
		printLines("plugin " + plugin.getId() + " stderr:", pro.getErrorStream());
		return pro;
	}

	private String getJvmOptions(String prexif) {
		// A missing property yields an empty string, so the command simply has no extra options.
		return Optional.ofNullable(configProperties.getDeltaConfigProperties().getProperty(prexif + ".jvm-options")).orElse("");
	}

	/**
	 * The offset lands on the value's first character, because the search text is the parameter
	 * name plus =". For example, in x -Ddelta.db.password="s3cr" y the search text starts at 4,
	 * the offset is 23 and the closing quote is at 27. The result is x -Ddelta.db.password="*****"
	 * y.
	 */
	private static String clearPassword(String line) {
		int offset = line.toLowerCase().indexOf("delta.db.password=\"") + DB_PASSWORD_PARAMETER.length() + 2;
		int end = line.indexOf("\"", offset + 1);
		// A line with no closing quote after the value is returned unchanged.
		if (offset > 0 && offset < end) {
			return line.substring(0, offset) + "*****" + line.substring(end);
		}
		return line;
	}

	private static void printLines(String cmd, InputStream ins) throws IOException {
		// windows-1251 decodes plugin output on Windows; other systems use UTF-8.
		String codePage = Platform.isWindows() ? "windows-1251" : "UTF-8";
		BufferedReader in = new BufferedReader(new InputStreamReader(ins, codePage));
		String line = null;
		while ((line = in.readLine()) != null) {
			// Only lines where the parameter name is found at an index above zero go through
			// clearPassword.
			if(line != null && line.toLowerCase().indexOf(DB_PASSWORD_PARAMETER) > 0) {
				line = clearPassword(line);
			}
			log.info(cmd + " " + line);
		}
	}

	/**
	 * Throws on a refused connection, on an HTTP error status from RestTemplate's default handler,
	 * and with NullPointerException on an empty body; callers treat any exception as "not
	 * answering".
	 */
	private Result pingPlugin(Plugin plugin) {
		RestTemplate restTemplate = new RestTemplate();

		String url = String.format(PING_URL_PATTERN, plugin.getPort());
		ResponseEntity<Result> responseEntity = restTemplate.getForEntity(url, Result.class);
		Result result = responseEntity.getBody();
		// A null message is stored as the text "null" because of the string concatenation.
		plugin.setResponseMsg("" + result.getMessage());
		return result;
	}

	/*
	* Пингуем плагин. При успешном пинге плагин в состоянии STARTING переводится в ACTIVE.
	* При неуспешном пинге, в зависимости от состояния и процесса плагина, он переводится в RESOLVED,
	* а при аварийном завершении это фиксируется в журнале.
	*/
	private void pingAndChangeState(Plugin plugin) {
		// Only the third failed ping of an ACTIVE plugin reaches the outer catch; a failure in any
		// other state reaches it at once.
		try {
			if(PluginProcessInfo.getState(plugin.getId()) == PluginProcessInfo.ACTIVE) {
				// Активное расширение пингуется до трёх раз с паузой в секунду
				try {
					pingPlugin(plugin);
				}
				catch (Exception e1) {
					log.error("Запущенное расширение {} не ответило на запрос /ping: {}, вторая попытка ", plugin.getName(), e1.getLocalizedMessage());
					Thread.sleep(1000);
					try {
						pingPlugin(plugin);
					}
					catch (Exception e2) {
						log.error("Запущенное расширение {} не ответило на запрос /ping: {}, третья попытка ", plugin.getName(), e2.getLocalizedMessage());
						Thread.sleep(1000);
						pingPlugin(plugin);
					}
				}
			}
			else {
				pingPlugin(plugin);	
			}
			
			// A successful ping moves only a STARTING plugin to ACTIVE; other states stay as they
			// are.
			if (PluginProcessInfo.getState(plugin.getId()) == PluginProcessInfo.STARTING) {
				changePluginState(plugin.getId(), PluginProcessInfo.ACTIVE);
			}

		} catch (Exception e) {
			// Because && binds tighter than ||, the last clause is STARTING and launched and no
			// registered process. A STOPPING plugin whose process is still alive matches no
			// clause, so it keeps its state.
			final Process pluginProcess = PluginProcessInfo.getProcess(plugin.getId());
			if ( (PluginProcessInfo.getState(plugin.getId()) == PluginProcessInfo.STOPPING 
			      && (pluginProcess == null || (pluginProcess != null && !pluginProcess.isAlive())) )
				 ||  (PluginProcessInfo.getState(plugin.getId()) == PluginProcessInfo.ACTIVE)
				 || (PluginProcessInfo.getState(plugin.getId()) == PluginProcessInfo.UNKNOWN)
				 || (pluginProcess != null && !pluginProcess.isAlive())
				 || (PluginProcessInfo.getState(plugin.getId()) == PluginProcessInfo.STARTING)
				    && PluginProcessInfo.isLaunched(plugin.getId())
					&& pluginProcess == null) {

					// A crash means the plugin was STARTING or ACTIVE and its process has exited,
					// or it was launched but has no process. For example, an ACTIVE plugin whose
					// process exited is both resolved and logged as crashed.
					boolean isCrash = 
						(	PluginProcessInfo.getState(plugin.getId()) == PluginProcessInfo.STARTING
							|| PluginProcessInfo.getState(plugin.getId()) == PluginProcessInfo.ACTIVE
						)
						&& (
							pluginProcess != null && !pluginProcess.isAlive()
							|| PluginProcessInfo.isLaunched(plugin.getId()) 
							   && pluginProcess == null
						);
					// The crash check is computed before this change, because afterwards the state
					// is already RESOLVED.
					changePluginState(plugin.getId(), PluginProcessInfo.RESOLVED);

					if (isCrash) {
						log.error("Расширение {} не отвечает на запрос /ping, возможная причина - аварийное завершение",
								plugin.getName(), e);
						long operId = loggerAPIService.beginAction(ShellAction.SHL_ACTIV_PLUG.id(),
								ShellAction.getExtName(), configProperties.getProjectVersion());
						loggerAPIService.endAction(operId,
								String.format(PLUGIN_CRASHED, plugin.getNameRus()), ActionStates.ACTION_ERROR.Id());
					}
			}
		}
	}

	// index of the last pinged plugin
	private int pingIndex = -1;

	/**
	 * Pings one plugin per second in round-robin, so with N installed plugins each one is checked
	 * about every N seconds.
	 */
	@Scheduled(fixedRate = 1000)
	public void pingTask() {

		List<Plugin> installedPlugins = pluginsRegister.getInstalledPlugins();
		int pluginListSize = installedPlugins.size();
		if (pluginListSize > 0) {
			// For example, with three plugins the index runs 0, 1, 2, 0. If the list shrinks below
			// the index, it restarts at 0.
			if (pingIndex < pluginListSize - 1) {
				pingIndex++;
			} else {
				pingIndex = 0;
			}
			Plugin plugin = installedPlugins.get(pingIndex);
			// ACTIVE, RESOLVED and INSTALLED plugins are skipped here; ACTIVE ones are checked by
			// pingOnlyActiveTask.
			if(PluginProcessInfo.getState(plugin.getId()) == PluginProcessInfo.UNKNOWN 
			   || PluginProcessInfo.getState(plugin.getId()) == PluginProcessInfo.STARTING 
			   || PluginProcessInfo.getState(plugin.getId()) == PluginProcessInfo.STOPPING) {
				pingAndChangeState(plugin);
			}
		}
		// отложенное удаление файлов расширения
		if(deletedPluginList.size() > 0) {
			// Only the queue head is examined, so a plugin whose process never ends holds back
			// every deletion behind it.
			DeletedPluginInfo deletedPluginInfo = deletedPluginList.get(0);
			if(canBeDeleted(deletedPluginInfo.plugin.getId())) {
				deletePluginJarFile(deletedPluginInfo.operId, deletedPluginInfo.plugin, deletedPluginInfo.deleteSchema);
				deletedPluginList.remove(0);
				// DELETED is set only after the files are handled, which is the signal
				// installPluginApproved waits for.
				changePluginState(deletedPluginInfo.plugin.getId(), PluginProcessInfo.DELETED);
			}			
		}
	}

	/**
	 * Any state other than STOPPING or STARTING allows an install.
	 */
	private boolean canBeInstalled(final String id) {
		PluginProcessInfo state = PluginProcessInfo.getState(id);
		return state == PluginProcessInfo.STOPPING || state == PluginProcessInfo.STARTING ? false : true;
	}

	/**
	 * Files are removed only when no live process remains and the plugin is STOPPING, DELETED or
	 * RESOLVED.
	 */
	private boolean canBeDeleted(String id) {
		Process process = PluginProcessInfo.getProcess(id);
		PluginProcessInfo state = PluginProcessInfo.getState(id);
		return ((process == null || !process.isAlive()) &&
			    (state == PluginProcessInfo.STOPPING 
				|| state == PluginProcessInfo.DELETED
				|| state == PluginProcessInfo.RESOLVED
			));
	}

	/**
	 * A plugin can start only with no live process and in state UNKNOWN, RESOLVED or INSTALLED;
	 * ACTIVE, STARTING and STOPPING are refused.
	 */
	private boolean canBeStarted(String id) {
		Process process = PluginProcessInfo.getProcess(id);
		PluginProcessInfo state = PluginProcessInfo.getState(id);
		return (process == null || !process.isAlive()) && 
			(
				state == PluginProcessInfo.UNKNOWN 
				|| state == PluginProcessInfo.RESOLVED 
				|| state == PluginProcessInfo.INSTALLED
			);
	}

	/**
	 * The first run is 30 seconds after startup and then every two minutes.
	 */
	@Scheduled(fixedRate = (1000 * 60 * 2), initialDelay = (1000 * 30))
	public void pingOnlyActiveTask() {
		// каждые две минуты пингуем все ACTIVE плагины, и, если ping не прошел, меняем его статус как resolved
		List<Plugin> installedPlugins = pluginsRegister.getInstalledPlugins();
		for (Plugin plugin : installedPlugins) {
			if (PluginProcessInfo.getState(plugin.getId()) == PluginProcessInfo.ACTIVE) {
				pingAndChangeState(plugin);
			}
		}
	}

	/**
	 * For example, id foo and ACTIVE give {"topic":"system/plugin_control", "data":{"id":"foo",
	 * "state":"ACTIVE"}}; the id is inserted without escaping.
	 */
	private void sendToSocket(String id, PluginProcessInfo state) {
		String message = String.format(PLUGIN_CONTROL_SOCKET_MSG, PLUGIN_CONTROL_TOPIC, id, state.name());
		socket.sendMessage(message);
	}

	private void changePluginState(final String id, PluginProcessInfo state) {
		PluginProcessInfo currentState = PluginProcessInfo.getState(id);
		// Setting the same state again sends no socket message and writes no log. getState must
		// return a non-null value for every id.
		if (!currentState.equals(state)) {
			PluginProcessInfo.setState(id, state);
			sendToSocket(id, state);
			log.info(String.format("Изменен статус расширения с ID: %s, старый статус: %s, новый статус: %s", id, 
				"" + currentState, ""+state));
		}
	}

	public void startActivePlugins(Long operId) {

		List<Plugin> installedPlugins = pluginsRegister.getInstalledPlugins();
		if (installedPlugins != null) {
			// старт плагинов
			installedPlugins.forEach(p -> {
				// Only plugins whose active flag is TRUE are started; a null flag counts as off.
				if (Boolean.TRUE.equals(p.getActive())) {

					String msg = "Расширение " + p.getName() + " запускается...";
					log.info(msg);

					// Each start returns quickly because the launch runs in its own thread, so
					// plugins start in parallel.
					startPlugin(p.getId());
					loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.EXECUTED.Id());
				}
			});
		}
		// The gateway is started after the plugin launches have been issued, and only under
		// OAuth2.
		if (securityConfig.getAuthentication() == DeltaSecurityConfig.DELTA_AUTHENTICATION_TYPE.OAUTH2)
			startGateway();
	}

	private void startGateway() {
		// Удалить возможный файл-флаг остановки шлюза
		Path.of(System.getProperty("user.home"), DELTA_PATH, GATEWAY_STOP_FILE).toFile().delete();

		// Шлюз запускается в отдельном потоке
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Requires a JWK URL; a null value makes the URI constructor throw outside the
					// caught exceptions.
					URI uaaURI = new URI(configProperties.getJWK_URL());
					log.info("Адрес службы ключей токенов: " + uaaURI.toString());
					// Получить базовый адрес
					URL newUrl = new URL(uaaURI.getScheme(), uaaURI.getHost(), uaaURI.getPort(), "/");

					// The gateway jar is looked up in gateway/ under the working directory and
					// canonicalised, so its parent is a real folder for the cd.
					Path gatewayPath = Path.of(GATEWAY_DIR, GATEWAY_APP_NAME).toFile().getCanonicalFile().toPath();

					// Only scheme, host and port of the JWK URL are passed as uaa.url, with the
					// path replaced by a single slash.
					String command = String.format("java " + getJvmOptions("gateway") + " -jar -Duaa.url=%s %s --spring.config.location=\"file:%s\" ",
						newUrl.toString(), gatewayPath.getFileName(), configProperties.getGatewayConfig());
					ProcessBuilder builder = createProcessBuilder(gatewayPath.getParent(), command, null);
					builder.redirectErrorStream(true);
					log.info("Попытка запуска шлюза: " + gatewayPath.getParent() + " -> " + command + " -- " + builder.command());
					// Stored in a static field; the reads below then block this non-daemon thread
					// until the gateway exits.
					gatewayProcess = builder.start();
					log.info("Шлюз запущен ");
					printLines("gateway stdout:", gatewayProcess.getInputStream());
					printLines("gateway stderr:", gatewayProcess.getErrorStream());
				} catch (URISyntaxException e) {
					log.error("Синтаксическая ошибка в адресе сервера аутентификации, шлюз не запущен", e);
				} catch (IOException e) {
					log.error("Ошибка запуска шлюза", e);
				}
			}
		}).start();
	}

	/**
	 * Stopping only creates the flag file that startGateway deletes; gatewayProcess is not used
	 * here. An existing file makes createNewFile return false without an error.
	 */
	private void stopGateway() {
		try {
			Path.of(System.getProperty("user.home"), DELTA_PATH, GATEWAY_STOP_FILE).toFile().createNewFile();
			log.info("Шлюз остановлен");
		} catch (IOException e) {
			log.error("Ошибка остановки шлюза");
		}
	}
	
	/**
	 * Runs once the Spring application is ready; the start action opened here collects the start
	 * events but is not ended by this method.
	 */
	@EventListener(ApplicationReadyEvent.class)
	private void init() {
		long operId = loggerAPIService.beginAction(ShellAction.SHL_START.id(), ShellAction.getExtName(),
					configProperties.getProjectVersion());
		
		startActivePlugins(operId);
		// Routes are written after the start commands, so ports reassigned by startPlugin may be
		// written before the processes answer.
		refreshRoutes();
	}

	/**
	* Ожидание завершения работы останавливаемых плагинов: до трёх попыток
	* с паузой перед каждой. Возвращает true, если все плагины перестали отвечать на пинг.
	*/
	private boolean waitPluginStopping(List<Plugin> pluginList) {
		// At most three rounds with a two-second sleep before each, so about six seconds plus ping
		// time. An empty list returns true after one sleep.
		log.info("Ожидание остановки расширений");
		boolean result = false;
		int tryCount = 3;
		long waitTime = 2000;
		Plugin nonStopPlugin = null;
		while(tryCount >= 1 && !result) {
			tryCount--;
			result = true;
			try {
				Thread.sleep(waitTime);// delay 
			} catch (InterruptedException e) {
				log.error("Ошибка ожидания завершения работы плагинов", e);
			}
			for(Plugin plugin : pluginList) {
				try {
					// A ping that succeeds means the plugin is still up; the round stops at the
					// first such plugin and sleeps again.
					pingPlugin(plugin);
					// если нет exception, то расширение еще не остановлено, возвращаем false
					log.info(String.format("Расширение %s не завершено", plugin.getName()));
					result = false;
					nonStopPlugin = plugin;
					break;
				} catch (Exception e) {
					// ничего не делаем, можем пойти дальше по списку
					log.info(String.format("Подтверждено завершение расширения %s", plugin.getName()));
				}
			}
		}
		// The log names only the last plugin still answering in the final round.
		if(nonStopPlugin != null && !result) {
			log.info(String.format("Расширение %s не завершилось за отведенное время", nonStopPlugin.getName()));
		}
		return result;
	}

	/**
	 * Stops only plugins with the active flag TRUE, keeping the flag so they start again next
	 * time. Plugins running without the flag are not stopped.
	 */
	@Override
	public boolean shutdownAll(final Long operId) {
		List<Plugin> plugins = pluginsRegister.getInstalledPlugins();
		log.info("#Количество автоматически запускаемых расширений: " + plugins.stream().filter(Plugin::getActive).count() + "#");
		List<Plugin> stopList = new ArrayList<>();
		for (Plugin plugin : plugins) {
			if (Boolean.TRUE.equals(plugin.getActive())) {
				// признак автозапуска не сбрасывается
				shutdownPlugin(plugin.getId(), false);
				if (operId != null)
					loggerAPIService.logEvent(operId, "PluginManager",
						WORK_COMPLETED + plugin.getName(), 3);
				log.info(STOPPING_PLUGIN + plugin.getName() + " ....##");
				stopList.add(plugin);
			}
		}
		// Returns true only when every stopped plugin has stopped answering pings within the wait.
		boolean result = waitPluginStopping(stopList);
		if (securityConfig.getAuthentication() == DeltaSecurityConfig.DELTA_AUTHENTICATION_TYPE.OAUTH2) {
			stopGateway();
		}
		return result;
	}

	/**
	 * One queued deletion: operId keeps the delete action open until pingTask ends it, and
	 * deleteSchema selects whole-folder or jar-only removal.
	 */
	static class DeletedPluginInfo {
		public long operId;
		public Plugin plugin;
		public boolean deleteSchema;
		public DeletedPluginInfo(long operId, Plugin plugin, boolean deleteSchema) {
			this.operId = operId;
			this.plugin = plugin;
			this.deleteSchema = deleteSchema;
		}
	}

	/**
	 * Roles keep DEFAULT_ROLE_LIST order; for plugin foo the list is Delta.foo.Operator,
	 * Delta.foo.Admin, Delta.foo.AIB and Delta.foo.Root.
	 */
	private String[] createDefaultRoleList(Plugin plugin) {
		String[] result = new String[DEFAULT_ROLE_LIST.length];
		int i = 0;
		for (String role : DEFAULT_ROLE_LIST) {
			result[i] = DELTA_PREFIX + "." + plugin.getName() + "." + role;
			i++;
		}
		return result;
	}

	/**
	 * Writes the gateway route table to .delta/delta.route in the user's home. The shell is under
	 * key delta, and each plugin is under plugin.<name> with its port.
	 */
	private void refreshRoutes() {
		List<Plugin> installedPlugins = pluginsRegister.getInstalledPlugins();
		final Properties properties = new Properties();
		properties.put("delta", String.format(DEFAULT_SERVICE_URL_PATTERN, shellPort));
		for (Plugin plugin : installedPlugins) {
			properties.put("plugin." + plugin.getName(), String.format(DEFAULT_SERVICE_URL_PATTERN, plugin.getPort()));
			// web config url for plugin
			String configUrl = plugin.getConfigUrl();
			if (configUrl != null) {
				// A non-null config URL must be non-empty, since charAt(0) throws on an empty
				// string; for example, "cfg" is stored as "/cfg".
				if (configUrl.charAt(0) != '/') {
					configUrl = "/" + configUrl;
				}
				properties.put("entrypoint." + plugin.getName() + ".config", configUrl);
			}
			// entry points of the plugin
			if(plugin.getEntrypointList()!= null) {
				int entryPointIndex = 0;
				for(String entryPoint : plugin.getEntrypointList()) {
					properties.put("entrypoint." + plugin.getName() + "." + (entryPointIndex++), entryPoint);
				}
			}
			// special rules from plugin
			if(plugin.getRouteList()!= null) {
				plugin.getRouteList().forEach(r -> {
					// Each route must contain '=' and is split at the first one, so "a.b=c=d" maps
					// key a.b to c=d.
					int splitter = r.indexOf('=');
					properties.put(r.substring(0, splitter), r.substring(splitter + 1));
				});
			}
		}
		// save
		try (FileOutputStream fos = new FileOutputStream(Path.of(System.getProperty("user.home"), DELTA_PATH, ROUTES_FILE_NAME).toFile())) {
			// The .delta folder must already exist; otherwise opening the file fails and the error
			// is only logged.
			properties.store(fos, DELTA_ROUTES_COMMENT);
			log.info("Маршруты обновлены");
			// Пауза после записи таблицы маршрутов
			Thread.sleep(4000L);
		} catch (Exception e) {
			// The four-second pause keeps every caller blocked, so install, delete and init each
			// wait after writing routes.
			log.error("Ошибка обновления маршрутов", e);
		}
	}

	@Override
	public Result forceShutdownPlugin(String id) {
		log.info("Попытка принудительной остановки расширения: " + id);
		// killProcess returns the registered process, or null when none is known, in which case
		// the user is told to stop it by system means.
		final Process process = PluginProcessInfo.killProcess(id);
		if (process == null) {
			log.error("Не найден зарегистрированный процесс расширения: " + id);
			return new Result(1, "Нет доступа к процессу расширения: " + id
					+ ", вспользуйтесь системными средствами для его принудительной остановки");
		}
		log.info("Расширение останавливается: " + id + ", PID: " + process.pid());
		// Waiting runs in a separate thread, so the call returns at once with code 0 while the
		// process may still be alive.
		new Thread(new Runnable() {
			@Override
			public void run() {
				long count = 0;
				int waitMilliSeconds = 5000;
				int maxMilliSeconds = 300000;
				long operId = loggerAPIService.beginAction(ShellAction.SHL_DEACTIV_PLUG.id(),
						ShellAction.getExtName(), configProperties.getProjectVersion());
				changePluginState(id, PluginProcessInfo.STOPPING);
				// Polls every five seconds for at most 300 seconds, logging a warning event on
				// each poll.
				while (process.isAlive() && count < maxMilliSeconds) {
					try {
						Thread.sleep(waitMilliSeconds);
						count += waitMilliSeconds;
						String msg = "Ожидание принудительной остановки расширения: " + id + " - " + count / 1000
								+ " секунд";
						log.info(msg);
						loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.WARNING.Id());
					} catch (InterruptedException e) {
						log.error("Ошибка ожидания остановки расширения", e);
					}
				}
				// The action result depends only on whether the process is alive after the wait;
				// the state stays STOPPING either way.
				if (process.isAlive()) {
					loggerAPIService.endAction(operId,
							"Неудачная попыптка принудительной остановки расширения: " + id,
							ActionStates.ACTION_ERROR.Id());
				} else {
					loggerAPIService.endAction(operId,
							"Принудительно остановлено расширение: " + id,
							ActionStates.EXECUTED.Id());
				}
			}
		}).start();
		return new Result(0, "Выполнена команда принудительной остановки расширения: " + id);
	}

	public PluginManagerServiceImpl() {
	}

	private static final Logger log = LoggerFactory.getLogger(PluginManagerServiceImpl.class);
	private static final String SHELL = "Оболочка";
	private static final String FILE_NAME_IS_EMPTY = "Имя файла не может быть пустым.";
	private static final String CANT_COPY_ARCHIVE = "Ошибка при попытке загрузки архива.";
	private static final String CANT_DELETE_ARCHIVE = "Ошибка при попытке удаления расширения.";
	private static final String SUCCESSFULLY_DELETED = "Расширение успешно удалено";
	private static final String SUCCESSFULLY_INSTALLED = "Расширение успешно установлено";
	private static final String ALREADY_INSTALLED = "Данная версия расширения уже установлена.";
	private static final String FILE_DOES_NOT_EXIST = "Файл не существует.";
	private static final String VERSIONS_NOT_COMPATIBLE = "Контроль совместимости расширения не пройден.";
	private static final String OS_NOT_COMPATIBLE = "Контроль совместимости не пройден.";
	private static final String REQUIRED_SHELL_VERSION = "Требуется версия оболочки не ниже %s";
	private static final String REQUIRED_OS = "Требуется операционная система %s";
	private static final String COULD_NOT_STORE_FILE = "Не удалось загрузить расширение.";
	private static final String FILE_IS_EMPTY = "Файл пуст.";
	private static final String NOT_VALID_XML = "В архиве расширения обнаружен не валидный файл info.xml";
	private static final String COMPLECT_NOT_VALID = "Контроль комплектности расширения не пройден.";
	private static final String INFO_XML = "info.xml";
	private static final String INFO_XML_NOT_FOUND = " Файл с технологической информацией info.xml не найден.";
	private static final String UNSUPPORTED_EXTENSION = "Несовместимое расширение файла. Поддерживается только архив .zip";
	private static final String PLUGIN_STARTING = "Выполняется запуск расширения";
	private static final String PLUGIN_NOT_STARTED = "Не удалось запустить расширение";
	private static final String PLUGIN_CRASHED = "Расширение \"%s\" аварийно завершилось.";
	private static final String PLUGIN_BUSY = "Расширение \"%s\" занято другим процессом.";
	private static final String PLUGIN_INSTALL_ERROR = "Ошибка установки расширения";
	private static final String PLUGIN_STOPPING_ERROR = "Внутренняя ошибка остановки расширения \"%s\". Обратитесь к разработчику расширения.";
	private static final String PLUGIN_ALREADY_STARTED = "Расширение \"%s\" уже было запущено или не остановилось. Повторите попытку позднее.";
	private static final String JWK_CMD_PARAMETER = "spring.security.oauth2.resourceserver.jwt.jwk-set-uri";
	private static final String DELTA_ROUTES_COMMENT = "Delta Routes";
	private static final String GATEWAY_APP_NAME = "delta_gateway.jar";
	private static final String GATEWAY_DIR = "gateway";
	/**
	 * clearPassword relies on this name's length to find where the value starts.
	 */
	private static final String DB_PASSWORD_PARAMETER = "delta.db.password";
	/**
	 * The thread-name marker shared by installContinue and checkInstallationAlreadyRunnable.
	 */
	private static final String UPDATE_THREAD_PREFIX = "plugin_update_";
	private static final String PLUGINS_DIR = "plugins";
	private static final String PLUGIN_STOPPED = "Расширение успешно остановлено";
	private static final String THERE_IS_NO_SUCH_PLUGIN = "Такое расширение не установлено";
	private static final String NO_SUCH_PLUGIN_IN_REGISTER = "Расширение не найдено в реестре";
	private static final String DELETE_DATA_CAUTION = "Для корректного удаления данных расширения, пожалуйста, запустите его";
	/**
	 * The trailing slash is part of the ping path sent to every plugin.
	 */
	private static final String PING_URL_PATTERN = "http://localhost:%s/ping/";
	private static final String WORK_COMPLETED = "Завершение работы расширения: ";
	private static final String STOPPING_PLUGIN = "Останавливается расширение => ";

	/**
	 * Static, and written by the gateway start thread.
	 */
	private static Process gatewayProcess;

	private static final String PLUGIN_CONTROL_TOPIC = "system/plugin_control";
	private static final String PLUGIN_CONTROL_SOCKET_MSG = "{\"topic\":\"%s\", \"data\":{\"id\":\"%s\", \"state\":\"%s\"}}";
	/**
	 * Static and synchronized: filled by deletePlugin on request threads and drained head first by
	 * pingTask on the scheduler thread.
	 */
	private static List<DeletedPluginInfo> deletedPluginList = Collections.synchronizedList(new LinkedList<>());
	/**
	 * The order here is the order of roles passed to updatePluginRoles.
	 */
	private static final String DEFAULT_ROLE_LIST[] = new String[] { "Operator", "Admin", "AIB", "Root" };
	/**
	 * Used both as the temporary folder prefix and as the first part of every plugin role name.
	 */
	private static final String DELTA_PREFIX = "Delta";
	private static final String DEFAULT_SERVICE_URL_PATTERN = "http://localhost:%s";
	private static final String DELTA_PATH = ".delta";
	// Имя файла с адресами сервисов для маршрутизации в папке .delta домашней папки пользователя
	private static final String ROUTES_FILE_NAME = "delta.route";
	// Файл-флаг остановки шлюза: удаляется при запуске шлюза, создается при его остановке
	private static final String GATEWAY_STOP_FILE = "delta_gateway.stop";
	private static final String FILE_FOR_EXTRACT_ATTRIBUTE = "extract_file";
	/**
	 * Receives every state change from changePluginState as a JSON text message.
	 */
	@Autowired
	private WebSocketService socket;
	@Autowired
	private DeltaSecurityService securityService;
	@Autowired
	private DeltaSecurityConfig securityConfig;

	/**
	 * Used by runPluginProcess for a plugin's database settings; pluginInfo reads the same kind of
	 * row through dbParamRepo.
	 */
	@Autowired
	private DbParamRepo dbParam;
	@Autowired
	ObjectFactory<HttpSession> httpSessionFactory;
	@Autowired
	private DbParamRepo dbParamRepo;
	@Autowired
	private AppSettingsService appSettingsService;
	/**
	 * Kept as a string and passed to plugins as delta.shell.port, and used as the port of the
	 * delta route.
	 */
	@Value("${server.port}")
	private String shellPort;

	// <extractId, folder>
	private Map<String, Path> extractedPluginFolders = new ConcurrentHashMap<>();
	private ConfigProperties configProperties;
	private PluginsRegister pluginsRegister;
	private ModelMapper modelMapper;
	private PluginRepo pluginRepo;
	private PluginClient pluginClient;
	private LoggerAPIService loggerAPIService;

}
