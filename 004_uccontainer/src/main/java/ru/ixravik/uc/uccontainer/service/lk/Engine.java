/*
 * Wraps a REST service at a configured base URL: the public methods turn message, file, receipt,
 * profile and dictionary operations into relative paths and pass them to the private get, post,
 * put and delete helpers, which all go through request. The four-argument request decides whether
 * a file upload is split into byte ranges. It then calls the six-argument request once per range,
 * or once for the whole call. That method opens a fresh HttpURLConnection with Basic
 * authentication and sends a JSON body, an empty POST body or file bytes. It then either streams a
 * successful GET into a file or reads the response text into a Result. Network and other failures
 * are rethrown as PersonalCabinetException with a message chosen by the failure type and HTTP
 * method.
 */
package ru.ixravik.uc.uccontainer.service.lk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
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
 * Holds only connection settings: no method assigns a field after construction, and each call
 * opens its own connection, so calls share no per-request state.
 */
public class Engine {

    private final static Logger log = LoggerFactory.getLogger(Engine.class);

    private final static String USER_AGENT = "Delta";

    /**
     * Relative paths such as "messages" are concatenated directly after this value with no
     * separator added, so it needs its own trailing slash to form valid URLs.
     */
    private final String base;
    /**
     * Together with password, encoded into a Basic Authorization header on every request.
     */
    private final String username;
    private final String password;

    /**
     * Passed to HttpURLConnection, which takes milliseconds: 100000 is 100 s to connect and 90000
     * is 90 s to wait for data; the three-argument constructor keeps these defaults.
     */
    private int timeoutConnect = 100000;
    private int timeoutRead = 90000;

    /**
     * Byte length of each uploaded range when chunking applies; the default of 50,000,000 splits a
     * 120,000,000-byte file into three PUTs.
     */
    private int chankSize = 50000000;

    /**
     * Chunked upload happens only when this is true and the file is larger than solidSize;
     * otherwise a file goes up in a single PUT.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean isUseChanks = false;

    private int solidSize = 100000000;

    private static final String APPLICATION_JSON = "application/json";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

    /**
     * When isUseChanks is true, chankSize must be positive, because request divides by it to count
     * ranges and uses it as each range's length.
     */
    public Engine(String base, String username, String password, int timeoutConnect, int timeoutRead,
                  boolean isUseChanks, int chankSize, int solidSize) {
        this.base = Objects.requireNonNull(base);
        this.username = Objects.requireNonNull(username);
        this.password = Objects.requireNonNull(password);

        this.timeoutConnect = timeoutConnect;
        this.timeoutRead = timeoutRead;

        this.isUseChanks = isUseChanks;
        this.chankSize = chankSize;
        this.solidSize = solidSize;
    }

    /**
     * Create Lk instance with default parameters
     *
     * @param base     адрес ЛК
     * @param username логин
     * @param password пароль
     */
    public Engine(String base, String username, String password) {
        this.base = Objects.requireNonNull(base);
        this.username = Objects.requireNonNull(username);
        this.password = Objects.requireNonNull(password);
    }

    /**
     * Метод отправки сообщения (отправка не в явном виде)
     */
    public Result createMessage(String task, String correlationId, String groupId, String title, String text,
                                List<LkFile> lkFiles, List<LkReceiver> lkReceivers) throws PersonalCabinetException {

	    // Builds the body in a fixed order: Task, Title and Text first, then the Files and
	    // Receivers arrays, each added only when its list is non-null and non-empty.
	    JsonStringBuilder sb = new JsonStringBuilder();
	    sb.begin();
	    sb.append("Task", task);
	    sb.append("Title", title);
		sb.append("Text", text);

		appendFiles(sb, lkFiles);
		appendReceivers(sb, lkReceivers);

		String body = sb.end().toString();

        log.info("lk createMessage body: ");
        log.info(body);

		// The Result holds the server's status code and raw response text; non-2xx codes are
		// returned here, not thrown.
		return post("messages", body);
    }

