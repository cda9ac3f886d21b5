package ru.ixravik.uc.uccontainer.config.oauth2;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

/**
 * HTTP Interceptor, который добавляет JWT Bearer-токен в каждый исходящий запрос к СКЗИ.
 * <p>
 * Интерцептор автоматически добавляет заголовок Authorization: Bearer {token}
 * к каждому запросу RestTemplate, который использует данный интерцептор.
 * Токен получается через {@link TokenProvider}.
 */
@Component
@ConditionalOnProperty(name = "delta.skzi.authentication", havingValue = "oauth2")
public class JwtTokenInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger log = LoggerFactory.getLogger(JwtTokenInterceptor.class);
    
    private final TokenProvider tokenProvider;
    
    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // Runs on every request. On a cache miss this makes a blocking token fetch under the
        // provider's lock.
        String token = tokenProvider.getValidToken();
        
        if (token != null) {
            log.debug("Добавление JWT токена к запросу: {}", request.getURI());
            // set replaces any Authorization header the caller already put on the request.
            request.getHeaders().set("Authorization", "Bearer " + token);
        } else {
            // A missing token does not stop the request. The server sees it without an
            // Authorization header.
            log.warn("JWT токен не получен, запрос будет отправлен без токена: {}", request.getURI());
        }
        
        return execution.execute(request, body);
    }

    public JwtTokenInterceptor(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }
}
