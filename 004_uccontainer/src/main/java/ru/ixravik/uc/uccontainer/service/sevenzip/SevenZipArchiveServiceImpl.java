/*
 * Inspects and unpacks archives on disk through the sevenzipjbinding library, which init loads
 * from its platform JAR once Spring has built the bean. A failure in init is only logged.
 * getArchFileInfo and unpackFileSlow look for one item by its bare file name and report the
 * outcome in a FileInfo, through its valid flag and message, instead of throwing. unpackAllSlow
 * and the two extractAll methods write every non-folder item and throw on failure. The extractAll
 * methods run the library's batch extract loop through MyExtractCallback, which writes each chunk
 * to disk and keeps a per-item hash and size for debug logging.
 */
package ru.ixravik.uc.uccontainer.service.sevenzip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.SevenZipNativeInitializationException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchive;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.UnzippingArchiveException;
import ru.ixravik.uc.uccontainer.utils.DateConvertUtils;

/**
 * Holds no state between calls. Each public method opens its own RandomAccessFile and IInArchive
 * and closes them before it returns.
 */
@Service
public class SevenZipArchiveServiceImpl implements SevenZipArchiveService {

    private static final Logger log = LoggerFactory.getLogger(SevenZipArchiveServiceImpl.class);

    /**
     * Runs once after bean construction. The native libraries are unpacked into a tmp folder under
     * the working directory, which is created first if it is missing. Both exceptions are caught
     * and logged, so the application still starts when loading fails.
     */
    @PostConstruct
    void init(){
        try {
            long begin = System.currentTimeMillis();
            log.trace("initSevenZipFromPlatformJAR platforms: {}", SevenZip.getPlatformList());
            log.trace("initSevenZipFromPlatformJAR platform match: {}", SevenZip.getPlatformBestMatch());
            Path adapterTmpDir = Path.of(System.getProperty("user.dir"), "tmp");
            Files.createDirectories(adapterTmpDir);
            SevenZip.initSevenZipFromPlatformJAR(adapterTmpDir.toFile());
            long end = System.currentTimeMillis();
            long period = end - begin;
            log.info("Инициализация SevenZip заняла: " + period + " милисекунд");
            log.trace("initSevenZipFromPlatformJAR: {}", SevenZip.getSevenZipJBindingVersion());
        } catch (SevenZipNativeInitializationException | IOException e) {
            log.error("initSevenZipFromPlatformJAR error: " + e.getMessage());
        }
    }


    /**
     * Missing entry timestamps and those earlier than this are treated as unset. getDateWithCheck then uses the
     * archive file's own modification time instead.
     */
    private static final Date  DATE1970 = DateConvertUtils.asUtilDate(LocalDate.of(1970, 1, 1));

