/*
 * Decides whether OAuth2 security is active, exposes the caller's JWT and access rights, and keeps
 * the function and role-link tables aligned with enum-defined defaults. The
 * delta.security.authentication property sets the mode, which gates the header, root and
 * function-list methods. Without OAuth2, root is granted and the function list is every stored
 * function. With OAuth2, JWT authorities prefixed SCOPE_ have the prefix stripped, are treated as
 * role names and are resolved to function names through the role repository. At application start,
 * init prunes stale roles, functions and links, then inserts the missing ones from the default
 * access matrix.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.dao.ConveyorFunc;
import ru.ixravik.uc.plugin.conveyor.dao.ConveyorRole;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ConveyorFuncRepo;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ConveyorRoleRepo;
import ru.ixravik.uc.plugin.conveyor.model.ConveyorUserRole;
import ru.ixravik.uc.plugin.conveyor.model.DefaultConveyorFunc;

/**
 * Сервис безопасности
 */
@Service
public class SecurityServiceImpl implements SecurityService {
  private static final Logger log = LoggerFactory.getLogger(SecurityServiceImpl.class);

  private static final String OAUTH2_MODE = "oauth2";

  /**
   * Only authorities carrying this prefix count as roles, and the remainder after the prefix is
   * the role name; all other authorities are ignored.
   */
  private static final String SCOPE_PREFIX = "SCOPE_";
  private static final String JWT_USER_NAME = "user_name";

  /**
   * Свойство типа авторизации delta.security.authentication
   */
  @Value("${delta.security.authentication:#{null}}")
  private String auth;

  @Autowired
  ConveyorFuncRepo conveyorFuncRepo;

  @Autowired
  ConveyorRoleRepo conveyorRoleRepo;

  /**
   * Fires on ApplicationReadyEvent. Any IllegalStateException thrown by the sync propagates out of
   * this listener.
   */
  @EventListener(ApplicationReadyEvent.class)
  public void init() {
    saveFuncAndRolesInBD();
    log.info("Функции и роли сохранены в БД");
  }

