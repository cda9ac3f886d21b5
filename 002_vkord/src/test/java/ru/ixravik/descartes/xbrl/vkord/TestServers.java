/*
 * Starts the shared backends for the test classes once per JVM. The first is an XBRL core from
 * ActionXbrlCoreService, on a freshly chosen port, with a small generated taxonomy package
 * registered. The second is a JDK HttpServer acting as the reference-book service. register
 * publishes both URLs as Spring properties, and the static ports are the state every caller
 * shares. The reference-book server copies the request's query string into its single currency
 * record, so tests can see exactly what was asked.
 */
package ru.ixravik.descartes.xbrl.vkord;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

import ru.ixravik.xbrl.model.Result;
import ru.ixravik.xbrl.service.ActionXbrlCoreService;

/**
 * What VKORD's tests run against: the XBRL core stand-in (stubs/xbrl-core) with one small taxonomy registered, and a
 * reference-book server answering GET /currency with the date it was asked for.
 */
final class TestServers {
    /**
     * These identifiers are written into the generated taxonomy and matched again by the tests'
     * assertions.
     */
    static final String NS = "http://example.test/tax";
    static final String ROLE = "http://example.test/role/sr_1";
    static final String ENTRY_POINT = "http://example.test/ep/ep_grp_type_q.xsd";
    static final String TAXONOMY = "2024-01";

    /**
     * Stays zero until the core starts, so register uses it as the started-once flag.
     */
    private static int corePort;
    private static int dictPort;

    private TestServers() {
    }

    /**
     * Synchronized so that two Spring contexts set up together still start the servers once; later
     * calls only republish the same URLs.
     */
    static synchronized void register(DynamicPropertyRegistry registry) throws Exception {
        if (corePort == 0) {
            startCore();
            startDictionary();
        }
        // The core URL carries the /api path, while the reference-book URL is the bare host and
        // port.
        registry.add("vkord.xbrl-core-url", () -> "http://localhost:" + corePort + "/api");
        registry.add("vkord.xbrl-external-dict-url", () -> "http://localhost:" + dictPort);
    }

    static String coreUrl() {
        return "http://localhost:" + corePort + "/api";
    }

    private static void startCore() throws Exception {
        // Opens a socket on port 0 to learn a free port, then closes it so the core can bind that
        // port through the URL passed to xbrlCoreStart.
        try (ServerSocket s = new ServerSocket(0)) {
            corePort = s.getLocalPort();
        }
        ActionXbrlCoreService core = ActionXbrlCoreService.getInstance();
        // The core is unpacked into a new temporary directory before it is started.
        core.unpackingKernelFromProject(Files.createTempDirectory("xbrl-core").toString());
        Result started = core.xbrlCoreStart("http://localhost:" + corePort);
        // A non-zero result code means the start failed, and its message becomes the exception
        // text.
        if (started.getResultCode() != 0) {
            throw new IllegalStateException(started.getMessage());
        }
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // Overriding getFilename gives the part a filename in its Content-Disposition, which a
        // plain ByteArrayResource lacks, so it is sent as an uploaded file.
        parts.add("taxonomy", new ByteArrayResource(taxonomyZip()) {
            @Override
            public String getFilename() {
                return "tax.zip";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The registration response is ignored; a failed registration surfaces later as missing
        // taxonomies.
        new RestTemplate().postForObject(coreUrl() + "/Taxonomy/Register", new HttpEntity<>(parts, headers), String.class);
    }

    private static void startDictionary() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(0), 0);
        http.createContext("/", ex -> {
            // String.valueOf turns a missing query into the text "null" instead of failing.
            String query = String.valueOf(ex.getRequestURI().getQuery());
            byte[] body = ("[{\"code\":\"RUB\",\"name\":\"Российский рубль\",\"query\":\"" + query + "\"}]").getBytes(StandardCharsets.UTF_8);
            // Only /currency gets 200 with the record. Any other path gets 404 with no body, which
            // is how a reference book ends up missing.
            boolean known = ex.getRequestURI().getPath().equals("/currency");
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            if (known) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        http.start();
        // The port is read after start, because port 0 was requested.
        dictPort = http.getAddress().getPort();
    }

    /** A taxonomy package: one entry point, one role holding Revenue (duration) and Name (instant), parameter refPeriodEnd. */
    private static byte[] taxonomyZip() throws IOException {
        // These namespace declarations are shared by the schema and the linkbase.
        String xs = "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xbrli=\"http://www.xbrl.org/2003/instance\" "
                + "xmlns:link=\"http://www.xbrl.org/2003/linkbase\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"";
        // Three entries: package metadata with version TAXONOMY and one entry point; a schema with
        // role sr_1 and the concepts Revenue and Name; and a presentation linkbase placing both
        // concepts in that role, plus the parameter.
        Map<String, String> files = Map.of(
                "tax/META-INF/taxonomyPackage.xml", "<tp:taxonomyPackage xmlns:tp=\"http://xbrl.org/2016/taxonomy-package\">"
                        + "<tp:name>Тестовая таксономия</tp:name><tp:version>" + TAXONOMY + "</tp:version>"
                        + "<tp:publicationDate>2024-01-01</tp:publicationDate><tp:entryPoints><tp:entryPoint>"
                        + "<tp:name>Группа / Вид / Квартал</tp:name><tp:entryPointDocument href=\"" + ENTRY_POINT + "\"/>"
                        + "</tp:entryPoint></tp:entryPoints></tp:taxonomyPackage>",
                "tax/tax.xsd", "<xs:schema " + xs + " targetNamespace=\"" + NS + "\"><xs:annotation><xs:appinfo>"
                        + "<link:roleType roleURI=\"" + ROLE + "\" id=\"sr_1\"><link:definition>Раздел 1</link:definition></link:roleType>"
                        + "</xs:appinfo></xs:annotation>"
                        + "<xs:element name=\"Revenue\" id=\"tax_Revenue\" type=\"xbrli:monetaryItemType\" xbrli:periodType=\"duration\"/>"
                        + "<xs:element name=\"Name\" id=\"tax_Name\" type=\"xbrli:stringItemType\" xbrli:periodType=\"instant\"/></xs:schema>",
                "tax/pre.xml", "<link:linkbase " + xs + " xmlns:variable=\"http://xbrl.org/2008/variable\">"
                        + "<link:presentationLink xlink:type=\"extended\" xlink:role=\"" + ROLE + "\">"
                        + "<link:loc xlink:type=\"locator\" xlink:href=\"tax.xsd#tax_Revenue\" xlink:label=\"r\"/>"
                        + "<link:loc xlink:type=\"locator\" xlink:href=\"tax.xsd#tax_Name\" xlink:label=\"n\"/></link:presentationLink>"
                        + "<variable:parameter name=\"par:refPeriodEnd\"/></link:linkbase>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's central directory, so the bytes are
        // taken only after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
