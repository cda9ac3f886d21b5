/*
 * Resolves who the caller is and what they may do, under one of three authentication modes read
 * from DeltaSecurityConfig: OAUTH2 reads a JWT from Spring Security, MULTIUSER reads local OS
 * accounts and groups, and SINGLEUSER skips every role check. Role checks match a user's group
 * names against shell-role names or plugin role names stored in the database. The service also
 * keeps a user registry with active flags, fills the default shell-function and role-function
 * tables at startup, and builds user-and-role reports, including an XLSX export. Delta tokens are
 * stored as KeyValue rows: one parent row per token type, with child rows per token. They let
 * local anonymous callers reach services in OAUTH2 mode.
 */
package ru.ixravik.uc.uccontainer.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Netapi32Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig;
import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig.DELTA_AUTHENTICATION_TYPE;
import ru.ixravik.uc.uccontainer.model.db.KeyValue;
import ru.ixravik.uc.uccontainer.model.db.Plugin;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.security.PluginRole;
import ru.ixravik.uc.uccontainer.model.db.security.RoleFunc;
import ru.ixravik.uc.uccontainer.model.db.security.ShellFunc;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.security.DefaultRole;
import ru.ixravik.uc.uccontainer.model.dto.security.DefaultShellFunc;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaRoleObjectDto;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaShellRole;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaTokenDto;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaTokenDto.TOKEN_TYPE;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaUserDataDto;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaUserDto;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaUserRoleDataDto;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaUserRoleDataSummaryDto;
import ru.ixravik.uc.uccontainer.repo.KeyValueRepo;
import ru.ixravik.uc.uccontainer.repo.PluginRepo;
import ru.ixravik.uc.uccontainer.repo.profiledb.DeltaUsersRepository;
import ru.ixravik.uc.uccontainer.repo.security.PluginRoleRepository;
import ru.ixravik.uc.uccontainer.repo.security.RoleFuncRepository;
import ru.ixravik.uc.uccontainer.repo.security.ShellFunctionRepository;

import springfox.documentation.spring.web.paths.Paths;

@Service
public class DeltaSecurityServiceImpl implements DeltaSecurityService {
	private static final Logger log = LoggerFactory.getLogger(DeltaSecurityServiceImpl.class);
	
	private static final Integer THREE_SECONDS = 3000;
	/**
	 * Format template: the single %s receives the plugin id in the messages thrown when a plugin
	 * is missing from the registry.
	 */
	private static final String PLUGIN_NOT_FOUND = "Расширение не найдено в реестре, ID:%s";
	private static final String DELTA_ROLE_PREFIX = "DELTA.";
	/**
	 * Evaluates to "DELTA.SHELL."; in the role reports, groups with this prefix are given
	 * SHELL_OBJECT_NAME as their object.
	 */
	private static final String SHELL_ROLE_PREFIX = DELTA_ROLE_PREFIX+"SHELL.";
	private static final String SHELL_OBJECT_NAME = "ПП \"Дельта\"";
	//Поля выгрузки таблицы пользователи и роли в XLS
	private static final String SID_COLUMN = "SID/UID";
	private static final String FULL_NAME_COLUMN = "Полное имя пользователя";
	private static final String UID_COLUMN = "Учетная запись";
	private static final String ROLE_COLUMN = "Роль";
	private static final String OBJECT_COLUMN = "Объект";
	private static final String XLS_FILE_SUFFIX =".xlsx";
	private static final String XLS_FILE_PREFIX = "users_roles";
	private static final String XLS_TITLE = "Пользователи и роли"; 
	
	/**
	 * Spring Security authorities carrying this prefix are the JWT scopes; the prefix is stripped
	 * to obtain group names.
	 */
	private static final String SCOPE_PREFIX = "SCOPE_";
	private static final String JWT_USER_NAME = "user_name";
	private static final String ANONYMOUS = "anonymous";
	
	private static boolean isRoleFuncLoaded = false;
	
	//Время в минутах, в течении которого действует токен без обновления
	private static int tokenDuration = 43200;
	@Autowired private DeltaSecurityConfig securityConfig;
	@Autowired private ConfigProperties config;
	@Autowired private PluginRepo pluginRepo;
	@Autowired private ShellFunctionRepository functionRepo;
	@Autowired private RoleFuncRepository roleFuncRepo;
	@Autowired private PluginsRegister pluginsRegister;
	@Autowired private PluginRoleRepository pluginRoleRepository;
	@Autowired private LoggerAPIService loggerAPIService;
	@Autowired private DeltaUsersRepository deltaUsersRepository;
	@Autowired private KeyValueRepo keyValueRepo;
	
	/**
	 * Runs once the Spring context is ready, so the repositories are injected and usable before
	 * the function tables are synchronised.
	 */
	@EventListener(ApplicationReadyEvent.class)
	protected void init() {
		// The configured value is a number of minutes and replaces the 43200-minute default (30
		// days); a non-numeric value makes parseInt throw, so createDefaultFunctionList does not
		// run.
		tokenDuration = Integer.parseInt(config.getDeltaTokenDuration());
		createDefaultFunctionList();
	}
	
	/**
	 * Prefers the user_name claim and falls back to preferred_username; the result is null when
	 * both claims are absent.
	 */
	private String getUserNameFromJwt(Jwt jwt) {
		String result = jwt.getClaim(JWT_USER_NAME);
		if (result==null){
			result = jwt.getClaim("preferred_username");
		}
		return result;
	}
	
	/**
	 * Builds the OAuth2 identity from the current security context; the secondary id is the email
	 * claim.
	 */
	private DeltaUserDataDto getOauth2UserData() {
		// With no authentication at all, a fixed anonymous identity with no groups is returned
		// instead of throwing.
		if (SecurityContextHolder.getContext().getAuthentication() == null) {
			return new DeltaUserDataDto(ANONYMOUS, ANONYMOUS, new String[0], securityConfig.getAuthentication(), "");
		}
		// The cast throws ClassCastException when the principal is not a Jwt; checkAnonymService
		// and getGeneralToken depend on that exception to switch to their anonymous path.
		Jwt jwt = (Jwt)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		List<String> groupList = new ArrayList<>();
		log.info("Роли пользователя "+getUserNameFromJwt(jwt)+":");
		for (GrantedAuthority auth:SecurityContextHolder.getContext().getAuthentication().getAuthorities()) {
			String authority = auth.getAuthority();
			log.info(""+authority);
			// Only scope authorities become groups, with the prefix removed:
			// "SCOPE_DELTA.SHELL.ADMIN" becomes "DELTA.SHELL.ADMIN". Any other authority is only
			// logged.
			if (authority.startsWith(SCOPE_PREFIX)) {
				groupList.add(authority.substring(SCOPE_PREFIX.length()));
			}
		}
		String fullName = "";
		// String concatenation turns a missing email claim into the text "null" rather than a null
		// value.
		return new DeltaUserDataDto(getUserNameFromJwt(jwt), fullName, groupList.toArray(new String[groupList.size()]),
				securityConfig.getAuthentication(), ""+jwt.getClaim("email"));
	}
	
