/*
 * Static helpers used by the services for files: creating and deleting temporary and work
 * directories, copying and moving trees, saving uploads, building and unpacking zip archives,
 * guessing text encodings, validating and transforming XML, and building download responses.
 * Several deleters (delTempDirWFile, deleteTmpFiles, getBodyFileAndDeleteParentDir) remove a
 * file's whole parent directory, so they expect each file to sit alone in a directory from
 * createTempDir. All unpacking goes through the private unzip, which keeps entries inside the
 * destination and chooses how names without the UTF-8 flag are decoded. Errors are either thrown,
 * often wrapped in the project's own exceptions, or logged and turned into null, false or an HTTP
 * status.
 */
package ru.ixravik.uc.uccontainer.utils;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;
import ru.ixravik.uc.uccontainer.exception.DetermineEncodingException;
import ru.ixravik.uc.uccontainer.exception.FileExtensionNotSupportExeption;
import ru.ixravik.uc.uccontainer.exception.FileNameIsEmptyException;
import ru.ixravik.uc.uccontainer.exception.MyFileUtilsException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToDirException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.exception.UnzipException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.tk.ReportMessage;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import java.io.*;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * File, directory, zip, XML and download helpers shared by the shell's services.
 */
@Slf4j
public final class MyFileUtils {

    /** Names in zips made on Windows without the UTF-8 flag are in the DOS code page. */
    private static final String WINDOWS_ZIP_ENCODING = "CP866";
    /**
     * checkArchFile compares the lower-cased extension with this set, so only zip passes.
     */
    private static final Set<String> ARCHIVE_EXTS = Set.of("zip");
    /**
     * Kept in lower case; isExecutableExt lower-cases its input before the lookup.
     */
    private static final Set<String> EXECUTABLE_EXTS = Set.of("exe", "com", "bat", "cmd", "msi", "scr", "vbs", "vbe",
            "js", "jse", "ps1", "wsf", "sh", "jar", "pif", "cpl", "hta");
    /**
     * Matches an XML declaration at the start of the text, after optional whitespace, and captures
     * its encoding name: <?xml version="1.0" encoding="windows-1251"?> gives windows-1251.
     */
    private static final Pattern XML_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']");
    /**
     * Lower-case Cyrillic letters in alphabet order; a letter's index here selects its Latin
     * spelling in ENG, so both arrays must keep the same length and order.
     */
    private static final String[] RUS = {"а", "б", "в", "г", "д", "е", "ё", "ж", "з", "и", "й", "к", "л", "м", "н", "о", "п",
            "р", "с", "т", "у", "ф", "х", "ц", "ч", "ш", "щ", "ъ", "ы", "ь", "э", "ю", "я"};
    /**
     * Latin spellings by index: ё is spelled e like е, and ъ and ь map to an empty string, so they
     * are dropped.
     */
    private static final String[] ENG = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
            "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};

    private MyFileUtils() {
    }

    // ---------- directories and deletion ----------

    /** Creates the directory (with parents) when it does not exist; a failure is logged. */
    public static void checkDirExists(String dir) {
        File f = new File(dir);
        // mkdirs is tried only when the path is not a directory; if a regular file occupies the
        // path, mkdirs fails and the error is only logged.
        if (!f.isDirectory() && !f.mkdirs()) {
            log.error("Не удалось создать каталог {}", dir);
        }
    }

    public static Path createTempDir() throws IOException {
        // Each call makes a new uniquely named directory in the system temporary directory, with
        // the prefix delta_.
        return Files.createTempDirectory("delta_");
    }

    public static Path createTempDir(String prefix) throws IOException {
        return Files.createTempDirectory(prefix);
    }

    /** A new empty file with the given name inside a new temporary directory. */
    public static File createTempDirFile(String fileName) throws IOException {
        // Only the last element of fileName is used, so a/b.txt creates b.txt directly in the new
        // directory.
        Path file = createTempDir().resolve(Path.of(fileName).getFileName().toString());
        return Files.createFile(file).toFile();
    }

    /** Removes everything inside the directory, keeping the directory; errors are logged. */
    public static void cleanDir(File dir) {
        try {
            if (dir.isDirectory()) {
                // A path that is not a directory is skipped; I/O and argument errors are only
                // logged.
                FileUtils.cleanDirectory(dir);
            }
        } catch (IOException | IllegalArgumentException e) {
            log.error("Ошибка очистки каталога {}", dir, e);
        }
    }

    public static void deleteDirWithFiles(File dir) throws IOException {
        // A missing directory is a no-op; other deletion errors propagate as IOException.
        if (dir.exists()) {
            FileUtils.deleteDirectory(dir);
        }
    }

