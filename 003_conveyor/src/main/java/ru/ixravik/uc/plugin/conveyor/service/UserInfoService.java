/*
 * Assembles the signed-in user's profile and serves user lists. getUser zips the identity from
 * getUidAndSid with the function names from SecurityService, so it completes empty if either side
 * does. In OAuth2 mode, identity comes from JWT claims and scope authorities; otherwise it comes
 * from the operating-system user name with the DELTA_RKR_AIB role. Users are also fetched from the
 * controller and wrapped in a Result, or read from and saved to the user repository.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.controller.UserInfoDeltaController;
import ru.ixravik.uc.plugin.conveyor.dao.UserDto;
import ru.ixravik.uc.plugin.conveyor.dao.repo.UserRepository;
import ru.ixravik.uc.plugin.conveyor.model.ConveyorUserRole;
import ru.ixravik.uc.plugin.conveyor.model.Result;

/**
 * Сервис для получения информации пользователя
 */

@Service
public class UserInfoService {
    private static final Logger log = LogManager.getLogger(UserInfoService.class);
    

    @Autowired
    SecurityService security;

    @Autowired
    UserInfoDeltaController userInfoDeltaController;

    @Autowired
    UserRepository userRepository;

    /**
     * Only authorities with this prefix become roles, with the prefix stripped, as in
     * SecurityServiceImpl.
     */
    private static final String SCOPE_PREFIX = "SCOPE_";
    private static final String JWT_USER_NAME = "user_name";
    private static final String JWT_USER_SID = "email";

  
    /**
     * Получение информации о пользователе вошедшем в систему
     */
    public Mono<UserDto> getUser() {
        Mono<UserDto> userDtoMono = getUidAndSid();
        Mono<List<String>> functionsList = security.getFunctionList();

        // zip waits for both values and sets the function list onto the same UserDto instance that
        // the identity step created.
        return Mono.zip(userDtoMono, functionsList)
                .map(mono -> {
                    UserDto userDto = mono.getT1();
                    userDto.setFunctionsList(mono.getT2());
                    return userDto;
                });
    }
    public void saveUserInDb(String uid, String sid){
        // Saves only when no user with this uid exists, so a repeated uid is ignored and the
        // stored sid is not updated.
        if(!userRepository.existsByUid(uid)){
            UserDto userDto = new UserDto(uid,sid);
            userRepository.save(userDto);
            // The count comes from loading every user after the save.
            log.info("Пользователь {} сохранён в БД, всего пользователей {}", uid, userRepository.findAll().size());
        }
    }
  
    public Mono<UserDto> getUidAndSid() {
        // One UserDto is created per call and filled either inside the reactive chain or directly
        // below.
        final UserDto userDto = new UserDto();
        if (security.isOauth2()) {
                    return security.getAuthentication()
                            .map(authentication -> {
                                return (JwtAuthenticationToken) authentication;
                            })
                            .map(jwtAuthenticationToken -> {
                                Jwt jwt = jwtAuthenticationToken.getToken();
                                // The uid prefers the user_name claim and falls back to
                                // preferred_username. The sid prefers email with the same
                                // fallback, so both can end up equal.
                                String uid = jwt.getClaim(JWT_USER_NAME);
                                if (uid == null) {
                                    uid = jwt.getClaim("preferred_username");
                                }
                                String sid = jwt.getClaim(JWT_USER_SID);
                                if (sid == null) {
                                    sid = jwt.getClaim("preferred_username");                        }
                                userDto.setUid(uid);
                                userDto.setSid(sid);
                                log.info("Сетевой пользователь {}", uid);
                                
                                List<String> groupList = new ArrayList<>();
                                Collection<GrantedAuthority> authorities = jwtAuthenticationToken.getAuthorities();
                                for (GrantedAuthority auth : authorities){
                                String authority = auth.getAuthority();
                                // For example, SCOPE_DELTA_X becomes role DELTA_X, and all other
                                // authorities are dropped.
                                if (authority.startsWith(SCOPE_PREFIX)) {
                                    log.info("Добавление роли {}", authority);
                                    groupList.add(authority.substring(SCOPE_PREFIX.length()));
                                }
                                }
                                userDto.setRoles(groupList);
                                return userDto;
                            });
            }
        // In non-OAuth2 mode, uid and sid both come from the JVM's user.name property, and the
        // only role is DELTA_RKR_AIB's role name.
        log.info("Локальный пользователь {}", System.getProperty("user.name"));
        userDto.setUid(System.getProperty("user.name"));
        userDto.setSid(System.getProperty("user.name"));
        userDto.setRoles(List.of(ConveyorUserRole.DELTA_RKR_AIB.getRoleName()));
        return Mono.just(userDto);
    }

    public Mono<Result> getUserListFromShell(){
        ObjectMapper mapper = new ObjectMapper();
        Mono<Result> result;
        if(security.isOauth2()){
        result = security.getAuthentication()
                .map(authentication -> {
                    // Expects a JwtAuthenticationToken. The raw token is prefixed with Bearer and
                    // passed to the controller, which is called only when the chain is subscribed.
                    return ((JwtAuthenticationToken)authentication).getToken().getTokenValue().toString();
                })
                .map(token -> "Bearer " + token)
                .map(token -> {
                    return userInfoDeltaController.getUsers(token);
                })
                .map(responseMap -> {
                            log.info("Список пользователей {}", responseMap.getData());
                            // Jackson converts the response data into a UserDto array, which is
                            // wrapped in a Result with code 0 and a fixed success message.
                            List<UserDto> userDtoList = List.of(mapper.convertValue(responseMap.getData(), UserDto[].class));
                            return new Result(0, "Удачно", userDtoList);
                });

        }
        else {
            // Mono.just evaluates its argument immediately, so the controller is called with a
            // null token when this method runs, not when the result is subscribed.
            result = Mono.just(userInfoDeltaController.getUsers(null))
                    .map(responseMap -> {
                        List<UserDto> userDtoList = List.of(mapper.convertValue(responseMap.getData(), UserDto[].class));
                        return new Result(0, "Удачно", userDtoList);
                    });

        }
        return result;
    }
    /**
     * Reads every user stored in the local repository.
     */
    public List<UserDto> getUserList(){
        return userRepository.findAll();
    }
}
