/*
 * Reads and writes rows of the UNCL_CORE.LOG_ACTION_EXT action log with Spring JDBC, building
 * paged, filtered, sorted and grouped queries as SQL text plus named parameters. Most list queries
 * start from a common CTE that joins each action to its state name and splits TSBEG into
 * year-to-minute columns. The constructor picks the EXTRACT or DATEPART form of that CTE from the
 * configured driver and records the choice in isMSSQL, which the date filter and getFilterKeys
 * also read. Each query builder appends its where clause, then the per-user profile restriction,
 * then ordering, then the page fetch, so these calls must run in that order. Action rows mapped to
 * LogActionDto then get their events attached by a second query, whose rows are grouped by action
 * id in memory.
 */
package ru.ixravik.uc.uccontainer.repo.logger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.LogEventDto;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionState;
import ru.ixravik.uc.uccontainer.model.db.logger.LogEventState;
import ru.ixravik.uc.uccontainer.model.dto.FilterDto;
import ru.ixravik.uc.uccontainer.model.dto.LogActionDto;
import ru.ixravik.uc.uccontainer.model.dto.devextreme.FilterKeyDE;
import ru.ixravik.uc.uccontainer.model.dto.devextreme.GroupDE;
import ru.ixravik.uc.uccontainer.model.dto.devextreme.SortDE;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.repo.jdbc.JdbcUtils;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.utils.Schema;

@Repository
public class LogActionExtRepoJdbc implements LogActionExtRepo {
    private final static Logger log = LoggerFactory.getLogger(LogActionExtRepoJdbc.class);
    private final static String SCHEMA = Schema.UNCL_CORE.toString();
    private final static String TABLE = "log_action_ext";
    /**
     * Column names taken from request data are spliced into SQL text, so they must match this
     * pattern: a letter or underscore, then letters, digits or underscores. For example, stateName
     * passes, while "tsbeg desc" or "a.b" do not.
     */
    private final static Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private final static String SQL_L = "with l as (SELECT lae.id AS ID, ACTION_ID AS ACTIONID, ACTION_NAME AS ACTIONNAME, msg, PLUGIN_NAME_RUS AS PLUGINNAMERUS,\n" +
            "PLUGIN_VERSION AS PLUGINVERSION, TSBEG, TSEND, STATE_ID, PROFILE, \n" +
            "REMOTE_HOST as REMOTEHOST, \n" +
            "las.STATE_NAME as stateName, \n" +
            "EXTRACT (YEAR FROM TSBEG) AS YEAR, EXTRACT (MONTH FROM TSBEG) AS MONTH, EXTRACT (DAY FROM TSBEG) AS DAY, EXTRACT (HOUR FROM TSBEG) AS HOUR, EXTRACT (MINUTE FROM TSBEG) AS MINUTE \n" +
            "FROM UNCL_CORE.LOG_ACTION_EXT lae \n" +
            "LEFT JOIN UNCL_CORE.LOG_ACTION_STATE las ON lae.STATE_ID = las.ID) \n";
    /**
     * Same CTE as the default, with DATEPART in place of EXTRACT; callers append the final SELECT.
     * Its column order fixes the positions LogActionDtoMapper reads: ID, ACTIONID, ACTIONNAME,
     * msg, PLUGINNAMERUS, PLUGINVERSION, TSBEG, TSEND, STATE_ID, PROFILE and REMOTEHOST are
     * positions 1 to 11.
     */
    private final static String SQL_MS = "with l as (SELECT lae.id AS ID, ACTION_ID AS ACTIONID, ACTION_NAME AS ACTIONNAME, msg, PLUGIN_NAME_RUS AS PLUGINNAMERUS,\n" +
            "PLUGIN_VERSION AS PLUGINVERSION, TSBEG, TSEND, STATE_ID, PROFILE, \n" +
            "REMOTE_HOST as REMOTEHOST, \n" +
            "las.STATE_NAME as stateName, \n" +
            "DATEPART(YEAR, TSBEG) AS YEAR, DATEPART(MONTH, TSBEG) AS MONTH, DATEPART(DAY, TSBEG) AS DAY, DATEPART(HOUR, TSBEG) AS HOUR, DATEPART(MINUTE, TSBEG) AS MINUTE  \n" +
            "FROM UNCL_CORE.LOG_ACTION_EXT lae \n" +
            "LEFT JOIN UNCL_CORE.LOG_ACTION_STATE las ON lae.STATE_ID = las.ID) \n";
    /**
     * Base row query over the CTE. It ends with a space so a where clause can be appended
     * directly, and the constructor replaces it with the DATEPART form when the driver name
     * contains microsoft.
     */
    private String sql="with l as (SELECT lae.id AS ID, ACTION_ID AS ACTIONID, ACTION_NAME AS ACTIONNAME, msg, PLUGIN_NAME_RUS AS PLUGINNAMERUS,\n" +
            "PLUGIN_VERSION AS PLUGINVERSION, TSBEG, TSEND, STATE_ID, PROFILE, \n" +
            "REMOTE_HOST as REMOTEHOST, \n" +
            "las.STATE_NAME as stateName, \n" +
            "EXTRACT (YEAR FROM TSBEG) AS YEAR, EXTRACT (MONTH FROM TSBEG) AS MONTH, EXTRACT (DAY FROM TSBEG) AS DAY, EXTRACT (HOUR FROM TSBEG) AS HOUR, EXTRACT (MINUTE FROM TSBEG) AS MINUTE \n" +
            "FROM UNCL_CORE.LOG_ACTION_EXT lae \n" +
            "LEFT JOIN UNCL_CORE.LOG_ACTION_STATE las ON lae.STATE_ID = las.ID) \n" +
            "SELECT * FROM l ";
    /**
     * Count form of the same CTE, used by getLogActionCount and the filtered logActionExtRows, so
     * totals see exactly the rows the list queries see under the same filter.
     */
    private String sqlCount="with l as (SELECT lae.id AS ID, ACTION_ID AS ACTIONID, ACTION_NAME AS ACTIONNAME, msg, PLUGIN_NAME_RUS AS PLUGINNAMERUS,\n" +
            "PLUGIN_VERSION AS PLUGINVERSION, TSBEG, TSEND, STATE_ID, PROFILE, \n" +
            "REMOTE_HOST as REMOTEHOST, \n" +
            "las.STATE_NAME as stateName, \n" +
            "EXTRACT (YEAR FROM TSBEG) AS YEAR, EXTRACT (MONTH FROM TSBEG) AS MONTH, EXTRACT (DAY FROM TSBEG) AS DAY, EXTRACT (HOUR FROM TSBEG) AS HOUR, EXTRACT (MINUTE FROM TSBEG) AS MINUTE \n" +
            "FROM UNCL_CORE.LOG_ACTION_EXT lae \n" +
            "LEFT JOIN UNCL_CORE.LOG_ACTION_STATE las ON lae.STATE_ID = las.ID) \n" +
            "SELECT count(*) FROM l ";
    /**
     * Set once in the constructor. Besides choosing the CTE, it switches the date filter between
     * format and TO_CHAR and switches getFilterKeys between the two CTE forms.
     */
    private boolean isMSSQL=false;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final JdbcTemplate jdbcTemplate;
    private final SimpleJdbcInsert simpleJdbcInsert;
    private final DeltaSecurityService deltaSecurityService;

