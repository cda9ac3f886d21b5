/*
 * JDBC implementation of TpkgOutTypeRepo over uncl_core.tpkg_out_type. It uses a setter-injected
 * NamedParameterJdbcTemplate and BeanPropertyRowMapper to turn each row into a TpkgOutType by
 * matching column names to properties.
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

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutType;

@Repository
public class TpkgOutTypeRepoJdbc implements TpkgOutTypeRepo {
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Autowired
    public void setNamedParameterJdbcTemplate(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    @Override
    public List<TpkgOutType> findAll() {
        String sql = "SELECT * FROM uncl_core.tpkg_out_type";

        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(TpkgOutType.class));
    }

    @Override
    public List<TpkgOutType> findAllExceptTk() {
        // Works like findAll but leaves out the row whose id is 1. The filter is fixed in the SQL,
        // so excluding any other id needs a changed query.
        String sql = "SELECT * FROM uncl_core.tpkg_out_type where id<>1 ";

        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(TpkgOutType.class));
    }

    @Override
    public TpkgOutType findById(Integer id) {
        try{
            String sql = "SELECT * FROM uncl_core.tpkg_out_type WHERE id = :id";
            SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("id", id);
            return namedParameterJdbcTemplate.queryForObject(sql, namedParameters,
                BeanPropertyRowMapper.newInstance(TpkgOutType.class));
        } catch (EmptyResultDataAccessException e){
            return null;
        }
    }
}
