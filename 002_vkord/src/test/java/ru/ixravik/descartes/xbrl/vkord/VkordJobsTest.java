/*
 * Drives the application's REST API in CORE mode against the core from TestServers. Steps 1 to 8
 * run in order: the report created in step 2 is kept in a static field, then filled, exported,
 * imported back, and cleared by later steps. Helpers wrap GET and POST with a 200 check, build
 * multipart uploads, and edit or read exported workbooks with Apache POI. Tests without @Order run
 * after the ordered ones under OrderAnnotation; two of them create their own reports, and one
 * calls ReferenceBookService directly against the reference-book server.
 */
package ru.ixravik.descartes.xbrl.vkord;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.services.ReferenceBookService;

/** VKORD's jobs in CORE mode against the XBRL core stand-in; each step works on what the earlier ones left. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VkordJobsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Static because JUnit creates a new instance for each test method. It is set in step 2, and
     * every later ordered step depends on it.
     */
    private static String reportId;

    @Autowired
    TestRestTemplate http;
    @Autowired
    ReferenceBookService referenceBookService;

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) throws Exception {
        TestServers.register(registry);
    }

    @Test
    @Order(1)
    void browsesTaxonomiesEntryPointsAndCoreVersion() throws Exception {
        assertThat(get("/api/taxonomies").findValuesAsText("version")).contains(TestServers.TAXONOMY);
        assertThat(get("/api/taxonomy/list").findValuesAsText("version")).contains(TestServers.TAXONOMY);
        JsonNode entryPoints = get("/api/entrypoints?taxonomyId=" + TestServers.TAXONOMY);
        assertThat(entryPoints.get(0).get("entryPoint").asText()).isEqualTo(TestServers.ENTRY_POINT);
        // The group code is expected to be the middle part of the entry point's file name,
        // ep_grp_type_q.xsd.
        assertThat(entryPoints.get(0).get("groupCode").asText()).isEqualTo("grp");
        assertThat(http.getForObject("/api/coreVersion", String.class)).isNotBlank();
    }

    @Test
    @Order(2)
    void createsReportsWithTheirParameters() throws Exception {
        // This report is created with a duration period and no parameters; the response body is
        // its new id.
        reportId = http.postForObject("/api/create", Map.of("entrypoint", TestServers.ENTRY_POINT,
                "durationStart", "2024-01-01", "durationEnd", "2024-03-31"), String.class);
        // With predefinedId the server is expected to return that id; the posted map supplies the
        // report parameters.
        String predefined = http.postForObject("/api/document/create?entryPoint=" + TestServers.ENTRY_POINT
                + "&ContextPeriod.Instant=2024-03-31&predefinedId=pre-1", Map.of("refPeriodEnd", "2024-03-31"), String.class);

        assertThat(predefined).isEqualTo("pre-1");
        assertThat(get("/api/reports").findValuesAsText("id")).contains(reportId, "pre-1");
        assertThat(get("/api/document/list").findValuesAsText("id")).contains(reportId);
        JsonNode first = get("/api/first?reportId=" + reportId);
        // refPeriodEnd is expected to equal durationEnd (2024-03-31) even though /api/create got
        // no parameters; context c0 is expected to hold durationStart.
        assertThat(first.at("/reportParameters/refPeriodEnd").asText()).isEqualTo("2024-03-31");
        assertThat(first.at("/contexts/c0/startDate").asText()).isEqualTo("2024-01-01");
    }

    @Test
    @Order(3)
    void opensUpdatesAndValidatesASection() throws Exception {
        ObjectNode view = (ObjectNode) get("/api/first?reportId=" + reportId);
        assertThat(view.at("/role/name").asText()).isEqualTo(TestServers.ROLE);
        // Declaring the tax namespace and the u_rub unit lets the prefixed concepts and unitRef in
        // the facts resolve.
        view.putObject("namespaces").put("tax", TestServers.NS);
        view.putObject("units").put("u_rub", "iso4217:RUB");
        // Both facts use context c0, which is a duration context. Name is declared instant, so
        // validation is expected to report the period-type mismatch.
        view.set("facts", JSON.valueToTree(List.of(
                Map.of("concept", "tax:Revenue", "contextRef", "c0", "unitRef", "u_rub", "decimals", "0", "value", "1000"),
                Map.of("concept", "tax:Name", "contextRef", "c0", "value", "Ромашка"))));

        assertThat(http.postForEntity("/api/update?reportId=" + reportId, json(view.toString()), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.OK);

        // Reads the value back through /api/open, not from the update response.
        assertThat(revenue(reportId)).isEqualTo("1000");
        assertThat(get("/api/allUnits").toString()).contains("iso4217:RUB");
        // The role URI should map to the label "Раздел 1", taken from the role definition in the
        // schema.
        assertThat(post("/api/RoleList?reportId=" + reportId, List.of(TestServers.ROLE)).findValuesAsText("label"))
                .containsExactly("Раздел 1");
        JsonNode validation = get("/api/validate?reportId=" + reportId + "&showVariable=true&showNotifications=true&showLabels=true");
        assertThat(validation.toString()).contains("Concept tax:Name has period type instant");
    }

    @Test
    @Order(4)
    void exportsSectionsAndValidationToExcel() throws Exception {
        // An empty list is posted as the body; the sheet is looked up by that same role label.
        assertThat(cells(http.postForObject("/api/excel?reportId=" + reportId, List.of(), byte[].class), "Раздел 1"))
                .contains("tax:Revenue", "1000");
        // The segregation sheet name is expected to carry the first 8 characters of the report id;
        // cells matches sheets by prefix.
        assertThat(cells(http.getForObject("/api/excel-segregation?reportIds=" + reportId, byte[].class), "Отчет " + reportId.substring(0, 8)))
                .contains("1000");
        String validation = get("/api/validate?reportId=" + reportId + "&showVariable=true&showNotifications=true&showLabels=true").toString();
        // The validation result is posted back unchanged to get its workbook.
        assertThat(cells(http.postForObject("/api/validationExcel", json(validation), byte[].class), "Валидация"))
                .contains("taxonomySeverityId");
    }

    @Test
    @Order(5)
    void exportedExcelImportsBackAsNewReportAndIntoTheReport() throws Exception {
        // This export uses technical labels; withRevenue relies on its layout, with the concept in
        // column 1 and the value in column 7.
        byte[] xlsx = http.postForObject("/api/excel/export?reportId=" + reportId + "&technicalLabel=true", List.of(), byte[].class);

        // createNewDocument=true with no reportId should create a new report holding the edited
        // value 2000.
        String created = importExcel(withRevenue(xlsx, "2000"), null, true).getBody();
        assertThat(created).isNotEqualTo(reportId);
        assertThat(revenue(created)).isEqualTo("2000");
        // The imported report's refPeriodEnd is expected as 2024-04-01, not the source's
        // 2024-03-31.
        assertThat(get("/api/first?reportId=" + created).at("/reportParameters/refPeriodEnd").asText()).isEqualTo("2024-04-01");

        // Importing into an existing report returns that report's id and overwrites the value with
        // 3000.
        assertThat(importExcel(withRevenue(xlsx, "3000"), reportId, false).getBody()).isEqualTo(reportId);
        assertThat(revenue(reportId)).isEqualTo("3000");

        // Uses the unedited workbook, so the generated XBRL still shows 1000 and references the
        // entry point schema.
        String xbrl = new String(http.postForObject("/api/excel/getXBRLFromExcel", file(xlsx), byte[].class), "UTF-8");
        assertThat(xbrl).contains("<tax:Revenue", "xlink:href=\"" + TestServers.ENTRY_POINT + "\"", ">1000<");
    }

    @Test
    @Order(6)
    void importAndOpenErrorsKeepTheirCause() throws Exception {
        byte[] xlsx = http.postForObject("/api/excel/export?reportId=" + reportId, List.of(), byte[].class);
        // Renaming the concept in column 1 should fail the import with 517 and a message naming
        // tax:Unknown.
        ResponseEntity<String> unknownConcept = importExcel(replace(xlsx, "tax:Revenue", "tax:Unknown"), null, true);
        assertThat(unknownConcept.getStatusCodeValue()).isEqualTo(517);
        assertThat(unknownConcept.getBody()).contains("tax:Unknown", "не входит в раздел");

        assertThat(importExcel(xlsx, "no-such-report", false).getStatusCodeValue()).isEqualTo(404);
        ResponseEntity<String> noReport = http.getForEntity("/api/first?reportId=no-such-report", String.class);
        assertThat(noReport.getStatusCodeValue()).isEqualTo(404);
        // The error body's feignClient field is expected to name the client that failed, here
        // xbrldirectcore.
        assertThat(JSON.readTree(noReport.getBody()).get("feignClient").asText()).isEqualTo("xbrldirectcore");
    }

    @Test
    @Order(7)
    void clearsAReport() throws Exception {
        assertThat(http.postForEntity("/api/document/clear?reportId=" + reportId, null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        // After clear, reopening the report shows an empty facts array.
        assertThat(get("/api/first?reportId=" + reportId).get("facts")).isEmpty();
    }

    @Test
    @Order(8)
    void validatesWithoutTheOptionalFlags() throws Exception {
        // With the optional flags left out, both validate endpoints should still return a JSON
        // array.
        assertThat(get("/api/validate?reportId=" + reportId).isArray()).isTrue();
        assertThat(get("/api/document/validateByID?reportId=" + reportId).isArray()).isTrue();
    }

    /**
     * Runs after the ordered steps. seg-2 uses an entry point that the registered taxonomy lacks,
     * and the export should still succeed with one sheet per report.
     */
    @Test
    void exportsReportsOfDifferentSectionsIntoOneWorkbook() throws Exception {
        http.postForObject("/api/document/create?entryPoint=" + TestServers.ENTRY_POINT
                + "&ContextPeriod.Instant=2024-03-31&predefinedId=seg-1", Map.of(), String.class);
        http.postForObject("/api/document/create?entryPoint=http://example.test/ep/ep_grp_other_q.xsd"
                + "&ContextPeriod.Instant=2024-03-31&predefinedId=seg-2", Map.of(), String.class);

        ResponseEntity<byte[]> xlsx = http.getForEntity("/api/excel-segregation?reportIds=seg-1,seg-2", byte[].class);

        assertThat(xlsx.getStatusCode()).isEqualTo(HttpStatus.OK);
        // cells itself asserts that a sheet with this prefix exists; the returned values are not
        // used.
        cells(xlsx.getBody(), "Отчет seg-1");
        cells(xlsx.getBody(), "Отчет seg-2");
    }

    @Test
    void runtimeGivesTheFrontEndSettings() throws Exception {
        JsonNode runtime = get("/api/runtime");
        assertThat(runtime.get("debugLevel").asText()).isEqualTo("INFO");
        assertThat(runtime.get("frontendButtons").asText()).isEqualTo("ALL");
        assertThat(runtime.get("externalDictUrl").asText()).startsWith("http://localhost:");
    }

    @Test
    void referenceBooksAreAskedForTheReportDateAndMissingOnesLeftOut() {
        // Builds the report in memory, so only ReferenceBookService and the reference-book server
        // are involved.
        JsonCore core = new JsonCore();
        core.getReportParameters().put("refPeriodEnd", "2024-03-31");
        // Two references: the key nsi_currency is expected to appear lower-cased, while
        // nsi_missing ends up on a path the server answers with 404.
        core.setExternalReferences(Map.of("a", reference("NSI_Currency"), "b", reference("nsi_missing")));

        Map<String, List<Map<String, String>>> books = referenceBookService.getReferenceBook(core);

        assertThat(books).containsOnlyKeys("nsi_currency");
        // The server copies the query, showing that the service asked for all records (limit=-1)
        // as of refPeriodEnd.
        assertThat(books.get("nsi_currency").get(0).get("query")).contains("limit=-1", "actualDate=2024-03-31");
    }

    private static JsonCore.ExternalReference reference(String list) {
        JsonCore.ExternalReference ref = new JsonCore.ExternalReference();
        ref.setExtList(list);
        return ref;
    }

    /**
     * Opens the role on the given report and returns the value of the first tax:Revenue fact, or
     * null if there is none.
     */
    private String revenue(String id) throws Exception {
        JsonNode open = post("/api/open?reportId=" + id + "&roleName=" + TestServers.ROLE, List.of());
        for (JsonNode fact : open.get("facts")) {
            if ("tax:Revenue".equals(fact.get("concept").asText())) {
                return fact.get("value").asText();
            }
        }
        return null;
    }

    /**
     * The assertion message carries the URL and body, so a failure shows what the server answered.
     */
    private JsonNode get(String url) throws Exception {
        ResponseEntity<String> r = http.getForEntity(url, String.class);
        assertThat(r.getStatusCode()).as(url + " " + r.getBody()).isEqualTo(HttpStatus.OK);
        return JSON.readTree(r.getBody());
    }

    private JsonNode post(String url, Object body) throws Exception {
        ResponseEntity<String> r = http.postForEntity(url, body, String.class);
        assertThat(r.getStatusCode()).as(url + " " + r.getBody()).isEqualTo(HttpStatus.OK);
        return JSON.readTree(r.getBody());
    }

    private static HttpEntity<String> json(String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, headers);
    }

    /**
     * Sends the workbook with createNewDocument and rewriteData=true; reportId is added to the
     * query only when it is non-null.
     */
    private ResponseEntity<String> importExcel(byte[] xlsx, String reportId, boolean createNew) {
        HttpEntity<LinkedMultiValueMap<String, Object>> form = file(xlsx);
        form.getBody().add("createNewDocument", String.valueOf(createNew));
        form.getBody().add("rewriteData", "true");
        return http.exchange("/api/excel/import" + (reportId == null ? "" : "?reportId=" + reportId), HttpMethod.POST, form, String.class);
    }

    /**
     * The filename override makes the part an uploaded file named report.xlsx, as in TestServers.
     */
    private static HttpEntity<LinkedMultiValueMap<String, Object>> file(byte[] xlsx) {
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("file", new ByteArrayResource(xlsx) {
            @Override
            public String getFilename() {
                return "report.xlsx";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return new HttpEntity<>(parts, headers);
    }

    private static byte[] withRevenue(byte[] xlsx, String value) throws Exception {
        return edit(xlsx, row -> "tax:Revenue".equals(row.getCell(1).getStringCellValue()), 7, value);
    }

    private static byte[] replace(byte[] xlsx, String from, String to) throws Exception {
        return edit(xlsx, row -> from.equals(row.getCell(1).getStringCellValue()), 1, to);
    }

    /**
     * Edits only the sheet "Раздел 1", starting at row index 3 to skip the header rows. Every row
     * that matches gets the value written into the given column.
     */
    private static byte[] edit(byte[] xlsx, java.util.function.Predicate<Row> which, int column, String value) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = wb.getSheet("Раздел 1");
            for (int r = 3; r <= sheet.getLastRowNum(); r++) {
                if (which.test(sheet.getRow(r))) {
                    sheet.getRow(r).getCell(column).setCellValue(value);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Returns the displayed text of every cell on the first sheet whose name starts with
     * sheetName. DataFormatter renders a numeric 1000 as "1000".
     */
    private static List<String> cells(byte[] xlsx, String sheetName) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = null;
            for (Sheet s : wb) {
                // Keeps the first match; later sheets with the same prefix are ignored.
                sheet = sheet == null && s.getSheetName().startsWith(sheetName) ? s : sheet;
            }
            assertThat(sheet).as("sheet " + sheetName).isNotNull();
            DataFormatter fmt = new DataFormatter();
            List<String> values = new java.util.ArrayList<>();
            sheet.forEach(row -> row.forEach(cell -> values.add(fmt.formatCellValue(cell))));
            return values;
        }
    }
}