  /**
   * Получает JWT как строку из контекста Spring Security.
   * @return JWT token или null
   */
  public String getJwtToken() {
    // Reads the SecurityContextHolder context, not the reactive context that getAuthentication
    // uses.
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication != null && authentication instanceof JwtAuthenticationToken) {
      JwtAuthenticationToken oauthToken = (JwtAuthenticationToken) authentication;
      return oauthToken.getToken().getTokenValue();
    } else {
      log.info("Authentication: " + authentication);
      log.info("Authentication: " + (authentication instanceof JwtAuthenticationToken) + " ");
      return null;
    }
  }

  /**
   * Помещает в заголовок JWT-токен
   *
   * @param headers текущие заголовки для дополнения JWT-токеном, не должен быть null
   */
  @Override
  public void authHeaders(HttpHeaders headers) {
    // The header is added only when OAuth2 mode is on and a token was found. Otherwise the headers
    // are left untouched and a message is logged.
    String jwt = getJwtToken();
    if (isOauth2() && jwt != null) {
      headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + jwt);    
    }
    else {
      log.info("JWT отсутствует в сессии");
    }

  }
  /**
   * Помещает в заголовок JWT-токен
   * @param auth
   * @param headers текущие заголовки для дополнения JWT-токеном, не должен быть null
   */
  @Override
  public void authHeaders(Authentication auth, HttpHeaders headers) {

    // Unlike the one-argument overload, the token comes from the given authentication, which
    // reactive callers obtain from getAuthentication. It is expected to be a
    // JwtAuthenticationToken.
    if (isOauth2() && auth != null) {
      
      String jwt = ((JwtAuthenticationToken) auth).getToken().getTokenValue().toString();
      headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + jwt);
    }
    else {
      log.info("JWT отсутствует в сессии");
    }

  }

  /**
   * @return признак того, что система функционирует с включением безопасности Oauth2
   */
  @Override
  public boolean isOauth2() {
    // An unset property resolves to null, which yields false, so OAuth2 is off unless configured.
    // The match ignores case, so OAUTH2 also enables it.
    return OAUTH2_MODE.equalsIgnoreCase(auth);
  }

  @Override
  public Mono<Authentication> getAuthentication(){
      // Emits nothing when no reactive security context is present, so chains built on this
      // complete empty.
      return ReactiveSecurityContextHolder.getContext().map(sc -> sc.getAuthentication());
  }

  @Override
  public boolean hasRoot() {
    // Outside OAuth2 mode every caller is treated as root.
    if(!isOauth2()) {
      return true;
    }

    // Root requires the DELTA_RKR_ROOT constant's name to be among the scope-derived role names.
    return getRolesList()
            .contains(ConveyorUserRole.DELTA_RKR_ROOT.name());
  }

  @Override
  public Mono<Boolean> hasAIB() {
    // True when the function list contains the AIB full-access function name. In non-OAuth2 mode,
    // this means that function is stored in the database.
    return getFunctionList()
            .map(list -> list.contains(DefaultConveyorFunc.Names.AIB_FULL_ACCESS.getName()));
  }

  @Override
  public Mono<List<String>> getFunctionList() {
    List<String> groupList = new ArrayList<>();
    List<String> functionsList = new ArrayList<>();

    // In OAuth2 mode the result comes only from the token's scopes. The database-wide list below
    // is reached only when the mode is off.
    if(isOauth2()) {
      return getAuthentication()
              .map(authentication -> {
                return ((JwtAuthenticationToken) authentication).getAuthorities();
              })
              .map(authorities -> {
                for (GrantedAuthority auth : authorities) {
                  String authority = auth.getAuthority();
                  // For example, SCOPE_ADMIN yields the role name ADMIN.
                  if (authority.startsWith(SCOPE_PREFIX)) {
                    groupList.add(authority.substring(SCOPE_PREFIX.length()));
                  }
                }

                for (String roleName : groupList) {
                  // A role name may map to several rows, one per linked function. The contains
                  // filter adds a function shared by two roles only once.
                  List<ConveyorRole> rolesAndFunctionsFromBDList = conveyorRoleRepo.findAllByName(roleName);
                  rolesAndFunctionsFromBDList
                          .stream()
                          .filter(role -> !functionsList.contains(role.getFunc().getName()))
                          .forEach(role -> functionsList.add(role.getFunc().getName()));
                }
                return functionsList;
              });
    }

    // Without OAuth2 every stored function is granted.
    conveyorFuncRepo
            .findAll()
            .forEach(function -> functionsList.add(function.getName()));
    return Mono.just(functionsList);
  }

  private String getUserNameFromJwt(Jwt jwt) {
    String result = jwt.getClaim(JWT_USER_NAME);
    if (result == null) {
      result = jwt.getClaim("preferred_username");
    }
    return result;
  }

  /**
   * Builds role names from the scope authorities in the SecurityContextHolder context and returns
   * an empty list outside OAuth2 mode. It expects an authentication to be present there.
   */
  private List<String> getRolesList() {
    List<String> rolesList = new ArrayList<>();
    if(isOauth2()) {
      for (GrantedAuthority auth : SecurityContextHolder.getContext().getAuthentication().getAuthorities()) {
        String authority = auth.getAuthority();
        log.info("" + authority);
        if (authority.startsWith(SCOPE_PREFIX)) {
          rolesList.add(authority.substring(SCOPE_PREFIX.length()));
        }
      }
    }
    return rolesList;
  }

  /**
   * First sync step. It deletes stored roles whose name matches no ConveyorUserRole role name,
   * then stored functions whose name matches no DefaultConveyorFunc.Names entry.
   */
  public void updateRolesAndFuncInBD(){
    List<String> conveyorRoleList = Stream.of(ConveyorUserRole.values())
        .map(role -> role.getRoleName())
        .collect(Collectors.toList());
    List<ConveyorRole> conveyorRolesFromDb = conveyorRoleRepo.findAll();
    //Удалить роли
    for (ConveyorRole conveyorRole: conveyorRolesFromDb){
      if(!conveyorRoleList.contains(conveyorRole.getName())) {
        log.info("Удалена роль {} с функцией {}",
            conveyorRole.getName(), conveyorRole.getFunc().getName());
        conveyorRoleRepo.delete(conveyorRole);
      }
    }
    List<String> conveyorFuncList = Stream.of(DefaultConveyorFunc.Names.values())
        .map(func -> func.getName())
        .collect(Collectors.toList());
    List<ConveyorFunc> conveyorFuncsFromDb = conveyorFuncRepo.findAll();
    //Удалить функции
    for (ConveyorFunc conveyorFunc: conveyorFuncsFromDb) {
      if(!conveyorFuncList.contains(conveyorFunc.getName())){
        // Role links pointing at the function are deleted before the function itself, so no link
        // is left referencing a removed function.
        List<ConveyorRole> conveyorRoles = conveyorRoleRepo.findByFunc(conveyorFunc);
        log.info("Удалено {} связей с функцией {}", conveyorRoles.size(), conveyorFunc.getName());
        conveyorRoleRepo.deleteAll(conveyorRoles);
        conveyorFuncRepo.delete(conveyorFunc);
      }
    }
  }

  /**
   * Second sync step, which removes only role links and never functions. For each role in the
   * default access matrix, it deletes the stored rows whose function is not listed for that role.
   * Example: matrix entry [A, B] against stored links A and C removes C, and saveFuncAndRolesInBD
   * later adds B.
   */
  public void deleteRolesAndFunc(){
    Map<ConveyorUserRole, DefaultConveyorFunc.Names[]> defaultAccessMatrix = DefaultConveyorFunc.defaultAccessMatrix;
    for(Map.Entry<ConveyorUserRole, DefaultConveyorFunc.Names[]> entry : defaultAccessMatrix.entrySet()){
      ConveyorUserRole conveyorUserRole = entry.getKey();
      //Преобразовать список функций DefaultConveyorFunc.Names[] в List<String>
      List<String> conveyorFuncList = Arrays.stream(entry.getValue())
          .map(func -> func.getName())
          .collect(Collectors.toList());
      //Получить список ролей и функций в соответствии со справочником ConveyorUserRole
      List<ConveyorRole> rolesFromDb = conveyorRoleRepo.findAllByName(conveyorUserRole.getRoleName());
      for(ConveyorRole conveyorRole : rolesFromDb){
        if(!conveyorFuncList.contains(conveyorRole.getFunc().getName())){
          log.info("Удалена связь роли {} и функции {}",
              conveyorRole.getName(), conveyorRole.getFunc().getName());
          conveyorRoleRepo.delete(conveyorRole);
        }
      }
    }
  }
  /**
   * Runs both pruning steps first, then inserts any functions and role links from the default
   * access matrix that are missing. Repeated runs on an unchanged matrix therefore change nothing.
   */
  public void saveFuncAndRolesInBD(){
    updateRolesAndFuncInBD();
    deleteRolesAndFunc();
    Map<ConveyorUserRole, DefaultConveyorFunc.Names[]> defaultAccessMatrix = DefaultConveyorFunc.defaultAccessMatrix;
    try {
      // Each distinct function is built once, keyed by enum constant, so a function listed for
      // several roles yields a single entity.
      Map<DefaultConveyorFunc.Names, ConveyorFunc> functionsMap = new HashMap<>();
      for (DefaultConveyorFunc.Names[] functionsArray : defaultAccessMatrix.values()) {
        for (DefaultConveyorFunc.Names function : functionsArray) {
          if (!functionsMap.containsKey(function)) {
            ConveyorFunc conveyorFunc = new ConveyorFunc(null,
                function.getName(),
                function.getDesc(), null);
            functionsMap.put(function, conveyorFunc);
          }
        }
      }

      // Only functions whose name is not stored yet are saved. Existing rows are left as they are,
      // so a changed description is not written back.
      functionsMap.values()
              .stream()
              .filter(conveyorFunc -> !conveyorFuncRepo.existsByName(conveyorFunc.getName()))
              .forEach(conveyorFunc -> conveyorFuncRepo.save(conveyorFunc));

    }
    catch (Exception e){
      // A failure here is logged and rethrown as IllegalStateException, which stops the sync
      // before any role links are created.
      log.error("Не удалось сохранить список доступных функций конвейера", e);
      throw new IllegalStateException("Не удалось сохранить список доступных функций конвейера", e);
    }

    try {
      for (ConveyorUserRole conveyorUserRole : defaultAccessMatrix.keySet()) {
        for (DefaultConveyorFunc.Names function : defaultAccessMatrix.get(conveyorUserRole)) {
          // Functions missing from the database get no role link.
          if (conveyorFuncRepo.existsByName(function.getName())) {
            ConveyorFunc functionFromDB = conveyorFuncRepo.findByName(function.getName());
            // A link is matched by function and role id, not by role name. One is saved only when
            // none exists, so repeated startups add no duplicates.
            if(conveyorRoleRepo.findByFuncAndRoleId(functionFromDB, conveyorUserRole.getRoleId()).isEmpty()){
              ConveyorRole conveyorRole = new ConveyorRole(null,
                  conveyorUserRole.getRoleName(),
                  conveyorUserRole.getRoleId(),
                  functionFromDB);
              conveyorRoleRepo.save(conveyorRole);
            }
          }
        }
      }
    }
    catch (Exception e){
      log.error("Не удалось сохранить список доступных ролей конвейера", e);
      throw new IllegalStateException("Не удалось сохранить список доступных ролей конвейера", e);
    }
  }
}
