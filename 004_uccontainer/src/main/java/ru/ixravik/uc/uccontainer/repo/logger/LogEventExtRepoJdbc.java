/*
 * Inserts log event rows through plain JDBC instead of JPA and returns the database-generated id.
 * The SimpleJdbcInsert is bound once, in the constructor, to the schema and table and to the
 * generated id column. It reads the table metadata on its first use. Each call to insert builds a
 * map from column names to the event's values and runs one insert statement.
 */
package ru.ixravik.uc.uccontainer.repo.logger;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.logger.LogEventExt;
import ru.ixravik.uc.uccontainer.utils.Schema;

@Repository
public class LogEventExtRepoJdbc implements LogEventExtRepo {
    private static final Logger log = LoggerFactory.getLogger(LogEventExtRepoJdbc.class);
    private static String schema = Schema.UNCL_CORE.toString();
    private static String table = "log_event_ext";
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private JdbcTemplate jdbcTemplate;
    private ModelMapper modelMapper;
    private SimpleJdbcInsert simpleJdbcInsert;

    @Autowired
    public LogEventExtRepoJdbc(DataSource dataSource, NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                           JdbcTemplate jdbcTemplate,
                           ModelMapper modelMapper) {
        // Marking id as the generated key column keeps it out of the insert and makes
        // executeAndReturnKey return its value.
        this.simpleJdbcInsert = new SimpleJdbcInsert(dataSource)
                .withSchemaName(schema)
                .withTableName(table)
                .usingGeneratedKeyColumns("id");
        this.namedParameterJdbcTemplate= namedParameterJdbcTemplate;
        this.jdbcTemplate = jdbcTemplate;
        this.modelMapper = modelMapper;
    }

    @Override
    public Long insert(LogEventExt logEventExt) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("LOG_ACTION_EXT_ID", logEventExt.getLogActionExt().getId());
        parameters.put("msg", logEventExt.getMsg());
        parameters.put("SOURCE_EVENT", logEventExt.getSourceEvent());
        parameters.put("TS", logEventExt.getTs());
        parameters.put("STATE_ID",  logEventExt.getStateId());
        parameters.put("REMOTE_HOST",  logEventExt.getRemoteHost());
        // The returned Number is turned into a Long, and that value becomes the new event's id.
        return simpleJdbcInsert.executeAndReturnKey(parameters).longValue();
    }
}
