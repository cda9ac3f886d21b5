/*
 * Reads and writes rows of tables in the Schema.UNCL_NSI schema whose names are known only at run
 * time, returning rows as column-to-value maps. Most statements are built as text.
 * DatabaseUtil.getColumnTypes supplies each table's column names and type names, and those types
 * decide SQL casts, filter operators and which values become NULL. findDataByTableName and
 * getDataCount share the buildSqlParams step, and only the row query adds sorting and paging, so a
 * count covers every filtered row before paging. Batch inserts use SimpleJdbcInsert, single rows
 * use hand-built INSERT or UPDATE, and batch updates use named parameters.
 */
package ru.ixravik.uc.uccontainer.repo.nsi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.SprDataSearchObject;
import ru.ixravik.uc.uccontainer.utils.DatabaseUtil;
import ru.ixravik.uc.uccontainer.utils.Parser;
import ru.ixravik.uc.uccontainer.utils.Schema;

@Repository
public class NsiDataRepoJdbc implements NsiDataRepo {

    private static final Logger log = LoggerFactory.getLogger(NsiDataRepoJdbc.class);

    /**
     * Lower-case type names that insert binds with a cast; each value is also the SQL type written
     * into cast(? as ...).
     */
    public static final String VARCHAR = "varchar";
    public static final String NUMERIC = "numeric";
    public static final String DATE = "date";
    public static final String TO_ID_NSI = "to_id_nsi";

    /**
     * Kept so insertBatch can build a SimpleJdbcInsert for whichever table it is given.
     */
    private DataSource dataSource;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private JdbcTemplate jdbcTemplate;
    private DatabaseUtil databaseUtil;

    @Autowired
    public NsiDataRepoJdbc(DataSource dataSource
                    , NamedParameterJdbcTemplate namedParameterJdbcTemplate
                    , JdbcTemplate jdbcTemplate
                    , DatabaseUtil databaseUtil

    ) {
        this.dataSource = dataSource;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.jdbcTemplate = jdbcTemplate;
        this.databaseUtil = databaseUtil;
    }

    @Override
    public List<Map<String, Object>> findDataByTableName(String tableName, String searchObjects,
                                                         String sortColumn, String sortValue, Integer pageIndex, Integer pageSize) {
        // The column-to-type map limits filter and sort columns to real ones and gives the cast
        // target for date filters.
        Map<String, String> columnsAndTypes = databaseUtil.getColumnTypes(tableName, Schema.UNCL_NSI);
        List<Object> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder(200);
        // The always-true "where 1=1" lets every filter start with " And ", whether or not another
        // condition came before it.
        sql.append("SELECT * FROM ").append(Schema.UNCL_NSI).append(".").append(tableName).append(" where 1=1 ");
        // The steps must run in this order, since SQL needs WHERE before ORDER BY and ORDER BY
        // before LIMIT and OFFSET; args collects values in the same order as the question marks
        // buildSqlParams writes.
        buildSqlParams(sql, searchObjects, columnsAndTypes, args);
        buildSqlSort(sql, columnsAndTypes, sortColumn, sortValue);
        buildSqlPortion(sql, pageIndex, pageSize);

        log.debug(sql.toString());
        return jdbcTemplate.queryForList(sql.toString(), args.toArray());
    }

    @Override
    public List<Map<String, Object>> getDataByQuery(String query) {
        return jdbcTemplate.queryForList(query);
    }


    @Override
    public int deleteRowsByIds(String tableName, List<Integer> ids) {
        // An empty list returns 0 without touching the database, because "in ()" with no values is
        // not valid SQL.
        if (!ids.isEmpty()) {
            String sql = String.format("delete from uncl_nsi.%s where id in (:ids)", tableName);

            MapSqlParameterSource parameters = new MapSqlParameterSource();
            // NamedParameterJdbcTemplate expands the list into one placeholder per id, so ids 3, 7
            // and 9 become "in (?, ?, ?)".
            parameters.addValue("ids", ids);
            return namedParameterJdbcTemplate.update(sql, parameters);
        }
        return 0;
    }