    /**
     * Вернуть инфо о файле из архива
     */
    @Override
    public FileInfo getArchFileInfo(File archfile, String filename) {
        // The source fields are filled before the existence check, so even a missing archive
        // yields a described FileInfo. For a missing file, length() gives 0 and lastModified()
        // gives 0, which becomes the epoch Date. valid=false and the "not found" message are
        // preset so that a scan with no match needs no extra branch.
        log.debug("SevenZip get file info '{}' from '{}'", filename, archfile.getAbsolutePath());
        FileInfo fileInfo = new FileInfo();
        fileInfo.setSourcePath(archfile.getPath());
        fileInfo.setSourceName(archfile.getName());
        fileInfo.setSourceLen(archfile.length());
        fileInfo.setSourceDate(new Date(archfile.lastModified()));
        fileInfo.setValid(false);
        fileInfo.setMsg(String.format("File '%s' not found", filename));

        if (!archfile.exists() || !archfile.isFile()) {
            log.warn("SevenZip get file info: archive not exists '{}'", archfile.getAbsolutePath());
            return fileInfo;
        }


        // Passing null as the format lets the library detect it. try-with-resources closes the
        // archive and then the file, in reverse order of opening.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(archfile.getAbsoluteFile(), "r");
             IInArchive inArchive = SevenZip.openInArchive(null,
                     new RandomAccessFileInStream(randomAccessFile))) {
            ISimpleInArchive simpleInArchive = inArchive.getSimpleInterface();

            // The detected format name is stored upper-cased, for example ZIP.
            fileInfo.setSourceType(inArchive.getArchiveFormat().toString().toUpperCase());

            for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
                String patharchname = item.getPath();
                // Only the last path segment is compared. An entry "docs/2/report.txt" matches the
                // name "report.txt", and the first matching non-folder item wins because of the
                // break below.
                String fname = Paths.get(patharchname).getFileName().toString();

                if (item.isFolder() || !fname.equals(filename)) continue;

                fileInfo.setFileName(fname);
                fileInfo.setFileLen(item.getSize());
                fileInfo.setFileDate(getDateWithCheck(item.getLastWriteTime(), fileInfo.getSourceDate()));
                fileInfo.setValid(true);

                break;
            }

        } catch (Exception e) {
            log.error("SevenZip get file info error: ", e);
            // The exception text replaces the preset message. valid stays false, because it is
            // only set true right before the break.
            fileInfo.setMsg(e.getMessage());
        }

        if (!fileInfo.isValid()) {
            log.warn("SevenZip get file info: not valid '{}'", fileInfo.getMsg());
        }
        return fileInfo;
    }

    /**
     * Извлечь файл из архива по имени
     *
     * @param archfile   файл-источник, архив для извлечения файла
     * @param todir      каталог, куда будет помещен файл
     * @param pathfilename имя извлекаемого файла
     * @return информация по распакованному файлу
     */
    @Override
    public FileInfo unpackFileSlow(File archfile, Path todir, String pathfilename) {
        // Same scan as getArchFileInfo, but the matching item is written to todir under the
        // requested name. The result reports the real number of bytes written.
        log.info("Request to unpack '{}' from '{} to '{}'", pathfilename, archfile.getAbsolutePath(), todir.toFile().getAbsolutePath());
        FileInfo fileInfo = new FileInfo();
        fileInfo.setSourcePath(archfile.getPath());
        fileInfo.setSourceName(archfile.getName());
        fileInfo.setSourceLen(archfile.length());
        fileInfo.setSourceDate(new Date(archfile.lastModified()));
        fileInfo.setValid(false);

        // isFile() is false for a path that does not exist. Here the message is left unset, unlike
        // in getArchFileInfo.
        if (!archfile.isFile()) {
            log.warn("Archive file not exists '{}'", archfile.getAbsolutePath());
            return fileInfo;
        }

        // Declared outside the try so that the finally block can reach it.
        ISimpleInArchive simpleInArchive = null;

        try(
            RandomAccessFile randomAccessFile = new RandomAccessFile(archfile.getAbsoluteFile(), "r");
            IInArchive inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile))) {

            simpleInArchive = inArchive.getSimpleInterface();

            fileInfo.setSourceType(inArchive.getArchiveFormat().toString().toUpperCase());

            for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
                String patharchname = item.getPath();
                String fname = Paths.get(patharchname).getFileName().toString();

                if (item.isFolder()) continue;
                if (!fname.equals(pathfilename)) continue;

                // todir must already exist, otherwise FileOutputStream throws and the exception
                // lands in the catch below. A file of the same name already in todir is
                // overwritten.
                File outFile = todir.resolve(pathfilename).toFile();

                long reallen = 0;
                try (OutputStream out = new FileOutputStream(outFile)) {
                     reallen = saveItemToFile(item, out);
                }

                fileInfo.setFilePath(todir.toFile().getAbsolutePath());
                fileInfo.setFileName(fname);
                fileInfo.setFileLen(reallen);

                fileInfo.setFileDate(getDateWithCheck(item.getLastWriteTime(), fileInfo.getSourceDate()));
                // An item counts as valid only when the bytes written equal the size the archive
                // reports. On a mismatch the loop goes on. A later entry with the same bare name,
                // such as b/x.txt after a/x.txt, then overwrites the same output file and is
                // checked again.
                fileInfo.setValid(reallen == item.getSize());
                if (fileInfo.isValid()) break;
            }
            fileInfo.setMsg(String.format("Файл '%s' в архиве не найден", pathfilename));
        } catch (Exception e) {
            log.error("Unpack file: ", e);
            fileInfo.setMsg(e.getMessage());
        } finally {
            try {
                // Close failures are ignored so that they cannot replace the result already built.
                if (simpleInArchive != null) simpleInArchive.close();
            } catch (SevenZipException e) {
            }
        }

        log.trace("Unpack file info: {}", fileInfo.toString());

        if (fileInfo.isValid()) {
            log.info("Unpacked '{}' length '{}'", fileInfo.getFileName(), fileInfo.getFileLen());
        } else {
            log.error("Unpack failed, error '{}'", fileInfo.getMsg());
        }

        return fileInfo;
    }

    /**
     * Извлечь файлы из архива
     * @param archfile файл-источник, архив для извлечения файла
     * @param todir    каталог, куда будут помещены файлы
     * @throws UnzippingArchiveException при ошибке распаковки
     */
    @Override
    public void unpackAllSlow(File archfile, Path todir) throws UnzippingArchiveException {
        // Flattens the archive: every non-folder item lands directly in todir under its last name
        // segment. Entries a/x.txt and b/x.txt therefore both write todir/x.txt, and the later one
        // wins. A missing archive returns quietly without an exception.
        log.info("Request unpack arj from '{} to '{}'", archfile.getAbsolutePath(), todir.toFile().getAbsolutePath());
        long beginTime = System.currentTimeMillis();
        if (!archfile.isFile()) {
            log.warn("Archive file not exists '{}'", archfile.getAbsolutePath());
            return;
        }

        ISimpleInArchive simpleInArchive = null;

        try(
                RandomAccessFile randomAccessFile = new RandomAccessFile(archfile.getAbsoluteFile(), "r");
                IInArchive inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile))) {

            simpleInArchive = inArchive.getSimpleInterface();

            for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {

                String patharchname = item.getPath();

                String fname = Paths.get(patharchname).getFileName().toString();

                if (item.isFolder()) continue;

                // Subfolders are not created. todir itself must already exist.
                File outFile = new File(todir.toString(), fname);

                try (OutputStream out = new FileOutputStream(outFile)) {
                    saveItemToFile(item, out);
                }
            }
        } catch (Exception e) {
            // Any failure, including a bad extract result from saveItemToFile, is logged and
            // rethrown as UnzippingArchiveException. Files written before the failure stay in
            // todir.
            log.error("Ошибка при разархивации архива " + archfile.getName(), e);
            throw new UnzippingArchiveException("Ошибка при разархивации архива " + archfile.getName() + ". " + e.getMessage());
        } finally {
            try {
                if (simpleInArchive != null) simpleInArchive.close();
            } catch (SevenZipException e) {
            }
        }

        long endTime = System.currentTimeMillis();
        long timePeriod = endTime - beginTime;
        log.info("Unpacking {} took {} ms.", archfile, timePeriod);
    }

    /**
     * One instance serves one extract call. getStream records the current item index, and hash and
     * size build up over that item's chunks until setOperationResult logs them.
     */
    private static class MyExtractCallback implements IArchiveExtractCallback {
        private int hash = 0;
        private int size = 0;
        private int index;

        private final IInArchive inArchive;
        private final String extractPath;

        public MyExtractCallback(IInArchive inArchive, String extractPath) {
            this.inArchive = inArchive;
            this.extractPath = extractPath;
        }

        @Override
        public ISequentialOutStream getStream(final int index, ExtractAskMode extractAskMode) throws SevenZipException {
            this.index = index;

            // Returning null for the non-EXTRACT ask modes means no data is written.
            if (extractAskMode != ExtractAskMode.EXTRACT) return null;

            return new ISequentialOutStream() {
                // A fresh stream, and with it a fresh append flag, is created for every item.
                // Chunks of one item therefore append to each other but never to a different
                // item's file.
                private boolean append = false;

                @Override
                public int write(byte[] data) throws SevenZipException {
                    // The entry path is looked up again for every chunk and resolved under
                    // extractPath, keeping the folder structure of the archive.
                    String filePath = inArchive.getStringProperty(index, PropID.PATH);
                    File path = new File(extractPath, filePath);
                    // entries resolving outside the target directory are skipped
                    if (!path.toPath().toAbsolutePath().normalize()
                            .startsWith(Paths.get(extractPath).toAbsolutePath().normalize())) {
                        // Returning the full length reports the chunk as consumed, so extraction
                        // goes on with the other items. For example, "../x.txt" under /out
                        // normalizes to /x.txt and is skipped.
                        log.error("Entry outside of target directory skipped: " + filePath);
                        return data.length;
                    }
                    if (!path.getParentFile().exists()) {
                        path.getParentFile().mkdirs();
                    }

                    try {
                        if (!path.exists()) {
                            path.createNewFile();
                        }

                        // Opened in append mode after the first chunk because write is called once
                        // per chunk. A file of the same name that existed before extraction is
                        // replaced by the first chunk.
                        try (FileOutputStream fos = new FileOutputStream(path, append)) {
                            append = true;
                            fos.write(data, 0, data.length);
                        }
                    } catch (IOException e) {
                        // The error stops extraction, so an incomplete output file is not reported
                        // as success.
                        log.error("IOException while extracting " + filePath, e);
                        throw new SevenZipException("IOException while extracting " + filePath, e);
                    }

                    // Each chunk's array hash is XORed into a running value. The value is only
                    // used for the debug line and depends on how the data is split into chunks.
                    hash ^= Arrays.hashCode(data);
                    size += data.length;

                    return data.length; // Return amount of processed data
                }
            };
        }

        @Override
        public void prepareOperation(ExtractAskMode extractAskMode) throws SevenZipException {

        }

        @Override
        public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {
            // Only an OK result prints the hash line and resets the counters for the next item.
            if (extractOperationResult != ExtractOperationResult.OK) {
                log.error("Extraction error");
            } else {
                // The hash is printed in hex, 9 columns wide, and the size right-aligned in 10
                // columns, to line up with the header printed by the extract methods.
                log.debug(String.format("%9X | %10s | %s",
                        hash,
                        size,
                        inArchive.getProperty(index, PropID.PATH)));
                hash = 0;
                size = 0;
            }
        }

        @Override
        public void setCompleted(long completeValue) throws SevenZipException {

        }

        @Override
        public void setTotal(long total) throws SevenZipException {

        }
    }

    @Override
    public void extractAllArj(File archfile, Path extractPath) {
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(archfile, "r");
             IInArchive inArchive = SevenZip.openInArchive(ArchiveFormat.ARJ, new RandomAccessFileInStream(randomAccessFile))) {
            log.debug("   Hash   |    Size    | Filename");
            log.debug("----------+------------+---------");

            int count = inArchive.getNumberOfItems();
            List<Integer> itemsToExtract = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                // Boolean.FALSE.equals also handles a null property without throwing. Items whose
                // folder flag is missing are left out, just like folders.
                if (Boolean.FALSE.equals(inArchive.getProperty(i, PropID.IS_FOLDER))) {
                    itemsToExtract.add(i);
                }
            }

            // Copies the boxed indexes into the int array that extract takes.
            int[] items = new int[itemsToExtract.size()];
            int i = 0;
            for (Integer integer : itemsToExtract) {
                items[i++] = integer;
            }

            // false selects real extraction instead of test mode. The callback does the writing.
            inArchive.extract(items, false, new MyExtractCallback(inArchive, extractPath.toString()));
        } catch (Exception e) {
            // Errors are logged and thrown, leaving any partly extracted files in place.
            log.error("Error occurs: " + e);
            throw new IllegalStateException("Ошибка при разархивации архива " + archfile.getName() + ". " + e.getMessage(), e);
        }
    }

    @Override
    public void extractAllZip(File archfile, Path extractPath) {
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(archfile, "r");
             IInArchive inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile))) {
            log.debug("   Hash   |    Size    | Filename");
            log.debug("----------+------------+---------");

            int count = inArchive.getNumberOfItems();
            List<Integer> itemsToExtract = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                if (Boolean.FALSE.equals(inArchive.getProperty(i, PropID.IS_FOLDER))) {
                    itemsToExtract.add(i);
                }
            }

            int[] items = new int[itemsToExtract.size()];
            int i = 0;
            for (Integer integer : itemsToExtract) {
                items[i++] = integer;
            }

            inArchive.extract(items, false, new MyExtractCallback(inArchive, extractPath.toString()));
        } catch (Exception e) {
            log.error("Error occurs: " + e);
            throw new IllegalStateException("Ошибка при разархивации архива " + archfile.getName() + ". " + e.getMessage(), e);
        }
    }

    /**
     * extractSlow pushes the decompressed chunks into the lambda, which writes them to out and
     * adds up their lengths. The counter is a one-element array because a lambda cannot reassign a
     * local. The caller owns out and closes it.
     */
    private long saveItemToFile(ISimpleInArchiveItem item, OutputStream out) throws SevenZipException {
        long[] len = {0};
        ExtractOperationResult result = item.extractSlow(
                data -> {
                    try {
                        out.write(data);
                        len[0] += data.length;
                    } catch (IOException e) {
                        // A write failure is logged and rethrown, so extractSlow fails and the item
                        // is not reported as saved.
                        log.error("Save to file: ", e);
                        throw new SevenZipException("Save to file: " + e.getMessage(), e);
                    }
                    return data.length;
                });
        // Returns the byte total only on OK. Any other result is thrown with the result's name, so
        // a broken item never counts as saved.
        if (result == ExtractOperationResult.OK) {
            return len[0];
        } else {
            throw new SevenZipException(result.toString());
        }
    }

    /**
     * Falls back to other, the archive's own modification time, when the entry has no date or a
     * date before DATE1970. For example, a null date or a 1965 date gives other. A date exactly
     * equal to DATE1970 is not before it and is kept.
     */
    private Date getDateWithCheck(Date date, Date other) {
        return date == null || date.before(DATE1970) ? other : date;
    }
}
