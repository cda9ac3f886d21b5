/*
 * Tests the outgoing and incoming package flows against the running application. Packages are
 * created through /tpkgout-api as a JSON part plus multipart files. They are sent to a catalog
 * under the temporary folder, by e-mail to an in-process GreenMail server, or to a disk folder.
 * Receipts come in from the catalog or from GreenMail's IMAP mailbox. The tests share one
 * application and its settings store, so each test re-posts the catalog, mail or archive settings
 * it relies on. startAdapter, stopAdapter, json and named are static so the incoming-package tests
 * reuse them.
 */
package ru.ixravik.uc.uccontainer.tpkg;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import ru.ixravik.uc.uccontainer.model.PluginProcessInfo;
import ru.ixravik.uc.uccontainer.service.CommonPropertiesService;
import ru.ixravik.uc.uccontainer.service.tpkg.TransportPackageInServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Outgoing packages through /tpkgout-api (to a catalog, by e-mail to GreenMail) and incoming receipts
 * (from a catalog, from a GreenMail IMAP mailbox), through the running shell.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"delta.browser.start=no", "delta.tray.icon=no"})
class TpkgJobsTest {

    // One mail server for the whole class, started before all tests and stopped after them.
    static GreenMail greenMail;
    @TempDir
    static Path dir;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    CommonPropertiesService commonProperties;
    @Autowired
    TransportPackageInServiceImpl transportPackageIn;

    @BeforeAll
    static void startMail() {
        // SMTP and IMAP each get their own free port on localhost; mailSettings later points the
        // application's mail clients at these ports.
        greenMail = new GreenMail(new ServerSetup[]{new ServerSetup(freePort(), "localhost", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(freePort(), "localhost", ServerSetup.PROTOCOL_IMAP)})
                // any password: the shell's settings store keeps the mail password in the form it was last saved in
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();
        // The mailbox the application sends from and reads; its login and password match those
        // mailSettings posts.
        greenMail.setUser("delta@delta.example.com", "delta", "secret");
    }

    /** A free port below 32768: the shell's settings check takes the SMTP port as a short. */
    static int freePort() {
        // Starts at a random port from 20000 to 31999 and tries the next one each time binding
        // fails. The socket is closed as soon as the method returns, so the port is known free
        // only at that moment.
        for (int port = 20000 + new Random().nextInt(12000); ; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // taken, next one
            }
        }
    }

    @AfterAll
    static void stopMail() {
        greenMail.stop();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String url, Object body) {
        return rest.postForObject(url, body, Map.class);
    }

