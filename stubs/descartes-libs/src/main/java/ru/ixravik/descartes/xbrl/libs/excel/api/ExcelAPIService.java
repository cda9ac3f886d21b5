/*
 * Stand-in for the maker's library ru.ixravik.descartes.xbrl.libs (excel api): export of report sections to an
 * Excel workbook that can be imported back, and import of such a workbook into an XBRL 2.1 instance, checked
 * against the entry point's table structure that the caller (the XBRL core) gives. Excel work is handed to POI.
 * The workbook: a "Параметры" sheet (rows "Точка входа", "Начало периода", "Конец периода", "Схема идентификатора",
 * "Идентификатор", then "xmlns:prefix" | namespace) and one sheet per section in the layout of FactSheets.
 */
package ru.ixravik.descartes.xbrl.libs.excel.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.descartes.xbrl.libs.excel.FactSheets;
import ru.ixravik.descartes.xbrl.libs.excel.model.UnidataTemplatesTable;
import ru.ixravik.descartes.xbrl.libs.excel.service.Import.dto.UnidataTemplatesTableGetterParams;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;

public final class ExcelAPIService {
    private static final String ENTRY_POINT = "Точка входа", PERIOD_START = "Начало периода", PERIOD_END = "Конец периода",
            SCHEME = "Схема идентификатора", IDENTIFIER = "Идентификатор", XMLNS = "xmlns:";
    private static final String XBRLI = "http://www.xbrl.org/2003/instance", LINK = "http://www.xbrl.org/2003/linkbase",
            XLINK = "http://www.w3.org/1999/xlink", XBRLDI = "http://xbrl.org/2006/xbrldi";

    private ExcelAPIService() {
    }

    public static ByteArrayOutputStream exportExcel(List<AbstractJson> views, boolean extraRcCode, boolean technicalLabel,
                                                    boolean factNameSwitch, String entryPoint) {
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet params = wb.createSheet(FactSheets.PARAMETERS);
        JsonCore first = views.isEmpty() ? new JsonCore() : FactSheets.core(views.get(0));
        Map<String, Object> reportParameters = first.getReportParameters() == null ? Map.of() : first.getReportParameters();
        JsonCore.Context context = first.getContexts() == null || first.getContexts().isEmpty() ? new JsonCore.Context()
                : first.getContexts().values().iterator().next();
        int r = 0;
        FactSheets.row(params, r++, ENTRY_POINT, entryPoint != null ? entryPoint : first.getEntryPoint());
        FactSheets.row(params, r++, PERIOD_START, text(reportParameters.get("refPeriodStart")));
        FactSheets.row(params, r++, PERIOD_END, text(reportParameters.get("refPeriodEnd")));
        FactSheets.row(params, r++, SCHEME, context.getEntityScheme());
        FactSheets.row(params, r++, IDENTIFIER, context.getEntityId());
        Map<String, String> namespaces = new LinkedHashMap<>();
        for (AbstractJson json : views) {
            JsonCore view = FactSheets.core(json);
            if (view.getNamespaces() != null) {
                view.getNamespaces().forEach(namespaces::putIfAbsent);
            }
            Sheet sheet = FactSheets.newSheet(wb, FactSheets.role(view, "label"));
            FactSheets.writeSection(sheet, 0, view, factNameSwitch);
            FactSheets.hideColumns(sheet, extraRcCode, technicalLabel);
        }
        for (Map.Entry<String, String> ns : namespaces.entrySet()) {
            FactSheets.row(params, r++, XMLNS + ns.getKey(), ns.getValue());
        }
        return FactSheets.toBytes(wb);
    }

