/*
 * Provides one RestTemplate bean with default settings for injection; no timeouts, interceptors or
 * converters are configured.
 */
package ru.ixravik.descartes.xbrl.vkord.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {

    /**
     * Основной бин RestTemplate
     */

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