    // Static so the incoming tests build JSON parts the same way. The JSON content type makes the
    // part readable as a JSON object rather than a plain string.
    static HttpEntity<String> json(String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, headers);
    }

    // The content is <r>name</r>, so later checks can tell from the bytes which file arrived.
    private static ByteArrayResource file(String name) {
        return named(name, ("<r>" + name + "</r>").getBytes());
    }

    /** typeId 3 (FOIV) formed at once, or 4 (LK FOIV) in state 0 (forming) until it is packed */
    private Integer create(String fileName, int dispatchMethod, int typeId, int stateId) {
        // Each call gives the single file a fresh guid, so file rows from different calls never
        // share one.
        return create(fileName, dispatchMethod, typeId, stateId, guid(UUID.randomUUID().toString()));
    }

    private static String guid(String fileGuid) {
        // A fragment of JSON members, not a whole object; dto splices it in after the file's other
        // members.
        return "\"stateId\":1,\"guid\":\"" + fileGuid + "\"";
    }

    /** file: the JSON members of rep.xml's entry besides its name */
    private Integer create(String fileName, int dispatchMethod, int typeId, int stateId, String file) {
        // The one inner file is rep.xml, posted under the part name innerFiles.
        return posted("/tpkgout-api/create", dto(fileName, dispatchMethod, typeId, stateId, file), "innerFiles", file("rep.xml"));
    }

    private static String dto(String fileName, int dispatchMethod, int typeId, int stateId, String file) {
        // The file list holds one rep.xml entry, which file completes and closes. A file fragment
        // can close that entry early and open a second one, as the archive-record test does.
        // pcRoute "out" is the route that add-send and create-send use, so their packages land in
        // the sent catalog's "out" folder.
        return "{\"dispatchMethodId\":" + dispatchMethod + ",\"typeId\":" + typeId + ",\"optId\":1"
                + ",\"stateId\":" + stateId + ",\"taskId\":1,\"fileName\":\"" + fileName + "\",\"dateReport\":\"2026-12-01\","
                + "\"formCode\":\"0409101\",\"pcRoute\":\"out\",\"tpkgOutFileApiDtoList\":[{\"fileName\":\"rep.xml\","
                + "\"okud\":\"0409101\",\"dateReport\":\"2026-12-01\"," + file + "}]}";
    }

    /** A package's JSON with one file in the part named part, posted to path; the new package's id */
    private Integer posted(String path, String dto, String part, ByteArrayResource file) {
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("tpkgOutApiDto", json(dto));
        parts.add(part, file);
        Map<String, Object> result = post(path, parts);
        // The reply is shown on failure; data carries the new package's id.
        assertThat(result.get("resultCode")).as(String.valueOf(result)).isEqualTo(0);
        return (Integer) result.get("data");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> put(String url) {
        // A PUT with no body; every parameter is in the URL.
        return rest.exchange(url, HttpMethod.PUT, null, Map.class).getBody();
    }

    private String storage() {
        // The root folder under which each package has its own dirName folder.
        return rest.getForObject("/app-settings/storage-dir", Map.class).get("data").toString();
    }

    private Integer create(String fileName, int dispatchMethod) {
        // Type 3 in state 1: a package formed at once, ready to send.
        return create(fileName, dispatchMethod, 3, 1);
    }

    private Path sentCatalog() throws IOException {
        Path sent = Files.createDirectories(dir.resolve("sent"));
        // Only the sent folder is created here; the receipt folder is dir/in whether or not it
        // exists yet.
        post("/app-settings/catalog-settings", Map.of("receipt", dir.resolve("in").toString(), "sent", sent.toString()));
        return sent;
    }

    private Map<String, Object> tpkgOut(Integer id) {
        // The two columns most tests check after sending. In the tests below, state_id 2 follows a
        // successful send, and dispatch method 1 follows an e-mail send.
        return jdbc.queryForMap("select state_id, dispatch_method_id from uncl_core.tpkg_out where id = ?", id);
    }

    private void mailSettings() {
        // Login and password match the GreenMail user, and the ports are the ones started for this
        // class. recipients holds one valid address and one invalid entry; emailMessageEndpoints
        // expects only the valid one listed.
        post("/app-settings/email-connection-params", Map.of("host", "localhost", "login", "delta", "password", "secret",
                "protocol", "imap", "port", String.valueOf(greenMail.getImap().getPort()),
                "smtpHost", "localhost", "smtpPort", String.valueOf(greenMail.getSmtp().getPort()),
                "senderAddress", "delta@delta.example.com", "useSeenFlag", true, "recipients", "bank@bank.example.com; not-an-address"));
    }

    /** A letter from the bank to the shell's mailbox, through GreenMail's SMTP */
    private void mail(String from, String subject, String fileName, byte[] content) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", "localhost");
        props.put("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        // Sent straight to GreenMail's SMTP port without logging in, which the server's
        // configuration allows.
        MimeMessage letter = new MimeMessage(Session.getInstance(props));
        letter.setFrom(from);
        letter.setRecipient(Message.RecipientType.TO, new InternetAddress("delta@delta.example.com"));
        letter.setSubject(subject);
        letter.setSentDate(new Date());
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setContent(content, "application/octet-stream");
        attachment.setFileName(fileName);
        // The attachment is the letter's only body part; its file name carries the receipt's guid.
        letter.setContent(new MimeMultipart(attachment));
        Transport.send(letter);
    }

    private String tkvit(String guid) {
        // УникИдТК is random, so the TKvit matches no sent package; tests look it up by its own
        // guid.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ТКвит xmlns=\"urn:cbr-ru:tk:v1.3\" Файл=\"pk.zip\" "
                + "Получен=\"2026-12-17T10:00:00\" УникИдКвит=\"" + guid + "\" УникИдТК=\"" + UUID.randomUUID() + "\"/>";
    }

    @Test
    void createAndSendToCatalog() throws Exception {
        Path sent = sentCatalog();
        String name = "pk" + UUID.randomUUID() + ".zip";
        Integer id = create(name, 2);

        // A route containing ".." must be refused with resultCode 1.
        Map<String, Object> noRoute = post("/tpkgout-api/send?tpkgOutId=" + id + "&routeOut=../x", null);
        assertThat(noRoute.get("resultCode")).isEqualTo(1);

        Map<String, Object> result = post("/tpkgout-api/send?tpkgOutId=" + id + "&routeOut=out1", null);
        assertThat(result.get("resultCode")).as(String.valueOf(result)).isEqualTo(0);
        // The package file lands in a subfolder named after routeOut under the sent catalog.
        assertThat(sent.resolve("out1").resolve(name)).exists();
        assertThat(tpkgOut(id)).containsEntry("state_id", 2).containsEntry("dispatch_method_id", 2);
        // 5: the file is sent
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out_file where tpkg_id = ?", Integer.class, id)).isEqualTo(5);
    }

    @Test
    void innerFileThenPackAndSend() throws Exception {
        Path sent = sentCatalog();
        String name = "lf" + UUID.randomUUID() + ".zip";
        // Type 4 in state 0 is still being formed, so files can be added before pack-send.
        Integer id = create(name, 2, 4, 0);
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // The id goes as its own JSON part, beside the file list and the file.
        parts.add("tpkgOutId", json(String.valueOf(id)));
        parts.add("tpkgOutFileApiDto", json("[{\"fileName\":\"rep2.xml\",\"stateId\":1}]"));
        parts.add("innerFiles", file("rep2.xml"));
        assertThat(post("/tpkgout-api/inner-file", parts).get("resultCode")).isEqualTo(0);

        Map<String, Object> result = post("/tpkgout-api/pack-send?tpkgOutId=" + id + "&routeOut=packed", null);
        assertThat(result.get("resultCode")).as(String.valueOf(result)).isEqualTo(0);
        // The zip built on packing must hold both the file created with the package and the one
        // added later.
        try (ZipFile zip = new ZipFile(sent.resolve("packed").resolve(name).toFile())) {
            assertThat(zip.stream().map(ZipEntry::getName)).containsExactlyInAnyOrder("rep.xml", "rep2.xml");
        }
        assertThat(tpkgOut(id)).containsEntry("state_id", 2);
    }

    /** The async order once it is executed (or after 5 s) */
    private String finished(Map<String, Object> order) throws InterruptedException {
        // The order's reply carries its id under data.
        Object orderId = ((Map<?, ?>) order.get("data")).get("id");
        String state = "";
        // Polls every 100 ms, at most 50 times. The last reply text is returned even if it never
        // reached "Исполнена", so the caller's contains check fails and shows the state seen.
        for (int i = 0; i < 50 && !state.contains("Исполнена"); i++) {
            Thread.sleep(100);
            state = String.valueOf(rest.getForObject("/orders/" + orderId, Map.class));
        }
        return state;
    }

    @Test
    void asyncSendOrder() throws Exception {
        Path sent = sentCatalog();
        String name = "pk" + UUID.randomUUID() + ".zip";
        Integer id = create(name, 2);
        // The order runs after the request returns; its result text is checked once it finishes,
        // then the file on disk.
        assertThat(finished(post("/orders/tpkgout-api/send?tpkgOutId=" + id + "&routeOut=async", null)))
                .contains("Отправка файлов в директорию выполнена успешно");
        assertThat(sent.resolve("async").resolve(name)).exists();
    }

    @Test
    void asyncPackSendOrderIsExecuted() throws Exception {
        Path sent = sentCatalog();
        String name = "lf" + UUID.randomUUID() + ".zip";
        // its result holds the package with its dates
        assertThat(finished(post("/orders/pack-send?tpkgOutId=" + create(name, 2, 4, 0) + "&routeOut=async", null))).contains("Исполнена");
        assertThat(sent.resolve("async").resolve(name)).exists();
    }

    @Test
    void asyncCreateSendOrderReadsItsUploadsAfterTheRequest() throws Exception {
        Path sent = sentCatalog();
        String name = "ac" + UUID.randomUUID() + ".zip";
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // The fragment gives the file only a stateId. The order reads the uploads after the
        // request has ended, and the package must still reach the "out" route.
        parts.add("tpkgOutApiDto", json(dto(name, 2, 3, 1, "\"stateId\":1")));
        parts.add("innerFiles", file("rep.xml"));
        assertThat(finished(post("/orders/tpkgout-api/create-send", parts))).contains("Отправка файлов в директорию выполнена успешно");
        assertThat(sent.resolve("out").resolve(name)).exists();
    }

    /** The acknowledgment grid's Excel export, its cells */
    private String excel(String params, String uiParams) throws IOException {
        // The PUT's JSON body carries the grid's state. The workbook's first sheet is flattened
        // into text for contains checks.
        byte[] xlsx = rest.exchange("/acknowledgment/download-excel?consolidated=false&fileName=a.xlsx" + params, HttpMethod.PUT,
                json(uiParams), byte[].class).getBody();
        assertThat(xlsx).isNotNull();
        StringBuilder cells = new StringBuilder();
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            // Each cell's text followed by ";", over every row of the first sheet, header
            // included.
            book.getSheetAt(0).forEach(row -> row.forEach(cell -> cells.append(cell).append(';')));
        }
        return cells.toString();
    }

    @Test
    void acknowledgmentExcelListsSentPackage() throws Exception {
        sentCatalog();
        String name = "pk" + UUID.randomUUID() + ".zip", other = "pk" + UUID.randomUUID() + ".zip";
        post("/tpkgout-api/send?tpkgOutId=" + create(name, 2) + "&routeOut=ack", null);
        post("/tpkgout-api/send?tpkgOutId=" + create(other, 2) + "&routeOut=ack", null);
        // Without filters the export must hold both packages.
        assertThat(excel("", "{}")).contains(name, other);
        // with the grid's filters: the rows of the package filtered by its name
        assertThat(excel("&withFilters=true", "{\"filters\":{\"entrys\":{\"tpName\":\"" + name + "\"}}}")).contains(name).doesNotContain(other);
    }

    @Test
    void acknowledgmentConsolidatedExcelPutsDatesUnderTheirHeaders() throws Exception {
        sentCatalog();
        String name = "pk" + UUID.randomUUID() + ".zip";
        // repType "2" is added to the file's JSON members.
        Integer id = create(name, 2, 3, 1, guid(UUID.randomUUID().toString()) + ",\"repType\":\"2\"");
        post("/tpkgout-api/send?tpkgOutId=" + id + "&routeOut=ack", null);
        // Sets the creation time to a fixed past timestamp, so the column checked below can be
        // told apart from the time of sending.
        jdbc.update("update uncl_core.tpkg_out set date_create = timestamp '2020-01-02 03:04:05' where id = ?", id);
        byte[] xlsx = rest.exchange("/acknowledgment/download-excel?consolidated=true&ignoreReceiptRows=true&fileName=c.xlsx", HttpMethod.PUT,
                json("{}"), byte[].class).getBody();
        assertThat(xlsx).isNotNull();
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            var sheet = book.getSheetAt(0);
            assertThat(sheet.getRow(0).getCell(6).getStringCellValue()).isEqualTo("Дата и время формирования");
            var row = sheet.getRow(1);
            // Walks down from row 1 to the row whose column 10 holds the package name. If the name
            // is missing, getRow eventually gives null and the test fails.
            for (int i = 2; !name.equals(row.getCell(10).getStringCellValue()); i++) {
                row = sheet.getRow(i);
            }
            // Column 6, under the formation date header, must show the creation time set above;
            // column 5 must hold a later date.
            assertThat(row.getCell(6).getLocalDateTimeCellValue()).hasToString("2020-01-02T03:04:05");
            assertThat(row.getCell(5).getLocalDateTimeCellValue().getYear()).isGreaterThan(2020);
        }
    }

    @Test
    void createAndSendByEmail() throws Exception {
        mailSettings();
        Integer id = create("pk" + UUID.randomUUID() + ".zip", 1);
        // For e-mail, routeOut is the recipient address. The subject "s" plus the id is unique to
        // this package, so the message can be found among all those received.
        Map<String, Object> result = post("/tpkgout-api/send?tpkgOutId=" + id + "&routeOut=bank@bank.example.com&subject=s" + id, null);
        assertThat(result.get("resultCode")).as(String.valueOf(result)).isEqualTo(0);
        MimeMessage mail = null;
        // The last message with this subject is kept; with a unique subject there is only one.
        for (MimeMessage m : greenMail.getReceivedMessages()) {
            if (("s" + id).equals(m.getSubject())) mail = m;
        }
        assertThat(mail).isNotNull();
        // The message must have two parts.
        assertThat(((MimeMultipart) mail.getContent()).getCount()).isEqualTo(2);
        assertThat(tpkgOut(id)).containsEntry("state_id", 2).containsEntry("dispatch_method_id", 1);
    }

    @Test
    void receiveReceiptFromCatalogAndMailbox() throws Exception {
        // the catalog: an unsigned receipt is read and recorded, but refused at the signature check
        Path in = Files.createDirectories(dir.resolve("in"));
        // Here the sent folder is dir itself; only the receipt folder matters for this test.
        post("/app-settings/catalog-settings", Map.of("receipt", in.toString(), "sent", dir.toString()));
        String guid = UUID.randomUUID().toString();
        Files.writeString(in.resolve("kv_" + guid + ".xml"), tkvit(guid), StandardCharsets.UTF_8);
        // Only that the call returned is checked; the outcome is read from tpkg_in below.
        assertThat(rest.getForObject("/transport-package-in/receive-from-dir", Map.class)).isNotNull();
        assertThat(jdbc.queryForMap("select state_id, receive_method_id from uncl_core.tpkg_in where guid = ?", guid))
                .containsEntry("state_id", 2).containsEntry("receive_method_id", 1);

        // the mailbox (IMAP): the same for a receipt attached to a letter
        mailSettings();
        String mailGuid = UUID.randomUUID().toString();
        String from = "bank@bank.example.com";
        mail(from, "receipt", "kv_" + mailGuid + ".xml", tkvit(mailGuid).getBytes(StandardCharsets.UTF_8));
        // Reads the IMAP mailbox configured by mailSettings.
        Map<?, ?> result = rest.getForObject("/transport-package-in/receive-from-mailbox", Map.class);
        assertThat(result.get("resultCode")).as(String.valueOf(result)).isEqualTo(0);
        assertThat(jdbc.queryForMap("select state_id, receive_method_id, msg_subject from uncl_core.tpkg_in where guid = ?", mailGuid))
                .containsEntry("state_id", 2).containsEntry("receive_method_id", 2).containsEntry("msg_subject", "receipt");
        // Ordered by id, the catalog receipt came first, so the method names must come in that
        // order.
        assertThat(jdbc.queryForList("select m.name from uncl_core.tpkg_in p, uncl_core.receive_method m where m.id = p.receive_method_id"
                + " and p.guid in (?, ?) order by p.id", String.class, guid, mailGuid)).containsExactly("Локальный каталог", "Электронная почта");
    }

    @Test
    void ies1ReceiptFromCatalogAcknowledgesSentFile() throws Exception {
        sentCatalog();
        String oesGuid = UUID.randomUUID().toString();
        Integer id = create("pk" + UUID.randomUUID() + ".zip", 2, 3, 1, guid(oesGuid));
        post("/tpkgout-api/send?tpkgOutId=" + id + "&routeOut=ies", null);
        Path in = Files.createDirectories(dir.resolve("in"));
        // Re-posted with the receipt folder created; the sent folder stays dir/sent.
        post("/app-settings/catalog-settings", Map.of("receipt", in.toString(), "sent", dir.resolve("sent").toString()));
        // checked against xsd/cbr_ies1_v1.3.xsd
        Files.writeString(in.resolve("ies1_" + oesGuid + ".xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ИЭС1 xmlns=\"urn:cbr-ru:ies1:v1.3\" ДатаВремяКонтроля=\"2026-12-17T10:00:00\" КодРезКонтроля=\"0\" "
                + "РезКонтроля=\"Принято\" УникИдИЭС=\"" + UUID.randomUUID() + "\"><РеквОЭС КодФормы=\"0409101\" ОКУД=\"0409101\" "
                + "ОтчДата=\"2026-12-01\" УникИдОЭС=\"" + oesGuid + "\"/></ИЭС1>", StandardCharsets.UTF_8);
        assertThat(rest.getForObject("/transport-package-in/receive-from-dir", Map.class).get("resultCode")).isEqualTo(0);
        // 7: the OES is accepted for processing
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out_file where guid = ?", Integer.class, oesGuid))
                .isEqualTo(7);
        // The SQL compares the two TK guids and returns a boolean: the received file must be tied
        // to the package that carried the OES.
        assertThat(jdbc.queryForObject("select f.guid_tpkg = o.guid_tpkg from uncl_core.tpkg_in_file f, uncl_core.tpkg_out o "
                + "where f.guid_msg = ? and o.id = ?", Boolean.class, oesGuid, id)).isTrue();
    }

    @Test
    void tpkginApiReceivesFromCatalogAndDownloads() throws Exception {
        String route = "r" + UUID.randomUUID();
        Path routeDir = Files.createDirectories(dir.resolve("in").resolve(route));
        // The route folder under dir/in is what receive with route= reads.
        post("/app-settings/catalog-settings", Map.of("receipt", dir.resolve("in").toString(), "sent", dir.toString()));
        // The zip is named after the route and holds a single a.xml.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(routeDir.resolve(route + ".zip")))) {
            zip.putNextEntry(new ZipEntry("a.xml"));
            zip.write("<a/>".getBytes());
        }
        Map<?, ?> result = rest.getForObject("/tpkgin-api/receive?dateCreateFrom=2000-01-01T00:00:00&dateCreateTo=2999-01-01T00:00:00"
                + "&taskId=1&typeId=1&receiveMethodId=1&route=" + route, Map.class);
        // The first received package id; the same id is used to download it and to read its route
        // column.
        Object id = ((List<?>) result.get("data")).get(0);
        // The download must return the package as zip bytes, whose first entry is the a.xml
        // written above.
        byte[] download = rest.getForObject("/tpkgin-api/download?ids=" + id, byte[].class);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download))) {
            assertThat(zip.getNextEntry().getName()).isEqualTo("a.xml");
        }
        assertThat(jdbc.queryForObject("select route from uncl_core.tpkg_in where id = ?", String.class, id)).isEqualTo(route);
    }

    @Test
    void tpkginApiReceivesFromMailbox() throws Exception {
        mailSettings();
        // The sender address is random, and for mail the route is the sender, so only this letter
        // matches.
        String from = "foiv" + UUID.randomUUID().toString().substring(0, 8) + "@bank.example.com";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("a.xml"));
            zip.write("<a/>".getBytes());
        }
        mail(from, "package", "foiv" + UUID.randomUUID() + ".zip", zipped.toByteArray());
        // receiveMethodId 2 reads the mailbox; the route picks the letter by its sender.
        Map<?, ?> result = rest.getForObject("/tpkgin-api/receive?dateCreateFrom=2000-01-01T00:00:00&dateCreateTo=2999-01-01T00:00:00"
                + "&taskId=1&typeId=1&receiveMethodId=2&route=" + from, Map.class);
        assertThat((List<?>) result.get("data")).as(String.valueOf(result)).hasSize(1);
        Object id = ((List<?>) result.get("data")).get(0);
        assertThat(jdbc.queryForMap("select receive_method_id, msg_subject from uncl_core.tpkg_in where id = ?", id))
                .containsEntry("receive_method_id", 2).containsEntry("msg_subject", "package");
    }

    @Test
    void archiveAndRestoreInTheUi() throws Exception {
        // The archive folder is posted as a plain string body.
        post("/app-settings/archive-dir", Files.createDirectories(dir.resolve("archive")).toString());
        sentCatalog();
        Integer id = create("pk" + UUID.randomUUID() + ".zip", 2);
        // a package not sent yet stays
        assertThat(rest.exchange("/transport-package-out/archive?ids=" + id, HttpMethod.PUT, null, Map.class).getBody().get("resultCode"))
                .isEqualTo(1);
        post("/tpkgout-api/send?tpkgOutId=" + id + "&routeOut=arch", null);
        // Once sent, the package can be archived, which sets the archived flag; restore clears it.
        Map<?, ?> archived = rest.exchange("/transport-package-out/archive?ids=" + id, HttpMethod.PUT, null, Map.class).getBody();
        assertThat(archived.get("resultCode")).as(String.valueOf(archived)).isEqualTo(0);
        assertThat(jdbc.queryForObject("select archived from uncl_core.tpkg_out where id = ?", Boolean.class, id)).isTrue();
        Map<?, ?> restored = rest.exchange("/transport-package-out/restore?ids=" + id, HttpMethod.PUT, null, Map.class).getBody();
        assertThat(restored.get("resultCode")).as(String.valueOf(restored)).isEqualTo(0);
        assertThat(jdbc.queryForObject("select archived from uncl_core.tpkg_out where id = ?", Boolean.class, id)).isFalse();
    }

    /** An archived package leaves the list of packages and its count alike. */
    @Test
    void archivedPackageLeavesTheListAndItsCount() throws Exception {
        post("/app-settings/archive-dir", Files.createDirectories(dir.resolve("archive")).toString());
        sentCatalog();
        String name = "pk" + UUID.randomUUID() + ".zip";
        Integer id = create(name, 2);
        post("/tpkgout-api/send?tpkgOutId=" + id + "&routeOut=arch", null);
        assertThat(rest.exchange("/transport-package-out/archive?ids=" + id, HttpMethod.PUT, null, Map.class).getBody().get("resultCode"))
                .isEqualTo(0);
        // An archived package is left out of both the list and its count.
        assertThat((List<?>) rest.getForObject("/transport-package-out/transport-packages?name=" + name, Map.class).get("data")).isEmpty();
        assertThat(rest.getForObject("/transport-package-out/transport-packages/count?name=" + name, Map.class).get("data")).isEqualTo(0);
    }

    @Test
    void signEncryptThroughSkziAdapterAndSendToCatalog() throws Exception {
        Path profiles = Files.createDirectories(dir.resolve("profiles"));
        // Key profiles for "org", the signer, and "bank", the recipient that decrypts.
        for (String profile : new String[]{"org", "bank"}) {
            assertThat(new ProcessBuilder("bash", "../stubs/signatura/make-profile.sh", profiles.toString(), profile, profile)
                    .start().waitFor()).isZero();
        }
        // Random key names keep repeated runs from clashing in the settings store.
        String orgKey = "tpkg-org-" + UUID.randomUUID(), bankKey = "tpkg-bank-" + UUID.randomUUID();
        post("/app-settings/signatura-system-key", Map.of("name", orgKey, "profileName", "org", "pinCode", ""));
        post("/app-settings/signatura-system-key", Map.of("name", bankKey, "profileName", "bank", "pinCode", ""));
        // The returned JVM arguments are restored in finally, so a failing test still stops and
        // removes the adapter.
        String jvmArgs = startAdapter(rest, profiles);
        try {
            Path sent = sentCatalog();
            String name = "se" + UUID.randomUUID() + ".zip";
            // 16: to be signed, then encrypted for the bank
            Integer id = create(name, 2, 3, 1, "\"stateId\":16,\"cryptParams\":{\"skzi\":\"signatura\",\"keyName\":\"" + orgKey
                    + "\",\"recipientsCertificates\":[\"CN=bank, O=bank\"]}");
            assertThat(post("/tpkgout-api/send?tpkgOutId=" + id + "&routeOut=se", null).get("resultCode")).isEqualTo(0);
            byte[] encrypted;
            // The encrypted file sits in the sent zip under the name rep.xml.
            try (ZipFile packed = new ZipFile(sent.resolve("se").resolve(name).toFile())) {
                encrypted = packed.getInputStream(packed.getEntry("rep.xml")).readAllBytes();
            }
            // ISO-8859-1 maps each byte to one char, so any binary content can be searched as
            // text.
            assertThat(new String(encrypted, StandardCharsets.ISO_8859_1)).doesNotContain("<r>rep.xml</r>");
            // Decrypting with the bank key must give the signed data, which still shows the plain
            // content; verifying it with the org key checks the signature.
            byte[] signed = rest.postForObject("/crypto/signatura/decrypted", cryptoForm(encrypted, bankKey), byte[].class);
            assertThat(new String(signed, StandardCharsets.ISO_8859_1)).contains("<r>rep.xml</r>");
            assertThat(post("/crypto/signatura/verify", cryptoForm(signed, orgKey)).get("resultCode")).isEqualTo(0);
        } finally {
            stopAdapter(rest, jvmArgs);
        }
    }

    @Test
    void foivFileAfterARecordMissingFromTheArchiveIsEncrypted() throws Exception {
        Path profiles = Files.createDirectories(dir.resolve("profiles"));
        for (String profile : new String[]{"org", "bank"}) {
            assertThat(new ProcessBuilder("bash", "../stubs/signatura/make-profile.sh", profiles.toString(), profile, profile)
                    .start().waitFor()).isZero();
        }
        String orgKey = "tpkg-org-" + UUID.randomUUID();
        post("/app-settings/signatura-system-key", Map.of("name", orgKey, "profileName", "org", "pinCode", ""));
        String jvmArgs = startAdapter(rest, profiles);
        try {
            String name = "fm" + UUID.randomUUID() + ".zip";
            // two file records, the first one (gone.xml) not in the archive; rep.xml to be signed and encrypted
            String dto = dto(name, 2, 3, 1, "\"stateId\":1},{\"fileName\":\"rep.xml\",\"stateId\":16,\"cryptParams\":{"
                    + "\"skzi\":\"signatura\",\"keyName\":\"" + orgKey + "\",\"recipientsCertificates\":[\"CN=bank, O=bank\"]}")
                    .replaceFirst("rep\\.xml", "gone.xml");
            // add takes a ready zip under the part "file"; this zip holds only rep.xml.
            Integer id = posted("/tpkgout-api/add", dto, "file", named(name, zipOf("rep.xml")));
            Map<?, ?> read = rest.getForObject("/tpkgout-api/" + id, Map.class);
            // A stored package is found at the storage root, then its dirName, then its file name.
            try (ZipFile packed = new ZipFile(Path.of(storage(), (String) read.get("dirName"), name).toFile())) {
                byte[] encrypted = packed.getInputStream(packed.getEntry("rep.xml")).readAllBytes();
                assertThat(new String(encrypted, StandardCharsets.ISO_8859_1)).doesNotContain("<r>rep.xml</r>");
            }
        } finally {
            stopAdapter(rest, jvmArgs);
        }
    }

    @Test
    void cryptoOrdersOnFilesInAnArchiveLeaveNoTempFiles() throws Exception {
        // A separate profiles folder, with only the "org" key, for this test.
        Path profiles = Files.createDirectories(dir.resolve("profiles-orders"));
        assertThat(new ProcessBuilder("bash", "../stubs/signatura/make-profile.sh", profiles.toString(), "org", "org")
                .start().waitFor()).isZero();
        String orgKey = "orders-org-" + UUID.randomUUID(), name = "or" + UUID.randomUUID() + ".arj";
        post("/app-settings/signatura-system-key", Map.of("name", orgKey, "profileName", "org", "pinCode", ""));
        // an incoming archive: an ARJ made by Debian's arj
        Path report = Files.writeString(Files.createDirectories(dir.resolve("orders")).resolve("rep.xml"), "<r>rep.xml</r>");
        // arj must exit with zero; the archive holds rep.xml.
        assertThat(new ProcessBuilder("arj", "a", "-e", dir.resolve("orders").resolve(name).toString(), report.toString())
                .inheritIO().start().waitFor()).isZero();
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // The archive is streamed from disk as a file part.
        parts.add("archive", new FileSystemResource(dir.resolve("orders").resolve(name)));
        // One order: an attached signature (SIG_ATT) on rep.xml inside the archive, with orgKey.
        parts.add("cryptoOrdersInnerFiles", json("[{\"skzi\":\"signatura\",\"keyName\":\"" + orgKey
                + "\",\"fileName\":\"rep.xml\",\"cryptOperEnum\":\"SIG_ATT\"}]"));
        // Started after the form is built; the finally below stops and removes it whatever the
        // outcome.
        String jvmArgs = startAdapter(rest, profiles);
        try {
            var done = rest.postForEntity("/crypto/signatura/orders", parts, byte[].class);
            // The result code comes in a "result" header, because the body is the processed
            // archive's bytes.
            assertThat(done.getHeaders().getFirst("result")).isEqualTo("0");
            assertThat(done.getBody()).isNotEmpty();
            // the processed archive was handed back; no copy of it stays in a temporary folder
            try (var temps = Files.newDirectoryStream(Path.of(System.getProperty("java.io.tmpdir")), "delta_*")) {
                temps.forEach(temp -> assertThat(temp.resolve(name)).doesNotExist());
            }
        } finally {
            stopAdapter(rest, jvmArgs);
        }
    }

    @Test
    void foivFilesLeftAsTheyAreStayInTheRebuiltArchive() throws Exception {
        String name = "fk" + UUID.randomUUID() + ".zip";
        // rep.xml waits for a signature but has no signing parameters; readme.txt has no file record
        Integer id = posted("/tpkgout-api/add", dto(name, 2, 3, 1, "\"stateId\":18"), "file", named(name, zipOf("rep.xml", "readme.txt")));
        Map<?, ?> read = rest.getForObject("/tpkgout-api/" + id, Map.class);
        try (ZipFile packed = new ZipFile(Path.of(storage(), (String) read.get("dirName"), name).toFile())) {
            assertThat(packed.stream().map(ZipEntry::getName)).containsExactlyInAnyOrder("rep.xml", "readme.txt");
        }
    }

    /** A zip holding each named file with the content file(name) gives */
    private static byte[] zipOf(String... names) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry's content is file(name)'s <r>name</r>, so an entry's bytes tell its
                // name.
                zip.write(file(name).getByteArray());
            }
        }
        return zipped.toByteArray();
    }

    /**
     * Points the SKZI adapter plug-in at the key profiles, installs its zip built by 001_ru and starts it, waiting for
     * its ping; its JVM arguments before, for stopAdapter.
     */
    static String startAdapter(TestRestTemplate rest, Path profiles) throws Exception {
        // The current JVM arguments come back in data. A missing value becomes the string "null"
        // through String.valueOf, which stopAdapter turns into an empty setting.
        String jvmArgs = String.valueOf(rest.getForObject("/app-settings/plugin/jvm?pluginName=plugin-skzi", Map.class).get("data"));
        // The profiles folder reaches the plug-in as a system property.
        rest.postForObject("/app-settings/plugin/jvm?pluginName=plugin-skzi", "-Dsignatura.profiles=" + profiles, Map.class);
        LinkedMultiValueMap<String, Object> zip = new LinkedMultiValueMap<>();
        // The zip path is relative to the directory the tests run in.
        zip.add("pluginZIP", new FileSystemResource("../001_ru/target/plugin-skzi-1.0.0.zip"));
        // preload-plugin-info returns the extract id in message, and install-plugin takes it.
        Object extractId = rest.postForObject("/plugin-manager/preload-plugin-info", zip, Map.class).get("message");
        assertThat(rest.getForObject("/plugin-manager/install-plugin?extract-id=" + extractId, Map.class).get("resultCode")).isEqualTo(0);
        // The body is the plug-in id as plain text.
        rest.postForObject("/plugin-manager/start-plugin", "10001", Map.class);
        Map<?, ?> info = Map.of();
        // Polls once a second, at most 120 times, until plugin-info reports "ping success". It
        // returns after the limit even without a ping.
        for (int i = 0; i < 120 && !"ping success".equals(info.get("responseMsg")); i++) {
            Thread.sleep(1000);
            info = (Map<?, ?>) rest.getForObject("/plugin-manager/plugin-info/10001", Map.class).get("data");
        }
        return jvmArgs;
    }

    /** Stops the SKZI adapter, waits for its process to end, deletes it and gives it back its JVM arguments. */
    static void stopAdapter(TestRestTemplate rest, String jvmArgs) throws InterruptedException {
        // Stops the plug-in, then waits up to 60 s for its process before killing it forcibly, so
        // the delete below acts on a plug-in whose process has ended.
        rest.postForObject("/plugin-manager/stop-plugin", "10001", Map.class);
        Process adapter = PluginProcessInfo.getProcess("10001");
        if (adapter != null && !adapter.waitFor(60, TimeUnit.SECONDS)) adapter.destroyForcibly();
        // deleteDatabaseSchema=no keeps the plug-in's schema.
        rest.exchange("/plugin-manager/delete-plugin?pluginId=10001&deleteDatabaseSchema=no", HttpMethod.DELETE, null, Map.class);
        // "null" from startAdapter means no arguments had been set, so the setting goes back to
        // empty.
        rest.postForObject("/app-settings/plugin/jvm?pluginName=plugin-skzi", "null".equals(jvmArgs) ? "" : jvmArgs, Map.class);
    }

    @Test
    void scheduledReceivingFromCatalogAndMailboxFollowsTheirSettings() throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        post("/app-settings/catalog-settings", Map.of("receipt", in.toString(), "sent", dir.toString()));
        mailSettings();
        String guid = UUID.randomUUID().toString(), mailGuid = UUID.randomUUID().toString();
        Files.writeString(in.resolve("kv_" + guid + ".xml"), tkvit(guid), StandardCharsets.UTF_8);
        mail("bank@bank.example.com", "receipt", "kv_" + mailGuid + ".xml", tkvit(mailGuid).getBytes(StandardCharsets.UTF_8));
        // Counts the rows of both receipts at once.
        String count = "select count(*) from uncl_core.tpkg_in where guid in (?, ?)";
        // off while no receipt time is set
        transportPackageIn.receiveFromCatalogTask();
        transportPackageIn.receiveFromEmailTask();
        // Waits a second before counting, giving the tasks time to store anything; no row may be
        // found.
        Thread.sleep(1000);
        assertThat(jdbc.queryForObject(count, Integer.class, guid, mailGuid)).isZero();
        // A receipt time of "10" for both catalog and mail makes the tasks work when run again.
        commonProperties.setProperty("catalog.receipt.time", "10");
        commonProperties.setProperty("mail.receipt.time", "10");
        try {
            transportPackageIn.receiveFromCatalogTask();
            transportPackageIn.receiveFromEmailTask();
            // Polls every 100 ms, at most 100 times, until both rows exist.
            for (int i = 0; i < 100 && jdbc.queryForObject(count, Integer.class, guid, mailGuid) < 2; i++) {
                Thread.sleep(100);
            }
        } finally {
            // Cleared in finally, so the scheduled receiving is off again for the other tests.
            commonProperties.setProperty("catalog.receipt.time", "");
            commonProperties.setProperty("mail.receipt.time", "");
        }
        // Method 1 for the catalog receipt, 2 for the mail one.
        assertThat(jdbc.queryForList("select receive_method_id from uncl_core.tpkg_in where guid in (?, ?)", Integer.class, guid, mailGuid))
                .containsExactlyInAnyOrder(1, 2);
    }

    @Test
    void mchdAddedToSignatureAndDeleted() throws Exception {
        String oes = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ОЭС КодФормы=\"0409101\" ОКУД=\"0409101\" УникИдОЭС=\""
                + UUID.randomUUID() + "\" ВидОтчета=\"1\" ОтчДата=\"2026-12-01\" ДатаВремяФормирования=\"2026-12-16T10:00:00\">"
                + "<Составитель ВидОрг=\"1\" КодОрг=\"1234\" БИК=\"044525000\"/></ОЭС>";
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("files", named("oes.xml", oes.getBytes(StandardCharsets.UTF_8)));
        form.add("attorneys", "false");
        form.add("packageOptionId", "1");
        form.add("useSignOption", "false");
        form.add("signTypeRoles", "1");
        // With these form options the call must answer resultCode 3; the test needs only the sign
        // row it leaves.
        assertThat(post("/personal-cabinet/v3/create-ta-lk-from-disk", form).get("resultCode")).isEqualTo(3);
        // The newest sign row by id is taken as the one this call made, together with its
        // package's folder.
        Map<String, Object> sign = jdbc.queryForMap("select s.id, o.dir_name from uncl_core.tpkg_out_sign s, uncl_core.tpkg_out o "
                + "where o.id = s.tpkg_out_id order by s.id desc limit 1");
        Path taDir = Path.of(rest.getForObject("/app-settings/storage-dir", Map.class).get("data").toString(), (String) sign.get("dir_name"));

        LinkedMultiValueMap<String, Object> mchd = new LinkedMultiValueMap<>();
        // poa.xml comes with its .sig, and lone.xml comes without one.
        mchd.add("files", named("poa.xml", "<poa/>".getBytes()));
        mchd.add("files", named("poa.xml.sig", new byte[]{1}));
        mchd.add("files", named("lone.xml", "<poa/>".getBytes()));
        Map<String, Object> added = post("/transport-package-out/mchd?tpkgOutSignId=" + sign.get("id"), mchd);
        // 2: added, with a warning for the one without its signature
        assertThat(added.get("resultCode")).as(String.valueOf(added)).isEqualTo(2);
        assertThat(taDir.resolve("poa.xml.sig")).exists();
        // queryForObject requires exactly one power-of-attorney row for the sign row.
        Long mchdId = jdbc.queryForObject("select id from uncl_core.tpkg_out_sign_mchd where tpkg_out_sign_id = ?", Long.class, sign.get("id"));

        // Deleting by id must remove both the row and the power of attorney's files from the
        // package folder.
        Map<?, ?> deleted = rest.exchange("/transport-package-out/mchd?mchdIds=" + mchdId, HttpMethod.DELETE, null, Map.class).getBody();
        assertThat(deleted.get("resultCode")).as(String.valueOf(deleted)).isEqualTo(0);
        assertThat(taDir.resolve("poa.xml")).doesNotExist();
        assertThat(jdbc.queryForObject("select count(*) from uncl_core.tpkg_out_sign_mchd where id = ?", Integer.class, mchdId)).isZero();
    }

    @Test
    void readyTkUploadedOnce() {
        String guid = UUID.randomUUID().toString();
        // A TK that is part 1 of 2 of a package. Its ЭС has КодОрг "1234/1", which is split into
        // regn and filn, and base64 content.
        String tk = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ТК xmlns=\"urn:cbr-ru:tk:v1.3\" ДатаВремяТК=\"2026-12-17T10:00:00\" "
                + "УникИдТК=\"" + guid + "\" ИмяЗадачи=\"Zadacha_2-1\"><ЧастьПакета НомерЧасти=\"1\" КоличЧастей=\"2\" УникИдПакета=\"p"
                + guid + "\"/><ДанныеТК ИдДанныхТК=\"1\"><ЭС КодОрг=\"1234/1\" "
                + "ИмяФайлаЭС=\"rep.xml\" КодЭС=\"0409101\" УникИдЭС=\"" + UUID.randomUUID() + "\">PHIvPg==</ЭС></ДанныеТК></ТК>";
        LinkedMultiValueMap<String, Object> files = new LinkedMultiValueMap<>();
        files.add("files", named("tk_" + guid + ".xml", tk.getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> uploaded = post("/transport-package-out/upload-ready-tk", files);
        assertThat(uploaded.get("resultCode")).as(String.valueOf(uploaded)).isEqualTo(0);
        // type TE, formed, part 1 of 2, its file packed and its regn/filn read from КодОрг
        assertThat(jdbc.queryForMap("select o.type_id, o.state_id, o.part_num, o.guid_pkg, f.state_id file_state, f.regn, f.filn "
                + "from uncl_core.tpkg_out o, uncl_core.tpkg_out_file f where f.tpkg_id = o.id and o.guid_tpkg = ?", guid))
                .containsEntry("type_id", 1).containsEntry("state_id", 1).containsEntry("part_num", 1).containsEntry("guid_pkg", "p" + guid)
                .containsEntry("file_state", 1)
                .containsEntry("regn", "1234").containsEntry("filn", "1");
        // the same TK again is refused
        assertThat(post("/transport-package-out/upload-ready-tk", files).get("resultCode")).isEqualTo(1);
        // Still one row for this TK guid after the refused second upload.
        assertThat(jdbc.queryForObject("select count(*) from uncl_core.tpkg_out where guid_tpkg = ?", Integer.class, guid)).isEqualTo(1);
    }

    @Test
    void readyTkIsStoredWithThePluginOfItsReports() {
        String guid = UUID.randomUUID().toString();
        String tk = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ТК xmlns=\"urn:cbr-ru:tk:v1.3\" ДатаВремяТК=\"2026-12-17T10:00:00\" "
                + "УникИдТК=\"" + guid + "\" ИмяЗадачи=\"Zadacha_2-1\"><ЧастьПакета НомерЧасти=\"1\" КоличЧастей=\"1\" УникИдПакета=\"p"
                + guid + "\"/><ДанныеТК ИдДанныхТК=\"1\"><ЭС КодОрг=\"1234\" "
                + "ИмяФайлаЭС=\"rep.xml\" КодЭС=\"0409101\" УникИдЭС=\"" + UUID.randomUUID() + "\">PHIvPg==</ЭС></ДанныеТК></ТК>";
        LinkedMultiValueMap<String, Object> files = new LinkedMultiValueMap<>();
        files.add("files", named("tk_" + guid + ".xml", tk.getBytes(StandardCharsets.UTF_8)));
        post("/transport-package-out/upload-ready-tk", files);
        // The plug-in id is stored with the package. This TK differs from the previous one by
        // КодОрг without a filn and by being a single part.
        assertThat(jdbc.queryForObject("select plugin_id from uncl_core.tpkg_out where guid_tpkg = ?", String.class, guid)).isEqualTo("325476");
    }

    @Test
    void pcRoutesOfTheTaskOfAPackage() {
        String route = "Zadacha_" + UUID.randomUUID();
        // A route for task 1, which is the taskId that dto gives every package.
        jdbc.update("insert into uncl_core.pc_routes (name, route_out, tpkg_task_id) values (?, ?, 1)", "r", route);
        Integer id = create("pk" + UUID.randomUUID() + ".zip", 2);
        assertThat(rest.getForObject("/transport-package-out/pc-routes?tpkgOutId=" + id, String.class)).contains(route);
        assertThat(rest.getForObject("/transport-package-out/pc-routes", String.class)).contains(route);
        // An unknown package id gives an empty JSON array.
        assertThat(rest.getForObject("/transport-package-out/pc-routes?tpkgOutId=-1", String.class)).isEqualTo("[]");
    }

    @Test
    void emailMessageEndpoints() throws Exception {
        mailSettings();
        // Only the valid entry of the recipients set by mailSettings is listed.
        assertThat(String.valueOf(rest.getForObject("/email/message/recipients?ids=1", Map.class).get("data")))
                .isEqualTo("[bank@bank.example.com]");
        Integer id = create("pk" + UUID.randomUUID() + ".zip", 2);
        // Sending by mail sets the dispatch method to 1 even though the package was created with
        // 2.
        Map<String, Object> sent = post("/email/message/packages/v2?recipientsAddresses=bank@bank.example.com&subject=p" + id
                + "&content=text&ids=" + id, null);
        assertThat(sent.get("resultCode")).as(String.valueOf(sent)).isEqualTo(0);
        assertThat(tpkgOut(id)).containsEntry("state_id", 2).containsEntry("dispatch_method_id", 1);

        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("receivers", "bank@bank.example.com");
        form.add("subject", "f" + id);
        form.add("attachments", named("a.txt", "attached".getBytes()));
        assertThat(post("/email/message-with-files", form).get("resultCode")).isEqualTo(0);
        // Both subjects must have reached GreenMail.
        assertThat(greenMail.getReceivedMessages()).extracting(MimeMessage::getSubject).contains("p" + id, "f" + id);
    }

    static ByteArrayResource named(String name, byte[] data) {
        // ByteArrayResource reports no file name on its own; the override gives one, so the part
        // is written as a named file.
        return new ByteArrayResource(data) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    // The data goes as a file part named data.bin, next to the key name.
    private static LinkedMultiValueMap<String, Object> cryptoForm(byte[] data, String keyName) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", named("data.bin", data));
        form.add("keyName", keyName);
        return form;
    }

    @Test
    void dictionaries() {
        // Each dictionary must answer resultCode 0 with a non-empty list.
        for (String dictionary : new String[]{"dispatch-methods", "transport-package-states", "package-types", "package-options",
                "report-sources", "tasks"}) {
            Map<?, ?> result = rest.getForObject("/tpkgout-api/" + dictionary, Map.class);
            assertThat(result.get("resultCode")).isEqualTo(0);
            assertThat((List<?>) result.get("data")).as(dictionary).isNotEmpty();
        }
        assertThat(String.valueOf(rest.getForObject("/tpkgout-api/dispatch-methods", Map.class).get("data"))).contains("Каталог");
        // This endpoint returns a bare list, not the resultCode and data wrapper.
        assertThat(rest.getForObject("/tpkgout-api/tpkgout-files-states", List.class)).isNotEmpty();
    }

    @Test
    void addReadListAddSendAndDelete() throws Exception {
        Path sent = sentCatalog();
        String name = "ad" + UUID.randomUUID() + ".zip", plugin = "p" + UUID.randomUUID();
        // replaceFirst inserts pluginId as the first member of the package's JSON object.
        Integer id = posted("/tpkgout-api/add", dto(name, 2, 3, 1, "\"stateId\":1").replaceFirst("\\{", "{\"pluginId\":\"" + plugin + "\","),
                "file", file(name));
        Map<?, ?> read = rest.getForObject("/tpkgout-api/" + id, Map.class);
        assertThat(read.get("fileName")).isEqualTo(name);
        assertThat(Path.of(storage(), (String) read.get("dirName"), name)).hasContent("<r>" + name + "</r>");
        // An id of -1 must be answered with 404.
        assertThat(rest.getForEntity("/tpkgout-api/-1", String.class).getStatusCodeValue()).isEqualTo(404);
        // the plug-in's packages created in a period
        Map<?, ?> list = rest.getForObject("/tpkgout-api?plugin=" + plugin
                + "&dateCreateFrom=2000-01-01T00:00:00&dateCreateTo=2999-01-01T00:00:00", Map.class);
        assertThat((List<?>) list.get("data")).as(String.valueOf(list)).hasSize(1);

        // add-send: stored and sent to the package's route
        String sentName = "as" + UUID.randomUUID() + ".zip";
        Integer sentId = posted("/tpkgout-api/add-send", dto(sentName, 2, 3, 1, "\"stateId\":1"), "file", file(sentName));
        assertThat(sent.resolve("out").resolve(sentName)).hasContent("<r>" + sentName + "</r>");
        assertThat(tpkgOut(sentId)).containsEntry("state_id", 2);
        // add-and-send: the file from a path on this machine
        Path onDisk = Files.writeString(dir.resolve("pa" + UUID.randomUUID() + ".zip"), "<p/>");
        // add-and-send reads the file from the given path, and the file keeps its own name in the
        // out folder.
        Map<?, ?> added = rest.postForObject("/tpkgout-api/add-and-send?filePath=" + onDisk, json(dto("x", 2, 3, 1, "\"stateId\":1")), Map.class);
        assertThat(added.get("resultCode")).as(String.valueOf(added)).isEqualTo(0);
        assertThat(sent.resolve("out").resolve(onDisk.getFileName())).hasContent("<p/>");

        // two packages of one form, date and time of creation are kept apart; the sent one is not deleted
        String at = "\"dateCreate\":\"2026-12-16T10:00:00\",\"dispatch";
        Integer first = posted("/tpkgout-api/create", dto("d1.zip", 2, 3, 1, "\"stateId\":1").replace("\"dispatch", at), "innerFiles", file("rep.xml"));
        Integer second = posted("/tpkgout-api/create", dto("d2.zip", 2, 3, 1, "\"stateId\":1").replace("\"dispatch", at), "innerFiles", file("rep.xml"));
        // Deleting the unsent first package and the sent one must answer resultCode 2, and only
        // the first disappears.
        Map<?, ?> deleted = rest.exchange("/tpkgout-api?ids=" + first + "," + sentId, HttpMethod.DELETE, null, Map.class).getBody();
        assertThat(deleted.get("resultCode")).as(String.valueOf(deleted)).isEqualTo(2);
        assertThat(jdbc.queryForList("select id from uncl_core.tpkg_out where id in (?, ?)", Integer.class, first, sentId)).containsExactly(sentId);
        Map<?, ?> kept = rest.getForObject("/tpkgout-api/" + second, Map.class);
        // The second package's file stays on disk, though it shares form, date and time with the
        // deleted first.
        assertThat(Path.of(storage(), (String) kept.get("dirName"), "d2.zip")).exists();
    }

    @Test
    void createSendAndPack() throws Exception {
        Path sent = sentCatalog();
        String name = "cs" + UUID.randomUUID() + ".zip";
        Integer id = posted("/tpkgout-api/create-send", dto(name, 2, 3, 1, "\"stateId\":1"), "innerFiles", file("rep.xml"));
        assertThat(sent.resolve("out").resolve(name)).exists();
        assertThat(tpkgOut(id)).containsEntry("state_id", 2);
        // a package that can't be sent is deleted
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        String unsent = "cu" + UUID.randomUUID() + ".zip";
        // The package's route "out" becomes "../x", so the send fails and the created package must
        // be removed.
        parts.add("tpkgOutApiDto", json(dto(unsent, 2, 3, 1, "\"stateId\":1").replace("\"out\"", "\"../x\"")));
        parts.add("innerFiles", file("rep.xml"));
        assertThat(post("/tpkgout-api/create-send", parts).get("resultCode")).isEqualTo(1);
        assertThat(jdbc.queryForObject("select count(*) from uncl_core.tpkg_out where file_name = ?", Integer.class, unsent)).isZero();

        // an LK FOIV package being formed is packed, with the dispatch method given
        Integer lkFoiv = create("lf" + UUID.randomUUID() + ".zip", 2, 4, 0);
        // The dispatchMethod parameter is stored on packing: the package must now be formed with
        // method 1.
        Map<String, Object> packed = post("/tpkgout-api/pack?tpkgOutId=" + lkFoiv + "&dispatchMethod=1", null);
        assertThat(packed.get("resultCode")).as(String.valueOf(packed)).isEqualTo(0);
        assertThat(tpkgOut(lkFoiv)).containsEntry("state_id", 1).containsEntry("dispatch_method_id", 1);
        // formed: packing it again is refused and leaves it formed
        assertThat(post("/tpkgout-api/pack?tpkgOutId=" + lkFoiv, null).get("resultCode")).isEqualTo(1);
        assertThat(tpkgOut(lkFoiv)).containsEntry("state_id", 1);
    }

    @Test
    void encryptTaLkThroughCryptcp() throws Exception {
        // only a TA LK is encrypted here
        assertThat(put("/tpkgout-api/encrypt?taId=" + create("en" + UUID.randomUUID() + ".zip", 2)).get("resultCode")).isEqualTo(1);
        Path cert = dir.resolve("bank.crt");
        // openssl makes a self-signed certificate for CN=bank; it must exit with zero.
        assertThat(new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=bank", "-days", "2",
                "-keyout", dir.resolve("bank.key").toString(), "-out", cert.toString()).start().waitFor()).isZero();
        // The certificate store folder comes from CRYPTCP_STORE or the default path. The copy put
        // there is deleted in finally.
        Path store = Path.of(System.getenv().getOrDefault("CRYPTCP_STORE", "/var/opt/cryptcp-stub/store"));
        Path inStore = Files.copy(cert, Files.createDirectories(store).resolve("tpkg-" + UUID.randomUUID() + ".crt"));
        try {
            // The cabinet settings name the tool path and the certificate file used for
            // encrypting.
            post("/app-settings/cabinet", Map.of("url", "localhost", "login", "delta", "password", "delta",
                    "cryptcp", "/usr/local/bin/cryptcp", "cryptoproCbrCert", cert.toString()));
            String name = "ta" + UUID.randomUUID() + ".zip";
            // 2: TA LK, 6: to be encrypted
            Integer id = create(name, 3, 2, 6, "\"stateId\":1");
            Map<String, Object> result = put("/tpkgout-api/encrypt?taId=" + id);
            assertThat(result.get("resultCode")).as(String.valueOf(result)).isEqualTo(0);
            Map<String, Object> row = jdbc.queryForMap("select state_id, file_name, dir_name from uncl_core.tpkg_out where id = ?", id);
            // Encrypting leaves the package formed and renames its file with ".enc".
            assertThat(row).containsEntry("state_id", 1).containsEntry("file_name", name + ".enc");
            byte[] encrypted = Files.readAllBytes(Path.of(storage(), (String) row.get("dir_name"), name + ".enc"));
            // 0x30 is the DER tag of an ASN.1 SEQUENCE, the first byte of a CMS message.
            assertThat(encrypted[0]).isEqualTo((byte) 0x30);
            assertThat(new String(encrypted, StandardCharsets.ISO_8859_1)).doesNotContain("rep.xml");
        } finally {
            Files.delete(inStore);
        }
    }

    private Long user(String uid) {
        // Inserts a user whose sid and userid are both uid and returns the new row's id.
        return jdbc.queryForObject("insert into uncl_core.users (active, sid, userid) values (1, ?, ?) returning id", Long.class, uid, uid);
    }

    private List<Long> access(Integer id) {
        return jdbc.queryForList("select usr_id from uncl_core.tpkg_out_access where tpkg_out_id = ?", Long.class, id);
    }

    @Test
    void userAccessInTheUiThenDelegatedAndRevokedByPrefix() {
        String prefix = "dg" + UUID.randomUUID(), a = "a" + UUID.randomUUID(), b = "b" + UUID.randomUUID();
        Long userA = user(a), userB = user(b);
        Integer id = create(prefix + ".zip", 2);
        List<Object> users = rest.getForObject("/transport-package-out/user-access-to-tpkgout?tpkgOutId=" + id, List.class);
        // The list holds every user, each with an access flag; the new user starts without access.
        assertThat(users).contains(Map.of("userId", userA.intValue(), "userName", a, "access", false));
        Map<String, Object> given = post("/transport-package-out/user-access-to-tpkgout?tpkgOutId=" + id,
                List.of(Map.of("userId", userA, "userName", a, "access", true)));
        assertThat(given.get("resultCode")).as(String.valueOf(given)).isEqualTo(0);
        assertThat(access(id)).containsExactly(userA);

        // Delegation and revocation pick packages by name prefix and task, and users by login.
        String byPrefix = "?usersAccess=" + b + "&prefix=" + prefix + "&tpkgTaskId=1";
        assertThat(put("/tpkgout-api/delegate" + byPrefix).get("resultCode")).isEqualTo(0);
        assertThat(access(id)).containsExactlyInAnyOrder(userA, userB);
        assertThat(put("/tpkgout-api/revoke" + byPrefix).get("resultCode")).isEqualTo(0);
        assertThat(access(id)).containsExactly(userA);
        // nothing left to revoke; no package with the prefix
        assertThat(put("/tpkgout-api/revoke" + byPrefix).get("resultCode")).isEqualTo(2);
        assertThat(put("/tpkgout-api/delegate" + byPrefix.replace(prefix, "none" + prefix)).get("resultCode")).isEqualTo(2);
    }

    @Test
    void uiListFilterFilesAndSigners() {
        String name = "ui" + UUID.randomUUID() + ".zip";
        Integer id = create(name, 2);
        // An unsigned signer row, so the signers endpoint has a name to show.
        jdbc.update("insert into uncl_core.tpkg_out_sign (fio, is_signed, tpkg_out_id, sign_type_role_id) values ('Signer One', 0, ?, 1)", id);
        // The state letters are used as they stand: "f" must list the package, and "c" must count
        // none of it.
        Map<?, ?> list = rest.getForObject("/transport-package-out/transport-packages?name=" + name + "&states=f&pageIndex=1&pageSize=5", Map.class);
        assertThat(String.valueOf(list.get("data"))).as(String.valueOf(list)).contains(name);
        assertThat(rest.getForObject("/transport-package-out/transport-packages/count?name=" + name + "&states=c", Map.class).get("data"))
                .isEqualTo(0);
        // the React grid, filtered by a text entry, with its total
        Map<?, ?> grid = rest.exchange("/transport-package-out/tpkg-out?skip=0&take=10", HttpMethod.PUT,
                json("{\"filters\":{\"entrys\":{\"fileName\":\"" + name + "\"}}}"), Map.class).getBody();
        assertThat(grid.get("totalCount")).as(String.valueOf(grid)).isEqualTo(1);
        assertThat(String.valueOf(grid.get("data"))).contains(name);
        assertThat(String.valueOf(rest.getForObject("/transport-package-out/filters", Map.class).get("data"))).contains("Сформирован");

        assertThat(String.valueOf(rest.getForObject("/transport-package-out/" + id, Map.class).get("data"))).contains(name);
        // An unknown id is answered with resultCode 1 rather than an HTTP error.
        assertThat(rest.getForObject("/transport-package-out/-1", Map.class).get("resultCode")).isEqualTo(1);
        assertThat(String.valueOf(rest.getForObject("/transport-package-out/transport-package-files/" + id, Map.class).get("data")))
                .contains("rep.xml");
        assertThat(rest.getForObject("/transport-package-out/transport-package-files/" + id + "/count", Map.class).get("data")).isEqualTo(1);
        assertThat(String.valueOf(rest.getForObject("/transport-package-out/signers/" + id, Map.class).get("data"))).contains("Signer One");
    }

    @Test
    void checkParametersLooksForTheSignaturaLibrary() {
        Map<?, ?> result = rest.getForObject("/transport-package-out/check-parameters?packageTypeId=1&ids=-1", Map.class);
        assertThat(((Map<?, ?>) result.get("data")).get("tomeSize")).as(String.valueOf(result)).isEqualTo("20");
        // The newest journal message of either kind, whichever outcome this call logged.
        String journal = jdbc.queryForObject("select msg from uncl_core.log_action_ext where msg like '%Java API%' "
                + "or msg like '%транспортный конверт успешно получен%' order by id desc limit 1", String.class);
        // The expected message depends on whether the native library file exists on this machine.
        assertThat(journal).contains(Files.exists(Path.of("/opt/Validata/VDCSP/lib/amd64/libspki1jni.so"))
                ? "успешно получен" : "Отсутствует Java API");
    }

    @Test
    void sendingViaDiskFailsWhenThePackageIsNotCopied() throws Exception {
        String name = "dk" + UUID.randomUUID() + ".zip";
        Integer id = create(name, 1);
        // the disk holds a folder of the package's name with a file in it: the copy fails
        Path disk = Files.createDirectories(dir.resolve("busy").resolve(name).resolve("x")).getParent().getParent();
        assertThat(post("/transport-package-out/sending-via-disk?ids=" + id + "&path=" + disk, null).get("resultCode")).isEqualTo(1);
        // The failed send must not set state 2.
        assertThat(tpkgOut(id).get("state_id")).isNotEqualTo(2);
    }

    @Test
    void sentViaDiskAndDownloaded() throws Exception {
        Path disk = Files.createDirectories(dir.resolve("disk"));
        String name = "dk" + UUID.randomUUID() + ".zip", other = "dk" + UUID.randomUUID() + ".zip";
        Integer id = create(name, 1), otherId = create(other, 1);
        // A folder that doesn't exist is refused.
        assertThat(post("/transport-package-out/sending-via-disk?ids=" + id + "&path=" + disk.resolve("none"), null).get("resultCode"))
                .isEqualTo(1);
        assertThat(post("/transport-package-out/sending-via-disk?ids=" + id + "&path=" + disk, null).get("resultCode")).isEqualTo(0);
        assertThat(tpkgOut(id)).containsEntry("state_id", 2).containsEntry("dispatch_method_id", 2);
        // one package as it is, several in a zip
        byte[] one = rest.getForObject("/transport-package-out/download-packages?ids=" + id, byte[].class);
        // One package is downloaded as its own bytes, equal to the copy on the disk.
        assertThat(one).isEqualTo(Files.readAllBytes(disk.resolve(name)));
        byte[] both = rest.getForObject("/tpkgout-api/download-packages?ids=" + id + "," + otherId, byte[].class);
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(both))) {
            // Collects the entry names until getNextEntry returns null.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
        }
        assertThat(names).containsExactlyInAnyOrder(name, other);
    }
}
