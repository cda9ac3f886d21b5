/*
 * Logs every request that reaches a handler twice. preHandle stores the start time as a request
 * attribute and logs the method, the URI with any query string, and the client address.
 * afterCompletion reads that attribute back and logs the status, the elapsed milliseconds, and any
 * exception raised.
 */
package ru.ixravik.descartes.xbrl.vkord.config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Журнал входящих запросов: метод, путь, адрес клиента; по завершении — статус и длительность.
 */
@Slf4j
@Component
public class RequestLoggingInterceptor implements HandlerInterceptor {

    /**
     * Prefixing the key with the class name keeps it apart from other request attributes.
     */
    private static final String START_TIME = RequestLoggingInterceptor.class.getName() + ".start";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        request.setAttribute(START_TIME, System.currentTimeMillis());
        log.info("--> {} {}{} from {}", request.getMethod(), request.getRequestURI(),
                request.getQueryString() == null ? "" : "?" + request.getQueryString(), request.getRemoteAddr());
        // Returning true lets every request go on to its handler, so this interceptor only
        // observes.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        Object start = request.getAttribute(START_TIME);
        // If the attribute is absent or is not a Long, the duration is logged as -1 rather than
        // failing.
        long took = start instanceof Long ? System.currentTimeMillis() - (Long) start : -1;
        log.info("<-- {} {} {} ({} ms){}", request.getMethod(), request.getRequestURI(), response.getStatus(), took,
                ex == null ? "" : " " + ex);
    }
}
