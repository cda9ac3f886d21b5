/*
 * Builds support emails that carry diagnostic logs, either saved as an EML file for the user to
 * download or sent straight through the SMTP service. dataGenerator fills a PluginMailDto with
 * profile details, system info and the paths of allowed log files. emlDownload and emailSend then
 * check those paths against a freshly built whitelist, copy uploaded files into a per-session
 * directory under the temp folder, pack everything into one ZIP and build a MIME message around
 * it. Download sessions stay on disk until getEmlFile reads them or cleanupOldSessions removes
 * them, while emailSend deletes its session directory in every case.
 */
package ru.ixravik.uc.uccontainer.service.email;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.dto.PluginMailDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.service.PluginManagerService;
import ru.ixravik.uc.uccontainer.service.ProfileDBServiceImpl;
import ru.ixravik.uc.uccontainer.service.SystemInfoService;

@Service
public class EmailGeneratorService {
    private static final Logger log = LoggerFactory.getLogger(EmailGeneratorService.class);

    /**
     * Relative path, so session directories are created under the process working directory;
     * resolveSessionPath makes it absolute before use.
     */
    private static final String EMAIL_TEMP_DIR = "temp" + File.separator + "email_temp";
    private static final String LOGS_FILE_PREFIX = "logs_";
    private static final String ZIP_EXTENSION = ".zip";
    private static final String EML_FILE_PREFIX = "support_";
    private static final String EML_EXTENSION = ".eml";
    private static final String APP_LOG_PATH = "log" + File.separator + "app.log";
    private static final String FROM_EMAIL = "support@helpdesk.example";
    private static final int BUFFER_SIZE = 8192;
    /**
     * A session directory is removed once its last-modified time is more than 2 hours old, so a
     * generated EML can be downloaded at least that long.
     */
    private static final long SESSION_TIMEOUT_HOURS = 2;
    /**
     * Pause between the end of one cleanup run and the start of the next.
     */
    private static final long CLEANUP_DELAY_HOURS = 1;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; only the ZIP size is compared against it, not the whole
     * EML.
     */
    private static final long MAX_ATTACHMENT_SIZE_BYTES = 10 * 1024 * 1024;
    /**
     * DecimalFormat is not thread-safe, so every use of this shared instance is wrapped in a
     * synchronized block.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.##");

    private static final String PLUGINS_BACKEND_XML = "plugins-backend.xml";
    private static final String DATE_FORMAT_PATTERN = "dd.MM.yyyy";

    private final ConfigProperties configProperties;
    private final PluginManagerService pluginManagerService;
    private final SmtpService smtpService;
    private final PluginXmlReader pluginXmlReader;
    private final ProfileDBServiceImpl profileDBService;
    private final SystemInfoService systemInfoService;

    /**
     * Генерирует EML файл и создает Result.
     * EML файл сохраняется в sessionId директорию для последующего скачивания.
     *
     * @param pluginMailDto данные для формирования письма
     * @param userFiles дополнительные файлы от пользователя (опционально)
     * @param sessionId необходим для сохранения файла в созданную пользователем директорию
     * @return Result с информацией об успехе или превышении размера
     * @throws Exception в случае ошибки при генерации EML файла
     */
    public Result emlDownload(PluginMailDto pluginMailDto, MultipartFile[] userFiles, String sessionId) throws Exception {
        // Fails before any directory is created, so a bad argument leaves nothing to clean up.
        validateInputParameters(pluginMailDto, sessionId);

        File sessionDir = null;
        File zipFile = null;
        try {
            // Создаем директорию сессии только для генерации EML файла
            sessionDir = createSessionDirectory(sessionId);

            // Собираем все файлы для архивации
            List<File> allFiles = new ArrayList<>();
            // Only paths that pass the whitelist in addSystemFiles and still exist are added; any
            // other path is skipped with a warning.
            addSystemFiles(allFiles, pluginMailDto.getAttachments());

            if (userFiles != null && userFiles.length > 0) {
                // Uploaded files are written into the session directory so the ZIP and the later
                // cleanup can treat them like the log files.
                saveUserFiles(userFiles, sessionDir, allFiles);
            }

            // Создаем архив с логами
            if (!allFiles.isEmpty()) {
                // When nothing was collected, zipFile stays null and the message gets a text part
                // only.
                zipFile = createZipArchive(allFiles, sessionDir);
            }

            // Проверяем размер файла вложений
            long zipFileSize = zipFile != null ? zipFile.length() : 0L;
            // An empty archive counts as 0 bytes and always passes the check.
            boolean isSizeValid = zipFileSize <= MAX_ATTACHMENT_SIZE_BYTES;

            // Расчитываем размер для отображения в сообщении
            double sizeInMB = (double) zipFileSize / (1024 * 1024);
            // Example: 15,728,640 bytes gives 15.0 MB, printed as "15"; 11,010,048 bytes gives
            // 10.5 and is printed as "10.5".
            String formattedSize;
            synchronized (DECIMAL_FORMAT) {
                formattedSize = DECIMAL_FORMAT.format(sizeInMB);
            }

            // Генерируем EML файл - он остается в sessionDir для последующего скачивания
            createEmlFile(pluginMailDto, zipFile, sessionDir, sessionId);

            // Создаем Result
            Result result = new Result();
            if (isSizeValid) {
                // Code 0 means the file is ready; the caller gets the sessionId back as the key
                // for getEmlFile.
                result.setResultCode(0);
                result.setData(sessionId); // Возвращаем sessionId для последующего скачивания
            } else {
                // Code 2 is not an error: the EML already exists and the message asks the user to
                // confirm.
                result.setResultCode(2);
                result.setMessage("Размер  письма  превышает 10 мб (сейчас размер письма " + formattedSize +
                        " MБ). Сформировать письмо всё равно?" +
                        " (Вы сможете отредактировать сформированное письмо вручную)");
                result.setData(sessionId); // Возвращаем sessionId даже при превышении размера
            }

            return result;

        } catch (Exception e) {
            // В случае ошибки удаляем директорию сессии
            if (sessionDir != null && sessionDir.exists()) {
                // Any failure removes the partly built session, including saved uploads and the
                // ZIP, and the original exception is still thrown to the caller.
                deleteDirectorySafe(sessionDir);
            }
            throw e;
        }
        // Важно: НЕ удаляем sessionDir при успехе, так как EML файл должен остаться для скачивания!
    }

