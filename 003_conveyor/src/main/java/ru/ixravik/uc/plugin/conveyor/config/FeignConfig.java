package ru.ixravik.uc.plugin.conveyor.config;

import feign.codec.Encoder;
import feign.codec.ErrorDecoder;
import feign.form.spring.SpringFormEncoder;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.context.annotation.Bean;

import ru.ixravik.uc.plugin.conveyor.exception.CustomErrorDecoder;

/**
 * Настройки клиентов Feign. Приложение реактивное, поэтому конвертеры сообщений MVC для Feign
 * создаются здесь; ошибки ответов переводятся в CoreException.
 */
public class FeignConfig {

    @Bean
    public HttpMessageConverters feignHttpMessageConverters() {
        return new HttpMessageConverters();
    }

    @Bean
    public Encoder feignEncoder(ObjectProvider<HttpMessageConverters> converters) {
        return new SpringFormEncoder(new SpringEncoder(converters::getObject));
    }

    @Bean
    public ErrorDecoder errorDecoder() {
        return new CustomErrorDecoder();
    }
}