    /**
     * Reads the workbook, asks {@code structureGetter} for the entry point's tables and writes the facts of every
     * section sheet as an XBRL instance to {@code xbrl}. Gives the entry point and period read from the workbook.
     */
    public static UnidataTemplatesTableGetterParams ImportExcel(InputStream excel,
                                                                Function<UnidataTemplatesTableGetterParams, Map<String, UnidataTemplatesTable>> structureGetter,
                                                                OutputStream xbrl) throws IOException {
        DataFormatter fmt = new DataFormatter();
        try (Workbook wb = new XSSFWorkbook(excel)) {
            Sheet paramSheet = wb.getSheet(FactSheets.PARAMETERS);
            if (paramSheet == null) {
                throw new IllegalArgumentException("В книге нет листа \"" + FactSheets.PARAMETERS + "\"");
            }
            Map<String, String> meta = new LinkedHashMap<>();
            Map<String, String> namespaces = new LinkedHashMap<>();
            for (Row row : paramSheet) {
                String key = fmt.formatCellValue(row.getCell(0)).trim();
                String value = fmt.formatCellValue(row.getCell(1)).trim();
                if (key.startsWith(XMLNS)) {
                    namespaces.put(key.substring(XMLNS.length()), value);
                } else {
                    meta.put(key, value);
                }
            }
            String entryPoint = meta.getOrDefault(ENTRY_POINT, "");
            if (entryPoint.isEmpty()) {
                throw new IllegalArgumentException("Не указана точка входа");
            }
            UnidataTemplatesTableGetterParams params = new UnidataTemplatesTableGetterParams(entryPoint,
                    meta.getOrDefault(PERIOD_START, ""), meta.getOrDefault(PERIOD_END, ""));
            Map<String, UnidataTemplatesTable> tables = structureGetter.apply(params);

            Map<String, String> contexts = new LinkedHashMap<>(); // context id -> "period|dimensions"
            Map<String, String> units = new LinkedHashMap<>();    // unit id -> measure
            List<String[]> facts = new ArrayList<>();
            for (Sheet sheet : wb) {
                if (!FactSheets.SECTION.equals(fmt.formatCellValue(cell(sheet, 0, 0)))) {
                    continue;
                }
                String role = fmt.formatCellValue(cell(sheet, 0, 1));
                UnidataTemplatesTable table = tables == null ? null : tables.get(role);
                if (table == null) {
                    throw new IllegalArgumentException("Раздел " + role + " не найден в точке входа " + entryPoint);
                }
                Set<String> allowed = new HashSet<>();
                table.getConcepts().forEach(c -> allowed.add("{" + c.getNamespace() + "}" + c.getName()));
                for (int r = 3; r <= sheet.getLastRowNum(); r++) {
                    String[] f = new String[FactSheets.HEADERS.length];
                    for (int c = 0; c < f.length; c++) {
                        f[c] = fmt.formatCellValue(cell(sheet, r, c)).trim();
                    }
                    if (f[FactSheets.CONCEPT].isEmpty() || f[FactSheets.VALUE].isEmpty()) {
                        continue;
                    }
                    String where = " (лист " + sheet.getSheetName() + ", строка " + (r + 1) + ")";
                    if (!allowed.contains(expand(f[FactSheets.CONCEPT], namespaces, where))) {
                        throw new IllegalArgumentException("Показатель " + f[FactSheets.CONCEPT] + where + " не входит в раздел " + role);
                    }
                    Map<String, String> dims = dimensions(f[FactSheets.DIMENSIONS]);
                    dims.forEach((axis, member) -> {
                        expand(axis, namespaces, where);
                        expand(member, namespaces, where);
                    });
                    String key = period(f[FactSheets.PERIOD], where) + "|" + f[FactSheets.DIMENSIONS];
                    String id = f[FactSheets.CONTEXT];
                    if (id.isEmpty()) {
                        id = contexts.entrySet().stream().filter(e -> e.getValue().equals(key)).map(Map.Entry::getKey)
                                .findFirst().orElse("c_x" + (contexts.size() + 1));
                    }
                    String known = contexts.putIfAbsent(id, key);
                    if (known != null && !known.equals(key)) {
                        throw new IllegalArgumentException("Контекст " + id + where + " уже задан с другим периодом или измерениями");
                    }
                    f[FactSheets.CONTEXT] = id;
                    if (!f[FactSheets.UNIT].isEmpty()) {
                        String measure = f[FactSheets.UNIT].contains(":") ? f[FactSheets.UNIT] : "xbrli:" + f[FactSheets.UNIT];
                        units.put(measure.replaceAll("\\W", "_"), measure);
                    }
                    facts.add(f);
                }
            }
            writeInstance(xbrl, entryPoint, meta, namespaces, contexts, units, facts);
            return params;
        }
    }

