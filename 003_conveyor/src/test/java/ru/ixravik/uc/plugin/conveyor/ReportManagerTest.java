/*
 * Drives the /report-manager endpoints end to end through the WebTestClient from ConveyorTestBase.
 * Effects are checked in the JSON answers and also directly in keyValueRepo through
 * ReportRegister. Reports are either created from the header map or imported from an XBRL file
 * that /input/toXBRLWithNoMapping has just produced. Each test uses its own organization_guid (G1,
 * G2, G3), so list counts see only that test's reports. Sending is checked against the requests
 * recorded by SHELL, and a missing report shows up as resultCode 1 where success is 0.
 */
package ru.ixravik.uc.plugin.conveyor;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import ru.ixravik.uc.plugin.conveyor.dao.ReportRegister;

/** /report-manager: the report register from creation to the shell. */
class ReportManagerTest extends ConveyorTestBase {

    /**
     * Only company and organization_guid vary. The date's 2024 and the company are what the list
     * test's year and filter parameters must match. Map.of stops at ten key-value pairs and this
     * map uses all ten, so one more field needs Map.ofEntries.
     */
    static Map<String, Object> header(String company, String guid) {
        return Map.of("company", company, "ogrn", "1027700000001", "entryPoint", Fixtures.ENTRY_POINT,
                "taxonomyVersion", "5.2.0", "nfoType", "nfo", "reportType", "0409001", "reportTypeRus", "Форма 0409001",
                "periodType", "q", "organization_guid", guid, "date", "2024-03-31");
    }

    /**
     * Fails the test unless the answer is 200, then returns the new register id from the
     * response's "data" field.
     */
    String create(String company, String guid) {
        return (String) client().post().uri("/report-manager/create").bodyValue(header(company, guid)).exchange()
                .expectStatus().isOk().expectBody(Map.class).returnResult().getResponseBody().get("data");
    }

    /** The sample report converted to XBRL and imported into the register of company "Импорт"; its id. */
    static String importSample(WebTestClient client) {
        // The file imported below is the converter's own output for the sample XML, so the import
        // reads real XBRL rather than hand-written bytes.
        byte[] xbrl = client.post().uri("/input/toXBRLWithNoMapping")
                .body(BodyInserters.fromMultipartData(Fixtures.part("file", Fixtures.sampleXml(), "r.xml").build()))
                .exchange().expectBody(byte[].class).returnResult().getResponseBody();
        MultipartBodyBuilder body = Fixtures.part("file", xbrl, "r.xbrl");
        // The header part reuses the create header under company "Импорт" and guid G2, which
        // getReportUniqueAttributes must later report for G2.
        body.part("reportHeader", header("Импорт", "G2"));
        return (String) client.post().uri("/report-manager/import").body(BodyInserters.fromMultipartData(body.build()))
                .exchange().expectBody(Map.class).returnResult().getResponseBody().get("data");
    }

