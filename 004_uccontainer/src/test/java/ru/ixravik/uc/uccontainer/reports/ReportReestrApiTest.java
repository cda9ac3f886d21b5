/*
 * Integration tests that drive the shell's report registry API and its UI endpoints over HTTP,
 * then check the outcome with direct SQL on the uncl_core tables. A static initializer starts a
 * portal application inside this JVM from a temporary directory and copies its certificate into
 * the certificate store, so that put-pack-send can reach it and trust it. @AfterAll closes that
 * portal and deletes every file recorded in OWN. Each test makes a fresh form code from a random
 * UUID, so reports from different tests and runs never share the four lookup keys. The helpers
 * rest, jdbc, call and part are inherited from ReportsTestBase.
 */
package ru.ixravik.uc.uccontainer.reports;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;

import com.sun.net.httpserver.HttpServer;

import ru.ixravik.uc.uccontainer.lk.PortalInShellJvm;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;

class ReportReestrApiTest extends ReportsTestBase {
    static final Path PORTAL_DIR;
    static final ConfigurableApplicationContext PORTAL;
    /**
     * The directory comes from the CRYPTCP_STORE environment variable, with a fixed path as the
     * fallback; the static block creates it if it is absent.
     */
    static final Path STORE = Path.of(System.getenv().getOrDefault("CRYPTCP_STORE", "/var/opt/cryptcp-stub/store"));
    /** Certificates this class puts in cryptcp's store: the bank's and the signers'. */
    static final List<Path> OWN = new ArrayList<>();
    /**
     * Used only by the last test, which registers a plug-in served by a local HTTP server and
     * removes it afterwards.
     */
    @Autowired
    PluginsRegister register;
    /**
     * Supplies the storage root under which put-pack-send writes its package directories, so
     * list.xml can be located.
     */
    @Autowired
    AppSettingsService settings;

