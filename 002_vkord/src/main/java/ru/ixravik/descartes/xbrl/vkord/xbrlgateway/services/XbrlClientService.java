/*
 * Declares the gateway's XBRL report operations: reading report roles and sections as
 * AbstractJson, validating, creating, updating, clearing and deleting reports, listing reports,
 * taxonomies, entry points and units, and uploading or importing files. Report-level methods take
 * the reportId string as their key.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.services;

import com.fasterxml.jackson.core.JsonProcessingException;

import feign.FeignException;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.TransformException;

import ru.ixravik.descartes.xbrl.libs.excel.model.UnidataTemplatesTable;
import ru.ixravik.descartes.xbrl.libs.excel.service.Import.dto.UnidataTemplatesTableGetterParams;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto.CreateReportVkordDto;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.EntryPointHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.ReportHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.SectionHeader;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.TaxonomyHeader;

public interface XbrlClientService {
  List<SectionHeader> getRoles(String reportId) throws JsonProcessingException;

  /**
   * Same as getRoles(reportId) with a list of role ids added; openRoles repeats this pairing.
   */
  List<SectionHeader> getRoles(String reportId, List<String> role_id_statements)
      throws JsonProcessingException;

  /**
   * Returns a list of Object, so callers cannot rely on a declared element type.
   */
  List<Object> validate(
      String reportId, boolean skipDimensions, boolean skipTotals, boolean onlyHighest)
      throws JsonProcessingException;

  AbstractJson open(String reportId, String roleId, boolean withSize, List<String> lang)
      throws TransformException;

  List<AbstractJson> openRoles(String reportId, List<String> role_id_statements)
      throws TransformException;

  /**
   * Adds an onlyFbo flag to the two-argument openRoles.
   */
  List<AbstractJson> openRoles(String reportId, List<String> role_id_statements, boolean onlyFbo)
      throws TransformException;

  AbstractJson first(String reportId) throws TransformException;

  List<ReportHeader> getAllReports() throws JsonProcessingException;

  List<TaxonomyHeader> getAllTaxonomies() throws JsonProcessingException;

  List<EntryPointHeader> getTaxonomyEntryPoints(String taxonomy_id) throws JsonProcessingException;

  String createNewReport(CreateReportVkordDto createReportVkordDto);

  String create(CreateReportVkordDto createReportVkordDto);

  void deleteReport(String reportId);

  List<String> entryPointGlobals(String entryPointId) throws JsonProcessingException;

  /**
   * FeignException is unchecked; listing it in throws only documents that it may surface here.
   */
  void update(String reportId, String data) throws TransformException, JsonProcessingException, FeignException;

  /**
   * Declares plain Exception, as do getEntryPoints, getCoreVersion, uploadFile and getAllUnits, so
   * callers must catch or rethrow Exception.
   */
  String getEntryPointForRole(String role, String taxCode) throws Exception;

  List<String> getEntryPoints(String body, List<String> string) throws Exception;

  String getCoreVersion() throws Exception;

  String uploadFile(InputStream body, Date refPeriodEnd) throws Exception;

  /**
   * Unlike uploadFile, declares no checked exception.
   */
  String importFile(InputStream body, String fileName, boolean withAnalysis);

  Map<String, UnidataTemplatesTable> getStructureTablesWithUT(UnidataTemplatesTableGetterParams params);

  void clear(String reportId);

  List<String> getAllUnits() throws Exception;

}
