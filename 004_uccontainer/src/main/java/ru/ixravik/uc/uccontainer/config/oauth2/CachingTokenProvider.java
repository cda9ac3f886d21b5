package ru.ixravik.uc.uccontainer.config.oauth2;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.service.oauth2.AuthTokenService;

/**
 * Реализация TokenProvider с кэшированием JWT токена.
 * <p>
 * Токен кэшируется в памяти и обновляется автоматически, когда его время жизни
 * приближается к концу с учётом буфера в 30 секунд.
 */
@Component
@ConditionalOnProperty(name = "delta.skzi.authentication", havingValue = "oauth2")
public class CachingTokenProvider implements TokenProvider {

    private static final Logger log = LoggerFactory.getLogger(CachingTokenProvider.class);
    
    private final AuthTokenService authTokenService;
    
    // Буфер времени до истечения токена (в секундах), чтобы обновить токен раньше
    private static final int TOKEN_REFRESH_BUFFER_SECONDS = 30;
    
    private String cachedAccessToken;
    /**
     * Epoch milliseconds after which the cached token is treated as stale. The refresh buffer is
     * already subtracted.
     */
    private long tokenExpirationTime;
    
    @Override
    public synchronized String getValidToken() {
        // getValidToken and refreshToken share the instance lock, so the token and its expiry are
        // read and updated together, and callers that miss the cache wait for a single refresh.
        long currentTime = System.currentTimeMillis();
        
        // Если токен есть и ещё действителен - используем его
        if (cachedAccessToken != null && currentTime < tokenExpirationTime) {
            log.debug("Использование кэшированного JWT токена");
            return cachedAccessToken;
        }
        
        // Токен отсутствует или истёк - получаем новый
        return refreshToken();
    }
    
    @Override
    public boolean isConfigured() {
        return authTokenService.isConfigured();
    }
    
    /**
     * Обновляет JWT токен и кэширует его.
     *
     * @return токен или null в случае ошибки
     */
    private synchronized String refreshToken() {
        try {
            if (!authTokenService.isConfigured()) {
                log.warn("Сервер аутентификации не настроен, токен не получен");
                // A null token makes every later getValidToken call retry, whatever
                // tokenExpirationTime holds.
                cachedAccessToken = null;
                return null;
            }
            
            log.debug("Получение токена: используем client_credentials flow");
            AuthTokenService.TokenData tokenData = authTokenService.getAccessTokenWithExpiry();
            
            cachedAccessToken = tokenData.getAccessToken();
            // If expiresIn is 300, the token is reused for 270 s. If expiresIn is 30 or less, the
            // expiry is already past, so every call fetches again.
            int expiresIn = tokenData.getExpiresIn();
            
            // Рассчитываем время истечения с учётом буфера
            tokenExpirationTime = System.currentTimeMillis() + 
                          ((expiresIn - TOKEN_REFRESH_BUFFER_SECONDS) * 1000L);
            
            log.info("JWT токен обновлён. Время жизни: {} сек, действителен до: {}", 
                     expiresIn, 
                     LocalDateTime.ofInstant(
                         Instant.ofEpochMilli(tokenExpirationTime),
                         ZoneId.systemDefault()));
            
            return cachedAccessToken;
            
        } catch (Exception e) {
            log.error("Ошибка получения JWT токена", e);
            // Any failure clears the cache and returns null, and the interceptor then sends the
            // request without a token.
            cachedAccessToken = null;
            return null;
        }
    }
    
    /**
     * Для тестов: получить время истечения кэшированного токена
     */
    long getTokenExpirationTimeForTest() {
        return tokenExpirationTime;
    }

    public CachingTokenProvider(AuthTokenService authTokenService) {
        this.authTokenService = authTokenService;
    }
}
