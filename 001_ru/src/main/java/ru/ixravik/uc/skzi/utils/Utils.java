/*
 * Static helpers with no state but a logger. An upload is copied into a temp directory of its own,
 * archives are unpacked or packed on disk, and XML files are rewritten in place, either normalized
 * or canonicalized. Failures surface as IOException or as one of the adapter's checked exceptions
 * with the cause attached. decodeResponse and isGZipped are the exceptions: they log the failure
 * and return null or false instead.
 */
package ru.ixravik.uc.skzi.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.sun.org.apache.xml.internal.security.Init;
import com.sun.org.apache.xml.internal.security.c14n.Canonicalizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Document;

import ru.ixravik.uc.skzi.exceptions.MyCanonicalizationException;
import ru.ixravik.uc.skzi.exceptions.NormalizationException;
import ru.ixravik.uc.skzi.exceptions.SaveMultipartFileToTmpDirException;

/**
 * File helpers of the adapter: temp copies of uploads, zip and gzip, request decoding, XML normalization and C14N.
 */
public class Utils {

    private static final Logger log = LoggerFactory.getLogger(Utils.class);

    private Utils() {
    }

    /**
     * Saves the upload under its original name in a new directory of java.io.tmpdir.
     */
    public static Path saveMultipartFileToTmpDir(MultipartFile file) throws SaveMultipartFileToTmpDirException {
        try {
            // A fresh random directory on each call keeps two uploads with the same original name
            // from overwriting each other.
            Path dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()));
            // getFileName drops any directory part of the client's name, so "in/rep.xml" is stored
            // as rep.xml; a null or blank name gets a random one.
            String name = file.getOriginalFilename() == null || file.getOriginalFilename().isBlank()
                    ? UUID.randomUUID().toString() : Path.of(file.getOriginalFilename()).getFileName().toString();
            Path path = dir.resolve(name);
            file.transferTo(path);
            return path;
        } catch (IOException | RuntimeException e) {
            throw new SaveMultipartFileToTmpDirException("Ошибка сохранения файла во временную директорию", e);
        }
    }

    /**
     * URL-decodes a request value (UTF-8); null when it can't be decoded.
     */
    public static String decodeResponse(String value) {
        try {
            // Besides %XX escapes, a plus sign decodes to a space; a malformed escape such as
            // "%G1" throws IllegalArgumentException, which ends in null.
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            log.error("Ошибка декодирования " + value, e);
            return null;
        }
    }

    /**
     * Recipients separated by ";" into a trimmed array; empty for an empty or undecodable value.
     */
    public static String[] prepareAbonentsArray(String abonents) {
        // Example: "Test%20Bank;%20Other " decodes to "Test Bank; Other " and yields ["Test Bank",
        // "Other"]; String.split drops trailing empty parts, so "a;" gives one element, while
        // "a;;b" keeps an empty middle one.
        String s = abonents == null ? null : decodeResponse(abonents);
        if (s == null || s.isBlank()) {
            return new String[0];
        }
        return Arrays.stream(s.split(";")).map(String::trim).toArray(String[]::new);
    }

    public static void decompress(String zipFile, String dir) throws IOException {
        try (InputStream in = new FileInputStream(zipFile)) {
            unzip(in, Path.of(dir));
        }
    }

    public static void decompressFromMultipartFile(MultipartFile zipFile, String dir) throws IOException {
        try (InputStream in = zipFile.getInputStream()) {
            unzip(in, Path.of(dir));
        }
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        // The base and every target are made absolute and normalized, so the prefix test compares
        // like paths; an entry named "../x" resolves outside the base and aborts the whole unpack.
        Path base = dir.toAbsolutePath().normalize();
        try (ZipInputStream zis = new ZipInputStream(in)) {
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                Path target = base.resolve(entry.getName()).normalize();
                if (!target.startsWith(base)) {
                    throw new IOException("Недопустимое имя в архиве: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent folders are created because a file entry may come without entries for
                    // its folders.
                    Files.createDirectories(target.getParent());
                    // Without REPLACE_EXISTING this fails on a file that already exists, including
                    // one written by a repeated entry name.
                    Files.copy(zis, target);
                }
            }
        }
    }

    /**
     * Zips the given files (flat, by name) into zipFile.
     */
    public static void compressFiles(File[] files, String zipFile) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(Path.of(zipFile)))) {
            for (File f : files) {
                // Directories and paths that don't exist are skipped; two files with the same name
                // from different folders make ZipOutputStream throw a duplicate-entry
                // ZipException.
                if (f.isFile()) {
                    zos.putNextEntry(new ZipEntry(f.getName()));
                    Files.copy(f.toPath(), zos);
                    zos.closeEntry();
                }
            }
        }
    }

    /**
     * True when the file starts with the GZIP magic bytes 1F 8B.
     */
    public static boolean isGZipped(File file) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // The second byte is read only if the first matches; read returns -1 at the end, so a
            // file shorter than two bytes counts as not GZIP.
            return in.read() == 0x1F && in.read() == 0x8B;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    public static void decompressGzip(Path source, Path target) throws IOException {
        // The target is created, or truncated if it exists, before any data is written.
        try (GZIPInputStream gis = new GZIPInputStream(Files.newInputStream(source));
             OutputStream out = Files.newOutputStream(target)) {
            gis.transferTo(out);
        }
    }

    /**
     * Parses the XML file, normalizes the DOM and writes it back over the file.
     */
    public static void normalizeXml(Path filePath) throws NormalizationException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE makes parsing fail, which surfaces as NormalizationException.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            Document doc = dbf.newDocumentBuilder().parse(filePath.toFile());
            doc.setXmlStandalone(true);
            // The whole document is in memory before the transformer opens the same file for
            // writing, which is what lets the result overwrite its source.
            doc.normalizeDocument();
            TransformerFactory tf = TransformerFactory.newInstance();
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            tf.newTransformer().transform(new DOMSource(doc), new StreamResult(filePath.toFile()));
        } catch (Exception e) {
            throw new NormalizationException("Ошибка при нормализации xml", e);
        }
    }

    /**
     * Rewrites the XML file in Canonical XML 1.0 (without comments).
     */
    public static void canonicalizeXml(Path filePath) throws MyCanonicalizationException {
        try {
            // Init.init registers the library's algorithms and has to run before
            // Canonicalizer.getInstance.
            Init.init();
            Canonicalizer canon = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
            // The whole file is read first because opening the output stream truncates that same
            // file.
            byte[] bytes = Files.readAllBytes(filePath);
            try (OutputStream out = Files.newOutputStream(filePath)) {
                canon.canonicalize(bytes, out, false);
            }
        } catch (Exception e) {
            throw new MyCanonicalizationException("Ошибка при каноникализации xml", e);
        }
    }
}
