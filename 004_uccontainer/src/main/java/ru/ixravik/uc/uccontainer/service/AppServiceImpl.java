/*
 * Runs the shell's lifecycle: it prepares directories and plugins at startup, stages a shell
 * update from an uploaded ZIP package, schedules an automatic restart, and shuts down on request
 * or when a stop file appears in the user's home. An uploaded update is stored, unpacked into the
 * update directory, checked against the running version and the installed plugins, and its
 * launcher files are extracted. The archive's version and date then stay in static fields, which
 * updateInfo and versionUpdate report until cleanUpdateDir or a failed upload resets them. A
 * shared task id lets only the most recently scheduled background thread trigger a restart.
 */
package ru.ixravik.uc.uccontainer.service;

import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.tomcat.util.http.fileupload.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.DeltaCoreApplication;
import ru.ixravik.uc.uccontainer.DeltaTrayIcon;
import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig;
import ru.ixravik.uc.uccontainer.exception.FileStorageException;
import ru.ixravik.uc.uccontainer.exception.ShellUpdateException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.VersionDateDto;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.Version;

@Service
public class AppServiceImpl implements AppService {

    private static final Logger log = LoggerFactory.getLogger(AppServiceImpl.class);
    /**
     * User-facing messages, each used both as the Result text and as the action log entry in the
     * jar-upload path.
     */
    private static final String FILE_NAME_IS_EMPTY = "Имя файла обновления ПП «Дельта» или его содержимое не может быть пустым.";
    private static final String COPY_ERROR = "Ошибка при копировании файла обновления ПП «Дельта». ";
    private static final String UNSUPPORTED_EXTENSION = "Несовместимое имя или расширение файла обновления ПП «Дельта».";
    /**
     * Names used by the deprecated File-based update: the tool directory beside the working
     * directory, the name the archive is moved to, and the script name for Windows and for Linux.
     */
    private static final String UPDATE_TOOL_DIR = "uni_client_update_tool";
    private static final String UPDATE_FILENAME = "uni_client_update.zip";
    private static final String UPDATE_TOOL_FILENAME = "update-tool.cmd";
    private static final String UPDATE_TOOL_FILENAME_LINUX = "update-tool.sh";

    /**
     * Version data read from an archive's properties entry: the version the update installs and
     * the minimum running version it requires.
     */
    class VersionInfo {
        private String _updateVersion, _requiredVersion;

        public VersionInfo(String updateVersion, String requiredVersion) {
            this._updateVersion = updateVersion;
            this._requiredVersion = requiredVersion;
        }

        public String getUpdateVersion() {
            return _updateVersion;
        }

        public String getRequiredVersion() {
            return _requiredVersion;
        }
    }

    /**
     * The presence of this file is the external stop signal that stopControl polls; its path is
     * resolved once, when the class loads.
     */
    private static final File STOP_FILE;

    static {
        STOP_FILE = Paths.get(System.getProperty("user.home"), ".delta", "delta.stop").toFile();
    }


    /**
     * Script path of the last successful deprecated File-based update; that method assigns it only
     * at its end, after every step has succeeded.
     */
    private Path pathUpdateToolScriptInTmpDir;
    private PluginsRegister pluginsRegister;
    private PluginManagerServiceImpl pluginManagerService;
    private ConfigProperties configProperties;

    /**
     * Field-injected beans used alongside the three constructor-injected ones; closing this
     * context is what ends the application.
     */
    @Autowired
    ConfigurableApplicationContext context;

    @Autowired
    LoggerAPIService loggerAPIService;

    @Autowired
    NotificationService notificationService;

    @Autowired
    LiquiBaseServiceImpl liquiBaseService;

    @Autowired
    FileStorageService fileStorageService;

    @Autowired
    AppSettingsService appSettings;

    // Задача для выполнения перезапуска оболочки (id)
    private static volatile String restartTaskUID = "";
    /**
     * Update archive from the last successful upload; refreshAutoupdateTask reschedules against
     * it, and it stays null until an upload succeeds.
     */
    private static Path restartTaskPath = null;

    // Признак останова всех расширений
    public static boolean ALL_PLUGINS_STOPPED = false;

    /**
     * Fallback for an archive whose properties lack project.version; it passes the length and dot
     * check in getVersionFromZip.
     */
    private static final String DEFAULT_VERSION = "0.0.1";

    /**
     * Version and date of the staged update, static so every reader sees what the last
     * getVersionFromZip set; an empty VER means no update is staged.
     */
    private static String VER = "";
    private static String DATE = "";
    /**
     * Restart time format for calculateSeconds, with two-digit hours, minutes and seconds; a value
     * without seconds, such as 03:00, does not parse.
     */
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * True while a restart thread is waiting; it is set and cleared under the class lock together
     * with restartTaskUID.
     */
    volatile boolean flRestartTask = false;

    /**
     * Reports whether a restart thread is waiting, reading the volatile flag without taking the
     * lock.
     */
    @Override
    public boolean isRestartTask() {
        return flRestartTask;
    }

    /**
     * Set after a successful upload, or when updateInfo finds a staged archive; cleared by
     * cleanUpdateDir and at the start of updateInfo.
     */
    boolean isReadyForUpdate = false;