    public Result createSession(String msgId, String fileId) throws PersonalCabinetException {
        // post without a body makes request send a zero-length POST with a fixed Content-Length of
        // 0.
        return post(String.format("messages/%s/files/%s/createUploadSession", msgId, fileId));
    }

    public Result uploadFile(String msgId, String fileId, File fileUpload) throws PersonalCabinetException {
        return put(String.format("messages/%s/files/%s", msgId, fileId), fileUpload);
    }

    /**
     * The url is used as-is only if it already contains base; otherwise base is prefixed, as with
     * every other path.
     */
    public Result uploadFile(String url, File fileUpload) throws PersonalCabinetException {
        return put(url, fileUpload);
    }

    /**
     * Отправка сообщения в явном виде
     */
    public Result sendMessage(String msgId) throws PersonalCabinetException {
        return post(String.format("messages/%s", msgId));
    }

    /**
     * Получение списка сообщений с фильтрацией по параметрам
     */
    public Result getMessages(String task, String minDateTime, String maxDateTime, Integer minSize, Integer maxSize,
                              String type, String status, Integer page) throws PersonalCabinetException {
        // Parameters are appended after "messages?" in the order below; how null filters are
        // encoded is left to ParameterStringBuilder.
        ParameterStringBuilder sb = new ParameterStringBuilder("messages?");

	    sb.append("Task", task);
	    sb.append("MinDateTime", minDateTime);
	    sb.append("MaxDateTime", maxDateTime);
	    sb.append("MinSize", minSize);
	    sb.append("MaxSize", maxSize);
	    sb.append("Type", type);
	    sb.append("Status", status);
	    sb.append("Page", page);

        // Besides the body, the Result carries the total page count parsed from the
        // EPVV-TotalPages response header, which goes with the Page argument when paging through
        // results.
        return get(sb.toString());
    }

    /**
     * Получение сообщения по его id
     */
    public Result getMessage(String msgId) throws PersonalCabinetException {
        return get(String.format("messages/%s", msgId));
    }

    /**
     * Получение сообщения(xml вместе с файлами) по его id
     */
    public void getMessage(String msgId, File fileDownload) throws PersonalCabinetException {
        get(String.format("messages/%s/download", msgId), fileDownload);
    }

    /**
     * Получение метаданных файла сообщения
     */
    public Result getMessageFile(String msgId, String fileId) throws PersonalCabinetException {
        return get(String.format("messages/%s/files/%s", msgId, fileId));
    }

    /**
     * Получение файла сообщения по его id
     */
    public void getMessageFile(String msgId, String fileId, File fileDownload) throws PersonalCabinetException {
        get(String.format("messages/%s/files/%s/download", msgId, fileId), fileDownload);
    }

    /**
     * Получение списка квитанций сообщения по его id
     */
    public Result getReceipts(String msgId) throws PersonalCabinetException {
        return get(String.format("messages/%s/receipts", msgId));
    }

    /**
     * получение квитанции сообщения (со всеми файлами)
     */
    public Result getReceipt(String msgId, String rcptId) throws PersonalCabinetException {
        return get(String.format("messages/%s/receipts/%s", msgId, rcptId));
    }

    /**
     * Получение метаданных файла квитанции
     */
    public Result getReceipt(String msgId, String rcptId, String fileId) throws PersonalCabinetException {
        return get(String.format("messages/%s/receipts/%s/files/%s", msgId, rcptId, fileId));
    }

    /**
     * Downloads a receipt file into fileDownload; the shared helper throws unless the status is
     * exactly 200.
     */
    public void getReceipt(String msgId, String rcptId, String fileId, File fileDownload) throws PersonalCabinetException {
        get(String.format("messages/%s/receipts/%s/files/%s/download", msgId, rcptId, fileId), fileDownload);
    }

    /**
     * удаление собщения
     */
    public void deleteMessage(String msgId) throws PersonalCabinetException {
        // Succeeds on any 2xx status; delete throws for anything else, and no Result is exposed.
        delete(String.format("messages/%s", msgId));
    }

    public void deleteMessageFile(String msgId, String fileId) throws PersonalCabinetException {
        delete(String.format("messages/%s/files/%s", msgId, fileId));
    }

