/*
 * In oauth2 mode, declares the same three bean names as the configuration without authorisation,
 * with read timeouts of 1, 10 and 30 minutes. createRestTemplate first takes a base template from
 * RestTemplateFactory. If SslConfigurator returns a client, it replaces the template's request
 * factory with one built on that client and applies the connect, read and pool-wait timeouts again
 * from the same properties. Finally it installs JwtTokenInterceptor, so each request asks
 * TokenProvider for a token. An SSL setup failure aborts creation of the bean.
 */
package ru.ixravik.uc.uccontainer.config.oauth2;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import ru.ixravik.uc.uccontainer.config.RestTemplateFactory;

/**
 * Конфигурация RestTemplate для взаимодействия с СКЗИ с поддержкой OAuth2 JWT аутентификации.
 * <p>
 * Активируется ТОЛЬКО при delta.skzi.authentication=oauth2 и создаёт бины RestTemplate
 * с настроенным JwtTokenInterceptor для автоматического добавления JWT токена
 * к каждому запросу.
 */
@Configuration
@ConditionalOnProperty(name = "delta.skzi.authentication", havingValue = "oauth2")
public class SkziOAuth2RestTemplateConfig {

    private static final Logger log = LoggerFactory.getLogger(SkziOAuth2RestTemplateConfig.class);
    
    private final JwtTokenInterceptor jwtTokenInterceptor;
    private final RestTemplateFactory restTemplateFactory;
    private final SslConfigurator sslConfigurator;
    
    private static final int SHORT_TIMEOUT_MINUTES = 1;
    private static final int DEFAULT_TIMEOUT_MINUTES = 10;
    private static final int LONG_TIMEOUT_MINUTES = 30;
    
    @Value("${skzi.resttemplate.ConnectTimeout:10000}")
    private int connectTimeout;
    
    @Value("${skzi.resttemplate.ConnectionRequestTimeout:60000}")
    private int connectionRequestTimeout;

    @Bean
    public RestTemplate skziRestTemplateShortTimeout() {
        return createRestTemplate(SHORT_TIMEOUT_MINUTES, "skziRestTemplateShortTimeout");
    }

    @Bean
    public RestTemplate skziRestTemplate() {
        return createRestTemplate(DEFAULT_TIMEOUT_MINUTES, "skziRestTemplate");
    }

    @Bean
    public RestTemplate skziRestTemplateLongTimeout() {
        return createRestTemplate(LONG_TIMEOUT_MINUTES, "skziRestTemplateLongTimeout");
    }
    
    private RestTemplate createRestTemplate(int readTimeoutMinutes, String beanName) {
        log.info("Создание RestTemplate для СКЗИ с OAuth2 JWT interceptor ({}): таймаут {} минут", 
                 beanName, readTimeoutMinutes);
        
        // Создаём RestTemplate через фабрику
        RestTemplate restTemplate = restTemplateFactory.createRestTemplate(readTimeoutMinutes);
        
        // Настраиваем SSL если нужно
        try {
            // A null client keeps the request factory, and its pooled client, that
            // RestTemplateFactory set up.
            CloseableHttpClient httpClient = sslConfigurator.createHttpClient();
            if (httpClient != null) {
                HttpComponentsClientHttpRequestFactory requestFactory =
                    new HttpComponentsClientHttpRequestFactory(httpClient);
                requestFactory.setConnectTimeout(this.connectTimeout);
                // Converts minutes to milliseconds as int, for example 10 minutes gives 600,000
                // ms.
                requestFactory.setReadTimeout((int) TimeUnit.MINUTES.toMillis(readTimeoutMinutes));
                requestFactory.setConnectionRequestTimeout(this.connectionRequestTimeout);
                // After this, the template stops using the request factory that
                // RestTemplateFactory built and sends requests through the client from
                // SslConfigurator.
                restTemplate.setRequestFactory(requestFactory);
                log.info("SSL настроен для RestTemplate ({})", beanName);
            }
        } catch (Exception e) {
            log.error("Ошибка настройки SSL для RestTemplate ({}): {}", beanName, e.getMessage(), e);
            // Rethrowing makes bean creation fail, so the context does not start with a template
            // that lacks the SSL setup.
            throw new IllegalStateException("Не удалось настроить SSL для RestTemplate: " + beanName, e);
        }
        
        // Добавляем interceptor для всех HTTP-запросов
        restTemplate.setInterceptors(List.of(jwtTokenInterceptor));
        
        // setInterceptors above replaces any earlier interceptor list with only
        // JwtTokenInterceptor; a null token still lets the request go out without the header.
        return restTemplate;
    }

    /**
     * All three collaborators are required constructor arguments, and JwtTokenInterceptor exists
     * only in oauth2 mode, as this class does.
     */
    public SkziOAuth2RestTemplateConfig(
            JwtTokenInterceptor jwtTokenInterceptor,
            RestTemplateFactory restTemplateFactory,
            SslConfigurator sslConfigurator) {
        this.jwtTokenInterceptor = jwtTokenInterceptor;
        this.restTemplateFactory = restTemplateFactory;
        this.sslConfigurator = sslConfigurator;
    }

}
