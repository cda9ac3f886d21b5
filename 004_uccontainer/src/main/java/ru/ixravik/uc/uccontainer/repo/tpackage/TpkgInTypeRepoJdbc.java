/*
 * Reads the whole uncl_core.tpkg_in_type table and maps each row onto a TpkgInType bean by
 * matching column names to properties.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInType;

@Repository
public class TpkgInTypeRepoJdbc implements TpkgInTypeRepo {

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public List<TpkgInType> findAll() {
        String sql = "SELECT * FROM uncl_core.tpkg_in_type";
        // Each call queries the table anew, and an empty table gives an empty list rather than
        // null.
        return this.namedParameterJdbcTemplate.
                query(sql, BeanPropertyRowMapper.newInstance(TpkgInType.class));
    }

}
