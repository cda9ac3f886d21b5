/*
 * Exposes server-sent events over HTTP and passes every call to SseService. Subscribing is gated
 * by a configuration flag and is refused with 403 when the flag is off. The send and broadcast
 * endpoints forward messages without checking that flag. CORS allows any origin on all three
 * endpoints.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.service.notification.SseService;

@SwaggerDefinition(tags = {
        @Tag(description = "SSE", name = "SSE")
})
@Api(value = "API SSE - события от сервера", tags = {"API для работы с сообщениями от сервера"})
@RestController
@RequestMapping("sse-api")
@CrossOrigin(origins = "*")
public class SSEApiController {

    private static final Logger log = LoggerFactory.getLogger(SSEApiController.class);

    private final SseService sseService;
    private final ConfigProperties configProperties;

    @ApiOperation(value = "Подписка SSE на события сервера",notes = "Возвращает SseEmitter")
    @GetMapping(value = "/subscribe",  produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter subscribe() throws HttpResponseException {
        // The flag is read on every request, and no emitter is created when it is false.
        if(configProperties.isSseEnable()) {
            return sseService.subscribe();
        } else {
            // Spring turns ResponseStatusException into a 403 response carrying this reason text.
            throw  new ResponseStatusException(HttpStatus.FORBIDDEN, "Функция отключена");
        }
    }

    @ApiOperation(value = "Отправка сообщения пользователю")
    @PostMapping("/send-message")
    public void sendMessage(@RequestParam String uid, @RequestParam String message) {
        // Both request parameters are required, so Spring rejects a request missing either one
        // with 400 before this line runs. The message body is written to the debug log.
        log.debug("sse-api/send-message to {}:{}", uid, message);
        sseService.sendMessage(uid, message);
    }

    @ApiOperation(value = "Отправка сообщения всем пользователям")
    @PostMapping("/broadcast-message")
    public void broadcastMessage(@RequestParam String message) {
        // Delivery to every subscriber is left to SseService; the endpoint returns an empty 200
        // once that call completes without an exception.
        log.debug("sse-api/broadcast-message :{}", message);
        sseService.broadcastMessage(message);
    }


    // As the only constructor, it is used by Spring for dependency injection.
    public SSEApiController(final SseService sseService,
                            final ConfigProperties configProperties) {
        this.sseService = sseService;
        this.configProperties = configProperties;
    }
}
