package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.xml.bind.JAXBException;
import org.apache.commons.lang3.SystemUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.dto.IssuesDto;
import ru.ixravik.uc.uccontainer.model.dto.PluginIssuesDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.model.xml.update.plugin.Metadata;
import ru.ixravik.uc.uccontainer.model.xml.update.plugin.PluginIssues;
import ru.ixravik.uc.uccontainer.model.xml.update.shell.Issues;
import ru.ixravik.uc.uccontainer.model.xml.update.shell.Update;
import ru.ixravik.uc.uccontainer.model.xml.update.shell.Updates;

@Service
public class UpdateCenterImpl extends UpdateCenterContext implements UpdateCenter {

    private static final Logger log = LoggerFactory.getLogger(UpdateCenterImpl.class);

    private @Autowired
    AppSettingsService appSettingsService;

    private @Autowired  ConfigProperties config;

    private @Autowired PluginManagerService pluginManagerService;

    /**
     * Список вручную загруженных плагинов
     */

    public static final Map<String, Plugin> manuallyUploadedPluginMap = new HashMap<>();

    /**
     * Список вручную загруженных метаданных плагинов
     */
    public static final Map<String, Metadata> manuallyUploadedPluginMetadataMap = new HashMap<>();

    /**
     * Соответствие имён архивов:
     * ключ - имя загруженного файла архива,
     * значение - исходное имя архива из информации об обновлении
     */
    public static final Map<String, String> archivesMap = new HashMap<>();

    /**
     * Актуальный файл с информацией об обновлениях оболочки
     */
    private volatile File downloadedShellUpdateXmlFile;

    /**
     * Список обновлений плагинов
     */
    private volatile Map<String, PluginIssues> pluginIssuesMap = new HashMap<>();

    /**
     * Кэш битых ссылок
     */
    private volatile  Set<String> badLinkSet = new HashSet<>();

    /**
     * This is the first word of os.name, for example "Windows 10" gives "Windows". It is compared
     * case-insensitively with an update's os field.
     */
    private static String OS_NAME = SystemUtils.OS_NAME.split(" ")[0];

