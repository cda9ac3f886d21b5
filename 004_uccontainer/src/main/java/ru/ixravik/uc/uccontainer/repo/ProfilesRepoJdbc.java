/*
 * Reads, inserts and updates rows of the uncl_core.profile table and checks that the table can be
 * queried at all. Inserts go through a SimpleJdbcInsert built once in the constructor from the
 * DataSource. Lookups and updates use the injected JdbcTemplate with positional placeholders. Rows
 * are mapped to ProfileInfo by matching column names to bean properties.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.ProfileInfo;

@Repository
public class ProfilesRepoJdbc implements ProfilesRepo {
    private final static Logger log = LoggerFactory.getLogger(ProfilesRepoJdbc.class);
    private final static String SCHEMA = "uncl_core";
    private final static String TABLE = "profile";

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    SimpleJdbcInsert simpleJdbcInsert;

    /**
     * The id column is declared as generated, so insert never supplies it. Because insert calls
     * execute rather than a key-returning variant, the new id is not written back into the
     * ProfileInfo.
     */
    public ProfilesRepoJdbc(DataSource dataSource) {        
        this.simpleJdbcInsert = new SimpleJdbcInsert(dataSource)
                .withSchemaName(SCHEMA)
                .withTableName(TABLE)
                .usingGeneratedKeyColumns("id");
    }

    @Override
    public ProfileInfo findByName(String name) {
        try {
            String sql = String.format("select * from %s.%s where UA_NAME = ?", SCHEMA, TABLE);
            Object[] param = new Object[1];
            param[0] = name;
            // Zero matching rows make queryForObject throw EmptyResultDataAccessException, which
            // becomes null. Two rows with the same UA_NAME raise a different exception that is not
            // caught here.
            return jdbcTemplate.queryForObject(sql, param, BeanPropertyRowMapper.newInstance(ProfileInfo.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }

    }

    @Override
    public void insert(ProfileInfo profileInfo) {
        // Map keys must match column names in the table metadata that SimpleJdbcInsert reads. Id
        // is left out because the database generates it.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("ua_name", profileInfo.getUaName());
        parameters.put("path", profileInfo.getPath());
        parameters.put("file_name", profileInfo.getFileName());
        simpleJdbcInsert.execute(parameters);
    }

    @Override
    public void update(ProfileInfo profileInfo) {
        // The array order must follow the placeholders in the SQL below, with id last for the
        // where clause. If no row has that id, nothing changes and no error is raised.
        Object[] params = new Object[4];
        params[0] = profileInfo.getUaName();
        params[1] = profileInfo.getPath();
        params[2] = profileInfo.getFileName();
        params[3] = profileInfo.getId();
        String sql = String.format("update %s.%s set ua_name = ?, path = ?, file_name = ? where id = ?", SCHEMA, TABLE);
        jdbcTemplate.update(sql, params);
    }

    @Override
    public boolean hasAccess() {
        try {
            String sql = String.format("select 1 from %s.%s", SCHEMA, TABLE);
            // Any failure, such as a missing table or lacking privileges, is logged and reported
            // as false rather than thrown.
            jdbcTemplate.queryForList(sql);
            return true;
        } catch (Exception e) {
            log.error("Profile table access check failed", e);
            return false;
        }
    }
}