    /**
     * Возвращает сгенерированный EML файл для скачивания
     *
     * @param sessionId идентификатор сессии
     * @return EML файл для скачивания или null, если файл не найден
     */
    public File getEmlFile(String sessionId) {
        // Throws IllegalArgumentException for a sessionId that resolves outside the temp folder,
        // instead of returning null.
        Path sessionPath = resolveSessionPath(sessionId);
        File sessionDir = sessionPath.toFile();

        // A missing directory, for example one already removed by cleanupOldSessions, gives null.
        if (!sessionDir.exists() || !sessionDir.isDirectory()) {
            return null;
        }

        // Ищем EML файл в директории сессии
        File[] files = sessionDir.listFiles((dir, name) -> name.endsWith(EML_EXTENSION));
        if (files != null && files.length > 0) {
            // Several EML files can build up when emlDownload runs more than once with the same
            // sessionId; the newest by modification time wins and ties fall to the greatest name.
            return Arrays.stream(files)
                    .max(Comparator.comparingLong(File::lastModified).thenComparing(File::getName))
                    .get(); // Возвращаем самый свежий EML файл
        }

        return null;
    }

    /**
     * Формирует архив вложений и отправляет письмо через SMTP
     * @param pluginMailDto данные для формирования письма
     * @param userFiles дополнительные файлы от пользователя (опционально)
     * @param sessionId уникальный идентификатор сессии
     * @throws Exception в случае ошибки при отправке
     */
    public void emailSend(PluginMailDto pluginMailDto, MultipartFile[] userFiles, String sessionId) throws Exception {
        // Same checks as validateInputParameters, written out inline.
        if (pluginMailDto == null) {
            throw new IllegalArgumentException("pluginMailDto не может быть null");
        }
        if (sessionId == null || sessionId.trim().isEmpty()) {
            throw new IllegalArgumentException("sessionId не может быть null или пустой");
        }

        File sessionDir = null;
        try {
            // Создаем директорию сессии
            sessionDir = createSessionDirectory(sessionId);

            // Собираем все файлы для архивации
            List<File> allFiles = new ArrayList<>();
            addSystemFiles(allFiles, pluginMailDto.getAttachments());

            if (userFiles != null && userFiles.length > 0) {
                saveUserFiles(userFiles, sessionDir, allFiles);
            }

            // Создаем архив с логами
            File zipFile = null;
            if (!allFiles.isEmpty()) {
                zipFile = createZipArchive(allFiles, sessionDir);
            }

            // Отправляем письмо
            List<File> attachments = new ArrayList<>();
            if (zipFile != null) {
                attachments.add(zipFile);
            }

            // Whatever the SMTP service throws goes to the caller, but the finally block still
            // runs first.
            smtpService.send(pluginMailDto, attachments);

        } finally {
            // Гарантированная очистка директории сессии
            if (sessionDir != null && sessionDir.exists()) {
                // Unlike emlDownload, the session directory is removed after a successful send
                // too, because nothing has to be kept for download.
                deleteDirectorySafe(sessionDir);
                log.info("Удалена папка сессии: {}", sessionDir.getAbsolutePath());
            }
        }
    }

