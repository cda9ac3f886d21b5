/*
 * Drives the adapter's signing, encryption, certificate and archive jobs end to end through
 * MockMvc, using two key profiles built once by a shell script: test, with a PIN, and bank,
 * without one. Each job is checked for its success answer and for the rules it enforces, such as
 * wrong PINs, unknown profiles, altered data and damaged archives. File endpoints answer HTTP 200
 * even on failure and report the outcome in a Base64 result header, which resultHeader decodes;
 * JSON endpoints report it in resultCode, where 0 means success.
 */
package ru.ixravik.uc.skzi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

import com.jayway.jsonpath.JsonPath;

import ru.ixravik.uc.skzi.model.FileInfo;
import ru.ixravik.uc.skzi.service.SessionService;
import ru.ixravik.uc.skzi.service.SevenZipArchiveService;
import ru.ixravik.uc.skzi.utils.ArjUtil;

/**
 * The adapter's jobs through its endpoints, over the libspki1jni.so stand-in (stubs/signatura/install.sh)
 * with two profiles made by stubs/signatura/make-profile.sh: "test" (PIN 1234) and "bank" (no PIN).
 */
@SpringBootTest(properties = "arj.check.integrity=yes")
@AutoConfigureMockMvc
class SkziAdapterJobsTest {

    /**
     * The payload used across the tests; its exact bytes are compared after decrypting and after
     * checking an attached signature.
     */
    private static final byte[] DATA = "Отчет 0409101\n".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path tmp;

    @Autowired
    private MockMvc mvc;
    @Autowired
    private SessionService sessionService;
    @Autowired
    private SevenZipArchiveService sevenZip;

    @BeforeAll
    static void profiles() throws Exception {
        Path profiles = tmp.resolve("profiles");
        // Each row holds a profile name, a certificate name and a PIN; the empty PIN makes bank a
        // profile that opens without a code.
        for (String[] p : new String[][]{{"test", "Test Client", "1234"}, {"bank", "Test Bank", ""}}) {
            // The script path is resolved against the working directory; standard output is
            // discarded and errors go to the test's error stream.
            Process proc = new ProcessBuilder("bash", "../stubs/signatura/make-profile.sh", profiles.toString(), p[0], p[1], p[2])
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // A nonzero exit fails @BeforeAll, so no test of the class runs.
            assertThat(proc.waitFor()).isZero();
        }
        // The profiles folder is published as the system property signatura.profiles.
        System.setProperty("signatura.profiles", profiles.toString());
    }

    private static MockMultipartFile part(String name, byte[] bytes) {
        // The original file name is the part name plus .bin, for example file.bin.
        return new MockMultipartFile(name, name + ".bin", "application/octet-stream", bytes);
    }

    private static String resultHeader(MvcResult r) {
        // Decodes the Base64 header as UTF-8 text; the tests expect ok on success and a message
        // otherwise.
        return new String(Base64.getDecoder().decode(r.getResponse().getHeader("result")), StandardCharsets.UTF_8);
    }

    private MvcResult call(String url, MockMultipartFile... files) throws Exception {
        // multipart builds a POST, and each file becomes one part.
        var req = multipart(url);
        for (MockMultipartFile f : files) {
            req.file(f);
        }
        // Status 200 is required even in the failure cases, whose outcome is only in the result
        // header.
        return mvc.perform(req).andExpect(status().isOk()).andReturn();
    }

