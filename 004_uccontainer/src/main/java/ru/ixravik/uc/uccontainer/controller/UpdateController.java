/*
 * Exposes the update center over REST under /update. Each handler binds request parameters or a
 * request body and passes them to one of three injected services, and most handlers return that
 * service's Result or ResponseEntity unchanged. UpdateService arrives through the constructor,
 * while UpdateCenter and DeltaSecurityService are injected into fields. Some handlers first ask
 * DeltaSecurityService for an access Result and stop when its code is above zero. The routes cover
 * shell and plugin updates, plugin metadata, documentation and reference data (НСИ).
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefNsi;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.UpdateCenter;
import ru.ixravik.uc.uccontainer.service.UpdateService;

/**
 * Управляет получением изменений в УК
 */

@SwaggerDefinition(
        tags = {
                @Tag(name = "Центр обновлений", description = "ЦО")
        }
)
@Api(tags = {"Центр обновлений"}, value = "Центр обновлений")
@RestController
@RequestMapping("/update")
public class UpdateController {

    // Writes an info line when the plugin archive upload or the НСИ archive upload is received.
    private static final Logger log = LoggerFactory.getLogger(UpdateController.class);
    // Final and set only by the constructor, so the controller cannot be built without it. The two
    // fields below are filled by field injection after construction.
    private final UpdateService updateService;

    @Autowired
    UpdateCenter updateCenter;

    // Supplies the access Results checked before admin-only work. A resultCode above zero is a
    // refusal and is sent to the client as is.
    @Autowired
    DeltaSecurityService securityService;

    @Autowired
    public UpdateController(UpdateService updateService) {
        this.updateService = updateService;
    }

    @ApiOperation(value = "Время получения последнего обновления", notes = "Время получения последнего обновления")
    @GetMapping("/last-update")
    public String getReleaseDeltaFile() {
        // Sends the service's String straight back as the response body instead of wrapping it in
        // a Result.
        return updateService.lastDateUpdate();
    }

    @ApiOperation(value = "Загрузка файлов обновлений", notes = "Загрузка файлов обновлений")
    @PostMapping("/file")
    public Result downloadFileUpdate(@RequestParam(name = "archive", required = true) String archive
            , @RequestParam(name = "md5", required = false) String md5
            , @RequestParam(name = "checksum", required = false) String checksum) {
        // The check has to run first. When its resultCode is above zero the refusal is returned
        // and downloadFile is never called. md5 and checksum are optional, so either may be null
        // here.
        Result checkAccess = securityService.checkAdminAccess();
        if (checkAccess.getResultCode() > 0) return checkAccess;
        return updateService.downloadFile(archive, md5, checksum);
    }

    @ApiOperation(value = "Загрузка обновлений для плагинов", notes = "Загрузка обновлений для плагинов")
    @PostMapping("/plugin/file")
    public Result downloadFileUpdatePlugin(@RequestParam(name = "archive", required = true) String archive
            , @RequestParam(name = "md5", required = false) String md5
            , @RequestParam(name = "checksum", required = false) String checksum
            , @RequestParam(name = "pluginName", required = true) String pluginName
            , @RequestParam(name = "updateType", required = true) String updateType) {
        // pluginName and updateType are required, so Spring rejects a request missing either
        // before this method runs. md5 and checksum come through as null when the client omits
        // them.
        return updateCenter.downloadPluginUpdate(archive, md5, checksum, pluginName, updateType);
    }

    @ApiOperation(value = "Загрузка метаданных", notes = "Загрузка метаданных")
    @PostMapping("/plugin/metadata")
    public Result downloadMetadata(@RequestParam(name = "archive", required = true) String archive
            , @RequestParam(name = "md5", required = false) String md5
            , @RequestParam(name = "checksum", required = false) String checksum
            , @RequestParam(name = "pluginName", required = true) String pluginName) {
        // Takes the same parameters as the plugin update download except updateType, and calls the
        // metadata variant in UpdateCenter.
        return updateCenter.downloadPluginMetadataUpdate(archive, md5, checksum, pluginName);
    }

