package ru.ixravik.uc.uccontainer.tpkg;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Incoming packages in the UI (/transport-package-in) and for plug-ins (/tpkgin-api), the receipts that
 * acknowledge what was sent, and the acknowledgment grid, through the running shell.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"delta.browser.start=no", "delta.tray.icon=no"})
class TpkgInJobsTest {

    @TempDir
    static Path dir;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbc;

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String url, Object body) {
        return rest.postForObject(url, body, Map.class);
    }

    private static HttpEntity<String> json(String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, headers);
    }

    private static ByteArrayResource named(String name, byte[] data) {
        return new ByteArrayResource(data) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    /** A package with one OES (its guid given) created through /tpkgout-api and sent to a catalog; its id. */
    private Integer sent(String oesGuid) throws IOException {
        post("/app-settings/catalog-settings", Map.of("receipt", Files.createDirectories(dir.resolve("in")).toString(),
                "sent", Files.createDirectories(dir.resolve("sent")).toString()));
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("tpkgOutApiDto", json("{\"dispatchMethodId\":2,\"typeId\":3,\"stateId\":1,\"taskId\":1,\"fileName\":\"pk"
                + UUID.randomUUID() + ".zip\",\"dateReport\":\"2026-12-01\",\"formCode\":\"0409101\",\"tpkgOutFileApiDtoList\":"
                + "[{\"fileName\":\"rep.xml\",\"okud\":\"0409101\",\"dateReport\":\"2026-12-01\",\"repType\":\"1\",\"regn\":\"1234\",\"dateCreate\":\"2026-12-16T10:00:00\",\"stateId\":1,"
                + "\"guid\":\"" + oesGuid + "\"}]}"));
        parts.add("innerFiles", named("rep.xml", "<r/>".getBytes()));
        Map<String, Object> created = post("/tpkgout-api/create", parts);
        assertThat(created.get("resultCode")).as(String.valueOf(created)).isEqualTo(0);
        Integer id = (Integer) created.get("data");
        assertThat(post("/tpkgout-api/send?tpkgOutId=" + id + "&routeOut=in", null).get("resultCode")).isEqualTo(0);
        return id;
    }

    /** An IES2 (v1.2, checked against xsd/cbr_ies2_v1.2.xsd) on the OES oesGuid with the control result code */
    private static ByteArrayResource ies2(String guid, String oesGuid, String code) {
        return named("ies2_" + guid + ".xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ИЭС2 xmlns=\"urn:cbr-ru:ies2:v1.2\" "
                + "УникИдИЭС=\"" + guid + "\"><РеквОЭС КодФормы=\"0409101\" ОКУД=\"0409101\" ОтчДата=\"2026-12-01\" УникИдОЭС=\""
                + oesGuid + "\"/><ДанныеОЭС ДатаВремяКонтроля=\"2026-12-17T11:00:00\" КодРезКонтроля=\"" + code
                + "\" РезКонтроля=\"Результат " + code + "\"/></ИЭС2>").getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> upload(ByteArrayResource file) {
        LinkedMultiValueMap<String, Object> files = new LinkedMultiValueMap<>();
        files.add("files", file);
        return post("/transport-package-in/v2", files);
    }

    @Test
    void ies2UploadedAcknowledgesSentFileOnce() throws Exception {
        String oesGuid = UUID.randomUUID().toString(), guid = UUID.randomUUID().toString();
        Integer id = sent(oesGuid);
        Map<String, Object> result = upload(ies2(guid, oesGuid, "2"));
        assertThat(result.get("resultCode")).as(String.valueOf(result)).isEqualTo(0);
        // 10: the OES is not accepted; the receipt (type 3 IES2) is acknowledged (3) against it
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out_file where guid = ?", Integer.class, oesGuid))
                .isEqualTo(10);
        assertThat(jdbc.queryForMap("select f.state_id, f.receipt_type_id, f.code_result, p.state_id tpkg_state from uncl_core.tpkg_in_file f, "
                + "uncl_core.tpkg_in p where p.id = f.tpkg_id and f.guid = ?", guid))
                .containsEntry("state_id", 3).containsEntry("receipt_type_id", 3).containsEntry("code_result", "2")
                .containsEntry("tpkg_state", 5);
        assertThat(jdbc.queryForMap("select receipt_state_id, tpkg_out_id from uncl_core.receipt where guid = ?", guid))
                .containsEntry("receipt_state_id", 3).containsEntry("tpkg_out_id", id.longValue());

        // the same IES2 again is refused
        assertThat(upload(ies2(guid, oesGuid, "0")).get("resultCode")).isEqualTo(1);
        assertThat(jdbc.queryForObject("select count(*) from uncl_core.tpkg_in_file where guid = ?", Integer.class, guid)).isOne();
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out_file where guid = ?", Integer.class, oesGuid))
                .isEqualTo(10);
    }

    @Test
    void incomingListedViewedAndDownloaded() throws Exception {
        String guid = UUID.randomUUID().toString();
        String name = "ies2_" + guid + ".xml";
        assertThat(upload(ies2(guid, UUID.randomUUID().toString(), "0")).get("resultCode")).isEqualTo(0);
        Map<String, Object> file = jdbc.queryForMap("select id, tpkg_id from uncl_core.tpkg_in_file where guid = ?", guid);
        Object tpkgId = file.get("tpkg_id"), fileId = file.get("id");

        // the list and its filters: state 5 (IES2 unpacked), receive method 1 (catalog)
        String list = "/transport-package-in?name=" + guid + "&receiveMethods=1&statuses=";
        assertThat(String.valueOf(rest.getForObject(list + "5", Map.class).get("data"))).contains(name);
        assertThat((List<?>) rest.getForObject(list + "2", Map.class).get("data")).isEmpty();
        assertThat(rest.getForObject("/transport-package-in/count?name=" + guid + "&statuses=5", Map.class).get("data")).isEqualTo(1);
        Map<?, ?> grid = rest.exchange("/transport-package-in/tpkg-in?skip=0&take=10&requireTotalCount=true", HttpMethod.PUT,
                json("{\"filters\":{\"entrys\":{\"name\":\"" + guid + "\"},\"lists\":{\"transportPackageInStatus\":[\"Распакован ИЭС 2\"]}}}"),
                Map.class).getBody();
        assertThat(String.valueOf(grid)).contains(name);
        assertThat(grid.get("totalCount")).isEqualTo(1);
        assertThat(String.valueOf(rest.getForObject("/transport-package-in/filters", Map.class).get("data"))).contains("Распакован ИЭС 2");

        // its content, the receipt viewed and downloaded, the package downloaded
        assertThat(String.valueOf(rest.getForObject("/transport-package-in/content/" + tpkgId, Map.class).get("data"))).contains(guid);
        assertThat(rest.getForObject("/transport-package-in/content/" + tpkgId + "/count", Map.class).get("data")).isEqualTo(1);
        ResponseEntity<String> view = rest.getForEntity("/transport-package-in/content/view-net?id=" + fileId, String.class);
        assertThat(view.getHeaders().getContentType().toString()).startsWith(MediaType.APPLICATION_XML_VALUE);
        assertThat(view.getBody()).contains("УникИдИЭС=\"" + guid);
        assertThat(new String(rest.getForObject("/transport-package-in/download-net?ids=" + fileId, byte[].class), StandardCharsets.UTF_8))
                .contains(guid);
        assertThat(new String(rest.getForObject("/transport-package-in/download-in-packages-net?ids=" + tpkgId, byte[].class),
                StandardCharsets.UTF_8)).contains(guid);
        assertThat(rest.getForEntity("/transport-package-in/content/view-net?id=-1", String.class).getStatusCodeValue()).isEqualTo(404);

        // for plug-ins: by id with its files, by filters, and the file states
        assertThat(String.valueOf(rest.getForObject("/tpkgin-api?ids=" + tpkgId, Map.class).get("data"))).contains(name, guid);
        String byFilters = String.valueOf(rest.getForObject("/tpkgin-api?typeId=3&receiveMethodId=1&taskId=2&stateId=5"
                + "&dateCreateFrom=2026-12-17T00:00:00&dateCreateTo=2026-12-18T00:00:00", Map.class).get("data"));
        assertThat(byFilters).contains(name);
        assertThat(String.valueOf(rest.getForObject("/tpkgin-api?stateId=4&dateCreateFrom=2026-12-17T00:00:00", Map.class).get("data")))
                .doesNotContain(name);
        assertThat(String.valueOf(rest.getForObject("/tpkgin-api/file-states", Map.class).get("data"))).contains("Сквитирован");
    }

    @Test
    void acknowledgmentGridShowsReceiptsOfSentFiles() throws Exception {
        String oesGuid = UUID.randomUUID().toString(), guid = UUID.randomUUID().toString();
        Integer id = sent(oesGuid);
        assertThat(upload(ies2(guid, oesGuid, "1")).get("resultCode")).isEqualTo(0);

        // the grid filtered by the OES guid and its state (11: accepted with warnings)
        Map<?, ?> grid = rest.exchange("/acknowledgment/oess?skip=0&take=10&requireTotalCount=true", HttpMethod.PUT,
                json("{\"filters\":{\"entrys\":{\"oesGuid\":\"" + oesGuid + "\"},\"lists\":{\"oesStateName\":[\"ЭС принято с предупреждениями\"]}}}"),
                Map.class).getBody();
        assertThat(grid.get("totalCount")).isEqualTo(1);
        assertThat(String.valueOf(grid.get("data"))).contains(oesGuid, guid, "ИЭС2");
        Map<?, ?> other = rest.exchange("/acknowledgment/oess?requireTotalCount=true", HttpMethod.PUT,
                json("{\"filters\":{\"entrys\":{\"oesGuid\":\"" + oesGuid + "\"},\"lists\":{\"oesStateName\":[\"Отправлен\"]}}}"),
                Map.class).getBody();
        assertThat(other.get("totalCount")).isEqualTo(0);
        assertThat(String.valueOf(rest.getForObject("/acknowledgment/" + id, Map.class).get("data"))).contains(oesGuid, guid);
        assertThat(String.valueOf(rest.getForObject("/acknowledgment/filters", Map.class).get("data")))
                .contains("ЭС принято с предупреждениями", "0409101");

        // the receipt's file from where it is stored
        Map<String, Object> in = jdbc.queryForMap("select p.dir_name, f.file_name from uncl_core.tpkg_in p, uncl_core.tpkg_in_file f "
                + "where p.id = f.tpkg_id and f.guid = ?", guid);
        String file = rest.getForObject("/acknowledgment/download-in-files?dirNameIn={d}&fileName={f}", String.class,
                in.get("dir_name"), in.get("file_name"));
        assertThat(file).contains(guid);
        assertThat(rest.getForEntity("/acknowledgment/download-in-files?dirNameIn=..&fileName={f}", String.class, in.get("file_name"))
                .getStatusCodeValue()).isEqualTo(404);
    }
}
