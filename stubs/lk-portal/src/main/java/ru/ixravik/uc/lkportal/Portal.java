/*
 * Stand-in for the personal-cabinet portal's state: messages with their files and receipts, kept in
 * memory. A message a user sends is processed by the portal after lk-portal.processing-delay-seconds:
 * first a "delivered" receipt (status.xml, ESODReceipt.xml), then "registered" (with a registration
 * number) or "rejected" (IESr2Protocol.xml) when the message has no file or an empty one. Receipt
 * files are signed (detached CMS, DER) with the portal's key. Messages sent by a bank login
 * (lk-portal.bank-logins) appear in every other user's list as incoming.
 */
package ru.ixravik.uc.lkportal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Portal {

    static final int PAGE_SIZE = 100;

    private final Map<String, Msg> messages = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> notifications = new LinkedHashMap<>();
    private final AtomicLong regNums = new AtomicLong();
    private final Duration delay;
    private final Set<String> bankLogins;
    private final Set<String> tasks;
    private final long quota;
    private final PrivateKey key;
    private final X509Certificate cert;

    public Portal(@Value("${lk-portal.dir}") String dir,
                  @Value("${lk-portal.processing-delay-seconds:0}") long delaySeconds,
                  @Value("${lk-portal.bank-logins:bank}") Set<String> bankLogins,
                  @Value("${lk-portal.tasks:}") Set<String> tasks,
                  @Value("${lk-portal.quota-bytes:10737418240}") long quota) throws Exception {
        this.delay = Duration.ofSeconds(delaySeconds);
        this.bankLogins = bankLogins;
        this.tasks = tasks;
        this.quota = quota;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(dir, "portal.p12"))) {
            keys.load(in, LkPortalApplication.PASSWORD.toCharArray());
        }
        this.key = (PrivateKey) keys.getKey(LkPortalApplication.ALIAS, LkPortalApplication.PASSWORD.toCharArray());
        this.cert = (X509Certificate) keys.getCertificate(LkPortalApplication.ALIAS);
    }

    public static class PortalException extends RuntimeException {
        final int status;

        PortalException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class FileRec {
        final String id = UUID.randomUUID().toString();
        String name;
        String description;
        Object encrypted;
        String signedFile;
        String repositoryType;
        long size;
        byte[] data = new byte[0];
        long received;

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Id", id);
            m.put("Name", name);
            m.put("Description", description);
            m.put("Encrypted", encrypted);
            m.put("SignedFile", signedFile);
            m.put("RepositoryType", repositoryType);
            m.put("Size", size);
            return m;
        }
    }

    static class Receipt {
        final String id = UUID.randomUUID().toString();
        String status;
        String message;
        Instant time;
        final List<FileRec> files = new ArrayList<>();

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Id", id);
            m.put("Status", status);
            m.put("StatusTime", iso(time));
            m.put("ReceiveTime", iso(time));
            m.put("Message", message);
            m.put("Files", files.stream().map(FileRec::json).toList());
            return m;
        }
    }

    static class Msg {
        final String id = UUID.randomUUID().toString();
        final Instant created = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String owner;
        String task;
        String title;
        String text;
        String correlationId;
        String groupId;
        Object receivers;
        String status = "draft";
        Instant sent;
        final Set<String> readBy = new LinkedHashSet<>();
        final List<FileRec> files = new ArrayList<>();
        final List<Receipt> receipts = new ArrayList<>();

        long size() {
            return files.stream().mapToLong(f -> f.size).sum();
        }

        FileRec file(String fileId) {
            return files.stream().filter(f -> f.id.equals(fileId)).findFirst()
                    .orElseThrow(() -> new PortalException(404, "Файл " + fileId + " не найден"));
        }

        Receipt receipt(String receiptId) {
            return receipts.stream().filter(r -> r.id.equals(receiptId)).findFirst()
                    .orElseThrow(() -> new PortalException(404, "Квитанция " + receiptId + " не найдена"));
        }
    }

    // ---- messages ----

    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> create(String login, Map<String, Object> body) {
        Msg msg = new Msg();
        msg.owner = login;
        msg.task = str(body.get("Task"));
        if (msg.task == null || msg.task.isBlank()) {
            throw new PortalException(400, "Не задана задача (Task)");
        }
        msg.title = str(body.get("Title"));
        msg.text = str(body.get("Text"));
        msg.correlationId = str(body.get("CorrelationId"));
        msg.groupId = str(body.get("GroupId"));
        msg.receivers = body.get("Receivers");
        for (Object o : (List<Object>) body.getOrDefault("Files", List.of())) {
            Map<String, Object> f = (Map<String, Object>) o;
            FileRec file = new FileRec();
            file.name = str(f.get("Name"));
            if (file.name == null || file.name.isBlank()) {
                throw new PortalException(400, "Не задано имя файла (Name)");
            }
            file.description = str(f.get("Description"));
            file.encrypted = f.get("Encrypted");
            file.signedFile = str(f.get("SignedFile"));
            file.repositoryType = str(f.get("RepositoryType"));
            file.size = f.get("Size") == null ? 0 : Long.parseLong(str(f.get("Size")));
            msg.files.add(file);
        }
        if (used(login) + msg.size() > quota) {
            throw new PortalException(400, "Превышена квота пользователя");
        }
        messages.put(msg.id, msg);
        return json(msg, login);
    }

    public synchronized Map<String, Object> uploadSession(String login, String msgId, String fileId, String base) {
        Msg msg = draft(login, msgId);
        msg.file(fileId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("UploadUrl", base + "messages/" + msgId + "/files/" + fileId);
        m.put("ExpirationDateTime", Instant.now().plus(Duration.ofHours(1)).truncatedTo(ChronoUnit.SECONDS).toString());
        return m;
    }

    /**
     * Writes one Content-Range part ("bytes first-last/total") of a file; true when the file is
     * complete.
     */
    public synchronized boolean upload(String login, String msgId, String fileId, String range, byte[] body) {
        FileRec file = draft(login, msgId).file(fileId);
        long first = 0;
        long total = body.length;
        if (range != null) {
            String[] p = range.replace("bytes", "").trim().split("[-/]");
            first = Long.parseLong(p[0]);
            total = Long.parseLong(p[2]);
            if (Long.parseLong(p[1]) - first + 1 != body.length) {
                throw new PortalException(400, "Размер части не совпадает с Content-Range " + range);
            }
        }
        if (total != file.size || first + body.length > total) {
            throw new PortalException(400, "Размер файла " + total + " не совпадает с заявленным " + file.size);
        }
        if (file.data.length != total) {
            file.data = new byte[(int) total];
            file.received = 0;
        }
        System.arraycopy(body, 0, file.data, (int) first, body.length);
        file.received += body.length;
        return file.received >= total;
    }

    public synchronized Map<String, Object> send(String login, String msgId) {
        Msg msg = draft(login, msgId);
        for (FileRec file : msg.files) {
            if (file.received < file.size) {
                throw new PortalException(400, "Файл " + file.name + " загружен не полностью");
            }
        }
        msg.status = "sent";
        msg.sent = Instant.now();
        return json(msg, login);
    }

    public synchronized void delete(String login, String msgId, String fileId) {
        Msg msg = draft(login, msgId);
        if (fileId == null) {
            messages.remove(msgId);
        } else {
            msg.files.remove(msg.file(fileId));
        }
    }

    /** One page (from 1) of the messages the user sees, filtered like the portal's query; [page, total pages]. */
    public synchronized List<Object> list(String login, Map<String, String> q, int page) {
        Instant min = instant(q.get("MinDateTime"));
        Instant max = instant(q.get("MaxDateTime"));
        List<Map<String, Object>> all = new ArrayList<>();
        for (Msg msg : messages.values()) {
            if (!visible(msg, login)) {
                continue;
            }
            process(msg);
            Map<String, Object> m = json(msg, login);
            if (matches(q.get("Task"), msg.task) && matches(q.get("Type"), m.get("Type"))
                    && matches(q.get("Status"), m.get("Status"))
                    && (min == null || !msg.created.isBefore(min)) && (max == null || !msg.created.isAfter(max))
                    && (q.get("MinSize") == null || msg.size() >= Long.parseLong(q.get("MinSize")))
                    && (q.get("MaxSize") == null || msg.size() <= Long.parseLong(q.get("MaxSize")))) {
                all.add(m);
            }
        }
        int from = Math.min((page - 1) * PAGE_SIZE, all.size());
        int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        return List.of(new ArrayList<>(all.subList(from, Math.min(from + PAGE_SIZE, all.size()))), pages);
    }

    public synchronized Map<String, Object> message(String login, String msgId) {
        return json(visible(login, msgId), login);
    }

    public synchronized Map<String, Object> fileInfo(String login, String msgId, String fileId, String receiptId) {
        return file(login, msgId, fileId, receiptId).json();
    }

    public synchronized byte[] fileData(String login, String msgId, String fileId, String receiptId) {
        return file(login, msgId, fileId, receiptId).data;
    }

    public synchronized List<Map<String, Object>> receipts(String login, String msgId) {
        return visible(login, msgId).receipts.stream().map(Receipt::json).toList();
    }

    public synchronized Map<String, Object> receipt(String login, String msgId, String receiptId) {
        return visible(login, msgId).receipt(receiptId).json();
    }

    /** The message's files in a zip, under a folder named by the message id; an incoming one becomes read. */
    public synchronized byte[] download(String login, String msgId) throws IOException {
        Msg msg = visible(login, msgId);
        msg.readBy.add(login);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (FileRec file : msg.files) {
                zip.putNextEntry(new ZipEntry(msg.id + "/" + file.name));
                zip.write(file.data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- tasks, profile, dictionaries, notifications ----

    public synchronized List<Map<String, Object>> tasks() {
        Set<String> codes = new LinkedHashSet<>(tasks);
        messages.values().forEach(m -> codes.add(m.task));
        return codes.stream().map(c -> Map.<String, Object>of("Code", c, "Name", c)).toList();
    }

    public synchronized Map<String, Object> profile(String login) {
        return Map.of("Login", login, "Bank", bankLogins.contains(login));
    }

    public synchronized Map<String, Object> quota(String login) {
        long used = used(login);
        return Map.of("Total", quota, "Used", used, "Free", quota - used);
    }

    public synchronized Map<String, Object> dictionary(String id) {
        List<Map<String, Object>> items = switch (id) {
            case "tasks" -> tasks();
            case "statuses" -> messages.values().stream().map(m -> m.status).distinct()
                    .map(s -> Map.<String, Object>of("Code", s)).toList();
            default -> throw new PortalException(404, "Справочник " + id + " не найден");
        };
        return Map.of("Id", id, "Items", items);
    }

    public synchronized List<Map<String, Object>> notifications(String login) {
        messages.values().forEach(this::process);
        return notifications.getOrDefault(login, List.of());
    }

    // ---- processing ----

    /** Moves a sent message on: delivered after the delay, registered or rejected after twice the delay. */
    private void process(Msg msg) {
        if (msg.sent == null || bankLogins.contains(msg.owner)) {
            return;
        }
        Instant now = Instant.now();
        try {
            if (msg.status.equals("sent") && !now.isBefore(msg.sent.plus(delay))) {
                Receipt r = receipt(msg, "delivered", "Сообщение прошло первоначальную проверку");
                sign(r, "ESODReceipt.xml", esodReceipt(msg, r));
            }
            if (msg.status.equals("delivered") && !now.isBefore(msg.sent.plus(delay.multipliedBy(2)))) {
                String error = msg.files.isEmpty() ? "Сообщение не содержит файлов"
                        : msg.files.stream().filter(f -> f.size == 0).map(f -> "Файл " + f.name + " пуст")
                        .findFirst().orElse(null);
                Receipt r = receipt(msg, error == null ? "registered" : "rejected",
                        error == null ? "Сообщение зарегистрировано" : error);
                if (error != null) {
                    sign(r, "IESr2Protocol.xml", xml("<protocol><messageId>" + msg.id
                            + "</messageId><result>rejected</result><reason>" + error + "</reason></protocol>"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Ошибка формирования квитанции " + msg.id, e);
        }
    }

    /** Adds a receipt with a signed status.xml, sets the message status and notifies its owner. */
    private Receipt receipt(Msg msg, String status, String text) throws Exception {
        Receipt r = new Receipt();
        r.status = status;
        r.message = text;
        r.time = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String regNum = status.equals("registered") ? "<igr:regNum>" + r.time.toString().substring(0, 10).replace("-", "")
                + "-" + regNums.incrementAndGet() + "</igr:regNum>" : "";
        sign(r, "status.xml", xml("<igr:receipt xmlns:igr=\"urn:lk-portal-stand-in:receipt\">"
                + "<igr:messageId>" + msg.id + "</igr:messageId><igr:status>" + status + "</igr:status>"
                + "<igr:dateTime>" + r.time + "</igr:dateTime>" + regNum + "</igr:receipt>"));
        msg.receipts.add(r);
        msg.status = status;
        notifications.computeIfAbsent(msg.owner, k -> new ArrayList<>()).add(Map.of("Date", iso(r.time),
                "Text", "Сообщение " + msg.id + " (" + msg.title + "): " + text));
        return r;
    }

    private static byte[] esodReceipt(Msg msg, Receipt r) {
        return xml("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" "
                + "xmlns:props=\"urn:cbr-ru:msg:props:v1.3\"><env:Header><props:MessageInfo><props:MessageID>" + r.id
                + "</props:MessageID><props:CorrelationMessageID>" + msg.id + "</props:CorrelationMessageID>"
                + "</props:MessageInfo><props:AcknowledgementInfo><props:AcknowledgementType>delivered"
                + "</props:AcknowledgementType><props:ResultCode>0000</props:ResultCode><props:ResultText>" + r.message
                + "</props:ResultText></props:AcknowledgementInfo></env:Header><env:Body/></env:Envelope>");
    }

    /** Adds the file and its detached signature (name + ".sig") to the receipt. */
    private void sign(Receipt r, String name, byte[] data) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
        generator.addCertificates(new JcaCertStore(List.of(cert)));
        r.files.add(stored(name, data));
        r.files.add(stored(name + ".sig", generator.generate(new CMSProcessableByteArray(data), false).getEncoded()));
    }

    private static FileRec stored(String name, byte[] data) {
        FileRec f = new FileRec();
        f.name = name;
        f.data = data;
        f.size = data.length;
        f.received = data.length;
        return f;
    }

    private static byte[] xml(String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body + "\n").getBytes(StandardCharsets.UTF_8);
    }

    // ---- helpers ----

    private boolean visible(Msg msg, String login) {
        return msg.owner.equals(login)
                || msg.sent != null && bankLogins.contains(msg.owner) && !bankLogins.contains(login);
    }

    private Msg visible(String login, String msgId) {
        Msg msg = messages.get(msgId);
        if (msg == null || !visible(msg, login)) {
            throw new PortalException(404, "Сообщение " + msgId + " не найдено");
        }
        process(msg);
        return msg;
    }

    private Msg draft(String login, String msgId) {
        Msg msg = messages.get(msgId);
        if (msg == null || !msg.owner.equals(login)) {
            throw new PortalException(404, "Сообщение " + msgId + " не найдено");
        }
        if (!msg.status.equals("draft")) {
            throw new PortalException(400, "Сообщение " + msgId + " уже отправлено");
        }
        return msg;
    }

    private FileRec file(String login, String msgId, String fileId, String receiptId) {
        Msg msg = visible(login, msgId);
        return receiptId == null ? msg.file(fileId) : msg.receipt(receiptId).files.stream()
                .filter(f -> f.id.equals(fileId)).findFirst()
                .orElseThrow(() -> new PortalException(404, "Файл " + fileId + " не найден"));
    }

    private long used(String login) {
        return messages.values().stream().filter(m -> m.owner.equals(login)).mapToLong(Msg::size).sum();
    }

    private Map<String, Object> json(Msg msg, String login) {
        boolean own = msg.owner.equals(login);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Id", msg.id);
        m.put("CorrelationId", msg.correlationId);
        m.put("GroupId", msg.groupId);
        m.put("Type", own ? "outbox" : "inbox");
        m.put("Status", own ? msg.status : msg.readBy.contains(login) ? "read" : "new");
        m.put("Task", msg.task);
        m.put("Title", msg.title);
        m.put("Text", msg.text);
        m.put("CreationDate", iso(msg.created));
        m.put("TotalSize", msg.size());
        m.put("Sender", msg.owner);
        m.put("Receivers", msg.receivers);
        m.put("Files", msg.files.stream().map(FileRec::json).toList());
        m.put("Receipts", msg.receipts.stream().map(Receipt::json).toList());
        return m;
    }

    private static boolean matches(String filter, Object value) {
        return filter == null || filter.isBlank() || filter.equalsIgnoreCase(String.valueOf(value));
    }

    /** Dates are ISO with or without a zone; without one they are UTC. */
    private static Instant instant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.endsWith("Z") || value.matches(".*[+-]\\d\\d:\\d\\d$")
                ? java.time.OffsetDateTime.parse(value).toInstant() : Instant.parse(value + "Z");
    }

    /** Dates go out as the portal writes them: UTC with milliseconds, 2024-04-03T05:13:26.898Z. */
    private static String iso(Instant time) {
        return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC).format(time);
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }
}
