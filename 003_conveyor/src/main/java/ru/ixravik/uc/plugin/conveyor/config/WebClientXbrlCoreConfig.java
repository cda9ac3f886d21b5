/*
 * Provides a WebClient bound to the base URL in the required xbrlCore.url property, so injected
 * callers send requests with relative paths only.
 */
package ru.ixravik.uc.plugin.conveyor.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class WebClientXbrlCoreConfig {

    @Bean
    public WebClient webClientXbrlCore(@Value("${xbrlCore.url}") String coreUrl) {
        return WebClient
                .builder()
                .baseUrl(coreUrl)
                .build();
    }
}
