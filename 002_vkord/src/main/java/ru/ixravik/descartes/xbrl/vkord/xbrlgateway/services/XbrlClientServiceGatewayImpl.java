/*
 * Implements XbrlClientService as the primary gateway-backed bean by forwarding each call to Feign
 * HTTP clients and converting their replies. Most read methods receive a JSON string and
 * deserialize it with Jackson into header lists or plain maps. The document-opening methods
 * instead build a JsonCore, fetch reference books for it from ReferenceBookService and run it
 * through TransformService before returning it. Entry-point lookup runs from getEntryPoints
 * through getEntryPointForRole to the open endpoint, and the reply is searched by
 * findEntryPointInResponse. All clients and the mapper are constructor-injected final fields, so
 * the bean keeps no mutable fields of its own.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import feign.FeignException;

import java.io.InputStream;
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
import org.springframework.cloud.openfeign.FeignClientsConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

import ru.ixravik.descartes.xbrl.libs.excel.model.UnidataTemplatesTable;
import ru.ixravik.descartes.xbrl.libs.excel.service.Import.dto.UnidataTemplatesTableGetterParams;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.service.TransformService;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.core.DocumentController;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.core.LogController;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.core.TaxonomyController;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.gateway.documentController;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.gateway.entrypointController;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.ComplaintDto;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.CreateReportVkordDto;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.UploadFileGatewayParameters;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.EntryPointHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.ReportHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.SectionHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.TaxonomyHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.utils.MultipartFileUtil;

@Service
@Import(FeignClientsConfiguration.class)
@RequiredArgsConstructor
@Slf4j
@Primary
@Qualifier("GATEWAY")
public class XbrlClientServiceGatewayImpl implements XbrlClientService {
    //region private fields
    private final documentController gatewayClient;
    /**
     * Shared injected Jackson mapper that turns the string bodies returned by the clients into
     * typed lists and maps; entryPointGlobals and update build their own fresh mappers instead.
     */
    private final ObjectMapper mapper;
    private final DocumentController coreDocumentClient;
    private final TaxonomyController coreTaxonomyClient;
    private final entrypointController entryPointClient;
    private final LogController coreLogClient;
    private final ReferenceBookService referenceBookService;
    //endregion

    //region public methods
    @Override
    public List<SectionHeader> getRoles(String documentGUID) throws JsonProcessingException {
        // The anonymous TypeReference subclass keeps the generic element type at runtime, so
        // Jackson builds SectionHeader objects rather than LinkedHashMaps.
        return mapper.readValue(gatewayClient.roles(documentGUID), new TypeReference<List<SectionHeader>>() {
        });
    }

    @Override
    public List<SectionHeader> getRoles(String documentGUID, List<String> roleNames) throws JsonProcessingException {
        // Same parse as the one-argument overload, but the client call is narrowed to the given
        // role names.
        return mapper.readValue(gatewayClient.roles(documentGUID, roleNames), new TypeReference<List<SectionHeader>>() {});
    }

    @Override
    public List<ReportHeader> getAllReports() throws JsonProcessingException {
        // The report list comes from the core document client, not the gateway client.
        return mapper.readValue(coreDocumentClient.reports(), new TypeReference<List<ReportHeader>>(){});
    }

    @Override
    public List<TaxonomyHeader> getAllTaxonomies() throws JsonProcessingException {
        return mapper.readValue(coreTaxonomyClient.taxonomies(), new TypeReference<List<TaxonomyHeader>>(){});
    }

    @Override
    public List<EntryPointHeader> getTaxonomyEntryPoints(String taxonomyId) throws JsonProcessingException {
        return mapper.readValue(coreTaxonomyClient.entrypoints(taxonomyId), new TypeReference<List<EntryPointHeader>>() {
        });
    }

    @Override
    public String createNewReport(CreateReportVkordDto createArgs) {
        // instant is set only when at least one bound is missing: it takes the end if present,
        // otherwise the start. With both bounds it stays null, and with neither it is null too.
        // Example: start S with end null gives instant S.
        String instant = null;
        if(createArgs.getDurationStart() == null || createArgs.getDurationEnd() == null)
            instant = createArgs.getDurationEnd() == null ? createArgs.getDurationStart() : createArgs.getDurationEnd();
        HashMap<String, String> params = new HashMap<>();
        try {
            var globals = entryPointGlobals(createArgs.getEntrypoint());
            String refPeriodEnd = "refPeriodEnd";
            String refPeriodStart = "refPeriodStart";
            if(globals.stream().anyMatch(param -> param.equals(refPeriodEnd))){
                params.put(refPeriodEnd, createArgs.getDurationEnd() == null ? instant : createArgs.getDurationEnd());
            }
            if(globals.stream().anyMatch(param -> param.equals(refPeriodStart))){
                params.put(refPeriodStart, createArgs.getDurationStart() == null ? instant : createArgs.getDurationStart());
            }
        } catch (JsonProcessingException ex) {
            // A failed parse of the globals is only logged, so report creation still goes on to
            // the create call.
            log.warn("Не удалось разобрать globals для entryPoint {}: ", createArgs.getEntrypoint(), ex);
        }
        // The client gets one of two forms: instant with both duration arguments null, or, when
        // instant is null, start and end as given. Example: start S and end E give (entrypoint,
        // null, S, E).
        return gatewayClient.create(createArgs.getEntrypoint(),
                instant,
                instant == null ? createArgs.getDurationStart() : null,
                instant == null ? createArgs.getDurationEnd() : null);
    }

    @Override
    public String create(CreateReportVkordDto createArgs) {
        // The caller's parameters are copied into a fresh ComplaintDto passed as the last
        // argument; unlike createNewReport, instant and the duration fields are forwarded
        // untouched.
        ComplaintDto comp = new ComplaintDto();
        comp.getParameters().setParameters(createArgs.getParameters());
        return gatewayClient.create(createArgs.getEntrypoint(),
                createArgs.getIdentifier(),
                createArgs.getInstant(),
                createArgs.getDurationStart(),
                createArgs.getDurationEnd(),
                createArgs.getPredefinedId(), comp);
    }

    @Override
    public void deleteReport(String documentGUID) {
        // TODO create delete report
    }

    @Override
    public List<String> entryPointGlobals(String entryPoint) throws JsonProcessingException {
        // This local mapper shadows the injected field, so the globals are parsed with default
        // ObjectMapper settings.
        var mapper = new ObjectMapper();
        return mapper.readValue(entryPointClient.globals(entryPoint), new TypeReference<List<String>>(){});
    }

    @Override
    public void update(String documentGUID, String updatedRole) throws TransformException, JsonProcessingException, FeignException {
        // The incoming role string is converted by TransformService first, and the result is then
        // written back as indented JSON for the gateway update call.
        var updatedRoleJson = TransformService.transform(updatedRole);
        ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
        var json = ow.writeValueAsString(updatedRoleJson);
        gatewayClient.update(documentGUID, json);
    }

    @Override
    public String getEntryPointForRole(String documentGUID, String roleName) throws Exception {
        log.debug("Получение entryPoint для документа: {}, роль: {}", documentGUID, roleName);

        // Any failure here, parse errors included, is logged and rethrown unchanged, so
        // getEntryPoints sees the original exception.
        try {
            // Вызываем оригинальный эндпоинт /open
            String response = gatewayClient.open(documentGUID, roleName, Collections.emptyList());

            // Парсим ответ как Map
            Map<String, Object> responseMap = mapper.readValue(response,
                    new TypeReference<Map<String, Object>>() {});

            // Ищем entryPoint в разных возможных местах в ответе
            String entryPoint = findEntryPointInResponse(responseMap);

            // Null and empty strings are both treated as not found and returned as null.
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

    @Override
    public List<String> getEntryPoints(String documentGUID, List<String> roleNames) throws Exception {
        log.debug("Получение entryPoints для документа: {}, роли: {}", documentGUID, roleNames);

        // One entry is appended per role in input order, so the result matches roleNames index by
        // index unless the thread is interrupted.
        List<String> entryPoints = new ArrayList<>();

        for (String roleName : roleNames) {
            try {
                String entryPoint = getEntryPointForRole(documentGUID, roleName);
                // A null lookup becomes the marker NOT_FOUND rather than a null element.
                entryPoints.add(entryPoint != null ? entryPoint : "NOT_FOUND");

                // Небольшая пауза между запросами
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The InterruptedException from the 50 ms pause is caught before the general
                // handler so it is not swallowed. The interrupt flag is restored and the exception
                // propagates, which drops the partial list.
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                log.error("Ошибка для роли {}: ", roleName, e);
                // Other failures become an ERROR: entry carrying the exception message, so one bad
                // role does not stop the rest. Example: roles A and B, where B throws with message
                // m, give [result for A, "ERROR: m"].
                entryPoints.add("ERROR: " + e.getMessage());
            }
        }

        return entryPoints;
    }

    @Override
    public String getCoreVersion() throws Exception {
        // Returned as the raw string from the core log client.
        return coreLogClient.version();
    }

    @Override
    public String uploadFile(InputStream fileStream, Date reportDate) throws Exception
    {
        // The stream is wrapped as a multipart part under the fixed name file.xbrl, and reportDate
        // travels inside UploadFileGatewayParameters.
        final var file = MultipartFileUtil.getMultipartFile(fileStream, "file.xbrl");
        return gatewayClient.uploadFile(file, new UploadFileGatewayParameters(reportDate));
    }

    @Override
    public String importFile(InputStream fileStream, String reportId, boolean rewrite) {
        final var file = MultipartFileUtil.getMultipartFile(fileStream, "file.xbrl");
        // Same wrapping as uploadFile; reportId and the rewrite flag are forwarded as given to the
        // import call.
        return gatewayClient.importReport(reportId, rewrite, file);
    }

    @Override
    public Map<String, UnidataTemplatesTable> getStructureTablesWithUT(final UnidataTemplatesTableGetterParams params) {
        // The client takes the period end before the period start.
        return entryPointClient.getStructureTablesWithUT(params.getEntryPoint(), params.getPeriodEnd(), params.getPeriodStart());
    }
    //endregion

    private String findEntryPointInResponse(Map<String, Object> response) {
        // 1. Проверяем прямой ключ entryPoint
        if (response.containsKey("entryPoint")) {
            // Sources are tried in a fixed order: top-level entryPoint, metadata.entryPoint,
            // role.entryPoint, role.uri, then data.entryPoint. The first key that exists wins even
            // if its value is null, so a top-level entryPoint of null returns null without looking
            // further.
            Object entryPoint = response.get("entryPoint");
            return entryPoint != null ? entryPoint.toString() : null;
        }

        // 2. Проверяем в вложенных объектах
        if (response.containsKey("metadata")) {
            Object metadata = response.get("metadata");
            // A nested value that is not a map, such as a string or list under metadata, is
            // skipped and the search moves on.
            if (metadata instanceof Map) {
                Map<?, ?> metadataMap = (Map<?, ?>) metadata;
                if (metadataMap.containsKey("entryPoint")) {
                    Object entryPoint = metadataMap.get("entryPoint");
                    return entryPoint != null ? entryPoint.toString() : null;
                }
            }
        }

        if (response.containsKey("role")) {
            Object role = response.get("role");
            if (role instanceof Map) {
                Map<?, ?> roleMap = (Map<?, ?>) role;
                if (roleMap.containsKey("entryPoint")) {
                    Object entryPoint = roleMap.get("entryPoint");
                    return entryPoint != null ? entryPoint.toString() : null;
                }
                // role is the only object with a fallback: if it lacks entryPoint, its uri is
                // returned instead. Example: {role: {uri: u}} yields u.
                if (roleMap.containsKey("uri")) {
                    Object uri = roleMap.get("uri");
                    return uri != null ? uri.toString() : null;
                }
            }
        }

        if (response.containsKey("data")) {
            Object data = response.get("data");
            if (data instanceof Map) {
                Map<?, ?> dataMap = (Map<?, ?>) data;
                if (dataMap.containsKey("entryPoint")) {
                    Object entryPoint = dataMap.get("entryPoint");
                    return entryPoint != null ? entryPoint.toString() : null;
                }
            }
        }

        // No recognised key was found, so the caller logs a warning and returns null.
        return null;
    }

    @Override
    public void clear(String documentGUID) {
        gatewayClient.clear(documentGUID);
    }

    @Override
    public AbstractJson open(String documentGUID, String roleName, boolean showExtendedForms, List<String> roleNamesOriginal) throws TransformException {
        // A null roleNamesOriginal is replaced by an empty list before the call, so the client
        // always receives a list.
        var content = gatewayClient.open(documentGUID, roleName, roleNamesOriginal == null ? new ArrayList<>() : roleNamesOriginal );
        // The cast expects createFile to yield a JsonCore for this content; any other AbstractJson
        // subtype makes it throw ClassCastException.
        JsonCore abstractJson = (JsonCore) AbstractJson.createFile(content);
        // Reference books are resolved from the untransformed core JSON and then handed to the
        // transform together with the extended-forms flag.
        var referenceBooks = referenceBookService.getReferenceBook(abstractJson);
        return TransformService.transform(abstractJson, referenceBooks, showExtendedForms);
    }

    @Override
    public List<AbstractJson> openRoles(String documentGUID, List<String> names) throws TransformException {
        List<JsonCore> jsonsCore = gatewayClient.openRoles(documentGUID, names);
        List<AbstractJson> results = new ArrayList<>();
        // Each returned core JSON gets its own reference-book lookup and transform, and the
        // results keep the client's order. This overload uses the transform without the
        // extended-forms flag.
        for (var json: jsonsCore) {
            var referenceBooks = referenceBookService.getReferenceBook(json);
            var result = TransformService.transform(json, referenceBooks);
            results.add(result);
        }
        return results;
    }

    @Override
    public List<AbstractJson> openRoles(String documentGUID, List<String> names, boolean showExtendedForms) throws TransformException {
        // Identical to the overload above except that showExtendedForms is forwarded to the
        // transform.
        List<JsonCore> jsonsCore = gatewayClient.openRoles(documentGUID, names);
        List<AbstractJson> results = new ArrayList<>();
        for (var json: jsonsCore) {
            var referenceBooks = referenceBookService.getReferenceBook(json);
            var result = TransformService.transform(json, referenceBooks, showExtendedForms);
            results.add(result);
        }
        return results;
    }

    @Override
    public AbstractJson first(String documentGUID) throws TransformException {
        // Same pipeline as open, applied to the content from the gateway's first call, with no
        // role names and no extended-forms flag.
        var content = gatewayClient.first(documentGUID);
        JsonCore abstractJson = (JsonCore) AbstractJson.createFile(content);
        var referenceBooks = referenceBookService.getReferenceBook(abstractJson);
        return TransformService.transform(abstractJson, referenceBooks);
    }

    @Override
    public List<Object> validate(String documentGUID, boolean hideVariables, boolean showNotifications, boolean showLabels) throws JsonProcessingException {
        // Validation results are parsed as untyped objects, so each element is whatever Jackson
        // builds for it: maps, lists, strings or numbers.
        return mapper.readValue(gatewayClient.validate(documentGUID, hideVariables, showNotifications, showLabels), new TypeReference<List<Object>>() {
        });
    }

    @Override
    public List<String> getAllUnits() throws JsonProcessingException {
        // The client already returns a list of strings, so no Jackson parse happens here.
        return gatewayClient.allUnits();
    }
}
