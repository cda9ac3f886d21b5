package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;
import java.util.Arrays;
import java.util.List;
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
import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParams;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.CabinetCredentialsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.DbParamsDto;
import ru.ixravik.uc.uccontainer.repo.profiledb.ProfileDBProcessor;
import ru.ixravik.uc.uccontainer.service.AppService;
import ru.ixravik.uc.uccontainer.service.AppSettingsMergeService;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.LkEpvvConnectionParamsSystemService;
import ru.ixravik.uc.uccontainer.service.MaskPasswordService;
import ru.ixravik.uc.uccontainer.service.OrganizationService;
import ru.ixravik.uc.uccontainer.service.ReceivingEmailService;
import ru.ixravik.uc.uccontainer.service.SendingEmailService;
import ru.ixravik.uc.uccontainer.service.SignerReplacementService;
import ru.ixravik.uc.uccontainer.service.SignersRolesService;
import ru.ixravik.uc.uccontainer.service.telnet.TelnetSvkClientService;
import ru.ixravik.uc.uccontainer.web.PersonalCabinetClient;
import ru.ixravik.uc.uccontainer.web.SkziAdapterService;

/**
 * REST controller for the application settings.
 */
@SwaggerDefinition(
        tags = {
                @Tag(name = "Управление настройками приложения", description = "Настройки приложения")
        }
)
@Api(value = "Управление настройками приложения", tags = {"Управление настройками приложения"})
@RestController
@RequestMapping("app-settings")
public class AppSettingsController {
    private static final Logger log = LoggerFactory.getLogger(AppSettingsController.class);

    private final SkziAdapterService skziAdapterService;
    private final PersonalCabinetClient personalCabinetClient;
    private final SendingEmailService sendingEmailService;
    private final ReceivingEmailService receivingEmailService;
    private final SignerReplacementService signerReplacementService;
    private final SignersRolesService signersRolesService;
    private final AppSettingsService appSettingsService;
    private final AppSettingsMergeService appSettingsMergeService;
    private final OrganizationService organizationService;
    private final LkEpvvConnectionParamsSystemService lkEpvvConnectionParamsSystemService;
    private final ProfileDBProcessor profileDbProcessor;
    private final TelnetSvkClientService telnetSvkClientService;
    private final DeltaSecurityService securityService;
    @Autowired
    private AppService appService;
    @Autowired
    private MaskPasswordService maskPasswordService;

    @Autowired
    public AppSettingsController(SkziAdapterService skziAdapterService, PersonalCabinetClient personalCabinetClient,
                                 SendingEmailService sendingEmailService, ReceivingEmailService receivingEmailService,
                                 SignerReplacementService signerReplacementService, SignersRolesService signersRolesService,
                                 AppSettingsService appSettingsService, AppSettingsMergeService appSettingsMergeService,
                                 OrganizationService organizationService, LkEpvvConnectionParamsSystemService lkEpvvConnectionParamsSystemService, ProfileDBProcessor profileDbProcessor, TelnetSvkClientService telnetSvkClientService, DeltaSecurityService securityService) {
        this.skziAdapterService = skziAdapterService;
        this.personalCabinetClient = personalCabinetClient;
        this.sendingEmailService = sendingEmailService;
        this.receivingEmailService = receivingEmailService;
        this.signerReplacementService = signerReplacementService;
        this.signersRolesService = signersRolesService;
        this.appSettingsService = appSettingsService;
        this.appSettingsMergeService = appSettingsMergeService;
        this.organizationService = organizationService;
        this.lkEpvvConnectionParamsSystemService = lkEpvvConnectionParamsSystemService;
        this.profileDbProcessor = profileDbProcessor;
        this.telnetSvkClientService = telnetSvkClientService;
        this.securityService = securityService;
    }


    @GetMapping("db-params/default")
    @ApiOperation("Параметры по умолчанию для подключения к БД расширений.")
    public Result getDefaultDbParams() {
        log.info("Запрошены настройки соединения с БД по умолчанию ");
        return appSettingsService.getDefaultDbParams();
    }

    @GetMapping("db-param/{pluginId}")
    @ApiOperation("Получение параметров запуска определенного расширения.")
    public Result getDbParamsOfOnePlugin(@PathVariable("pluginId") String pluginId) {
        log.info("GET app-settings/db-param/{}", pluginId);
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        return appSettingsService.getDbParamByPluginId(pluginId);

    }

    @PostMapping("db-param")
    @ApiOperation("Сохранение параметров запуска определенного расширения.")
    public Result saveDbParam(@RequestBody DbParamsDto dbParamsDto) {
        log.info("POST app-settings/db-param");
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        return appSettingsService.saveDbParam(dbParamsDto);

    }

    @GetMapping("db-params")
    @ApiOperation("Получение параметров запуска расширений.")
    public Result getDbParams() {
        log.info("GET app-settings/db-params");
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        return new Result(0, "", appSettingsService.getDbParams());
    }