    @Test
    void keysAndProfiles() throws Exception {
        // The profile list is expected in alphabetical order, bank first.
        mvc.perform(get("/skzi/all-profiles")).andExpect(jsonPath("$.data[0]").value("bank")).andExpect(jsonPath("$.data[1]").value("test"));
        mvc.perform(post("/skzi/signatura-init-check-by-profile?profileName=test&pinCode=1234")).andExpect(jsonPath("$.resultCode").value(0));
        // Opening test with its PIN returns the subject of its work certificate and two
        // certificates.
        mvc.perform(post("/skzi/initialize-key?profileName=test&pinCode=1234"))
                .andExpect(jsonPath("$.workCert").value("CN=Test Client, O=test")).andExpect(jsonPath("$.certificates.length()").value(2));
        mvc.perform(post("/skzi/uninitialize-key?profileName=test")).andExpect(jsonPath("$.resultCode").value(0));
        mvc.perform(post("/skzi/uninit-all-profiles")).andExpect(jsonPath("$.resultCode").value(0));
        // The v2 check of bank passes without any PIN.
        mvc.perform(post("/skzi/v2/signatura-init-check-by-profile?profileName=bank")).andExpect(jsonPath("$.resultCode").value(0));
        // the rules: a wrong PIN and an unknown profile
        mvc.perform(post("/skzi/signatura-init-check-by-profile?profileName=test&pinCode=0000")).andExpect(jsonPath("$.resultCode").value(1));
        // Unlike the wrong PIN just above, which comes back as resultCode 1, an unknown profile is
        // an HTTP 404 with errorType PROFILE_NOT_FOUND.
        mvc.perform(post("/skzi/initialize-key?profileName=nobody")).andExpect(status().isNotFound())
                .andExpect(jsonPath("$.errorType").value("PROFILE_NOT_FOUND"));
        // a wrong PIN is refused also once the profile is open; a call without a PIN (the shell's check) still works
        mvc.perform(post("/skzi/signatura-init-check-by-profile?profileName=test&pinCode=1234")).andExpect(jsonPath("$.resultCode").value(0));
        mvc.perform(post("/skzi/signatura-init-check-by-profile?profileName=test&pinCode=0000")).andExpect(jsonPath("$.resultCode").value(1));
        mvc.perform(post("/skzi/signatura-init-check-by-profile?profileName=test")).andExpect(jsonPath("$.resultCode").value(0));
    }

    @Test
    void certificates() throws Exception {
        // From bank's profile two distinct subjects are seen, and the second is the test client's.
        mvc.perform(post("/skzi/unique-subjects-by-profile?profileName=bank"))
                .andExpect(jsonPath("$.length()").value(2)).andExpect(jsonPath("$[1]").value("CN=Test Client, O=test"));
        // bank's own certificate carries the subject of its profile, Test Bank.
        mvc.perform(post("/skzi/my-certificate-by-profile?profileName=bank")).andExpect(jsonPath("$.certName").value("CN=Test Bank, O=bank"));
        // The key ID from the old API must match the one the v2 endpoint returns.
        String keyId = JsonPath.read(mvc.perform(post("/skzi/my-certificate-by-profile?profileName=bank"))
                .andReturn().getResponse().getContentAsString(), "$.keyId");
        mvc.perform(get("/skzi/v2/my-certificate-by-profile?profileName=bank")).andExpect(jsonPath("$.subject").value("CN=Test Bank, O=bank"))
                .andExpect(jsonPath("$.keyId").value(keyId));
        mvc.perform(get("/skzi/v2/certificates-by-profile?profileName=bank")).andExpect(jsonPath("$.length()").value(2));
        // an unknown profile is an error, not an empty list
        mvc.perform(post("/skzi/unique-subjects-by-profile?profileName=nobody")).andExpect(status().isNotFound());
        mvc.perform(post("/skzi_old_version/unique-subjects-by-profile?profileName=nobody")).andExpect(status().isNotFound());
        mvc.perform(get("/skzi/v2/certificates-by-profile?profileName=nobody")).andExpect(status().isNotFound());
    }

