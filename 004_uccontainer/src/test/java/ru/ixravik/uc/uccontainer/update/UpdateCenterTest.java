/*
 * Runs the shell's update centre against a fake site. The static SITE map from request path to
 * bytes is served by a JDK HttpServer started once per class, and holds an update.xml plus the
 * shell, plug-in, NSI and daily files it leads to. Before each test the update URL setting is
 * pointed at that server and /update/connect must give resultCode 0; after each test the old URL
 * is put back. Tests call REST endpoints through the base class's TestRestTemplate and check
 * replies and files under target/update-test. SITE is shared and mutable, so the entry one test
 * adds for today stays for the rest of the class.
 */
package ru.ixravik.uc.uccontainer.update;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;

import com.sun.net.httpserver.HttpServer;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.dto.RestarterDto;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.PluginManagerService;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;
import ru.ixravik.uc.uccontainer.utils.SystemUtils;

/** The update server and the daily-reference host stand in as a local HTTP server with an update.xml and the files it lists. */
class UpdateCenterTest extends UpdateTestBase {
    /**
     * Keys are request paths with their leading slash; a path that is not a key gets a 404 with no
     * body.
     */
    static final Map<String, byte[]> SITE = new HashMap<>();
    static HttpServer server;

    @Autowired
    AppSettingsService appSettings;
    @Autowired
    PluginsRegister register;
    @Autowired
    PluginManagerService pluginManager;
    @Autowired
    ConfigProperties config;
    String oldUrl;

