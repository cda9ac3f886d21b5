/*
 * Builds each RestTemplate on a new Apache HttpClient with its own pooling connection manager, so
 * templates from separate calls share no connections. Pool limits, the connect timeout and the
 * pool-wait timeout come from skzi.resttemplate.* properties, and only the read timeout changes
 * per call. Spring injects the fields after construction, so the field initialisers, which match
 * the defaults, matter only when the class is created without Spring.
 */
package ru.ixravik.uc.uccontainer.config;

import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Реализация фабрики для создания RestTemplate с базовой конфигурацией.
 */
@Component
public class SkziRestTemplateFactoryImpl implements RestTemplateFactory {
    
    private static final Logger log = LoggerFactory.getLogger(SkziRestTemplateFactoryImpl.class);
    
    // Значения из конфигурации
    @Value("${skzi.resttemplate.connection.MaxTotal:100}")
    private int connectionMaxTotal = 100;
    
    /**
     * With the defaults, one host can hold at most 50 of the 100 pooled connections, so two hosts
     * together can fill the pool.
     */
    @Value("${skzi.resttemplate.connection.DefaultMaxPerRoute:50}")
    private int connectionDefaultMaxPerRoute = 50;
    
    /**
     * In milliseconds: a pooled connection idle for more than 5000 ms is checked before it is
     * reused.
     */
    @Value("${skzi.resttemplate.connection.ValidateAfterInactivity:5000}")
    private int connectionValidateAfterInactivity = 5000;
    
    @Value("${skzi.resttemplate.ConnectTimeout:10000}")
    private int connectTimeout = 10000;
    
    /**
     * In milliseconds: how long a request waits for a free pooled connection before failing.
     */
    @Value("${skzi.resttemplate.ConnectionRequestTimeout:60000}")
    private int connectionRequestTimeout = 60000;

    @Override
    public RestTemplate createRestTemplate(int timeoutMinutes) {
        log.debug("Создание RestTemplate для SkziAdapterService: connectTimeout={} мс, readTimeout={} мин", 
                connectTimeout, timeoutMinutes);
        
        // Настройка пула соединений
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(connectionMaxTotal);
        connectionManager.setDefaultMaxPerRoute(connectionDefaultMaxPerRoute);
        connectionManager.setValidateAfterInactivity(connectionValidateAfterInactivity);
        
        // Создание CloseableHttpClient
        CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .build();
        
        // Настройка фабрики с таймаутами
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
        requestFactory.setConnectTimeout(connectTimeout);
        // The minutes are converted to milliseconds and cast to int, for example 30 gives
        // 1,800,000 ms; values above about 35,791 minutes overflow the int.
        requestFactory.setReadTimeout((int) TimeUnit.MINUTES.toMillis(timeoutMinutes));
        requestFactory.setConnectionRequestTimeout(connectionRequestTimeout);
        
        // Создаём RestTemplate
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        
        // Добавляем конвертер для бинарных данных
        restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
        
        return restTemplate;
    }
}