    @Test
    void detachedAndAttachedSignatures() throws Exception {
        // A detached signature is made with test's key; bank checks it against the original bytes
        // and then against changed ones.
        MvcResult signed = call("/skzi/sign-file-by-profile?profileName=test&pinCode=1234", part("file", DATA));
        assertThat(resultHeader(signed)).isEqualTo("ok");
        byte[] sig = signed.getResponse().getContentAsByteArray();
        mvc.perform(multipart("/skzi/check-signature-by-profile?profileName=bank").file(part("fileData", DATA)).file(part("fileSign", sig)))
                .andExpect(jsonPath("$.resultCode").value(0));
        byte[] changed = "Отчет 0409102\n".getBytes(StandardCharsets.UTF_8);
        // The changed report number gives resultCode 1 here and in the v2 API below.
        mvc.perform(multipart("/skzi/check-signature-by-profile?profileName=bank").file(part("fileData", changed)).file(part("fileSign", sig)))
                .andExpect(jsonPath("$.resultCode").value(1));
        mvc.perform(multipart("/skzi/v2/check-signature-by-profile?profileName=bank").file(part("fileData", changed)).file(part("fileSign", sig)))
                .andExpect(jsonPath("$.resultCode").value(1));

        // For an attached signature, the check returns the embedded original bytes together with
        // ok.
        byte[] att = call("/skzi/sign-file-att-by-profile?profileName=test&pinCode=1234", part("file", DATA)).getResponse().getContentAsByteArray();
        MvcResult checked = call("/skzi/check-sig-att-by-profile?profileName=bank", part("signedFile", att));
        assertThat(resultHeader(checked)).isEqualTo("ok");
        assertThat(checked.getResponse().getContentAsByteArray()).isEqualTo(DATA);
        // Flipping the lowest bit of one byte near the end of the signed message must make the
        // check fail.
        att[att.length - 3] ^= 1;
        assertThat(resultHeader(call("/skzi/check-sig-att-by-profile?profileName=bank", part("signedFile", att)))).startsWith("Подлинность ЭП не подтверждена");
    }

