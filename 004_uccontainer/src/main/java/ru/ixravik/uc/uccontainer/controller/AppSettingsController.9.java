package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.IOException;
import java.time.LocalDateTime;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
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

import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.dto.RestarterDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.organization.OrganizationXmlDto;
import ru.ixravik.uc.uccontainer.service.AppService;
import ru.ixravik.uc.uccontainer.service.AppSettingsMergeService;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.OrganizationService;

@RestController
@Api(value = "Управление настройками приложения", tags = {"Управление настройками приложения"})
@SwaggerDefinition(tags = {
        @Tag(name = "Управление настройками приложения", description = "Настройки приложения")
})
@RequestMapping("app-settings")
public class AppSettingsController {
    private static final Logger log = LoggerFactory.getLogger(AppSettingsController.class);

    private final AppSettingsService appSettingsService;
    private final AppSettingsMergeService appSettingsMergeService;
    private final OrganizationService organizationService;
    private final DeltaSecurityService securityService;
    @Autowired
    private AppService appService;

    @ApiOperation(value = "Возвращает реквизиты одной организации, действительные на указанную дату")
    @GetMapping("organization-actual-on-date")
    public Result getOrganizationActualOnDateByGuid(@ApiParam(name = "guid", value = "Идентификатор профиля орг.") @RequestParam("guid") String guid,
                                                    @ApiParam(name = "date", value = "Дата и время актуальности") @RequestParam("date") LocalDateTime dateTime) {
        log.info("GET app-settings/organization-actual-on-date: guid={}, date={}", guid, dateTime);
        return organizationService.getOrganizationActualOnDateByGuid(guid, dateTime);
    }

    @ApiOperation(value = "Возвращает актуальные на настоящий момент времени реквизиты организации/организаций по регистрационному номеру/номер лицензии и номеру филиала")
    @GetMapping("organization-actual-now-by-regnum")
    public Result getOrganizationActualNowByRegNumAndBranchNum(
            @ApiParam(name = "regNum", value = "Рег. номер орг.") @RequestParam("regNum") String regNum,
            @ApiParam(name = "filial", value = "Номер филиала") @RequestParam("filial") String filial) {
        log.info("GET app-settings/organization-actual-now-by-regnum: regNum={}, filial={}", regNum, filial);
        return organizationService.getOrganizationActualNowByRegNumAndFilial(regNum, filial);
    }

    @ApiOperation(value = "Возвращает историю изменения определенного реквизита организации")
    @GetMapping("organization-requisite-history")
    public Result getOrgRequisiteHistory(@ApiParam(name = "guid", value = "Идентификатор профиля организации") @RequestParam("guid") String guid,
                                         @ApiParam(name = "requisite", value = "Имя реквизита организации") @RequestParam("requisite") String requisite) {
        log.info("GET app-settings/organization-requisite-history: guid={}, requisite={}", guid, requisite);
        return organizationService.getOrganizationRequisiteHistory(guid, requisite);
    }

    @ApiOperation(value = "Возвращает актуальные на дату реквизиты организации/организаций по регистрационному номеру/номер лицензии и номеру филиала")
    @GetMapping("organization-actual-on-date-by-regnum")
    public Result getOrgActualOnDateByRegNumAndBranchNum(
            @ApiParam(name = "regNum", value = "Рег. номер орг.") @RequestParam("regNum") String regNum,
            @ApiParam(name = "filial", value = "Номер филиала") @RequestParam("filial") String filial,
            @ApiParam(name = "dateTime", value = "Дата и время актуальности") @RequestParam("dateTime") LocalDateTime dateTime) {
        log.info("GET app-settings/organization-actual-now-by-regnum: regNum={}, filial={}, date={}", regNum, filial, dateTime);
        return organizationService.getOrganizationActualOnDateByRegNumAndFilial(regNum, filial, dateTime);
    }

    @ApiOperation(value = "Создание/редактирование профиля организации")
    @PostMapping("organization")
    public Result saveOrganization(@RequestBody
                                           OrganizationXmlDto organizationDto) {
        log.info("POST app-settings/organization: organization={} ", organizationDto);
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        return organizationService.saveOrganizationDto(organizationDto);
    }

