/*
 * Serves a read-only HTTP API under /classifiers for listing classifiers, listing update packages
 * loaded into the shell, and downloading a classifier, a versioned package or a single file from
 * one. Each handler is a thin pass-through: Spring binds the query parameters to strings and hands
 * them unchanged to the shared UpdateCenter service, which builds the result. The injected service
 * is the only state. Nothing is parsed, validated or cached here, so any date, time or name format
 * is enforced, if at all, by the service.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.UpdateCenter;

/**
 * The Swagger tag and Api annotations only group these endpoints in the generated API
 * documentation. They play no part in routing, which comes from the RequestMapping prefix plus
 * each GetMapping path.
 */
@SwaggerDefinition(
        tags = { @Tag(description = "Классификаторы для отчетов", name = "Классификаторы для отчетов") })

@Api(value = "Классификаторы для отчетов", tags = "Классификаторы для отчетов")
@RestController
@RequestMapping("/classifiers")
public class ClassifierController {

    private static final Logger log = LoggerFactory.getLogger(ClassifierController.class);

    // Field injection means Spring sets the service after construction. An instance created with
    // new outside the container would keep a null field, and every handler would then throw
    // NullPointerException.
    @Autowired
    UpdateCenter updateCenter;

    // Because refname is required, Spring rejects a request without it with a 400 before this
    // method runs. So refName is never null here, though it can be an empty string if the
    // parameter is present but blank.
    @ApiOperation(value = "Скачивание содержимого опубликованного в ЦЗПО классификатора",
    notes = "Скачивание ARJ-файла опубликованного классификатора")
    @GetMapping(value = "/get")
    public ResponseEntity<Object> getClassifier(@ApiParam(
            name = "refname",
            value = "Имя классификатора",
            example = "FM_INDCT")
                                                @RequestParam(name = "refname", required = true)
                                                        String refName)
    {
        // The service's ResponseEntity is returned as is, so the status code, headers and body of
        // the download are all chosen by UpdateCenter.
        return updateCenter.getClassifier(refName);
    }


    @ApiOperation(value = "Список опубликованных классификаторов в ЦЗПО",
            notes = "Список опубликованных классификаторов в ЦЗПО",
            response = Result.class)
    @GetMapping(value = "/list")
    public Result getClassifierList(){
        // The Result is serialized directly as the response body with the default 200 status. The
        // download endpoints differ here, since they let the service choose the status through
        // ResponseEntity.
        return updateCenter.getClassifierList();
    }


    // All six filters are optional, and any that are absent arrive as null. A request to
    // /classifiers/files with no parameters therefore passes six nulls, and the service decides
    // what a null filter means.
    @ApiOperation(value = "Список загруженных в оболочку обновлений классификаторов",
            notes = "Список загруженных в оболочку обновлений классификаторов",
            response = Result.class)
    @GetMapping(value = "/files")
    public Result getUpdateFileList(@ApiParam(
            name = "refname",
            value = "Имя классификатора (необязательный)",
            example = "FM_INDCT")
                                    @RequestParam(name= "refname", required = false)
                                            String refName,
                                    @ApiParam(
                                            name = "from",
                                            value = "Минимальная версия классификатора в формате ДД.ММ.ГГГГ (необязательный)",
                                            example = "01.01.2023")
                                    @RequestParam(name= "from", required = false)
                                            String fromDateVersion,
                                    @ApiParam(
                                            name = "to",
                                            value = "Максимальная версия классификатора в формате ДД.ММ.ГГГГ (необязательный)",
                                            example = "31.12.2023")
                                    @RequestParam(name= "to", required = false)
                                            String toDateVersion,
                                    @ApiParam(
                                            name = "file",
                                            value = "Имя файла справочника",
                                            example = "FM_INDCT.DBF")
                                    @RequestParam(name= "file", required = false)
                                            String fileName,
                                    @ApiParam(
                                            name = "fromTime",
                                            value = "Минимальное время загрузки справочника в оболочку в формате ГГГГММДДЧЧММСС",
                                            example = "20240105000000")
                                    @RequestParam(name= "fromTime", required = false)
                                            String fromTime,
                                    @ApiParam(
                                            name = "toTime",
                                            value = "Максимальное время загрузки справочника в оболочку в формате ГГГГММДДЧЧММСС",
                                            example = "20240205235959")
                                    @RequestParam(name= "toTime", required = false)
                                            String toTime){
        // The documented formats are not checked at this layer. A from value such as 01.01.2023
        // and a fromTime such as 20240105000000 reach the service as raw text, so a malformed
        // value is handled by whatever parsing UpdateCenter does.
        return updateCenter.getClassifierUpdateFileList(refName, fromDateVersion, toDateVersion, fileName, fromTime, toTime);
    }


