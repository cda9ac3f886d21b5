/*
 * Tests per-user profiles as root over HTTP. They create, activate, edit, export, import, copy and
 * delete profiles, and check that UI element parameters, grid settings, stored files and password
 * encryption are kept for the profile. They also bind an uploaded signer certificate to a profile
 * and list signatura system keys with their recipients. exported removes the ENC(...) values from
 * a profile export so two exports can be compared even though passwords are encrypted again each
 * time. Several tests first call GET /profile so that root's first profile exists before they
 * address it.
 */
package ru.ixravik.uc.uccontainer.reports;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

import ru.ixravik.uc.uccontainer.utils.JasyptEncryptor;

/**
 * Suppresses unchecked casts for the whole class, since every test casts the untyped maps and
 * lists from the JSON.
 */
@SuppressWarnings("unchecked")
class ProfileTest extends ReportsTestBase {

    @Test
    void profileIsCreatedActivatedExportedReimportedAndDeleted() {
        call(HttpMethod.GET, "/profile", null); // the user's first profile, "root"
        String name = "p-" + UUID.randomUUID().toString().substring(0, 8);
        String copy = name + "-imp";
        // create/default makes a new profile for root from default values.
        assertThat(call(HttpMethod.POST, "/profile/create/default?uid=root&sid=root&new-profile=" + name, null)
                .get("resultCode")).isEqualTo(0);
        assertThat(call(HttpMethod.GET, "/profile/activate?uid=root&sid=root&profileName=" + name, null)
                .get("resultCode")).isEqualTo(0);
        List<Map<String, Object>> profiles = (List<Map<String, Object>>) call(HttpMethod.GET, "/profile/all-profiles-ext", null).get("data");
        // The extended list pairs each profile name with its active flag, and the new profile must
        // now be active.
        assertThat(profiles).contains(Map.of("profileName", name, "active", true));

        // Changes the user name inside the shell section of the fetched profile and writes the
        // whole profile back.
        Map<String, Object> profile = (Map<String, Object>) call(HttpMethod.GET, "/profile", null).get("data");
        ((Map<String, Object>) ((Map<String, Object>) profile.get("shell")).get("user")).put("name", "Иванов " + name);
        assertThat(call(HttpMethod.PUT, "/profile?uid=root&sid=root", profile).get("resultCode")).isEqualTo(0);

        byte[] xml = rest.getForObject("/profile/export?uid=root&sid=root&profileName=" + name, byte[].class);
        // The exported bytes are uploaded as an XML file part and imported under the new name.
        assertThat(call(HttpMethod.POST, "/profile/create/import?uid=root&sid=root&newProfileName=" + copy,
                part("file", xml, MediaType.APPLICATION_XML, "profile.xml")).get("resultCode")).isEqualTo(0);
        assertThat(new String(xml, StandardCharsets.UTF_8)).contains("<name>Иванов " + name + "</name>");
        // The imported copy's export must equal the original export once the ENC(...) values are
        // removed. The non-greedy .*? ends each match at its first ')', so 'a ENC(x) b ENC(y)'
        // becomes 'a  b '.
        assertThat(exported(copy)).isEqualTo(new String(xml, StandardCharsets.UTF_8).replaceAll("ENC\\(.*?\\)", ""));

        // the active profile is deleted and another one takes its place
        assertThat(call(HttpMethod.DELETE, "/profile/delete?uid=root&sid=root&deleted-profile=" + name + "&new-profile=" + copy, null)
                .get("resultCode")).isEqualTo(0);
        // Deleting the active profile with new-profile set to the copy switches to the copy, and
        // only the copy stays listed.
        assertThat((List<String>) call(HttpMethod.GET, "/profile/all-profiles", null).get("data")).contains(copy).doesNotContain(name);
        // Cleanup: deletes the copy and makes root active again.
        call(HttpMethod.DELETE, "/profile/delete?uid=root&sid=root&deleted-profile=" + copy + "&new-profile=root", null);
    }

    /** The profile's export with its passwords left out: they are encrypted anew at each export. */
    private String exported(String profileName) {
        // Uses the same export endpoint as the test, so both sides of a comparison are stripped
        // alike.
        byte[] xml = rest.getForObject("/profile/export?uid=root&sid=root&profileName=" + profileName, byte[].class);
        return new String(xml, StandardCharsets.UTF_8).replaceAll("ENC\\(.*?\\)", "");
    }