    /**
     * These read-only endpoints return the raw response text and status in a Result without
     * checking the code.
     */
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
     * Worked example: 120,000,000 bytes with chankSize 50,000,000 gives (120,000,000 + 49,999,999)
     * / 50,000,000 = 3 ranges: 0-49,999,999, 50,000,000-99,999,999 and 100,000,000-119,999,999.
     */
    private Result request(String method, String url, String body, File file) throws PersonalCabinetException {

        if (file != null && isUseChanks && file.length() > solidSize) {

          // number of chunks, rounded up
          int countOfChanks = (int) ((file.length() + chankSize - 1) / chankSize);
          log.info("count of chanks:{}", countOfChanks);

            // With a non-negative solidSize the file has at least one byte here, so the loop runs
            // at least once and replaces this placeholder.
            Result result = new Result(Result.RESULT.ERROR.ordinal(), "");

            for (int chank = 0; chank < countOfChanks; chank++) {
              result = request(method, url, body, file, chankSize, chank);
              // Stops at the first range not answered with 200, 201 or 202 and returns that
              // failure; otherwise the last range's result is returned.
              if (!in(result.getResultCode(), 200, 201, 202)) {
                    return result;
                }
            }

            return result;
        } else {
            // A chunk size of 0 tells the six-argument request to send the whole file with no
            // range arithmetic.
            return request(method, url, body, file, 0, 0);
        }

    }

