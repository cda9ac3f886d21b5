/*
 * Decides which RestTemplate responses count as errors and how they are raised. Any 4xx or 5xx
 * status is an error. A 404 is only logged at info level and swallowed, so the calling request
 * returns normally. Every other error status goes to Spring's DefaultResponseErrorHandler, which
 * throws the matching client or server exception.
 */
package ru.ixravik.uc.uccontainer.config;

import java.io.IOException;

import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * класс обработчика ошибок
 */
@Component
@Deprecated
public class RestTemplateResponseErrorHandler implements ResponseErrorHandler {

    private static final Logger log = LoggerFactory.getLogger(RestTemplateResponseErrorHandler.class);
    
    @Override
    public boolean hasError(ClientHttpResponse httpResponse)
      throws IOException {
  
        // The series check covers the whole 400–599 range, so any other status reaches the caller
        // without handleError being called.
        return (httpResponse.getStatusCode().series() == HttpStatus.Series.CLIENT_ERROR 
          || httpResponse.getStatusCode().series() == HttpStatus.Series.SERVER_ERROR);
    }
  
    @Override
    public void handleError(ClientHttpResponse httpResponse)
      throws IOException {
  
        // обработка исключения (срабатывает при закрытии плагина)
        if (httpResponse.getStatusCode() == HttpStatus.NOT_FOUND) {
            try {
                throw new NotFoundException("Plugin has already shutdown!");
            } catch (NotFoundException nfe) {
                log.info("Error of Connection through RESTEMPLATE!");
            }
        } else {
            new DefaultResponseErrorHandler().handleError(httpResponse);
        }
        return;
    }
}
