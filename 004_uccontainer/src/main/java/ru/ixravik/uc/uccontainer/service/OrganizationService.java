/*
 * Declares the operations on organizations and their requisite history. Lookups go by internal id,
 * by guid, or by registration number plus filial, either as of now or as of a given LocalDateTime.
 * Most lookups have a parallel ApiDto variant. Organizations can also be saved, archived,
 * restored, deleted, imported from and exported to XML, and converted to and from the XML DTO.
 * Nearly every method wraps its outcome in a Result; getById instead returns an Optional, and the
 * export and converter methods return their values directly.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Optional;

import javax.xml.bind.JAXBException;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.db.organization.Organization;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.organization.OrganizationXmlDto;

public interface OrganizationService {
    Optional<Organization> getById(Long id);

    Result getAllActiveOrganizations();

    Result getAllActiveOrganizationsApiDto();

    Result getAllArchivedOrganizations();

    Result getAllArchivedOrganizationsApiDto();

    Result getOrganizationActualNowByGuid(String guid);

    Result getOrganizationActualNowByGuidApiDto(String guid);

    Result getOrganizationWithHistory(String guid);

    Result getOrganizationActualOnDateByGuid(String guid, LocalDateTime ldt);

    Result getOrganizationActualOnDateByGuidApiDto(String guid, LocalDateTime ldt);

    Result getOrganizationActualNowByRegNumAndFilial(String regNum, String filial);

    Result getOrganizationActualNowByRegNumAndFilialApiDto(String regNum, String filial);

    Result getOrganizationActualOnDateByRegNumAndFilial(String regNum, String filial, LocalDateTime now);

    Result getOrganizationActualOnDateByRegNumAndFilialApiDto(String regNum, String filial, LocalDateTime now);

    Result getOrganizationRequisiteHistory(String regNum, String filial);

    @Transactional
    Result saveOrganization(Organization organization);

    @Transactional
    Result saveOrganizationDto(OrganizationXmlDto organizationXmlDto);

    Result getUsage(String guid);

    @Transactional
    Result archiveOrganization(String guid, Boolean isArchived);

    Result restoreFromArchiveOrganization(String guid);

    Result deleteOrganization(String guid);

    /**
     * A file upload can fail while it is being written to a temporary directory, and that failure
     * reaches the caller as a checked exception. The importXmlPath variant reads from a path that
     * already exists.
     */
    Result importXml(MultipartFile file) throws SaveMultipartFilesToTmpDirException;

    Result importXmlPath(Path xmlPath);

    /**
     * exportXml wraps its output in an HTTP response. exportXmlPath returns the path of the
     * written file instead, and both let IO and JAXB errors propagate.
     */
    ResponseEntity<Object> exportXml(String guid) throws IOException, JAXBException;

    Path exportXmlPath(String guid) throws IOException, JAXBException;

    Result setUseOrganization(String isUse);

    /**
     * These two converters map between the database entity and the XML DTO that the import and
     * export methods use.
     */
    OrganizationXmlDto orgToOrgDtoConverter(Organization org);

    Organization orgDtoToOrgConverter(OrganizationXmlDto orgDto);
}
