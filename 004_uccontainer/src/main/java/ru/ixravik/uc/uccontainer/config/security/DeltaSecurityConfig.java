package ru.ixravik.uc.uccontainer.config.security;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import ru.ixravik.uc.uccontainer.config.ConfigProperties;

import javax.servlet.http.HttpServletRequest;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Web security by delta.security.authentication: singleuser and multiuser serve every request as the
 * account the shell runs under; oauth2 makes the shell a JWT resource server (jwk-set-uri from
 * delta.jwk.url / delta.uaa.url), where a request without a token stays anonymous and the services
 * decide (anonymous plug-in calls from this machine carry the delta token header).
 */
@Slf4j
@Configuration
@EnableWebSecurity
public class DeltaSecurityConfig {

    public enum DELTA_AUTHENTICATION_TYPE { SINGLEUSER, MULTIUSER, OAUTH2 }

    /** Address under which the shell's own actions are journalled. */
    public static final String LOCALHOST = "127.0.0.1";
    public static final String DELTA_TOKEN_HEADER = "X-Delta-Token";

    public static DELTA_AUTHENTICATION_TYPE authentication = DELTA_AUTHENTICATION_TYPE.SINGLEUSER;

    private final ConfigProperties configProperties;

    public DeltaSecurityConfig(ConfigProperties configProperties) {
        this.configProperties = configProperties;
        setAuthentication(DELTA_AUTHENTICATION_TYPE.valueOf(configProperties.getAuthentication().trim().toUpperCase()));
        log.info("Режим аутентификации: {}", authentication);
    }

    private static void setAuthentication(DELTA_AUTHENTICATION_TYPE type) {
        authentication = type;
    }

    public DELTA_AUTHENTICATION_TYPE getAuthentication() {
        return authentication;
    }

    public static boolean isSingleUserMode() {
        return authentication == DELTA_AUTHENTICATION_TYPE.SINGLEUSER;
    }

    @Bean
    public SecurityFilterChain deltaSecurityFilterChain(HttpSecurity http) throws Exception {
        http.csrf().disable()
                .headers().frameOptions().sameOrigin().and()
                .authorizeRequests().anyRequest().permitAll();
        if (authentication == DELTA_AUTHENTICATION_TYPE.OAUTH2) {
            http.oauth2ResourceServer().jwt().jwkSetUri(configProperties.getJWK_URL());
        }
        return http.build();
    }

    private static HttpServletRequest currentRequest() {
        return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes
                ? ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest() : null;
    }

    /** Address of the current request's client; null outside a request. */
    public static String getRemoteHost() {
        HttpServletRequest request = currentRequest();
        return request == null ? null : request.getRemoteAddr();
    }

    /** Whether the current request comes from this machine (a loopback address). */
    public static boolean isLocalHost() {
        String host = getRemoteHost();
        try {
            return host != null && InetAddress.getByName(host).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static String getDeltaTokenHeader() {
        HttpServletRequest request = currentRequest();
        return request == null ? null : request.getHeader(DELTA_TOKEN_HEADER);
    }
}
