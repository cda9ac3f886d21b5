/*
 * JDBC implementation of TpkgOutStateRepo over uncl_core.tpkg_out_state. Both methods run SQL
 * through the setter-injected NamedParameterJdbcTemplate and build TpkgOutState beans from rows by
 * column name.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutState;

@Repository
public class TpkgOutStateRepoJdbc implements TpkgOutStateRepo {
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Autowired
    public void setNamedParameterJdbcTemplate(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    @Override
    public List<TpkgOutState> findAll() {
        String sql = "SELECT * FROM uncl_core.tpkg_out_state";

        // An empty table gives an empty list, not null.
        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(TpkgOutState.class));
    }

    @Override
    public TpkgOutState findById(Integer id) {
        try{
            String sql = "SELECT * FROM uncl_core.tpkg_out_state WHERE id = :id";
            // The id is bound as a named parameter and is not concatenated into the SQL.
            SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("id", id);
            return namedParameterJdbcTemplate.queryForObject(sql, namedParameters,
                BeanPropertyRowMapper.newInstance(TpkgOutState.class));
        } catch (EmptyResultDataAccessException e){
            return null;
        }
    }
}
