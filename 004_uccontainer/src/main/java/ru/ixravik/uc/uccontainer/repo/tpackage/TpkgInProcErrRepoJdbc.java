/*
 * Loads all tpkg_in_proc_err rows through NamedParameterJdbcTemplate and maps columns onto
 * TpkgInProcErr properties by name.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInProcErr;

@Repository
public class TpkgInProcErrRepoJdbc implements TpkgInProcErrRepo {
    /**
     * Field-injected, so Spring sets the template only after construction.
     */
    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    @Override
    public List<TpkgInProcErr> findAll() {
        // No WHERE or ORDER BY, so every error row comes back in database order.
        String sql = "SELECT * FROM uncl_core.tpkg_in_proc_err";
        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(TpkgInProcErr.class));
    }
}
