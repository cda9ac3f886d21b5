package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaTokenDto;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaUserDataDto;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaUserDto;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaUserRoleDataDto;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaUserRoleDataSummaryDto;

/**
 * Сервис роли пользователей.
 */
public interface DeltaSecurityService {

    /**
     * Takes an explicit user id, unlike getCurrentUID, which returns the current user's id.
     */
    DeltaUserDataDto getUserData(String userId);

    /**
     * Возвращает ID пользователя.
     */
    String getCurrentUID();

    /**
     * Добавляет роль для плагина.<br>
     * Пример:<br>
     * <code>createPluginRole("escd", "ROLE_access)</code><br>
     * , при этом имя роли будет ws-ucc-escd-access
     */
    Long createPluginRole(String pluginId, String roleName);

    /**
     * Добавляет роли для плагина.<br>
     * Пример:<br>
     * <code>createPluginRole("escd", "params ROLE_access,VIEWER)</code><br>
     * , при этом имена ролей будут ws-ucc-escd-access, ws-ucc-escd-viewer
     */
    void createPluginRoles(String pluginId, String roles[]);

    /**
     * Возвращает список ролей плагина в виде указанном в файле:<br>
     *             ROLE_access:ACCESS<br>
     *             ROLE_view:VIEWER
     */
    String[] getPluginRoles(String pluginId);

    /**
     * Удаляет роли для плагина и добавляет с новыми значениями
     */
    void updatePluginRoles(String pluginId, String roles[]);

    /**
     * Удаляет все роли для плагина
     */
    void deleteAllPluginRoles(String pluginId);

    /**
     * Удаление роли для плагина.<br>
     * Пример:<br>
     * <code>deletePluginRole("escd", "access")</code>
     */
    void deletePluginRole(String pluginId, String roleName);

    /**
     * Удаление роли плагина.<br>
     * Пример:<br>
     * <code>deletePluginRole(543)</code>
     */
    void deletePluginRole(Long roleId);

    /**
     * Проверяет, включено ли в сервис безопасности использование плагина.
     *
     * @param pluginId список доступных пользователю плагинов (в <br>
     *                 формате("i","escd","svk")
     * @param roleName - в allowedObjects должен передавать результат работы<br>
     *                 IntegrationShellServiceDelta.getRoles("",roleName) - пустая строка и роль
     * @return true, если в домене пользователя настроена работа с плагином.
     */
    boolean isPluginEnabled(String pluginId, String roleName);

    /**
     * @param pluginId список доступных пользователю плагинов (в <br>
     *                 формате("i","escd","svk")
     * @return роли доступные данному пользователю для pluginId
     */
    boolean isPluginEnabled(String pluginId);

    /**
     * Метод позволяющий получить роли для запуска оболочки.
     */
    String[] getShellRoles();

    /**
     * Метод проверяет доступность оболочки
     *
     * @param uid id пользователя
     * @return true - оболочка разрешена для данного пользователя и false нет
     */
    boolean isShellEnabled(String uid);

    /**
     * Метод осуществляет проверку что оболочка запущена правильно, то есть
     * все роли успешно созданы и соответственно настроена работа фцнкций
     */
    boolean isShellEnabled();

    /**
     * Проверяет рабочую модель ролей в БД
     *
     * @return true, если в БД создана пара ролей: <br>
     * ROLE_ws-ucc-i-access:ACCESS<br>
     * ROLE_ws-ucc-i-viewer:VIEWER
     */
    boolean isRoleModelCorrect();

    /**
     * Проверяет роли в определенном пространстве<br>
     * Пример:<br>
     * <code>
     * createPluginRole("escd", "params NotFoundROLE)
     * </code><br>
     * , при этом имя роли NF будет <code>ws-ucc-escd-access</code>
     *
     * @return true, если в БД создана пара ролей: <br>
     * ROLE_NF:ACCESS<br>
     * ROLE_NF:VIEWER
     */
    boolean isRoleModelCorrect(String pluginId);

    /**
     * Проверяет, соответствует ли роль текущему пользователю
     */
    boolean hasRole(String userId, String roleName);

    /* проверяет что в Финтихе настроена более старая - ER_OrganizationProfile7_Signer */
    boolean isOrgProfileEnabled();

    /**
     * Проверяет, соответствует ли одна роль из списка ролей текущему пользователю
     */
    boolean hasRoles(String userId, String... roleNames);

    /**
     * Проверяет, соответствует ли роль текущему пользователю
     */
    boolean hasRole(String roleName);

    /**
     * Метод позволяющий добавить функцию в БД Дельта + соответствующие роли
     */
    void addFunction(String function, String roleName);

    /**
     * Метод позволяющий убрать функцию из БД Дельта + соответствующие роли (очистить)
     */
    void deleteFunction(String function, String roleName);

    /**
     * Метод, создающий функции и ролит для формируемого списка
     */
    void createDefaultFunctionList();

    /**
     * Function names for one shell id. addFunction registers a function together with its role.
     */
    String[] getShellFunctions(String shellId);

    // метод получения списка пользователей из Дельты
    DeltaUserDataDto[] getUserList();
    /**
     * Returns a List of DeltaUserDto, whereas getUserList returns an array of DeltaUserDataDto.
     */
    List<DeltaUserDto> getUserListForAdmin(Boolean forAdmin);


    // активация и деактивация пользователя
    Result activateUser(String userId, String shellId);
    /**
     * Both activation calls take a shellId alongside the user id and report their outcome in a
     * Result.
     */
    Result deactivateUser(String userId, String shellId);

    // метод получения списка пользователей и их ролей(функций) из Дельты
    DeltaUserRoleDataDto[] getUserRoleList();
    /**
     * Summary counterpart of getUserRoleList.
     */
    DeltaUserRoleDataSummaryDto[] getUserRoleSummaryList();

    /**
     * The user and role data as a spreadsheet File rather than DTOs.
     */
    File getUserRoleListXLS();


    String getOauth2Url();

    String getCurrentSID();
    /**
     * Reports through a Result, not a boolean.
     */
    Result checkAnonymService();

    DeltaTokenDto getInitialToken(String userId);
    /**
     * getInitialToken returns the token DTO directly, while this one wraps its outcome in a
     * Result.
     */
    Result getGeneralToken(String userId);

    boolean isAuthorizedSession();

    // entries  по роли admin
    boolean hasAdminAccess();

    // entries  по роли admin-aib
    boolean hasAdminAIBAccess();

    // entries  по роли user-aib
    boolean hasAIBAccess();

    // entries  по роли rootadmin
    boolean hasRootAccess();

    // checks
    Result checkAdminAccess();
    /**
     * The check* methods return a Result, while the has* methods above return a plain boolean.
     */
    Result checkAdminAIBAccess();
    Result checkOperatorAccess();

    // проверка на использование системных пользователей в oauth2
    boolean isSystemUserInOauth2();


    String getSecondaryUserId();
}
