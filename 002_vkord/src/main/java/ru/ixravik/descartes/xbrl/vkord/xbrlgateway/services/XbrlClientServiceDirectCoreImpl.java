/*
 * Serves as the core-backed gateway service: each call is forwarded to the XBRL core through
 * injected controller clients, and their JSON string replies are turned into typed lists with the
 * shared Jackson mapper. The open, openRoles and first methods parse core JSON into JsonCore, look
 * up reference books for it and hand both to TransformService to build the returned view model,
 * while update runs the reverse transform before sending. Report creation first reads the entry
 * point's globals to decide which period parameters to send. Role entry point lookup reuses the
 * open call and searches several response shapes.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import feign.FeignException;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.TransformException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.openfeign.FeignClientsConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.descartes.xbrl.libs.excel.model.UnidataTemplatesTable;
import ru.ixravik.descartes.xbrl.libs.excel.service.Import.dto.UnidataTemplatesTableGetterParams;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.service.TransformService;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.core.DocumentController;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.core.EntryPointController;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.core.LogController;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.core.TaxonomyController;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.CreateReportVkordDto;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.EntryPointHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.ReportHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.SectionHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.TaxonomyHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.utils.MultipartFileUtil;

/**
 * Registered under the CORE qualifier, so injection points that ask for that qualifier receive
 * this implementation of XbrlClientService.
 */
@Slf4j
@Service
@Import(FeignClientsConfiguration.class)
@Qualifier("CORE")
@RequiredArgsConstructor
public class XbrlClientServiceDirectCoreImpl implements XbrlClientService {

    private final DocumentController documentClient;
    private final TaxonomyController taxonomyClient;
    private final LogController logClient;
    private final EntryPointController entryPointClient;
    private final ReferenceBookService referenceBookService;
    private final ObjectMapper mapper;
    private final RestTemplate restTemplate;


    /**
     * Injected from the vkord.xbrl-core-url property.
     */
    @Value("${vkord.xbrl-core-url}")
    private String xbrlCoreUrl;

    @Value("${vkord.authorization_token}")
    private String authorizationToken;


    @Override
    public List<SectionHeader> getRoles(String documentGUID) throws JsonProcessingException {
        // The anonymous TypeReference keeps the generic element type at runtime, so Jackson builds
        // SectionHeader objects instead of plain maps.
        return mapper.readValue(documentClient.roles(documentGUID), new TypeReference<List<SectionHeader>>(){});
    }

    @Override
    public List<SectionHeader> getRoles(String documentGUID, List<String> roleNames) throws JsonProcessingException {
        return mapper.readValue(documentClient.roles(documentGUID, roleNames), new TypeReference<List<SectionHeader>>(){});
    }

    @Override
    public List<ReportHeader> getAllReports() throws JsonProcessingException {
        return mapper.readValue(documentClient.reports(), new TypeReference<List<ReportHeader>>(){});
    }

    @Override
    public List<String> getAllUnits() throws JsonProcessingException {
        // Unlike the other list getters, the client already returns a typed list, so no mapper
        // step is needed.
        return documentClient.allUnits();
    }

    @Override
    public List<TaxonomyHeader> getAllTaxonomies() throws JsonProcessingException {
        return mapper.readValue(taxonomyClient.taxonomies(), new TypeReference<List<TaxonomyHeader>>(){});
    }

    @Override
    public List<EntryPointHeader> getTaxonomyEntryPoints(String taxonomyId) throws JsonProcessingException {
        return mapper.readValue(taxonomyClient.entrypoints(taxonomyId), new TypeReference<List<EntryPointHeader>>(){});
    }

