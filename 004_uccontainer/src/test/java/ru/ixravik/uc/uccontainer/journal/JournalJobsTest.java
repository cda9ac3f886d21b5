/*
 * Exercises the journal's HTTP API against the shared context of JournalTestBase. Each test makes
 * its own entries through pluginAction under a plugin name with a random suffix, so that filters
 * and counts see only its rows. Results are checked through REST replies, through SQL on the
 * uncl_core tables, through the UDP syslog socket, or by running a scheduler job by method name
 * with runScheduled. Several tests move tsbeg back to a fixed past date so that an hour filter or
 * an archive date range picks out just that row. Rows inserted by SQL are deleted in finally
 * blocks.
 */
package ru.ixravik.uc.uccontainer.journal;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import ru.ixravik.uc.uccontainer.service.SignaturaKeyServiceImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

/** Journal written by a plug-in: listed, filtered, exported, forwarded to syslog, archived and cleaned. */
class JournalJobsTest extends JournalTestBase {

    @Test
    void pluginEntryIsListedFilteredExportedAndSentToSyslog() throws Exception {
        // Eight hex characters of a random UUID keep the name unique in a database the other tests
        // share, so a total count of exactly 1 holds.
        String plugin = "JournalPlugin-" + UUID.randomUUID().toString().substring(0, 8);
        String msg = "done " + plugin;
        pluginAction(plugin, msg, false);

        // The body filters on pluginNameRus; the same body drives both the page and the export
        // below.
        Map<String, Object> filter = Map.of("filters", Map.of("lists", Map.of("pluginNameRus", List.of(plugin))));
        Map<?, ?> page = rest.exchange("/logger/operations?skip=0&take=10&requireTotalCount=true", HttpMethod.PUT,
                new HttpEntity<>(filter), Map.class).getBody();
        // The plug-in's action is one row even though it has an event; the event comes nested in
        // the row's "events" list.
        assertThat(page.get("totalCount")).isEqualTo(1);
        Map<?, ?> row = (Map<?, ?>) ((List<?>) page.get("data")).get(0);
        assertThat(row.get("msg")).isEqualTo(msg);
        assertThat((List<?>) row.get("events")).hasSize(1);
        // The plugin name must also appear among the values offered by /logger/filters.
        assertThat(rest.getForObject("/logger/filters", String.class)).contains(plugin);

        byte[] xlsx = rest.exchange("/logger/export?fileFormat=xlsx&fileName=j.xlsx", HttpMethod.PUT,
                new HttpEntity<>(filter), byte[].class).getBody();
        StringBuilder cells = new StringBuilder();
        // Every cell's text is appended with a '|' separator, so the whole first sheet can be
        // searched as one string for both the action's and the event's messages.
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            for (Row r : book.getSheetAt(0)) {
                for (Cell c : r) {
                    cells.append(c).append('|');
                }
            }
        }
        assertThat(cells).contains(msg, "event " + msg);

