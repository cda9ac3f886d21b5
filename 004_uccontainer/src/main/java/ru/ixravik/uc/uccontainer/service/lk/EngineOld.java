/*
 * Client for a remote HTTP message service that sends and receives messages, attached files,
 * receipts and reference data. Each public method builds a relative path, and sometimes a JSON
 * body or a query string, and hands it to a private get, post, put or delete helper. Every helper
 * ends in the four-argument request, which splits large uploads into chunks when chunking is
 * enabled and otherwise makes one call to the six-argument request. That method opens the
 * connection with Basic authentication, sends the body or file bytes, and either saves a
 * downloaded file or wraps the status and response text in a Result. The base URL, credentials,
 * timeouts and chunk settings are fixed at construction and shared by every call.
 */
package ru.ixravik.uc.uccontainer.service.lk;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.uccontainer.exception.PersonalCabinetException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.utils.JsonStringBuilder;
import ru.ixravik.uc.uccontainer.utils.ParameterStringBuilder;

/**
 * Each instance holds credentials and connection settings only, and its request methods keep no
 * per-call state in fields.
 */
@Deprecated
public class EngineOld {

    private final static Logger log = LoggerFactory.getLogger(EngineOld.class);
    private static final String USER_AGENT = "Delta";
    private final String base;
    private final String username;
    private final String password;
    /**
     * Connect timeout in milliseconds, as passed to HttpURLConnection.setConnectTimeout; 100000
     * means 100 seconds unless the seven-argument constructor replaces it.
     */
    private int timeoutConnect = 100000;
    /**
     * Read timeout in milliseconds; when it expires, the read throws SocketTimeoutException, which
     * request turns into an "unavailable" PersonalCabinetException.
     */
    private int timeoutRead = 90000;
    /**
     * Chunk size in bytes for PUT uploads; it only matters when useChanks is true and the file is
     * longer than this value.
     */
    private int chankSize = 250000;
    /**
     * Stays false unless the seven-argument constructor receives "yes", "y" or "1".
     */
    private boolean useChanks = false;
    private static final String APPLICATION_JSON = "application/json";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

    /**
     * The useChanks text is matched case-insensitively against "yes", "y" and "1", so "YES" or "Y"
     * enable chunking; null or any other text leaves it off. Timeouts and chunk size are stored
     * exactly as given.
     */
    public EngineOld(String base, String username, String password, int timeoutConnect, int timeoutRead, String useChanks, int chankSize) {
        this.base = Objects.requireNonNull(base);
        this.username = Objects.requireNonNull(username);
        this.password = Objects.requireNonNull(password);
        this.timeoutConnect = timeoutConnect;
        this.timeoutRead = timeoutRead;
        if (useChanks != null && (useChanks.equalsIgnoreCase("yes") || useChanks.equalsIgnoreCase("y") || useChanks.equalsIgnoreCase("1")))
            this.useChanks = true;
        this.chankSize = chankSize;
    }

    /**
     * Keeps the default timeouts and chunk size, with chunking off.
     */
    public EngineOld(String base, String username, String password) {
        this.base = Objects.requireNonNull(base);
        this.username = Objects.requireNonNull(username);
        this.password = Objects.requireNonNull(password);
    }

    /**
     * Builds a JSON object with Task, Title and Text, plus Files and Receivers arrays only when
     * those lists are non-empty. It logs the body and POSTs it to "messages". The returned Result
     * holds the HTTP status and the raw response text, so the caller must read any identifiers
     * from that text.
     */
    public Result createMessage(String task, String correlationId, String groupId, String title, String text,
                                List<LkFile> lkFiles, List<LkReceiver> lkReceivers) throws PersonalCabinetException {
        JsonStringBuilder sb = new JsonStringBuilder();
        sb.begin();
        sb.append("Task", task);
        sb.append("Title", title);
        sb.append("Text", text);
        appendFiles(sb, "Files", lkFiles);
        appendReceivers(sb, "Receivers", lkReceivers);
        String body = sb.end().toString();
        log.info("lk createMessage body: ");
        log.info(body);
        return post("messages", body);
    }

    /**
     * The POST has no body, so request sends it with a zero-length fixed body.
     */
    public Result createSession(String msgId, String fileId) throws PersonalCabinetException {
        return post(String.format("messages/%s/files/%s/createUploadSession", msgId, fileId));
    }