    /**
     * SimpleJdbcInsert reads the table's metadata through dataSource and reports the generated id
     * column back to insert. The driver test is a case-insensitive substring check, so any driver
     * name containing microsoft selects the DATEPART queries; otherwise the EXTRACT defaults stay.
     */
    @Autowired
    public LogActionExtRepoJdbc(DataSource dataSource, NamedParameterJdbcTemplate namedParameterJdbcTemplate, JdbcTemplate jdbcTemplate, ConfigProperties configProperties, DeltaSecurityService deltaSecurityService) {
        this.simpleJdbcInsert = new SimpleJdbcInsert(dataSource)
                .withSchemaName(SCHEMA)
                .withTableName(TABLE)
                .usingGeneratedKeyColumns("id");
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.jdbcTemplate = jdbcTemplate;
        this.deltaSecurityService = deltaSecurityService;
        if (configProperties.getDbDriver().toLowerCase().contains("microsoft")) {
            isMSSQL = true;
            sql = SQL_MS + "SELECT * FROM l ";
            sqlCount="with l as (SELECT lae.id AS ID, ACTION_ID AS ACTIONID, ACTION_NAME AS ACTIONNAME, msg, PLUGIN_NAME_RUS AS PLUGINNAMERUS,\n" +
                    "PLUGIN_VERSION AS PLUGINVERSION, TSBEG, TSEND, STATE_ID, PROFILE, \n" +
                    "REMOTE_HOST as REMOTEHOST, \n" +
                    "las.STATE_NAME as stateName, \n" +
                    "DATEPART(YEAR, TSBEG) AS YEAR, DATEPART(MONTH, TSBEG) AS MONTH, DATEPART(DAY, TSBEG) AS DAY, DATEPART(HOUR, TSBEG) AS HOUR, DATEPART(MINUTE, TSBEG) AS MINUTE  \n" +
                    "FROM UNCL_CORE.LOG_ACTION_EXT lae \n" +
                    "LEFT JOIN UNCL_CORE.LOG_ACTION_STATE las ON lae.STATE_ID = las.ID) \n" +
                    "SELECT count(*) FROM l ";
        }
    }

