/* Stand-in for the maker's XBRL core server, written from its callers in 003_conveyor and 002_vkord. */
package ru.ixravik.xbrl.service;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.ixravik.xbrl.model.XbrlDocument;

/**
 * The core's HTTP API (/api/Document, /api/Taxonomy, /api/EntryPoint, /api/Log), served from reports and taxonomies
 * kept in memory. Each report is also written to &lt;home&gt;/reports/&lt;id&gt;/Report.json whenever it changes.
 * Paths are matched ignoring case.
 */
class XbrlCoreServer {
    static final String DEFAULT_ROLE = "default";
    static final ObjectMapper JSON = new ObjectMapper()
            .configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Path home;
    private final String version;
    private final LocalDateTime started = LocalDateTime.now();
    private final Map<String, XbrlDocument> documents = new LinkedHashMap<>();
    private long lastId;
    private final Map<String, CoreTaxonomy> taxonomies = new LinkedHashMap<>();
    private final List<CoreTaxonomy> schemaPackages = new ArrayList<>();
    private HttpServer http;
    private ExecutorService executor;

    XbrlCoreServer(Path home, String version) {
        this.home = home;
        this.version = version;
    }

    void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** An error answered with its HTTP status. */
    static class CoreError extends RuntimeException {
        final int status;