    @ApiOperation(value = "Удаление метаданных", notes = "Удаление метаданных")
    @DeleteMapping("/plugin/metadata")
    public Result deleteMetadata(@RequestParam(name = "archive", required = true) String archive
            , @RequestParam(name = "pluginName", required = true) String pluginName) {
        // Deletion goes through UpdateService rather than UpdateCenter and is keyed by both the
        // archive name and the plugin name.
        return updateService.deleteMetadata(archive, pluginName);
    }

    @ApiOperation(value = "Загрузка обновлений для оболочки", notes = "Загрузка обновлений для оболочки")
    @PostMapping("/delta/file")
    public Result downloadFileUpdateDelta(@RequestParam(name = "archive", required = true) String archive
            , @RequestParam(name = "md5", required = false) String md5
            , @RequestParam(name = "checksum", required = false) String checksum) {
        // Uses the same archive/md5/checksum triple as /file, but hands it to UpdateCenter's shell
        // download with no access check in front.
        return updateCenter.downloadShellUpdate(archive, md5, checksum);
    }

    @ApiOperation(value = "Загрузка релизов для оболочки", notes = "Загрузка релизов для оболочки")
    @PostMapping("/delta/release")
    public ResponseEntity<Object> downloadFileReleaseDelta(@RequestParam(name = "archive", required = true) String archive
            , @RequestParam(name = "md5", required = false) String md5
            , @RequestParam(name = "checksum", required = false) String checksum) {
        // Returns a ResponseEntity, so the service sets the status, headers and body itself
        // instead of reporting the outcome inside a Result.
        return updateService.downloadReleaseDelta(archive, md5, checksum);
    }

    @ApiOperation(value = "Получение информации об обновлении оболочки из локальных файлов", notes = "Получение информации об обновлении оболочки из локальных файлов")
    @GetMapping("/delta/local")
    public Result deltaLocalFiles() {
        return updateCenter.getShellUpdateDto();
    }

    @ApiOperation(value = "Получение информации об обновлении плагинов из локальных файлов", notes = "Получение информации об обновлении плагинов из локальных файлов")
    @PostMapping("/plugin/local")
    public Result pluginLocalFiles(@RequestParam(name = "temDir", required = false) String tempDir) {
        // Gets the plugin update info from UpdateCenter. The /plugin/local2 route below makes the
        // same call.
        return updateCenter.getPluginUpdateDto();
    }

    @ApiOperation(value = "Получение информации об обновлении плагинов из локальных файлов", notes = "Получение информации об обновлении плагинов из локальных файлов")
    @PostMapping("/plugin/local2")
    public Result pluginLocalFiles2(@RequestParam(name = "temDir", required = false) String tempDir) {
        return updateCenter.getPluginUpdateDto();
    }

    @ApiOperation(value = "Проверка соединения", notes = "Проверка соединения")
    @GetMapping("/connect")
    public Result connectInfo() {
        // Reports whether the update center can be reached, as a Result built by UpdateService.
        return updateService.checkUpdateCenter();
    }

    @ApiOperation(value = "Удаление скаченного/загруженного плагина", notes = "Удаление скаченного/загруженного плагина")
    @DeleteMapping("/plugin/delete")
    public Result deletePluginArh(@RequestParam(name = "archive", required = true) String archive
            , @RequestParam(name = "pluginName", required = true) String pluginName) {
        // Removes a downloaded or uploaded plugin archive, identified by both the archive name and
        // the plugin name.
        return updateService.deletePluginArh(archive, pluginName);
    }

