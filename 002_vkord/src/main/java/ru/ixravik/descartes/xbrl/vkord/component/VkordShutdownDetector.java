/*
 * Logs how and when the JVM shuts down. A shutdown hook registered right after bean construction
 * logs a warning, the name of the thread group running the hook, and the uptime in whole minutes.
 * Once the application is ready, handlers for TERM and INT are installed. They log the signal and
 * call System.exit with 128 plus the signal number, and that exit runs the same hook.
 */
package ru.ixravik.descartes.xbrl.vkord.component;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import sun.misc.Signal;
import sun.misc.SignalHandler;

@Component
@Slf4j
public class VkordShutdownDetector {

    @PostConstruct
    public void init() {
        // Registered during construction, so the hook is in place before the signal handlers that
        // rely on it are installed.
        registerShutdownHook();
    }

    private void registerShutdownHook() {
        // The JVM starts this thread at shutdown, including shutdowns triggered by System.exit in
        // CustomSignalHandler.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.warn("VKORD is shutting down");
            detectShutdownCause();
            logFinalState();
        }));
    }

    private void detectShutdownCause() {
        try {
            log.warn("Analyzing shutdown cause...");

            // Группа потока, выполняющего завершение
            Thread shutdownThread = Thread.currentThread();
            // getThreadGroup returns null for a thread that has died, so the name is read only
            // when a group exists.
            if (shutdownThread.getThreadGroup() != null) {
                log.info("Shutdown thread group: {}", shutdownThread.getThreadGroup().getName());
            }

        } catch (Exception e) {
            // The exception is logged and swallowed so the hook still reaches logFinalState.
            log.error("Error analyzing shutdown cause", e);
        }
    }

    private void logFinalState() {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        // Integer division truncates, so an uptime of 125000 ms is logged as 2 minutes.
        log.info("Exiting VKORD. Total Uptime: {} minutes",
                runtimeMxBean.getUptime() / (1000 * 60));
    }

    @EventListener(ApplicationReadyEvent.class)
    public void setupSignalHandlers() {
        // Обработчики стандартных сигналов
        try {
            // Each signal has its own try block, so an IllegalArgumentException for TERM does not
            // stop INT from being registered.
            sun.misc.Signal.handle(new sun.misc.Signal("TERM"),
                    new CustomSignalHandler("TERM"));
            log.info("TERM signal handler registered");
        } catch (IllegalArgumentException e) {
            log.warn("TERM signal not available on this OS");
        }

        try {
            sun.misc.Signal.handle(new sun.misc.Signal("INT"),
                    new CustomSignalHandler("INT"));
            log.info("INT signal handler registered");
        } catch (IllegalArgumentException e) {
            log.warn("INT signal not available on this OS");
        }

        // Невозможно установить обработчик для сигнала SIGKILL (сигнал 9), он недоступен программно
        log.warn("SIGKILL (signal 9) cannot be caught or handled by the application");
    }

    private static class CustomSignalHandler implements SignalHandler {
        /**
         * Used only in the log message; the exit code comes from the signal's own number.
         */
        private final String signalName;

        public CustomSignalHandler(String signalName) {
            this.signalName = signalName;
        }

        @Override
        public void handle(sun.misc.Signal signal) {
            // The default handler is replaced, so the process ends through the System.exit below.
            // On Linux TERM is 15, which gives exit status 143.
            log.info("Received OS signal: {} ({})",
                    signalName, signal.getNumber());

            // Завершение с кодом 128 + номер сигнала
            System.exit(128 + signal.getNumber());
        }
    }
}
