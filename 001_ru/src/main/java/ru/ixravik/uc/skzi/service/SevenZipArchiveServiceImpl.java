/*
 * Lists, inspects and unpacks archive files through the 7-Zip-JBinding native library, which init
 * loads once after bean construction from the platform JAR into a tmp folder under the working
 * directory. Listing, lookup and the two slow unpack methods open the archive with format
 * autodetection and walk the simple item interface, filling FileInfo records from archive and item
 * metadata. The slow unpack methods stream each chosen item through saveItemToFile into a file
 * named by the item's bare name. extractAll instead forces the ARJ format, collects the indexes of
 * non-folder items and runs one bulk extract, where MyExtractCallback writes entries under their
 * archive paths and skips any that resolve outside the target directory.
 */
package ru.ixravik.uc.skzi.service;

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

import ru.ixravik.uc.skzi.exceptions.UnarchException;
import ru.ixravik.uc.skzi.exceptions.UnzippingArchiveException;
import ru.ixravik.uc.skzi.model.FileInfo;
import ru.ixravik.uc.skzi.utils.DateConvertUtils;

/**
 * Работа с архивами через SevenZip
 *
 * unpackXX - медленная распаковка через extractSlow и ISequentialOutStream
 *
 * extractAll - быстрая распаковка ARJ, с записью сразу на диск
 */

@Service
public class SevenZipArchiveServiceImpl implements SevenZipArchiveService {

    /**
     * Static, so the nested static callback class can log through it as well.
     */
    private static final Logger log = LoggerFactory.getLogger(SevenZipArchiveServiceImpl.class);

    /**
     * метод выполняющий инициализацию SevenZip однократно при запуске приложения
     **/