    /**
     * The plugin register, plugin manager and configuration come in through the constructor; the
     * other collaborators are field-injected after construction, so they cannot be used inside
     * this constructor.
     */
    @Autowired
    public AppServiceImpl(PluginsRegister pluginsRegister, PluginManagerServiceImpl pluginManagerService, ConfigProperties configProperties) {
        this.pluginsRegister = pluginsRegister;
        this.pluginManagerService = pluginManagerService;
        this.configProperties = configProperties;
    }

    /**
     * Runs MyFileUtils.checkDirExists over each working directory: a main, tmp and upload
     * directory for plugins, Nsi and PakMeta, plus the mail directory for transport packages.
     */
    @Override
    public void checkDirectoriesStructure() {
        MyFileUtils.checkDirExists(configProperties.getPluginsPath());
        MyFileUtils.checkDirExists(configProperties.getPluginsTmpPath());
        MyFileUtils.checkDirExists(configProperties.getPluginsUploadPath());

        MyFileUtils.checkDirExists(configProperties.getNsiPath());
        MyFileUtils.checkDirExists(configProperties.getNsiTmpPath());
        MyFileUtils.checkDirExists(configProperties.getNsiUploadPath());

        MyFileUtils.checkDirExists(configProperties.getPakMetaPath());
        MyFileUtils.checkDirExists(configProperties.getPakMetaTmpPath());
        MyFileUtils.checkDirExists(configProperties.getPakMetaUploadPath());

        MyFileUtils.checkDirExists(configProperties.getTransportPackagesInMail());
    }

    @Override
    public void cleanPluginsTmpDir() {
        try {
            // A failure here is only logged, so startup goes on with any leftover files still in
            // place.
            FileUtils.cleanDirectory(new File(configProperties.getPluginsTmpPath()));
        } catch (IOException e) {
            log.error("После старта Оболочки не удалось очистить директорию /plugins/tmp");
        }
    }

    /**
     * Starts each installed plugin whose active flag is Boolean.TRUE, so a null flag counts as
     * inactive, and a null plugin list starts nothing; each start is logged under the caller's
     * operation id.
     */
    @Override
    public void startPlugins(Long operId) {
        List<Plugin> installedPlugins = pluginsRegister.getInstalledPlugins();
        if (installedPlugins != null) {
            installedPlugins.forEach(p -> {
                if (Boolean.TRUE.equals(p.getActive())) {
                    pluginManagerService.startPlugin(p.getId());
                    String msg = "Расширение " + p.getName() + " запускается...";
                    log.info(msg);
                    loggerAPIService.logEvent(operId, getClass().getName(), msg, EventStates.EXECUTED.Id());
                }
            });
        }
    }

    /**
     * Wraps the MyFileUtils extraction so that a read failure becomes ShellUpdateException, which
     * the upload handler catches and turns into a failed Result. The application.properties name
     * is the entry getVersionFromZip later reads from the extracted file.
     */
    private Path extractUpdateFromCZPOPack(Path tempFilePath, Path targetDir, String targetName) throws ShellUpdateException {
        Path storedUpdateFile;
        try {
            storedUpdateFile = MyFileUtils.extractUpdateFromCZPOPack(tempFilePath, targetDir, targetName, "application.properties");
        } catch (IOException e) {
            throw new ShellUpdateException("Ошибка чтения файла архива обновления", e);
        }
        return storedUpdateFile;
    }
/*
 скачиваем из ZIP-посылки файл с обновлением оболочки
 Из пакета предоставляется его версия. Файл не распаковывается, дальше он будет
 использоваться для перезаписи файлов оболочки.
 */

