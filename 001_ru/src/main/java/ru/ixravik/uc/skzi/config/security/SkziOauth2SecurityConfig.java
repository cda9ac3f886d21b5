/*
 * Configures the application, only when skzi.authentication equals oauth2, as an OAuth2 resource
 * server that requires a valid JWT on every request. At startup jwtDecoder gets the JWK set URL
 * from getJwkUrl, which prefers an explicit setting, then tries two OIDC discovery paths through
 * tryDiscoveryEndpoint with retries, and finally falls back to a fixed token_keys path. The chosen
 * URL is fetched once so that an unreachable key server stops startup, and extractSslError turns
 * TLS trust failures on this path into a readable IllegalStateException. securityFilterChain then
 * wires the decoder and the custom entry point into a stateless chain with CSRF disabled.
 */
package ru.ixravik.uc.skzi.config.security;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.ResponseEntity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.config.annotation.web.configurers.SessionManagementConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.server.resource.OAuth2ResourceServerConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Configuration
@ConditionalOnProperty(name = "skzi.authentication", havingValue = "oauth2")
public class SkziOauth2SecurityConfig {

    private static final Logger log = LoggerFactory.getLogger(SkziOauth2SecurityConfig.class);

    /**
     * The default is an empty string, which getJwkUrl treats as unset and refuses to start with.
     */
    @Value("${skzi.auth.url:}")
    private String authUrl;

    /**
     * Used only in the first discovery path; if empty, the request goes to
     * realms//.well-known/openid-configuration.
     */
    @Value("${skzi.auth.realm:}")
    private String realm;

    /**
     * When set, all discovery is skipped, but jwtDecoder still probes this URL.
     */
    @Value("${skzi.auth.jwks-uri:}")
    private String jwksUri;

    /**
     * With three attempts and the delay doubling from 1000 ms, one endpoint sleeps at most 1000 +
     * 2000 = 3000 ms before it gives up.
     */
    private static final int DISCOVERY_MAX_RETRIES = 3;
    private static final long DISCOVERY_INITIAL_DELAY_MS = 1000;

    /**
     * A single default RestTemplate serves both discovery and the JWK probe; with its default
     * error handler, a non-2xx response raises RestClientException.
     */
    private static final RestTemplate restTemplate = new RestTemplate();

    private static String buildSslErrorMessage(String url, Throwable cause) {
        return String.format("SSL-сертификат сервера аутентификации \"%s\" не доверен.", url);
    }

    // Walks the cause chain and returns a message if the failure is a TLS trust problem, otherwise null
    private static String extractSslError(String urlHint, Throwable ex) {
        Throwable cause = ex;
        // Every cause is checked because the TLS exception usually arrives wrapped, for example
        // inside a ResourceAccessException. Class names are compared exactly, so subclasses are
        // caught only through the message text.
        while (cause != null) {
            String className = cause.getClass().getName();
            if ("javax.net.ssl.SSLHandshakeException".equals(className)
                    || "javax.net.ssl.SSLPeerUnverifiedException".equals(className)
                    || (cause.getMessage() != null && cause.getMessage().contains("PKIX path building failed"))) {
                return buildSslErrorMessage(urlHint, cause);
            }
            cause = cause.getCause();
        }
        return null;
    }

    private String getJwkUrl() {
        // This is required even when an explicit JWK URI is configured.
        if (authUrl == null || authUrl.isEmpty()) {
            throw new IllegalStateException("skzi.auth.url не задан в конфигурации при включенной аутентификации OAuth2");
        }

        if (this.jwksUri != null && !this.jwksUri.isEmpty()) {
            log.info("Используется явно указанный JWK URI: {}", this.jwksUri);
            return this.jwksUri;
        }

        String baseUrl = authUrl.endsWith("/") ? authUrl : authUrl + "/";

        String keycloakDiscoveryUrl = baseUrl + "realms/" + this.realm + "/.well-known/openid-configuration";
        // The realm-scoped path is tried first and the root path second. Each can take up to three
        // attempts, so a server without discovery delays startup by roughly 6 seconds of sleeps
        // before the fallback.
        String jwksUri = tryDiscoveryEndpoint(keycloakDiscoveryUrl);
        if (jwksUri != null) {
            return jwksUri;
        }

        String uaaDiscoveryUrl = baseUrl + ".well-known/openid-configuration";
        jwksUri = tryDiscoveryEndpoint(uaaDiscoveryUrl);
        if (jwksUri != null) {
            return jwksUri;
        }

        // This fallback is not checked here; the probe in jwtDecoder makes startup fail if it is
        // wrong.
        String fallbackJwksUri = baseUrl + "token_keys";
        log.info("OIDC discovery не доступен, используется fallback JWK URI: {}", fallbackJwksUri);
        return fallbackJwksUri;
    }

