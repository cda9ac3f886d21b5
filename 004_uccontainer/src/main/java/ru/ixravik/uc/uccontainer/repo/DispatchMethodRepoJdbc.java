/*
 * Implements DispatchMethodRepo with plain SQL over the uncl_core.dispatch_method table. Each row
 * is mapped onto a DispatchMethod bean by matching column names to property names.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.DispatchMethod;

@Repository
public class DispatchMethodRepoJdbc
        implements DispatchMethodRepo {

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Setter injection: the template must be set before either query runs, which Spring does when
     * it builds the bean.
     */
    @Autowired
    public void setNamedParameterJdbcTemplate(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    @Override
    public List<DispatchMethod> findAll() {
        String sql = "SELECT * FROM uncl_core.dispatch_method";
        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(DispatchMethod.class));
    }

    @Override
    public DispatchMethod findById(Integer id) {
        try {
            String sql = "SELECT * FROM uncl_core.dispatch_method WHERE id = :id";
            SqlParameterSource namedParameters =
                    new MapSqlParameterSource().addValue("id", id);
            // queryForObject throws when no row matches; the catch below turns that case into
            // null, so callers must check for null rather than catch.
            return namedParameterJdbcTemplate.queryForObject(sql, namedParameters,
                    BeanPropertyRowMapper.newInstance(DispatchMethod.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