    @Override
    public Result updateUniClientFromZIP(MultipartFile uniClientZIP) {
        // Opens a logged action whose id ties together every event below; each return path ends it
        // once, with EXECUTED on success or ACTION_ERROR otherwise.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_UPD_SHL.id(),
                ShellAction.getExtName(), ShellAction.getVersion());
        Path updatePath = Path.of(configProperties.getUniclientUpdatePath());
        boolean cleanUpdateDirOnException = true;
        Path storedUpdateFile;
        try {
            if (uniClientZIP != null) {
                Files.createDirectories(updatePath);

                // Проверяем, имеется ли в директории файлы, отличные от заданного архива
                storedUpdateFile = null;
                // The update directory may hold only the file being uploaded. Entries with any
                // other name are deleted, and one that cannot be deleted aborts the update. A file
                // with the upload's name is reused as it is, so sending the same archive again
                // skips the storing and extraction steps.
                for (File updFile : updatePath.toFile().listFiles()) {
                    if (!updFile.getName().equals(uniClientZIP.getOriginalFilename())) {
                        // найден файл не из архива, удаляем
                        if (!updFile.delete()) {
                            throw new ShellUpdateException("Каталог обновления содержит посторонние файлы");
                        }
                    } else {
                        // найден файл, подлежащий обработке (постараюсь оставить его нетронутым)
                        storedUpdateFile = updFile.toPath();
                    }
                }

                // No reusable file was found, so the upload is stored in a fresh temp directory
                // and the shell update is extracted from it into the update directory; the finally
                // block removes the temp directory whether extraction succeeds or throws.
                if (storedUpdateFile == null) {
                    // файл не найден, будем разбирать поступивший файл

                    // сохраняем его во временную директорию
                    Path tempUpdatePath = Files.createTempDirectory("delta");
                    try {
                        storedUpdateFile = fileStorageService.storeFile(uniClientZIP, tempUpdatePath);


                        // From here on, storedUpdateFile points at the extracted file in the
                        // update directory, or is null when the package carries no shell update.
                        storedUpdateFile = extractUpdateFromCZPOPack(storedUpdateFile, updatePath, null);
                    } finally {
                        org.apache.commons.io.FileUtils.deleteDirectory(tempUpdatePath.toFile());
                    }
                }

                // A package without a shell update is reported as code 1 without throwing, so on
                // this path the update directory is not cleaned.
                if (storedUpdateFile == null) {
                    loggerAPIService.endAction(operId, "Обновление оболочки не найдено в архиве " + uniClientZIP.getName(), ActionStates.ACTION_ERROR.Id());
                    return new Result(1, "В загруженном архиве отсутствует обновление оболочки", null);
                }

                loggerAPIService.logEvent(operId, getClass().getName(), "Файл обновления размещен в директории обновления", EventStates.EXECUTED.Id());

                // Reading the version also sets the static VER and DATE; if the update is rejected
                // later, the catch block resets VER, so a rejected update is never reported as
                // staged.
                VersionInfo info = getVersionFromZip(storedUpdateFile.toFile());
                String version = info.getUpdateVersion();
                String currentVersion = configProperties.getProjectVersion();
                // Rejects the update unless Version ranks its version above the running one, so
                // reinstalling the running version fails.
                if (Version.compare(version).le(currentVersion)) {
                    throw new ShellUpdateException("Ошибка подготовки обновления: версия устанавливаемого обновления меньше или равна текущей.");
                }

                // Проверить если в файле более высокое требование
                String required = info.getRequiredVersion();
                // The archive's required-version value, 0.0.1 when absent, is the minimum running
                // version allowed to take this update.
                if (Version.compare(currentVersion).lt(required)) {
                    throw new ShellUpdateException("Это обновление предназначено для версии оболочки " + required + " или выше.");
                }

                loggerAPIService.logEvent(operId, getClass().getName(), "Сверены версия установленной Дельты: " + currentVersion + " и версия обновления: " + version, EventStates.EXECUTED.Id());

                // Non-null when at least one installed plugin needs a higher version than the
                // update provides; the message lists those plugins' names.
                StringBuffer notCompatiblePlugins = checkPluginsDeltaVersion(version);
                if (notCompatiblePlugins != null) {
                    throw new ShellUpdateException("Расширение " + notCompatiblePlugins.toString() + " не совместимо с устанавливаемой версией");
                }

                loggerAPIService.logEvent(operId, getClass().getName(), "Сверена минимально допустимая для расширений версия Дельта", EventStates.EXECUTED.Id());

                // извлекаем exe файл и delta_run.jar файл в целевой каталог
                MyFileUtils.decompressByFileList(
                        storedUpdateFile.toAbsolutePath().toString(),
                        configProperties.getProjectDir(),
                        List.of("delta.exe", "delta_run.jar")
                );

                loggerAPIService.logEvent(operId, getClass().getName(), "Выполнено обновление лаунчера", EventStates.EXECUTED.Id());

                loggerAPIService.endAction(operId, "Выполнена подготовка к обновлению. Для завершения требуется перезапуск Дельта. ", ActionStates.EXECUTED.Id());

                // Remembered so that refreshAutoupdateTask can reschedule against the same archive
                // after the settings change; a restart thread starts here only when autorestart is
                // enabled.
                restartTaskPath = storedUpdateFile;
                if (appSettings.isUsedAutorestart()) {
                    createRestartTask(storedUpdateFile);
                }

                isReadyForUpdate = true;

                return new Result(0, "Подготовка к обновлению выполнена успешно. Для завершения обновления закройте ПП \"Дельта\" и выполните повторный запуск. ВНИМАНИЕ! Перед запуском рекомендуется сделать резервную копию!", null);
            } else {
                throw new ShellUpdateException("Ошибка подготовки обновления: не задан файл обновления");
            }
        } catch (IOException | FileStorageException | ShellUpdateException e) {
            // Any failure is logged, the action is closed as an error, the whole update directory
            // is emptied and VER is cleared, so no partly staged update stays behind; the caller
            // gets code 1 with the exception text.
            log.error(e.getLocalizedMessage(), e);
            loggerAPIService.endAction(operId, "" + e.getLocalizedMessage(), ActionStates.ACTION_ERROR.Id());
            if (cleanUpdateDirOnException) {
                VER = "";
                MyFileUtils.cleanDir(updatePath.toFile());
            }
            VER = "";
            return new Result(1, "" + e.getLocalizedMessage(), null);
        }
    }

    /**
     * Рассчитанное время из конфига преобразуем в количество секунд до момента,
     * когда произойдет перезапуск, с текущего времени
     */
    public Long calculateSeconds(@RequestParam String inputTime) {
        // Only wall-clock times are compared, so a target earlier than now means tomorrow: at
        // 23:00:00 with input 01:30:00 the difference is -77400, and adding 86400 gives 9000
        // seconds. An equal time gives 0, so the restart thread does not wait. Any parse failure,
        // a null input included, yields -1, which createRestartTask treats as an invalid setting.
        try {
            // Получаем текущее время
            LocalTime currentTime = LocalTime.now();

            // Парсим введенное время из строки
            LocalTime specifiedTime = LocalTime.parse(inputTime, formatter);

            // Высчитываем разницу между текущим временем и введенным
            long secondsDifference = ChronoUnit.SECONDS.between(currentTime, specifiedTime);

            // Если введенная дата раньше текущей, прибавляем к секундам 24 часа
            if (secondsDifference < 0) {
                secondsDifference = (60 * 60 * 24 + secondsDifference);
            }

            return secondsDifference;
        } catch (Exception e) {
            // В случае некорректного формата времени возвращаем -1 в качестве ошибки
            return -1L;
        }


    }

    /**
     * Перезапуски выполняются в соответствии с настройками:
     * -- с момента получения файла обновления (или нахождения файла в каталоге обновления) ждем
     * заданное в настройках время и выполняем перезагрузку
     * -- при назначении нового времени обновления выполняем отсчет заново, предыдущая задача отменяется
     * -- перезапуск отменяется если удаляем файл обновления
     */
    @Override
    public void createRestartTask(Path storedUpdateFile) {
        // рассчитать сколько секунд ждать перезагрузки:
        // -- до текущей времени если указано точное время
        // -- либо время задержки + к текущей
        boolean atTime = appSettings.isUsedAutorestartAtTime();
        // In fixed-time mode the delay is the number of seconds until the next occurrence of the
        // configured time; otherwise the configured delay is used as a number of seconds.
        int delaySeconds = atTime ? calculateSeconds(appSettings.getAutorestartTime()).intValue()
                : appSettings.getAutorestartDelay();
        // An unparsable time clears both the flag and the task id, so any thread already waiting
        // finds its id no longer current and cancels itself; no new thread is started.
        if (atTime && delaySeconds < 0) {
            log.error("Некорректный формат времени перезапуска оболочки: " + appSettings.getAutorestartTime());
            // прежняя задача отменяется, как и при назначении нового времени
            synchronized (AppServiceImpl.class) {
                flRestartTask = false;
                restartTaskUID = "";
            }
            return;
        }
        if (atTime) {
            String msg = "Запланирован перезапуск оболочки в " + appSettings.getAutorestartTime();
            loggerAPIService.log(ShellAction.SHL_EXIT.id(), msg, ActionStates.WARNING.Id(), true, DeltaSecurityConfig.LOCALHOST);
        } else {
            String msg = "Запланирован перезапуск оболочки через " + delaySeconds + " секунд";
            loggerAPIService.log(ShellAction.SHL_EXIT.id(), msg, ActionStates.WARNING.Id(), true, DeltaSecurityConfig.LOCALHOST);
        }
        // Флаг включения задачи перезапуска - только эта задача должна выполниться
        String currentUID = UUID.randomUUID().toString();
        // Each call issues a new random id and makes it current under the class lock. Only the
        // thread holding the current id may restart, so scheduling again supersedes earlier waits
        // without interrupting them.
        synchronized (AppServiceImpl.class) {
            flRestartTask = true;
            restartTaskUID = currentUID;
        }
        // запустить задачу в отдельном потоке на нужное колчиество времени
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Определяем текущую задачу
                log.info("Ожидание перезапуска оболочки, с: " + delaySeconds + ", задача: " + currentUID);

                // After the wait, a restart goes ahead only if this task's id is still current,
                // the update archive still exists (deleting it cancels the restart) and
                // autorestart is still enabled.
                try {
                    Thread.sleep(delaySeconds * 1000);
                } catch (InterruptedException e) {
                    // When interrupted, the thread restores the interrupt flag and goes straight
                    // to the check below instead of waiting out the delay.
                    log.error("Прервана задача перезапуска Оболочки");
                    Thread.currentThread().interrupt();
                }

                // Получим текущий идентификатор задачи и проверим на совпадение с инициированным
                // иначе ничего не делаем
                if (currentUID.equals(restartTaskUID) &&
                        (storedUpdateFile != null) && storedUpdateFile.toFile().exists() &&
                        appSettings.isUsedAutorestart()) {

                    // перезагрузиться
                    restart();
                } else {
                    // отменено
                    log.info("Задача перезапуска оболочки " + currentUID + " отменена");

                    // The flag is cleared only while this thread still owns the current id, so a
                    // cancelled older thread cannot clear the flag of a newer task that is still
                    // waiting.
                    synchronized (AppServiceImpl.class) {
                        if (currentUID.equals(restartTaskUID)) {
                            flRestartTask = false;
                        }
                    }
                }
            }
        });
        // A daemon thread does not keep the JVM alive, so a pending restart does not hold up a
        // normal shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void refreshAutoupdateTask() {

        // изменение настроечных данных - обновления уведомления по перезагрузке
        createRestartTask(restartTaskPath);

    }


    /**
     * скачиваем из ZIP-посылки файл с обновлением оболочки
     * Из пакета предоставляется его версия. Файл не распаковывается, дальше он будет
     * использоваться для перезаписи файлов оболочки.
     */
    @Override
    @Deprecated
    public Result updateUniClientFromZIP(File uniClientZIP) {
        // Begins a logged action. This path copies the update tool from the working directory to
        // the temp directory, moves the given archive there and writes a script that backs up the
        // install, unpacks the update over it and relaunches.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_UPD_SHL.id(),
                ShellAction.getExtName(), ShellAction.getVersion());

        String userDir = System.getProperty("user.dir");
        String tmpDir = System.getProperty("java.io.tmpdir");

        Path pathUpdateTool = Path.of(userDir, UPDATE_TOOL_DIR);
        Path pathUpdateToolInTmpDir = Path.of(tmpDir, UPDATE_TOOL_DIR);
        Path pathUpdateToolScriptInTmpDir = pathUpdateToolInTmpDir;

        try {
            // Очистка временной папки от файлов обновления старой версии
            org.apache.commons.io.FileUtils.deleteDirectory(pathUpdateToolInTmpDir.toFile());
            // Копируем папку с установленными в директории установки Дельты файлами обновления
            // во временную директорию
            org.apache.commons.io.FileUtils.copyDirectory(pathUpdateTool.toFile(), pathUpdateToolInTmpDir.toFile());

            // Reads the version and sets VER and DATE; here only plugin compatibility can reject
            // the update, and the version order is used further down to decide a database
            // rollback.
            VersionInfo info = getVersionFromZip(uniClientZIP);
            String version = info.getUpdateVersion();

            StringBuffer notCompatiblePlugins = checkPluginsDeltaVersion(version);
            if (notCompatiblePlugins != null) {
                loggerAPIService.endAction(operId, "Расширение " + notCompatiblePlugins.toString() + " не совместимо с устанавливаемой версией", ActionStates.ACTION_ERROR.Id());
                return new Result(1, "Расширение " + notCompatiblePlugins.toString() + " не совместимо с устанавливаемой версией", null);
            }

            loggerAPIService.logEvent(operId, getClass().getName(), "Сверены минимальные допустимые версии Дельты расширений", EventStates.EXECUTED.Id());

            // Перемещаем файл обновления во временную директорию утилиты обновления
            org.apache.commons.io.FileUtils.moveFile(uniClientZIP, Path.of(tmpDir, UPDATE_TOOL_DIR, UPDATE_FILENAME).toFile());

            loggerAPIService.logEvent(operId, getClass().getName(), "Файл обновления перемещен в директорию обновления", EventStates.EXECUTED.Id());

            // The install directory is taken as the parent of the working directory; both scripts
            // archive and unpack into it.
            Path deltaDir = Path.of(userDir).getParent();
            // Формируем скрипт обновления для текущей ОС
            if (Platform.isLinux()) {
                // JNA's Platform picks the shell script on Linux; every other platform gets the
                // cmd script.
                pathUpdateToolScriptInTmpDir = Path.of(tmpDir, UPDATE_TOOL_DIR, UPDATE_TOOL_FILENAME_LINUX);
                createUpdateToolScriptForLinux(pathUpdateToolScriptInTmpDir.toFile(), deltaDir);

            } else {
                pathUpdateToolScriptInTmpDir = Path.of(tmpDir, UPDATE_TOOL_DIR, UPDATE_TOOL_FILENAME);
                createUpdateToolScript(pathUpdateToolScriptInTmpDir.toFile(),
                        deltaDir, pathUpdateToolInTmpDir);
            }

            loggerAPIService.logEvent(operId, getClass().getName(), "Подготовлен скрипт обновления", EventStates.EXECUTED.Id());

            // откатываем изменения к версии

            if (liquiBaseService.compareVersions(version, configProperties.getProjectVersion()) < 0) {
                // When liquiBaseService.compareVersions ranks the update's version below the
                // running one, the database schema is rolled back to that version before the files
                // are replaced.
                liquiBaseService.rollback(version);

                loggerAPIService.logEvent(operId, getClass().getName(), "Откат структуры БД до версии: " + version, EventStates.EXECUTED.Id());

            }

        } catch (IOException e) {
            // Each failure ends the action as an error and returns code 1 with the exception text.
            log.error(e.getLocalizedMessage());
            loggerAPIService.endAction(operId, "Ошибка при копировании файла обновления ПП «Дельта». " + e.getLocalizedMessage(), ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Ошибка подготовки скрипта обновления:" + e.getLocalizedMessage(), null);
        } catch (ShellUpdateException e) {
            log.error(e.getLocalizedMessage());
            loggerAPIService.endAction(operId, "Ошибка обновления:" + e.getLocalizedMessage(), ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Ошибка обновления:" + e.getLocalizedMessage(), null);
        }
        log.info("Выполнена подготовка выполнения обновления", pathUpdateToolInTmpDir.toString());
        loggerAPIService.endAction(operId, "Выполнена подготовка выполнения обновления. " +
                "Для завершения выполняется внешний скрипт перезаписи файлов ПП «Дельта»", ActionStates.EXECUTED.Id());
        // The field is written only here, after every step has succeeded; the Result carries the
        // temp tool directory path as its data.
        this.pathUpdateToolScriptInTmpDir = pathUpdateToolScriptInTmpDir;
        return new Result(0, "Выполнена подготовка выполнения обновления", pathUpdateToolInTmpDir.toString());
    }

    /**
     * Joins, in register order, the getNameRus values of the installed plugins whose required
     * version is above the given one; two such plugins A and B give "A; B". Returns null rather
     * than an empty buffer when no plugin qualifies, and callers read null as compatible. The
     * AtomicReference only lets the lambda replace the captured value.
     */
    private StringBuffer checkPluginsDeltaVersion(String version) {
        AtomicReference<StringBuffer> result = new AtomicReference<>(null);
        pluginsRegister.getInstalledPlugins().forEach(plugin -> {
            if (Version.compare(version).lt(plugin.getDeltaVersion())) {
                if (result.get() == null) {
                    result.set(new StringBuffer().append(plugin.getNameRus()));
                } else {
                    result.get().append("; ").append(plugin.getNameRus());
                }
            }
        });
        return result.get();
    }

    /**
     * Reads application.properties from the archive root. If that entry is absent, or
     * project.version is shorter than three characters or has no dot, the archive is rejected: 1.2
     * passes and 12 fails, while a missing project.version falls back to 0.0.1 and passes. On
     * success VER and DATE are set as a side effect, with DATE taken from project.date and
     * possibly null. Any I/O error, including a file that is not a ZIP, becomes
     * ShellUpdateException.
     */
    private VersionInfo getVersionFromZip(File zip) throws ShellUpdateException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry zipEntry = zipFile.getEntry("application.properties");
            if (zipEntry == null) {
                throw new ShellUpdateException("Архив не содержит корректных данных о версии");
            }
            InputStream inputStream = zipFile.getInputStream(zipEntry);
            Properties deltaConfigProperties = new Properties();
            deltaConfigProperties.load(inputStream);

            // проверить что указана версия и она корректна
            String version = deltaConfigProperties.getProperty("project.version", DEFAULT_VERSION);
            String required = deltaConfigProperties.getProperty("delta.required", "0.0.1");
            if (version.length() < 3 || !version.contains(".")) {
                throw new ShellUpdateException("Архив не содержит корректных данных о версии");
            }
            VER = version;
            DATE = deltaConfigProperties.getProperty("project.date");

            return new VersionInfo(version, required);
        } catch (IOException e) {
            throw new ShellUpdateException("Ошибка чтения файла архива обновления", e);
        }
    }

    /**
     * Writes a cmd script of five commands. It archives the install directory into its Archives
     * folder with the bundled 7za tool, skipping Archives itself, and extracts the relative
     * uni_client_update.zip over the install with overwrite (-aoa), excluding sqldb/data and
     * plugins. It then changes drive and directory with cd /D, starts the launcher and exits.
     */
    private void createUpdateToolScript(File updateToolScript, Path deltaDir,
                                        Path pathUpdateToolDirInTmpDir) throws IOException {
        // 7za.exe распаковывает архив в каталог Дельты (-aoa для перезаписи)
        LocalDateTime now = LocalDateTime.now();
        // The backup name comes from the current time in the given pattern, so each run writes a
        // new archive.
        String archName = now.format(DateTimeFormatter.ofPattern("yyyy-dd-MM_HH-mm-ss")) + ".zip";
        Path archPath = Path.of(deltaDir.toString(), "Archives", archName);
        // добавить в архив каталог Дельты без подкаталога Архивы, рекурсивно включая все каталоги и их файлы
        String command_arch = "\"" + pathUpdateToolDirInTmpDir + "/7za.exe\" a -tzip -xr!Archives* \"" + archPath + "\" \"" + deltaDir + "\"";
        String command_exctract = "\"" + pathUpdateToolDirInTmpDir + "/7za.exe\" x -o\"" + deltaDir.toString() + "\" -xr!sqldb/data -xr!plugins -aoa uni_client_update.zip";
        String command_cd = "cd /D \"" + deltaDir.toString() + "\"";
        String command_start = "start delta.exe";
        updateToolScript.setWritable(true);
        // The script is encoded in CP866, so non-ASCII characters in the paths are written for a
        // console using that OEM code page.
        FileWriterWithEncoding fileWriter = new FileWriterWithEncoding(updateToolScript, Charset.forName("CP866"));
        try (BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            bufferedWriter.write(command_arch);
            bufferedWriter.newLine();
            bufferedWriter.write(command_exctract);
            bufferedWriter.newLine();
            bufferedWriter.write(command_cd);
            bufferedWriter.newLine();

            bufferedWriter.write(command_start);
            bufferedWriter.newLine();

            bufferedWriter.write("exit");
            bufferedWriter.newLine();
            bufferedWriter.close();
        }
    }

    /**
     * Writes the same steps as one semicolon-separated shell line: cd into the install and create
     * Archives/; zip the tree into Archives, leaving that folder out; unzip the update over the
     * install with -o, excluding backend/plugins and backend/sqldb; then run the launcher from the
     * install directory.
     */
    private void createUpdateToolScriptForLinux(File updateToolScript, Path deltaDir) throws IOException {
        LocalDateTime now = LocalDateTime.now();
        String archName = now.format(DateTimeFormatter.ofPattern("yyyy-dd-MM_HH-mm-ss")) + ".zip";

        // The update archive is expected beside the script, where the File-based update moves it
        // under UPDATE_FILENAME.
        String source = Path.of(updateToolScript.getParent(), UPDATE_FILENAME).toAbsolutePath().toString();
        String archivesDir = "Archives/";
        FileWriter fileWriter = new FileWriter(updateToolScript);
        try (BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            String script = String.format("cd \"%s\";mkdir -p \"%s\";zip  -r \"%s\" ./ -x \"%s\"\\* \"%s\"**\\*;unzip -o \"%s\" -d \"%s\" -x \"backend/plugins/*\" \"backend/sqldb/*\";./delta", deltaDir, archivesDir, Path.of(archivesDir, archName), archivesDir, archivesDir, source, deltaDir);
            log.debug("update script: " + script);
            bufferedWriter.write(script);
            bufferedWriter.close();
        }
        // Makes the script executable for everyone; Runtime.exec returns without waiting for chmod
        // to finish.
        Runtime.getRuntime().exec("chmod a+x " + updateToolScript.getCanonicalPath());
    }

    @Deprecated
    @Override
    public Result updateUniClient(MultipartFile uniClientJar) {
        // Accepts only a non-empty upload whose original file name ends with the name in the
        // pattern, in any letter case, since find is used with an end anchor. The upload is copied
        // under a fixed lower-case name into the update directory, replacing any earlier copy.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_UPD_SHL.id(),
                ShellAction.getExtName(), ShellAction.getVersion());
        if (!(uniClientJar == null || uniClientJar.isEmpty())) {
            Pattern ptrn = Pattern.compile("delta\\.jar$", Pattern.CASE_INSENSITIVE);
            Matcher mtchr = ptrn.matcher(uniClientJar.getOriginalFilename());
            if (!mtchr.find()) {
                loggerAPIService.logEvent(operId, getClass().getName(), UNSUPPORTED_EXTENSION, EventStates.ACTION_ERROR.Id());
                loggerAPIService.endAction(operId, UNSUPPORTED_EXTENSION, ActionStates.ACTION_ERROR.Id());
                return new Result(1, UNSUPPORTED_EXTENSION, null);
            }

            File directory = new File(configProperties.getUniclientUpdatePath());
            if (!directory.exists()) {
                // mkdir creates only the last path element, so when a parent is missing the
                // directory stays absent and the copy below fails with an I/O error.
                directory.mkdir();
                loggerAPIService.logEvent(operId, getClass().getName(), "создана директория для обновления: " + directory.getAbsolutePath(), EventStates.EXECUTED.Id());
            }
            File fileDest = new File(directory.getAbsolutePath(), "delta.jar");
            try {
                // FileCopyUtils.copy closes both streams when it finishes.
                FileCopyUtils.copy(uniClientJar.getInputStream(), new FileOutputStream(fileDest));
                loggerAPIService.logEvent(operId, getClass().getName(), "скопирован jar-файл оболочки", EventStates.EXECUTED.Id());
            } catch (IOException e) {
                log.error(e.getMessage());
                loggerAPIService.logEvent(operId, getClass().getName(), e.getLocalizedMessage(), EventStates.ACTION_ERROR.Id());
                loggerAPIService.endAction(operId, COPY_ERROR, ActionStates.ACTION_ERROR.Id());
                return new Result(1, COPY_ERROR, null);
            }
            loggerAPIService.endAction(operId, "Обновление успешно произведено. Для фиксации обновления пользователю предложено перезапустить ПП «Дельта»", ActionStates.EXECUTED.Id());
            return new Result(0, "Для фиксации обновления перезапустите ПП «Дельта»", null);
        }
        // A null or empty upload ends up here.
        loggerAPIService.endAction(operId, FILE_NAME_IS_EMPTY, ActionStates.ACTION_ERROR.Id());
        return new Result(1, FILE_NAME_IS_EMPTY, null);
    }

    @Override
    public Result checkDirectoryAccess(String path) {
        File file = new File(path);
        // Both the NIO check and File.canWrite must pass; a path that does not exist fails
        // Files.isWritable and yields code 1.
        if (Files.isWritable(Paths.get(path)) && file.canWrite()) {
            return new Result(0, "Директория доступна для записи");
        }
        return new Result(1, "К указанной директории отсутствует доступ/доступ на запись.");
    }

    /**
     * останавливает все запущенные расширения через сервис расширений
     */
    @Override
    public void shutdownAllPlugins() {
        // Runs under its own logged action; the static ALL_PLUGINS_STOPPED flag takes whatever
        // shutdownAll returns, and the action is closed as executed in either case.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_EXIT.id(),
                ShellAction.getExtName(), ShellAction.getVersion());
        ALL_PLUGINS_STOPPED = pluginManagerService.shutdownAll(operId);
        loggerAPIService.endAction(operId, "Завершение работы оболочки выполнено успешно.", ActionStates.EXECUTED.Id());

    }

    @Override
    public ResponseEntity<Object> getReadMe() {
        // README.md is resolved against the working directory; when it is missing an empty one is
        // created so a file response can still be built, and a failure to create it is only
        // printed.
        String name = "README.md";
        File file = new File(name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return MyFileUtils.getFileResponseEntity(file.toPath(), MediaType.TEXT_MARKDOWN);
    }

    @Override
    public String getReadMeText() {
        // Returns an empty string when README.md is missing. Each line is followed by \n, so CRLF
        // endings become LF and non-empty text always ends with a newline; on a read error the
        // lines read so far are returned.
        String name = "README.md";
        StringBuilder stringBuilder = new StringBuilder();
        File file = new File(name);
        if (!file.exists()) {
            return "";
        }

        try (FileReader fr = new FileReader(file, StandardCharsets.UTF_8)) {
            BufferedReader reader = new BufferedReader(fr);
            String line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line).append("\n");
                line = reader.readLine();
            }
            reader.close();
            fr.close();
        } catch (IOException e) {
            log.error("Ошибка чтения README", e);
        }
        return stringBuilder.toString();
    }

    /**
     * Ежесекундно производит проверку наличия файла останова, выполняет
     * останов расширений и завершает работу Оболочки
     */
    @Scheduled(fixedRate = 1000)
    public void stopControl() {
        // Polled every second. The stop file is deleted first so the next tick does not repeat the
        // shutdown; then plugins are stopped, removing the tray icon is tried with any failure
        // only logged, and the Spring context is closed if still active.
        if (STOP_FILE.exists()) {
            log.info("Получен сигнал остановки из командной строки");
            STOP_FILE.delete();
            shutdownAllPlugins();
            try {
                DeltaTrayIcon.remove();
            } catch (Exception e) {
                log.error("Значок не был удален из области уведомлений", e);
            }
            if (context != null) {
                if (context.isActive()) {
                    context.close();
                }
            }
        }
    }

    @Override
    public void cleanUpdateDir() {
        // Clears the staged version and date along with the directory contents, so updateInfo and
        // versionUpdate stop reporting an update.
        Path pathUpdate = Paths.get(configProperties.getUniclientUpdatePath());
        log.info("Папка обновлений очищена - " + pathUpdate.toString());
        VER = "";
        DATE = "";
        MyFileUtils.cleanDir(pathUpdate.toFile());
        isReadyForUpdate = false;
    }

    @Override
    public String updateInfo() {
        // The flag is recomputed on each call and ends true only when a .zip file remains in the
        // update directory and VER is set. A missing or unreadable directory makes listFiles
        // return null, which clears VER just as an empty directory does.
        isReadyForUpdate = false;
        File file = new File(configProperties.getUniclientUpdatePath());
        FilenameFilter filenameFilter = (dir, name) -> name.endsWith(".zip");
        File[] files = file.listFiles(filenameFilter);

        if (files == null) {
            VER = "";
        }

        if (files != null) {
            if (files.length == 0) {
                VER = "";
            }
        }

        if (!VER.equals("")) {
            DateTimeFormatter dateTimeFormatter =
                    DateTimeFormatter.ofPattern("dd.MM.yyyy");
            // DATE must be an ISO date for LocalDate.parse; it is shown as day.month.year.
            LocalDate localDate = LocalDate.parse(DATE);
            isReadyForUpdate = true;
            return "Обновление до версии " + VER + " от " +
                    localDate.format(dateTimeFormatter) + " готово к установке, перезапустите Дельту";
        }

        return "";
    }

    @Override
    public VersionDateDto versionUpdate() {
        // Null when nothing is staged; otherwise the raw VER and DATE strings.
        if (!VER.equals("")) {
            VersionDateDto versionDateDto = new VersionDateDto();
            versionDateDto.setDate(DATE);
            versionDateDto.setVersion(VER);
            return versionDateDto;
        }
        return null;
    }

    @Override
    public void stop() {
        // Plugins are stopped before the context is closed, so their shutdown runs while the
        // context's beans are still available.
        log.info("Остановка расширений");
        shutdownAllPlugins();
        log.info("Завершение работы");
        context.close();
    }

    /**
     * формирует корректный останов с последующим перезапуском
     */
    @Override
    public void restart() {
        // Restart mode is set on the application class before stop closes the context, since stop
        // ends this application and nothing after it here runs in a live context.
        DeltaCoreApplication.setRestartMode();
        log.info("Установлен режим завершения с перезапуском");
        loggerAPIService.log(ShellAction.SHL_EXIT.id(), "Будет выполнен перезапуск оболочки", ActionStates.EXECUTED.Id(), true, DeltaSecurityConfig.LOCALHOST);
        stop();
    }

    @Override
    public String version() {
        // The running version, the same value the upload path compares update versions against.
        return configProperties.getProjectVersion();
    }

    @Override
    public boolean isUpdating() {
        // Reflects the last value set by a successful upload, by cleanUpdateDir or by updateInfo.
        return isReadyForUpdate;
    }

    private static final String LINUX_UPDATE_SCRIPT = "cd \"%s\";mkdir -p \"%s\";zip  -r \"%s\" ./ -x \"%s\"\\* \"%s\"**\\*;unzip -o \"%s\" -d \"%s\" -x \"backend/plugins/*\" \"backend/sqldb/*\";./delta";
}
