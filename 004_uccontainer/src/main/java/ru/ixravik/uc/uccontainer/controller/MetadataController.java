package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.ApiOperation;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.MetadataService;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Контролер для работы с пакетами маршрутных справочников
 */
@ApiIgnore
@RestController
@RequestMapping("/meta/v1/")
@Deprecated
public class MetadataController {
    private static final Logger log = LoggerFactory.getLogger(MetadataController.class);

    /**
     * The class is deprecated and hidden from the generated API docs. Metadata upload through
     * /meta/v2/packs/load goes to the plugin client instead.
     */
    @Autowired
    private MetadataService metadataService;

    /**
     * Проверка пакета маршрутных справочников
     * @param metadataZips файл пакета маршрутных справочников
     * @return результат проверки
     */
    @ApiOperation(value = "Проверка целостности архива пака", response = Result.class)
    @PostMapping("/packs/check")
    public Result packsCheck(@RequestBody MultipartFile metadataZips) {
        // The uploaded archive goes to the service unchanged, and this controller does no checking
        // of its own.
        return metadataService.packsCheck(metadataZips);
    }

    /**
     * Загрузка пакета маршрутных справочников
     *
     * @return результат загрузки пакета
     */
        @ApiOperation(value = "Загрузка пака", response = Result.class)
    @GetMapping("/packs/load")
        public Result packsLoad() {
        // The service call takes no arguments, so what gets loaded is decided inside the service,
        // not by this request.
        return metadataService.packsLoad();
    }

    /**
     * Отмена загрузки пакета маршрутных справочников
     * @return результат отмены загрузки
     */
        @ApiOperation(value = "Отмена загрузки пака", response = Result.class)
    @PostMapping("/packs/load/cancel")
        public Result cancelLoadMeta() {
        return metadataService.packsLoadCancel();
    }

    /**
     * Получение списка всех загруженных пакетов маршрутных справочников
     * @param nameRus наименование на русском
     * @param dateStart дата загрузкии
     * @param dateRelease дата релиза
     * @return результат получения списка
     */
        @ApiOperation(value = "Список всех загруженных паков", response = Result.class)
    @GetMapping("/packs")
    public Result metaList(
        @RequestParam(value = "nameRus", required = false) String nameRus,
        @RequestParam(value = "dateStart", required = false) @DateTimeFormat(pattern = "dd.MM.yyyy") Date dateStart,
        @RequestParam(value = "dateRelease", required = false) @DateTimeFormat(pattern = "dd.MM.yyyy") Date dateRelease) {

            // Every filter is optional and reaches the service as null when omitted. Dates must
            // match dd.MM.yyyy, for example 05.03.2021, and any other format fails conversion
            // before this method runs.
            return metadataService.getPacks(nameRus, dateStart, dateRelease);
    }

    /**
     * Получение информации по одному пакету маршрутных справочникоа
     * @param id идентификатор пакета
     * @return результат получения пакета
     */
    @ApiOperation(value = "Информация по одному паку", response = Result.class)
    @GetMapping("/packs/{id}")
    public Result getPackById(@PathVariable(name = "id") Integer id) {
        // A non-numeric id fails conversion to Integer before the service is called.
        return metadataService.getPackById(id);
    }

    /**
     * Удаление пакетов маршрутных справочников
     * @param ids идентификаторы пакетов
     * @return результат удаления пакетов
     */
    @ApiOperation(value = "Удаление пака по идентификатору", response = Result.class)
    @DeleteMapping("/packs")
    public Result deleteMeta(
        @RequestParam("ids") Integer[] ids) {
        // The ids parameter is required. Spring binds either a comma-separated list such as
        // ids=1,2,3 or repeated ids parameters to this array.
        return metadataService.deletePackById(ids);
    }
}
