/*
 * Builds and runs SQL over the report, outgoing transport package and receipt tables through a
 * NamedParameterJdbcTemplate, mapping rows to ReportUiDto, ReceiptDto or plain strings. The paged
 * list and its count are assembled the same way: the base select sqlR gets the count_reports,
 * archive and plugin conditions, is wrapped as the CTE rep after the signed and signonly CTEs, and
 * the outer select over rep then gets the role filter and the JdbcUtils filter, order and fetch
 * clauses. Any query containing sqlWithSignOnly must bind uid. The distinct-value lookups take the
 * role-filter decision from their caller.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.PluginEnum;
import ru.ixravik.uc.uccontainer.model.dto.ReceiptDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.ReportUiDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.repo.jdbc.JdbcUtils;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;

/*
* Класс для выборки данных отчетов из uccontainer
* */


@Repository
public class ReportRepoJdbc {

  private static final Logger log = LoggerFactory.getLogger(ReportRepoJdbc.class);

  private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
  private final DeltaSecurityService deltaSecurityService;
  private final AppSettingsService appSettingsService;

  @Autowired
  public ReportRepoJdbc(DeltaSecurityService deltaSecurityService, NamedParameterJdbcTemplate namedParameterJdbcTemplate, AppSettingsService appSettingsService)
  {
    this.deltaSecurityService = deltaSecurityService;
    this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    this.appSettingsService = appSettingsService;
  }

  /**
   * Counts, per outgoing package, the sign rows with a nonzero is_signed; sqlR left-joins it, so
   * countSigned is null for a package with no such rows.
   */
  private final String sqlWithSigned =
      " signed as (select ts.tpkg_out_id, count(ts.id) countSigned from uncl_core.tpkg_out_sign ts where is_signed<>0 group by ts.tpkg_out_id) \n";
  /**
   * Ids of outgoing packages where the user bound to :uid is listed as a signer but has no
   * tpkg_out_access row. The comparison is against lower(u.userid), so the bound value must
   * already be lower-cased.
   */
  private final String sqlWithSignOnly = " signonly as (select distinct tpout.id from uncl_core.tpkg_out tpout, uncl_core.tpkg_out_sign tpos,  uncl_core.tpkg_out_sign_user tosu, uncl_core.users u \n" +
      "  where tpos.tpkg_out_id=tpout.id and tosu.tpkg_out_sign_id=tpos.id and tosu.usr_id=u.id and lower(u.userid)=:uid \n" +
      "        and not exists (select toa.id from uncl_core.tpkg_out_access toa where toa.tpkg_out_id=tpout.id and toa.usr_id=u.id)) \n";
  /**
   * Base select with no WHERE; callers append one. Column aliases match ReportUiDto property names
   * for BeanPropertyRowMapper. It references signed and signonly, so it only runs inside a WITH
   * that defines both. Examples: regn "R" with filn "F" gives registrationNumber "R/F", and a null
   * filn gives just "R"; okud "A" with form_code "B" gives codeEs "A (B)", and if either is null
   * the other is used alone. accessForSignOnlyInt is 1 when the package appears in signonly.
   */
  private final String sqlR = "select distinct r.id, r.rep_name as repName, r.date_report as reportDate, r.date_create as createDate, r.date_modif as editDate, r.date_form as formDate, \n" + "tpout.date_send as sendDate, r.regn, r.filn, \n" + "CASE WHEN r.FILN IS NULL THEN r.regn ELSE CONCAT(r.regn,CONCAT('/',r.FILN)) END AS registrationNumber, \n" + "r.guid, r.plugin_id as pluginId, p.plugin_name_rus as pluginName, r.plugin_version as pluginVersion, \n" + "rs.name as reportStatus, r.okud, r.sign_option_id as signOptionId, u.userid as userName, r.status_report as statusReport, \n" + "r.form_code as formCode, r.bic, \n" + "CASE WHEN r.okud IS NULL THEN r.form_code ELSE    CASE WHEN r.form_code IS NULL THEN r.okud ELSE CONCAT(CONCAT(r.okud,CONCAT(' (',r.form_code)),')') END END as codeEs, \n" + "r.file_name as fileName, r.file_dir as fileDir, r.archived, \n" + "tpout.id as tpkgOutId, tpout.guid_tpkg as tpkgOutGuid, tpout.file_name as tpkgOutFileName, tpout.dir_name as tpkgOutDirName,\n" + "tpoutstate.code as tpkgOutStateCode, tpoutstate.name as tpkgOutStateName, tpout.reg_num as regNum, tpout.fio_sender as fioSender, \n" + "t.code as tpkgOutTypeCode, tpout.pc_route as tpkgOutPcRoute, signed.countSigned, \n" + "case when signonly.id = tpout.id then 1 else 0 end accessForSignOnlyInt, \n" +
      "case when r.source_form = 0 then 'БД' when r.source_form = 1 then 'Локальный диск' end as sourceForm \n" + "from uncl_core.report r \n" + "INNER JOIN uncl_core.rep_status rs on r.status_report = rs.code \n" + "left JOIN uncl_core.plugin p on r.plugin_id = p.plugin_id \n" + "left join uncl_core.rep_usr ru on r.id = ru.rep_id \n" + "left join uncl_core.users u on u.id = ru.usr_id \n" + "left join uncl_core.tpkg_out tpout on tpout.id = r.tpkg_out_id \n" + "left join uncl_core.tpkg_out_state tpoutstate on tpoutstate.id = tpout.state_id \n" + "left join uncl_core.tpkg_out_type t on t.id = tpout.type_id \n" + "left join signed on signed.tpkg_out_id = tpout.id \n" + "left join signonly on signonly.id = tpout.id \n";

