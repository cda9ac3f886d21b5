/*
 * Declares sending a text message over a WebSocket and reporting its URL and port.
 */
package ru.ixravik.uc.uccontainer.service;

public interface WebSocketService {
    boolean sendMessage(String message);
    String getSocketUrl();
    String getSocketPort();
}