    public static void deleteDirWithFilesSupressErrors(File dir) {
        // Null and missing paths are ignored; deleteQuietly never throws, and a false result is
        // only logged as a warning.
        if (dir != null && dir.exists() && !FileUtils.deleteQuietly(dir)) {
            log.warn("Не удалось удалить {}", dir);
        }
    }

    public static void deleteDirectory(Path dir) throws IOException {
        FileUtils.deleteDirectory(dir.toFile());
    }

    /** Deletes the file's parent directory together with the file. */
    public static void delTempDirWFile(Path file) {
        if (file != null) {
            // Given a directory, that directory goes; given a file, its whole parent directory
            // goes with it.
            deleteDirWithFilesSupressErrors(Files.isDirectory(file) ? file.toFile() : file.toAbsolutePath().getParent().toFile());
        }
    }

    /** Deletes the directory when it is empty; returns whether it was deleted. */
    public static boolean deleteEmptyDir(File dir) {
        // list returns null for a non-directory or on an I/O error, which counts as not empty, so
        // nothing is deleted.
        String[] content = dir.list();
        return content != null && content.length == 0 && dir.delete();
    }

    /** Deletes dir and then each empty parent up to, not including, root. */
    public static void deleteCascadeEmptyDir(Path root, Path dir) throws IOException {
        Path top = root.toAbsolutePath().normalize();
        Path cur = dir.toAbsolutePath().normalize();
        // Stops at the first directory that is not empty or can't be deleted, at root itself, or
        // when dir lies outside root: with root /w and empty /w/a/b, b and then a are deleted and
        // /w is kept.
        while (cur != null && cur.startsWith(top) && !cur.equals(top) && deleteEmptyDir(cur.toFile())) {
            cur = cur.getParent();
        }
    }

