/*
 * Answers requests that fail authentication with HTTP 401 and a fixed plain-text message in
 * Russian, encoded as UTF-8. Neither the request nor the exception details appear in the response.
 */
package ru.ixravik.uc.skzi.config.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * Кастомная точка входа для аутентификации.
 * Вызывается, когда пользователь пытается получить доступ к защищенному ресурсу без аутентификации.
 */
public class CustomAuthenticationEntryPoint implements AuthenticationEntryPoint {
    
    @Override
    public void commence(HttpServletRequest request,
                        HttpServletResponse response,
                        AuthenticationException authException) throws IOException {
        // Возвращаем 401 Unauthorized
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("text/plain");
        // The encoding is set before getWriter is called, which the servlet API requires for the
        // writer to use UTF-8 for the Cyrillic text.
        response.setCharacterEncoding("UTF-8");
        
        String message = "Ошибка аутентификации: Неверные или отсутствующие учетные данные. " +
                        "Требуется настройка Оболочки ПП Дельта / сервера аутентификации.";
        
        // The body is always this same message, whatever the cause in authException.
        response.getWriter().write(message);
    }
}
