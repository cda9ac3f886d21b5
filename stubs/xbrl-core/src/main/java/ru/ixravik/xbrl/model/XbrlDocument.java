/* Stand-in for the maker's XBRL core library (ru.ixravik.xbrl), written from its callers in 003_conveyor and 002_vkord. */
package ru.ixravik.xbrl.model;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One XBRL instance as the core keeps it: header, parameters, contexts, units and facts. Its public fields are its
 * JSON form. Concepts, units and dimension members are QNames whose prefixes stand in {@link #namespaces}.
 */
public class XbrlDocument {
    public static final String XBRLI = "http://www.xbrl.org/2003/instance";
    public static final String LINK = "http://www.xbrl.org/2003/linkbase";
    public static final String XLINK = "http://www.w3.org/1999/xlink";
    public static final String XBRLDI = "http://xbrl.org/2006/xbrldi";
    public static final String ISO4217 = "http://www.xbrl.org/2003/iso4217";
    private static final Map<String, String> STANDARD = Map.of("xbrli", XBRLI, "link", LINK, "xlink", XLINK,
            "xbrldi", XBRLDI, "iso4217", ISO4217);

    public String id;
    public String creationDate;
    public String entryPoint;
    public Map<String, String> reportParameters = new LinkedHashMap<>();
    public Map<String, String> namespaces = new LinkedHashMap<>();
    public Map<String, Context> contexts = new LinkedHashMap<>();
    public Map<String, String> units = new LinkedHashMap<>();
    public List<Fact> facts = new ArrayList<>();

    public static class Context {
        public String entityScheme;
        public String entityId;
        public String instant;
        public String startDate;
        public String endDate;
        public Map<String, String> dimensions = new LinkedHashMap<>();
    }

    public static class Fact {
        public String concept;
        public String contextRef;
        public String unitRef;
        public String decimals;
        public String value;
    }

    /** The namespace URI of a QName's prefix, or null. */
    public String namespaceOf(String qname) {
        int i = qname.indexOf(':');
        return namespaces.get(i < 0 ? "" : qname.substring(0, i));
    }

    /** Reads an XBRL instance; throws when it is not well-formed XML or has no xbrli:xbrl root. */
    public static XbrlDocument parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        if (!"xbrl".equals(root.getLocalName()) || !XBRLI.equals(root.getNamespaceURI())) {
            throw new IllegalArgumentException("Not an XBRL instance: root element is " + root.getNodeName());
        }
        XbrlDocument doc = new XbrlDocument();
        NamedNodeMap attrs = root.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            if ("xmlns".equals(a.getPrefix()) || "xmlns".equals(a.getNodeName())) {
                doc.namespaces.put("xmlns".equals(a.getNodeName()) ? "" : a.getLocalName(), a.getNodeValue());
            }
        }
        for (Element e : children(root)) {
            String ns = e.getNamespaceURI();
            if (LINK.equals(ns) && "schemaRef".equals(e.getLocalName())) {
                doc.entryPoint = e.getAttributeNS(XLINK, "href");
            } else if (XBRLI.equals(ns) && "context".equals(e.getLocalName())) {
                doc.contexts.put(e.getAttribute("id"), readContext(e));
            } else if (XBRLI.equals(ns) && "unit".equals(e.getLocalName())) {
                NodeList m = e.getElementsByTagNameNS(XBRLI, "measure");
                doc.units.put(e.getAttribute("id"), m.getLength() == 2 ? text(m.item(0)) + "/" + text(m.item(1))
                        : m.getLength() > 0 ? text(m.item(0)) : "");
            } else if (e.hasAttribute("contextRef")) {
                String prefix = e.getPrefix() == null ? "" : e.getPrefix();
                doc.namespaces.putIfAbsent(prefix, ns);
                Fact fact = new Fact();
                fact.concept = prefix.isEmpty() ? e.getLocalName() : prefix + ":" + e.getLocalName();
                fact.contextRef = e.getAttribute("contextRef");
                fact.unitRef = e.hasAttribute("unitRef") ? e.getAttribute("unitRef") : null;
                fact.decimals = e.hasAttribute("decimals") ? e.getAttribute("decimals") : null;
                fact.value = "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))
                        ? null : e.getTextContent().trim();
                doc.facts.add(fact);
            }
        }
        return doc;
    }

    private static Context readContext(Element e) {
        Context c = new Context();
        for (Element x : descendants(e)) {
            String n = x.getLocalName();
            if ("identifier".equals(n)) {
                c.entityScheme = x.getAttribute("scheme");
                c.entityId = text(x);
            } else if ("instant".equals(n)) {
                c.instant = text(x);
            } else if ("startDate".equals(n)) {
                c.startDate = text(x);
            } else if ("endDate".equals(n)) {
                c.endDate = text(x);
            } else if ("explicitMember".equals(n)) {
                c.dimensions.put(x.getAttribute("dimension"), text(x));
            }
        }
        return c;
    }

    /** Writes the instance as XBRL 2.1 XML (UTF-8). */
    public byte[] toXbrl() {
        Map<String, String> ns = new LinkedHashMap<>(STANDARD);
        namespaces.forEach((p, u) -> {
            if (!STANDARD.containsValue(u) && !STANDARD.containsKey(p)) {
                ns.put(p, u);
            }
        });
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xbrli:xbrl");
        ns.forEach((p, u) -> sb.append(p.isEmpty() ? " xmlns" : " xmlns:" + p).append("=\"").append(esc(u)).append('"'));
        sb.append(">\n");
        if (entryPoint != null) {
            sb.append("  <link:schemaRef xlink:type=\"simple\" xlink:href=\"").append(esc(entryPoint)).append("\"/>\n");
        }
        contexts.forEach((cid, c) -> {
            sb.append("  <xbrli:context id=\"").append(esc(cid)).append("\"><xbrli:entity><xbrli:identifier scheme=\"")
                    .append(esc(c.entityScheme)).append("\">").append(esc(c.entityId)).append("</xbrli:identifier>");
            if (!c.dimensions.isEmpty()) {
                sb.append("<xbrli:segment>");
                c.dimensions.forEach((d, m) -> sb.append("<xbrldi:explicitMember dimension=\"").append(esc(d)).append("\">")
                        .append(esc(m)).append("</xbrldi:explicitMember>"));
                sb.append("</xbrli:segment>");
            }
            sb.append("</xbrli:entity><xbrli:period>");
            if (c.instant != null) {
                sb.append("<xbrli:instant>").append(esc(c.instant)).append("</xbrli:instant>");
            } else if (c.startDate != null) {
                sb.append("<xbrli:startDate>").append(esc(c.startDate)).append("</xbrli:startDate><xbrli:endDate>")
                        .append(esc(c.endDate)).append("</xbrli:endDate>");
            } else {
                sb.append("<xbrli:forever/>");
            }
            sb.append("</xbrli:period></xbrli:context>\n");
        });
        units.forEach((uid, m) -> {
            sb.append("  <xbrli:unit id=\"").append(esc(uid)).append("\">");
            String[] d = m.split("/");
            if (d.length == 2) {
                sb.append("<xbrli:divide><xbrli:unitNumerator><xbrli:measure>").append(esc(d[0]))
                        .append("</xbrli:measure></xbrli:unitNumerator><xbrli:unitDenominator><xbrli:measure>")
                        .append(esc(d[1])).append("</xbrli:measure></xbrli:unitDenominator></xbrli:divide>");
            } else {
                sb.append("<xbrli:measure>").append(esc(m)).append("</xbrli:measure>");
            }
            sb.append("</xbrli:unit>\n");
        });
        for (Fact f : facts) {
            sb.append("  <").append(f.concept).append(" contextRef=\"").append(esc(f.contextRef)).append('"');
            if (f.unitRef != null) {
                sb.append(" unitRef=\"").append(esc(f.unitRef)).append('"');
            }
            if (f.decimals != null) {
                sb.append(" decimals=\"").append(esc(f.decimals)).append('"');
            }
            sb.append(f.value == null ? " xsi:nil=\"true\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>\n"
                    : ">" + esc(f.value) + "</" + f.concept + ">\n");
        }
        return sb.append("</xbrli:xbrl>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String text(Node n) {
        return n.getTextContent().trim();
    }

    /** The element children of a node. */
    public static List<Element> children(Node n) {
        List<Element> list = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                list.add((Element) c);
            }
        }
        return list;
    }

    private static List<Element> descendants(Element e) {
        List<Element> list = new ArrayList<>();
        NodeList all = e.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            list.add((Element) all.item(i));
        }
        return list;
    }
}
