/* Stand-in for the maker's XBRL core library (ru.ixravik.xbrl), written from its callers in 003_conveyor. */
package ru.ixravik.xbrl.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ixravik.xbrl.lib.exception.XbrlXmlConverterException;
import ru.ixravik.xbrl.lib.exception.XmlXbrlConverterException;
import ru.ixravik.xbrl.model.XbrlDocument;

/**
 * Converts a report between plain XML and XBRL by a JSON mapping:
 * <pre>
 * { "schemaRef": "http://.../entry-point.xsd",      entry point of the XBRL report
 *   "root": "Report",                               root element of the plain XML
 *   "namespaces": { "pfx": "http://..." },          prefixes of the concepts, dimensions and units
 *   "entity": { "scheme": "http://...", "path": "Header/@ogrn" },
 *   "period": { "instant": "Header/Date" }  or  { "startDate": "...", "endDate": "..." },
 *   "units": { "RUB": "iso4217:RUB" },
 *   "guid": "@guid",                                optional: where the report GUID is written back
 *   "facts": [ { "path": "Data/Assets", "concept": "pfx:Assets", "unit": "RUB", "decimals": "2",
 *                "dimensions": { "pfx:Axis": "pfx:Member" } } ] }
 * </pre>
 * Paths are relative to the root element ("@name" as the last step is an attribute); every node a fact path selects
 * gives one fact. Writing back, the steps before the last are reused and the last step is added once per fact.
 */
public final class ReportXmlConverter {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ReportXmlConverter() {
    }

    public static OutputStream toXbrl(InputStream xml, String jsonMapping) throws IOException, XmlXbrlConverterException {
        Element root = readXml(xml.readAllBytes());
        return toXbrl(root, readMapping(jsonMapping));
    }

    public static OutputStream toXbrlWithNoMapping(InputStream xml, String mappingsDir) throws IOException, XmlXbrlConverterException {
        Element root = readXml(xml.readAllBytes());
        for (JsonNode mapping : mappings(mappingsDir)) {
            if (root.getNodeName().equals(mapping.path("root").asText())) {
                return toXbrl(root, mapping);
            }
        }
        throw new XmlXbrlConverterException("No mapping in " + mappingsDir + " for root element " + root.getNodeName(), null);
    }

    public static InputStream fromXbrl(InputStream xbrl, String jsonMapping, String guid) throws IOException, XbrlXmlConverterException {
        return fromXbrl(readXbrl(xbrl.readAllBytes()), readMapping(jsonMapping), guid);
    }

    public static InputStream fromXbrlWithNoMapping(InputStream xbrl, String mappingsDir, String guid) throws IOException, XbrlXmlConverterException {
        XbrlDocument doc = readXbrl(xbrl.readAllBytes());
        for (JsonNode mapping : mappings(mappingsDir)) {
            if (mapping.path("schemaRef").asText().equalsIgnoreCase(doc.entryPoint)) {
                return fromXbrl(doc, mapping, guid);
            }
        }
        throw new XbrlXmlConverterException("No mapping in " + mappingsDir + " for entry point " + doc.entryPoint, null);
    }