    @Override
    public String createNewReport(CreateReportVkordDto createArgs) {
        // Decides between an instant and a duration period: instant is set only when one bound is
        // missing. With start S and end E, instant is null; with only S it is S; with only E it is
        // E; with neither it is null.
        String instant = (createArgs.getDurationStart() == null) || (createArgs.getDurationEnd() == null) ?
                ((createArgs.getDurationEnd() == null) ? createArgs.getDurationStart() : createArgs.getDurationEnd()) : null;
        HashMap<String, String> params = new HashMap<>();
        try {
            // The entry point's globals list tells which reference-period parameters this entry
            // point accepts; only those names are added to params.
            List<String> globals = entryPointGlobals(createArgs.getEntrypoint());
            String refPeriodEnd = "refPeriodEnd";
            String refPeriodStart = "refPeriodStart";
            if (globals.stream().anyMatch(param -> param.equals(refPeriodEnd))) {
                // A missing end falls back to instant, so with only start S both refPeriodEnd and
                // refPeriodStart become S when both globals are declared.
                params.put(refPeriodEnd, (createArgs.getDurationEnd() == null) ? instant : createArgs.getDurationEnd());
            }
            if (globals.stream().anyMatch(param -> param.equals(refPeriodStart))) {
                params.put(refPeriodStart, (createArgs.getDurationStart() == null) ? instant : createArgs.getDurationStart());
            }
        } catch (JsonProcessingException ex) {
            // Only a parse failure is caught here; params then stays empty and the report is still
            // created without reference-period parameters, while client errors propagate.
            log.warn("Не удалось разобрать globals для entryPoint {}: ", createArgs.getEntrypoint(), ex);
        }

        // Either instant alone or the start/end pair is sent, never both; when both bounds are
        // null all three period arguments are null.
        return documentClient.create(createArgs.getEntrypoint(),
                new HashMap<>(),
                instant,
                (instant == null) ? createArgs.getDurationStart() : null,
                (instant == null) ? createArgs.getDurationEnd() : null,
                createArgs.getPredefinedId(), params);
    }

    @Override
    public String create(CreateReportVkordDto createArgs) {
        // Unlike createNewReport, the DTO's instant, bounds and parameters are sent unchanged,
        // with null instead of an empty map as the second argument.
        return documentClient.create(createArgs.getEntrypoint(),
                null,
                createArgs.getInstant(),
                createArgs.getDurationStart(),
                createArgs.getDurationEnd(),
                createArgs.getPredefinedId(),
                createArgs.getParameters());
    }

    @Override
    public void deleteReport(String documentGUID) {
        documentClient.delete(documentGUID);
    }

    @Override
    public List<Object> validate(String documentGUID, boolean hideVariables, boolean showNotifications, boolean showLabels)
            throws JsonProcessingException {
        return  mapper.readValue(documentClient.validate(documentGUID, hideVariables, showNotifications, showLabels), new TypeReference<List<Object>>(){});
    }

    @Override
    public AbstractJson open(String documentGUID, String roleName, boolean showExtendedForms, List<String> roleNamesOriginal)
            throws TransformException {
        // A null original role list is replaced with an empty one so the client always receives a
        // list.
        String str = documentClient.open(documentGUID, roleName,
                (roleNamesOriginal == null) ? new ArrayList<String>() : roleNamesOriginal);
        // The cast requires createFile to yield a JsonCore for core replies; any other
        // AbstractJson subtype throws ClassCastException.
        JsonCore abstractJson = (JsonCore) AbstractJson.createFile(str);
        // Reference books are resolved from the parsed document and passed to the transform
        // together with the showExtendedForms flag.
        Map<String, List<Map<String, String>>> referenceBooks = referenceBookService.getReferenceBook(abstractJson);
        return TransformService.transform(abstractJson, referenceBooks, showExtendedForms);
    }

    @Override
    public List<AbstractJson> openRoles(String documentGUID, List<String> names) throws TransformException {
        // The client already returns parsed JsonCore objects; each is transformed on its own, and
        // results keep the client's order.
        List<JsonCore> jsonsCore = documentClient.openRoles(documentGUID, names);
        List<AbstractJson> results = new ArrayList<>();

        for (JsonCore json : jsonsCore) {
                Map<String, List<Map<String, String>>> referenceBooks = referenceBookService.getReferenceBook(json);
                // Uses the two-argument transform, so no showExtendedForms flag is passed here,
                // unlike the overload below.
                AbstractJson result = TransformService.transform(json, referenceBooks);
                results.add(result);
        }

        return results;
    }