    @Test
    void encryptAndDecrypt() throws Exception {
        // Encrypted by test for the recipient Test Bank with gzip=true; bank decrypts it back to
        // the original bytes.
        MvcResult enc = call("/skzi/encrypt-file-on-abonents-by-profile?profileName=test&pinCode=1234&gzip=true&abonents=Test Bank",
                part("file", DATA));
        assertThat(resultHeader(enc)).isEqualTo("ok");
        byte[] cms = enc.getResponse().getContentAsByteArray();
        MvcResult dec = call("/skzi/decrypt-file-by-profile?profileName=bank", part("file", cms));
        assertThat(dec.getResponse().getContentAsByteArray()).isEqualTo(DATA);
        // The sender is not a recipient, so it cannot decrypt its own message.
        assertThat(resultHeader(call("/skzi/decrypt-file-by-profile?profileName=test&pinCode=1234", part("file", cms))))
                .contains("Сообщение зашифровано не для этого ключа");
        // The recipients endpoint takes the CMS as Base64 and reports bank's certificate as issuer
        // of the first recipient.
        mvc.perform(multipart("/skzi/recipients-of-encrypted-data?profileName=bank").file(part("fileData", Base64.getEncoder().encode(cms))))
                .andExpect(jsonPath("$.data[0].issuer").value("CN=Test Bank, O=bank"));
        // Base64 text as text files hold it (wrapped lines, final line break), also posted to the old API
        byte[] text = (Base64.getMimeEncoder().encodeToString(cms) + "\n").getBytes(StandardCharsets.US_ASCII);
        // The MIME encoder wraps lines at 76 characters with CRLF, so this checks that line breaks
        // are accepted, here and by the old API.
        mvc.perform(multipart("/skzi/recipients-of-encrypted-data?profileName=bank").file(part("fileData", text)))
                .andExpect(jsonPath("$.data[0].issuer").value("CN=Test Bank, O=bank"));
        mvc.perform(multipart("/skzi_old_version/recipients-of-encrypted-data?profileName=bank").file(part("fileData", text)))
                .andExpect(jsonPath("$.data[0].issuer").value("CN=Test Bank, O=bank"));
        // server folders (v2): each file signed (.ca) and encrypted for the recipient
        Path from = Files.createDirectories(tmp.resolve("from")), to = Files.createDirectories(tmp.resolve("to"));
        // In v2 bank works on server folders: a.xml is signed into a.xml.ca and encrypted for Test
        // Client, and test can then decrypt the result.
        Files.write(from.resolve("a.xml"), DATA);
        mvc.perform(post("/skzi/v2/sign-and-encrypt-on-abonents-by-profile").param("profileName", "bank")
                .param("pathFrom", from.toString()).param("pathTo", to.toString()).param("abonents", "Test Client"))
                .andExpect(jsonPath("$.resultCode").value(0));
        // Files.list gives no fixed order, hence the sort before comparing.
        assertThat(Files.list(to).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList())).containsExactly("a.xml", "a.xml.ca");
        MvcResult dec2 = call("/skzi/decrypt-file-by-profile?profileName=test&pinCode=1234", part("file", Files.readAllBytes(to.resolve("a.xml"))));
        assertThat(dec2.getResponse().getContentAsByteArray()).isEqualTo(DATA);
        // a folder to write to that doesn't exist: the signing fails and so does the job
        mvc.perform(post("/skzi/v2/sign-and-encrypt-on-abonents-by-profile").param("profileName", "bank")
                .param("pathFrom", from.toString()).param("pathTo", tmp.resolve("missing").toString()).param("abonents", "Test Client"))
                .andExpect(jsonPath("$.resultCode").value(1));
        // encrypted GZIP data that ends too early is an error, not a cut result
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Closing the GZIP stream writes its trailer, so gz holds a complete stream before it is
        // cut.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(DATA);
        }
        // Twenty bytes keep the 10-byte GZIP header and drop at least the 8-byte trailer at the
        // end.
        byte[] cut = Arrays.copyOf(gz.toByteArray(), 20);
        byte[] cms2 = call("/skzi/encrypt-file-on-abonents-by-profile?profileName=test&pinCode=1234&abonents=Test Bank", part("file", cut))
                .getResponse().getContentAsByteArray();
        assertThat(resultHeader(call("/skzi/decrypt-file-by-profile?profileName=bank", part("file", cms2)))).startsWith("Ошибка при расшифровке");
    }

    @Test
    void cryptoOrdersOnArj() throws Exception {
        // Two files are packed into pack.arj. The inner orders attach-sign rep1.xml and encrypt
        // rep2.xml for Test Client under the new name rep2.enc, and the outer order attach-signs
        // the whole archive with bank's key.
        Path dir = Files.createDirectories(tmp.resolve("arj-in"));
        Files.write(dir.resolve("rep1.xml"), DATA);
        Files.write(dir.resolve("rep2.xml"), DATA);
        Path arj = ArjUtil.createArjArchiveFromDir(dir, Files.createDirectories(tmp.resolve("arj")), "pack.arj");
        String inner = "[{\"profileName\":\"bank\",\"fileName\":\"rep1.xml\",\"cryptOperEnum\":\"SIG_ATT\",\"skzi\":\"signatura\"},"
                + "{\"profileName\":\"bank\",\"fileName\":\"rep2.xml\",\"cryptOperEnum\":\"ENCRYPT\",\"skzi\":\"signatura\","
                + "\"recipientsCertificates\":[\"Test Client\"],\"newEncryptedName\":\"rep2.enc\"}]";
        String outer = "[{\"profileName\":\"bank\",\"fileName\":\"pack.arj\",\"cryptOperEnum\":\"SIG_ATT\",\"skzi\":\"signatura\"}]";
        // The orders travel as JSON parts next to the archive, whose part has no content type.
        MvcResult r = call("/skzi/crypto-orders", new MockMultipartFile("file", "pack.arj", null, Files.readAllBytes(arj)),
                new MockMultipartFile("archiveOrders", "", "application/json", outer.getBytes(StandardCharsets.UTF_8)),
                new MockMultipartFile("innerFilesOrders", "", "application/json", inner.getBytes(StandardCharsets.UTF_8)));
        assertThat(resultHeader(r)).isEqualTo("ok");
        // the whole archive is signed: its check gives back the ARJ, which holds the signed and the encrypted file
        byte[] unsigned = call("/skzi/check-sig-att-by-profile?profileName=test&pinCode=1234",
                part("signedFile", r.getResponse().getContentAsByteArray())).getResponse().getContentAsByteArray();
        // test opens the outer signature; the returned ARJ lists rep1.xml under its own name and
        // the encrypted file as rep2.enc.
        Path out = Files.write(tmp.resolve("out.arj"), unsigned);
        assertThat(sevenZip.getArchFileList(out.toFile()).stream().map(FileInfo::getFileName)).containsExactlyInAnyOrder("rep1.xml", "rep2.enc");

        // the rules: ENCRYPT without recipients, and a damaged ARJ with arj.check.integrity=yes
        String noRecipients = "[{\"profileName\":\"bank\",\"fileName\":\"pack.arj\",\"cryptOperEnum\":\"ENCRYPT\",\"skzi\":\"signatura\"}]";
        // ENCRYPT without recipientsCertificates fails with a message in the header while HTTP
        // stays 200.
        MvcResult bad = call("/skzi/crypto-orders", new MockMultipartFile("file", "pack.arj", null, Files.readAllBytes(arj)),
                new MockMultipartFile("archiveOrders", "", "application/json", noRecipients.getBytes(StandardCharsets.UTF_8)),
                new MockMultipartFile("innerFilesOrders", "", "application/json", "[]".getBytes(StandardCharsets.UTF_8)));
        assertThat(resultHeader(bad)).contains("Не указаны сертификаты получателей");
        byte[] damaged = Files.readAllBytes(arj);
        // XOR with 0x55 changes four bits of the middle byte; with arj.check.integrity=yes set on
        // the class, the damage is caught and the orders fail.
        damaged[damaged.length / 2] ^= 0x55;
        MvcResult broken = call("/skzi/crypto-orders", new MockMultipartFile("file", "pack.arj", null, damaged),
                new MockMultipartFile("archiveOrders", "", "application/json", outer.getBytes(StandardCharsets.UTF_8)),
                new MockMultipartFile("innerFilesOrders", "", "application/json", "[]".getBytes(StandardCharsets.UTF_8)));
        assertThat(resultHeader(broken)).startsWith("Ошибка при выполнении криптоордеров");
        // A volume suffix such as .A01 counts as ARJ, while a .zip name does not.
        assertThat(sessionService.isArjOrMultipartArj(Path.of("r.A01"))).isTrue();
        assertThat(sessionService.isArjOrMultipartArj(Path.of("r.zip"))).isFalse();
    }

    @Test
    void oldQueuedApiAnswers() throws Exception {
        // The old API signs and checks with the same answers: ok, then resultCode 0 for the
        // original data and 1 for changed data.
        MvcResult signed = call("/skzi_old_version/sign-file-by-profile?profileName=test&pinCode=1234", part("file", DATA));
        assertThat(resultHeader(signed)).isEqualTo("ok");
        mvc.perform(multipart("/skzi_old_version/check-signature-by-profile?profileName=bank")
                        .file(part("fileData", DATA)).file(part("fileSign", signed.getResponse().getContentAsByteArray())))
                .andExpect(jsonPath("$.resultCode").value(0));
        mvc.perform(multipart("/skzi_old_version/check-signature-by-profile?profileName=bank")
                        .file(part("fileData", "Отчет 0409102\n".getBytes(StandardCharsets.UTF_8)))
                        .file(part("fileSign", signed.getResponse().getContentAsByteArray())))
                .andExpect(jsonPath("$.resultCode").value(1));
        // The old profile list holds both profiles as well.
        mvc.perform(get("/skzi_old_version/all-profiles")).andExpect(jsonPath("$.data.length()").value(2));
    }
}
