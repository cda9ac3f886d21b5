package ru.ixravik.uc.plugin.conveyor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.http.client.reactive.ReactorResourceFactory;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.util.FileSystemUtils;

import ru.ixravik.uc.plugin.conveyor.dao.repo.KeyValueRepo;

/**
 * Starts the conveyor as the shell does (delta.shell.port pointing at the shell stand-in), with the XBRL
 * core stand-in started by the conveyor itself on 5575 and a VKORD stand-in on its fixed port 5570.
 * Tests run in target/test-run (see the pom).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"server.port=${test.port}", "vkord.needLocalStart=false", "vkord.url=http://localhost:5570/"})
public abstract class ConveyorTestBase {
    static final ShellStandIn SHELL;
    static final ShellStandIn VKORD;

    static {
        try {
            // a fresh database and report folders for each test run
            for (String dir : new String[]{"data", "reports", "Attachments", "meta", "xbrlcore"}) {
                FileSystemUtils.deleteRecursively(Path.of(dir));
            }
            // the conveyor routes /plugin/conveyor/** to its own server.port, so the port is fixed before the start
            for (String name : new String[]{"test.port", "test.port2"}) {
                try (ServerSocket socket = new ServerSocket(0)) {
                    System.setProperty(name, String.valueOf(socket.getLocalPort()));
                }
            }
            SHELL = new ShellStandIn(0);
            VKORD = new ShellStandIn(5570);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("delta.shell.port", String.valueOf(SHELL.port()));
        ConveyorApplication.shellPort = SHELL.port();
        ConveyorApplication.shellUrl = "http://localhost:" + SHELL.port();
        SHELL.answers.put("/logger/api/log-action-begin", "NEXT_ID");
        SHELL.answers.put("/logger/api/log-action-end", "");
        SHELL.answers.put("/logger/api/log-event", "");
        SHELL.answers.put("/logger/ref-actions", "{\"resultCode\":0,\"message\":\"actions\",\"data\":[\"CONVEYOR_START\"]}");
        SHELL.answers.put("/security/users", "{\"resultCode\":0,\"data\":[{\"uid\":\"ivanov\",\"sid\":\"ivanov@bank\",\"groups\":[\"Delta.RKR.Operator\"]},"
                + "{\"uid\":\"petrov\",\"sid\":\"petrov@bank\"}]}");
        SHELL.answers.put("/report-reestr-api/sign-options", "[{\"id\":3,\"name\":\"Одна подпись\"},{\"id\":4,\"name\":\"Две подписи\"}]");
        SHELL.answers.put("POST /report-reestr-api/add", "NEXT_ID");
        SHELL.answers.put("PUT /report-reestr-api/agreements", "{}");
        SHELL.answers.put("/tpkgout-api/pc-routes", "[{\"routeOut\":\"R_527\",\"name\":\"Маршрут 527\"}]");
        SHELL.answers.put("/transport-package-out/pc-routes", "[{\"routeOut\":\"R_527\",\"name\":\"Маршрут 527\"}]");
        SHELL.answers.put("/update/plugin-metadata", "{\"resultCode\":0,\"data\":[]}");
        SHELL.answers.put("/organization-api/organizations-active", "{\"resultCode\":0,\"data\":[" + org("G1", "Банк 1") + "," + org("G2", "Банк 2") + "]}");
        SHELL.answers.put("/organization-api/organization-actual-now", "{\"resultCode\":0,\"data\":" + org("G1", "Банк 1") + "}");
        SHELL.answers.put("/organization-api/organizations-archive", "[]");
        VKORD.answers.put("/VKORD.js", "console.log('VKORD')");
    }

    static String org(String guid, String name) {
        return "{\"guid\":\"" + guid + "\",\"name\":\"" + name + "\",\"regNum\":\"1\",\"ogrn\":\"102\"}";
    }

    @LocalServerPort
    int port;
    @Autowired
    KeyValueRepo keyValueRepo;

    /**
     * A second conveyor in OAuth2 mode that takes tokens signed by the key the shell stand-in publishes, on netty
     * resources of its own, so that closing it leaves those of the shared test context running.
     */
    static ConfigurableApplicationContext startOAuth2Conveyor(RSAKey key) {
        SHELL.answers.put("/jwks", new JWKSet(key).toString());
        return new SpringApplicationBuilder(ConveyorApplication.class)
                .initializers(c -> ((GenericApplicationContext) c).registerBean(ReactorResourceFactory.class, () -> {
                    ReactorResourceFactory own = new ReactorResourceFactory();
                    own.setUseGlobalResources(false);
                    return own;
                }))
                .run("--server.port=0", "--vkord.needLocalStart=false", "--delta.security.authentication=oauth2",
                        "--spring.security.oauth2.resourceserver.jwt.jwk-set-uri=http://localhost:" + SHELL.port() + "/jwks");
    }

    WebTestClient client() {
        return WebTestClient.bindToServer().baseUrl("http://localhost:" + port).responseTimeout(Duration.ofSeconds(60)).build();
    }
}
