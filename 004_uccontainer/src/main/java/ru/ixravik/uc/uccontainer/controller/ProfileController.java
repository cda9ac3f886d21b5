/*
 * REST controller, mapped under "profile", for a user's profiles: listing, reading, activating,
 * import and export, creating, deleting and saving them, plus UI settings, a per-profile file
 * store and uploads of signature and certificate drafts. Most handlers log the call, run an access
 * gate, then delegate to ProfileDBService and wrap the answer in a Result whose code is 0 on
 * success and 1 on refusal or error. Handlers that take uid and sid let a caller through only if
 * DeltaSecurityService reports admin access or ProfileDBService confirms that uid/sid is the
 * current user. The create, copy, delete and update handlers first require isShellEnabled. Several
 * handlers turn service exceptions into a code-1 Result or an HTTP status, so the client gets a
 * body instead of an error page.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.security.cert.CertificateException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CertificateContentException;
import ru.ixravik.uc.uccontainer.model.db.profileuisettings.ProfileUISettings;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.FileWarehouseDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileActivityDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.ProfileDtoHelper;
import ru.ixravik.uc.uccontainer.service.ProfileUISettingsService;
import ru.ixravik.uc.uccontainer.utils.JasyptEncryptor;
import ru.ixravik.uc.uccontainer.web.SkziAdapterService;

/**
 * Контроллер для управления профилями
 */

@Api(value = "Управление профилями пользователей",tags = "Управление профилями пользователей")
@SwaggerDefinition(tags = {
		@Tag(name = "Управление профилями пользователей", description = "Профили")
})
@RestController
@RequestMapping("profile")
public class ProfileController {

	private static final Logger log = LoggerFactory.getLogger(ProfileController.class);

	// Shared refusal returned when the shell check fails. Its code is 1, like the per-user denial,
	// but its text differs, so a client can tell the two gates apart only by the message.
	public static final Result NO_PERMISSION_RESULT = new Result(1,"Доступ запрещен");

	// The four final collaborators are set once by the constructor and used by the handlers below.
	private final ProfileDBService profileDbService;
	private final ProfileUISettingsService profileUiSettingsService;
	private final DeltaSecurityService deltaSecurity;
	private final SkziAdapterService skziAdapterService;

	// Field-injected rather than passed to the constructor, so Spring sets it only after
	// construction. An instance built by calling the constructor directly keeps it null. Only
	// getDefaultDbParams reads it.
	@Autowired
	private AppSettingsService appSettingsService;


	@Autowired
	public ProfileController(ProfileDBService profileDbService,
							 ProfileUISettingsService profileUiSettingsService,
							 DeltaSecurityService deltaSecurity
		, SkziAdapterService skziAdapterService) {
		this.profileDbService = profileDbService;
		this.profileUiSettingsService = profileUiSettingsService;
		this.deltaSecurity = deltaSecurity;
		this.skziAdapterService = skziAdapterService;
	}

	@GetMapping("/all-profiles")

	@ApiOperation(value="Получение списка профилей пользователя",
			notes="Получение списка всех существующих профилей для данной УЗ")

	public Result getAllProfiles(){
		log.debug("GET profile/all-profiles");
		// Returns the profile names for the current user with no uid/sid check in this handler.
		// The list itself is the Result payload.
		return new Result(0,"Получен список профилей",profileDbService.getProfileNameList());
	}

	@GetMapping("/all-profiles-ext")
	@ApiOperation(value="Получение списка профилей пользователя",
			notes="Получение списка всех существующих профилей для данной УЗ")

	public Result getAllProfilesExt(){
		log.debug("GET profile/all-profiles-ext");
		// The active profile's name is read once and compared with every listed name below.
		String profileName = profileDbService.getDBProfile().getProfile_name();
		// Each name becomes a ProfileActivityDto flagged active when it equals the active name.
		// Example: names [A, B] with B active give [A:false, B:true]. If a name appears twice,
		// both entries are flagged.
		List<ProfileActivityDto> profileList = profileDbService.getProfileNameList()
				.stream().map(s->{ProfileActivityDto pa = new ProfileActivityDto(); pa.setProfileName(s);pa.setActive(profileName.equals(s));return pa;}).collect(Collectors.toList());
		return new Result(0,"Получен список профилей",profileList);
	}