    @Override
    public List<AbstractJson> openRoles(String documentGUID, List<String> names, boolean showExtendedForms)
            throws TransformException {
        List<JsonCore> jsonsCore = documentClient.openRoles(documentGUID, names);
        List<AbstractJson> results = new ArrayList<>();

        for (JsonCore json : jsonsCore) {
            Map<String, List<Map<String, String>>> referenceBooks = referenceBookService.getReferenceBook(json);
            AbstractJson result = TransformService.transform(json, referenceBooks, showExtendedForms);
            results.add(result);
        }

        return results;
    }

    @Override
    public AbstractJson first(String documentGUID) throws TransformException {
        // Same parse, lookup and transform pipeline as open, but with the two-argument transform.
        String str = documentClient.first(documentGUID);
        JsonCore abstractJson = (JsonCore) AbstractJson.createFile(str);
        Map<String, List<Map<String, String>>> referenceBooks = referenceBookService.getReferenceBook(abstractJson);
        return TransformService.transform(abstractJson, referenceBooks);
    }


    @Override
    public List<String> entryPointGlobals(String entryPoint) throws JsonProcessingException {
        return mapper.readValue(entryPointClient.globals(entryPoint), new TypeReference<List<String>>(){});
    }

    @Override
    public void update(String documentGUID, String updatedRole) throws TransformException, JsonProcessingException,
            FeignException {
        // The incoming role string is transformed back to the core model first; if this throws, no
        // request reaches the core.
        AbstractJson updatedRoleJson = TransformService.transform(updatedRole);
        ObjectWriter ow = mapper.writer().withDefaultPrettyPrinter();
        // Serialized with the default pretty printer before being sent as the update body.
        String json = ow.writeValueAsString(updatedRoleJson);
        documentClient.update(documentGUID, json);
    }

    /**
     * Получить entryPoint для конкретной роли в отчете
     */
    @Override
    public String getEntryPointForRole(String documentGUID, String roleName) throws Exception {
        log.debug("Получение entryPoint для документа: {}, роль: {}", documentGUID, roleName);

        // Any failure, from the open call or from parsing, is logged and rethrown unchanged to the
        // caller.
        try {
            // Вызываем стандартный метод /open с пустым списком оригинальных ролей
            String response = documentClient.open(documentGUID, roleName, Collections.emptyList());

            // Парсим ответ и ищем entryPoint
            Map<String, Object> responseMap = mapper.readValue(response,
                    new TypeReference<Map<String, Object>>(){});

            // Returns null when no known location holds an entry point; an empty string is also
            // reported as not found below.
            String entryPoint = findEntryPointInResponse(responseMap);

            if (entryPoint != null && !entryPoint.isEmpty()) {
                log.debug("Найден entryPoint: {}", entryPoint);
                return entryPoint;
            } else {
                log.warn("EntryPoint не найден в ответе от /open для роли: {}", roleName);
                return null;
            }

        } catch (Exception e) {
            log.error("Ошибка при получении entryPoint для роли {}: ", roleName, e);
            throw e;
        }
    }

    /**
     * Батчевое получение entryPoints для нескольких ролей
     */
    @Override
    public List<String> getEntryPoints(String documentGUID, List<String> roleNames) throws Exception {
        log.debug("Получение entryPoints для документа: {}, роли: {}", documentGUID, roleNames);

        List<String> entryPoints = new ArrayList<>();

        // Produces exactly one entry per role in input order, so positions line up with roleNames:
        // for roles a, b, c where b fails the result is [entry for a, "ERROR: message", entry for
        // c], and a missing entry point becomes NOT_FOUND.
        for (String roleName : roleNames) {
            try {
                String entryPoint = getEntryPointForRole(documentGUID, roleName);
                // ⚠️ Важно: всегда добавляем результат, даже если null
                entryPoints.add(entryPoint != null ? entryPoint : "NOT_FOUND");

                // Небольшая задержка между запросами
                Thread.sleep(50);

            } catch (InterruptedException e) {
                // This catch must stay before the general one, or an interrupt would be recorded
                // as an ERROR entry; the flag is restored and the whole batch aborts.
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                log.error("Ошибка для роли {}: ", roleName, e);
                entryPoints.add("ERROR: " + e.getMessage());
            }
        }

        return entryPoints;
    }

