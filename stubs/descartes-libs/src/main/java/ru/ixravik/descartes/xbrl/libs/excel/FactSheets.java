/*
 * Part of the stand-in for the maker's library ru.ixravik.descartes.xbrl.libs (excel): the sheet layout the
 * stand-in's Excel export writes and its import reads, handed to Apache POI. A section sheet is:
 * row "Раздел | name | label", row "Отчет | reportId", a header row, then one row per fact.
 */
package ru.ixravik.descartes.xbrl.libs.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;

public final class FactSheets {
    public static final String SECTION = "Раздел";
    public static final String REPORT = "Отчет";
    public static final String PARAMETERS = "Параметры";
    public static final String[] HEADERS = {"Показатель", "Концепт", "RC-код (контекст)", "Период", "Измерения", "Единица", "Точность", "Значение"};
    public static final int CONCEPT = 1, CONTEXT = 2, PERIOD = 3, DIMENSIONS = 4, UNIT = 5, DECIMALS = 6, VALUE = 7;

    private FactSheets() {
    }

    public static JsonCore core(AbstractJson view) {
        if (!(view instanceof JsonCore)) {
            throw new IllegalArgumentException("Раздел отчета не в формате JsonCore: " + view);
        }
        return (JsonCore) view;
    }

    /** A new sheet named after the text, made safe and unique in the workbook. */
    public static Sheet newSheet(Workbook wb, String title) {
        String base = WorkbookUtil.createSafeSheetName(title == null || title.isBlank() ? "Лист" : title);
        String name = base;
        for (int i = 2; wb.getSheet(name) != null; i++) {
            String suffix = " (" + i + ")";
            name = base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix;
        }
        return wb.createSheet(name);
    }

    /** Writes one section from row {@code rowIdx}; gives the row after it. */
    public static int writeSection(Sheet sheet, int rowIdx, JsonCore view, boolean factNameSwitch) {
        row(sheet, rowIdx++, SECTION, role(view, "name"), role(view, "label"));
        row(sheet, rowIdx++, REPORT, view.getId());
        row(sheet, rowIdx++, HEADERS);
        for (JsonCore.Fact fact : view.getFacts() == null ? List.<JsonCore.Fact>of() : view.getFacts()) {
            String concept = fact.getConcept() == null ? "" : fact.getConcept();
            Object label = fact.getOther().get("label");
            String name = factNameSwitch || label == null ? concept.substring(concept.indexOf(':') + 1) : label.toString();
            JsonCore.Context ctx = view.getContexts() == null ? null : view.getContexts().get(fact.getContextRef());
            String period = ctx == null ? "" : ctx.getInstant() != null ? ctx.getInstant()
                    : ctx.getStartDate() != null ? ctx.getStartDate() + "/" + ctx.getEndDate() : "";
            String dims = ctx == null || ctx.getDimensions() == null ? "" : ctx.getDimensions().entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("; "));
            String unit = fact.getUnitRef() == null ? "" : view.getUnits() == null ? fact.getUnitRef()
                    : view.getUnits().getOrDefault(fact.getUnitRef(), fact.getUnitRef());
            row(sheet, rowIdx++, name, concept, fact.getContextRef(), period, dims, unit, fact.getDecimals(), fact.getValue());
        }
        return rowIdx;
    }

    /** Hides the columns the user did not ask for; their data stays for the import. */
    public static void hideColumns(Sheet sheet, boolean rcCode, boolean technicalLabel) {
        sheet.setColumnHidden(CONTEXT, !rcCode);
        sheet.setColumnHidden(CONCEPT, !technicalLabel);
    }

    public static void row(Sheet sheet, int rowIdx, String... values) {
        Row row = sheet.createRow(rowIdx);
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i] == null ? "" : values[i]);
        }
    }

    public static String role(JsonCore view, String key) {
        Map<String, Object> role = view.getRole();
        Object value = role == null ? null : role.get(key);
        return value == null ? "" : value.toString();
    }

    public static ByteArrayOutputStream toBytes(Workbook wb) {
        try (wb) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            wb.write(baos);
            return baos;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
