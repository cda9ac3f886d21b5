package ru.ixravik.uc.uccontainer.config;

import org.springframework.web.client.RestTemplate;

/**
 * Фабрика для создания настроенных RestTemplate экземпляров.
 */
public interface RestTemplateFactory {
    
    /**
     * Создаёт RestTemplate с заданными настройками таймаута.
     * 
     * @param timeoutMinutes таймаут чтения в минутах
     * @return настроенный RestTemplate
     */
    RestTemplate createRestTemplate(int timeoutMinutes);
}
