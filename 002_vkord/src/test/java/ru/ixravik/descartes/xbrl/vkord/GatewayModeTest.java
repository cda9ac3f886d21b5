/*
 * Runs the application on a random port in GATEWAY mode. Report calls go to a small HTTP server
 * set up here, and TestServers supplies the core and reference-book URLs. The server records each
 * request's method, URI and body in a shared list. It answers /document/first with a minimal JSON
 * report, answers every other path with the plain text gw-1, and fails /document/clear with status
 * 517. The tests check how requests were rewritten on the way to the gateway, that catalogues
 * still come from the core, and that the gateway's error status reaches the caller.
 */
package ru.ixravik.descartes.xbrl.vkord;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** GATEWAY mode: report work goes to the gateway (here a recording test server), the catalogues still to the core. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayModeTest {
    /**
     * The server's thread appends while the test thread reads. Clear requests return before being
     * recorded, so only the create-and-first test adds entries, and indexes 0 and 1 hold its two
     * calls.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    @Autowired
    TestRestTemplate http;

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) throws Exception {
        TestServers.register(registry);
        // Port 0 lets the OS choose a free port; the bound port is read back when the gateway URL
        // property is built.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(0), 0);
        gateway.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (ex.getRequestURI().getPath().equals("/document/clear")) {
                // A length of -1 sends 517 with no body, so the JSON error body checked later must
                // be built by the application.
                ex.sendResponseHeaders(517, -1);
                ex.close();
                return;
            }
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            // Only /document/first gets JSON shaped like a report view (id, role, parameters,
            // empty facts); create receives the bare text gw-1 as the new report id.
            String reply = ex.getRequestURI().getPath().equals("/document/first")
                    ? "{\"id\":\"gw-1\",\"role\":{\"name\":\"r\"},\"reportParameters\":{},\"facts\":[]}" : "gw-1";
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.startsWith("{") ? "application/json" : "text/plain");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        gateway.start();
        registry.add("vkord.connection-mode", () -> "GATEWAY");
        registry.add("vkord.xbrl-gateway-url", () -> "http://localhost:" + gateway.getAddress().getPort());
    }

    @Test
    void createAndFirstGoToTheGatewayCataloguesToTheCore() throws Exception {
        String id = http.postForObject("/api/document/create?entryPoint=ep.xsd&identifier=1027700000000"
                + "&ContextPeriod.Instant=2024-03-31", Map.of("refPeriodEnd", "2024-03-31"), String.class);
        String first = http.getForObject("/api/first?reportId=gw-1", String.class);

        assertThat(id).isEqualTo("gw-1");
        // The application is expected to pass ContextPeriod.Instant on as instant; the recorded
        // line ends with a space followed by the JSON body.
        assertThat(requests.get(0)).startsWith("POST /document/create?entryPoint=ep.xsd&identifier=1027700000000&instant=2024-03-31 ");
        // The body is parsed from its first brace; the posted map is expected nested under
        // parameters.parameters.
        assertThat(new ObjectMapper().readTree(requests.get(0).substring(requests.get(0).indexOf('{'))).at("/parameters/parameters/refPeriodEnd")
                .asText()).isEqualTo("2024-03-31");
        assertThat(requests.get(1)).startsWith("GET /document/first?reportId=gw-1");
        assertThat(new ObjectMapper().readTree(first).get("id").asText()).isEqualTo("gw-1");
        // The taxonomy version registered in the core appearing here shows catalogue calls skipped
        // the gateway.
        assertThat(http.getForObject("/api/taxonomies", String.class)).contains(TestServers.TAXONOMY);
    }

    @Test
    void aGatewayErrorKeepsItsStatus() throws Exception {
        ResponseEntity<String> cleared = http.postForEntity("/api/document/clear?reportId=gw-1", null, String.class);

        assertThat(cleared.getStatusCodeValue()).isEqualTo(517);
        assertThat(new ObjectMapper().readTree(cleared.getBody()).get("code").asInt()).isEqualTo(517);
    }
}
