/*
 * Handles STOMP traffic: a client message sent to /send/message is rebroadcast to /message
 * subscribers. Session connect and disconnect events are logged with the current time.
 */
package ru.ixravik.uc.uccontainer.controller;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.handler.annotation.MessageExceptionHandler;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessageSendingOperations;
import org.springframework.stereotype.Controller;
import org.springframework.web.socket.messaging.SessionConnectEvent;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

@Controller
public class WebSocketController {

	private static final Logger log = LoggerFactory.getLogger(WebSocketController.class);
	
    @Autowired
    private SimpMessageSendingOperations messagingTemplate;

    @MessageMapping("/send/message")
    public String processMessageFromClient(String message) throws Exception {
    	// Broadcasting first means every subscriber of /message gets the text. The returned string
    	// is then also handled by Spring's default reply routing.
    	messagingTemplate.convertAndSend( "/message", message);
    	return message;
    }

    /**
     * Catches exceptions thrown by this controller's message handlers and turns each one into its
     * message text as the reply.
     */
    @MessageExceptionHandler
    public String handleException(Throwable exception) {
        return exception.getMessage();
    }

    @EventListener(SessionConnectEvent.class)
    public void handleWebsocketConnectListner(SessionConnectEvent event) {
    	log.info("Received a new web socket connection : " + LocalDateTime.now() );
    }

    @EventListener(SessionDisconnectEvent.class)
    public void handleWebsocketDisconnectListner(SessionDisconnectEvent event) {
    	log.info("session closed : " + LocalDateTime.now() );
    }
	
}
