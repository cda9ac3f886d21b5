/*
 * Connects this application as a STOMP client to its own "/socket" endpoint on the local server
 * port and publishes string messages to "/app/send/message". The client uses SockJS over a plain
 * WebSocket transport only. After the application is ready, init builds the client and starts a
 * background thread that retries the connection. sendMessage reconnects synchronously if no live
 * session exists. Both paths share one volatile session field and go through the synchronized
 * connectSession, so initWebSocket must have created stompClient before either one connects.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import ru.ixravik.uc.uccontainer.controller.WebSocketController;

@Service
public class WebSocketServiceImpl implements WebSocketService {
    private static final Logger log = LoggerFactory.getLogger(WebSocketServiceImpl.class);
    @Value("${server.port}")
    private String port;
    @Autowired
    WebSocketController controller;

    /**
     * Null until the first successful connect; volatile so a session set by the background thread
     * is seen by sendMessage callers without taking the lock.
     */
    private volatile StompSession stompSession = null;
    private static final int TRY_COUNT = 20;
    private final static String MESSAGE_PATH = "/app/send/message";
    private WebSocketStompClient stompClient;
    /**
     * Default value until initWebSocket rebuilds it from the configured port, so getSocketUrl
     * returns this default if it is called before the application is ready.
     */
    private String SOCKET_URL = "ws://localhost:8080/socket";

    private void initWebSocket() {
        SOCKET_URL = String.format("ws://localhost:%s/socket", port);
        List<Transport> transports = new ArrayList<>();
        transports.add(new WebSocketTransport(new StandardWebSocketClient()));
        SockJsClient sockJsClient = new SockJsClient(transports);
        stompClient = new WebSocketStompClient(sockJsClient);
        stompClient.setMessageConverter(new MappingJackson2MessageConverter());
        // подключение к сокету в фоне с несколькими попытками
        new Thread(new Runnable(){
            @Override
            public void run() {
                int tryNum = 0;
                // Stops once a session exists or the 20 tries are used up; with no injected
                // controller, no attempt is made at all.
                while (stompSession == null && tryNum < TRY_COUNT && controller != null) {
                    try {
                        connectSession();
                        return;
                    } catch (Exception e) {
                        // On the twentieth failure (tryNum 19) the error is logged and the thread
                        // ends, so there are at most 19 pauses of 3 s, and each attempt itself may
                        // wait up to 100 s.
                        if (tryNum == TRY_COUNT - 1) {
                            log.error(e.getMessage());
                            return;
                        }
                        tryNum++;
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException f) {
                            // Restores the interrupt status instead of discarding it; the loop
                            // then goes on to the next attempt.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }

        } ).start();
    }

    @EventListener(ApplicationReadyEvent.class)
    public void init() throws InterruptedException, ExecutionException, TimeoutException {
        // Runs only after the application is ready, so the embedded server on this port is already
        // accepting connections.
        initWebSocket();
    }

    /**
     * Synchronized on this service and re-checks the session inside the lock, so the retry thread
     * and concurrent senders cannot open two sessions; get blocks up to 100 s and throws on
     * timeout or a failed handshake.
     */
    private synchronized StompSession connectSession() throws Exception {
        if (stompSession == null || !stompSession.isConnected()) {
            stompSession = stompClient.connect(SOCKET_URL, new StompSessionHandlerAdapter() {
            }).get(100, TimeUnit.SECONDS);
        }
        return stompSession;
    }

    @EventListener(ContextClosedEvent.class)
    public void disconnect() throws InterruptedException, ExecutionException, TimeoutException {
    }

    @Override
    public boolean sendMessage(String message) {
        // If there is no connected session yet (or it has dropped), this tries once synchronously
        // and can block the caller for up to 100 s.
        if (stompSession == null || !stompSession.isConnected()) {
            try {
                connectSession();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }


        // A session that exists but has disconnected still reaches send here; any exception from
        // it is logged and the method returns false.
        if (stompSession != null) {
            try {
                // Serialises sends from different caller threads on the one shared session.
                synchronized (stompSession) {
                    // Concatenating with "" turns a null message into the text "null" rather than
                    // failing.
                    stompSession.send(MESSAGE_PATH, "" + message);
                }
                return true;
            } catch (Exception e) {
                log.error("Ошибка отправки сообщения в сокет: " + message + " " + e.getMessage());
            }
        }
        return false;
    }

    @Override
    public String getSocketUrl() {
        return SOCKET_URL;
    }

    @Override
    public String getSocketPort() {
        return port;
    }
}
