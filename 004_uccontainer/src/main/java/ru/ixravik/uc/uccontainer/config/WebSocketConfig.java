/*
 * Uses Spring's in-memory simple broker. Frames sent to /app/... are routed to the application's
 * message handlers, and anything published under /message is relayed to every subscriber of that
 * destination.
 */
package ru.ixravik.uc.uccontainer.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP over SockJS at /socket: clients send to /app/..., the shell broadcasts on /message.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker("/message");
        registry.setApplicationDestinationPrefixes("/app");
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // setAllowedOriginPatterns("*") accepts any origin, and SockJS adds fallback transports
        // where a plain WebSocket cannot connect.
        registry.addEndpoint("/socket").setAllowedOriginPatterns("*").withSockJS();
    }
}
