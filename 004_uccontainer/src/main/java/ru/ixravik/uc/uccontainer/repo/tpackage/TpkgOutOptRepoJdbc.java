/*
 * Reads TpkgOutOpt records from uncl_core.tpkg_out_opt with a NamedParameterJdbcTemplate and maps
 * columns to properties by name. findAll returns every row, or an empty list; findById returns one
 * record.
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

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutOpt;

@Repository
public class TpkgOutOptRepoJdbc implements TpkgOutOptRepo {
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * The template is set by setter injection after construction, so the queries work only after
     * Spring has called this.
     */
    @Autowired
    public void setNamedParameterJdbcTemplate(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    @Override
    public List<TpkgOutOpt> findAll() {
        String sql = "SELECT * FROM uncl_core.tpkg_out_opt";

        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(TpkgOutOpt.class));
    }

    /**
     * queryForObject throws when nothing matches, and that case becomes null, so callers must
     * check for null. Several rows with the same id would still throw.
     */
    @Override
    public TpkgOutOpt findById(Integer id) {
        try {
            String sql = "SELECT * FROM uncl_core.tpkg_out_opt WHERE id = :id";
            SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("id", id);
            return namedParameterJdbcTemplate.queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOutOpt.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
