package ru.ixravik.uc.uccontainer.reports;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import ru.ixravik.uc.uccontainer.utils.JasyptEncryptor;

@SuppressWarnings("unchecked")
class ProfileTest extends ReportsTestBase {

    @Test
    void profileIsCreatedActivatedExportedReimportedAndDeleted() {
        call(HttpMethod.GET, "/profile", null); // the user's first profile, "root"
        String name = "p-" + UUID.randomUUID().toString().substring(0, 8);
        String copy = name + "-imp";
        assertThat(call(HttpMethod.POST, "/profile/create/default?uid=root&sid=root&new-profile=" + name, null)
                .get("resultCode")).isEqualTo(0);
        assertThat(call(HttpMethod.GET, "/profile/activate?uid=root&sid=root&profileName=" + name, null)
                .get("resultCode")).isEqualTo(0);
        List<Map<String, Object>> profiles = (List<Map<String, Object>>) call(HttpMethod.GET, "/profile/all-profiles-ext", null).get("data");
        assertThat(profiles).contains(Map.of("profileName", name, "active", true));

        Map<String, Object> profile = (Map<String, Object>) call(HttpMethod.GET, "/profile", null).get("data");
        ((Map<String, Object>) ((Map<String, Object>) profile.get("shell")).get("user")).put("name", "Иванов " + name);
        assertThat(call(HttpMethod.PUT, "/profile?uid=root&sid=root", profile).get("resultCode")).isEqualTo(0);

        byte[] xml = rest.getForObject("/profile/export?uid=root&sid=root&profileName=" + name, byte[].class);
        assertThat(call(HttpMethod.POST, "/profile/create/import?uid=root&sid=root&newProfileName=" + copy,
                part("file", xml, MediaType.APPLICATION_XML, "profile.xml")).get("resultCode")).isEqualTo(0);
        assertThat(new String(xml, StandardCharsets.UTF_8)).contains("<name>Иванов " + name + "</name>");
        assertThat(rest.getForObject("/profile/export?uid=root&sid=root&profileName=" + copy, byte[].class)).isEqualTo(xml);

        // the active profile is deleted and another one takes its place
        assertThat(call(HttpMethod.DELETE, "/profile/delete?uid=root&sid=root&deleted-profile=" + name + "&new-profile=" + copy, null)
                .get("resultCode")).isEqualTo(0);
        assertThat((List<String>) call(HttpMethod.GET, "/profile/all-profiles", null).get("data")).contains(copy).doesNotContain(name);
        call(HttpMethod.DELETE, "/profile/delete?uid=root&sid=root&deleted-profile=" + copy + "&new-profile=root", null);
    }

    @Test
    void uiSettingsFilesAndPasswordsAreKeptForTheProfile() {
        String element = "grid-" + UUID.randomUUID();
        call(HttpMethod.POST, "/profile/ui-element-param?elementName=" + element + "&paramName=width", "120");
        assertThat(call(HttpMethod.GET, "/profile/ui-element-param?elementName=" + element + "&paramName=width", null).get("data"))
                .asList().singleElement().satisfies(p -> assertThat((Map<String, Object>) p).containsEntry("value", "120"));

        String code = "code-" + UUID.randomUUID();
        byte[] content = code.getBytes(StandardCharsets.UTF_8);
        assertThat(call(HttpMethod.PUT, "/profile/filewarehouse?code=" + code, part("file", content, MediaType.TEXT_PLAIN, "f.txt"))
                .get("resultCode")).isEqualTo(0);
        assertThat(rest.getForObject("/profile/filewarehouse?code=" + code, byte[].class)).isEqualTo(content);

        String encrypted = (String) call(HttpMethod.GET, "/profile/encrypt-password?plainPassword=secret", null).get("data");
        assertThat(JasyptEncryptor.decryptProperty(encrypted)).isEqualTo("secret").isNotEqualTo(encrypted);
    }

    @Test
    void missingProfileIsNotActivated() {
        assertThat(call(HttpMethod.GET, "/profile/activate?uid=root&sid=root&profileName=no-such-" + UUID.randomUUID(), null)
                .get("resultCode")).isNotEqualTo(0);
    }
}
