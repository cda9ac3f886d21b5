/*
 * Implements PluginRepo with JDBC against uncl_core.plugin. Lookups map rows onto Plugin by column
 * name and return null when no row matches. insert goes through a SimpleJdbcInsert that returns
 * the generated id. update binds named parameters read from the Plugin bean's getters.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.Plugin;
import ru.ixravik.uc.uccontainer.utils.Schema;

@Repository
public class PluginRepoJdbc implements PluginRepo {

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private JdbcTemplate jdbcTemplate;
    private SimpleJdbcInsert simpleJdbcInsert;

    @Autowired
    public PluginRepoJdbc(DataSource dataSource, NamedParameterJdbcTemplate namedParameterJdbcTemplate, JdbcTemplate jdbcTemplate) {
        // The schema comes from Schema.UNCL_CORE here, while the other statements in this class
        // spell the schema out in their SQL text.
        this.simpleJdbcInsert = new SimpleJdbcInsert(dataSource)
                .withSchemaName(Schema.UNCL_CORE.toString())
                .withTableName("plugin")
                .usingGeneratedKeyColumns("id");
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public List<Plugin> findAll() {
        String sql = "select * from uncl_core.plugin";
        return jdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(Plugin.class));
    }

    @Override
    public Plugin findById(Long id) {
        try {
            String sql = "select * from uncl_core.plugin where id = ?";
            Object[] param = {id};
            //noinspection ConstantConditions
            return jdbcTemplate.queryForObject(sql, param, BeanPropertyRowMapper.newInstance(Plugin.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public Long insert(Plugin plugin) {
        // Only pluginId, pluginName and pluginNameRus come from the argument. version and the six
        // flag columns get fixed values, so other fields set on the Plugin are not stored.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("plugin_id", plugin.getPluginId());
        parameters.put("plugin_name", plugin.getPluginName());
        parameters.put("plugin_name_rus", plugin.getPluginNameRus());
        parameters.put("version", "0.0.1");
        parameters.put("visible", 1);
        parameters.put("autostart", 1);
        parameters.put("port", 1);
        parameters.put("business", 1);
        parameters.put("role_mode", 1);
        parameters.put("db_required", 1);

        // The generated id is returned as a long; the argument's own id is neither read nor set.
        return simpleJdbcInsert.executeAndReturnKey(parameters).longValue();
    }

    @Override
    public int update(Plugin plugin) {
        // Each :name placeholder is resolved from the matching getter on plugin, so getId must
        // return the row to change. Only the three name columns are written, and the result is the
        // count of rows updated.
        String sql = "update uncl_core.plugin set plugin_id=:pluginId, plugin_name=:pluginName, plugin_name_rus=:pluginNameRus where id=:id";
        SqlParameterSource namedParameters = new BeanPropertySqlParameterSource(plugin);
        return namedParameterJdbcTemplate.update(sql, namedParameters);
    }

    @Override
    public int deleteById(Long id) {
        String sql = "delete from uncl_core.plugin where id = ?";
        return jdbcTemplate.update(sql, id);
    }

    @Override
    public Plugin findByPluginId(String pluginId) {
        try {
            // queryForObject expects exactly one row: none gives null through the catch, while
            // several rows sharing this pluginId still throw.
            String sql = "select * from uncl_core.plugin where plugin_id = ?";
            Object[] param = {pluginId};
            //noinspection ConstantConditions
            return jdbcTemplate.queryForObject(sql, param, BeanPropertyRowMapper.newInstance(Plugin.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public Plugin findByPluginName(String pluginName) {
        try {
            // Matches the name case-insensitively, so 'Foo' finds 'foo'. The empty-string
            // concatenation turns a null argument into the text null, which is then searched for
            // like any other name.
            String sql = "select * from uncl_core.plugin where lower(plugin_name) = lower(?)";
            Object[] param = {"" + pluginName};
            //noinspection ConstantConditions
            return jdbcTemplate.queryForObject(sql, param, BeanPropertyRowMapper.newInstance(Plugin.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