    @Test
    void profileIsCopiedOnceUnderANewName() {
        call(HttpMethod.GET, "/profile", null);
        String copy = "c-" + UUID.randomUUID().toString().substring(0, 8);
        String url = "/profile/create/copy?uid=root&sid=root&copiedProfile=root&new-profile=" + copy;
        assertThat(call(HttpMethod.POST, url, null).get("resultCode")).isEqualTo(0);
        // A copy's export matches its source's export.
        assertThat(exported(copy)).isEqualTo(exported("root"));
        // Copying to a name that already exists is refused, and so is copying a profile that
        // doesn't exist.
        assertThat(call(HttpMethod.POST, url, null).get("resultCode")).isEqualTo(1);
        assertThat(call(HttpMethod.POST, "/profile/create/copy?uid=root&sid=root&copiedProfile=no-such&new-profile=x" + copy, null)
                .get("resultCode")).isEqualTo(1);
        call(HttpMethod.DELETE, "/profile/delete?uid=root&sid=root&deleted-profile=" + copy + "&new-profile=root", null);
    }

    @Test
    void uiSettingsFilesAndPasswordsAreKeptForTheProfile() {
        String element = "grid-" + UUID.randomUUID();
        // The value is sent as the raw body '120'.
        call(HttpMethod.POST, "/profile/ui-element-param?elementName=" + element + "&paramName=width", "120");
        // Exactly one parameter is stored for this new element name.
        assertThat(call(HttpMethod.GET, "/profile/ui-element-param?elementName=" + element + "&paramName=width", null).get("data"))
                .asList().singleElement().satisfies(p -> assertThat((Map<String, Object>) p).containsEntry("value", "120"));

        // a grid's settings: a second save keeps the named params, adds the new and drops the rest
        String account = "ua-" + UUID.randomUUID();
        call(HttpMethod.POST, "/profile/uisettings", Map.of("uaName", account, "elementName", "grid", "profileUISettingsParams",
                List.of(Map.of("paramName", "a", "paramValue", "1"), Map.of("paramName", "b", "paramValue", "2"))));
        // Starting from a=1 and b=2, this save with b=3 and c=4 leaves only b=3 and c=4.
        call(HttpMethod.POST, "/profile/uisettings", Map.of("uaName", account, "elementName", "grid", "profileUISettingsParams",
                List.of(Map.of("paramName", "b", "paramValue", "3"), Map.of("paramName", "c", "paramValue", "4"))));
        Map<String, Object> grid = (Map<String, Object>) call(HttpMethod.GET, "/profile/uisettings/" + account + "/grid", null).get("data");
        assertThat((List<Map<String, Object>>) grid.get("profileUISettingsParams")).extracting(p -> p.get("paramName") + "=" + p.get("paramValue"))
                .containsExactlyInAnyOrder("b=3", "c=4");
        assertThat(call(HttpMethod.DELETE, "/profile/uisettings/" + account + "/grid", null).get("resultCode")).isEqualTo(0);
        // With its only element deleted, the account has no settings left and the read is refused.
        assertThat(call(HttpMethod.GET, "/profile/uisettings/" + account, null).get("resultCode")).isEqualTo(1);

        String code = "code-" + UUID.randomUUID();
        byte[] content = code.getBytes(StandardCharsets.UTF_8);
        // Stores the file under its code; the GET below must return exactly the same bytes.
        assertThat(call(HttpMethod.PUT, "/profile/filewarehouse?code=" + code, part("file", content, MediaType.TEXT_PLAIN, "f.txt"))
                .get("resultCode")).isEqualTo(0);
        assertThat(rest.getForObject("/profile/filewarehouse?code=" + code, byte[].class)).isEqualTo(content);

        // The password is sent as a form field named plainPassword.
        String encrypted = (String) call(HttpMethod.POST, "/profile/encrypt-password",
                new LinkedMultiValueMap<>(Map.of("plainPassword", List.of("secret")))).get("data");
        // JasyptEncryptor decrypts the returned value back to the original, and the encrypted form
        // itself differs from it.
        assertThat(JasyptEncryptor.decryptProperty(encrypted)).isEqualTo("secret").isNotEqualTo(encrypted);
    }

