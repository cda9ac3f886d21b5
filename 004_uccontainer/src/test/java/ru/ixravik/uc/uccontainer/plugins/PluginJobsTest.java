/*
 * Integration test that boots the whole application on a fixed, freshly chosen port and drives it
 * over HTTP with TestRestTemplate, checking some results directly in the database through
 * JdbcTemplate. Plug-in zips are sent to the preload endpoint to get an extract id, installed with
 * that id, started and polled until active, then stopped and deleted. Tests share the plug-in ids
 * 10001 and 140114, so each one deletes what it installed. Settings changed mid-test (JVM args,
 * the separated-adapter switch, SslConfigurator fields, the cryptcp path, deleteWaitSeconds) are
 * set back in finally blocks. Any plug-in processes still running after the last test are killed
 * forcibly.
 */
package ru.ixravik.uc.uccontainer.plugins;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;
import ru.ixravik.uc.uccontainer.config.oauth2.SslConfigurator;
import ru.ixravik.uc.uccontainer.model.PluginProcessInfo;
import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;
import ru.ixravik.uc.uccontainer.repo.skzi.SignaturaSystemKeyRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.CommonPropertiesService;
import ru.ixravik.uc.uccontainer.service.PluginManagerService;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The plug-in jobs on the running shell: the plug-in zips built by 001_ru and 003_conveyor are installed
 * through /plugin-manager, started, pinged and stopped; /crypto/signatura goes through the started SKZI
 * adapter or a remote one (use.separated.plugin.skzi); a plug-in's DB parameters; /logger/api and /params as the
 * plug-ins call them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class PluginJobsTest {

    /**
     * Absolute path under the module's target folder, so relative names resolve the same for the
     * app, the test and the child processes; profile, TLS and cryptcp folders are also created
     * under it.
     */
    static final Path WORK = Path.of("target", "plugins-it").toAbsolutePath();

    /**
     * Runs before the Spring context starts, so the app comes up with these values; suppliers are
     * read lazily, which is why the port and paths are captured in effectively final locals.
     */
    @DynamicPropertySource
    static void props(DynamicPropertyRegistry r) throws Exception {
        // Wiping the plugins folder gives every run an empty plug-in store; deleteRecursively just
        // returns false when the folder is absent.
        FileSystemUtils.deleteRecursively(WORK.resolve("plugins"));
        // With DEFINED_PORT the app listens on server.port, so this free port is used by both the
        // server and TestRestTemplate.
        int port = freePort();
        r.add("server.port", () -> port);
        // All four plug-in paths sit under WORK/plugins, the folder just wiped, so nothing
        // installed by an earlier run is seen.
        r.add("paths.plugins", () -> WORK + "/plugins/");
        r.add("paths.plugins.tmp", () -> WORK + "/plugins/tmp/");
        r.add("paths.plugins.upload", () -> WORK + "/plugins/upload/");
        r.add("paths.plugins-backend-xml", () -> WORK + "/plugins/plugins-backend.xml");
    }

    /**
     * Relative URIs such as "/plugin-manager/..." are resolved against the running server's port.
     */
    @Autowired TestRestTemplate rest;
    @Autowired JdbcTemplate jdbc;
    @Autowired AppSettingsService appSettingsService;
    @Autowired SignaturaSystemKeyRepo keyRepo;
    @Autowired CommonPropertiesService commonProperties;
    @Autowired SslConfigurator sslConfigurator;
    @Autowired PluginManagerService pluginManager;

    /**
     * Must be static for JUnit 5's default per-method lifecycle; covers a test that failed before
     * reaching stop or delete.
     */
    @AfterAll
    static void killLeftovers() {
        // The two ids are those of the SKZI plug-in and the conveyor plug-in installed below.
        for (String id : new String[]{"10001", "140114"}) {
            Process p = PluginProcessInfo.getProcess(id);
            // Descendants are killed while the parent still lives, since once it is gone its
            // children are reparented and no longer listed under it.
            if (p != null) p.descendants().forEach(ProcessHandle::destroyForcibly);
            if (p != null) p.destroyForcibly();
        }
    }

    @Test
    void skziAdapterInstalledStartedServesCryptoAndStops() throws Exception {
        // A UUID-named folder keeps profiles from earlier runs or other tests apart.
        Path profiles = Files.createDirectories(WORK.resolve("profiles-" + UUID.randomUUID()));
        makeProfile(profiles, "org", "Org");
        makeProfile(profiles, "bank", "Bank");
        // Saved so the finally block can put it back; a null previous value is written back as an
        // empty string.
        String jvmArgs = appSettingsService.getPluginJVMArgs("plugin-skzi");
        appSettingsService.setPluginJVMArgs("plugin-skzi", "-Dsignatura.profiles=" + profiles);
        try {
            skziJobs(profiles);
        } finally {
            appSettingsService.setPluginJVMArgs("plugin-skzi", jvmArgs == null ? "" : jvmArgs);
        }
    }

    private void skziJobs(Path profiles) throws Exception {
        // Keys are rows saved straight through the repository; org signs and encrypts, bank
        // decrypts what was encrypted for it.
        String orgKey = key("org"), bankKey = key("bank");

        install("../001_ru/target/plugin-skzi-1.0.0.zip");
        // the plug-in's own DB parameters reach it at start instead of the shell's
        assertEquals(0, rest.postForObject("/app-settings/db-param", Map.of("pluginId", "10001", "url", "jdbc:postgresql://localhost/skzi_db",
                "username", "skzi_user", "password", "pw", "driver", "org.postgresql.Driver", "jvmArgs", "-Dsignatura.profiles=" + profiles), Map.class).get("resultCode"));
        // the same version again is refused
        String extractId = (String) preload(new FileSystemResource("../001_ru/target/plugin-skzi-1.0.0.zip")).get("message");
        // Re-preloading the installed zip still yields an extract id; only the install step
        // refuses it.
        assertEquals("Данная версия расширения уже установлена.",
                rest.getForObject("/plugin-manager/install-plugin?extract-id=" + extractId, Map.class).get("message"));
        // The icon is served as raw bytes; finding "<svg" shows it is SVG text.
        byte[] icon = rest.getForObject("/plugin-manager/plugin-info/10001/icon", byte[].class);
        assertTrue(new String(icon, StandardCharsets.UTF_8).contains("<svg"));

        startAndAwait("10001");
        // Reads the plug-in process's environment from Linux /proc; the entries are NUL-separated
        // but contains still finds the quoted DB url and user set through db-param.
        String env = Files.readString(Path.of("/proc", String.valueOf(PluginProcessInfo.getProcess("10001").pid()), "environ"));
        assertTrue(env.contains("-Ddelta.db.url=\"jdbc:postgresql://localhost/skzi_db\"") && env.contains("-Ddelta.db.username=\"skzi_user\""), env);
        // Passing null for recipients leaves the recipientsCertificates field out of the form.
        byte[] signed = crypto("signed", "hello".getBytes(), orgKey, null).getBody();
        assertNotNull(signed);
        ResponseEntity<Map> verified = rest.postForEntity("/crypto/signatura/verify", form(signed, orgKey, null), Map.class);
        assertEquals(0, verified.getBody().get("resultCode"));
        // The recipient string names the bank profile's certificate; decrypting with the bank key
        // must give back "secret", proving the round trip.
        byte[] encrypted = crypto("encrypted", "secret".getBytes(), orgKey, "CN=Bank, O=bank").getBody();
        assertEquals("secret", new String(crypto("decrypted", encrypted, bankKey, null).getBody()));

        // Stop first so the process is gone before delete; delete then checks the plug-in is no
        // longer known.
        stop("10001");
        delete("10001");
    }

    private void delete(String id) {
        // deleteDatabaseSchema=no removes the plug-in but keeps its database schema.
        assertEquals(0, rest.exchange("/plugin-manager/delete-plugin?pluginId=" + id + "&deleteDatabaseSchema=no",
                HttpMethod.DELETE, null, Map.class).getBody().get("resultCode"));
        // resultCode 1 from plugin-info means the id is not installed.
        assertEquals(1, rest.getForObject("/plugin-manager/plugin-info/" + id, Map.class).get("resultCode"));
    }

    @Test
    void installIsRefusedWhileAnotherInstallationWaits() {
        // A preload succeeds here; only the install step is expected to refuse.
        String extractId = (String) preload(new FileSystemResource("../001_ru/target/plugin-skzi-1.0.0.zip")).get("message");
        // another installation's thread, waiting (on the database, say)
        Thread other = new Thread(() -> LockSupport.parkNanos(60_000_000_000L), "plugin_update_other");
        // The thread does nothing but park for up to 60 s, so its name is the only sign of another
        // installation in progress.
        other.start();
        try {
            // resultCode 2 is the refusal, and plugin-info returning 1 shows nothing was
            // installed.
            assertEquals(2, rest.getForObject("/plugin-manager/install-plugin?extract-id=" + extractId, Map.class).get("resultCode"));
            assertEquals(1, rest.getForObject("/plugin-manager/plugin-info/10001", Map.class).get("resultCode"));
        } finally {
            // Interrupting ends the park at once instead of leaving the thread alive for the full
            // minute.
            other.interrupt();
            // Cleans up only if the install went through anyway, so later tests start without
            // plug-in 10001.
            if (rest.getForObject("/plugin-manager/plugin-info/10001", Map.class).get("resultCode").equals(0)) delete("10001");
        }
    }

    @Test
    void approvedInstallGivesUpWhenTheOldVersionDoesNotEnd() throws Exception {
        // Plug-in 10001 must be installed so the approved install is a replacement of an existing
        // version.
        install("../001_ru/target/plugin-skzi-1.0.0.zip");
        // the old version's process, still running after a stop sent while it was starting
        Process old = new ProcessBuilder("sleep", "600").start();
        // A long sleep registered as the plug-in's process plays an old version that will not
        // exit.
        PluginProcessInfo.setProcess("10001", old);
        // Shortens the wait for the old process from 300 s to 3 s so the approved install gives up
        // within the test.
        ReflectionTestUtils.setField(pluginManager, "deleteWaitSeconds", 3);
        String extractId = (String) preload(new FileSystemResource("../001_ru/target/plugin-skzi-1.0.0.zip")).get("message");
        try {
            // assertTimeoutPreemptively runs the call in another thread and aborts it after 60 s,
            // so a hang fails the test instead of blocking the suite.
            Map<?, ?> approved = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> rest.postForObject(
                    "/plugin-manager/install-plugin-approved?extract-id=" + extractId, null, Map.class));
            // resultCode 2 means the install gave up because the old process did not end.
            assertEquals(2, approved.get("resultCode"));
        } finally {
            // Set back to 300, the value the class uses in the other tests.
            ReflectionTestUtils.setField(pluginManager, "deleteWaitSeconds", 300);
            old.destroyForcibly().waitFor();
            // Once the sleep is dead the removal proceeds in the background; up to 30 one-second
            // waits for DELETED keep it from overlapping the next test.
            for (int i = 0; i < 30 && PluginProcessInfo.getState("10001") != PluginProcessInfo.DELETED; i++) Thread.sleep(1000);
        }
    }

    @Test
    void remoteSkziAdapterServesCrypto() throws Exception {
        // This test needs only the org profile, since the adapter signs and verifies with one key.
        Path profiles = Files.createDirectories(WORK.resolve("profiles-" + UUID.randomUUID()));
        makeProfile(profiles, "org", "Org");
        // The adapter runs as a separate JVM on its own free port; its combined output goes to
        // adapter.log in the profiles folder.
        int port = freePort();
        // its own working folder: the adapter unpacks its 7-Zip natives into ./tmp, as this JVM does
        Process adapter = new ProcessBuilder("java", "-Dsignatura.profiles=" + profiles, "-jar", Path.of("../001_ru/target/skzi-adapter.jar")
                .toAbsolutePath().toString(), "--server.port=" + port).directory(profiles.toFile()).redirectErrorStream(true)
                .redirectOutput(profiles.resolve("adapter.log").toFile()).start();
        try {
            Map<String, Object> settings = Map.of("name", "it-remote-" + UUID.randomUUID(), "host", "localhost", "port", port);
            Map<?, ?> test = null;
            // test starts null so the loop makes at least one request; it retries once a second
            // for up to 60 s while the adapter JVM boots, and a never-zero reply leaves the last
            // message for the assertion below.
            for (int i = 0; i < 60 && (test == null || !test.get("resultCode").equals(0)); i++) {
                Thread.sleep(1000);
                test = rest.postForObject("/app-settings/skzi-adapter-connection-test", settings, Map.class);
            }
            assertEquals("ping success", test.get("message"));
            // The adapter must be saved before a key can point at it by these settings.
            assertEquals(0, rest.postForObject("/app-settings/skzi-adapters", List.of(settings), Map.class).get("resultCode"));
            String keyName = remoteKey(settings);
            // The boolean body turns on routing of crypto calls to each key's own adapter; the
            // finally block turns it off again.
            rest.postForObject("/app-settings/use-separated-skzi-adapters", true, Map.class);
            // Ping by key name goes to the adapter the key was saved with.
            assertEquals("ping success", rest.getForObject("/app-settings/skzi-adapter-ping?keyName=" + keyName, Map.class).get("message"));
            // with the switch on, the key's adapter serves the crypto, not the local plug-in
            byte[] signed = crypto("signed", "hello".getBytes(), keyName, null).getBody();
            assertEquals(0, rest.postForEntity("/crypto/signatura/verify", form(signed, keyName, null), Map.class).getBody().get("resultCode"));
        } finally {
            rest.postForObject("/app-settings/use-separated-skzi-adapters", false, Map.class);
            adapter.destroyForcibly();
        }
    }

    @Test
    void remoteSkziAdapterUnreachableOrUnset() throws Exception {
        String unavailable = "\"Адаптер к СКЗИ\" недоступен: просьба установить и/или активировать расширение.";
        // freePort returns a port nobody listens on, so connections to this adapter fail.
        Map<String, Object> dead = Map.of("name", "it-dead-" + UUID.randomUUID(), "host", "localhost", "port", freePort());
        assertEquals(unavailable, rest.postForObject("/app-settings/skzi-adapter-connection-test", dead, Map.class).get("message"));
        String deadKey = remoteKey(dead), noAdapterKey = key("org");
        // With the switch still off, ping by key answers with the switch-off message instead of
        // trying the adapter.
        assertTrue(((String) rest.getForObject("/app-settings/skzi-adapter-ping?keyName=" + deadKey, Map.class).get("message"))
                .startsWith("Отключена настройка"));
        rest.postForObject("/app-settings/use-separated-skzi-adapters", true, Map.class);
        try {
            assertEquals(unavailable, rest.getForObject("/app-settings/skzi-adapter-ping?keyName=" + deadKey, Map.class).get("message"));
            // Reading the body as a String lets the error text be compared directly with the
            // unavailable message.
            ResponseEntity<String> r = rest.postForEntity("/crypto/signatura/signed", form("x".getBytes(), deadKey, null), String.class);
            assertEquals(503, r.getStatusCodeValue());
            assertEquals(unavailable, r.getBody());
            // A key saved with no adapter gets its own error message once the switch is on.
            r = rest.postForEntity("/crypto/signatura/signed", form("x".getBytes(), noAdapterKey, null), String.class);
            assertTrue(r.getBody().endsWith("В настройках ключа Сигнатуры не указан удаленный адаптер СКЗИ."), r.getBody());
        } finally {
            rest.postForObject("/app-settings/use-separated-skzi-adapters", false, Map.class);
        }
    }

    @Test
    void skziHttpsClientTrustsTheConfiguredTruststore() throws Exception {
        // an SKZI adapter over HTTPS whose certificate only skzi.ssl.truststore.location trusts
        Path store = Files.createDirectories(WORK.resolve("tls-" + UUID.randomUUID())).resolve("adapter.p12");
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "adapter", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keystore", store.toString(), "-storepass", "changeit").start().waitFor());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // KeyStore.getInstance(File, password) detects the store's type from the file itself.
        keys.init(KeyStore.getInstance(store.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; the server only needs its own
        // key.
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back later from getAddress.
        HttpsServer adapter = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        adapter.setHttpsConfigurator(new HttpsConfigurator(tls));
        adapter.createContext("/ping/", exchange -> {
            // A length of -1 sends the 200 status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        adapter.start();
        // Reflection sets the configurator's fields directly, so the next createHttpClient uses
        // this store without a context restart.
        ReflectionTestUtils.setField(sslConfigurator, "sslEnabled", true);
        ReflectionTestUtils.setField(sslConfigurator, "truststoreLocation", store.toString());
        ReflectionTestUtils.setField(sslConfigurator, "truststorePassword", "changeit");
        ReflectionTestUtils.setField(sslConfigurator, "truststoreType", "PKCS12");
        try (CloseableHttpClient client = sslConfigurator.createHttpClient();
             CloseableHttpResponse r = client.execute(new HttpGet("https://localhost:" + adapter.getAddress().getPort() + "/ping/"))) {
            // A 200 proves the handshake succeeded against a certificate trusted only by the
            // configured store.
            assertEquals(200, r.getStatusLine().getStatusCode());
        } finally {
            // Turns SSL off and blanks the store location so other tests build plain clients.
            ReflectionTestUtils.setField(sslConfigurator, "sslEnabled", false);
            ReflectionTestUtils.setField(sslConfigurator, "truststoreLocation", "");
            adapter.stop(0);
        }
    }

    @Test
    void pluginDbConnectionIsChecked() {
        // Copied into a HashMap so entries can be replaced below.
        Map<String, Object> db = new HashMap<>((Map<String, Object>) rest.getForObject("/app-settings/db-params/default", Map.class).get("data"));
        assertEquals("Соединение с БД успешно установлено.", rest.postForObject("/app-settings/check-db-connection", db, Map.class).get("message"));
        db.put("url", ((String) db.get("url")).replaceFirst("[^/?]+(?=\\?|$)", "no_such_db"));
        assertTrue(((String) rest.postForObject("/app-settings/check-db-connection", db, Map.class).get("message"))
                .contains("\"no_such_db\" does not exist"));
        // An Oracle driver with a PostgreSQL url gives the generic wrong-parameters message.
        db.put("driver", "oracle.jdbc.OracleDriver");
        assertEquals("Неверные параметры подключения.", rest.postForObject("/app-settings/check-db-connection", db, Map.class).get("message"));
    }

    @Test
    void conveyorInstalledStartedWritesJournalAndStops() throws Exception {
        // coalesce gives 0 on an empty journal, so the id > before check below still works.
        long before = jdbc.queryForObject("select coalesce(max(id),0) from uncl_core.log_action_ext", Long.class);
        install("../003_conveyor/target/conveyor-1.0.0.zip");
        // The installed conveyor must appear in the plug-in list read from the database.
        assertTrue(rest.getForObject("/plugin-manager/plugins-db", String.class).contains("\"pluginId\":\"140114\""));
        startAndAwait("140114");
        // Exactly one CONVEYOR_START row newer than before shows the conveyor wrote its start to
        // the journal.
        assertEquals(1, jdbc.queryForObject("select count(*) from uncl_core.log_action_ext where id > ? "
                + "and action_id = 'CONVEYOR_START'", Integer.class, before));
        stop("140114");
        delete("140114");
    }

    @Test
    void cryptoproSignsThroughCryptcp() throws Exception {
        // an own certificate with its key in the cryptcp stand-in's store (stubs/cryptcp), picked by thumbprint
        Path dir = Files.createDirectories(WORK.resolve("cryptcp-" + UUID.randomUUID()));
        // The file name carries the folder's UUID, so runs do not overwrite each other's
        // certificates.
        Path own = Path.of("/var/opt/cryptcp-stub/store", "plugins-it-" + dir.getFileName() + ".pem");
        assertEquals(0, new ProcessBuilder("bash", "-c", "openssl req -x509 -newkey rsa:2048 -noenc -keyout k.pem -out c.pem "
                + "-days 2 -subj /CN=PluginsIT && cat c.pem k.pem > " + own).directory(dir.toFile()).start().waitFor());
        Process fp = new ProcessBuilder("openssl", "x509", "-in", own.toString(), "-noout", "-fingerprint", "-sha1").start();
        // The regex drops everything up to '=', the colons and whitespace: "SHA1
        // Fingerprint=AB:CD:EF\n" becomes "ABCDEF".
        String thumbprint = new String(fp.getInputStream().readAllBytes()).replaceAll(".*=|:|\\s", "");
        // The current path is kept so the finally block can write it back, empty when it was
        // unset.
        String cryptcp = commonProperties.getProperty("cabinet.cryptcp");
        commonProperties.setProperty("cabinet.cryptcp", "/usr/local/bin/cryptcp");
        try {
            ResponseEntity<byte[]> signed = rest.postForEntity("/crypto/cryptopro/signed", form("hello".getBytes(), thumbprint, null), byte[].class);
            // The result header "0" marks a successful signature.
            assertEquals("0", signed.getHeaders().getFirst("result"));
            Files.write(dir.resolve("sig"), signed.getBody());
            Files.write(dir.resolve("data"), "hello".getBytes());
            // -noverify skips the chain check of the self-signed certificate while still checking
            // the signature over "hello".
            assertEquals(0, new ProcessBuilder("openssl", "cms", "-verify", "-inform", "DER", "-in", "sig", "-content", "data",
                    "-noverify", "-binary").directory(dir.toFile()).start().waitFor());
        } finally {
            commonProperties.setProperty("cabinet.cryptcp", cryptcp == null ? "" : cryptcp);
            Files.deleteIfExists(own);
        }
    }

    @Test
    void brokenZipsAndUnknownPluginsAreRefused() {
        assertEquals("Несовместимое расширение файла. Поддерживается только архив .zip",
                preload(named("plugin.rar", new byte[]{1})).get("message"));
        // Zero-filled bytes under a .zip name pass the extension check but fail as an archive,
        // giving resultCode 1.
        assertEquals(1, preload(named("empty.zip", new byte[22])).get("resultCode"));
        assertEquals("Такое расширение не установлено",
                rest.postForObject("/plugin-manager/stop-plugin", "no-such-plugin", Map.class).get("message"));
        ResponseEntity<byte[]> r = crypto("signed", "x".getBytes(), "no-such-key-" + UUID.randomUUID(), null);
        // The result header carries Base64 UTF-8 text, decoded before looking for the
        // key-not-found message.
        assertTrue(decoded(r.getHeaders().getFirst("result")).contains("Не найден ключ"));
    }

    @Test
    void pluginJournalAndParams() {
        // log-action-begin returns the new action's id, used by the event, the end call and the
        // queries below.
        Long id = rest.getForObject("/logger/api/log-action-begin?actionTypeId=CONVEYOR_REPORT_CREATE"
                + "&extName=conveyor&version=1.0.0", Long.class);
        rest.postForEntity("/logger/api/log-event?actionId=" + id + "&source=it&msg=ev&eventStateId=3", null, Void.class);
        rest.postForEntity("/logger/api/log-action-end?actionId=" + id + "&msg=done&actionStateId=3", null, Void.class);
        // The row must show the end message, state 3 and a set tsend, so log-action-end updated
        // it.
        assertEquals("done", jdbc.queryForObject("select msg from uncl_core.log_action_ext where id = ? and state_id = 3 "
                + "and tsend is not null", String.class, id));
        assertEquals("ev", jdbc.queryForObject("select msg from uncl_core.log_event_ext where log_action_ext_id = ?",
                String.class, id));
        assertEquals(0, rest.getForObject("/params/email", Map.class).get("resultCode"));
        // The catalog flags for id 1 come back under data, and the system flag must be true.
        assertEquals(Boolean.TRUE, ((Map) rest.getForObject("/params/1/active-catalogs", Map.class).get("data")).get("system"));
    }

    private void install(String zip) {
        Map<?, ?> preload = preload(new FileSystemResource(zip));
        // The preload map is passed as the failure message so a refusal shows why.
        assertEquals(0, preload.get("resultCode"), String.valueOf(preload));
        // On success the preload's message field is the extract id.
        Map<?, ?> installed = rest.getForObject("/plugin-manager/install-plugin?extract-id=" + preload.get("message"), Map.class);
        assertEquals("Расширение успешно установлено", installed.get("message"));
    }

    private void startAndAwait(String id) throws InterruptedException {
        // The plug-in id is posted as the raw body.
        rest.postForObject("/plugin-manager/start-plugin", id, Map.class);
        Map<?, ?> info = null;
        // Polls once a second for up to 120 s until the plug-in is ACTIVE and its ping succeeded;
        // on timeout the asserts below report the last state.
        for (int i = 0; i < 120; i++) {
            Thread.sleep(1000);
            info = (Map<?, ?>) rest.getForObject("/plugin-manager/plugin-info/" + id, Map.class).get("data");
            if ("ACTIVE".equals(info.get("state")) && "ping success".equals(info.get("responseMsg"))) break;
        }
        assertEquals("ACTIVE", info.get("state"));
        // The port endpoint must match the port shown in plugin-info.
        assertEquals(info.get("port"), rest.getForObject("/plugin-manager/plugin-info/" + id + "/port", String.class));
    }

    private void stop(String id) throws InterruptedException {
        assertEquals(0, rest.postForObject("/plugin-manager/stop-plugin", id, Map.class).get("resultCode"));
        // The process is looked up after stop-plugin, and up to 60 one-second waits are allowed
        // for it to exit.
        Process p = PluginProcessInfo.getProcess(id);
        for (int i = 0; i < 60 && p.isAlive(); i++) Thread.sleep(1000);
        assertFalse(p.isAlive());
    }

    private Map<?, ?> preload(Object zip) {
        LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // pluginZIP is the multipart field name the preload endpoint reads; the value is a file or
        // an in-memory resource.
        body.add("pluginZIP", zip);
        return rest.postForObject("/plugin-manager/preload-plugin-info", body, Map.class);
    }

    /**
     * op is the last path segment: signed, verify, encrypted or decrypted.
     */
    private ResponseEntity<byte[]> crypto(String op, byte[] data, String keyName, String recipients) {
        return rest.postForEntity("/crypto/signatura/" + op, form(data, keyName, recipients), byte[].class);
    }

    private LinkedMultiValueMap<String, Object> form(byte[] data, String keyName, String recipients) {
        LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", named("data.txt", data));
        body.add("keyName", keyName);
        if (recipients != null) body.add("recipientsCertificates", recipients);
        return body;
    }

    /**
     * ByteArrayResource has no file name by default; overriding getFilename makes the multipart
     * part go out as an uploaded file.
     */
    private static ByteArrayResource named(String name, byte[] data) {
        return new ByteArrayResource(data) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    /**
     * Decodes the Base64 header and reads the bytes as UTF-8.
     */
    private static String decoded(String header) {
        return new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8);
    }

    /**
     * Creates a key on the org profile with an empty PIN that points at the given adapter, through
     * the HTTP endpoint, and returns its unique name.
     */
    private String remoteKey(Map<String, Object> adapter) {
        String name = "it-remote-key-" + UUID.randomUUID();
        assertEquals(0, rest.postForObject("/app-settings/signatura-system-keys",
                List.of(Map.of("name", name, "profileName", "org", "pinCode", "", "skziAdapter", adapter)), Map.class).get("resultCode"));
        return name;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose; closing the socket frees the port for the caller to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Saved straight through the repository, not over HTTP; the UUID keeps names unique across
     * tests and runs.
     */
    private String key(String profile) {
        SignaturaSystemKey key = new SignaturaSystemKey();
        key.setName("it-" + profile + "-" + UUID.randomUUID());
        key.setProfileName(profile);
        key.setPinCode("");
        return keyRepo.save(key).getName();
    }

    private static void makeProfile(Path dir, String name, String cn) throws Exception {
        // The script path is relative to the module folder the test runs from; it gets the folder,
        // profile name and CN, and its output goes to <name>.log.
        Process p = new ProcessBuilder("bash", "../stubs/signatura/make-profile.sh", dir.toString(), name, cn)
                .redirectErrorStream(true).redirectOutput(new File(dir.toFile(), name + ".log")).start();
        assertEquals(0, p.waitFor());
    }
}
