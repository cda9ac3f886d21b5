/*
 * Reads reference rows from uncl_core.rep_status, either all at once or one by its code. Columns
 * are mapped to RepStatus properties by name.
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

import ru.ixravik.uc.uccontainer.model.db.RepStatus;

@Repository
public class RepStatusRepoJdbc {
    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * An empty table yields an empty list, not null.
     */
    public List<RepStatus> findAll() {
        String sql = "select * from uncl_core.rep_status";
        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(RepStatus.class));
    }

    /**
     * Returns null when no row matches. A null code also returns null, because the SQL comparison
     * code = NULL is never true, so no row is found.
     */
    public RepStatus findByCode(Integer code) {
        try {
            String sql = "select * from uncl_core.rep_status where code = :code";
            SqlParameterSource namedParameters = new MapSqlParameterSource()
                    .addValue("code", code);
            return namedParameterJdbcTemplate.queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(RepStatus.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