    /**
     * Appends the where clause for a FilterDto map and binds its values. It always writes where
     * 1=1 first, even for a null or empty filter, so every later clause, including the profile
     * restriction, can start with and. Every key other than the date and search keys names a
     * column, tested with IN, or with NOT IN when the key is prefixed by !.
     */
    private void addFilter(StringBuilder sbSql, MapSqlParameterSource sqlParameterSource, FilterDto filter) {
        sbSql.append("where 1=1 ");
        if (filter == null || filter.getMapFilter() == null || filter.getMapFilter().isEmpty()) return;
        // AtomicReference holders are used because the lambda cannot assign local variables. The
        // pair is applied only after all entries are seen, so map order does not matter.
        AtomicReference<String> searchField = new AtomicReference<>();
        AtomicReference<String> searchValue = new AtomicReference<>();
        filter.getMapFilter().forEach((key, value) -> {
            // The keys tsbeg and tsend are matched in any case and passed on with their original
            // case as the column name.
            if (key.equalsIgnoreCase("tsbeg") || key.equalsIgnoreCase("tsend")) {
                addDateParameterToFilter(sbSql, key, value);
            } else if (key.equalsIgnoreCase("searchField")) {
                searchField.set(value);
            } else if (key.equalsIgnoreCase("searchValue")) {
                searchValue.set(value);
            } else {
                String fieldName = key;
                boolean notIn=false;
                // Example: key !STATE_ID with value 1,2 binds nf_STATE_ID = [1, 2] and appends
                // "and STATE_ID not in(:nf_STATE_ID)". The f_ and nf_ prefixes keep a plain test
                // and a negated test on the same column from sharing a parameter name.
                if (key.startsWith("!")) {
                    fieldName = key.substring(1);
                    notIn=true;
                }
                // The name is checked even when the value is null; a null value then adds no
                // clause and binds nothing.
                checkIdentifier(fieldName);
                if (value != null) {
                    String paramName = (notIn ? "nf_" : "f_") + fieldName;
                    // The parsed list is bound as one named parameter. NamedParameterJdbcTemplate
                    // expands a collection into one placeholder per element, so in(:f_X) becomes
                    // in(?, ?, ...). An unparsable value throws IllegalArgumentException before
                    // any SQL runs.
                    sqlParameterSource.addValue(paramName, parseLiteralList(value));
                    // IN never matches NULL, so when the raw value mentions null an "or column is
                    // null" branch is ORed onto an IN test, and a NOT IN test also excludes nulls.
                    if (!value.contains("null")) {
                        if (notIn) {
                            sbSql.append("\n and ").append(fieldName).append(" not in(:").append(paramName).append(")");
                        } else {
                            sbSql.append("\n and ").append(fieldName).append(" in(:").append(paramName).append(")");
                        }
                    } else {
                        if (notIn) {
                            // In this negated form the bound list holds a NULL, so a plain not in
                            // would be unknown for every row. The case expression maps unknown to
                            // 0, so a row passes when its value is not null and equals none of the
                            // listed values. With !STATE_ID = 1,null, state 2 is kept while state
                            // 1 and null are dropped.
                            sbSql.append("\n and (").append(fieldName).append(" is not null and case when ").append(fieldName).append(" in(:").append(paramName).append(") then 1 else 0 end = 0)");
                        } else {
                            // With STATE_ID = 1,null, rows with state 1 or with no state at all
                            // match.
                            sbSql.append("\n and (").append(fieldName).append(" in(:").append(paramName).append(")");
                            sbSql.append(" or ").append(fieldName).append(" is null)");
                        }
                    }
                }
            }
        });
        // Applied only when both keys are present. The search ignores case by lowering both the
        // column and the bound value, and the value is wrapped in % so it matches anywhere;
        // searchValue Err becomes %err%.
        if (searchField.get() != null && searchValue.get() != null) {
            sbSql.append("\n and lower(").append(checkIdentifier(searchField.get())).append(") like :searchValueLike");
            sqlParameterSource.addValue("searchValueLike", "%" + searchValue.get().toLowerCase() + "%");
        }
    }

