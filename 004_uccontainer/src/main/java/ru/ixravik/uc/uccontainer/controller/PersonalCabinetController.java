/*
 * Exposes HTTP endpoints under personal-cabinet for the outgoing transport package called ТА ЛК
 * (ТАЛК). The endpoints cover building a package from uploaded files or stored reports, moving it
 * out for signing elsewhere and back in, managing signer roles and signatures on it, sending it,
 * reading message statuses and receipts, and checking a profile's cabinet connection. The
 * controller keeps no state of its own beyond the injected services. A typical handler logs the
 * request, may pass through the operator access gate, and then hands the call to one service,
 * returning that service's answer. Packaging, transfer and send handlers use the gate; the signer,
 * status, message, receipt, hash and connection-check handlers do not.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.List;
import java.util.Optional;

import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CryptoCPException;
import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.UserAssignTpkgOutSignDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.MoveTaLkService;
import ru.ixravik.uc.uccontainer.service.PersonalCabinetService;
import ru.ixravik.uc.uccontainer.service.PrepareTaLkService;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.SignersRolesService;
import ru.ixravik.uc.uccontainer.service.tpkg.PrepareTaLkConveyorServiceImpl;
import ru.ixravik.uc.uccontainer.service.receipt.ReceiptsTALKService;
import ru.ixravik.uc.uccontainer.service.tpkg.TALKSignService;
import ru.ixravik.uc.uccontainer.utils.Base64;
import ru.ixravik.uc.uccontainer.web.PersonalCabinetClient;

@SwaggerDefinition(
        tags = {
                @Tag(name = "Работа с ТА ЛК", description = "Работа с ТА ЛК")
        }
)
@Api(value = "Работа с ТА ЛК",
        tags = {"Работа с ТА ЛК"})
@RestController
@RequestMapping("personal-cabinet")
public class PersonalCabinetController {

    // Shared by all handlers to log incoming parameters and access-check refusals; warn level is
    // used only when the operator check fails, error level only in the hash endpoints.
    private static final Logger log = LoggerFactory.getLogger(PersonalCabinetController.class);

    // Acts as the gate for state-changing operations: its checkOperatorAccess result is inspected
    // for a nonzero code before any packaging, transfer, upload or send work is delegated.
    private final DeltaSecurityService deltaSecurityService;
    private final PersonalCabinetService personalCabinetService;
    private final ReceiptsTALKService receiptsTALKService;
    private final PrepareTaLkService prepareTaLkService;
    private final SignersRolesService signersRolesService;
    private final TALKSignService talkSignService;
    private final MoveTaLkService moveTaLkService;
    // Injected as the concrete conveyor implementation rather than an interface; it is consulted
    // only when createTaLkFromDisk receives the conveyor package type.
    private final PrepareTaLkConveyorServiceImpl prepareTaLkConveyorService;
    // Used together with personalCabinetClient only by checkCabinetConnection, to find the stored
    // profile before the remote connection is tried.
    private final ProfileDBService profileDBService;
    private final PersonalCabinetClient personalCabinetClient;

    // Constructor injection keeps every collaborator final, so each one is set exactly once before
    // any request is served. The parameter order differs from the field order; assignments are by
    // name, so reordering parameters needs no other change.
    @Autowired
    public PersonalCabinetController(PersonalCabinetService personalCabinetService,
                                     ReceiptsTALKService receiptsTALKService,
                                     PrepareTaLkService prepareTaLkService,
                                     SignersRolesService signersRolesService, TALKSignService talkSignService, MoveTaLkService moveTaLkService, PrepareTaLkConveyorServiceImpl prepareTaLkConveyorService, ProfileDBService profileDBService, PersonalCabinetClient personalCabinetClient,
                                     DeltaSecurityService deltaSecurityService) {
        this.personalCabinetService = personalCabinetService;
        this.receiptsTALKService = receiptsTALKService;
        this.prepareTaLkService = prepareTaLkService;
        this.signersRolesService = signersRolesService;
        this.talkSignService = talkSignService;
        this.moveTaLkService = moveTaLkService;
        this.prepareTaLkConveyorService = prepareTaLkConveyorService;
        this.profileDBService = profileDBService;
        this.personalCabinetClient = personalCabinetClient;
        this.deltaSecurityService = deltaSecurityService;
    }

    /**
     * Формирование ТА ЛК из файлов.
     *
     * @param files          файлы с отчётами/сообщениями.
     * @param attorneys      массив признаков доверенности.
     * @param packageOptionId идентификатор опции упаковки пакета
     * @return результат
     */

    @ApiOperation(value = "Создание транспортного конверта ЛК ЕПВВ из диска. ")
    @PostMapping("v3/create-ta-lk-from-disk")
    public Result createTaLkFromDisk(@RequestParam("files") MultipartFile[] files,
                                     @RequestParam("attorneys") boolean[] attorneys,
                                     @RequestParam("packageOptionId") int packageOptionId,
                                     @RequestParam(value = "useSignOption", required = false, defaultValue = "true") boolean useSignOption,
                                     @RequestParam(value = "signOptionId", required = false) Long signOptionId,
                                     @RequestParam(value = "signTypeRoles", required = false) Integer[] signTypeRoles,
                                     @RequestParam(value = "tpkgOutTypeId", required = false, defaultValue = "2") Integer tpkgOutTypeId) {
        // The log line carries only the scalar options and the roles array, not the uploaded
        // files, so large uploads do not end up in the log.
        log.info("v3/create-ta-lk-from-disk " +
                        "packageOptionId:{}, useSignOption:{}, signOptionId:{}, signTypeRoles:{}, tpkgOutTypeId:{}",
                packageOptionId, useSignOption, signOptionId, signTypeRoles, tpkgOutTypeId);
        // Result code 0 means the operator may proceed. Any other code ends the request here and
        // returns that same Result, so the caller sees the security service's own message and
        // code.
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }

        // Chooses the packaging service by output type. When the client omits tpkgOutTypeId,
        // Spring supplies the default "2", so that value alone decides which branch runs. equals
        // on the boxed Integer compares values, not identity.
        if (tpkgOutTypeId.equals(TpkgOutTypeEnum.LK.getId())) {
            return prepareTaLkService.createTaLkFromDisk(
                    files,
                    attorneys,
                    packageOptionId,
                    useSignOption,
                    signOptionId,
                    signTypeRoles);
        }

        // Takes exactly the same arguments as the plain LK branch; only the service that builds
        // the package differs.
        if (tpkgOutTypeId.equals(TpkgOutTypeEnum.LK_CONVEYOR.getId())) {
            return prepareTaLkConveyorService.createTaLkFromDisk(
                    files,
                    attorneys,
                    packageOptionId,
                    useSignOption,
                    signOptionId,
                    signTypeRoles);
        }

        // Reached when tpkgOutTypeId matches neither LK nor LK_CONVEYOR. The result code 1 tells
        // the caller that no package was built.
        return new Result(
                1,
                "Тип упаковки не определен");
    }

    /**
     * Создание ТА ЛК из БД.
     *
     * @return результат
     */
    @ApiOperation(value = "Создание транспортного конверта ЛК ЕПВВ из базы данных. ")
    @PostMapping("v3/create-ta-lk-from-db")
    public Result createTaLkFromDbV3(@RequestParam("ids") Long[] reportIds,
                                     @RequestParam("packageOptionId") int packageOptionId,
                                     @RequestParam(value = "useSignOption", required = false, defaultValue = "true") boolean useSignOption,
                                     @RequestParam(value = "signOptionId", required = false) Long signOptionId,
                                     @RequestParam(value = "signTypeRoles", required = false) Integer[] signTypeRoles,
                                     @ApiParam(name = "uiShell", value = "Признак формирования упаковки в интерфейсе пользователем в оболочке", example = "true")
                                     @RequestParam(value = "uiShell", required = false, defaultValue = "false") boolean uiShell) {
        // Logs the request before the access check, so refused attempts still leave a trace with
        // their report ids.
        log.info("personal-cabinet/v3/create-ta-lk-from-db: ids = {}; packageOptionId = {}; useSignOption:{}, signOptionId = {}; signTypeRoles:{}; uiShell:{}",
                reportIds, packageOptionId, useSignOption, signOptionId, signTypeRoles, uiShell);
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }
        // The same result variable is reused: after the access check passes, it is replaced by the
        // packaging outcome. That outcome's code, message and data are logged before it is
        // returned.
        result = prepareTaLkService.createTaLkFromDb(reportIds, packageOptionId, useSignOption, signOptionId, signTypeRoles, uiShell);
        log.info("result personal-cabinet/v3/create-ta-lk-from-db: code:{}, message:{}, data:{}",
                result.getResultCode(), result.getMessage(), result.getData());
        return result;
    }

    // Protected by the same operator access gate as the create endpoints. Here the ids arrive as
    // Integer rather than the Long ids used by create-ta-lk-from-db, and the list goes to the
    // service unchanged.
    @PostMapping("v3/additional-packaging-ta-lk")
    public Result additionalPackaging(@RequestParam("ids") Integer[] ids) {
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }
        return prepareTaLkService.additionalPackaging(ids);
    }

    /**
     * Получение списка ролей подписантов
     *
     * @return результат
     */
    @ApiOperation(value = "Список ролей подписантов.")
    @GetMapping("v3/signers-roles")
    public Result getSignersRoles(@RequestParam(required = false) boolean isAllSignersRoles) {
        // No access check is made here; the roles list is served to any caller.
        log.info("GET signers-roles");

        // The flag is a primitive boolean with required=false and no default. When the parameter
        // is absent, Spring binds false, so the call falls to getActualSignersRoles. Sending
        // isAllSignersRoles=true switches to the full list.
        if (isAllSignersRoles) {
            return signersRolesService.getAllSignersRoles();
        } else {
            return signersRolesService.getActualSignersRoles();
        }
    }

    /**
     * Выгрузка ТА ЛК для подписания в другом экземпляре Дельты.
     *
     * @return выгружаемые данные
     */
    @ApiOperation(value = "Экспорт ТА ЛК. Выгрузка ТА ЛК для подписания в другом экземпляре Дельты.")
    @GetMapping("v3/download-to-sign")
    public ResponseEntity<Object> downloadTaToSignInOtherMachine(
            @RequestParam("tpkgId") List<Integer> tpkgIds) {
        // This endpoint returns a ResponseEntity instead of a Result. Because of that, a refused
        // access check is turned into HTTP 403 with the message as the body, not a Result with a
        // nonzero code.
        log.info("GET personal-cabinet/download-to-sign");
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(result.getMessage());
        }
        // Accepts several package ids as repeated tpkgId parameters; the service builds the whole
        // download response, including its status and body.
        return moveTaLkService.downloadTaToSignInOtherMachine(tpkgIds);
    }

    /**
     * Выгрузка ТА ЛК для подписания иными средствами (не функционалом Дельты).
     *
     * @return выгружаемые данные
     */
    @ApiOperation(value = "Выгрузка ТА ЛК для подписания иными средствами (не функционалом Дельты).")
    @GetMapping("v3/download-to-sign-inner-archive")
    public ResponseEntity<Object> downloadTaToSignInnerArchive(
            @RequestParam("tpkgId") Integer tpkgId) {
        // This single-package counterpart of download-to-sign takes one tpkgId and uses the same
        // 403 conversion on a failed access check.
        log.info("GET personal-cabinet/download-to-sign-inner-archive");
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(result.getMessage());
        }
        return moveTaLkService.downloadTaToSignInnerArchive(tpkgId);
    }

    @ApiOperation(value = "Загрузка ТА ЛК для подписания.")
    @PostMapping("v3/upload-to-sign")
    public Result uploadTaToSignInOtherMachine(
            @RequestBody MultipartFile multipartFile) {
        // Receives a package that was exported through download-to-sign and signed on another
        // machine, after the operator access check passes.
        log.info("POST personal-cabinet/upload-to-sign");
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }
        return moveTaLkService.uploadTaToSignInOtherMachine(multipartFile);
    }

    @ApiOperation(value = "Загрузка на сервер сформированной подписи архива отчета для формирования ТА ЛК.")
    @PostMapping("v3/upload-sign-as-file")
    public Result uploadSignAsFile(
            @RequestParam("tpkgId") Integer tpkgId,
            @RequestParam("roleId") Integer roleId,
            @RequestBody MultipartFile multipartFile) {
        // Both the package id and the signer role are logged, so an uploaded signature can be
        // traced to the role it was attached to.
        log.info("POST personal-cabinet/v3/upload-sign-as-file tpkgId:{}, roleId:{}", tpkgId, roleId);
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }
        // Hands the signature over as the uploaded file itself; the string variant below decodes
        // text into bytes before calling a different service method.
        return talkSignService.uploadSignAsFile(tpkgId, roleId, multipartFile);
    }

    @ApiOperation(value = "Загрузка на сервер сформированной подписи архива отчета для формирования ТА ЛК.")
    @PostMapping("v3/upload-sign-as-string")
    public Result uploadSignAsString(
            @RequestParam("tpkgId") Integer tpkgId,
            @RequestParam("roleId") Integer roleId,
            @RequestBody String sign) {
        // Unlike the file variant, this log line leaves out tpkgId and roleId.
        log.info("POST personal-cabinet/v3/upload-sign-as-string");
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }
        // The request body is treated as Base64 text and decoded into raw signature bytes here, so
        // the service receives binary data, never the encoded string.
        byte[] decodedSign = Base64.decode(sign);
        return talkSignService.uploadSignAsArrayOfBytes(tpkgId, roleId, decodedSign);
    }

    /**
     * Отправка ТА ЛК в Личный кабинет из пользовательского интерфейса.
     *
     * @param taIds    идентификаторы транспортных пакетов ТА ЛК.
     * @param subject  тематика, куда передавать данные
     * @param routeOut маршрут
     * @return результат
     */
    @PostMapping("/ui/send")
    @ApiOperation(value = "Отправка ТА в Личный кабинет. Вызов из пользовательского интерфейса.")
    public Result sendTaLk(@RequestParam("taIds") Integer[] taIds,
                           @RequestParam("subject") String subject,
                           @RequestParam(value = "routeOut", required = false) String routeOut) {
        // routeOut is optional and may arrive as null; it is logged and then passed on as is, so
        // any default route is chosen by the service.
        log.info("POST personal-cabinet/ui/send: taIds = {}; subject = {}; route = {}", taIds, subject, routeOut);
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }
        // Sends every id in taIds in one service call, after the access gate.
        return personalCabinetService.sendTaLk(taIds, subject, routeOut);
    }

    @ApiOperation(value = "Прием квитанций из ЛК.")
    @GetMapping("/ui/receive")
    public Result receive() {
        // Although it is a GET, this call asks the receipts service to fetch receipts from the
        // cabinet. It has no operator access check.
        log.info("GET personal-cabinet/ui/receive");
        return receiptsTALKService.receiveReceiptsFromLk();
    }

    /**
     * Получение состояния ЭС
     *
     * @return код ответа
     */
    @ApiOperation(value = "Получение состояний ЭС")
    @GetMapping("statuses")
    public Result getStatuses() {
        // Returns the service's status list directly, with no parameters and no access check.
        log.info("getStatuses");
        return personalCabinetService.getStatuses();
    }

    /**
     * Получение списков ЭС с фильтрами
     *
     * @return код ответа
     */
    @ApiOperation(value = "Получение списка ЭС, согласно заданному фильтру")
    @GetMapping("messages")
    public Result getMessages(@RequestParam(value = "task", required = false) String task,
                              @RequestParam(value = "minDateTime", required = false) String minDateTime,
                              @RequestParam(value = "maxDateTime", required = false) String maxDateTime,
                              @RequestParam(value = "minSize", required = false) Integer minSize,
                              @RequestParam(value = "maxSize", required = false) Integer maxSize,
                              @RequestParam(value = "type", required = false) String type,
                              @RequestParam(value = "status", required = false) String status
    ) {
        // All seven filters are optional, so any of them may be null. Dates are passed on as raw
        // strings and sizes as nullable Integers, which leaves parsing and range meaning to the
        // service.
        log.info("getMessages: task='{}'; minDateTime='{}'; maxDateTime='{}'; minSize='{}'; maxSize='{}'; type='{}'; status='{}'",
                task, minDateTime, maxDateTime, minSize, maxSize, type, status
        );

        return personalCabinetService.getMessages(task, minDateTime, maxDateTime, minSize, maxSize, type, status);
    }

    /**
     * Получение ЭС
     *
     * @return код ответа
     */
    @ApiOperation(value = "Получение ЭС")
    @GetMapping("message")
    public Result getMessage(@RequestParam("msgId") String msgId) {
        // msgId is required and treated as an opaque string; looking it up, and what happens when
        // it is not found, are left to the service.
        log.info("getMessage: msgId='{}'", msgId);

        return personalCabinetService.getMessage(msgId);
    }

    /**
     * Получение квитанций ЭС
     *
     * @return код ответа
     */
    @ApiOperation(value = "Получение квитанций ЭС")
    @GetMapping("receipts")
    public Result getReceipts(@RequestParam("msgId") String msgId) {
        // Uses the same msgId key as getMessage but asks for the receipts attached to that
        // message.
        log.info("getReceipts: msgId='{}'", msgId);

        return personalCabinetService.getReceipts(msgId);
    }

    /**
     * Принудительное шифрование и отправка ТА в ЛК.
     *
     * @return результат
     */
    @PutMapping("ui/force-encrypt-and-send")
    public Result forceEncryptAndSend(@RequestParam("taId") Integer taId,
                                      @RequestParam("subject") String subject,
                                      @RequestParam(value = "routeOut", required = false) String routeOut) {
        // Protected by the access gate like sendTaLk, but it works on a single taId. It uses PUT,
        // and the service is told to force encryption before sending.
        log.info("PUT personal-cabinet/ui/force-encrypt-and-send: taId = {}; subject = {}; route = {}", taId, subject, routeOut);
        Result result = deltaSecurityService.checkOperatorAccess();
        if (result.getResultCode() != 0) {
            log.warn(result.getMessage());
            return result;
        }
        return personalCabinetService.forceEncryptAndSend(taId, subject, routeOut);
    }


    /**
     * Добавление подписи-роли указанной роли подписанта на ТАЛК
     *
     * @param tpkgId найти транспортный пакет по идентификатору
     * @param roleId добавить к транспортному пакету подпись с указанной ролью
     * @return результат
     */
    @ApiOperation(value = "Добавление подписи-роли указанной роли подписанта на ТАЛК")
    @PutMapping("{tpkgId}/sign-role")
    public Result putSignToTalk(@ApiParam(name = "tpkgId", value = "Идентификатор ТАЛК(id): GET transport-package-out/transport-packages", example = "1")
                                @PathVariable(value = "tpkgId") Integer tpkgId,
                                @ApiParam(name = "roleId", value = "Идентификаторы ролей подписей с соответствие со списком ролей еще не добавленных на ТАЛК personal-cabinet/{tpkgId}/new-signers-roles", example = "1")
                                @RequestParam("roleId") Integer roleId) {
        // The single-role form of putSignRoles. The service takes one Integer here, while the
        // signs-roles endpoint below passes an array to the same method name.
        log.info("PUT personal-cabinet/{}/sign-role, roleId {}", tpkgId, roleId);
        return talkSignService.putSignRoles(tpkgId, roleId);
    }


    /**
     * Добавление подписей-ролей указанных ролей подписантов на ТАЛК
     *
     * @param tpkgId  найти транспортный пакет по идентификатору
     * @param roleIds добавить к транспортному пакету подписи с указанными ролями
     * @return результат
     */
    @ApiOperation(value = "Добавление подписей-ролей указанных ролей подписантов на ТАЛК")
    @PutMapping("{tpkgId}/signs-roles")
    public Result putSignsToTalk(@ApiParam(name = "tpkgId", value = "Идентификатор ТАЛК(id): GET transport-package-out/transport-packages", example = "1")
                                 @PathVariable(value = "tpkgId") Integer tpkgId,
                                 @ApiParam(name = "roleIds", value = "Идентификаторы ролей подписей с соответствие со списком ролей еще не добавленных на ТАЛК personal-cabinet/{tpkgId}/new-signers-roles", example = "1")
                                 @RequestParam("roleIds") Integer[] roleIds) {
        // Passes the whole array in one call. According to the parameter docs, the roles should
        // come from the new-signers-roles list, meaning roles not yet on the package.
        log.info("PUT personal-cabinet/{}/signs-roles, roleIds {}", tpkgId, roleIds);
        return talkSignService.putSignRoles(tpkgId, roleIds);
    }


    /**
     * Список ролей подписантов еще не добавленных на ТАЛК
     *
     * @param tpkgId найти транспортный пакет по идентификатору
     * @return результат
     */
    @ApiOperation(value = "Список ролей подписантов еще не добавленных на ТАЛК")
    @GetMapping("{tpkgId}/new-signers-roles")
    public Result getNewSignersRoles(@ApiParam(name = "tpkgId", value = "Идентификатор ТАЛК(id): GET transport-package-out/transport-packages", example = "1")
                                     @PathVariable(value = "tpkgId") Integer tpkgId) {
        // Supplies the role ids that the sign-role and signs-roles endpoints expect, filtered per
        // package by the service.
        log.info("GET personal-cabinet/{}/new-signers-roles ", tpkgId);
        return signersRolesService.getNewSignersRoles(tpkgId);
    }


    // Removes signature-role entries from a package. The parameter docs limit signsIds to unsigned
    // entries (isSigned:0) from the package's signer list; that restriction is applied, if at all,
    // by the service.
    @ApiOperation(value = "Удаление неподписанных подписей-ролей подписантов на ТАЛК")
    @DeleteMapping("{tpkgId}/signs")
    public Result deleteSignsTalk(@ApiParam(name = "tpkgId", value = "Идентификатор ТАЛК(id): GET transport-package-out/transport-packages", example = "1")
                                  @PathVariable(value = "tpkgId") Integer tpkgId,
                                  @ApiParam(name = "signsIds", value = "Идентификаторы(id) неподписанных (isSigned:0) подписей transport-package-out/signers/{tpkgId}", example = "1")
                                  @RequestParam("signsIds") Long[] signsIds) {
        log.info("DELETE personal-cabinet/{}/signs, signsIds {}", tpkgId, signsIds);
        return talkSignService.deleteSigns(tpkgId, signsIds);
    }


    // Returns the package's signature entries. Their ids are the signId values used in the
    // sign/{signId} paths below.
    @ApiOperation(value = "Возвращает список подписантов указанного транспортного пакета", notes = "Список подписантов транспортного пакета", response = Result.class)
    @GetMapping("{tpkgId}/signs")
    public Result getSigns(@ApiParam(name = "tpkgId", value = "Идентификатор ТАЛК(id): GET transport-package-out/transport-packages", example = "1")
                           @PathVariable(value = "tpkgId") Integer tpkgId) {
        // The only handler here that delegates without logging first.
        return talkSignService.getSigns(tpkgId);
    }


    /**
     * Назначение подписанта на роль подписанта ТАЛК
     *
     * @param tpkgId идентификатор ТАЛК
     * @param signId идентификатор подписи ТАЛК
     * @param userId идентификатор пользователя подписи на ТАЛК
     * @return результат
     */
    @ApiOperation(value = "Назначение подписанта на роль подписанта ТАЛК")
    @PutMapping("{tpkgId}/sign/{signId}/user")
    public Result putUserToSign(@ApiParam(name = "tpkgId", value = "Идентификатор ТАЛК(id): GET transport-package-out/transport-packages", example = "1")
                                @PathVariable(value = "tpkgId") Integer tpkgId,
                                @ApiParam(name = "signId", value = "Идентификатор подписи ТАЛК personal-cabinet/{tpkgId}/signs", example = "1")
                                @PathVariable(value = "signId") Long signId,
                                @ApiParam(name = "userId", value = "Идентификатор пользователя подписи на ТАЛК personal-cabinet/{tpkgId}/sign/{signId}/users", example = "1")
                                @RequestParam("userId") Long userId,
                                @ApiParam(name = "fio", value = "ФИО подписанта", example = "Иванов И.И.")
                                @RequestParam("fio") String fio) {
        // The signer's full name travels with userId, so the service receives both the account and
        // the display name for the signature.
        log.info("PUT personal-cabinet/{}/sign/{}/user, userId {}, fio: {}", tpkgId, signId, userId, fio);
        return talkSignService.putUserToSign(tpkgId, signId, userId, fio);
    }


    /**
     * Список пользователей с указанием назначения на подписание данной подписи ТАЛК
     */
    @ApiOperation(value = "Список пользователей с указанием назначения на подписание данной подписи ТАЛК")
    @GetMapping("{tpkgId}/sign/{signId}/users")
    public List<UserAssignTpkgOutSignDto> getUsersForSign(
            @ApiParam(name = "tpkgId", value = "Идентификатор ТАЛК(id): GET transport-package-out/transport-packages", example = "1")
            @PathVariable(value = "tpkgId") Integer tpkgId,
            @ApiParam(name = "signId", value = "Идентификатор подписи ТАЛК personal-cabinet/{tpkgId}/signs", example = "1")
            @PathVariable(value = "signId") Long signId)
            throws InputParameterException {
        // Returns a bare list instead of a Result. An InputParameterException thrown by the
        // service for bad tpkgId or signId leaves the controller unhandled, so its HTTP mapping
        // depends on Spring's exception handling.
        log.info("GET personal-cabinet/{}/sign/{}/users", tpkgId, signId);
        return talkSignService.getUsersForSign(tpkgId, signId);
    }


    // alg has no binding annotation. As a simple type, Spring binds it as an optional request
    // parameter named alg, so it is null when the client does not send it. The documented values
    // are the OIDs of the GOST R 34.11 hash algorithms.
    @GetMapping("v3/{tpkgId}/hash-file")
    @ApiOperation(value = "Хеш-файл ТА ЛК для подписания крипто-плагином")
    public ResponseEntity<Object> getHashFile(
            @PathVariable("tpkgId") Integer tpkgId,
            @ApiParam(value = "Алгоритм 1.2.643.2.2.9 для ГОСТ Р 34.11-94\n"
                    + "1.2.643.7.1.1.2.2 для ГОСТ Р 34.11-2012 256 bit\n"
                    + "1.2.643.7.1.1.2.3 для ГОСТ Р 34.11-2012 512 bit")
            String alg) {
        // The service builds the full response for success, while the two checked exceptions are
        // mapped here.
        log.info("GET personal-cabinet/v3/{}/hash-file, alg:{}", tpkgId, alg);
        // A CryptoCPException becomes 500 and a NotFoundException becomes 404. In both cases the
        // exception message is the body, and any other exception propagates unchanged.
        try {
            return talkSignService.getHashFile(tpkgId, alg);
        } catch (CryptoCPException e) {
            log.error("error get hash-file.", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        } catch (NotFoundException e) {
            log.error("error get hash-file.", e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        }
    }


    // Differs from hash-file in that the service returns a hash string, which this method wraps in
    // a 200 response itself. The error mapping is the same.
    @GetMapping("v3/{tpkgId}/hash")
    @ApiOperation(value = "Хеш ТА ЛК для подписания крипто-плагином")
    public ResponseEntity<String> getHash(@PathVariable("tpkgId") Integer tpkgId,
                                          @ApiParam(value = "Алгоритм 1.2.643.2.2.9 для ГОСТ Р 34.11-94\n"
                                                  + "1.2.643.7.1.1.2.2 для ГОСТ Р 34.11-2012 256 bit\n"
                                                  + "1.2.643.7.1.1.2.3 для ГОСТ Р 34.11-2012 512 bit")
                                              String alg) {
        log.info("GET personal-cabinet/v3/{}/hash", tpkgId);
        try {
            // The OK status is set only when getHash returns normally; either caught exception
            // replaces it with 500 or 404.
            return ResponseEntity.status(HttpStatus.OK).body(talkSignService.getHash(tpkgId, alg));
        } catch (CryptoCPException e) {
            log.error("error get hash-file.", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        } catch (NotFoundException e) {
            log.error("error get hash-file.", e);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        }
    }


    /**
     * Проверка подключения к ЛК профиля пользователя
     *
     * @param url адрес
     * @param login логин
     * @param uid uid пользователя
     * @param sid sid пользователя
     * @param profileName имя профиля
     * @return результат проверки
     */
    @ApiOperation(value = "Проверка подключения к ЛК профиля пользователя.")
    @GetMapping("check-cabinet-connection")
    public Result checkCabinetConnection(@RequestParam(name = "url") String url,
                                         @RequestParam(name = "login") String login,
                                         @RequestParam(name = "uid") String uid,
                                         @RequestParam(name = "sid") String sid,
                                         @RequestParam(name = "profileName") String profileName) {
        // The connection parameters, which include login, uid and sid, are deliberately not
        // logged; only the path is.
        log.info("GET personal-cabinet/check-cabinet-connection");
        // Looks up the profile by the combination of uid, sid and profile name. The method name
        // marks it as a lookup done without authentication, and this endpoint performs no operator
        // check either.
        Optional<ProfileDto> profileDtoOpt = profileDBService.getProfileDtoByUidAndSidAndNameWithoutAuth(uid, sid, profileName);
        // A connection is attempted only when the profile exists. The url and login come from the
        // request, and the remaining settings come from the stored profile.
        if (profileDtoOpt.isPresent()) {
            return personalCabinetClient.checkCabinetConnection(url, login, profileDtoOpt.get());
        }
        // With no matching profile, no connection is attempted. The result code 1 and a message
        // naming the profile, uid and sid tell the caller which lookup failed.
        return new Result(1, "Не найден профиль " + profileName + " пользователя uid=" + uid + " sid=" + sid);
    }


}
