/*
 * Builds and runs the SQL behind the incoming-package screen: paged package rows, their counts and
 * the distinct values offered in filter lists. Each list and count copies the shared sql field
 * into a StringBuilder. It appends an access clause and filters, collects named parameters in a
 * MapSqlParameterSource, and runs the text through NamedParameterJdbcTemplate. findByParams and
 * findByParamsCount restrict access by an explicit user id. The UiParams methods match the current
 * UID and ask AppSettingsService and DeltaSecurityService whether to restrict at all. The distinct
 * lookups take that decision from their caller.
 */
package ru.ixravik.uc.uccontainer.repo.tpkg;

import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInReceiveMethod;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInState;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInType;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTask;
import ru.ixravik.uc.uccontainer.model.dto.TpkgInDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.repo.jdbc.JdbcUtils;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;

@Repository
public class TpkgInUiRepoImpl implements TpkgInUiRepo {
    private static final Logger log = LoggerFactory.getLogger(TpkgInUiRepoImpl.class);

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final AppSettingsService appSettingsService;
    private final DeltaSecurityService deltaSecurityService;

    /**
     * This base select is shared by findByParams, findByParamsCount, getTpkgInDtoList and
     * getCountTpkgInDto. It ends in "where 1 = 1" so that every filter can be appended as
     * " and ...". The file join keeps only files that have a receipt type, form code and report
     * date. A package with several such files therefore yields one row per file. The access
     * filters refer to the inf and tpout aliases defined here.
     */
    String sql = "select p.id, " +
            "p.file_name as name, " +
            "p.guid, " +
            "p.date_receive as dateReceive, " +
            "p.msg_subject as msgSubject, " +
            "s.id as state_id, " +
            "s.code as state_code, " +
            " s.name as transportPackageInStatus, " +
            "t.id as type_id, " +
            "t.code as type_code, " +
            " t.name as transportPackageInPackageType, " +
            "m.id as receiveMethod_id, " +
            "m.code as receiveMethod_code, " +
            " m.name as transportPackageInReceiveMethod, " +
            "task.id as task_id, " +
            "task.code as task_code, " +
            " task.name as transportPackageInTask, " +
            "tpout.plugin_id, " +
            "tpout.plugin_ver as pluginVer, " +
            "pl.plugin_name_rus as pluginNameRus, " +
            "inf.code_form as codeForm, " +
            "inf.date_report as reportDate, " +
            "p.archived " +
            "from uncl_core.tpkg_in p " +
            "left join uncl_core.tpkg_in_state s on p.state_id = s.id " +
            "left join uncl_core.tpkg_in_type t on p.type_id = t.id " +
            "left join uncl_core.receive_method m on p.receive_method_id = m.id " +
            "left join uncl_core.tpkg_task task on p.task_id = task.id " +
            "left join uncl_core.tpkg_in_file inf on inf.tpkg_id =p.id AND inf.RECEIPT_TYPE_ID IS NOT null and inf.code_form is not null and inf.date_report is not null " +
            "left join uncl_core.tpkg_out tpout on tpout.guid_tpkg = inf.guid_tpkg " +
            "left join uncl_core.plugin pl on tpout.plugin_id = pl.plugin_id " +
            "where 1 = 1 ";