    /** A self-signed certificate (DER) with the given subject. */
    private static byte[] certificate(String subject) throws Exception {
        // A fresh 2048-bit RSA pair. The certificate uses the same name as subject and issuer and
        // serial 1, is valid from now for one day (86,400,000 ms), is signed with SHA256withRSA,
        // and is returned as DER bytes.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name(subject);
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L),
                name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
    }

    @Test
    void cryptoproCertificateDraftIsBoundToASignerRoleOfTheProfile() throws Exception {
        // The subject carries a person's name, so the upload is accepted and data holds the
        // draft's file id.
        Map<String, Object> draft = call(HttpMethod.PUT, "/profile/cryptopro/cert?uid=root&sid=root&profile=root",
                part("file", certificate("CN=Иванов Иван, SURNAME=Иванов"), MediaType.APPLICATION_OCTET_STREAM, "ivanov.cer"));
        assertThat(draft.get("resultCode")).as((String) draft.get("message")).isEqualTo(0);
        Map<String, Object> profile = (Map<String, Object>) call(HttpMethod.GET, "/profile", null).get("data");
        Map<String, Object> services = (Map<String, Object>) profile.get("services");
        // Binds the draft by certFileId, with mode 2 and signer role 1, in the services section,
        // and saves the profile.
        services.put("cryptoproCertList", List.of(Map.of("mode", 2, "signTypeRoleId", 1, "certFileId", draft.get("data"))));
        assertThat(call(HttpMethod.PUT, "/profile?uid=root&sid=root", profile).get("resultCode")).isEqualTo(0);
        profile = (Map<String, Object>) call(HttpMethod.GET, "/profile", null).get("data");
        // Read back, the entry also carries the uploaded file name.
        assertThat((List<Map<String, Object>>) ((Map<String, Object>) profile.get("services")).get("cryptoproCertList")).singleElement()
                .satisfies(c -> assertThat(c).containsEntry("certFileName", "ivanov.cer").containsEntry("signTypeRoleId", 1));
        // Cleanup: empties the list in the same profile map and saves it, so root keeps no
        // certificate.
        services.put("cryptoproCertList", List.of());
        call(HttpMethod.PUT, "/profile?uid=root&sid=root", profile);

        // a certificate of an organization without a person's name signs nothing
        assertThat(call(HttpMethod.PUT, "/profile/cryptopro/cert?uid=root&sid=root&profile=root",
                part("file", certificate("CN=ООО Банк"), MediaType.APPLICATION_OCTET_STREAM, "org.cer")).get("resultCode")).isEqualTo(1);
    }

    @Test
    void signaturaSystemKeysAreListedWithTheirRecipientsCertificates() {
        String key = "key-" + UUID.randomUUID();
        // The recipients are given as one string separated by ' ; '.
        assertThat(call(HttpMethod.POST, "/app-settings/signatura-system-key", Map.of("name", key, "pluginId", "140114",
                "regNumOrg", "1234", "profileName", "bank", "pinCode", "1111", "recipientsCertificates", "cbr ; fns")).get("resultCode")).isEqualTo(0);
        List<Map<String, Object>> keys = rest.getForObject("/profile/signatura-system-keys-and-certs?pluginId=140114&regNumOrg=1234", List.class);
        // Listed with the recipients split and trimmed: 'cbr ; fns' becomes ['cbr', 'fns'].
        assertThat(keys).anySatisfy(k -> assertThat(k).containsEntry("name", key).containsEntry("certs", List.of("cbr", "fns")));
        // the PIN is kept encrypted and shown masked
        assertThat(jdbc.queryForObject("select pin_code from uncl_core.signatura_system_key where name = ?", String.class, key)).startsWith("ENC(");
        Map<String, Object> read = (Map<String, Object>) call(HttpMethod.GET, "/app-settings/signatura-system-key?keyName=" + key, null).get("data");
        // The read value is only compared with the plain PIN; the exact masked form isn't checked.
        assertThat(read.get("pinCode")).isNotEqualTo("1111");
        // Cleanup deletes the key by name.
        call(HttpMethod.DELETE, "/app-settings/signatura-system-keys?keyNames=" + key, null);
    }

    @Test
    void missingProfileIsNotActivated() {
        // Any non-zero resultCode counts as a refusal.
        assertThat(call(HttpMethod.GET, "/profile/activate?uid=root&sid=root&profileName=no-such-" + UUID.randomUUID(), null)
                .get("resultCode")).isNotEqualTo(0);
    }
}
