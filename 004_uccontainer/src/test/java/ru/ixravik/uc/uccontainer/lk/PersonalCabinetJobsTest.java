package ru.ixravik.uc.uccontainer.lk;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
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
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;

import ru.ixravik.uc.lkportal.LkPortalApplication;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;

/**
 * LK jobs through the shell's endpoints against the portal stand-in, started in this JVM on 443
 * (the shell always calls https://<cabinet.host>:443) with its certificate in the JVM trust store.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PersonalCabinetJobsTest {

    static final Path DIR;
    static final ConfigurableApplicationContext PORTAL;
    /** The bank's certificate, installed in cryptcp's store for encrypting the TA LK to it. */
    static final Path BANK_CERT;

    static {
        try {
            DIR = Files.createTempDirectory("lk-portal");
            // the shell's classpath and application.properties are seen by the portal too: no DB, no security
            PORTAL = LkPortalApplication.start("--lk-portal.dir=" + DIR, "--lk-portal.tasks=Zadacha_2-1", "--server.port=443",
                    "--spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration,"
                            + "org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration,"
                            + "org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration,"
                            + "org.springframework.boot.actuate.autoconfigure.security.servlet.ManagementWebSecurityAutoConfiguration");
            Path store = Path.of(System.getenv().getOrDefault("CRYPTCP_STORE", "/var/opt/cryptcp-stub/store"));
            BANK_CERT = Files.copy(DIR.resolve("portal.crt"), Files.createDirectories(store).resolve(DIR.getFileName() + ".crt"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("javax.net.ssl.trustStore", DIR.resolve("portal-trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    AppSettingsService appSettingsService;

    @AfterAll
    static void stopPortal() throws Exception {
        PORTAL.close();
        Files.delete(BANK_CERT);
    }

    @BeforeEach
    void pointShellAtPortal() {
        Result saved = rest.postForObject("/app-settings/cabinet", Map.of("url", "localhost", "login", "delta",
                "password", "delta", "cryptcp", "/usr/local/bin/cryptcp",
                "cryptoproCbrCert", DIR.resolve("portal.crt").toString()), Result.class);
        assertThat(saved.getResultCode()).isZero();
    }

    /** Builds a TA LK from a report on disk; it waits for its signer (role 1). Returns its id. */
    private int createTaLk() {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ОЭС КодФормы=\"0409101\" ОКУД=\"0409101\" УникИдОЭС=\""
                + UUID.randomUUID() + "\" ВидОтчета=\"1\" ОтчДата=\"2026-12-01\" ДатаВремяФормирования=\"2026-12-16T10:00:00\">"
                + "<Составитель ВидОрг=\"1\" КодОрг=\"1234\" БИК=\"044525000\"/></ОЭС>";
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("files", new ByteArrayResource(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "oes.xml";
            }
        });
        form.add("attorneys", "false");
        form.add("packageOptionId", "1");
        form.add("useSignOption", "false");
        form.add("signTypeRoles", "1");
        Result created = rest.postForObject("/personal-cabinet/v3/create-ta-lk-from-disk", form, Result.class);
        assertThat(created.getResultCode()).as(created.getMessage()).isEqualTo(3);
        int id = jdbc.queryForObject("select max(id) from uncl_core.tpkg_out", Integer.class);
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(5);
        assertThat(rest.getForObject("/personal-cabinet/" + id + "/signs", String.class)).contains("\"isSigned\":0");
        return id;
    }

    @Test
    void createdTaLkIsSentListedAndGetsReceipts() throws Exception {
        int id = createTaLk();
        Result signed = rest.postForObject("/personal-cabinet/v3/upload-sign-as-string?tpkgId={id}&roleId=1",
                java.util.Base64.getEncoder().encodeToString(signElsewhere(id)), Result.class, id);
        assertThat(signed.getResultCode()).as(signed.getMessage()).isZero();
        // additional packaging encrypts the signed TA LK: it is "formed"
        Result packed = rest.postForObject("/personal-cabinet/v3/additional-packaging-ta-lk?ids={id}", null, Result.class, id);
        assertThat(packed.getResultCode()).as(packed.getMessage()).isZero();
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(1);

        Result sent = rest.postForObject("/personal-cabinet/ui/send?taIds={id}&subject=Отчет&routeOut=Zadacha_2-1",
                null, Result.class, id);
        assertThat(sent.getResultCode()).as(sent.getMessage()).isZero();
        Map<String, Object> row = jdbc.queryForMap("select state_id, guid_tpkg from uncl_core.tpkg_out where id = ?", id);
        assertThat(row.get("state_id")).isEqualTo(2);
        String msgId = (String) row.get("guid_tpkg");

        Result message = rest.getForObject("/personal-cabinet/message?msgId={m}", Result.class, msgId);
        assertThat(message.getResultCode()).as(message.getMessage()).isZero();
        assertThat(message.getData().toString()).contains(msgId, "\"Status\":\"registered\"");
        Result messages = rest.getForObject("/personal-cabinet/messages?task=Zadacha_2-1", Result.class);
        assertThat(messages.getResultCode()).as(messages.getMessage()).isZero();
        assertThat(messages.getData().toString()).contains(msgId);
        Result receipts = rest.getForObject("/personal-cabinet/receipts?msgId={m}", Result.class, msgId);
        assertThat(receipts.getResultCode()).as(receipts.getMessage()).isZero();
        assertThat(receipts.getData().toString()).contains("registered");
    }

    /** A detached CMS signature of the TA LK by a personal certificate (CN and SURNAME), made elsewhere. */
    private byte[] signElsewhere(int id) throws Exception {
        Map<String, Object> row = jdbc.queryForMap("select dir_name, file_name from uncl_core.tpkg_out where id = ?", id);
        Path ta = appSettingsService.getStoragePath().resolve((String) row.get("dir_name")).resolve((String) row.get("file_name"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Иванов Иван Иванович, SURNAME=Иванов");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
        cms.addCertificate(new JcaX509CertificateHolder(cert));
        return cms.generate(new CMSProcessableByteArray(Files.readAllBytes(ta)), false).getEncoded();
    }

    @Test
    void signatureMadeElsewhereCompletesTheRoleAndTaLkIsEncryptedAndSent() throws Exception {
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
        Result imported = rest.postForObject("/personal-cabinet/v3/upload-to-sign", form, Result.class);
        assertThat(imported.getResultCode()).as(imported.getMessage()).isZero();

        form = new LinkedMultiValueMap<>();
        form.add("multipartFile", new ByteArrayResource(signElsewhere(id)) {
            @Override
            public String getFilename() {
                return "ta.sig";
            }
        });
        Result signed = rest.postForObject("/personal-cabinet/v3/upload-sign-as-file?tpkgId={id}&roleId=1", form, Result.class, id);
        assertThat(signed.getResultCode()).as(signed.getMessage()).isZero();
        assertThat(rest.getForObject("/personal-cabinet/" + id + "/signs", String.class)).contains("\"isSigned\":2", "Иванов");
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(6);

        rest.put("/personal-cabinet/ui/force-encrypt-and-send?taId={id}&subject=s&routeOut=Zadacha_2-1", null, id);
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(2);

        // receipts are fetched for the routes known to the shell; the portal registers the message at once
        jdbc.update("insert into uncl_core.pc_routes (name, route_out) select 'Задача 2-1', 'Zadacha_2-1'"
                + " where not exists (select 1 from uncl_core.pc_routes where route_out = 'Zadacha_2-1')");
        Result received = rest.getForObject("/personal-cabinet/ui/receive", Result.class);
        assertThat(received.getResultCode()).as(received.getMessage()).isZero();
        assertThat(jdbc.queryForObject("select state_id from uncl_core.tpkg_out where id = ?", Integer.class, id)).isEqualTo(11);
        assertThat(jdbc.queryForList("select state from uncl_core.receipt where tpkg_out_id = ?", String.class, id))
                .contains("delivered", "registered");
    }

    @Test
    void conveyorArchiveBuildsTaLk() throws Exception {
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("xbrl_report.xml"));
            out.write("<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\"/>".getBytes());
        }
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("files", new ByteArrayResource(zip.toByteArray()) {
            @Override
            public String getFilename() {
                return "arch_1027700000001_ep_nso_0420002_20261201.zip";
            }
        });
        form.add("attorneys", "false");
        form.add("packageOptionId", "1");
        form.add("useSignOption", "false");
        form.add("signTypeRoles", "1");
        form.add("tpkgOutTypeId", "5");
        Result created = rest.postForObject("/personal-cabinet/v3/create-ta-lk-from-disk", form, Result.class);
        assertThat(created.getResultCode()).as(created.getMessage()).isEqualTo(3);
        assertThat(jdbc.queryForMap("select type_id, state_id from uncl_core.tpkg_out where id = (select max(id) from uncl_core.tpkg_out)"))
                .containsEntry("type_id", 5).containsEntry("state_id", 5);
    }

    @Test
    void signerRolesAreAddedAndRemoved() {
        int id = createTaLk();
        rest.put("/personal-cabinet/{id}/sign-role?roleId=2", null, id);
        assertThat(rest.getForObject("/personal-cabinet/{id}/new-signers-roles", String.class, id))
                .doesNotContain("Главный бухгалтер\"").contains("Руководитель службы внутреннего контроля");
        Long signId = jdbc.queryForObject("select id from uncl_core.tpkg_out_sign where tpkg_out_id = ? and sign_type_role_id = 2",
                Long.class, id);
        rest.delete("/personal-cabinet/{id}/signs?signsIds={s}", id, signId);
        assertThat(jdbc.queryForObject("select count(*) from uncl_core.tpkg_out_sign where tpkg_out_id = ?", Integer.class, id)).isEqualTo(1);
    }

    @Test
    void sendRefusesUnsignedTaLkAndMissingRoute() {
        int id = createTaLk();
        Result unsigned = rest.postForObject("/personal-cabinet/ui/send?taIds={id}&subject=s", null, Result.class, id);
        assertThat(unsigned.getMessage()).startsWith("Требуется подписание");

        jdbc.update("update uncl_core.tpkg_out set state_id = 1 where id = ?", id);
        Result noRoute = rest.postForObject("/personal-cabinet/ui/send?taIds={id}&subject=s", null, Result.class, id);
        assertThat(noRoute.getMessage()).contains("Не задан маршрут");
    }
}
