/* Stand-in for the maker's XBRL core library (ru.ixravik.xbrl), written from its callers in 003_conveyor. */
package ru.ixravik.xbrl.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.model.Result;
import ru.ixravik.xbrl.model.XbrlDocument;

/**
 * Unpacks the XBRL core into &lt;dir&gt;/corelinux (corewin on other systems), starts and stops it, and hands reports
 * to it and back. The core runs in this process: {@link XbrlCoreServer} on the port of the url it is started with.
 * A process that started no core hands reports to the one already running at {@link #CORE_URL}, over its HTTP API.
 */
public final class ActionXbrlCoreService {
    private static final ActionXbrlCoreService INSTANCE = new ActionXbrlCoreService();
    private static final String SETTINGS = "core.properties";
    /** Where the conveyor starts the core. */
    private static final String CORE_URL = "http://localhost:5575/";

    private Path home;
    private XbrlCoreServer server;

    private ActionXbrlCoreService() {
    }

    public static ActionXbrlCoreService getInstance() {
        return INSTANCE;
    }

    /** Unpacks the core from the jar this library is packed in; fails when the library is not a jar. */
    public void unpackingKernelFromJar(String dir) throws IOException, URISyntaxException {
        URL kernel = kernel();
        if (!"jar".equals(kernel.getProtocol())) {
            throw new IOException("The XBRL core library is not packed in a jar: " + kernel);
        }
        unpack(kernel, dir);
    }

    /** Unpacks the core from the library's classes wherever they are (a project's build directory in an IDE). */
    public void unpackingKernelFromProject(String dir) throws IOException, URISyntaxException {
        unpack(kernel(), dir);
    }

    private URL kernel() throws IOException {
        URL kernel = getClass().getResource("/kernel/" + SETTINGS);
        if (kernel == null) {
            throw new IOException("The XBRL core is missing from the library");
        }
        return kernel;
    }

    private synchronized void unpack(URL kernel, String dir) throws IOException, URISyntaxException {
        Path target = Path.of(dir, System.getProperty("os.name").toLowerCase().contains("linux") ? "corelinux" : "corewin");
        Files.createDirectories(target.resolve("reports"));
        try (InputStream in = kernel.openStream()) {
            Files.copy(in, target.resolve(SETTINGS), StandardCopyOption.REPLACE_EXISTING);
        }
        home = target;
    }

    /** Starts the unpacked core on the port of url. */
    public synchronized Result xbrlCoreStart(String url) {
        if (server != null) {
            return new Result(0, "XBRL core is already running", null);
        }
        if (home == null || !Files.isRegularFile(home.resolve(SETTINGS))) {
            return new Result(1, "XBRL core is not unpacked", null);
        }
        try (Reader in = Files.newBufferedReader(home.resolve(SETTINGS))) {
            Properties settings = new Properties();
            settings.load(in);
            XbrlCoreServer started = new XbrlCoreServer(home, settings.getProperty("version"));
            started.start(URI.create(url).getPort());
            server = started;
            return new Result(0, "XBRL core " + settings.getProperty("version") + " started at " + url + " in " + home, null);
        } catch (IOException | IllegalArgumentException e) {
            return new Result(1, "Cannot start XBRL core at " + url + ": " + e, null);
        }
    }

    public synchronized Result stopXbrlCore() {
        if (server == null) {
            return new Result(1, "XBRL core is not running", null);
        }
        server.stop();
        server = null;
        return new Result(0, "XBRL core stopped", null);
    }

    /** The stored report in the format ext ("xbrl" or "xml": the XBRL instance; "json": the core's JSON form). */
    public synchronized Result download(String id, String ext) {
        try {
            XbrlDocument doc = server == null ? fetch(id) : server.find(id);
            if (doc == null) {
                throw new ConversionException("Report not found: " + id, null);
            }
            switch (String.valueOf(ext).toLowerCase()) {
                case "xbrl":
                case "xml":
                    return new Result(0, "OK", new ByteArrayInputStream(doc.toXbrl()));
                case "json":
                    return new Result(0, "OK", new ByteArrayInputStream(new ObjectMapper().writeValueAsBytes(doc)));
                default:
                    throw new ConversionException("Unsupported format: " + ext, null);
            }
        } catch (ConversionException e) {
            return new Result(1, e.getMessage(), e);
        } catch (IOException e) {
            return new Result(1, e.getMessage(), new ConversionException(e.getMessage(), e));
        }
    }

    /** Stores an XBRL report in the core; the data is its id. */
    public synchronized Result upload(InputStream content, Date reportDate) throws IOException {
        String refPeriodEnd = reportDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(reportDate);
        if (server == null) {
            try {
                return new Result(0, "Report uploaded", new String(call("api/Document/UploadStream?refPeriodEnd=" + refPeriodEnd,
                        content.readAllBytes()), StandardCharsets.UTF_8));
            } catch (ConversionException e) {
                return new Result(1, e.getMessage(), null);
            }
        }
        XbrlDocument doc;
        try {
            doc = XbrlCoreServer.parseReport(content.readAllBytes());
        } catch (XbrlCoreServer.CoreError e) {
            return new Result(1, e.getMessage(), null);
        }
        return new Result(0, "Report uploaded", server.add(doc, Map.of("refPeriodEnd", refPeriodEnd)).id);
    }

    public Result upload(File content, Date reportDate) {
        try (InputStream in = new FileInputStream(content)) {
            return upload(in, reportDate);
        } catch (IOException e) {
            return new Result(1, "Cannot read " + content + ": " + e.getMessage(), null);
        }
    }

    /** A report of the running core: header, namespaces, contexts and units as its first section shows them, facts from its XBRL. */
    private static XbrlDocument fetch(String id) throws ConversionException, IOException {
        String query = "?reportId=" + URLEncoder.encode(id, StandardCharsets.UTF_8);
        XbrlDocument doc = XbrlCoreServer.JSON.readValue(call("api/Document/first" + query, null), XbrlDocument.class);
        doc.facts = XbrlCoreServer.parseReport(call("api/Document/GetXmlXbrlFile" + query, null)).facts;
        return doc;
    }

    /** The body of the running core's answer to a GET, or to a POST of body; its message as the error when it refuses. */
    private static byte[] call(String path, byte[] body) throws ConversionException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(CORE_URL + path));
        if (body != null) {
            request.POST(HttpRequest.BodyPublishers.ofByteArray(body));
        }
        HttpResponse<byte[]> answer;
        try {
            answer = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | InterruptedException e) {
            throw new ConversionException("XBRL core is not running", e);
        }
        if (answer.statusCode() != 200) {
            throw new ConversionException(new String(answer.body(), StandardCharsets.UTF_8), null);
        }
        return answer.body();
    }
}
