/*
 * Registers a security filter chain that lets every request through without authentication. It
 * applies only when skzi.authentication is unset, empty, or any value other than oauth2. The
 * comparison is case-sensitive, so "oauth2" disables this configuration but "OAuth2" keeps it
 * active. Sessions are not created and CSRF protection is turned off.
 */
package ru.ixravik.uc.skzi.config.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.config.annotation.web.configurers.SessionManagementConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Конфигурация Spring Security для Адаптера СКЗИ
 * Применяется, когда skzi.authentication не равен oauth2
 * или когда skzi.authentication пустой.
 * Все запросы разрешены без аутентификации.
 */
@Configuration
@ConditionalOnExpression("#{'${skzi.authentication:}'.equals('') || !'${skzi.authentication:}'.equals('oauth2')}")
public class SkziNoAuthSecurityConfig {
    
    /**
     * The class's own logger, used once to record at startup that the no-authentication chain is
     * active.
     */
    private static final Logger log = LoggerFactory.getLogger(SkziNoAuthSecurityConfig.class);
    
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        log.info("Настройка безопасности для Адаптера СКЗИ без аутентификации (skzi.authentication != oauth2)");
        
        // STATELESS stops Spring Security from creating or using HTTP sessions. Together with the
        // disabled CSRF check, this means no request needs a session or a token.
        http
            // Отключаем сессии (stateless)
            .sessionManagement(session -> session
                .sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            
            // Отключаем CSRF для API
            .csrf(csrf -> csrf.disable())
            
            .authorizeHttpRequests(auth -> auth
                .anyRequest()
                .permitAll())

            ;
        
        // Builds the single chain with permitAll on anyRequest, so no request is rejected for
        // missing credentials.
        return http.build();
    }
}