    /**
     * Генерирует данные для отправки письма
     * @param userPluginNames плагины пользователя
     * @return заполненный DTO для отправки письма
     */
    public PluginMailDto dataGenerator(Set<String> userPluginNames) {
        // Collects files from the plugins the user asked for; these absolute paths are checked
        // again by addSystemFiles when the DTO comes back.
        List<File> attachments = getAttachments(userPluginNames);
        List<String> filePaths = attachments.stream()
                .map(File::getAbsolutePath)
                .collect(Collectors.toList());

        // Missing profile, organization or single fields become empty strings, so the body never
        // prints "null".
        String orgName = "";
        String regNum = "";
        String bik = "";
        String inn = "";

        ProfileDto profileDto = profileDBService.getProfile();
        if (profileDto != null && profileDto.getOrganization() != null) {
            String orgParam = profileDto.getOrganization().getName();
            String regNumParam = profileDto.getOrganization().getRegNum();
            String bikParam = profileDto.getOrganization().getBik();
            String innParam = profileDto.getOrganization().getInn();

            if (orgParam != null) orgName = orgParam;
            if (regNumParam != null) regNum = regNumParam;
            if (bikParam != null) bik = bikParam;
            if (innParam != null) inn = innParam;
        }

        // The subject carries today's date as dd.MM.yyyy; a new SimpleDateFormat is created on
        // each call because that class is not thread-safe. orgName is stored in the DTO but not
        // written into the body.
        return PluginMailDto.builder()
                .to(FROM_EMAIL)
                .subject("ПП \"Дельта\" " + new SimpleDateFormat(DATE_FORMAT_PATTERN).format(new Date()))
                .text(buildEmailBody(regNum, bik, inn))
                .orgName(orgName)
                .attachments(filePaths)
                .build();
    }