    @PostConstruct
    void init() {

        // Both native-init and directory errors are caught and only logged, so the Spring bean is
        // still created even when the library failed to load.
        try {
            long begin = System.currentTimeMillis();
            log.trace("initSevenZipFromPlatformJAR platforms: {}", SevenZip.getPlatformList());
            log.trace("initSevenZipFromPlatformJAR platform match: {}", SevenZip.getPlatformBestMatch());
            // Create temporary directory for native libraries if needed
            Path adapterTmpDir = Path.of(System.getProperty("user.dir"), "tmp");
            // createDirectories succeeds silently when the tmp folder already exists, so repeated
            // starts reuse it.
            Files.createDirectories(adapterTmpDir);
            // Native libraries for the matching platform are unpacked into the tmp folder and
            // loaded from there.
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
     * Cut-off used by getDateWithCheck: entry dates strictly before it are treated as unset.
     */
    private static final Date DATE1970 = DateConvertUtils.asUtilDate(LocalDate.of(1970,1,1));

    /** Получить список файлов в ARCH  */
    @Override
    public List<FileInfo> getArchFileList(File archfile) {

        // Stays empty for a missing path, a directory, an unreadable archive or an archive holding
        // only folders; on a mid-walk error the items added so far are still returned.
        List<FileInfo> list = new ArrayList<>();

        if (!archfile.exists() || !archfile.isFile()) return list;

        // Declared outside the try so the finally block can reach it after the resources are
        // closed.
        ISimpleInArchive simpleInArchive = null;
        try(    RandomAccessFile randomAccessFile = new RandomAccessFile(archfile.getAbsoluteFile(), "r"); // Open file randomly for fast access
                IInArchive inArchive = SevenZip.openInArchive(null, // autodetect archive type
                                        new RandomAccessFileInStream(randomAccessFile))) {

            // Getting simple interface of the archive inArchive
            simpleInArchive = inArchive.getSimpleInterface();

            // Each non-folder item yields one FileInfo; folder entries are skipped entirely.
            for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
                String name = item.getPath();
                // For an item path "docs/a/b.txt" the name is "b.txt" and the parent "docs/a"; a
                // top-level "b.txt" has no parent, so filePath becomes ".".
                String fname = Paths.get(name).getFileName().toString();
                Path fpath = Paths.get(name).getParent();
                if(!item.isFolder()) {
                    FileInfo file = new FileInfo();
                    file.setFilePath(fpath == null ? "." : fpath.toString());
                    file.setSourcePath(archfile.getPath());
                    file.setSourceName(archfile.getName());
                    file.setSourceLen(archfile.length());
                    file.setSourceDate(new Date(archfile.lastModified()));
                    // Format name is uppercased, so an ARJ archive reports "ARJ".
                    file.setSourceType(inArchive.getArchiveFormat().toString().toUpperCase());
                    file.setFileName(fname);
                    file.setFileLen(item.getSize());
                    // Falls back to the archive file's own modification time when the entry date
                    // is missing or pre-1970.
                    file.setFileDate(getDateWithCheck(  item.getLastWriteTime(), file.getSourceDate()) );
                    list.add(file);
                }
            }

        } catch (Exception e) {
            // Errors are only logged, never thrown, so callers cannot tell a broken archive from
            // an empty one.
            log.error("Open ARCH file: ", e);
        } finally {
            try {
                if (simpleInArchive != null) simpleInArchive.close();
            } catch (SevenZipException ignored) {}
        }
        return list;
    }

    /** Получить информацию по имени файла в архиве */
    @Override
    public FileInfo getArchFileInfo(File archfile, String filename) {

        log.debug("SevenZip get file info '{}' from '{}'", filename, archfile.getAbsolutePath());

        // Preset as invalid with a not-found message, so every early return and every failure path
        // reports an invalid result without further setup.
        FileInfo fileInfo = new FileInfo();
        fileInfo.setSourcePath(archfile.getPath());
        fileInfo.setSourceName(archfile.getName());
        fileInfo.setSourceLen(archfile.length());
        fileInfo.setSourceDate(new Date(archfile.lastModified()));
        fileInfo.setValid(false);
        fileInfo.setMsg(String.format("File '%s' not found", filename));

        // A missing archive leaves sourceType unset, since the format is only known once the
        // archive is opened.
        if ( !archfile.exists() || !archfile.isFile() ) {
            log.warn("SevenZip get file info: archive not exists '{}'", archfile.getAbsolutePath());
            return fileInfo;
        }

        try(    RandomAccessFile randomRead = new RandomAccessFile(archfile.getAbsoluteFile(), "r");
                IInArchive inArchive = SevenZip.openInArchive(null,
                    // autodetect archive type
                    new RandomAccessFileInStream(randomRead))) {

            // Getting simple interface of the archive inArchive
            ISimpleInArchive simpleInArchive = inArchive.getSimpleInterface();

            fileInfo.setSourceType(inArchive.getArchiveFormat().toString().toUpperCase());

            // Matching is by bare file name only, ignoring directories: filename "b.txt" matches
            // both "x/b.txt" and "y/b.txt", and the break keeps whichever is listed first.
            for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {

                String patharchname = item.getPath();
                String fname = Paths.get(patharchname).getFileName().toString();

                if(!item.isFolder()) {
                    if (fname.equals(filename)) {
                        fileInfo.setFileName(fname);
                        fileInfo.setFileLen(item.getSize());
                        fileInfo.setFileDate(getDateWithCheck( item.getLastWriteTime(), fileInfo.getSourceDate() ));
                        fileInfo.setValid(true);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log.error("SevenZip get file info error: ", e);
            // The preset not-found message is replaced by the exception text; valid stays false
            // unless the match was already recorded.
            fileInfo.setMsg(e.getMessage());
        }

        if (!fileInfo.isValid()) {
            log.warn("SevenZip get file info: not valid '{}'", fileInfo.getMsg());
        }

        return fileInfo;
    }

    /** Распаковать конкретный file из ARCHfilemane с именем pathfilename в Path todir
     *  Медленная версия распаковки через callback SevenZip  */
    @Override
    public FileInfo unpackFileSlow(File archfile, Path todir, String pathfilename) {

        log.info("Request to unpack '{}' from '{} to '{}'",
                pathfilename, archfile.getAbsolutePath(), todir.toFile().getAbsolutePath());
        // Same invalid preset as getArchFileInfo, but the message is only filled in after the
        // search or on an exception.
        FileInfo fileInfo = new FileInfo();
        fileInfo.setSourcePath(archfile.getPath());
        fileInfo.setSourceName(archfile.getName());
        fileInfo.setSourceLen(archfile.length());
        fileInfo.setSourceDate(new Date(archfile.lastModified()));
        fileInfo.setValid(false);

        // isFile is false both for a missing path and for a directory.
        if ( !archfile.isFile() ) {
            log.warn("Archive file not exists '{}'", archfile.getAbsolutePath());
            return fileInfo;
        }

        ISimpleInArchive simpleInArchive = null;
        try(    RandomAccessFile randomAccessFile = new RandomAccessFile(archfile.getAbsoluteFile(), "r"); // Open file randomly for fast access
                IInArchive inArchive = SevenZip.openInArchive(null,
                        // autodetect archive type
                        new RandomAccessFileInStream(randomAccessFile))) {

            // Getting simple interface of the archive inArchive
            simpleInArchive = inArchive.getSimpleInterface();

            fileInfo.setSourceType(inArchive.getArchiveFormat().toString().toUpperCase());

            for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
                String patharchname = item.getPath();
                String fname = Paths.get(patharchname).getFileName().toString();
                // Folders and items whose bare name differs are skipped, so the directory part of
                // the archive path plays no role in the match.
                if (item.isFolder()) continue;
                if (!fname.equals(pathfilename)) continue;
                // OK, его распаковываем в todir:
                File outFile = todir.resolve(pathfilename).toFile();
                long reallen = 0;
                try (OutputStream out = new FileOutputStream(outFile)) {
                    // reallen is the number of bytes actually written, returned by saveItemToFile
                    // only when extraction reported OK.
                    reallen = saveItemToFile(item, out);
                }
                fileInfo.setFilePath(todir.toFile().getAbsolutePath());
                fileInfo.setFileName(fname);
                fileInfo.setFileLen(reallen);
                fileInfo.setFileDate(getDateWithCheck(item.getLastWriteTime(), fileInfo.getSourceDate()));
                // Valid only when the written count equals the size declared in the archive; on a
                // mismatch the loop continues to the next item with the same bare name, which
                // overwrites the same output file.
                fileInfo.setValid( reallen == item.getSize() );
                if (fileInfo.isValid()) break;
            }
            fileInfo.setMsg(String.format("Файл '%s' в архиве не найден", pathfilename));
        } catch (Exception e) {
            log.error("Unpack file: ", e);
            // Replaces any message with the exception text, for example a non-OK extraction result
            // thrown by saveItemToFile.
            fileInfo.setMsg(e.getMessage());
        } finally {
            try {
                if (simpleInArchive != null) simpleInArchive.close();
            } catch (SevenZipException ignored) {}
        }

        log.trace("Unpack file info: {}", fileInfo.toString());

        // The outcome is reported only through the returned FileInfo and the log; this method
        // never throws.
        if (fileInfo.isValid()) {
            log.info("Unpacked '{}' length '{}'", fileInfo.getFileName(), fileInfo.getFileLen());
        } else log.error("Unpack failed, error '{}'", fileInfo.getMsg());

        return fileInfo;
    }

    /**
     * Unpacks every non-folder item flat into todir by bare name, discarding directory structure;
     * a missing archive returns silently, while any error while reading or writing is rethrown as
     * UnzippingArchiveException.
     */
    @Override
    public void unpackAllSlow(File archfile, Path todir) throws UnzippingArchiveException {
        log.info("Request unpack arj from '{} to '{}'",archfile.getAbsolutePath(), todir.toFile().getAbsolutePath());

        long beginTime = System.currentTimeMillis();
        if ( !archfile.isFile() ) {
            log.warn("Archive file not exists '{}'", archfile.getAbsolutePath());
            return;
        }
        ISimpleInArchive simpleInArchive = null;
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(archfile.getAbsoluteFile(), "r"); // Open file randomly for fast access
             IInArchive inArchive = SevenZip.openInArchive(null, // autodetect archive type
                     new RandomAccessFileInStream(randomAccessFile))) {

            // Getting simple interface of the archive inArchive
            simpleInArchive = inArchive.getSimpleInterface();

            for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {

                String patharchname = item.getPath();
                String fname = Paths.get(patharchname).getFileName().toString();

                if(!item.isFolder()) {
                    // Entries "a/x.txt" and "b/x.txt" both map to todir/x.txt, so the one
                    // extracted later overwrites the earlier one.
                    File outFile = new File(todir.toString(), fname);
                    try(OutputStream out = new FileOutputStream(outFile)) {
                        saveItemToFile(item, out);
                    }
                }
            }

        } catch (Exception e) {
            log.error("Ошибка при разархивации архива " + archfile.getName(), e);
            // Files written before the failure stay on disk; the caller gets only the archive name
            // plus the underlying message.
            throw new UnzippingArchiveException("Ошибка при разархивации архива " + archfile.getName() +". " + e.getMessage());
        } finally {
            try {
                if (simpleInArchive != null) simpleInArchive.close();
            } catch (SevenZipException ignored) {
            }
        }

        long endTime = System.currentTimeMillis();
        long timePeriod = endTime - beginTime;
        log.info("Unpacking {} took {} ms.", archfile, timePeriod);
    }

    /** Распаковать все файлы ARJ архива в extractPath, с сохранением путей из архива */
    @Override
    public void extractAll(File archfile, Path extractPath) throws UnarchException {

        // The format is fixed to ARJ rather than autodetected; any failure to open or extract is
        // wrapped in UnarchException at the end.
        try (RandomAccessFile rndFile = new RandomAccessFile(archfile, "r");
             IInArchive inArchive = SevenZip.openInArchive(ArchiveFormat.ARJ,
                        new RandomAccessFileInStream(rndFile))) {

                // Header for the per-item rows that setOperationResult logs after each
                // successfully extracted entry.
                log.debug("   Hash   |    Size    | Filename");
                log.debug("----------+------------+---------");

                int count = inArchive.getNumberOfItems();
                List<Integer> itemsToExtract = new ArrayList<Integer>();
                for (int i = 0; i < count; i++) {
                    // Only items whose IS_FOLDER property is exactly FALSE are extracted, so an
                    // item with a null property is left out as well.
                    if (Boolean.FALSE.equals(inArchive.getProperty(i, PropID.IS_FOLDER))) {
                        itemsToExtract.add(i);
                    }
                }
                // The library's extract call takes a primitive int array, so the boxed index list
                // is copied into one.
                int[] items = new int[itemsToExtract.size()];
                int i = 0;
                for (Integer integer : itemsToExtract) {
                    items[i++] = integer;
                }
                MyExtractCallback callback = new MyExtractCallback(inArchive, extractPath.toString());
                try {
                    // The false argument turns test mode off, so the callback receives real data
                    // to write.
                    inArchive.extract(items, false, callback);
                } finally {
                    // Runs even when extract throws, so a stream left open by a failed or
                    // interrupted item is still closed.
                    callback.closeCurrentStream();
                }

        } catch (Exception e) {
            throw new UnarchException("Ошибка при разархивации " + archfile.getName(), e);
        }

    }

    /**
     * Holds at most one open output stream at a time; the library calls getStream for each item
     * and then setOperationResult, and the stream opened in getStream is closed either there or by
     * the next getStream.
     */
    private static class MyExtractCallback implements IArchiveExtractCallback {
        /**
         * XOR of Arrays.hashCode over each chunk of the current item; it depends on chunk
         * boundaries and serves only the debug log.
         */
        private int hash = 0;
        /**
         * Byte count of the current item, shown in the debug log next to the hash.
         */
        private int size = 0;
        /**
         * Last index passed to getStream, including non-extract modes, used in error and debug
         * messages.
         */
        private int index;
        private final IInArchive inArchive;
        private final String extractPath;
        private FileOutputStream currentStream;
        private int currentIndex = -1;

        public MyExtractCallback(IInArchive inArchive, String extractPath) {
            this.inArchive = inArchive;
            this.extractPath = extractPath;
        }

        @Override
        public ISequentialOutStream getStream(final int index, ExtractAskMode extractAskMode) throws SevenZipException {
            this.index = index;
            // For skip or test modes no stream is returned, so the library produces no data for
            // this call.
            if (extractAskMode != ExtractAskMode.EXTRACT) {
                return null;
            }
            currentIndex = index;
            // Counters are reset per item, since setOperationResult leaves them untouched after an
            // error.
            hash = 0;
            size = 0;
            try {
                // Closes the stream of a previous item that ended with an error, because
                // setOperationResult keeps it open in that case.
                closeCurrentStream();
                String filePath = inArchive.getStringProperty(index, PropID.PATH);
                File path = new File(extractPath, filePath);
                // Entries pointing outside of extractPath are skipped
                if (!path.getCanonicalPath().startsWith(new File(extractPath).getCanonicalPath() + File.separator)) {
                    log.error("Entry is outside of the target dir, skipped: " + filePath);
                } else {
                    if (!path.getParentFile().exists()) {
                        // The mkdirs result is not checked; if it fails, the FileOutputStream
                        // below throws and the IOException branch logs it.
                        path.getParentFile().mkdirs();
                    }
                    currentStream = new FileOutputStream(path);
                }
            } catch (IOException e) {
                // currentStream stays null here, so the item is still decoded but its data is
                // counted and discarded instead of written.
                log.error("IOException while extracting file #" + index, e);
            }
            // The returned stream is still used for a skipped entry so the extraction keeps going;
            // write simply finds no file to write to.
            return new ISequentialOutStream() {
                @Override
                public int write(byte[] data) throws SevenZipException {
                    try {
                        if (currentStream != null) {
                            currentStream.write(data, 0, data.length);
                        }
                        // Hash and size are updated even for skipped entries whose data is not
                        // written.
                        hash ^= Arrays.hashCode(data);
                        size += data.length;
                    } catch (IOException e) {
                        log.error("IOException while writing " + index, e);
                        throw new SevenZipException("IOException while writing " + index, e);
                    }
                    // A write error is thrown above and stops the extraction.
                    return data.length; // Return amount of consumed
                    // data
                }
            };
        }

        /**
         * Safe to call repeatedly: the field is nulled after closing, so a second call does
         * nothing.
         */
        private void closeCurrentStream() throws SevenZipException {
            if (currentStream != null) {
                try {
                    currentStream.close();
                } catch (IOException e) {
                    // A close failure aborts extraction through SevenZipException, since unflushed
                    // data may have been lost.
                    throw new SevenZipException("Failed to close stream: " + e.getMessage());
                }
                currentStream = null;
            }
        }

        @Override
        public void prepareOperation(ExtractAskMode extractAskMode) throws SevenZipException {
        }

        @Override
        public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {
            // A non-OK result is only logged; the stream stays open until the next getStream or
            // the final closeCurrentStream in extractAll.
            if (extractOperationResult != ExtractOperationResult.OK) {
                log.error("Extraction error for item #" + index);
            } else {
                closeCurrentStream();
                // The hash is printed as hexadecimal padded to nine characters, the size
                // right-aligned in ten.
                log.debug(String.format("%9X | %10s | %s", hash, size, inArchive.getProperty(index, PropID.PATH)));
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

    private long saveItemToFile(ISimpleInArchiveItem item, OutputStream out) throws SevenZipException {

        // One-element array because the lambda cannot reassign a captured local variable but can
        // update an array slot.
        long[] len = new long[]{0};

        // extractSlow hands the decoded data to the lambda chunk by chunk; each return value
        // reports the whole chunk as consumed.
        ExtractOperationResult result = item.extractSlow(data -> {
            try {
                // A failed write is logged and rethrown, so extractSlow fails and the item is not
                // reported as saved.
                out.write(data);
                len[0] += data.length;
            } catch (IOException e) {
                log.error("Save to file: ", e);
                throw new SevenZipException("Save to file: " + e.getMessage(), e);
            }
            return data.length;
        });

        // Any non-OK result, such as a CRC or data error, becomes a SevenZipException carrying the
        // result name; bytes already written stay in the output.
        if(result == ExtractOperationResult.OK){
            return len[0];
        }
        else throw new SevenZipException(result.toString());
    }

    /**
     * The comparison is strict, so an entry dated exactly at the cut-off is kept, while null or
     * any earlier date returns the archive's time.
     */
    private Date getDateWithCheck(final Date date, Date other) {
        // Missing entry dates and dates before 1970-01-01 are treated as unset and replaced with
        // the archive's own modification time.
        return date == null || date.before(DATE1970) ? other : date;
    }

}
