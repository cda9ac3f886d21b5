/*
 * Manages metadata packs delivered as zip archives: checking an upload, handing it to the owning
 * plugin for checking and loading, deleting packs and listing them. packsCheck empties the upload
 * and tmp folders and calls check, which stores the zip, checks its name, unpacks it into the tmp
 * folder, validates meta_info.xml against a classpath XSD, reads it and confirms the target plugin
 * is installed. The plugin is then called on its port with the stored path. packsLoad relies on
 * the meta_info.xml that a successful packsCheck leaves in the tmp folder. The two folders from
 * ConfigProperties are the state shared between calls, and the action-style methods wrap their
 * work in beginAction/endAction with events logged under one operId.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.FileExtensionNotSupportExeption;
import ru.ixravik.uc.uccontainer.exception.FileNameIsEmptyException;
import ru.ixravik.uc.uccontainer.exception.FileStorageException;
import ru.ixravik.uc.uccontainer.model.db.PakInfo;
import ru.ixravik.uc.uccontainer.model.dto.PakMetaDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.metadata.MetaInfo;
import ru.ixravik.uc.uccontainer.model.xml.metadata.MetaPlugin;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.repo.PakInfoRepo;
import ru.ixravik.uc.uccontainer.repo.PluginRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.Version;
import ru.ixravik.uc.uccontainer.utils.XmlSerializer;
import ru.ixravik.uc.uccontainer.web.PluginClient;

/**
 * Results follow one convention here: code 0 for success and 1 for every failure, with a Russian
 * message for the user and, optionally, a data payload.
 */
@Service
public class MetadataServiceImpl implements MetadataService {

    private static final Logger log = LoggerFactory.getLogger(MetadataServiceImpl.class);
    /**
     * These messages become the Result text returned to the caller, so changing them changes what
     * clients see.
     */
    private static final String COULD_NOT_STORE_META_FILE = "Не удалось загрузить архив метаданных.";
    /* exceptions messages */
    private static final String FILE_NAME_IS_EMPTY = "Имя файла не может быть пустым.";
    private static final String ARCH_ERROR = "Ошибка при разархивации.";
    private static final String META_INFO_XML_NOT_VALID = "В архиве пака обнаружен не валидный файл meta_info.xml";
    /**
     * validateMetaInfoXml2 and the log line in unmarshalMetaInfo join the tmp path to this name by
     * plain string concatenation, while unmarshalMetaInfo itself uses File(parent, child), so the
     * configured tmp path needs a trailing separator for all of them to name the same file.
     */
    private static final String META_INFO_XML = "meta_info.xml";
    private static final String UNSUPPORTED_EXTENSION = "Несовместимое расширение файла. Поддерживается только архив .zip";

    /**
     * Plugin lookups for ports and versions go through pluginsRegister, while getPacks takes
     * plugin display names from pluginRepo.
     */
    private PluginsRegister pluginsRegister;
    private PakInfoRepo pakInfoRepo;
    private PluginRepo pluginRepo;
    private PluginClient pluginClient;
    private FileStorageService fileStorageService;
    private ConfigProperties configProperties;
    private ModelMapper modelMapper;
    private LoggerAPIService loggerApiService;

    /**
     * All collaborators arrive through this constructor, so Spring never uses the no-argument
     * constructor at the end of the class for wiring.
     */
    @Autowired
    public MetadataServiceImpl(PluginsRegister pluginsRegister, PakInfoRepo pakInfoRepo, PluginRepo pluginRepo, PluginClient pluginClient, FileStorageService fileStorageService, ConfigProperties configProperties, ModelMapper modelMapper, LoggerAPIService loggerApiService) {
        this.pluginsRegister = pluginsRegister;
        this.pakInfoRepo = pakInfoRepo;
        this.pluginRepo = pluginRepo;
        this.pluginClient = pluginClient;
        this.fileStorageService = fileStorageService;
        this.configProperties = configProperties;
        this.modelMapper = modelMapper;
        this.loggerApiService = loggerApiService;
    }