    /**
     * Планировщик для очистки старых сессий
     */
    @Scheduled(fixedDelay = CLEANUP_DELAY_HOURS * 60 * 60 * 1000)
    public void cleanupOldSessions() {
        // Nothing to clean when no session was ever created.
        Path tempDir = Paths.get(EMAIL_TEMP_DIR);

        if (!Files.exists(tempDir)) {
            return;
        }

        long now = System.currentTimeMillis();
        // 2 h * 3,600,000 ms = 7,200,000 ms.
        long timeoutMillis = SESSION_TIMEOUT_HOURS * 60 * 60 * 1000;

        // listFiles returns null on an I/O error, and the run then ends quietly.
        File[] sessionDirs = tempDir.toFile().listFiles();
        if (sessionDirs == null) {
            return;
        }

        for (File sessionDir : sessionDirs) {
            if (sessionDir.isDirectory()) {
                try {
                    // Example: a directory last modified 7,300,000 ms ago is deleted; one modified
                    // 7,000,000 ms ago waits for a later run.
                    if (now - sessionDir.lastModified() > timeoutMillis) {
                        deleteDirectorySafe(sessionDir);
                        log.info("Очищена старая сессия: {}", sessionDir.getName());
                    }
                } catch (Exception e) {
                    // An error for one directory is logged and the loop moves on to the remaining
                    // sessions.
                    log.warn("Ошибка при очистке сессии {}: {}", sessionDir.getName(), e.getMessage());
                }
            }
        }
    }

    // Вспомогательные методы

    private void validateInputParameters(PluginMailDto pluginMailDto, String sessionId) {
        // A blank sessionId would resolve to the temp folder itself, which resolveSessionPath also
        // rejects.
        if (pluginMailDto == null) {
            throw new IllegalArgumentException("pluginMailDto не может быть null");
        }
        if (sessionId == null || sessionId.trim().isEmpty()) {
            throw new IllegalArgumentException("sessionId не может быть null или пустой");
        }
    }