    @ApiOperation(value = "Установка/обновление плагина", notes = "Установка/обновление плагина")
    @PostMapping("/plugin/install")
    public Result pluginLInstall(@RequestParam(name = "archive", required = true) String archive
            , @RequestParam(name = "pluginName", required = true) String pluginName) {
        // Installs or updates the plugin from the named archive. Both parameters are required.
        return updateService.pluginInstall(archive, pluginName);
    }

    @ApiOperation(value = "Получение файла README.md из архива плагина", notes = "Получение файла README.md из архива плагина")
    @PostMapping("/plugin/ReadMe")
    public Result pluginLReadMe(@RequestParam(name = "archive", required = true) String archive
            , @RequestParam(name = "pluginName", required = true) String pluginName
            , @RequestParam(name = "component", required = false, defaultValue = "") String component) {
        // When the client sends no component, it defaults to an empty string rather than null, so
        // getReadmeContent always gets a non-null value.
        return updateCenter.getReadmeContent(archive, pluginName, component);
    }

    @ApiOperation(
            value = "Загрузка архива с плагином",
            notes = "получает архив, разархивирует, высылает информацию о плагине",
            response = Result.class
    )
    @PostMapping("/preload-plugin-info")
    public Result preloadPluginInfo(@RequestBody MultipartFile pluginZIP) {
        log.info("POST /preload-plugin-info");
        // The multipart archive is handed over as received. Unpacking it and describing the plugin
        // happen inside UpdateCenter.uploadComponent.
        return updateCenter.uploadComponent(pluginZIP);
    }

    @ApiOperation(
            value = "Загрузка обновлений",
            notes = "Загрузка обновлений",
            response = Result.class
    )
    @GetMapping("/load")
    public Result preloadPluginInfo() {
        updateCenter.refreshUpdateInfo();
        return updateCenter.refreshUpdateInfo();
    }

    @ApiOperation(
            value = "Возвращает список загруженных метаданных расширения",
            notes = "Возвращает список загруженных метаданных расширения",
            response = Result.class
    )
    @PostMapping("/plugin-metadata")
    public Result pluginMetadataDir(@RequestBody String pluginName) {
        // The whole request body string becomes the plugin name. No field is looked up inside it.
        return updateCenter.metadataFileList(pluginName);
    }

    @ApiOperation(
            value = "Возвращает адрес загрузки обновлений расширения",
            notes = "Возвращает адрес загрузки обновлений расширения",
            response = Result.class
    )
    @PostMapping("/plugin-dir")
    public Result pluginDir(@RequestBody String pluginName) {
        // Like /plugin-metadata, reads the plugin name from the raw body and asks UpdateService
        // for that plugin's update location.
        return updateService.pluginDir(pluginName);
    }

    @ApiOperation(
            value = "Список файлов документации",
            notes = "Список файлов документации",
            response = Result.class
    )
    @GetMapping("/shell/docs")
    public Result shellDocs() {
        // Lists the shell documentation files, and /shell/docs with DELETE or POST then acts on
        // one fileName from that list.
        return updateService.shellDocs();
    }

    @ApiOperation(
            value = "Удаление документации",
            notes = "Удаление документации"
    )
    @DeleteMapping("/shell/docs")
    public Result shellDocsDelete(@RequestParam(name = "fileName", required = true) String fileName) {
        return updateService.shellDocsDelete(fileName);
    }

    @ApiOperation(value = "Выгрузка документации", notes = "Выгрузка документации")
    @PostMapping("/shell/docs")
    public ResponseEntity<Object> unloadDocShell(@RequestParam(name = "fileName", required = true) String fileName) {
        // Returns a ResponseEntity so the service can stream the file with its own status and
        // headers.
        return updateService.unloadDocShell(fileName);
    }

    @ApiOperation(
            value = "Список НСИ",
            notes = "Список НСИ",
            response = Result.class
    )
    @GetMapping("/nsi")
    public Result localNsi() {
        // Lists the reference data (НСИ) known to UpdateCenter.
        return updateCenter.getClassifierUpdateDto();
    }

