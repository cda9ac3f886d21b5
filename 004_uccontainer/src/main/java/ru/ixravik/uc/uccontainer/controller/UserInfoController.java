/*
 * Serves HTTP endpoints under /security for local user data, user lists for screens and the admin
 * panel, blocking and unblocking users, plugin role management, logout, and an export of the
 * user-role form as a file. Most handlers pass their request values to the injected
 * DeltaSecurityService and wrap the outcome in a Result: code 0 with the service data on success,
 * or code 1 with a fixed message when any exception is caught. Because of this, such failures
 * reach the client in the body rather than as an HTTP error status. The shell-function handlers
 * build a success Result without calling the service, logout works on the Spring Security context,
 * and the export returns raw file bytes.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;

/**
 * The Swagger annotations put every endpoint here into one documentation section. The class holds
 * no per-request state, only the injected service and constant messages.
 */
@SwaggerDefinition(tags = {@Tag(description = "Сведения о локальных пользователях (многопользовательский режим)", name = "Сведения о локальных пользователях (многопользовательский режим)")})
@Api(value = "Сведения о локальных пользователях", tags = {"Сведения о локальных пользователях (многопользовательский режим)"})
@RestController
@RequestMapping("/security")
public class UserInfoController {
    private static final Logger log = LoggerFactory.getLogger(UserInfoController.class);

    // These fixed texts are what the client sees in a code 1 Result. Where a handler logs, the
    // exception and its stack trace go only to the log.
    private static final String CREATE_ROLES_ERROR = "Ошибка создания ролей расширения";
    private static final String READ_ROLES_ERROR = "Ошибка получения ролей расширения";
    private static final String READ_USER_INFO_ERROR = "Ошибка получения информации о пользователе";
    private static final String UPDATE_ROLES_ERROR = "Ошибка обновления ролей расширения";
    private static final String DELETE_ROLES_ERROR = "Ошибка удаления ролей расширения";
    // This message is used for code 0 replies that carry no data, as from the role-changing and
    // shell endpoints.
    private static final String SUCCESSFUL = "Успешно";
    
    // The field is injected by Spring before any request is served. If the controller were built
    // by hand it would stay null, the resulting NullPointerException would be caught, and each
    // delegating handler would return code 1.
    @Autowired
    DeltaSecurityService securityService;

    // The username parameter is optional, so an omitted value reaches getUserData as null. How
    // null is resolved is left to the service.
    @GetMapping("/userinfo")
    @ApiOperation(value = "Получение информации о локальном пользователе", notes = "Получение информации о локальном пользователе")
    public Result getUserInfo(@RequestParam(name = "username", required = false) String username) {
        // The catch takes every Exception, including runtime ones. Any service failure therefore
        // becomes a code 1 reply instead of propagating to Spring's error handling.
        try {
            return new Result(0, "Информация о пользователе", securityService.getUserData(username));
        }catch(Exception e) {
            log.error(READ_USER_INFO_ERROR, e);
            return new Result(1, READ_USER_INFO_ERROR);
        }
    }

    // This handler uses the same read-failure text as getUserInfo, so a code 1 reply alone does
    // not show which read failed. The logged stack trace does.
    @GetMapping("/users")
    @ApiOperation(value = "Получение списка пользователей Дельты в многопользовательском режиме", notes = "Получение списка пользователей Дельты")
    public Result getUserList() {
        try {
            return new Result(0, "Пользователи", securityService.getUserList());
        }catch(Exception e) {
            log.error(READ_USER_INFO_ERROR, e);
            return new Result(1, READ_USER_INFO_ERROR);
        }
    }

    // Because active is a nullable Boolean, the service can receive three states: true, false, or
    // null when the parameter is omitted.
    @GetMapping("/users-for-admin")
    @ApiOperation(value = "Получение списка пользователей Дельты в сетевом режиме для панели администратора", notes = "возвращает объект Result {int resultCode, String message, List<DeltaUserDto> data}")
    public Result getUserListForAdmin(@RequestParam(name = "active", required = false) Boolean active) {
        // The incoming filter is logged before the call, so the request is recorded even when the
        // service then fails.
        log.info("GET security/users-for-admin: active={}", active);
        try {
            return new Result(0, "Пользователи", securityService.getUserListForAdmin(active));
        }catch(Exception e) {
            log.error(READ_USER_INFO_ERROR, e);
            return new Result(1, READ_USER_INFO_ERROR);
        }
    }