    @Test
    void createsListsAttachesExportsSendsAndDeletesReport() {
        String id = create("Банк Тест", "G1");
        // Reads the register straight from the store to confirm that create wrote the company,
        // independent of the list endpoint.
        ReportRegister register = new ReportRegister(keyValueRepo, id);
        assertThat(register.isExists()).isTrue();
        assertThat(register.getCompany()).isEqualTo("Банк Тест");

        // year=2024 with the text filter finds exactly this report, and year=2023 finds none.
        // Without a year it is listed with agreementState NOT_REQUIRED, since no visas were ever
        // added.
        client().post().uri("/report-manager/list?organization_guid=G1&year=2024&filter=тест").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.totalCount").isEqualTo(1).jsonPath("$.data[0].id").isEqualTo(id);
        client().post().uri("/report-manager/list?organization_guid=G1&year=2023").exchange()
                .expectBody().jsonPath("$.totalCount").isEqualTo(0);
        client().post().uri("/report-manager/list?organization_guid=G1").exchange()
                .expectBody().jsonPath("$.data[0].header.company").isEqualTo("Банк Тест")
                .jsonPath("$.data[0].agreementState").isEqualTo("NOT_REQUIRED");

        // The description part travels with the file and comes back next to its name. The
        // register's attachment count then reads 1.
        MultipartBodyBuilder file = Fixtures.part("file", "приложение".getBytes(StandardCharsets.UTF_8), "note.txt");
        file.part("description", "Пояснение");
        client().post().uri("/report-manager/attachment?report=" + id).body(BodyInserters.fromMultipartData(file.build()))
                .exchange().expectBody().jsonPath("$.resultCode").isEqualTo(0);
        client().get().uri("/report-manager/attachment?report=" + id).exchange()
                .expectBody().jsonPath("$.data[0].name").isEqualTo("note.txt").jsonPath("$.data[0].description").isEqualTo("Пояснение");
        assertThat(new ReportRegister(keyValueRepo, id).getAttachDoc()).isEqualTo(1);

        String xbrl = client().get().uri("/report-manager/export?report=" + id).exchange().expectStatus().isOk()
                .expectBody(String.class).returnResult().getResponseBody();
        assertThat(xbrl).contains(Fixtures.ENTRY_POINT);

        // Sending must post one multipart "report" part to the shell's /report-reestr-api/add,
        // with status FORMED and the entry point, and store a positive shell id back in the
        // register.
        client().get().uri("/report-manager/send?reportId=" + id).exchange()
                .expectBody().jsonPath("$.resultCode").isEqualTo(0);
        ShellStandIn.Request sent = SHELL.find("POST", "/report-reestr-api/add").get(0);
        assertThat(sent.contentType()).startsWith("multipart/form-data");
        assertThat(sent.body()).contains("name=\"report\"").contains("\"statusReportEnum\":\"FORMED\"").contains(Fixtures.ENTRY_POINT);
        assertThat(new ReportRegister(keyValueRepo, id).getShellId()).isPositive();

        // The attachment is removed by name before the report itself, and the register must then
        // no longer exist.
        client().delete().uri("/report-manager/attachment?report=" + id + "&name=note.txt").exchange()
                .expectBody().jsonPath("$.resultCode").isEqualTo(0);
        client().delete().uri("/report-manager/delete?report=" + id).exchange()
                .expectBody().jsonPath("$.resultCode").isEqualTo(0);
        assertThat(new ReportRegister(keyValueRepo, id).isExists()).isFalse();
    }

    @Test
    void importsReportFileAndExportsList() {
        String id = importSample(client());

        // Saves the imported report before bundling it.
        client().get().uri("/report-manager/save?report=" + id).exchange().expectBody().jsonPath("$.resultCode").isEqualTo(0);
        byte[] zip = client().post().uri("/report-manager/exportlist").bodyValue(List.of(id)).exchange()
                .expectStatus().isOk().expectBody(byte[].class).returnResult().getResponseBody();
        // ISO_8859_1 maps each byte to one char, so the zip's "PK" signature and the stored entry
        // name id + ".xbrl" can be found in the raw bytes.
        assertThat(new String(zip, StandardCharsets.ISO_8859_1)).startsWith("PK").contains(id + ".xbrl");
        client().post().uri("/report-manager/getReportUniqueAttributes").bodyValue(List.of("G2")).exchange()
                .expectBody().jsonPath("$.data.companies[0]").isEqualTo("Импорт");
    }

    @Test
    void getsReportByNumericId() {
        String id = create("Банк Номер", "G3");
        // getReport binds the id as a number, as the core's document ids are
        client().get().uri("/report-manager/getReport?report=" + id).exchange()
                .expectBody().jsonPath("$.data.header.company").isEqualTo("Банк Номер");
    }

    @Test
    void unknownReportsAreReportedNotFound() {
        // 999999 is an id none of these tests create. getReport, send and deletelist report it as
        // resultCode 1 in the body, while export answers HTTP 404.
        client().get().uri("/report-manager/getReport?report=999999").exchange().expectBody().jsonPath("$.resultCode").isEqualTo(1);
        client().get().uri("/report-manager/export?report=999999").exchange().expectStatus().isNotFound();
        client().get().uri("/report-manager/send?reportId=999999").exchange().expectBody().jsonPath("$.resultCode").isEqualTo(1);
        // method(DELETE) is used because WebTestClient's delete() spec takes no request body, and
        // deletelist reads its ids from the body.
        client().method(org.springframework.http.HttpMethod.DELETE).uri("/report-manager/deletelist").bodyValue(List.of("999999"))
                .exchange().expectBody().jsonPath("$.resultCode").isEqualTo(1);
    }
}
