/*
 * Declares access to rows of tables named at run time, each row a column-to-value map: filtered
 * and paged reads, counts, deletes by id or to_id_nsi, single and batch inserts and updates, and a
 * two-column lookup map.
 */
package ru.ixravik.uc.uccontainer.repo.nsi;

import java.util.List;
import java.util.Map;

public interface NsiDataRepo {
    /**
     * getDataCount takes the same filter argument, so a caller can show one page and the filtered
     * total.
     */
    List<Map<String, Object>> findDataByTableName(String tableName, String jsonParams, String sortColumn,
                                                  String sortValue, Integer pageIndex, Integer pageSize);

    List<Map<String, Object>> getDataByQuery(String query);

    int deleteRowsByIds(String tableName, List<Integer> ids);

    int deleteRowsByToIdNsi(String tableName, Long toIdNsi);

    Integer getDataCount(String tableName, String jsonParams);

    boolean saveData(List<Map<String, Object>> dataList, String tableName, Long toNsiId);

    boolean insert(String tableName, Long toNsiId, Map<String, Object> row);

    int[] insertBatch(String tableName, Map<String, Object>[] rows);

    int update(String tableName, Map<String, Object> row);

    int[] updateBatch(String tableName, Map<String, Object>[] rows);

    Map<String, String> getMapByTableName(String tblName, String field, String respfield);
}
