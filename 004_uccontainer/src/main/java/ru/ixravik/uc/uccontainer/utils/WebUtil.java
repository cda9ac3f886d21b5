/*
 * Static helpers for JSON serialization, URI host extraction, HTTP downloads and reachability
 * checks. Downloads use a new RestTemplate per call and pass the response to a callback, which
 * writes it either to a file under a target folder or into a byte array. HTTP 4xx errors are
 * logged and rethrown, with 404 logged without a stack trace. isSiteGetFileAlive builds on
 * getByteArray, while isSiteAlive uses a bare HttpURLConnection; both report failure as false
 * instead of throwing.
 */
package ru.ixravik.uc.uccontainer.utils;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Slf4j
public class WebUtil {
    private static final Gson gson = new Gson();

    /**
     * Creates a fresh Gson with default settings on every call.
     */
    public static String  convertToJson(Object obj) {
        return new Gson().toJson(obj);
    }

    /**
     * @return Хост или путь, если хоста нет
     */
    public static String getHostByURI(String uriString) throws URISyntaxException {
        if(uriString == null || uriString.isEmpty()) return uriString;
        URI uri = new URI(uriString);
        if(uri.getHost()!=null) {
            return uri.getHost();
        } else {
            return uri.getPath();
        }
    }

    public static File getFile(String url, Path filePath, String defaultFileName) {
        try {
            final RestTemplate restTemplate = new RestTemplate();
            log.debug("start getRestFile URL:{} to {} ", url, filePath);

            return restTemplate.execute(url, HttpMethod.GET, null, clientHttpResponse -> {
                // The name comes from the Content-Disposition filename of the response, falling
                // back to defaultFileName and then to a random UUID.
                String fileName = clientHttpResponse.getHeaders().getContentDisposition().getFilename();
                if(fileName == null) {
                    // берём имя по умолчанию или случайное
                    if(defaultFileName != null) {
                        fileName = defaultFileName;
                    } else {
                        fileName = UUID.randomUUID().toString();
                    }
                }
                Path downloadPath = Path.of(filePath.toString(), fileName);
                // Before anything is written, names that resolve outside filePath or to filePath
                // itself, such as ../x or a single dot, are rejected and abort the download.
                if(!isInsideFolder(filePath, downloadPath)) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                // The body goes first to a .part file in the system temp directory, so a failed
                // transfer leaves no partial file at the target; that file is deleted if writing
                // fails.
                File part = File.createTempFile("download-", ".part");
                try (FileOutputStream fileOutputStream = new FileOutputStream(part)) {
                    StreamUtils.copy(clientHttpResponse.getBody(), fileOutputStream);
                } catch (IOException e) {
                    Files.deleteIfExists(part.toPath());
                    throw e;
                }
                log.info("downloaded file: {} ", fileName);
                // The finished file is moved into place, replacing any existing file of the same
                // name, and the moved File becomes the method's result.
                return Files.move(part.toPath(), Path.of(downloadPath.toString()), StandardCopyOption.REPLACE_EXISTING).toFile();
            });
        } catch (HttpClientErrorException httpE) {
            if(httpE.getStatusCode() == HttpStatus.NOT_FOUND) {
                log.error("URL:{} not found ", url);
            } else {
                log.error("HttpClientErrorException on URL: {} ", url, httpE);
            }
            throw httpE;
        }
    }

    public static File getFile(String url) throws IOException {
        // Each call downloads into a new temporary directory with the get- prefix and passes no
        // default file name.
        return getFile(url, Files.createTempDirectory("get-"), null);
    }

    private static boolean isInsideFolder(Path folder, Path target) {
        // Both paths are made absolute and normalized so that .. segments are resolved. startsWith
        // compares whole path elements, so /tmp/ab does not count as inside /tmp/a.
        Path normalizedFolder = folder.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        return normalizedTarget.startsWith(normalizedFolder) && !normalizedTarget.equals(normalizedFolder);
    }

    public static byte[] getByteArray(String url) {
        try {
            final RestTemplate restTemplate = new RestTemplate();
            log.debug("start getRestFile URL:{} to memory ", url);

            // Buffers the whole response body in memory; error handling matches getFile.
            return restTemplate.execute(url, HttpMethod.GET, null, clientHttpResponse -> {
                byte[] byteArray = StreamUtils.copyToByteArray(clientHttpResponse.getBody());
                log.debug("downloaded to byteArray {} bytes", byteArray.length);
                return byteArray;
            });
        } catch (HttpClientErrorException httpE) {
            if(httpE.getStatusCode() == HttpStatus.NOT_FOUND) {
                log.error("URL:{} not found ", url);
            } else {
                log.error("HttpClientErrorException on URL: {} ", url, httpE);
            }
            throw httpE;
        }
    }

    /**
     * Проверяет, есть ли связь с URL на чтение
     */
    public static boolean isSiteGetFileAlive(String url) {
        boolean result = false;
        // Performs a full GET and discards the body. Any exception, including the HTTP errors
        // getByteArray rethrows, is logged and reported as false.
        try {
            WebUtil.getByteArray(url);
            log.debug("check health of URL:{} - ok.", url);
            result = true;
        } catch (Exception e) {
            log.warn("Error check health of URL (get file from URL): {}, url not ok.", url);
        }
        return result;
    }

    /**
     * Проверяет, есть ли связь с URL
     */
    public static boolean isSiteAlive(final String urlStr) {
        HttpURLConnection http = null;
        try {
            final URL url = new URL(urlStr);
            http = (HttpURLConnection) url.openConnection();
            // A successful connect followed by a readable response code counts as alive, whatever
            // the code is, so a 500 response still returns true.
            http.connect();
            log.debug("test site alive URL:{} true", urlStr);
            // The log arguments are evaluated even when debug logging is off, so getResponseCode
            // always sends the request; an IOException there returns false.
            log.debug("site message:{} {}",http.getResponseCode(),  http.getResponseMessage());
            return true;
        } catch (UnknownHostException e) {
            log.warn("test site alive URL:{} false: {} unknownHostException", urlStr, e.getMessage());
            return false;
        } catch (MalformedURLException e) {
            log.warn("test site alive URL:{} false, MalformedURLException: {} ", urlStr, e.getMessage());
            return false;
        } catch (IOException e) {
            log.warn("test site alive URL:{} false, IOException: {} ", urlStr, e.getMessage());
            return false;
        } catch (Exception e) {
            log.warn("test site alive URL:{} false, message: {}", urlStr, e.getMessage());
            return false;
        } finally {
            // The connection is released on every path, including the returns from the catch
            // blocks.
            if (http != null) {
                http.disconnect();
            }
        }
    }
}