    /** Deletes files with the extension in dir and its subdirectories. */
    public static void deleteByExt(File dir, String ext) throws IOException {
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            // Paths are collected before any deletion, so the walk is finished first; the test is
            // a case-insensitive suffix of the whole path, so pass the dot, since jar without it
            // also matches a file named ajar.
            for (Path p : s.filter(p -> Files.isRegularFile(p) && p.toString().toLowerCase().endsWith(ext.toLowerCase())).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    /** Deletes files with the extension directly in dir. */
    public static void deleteFlatByExt(File dir, String ext) throws IOException {
        try (Stream<Path> s = Files.list(dir.toPath())) {
            // Same rule as deleteByExt, but Files.list stays at the top level.
            for (Path p : s.filter(p -> Files.isRegularFile(p) && p.toString().toLowerCase().endsWith(ext.toLowerCase())).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    public static void deleteJar(File jar) throws IOException {
        Files.deleteIfExists(jar.toPath());
    }

    /** Deletes the .jar files of the directory tree. */
    public static void deleteJars(File dir) throws IOException {
        if (dir.isDirectory()) {
            // Only a directory is walked; any other path is ignored.
            deleteByExt(dir, ".jar");
        }
    }

    /** Deletes files saved by saveMultipartFile(s)ToTmpDir together with their temporary directories. */
    public static void deleteTmpFiles(List<Path> paths) {
        if (paths != null) {
            // Each path's parent directory is deleted with its contents, and errors are only
            // logged.
            paths.forEach(MyFileUtils::delTempDirWFile);
        }
    }

    public static void safeDeletePath(Path path) {
        if (path != null) {
            // Removes a file or a whole directory tree, ignoring failures without logging.
            FileUtils.deleteQuietly(path.toFile());
        }
    }

    public static void safeDeletePathsList(List<Path> paths) {
        if (paths != null) {
            paths.forEach(MyFileUtils::safeDeletePath);
        }
    }

    public static void safeDeleteParentPathsList(List<Path> paths) {
        if (paths != null) {
            // Paths become their parent directories and are deduplicated, so several files in one
            // directory cause one deletion; null entries are skipped.
            paths.stream().filter(Objects::nonNull).map(p -> p.toAbsolutePath().getParent()).distinct().forEach(MyFileUtils::safeDeletePath);
        }
    }

    public static void safeDeleteFiles(File[] files) {
        if (files != null) {
            Arrays.stream(files).filter(Objects::nonNull).forEach(FileUtils::deleteQuietly);
        }
    }

    /** Deletes the files; the first failure is thrown. */
    public static void saveDeleteFilesList(File[] files) throws IOException {
        // The first failure propagates and later files stay; files already missing are not an
        // error.
        for (File f : files) {
            if (f != null) {
                Files.deleteIfExists(f.toPath());
            }
        }
    }

    // ---------- copy and move ----------

    public static void copyDir(String src, String dest) throws IOException {
        // Copies the tree into dest, creating it when missing and merging into its existing
        // content otherwise.
        FileUtils.copyDirectory(new File(src), new File(dest));
    }

    /** Copies the file into a new temporary directory, keeping its name. */
    public static Path copyFileToTempDir(Path file) throws IOException {
        // The copy gets a fresh directory of its own, so delTempDirWFile on the result removes
        // only this copy.
        return Files.copy(file, createTempDir().resolve(file.getFileName().toString()));
    }

    /** Moves the directory (with its contents) to dest, creating dest's parents. */
    public static void moveDir(Path src, Path dest) throws IOException {
        // dest's parents are created first; when dest exists, the tree is merged by copying and
        // then deleting the source, because moveDirectory throws on an existing destination.
        Files.createDirectories(dest.toAbsolutePath().getParent());
        if (Files.exists(dest)) {
            FileUtils.copyDirectory(src.toFile(), dest.toFile());
            FileUtils.deleteDirectory(src.toFile());
        } else {
            FileUtils.moveDirectory(src.toFile(), dest.toFile());
        }
    }

    /** Copies the directory to dest and then deletes the source (works across file stores). */
    public static void moveDirectoryByCopy(Path src, Path dest) throws IOException {
        // The source is deleted only after the whole copy has succeeded.
        FileUtils.copyDirectory(src.toFile(), dest.toFile());
        FileUtils.deleteDirectory(src.toFile());
    }

    /** Where several messages carry files of one name, the later files get "_N" before the extension. */
    public static void renameDuplications(List<ReportMessage> reportMessages) {
        // Holds the lower-cased names already used across all messages, so A.xml and a.xml count
        // as duplicates.
        Set<String> names = new HashSet<>();
        for (ReportMessage msg : reportMessages) {
            Path file = Path.of(msg.getFilePath());
            String name = file.getFileName().toString();
            String base = FilenameUtils.getBaseName(name);
            String ext = FilenameUtils.getExtension(name);
            // The counter climbs until a free name is found: a second r.xml becomes r_1.xml, a
            // third r_2.xml, and a name with no extension gets no dot.
            for (int i = 1; !names.add(name.toLowerCase()); i++) {
                name = base + "_" + i + (ext.isEmpty() ? "" : "." + ext);
            }
            // Only renamed files are moved, within their own directory, and the message's path is
            // updated; a move failure is rethrown unchecked and stops the loop.
            if (!name.equals(file.getFileName().toString())) {
                try {
                    msg.setFilePath(Files.move(file, file.resolveSibling(name)).toString());
                } catch (IOException e) {
                    throw new UncheckedIOException("Ошибка переименования файла " + file, e);
                }
            }
        }
    }

    // ---------- multipart uploads ----------

    /** Saves the upload under its own file name in a new temporary directory. */
    public static Path saveMultipartFileToTmpDir(MultipartFile file) throws SaveMultipartFilesToTmpDirException {
        try {
            // Each upload gets its own new directory, so uploads with the same original name don't
            // collide.
            Path target = createTempDir().resolve(safeName(file.getOriginalFilename()));
            file.transferTo(target);
            return target;
        } catch (IOException | RuntimeException e) {
            // Runtime errors are wrapped as well, such as an InvalidPathException from the name.
            throw new SaveMultipartFilesToTmpDirException("Ошибка сохранения файла " + file.getOriginalFilename(), e);
        }
    }

    public static List<Path> saveMultipartFilesToTmpDir(MultipartFile[] files) throws SaveMultipartFilesToTmpDirException {
        List<Path> paths = new ArrayList<>();
        if (files != null) {
            // The first failure propagates; uploads saved before it remain in their own
            // directories.
            for (MultipartFile f : files) {
                paths.add(saveMultipartFileToTmpDir(f));
            }
        }
        return paths;
    }

    public static List<Path> saveMultipartFilesToDir(MultipartFile[] files, Path dir) throws SaveMultipartFilesToDirException {
        List<Path> paths = new ArrayList<>();
        if (files == null) {
            return paths;
        }
        try {
            // The directory is created when missing, and the returned paths follow the upload
            // order.
            Files.createDirectories(dir);
            for (MultipartFile f : files) {
                Path target = dir.resolve(safeName(f.getOriginalFilename()));
                f.transferTo(target.toAbsolutePath());
                paths.add(target);
            }
        } catch (IOException | RuntimeException e) {
            throw new SaveMultipartFilesToDirException("Ошибка сохранения файлов в " + dir, e);
        }
        return paths;
    }

    private static String safeName(String name) {
        // A missing or blank name becomes a random UUID, so a file is still written.
        if (name == null || name.isBlank()) {
            return UUID.randomUUID().toString();
        }
        // Both separators are turned into '/' and only the part after the last one is kept:
        // C:\in\r.xml and dir/r.xml both give r.xml.
        return Path.of(name.replace('\\', '/').substring(name.replace('\\', '/').lastIndexOf('/') + 1)).toString();
    }

    // ---------- zip ----------

    /** Only zip archives are accepted. */
    public static void checkArchFile(String fileName) throws FileExtensionNotSupportExeption, FileNameIsEmptyException {
        // Null and blank names are rejected before the extension check; a.ZIP passes, while a.rar
        // and a name with no extension do not.
        if (fileName == null || fileName.isBlank()) {
            throw new FileNameIsEmptyException();
        }
        if (!ARCHIVE_EXTS.contains(FilenameUtils.getExtension(fileName).toLowerCase())) {
            throw new FileExtensionNotSupportExeption("Неподдерживаемый тип архива: " + fileName);
        }
    }

    public static boolean isExecutableExt(String ext) {
        // Null counts as not executable, and the check ignores case, so EXE matches.
        return ext != null && EXECUTABLE_EXTS.contains(ext.toLowerCase());
    }

    public static void addFileToZip(ZipArchiveOutputStream zos, File file) throws IOException {
        // The entry takes the bare file name with no directory part; closeArchiveEntry must follow
        // the copy before the next entry can start.
        zos.putArchiveEntry(new ZipArchiveEntry(file, file.getName()));
        Files.copy(file.toPath(), zos);
        zos.closeArchiveEntry();
    }

    /** Zips a file, or a directory's tree with paths relative to it. */
    public static void compress(String source, String zipFile) throws IOException {
        Path src = Path.of(source);
        // Names are written in UTF-8 with the UTF-8 flag, so unzip reads them as UTF-8 whatever
        // fallback encoding it is given.
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(Path.of(zipFile)), StandardCharsets.UTF_8);
             Stream<Path> s = Files.walk(src.toAbsolutePath())) {
            // a folder goes in under its own name: the TA LK import (MoveTaLkService) opens the one folder it finds
            Path base = src.toAbsolutePath().getParent();
            // Only regular files are added, so empty directories leave no entry: compressing
            // /t/pkg holding a.xml gives the entry pkg/a.xml, and compressing a single file
            // /t/r.xml gives r.xml.
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Backslashes become '/', so entry names look the same whatever system made them.
                zos.putNextEntry(new ZipEntry(base.relativize(p).toString().replace('\\', '/')));
                Files.copy(p, zos);
                zos.closeEntry();
            }
        }
    }

    public static void compressFiles(File[] files, String zipFile) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(Path.of(zipFile)), StandardCharsets.UTF_8)) {
            for (File f : files) {
                // Only each file's name is used, so two files with the same name from different
                // directories make ZipOutputStream throw a duplicate-entry ZipException.
                zos.putNextEntry(new ZipEntry(f.getName()));
                Files.copy(f.toPath(), zos);
                zos.closeEntry();
            }
        }
    }

    public static void zipPathList(Path zipFile, Path[] files) throws IOException {
        compressFiles(Arrays.stream(files).map(Path::toFile).toArray(File[]::new), zipFile.toString());
    }

    /** Zips the files without directories into zipPath and returns it. */
    public static Path flatZip(List<Path> files, Path zipPath) throws MyFileUtilsException {
        try {
            // An IOException is wrapped in MyFileUtilsException; on success the given zip path
            // comes back unchanged.
            compressFiles(files.stream().map(Path::toFile).toArray(File[]::new), zipPath.toString());
            return zipPath;
        } catch (IOException e) {
            throw new MyFileUtilsException("Ошибка архивирования в " + zipPath, e);
        }
    }

    public static List<String> getFileListFromZip(Path zip) throws IOException {
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            // Directory entries are left out, and names are returned as stored, paths included.
            return zf.stream().filter(e -> !e.isDirectory()).map(ZipEntry::getName).collect(Collectors.toList());
        }
    }

    /**
     * Unpacks entries accepted by the filter into destDir; names without the UTF-8 flag are read in the given
     * encoding. Returns the files written.
     */
    private static List<Path> unzip(InputStream in, Path destDir, String encoding, Set<String> only, boolean executable) throws IOException {
        List<Path> result = new ArrayList<>();
        // The destination is normalized once, so the containment check below compares normalized
        // paths on both sides.
        Path dest = destDir.toAbsolutePath().normalize();
        Files.createDirectories(dest);
        // With Unicode extra fields enabled, names carrying the UTF-8 flag or a Unicode extra
        // field are decoded from those, and only the others use encoding; stored entries with a
        // data descriptor are accepted.
        try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new BufferedInputStream(in), encoding, true, true)) {
            ZipArchiveEntry entry;
            while ((entry = zis.getNextZipEntry()) != null) {
                // Each entry is resolved and normalized; a name such as ../x lands outside dest,
                // and the whole unpack then fails, keeping the files already written.
                Path target = dest.resolve(entry.getName()).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("Недопустимое имя в архиве: " + entry.getName());
                }
                // The filter compares only the last name element, case-sensitively; parents of
                // kept files are still created below.
                if (only != null && !only.contains(target.getFileName().toString())) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                // An existing file is overwritten; copying from zis reads just the current entry's
                // data.
                Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                if (executable) {
                    // setExecutable(true) sets the execute permission for the owner only.
                    target.toFile().setExecutable(true);
                }
                // Only written files are returned, not the directories created.
                result.add(target);
            }
        }
        return result;
    }

    private static String osZipEncoding() {
        // Off Linux, names without the UTF-8 flag are read as CP866; on Linux they are read as
        // UTF-8.
        return !SystemUtils.isLinux() ? WINDOWS_ZIP_ENCODING : StandardCharsets.UTF_8.name();
    }

    public static void decompress(String zipFile, String destDir) throws IOException {
        try (InputStream in = Files.newInputStream(Path.of(zipFile))) {
            // Names without the UTF-8 flag are always read as CP866 here, whatever the system.
            unzip(in, Path.of(destDir), WINDOWS_ZIP_ENCODING, null, false);
        }
    }

    public static void unzipToDir(String zipFile, String destDir) throws IOException {
        decompress(zipFile, destDir);
    }

    /** Unpacks only the named files (by their file names). */
    public static void decompressByFileList(String zipFile, String destDir, List<String> names) throws IOException {
        try (InputStream in = Files.newInputStream(Path.of(zipFile))) {
            // Matching is by file name alone, so every entry named a.xml, in any folder, is
            // unpacked for a.xml.
            unzip(in, Path.of(destDir), WINDOWS_ZIP_ENCODING, new HashSet<>(names), false);
        }
    }

    public static void decompressFromMultipartFile(MultipartFile file, String destDir) throws IOException {
        decompressFromMultipartFile(file, destDir, false);
    }

    /** With executable, the unpacked files are marked executable (scripts of plug-ins). */
    public static void decompressFromMultipartFile(MultipartFile file, String destDir, boolean executable) throws IOException {
        try (InputStream in = file.getInputStream()) {
            unzip(in, Path.of(destDir), WINDOWS_ZIP_ENCODING, null, executable);
        }
    }

    /** Names are read in this system's encoding (archives made on the same kind of machine). */
    public static void decompressFromMultipartFileSameEnc(MultipartFile file, String destDir) throws IOException {
        try (InputStream in = file.getInputStream()) {
            // Unlike decompressFromMultipartFile, the encoding for names without the flag follows
            // the OS through osZipEncoding.
            unzip(in, Path.of(destDir), osZipEncoding(), null, false);
        }
    }

    public static List<Path> unZip(Path zip, Path destDir) throws IOException {
        try (InputStream in = Files.newInputStream(zip)) {
            return unzip(in, destDir, WINDOWS_ZIP_ENCODING, null, false);
        }
    }

    public static List<Path> unZipByOS(Path zip, Path destDir) throws UnzipException {
        try (InputStream in = Files.newInputStream(zip)) {
            return unzip(in, destDir, osZipEncoding(), null, false);
        } catch (IOException e) {
            throw new UnzipException("Ошибка распаковки " + zip, e);
        }
    }

    /** Unpacks next to the archive. */
    public static List<Path> unZipByOs(Path zip) throws UnzipException {
        // The destination is the archive's own directory, so the files land beside the zip.
        return unZipByOS(zip, zip.toAbsolutePath().getParent());
    }

    /** Unpacks whether the names are in UTF-8 or the DOS code page: invalid UTF-8 falls back to CP866. */
    public static List<Path> unzipUniversal(Path zip, Path destDir) throws UnzipException, IOException {
        String enc = StandardCharsets.UTF_8.name();
        // ZipFile opened with UTF-8 rejects names that aren't valid UTF-8 with a ZipException,
        // which switches the name encoding to CP866; any other I/O error of this probe propagates
        // as plain IOException.
        try (ZipFile zf = new ZipFile(zip.toFile(), StandardCharsets.UTF_8)) {
            zf.size();
        } catch (java.util.zip.ZipException e) {
            enc = WINDOWS_ZIP_ENCODING;
        }
        try (InputStream in = Files.newInputStream(zip)) {
            return unzip(in, destDir, enc, null, false);
        } catch (IOException e) {
            throw new UnzipException("Ошибка распаковки " + zip, e);
        }
    }

    /**
     * Extracts into target the first entry whose file name is one of names (any case); with no name, the only
     * entry of the archive. Returns the entry's file name, or null when none fits.
     */
    public static String extractEntryFromZip(Path zip, Path target, String... names) throws IOException {
        // A null array or null names are dropped, and an empty list means the archive's only file
        // is wanted.
        List<String> wanted = names == null ? List.of() : Arrays.stream(names).filter(Objects::nonNull).collect(Collectors.toList());
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            List<? extends ZipEntry> files = zf.stream().filter(e -> !e.isDirectory()).collect(Collectors.toList());
            // With no names, an archive with zero or several files gives nothing; with names, the
            // first file in archive order whose last name element equals one of them ignoring case
            // is taken, so ies1.xml matches out/IES1.XML.
            Optional<? extends ZipEntry> found = wanted.isEmpty()
                    ? (files.size() == 1 ? Optional.of(files.get(0)) : Optional.empty())
                    : files.stream().filter(e -> wanted.stream().anyMatch(n -> n.equalsIgnoreCase(Path.of(e.getName()).getFileName().toString()))).findFirst();
            if (found.isEmpty()) {
                return null;
            }
            try (InputStream in = zf.getInputStream(found.get())) {
                // An existing target is overwritten.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // The name comes back as stored in the archive, so its case may differ from the
            // requested one.
            return Path.of(found.get().getName()).getFileName().toString();
        }
    }

    /**
     * The update is the zip that holds markerEntry at its root: the pack itself, or a zip inside the pack.
     * It is stored in targetDir under targetName (its own name when null). Returns null when there is none.
     */
    public static Path extractUpdateFromCZPOPack(Path pack, Path targetDir, String targetName, String markerEntry) throws IOException {
        Files.createDirectories(targetDir);
        try (ZipFile zf = new ZipFile(pack.toFile())) {
            // getEntry looks up the exact name, so the marker must match in case and path from the
            // root.
            if (zf.getEntry(markerEntry) != null) {
                return Files.copy(pack, targetDir.resolve(targetName != null ? targetName : pack.getFileName().toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // Nested zips are tried in archive order: each is written to targetDir, opened, and
            // returned if it holds the marker, otherwise deleted; with targetName set, every
            // candidate is written to that same file.
            for (ZipEntry e : Collections.list(zf.entries())) {
                if (e.isDirectory() || !e.getName().toLowerCase().endsWith(".zip")) {
                    continue;
                }
                Path inner = targetDir.resolve(targetName != null ? targetName : Path.of(e.getName()).getFileName().toString());
                try (InputStream in = zf.getInputStream(e)) {
                    Files.copy(in, inner, StandardCopyOption.REPLACE_EXISTING);
                }
                try (ZipFile innerZip = new ZipFile(inner.toFile())) {
                    if (innerZip.getEntry(markerEntry) != null) {
                        return inner;
                    }
                }
                // A candidate without the marker is removed, so only the returned update remains
                // in targetDir.
                Files.delete(inner);
            }
        }
        return null;
    }

    public static String gzipDecompress(byte[] data, Charset charset) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            // The whole decompressed text is held in memory; input that is not valid gzip throws
            // IOException.
            return new String(in.readAllBytes(), charset);
        }
    }

    // ---------- reading ----------

    public static String readFileToString(Path file) throws IOException {
        // The charset comes from determineEncodingOrUtf8, so UTF-8 is used whenever the encoding
        // can't be determined.
        return Files.readString(file, Charset.forName(determineEncodingOrUtf8(file)));
    }

    public static boolean fileContainsString(Path file, String s) throws IOException {
        // The whole file is decoded into memory before searching.
        return Files.readString(file, Charset.forName(determineEncodingOrUtf8(file))).contains(s);
    }

    private static String determineEncodingOrUtf8(Path file) {
        try {
            return determineEncoding(file);
        } catch (DetermineEncodingException e) {
            return StandardCharsets.UTF_8.name();
        }
    }

    /**
     * The encoding named in the XML declaration; otherwise UTF-8 when the bytes are valid UTF-8, else windows-1251.
     */
    public static String determineEncoding(Path file) throws DetermineEncodingException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            throw new DetermineEncodingException("Ошибка чтения файла " + file, e);
        }
        // Only the first 200 bytes are examined for a BOM or a declaration; ISO-8859-1 maps each
        // byte to one char, so byte and char positions coincide.
        String head = new String(bytes, 0, Math.min(bytes.length, 200), StandardCharsets.ISO_8859_1);
        // These three chars are the UTF-8 byte order mark EF BB BF as read through ISO-8859-1, and
        // they take precedence over any declaration.
        if (head.startsWith("\u00EF\u00BB\u00BF")) {
            return StandardCharsets.UTF_8.name();
        }
        Matcher m = XML_ENCODING.matcher(head);
        if (m.find()) {
            // A declared name unknown to Java is an error here, not a fallback;
            // determineEncodingOrUtf8 turns it into UTF-8.
            if (!Charset.isSupported(m.group(1))) {
                throw new DetermineEncodingException("Неизвестная кодировка " + m.group(1) + " в файле " + file);
            }
            // Returns Java's canonical name, so a declared utf8 comes back as UTF-8.
            return Charset.forName(m.group(1)).name();
        }
        try {
            // REPORT makes malformed bytes throw instead of being replaced; pure ASCII passes as
            // UTF-8.
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
            return StandardCharsets.UTF_8.name();
        } catch (CharacterCodingException e) {
            // Any content that is not valid UTF-8 is taken as windows-1251 without further checks.
            return "windows-1251";
        }
    }

    public static LocalDateTime dateTime(Path file) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
        // Uses the creation time, not the last modification, converted in the system time zone.
        return LocalDateTime.ofInstant(attrs.creationTime().toInstant(), ZoneId.systemDefault());
    }

    public static LocalDateTime getLastModifiedTime(Path file) throws IOException {
        return LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault());
    }

    /** The image as a data URI (base64), or null when it can't be read. */
    public static String getImageContent(String path) {
        try {
            String ext = FilenameUtils.getExtension(path).toLowerCase();
            // The MIME subtype comes from the extension: svg becomes svg+xml and jpg becomes jpeg,
            // while png and others are used as is.
            String type = "svg".equals(ext) ? "svg+xml" : ("jpg".equals(ext) ? "jpeg" : ext);
            // The whole image is read into memory and Base64-encoded.
            return "data:image/" + type + ";base64," + java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(path)));
        } catch (IOException | InvalidPathException e) {
            // This also covers InvalidPathException, thrown when Path.of rejects the string.
            log.error("Ошибка чтения изображения {}", path, e);
            return null;
        }
    }

    // ---------- strings ----------

    public static String base64UrlDecode(String s) {
        // Expects the URL-safe alphabet with - and _; padding may be left out, and invalid input
        // throws IllegalArgumentException.
        return new String(java.util.Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    /** URL-decodes a request value (UTF-8). */
    public static String decodeResponse(String s) {
        // Percent escapes are decoded as UTF-8, and a plus sign becomes a space.
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public static String removePrefix(String s, String prefix) {
        return s != null && s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    public static String translitRusToEng(String s) {
        StringBuilder sb = new StringBuilder();
        // Each char is looked up in RUS, and chars not found are kept as they are; for an
        // upper-case letter only the first Latin char is capitalized, so Жук gives Zhuk and Щ
        // gives Shch.
        for (char c : s.toCharArray()) {
            String lower = String.valueOf(Character.toLowerCase(c));
            int i = Arrays.asList(RUS).indexOf(lower);
            if (i < 0) {
                sb.append(c);
            } else if (Character.isUpperCase(c) && !ENG[i].isEmpty()) {
                sb.append(Character.toUpperCase(ENG[i].charAt(0))).append(ENG[i].substring(1));
            } else {
                sb.append(ENG[i]);
            }
        }
        return sb.toString();
    }

    // ---------- XML ----------

    /** Validates the XML file against the schema; false (logged) when it does not conform. */
    public static boolean checkValidation2(String xmlFile, InputStream xsd) {
        try {
            // The schema and the document are read from streams; a broken schema and a
            // nonconforming document both return false, with only the message logged.
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(xsd))
                    .newValidator().validate(new StreamSource(new File(xmlFile)));
            return true;
        } catch (SAXException | IOException e) {
            log.error("Файл {} не прошел проверку по схеме: {}", xmlFile, e.getMessage());
            return false;
        }
    }

    /** Validates the XML, read in the given encoding, against the schemas together; code 0 when valid, 1 with the reason. */
    public static Result validateXmlWithMultipleXsdInputStream(String xml, List<InputStream> xsds, Charset encoding) {
        // The XML is read as characters in the given encoding, so that encoding, not the one in
        // the declaration, decides how the bytes are decoded.
        try (Reader reader = Files.newBufferedReader(Path.of(xml), encoding)) {
            // All schemas are compiled into one, so a document can use elements from several of
            // them.
            Source[] sources = xsds.stream().map(StreamSource::new).toArray(Source[]::new);
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(sources)
                    .newValidator().validate(new StreamSource(reader));
            return new Result(0, "");
        } catch (SAXException | IOException | RuntimeException e) {
            return new Result(1, e.getMessage());
        }
    }

    /** Applies the stylesheet to the XML file; the output as text, null on error (logged). */
    public static String xsltTransform(String xmlFile, InputStream xsl) {
        try {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer(new StreamSource(xsl))
                    .transform(new StreamSource(new File(xmlFile)), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            // Every exception, configuration errors included, is logged and turned into null.
            log.error("Ошибка XSLT-преобразования {}", xmlFile, e);
            return null;
        }
    }

    // ---------- downloads ----------

    /** The file as an attachment download; 404 when it does not exist. */
    public static ResponseEntity<Object> getFileResponseEntity(Path file, MediaType mediaType) {
        // Directories and missing files both give 404.
        if (file == null || !Files.isRegularFile(file)) {
            return ResponseEntity.notFound().build();
        }
        // The body is streamed from disk through FileSystemResource, and the UTF-8 filename form
        // keeps non-ASCII names intact.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                        .filename(file.getFileName().toString(), StandardCharsets.UTF_8).build().toString())
                .contentType(mediaType)
                .contentLength(file.toFile().length())
                .body(new FileSystemResource(file));
    }

    /** One file as is; several zipped together into files.zip; 404 when any is missing. */
    public static ResponseEntity<Object> getMultiFiles(List<Path> files) {
        // One missing path makes the whole request 404.
        if (files == null || files.isEmpty() || files.stream().anyMatch(p -> !Files.isRegularFile(p))) {
            return ResponseEntity.notFound().build();
        }
        if (files.size() == 1) {
            return getFileResponseEntity(files.get(0), MediaType.APPLICATION_OCTET_STREAM);
        }
        Path zip = null;
        try {
            // The zip lives in a directory of its own, which getBodyFileAndDeleteParentDir removes
            // after reading it into memory.
            zip = createTempDir().resolve("files.zip");
            compressFiles(files.stream().map(Path::toFile).toArray(File[]::new), zip.toString());
            return getBodyFileAndDeleteParentDir(zip.toFile());
        } catch (IOException e) {
            log.error("Ошибка архивирования файлов {}", files, e);
            // The temporary directory is removed on failure; zip is still null if createTempDir
            // itself failed, and delTempDirWFile ignores null.
            delTempDirWFile(zip);
            return ResponseEntity.internalServerError().build();
        }
    }

    /**
     * The written file as an attachment, or 404 when it was not written or can't be read. The
     * per-call directory it was written to is deleted either way.
     */
    public static ResponseEntity<Object> getBodyFileOrNotFound(boolean written, File file, File dir) {
        // On success the deleted directory is the file's parent, so file is expected to sit inside
        // dir.
        if (written) {
            try {
                return getBodyFileAndDeleteParentDir(file);
            } catch (IOException e) {
                log.error("Ошибка чтения файла {}", file, e);
            }
        }
        // Reached when the file was not written or could not be read; deleteQuietly ignores a null
        // or missing dir.
        FileUtils.deleteQuietly(dir);
        return ResponseEntity.notFound().build();
    }

    /** The file's bytes as an attachment; its (temporary) parent directory is deleted. */
    public static ResponseEntity<Object> getBodyFileAndDeleteParentDir(File file) throws IOException {
        // The file is read fully into memory before its directory is deleted, so the response no
        // longer needs it on disk.
        byte[] body = Files.readAllBytes(file.toPath());
        // Deletion errors are only logged, and the response is returned regardless.
        deleteDirWithFilesSupressErrors(file.getAbsoluteFile().getParentFile());
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                        .filename(file.getName(), StandardCharsets.UTF_8).build().toString())
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(body);
    }
}
