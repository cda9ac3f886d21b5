/*
 * Reads and writes rows of uncl_core.tpkg_out_file through NamedParameterJdbcTemplate and maps
 * them to TpkgOutFile by column name. Inserts go through a SimpleJdbcInsert, which returns the
 * generated id. The filtered search and its count build their SQL in a StringBuilder and add the
 * package filter only when one is given; only the search adds paging. setOtherParams turns search
 * rows into DTOs and asks TpkgOutFileStateRepo for each row's state. Single-row lookups return
 * null when nothing matches, and list lookups return an empty list.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.sql.Types;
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
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileState;
import ru.ixravik.uc.uccontainer.model.dto.TpkgOutFileDto;
import ru.ixravik.uc.uccontainer.utils.Schema;

@Repository
public class TpkgOutFileRepoJdbc implements TpkgOutFileRepo {
    private static final Logger log = LoggerFactory.getLogger(TpkgOutFileRepoJdbc.class);

    /**
     * Bound to uncl_core.tpkg_out_file with id as the database-generated key, so insert leaves id
     * out and reads it back.
     */
    private final SimpleJdbcInsert simpleJdbcInsert;

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Used only by setOtherParams, to turn each row's state_id into a state record.
     */
    private final TpkgOutFileStateRepo tpkgOutFileStateRepo;

    @Autowired
    public TpkgOutFileRepoJdbc(DataSource dataSource, TpkgOutFileStateRepo tpkgOutFileStateRepo, NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.simpleJdbcInsert = new SimpleJdbcInsert(dataSource)
                .withSchemaName(Schema.UNCL_CORE.toString())
                .withTableName("tpkg_out_file")
                .usingGeneratedKeyColumns("id");
        this.tpkgOutFileStateRepo = tpkgOutFileStateRepo;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    @Override
    public List<TpkgOutFile> findAll() {
      // Reads every row with no filter or paging; BeanPropertyRowMapper matches snake_case columns
      // such as file_name to properties such as fileName.
      String sql = "SELECT * FROM uncl_core.tpkg_out_file";

      return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(TpkgOutFile.class));
    }

    @Override
    public List<TpkgOutFileDto> findByParams(Integer tpkgId, Integer pageSize,Integer pageIndex) {
        // The always-true 1 = 1 lets an optional filter be appended with a leading and, whether or
        // not another condition came first.
        String sql = "select tf.id, tf.tpkg_id, tf.file_name, tf.guid, tf.state_id \n"+
                "from uncl_core.tpkg_out_file tf left join uncl_core.tpkg_out_file_state ts on tf.state_id = ts.id \n" +
                "where 1 = 1 ";
        StringBuilder stbSql = new StringBuilder(400).append(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        if(tpkgId != null) {
            stbSql.append(" and tf.tpkg_id=:tpkgId ");
            parameters.addValue("tpkgId", tpkgId, Types.INTEGER);
        }
        // Paging must be appended after every where condition, because limit and offset close the
        // statement.
        buildSqlPortion(stbSql, pageIndex, pageSize);
        log.trace("findByParams sql:{}", stbSql);

        // Only id, tpkg_id, file_name, guid and state_id are selected, so the other TpkgOutFile
        // properties keep their defaults before conversion.
        List<TpkgOutFile> tpkgOutFiles = namedParameterJdbcTemplate
                .query(stbSql.toString(), parameters, BeanPropertyRowMapper.newInstance(TpkgOutFile.class));
        return setOtherParams(tpkgOutFiles);
    }

    /**
     * Copies id, file name and guid into a new DTO for each file, in input order, and attaches the
     * state found by state_id. This runs one extra query per row, so a page of 50 files takes 51
     * queries.
     */
    private List<TpkgOutFileDto> setOtherParams(List<TpkgOutFile> tpkgOutFiles){
        List<TpkgOutFileDto> dtos = new ArrayList<>();
        for (TpkgOutFile tpkgOutFile: tpkgOutFiles) {
            TpkgOutFileDto dto = new TpkgOutFileDto();
            dto.setId(tpkgOutFile.getId());
            dto.setFileName(tpkgOutFile.getFileName());
            dto.setGuid(tpkgOutFile.getGuid());
            // A null or unknown state_id gives null here, because id = null matches no row and the
            // state repository turns an empty result into null. The DTO's status is then left
            // unset.
            TpkgOutFileState state = tpkgOutFileStateRepo.findById(tpkgOutFile.getStateId());
            if(state != null) {
                dto.setOutboxTransportPackageFileStatus(state);
            }
            dtos.add(dto);
        }
        return dtos;
    }

    @Override
    public List<String> findFileNamesByParams(Integer tpkgId, Integer pageSize, Integer pageIndex) {
        // Unlike findByParams, the package filter is always applied: a null tpkgId binds tpkg_id =
        // null, which matches no row and returns an empty list.
        String sql = "select tf.file_name from uncl_core.tpkg_out_file tf where tf.tpkg_id=:tpkgId";
        StringBuilder stbSql = new StringBuilder(400).append(sql);
        SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("tpkgId", tpkgId);
        buildSqlPortion(stbSql, pageIndex, pageSize);
        log.trace("findFileNamesByParams sql:{}", stbSql);
        return namedParameterJdbcTemplate.queryForList(stbSql.toString(), namedParameters, String.class);
    }

    /**
     * Adds limit and offset only when pageIndex is given, and pages are numbered from 1. For
     * pageIndex 3 and pageSize 20 it adds limit 20 offset 40, which returns rows 41 to 60.
     * pageSize must then be non-null, because it is unboxed for the offset.
     */
    private void buildSqlPortion(StringBuilder sql, Integer pageIndex, Integer pageSize)  {
        if(pageIndex != null) {
            sql.append(" limit ")
                    .append(pageSize)
                    .append(" offset ")
                    .append((pageIndex - 1)*pageSize);
        }
    }

    @Override
    public Integer findByParamsCount(Integer tpkgId) {
        // Uses the same base query and tpkgId filter as findByParams but no paging, so callers can
        // work out the page count. The two where clauses must stay in step.
        String sql = "select count(*) \n"+
                "from uncl_core.tpkg_out_file tf left join uncl_core.tpkg_out_file_state ts on tf.state_id = ts.id \n" +
                "where 1 = 1 ";
        StringBuilder stbSql = new StringBuilder(400).append(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        if(tpkgId != null) {
            stbSql.append(" and tf.tpkg_id=:tpkgId ");
            parameters.addValue("tpkgId", tpkgId, Types.INTEGER);
        }
        log.trace("findByParamsCount sql:{}", stbSql);
        return namedParameterJdbcTemplate.queryForObject(stbSql.toString(), parameters, Integer.class);
    }

    @Override
    public TpkgOutFile findById(Integer id) {
        try {
            String sql = "SELECT * FROM uncl_core.tpkg_out_file WHERE id = :id";
            SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("id", id);
            return namedParameterJdbcTemplate.queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOutFile.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public List<TpkgOutFile> findByGuid(String guid) {
        String sql = "SELECT * FROM uncl_core.tpkg_out_file WHERE guid = :guid";
        SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("guid", guid);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOutFile.class));
    }

    @Override
    public List<TpkgOutFile> findByGuidIgnoreCase(String guid) {
        // Applying upper to both the column and the argument makes the match ignore letter case,
        // so abc-1 finds ABC-1.
        String sql = "SELECT * FROM uncl_core.tpkg_out_file WHERE upper(guid) = upper(:guid)";
        SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("guid", guid);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOutFile.class));
    }

    @Override
    public TpkgOutFile findByGuidAndFileName(String guid, String fileName) {
        try {
            String sql = "SELECT * FROM uncl_core.tpkg_out_file WHERE guid = :guid and file_name = :fileName";
            SqlParameterSource namedParameters = new MapSqlParameterSource()
                    .addValue("guid", guid)
                    .addValue("fileName", fileName);
            return namedParameterJdbcTemplate.queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOutFile.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public List<TpkgOutFile> findByFileNameIgnoreCase(String fileName) {
        try {
            String sql = "SELECT * FROM uncl_core.tpkg_out_file WHERE upper(file_name) = upper(:fileName)";
            SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("fileName", fileName);
            return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOutFile.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public List<TpkgOutFile> findByGuidTpkgAndGuid(String guidTpkg, String guid) {
        try {
            // Joins each file to its package so the query can filter on the package's guid_tpkg
            // and the file's guid together. Only file columns are selected, so rows still map onto
            // TpkgOutFile.
            String sql="SELECT oes.* FROM uncl_core.tpkg_out_file oes \n"
                    + "join uncl_core.tpkg_out tpkg_out on oes.tpkg_id = tpkg_out.id \n"
                    + "WHERE tpkg_out.guid_tpkg = :guidTpkg and oes.guid = :guid";

            SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("guidTpkg", guidTpkg)
                .addValue("guid", guid);

            return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOutFile.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public List<TpkgOutFile> getReportToGuid(String guid) {
        // Starts from incoming files with this guid and state_id 3, goes to every outgoing package
        // with the same guid_tpkg as such a file, and returns those packages' files. If several
        // outgoing packages share that guid_tpkg, files from all of them are returned.
        String sql = "select tOutFile.* from uncl_core.tpkg_in tin\n" +
                "    join uncl_core.tpkg_in_file tinFile on tin.id = tinFile.tpkg_id\n" +
                "    join uncl_core.tpkg_out tOut on tinFile.guid_tpkg = tOut.guid_tpkg\n" +
                "    join uncl_core.tpkg_out_file tOutFile on tOut.id = tOutFile.tpkg_id\n" +
                "where tinFile.state_id =3 and tinFile.guid =:guid";
        SqlParameterSource parameterSource = new MapSqlParameterSource().addValue("guid", guid);
        return namedParameterJdbcTemplate.query(sql, parameterSource, BeanPropertyRowMapper.newInstance(TpkgOutFile.class));
    }

    @Override
    public Integer insert(TpkgOutFile obj) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("tpkg_id", obj.getTpkgId());
        parameters.put("rep_type", obj.getRepType());
        parameters.put("state_id", obj.getStateId());
        parameters.put("file_name", obj.getFileName());
        parameters.put("guid", obj.getGuid());
        parameters.put("okud", obj.getOkud());
        parameters.put("regn", obj.getRegn());
        parameters.put("filn", obj.getFiln());
        parameters.put("date_report", obj.getDateReport());
        parameters.put("date_create", obj.getDateCreate());
        parameters.put("report_id", obj.getReportId());
        parameters.put("form_code", obj.getFormCode());
        return simpleJdbcInsert.executeAndReturnKey(parameters).intValue();
    }

    @Override
    public int update(TpkgOutFile tpkgOutFile) {
        // Writes every listed column from the object's current values, so a property left null
        // becomes NULL in the row; load the record first when only some fields change. Returns 0
        // when no row has the id.
        String sqlUpdate = "update uncl_core.tpkg_out_file set tpkg_id=:tpkgId, rep_type=:repType, state_id=:stateId, file_name=:fileName, guid=:guid, okud=:okud, regn=:regn, filn=:filn, date_report=:dateReport, date_create=:dateCreate, form_code=:formCode, report_id=:reportId where id=:id";
        // Each :name placeholder takes the bean property of the same name, for example :tpkgId
        // from getTpkgId().
        SqlParameterSource namedParameters = new BeanPropertySqlParameterSource(tpkgOutFile);
        return namedParameterJdbcTemplate.update(sqlUpdate, namedParameters);
    }

    @Override
    public int deleteById(Integer id) {
        String deleteQuery = "delete from uncl_core.tpkg_out_file where id = :id";
        SqlParameterSource namedParameters = new MapSqlParameterSource("id", id);
        return namedParameterJdbcTemplate.update(deleteQuery, namedParameters);
    }


    @Override
    public int deleteByTpkgOutId(Integer tpkgId) {
        String deleteQuery = "delete from uncl_core.tpkg_out_file where tpkg_id = :tpkgId";
        SqlParameterSource namedParameters = new MapSqlParameterSource("tpkgId", tpkgId);
        return namedParameterJdbcTemplate.update(deleteQuery, namedParameters);
    }

    @Override
    public int deleteByGuids(Collection<String> guids) {
        // An empty collection returns 0 without touching the database, because expanding (:guids)
        // with no values would produce in (), which is not valid SQL. A null collection throws
        // NullPointerException here.
        if(!guids.isEmpty()) {
            String sql = "delete from uncl_core.tpkg_out_file where guid in (:guids)";
            return namedParameterJdbcTemplate.update(sql, Collections.singletonMap("guids", guids));
        }
        return 0;
    }

    @Override
    public List<TpkgOutFile> findByTpkgOutId(Integer tpkgId) {
        String sql = "SELECT * FROM uncl_core.tpkg_out_file where tpkg_id=:tpkgId";
        SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("tpkgId", tpkgId);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOutFile.class));
    }

    @Override
    public List<TpkgOutFile> findOesByTpkgOutId(Integer tpkgId) {
        // Works like findByTpkgOutId but keeps only files that have a guid.
        String sql = "SELECT * FROM uncl_core.tpkg_out_file where tpkg_id=:tpkgId and guid is not null";
        SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("tpkgId", tpkgId);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOutFile.class));
    }

    @Override
    public List<TpkgOutFile> findOesByGuidTpkg(String guidTpkg) {
        // Returns files of the package with this guid_tpkg, limited to a non-null rep_type. The
        // select yields only the file table's columns, mapped by name.
        String sql = "SELECT tof.* FROM uncl_core.tpkg_out_file tof inner join uncl_core.tpkg_out tout on tof.tpkg_id=tout.id and rep_type is not null and tout.guid_tpkg=:guidTpkg ";
        SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("guidTpkg", guidTpkg);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOutFile.class));
    }

}
