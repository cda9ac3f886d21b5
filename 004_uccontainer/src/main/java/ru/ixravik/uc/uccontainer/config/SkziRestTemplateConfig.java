/*
 * Registers three RestTemplate beans for calls without authorisation, with read timeouts of 1, 10
 * and 30 minutes, whenever delta.skzi.authentication is missing, empty or any value other than
 * oauth2. Each bean method goes through the private createRestTemplate, which logs and hands the
 * timeout to the injected RestTemplateFactory, so pool sizes and connect timeouts come from that
 * factory. SkziOAuth2RestTemplateConfig declares the same three bean names under the oauth2
 * condition.
 */
package ru.ixravik.uc.uccontainer.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
@ConditionalOnExpression("#{'${delta.skzi.authentication:}'.equals('') || !'${delta.skzi.authentication:}'.equals('oauth2')}")
public class SkziRestTemplateConfig {

    private static final Logger log = LoggerFactory.getLogger(SkziRestTemplateConfig.class);
    
    private final RestTemplateFactory restTemplateFactory;

    private static final int SHORT_TIMEOUT_MINUTES = 1;
    private static final int DEFAULT_TIMEOUT_MINUTES = 10;
    private static final int LONG_TIMEOUT_MINUTES = 30;

    @Bean
    @Qualifier("skziRestTemplateShortTimeout")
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

    /**
     * beanName is used only in the log line; the timeout alone decides how the template is built.
     */
    private RestTemplate createRestTemplate(int timeoutMinutes, String beanName) {
        log.info("Создание RestTemplate для СКЗИ без авторизации ({}): таймаут {} минут", beanName, timeoutMinutes);
        return restTemplateFactory.createRestTemplate(timeoutMinutes);
    }

    public SkziRestTemplateConfig(RestTemplateFactory restTemplateFactory) {
        this.restTemplateFactory = restTemplateFactory;
    }

}
