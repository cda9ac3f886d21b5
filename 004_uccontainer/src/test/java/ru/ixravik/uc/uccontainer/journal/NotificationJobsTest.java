package ru.ixravik.uc.uccontainer.journal;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;

/** Notifications to STOMP and mail, SSE, and the support e-mail with the shell's logs. */
class NotificationJobsTest extends JournalTestBase {
    /**
     * Registers a plugin in the shell so that the support mail's plugin list can be checked.
     */
    @Autowired
    PluginsRegister plugins;

    @Test
    void pluginNoticeIsListedAndPushedToStompSubscriber() throws Exception {
        // SockJS over a standard WebSocket client; the string converter hands payloads over as
        // plain text.
        WebSocketStompClient client = new WebSocketStompClient(
                new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
        client.setMessageConverter(new StringMessageConverter());
        // The handler needs no callbacks; get waits up to 20 s for the connection.
        StompSession session = client.connect("ws://localhost:" + PORT + "/socket", new StompSessionHandlerAdapter() {
        }).get(20, TimeUnit.SECONDS);
        // Frames arrive on the client's threads and are handed over to the test thread through
        // this queue.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Subscribing before the action is logged ensures the push cannot be missed.
        session.subscribe("/message", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return String.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                received.add((String) payload);
            }
        });

        String msg = "notice " + UUID.randomUUID();
        pluginAction("JournalNotice", msg, true);
        String pushed = null;
        // Skips other pushes until one contains this notice; a poll that times out after 60 s
        // returns null and fails the test.
        while (pushed == null || !pushed.contains(msg)) {
            pushed = received.poll(60, TimeUnit.SECONDS);
            assertThat(pushed).as("STOMP push").isNotNull();
        }
        // The shell reports the same STOMP URL the test connected to.
        assertThat(rest.getForObject("/stomp/notification/url", Map.class).get("data"))
                .isEqualTo("ws://localhost:" + PORT + "/socket");
        rest.getForObject("/stomp/notification/send?msg={m}", Map.class, "direct " + msg);
        // pushed holds the notice at this point, so the loop always polls at least once for the
        // direct message.
        while (!pushed.equals("direct " + msg)) {
            pushed = received.poll(20, TimeUnit.SECONDS);
            assertThat(pushed).as("STOMP direct send").isNotNull();
        }
        session.disconnect();

