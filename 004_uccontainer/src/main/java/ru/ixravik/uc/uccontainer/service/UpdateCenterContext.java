/*
 * Base class for the update center. It holds the service state, date formats and a shared cache
 * flag, and provides helpers to download, verify and unpack update packages. A package is
 * downloaded into a .cache directory, its SHA3-512 and MD5 checksums are compared with the
 * expected values, and it is then unpacked or moved into place. Zip reading is done by streaming:
 * an entry is matched by its base file name without regard to case, and nested zips are searched
 * through a temporary file. Arj archives are unpacked by running the external arj command in a
 * temporary directory.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefNsi;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.StatusNsi;
import ru.ixravik.uc.uccontainer.model.xml.update.plugin.Metadata;
import ru.ixravik.uc.uccontainer.utils.SystemUtils;
import ru.ixravik.uc.uccontainer.utils.Version;

/**
 * Общая часть центра обновлений: состояние, форматы дат, загрузка файлов по HTTP с проверкой
 * контрольных сумм и разбор загруженных архивов (zip, вложенные zip, arj через утилиту arj).
 */
public abstract class UpdateCenterContext {

    private static final Logger log = LoggerFactory.getLogger(UpdateCenterContext.class);

    /**
     * READY, UPDATING and ERROR are the values the state field can take.
     */
    public enum UPDATE_CENTER_STATE { READY, UPDATING, ERROR }

    public static final StatusNsi UPDATE_CLASSIFIER = StatusNsi.UPDATE;
    public static final StatusNsi UPDATED_CLASSIFIER = StatusNsi.UPDATED;
    public static final StatusNsi DOWNLOAD_CLASSIFIER = StatusNsi.DOWNLOAD;

    /** Версия (дата) классификатора: 31.01.2024. */
    public static final SimpleDateFormat classifierDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /** Дата сборки оболочки (project.date): 2024-01-31. */
    public static final SimpleDateFormat shellDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat defaultTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /** Имена файлов с описанием обновления внутри архива. */
    protected static final String[] metaInfoList = {"nsi-info.xml", "metadata-info.xml", "info.xml"};

    /** Имя файла, которое возвращает загрузка при несовпадении контрольной суммы. */
    protected static final String CHECKSUM_ERROR_FILE = "DELTAFILE_CHECKSUM_ERROR";

    /**
     * Packages land in this subdirectory of the target's parent before they are checked, so a bad
     * download never overwrites the target itself.
     */
    private static final String CACHE_DIR = ".cache";
    private static final long DEFAULT_DELAY = 1000L;
    /**
     * Five minutes in milliseconds, 300000, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = (int) TimeUnit.MINUTES.toMillis(5);

    /** Сбрасывается при изменении набора расширений; список расширений строится заново. */
    private static volatile boolean pluginListCacheValid;

    /**
     * The field is volatile so that a state change made by an update thread is seen by threads
     * that read it.
     */
    protected volatile UPDATE_CENTER_STATE state = UPDATE_CENTER_STATE.READY;

    /** Список файлов метаданных расширения. */
    public abstract ru.ixravik.uc.uccontainer.model.dto.Result metadataFileList(String pluginName);

    /**
     * The flag is static, so one reset invalidates the plugin list for every subclass instance.
     */
    public static void resetPluginListCache() {
        pluginListCacheValid = false;
    }

    protected static boolean isPluginListCacheValid() {
        return pluginListCacheValid;
    }

    protected static void setPluginListCacheValid() {
        pluginListCacheValid = true;
    }

    public static int compareVersion(String version1, String version2) {
        return Version.compare(version1, version2);
    }

    protected void serviceDelay() {
        serviceDelay(DEFAULT_DELAY);
    }