    // Both uid and sid are required. Spring rejects a request missing either one before this body
    // runs, so neither arrives here as null from an omitted parameter.
    @PostMapping("/user-activate")
    @ApiOperation(value = "Разблокировка пользователя", notes = "возвращает объект Result {int resultCode, String message, DeltaUserDto data}")
    public Result activateUser(@RequestParam(name = "uid") String uid, @RequestParam(name = "sid") String sid) {
        log.info("POST security/user-activate: uid={}, sid={}", uid, sid);
        try {
            return new Result(0, "Пользователи", securityService.activateUser(uid, sid));
        }catch(Exception e) {
            // Unlike the constant messages, this failure text is built from the request values, so
            // both the log and the client see which uid and sid failed.
            log.error("Ошибка при разблокировке пользователя uid=" + uid + " sid=" + sid, e);
            return new Result(1, "Ошибка при разблокировке пользователя uid=" + uid + " sid=" + sid);
        }
    }

    // This handler mirrors activateUser with a different service call and messages. Changes to the
    // parameters should be made to both handlers together.
    @PostMapping("/user-deactivate")
    @ApiOperation(value = "Блокировка пользователя", notes = "возвращает объект Result {int resultCode, String message, DeltaUserDto data}")
    public Result deactivateUser(@RequestParam(name = "uid") String uid, @RequestParam(name = "sid") String sid) {
        log.info("POST security/user-deactivate: uid={}, sid={}", uid, sid);
        try {
            return new Result(0, "Пользователи", securityService.deactivateUser(uid, sid));
        }catch(Exception e) {
            log.error("Ошибка при блокировке пользователя uid=" + uid + " sid=" + sid, e);
            return new Result(1, "Ошибка при блокировке пользователя uid=" + uid + " sid=" + sid);
        }
    }

    // Returns the per-user role form data from the service. On failure it shares the generic
    // user-info error text.
    @GetMapping("/users-roles")
    @ApiOperation(value = "Получение экранной формы Пользователи и роли в многопользовательском режиме", notes = "Получение ЭФ пользователи и роли")
    public Result getUserRoleList() {
        try {
            return new Result(0, "Пользователи и роли", securityService.getUserRoleList());
        }catch(Exception e) {
            log.error(READ_USER_INFO_ERROR, e);
            return new Result(1, READ_USER_INFO_ERROR);
        }
    }

    // Returns the summary variant of the user-role form. Its error handling is identical to that
    // of getUserRoleList.
    @GetMapping("/users-roles-summary")
    @ApiOperation(value = "Получение сводной ЭФ пользователи и роли", notes = "Получение сводной ЭФ пользователи и роли")
    public Result getUserRoleSummaryList() {
        try {
            return new Result(0, "Пользователи и роли", securityService.getUserRoleSummaryList());
        }catch(Exception e) {
            log.error(READ_USER_INFO_ERROR, e);
            return new Result(1, READ_USER_INFO_ERROR);
        }
    }