    private static void writeInstance(OutputStream out, String entryPoint, Map<String, String> meta, Map<String, String> namespaces,
                                      Map<String, String> contexts, Map<String, String> units, List<String[]> facts) throws IOException {
        try {
            XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            w.writeStartElement("xbrli", "xbrl", XBRLI);
            w.writeNamespace("xbrli", XBRLI);
            w.writeNamespace("link", LINK);
            w.writeNamespace("xlink", XLINK);
            w.writeNamespace("xbrldi", XBRLDI);
            for (Map.Entry<String, String> ns : namespaces.entrySet()) {
                if (!List.of("xbrli", "link", "xlink", "xbrldi").contains(ns.getKey())) {
                    w.writeNamespace(ns.getKey(), ns.getValue());
                }
            }
            w.writeEmptyElement("link", "schemaRef", LINK);
            w.writeAttribute("xlink", XLINK, "type", "simple");
            w.writeAttribute("xlink", XLINK, "href", entryPoint);
            for (Map.Entry<String, String> ctx : contexts.entrySet()) {
                String[] key = ctx.getValue().split("\\|", 2);
                w.writeStartElement("xbrli", "context", XBRLI);
                w.writeAttribute("id", ctx.getKey());
                w.writeStartElement("xbrli", "entity", XBRLI);
                w.writeStartElement("xbrli", "identifier", XBRLI);
                w.writeAttribute("scheme", meta.getOrDefault(SCHEME, ""));
                w.writeCharacters(meta.getOrDefault(IDENTIFIER, ""));
                w.writeEndElement();
                Map<String, String> dims = dimensions(key[1]);
                if (!dims.isEmpty()) {
                    w.writeStartElement("xbrli", "segment", XBRLI);
                    for (Map.Entry<String, String> dim : dims.entrySet()) {
                        w.writeStartElement("xbrldi", "explicitMember", XBRLDI);
                        w.writeAttribute("dimension", dim.getKey());
                        w.writeCharacters(dim.getValue());
                        w.writeEndElement();
                    }
                    w.writeEndElement();
                }
                w.writeEndElement();
                w.writeStartElement("xbrli", "period", XBRLI);
                String[] period = key[0].split("/");
                element(w, period.length == 1 ? "instant" : "startDate", period[0]);
                if (period.length > 1) {
                    element(w, "endDate", period[1]);
                }
                w.writeEndElement();
                w.writeEndElement();
            }
            for (Map.Entry<String, String> unit : units.entrySet()) {
                w.writeStartElement("xbrli", "unit", XBRLI);
                w.writeAttribute("id", unit.getKey());
                element(w, "measure", unit.getValue());
                w.writeEndElement();
            }
            for (String[] f : facts) {
                String concept = f[FactSheets.CONCEPT];
                String prefix = concept.substring(0, concept.indexOf(':'));
                w.writeStartElement(prefix, concept.substring(concept.indexOf(':') + 1), namespaces.get(prefix));
                w.writeAttribute("contextRef", f[FactSheets.CONTEXT]);
                if (!f[FactSheets.UNIT].isEmpty()) {
                    String measure = f[FactSheets.UNIT].contains(":") ? f[FactSheets.UNIT] : "xbrli:" + f[FactSheets.UNIT];
                    w.writeAttribute("unitRef", measure.replaceAll("\\W", "_"));
                    w.writeAttribute("decimals", f[FactSheets.DECIMALS].isEmpty() ? "INF" : f[FactSheets.DECIMALS]);
                }
                w.writeCharacters(f[FactSheets.VALUE]);
                w.writeEndElement();
            }
            w.writeEndElement();
            w.writeEndDocument();
            w.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    /** "{namespace}local" of a prefixed name; the prefix must be declared on the "Параметры" sheet. */
    private static String expand(String qname, Map<String, String> namespaces, String where) {
        int colon = qname.indexOf(':');
        String ns = colon < 0 ? null : namespaces.get(qname.substring(0, colon));
        if (ns == null) {
            throw new IllegalArgumentException("Не объявлен префикс имени " + qname + where);
        }
        return "{" + ns + "}" + qname.substring(colon + 1);
    }

    private static String period(String text, String where) {
        try {
            String[] dates = text.split("/");
            if (dates.length > 2) {
                throw new DateTimeParseException(text, text, 0);
            }
            for (String date : dates) {
                LocalDate.parse(date);
            }
            return text;
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Период" + where + " должен быть датой yyyy-MM-dd или интервалом yyyy-MM-dd/yyyy-MM-dd: " + text);
        }
    }

    private static void element(XMLStreamWriter w, String name, String text) throws XMLStreamException {
        w.writeStartElement("xbrli", name, XBRLI);
        w.writeCharacters(text);
        w.writeEndElement();
    }

    private static Map<String, String> dimensions(String text) {
        Map<String, String> dims = new LinkedHashMap<>();
        for (String pair : text.split(";")) {
            if (!pair.isBlank()) {
                String[] kv = pair.split("=", 2);
                if (kv.length < 2) {
                    throw new IllegalArgumentException("Измерение должно иметь вид ось=элемент: " + pair);
                }
                dims.put(kv[0].trim(), kv[1].trim());
            }
        }
        return dims;
    }

    private static Cell cell(Sheet sheet, int r, int c) {
        Row row = sheet.getRow(r);
        return row == null ? null : row.getCell(c);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }
}
