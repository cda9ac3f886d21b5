/*
 * Integration tests for application settings and single-user security, driven over HTTP through
 * the base class's call helper and checked directly in the database through jdbc. Settings such as
 * the window title, telnet, update, restarter, mail and storage are written and read back, and one
 * test reads them from a freshly started second application context. Other tests cover shell
 * function lookup by code and plug-in role create, replace and delete. Tests that change shared
 * rows in uncl_core.common_properties run inside keepingSettings, which saves the named rows
 * first, then restores them and clears the server caches, so later tests see the earlier values.
 */
package ru.ixravik.uc.uccontainer.reports;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpMethod;

import ru.ixravik.uc.uccontainer.DeltaCoreApplication;
import ru.ixravik.uc.uccontainer.model.db.security.ShellFunc;
import ru.ixravik.uc.uccontainer.model.dto.security.DefaultShellFunc;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaShellRole;
import ru.ixravik.uc.uccontainer.repo.security.PluginRoleRepository;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;

/**
 * Uses the application, jdbc and rest template from ReportsTestBase; the two autowired beans let
 * tests reach the settings service and the role repository directly, without HTTP.
 */
class AppSettingsAndUsersTest extends ReportsTestBase {
    @Autowired
    private AppSettingsService appSettingsService;
    @Autowired
    private PluginRoleRepository pluginRoleRepository;

    @Test
    void windowTitleIsStoredInTheDatabaseAndReadBack() {
        // The random suffix makes the title differ from anything an earlier run stored, so the
        // reads below can't pass on a stale value.
        String title = "Дельта " + UUID.randomUUID();
        assertThat(call(HttpMethod.POST, "/app-settings/title", title).get("resultCode")).isEqualTo(0);
        assertThat(call(HttpMethod.GET, "/app-settings/title", null).get("data")).isEqualTo(title);
        // Reads the row directly to show the title is persisted under 'ui.window.title', not only
        // held in memory.
        assertThat(jdbc.queryForObject("select value from uncl_core.common_properties where name = 'ui.window.title'",
                String.class)).isEqualTo(title);
    }

