package ru.ixravik.uc.uccontainer.service.oauth2;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Получение JWT токена клиента (client credentials) от сервера аутентификации.
 */
public interface AuthTokenService {

    String getAccessToken();

    TokenData getAccessTokenWithExpiry();

    boolean isConfigured();

    /** Токен доступа и время его жизни в секундах. */
    @Data
    @AllArgsConstructor
    class TokenData {
        private String accessToken;
        private int expiresIn;
    }
}
