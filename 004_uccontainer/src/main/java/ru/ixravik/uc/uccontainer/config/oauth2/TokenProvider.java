package ru.ixravik.uc.uccontainer.config.oauth2;

/**
 * Интерфейс провайдера access token для HTTP-запросов.
 */
public interface TokenProvider {

    /**
     * Возвращает валидный access token.
     *
     * @return access token
     */
    String getValidToken();

    /**
     * Проверяет, сконфигурирован ли OAuth 2.0 поток.
     *
     * @return true если OAuth 2.0 настроен и используется
     */
    boolean isConfigured();
}
