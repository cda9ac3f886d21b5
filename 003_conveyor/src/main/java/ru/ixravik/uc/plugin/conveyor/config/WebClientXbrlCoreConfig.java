package ru.ixravik.uc.plugin.conveyor.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class WebClientXbrlCoreConfig {

    @Bean
    public WebClient webClientXbrlCore() {
        return WebClient
                .builder()
                .baseUrl("http://localhost:5575")
                .build();
    }
}
