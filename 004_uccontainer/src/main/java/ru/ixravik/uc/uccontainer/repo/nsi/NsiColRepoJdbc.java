/*
 * Stores NsiCol records in the nsi_col table through Spring JDBC, keyed by a generated id and
 * grouped by to_id_nsi. Reads and deletes use the shared JdbcTemplate with one positional
 * parameter. Single and batch inserts go through one SimpleJdbcInsert built in the constructor
 * from the DataSource.
 */
package ru.ixravik.uc.uccontainer.repo.nsi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.NsiCol;
import ru.ixravik.uc.uccontainer.utils.Schema;

@Repository
public class NsiColRepoJdbc implements NsiColRepo {

    private final static Logger log = LoggerFactory.getLogger(NsiColRepoJdbc.class);

    private JdbcTemplate jdbcTemplate;
    private SimpleJdbcInsert simpleJdbcInsert;

    @Autowired
    public NsiColRepoJdbc(DataSource dataSource, JdbcTemplate jdbcTemplate) {
        // Built once and reused by insert and insertBatch; the id column is left out of inserted
        // values and read back as the generated key.
        this.simpleJdbcInsert = new SimpleJdbcInsert(dataSource).withSchemaName(Schema.UNCL_NSI.toString())
                .withTableName("nsi_col").usingGeneratedKeyColumns("id");
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public List<NsiCol> findByToIdNsi(Long toIdNsi) {
        String sql = "SELECT * FROM uncl_nsi.nsi_col where to_id_nsi = ?";
        Object[] params = new Object[]{ toIdNsi };
        // BeanPropertyRowMapper fills NsiCol properties by column name, so an underscored column
        // such as to_id_nsi matches a camel-case property such as toIdNsi.
        return jdbcTemplate.query(sql, params, BeanPropertyRowMapper.newInstance(NsiCol.class));

    }

    @Override
    public Integer insert(NsiCol nsiCol) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("to_id_nsi", nsiCol.getToIdNsi());
        parameters.put("name", nsiCol.getName());
        parameters.put("name_rus", nsiCol.getNameRus());
        // The database assigns id, and its Number key is returned as an int.
        Number key = simpleJdbcInsert.executeAndReturnKey(parameters);
        return key.intValue();
    }

    @Override
    public int[] insertBatch(List<NsiCol> nsiCols) {
        // Each NsiCol becomes a parameter source read through its bean properties; the result
        // holds one update count per element, in list order.
        SqlParameterSource[] batch = SqlParameterSourceUtils.createBatch(nsiCols.toArray());
        return simpleJdbcInsert.executeBatch(batch);
    }

    @Override
    public int deleteByToIdNsi(Long toIdNsi) {
        String sql = "delete from uncl_nsi.nsi_col where to_id_nsi = ?";
        return jdbcTemplate.update(sql, new Object[]{toIdNsi});
    }
}