    @Override
    public Result packsCheck(MultipartFile pakZip) {
        long operId = loggerApiService.beginAction(ShellAction.SHL_CHECK_META.id(), ShellAction.getExtName(), ShellAction.getVersion());
        // Clearing both folders before storing means the unpacked meta_info.xml read later can
        // only come from this upload, not from an earlier one.
        cleanUploadAndTmpPakFolder();
        // check logs its events under this operId but never ends the action, so every return path
        // below must call endAction.
        Result checkPluginResult = check(pakZip, operId);
        if (checkPluginResult.getResultCode() == 0) {
            // meta_info.xml is read again because check hands back only the stored path, not the
            // parsed MetaInfo.
            MetaInfo metaInfo = unmarshalMetaInfo();

            // When check returns code 0, checkInstalledPlugin has already found this plugin, so
            // the lookup here is not null on this path.
            Plugin plugin = pluginsRegister.findById(metaInfo.getPlugin().getId());
            log.info("before packsCheck() plugin-KO request");
            // On success check puts the stored archive path into data, which is what makes this
            // cast hold.
            Path pakZipPath = (Path) checkPluginResult.getData();
            Result response = pluginClient.packCheck(pakZipPath, plugin.getPort());
            log.info("after packsCheck() plugin-KO request");
            log.info(response.toString());
            loggerApiService.logEvent(operId, this.getClass().getName(), "Обращение к плагину для проверки целостности пака.", EventStates.EXECUTED.Id());
            if (response.getResultCode() == 0) {
                loggerApiService.logEvent(operId, this.getClass().getName(), response.getMessage(), EventStates.EXECUTED.Id());
                loggerApiService.endAction(operId, response.toString(), ActionStates.EXECUTED.Id());
            } else {
                loggerApiService.logEvent(operId, this.getClass().getName(), response.getMessage(), EventStates.ACTION_ERROR.Id());
                loggerApiService.endAction(operId, response.toString(), ActionStates.ACTION_ERROR.Id());
            }
            // On this path the folders are not cleared, so the unpacked meta_info.xml stays in the
            // tmp folder for a later packsLoad.
            return response;
        }
        // check clears the folders on storage, unpacking and schema failures but not when reading
        // or the plugin check fails, so they are cleared again here for every failing path.
        cleanUploadAndTmpPakFolder();
        loggerApiService.endAction(operId, checkPluginResult.getMessage(), ActionStates.ACTION_ERROR.Id());
        return checkPluginResult;
    }