    @ApiOperation(
            value = "загрузка НСИ",
            notes = "загрузка НСИ",
            response = Result.class
    )
    @PostMapping("/nsi")
    public Result downloadNsi(@RequestBody(required = true) List<RefNsi> nsiList) {
        // Uses checkAdminAIBAccess, a different check from checkAdminAccess in /file. A code above
        // zero stops the request before any reference data is downloaded.
        Result checkAccess = securityService.checkAdminAIBAccess();
        if (checkAccess.getResultCode() > 0) return checkAccess;
        return updateCenter.downloadClassifierList(nsiList);
    }

    @ApiOperation(
            value = "загрузка ежедневные НСИ",
            notes = "загрузка ежедневные НСИ",
            response = Result.class
    )
    @GetMapping("/dailynsi")
    public Result downloadDailyNsi(@RequestParam(name = "date", required = true) String date, @RequestParam(required = true) String refName) {
        Result checkAccess = securityService.checkAdminAIBAccess();
        if (checkAccess.getResultCode() > 0) return checkAccess;
        // The date must match day.month.four-digit-year with two-digit day and month. Otherwise
        // LocalDate.parse throws before downloadDailyRef is called, and that exception leaves the
        // handler.
        updateCenter.downloadDailyRef(refName, LocalDate.parse(date, DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        // Builds a code-0 success Result whenever downloadDailyRef returns normally. Code 0
        // matches the convention that only codes above zero are failures.
        return new Result(0, "Успешно");
    }

    @ApiOperation(
            value = "удаление НСИ",
            notes = "удаление НСИ",
            response = Result.class
    )
    @PostMapping("/nsi/delete/chapter")
    public Result deleteChapterNsi(@RequestBody(required = true) List<String> nsiName) {
        // The body is a list of НСИ names, and the whole list goes to deleteClassifier in a single
        // call.
        return updateCenter.deleteClassifier(nsiName);
    }

    @ApiOperation(
            value = "удаление НСИ",
            notes = "удаление НСИ",
            response = Result.class
    )
    @PostMapping("/nsi/delete")
    public Result deleteNsi(@RequestBody(required = true) List<RefNsi> nsiList,
                            @RequestParam(name = "nsiName", required = true) String nsiName) {
        // Deletes the versions described by the posted RefNsi list.
        return updateCenter.deleteClassifierVersion(nsiList);
    }

    @ApiOperation(
            value = "Загрузка архива с НСИ",
            notes = "получает архив, разархивирует, высылает информацию о НСИ",
            response = Result.class
    )
    @PostMapping("/preload-nsi")
    public Result preloadNsi(@RequestBody MultipartFile nsiZIP) {
        log.info("POST /preload-nsi-info");
        try {
            // Only IOException is turned into a Result here. Any other exception from
            // uploadClassifier leaves the handler.
            return updateCenter.uploadClassifier(nsiZIP);
        } catch (IOException e) {
            // Uses code 2 and puts the client's original file name in the message so the failed
            // archive can be identified.
            return new Result(2, "Ошибка загрузки классификатора " + nsiZIP.getOriginalFilename());
        }
    }

    @PostMapping("/overwrite-nsi")
    public Result preloadOverwriteNsi(@RequestParam(name = "nsiName", required = true) String tempDir) {
        // The request parameter nsiName is bound to the variable tempDir and passed to ovewriteRef
        // unchanged.
        return updateCenter.ovewriteRef(tempDir);
    }

    @ApiOperation(value = "Выводит все загруженные обновления НСИ по имени", notes = "Выводит все загруженные обновления НСИ по имени", response = Result.class)
    @PostMapping("/nsi/chapter")
    public Result chapterNsi(@RequestParam(name = "nsiName", required = true) String nsiName) {
        // Lists every loaded update of the НСИ with the given name.
        return updateCenter.getClassifierVersionList(nsiName);
    }

}
