/*
 * Drives the incoming side end to end. Most tests first send an outgoing package to a catalog
 * through /tpkgout-api, then bring in a receipt for it by upload, by dropping it into the receipt
 * catalog, or by fetching a route folder. They then check in the tables that the outgoing file and
 * package reached the expected states. Receipts whose signature is checked need an SKZI adapter
 * plug-in: adapter() starts it lazily, the class's tests share it, which is why the instance
 * lifecycle is per class, and stopAdapter undoes it after all tests. The signatures are made with
 * openssl from a key profile generated for the signing side.
 */
package ru.ixravik.uc.uccontainer.tpkg;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.assertj.core.api.Assertions.assertThat;
import static ru.ixravik.uc.uccontainer.tpkg.TpkgJobsTest.json;
import static ru.ixravik.uc.uccontainer.tpkg.TpkgJobsTest.named;
import static ru.ixravik.uc.uccontainer.tpkg.TpkgJobsTest.startAdapter;

/**
 * Incoming packages in the UI (/transport-package-in) and for plug-ins (/tpkgin-api), the receipts that
 * acknowledge what was sent, and the acknowledgment grid, through the running shell.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"delta.browser.start=no", "delta.tray.icon=no"})
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TpkgInJobsTest {

    // Static, so the folder exists before the single test instance. The profiles, receipt and sent
    // folders all live under it and last for the whole class.
    @TempDir
    static Path dir;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbc;

    /** this bank's Signatura key (profile "org"), bound to plug-in 325476 that checks the bank's receipts; null until started */
    String orgKey;
    // The adapter plug-in's JVM arguments as they were before startAdapter changed them;
    // stopAdapter writes them back.
    String jvmArgs;

    /**
     * The SKZI adapter (plug-in 10001) started once for the signed receipts, with the profiles "org" (this bank) and
     * "cbr" (the bank of Russia, whose key signs the receipts below through openssl).
     */
    private void adapter() throws Exception {
        // orgKey also marks the adapter as started: tests that call adapter() after the first find
        // it set and reuse the running plug-in.
        if (orgKey != null) return;
        Path profiles = Files.createDirectories(dir.resolve("profiles"));
        // make-profile.sh must exit with zero for each profile. The "cbr" profile's cert.pem and
        // key.pem are later read by signedByCbr.
        for (String profile : new String[]{"org", "cbr"}) {
            assertThat(new ProcessBuilder("bash", "../stubs/signatura/make-profile.sh", profiles.toString(), profile, profile)
                    .start().waitFor()).isZero();
        }
        // A random key name keeps repeated runs from clashing with keys already in the settings
        // store.
        orgKey = "in-org-" + UUID.randomUUID();
        post("/app-settings/signatura-system-key", Map.of("name", orgKey, "pluginId", "325476", "profileName", "org", "pinCode", ""));
        // Started only after the key is registered, with the profiles folder handed to the
        // plug-in.
        jvmArgs = startAdapter(rest, profiles);
    }

    @AfterAll
    void stopAdapter() throws Exception {
        // Nothing to undo when no test in the class needed the adapter.
        if (orgKey == null) return;
        TpkgJobsTest.stopAdapter(rest, jvmArgs);
        rest.delete("/app-settings/signatura-system-keys?keyNames=" + orgKey);
    }

    /** data signed by the bank of Russia's key: a detached CMS signature, or the signed message itself */
    private byte[] signedByCbr(byte[] data, boolean detached) throws Exception {
        // Both are new temp files in dir, so each call gets its own input and output and none
        // overwrites another's.
        Path in = Files.write(Files.createTempFile(dir, "data", ".bin"), data), out = Files.createTempFile(dir, "sig", ".p7s");
        Path cbr = dir.resolve("profiles").resolve("cbr");
        // A mutable list because -nodetach is appended only for an attached signature. Without it
        // the output holds the signature alone, and the data travels separately.
        List<String> command = new java.util.ArrayList<>(List.of("openssl", "cms", "-sign", "-binary", "-outform", "DER",
                "-signer", cbr.resolve("cert.pem").toString(), "-inkey", cbr.resolve("key.pem").toString(),
                "-in", in.toString(), "-out", out.toString()));
        if (!detached) command.add("-nodetach");
        // inheritIO puts openssl's messages in the test output; a non-zero exit fails the test.
        assertThat(new ProcessBuilder(command).inheritIO().start().waitFor()).isZero();
        return Files.readAllBytes(out);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String url, Object body) {
        return rest.postForObject(url, body, Map.class);
    }

    private Integer sent(String oesGuid) throws IOException {
        return sent(oesGuid, "rep.xml", "<r/>".getBytes());
    }

    /** A package with one OES (its guid given) created through /tpkgout-api and sent to a catalog; its id. */
    private Integer sent(String oesGuid, String fileName, byte[] content) throws IOException {
        // Each call re-registers the catalog: receipts are read from dir/in, and sent packages are
        // written under dir/sent.
        post("/app-settings/catalog-settings", Map.of("receipt", Files.createDirectories(dir.resolve("in")).toString(),
                "sent", Files.createDirectories(dir.resolve("sent")).toString()));
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // The file entry carries the caller's OES guid, which later receipts refer to. The package
        // file name is random, so packages of different tests never collide.
        parts.add("tpkgOutApiDto", json("{\"dispatchMethodId\":2,\"typeId\":3,\"stateId\":1,\"taskId\":1,\"fileName\":\"pk"
                + UUID.randomUUID() + ".zip\",\"dateReport\":\"2026-12-01\",\"formCode\":\"0409101\",\"tpkgOutFileApiDtoList\":"
                + "[{\"fileName\":\"" + fileName + "\",\"okud\":\"0409101\",\"dateReport\":\"2026-12-01\",\"repType\":\"1\",\"regn\":\"1234\",\"dateCreate\":\"2026-12-16T10:00:00\",\"stateId\":1,"
                + "\"guid\":\"" + oesGuid + "\"}]}"));
        // The part's file name must equal the fileName in the JSON, so the uploaded content is
        // tied to its record.
        parts.add("innerFiles", named(fileName, content));
        Map<String, Object> created = post("/tpkgout-api/create", parts);
        // The whole reply is the assertion's description, so a failure shows the server's message.
        assertThat(created.get("resultCode")).as(String.valueOf(created)).isEqualTo(0);
        Integer id = (Integer) created.get("data");
        // routeOut "in" makes a subfolder of the sent catalog; resultCode 0 means the send
        // succeeded.
        assertThat(post("/tpkgout-api/send?tpkgOutId=" + id + "&routeOut=in", null).get("resultCode")).isEqualTo(0);
        return id;
    }

    /** An IES2 (v1.2, checked against xsd/cbr_ies2_v1.2.xsd) on the OES oesGuid with the control result code */
    private static ByteArrayResource ies2(String guid, String oesGuid, String code) {
        // The IES2 names the OES by oesGuid, and code is written both as КодРезКонтроля and into
        // the result text. The file is named after the IES2's own guid, which the tests later look
        // up.
        return named("ies2_" + guid + ".xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ИЭС2 xmlns=\"urn:cbr-ru:ies2:v1.2\" "
                + "УникИдИЭС=\"" + guid + "\"><РеквОЭС КодФормы=\"0409101\" ОКУД=\"0409101\" ОтчДата=\"2026-12-01\" УникИдОЭС=\""
                + oesGuid + "\"/><ДанныеОЭС ДатаВремяКонтроля=\"2026-12-17T11:00:00\" КодРезКонтроля=\"" + code
                + "\" РезКонтроля=\"Результат " + code + "\"/></ИЭС2>").getBytes(StandardCharsets.UTF_8));
    }

    // A multipart form with the file under the part "files", which the v2 upload endpoint reads.
    private Map<String, Object> upload(ByteArrayResource file) {
        LinkedMultiValueMap<String, Object> files = new LinkedMultiValueMap<>();
        files.add("files", file);
        return post("/transport-package-in/v2", files);
    }

    @Test
    void ies2UploadedAcknowledgesSentFileOnce() throws Exception {
        // Fresh guids in each test ensure the rows found by the queries below belong to this test
        // alone.
        String oesGuid = UUID.randomUUID().toString(), guid = UUID.randomUUID().toString();
        Integer id = sent(oesGuid);
        Map<String, Object> result = upload(ies2(guid, oesGuid, "2"));
        assertThat(result.get("resultCode")).as(String.valueOf(result)).isEqualTo(0);
        // 10: the OES is not accepted; the receipt (type 3 IES2) is acknowledged (3) against it
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out_file where guid = ?", Integer.class, oesGuid))
                .isEqualTo(10);
        // Joins the receipt file to its incoming package to check both at once. The file must be
        // acknowledged as an IES2 receipt with control code "2", and its package must be in state
        // 5.
        assertThat(jdbc.queryForMap("select f.state_id, f.receipt_type_id, f.code_result, p.state_id tpkg_state from uncl_core.tpkg_in_file f, "
                + "uncl_core.tpkg_in p where p.id = f.tpkg_id and f.guid = ?", guid))
                .containsEntry("state_id", 3).containsEntry("receipt_type_id", 3).containsEntry("code_result", "2")
                .containsEntry("tpkg_state", 5);
        // The receipt row must link back to the package sent above. The column comes back as a
        // Long, hence longValue.
        assertThat(jdbc.queryForMap("select receipt_state_id, tpkg_out_id from uncl_core.receipt where guid = ?", guid))
                .containsEntry("receipt_state_id", 3).containsEntry("tpkg_out_id", id.longValue());

        // the same IES2 again is refused
        assertThat(upload(ies2(guid, oesGuid, "0")).get("resultCode")).isEqualTo(1);
        // Still one file row, and the OES state is unchanged: the second upload, with code "0",
        // neither added a row nor changed the acknowledgment.
        assertThat(jdbc.queryForObject("select count(*) from uncl_core.tpkg_in_file where guid = ?", Integer.class, guid)).isOne();
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out_file where guid = ?", Integer.class, oesGuid))
                .isEqualTo(10);
    }

    @Test
    void incomingListedViewedAndDownloaded() throws Exception {
        String guid = UUID.randomUUID().toString();
        String name = "ies2_" + guid + ".xml";
        // The OES guid here is random, so the receipt matches no sent file; it is still stored and
        // listed.
        assertThat(upload(ies2(guid, UUID.randomUUID().toString(), "0")).get("resultCode")).isEqualTo(0);
        // The file id and package id feed the view and download endpoints below.
        Map<String, Object> file = jdbc.queryForMap("select id, tpkg_id from uncl_core.tpkg_in_file where guid = ?", guid);
        Object tpkgId = file.get("tpkg_id"), fileId = file.get("id");

        // the list and its filters: state 5 (IES2 unpacked), receive method 1 (catalog)
        String list = "/transport-package-in?name=" + guid + "&receiveMethods=1&statuses=";
        assertThat(String.valueOf(rest.getForObject(list + "5", Map.class).get("data"))).contains(name);
        assertThat((List<?>) rest.getForObject(list + "2", Map.class).get("data")).isEmpty();
        assertThat(rest.getForObject("/transport-package-in/count?name=" + guid + "&statuses=5", Map.class).get("data")).isEqualTo(1);
        // The grid takes its filters as a JSON body on a PUT. The status filter uses the state's
        // display name, not its id.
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
        // download-net serves the receipt by file id and download-in-packages-net by package id;
        // both bodies are read as UTF-8 text that must contain the guid.
        assertThat(new String(rest.getForObject("/transport-package-in/download-net?ids=" + fileId, byte[].class), StandardCharsets.UTF_8))
                .contains(guid);
        assertThat(new String(rest.getForObject("/transport-package-in/download-in-packages-net?ids=" + tpkgId, byte[].class),
                StandardCharsets.UTF_8)).contains(guid);
        // An id with no row is answered with 404.
        assertThat(rest.getForEntity("/transport-package-in/content/view-net?id=-1", String.class).getStatusCodeValue()).isEqualTo(404);

        // for plug-ins: by id with its files, by filters, and the file states
        assertThat(String.valueOf(rest.getForObject("/tpkgin-api?ids=" + tpkgId, Map.class).get("data"))).contains(name, guid);
        // Every one of these filters must hold for the uploaded package for its name to appear;
        // the next query, with state 4, must leave it out.
        String byFilters = String.valueOf(rest.getForObject("/tpkgin-api?typeId=1&receiveMethodId=1&taskId=2&stateId=5"
                + "&dateCreateFrom=2026-12-17T00:00:00&dateCreateTo=2026-12-18T00:00:00", Map.class).get("data"));
        assertThat(byFilters).contains(name);
        assertThat(String.valueOf(rest.getForObject("/tpkgin-api?stateId=4&dateCreateFrom=2026-12-17T00:00:00", Map.class).get("data")))
                .doesNotContain(name);
        assertThat(String.valueOf(rest.getForObject("/tpkgin-api/file-states", Map.class).get("data"))).contains("Сквитирован");
    }

    /** An incoming package with two receipts is listed once per receipt, and its count says so too. */
    @Test
    void incomingCountMatchesTheListForAPackageOfTwoReceipts() {
        String guid = UUID.randomUUID().toString();
        assertThat(upload(ies2(guid, UUID.randomUUID().toString(), "0")).get("resultCode")).isEqualTo(0);
        // Copies the uploaded file row under a new guid and file name, so one package holds two
        // receipts without a second upload.
        jdbc.update("insert into uncl_core.tpkg_in_file (tpkg_id, file_name, guid, receipt_type_id, code_form, date_report, state_id) "
                + "select tpkg_id, 'second.xml', ?, receipt_type_id, code_form, date_report, state_id from uncl_core.tpkg_in_file "
                + "where guid = ?", UUID.randomUUID().toString(), guid);
        // The name filter finds the package by its first receipt's guid, yet the list has two
        // rows, one per file, and count must agree with it.
        assertThat((List<?>) rest.getForObject("/transport-package-in?name=" + guid, Map.class).get("data")).hasSize(2);
        assertThat(rest.getForObject("/transport-package-in/count?name=" + guid, Map.class).get("data")).isEqualTo(2);
    }

    @Test
    void acknowledgmentGridShowsReceiptsOfSentFiles() throws Exception {
        String oesGuid = UUID.randomUUID().toString(), guid = UUID.randomUUID().toString();
        // Control code "1" puts the OES in state 11, which the grid filter below names by its
        // display text.
        Integer id = sent(oesGuid);
        assertThat(upload(ies2(guid, oesGuid, "1")).get("resultCode")).isEqualTo(0);

        // the grid filtered by the OES guid and its state (11: accepted with warnings)
        Map<?, ?> grid = rest.exchange("/acknowledgment/oess?skip=0&take=10&requireTotalCount=true", HttpMethod.PUT,
                json("{\"filters\":{\"entrys\":{\"oesGuid\":\"" + oesGuid + "\"},\"lists\":{\"oesStateName\":[\"ЭС принято с предупреждениями\"]}}}"),
                Map.class).getBody();
        assertThat(grid.get("totalCount")).isEqualTo(1);
        assertThat(String.valueOf(grid.get("data"))).contains(oesGuid, guid, "ИЭС2");
        // The same OES guid with another state name must give no rows, which shows the state
        // filter is applied.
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
        // dir_name and file_name go in as URI variables, so the template encodes them. Together
        // they locate the stored receipt.
        String file = rest.getForObject("/acknowledgment/download-in-files?dirNameIn={d}&fileName={f}", String.class,
                in.get("dir_name"), in.get("file_name"));
        assertThat(file).contains(guid);
        // A dirNameIn of ".." must be answered with 404.
        assertThat(rest.getForEntity("/acknowledgment/download-in-files?dirNameIn=..&fileName={f}", String.class, in.get("file_name"))
                .getStatusCodeValue()).isEqualTo(404);
    }

    @Test
    void acknowledgmentFileOfAnUnknownPackageIsNotFound() {
        // A random package guid matches nothing, so the download must answer 404.
        assertThat(rest.getForEntity("/acknowledgment/download-tpkg?guidTpkg={g}&fileName=a.xml", String.class,
                UUID.randomUUID().toString()).getStatusCodeValue()).isEqualTo(404);
    }

    private String guidTpkg(Integer id) {
        // The outgoing package's TK guid, which a TKvit or a TK registration names to be matched
        // to that package.
        return jdbc.queryForObject("select guid_tpkg from uncl_core.tpkg_out where id = ?", String.class, id);
    }

    @Test
    void tkvitSignedByTheBankAcknowledgesSentPackage() throws Exception {
        // The adapter is needed because the TKvit is checked against the signature carried in its
        // КА element.
        adapter();
        String oesGuid = UUID.randomUUID().toString(), guid = UUID.randomUUID().toString();
        Integer id = sent(oesGuid);
        // The TKvit is written in windows-1251, and the signature covers those exact bytes, so the
        // text is encoded the same way for signing and for writing.
        Charset cp1251 = Charset.forName("windows-1251");
        String head = "<?xml version=\"1.0\" encoding=\"windows-1251\"?><ТКвит xmlns=\"urn:cbr-ru:tk:v1.3\" Файл=\"pk.zip\" "
                + "Получен=\"2026-12-17T10:00:00\" УникИдКвит=\"" + guid + "\" УникИдТК=\"" + guidTpkg(id) + "\">", tail = "</ТКвит>";
        // the bank signs the TKvit without its КА, the shell cuts the КА out byte by byte
        String sig = Base64.getEncoder().encodeToString(signedByCbr((head + tail).getBytes(cp1251), true));
        // The file in the receipt catalog is head, then the КА, then tail. Cutting the КА out
        // gives back exactly the signed bytes, head plus tail.
        Files.write(Files.createDirectories(dir.resolve("in")).resolve("kv_" + guid + ".xml"),
                (head + "<КА УстановленКА=\"Сигнатура\">" + sig + "</КА>" + tail).getBytes(cp1251));
        // One pass over the receipt catalog reads the TKvit from dir/in and processes it.
        assertThat(rest.getForObject("/transport-package-in/receive-from-dir", Map.class).get("resultCode")).isEqualTo(0);
        // 3: the TKvit unpacked and acknowledged; the package accepted (3) and its file: the TK accepted (6)
        assertThat(jdbc.queryForMap("select p.state_id, f.state_id file_state from uncl_core.tpkg_in p, uncl_core.tpkg_in_file f "
                + "where p.id = f.tpkg_id and f.guid = ?", guid)).containsEntry("state_id", 3).containsEntry("file_state", 3);
        // The outgoing package and its file are checked separately: package state 3 and file state
        // 6.
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(3);
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out_file where guid = ?", Integer.class, oesGuid)).isEqualTo(6);
    }

    @Test
    void tkvitSignatureIsCutOutAsTheDecodedCa() throws Exception {
        // ASCII bytes are enough here: the utility must write back the base64-decoded КА content,
        // not its text.
        byte[] sig = "signature".getBytes(StandardCharsets.US_ASCII);
        Path tkvit = Files.write(dir.resolve("kv-cut.xml"), ("<?xml version=\"1.0\" encoding=\"windows-1251\"?><ТКвит>"
                + "<КА УстановленКА=\"Сигнатура\">" + Base64.getEncoder().encodeToString(sig) + "</КА></ТКвит>")
                .getBytes(Charset.forName("windows-1251")));
        // Writes the TKvit without its КА to the second path and the decoded signature to the
        // third.
        TransportPackageUtils.detachSigFromTkvitByteByByteWin1251(tkvit, dir.resolve("kv-cut-plain.xml"), dir.resolve("kv-cut.ca"));
        assertThat(Files.readAllBytes(dir.resolve("kv-cut.ca"))).isEqualTo(sig);
    }

    @Test
    void tkWithIes2SignedByTheBankAcknowledgesSentFile() throws Exception {
        // The adapter checks the outer КА of the TK.
        adapter();
        String oesGuid = UUID.randomUUID().toString(), guid = UUID.randomUUID().toString(), tkGuid = UUID.randomUUID().toString();
        Integer id = sent(oesGuid);
        Base64.Encoder base64 = Base64.getEncoder();
        // The ЭС element holds the whole IES2, base64-encoded. The Регистрация element names the
        // outgoing package's TK guid. The outer КА text is filled in through %s.
        String tk = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ТК xmlns=\"urn:cbr-ru:tk:v1.3\" ИмяЗадачи=\"ОтчетностьКО\" "
                + "ДатаВремяТК=\"2026-12-17T10:00:00\" УникИдТК=\"" + tkGuid + "\"><ДанныеТК ИдДанныхТК=\"1\"><ЭС Содержит=\"ИЭС2\" "
                + "ШифрованиеЭС=\"Нет\" ИмяФайлаЭС=\"ies2.xml\" УникИдЭС=\"" + guid + "\">"
                + base64.encodeToString(ies2(guid, oesGuid, "0").getByteArray()) + "</ЭС><КА УстановленКА=\"Сигнатура\">AA==</КА>"
                + "<Регистрация УникИдИсхТК=\"" + guidTpkg(id) + "\"/></ДанныеТК><КА УстановленКА=\"Сигнатура\">%s</КА></ТК>";
        // the bank signs the TK without its КА as the shell reads it: cut out and canonicalized
        Path unsigned = Files.writeString(dir.resolve("tk-" + tkGuid + ".xml"), String.format(tk, "AA=="));
        // Any text in the outer КА is cut away, so the file written with "AA==" there yields the
        // same bytes to sign as the final file.
        Path stripped = dir.resolve("stripped-" + tkGuid + ".xml");
        TransportPackageUtils.detachSignFromTk(unsigned, stripped, dir.resolve("tk.ca"));
        // Canonicalizes the stripped file in place, given by its path string.
        TransportPackageUtils.normalizeAndCanonicalize(stripped.toString());
        String sig = base64.encodeToString(signedByCbr(Files.readAllBytes(stripped), true));
        // Only the outer КА differs between the copy that was signed and the file put in the
        // catalog.
        Files.writeString(Files.createDirectories(dir.resolve("in")).resolve("tk_" + tkGuid + ".xml"), String.format(tk, sig));
        assertThat(rest.getForObject("/transport-package-in/receive-from-dir", Map.class).get("resultCode")).isEqualTo(0);
        // 5: IES2 unpacked from a TK (type 2); the receipt acknowledged, the OES accepted (4)
        assertThat(jdbc.queryForMap("select p.state_id, p.type_id, f.state_id file_state from uncl_core.tpkg_in p, uncl_core.tpkg_in_file f "
                + "where p.id = f.tpkg_id and p.guid = ?", tkGuid))
                .containsEntry("state_id", 5).containsEntry("type_id", 2).containsEntry("file_state", 3);
        // Control code "0" puts the OES in state 4.
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out_file where guid = ?", Integer.class, oesGuid)).isEqualTo(4);
    }

    @Test
    void foivNoticeSignedByTheBankAcknowledgesSentArjArchive() throws Exception {
        adapter();
        // the outgoing archive file: an ARJ made by Debian's arj
        String af = "AF" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(), oesGuid = UUID.randomUUID().toString();
        Path report = Files.writeString(dir.resolve(af + ".xml"), "<r/>"), arj = dir.resolve(af + ".arj");
        // arj must exit with zero, so the test needs the arj tool on the path.
        assertThat(new ProcessBuilder("arj", "a", "-e", arj.toString(), report.toString()).inheritIO().start().waitFor()).isZero();
        // The ARJ bytes are sent as the package's only file, under the archive's name.
        Integer id = sent(oesGuid, af + ".arj", Files.readAllBytes(arj));

        // the bank of Russia's notice on it, signed (attached), in a TA from the receiving catalog's route folder
        String route = "foiv" + UUID.randomUUID();
        // The route is a subfolder of the receipt catalog; receive with route= reads that folder.
        Path routeDir = Files.createDirectories(dir.resolve("in").resolve(route));
        // An attached signature (detached false): the zip entry holds the signed message with the
        // notice inside.
        byte[] notice = signedByCbr(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><UV><ARH>" + af + "</ARH><REZ_ARH>ПРИНЯТ</REZ_ARH>"
                + "<DATE_UV>17/12/2026</DATE_UV><TIME_UV>10:00:00</TIME_UV></UV>").getBytes(StandardCharsets.UTF_8), false);
        // The notice is zipped as UV plus the archive name, and the zip is named after the route.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(routeDir.resolve(route + ".zip")))) {
            zip.putNextEntry(new ZipEntry("UV" + af + ".xml"));
            zip.write(notice);
        }
        // keyName picks the registered key that checks the notice's signature.
        Map<?, ?> result = rest.getForObject("/tpkgin-api/receive?dateCreateFrom=2000-01-01T00:00:00&dateCreateTo=2999-01-01T00:00:00"
                + "&taskId=1&typeId=1&receiveMethodId=1&route=" + route + "&keyName=" + orgKey, Map.class);
        // data holds the ids of the packages received; exactly one must come from this route.
        assertThat((List<?>) result.get("data")).as(String.valueOf(result)).hasSize(1);
        // the notice (type 7) acknowledged; the archive file accepted for processing (7), its package too (9)
        assertThat(jdbc.queryForMap("select state_id, receipt_type_id from uncl_core.tpkg_in_file where tpkg_id = ?",
                ((List<?>) result.get("data")).get(0))).containsEntry("state_id", 3).containsEntry("receipt_type_id", 7);
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out_file where guid = ?", Integer.class, oesGuid)).isEqualTo(7);
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(9);
    }
}
