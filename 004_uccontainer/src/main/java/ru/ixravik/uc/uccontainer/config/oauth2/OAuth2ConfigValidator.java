/*
 * Stops application startup when OAuth2 mode is selected but the client id or secret property is
 * missing or empty. validate runs once through @PostConstruct after injection, and the
 * IllegalStateException it throws aborts context creation. Tests can set the values through the
 * package-private setters and call validate directly.
 */
package ru.ixravik.uc.uccontainer.config.oauth2;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Валидатор конфигурации OAuth2 для СКЗИ.
 * <p>
 * Срабатывает только при delta.skzi.authentication=oauth2 и проверяет корректность указания
 * клиента и секрета.
 */
@Component
@ConditionalOnProperty(name = "delta.skzi.authentication", havingValue = "oauth2")
public class OAuth2ConfigValidator {

    private static final Logger log = LoggerFactory.getLogger(OAuth2ConfigValidator.class);
    
    /**
     * The empty default turns a missing property into "", which the check rejects with a clear
     * message.
     */
    @Value("${delta.skzi.auth.client.id:}")
    private String clientId;
    
    @Value("${delta.skzi.auth.client.secret:}")
    private String clientSecret;
    
    // Сеттеры для тестов
    void setClientId(String clientId) {
        this.clientId = clientId;
    }
    
    void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
    
    @PostConstruct
    public void validate() {
        validateOAuth2Configuration();
    }

    /**
     * Выполняет валидацию конфигурации OAuth2 для СКЗИ.
     *
     * @throws IllegalStateException если обязательный параметр отсутствует
     */
    private void validateOAuth2Configuration() {
        // The id is checked first, so if both values are missing, only the id is reported.
        if (clientId == null || clientId.isEmpty()) {
            throw new IllegalStateException(
                    "Тип аутентификации СKЗИ установлен в 'oauth2' (delta.skzi.authentication=oauth2), " +
                    " но не задан параметр delta.skzi.auth.client.id");
        }
        // A secret made only of spaces is not empty and passes this check.
        if (clientSecret == null || clientSecret.isEmpty()) {
            throw new IllegalStateException(
                    "Тип аутентификации СKЗИ установлен в 'oauth2' (delta.skzi.authentication=oauth2), " +
                    " но не задан параметр delta.skzi.auth.client.secret");
        }
        log.info("Конфигурация OAuth2 для СКЗИ прошла валидацию");
    }
}
