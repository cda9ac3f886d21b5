/*
 * Loads taxonomy packages into a core service and reads an operations list from a local logger
 * endpoint. loadMetaToXbrl copies the uploaded archive to temp files and pulls the inner zip into
 * a local meta directory. It then posts that zip as multipart data through toFileXbrlCore2 and, if
 * registration succeeds, extracts the metadata XML into a folder for that version. Failures become
 * a Result with code 1 rather than exceptions. toFileXbrlCore is a blocking RestTemplate version
 * of the same upload.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.dto.taxonomy.XbrlTaxonomyInfoDto;
import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.tools.CommonTools;

@Service
public class PluginServiceImpl implements PluginService {
    private static final Logger log = LoggerFactory.getLogger(PluginServiceImpl.class);
    private static final String NOT_AVAILABLE = "Сервис недоступен";
    /**
     * The port is read once, when the instance is created, with 8080 as the default; loggerURI is
     * built from it, so a later change to the property has no effect here.
     */
    private String shellPort = System.getProperty("delta.shell.port", "8080");
    private URI loggerURI = URI.create(String.format("http://localhost:%s/logger/ref-actions", shellPort));

    /**
     * Built once from the injected builder and reused for every upload.
     */
    private final WebClient webClient;

    @Autowired
    FileUploadService uploadService;

    @Autowired
    WebProperties webProperties;

    public PluginServiceImpl(WebClient.Builder webClientBuilder) {
        this.webClient = webClientBuilder.build();
    }


    /**
     * Only ResourceAccessException, such as a refused connection or a timeout, is turned into a
     * code-1 Result. HTTP error statuses make RestTemplate's default error handler throw, and that
     * exception reaches the caller.
     */
    @Override
    public Result getOperList() {
        RestTemplate restTemplate = new RestTemplate();

        try{
            ResponseEntity<Result> resp = restTemplate.getForEntity(loggerURI, Result.class);

            return resp.getBody();
        }
        catch (ResourceAccessException hostError) {
            log.error(NOT_AVAILABLE, hostError);
            return new Result(1,NOT_AVAILABLE, null);
        }
    }

    @Override
    public Result loadMetaToXbrl(File file) {		//Загрузка таксономии
        Path tmpMeta = null;
        Path tmpTaxonomy = null;
		try (InputStream is = new FileInputStream(file)){
            log.info("Получен файл метаданных {}", file.getName());
            // The path is relative to the process working directory.
            File dir = new File("meta");
            if(!dir.exists()) dir.mkdirs();

            // Both temp files live in the system temp directory and are deleted in finally,
            // whatever the outcome.
            tmpMeta = Files.createTempFile("conv_meta", "tmp");
            tmpTaxonomy = Files.createTempFile("conv_taxconomy", "tmp");
            // Copy input stream to temporary file
            FileUtils.copyInputStreamToFile(is,tmpMeta.toFile() );
            // The returned entry name becomes the file name under meta, which is why it is checked
            // below.
            String taxName = CommonTools.extractSingleEntryByExt(tmpMeta, tmpTaxonomy, ".zip");
            log.info("Извлечена таксономия {}", file.getName());

            Path path = Path.of(dir.toPath().toString(), taxName);
            Path metaDir = dir.toPath().toAbsolutePath().normalize();
            Path taxPath = path.toAbsolutePath().normalize();
            // Rejects names that escape meta or resolve to meta itself. For example, ../x.zip
            // normalizes to a path outside meta, and a single dot normalizes to meta; both throw.
            if(!taxPath.startsWith(metaDir) || taxPath.equals(metaDir)) {
                throw new IOException("Недопустимое имя файла таксономии: " + taxName);
            }
            // Deleting first and then moving with REPLACE_EXISTING lets a second upload with the
            // same name overwrite the earlier file.
            if(path.toFile().exists()) path.toFile().delete();
            FileUtils.moveFile(tmpTaxonomy.toFile(), path.toFile(), StandardCopyOption.REPLACE_EXISTING);

            // block makes this method synchronous, so it must not run on a Reactor non-blocking
            // thread, where block throws IllegalStateException.
            Result xbrlResult = toFileXbrlCore2(path, "api/Taxonomy/Register").block();

            // A success with an empty response body has null data, so the XML extraction is
            // skipped but the caller still receives code 0.
            if(xbrlResult.getResultCode() == 0 && xbrlResult.getData() != null){
                // A resultCode of 0 comes only from the 200 branch of toFileXbrlCore2, whose data,
                // when present, is an XbrlTaxonomyInfoDto.
                XbrlTaxonomyInfoDto taxInfo = (XbrlTaxonomyInfoDto)xbrlResult.getData();
                String metaInfo = taxInfo.getVersion();
                String metaName = file.getName(); //Имя метаданных

                String xmlName = metaName+".xml";
                // For example, version 1.0 and metadata file m.zip give
                // xbrlcore/taxonomies/1.0/m.zip.xml.
                Path metaPath = Path.of("xbrlcore", "taxonomies", taxInfo.getVersion(),xmlName);
                CommonTools.extractSingleEntryByExt(tmpMeta, metaPath, "metadata-info.xml");
                log.info("Регистрация таксономии: {}", taxInfo.getVersion());
            }

            return xbrlResult;

        } catch (Exception e) {
            log.error("Ошибка загрузки метаданных в ядро", e);
            return new Result(1,e.getMessage(), null);
        } finally {
            if (tmpMeta != null) FileUtils.deleteQuietly(tmpMeta.toFile());
            if (tmpTaxonomy != null) FileUtils.deleteQuietly(tmpTaxonomy.toFile());
        }
    }

//    Вызов xbrl core

    public Result toFileXbrlCore(Path path, String endpoint) throws IOException {

        log.info("Загрузка файла XBRLCore {}", path.toString());

        // Set up the request headers
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        // Create the request body
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

        body.add("taxonomy", new FileSystemResource(path.toAbsolutePath().toString()));

        // Make the request using RestTemplate
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);
        String serverUrl = webProperties.CORE_URL+endpoint;
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<String> response = restTemplate.postForEntity(serverUrl, requestEntity, String.class);

                // Process the response
        ResponseEntity.ok().build();
        log.info("Успешно: " + response.getStatusCodeValue() + " " + response.getBody());
        return new Result(0,"");
    }

    // реализация с WebClient
    public Mono<Result> toFileXbrlCore2(Path path, String endpoint) throws IOException {
        String serverUrl = webProperties.CORE_URL+endpoint;

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // Uses the same part name as the blocking variant.
        body.add("taxonomy", new FileSystemResource(path.toAbsolutePath().toString()));
        Mono<Result> httpStatusMono = webClient.post()
                .uri(serverUrl)
                .contentType(MediaType.MULTIPART_FORM_DATA)
                .body(BodyInserters.fromMultipartData(body))
                .exchangeToMono(response -> {
                    if (response.statusCode().equals(HttpStatus.OK)) {
                        log.info("Успешная загрузка POST");
                        // An empty success body produces a Result with no data.
                        return response.bodyToMono(XbrlTaxonomyInfoDto.class)
                                .map(s-> new Result(0,"Успешно", s))
                                .defaultIfEmpty(new Result(0,"Успешно", null));
                    } else {
                        log.error("Ошибка загрузки " + response.statusCode());
                        // The error body text becomes the Result message; an empty body is
                        // replaced by a message that includes the status.
                        return response.bodyToMono(String.class)
                                .map(s-> new Result(1, s))
                                .defaultIfEmpty(new Result(1, "Ошибка загрузки " + response.statusCode()));
                    }
                });
        return httpStatusMono;
    }


}
