/*
 * Wraps an input stream as a Spring MultipartFile. getMultipartFile has a commons-fileupload item
 * configured by prepareFileItem and then filled by fillFileItem, and wraps it in
 * CommonsMultipartFile. The stream is fully read and closed before the result is returned.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.springframework.http.MediaType;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * Конвертация потока в MultipartFile
 *
 */
@Slf4j
public final class MultipartFileUtil {

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private MultipartFileUtil () {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static MultipartFile getMultipartFile(final InputStream inputStream, final String fileName) {
        FileItem fileItem = createFileItem(inputStream, fileName);
        return new CommonsMultipartFile(fileItem);
    }

    private static FileItem createFileItem(final InputStream inputStream, final String fileName) {
        final FileItem item = prepareFileItem(fileName);
        fillFileItem(item, inputStream);
        return item;
    }

    private static FileItem prepareFileItem(String fileName) {
        // Content up to 16 bytes stays in memory; anything larger goes to a temporary file in the
        // default temp directory, since the repository is null.
        final int sizeThreshold = 0x10;
        final FileItemFactory factory = new DiskFileItemFactory(sizeThreshold, null);
        final String textFieldName = "ImportedReport";
        return factory.createItem(textFieldName, MediaType.MULTIPART_FORM_DATA_VALUE, true, fileName);
    }

    private static void fillFileItem(FileItem item, InputStream inputStream) {
        int bytesRead = 0;
        final int bufferSize = 0xa00000; // 10MB
        final byte[] buffer = new byte[bufferSize];
        final int chunkSize = 0x2000; // 8KB
        // Closing these also closes the caller's stream and completes the item's content.
        try (
                InputStream is = new BufferedInputStream(inputStream);
                OutputStream os = item.getOutputStream();
        )
        {
            // Each read fills at most 8 KB at the start of the buffer, so 20 KB of input gives
            // writes of 8, 8 and 4 KB.
            while ((bytesRead = is.read(buffer, 0, chunkSize)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            log.error("Stream copy exception", e);
            throw new IllegalArgumentException("File Upload Failure");
        }
    }

}