    /**
     * Sends the file with PUT; it is split into ranged requests when chunking is enabled and the
     * file is longer than chankSize.
     */
    public Result uploadFile(String msgId, String fileId, File fileUpload) throws PersonalCabinetException {
        return put(String.format("messages/%s/files/%s", msgId, fileId), fileUpload);
    }

    /**
     * The url is used unchanged when it contains the base string; otherwise base is prepended, so
     * a relative path also works.
     */
    public Result uploadFile(String url, File fileUpload) throws PersonalCabinetException {
        return put(url, fileUpload);
    }

    public Result sendMessage(String msgId) throws PersonalCabinetException {
        return post(String.format("messages/%s", msgId));
    }

    /**
     * Appends each filter to a query string that starts with "messages?", in the order shown; how
     * null values are handled is up to ParameterStringBuilder.
     */
    public Result getMessages(String task, String minDateTime, String maxDateTime, Integer minSize, Integer maxSize, String type, String status, Integer page) throws PersonalCabinetException {
        ParameterStringBuilder sb = new ParameterStringBuilder("messages?");
        sb.append("Task", task);
        sb.append("MinDateTime", minDateTime);
        sb.append("MaxDateTime", maxDateTime);
        sb.append("MinSize", minSize);
        sb.append("MaxSize", maxSize);
        sb.append("Type", type);
        sb.append("Status", status);
        sb.append("Page", page);
        return get(sb.toString());
    }

    public Result getMessage(String msgId) throws PersonalCabinetException {
        return get(String.format("messages/%s", msgId));
    }

    /**
     * The response body is written into fileDownload only when the status is 200; the Result from
     * request is not returned.
     */
    public void getMessage(String msgId, File fileDownload) throws PersonalCabinetException {
        get(String.format("messages/%s/download", msgId), fileDownload);
    }

    public Result getMessageFile(String msgId, String fileId) throws PersonalCabinetException {
        return get(String.format("messages/%s/files/%s", msgId, fileId));
    }

    public void getMessageFile(String msgId, String fileId, File fileDownload) throws PersonalCabinetException {
        get(String.format("messages/%s/files/%s/download", msgId, fileId), fileDownload);
    }

    public Result getReceipts(String msgId) throws PersonalCabinetException {
        return get(String.format("messages/%s/receipts", msgId));
    }

    public Result getReceipt(String msgId, String rcptId) throws PersonalCabinetException {
        return get(String.format("messages/%s/receipts/%s", msgId, rcptId));
    }

    public Result getReceipt(String msgId, String rcptId, String fileId) throws PersonalCabinetException {
        return get(String.format("messages/%s/receipts/%s/files/%s", msgId, rcptId, fileId));
    }

    public void getReceipt(String msgId, String rcptId, String fileId, File fileDownload) throws PersonalCabinetException {
        get(String.format("messages/%s/receipts/%s/files/%s/download", msgId, rcptId, fileId), fileDownload);
    }

    /**
     * A DELETE with no body; the status and text returned by request are dropped, so only
     * exceptions reach the caller.
     */
    public void deleteMessage(String msgId) throws PersonalCabinetException {
        delete(String.format("messages/%s", msgId));
    }

    public void deleteMessageFile(String msgId, String fileId) throws PersonalCabinetException {
        delete(String.format("messages/%s/files/%s", msgId, fileId));
    }

    public Result getTasks() throws PersonalCabinetException {
        return get("tasks");
    }

    public Result getProfile() throws PersonalCabinetException {
        return get("profile");
    }

    public Result getProfileQuota() throws PersonalCabinetException {
        return get("profile/quota");
    }

    public Result getNotifications() throws PersonalCabinetException {
        return get("notifications");
    }

    public Result getDictionaries() throws PersonalCabinetException {
        return get("dictionaries");
    }

    public Result getDictionary(String dictId) throws PersonalCabinetException {
        return get(String.format("dictionaries/%s", dictId));
    }

