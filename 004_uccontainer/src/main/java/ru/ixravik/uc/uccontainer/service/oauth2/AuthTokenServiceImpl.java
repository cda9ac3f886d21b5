/*
 * Fetches an OAuth2 access token with the client-credentials grant. The auth server base URL is
 * cut out of the configured JWK URL, the token endpoint path is appended, client id and secret go
 * into a Basic Authorization header, and the JSON reply is read into TokenResponse and returned as
 * TokenData with its lifetime in seconds. getAccessToken is a shortcut for just the token string.
 * Nothing is cached, so every call sends a new HTTP request. isConfigured reports whether base
 * URL, client id and secret are all present, but the token methods don't check it themselves.
 */
package ru.ixravik.uc.uccontainer.service.oauth2;

import java.time.Duration;
import java.util.Base64;
import java.util.Collections;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Реализация сервиса для получения JWT токена от сервера аутентификации
 * Получает токен только по URL аутентификации
 */
@Component
public class AuthTokenServiceImpl implements AuthTokenService {

    private static final Logger log = LoggerFactory.getLogger(AuthTokenServiceImpl.class);

    /**
     * The #{null} default leaves the field null when the property is absent, which makes
     * getEffectiveAuthUrl return null.
     */
    @Value("${delta.jwk.url:#{null}}")
    private String jwkUrl;

    /**
     * Defaults to an empty string, which makes isConfigured return false.
     */
    @Value("${delta.skzi.auth.client.id:}")
    private String clientId;

    @Value("${delta.skzi.auth.client.secret:}")
    private String clientSecret;

    @Value("${delta.skzi.auth.token.endpoint:/oauth/token}")
    private String tokenEndpoint;

    private final RestTemplate restTemplate;

    /**
     * Requests give up after 10 s without a connection or 30 s without response data.
     */
    public AuthTokenServiceImpl(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder
                .setConnectTimeout(Duration.ofSeconds(10))
                .setReadTimeout(Duration.ofSeconds(30))
                .build();
    }

    @Override
    public String getAccessToken() {
        return getAccessTokenWithExpiry().getAccessToken();
    }

    @Override
    public TokenData getAccessTokenWithExpiry() {
        log.debug("Получение JWT токена от сервера аутентификации для клиента: {}", clientId);

        // Используем jwkUrl для извлечения URL сервера аутентификации
        String effectiveAuthUrl = getEffectiveAuthUrl();

        // Правильно конструируем URL для получения токена
        String tokenUrl;
        // Adds a slash only when neither side has one, e.g. base B with endpoint token gives
        // B/token, and with the default /oauth/token gives B/oauth/token.
        if (effectiveAuthUrl.endsWith("/") || tokenEndpoint.startsWith("/")) {
            tokenUrl = effectiveAuthUrl + tokenEndpoint;
        } else {
            tokenUrl = effectiveAuthUrl + "/" + tokenEndpoint;
        }

        // Подготовка заголовков
        String auth = clientId + ":" + clientSecret;
        // Basic credentials are id:secret encoded with Base64, with the bytes taken in the
        // platform default charset.
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.set("Authorization", "Basic " + encodedAuth);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        // Подготовка тела запроса
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("grant_type", "client_credentials");

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(body, headers);

        try {
            // RestTemplate's default error handler already throws on 4xx and 5xx statuses, so the
            // check below mainly catches an empty body or some other non-2xx status.
            ResponseEntity<TokenResponse> response = restTemplate.postForEntity(tokenUrl, request, TokenResponse.class);

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                log.error("Ошибка получения токена. HTTP статус: {}", response.getStatusCode());
                throw new RuntimeException("Ошибка получения JWT токена: HTTP " + response.getStatusCode());
            }

            TokenResponse tokenResponse = response.getBody();
            String accessToken = tokenResponse.getAccessToken();
            // expires_in is a primitive int, so a reply without that field yields a lifetime of 0.
            int expiresIn = tokenResponse.getExpires_in();

            log.debug("JWT токен успешно получен. Время жизни: {} секунд", expiresIn);
            return new TokenData(accessToken, expiresIn);

        } catch (Exception e) {
            log.error("Ошибка при получении JWT токена от сервера аутентификации", e);
            // Every failure, including the one raised just above, is rethrown as a
            // RuntimeException whose message is the inner message with a prefix and whose cause is
            // the original exception.
            throw new RuntimeException("Ошибка при получении JWT токена: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isConfigured() {
        String effectiveAuthUrl = getEffectiveAuthUrl();
        // Uses the derived base URL rather than the raw property, so a non-empty JWK URL counts as
        // configured even when nothing is stripped from it.
        return effectiveAuthUrl != null && !effectiveAuthUrl.isEmpty() &&
               clientId != null && !clientId.isEmpty() &&
               clientSecret != null && !clientSecret.isEmpty();
    }

    /**
     * Получает URL сервера аутентификации из jwkUrl
     *
     * @return URL сервера аутентификации или null, если не настроен
     */
    private String getEffectiveAuthUrl() {
        // Если jwkUrl настроен, извлекаем из него базовый URL сервера аутентификации
        if (jwkUrl != null && !jwkUrl.isEmpty()) {
            String computedUrl = jwkUrl;

            // Убираем конечный путь до сертификатов
            int idx = computedUrl.indexOf("/protocol/openid-connect/certs");
            if (idx >= 0) {
                computedUrl = computedUrl.substring(0, idx);
                // Убираем путь до realm
                idx = computedUrl.lastIndexOf("/realms/");
                if (idx >= 0) {
                    computedUrl = computedUrl.substring(0, idx);
                    // Убираем /auth для Keycloak, если он есть
                    int schemeIdx = computedUrl.indexOf("://");
                    // Searching only after :// stops a host name that starts with auth from
                    // matching, since the second slash of :// followed by auth would otherwise hit
                    // at the host.
                    int authIdx = computedUrl.indexOf("/auth", schemeIdx >= 0 ? schemeIdx + 3 : 0);
                    if (authIdx >= 0) {
                        computedUrl = computedUrl.substring(0, authIdx);
                    }
                }
            } else if (computedUrl.endsWith("/token_keys")) {
                // The other recognised form: a URL ending in /token_keys has just that suffix cut
                // off. Any other URL is returned unchanged as the base.
                computedUrl = computedUrl.substring(0, computedUrl.length() - "/token_keys".length());
            }

            log.debug("URL сервера аутентификации вычислен из JWK URL: {}", computedUrl);
            return computedUrl;
        }

        // Если ничего не настроено, возвращаем null
        return null;
    }

    /**
     * DTO для ответа от сервера аутентификации
     */
    @Data
    public static class TokenResponse {
        private String access_token;
        private String token_type;
        private int expires_in;
        private String scope;

        /**
         * Explicit camel-case getter used by the service instead of the generated getAccess_token.
         */
        public String getAccessToken() {
            return access_token;
        }

    }
}