	@GetMapping("all-profiles-of-user")
	@ApiOperation("Получение списка профилей заданного пользователя")
	public Result getAllProfilesOfUser(
			@RequestParam(name="uid") @ApiParam(name = "uid", value = "Идентификатор пользователя")
					String uid,
			@RequestParam(name="sid") String sid
	)
	{
		log.debug("GET profile/all-profiles-of-user: uid={}, sid={}",uid,sid);

		// Access gate shared by the uid/sid handlers. The || short-circuits, so isCurrentUser is
		// not called for admins. On refusal a code-1 Result is returned and the service is never
		// reached.
		if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(uid,sid)))
			return new Result(1, "Недостаточно полномочий для выполнения операции");

		return new Result(0,"Получен список профилей заданного пользователя",
				profileDbService.getProfileNameListWithActivity(uid,sid));
	}

	@GetMapping
	@ApiOperation("Получение профиля текущего пользователя. При отсутствии создается новый профиль.")
	public Result getProfile(){
		log.debug("GET profile");
		// The profile from getProfile goes through ProfileDtoHelper.maskPasswords before it is
		// wrapped, so the response carries the masked copy.
		return new Result(0,"Профиль по умолчанию загружен из БД"
				,ProfileDtoHelper.maskPasswords(profileDbService.getProfile()));
	}

	@GetMapping("without-activating")
	@ApiOperation("Получение профиля пользователя по параметрам.")
	public Result getProfileWithoutActivating(
			@RequestParam(name="uid") String uid,
			@RequestParam(name="sid") String sid,
			@RequestParam(name="profileName", required = false) String profileName
	){
		log.debug("GET profile/without-activating: uid={}, sid={}, profileName={}",uid,sid,profileName);

		// Without profileName, the active profile of uid/sid is returned. With it, that named
		// profile is looked up. Both branches apply the same access gate before touching the
		// service.
		if(profileName == null) {
			if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(uid,sid)))
				return new Result(1, "Недостаточно полномочий для выполнения операции");

			return new Result(0,String.format("Активный профиль пользователя uid=%s sid=%s загружен из БД",uid,sid)
					,ProfileDtoHelper.maskPasswords( profileDbService.getProfileByUidAndSidWithoutAuth(uid,sid)));
		}
		else
		{
			if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(uid,sid)))
				return new Result(1, "Недостаточно полномочий для выполнения операции");

			// The lookup yields an Optional. An empty one becomes a code-1 Result naming the
			// profile, uid and sid, rather than an exception. Example: profileName=P for uid=u,
			// sid=s not found gives "Не найден профиль P пользователя uid=u sid=s".
			Optional<ProfileDto> profileDto = profileDbService.getProfileDtoByUidAndSidAndNameWithoutAuth(uid,sid,profileName);
			if(!profileDto.isPresent()) {
				return new Result(1,"Не найден профиль " + profileName + " пользователя uid=" + uid + " sid=" + sid);
			}

			return new Result(0,String.format("Профиль %s пользователя uid=%s sid=%s загружен из БД",profileName,uid,sid)
					, ProfileDtoHelper.maskPasswords(profileDto.get()));
		}

	}

    @GetMapping("activate")
    @ApiOperation(value="Активация профиля пользователя",
            notes="Переключение активности профиля пользователя")
    public Result activateProfileByNameAndUid(@RequestParam(name="uid") String uid,
                                   @RequestParam(name="sid") String sid,
                                   @RequestParam(name="profileName") String profileName) {
        log.info("GET profile/activate: uid={}, sid={}, profileName={}", uid, sid, profileName);

		if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(uid,sid)))
			return new Result(1, "Недостаточно полномочий для выполнения операции");

        // Activation and its outcome, success or failure, are decided entirely by the service,
        // whose Result is returned unchanged.
        return profileDbService.activateProfileByUidAndName(uid, sid, profileName);
    }

	/**
	 * Импорт профиля пользователя из заданного XML-файла
	 * @param profileUid идентификатор текущего пользователя
	 * @param profileSid
	 * @param toProfileName имя текущего активного профиля
	 * @param file XML-файл содержащий данные для импорта
	 * @return Последствия импорта успешность Result
	 */
	@PutMapping("import")
	@ApiOperation(value="Импорт данных из XML-файла в профиль",
			notes="Импорт данных в указанный профиль")

	 public Result importProfile(@RequestParam(name="uid")
											  @ApiParam(name = "uid", value = "Идентификатор текущего пользователя")
													  String profileUid,
						   @RequestParam(name="sid") String profileSid,
											  @RequestParam(name="profileName")
											  @ApiParam(name = "profileName", value = "Имя импортируемого профиля пользователя")
													  String toProfileName,
											  @RequestPart
											  @ApiParam(name = "file", value = "XML-файл с данными профиля")
													  MultipartFile file) {

		log.info("GET profile/import: uid={}, sid={}, profileName={}", profileUid,profileSid, toProfileName);

		// uid and sid are used only for this gate. importProfile below receives just the profile
		// name and the file.
		if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(profileUid,profileSid)))
			return new Result(1, "Недостаточно полномочий для выполнения операции");

		// Any Exception from the import becomes a code-1 Result with a fixed message. The cause
		// goes only to the error log, not to the client. On success the payload is whatever
		// importProfile returns.
		try {
			return new Result(0,"Database", profileDbService.importProfile(toProfileName, file));
		} catch (Exception e) {
			log.error("Ошибка импорта профиля", e);
			return new Result(1, "Ошибка импорта профиля");
		}
	}

	/**
	 * Экспорт профиля пользователя в XML-файл
	 * @param profileUid идентификатор пользователя
	 * @param profileSid
	 * @param profileName имя профиля
	 * @return XML-файл с данными профиля
	 */
	@GetMapping("export")
	@ApiOperation(value="Экспорт профиля пользователя в файл", notes="Экспорт файла профиля", response = ResponseEntity.class)
	public ResponseEntity<Object> exportProfile(@RequestParam(name="uid")
											   @ApiParam(name = "uid", value = "Идентификатор пользователя") String profileUid,
											   @RequestParam(name="sid") String profileSid,
											   @RequestParam(name="profileName")
											   @ApiParam(name = "profileName", value = "Имя профиля") String profileName
	) {
		log.info("GET profile/export: uid={}, sid={}, profileName={}", profileUid,profileSid, profileName);

		// The return type is ResponseEntity, so refusal here is an HTTP 403 with a plain text body
		// instead of a Result.
		if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(profileUid,profileSid)))
			return ResponseEntity.status(403).body("Недостаточно полномочий для выполнения операции");

		// The service builds the whole response, headers and body included, and it is passed
		// through as is.
		return profileDbService.exportProfile(profileUid, profileSid, profileName);
	}

	/**
	 * Создание нового активного профиля пользователя копированием активного профиля
	 */
	@PostMapping("create/copy")
	@ApiOperation(value="Создание нового профиля копированием активного",
			notes="Создание нового профиля путем копирования текущего профиля")
 	public Result copyProfile(@RequestParam(name="uid")
							  @ApiParam(name = "uid", value = "Идентификатор пользователя")
								  String uid,
                              @RequestParam(name="sid") String sid,
							  @RequestParam(name="copiedProfile")
							  @ApiParam(name = "copiedProfile", value = "Имя профиля, откуда копируются данные")
								  String copiedProfile,
							  @RequestParam(name="new-profile")
							  @ApiParam(name = "new-profile", value = "Имя нового профиля")
								  String newProfile) {

		log.info("GET profile/create/copy: uid={}, sid={}, copiedProfile={}, new-profile={}", uid, sid, copiedProfile, newProfile);

		// The shell check runs before the per-user gate. With the shell disabled even an admin
		// gets NO_PERMISSION_RESULT, and isCurrentUser is never called.
		if(!deltaSecurity.isShellEnabled())
			return NO_PERMISSION_RESULT;

		if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(uid,sid)))
			return new Result(1, "Недостаточно полномочий для выполнения операции");

		// Copies the data of copiedProfile into a new profile named newProfile. The service
		// reports success or failure in its Result.
		return profileDbService.copyResult(uid, sid, copiedProfile, newProfile);
	}

	@PostMapping("create/import")
	@ApiOperation("Создание нового профиля импортом из XML-файла")
	public Result createImport(@RequestParam(name="uid") @ApiParam(name = "uid", value = "Идентификатор пользователя") String uid,
                               @RequestParam(name="sid") String sid,
											 @RequestParam(name = "newProfileName")
											 @ApiParam(name = "newProfileName", value = "Имя нового профиля") String newProfileName,
											 @RequestPart
											 @ApiParam(name = "file", value = "XML-файл с данными профиля")
													  MultipartFile file) {
		log.info("POST profile/create/import: uid={}, sid={}, newProfileName={}", uid, sid, newProfileName);

		if(!deltaSecurity.isShellEnabled())
			return NO_PERMISSION_RESULT;

		if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(uid,sid)))
			return new Result(1, "Недостаточно полномочий для выполнения операции");

		// Unlike importProfile, the failure Result here appends the exception's message to the
		// text the client sees.
		try {
			return profileDbService.createProfileFromFileResult(uid, sid,  newProfileName, file);
		} catch (Exception e) {
			log.error("Ошибка при создании профиля из файла", e);
			return new Result(1, "Ошибка при создании профиля из файла " + e.getMessage());
		}
	}

	/**
	 * Создание нового активного профиля пользователя со значениями по-умолчанию
	 * @param uid Идентификатор пользователя
	 * @param newProfile Имя нового  профиля
	 * @return Последствия успешности Result
	 */
	@PostMapping("create/default")
	@ApiOperation(value="Создание нового профиля",
			notes="Создание нового профиля со значениями по умолчанию")
	public Result createDefaultProfile(
			@RequestParam(name="uid")
			@ApiParam(name = "uid", value = "Идентификатор пользователя для которого создается профиль")
					String uid,
                                   @RequestParam(name="sid") String sid,
								   @RequestParam(name="new-profile")
								   @ApiParam(name = "new-profile", value = "Имя нового профиля")
									   String newProfile)
    {
		log.info("POST profile/default: uid={}, sid={}, new-profile={}", uid, sid, newProfile);

		if(!deltaSecurity.isShellEnabled())
			return NO_PERMISSION_RESULT;

		if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(uid,sid)))
			return new Result(1, "Недостаточно полномочий для выполнения операции");

		// Gated by the shell check and the access gate in that order. The new profile's contents
		// come entirely from the service.
		return profileDbService.createResult(uid, sid,  newProfile);
	}

	@DeleteMapping("delete")
	@ApiOperation(value="Удаление активного профиля и назначение активным другого",
			notes="Удаление заданного профиля и замена его на выбранный профиль")

	public Result deleteProfile(
			@RequestParam(name="uid") @ApiParam(name = "uid", value = "Uid пользователя у которого удаляется профиль") String uid,
            @RequestParam(name="sid") String sid,
			@RequestParam(name="deleted-profile") @ApiParam(name = "deleted-profile", value = "Имя удаляемого профиля") String deletedProfile,
			@RequestParam(name="new-profile") @ApiParam(name = "new-profile", value = "Имя нового активного профиля") String newProfile
    ) {
		log.info("POST profile/delete: uid={}, sid={}, deleted-profile={}, new-profile={}", uid, sid, deletedProfile, newProfile);

		if(!deltaSecurity.isShellEnabled())
			return NO_PERMISSION_RESULT;

		if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(uid,sid)))
			return new Result(1, "Недостаточно полномочий для выполнения операции");

		// The name of the profile to delete and the name of the one to make active are passed
		// together, so the service handles both in a single call.
		return profileDbService.deleteProfile(
				uid,
                sid,
						deletedProfile,
						newProfile
		);
	}

	@PutMapping
	@ApiOperation(value="Сохранение изменений в профиле указанного пользователя",
			notes="Обновление значений профиля указанного пользователя. " +
					"Если параметр uid не передается, то обновляется профиль текущего пользователя.")
	public Result updateProfile(
			@RequestBody
			@ApiParam(name = "profileDto", value = "Профиль в формате JSON")
					ProfileDto profileDto,
			@RequestParam(name="uid") @ApiParam(name = "uid", value = "Идентификатор пользователя чей профиль сохраняется")
					String uid,
            @RequestParam(name="sid") String sid
	){
		log.info("PUT profile: uid={}, sid={}",uid, sid);

		if(!deltaSecurity.isShellEnabled())
			return NO_PERMISSION_RESULT;

		if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(uid,sid)))
			return new Result(1, "Недостаточно полномочий для выполнения операции");

			// The JSON body is bound to ProfileDto by Spring and saved for the given uid/sid. The
			// service's Result is returned unchanged.
			return profileDbService.saveProfile(profileDto, uid,sid);
	}

	@PostMapping("/uisettings")
	@ApiOperation(value="Сохранение пользовательских настроек в активный профиль: фильтры, элементы таблиц",
			notes = "Сохранение параметров UI: фильтры, элементы таблиц")
	public Result saveUiSettings(
			@RequestBody
			@ApiParam(name = "profileUISettings", value = "Пользовательские настройки в формате JSON")
					ProfileUISettings profileUISettings
	){
		// The settings object bound from the JSON body is handed over unchanged. No uid/sid or
		// shell check is made in this handler.
		return  profileUiSettingsService.saveProfileUISettings(profileUISettings);
	}

	@GetMapping("/uisettings/{account}")
	@ApiOperation(value="Получение пользовательских настроек из профиля: фильтры, элементы таблиц",
			notes = "Получение всех параметров UI одного профиля: фильтры, элементы таблиц")
	Result getByAccount(
			@PathVariable
			@ApiParam(name = "account", value = "Имя профиля текущего пользователя")
			String account
	){
		// account comes from the URL path and selects whose UI settings are read. The service's
		// Result is returned directly.
		return profileUiSettingsService.readProfileUISettings(account);
	}

	@GetMapping("/uisettings/{account}/{element}")
	@ApiOperation(value = "Получение параметров UI",
	notes="Получение всех параметров одного элемента UI одного профиля: фильтры, элементы таблиц")
	Result getByAccountAndElement(
			@PathVariable
			@ApiParam(name = "account", value = "Имя профиля текущего пользователя")
					String account,
			@PathVariable String element
	){
		// Same as getByAccount, narrowed by the second path segment to a single UI element.
		return profileUiSettingsService.readProfileUISettingsElement(account, element);
	}

	@DeleteMapping("/uisettings/{account}")
	@ApiOperation(value = "Удаление параметров UI",
			notes="Удаление всех параметров UI одного профиля: фильтры, элементы таблиц")
	Result deleteByAccount(@PathVariable String account){
		// Removes the stored UI settings of the account named in the path.
		return profileUiSettingsService.deleteProfileUISettings(account);
	}

	@DeleteMapping("/uisettings/{account}/{element}")
	@ApiOperation(value = "Удаление параметров UI",
			notes="Удаление всех параметров одного элемента UI одного профиля: фильтры, элементы таблиц")
	Result deleteByAccountAndElement(@PathVariable String account, @PathVariable String element){
		// Removes the settings of one element of the account. Both values come from the path.
		return profileUiSettingsService.deleteProfileUISettingsElement(account, element);
	}

	@GetMapping("ui-element-param")
	@ApiOperation(value = "Возвращает значение настройки UI-элемента",
			notes = "Работает с активным профилем текущего пользователя")
	public Result getUiSettingsValue(@RequestParam("elementName") String elementName,
									 @RequestParam(value = "paramName", required = false) String paramName
	){
		log.info("GET profile/ui-element-param: elementName={}, paramName={}",elementName,paramName);
		// paramName is optional. When it is omitted, null is passed on and the service decides
		// what that selects.
		return profileDbService.getUiElementParamsValue(elementName,paramName);
	}

	@PostMapping("ui-element-param")
	@ApiOperation(value = "Сохраняет значение настройки UI-элемента",
			notes = "Работает с активным профилем текущего пользователя")
	public Result saveUiSettingsValue(@RequestParam("elementName") String elementName,
									  @RequestParam("paramName") String paramName,
									  @RequestBody String value
	){
		log.info("POST profile/ui-element-param: elementName={}, paramName={}, value={}",elementName,paramName, value);
		// The value is the raw request body text, not parsed JSON. It is also written to the info
		// log together with the names.
		return profileDbService.saveUiElementParamsValue(elementName,paramName, value);
	}

	@DeleteMapping("ui-element-param")
	@ApiOperation(value = "Удаляет значения настроек UI-элемента",
			notes = "Работает с активным профилем текущего пользователя")
	public Result deleteUiSettingsValue(@RequestParam("elementName") String elementName,
									  @RequestParam(value = "paramName", required = false) String paramName
	){
		log.info("DELETE profile/ui-element-param: elementName={}, paramName={}",elementName,paramName);
		// As with the read, an omitted paramName reaches the service as null.
		return profileDbService.deleteUiElementParams(elementName,paramName);
	}


  @GetMapping("db-params/default")
  @ApiOperation("Параметры по умолчанию для подключения к БД расширений.")
  public Result getDefaultDbParams(){
		log.info("Запрошены настройки соединения с БД по умолчанию ");
    // Reads through the field-injected AppSettingsService.
    return appSettingsService.getDefaultDbParams();
  }
	@GetMapping("cabinet/result")
	@ApiOperation("Итоговые параметры подключения к ЛК на основе системных и профиля")
	public Result getCabinetParamsOrCommon(){
		log.info("Запрошены Итоговые параметры подключения к ЛК на основе системных и профиля");
		try {
			// Any failure becomes a code-1 Result whose payload is the exception's message, so the
			// cause reaches the client as data.
			return profileDbService.getCabinetParamsOrOrganizationOrCommon();
		} catch (Exception e){
			log.error("Ошибка получения Итоговых параметры подключения к ЛК на основе системных, организации или профиля",e);
			return new Result(1,"Ошибка Итоговых параметров подключения к ЛК на основе системных, организации или профиля", e.getMessage());
		}
	}

	@PutMapping("/filewarehouse")
	@ApiOperation("Загрузка файла в хранилище профиля")
	public Result pushFile(@RequestParam(name="code") String code,
						   @RequestPart MultipartFile file
	){
		try{
			// The FileWarehouseDto returned by the push is not used here. Compare
			// pushFileCryptoPro, which returns its name.
			profileDbService.pushFileToCurrentUserProfile(code,file);
			return new Result(0,"Файл загружен в хранилище");
		}
		catch(Exception e){
			log.error("Ошибка загрузки файла",e);
			return new Result(1,"Ошибка загрузки файла");
		}
	}

	@GetMapping("/filewarehouse")
	@ApiOperation(value="Загрузка файла из хранилища профиля", response = ResponseEntity.class)
	public ResponseEntity<Object> pullFile(@RequestParam(name="code") String code
	){
		return profileDbService.downloadFile(code);
	}

	@GetMapping("/filewarehouse/list")
	@ApiOperation("Перечень файлов хранилища для текущего профиля")
	public Result fileList(@RequestParam(name="prefix", required = false) String prefix){
		// A missing prefix is replaced by the empty string, so the service never receives null.
		// Example: GET /filewarehouse/list with no prefix calls fileList("").
		if(prefix == null) prefix = "";

		return new Result(0,"Получен список файлов",profileDbService.fileList(prefix));
	}

	@PutMapping("/filewarehouse/cryptopro")
	@ApiOperation("Загрузка сертификата КриптоПро в хранилище профиля")
	public Result pushFileCryptoPro(@RequestParam(name="code") String code,
						   @RequestPart MultipartFile file
	){
		try {
			// Same upload path as pushFile, but the stored entry's name is returned as the Result
			// payload.
			FileWarehouseDto fw = profileDbService.pushFileToCurrentUserProfile(code, file);
			return new Result(0, "Сертификат помещен в хранилище", fw.getName());
		} catch(Exception e){
			log.error("Ошибка загрузки файла",e);
			return new Result(1,"Ошибка загрузки файла");
		}
	}

  /**
   * Шифрование пароля Jasypt
   * @return зашифрованный пароль
   */
  @PostMapping("encrypt-password")
  @ApiOperation("Шифрование пароля")
  public Result encryptPassword(
                                 @RequestParam(name = "plainPassword") String plainPassword) {
    // The plain password arrives as a request parameter and only the output of
    // JasyptEncryptor.encryptProperty is returned. The Result message is null.
    return new Result(0, null, JasyptEncryptor.encryptProperty(plainPassword));
  }

	@GetMapping("signatura-system-keys-and-certs")
	@ApiParam("Возвращает список ключей Сигнатуры из системных настроек вместе с сертификатами получателей")
	public ResponseEntity<?> getAllSignaturaSystemKeysAndCerts(
			@RequestParam(value = "pluginId", required = false) String pluginId,
			@RequestParam(value = "regNumOrg", required = false) String regNumOrg
	){
		log.info("GET profile/signatura-system-keys-and-certs: pluginId={}, regNumOrg={}", pluginId, regNumOrg);

		// Both filters are optional and reach the service as null when absent. Success is HTTP 200
		// with the service's object as body. Any exception becomes HTTP 500 with the message
		// appended.
		try{
			return ResponseEntity.ok().body(
					skziAdapterService.getSinaturaSystemKeysDtoByPluginIdAndRegNumOrgFromSettings(pluginId, regNumOrg)
			);
		} catch(Exception e){
			log.error("Ошибка при получении списка ключей Сигнатуры из системных настроек", e);
			return ResponseEntity.status(500).body("Ошибка при получении списка ключей Сигнатуры из системных настроек. " + e.getMessage());
		}
	}

	@PutMapping("cryptopro/apsig")
	@ApiOperation("Загрузка черновика подписи МЧД в профиль пользователя")
	public Result pushProfileApSig(@RequestParam(name="uid") String uid,
			@RequestParam(name="sid") String sid,
			@RequestParam(name="profile") String profile,
			@RequestPart @ApiParam(name = "file", value = "Файл подписи МЧД") MultipartFile file)
	{
		// Same uid/sid gate as the profile handlers. No shell check is made for these draft
		// uploads.
		if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(uid,sid)))
			return new Result(1, "Недостаточно полномочий для выполнения операции");

		try {
			// Any Exception from storing the signature draft is turned into a code-1 Result with a
			// fixed message.
			return profileDbService.pushApSigDraft(uid, sid, profile, file);
		} catch (Exception e) {
			log.error("Ошибка загрузки файла подписи МЧД в хранилище файлов профиля пользователя", e);
			return new Result(1,"Ошибка загрузки файла подписи МЧД в хранилище файлов профиля пользователя");
		}
	}

	@PutMapping("cryptopro/apdoc")
	@ApiOperation("Загрузка черновика МЧД в профиль пользователя")
	public Result pushProfileApDoc(@RequestParam(name="uid") String uid,
																 @RequestParam(name="sid") String sid,
																 @RequestParam(name="profile") String profile,
																 @RequestPart @ApiParam(name = "file", value = "Файл МЧД") MultipartFile file)
	{
		if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(uid,sid)))
			return new Result(1, "Недостаточно полномочий для выполнения операции");

		try {
			// Mirrors pushProfileApSig for the document file, with the same gate and the same
			// catch-all handling.
			return profileDbService.pushApDocDraft(uid, sid, profile, file);
		} catch (Exception e) {
			log.error("Ошибка загрузки файла МЧД в хранилище файлов профиля пользователя", e);
			return new Result(1,"Ошибка загрузки файла МЧД в хранилище файлов профиля пользователя");
		}
	}


	@PutMapping("cryptopro/cert")
	@ApiOperation("Загрузка черновика сертификата КриптоПро в профиль пользователя")
	public Result pushProfileCryptoproCert(@RequestParam(name="uid") String uid, @RequestParam(name="sid") String sid,
							 @RequestParam(name="profile") String profile,
							 @RequestPart @ApiParam(name = "file", value = "Файл сертификата КриптоПро") MultipartFile file)
	{
		if(!(deltaSecurity.hasAdminAIBAccess() || profileDbService.isCurrentUser(uid,sid)))
			return new Result(1, "Недостаточно полномочий для выполнения операции");

		// Only CertificateException and CertificateContentException are caught here, each giving a
		// code-1 Result that carries the exception's message. Any other exception leaves the
		// method uncaught.
		try {
			return profileDbService.pushCryptoproCertDraft(uid, sid, profile, file);
		} catch (CertificateException e) {
			log.error("Ошибка загрузки черновика сертификата КриптоПро в профиль пользователя", e);
			return new Result(1,"Ошибка загрузки черновика сертификата КриптоПро в профиль пользователя. " +  e.getMessage());
		} catch (CertificateContentException e) {
			log.error("Ошибка загрузки черновика сертификата КриптоПро в профиль пользователя. ", e);
			return new Result(1,"Ошибка загрузки черновика сертификата КриптоПро в профиль пользователя. " +  e.getMessage());
		}
	}

}
