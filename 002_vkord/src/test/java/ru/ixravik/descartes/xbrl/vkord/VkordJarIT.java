/*
 * Starts the built target/vkord-back.jar as a child java process with profile delta, CORE mode, a
 * free port and a 200 ms uptime-log interval, writing all output to a temporary log file. Once the
 * signal handler is logged, it fetches VKORD.js and the version endpoint, then sends SIGTERM. It
 * checks exit code 143 and the log lines from startup, the uptime logger, shutdown and the request
 * interceptor.
 */
package ru.ixravik.descartes.xbrl.vkord;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The packaged vkord-back.jar as the conveyor starts it (profile delta): it serves VKORD.js, reports its own and its
 * libraries' versions, logs its uptime, and on SIGTERM logs its shutdown and exits with 128 + 15.
 */
class VkordJarIT {

    @Test
    void packagedJarStartsServesAndStopsOnSigterm() throws Exception {
        int port;
        // The port is freed before the child starts, so the child can bind it through
        // -Dserver.port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path log = Files.createTempFile("vkord", ".log");
        Process vkord = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dspring.profiles.active=delta", "-Dvkord.connection-mode=CORE", "-Dserver.port=" + port,
                "-Dapplication.uptimeLoggingService.interval=200", "-jar", "target/vkord-back.jar")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // Polls the log up to 120 times at 500 ms, about 60 s. Nothing fails if the line never
            // appears; the HTTP calls that follow then fail instead.
            for (int i = 0; i < 120 && !Files.readString(log).contains("INT signal handler registered"); i++) {
                Thread.sleep(500);
            }
            HttpClient client = HttpClient.newHttpClient();
            String base = "http://localhost:" + port;
            assertThat(client.send(HttpRequest.newBuilder(URI.create(base + "/VKORD.js")).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode()).isEqualTo(200);
            assertThat(client.send(HttpRequest.newBuilder(URI.create(base + "/api/vkord-info")).build(),
                    HttpResponse.BodyHandlers.ofString()).body()).contains("\"name\":\"vkord-back\"", "\"name\":\"descartes-libs\"");
            // Gives the 200 ms uptime logger time to write before shutdown, so "Vkord uptime
            // since" is in the log.
            Thread.sleep(500);

            // On Unix, Process.destroy sends SIGTERM (signal 15), and the process is expected to
            // exit with 128 + 15 = 143.
            vkord.destroy();

            assertThat(vkord.waitFor(30, TimeUnit.SECONDS)).isTrue();
            assertThat(vkord.exitValue()).isEqualTo(128 + 15);
            assertThat(Files.readString(log)).contains("Vkord uptime since", "Received OS signal: TERM",
                    "VKORD is shutting down", "Exiting VKORD. Total Uptime", "--> GET /api/vkord-info", "<-- GET /VKORD.js 200");
        } finally {
            // Runs even when an assertion failed, so no JVM is left running; after a normal exit
            // it does nothing.
            vkord.destroyForcibly();
        }
    }
}
