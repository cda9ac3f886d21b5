/*
 * Builds the inputs the conveyor tests send: the sample report XML from the test classpath,
 * single-part multipart bodies, an in-memory ZIP taxonomy package whose one entry point is
 * ENTRY_POINT and whose schema declares three items in NS, and a 7z metadata package on disk.
 * metadataPackage nests the bytes of taxonomyZip, which goes through zip, beside an info XML that
 * names the nested archive. Callers usually give metadataPackage a directory from tempDir. The two
 * constants are the only state shared with tests, which compare responses against them.
 */
package ru.ixravik.uc.plugin.conveyor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.client.MultipartBodyBuilder;

/** Test data: the sample report of the mapping in mappings/, its taxonomy package and a metadata update package. */
final class Fixtures {
    /**
     * The href of the package's entry point document, which tests expect back from entry point
     * listings, converted XBRL and records the core keeps.
     */
    static final String ENTRY_POINT = "http://www.example.com/xbrl/rep/2024-01-01/ep/ep_nfo_0409001_q.xsd";
    /**
     * Target namespace of the schema in taxonomyZip, so the three declared items are qualified by
     * it.
     */
    static final String NS = "http://www.example.com/xbrl/rep/dic";

    private Fixtures() {
    }

    static byte[] sampleXml() {
        // If the resource is absent, the stream is null and readAllBytes throws
        // NullPointerException instead of the wrapped exception.
        try (var in = Fixtures.class.getResourceAsStream("/report_0409001.xml")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static MultipartBodyBuilder part(String name, byte[] content, String fileName) {
        MultipartBodyBuilder body = new MultipartBodyBuilder();
        // The file name makes the server see a file part rather than a plain field. The builder is
        // returned unbuilt so callers can add fields such as dates or ids.
        body.part(name, new ByteArrayResource(content)).filename(fileName);
        return body;
    }

    /** Taxonomy package (META-INF/taxonomyPackage.xml) of version 5.2.0 with the entry point of the sample mapping. */
    static byte[] taxonomyZip() throws IOException {
        String pkg = "<tp:taxonomyPackage xmlns:tp=\"http://xbrl.org/2016/taxonomy-package\"><tp:name>Отчетность</tp:name>"
                + "<tp:version>5.2.0</tp:version><tp:publicationDate>2024-01-01</tp:publicationDate><tp:entryPoints><tp:entryPoint>"
                + "<tp:name>Кредитные организации / Форма 0409001 / Квартальная</tp:name><tp:entryPointDocument href=\"" + ENTRY_POINT + "\"/>"
                + "</tp:entryPoint></tp:entryPoints></tp:taxonomyPackage>";
        String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xbrli=\"http://www.xbrl.org/2003/instance\" targetNamespace=\"" + NS + "\">"
                + "<xs:element name=\"Assets\" id=\"rep_Assets\" type=\"xbrli:monetaryItemType\" substitutionGroup=\"xbrli:item\" xbrli:periodType=\"instant\"/>"
                + "<xs:element name=\"Liabilities\" id=\"rep_Liabilities\" type=\"xbrli:monetaryItemType\" substitutionGroup=\"xbrli:item\" xbrli:periodType=\"instant\"/>"
                + "<xs:element name=\"Comment\" id=\"rep_Comment\" type=\"xbrli:stringItemType\" substitutionGroup=\"xbrli:item\" xbrli:periodType=\"instant\"/>"
                + "</xs:schema>";
        // Map.of iterates in no fixed order, so the order of the two entries in the archive can
        // vary between runs. Both entries sit under one top folder, tax/.
        return zip(Map.of("tax/META-INF/taxonomyPackage.xml", pkg, "tax/dic.xsd", xsd));
    }

    /**
     * Writes each value as UTF-8 under its key as the entry name, one entry per map key.
     */
    static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // Read only after the try block has closed the stream, since closing writes the ZIP
        // central directory that readers need.
        return out.toByteArray();
    }

    /** Metadata update package (7z): metadata-info.xml naming the taxonomy archive, and the archive. */
    static Path metadataPackage(Path dir) throws IOException {
        // The archive element names the nested entry added below, taxonomy.zip.
        String info = "<metadata><archive>taxonomy.zip</archive><version>5.2</version><date_version>20240101</date_version>"
                + "<name_rus>Метаданные 5.2</name_rus><plugin_id>140114</plugin_id><date_start>2024-01-01</date_start></metadata>";
        Path file = dir.resolve("meta-5.2.7z");
        try (SevenZOutputFile sevenZ = new SevenZOutputFile(file.toFile())) {
            add(sevenZ, "metadata-info.xml", info.getBytes(StandardCharsets.UTF_8));
            add(sevenZ, "taxonomy.zip", taxonomyZip());
        }
        return file;
    }

    /**
     * Each entry is put, written and closed in turn, because SevenZOutputFile expects
     * closeArchiveEntry before the next putArchiveEntry.
     */
    private static void add(SevenZOutputFile sevenZ, String name, byte[] data) throws IOException {
        SevenZArchiveEntry entry = new SevenZArchiveEntry();
        entry.setName(name);
        sevenZ.putArchiveEntry(entry);
        sevenZ.write(data);
        sevenZ.closeArchiveEntry();
    }

    static Path tempDir() throws IOException {
        // Creates a fresh directory on each call and does not remove it, so packages from
        // different tests never share a path.
        return Files.createTempDirectory("conveyor-test");
    }
}
