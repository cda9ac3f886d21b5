/*
 * Shared base for the update tests. One SpringBootTest setup on a random port puts every path
 * property under target/update-test, so subclasses get the same cached context and write only
 * there. It also provides a TestRestTemplate, a JdbcTemplate and an in-memory zip builder.
 */
package ru.ixravik.uc.uccontainer.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/** One shell context for the update-centre, NSI and cleaner tests; folders under target/update-test. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "paths.nsi=target/update-test/nsi/", "paths.nsi.tmp=target/update-test/nsi/tmp/",
        "paths.nsi.upload=target/update-test/nsi/upload/", "paths.uniclient-download=target/update-test/download/",
        "paths.pak_meta=target/update-test/pak_meta/", "paths.pak_meta.tmp=target/update-test/pak_meta/tmp/",
        "paths.pak_meta.upload=target/update-test/pak_meta/upload/", "paths.plugins-backend-xml=target/update-test/plugins-backend.xml",
        "paths.plugins=target/update-test/plugins/", "paths.uniclient-update=target/update-test/update/"})
abstract class UpdateTestBase {
    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected JdbcTemplate jdbc;

    /** Entries given as text, or as bytes (a zip inside a zip). */
    static byte[] zip(Map<String, ?> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zip is closed inside the try before toByteArray, because closing writes the central
        // directory that readers need.
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            // Entries follow the map's iteration order, which Map.of leaves unspecified; nothing
            // here depends on it.
            for (Map.Entry<String, ?> f : files.entrySet()) {
                z.putNextEntry(new ZipEntry(f.getKey()));
                // byte[] values go in raw, so a zip can nest another; any other value is written
                // as its toString in UTF-8.
                z.write(f.getValue() instanceof byte[] ? (byte[]) f.getValue() : f.getValue().toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }
}
