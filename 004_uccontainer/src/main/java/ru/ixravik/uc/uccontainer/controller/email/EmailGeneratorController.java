/*
 * Serves the HTTP endpoints that prepare, send and download a generated email (eml) file,
 * delegating all building and lookup to the one injected EmailGeneratorService. get-mail-data
 * returns the service's prefilled data. email-send and check-download-eml each create a fresh
 * random session id, assemble a PluginMailDto from the request and hand it to the service.
 * check-download-eml also merges the service defaults with the request. download-eml asks the
 * service for the file of a given session id and streams it in fixed-size chunks. A missing or
 * empty file ends as FileEmlNotExistsInCache, which GlobalExceptionHandler turns into a Result.
 */
package ru.ixravik.uc.uccontainer.controller.email;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

import ru.ixravik.uc.uccontainer.exception.FileEmlNotExistsInCache;
import ru.ixravik.uc.uccontainer.model.dto.PluginMailDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.email.EmailGeneratorService;

@RestController
public class EmailGeneratorController {

    private static final Logger log = LoggerFactory.getLogger(EmailGeneratorController.class);
    /**
     * Set only by the constructor, so every endpoint shares the same service instance.
     */
    private EmailGeneratorService emailGeneratorService;

    @PostMapping("/download-eml")
    public ResponseEntity<StreamingResponseBody> downloadEml(@RequestParam("sessionId") String sessionId) throws FileEmlNotExistsInCache{
        File emlFile = emailGeneratorService.getEmlFile(sessionId);

        // A null result, a missing path or a directory are all treated alike and abort before any
        // response header is written.
        if (emlFile == null || !emlFile.exists() || !emlFile.isFile()) {
            log.warn("EML файл не найден для сессии: {}", sessionId);
            throw new FileEmlNotExistsInCache("Файл письма не найден. Возможно, сессия истекла.");
        }

        // Zero-length files are rejected with the same exception type, so the client gets the same
        // fixed session-expired Result as for a missing file.
        if (emlFile.length() == 0) {
            log.warn("EML файл пустой для сессии: {}", sessionId);
            throw new FileEmlNotExistsInCache("Файл письма поврежден");
        }

        // Использование FileChannel с transferTo для минимального потребления памяти
        StreamingResponseBody body = outputStream -> {
            // The lambda runs only when Spring writes the response, after this method has
            // returned, so the file is opened at that later point.
            try (FileInputStream fis = new FileInputStream(emlFile);
                 FileChannel channel = fis.getChannel()) {

                long position = 0;
                long size = channel.size();
                long startTime = System.currentTimeMillis();

                // Each pass copies at most 64 KiB; for a 150,000-byte file the chunks are 65,536,
                // 65,536 and 18,928 bytes.
                while (position < size) {
                    long remaining = size - position;
                    long chunkSize = Math.min(remaining, 65536); // 64KB chunks

                    // Прямое копирование канала
                    channel.transferTo(position, chunkSize, Channels.newChannel(outputStream));
                    position += chunkSize;

                    // Каждый Мбайт проверяем соединение
                    if (position % (1024 * 1024) == 0) {
                        // Because full chunks are 64 KiB, position lands on a whole MiB after
                        // every 16 chunks (1,048,576 bytes); a final partial chunk breaks this
                        // alignment, which the flush after the loop covers.
                        outputStream.flush();
                    }
                }

                outputStream.flush();

                // Size is reported in MiB with two decimals, e.g. 3,145,728 bytes logs as 3.00.
                log.info("EML файл отправлен: {}, размер: {} MB, время: {} ms",
                        sessionId,
                        String.format("%.2f", size / (1024.0 * 1024.0)),
                        System.currentTimeMillis() - startTime);

            } catch (ClientAbortException e) {
                // Клиент отключился - это нормально
                log.warn("Клиент прервал загрузку для сессии {}: {}", sessionId, e.getMessage());
            } catch (IOException e) {
                // Ошибки при чтении файла - нужно логировать
                log.error("Ошибка при чтении EML файла для сессии {}: {}", sessionId, e.getMessage());
                // ClientAbortException is an IOException subclass, so its catch must come first;
                // it is only logged, while any other read error is rethrown unchecked.
                throw new RuntimeException("Ошибка при чтении файла", e);
            }
        };

        // Content-Length comes from the file length checked above, and the download name embeds
        // the session id.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=\"email_" + sessionId + ".eml\"")
                .header(HttpHeaders.CONTENT_LENGTH, String.valueOf(emlFile.length()))
                .header("X-Content-Type-Options", "nosniff")
                .body(body);
    }

