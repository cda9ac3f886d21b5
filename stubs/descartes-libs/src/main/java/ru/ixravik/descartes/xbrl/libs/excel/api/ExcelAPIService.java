/*
 * Stand-in for the maker's library ru.ixravik.descartes.xbrl.libs (excel api): export of report sections to an
 * Excel workbook that can be imported back, and import of such a workbook into an XBRL 2.1 instance, with the
 * entry point's table structure asked of the caller (the XBRL core). Excel work is handed to Apache POI.
 * The workbook: a "Параметры" sheet (rows "Точка входа", "Начало периода", "Конец периода", "Идентификатор")
 * and one sheet per section in the layout of FactSheets.
 */
package ru.ixravik.descartes.xbrl.libs.excel.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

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
    private static final String ENTRY_POINT = "Точка входа", PERIOD_START = "Начало периода",
            PERIOD_END = "Конец периода", IDENTIFIER = "Идентификатор";
    private static final String XBRLI = "http://www.xbrl.org/2003/instance", LINK = "http://www.xbrl.org/2003/linkbase",
            XLINK = "http://www.w3.org/1999/xlink", XBRLDI = "http://xbrl.org/2006/xbrldi",
            ISO4217 = "http://www.xbrl.org/2003/iso4217";

    private ExcelAPIService() {
    }

    public static ByteArrayOutputStream exportExcel(List<AbstractJson> views, boolean extraRcCode, boolean technicalLabel,
                                                    boolean factNameSwitch, String entryPoint) {
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet params = wb.createSheet(FactSheets.PARAMETERS);
        JsonCore first = views.isEmpty() ? new JsonCore() : FactSheets.core(views.get(0));
        Map<String, Object> reportParameters = first.getReportParameters() == null ? Map.of() : first.getReportParameters();
        FactSheets.row(params, 0, ENTRY_POINT, entryPoint != null ? entryPoint : first.getEntryPoint());
        FactSheets.row(params, 1, PERIOD_START, text(reportParameters.get("refPeriodStart")));
        FactSheets.row(params, 2, PERIOD_END, text(reportParameters.get("refPeriodEnd")));
        FactSheets.row(params, 3, IDENTIFIER, text(reportParameters.get("identifier")));
        for (AbstractJson json : views) {
            JsonCore view = FactSheets.core(json);
            Sheet sheet = FactSheets.newSheet(wb, FactSheets.role(view, "name"));
            FactSheets.writeSection(sheet, 0, view, extraRcCode, factNameSwitch);
            FactSheets.hideColumns(sheet, extraRcCode, technicalLabel);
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
            for (Row row : paramSheet) {
                meta.put(fmt.formatCellValue(row.getCell(0)), fmt.formatCellValue(row.getCell(1)).trim());
            }
            String entryPoint = meta.getOrDefault(ENTRY_POINT, "");
            if (entryPoint.isEmpty()) {
                throw new IllegalArgumentException("Не указана точка входа");
            }
            UnidataTemplatesTableGetterParams params = new UnidataTemplatesTableGetterParams(entryPoint,
                    meta.getOrDefault(PERIOD_START, ""), meta.getOrDefault(PERIOD_END, ""));
            Map<String, UnidataTemplatesTable> tables = structureGetter.apply(params);

            Map<String, String> namespaces = new TreeMap<>();
            List<String[]> facts = new java.util.ArrayList<>();
            for (Sheet sheet : wb) {
                if (!FactSheets.SECTION.equals(fmt.formatCellValue(cell(sheet, 0, 0)))) {
                    continue;
                }
                String section = fmt.formatCellValue(cell(sheet, 0, 1));
                UnidataTemplatesTable table = tables == null ? null : tables.get(section);
                if (table == null) {
                    throw new IllegalArgumentException("Раздел " + section + " не найден в точке входа " + entryPoint);
                }
                for (int r = 3; r <= sheet.getLastRowNum(); r++) {
                    String[] f = new String[FactSheets.HEADERS.length];
                    for (int c = 0; c < f.length; c++) {
                        f[c] = fmt.formatCellValue(cell(sheet, r, c)).trim();
                    }
                    if (f[FactSheets.CONCEPT].isEmpty() || f[FactSheets.VALUE].isEmpty()) {
                        continue;
                    }
                    if (!table.getConcepts().contains(f[FactSheets.CONCEPT])) {
                        throw new IllegalArgumentException("Показатель " + f[FactSheets.CONCEPT] + " (лист " + sheet.getSheetName()
                                + ", строка " + (r + 1) + ") не входит в раздел " + section);
                    }
                    Set<String> qnames = new LinkedHashSet<>(List.of(f[FactSheets.CONCEPT]));
                    dimensions(f[FactSheets.DIMENSIONS]).forEach((axis, member) -> {
                        qnames.add(axis);
                        qnames.add(member);
                    });
                    for (String qname : qnames) {
                        String prefix = qname.substring(0, Math.max(qname.indexOf(':'), 0));
                        String ns = table.getNamespaces().get(prefix);
                        if (ns == null) {
                            throw new IllegalArgumentException("Неизвестный префикс в " + qname + " (раздел " + section + ")");
                        }
                        namespaces.put(prefix, ns);
                    }
                    facts.add(f);
                }
            }
            writeInstance(xbrl, entryPoint, meta.getOrDefault(IDENTIFIER, ""), namespaces, facts);
            return params;
        }
    }

    private static void writeInstance(OutputStream out, String entryPoint, String identifier,
                                      Map<String, String> namespaces, List<String[]> facts) throws IOException {
        Map<String, String> contexts = new LinkedHashMap<>();
        Map<String, String> units = new LinkedHashMap<>();
        for (String[] f : facts) {
            contexts.computeIfAbsent(f[FactSheets.PERIOD] + "|" + f[FactSheets.DIMENSIONS], k -> "c" + (contexts.size() + 1));
            if (!f[FactSheets.UNIT].isEmpty()) {
                units.computeIfAbsent(f[FactSheets.UNIT], k -> "u" + (units.size() + 1));
            }
        }
        try {
            XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            w.writeStartElement("xbrli", "xbrl", XBRLI);
            w.writeNamespace("xbrli", XBRLI);
            w.writeNamespace("link", LINK);
            w.writeNamespace("xlink", XLINK);
            w.writeNamespace("xbrldi", XBRLDI);
            w.writeNamespace("iso4217", ISO4217);
            for (Map.Entry<String, String> ns : namespaces.entrySet()) {
                w.writeNamespace(ns.getKey(), ns.getValue());
            }
            w.writeEmptyElement("link", "schemaRef", LINK);
            w.writeAttribute("xlink", XLINK, "type", "simple");
            w.writeAttribute("xlink", XLINK, "href", entryPoint);
            for (Map.Entry<String, String> ctx : contexts.entrySet()) {
                String[] key = ctx.getKey().split("\\|", 2);
                w.writeStartElement("xbrli", "context", XBRLI);
                w.writeAttribute("id", ctx.getValue());
                w.writeStartElement("xbrli", "entity", XBRLI);
                w.writeStartElement("xbrli", "identifier", XBRLI);
                w.writeAttribute("scheme", "urn:identifier");
                w.writeCharacters(identifier);
                w.writeEndElement();
                w.writeEndElement();
                w.writeStartElement("xbrli", "period", XBRLI);
                String[] period = key[0].split("/");
                if (period.length == 1) {
                    element(w, "instant", date(period[0]));
                } else {
                    element(w, "startDate", date(period[0]));
                    element(w, "endDate", date(period[1]));
                }
                w.writeEndElement();
                Map<String, String> dims = dimensions(key[1]);
                if (!dims.isEmpty()) {
                    w.writeStartElement("xbrli", "scenario", XBRLI);
                    for (Map.Entry<String, String> dim : dims.entrySet()) {
                        w.writeStartElement("xbrldi", "explicitMember", XBRLDI);
                        w.writeAttribute("dimension", dim.getKey());
                        w.writeCharacters(dim.getValue());
                        w.writeEndElement();
                    }
                    w.writeEndElement();
                }
                w.writeEndElement();
            }
            for (Map.Entry<String, String> unit : units.entrySet()) {
                w.writeStartElement("xbrli", "unit", XBRLI);
                w.writeAttribute("id", unit.getValue());
                element(w, "measure", unit.getKey().contains(":") ? unit.getKey() : "xbrli:" + unit.getKey());
                w.writeEndElement();
            }
            for (String[] f : facts) {
                String concept = f[FactSheets.CONCEPT];
                int colon = concept.indexOf(':');
                w.writeStartElement(concept.substring(0, Math.max(colon, 0)), concept.substring(colon + 1),
                        namespaces.get(concept.substring(0, Math.max(colon, 0))));
                w.writeAttribute("contextRef", contexts.get(f[FactSheets.PERIOD] + "|" + f[FactSheets.DIMENSIONS]));
                if (!f[FactSheets.UNIT].isEmpty()) {
                    w.writeAttribute("unitRef", units.get(f[FactSheets.UNIT]));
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

    private static void element(XMLStreamWriter w, String name, String text) throws XMLStreamException {
        w.writeStartElement("xbrli", name, XBRLI);
        w.writeCharacters(text);
        w.writeEndElement();
    }

    private static String date(String text) {
        try {
            return LocalDate.parse(text.trim()).toString();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Период должен быть датой yyyy-MM-dd или интервалом yyyy-MM-dd/yyyy-MM-dd: " + text);
        }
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

    private static org.apache.poi.ss.usermodel.Cell cell(Sheet sheet, int r, int c) {
        Row row = sheet.getRow(r);
        return row == null ? null : row.getCell(c);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }
}
