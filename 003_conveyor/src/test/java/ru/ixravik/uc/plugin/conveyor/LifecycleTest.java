/*
 * Starts whole ConveyorApplication contexts in this JVM, each with its own arguments, to check how
 * the conveyor starts, stops and reaches a core it did not start. OrderAnnotation runs the
 * annotated methods 1 to 4 first and the unannotated startsWithVkordDeletesDataAndStops last,
 * since methods without @Order get a middle default order. The sequence matters: test 1 stops the
 * shared core, test 2 then takes its port 5575, and the last test deletes data and stops
 * everything. status probes addresses and returns -1 when nothing answers. ShellStandIn and
 * CoreOfAnotherProcess record what reaches them for the assertions.
 */
package ru.ixravik.uc.plugin.conveyor;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ixravik.uc.plugin.conveyor.dao.repo.KeyValueRepo;
import ru.ixravik.xbrl.service.ActionXbrlCoreService;
import ru.ixravik.xbrl.service.CoreOfAnotherProcess;

/**
 * Runs last. The conveyor started as its jar starts (its own context, VKORD from vkord/vkord-back.jar when 002's
 * build has made it), its data removed, then /conveyor/stop, which stops VKORD and the core and closes the context.
 */
@Order(Integer.MAX_VALUE)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest {
    /**
     * Resolved against the working directory. The jar exists only after the sibling module's
     * build, and the lifecycle test adapts when it is missing.
     */
    static final Path BUILT_JAR = Path.of("../../../002_vkord/target/vkord-back.jar");

    static int status(String url) {
        try {
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (Exception e) {
            // Any failure, such as a refused connection, maps to -1, which the tests read as
            // nothing listening.
            return -1;
        }
    }

    @Test
    void startsWithVkordDeletesDataAndStops() throws Exception {
        // Reading the static field also initialises ConveyorTestBase if no earlier test class did.
        assertThat(ConveyorTestBase.SHELL).isNotNull();
        boolean vkordJar = Files.exists(BUILT_JAR);
        if (vkordJar) {
            Files.createDirectories(Path.of("vkord"));
            // Copied to vkord/vkord-back.jar before the context starts. This is the only case in
            // which needLocalStart is passed as true.
            Files.copy(BUILT_JAR, Path.of("vkord", "vkord-back.jar"), StandardCopyOption.REPLACE_EXISTING);
        }
        String port = System.getProperty("test.port2");
        ConfigurableApplicationContext context = new SpringApplicationBuilder(ConveyorApplication.class)
                .run("--server.port=" + port, "--vkord.url=http://localhost:5571/", "--vkord.needLocalStart=" + vkordJar);
        if (vkordJar) {
            assertThat(status("http://localhost:5571/VKORD.js")).isEqualTo(200);
        }
        WebTestClient client = WebTestClient.bindToServer().baseUrl("http://localhost:" + port).responseTimeout(Duration.ofSeconds(30)).build();
        // Saves a route first so the database holds data when it is cleared.
        client.post().uri("/taxonomy/save-route?version=1.0&route=R").exchange().expectStatus().isOk();
        client.delete().uri("/conveyor/delete-database-data").exchange().expectBody().jsonPath("$.resultCode").isEqualTo(0);
        assertThat(context.getBean(KeyValueRepo.class).count()).isZero();

        try {
            client.get().uri("/conveyor/stop").exchange();
        } catch (Exception closedWhileAnswering) {
            // the conveyor closes its context, and with it the connection, while answering
        }
        // Polls up to 100 times at 100 ms, about 10 seconds, for the context to close.
        for (int i = 0; i < 100 && context.isActive(); i++) {
            Thread.sleep(100); // the close may still be under way when the answer arrives
        }
        assertThat(context.isActive()).isFalse();
        // -1 at both addresses shows that the core on 5575 and VKORD on 5571 no longer answer.
        assertThat(status("http://localhost:5575/api/Log/Version")).isEqualTo(-1);
        assertThat(status("http://localhost:5571/VKORD.js")).isEqualTo(-1);
    }

    @Test
    @Order(4) // before the conveyor's data are deleted and its database stopped
    void insertsKeyIntoEmptyKeyValueTable() throws Exception {
        ShellStandIn core = new ShellStandIn(0);
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ConveyorApplication.class).run("--server.port=0",
                "--vkord.needLocalStart=false", "--xbrlCore.needLocalStart=false", "--xbrlCore.url=http://localhost:" + core.port() + "/")) {
            KeyValueRepo repo = context.getBean(KeyValueRepo.class);
            // Clears the table so the size checks count only rows added here.
            repo.deleteAll();
            repo.insertKeyOnly(7L, "k");
            // The same id and key inserted twice must leave one row.
            repo.insertKeyOnly(7L, "k");
            assertThat(repo.selectByKeys(7L, "k")).hasSize(1);
            // The key-only overload must skip a duplicate in the same way.
            repo.insertKeyOnly("k");
            assertThat(repo.selectByKeys("k")).hasSize(1);
        } finally {
            // Stopped in finally so its port is freed even when the context fails to start.
            core.server.stop(0);
        }
    }

    @Test
    @Order(1) // before the other test deletes the data
    void usesCoreItDidNotStartWithoutLocalStart() throws Exception {
        ShellStandIn core = new ShellStandIn(0);
        assertThat(ConveyorTestBase.VKORD).isNotNull();
        // Stops the core the shared tests use, so the check below shows that the new context
        // started none of its own on 5575.
        ActionXbrlCoreService.getInstance().stopXbrlCore();
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ConveyorApplication.class).run("--server.port=0",
                "--vkord.needLocalStart=false", "--xbrlCore.needLocalStart=false", "--xbrlCore.url=http://localhost:" + core.port() + "/")) {
            assertThat(status("http://localhost:5575/api/Log/Version")).isEqualTo(-1);
            // The reply is ignored; only the request recorded by ShellStandIn at the configured
            // URL counts.
            status("http://localhost:" + context.getEnvironment().getProperty("local.server.port") + "/input/fromCoreThenToXml?reportId=r1");
            assertThat(core.find("GET", "/api/Document/GetXmlXbrlFile?reportId=r1")).isNotEmpty();
        } finally {
            core.server.stop(0);
        }
    }

    @Test
    @Order(2) // the conveyor's own core was stopped by the test before
    void registersReportsInRunningCoreWithoutLocalStart() throws Exception {
        // Takes port 5575, freed by test 1, with data under othercore. No xbrlCore.url is passed,
        // and the assertions show that the context's reports reach this process.
        CoreOfAnotherProcess core = new CoreOfAnotherProcess(Path.of("othercore"), 5575);
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ConveyorApplication.class).run("--server.port=0",
                "--vkord.needLocalStart=false", "--xbrlCore.needLocalStart=false")) {
            WebTestClient client = WebTestClient.bindToServer().responseTimeout(Duration.ofSeconds(30))
                    .baseUrl("http://localhost:" + context.getEnvironment().getProperty("local.server.port")).build();
            // create answers with the new report's id in data.
            String created = (String) client.post().uri("/report-manager/create").bodyValue(ReportManagerTest.header("Банк", "G1"))
                    .exchange().expectBody(Map.class).returnResult().getResponseBody().get("data");
            assertThat(core.find(created).entryPoint).isEqualTo(Fixtures.ENTRY_POINT);

            String id = ReportManagerTest.importSample(client);
            // the same files as the library gives from a core it started itself
            assertThat(client.get().uri("/report-manager/export?report=" + id).exchange().expectStatus().isOk()
                    .expectBody(byte[].class).returnResult().getResponseBody()).isEqualTo(core.find(id).toXbrl());
            // The JSON export must equal a default Jackson serialization of the record the core
            // holds.
            assertThat(client.get().uri("/report-manager/export?report=" + id + "&ext=json").exchange().expectStatus().isOk()
                    .expectBody(byte[].class).returnResult().getResponseBody()).isEqualTo(new ObjectMapper().writeValueAsBytes(core.find(id)));
        } finally {
            // Stopped in finally so port 5575 is free for later tests.
            core.stop();
        }
    }

    @Test
    @Order(3)
    void sendsMetadataAndStatusCallsToCoreAtItsConfiguredAddress() throws Exception {
        ShellStandIn core = new ShellStandIn(0);
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ConveyorApplication.class).run("--server.port=0",
                "--vkord.needLocalStart=false", "--xbrlCore.needLocalStart=false", "--xbrlCore.url=http://localhost:" + core.port() + "/")) {
            WebTestClient client = WebTestClient.bindToServer().responseTimeout(Duration.ofSeconds(30))
                    .baseUrl("http://localhost:" + context.getEnvironment().getProperty("local.server.port")).build();
            // Replies in this block are ignored. The assertions afterwards check only which
            // requests reached the core at core.port().
            client.get().uri("/api/Taxonomy/List").exchange();
            client.get().uri("/api/Taxonomy/EntryPointExtended?taxonomyId=5.2.0").exchange();
            Path pkg = Fixtures.metadataPackage(Fixtures.tempDir());
            // The same package goes in twice, by file URI here and as an upload next, hence the
            // two Register calls below.
            client.post().uri(b -> b.path("/update/metadata").queryParam("path", pkg.toUri().toString()).build()).exchange();
            client.post().uri("/input/loadmeta").body(BodyInserters.fromMultipartData(
                    Fixtures.part("file", Files.readAllBytes(pkg), "meta.7z").build())).exchange();
            // Deleting version 5.2 must reach the core as a Delete of taxonomy 5.2.0.
            client.delete().uri("/update/metadata?version=5.2").exchange();
            client.get().uri("/services/coreStatus").exchange();

            assertThat(core.find("GET", "/api/Taxonomy/List")).isNotEmpty();
            assertThat(core.find("GET", "/api/Taxonomy/EntryPointExtended?taxonomyId=5.2.0")).isNotEmpty();
            assertThat(core.find("POST", "/api/Taxonomy/Register")).hasSize(2);
            assertThat(core.find("GET", "/api/Taxonomy/Delete?taxonomyId=5.2.0")).isNotEmpty();
            assertThat(core.find("GET", "/api/Log/GetMonitoringInfo")).isNotEmpty();
            assertThat(core.find("GET", "/api/Log/Version")).isNotEmpty();
        } finally {
            core.server.stop(0);
        }
    }
}
