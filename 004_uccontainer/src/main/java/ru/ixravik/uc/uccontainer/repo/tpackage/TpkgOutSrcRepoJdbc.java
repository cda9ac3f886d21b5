/*
 * Plain JDBC implementation of TpkgOutSrcRepo that reads uncl_core.tpkg_out_src through a
 * setter-injected NamedParameterJdbcTemplate and maps columns to TpkgOutSrc properties by name.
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

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSrc;

@Repository
public class TpkgOutSrcRepoJdbc implements TpkgOutSrcRepo {
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Autowired
    public void setNamedParameterJdbcTemplate(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    @Override
    public List<TpkgOutSrc> findAll() {
        String sql = "SELECT * FROM uncl_core.tpkg_out_src";

        // BeanPropertyRowMapper matches each snake_case column to its camelCase property and skips
        // columns with no matching property.
        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(TpkgOutSrc.class));
    }

    @Override
    public TpkgOutSrc findById(Integer id) {
        try{
            String sql = "SELECT * FROM uncl_core.tpkg_out_src WHERE id = :id";
            SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("id", id);
            return namedParameterJdbcTemplate.queryForObject(sql, namedParameters,
                BeanPropertyRowMapper.newInstance(TpkgOutSrc.class));
        } catch (EmptyResultDataAccessException e){
            return null;
        }
    }
}
