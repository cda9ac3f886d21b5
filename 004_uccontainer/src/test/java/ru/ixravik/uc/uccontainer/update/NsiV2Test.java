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

/** NSI v2 goes to the plug-in that serves it (id 325476); a local server stands in for that plug-in. */
class NsiV2Test extends UpdateTestBase {
    @Autowired
    PluginsRegister register;

    @Test
    void nsiV2IsForwardedToPlugin() throws Exception {
        StringBuilder seen = new StringBuilder();
        HttpServer plugin = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        plugin.createContext("/", ex -> {
            seen.append(ex.getRequestURI()).append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "loaded".getBytes(StandardCharsets.UTF_8);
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
        register.addPlugin(p);
        try {
            LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
            form.add("sprZip", new ByteArrayResource("zip-bytes".getBytes(StandardCharsets.UTF_8)) {
                @Override
                public String getFilename() {
                    return "spr.zip";
                }
            });
            Map<?, ?> r = rest.postForObject("/nsi/v2/nsis/load-one?lastEditDate=2024-05-01T10:00:00", form, Map.class);
            assertThat(r.get("resultCode")).as(String.valueOf(r)).isEqualTo(0);
            assertThat(r.get("message")).isEqualTo("loaded");
            assertThat(seen.toString()).startsWith("/nsi/v2/nsis/load-one?lastEditDate=2024-05-01T10:00").contains("zip-bytes");
        } finally {
            register.deletePlugin("325476");
            plugin.stop(0);
        }
    }
}
