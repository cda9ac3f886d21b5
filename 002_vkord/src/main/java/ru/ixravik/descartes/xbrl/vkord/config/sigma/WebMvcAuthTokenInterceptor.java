/*
 * Outside the delta profile, answers 401 to a request unless its AuthorizationToken header equals
 * the configured token. The root path and paths ending in .js pass without a token.
 */
package ru.ixravik.descartes.xbrl.vkord.config.sigma;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Slf4j
@Component
@NoArgsConstructor
@AllArgsConstructor
@Profile("!delta")
public class WebMvcAuthTokenInterceptor extends HandlerInterceptorAdapter {

    final static String AUTHORIZATION_TOKEN_HEADER_NAME = "AuthorizationToken";

    /**
     * Compared with the null-safe StringUtils.equals; because the header's null check comes first,
     * a request without the header is never authorized.
     */
    private String authorization_token;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Checks the raw request URI: "/" and "/static/app.js" need no token, while "/index.html"
        // and "/api/data" do.
        boolean authorization_required = !request.getRequestURI().equals("/") && !request.getRequestURI().endsWith(".js");
        boolean authorized = authorization_required && request.getHeader(AUTHORIZATION_TOKEN_HEADER_NAME) != null &&
                StringUtils.equals(request.getHeader(AUTHORIZATION_TOKEN_HEADER_NAME), authorization_token);

        // Logs only whether a token was sent, never its value.
        log.info("auth " + (authorization_required ? "required" : "not required") + " to=" + request.getRequestURI()
                + "; token provided=" + (request.getHeader(AUTHORIZATION_TOKEN_HEADER_NAME) != null)
                + " authorized=" + authorized);

        if (authorization_required && !authorized) {
            // Returning false ends the chain, so no handler runs and the body stays empty.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        return true;
    }
}
