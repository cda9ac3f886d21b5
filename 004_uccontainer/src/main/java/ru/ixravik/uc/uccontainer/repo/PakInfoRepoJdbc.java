/*
 * Implements PakInfoRepo with JDBC against the pak_info table in the UNCL_CORE schema. Reads use
 * JdbcTemplate or NamedParameterJdbcTemplate and map each row onto PakInfo by column name. Inserts
 * go through a SimpleJdbcInsert that returns the generated id. insert and update list the same
 * twelve columns, so a new column has to be added to both.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.model.db.PakInfo;
import ru.ixravik.uc.uccontainer.utils.Schema;

@Repository
public class PakInfoRepoJdbc implements PakInfoRepo {

    private static final Logger log = LoggerFactory.getLogger(PakInfoRepoJdbc.class);

    /**
     * These names are formatted into the SQL text, not bound as parameters. findAllSearch spells
     * out uncl_core.pak_info itself, so it does not follow changes to these two fields.
     */
    private static String schema = Schema.UNCL_CORE.toString();
    private static String table = "pak_info";

    private JdbcTemplate jdbcTemplate;
    private SimpleJdbcInsert simpleJdbcInsert;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Autowired
    public PakInfoRepoJdbc(DataSource dataSource, JdbcTemplate jdbcTemplate, NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        // Column metadata for the insert is read from the database on first execution; the
        // database fills id, and that generated value is returned.
        this.simpleJdbcInsert = new SimpleJdbcInsert(dataSource)
                .withSchemaName(schema)
                .withTableName(table)
                .usingGeneratedKeyColumns("id");
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    @Override
    public List<PakInfo> findAll() {
        String sql = String.format("select * from %s.%s", schema, table);
        return jdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(PakInfo.class));
    }

    @Override
    public List<PakInfo> findAllSearch(String nameRus, Date dateStart, Date dateRelease) {
        StringBuilder sql = new StringBuilder(200);
        // The constant 1=1 lets each optional filter below start with 'and' whatever came before
        // it. When all three arguments are empty, the query returns the whole table.
        sql.append("select * from uncl_core.pak_info where 1=1 ");
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();

        // Example: nameRus 'Pak' binds '%Pak%' and both sides are lowercased, so 'MyPAKset'
        // matches; an empty or null name skips the filter.
        if (!StringUtils.isEmpty(nameRus)) {
            sql.append(" and lower(name_rus) like lower(:nameRus) ");
            mapSqlParameterSource.addValue("nameRus", "%" + nameRus + "%", Types.VARCHAR);
        }
        // For a Date, StringUtils.isEmpty is true only for null, so any non-null date adds an
        // exact-equality filter.
        if (!StringUtils.isEmpty(dateStart)) {
            sql.append(" and date_start = :dateStart ");
            mapSqlParameterSource.addValue("dateStart", dateStart, Types.DATE);
        }
        if (!StringUtils.isEmpty(dateRelease)) {
            sql.append(" and date_release = :dateRelease ");
            mapSqlParameterSource.addValue("dateRelease", dateRelease, Types.DATE);
        }
        // Logs only the SQL text; the bound values are not included.
        log.info("SQL: " + sql.toString());
        return namedParameterJdbcTemplate.query(sql.toString(), mapSqlParameterSource, BeanPropertyRowMapper.newInstance(PakInfo.class));
    }


    /**
     * Unlike the lookups in PluginRepoJdbc, a missing row here reaches the caller as
     * EmptyResultDataAccessException, not null.
     */
    @Override
    public PakInfo findById(Integer id) {
        String sql = String.format("select * from %s.%s where id = ?", schema, table);
        Object[] param = {id};
        //noinspection ConstantConditions
        return jdbcTemplate.queryForObject(sql, param, BeanPropertyRowMapper.newInstance(PakInfo.class));
    }

    @Override
    public PakInfo findByOuidAndDateStartAndMaxDateRelease(Integer ouid, Date dateStart) {
        // Picks the row with the latest date_release among rows with this ouid and dateStart. The
        // four values fill the placeholders in order: outer query first, then the subquery. No
        // match throws, and two rows sharing that latest date_release make queryForObject throw
        // too.
        String sql = String.format(
                "select * from %s.%s where ouid = ? and date_start = ? and " +
                        "date_release = (select max(pi.date_release) from %s.%s pi where ouid = ? and " +
                        "date_start = ?)", schema, table, schema, table);
        Object[] param = {ouid, dateStart, ouid, dateStart};
        //noinspection ConstantConditions
        return jdbcTemplate.queryForObject(sql, param, BeanPropertyRowMapper.newInstance(PakInfo.class));
    }

    @Override
    public PakInfo findByOuidAndDateStartAndDateStartCtrlAndMaxDateRelease(Integer ouid, Date dateStart, Date dateStartCtrl) {
        // Same as the lookup above, with date_start_ctrl added to both the outer filter and the
        // subquery, so six values are bound.
        String sql = String.format(
                "select * from %s.%s where ouid = ? and date_start = ? and date_start_ctrl = ? and " +
                        "date_release = (select max(pi.date_release) from %s.%s pi where ouid = ? and " +
                        "date_start = ? and date_start_ctrl = ?)", schema, table, schema, table);
        Object[] param = {ouid, dateStart, dateStartCtrl, ouid, dateStart, dateStartCtrl};
        //noinspection ConstantConditions
        return jdbcTemplate.queryForObject(sql, param, BeanPropertyRowMapper.newInstance(PakInfo.class));
    }

    @Override
    public Integer insert(PakInfo pakInfo) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("ouid", pakInfo.getOuid());
        parameters.put("name_rus", pakInfo.getNameRus());
        parameters.put("version", pakInfo.getVersion());
        parameters.put("date_start", pakInfo.getDateStart());
        parameters.put("date_release", pakInfo.getDateRelease());
        parameters.put("date_start_ctrl", pakInfo.getDateStartCtrl());
        parameters.put("description", pakInfo.getDescription());
        parameters.put("complects", pakInfo.getComplects());
        parameters.put("plugin_id", pakInfo.getPlugId());
        parameters.put("plugin_version", pakInfo.getPlugVersion());
        parameters.put("literal_export", pakInfo.getLiteralExport());
        parameters.put("zip_name", pakInfo.getZipName());

        // Map keys are column names; executeAndReturnKey yields the generated id as a Number,
        // narrowed here to int.
        return simpleJdbcInsert.executeAndReturnKey(parameters).intValue();
    }

    @Override
    public int update(PakInfo pakInfo) {
        // Values follow the placeholder order of the statement below, with id last for the where
        // clause; reordering either side shifts every column.
        Object[] params = {
                pakInfo.getOuid(),
                pakInfo.getNameRus(),
                pakInfo.getVersion(),
                pakInfo.getDateStart(),
                pakInfo.getDateRelease(),
                pakInfo.getDateStartCtrl(),
                pakInfo.getDescription(),
                pakInfo.getComplects(),
                pakInfo.getPlugId(),
                pakInfo.getPlugVersion(),
                pakInfo.getLiteralExport(),
                pakInfo.getZipName(),
                pakInfo.getId()
        };

        String sql = String.format(
                "update %s.%s set ouid = ?, name_rus = ?, version = ?, date_start = ?, date_release = ?," +
                        " date_start_ctrl = ?, description = ?, complects = ?, plugin_id = ?, plugin_version = ?," +
                        " literal_export = ?, zip_name = ? where id = ?", schema, table);
        // Returns the number of rows changed, so 0 means no row had this id.
        return jdbcTemplate.update(sql, params);
    }

    @Override
    public int deleteById(Integer id) {
        String sql = String.format("delete from %s.%s where id = ?", schema, table);
        // Returns how many rows were deleted, 0 when no row had this id.
        return jdbcTemplate.update(sql, id);
    }
}
