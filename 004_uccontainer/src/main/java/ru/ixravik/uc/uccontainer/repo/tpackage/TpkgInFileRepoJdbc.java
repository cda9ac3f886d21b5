/*
 * JDBC implementation of TpkgInFileRepo over uncl_core.tpkg_in_file, using
 * NamedParameterJdbcTemplate with named parameters and BeanPropertyRowMapper, which maps
 * snake_case columns onto bean properties. Inserts go through a SimpleJdbcInsert bound to the same
 * table, which hands back the database-generated id; updates and deletes return affected row
 * counts. Three lookups join tpkg_in, tpkg_in_file, tpkg_out and tpkg_out_file to link incoming
 * files to an outgoing file through guid_tpkg and the outgoing file guid. The paged DTO read and
 * its count are delegated to TpkgInFileUiRepo, which is injected lazily.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.time.LocalDateTime;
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

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.dto.TpkgInFileDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgInFileApiDto;
import ru.ixravik.uc.uccontainer.repo.tpkg.TpkgInFileUiRepo;

@Repository
public class TpkgInFileRepoJdbc implements TpkgInFileRepo {

    /**
     * Used only by findByGuid to note a missing guid.
     */
    private static final Logger log = LoggerFactory.getLogger(TpkgInFileRepoJdbc.class);

    /**
     * Formatted into the single-table SQL and used to configure the insert, so changing it moves
     * those queries; the join queries and findByGuid spell uncl_core tables out literally and
     * would not follow.
     */
    private static final String SCHEMA = "uncl_core";
    private static final String TABLE = "tpkg_in_file";

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final TpkgInFileUiRepo tpkgInFileUiRepo;

    /**
     * Built once in the constructor; it reads table metadata through the DataSource and returns
     * the value of the generated id column.
     */
    private final SimpleJdbcInsert simpleJdbcInsert;

    /**
     * The DataSource is needed only for SimpleJdbcInsert; every query goes through the shared
     * template.
     */
    @Autowired
    public TpkgInFileRepoJdbc(DataSource dataSource, NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                              @Lazy TpkgInFileUiRepo tpkgInFileUiRepo) {
        // usingGeneratedKeyColumns("id") keeps id out of the inserted values and lets
        // executeAndReturnKey return it.
        this.simpleJdbcInsert = new SimpleJdbcInsert(dataSource)
                .withSchemaName(SCHEMA)
                .withTableName(TABLE)
                .usingGeneratedKeyColumns("id");
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.tpkgInFileUiRepo = tpkgInFileUiRepo;
    }

    /**
     * queryForObject throws EmptyResultDataAccessException when no row matches, which becomes null
     * here; a second row with the same id would raise IncorrectResultSizeDataAccessException,
     * which is not caught.
     */
    @Override
    public TpkgInFile findById(Integer id) {
        try {
            String sql = String.format("SELECT * FROM %s.%s WHERE id = :id", SCHEMA, TABLE);
            SqlParameterSource namedParameters = new MapSqlParameterSource()
                    .addValue("id", id);
            return namedParameterJdbcTemplate.queryForObject(
                    sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgInFile.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Loads every row, unfiltered and unordered.
     */
    @Override
    public List<TpkgInFile> findAll() {
        String sql = String.format("SELECT * FROM %s.%s", SCHEMA, TABLE);
        return namedParameterJdbcTemplate.query(
                sql, BeanPropertyRowMapper.newInstance(TpkgInFile.class));
    }

    /**
     * No ORDER BY, so the database decides the row order.
     */
    @Override
    public List<TpkgInFile> findByGuidTpkg(String guidTpkg) {
        String sql = String.format("SELECT * FROM %s.%s where guid_tpkg = :guidTpkg", SCHEMA, TABLE);
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("guidTpkg", guidTpkg);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgInFile.class));
    }

    /**
     * The file name is compared case-insensitively through lower() on both sides, and date_create
     * must be strictly later. For example, a file with the same name created at exactly dateCreate
     * is not returned.
     */
    @Override
    public List<TpkgInFile> findByGuidTpkgAndFilenameAndDateCreateLaterThan(String guidTpkg, String fileName, LocalDateTime dateCreate) {
        String sql = String.format("SELECT * FROM %s.%s where guid_tpkg = :guidTpkg AND lower(file_name) = lower(:fileName) AND date_create > :dateCreate", SCHEMA, TABLE);
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("guidTpkg", guidTpkg)
                .addValue("fileName", fileName)
                .addValue("dateCreate", dateCreate);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgInFile.class));
    }

    /**
     * Exact match on both the package guid and the receipt type id; no ordering.
     */
    @Override
    public List<TpkgInFile> findByGuidTpkgAndReceiptType(String guidTpkg, int receiptTypeId) {
        String sql = String.format("SELECT * FROM %s.%s where guid_tpkg = :guidTpkg and receipt_type_id = :receiptTypeId", SCHEMA, TABLE);
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("guidTpkg", guidTpkg)
                .addValue("receiptTypeId", receiptTypeId);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgInFile.class));
    }

    /**
     * Map keys are column names that SimpleJdbcInsert matches against the table metadata; id is
     * not put because the database generates it.
     */
    @Override
    public int insert(TpkgInFile obj) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("tpkg_id", obj.getTpkgId());
        parameters.put("state_id", obj.getStateId());
        parameters.put("receipt_type_id", obj.getReceiptTypeId());
        parameters.put("file_name", obj.getFileName());
        parameters.put("guid", obj.getGuid());
        parameters.put("guid_tpkg", obj.getGuidTpkg());
        parameters.put("guid_msg", obj.getGuidMsg());
        parameters.put("date_create", obj.getDateCreate());
        // result is capped at 4000 characters. For example, a 4500-character result is stored as
        // characters 0 through 3999, while null and shorter values pass unchanged.
        parameters.put("result", (obj.getResult()!=null && obj.getResult().length()>4000) ? obj.getResult().substring(0,4000) : obj.getResult());
        parameters.put("group_num", obj.getGroupNum());
        parameters.put("code_result", obj.getCodeResult());
        parameters.put("okud", obj.getOkud());
        parameters.put("code_form", obj.getCodeForm());
        parameters.put("date_report", obj.getDateReport());

        // executeAndReturnKey returns the generated id as a Number, and intValue narrows it to
        // int.
        return simpleJdbcInsert.executeAndReturnKey(parameters).intValue();
    }

    @Override
    public int update(TpkgInFile obj) {
        // Truncates result the same way insert does, but writes the cut value back into the
        // caller's object, so the caller sees it after the call.
        obj.setResult((obj.getResult()!=null && obj.getResult().length()>4000) ? obj.getResult().substring(0,4000) : obj.getResult());
        // Every listed column is overwritten from obj, so null properties set their columns to
        // null; obj's id selects the row.
        String sql = String.format("update %s.%s set " +
                "tpkg_id = :tpkgId, " +
                "state_id = :stateId, " +
                "receipt_type_id = :receiptTypeId, " +
                "file_name = :fileName, " +
                "guid = :guid, " +
                "guid_tpkg = :guidTpkg, " +
                "guid_msg = :guidMsg, " +
                "date_create = :dateCreate, " +
                "result = :result, " +
                "group_num =:groupNum, " +
                "code_result =:codeResult, " +
                "okud =:okud, " +
                "code_form= :codeForm, " +
                "date_report =:dateReport " +
                "where id = :id", SCHEMA, TABLE);
        // Each :name placeholder is resolved through obj's getter of the same name, so
        // placeholders must match TpkgInFile property names.
        SqlParameterSource namedParameters = new BeanPropertySqlParameterSource(obj);

        // Returns the updated row count, which is 0 when no row has that id.
        return namedParameterJdbcTemplate.update(sql, namedParameters);
    }

    @Override
    public int deleteById(Integer id) {
        // Returns the number of rows deleted, which is 0 for an unknown id.
        String deleteQuery = String.format("delete from %s.%s where id = :id", SCHEMA, TABLE);
        SqlParameterSource namedParameters = new MapSqlParameterSource("id", id);
        return namedParameterJdbcTemplate.update(deleteQuery, namedParameters);
    }

    @Override
    public int deleteByTpkgInId(Integer tpkgId) {
        // Removes every file whose tpkg_id is the given TpkgIn id and returns how many were
        // deleted.
        String deleteQuery = String.format("delete from %s.%s where tpkg_id = :id", SCHEMA, TABLE);
        SqlParameterSource namedParameters = new MapSqlParameterSource("id", tpkgId);
        return namedParameterJdbcTemplate.update(deleteQuery, namedParameters);
    }

    @Override
    public List<TpkgInFile> findByTpkgInId(Integer tpkgId) {
        // Ordered by id ascending.
        String sql = String.format("SELECT * FROM %s.%s where tpkg_id = :tpkgId order by id", SCHEMA, TABLE);
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("tpkgId", tpkgId);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgInFile.class));
    }

    @Override
    public List<TpkgInFileApiDto> getByTpkgInId(Long tpkgId) {
        // Same query as findByTpkgInId, but mapped into TpkgInFileApiDto instead of the entity;
        // the id arrives as a Long here.
        String sql = String.format("SELECT * FROM %s.%s where tpkg_id = :tpkgId order by id", SCHEMA, TABLE);
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("tpkgId", tpkgId);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgInFileApiDto.class));
    }

    @Override
    public Integer findMaxGroupNum(String guidTpkg, Integer receiptTypeId) {
        // queryForObject passes through the null that max gives over no matching rows, so a
        // package and receipt type with no files returns null, not 0.
        String sql = String.format("SELECT max(group_num) FROM %s.%s where guid_tpkg = :guidTpkg and receipt_type_id = :receiptTypeId", SCHEMA, TABLE);
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("guidTpkg", guidTpkg)
                .addValue("receiptTypeId", receiptTypeId);
        return namedParameterJdbcTemplate.queryForObject(sql, namedParameters, Integer.class);
    }

    @Override
    public List<TpkgInFile> findByNoGuidAndGuidTpkgAndGuidMsgAndDateCreateAfter(String guid, String guidTpkg, String guidMsg, LocalDateTime dateCreate) {
        // Rows with a null guid are excluded too, because guid != value is not true for null.
        String sql = String.format("SELECT * FROM %s.%s where guid!=:guid \n" +
                "and guid_tpkg = :guidTpkg and guid_msg = :guidMsg and date_create > :dateCreate ", SCHEMA, TABLE);
        SqlParameterSource namedParameters = new MapSqlParameterSource()
                .addValue("guid", guid)
                .addValue("guidTpkg", guidTpkg)
                .addValue("guidMsg", guidMsg)
                .addValue("dateCreate", dateCreate);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgInFile.class));
    }

    @Override
    public List<TpkgInFile> getInFilesByGuidAndGuidTpkgAndDateCreate(String guid, String guidTpkg, LocalDateTime kvitTime) {
        // Links incoming files to outgoing packages through guid_tpkg, then to their outgoing
        // files, and keeps incoming files whose package holds an outgoing file with this guid.
        // Only receipt types 2 to 6 created strictly after kvitTime are kept. Without DISTINCT, a
        // file comes back once per matching joined row.
        String sql = "select tinFile.* from uncl_core.tpkg_in tin \n" +
                "    join uncl_core.tpkg_in_file tinFile on tin.id = tinFile.tpkg_id \n" +
                "    join uncl_core.tpkg_out tOut on tinFile.guid_tpkg = tOut.guid_tpkg \n" +
                "    join uncl_core.tpkg_out_file tOutFile on tOut.id = tOutFile.tpkg_id \n" +
                "where tOutFile.guid =:guid and tOut.GUID_TPKG =:guidTpkg \n" +
                "and tinFile.receipt_type_id in(2,3,4,5,6) and tinFile.date_create > :kvitTime";
        SqlParameterSource sqlParameterSource = new MapSqlParameterSource()
                .addValue("guid", guid)
                .addValue("guidTpkg", guidTpkg)
                .addValue("kvitTime", kvitTime);
        return namedParameterJdbcTemplate.query(sql, sqlParameterSource, new BeanPropertyRowMapper<>(TpkgInFile.class));
    }

    @Override
    public List<TpkgInFile> getIesToGuid(String guid) {
        // Same join narrowed to receipt types 2 and 3 and to incoming files whose guid_msg equals
        // that outgoing file guid; there is no time bound.
        String sql = "select tinFile.* from uncl_core.tpkg_in tin\n" +
                "    join uncl_core.tpkg_in_file tinFile on tin.id = tinFile.tpkg_id\n" +
                "    join uncl_core.tpkg_out tOut on tinFile.guid_tpkg = tOut.guid_tpkg\n" +
                "    join uncl_core.tpkg_out_file tOutFile on tOut.id = tOutFile.tpkg_id\n" +
                "where tOutFile.guid =:guid and tinFile.receipt_type_id in(2,3)\n" +
                "and tOutFile.guid = tinFile.guid_msg";
        SqlParameterSource sqlParameterSource = new MapSqlParameterSource()
                .addValue("guid", guid);
        return namedParameterJdbcTemplate.query(sql, sqlParameterSource, new BeanPropertyRowMapper<>(TpkgInFile.class));
    }

    @Override
    public List<TpkgInFile> getKvitMaxTime(String guid, LocalDateTime kvitTime) {
        // Same filter as getIesToGuid plus date_create at or after kvitTime. The bound is
        // inclusive, unlike the strict one in getInFilesByGuidAndGuidTpkgAndDateCreate, so a file
        // created exactly at kvitTime is kept.
        String sql = "select tinFile.*\n" +
                "from uncl_core.tpkg_in tin\n" +
                "         join uncl_core.tpkg_in_file tinFile on tin.id = tinFile.tpkg_id\n" +
                "         join uncl_core.tpkg_out tOut on tinFile.guid_tpkg = tOut.guid_tpkg\n" +
                "         join uncl_core.tpkg_out_file tOutFile on tOut.id = tOutFile.tpkg_id\n" +
                "where tOutFile.guid =:guid \n" +
                "  and tinFile.receipt_type_id in (2, 3)\n" +
                "  and tOutFile.guid = tinFile.guid_msg and tinFile.date_create >= :kvitTime";
        SqlParameterSource sqlParameterSource = new MapSqlParameterSource().addValue("guid", guid).addValue("kvitTime", kvitTime);
        return namedParameterJdbcTemplate.query(sql, sqlParameterSource, new BeanPropertyRowMapper<>(TpkgInFile.class));
    }

    @Override
    public TpkgInFile findByGuid(String guid) {
        String sql = "select * from uncl_core.tpkg_in_file where guid=:g";
        SqlParameterSource sqlParameterSource = new MapSqlParameterSource().addValue("g", guid);
        try {
            return namedParameterJdbcTemplate.queryForObject(sql, sqlParameterSource, new BeanPropertyRowMapper<>(TpkgInFile.class));
        } catch (EmptyResultDataAccessException e) {
            // Handle the case when no records are found
            log.info("No record found in database for " + guid);
            return null;
        }
    }

    @Override
    public List<TpkgInFileDto> findDtoByTpkgInId(Integer tpkgInId, Integer pageIndex, Integer pageSize) {
        // Paging is done entirely by TpkgInFileUiRepo; this method adds no logic.
        return tpkgInFileUiRepo.findDtoByTpkgInId(tpkgInId, pageIndex, pageSize);
    }

    @Override
    public Integer findByTpkgInIdCount(Integer tpkgInId) {
        // Count companion for findDtoByTpkgInId, also delegated.
        return tpkgInFileUiRepo.findByTpkgInIdCount(tpkgInId);
    }
}
