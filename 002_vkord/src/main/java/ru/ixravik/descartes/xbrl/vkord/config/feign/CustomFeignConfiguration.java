package ru.ixravik.descartes.xbrl.vkord.config.feign;

import feign.Logger;
import feign.codec.Encoder;
import feign.form.spring.SpringFormEncoder;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.context.annotation.Bean;

/**
 * Настройки Feign-клиентов ядра, шлюза и справочников (подключается через {@code configuration} каждого клиента).
 * Кодировщик отправляет multipart-запросы (Document/create, Import, uploadfile) по частям: строки и файлы как есть,
 * карты (Units, Parameters) и прочие объекты — JSON-текстом через конвертеры Spring.
 */
public class CustomFeignConfiguration {

    @Bean
    public Encoder feignFormEncoder(ObjectFactory<HttpMessageConverters> messageConverters) {
        return new SpringFormEncoder(new SpringEncoder(messageConverters));
    }

    /** Уровень журнала Feign из переменной LOG_LEVEL_FEIGN (none, basic, headers, full). */
    @Bean
    public Logger.Level feignLoggerLevel(@Value("${LOG_LEVEL_FEIGN:none}") String level) {
        return Logger.Level.valueOf(level.trim().toUpperCase());
    }
}