    /**
     * Decides between a chunked and a single upload. Because this branch needs file.length() >
     * chankSize, the count is at least 2, so the ERROR placeholder below is always overwritten
     * before it is returned.
     */
    private Result request(String metod, String url, String body, File file) throws PersonalCabinetException {
        // large files are sent chunk by chunk, stopping at the first unsuccessful response
        if (file != null && useChanks && file.length() > chankSize) {
            // One request is made per started chunk. For example, a 600000-byte file with
            // 250000-byte chunks gives 3 requests covering bytes 0-249999,
            // 250000-499999 and 500000-599999.
            int countOfChancks = (int) ((file.length() + chankSize - 1) / (long) chankSize);
            log.info("count of chanks:{}", countOfChancks);
            Result result = new Result(Result.RESULT.ERROR.ordinal(), "");
            for (int chank = 0; chank < countOfChancks; chank++) {
                result = request(metod, url, body, file, chankSize, chank);
                // A status other than 200, 201 or 202 stops the loop and returns that chunk's
                // Result, so later chunks are never sent.
                if (!in(result.getResultCode(), 200, 201, 202))
                    return result;
            }
            // After every chunk succeeds, the caller sees the response to the last chunk.
            return result;
        } else {
            // A chunk size of 0 tells the six-argument request to send the whole file in one
            // request with a full Content-Range.
            return request(metod, url, body, file, 0, 0);
        }
    }