    /**
     * Returns its argument so callers can validate and append in one expression. A null or
     * non-matching name throws IllegalArgumentException, which aborts building the query.
     */
    private static String checkIdentifier(String name) {
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid column name: " + name);
        }
        return name;
    }

    /**
     * Parses a comma-separated list into bind values. A single-quoted item becomes a String with
     * '' read as one quote, the word null in any case becomes null, and anything else is trimmed
     * and parsed as BigDecimal. Example: 'O''Brien', 5 ,NULL gives [O'Brien, 5, null]. An empty
     * input, an empty item as in 1,,2, or a trailing comma yields an empty token, and new
     * BigDecimal throws NumberFormatException for that or for any other non-numeric unquoted text.
     */
    private static List<Object> parseLiteralList(String value) {
        List<Object> result = new ArrayList<>();
        int n = value.length();
        int i = 0;
        while (true) {
            while (i < n && Character.isWhitespace(value.charAt(i))) i++;
            if (i < n && value.charAt(i) == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    // Reaching the end inside quotes, as in 'abc, throws rather than taking the
                    // rest of the input as the literal.
                    if (i >= n) throw new IllegalArgumentException("Unterminated literal: " + value);
                    char c = value.charAt(i++);
                    if (c == '\'') {
                        // Two quotes in a row are an escaped quote and stay inside the literal; a
                        // single quote closes it.
                        if (i < n && value.charAt(i) == '\'') {
                            sb.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(c);
                    }
                }
                result.add(sb.toString());
                while (i < n && Character.isWhitespace(value.charAt(i))) i++;
            } else {
                // An unquoted item runs to the next comma, so only quoted items can contain a
                // comma.
                int end = value.indexOf(',', i);
                if (end < 0) end = n;
                String token = value.substring(i, end).trim();
                i = end;
                result.add(token.equalsIgnoreCase("null") ? null : new BigDecimal(token));
            }
            if (i >= n) break;
            // After a quoted item, only whitespace followed by a comma or the end may come, so 'a'
            // 'b' is rejected.
            if (value.charAt(i) != ',') throw new IllegalArgumentException("Invalid value list: " + value);
            i++;
        }
        return result;
    }

    /**
     * Renders a parsed value back as SQL text for the date filter. Null stays null, numbers use
     * toPlainString so 1E+3 is written 1000, and strings are quoted with each ' doubled, so
     * O'Brien becomes 'O''Brien'.
     */
    private static String toSqlLiteral(Object value) {
        if (value == null) return "null";
        if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * Adds a test that a timestamp column, rendered at year, month, day, hour or minute precision,
     * equals one of the listed values, so a value names a period by how many slash-separated parts
     * it has. The values are inlined as literals rather than bound, and each appears in five IN
     * lists.
     */
    private void addDateParameterToFilter(StringBuilder sql, String field, String value) {
        String[] dateValues = value.split(",");
        // The LinkedHashSet drops values that are equal after padding while keeping their order,
        // so two spellings of the same period appear once.
        Set<String> correctedValues = new LinkedHashSet<>();
        for (String dateValue : dateValues) {
            // Parts are padded because the rendered timestamp always writes month, day, hour and
            // minute with two digits, so an unpadded 8 could never equal 08. Only a one-character
            // part, or a two-character part ending in the closing quote, is padded.
            String[] dateParts = dateValue.split("/");
            List<String> correctedValue = new ArrayList<>();
            for (String part : dateParts) {
                String datePart = part;
                // откорректировали 8 до 08
                if (part.length() == 1 || (part.length() == 2 && part.endsWith("'"))) {
                    datePart = "0" + part;
                }
                // откорректировали '' до '00
                if (part.isEmpty() || part.equals("'")) {
                    // A lone ' is first padded to 0' by the check above and then overwritten here,
                    // so both cases end as 00'.
                    datePart = "00'";
                }
                correctedValue.add(datePart);
            }
            correctedValues.add(String.join("/", correctedValue));
        }
        // The padded list goes through parseLiteralList and toSqlLiteral, so every item must be a
        // quoted string, a number or null. Any quote inside an item is re-escaped before the text
        // is placed in the SQL.
        String correctedValuesString = parseLiteralList(String.join(",", correctedValues)).stream()
                .map(LogActionExtRepoJdbc::toSqlLiteral)
                .collect(Collectors.joining(","));
        // In format patterns, / stands for the culture's date separator, and the backslash makes
        // it a literal slash so the output has the same shape as the values. The Java \\/ produces
        // \/ in the SQL.
        if (isMSSQL) {
            sql.append("and (");
            sql.append("format(").append(field).append(", 'yyyy')").append(" in(").append(correctedValuesString).append(")");
            sql.append(" or format(").append(field).append(", 'yyyy\\/MM')").append(" in(").append(correctedValuesString).append(")");
            sql.append(" or format(").append(field).append(", 'yyyy\\/MM\\/dd')").append(" in(").append(correctedValuesString).append(")");
            sql.append(" or format(").append(field).append(", 'yyyy\\/MM\\/dd\\/HH')").append(" in(").append(correctedValuesString).append(")");
            sql.append(" or format(").append(field).append(", 'yyyy\\/MM\\/dd\\/HH\\/mm')").append(" in(").append(correctedValuesString).append(")");
            sql.append(")");
        } else {
            // In TO_CHAR patterns, mm is the month, hh24 the 24-hour hour and mi the minutes, each
            // zero-padded to two digits to match the padding done above.
            sql.append("and (");
            sql.append("TO_CHAR(").append(field).append(", 'yyyy')").append(" in(").append(correctedValuesString).append(")");
            sql.append(" or TO_CHAR(").append(field).append(", 'yyyy/mm')").append(" in(").append(correctedValuesString).append(")");
            sql.append(" or TO_CHAR(").append(field).append(", 'yyyy/mm/dd')").append(" in(").append(correctedValuesString).append(")");
            sql.append(" or TO_CHAR(").append(field).append(", 'yyyy/mm/dd/hh24')").append(" in(").append(correctedValuesString).append(")");
            sql.append(" or TO_CHAR(").append(field).append(", 'yyyy/mm/dd/hh24/mi')").append(" in(").append(correctedValuesString).append(")");
            sql.append(")");
        }
    }

    /**
     * Looks up rows by id and maps columns to LogActionExt properties by name. Only the first row
     * returned is used, and no rows gives an empty Optional.
     */
    @Override
    public Optional<LogActionExt> getById(long operId) {
        String sql = "SELECT * FROM uncl_core.log_action_ext where id=:id";
        SqlParameterSource parameters = new MapSqlParameterSource()
                .addValue("id", operId);
        List<LogActionExt> logActionExtList = namedParameterJdbcTemplate.query(sql, parameters, BeanPropertyRowMapper.newInstance(LogActionExt.class));
        if (!logActionExtList.isEmpty()) {
            return Optional.of(logActionExtList.get(0));
        }
        return Optional.empty();
    }

    /**
     * Reads the raw table rather than the CTE, newest id first, with no filter and no profile
     * restriction.
     */
    @Override
    public List<LogActionExt> findAllByOrderByIdDesc() {
        String sql = "SELECT * FROM uncl_core.log_action_ext order by id desc";
        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(LogActionExt.class));
    }

    /**
     * Maps rows by column position, so the table's own column order must match
     * LogActionDtoMapper's positions. Events for all rows are then loaded by the batched
     * setEvents.
     */
    @Override
    public List<LogActionDto> findAllOrderByIdDescDto() {
        String sql = "SELECT * FROM uncl_core.log_action_ext order by id desc";
        List<LogActionDto> logActionDtos = namedParameterJdbcTemplate.query(sql, new LogActionDtoMapper());
        setEvents(logActionDtos);
        return logActionDtos;
    }

    /**
     * Builds the query in a fixed order: the filter (which writes the where), the profile
     * restriction, order by, then JdbcUtils.addFetch for paging with offset and pageSize. Clauses
     * appended out of this order would not form valid SQL. Rows are mapped by position from the
     * CTE columns and then get their events.
     */
    @Override
    public List<LogActionDto> getLogActionDto(Long offset, Long pageSize, FilterDto filterDto, List<SortDE> sortDEList) {
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        addFilter(sbSql, parameters, filterDto);
        addFilterByUserRole(sbSql, parameters);
        addOrder(sbSql, sortDEList);
        JdbcUtils.addFetch(sbSql, parameters, offset, pageSize);
        log.trace("getLogActionDto sql:{}", sbSql);
        List<LogActionDto> logActionDtos = namedParameterJdbcTemplate.query(sbSql.toString(), parameters, new LogActionDtoMapper());
        setEvents(logActionDtos);
        log.debug("getLogActionDto selected rows:{} ", logActionDtos.size());
        return logActionDtos;
    }

    /**
     * Non-admin users see only rows whose profile equals their own UID, compared in lower case on
     * both sides, so MyUser and myuser match. It appends and without a where of its own, so it
     * must follow addFilter or an explicit where 1=1.
     */
    private void addFilterByUserRole(StringBuilder sbSql, MapSqlParameterSource parameters) {
        if (!deltaSecurityService.hasAdminAIBAccess()) {
            sbSql.append("and lower(profile)=:uid ");
            parameters.addValue("uid", deltaSecurityService.getCurrentUID().toLowerCase());
        }
    }


    /**
     * Sort selectors from the request are validated as identifiers before being spliced in; a null
     * or empty list falls back to newest id first. Example: [stateName asc, tsbeg desc] gives
     * "order by stateName , tsbeg desc". Names resolve against the CTE aliases, so ACTIONNAME
     * works and ACTION_NAME does not.
     */
    private void addOrder(StringBuilder sbSql, List<SortDE> sortDEList) {
        if (sortDEList == null || sortDEList.isEmpty()) {
            sbSql.append(" order by id desc ");
        } else {
            sbSql.append(" order by ");
            String separator = "";
            for (SortDE sortDE : sortDEList) {
                sbSql.append(separator).append(checkIdentifier(sortDE.getSelector())).append(" ");
                separator = ", ";
                if (sortDE.getDesc()) {
                    sbSql.append("desc ");
                }
            }
        }
    }


    /**
     * Returns one row per distinct value of the group selector with its row count, under the same
     * filter and profile restriction as the list; selector stateName gives one key per state name.
     * The query is SELECT sel, count(*) FROM l where ... GROUP BY sel order by sel, then paged.
     * groupDE must not be null, since its selector is read three times.
     */
    @Override
    public List<FilterKeyDE> getFilterKeys(Long offset, Long pageSize, GroupDE groupDE, FilterDto filter) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        String sql = "with l as (SELECT lae.id AS ID, ACTION_ID AS ACTIONID, ACTION_NAME AS ACTIONNAME, msg, PLUGIN_NAME_RUS AS PLUGINNAMERUS,\n" +
                "PLUGIN_VERSION AS PLUGINVERSION, TSBEG, TSEND, STATE_ID, PROFILE, \n" +
                "REMOTE_HOST as REMOTEHOST, \n" +
                "las.STATE_NAME as stateName, \n" +
                "EXTRACT (YEAR FROM TSBEG) AS YEAR, EXTRACT (MONTH FROM TSBEG) AS MONTH, EXTRACT (DAY FROM TSBEG) AS DAY, EXTRACT (HOUR FROM TSBEG) AS HOUR, EXTRACT (MINUTE FROM TSBEG) AS MINUTE \n" +
                "FROM UNCL_CORE.LOG_ACTION_EXT lae \n" +
                "LEFT JOIN UNCL_CORE.LOG_ACTION_STATE las ON lae.STATE_ID = las.ID) \n" +
                "SELECT ";
        // Uses the DATEPART CTE when the constructor found microsoft in the driver name.
        if (isMSSQL) {
            sql = SQL_MS + "SELECT ";
        }
        StringBuilder sbSql = new StringBuilder(sql);
        addGroupFields(sbSql, groupDE);
        sbSql.append("FROM l ");
        addFilter(sbSql, parameters, filter);
        addFilterByUserRole(sbSql, parameters);
        addGroup(sbSql, groupDE);
        List<SortDE> sortDEList = new ArrayList<>();
        // Keys always come back ascending by the grouped value; no user sort is applied here.
        sortDEList.add(new SortDE(groupDE.getSelector(), false));
        addOrder(sbSql, sortDEList);
        JdbcUtils.addFetch(sbSql, parameters, offset, pageSize);
        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, new FilterKeyDEMapper());
    }

    /**
     * Same shape as getLogActionDto, but the filter and ordering come from UiParams through
     * JdbcUtils, so where 1=1 is written here first. Building, selecting and attaching events are
     * each timed separately in the debug log.
     */
    @Override
    public List<LogActionDto> getLogActionDtos(Long skip, Long take, UiParams uiParams) {
        long startAt = System.currentTimeMillis();
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        sbSql.append("where 1=1 ");
        JdbcUtils.addFilter(sbSql, parameters, uiParams);
        addFilterByUserRole(sbSql, parameters);
        JdbcUtils.addOrder(sbSql, uiParams);
        JdbcUtils.addFetch(sbSql, parameters, skip, take);
        log.debug("getLogActionDtos prepare sql time:{}ms", System.currentTimeMillis() - startAt);
        log.trace("getLogActionDtos sql:{}", sbSql);
        startAt = System.currentTimeMillis();
        List<LogActionDto> logActionDtos = namedParameterJdbcTemplate.query(sbSql.toString(), parameters, new LogActionDtoMapper());
        log.debug("getLogActionDtos select time:{}ms", System.currentTimeMillis() - startAt);
        startAt = System.currentTimeMillis();
        setEvents(logActionDtos);
        log.debug("getLogActionDtos set event time:{}ms", System.currentTimeMillis() - startAt);
        log.debug("getLogActionDtos selected rows:{}", logActionDtos.size());
        return logActionDtos;
    }

    /**
     * Like getLogActionDtos, but maps by property name into LogActionExt and attaches no events.
     */
    @Override
    public List<LogActionExt> getLogActionExt(Long skip, Long take, UiParams uiParams) {
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        sbSql.append("where 1=1 ");
        JdbcUtils.addFilter(sbSql, parameters, uiParams);
        addFilterByUserRole(sbSql, parameters);
        JdbcUtils.addOrder(sbSql, uiParams);
        JdbcUtils.addFetch(sbSql, parameters, skip, take);
        log.trace("getLogActionExt sql:{}", sbSql);
        List<LogActionExt> logActionExts = namedParameterJdbcTemplate.query(sbSql.toString(), parameters, BeanPropertyRowMapper.newInstance(LogActionExt.class));
        log.debug("getLogActionExt selected rows:{}", logActionExts.size());
        return logActionExts;
    }

    /**
     * Counts rows under the same UiParams filter and profile restriction as getLogActionDtos,
     * without order or paging, giving the total across all pages.
     */
    @Override
    public Long getLogActionCount(UiParams uiParams) {
        StringBuilder sbSql = new StringBuilder(this.sqlCount);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        sbSql.append("where 1=1 ");
        JdbcUtils.addFilter(sbSql, parameters, uiParams);
        addFilterByUserRole(sbSql, parameters);
        log.trace("getLogActionCount sql:{}", sbSql);
        Long rows = namedParameterJdbcTemplate.queryForObject(sbSql.toString(), parameters, Long.class);
        log.debug("getLogActionCount: {}", rows);
        return rows;
    }

    /**
     * Must use the same selector as addGroupFields, otherwise the selected column would not be in
     * the GROUP BY.
     */
    private void addGroup(StringBuilder sbSql, GroupDE groupDE) {
        sbSql.append("GROUP BY ");
        sbSql.append(checkIdentifier(groupDE.getSelector()));
        sbSql.append(" ");

    }

    /**
     * Selects the grouped column first and the count second, the positions FilterKeyDEMapper
     * reads.
     */
    private void addGroupFields(StringBuilder sbSql, GroupDE groupDE) {
        sbSql.append(checkIdentifier(groupDE.getSelector()));
        sbSql.append(", count(*) ");
    }


    /**
     * Maps by position: column 1 becomes the key text and column 2 the count.
     */
    static class FilterKeyDEMapper implements RowMapper<FilterKeyDE> {
        @Override
        public FilterKeyDE mapRow(ResultSet rs, int rowNum) throws SQLException {
            FilterKeyDE filterKeyDE = new FilterKeyDE();
            filterKeyDE.setKey(rs.getString(1));
            filterKeyDE.setCount(rs.getInt(2));
            return filterKeyDE;
        }
    }

    /**
     * Loads the actions of one plugin name, newest first, and attaches their events with a single
     * join query on the same name instead of an id list.
     */
    @Override
    public List<LogActionDto> findByPluginNameRusDto(String pluginNameRus) {
        String sql = "SELECT * FROM uncl_core.log_action_ext where plugin_name_rus=:pnr order by id desc";
        SqlParameterSource parameters = new MapSqlParameterSource()
                .addValue("pnr", pluginNameRus);
        List<LogActionDto> logActionDtos = namedParameterJdbcTemplate.query(sql, parameters, new LogActionDtoMapper());
        setEvents(logActionDtos, pluginNameRus);
        return logActionDtos;
    }

    /**
     * Counts the whole table with no filter and no profile restriction.
     */
    @Override
    public Long logActionExtRows() {
        String sql = "SELECT count(*) FROM uncl_core.log_action_ext";
        return namedParameterJdbcTemplate.queryForObject(sql, new MapSqlParameterSource(), Long.class);
    }

    /**
     * Counts with the FilterDto filter and profile restriction on the CTE, matching what
     * getLogActionDto would list across all pages.
     */
    @Override
    public Long logActionExtRows(FilterDto filterDto) {
        StringBuilder sbSql = new StringBuilder(this.sqlCount);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        addFilter(sbSql, parameters, filterDto);
        addFilterByUserRole(sbSql, parameters);
        return namedParameterJdbcTemplate.queryForObject(sbSql.toString(), parameters, Long.class);
    }


    /**
     * Returns actions other than operId whose TSBEG lies between the two bounds, both ends
     * included by BETWEEN, oldest id first. Their events are fetched with the same criteria.
     */
    @Override
    public List<LogActionDto> findAllByIdIsNotAndTsbegBetweenOrderById(long operId, LocalDateTime atStartOfDay, LocalDateTime dateEndTime) {
        String sql = "SELECT * FROM uncl_core.log_action_ext where id!=:id and TSBEG BETWEEN :dateFrom AND :dateTo order by id asc ";
        SqlParameterSource parameters = new MapSqlParameterSource()
                .addValue("id", operId)
                .addValue("dateFrom", atStartOfDay)
                .addValue("dateTo", dateEndTime);
        List<LogActionDto> logActionDtos = namedParameterJdbcTemplate.query(sql, parameters, new LogActionDtoMapper());
        setEvents(logActionDtos, operId, atStartOfDay, dateEndTime);
        return logActionDtos;
    }

    /**
     * Attaches events found by the same id and time-range test. An action with no events gets an
     * empty list, so getEvents is never null afterwards.
     */
    private void setEvents(List<LogActionDto> logActionDtos, long operId, LocalDateTime atStartOfDay, LocalDateTime dateEndTime) {
        Map<Long, List<LogEventDto>> mapListsLogEventDto = getMapListsLogEventDto(findEventsOrderByIdAsc(operId, atStartOfDay, dateEndTime));
        logActionDtos.forEach(logActionDto -> {
            logActionDto.setEvents(mapListsLogEventDto.get(logActionDto.getId()));
            if (logActionDto.getEvents() == null) {
                logActionDto.setEvents(new ArrayList<>());
            }
        });
    }

    /**
     * SELECT * over the join lists log_event_ext columns before LOG_ACTION_EXT ones, which
     * LogEventDtoMapper's positions 1 to 7 rely on. Sorting by action id keeps each action's
     * events contiguous for getMapListsLogEventDto.
     */
    private List<LogEventDto> findEventsOrderByIdAsc(long operId, LocalDateTime atStartOfDay, LocalDateTime dateEndTime) {
        String sql = "SELECT * FROM uncl_core.log_event_ext \n" +
                "INNER JOIN uncl_core.LOG_ACTION_EXT\n" +
                "ON log_event_ext.LOG_ACTION_EXT_ID = LOG_ACTION_EXT.ID \n" +
                "WHERE uncl_core.LOG_ACTION_EXT.id!=:id and TSBEG BETWEEN :dateFrom AND :dateTo \n" +
                "order by log_event_ext.log_action_ext_id asc, log_event_ext.id";
        SqlParameterSource parameters = new MapSqlParameterSource()
                .addValue("id", operId)
                .addValue("dateFrom", atStartOfDay)
                .addValue("dateTo", dateEndTime);
        return namedParameterJdbcTemplate.query(sql, parameters, new LogEventDtoMapper());
    }

    /**
     * Reads columns by position, so every query using it must list ID, ACTIONID, ACTIONNAME, msg,
     * PLUGINNAMERUS, PLUGINVERSION, TSBEG, TSEND, STATE_ID, PROFILE and REMOTEHOST first, in that
     * order.
     */
    static class LogActionDtoMapper implements RowMapper<LogActionDto> {
        @Override
        public LogActionDto mapRow(ResultSet rs, int rowNum) throws SQLException {
            LogActionDto logActionDto = new LogActionDto();
            logActionDto.setId(rs.getLong(1));
            logActionDto.setActionId(rs.getString(2));
            logActionDto.setActionName(rs.getString(3));
            logActionDto.setMsg(rs.getString(4));
            logActionDto.setPluginNameRus(rs.getString(5));
            logActionDto.setPluginVersion(rs.getString(6));
            // A null timestamp leaves the field unset instead of failing on toLocalDateTime.
            if (rs.getTimestamp(7) != null) {
                logActionDto.setTsbeg(rs.getTimestamp(7).toLocalDateTime());
            }
            if (rs.getTimestamp(8) != null) {
                logActionDto.setTsend(rs.getTimestamp(8).toLocalDateTime());
            }
            // getLong returns 0 for SQL NULL, so an action without a state gets LogActionState(0).
            logActionDto.setState(new LogActionState((int) rs.getLong(9)));
            logActionDto.setProfile(rs.getString(10));
            logActionDto.setRemoteHost(rs.getString(11));
            return logActionDto;
        }
    }

    /**
     * Fetches the events for all listed actions in one query per 1000 actions instead of one
     * query per action.
     */
    private void setEvents(List<LogActionDto> logActionDtos) {
        // Collects the ids of the listed actions in list order; an empty list makes no query.
        Map<Long, List<LogEventDto>> mapListsLogEventDto = getMapListsLogEventDto(findEventsByOperationsIdsOrderByIdDesc(logActionDtos.stream().map(LogActionDto::getId).collect(Collectors.toList())));
        logActionDtos.forEach(logActionDto -> {
            logActionDto.setEvents(mapListsLogEventDto.get(logActionDto.getId()));
            if (logActionDto.getEvents() == null) {
                logActionDto.setEvents(new ArrayList<>());
            }
        });
    }

    /**
     * Same attach step, with events found by plugin name rather than by id list.
     */
    private void setEvents(List<LogActionDto> logActionDtos, String pluginNameRus) {
        Map<Long, List<LogEventDto>> mapListsLogEventDto = getMapListsLogEventDto(findEventsOrderByIdDesc(pluginNameRus));
        logActionDtos.forEach(logActionDto -> {
            logActionDto.setEvents(mapListsLogEventDto.get(logActionDto.getId()));
            if (logActionDto.getEvents() == null) {
                logActionDto.setEvents(new ArrayList<>());
            }
        });
    }

    /**
     * Splits a list into per-action lists by watching for a change of action id, so the events of
     * one action must arrive next to each other. Example: action ids 7, 7, 5 give {7=[e1, e2],
     * 5=[e3]}. If 7 appeared again after 5, map.put would replace its first list with the new run.
     */
    private Map<Long, List<LogEventDto>> getMapListsLogEventDto(List<LogEventDto> allEventsOrderByIdDesc) {
        Map<Long, List<LogEventDto>> map = new HashMap<>();
        long currentActionId = 0;
        List<LogEventDto> logEventDtos = new ArrayList<>();
        for (LogEventDto logEventDto : allEventsOrderByIdDesc) {
            if (logEventDto.getLogActionExtId() != currentActionId) {
                logEventDtos = new ArrayList<>();
                currentActionId = logEventDto.getLogActionExtId();
                map.put(currentActionId, logEventDtos);
            }
            logEventDtos.add(logEventDto);
        }
        return map;
    }

    /**
     * Returns an empty list for null or no ids without querying. Example: 2500 ids run three
     * queries over 1000, 1000 and 500 ids, and their results are concatenated in that order.
     */
    private List<LogEventDto> findEventsByOperationsIdsOrderByIdDesc(List<Long> actionsIds) {
        if (actionsIds == null || actionsIds.isEmpty()) {
            return new ArrayList<>();
        } else {
            String sql = "SELECT * FROM uncl_core.log_event_ext where log_action_ext_id in(:actionsIds) order by log_action_ext_id desc, id ";
            // The ids go in parts of 1000, below the databases' IN-list and parameter limits; the
            // events of one action stay together, as getMapListsLogEventDto needs.
            List<LogEventDto> events = new ArrayList<>();
            for (int i = 0; i < actionsIds.size(); i += 1000) {
                SqlParameterSource parameters = new MapSqlParameterSource()
                        .addValue("actionsIds", actionsIds.subList(i, Math.min(i + 1000, actionsIds.size())));
                events.addAll(namedParameterJdbcTemplate.query(sql, parameters, new LogEventDtoMapper()));
            }
            return events;
        }
    }

    /**
     * Joins to the action table to filter by plugin name. As in the range query, event columns
     * come first for the mapper, and ordering by action id keeps each action's events together.
     */
    private List<LogEventDto> findEventsOrderByIdDesc(String pluginNameRus) {
        String sql = "SELECT * FROM uncl_core.log_event_ext \n" +
                "INNER JOIN uncl_core.LOG_ACTION_EXT\n" +
                "ON log_event_ext.LOG_ACTION_EXT_ID = LOG_ACTION_EXT.ID \n" +
                "WHERE PLUGIN_NAME_RUS = :pnr \n" +
                "order by log_event_ext.log_action_ext_id desc, log_event_ext.id";
        SqlParameterSource parameters = new MapSqlParameterSource()
                .addValue("pnr", pluginNameRus);
        return namedParameterJdbcTemplate.query(sql, parameters, new LogEventDtoMapper());
    }

    /**
     * Positional mapping of an event row: id, owning action id, message, source, timestamp, state
     * and remote host. A NULL state reads as 0.
     */
    static class LogEventDtoMapper implements RowMapper<LogEventDto> {
        @Override
        public LogEventDto mapRow(ResultSet rs, int rowNum) throws SQLException {
            LogEventDto logEventDto = new LogEventDto();
            logEventDto.setId(rs.getLong(1));
            logEventDto.setLogActionExtId(rs.getLong(2));
            logEventDto.setMsg(rs.getString(3));
            logEventDto.setSourceEvent(rs.getString(4));
            if (rs.getTimestamp(5) != null) {
                logEventDto.setTs(rs.getTimestamp(5).toLocalDateTime());
            }
            logEventDto.setState(new LogEventState((int) rs.getLong(6)));
            logEventDto.setRemoteHost(rs.getString(7));
            return logEventDto;
        }
    }

    /**
     * Lists all matching actions as LogActionExt, mapped by property name, with no paging. The
     * base sql already ends at FROM l, so addFilter's where follows it directly.
     */
    @Override
    public List<LogActionExt> findAllByOrderByIdDescFiltered(FilterDto filterDto) {
        StringBuilder sbSql = new StringBuilder(sql);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        addFilter(sbSql, parameters, filterDto);
        addFilterByUserRole(sbSql, parameters);
        sbSql.append(" order by id desc");
        return namedParameterJdbcTemplate.query(sbSql.toString(), parameters, BeanPropertyRowMapper.newInstance(LogActionExt.class));
    }

    /**
     * Inserts one action and returns the key the database generated for id; any id on the argument
     * is not sent. SimpleJdbcInsert matches the map keys to the table's columns.
     */
    @Override
    public Long insert(LogActionExt logActionExt) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("action_id", logActionExt.getActionId());
        parameters.put("action_name", logActionExt.getActionName());
        parameters.put("msg", logActionExt.getMsg());
        parameters.put("PLUGIN_NAME_RUS", logActionExt.getPluginNameRus());
        parameters.put("PLUGIN_VERSION", logActionExt.getPluginVersion());
        parameters.put("TSBEG", logActionExt.getTsbeg());
        parameters.put("TSEND", logActionExt.getTsend());
        parameters.put("STATE_ID", logActionExt.getStateId());
        parameters.put("PROFILE", logActionExt.getProfile());
        parameters.put("REMOTE_HOST", logActionExt.getRemoteHost());
        return simpleJdbcInsert.executeAndReturnKey(parameters).longValue();
    }

    /**
     * Rewrites msg, state_id, tsend and profile of the row with the given id; the array order
     * matches the ? placeholders. Returns the update count, which is 0 when no row has that id.
     */
    @Override
    public int updateState(LogActionExt logActionExt) {
        Object[] params = {
                logActionExt.getMsg(),
                logActionExt.getStateId(),
                logActionExt.getTsend(),
                logActionExt.getProfile(),
                logActionExt.getId()
        };
        String sql = String.format("update %s.%s set msg = ?, state_id = ?, tsend = ?, profile = ? where id = ?", SCHEMA, TABLE);
        return jdbcTemplate.update(sql, params);
    }


}
