/*
 * Tests the cleanup endpoint through the REST client inherited from UpdateTestBase. Each test
 * seeds files under target/update-test/download/<folder>, posts the folder names to
 * /api/cleanup/execute, and then checks which files remain on disk.
 */
package ru.ixravik.uc.uccontainer.update;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CleanupTest extends UpdateTestBase {

    @Test
    void keepsNewestVersionAndReportsUnknownFolder() throws Exception {
        Path dir = Files.createDirectories(Path.of("target/update-test/download/delta-ko"));
        // Compared as text, 1.9.3 would sort highest, yet 1.10.0 must be the survivor, so this
        // expectation holds only if versions are compared part by part as numbers.
        for (String v : new String[] {"1.2.0", "1.10.0", "1.9.3"}) {
            Files.writeString(dir.resolve("delta-ko-app-" + v + ".zip"), "zip " + v);
        }
        // A file that is not an archive is expected to be left untouched.
        Files.writeString(dir.resolve("notes.txt"), "kept");

        Map<?, ?> r = rest.postForObject("/api/cleanup/execute",
                NsiV1Test.json("{\"foldersToClean\":[\"delta-ko\"]}"), Map.class);
        // Prints the whole response on failure, so the reason for an unsuccessful cleanup is
        // visible.
        assertThat(r.get("success")).as(String.valueOf(r)).isEqualTo(true);
        try (var files = Files.list(dir)) {
            assertThat(files.map(p -> p.getFileName().toString()))
                    .containsExactlyInAnyOrder("delta-ko-app-1.10.0.zip", "notes.txt");
        }

        Map<?, ?> unknown = rest.postForObject("/api/cleanup/execute",
                NsiV1Test.json("{\"foldersToClean\":[\"no-such-folder\"]}"), Map.class);
        // A folder name the endpoint does not know is reported with success false rather than
        // skipped.
        assertThat(unknown.get("success")).isEqualTo(false);
    }

    /** nsi-update.xml lists the archives as published, with "Delta-"; the download stores them without it. */
    @Test
    void keepsTheClassifierListedWithItsPrefix() throws Exception {
        Path dir = Files.createDirectories(Path.of("target/update-test/download/nsi"));
        // The index names the newer archive with a "Delta-" prefix, while the file on disk is
        // stored without it.
        Files.writeString(dir.resolve("nsi-update.xml"), "<issues><nsi><ref_book><archive>Delta-REF_CNTR_20261215.zip</archive>"
                + "<ref_name>REF_CNTR</ref_name></ref_book></nsi></issues>");
        Files.writeString(dir.resolve("REF_CNTR_20261215.zip"), "new");
        Files.writeString(dir.resolve("REF_CNTR_20250101.zip"), "old");

        rest.postForObject("/api/cleanup/execute", NsiV1Test.json("{\"foldersToClean\":[\"nsi\"]}"), Map.class);
        assertThat(dir.resolve("REF_CNTR_20261215.zip")).exists();
        // The archive for the same ref_name that the index does not list is expected to be
        // removed.
        assertThat(dir.resolve("REF_CNTR_20250101.zip")).doesNotExist();
    }
}