    @Override
    public int deleteRowsByToIdNsi(String tableName, Long toIdNsi) {
        // A null value returns 0 without a query; in SQL, to_id_nsi = NULL would match no rows
        // anyway.
        if (toIdNsi != null) {
            String sql = String.format("delete from uncl_nsi.%s where to_id_nsi=:toIdNsi", tableName);
            MapSqlParameterSource parameters = new MapSqlParameterSource();
            parameters.addValue("toIdNsi", toIdNsi);
            return namedParameterJdbcTemplate.update(sql, parameters);
        }
        return 0;
    }

    @Override
    public Integer getDataCount(String tableName, String searchObjects) {
        Map<String, String> columnsAndTypes = databaseUtil.getColumnTypes(tableName, Schema.UNCL_NSI);
        List<Object> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder(200);
        // Uses the same filter step as findDataByTableName but no sort or paging, so the count is
        // the total of filtered rows across all pages.
        sql.append("SELECT count(*) FROM ").append(Schema.UNCL_NSI).append(".").append(tableName).append(" where 1=1 ");
        buildSqlParams(sql, searchObjects, columnsAndTypes, args);
        log.debug(sql.toString());
        return jdbcTemplate.queryForObject(sql.toString(), Integer.class, args.toArray());
    }


    @Override
    public boolean saveData(List<Map<String, Object>> dataList, String tableName,
                            Long toNsiId) {
        //Проходим додатково по мапе и добавляем в каждый row системное поле to_id_nsi
        dataList.forEach(map -> map.put("to_id_nsi", toNsiId));

        // The caller's maps were changed in place just above, so each batch row inserts to_id_nsi
        // along with its data.
        Map<String, Object>[] batchValues = dataList.toArray(new HashMap[dataList.size()]);
        try {
            // Any failure from the batch is logged and reported as false instead of being thrown.
            insertBatch(tableName, batchValues);
            return true;
        } catch (Exception e) {
            log.error("Ошибка при сохранении данных справочника:" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Reads rows with Parser.parseNsiDataXml and inserts them one statement at a time, writing
     * each value into the SQL text as a quoted literal with single quotes doubled, so O'Neil
     * becomes 'O''Neil'.
     */
    @Deprecated(forRemoval = true)
    public boolean generateAndMakeInsert(String tableName, String filePath, Integer toNsiId) throws FileNotFoundException, XMLStreamException {
        Map<String, String> columnsAndTypes = databaseUtil.getColumnTypes(tableName, Schema.UNCL_NSI);
        // The database fills id, and to_id_nsi is written first from the toNsiId argument, so
        // neither is taken from the parsed row.
        columnsAndTypes.remove("id");
        columnsAndTypes.remove("to_id_nsi");
        //определяем тип колонок полученных с базы, т.к. в зависимости от типа
        // добавляем либо ' либо просто значение

        List<Map<String, Object>> dataList = Parser.parseNsiDataXml(filePath);
        columnsAndTypes.forEach((column, type) -> log.info(column + " " + type));
        boolean result = true;
        // i advances only after a row's insert succeeds; the first failure logs, sets the result
        // to false and leaves the loop, so later rows are not tried.
        for (int i = 0; i < dataList.size(); ) {
            //перечень значений столбцов в одну строку
            StringBuilder valuesBuilder = new StringBuilder(200);
            Map<String, Object> row = dataList.get(i);
            //перечень имен столбцов в одну строку
            StringBuilder columnsBuilder = new StringBuilder(200);
            for (Map.Entry<String, String> e : columnsAndTypes.entrySet()) {
                String column = e.getKey().toLowerCase();
                String type = e.getValue().toLowerCase();
                columnsBuilder.append(column).append(", ");
                if (type.equals("varchar")) {

                    // For varchar an empty string stays an empty quoted literal, while a missing
                    // value or the text "null" becomes SQL NULL.
                    if (row.get(column) != null && !row.get(column).equals("null")) {
                        valuesBuilder.append("'").append(String.valueOf(row.get(column)).replace("'", "''")).append("'");
                    } else {
                        valuesBuilder.append("null");
                    }
                    valuesBuilder.append(", ");
                } else if (type.equals("date") || type.equals("numeric")) {
                    // For date and numeric the empty string also becomes NULL, since '' cannot be
                    // converted to those types.
                    if (row.get(column) == null || row.get(column).equals("null") || row.get(column).equals("")) {
                        valuesBuilder.append("null");
                    } else {
                        valuesBuilder.append("'").append(String.valueOf(row.get(column)).replace("'", "''")).append("'");
                    }
                    valuesBuilder.append(", ");
                }
            }
            // Cutting the last two characters removes the trailing ", " left by the loop.
            String columnsStr = columnsBuilder.substring(0, columnsBuilder.length() - 2);
            String valuesStr = valuesBuilder.substring(0, valuesBuilder.length() - 2);
            String sql = String.format("INSERT INTO uncl_nsi.%s(to_id_nsi, %s) VALUES (%s, %s)",
                    tableName, columnsStr, toNsiId, valuesStr);
            log.debug("generate insert sql = " + sql);
            try {
                jdbcTemplate.update(sql);
                result = true;
                i++;
            } catch (Exception e) {
                log.error(e.toString());
                result = false;
                break;
            }
        }
        return result;
    }


    @Override
    public boolean insert(String tableName, Long toNsiId, Map<String, Object> row) {
        Map<String, String> columnsAndTypes = databaseUtil.getColumnTypes(tableName, Schema.UNCL_NSI);
        // Neither id nor to_id_nsi is read from the row; to_id_nsi is placed first in the
        // statement from toNsiId.
        columnsAndTypes.remove("id");
        columnsAndTypes.remove("to_id_nsi");
        columnsAndTypes.forEach((column, type) -> log.debug(column + " " + type));

        //перечень значений столбцов в одну строку
        StringBuilder valuesBuilder = new StringBuilder(200);
        //перечень имен столбцов в одну строку
        StringBuilder columnsBuilder = new StringBuilder(200);
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, String> e : columnsAndTypes.entrySet()) {
            // Column names are lower-cased before the row lookup, so row keys must be lower-case
            // to be found.
            String column = e.getKey().toLowerCase();
            String type = e.getValue().toLowerCase();

            columnsBuilder.append(column).append(", ");
            // A missing value, the text "null" or an empty string is written as SQL NULL with no
            // bound argument, which keeps args in step with the question marks.
            if (row.get(column) == null || row.get(column).equals("null") || row.get(column).equals("")) {
                valuesBuilder.append("null");
            } else {
                switch (type) {
                    case VARCHAR, DATE, NUMERIC: {
                        // The value is bound as a parameter and cast to the column type in SQL, so
                        // text such as 12.5 is converted by the database for a numeric column.
                        valuesBuilder.append("cast(? as ").append(type).append(")");
                        args.add(row.get(column));
                        break;
                    }
                }
            }
            valuesBuilder.append(", ");
        }

        String columnsStr = columnsBuilder.substring(0, columnsBuilder.length() - 2);
        String valuesStr = valuesBuilder.substring(0, valuesBuilder.length() - 2);
        // Example: with columns iterated as name varchar then price numeric, toNsiId 5 and row
        // {name=A, price=""}, this gives INSERT INTO uncl_nsi.t(to_id_nsi, name, price) VALUES (5,
        // cast(? as varchar), null) with the single argument A.
        String sql = String.format("INSERT INTO uncl_nsi.%s(to_id_nsi, %s) VALUES (%s, %s)",
                tableName, columnsStr, toNsiId, valuesStr);
        log.debug("generate insert sql = " + sql);
        try {
            // Any database error is logged and returned as false.
            jdbcTemplate.update(sql, args.toArray());
            return true;
        } catch (Exception e) {
            log.error(e.toString());
            return false;
        }
    }

    @Override
    public int[] insertBatch(String tableName, Map<String, Object>[] rows) {
        // A new SimpleJdbcInsert is built on each call because the table name varies; it reads the
        // table's column metadata and takes each row's values for those columns, and the database
        // generates id.
        SimpleJdbcInsert simpleJdbcInsert = new SimpleJdbcInsert(dataSource).withSchemaName(Schema.UNCL_NSI.toString())
                .withTableName(tableName).usingGeneratedKeyColumns("id");

        // Returns one update count per row, in array order.
        return simpleJdbcInsert.executeBatch(rows);
    }

    private void buildSqlParams(StringBuilder sql, String searchObjects, Map<String, String> columnsAndTypes,
                                List<Object> args) {
        // An empty filter string adds no conditions. Any other text must be a JSON array of
        // SprDataSearchObject; text that cannot be parsed is logged and rethrown as
        // IllegalArgumentException.
        if(!searchObjects.equals("")) {
            ObjectMapper objectMapper = new ObjectMapper();
            SprDataSearchObject[] sprDataSearchObjectArr = null;
            try {
                sprDataSearchObjectArr = objectMapper.readValue(searchObjects, SprDataSearchObject[].class);
            } catch (JsonProcessingException e) {
                log.error("", e);
                throw new IllegalArgumentException("Invalid search objects", e);
            }
            for(SprDataSearchObject sprDataSearchObject : sprDataSearchObjectArr) {
                sql.append(" And ");
                // The requested name is replaced by the column's spelling from the metadata, so
                // only an existing column name is written into the SQL.
                String column = resolveColumn(columnsAndTypes, sprDataSearchObject.getColumnName());
                // The operator follows the type named in the search object, not the type from the
                // metadata.
                switch (sprDataSearchObject.getColumnType()) {
                    case "date": {
                        // Dates match exactly after the bound text is cast to the column's own
                        // type.
                        sql.append(column).append(" = cast(? as ").append(columnsAndTypes.get(column)).append(") ");
                        args.add(String.valueOf(sprDataSearchObject.getColumnValue()));
                        break;
                    }
                    case "varchar": {
                        // ilike matches the value anywhere in the text and ignores case, so abc
                        // matches XABCY.
                        sql.append(column).append(" ilike ('%' || ? || '%')");
                        args.add(String.valueOf(sprDataSearchObject.getColumnValue()));
                        break;
                    }
                    case "numeric": {
                        // Numbers are compared as text by substring, so a filter of 12 matches 12,
                        // 112 and 120.
                        sql.append(" cast (").append(column).append(" as text) like ('%' || ? || '%')");
                        args.add(String.valueOf(sprDataSearchObject.getColumnValue()));
                        break;
                    }
                }
            }
        }
    }

    private void buildSqlSort(StringBuilder sql, Map<String, String> columnsAndTypes, String sortColumn, String sortValue) {
        // Sorting is skipped when the column or the value is null or empty; of the other values,
        // only ascend and descend add an ORDER BY.
        if (sortColumn != null && !sortColumn.equals("") && sortValue != null && !sortValue.equals("")) {
            if(sortValue.equals("ascend")) {
                sql.append(" order by ").append(resolveColumn(columnsAndTypes, sortColumn)).append(" asc ");
            }
            if (sortValue.equals("descend")) {
                sql.append(" order by ").append(resolveColumn(columnsAndTypes, sortColumn)).append(" desc ");
            }
        }
    }

    private String resolveColumn(Map<String, String> columnsAndTypes, String name) {
        if (name != null) {
            // Matching ignores case and returns the first metadata column found, so Name and NAME
            // both resolve to name.
            for (String column : columnsAndTypes.keySet()) {
                if (column.equalsIgnoreCase(name)) {
                    return column;
                }
            }
        }
        // A null or unknown name throws here, which stops the whole query before any SQL runs.
        throw new IllegalArgumentException("Unknown column: " + name);
    }

    private void buildSqlPortion(StringBuilder sql, Integer pageIndex, Integer pageSize) {
        //Если pageIndex == null, то пагинация на фронте не нужна.
        //Возвращаем все данные из БД. 
        if (pageIndex != null) {
            // pageIndex counts from 1, so page 3 with pageSize 20 gives limit 20 offset 40;
            // pageSize must be non-null whenever pageIndex is given.
            sql.append(" limit ").append(pageSize).append(" offset ").append((pageIndex - 1) * pageSize);
        }
    }

    @Override
    public int update(String tableName, Map<String, Object> row) {
        Map<String, String> columnsAndTypes = databaseUtil.getColumnTypes(tableName, Schema.UNCL_NSI);

        StringBuilder stringBuilder = new StringBuilder();
        List<Object> args = new ArrayList<>();
        stringBuilder.append("update uncl_nsi.").append(tableName).append(" set ");
        // Every key of the row, id included, becomes a SET item; each key must be spelled exactly
        // as in the metadata map, because its type is looked up with no case folding.
        for(Map.Entry<String, Object> entry : row.entrySet()) {
            String type = columnsAndTypes.get(entry.getKey()).toLowerCase();
            stringBuilder.append(entry.getKey()).append("=");
            // Empty, missing or "null" values become SQL NULL without an argument, which keeps
            // args in step with the question marks.
            if(entry.getValue() != null && !entry.getValue().equals("null") && !entry.getValue().equals("")) {
                stringBuilder.append("cast(? as ").append(type).append(")");
                args.add(entry.getValue());
            } else {
                stringBuilder.append("null");
            }
            stringBuilder.append(", ");
        }
        String sql = stringBuilder.substring(0, stringBuilder.length() - 2);
        // The id argument is added last because its placeholder comes last in the statement; the
        // update returns the number of rows changed.
        sql = sql + " where id=cast(? as " + columnsAndTypes.get("id").toLowerCase() + ")";
        args.add(row.get("id"));
        log.info("updatesql = " + sql);
        return jdbcTemplate.update(sql, args.toArray());
    }

    @Override
    public int[] updateBatch(String tableName, Map<String, Object>[] rows) {
        StringBuilder stb = new StringBuilder("update ").append(Schema.UNCL_NSI).append(".")
                .append(tableName).append(" set ");
        String sql = "";
        if (rows.length > 0) {
            // The SET list comes from the keys of the first row only, leaving out id, so every row
            // must carry the same keys plus an id. Each :name is bound from that row's map without
            // a cast; for example, a first row {id=4, name=X} gives "set name=:name where id=:id".
            rows[0].forEach((k, v) -> {
                if (!k.equalsIgnoreCase("id")) {
                    stb.append(k).append("=:").append(k).append(", ");
                }
            });
            sql = stb.substring(0, stb.length() - 2);
            sql = sql + " where id=:id";
        }
        log.debug(sql);
        return namedParameterJdbcTemplate.batchUpdate(sql, rows);
    }

    @Override
    public Map<String, String> getMapByTableName(String tblName, String field, String respfield) {
        String sql = String.format("SELECT %s, %s FROM %s.%s", field, respfield, Schema.UNCL_NSI, tblName);
        return jdbcTemplate.query(sql, (ResultSetExtractor<Map<String, String>>) rs -> {
            Map<String, String> valueMap = new LinkedHashMap<>();
            while (rs.next()) {
                // The first selected column becomes the key and the second the value; the
                // LinkedHashMap keeps result order, and when a key repeats, the value from its
                // last row is kept.
                valueMap.put(rs.getString(1), rs.getString(2));
            }
            return valueMap;
        });
    }
}
