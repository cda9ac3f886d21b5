/*
 * Builds a 200 download response that streams a file from disk with the given media type.
 */
package ru.ixravik.uc.plugin.conveyor.tools;

import java.nio.file.Path;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Выгрузка файла в ответ HTTP.
 */
public class ExportFileTools {

    private ExportFileTools() {
    }

    /**
     * Ответ 200 с файлом как вложением (имя файла в Content-Disposition).
     */
    public static ResponseEntity<Object> getFileResponseEntity(Path path, MediaType mediaType) {
        HttpHeaders headers = new HttpHeaders();
        // Passing UTF-8 makes Spring add an encoded filename* parameter, so file names with
        // non-ASCII letters, such as Cyrillic ones, reach the client intact.
        headers.setContentDisposition(ContentDisposition.attachment()
                .filename(path.getFileName().toString(), java.nio.charset.StandardCharsets.UTF_8).build());
        return ResponseEntity.ok()
                .headers(headers)
                .contentType(mediaType)
                .body(new FileSystemResource(path));
    }
}