    /**
     * The chankSize parameter shadows the field and may be shortened for the last range; changing
     * it here never alters the field.
     */
    private Result request(String method, String urlIn, String body, File file, int chankSize, int chank)
            throws PersonalCabinetException {

        Objects.requireNonNull(urlIn);
        Objects.requireNonNull(method);

        LocalDateTime startTime = LocalDateTime.now();

        URL url;
        try {
            // An absolute URL is recognized only by containing base as a substring; any other
            // string is treated as relative and prefixed.
            url = new URL((urlIn.contains(base)) ? urlIn : (base + urlIn));
        } catch (MalformedURLException e) {
            throw new PersonalCabinetException("Ошибка формирования строки http-запроса при запросе в ЛК: " +
                    method + " " + urlIn, e);
        }

        log.debug("Начало http соединения {} {} {}", username, method, url);

        Result result;
        try {

          URLConnection uc = url.openConnection();
            // The cast holds for http and https URLs; any other scheme fails here and lands in the
            // generic catch.
            HttpURLConnection http = (HttpURLConnection) uc;

	        http.setRequestProperty("Accept", APPLICATION_JSON);

	        // The credentials are encoded as UTF-8 before Base64, so non-ASCII usernames or
	        // passwords go out as UTF-8 bytes.
	        http.setRequestProperty("Authorization", "Basic " +
			        Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));

	        http.setRequestMethod(method);
	        http.setConnectTimeout(this.timeoutConnect);
	        http.setReadTimeout(this.timeoutRead);

	        // Only one body mode applies: a JSON body for any method, an empty POST, or file bytes
	        // for PUT; GET, DELETE and a PUT without a file send no body.
	        if (!StringUtils.isEmpty(body)) {
		        http.setDoOutput(true);

                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

                // Fixed-length streaming sends the body without buffering it; in this mode
                // HttpURLConnection cannot resend after an authentication challenge and raises
                // HttpRetryException instead.
                http.setFixedLengthStreamingMode(bytes.length);
		        http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

		        http.connect();
		        try (OutputStream os = http.getOutputStream()) {
			        os.write(bytes);
		        }

            } else if (method.equals("POST")) {

              http.setDoOutput(true);

                // An explicit zero length makes the POST carry Content-Length 0 rather than
                // leaving the body length undefined.
                final int len = 0;

                http.setFixedLengthStreamingMode(len);
            } else if (method.equals("PUT") && file != null) {

              http.setDoOutput(true);

              http.setRequestProperty("Content-Type", APPLICATION_OCTET_STREAM);

              // The product is computed as long because int would overflow past 2,147,483,647,
              // e.g. at range 43 with 50,000,000-byte ranges.
              long startOfChank = (long) chankSize * chank;
              long endOfChank = (long) chankSize * (chank + 1);

                // A range index that starts past the end of the file cannot be sent and is
                // reported as a split error.
                if (file.length() < startOfChank) {
                    throw new PersonalCabinetException("Ошибка разделения файла на чанки");
                }

                // Trims the last range: start 100,000,000 with a planned end of 150,000,000 on a
                // 120,000,000-byte file gives end 120,000,000 and length 20,000,000.
                if (file.length() < endOfChank) {
                    endOfChank = file.length();
                    chankSize = (int) (endOfChank - startOfChank);
                }

                if (chankSize > 0) {
                    http.setFixedLengthStreamingMode(chankSize);
                    log.info("chank {}", chank);
                    http.setRequestProperty("Content-Length", String.format("%d", chankSize));
                    // Content-Range uses an inclusive last byte, hence endOfChank - 1, e.g. "bytes
                    // 100000000-119999999/120000000".
                    http.setRequestProperty("Content-Range",
                            String.format("bytes %d-%d/%d", startOfChank, endOfChank - 1, file.length()));
                } else {
                    // The whole-file path (chankSize 0) still sends a Content-Range covering every
                    // byte from 0 to length - 1.
                    http.setFixedLengthStreamingMode(file.length());
                    http.setRequestProperty("Content-Range",
                            String.format("bytes 0-%d/%d", file.length() - 1, file.length()));
                }

              http.connect();

              try (WritableByteChannel writableByteChannel = Channels.newChannel(http.getOutputStream());
                   FileInputStream inputStream = new FileInputStream(file);
                   FileChannel fileChannel = inputStream.getChannel()) {


                if (chankSize > 0) {
                  // Copies only this range's bytes from the file position straight into the
                  // request stream, so the file is never loaded into memory.
                  fileChannel.transferTo(startOfChank, chankSize, writableByteChannel);
                } else {
                  fileChannel.transferTo(0, file.length(), writableByteChannel);
                }

              }
            }

            // Reading the status completes the request; for uploads this is when the server's
            // answer to the sent bytes arrives.
            int responseCode = http.getResponseCode();
            Integer totalPages = null;

	        if (http.getHeaderField("EPVV-TotalPages") != null) {
                // A non-numeric header value throws NumberFormatException, which ends up in the
                // generic catch below.
                totalPages = Integer.parseInt(http.getHeaderField("EPVV-TotalPages"));
			}

			log.info("lk http:{}, response code:{}, content-length:{}, EPVV-TotalPages:{}",
                    http, responseCode, http.getHeaderField("content-length"), http.getHeaderField("EPVV-TotalPages"));

	        // Only a 200 GET with a target file is streamed to disk; any other status falls
	        // through to the text path, so the server's error text becomes the Result message.
	        if (responseCode == 200 && method.equals("GET") && file != null) {

		        log.info("get file {}", file);

                try (InputStream inputStream = http.getInputStream();
                     FileOutputStream fileOutputStream = new FileOutputStream(file)) {

                    // The content-length header is optional here. When it is missing (for example
                    // with chunked transfer encoding) the value is -1 and the length check passes.
                    long contentLength = http.getContentLengthLong();

                    // InputStream.transferTo copies until end of stream and returns the byte
                    // count, which the checks below compare with the header and the file size.
                    long transfered = inputStream.transferTo(fileOutputStream);

                    log.info("transfered {} bytes of content-length:{}", transfered, contentLength);

                    if (!file.exists() || !file.isFile()) {
                        log.error("file not created");
                        throw new PersonalCabinetException("Ошибка при получении файла из ЛК. " +
                                "Файл не создан в файловой системе Дельта. Проверьте настройки антивируса.");
                    }

                    if (contentLength > transfered) {
                        log.error("content-length:{} more that transfered data:{}", contentLength, transfered);
                        throw new PersonalCabinetException("Ошибка при получении файла из ЛК. " +
                                "Размер переданных данных меньше размера указанного в заголовке.");
                    }

                    // A zero-length download is rejected even if the server sent nothing, as is a
                    // file whose size differs from the number of bytes copied.
                    if (file.length() <= 0 || file.length() != transfered) {
                        log.error("file length:{} less transfered data: {}", file.length(), transfered);
                        throw new PersonalCabinetException("Ошибка при получении файла из ЛК. " +
                                "Размер записанного файла меньше объема переданных данных. " +
                                "Проверьте настройки антивируса.");
                    }

                    log.info("get from inputStream and writen to file {} bytes", file.length());

		        } catch (IOException e) {
			        throw new PersonalCabinetException("Ошибка при получении файла из ЛК. ", e);
		        }

		        // The Result carries only the code; the payload is in the file, not in the
		        // message.
		        return new Result(HttpURLConnection.HTTP_OK);
	        }

	        // Success codes read the normal stream; other codes prefer the error stream, and if
	        // that is null getInputStream is used, which for 4xx/5xx throws an IOException handled
	        // by the generic catch.
	        try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(in(responseCode, HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED,
							HttpURLConnection.HTTP_ACCEPTED) ? http.getInputStream() :
							(http.getErrorStream() != null) ? http.getErrorStream() : http.getInputStream(),
							StandardCharsets.UTF_8))) {
				String message = reader.lines().collect(Collectors.joining(System.lineSeparator()));
				// Only the first 110 characters are logged at info level; the full text follows at
				// debug level below when it is longer.
				String logMessage = message.length() > 110 ? message.substring(0, 110) + "..." : message;
				log.info("lk http message:{}", logMessage);

				if (!in(responseCode, HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED,
						HttpURLConnection.HTTP_ACCEPTED)) {
					http.disconnect();
					log.warn("error, connection closed!");
				}

				if (message.length() > 110) {
					log.debug("lk http message(full):{}", message);
				}

		        // A non-2xx response is not thrown here; callers decide, e.g. get(url, File) and
		        // delete throw while the Result-returning methods pass it on.
		        result = new Result(responseCode, message, totalPages);
	        }
        } catch (SocketTimeoutException e) {
	        log.error("ЛК ЕПВВ не доступен", e);
	        throw new PersonalCabinetException("ЛК ЕПВВ не доступен (%s)", e.getMessage());
        } catch (UnknownHostException e) {
	        log.error(e.getMessage());
	        throw new PersonalCabinetException("Неверно задан адрес ЛК (%s), " +
			        "проверьте настройки ЛК. Или ошибка (отсутствие) подключения к сети.", e.getMessage());
        } catch (NoRouteToHostException e) {
          log.error(e.getMessage());
            throw new PersonalCabinetException("Отсутствует сетевой маршрут до ЛК (проверьте подключение к сети," +
                    " настройки или работоспособность Proxy, VPN или настройки маршрутизатора).", e);
        } catch (HttpRetryException e) {
          log.error("HttpRetryException: ", e);
            throw new PersonalCabinetException("Отказ повторной попытки запроса в ЛК при потоковой обработке запросов," +
                    " проверьте настройки ЛК(возможно неверные имя пользователя или пароль).", e);

        } catch (Exception e) {
	        if ("GET".equalsIgnoreCase(method)) {
		        log.error("Exception while get message from personal cabinet in Engine:", e);
		        throw new PersonalCabinetException("Непредвиденная ошибка при получении сообщения из ЛК, " +
				        "проверьте настройки ЛК(возможно неверные имя пользователя или пароль).", e);
	        }
	        if (!"POST".equalsIgnoreCase(method)
                    && !"PUT".equalsIgnoreCase(method)) {
		        log.error("Exception while operate with API personal cabinet in Engine:", e);
		        throw new PersonalCabinetException("Непредвиденная ошибка при работе с API ЛКЕПВВ, " +
				        "проверьте настройки ЛК(возможно неверные имя пользователя или пароль).", e);
	        }
	        log.error("Exception while send message to personal cabinet in Engine:", e);
	        throw new PersonalCabinetException("Непредвиденная ошибка при отправке сообщения в ЛК, " +
			        "проверьте настройки ЛК(возможно неверные имя пользователя или пароль).", e);
        } finally {

	        // Runs on success and on every thrown exception, so the duration, truncated to whole
	        // seconds, is always logged.
	        LocalDateTime endTime = LocalDateTime.now();

	        log.debug("Конец http соединения {} {} {}", username, method, url);

			log.debug("Фактическая длительность ожидания ответа: {} с.", startTime.until(endTime, ChronoUnit.SECONDS));
        }

        // Every catch throws, so reaching this line means result was assigned in the try block.
        return result;
	}

	private Result get(String url, String body) throws PersonalCabinetException {
        return request("GET", url, body, null);
    }

    private Result get(String url) throws PersonalCabinetException {
        // The cast picks the String overload, since a bare null would fit both get(String, String)
        // and get(String, File).
        return get(url, (String) null);
    }

    private void get(String url, File fileDownload) throws PersonalCabinetException {
        Result result = request("GET", url, null, fileDownload);
        // Only exactly 200 counts as success for downloads; 201 or 202 also raise the exception,
        // with the server text in the message.
        if (!in(result.getResultCode(), HttpURLConnection.HTTP_OK)) {
            throw new PersonalCabinetException("Ошибка http-запроса в ЛКЕПВВ, " +
                    "GET " + base + url + ": " + result.getMessage());
        }
    }

    private void delete(String url) throws PersonalCabinetException {
        Result result = request("DELETE", url, null, null);
        // Unlike downloads, any status from 200 to 299 is accepted.
        if (result.getResultCode() < 200 || result.getResultCode() >= 300) {
            throw new PersonalCabinetException("Ошибка http-запроса в ЛКЕПВВ, " +
                    "DELETE " + base + url + ": " + result.getMessage());
        }
    }

    private Result post(String url, String body) throws PersonalCabinetException {
        return request("POST", url, body, null);
    }

    private Result post(String url) throws PersonalCabinetException {
        return post(url, null);
    }

    private Result put(String url, File fileUpload) throws PersonalCabinetException {
        return request("PUT", url, null, fileUpload);
    }

    /**
     * Name and Size come from the File object; Size is sent as a decimal string of File.length(),
     * which is 0 for a missing file.
     */
    private void appendFiles(JsonStringBuilder sb, List<LkFile> lkFiles) {

	    if (lkFiles != null && !lkFiles.isEmpty()) {
            sb.beginArray("Files");

            for (LkFile lkFile : lkFiles) {
                sb.begin();
		        sb.append("Name", lkFile.file.getName());
                sb.append("Description", lkFile.description);
		        sb.append("Encrypted", lkFile.encrypted);
		        sb.append("SignedFile", lkFile.signedFile);
		        sb.append("RepositoryType", lkFile.repositoryType);
		        sb.append("Size", Long.toString(lkFile.file.length()));

		        // The null check comes first, so a file without a repository type skips
		        // RepositoryInfo safely; the type is compared ignoring case.
		        if (lkFile.repositoryType != null && lkFile.repositoryType.equalsIgnoreCase("aspera")) {
                    if (lkFile.getRepositoryInfo() != null) {
                        sb.appendByGson("RepositoryInfo" , lkFile.getRepositoryInfo());
                    }
		        }
	            sb.end();
            }

		    sb.endArray();
	    }
	}

	/**
	 * Each receiver becomes one JSON object with its seven identifying fields in fixed order.
	 */
	private void appendReceivers(JsonStringBuilder sb, List<LkReceiver> lkReceivers) {
		if (lkReceivers != null && !lkReceivers.isEmpty()) {
            sb.beginArray("Receivers");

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
    }

    /**
     * Compares by calling equals on each candidate, so a null value gives false; the candidates
     * themselves must be non-null, and boxed types must match (an Integer never equals a Long).
     */
    private static boolean in(Object value, Object... values) {
        for (Object o : values) {
            if (o.equals(value)) {
                return true;
            }
        }
        return false;
    }

}
