package ru.ixravik.uc.uccontainer.update;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.sun.net.httpserver.HttpServer;

import ru.ixravik.uc.uccontainer.service.AppSettingsService;

/** The update server stands in as a local HTTP server with an update.xml and the files it lists. */
class UpdateCenterTest extends UpdateTestBase {
    static final Map<String, byte[]> SITE = new HashMap<>();
    static HttpServer server;

    @Autowired
    AppSettingsService appSettings;

    @BeforeAll
    static void site() throws Exception {
        byte[] ref = zip(Map.of("REF_CURR.xml", "<ref/>"));
        String sha3 = Hex.encodeHexString(MessageDigest.getInstance("SHA3-512").digest(ref));
        put("update.xml", "<paths><delta><path_root>delta-foiv</path_root><update_file>delta-update.xml</update_file>"
                + "<path_update>shell</path_update></delta>"
                + "<plugins><plugin_name>conveyor</plugin_name><update_file>conveyor-update.xml</update_file>"
                + "<path_update>conveyor</path_update></plugins><nsi><nsi_name>nsi</nsi_name><nsi_path>nsi</nsi_path>"
                + "<update_file>nsi-update.xml</update_file></nsi></paths>");
        put("shell/delta-update.xml", "<issues><updates><update><version>99.0.0</version><date_version>01.02.2030</date_version>"
                + "<archive>delta_update_99.0.0.zip</archive></update></updates></issues>");
        put("nsi/nsi-update.xml", "<issues><nsi>" + refBook("REF_CURR", "Delta-REF_CURR_20300201.zip", sha3)
                + refBook("REF_BAD", "Delta-REF_BAD_20300201.zip", "00") + "</nsi></issues>");
        put("conveyor/conveyor-update.xml", "<issues><plugin_name>conveyor</plugin_name><updates><update>"
                + "<version>9.9</version><archive>conveyor-update-9.9.zip</archive></update></updates></issues>");
        SITE.put("/conveyor/conveyor-update-9.9.zip", zip(Map.of("conveyor-9.9.zip", "plugin")));
        SITE.put("/nsi/Delta-REF_CURR_20300201.zip", ref);
        SITE.put("/nsi/Delta-REF_BAD_20300201.zip", ref);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = SITE.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    static String refBook(String name, String archive, String checksum) {
        return "<ref_book><archive>" + archive + "</archive><ref_name>" + name + "</ref_name><ref_name_rus>" + name
                + "</ref_name_rus><date_version>01.02.2030</date_version><date_start>01.02.2030</date_start>"
                + "<checksum>" + checksum + "</checksum></ref_book>";
    }

    static void put(String path, String text) {
        SITE.put("/" + path, text.getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void listsAndDownloadsClassifierWithChecksum() throws Exception {
        String oldUrl = appSettings.getUpdateUrl();
        appSettings.setUpdateUrl("http://localhost:" + server.getAddress().getPort());
        try {
            checkSite();
        } finally {
            appSettings.setUpdateUrl(oldUrl);
        }
    }

    void checkSite() throws Exception {
        Map<?, ?> load = rest.getForObject("/update/load", Map.class);
        assertThat(load.get("resultCode")).as(String.valueOf(load)).isEqualTo(0);

        Map<?, ?> shell = rest.getForObject("/update/delta/local", Map.class);
        assertThat(String.valueOf(shell.get("data"))).contains("99.0.0");

        List<Map<String, Object>> refs = (List<Map<String, Object>>) rest.getForObject("/update/nsi", Map.class).get("data");
        assertThat(refs).extracting(r -> r.get("refName")).contains("REF_CURR", "REF_BAD");

        assertThat(String.valueOf(rest.getForObject("/classifiers/list", Map.class).get("data"))).contains("REF_CURR");
        assertThat(rest.getForObject("/classifiers/get?refname=REF_CURR", String.class)).isEqualTo("<ref/>");

        Map<?, ?> ok = rest.postForObject("/update/nsi", NsiV1Test.json(
                "[{\"refName\":\"REF_CURR\",\"archive\":\"Delta-REF_CURR_20300201.zip\",\"checksum\":\""
                        + refs.stream().filter(r -> r.get("refName").equals("REF_CURR")).findFirst().get().get("checksum") + "\"}]"), Map.class);
        assertThat(ok.get("resultCode")).as(String.valueOf(ok)).isEqualTo(0);
        assertThat(Path.of("target/update-test/download/nsi/REF_CURR.xml")).exists();

        Map<?, ?> plugin = rest.postForObject("/update/plugin/file?archive=conveyor-update-9.9.zip&pluginName=conveyor"
                + "&updateType=update&md5=" + Hex.encodeHexString(MessageDigest.getInstance("MD5")
                .digest(SITE.get("/conveyor/conveyor-update-9.9.zip"))), null, Map.class);
        assertThat(plugin.get("resultCode")).as(String.valueOf(plugin)).isEqualTo(0);
        assertThat(Path.of("target/update-test/download/conveyor/conveyor-9.9.zip")).exists();

        Map<?, ?> bad = rest.postForObject("/update/nsi", NsiV1Test.json(
                "[{\"refName\":\"REF_BAD\",\"archive\":\"Delta-REF_BAD_20300201.zip\",\"checksum\":\"00\"}]"), Map.class);
        assertThat(bad.get("resultCode")).isEqualTo(1);
        assertThat((String) bad.get("message")).contains("REF_BAD");
        assertThat(Files.exists(Path.of("target/update-test/download/nsi/.cache/Delta-REF_BAD_20300201.zip"))).isFalse();
    }
}
