/*
 * Under the delta profile, sets up the same client routing as the non-delta configuration: the
 * error pages for 404, 405 and 400 dispatch to /notFound, and nested client routes forward to the
 * root page. It also adds an IP filter built from vkord.ip_address.
 */
package ru.ixravik.descartes.xbrl.vkord.config.standalone;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.server.ErrorPage;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import ru.ixravik.descartes.xbrl.vkord.config.RequestLoggingInterceptor;

@Configuration
@Slf4j
@Profile("delta")
public class WebMvcConfig implements WebMvcConfigurer {

    /**
     * Defaults to an empty string when the property is absent, and an empty list makes the IP
     * interceptor reject every request.
     */
    @Value("${vkord.ip_address:}")
    private String ip;
    @Autowired
    private RequestLoggingInterceptor requestLoggingInterceptor;

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        // Matches the routing in the non-delta configuration, so client paths behave the same
        // under both profiles.
        registry.addViewController("/notFound").setViewName("forward:/");
        // Вложенные клиентские маршруты перенаправляются на главную страницу
        registry.addViewController("/{x:^(?!(?:api|vkord/api)$).*$}/**/{y:[\\w\\-]+}").setViewName("forward:/");

    }

    @Bean
    public WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> containerCustomizer() {
        return (container -> {
            container.addErrorPages(new ErrorPage(HttpStatus.NOT_FOUND, "/notFound"));
            container.addErrorPages(new ErrorPage(HttpStatus.METHOD_NOT_ALLOWED, "/notFound"));
            container.addErrorPages(new ErrorPage(HttpStatus.BAD_REQUEST, "/notFound"));
        });
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(requestLoggingInterceptor);
        // Built here rather than injected, so the address list read by this class is passed in
        // through the setter before registration.
        WebMvcAuthTokenInterceptor webMvc = new WebMvcAuthTokenInterceptor();
        webMvc.setIp(ip);
        // Interceptors run preHandle in registration order, so a request is logged before the IP
        // check can reject it.
        registry.addInterceptor(webMvc);
    }

}
