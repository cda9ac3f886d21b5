/*
 * Reads and writes req_view rows with Spring JDBC. The shared JdbcTemplate runs the select, update
 * and delete statements, and a SimpleJdbcInsert prepared in the constructor runs inserts and
 * reports the generated id. BeanPropertyRowMapper fills ReqView beans from result columns by
 * matching names.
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

import ru.ixravik.uc.uccontainer.model.db.ReqView;
import ru.ixravik.uc.uccontainer.utils.Schema;

@Repository
public class ReqViewRepoJdbc implements ReqViewRepo {

    private JdbcTemplate jdbcTemplate;
    private SimpleJdbcInsert simpleJdbcInsert;

    @Autowired
    public ReqViewRepoJdbc(DataSource dataSource, JdbcTemplate jdbcTemplate) {
        // Configured once against Schema.UNCL_CORE and req_view, with id marked as generated, so
        // it is left out of inserted values and returned instead.
        this.simpleJdbcInsert = new SimpleJdbcInsert(dataSource)
                .withSchemaName(Schema.UNCL_CORE.toString())
                .withTableName("req_view")
                .usingGeneratedKeyColumns("id");
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public List<ReqView> findAll() {
        String sql = "select * from uncl_core.req_view";
        return jdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(ReqView.class));
    }

    @Override
    public ReqView findById(Integer id) {
        String sql = "select * from uncl_core.req_view where id = ?";
        Object[] param = new Object[1];
        param[0] = id;

        // Throws EmptyResultDataAccessException when no row matches, rather than returning null.
        return jdbcTemplate.queryForObject(sql, param, BeanPropertyRowMapper.newInstance(ReqView.class));
    }

    @Override
    public Integer insert(ReqView reqView) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("to_id_pak", reqView.getToIdPak());
        parameters.put("view_id", reqView.getViewId());
        parameters.put("view_name", reqView.getViewName());
        parameters.put("alias", reqView.getAlias());
        parameters.put("date_schema", reqView.getDateSchema());

        // Keys are column names; the generated id arrives as a Number and intValue narrows it to
        // Integer.
        return simpleJdbcInsert.executeAndReturnKey(parameters).intValue();
    }

    @Override
    public int update(ReqView reqView) {
        // Order must match the placeholders in the statement below, with id last for the where
        // clause; the result counts changed rows, 0 for an unknown id.
        Object[] params = new Object[] { reqView.getToIdPak(), reqView.getViewId(), reqView.getViewName(),
                reqView.getAlias(), reqView.getDateSchema(), reqView.getId()};
        String sql = "update uncl_core.req_view set to_id_pak = ?, view_id = ?, view_name = ?, alias = ?, " +
                "date_schema = ? where id = ?";

        return jdbcTemplate.update(sql, params);
    }

    @Override
    public int deleteById(Integer id) {
        String sql = "delete from uncl_core.req_view where id = ?";

        // Returns the number of deleted rows, 0 when the id was absent.
        return jdbcTemplate.update(sql, new Object[] {id});
    }
}
