/*
 * Calls plugin services that run on localhost over HTTP, each reached at the port its Plugin
 * record holds, and turns their replies into Result objects, role-id arrays or downloaded files.
 * Callers either pass a port or a Plugin, or the method looks the plugin up in PluginsRegister by
 * a fixed id and answers with code 1 or an empty array when it is absent. Every request goes
 * through chooseRestTemplate, which reads the security config at call time. In OAUTH2 mode it
 * picks a template whose interceptor copies the current user's JWT into a Bearer header, so such
 * calls need a JWT principal in the calling thread's security context. Results built here use code
 * 0 for success and 1 for failure.
 */
package ru.ixravik.uc.uccontainer.web;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig;
import ru.ixravik.uc.uccontainer.exception.GetReportFileException;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.dto.LoadedNsiDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;

@Component
public class PluginClient {
    
    private static final Logger log = LoggerFactory.getLogger(PluginClient.class);
    
    private static final String LOCALHOST = "http://localhost:";
    
    private static final String PLUGIN_REQUEST_ERROR = "Ошибка при вызове расширения.";
    private static final String PLUGIN_NOT_FOUND = "Расширение не найдено.";
    
    /**
     * Plain template built from the injected Spring builder, used when the authentication type is
     * not OAUTH2.
     */
    private RestTemplate restTemplate;
    /**
     * Template whose interceptor adds the Bearer header on each request; chooseRestTemplate hands
     * it out only in OAUTH2 mode.
     */
    private RestTemplate authorizedRestTemplate;
    
    private PluginsRegister pluginsRegister;
    
    @Autowired
    private LoggerAPIService loggerApiService;
    
    @Autowired
    private DeltaSecurityConfig securityConfig;
    
    /**
     * Spring injects the builder and register here, and the two field-injected services only after
     * construction. This is fine because the interceptor calls addAuthHeader at request time, not
     * while the template is being built.
     */
    @Autowired
    public PluginClient(RestTemplateBuilder builder, PluginsRegister pluginsRegister) {
        this.restTemplate = builder.build();
        this.pluginsRegister = pluginsRegister;
        // This template comes from a new RestTemplateBuilder, not from the injected one, so
        // settings registered on the injected builder are not applied to it.
        authorizedRestTemplate = new RestTemplateBuilder((rt) -> rt.getInterceptors()
        
            .add((request, body, execution) -> {
                // Runs for every outgoing request. When the caller has already set Authorization,
                // headers.set replaces it, so the request still carries a single token header.
                addAuthHeader(request.getHeaders());
                return execution.execute(request, body);
        })).build();
    }
    
    /**
     * Posts the pack zip at pakZipPath as the multipart part "pakZip" to the plugin's pack check
     * endpoint and returns the plugin's Result unchanged. Only a malformed URI is turned into code
     * 1; RestClientException reaches the caller.
     */
    public Result packCheck (Path pakZipPath, Integer pluginPort){
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // The file is wrapped as a FileSystemResource, so it is read from disk when the request
        // body is written. The file must therefore still exist at that point.
        body.add("pakZip", getResource(pakZipPath));
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        // Send the request
        String url = LOCALHOST + pluginPort + "/meta/v1/packs/check";
        try {
            return chooseRestTemplate().postForObject(new URI(url), requestEntity, Result.class);
        } catch (URISyntaxException ex) {
            log.error(PLUGIN_REQUEST_ERROR, ex);
            return new Result(1, PLUGIN_REQUEST_ERROR);
        }
    }
    
    /**
     * Asks the plugin to load packs with a GET and returns its Result as it comes. Transport and
     * HTTP status errors are not caught here.
     */
    public Result packLoad (Integer pluginPort){
        String url = LOCALHOST + pluginPort + "/meta/v1/packs/load";
        try {
            return chooseRestTemplate().getForObject(new URI(url), Result.class);
        } catch (URISyntaxException ex) {
            log.error(PLUGIN_REQUEST_ERROR, ex);
            return new Result(1, PLUGIN_REQUEST_ERROR);
        }
    }
    