    private String tryDiscoveryEndpoint(String discoveryUrl) {
        long delayMs = DISCOVERY_INITIAL_DELAY_MS;

        for (int attempt = 0; attempt < DISCOVERY_MAX_RETRIES; attempt++) {
            try {
                // The first attempt goes out immediately, and only retries sleep.
                if (attempt > 0) {
                    log.info("Повторная попытка {} (из {}) запроса к OIDC discovery endpoint: {} (задержка {} мс)",
                            attempt, DISCOVERY_MAX_RETRIES, discoveryUrl, delayMs);
                    Thread.sleep(delayMs);
                    delayMs *= 2;
                } else {
                    log.info("Запрос OIDC discovery endpoint: {}", discoveryUrl);
                }

                ResponseEntity<Map> response = restTemplate.getForEntity(discoveryUrl, Map.class);
                Map<String, Object> config = response.getBody();

                // A body without jwks_uri is retried like an error. A jwks_uri that is not a
                // String throws ClassCastException, which the generic catch logs before the next
                // retry.
                if (config != null && config.containsKey("jwks_uri")) {
                    String jwksUri = (String) config.get("jwks_uri");
                    log.info("Получен JWK URI из OIDC discovery: {}", jwksUri);
                    return jwksUri;
                }
                log.info("OIDC discovery endpoint {} вернул ответ но не содержит jwks_uri (попытка {} из {})",
                        discoveryUrl, attempt + 1, DISCOVERY_MAX_RETRIES);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns null, so getJwkUrl moves on to its next
                // candidate.
                Thread.currentThread().interrupt();
                log.info("Запрос к OIDC discovery endpoint прерван: {}", discoveryUrl);
                break;
            } catch (RestClientException e) {
                String sslError = extractSslError(discoveryUrl, e);
                // A TLS trust failure ends resolution at once, skipping the remaining attempts,
                // the other discovery path and the fallback.
                if (sslError != null) {
                    throw new IllegalStateException(sslError, e);
                }
                log.info("OIDC discovery endpoint {} не доступен (попытка {} из {}): {}",
                        discoveryUrl, attempt + 1, DISCOVERY_MAX_RETRIES, e.getMessage());
            } catch (Exception e) {
                log.info("OIDC discovery endpoint {} не доступен (попытка {} из {}): {}",
                        discoveryUrl, attempt + 1, DISCOVERY_MAX_RETRIES, e.getMessage());
            }
        }

        log.warn("Не удалось получить jwks_uri из OIDC discovery endpoint {} после {} попыток",
                discoveryUrl, DISCOVERY_MAX_RETRIES);
        return null;
    }

    @Bean
    public JwtDecoder jwtDecoder() {
        String jwkUri = getJwkUrl();
        log.info("Настройка JWT декодера с JWK URI: {}", jwkUri);

        try {
            // Fetched only as a reachability check and the response is discarded; any failure here
            // stops the bean from being created.
            restTemplate.getForObject(jwkUri, Map.class);
            log.info("JWK-эндпоинт доступен: {}", jwkUri);
        } catch (RestClientException e) {
            String sslError = extractSslError(jwkUri, e);
            if (sslError != null) {
                throw new IllegalStateException(sslError, e);
            }
            throw new IllegalStateException(
                    "Не удалось загрузить JWK-ключи с сервера аутентификации: " + jwkUri + ". Ошибка: " + e.getMessage(), e);
        }

        // NimbusJwtDecoder downloads and refreshes the keys from this URL itself when tokens are
        // verified.
        return NimbusJwtDecoder
                .withJwkSetUri(jwkUri)
                .build();
    }

    @Bean
    public CustomAuthenticationEntryPoint authenticationEntryPoint() {
        return new CustomAuthenticationEntryPoint();
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        log.info("Настройка безопасности для Адаптера СКЗИ с OAuth2 JWT");

        http
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .csrf(csrf -> csrf.disable())
                .authorizeHttpRequests(auth -> auth.anyRequest().authenticated())
                .oauth2ResourceServer(oauth2 -> oauth2
                        .jwt(jwt -> jwt.decoder(jwtDecoder()))
                        .authenticationEntryPoint(authenticationEntryPoint())
                );

        return http.build();
    }
}
