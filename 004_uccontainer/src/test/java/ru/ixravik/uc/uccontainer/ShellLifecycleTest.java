/*
 * Runs the whole shell program on a background thread through DeltaCoreApplication.run, on a free
 * port with the test profile, and drives it over HTTP. start picks the port and waits for /ping,
 * and waitFor polls until the shell is up or down. Each lifecycle test then ends the program by an
 * endpoint or by the stop file and joins the thread. The port field is shared by start, get and
 * ping, so start must run before any request. The last test calls DeltaInitializer.startPostgreSQL
 * directly, with a script it writes into a sqldb folder of the working directory.
 */
package ru.ixravik.uc.uccontainer;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

/**
 * The shell as a program (DeltaCoreApplication.run, as main runs it): it ends on /app/stop and on the
 * stop file, and comes up again after /app/restart.
 */
class ShellLifecycleTest {

    /**
     * A shared client whose 2-second connect timeout makes a ping fail fast while nothing listens
     * on the port; each request also sets its own 30-second timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();

    private int port;

    private Thread start() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket closes at the end of the
        // block so the shell can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // run blocks for the program's whole life, so the thread stays alive exactly as long as
        // the program does.
        Thread shell = new Thread(() -> DeltaCoreApplication.run(
                new String[]{"--server.port=" + port, "--spring.profiles.active=test"}));
        shell.start();
        // Waits at most 1200 tries of 100 ms, about two minutes plus request time, for the shell
        // to answer.
        assertThat(waitFor(true)).as("shell answers /ping").isTrue();
        return shell;
    }

    private boolean ping() {
        try {
            // Any status other than 200 counts as down, just like a refused connection.
            return get("/ping").statusCode() == 200;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private boolean waitFor(boolean up) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            if (ping() == up) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private void getIgnoringClose(String path) throws InterruptedException {
        try {
            get(path);
        } catch (IOException e) {
            // the shell may close the connection while it stops
        }
    }

    @Test
    void appStopEndsTheProgram() throws Exception {
        Thread shell = start();
        getIgnoringClose("/app/stop");
        // Waits up to 120 s; a thread that is no longer alive means run has returned.
        shell.join(120_000);
        assertThat(shell.isAlive()).isFalse();
        assertThat(ping()).isFalse();
    }

    @Test
    void appRestartBringsTheShellBack() throws Exception {
        Thread shell = start();
        getIgnoringClose("/app/restart");
        assertThat(waitFor(false)).as("old shell stopped").isTrue();
        assertThat(waitFor(true)).as("new shell answers").isTrue();
        // The same thread is still alive after the restart, so the restart happens inside the one
        // run call rather than ending it.
        assertThat(shell.isAlive()).isTrue();
        getIgnoringClose("/app/stop");
        shell.join(120_000);
        assertThat(shell.isAlive()).isFalse();
    }

    @Test
    void stopFileEndsTheProgram() throws Exception {
        Thread shell = start();
        // An empty file at ~/.delta/delta.stop; the test expects the shell both to stop and to
        // remove the file.
        Path stopFile = Path.of(System.getProperty("user.home"), ".delta", "delta.stop");
        Files.createDirectories(stopFile.getParent());
        Files.writeString(stopFile, "");
        shell.join(120_000);
        assertThat(shell.isAlive()).isFalse();
        assertThat(stopFile).doesNotExist();
    }

    @Test
    void bundledDatabaseStartScriptHasEndedBeforeTheStartGoesOn() throws Exception {
        // delta.db.startpostgresql=yes: the lock reset that follows needs the database the script starts
        Path dir = Path.of("sqldb");
        // Requiring the folder to be absent first keeps the recursive delete in finally from
        // removing a folder that was already there.
        assertThat(dir).doesNotExist();
        Path script = Files.createDirectories(dir).resolve("start_sqldb.sh");
        // The script sleeps 2 s before creating "started" in its working directory. Finding that
        // file right after startPostgreSQL returns shows the call waited for the script to end.
        Files.writeString(script, "#!/bin/bash\nsleep 2\ntouch started\n");
        assertThat(script.toFile().setExecutable(true)).isTrue();
        try {
            DeltaInitializer.startPostgreSQL();
            assertThat(dir.resolve("started")).exists();
        } finally {
            FileSystemUtils.deleteRecursively(dir);
        }
    }
}