    @BeforeAll
    static void site() throws Exception {
        FileSystemUtils.deleteRecursively(Path.of("target/update-test")); // what earlier runs left would pass the checks
        // REF_CURR and REF_BAD are both served these bytes, and only REF_CURR is listed with this
        // SHA3-512 hex. REF_BAD gets "00" and REF_DATED an empty checksum, so the first two differ
        // only in checksum.
        byte[] ref = zip(Map.of("REF_CURR.xml", "<ref/>"));
        String sha3 = Hex.encodeHexString(MessageDigest.getInstance("SHA3-512").digest(ref));
        // Each section names a folder and an update_file; the files put below sit at
        // folder/update_file, e.g. shell/delta-update.xml.
        put("update.xml", "<paths><delta><path_root>delta-foiv</path_root><update_file>delta-update.xml</update_file>"
                + "<path_update>shell</path_update></delta>"
                + "<plugins><plugin_name>sampler</plugin_name><update_file>sampler-update.xml</update_file>"
                + "<path_update>sampler</path_update></plugins><nsi><nsi_name>nsi</nsi_name><nsi_path>nsi</nsi_path>"
                + "<update_file>nsi-update.xml</update_file></nsi></paths>");
        // Version 99.0.0 is the one the delta listing and the shellUpdate("99.0.0") call expect.
        put("shell/delta-update.xml", "<issues><updates><update><version>99.0.0</version><date_version>01.02.2030</date_version>"
                + "<archive>delta_update_99.0.0.zip</archive></update></updates></issues>");
        // KGR is listed with an archive, a period and no checksum; its daily files are served
        // under /vfs/kgrfilles/ rather than /nsi/.
        put("nsi/nsi-update.xml", "<issues><nsi>" + refBook("REF_CURR", "Delta-REF_CURR_20300201.zip", sha3)
                + refBook("REF_BAD", "Delta-REF_BAD_20300201.zip", "00") + refBook("REF_DATED", "Delta-REF_DATED_20300201.zip", "")
                + "<ref_book><archive>Delta-KGR.zip</archive><ref_name>KGR</ref_name>"
                + "<date_version>01.01.1900</date_version><period>d</period></ref_book></nsi></issues>");
        put("sampler/sampler-update.xml", "<issues><plugin_name>sampler</plugin_name><updates><update>"
                + "<version>9.9</version><archive>sampler-update-9.9.zip</archive></update></updates></issues>");
        // The plug-in is a zip inside a zip. The download endpoint fetches the outer
        // sampler-update-9.9.zip, while ReadMe and install name the inner sampler-9.9.zip. The
        // inner zip's info.xml gives id 900077 and version 9.9 and lists README.md as a complect.
        byte[] plugin = zip(Map.of("info.xml", "<plugin><id>900077</id><name>sampler</name><name_rus>Пример</name_rus>"
                + "<version>9.9</version><delta_version>1.0</delta_version><icon>icon.png</icon><complects><complect>README.md</complect>"
                + "</complects></plugin>", "icon.png", "png", "README.md", "# sampler 9.9"));
        SITE.put("/sampler/sampler-update-9.9.zip", zip(Map.of("sampler-9.9.zip", plugin)));
        // The suffix is yyMMdd: 300131 is 31.01.2030, while the daily test asks for 01.02.2030 and
        // then reads back 31.01.2030.
        SITE.put("/vfs/kgrfilles/KGR_300131.zip", zip(Map.of("KGR_300131.xml", "<kgr/>"))); // only the day before the one asked for
        SITE.put("/nsi/Delta-REF_CURR_20300201.zip", ref);
        SITE.put("/nsi/Delta-REF_BAD_20300201.zip", ref);
        // The nesting is archive, then inner pack REF_DATED_20300201.zip, then REF_DATED.xml and
        // an nsi-info.xml whose date_version 01.02.2030 the dated test reads back.
        SITE.put("/nsi/Delta-REF_DATED_20300201.zip", zip(Map.of("REF_DATED_20300201.zip", zip(Map.of("REF_DATED.xml", "<dated/>",
                "nsi-info.xml", "<ref_book><ref_name>REF_DATED</ref_name><date_version>01.02.2030</date_version>"
                        + "<content><ref_file>REF_DATED.xml</ref_file></content></ref_book>")))));
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = SITE.get(ex.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    /**
     * Every entry built here has date_version and date_start 01.02.2030, and its ref_name_rus
     * repeats the name.
     */
    static String refBook(String name, String archive, String checksum) {
        return "<ref_book><archive>" + archive + "</archive><ref_name>" + name + "</ref_name><ref_name_rus>" + name
                + "</ref_name_rus><date_version>01.02.2030</date_version><date_start>01.02.2030</date_start>"
                + "<checksum>" + checksum + "</checksum></ref_book>";
    }

    static void put(String path, String text) {
        // The leading slash makes the key match getRequestURI().getPath().
        SITE.put("/" + path, text.getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void connect() {
        // Saved so restoreUrl can put it back, since the setting outlives a test in the shared
        // context.
        oldUrl = appSettings.getUpdateUrl();
        appSettings.setUpdateUrl("http://localhost:" + server.getAddress().getPort());
        // A failed connect stops the test here, with the whole reply in the failure message.
        Map<?, ?> connect = rest.getForObject("/update/connect", Map.class);
        assertThat(connect.get("resultCode")).as(String.valueOf(connect)).isEqualTo(0);
    }

    @AfterEach
    void restoreUrl() {
        appSettings.setUpdateUrl(oldUrl);
    }

    @Test
    void listsAndDownloadsClassifierWithChecksum() throws Exception {
        Map<?, ?> shell = rest.getForObject("/update/delta/local", Map.class);
        assertThat(String.valueOf(shell.get("data"))).contains("99.0.0");

        // The listing's data is a JSON array, read as maps with keys such as refName and checksum.
        List<Map<String, Object>> refs = (List<Map<String, Object>>) rest.getForObject("/update/nsi", Map.class).get("data");
        // Only REF_CURR and REF_BAD are required; REF_DATED and KGR may also be listed.
        assertThat(refs).extracting(r -> r.get("refName")).contains("REF_CURR", "REF_BAD");

        assertThat(String.valueOf(rest.getForObject("/classifiers/list", Map.class).get("data"))).contains("REF_CURR");
        // This is asked before the explicit download below; the reply is the text of REF_CURR.xml
        // inside the served zip.
        assertThat(rest.getForObject("/classifiers/get?refname=REF_CURR", String.class)).isEqualTo("<ref/>");

        // The checksum sent is the one the listing gave, i.e. the SHA3-512 hex computed in site().
        Map<?, ?> ok = rest.postForObject("/update/nsi", NsiV1Test.json(
                "[{\"refName\":\"REF_CURR\",\"archive\":\"Delta-REF_CURR_20300201.zip\",\"checksum\":\""
                        + refs.stream().filter(r -> r.get("refName").equals("REF_CURR")).findFirst().get().get("checksum") + "\"}]"), Map.class);
        assertThat(ok.get("resultCode")).as(String.valueOf(ok)).isEqualTo(0);
        assertThat(Path.of("target/update-test/download/nsi/REF_CURR.xml")).exists();

        Map<?, ?> bad = rest.postForObject("/update/nsi", NsiV1Test.json(
                "[{\"refName\":\"REF_BAD\",\"archive\":\"Delta-REF_BAD_20300201.zip\",\"checksum\":\"00\"}]"), Map.class);
        assertThat(bad.get("resultCode")).isEqualTo(1);
        assertThat((String) bad.get("message")).contains("REF_BAD");
        // A mismatch must leave no archive in the .cache folder.
        assertThat(Files.exists(Path.of("target/update-test/download/nsi/.cache/Delta-REF_BAD_20300201.zip"))).isFalse();
    }

    /** The shell's classifier pack, REF_yyyyMMdd.zip with nsi-info.xml, takes its version from date_version. */
    @Test
    void downloadedClassifierListsWithItsDateVersion() {
        jdbc.update("delete from uncl_core.file_warehouse where code = ?", "REF_DATED_20300201.zip.metadata"); // as earlier runs stored it
        assertThat(rest.postForObject("/update/nsi", NsiV1Test.json(
                "[{\"refName\":\"REF_DATED\",\"archive\":\"Delta-REF_DATED_20300201.zip\"}]"), Map.class).get("resultCode")).isEqualTo(0);
        assertThat(String.valueOf(rest.getForObject("/classifiers/files?refname=REF_DATED", Map.class).get("data"))).contains("dateVersion=01.02.2030");
        assertThat(rest.getForObject("/classifiers/arj?refname=REF_DATED&dateversion=01.02.2030", String.class)).isEqualTo("<dated/>");
        assertThat(rest.getForObject("/classifiers/content?refname=REF_DATED&dateversion=01.02.2030", String.class)).isEqualTo("<dated/>");
    }

    /** arj runs through SystemUtils, which reads the tool's output while it runs, however long it is. */
    @Test
    void toolOutputLongerThanThePipeIsReadWhole() {
        // 200000 "x" characters plus "end" give the 200003 expected. The preemptive 30-second
        // limit turns a process stuck on a full pipe into a failure instead of a hang.
        String out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> SystemUtils.executeProcess(
                new ProcessBuilder("bash", "-c", "head -c 200000 /dev/zero | tr '\\0' x; echo -n end"), StandardCharsets.UTF_8, false));
        assertThat(out).hasSize(200003).endsWith("end");
    }

    @Test
    void pluginUpdateIsDownloadedReadAndInstalled() throws Exception {
        // The MD5 is taken over the exact outer zip bytes SITE serves.
        Map<?, ?> plugin = rest.postForObject("/update/plugin/file?archive=sampler-update-9.9.zip&pluginName=sampler"
                + "&updateType=update&md5=" + Hex.encodeHexString(MessageDigest.getInstance("MD5")
                .digest(SITE.get("/sampler/sampler-update-9.9.zip"))), null, Map.class);
        assertThat(plugin.get("resultCode")).as(String.valueOf(plugin)).isEqualTo(0);
        assertThat(rest.postForObject("/update/plugin/ReadMe?archive=sampler-9.9.zip&pluginName=sampler", null, Map.class)
                .get("data")).isEqualTo("# sampler 9.9");
        Map<?, ?> installed = rest.postForObject("/update/plugin/install?archive=sampler-9.9.zip&pluginName=sampler", null, Map.class);
        try {
            assertThat(installed.get("resultCode")).as(String.valueOf(installed)).isEqualTo(0);
            assertThat(register.findById("900077").getVersion()).isEqualTo("9.9");
            assertThat(Path.of("target/update-test/plugins/sampler/README.md")).exists();
        } finally {
            // Runs even when an assertion fails, so the installed plug-in 900077 is removed.
            pluginManager.deletePlugin("900077", "no");
        }
        // An archive that was never downloaded must give resultCode 1.
        assertThat(rest.postForObject("/update/plugin/install?archive=no-such.zip&pluginName=sampler", null, Map.class)
                .get("resultCode")).isEqualTo(1);
    }

    @Test
    void dailyReferenceComesFromCbrHostOrTheDayBefore() {
        // Saved whole and posted back in finally, since the test changes cbrRuHost through the
        // same endpoint.
        RestarterDto old = appSettings.getRestarter();
        try {
            assertThat(rest.getForObject("/update/nsi", Map.class).get("resultCode")).isEqualTo(0);
            rest.postForObject("/app-settings/restarter", NsiV1Test.json("{\"cbrRuHost\":\"http://localhost:"
                    + server.getAddress().getPort() + "\"}"), Map.class);
            assertThat(appSettings.getCbrRuHost()).endsWith(":" + server.getAddress().getPort());
            // The reply is not checked; the info query below shows that the 31.01.2030 file was
            // stored in place of the missing 01.02.2030 one.
            rest.getForObject("/update/dailynsi?date=01.02.2030&refName=KGR", Map.class);
            Map<?, ?> info = rest.getForObject("/classifiers/info?refname=KGR&dateversion=31.01.2030", Map.class);
            assertThat(info.get("resultCode")).as(String.valueOf(info)).isEqualTo(0);
            assertThat(String.valueOf(info.get("data"))).contains("KGR_300131.xml");
        } finally {
            rest.postForObject("/app-settings/restarter", old, Map.class);
        }
    }

    /** A daily classifier asked for before it is downloaded is built as a pack, which later requests serve too. */
    @Test
    void dailyClassifierPackServesLaterRequests() throws Exception {
        // Uses yyMMdd, as in KGR_300131; the entry is not removed afterwards and stays in SITE for
        // the rest of the class.
        String day = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));
        SITE.put("/vfs/kgrfilles/KGR_" + day + ".zip", zip(Map.of("KGR_" + day + ".xml", "<kgr/>")));
        RestarterDto old = appSettings.getRestarter();
        try {
            rest.postForObject("/app-settings/restarter", NsiV1Test.json("{\"cbrRuHost\":\"http://localhost:"
                    + server.getAddress().getPort() + "\"}"), Map.class);
            ResponseEntity<byte[]> first = rest.getForEntity("/classifiers/get?refname=KGR", byte[].class);
            assertThat(first.getStatusCode()).isEqualTo(HttpStatus.OK);
            ResponseEntity<byte[]> again = rest.getForEntity("/classifiers/get?refname=KGR", byte[].class);
            assertThat(again.getStatusCode()).isEqualTo(HttpStatus.OK);
            // Equal bodies show the second request got the same pack as the first.
            assertThat(again.getBody()).isEqualTo(first.getBody());
        } finally {
            rest.postForObject("/app-settings/restarter", old, Map.class);
        }
    }

    @Test
    void unreachableUpdateCentreIsReported() {
        // The test relies on no server answering on port 1; the old URL comes back in restoreUrl.
        appSettings.setUpdateUrl("http://localhost:1/");
        assertThat(rest.getForObject("/update/connect", Map.class).get("resultCode")).isEqualTo(1);
    }

    @Test
    void shellUpdateZipIsCheckedUnpackedAndReadied() throws Exception {
        Path backend = Files.createDirectories(Path.of("target/update-test/delta/backend").toAbsolutePath());
        // user.dir is JVM-wide, so the finally block restores it for every later test.
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", backend.toString()); // the launcher is unpacked into the folder above the shell's own
        try {
            // The project's own version must be refused, with resultCode 1.
            Map<?, ?> same = shellUpdate(config.getProjectVersion());
            assertThat(same.get("resultCode")).isEqualTo(1);
            assertThat((String) same.get("message")).contains("меньше или равна");

            Map<?, ?> ok = shellUpdate("99.0.0");
            assertThat(ok.get("resultCode")).as(String.valueOf(ok)).isEqualTo(0);
            // resolveSibling puts the launcher at target/update-test/delta/delta_run.jar, next to
            // backend, holding the "launcher" text from the zip.
            assertThat(backend.resolveSibling("delta_run.jar")).hasContent("launcher");
            // The uploaded zip is kept under its own file name in the update folder.
            assertThat(Path.of("target/update-test/update/delta_update_99.0.0.zip")).exists();
            assertThat(rest.getForObject("/update-info", String.class)).contains("99.0.0");

            // After the clean, the update folder is empty and /update-info has nothing to report.
            rest.delete("/clean-update-dir");
            assertThat(Path.of("target/update-test/update")).isEmptyDirectory();
            assertThat(rest.getForObject("/update-info", String.class)).isNullOrEmpty();
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    void releasesListIsReadUnderItsOwnRoot() throws Exception {
        // The context is built from Issues alone, yet a releases root must come back as Releases
        // with both release entries.
        Object read = javax.xml.bind.JAXBContext.newInstance(ru.ixravik.uc.uccontainer.model.xml.update.shell.Issues.class)
                .createUnmarshaller().unmarshal(new java.io.StringReader("<releases><os_identity>win</os_identity>"
                        + "<release><version>2.0</version></release><release><version>2.1</version></release></releases>"));
        assertThat(read).isInstanceOf(ru.ixravik.uc.uccontainer.model.xml.update.shell.Releases.class);
        assertThat(((ru.ixravik.uc.uccontainer.model.xml.update.shell.Releases) read).getRelease()).hasSize(2);
    }

    Map<?, ?> shellUpdate(String version) throws Exception {
        // application.properties carries the version checked against the shell's own;
        // delta_run.jar holds the text "launcher".
        byte[] zip = zip(Map.of("application.properties", "project.version=" + version + "\nproject.date=2030-02-01\n",
                "delta_run.jar", "launcher"));
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("uniClientZIP", new ByteArrayResource(zip) {
            @Override
            public String getFilename() {
                // The part's filename, delta_update_<version>.zip, is the name the test expects in
                // the update folder.
                return "delta_update_" + version + ".zip";
            }
        });
        return rest.postForObject("/uniclient-manager/update-from-zip", form, Map.class);
    }
}
