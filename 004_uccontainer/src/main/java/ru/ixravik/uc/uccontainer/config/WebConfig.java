/*
 * Registers two converters with Spring MVC's formatter registry so request strings can be bound to
 * the types these converters handle. The map converter gets a fresh ObjectMapper instance of its
 * own.
 */
package ru.ixravik.uc.uccontainer.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import ru.ixravik.uc.uccontainer.utils.StringToEnumConverter;
import ru.ixravik.uc.uccontainer.utils.StringToMapConverter;

@Configuration
public class WebConfig implements WebMvcConfigurer {
    @Override
    public void addFormatters(FormatterRegistry registry) {
        registry.addConverter(new StringToEnumConverter());
        registry.addConverter(new StringToMapConverter(new ObjectMapper()));
    }
}