        // Finds this notice in the list by its text; its id is nested in the entry's "data" map.
        Map<?, ?> notice = ((List<Map<?, ?>>) rest.getForObject("/shell/notification/list", Map.class).get("data"))
                .stream().filter(n -> msg.equals(n.get("text"))).findFirst().orElseThrow();
        Object id = ((Map<?, ?>) notice.get("data")).get("id");
        // Marking the notice read must lower the unread count by exactly one.
        int unread = unread();
        rest.postForObject("/shell/notification/read?id={id}", null, Map.class, id);
        assertThat(unread()).isEqualTo(unread - 1);
        rest.delete("/shell/notification/delete?id={id}", id);
        assertThat(rest.getForObject("/shell/notification/list", String.class)).doesNotContain(msg);
    }

    private int unread() {
        return Integer.parseInt((String) rest.getForObject("/shell/notification/unread\u0441ount", Map.class).get("data"));
    }

    @Test
    void mailNoticeAndTestMailGoOverSmtpOnlyWhenTheMailerIsOn() throws Exception {
        String subj = "Journal " + UUID.randomUUID();
        Map<String, Object> mail = Map.of("subj", subj, "text", "<b>hello</b>", "addressList", List.of("ops@journal.example"));
        // Looks up the current profile and the e-mail stored in its user settings, so that the
        // test mail can go to a fresh address and the old one can be restored.
        String profile = (String) ((Map<?, ?>) rest.getForObject("/profile", Map.class).get("data")).get("profileName");
        String email = "me-" + UUID.randomUUID() + "@journal.example";
        Long profileId = jdbc.queryForObject("select id from uncl_core.delta_profiles where profile_name = ?", Long.class, profile);
        List<String> before = jdbc.queryForList("select email from uncl_core.user_settings where profile_id = ?", String.class, profileId);
        // The profile may have no settings row yet; then one is inserted and deleted again in
        // finally, otherwise its e-mail is swapped and restored.
        if (before.isEmpty()) {
            jdbc.update("insert into uncl_core.user_settings (email, profile_id) values (?, ?)", email, profileId);
        } else {
            jdbc.update("update uncl_core.user_settings set email = ? where profile_id = ?", email, profileId);
        }
        try {
            // Switches the mailer on with GreenMail as the SMTP host.
            Map<String, Object> config = mailConfig(true, "127.0.0.1", SMTP.getSmtp().getPort());
            assertThat(rest.getForObject("/shell/notification/mailerstate", Map.class).get("data")).isEqualTo(true);
            assertThat(rest.postForObject("/shell/notification/sendmail", mail, Map.class).get("resultCode")).isEqualTo(0);
            assertThat(received(subj).getAllRecipients()[0].toString()).isEqualTo("ops@journal.example");
            assertThat(rest.postForObject("/shell/notification/testmailconfig", config, Map.class).get("resultCode"))
                    .isEqualTo(0);
            // The test letter goes to the e-mail of the current profile set above.
            assertThat(received("Проверка службы почтовых уведомлений ПП \"Дельта\"").getAllRecipients())
                    .anyMatch(a -> a.toString().equals(email));
            // no test letter goes out with the mailer off or a sender address that does not parse, and the reply says so
            for (Map.Entry<String, Object> bad : Map.<String, Object>of("useMailNoticeService", false, "senderAddr", "").entrySet()) {
                // Each bad value goes into its own copy of the working config, so exactly one
                // setting is wrong per request.
                Map<String, Object> off = new HashMap<>(config);
                off.put(bad.getKey(), bad.getValue());
                assertThat(rest.postForObject("/shell/notification/testmailconfig", off, Map.class).get("resultCode"))
                        .as(bad.getKey()).isEqualTo(1);
            }
        } finally {
            if (before.isEmpty()) {
                jdbc.update("delete from uncl_core.user_settings where email = ?", email);
            } else {
                jdbc.update("update uncl_core.user_settings set email = ? where profile_id = ?", before.get(0), profileId);
            }
            // Switches the mailer off, which the reply after the try block depends on.
            mailConfig(false, "127.0.0.1", SMTP.getSmtp().getPort());
        }
        // With the mailer off, sendmail reports it is off instead of sending.
        assertThat(rest.postForObject("/shell/notification/sendmail", mail, Map.class).get("message"))
                .isEqualTo("Сервис email-рассылок выключен");
    }

    /** Saves the notice mailer's settings, which the support mail uses too. */
    private Map<String, Object> mailConfig(boolean on, String host, int port) {
        // The port is sent as a string, and the login and password match the GreenMail user of the
        // base class.
        Map<String, Object> config = Map.of("useMailNoticeService", on, "host", host, "port", String.valueOf(port),
                "login", "delta", "password", "secret", "protocol", "smtp", "senderAddr", "delta@journal.example",
                "useSSL", false);
        rest.postForObject("/app-settings/notification/mailconfig", config, Map.class);
        return config;
    }

    private static MimeMessage received(String subj) throws InterruptedException {
        MimeMessage got = null;
        // Checks every 500 ms, up to 60 times, about 30 s, for a message with this subject.
        for (int i = 0; i < 60 && got == null; i++) {
            Thread.sleep(500);
            got = Stream.of(SMTP.getReceivedMessages()).filter(m -> subj.equals(subject(m))).findFirst().orElse(null);
        }
        assertThat(got).as("mail at GreenMail: " + subj).isNotNull();
        return got;
    }

    /**
     * getSubject can throw; null then simply counts as no match.
     */
    private static String subject(MimeMessage m) {
        try {
            return m.getSubject();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    void sseSubscriberGetsBroadcast() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // sendAsync's future completes when the response headers arrive, and the body is read line
        // by line.
        CompletableFuture<HttpResponse<Stream<String>>> stream = http.sendAsync(HttpRequest.newBuilder(
                URI.create("http://localhost:" + PORT + "/sse-api/subscribe")).build(), HttpResponse.BodyHandlers.ofLines());
        String msg = "sse " + UUID.randomUUID();
        // Broadcasts at most 40 times, 500 ms apart, about 20 s, until the subscription's headers
        // have come back.
        for (int i = 0; i < 40 && !stream.isDone(); i++) {
            // the stream's headers come with its first event: broadcast until the subscription is there
            rest.postForObject("/sse-api/broadcast-message?message={m}", null, Void.class, msg);
            Thread.sleep(500);
        }
        // The line stream is read lazily until a line with the message appears.
        assertThat(stream.get(1, TimeUnit.SECONDS).body().filter(l -> l.contains(msg)).findFirst()).isPresent();
    }

    @Test
    void supportMailIsBuiltAsEmlWithTheLogs() {
        // The plugin is added only in memory and removed in finally; the mail text lists it as "-
        // id, версия1.2".
        Plugin plugin = new Plugin();
        plugin.setId("jrn-" + UUID.randomUUID().toString().substring(0, 8));
        plugin.setName(plugin.getId());
        plugin.setVersion("1.2");
        plugins.addPlugin(plugin);
        try {
            assertThat(rest.getForObject("/get-mail-data", Map.class).get("text")).asString().contains("- " + plugin.getId() + ", версия1.2\n");
        } finally {
            plugins.deletePlugin(plugin.getId());
        }
        assertThat(rest.getForObject("/get-mail-data", Map.class).get("to")).isNotNull();
        LinkedMultiValueMap<String, Object> form = supportForm("Support request");
        form.add("plugins", "delta");
        form.add("orgName", "Org");
        // The check returns a session id in "data", which the download below needs.
        Map<?, ?> res = rest.postForObject("/check-download-eml", form, Map.class);
        assertThat(res.get("resultCode")).isEqualTo(0);

        LinkedMultiValueMap<String, Object> session = new LinkedMultiValueMap<>();
        session.add("sessionId", res.get("data"));
        String eml = rest.exchange("/download-eml", HttpMethod.POST, new HttpEntity<>(session), String.class).getBody();
        assertThat(eml).contains("To: help@journal.example", "Subject: Support request", "filename=logs_");

        // An unknown session id yields code 1 instead of a file.
        session.set("sessionId", UUID.randomUUID().toString());
        assertThat(rest.exchange("/download-eml", HttpMethod.POST, new HttpEntity<>(session), Map.class).getBody()
                .get("resultCode")).isEqualTo(1);
    }

    @Test
    void supportMailCarriesTheLogPickedByPath() {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("to", "help@journal.example");
        form.add("subject", "Picked log");
        form.add("text", "Body");
        form.add("orgName", "Org");
        // the shell's own log (logging.file.name), picked by its path only
        form.add("systemFilePaths", Path.of("log", "app.log").toAbsolutePath().toString());
        // The session id from this check is used to download the built letter.
        Map<?, ?> res = rest.postForObject("/check-download-eml", form, Map.class);
        LinkedMultiValueMap<String, Object> session = new LinkedMultiValueMap<>();
        session.add("sessionId", res.get("data"));
        assertThat(rest.exchange("/download-eml", HttpMethod.POST, new HttpEntity<>(session), String.class).getBody())
                .contains("Subject: Picked log", "filename=logs_");
    }

    private static LinkedMultiValueMap<String, Object> supportForm(String subject) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("to", "help@journal.example");
        form.add("subject", subject);
        form.add("text", "Body");
        // ByteArrayResource has no file name of its own; overriding getFilename makes the form
        // encoder send the part as a file named note.txt.
        form.add("files", new ByteArrayResource("note".getBytes()) {
            @Override
            public String getFilename() {
                return "note.txt";
            }
        });
        return form;
    }

    /**
     * The support mail goes out only over STARTTLS, with login: SubEthaSMTP offers it (GreenMail offers no STARTTLS,
     * so a send to GreenMail must fail rather than go in plain text).
     */
    @Test
    void supportMailIsSentOverStarttlsOnly(@TempDir Path dir) throws Exception {
        Path ks = dir.resolve("smtp.p12");
        // keytool from the running JDK creates a self-signed RSA key for localhost, with a
        // matching SAN, in a PKCS12 store; exit code 0 means it was written.
        assertThat(new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "smtp", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keystore", ks.toString(), "-storepass", "changeit").inheritIO().start().waitFor()).isZero();
        // The one store serves as both key and trust material, so a client using this context
        // trusts the server's own certificate.
        KeyStore store = KeyStore.getInstance(ks.toFile(), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // The server requires STARTTLS and a login before mail; only delta/secret, the login
        // mailConfig saves, is accepted. Each message is queued as recipient, a newline and the
        // raw data.
        SMTPServer server = SMTPServer.port(0).hostName("localhost").startTlsSocketFactory(tls).requireTLS().requireAuth()
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, password, context) -> {
                    if (!"delta".equals(user) || !"secret".equals(password)) {
                        throw new LoginFailedException();
                    }
                }))
                .messageHandler((context, from, to, data) -> got.add(to + "\n" + new String(data, StandardCharsets.UTF_8)))
                .build();
        server.start();
        // The shell's mail client runs in this JVM, and the test expects it to pick up the default
        // context and so trust the certificate. The old default is kept and restored in finally.
        SSLContext jvm = SSLContext.getDefault();
        SSLContext.setDefault(tls);
        try {
            // The host is localhost to match the certificate's name.
            mailConfig(true, "localhost", server.getPortAllocated());
            assertThat(rest.postForEntity("/email-send", supportForm("Support over TLS"), String.class).getStatusCode())
                    .isEqualTo(HttpStatus.OK);
            // The queued text begins with the recipient, and the letter must carry the subject and
            // the logs attachment.
            assertThat(got.poll(30, TimeUnit.SECONDS)).startsWith("help@journal.example\n")
                    .contains("Subject: Support over TLS", "filename=logs_");

            // Pointed at GreenMail, which offers no STARTTLS, the send must fail with an error
            // status and no letter may arrive.
            mailConfig(true, "127.0.0.1", SMTP.getSmtp().getPort());
            assertThat(rest.postForEntity("/email-send", supportForm("Support in plain"), String.class).getStatusCode()
                    .isError()).isTrue();
            assertThat(Stream.of(SMTP.getReceivedMessages()).map(NotificationJobsTest::subject)).doesNotContain("Support in plain");
        } finally {
            SSLContext.setDefault(jvm);
            server.stop();
            mailConfig(false, "127.0.0.1", SMTP.getSmtp().getPort());
        }
    }
}