    // This method shares the Java name getClassifier with the /get handler but takes a second
    // required parameter. Spring selects between the two only by path, /get versus /arj, so the
    // overload has no effect on which request reaches which method.
    @ApiOperation(value = "Скачивание содержимого пакета обновления (как правило это ARJ-файл) классификатора, загруженного в оболочку",
    notes = "Скачивание содержимого пакета обновления (как правило это ARJ-файл) классификатора, загруженного в оболочку")
    @GetMapping(value = "/arj")
    public ResponseEntity<Object> getClassifier(@ApiParam(
            name = "refname",
            value = "Имя классификатора",
            example = "FM_INDCT")
                                                @RequestParam(name = "refname", required = true)
                                                        String refName,
                                                @ApiParam(
                                                name = "dateversion",
                                                value = "версия классификатора в формате даты ДД.ММ.ГГГГ",
                                                    example = "01.01.2022")
                                                @RequestParam(name = "dateversion", required = true)
                                                        String version
                                                ){
        // The version string, for example 01.01.2022, is passed through untouched together with
        // the name. Finding and returning the matching package is done entirely by the service.
        return updateCenter.getClassifierByVersion(refName, version);
    }


    // Both parameters are required, so a request that lacks either refname or dateversion is
    // answered with a 400 before the service is reached.
    @ApiOperation(value = "Полная информация о версии классификатора, загруженного в ЦО",
    notes = "Полная информация о версии классификатора, загруженного в ЦО",
    response = Result.class)
    @GetMapping(value = "/info")
    public Result getClassifierVersionInfo(@ApiParam(
            name = "refname",
            value = "Имя классификатора",
            example = "FM_INDCT")
                                               @RequestParam(name= "refname", required = true)
                                                       String refName,
                                           @ApiParam(
                                                   name = "dateversion",
                                                   value = "версия классификатора в формате даты ДД.ММ.ГГГГ",
                                                   example = "01.01.2022")
                                               @RequestParam(name = "dateversion", required = true)
                                                   String version
                                        ){
        // The service's Result is returned unchanged as the serialized response body.
        return updateCenter.getClassifierVersionInfo(refName, version);
    }


    // Name and version are required, but file is optional, so fileName is null when the caller
    // names no file.
    @ApiOperation(value = "Скачивание файла справочника из классификатора, загруженного в оболочку",
    notes = "Скачивание файла справочника из классификатора, загруженного в оболочку")
    @GetMapping(value = "/content")
    public ResponseEntity<Object> getClassifierContent(@ApiParam(
            name = "refname",
            value = "Имя классификатора",
            example = "FM_INDCT")
                                                           @RequestParam(name= "refname", required = true)
                                                                   String refName,
                                                       @ApiParam(
                                                               name = "dateversion",
                                                               value = "версия классификатора в формате даты ДД.ММ.ГГГГ",
                                                               example = "01.01.2022")
                                                               @RequestParam(name = "dateversion", required = true)
                                                                   String version,
                                                       @ApiParam(
                                                               name = "file",
                                                               value = "имя файла",
                                                               example = "FM_INDCT.DBF")
                                                               @RequestParam(name = "file", required = false)
                                                                   String fileName){
        // A null fileName is forwarded as null. How that case is answered is decided by
        // UpdateCenter, not by this controller.
        return updateCenter.getClassifierContentByVersion(refName, version, fileName);
    }

}