    @Override
    public Result packsLoad() {
        log.info("before packsLoad() plugin-KO request");
        long operId = loggerApiService.beginAction(ShellAction.SHL_LOAD_META.id(), ShellAction.getExtName(), ShellAction.getVersion());
        MetaInfo metaInfo = unmarshalMetaInfo();
        if (metaInfo != null) {
            loggerApiService.logEvent(operId, this.getClass().getName(), "Чтение meta_info.xml", EventStates.EXECUTED.Id());
            // The plugin id must be present and non-empty before the lookup. Without it, the three
            // error branches below each log the event, end the action and return code 1 with the
            // same message.
            if (metaInfo.getPlugin() != null && metaInfo.getPlugin().getId() != null && !metaInfo.getPlugin().getId().isEmpty()){
                Plugin plugin = pluginsRegister.findById(metaInfo.getPlugin().getId());
                if (plugin!= null) {
                    loggerApiService.logEvent(operId, this.getClass().getName(), "Расширение:" + plugin.getNameRus(), EventStates.EXECUTED.Id());
                    // The plugin receives only its port and no path, so whatever it loads must
                    // come from the state left by the earlier check.
                    Result response = pluginClient.packLoad(plugin.getPort());
                    loggerApiService.logEvent(operId, this.getClass().getName(), "Обращение к плагину для загрузки пака.", EventStates.EXECUTED.Id());
                    log.info("after packsLoad() plugin-KO request");
                    log.info(response.toString());
                    if (response.getResultCode() == 0) {
                        loggerApiService.logEvent(operId, this.getClass().getName(), response.getMessage(), EventStates.EXECUTED.Id());
                        loggerApiService.endAction(operId, response.toString(), ActionStates.EXECUTED.Id());
                    } else {
                        loggerApiService.logEvent(operId, this.getClass().getName(), response.getMessage(), EventStates.ACTION_ERROR.Id());
                        loggerApiService.endAction(operId, response.toString(), ActionStates.ACTION_ERROR.Id());
                    }
                    // Folders are cleared after the plugin call whatever its result, but the error
                    // branches below leave them in place.
                    cleanUploadAndTmpPakFolder();
                    return response;
                } else {
                    loggerApiService.logEvent(operId, this.getClass().getName(), "Расширение не найдено, id=" + metaInfo.getPlugin().getId(), EventStates.ACTION_ERROR.Id());
                    loggerApiService.endAction(operId, "Расширение не найдено, id=" + metaInfo.getPlugin().getId(), ActionStates.ACTION_ERROR.Id());
                    return new Result(1, "Расширение не найдено, id=" + metaInfo.getPlugin().getId());
                }
            } else {
                loggerApiService.logEvent(operId, this.getClass().getName(), "В meta_info.xml нет данных о расширении", EventStates.ACTION_ERROR.Id());
                loggerApiService.endAction(operId, "В meta_info.xml нет данных о расширении", ActionStates.ACTION_ERROR.Id());
                return new Result(1, "В meta_info.xml нет данных о расширении");
            }
        } else {
            loggerApiService.logEvent(operId, this.getClass().getName(), "Чтение meta_info.xml не выполнено", EventStates.ACTION_ERROR.Id());
            loggerApiService.endAction(operId, "Чтение meta_info.xml не выполнено", ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Чтение meta_info.xml не выполнено");
        }
    }

    @Override
    public MetaInfo unmarshalMetaInfo() {
        log.info(configProperties.getPakMetaTmpPath() + META_INFO_XML);
        XmlSerializer<MetaInfo> xmlSerializer = new XmlSerializer<>(new File(configProperties.getPakMetaTmpPath(), META_INFO_XML), MetaInfo.class);
        MetaInfo metaInfo = xmlSerializer.read();
        log.info(String.valueOf(metaInfo));
        return metaInfo;
    }

    @Override
    public Result checkInstalledPlugin(MetaPlugin requiredPlugin) {
        Plugin installedPlugin = pluginsRegister.findById(requiredPlugin.getId());
        if (installedPlugin == null){
            return new Result(1, "Целевое Расширение не найдено");
        }
        if (Version.compare(installedPlugin.getVersion()).ge(requiredPlugin.getVersion())){
            // Only Boolean.TRUE counts as active, so FALSE gives the "not active" result.
            if (installedPlugin.getActive().equals(Boolean.TRUE)) {
               return new Result(0, "Проверка прошла успешно");
            }
            return new Result(1, "Целевое Расширение не активно");
        }
       return new Result(1, "Версия установленного Расширения несовместима с загружаемыми метаданными");
    }

    /**
     * Used both before and after a check. IOException is logged and swallowed, so cleanup failures
     * never change the Result a caller returns.
     */
    private void cleanUploadAndTmpPakFolder(){
        try {
            // папка в которую закачивается pak.zip
            FileUtils.cleanDirectory(new File(configProperties.getPakMetaUploadPath()));
            // папка в которой разархивированный pak.zip
            FileUtils.cleanDirectory(new File(configProperties.getPakMetaTmpPath()));
        } catch(IOException e){
            log.error("Ошибка при чистке директорий /pak-meta/upload и /pak-meta/tmp");
        }
    }

    /**
     * The schema is read from the classpath for each call. If it cannot be read, the IOException
     * is logged and false is returned, which check reports as an invalid meta_info.xml.
     */
    private boolean validateMetaInfoXml2() {
        try {
            // проверка meta_info.xml по xsd-схеме
            try (InputStream xsdStream = new ClassPathResource("xsd/meta_info.xsd").getInputStream()) {
                return MyFileUtils.checkValidation2(configProperties.getPakMetaTmpPath() + "meta_info.xml", xsdStream);
            }
        } catch (IOException e) {
            log.error("ошибка при чтении meta_info.xsd", e);
        }
        return false;
    }

    @Override
    public Result check(MultipartFile pakZip, long operId) {
        Path filePath;
        // базовые проверки
        try {
            // Each of the three exceptions caught below clears both folders and maps to its own
            // fixed message.
            filePath = fileStorageService.storePakArch(pakZip);
            loggerApiService.logEvent(operId, this.getClass().getName(), "Прием и размещение архива пакета матаданных", EventStates.EXECUTED.Id());
            // Only the file name of the stored path is passed, so this step judges the name and
            // not the archive contents.
            MyFileUtils.checkArchFile(filePath.getFileName().toString());
            loggerApiService.logEvent(operId, this.getClass().getName(), "Проверка файла архива", EventStates.EXECUTED.Id());
        } catch (FileExtensionNotSupportExeption e) {
            cleanUploadAndTmpPakFolder();
            loggerApiService.logEvent(operId, this.getClass().getName(), "Несовместимое расширение файла. Поддерживается только архив .zip", EventStates.ACTION_ERROR.Id());
            return new Result(1, "Несовместимое расширение файла. Поддерживается только архив .zip");
        } catch (FileStorageException e) {
            cleanUploadAndTmpPakFolder();
            loggerApiService.logEvent(operId, this.getClass().getName(), "Не удалось загрузить архив метаданных.", EventStates.ACTION_ERROR.Id());
            return new Result(1, COULD_NOT_STORE_META_FILE);
        } catch (FileNameIsEmptyException e) {
            cleanUploadAndTmpPakFolder();
            loggerApiService.logEvent(operId, this.getClass().getName(), "Имя файла не может быть пустым.", EventStates.ACTION_ERROR.Id());
            return new Result(1, FILE_NAME_IS_EMPTY);
        }
        // разархивация
        try {
            // Unpacking reads from the uploaded MultipartFile itself into the tmp folder, not from
            // the copy stored above.
            MyFileUtils.decompressFromMultipartFile(pakZip, configProperties.getPakMetaTmpPath());
            loggerApiService.logEvent(operId, this.getClass().getName(), "Разворачивание файла архива", EventStates.EXECUTED.Id());
        } catch (IOException e) {
            cleanUploadAndTmpPakFolder();
            loggerApiService.logEvent(operId, this.getClass().getName(), "Ошибка при разархивации.", EventStates.ACTION_ERROR.Id());
            return new Result(1, ARCH_ERROR);
        }

// файл метаданных проверка
        if (!validateMetaInfoXml2()) {
            cleanUploadAndTmpPakFolder();
            loggerApiService.logEvent(operId, this.getClass().getName(), "В архиве пака обнаружен не валидный файл meta_info.xml", EventStates.ACTION_ERROR.Id());
            return new Result(1, META_INFO_XML_NOT_VALID);
        }
        loggerApiService.logEvent(operId, this.getClass().getName(), "Проверка файла метаданных xml по схеме xsd", EventStates.EXECUTED.Id());
        MetaInfo metaInfo = unmarshalMetaInfo();
        // This failure and the plugin-check failure below return without clearing the folders.
        // packsCheck clears them when it sees a non-zero code.
        if (metaInfo == null) {
            loggerApiService.logEvent(operId, this.getClass().getName(), "Чтение данных файла meta_info.xml не выполнено", EventStates.ACTION_ERROR.Id());
            return new Result(1, "Чтение данных файла meta_info.xml не выполнено");
        }
        loggerApiService.logEvent(operId, this.getClass().getName(), "Чтение данных файла meta_info.xml", EventStates.EXECUTED.Id());
        // запрашиваемое расширение должно быть установлено на контейнере
        Result checkInstPlResult = checkInstalledPlugin(metaInfo.getPlugin());
        // checkInstalledPlugin only ever returns code 0 or 1, so testing for 1 covers all of its
        // failures.
        if (checkInstPlResult.getResultCode() == 1){
            loggerApiService.logEvent(operId, this.getClass().getName(), checkInstPlResult.getMessage(), EventStates.ACTION_ERROR.Id());
            return checkInstPlResult;
        }
        loggerApiService.logEvent(operId, this.getClass().getName(), checkInstPlResult.getMessage(), EventStates.EXECUTED.Id());
        // The successful Result is reused as the return value, with the stored path added for
        // packsCheck to pass on to the plugin.
        checkInstPlResult.setData(filePath);
        return checkInstPlResult;
    }

    @Override
    public Result packsLoadCancel() {
        return null;
    }

    @Override
    public Result deletePackById(final Integer[] ids) {
        long operId = loggerApiService.beginAction(ShellAction.SHL_DEL_META.id(), ShellAction.getExtName(), ShellAction.getVersion());
        for (int i = 0; i < ids.length; i++) {
            PakInfo pakInfo = pakInfoRepo.findById(ids[i]);
            if (pakInfo != null) {
                loggerApiService.logEvent(operId, this.getClass().getName(), "Пакет метаданных:" + pakInfo.getNameRus(), EventStates.EXECUTED.Id());
                Plugin plugin = pluginsRegister.findById(pakInfo.getPlugId());
                if (plugin != null) {
                    loggerApiService.logEvent(operId, this.getClass().getName(), "Расширение:" + plugin.getNameRus(), EventStates.EXECUTED.Id());
                    // Only the current id goes to the plugin that owns its pack, once for every
                    // id whose pack and plugin are both found.
                    Result result = pluginClient.deletePack(new Integer[]{ids[i]}, plugin.getPort());
                    // Any non-zero code from the plugin counts as failure and is returned to the
                    // caller unchanged.
                    if (result.getResultCode() != 0) {
                        loggerApiService.logEvent(operId, this.getClass().getName(), "Ошибка при удалении пакетов:" + result.getMessage(), EventStates.ACTION_ERROR.Id());
                        loggerApiService.endAction(operId, "Ошибка при удалении пакетов:" + result.getMessage(), ActionStates.ACTION_ERROR.Id());
                        return result;
                    } else {
                        loggerApiService.logEvent(operId, this.getClass().getName(), "Удалены пакеты, расширения " + plugin.getNameRus(), EventStates.EXECUTED.Id());
                    }
                } else {
                    loggerApiService.logEvent(operId, this.getClass().getName(), "Расширение не найдено, id=" + pakInfo.getPlugId(), EventStates.ACTION_ERROR.Id());
                }
            } else {
                loggerApiService.logEvent(operId, this.getClass().getName(), "Пакет метаданных не найден, id=" + ids[i], EventStates.ACTION_ERROR.Id());
            }
        }
        // Success is reported even when some ids were skipped: for ids {5, 7} where pack 5 is not
        // found and pack 7 is deleted, the result is still code 0.
        loggerApiService.endAction(operId, "Успешно удалены пакеты метаданных", ActionStates.EXECUTED.Id());
        return new Result(0, "Успешно удалено");
    }



    @Override
    public Result getPacks(final String nameRus, final Date dateStart, final Date dateRelease) {
        long operId = loggerApiService.beginAction(ShellAction.SHL_GET_LIST_META.id(), ShellAction.getExtName(), ShellAction.getVersion());
        List<PakInfo> pakFromDb = pakInfoRepo.findAllSearch(nameRus, dateStart, dateRelease);
        List<PakMetaDto> metaDtoList = new ArrayList<>();
        for (PakInfo pak : pakFromDb) {
            PakMetaDto pakMetaDto = modelMapper.map(pak, PakMetaDto.class);
            // The extension name comes from pluginRepo by the pack's plugin id, not from
            // pluginsRegister as in the other methods.
            pakMetaDto.setUsedInExtension(pluginRepo.findByPluginId(pak.getPlugId()).getPluginNameRus());
            metaDtoList.add(pakMetaDto);
        }
        loggerApiService.endAction(operId, "Список из пакетов метаданных успешно получен.", ActionStates.EXECUTED.Id());
        // The list goes in data with an empty message. When nothing matches, the list is empty and
        // the code is still 0.
        return new Result(0, "", metaDtoList);
    }

    @Override
    public Result getPackById(final Integer id) {
        PakInfo pakInfo = pakInfoRepo.findById(id);
        return new Result(0, "", pakInfo);
    }

    public MetadataServiceImpl() {}
}
