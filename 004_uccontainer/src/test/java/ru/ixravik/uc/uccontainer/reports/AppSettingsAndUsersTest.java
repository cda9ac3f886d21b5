package ru.ixravik.uc.uccontainer.reports;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import ru.ixravik.uc.uccontainer.service.AppSettingsService;

class AppSettingsAndUsersTest extends ReportsTestBase {
    @Autowired
    private AppSettingsService appSettingsService;

    @Test
    void windowTitleIsStoredInTheDatabaseAndReadBack() {
        String title = "Дельта " + UUID.randomUUID();
        assertThat(call(HttpMethod.POST, "/app-settings/title", title).get("resultCode")).isEqualTo(0);
        assertThat(call(HttpMethod.GET, "/app-settings/title", null).get("data")).isEqualTo(title);
        assertThat(jdbc.queryForObject("select value from uncl_core.common_properties where name = 'ui.window.title'",
                String.class)).isEqualTo(title);
    }

    @Test
    void passwordsAreStoredEncryptedAndReadBackPlain() {
        for (String password : new String[] {"first-" + UUID.randomUUID(), "second-" + UUID.randomUUID()}) {
            call(HttpMethod.POST, "/app-settings/telnet-settings", Map.of("useTelnet", false, "host", "localhost",
                    "port", 23, "login", "u", "password", password));
            assertThat(jdbc.queryForObject("select value from uncl_core.common_properties where name = 'telnet.password'",
                    String.class)).isNotEqualTo(password);
            assertThat(appSettingsService.getTelnetSettings().getPassword()).isEqualTo(password);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void singleUserModeKnowsTheUserAsRoot() {
        Map<String, Object> user = (Map<String, Object>) call(HttpMethod.GET, "/security/userinfo", null).get("data");
        assertThat(user).containsEntry("uid", "root").containsEntry("authentication", "SINGLEUSER");
        assertThat((List<Map<String, Object>>) call(HttpMethod.GET, "/security/users-for-admin", null).get("data"))
                .singleElement().satisfies(u -> assertThat(u).containsEntry("uid", "root"));
        // users are not blocked in this mode
        Map<String, Object> blocked = (Map<String, Object>) call(HttpMethod.POST, "/security/user-deactivate?uid=root&sid=root", null).get("data");
        assertThat(blocked.get("resultCode")).isEqualTo(1);
        byte[] xlsx = rest.getForObject("/security/users-roles-xls", byte[].class);
        assertThat(new String(xlsx, 0, 2)).isEqualTo("PK");
    }
}
