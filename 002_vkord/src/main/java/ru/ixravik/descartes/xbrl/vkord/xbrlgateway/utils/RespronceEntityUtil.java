/*
 * Builds a 200 OK download response from a filled byte stream. The body is the stream's bytes,
 * sent as application/octet-stream. The length header equals byteStream.size(), and the attachment
 * disposition names the file dummy.xlsx with a UTF-8 encoded name.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class RespronceEntityUtil {
    public static ResponseEntity<byte[]> getExcelEntity(ByteArrayOutputStream byteStream){
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.setContentLength(byteStream.size());
        ContentDisposition contentDisposition = ContentDisposition.builder("attachment")
                .filename("dummy.xlsx", StandardCharsets.UTF_8)
                .build();

        headers.setContentDisposition(contentDisposition);
        return new ResponseEntity<>(byteStream.toByteArray(), headers, HttpStatus.OK);
    }
}