	/**
	 * Runs the Windows "net user <uid>" command and decodes its output as cp866; the full name is
	 * read from the second output line.
	 */
	private String getWinUserFullName(String uid) {
        Process process = null;
        try {
        	process = Runtime.getRuntime().exec(new String[] {"net", "user", uid});
        	try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), "cp866"))) {
            //Второй строкой идет имя пользователя
            //Полное имя    Пользователь 1
            String line = reader.readLine();
            line = reader.readLine();
            // The value begins at character 39 of the line, so a missing or shorter line yields an
            // empty name instead of a substring exception.
            if (line == null || line.length() < 39) {
            	return "";
            }
            line = line.substring(39);
            return line.trim();
        	}
        } catch (IOException e) {
	        // An IOException from starting or reading the process is printed and the method falls
	        // through to return an empty name.
	        e.printStackTrace();
        } finally {
        	// The child process is destroyed in every case, including after the early returns
        	// inside the try block.
        	if (process != null) {
        		process.destroy();
        	}
        }
        return "";
	}
	
	/**
	 * Collects local account data. On Windows: local groups, full name and SID. On Linux: groups
	 * from /etc/group, with the uid reused as the secondary id.
	 */
	private DeltaUserDataDto getLocalUserData(String uid) {
		DeltaUserDataDto result = null;
		if (uid == null) {
			// A null uid means the account running the JVM.
			uid = System.getProperty("user.name");
		}
		try {
		if (Platform.isWindows()) {
			Netapi32Util.Group[] groups;
			try {
			// When the group lookup fails, the user gets an empty group list but is still returned
			// with name and SID.
			groups = Netapi32Util.getUserLocalGroups(uid);
			}catch (Exception ae) {
				groups = new Netapi32Util.Group[0];
			}
			String[] groupsDto = new String[groups.length];
			int i = 0;
			for (Netapi32Util.Group group : groups) {
				groupsDto[i] = group.name;
				i ++;
			}
			String fullName = getWinUserFullName(uid);
			//Основной идентификатор пользователя в Windows - это SID
			return new DeltaUserDataDto(uid, fullName, groupsDto, securityConfig.getAuthentication(), Advapi32Util.getAccountByName(uid).sidString); 
		}else if (Platform.isLinux()) {
			//Группы пользователя определяются по файлу /etc/group
			LinuxUserInfo userInfo = new LinuxUserInfo();
			return new DeltaUserDataDto(uid, "", userInfo.getGroups(uid), securityConfig.getAuthentication(), uid);
		}
		}catch (Exception e) {
			log.error("Ошибка чтения данных о локальном пользователе: "+uid);
		}
		// Reached on other operating systems or after any error: uid, empty name, no groups, and
		// the uid as secondary id.
		return new DeltaUserDataDto(uid, "", new String[0], securityConfig.getAuthentication(), uid);
	}
	
	/**
	 * In OAUTH2 mode the uid argument is ignored and the token owner is described; every other
	 * mode reads local OS data for the given uid.
	 */
	@Override
	public DeltaUserDataDto getUserData(String uid) {
		if (securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.OAUTH2) {
			return getOauth2UserData();
		}
		return getLocalUserData(uid);
	}
	
	/**
	 * In-memory index of /etc/group built once in the constructor: group name to member set, plus
	 * the set of all member names seen.
	 */
	class LinuxUserInfo {
		private String groupsFilePath = "/etc/group";
		private Map<String, Set<String>> group2users;
		private Set<String> userSet = new HashSet<>();
		
		/**
		 * Each line is split on ':'; the fourth field is the comma-separated member list, e.g.
		 * "wheel:x:10:ann,bob" maps wheel to {ann, bob}. A malformed line is skipped silently.
		 * Users appear here only when they are listed as members, not through a primary group id.
		 */
		public LinuxUserInfo() throws FileNotFoundException, IOException {
			super();
			group2users = new HashMap<String, Set<String>>();
			FileReader fileReader = new FileReader(groupsFilePath);
			BufferedReader groupsReader = new BufferedReader(fileReader);
			while (groupsReader.ready()) {
				try {
				//group_0:x:12345:jim,john,jeff
				String line = groupsReader.readLine();
				String[] tokens = line.split(":");
				String groupName = tokens[0];
				Set<String> users = group2users.get(groupName);
				if (users==null) {
					users = new HashSet<String>();
					group2users.put(groupName, users);
				}else {
					userSet.addAll(users);
				}
				// Lines with only three fields, such as "nogroup:x:65534", register the group with
				// an empty member set.
				if (tokens.length>3) {
					for (String uStr:tokens[3].split(",")) {
						users.add(uStr);
						userSet.add(uStr);
					}
				}
				}catch (Exception groupE) {
				}
			}
			groupsReader.close();
			fileReader.close();
		}
		
		/**
		 * Unknown groups give false rather than an exception.
		 */
		public boolean belongs2group(String user, String group) {
			Set<String> groupRef = group2users.get(group);
			if (groupRef==null) {
				return false;
			}
			return groupRef.contains(user);
		}
		
		/**
		 * Scans every group, so the cost grows with the number of groups; the order of the result
		 * follows HashMap iteration.
		 */
		public String[] getGroups(String user) {
			List<String> groupList = new ArrayList<>();
			group2users.forEach((group, groupRef) -> {if (groupRef.contains(user)) groupList.add(group);});
			return groupList.toArray(new String[groupList.size()]);
		}
		
		public String[] getUsers() {
			//Логины запоминаются во время разбора списка групп
			String[] result = new String[userSet.size()];
			return userSet.toArray(result);
		}
	}
	
	
	
	@Override
	public String getCurrentUID() {
		//В случае, если в системе не включен модуль безопасности, то определяем пользователя системы
		if (securityConfig != null && SecurityContextHolder.getContext().getAuthentication() != null 
				&& SecurityContextHolder.getContext().getAuthentication().isAuthenticated()
				&& securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.OAUTH2) {
			Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			if (principal != null && principal instanceof Jwt) {
				Jwt jwt = (Jwt)principal; 
				return getUserNameFromJwt(jwt);
			}else {
				// Authenticated in OAUTH2 mode but without a JWT principal: the call is logged and
				// answered with the process account.
				log.warn("Запрос к сервису оболочки под системной УЗ: {}", System.getProperty("user.name"));
			}
		}
		return System.getProperty("user.name");
	}

	
	@Override
	public boolean isSystemUserInOauth2() {
		if (securityConfig!=null && securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.OAUTH2) {
			if (SecurityContextHolder.getContext()==null || SecurityContextHolder.getContext().getAuthentication() == null) {
				return true;
			}
			Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			if (principal != null && principal instanceof Jwt) {
			}else {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String getCurrentSID() {
		//В случае, если в системе не включен модуль безопасности, то определяем пользователя системы
		if (securityConfig != null && SecurityContextHolder.getContext().getAuthentication() != null 
				&& SecurityContextHolder.getContext().getAuthentication().isAuthenticated()
				&& securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.OAUTH2) {
			Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			if (principal != null && principal instanceof Jwt) {
				Jwt jwt = (Jwt)principal; 
				return jwt.getClaim("email");
			}else {
				log.warn("Запрос к сервису оболочки под системной УЗ: {}", System.getProperty("user.name"));
			}
		}
		 return System.getProperty("user.name");
	}

	@Override
	public void createPluginRoles(String pluginId, String[] roles) {
		// Each role goes through createPluginRole, so a role already stored for the plugin is not
		// inserted again.
		for (String role:roles) {
			createPluginRole(pluginId, role);
		}
	}

	/**
	 * Role names are returned in the order the repository query yields them.
	 */
	@Override
	public String[] getPluginRoles(String pluginId) {
		List<PluginRole> roles = pluginRoleRepository.getPluginRoles(pluginId);
		String[] result = new String[roles.size()];
		int i = 0;
		for (PluginRole pr:roles) {
			result[i] = pr.getRole();
			i++;
		}
		return result;
	}

	@Override
	public void updatePluginRoles(String pluginId, String[] roles) {
		// Existing roles are deleted before the plugin lookup, so an unknown plugin id leaves the
		// plugin with no roles before the exception is thrown.
		pluginRoleRepository.deletePluginRoles(pluginId);
		Plugin plugin = pluginRepo.findByPluginId(pluginId.toString());
		if (plugin == null) {
			throw new NullPointerException(String.format(PLUGIN_NOT_FOUND, 
					pluginId.toString()));
		}
		// After the direct inserts, createPluginRoles runs on the same list; it calls
		// getPluginRole before each insert.
		for (String role:roles) {
			createPluginRole(plugin, pluginId, role);
		}
		createPluginRoles(pluginId, roles);
	}

	@Override
	public void deleteAllPluginRoles(String pluginId) {
		pluginRoleRepository.deletePluginRoles(pluginId);
	}

	/**
	 * Returns the id of the existing row for (pluginId, role), or inserts one. An unknown plugin
	 * throws NullPointerException with PLUGIN_NOT_FOUND even if the role exists.
	 */
	@Override
	public Long createPluginRole(String pluginId, String role) {
		Optional<PluginRole> existsRole = pluginRoleRepository.getPluginRole(pluginId, role);
		Plugin plugin = pluginRepo.findByPluginId(pluginId);
		if (plugin == null) {
			throw new NullPointerException(String.format(PLUGIN_NOT_FOUND, 
					pluginId.toString()));
		}
		if (existsRole.isEmpty()) {
			return createPluginRole(plugin, pluginId, role);
		}
		return existsRole.get().getId();
	}
	
	/**
	 * The id is read after save, so it relies on the repository filling the generated id into the
	 * same entity instance.
	 */
	private Long createPluginRole(Plugin plugin, String pluginId, String role) {
		PluginRole pluginRole = new PluginRole();
		pluginRole.setPlugin(plugin);
		pluginRole.setRole(role);
		pluginRoleRepository.save(pluginRole);
		return pluginRole.getId();
	}
	
	@Override
	public void deletePluginRole(String pluginId, String role) {
		pluginRoleRepository.deletePluginRole(pluginId, role);
	}

	@Override
	public void deletePluginRole(Long id) {
		pluginRoleRepository.deleteById(id);
	}

	/**
	 * Access is granted when the plugin is not in the register or its role mode is null or false.
	 * Otherwise the user must hold exactly one of the plugin's stored roles.
	 */
	@Override
	public boolean isPluginEnabled(String uid, String pluginId) {
		//В однопользовательском режиме разрешаем запуск всех плагинов
		if (securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.SINGLEUSER) {
			return true;
		}
		ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin plugin = pluginsRegister.findById(pluginId);
		if (plugin == null) {
			return true;
		}else if (plugin.getRoleMode()==null || !plugin.getRoleMode()) { //Если плагин задан в реестре и при этом в нем отключена проверка прав
			return true;
		}
		String[] roles = getPluginRoles(pluginId);
		log.info("Проверка прав пользователя "+uid + " на расширение " + pluginId);
		return isAllowUser(uid, roles);
	}
	
	/**
	 * Role names are the toString values of DeltaShellRole, in enum declaration order.
	 */
	@Override
	public String[] getShellRoles() {
		String[] result = new String[DeltaShellRole.values().length];
		int i=0;
		for (DeltaShellRole role:DeltaShellRole.values()) {
			result[i++] = role.toString();
		}
		return result;
	}

	@Override
	public boolean isShellEnabled(String uid) {
		//В однопользовательском режиме проверка прав не выполняется
		if (securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.SINGLEUSER) {
			return true;
		}
		return isAllowUser(uid, getShellRoles());
	}

	/**
	 * Counts how many of the given roles appear among the user's groups and allows only when the
	 * count is exactly 1. Groups {DELTA.SHELL.ADMIN, DELTA.SHELL.AIB} checked against both roles
	 * give 2, so access is refused; no match gives 0, also refused.
	 */
	private boolean isAllowUser(String uid, String[] roles) {
		DeltaUserDataDto userData = getUserData(uid);
		List<String> groups = Arrays.asList(userData.getGroups());
		int allowCount = 0;
		for (String role:roles) {
			if (groups.contains(role)) {
				allowCount ++;
			}
		}
		if (allowCount!=1) {
			log.info("Для пользователя "+uid+" назначено " + allowCount + " ролей");
			log.info("Группы: " + groups);
			log.info("Роли: " + Arrays.asList(roles));
		}
		return allowCount==1;
	}
	
	/**
	 * Single-role check: plain membership test, with no exactly-one rule.
	 */
	private boolean isAllowUser(String uid, String role) {
		DeltaUserDataDto userData = getUserData(uid);
		List<String> groups = Arrays.asList(userData.getGroups());
		return groups.contains(role);
	}
	
	/**
	 * Any-of check: true as soon as one role matches; an empty roles array gives false.
	 */
	private boolean isAllowUserRole(String uid, String ... roles) {
		DeltaUserDataDto userData = getUserData(uid);
		List<String> groups = Arrays.asList(userData.getGroups());
		for (String role:roles) {
			if (groups.contains(role)) {
				return true;
			}
		}
		return false;
	}

	
	@Override
	public boolean isPluginEnabled(String pluginId) {
		return isPluginEnabled(this.getCurrentUID(), pluginId);
	}

	@Override
	public boolean isShellEnabled() {
		return isShellEnabled(this.getCurrentUID());
	}

	@Override
	public boolean isRoleModelCorrect() {
		return isRoleModelCorrect(this.getCurrentUID());
	}
	
	/**
	 * A user holding two or more shell roles fails the check. The counter returns false on the
	 * second match, so {ADMIN, AIB} gives false, while one shell role or none gives true.
	 */
	@Override
	public boolean isRoleModelCorrect(String uid) {
		if (securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.SINGLEUSER) {
			return true;
		}
		DeltaUserDataDto userData = getUserData(uid);
		int deltaGroupCount = 0;
		for (DeltaShellRole role:DeltaShellRole.values()) {
			for (String group:userData.getGroups()) {
				if (role.toString().equals(group)) {
					if (deltaGroupCount==1) {
						return false;
					}
					deltaGroupCount++;
				}
			}
		}
		return true;
	}

	/**
	 * Unlike isShellEnabled, this has no exactly-one rule: holding the role is enough, whatever
	 * other roles the user has.
	 */
	@Override
	public boolean hasRole(String uid, String role) {
		//В однопользовательском режиме проверка прав не выполняется
		if (securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.SINGLEUSER) {
			return true;
		}
		return isAllowUser(uid, role);
	}
	
	@Override
	public boolean hasRoles(String uid, String ... roles) {
		//В однопользовательском режиме проверка прав не выполняется
		if (securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.SINGLEUSER) {
			return true;
		}
		return isAllowUserRole(uid, roles);
	}

	@Override
	public boolean hasRole(String role) {
		return hasRole(this.getCurrentUID(), role);
	}

	/**
	 * Grants access to ADMIN or ROOT holders, in any combination.
	 */
	@Override
	public boolean hasAdminAccess() {
		return hasRoles(getCurrentUID(), DeltaShellRole.DELTA_SHELL_ADMIN.toString(), DeltaShellRole.DELTA_SHELL_ROOT.toString());
	}

	@Override
	public boolean hasAdminAIBAccess() {
		return hasRoles(getCurrentUID(), DeltaShellRole.DELTA_SHELL_ADMIN.toString(), DeltaShellRole.DELTA_SHELL_AIB.toString()
				, DeltaShellRole.DELTA_SHELL_ROOT.toString());
	}


	@Override
	public boolean hasAIBAccess() {
		return hasRoles(getCurrentUID(), DeltaShellRole.DELTA_SHELL_AIB.toString(), DeltaShellRole.DELTA_SHELL_ROOT.toString());
	}

	/**
	 * Shared Result instances are returned by every check* method, so a caller that changes one
	 * changes what later calls return.
	 */
	Result accessDenied = new Result(1, "Недостаточно полномочий для выполнения операции");
	Result accessSuccess = new Result(0, "Успешно");

	
	@Override
	public Result checkAdminAccess() {
		if (hasAdminAccess()) {
			return accessSuccess;
		}
		return accessDenied;
	}
	
	@Override
	public Result checkAdminAIBAccess() {
		if (hasAdminAIBAccess()) {
			return accessSuccess;
		}
		return accessDenied;
	}
	
	@Override
	public Result checkOperatorAccess() {
		return hasOperatorRootAccess() ? accessSuccess : accessDenied;
	}
	
	/**
	 * Grants access when the current user holds OPERATOR or ROOT.
	 */
	private boolean hasOperatorRootAccess() {
		return 	hasRoles(getCurrentUID(), DeltaShellRole.DELTA_SHELL_OPERATOR.toString(), DeltaShellRole.DELTA_SHELL_ROOT.toString());
	}
	
	@Override
	public boolean hasRootAccess() {
		return hasRole(getCurrentUID(), DeltaShellRole.DELTA_SHELL_ROOT.toString());
	}

	@Override
	public void addFunction(String role, String function) {
	}
	
	@Override
	public void deleteFunction(String role, String function) {
	}
	
	/**
	 * Synchronises shell functions with the DefaultShellFunc definitions in three passes: load the
	 * existing rows by name, insert missing ones, then link parents. Finally it makes each role's
	 * function set in the database match defaultAccessMatrix, adding missing links and deleting
	 * extras.
	 */
	@Override
	public void createDefaultFunctionList() {
		//Создаем функции по умолчанию при старте сервиса и проверяем, что связка функций с ролями актуальна
		Map<DefaultShellFunc.Names, ShellFunc> defaultFunctionMap = new HashMap<DefaultShellFunc.Names, ShellFunc>();
		
		//Проинициализировали в мапу из БД то что уже существует
		functionRepo.findAll().forEach(c -> {
			// Rows whose names are not in DefaultShellFunc.Names are left out of the map and are
			// not touched by the later passes.
			DefaultShellFunc.Names n1 = DefaultShellFunc.findByName(c.getName());
			if (n1 != null) {
				defaultFunctionMap.put(n1, c);
			}
		});
		
		//Дополняем или создаем заново структуру функций
		for (DefaultShellFunc.Names n:DefaultShellFunc.Names.values()) {
			ShellFunc sf = defaultFunctionMap.get(n);
				if (sf == null) {
					// A null id lets the repository assign one on save; the saved instance goes
					// into the map so the parent pass and the role pass can refer to it.
					sf = new ShellFunc(null, n.toString(), n.getDesc(), null);
					functionRepo.save(sf);
					//Появился элемент можно класть в мапу
					defaultFunctionMap.put(n, sf);
				}
		}
		
		//Устанавливаем родителей функций
		defaultFunctionMap.forEach((n1,sf1)-> 
		{
			if (n1.getParent()!=null) { 
				// The parent code from the enum is compared with the stored parent's id. The row
				// is updated only when there is no parent yet or the two differ, so an unchanged
				// tree causes no writes.
				if (sf1.getParent()==null || !n1.getParent().equals(sf1.getParent().getId())) {
					//Нашли ключ - родитель, получаем значение функции по ключу из списка из мапы
					DefaultShellFunc.Names parentName = DefaultShellFunc.findByCode(n1.getParent());
					ShellFunc parentFunc = defaultFunctionMap.get(parentName);
					//устанавливаем родителя функции
					sf1.setParent(parentFunc);
					//Сохраняем 
					functionRepo.save(sf1);
				}
			}
		});
		
		// One list is reused across roles and cleared per role, so deleteRedundantFunc receives
		// only the current role's function names.
		List<String> actualNames = new ArrayList<String>();
		//Разворачиваем структуру функций у ролей
		DefaultShellFunc.defaultAccessMatrix.keySet().forEach(r -> 
		{
			DefaultShellFunc.Names[] funcNames = DefaultShellFunc.defaultAccessMatrix.get(r);
			actualNames.clear();
			for (DefaultShellFunc.Names shellFuncName:funcNames) {
				ShellFunc sf1 = defaultFunctionMap.get(shellFuncName);
				actualNames.add(shellFuncName.toString());
				//Ищем связку роли и функции
				Optional<RoleFunc> rfOpt = roleFuncRepo.findByFunc(sf1, r.getId());
				//Если связки нет, создаем новую
				if (rfOpt.isEmpty()) {
					// The link stores the role's numeric id and the function entity; the role
					// itself is not an entity here.
					RoleFunc rf = new RoleFunc(null, r.getId(), sf1);
					roleFuncRepo.save(rf);
				}
			}
			//Удаляем функции роли, которых нет в матрице доступа
			roleFuncRepo.deleteRedundantFunc(r.getId(), actualNames);
		});
	}
		
	/**
	 * Linear search by enum string value; returns null for unknown names.
	 */
	private DeltaShellRole getShellRoleByName(String shellRoleName){
		for (DeltaShellRole role:DeltaShellRole.values()) {
			if (role.toString().equals(shellRoleName)) {
				return role;
			}
		}
		return null;
	}
	
	/**
	 * Unknown role names return an empty array rather than failing; known roles list their
	 * function names in repository order.
	 */
	@Override
	public String[] getShellFunctions(String roleName) {
		DeltaShellRole role = getShellRoleByName(roleName);
		if (role!=null) {
			List<RoleFunc> roleFunc = roleFuncRepo.getRoleFunctionList(role.getId());
			String[] result = new String[roleFunc.size()];
			for (int i = 0; i < roleFunc.size(); i++) {
				result[i] = roleFunc.get(i).getFunc().getName();
			}
			return result;
		}
		return new String[0];
	}
	
	/**
	 * Compares case-insensitively, so a group such as "Delta.Reports.User" counts as a Delta role.
	 */
	private boolean isDeltaUser(DeltaUserDataDto data) {
		String[] groups = data.getGroups();
		for (String g:groups) {
			if (g.toUpperCase().startsWith(DELTA_ROLE_PREFIX)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Lists local accounts that hold at least one DELTA.* group. Windows enumerates all accounts
	 * through Netapi32; Linux uses only the member names found in /etc/group.
	 */
	private DeltaUserDataDto[] getLocalDeltaUsers() {
		List<DeltaUserDataDto> result = new ArrayList<>();
		if (Platform.isWindows()) {
			// Each account costs a full getLocalUserData call, including one "net user" process
			// for the full name.
			Netapi32Util.User[] users = Netapi32Util.getUsers();
			for (Netapi32Util.User u:users) {
				DeltaUserDataDto data = getLocalUserData(u.name);
				String[] groups = data.getGroups();
				if (isDeltaUser(data)) {
					result.add(data);
				}
			}
		}else if (Platform.isLinux()) {
			try {
				LinuxUserInfo linuxInfo = new LinuxUserInfo();
				String[] users = linuxInfo.getUsers();
				for (String u:users) {
					DeltaUserDataDto data = getLocalUserData(u);
					String[] groups = data.getGroups();
					if (isDeltaUser(data)) {
						result.add(data);
					}
				}
			}catch (IOException e) {
				log.error("Ошибка получения списка локальных пользователей", e);
			}
		}
		return result.toArray(new DeltaUserDataDto[result.size()]);
	}
	
	/**
	 * Only MULTIUSER mode can enumerate users; OAUTH2 and SINGLEUSER return an empty array.
	 */
	@Override
	public DeltaUserDataDto[] getUserList() {
		if (securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.MULTIUSER){
			return getLocalDeltaUsers();
		}
		//В остальных режимах список пользователей пустой
		return new DeltaUserDataDto[0];
	}

	/**
	 * Callers without an ADMIN, AIB or ROOT role, and any mode other than OAUTH2 or MULTIUSER, get
	 * a single-element list with the current user, who is registered in the database if absent.
	 * Otherwise null selects all users, true only active users and false only inactive ones; each
	 * query excludes the technical user.
	 */
	@Override
	public List<DeltaUserDto> getUserListForAdmin(Boolean active){
		if(!hasRole(DeltaShellRole.DELTA_SHELL_ADMIN.toString())&&!hasRole(DeltaShellRole.DELTA_SHELL_AIB.toString())&&!hasRole(DeltaShellRole.DELTA_SHELL_ROOT.toString())){
			//Без административных ролей возвращаем только текущего пользователя
			DeltaUserDto userDataDto = getDeltaUserDataDtoForCurrentUser();
			return Collections.singletonList(userDataDto);
		}
		if(!(securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.OAUTH2 || securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.MULTIUSER)){
			DeltaUserDto userDataDto = getDeltaUserDataDtoForCurrentUser();
			return Collections.singletonList(userDataDto);
		}

			List<DeltaUserDto> allUsersDto = new ArrayList<>();
			Iterable<DeltaUsers> allDeltaUsers;

			if (active == null) {
				allDeltaUsers = deltaUsersRepository.findAllOrderByUidAscExcludeTechUser();
			} else if (active) {
				allDeltaUsers = deltaUsersRepository.findAllActiveOrderByUidAscExcludeTechUser();
			} else {
				allDeltaUsers = deltaUsersRepository.findAllNotActiveOrderByUidAscExcludeTechUser();
			}

			for (DeltaUsers user : allDeltaUsers) {
				DeltaUserDto dto = userToDtoConverter(user);
				allUsersDto.add(dto);
			}

			return allUsersDto;
	}
	
	private DeltaUserDto getDeltaUserDataDtoForCurrentUser() {
		DeltaUsers deltaUser = getCurrentDeltaUserWCreate();
		return userToDtoConverter(deltaUser);
	}
	
	/**
	 * Active is true only when the stored flag equals 1; a null flag counts as inactive.
	 */
	private DeltaUserDto userToDtoConverter(DeltaUsers user) {
		DeltaUserDto dto = new DeltaUserDto();
		dto.setUid(user.getUid());
		dto.setSid(user.getSid());
		boolean active = user!=null && user.getActive()!=null && user.getActive() == 1;
		dto.setActive(active);
		return dto;	
	}
	
	/**
	 * Only ADMIN or ROOT may unblock users, and only in OAUTH2 or MULTIUSER mode. The user is
	 * found by the (uid, sid) pair and their active flag is set to 1.
	 */
	@Override
	@Transactional
	public Result activateUser(@NonNull String uid, @NonNull String sid) {
		if (!(hasRole(DeltaShellRole.DELTA_SHELL_ADMIN.toString())||hasRole(DeltaShellRole.DELTA_SHELL_ROOT.toString()))) {
			return new Result(1, "Функция разблокировки пользователей доступна только Администратору.");
		}
		if (!(securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.OAUTH2 || securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.MULTIUSER)) {
			return new Result(1, "Функция разблокировки пользователей не доступна в однопользовательском режиме");
		}
		Optional<DeltaUsers> opt = deltaUsersRepository.getDeltaUser(uid,sid);
		if (opt.isPresent()) {
			DeltaUsers user = opt.get(); 
			user.setActive(1);
			user = deltaUsersRepository.save(user);
			return new Result(0, "Пользователь успешно разблокирован.", userToDtoConverter(user));
		}else {
			return new Result(1, "Пользователь не нейден uid="+uid+" sid="+sid);
		}
	}

	/**
	 * Mirror of activateUser: the same role and mode checks, and the active flag is set to 0.
	 */
	@Override
	@Transactional
	public Result deactivateUser(@NonNull String uid, @NonNull String sid) {
		if (!(hasRole(DeltaShellRole.DELTA_SHELL_ADMIN.toString())||hasRole(DeltaShellRole.DELTA_SHELL_ROOT.toString()))) {
			return new Result(1, "Функция блокировки пользователей доступна только Администратору.");
		}
		if (!(securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.OAUTH2 || securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.MULTIUSER)) {
			return new Result(1, "Функция блокировки пользователей не доступна в однопользовательском режиме");
		}
		Optional<DeltaUsers> opt = deltaUsersRepository.getDeltaUser(uid,sid);
		if (opt.isPresent()) {
			DeltaUsers user = opt.get(); 
			user.setActive(0);
			user = deltaUsersRepository.save(user);
			return new Result(0, "Пользователь успешно заблокирован.", userToDtoConverter(user));
		}else {
			return new Result(1, "Пользователь не нейден uid="+uid+" sid="+sid);
		}
	}
	
	/**
	 * Looks up the (uid, sid) pair and inserts a new DeltaUsers row when none exists, so the
	 * current user always has a registry entry after this call.
	 */
	private DeltaUsers getDeltaUserWCreate(@NonNull String uid, @NonNull String sid) {
		Optional<DeltaUsers> deltaUserOpt = deltaUsersRepository.getDeltaUser(uid, sid);
		if (deltaUserOpt.isEmpty()) {
			DeltaUsers user = new DeltaUsers(uid,sid);
			user = deltaUsersRepository.save(user);
			return user;
		}
		return deltaUserOpt.get();
	}

	private DeltaUsers getCurrentDeltaUserWCreate() {
		String uid = getCurrentUID();//Пока это uid/upn
		String sid = getSecondaryUserId();
		return getDeltaUserWCreate(uid, sid);
	}

	/**
	 * Outside OAUTH2 this is the current uid. In OAUTH2 with a JWT it is the email claim, or uid +
	 * "-" + issuer when there is no email: user "ivan" from issuer "idp" gives "ivan-idp".
	 */
	@Override
	public String getSecondaryUserId() {
		String uid = getCurrentUID();
		String result = uid;
		switch(securityConfig.getAuthentication()) {
		case OAUTH2:
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			if(auth != null) {
				Object jwtPrincipal = auth.getPrincipal();
				if (jwtPrincipal instanceof Jwt) {
					Jwt jwt = (Jwt)jwtPrincipal; 
					result = jwt.getClaimAsString("email");
					if(result == null) {
						result = uid+"-"+jwt.getClaimAsString("iss");
					}
				}
			}
		// The OAUTH2 case falls through to an empty default, so the switch never changes result
		// after the case body.
		default:
		}
		return result;
	}
		
	/*
	 * Списки пользователей и ролей с местом действия
	 */
	@Override
	public DeltaUserRoleDataDto[] getUserRoleList() {
		// Single-element arrays are used because the forEach lambda below may only capture
		// effectively final variables but must write these values.
		String[] objectName = new String[] {""};
		String[] groupName  = new String[] {""};
		List<DeltaUserRoleDataDto> result = new ArrayList<DeltaUserRoleDataDto>();		
		DeltaUserDataDto[] userDataDto = getUserList();
		for (DeltaUserDataDto user:userDataDto) {
			for (String group:user.getGroups()) {
				groupName[0] = group.toUpperCase();
				// Only groups with the DELTA. prefix, compared in upper case, produce report rows;
				// every such group of a user gives one row.
				if (groupName[0].startsWith(DELTA_ROLE_PREFIX)) {
					objectName[0] = "";
					if (group.toUpperCase().startsWith(SHELL_ROLE_PREFIX)) {
						objectName[0] = SHELL_OBJECT_NAME;
					} else {
						// Every plugin role is scanned for each group; when several match, the
						// last one in iteration order sets the object name.
						pluginRoleRepository.findAll().forEach(pluginRole -> {
							if (pluginRole.getRole().toUpperCase().equals(groupName[0])) {
								objectName[0] = pluginRole.getPlugin().getPluginNameRus();
							}
						});
					}
					//Если роль не относится к плагинам, определяем объект по части строки между первой и последней точкой
					if (objectName[0].equals("")) {
						// Takes the text between the first and last dot: "DELTA.REPORTS.USER"
						// gives "REPORTS". With a single dot, as in "DELTA.X", the start index 6
						// exceeds lastIndexOf 5, so Math.max makes the range 6..6 and the name
						// empty instead of throwing.
						objectName[0] = groupName[0].substring(groupName[0].indexOf(".")+1, Math.max(groupName[0].indexOf(".")+1, groupName[0].lastIndexOf(".")));
					}
					String roleName = DefaultRole.translateRole(groupName[0]);
					result.add(new DeltaUserRoleDataDto(user.getSid(), user.getFullName(), user.getUid(), roleName, objectName[0]));
				}
			}
		}
		return result.toArray(new DeltaUserRoleDataDto[result.size()]);
	}

	@Override
	public DeltaUserRoleDataSummaryDto[] getUserRoleSummaryList() {
		String[] objectSumName = new String[] {""};
		String[] groupSumName  = new String[] {""};
		List<DeltaUserRoleDataSummaryDto> result = new ArrayList<DeltaUserRoleDataSummaryDto>();
		List<DeltaRoleObjectDto> roles = new ArrayList<>();
		DeltaUserDataDto[] userDataDto = getUserList();
		for (DeltaUserDataDto user:userDataDto) {
			// The list is reused across users; toArray copies it into each summary before the next
			// user clears it.
			roles.clear();
			for (String group:user.getGroups()) {
				groupSumName[0] = group.toUpperCase();
				if (groupSumName[0].startsWith(DELTA_ROLE_PREFIX)) {
					objectSumName[0] = "";
					if (group.toUpperCase().startsWith(SHELL_ROLE_PREFIX)) {
						objectSumName[0] = SHELL_OBJECT_NAME;
					} else {
						pluginRoleRepository.findAll().forEach(pluginRole -> {
							if (pluginRole.getRole().toUpperCase().equals(groupSumName[0])) {
								objectSumName[0] = pluginRole.getPlugin().getPluginNameRus();
							}
						});
					}
					if (objectSumName[0].equals("")) {
						objectSumName[0] = groupSumName[0].substring(groupSumName[0].indexOf(".")+1, Math.max(groupSumName[0].indexOf(".")+1, groupSumName[0].lastIndexOf(".")));
					}
					String roleName = DefaultRole.translateRole(groupSumName[0]);
					roles.add(new DeltaRoleObjectDto(roleName, objectSumName[0]));
				}
			}
			if (isDeltaUser(user))
				result.add(new DeltaUserRoleDataSummaryDto(user.getSid(), user.getFullName(), user.getUid(), roles.toArray(new DeltaRoleObjectDto[roles.size()])));
		}
		return result.toArray(new DeltaUserRoleDataSummaryDto[result.size()]);
	}
	
	/**
	 * Writes the getUserRoleList rows to an XLSX sheet under a styled header and returns the
	 * temporary file, or null if writing fails. The caller owns the file afterwards.
	 */
	@Override
	public File getUserRoleListXLS() {
		Workbook wb = new XSSFWorkbook();
		Sheet sh = wb.createSheet(XLS_TITLE);
		//Настройка заголовка таблицы
		sh.setColumnWidth(0,8000);
		sh.setColumnWidth(1,6000);
		sh.setColumnWidth(2,6000);
		sh.setColumnWidth(3,6000);
		sh.setColumnWidth(4,6000);
		
		Row header = sh.createRow(0);
		CellStyle headerStyle = wb.createCellStyle();
		headerStyle.setFillForegroundColor(IndexedColors.LIGHT_BLUE.getIndex());
		headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		XSSFFont font = ((XSSFWorkbook) wb).createFont();
		font.setFontName("Arial");
		font.setFontHeightInPoints((short)12);
		font.setBold(false);
		font.setColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
		headerStyle.setFont(font);
		Cell headerCell = header.createCell(0);
		headerCell.setCellValue(SID_COLUMN);
		headerCell.setCellStyle(headerStyle);
		headerCell = header.createCell(1);
		headerCell.setCellValue(FULL_NAME_COLUMN);
		headerCell.setCellStyle(headerStyle);
		headerCell = header.createCell(2);
		headerCell.setCellValue(UID_COLUMN);
		headerCell.setCellStyle(headerStyle);
		headerCell = header.createCell(3);
		headerCell.setCellValue(ROLE_COLUMN);
		headerCell.setCellStyle(headerStyle);
		headerCell = header.createCell(4);
		headerCell.setCellValue(OBJECT_COLUMN);
		headerCell.setCellStyle(headerStyle);
		//Выгружаем данные
		DeltaUserRoleDataDto[] list = getUserRoleList();
		// Row 0 holds the header, so data starts at row 1 in the same column order as the header.
		int rowNum = 1;
		for (DeltaUserRoleDataDto dto:list) {
			Row row = sh.createRow(rowNum);
			Cell cell = row.createCell(0);
			cell.setCellValue(dto.getSid());
			cell = row.createCell(1);
			cell.setCellValue(dto.getFullName());
			cell = row.createCell(2);
			cell.setCellValue(dto.getUid());
			cell = row.createCell(3);
			cell.setCellValue(dto.getRole());
			cell = row.createCell(4);
			cell.setCellValue(dto.getObj());
			rowNum++;
		}
		try {
			// The millisecond timestamp in the prefix keeps files from repeated exports apart, and
			// createTempFile adds its own unique part as well.
			File file = File.createTempFile(XLS_FILE_PREFIX+(new Date()).getTime(), XLS_FILE_SUFFIX);
			try (FileOutputStream outputStream = new FileOutputStream(file)) {
				wb.write(outputStream);
			}
			wb.close();
			return file;
		}catch (IOException e) {
			log.error("Ошибка выгрузки в XLS-файл", e);
		}
		return null;
	}

	/**
	 * An explicit OAuth2 URL wins. Otherwise the base is built from the JWK URL: scheme, host, an
	 * explicit port (or the scheme's default, 443 for https when none is given), then the path's
	 * first segment as springfox Paths.firstPathSegment returns it. An empty string means neither
	 * setting is usable.
	 */
	@Override
	public String getOauth2Url() {
		if (config.getOauth2Url()!=null) {
			return config.getOauth2Url();
		}else if (config.getJWK_URL() != null) {
			try {
				URL url = new URL(config.getJWK_URL());
				StringBuilder sb = new StringBuilder();
				sb.append(url.getProtocol()).append("://");
				sb.append(url.getHost()).append(":");
				sb.append(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
				sb.append(Paths.firstPathSegment(url.getPath()));
				return sb.toString();
			}catch (MalformedURLException e) {
				log.error("Некорректный адрес службы криптографических ключей", e);
			}
		}
		return "";
	}
	
	/*
	 * Хранение токена в БД: тип токена хранится родительской записью,
	 * сами токены - дочерними записями с датой действия
	 */

	private KeyValue storeToken(DeltaTokenDto deltaToken) {
		// The parent row is keyed by the token's store-type string and is created on first use;
		// its generated id links all tokens of that type.
		List<KeyValue> types = keyValueRepo.selectByKeys(deltaToken.buildTokenStoreType());
		KeyValue typeDao = null;
		if (types.isEmpty()) {
			typeDao = new KeyValue();
			typeDao.setKey(deltaToken.buildTokenStoreType());
			keyValueRepo.save(typeDao);
		} else {
			typeDao = types.get(0);
		}
		// Tokens of other types accumulate under their parent; for an INITIAL token the parent's
		// existing children are deleted first, before the new child is saved.
		if (deltaToken.getType() == TOKEN_TYPE.INITIAL) {
			//Производим очистку старых токенов
			keyValueRepo.deleteChilds(typeDao.getId());
		}
		KeyValue keyValue = new KeyValue();
		keyValue.setKey(deltaToken.getGuid());
		keyValue.setParentId(typeDao.getId());
		// Tokens without a validity are stored without a date, and validateDeltaToken checks no
		// expiry for the INITIAL type.
		if (deltaToken.getValidity()!=null) {
			keyValue.setDateVal(deltaToken.getValidity());
		}
		keyValueRepo.save(keyValue);
		return keyValue;
	}
	
	@Override
	public DeltaTokenDto getInitialToken(String pluginName) {
		DeltaTokenDto deltaToken = DeltaTokenDto.createInitialToken(pluginName);
		keyValueRepo.selectByKeys(deltaToken.buildTokenStoreType());
		storeToken(deltaToken);
		return deltaToken;
	}

	/**
	 * Rebuilds a token from storage by GUID: the first matching row gives the GUID and validity,
	 * and its parent row's key gives the type and component. Returns null when the GUID is
	 * unknown.
	 */
	public DeltaTokenDto restoreToken(String guid) {
		KeyValue node = new KeyValue();
		List<KeyValue> tokens = keyValueRepo.selectByKeys(guid);
		if (tokens.isEmpty()) {
			return null;
		}
		KeyValue token = tokens.get(0);
		DeltaTokenDto result = new DeltaTokenDto(); 
		result.setGuid(token.getKey());
		KeyValue type = keyValueRepo.findById(token.getParentId()).orElse(null);
		if (type != null) {
			result.setType(DeltaTokenDto.getTokenType(type.getKey()));
			result.setComponent(DeltaTokenDto.getCompomentFromStoredType(type.getKey()));
		}
		if (token.getDateVal()!=null) {
			result.setValidity(token.getDateVal());
		}
		return result;
	}
	
	/**
	 * Needs a servlet request bound to the current thread; the status is set only when a response
	 * object is present.
	 */
	private void setResponseStatus(int status) {
		HttpServletResponse response = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getResponse();
		if (response!=null) {
			response.setStatus(status);
		}
	}
	
	/**
	 * Steps: decode the Base64 token, find it in storage, then check its type and expiry. A
	 * failure at any step gives code 401 and sets HTTP 401 on the current response.
	 */
	private Result validateDeltaToken(String deltaTokenString, boolean enableInitialToken) {
		DeltaTokenDto deltaToken = null;
		Result result = new Result(0, "Успешная проверка Дельта-токена");
		try {
			deltaToken = DeltaTokenDto.fromBase64(deltaTokenString);
		} catch (JsonProcessingException e) {
			result = new Result(401, "Ошибка чтения Дельта-токена");
			log.error(result.getMessage(), e);
		}
		//Если не разобран токен, то нет смысла продолжать его проверку
		if (result.getResultCode() == 0) {
			// The decoded token is replaced by the stored one, so type, component and validity
			// come from the database and not from the client's copy.
			deltaToken = restoreToken(deltaToken.getGuid());
			if (deltaToken == null) {
				result = new Result(401, "Незарегистрированный Дельта-токен");
				log.error(result.getMessage());
			} else if (deltaToken.getType() == TOKEN_TYPE.INITIAL) {
				if (enableInitialToken) {
					// An accepted initial token is deleted by GUID, so it works only once; a
					// second call with it gets "unregistered".
					keyValueRepo.deleteByKey(deltaToken.getGuid());
					log.info("Проверен и аннулирован начальный Дельта-токен для "+deltaToken.getGuid());
				} else {
					result = new Result(401, "Неверный тип Дельта-токена для "+deltaToken.getComponent());
					log.error(result.getMessage());
				}
				//Для начального токена срок действия не проверяется
			} else if (LocalDateTime.now().isAfter(deltaToken.getValidity())) {
				result = new Result(401, "Время действия Дельта-токена закончилось");
				log.error(result.getMessage()+", расширение: "+deltaToken.getComponent());
			}
		}
		if (result.getResultCode() != 0) {
			setResponseStatus(401);
		}
		return result;
	}
	
	/**
	 * Проверка Дельта-токена при анонимном вызове сервиса
	 */
	private Result checkAnonymService(boolean enableBeginToken) {
		//Если пользователь авторизован, Дельта-токен не проверяется
		if (securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.OAUTH2) {
			try {
				// Success here means user data could be read. The token path below runs only when
				// getOauth2UserData throws, e.g. when the principal is not a Jwt.
				DeltaUserDataDto userData = getOauth2UserData();
				return new Result(0, "Авторизованный вызов сервиса, Дельта-токен не проверяется: "+userData.getUid());
			}catch (Exception e) {
				log.info("Проверка Дельта-токена в анонимном вызове сервиса");	
				// Token checks are offered only to local callers; remote anonymous calls get 403
				// and no token is read.
				if (DeltaSecurityConfig.isLocalHost()) {
					title: {
						String deltaTokenString = DeltaSecurityConfig.getDeltaTokenHeader();
						if (deltaTokenString == null) {
							setResponseStatus(401);
							Result result = new Result(401, "В запросе не найден Дельта-токен");
							log.error(result.getMessage());
							return result;
						}
						return validateDeltaToken(deltaTokenString, enableBeginToken);
					}
				} else {
					//Если адрес не локальный, то сервис закрыт от внешних запросов
					setResponseStatus(403);
					Result result = new Result(403, "Доступ запрещен для внешних запросов, IP-адрес: "+DeltaSecurityConfig.getRemoteHost());
					log.error(result.getMessage());
					return result;
				}
			}
		}
		return new Result(0, "Анонимные сервисы не проверяются в этом режиме");
	}
	
	//По умолчанию начальный токен не принимается
	@Override
	public Result checkAnonymService() {
		return checkAnonymService(false);
	}
	
	/**
	 * Создание простого обобщающего токена на базе параметров
	 * @param pluginName - имя компонента
	 * @return DeltaTokenDto - созданный токен
	 */
	private DeltaTokenDto createGeneralToken(String pluginName) {
		// Validity is now plus tokenDuration minutes, so with the 43200 default a token issued now
		// stays valid for 30 days.
		DeltaTokenDto deltaToken = DeltaTokenDto.createGeneralToken(pluginName, LocalDateTime.now().plusMinutes(tokenDuration));
		storeToken(deltaToken);
		return deltaToken;
	}
	
	/**
	 * Issues a general token straight away to an OAuth2 user holding "Delta.<pluginName>.Admin" or
	 * ".Root", compared ignoring case. Otherwise the anonymous check runs with initial tokens
	 * accepted, so a local component can trade its one-time initial token for a general one.
	 */
	@Override
	public Result getGeneralToken(String pluginName) {
		//Сначала проверяем роли авторизованного пользователя
		try {
			DeltaUserDataDto userData = getOauth2UserData();
			//Назначаем дельта-токен для роли администратора
			String rolePrefix = "Delta."+pluginName;
			for (String grp:userData.getGroups()) {
				if (grp.equalsIgnoreCase(rolePrefix+".Admin") || grp.equalsIgnoreCase(rolePrefix+".Root")) {
					return new Result(0, "Дельта-токен", createGeneralToken(pluginName).toBase64());
				}
			}
		}catch (Exception e) {
			log.info("Получение Дельта-токена в анонимном вызове для "+pluginName);
		}
		//При анонимном вызове принимается начальный токен
		Result result = checkAnonymService(true);	
		try {
			// The token is created only after a successful check, so a failed check returns its
			// 401 or 403 result without storing anything.
			if (result.getResultCode() == 0) {
				result.setMessage("Дельта-токен");
				result.setData(createGeneralToken(pluginName).toBase64());
			}
		} catch (JsonProcessingException e) {
			result = new Result(1, "Ошибка создания Дельта-токена");
			log.error(result.getMessage(), e);
		}
		return result;
	}

	/**
	 * Получаем признак того, что текущая сессия авторизована в oAuth2.
	 */
	@Override
	public boolean isAuthorizedSession() {
		// Outside OAUTH2 every session counts as authorized; in OAUTH2 a JWT principal is
		// required.
		if (securityConfig.getAuthentication() == DELTA_AUTHENTICATION_TYPE.OAUTH2) {
			return SecurityContextHolder.getContext().getAuthentication()!=null &&
					 SecurityContextHolder.getContext().getAuthentication().getPrincipal()!=null &&
					 SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof Jwt;
		}
		return true;
	}

	@Override
    public boolean isOrgProfileEnabled() {
       // Only "yes" in any letter case enables the profile; a null setting counts as disabled,
       // because the literal is the receiver of equalsIgnoreCase.
       return "yes".equalsIgnoreCase(config.getUseOrgProfile());
    }
}
