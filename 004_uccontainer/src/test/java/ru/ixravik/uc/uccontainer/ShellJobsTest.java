/*
 * Drives the running shell over real HTTP on a random port and checks each info endpoint's Result
 * code, message and data, or the raw body and headers for file downloads. The tests share the JVM
 * working directory: the help path is resolved against it, and the info test may create README.md
 * there. That test deletes the file afterwards only if it created it.
 */
package ru.ixravik.uc.uccontainer;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;

import ru.ixravik.uc.uccontainer.model.dto.Result;

/**
 * The shell's info jobs over HTTP, in the context the start class builds (with DeltaInitializer, against
 * PostgreSQL with Liquibase applied). The context is closed after the class: a shell left running would
 * also act on the stop file of ShellLifecycleTest.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ContextConfiguration(initializers = DeltaInitializer.class)
@ActiveProfiles("test")
@DirtiesContext
class ShellJobsTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void pingAnswers() {
        Result r = rest.getForObject("/ping", Result.class);
        assertThat(r.getResultCode()).isZero();
        assertThat(r.getMessage()).isEqualTo("ping success");
    }

    @Test
    @SuppressWarnings("unchecked")
    void versionIsTheBuiltOneAndNotDemoOnPostgres() {
        Result r = rest.getForObject("/version", Result.class);
        Map<String, Object> data = (Map<String, Object>) r.getData();
        // The message must start like a dotted numeric version; any suffix is allowed, so
        // "1.2.3-SNAPSHOT" passes. The same string must also appear under "version" in the data
        // map.
        assertThat(r.getMessage()).matches("\\d+(\\.\\d+)+.*").isEqualTo(data.get("version"));
        assertThat(data.get("isDemo")).isEqualTo(false);
    }

    @Test
    void helpNamesTheManualAndItsFullPath() {
        Result r = rest.getForObject("/help", Result.class);
        assertThat(r.getMessage()).isEqualTo("target/shell/docs/help.pdf");
        // The message holds the relative path, while data holds that path made absolute against
        // the working directory of the test JVM.
        assertThat(r.getData()).isEqualTo(Path.of("target/shell/docs/help.pdf").toAbsolutePath().toString());
    }

    @Test
    void infoServesReadmeOfTheWorkingDirectory() throws Exception {
        Path readme = Path.of("README.md");
        // This flag records whether a real README was already present, so the finally block
        // removes only a file this test wrote.
        boolean existed = Files.exists(readme);
        if (!existed) {
            Files.writeString(readme, "# Что нового\nверсия 1\n");
        }
        try {
            String text = Files.readString(readme);
            ResponseEntity<byte[]> file = rest.getForEntity("/info", byte[].class);
            assertThat(new String(file.getBody(), StandardCharsets.UTF_8)).isEqualTo(text);
            assertThat(file.getHeaders().getContentDisposition().getFilename()).isEqualTo("README.md");
            // The text endpoint is expected to end with exactly one added newline when the file
            // lacks one: "a" becomes "a\n", while "a\n" stays unchanged.
            assertThat(rest.getForObject("/info-text", String.class)).isEqualTo(text.endsWith("\n") ? text : text + "\n");
        } finally {
            if (!existed) {
                Files.delete(readme);
            }
        }
    }

    @Test
    void checkDirectoryTellsWritableFromMissing(@TempDir Path dir) {
        // The path travels Base64-encoded and is passed as a URI template variable, so the
        // template expands it instead of splicing in a raw file system path.
        Result ok = rest.getForObject("/check-directory?path={p}", Result.class, encode(dir.toString()));
        Result missing = rest.getForObject("/check-directory?path={p}", Result.class, encode(dir.resolve("none").toString()));
        assertThat(ok.getResultCode()).isZero();
        // The existing temp directory yields code 0, and its absent child "none" yields code 1.
        assertThat(missing.getResultCode()).isEqualTo(1);
    }

    @Test
    @SuppressWarnings("unchecked")
    void noUpdateReadyWhileTheUpdateFolderIsEmpty() {
        // A null body here means the endpoint returned no content while nothing is waiting in the
        // update folder.
        assertThat(rest.getForObject("/update-info", String.class)).isNull();
        Result r = rest.getForObject("/common-info", Result.class);
        assertThat(r.getResultCode()).isZero();
        assertThat((Map<String, Object>) r.getData()).containsEntry("isUpdating", false).containsEntry("updatingText", "");
    }

    @Test
    void startPageIsServed() {
        ResponseEntity<String> page = rest.getForEntity("/", String.class);
        assertThat(page.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(page.getBody()).contains("<title>Дельта</title>");
    }

    /**
     * The URL-safe alphabet uses - and _ in place of + and /, so the encoded path avoids
     * characters that have special meaning in a query string.
     */
    private static String encode(String path) {
        return Base64.getUrlEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }
}
