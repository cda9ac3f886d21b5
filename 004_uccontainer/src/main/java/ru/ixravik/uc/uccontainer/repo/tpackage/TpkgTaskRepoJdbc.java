/*
 * JDBC implementation of TpkgTaskRepo that reads all of uncl_core.tpkg_task into TpkgTask beans,
 * matching columns to properties by name.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTask;

@Repository
public class TpkgTaskRepoJdbc implements TpkgTaskRepo {
    /**
     * Injected straight into the field, unlike the setter injection in the sibling repositories.
     */
    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public List<TpkgTask> findAll() {
        String sql = "SELECT * FROM uncl_core.tpkg_task";

        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(TpkgTask.class));
    }
}
