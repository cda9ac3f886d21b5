/*
 * JDBC metadata helpers over the application's JdbcTemplate. They check whether a table exists
 * through DatabaseMetaData, read column names and types from the metadata of a "select * from
 * schema.table" query, and clear or drop a table only after the existence check passes. Schema and
 * table names are formatted straight into the SQL text, with Schema's toString giving the schema
 * name.
 */
package ru.ixravik.uc.uccontainer.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.model.dto.KlikoMetaTableDto;

@Component
public class DatabaseUtil {

    private static final Logger log = LoggerFactory.getLogger(DatabaseUtil.class);

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Определяет существование таблицы
     *
     * @param tableName - таблица в БД
     * @param schema    - схема в БД
     * @return - true, если таблица существует
     */
    public boolean isTableExist(String tableName, Schema schema) {
        boolean exists = false;

        DataSource ds = jdbcTemplate.getDataSource();
        if (ds != null) {
            try (Connection con = ds.getConnection()) {

                // getTables treats its schema and table arguments as LIKE patterns, so "_" matches
                // any character. The loop below therefore rechecks both names with
                // equalsIgnoreCase, which rejects a near match such as "axb" found for "a_b".
                try (ResultSet rs = con.getMetaData().getTables(null, schema.toString().toLowerCase(),
                        tableName.toLowerCase(), new String[]{"TABLE"})) {

                    while (rs.next()) {
                        String name = rs.getString("TABLE_NAME");
                        String schem = rs.getString("TABLE_SCHEM");

                        if (name != null && name.equalsIgnoreCase(tableName)) {
                            if (schem != null && schem.equalsIgnoreCase(schema.toString())) {
                                exists = true;
                                break;
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                // A connection failure is only logged and the method returns false, so callers
                // cannot tell it from a missing table; deleteAllFromTable and dropTable then do
                // nothing.
                log.error("ошибка подключения к БД", e);
            }
        } else {
            log.error("DATASOURCE == NULL");
        }

        return exists;
    }

    public Map<String, String> getColumnTypes(String tableName, Schema schema) {
        try {
            Map<String, String> colTypes = new HashMap<>();
            // The extractor reads only the result-set metadata and never iterates rows. Keys are
            // column names in lower case, and values are database type names.
            jdbcTemplate.query(
                    String.format("select * from %s.%s", schema, tableName),
                    (ResultSetExtractor<Integer>) rs -> {
                        ResultSetMetaData rsmd = rs.getMetaData();
                        int columnCount = rsmd.getColumnCount();
                        for (int i = 1; i <= columnCount; i++) {
                            colTypes.put(rsmd.getColumnName(i).toLowerCase(), rsmd.getColumnTypeName(i));
                        }
                        return columnCount;
                    });
            return colTypes;
        } catch (Exception e) {
            log.error(String.format("таблица %s.%s не существует", schema, tableName), e);
            // Any failure, for example a missing table, gives an empty map, so an empty result can
            // mean either no columns or an error.
            return new HashMap<>();
        }
    }

    /**
     * SneakyThrows lets SQLException escape unchecked, unlike the other methods here, which log
     * and swallow it. The ResultSet is closed together with its PreparedStatement.
     */
    @SneakyThrows
    public Map<String, KlikoMetaTableDto> getExtMetaData(String tableName, Schema schema) {
        KlikoMetaTableDto klMeta = new KlikoMetaTableDto();
        // LinkedHashMap keeps the columns in query order, and setOrder records the 1-based
        // position. Unlike getColumnTypes, keys keep the case the driver reports.
        Map<String, KlikoMetaTableDto> klMetaMap = new LinkedHashMap<>();
        DataSource ds = jdbcTemplate.getDataSource();
        if (ds != null) {
            try (Connection conn = ds.getConnection();
                 PreparedStatement ps = conn.prepareStatement(String.format("select * from %s.%s", schema, tableName))) {
                ResultSet rs = ps.executeQuery();
                ResultSetMetaData rsmd = rs.getMetaData();
                int columnCount = rsmd.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    klMeta.setOrder(i);
                    klMeta.setTypeNumber(rsmd.getColumnType(i));
                    klMeta.setTypeName(rsmd.getColumnTypeName(i));
                    klMeta.setPrecision(rsmd.getPrecision(i));
                    klMeta.setScale(rsmd.getScale(i));
                    klMetaMap.put(rsmd.getColumnName(i), klMeta);
                    // Each column gets a fresh DTO, so map entries never share one instance.
                    klMeta = new KlikoMetaTableDto();
                }
            }
        } else {
            log.error("DATASOURCE == NULL");
        }

        return klMetaMap;
    }

    public void deleteAllFromTable(String tableName, Schema schema) {
        if (isTableExist(tableName, schema)) {
            String sql = String.format("delete from %s.%s", schema, tableName);
            jdbcTemplate.update(sql);
        }
    }

    public void dropTable(String tableName, Schema schema) {
        if (isTableExist(tableName, schema)) {
            String sql = String.format("drop table %s.%s", schema, tableName);
            jdbcTemplate.execute(sql);
        }
    }
}
