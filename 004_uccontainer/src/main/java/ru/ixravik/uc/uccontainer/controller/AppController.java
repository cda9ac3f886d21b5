/*
 * REST controller at the root path that lets a client stop or restart the shell, check that it is
 * alive, read version and help details, hand over update packages, check a directory, read the
 * README, and query update status. Almost every endpoint passes straight to AppService, which does
 * the real work. commonInfo is the one that builds its own answer, from AppService and
 * UpdateService together. The ApplicationContext that Spring supplies through
 * setApplicationContext is kept only so that app/stop can close it.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.AppService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.PluginManagerService;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;
import ru.ixravik.uc.uccontainer.service.UpdateService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@SwaggerDefinition(tags={
        @Tag(name = "Управление оболочкой", description = "Оболочка")
})
@Api(value="Управление оболочкой", tags = {"Управление оболочкой"})
@RestController
@RequestMapping("/")
public class AppController implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(AppController.class);
    // Keys of the map that commonInfo returns, so a client reads the update flag and the two texts
    // under fixed names.
    private static final String LAST_UPDATE_CHECK_TEXT = "checkUpdateText";
    private static final String READY_UPDATING_TEXT = "updatingText";
    private static final String IS_UPDATING = "isUpdating";
    // Filled by Spring through setApplicationContext and read only by shutdownContext, which needs
    // the concrete context in order to close it.
    private ApplicationContext context;
    private PluginManagerService pluginManagerService;
    private PluginsRegister pluginsRegister;
    private LoggerAPIService loggerAPIService;
    private AppService appService;
    private ConfigProperties configProperties;

    // Set by field injection, while the other services come through the constructor; only
    // commonInfo uses it.
    @Autowired
    private UpdateService updateService;

    @Autowired
    public AppController(PluginManagerService pluginManagerService, PluginsRegister pluginsRegister,
                         LoggerAPIService loggerAPIService, AppService appService,
                         ConfigProperties configProperties) {
        this.pluginManagerService = pluginManagerService;
        this.pluginsRegister = pluginsRegister;
        this.loggerAPIService = loggerAPIService;
        this.appService = appService;
        this.configProperties = configProperties;
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx) {
        this.context = ctx;
    }

    @ApiOperation(
            value = "Завершение работы Оболочки",
            notes = "До завершения оболочки выполняется завершение работы всех расширений",
            response = Result.class
    )
    @GetMapping("app/stop")
    public void shutdownContext() {
        // Plugins are shut down first, while the context and its beans are still open; after
        // close() the beans are destroyed. The cast throws ClassCastException if the supplied
        // context is not a ConfigurableApplicationContext.
        appService.shutdownAllPlugins();
        ((ConfigurableApplicationContext) context).close();
    }

    @ApiOperation(
            value = "Перезапуск Оболочки",
            notes = "До перезапуска оболочки выполняется завершение работы всех расширений",
            response = Result.class
    )
    @GetMapping("app/restart")
    public void restartContext() {
        // Unlike app/stop, this endpoint leaves plugin shutdown and context handling entirely to
        // AppService.restart.
        appService.restart();
    }

    @GetMapping("ping")
    public Result getPing() {
        // The local-host flag and remote address come from static helpers on DeltaSecurityConfig,
        // not from a request object passed in here.
        log.info("ping request received successfully, is localhost: " + DeltaSecurityConfig.isLocalHost() + ", IP: " + DeltaSecurityConfig.getRemoteHost());
        // Status 0 marks success in these responses; the update-from-path endpoint uses 1 for its
        // error case.
        return new Result(0, "ping success");
    }

    @ApiOperation(
            value = "Версия и дата ПП «Дельта»"
    )
    @GetMapping("version")
    public Result getVersion() {
        // Local class, visible only inside this method; an instance becomes the payload of the
        // version Result.
        class Version {
            private String dateRelease;
            private String version;
            private Boolean isDemo;

            public String getDateRelease() {
                return dateRelease;
            }

            public String getVersion() {
                return version;
            }

            public Boolean getIsDemo() {
                return isDemo;
            }

            public void setDateRelease(final String dateRelease) {
                this.dateRelease = dateRelease;
            }

            public void setVersion(final String version) {
                this.version = version;
            }

            public void setIsDemo(final Boolean isDemo) {
                this.isDemo = isDemo;
            }

            /**
             * Compares isDemo, dateRelease and version in that order, each null-safe, so two nulls
             * count as equal and one null against a value does not.
             */
            @Override
            public boolean equals(final Object o) {
                if (o == this) return true;
                if (!(o instanceof Version)) return false;
                final Version other = (Version) o;
                // canEqual keeps equality symmetric: a subclass that narrows canEqual refuses
                // equality in both directions.
                if (!other.canEqual((Object) this)) return false;
                final Object this$isDemo = this.getIsDemo();
                final Object other$isDemo = other.getIsDemo();
                if (this$isDemo == null ? other$isDemo != null : !this$isDemo.equals(other$isDemo)) return false;
                final Object this$dateRelease = this.getDateRelease();
                final Object other$dateRelease = other.getDateRelease();
                if (this$dateRelease == null ? other$dateRelease != null : !this$dateRelease.equals(other$dateRelease))
                    return false;
                final Object this$version = this.getVersion();
                final Object other$version = other.getVersion();
                if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
                return true;
            }

            protected boolean canEqual(final Object other) {
                return other instanceof Version;
            }

            /**
             * Starts at 1 and, for each field, multiplies by 59 and adds that field's hash, or 43
             * for null. With all three fields null: (1*59+43)=102, 102*59+43=6061,
             * 6061*59+43=357642.
             */
            @Override
            public int hashCode() {
                final int PRIME = 59;
                int result = 1;
                final Object $isDemo = this.getIsDemo();
                result = result * PRIME + ($isDemo == null ? 43 : $isDemo.hashCode());
                final Object $dateRelease = this.getDateRelease();
                result = result * PRIME + ($dateRelease == null ? 43 : $dateRelease.hashCode());
                final Object $version = this.getVersion();
                result = result * PRIME + ($version == null ? 43 : $version.hashCode());
                return result;
            }

            @Override
            public String toString() {
                return "Version(dateRelease=" + this.getDateRelease() + ", version=" + this.getVersion() + ", isDemo=" + this.getIsDemo() + ")";
            }

            public Version(final String dateRelease, final String version, final Boolean isDemo) {
                this.dateRelease = dateRelease;
                this.version = version;
                this.isDemo = isDemo;
            }
        }

        // The message and the version field both carry the project version. isDemo is true only
        // when showH2DemoBanner is exactly "yes", with case counted, and the driver is
        // org.h2.Driver. "YES" gives false, and because && short-circuits, the driver is not read
        // at all in that case.
        return new Result(0, configProperties.getProjectVersion(),
                new Version(
                        configProperties.getProjectDate(),
                        configProperties.getProjectVersion(),
                        "yes".equals(configProperties.getShowH2DemoBanner()) && configProperties.getDbDriver().equals("org.h2.Driver")
                )
        );
    }

    @ApiOperation(
            value = "Файл руководства пользователя ПП «Дельта»"
    )
    @GetMapping("help")
    public Result getHelp() {
        // The message holds the configured help path as written; the payload resolves it against
        // the working directory. For example, "docs/help.pdf" becomes that path under the
        // directory the process was started from.
        return new Result(
                0,
                configProperties.getHelp(),
                Path.of(configProperties.getHelp()).toAbsolutePath().toString()
        );
    }

    @ApiOperation(
            value = "Подготовка обновления ПП «Дельта»",
            notes = "на вход путь и файл нового jar-файла ПП «Дельта»",
            response = Result.class
    )
    @PostMapping("uniclient-manager/update")
    public Result updateUniClient(@RequestBody MultipartFile uniClientJAR) {
        // Takes an uploaded jar; the endpoint below takes an uploaded zip. Both only prepare the
        // update through AppService.
        return appService.updateUniClient(uniClientJAR);
    }

    @ApiOperation(
            value = "Подготовка обновления ПП «Дельта»",
            notes = "на вход путь и файл нового zip-файла ПП «Дельта»",
            response = Result.class
    )
    @PostMapping("uniclient-manager/update-from-zip")
    public Result updateUniClientFromZip(@RequestBody MultipartFile uniClientZIP) {
        return appService.updateUniClientFromZIP(uniClientZIP);
    }

    @ApiOperation(
            value = "Подготовка обновления ПП «Дельта»",
            notes = "на вход путь zip-файла обновления ПП «Дельта»",
            response = Result.class
    )
    @PostMapping("uniclient-manager/update-from-path")
    public Result updateUniClientFromZIP(@RequestParam String uniClientZIP) {
        // Returns status 1 with a message instead of calling the service when no file name is
        // given.
        if (uniClientZIP == null) {
            return new Result(1, "Не задано имя файла обновления");
        }
        // Unlike the two upload endpoints, this one takes a path on the server's own file system
        // and wraps it in a File.
        return appService.updateUniClientFromZIP(new File(uniClientZIP));
    }

    @GetMapping("/check-directory")
    @ApiOperation(
            value = "Доступность директории",
            notes = "Проверка доступности директории"
    )
    public Result checkDirectoryAccess(@RequestParam(name = "path") String path) {
        // The path arrives Base64 URL-encoded and is decoded before use; both forms are logged so
        // a rejected path can be matched to the raw parameter.
        String decodedPath = MyFileUtils.base64UrlDecode(path);
        log.info("GET /check-directory: path={} decodedPath={}", path, decodedPath);
        return appService.checkDirectoryAccess(decodedPath);
    }

    @GetMapping("/info")
    @ApiOperation(
            value = "Что нового",
            notes = "Получение файла README.md"
    )
    public ResponseEntity<Object> getReadMe() {
        // Returns a ResponseEntity, so AppService decides the status and headers; /info-text
        // returns the same README as a plain string.
        return appService.getReadMe();
    }

    @GetMapping("/info-text")
    @ApiOperation(
            value = "Что нового",
            notes = "Получение ожержимого файла README.md"
    )
    public String getReadMeText() {
        return appService.getReadMeText();
    }

    @DeleteMapping("/clean-update-dir")
    @ApiOperation(
            value = "Удаление готового обновления",
            notes = "Очистка папки update"
    )
    public void cleanUpdateDir() {
        // Returns no body, so the client sees only the HTTP status.
        appService.cleanUpdateDir();
    }

    @GetMapping("/update-info")
    @ApiOperation(
            value = "Дата и версия обновления",
            notes = "Информация о готовом обновлении"
    )
    public String updateInfo() {
        // Gives the same text that commonInfo puts under READY_UPDATING_TEXT.
        return appService.updateInfo();
    }

    @GetMapping("/common-info")
    @ApiOperation(
            value = "Общая информация о состоянии оболочки",
            notes = "Информация о готовности к обновлению, времени последней проверки и т.д."
    )
    public Result commonInfo() {
        Map<String, Object> commonInfo = new HashMap<>();
        // The updating flag is whatever AppService.isUpdating reports right now.
        commonInfo.put(IS_UPDATING, appService.isUpdating());
        String t = updateService.lastDateUpdate();
        // hasText is false for null, empty and whitespace-only strings, so any of these becomes
        // "". A value of "  " is sent as "", which means the client always gets a string.
        commonInfo.put(LAST_UPDATE_CHECK_TEXT, StringUtils.hasText(t) ? t : "");
        // t is reused for the prepared-update text, and the same blank-to-empty rule is applied to
        // it.
        t = appService.updateInfo();
        commonInfo.put(READY_UPDATING_TEXT, StringUtils.hasText(t) ? t : "");
        return new Result(0, "Общая информация о состоянии оболочки", commonInfo);
    }
}