    private static ByteArrayOutputStream toXbrl(Element root, JsonNode m) throws XmlXbrlConverterException {
        try {
            XPath xp = XPathFactory.newInstance().newXPath();
            XbrlDocument doc = new XbrlDocument();
            doc.entryPoint = m.path("schemaRef").asText();
            m.path("namespaces").fields().forEachRemaining(e -> doc.namespaces.put(e.getKey(), e.getValue().asText()));
            m.path("units").fields().forEachRemaining(e -> doc.units.put(e.getKey(), e.getValue().asText()));
            XbrlDocument.Context base = new XbrlDocument.Context();
            base.entityScheme = m.path("entity").path("scheme").asText();
            base.entityId = required(xp, root, m.path("entity").path("path").asText());
            JsonNode period = m.path("period");
            if (period.has("instant")) {
                base.instant = required(xp, root, period.path("instant").asText());
            } else {
                base.startDate = required(xp, root, period.path("startDate").asText());
                base.endDate = required(xp, root, period.path("endDate").asText());
            }
            for (JsonNode fm : m.path("facts")) {
                Map<String, String> dims = new LinkedHashMap<>();
                fm.path("dimensions").fields().forEachRemaining(e -> dims.put(e.getKey(), e.getValue().asText()));
                NodeList nodes = (NodeList) xp.evaluate(fm.path("path").asText(), root, XPathConstants.NODESET);
                for (int i = 0; i < nodes.getLength(); i++) {
                    XbrlDocument.Fact f = new XbrlDocument.Fact();
                    f.concept = fm.path("concept").asText();
                    f.contextRef = contextFor(doc, base, dims);
                    f.unitRef = fm.hasNonNull("unit") ? fm.get("unit").asText() : null;
                    f.decimals = fm.hasNonNull("decimals") ? fm.get("decimals").asText() : null;
                    f.value = nodes.item(i).getTextContent().trim();
                    doc.facts.add(f);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(doc.toXbrl());
            return out;
        } catch (XmlXbrlConverterException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlXbrlConverterException("XML to XBRL conversion failed: " + e.getMessage(), e);
        }
    }

    private static String contextFor(XbrlDocument doc, XbrlDocument.Context base, Map<String, String> dims) {
        for (Map.Entry<String, XbrlDocument.Context> e : doc.contexts.entrySet()) {
            if (e.getValue().dimensions.equals(dims)) {
                return e.getKey();
            }
        }
        XbrlDocument.Context c = new XbrlDocument.Context();
        c.entityScheme = base.entityScheme;
        c.entityId = base.entityId;
        c.instant = base.instant;
        c.startDate = base.startDate;
        c.endDate = base.endDate;
        c.dimensions = dims;
        String id = "c" + doc.contexts.size();
        doc.contexts.put(id, c);
        return id;
    }

    private static InputStream fromXbrl(XbrlDocument doc, JsonNode m, String guid) throws XbrlXmlConverterException {
        try {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = xml.createElement(m.path("root").asText());
            xml.appendChild(root);
            XbrlDocument.Context any = doc.contexts.values().stream().findFirst().orElse(null);
            if (any != null) {
                put(root, m.path("entity").path("path").asText(), any.entityId);
                JsonNode period = m.path("period");
                if (period.has("instant")) {
                    put(root, period.path("instant").asText(), any.instant);
                } else {
                    put(root, period.path("startDate").asText(), any.startDate);
                    put(root, period.path("endDate").asText(), any.endDate);
                }
            }
            if (m.hasNonNull("guid")) {
                put(root, m.get("guid").asText(), guid);
            }
            for (JsonNode fm : m.path("facts")) {
                Map<String, String> dims = new LinkedHashMap<>();
                fm.path("dimensions").fields().forEachRemaining(e -> dims.put(e.getKey(), e.getValue().asText()));
                for (XbrlDocument.Fact f : doc.facts) {
                    XbrlDocument.Context c = doc.contexts.get(f.contextRef);
                    if (f.concept.equals(fm.path("concept").asText()) && c != null && c.dimensions.equals(dims)) {
                        put(root, fm.path("path").asText(), f.value == null ? "" : f.value);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            var t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(xml), new StreamResult(out));
            return new ByteArrayInputStream(out.toByteArray());
        } catch (Exception e) {
            throw new XbrlXmlConverterException("XBRL to XML conversion failed: " + e.getMessage(), e);
        }
    }

    /** Writes a value at a path: earlier steps are reused or created, the last step is added. */
    private static void put(Element root, String path, String value) {
        String[] steps = path.split("/");
        Element at = root;
        for (int i = 0; i < steps.length - 1; i++) {
            final String step = steps[i];
            Element next = XbrlDocument.children(at).stream().filter(c -> c.getNodeName().equals(step)).findFirst().orElse(null);
            if (next == null) {
                next = (Element) at.appendChild(at.getOwnerDocument().createElement(step));
            }
            at = next;
        }
        String last = steps[steps.length - 1];
        if (last.startsWith("@")) {
            at.setAttribute(last.substring(1), value);
        } else {
            at.appendChild(at.getOwnerDocument().createElement(last)).setTextContent(value);
        }
    }

    private static String required(XPath xp, Element root, String path) throws Exception {
        Node n = path.isEmpty() ? null : (Node) xp.evaluate(path, root, XPathConstants.NODE);
        if (n == null || n.getTextContent().isBlank()) {
            throw new XmlXbrlConverterException("The report has no value at " + (path.isEmpty() ? "(no path in mapping)" : path), null);
        }
        return n.getTextContent().trim();
    }

    private static Element readXml(byte[] xml) throws XmlXbrlConverterException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            throw new XmlXbrlConverterException("The report is not well-formed XML: " + e.getMessage(), e);
        }
    }

    private static XbrlDocument readXbrl(byte[] xbrl) throws XbrlXmlConverterException {
        try {
            return XbrlDocument.parse(xbrl);
        } catch (Exception e) {
            throw new XbrlXmlConverterException("The report is not an XBRL instance: " + e.getMessage(), e);
        }
    }

    private static JsonNode readMapping(String json) throws IOException {
        return MAPPER.readTree(json);
    }

    private static List<JsonNode> mappings(String dir) throws IOException {
        List<JsonNode> list = new ArrayList<>();
        try (Stream<Path> files = Files.list(Path.of(dir))) {
            for (Iterator<Path> it = files.filter(p -> p.toString().endsWith(".json")).sorted().iterator(); it.hasNext(); ) {
                list.add(MAPPER.readTree(it.next().toFile()));
            }
        }
        return list;
    }
}
