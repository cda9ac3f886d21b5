/*
 * Reads and writes req_nsi rows through Spring JDBC. Selects, update and delete run plain SQL on
 * the shared JdbcTemplate, while inserts go through a SimpleJdbcInsert built once in the
 * constructor. BeanPropertyRowMapper turns each row into a ReqNsi bean by matching column names to
 * bean properties.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.ReqNsi;
import ru.ixravik.uc.uccontainer.utils.Schema;

@Repository
public class ReqNsiRepoJdbc implements ReqNsiRepo {

    private JdbcTemplate jdbcTemplate;
    private SimpleJdbcInsert simpleJdbcInsert;

    @Autowired
    public ReqNsiRepoJdbc(DataSource dataSource, JdbcTemplate jdbcTemplate) {
        // Bound to req_nsi in the Schema.UNCL_CORE schema, with id declared as database-generated,
        // so insert leaves id out and reads it back instead.
        this.simpleJdbcInsert = new SimpleJdbcInsert(dataSource)
                .withSchemaName(Schema.UNCL_CORE.toString())
                .withTableName("req_nsi")
                .usingGeneratedKeyColumns("id");
        this.jdbcTemplate = jdbcTemplate;
    }
    @Override
    public List<ReqNsi> findAll() {
        String sql = "select * from uncl_core.req_nsi";

        return jdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(ReqNsi.class));
    }

    @Override
    public ReqNsi findById(Integer id) {
        String sql = "select * from uncl_core.req_nsi where id = ?";
        Object[] param = new Object[1];
        param[0] = id;

        // queryForObject expects exactly one row: an id with no row throws
        // EmptyResultDataAccessException rather than returning null.
        return jdbcTemplate.queryForObject(sql, param, BeanPropertyRowMapper.newInstance(ReqNsi.class));
    }

    @Override
    public Integer insert(ReqNsi reqNsi) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("spr_id", reqNsi.getSprId());
        parameters.put("to_id_pak", reqNsi.getToIdPak());
        parameters.put("spr_name", reqNsi.getSprName());
        parameters.put("alias", reqNsi.getAlias());
        parameters.put("date_schema", reqNsi.getDateSchema());

        // Map keys are column names and only these five are written; the generated key comes back
        // as a Number and is narrowed to Integer.
        return simpleJdbcInsert.executeAndReturnKey(parameters).intValue();
    }

    @Override
    public int update(ReqNsi reqNsi) {
        // Values must follow the placeholder order below, so to_id_pak comes before spr_id, unlike
        // in insert; id goes last for the where clause.
        Object[] params = new Object[] { reqNsi.getToIdPak(), reqNsi.getSprId(), reqNsi.getSprName(), reqNsi.getAlias(),
                reqNsi.getDateSchema(), reqNsi.getId()};
        String sql = "update uncl_core.req_nsi set to_id_pak = ?, spr_id = ?, spr_name = ?, alias = ?, date_schema = ? where id = ?";

        return jdbcTemplate.update(sql, params);
    }

    @Override
    public int deleteById(Integer id) {
        String sql = "delete from uncl_core.req_nsi where id = ?";

        // Returns how many rows were removed, so 0 means no row had this id.
        return jdbcTemplate.update(sql, new Object[] {id});
    }
}
