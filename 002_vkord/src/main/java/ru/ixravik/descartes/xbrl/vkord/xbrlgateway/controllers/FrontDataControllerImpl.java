/*
 * Serves the front end's /api endpoints as HAL JSON. Report creation and clearing go to an
 * XbrlClientService bean chosen at startup by the qualifier held in vkord.connection-mode. Every
 * other endpoint hands its arguments to DataController and returns its result unchanged.
 * Exceptions are not caught here, so they reach the handlers in ExceptionAdviceController.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.List;

import javax.xml.crypto.dsig.TransformException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.hateoas.MediaTypes;
import org.springframework.hateoas.config.EnableHypermediaSupport;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.CreateReportVkordDto;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.ReportHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.SectionHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.TaxonomyHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.services.InfoVersionService;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.services.XbrlClientService;

@Slf4j
@RestController
@RequestMapping(path = "/api", produces = MediaTypes.HAL_JSON_VALUE)
@EnableHypermediaSupport(type = {EnableHypermediaSupport.HypermediaType.HAL})
@RequiredArgsConstructor
@Tag(name = "FrontDataController", description = "Контроллер для перехода на CORE-2")
public class FrontDataControllerImpl implements FrontDataController {
    // Qualifier naming which XbrlClientService bean to use; it must match the qualifier of exactly
    // one bean of that type.
    @Value("${vkord.connection-mode}")
    private String connectionMode;
    // Null until setXbrlClientService runs, so create and clear depend on that injection having
    // succeeded.
    private XbrlClientService xbrlGatewayService;

    // Spring injects fields before calling @Autowired methods, so connectionMode is already set
    // here; if no bean carries that qualifier the lookup throws and the context fails to start.
    @Autowired
    private void setXbrlClientService(ApplicationContext context, InfoVersionService infoVersionService) {
        xbrlGatewayService = BeanFactoryAnnotationUtils.qualifiedBeanOfType(context.getAutowireCapableBeanFactory(), XbrlClientService.class, connectionMode);
    }

    // As the only final field, this is the one Lombok's generated constructor takes; the other two
    // are filled by field and method injection.
    private final DataController controller;

    /**
     * Создать новый отчет
     *
     * @return
     */
    @Override
    @PostMapping(value = "/document/create")
    public String create(String identifier,
                         String entryPoint,
                         String instant,
                         String durationStart,
                         String durationEnd,
                         String predefinedId,
                         HashMap<String, String> parameters) {
        // The DTO constructor is positional and takes instant, durationEnd, durationStart,
        // entryPoint in that order, unlike this method's parameters, so edits here must follow the
        // DTO's constructor order.
        var createArgs = new CreateReportVkordDto(identifier,
                instant,
                durationEnd,
                durationStart,
                entryPoint,
                predefinedId,
                parameters);
        return xbrlGatewayService.create(createArgs);
    }

    @Override
    @PostMapping(value = "/document/clear")
    public ResponseEntity<?> clear(String reportId) {
        xbrlGatewayService.clear(reportId);
        // Answers 200 with an empty body once the service call returns without an exception.
        return ResponseEntity.ok().build();
    }

    @Override
    @PostMapping(value = "/document/update")
    public ResponseEntity<?> update(String reportId,
                                    String updatedJson) throws TransformException, JsonProcessingException {
        return controller.update(reportId, updatedJson);
    }

    @Override
    @PostMapping(value = "/document/open")
    public ResponseEntity<AbstractJson> open(String reportId, String roleName, boolean showExtendedForms, List<String> roleNamesOriginal) throws TransformException {
        return controller.open(reportId, roleName, showExtendedForms, roleNamesOriginal);
    }

    @Override
    @PostMapping(value = "/document/RoleList")
    public List<SectionHeader> getRoles(String reportId, List<String> roleNames) throws JsonProcessingException {
        return controller.getRoles(reportId, roleNames);
    }

    @Override
    @GetMapping(value = "/document/validateByID")
    public List<Object> validateByID(String reportId, boolean showVariable, boolean showLabel, boolean showSatisfied) throws JsonProcessingException {
        // The flags are passed as showVariable, showSatisfied, showLabel, which is not the order
        // of this method's parameters; keep that order when changing either signature.
        return controller.validate(reportId, showVariable, showSatisfied, showLabel);
    }

    @Override
    @GetMapping(value = "/taxonomy/list")
    public List<TaxonomyHeader> getAllTaxonomies() throws JsonProcessingException {
        return controller.getAllTaxonomies();
    }

    @Override
    @GetMapping(value = "/document/list")
    public List<ReportHeader> getAllReports() throws JsonProcessingException {
        return controller.getAllReports();
    }

    @Override
    @GetMapping(value = "/document/first")
    public ResponseEntity<AbstractJson> first(String reportId) throws TransformException {
        return controller.first(reportId);
    }
}