    @Test
    void passwordsAreStoredEncryptedAndReadBackPlain() {
        // Two different passwords in turn, so the second pass checks that overwriting an existing
        // value is also encrypted and decrypted, not just the first insert.
        for (String password : new String[] {"first-" + UUID.randomUUID(), "second-" + UUID.randomUUID()}) {
            call(HttpMethod.POST, "/app-settings/telnet-settings", Map.of("useTelnet", false, "host", "localhost",
                    "port", 23, "login", "u", "password", password));
            // The stored value must differ from the plain text while the service below returns the
            // plain text: it is encrypted on write and decrypted on read.
            assertThat(jdbc.queryForObject("select value from uncl_core.common_properties where name = 'telnet.password'",
                    String.class)).isNotEqualTo(password);
            assertThat(appSettingsService.getTelnetSettings().getPassword()).isEqualTo(password);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void singleUserModeKnowsTheUserAsRoot() {
        // In single-user mode the identity is fixed to root, and the admin user list holds exactly
        // that one entry.
        Map<String, Object> user = (Map<String, Object>) call(HttpMethod.GET, "/security/userinfo", null).get("data");
        assertThat(user).containsEntry("uid", "root").containsEntry("authentication", "SINGLEUSER");
        assertThat((List<Map<String, Object>>) call(HttpMethod.GET, "/security/users-for-admin", null).get("data"))
                .singleElement().satisfies(u -> assertThat(u).containsEntry("uid", "root"));
        // users are not blocked in this mode
        Map<String, Object> blocked = (Map<String, Object>) call(HttpMethod.POST, "/security/user-deactivate?uid=root&sid=root", null).get("data");
        // The data of the response is itself a result; its resultCode 1 means the deactivation was
        // refused.
        assertThat(blocked.get("resultCode")).isEqualTo(1);
        byte[] xlsx = rest.getForObject("/security/users-roles-xls", byte[].class);
        // An XLSX file is a ZIP container, so its first two bytes are the ZIP signature 'PK'; this
        // checks the export is a workbook without parsing it.
        assertThat(new String(xlsx, 0, 2)).isEqualTo("PK");
    }

    @Test
    void eachShellFunctionIsFoundByItsOwnCode() {
        // Round trip over every constant: findByCode must map each code back to its own constant,
        // so two constants sharing a code would fail here, because only one of them can be
        // returned.
        for (DefaultShellFunc.Names function : DefaultShellFunc.Names.values()) {
            assertThat(DefaultShellFunc.findByCode(function.getCode())).isEqualTo(function);
        }
    }

    @Test
    void functionsOfAShellRoleAreListed() {
        // The reader role's functions are compared by name, in any order, against exactly these
        // three and no others.
        assertThat(pluginRoleRepository.getFunctionList(DeltaShellRole.DELTA_SHELL_READER.getId())).extracting(ShellFunc::getName)
                .containsExactlyInAnyOrder("Shell.Manage.Logs", "Shell.Manage.ED", "Shell.Manage.Documents");
    }

    /** Runs the body and puts the settings it may change back as they were in the database. */
    private void keepingSettings(List<String> names, Runnable body) {
        // Builds one '?' per name, so three names give 'in (?,?,?)'. It saves name, value and the
        // encrypted flag so encrypted rows come back exactly as stored; names with no row yet are
        // simply absent from saved.
        List<Map<String, Object>> saved = jdbc.queryForList("select name, value, encrypted from uncl_core.common_properties where name in ("
                + String.join(",", Collections.nCopies(names.size(), "?")) + ")", names.toArray());
        // The finally block restores the rows even when an assertion inside the body fails.
        try {
            body.run();
        } finally {
            // Deletes every named row, including rows the body created, then re-inserts only the
            // saved ones, so a setting that did not exist before stays absent.
            names.forEach(name -> jdbc.update("delete from uncl_core.common_properties where name = ?", name));
            saved.forEach(row -> jdbc.update("insert into uncl_core.common_properties (name, value, encrypted) values (?, ?, ?)",
                    row.get("name"), row.get("value"), row.get("encrypted")));
            // The restore bypasses the server, so its caches are cleared afterwards; otherwise it
            // could keep serving the values the body wrote.
            call(HttpMethod.POST, "/app-settings/clean-all-caches", null);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void settingsWrittenAreReadBackAfterTheShellStartsAgain() {
        // Every property the writes below can touch, so keepingSettings puts each of them back
        // afterwards.
        List<String> names = List.of("ui.window.title", "update.url", "cryptopro.timestamp.use", "cryptopro.timestamp.url",
                "cryptopro.timestamp.spare_url", "app.start_command", "app.start_command.use", "app.autorestart.use",
                "app.autorestart.time.use", "app.autorestart.delay", "app.autorestart.time", "app.cbr.ru.host", "storage.dir",
                "archive.dir", "mail.updateinfo.notice.use", "mail.updateinfo.notice.recipients", "mail.notice.use", "mail.notice.smtp.host",
                "mail.notice.smtp.port", "mail.notice.smtp.login", "mail.notice.smtp.password", "mail.notice.smtp.protocol",
                "mail.notice.smtp.sender_addr", "mail.notice.smtp.ssl");
        keepingSettings(names, () -> {
            String title = "Дельта " + UUID.randomUUID();
            Map<String, Object> timestamp = Map.of("isTimestampUsed", true, "timestampUrl", "http://localhost:1/tsp", "timestampSpareUrl", "http://localhost:2/tsp");
            // cbrRuHost is taken from the current restarter settings and sent back unchanged, so
            // the round trip checks the other fields without altering it.
            Map<String, Object> restarter = Map.of("isUsedAppStartCmd", true, "appStartCmd", "./delta --restart", "isUsedAutorestart", false,
                    "isUsedAutorestartAtTime", false, "autorestartDelay", 90, "autorestartTime", "02:30:00",
                    "cbrRuHost", ((Map<String, Object>) call(HttpMethod.GET, "/app-settings/restarter", null).get("data")).get("cbrRuHost"));
            Map<String, Object> notices = Map.of("useMailNoticeService", false, "host", "localhost", "port", "2525", "login", "delta",
                    "protocol", "smtp", "senderAddr", "delta@bank.ru", "useSSL", false);
            // The password goes only into the copy that is written. notices stays without it so
            // containsAllEntriesOf below can compare the other fields, because the password read
            // back is not the plain text.
            Map<String, Object> noticesWithPassword = new HashMap<>(notices);
            noticesWithPassword.put("password", "secret");
            // The hash of the random title gives each run its own directory under target.
            String storage = Path.of("target", "storage-" + title.hashCode()).toAbsolutePath().toString();
            // Each pair is an endpoint suffix and its body. The update URL and the recipient list
            // carry surrounding spaces so the reads can show how the server normalizes them.
            for (Object[] write : new Object[][] {{"title", title}, {"upd-settings", " http://localhost:1/upd "}, {"cryptopro/timestamp", timestamp},
                    {"restarter", restarter}, {"notification/mailconfig", noticesWithPassword}, {"storage-dir", storage}, {"archive-dir", storage + "-arch"},
                    {"notification/send-update-info", true}, {"notification/send-update-info/recipients", " a@bank.ru, b@bank.ru "}}) {
                // as() labels a failure with the endpoint suffix, so the report names the write
                // that failed.
                assertThat(call(HttpMethod.POST, "/app-settings/" + write[0], write[1]).get("resultCode")).as((String) write[0]).isEqualTo(0);
            }
            // Starts a separate application context on a random free port; the values it returns
            // can't come from the first context's memory. try-with-resources closes it at the end
            // of the block.
            try (ConfigurableApplicationContext again = new SpringApplicationBuilder(DeltaCoreApplication.class).run("--server.port=0")) {
                TestRestTemplate shell = new TestRestTemplate(new RestTemplateBuilder()
                        .rootUri("http://localhost:" + again.getEnvironment().getProperty("local.server.port")));
                Function<String, Object> read = path -> shell.getForObject("/app-settings/" + path, Map.class).get("data");
                assertThat(read.apply("title")).isEqualTo(title);
                assertThat(read.apply("upd-settings")).isEqualTo("http://localhost:1/upd/");
                assertThat((Map<String, Object>) read.apply("cryptopro/timestamp")).containsAllEntriesOf(timestamp);
                assertThat((Map<String, Object>) read.apply("restarter")).containsAllEntriesOf(restarter);
                // The password must come back as neither the plain text nor null.
                assertThat((Map<String, Object>) read.apply("notification/mailconfig")).containsAllEntriesOf(notices)
                        .extractingByKey("password").isNotIn("secret", null);
                assertThat(read.apply("storage-dir")).isEqualTo(storage);
                assertThat(read.apply("archive-dir")).isEqualTo(storage + "-arch");
                assertThat(read.apply("notification/send-update-info")).isEqualTo(true);
                // The addresses come back without spaces, joined by a bare comma.
                assertThat(read.apply("notification/send-update-info/recipients")).isEqualTo("a@bank.ru,b@bank.ru");
            }
        });
    }

    @Test
    void cachedSettingsAreReadAgainOnceTheCachesAreCleaned() {
        // Only these two rows change in this test, so only they are saved and restored.
        keepingSettings(List.of("update.url", "plugin.autoupdate"), () -> {
            call(HttpMethod.POST, "/app-settings/upd-settings", "http://localhost:1/a/");
            call(HttpMethod.POST, "/app-settings/upd-settings/plugin/autoupdate", false);
            assertThat(call(HttpMethod.GET, "/app-settings/upd-settings", null).get("data")).isEqualTo("http://localhost:1/a/");
            assertThat(call(HttpMethod.GET, "/app-settings/upd-settings/plugin/autoupdate", null).get("data")).isEqualTo(false);
            // another shell on the same database changes them
            jdbc.update("update uncl_core.common_properties set value = case name when 'update.url' then 'http://localhost:1/b/' else '1' end "
                    + "where name in ('update.url', 'plugin.autoupdate')");
            // Still the old URL although the row changed, so the value is served from a cache.
            assertThat(call(HttpMethod.GET, "/app-settings/upd-settings", null).get("data")).isEqualTo("http://localhost:1/a/");
            assertThat(call(HttpMethod.POST, "/app-settings/clean-all-caches", null).get("resultCode")).isEqualTo(0);
            // Once the caches are cleared both settings are read from the rows again, and the '1'
            // written for plugin.autoupdate reads back as true.
            assertThat(call(HttpMethod.GET, "/app-settings/upd-settings", null).get("data")).isEqualTo("http://localhost:1/b/");
            assertThat(call(HttpMethod.GET, "/app-settings/upd-settings/plugin/autoupdate", null).get("data")).isEqualTo(true);
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void pluginRolesAreCreatedReplacedAndDeleted() {
        // An eight-character random id keeps this plug-in apart from other runs. The row is
        // inserted directly because roles for an unknown plug-in are refused, as checked below.
        String plugin = "p" + UUID.randomUUID().toString().substring(0, 8);
        jdbc.update("insert into uncl_core.plugin (plugin_id, plugin_name, version) values (?, ?, '1.0')", plugin, plugin);
        String roles = "/security/read-plugin-roles?plugin-id=" + plugin;
        assertThat((String) call(HttpMethod.POST, "/security/create-plugin-role?plugin-id=" + plugin + "&role=r1", null).get("message")).startsWith("ID: ");
        // Creating r2 and r1 again leaves two roles, not three: the existing r1 is not duplicated.
        call(HttpMethod.POST, "/security/create-plugin-roles?plugin-id=" + plugin + "&roles=r2,r1", null);
        assertThat((List<String>) call(HttpMethod.GET, roles, null).get("data")).containsExactlyInAnyOrder("r1", "r2");
        // update-plugin-roles replaces the whole set, so r1 and r2 go and only r3 remains.
        assertThat(call(HttpMethod.PUT, "/security/update-plugin-roles?plugin-id=" + plugin + "&roles=r3", null).get("resultCode")).isEqualTo(0);
        assertThat((List<String>) call(HttpMethod.GET, roles, null).get("data")).containsExactly("r3");
        call(HttpMethod.DELETE, "/security/delete-plugin-role?plugin-id=" + plugin + "&role=r3", null);
        assertThat((List<String>) call(HttpMethod.GET, roles, null).get("data")).isEmpty();
        // a plug-in the shell does not know gets no roles
        assertThat(call(HttpMethod.POST, "/security/create-plugin-role?plugin-id=no-" + plugin + "&role=r1", null).get("resultCode")).isEqualTo(1);
        assertThat(call(HttpMethod.GET, "/security/users-roles", null).get("resultCode")).isEqualTo(0);
        // Logout is checked only for a 2xx status.
        assertThat(rest.getForEntity("/security/logout", String.class).getStatusCode().is2xxSuccessful()).isTrue();
    }
}
