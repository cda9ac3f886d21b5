/*
 * Exercises the /input endpoints over HTTP through post and postOk, and in two tests calls the
 * controller or MappingsUtils beans directly. Each test carries its own chain of calls: an upload
 * returns a report id that later reads, imports and validations use, and a metadata upload
 * registers a taxonomy whose files are then looked for. Several checks read files the server
 * writes under reports/ and xbrlcore/taxonomies/ relative to the working directory, and one reads
 * keyValueRepo. These checks assume the server and the test share that directory and database.
 */
package ru.ixravik.uc.plugin.conveyor;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.util.UriBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import ru.ixravik.uc.plugin.conveyor.controller.InputController;
import ru.ixravik.uc.plugin.conveyor.service.MappingsUtils;

/** /input: conversion by mapping, upload to the core, validation, entry points, taxonomy load, versions. */
class InputTest extends ConveyorTestBase {
    @Autowired
    InputController inputController;
    @Autowired
    MappingsUtils mappingsUtils;

    /**
     * The URI function lets callers add query parameters and template values. The multipart body
     * is built anew on each send.
     */
    private WebTestClient.ResponseSpec post(Function<UriBuilder, java.net.URI> uri, MultipartBodyBuilder body) {
        return client().post().uri(uri).body(BodyInserters.fromMultipartData(body.build())).exchange();
    }