    private void createEmlFile(PluginMailDto pluginMailDto, File zipFile, File sessionDir, String sessionId) throws Exception {
        // Example name: support_<epoch millis>_<sessionId>.eml; the timestamp keeps repeated
        // generations in the same session apart.
        String emlFileName = EML_FILE_PREFIX + System.currentTimeMillis() + "_" + sessionId + EML_EXTENSION;
        File emlFile = new File(sessionDir, emlFileName);

        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(emlFile), 65536)) {
            // The MIME message is built fully before writing; writeTo streams the ZIP attachment
            // into the file through the 64 KiB buffer.
            MimeMessage message = createEmailMessageStreaming(pluginMailDto, zipFile);
            message.writeTo(bos);
            bos.flush();
        }

        log.info("Создан EML файл: {}, размер: {} MB",
                emlFile.getAbsolutePath(),
                String.format("%.2f", emlFile.length() / (1024.0 * 1024.0)));
    }

    private File createSessionDirectory(String sessionId) throws IOException {
        Path sessionPath = resolveSessionPath(sessionId);
        // createDirectories does not fail when the directory already exists, so reusing a
        // sessionId adds files to the same directory.
        Files.createDirectories(sessionPath);

        File sessionDir = sessionPath.toFile();
        log.debug("Создана директория сессии: {}", sessionDir.getAbsolutePath());
        return sessionDir;
    }

    private Path resolveSessionPath(String sessionId) {
        // Both paths are normalized, so the prefix check below compares resolved names rather than
        // raw text.
        Path baseDir = Paths.get(EMAIL_TEMP_DIR).toAbsolutePath().normalize();
        Path sessionPath = baseDir.resolve(sessionId).normalize();
        // Example: a sessionId of "../x" normalizes to a sibling of email_temp and fails
        // startsWith; "." or "" resolves to the base itself and fails equals. Both throw
        // IllegalArgumentException.
        if (!sessionPath.startsWith(baseDir) || sessionPath.equals(baseDir)) {
            throw new IllegalArgumentException("Недопустимый sessionId: " + sessionId);
        }
        return sessionPath;
    }

    private Set<String> collectAllowedAttachmentPaths() {
        Set<String> pluginNames = new HashSet<>();
        // This fixed name is always allowed, so app.log stays on the whitelist even when the
        // plugin list cannot be read.
        pluginNames.add("delta");
        try {
            Object data = pluginManagerService.getPluginsList().getData();
            if (data instanceof List) {
                for (Object plugin : (List<?>) data) {
                    // Each plugin entry is read as comma-separated text, and the part before the
                    // first comma is taken as its name.
                    pluginNames.add(plugin.toString().split(",")[0]);
                }
            }
        } catch (Exception e) {
            // On failure, only the fixed name remains, so the whitelist shrinks instead of
            // aborting the request.
            log.warn("Ошибка при получении списка расширений: {}", e.getMessage());
        }

        Set<String> allowedPaths = new HashSet<>();
        // The whitelist is built from the same lookup dataGenerator uses, but over every installed
        // plugin rather than the user's chosen set.
        for (File file : getAttachments(pluginNames)) {
            allowedPaths.add(file.toPath().toAbsolutePath().normalize().toString());
        }
        return allowedPaths;
    }

    private void addSystemFiles(List<File> allFiles, List<String> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        Set<String> allowedPaths = collectAllowedAttachmentPaths();

        for (String filePath : attachments) {
            if (filePath == null) {
                continue;
            }
            File file = new File(filePath);
            // Paths are compared in absolute, normalized form, so "log/./app.log" and
            // "log/app.log" match the same entry; a path not produced by getAttachments is
            // skipped.
            if (!allowedPaths.contains(file.toPath().toAbsolutePath().normalize().toString())) {
                log.warn("Файл не входит в список логов приложения: {}", filePath);
                continue;
            }
            // A whitelisted file that was deleted since dataGenerator ran is logged and left out
            // rather than failing the request.
            if (file.exists() && file.isFile()) {
                allFiles.add(file);
                log.debug("Файл добавлен: {}", filePath);
            } else {
                log.warn("Файл не найден: {}", filePath);
            }
        }
    }

    private void saveUserFiles(MultipartFile[] userFiles, File targetDir, List<File> allFiles)
            throws IOException {
        for (MultipartFile multipartFile : userFiles) {
            // Null or zero-length uploads add nothing to the archive.
            if (multipartFile == null || multipartFile.isEmpty()) {
                continue;
            }

            String originalFileName = multipartFile.getOriginalFilename();
            if (originalFileName == null || originalFileName.trim().isEmpty()) {
                // Placeholder name for uploads sent without a file name.
                originalFileName = "unknown_file";
            }
            // Оставляем только имя файла, чтобы не выйти за пределы директории сессии
            originalFileName = originalFileName.substring(
                    Math.max(originalFileName.lastIndexOf('/'), originalFileName.lastIndexOf('\\')) + 1);

            // The random prefix keeps two uploads with the same name from overwriting each other
            // inside the session directory.
            String uniqueFileName = UUID.randomUUID() + "_" + originalFileName;
            File tempFile = new File(targetDir, uniqueFileName);

            saveMultipartToFile(multipartFile, tempFile);
            allFiles.add(tempFile);
            log.debug("Файл сохранен: {}", tempFile.getAbsolutePath());
        }
    }

    private void saveMultipartToFile(MultipartFile multipartFile, File targetFile)
            throws IOException {
        // Both streams are closed by try-with-resources even when a read or write fails; the
        // partial file is then removed with the session directory.
        try (InputStream inputStream = multipartFile.getInputStream();
             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile), 65536)) {

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            bos.flush();
        }
    }

    private File createZipArchive(List<File> files, File targetDir) throws IOException {
        // Returning null here gives the same no-attachment path used by emlDownload and emailSend.
        if (files == null || files.isEmpty()) {
            return null;
        }

        // Example name: logs_<epoch millis>.zip.
        File zipFile = new File(targetDir, LOGS_FILE_PREFIX + System.currentTimeMillis() + ZIP_EXTENSION);

        try (FileOutputStream fos = new FileOutputStream(zipFile);
             BufferedOutputStream bos = new BufferedOutputStream(fos, 65536);
             ZipOutputStream zos = new ZipOutputStream(bos)) {

            // Counts how often each base name has been used, because plugins often have log files
            // with the same name in different folders and ZIP entry names must differ.
            Map<String, Integer> fileNameCount = new HashMap<>();

            for (File file : files) {
                // Files that disappeared after being collected are skipped rather than breaking
                // the archive.
                if (file.exists() && file.isFile()) {
                    String zipEntryName = resolveDuplicateFileName(file.getName(), fileNameCount);
                    ZipEntry zipEntry = new ZipEntry(zipEntryName);
                    zos.putNextEntry(zipEntry);
                    copyFileToZip(file, zos);
                    zos.closeEntry();
                }
            }
        }

        log.info("Создан ZIP архив: {}", zipFile.getAbsolutePath());
        return zipFile;
    }

    private String resolveDuplicateFileName(String originalName, Map<String, Integer> fileNameCount) {
        // The first occurrence keeps its name unchanged.
        if (!fileNameCount.containsKey(originalName)) {
            fileNameCount.put(originalName, 1);
            return originalName;
        }

        int count = fileNameCount.get(originalName) + 1;
        fileNameCount.put(originalName, count);

        // Example: app.log seen three times gives app.log, app_2.log, app_3.log.
        int dotIndex = originalName.lastIndexOf('.');
        // Names without a dot, or with a dot only at index 0 such as ".env", get the suffix at the
        // end: ".env_2", "README_2".
        if (dotIndex <= 0) {
            return originalName + "_" + count;
        }

        String nameWithoutExt = originalName.substring(0, dotIndex);
        String extension = originalName.substring(dotIndex);
        return nameWithoutExt + "_" + count + extension;
    }

    private void copyFileToZip(File file, ZipOutputStream zos) throws IOException {
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis, 65536)) {

            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so
            // this loop ends exactly at EOF.
            while ((length = bis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
        }
    }

    private MimeMessage createEmailMessageStreaming(PluginMailDto pluginMailDto, File zipFile)
            throws Exception {
        Properties props = new Properties();
        // Settings read by the Jakarta Mail multipart code; the message is only written to a file
        // here, so no transport settings are set.
        props.setProperty("mail.mime.multipart.ignoreexistingboundaryparameter", "true");
        props.setProperty("mail.mime.multipart.allowempty", "true");

        Session session = Session.getDefaultInstance(props, null);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(FROM_EMAIL));
        // The recipient comes from the DTO, while the sender is the fixed support address.
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(pluginMailDto.getTo()));
        message.setSubject(pluginMailDto.getSubject(), "UTF-8");
        message.setSentDate(new Date());

        MimeMultipart multipart = new MimeMultipart();

        MimeBodyPart textPart = new MimeBodyPart();
        // The text part always comes first, so the message has a body even without an attachment.
        textPart.setText(pluginMailDto.getText(), "UTF-8");
        multipart.addBodyPart(textPart);

        if (zipFile != null && zipFile.exists()) {
            MimeBodyPart attachmentPart = new MimeBodyPart();
            // Overrides getInputStream so the attachment is read through a 64 KiB buffer each time
            // the message is written.
            FileDataSource fileDataSource = new FileDataSource(zipFile) {
                @Override
                public InputStream getInputStream() throws IOException {
                    return new BufferedInputStream(new FileInputStream(zipFile), 65536);
                }
            };
            attachmentPart.setDataHandler(new DataHandler(fileDataSource));
            // Encodes the file name as an RFC 2047 word when it has non-ASCII characters; a null
            // encoding lets the library choose between B and Q.
            attachmentPart.setFileName(MimeUtility.encodeText(
                    zipFile.getName(),
                    "UTF-8",
                    null
            ));
            multipart.addBodyPart(attachmentPart);
        }

        message.setContent(multipart);
        return message;
    }

    private List<File> getAttachments(Set<String> userPluginNames) {
        // Plugin logs come first, followed by the main application log.
        List<File> files = new ArrayList<>(getLogFiles(userPluginNames));
        // The main application log is added only when the caller asked for the fixed built-in name
        // and the file exists at the relative path.
        if (userPluginNames != null && userPluginNames.contains("delta")) {
            File appLog = new File(APP_LOG_PATH);
            if (appLog.exists()) {
                files.add(appLog);
            }
        }
        return files;
    }

    private List<File> getLogFiles(Set<String> userPluginNames) {
        List<File> logFileList = new ArrayList<>();

        try {
            Result result = pluginManagerService.getPluginsList();
            String pluginsPath = configProperties.getPluginsPath();

            Object data = result.getData();
            if (!(data instanceof List)) {
                return logFileList;
            }
            List<?> plugins = (List<?>) data;

            Set<String> pluginNames = new HashSet<>();
            for (Object plugin : plugins) {
                String[] pluginName = plugin.toString().split(",");
                pluginNames.add(pluginName[0]);
            }
            // An empty or null request selects no plugins, so only app.log can remain, and only if
            // the built-in name was requested.
            if (userPluginNames == null || userPluginNames.isEmpty()) {
                pluginNames.clear();
            } else {
                // Keeps only names that are both installed and requested, so unknown requested
                // names are dropped.
                pluginNames.retainAll(userPluginNames);
            }

            Path pluginsXmlPath = Paths.get(pluginsPath, PLUGINS_BACKEND_XML);
            // The plugin descriptor file under the configured plugins path maps each name to its
            // install locations.
            Map<String, Set<String>> pathMap = pluginXmlReader.findLocationsByPluginNames(pluginsXmlPath, pluginNames);
            logFileList = collectLogFilesFromPlugins(pathMap);

        } catch (Exception e) {
            // Any error, including a malformed descriptor, gives an empty list, because
            // logFileList is only reassigned after the whole lookup succeeds.
            log.warn("Ошибка при получении списка логов плагинов: {}", e.getMessage());
        }
        return logFileList;
    }

    private String buildEmailBody(String regNum, String bik, String inn) {
        SystemInfo systemInfo = systemInfoService.getInfo();
        StringBuilder body = new StringBuilder();

        // Fields are printed as given; dataGenerator passes empty strings when the profile lacks
        // them.
        body.append("Регистрационный номер: ").append(regNum).append("\n");
        body.append("БИК: ").append(bik).append("\n");
        body.append("ИНН: ").append(inn).append("\n");
        body.append("JVM: ").append(systemInfo.getJvmVendor())
                .append(", версия ").append(systemInfo.getJvmVersion()).append("\n");
        body.append("ОС: ").append(systemInfo.getOsName())
                .append(", версия ").append(systemInfo.getOsVersion()).append("\n\n");

        body.append("ПП \"Дельта\": ")
                .append(configProperties.getProjectVersion()).append("\n\n");

        try {
            Result result = pluginManagerService.getPluginsList();
            Object data = result.getData();
            if (data instanceof List) {
                List<?> plugins = (List<?>) data;
                if (!plugins.isEmpty()) {
                    body.append("Установлены расширения:\n");
                    for (Object plugin : plugins) {
                        // Every comma in an entry is replaced, so text after the name appears as
                        // the version label in the body.
                        body.append("- ").append(plugin.toString().replace(",", ", версия")).append("\n");
                    }
                }
            }
        } catch (Exception e) {
            // A failing plugin lookup still yields a usable body with a note in place of the list.
            body.append("Ошибка получения списка расширений\n");
            log.warn("Ошибка при формировании тела письма: {}", e.getMessage());
        }

        return body.toString();
    }

    private void deleteDirectorySafe(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }

        try {
            Path dirPath = dir.toPath();
            // A symbolic link is never followed or deleted. Since isDirectory follows links, a
            // linked subdirectory reaches this check through the recursive call and is left in
            // place.
            if (Files.isSymbolicLink(dirPath)) {
                log.warn("Попытка удалить символическую ссылку: {}", dir.getAbsolutePath());
                return;
            }

            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Children are removed depth-first, because dir.delete only succeeds on an
                        // empty directory.
                        deleteDirectorySafe(file);
                    } else {
                        if (!file.delete()) {
                            log.warn("Не удалось удалить файл: {}", file.getAbsolutePath());
                        }
                    }
                }
            }

            // Failures are logged, not thrown, so callers in finally and catch blocks are never
            // interrupted by cleanup.
            if (!dir.delete()) {
                log.warn("Не удалось удалить директорию: {}", dir.getAbsolutePath());
            }

        } catch (Exception e) {
            log.error("Ошибка при удалении директории: {}", dir.getAbsolutePath(), e);
        }
    }

    public List<File> collectLogFilesFromPlugins(Map<String, Set<String>> pluginsLocationMap) {
        // Returns an immutable empty list, so callers must copy the result before adding to it, as
        // getAttachments does.
        if (pluginsLocationMap == null || pluginsLocationMap.isEmpty()) {
            log.info("Map с location плагинов пуста или равна null");
            return Collections.emptyList();
        }

        List<File> logFileList = new ArrayList<>();

        for (Map.Entry<String, Set<String>> entry : pluginsLocationMap.entrySet()) {
            String pluginName = entry.getKey();
            Set<String> locations = entry.getValue();

            for (String location : locations) {
                // Blank locations are skipped with a warning; other locations for the same plugin
                // are still scanned.
                if (location == null || location.trim().isEmpty()) {
                    log.warn("Пустой location для плагина '{}'", pluginName);
                    continue;
                }

                Path pluginPath = Path.of(location);
                // Logs are looked for only in a "log" subfolder of each location; a missing folder
                // is skipped silently.
                Path logPath = pluginPath.resolve("log");

                if (!Files.exists(logPath) || !Files.isDirectory(logPath)) {
                    continue;
                }

                // Files.walk descends into all nested folders, and try-with-resources closes the
                // directory handles it opens.
                try (Stream<Path> walk = Files.walk(logPath)) {
                    List<File> logFiles = walk
                            .filter(Files::isRegularFile)
                            .filter(path -> path.toString().endsWith(".log"))
                            .map(Path::toFile)
                            .collect(Collectors.toList());

                    if (!logFiles.isEmpty()) {
                        log.info("Найдено {} .log файлов в плагине '{}' по пути: {}",
                                logFiles.size(), pluginName, logPath);
                        logFileList.addAll(logFiles);
                    }
                } catch (IOException e) {
                    // An I/O error during one walk discards only that location's results, and the
                    // other locations are still scanned.
                    log.error("Ошибка при чтении папки log для плагина '{}' по пути {}: {}",
                            pluginName, logPath, e.getMessage());
                }
            }
        }

        // The second number counts plugins in the map, including those with no log files.
        log.info("Всего собрано {} .log файлов из {} плагинов", logFileList.size(), pluginsLocationMap.size());
        // Callers get a read-only view and cannot change the collected list.
        return Collections.unmodifiableList(logFileList);
    }

    /**
     * All collaborators are passed through this constructor and kept in final fields.
     */
    public EmailGeneratorService(
            final ConfigProperties configProperties,
            final PluginManagerService pluginManagerService,
            final SmtpService smtpService,
            final PluginXmlReader pluginXmlReader,
            final ProfileDBServiceImpl profileDBService,
            final SystemInfoService systemInfoService
    ) {
        this.configProperties = configProperties;
        this.pluginManagerService = pluginManagerService;
        this.smtpService = smtpService;
        this.pluginXmlReader = pluginXmlReader;
        this.profileDBService = profileDBService;
        this.systemInfoService = systemInfoService;
    }
}
