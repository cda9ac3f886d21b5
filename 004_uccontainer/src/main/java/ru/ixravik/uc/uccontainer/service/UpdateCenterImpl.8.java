package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.db.KeyValue;
import ru.ixravik.uc.uccontainer.model.dto.MetadataDirDto;
import ru.ixravik.uc.uccontainer.model.dto.PluginIssuesDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.model.xml.update.plugin.Metadata;
import ru.ixravik.uc.uccontainer.repo.KeyValueRepo;

@Service
public class UpdateCenterImpl extends UpdateCenterContext implements UpdateCenter {

    private static final Logger log = LoggerFactory.getLogger(UpdateCenterImpl.class);

    @Autowired
    private AppSettingsService appSettingsService;

    @Autowired
    private ConfigProperties config;

    @Autowired
    private WebSocketService socket;

    @Autowired
    private KeyValueRepo keyValue;

    @Autowired
    private NotificationService notification;

    public static final Map<String, Plugin> manuallyUploadedPluginMap = new HashMap<>();

    public static final Map<String, Metadata> manuallyUploadedPluginMetadataMap = new HashMap<>();
    public static final Map<String, Callable<Result>> overwriteRefMap = new HashMap<>();

    /**
     * Распаковка полученного ZIP-архива и записи в промежуточную папку плагинов
     *
     * @param pluginZIP загруженный ZIP-архив
     * @return Результат загрузки
     */
    private Result uploadPluginManually(MultipartFile pluginZIP) throws IOException {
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
            Files.deleteIfExists(inputPluginFile);
            Files.deleteIfExists(infoPath);
            Files.deleteIfExists(extractDir);
        }
        return result;
    }

    private static String uploadedFileName(MultipartFile file) throws IOException {
        String original = file.getOriginalFilename();
        String name = original == null ? null : StringUtils.getFilename(StringUtils.cleanPath(original));
        if (!StringUtils.hasText(name) || name.equals(".") || name.equals("..")) {
            throw new IOException("Недопустимое имя файла: " + original);
        }
        return name;
    }

    @Override
    public Result uploadComponent(MultipartFile pluginZIP) {
        try {
            return uploadPluginManually(pluginZIP);
        } catch (IOException e) {
            log.error("Ошибка загрузки " + pluginZIP.getOriginalFilename(), e);
            return new Result(1, "Ошибка загрузки " + pluginZIP.getOriginalFilename() + " " + e.getLocalizedMessage());
        }
    }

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

    private void sendToSocket(String component, String command) {
        String message = String.format("{\"topic\":\"%s\", \"data\":{\"component\":\"%s\", \"command\":\"%s\"}}",
                "system/update_center", component, command);
        socket.sendMessage(message);
    }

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
