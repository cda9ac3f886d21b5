/* Stand-in for the maker's XBRL core server, written from its callers in 003_conveyor and 002_vkord. */
package ru.ixravik.xbrl.service;

import java.io.ByteArrayInputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ixravik.xbrl.model.XbrlDocument;

/**
 * A zip registered with the core. A taxonomy package (META-INF/taxonomyPackage.xml) gives the version, name,
 * publication date and entry points; every .xsd and .xml in the zip gives concepts (xs:element), roles
 * (link:roleType), the concepts each presentation role holds, and formula parameters (variable:parameter).
 * A zip without a package file is a schema package whose concepts serve every taxonomy.
 */
class CoreTaxonomy {
    private static final String TP = "http://xbrl.org/2016/taxonomy-package";
    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    private static final String VARIABLE = "http://xbrl.org/2008/variable";

    String version;
    String name;
    String description;
    String dateBegin;
    String catalog;
    final String updatedTime = OffsetDateTime.now().toString();
    /** Entry point document href to its tp:name. */
    final Map<String, String> entryPoints = new LinkedHashMap<>();
    /** Concept "{namespace}name" to {type, periodType}. */
    final Map<String, String[]> concepts = new LinkedHashMap<>();
    /** Concept element id to "{namespace}name". */
    final Map<String, String> conceptIds = new LinkedHashMap<>();
    final Map<String, String> roleLabels = new LinkedHashMap<>();
    /** Presentation role URI to the ids of the concepts it shows. */
    final Map<String, Set<String>> roleConceptIds = new LinkedHashMap<>();
    final Set<String> parameters = new LinkedHashSet<>();

    static CoreTaxonomy read(byte[] zip) throws Exception {
        CoreTaxonomy t = new CoreTaxonomy();
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; entries++) {
                String n = e.getName();
                if (e.isDirectory() || !(n.endsWith(".xml") || n.endsWith(".xsd"))) {
                    continue;
                }
                Element root;
                try {
                    root = f.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes())).getDocumentElement();
                } catch (Exception notXml) {
                    continue;
                }
                if (n.endsWith("META-INF/catalog.xml")) {
                    t.catalog = n;
                }
                if (TP.equals(root.getNamespaceURI()) && "taxonomyPackage".equals(root.getLocalName())) {
                    t.readPackage(root);
                } else {
                    t.readSchemaOrLinkbase(root);
                }
            }
        }
        if (entries == 0) {
            throw new IllegalArgumentException("not a zip archive or an empty one");
        }
        return t;
    }

    boolean isPackage() {
        return version != null;
    }

    private void readPackage(Element root) {
        version = childText(root, "version");
        name = childText(root, "name");
        description = childText(root, "description");
        dateBegin = childText(root, "publicationDate");
        NodeList eps = root.getElementsByTagNameNS(TP, "entryPoint");
        for (int i = 0; i < eps.getLength(); i++) {
            Element ep = (Element) eps.item(i);
            NodeList docs = ep.getElementsByTagNameNS(TP, "entryPointDocument");
            for (int j = 0; j < docs.getLength(); j++) {
                entryPoints.put(((Element) docs.item(j)).getAttribute("href"), childText(ep, "name"));
            }
        }
    }

    private void readSchemaOrLinkbase(Element root) {
        String tns = root.getAttribute("targetNamespace");
        for (Element x : XbrlDocument.children(root)) {
            if (XS.equals(x.getNamespaceURI()) && "element".equals(x.getLocalName()) && x.hasAttribute("name")) {
                String key = "{" + tns + "}" + x.getAttribute("name");
                concepts.put(key, new String[]{x.getAttribute("type"),
                        x.getAttributeNS("http://www.xbrl.org/2003/instance", "periodType")});
                if (x.hasAttribute("id")) {
                    conceptIds.put(x.getAttribute("id"), key);
                }
            }
        }
        NodeList roleTypes = root.getElementsByTagNameNS(XbrlDocument.LINK, "roleType");
        for (int i = 0; i < roleTypes.getLength(); i++) {
            Element r = (Element) roleTypes.item(i);
            roleLabels.put(r.getAttribute("roleURI"), childText(r, "definition"));
        }
        NodeList links = root.getElementsByTagNameNS(XbrlDocument.LINK, "presentationLink");
        for (int i = 0; i < links.getLength(); i++) {
            Element link = (Element) links.item(i);
            Set<String> ids = roleConceptIds.computeIfAbsent(link.getAttributeNS(XbrlDocument.XLINK, "role"), k -> new LinkedHashSet<>());
            NodeList locs = link.getElementsByTagNameNS(XbrlDocument.LINK, "loc");
            for (int j = 0; j < locs.getLength(); j++) {
                String href = ((Element) locs.item(j)).getAttributeNS(XbrlDocument.XLINK, "href");
                ids.add(href.substring(href.indexOf('#') + 1));
            }
        }
        NodeList params = root.getElementsByTagNameNS(VARIABLE, "parameter");
        for (int i = 0; i < params.getLength(); i++) {
            String p = ((Element) params.item(i)).getAttribute("name");
            parameters.add(p.substring(p.indexOf(':') + 1));
        }
    }

    /**
     * Codes and names of an entry point: its file name "ep_&lt;group&gt;_&lt;type&gt;_&lt;period&gt;.xsd" gives the
     * group, type and period codes, its tp:name "group / type / period" their names.
     */
    static String[] describe(String href, String epName) {
        String file = href.substring(href.lastIndexOf('/') + 1).replaceFirst("\\.xsd$", "").replaceFirst("^ep_", "");
        String[] codes = file.split("_");
        String[] c = codes.length < 3 ? new String[]{file, file, file}
                : new String[]{String.join("_", List.of(codes).subList(0, codes.length - 2)), codes[codes.length - 2], codes[codes.length - 1]};
        String[] names = epName == null ? new String[0] : epName.split(" / ");
        String[] n = names.length == 3 ? names : new String[]{epName, epName, epName};
        return new String[]{c[0], n[0], c[1], n[1], c[2], n[2]};
    }

    List<String> roles() {
        return new ArrayList<>(roleConceptIds.keySet());
    }

    private static String childText(Element e, String local) {
        for (Element c : XbrlDocument.children(e)) {
            if (local.equals(c.getLocalName())) {
                return c.getTextContent().trim();
            }
        }
        return null;
    }
}
