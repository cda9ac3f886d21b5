/*
 * Checks that the shell relays NSI v2 loads and metadata pack check and load calls to a registered
 * plug-in. A JDK HttpServer on a free local port plays the plug-in. It appends the URI and body of
 * every non-ping request to a shared StringBuilder and answers with fixed text. A Plugin record
 * pointing at its port is added to the PluginsRegister. The test posts through the shell and
 * compares both the shell's reply and what the fake received; the finally block unregisters the
 * plug-in and stops the server however the assertions end.
 */
package ru.ixravik.uc.uccontainer.update;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;

import com.sun.net.httpserver.HttpServer;

import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;

/** NSI v2 and metadata packs go to the plug-in that serves them (id 325476); a local server stands in for it. */
class PluginForwardTest extends UpdateTestBase {
    @Autowired
    PluginsRegister register;

    @Test
    void nsiV2AndMetadataPacksAreForwardedToPlugin() throws Exception {
        StringBuilder seen = new StringBuilder();
        // Port 0 asks the OS for a free port, which is read back below for the Plugin record.
        HttpServer plugin = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        plugin.createContext("/", ex -> {
            if (!ex.getRequestURI().getPath().startsWith("/ping")) { // the shell's ping task reaches it too
                seen.append(ex.getRequestURI()).append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            // Only /meta paths get a JSON reply; the NSI load gets plain "loaded", which must come
            // back as the shell's message.
            String reply = ex.getRequestURI().getPath().startsWith("/meta") ? "{\"resultCode\":0,\"message\":\"pack ok\"}" : "loaded";
            ex.getResponseHeaders().add("Content-Type", "application/json");
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        plugin.start();
        Plugin p = new Plugin();
        p.setId("325476");
        p.setName("oko");
        p.setPort(plugin.getAddress().getPort());
        p.setVersion("2.0");
        p.setActive(true);
        register.addPlugin(p);
        try {
            LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
            // ByteArrayResource's own getFilename is null, and Spring's form writer then sends the
            // part without a filename, so the override makes it a file upload.
            form.add("sprZip", new ByteArrayResource("zip-bytes".getBytes(StandardCharsets.UTF_8)) {
                @Override
                public String getFilename() {
                    return "spr.zip";
                }
            });
            Map<?, ?> r = rest.postForObject("/nsi/v2/nsis/load-one?lastEditDate=2024-05-01T10:00:00", form, Map.class);
            assertThat(r.get("resultCode")).as(String.valueOf(r)).isEqualTo(0);
            assertThat(r.get("message")).isEqualTo("loaded");
            // The URI is compared only up to minutes, so the check holds whether or not the
            // forwarded query keeps the ":00" seconds.
            assertThat(seen.toString()).startsWith("/nsi/v2/nsis/load-one?lastEditDate=2024-05-01T10:00").contains("zip-bytes");

            // Emptied so the pack assertions see only pack traffic.
            seen.setLength(0);
            LinkedMultiValueMap<String, Object> pack = new LinkedMultiValueMap<>();
            pack.add("metadataZips", new ByteArrayResource(zip(Map.of("meta_info.xml", "<meta_info><name_rus>Пак</name_rus>"
                    + "<version>1</version><plugin><id>325476</id><version>1.5</version></plugin></meta_info>"))) {
                @Override
                public String getFilename() {
                    return "pak.zip";
                }
            });
            Map<?, ?> check = rest.postForObject("/meta/v1/packs/check", pack, Map.class);
            assertThat(check.get("resultCode")).as(String.valueOf(check)).isEqualTo(0);
            assertThat(seen.toString()).startsWith("/meta/v1/packs/check").contains("meta_info.xml");
            // The load is a GET with no body; "pack ok" comes only from the fake's /meta branch,
            // so seeing it shows the reply was relayed.
            assertThat(rest.getForObject("/meta/v1/packs/load", Map.class).get("message")).isEqualTo("pack ok");
            assertThat(seen.toString()).contains("/meta/v1/packs/load");
        } finally {
            register.deletePlugin("325476");
            plugin.stop(0);
        }
    }
}