        CoreError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] in = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                body = route(ex.getRequestURI().getPath().toLowerCase().replaceAll("/+$", ""), q, in,
                        ex.getRequestHeaders().getFirst("Content-Type"));
            }
        } catch (CoreError e) {
            status = e.status;
            body = e.getMessage();
        } catch (Exception e) {
            status = 400;
            body = e.toString();
        }
        byte[] out;
        String type;
        if (body instanceof byte[]) {
            out = (byte[]) body;
            type = "application/xml";
        } else if (body instanceof String) {
            out = ((String) body).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } else {
            out = JSON.writeValueAsBytes(body);
            type = "application/json";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private Object route(String path, Map<String, String> q, byte[] in, String contentType) throws Exception {
        switch (path) {
            case "/api/document/list":
                List<Map<String, Object>> list = new ArrayList<>();
                documents.values().forEach(d -> list.add(header(d)));
                return list;
            case "/api/document/info":
                return header(doc(q));
            case "/api/document/roles":
                return roles(doc(q), null);
            case "/api/document/rolelist":
                return roles(doc(q), JSON.readValue(in, new TypeReference<List<String>>() { }));
            case "/api/document/open":
                return view(doc(q), q.get("rolename"));
            case "/api/document/first":
                XbrlDocument first = doc(q);
                return view(first, (String) roles(first, null).get(0).get("name"));
            case "/api/document/openroles":
                XbrlDocument d = doc(q);
                List<Object> views = new ArrayList<>();
                for (String role : JSON.readValue(in, new TypeReference<List<String>>() { })) {
                    views.add(view(d, role));
                }
                return views;
            case "/api/document/allunits":
                Set<String> units = new TreeSet<>();
                documents.values().forEach(x -> units.addAll(x.units.values()));
                return units;
            case "/api/document/validatebyid":
                return validate(doc(q), "true".equals(q.get("hidevariable")), !"false".equals(q.get("shownotifications")));
            case "/api/document/update":
                update(doc(q), JSON.readValue(in, XbrlDocument.class), JSON.readTree(in).path("role").path("name").asText(null));
                return "";
            case "/api/document/clear":
                XbrlDocument cleared = doc(q);
                cleared.facts.clear();
                save(cleared);
                return "";
            case "/api/document/getxmlxbrlfile":
                return doc(q).toXbrl();
            case "/api/document/uploadstream":
                return add(parseReport(in), Map.of("refPeriodEnd", q.getOrDefault("refperiodend", ""))).id;
            case "/api/document/uploadfile":
                Map<String, Part> up = multipart(in, contentType);
                XbrlDocument uploaded = parseReport(required(up, "report").data);
                return add(uploaded, mapPart(up, "Parameters")).id;
            case "/api/document/create":
                return create(multipart(in, contentType));
            case "/api/document/import":
                return importReport(multipart(in, contentType));
            case "/api/taxonomy/list":
                List<Object> infos = new ArrayList<>();
                taxonomies.values().forEach(t -> infos.add(info(t)));
                return infos;
            case "/api/taxonomy/info":
                return info(taxonomy(q));
            case "/api/taxonomy/entrypoints":
                return entryPoints(taxonomy(q));
            case "/api/taxonomy/entrypointextended":
                return entryPointsExtended(taxonomy(q));
            case "/api/taxonomy/register":
                return register(required(multipart(in, contentType), "taxonomy"));
            case "/api/taxonomy/delete":
                if (taxonomies.remove(q.getOrDefault("taxonomyid", "")) == null) {
                    throw new CoreError(404, "Taxonomy not found: " + q.get("taxonomyid"));
                }
                return "";
            case "/api/entrypoint/globalparameters":
                CoreTaxonomy t = taxonomyOf(q.getOrDefault("entrypoint", ""));
                return t == null ? List.of() : t.parameters;
            case "/api/entrypoint/structuretableswithut":
                return structureTables(q);
            case "/api/log/version":
                return version;
            case "/api/log/getmonitoringinfo":
                return Map.of("version", version, "startedAt", started.toString(), "documents", documents.size(),
                        "taxonomies", taxonomies.size(), "schemaPackages", schemaPackages.size());
            default:
                throw new CoreError(404, "No such method: " + path);
        }
    }

    // ---- documents ----

    synchronized XbrlDocument add(XbrlDocument d, Map<String, String> parameters) throws IOException {
        if (d.id == null || d.id.isBlank()) {
            // numeric ids, as the conveyor binds them; time-based so ids stay unique across restarts
            d.id = String.valueOf(lastId = Math.max(lastId + 1, System.currentTimeMillis()));
        }
        d.creationDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        parameters.forEach((k, v) -> {
            if (v != null && !v.isEmpty()) {
                d.reportParameters.put(k, v);
            }
        });
        documents.put(d.id, d);
        save(d);
        return d;
    }

    synchronized XbrlDocument find(String id) {
        return documents.get(id);
    }

    static XbrlDocument parseReport(byte[] xbrl) {
        try {
            return XbrlDocument.parse(xbrl);
        } catch (Exception e) {
            throw new CoreError(400, "The report is not an XBRL instance: " + e.getMessage());
        }
    }

    private XbrlDocument doc(Map<String, String> q) {
        XbrlDocument d = documents.get(q.getOrDefault("reportid", ""));
        if (d == null) {
            throw new CoreError(404, "Report not found: " + q.get("reportid"));
        }
        return d;
    }

    private Map<String, Object> header(XbrlDocument d) {
        CoreTaxonomy t = taxonomyOf(d.entryPoint);
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("id", d.id);
        h.put("creationDate", d.creationDate);
        h.put("entryPoint", d.entryPoint);
        h.put("taxonomyVersion", t == null ? null : t.version);
        h.put("reportParameters", d.reportParameters);
        return h;
    }

    private String create(Map<String, Part> parts) throws IOException {
        XbrlDocument d = new XbrlDocument();
        d.id = text(parts, "PredefinedId");
        if (d.id != null && documents.containsKey(d.id)) {
            throw new CoreError(409, "Report already exists: " + d.id);
        }
        d.entryPoint = text(parts, "EntryPoint");
        d.units.putAll(mapPart(parts, "Units"));
        XbrlDocument.Context c = new XbrlDocument.Context();
        c.instant = text(parts, "ContextPeriod.Instant");
        c.startDate = text(parts, "ContextPeriod.DurationStart");
        c.endDate = text(parts, "ContextPeriod.DurationEnd");
        if (c.instant != null || c.startDate != null) {
            d.contexts.put("c0", c);
        }
        return add(d, mapPart(parts, "Parameters")).id;
    }

    private String importReport(Map<String, Part> parts) throws IOException {
        XbrlDocument target = documents.get(text(parts, "ReportId"));
        if (target == null) {
            throw new CoreError(404, "Report not found: " + text(parts, "ReportId"));
        }
        XbrlDocument source = parseReport(required(parts, "ImportedReport").data);
        if ("true".equals(text(parts, "CheckBelonging")) && !String.valueOf(source.entryPoint).equalsIgnoreCase(target.entryPoint)) {
            throw new CoreError(400, "The imported report belongs to " + source.entryPoint + ", not to " + target.entryPoint);
        }
        XbrlDocument.Context period = target.contexts.values().stream().findFirst().orElse(null);
        if ("true".equals(text(parts, "ReplacePeriods")) && period != null) {
            source.contexts.values().forEach(c -> {
                c.instant = period.instant;
                c.startDate = period.startDate;
                c.endDate = period.endDate;
            });
        }
        boolean rewrite = "true".equals(text(parts, "Rewrite"));
        List<String> warnings = new ArrayList<>();
        source.namespaces.forEach(target.namespaces::putIfAbsent);
        source.units.forEach(target.units::putIfAbsent);
        source.contexts.forEach(target.contexts::putIfAbsent);
        for (XbrlDocument.Fact f : source.facts) {
            XbrlDocument.Fact old = target.facts.stream()
                    .filter(x -> x.concept.equals(f.concept) && x.contextRef.equals(f.contextRef)).findFirst().orElse(null);
            if (old == null) {
                target.facts.add(f);
            } else if (rewrite) {
                old.value = f.value;
            } else {
                warnings.add("Fact " + f.concept + " in context " + f.contextRef + " kept, as rewriting is off");
            }
        }
        save(target);
        return JSON.writeValueAsString(warnings);
    }

    private void update(XbrlDocument d, XbrlDocument changes, String role) throws IOException {
        d.namespaces.putAll(changes.namespaces);
        d.contexts.putAll(changes.contexts);
        d.units.putAll(changes.units);
        d.reportParameters.putAll(changes.reportParameters);
        d.facts.removeIf(f -> role == null || inRole(d, f, role));
        d.facts.addAll(changes.facts);
        save(d);
    }

    private void save(XbrlDocument d) throws IOException {
        Path dir = reportDir(d.id);
        Files.createDirectories(dir);
        JSON.writeValue(dir.resolve("Report.json").toFile(), d);
    }

    private Path reportDir(String id) {
        Path base = home.resolve("reports").toAbsolutePath().normalize();
        Path dir = base.resolve(id).normalize();
        if (!dir.startsWith(base) || dir.equals(base)) {
            throw new CoreError(400, "Bad report id: " + id);
        }
        return dir;
    }

    // ---- roles and views ----

    /** Roles of a report: its taxonomy's presentation roles, then "default" for facts in none of them. */
    private List<Map<String, Object>> roles(XbrlDocument d, List<String> names) {
        CoreTaxonomy t = taxonomyOf(d.entryPoint);
        List<String> uris = t == null ? new ArrayList<>() : t.roles();
        if (uris.isEmpty() || d.facts.stream().anyMatch(f -> rolesOf(d, f).isEmpty())) {
            uris.add(DEFAULT_ROLE);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (String uri : uris) {
            if (names == null || names.isEmpty() || names.contains(uri)) {
                String label = t == null ? null : t.roleLabels.get(uri);
                out.add(Map.of("name", uri, "label", label != null ? label : DEFAULT_ROLE.equals(uri) ? "Факты вне разделов таксономии" : uri));
            }
        }
        return out;
    }

    /** The roles whose presentation holds the fact's concept; none when its taxonomy is not registered. */
    private Set<String> rolesOf(XbrlDocument d, XbrlDocument.Fact f) {
        CoreTaxonomy t = taxonomyOf(d.entryPoint);
        Set<String> roles = new LinkedHashSet<>();
        if (t != null) {
            String key = conceptKey(d, f.concept);
            t.roleConceptIds.forEach((role, ids) -> {
                if (ids.stream().anyMatch(id -> key.equals(conceptIds().get(id)))) {
                    roles.add(role);
                }
            });
        }
        return roles;
    }

    private boolean inRole(XbrlDocument d, XbrlDocument.Fact f, String role) {
        Set<String> roles = rolesOf(d, f);
        return DEFAULT_ROLE.equals(role) ? roles.isEmpty() : roles.contains(role);
    }

    /** One role of a report: its facts with the contexts, units and namespaces they use. */
    private Map<String, Object> view(XbrlDocument d, String role) {
        if (roles(d, List.of(String.valueOf(role))).isEmpty()) {
            throw new CoreError(404, "Role " + role + " not found in report " + d.id);
        }
        List<XbrlDocument.Fact> facts = new ArrayList<>();
        for (XbrlDocument.Fact f : d.facts) {
            if (inRole(d, f, role)) {
                facts.add(f);
            }
        }
        Map<String, Object> v = new LinkedHashMap<>(header(d));
        v.put("role", roles(d, List.of(role)).get(0));
        v.put("externalReferences", Map.of());
        v.put("namespaces", d.namespaces);
        v.put("contexts", d.contexts);
        v.put("units", d.units);
        v.put("facts", facts);
        return v;
    }

    private List<Map<String, Object>> validate(XbrlDocument d, boolean hideVariables, boolean showNotifications) {
        List<Map<String, Object>> out = new ArrayList<>();
        CoreTaxonomy t = taxonomyOf(d.entryPoint);
        if (d.entryPoint == null || d.entryPoint.isBlank()) {
            out.add(message("schemaRef", "ERROR", "The report names no entry point (link:schemaRef)", null, d));
        } else if (t == null && showNotifications) {
            out.add(message("taxonomy", "WARNING", "No registered taxonomy holds the entry point " + d.entryPoint, null, d));
        }
        d.contexts.forEach((id, c) -> {
            if (c.entityId == null || c.entityId.isBlank()) {
                out.add(message("context.entity", "ERROR", "Context " + id + " has no entity identifier", null, d));
            }
        });
        Map<String, String[]> concepts = concepts();
        for (XbrlDocument.Fact f : d.facts) {
            XbrlDocument.Context c = d.contexts.get(f.contextRef);
            String[] concept = concepts.get(conceptKey(d, f.concept));
            if (c == null) {
                out.add(message("fact.context", "ERROR", "Fact " + f.concept + " refers to a missing context " + f.contextRef, f, d));
            }
            if (f.unitRef != null && !d.units.containsKey(f.unitRef)) {
                out.add(message("fact.unit", "ERROR", "Fact " + f.concept + " refers to a missing unit " + f.unitRef, f, d));
            }
            if (f.unitRef != null && f.value != null && !isNumber(f.value)) {
                out.add(message("fact.numeric", "ERROR", "Numeric fact " + f.concept + " holds a non-number: " + f.value, f, d));
            }
            if (t != null && concept == null) {
                out.add(message("fact.concept", "ERROR", "Concept " + f.concept + " is not defined in taxonomy " + t.version, f, d));
            } else if (concept != null && c != null && !concept[1].isEmpty() && ("instant".equals(concept[1]) != (c.instant != null))) {
                out.add(message("fact.period", "ERROR", "Concept " + f.concept + " has period type " + concept[1]
                        + " but context " + f.contextRef + " does not", f, d));
            }
        }
        if (hideVariables) {
            out.forEach(m -> m.remove("variables"));
        }
        return out;
    }

    private static Map<String, Object> message(String id, String severity, String text, XbrlDocument.Fact f, XbrlDocument d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("test", text);
        m.put("isSatisfied", false);
        m.put("messages", List.of(Map.of("messageType", severity, "taxonomyMessageString", text)));
        m.put("taxonomySeverityId", severity);
        m.put("taxonomySeverityTitle", "ERROR".equals(severity) ? "Ошибка" : "Предупреждение");
        m.put("extendedMessage", "Report " + d.id + ": " + text);
        m.put("variables", f == null ? List.of() : List.of(Map.of("name", f.concept, "contextRef", f.contextRef,
                "value", String.valueOf(f.value))));
        return m;
    }

    private static boolean isNumber(String s) {
        try {
            new BigDecimal(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---- taxonomies ----

    private Object register(Part zip) throws IOException {
        CoreTaxonomy t;
        try {
            t = CoreTaxonomy.read(zip.data);
        } catch (Exception e) {
            throw new CoreError(400, "Cannot read the taxonomy archive " + zip.filename + ": " + e.getMessage());
        }
        if (!t.isPackage()) {
            schemaPackages.add(t);
            return "Schema package " + zip.filename + " registered: " + t.concepts.size() + " concepts";
        }
        taxonomies.put(t.version, t);
        return info(t);
    }

    private CoreTaxonomy taxonomy(Map<String, String> q) {
        CoreTaxonomy t = taxonomies.get(q.getOrDefault("taxonomyid", ""));
        if (t == null) {
            throw new CoreError(404, "Taxonomy not found: " + q.get("taxonomyid"));
        }
        return t;
    }

    private CoreTaxonomy taxonomyOf(String entryPoint) {
        return taxonomies.values().stream()
                .filter(t -> t.entryPoints.keySet().stream().anyMatch(ep -> ep.equalsIgnoreCase(entryPoint)))
                .max(Comparator.comparing(t -> t.updatedTime)).orElse(null);
    }

    private static Map<String, Object> info(CoreTaxonomy t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", t.version);
        m.put("dateBegin", t.dateBegin);
        m.put("dateEnd", null);
        m.put("comments", t.name);
        m.put("updatedTime", t.updatedTime);
        return m;
    }

    private static List<Map<String, Object>> entryPoints(CoreTaxonomy t) {
        List<Map<String, Object>> out = new ArrayList<>();
        t.entryPoints.forEach((href, name) -> {
            String[] c = CoreTaxonomy.describe(href, name);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("entryPoint", href);
            m.put("groupCode", c[0]);
            m.put("groupRus", c[1]);
            m.put("typeCode", c[2]);
            m.put("typeRus", c[3]);
            m.put("periodType", c[4]);
            m.put("periodTypeRus", c[5]);
            m.put("infoRus", t.description != null ? t.description : t.name);
            out.add(m);
        });
        return out;
    }

    /** Entry points as groups, holding report types, holding periods, each period with its entry point. */
    @SuppressWarnings("unchecked")
    private static List<Object> entryPointsExtended(CoreTaxonomy t) {
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        t.entryPoints.forEach((href, name) -> {
            String[] c = CoreTaxonomy.describe(href, name);
            Map<String, Object> g = groups.computeIfAbsent(c[0], k -> new LinkedHashMap<>(Map.of("id", c[0], "name", c[1],
                    "reportTypes", new ArrayList<Map<String, Object>>())));
            List<Map<String, Object>> types = (List<Map<String, Object>>) g.get("reportTypes");
            Map<String, Object> type = types.stream().filter(x -> c[2].equals(x.get("id"))).findFirst().orElseGet(() -> {
                Map<String, Object> x = new LinkedHashMap<>(Map.of("id", c[2], "name", c[3], "nfoTypeId", c[0],
                        "reportPeriodTypes", new ArrayList<Map<String, Object>>()));
                types.add(x);
                return x;
            });
            Map<String, Object> ep = new LinkedHashMap<>();
            ep.put("nfoType", c[0]);
            ep.put("nfoTypeRus", c[1]);
            ep.put("reportType", c[2]);
            ep.put("reportTypeRus", c[3]);
            ep.put("reportPeriodType", c[4]);
            ep.put("reportPeriodTypeRus", c[5]);
            ep.put("pathToXsd", href);
            ep.put("pathCatalogXml", t.catalog);
            ((List<Object>) type.get("reportPeriodTypes")).add(Map.of("id", c[4], "name", c[5], "entryPoint", ep));
        });
        return new ArrayList<>(groups.values());
    }

    /** For each role of the entry point's taxonomy: the concepts it shows, for a table template of that period. */
    private Map<String, Object> structureTables(Map<String, String> q) {
        Map<String, Object> out = new LinkedHashMap<>();
        String entryPoint = q.getOrDefault("entrypoint", "");
        CoreTaxonomy t = taxonomyOf(entryPoint);
        if (t == null) {
            throw new CoreError(404, "No registered taxonomy holds the entry point " + entryPoint);
        }
        Map<String, String[]> concepts = concepts();
        t.roleConceptIds.forEach((role, ids) -> {
            List<Map<String, Object>> cs = new ArrayList<>();
            for (String id : ids) {
                String key = conceptIds().get(id);
                if (key != null && concepts.containsKey(key)) {
                    cs.add(Map.of("namespace", key.substring(1, key.indexOf('}')), "name", key.substring(key.indexOf('}') + 1),
                            "type", concepts.get(key)[0], "periodType", concepts.get(key)[1]));
                }
            }
            Map<String, Object> table = new LinkedHashMap<>();
            table.put("role", role);
            table.put("label", t.roleLabels.getOrDefault(role, role));
            table.put("entryPoint", entryPoint);
            table.put("periodStart", q.get("periodstart"));
            table.put("periodEnd", q.get("periodend"));
            table.put("concepts", cs);
            out.put(role, table);
        });
        return out;
    }

    private String conceptKey(XbrlDocument d, String qname) {
        return "{" + d.namespaceOf(qname) + "}" + qname.substring(qname.indexOf(':') + 1);
    }

    private Map<String, String> conceptIds() {
        Map<String, String> ids = new LinkedHashMap<>();
        schemaPackages.forEach(t -> ids.putAll(t.conceptIds));
        taxonomies.values().forEach(t -> ids.putAll(t.conceptIds));
        return ids;
    }

    private Map<String, String[]> concepts() {
        Map<String, String[]> all = new LinkedHashMap<>();
        schemaPackages.forEach(t -> all.putAll(t.concepts));
        taxonomies.values().forEach(t -> all.putAll(t.concepts));
        return all;
    }

    // ---- HTTP helpers ----

    static class Part {
        String filename;
        byte[] data;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8).toLowerCase();
                q.put(k, i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** Parts of a multipart/form-data body by name. */
    private static Map<String, Part> multipart(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) {
            throw new CoreError(415, "multipart/form-data expected");
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        for (String chunk : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = chunk.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = chunk.substring(0, split);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            Part p = new Part();
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            p.filename = file.find() ? file.group(1) : null;
            String content = chunk.substring(split + 4);
            p.data = content.substring(0, content.endsWith("\r\n") ? content.length() - 2 : content.length())
                    .getBytes(StandardCharsets.ISO_8859_1);
            parts.put(new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), p);
        }
        return parts;
    }

    private static Part required(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        if (p == null) {
            throw new CoreError(400, "Part " + name + " is missing");
        }
        return p;
    }

    private static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        String s = p == null ? "" : new String(p.data, StandardCharsets.UTF_8).trim();
        return s.isEmpty() || "null".equals(s) ? null : s;
    }

    /** A map sent as one JSON part, or as parts "name[key]" / "name.key". */
    private static Map<String, String> mapPart(Map<String, Part> parts, String name) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        String json = text(parts, name);
        if (json != null && json.startsWith("{")) {
            map.putAll(JSON.readValue(json, new TypeReference<Map<String, String>>() { }));
        }
        parts.keySet().stream().filter(k -> k.startsWith(name + "[") || k.startsWith(name + "."))
                .forEach(k -> map.put(k.substring(name.length() + 1).replace("]", ""), text(parts, k)));
        return map;
    }
}