    /**
     * Формирование списка обновлений плагинов
     */
    private synchronized  List<PluginIssuesDto> buildPluginIssuesDto()  {
        Map<String, PluginIssuesDto> resultMap = new HashMap<>();
        Result pluginResult = pluginManagerService.getPluginsList();

        @SuppressWarnings("unchecked")
        List<Plugin> enabledPluginList = (List<Plugin>) pluginResult.getData();

        Map<String,String> installedVersionList = new HashMap<>();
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

            // An installed plugin unknown to the server gets a synthetic entry with one update
            // equal to its installed version. The entry is stored in the shared pluginIssuesMap,
            // so it persists across calls.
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
            // A plugin that is not installed compares against "0.0.0", so every offered version
            // passes the filter below.
            String installedVersion = (pluginIssue==null) ? "0.0.0" : pluginIssue.getPlugin().getVersion().trim();

            if (pluginIssue==null) {
                pluginIssue = new PluginIssuesDto();
                pluginIssue.setPluginId(issue.getPluginId());
                pluginIssue.setPluginName(issue.getPluginName());
                pluginIssue.setPluginNameRus(issue.getPluginNameRus());
                pluginIssue.setPluginDescription(issue.getPluginDescription());

                resultMap.put(key, pluginIssue);
            }

            // Metadata is listed only for installed plugins, newest version first.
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
                // This keeps versions not older than the installed one, built for this OS or with
                // no OS set, sorted newest first. The Update objects are modified in place, so
                // their flags persist in pluginIssuesMap.
                pluginIssue.setUpdates(issue.getUpdates().getUpdate()
                        .stream()
                            .filter(u -> compareVersion(installedVersion, u.getVersion()) <= 0 && (u.getOs() == null || u.getOs().equalsIgnoreCase(OS_NAME)))
                            .map(u -> {
                                u.setInstall(installedVersion.equalsIgnoreCase(u.getVersion().trim()));
                                try {
                                    setPluginUpdateAttributes(key,u);
                                    // This step is skipped when the plugin directory is missing,
                                    // which leaves updVersion unchanged.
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

        // A manually uploaded plugin without an existing entry is added to the result only if its
        // archive is found on disk.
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

                // Entries whose updates list is null are left unchanged.
                if (update.isDownload() && pluginIssue.getUpdates()!=null) {
                    String installedVersion = installedVersionList.get(p.getName());
                    String ver = update.getVersion().trim();
                    //В список обновлений добавляются только версии не меньше установленной версии плагина
                    if (installedVersion==null || compareVersion(installedVersion, ver) <= 0) {
                        if (installedVersion!=null) {
                            update.setInstall(installedVersion.equalsIgnoreCase(ver));
                        }
                        // A manual upload replaces a listed entry with exactly the same version
                        // string, then the list is re-sorted newest first.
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

        manuallyUploadedPluginMetadataMap.values().forEach( m -> {

            PluginIssuesDto pluginIssue = resultMap.get(m.getPluginName());
            if (pluginIssue!=null && pluginIssue.isInstalled()) {
                // A fresh Metadata is filled, so the stored manual entry is not modified. Its
                // fields are copied only when the archive is on disk.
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

                        // The entry is added only when no entry with the same version is already
                        // listed.
                        if (pluginIssue.getMetadataList().stream().filter(mExists -> mExists.getVersion().equals(m.getVersion())).count()==0) {
                            pluginIssue.getMetadataList().add(pluginMeta);
                        }
                    }
                } catch (IOException e) {
                    log.error("Ошибка обработки вручную загруженных метаданных {}", m.getMetadataName(), e);
                }
            }
        });


        List<PluginIssuesDto> result = resultMap.values().stream().collect(Collectors.toCollection(ArrayList::new));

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
        List<PluginIssuesDto> result = buildPluginIssuesDto();
        sendMailUpdateInfoMessage( );
        return new Result(0,"",result);
    }


    /**
     * Формирование списка обновлений для оболочки
     */
    private IssuesDto buildShellIssuesDto() throws JAXBException {
        IssuesDto result = new IssuesDto();
        // Single-element arrays let the lambda below write these values back.
        boolean[] hasReadme = {false};
        File[] onDisk = {null};

        // The path is relative to the working directory and is created on first use.
        File shellUpdateDir = new File("update");
        if (!shellUpdateDir.exists()) {
            shellUpdateDir.mkdirs();
        }

        List<Update> updateList = new ArrayList<>();

        // The stream is lazy and findFirst short-circuits, so only the first .zip returned by
        // listFiles is opened and recorded in onDisk and hasReadme. The result is that file's name
        // without its extension: "delta_update_1.2.3.zip" gives "delta_update_1.2.3", and with no
        // zip it is "delta_update_0.0.0".
        String downloaded = Stream.of(shellUpdateDir.listFiles())
        .filter( file -> !file.isDirectory() && file.getName().endsWith(".zip") )
        .map( f -> {
            onDisk[0] = f;
            try {
                // Zip entry names are decoded as cp866; README.md is looked for under backend/
                // first, then at the root.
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

        // Without a downloaded update XML, only the local archive, if any, is listed.
        if (downloadedShellUpdateXmlFile!=null && downloadedShellUpdateXmlFile.exists()) {
            Updates updates = deserializeUpdateInfo(downloadedShellUpdateXmlFile, Issues.class).getUpdates();

            updateList.addAll(updates.getUpdate()
                .stream()
                .filter(u -> {
                    // Versions below the running project version are dropped, and an equal version
                    // is marked installed.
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
                    // A server entry counts as downloaded when its archive name begins with the
                    // local zip's base name.
                    u.setDownload(u.getArchive().startsWith(downloaded));
                    u.setFileReadMe(hasReadme[0] && u.isDownload());
                    return u;
                })
                .collect(Collectors.toList())
            );

            updateList.sort(new Comparator<Update>() {
                @Override
                public int compare(Update o1, Update o2) {
                    ComparableVersion cv1 = new ComparableVersion(o1.getVersion());
                    ComparableVersion cv2 = new ComparableVersion(o2.getVersion());
                    return cv2.compareTo(cv1);
                }
            });

            if (appSettingsService.isUseMailUpdateInfo()) {
                // The list is sorted newest first, so the last match is the lowest version that is
                // not downloaded, not installed and not a known bad link.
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

                Date date = shellDateFormat.parse(properties.getProperty("project.date"));
                u.setDateVersion(classifierDateFormat.format(date));

            } catch (Exception e) {
                // Any failure reading application.properties or parsing project.date falls back to
                // the version taken from the file name, and the date stays unset.
                String version = extractVersionFromFilename(downloaded);
                if (version!=null) {
                    u.setVersion(version);
                }
                log.error("Невозможно определить версию и дату обновления оболочки " + onDisk[0].toPath(),e);
            }

            // The local archive is put first only when its version differs from the newest server
            // entry. With an empty list curVer stays "", so the archive is added unless its
            // version is also "".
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

        final Path pluginDownloadDir = Path.of(config.getUniclientDownloadPath(), pluginName);

        String version = pluginUpdate.getVersion();

        if (pluginName.equals("plugin-pped")) {
            version = version.toLowerCase();
            // For "plugin-pped" the version becomes a glob alternative group, so either naming of
            // the file matches. For example, "1.2.3.-WIN" is lowercased and becomes
            // "{1.2.3.-win,windows-1.2.3}", "1.2.3.linux" becomes "{1.2.3.linux,linux-1.2.3}", and
            // any other version such as "1.2.3" becomes "{1.2.3}".
            version = "{"+version +
                    (version.endsWith(".-win") ?
                            ",windows-"+version.substring(0,version.lastIndexOf('.')) :
                            (version.endsWith(".linux") ? ",linux-"+version.substring(0,version.lastIndexOf('.')) :"")
                    ) + "}";
        }

        // This glob runs over the plugin's download directory, for example "plugin-x*-1.2.3*.zip".
        // The trailing star also accepts text after the version, such as
        // "plugin-x-1.2.3-build.zip".
        String pluginNameTemplate = pluginName+"*-" + version + "*.zip";

        // If the directory does not exist, this throws NoSuchFileException before the flags below
        // are reset, so the download and readme flags keep their earlier values. Callers log that
        // case at debug level.
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(pluginDownloadDir, pluginNameTemplate)) {
            pluginUpdate.setDownload(false);
            pluginUpdate.setFileReadMe(false);
            // anyMatch stops at the first matching file, so only one archive per version is taken,
            // in whatever order the directory stream yields.
            StreamSupport.stream(dir.spliterator(), false )
                    .anyMatch( p -> {
                        pluginUpdate.setDownload(true);

                        // Remember which server archive name this local file stands for, so the
                        // server name can be restored once the file is gone.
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
            // No file is on disk, but the archive field may still hold a local name set by an
            // earlier pass, so map it back to the server name.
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

        final Path metadataDownloadDir = Path.of(config.getUniclientDownloadPath(), pluginName, "metadata");

        // Metadata archives match either the metadata version or the converted date version, for
        // example "plugin-x*meta*-{2.0,<date value>}.zip". Metadata of "plugin-pped" is looked up
        // under the "delta-pped" prefix.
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


}
