/*
 * Reads the whole uncl_core.receive_method table through the injected NamedParameterJdbcTemplate
 * and maps each row onto a TpkgInReceiveMethod bean by matching column names to bean properties.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInReceiveMethod;

@Repository
public class TpkgInReceiveMethodRepoJdbc implements TpkgInReceiveMethodRepo {

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public List<TpkgInReceiveMethod> findAll() {
        String sql = "SELECT * FROM uncl_core.receive_method";
        // BeanPropertyRowMapper matches snake_case columns to camelCase setters and by default
        // ignores columns with no matching property; an empty table gives an empty list.
        return this.namedParameterJdbcTemplate.
                query(sql, BeanPropertyRowMapper.newInstance(TpkgInReceiveMethod.class));
    }

}
