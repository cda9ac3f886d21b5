/*
 * Loads all tpkg_in_file_state rows through NamedParameterJdbcTemplate and maps columns onto
 * TpkgInFileState properties by name.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFileState;

@Repository
public class TpkgInFileStateRepoJdbc implements TpkgInFileStateRepo {
    /**
     * Field-injected, so Spring sets the template only after construction.
     */
    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public List<TpkgInFileState> findAll() {
        // No WHERE or ORDER BY, so every state row comes back in database order.
        String sql = "SELECT * FROM uncl_core.tpkg_in_file_state";
        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(TpkgInFileState.class));
    }
}
