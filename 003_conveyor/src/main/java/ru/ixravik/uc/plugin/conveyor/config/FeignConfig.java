/*
 * Configures the Feign clients in a reactive application. HttpMessageConverters is built here, and
 * both the encoder and the decoder read it through an ObjectProvider. The encoder sends multipart
 * form parts through SpringFormEncoder on top of SpringEncoder. Decoding goes through Optional,
 * ResponseEntity and Spring decoders, with wildcard entity types switched to String. Error
 * responses go to CustomErrorDecoder.
 */
package ru.ixravik.uc.plugin.conveyor.config;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

import feign.optionals.OptionalDecoder;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.codec.ErrorDecoder;
import feign.form.spring.SpringFormEncoder;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;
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
        // converters::getObject fetches the converters bean when encoding happens, not when this
        // bean is created.
        return new SpringFormEncoder(new SpringEncoder(converters::getObject));
    }

    /**
     * Тело ответа с неуточненным типом (ResponseEntity&lt;?&gt;) читается как текст.
     */
    @Bean
    public Decoder feignDecoder(ObjectProvider<HttpMessageConverters> converters) {
        // OptionalDecoder unwraps Optional return types, ResponseEntityDecoder adds the status and
        // headers, and SpringDecoder converts the body itself.
        Decoder decoder = new OptionalDecoder(new ResponseEntityDecoder(new SpringDecoder(converters::getObject)));
        // For example, a ResponseEntity<?> return type is decoded as ResponseEntity<String>, while
        // ResponseEntity<Foo> or a plain type passes through unchanged.
        return (response, type) -> decoder.decode(response, isWildcardEntity(type)
                ? new ParameterizedTypeReference<ResponseEntity<String>>() { }.getType() : type);
    }

    private static boolean isWildcardEntity(Type type) {
        // Checks only that the raw type is ResponseEntity and that its first type argument is a
        // wildcard.
        return type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == ResponseEntity.class
                && ((ParameterizedType) type).getActualTypeArguments()[0] instanceof WildcardType;
    }

    @Bean
    public ErrorDecoder errorDecoder() {
        return new CustomErrorDecoder();
    }
}
