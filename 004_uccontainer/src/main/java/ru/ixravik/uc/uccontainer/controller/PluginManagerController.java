/*
 * Exposes the plugin lifecycle as REST endpoints under /plugin-manager. It reads an uploaded
 * archive's plugin info, and runs install, confirm and cancel steps that share an optional
 * extract-id parameter. It also starts, stops and deletes plugins, lists them and serves icons and
 * ports. Almost every handler logs the request and hands its arguments unchanged to
 * PluginManagerService, returning that service's Result. The exception is startPlugin, which
 * ignores the service's outcome and builds its own Result from PluginsRegister. The two token
 * endpoints delegate to DeltaSecurityService instead and write no log line.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.PluginPreloadDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.PluginManagerService;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;

/**
 * Предоставлет средства для управления HTTP-ресурсами
 */
@SwaggerDefinition(tags = {
        @Tag(name="Управление расширениями", description = "Управление расширениями")
})
@Api(value="Управление расширениями", tags = {"Управление расширениями"})
@RestController
@RequestMapping("/plugin-manager")
public class PluginManagerController {

    // Shared by all handlers except getDeltaToken and anrest; each logged message records the HTTP
    // method, path and any identifiers before the call is delegated.
    private static final Logger log = LoggerFactory.getLogger(PluginManagerController.class);

    // Field-injected by Spring; it performs the real work for every plugin endpoint, so this class
    // holds no state of its own beyond these three references.
    @Autowired
    private PluginManagerService pluginManagerService;

    // Read only by startPlugin, which returns the register's installed-plugin list rather than
    // anything the service reports.
    @Autowired
    private PluginsRegister pluginsRegister;

    // Used only by the delta-token and anonymous-rest check endpoints.
    @Autowired
    private DeltaSecurityService securityService;

    // The uploaded multipart archive is passed through as received; per the operation notes, the
    // service unpacks it and answers with the plugin's information.
    @ApiOperation(value = "Загрузка архива с плагином",
            notes = "получает архив, разархивирует, высылает информацию о плагине",
            response = Result.class
    )
    @PostMapping("/preload-plugin-info")
    public Result getPreloadPluginInfo(@RequestBody MultipartFile pluginZIP){
        log.info("POST /plugin-manager/preload-plugin-info");
        return pluginManagerService.preloadPluginInfo(pluginZIP);
    }

    @ApiOperation(
            value = "Информация о плагине",
            notes = "информацию о плагине из реестра плагинов",
            response = Result.class
    )
    @GetMapping("/plugin-info/{id}")
    public Result getPluginInfo(@PathVariable(name = "id") String id){
        log.info("GET /plugin-manager//plugin-info/{}", id);
        return pluginManagerService.pluginInfo(id);
    }

    @ApiOperation(
            value = "Иконка плагина",
            response = Result.class
    )
    @GetMapping(value = "/plugin-info/{id}/icon", produces = "image/jpg")
    public void getPluginIcon(HttpServletResponse response, @PathVariable(name = "id") String id){
        // The handler returns void, so the icon bytes and headers come entirely from the service
        // writing into the raw servlet response; produces only sets the negotiated type to
        // image/jpg.
        log.info("GET /plugin-manager/plugin-info/{}/icon", id);
        pluginManagerService.getPluginIcon(response,id);
    }

    @ApiOperation(
            value = "Номер порта на котором работает плагин",
            response = Result.class
    )
    @GetMapping ("/plugin-info/{id}/port")
    public String getPluginPort(@PathVariable(name = "id") String id){
        log.info("GET /plugin-manager/plugin-info/{}/port", id);
        // Reuses the plugin-info lookup instead of a dedicated port query, and assumes any
        // non-null data is a PluginPreloadDto.
        Result result = pluginManagerService.pluginInfo(id);
        if (result.getData()!=null){
            PluginPreloadDto plugin = (PluginPreloadDto) result.getData();
            return plugin.getPort();
        }
        // Returned when the lookup has no data; Spring then sends an empty body rather than an
        // error. For example, an unknown id whose Result data is null yields an empty response.
        return null;
    }

    @ApiOperation(
            value = "Список установленных плагинов",
            notes = "высылает список установленных плагинов фронтэнда",
            response = Result.class
    )
    @GetMapping("/plugins")
    public Result getPluginsList(){
        log.info("GET /plugin-manager/plugins");
        return pluginManagerService.getPluginsList();
    }

    @ApiOperation(
            value = "Установка плагина",
            notes = "выполняется установка плагина, записывается информ. о плагине в реестр, " +
                    "файлы копируются из временной директории в постоянную",
            response = Result.class
    )
    @GetMapping("/install-plugin")
    public Result installPlugin(@RequestParam(name = "extract-id",required = false) String extractId) throws Exception {
        // extract-id is optional, so the service may receive null; any checked exception it throws
        // propagates to Spring's error handling because the method declares throws Exception.
        log.info("GET /plugin-manager/install-plugin");
        return pluginManagerService.installPlugin(extractId);
    }