    @Autowired
    public TpkgInUiRepoImpl(NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                            AppSettingsService appSettingsService,
                            DeltaSecurityService deltaSecurityService) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.appSettingsService = appSettingsService;
        this.deltaSecurityService = deltaSecurityService;
    }


    @Override
    public Integer findByParamsCount(Long tpkgAccessUserId, String name, LocalDateTime[] dateReceive,
                                     Integer[] tasks, Integer[] receiveMethods, Integer[] types, Integer[] states) {
        // Counts the rows of findByParams: the same base select (one row per qualifying file), the
        // same access filter and the same filters.
        StringBuilder sbSql = new StringBuilder(sql);

        // Parameters are collected in one source as clauses are appended. Each placeholder name
        // (userId, name, dateReceiveFrom, dateReceiveTo, tasks, receiveMethods, types, states) is
        // added at most once.
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        // A row passes when tpkg_out_access links this user id to the row's outgoing package, or
        // when no outgoing package shares the file's guid_tpkg. For a package without a qualifying
        // file, inf.guid_tpkg is NULL and the inner equality is never true. So not exists holds
        // and the package is shown. The inner query declares its own tpout alias, which inside the
        // subquery names its own table, not the outer join.
        if (tpkgAccessUserId != null) {
            sbSql.append(" and (exists (select toa.id from uncl_core.tpkg_out_access toa where tpkg_out_id=tpout.id" +
                    " and usr_id=:userId)" +
                    "or not(exists (select tpout.id from uncl_core.tpkg_out tpout where tpout.guid_tpkg = inf.guid_tpkg))) \n");
            parameters.addValue("userId", tpkgAccessUserId, Types.BIGINT);
        }

        addFilters(name, dateReceive, tasks, receiveMethods, types, states, sbSql, parameters);

        // The wrapped text still contains every placeholder, so the same parameters bind
        // unchanged. No order or paging is added, so the count covers all pages.
        sbSql = new StringBuilder("with tpin as (" + sbSql + ") select count(*) from tpin");

        log.info(sbSql.toString());

        return namedParameterJdbcTemplate.queryForObject(sbSql.toString(), parameters, Integer.class);
    }

    /**
     * Filter
     *
     * @param name
     * @param dateReceive
     * @param tasks
     * @param receiveMethods
     * @param types
     * @param states
     * @param sbSql
     * @param parameters
     */
    private void addFilters(String name, LocalDateTime[] dateReceive, Integer[] tasks,
                            Integer[] receiveMethods, Integer[] types, Integer[] states,
                            StringBuilder sbSql, MapSqlParameterSource parameters) {
        // hasText rejects null, empty and whitespace-only names, so these add no filter. The value
        // is wrapped in % and both sides are lowered. For example, "Rep" binds "%Rep%" and matches
        // a file named "monthly_report.xml".
        if (StringUtils.hasText(name)) {
            sbSql.append(" and lower(p.file_name) like lower(:name) ");
            parameters.addValue("name", "%" + name + "%", Types.VARCHAR);
        }

        // The array is positional: element 0 is an inclusive lower bound and element 1 an
        // inclusive upper bound, and any further elements are ignored. A one-element array sets
        // only the lower bound, and an empty array adds nothing. A null element is still bound,
        // and a comparison with NULL is never true, so no rows match.
        if (dateReceive != null) {

            if (dateReceive.length > 0) {
                sbSql.append(" and p.date_receive >= :dateReceiveFrom ");
                parameters.addValue("dateReceiveFrom", dateReceive[0], Types.TIMESTAMP);
            }

            if (dateReceive.length > 1) {
                sbSql.append(" and p.date_receive <= :dateReceiveTo ");
                parameters.addValue("dateReceiveTo", dateReceive[1], Types.TIMESTAMP);
            }
        }

        // ArrayUtils.isEmpty treats null and zero length alike, so either means no restriction. A
        // non-empty array is passed as a List, which NamedParameterJdbcTemplate expands into one
        // placeholder per element. For example, {2, 5} becomes "in (?, ?)". The three blocks below
        // work the same way.
        if (!ArrayUtils.isEmpty(tasks)) {
            sbSql.append(" and task.id in (:tasks)");
            parameters.addValue("tasks", Arrays.asList(tasks));
        }

        if (!ArrayUtils.isEmpty(receiveMethods)) {
            sbSql.append(" and m.id in (:receiveMethods)");
            parameters.addValue("receiveMethods", Arrays.asList(receiveMethods));
        }

        if (!ArrayUtils.isEmpty(types)) {
            sbSql.append(" and t.id in (:types)");
            parameters.addValue("types", Arrays.asList(types));
        }

        // A package whose state row is missing has a NULL s.id, so it drops out as soon as any
        // state is selected.
        if (!ArrayUtils.isEmpty(states)) {
            sbSql.append(" and s.id in (:states)");
            parameters.addValue("states", Arrays.asList(states));
        }
    }

    /**
     * @param tpkgAccessUserId
     * @param name
     * @param dateReceive
     * @param tasks
     * @param receiveMethods
     * @param types
     * @param states
     * @param pageIndex
     * @param pageSize
     * @return запрос для вкладки "Пакеты на вход"
     */
    @Override
    public List<TpkgInDto> findByParams(Long tpkgAccessUserId,
                                        String name, LocalDateTime[] dateReceive,
                                        Integer[] tasks, Integer[] receiveMethods,
                                        Integer[] types, Integer[] states,
                                        Integer pageIndex, Integer pageSize) {

        // Copying the field into a new builder leaves sql unchanged, so each call starts from the
        // bare base select.
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        // This clause must stay identical to the one in findByParamsCount, or the count no longer
        // matches the rows.
        if (tpkgAccessUserId != null) {
            sbSql.append(" and (exists (select toa.id from uncl_core.tpkg_out_access toa where tpkg_out_id=tpout.id" +
                    " and usr_id=:userId)" +
                    "or not(exists (select tpout.id from uncl_core.tpkg_out tpout where tpout.guid_tpkg = inf.guid_tpkg))) \n");
            parameters.addValue("userId", tpkgAccessUserId, Types.BIGINT);
        }

        addFilters(name, dateReceive, tasks, receiveMethods, types, states, sbSql, parameters);

        // Newest packages come first. The order is appended before buildSqlPortion because limit
        // and offset must follow order by. Unlike getTpkgInDtoList, nothing here excludes archived
        // packages.
        sbSql.append("order by date_receive desc ");
        buildSqlPortion(sbSql, pageIndex, pageSize);
        log.trace(sbSql.toString());

        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, getTpkgInDtoRowMapper());
    }

    /**
     * Shared by findByParams and getTpkgInDtoList. It reads columns by the aliases in the sql
     * field, so renaming an alias there needs the same change here. Because getInt returns 0 for
     * SQL NULL, a missing state, type, receive method or task still yields a nested object with id
     * 0 and a null code and name. Plugin name and version stay null when no outgoing package
     * joins.
     */
    private static RowMapper<TpkgInDto> getTpkgInDtoRowMapper() {
        return (rs, rowNum) -> {
            TpkgInDto tpkgInDto = new TpkgInDto();
            tpkgInDto.setId(rs.getInt("id"));
            tpkgInDto.setName(rs.getString("name"));
            tpkgInDto.setGuid(rs.getString("guid"));
            tpkgInDto.setDateReceive(rs.getTimestamp("dateReceive").toLocalDateTime());
            tpkgInDto.setMsgSubject(rs.getString("msgSubject"));
            tpkgInDto.setCodeForm(rs.getString("codeForm"));
            // reportDate comes only from a qualifying file and is NULL when none joined, hence the
            // check before toLocalDate.
            tpkgInDto.setReportDate(rs.getDate("reportDate") == null ? null : rs.getDate("reportDate").toLocalDate());

            TpkgInState state = new TpkgInState();
            state.setId(rs.getInt("state_id"));
            state.setCode(rs.getString("state_code"));
            state.setName(rs.getString("transportPackageInStatus"));
            tpkgInDto.setTransportPackageInStatus(state);

            TpkgInType type = new TpkgInType();
            type.setId(rs.getInt("type_id"));
            type.setCode(rs.getString("type_code"));
            type.setName(rs.getString("transportPackageInPackageType"));
            tpkgInDto.setTransportPackageInPackageType(type);

            TpkgInReceiveMethod receiveMethod = new TpkgInReceiveMethod();
            receiveMethod.setId(rs.getInt("receiveMethod_id"));
            receiveMethod.setCode(rs.getString("receiveMethod_code"));
            receiveMethod.setName(rs.getString("transportPackageInReceiveMethod"));
            tpkgInDto.setTransportPackageInReceiveMethod(receiveMethod);

            tpkgInDto.setPluginNameRus(rs.getString("pluginNameRus"));
            tpkgInDto.setPluginVer(rs.getString("pluginVer"));

            TpkgTask transportPackageInTask = new TpkgTask();
            transportPackageInTask.setId(rs.getInt("task_id"));
            transportPackageInTask.setCode(rs.getString("task_code"));
            transportPackageInTask.setName(rs.getString("transportPackageInTask"));
            tpkgInDto.setTransportPackageInTask(transportPackageInTask);

            return tpkgInDto;
        };
    }

    /**
     * Appends the paging clause
     *
     * @param sql
     * @param pageIndex
     * @param pageSize
     */
    private void buildSqlPortion(StringBuilder sql, Integer pageIndex, Integer pageSize) {

        /* pagination */

        if (pageIndex != null) {
            // pageIndex counts from 1. For example, pageIndex 2 and pageSize 50 append " limit 50
            // offset 50".
            sql.append(" limit ").append(pageSize).
                    append(" offset ").append((pageIndex - 1) * pageSize);
        }
    }

    /**
     * Whether results must be limited to packages the current user has access to
     *
     * @return
     */
    private boolean isNeedFilterByUserRole() {

        // Returns true only when access checking is enabled and the user lacks admin access. In
        // both other cases every package is visible.
        return appSettingsService.isAccessCheckingEnabled() && !deltaSecurityService.hasAdminAIBAccess();

    }

    /**
     * Used by the UiParams methods, which ask the services on every call. The distinct lookups
     * call the three-argument form with their caller's flag instead.
     */
    private void addFilterByUserRole(StringBuilder sbSql, MapSqlParameterSource parameters) {
        addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole());
    }


    private void addFilterByUserRole(StringBuilder sbSql, MapSqlParameterSource parameters, boolean isNeedFilterByUserRole) {

        if (isNeedFilterByUserRole) {

            // Unlike the id-based clause, this one finds the user through uncl_core.users by
            // login. The UID is lowered in Java and the column in SQL, so "ABC01" matches a stored
            // "abc01". The or-branch still shows packages whose files have no outgoing package.
            sbSql.append(" and (exists (select toa.id from uncl_core.tpkg_out_access toa, uncl_core.users u" +
                    " where tpkg_out_id=tpout.id and usr_id=u.id and lower(u.userid)=:uid) \n" +
                    "or not(exists (select tpout.id from uncl_core.tpkg_out tpout where tpout.guid_tpkg = inf.guid_tpkg))) \n");
            parameters.addValue("uid", deltaSecurityService.getCurrentUID().toLowerCase());
        }
    }

    @Override
    public List<String> getDistinctStateName(boolean isNeedFilterByUserRole) {
        // The joins to files and tpout exist so that the access clause can refer to the inf and
        // tpout aliases. This file join checks only RECEIPT_TYPE_ID, not the code_form and
        // date_report conditions of the base select. Only non-archived packages count. DISTINCT
        // returns NULL once if some package has no state.
        String sql = "select distinct s.name from uncl_core.tpkg_in tpin \n" +
                "left join uncl_core.tpkg_in_state s on tpin.state_id = s.id  \n" +
                "left join uncl_core.tpkg_in_file inf on inf.tpkg_id = tpin.id AND inf.RECEIPT_TYPE_ID IS NOT null \n" +
                "left join uncl_core.tpkg_out tpout on tpout.guid_tpkg = inf.guid_tpkg \n" +
                "where tpin.archived=0 ";

        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

        // Reads the first column by position, so the column alias does not matter.
        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));

    }

    @Override
    public List<String> getDistinctCodeEs(boolean isNeedFilterByUserRole) {

        // The inner join keeps only packages with at least one file that has a receipt type.
        // Without the base select's not-null condition, a NULL code_form can also appear.
        String sql = "select distinct inf.code_form from uncl_core.tpkg_in tpin \n" +
                " join uncl_core.tpkg_in_file inf on inf.tpkg_id = tpin.id AND inf.RECEIPT_TYPE_ID IS NOT null \n" +
                "left join uncl_core.tpkg_out tpout on tpout.guid_tpkg = inf.guid_tpkg \n" +
                "where tpin.archived=0 ";

        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));

    }


    @Override
    public List<String> getDistinctReceiveMethodName(boolean isNeedFilterByUserRole) {
        // Same shape as getDistinctStateName, with the receive-method join in place of the state
        // join.
        String sql = "select distinct m.name as receiveMethod_name from uncl_core.tpkg_in tpin \n" +
                "left join uncl_core.receive_method m on tpin.receive_method_id = m.id \n" +
                "left join uncl_core.tpkg_in_file inf on inf.tpkg_id = tpin.id AND inf.RECEIPT_TYPE_ID IS NOT null \n" +
                "left join uncl_core.tpkg_out tpout on tpout.guid_tpkg = inf.guid_tpkg \n" +
                "where tpin.archived=0 ";

        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));

    }

    @Override
    public List<String> getDistinctTypeName(boolean isNeedFilterByUserRole) {

        // Same shape again, joining package types.
        String sql = "select distinct t.name as type_name from uncl_core.tpkg_in tpin \n" +
                "left join uncl_core.tpkg_in_type t on tpin.type_id = t.id \n" +
                "left join uncl_core.tpkg_in_file inf on inf.tpkg_id = tpin.id AND inf.RECEIPT_TYPE_ID IS NOT null \n" +
                "left join uncl_core.tpkg_out tpout on tpout.guid_tpkg = inf.guid_tpkg \n" +
                "where tpin.archived=0 ";

        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));

    }

    @Override
    public List<String> getDistinctPluginNameRus(boolean isNeedFilterByUserRole) {

        // The inner join to plugin after the left joins drops packages that reach no outgoing
        // package or no plugin. So the list holds only plugin names that some package actually
        // leads to.
        String sql = "select distinct pl.plugin_name_rus from uncl_core.tpkg_in tpin \n" +
                "left join uncl_core.tpkg_in_file inf on inf.tpkg_id = tpin.id AND inf.RECEIPT_TYPE_ID IS NOT null \n" +
                "left join uncl_core.tpkg_out tpout on tpout.guid_tpkg = inf.guid_tpkg \n" +
                " join uncl_core.plugin pl on tpout.plugin_id = pl.plugin_id \n" +
                "where tpin.archived=0 ";

        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));

    }

    @Override
    public List<TpkgInDto> getTpkgInDtoList(Long skip, Long take, UiParams uiParams) {
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        // The access clause must go inside the CTE because it refers to inf and tpout. The outer
        // query sees only the select's output columns.
        addFilterByUserRole(sbSql, parameters);

        // Wrapping the select as tpin lets the later clauses refer to output aliases such as
        // dateReceive as plain columns. The outer archived=0 condition hides archived packages.
        sbSql = new StringBuilder("with tpin as (" + sbSql + ") select * from tpin \n");
        sbSql.append("where tpin.archived=0 ");

        // JdbcUtils appends filter, order and fetch clauses in that sequence. The same parameters
        // object is passed each time, so values added here bind alongside uid.
        JdbcUtils.addFilter(sbSql, parameters, uiParams);

        JdbcUtils.addOrder(sbSql, uiParams);

        JdbcUtils.addFetch(sbSql, parameters, skip, take);

        log.trace("getTpkgInDtoList sql:{}", sbSql);

        List<TpkgInDto> list = namedParameterJdbcTemplate.query(
                sbSql.toString(),
                parameters,
                getTpkgInDtoRowMapper());

        log.debug("getTpkgInDtoList rows:{}", list.size());

        return list;
    }

    @Override
    public Number getCountTpkgInDto(UiParams uiParams) {

        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        addFilterByUserRole(sbSql, parameters);

        // Applies the same access clause, archived condition and UiParams filter as
        // getTpkgInDtoList, but without order or fetch. The count therefore totals every page of
        // that list.
        sbSql = new StringBuilder("with tpin as (" + sbSql + ") select count(*) from tpin \n");
        sbSql.append("where tpin.archived=0 ");

        JdbcUtils.addFilter(sbSql, parameters, uiParams);

        log.trace("getCountTpkgInDto sql:{}", sbSql);

        // Queried as Long and returned through the interface's Number type.
        Long rows = namedParameterJdbcTemplate.queryForObject(
                sbSql.toString(),
                parameters,
                Long.class);

        log.debug("getCountTpkgInDto: {}", rows);
        return rows;
    }
}