    /**
     * Sleeps for the given time. On interruption it sets the thread's interrupt flag again instead
     * of throwing, so the caller can still detect the interruption after the delay ends early.
     */
    protected void serviceDelay(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected void downloadFile(String url, Path target) throws IOException, URISyntaxException {
        downloadFile(url, target.toFile());
    }

    /** Скачивает файл по адресу в target (каталоги создаются). */
    protected void downloadFile(String url, File target) throws IOException, URISyntaxException {
        // The string is parsed as a URI first, so a malformed address fails with
        // URISyntaxException before any connection is opened.
        URLConnection connection = new URI(url).toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // A bare file name has no parent, so no directories are created in that case.
        if (target.getParentFile() != null) {
            Files.createDirectories(target.getParentFile().toPath());
        }
        try (InputStream in = connection.getInputStream()) {
            // An existing target is overwritten. A failed read may leave a partly written file
            // behind.
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Скачивает пакет в каталог .cache рядом с target и сверяет контрольные суммы (SHA3-512 и MD5,
     * если заданы). При несовпадении пакет удаляется и возвращается файл с именем
     * DELTAFILE_CHECKSUM_ERROR. При unpack файлы пакета извлекаются в каталог target (пакет
     * остается в .cache), иначе пакет переносится в target.
     */
    protected File downloadCZPOPackage(String url, Path target, String checksum, String md5, boolean unpack)
            throws IOException, URISyntaxException {
        // Example: for target x/a.zip the package is cached as <absolute x>/.cache/a.zip, and
        // unpacked files go to <absolute x>, the parent of the target, not into a directory named
        // after it.
        Path dir = target.toAbsolutePath().getParent();
        Path cached = dir.resolve(CACHE_DIR).resolve(target.getFileName());
        downloadFile(url, cached);
        try {
            // A null or blank checksum skips that check, and hex values are compared without
            // regard to case. When both checksums are blank the package is accepted as it is.
            if ((checksum != null && !checksum.isBlank() && !checksum.equalsIgnoreCase(getSHA3_512(cached)))
                    || (md5 != null && !md5.isBlank() && !md5.equalsIgnoreCase(hex("MD5", Files.readAllBytes(cached))))) {
                log.error("Контрольная сумма не совпадает: {}", url);
                Files.deleteIfExists(cached);
                // The marker file is never created on disk. Callers recognise a mismatch by the
                // returned name CHECKSUM_ERROR_FILE.
                return new File(CHECKSUM_ERROR_FILE);
            }
        } catch (NoSuchAlgorithmException e) {
            // The checked exception for a missing digest algorithm is wrapped, so callers only
            // have to handle IOException.
            throw new IOException(e);
        }
        // If unpack is requested but the file does not start with the zip signature, the code
        // falls through and moves the package as it is.
        if (unpack && isZip(cached)) {
            unzip(cached, dir);
            return dir.toFile();
        }
        Files.move(cached, target, StandardCopyOption.REPLACE_EXISTING);
        return target.toFile();
    }

    /** Дата загрузки (время изменения файла) и время создания файла в миллисекундах. */
    protected void setDownloadDate(RefNsi ref, Path file) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
        // The shared SimpleDateFormat is cloned because SimpleDateFormat is not thread-safe. The
        // file's modification time, set when it was downloaded, becomes the download date.
        ref.setDownloadDate(((SimpleDateFormat) defaultTimeFormat.clone())
                .format(new Date(attrs.lastModifiedTime().toMillis())));
        ref.setCreationTime(String.valueOf(attrs.creationTime().toMillis()));
    }

    /**
     * Matches the base name of each entry without regard to case, so a file in any folder of the
     * archive counts.
     */
    protected boolean checkFileInArchive(Path zip, String fileName) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                if (!e.isDirectory() && fileName(e).equalsIgnoreCase(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean isZip(Path file) {
        // Checks the first four bytes against the zip local header signature; any read error
        // counts as not a zip.
        return startsWith(file, new byte[]{'P', 'K', 3, 4});
    }

    protected boolean isArj(Path file) {
        return startsWith(file, new byte[]{(byte) 0x60, (byte) 0xEA});
    }

    /**
     * Извлекает из архива первый файл, подходящий под образцы (по порядку образцов): образец с
     * точкой в начале - расширение, иначе имя файла; регистр не учитывается. Возвращает имя
     * извлеченного файла или null.
     */
    protected String extractSingleEntryByExt(Path zip, Path target, String... patterns) throws IOException {
        // The archive is opened again for each pattern, so pattern order decides which file is
        // chosen. With patterns ".xml" and "info.xml", any .xml entry wins over an entry named
        // info.xml.
        for (String pattern : patterns) {
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
                for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                    String name = fileName(e);
                    boolean match = pattern.startsWith(".") ? name.toLowerCase().endsWith(pattern.toLowerCase())
                            : name.equalsIgnoreCase(pattern);
                    if (!e.isDirectory() && match) {
                        // Copying from the ZipInputStream reads only the current entry, because
                        // the stream reports end of data at the entry boundary.
                        Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                        return name;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Ищет файл в архиве и во вложенных в него zip-архивах и извлекает его в каталог. Возвращает ""
     * для файла в самом архиве, имя вложенного архива для файла внутри него и "", если файла нет.
     */
    protected String extractFileRecursive(Path zip, String fileName, Path targetDir) throws IOException {
        // The target directory is created even when the file is not found.
        Files.createDirectories(targetDir);
        // The first pass looks for the file at any folder level of this archive by base name.
        // Nested zips are searched only when this pass finds nothing.
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                if (!e.isDirectory() && fileName(e).equalsIgnoreCase(fileName)) {
                    Files.copy(zis, targetDir.resolve(fileName(e)), StandardCopyOption.REPLACE_EXISTING);
                    return "";
                }
            }
        }
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                if (!e.isDirectory() && fileName(e).toLowerCase().endsWith(".zip")) {
                    // Each nested zip is copied to a temporary file because a ZipInputStream
                    // cannot be read as a second archive in place.
                    Path inner = Files.createTempFile("delta_", ".zip");
                    try {
                        Files.copy(zis, inner, StandardCopyOption.REPLACE_EXISTING);
                        // Only the top level of the nested zip is checked. Example: outer.zip
                        // holding lib.zip with README.md returns "lib.zip", but a README.md only
                        // inside a zip within lib.zip is skipped.
                        if (checkFileInArchive(inner, fileName)) {
                            extractFileRecursive(inner, fileName, targetDir);
                            return fileName(e);
                        }
                    } finally {
                        // The temporary copy is deleted in every case, including the early return
                        // after a match.
                        Files.deleteIfExists(inner);
                    }
                }
            }
        }
        // A missing file also returns an empty string, the same value as a match in the top-level
        // archive.
        return "";
    }

    /** Извлекает файл из архива arj утилитой arj; возвращает имя файла или null. */
    protected String extractFromArjByName(Path arj, String fileName, Path target) throws IOException {
        // A fresh temporary directory keeps arj output apart from other files; it is removed in
        // the finally block below.
        Path dir = Files.createTempDirectory("delta_arj_");
        try {
            // The flags tell arj to extract without paths (e) and to answer yes to its prompts
            // (-y). The trailing separator marks the output argument as a directory.
            SystemUtils.executeProcess(new ProcessBuilder("arj", "e", "-y", arj.toAbsolutePath().toString(),
                    dir.toAbsolutePath() + File.separator).directory(dir.toFile()));
            try (var files = Files.list(dir)) {
                // A null fileName takes the first file listed. Files.list gives no fixed order, so
                // with several files the choice is not predictable.
                Path found = files.filter(p -> fileName == null || p.getFileName().toString().equalsIgnoreCase(fileName))
                        .findFirst().orElse(null);
                if (found == null) {
                    return null;
                }
                Files.move(found, target, StandardCopyOption.REPLACE_EXISTING);
                return found.getFileName().toString();
            }
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IOException("Ошибка распаковки arj " + arj, e);
        } finally {
            org.apache.commons.io.FileUtils.deleteQuietly(dir.toFile());
        }
    }

    /** Текст файла из архива (UTF-8) или null. */
    protected String readFileContentFromZip(Path zip, String fileName) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                // Only the first matching entry is read, and its bytes are decoded as UTF-8.
                if (!e.isDirectory() && fileName(e).equalsIgnoreCase(fileName)) {
                    return new String(zis.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /** README.md из архива или из вложенного в него zip; null, если его нет. */
    protected String extractReadmeFromZip(Path zip) throws IOException {
        Path dir = Files.createTempDirectory("delta_");
        try {
            // The README is found by a recursive extraction into a temporary directory and then
            // read from there; the returned archive name is not used.
            extractFileRecursive(zip, "README.md", dir);
            try (var files = Files.list(dir)) {
                Path readme = files.filter(p -> p.getFileName().toString().equalsIgnoreCase("README.md"))
                        .findFirst().orElse(null);
                return readme != null ? Files.readString(readme) : null;
            }
        } finally {
            org.apache.commons.io.FileUtils.deleteQuietly(dir.toFile());
        }
    }

    /** Текст первого элемента date_version в xml (nsi-info.xml, metadata-info.xml). */
    protected String extractVersionFromXml(Path xml) throws IOException, XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // DTD and external entity support are turned off, so only the document's own content is
        // read.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try (InputStream in = Files.newInputStream(xml)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            try {
                while (reader.hasNext()) {
                    // Stops at the first date_version element at any depth; getElementText fails
                    // if that element has child elements.
                    if (reader.next() == XMLStreamReader.START_ELEMENT && "date_version".equals(reader.getLocalName())) {
                        return reader.getElementText().trim();
                    }
                }
            } finally {
                reader.close();
            }
        }
        return null;
    }

    /** Версия из имени файла: delta-3.5.0.zip дает 3.5.0. */
    protected String extractVersionFromFilename(String fileName) {
        // At least one dot is required. "delta-3.5.0.zip" gives "3.5.0", while "v2.zip" gives
        // null.
        Matcher m = Pattern.compile("(\\d+(\\.\\d+)+)").matcher(fileName == null ? "" : fileName);
        return m.find() ? m.group(1) : null;
    }

    protected String getSHA3_512(Path file) throws IOException, NoSuchAlgorithmException {
        return hex("SHA3-512", Files.readAllBytes(file));
    }

    protected String getMd5Checksum(String text) throws NoSuchAlgorithmException {
        return hex("MD5", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Joins name and version with an underscore; name "crm" with version "1.2" gives "crm_1.2".
     */
    protected String getPluginNameVersion(Plugin plugin) {
        return plugin.getName() + "_" + plugin.getVersion();
    }

    protected String getPluginMetadataVersion(Metadata metadata) {
        return metadata.getPluginName() + "_" + metadata.getVersion();
    }

    /** Файл с диска в виде загруженного файла (для повторного использования логики загрузки). */
    public static MultipartFile fileToMultipart(Path file) {
        // Wraps a disk file so code that expects an uploaded MultipartFile can process a local
        // archive.
        return new PathMultipartFile(file);
    }

    private static String hex(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        // Commons Codec returns lowercase hex, so callers compare checksums without regard to
        // case.
        return Hex.encodeHexString(MessageDigest.getInstance(algorithm).digest(data));
    }

    private static String fileName(ZipEntry entry) {
        // Backslashes are treated as folder separators. "dir\sub/a.xml" gives "a.xml", and a name
        // ending in a slash gives an empty string.
        String name = entry.getName().replace('\\', '/');
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private static boolean startsWith(Path file, byte[] signature) {
        try (InputStream in = Files.newInputStream(file)) {
            // A file shorter than the signature returns fewer bytes, so the arrays differ and the
            // result is false.
            byte[] head = in.readNBytes(signature.length);
            return java.util.Arrays.equals(head, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /** Все файлы архива в каталог, без вложенных каталогов архива. */
    private static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                // Folder structure is flattened. Files with the same name in different folders
                // overwrite each other, and the last one read wins.
                if (!e.isDirectory() && !fileName(e).isEmpty()) {
                    Files.copy(zis, dir.resolve(fileName(e)), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Each call reads the file again from disk, so size and content always reflect the file as it
     * is now.
     */
    private static final class PathMultipartFile implements MultipartFile {
        private final Path file;

        private PathMultipartFile(Path file) {
            this.file = file;
        }

        @Override
        public String getName() {
            // The form field name is fixed at "file"; the real file name is returned by
            // getOriginalFilename.
            return "file";
        }

        @Override
        public String getOriginalFilename() {
            return file.getFileName().toString();
        }

        @Override
        public String getContentType() {
            return "application/octet-stream";
        }

        @Override
        public boolean isEmpty() {
            // File.length returns 0 for a file that does not exist, so a missing file counts as
            // empty.
            return getSize() == 0;
        }

        @Override
        public long getSize() {
            return file.toFile().length();
        }

        @Override
        public byte[] getBytes() throws IOException {
            return Files.readAllBytes(file);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return Files.newInputStream(file);
        }

        @Override
        public void transferTo(File dest) throws IOException {
            // An existing destination file is replaced.
            Files.copy(file, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