    @ApiOperation(
            value = "Подтверждение установки плагина",
            notes = "выполняется установка плагина после подтверждения",
            response = Result.class
    )
    @PostMapping("/install-plugin-approved")
    public Result installPluginApproved(@RequestParam(name = "extract-id",required = false) String extractId){
        log.info("POST /plugin-manager/install-plugin-approved");
        return pluginManagerService.installPluginApproved(extractId);
    }

    @ApiOperation(
            value = "Отмена установки",
            notes = "очищаем все файлы в директориях /upload и /tmpPath",
            response = Result.class
    )
    @GetMapping("/cancel-install")
    public Result cancelInstall(@RequestParam(name = "extract-id",required = false) String extractId){
        log.info("GET /plugin-manager/cancel-install");
        return pluginManagerService.cancelInstall(extractId);
    }

    @ApiOperation(
            value = "Запуск плагина",
            notes = "выполняется запуск плагина",
            response = Result.class
    )
    @PostMapping("/start-plugin")
    public Result startPlugin(@RequestBody String id){
        // With @RequestBody String, Spring hands over the raw request text, so the id is whatever
        // the body contains verbatim, including any quotes a JSON client adds.
        log.info("POST /plugin-manager/start-plugin: id='{}';", id);
        pluginManagerService.startPlugin(id);
        List<Plugin> plugins = pluginsRegister.getInstalledPlugins();
        // Always reports code 0 with an empty message, whatever startPlugin did; the payload is
        // the register's current list of installed plugins.
        return new Result(0,"", plugins);
    }

    @ApiOperation(
            value = "Выключение плагина",
            notes = "выполняется выключение плагина",
            response = Result.class
    )
    @PostMapping("/stop-plugin")
    public Result stopPlugin(@RequestBody String id, @RequestParam(name="force", required = false) Boolean isForce){
        // force is a Boolean that is null when the parameter is absent. Only an explicit true
        // takes the forced path: ?force=true calls forceShutdownPlugin, while a missing or false
        // value falls through to shutdownPlugin.
        if (isForce != null && isForce)
        {
            log.info("Принудительная остановка плагина: id='{}';", id);
            return pluginManagerService.forceShutdownPlugin(id);
        }
        log.info("POST /plugin-manager/stop-plugin: id='{}';", id);
        // The id is again the raw body text, passed together with a fixed true flag.
        return pluginManagerService.shutdownPlugin(id,true);
    }

    @ApiOperation(
            value = "Удаление плагина",
            notes = "выполняется остановка плагина, удаление JAR-ника, удаляется информ. о плагине из реестр",
            response = Result.class
    )
    @DeleteMapping("/delete-plugin")
    @SneakyThrows
    public Result deletePlugin(
            @RequestParam("pluginId") String pluginId,
            @RequestParam("deleteDatabaseSchema") String deleteDatabaseSchema
    ){
        // @SneakyThrows lets checked exceptions from deletePlugin escape without a throws clause.
        // deleteDatabaseSchema is kept as a string and passed unparsed, so the service decides how
        // to read its value.
        log.info("DELETE /plugin-manager/delete-plugin: pluginId='{}'; deleteDatabaseSchema='{}';", pluginId,
                deleteDatabaseSchema);
        return pluginManagerService.deletePlugin(pluginId,deleteDatabaseSchema);
    }

    @ApiOperation(
            value = "Список плагинов в таблице Plugin",
            response = Result.class
    )
    @GetMapping("/plugins-db")
    public Result getPluginsFromDbList(){
        log.info("GET /plugin-manager/plugins-db");
        return pluginManagerService.getPluginsFromDb();
    }

    @ApiOperation(value = "Дельта-токен",
            response = Result.class
    )
    @ApiImplicitParam(name = "X-Delta-Token", value = "Access Token", required = true, allowEmptyValue = false, paramType = "header", example = "Bearer access_token")
    @GetMapping("/delta-token")
    public Result getDeltaToken(@RequestParam("pluginName") String pluginName){
        // The X-Delta-Token header appears only in the Swagger documentation and is not read here;
        // the token is resolved solely from pluginName.
        return securityService.getGeneralToken(pluginName);
    }

    @ApiOperation(value = "Проверка вызова анонимного реста", response = Result.class)
    @ApiImplicitParam(name = "X-Delta-Token", value = "Access Token", required = true, allowEmptyValue = false, paramType = "header", example = "Bearer access_token")
    @GetMapping("/anrest")
    public Result anrest(){
        // Takes no arguments and returns the security service's check result unchanged.
        return securityService.checkAnonymService();
    }
}