    private String postOk(String path, MultipartBodyBuilder body) {
        // Asserts status 200 and decodes the whole body as UTF-8. An empty body would leave the
        // bytes null and make text fail.
        return text(post(b -> b.path(path).build(), body).expectStatus().isOk().expectBody(byte[].class).returnResult().getResponseBody());
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    void convertsXmlToXbrlAndBackWithAndWithoutMapping() throws Exception {
        String xbrl = postOk("/input/toXBRLWithNoMapping", Fixtures.part("file", Fixtures.sampleXml(), "r.xml"));
        // Conversion without a mapping must still write the entry point and two values taken from
        // the sample report.
        assertThat(xbrl).contains(Fixtures.ENTRY_POINT).contains("1500.25").contains("1027700000001");

        String xml = postOk("/input/fromXBRLWithNoMapping", Fixtures.part("file", xbrl.getBytes(StandardCharsets.UTF_8), "r.xbrl"));
        assertThat(xml).contains("<Assets>1500.25</Assets>").contains("Квартальный отчет");

        // Read from the compiled resources relative to the working directory, so the test depends
        // on the layout of the build output.
        String mapping = Files.readString(Path.of("../classes/mappings/report_0409001.json"));
        // The JSON goes in as the value of the {m} variable, so its braces are encoded instead of
        // being read by the UriBuilder as template variables.
        String byMapping = text(post(b -> b.path("/input/toXBRL").queryParam("jsonMapping", "{m}").build(mapping),
                Fixtures.part("file", Fixtures.sampleXml(), "r.xml")).expectStatus().isOk().expectBody(byte[].class).returnResult().getResponseBody());
        assertThat(byMapping).contains("700.00");
        String back = text(post(b -> b.path("/input/fromXBRL").queryParam("jsonMapping", "{m}").build(mapping),
                Fixtures.part("file", byMapping.getBytes(StandardCharsets.UTF_8), "r.xbrl")).expectStatus().isOk().expectBody(byte[].class).returnResult().getResponseBody());
        // The round trip by mapping must bring back the liability value that was written into the
        // XBRL.
        assertThat(back).contains("<Liabilities>700.00</Liabilities>");
    }

    @Test
    void unknownReportFormGivesConverterError() {
        // An unknown root element must give 400 with this fixed message rather than a server
        // error.
        post(b -> b.path("/input/toXBRLWithNoMapping").build(), Fixtures.part("file", "<Other/>".getBytes(), "o.xml"))
                .expectStatus().isBadRequest()
                .expectBody().jsonPath("$.message").isEqualTo("XML to XBRL convertation error");
    }

    @Test
    void uploadsToCoreValidatesAndReadsBack() {
        MultipartBodyBuilder body = Fixtures.part("report", Fixtures.sampleXml(), "r.xml");
        body.part("dateStart", "2024-01-01");
        body.part("dateEnd", "2024-03-31");
        // The id arrives as a JSON string. Stripping the quotes leaves the raw id used in later
        // query strings.
        String reportId = postOk("/input/toXbrlThenToCore", body).replace("\"", "");
        assertThat(reportId).isNotBlank();

        String xml = text(client().get().uri("/input/fromCoreThenToXml?reportId=" + reportId).exchange()
                .expectStatus().isOk().expectBody(byte[].class).returnResult().getResponseBody());
        assertThat(xml).contains("<Assets>1500.25</Assets>");

        // Importing a changed copy, with 1500.25 replaced by 99, into the same report id must
        // overwrite the value that the next read returns.
        MultipartBodyBuilder imp = Fixtures.part("report", text(Fixtures.sampleXml()).replace("1500.25", "99").getBytes(StandardCharsets.UTF_8), "r.xml");
        imp.part("reportId", reportId);
        post(b -> b.path("/input/toXbrlThenImportToCore").build(), imp).expectStatus().isOk();
        assertThat(text(client().get().uri("/input/fromCoreThenToXml?reportId=" + reportId).exchange()
                .expectBody(byte[].class).returnResult().getResponseBody())).contains("<Assets>99</Assets>");

        client().get().uri("/input/ValidateById?reportId=" + reportId).exchange().expectStatus().isOk();
        // Validation must leave its result file in a folder named after the report id.
        assertThat(Files.exists(Path.of("reports", reportId, "Validate.json"))).isTrue();
        client().get().uri("/input/getValidationInfo?reportId=" + reportId).exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.countOfErrors").isNumber();
        // Validation also stores a key made of validate_file. followed by the report id.
        assertThat(keyValueRepo.selectByKeys("validate_file." + reportId)).isNotEmpty();
    }

    @Test
    void listsEntryPointsLoadsTaxonomyAndReportsVersions() throws Exception {
        client().get().uri("/input/entryPoints?includeHttpPrefix=true").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$[0]").isEqualTo(Fixtures.ENTRY_POINT);

        client().post().uri("/input/loadmeta").body(BodyInserters.fromMultipartData(
                        Fixtures.part("file", Files.readAllBytes(Fixtures.metadataPackage(Fixtures.tempDir())), "meta.7z").build()))
                .exchange().expectStatus().isOk().expectBody().jsonPath("$.resultCode").isEqualTo(0);
        client().get().uri("/api/Taxonomy/List").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$[?(@.version == '5.2.0')]").exists();
        // The stored file sits under the version from the taxonomy package, 5.2.0, not the 5.2 of
        // metadata-info, and is named after the uploaded file.
        assertThat(Path.of("xbrlcore", "taxonomies", "5.2.0", "meta.7z.xml")).exists();

        client().get().uri("/input/getInfoAboutConveyor").exchange().expectStatus().isOk()
                .expectBody(String.class).value(s -> assertThat(s).contains("1.0.0"));
        client().get().uri("/input/unloadUserManual").exchange().expectStatus().isNotFound();
    }

    @Test
    void loadsMetaWhenTheUploadEndsOnANonBlockingThread() throws Exception {
        byte[] pkg = Files.readAllBytes(Fixtures.metadataPackage(Fixtures.tempDir()));
        FilePart file = Mockito.mock(FilePart.class);
        Mockito.when(file.filename()).thenReturn("meta-nb.7z");
        // as the server's uploads end at times on its event loop
        Mockito.when(file.transferTo(Mockito.any(Path.class))).thenAnswer(call -> Mono.fromCallable(
                () -> Files.write(call.getArgument(0), pkg)).subscribeOn(Schedulers.parallel()).then());
        // block runs on the test thread, where blocking is allowed, and result code 0 is expected
        // even so.
        assertThat(inputController.toXbrlMeta(Flux.just(file)).block().getResultCode()).isZero();
        assertThat(Path.of("xbrlcore", "taxonomies", "5.2.0", "meta-nb.7z.xml")).exists();
    }

    @Test
    void readsEntryPointOfDeeplyIndentedSchemaRef() throws Exception {
        Path dir = Fixtures.tempDir();
        Files.writeString(dir.resolve("indented.json"), "{\n        \"schemaRef\": \"" + Fixtures.ENTRY_POINT + "\"\n}\n");
        assertThat(mappingsUtils.extractEntryPoints(dir.toString(), true)).containsExactly(Fixtures.ENTRY_POINT);
    }

    @Test
    void reportWithoutValidationErrorsHasEmptyErrorList() throws Exception {
        // Metadata are loaded first and the reply is ignored, so validation runs against a
        // registered taxonomy.
        client().post().uri("/input/loadmeta").body(BodyInserters.fromMultipartData(
                Fixtures.part("file", Files.readAllBytes(Fixtures.metadataPackage(Fixtures.tempDir())), "meta.7z").build())).exchange();
        MultipartBodyBuilder body = Fixtures.part("report", Fixtures.sampleXml(), "r.xml");
        body.part("dateStart", "2024-01-01");
        body.part("dateEnd", "2024-03-31");
        String reportId = postOk("/input/toXbrlThenToCore", body).replace("\"", "");

        // A report with no errors must answer with an empty JSON array, as text from ValidateById
        // and as JSON from getValidationResult.
        client().get().uri("/input/ValidateById?reportId=" + reportId).exchange().expectBody(String.class).isEqualTo("[]");
        client().get().uri("/input/getValidationResult?reportId=" + reportId).exchange().expectBody().json("[]");
    }
}
