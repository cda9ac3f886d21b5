/*
 * Reads file states from uncl_core.tpkg_out_file_state through a NamedParameterJdbcTemplate and
 * maps columns to TpkgOutFileState properties by name. findAll returns every row, and findById
 * returns one state or null. TpkgOutFileRepoJdbc relies on that null to leave a DTO's status
 * unset.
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

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileState;

@Repository
public class TpkgOutFileStateRepoJdbc implements TpkgOutFileStateRepo {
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
    public List<TpkgOutFileState> findAll() {
        String sql = "SELECT * FROM uncl_core.tpkg_out_file_state";

        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(TpkgOutFileState.class));
    }

    /**
     * No matching row, including for a null id, gives null instead of Spring's empty-result
     * exception.
     */
    @Override
    public TpkgOutFileState findById(Integer id) {
        try {
            String sql = "SELECT * FROM uncl_core.tpkg_out_file_state WHERE id = :id";
            SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("id", id);
            return namedParameterJdbcTemplate.queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(TpkgOutFileState.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }



}