    /**
     * Вспомогательный метод для поиска entryPoint в ответе
     */
    private String findEntryPointInResponse(Map<String, Object> response) {
        // 1. Пробуем искать в корневых полях
        if (response.containsKey("entryPoint")) {
            // Once a level holds the key, its value is returned even when null; later levels are
            // not checked. For example, a null root entryPoint returns null even if metadata has
            // one.
            Object value = response.get("entryPoint");
            return value != null ? value.toString() : null;
        }

        // 2. Пробуем искать в metadata
        if (response.containsKey("metadata")) {
            // Levels are tried in a fixed order: root, metadata, role, then data; the first level
            // that has the key wins.
            Object metadata = response.get("metadata");
            if (metadata instanceof Map) {
                Map<?, ?> metadataMap = (Map<?, ?>) metadata;
                if (metadataMap.containsKey("entryPoint")) {
                    Object value = metadataMap.get("entryPoint");
                    return value != null ? value.toString() : null;
                }
            }
        }

        // 3. Пробуем искать в role
        if (response.containsKey("role")) {
            Object role = response.get("role");
            if (role instanceof Map) {
                Map<?, ?> roleMap = (Map<?, ?>) role;
                if (roleMap.containsKey("entryPoint")) {
                    Object value = roleMap.get("entryPoint");
                    return value != null ? value.toString() : null;
                }
                // Запасной вариант — поле uri
                if (roleMap.containsKey("uri")) {
                    // The uri field is used only when the role map has no entryPoint key at all.
                    Object uri = roleMap.get("uri");
                    return uri != null ? uri.toString() : null;
                }
            }
        }

        // 4. Пробуем искать в data (если ответ в формате {"data": ...})
        if (response.containsKey("data")) {
            Object data = response.get("data");
            // A non-map data value, such as a list, is skipped and the method falls through to
            // null.
            if (data instanceof Map) {
                Map<?, ?> dataMap = (Map<?, ?>) data;
                if (dataMap.containsKey("entryPoint")) {
                    Object value = dataMap.get("entryPoint");
                    return value != null ? value.toString() : null;
                }
            }
        }

        return null;
    }

    /**
     * Получить версию ядра
     */
    @Override
    public String getCoreVersion() throws Exception {
        // The core version is read through the log controller client.
        return logClient.version();
    }

    @Override
    public String uploadFile(InputStream fileStream, Date reportDate) throws Exception {
        // The date is formatted as yyyy-MM-dd in the JVM default time zone; a new formatter per
        // call avoids sharing SimpleDateFormat across threads. The whole stream is read into
        // memory and is not closed here.
        return documentClient.uploadStream(
                new SimpleDateFormat("yyyy-MM-dd").format(reportDate),
                    fileStream.readAllBytes());
    }

    @Override
    public String importFile(InputStream fileStream, String reportId, boolean rewrite) {
        // The stream is wrapped as a multipart upload under the fixed file name file.xbrl.
        MultipartFile file = MultipartFileUtil.getMultipartFile(fileStream, "file.xbrl");
        return documentClient.importReport(reportId, rewrite, file);
    }

    @Override
    public Map<String, UnidataTemplatesTable> getStructureTablesWithUT(UnidataTemplatesTableGetterParams params) {
        // Period end is passed before period start, following the client method's parameter order.
        return entryPointClient.getStructureTablesWithUT(params.getEntryPoint(),
                params.getPeriodEnd(),
                params.getPeriodStart());

    }

    @Override
    public void clear(String documentGUID) {
        documentClient.clear(documentGUID);
    }

}