    // Ends only this application's authenticated session. SecurityContextLogoutHandler by default
    // invalidates the HTTP session and clears the authentication, and the void return gives an
    // empty response body.
    @GetMapping("/logout")
    @ApiOperation(value = "Выход из авторизованной сессии приложения (не шлюза!)", notes = "Выход из авторизованной сессии")
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // With no authentication present the handler call is skipped, since there is nothing for
        // it to log out.
        if (auth != null) {
            new SecurityContextLogoutHandler().logout(request, response, auth);
        }
        // This line runs whether or not auth was null, so the current thread's context always ends
        // without an authentication.
        SecurityContextHolder.getContext().setAuthentication(null);
    }

    /**
     * Заглушка, ничего не делает
     */
    public void createPluginRoles(Long pluginId, String[] roles) {

    }
    /**
     * Выдать список ролей расширения
     */
    @GetMapping("/read-plugin-roles")
    @ApiOperation(value = "Список допустимых ролей расширения", notes = "Получить список ролей расширения")
    public Result readPluginRoles(@RequestParam(name = "plugin-id", required = true) String pluginId) {
        try {
            // The plugin id arrives as a String and is passed unchanged to the service. The list
            // of roles becomes the Result data.
            return new Result(0, SUCCESSFUL, securityService.getPluginRoles(pluginId));
        }catch(Exception e) {
            log.error(READ_ROLES_ERROR, e);
            return new Result(1, READ_ROLES_ERROR);
        }
    }

    /**
     * Создать роль расширения
     */
    @PostMapping("/create-plugin-role")
    @ApiOperation(value = "Создать роль расширения", notes = "Создать в БД роль расширения")
    public Result createPluginRole(@RequestParam(name = "plugin-id", required = true) String pluginId,
                                   @RequestParam(name = "role", required = true) String role){
        try {
            // The service's return value is placed in the message text, not the data field. For
            // example, a returned value of 42 produces the message "ID: 42" with code 0.
            return new Result(0, "ID: " + securityService.createPluginRole(pluginId, role));
        }catch(Exception e) {
            log.error(CREATE_ROLES_ERROR, e);
            return new Result(1, CREATE_ROLES_ERROR);
        }

    }
    /**
     * Создать роли расширения
     */
    @PostMapping("/create-plugin-roles")
    @ApiOperation(value = "Создать роли расширения", notes = "Создать в БД роли расширения")
    public Result createPluginRole(@RequestParam(name = "plugin-id", required = true) String pluginId,
                                   @RequestParam(name = "roles", required = true) String[] roles) {

        // This overload of createPluginRole differs by path and by taking an array. Repeated roles
        // parameters, or one comma-separated value, are bound by Spring into the array.
        try {
            securityService.createPluginRoles(pluginId, roles);
            return new Result(0, SUCCESSFUL);
        }catch(Exception e) {
            log.error(CREATE_ROLES_ERROR, e);
            return new Result(1, CREATE_ROLES_ERROR);
        }

    }

    /**
     * Обновить роли расширения
     */
    @PutMapping("/update-plugin-roles")
    @ApiOperation(value = "Обновление ролей расширения", notes = "Обновить в БД роли расширения")
    public Result updatePluginRoles(@RequestParam(name = "plugin-id", required = true) String pluginId,
                                    String[] roles) {
        // The roles argument has no @RequestParam annotation, so it is optional. When it is
        // absent, null reaches updatePluginRoles.
        try {
            securityService.updatePluginRoles(pluginId, roles);
            return new Result(0, SUCCESSFUL);
        }catch(Exception e) {
            return new Result(1, UPDATE_ROLES_ERROR);
        }
    }

    /**
     * Удалить роль расширения
     */
    @DeleteMapping("/delete-plugin-role")
    @ApiOperation(value = "Удаление роли расширения", notes = "Удалить роль расширения")
    public Result deletePluginRole(@RequestParam(name = "plugin-id", required = true) String pluginId,
                                   @RequestParam(name = "role", required = true) String role) {
        // Removes a role by plugin id and role name. The overload below removes a role by its
        // numeric identifier alone.
        try {
            securityService.deletePluginRole(pluginId, role);
            return new Result(0, SUCCESSFUL);
        }catch(Exception e) {
            return new Result(1, DELETE_ROLES_ERROR);
        }

    }

    /**
     * Удалить роль расширения по id
     */
    @DeleteMapping("/delete-plugin-role-by-id")
    @ApiOperation(value = "Удаление роли расширения", notes = "Удалить роль расширения")
    public Result deletePluginRole(@RequestParam(name = "id", required = true) Long id) {
        // Spring converts id to Long before the body runs. A non-numeric value fails binding there
        // and never reaches this catch.
        try {
            securityService.deletePluginRole(id);
            return new Result(0, SUCCESSFUL);
        }catch(Exception e) {
            return new Result(1, DELETE_ROLES_ERROR);
        }

    }

    /**
     * Удалить все роли расширения
     */
    @DeleteMapping("/delete-plugin-roles")
    @ApiOperation(value = "Удаление всех ролей расширения", notes = "Удалить все роли расширения")
    public Result deletePluginRoles(@RequestParam(name = "plugin-id", required = true) String pluginId) {
        // Every role of the given plugin is removed in a single service call.
        try {
            securityService.deleteAllPluginRoles(pluginId);
            return new Result(0, SUCCESSFUL);
        }catch (Exception e) {
            return new Result(1, DELETE_ROLES_ERROR);
        }

    }

    /**
     * Заглушка выдачи функций Shell для роли, всегда возвращает успех
     */
    @GetMapping("/shell-function")
    @ApiOperation(value = "Получение списка функций для роли", notes = "Получить функции роли")
    public Result readShellRoleFunctionList(@RequestParam(name = "role", required = true) String role) {
        try {
            // No service call is made, so the reply carries no function list. Only the code and
            // message are set.
            return new Result(0, SUCCESSFUL);
        }catch(Exception e) {
            return new Result(1, DELETE_ROLES_ERROR);
        }
    }

    /**
     * Заглушка добавления функции Shell для роли, всегда возвращает успех
     */
    @PostMapping("/shell-function")
    @ApiOperation(value = "Добавление функции для роли", notes = "Добавить функцию в роль")
    public Result createShellRoleFunction(@RequestParam(name = "role", required = true) String role,
                                          @RequestParam(name = "function", required = true) String function) {
        try {
            // Reports success for adding one function to a role without storing anything.
            return new Result(0, SUCCESSFUL);
        }catch(Exception e) {
            return new Result(1, DELETE_ROLES_ERROR);
        }
    }

    /**
     * Заглушка добавления функций Shell для роли, всегда возвращает успех
     */
    @PostMapping("/shell-function-list")
    @ApiOperation(value = "Добавление функции для роли", notes = "Добавить функцию в роль")
    public Result createShellRoleFunction(@RequestParam(name = "role", required = true) String role,
                                            @RequestParam(name = "function", required = true) String[] function) {
        try {
            // This variant is bound to a function array, but like the single-value form it returns
            // success without acting on the values.
            return new Result(0, SUCCESSFUL);
        }catch(Exception e) {
            return new Result(1, DELETE_ROLES_ERROR);
        }
    }

    /**
     * Заглушка удаления функции Shell у роли, всегда возвращает успех
     */
    @DeleteMapping("/shell-function")
    @ApiOperation(value = "Удаление функции у роли", notes = "Удалить функцию у роли")
    public Result deleteShellRoleFunction(@RequestParam(name = "role", required = true) String role,
                                          @RequestParam(name = "function", required = true) String function) {
        try {
            // Reports a removal as successful while leaving all data unchanged.
            return new Result(0, SUCCESSFUL);
        }catch(Exception e) {
            return new Result(1, DELETE_ROLES_ERROR);
        }
    }

    /**
     * Заглушка удаления функций Shell у роли, всегда возвращает успех
     */
    @DeleteMapping("/shell-function-list")
    @ApiOperation(value = "Удаление функций из списка у роли", notes = "Удалить функции из списка у роли")
    public Result deleteShellRoleFunction(@RequestParam(name = "role", required = true) String role,
                                            @RequestParam(name = "function", required = true) String[] function) {
        try {
            // The array variant of the removal behaves the same way: success is reported and
            // nothing is changed.
            return new Result(0, SUCCESSFUL);
        }catch(Exception e) {
            return new Result(1, DELETE_ROLES_ERROR);
        }
    }

    /**
     * Заглушка удаления всех функций Shell у роли, всегда возвращает успех
     */
    @DeleteMapping("/shell-function-all")
    @ApiOperation(value = "Удаление всех функций у роли - отключено", notes = "Удалить все функции у роли")
    @Deprecated
    public Result deleteAllShellRoleFunctions(@RequestParam(name = "role", required = true) String role) {
        try {
            // The handler is marked deprecated, and its Swagger text marks it as disabled. It
            // returns the same success reply as the other shell handlers.
            return new Result(0, SUCCESSFUL);
        }catch (Exception e) {
            return new Result(1, DELETE_ROLES_ERROR);
        }

    }

    // Unlike the other handlers, an IOException here is not caught and wrapped in a Result. It
    // propagates to Spring, and the client gets an error response instead of a code 1 body.
    @GetMapping(path = "/users-roles-xls")
    @ApiOperation(value = "Выгрузка в формате MS Excel экранной формы Пользователи и роли", notes = "Выгрузить в эксель форму Пользователи и роли")
    public ResponseEntity<Resource> download(String filters) throws IOException {
        // The service produces the spreadsheet file, and its name is reused as the download name.
        File file = securityService.getUserRoleListXLS();

        HttpHeaders headers = new HttpHeaders();
        // These three headers together tell HTTP/1.1 clients, HTTP/1.0 clients and proxies not to
        // cache the export, so each request receives a newly built file.
        headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
        headers.add("Pragma", "no-cache");
        headers.add("Expires", "0");
        // The attachment disposition makes browsers save the body as a file instead of displaying
        // it.
        headers.add("Content-Disposition", "attachment;filename=" + file.getName());

        // The whole file is read into memory as a byte array. Memory use per request therefore
        // grows with the size of the export.
        Path path = Paths.get(file.getCanonicalPath());
        ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));

        // The content length comes from the same file on disk whose bytes form the body. The
        // octet-stream type marks the body as generic binary data.
        return ResponseEntity.ok()
                .headers(headers)
                .contentLength(file.length())
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(resource);
    }
}