    static {
        // put-pack-send sends through the personal cabinet: the portal stand-in on 443, its certificate trusted
        try {
            // The random name of this directory also names the certificate copied into the store,
            // which keeps that file distinct from others in the same store.
            PORTAL_DIR = Files.createTempDirectory("lk-portal");
            PORTAL = PortalInShellJvm.start(PORTAL_DIR);
            // createDirectories returns the store path even when it already exists; the copy is
            // added to OWN so that @AfterAll removes it.
            OWN.add(Files.copy(PORTAL_DIR.resolve("portal.crt"), Files.createDirectories(STORE).resolve(PORTAL_DIR.getFileName() + ".crt")));
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so any failure is wrapped; the
            // class then fails to load and none of its tests run.
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void stopPortal() throws Exception {
        // The portal is closed before the certificate files are deleted.
        PORTAL.close();
        for (Path own : OWN) {
            // Files.delete throws when a file is already gone, so every path in OWN must exist and
            // appear only once.
            Files.delete(own);
        }
    }

    /**
     * Posts a report as JSON and returns the id the API assigns. The report is unformed
     * (statusReport 1), and sign option 3 is the one used by the agreement tests.
     */
    private Long createReport(String formCode) {
        return rest.postForObject("/report-reestr-api", Map.of("formCode", formCode, "bic", "044525000",
                "dateReport", "2026-12-01", "pluginId", "325476", "repName", "Отчет " + formCode, "statusReport", 1, "signOptionId", 3), Long.class); // the conveyor's sign option
    }

    /**
     * The DTO travels as a single multipart part named "agreements" with a JSON content type; the
     * parsed reply map, which carries resultCode, is returned.
     */
    private Map<String, Object> putAgreements(Object id, int state, List<Map<String, Object>> agreements) {
        Map<String, Object> dto = Map.of("id", id, "repAgreementStateId", state, "repAgreements", agreements);
        return call(HttpMethod.PUT, "/report-reestr-api/agreements", part("agreements", dto, MediaType.APPLICATION_JSON, null));
    }

    @Test
    @SuppressWarnings("unchecked")
    void conveyorAgreementsUpdateTheReportAndItsUsersStates() {
        // "F" followed by the first 8 characters of a UUID gives a 9-character code that is unique
        // enough for the four-key lookup.
        String formCode = "F" + UUID.randomUUID().toString().substring(0, 8);
        Long id = createReport(formCode);

        // The report as a whole moves to agreement state 2, while user u1 reports state 3 and user
        // u2 reports state 2.
        Map<String, Object> reply = putAgreements(id, 2, List.of(Map.of("uid", "u1", "repAgreementStateId", 3),
                Map.of("uid", "u2", "repAgreementStateId", 2)));
        assertThat(reply.get("resultCode")).isEqualTo(0);
        // The report-level state is stored in its own column on the report row, separate from the
        // per-user rows.
        assertThat(jdbc.queryForObject("select rep_agreement_state from uncl_core.report where id = ?", Integer.class, id)).isEqualTo(2);
        // Joining userid and state into a single "uid:state" string lets one ordered list
        // assertion check both columns for every user at once.
        assertThat(jdbc.queryForList("select userid || ':' || rep_agreement_state_id from uncl_core.rep_agreement where rep_id = ? order by userid",
                String.class, id)).containsExactly("u1:3", "u2:2");

        // a later send updates the users it names and drops those it no longer names
        putAgreements(id, 3, List.of(Map.of("uid", "u2", "repAgreementStateId", 3)));
        // No ORDER BY is needed here because exactly one row, u2, is expected to remain.
        assertThat(jdbc.queryForList("select userid || ':' || rep_agreement_state_id from uncl_core.rep_agreement where rep_id = ?",
                String.class, id)).containsExactly("u2:3");
        assertThat(jdbc.queryForObject("select rep_agreement_state from uncl_core.report where id = ?", Integer.class, id)).isEqualTo(3);

        // the UI shows the report's agreement
        Map<String, Object> ui = (Map<String, Object>) call(HttpMethod.GET, "/report-form/" + id + "/agreements", null).get("data");
        // Report state 3, set by the second send, is presented to the UI as the name AGREED.
        assertThat(ui.get("repAgreementState")).isEqualTo("AGREED");
        assertThat((List<Map<String, Object>>) ui.get("repAgreements")).singleElement()
                .satisfies(a -> assertThat(a).containsEntry("uid", "u2").containsEntry("agreementStateName", "Согласован"));
    }

    /** A personal certificate with its key in cryptcp's store; returns its SHA-1 thumbprint. */
    private static String ownCertificate(String surname) throws Exception {
        // A scratch directory serves as openssl's working directory, so the intermediate k.pem and
        // c.pem files land there.
        Path dir = Files.createTempDirectory("own-cert");
        // The store file name combines a fixed prefix with the scratch directory's random name, so
        // two calls never produce the same file.
        Path own = STORE.resolve("reports-" + dir.getFileName() + ".pem");
        // openssl creates a self-signed RSA certificate with an unencrypted key (-noenc), valid
        // for two days, whose CN is the surname followed by a given name and whose SN is the
        // surname; the certificate and key are then concatenated into a single store file. Because
        // the two steps are joined with &&, waitFor returns nonzero if either step fails, and the
        // assertion catches that.
        assertThat(new ProcessBuilder("bash", "-c", "openssl req -x509 -newkey rsa:2048 -noenc -keyout k.pem -out c.pem -days 2 -utf8 "
                + "-subj '/CN=" + surname + " Иван/SN=" + surname + "' && cat c.pem k.pem > " + own).directory(dir.toFile()).start().waitFor()).isZero();
        // The file is recorded before the scratch directory is removed, so @AfterAll deletes it
        // even when a later step fails.
        OWN.add(own);
        FileSystemUtils.deleteRecursively(dir);
        Process fp = new ProcessBuilder("openssl", "x509", "-in", own.toString(), "-noout", "-fingerprint", "-sha1").start();
        // The regex removes everything up to the '=' that ends the label, every colon, and all
        // whitespace including the trailing newline, leaving bare hex digits. For example, "SHA1
        // Fingerprint=AB:CD\n" becomes "ABCD".
        return new String(fp.getInputStream().readAllBytes()).replaceAll(".*=|:|\\s", "");
    }

    @Test
    @SuppressWarnings("unchecked")
    void putPackSendStoresPacksSignsEncryptsAndSendsTheReportToTheCabinet() throws Exception {
        // Points the cabinet at localhost, names the cryptcp binary, and uses the portal's own
        // certificate as the recipient certificate for encryption.
        assertThat(call(HttpMethod.POST, "/app-settings/cabinet", Map.of("url", "localhost", "login", "delta", "password", "delta",
                "cryptcp", "/usr/local/bin/cryptcp", "cryptoproCbrCert", PORTAL_DIR.resolve("portal.crt").toString())).get("resultCode")).isEqualTo(0);
        // the signers of scheme 16 (roles 1 and 2) have their certificates in the user's profile
        Map<String, Object> profile = (Map<String, Object>) call(HttpMethod.GET, "/profile", null).get("data");
        ((Map<String, Object>) profile.get("services")).put("cryptoproCertList", List.of(
                Map.of("mode", 1, "signTypeRoleId", 1, "certName", ownCertificate("Иванов")),
                Map.of("mode", 1, "signTypeRoleId", 2, "certName", ownCertificate("Петров"))));
        // The whole profile map is written back, now holding the two certificate entries, for user
        // root in session root.
        assertThat(call(HttpMethod.PUT, "/profile?uid=root&sid=root", profile).get("resultCode")).isEqualTo(0);

        String formCode = "F" + UUID.randomUUID().toString().substring(0, 8);
        // The КодОрг attribute of Составитель, 1234, is what later appears as the report's regn.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ОЭС КодФормы=\"" + formCode + "\" ОКУД=\"0409101\" УникИдОЭС=\""
                + UUID.randomUUID() + "\" ВидОтчета=\"1\" ОтчДата=\"2026-12-01\" ДатаВремяФормирования=\"2026-12-16T10:00:00\">"
                + "<Составитель ВидОрг=\"1\" КодОрг=\"1234\" БИК=\"044525000\"/></ОЭС>";
        Map<String, Object> report = Map.of("formCode", formCode, "okud", "0409101", "bic", "044525000", "dateReport", "2026-12-01",
                "pluginId", "325476", "repName", "Отчет " + formCode, "signOptionId", 16, "pcRoute", "Zadacha_2-1");
        // The body holds two parts: the report's JSON under "report" and the XML under "file" with
        // the file name oes.xml.
        LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // part builds an HttpEntity whose body is a multipart map; putAll merges that map into the
        // shared request body.
        body.putAll(part("report", report, MediaType.APPLICATION_JSON, null).getBody());
        body.putAll(part("file", xml.getBytes(StandardCharsets.UTF_8), MediaType.TEXT_XML, "oes.xml").getBody());
        Map<String, Object> reply = call(HttpMethod.PUT, "/report-reestr-api/put-pack-send", new HttpEntity<>(body));
        // as() attaches the server's message to any assertion failure, so a refused send explains
        // itself.
        assertThat(reply.get("resultCode")).as((String) reply.get("message")).isEqualTo(0);

        // The report row is found by form code, because put-pack-send reports only a result code.
        Map<String, Object> row = jdbc.queryForMap("select status_report, regn, tpkg_out_id from uncl_core.report where form_code = ?", formCode);
        assertThat(row).containsEntry("regn", "1234");
        Map<String, Object> ta = jdbc.queryForMap("select state_id, guid_tpkg, msg_subject from uncl_core.tpkg_out where id = ?", row.get("tpkg_out_id"));
        // The package reaches state 2, and its subject is built as "Отчет <okud> (<formCode>)".
        assertThat(ta).containsEntry("state_id", 2).containsEntry("msg_subject", "Отчет 0409101 (" + formCode + ")");
        // role 17 of scheme 16 drops out once roles 1 and 2 have signed
        assertThat(jdbc.queryForList("select sign_type_role_id from uncl_core.tpkg_out_sign where tpkg_out_id = ? order by 1",
                Integer.class, row.get("tpkg_out_id"))).containsExactly(1, 2);
        // The cabinet is asked about the message by the package GUID; its reply must echo that
        // GUID and report the message as registered.
        Map<String, Object> message = call(HttpMethod.GET, "/personal-cabinet/message?msgId=" + ta.get("guid_tpkg"), null);
        assertThat(String.valueOf(message.get("data"))).contains((String) ta.get("guid_tpkg"), "registered");
        ((Map<String, Object>) profile.get("services")).put("cryptoproCertList", List.of());
        call(HttpMethod.PUT, "/profile?uid=root&sid=root", profile);
    }

    @Test
    void putPackSendWritesItsListXmlWithTheSchemaInstanceNamespace() throws Exception {
        String formCode = "F" + UUID.randomUUID().toString().substring(0, 8);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ОЭС КодФормы=\"" + formCode + "\" ОКУД=\"0409101\" УникИдОЭС=\""
                + UUID.randomUUID() + "\" ВидОтчета=\"1\" ОтчДата=\"2026-12-01\" ДатаВремяФормирования=\"2026-12-16T10:00:00\">"
                + "<Составитель ВидОрг=\"1\" КодОрг=\"1234\" БИК=\"044525000\"/></ОЭС>";
        LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.putAll(part("report", Map.of("formCode", formCode, "okud", "0409101", "bic", "044525000", "dateReport", "2026-12-01",
                "pluginId", "325476", "repName", "Отчет " + formCode, "signOptionId", 16), MediaType.APPLICATION_JSON, null).getBody());
        body.putAll(part("file", xml.getBytes(StandardCharsets.UTF_8), MediaType.TEXT_XML, "oes.xml").getBody());
        // The reply is not checked here; the test looks only at the package directory the send
        // leaves behind.
        call(HttpMethod.PUT, "/report-reestr-api/put-pack-send", new HttpEntity<>(body));

        // The package directory name lives on tpkg_out and is reached through the report's
        // tpkg_out_id.
        String dir = jdbc.queryForObject("select t.dir_name from uncl_core.tpkg_out t join uncl_core.report r on r.tpkg_out_id = t.id"
                + " where r.form_code = ?", String.class, formCode);
        javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getAttributeNS could not find the attribute by its
        // namespace URI.
        factory.setNamespaceAware(true);
        org.w3c.dom.Element list = factory.newDocumentBuilder()
                .parse(settings.getStoragePath().resolve(dir).resolve("incoming_files/list.xml").toFile()).getDocumentElement();
        // The attribute must be xsi:schemaLocation, bound to the XML Schema instance namespace,
        // and carry the value "urn:cbr-ru:list list.xsd".
        assertThat(list.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation")).isEqualTo("urn:cbr-ru:list list.xsd");
    }

    @Test
    void signOptionsAreListedAndAReportWithAnUnknownOneIsRefused() {
        List<?> options = rest.getForObject("/report-reestr-api/sign-options", List.class);
        // containsSubsequence requires ids 3 and 16 to appear in that order, though not
        // necessarily next to each other.
        assertThat(options).extracting("id").containsSubsequence(3, 16);
        // Sign option 999 is not among the listed options; any non-2xx status counts as a refusal.
        assertThat(rest.postForEntity("/report-reestr-api", Map.of("formCode", "F" + UUID.randomUUID().toString().substring(0, 8),
                "bic", "044525000", "dateReport", "2026-12-01", "pluginId", "325476", "repName", "Отчет", "statusReport", 1,
                "signOptionId", 999), String.class).getStatusCode().is2xxSuccessful()).isFalse();
    }

    @Test
    void aReportCreatedThroughTheApiKeepsItsRoute() {
        String formCode = "F" + UUID.randomUUID().toString().substring(0, 8);
        // The report is posted with pcRoute "Zadacha_2-1" and no sign option, and the route must
        // be stored unchanged.
        Long id = rest.postForObject("/report-reestr-api", Map.of("formCode", formCode, "bic", "044525000", "dateReport", "2026-12-01",
                "pluginId", "325476", "repName", "Отчет " + formCode, "statusReport", 1, "pcRoute", "Zadacha_2-1"), Long.class);
        assertThat(jdbc.queryForObject("select pc_route from uncl_core.report where id = ?", String.class, id)).isEqualTo("Zadacha_2-1");
    }

    @Test
    void agreementsOfAReportNeverSentAreRefused() {
        // Id 0 names no report that was sent; the API replies with resultCode 1 instead of
        // throwing.
        assertThat(putAgreements(0, 2, List.of()).get("resultCode")).isEqualTo(1);
    }

    @Test
    @SuppressWarnings("unchecked")
    void reportIsFoundByItsFourKeysAndListedInTheUi() {
        String formCode = "F" + UUID.randomUUID().toString().substring(0, 8);
        Long id = createReport(formCode);
        // The lookup takes dateReport as day.month.year, while creation sent an ISO date, so both
        // formats must name the same day. The {f} template variable is expanded with the form
        // code.
        Map<?, ?> found = rest.getForObject("/report-reestr-api/seek-by-4?formCode={f}&bic=044525000&dateReport=01.12.2026&pluginId=325476",
                Map.class, formCode);
        // A raw Map deserializes a small JSON number as an Integer, so the Long id is compared
        // through intValue.
        assertThat(found.get("id")).isEqualTo(id.intValue());
        // only reports formed and later count as formed
        assertThat(rest.getForObject("/report-reestr-api/is-formed-by-4?formCode={f}&bic=044525000&dateReport=01.12.2026&pluginId=325476",
                Boolean.class, formCode)).isFalse();

        // An empty filter with showArchived=true lists every report, including archived ones.
        Map<String, Object> list = call(HttpMethod.PUT, "/report-form/reports?showArchived=true", Map.of());
        assertThat((List<Map<String, Object>>) list.get("data")).anySatisfy(r -> assertThat(r.get("formCode")).isEqualTo(formCode));
        // the UI's filter narrows the list and its count alike; the filter lists and statuses name the report's values
        Map<String, Object> byId = Map.of("filters", Map.of("entrys", Map.of("id", id.toString())));
        list = call(HttpMethod.PUT, "/report-form/reports?requireTotalCount=true", byId);
        // requireTotalCount=true adds totalCount to the reply, and it must match the one filtered
        // row.
        assertThat(list.get("totalCount")).isEqualTo(1);
        assertThat((List<Map<String, Object>>) list.get("data")).singleElement().satisfies(r -> assertThat(r.get("formCode")).isEqualTo(formCode));
        assertThat((List<Map<String, Object>>) call(HttpMethod.PUT, "/report-form/statuses-of-reports", byId).get("data")).singleElement()
                .satisfies(r -> assertThat(r.get("id")).isEqualTo(id.intValue()));
        Map<String, Object> filters = (Map<String, Object>) call(HttpMethod.GET, "/report-form/filters", null).get("data");
        // Filter lists are keyed by column, and the bic list must include the bank code used
        // throughout these tests.
        assertThat((Map<String, List<String>>) filters.get("lists")).extractingByKey("bic").asList().contains("044525000");
        assertThat((List<?>) call(HttpMethod.GET, "/report-form/report-statuses", null).get("data")).hasSizeGreaterThan(4);
    }

    /** The shell's user, stored with capitals, must sign the report's package: the registry tells him so. */
    @Test
    @SuppressWarnings("unchecked")
    void reportListMarksThePackageTheUserMustSignWhateverTheCaseOfHisStoredLogin() {
        Long id = createReport("F" + UUID.randomUUID().toString().substring(0, 8));
        // The user is matched case-insensitively to the OS user running the tests; queryForMap
        // throws unless exactly one row matches.
        Map<String, Object> user = jdbc.queryForMap("select id, userid from uncl_core.users where lower(userid) = lower(?)",
                System.getProperty("user.name"));
        // The package row is inserted by hand with type 2, state 5 and archived 0; the returning
        // clause gives its id.
        Integer tpkg = jdbc.queryForObject("insert into uncl_core.tpkg_out (type_id, state_id, guid_tpkg, archived) "
                + "values (2, 5, ?, 0) returning id", Integer.class, UUID.randomUUID().toString());
        // An unsigned signature slot (is_signed 0) for role 1 is linked to the user on the next
        // line.
        Long sign = jdbc.queryForObject("insert into uncl_core.tpkg_out_sign (tpkg_out_id, is_signed, sign_type_role_id) "
                + "values (?, 0, 1) returning id", Long.class, tpkg);
        jdbc.update("insert into uncl_core.tpkg_out_sign_user (tpkg_out_sign_id, usr_id) values (?, ?)", sign, user.get("id"));
        jdbc.update("update uncl_core.report set tpkg_out_id = ? where id = ?", tpkg, id);
        // Uppercasing the stored login means the listing must match the shell's user
        // case-insensitively to set accessForSignOnly.
        jdbc.update("update uncl_core.users set userid = upper(userid) where id = ?", user.get("id"));
        try {
            Map<String, Object> list = call(HttpMethod.PUT, "/report-form/reports",
                    Map.of("filters", Map.of("entrys", Map.of("id", id.toString()))));
            assertThat((List<Map<String, Object>>) list.get("data")).singleElement()
                    .satisfies(r -> assertThat(r.get("accessForSignOnly")).isEqualTo(true));
        } finally {
            // The original login is restored in finally, so other tests see the user unchanged
            // even if the assertion fails.
            jdbc.update("update uncl_core.users set userid = ? where id = ?", user.get("userid"), user.get("id"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void attachmentsOutTypesAndUsersAccessAreKeptForTheReport() {
        String formCode = "F" + UUID.randomUUID().toString().substring(0, 8);
        Long id = createReport(formCode);
        // Creating an attachment returns its id, which the update and delete calls below refer to.
        Long attach = rest.postForObject("/report-reestr-api/attach?reportId=" + id, Map.of("npp", 1, "fileName", "a.pdf",
                "fileType", "pdf", "fileLength", 10, "prim", "опись"), Long.class);
        // The update replaces name and length; prim is not sent in this update.
        rest.put("/report-reestr-api/attach", Map.of("id", attach, "npp", 1, "fileName", "b.pdf", "fileType", "pdf", "fileLength", 12));
        assertThat(rest.getForObject("/report-reestr-api/attaches?reportId=" + id, List.class)).singleElement()
                .satisfies(a -> assertThat((Map<String, Object>) a).containsEntry("fileName", "b.pdf").containsEntry("fileLength", 12));
        // a file type longer than the column is refused
        assertThat(rest.postForEntity("/report-reestr-api/attach?reportId=" + id, Map.of("fileName", "c", "fileType", "toolong"),
                String.class).getStatusCode().is2xxSuccessful()).isFalse();
        // Attachments are deleted by their own id, not by the report id.
        rest.delete("/report-reestr-api/attach?repAttachId=" + attach);
        assertThat(rest.getForObject("/report-reestr-api/attaches?reportId=" + id, List.class)).isEmpty();

        // Out types follow the same pattern as attachments: create returns an id, then update and
        // delete use it.
        Long outType = rest.postForObject("/report-reestr-api/out-type?reportId=" + id, Map.of("outTypeId", 1), Long.class);
        rest.put("/report-reestr-api/out-type", Map.of("id", outType, "outTypeId", 2));
        assertThat(rest.getForObject("/report-reestr-api/out-types?reportId=" + id, List.class)).singleElement()
                .satisfies(o -> assertThat((Map<String, Object>) o).containsEntry("outTypeId", 2));
        // Out type 999 is unknown, so adding it is refused with a non-2xx status.
        assertThat(rest.postForEntity("/report-reestr-api/out-type?reportId=" + id, Map.of("outTypeId", 999), String.class)
                .getStatusCode().is2xxSuccessful()).isFalse();
        rest.delete("/report-reestr-api/out-type?repOutTypeId=" + outType);
        assertThat(rest.getForObject("/report-reestr-api/out-types?reportId=" + id, List.class)).isEmpty();

        // the plug-in gives root access to the report's form once however often it says so, then takes it back
        String access = "select count(*) from uncl_core.rep_access a, uncl_core.users u where u.id = a.usr_id and a.rep_id = ? and u.userid = 'root'";
        Map<String, Object> grant = Map.of("user", "root", "formCodes", List.of(formCode), "dateReportAfter", "2026-01-01");
        // The same grant is sent twice; the count below must still be 1, so a repeated grant adds
        // no row.
        for (int i = 0; i < 2; i++) {
            assertThat(call(HttpMethod.PUT, "/report-reestr-api/change-reports-access?pluginId=325476", List.of(grant)).get("resultCode")).isEqualTo(0);
        }
        assertThat(jdbc.queryForObject(access, Integer.class, id)).isEqualTo(1);
        assertThat(rest.exchange("/report-form/users-access-to-report?reportId=" + id, HttpMethod.GET, null, List.class).getBody())
                .anySatisfy(u -> assertThat((Map<String, Object>) u).containsEntry("userName", "root").containsEntry("access", true));
        // The grant now lists only the form code "none", which no longer covers this report, so
        // root's access to it is removed.
        call(HttpMethod.PUT, "/report-reestr-api/change-reports-access?pluginId=325476",
                List.of(Map.of("user", "root", "formCodes", List.of("none"), "dateReportAfter", "2026-01-01")));
        assertThat(jdbc.queryForObject(access, Integer.class, id)).isZero();
    }

    /** A report whose status is not determined has passed no stage of the view's list and has no receipts yet. */
    @Test
    void uiShowsTheStatusesOfAReportWhoseStatusIsNotDetermined() {
        String formCode = "F" + UUID.randomUUID().toString().substring(0, 8);
        // statusReport -1 is the status that is not determined.
        Long id = rest.postForObject("/report-reestr-api", Map.of("formCode", formCode, "bic", "044525000", "dateReport", "2026-12-01",
                "pluginId", "325476", "repName", "Отчет " + formCode, "statusReport", -1), Long.class);
        assertThat(call(HttpMethod.GET, "/report-form/" + id + "/statuses", null).get("resultCode")).isEqualTo(0);
    }

    @Test
    void uiMarksAReportDeletedThenRemovesItAndExportsTheListToExcel() throws Exception {
        Long id = createReport("F" + UUID.randomUUID().toString().substring(0, 8));
        // The future completes when the response headers arrive; the body is read as a lazy stream
        // of lines.
        CompletableFuture<HttpResponse<Stream<String>>> sse = HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(
                URI.create(rest.getRootUri() + "/sse-api/subscribe")).build(), HttpResponse.BodyHandlers.ofLines());
        // Up to 40 rounds of 500 ms, about 20 seconds, each broadcasting an event that pushes the
        // headers out.
        for (int i = 0; i < 40 && !sse.isDone(); i++) {
            // the stream's headers come with its first event
            rest.postForObject("/sse-api/broadcast-message?message=wait", null, Void.class);
            Thread.sleep(500);
        }
        // the registry shown to the user holds the report, so the UI hears of its new status over SSE
        call(HttpMethod.PUT, "/report-form/reports", Map.of("filters", Map.of("entrys", Map.of("id", id.toString()))));
        // The first delete only marks the report deleted, giving it status 5, which is checked
        // below.
        assertThat(call(HttpMethod.DELETE, "/report-form/report-instances?ids=" + id, null).get("resultCode")).isEqualTo(0);
        // The headers have already arrived, so a one-second wait only collects the completed
        // future.
        Stream<String> events = sse.get(1, TimeUnit.SECONDS).body();
        // Reading the line stream blocks until data arrives, so it runs on another thread with a
        // 30-second limit. The first data line mentioning REPORT must carry this report's id.
        assertThat(CompletableFuture.supplyAsync(() -> events.filter(l -> l.startsWith("data:") && l.contains("REPORT")).findFirst())
                .get(30, TimeUnit.SECONDS)).hasValueSatisfying(l -> assertThat(l).contains("\"id\":" + id));
        assertThat(jdbc.queryForObject("select status_report from uncl_core.report where id = ?", Integer.class, id)).isEqualTo(5);
        // A second delete of a report already marked deleted removes its row.
        assertThat(call(HttpMethod.DELETE, "/report-form/report-instances?ids=" + id, null).get("resultCode")).isEqualTo(0);
        assertThat(jdbc.queryForObject("select count(*) from uncl_core.report where id = ?", Integer.class, id)).isZero();
        // A third delete finds no row and replies with resultCode 1.
        assertThat(call(HttpMethod.DELETE, "/report-form/report-instances?ids=" + id, null).get("resultCode")).isEqualTo(1);

        // The Excel export is requested with PUT and an empty filter, listing archived reports
        // too.
        byte[] xlsx = rest.exchange("/report-form/download-excel?fileName=r.xlsx&showArchived=true", HttpMethod.PUT,
                new HttpEntity<>(Map.of()), byte[].class).getBody();
        // An xlsx file is a ZIP archive, and ZIP data starts with the bytes "PK".
        assertThat(new String(xlsx, 0, 2)).isEqualTo("PK");
    }

    /** A formed report's file may open with a comment before its root element. */
    @Test
    void aFormedReportFileWithACommentBeforeItsRootIsStoredWithItsHeader() {
        String formCode = "F" + UUID.randomUUID().toString().substring(0, 8);
        // The XML comment sits between the declaration and the root element ОЭС.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!-- сформирован --><ОЭС КодФормы=\"" + formCode + "\" ОКУД=\"0409101\" УникИдОЭС=\""
                + UUID.randomUUID() + "\" ВидОтчета=\"1\" ОтчДата=\"2026-12-01\" ДатаВремяФормирования=\"2026-12-16T10:00:00\">"
                + "<Составитель ВидОрг=\"1\" КодОрг=\"1234\" БИК=\"044525000\"/></ОЭС>";
        LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // The status is given by its name FORMED instead of a number, together with a creation
        // time.
        body.putAll(part("report", Map.of("formCode", formCode, "bic", "044525000", "dateReport", "2026-12-01", "pluginId", "325476",
                "repName", "Отчет " + formCode, "statusReportEnum", "FORMED", "dateCreate", "2026-12-16T10:00:00"), MediaType.APPLICATION_JSON, null).getBody());
        body.putAll(part("file", xml.getBytes(StandardCharsets.UTF_8), MediaType.TEXT_XML, "oes.xml").getBody());
        // /add accepts the report together with its file as multipart data and returns the new id.
        Long id = rest.postForObject("/report-reestr-api/add", new HttpEntity<>(body), Long.class);
        // regn is read from the root's Составитель element, so the comment before the root must
        // not stop parsing.
        assertThat(jdbc.queryForObject("select regn from uncl_core.report where id = ?", String.class, id)).isEqualTo("1234");
    }

    @Test
    void aFormedReportWithoutItsFileGetsItFromThePluginThatOwnsIt() throws Exception {
        String formCode = "F" + UUID.randomUUID().toString().substring(0, 8);
        byte[] oes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ОЭС КодФормы=\"" + formCode + "\" ОКУД=\"0409101\" УникИдОЭС=\""
                + UUID.randomUUID() + "\" ВидОтчета=\"1\" ОтчДата=\"2026-12-01\" ДатаВремяФормирования=\"2026-12-16T10:00:00\">"
                + "<Составитель ВидОрг=\"1\" КодОрг=\"1234\" БИК=\"044525000\"/></ОЭС>").getBytes(StandardCharsets.UTF_8);
        // Records the query string of each file request the shell sends to the plug-in.
        StringBuilder asked = new StringBuilder();
        // Port 0 lets the system choose a free port; backlog 0 uses the default.
        HttpServer plugin = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        plugin.createContext("/report/v1/file", ex -> {
            asked.append(ex.getRequestURI().getQuery());
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"oes.xml\"");
            // The declared length matches the exact byte count, and the file name comes from
            // Content-Disposition.
            ex.sendResponseHeaders(200, oes.length);
            ex.getResponseBody().write(oes);
            // Closing the exchange finishes the response.
            ex.close();
        });
        plugin.start();
        // The plug-in takes the reports' pluginId and the local server's port, so file requests
        // for this report go to that server.
        Plugin p = new Plugin();
        p.setId("325476");
        p.setName("oko");
        p.setPort(plugin.getAddress().getPort());
        p.setVersion("2.0");
        p.setActive(true);
        register.addPlugin(p);
        try {
            // Status 4 with a creation time but no file: the shell must fetch the file from the
            // owning plug-in.
            Long id = rest.postForObject("/report-reestr-api", Map.of("formCode", formCode, "bic", "044525000", "dateReport", "2026-12-01",
                    "dateCreate", "2026-12-16T10:00:00", "pluginId", "325476", "repName", "Отчет " + formCode, "statusReport", 4), Long.class);
            assertThat(rest.getForObject("/report-reestr-api/is-formed-by-4?formCode={f}&bic=044525000&dateReport=01.12.2026&pluginId=325476",
                    Boolean.class, formCode)).isTrue();
            Map<String, Object> created = call(HttpMethod.POST, "/personal-cabinet/v3/create-ta-lk-from-db?ids=" + id
                    + "&packageOptionId=1&useSignOption=false&signTypeRoles=1", null);
            // resultCode 3 is the expected outcome here; the server's message is shown if it
            // differs.
            assertThat(created.get("resultCode")).as((String) created.get("message")).isEqualTo(3);
            // The shell asks for the file by the report's ISO date, bic and form code, in that
            // order.
            assertThat(asked.toString()).isEqualTo("dateReport=2026-12-01&bic=044525000&formCode=" + formCode);
            // the shell keeps the plug-in's file in its storage
            Map<String, Object> row = jdbc.queryForMap("select file_dir, file_name from uncl_core.report where id = ?", id);
            // The storage root is read from the settings API, and the stored file_dir and
            // file_name are resolved under it.
            Path storage = Path.of((String) call(HttpMethod.GET, "/app-settings/storage-dir", null).get("data"));
            // The stored file must hold exactly the bytes the plug-in served.
            assertThat(storage.resolve((String) row.get("file_dir")).resolve((String) row.get("file_name"))).hasBinaryContent(oes);
        } finally {
            // The plug-in is unregistered and its server stopped even when an assertion fails.
            register.deletePlugin("325476");
            plugin.stop(0);
        }
    }
}