    @PostMapping("db-params")
    @ApiOperation("Сохранение параметров запуска расширений.")
    public Result saveDbParams(@RequestBody List<DbParamsDto> dbParamsDtos) {
        log.info("POST app-settings/db-params");
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        return appSettingsService.saveDbParams(dbParamsDtos);
    }

    @DeleteMapping("db-params")
    @ApiOperation("Удаление параметров запуска заданных расширения.")
    public Result deleteDbParams(@RequestParam("pluginIds") List<String> pluginIds) {
        log.info("DELETE app-settings/db-params: {}", pluginIds.toString());
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        return appSettingsService.deleteDbParams(pluginIds);
    }

    @PostMapping("check-db-connection")
    @ApiOperation("Проверка подключения к БД расширения.")
    public Result checkPluginDbConnection(@RequestBody DbParamsDto dbParamsDto) {
        log.info("POST app-settings/check-db-connection: {}", dbParamsDto.toString());
        return appSettingsService.checkPluginDbConnection(dbParamsDto);
    }

    @GetMapping("cabinet")
    @ApiOperation("Параметры подключения к ЛК для фоновой задачи технических оповещений")
    public Result getCabinetCredentials() {
        log.info("Запрошены общие параметры подключения к ЛК");
        log.info("GET app-settings/cabinet");
        try {
            Result result = securityService.checkAdminAccess();
            if (result.getResultCode() != 0) {
                return result;
            }
            return new Result(0, "Получены параметры подключения к ЛК", maskPasswordService.getMaskedPasswordCabinetCredentials());
        } catch (Exception e) {
            log.error("Ошибка получения параметров подключения ЛК", e);
            return new Result(1, "Ошибка получения параметров подключения ЛК");
        }
    }

    @PostMapping("cabinet")
    @ApiOperation("Параметры подключения к ЛК для фоновой задачи технических оповещений")
    public Result setCabinetCredentials(@RequestBody CabinetCredentialsDto cabinetCredentialsDto) {
        log.info("POST app-settings/cabinet");
        try {
            Result result = securityService.checkAdminAccess();
            if (result.getResultCode() != 0) {
                return result;
            }
            maskPasswordService.saveMaskedPasswordCabinetCredentials(cabinetCredentialsDto);
            log.info("Сохранены параметры подключения к ЛК");
            return new Result(0, "Сохранены параметры подключения к ЛК");
        } catch (Exception e) {
            log.error("Ошибка сохранения параметров подключения ЛК", e);
            return new Result(1, "Ошибка сохранения параметров подключения ЛК");
        }
    }

    @PostMapping("check-cabinet-connection")
    @ApiOperation("Проверка подключения к ЛК по введенным в интерфейсе параметрам")
    public Result checkCabinetConnection(@RequestBody CabinetCredentialsDto cabinetCredentialsDto) {
        return personalCabinetClient.checkCabinetConnection(maskPasswordService.restoreMaskedPasswordCabinet(cabinetCredentialsDto));
    }

    @GetMapping("lk-epvv-connection-params")
    @ApiOperation(value = "Возвращает все параметры подключения к ЛК ЕПВВ",
            notes = "Возвращает список объектов")
    public Result getLkEpvvConnectionParams() {
        log.info("GET app-settings/lk-epvv-connection-params");
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        return lkEpvvConnectionParamsSystemService.getPasswordMaskedLkEpvvConnectionParamsResult();
    }

    @PostMapping("lk-epvv-connection-params")
    @ApiOperation("Сохранение параметров подключения к ЛК ЕПВВ")
    public Result saveLkEpvvConnectionParams(@RequestBody List<LkEpvvConnectionParams> lkEpvvConnectionParams) {
        log.info("POST app-settings/lk-epvv-connection-params");
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        return lkEpvvConnectionParamsSystemService.savePasswordMaskedLkEpvvConnectionParamsList(lkEpvvConnectionParams);
    }

    @DeleteMapping("lk-epvv-connection-params")
    @ApiOperation("Удаление параметров подключения к ЛК ЕПВВ по идентификатору")
    public Result deleteLkEpvvConnectionParamsById(@RequestParam("ids") Long[] ids) {
        log.info("DELETE app-settings/lk-epvv-connection-params: ids={}", Arrays.toString(ids));
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        return lkEpvvConnectionParamsSystemService.deleteLkEpvvConnectionParamsByIds(ids);
    }

    @GetMapping("email-connection-params")
    @ApiOperation("Запрос параметров почтового соединения (СВК)")
    public Result getEmailSettings() {
        log.info("GET app-settings/email-connection-params");
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            return new Result(0, "Получены параметры почтового соединения (СВК)", maskPasswordService.getMaskedPasswordSystemEmailSettings());
        } catch (Exception e) {
            log.error("Ошибка получения параметров почтового соединения (СВК)", e);
            return new Result(1, "Ошибка получения параметров почтового соединения (СВК)");
        }
    }

}
