/*
 * Builds and runs the SQL behind an acknowledgment screen for outgoing report files and their
 * packages, and maps the rows to DTOs. The consolidated path first loads two receipt maps:
 * package-level receipts keyed by package guid and file-level receipts keyed by file guid. It then
 * runs the main query, and the row mapper merges both maps into each file's receipt list. The full
 * path instead left-joins up to three receipt kinds directly onto every row. Other methods return
 * count and distinct-value queries for filter lists. Every query follows the same build order:
 * base SQL, then the optional per-user access condition (which refers to the alias tpout), then a
 * CTE wrapper, then UI filter, order and paging from JdbcUtils.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileState;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutState;
import ru.ixravik.uc.uccontainer.model.dto.AcknowledgmentConsolidatedDto;
import ru.ixravik.uc.uccontainer.model.dto.AcknowledgmentFullDto;
import ru.ixravik.uc.uccontainer.model.dto.ReceiptDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.repo.jdbc.DatabaseType;
import ru.ixravik.uc.uccontainer.repo.jdbc.JdbcUtils;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;

@Repository
public class AcknowledgmentUiRepoJdbc implements AcknowledgmentUiRepo {
    private static final Logger log = LoggerFactory.getLogger(AcknowledgmentUiRepoJdbc.class);
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final DeltaSecurityService deltaSecurityService;
    private final AppSettingsService appSettingsService;
    /**
     * Set once in the constructor from the configured driver name and passed to
     * JdbcUtils.addOrder, so ordering SQL can differ per database.
     */
    private final DatabaseType databaseType;

    // Консолидированный вывод
    String sql = "select ROW_NUMBER () OVER (ORDER BY tpout.date_create) ROWNUMBER, oes.id as id, \n"
            + "tpoutfs.id as oesStateId, tpoutfs.code as oesStateCode, tpoutfs.name as oesStateName, oes.guid as oesGuid, oes.file_name as oesName, \n"
            + "CASE WHEN oes.okud IS NULL THEN oes.form_code ELSE    CASE WHEN oes.form_code IS NULL THEN oes.okud ELSE CONCAT(CONCAT(oes.okud,CONCAT(' (',oes.form_code)),')') END END as okudNumber, \n"
            + "oes.filn, oes.regn, CASE WHEN oes.FILN IS NULL THEN oes.regn ELSE CONCAT(oes.regn,CONCAT('/',oes.FILN)) END AS registrationNumber, \n"
            + "oes.date_report as reportDate, \n"
            + "tt.name as taskName, tpout.dir_name as dirNameOut, tpout.id tpOutId, \n"
            + "tpout.date_send as oesDateSend, tpout.date_create as oesDateCreate, null as reportType, \n"
            + "tpout.guid_tpkg as tpGuid, tpout.file_name as tpName, tpout.reg_num as tpRegNum, tos.id as tpStateId, tos.code as tpStateCode, tos.name as tpStateName, oes.report_id reportId \n"
            + "from uncl_core.tpkg_out_file oes \n"
            + "join uncl_core.tpkg_out tpout on oes.tpkg_id = tpout.id \n"
            + "join uncl_core.tpkg_out_file_state tpoutfs on tpoutfs.id = oes.state_id \n"
            + "join uncl_core.tpkg_out_state tos on tpout.state_id = tos.id \n"
            + "join UNCL_CORE.TPKG_TASK tt ON tt.id = TPOUT.TASK_ID\n"
            + " WHERE OES.REP_TYPE IS NOT NULL \n";

    // Полный вывод
    String sqlFull = "select ROW_NUMBER () OVER (ORDER BY tpout.date_create) ROWNUMBER, oes.id as id, \n"
            + " tpoutfs.name as oesStateName, oes.guid as oesGuid, oes.file_name as oesName, \n"
            + " oes.okud as okudNumber, oes.regn as registrationNumber, oes.date_report as reportDate, \n"
            + " tpout.date_send as oesDateSend, tpout.date_create as oesDateCreate, null as reportType, \n"
            + " tpout.guid_tpkg as tpGuid, tpout.file_name as tpName, tpout.dir_name as dirNameOut, \n"
            + " tos.name as tpState, tt.name as taskName, \n"
            + " rt1.name as tkvitReceiptType, tkvit.file_name as tkvitFileName, tkvit.result as tkvitResult,  tkvit.date_create as tkvitDateTimeRegister, tkvit.guid as tkvitGuid, tpin.dir_name as dirNameIn,\n"
            + " rt2.name as ies1ReceiptType, ies1.file_name as ies1FileName, ies1.result as ies1Result, \n"
            + " ies1.date_create as ies1DateTimeRegister, ies1.guid as ies1Guid, tpin1.dir_name as dirNameIn1, rt3.name as ies2ReceiptType, ies2.file_name as ies2FileName, ies2.result as ies2Result, \n"
            + " ies2.date_create as ies2DateTimeRegister, ies2.guid as ies2Guid, tpin2.dir_name as dirNameIn2 from uncl_core.tpkg_out_file oes \n"
            + " join uncl_core.tpkg_out tpout on oes.tpkg_id = tpout.id and tpout.archived=0 \n"
            + " join uncl_core.tpkg_out_file_state tpoutfs on tpoutfs.id = oes.state_id \n"
            + " join uncl_core.tpkg_out_state tos on tpout.state_id = tos.id \n"
            + " join UNCL_CORE.TPKG_TASK tt ON tt.id = TPOUT.TASK_ID \n"
            + " left join uncl_core.tpkg_in_file tkvit on tkvit.guid_tpkg = tpout.guid_tpkg and tkvit.receipt_type_id = 1\n"
            + " left join uncl_core.receipt_type rt1 on rt1.id = tkvit.receipt_type_id \n"
            + " left join uncl_core.tpkg_in_file ies1 on ies1.guid_tpkg = tpout.guid_tpkg and ies1.receipt_type_id = 2\n"
            + " left join uncl_core.receipt_type rt2 on rt2.id = ies1.receipt_type_id \n"
            + " left join uncl_core.tpkg_in_file ies2 on ies2.guid_tpkg = tpout.guid_tpkg and ies2.receipt_type_id = 3\n"
            + " left join uncl_core.receipt_type rt3 on rt3.id = ies2.receipt_type_id \n"
            + " left join uncl_core.tpkg_in tpin on tpin.id = tkvit.tpkg_id \n"
            + " left join uncl_core.tpkg_in tpin1 on tpin1.id = ies1.tpkg_id\n"
            + " left join uncl_core.tpkg_in tpin2 on tpin2.id = ies2.tpkg_id ";

    /**
     * Maps one sqlFull row by column alias into a flat DTO with three nested receipts. The reads
     * must match the aliases in sqlFull exactly.
     */
    static class AcknowledgmentFullDtoRowMapper implements RowMapper<AcknowledgmentFullDto> {

        @Override
        public AcknowledgmentFullDto mapRow(ResultSet rs, int i) throws SQLException {
            AcknowledgmentFullDto acknFullDto = new AcknowledgmentFullDto();
            acknFullDto.setRowNumber(rs.getInt("rowNumber"));
            acknFullDto.setOesName(rs.getString("oesName"));
            acknFullDto.setOesState(rs.getString("oesStateName"));
            acknFullDto.setOesGuid(rs.getString("oesGuid"));
            // oesDateCreate is read without a null check, so the query must always supply it; a
            // null value would throw NullPointerException here.
            acknFullDto.setOesDateCreate(rs.getTimestamp("oesDateCreate").toLocalDateTime());
            Timestamp tstampOesDateDend = rs.getTimestamp("oesDateSend");
            acknFullDto.setOesDateSend(tstampOesDateDend!=null? tstampOesDateDend.toLocalDateTime() : null);
            acknFullDto.setOkudNumber(rs.getString("okudNumber"));
            acknFullDto.setReportType(rs.getString("reportType"));
            acknFullDto.setTaskName(rs.getString("taskName"));
            acknFullDto.setRegistrationNumber(rs.getString("registrationNumber"));
            // Report date may be null in this query, so it is checked before conversion, unlike in
            // the consolidated mapper.
            acknFullDto.setReportDate(rs.getDate("reportDate") != null ? rs.getDate("reportDate").toLocalDate() : null);

            acknFullDto.setTpGuid(rs.getString("tpGuid"));
            acknFullDto.setTpName(rs.getString("tpName"));
            acknFullDto.setTpState(rs.getString("tpState"));
            acknFullDto.setDirNameOut(rs.getString("dirNameOut"));
            // dirNameIn is the directory of the inbound package holding the type-1 receipt; it is
            // set both on the DTO and on tkvit below.
            acknFullDto.setDirNameIn(rs.getString("dirNameIn"));

            // A ReceiptDto is always attached, even when the left join found no receipt, in which
            // case all its fields stay null.
            ReceiptDto tkvit = new ReceiptDto();
            tkvit.setReceiptType(rs.getString("tkvitReceiptType"));
            tkvit.setGuid(rs.getString("tkvitGuid"));
            tkvit.setFileName(rs.getString("tkvitFileName"));
            tkvit.setResult(rs.getString("tkvitResult"));
            tkvit.setDirNameIn(rs.getString("dirNameIn"));
            // Timestamps from the left joins are null when no receipt exists, so conversion is
            // guarded for each receipt.
            if (rs.getTimestamp("tkvitDateTimeRegister") != null) {
                tkvit.setDateTimeRegister(rs.getTimestamp("tkvitDateTimeRegister").toLocalDateTime());
            }
            acknFullDto.setTkvit(tkvit);

            ReceiptDto ies1 = new ReceiptDto();
            ies1.setReceiptType(rs.getString("ies1ReceiptType"));
            ies1.setGuid(rs.getString("ies1Guid"));
            ies1.setFileName(rs.getString("ies1FileName"));
            ies1.setDirNameIn(rs.getString("dirNameIn1"));
            ies1.setResult(rs.getString("ies1Result"));
            if (rs.getTimestamp("ies1DateTimeRegister") != null) {
                ies1.setDateTimeRegister(rs.getTimestamp("ies1DateTimeRegister").toLocalDateTime());
            }
            acknFullDto.setIes1(ies1);

            ReceiptDto ies2 = new ReceiptDto();
            ies2.setReceiptType(rs.getString("ies2ReceiptType"));
            ies2.setGuid(rs.getString("ies2Guid"));
            ies2.setFileName(rs.getString("ies2FileName"));
            ies2.setDirNameIn(rs.getString("dirNameIn2"));
            ies2.setResult(rs.getString("ies2Result"));
            if (rs.getTimestamp("ies2DateTimeRegister") != null) {
                ies2.setDateTimeRegister(rs.getTimestamp("ies2DateTimeRegister").toLocalDateTime());
            }
            acknFullDto.setIes2(ies2);

            return acknFullDto;
        }

    }

    /**
     * Maps one consolidated row and attaches receipts from two maps built before the query runs:
     * one keyed by package guid, one keyed by file guid. The maps are only read here, so one
     * mapper instance serves every row of a query.
     */
    static class AcknowledgmentConsolidatedDtoRowMapper implements RowMapper<AcknowledgmentConsolidatedDto> {
        Map<String, List<ReceiptDto>> allReceiptsDtoMap;
        Map<String, List<ReceiptDto>> mpsoReceiptsDtoMap;

        AcknowledgmentConsolidatedDtoRowMapper(Map<String, List<ReceiptDto>> allReceiptsDtoMap,
                                               Map<String, List<ReceiptDto>> mpsoReceiptsDtoMap) {
            // A null map is replaced by an empty one, so the lookups below never need a null check
            // on the map itself.
            this.allReceiptsDtoMap = Objects.requireNonNullElseGet(allReceiptsDtoMap, HashMap::new);
            this.mpsoReceiptsDtoMap = Objects.requireNonNullElseGet(mpsoReceiptsDtoMap, HashMap::new);
        }

        @Override
        public AcknowledgmentConsolidatedDto mapRow(ResultSet rs, int i) throws SQLException {
            AcknowledgmentConsolidatedDto acknConsDto = new AcknowledgmentConsolidatedDto();
            acknConsDto.setRowNumber(rs.getInt("rownumber"));
            acknConsDto.setId(rs.getLong("id"));
            acknConsDto.setOesName(rs.getString("oesname"));
            TpkgOutFileState oesState = new TpkgOutFileState();
            oesState.setId(rs.getInt("oesStateId"));
            oesState.setCode(rs.getString("oesStateCode"));
            oesState.setName(rs.getString("oesStateName"));
            acknConsDto.setOesState(oesState);
            acknConsDto.setOesGuid(rs.getString("oesguid"));
            acknConsDto.setOesDateCreate(rs.getTimestamp("oesdatecreate").toLocalDateTime());
            Timestamp tstampOesDateDend = rs.getTimestamp("oesdatesend");
            acknConsDto.setOesDateSend(tstampOesDateDend!=null? tstampOesDateDend.toLocalDateTime() : null);
            acknConsDto.setOkudNumber(rs.getString("okudnumber"));
            acknConsDto.setReportType(rs.getString("reporttype"));
            acknConsDto.setTaskName(rs.getString("taskname"));
            acknConsDto.setRegistrationNumber(rs.getString("registrationnumber"));
            // Unlike the full mapper, the report date has no null guard; a row with a null
            // date_report would throw NullPointerException.
            acknConsDto.setReportDate(rs.getDate("reportdate").toLocalDate());

            acknConsDto.setTpGuid(rs.getString("tpguid"));
            acknConsDto.setTpName(rs.getString("tpname"));
            acknConsDto.setTpRegNum(rs.getString("tpRegNum"));
            acknConsDto.setReportId(rs.getString("reportId"));

            TpkgOutState tpState = new TpkgOutState();
            tpState.setId(rs.getInt("tpStateId"));
            tpState.setCode(rs.getString("tpStateCode"));
            tpState.setName(rs.getString("tpStateName"));

            acknConsDto.setTpState(tpState);
            acknConsDto.setDirNameOut(rs.getString("dirnameout"));

            // Package-level receipts are found by the package guid and file-level receipts by the
            // file guid. For example, two files of the same package both get that package's
            // receipts, but each gets only its own file receipts.
            List<ReceiptDto> allReceiptDtoList = allReceiptsDtoMap.get(acknConsDto.getTpGuid());
            List<ReceiptDto> mpsoReceiptDtoList = mpsoReceiptsDtoMap.get(acknConsDto.getOesGuid());

            List<ReceiptDto> receiptDtoList = null;
            // The merged list is a new ArrayList, so DTOs never share a list object, although the
            // ReceiptDto elements are shared. Package-level receipts come first, then file-level
            // ones, each group in the date order of its query.
            if (allReceiptDtoList != null || mpsoReceiptDtoList != null) {
                receiptDtoList = new ArrayList<>();
                if (allReceiptDtoList != null) {
                    receiptDtoList.addAll(allReceiptDtoList);
                }
                if (mpsoReceiptDtoList != null) {
                    receiptDtoList.addAll(mpsoReceiptDtoList);
                }
            }

            acknConsDto.setReceipts(receiptDtoList);
            // Guarantees a non-null, possibly empty receipt list for every DTO.
            if (acknConsDto.getReceipts() == null) {
                acknConsDto.setReceipts(new ArrayList<>());
            }
            return acknConsDto;
        }

    }

    @Autowired
    public AcknowledgmentUiRepoJdbc(NamedParameterJdbcTemplate namedParameterJdbcTemplate, ConfigProperties configProperties, DeltaSecurityService deltaSecurityService, AppSettingsService appSettingsService) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.deltaSecurityService = deltaSecurityService;
        this.appSettingsService = appSettingsService;
        this.databaseType = DatabaseType.fromDriverName(configProperties.getDbDriver());
    }

    /**
     * Loads package-level receipts for all packages, with no id restriction.
     */
    private Map<String, List<ReceiptDto>> getLkReceipts() {
        return getLkReceipts(null, null);
    }

    /**
     * Loads package-level receipts for one package id.
     */
    private Map<String, List<ReceiptDto>> getLkReceipts(Long tpkgOutId) {
        return getLkReceipts(tpkgOutId, null);
    }

    /**
     * Selects receipts attached to a package as a whole: types 1, 4, 5, 6, 7 and 8 with no
     * guid_msg. Type 7 also appears in the file-level query, but that query requires guid_msg to
     * equal a file guid, so a receipt row can fall into only one of the two. guid_tpkg is never
     * null in the results, because it comes through an inner-join equality.
     */
    private final String sqlLkReceipts = "select distinct tpout.guid_tpkg as guid_tpkg, rt1.name as receipt_type, tkvit.file_name, tkvit.result, tkvit.date_create as date_time_register, tkvit.guid, tpkg_in.dir_name as dir_name_in \n"
            + "    from uncl_core.tpkg_out tpout \n"
            + "     join uncl_core.tpkg_in_file tkvit on tkvit.guid_tpkg = tpout.guid_tpkg \n"
            + "     join uncl_core.receipt_type rt1 on rt1.id = tkvit.receipt_type_id \n"
            + "     join uncl_core.tpkg_in tpkg_in on tpkg_in.id = tkvit.tpkg_id \n"
            + "   where tkvit.receipt_type_id in (1,4,5,6,7,8) and tkvit.guid_msg is null \n";

    /**
     * A single id takes priority over the list. A non-empty list becomes an IN condition. An empty
     * list returns an empty map without querying, and two nulls load every receipt.
     * BeanPropertyRowMapper maps snake_case columns such as date_time_register onto ReceiptDto
     * properties such as dateTimeRegister.
     */
    private Map<String, List<ReceiptDto>> getLkReceipts(Long tpkgOutId, List<Long> tpkgOutIds) {
        long startAt = System.currentTimeMillis();
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        StringBuilder sbSql = new StringBuilder(sqlLkReceipts);
        if(tpkgOutId!=null) {
            sbSql.append(" and tpout.id=:tpkgOutId \n");
            parameters.addValue("tpkgOutId", tpkgOutId);
        }
        else if(tpkgOutIds!=null && (!tpkgOutIds.isEmpty())) {
            sbSql.append(" and tpout.id in (:tpkgOutIds) \n");
            parameters.addValue("tpkgOutIds", tpkgOutIds);
        }
        else if(tpkgOutIds!=null && tpkgOutIds.isEmpty()) {
            return new HashMap<>();
        }
        // Ordering by guid_tpkg is required: getMapListsReceiptDto groups only consecutive rows
        // with the same guid.
        sbSql.append(" order by guid_tpkg, date_time_register ");

        log.trace("Выборка квитанций для сводной таблицы формы квитирования: {}", sbSql);
        List<ReceiptDto> allReceiptsDtoList = namedParameterJdbcTemplate.query(sbSql.toString(), parameters, new BeanPropertyRowMapper<>(ReceiptDto.class));
        log.trace("select time(ms):{}", System.currentTimeMillis() - startAt);
        Map<String, List<ReceiptDto>> map = getMapListsReceiptDto(allReceiptsDtoList);
        log.debug("selected getLkReceipts:{}, time:{}ms ", allReceiptsDtoList.size(), System.currentTimeMillis() - startAt);
        return map;
    }

    /**
     * Groups a guid-sorted list into one list per guid by starting a new list whenever the guid
     * changes. For example, rows with guids g1, g1, g2 give {g1: [r1, r2], g2: [r3]}. If the input
     * were unsorted, a guid seen again later would have its earlier list replaced by put. A null
     * guid would throw NullPointerException on equals.
     */
    private Map<String, List<ReceiptDto>> getMapListsReceiptDto(List<ReceiptDto> allReceiptsDtoList) {
        Map<String, List<ReceiptDto>> map = new HashMap<>();
        String currentGuidTpkg = "";
        List<ReceiptDto> receiptDtoList = new ArrayList<>();
        for (ReceiptDto receiptDto : allReceiptsDtoList) {
            if (!(receiptDto.getGuidTpkg().equals(currentGuidTpkg))) {
                receiptDtoList = new ArrayList<>();
                currentGuidTpkg = receiptDto.getGuidTpkg();
                map.put(currentGuidTpkg, receiptDtoList);
            }
            receiptDtoList.add(receiptDto);
        }
        return map;
    }

    /**
     * Loads file-level receipts for all outgoing files.
     */
    private Map<String, List<ReceiptDto>> getMPSOReceipts() {
        return getMPSOReceipts(null, null);
    }

    /**
     * Loads file-level receipts for the files of one package id.
     */
    private Map<String, List<ReceiptDto>> getMPSOReceipts(Long tpkgOutId) {
        return getMPSOReceipts(tpkgOutId, null);
    }

    /**
     * Selects receipts linked to a single outgoing file through guid_msg = file guid, for receipt
     * types 2, 3 and 7. Results are keyed by that file guid, exposed as guid_msg.
     */
    static final String sqlMpsoReceipts = "select distinct tof.guid as guid_msg, rt1.name as receipt_type, tkvit.file_name, \n"
            + "tkvit.result, tkvit.date_create as date_time_register, tkvit.guid, tpkg_in.dir_name as dir_name_in \n"
            + "    from uncl_core.TPKG_OUT_FILE tof  \n"
            + "     join uncl_core.tpkg_in_file tkvit on tkvit.GUID_MSG = tof.GUID \n"
            + "     join uncl_core.receipt_type rt1 on rt1.id = tkvit.receipt_type_id \n"
            + "     join uncl_core.tpkg_in tpkg_in on tpkg_in.id = tkvit.tpkg_id \n"
            + "     WHERE tkvit.receipt_type_id in (2,3,7) ";

    /**
     * Same branching as getLkReceipts, but the restriction is on the file's package id
     * (tof.tpkg_id), so callers pass the same package ids to both loaders.
     */
    private Map<String, List<ReceiptDto>> getMPSOReceipts(Long tpkgOutId, List<Long> tpkgOutIds) {
        long startAt = System.currentTimeMillis();
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        StringBuilder sbSql = new StringBuilder(sqlMpsoReceipts);
        if(tpkgOutId!=null) {
            sbSql.append(" and tof.tpkg_id=:tpkgOutId \n");
            parameters.addValue("tpkgOutId", tpkgOutId);
        }
        else if(tpkgOutIds!=null && !tpkgOutIds.isEmpty()) {
            sbSql.append(" and tof.tpkg_id in (:tpkgOutIds) \n");
            parameters.addValue("tpkgOutIds", tpkgOutIds);
        }
        else if(tpkgOutIds!=null && tpkgOutIds.isEmpty()) {
            return new HashMap<>();
        }
        // Sorting by guid_msg is required for the consecutive grouping in
        // getMapListsMPSOReceiptDto.
        sbSql.append(" order by guid_msg, date_time_register ");

        log.trace("Выборка квитанций для сводной таблицы формы квитирования: {}", sbSql);
        List<ReceiptDto> allReceiptsDtoList = namedParameterJdbcTemplate.query(sbSql.toString(), parameters, new BeanPropertyRowMapper<>(ReceiptDto.class));
        Map<String, List<ReceiptDto>> map = getMapListsMPSOReceiptDto(allReceiptsDtoList);
        log.debug("selected mpso receips:{} time:{}ms", allReceiptsDtoList.size(), System.currentTimeMillis() - startAt);
        return map;
    }

    /**
     * Same consecutive grouping as getMapListsReceiptDto, keyed by guidMsg instead of guidTpkg.
     */
    private Map<String, List<ReceiptDto>> getMapListsMPSOReceiptDto(List<ReceiptDto> receiptsDtoList) {
        Map<String, List<ReceiptDto>> map = new HashMap<>();
        String currentGuidMsg = "";
        List<ReceiptDto> receiptDtoList = new ArrayList<>();
        for (ReceiptDto receiptDto : receiptsDtoList) {
            if (!(receiptDto.getGuidMsg().equals(currentGuidMsg))) {
                receiptDtoList = new ArrayList<>();
                currentGuidMsg = receiptDto.getGuidMsg();
                map.put(currentGuidMsg, receiptDtoList);
            }
            receiptDtoList.add(receiptDto);
        }
        return map;
    }

    /**
     * Row filtering applies only when access checking is enabled in settings and the current user
     * lacks admin access.
     */
    private boolean isNeedFilterByUserRole() {
        return appSettingsService.isAccessCheckingEnabled() && !deltaSecurityService.hasAdminAIBAccess();
    }

    /**
     * Uses the current settings and user to decide; the overload with a boolean lets the
     * distinct-value methods take the caller's decision instead.
     */
    private void addFilterByUserRole(StringBuilder sbSql, MapSqlParameterSource parameters) {
        addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole());
    }

    // добавляем условие фильтрации в конец запроса, поэтому сначала нужно завершить основное выражение фильтрам "where 1=1"
    private void addFilterByUserRole(StringBuilder sbSql, MapSqlParameterSource parameters, boolean isNeedFilterByUserRole) {
        // The subquery refers to the alias tpout, so it must be appended while tpout is still in
        // scope, that is, before the query is wrapped in the CTE. Both sides of the comparison are
        // lowercased, so the user id match ignores case.
        if (isNeedFilterByUserRole) {
            sbSql.append(" and exists (select toa.id from uncl_core.tpkg_out_access toa, uncl_core.users u \n"
                    + "where tpkg_out_id=tpout.id and usr_id=u.id and lower(u.userid)=:uid) \n"
            );
            parameters.addValue("uid", deltaSecurityService.getCurrentUID().toLowerCase());
        }
    }

    private void addFilterByUserRoleOrSignAccess(StringBuilder sbSql, MapSqlParameterSource parameters) {
        addFilterByUserRoleOrSignAccess(sbSql, parameters, isNeedFilterByUserRole());
    }

    /**
     * Widens the access filter: a package is also visible to users who appear as signers of that
     * package, not only to users in its access list. The :uid parameter is bound once and used in
     * both subqueries.
     */
    private void addFilterByUserRoleOrSignAccess(StringBuilder sbSql, MapSqlParameterSource parameters, boolean isNeedFilterByUserRole) {
        if (isNeedFilterByUserRole) {
            sbSql.append(" and (exists (select toa.id from uncl_core.tpkg_out_access toa, uncl_core.users u where tpkg_out_id=tpout.id and usr_id=u.id and lower(u.userid)=:uid) \n"
                    + "or exists (select tosu.id from uncl_core.tpkg_out_sign_user tosu, uncl_core.tpkg_out_sign tos, uncl_core.users u  where tos.tpkg_out_id=tpout.id and tosu.tpkg_out_sign_id=tos.id and tosu.usr_id=u.id and lower(u.userid)=:uid)) \n"
            );
            parameters.addValue("uid", deltaSecurityService.getCurrentUID().toLowerCase());
        }
    }

    /**
     * Each distinct-value query repeats the consolidated base conditions (non-archived package,
     * rep_type not null), so the filter lists offer only values that can appear in the table. The
     * code uses the same CASE expression as okudNumber in sql.
     */
    @Override
    public List<String> getDistinctCodeEs(boolean isNeedFilterByUserRole) {
        String sql = "select distinct CASE WHEN oes.okud IS NULL THEN oes.form_code ELSE    CASE WHEN oes.form_code IS NULL THEN oes.okud ELSE CONCAT(CONCAT(oes.okud,CONCAT(' (',oes.form_code)),')') END END as codeEs \n"
                + "from uncl_core.tpkg_out_file oes \n"
                + "join uncl_core.tpkg_out tpout on oes.tpkg_id = tpout.id and tpout.archived=0 \n";
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        sbSql.append("where oes.rep_type is not null \n");
        addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);
        // Each value is read from the first column as a string.
        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters,
                (rs, rowNum) -> rs.getString(1));
    }

    @Override
    public List<String> getDistinctOesStateName(boolean isNeedFilterByUserRole) {
        String sql = "select distinct tpoutfs.name as oesStateName from uncl_core.tpkg_out_file oes \n"
                + "join uncl_core.tpkg_out tpout on oes.tpkg_id = tpout.id and tpout.archived=0 \n"
                + "join uncl_core.tpkg_out_file_state tpoutfs on tpoutfs.id = oes.state_id \n";
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        sbSql.append("where oes.rep_type is not null \n");
        addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);
        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters,
                (rs, rowNum) -> rs.getString(1));
    }

    @Override
    public List<String> getDistinctRegNum(boolean isNeedFilterByUserRole) {
        // Uses the same "regn/filn" rule as registrationNumber in sql.
        String sql = "select distinct CASE WHEN oes.FILN IS NULL THEN oes.regn ELSE CONCAT(oes.regn,CONCAT('/', oes.FILN)) END AS regNum \n"
                + "from uncl_core.tpkg_out_file oes \n"
                + "join uncl_core.tpkg_out tpout on oes.tpkg_id = tpout.id and tpout.archived=0 \n";
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        sbSql.append("where oes.rep_type is not null \n");
        addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);
        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters,
                (rs, rowNum) -> rs.getString(1));
    }

    @Override
    public List<String> getDistinctTaskName(boolean isNeedFilterByUserRole) {
        String sql = "select distinct tt.name as taskName from uncl_core.tpkg_out_file oes \n"
                + "join uncl_core.tpkg_out tpout on oes.tpkg_id = tpout.id and tpout.archived=0 \n"
                + "join uncl_core.tpkg_task tt ON tt.id = tpout.task_id \n";
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        sbSql.append("where oes.rep_type is not null \n");
        addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);
        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters,
                (rs, rowNum) -> rs.getString(1));
    }

    /**
     * Dates are returned through getString, so their text form depends on the driver. They are
     * sorted newest first, and the order is appended after the access filter because the filter
     * must stay inside the WHERE clause.
     */
    @Override
    public List<String> getDistinctReportDate(boolean isNeedFilterByUserRole) {
        String sql = "select distinct oes.date_report as reportDate from uncl_core.tpkg_out_file oes \n"
                + "join uncl_core.tpkg_out tpout on oes.tpkg_id = tpout.id and tpout.archived=0 \n";
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        sbSql.append("where oes.rep_type is not null \n");
        addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);
        sbSql.append(" order by reportDate desc ");
        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters,
                (rs, rowNum) -> rs.getString(1));
    }

    @Override
    public List<String> getDistinctTpkgOutStateName(boolean isNeedFilterByUserRole) {
        String sql = "select distinct tos.name as tpStateName from uncl_core.tpkg_out_file oes \n"
                + "join uncl_core.tpkg_out tpout on oes.tpkg_id = tpout.id and tpout.archived=0 \n"
                + "join uncl_core.tpkg_out_state tos on tpout.state_id = tos.id \n";
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        sbSql.append("where oes.rep_type is not null \n");
        addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);
        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters,
                (rs, rowNum) -> rs.getString(1));
    }

    /**
     * Builds the consolidated query, loads the receipt maps, and then runs the query with a mapper
     * that merges receipts into each row. The receipt maps must be complete before the main query
     * runs, because the row mapper reads them.
     */
    @Override
    public List<AcknowledgmentConsolidatedDto> getOess(Long skip, Long take, UiParams uiParams) {
        long startAt = System.currentTimeMillis();
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        addFilterByUserRole(sbSql, parameters);
        log.trace("Acknowledgment getOess after addFilterByUserRole time: {}ms", (System.currentTimeMillis() - startAt));
        // Non-archived packages are filtered inside the CTE, next to the access filter, where
        // tpout is still visible.
        sbSql.append(" and tpout.archived<>1 ");
        // After wrapping, the outer query sees only the aliases of sql as columns, so UI filter,
        // order and paging work on those names.
        sbSql = new StringBuilder("with oes as (" + sbSql + ") select * from oes \n");

        // The trailing "where 1=1" lets the appended UI filter conditions start with "and".
        sbSql.append("where 1=1 ");

        JdbcUtils.addFilter(sbSql, parameters, uiParams);
        JdbcUtils.addOrder(sbSql, uiParams, databaseType);
        JdbcUtils.addFetch(sbSql, parameters, skip, take);
        log.trace("Acknowledgment getOess sql:{}", sbSql);

        Map<String, List<ReceiptDto>> allReceiptsDtoMap;
        Map<String, List<ReceiptDto>> mpsoReceiptsDtoMap;

        // Receipts are narrowed to the current page only when both skip and take are given. The
        // paged SQL is run once just to read tpOutId, so receipts are loaded only for packages on
        // that page. Ids repeat when a package has several files, which is harmless inside IN. An
        // empty page gives an empty id list, and the loaders then return empty maps without
        // querying.
        if (skip != null && take != null) {
            // если есть limit выборка будет на конкретные файлы, тогда нужно отобрать списки файлов
            List<Long> tpkgOutIds = getTpkgOutIds(sbSql, parameters);
            allReceiptsDtoMap = getLkReceipts(null, tpkgOutIds);
            mpsoReceiptsDtoMap = getMPSOReceipts(null, tpkgOutIds);
        } else {
            // Without paging, receipts for every package and file are loaded, since any of them
            // may appear in the result.
            allReceiptsDtoMap = getLkReceipts();
            mpsoReceiptsDtoMap = getMPSOReceipts();
        }
        log.trace("Acknowledgment getOess prepare time: {}ms",  (System.currentTimeMillis() - startAt));

        List<AcknowledgmentConsolidatedDto> oess = namedParameterJdbcTemplate.query(sbSql.toString(), parameters,
                new AcknowledgmentConsolidatedDtoRowMapper(allReceiptsDtoMap, mpsoReceiptsDtoMap));
        log.debug("Acknowledgment getOess rows:{}", oess.size());

        log.debug("Acknowledgment getOess time: {}ms", (System.currentTimeMillis() - startAt));
        return oess;
    }

    /**
     * Runs the given SQL unchanged, including its filter, order and fetch, but keeps only the
     * tpOutId column of each row.
     */
    private List<Long> getTpkgOutIds(StringBuilder sbSql, MapSqlParameterSource parameters) {
        long startAt = System.currentTimeMillis();
        List<Long> ids = namedParameterJdbcTemplate.query(sbSql.toString(), parameters, new AcknowledgmentConsolidatedTpkgOutIdRowMapper());
        log.debug("Acknowledgment getTpkgOutIds:{}", ids);
        log.debug("Acknowledgment getTpkgOutIds time: {}ms", (System.currentTimeMillis() - startAt));
        return ids;
    }

    private static class AcknowledgmentConsolidatedTpkgOutIdRowMapper implements RowMapper<Long> {

        @Override
        public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
            return rs.getLong("tpOutId");
        }
    }

    /**
     * Lists the files of one package. It uses the wider access filter that also admits signers,
     * and it has no archived condition, so archived packages can be returned here.
     */
    @Override
    public List<AcknowledgmentConsolidatedDto> getOessByOneTpkgOut(Long tpkgOutId) {
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        addFilterByUserRoleOrSignAccess(sbSql, parameters);
        sbSql = new StringBuilder("with oes as (" + sbSql + ") select * from oes \n");
        // The package id is applied in the outer query, on the tpOutId alias of sql; receipts are
        // loaded with their own parameter sets for the same id.
        sbSql.append("where tpoutid=:tpkgOutId ");
        parameters.addValue("tpkgOutId", tpkgOutId);
        log.trace("Acknowledgment getOessByOneTpkgOut sql:{}", sbSql);
        log.trace("params:{}", parameters);

        Map<String, List<ReceiptDto>> allReceiptsDtoMap = getLkReceipts(tpkgOutId);
        Map<String, List<ReceiptDto>> mpsoReceiptsDtoMap = getMPSOReceipts(tpkgOutId);

        List<AcknowledgmentConsolidatedDto> oess = namedParameterJdbcTemplate.query(sbSql.toString(), parameters,
                new AcknowledgmentConsolidatedDtoRowMapper(allReceiptsDtoMap, mpsoReceiptsDtoMap));
        log.debug("Acknowledgment getOessByOneTpkgOut rows:{}", oess.size());

        return oess;
    }

    /**
     * Builds the same inner query and filter as getOess but skips order and paging, so the count
     * is the total number of matching rows that the pages split.
     */
    @Override
    public Long getCountOes(UiParams uiParams) {
        long startAt = System.currentTimeMillis();

        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        addFilterByUserRole(sbSql, parameters);
        sbSql.append(" and tpout.archived<>1 ");
        sbSql = new StringBuilder("with oes as (" + sbSql + ") select count(*) from oes \n");

        sbSql.append("where 1=1 ");

        JdbcUtils.addFilter(sbSql, parameters, uiParams);
        log.trace("Acknowledgment getCountOes sql:{}", sbSql);

        log.trace("prepare getCountOes time: {}ms", (System.currentTimeMillis() - startAt));
        Long rows = namedParameterJdbcTemplate.queryForObject(sbSql.toString(), parameters, Long.class);
        log.debug("getCountOes: {}", rows);
        log.trace("getCountOes time: {}ms", (System.currentTimeMillis() - startAt));
        return rows;
    }

    /**
     * Returns every matching row of sqlFull with UI filter and order applied but no paging.
     */
    @Override
    public List<AcknowledgmentFullDto> getAcknFull(UiParams uiParams) {
        StringBuilder sbSql = new StringBuilder(sqlFull);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        // sqlFull has no WHERE, so one is added here before the access condition, which starts
        // with "and". The access condition must be appended before wrapping, while tpout is in
        // scope.
        sbSql.append("where 1=1 ");
        addFilterByUserRole(sbSql, parameters);
        sbSql = new StringBuilder("with ackn as (" + sbSql + ") select * from ackn \n");
        sbSql.append("where 1=1 ");

        JdbcUtils.addFilter(sbSql, parameters, uiParams);
        JdbcUtils.addOrder(sbSql, uiParams, databaseType);
        log.trace("Acknowledgment getAcknFull sql:{}", sbSql);

        List<AcknowledgmentFullDto> acknFull = namedParameterJdbcTemplate.query(sbSql.toString(), parameters, new AcknowledgmentFullDtoRowMapper());
        log.debug("Acknowledgment getAcknFull rows:{}", acknFull.size());
        return acknFull;
    }
}
