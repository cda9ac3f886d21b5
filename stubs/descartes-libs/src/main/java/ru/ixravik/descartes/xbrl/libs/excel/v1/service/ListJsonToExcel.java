/*
 * Stand-in for the maker's library ru.ixravik.descartes.xbrl.libs (excel v1): the sections of a report as an
 * Excel workbook (Apache POI), one sheet per section.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.service;

import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.descartes.xbrl.libs.excel.FactSheets;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;

public final class ListJsonToExcel {

    private ListJsonToExcel() {
    }

    /** Gives a ByteArrayOutputStream holding the .xlsx. */
    public static OutputStream convert(List<AbstractJson> views, boolean extraRcCode, boolean technicalLabel, boolean factNameSwitch) {
        XSSFWorkbook wb = new XSSFWorkbook();
        for (AbstractJson json : views) {
            JsonCore view = FactSheets.core(json);
            String label = FactSheets.role(view, "label");
            Sheet sheet = FactSheets.newSheet(wb, label.isEmpty() ? FactSheets.role(view, "name") : label);
            FactSheets.writeSection(sheet, 0, view, factNameSwitch);
            FactSheets.hideColumns(sheet, extraRcCode, technicalLabel);
        }
        if (wb.getNumberOfSheets() == 0) {
            wb.createSheet(FactSheets.SECTION);
        }
        return FactSheets.toBytes(wb);
    }
}