    /**
     * The chankSize parameter hides the field. A value of 0 means the whole file; otherwise chunk
     * selects the byte range [chankSize*chunk, chankSize*(chunk+1)), cut off at the end of the
     * file.
     */
    private Result request(String metod, String url, String body, File file, int chankSize, int chank) throws PersonalCabinetException {
        Objects.requireNonNull(url);
        Objects.requireNonNull(metod);
        Result result;
        LocalDateTime startTime = LocalDateTime.now();
        log.info("Начало http соединения");
        try {
            // A url that already contains base is used as is; otherwise it is treated as relative
            // and appended to base.
            HttpURLConnection http = (HttpURLConnection) (new URL(url.contains(base) ? url : base + url)).openConnection();
            http.setRequestProperty("Accept", APPLICATION_JSON);
            http.setRequestProperty("User-Agent", USER_AGENT);
            // Basic authentication: "username:password" is UTF-8 encoded and then Base64 encoded,
            // and the header is set again on every request.
            http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
            http.setRequestMethod(metod);
            http.setConnectTimeout(timeoutConnect);
            http.setReadTimeout(timeoutRead);

            // A non-empty JSON body is checked first, so any file passed with a body would be
            // ignored; fixed-length mode with the exact UTF-8 byte count sets the Content-Length
            // that is sent.
            if (!StringUtils.isEmpty(body)) {
                http.setDoOutput(true);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                http.setFixedLengthStreamingMode(bytes.length);
                http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                http.connect();
                try (OutputStream os = http.getOutputStream()) {
                    os.write(bytes);
                }
            } else if (metod.equals("POST")) {
                http.setDoOutput(true);
                http.setFixedLengthStreamingMode(0);
            } else if (metod.equals("PUT") && file != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", APPLICATION_OCTET_STREAM);
                // Offsets are computed in long to avoid int overflow; for example, chunk 2 of
                // 250000 bytes gives start 500000 and end 750000 (exclusive).
                long startOfChank = (long) chankSize * chank;
                long endOfChank = (long) chankSize * (chank + 1);
                // A start past the end of the file means the chunk index does not fit this file.
                if (file.length() < startOfChank)
                    throw new PersonalCabinetException("Ошибка разделения файла на чанки");
                // The last chunk is cut short: for a 600000-byte file, chunk 2 gets end 600000 and
                // chankSize 100000.
                if (file.length() < endOfChank) {
                    endOfChank = file.length();
                    chankSize = (int) (endOfChank - startOfChank);
                }
                // chankSize is still 0 only in whole-file mode, because chunk mode shortens it
                // only down to a positive remainder.
                if (chankSize > 0) {
                    http.setFixedLengthStreamingMode(chankSize);
                    log.info("chank {}", chank);
                    http.setRequestProperty("Content-Length", String.format("%d", chankSize));
                    // Content-Range uses an inclusive end byte, so chunk 2 above is sent as "bytes
                    // 500000-599999/600000".
                    http.setRequestProperty("Content-Range", String.format("bytes %d-%d/%d",
                            startOfChank, endOfChank - 1, file.length()));
                } else {
                    http.setFixedLengthStreamingMode(file.length());
                    http.setRequestProperty("Content-Range", String.format("bytes 0-%d/%d",
                            file.length() - 1, file.length()));
                }
                http.connect();
                // Opening the output stream sends the headers; the file channel then copies only
                // the selected byte range into the connection.
                try (WritableByteChannel writableByteChannel = Channels.newChannel(http.getOutputStream());
                     FileInputStream inputStream = new FileInputStream(file);
                     FileChannel fileChannel = inputStream.getChannel()) {
                    if (chankSize > 0) {
                        fileChannel.transferTo(startOfChank, chankSize, writableByteChannel);
                    } else {
                        fileChannel.transferTo(0, file.length(), writableByteChannel);
                    }
                }
            }
            // For requests without a body, such as GET and DELETE, this call is what sends the
            // request and waits for the status.
            int responseCode = http.getResponseCode();
            log.info("lk http:{}, response code:{}, content-length:{}", http, responseCode, http.getHeaderField("content-length"));
            // Only a 200 GET with a target file is saved to disk; any other status for a download
            // falls through to the text branch and comes back as a Result.
            if (responseCode == 200 && metod.equals("GET") && file != null) {
                log.info("get file {}", file);
                try (
                        InputStream inputStream = http.getInputStream();
                        FileOutputStream fileOutputStream = new FileOutputStream(file)
                ) {
                    // The content-length header may be absent, in which case it is -1 and the
                    // length check below does not apply.
                    long contentLength = http.getContentLengthLong();
                    long transfered = inputStream.transferTo(fileOutputStream);
                    log.info("transfered {} bytes of content-length:{}", transfered, contentLength);
                    // If the file is missing after a successful write, it was removed or blocked
                    // outside this code, and the message points the user to antivirus settings.
                    if (!file.exists() || !file.isFile()) {
                        log.error("file not created");
                        throw new PersonalCabinetException("Ошибка при получении файла из ЛК. Файл не создан в файловой системе Дельта. Проверьте настройки антивируса.");
                    }
                    // Receiving fewer bytes than the server announced counts as an incomplete
                    // download; since an absent header gives -1, this check is skipped in that
                    // case.
                    if (contentLength > transfered) {
                        log.error("content-length:{} more that transfered data:{}", contentLength, transfered);
                        throw new PersonalCabinetException("Ошибка при получении файла из ЛК. Размер переданных данных меньше размера указанного в заголовке.");
                    }
                    // The file on disk must be non-empty and exactly as long as what was copied,
                    // so a 200 response with an empty body also fails here.
                    if (!(file.length() > 0 && file.length() == transfered)) {
                        log.error("file length:{} less transfered data: {}", file.length(), transfered);
                        throw new PersonalCabinetException("Ошибка при получении файла из ЛК. Размер записанного файла меньше объема переданных данных. Проверьте настройки антивируса.");
                    }
                    log.info("get from inputStream and writen to file {} bytes", file.length());
                } catch (IOException e) {
                    throw new PersonalCabinetException("Ошибка при получении файла из ЛК. ", e);
                }
                // A download returns a bare 200 Result, because the content is in the file and not
                // in the Result.
                return new Result(200);
            } else try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            in(responseCode, 200, 201, 202)
                                    ? http.getInputStream()
                                    : http.getErrorStream() != null
                                    ? http.getErrorStream()
                                    : new ByteArrayInputStream("Сервер ЛК не вернул текст ошибки.".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8))
            ) {
                // Response lines are joined with the platform line separator, so the original line
                // endings and any final newline are not kept.
                String message = reader.lines().collect(Collectors.joining(System.lineSeparator()));
                log.info("lk http message:{}", message);
                // Non-2xx statuses are not thrown; the caller gets the code and the server's error
                // text, or a fixed fallback text when the server sent none.
                result = new Result(responseCode, message);
            }
        } catch (SocketTimeoutException e) {
            // A connect or read timeout is reported as the service being unavailable.
            log.error("ЛК ЕПВВ не доступен", e);
            throw new PersonalCabinetException("ЛК ЕПВВ не доступен (%s)", e.getMessage());
        } catch (UnknownHostException e) {
            log.error(e.getMessage());
            throw new PersonalCabinetException("Неверно задан адрес ЛК (%s), проверьте настройки ЛК. " +
                    "Или ошибка (отсутствие) подключения к сети.", e.getMessage());
        } catch (NoRouteToHostException e) {
            log.error(e.getMessage());
            throw new PersonalCabinetException("Отсутствует сетевой маршрут до ЛК (проверьте подключение к сети, настройки " +
                    "или работоспособность Proxy, VPN или настройки маршрутизатора).", e);
        } catch (PersonalCabinetException e) {
            throw e;
        } catch (Exception e) {
            log.error("Exception while send message to personal cabinet in Engine:", e);
            throw new PersonalCabinetException("Непредвиденная ошибка при отправке сообщения в ЛК, проверьте настройки ЛК" +
                    "(возможно неверный пароль), передайте app.log разработчику.", e);
        } finally {
            // Runs on success and on failure, logging the elapsed time rounded down to whole
            // seconds.
            LocalDateTime endTime = LocalDateTime.now();
            log.info("Конец http соединения");
            log.info("Фактическая длительность ожидания ответа: {} с.", startTime.until(endTime, ChronoUnit.SECONDS));
        }
        return result;
    }

    /**
     * Callers in this class always pass a null body, so GET requests are sent with no output.
     */
    private Result get(String url, String body) throws PersonalCabinetException {
        return request("GET", url, body, null);
    }

    /**
     * The string named method is the relative or absolute request path.
     */
    private Result get(String method) throws PersonalCabinetException {
        return this.get(method, (String) null);
    }

    /**
     * The file is handed to request as the download target; any Result is dropped.
     */
    private void get(String method, File fileDownload) throws PersonalCabinetException {
        request("GET", method, null, fileDownload);
    }

    private void delete(String method) throws PersonalCabinetException {
        request("DELETE", method, null, null);
    }

    private Result post(String url, String body) throws PersonalCabinetException {
        return request("POST", url, body, null);
    }

    /**
     * A null body sends the request through the empty-POST branch with a zero Content-Length.
     */
    private Result post(String method) throws PersonalCabinetException {
        return post(method, null);
    }

    /**
     * Goes through the four-argument request, which may split the file into chunks.
     */
    private Result put(String method, File fileUpload) throws PersonalCabinetException {
        return request("PUT", method, null, fileUpload);
    }

    /**
     * An empty or null list adds no Files key at all. Size is the file's current length as a
     * string, and RepositoryInfo is added through Gson only for repository type "aspera" (any
     * case) when info is present.
     */
    private void appendFiles(JsonStringBuilder sb, String parameter, List<LkFile> lkFiles) {
        if (lkFiles == null || lkFiles.size() == 0) return;
        sb.beginArray(parameter);
        for (LkFile lkFile : lkFiles) {
            sb.begin();
            sb.append("Name", lkFile.file.getName());
            sb.append("Description", lkFile.description);
            sb.append("Encrypted", lkFile.encrypted);
            sb.append("SignedFile", lkFile.signedFile);
            sb.append("RepositoryType", lkFile.repositoryType);
            sb.append("Size", Long.toString(lkFile.file.length()));
            if (lkFile.repositoryType != null && lkFile.repositoryType.equalsIgnoreCase("aspera")
                    && lkFile.getRepositoryInfo() != null) {
                sb.appendByGson("RepositoryInfo", lkFile.getRepositoryInfo());
            }
            sb.end();
        }
        sb.endArray();
    }

    /**
     * An empty or null list leaves out the Receivers key; every field of each receiver is passed
     * to the builder in a fixed order.
     */
    private void appendReceivers(JsonStringBuilder sb, String parameter, List<LkReceiver> lkReceivers) {
        if (lkReceivers == null || lkReceivers.size() == 0) return;
        sb.beginArray(parameter);
        for (LkReceiver lkReceiver : lkReceivers) {
            sb.begin();
            sb.append("Inn", lkReceiver.Inn);
            sb.append("Ogrn", lkReceiver.Ogrn);
            sb.append("Bik", lkReceiver.Bik);
            sb.append("Email", lkReceiver.Email);
            sb.append("RegNum", lkReceiver.RegNum);
            sb.append("DivisionCode", lkReceiver.DivisionCode);
            sb.append("Activity", lkReceiver.Activity);
            sb.end();
        }
        sb.endArray();
    }

    /**
     * Compares with equals, so the int arguments are boxed to Integer and matched by value; each
     * element of values must be non-null, which holds for the literal codes passed here.
     */
    private static boolean in(Object value, Object... values) {
        for (Object o : values)
            if (o.equals(value)) return true;
        return false;
    }
}