    @ApiOperation(value = "Проверка профиля организации, перед помещением в архив, на предмет использования его в настройках пользователей.")
    @GetMapping("organization/usage")
    public Result getUsage(@ApiParam(name = "guid", value = "Идентификатор профиля организации") @RequestParam("guid") String guid) {
        log.info("GET app-settings/organization/usage: guid={} ",
                guid);
        return organizationService.getUsage(guid);
    }

    @ApiOperation(value = "Отправить в архив профиль организации")
    @PostMapping("organization/archive")
    public Result archiveOrganization(@ApiParam(name = "adminConfirmed", value = "Админ подтверд. архивирование проф.") @RequestParam("adminConfirmed") Boolean adminConfirmed,
                               @ApiParam(name = "guid", value = "Идентификатор профиля организации") @RequestParam("guid") String guid) {
        log.info("POST app-settings/organization/archive: guid={} ",
                guid);
        return organizationService.archiveOrganization(guid, adminConfirmed);
    }

    @ApiOperation(value = "Восстановление профиля организации из архива")
    @PostMapping("organization/restore-from-archive")
    public Result archiveOrganization(@ApiParam(name = "guid", value = "Идентификатор профиля организации") @RequestParam("guid") String guid) {
        log.info("POST app-settings/organization/restore-from-archive: guid={} ",
                guid);
        return organizationService.restoreFromArchiveOrganization(guid);
    }

    @ApiOperation(value = "Удаление профиля организации")
    @DeleteMapping("organization")
    public Result deleteOrganization(@ApiParam(name = "guid", value = "Идентификатор профиля организации") @RequestParam("guid") String guid) {
        log.info("DELETE app-settings/organization: guid={} ",
                guid);
        return organizationService.deleteOrganization(guid);
    }

    @ApiOperation(value = "Импорт профиля организации из XML-файла")
    @PostMapping("organization/import-xml")
    public Result importXmlOrganization(@RequestBody MultipartFile multipartFile) throws SaveMultipartFilesToTmpDirException {
        log.info("POST app-settings/organization/import-xml");
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        return organizationService.importXml(multipartFile);
    }

    @ApiOperation(value = "Экспорт профиля организации в XML-файл")
    @GetMapping("organization/export-xml")
    public ResponseEntity<Object> exportXmlOrganization(@RequestParam("guid") String guid)
            throws IOException, JAXBException {
        log.info("POST app-settings/organization/export-xml");
        return organizationService.exportXml(guid);
    }

    @ApiOperation(value = "Настройки перезапуска и автоматического обновления приложения")
    @GetMapping("restarter")
    public Result getRestarter() {
        return new Result(0, "", appSettingsService.getRestarter());
    }

    @ApiOperation(value = "Установка команды запуска")
    @PostMapping("restarter")
    public Result setAppStartCmd(@RequestBody RestarterDto restarter) {
        RestarterDto oldRestarter = appSettingsService.getRestarter();
        boolean needNewRestartTask  = oldRestarter.getIsUsedAutorestart() != restarter.getIsUsedAutorestart() ||
                oldRestarter.getIsUsedAutorestartAtTime() != restarter.getIsUsedAutorestartAtTime() ||
                !StringUtils.equals(oldRestarter.getAutorestartTime(), restarter.getAutorestartTime())||
                oldRestarter.getAutorestartDelay() != restarter.getAutorestartDelay();

        appSettingsService.setRestarter(restarter);
        // если в настройках выбрали вкл/откл перезапуск по расписанию или самое время запуска, то нужно изменить запуск
        if (needNewRestartTask && restarter.getIsUsedAutorestart()) {
            appService.refreshAutoupdateTask();
        }

        return new Result(0,"Установлены параметры перезапуска");
    }

    @ApiOperation(value = "Очистка всех кэшей настроек приложения")
    @PostMapping("clean-all-caches")
    public Result cleanAllCaches() {
        log.info("POST app-settings/clean-all-caches");
        return appSettingsService.cleanAllCaches();
    }

    @GetMapping(value = "/init-system-settings")
    @ApiOperation(value = "Общие настройки необходимые для страта системы", notes = "")
    public Result getInitSystemSettings() {
        return new Result(0, "Общая информация о состоянии оболочки", appSettingsMergeService.getAppStartSeting());

    }

    @GetMapping(value = "/system-settings")
    @ApiOperation(value = "Объединенные общие настройки", notes = "")
    public Result getSystemSettings() {
        return new Result(0, "Общая информация о состоянии оболочки", appSettingsMergeService.getAppSeting());

    }

}
