/*
 * Stand-in for the maker's library ru.ixravik.descartes.xbrl.libs (excel v1): a validation result (the JSON
 * list the XBRL core's ValidateById gives) as an Excel sheet (Apache POI): one row per message, one column
 * per property; nested values are written as JSON text.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.validation.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.descartes.xbrl.libs.excel.FactSheets;

public final class JsonValidationReportToExcel {

    private JsonValidationReportToExcel() {
    }

    /** Gives a ByteArrayOutputStream holding the .xlsx; the input is a JSON array of objects (or one object). */
    public static OutputStream convert(InputStream json) throws IOException {
        JsonNode root = new ObjectMapper().readTree(json);
        if (root == null || !(root.isArray() || root.isObject())) {
            throw new IOException("Результат валидации должен быть JSON-массивом или объектом");
        }
        List<JsonNode> items = new ArrayList<>();
        if (root.isArray()) {
            root.forEach(items::add);
        } else {
            items.add(root);
        }
        Set<String> columns = new LinkedHashSet<>();
        for (JsonNode item : items) {
            if (item.isObject()) {
                item.fieldNames().forEachRemaining(columns::add);
            } else {
                columns.add("message");
            }
        }
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet("Валидация");
        FactSheets.row(sheet, 0, columns.toArray(new String[0]));
        int rowIdx = 1;
        for (JsonNode item : items) {
            List<String> values = new ArrayList<>();
            for (String column : columns) {
                JsonNode value = item.isObject() ? item.get(column) : ("message".equals(column) ? item : null);
                values.add(value == null || value.isNull() ? "" : value.isValueNode() ? value.asText() : value.toString());
            }
            FactSheets.row(sheet, rowIdx++, values.toArray(new String[0]));
        }
        return FactSheets.toBytes(wb);
    }
}
