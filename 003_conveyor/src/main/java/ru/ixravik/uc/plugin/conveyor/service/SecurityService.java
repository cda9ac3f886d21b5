package ru.ixravik.uc.plugin.conveyor.service;

import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;

import reactor.core.publisher.Mono;

/**
 * Auth headers for outgoing requests and checks on the current user. Reactive methods return Mono.
 */
public interface SecurityService {
    /**
     * Добавляет заголовки аутентификации.
     *
     * @param httpHeaders Http-заголовки
     */
    void authHeaders(HttpHeaders httpHeaders);

    void authHeaders(Authentication authentication, HttpHeaders httpHeaders);

    boolean isOauth2();

    Mono<Authentication> getAuthentication();

    boolean hasRoot();

    Mono<Boolean> hasAIB();

    /**
     * Получить список функций (прав) пользователя
     *
     * @return список функций
     */
    Mono<List<String>> getFunctionList();
}
