/*
 * Stand-in for the maker's library ru.ixravik.descartes.xbrl.libs (excel v1): sections of several reports as
 * one Excel workbook (Apache POI), segregated by report: one sheet per report, its sections one under another.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.service;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.descartes.xbrl.libs.excel.FactSheets;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;

public final class ListJsonToExcelSegregation {

    private ListJsonToExcelSegregation() {
    }

    /** Gives a ByteArrayOutputStream holding the .xlsx. */
    public static OutputStream convert(List<AbstractJson> views) {
        XSSFWorkbook wb = new XSSFWorkbook();
        Map<String, Sheet> sheets = new LinkedHashMap<>();
        Map<Sheet, Integer> nextRow = new LinkedHashMap<>();
        for (AbstractJson json : views) {
            JsonCore view = FactSheets.core(json);
            String reportId = String.valueOf(view.getId());
            Sheet sheet = sheets.computeIfAbsent(reportId, id -> FactSheets.newSheet(wb, FactSheets.REPORT + " " + id));
            int row = nextRow.getOrDefault(sheet, 0);
            nextRow.put(sheet, FactSheets.writeSection(sheet, row, view, false) + 1);
        }
        if (wb.getNumberOfSheets() == 0) {
            wb.createSheet(FactSheets.REPORT);
        }
        return FactSheets.toBytes(wb);
    }
}
