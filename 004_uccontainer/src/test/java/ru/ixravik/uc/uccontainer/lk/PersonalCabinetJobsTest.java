/*
 * Spring Boot integration tests that drive the shell's personal-cabinet (LK) HTTP endpoints
 * against a portal application started inside the same JVM, and check both the HTTP results and
 * the rows written to the uncl_core schema. A static block starts the portal once for the class
 * and copies its certificate into cryptcp's store as the bank certificate; stopPortal undoes both.
 * Each test starts from cabinet settings and a route row reset by pointShellAtPortal. Helpers
 * create packages, sign them outside the shell with throwaway RSA keys and edit the profile, and
 * most tests follow a package's state_id through its stages.
 */
package ru.ixravik.uc.uccontainer.lk;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.CommonPropertiesService;
import ru.ixravik.uc.uccontainer.service.PersonalCabinetNotificationServiceImpl;
import ru.ixravik.uc.uccontainer.service.receipt.ReceiptsTALKServiceImpl;

/**
 * LK jobs through the shell's endpoints against the portal stand-in, started in this JVM on 443
 * (the shell always calls https://<cabinet.host>:443) with its certificate in the JVM trust store.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PersonalCabinetJobsTest {

    /**
     * Temporary directory handed to the portal at startup. Its portal.crt is read by the static
     * block and by every cabinet-settings post as the cryptoproCbrCert path, and its name serves
     * as a unique file-name prefix inside cryptcp's store.
     */
    static final Path DIR;
    /**
     * Started in the static block, before the test's Spring context exists, so the portal is
     * listening when the shell first calls it; closed only in stopPortal.
     */
    static final ConfigurableApplicationContext PORTAL;
    /** The bank's certificate, installed in cryptcp's store for encrypting the TA LK to it. */
    static final Path BANK_CERT;

    static {
        // This runs in a static initializer rather than @BeforeAll, so the portal and the
        // certificate are in place before the Spring Boot context starts and before any @Autowired
        // field is used. Any failure is rethrown unchecked, class initialization then fails, and
        // every test in the class errors.
        try {
            DIR = Files.createTempDirectory("lk-portal");
            PORTAL = PortalInShellJvm.start(DIR);
            // The store directory comes from the CRYPTCP_STORE environment variable when it is
            // set, with a fixed default otherwise; createDirectories creates it if it is absent.
            Path store = Path.of(System.getenv().getOrDefault("CRYPTCP_STORE", "/var/opt/cryptcp-stub/store"));
            // The copy is named after the unique temp directory, so earlier runs in the shared
            // store don't collide, and Files.copy throws if that name already exists. The target
            // path is kept so that stopPortal deletes exactly this file.
            BANK_CERT = Files.copy(DIR.resolve("portal.crt"), Files.createDirectories(store).resolve(DIR.getFileName() + ".crt"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * rest targets the shell on its random port, and jdbc reads and seeds uncl_core tables
     * directly. The two task beans below are called by hand instead of waiting for their
     * schedules.
     */
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    AppSettingsService appSettingsService;
    @Autowired
    CommonPropertiesService commonProperties;
    @Autowired
    ReceiptsTALKServiceImpl receiptsTask;
    @Autowired
    PersonalCabinetNotificationServiceImpl notificationsTask;

    /**
     * Static, so it runs once after all tests. It closes the portal first and then removes the
     * copied bank certificate from cryptcp's store.
     */
    @AfterAll
    static void stopPortal() throws Exception {
        PORTAL.close();
        Files.delete(BANK_CERT);
    }

    @BeforeEach
    void pointShellAtPortal() {
        // Reposting the settings before each test restores the "delta" password, because
        // notificationsRunWithRefusedLoginIsNotRecordedAsNoNewNotifications saves a wrong one. The
        // url "localhost" and the certificate in DIR point the shell at the in-JVM portal.
        Result saved = rest.postForObject("/app-settings/cabinet", Map.of("url", "localhost", "login", "delta",
                "password", "delta", "cryptcp", "/usr/local/bin/cryptcp",
                "cryptoproCbrCert", DIR.resolve("portal.crt").toString()), Result.class);
        // Throughout these tests a result code of zero is treated as success; the other codes are
        // asserted only as the values each test expects.
        assertThat(saved.getResultCode()).isZero();
        // receipts are fetched for the routes known to the shell
        jdbc.update("insert into uncl_core.pc_routes (name, route_out) select 'Задача 2-1', 'Zadacha_2-1'"
                + " where not exists (select 1 from uncl_core.pc_routes where route_out = 'Zadacha_2-1')");
    }

    /**
     * Each call builds a minimal OES document with a fresh UUID as its unique id, so repeated
     * packings in one database never repeat an id. All other attributes are fixed.
     */
    private static String oes() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ОЭС КодФормы=\"0409101\" ОКУД=\"0409101\" УникИдОЭС=\""
                + UUID.randomUUID() + "\" ВидОтчета=\"1\" ОтчДата=\"2026-12-01\" ДатаВремяФормирования=\"2026-12-16T10:00:00\">"
                + "<Составитель ВидОрг=\"1\" КодОрг=\"1234\" БИК=\"044525000\"/></ОЭС>";
    }

    /**
     * Returns a resource whose getFilename yields the given name. Spring's multipart writer sends
     * a part as a file only when the resource has a file name, and a plain ByteArrayResource
     * reports none.
     */
    private static ByteArrayResource named(byte[] content, String name) {
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    /** Builds a TA LK from a report on disk; it waits for its signer (role 1). Returns its id. */
    private int createTaLk() {
        // The package is created from disk with role 1 as its only signer role and no sign option.
        // The shell is therefore expected to stop before signing, with result code 3 and state_id
        // 5.
        Result created = postOes();
        assertThat(created.getResultCode()).as(created.getMessage()).isEqualTo(3);
        // The newest tpkg_out row is taken to be the one just created, which holds only while
        // nothing else creates packages in the same database at the same time.
        int id = jdbc.queryForObject("select max(id) from uncl_core.tpkg_out", Integer.class);
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(5);
        // The signs listing is read as raw JSON text, and "isSigned":0 is matched as a substring,
        // so the check depends on the exact spacing of the JSON.
        assertThat(rest.getForObject("/personal-cabinet/" + id + "/signs", String.class)).contains("\"isSigned\":0");
        return id;
    }

    /**
     * Posts one OES file as a multipart form to the disk-packing endpoint. The caller checks the
     * result code, because it is 3 when role 1 has no server-side certificate and 0 when the
     * profile supplies one.
     */
    private Result postOes() {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // UTF-8 is given explicitly because the report has Cyrillic element and attribute names
        // and declares UTF-8 in its prolog.
        form.add("files", named(oes().getBytes(java.nio.charset.StandardCharsets.UTF_8), "oes.xml"));
        form.add("attorneys", "false");
        form.add("packageOptionId", "1");
        form.add("useSignOption", "false");
        form.add("signTypeRoles", "1");
        return rest.postForObject("/personal-cabinet/v3/create-ta-lk-from-disk", form, Result.class);
    }

    @Test
    void createdTaLkIsSentListedAndGetsReceipts() throws Exception {
        // Takes a package through every stage: created awaiting signature, signed with Base64
        // text, encrypted by additional packaging, sent on the route, queried on the portal, and
        // finally updated by the two scheduled tasks.
        int id = createTaLk();
        // The detached CMS signature is sent as a Base64 string in the request body; role 1 is
        // fixed in the URL and {id} fills tpkgId.
        Result signed = rest.postForObject("/personal-cabinet/v3/upload-sign-as-string?tpkgId={id}&roleId=1",
                java.util.Base64.getEncoder().encodeToString(signElsewhere(id)), Result.class, id);
        assertThat(signed.getResultCode()).as(signed.getMessage()).isZero();
        // additional packaging encrypts the signed TA LK: it is "formed"
        Result packed = rest.postForObject("/personal-cabinet/v3/additional-packaging-ta-lk?ids={id}", null, Result.class, id);
        assertThat(packed.getResultCode()).as(packed.getMessage()).isZero();
        // After packaging the test expects state_id 1, which the comment above calls "formed".
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(1);

        // The route Zadacha_2-1 is the one pointShellAtPortal seeds. Without routeOut the shell
        // refuses to send, as sendRefusesUnsignedTaLkAndMissingRoute shows.
        Result sent = rest.postForObject("/personal-cabinet/ui/send?taIds={id}&subject=Отчет&routeOut=Zadacha_2-1",
                null, Result.class, id);
        assertThat(sent.getResultCode()).as(sent.getMessage()).isZero();
        // After sending, state_id must be 2, and guid_tpkg holds the message id that the following
        // portal queries use.
        Map<String, Object> row = jdbc.queryForMap("select state_id, guid_tpkg from uncl_core.tpkg_out where id = ?", id);
        assertThat(row.get("state_id")).isEqualTo(2);
        String msgId = (String) row.get("guid_tpkg");

        // Each query goes to the shell, which asks the portal. The checks match text in the
        // toString of the Result data, so they confirm only that the id and the registered status
        // are present.
        Result message = rest.getForObject("/personal-cabinet/message?msgId={m}", Result.class, msgId);
        assertThat(message.getResultCode()).as(message.getMessage()).isZero();
        assertThat(message.getData().toString()).contains(msgId, "\"Status\":\"registered\"");
        Result messages = rest.getForObject("/personal-cabinet/messages?task=Zadacha_2-1", Result.class);
        assertThat(messages.getResultCode()).as(messages.getMessage()).isZero();
        assertThat(messages.getData().toString()).contains(msgId);
        Result receipts = rest.getForObject("/personal-cabinet/receipts?msgId={m}", Result.class, msgId);
        assertThat(receipts.getResultCode()).as(receipts.getMessage()).isZero();
        assertThat(receipts.getData().toString()).contains("registered");

        // the scheduled tasks: LK receipts by the system settings (in a daemon thread) and the LK notifications
        commonProperties.setProperty("cabinet.receipt.time", "10");
        // The receipt time is set only while the task starts and cleared right after. The comment
        // above says the work runs in a daemon thread, so the result is polled below rather than
        // read at once.
        receiptsTask.receiveSystemTask();
        commonProperties.setProperty("cabinet.receipt.time", "");
        // Polls every 500 ms for at most 60 tries, about 30 seconds, until state_id reaches 11. If
        // it never does, the assertion below fails on the last value read.
        for (int i = 0; i < 60 && jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id) != 11; i++) {
            Thread.sleep(500);
        }
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(11);
        // This task runs synchronously. Its success is judged by an SHL_TECH_NOTIF_EVENT_FEED
        // journal entry whose message contains the sent message id.
        notificationsTask.receiveTask();
        assertThat(jdbc.queryForObject("select count(*) from uncl_core.log_action_ext where action_id = 'SHL_TECH_NOTIF_EVENT_FEED'"
                + " and msg like ?", Integer.class, "%" + msgId + "%")).isPositive();
    }

    @Test
    void notificationsRunWithRefusedLoginIsNotRecordedAsNoNewNotifications() {
        // Saves a wrong password so that the portal refuses the login; pointShellAtPortal restores
        // the correct one before the next test.
        Result saved = rest.postForObject("/app-settings/cabinet", Map.of("url", "localhost", "login", "delta",
                "password", "wrong", "cryptcp", "/usr/local/bin/cryptcp",
                "cryptoproCbrCert", DIR.resolve("portal.crt").toString()), Result.class);
        assertThat(saved.getResultCode()).isZero();
        // Journal entries with ids above this mark belong to this test. coalesce gives 0 on an
        // empty table, so the id > ? filter still works.
        long before = jdbc.queryForObject("select coalesce(max(id), 0) from uncl_core.log_action_ext", Long.class);
        // the first run is refused with 401; the second, with the same login and password, sends nothing
        notificationsTask.receiveTask();
        notificationsTask.receiveTask();
        // Matches SHL_REQ_TECH_NOTIF entries by message through LIKE. The error pattern ends in %
        // to allow detail after the prefix, while the second pattern must match the whole message.
        String entries = "select count(*) from uncl_core.log_action_ext where id > ? and action_id = 'SHL_REQ_TECH_NOTIF' and msg like ?";
        // Across the two runs there must be exactly one authorization error and no "no new
        // notifications" entry. A refused login therefore must not be logged as an empty feed,
        // and, as the comment above says, the second run sends nothing.
        assertThat(jdbc.queryForObject(entries, Integer.class, before, "Ошибка авторизации в ЛК%")).isOne();
        assertThat(jdbc.queryForObject(entries, Integer.class, before, "Новых оповещений нет")).isZero();
    }

    @Test
    void messageReceiversKeepLongNumbersAndLeadingZeros() throws Exception {
        // Calls the LK client class directly, outside the HTTP layer, and checks only that the
        // message of its Result shows the receiver fields as quoted JSON strings.
        ru.ixravik.uc.uccontainer.service.lk.LkReceiver receiver = new ru.ixravik.uc.uccontainer.service.lk.LkReceiver();
        // 770123456789 and 1027700132195 are both above the int limit of 2147483647, and the Bik
        // starts with 0. Each value must come out as the same quoted string, with no numeric
        // conversion that would overflow or drop the leading zero.
        receiver.Inn = "770123456789";
        receiver.Ogrn = "1027700132195";
        receiver.Bik = "044525225";
        Result created = new ru.ixravik.uc.uccontainer.service.lk.Engine("https://localhost/back/rapi2/v2/", "delta", "delta")
                .createMessage("Zadacha_2-1", null, null, "Отчет", null, null, List.of(receiver));
        assertThat(created.getMessage()).contains("\"Inn\":\"770123456789\"", "\"Ogrn\":\"1027700132195\"", "\"Bik\":\"044525225\"");
    }

    /** A personal certificate (CN and SURNAME) of these keys. */
    private static X509Certificate personalCert(KeyPair keys, String surname) throws Exception {
        // Subject and issuer are the same name, so the certificate is self-signed with its own
        // key. The surname goes into both CN and SURNAME so that the signs listing can later be
        // searched for it.
        X500Name name = new X500Name("CN=" + surname + " Иван Иванович, SURNAME=" + surname);
        // Serial 1, valid from now until now plus 86,400,000 ms (one day), and signed with
        // SHA256withRSA by the pair's private key.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /**
     * Returns a fresh 2048-bit RSA pair on each call, so no key is shared between certificates or
     * tests.
     */
    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * The package file sits under the shell's storage path, in the dir_name subdirectory under
     * file_name, both read from tpkg_out. Tests therefore hash, sign and open the same bytes that
     * the shell stores.
     */
    private Path taFile(int id) {
        Map<String, Object> row = jdbc.queryForMap("select dir_name, file_name from uncl_core.tpkg_out where id = ?", id);
        return appSettingsService.getStoragePath().resolve((String) row.get("dir_name")).resolve((String) row.get("file_name"));
    }

    /** A detached CMS signature of the TA LK by a personal certificate, made elsewhere. */
    private byte[] signElsewhere(int id) throws Exception {
        // Signs the bytes stored for the package at this moment, so the signature covers the file
        // only as long as the shell does not rewrite it before the upload.
        Path ta = taFile(id);
        KeyPair keys = keys();
        X509Certificate cert = personalCert(keys, "Иванов");
        // One signer using SHA256withRSA, with digests from the default JCA provider. The signer
        // certificate is embedded in the CMS structure, and the tests later expect its surname in
        // the signs listing.
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
        cms.addCertificate(new JcaX509CertificateHolder(cert));
        // Passing false leaves the content out, so the signature is detached: the package bytes
        // are digested but not embedded.
        return cms.generate(new CMSProcessableByteArray(Files.readAllBytes(ta)), false).getEncoded();
    }

    @Test
    void emptyArchiveUploadedToSignIsRefused() {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // a zip without entries: only its end-of-central-directory record
        form.add("multipartFile", new ByteArrayResource(new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}) {
            @Override
            public String getFilename() {
                return "empty.zip";
            }
        });
        // postForEntity is used so that the HTTP status can be checked as well as the body.
        ResponseEntity<Result> imported = rest.postForEntity("/personal-cabinet/v3/upload-to-sign", form, Result.class);
        assertThat(imported.getStatusCodeValue()).isEqualTo(200);
        assertThat(imported.getBody().getResultCode()).isEqualTo(1);
    }

    @Test
    void signatureMadeElsewhereCompletesTheRoleAndTaLkIsEncryptedAndSent() throws Exception {
        // Models signing on another machine: the package is exported as a zip and imported back
        // unchanged, then a detached signature is uploaded as a file. Encryption and sending are
        // then forced, and receipts are received twice.
        int id = createTaLk();
        // the TA LK goes to the other machine and comes back to this one
        byte[] exported = rest.getForObject("/personal-cabinet/v3/download-to-sign?tpkgId={id}", byte[].class, id);
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("multipartFile", new ByteArrayResource(exported) {
            @Override
            public String getFilename() {
                return "ta.zip";
            }
        });
        // The exported bytes come back under a .zip name, and importing the shell's own export
        // must give result code zero.
        Result imported = rest.postForObject("/personal-cabinet/v3/upload-to-sign", form, Result.class);
        assertThat(imported.getResultCode()).as(imported.getMessage()).isZero();

        form = new LinkedMultiValueMap<>();
        form.add("multipartFile", new ByteArrayResource(signElsewhere(id)) {
            @Override
            public String getFilename() {
                return "ta.sig";
            }
        });
        // The same kind of signature as the Base64 upload in
        // createdTaLkIsSentListedAndGetsReceipts, sent here as a multipart file for role 1.
        Result signed = rest.postForObject("/personal-cabinet/v3/upload-sign-as-file?tpkgId={id}&roleId=1", form, Result.class, id);
        assertThat(signed.getResultCode()).as(signed.getMessage()).isZero();
        // A signature loaded from outside is expected to show isSigned 2. In the
        // profile-certificate test, where the shell signs itself, it is 1, and here state_id is 6
        // before encryption.
        assertThat(rest.getForObject("/personal-cabinet/" + id + "/signs", String.class)).contains("\"isSigned\":2", "Иванов");
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(6);

        // PUT returns no body, so success is read from state_id, which must be 2 afterwards.
        rest.put("/personal-cabinet/ui/force-encrypt-and-send?taId={id}&subject=s&routeOut=Zadacha_2-1", null, id);
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(2);

        // the portal registers the message at once; receiving again stores none of its receipts twice
        Result received = rest.getForObject("/personal-cabinet/ui/receive", Result.class);
        assertThat(received.getResultCode()).as(received.getMessage()).isZero();
        rest.getForObject("/personal-cabinet/ui/receive", Result.class);
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(11);
        assertThat(jdbc.queryForList("select state from uncl_core.receipt where tpkg_out_id = ?", String.class, id))
                .containsExactlyInAnyOrder("delivered", "registered");
    }

    @Test
    void conveyorArchiveBuildsTaLk() throws Exception {
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        // Closing the ZipOutputStream in try-with-resources writes the central directory. The
        // bytes are read only after that point, or the archive would be incomplete.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("xbrl_report.xml"));
            out.write("<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\"/>".getBytes());
        }
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("files", new ByteArrayResource(zip.toByteArray()) {
            @Override
            public String getFilename() {
                // The file name carries the fields the shell parses;
                // conveyorArchiveEntryPointLeavesOutTheOkud traces the same pattern into a subject
                // and a directory.
                return "arch_1027700000001_ep_nso_0420002_20261201.zip";
            }
        });
        form.add("attorneys", "false");
        form.add("packageOptionId", "1");
        form.add("useSignOption", "false");
        form.add("signTypeRoles", "1");
        // tpkgOutTypeId 5 is sent only with conveyor archives. The package must keep type_id 5 and
        // still wait for its signer in state 5.
        form.add("tpkgOutTypeId", "5");
        Result created = rest.postForObject("/personal-cabinet/v3/create-ta-lk-from-disk", form, Result.class);
        assertThat(created.getResultCode()).as(created.getMessage()).isEqualTo(3);
        assertThat(jdbc.queryForMap("select type_id, state_id from uncl_core.tpkg_out where id = (select max(id) from uncl_core.tpkg_out)"))
                .containsEntry("type_id", 5).containsEntry("state_id", 5);
    }

    @Test
    void diskPackingWithoutReportClosesItsJournalAction() {
        // The journal high-water mark, so that only entries written by this packing are counted.
        long before = jdbc.queryForObject("select coalesce(max(id), 0) from uncl_core.log_action_ext", Long.class);
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A text file that is not a report. Packing must fail with result code 1 and still close
        // its SHL_PACK_TA_DISK action, seen as exactly one such entry with tsend set.
        form.add("files", named("не отчет".getBytes(java.nio.charset.StandardCharsets.UTF_8), "note.txt"));
        form.add("attorneys", "false");
        form.add("packageOptionId", "1");
        form.add("useSignOption", "false");
        form.add("signTypeRoles", "1");
        Result created = rest.postForObject("/personal-cabinet/v3/create-ta-lk-from-disk", form, Result.class);
        assertThat(created.getResultCode()).as(created.getMessage()).isEqualTo(1);
        assertThat(jdbc.queryForObject("select count(*) from uncl_core.log_action_ext where id > ? and action_id = 'SHL_PACK_TA_DISK'"
                + " and tsend is not null", Integer.class, before)).isOne();
    }

    @Test
    void reportNameWithAmpersandIsEscapedInListXml() throws Exception {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The & in the name must be escaped when list.xml is written. Parsing the file back yields
        // the FileName attribute R&D only if the escaping was right, and the .xml extension must
        // be dropped.
        form.add("files", named(oes().getBytes(java.nio.charset.StandardCharsets.UTF_8), "R&D.xml"));
        form.add("attorneys", "false");
        form.add("packageOptionId", "1");
        form.add("useSignOption", "false");
        form.add("signTypeRoles", "1");
        Result created = rest.postForObject("/personal-cabinet/v3/create-ta-lk-from-disk", form, Result.class);
        assertThat(created.getResultCode()).as(created.getMessage()).isEqualTo(3);
        int id = jdbc.queryForObject("select max(id) from uncl_core.tpkg_out", Integer.class);
        // Opens the stored package as a zip and parses its list.xml entry. The root's first child
        // is cast to Element, so a whitespace text node in that position would throw
        // ClassCastException.
        try (java.util.zip.ZipFile ta = new java.util.zip.ZipFile(taFile(id).toFile())) {
            org.w3c.dom.Element info = (org.w3c.dom.Element) javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(ta.getInputStream(ta.getEntry("list.xml"))).getDocumentElement().getFirstChild();
            assertThat(info.getAttribute("FileName")).isEqualTo("R&D");
        }
    }

    @Test
    void conveyorArchiveEntryPointLeavesOutTheOkud() throws Exception {
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("xbrl_report.xml"));
            out.write("<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\"/>".getBytes());
        }
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The same archive as in conveyorArchiveBuildsTaLk, but with ep_okud in the name. The
        // result code is not checked here, only the newest row.
        form.add("files", named(zip.toByteArray(), "arch_1027700000001_ep_okud_0420002_20261201.zip"));
        form.add("attorneys", "false");
        form.add("packageOptionId", "1");
        form.add("useSignOption", "false");
        form.add("signTypeRoles", "1");
        form.add("tpkgOutTypeId", "5");
        rest.postForObject("/personal-cabinet/v3/create-ta-lk-from-disk", form, Result.class);
        // From this name the subject must mention only ep_okud and the date taken from the last
        // eight digits, leaving 0420002 out. The package directory must sit in
        // TA_LK_CONVEYOR/ep_okud, and only its parent is compared.
        assertThat(jdbc.queryForMap("select dir_name, msg_subject from uncl_core.tpkg_out where id = (select max(id) from uncl_core.tpkg_out)"))
                .containsEntry("msg_subject", "Документ ep_okud; отчётная дата 01.12.2026")
                .hasEntrySatisfying("dir_name", dir -> assertThat(Path.of((String) dir).getParent()).isEqualTo(Path.of("TA_LK_CONVEYOR", "ep_okud")));
    }

    @Test
    void conveyorReportFromTheRegistryIsPackedAsFromTheDatabase() throws Exception {
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The metadata travels as a JSON part with its own content type next to the file part. The
        // random suffix of eight hex characters in formCode keeps each added report distinct.
        form.add("report", new HttpEntity<>(Map.of("formCode", "F" + UUID.randomUUID().toString().substring(0, 8), "bic", "044525000",
                "dateReport", "2026-12-01", "dateCreate", "2026-12-16T10:00:00", "pluginId", "140114", "repName", "Отчет",
                "statusReportEnum", "FORMED"), json));
        form.add("file", named(zipOf("xbrl_report.xml", "<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\"/>"),
                "arch_1027700000001_ep_nso_0420002_20261201.zip"));
        // The registry returns the new report id. The report count is taken afterwards so that
        // packing can be shown to add no further report rows.
        Long reportId = rest.postForObject("/report-reestr-api/add", form, Long.class);
        long reports = jdbc.queryForObject("select count(*) from uncl_core.report", Long.class);

        Result created = rest.postForObject("/personal-cabinet/v3/create-ta-lk-from-db?ids={r}&packageOptionId=1&useSignOption=false"
                + "&signTypeRoles=1", null, Result.class, reportId);
        assertThat(created.getResultCode()).as(created.getMessage()).isEqualTo(3);
        assertThat(jdbc.queryForObject("select count(*) from uncl_core.report", Long.class)).isEqualTo(reports);
        // A package built from the registry must record src_id 1 and ui_shell 0, and every one of
        // its file rows must point back to this single report.
        assertThat(jdbc.queryForMap("select src_id, ui_shell from uncl_core.tpkg_out where id = (select tpkg_out_id from uncl_core.report"
                + " where id = ?)", reportId)).containsEntry("src_id", 1).containsEntry("ui_shell", 0);
        assertThat(jdbc.queryForList("select f.report_id from uncl_core.tpkg_out_file f join uncl_core.report r on r.tpkg_out_id = f.tpkg_id"
                + " where r.id = ?", Long.class, reportId)).containsOnly(reportId);
    }

    @Test
    void signerRolesAreAddedAndRemoved() throws Exception {
        // Checks the hash endpoint, then adds role 2 and removes it again, leaving only the role 1
        // signer from creation.
        int id = createTaLk();
        // the hash for signing by a crypto plug-in (cryptcp -hash)
        assertThat(rest.getForObject("/personal-cabinet/v3/{id}/hash?alg=2.16.840.1.101.3.4.2.1", String.class, id))
                .isEqualTo(org.apache.commons.codec.digest.DigestUtils.sha256Hex(Files.readAllBytes(taFile(id))));
        // After role 2 is added, the JSON of roles that can still be added must no longer contain
        // a name ending exactly in Главный бухгалтер, while another role remains available. The
        // trailing quote keeps longer names from matching.
        rest.put("/personal-cabinet/{id}/sign-role?roleId=2", null, id);
        assertThat(rest.getForObject("/personal-cabinet/{id}/new-signers-roles", String.class, id))
                .doesNotContain("Главный бухгалтер\"").contains("Руководитель службы внутреннего контроля");
        // The new sign row is found by package and sign_type_role_id 2, then deleted through the
        // API. Afterwards exactly one sign row must remain.
        Long signId = jdbc.queryForObject("select id from uncl_core.tpkg_out_sign where tpkg_out_id = ? and sign_type_role_id = 2",
                Long.class, id);
        rest.delete("/personal-cabinet/{id}/signs?signsIds={s}", id, signId);
        assertThat(jdbc.queryForObject("select count(*) from uncl_core.tpkg_out_sign where tpkg_out_id = ?", Integer.class, id)).isEqualTo(1);
    }

    @Test
    void sendRefusesUnsignedTaLkAndMissingRoute() {
        // The first send is refused because the package still awaits its signer. The second is
        // refused because no routeOut is passed.
        int id = createTaLk();
        Result unsigned = rest.postForObject("/personal-cabinet/ui/send?taIds={id}&subject=s", null, Result.class, id);
        assertThat(unsigned.getMessage()).startsWith("Требуется подписание");

        // Setting state_id 1 by SQL skips signing and packaging, so the missing route is the only
        // thing left to cause the refusal.
        jdbc.update("update uncl_core.tpkg_out set state_id = 1 where id = ?", id);
        Result noRoute = rest.postForObject("/personal-cabinet/ui/send?taIds={id}&subject=s", null, Result.class, id);
        assertThat(noRoute.getMessage()).contains("Не задан маршрут");
    }

    @Test
    void reportFromTheRegistryBuildsTaLk() {
        // Adds a plain OES file through the registry and packs it by report id. status_report must
        // become 10, and the package found through its file row must be in state 5.
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("report", new HttpEntity<>(Map.of("formCode", "F" + UUID.randomUUID().toString().substring(0, 8), "bic", "044525000",
                "dateReport", "2026-12-01", "dateCreate", "2026-12-16T10:00:00", "pluginId", "325476", "repName", "Отчет",
                "statusReportEnum", "FORMED"), json));
        form.add("file", named(oes().getBytes(java.nio.charset.StandardCharsets.UTF_8), "oes.xml"));
        Long reportId = rest.postForObject("/report-reestr-api/add", form, Long.class);

        Result created = rest.postForObject("/personal-cabinet/v3/create-ta-lk-from-db?ids={r}&packageOptionId=1&useSignOption=false"
                + "&signTypeRoles=1", null, Result.class, reportId);
        assertThat(created.getResultCode()).as(created.getMessage()).isEqualTo(3);
        assertThat(jdbc.queryForObject("select status_report from uncl_core.report where id = ?", Integer.class, reportId)).isEqualTo(10);
        assertThat(jdbc.queryForObject("select t.state_id from uncl_core.tpkg_out t join uncl_core.tpkg_out_file f on f.tpkg_id = t.id"
                + " where f.report_id = ?", Integer.class, reportId)).isEqualTo(5);
    }

    /**
     * Returns the id of a registry report with fixed metadata. The map is copied into a HashMap
     * because Map.of is immutable, and pcRoute is put only when it is given, so a null route
     * leaves the key out instead of sending null.
     */
    private Long addReport(byte[] file, String name, String pcRoute) {
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        Map<String, Object> report = new HashMap<>(Map.of("formCode", "F" + UUID.randomUUID().toString().substring(0, 8),
                "bic", "044525000", "dateReport", "2026-12-01", "dateCreate", "2026-12-16T10:00:00", "pluginId", "325476",
                "repName", "Отчет", "statusReportEnum", "FORMED"));
        if (pcRoute != null) {
            report.put("pcRoute", pcRoute);
        }
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("report", new HttpEntity<>(report, json));
        form.add("file", named(file, name));
        return rest.postForObject("/report-reestr-api/add", form, Long.class);
    }

    /**
     * Builds an in-memory archive with one entry whose content is encoded in UTF-8. The stream is
     * closed before toByteArray so the central directory is included.
     */
    private static byte[] zipOf(String entry, String content) throws Exception {
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry(entry));
            out.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return zip.toByteArray();
    }

    @Test
    void archivedRegistryReportsWithAndWithoutRouteArePackedIntoOneTaLk() throws Exception {
        // One report has a route and the other has none. Packing both ids in one call must place
        // them in a single tpkg_id.
        Long first = addReport(zipOf("oes1.xml", oes()), "r1.zip", "Zadacha_2-1");
        Long second = addReport(zipOf("oes2.xml", oes()), "r2.zip", null);

        // {a},{b} expands to a comma-separated ids list holding both report ids.
        Result created = rest.postForObject("/personal-cabinet/v3/create-ta-lk-from-db?ids={a},{b}&packageOptionId=1"
                + "&useSignOption=false&signTypeRoles=1", null, Result.class, first, second);
        assertThat(created.getResultCode()).as(created.getMessage()).isEqualTo(3);
        assertThat(jdbc.queryForList("select distinct tpkg_id from uncl_core.tpkg_out_file where report_id in (?, ?)",
                Integer.class, first, second)).hasSize(1);
    }

    /**
     * Reads the current profile from the "data" field of the /profile response. The cast is
     * unchecked because getForObject with Map.class yields a raw map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> profile() {
        return (Map<String, Object>) rest.getForObject("/profile", Map.class).get("data");
    }

    /**
     * Changes one key under services in place and PUTs the whole profile back as root. Callers
     * pass a freshly read profile, so the other settings are written back unchanged.
     */
    @SuppressWarnings("unchecked")
    private void saveServices(Map<String, Object> profile, String key, Object value) {
        ((Map<String, Object>) profile.get("services")).put(key, value);
        Result saved = rest.exchange("/profile?uid=root&sid=root", HttpMethod.PUT, new HttpEntity<>(profile), Result.class).getBody();
        assertThat(saved.getResultCode()).as(saved.getMessage()).isZero();
    }

    /**
     * Produces PEM text: the DER bytes in MIME Base64, wrapped at 64 characters with "\n", between
     * BEGIN and END lines of the given type.
     */
    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    @Test
    void profileCertificateSignsTaLkOnTheServerThroughCryptcp() throws Exception {
        // This package is created before any certificate is configured, so it stays unsigned.
        // Additional packaging later has to sign it with the profile certificate.
        int waiting = createTaLk();
        // the signer's certificate with its key in cryptcp's store; the certificate in the profile for role 1
        KeyPair keys = keys();
        X509Certificate cert = personalCert(keys, "Петров");
        // The certificate and its encoded private key are written together as PEM next to the bank
        // certificate in cryptcp's store. The file is named after DIR to keep it unique and is
        // deleted in finally.
        Path own = BANK_CERT.resolveSibling(DIR.getFileName() + "-own.pem");
        Files.writeString(own, pem("CERTIFICATE", cert.getEncoded()) + pem("PRIVATE KEY", keys.getPrivate().getEncoded()));
        Map<String, Object> profile = profile();
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", named(cert.getEncoded(), "own.cer"));
        // Uploads the DER certificate to the profile. The data returned is a file id, which the
        // cryptoproCertList entry then binds to role 1 in mode 2.
        Result draft = rest.exchange("/profile/cryptopro/cert?uid=root&sid=root&profile={p}", HttpMethod.PUT, new HttpEntity<>(form),
                Result.class, profile.get("profileName")).getBody();
        assertThat(draft.getResultCode()).as(draft.getMessage()).isZero();
        saveServices(profile, "cryptoproCertList", List.of(Map.of("mode", 2, "signTypeRoleId", 1, "certFileId", draft.getData())));
        try {
            // With a role 1 certificate in the profile, the same disk packing returns 0 and signs
            // on the server (isSigned 1, Петров). It also encrypts the package to state_id 1 in
            // the same call.
            Result created = postOes();
            assertThat(created.getResultCode()).as(created.getMessage()).isZero();
            int id = jdbc.queryForObject("select max(id) from uncl_core.tpkg_out", Integer.class);
            assertThat(rest.getForObject("/personal-cabinet/" + id + "/signs", String.class)).contains("\"isSigned\":1", "Петров"); // on the server
            // signed, then encrypted to the bank: formed
            assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(1);
            // additional packaging signs the TA LK made before by the same certificate
            Result packed = rest.postForObject("/personal-cabinet/v3/additional-packaging-ta-lk?ids={id}", null, Result.class, waiting);
            assertThat(packed.getResultCode()).as(packed.getMessage()).isZero();
            assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, waiting)).isEqualTo(1);
        } finally {
            // The list is cleared in finally on a freshly read profile, so later tests see no
            // server-side certificate and createTaLk still stops unsigned.
            saveServices(profile(), "cryptoproCertList", List.of());
            Files.delete(own);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void cabinetConnectionIsCheckedWithTheProfilePassword() {
        // Saves a cabinet service with login and password delta. The check endpoint then gets only
        // a login plus the profile name, so delta must succeed and bank must get result code 1.
        Map<String, Object> profile = profile();
        Map<String, Object> cabinet = new HashMap<>(Map.of("url", "localhost", "login", "delta", "password", "delta"));
        // Pattern matching binds old only when the stored cabinet entry is a Map. When it is not a
        // Map, or has no certificates, an empty map is saved so the saved service always carries a
        // certificates entry.
        cabinet.put("certificates", ((Map<String, Object>) profile.get("services")).get("cabinet") instanceof Map<?, ?> old
                && old.get("certificates") != null ? old.get("certificates") : Map.of());
        saveServices(profile, "cabinet", cabinet);
        String check = "/personal-cabinet/check-cabinet-connection?url=localhost&login={l}&uid=root&sid=root&profileName={p}";
        assertThat(rest.getForObject(check, Result.class, "delta", profile.get("profileName")).getResultCode()).isZero();
        Result refused = rest.getForObject(check, Result.class, "bank", profile.get("profileName"));
        assertThat(refused.getResultCode()).isEqualTo(1);
        assertThat(refused.getMessage()).startsWith("Ошибка при проверке соединения с ЛК");
    }

    @Test
    void lkEpvvConnectionSetIsListedAndItsScheduledTaskReceives() throws Exception {
        // The random name lets the set be found by name and deleted without touching any other
        // set.
        String name = "lk-" + UUID.randomUUID();
        Result saved = rest.postForObject("/app-settings/lk-epvv-connection-params", List.of(Map.of("name", name, "url", "localhost",
                "login", "delta", "password", "delta", "cryptcp", "/usr/local/bin/cryptcp", "receiveReceiptPeriod", "10")), Result.class);
        assertThat(saved.getResultCode()).as(saved.getMessage()).isZero();
        Long setId = jdbc.queryForObject("select id from uncl_core.lk_epvv_connection_params where name = ?", Long.class, name);
        try {
            assertThat(rest.getForObject("/lk-epvv-connection-api/lk-epvv-connection-params", String.class)).contains(name);
            long before = jdbc.queryForObject("select coalesce(max(id), 0) from uncl_core.log_action_ext", Long.class);
            // Runs the receipt task for connection sets. Completion is polled as an
            // SHL_RECEIVE_KVIT_LKEPVV entry with tsend set and state_id 3, for up to 60 × 500 ms.
            receiptsTask.receiveLkEpvvParamsTask();
            String state = "select count(*) from uncl_core.log_action_ext where id > ? and action_id = 'SHL_RECEIVE_KVIT_LKEPVV'"
                    + " and tsend is not null and state_id = 3";
            for (int i = 0; i < 60 && jdbc.queryForObject(state, Integer.class, before) == 0; i++) {
                Thread.sleep(500);
            }
            assertThat(jdbc.queryForObject(state, Integer.class, before)).isOne();
        } finally {
            // The set is deleted by id in finally, so it is removed even when an assertion fails
            // and later tests don't see it listed.
            rest.delete("/app-settings/lk-epvv-connection-params?ids={id}", setId);
        }
    }
}