  /**
   * The role filter applies only when access checking is enabled in the settings and the current
   * user lacks admin AIB access.
   */
  private boolean isNeedFilterByUserRole() {
    return appSettingsService.isAccessCheckingEnabled() && !deltaSecurityService.hasAdminAIBAccess();
  }


  private void addFilterByUserRole(StringBuilder sbSql, MapSqlParameterSource parameters) {
    addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole());
  }

  /**
   * Appends an EXISTS on rep_access for the current user. It refers to rep.id, so the query it is
   * appended to must expose an alias rep: the CTE in the paged methods and the table alias in the
   * distinct lookups. Binding uid again with the same lower-cased value is harmless.
   */
  private void addFilterByUserRole(StringBuilder sbSql, MapSqlParameterSource parameters, boolean isNeedFilterByUserRole) {
    if (isNeedFilterByUserRole) {
      sbSql.append(" and exists (select ra.id from uncl_core.rep_access ra, uncl_core.users u where ra.rep_id=rep.id and ra.usr_id=u.id and lower(u.userid)=:uid) \n");
      parameters.addValue("uid", deltaSecurityService.getCurrentUID().toLowerCase());
    }
  }

  /**
   * Возврат кол-ва записей для данного пользователя c учетом фильтров,
   * параметров загрузки - искомого текста и признака архива
   */
  public Long getCountReports(UiParams uiParams, Integer tpkgOutTypeId, Boolean showArchived) {
    long startAt = System.currentTimeMillis();
    StringBuilder sbSql = new StringBuilder(sqlR);
    MapSqlParameterSource parameters = new MapSqlParameterSource();
    // "where 1=1" lets every later condition start with "and".
    sbSql.append("where 1=1 ");
    sbSql.append("and (r.count_reports is null or r.count_reports=1) ");
    // A null showArchived is treated as false. When true, archived >= 0 admits both archived and
    // non-archived rows but still excludes negative values.
    if (showArchived != null && showArchived) {
      sbSql.append("and (r.archived >= 0) ");
    }
    else {
      sbSql.append("and (r.archived = 0) ");
    }

    // The plugin condition goes inside rep, before the wrap.
    addFilterByTpkgOutType(sbSql, parameters, tpkgOutTypeId);

    // Counting rows of the DISTINCT CTE keeps this total consistent with what getReports pages
    // through; the WHERE assembly in both methods must stay in step.
    sbSql = new StringBuilder("with " + sqlWithSigned
        + ", " +
        sqlWithSignOnly +
        ", " +
        " rep as (" + sbSql + ") select count(*) from rep \n");
    // Bound unconditionally because the signonly CTE needs :uid even when the role filter is off.
    parameters.addValue("uid", deltaSecurityService.getCurrentUID().toLowerCase());

    // This second WHERE applies to the outer select over rep.
    sbSql.append("where 1=1 ");
    addFilterByUserRole(sbSql, parameters);
    JdbcUtils.addFilter(sbSql, parameters, uiParams);
    log.trace("getCountReports sql:{}", sbSql);
    // Returns a single value; the count(*) row always exists, even for zero matches.
    Long rows = namedParameterJdbcTemplate.queryForObject(sbSql.toString(), parameters, Long.class);
    log.debug("getCountReports: {}, time:{}ms", rows, System.currentTimeMillis() - startAt);
    return rows;
  }

  /**
   * Возврат списка отчетов для данного пользователя
   * c учетом фильтров, сортировки и параметров аутентификации
   */
  public List<ReportUiDto> getReports(
      final Long skip,
      final Long take,
      final UiParams uiParams,
      Integer tpkgOutTypeId,
      Boolean showArchived) {
    long startAt = System.currentTimeMillis();

    // Same inner query and CTE wrap as getCountReports, so the count matches the pages.
    StringBuilder sbSql = new StringBuilder(sqlR);
    MapSqlParameterSource parameters = new MapSqlParameterSource();
    sbSql.append("where 1=1 ");
    sbSql.append("and (r.count_reports is null or r.count_reports=1) ");
    if (showArchived != null && showArchived) {
      sbSql.append("and (r.archived >= 0) ");
    }
    else {
      sbSql.append("and (r.archived=0) ");
    }

    addFilterByTpkgOutType(sbSql, parameters, tpkgOutTypeId);

    sbSql = new StringBuilder(
        "with " + sqlWithSigned
            + ", "
            + sqlWithSignOnly
            + ",  rep as ("+sbSql+") select * from rep \n");
    parameters.addValue("uid", deltaSecurityService.getCurrentUID().toLowerCase());

    sbSql.append("where 1=1 ");
    addFilterByUserRole(sbSql, parameters);
    JdbcUtils.addFilter(sbSql, parameters, uiParams);
    // Order is appended before the paging clause built from skip and take, as SQL requires ORDER
    // BY to come first.
    JdbcUtils.addOrder(sbSql, uiParams);

    JdbcUtils.addFetch(sbSql, parameters, skip, take);
    log.trace("getReports sql:{}", sbSql);
    // BeanPropertyRowMapper fills ReportUiDto properties whose names match the column labels.
    List<ReportUiDto> reportInstanceDtos = namedParameterJdbcTemplate.query(sbSql.toString(), parameters, BeanPropertyRowMapper.newInstance(ReportUiDto.class));
    log.debug("getReports rows: {}, time:{}ms", reportInstanceDtos.size(), System.currentTimeMillis() - startAt);
    return reportInstanceDtos;
  }

  /**
   * Документы с данными id, без фильтров по пользователю (отбор по подписчикам - у вызывающего).
   */
  public List<ReportUiDto> getReports(List<Long> reportIds) {
    // uid is bound only because the signonly CTE references it; no user or role filter is applied
    // here.
    MapSqlParameterSource parameters = new MapSqlParameterSource("ids", reportIds).addValue("uid", "");
    // The IN condition is appended directly as the WHERE of sqlR; NamedParameterJdbcTemplate
    // expands :ids into one placeholder per list element.
    String sql = "with " + sqlWithSigned + ", " + sqlWithSignOnly + ", rep as (" + sqlR + "where r.id in (:ids)) select * from rep";
    return namedParameterJdbcTemplate.query(sql, parameters, BeanPropertyRowMapper.newInstance(ReportUiDto.class));
  }

  /**
   * Функция по входному значению Тип транспортных пакетов формирует фильтр по плагину для отчетов.
   * @param tpkgOutTypeId Тип транспортных пакетов
   */
  private void addFilterByTpkgOutType(StringBuilder sbSql, MapSqlParameterSource parameters, Integer tpkgOutTypeId) {
    // A null type, or one with no plugin mapping, adds no plugin condition.
    if (tpkgOutTypeId != null) {
        String pluginId = pluginIdByTpkgOutTypeId(tpkgOutTypeId);
        if (pluginId != null) {
          sbSql.append(" and r.plugin_id = :pluginId");
          parameters.addValue("pluginId", pluginId);
        }
      }
  }

  private String pluginIdByTpkgOutTypeId(Integer tpkgOutTypeId) {
    // Types 1 and 2 map to KO, 3 and 4 to FOIV, 5 to CONVEYOR; any other value gives null. The
    // caller has already rejected null, so unboxing cannot fail.
    switch (tpkgOutTypeId) {
      case 1:
        return PluginEnum.KO.getPluginId();
      case 2:
        return PluginEnum.KO.getPluginId();
      case 3:
        return PluginEnum.FOIV.getPluginId();
      case 4:
        return PluginEnum.FOIV.getPluginId();
      case 5:
        return PluginEnum.CONVEYOR.getPluginId();
      default:
        return null;
    }
  }

  /**
   * Возвращает уникальный список кодов Форм
   */
  public List<String> getDistinctCodeEs(boolean isNeedFilterByUserRole) {
    // Uses the same codeEs expression as sqlR, but on the bare table with alias rep so that the
    // role filter's rep.id resolves.
    String sql = "select distinct CASE WHEN rep.okud IS NULL THEN rep.form_code ELSE    CASE WHEN rep.form_code IS NULL THEN rep.okud ELSE CONCAT(CONCAT(rep.okud,CONCAT(' (',rep.form_code)),')') END END as codeEs \n" +
        "from uncl_core.report rep \n";

    StringBuilder sbSql = new StringBuilder(sql);
    MapSqlParameterSource parameters = new MapSqlParameterSource();

    sbSql.append("where 1=1 ");
    // Takes the role decision from the caller instead of computing it with
    // isNeedFilterByUserRole().
    addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);
    sbSql.append(" order by codeEs ");

    log.trace("sql:{}", sbSql);
    // Reads the first column as a string; a null code comes back as a null element.
    return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));
  }

  /**
   * Возвращает уникальный список плагинов по all-кам
   */
  public List<String> getDistinctPluginNameRus(boolean isNeedFilterByUserRole) {
    // The inner join leaves out reports without a matching plugin row.
    String sql = "select distinct p.plugin_name_rus as pluginNameRus \n" +
        "from uncl_core.report rep INNER JOIN uncl_core.plugin p on rep.plugin_id = p.plugin_id \n";

    StringBuilder sbSql = new StringBuilder(sql);
    MapSqlParameterSource parameters = new MapSqlParameterSource();

    sbSql.append("where 1=1 ");
    addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

    return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));
  }

  /**
   * Возвращает уникальный список статусов по all-кам
   */
  public List<String> getDistinctStatusReportName(boolean isNeedFilterByUserRole) {
    // The inner join leaves out reports whose status has no rep_status row.
    String sql = "select distinct rs.name as reportStatus \n" +
        "from uncl_core.report rep INNER JOIN uncl_core.rep_status rs on rep.status_report = rs.code \n";

    StringBuilder sbSql = new StringBuilder(sql);
    MapSqlParameterSource parameters = new MapSqlParameterSource();

    sbSql.append("where 1=1 ");
    addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

    return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));
  }

  /**
   * Возвращает уникальный список БИКов по all-кам
   */
  public List<String> getDistinctBic(boolean isNeedFilterByUserRole) {
    // Reports with a null bic add a null element to the list.
    String sql = "select distinct rep.bic from uncl_core.report rep \n";

    StringBuilder sbSql = new StringBuilder(sql);
    MapSqlParameterSource parameters = new MapSqlParameterSource();

    sbSql.append("where 1=1 ");
    addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

    return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));
  }

  /**
   * Возвращает уникальный список пользователей по all-кам
   */
  public List<String> getDistinctUserName(boolean isNeedFilterByUserRole) {
    // The inner joins keep only reports linked to at least one user, giving one entry per distinct
    // userid.
    String sql = "select distinct u.userid as userName from uncl_core.report rep \n" +
        "INNER JOIN uncl_core.rep_usr ru on rep.id = ru.rep_id \n" +
        "INNER JOIN uncl_core.users u on u.id = ru.usr_id \n";

    StringBuilder sbSql = new StringBuilder(sql);
    MapSqlParameterSource parameters = new MapSqlParameterSource();

    sbSql.append("where 1=1 ");
    addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

    return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));
  }

  /**
   * The first branch takes receipts tied to an outgoing package containing the report (via
   * tpkg_out_file) that have no report_id and a non-null rep_status_code. The second takes
   * receipts pointing at the report directly. UNION removes rows duplicated across the branches.
   * :reportId appears in both branches but is bound once.
   */
  private final String sqlReportReceipts =
      " select distinct r.correlation_id as guid_tpkg, rt.name as receipt_type, tpinf.file_name, \n" +
          " r.result_text as result, r.date_create as date_time_register, r.guid, tpkg_in.dir_name as dir_name_in, \n" +
          " r.rep_status_code  from uncl_core.receipt r \n" +
          " join uncl_core.receipt_type rt on rt.id = r.receipt_type_id \n" +
          " join uncl_core.tpkg_in_file tpinf on tpinf.id = r.tpkg_in_file_id \n" +
          " join uncl_core.tpkg_in tpkg_in on tpkg_in.id = r.tpkg_in_id \n" +
          " join uncl_core.tpkg_out tpout on r.tpkg_out_id = tpout.id and r.report_id is null\n" +
          " join uncl_core.tpkg_out_file tof on tof.tpkg_id=tpout.id and tof.report_id=:reportId \n" +
          " where r.rep_status_code is not null \n" +
          "union \n" +
          "select distinct r.correlation_id as guid_tpkg, rt.name as receipt_type, tpinf.file_name, \n" +
          " r.result_text as result, r.date_create as date_time_register, r.guid, tpkg_in.dir_name as dir_name_in, \n" +
          " r.rep_status_code  from uncl_core.receipt r \n" +
          " join uncl_core.receipt_type rt on rt.id = r.receipt_type_id \n" +
          " join uncl_core.tpkg_in_file tpinf on tpinf.id = r.tpkg_in_file_id \n" +
          " join uncl_core.tpkg_in tpkg_in on tpkg_in.id = r.tpkg_in_id \n" +
          " where r.report_id=:reportId \n";

  public List<ReceiptDto> getReportReceipts(Long reportId) {
    long startAt = System.currentTimeMillis();

    MapSqlParameterSource parameters = new MapSqlParameterSource();
    parameters.addValue("reportId", reportId);

    StringBuilder sbSql = new StringBuilder(sqlReportReceipts);
    // Sorts the whole UNION result by the select-list alias.
    sbSql.append(" order by date_time_register ");
    log.trace("Выборка квитанций для формы Документы: {}", sbSql);
    // BeanPropertyRowMapper matches underscored columns such as guid_tpkg to camel-case properties
    // such as guidTpkg.
    List<ReceiptDto> allReceiptsDtoList =
        namedParameterJdbcTemplate.query(sbSql.toString(), parameters,
            BeanPropertyRowMapper.newInstance(ReceiptDto.class));
    log.trace("select time(ms):{}", System.currentTimeMillis() - startAt);
    return allReceiptsDtoList;
  }

}
