/*
 * Maps uncl_core.tpkg_in rows to TpkgIn beans or TpkgInApiDto objects with hand-written SQL run
 * through NamedParameterJdbcTemplate, and inserts rows through a SimpleJdbcInsert that reads back
 * the generated id. Single-row lookups return null when nothing matches, while list lookups return
 * empty lists. Several queries reach through uncl_core.tpkg_in_file to find packages linked to an
 * outgoing package guid. The paged search and its count run no SQL here and pass straight to
 * TpkgInUiRepo.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.dto.TpkgInDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgInApiDto;
import ru.ixravik.uc.uccontainer.repo.tpkg.TpkgInUiRepo;

@Repository
public class TpkgInRepoJdbc implements TpkgInRepo {

    private static final Logger log = LoggerFactory.getLogger(TpkgInRepoJdbc.class);

    /**
     * Most queries format these constants into the SQL, but a few spell uncl_core.tpkg_in
     * literally, so changing the table name means editing both kinds.
     */
    private static final String SCHEMA = "uncl_core";
    private static final String TABLE = "tpkg_in";
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final TpkgInUiRepo tpkgInUiRepo;


    /**
     * Built once per repository. Its table metadata is read on the first execute, and id is left
     * to the database and returned by executeAndReturnKey.
     */
    private final SimpleJdbcInsert simpleJdbcInsert;

    @Autowired
    public TpkgInRepoJdbc(DataSource dataSource,
                          NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                          @Lazy TpkgInUiRepo tpkgInUiRepo) {
        this.simpleJdbcInsert = new SimpleJdbcInsert(dataSource)
                .withSchemaName(SCHEMA)
                .withTableName(TABLE)
                .usingGeneratedKeyColumns("id");

        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.tpkgInUiRepo = tpkgInUiRepo;
    }


    @Override
    public TpkgIn findById(Integer itemId) {
        try {
            String sql = String.format("SELECT * FROM %s.%s WHERE id = :id",
                    SCHEMA, TABLE);
            SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("id", itemId);
            return this.namedParameterJdbcTemplate.
                    queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgIn.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public List<TpkgIn> findByGuid(String guid) {
        String sql = String.format("SELECT * FROM %s.%s p where p.guid=:guid",
                SCHEMA, TABLE);
        SqlParameterSource parameters = new MapSqlParameterSource().addValue("guid", guid);
        return this.namedParameterJdbcTemplate.query(sql, parameters,
                BeanPropertyRowMapper.newInstance(TpkgIn.class));
    }

    @Override
    public boolean isNewGuid(String guid) {
        // Loads every row with the guid only to test whether the list is empty; for example, two
        // existing rows with guid "g" make isNewGuid("g") false.
        return findByGuid(guid).isEmpty();
    }

    @Override
    public List<TpkgIn> findAll() {

        String sql = String.format("SELECT * FROM %s.%s", SCHEMA, TABLE);
        return this.namedParameterJdbcTemplate.
                query(sql, BeanPropertyRowMapper.newInstance(TpkgIn.class));
    }

    @Override
    public int insert(TpkgIn tpkg) {

        // Map keys are column names, not bean property names, because SimpleJdbcInsert matches
        // keys against the table's column metadata; id is absent because the database generates
        // it.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("type_id", tpkg.getTypeId());
        parameters.put("receive_method_id", tpkg.getReceiveMethodId());
        parameters.put("state_id", tpkg.getStateId());
        parameters.put("proc_err_id", tpkg.getProcErrId());
        parameters.put("task_id", tpkg.getTaskId());
        parameters.put("dir_name", tpkg.getDirName());

        parameters.put("file_name", tpkg.getFileName());
        parameters.put("guid", tpkg.getGuid());
        parameters.put("date_create", tpkg.getDateCreate());
        parameters.put("date_receive", tpkg.getDateReceive());
        parameters.put("msg_subject", tpkg.getMsgSubject());
        parameters.put("route", tpkg.getRoute());
        // A null archived flag is stored as 0. The archive queries below test archived<>1 and
        // archived=1, and in SQL a NULL column passes neither, so a row inserted here always falls
        // into one of them.
        parameters.put("archived", tpkg.getArchived()==null? 0 : tpkg.getArchived().intValue());
        Number newId = this.simpleJdbcInsert.executeAndReturnKey(parameters);
        // The key comes back as a Number whose concrete type depends on the driver; intValue
        // narrows it, for example a Long 42 becomes 42.
        return newId.intValue();
    }

    @Override
    public int update(TpkgIn tpkg) {
        // Sets every column that insert writes except archived, so an update leaves the stored
        // archive flag as it is. Each :name is read through the matching getter on tpkg, for
        // example :receiveMethodId from getReceiveMethodId(). The result is the number of rows
        // changed, 0 when no row has the id.
        final String sql = String.format("update %s.%s set " +
                        "type_id = :typeId, " +
                        "receive_method_id = :receiveMethodId, " +
                        "state_id = :stateId, " +
                        "proc_err_id = :procErrId, " +
                        "task_id = :taskId, " +
                        "dir_name = :dirName, " +

                        "file_name = :fileName, " +
                        "guid = :guid, " +
                        "date_create = :dateCreate, " +
                        "date_receive = :dateReceive, " +
                        "msg_subject = :msgSubject, " +
                        "route = :route " +
                        "where id = :id",
                SCHEMA, TABLE);
        SqlParameterSource namedParameters = new BeanPropertySqlParameterSource(tpkg);
        return this.namedParameterJdbcTemplate.update(sql, namedParameters);
    }

    @Override
    public int deleteById(Integer id) {
        final String deleteQuery = String.format(
                "delete from %s.%s where id = :id",
                SCHEMA, TABLE);
        SqlParameterSource namedParameters = new MapSqlParameterSource("id", id);
        return this.namedParameterJdbcTemplate.update(deleteQuery, namedParameters);
    }

    @Override
    public int deleteByTpkgInFileId(Integer id) {
        // Deletes the package that owns the given tpkg_in_file row, found through the subquery; if
        // no file row has that id, nothing is deleted and 0 is returned.
        final String deleteQuery = "delete from uncl_core.tpkg_in \n" +
                "where id in (select tif.tpkg_id from uncl_core.tpkg_in_file tif \n" +
                "where tif.id = :id)";
        SqlParameterSource namedParameters = new MapSqlParameterSource("id", id);
        return this.namedParameterJdbcTemplate.update(deleteQuery, namedParameters);
    }

    @Override
    public int deleteByIds(Collection<Integer> ids) {
        // An empty IN () list is not valid SQL in most databases, so an empty collection returns 0
        // without running a query. Otherwise the template expands the collection into one
        // placeholder per element, so [3, 5] becomes "in (?, ?)".
        if (!ids.isEmpty()) {
            final String sql = String.format("delete from %s.%s where id in (:ids)",
                    SCHEMA, TABLE);
            return this.namedParameterJdbcTemplate.update(sql, Collections.singletonMap("ids", ids));
        }
        return 0;
    }


    @Override
    public List<TpkgIn> findByFileName(String fileName) {
        try {
            // query() returns an empty list when nothing matches, so a missing file name gives an
            // empty result; several rows may share one file name.
            String sql = String.format("SELECT * FROM %s.%s p where p.file_name=:fileName",
                    SCHEMA, TABLE);
            SqlParameterSource parameters = new MapSqlParameterSource().addValue("fileName", fileName);
            return namedParameterJdbcTemplate.query(sql, parameters,
                    BeanPropertyRowMapper.newInstance(TpkgIn.class));
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public boolean existsByFileName(String fileName) {
        try {
            // count(*) always returns exactly one row, so queryForObject gets a value: 0 gives
            // false and 3 gives true.
            String sql = String.format("SELECT count(*) FROM %s.%s p where p.file_name=:fileName",
                    SCHEMA, TABLE);
            SqlParameterSource parameters = new MapSqlParameterSource().addValue("fileName", fileName);
            Integer count = namedParameterJdbcTemplate.queryForObject(sql, parameters, Integer.class);
            return count != null && count > 0;
        } catch (EmptyResultDataAccessException e) {
            log.error("Ошибка доступа к данным таблицы uncl_core.tpkg_in", e);
            return false;
        }
    }

    @Override
    public boolean existsByFileName2(String fileName) {
        try {
            // DISTINCT collapses all rows with this file name into one, so queryForObject sees a
            // single row whenever any match. No match raises EmptyResultDataAccessException, which
            // returns false.
            String sql = String.format("SELECT distinct(file_name) FROM %s.%s p where p.file_name=:fileName",
                    SCHEMA, TABLE);
            SqlParameterSource parameters = new MapSqlParameterSource().addValue("fileName", fileName);
            String found = namedParameterJdbcTemplate.queryForObject(sql, parameters,
                    BeanPropertyRowMapper.newInstance(String.class));
            return found != null;
        } catch (EmptyResultDataAccessException e) {
            return false;
        }
    }


    @Override
    public List<TpkgIn> findByFileNames(List<String> fileNames) {
        // Same empty-collection guard as deleteByIds, since an empty IN list cannot be sent; it
        // returns a new empty list.
        if (fileNames.isEmpty()) {
            return new ArrayList<>();
        }
        String sql = String.format("SELECT * FROM %s.%s p where p.file_name in (:fileNames)",
                SCHEMA, TABLE);
        SqlParameterSource parameters = new MapSqlParameterSource().addValue("fileNames", fileNames);
        return namedParameterJdbcTemplate.query(sql,parameters,
                BeanPropertyRowMapper.newInstance(TpkgIn.class));
    }

    @Override
    public List<TpkgIn> findByGuidAndTypeAndReceiveMethod(String guid, int typeId, int receiveMethodId) {
        // All three conditions must hold together, so a row with the right guid but a different
        // type or receive method is left out.
        String sql = String.format("SELECT * FROM %s.%s p where p.guid=:guid and p.type_id=:typeId and p.receive_method_id=:receiveMethodId",
                SCHEMA, TABLE);
        SqlParameterSource parameters = new MapSqlParameterSource()
                .addValue("guid", guid)
                .addValue("typeId", typeId)
                .addValue("receiveMethodId", receiveMethodId);

        return namedParameterJdbcTemplate.query(sql, parameters,
                BeanPropertyRowMapper.newInstance(TpkgIn.class));

    }

    @Override
    public List<TpkgIn> findByGuidTpkgOut(String guidTpkg) {

        // EXISTS returns each package once, even when several of its tpkg_in_file rows carry the
        // same guid_tpkg, where a plain join would repeat it.
        String sql = "SELECT * FROM uncl_core.tpkg_in tpkgIn \n" +
                "where exists(select tif.guid_tpkg from uncl_core.tpkg_in_file tif \n" +
                "where tif.tpkg_id=tpkgIn.id and tif.guid_tpkg =:guidTpkg)";
        SqlParameterSource parameters = new MapSqlParameterSource().addValue("guidTpkg", guidTpkg);

        return namedParameterJdbcTemplate.query(sql,
                parameters,
                BeanPropertyRowMapper.newInstance(TpkgIn.class));
    }

    @Override
    public List<TpkgIn> findValidAndNonArchivedByGuidTpkgOut(String guidTpkg) {

        // Keeps rows whose archived value is not 1 and whose state_id is neither 1 nor 2. A NULL
        // archived or state_id fails these tests in SQL and drops the row.
        String sql = "SELECT * FROM uncl_core.tpkg_in tpkgIn \n" +
                "where tpkgIn.archived<>1 and tpkgIn.state_id not in (1, 2) \n" +
                "and exists(select tif.guid_tpkg from uncl_core.tpkg_in_file tif \n" +
                "where tif.tpkg_id=tpkgIn.id and tif.guid_tpkg =:guidTpkg) ";
        SqlParameterSource parameters = new MapSqlParameterSource().addValue("guidTpkg", guidTpkg);

        return namedParameterJdbcTemplate.query(sql,
                parameters,
                BeanPropertyRowMapper.newInstance(TpkgIn.class));
    }

    @Override
    public List<TpkgIn> findArchivedByGuidTpkgOut(String guidTpkg) {
        // Only rows explicitly flagged archived=1, with no state filter, so a row in state 1 or 2
        // can appear here but never in the non-archived query above.
        String sql = "SELECT * FROM uncl_core.tpkg_in tpkgIn \n" +
                "where tpkgIn.archived=1 \n" +
                "and exists(select tif.guid_tpkg from uncl_core.tpkg_in_file tif \n" +
                "where tif.tpkg_id=tpkgIn.id and tif.guid_tpkg =:guidTpkg) ";
        SqlParameterSource parameters = new MapSqlParameterSource().addValue("guidTpkg", guidTpkg);

        return namedParameterJdbcTemplate.query(sql,
                parameters,
                BeanPropertyRowMapper.newInstance(TpkgIn.class));
    }

    @Override
    public List<TpkgInApiDto> findByParams(LocalDateTime dateCreateFrom,
                                           LocalDateTime dateCreateTo,
                                           Integer typeId,
                                           Integer receiveMethodId,
                                           Integer stateId,
                                           Integer taskId,
                                           String route) {

        // "where 1 = 1" lets each optional filter be appended with a leading " and" whichever
        // filters are present. For example, typeId=3 and route "r" give "... where 1 = 1 and
        // type_Id = :typeId and route = :route order by date_receive ".
        StringBuilder sbSql = new StringBuilder(String.format("select * from %s.%s where 1 = 1", SCHEMA, TABLE));
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        // Both date bounds are inclusive, and each is applied only when given, so one bound alone
        // leaves the range open on the other side.
        if (dateCreateFrom != null) {
            sbSql.append(" and date_create >= :dateCreateFrom");
            parameters.addValue("dateCreateFrom", dateCreateFrom);
        }
        if (dateCreateTo != null) {
            sbSql.append(" and date_create <= :dateCreateTo");
            parameters.addValue("dateCreateTo", dateCreateTo);
        }

        if (typeId != null) {
            sbSql.append(" and type_Id = :typeId");
            parameters.addValue("typeId", typeId);
        }
        if (receiveMethodId != null) {
            sbSql.append(" and receive_Method_Id = :receiveMethodId");
            parameters.addValue("receiveMethodId", receiveMethodId);
        }

        if (stateId != null) {
            sbSql.append(" and state_Id = :stateId");
            parameters.addValue("stateId", stateId);
        }

        if (taskId != null) {
            sbSql.append(" and task_Id = :taskId");
            parameters.addValue("taskId", taskId);
        }

        // hasText treats null, empty and whitespace-only routes alike, so none of them adds a
        // route filter.
        if (StringUtils.hasText(route)) {
            sbSql.append(" and route = :route");
            parameters.addValue("route", route);
        }


        // Ascending by receive time, so the earliest received package comes first.
        sbSql.append(" order by date_receive ");
        log.info("findByParams sql:{}", sbSql);
        // The SQL with its placeholders is logged before running; the bound values are not. Rows
        // map straight onto TpkgInApiDto by column name.
        List<TpkgInApiDto> result = namedParameterJdbcTemplate.query(sbSql.toString(), parameters,
                BeanPropertyRowMapper.newInstance(TpkgInApiDto.class));

        // Both branches of the conditional yield the list size, so this logs 0 for an empty
        // result.
        log.info("findByParams count:{}", result.isEmpty() ? 0 : result.size());
        return result;
    }


    @Override
    public List<String> getGuidsByTypeId(int typeId) {
        try {
            // Returns one guid per matching row, so a guid shared by several rows appears several
            // times.
            String sql = String.format("SELECT guid FROM %s.%s p where p.type_Id=:typeId",
                    SCHEMA, TABLE);
            SqlParameterSource parameters = new MapSqlParameterSource().addValue("typeId", typeId);
            return this.namedParameterJdbcTemplate.queryForList(sql, parameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public List<String> getGuidsByTypeIdCreateAfter(int typeId, LocalDateTime dateCreateAfter) {
        try {
            // The date condition is strict: a row created exactly at dateCreateAfter is left out.
            String sql = String.format("SELECT guid FROM %s.%s p where p.type_Id=:typeId and p.date_create>:dateCreateAfter",
                    SCHEMA, TABLE);
            SqlParameterSource parameters = new MapSqlParameterSource()
                    .addValue("typeId", typeId)
                    .addValue("dateCreateAfter", dateCreateAfter);
            return this.namedParameterJdbcTemplate.queryForList(sql, parameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public TpkgInApiDto getById(Integer id) {
        try {
            String sql = String.format("SELECT * FROM %s.%s WHERE id = :id",
                    SCHEMA, TABLE);
            SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("id", id);
            return this.namedParameterJdbcTemplate.
                    queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgInApiDto.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * The same search as the registry UI's, without the access filter by user.
     */
    @Override
    public List<TpkgInDto> findByParams(String name, LocalDateTime[] dateReceive, Integer[] tasks, Integer[] receiveMethods,
                                        Integer[] types, Integer[] states, Integer pageIndex, Integer pageSize) {
        // The leading null fills the first parameter of TpkgInUiRepo.findByParams; every other
        // argument, including the paging values, passes through unchanged and in the same order.
        return tpkgInUiRepo.findByParams(null, name, dateReceive, tasks, receiveMethods, types, states, pageIndex, pageSize);
    }

    @Override
    public Integer findByParamsCount(String name, LocalDateTime[] dateReceive, Integer[] tasks, Integer[] receiveMethods,
                                     Integer[] types, Integer[] states) {
        // Takes the same filters without paging, so the count covers every page of the matching
        // search.
        return tpkgInUiRepo.findByParamsCount(name, dateReceive, tasks, receiveMethods, types, states);
    }
}