    /**
     * Uses an empty plugin set, so the result carries only the service's defaults for no plugins.
     */
    @GetMapping("get-mail-data")
    public PluginMailDto getMailData(){
        log.debug("Запрос на получение предзаполненных данных письма");
        return emailGeneratorService.dataGenerator(Collections.emptySet());
    }

    @PostMapping("/email-send")
    public void sendEml(@RequestParam("to") String to,
                              @RequestParam("subject") String subject,
                              @RequestParam("text") String text,
                              @RequestParam(value = "systemFilePaths", required = false) List<String> systemFilePaths,
                              @RequestPart(value = "files", required = false) MultipartFile[] files) throws Exception{

        // The id is new for each call and is passed only to the service; this method returns
        // nothing to the caller.
        String sessionId = UUID.randomUUID().toString();
        PluginMailDto pluginMailDto = PluginMailDto.builder()
                .to(to)
                .subject(subject)
                .text(text)
                .attachments(systemFilePaths)
                .build();
        // A missing files part becomes an empty array, so the service never receives null.
        emailGeneratorService.emailSend(pluginMailDto, files!= null ? files : new MultipartFile[0], sessionId);

    }


    @PostMapping("/check-download-eml")
    public ResponseEntity<Result> checkDownloadEml(@RequestParam(value = "plugins", required = false) Set<String> plugins,
                                                   @RequestParam("to") String to,
                                                   @RequestParam("subject") String subject,
                                                   @RequestParam("text") String text,
                                                   @RequestParam("orgName") String orgName,
                                                   @RequestParam(value = "systemFilePaths", required = false) List<String> systemFilePaths,
                                                   @RequestPart(value = "files", required = false) MultipartFile[] files,
                                                   HttpServletResponse response) throws Exception {
        // Generated per request rather than taken from the client.
        String sessionId = UUID.randomUUID().toString();

        // Only the five known plugin keys are mapped to labels for dataGenerator; any other key is
        // silently dropped.
        Set<String> pluginsLogs = new HashSet<>();
        if(plugins != null && !plugins.isEmpty()){
            if(plugins.contains("delta")){
                pluginsLogs.add("delta");
            }
            if(plugins.contains("delta-ko")){
                pluginsLogs.add("Отчётность КО");
            }
            if(plugins.contains("plugin-pped")){
                pluginsLogs.add("ППЭД");
            }
            if(plugins.contains("conveyor")){
                pluginsLogs.add("Конвейер");
            }
            if(plugins.contains("delta-foiv")){
                pluginsLogs.add("ФОИВ");
            }
        }


        PluginMailDto pluginMailDto = emailGeneratorService.dataGenerator(pluginsLogs);
        StringBuilder stringBuilder = new StringBuilder();
        // The body text always starts with a line naming the organisation, followed by the user's
        // text.
        stringBuilder.append("Полное наименование организации: ").append(orgName).append("\n");
        stringBuilder.append(text);

        pluginMailDto.setTo(to);
        pluginMailDto.setSubject(subject);
        pluginMailDto.setText(stringBuilder.toString());
        pluginMailDto.setOrgName(orgName);
        // Service attachments keep their order and request paths are appended only if not already
        // present, which also drops repeats within the request: [a,b] plus [b,c,c] gives [a,b,c];
        // with no request paths the service list is left as is.
        if (systemFilePaths != null && !systemFilePaths.isEmpty()) {
            List<String> attachments = new ArrayList<>();
            if (pluginMailDto.getAttachments() != null) {
                attachments.addAll(pluginMailDto.getAttachments());
            }
            systemFilePaths.stream().filter(p -> !attachments.contains(p)).forEach(attachments::add);
            pluginMailDto.setAttachments(attachments);
        }

        // The service result is returned as JSON with status 200 whatever its content.
        Result result = emailGeneratorService.emlDownload(pluginMailDto, files!= null ? files : new MultipartFile[0], sessionId);

        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .body(result);

    }


    public EmailGeneratorController(final EmailGeneratorService emailGeneratorService) {
        this.emailGeneratorService = emailGeneratorService;
    }
}
