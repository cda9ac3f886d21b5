/*
 * JDBC implementation of TpkgOutRepo over the uncl_core.tpkg_out table. Reads use
 * NamedParameterJdbcTemplate, and BeanPropertyRowMapper maps snake_case columns onto TpkgOut or
 * DTO properties. Inserts go through a SimpleJdbcInsert that returns the generated id. Deletes
 * remove sign and file rows before the packages. Lookups by guid_tpkg differ in how they report
 * absence and duplicates: some return null, some an Optional, and one throws
 * DuplicateKeyException. The paged registry search is delegated to TpkgOutUiRepo.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javassist.NotFoundException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.exception.TpkgOutInsertException;
import ru.ixravik.uc.uccontainer.model.db.DispatchMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.dto.TpkgOutDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutApiDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutFileApiDto;
import ru.ixravik.uc.uccontainer.repo.tpkg.TpkgOutUiRepo;
import ru.ixravik.uc.uccontainer.utils.Schema;

@Repository
public class TpkgOutRepoJdbc implements TpkgOutRepo {

    private static final Logger log = LoggerFactory.getLogger(TpkgOutRepoJdbc.class);

    /**
     * Bound once in the constructor to uncl_core.tpkg_out. Callers pass column names as map keys,
     * and the id column is left for the database to generate.
     */
    private final SimpleJdbcInsert simpleJdbcInsert;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Used only by the two registry-search delegations near the end of the class.
     */
    private final TpkgOutUiRepo tpkgOutUiRepo;

    @Autowired
    public TpkgOutRepoJdbc(DataSource dataSource, NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                           @Lazy TpkgOutUiRepo tpkgOutUiRepo) {
        // usingGeneratedKeyColumns("id") is what lets insert read back the database-assigned key
        // through executeAndReturnKey.
        this.simpleJdbcInsert = new SimpleJdbcInsert(dataSource)
                .withSchemaName(Schema.UNCL_CORE.toString())
                .withTableName("tpkg_out")
                .usingGeneratedKeyColumns("id");
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.tpkgOutUiRepo = tpkgOutUiRepo;
    }

    @Override
    public List<TpkgOut> findAll() {
        String sql = "SELECT * FROM uncl_core.tpkg_out";
        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(TpkgOut.class));
    }

    @Override
    public List<TpkgOutApiDto> findByParams(String plugin,
                                          LocalDateTime dateCreateFrom,
                                          LocalDateTime dateCreateTo) {
        // Appending " where 1=1" lets every optional filter start with " and". With plugin "P" and
        // no dates, the SQL ends "where 1=1 and plugin_id=:pliginId", and with nothing given it
        // returns all rows.
        String sql = "SELECT * FROM uncl_core.tpkg_out";
        StringBuilder sbSql = new StringBuilder(sql);
        sbSql.append(" where 1=1");
        MapSqlParameterSource  parameters = new MapSqlParameterSource();
        if (plugin!=null){
            sbSql.append(" and plugin_id=:pliginId");
            parameters.addValue("pliginId",plugin);
        }
        // The date range is applied only when both bounds are present; a single bound is ignored.
        // between includes both ends.
        if (dateCreateFrom!=null && dateCreateTo!=null){
            sbSql.append(" and date_create between :dateCreateFrom and :dateCreateTo");
            parameters.addValue("dateCreateFrom", dateCreateFrom);
            parameters.addValue("dateCreateTo", dateCreateTo);
        }
        // Unlike getById, the returned DTOs have no file list filled in.
        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, BeanPropertyRowMapper.newInstance(TpkgOutApiDto.class));
    }

    /**
     * This Integer overload signals a missing row with null, while the Long overload below returns
     * an empty Optional.
     */
    @Override
    public TpkgOut findById(Integer id) {
        try {
            String sql = "SELECT * FROM uncl_core.tpkg_out WHERE id = :id";
            SqlParameterSource namedParameters = new MapSqlParameterSource()
                    .addValue("id", id);
            return namedParameterJdbcTemplate.queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOut.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public Optional<TpkgOut> findById(Long id) {
        try {
            String sql = "SELECT * FROM uncl_core.tpkg_out WHERE id = :id";
            SqlParameterSource namedParameters = new MapSqlParameterSource()
                    .addValue("id", id);
            return Optional.ofNullable(namedParameterJdbcTemplate.queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOut.class)));
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<TpkgOutApiDto> getById(Long id) {
        try {
            String sql = "SELECT * FROM uncl_core.tpkg_out WHERE id = :id";
            SqlParameterSource namedParameters = new MapSqlParameterSource()
                    .addValue("id", id);
            TpkgOutApiDto tpkgOutApiDto =  namedParameterJdbcTemplate.queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOutApiDto.class));
            // The files query reuses namedParameters because it also names its parameter :id, so
            // both queries use the same package id.
            sql = "select * from uncl_core.tpkg_out_file where tpkg_id = :id";
            // An absent package has already been turned into an exception by queryForObject and
            // caught below. The file query therefore runs only for an existing package.
            if (tpkgOutApiDto==null) return Optional.empty();
            tpkgOutApiDto.setTpkgOutFileApiDtoList(namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOutFileApiDto.class)));
            return Optional.of(tpkgOutApiDto);
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    @Override
    public List<TpkgOut> findByIds(Collection<Integer> ids) {
        // NamedParameterJdbcTemplate expands the collection into one placeholder per element, for
        // example ids [3, 7] becomes "in (?, ?)".
        String sql = "select * from uncl_core.tpkg_out where id in (:ids)";
        return namedParameterJdbcTemplate.query(sql, Collections.singletonMap("ids", ids), BeanPropertyRowMapper.newInstance(TpkgOut.class));
    }

    @Override
    public List<TpkgOut> findByGuidPkg(String guidPkg) {
        String sql = "SELECT * FROM uncl_core.tpkg_out WHERE guid_pkg = :guidPkg";
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("guidPkg", guidPkg);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOut.class));
    }

    @Override
    public List<TpkgOut> findListByGuidTpkg(String guidTpkg) {
        String sql = "SELECT * FROM uncl_core.tpkg_out WHERE guid_tpkg = :guidTpkg";
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("guidTpkg", guidTpkg);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOut.class));
    }

    /**
     * Zero rows give null. More than one row with this guid makes queryForObject throw
     * IncorrectResultSizeDataAccessException, which is not caught here and also reaches insert
     * through checkTpkgOut.
     */
    @Override
    public TpkgOut findByGuidTpkg(String guidTpkg) {
        try {
        /*TODO не Optional? может быть несколько упаковок с одинаковым GUID или с пустым GUID*/
        String sql = "SELECT * FROM uncl_core.tpkg_out WHERE guid_tpkg = :guidTpkg";
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("guidTpkg", guidTpkg);
        return namedParameterJdbcTemplate.queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOut.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Loads every row with the guid and decides by count: none gives empty, exactly one gives that
     * package, and two or more throw DuplicateKeyException naming the guid.
     */
    @Override
    public Optional<TpkgOut> findOptionalByGuidTpkg(String guidTpkg) throws DuplicateKeyException {
        List<TpkgOut> tpkgOutList = findListByGuidTpkg(guidTpkg);
        if (tpkgOutList!=null && !tpkgOutList.isEmpty()) {
            if (tpkgOutList.size()==1) return Optional.of(tpkgOutList.get(0));
            else throw new DuplicateKeyException("Дублирование исходящих упаковок по guid:" + guidTpkg);
        } else return Optional.empty();
    }

    @Override
    public List<TpkgOut> findByGuid(String guid) {
        try {
            // Returns packages that contain a file with this guid, ascending by id. Because the
            // match is an IN subquery, a package with several such files still appears once.
            String sql = "SELECT * FROM uncl_core.tpkg_out WHERE id IN (SELECT tpkg_id FROM uncl_core.TPKG_OUT_FILE WHERE GUID=:guid) order by id";
            SqlParameterSource namedParameters = new MapSqlParameterSource()
                    .addValue("guid", guid);
            return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOut.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public List<String> getGuidsTpkgOutByDispatchMethod(int dispatchMethodId) {
        try {
             String sql = "SELECT guid_tpkg FROM uncl_core.tpkg_out p where p.dispatch_method_id=:dispatchMethodId";
            SqlParameterSource parameters =
                    new MapSqlParameterSource().addValue("dispatchMethodId", dispatchMethodId);
            return namedParameterJdbcTemplate.queryForList(sql, parameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public List<String> getGuidsTpkgOutByDispatchMethodAfter(int dispatchMethodId, LocalDateTime minSentDateTime) {
        try {
            // Strict greater-than on date_send: packages sent exactly at minSentDateTime, or not
            // sent (null date_send), are not returned.
            String sql = "SELECT guid_tpkg FROM uncl_core.tpkg_out p where p.dispatch_method_id=:dispatchMethodId and p.date_send>:minSentDateTime";
            SqlParameterSource parameters =
                    new MapSqlParameterSource()
                            .addValue("dispatchMethodId", dispatchMethodId)
                            .addValue("minSentDateTime", minSentDateTime);
            return namedParameterJdbcTemplate.queryForList(sql, parameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public List<String> getGuidsTpkgOutByTypeAndDispatchMethod(int typeId, int dispatchMethodId) {
        try {
            // Filters on both type and dispatch method, with no date bound. The After variant
            // below adds the same strict date_send cut-off.
            String sql = "SELECT guid_tpkg FROM uncl_core.tpkg_out p where p.type_Id=:typeId and dispatch_method_id=:dispatchMethodId";
            SqlParameterSource parameters =
                    new MapSqlParameterSource().addValue("typeId", typeId).addValue("dispatchMethodId", dispatchMethodId);
            return namedParameterJdbcTemplate.queryForList(sql, parameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public List<String> getGuidsTpkgOutByTypeAndDispatchMethodAfter(int typeId, int dispatchMethodId, LocalDateTime minSentDateTime) {
        try {
            String sql = "SELECT guid_tpkg FROM uncl_core.tpkg_out p where p.type_Id=:typeId and dispatch_method_id=:dispatchMethodId and p.date_send>:minSentDateTime";
            SqlParameterSource parameters =
                    new MapSqlParameterSource()
                            .addValue("typeId", typeId)
                            .addValue("dispatchMethodId", dispatchMethodId)
                            .addValue("minSentDateTime", minSentDateTime);
            return namedParameterJdbcTemplate.queryForList(sql, parameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public List<String> getGuidsByStateIdAfter(Integer stateId, LocalDateTime minDateTime) {
        try {
            // This filter uses date_create, not date_send, and is strict: a package created
            // exactly at minDateTime is left out.
            String sql = "SELECT guid_tpkg FROM uncl_core.tpkg_out WHERE state_id=:stateId and date_create>:minDateTime";
            SqlParameterSource parameters = new MapSqlParameterSource()
                    .addValue("stateId", stateId)
                    .addValue("minDateTime", minDateTime);
            return namedParameterJdbcTemplate.queryForList(sql, parameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public List<TpkgOut> findByFileNameIgnoreCase(String fileName) {
        try {
            // Applying upper to both sides makes the match case-insensitive, so "Report.XML" finds
            // "report.xml". It is still an exact match, not a prefix match.
            String sql = "SELECT * FROM uncl_core.tpkg_out WHERE upper(file_name) = upper(:fileName)";
            SqlParameterSource namedParameters = new MapSqlParameterSource()
                    .addValue("fileName", fileName);
            return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOut.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Validates first, then builds a column-name map for SimpleJdbcInsert. The id is not put in
     * the map, because the database generates it. reg_num is not written either; it is set later
     * by update or setTpkgOutRegNumByGUIDTpkg.
     */
    @Override
    public Integer insert(TpkgOut tpkgOut) throws TpkgOutInsertException {
        // Throws before any SQL runs when the package is null or its guid_tpkg is already stored.
        checkTpkgOut(tpkgOut);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("dispatch_method_id", tpkgOut.getDispatchMethodId());
        parameters.put("type_id", tpkgOut.getTypeId());
        parameters.put("opt_id", tpkgOut.getOptId());
        parameters.put("src_id", tpkgOut.getSrcId());
        parameters.put("state_id", tpkgOut.getStateId());
        parameters.put("task_id", tpkgOut.getTaskId());
        parameters.put("plugin_id", tpkgOut.getPluginId());
        // A null or empty plugin version is stored as a single space " " rather than null or "".
        // guid_pkg below gets the same treatment.
        if (tpkgOut.getPluginVer()!=null && !tpkgOut.getPluginVer().isEmpty()) parameters.put("plugin_ver", tpkgOut.getPluginVer());
        else parameters.put("plugin_ver", " ");
        parameters.put("dir_name", tpkgOut.getDirName());
        parameters.put("file_name", tpkgOut.getFileName());
        parameters.put("guid_tpkg", tpkgOut.getGuidTpkg());
        if (tpkgOut.getGuidPkg()!=null && !tpkgOut.getGuidPkg().isEmpty()) parameters.put("guid_pkg", tpkgOut.getGuidPkg());
        else parameters.put("guid_pkg", " ");
        parameters.put("date_create", tpkgOut.getDateCreate());
        parameters.put("date_send", tpkgOut.getDateSend());
        parameters.put("msg_subject", tpkgOut.getMsgSubject());
        parameters.put("part_num", tpkgOut.getPartNum());
        parameters.put("part_cnt", tpkgOut.getPartCnt());
        parameters.put("pc_route", tpkgOut.getPcRoute());
        parameters.put("pc_route_auto", tpkgOut.getPcRouteAuto());
        parameters.put("sign_option_id", tpkgOut.getSignOptionId());
        parameters.put("ui_shell", tpkgOut.getUiShell());
        // A null archived flag is stored as 0.
        parameters.put("archived", tpkgOut.getArchived()==null?0:tpkgOut.getArchived());
        parameters.put("date_arch", tpkgOut.getDateArch());
        parameters.put("usr_arch", tpkgOut.getUsrArch());
        parameters.put("fio_sender", tpkgOut.getFioSender());
        // The key comes back as a Number whose concrete type depends on the driver. intValue
        // narrows it to the Integer id returned to the caller.
        Number id = simpleJdbcInsert.executeAndReturnKey(parameters);
        return id.intValue();
    }

    private void checkTpkgOut(TpkgOut tpkgOut) throws TpkgOutInsertException {
        if (tpkgOut==null) throw new TpkgOutInsertException("Не задана исходящая упаковка.");
        // Reuses findByGuidTpkg, so an absent guid gives null and passes the check. If the table
        // already holds two rows with this guid, that lookup throws its own data access exception
        // instead of TpkgOutInsertException.
        TpkgOut tpkgOutDubl = findByGuidTpkg(tpkgOut.getGuidTpkg());
        if (tpkgOutDubl!=null) throw new TpkgOutInsertException("Дублирование исходящей упаковки по GUID.");
    }

    /**
     * Overwrites every column, including reg_num, from the bean's properties, which
     * BeanPropertySqlParameterSource resolves by parameter name. It returns the number of updated
     * rows, which is 0 when no row has that id.
     */
    @Override
    public int update(TpkgOut tpkgOut) {
        String sqlUpdate = "update uncl_core.tpkg_out set dispatch_method_id=:dispatchMethodId," +
                " type_id=:typeId, opt_id=:optId, src_id=:srcId, state_id=:stateId, task_id=:taskId," +
                " plugin_id=:pluginId, plugin_ver=:pluginVer, dir_name=:dirName, file_name=:fileName," +
                " guid_tpkg=:guidTpkg, guid_pkg=:guidPkg, date_create=:dateCreate, date_send=:dateSend," +
                " msg_subject=:msgSubject, part_num=:partNum, part_cnt=:partCnt, pc_route=:pcRoute," +
                " pc_route_auto=:pcRouteAuto, reg_num=:regNum, sign_option_id=:signOptionId, " +
                "ui_shell=:uiShell, archived=:archived, date_arch=:dateArch, usr_arch=:usrArch, " +
                "fio_sender=:fioSender" +
                " where id=:id";
        SqlParameterSource namedParameters = new BeanPropertySqlParameterSource(tpkgOut);
        return namedParameterJdbcTemplate.update(sqlUpdate, namedParameters);
    }

    @Override
    public void updateState(TpkgOut tpkgOut, TpkgOutStateEnum tpkgOutStateEnum) {
        // The state is set on the caller's object before the update. That is how
        // BeanPropertySqlParameterSource picks up the new stateId, and the caller's object also
        // ends up holding the new state.
        tpkgOut.setStateId(tpkgOutStateEnum.getId());
        String sqlUpdate = "update uncl_core.tpkg_out set state_id=:stateId where id=:id";
        SqlParameterSource namedParameters = new BeanPropertySqlParameterSource(tpkgOut);
        namedParameterJdbcTemplate.update(sqlUpdate, namedParameters);
    }

    @Override
    public int deleteById(Integer id) {
        // Wraps the single id in a list so the deletion order in deleteByIds applies here too.
        List<Integer> ids = new ArrayList<>();
        ids.add(id);
        return deleteByIds(ids);
    }

    @Override
    public int deleteByIds(Collection<Integer> ids) {
        // An empty collection returns 0 without running any SQL.
        if (!ids.isEmpty()) {
            String deleteSignsSql="delete from uncl_core.tpkg_out_sign where tpkg_out_id in (:ids)";
            String deleteFilesSql="delete from uncl_core.tpkg_out_file where tpkg_id in (:ids)";
            String deletePackagesSql="delete from uncl_core.tpkg_out where id in (:ids)";
            // Rows in tpkg_out_sign and tpkg_out_file that refer to the packages are deleted
            // before the packages themselves. The returned count covers only the tpkg_out rows
            // deleted by the last statement.
            namedParameterJdbcTemplate.update(deleteSignsSql, Collections.singletonMap("ids", ids));
            namedParameterJdbcTemplate.update(deleteFilesSql, Collections.singletonMap("ids", ids));
            return namedParameterJdbcTemplate.update(deletePackagesSql, Collections.singletonMap("ids", ids));
        }
        return 0;
    }

    @Override
    public void setTpkgOutRegNumByGUIDTpkg(String guidTpkg, String regNum) {
        // Every row sharing this guid_tpkg gets the registration number, and a guid with no rows
        // changes nothing, without any error.
        String sqlUpdate = "update uncl_core.tpkg_out set reg_num=:regNum where guid_tpkg=:guidTpkg";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("guidTpkg", guidTpkg);
        sqlParameterSource.addValue("regNum", regNum);
        namedParameterJdbcTemplate.update(sqlUpdate, sqlParameterSource);
    }

    @Override
    public List<TpkgOut> findByReportId(Long reportId) {
        try {
            // Same lookup as findByGuid, keyed on the file's report_id. Each package appears once,
            // ascending by id.
            String sql = "SELECT * FROM uncl_core.tpkg_out WHERE id IN (SELECT tpkg_id FROM uncl_core.TPKG_OUT_FILE WHERE report_id=:reportId) order by id";
            SqlParameterSource namedParameters = new MapSqlParameterSource()
                    .addValue("reportId", reportId);
            return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOut.class));
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public String findGuidByReportId(Long reportId) throws NotFoundException {
        try {
            String sql = "SELECT guid_tpkg FROM uncl_core.tpkg_out WHERE id IN (SELECT tpkg_id FROM uncl_core.TPKG_OUT_FILE WHERE report_id=:reportId) order by id";
            SqlParameterSource namedParameters = new MapSqlParameterSource()
                    .addValue("reportId", reportId);
            // Zero rows become NotFoundException with the report id in the message. If the report
            // lies in several packages, queryForObject throws
            // IncorrectResultSizeDataAccessException; order by does not reduce the result to the
            // first package.
            return namedParameterJdbcTemplate.queryForObject(sql, namedParameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new NotFoundException("Не найдена упаковка в составе которой отчет c id=" + reportId);
        }
    }

    /**
     * The same search as the registry UI's, without the access filter by user.
     */
    @Override
    public List<TpkgOutDto> findByParams(String name, String[] plugins, LocalDateTime dateCreate, String[] packageTypes,
                                         String[] states, Integer pageSize, Integer pageIndex) {
        // The leading null fills the first parameter of the UI repository's search; the remaining
        // arguments are forwarded unchanged and in the same order.
        return tpkgOutUiRepo.findByParams(null, name, plugins, dateCreate, packageTypes, states, pageSize, pageIndex);
    }

    @Override
    public Integer findByParamsCount(String name, String[] plugins, LocalDateTime dateCreate, String[] packageTypes, String[] states) {
        // The count delegation takes no leading argument and passes the filters straight through,
        // so its filters match the paged search above.
        return tpkgOutUiRepo.findByParamsCount(name, plugins, dateCreate, packageTypes, states);
    }

    /**
     * Пакеты ТА, отправленные в личный кабинет.
     */
    @Override
    public List<TpkgOut> findAllTa() {
        // The type and dispatch method come from the ids of TpkgOutTypeEnum.LK and
        // DispatchMethodEnum.LD, and date_send is not null keeps only packages that have been
        // sent.
        String sql = "SELECT * FROM uncl_core.tpkg_out WHERE type_id = :typeId and dispatch_method_id = :dispatchMethodId and date_send is not null";
        return namedParameterJdbcTemplate.query(sql, new MapSqlParameterSource("typeId", TpkgOutTypeEnum.LK.getId())
                .addValue("dispatchMethodId", DispatchMethodEnum.LD.getId()), BeanPropertyRowMapper.newInstance(TpkgOut.class));
    }

    /**
     * The first package with this guid, type and dispatch method, or null.
     */
    @Override
    public TpkgOut findByGuidTpkgAndTypeAndDispatchMethod(String guidTpkg, int typeId, int dispatchMethodId) {
        // Every matching row is loaded; order by id makes findFirst pick the one with the lowest
        // id, and an empty result maps to null.
        String sql = "SELECT * FROM uncl_core.tpkg_out WHERE guid_tpkg = :guidTpkg and type_id = :typeId and dispatch_method_id = :dispatchMethodId order by id";
        return namedParameterJdbcTemplate.query(sql, new MapSqlParameterSource("guidTpkg", guidTpkg).addValue("typeId", typeId)
                .addValue("dispatchMethodId", dispatchMethodId), BeanPropertyRowMapper.newInstance(TpkgOut.class))
                .stream().findFirst().orElse(null);
    }
}
