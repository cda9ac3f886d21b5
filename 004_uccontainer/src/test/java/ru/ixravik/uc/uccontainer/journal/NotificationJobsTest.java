package ru.ixravik.uc.uccontainer.journal;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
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

/** Notifications to STOMP and mail, SSE, and the support e-mail with the shell's logs. */
class NotificationJobsTest extends JournalTestBase {

    @Test
    void pluginNoticeIsListedAndPushedToStompSubscriber() throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(
                new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
        client.setMessageConverter(new StringMessageConverter());
        StompSession session = client.connect("ws://localhost:" + PORT + "/socket", new StompSessionHandlerAdapter() {
        }).get(20, TimeUnit.SECONDS);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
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
        while (pushed == null || !pushed.contains(msg)) {
            pushed = received.poll(60, TimeUnit.SECONDS);
            assertThat(pushed).as("STOMP push").isNotNull();
        }
        session.disconnect();

        Map<?, ?> notice = ((List<Map<?, ?>>) rest.getForObject("/shell/notification/list", Map.class).get("data"))
                .stream().filter(n -> msg.equals(n.get("text"))).findFirst().orElseThrow();
        Object id = ((Map<?, ?>) notice.get("data")).get("id");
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
    void mailNoticeGoesOverSmtpOnlyWhenTheMailerIsOn() throws Exception {
        String subj = "Journal " + UUID.randomUUID();
        Map<String, Object> mail = Map.of("subj", subj, "text", "<b>hello</b>", "addressList", List.of("ops@journal.example"));
        Map<String, Object> config = new java.util.HashMap<>(Map.of("useMailNoticeService", true, "host", "127.0.0.1",
                "port", String.valueOf(SMTP.getSmtp().getPort()), "login", "delta", "password", "secret",
                "protocol", "smtp", "senderAddr", "delta@journal.example", "useSSL", false));
        try {
            rest.postForObject("/app-settings/notification/mailconfig", config, Map.class);
            assertThat(rest.getForObject("/shell/notification/mailerstate", Map.class).get("data")).isEqualTo(true);
            assertThat(rest.postForObject("/shell/notification/sendmail", mail, Map.class).get("resultCode")).isEqualTo(0);
            MimeMessage got = null;
            for (int i = 0; i < 60 && got == null; i++) {
                got = Stream.of(SMTP.getReceivedMessages()).filter(m -> subj.equals(subject(m))).findFirst().orElse(null);
                Thread.sleep(500);
            }
            assertThat(got).as("mail at GreenMail").isNotNull();
            assertThat(got.getAllRecipients()[0].toString()).isEqualTo("ops@journal.example");
        } finally {
            config.put("useMailNoticeService", false);
            rest.postForObject("/app-settings/notification/mailconfig", config, Map.class);
        }
        assertThat(rest.postForObject("/shell/notification/sendmail", mail, Map.class).get("message"))
                .isEqualTo("Сервис email-рассылок выключен");
    }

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
        CompletableFuture<HttpResponse<Stream<String>>> stream = http.sendAsync(HttpRequest.newBuilder(
                URI.create("http://localhost:" + PORT + "/sse-api/subscribe")).build(), HttpResponse.BodyHandlers.ofLines());
        String msg = "sse " + UUID.randomUUID();
        for (int i = 0; i < 40 && !stream.isDone(); i++) {
            // the stream's headers come with its first event: broadcast until the subscription is there
            rest.postForObject("/sse-api/broadcast-message?message={m}", null, Void.class, msg);
            Thread.sleep(500);
        }
        assertThat(stream.get(1, TimeUnit.SECONDS).body().filter(l -> l.contains(msg)).findFirst()).isPresent();
    }

    @Test
    void supportMailIsBuiltAsEmlWithTheLogs() {
        assertThat(rest.getForObject("/get-mail-data", Map.class).get("to")).isNotNull();
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("plugins", "delta");
        form.add("to", "help@journal.example");
        form.add("subject", "Support request");
        form.add("text", "Body");
        form.add("orgName", "Org");
        form.add("files", new ByteArrayResource("note".getBytes()) {
            @Override
            public String getFilename() {
                return "note.txt";
            }
        });
        Map<?, ?> res = rest.postForObject("/check-download-eml", form, Map.class);
        assertThat(res.get("resultCode")).isEqualTo(0);

        LinkedMultiValueMap<String, Object> session = new LinkedMultiValueMap<>();
        session.add("sessionId", res.get("data"));
        String eml = rest.exchange("/download-eml", HttpMethod.POST, new HttpEntity<>(session), String.class).getBody();
        assertThat(eml).contains("To: help@journal.example", "Subject: Support request", "filename=logs_");

        session.set("sessionId", UUID.randomUUID().toString());
        assertThat(rest.exchange("/download-eml", HttpMethod.POST, new HttpEntity<>(session), Map.class).getBody()
                .get("resultCode")).isEqualTo(1);
    }
}
