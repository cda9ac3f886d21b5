package ru.ixravik.uc.uccontainer.utils;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Вспомогательные проверки для запуска приложений Spring Boot (расширений).
 */
public final class SpringBootUtil {

    private SpringBootUtil() {
    }

    /** Свободен ли порт TCP на этой машине. */
    public static boolean isPortAvailable(Integer port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
