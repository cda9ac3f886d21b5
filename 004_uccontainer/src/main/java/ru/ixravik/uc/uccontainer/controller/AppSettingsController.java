/*
 * Serves the application's settings under the app-settings path as REST endpoints. Each handler
 * passes its request to one injected service and either returns that service's Result or wraps the
 * service's value in a new Result. Most handlers first call securityService.checkAdminAccess() and
 * return its Result unchanged when the code is not zero. A denial therefore reaches the client as
 * an ordinary body, not as an HTTP error. Many password and PIN settings are read and written
 * through maskPasswordService, and the connection checks restore the masked value before the check
 * runs. Inside a try block a failure becomes code 1 with a fixed text and the stack trace goes to
 * the log; handlers without a try let exceptions reach Spring.
 */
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
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettingsDto;
import io.swagger.annotations.ApiParam;
import org.springframework.http.ResponseEntity;
import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;
import ru.ixravik.uc.uccontainer.model.dto.profile.TelnetSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.SkziAdapterConnectionSettingsDto;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.SignerReplacementDto;
import ru.ixravik.uc.uccontainer.model.dto.ReceiverCertDto;
import ru.ixravik.uc.uccontainer.model.dto.notification.MailNoticeConfigDto;
import java.io.IOException;
import java.time.LocalDateTime;
import javax.xml.bind.JAXBException;
import org.apache.commons.lang3.StringUtils;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.dto.RestarterDto;
import ru.ixravik.uc.uccontainer.model.xml.organization.OrganizationXmlDto;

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
    // Static logger shared by all handlers. Most handlers write their method and path, or a short
    // phrase, here on entry. Error branches that pass the exception also write its stack trace,
    // while the client receives only the fixed text built in the handler.
    private static final Logger log = LoggerFactory.getLogger(AppSettingsController.class);

    // Client for the cryptographic adapter operations used below: recipient certificate lookups,
    // key lists with certificates, profile initialisation checks, pings and remote connection
    // tests. In most of those handlers its Result is returned to the caller as is.
    private final SkziAdapterService skziAdapterService;
    // Used only by checkCabinetConnection, which hands it the credentials after
    // maskPasswordService has restored the password part of the posted object.
    private final PersonalCabinetClient personalCabinetClient;
    //Подключаем сервис, который собственно и знает, как слать/получать e-mail (например, SendingEmailService).
    private final SendingEmailService sendingEmailService;
    // Used only by the receive-side mail check. The sending service above handles the send-side
    // check with the same kind of settings object.
    private final ReceivingEmailService receivingEmailService;
    // Backs the signer-replacement endpoints: reading the list with masked PINs, saving a posted
    // array, and storing the two draft uploads, each of which returns a Long id.
    private final SignerReplacementService signerReplacementService;
    // Supplies either every signer role or only the current ones. getSignTypeRoleList picks
    // between them with its boolean request flag.
    private final SignersRolesService signersRolesService;
    // Main settings service used by most handlers: plugin database parameters, directories,
    // signature keys, adapter settings, update flags, theme, title, timestamp settings, JVM
    // arguments, notification flags and restart settings.
    private final AppSettingsService appSettingsService;
    // Builds the combined settings objects that the two system-settings endpoints at the end of
    // the class return as their payload.
    private final AppSettingsMergeService appSettingsMergeService;
    // Every organization profile endpoint passes its call here and returns the service's Result or
    // ResponseEntity unchanged. Of those endpoints, only saveOrganization and
    // importXmlOrganization run the admin check first.
    private final OrganizationService organizationService;
    // Reads, saves and deletes the connection parameter list behind lk-epvv-connection-params. For
    // these endpoints this service builds the whole Result itself, masking included, instead of
    // going through maskPasswordService.
    private final LkEpvvConnectionParamsSystemService lkEpvvConnectionParamsSystemService;
    // Used only to list the full names of users whose profile is active, for the
    // signer-replacement screen.
    private final ProfileDBProcessor profileDbProcessor;
    // Runs the manual Telnet check and authentication with settings whose masked password has
    // first been restored by maskPasswordService.
    private final TelnetSvkClientService telnetSvkClientService;
    // Access gate. checkAdminAccess returns a Result in which any code other than 0 means denial.
    // checkAnonymService guards the adapter certificate request. hasAdminAccess returns a plain
    // boolean and is used only by the two mail notice config handlers.
    private final DeltaSecurityService securityService;
    // Injected into the field like maskPasswordService below. It is used only by setAppStartCmd,
    // to rebuild the scheduled task after the restart settings change.
    @Autowired
    private AppService appService;
    // This service is injected into the field, unlike the final services above it.
    @Autowired
    private MaskPasswordService maskPasswordService;

    // Spring passes all thirteen final dependencies through this constructor. The two
    // field-injected services are set only after construction, so this constructor must not use
    // them.
    @Autowired
    public AppSettingsController(SkziAdapterService skziAdapterService, PersonalCabinetClient personalCabinetClient,
                                 SendingEmailService sendingEmailService, ReceivingEmailService receivingEmailService,
                                 SignerReplacementService signerReplacementService, SignersRolesService signersRolesService,
                                 AppSettingsService appSettingsService, AppSettingsMergeService appSettingsMergeService,
                                 OrganizationService organizationService, LkEpvvConnectionParamsSystemService lkEpvvConnectionParamsSystemService, ProfileDBProcessor profileDbProcessor, TelnetSvkClientService telnetSvkClientService, DeltaSecurityService securityService) {
        // Each argument is stored in the final field of the same name. No argument is checked for
        // null here, so a missing bean would fail at wiring time rather than in a handler.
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


    // Returns the service's Result as is, with its code and message. There is no try block, so an
    // exception from the service leaves this method and Spring handles it, instead of becoming
    // code 1.
    @GetMapping("db-params/default")
    @ApiOperation("Параметры по умолчанию для подключения к БД расширений.")
    public Result getDefaultDbParams() {
        log.info("Запрошены настройки соединения с БД по умолчанию ");
        return appSettingsService.getDefaultDbParams();
    }

    // Reads the launch parameters of one plugin, whose id comes from the last path segment. The
    // admin gate runs first, and only code 0 lets the lookup go ahead.
    @GetMapping("db-param/{pluginId}")
    @ApiOperation("Получение параметров запуска определенного расширения.")
    public Result getDbParamsOfOnePlugin(@PathVariable("pluginId") String pluginId) {
        log.info("GET app-settings/db-param/{}", pluginId);
        // checkAdminAccess reports denial through a returned Result rather than an exception. Any
        // code other than 0 is logged at warn level and sent back as the response body, so the
        // client sees the security service's own message.
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        // The service builds the whole Result, so an unknown pluginId is reported in whatever form
        // that Result takes; this handler adds nothing to it.
        return appSettingsService.getDbParamByPluginId(pluginId);

    }

    // Saves one plugin's parameters from a JSON DbParamsDto body. The batch variant further down
    // takes a JSON array of the same type.
    @PostMapping("db-param")
    @ApiOperation("Сохранение параметров запуска определенного расширения.")
    public Result saveDbParam(@RequestBody DbParamsDto dbParamsDto) {
        log.info("POST app-settings/db-param");
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        // Returned unchanged, so the client sees the service's own code and message on success and
        // on failure alike.
        return appSettingsService.saveDbParam(dbParamsDto);

    }

    // Unlike the single-plugin read, here the service returns the raw collection, and this handler
    // wraps it in a code 0 Result with an empty message.
    @GetMapping("db-params")
    @ApiOperation("Получение параметров запуска расширений.")
    public Result getDbParams() {
        log.info("GET app-settings/db-params");
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        // There is no try block here, so if getDbParams throws, the exception reaches Spring
        // instead of producing code 1.
        return new Result(0, "", appSettingsService.getDbParams());
    }

    // Batch save of launch parameters for several plugins, sent as one JSON array in the body.
    @PostMapping("db-params")
    @ApiOperation("Сохранение параметров запуска расширений.")
    public Result saveDbParams(@RequestBody List<DbParamsDto> dbParamsDtos) {
        log.info("POST app-settings/db-params");
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        // This handler does not inspect the list. An empty array or repeated plugin ids go to the
        // service exactly as posted, and the service's Result comes back unchanged.
        return appSettingsService.saveDbParams(dbParamsDtos);
    }

    // pluginIds is a required query parameter. Spring binds both repeated parameters and one
    // comma-separated value to the list, so pluginIds=a&pluginIds=b and pluginIds=a,b both give
    // [a, b].
    @DeleteMapping("db-params")
    @ApiOperation("Удаление параметров запуска заданных расширения.")
    public Result deleteDbParams(@RequestParam("pluginIds") List<String> pluginIds) {
        // The ids are written to the log before the access check, so they are recorded even for
        // requests that are then denied.
        log.info("DELETE app-settings/db-params: {}", pluginIds.toString());
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        return appSettingsService.deleteDbParams(pluginIds);
    }

    // Tests a database connection with the parameters in the body, which can be checked before
    // they are saved. The Result of the test comes from the service.
    @PostMapping("check-db-connection")
    @ApiOperation("Проверка подключения к БД расширения.")
    public Result checkPluginDbConnection(@RequestBody DbParamsDto dbParamsDto) {
        log.info("POST app-settings/check-db-connection");
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }
        // The service's Result is returned as is. There is no try here, so an exception from the
        // connection attempt reaches Spring unless the service turns it into a Result itself.
        return appSettingsService.checkPluginDbConnection(dbParamsDto);
    }

    // Here the admin check sits inside the try, so an exception thrown by the check itself also
    // becomes code 1. A denial is returned without the warn log line that most other handlers
    // write.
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
            // The credential object read through maskPasswordService becomes the payload of a code
            // 0 Result with a fixed message. The save and check handlers below work with the same
            // DTO type.
            return new Result(0, "Получены параметры подключения к ЛК", maskPasswordService.getMaskedPasswordCabinetCredentials());
        } catch (Exception e) {
            log.error("Ошибка получения параметров подключения ЛК", e);
            return new Result(1, "Ошибка получения параметров подключения ЛК");
        }
    }

    // Saves the credentials used by the background task. It follows the same order as the reader:
    // access check first, then the save, all inside one try.
    @PostMapping("cabinet")
    @ApiOperation("Параметры подключения к ЛК для фоновой задачи технических оповещений")
    public Result setCabinetCredentials(@RequestBody CabinetCredentialsDto cabinetCredentialsDto) {
        log.info("POST app-settings/cabinet");
        try {
            Result result = securityService.checkAdminAccess();
            if (result.getResultCode() != 0) {
                return result;
            }
            // The DTO goes to maskPasswordService as posted. The success log and code 0 are
            // written only after this call returns without throwing.
            maskPasswordService.saveMaskedPasswordCabinetCredentials(cabinetCredentialsDto);
            log.info("Сохранены параметры подключения к ЛК");
            return new Result(0, "Сохранены параметры подключения к ЛК");
        } catch (Exception e) {
            log.error("Ошибка сохранения параметров подключения ЛК", e);
            return new Result(1, "Ошибка сохранения параметров подключения ЛК");
        }
    }

    // Checks the connection with the values typed in the interface. The admin gate runs first, and
    // a denial is logged at warn level.
    @PostMapping("check-cabinet-connection")
    @ApiOperation("Проверка подключения к ЛК по введенным в интерфейсе параметрам")
    public Result checkCabinetConnection(@RequestBody CabinetCredentialsDto cabinetCredentialsDto) {
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }
        // Order matters here. restoreMaskedPasswordCabinet runs first, and its return value, not
        // the posted DTO, is what the client uses for the check. There is no try, so an exception
        // from either call reaches Spring.
        return personalCabinetClient.checkCabinetConnection(maskPasswordService.restoreMaskedPasswordCabinet(cabinetCredentialsDto));
    }

    // Returns every stored connection parameter set. The admin check runs before the read.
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

        // This service both reads the list and builds the Result, so the payload and the message
        // both come from it.
        return lkEpvvConnectionParamsSystemService.getPasswordMaskedLkEpvvConnectionParamsResult();
    }

    // Saves a JSON array of connection parameter entries in one call after the admin check.
    @PostMapping("lk-epvv-connection-params")
    @ApiOperation("Сохранение параметров подключения к ЛК ЕПВВ")
    public Result saveLkEpvvConnectionParams(@RequestBody List<LkEpvvConnectionParams> lkEpvvConnectionParams) {
        log.info("POST app-settings/lk-epvv-connection-params");
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        // The posted list goes to the service in one call, and the service's Result is returned
        // unchanged. There is no try around it.
        return lkEpvvConnectionParamsSystemService.savePasswordMaskedLkEpvvConnectionParamsList(lkEpvvConnectionParams);
    }

    // Deletes entries by their numeric ids. ids is a required query parameter bound to a Long
    // array, so a value that is not a number is rejected by Spring before this method runs.
    @DeleteMapping("lk-epvv-connection-params")
    @ApiOperation("Удаление параметров подключения к ЛК ЕПВВ по идентификатору")
    public Result deleteLkEpvvConnectionParamsById(@RequestParam("ids") Long[] ids) {
        // Arrays.toString prints the ids for the log, so ids=1&ids=2 or ids=1,2 both log as
        // ids=[1, 2]. The line is written before the access check, so denied requests are logged
        // too.
        log.info("DELETE app-settings/lk-epvv-connection-params: ids={}", Arrays.toString(ids));
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        return lkEpvvConnectionParamsSystemService.deleteLkEpvvConnectionParamsByIds(ids);
    }

    // Reads the system mail connection settings. The save and the two connection-check handlers
    // below take the same DTO type.
    @GetMapping("email-connection-params")
    @ApiOperation("Запрос параметров почтового соединения (СВК)")
    public Result getEmailSettings() {
        log.info("GET app-settings/email-connection-params");
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        // Only the read is inside the try. The admin check above is outside it, so an exception
        // thrown by the check reaches Spring instead of becoming code 1.
        try {
            return new Result(0, "Получены параметры почтового соединения (СВК)", maskPasswordService.getMaskedPasswordSystemEmailSettings());
        } catch (Exception e) {
            log.error("Ошибка получения параметров почтового соединения (СВК)", e);
            return new Result(1, "Ошибка получения параметров почтового соединения (СВК)");
        }
    }



    /**
     * Сохранение параметров почтового соединения
     * @param systemMailSettingsDto - параметры почтового соединения, которые нужно сохранить
     * @return Result(0) - в случае успеха, Result(1) - в случае получения исключения.
     */
    @ApiOperation(value = "Сохранение параметров почтового соединения (СВК)")
    @PostMapping("email-connection-params")
    public Result setEmailSettings(@RequestBody SystemMailSettingsDto systemMailSettingsDto){
        // strMethod is only logged, as a trace of which endpoint was called.
        final String strMethod = "POST app-settings/email-connection-params";
        log.info(strMethod);
        // The admin check must come before any read or write. A non-zero result is returned as is,
        // so the caller gets the security service's own code and message rather than 0 or 1.
        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }
        try {
            // Email settings are saved through maskPasswordService, not appSettingsService. Both
            // connection checks go through the same service before they use the settings.
            maskPasswordService.saveMaskedPasswordSystemEmailSettings(systemMailSettingsDto);
            String mess = "Сохранены параметры почтового соединения для приема квитанций";
            log.info(mess);
            return new Result(0,mess);
        } catch (Exception e) {
            String errMsg = "Ошибка сохранения параметров почтового соединения для приема квитанций";
            log.error(errMsg, e);
            // Only the fixed text reaches the client. The exception detail goes to the log alone.
            return new Result(1, errMsg);
        }

    }

    /**
     * Проверка соединения с почтовым сервером на отправку писем
     *
     * @param systemMailSettings - настройки почтового сервера, которые нужно проверить
     * @return результат проверки.
     */
    @ApiOperation(value = "Проверка соединения с почтовым сервером на отправку")
    @PostMapping("check-email-connection-for-send")
    public Result checkEmailConnectionForSend(@RequestBody SystemMailSettingsDto systemMailSettings){
        final String strMethod = "POST app-settings/check-email-connection-for-send";
        log.info(strMethod);

        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }

        log.info("Проверка соединения с почтовым сервером на отправку");
        // The parameter is reassigned to whatever restoreEmailSettingsMaskedPassword returns, so
        // the send check runs on that object and not on the request body as sent.
        systemMailSettings = maskPasswordService.restoreEmailSettingsMaskedPassword(systemMailSettings);
        // This call has no try/catch. Whatever Result the sending service builds goes back
        // unchanged, and any exception it throws leaves this method instead of becoming Result(1).
        return sendingEmailService.checkEmailConnectionForSend(systemMailSettings);
    }


    /**
     * Проверка соединения с почтовым сервером на прием
     * @param systemMailSettings - настройки почтового сервера, которые нужно проверить
     * @return результат проверки.
     */
    @ApiOperation(value = "Проверка соединения с почтовым сервером на прием")
    @PostMapping("check-email-connection-for-receive")
    public Result checkEmailConnectionForReceive(@RequestBody SystemMailSettingsDto systemMailSettings){
        final String strMethod = "POST app-settings/check-email-connection-for-receive";
        log.info(strMethod);

        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }

        log.info("Проверка соединения с почтовым сервером на прием");
        // The parameter is reassigned to whatever restoreEmailSettingsMaskedPassword returns, so
        // the receive check runs on that object and not on the request body as sent.
        systemMailSettings = maskPasswordService.restoreEmailSettingsMaskedPassword(systemMailSettings);
        // This call has no try/catch. Whatever Result the receiving service builds goes back
        // unchanged, and any exception it throws leaves this method instead of becoming Result(1).
        return receivingEmailService.checkEmailConnectionForReceive(systemMailSettings);
    }

    /**
     * Получение настроек для каталогов сканирования/отправки файлов.
     *
     * @return - объект с настройками каталогов при успешном получении.
     */
    @ApiOperation(value = "Запрос каталогов для приема/отправки документов")
    @GetMapping("catalog-settings")
    public Result getCatalogSettings(){
        // The log line is written before the admin gate, so the request is recorded even when it
        // is then denied.
        log.info("Запрошены каталоги для приема/отправки документов");
        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }
        try {
            // On success the catalog settings object is the third argument of Result, next to code
            // 0.
            return new Result(0, "Получены каталоги для приема/отправки документов",
                    appSettingsService.getSystemCatalogSettings());
        } catch (Exception e) {
            log.error("Ошибка получения каталогов для приема/отправки документов", e);
            return new Result(1, "Ошибка получения каталогов для приема/отправки документов");
        }
    }

    /**
     * Установка настроек каталогов для приема/отправки документов.
     *
     * @param systemCatalogSettings - объект с пользовательскими настройками, который нужно сохранить.
     * @return Result
     */
    @ApiOperation("Установка каталогов для приема/отправки документов")
    @PostMapping("catalog-settings")
    public Result setCatalogSettings(@RequestBody SystemCatalogSettings systemCatalogSettings){
        // This is the only endpoint that does not log its method line before the admin check.
        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }
        try {
            // The catalog settings are saved exactly as posted. The success log and message come
            // only after the save returns.
            appSettingsService.saveSystemCatalogSettings(systemCatalogSettings);
            log.info("Сохранены каталоги для приема/отправки документов");
            return new Result(0,"Сохранены каталоги для приема/отправки документов");
        } catch (Exception e) {
            log.error("Ошибка сохранения каталогов для приема/отправки документов", e);
            return new Result(1,"Ошибка сохранения сохранения каталогов для приема/отправки документов");
        }
    }

    /**
     * Запрос каталога файлового хранилища.
     *
     * @return Result
     */
    @ApiOperation("Запрос директории файлового хранилища")
    @GetMapping("storage-dir")
    public Result getStorageDir() {
        final String strMethod = "GET app-settings/storage-dir";
        log.info(strMethod);
        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }
        try {
            // The storage path is sent as its toString() form. If getStoragePath() returns null,
            // the NullPointerException is caught below and the client gets Result(1).
            return new Result(0, "Получена директория файлового хранилища",
                    appSettingsService.getStoragePath().toString());
        } catch (Exception e) {
            log.error("Ошибка получения директории файлового хранилища", e);
            return new Result(1, "Ошибка получения директории файлового хранилища");
        }
    }

    /**
     * Установка каталога файлового хранилища.
     *
     * @param storageDir - каталог файлового хранилища, который нужно сохранить
     * @return Result
     */
    @ApiOperation("Установка директории файлового хранилища")
    @PostMapping("storage-dir")
    public Result setStorageDir(@RequestBody(required = false) String storageDir){
        // Because the body is optional (required = false), storageDir is null when no body is
        // sent. It is passed to saveStorageDir unchanged.
        final String strMethod = "POST app-settings/storage-dir";
        log.info(strMethod);
        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }
        try {
            // Any exception from the save, including one caused by a null or unusable path, is
            // turned into Result(1) below.
            appSettingsService.saveStorageDir(storageDir);
            log.info("Сохранена директория файлового хранилища");
            return new Result(0,"Сохранена директория файлового хранилища");
        } catch (Exception e) {
            log.error("Ошибка сохранения директории файлового хранилища", e);
            return new Result(1,"Ошибка сохранения файлового хранилища");
        }
    }

    /**
     * Установка каталога архива.
     * @param archiveDir полный путь к каталогу
     * @return если успешно, то Result с кодом 0, иначе код 1
     */
    @ApiOperation("Установка директории архива")
    @PostMapping("archive-dir")
    public Result setArchiveDir(@RequestBody(required = false) String archiveDir){
        // Because the body is optional (required = false), archiveDir is null when no body is
        // sent. It is passed to saveArchiveDir unchanged.
        final String strMethod = "POST app-settings/archive-dir";
        log.info(strMethod);
        Result checkAdminAccess = securityService.checkAdminAccess();
        if (checkAdminAccess.getResultCode() != 0){
            log.warn(checkAdminAccess.getMessage());
            return checkAdminAccess;
        }
        try {
            // Unlike the storage setter, the text is kept in one local variable and used for both
            // the log and the Result, so the two always match.
            appSettingsService.saveArchiveDir(archiveDir);
            String message = "Сохранена директория архива";
            log.info(message);
            return new Result(0,message);
        } catch (Exception e) {
            String message =  "Ошибка сохранения директории архива";
            log.error(message,e);
            return new Result(1,message);
        }
    }

    /**
     * Получение каталога архива
     * @return если успешно, то Result с кодом 0 и каталогом архива, иначе код 1
     */
    @ApiOperation("Запрос директории архива")
    @GetMapping(value = "archive-dir")
    public Result getArchDir(){
        final String strMethod = "GET app-settings/archive-dir";
        log.info(strMethod);
        // No checkAdminAccess call is made before this read.
        try {
            // The String from getArchPathForUI is put into the payload unchanged, including a null
            // value, which still gives code 0.
            String archiveDir = appSettingsService.getArchPathForUI();
            String message = "Получена директория архива";
            return new Result(0,message,archiveDir);

        } catch (Exception e){
            String message = "Ошибка получения директории архива";
            log.error(message,e);
            // Unlike the other endpoints, this error result adds the exception message after a
            // colon. For example, a failure with message "x" returns "Ошибка получения директории
            // архива:x".
            return new Result(1,message + ":" + e.getMessage() );
        }
    }




    // Logs the posted key through its toString() and returns the adapter service's Result
    // directly. There is no try block, so a service exception reaches Spring.
    @PostMapping("signatura-recipients-certificates-by-profile")
    @ApiOperation("Список сертификатов получателей по имени профиля Сигнатуры")
    public Result getRecipientsCertificatesOfKey(@RequestBody SignaturaSystemKey signaturaSystemKey) {
        log.info("POST app-settings/signatura-recipients-certificates-by-profile: {}", signaturaSystemKey);
        return skziAdapterService.getRecipientsCertificatesOfKey(signaturaSystemKey);
    }

    // Unlike the other handlers, this one returns a ResponseEntity. Success is HTTP 200 with the
    // service's object as the body, and failure is HTTP 500 with a text body, so clients of this
    // endpoint read the HTTP status rather than a result code.
    @GetMapping("signatura-system-keys-and-certs-from-settings")
    @io.swagger.annotations.ApiParam("Возвращает список ключей Сигнатуры из системных настроек вместе с сертификатами получателей")
    public ResponseEntity<?> getAllSignaturaSystemKeysAndCerts(
            @RequestParam(value = "pluginId", required = false) String pluginId,
            @RequestParam(value = "regNumOrg", required = false) String regNumOrg) {
        
        // Both query parameters are optional, so either can be null when it is logged and passed
        // to the service.
        log.info("GET app-settings/signatura-system-keys-and-certs: pluginId={}, regNumOrg={}", pluginId, regNumOrg);
        
        try {
            return ResponseEntity.ok()
                    .body(skziAdapterService.getSinaturaSystemKeysDtoByPluginIdAndRegNumOrgFromSettings(pluginId, regNumOrg));
        } catch (Exception e) {
            log.error("Ошибка при получении списка ключей Сигнатуры из системных настроек", e);
            // The error body is the fixed text, which already ends in a period and a space,
            // followed by e.getMessage(). An exception without a message adds the word null.
            return ResponseEntity.status(500)
                    .body("Ошибка при получении списка ключей Сигнатуры из системных настроек. " + e.getMessage());
        }
    }

    // Guarded by checkAnonymService instead of the admin check. A Result with a code other than 0
    // is returned at once and, unlike the admin-gated handlers, is not logged.
    @GetMapping("signatura-key-recipients-certificates")
    @ApiOperation("Получить актуальные сертификаты получателей ЭС для указанного ключа путем запроса адаптера СКЗИ")
    public Result getSignaturaRecipientsCertsByKeynameCallAdapter(@RequestParam("keyName") String keyName) {
        log.info("GET app-settings/signatura-key-recipients-certificates");
        Result result = securityService.checkAnonymService();
        if (result.getResultCode() != 0) {
            return result;
        }

        // The adapter is asked for the current recipient certificates of the named key, and its
        // Result is returned as is, with no try around the call.
        return skziAdapterService.getSignaturaRecipientsCertificatesByKeynameCallingAdapter(keyName);
    }


    // Returns every signature key kept in the system settings, read through maskPasswordService
    // after the admin check.
    @GetMapping("signatura-system-keys")
    @ApiOperation("Запрос списка ключей Сигнатуры из системных настроек")
    public Result getSignaturaSystemKeys() {
        log.info("GET app-settings/signatura-system-keys");

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            // The key list is read through maskPasswordService, the same service that
            // saveSignaturaSystemKeys uses to write keys.
            return new Result(0,
                    "Получен список ключей СКАД Сигнатура из системных настроек",
                    maskPasswordService.getMaskedPinAllSignaturaSystemKeys());
        } catch (Exception e) {
            log.error("Ошибка получения списка ключей СКАД Сигнатура", e);
            return new Result(1, "Ошибка получения списка ключей СКАД Сигнатура");
        }
    }

    // keyName is a required query parameter and is logged as given. The key found by the service
    // becomes the payload of a code 0 Result.
    @GetMapping("signatura-system-key")
    @ApiOperation("Запрос ключа Сигнатуры из системных настроек по имени")
    public Result getSignaturaSystemKeyByName(@RequestParam("keyName") String keyName) {
        log.info("GET app-settings/signatura-system-key: keyName={}", keyName);

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            return new Result(0,
                    "Получены ключ СКАД Сигнатура по имени",
                    appSettingsService.getSignaturaSystemKeyByName(keyName));
        } catch (Exception e) {
            log.error("Ошибка получения ключа СКАД Сигнатура по имени", e);
            return new Result(1, "Ошибка получения ключа СКАД Сигнатура по имени");
        }
    }

    // Saves a JSON array of keys in one call after the admin check.
    @PostMapping("signatura-system-keys")
    @ApiOperation("Сохранение ключей Сигнатуры в системных настройках")
    public Result saveSignaturaSystemKeys(
            @RequestBody List<SignaturaSystemKey> signaturaSystemKeys) {
        log.info("POST app-settings/signatura-system-keys");

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            // The whole list goes through maskPasswordService in one call. The single-key save
            // below instead restores the PIN first and then saves through appSettingsService.
            maskPasswordService.saveMaskedPinSignaturaSystemKeys(signaturaSystemKeys);
            String msg = "Сохранены ключи Сигнатуры в системных настройках";
            log.info(msg);
            return new Result(0, msg);
        } catch (Exception e) {
            String errorMsg = "Ошибка сохранения ключа СКАД Сигнатура";
            log.error(errorMsg, e);
            // The exception message is appended straight after the fixed text with no separator.
            // For example, a message "x" gives "Ошибка сохранения ключа СКАД Сигнатураx".
            return new Result(1, errorMsg + e.getMessage());
        }
    }


    // Saves one key object from the body after the admin check, in two steps inside one try.
    @PostMapping("signatura-system-key")
    @ApiOperation("Сохранение ключа Сигнатуры в системных настройках")
    public Result saveSignaturaSystemKey(
            @RequestBody SignaturaSystemKey signaturaSystemKey) {
        log.info("POST app-settings/signatura-system-key");

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            // restoreMaskedPin runs first, and its result is what gets saved, so the stored key
            // holds whatever PIN value the restore returns.
            appSettingsService.saveSignaturaSystemKey(
                    maskPasswordService.restoreMaskedPin(signaturaSystemKey)
            );
            String msg = "Сохранен ключ Сигнатуры в системных настройках";
            log.info(msg);
            return new Result(0, msg);
        } catch (Exception e) {
            String errorMsg = "Ошибка сохранения ключа СКАД Сигнатура";
            log.error(errorMsg, e);
            return new Result(1, errorMsg + e.getMessage());
        }
    }

    // keyNames is a required query parameter bound to a list, like pluginIds above. The names are
    // not written to the log.
    @DeleteMapping("signatura-system-keys")
    @ApiOperation("Удаление ключа Сигнатуры из системных настроек")
    public Result deleteSignaturaSystemKey(@RequestParam("keyNames") List<String> keyNames) {
        log.info("DELETE app-settings/singnatura-system-keys");

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            // On success the reply is a fixed message. Any problem with a name shows up here only
            // if the service throws, which then gives code 1 with the exception message appended.
            appSettingsService.deleteSignaturaSystemKeys(keyNames);
            return new Result(0, "Ключ удален успешно");
        } catch (Exception e) {
            String errorMsg = "Ошибка при удалении ключа Сигнатура в системных настройках";
            log.error(errorMsg, e);
            return new Result(1, errorMsg + e.getMessage());
        }
    }

    // Checks whether the signature profile in the body initialises. The key is logged through its
    // toString() before the admin gate.
    @PostMapping("signatura-init-check-by-profile")
    @ApiOperation("Проверка инициализации профиля СКАД Сигнатура")
    public Result signaturaInitCheck(@RequestBody SignaturaSystemKey signaturaSystemKey) {
        log.info("POST app-settings/signatura-init-check-by-profile: {}", signaturaSystemKey);

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            // The check runs on the key returned by restoreMaskedPin, and the adapter service's
            // Result is returned. Only an exception becomes code 1, with a fixed message about
            // certificate availability.
            return skziAdapterService.signaturaInitCheckByProfile(
                    maskPasswordService.restoreMaskedPin(signaturaSystemKey)
            );
        } catch (Exception e) {
            log.error("Ошибка при инициализации СКАД Сигнатура по имени профиля", e);
            return new Result(1, "Ошибка проверки доступности сертификатов");
        }
    }

    // Returns the connection settings of the remote adapters as the payload of a code 0 Result,
    // after the admin check.
    @GetMapping("skzi-adapters")
    @ApiOperation("Возвращает параметры подключений к удаленным адаптерам СКЗИ")
    public Result getAdapterSkziConnectionSettings() {
        log.info("GET app-settings/skzi-adapters");

        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            return new Result(0, "Параметры подключения к удаленному адаптеру СКЗИ",
                    appSettingsService.getAllSkziAdaptersConnectionSettingsDtos());
        } catch (Exception e) {
            log.error("Ошибка получения параметров подключения к удаленному адаптеру СКЗИ", e);
            return new Result(1, "Ошибка получения параметров подключения к удаленному адаптеру СКЗИ");
        }
    }

    // Saves a JSON array of adapter connection settings after the admin check.
    @PostMapping("skzi-adapters")
    @ApiOperation(value = "Сохранение параметров подключений к удаленным адаптерам СКЗИ")
    public Result saveAdapterSkziConnectionSettings(@RequestBody List<SkziAdapterConnectionSettingsDto> adaptersSettingsDtos) {
        log.info("POST app-settings/skzi-adapters");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        try {
            // The whole posted list is saved in one call. This handler builds the success Result
            // itself once the call returns.
            appSettingsService.saveAllSkziAdaptersConnectionSettingsDtos(adaptersSettingsDtos);
            log.info("Сохранены параметры подключения к удаленному адаптеру СКЗИ");
            return new Result(0, "Сохранены параметры подключения к удаленному адаптеру СКЗИ");
        } catch (Exception e) {
            log.error("Ошибка сохранения параметров подключения к удаленному адаптеру СКЗИ", e);
            return new Result(1, "Ошибка сохранения параметров подключения к удаленному адаптеру СКЗИ");
        }
    }

    // names is a required query parameter bound to a list. The service builds the Result for the
    // deletion.
    @DeleteMapping("skzi-adapters")
    @ApiOperation(value = "Удаление параметров подключений к удаленным адаптерам СКЗИ")
    public Result deleteAdapterSkziConnectionSettings(@RequestParam("names") List<String> names) {
        log.info("DELETE app-settings/skzi-adapters");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        try {
            // Here the service's own Result is returned, unlike the save above where this handler
            // builds the Result. Only an exception turns into code 1.
            return appSettingsService.deleteSkziAdaptersConnectionSettingsByNames(names);
        } catch (Exception e) {
            log.error("Ошибка удаления параметров подключений к удаленным адаптерам СКЗИ", e);
            return new Result(1, "Ошибка удаления параметров подключений к удаленным адаптерам СКЗИ");
        }
    }

    // Pings the adapter that serves the named key and returns the service's Result directly, with
    // no try around the call.
    @GetMapping("skzi-adapter-ping")
    @ApiOperation("Проверка доступности адаптера СКЗИ по имени ключа.")
    public Result pingAdapter(@RequestParam("keyName") String keyName) {
        log.info("GET app-settings/skzi-adapter-ping: keyName={}", keyName);
        return skziAdapterService.pingAdapterByKeyName(keyName);
    }

    // Tests an adapter connection with the settings from the request body after the admin check.
    @PostMapping("skzi-adapter-connection-test")
    @ApiOperation(value = "Проверка соединения с адаптером СКЗИ")
    public Result checkSkziAdapterConnection(
           @RequestBody SkziAdapterConnectionSettingsDto adapterSettingsDto) {
        log.info("POST app-settings/plugin-skzi-connection-test");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        // The adapter service's Result is returned as is. There is no try here, so an exception
        // from the test reaches Spring.
        return skziAdapterService.connectionRemoteAdapterTestFromAppSettings(adapterSettingsDto);
    }

    // Reads the flag that switches between remote adapters and local handling, after the admin
    // check.
    @GetMapping("use-separated-skzi-adapters")
    @ApiOperation(value = "Режим использования удаленных адаптеров СКЗИ")
    public Result isUseSeparatedSkziAdapters() {
        log.info("GET app-settings/use-separated-skzi-adapters");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        // The flag is wrapped in a code 0 Result with no try, so an exception from the read
        // reaches Spring.
        return new Result(0, "Использование удаленных адаптеров СКЗИ", appSettingsService.isUseSeparatedSkziAdapters());
    }

    // Changes the remote adapter mode after the admin check. The body is a bare JSON boolean.
    @PostMapping("use-separated-skzi-adapters")
    @ApiOperation(value = "Переключение режима использования удаленных адаптеров СКЗИ")
    public Result setUseSeparatedSkziAdapters(@RequestBody Boolean use) {
        log.info("POST app-settings/use-separated-skzi-adapters: use={}", use);
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        // After the write the flag is read back from the service, so the payload shows the stored
        // value rather than an echo of the posted one.
        appSettingsService.setUseSeparatedSkziAdapters(use);
        return new Result(0, "Использование удаленных адаптеров СКЗИ", appSettingsService.isUseSeparatedSkziAdapters());
    }

    // Returns the Telnet authorisation settings through maskPasswordService after the admin check.
    @GetMapping("telnet-settings")
    @ApiOperation("Запрос настроек Telnet-авторизации СВК")
    public Result getTelnetSettings() {
        log.info("GET app-settings/telnet-settings");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        // There is no try here, so an exception from maskPasswordService reaches Spring instead of
        // becoming code 1.
        return new Result(0, "Получены настройки Telnet-авторизации", maskPasswordService.getMaskedPasswordTelnetSettings());
    }

    // Saves the Telnet authorisation settings through maskPasswordService after the admin check.
    @PostMapping("telnet-settings")
    @ApiOperation("Сохранение настроек Telnet-авторизации СВК")
    public Result setTelnetSettings(@RequestBody TelnetSettings telnetSettings) {
        log.info("POST app-settings/telnet-settings");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        try {
            maskPasswordService.saveMaskedPasswordTelnetSettings(telnetSettings);
            log.info("Сохранены настройки Telnet-авторизации");
            return new Result(0, "Сохранены настройки Telnet-авторизации СВК");
        } catch (Exception e) {
            log.error("Ошибка сохранения настроек Telnet-авторизации СВК", e);
            // The error text is the fixed message, a period and a space, then the exception
            // message. An exception without a message adds the word null.
            return new Result(1, "Ошибка сохранения настроек Telnet-авторизации СВК. " + e.getMessage());
        }
    }

    // The admin gate runs first. A Result with a code other than 0 is logged at warn level and
    // returned before any Telnet call is made.
    @PostMapping("check-and-authenticate-telnet")
    @ApiOperation(value = "Ручная проверка и выполнение Telnet-авторизации",
            notes = "Необходим для проверки корректности параметров перед их сохранением или для срочной авторизации.")
    public Result checkTelnetAuthorisationAndRefresh(@RequestBody TelnetSettings telnetSettings) {
        log.info("POST app-settings/check-and-authenticate-telnet");
        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        // The password is restored first, and the restored settings go to the Telnet client, which
        // checks and authenticates in one call. Its Result is returned, with no try around either
        // call.
        return telnetSvkClientService.checkAndAuthenticateTelnet(maskPasswordService
                .restoreMaskedPasswordTelnet(telnetSettings));
    }

    // The body is optional, so updUrl is null when no body is sent and is passed to the service as
    // it is.
    @PostMapping("upd-settings")
    @ApiOperation("Установка адреса центра обновлений")
    public Result setUpdUrlSettings(@RequestBody(required = false) String updUrl) {

        Result checkAdminAccessResult = securityService.checkAdminAccess();
        if (checkAdminAccessResult.getResultCode() != 0){
            log.warn(checkAdminAccessResult.getMessage());
            return checkAdminAccessResult;
        }

        try {
            appSettingsService.setUpdateUrl(updUrl);
            log.info("Сохранен адрес центра обновлений");
            return new Result(0, "Сохранен адрес центра обновлений");
        } catch (Exception e) {
            // The exception is not passed to the logger, so on this path the log holds only the
            // fixed message and no stack trace.
            log.error("Ошибка сохранения адреса центра обновлений");
            return new Result(1, "Ошибка сохранения адреса центра обновлений");
        }
    }

    // Returns the stored update address as the payload of a code 0 Result.
    @GetMapping("upd-settings")
    @ApiOperation("Запрос адреса центра обновлений")
    public Result getUpdUrlSettings() {

        log.info("Запрошены адрес центра обновлений");
        try {
            return new Result(0, "Получен адрес центра обновлений", appSettingsService.getUpdateUrl());
        } catch (Exception e) {
            log.error("Ошибка получения адреса центра обновлений");
            return new Result(1, "Ошибка получения адреса центра обновлений");
        }
    }


    /**
     * Установка признака автоматического обновления загруженных классификаторов
     */
    @PostMapping(value = "upd-settings/classifier/autoupdate")
    @ApiOperation(value = "Установка признака автоматического обновления загруженных классификаторов")
    public Result setClassifierAutoupdate(@RequestBody(required = true) Boolean isAutoupdate) {
        // Every failure is caught here and reported as a Result with code 1, so callers get an
        // ordinary response rather than an exception and must check the code to tell success from
        // failure.
        try {
            appSettingsService.setClassifierAutoupdate(isAutoupdate);
            // Logged only after the service call returns, so the log records values that were
            // actually accepted, not merely requested.
            log.info("Автоматическое обновление классификаторов: " + isAutoupdate);
            // Code 0 means the flag was set; this result carries no payload, unlike the getters.
            return new Result(0, "Установлен признак автоматического обновления классификаторов");
        } catch (Exception e) {
            log.error("Ошибка установки признака автоматического обновления классификаторов", e);
            // The exception is logged with its stack trace above, but only a fixed message goes
            // back to the caller.
            return new Result(1, "Ошибка установки признака автоматического обновления классификаторов");
        }
    }

    /**
     * Получение признака автоматического обновления загруженных классификаторов
     */
    @GetMapping(value = "upd-settings/classifier/autoupdate")
    @ApiOperation(value = "Получение признака автоматического обновления загруженных классификаторов")
    public Result getClassifierAutoupdate() {
        try {
            // The service result is passed through as a Boolean object without unboxing, so it is
            // forwarded exactly as the service returned it.
            Boolean isAutoupdate = appSettingsService.isClassifierAutoupdate();
            log.info("Запрошен признак автоматического обновления загруженных классификаторов: " + isAutoupdate);
            // The flag is returned as the Result payload, so clients read the value from there,
            // not from the message text.
            return new Result(0, "Автоматическое обновление загруженных классификаторов", isAutoupdate);
        } catch (Exception e) {
            log.error("Ошибка получения признака автоматического обновления классификаторов", e);
            return new Result(1, "Ошибка получения признака автоматического обновления классификаторов");
        }
    }

    /**
     * Установка признака автоматического обновления оболочки
     */
    @PostMapping(value = "upd-settings/shell/autoupdate")
    @ApiOperation(value = "Установка признака автоматического обновления оболочки")
    public Result setShellAutoupdate(@RequestBody(required = true) Boolean isAutoupdate) {
        try {
            // Same contract as the classifier setter: the body is a bare JSON boolean and errors
            // come back as code 1.
            appSettingsService.setShellAutoupdate(isAutoupdate);
            log.info("Автоматическое обновление оболочки: " + isAutoupdate);
            return new Result(0, "Установлен признак автоматического обновления оболочки");
        } catch (Exception e) {
            log.error("Ошибка установки признака автоматического обновления оболочки", e);
            return new Result(1, "Ошибка установки признака автоматического обновления оболочки");
        }
    }

    /**
     * Получение признака автоматического обновления оболочки
     */
    @GetMapping(value = "upd-settings/shell/autoupdate")
    @ApiOperation(value = "Получение признака автоматического обновления оболочки")
    public Result getShellAutoupdate() {
        try {
            // Works like the classifier getter: the Boolean is logged through string
            // concatenation, so a null shows as null, and it is returned as the payload.
            Boolean isAutoupdate = appSettingsService.isShellAutoupdate();
            log.info("Запрошен признак автоматического обновления оболочки: " + isAutoupdate);
            return new Result(0, "Автоматическое обновление оболочки", isAutoupdate);
        } catch (Exception e) {
            log.error("Ошибка получения признака автоматического обновления оболочки", e);
            return new Result(1, "Ошибка получения признака автоматического обновления оболочки");
        }
    }

    /**
     * Установка признака автоматической загрузки обновлений расширений
     */
    @PostMapping(value = "upd-settings/plugin/autoupdate")
    @ApiOperation(value = "Установка признака автоматической загрузки обновлений расширений")
    public Result setPluginAutoupdate(@RequestBody(required = true) Boolean isAutoupdate) {
        try {
            // The log and message text speak of updating plugins, while the operation describes
            // automatic download of plugin updates; both refer to this one flag.
            appSettingsService.setPluginAutoupdate(isAutoupdate);
            log.info("Автоматическое обновление расширений: " + isAutoupdate);
            return new Result(0, "Установлен признак автоматического обновления расширений");
        } catch (Exception e) {
            log.error("Ошибка установки признака автоматического обновления расширений", e);
            return new Result(1, "Ошибка установки признака автоматического обновления расширений");
        }
    }

    /**
     * Получение признака автоматической загрузки обновлений расширений
     */
    @GetMapping(value = "upd-settings/plugin/autoupdate")
    @ApiOperation(value = "Получение признака автоматической загрузки обновлений расширений")
    public Result getPluginAutoupdate() {
        // Reads the plugin auto-download flag, which is kept apart from the auto-install flag on
        // the autoinstall path below.
        try {
            Boolean isAutoupdate = appSettingsService.isPluginAutoupdate();
            log.info("Запрошен признак автоматического обновления расширений: " + isAutoupdate);
            return new Result(0, "Автоматическое обновление расширений", isAutoupdate);
        } catch (Exception e) {
            log.error("Ошибка получения признака автоматического обновления расширений", e);
            return new Result(1, "Ошибка получения признака автоматического обновления расширений");
        }
    }



    // Stores the separate auto-install flag. Its log line and success text reuse the auto-update
    // wording, so only the mapped path and the service method tell the two setters apart.
    @PostMapping(value = "upd-settings/plugin/autoinstall")
    @ApiOperation(value = "Установка признака автоматической установки обновлений расширений")
    public Result setPluginAutoinstall(@RequestBody(required = true) Boolean isAutoinstall) {
        try {
            appSettingsService.setPluginAutoinstall(isAutoinstall);
            log.info("Автоматическое обновление расширений: " + isAutoinstall);
            return new Result(0, "Установлен признак автоматического обновления расширений");
        } catch (Exception e) {
            log.error("Ошибка установки признака автоматического обновления расширений", e);
            return new Result(1, "Ошибка установки признака автоматического обновления расширений");
        }
    }

    // Read side of the auto-install flag. The Boolean from the service becomes the payload
    // unchanged.
    @GetMapping(value = "upd-settings/plugin/autoinstall")
    @ApiOperation(value = "Получение признака автоматической установки обновлений расширений")
    public Result getPluginAutouinstall() {
        try {
            Boolean isAutoinstall = appSettingsService.isPluginAutoinstall();
            log.info("Запрошен признак автоматической установки обновления расширений: " + isAutoinstall);
            return new Result(0, "Автоматическая установка расширений", isAutoinstall);
        } catch (Exception e) {
            log.error("Ошибка получения признака автоматической установки обновлений расширений", e);
            return new Result(1, "Ошибка получения признака автоматической установки обновлений расширений");
        }
    }

    // The body is bound as a plain String, so the theme text is stored, logged and echoed exactly
    // as it was sent. The admin check comes first.
    @PostMapping(value = "theme")
    @ApiOperation(value = "Сохранение выбранной цветовой темы")
    public Result setTheme(@RequestBody String theme) {
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }
        try {
            appSettingsService.setTheme(theme);
            // The chosen theme is added to both the log line and the reply text through string
            // concatenation.
            log.info("Выбрана цветовая тема "+theme);
            return new Result(0, "Выбрана цветовая тема "+theme);
        } catch (Exception e) {
            log.error("Ошибка сохранения цветовой темы");
            return new Result(1, "Ошибка сохранения цветовой темы");
        }
    }

    // Returns the stored theme as the payload. As in the setter, the error log on this path has no
    // exception attached.
    @GetMapping(value = "theme")
    @ApiOperation(value = "Получение цветовой темы")
    public Result getTheme() {
        log.info("Запрошена цветовая тема");
        try {
            return new Result(0, "Получена цветовая тема", appSettingsService.getTheme());
        } catch (Exception e) {
            log.error("Ошибка получения цветовой темы");
            return new Result(1, "Ошибка получения цветовой темы");
        }
    }

    // The title is a required String body. It is stored after the admin check and echoed in both
    // the log and the reply.
    @PostMapping(value = "title")
    @ApiOperation(value = "Установка текста заголовка окна")
    public Result setTitle(@RequestBody(required = true) String title) {
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        try {
            appSettingsService.setWindowTitle(title);
            log.info("Установлен текст заголовка окна " + title);
            return new Result(0, "Установлен текст заголовка окна " + title);
        } catch (Exception e) {
            log.error("Ошибка сохранения текста заголовка окна");
            return new Result(1, "Ошибка сохраненя текста заголовка окна");
        }
    }

    // Returns the stored window title as the payload of a code 0 Result.
    @GetMapping(value = "title")
    @ApiOperation(value = "Получение текста заголовка")
    public Result getTitle() {
        log.info("Запрошен текст заголовка окна");
        try {
            return new Result(0, "Получен текст заголовка окна", appSettingsService.getWindowTitle());
        } catch (Exception e) {
            log.error("Ошибка получения текста заголовка окна");
            return new Result(1, "Ошибка получения текста заголовка окна");
        }
    }

    // When isAllSignersRoles is true, every role is returned; otherwise only the current ones.
    // Either branch returns the service's Result unchanged.
    @GetMapping(value = "signer-replacement/sign-type-roles")
    @ApiOperation(value = "Получение списка ролей подписантов")
    public Result getSignTypeRoleList(@RequestParam(required = false) boolean isAllSignersRoles) {
        log.info("get signer-replacement/sign-type-roles");
        try {
            if (isAllSignersRoles) {
                return signersRolesService.getAllSignersRoles();
            } else {

                return signersRolesService.getActualSignersRoles();
            }
        } catch (Exception e) {
            // The Result is built first and its message is reused for the log, so the log line and
            // the reply text match. The exception itself is not logged here.
            Result result = new Result(1, "Ошибка получения списка ролей подписантов");
            log.error(result.getMessage());
            return result;
        }
    }

    // Returns the signer-replacement list after the admin check.
    @GetMapping(value = "signer-replacement/list")
    @ApiOperation(value = "Получение списка замещения подписантов")
    public Result getSignerReplacementList() {
        log.info("Запрошен список подписантов");
        //проверка привилегий администратора системы
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {
            // The list comes from signerReplacementService's masked-PIN reader and is sent as the
            // payload. The save counterpart posts an array of the same DTO type.
            return new Result(0, "Получен список подписантов",
                    signerReplacementService.getMaskedPinSignerReplacementList());
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения списка замещения подписантов");
            log.error(result.getMessage(), e);
            return result;
        }
    }

    // Lists the full names of users with an active profile, for picking replacements. The admin
    // check comes first.
    @GetMapping(value = "signer-replacement/users-fio")
    @ApiOperation(value = "Получение списка ФИО пользователей активного профиля замещения подписантов")
    public Result getUserFioActiveProfileList() {
        log.info("Запрошен список ФИО активных профилей пользователей для подписантов");

        //проверка привилегий администратора системы
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {

            // profileDbProcessor supplies the names, which become the payload of a code 0 Result.
            return new Result(0, "Получен список ФИО активных профилей пользователей для подписантов",
                    profileDbProcessor.getUsersFioActiveProfileDto());
        } catch (Exception e) {
            // The error message names the replacement list, the same text as in the list reader
            // above. The exception goes only to the log.
            Result result = new Result(1, "Ошибка получения списка замещения подписантов");
            log.error(result.getMessage(), e);
            return result;
        }
    }


    @PostMapping(value = "signer-replacement/list")
    @ApiOperation(value = "Установка списка замещения подписантов")
    public Result setSignerReplacementList(@RequestBody SignerReplacementDto[] signerReplacementDtoList) {
        // This line is logged on entry, before the access check and before the save, so it also
        // appears for requests that are denied or fail.
        log.info("Установлен список подписантов");

        // Every write endpoint runs the admin check before it calls a service. A non-zero result
        // code from the check is returned unchanged, so the caller gets the denial message and
        // nothing is saved. The GET endpoints have no such check and answer any caller.
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        // Failures never leave this method as exceptions. They become a Result with code 1, so
        // clients must test the result code rather than the HTTP status, and the cause is only in
        // the log.
        try {
            // On the normal path the service's own Result goes back as is, so its code and message
            // reach the client, not a message from this controller.
            return signerReplacementService.savePinMaskedSignerReplacementList(signerReplacementDtoList);
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка установки списка замещения подписантов");
            log.error(result.getMessage(), e);
            return result;
        }

    }

    // The file arrives as the multipart part named file. @RequestPart requires it by default, so a
    // request without that part is rejected by Spring before this method runs.
    @PutMapping(value = "signer-replacement/apdoc")
    @ApiOperation(value = "Загрузка черновика МЧД в общее хранилище файлов")
    public Result pushApDoc(@RequestPart
                            @ApiParam(name = "file",
                                    value = "Файл МЧД") final MultipartFile file) {

        log.info("put signer-replacement/apdoc");
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {
            // The id of the stored draft goes back as the Result payload. Code 0 with an id is the
            // only sign of a successful upload.
            Long id = signerReplacementService.pushApDocDraft(file);
            return new Result(0, "Файл МЧД загружен в хранилище", id);

        } catch (Exception e) {
            log.error("Ошибка загрузки файла МЧД", e);
            return new Result(1, "Ошибка загрузки файла МЧД");
        }

    }

    // Uploads the signature file for the same kind of draft. The file must come as the multipart
    // part named file, with the admin check before the upload.
    @PutMapping(value = "signer-replacement/apsig")
    @ApiOperation(value = "Загрузка черновика подписи МЧД в общее хранилище файлов")
    public Result pushApSig(@RequestPart
                            @ApiParam(name = "file",
                                    value = "Файл подписи МЧД") final MultipartFile file) {
        log.info("put signer-replacement/apsig");
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {
            // This mirrors the document draft upload but calls a separate service method, so the
            // signature draft gets its own id.
            Long id = signerReplacementService.pushApSigDraft(file);
            return new Result(0, "Файл подписи МЧД загружен в хранилище", id);
        } catch (Exception e) {
            log.error("Ошибка загрузки файла подписи МЧД", e);
            return new Result(1, "Ошибка загрузки файла подписи МЧД");
        }
    }

    // Paired with setTimestampProperties on the same path: GET reads the timestamp settings and
    // POST writes them.
    @GetMapping(value = "cryptopro/timestamp")
    @ApiOperation(value = "Получение настроек штампа времени для КриптоПро")
    public Result getTimestampProperties() {
        log.info("Запрошены настройки штампа времени");
        // The settings object is sent as the payload of a code 0 Result. Any failure while reading
        // it gives code 1 with only a fixed message.
        try {
            return new Result(0, "Получены настройки штампа времени для КриптоПро",
                    appSettingsService.getCryptTimestampDto());
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения настроек штампа времени для КриптоПро");
            log.error(result.getMessage(), e);
            return result;
        }
    }

    @PostMapping(value = "cryptopro/timestamp")
    @ApiOperation(value = "Установка настроек штампа времени для КриптоПро")
    public Result setTimestampProperties(
            @RequestBody(required = true) CryptTimestampDto cryptTimestampDto) {
        log.info("Установка настроек штампа времени");

        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {
            // The required DTO is stored as posted. The reply is code 0 with no payload, so a
            // client that needs the stored values reads them with the GET.
            appSettingsService.setCryptTimestampDto(cryptTimestampDto);
            return new Result(0, "Установлены настройки штампа времени для КриптоПро");
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка установки настроек штампа времени для КриптоПро");
            log.error(result.getMessage(), e);
            return result;
        }
    }

    @GetMapping(value = "access/checking")
    @ApiOperation(value = "Запрос признака разграничения прав доступа")
    public Result getAccesChecking() {
        log.info("Запрошен признак разграничения прав доступа");

        // The current flag is returned as the payload. Reading it needs no admin rights, unlike
        // changing it.
        try {
            return new Result(0, "Признак разграничения прав доступа",
                    appSettingsService.isAccessCheckingEnabled());
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения признака разграничения прав доступа");
            log.error(result.getMessage(), e);
            return result;
        }
    }

    @PostMapping(value = "access/checking")
    @ApiOperation(value = "Установка признака разграничения прав доступа")
    public Result setAccessChecking(@RequestBody Boolean isChecking) {
        // The posted value is concatenated into the log before the access check, so denied
        // attempts are logged together with the value they tried to set.
        log.info("Установка признака разграничения прав доступа: " + isChecking);

        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {
            // The request body is required, so Spring rejects a missing body before this method
            // runs. The accepted value is echoed in the response message.
            appSettingsService.setAccessCheckingEnabled(isChecking);
            return new Result(0, "Установлен признак разграничения прав доступа: " + isChecking);
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка установки признака разграничения прав доступа");
            log.error(result.getMessage(), e);
            return result;
        }
    }

    @GetMapping(value = "plugin/jvm")
    @ApiOperation(value = "Получение параметров JVM для расширения")
    public Result getPluginJvmArgs(@RequestParam(value = "pluginName", required = true) String pluginName) {
        // pluginName is required by default and is written into both the log and the response
        // message exactly as the client sent it.
        log.info("Запрошены параметры JVM для расширения " + pluginName);

        try {
            return new Result(0, "Запрошены параметры JVM для расширения " + pluginName,
                    appSettingsService.getPluginJVMArgs(pluginName));
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения параметров JVM для расширения " + pluginName);
            log.error(result.getMessage(), e);
            return result;
        }
    }

    @GetMapping(value = "plugin/recom_jvm")
    @ApiOperation(value = "Получение рекомендуемых параметров JVM для расширения")
    public Result getPluginRecomJvmArgs(@RequestParam(value = "pluginName", required = true) String pluginName) {
        log.info("Запрошены рекомендуемые параметры запуска для расширения " + pluginName);

        try {
            // This returns the recommended arguments, which are kept apart from the arguments read
            // and written through plugin/jvm.
            return new Result(0, "Запрошены рекомендуемые параметры запуска для расширения " + pluginName,
                    appSettingsService.getPluginRecommendedJVMArgs(pluginName));
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения рекомендуемых параметров запуска для расширения " + pluginName);
            log.error(result.getMessage(), e);
            return result;
        }
    }


    @PostMapping(value = "plugin/jvm")
    @ApiOperation(value = "Установка параметров JVM для расширения")
    public Result setPluginJvmArgs(@RequestParam("pluginName") String pluginName,
                                   @RequestBody(required = false) String args) {
        log.info("Установка параметров JVM для расширения " + pluginName);

        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }

        try {
            // The body is optional here, so a request without one passes args to the service as
            // null. pluginName is still required, because @RequestParam defaults to required.
            appSettingsService.setPluginJVMArgs(pluginName, args);
            return new Result(0, "Установлены параметры JVM для расширения " + pluginName);
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка установки параметров JVM для расширения " + pluginName);
            log.error(result.getMessage(), e);
            return result;
        }
    }



    /**
     * Получить список сертификатов получателей
     */
    @ApiOperation("Получение списка сертификатов получателей")
    @GetMapping("cryptopro/receivercertlist")
    public Result getReceiverCertList() {
        // The certificate list becomes the payload of a code 0 Result after the admin check.
        log.info("Получение списка сертификатов получателей");
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }
        
        try {
            return new Result(0, "Cписок сертификатов получателей", appSettingsService.getReceiverCertList());
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка получения списка сертификатов получателей");
            log.error(result.getMessage(), e);
            return result;
        }
    }
    
    /**
     * Установить список сертификатов получателей
     */
    @ApiOperation("Установка списка сертификатов получателей")
    @PostMapping("cryptopro/receivercertlist")
    public Result setReceiverCertList(@RequestBody(required = true) List<ReceiverCertDto> receiverCertList) {
        // The required list is stored in one call after the admin check. The reply carries no
        // payload.
        log.info("Установка списка сертификатов получателей");
        Result resultAccess = securityService.checkAdminAccess();
        if (resultAccess.getResultCode() != 0) {
            log.warn(resultAccess.getMessage());
            return resultAccess;
        }
        
        try {
            appSettingsService.setReceiverCertList(receiverCertList);
            return new Result(0, "Установлен список сертификатов получателей");
        } catch (Exception e) {
            Result result = new Result(1, "Ошибка установки списка сертификатов получателей");
            log.error(result.getMessage(), e);
            return result;
        }
    }

    
    /**
     * Проверить активность сервиса почтовой рассылки
     */
    @ApiOperation("Активность сервиса рассылки почтовых уведомлений")
    @GetMapping("notification/use-mail-notice-service")
    public Result isUseMailNoticeService() {
        // The flag is wrapped in a code 0 Result with no try, so an exception from the service
        // reaches Spring.
        log.info("GET app-settings/notification/use-mail-notice-service");
        return new Result(
                0, 
                "Активность сервиса рассылки почтовых уведомлений", 
                appSettingsService.isUseMailNoticeService()
        );
    }    
    
    /**
     * Проверить активность рассылки почтовых уведомлений об обновлениях.
     */
    @ApiOperation("Активность рассылки почтовых уведомлений об обновлениях")
    @GetMapping("notification/send-update-info")
    public Result isUseMailUpdateInfoService() {
        // Read side of the update-info mail switch. The POST on the same path changes it, and the
        // result is built with no try.
        log.info("GET notification/send-update-info");
        return new Result(
                0, 
                "Активность рассылки почтовых уведомлений об обновлениях", 
                appSettingsService.isUseMailUpdateInfo()
        );
    }    
    
    /**
     * Включение/отключение рассылки почтовых уведомлений об обновлениях.
     */
    @ApiOperation("Активность рассылки почтовых уведомлений об обновлениях")
    @PostMapping("notification/send-update-info")
    public Result setUseMailUpdateInfoService(@RequestBody Boolean on) {
        // The posted Boolean is stored, and a fixed code 0 Result is returned without reading the
        // value back. An exception from the service reaches Spring.
        log.info("POST notification/send-update-info");
        appSettingsService.setUseMailUpdateInfo(on);
        return new Result(
                0, 
                "Установка признака почтовой рассылки об обновлениях" 
        );
    }    
    
    /**
     * Получить список получателей почтовых уведомлений об обновлениях.
     */
    @ApiOperation("Список рассылки почтовых уведомлений об обновлениях")
    @GetMapping("notification/send-update-info/recipients")
    public Result getMailUpdateInfoRecipients() {
        // The stored recipients become the payload. The setter below takes them as one String
        // body.
        log.info("GET notification/send-update-info/recipientlist");
        return new Result(
                0, 
                "Список рассылки почтовых уведомлений об обновлениях", 
                appSettingsService.getMailUpdateInfoRecipients()
        );
    }    
    
    /**
     * Установить список получателей почтовых уведомлений об обновлениях.
     */
    @ApiOperation("Список рассылки почтовых уведомлений об обновлениях")
    @PostMapping("notification/send-update-info/recipients")
    public Result setMailUpdateInfoRecipients(@RequestBody(required = false) String recipients) {
        // The body is optional, so recipients can be null. The String is stored whole; this
        // handler does not split or check it.
        log.info("POST notification/send-update-info/recipientlist");
        appSettingsService.setMailUpdateInfoRecipients(
                recipients
        );
        return new Result(
                0, 
                "Установка списка почтовой рассылки об обновлениях" 
        );
    }    
    
    
    
    /**
     * Получение настроек сервиса почтовых уведомлений
     */
    @GetMapping("notification/mailconfig")
    @ApiOperation("Получение настроек для рассылки почтовых уведомлений")
    public Result getNoticeMailConfig() {
        // Uses hasAdminAccess, a plain boolean, instead of the Result-returning check, so a denial
        // gets this method's own code 1 and text and is logged at error level.
        log.info("Получение настроек для рассылки почтовых уведомлений");
        if (securityService.hasAdminAccess()) {
            try {
                return new Result(0,
                        "Настройки почтовых уведомлений",
                        maskPasswordService.getMaskedPasswordMailNoticeConfig());
            } catch (Exception e) {
                Result result = new Result(1, "Ошибка получения настроек почтовых уведомлений");
                log.error(result.getMessage(), e);
                return result;
            }
        } else {
            log.error("Несанкционированный доступ к настройкам почтового сервиса рассылок");
            return new Result(1, "Недостаточно полномочий");
        }
    }

    /**
     * Запись  настроек сервиса почтовых уведомлений
     */
    @PostMapping("notification/mailconfig")
    @ApiOperation("Запись настроек для рассылки почтовых уведомлений")
    public Result setNoticeMailConfig(@RequestBody @ApiParam(name = "mailConfig", value = "Настройки почтовых уведомлений") MailNoticeConfigDto mailNoticeConfigDto) {
        // Uses the same boolean gate as the GET. Without admin rights it returns code 1 with the
        // same text and logs at error level.
        log.info("Запись настроек для рассылки почтовых уведомлений");
        if (securityService.hasAdminAccess()) {
            try {
                // The config is written through maskPasswordService, paired with the masked reader
                // that the GET uses.
                maskPasswordService.setMaskedPasswordMailNoticeConfig(mailNoticeConfigDto);
                return new Result(
                        0,
                        "Настройки почтовых уведомлений сохранены");
            } catch (Exception e) {
                Result result = new Result(1, "Ошибка записи настроек почтовых уведомлений");
                log.error(result.getMessage(), e);
                return result;
            }
        } else {
            log.error("Несанкционированный доступ к установке настроек почтового сервиса рассылок");
            return new Result(1, "Недостаточно полномочий");
        }
    }
    
    
    
    // Returns the organization service's Result for all active profiles, with no try block around
    // the call.
    @ApiOperation("Получение всех активных профилей организаций")
    @GetMapping("organizations-actual")
    public Result getAllActiveOrganizations() {
        log.info("GET app-settings/organizations-active:");
        return organizationService.getAllActiveOrganizations();
    }
    
    // Returns the service's Result for the archived profiles, the counterpart of the active list
    // above.
    @ApiOperation("Получение всех архивных профилей организаций")
    @GetMapping("organizations-archive")
    public Result getAllArchivedOrganizations() {
        log.info("GET app-settings/organizations-archive:");
        return organizationService.getAllArchivedOrganizations();
    }
    
    // guid is a required query parameter. The service returns the profile's details as they stand
    // now.
    @ApiOperation("Возвращает актуальные на настоящий момент времени реквизиты одной организации")
    @GetMapping("organization-actual-now")
    public Result getOrganizationActualNowByGuid(@ApiParam(
            name = "guid",
            value = "Идентификатор профиля организации") @RequestParam("guid") String guid
    ) {
        log.info("GET app-settings/organization-actual-now: guid={}", guid);
        return organizationService.getOrganizationActualNowByGuid(guid);
    }
    

    // Spring must convert the date text into a LocalDateTime before this method runs, and a failed
    // conversion rejects the request. The guid and the converted value go to the service together.
    @ApiOperation(value = "Возвращает реквизиты одной организации, действительные на указанную дату")
    @GetMapping("organization-actual-on-date")
    public Result getOrganizationActualOnDateByGuid(@ApiParam(name = "guid", value = "Идентификатор профиля орг.") @RequestParam("guid") String guid,
                                                    @ApiParam(name = "date", value = "Дата и время актуальности") @RequestParam("date") LocalDateTime dateTime) {
        log.info("GET app-settings/organization-actual-on-date: guid={}, date={}", guid, dateTime);
        return organizationService.getOrganizationActualOnDateByGuid(guid, dateTime);
    }

    // Both regNum and filial are required query parameters and are passed to the service
    // unchanged. The lookup uses the current moment.
    @ApiOperation(value = "Возвращает актуальные на настоящий момент времени реквизиты организации/организаций по регистрационному номеру/номер лицензии и номеру филиала")
    @GetMapping("organization-actual-now-by-regnum")
    public Result getOrganizationActualNowByRegNumAndBranchNum(
            @ApiParam(name = "regNum", value = "Рег. номер орг.") @RequestParam("regNum") String regNum,
            @ApiParam(name = "filial", value = "Номер филиала") @RequestParam("filial") String filial) {
        log.info("GET app-settings/organization-actual-now-by-regnum: regNum={}, filial={}", regNum, filial);
        return organizationService.getOrganizationActualNowByRegNumAndFilial(regNum, filial);
    }

    // guid and requisite are both required. The service returns the change history of that one
    // requisite for the profile.
    @ApiOperation(value = "Возвращает историю изменения определенного реквизита организации")
    @GetMapping("organization-requisite-history")
    public Result getOrgRequisiteHistory(@ApiParam(name = "guid", value = "Идентификатор профиля организации") @RequestParam("guid") String guid,
                                         @ApiParam(name = "requisite", value = "Имя реквизита организации") @RequestParam("requisite") String requisite) {
        log.info("GET app-settings/organization-requisite-history: guid={}, requisite={}", guid, requisite);
        return organizationService.getOrganizationRequisiteHistory(guid, requisite);
    }

    // Like the lookup by number above, but for a given moment. All three parameters are required,
    // and dateTime must convert to LocalDateTime.
    @ApiOperation(value = "Возвращает актуальные на дату реквизиты организации/организаций по регистрационному номеру/номер лицензии и номеру филиала")
    @GetMapping("organization-actual-on-date-by-regnum")
    public Result getOrgActualOnDateByRegNumAndBranchNum(
            @ApiParam(name = "regNum", value = "Рег. номер орг.") @RequestParam("regNum") String regNum,
            @ApiParam(name = "filial", value = "Номер филиала") @RequestParam("filial") String filial,
            @ApiParam(name = "dateTime", value = "Дата и время актуальности") @RequestParam("dateTime") LocalDateTime dateTime) {
        log.info("GET app-settings/organization-actual-now-by-regnum: regNum={}, filial={}, date={}", regNum, filial, dateTime);
        return organizationService.getOrganizationActualOnDateByRegNumAndFilial(regNum, filial, dateTime);
    }

    // The XML DTO is logged through its toString() before the access check. The service saves it
    // only when the check returns code 0.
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

    // Returns the service's Result on whether the profile with this guid is in use. guid is
    // required.
    @ApiOperation(value = "Проверка профиля организации, перед помещением в архив, на предмет использования его в настройках пользователей.")
    @GetMapping("organization/usage")
    public Result getUsage(@ApiParam(name = "guid", value = "Идентификатор профиля организации") @RequestParam("guid") String guid) {
        log.info("GET app-settings/organization/usage: guid={} ",
                guid);
        return organizationService.getUsage(guid);
    }

    // Both parameters are required. The adminConfirmed flag is passed to the service with the guid
    // but is not written to the log.
    @ApiOperation(value = "Отправить в архив профиль организации")
    @PostMapping("organization/archive")
    public Result archiveOrganization(@ApiParam(name = "adminConfirmed", value = "Админ подтверд. архивирование проф.") @RequestParam("adminConfirmed") Boolean adminConfirmed,
                               @ApiParam(name = "guid", value = "Идентификатор профиля организации") @RequestParam("guid") String guid) {
        log.info("POST app-settings/organization/archive: guid={} ",
                guid);
        return organizationService.archiveOrganization(guid, adminConfirmed);
    }

    // Overloads archiveOrganization by its parameter list. Spring tells the two handlers apart by
    // their mapped paths, and this one calls restoreFromArchiveOrganization.
    @ApiOperation(value = "Восстановление профиля организации из архива")
    @PostMapping("organization/restore-from-archive")
    public Result archiveOrganization(@ApiParam(name = "guid", value = "Идентификатор профиля организации") @RequestParam("guid") String guid) {
        log.info("POST app-settings/organization/restore-from-archive: guid={} ",
                guid);
        return organizationService.restoreFromArchiveOrganization(guid);
    }

    // Deletes the profile with the given guid and returns the service's Result unchanged.
    @ApiOperation(value = "Удаление профиля организации")
    @DeleteMapping("organization")
    public Result deleteOrganization(@ApiParam(name = "guid", value = "Идентификатор профиля организации") @RequestParam("guid") String guid) {
        log.info("DELETE app-settings/organization: guid={} ",
                guid);
        return organizationService.deleteOrganization(guid);
    }

    // The declared SaveMultipartFilesToTmpDirException is not caught here, so it reaches Spring.
    // Any other outcome of the import comes back as the service's Result.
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

    // Returns the service's ResponseEntity directly, so the status, headers and body are all set
    // by the service. IOException and JAXBException reach Spring.
    @ApiOperation(value = "Экспорт профиля организации в XML-файл")
    @GetMapping("organization/export-xml")
    public ResponseEntity<Object> exportXmlOrganization(@RequestParam("guid") String guid)
            throws IOException, JAXBException {
        log.info("POST app-settings/organization/export-xml");
        return organizationService.exportXml(guid);
    }

    // Wraps the stored restart settings in a code 0 Result with an empty message.
    @ApiOperation(value = "Настройки перезапуска и автоматического обновления приложения")
    @GetMapping("restarter")
    public Result getRestarter() {
        return new Result(0, "", appSettingsService.getRestarter());
    }

    // Saves the restart settings and, when the schedule changed, rebuilds the scheduled task. The
    // admin check comes first.
    @ApiOperation(value = "Установка команды запуска")
    @PostMapping("restarter")
    public Result setAppStartCmd(@RequestBody RestarterDto restarter) {
        Result result = securityService.checkAdminAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }
        // The stored settings are read before setRestarter overwrites them. Swapping these steps
        // would compare the new settings with themselves, and the task would never be refreshed.
        RestarterDto oldRestarter = appSettingsService.getRestarter();
        // The flag is true if any of the four restart fields differs. StringUtils.equals treats
        // two null times as equal, so null to null counts as no change, while null to "03:00"
        // counts as a change.
        boolean needNewRestartTask  = oldRestarter.getIsUsedAutorestart() != restarter.getIsUsedAutorestart() ||
                oldRestarter.getIsUsedAutorestartAtTime() != restarter.getIsUsedAutorestartAtTime() ||
                !StringUtils.equals(oldRestarter.getAutorestartTime(), restarter.getAutorestartTime())||
                oldRestarter.getAutorestartDelay() != restarter.getAutorestartDelay();

        // The new settings are stored whether or not the schedule changed.
        appSettingsService.setRestarter(restarter);
        // если в настройках выбрали вкл/откл перезапуск по расписанию или самое время запуска, то нужно изменить запуск
        if (needNewRestartTask && restarter.getIsUsedAutorestart()) {
            // The task is rebuilt only when a field changed and autorestart is on in the new
            // settings. Turning autorestart off still saves the settings but does not call
            // refreshAutoupdateTask here.
            appService.refreshAutoupdateTask();
        }

        // The reply is a fixed code 0 message with no payload.
        return new Result(0,"Установлены параметры перезапуска");
    }

    // Passes the service's Result straight back. The request is logged first.
    @ApiOperation(value = "Очистка всех кэшей настроек приложения")
    @PostMapping("clean-all-caches")
    public Result cleanAllCaches() {
        log.info("POST app-settings/clean-all-caches");
        return appSettingsService.cleanAllCaches();
    }

    // The payload comes from the merge service and the message is fixed. The result is built with
    // no try block.
    @GetMapping(value = "/init-system-settings")
    @ApiOperation(value = "Общие настройки необходимые для страта системы", notes = "")
    public Result getInitSystemSettings() {
        return new Result(0, "Общая информация о состоянии оболочки", appSettingsMergeService.getAppStartSeting());

    }

    // Like the start-up settings above, but the payload is the merge service's combined settings
    // object.
    @GetMapping(value = "/system-settings")
    @ApiOperation(value = "Объединенные общие настройки", notes = "")
    public Result getSystemSettings() {
        return new Result(0, "Общая информация о состоянии оболочки", appSettingsMergeService.getAppSeting());

    }

}