    /**
     * Sends one DELETE with the ids repeated as query parameters, so ids {3, 7} become
     * ?ids=3&ids=7. The Integer[] fills the varargs slot itself. The method returns code 0
     * whenever no exception is thrown, since delete gives back no body to inspect.
     */
    public Result deletePack (Integer[] ids, Integer port){
        String url = LOCALHOST+port+"/meta/v1/packs";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url).queryParam("ids", ids);
        chooseRestTemplate ().delete(builder.toUriString());
        return new Result(0, "Успешно удалено");
    }
    
    /**
     * Maps the plugin's text reply to a Result: status 200 gives code 0 and any other status gives
     * code 1, each with the body as message. With the default error handler, 4xx and 5xx throw
     * before reaching here, so the code-1 branch covers statuses such as 201 or 3xx.
     */
    private Result responseChecker(ResponseEntity<String> response){
        if (response.getStatusCode().equals(HttpStatus.OK)){
            return new Result(0, response.getBody());
        }else{
            return new Result(1, response.getBody());
        }
    }

    /**
     * Fetches the classifiers loaded in the given plugin as a typed list. A missing body becomes
     * an empty list, so callers with code 0 can always iterate.
     */
    public Result getLoadedNsis(Plugin plugin) {

        try {
            String url = LOCALHOST + plugin.getPort() + "/nsi/v2/nsis";
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

            // The anonymous subclass keeps the generic List<LoadedNsiDto> type at runtime, so the
            // JSON array is bound to DTOs and not to maps.
            ParameterizedTypeReference<List<LoadedNsiDto>> responseType = new ParameterizedTypeReference<>() {
            };

            ResponseEntity<List<LoadedNsiDto>> response = chooseRestTemplate().exchange(builder.toUriString(), HttpMethod.GET, null, responseType);

            List<LoadedNsiDto> nsiList = response.getBody();
            if (nsiList != null) {
                return new Result(0, null, nsiList);
            } else {
                return new Result(0, null, new ArrayList<>());
            }
        } catch (HttpStatusCodeException ex) {
            log.info("getLoadedNsis response from plugin " + plugin.getName() + ": " + ex.getResponseBodyAsString());
            
            return new Result(1, ex.getResponseBodyAsString());
            
        } catch (RestClientException ex) {
            String errorMsg = "Ошибка при вызове расширения."
                                + "Не доступен сервис для получения списка справочников. Проверьте наличие расширения "
                                + plugin.getNameRus() + " и его состояние.";
            log.error(errorMsg, ex);
            
            return new Result(1, errorMsg);
        }
    }
    
    /**
     * Uploads one classifier zip to the plugin registered under id "325476", sending lastEditDate
     * as a query parameter rendered in ISO form by UriComponentsBuilder. Error statuses return the
     * plugin's body and other client errors return the exception message, both with code 1.
     */
    public Result loadNsi(MultipartFile sprZip, LocalDateTime lastEditDate) {
        String pluginId = "325476";
        Plugin plugin = pluginsRegister.findById(pluginId);
        if (plugin != null){

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            // In OAUTH2 mode the interceptor would add the same header anyway; outside that mode
            // this call does nothing.
            addAuthHeader(headers);
        
            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            body.add("sprZip", sprZip.getResource());
            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

            // Send the request
            String url = LOCALHOST + plugin.getPort() + "/nsi/v2/nsis/load-one";
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url).queryParam("lastEditDate", lastEditDate);
            ResponseEntity<String> response;
            try {
                response = chooseRestTemplate().postForEntity(builder.toUriString(),  requestEntity, String.class);
            }catch(HttpStatusCodeException ex){
                log.info("loadNsi HttpStatusCodeException e.getResponseBodyAsString(): "+ex.getResponseBodyAsString());
                return new Result(1, ex.getResponseBodyAsString());
            } catch (RestClientException ex) {
                log.error("loadNsi RestClientException: ", ex);
                return new Result(1, ex.getMessage());
            }
            return responseChecker(response);
        }else {
            return new Result(1, PLUGIN_NOT_FOUND);
        }
    }
    
    /**
     * Multi-file version of loadNsi: each zip is added under the repeated part name "sprZips", and
     * each date becomes a repeated lastEditDates parameter in array order. The plugin is
     * presumably matching files and dates by position, so the two arrays should have equal length.
     */
    public Result loadNsis(MultipartFile[] sprZips, LocalDateTime[] lastEditDates) {
        String pluginId = "325476";
        Plugin plugin = pluginsRegister.findById(pluginId);
        if (plugin != null){

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            addAuthHeader(headers);
        
            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            Resource [] resources = new Resource[sprZips.length];
            // The resources array only mirrors the body parts; the body map holds the references
            // that are sent.
            for (int i=0; i<resources.length;++i) {
                resources[i] = sprZips[i].getResource();
                body.add("sprZips", resources[i]);
            }
                
            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

            // Send the request
            String url = LOCALHOST + plugin.getPort() + "/nsi/v2/nsis";
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url).queryParam("lastEditDates", lastEditDates);
            ResponseEntity<String> response;
            try {
                response = chooseRestTemplate().postForEntity(builder.toUriString(), requestEntity, String.class);
            }catch(HttpStatusCodeException ex){
                log.info("loadNsis HttpStatusCodeException e.getResponseBodyAsString(): "+ex.getResponseBodyAsString());
                return new Result(1, ex.getResponseBodyAsString());
            } catch (RestClientException ex) {
                log.error("loadNsis RestClientException: ", ex);
                return new Result(1, ex.getMessage());
            }
            return responseChecker(response);
        }else {
            return new Result(1, PLUGIN_NOT_FOUND);
        }
    }
    
    /**
     * Hands a metadata pack to the KO plugin's v2 load, as loadNsi does with a classifier.
     */
    public Result loadMetadata(MultipartFile metadataZip) throws URISyntaxException {
        // Unlike the other upload methods, a malformed URI is thrown to the caller and only HTTP
        // error statuses become code 1. Other RestClientExceptions also propagate.
        Plugin plugin = pluginsRegister.findById("325476");
        if (plugin == null) {
            return new Result(1, PLUGIN_NOT_FOUND);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("metadataZip", metadataZip.getResource());
        String url = LOCALHOST + plugin.getPort() + "/meta/v2/packs/load";
        try {
            return responseChecker(chooseRestTemplate().postForEntity(new URI(url), new HttpEntity<>(body, headers), String.class));
        } catch (HttpStatusCodeException ex) {
            return new Result(1, ex.getResponseBodyAsString());
        }
    }

    /**
     * Public helper also used by packCheck; it wraps the path without checking that the file
     * exists.
     */
    public static Resource getResource(Path file){
        return new FileSystemResource(file.toFile());
    }

    /**
     * Удаление инстансов отчета
     * @param ids
     * @param port
     * @return
     */
    public Result deleteReportInstances(Long [] ids, String port){
        // Builds the same URL, with every id appended as a repeated ids parameter, on each pass of
        // the outer loop. The reply's result code is only logged, and code 0 is returned whenever
        // no exception is thrown.
        for(int i=0; i < ids.length; i++){
            final String url = String.format("http://localhost:%s/report-form/report-instances", port);
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
            for(Long item: ids){
                builder = builder.queryParam("ids", item);
            }
            log.info("request url " + url);
            // The URI is encoded here and passed as a java.net.URI, so RestTemplate does not
            // encode it a second time.
            ResponseEntity<Result> response = chooseRestTemplate().exchange(builder
                    .build().encode().toUri(), HttpMethod.DELETE, null, Result.class);
            log.info("response " + response);
            Result result = response.getBody();
            if(result != null) {
                log.info("result code = " + result.getResultCode());
            }
            else {
                log.info("empty result");
            }
        }
        return new Result(0);
    }

    /**
     * Удаление данных из БД расширения
     * @param plugin
     * @return
     */
    public Result deleteDatabaseData(Plugin plugin){

        final String url = String.format("http://localhost:%s/%s/delete-database-data", plugin.getPort(), plugin.getName());
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        log.info("request url " + url);
        ResponseEntity<Result> response;
        try {
            response = chooseRestTemplate().exchange(builder
                    .build().encode().toUri(), HttpMethod.DELETE, null, Result.class);
        } catch (RestClientException ex) {
            log.error("response error " + ex);
            // Only a transport or HTTP failure yields code 1; a body carrying a non-zero result
            // code still ends in code 0 below.
            return new Result(1);
        }
        log.info("response " + response);
        Result result = response.getBody();
        if(result != null) {
            log.info("result code = " + result.getResultCode());
        }
        else {
            log.info("empty result");
        }
        return new Result(0);
    }
    
    /*
    * Получить из расширения параметры по умолчанию
     */
    
    public Result getPluginParams(Plugin plugin){

        try {
            String url = LOCALHOST + plugin.getPort() + "/profile/default";

            return chooseRestTemplate().getForObject(new URI(url), Result.class);
            
        } catch (URISyntaxException ex) {
            log.error(PLUGIN_REQUEST_ERROR, ex);
            
            return new Result(1, PLUGIN_REQUEST_ERROR);
            
        } catch (RestClientException ex) {
            String errorMsg = PLUGIN_REQUEST_ERROR + " В расширении " + plugin.getName() +
                                    " не реализован рест для передачи параметров.";
            log.error(errorMsg, ex);
            
            return new Result(1, errorMsg);
        }
    }

    /*
    * 'Передать' в расшерение согласованные параметры для проверки
     */
    
    public Result checkPluginParams(Plugin plugin,String params){
        try {
            String url = LOCALHOST + plugin.getPort() + "/profile/check";
            
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            body.add("xml",params);
            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);
            
            return chooseRestTemplate().postForObject(new URI(url), requestEntity, Result.class);
            
        } catch (URISyntaxException ex) {
            log.error(PLUGIN_REQUEST_ERROR, ex);
            
            return new Result(1, PLUGIN_REQUEST_ERROR);
            
        }
    }
    
    /**
     * Downloads a report file into a fresh directory named by a random UUID under java.io.tmpdir,
     * so parallel downloads of the same name don't collide. The file name comes from the
     * Content-Disposition header. The caller owns the returned file and its directory, which are
     * not deleted here.
     */
    public File getReportFile(Plugin plugin, LocalDate dateReport, String bic, String formCode) 
        throws GetReportFileException{
        
        String url = LOCALHOST + plugin.getPort() + "/report/v1/file";
        
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
            .queryParam("dateReport", dateReport)
            .queryParam("bic", bic)
            .queryParam("formCode", formCode);
        
        log.info("request url: "+builder.toUriString());
        
        File file;
        
        try {
            // The extractor runs while the response stream is open, so the body must be copied
            // inside it; RestTemplate closes the stream once the lambda returns.
            file = chooseRestTemplate().execute(
            builder.toUriString(), HttpMethod.GET, null,
                response -> {
                    Path tmpFolder = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
                    Files.createDirectories(tmpFolder);
                    String fileName = response.getHeaders().getContentDisposition().getFilename();
                    File f = new File(tmpFolder.toString(), fileName);
                    Files.copy(response.getBody(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return f;
                });
         
        } catch (Exception ex) {
            log.error("erorr while get file from extension:",ex);
            throw new GetReportFileException(ex.getMessage());
        }
        log.info("response success: getReportFile = "+file);
    
        return file;
    }
    
    
     /**
     * Получение списка подписантов из плагина
     * - реквизиты подписантов запрашиваются только если задана форма и дата
     * - если плагин не найден или запрос не удался - возвращается пустой массив
     */
    
    public Integer[] getSignersFromPlugin(Report report){
        String url;
        
        log.info("getSignersFromPlugin report={}",report);
        if (report == null){
            log.error("Param report is null");
            return new Integer[] {};
        }
        // The plugin is looked up by the report's own plugin id, so one method serves every plugin
        // that exposes /report/v1/signatories.
        Plugin plugin = pluginsRegister.findById(report.getPluginId());
        if (plugin == null){
            String errorMsg = "Ошибка при получении списка подписантов из расширения. Расширение не установлено";
            log.error(errorMsg);
            return new Integer[] {};
        }
        url = LOCALHOST + plugin.getPort() + "/report/v1/signatories";
        
        //запрос подписанты от плагина
        try {
            // This check sits inside the try, so an exception from these getters also ends as an
            // empty array.
            if ((report.getFormCode() == null) || (report.getDateReport() == null)){
                log.warn("не заданы параметры, необходимые для запроса ролей подписантов");
                return new Integer[] {};
            }

            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("dateReport", report.getDateReport())
                .queryParam("formCode", report.getFormCode());

            // builder.build().toString() is not encoded, and the String overload of getForObject
            // encodes it as a URI template. A null body from the plugin is returned as null, not
            // as an empty array.
            return chooseRestTemplate().getForObject(builder.build().toString(), Integer[].class);
        } catch(Exception ex){
            String errorMsg = "Ошибка при получении списка подписантов из расширения ОКО.";
            log.error(errorMsg, ex);
            return new Integer[] {};
        }
    }
    
    /**
     * Получение списка подписантов из плагина ОКО
     * @param oesInfo информации о расчетном файле
     * @return id ролей назначенных подписантам
     */
    
    public Integer[] getSignersFromOkoPlugin(OesInfo oesInfo){
        // Builds a temporary Report from the OES data with plugin id "325476", date, OKUD and BIC,
        // and passes it to getSignersFromPlugin; formCode is not set here.
        Report report = new Report();
        report.setPluginId("325476");
        report.setDateReport(oesInfo.getReportDate());
        report.setOkud(oesInfo.getOkud());
        report.setBic(oesInfo.getBIC());
        return getSignersFromPlugin(report);
    }
    
    /**
     * для ппэд и подписания отчетов
     * @param linkValue
     * @return id ролей подписантов, пустой массив - если не удалось получить список от плагина
     */
    
    public Integer[] getSignersFromPpedPlugin(String linkValue){
        String url;
        
        Plugin plugin = pluginsRegister.findById("10819");
        if (plugin == null){
            String errorMsg = "Ошибка при получении списка подписантов из расширения ППЭД. "
                + "Расширение ППЭД не установлено";
            log.error(errorMsg);
            return new Integer[] {};
        }
        url = LOCALHOST + plugin.getPort() + "/report-signers";
        
        //запрос подписанты от плагина
        try {
            UriComponentsBuilder builder = 
                UriComponentsBuilder.fromHttpUrl(url)
                    .queryParam("linkValue", linkValue);

            return chooseRestTemplate().getForObject(builder.build().toString(), Integer[].class);
        } catch(Exception ex){
            String errorMsg = "Ошибка при получении списка подписантов из расширения ППЭД.";
            log.error(errorMsg, ex);
            return new Integer[] {};
        }
    }
    
    /**
     * Acts only in OAUTH2 mode. It assumes the current thread's security context holds an
     * authentication whose principal is a Jwt; otherwise the cast or the getAuthentication()
     * result fails with an exception.
     */
    private void addAuthHeader(HttpHeaders headers) {
        if (securityConfig.getAuthentication() == DeltaSecurityConfig.DELTA_AUTHENTICATION_TYPE.OAUTH2){
            Jwt jwt = (Jwt) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            headers.set("Authorization", "Bearer "+jwt.getTokenValue());
        }
    }
    
    /**
     * The choice is made on every call rather than once at startup, so both templates stay ready
     * and the mode check follows the config bean's current value.
     */
    private RestTemplate chooseRestTemplate(){
        if (securityConfig.getAuthentication() == DeltaSecurityConfig.DELTA_AUTHENTICATION_TYPE.OAUTH2){
            return authorizedRestTemplate;
        } else {
            return restTemplate;
        }
    }

}