        StringBuilder syslog = new StringBuilder();
        // One 4096-byte buffer is reused for every datagram; getLength gives the size of the last
        // one received.
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        // Datagrams from other journal writes may arrive first, so they are collected until the
        // action's own line shows up. receive throws after the 10 s timeout set in the base class,
        // which fails the test instead of letting it hang.
        while (!syslog.toString().contains(plugin + " 1.0: " + msg)) {
            SYSLOG.receive(packet);
            syslog.append(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)).append('\n');
        }
        // The event line and the action line have different formats: the event's carries ",
        // версия: " and the "event " prefix, while the action's is "name version: message".
        assertThat(syslog).contains(plugin + ", версия: 1.0: event " + msg, plugin + " 1.0: " + msg);
    }

    /** The journal grid (DevExtreme): an hour filter, "not these values and not empty", and two sort columns. */
    @Test
    void gridFiltersByHourAndByExcludedValuesAndSortsByTwoColumns() {
        String plugin = "JournalGrid-" + UUID.randomUUID().toString().substring(0, 8);
        long first = pluginAction(plugin, "first", false);
        long second = pluginAction(plugin, "second", false);
        // Both actions fall on 2002-03-03, at 03:10 and 05:10, so an hour filter can tell them
        // apart.
        jdbc.update("update uncl_core.log_action_ext set tsbeg = '2002-03-03 03:10' where id = ?", first);
        jdbc.update("update uncl_core.log_action_ext set tsbeg = '2002-03-03 05:10' where id = ?", second);

        // month, day and hour are all 03: only the action of that hour
        assertThat(gridMsgs(null, Map.of("PLUGINNAMERUS", List.of(plugin), "TSBEG", List.of("2002/03/03/03"))))
                .containsExactly("first");
        // neither "first" nor an empty message
        assertThat(gridMsgs(null, Map.of("PLUGINNAMERUS", List.of(plugin), "!MSG", java.util.Arrays.asList("first", null))))
                .containsExactly("second");
        // MSG descending comes first, and "second" sorts after "first", so the expected order is
        // second, first; ID ascending only matters for equal messages.
        assertThat(gridMsgs("[{\"selector\":\"MSG\",\"desc\":true},{\"selector\":\"ID\",\"desc\":false}]",
                Map.of("PLUGINNAMERUS", List.of(plugin)))).containsExactly("second", "first");
    }

    /**
     * The filter map is posted as the body with upper-case column keys, where a "!" prefix
     * excludes values. The sort JSON goes in as a URI template variable so that it is encoded, and
     * null becomes an empty sort.
     */
    private List<Object> gridMsgs(String sort, Map<String, List<String>> filter) {
        Map<?, ?> page = rest.exchange("/logger/actions?skip=0&take=10&sort={s}", HttpMethod.POST, new HttpEntity<>(filter),
                Map.class, sort == null ? "" : sort).getBody();
        // The whole reply serves as the failure description, so an error body is visible when
        // "data" is not a list.
        assertThat(page.get("data")).as(String.valueOf(page)).isInstanceOf(List.class);
        // The cast to Object makes toList return List<Object>, which fits containsExactly with
        // strings.
        return ((List<?>) page.get("data")).stream().map(r -> (Object) ((Map<?, ?>) r).get("msg")).toList();
    }

    @Test
    void referenceActionsOfAPlugin() {
        String pluginId = "jrn-" + UUID.randomUUID().toString().substring(0, 8);
        // A PUT with a JSON list of actionId and actionName pairs installs the plug-in's reference
        // actions.
        rest.put("/logger/api/install-plugin-actions?pluginId={p}",
                List.of(Map.of("actionId", pluginId + "_A", "actionName", "Операция " + pluginId)), pluginId);
        assertThat(rest.getForObject("/logger/ref-actions?pluginId={p}", String.class, pluginId))
                .contains("Операция " + pluginId);
    }

    @Test
    void actionsInstalledAsJsonTextReplaceTheFormerOnes() {
        String pluginId = "jrn-" + UUID.randomUUID().toString().substring(0, 8);
        // The same actionId is installed twice under two names; only the second name may remain
        // afterwards.
        for (String name : List.of("Первая " + pluginId, "Вторая " + pluginId)) {
            LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            form.add("pluginId", pluginId);
            // Here the action list travels as JSON text inside a form field rather than as a JSON
            // body.
            form.add("loggerActionTypesList", "[{\"actionId\":\"" + pluginId + "_A\",\"actionName\":\"" + name + "\"}]");
            assertThat(rest.postForEntity("/logger/api/install-ext-actions", form, Void.class).getStatusCodeValue()).isEqualTo(200);
        }
        assertThat(rest.getForObject("/logger/ref-actions?pluginId={p}", String.class, pluginId))
                .contains("Вторая " + pluginId).doesNotContain("Первая " + pluginId);
    }

    @Test
    void failedArchiveKeepsTheJournal(@TempDir Path dir) throws Exception {
        // The row is moved to 2001-02-04, a day no other test archives, so its count is not
        // disturbed.
        long id = pluginAction("JournalArchFail-" + UUID.randomUUID().toString().substring(0, 8), "not archived", false);
        jdbc.update("update uncl_core.log_action_ext set tsbeg = '2001-02-04 10:00' where id = ?", id);
        // a folder stands where the CSV is to be written, then where the zip is
        for (String taken : List.of("arch.csv", "arch.zip")) {
            // A folder with the target file's name makes the write fail, first for the CSV and
            // then for the zip. In both cases the reply must be 1 and the row must still be in the
            // journal, so cleaning does not happen after a failed archive.
            Path folder = Files.createDirectory(dir.resolve(taken));
            Map<?, ?> res = rest.getForObject("/logger/archive-clean-manual?archive=true&dateBegin=04.02.2001&dateEnd=04.02.2001"
                    + "&fileName=arch.zip&directory={d}", Map.class, dir.toString());
            assertThat(res.get("resultCode")).as(taken).isEqualTo(1);
            assertThat(jdbc.queryForObject("select count(*) from uncl_core.log_action_ext where id = ?", Integer.class, id))
                    .as(taken).isEqualTo(1);
            // Removing the folder leaves the directory free for the next case.
            Files.delete(folder);
        }
    }

    @Test
    void manualArchiveZipsAndCleansTheRange(@TempDir Path dir) throws Exception {
        String plugin = "JournalArch-" + UUID.randomUUID().toString().substring(0, 8);
        long id = pluginAction(plugin, "to archive", false);
        jdbc.update("update uncl_core.log_action_ext set tsbeg = '2001-02-03 10:00' where id = ?", id);

        // dateBegin and dateEnd use dd.MM.yyyy and are the same day, so the range is just 3
        // February 2001, where the row was moved.
        Map<?, ?> res = rest.getForObject("/logger/archive-clean-manual?archive=true&dateBegin=03.02.2001&dateEnd=03.02.2001"
                + "&fileName=arch.zip&directory={d}", Map.class, dir.toString());
        assertThat(res.get("resultCode")).isEqualTo(0);
        assertThat(Files.size(dir.resolve("arch.zip"))).isPositive();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(dir.resolve("arch.zip")))) {
            zip.getNextEntry(); // the action's row and its event's, each with the name of its state
            // The action's message is "to archive" and its event's is "event to archive", so
            // exactly two CSV lines contain it.
            assertThat(new String(zip.readAllBytes(), StandardCharsets.UTF_8).lines().filter(l -> l.contains("to archive")))
                    .hasSize(2).allMatch(l -> l.contains(",Выполнено"));
        }
        // After a successful archive, the archived range is cleaned from the journal.
        assertThat(jdbc.queryForObject("select count(*) from uncl_core.log_action_ext where id = ?", Integer.class, id))
                .isZero();

        // A request with no dateBegin and a file name that climbs out of the directory with "../"
        // is refused with code 1.
        Map<?, ?> bad = rest.getForObject("/logger/archive-clean-manual?archive=true&dateEnd=03.02.2001"
                + "&fileName=../x.zip&directory={d}", Map.class, dir.toString());
        assertThat(bad.get("resultCode")).isEqualTo(1);
    }

    @Test
    void scheduledArchiveRunsOnceSetUp(@TempDir Path dir) throws Exception {
        // A directory that does not exist is refused with code 1.
        Map<?, ?> bad = rest.postForObject("/logger/archive-auto-settings?archive=true&period=DAY&directory={d}", null,
                Map.class, "/nonexistent/" + UUID.randomUUID());
        assertThat(bad.get("resultCode")).isEqualTo(1);

        String msg = "auto archive " + UUID.randomUUID();
        // The notice is asked for so that the test can check later that the notification outlives
        // the deleted journal entry.
        long id = pluginAction("JournalAuto", msg, true);
        String count = "select count(*) from uncl_core.log_action_ext where id = " + id;
        try {
            Map<?, ?> res = rest.postForObject("/logger/archive-auto-settings?archive=true&period=DAY&directory={d}", null,
                    Map.class, dir.toString());
            assertThat(res.get("resultCode")).isEqualTo(0);
            // the run ends by noting today as the last archive date
            String done = "select count(*) from uncl_core.log_arch_settings where last_archive_date = current_date";
            // Polls up to 60 times every 500 ms, about 30 s, for the settings row to show today's
            // date.
            for (int i = 0; i < 60 && jdbc.queryForObject(done, Integer.class) == 0; i++) {
                Thread.sleep(500);
            }
            // The test expects the entry written today to be gone once the DAY run has finished.
            assertThat(jdbc.queryForObject(count, Integer.class)).isZero();
            try (Stream<Path> files = Files.list(dir)) {
                assertThat(files.map(f -> f.getFileName().toString())).anyMatch(f -> f.startsWith("events_log_"));
            }
            // its notice stays, without the journal entry
            assertThat(rest.getForObject("/shell/notification/list", String.class)).contains(msg);
        } finally {
            // Deleting the settings keeps the scheduled archive from acting on other tests'
            // entries.
            jdbc.update("delete from uncl_core.log_arch_settings");
        }
    }

    /** An LK package sent two hours ago without receipts: one warning with a notice, not repeated on the next run. */
    @Test
    void overdueReceiptsAreNoticedOnce() {
        String guid = UUID.randomUUID().toString();
        // Inserts an outgoing package whose date_send is two hours back; the type and state ids
        // are the values this check reacts to.
        Integer id = jdbc.queryForObject("insert into uncl_core.tpkg_out (type_id, state_id, date_send, guid_tpkg) "
                + "values (2, 2, now() - interval '2 hours', ?) returning id", Integer.class, guid);
        try {
            // Running the job twice and still finding one notification below shows the second run
            // does not warn again.
            runScheduled("notifyDelayReceipts");
            runScheduled("notifyDelayReceipts");
        } finally {
            jdbc.update("delete from uncl_core.tpkg_out where id = ?", id);
        }
        // The notification is found through its journal entry, whose message must name both this
        // package's id and its GUID.
        assertThat(jdbc.queryForList("select n.id from uncl_core.notification n join uncl_core.log_action_ext a "
                + "on a.id = n.log_action_ext_id where a.msg like ?", Long.class, "%упаковке id " + id + ", GUID " + guid + "%"))
                .hasSize(1);
    }

    @Test
    void cryptoProExpiryCheckWritesTheJournal() {
        // The highest id before the run, or 0 on an empty table, so only entries the job writes
        // are checked.
        Long last = jdbc.queryForObject("select coalesce(max(id), 0) from uncl_core.log_action_ext", Long.class);
        // The certificate ends in 5 days and its key in 400, so only the certificate's date is
        // near its end.
        Long id = jdbc.queryForObject("insert into uncl_core.cryptopro_private_cert (cert_name, not_after, not_after_key, "
                + "sign_type_role_id) values ('jrn', now() + interval '5 days', now() + interval '400 days', 4) returning id",
                Long.class);
        try {
            runScheduled("checkCertsExpiration");
        } finally {
            jdbc.update("delete from uncl_core.cryptopro_private_cert where id = ?", id);
        }
        assertThat(jdbc.queryForList("select msg from uncl_core.log_action_ext where id > ?", String.class, last))
                .anyMatch(m -> m.startsWith("Срок окончания сертификата у неопределенного пользователя, роли Исполнитель"));
    }

    /**
     * The Signatura key check is called directly on the service rather than through the scheduler.
     */
    @Autowired
    SignaturaKeyServiceImpl signaturaKeys;

    @Test
    void signaturaExpiryCheckWritesTheJournal() {
        String key = "key-" + UUID.randomUUID();
        // The certificate ends in 5 days and the key ended yesterday, so one run must write two
        // entries: an "expires soon" one and an "expired" one.
        jdbc.update("insert into uncl_core.signatura_system_key (name, cert_date_to, key_date_to) values (?, ?, ?)",
                key, LocalDate.now().plusDays(5), LocalDate.now().minusDays(1));
        try {
            signaturaKeys.autoCheckKeysAndCertsExpirationDate();
        } finally {
            jdbc.update("delete from uncl_core.signatura_system_key where name = ?", key);
        }
        // Entries are matched by the key name in double quotes, the way the messages quote it.
        List<String> msgs = jdbc.queryForList("select msg from uncl_core.log_action_ext where msg like ?", String.class,
                "%\"" + key + "\"%");
        assertThat(msgs).hasSize(2).anyMatch(m -> m.contains("сертификата") && m.contains("истекает"))
                .anyMatch(m -> m.contains("истёк"));
    }

    /** The SVK's telnet login, stood in for by a local socket: "login:", "password:", then the verdict. */
    @Test
    void telnetLoginToTheSvk() throws Exception {
        try (ServerSocket svk = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                // The server answers connection after connection. Closing the socket at the end of
                // the try makes accept throw; the exception is caught, and the loop then ends on
                // isClosed.
                while (!svk.isClosed()) {
                    try (Socket c = svk.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        PrintWriter out = new PrintWriter(c.getOutputStream(), true);
                        out.print("login:");
                        out.flush();
                        String login = in.readLine();
                        // A client that disconnects before sending a login gets no password
                        // prompt.
                        if (login == null) {
                            continue;
                        }
                        out.print("password:");
                        out.flush();
                        String password = in.readLine();
                        out.print("svk".equals(login.trim()) && "pw".equals(password.trim())
                                ? "Authentication Successful" : "Authentication Failed");
                        out.flush();
                    } catch (Exception e) {
                        // socket closed at the end of the test
                    }
                }
            });
            server.start();
            // A mutable copy, so the password can be replaced for the failing attempt.
            Map<String, Object> settings = new java.util.HashMap<>(Map.of("useTelnet", true, "host", "localhost",
                    "port", svk.getLocalPort(), "login", "svk", "password", "pw"));
            // The right login and password must give the success message.
            Map<?, ?> ok = rest.postForObject("/app-settings/check-and-authenticate-telnet", settings, Map.class);
            assertThat(ok.get("message")).isEqualTo("Telnet-авторизация прошла успешно.");
            settings.put("password", "wrong");
            assertThat(rest.postForObject("/app-settings/check-and-authenticate-telnet", settings, Map.class)
                    .get("resultCode")).isEqualTo(1);
        }
    }
}
