/*
 * Sends, receives and checks email for transport envelopes through Jakarta Mail, choosing between
 * a plugin's own mailbox from the profile and the system mailbox from application settings.
 * Sending builds one multipart letter (a plain-text body plus file attachments) on an SMTP session
 * from getSession, and the envelope sender then records the outcome on TpkgOut and TpkgOutFile
 * rows. Receiving opens a POP3 or IMAP store from getReceivingSession, selects letters in INBOX,
 * saves matching attachments to disk and returns them as MessageBean lists. The receipt-import
 * paths mark handled letters SEEN or DELETED so later runs skip them, and deleteMessages addresses
 * letters by the message numbers stored in those beans. Settings are validated before any
 * connection, and failures come back either as CantSendEmailException or
 * CantReceiveEmailException, or as a Result whose code 1 means error and 0 success.
 */
package ru.ixravik.uc.uccontainer.service;

import org.eclipse.angus.mail.smtp.SMTPSendFailedException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.Address;
import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SentDateTerm;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.CantReceiveEmailException;
import ru.ixravik.uc.uccontainer.exception.CantSendEmailException;
import ru.ixravik.uc.uccontainer.exception.MailboxCredentialsException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.MailProtocol;
import ru.ixravik.uc.uccontainer.model.MessageBean;
import ru.ixravik.uc.uccontainer.model.MyAuthenticator;
import ru.ixravik.uc.uccontainer.model.db.DispatchMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.Plugin;
import ru.ixravik.uc.uccontainer.model.db.tpackage.ReceiveMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.MailboxDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ConsumerDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.Mailbox;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;
import ru.ixravik.uc.uccontainer.repo.PluginRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.foiv.IncomeFoivTAService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.DateConvertUtils;
import ru.ixravik.uc.uccontainer.utils.EmailUtils;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Spring singleton bean, so every field is shared by all callers.
 * receiveReceiptsFromSystemMailbox2 is synchronized on this instance and emailErrorDateTime is
 * volatile, which are the cross-thread measures in the class.
 */
@Service
public class EmailServiceImpl implements EmailService {

    private final static Logger log = LoggerFactory.getLogger(EmailServiceImpl.class);

    /**
     * Folder name passed to Store.getFolder by every receiving and deleting method.
     */
    private static final String INBOX = "INBOX";
    private static final String TEXT_PLAIN = "text/plain";
    private static final String TEXT_HTML = "text/html";
    /**
     * Charset used for the Session's mail.mime.charset property, for the encoded subject and for
     * the text/plain body part.
     */
    private static final String ENCODING = "UTF-8";
    private static final String SESSION_CREATE_ERROR = "Ошибка при попытке открытия сессии с почтовым сервером.";
    /**
     * Plugin ids are compared as strings. OKO_PLUGIN_ID switches receiving to the last-week date
     * filter and to XML tag checks. FOIV_PLUGIN_ID forces sending through the system mailbox, and
     * receiveFromSEP passes it for the FOIV task.
     */
    private static final String OKO_PLUGIN_ID = "325476";
    private static final String FOIV_PLUGIN_ID = "674523";
    //Сообщения валидации
    private static final String LOGIN_IS_EMPTY = "Не задан параметр \"Имя пользователя\"";
    private static final String PASSWORD_IS_EMPTY = "Не задан параметр \"пароль\"";
    private static final String RECEIVING_SERV_PORT_IS_EMPTY = "Не задан порт сервера входящей почты";
    private static final String SENDER_ADDRESS_IS_EMPTY = "Не задан параметр \"Адрес отправителя\"";
    /**
     * Written to mail.debug in every session. As the string false, it keeps Jakarta Mail protocol
     * tracing off.
     */
    private static final String MAIL_DEBUG = "false";
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final ConfigProperties configProperties;
    private final ParamsService paramsService;
    private final LoggerAPIService loggerAPIService;
    private final PluginRepo pluginRepo;
    private final ProfileDBService profileDBService;
    private final ReportReestrAPIService reportReestrAPIService;
    private final TpkgInRepo tpkgInRepo;
    @Autowired
    private IncomeFoivTAService incomeFoivTAService;
    @Autowired
    private AppSettingsService appSettingsService;
    @Autowired
    private MassMailNotificationService massMailNotificationService;
    
    /**
     * Time of the last written email-error notification, read and reset by
     * countAndWriteNotificationAboutEmailError. It starts at construction time, so errors in the
     * first minute after the bean is created are only logged and not written as notifications.
     */
    private volatile LocalDateTime emailErrorDateTime = LocalDateTime.now();

    /**
     * The constructor takes the final collaborators. incomeFoivTAService and
     * massMailNotificationService are field-injected, so they are null inside the constructor and
     * become usable only after Spring finishes injection.
     */
    @Autowired
    public EmailServiceImpl(TpkgOutRepo tpkgOutRepo,
                            TpkgOutFileRepo tpkgOutFileRepo,
                            ConfigProperties configProperties,
                            ParamsService paramsService,
                            LoggerAPIService loggerAPIService,
                            PluginRepo pluginRepo,
                            ProfileDBService profileDBService,
                            ReportReestrAPIService reportReestrAPIService,
                            TpkgInRepo tpkgInRepo, AppSettingsService appSettingsService) {
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.configProperties = configProperties;
        this.paramsService = paramsService;
        this.loggerAPIService = loggerAPIService;
        this.pluginRepo = pluginRepo;
        this.profileDBService = profileDBService;
        this.reportReestrAPIService = reportReestrAPIService;
        this.tpkgInRepo = tpkgInRepo;
        this.appSettingsService = appSettingsService;
    }

    /**
     * Builds a Session either for SMTP sending or for POP3/IMAP receiving from system-style
     * settings. Property keys are formed with the protocol's toString, for example mail.smtp.host
     * when it yields smtp, so host, port and the SSL socket factory apply only to that protocol.
     * Login and password never enter the properties; Session.getInstance receives them through the
     * authenticator, which is why logging props here does not print the password.
     */
    public Session getSession(MailProtocol protocol, SystemMailSettings mailSettingsDto) {

        String host = null, port = null;
        Properties props = new Properties();
        if (protocol.equals(MailProtocol.SMTP)) {
            host = mailSettingsDto.getSmtpHost();
            port = mailSettingsDto.getSmtpPort();
            // SMTP needs mail.smtp.auth=true for the authenticator to be consulted. The charset
            // property is the default for text that is set without an explicit charset.
            props.put(String.format("mail.smtp.auth"), "true");
            props.put("mail.mime.charset", ENCODING);
        } else if (protocol.equals(MailProtocol.POP3) || protocol.equals(MailProtocol.IMAP)) {
            host = mailSettingsDto.getHost();
            port = mailSettingsDto.getPort();
            props.put(String.format("mail.store.protocol" ), protocol.toString());
        }
        // Properties extends Hashtable and rejects null values. A null host or port from the
        // settings, or a protocol outside the branches above, makes these puts throw
        // NullPointerException, which the send methods wrap as SESSION_CREATE_ERROR.
        props.put(String.format("mail.debug" ), MAIL_DEBUG);
        props.put(String.format("mail.%s.host", protocol.toString()), host);
        props.put(String.format("mail.%s.port", protocol.toString()), port);

        // With SSL, the connection is opened through SSLSocketFactory on the same port.
        // fallback=false stops a retry over a plain socket when the TLS setup fails.
        if (mailSettingsDto.isSsl()) {
            props.setProperty(String.format("mail.%s.socketFactory.class", protocol.toString()), "javax.net.ssl.SSLSocketFactory");
            props.setProperty(String.format("mail.%s.socketFactory.fallback", protocol.toString()), "false");
            props.setProperty(String.format("mail.%s.socketFactory.port", protocol.toString()), port);
        }
        log.info(props.toString());

        Authenticator auth = new MyAuthenticator(mailSettingsDto.getLogin(), mailSettingsDto.getPassword());
        return Session.getInstance(props, auth);
    }

    /**
     * Adapter for profile mailboxes: EmailUtils converts the MailboxDto into SystemMailSettings,
     * so one property-building path serves both sources.
     */
    public Session getSession(MailProtocol protocol, MailboxDto mailboxDto) {
        SystemMailSettings mail = EmailUtils.convertMailboxDtoToSystemMailSettings(mailboxDto);
        return getSession(protocol, mail);
    }

    /**
     * Receiving-only variant in which the protocol comes from the settings string. valueOf throws
     * IllegalArgumentException for an unknown name and NullPointerException when the string is
     * null. mail.store.protocol is set for POP3 and IMAP, which lets deleteMessages and
     * downloadEmails call session.getStore() without naming a protocol.
     */
    public Session getReceivingSession(SystemMailSettings mailSettingsDto) {
        MailProtocol protocol = MailProtocol.valueOf(mailSettingsDto.getProtocol().toUpperCase());
        String host = null, port = null;

        Properties props = new Properties();
        if (protocol.equals(MailProtocol.POP3) || protocol.equals(MailProtocol.IMAP)) {
            host = mailSettingsDto.getHost();
            port = mailSettingsDto.getPort();
            props.put(String.format("mail.store.protocol" ), protocol.toString());
        }
        props.put(String.format("mail.debug" ), MAIL_DEBUG);
        props.put(String.format("mail.%s.host", protocol.toString()), host);
        props.put(String.format("mail.%s.port", protocol.toString()), port);

        if (mailSettingsDto.isSsl()) {
            props.setProperty(String.format("mail.%s.socketFactory.class", protocol.toString()), "javax.net.ssl.SSLSocketFactory");
            props.setProperty(String.format("mail.%s.socketFactory.fallback", protocol.toString()), "false");
            props.setProperty(String.format("mail.%s.socketFactory.port", protocol.toString()), port);
        }
        log.info(props.toString());

        Authenticator auth = new MyAuthenticator(mailSettingsDto.getLogin(), mailSettingsDto.getPassword());

        return Session.getInstance(props, auth);
    }

    public Session getReceivingSession(MailboxDto mailboxDto) {
        SystemMailSettings mail = EmailUtils.convertMailboxDtoToSystemMailSettings(mailboxDto);
        return getReceivingSession(mail);
    }

    @Override
    public boolean checkImapOrPop3Connection(MailboxDto mailboxDto) {
        SystemMailSettings mail = EmailUtils.convertMailboxDtoToSystemMailSettings(mailboxDto);
        return checkImapOrPop3Connection(mail);
    }

    /**
     * Opens a Store and closes it at once to prove that the login works; try-with-resources closes
     * it even when connect throws. Only MessagingException is turned into false. The protocol
     * lookup runs before the try, so a bad protocol name propagates as IllegalArgumentException.
     */
    @Override
    public boolean checkImapOrPop3Connection(SystemMailSettings mailSettingsDto) {
        MailProtocol protocol = MailProtocol.valueOf(mailSettingsDto.getProtocol().toUpperCase());
        try {
            Session session = getReceivingSession(mailSettingsDto);
            try (Store store = session.getStore(protocol.toString().toLowerCase())) {
                store.connect();
            }
            return true;
        } catch (MessagingException e) {
            log.error("Ошибка подключения к почтовому серверу по протоколу " + protocol.toString(), e);
            return false;
        }
    }

    /**
     * SMTP counterpart: connects a Transport and closes it, logging and returning false on
     * MessagingException.
     */
    @Override
    public boolean checkSmtpConnection(SystemMailSettings mailSettingsDto) {
        try {
            Session session = getSession(MailProtocol.SMTP, mailSettingsDto);
            try (Transport transport = session.getTransport(MailProtocol.SMTP.toString())) {
                transport.connect();
            }
            return true;
        } catch (MessagingException e) {
            log.error("Ошибка подключения к почтовому серверу по протоколу SMTP", e);
            return false;
        }
    }

    /**
     * Two-stage check that returns a Result for display. Validation errors come back as code 1
     * prefixed with the login. After that, any exception from session creation or connect is also
     * reported as code 1 with its message, so invalid settings do not make this method throw.
     */
    @Override
    public Result checkEmailConnectionForSend(SystemMailSettings mailSettingsDto) {

        //Вначале валидируем данные подключения
        try {
            validateSendingMailSystemCredentials(mailSettingsDto);
        } catch (MailboxCredentialsException e) {
            String errmsg = "Почтовый ящик " + mailSettingsDto.getLogin() + ". " + e.getMessage();
            return new Result(1, errmsg);
        }
        //Затем пробуем подключиться к SMTP-серверу для отправки
        try {
            Session session = getSession(MailProtocol.SMTP, mailSettingsDto);
            try (Transport transport = session.getTransport(MailProtocol.SMTP.toString())) {
                transport.connect();
            }
            return new Result(0, "Успешное соединение");
        } catch (Exception e) {
            String errmsg = "Ошибка соединения с почтовым сервером на отправку. " + e.getMessage();
            log.error(errmsg, e);
            return new Result(1, errmsg);
        }
    }

    /**
     * Receive-side check that both system-mailbox receive methods run before they connect.
     * validateMailSettings has already rejected protocols other than IMAP and POP3. Connection
     * failures become code 1, with the login and the protocol in the text.
     */
    @Override
    public Result checkEmailConnectionForReceive(SystemMailSettings mailSettingsDto) {
        //Вначале валидируем данные подключения
        try {
            validateMailSettings(mailSettingsDto);
        } catch (MailboxCredentialsException e) {
            String errmsg = "Почтовый ящик " + mailSettingsDto.getLogin() + ". " + e.getMessage();
            return new Result(1, errmsg);
        }
        //Затем пробуем подключиться к серверу на прием
        try {
            MailProtocol protocol = MailProtocol.valueOf(mailSettingsDto.getProtocol().toUpperCase());
            Session session = getReceivingSession(mailSettingsDto);
            try (Store store = session.getStore(protocol.toString().toLowerCase())) {
                store.connect();
            }
            return new Result(0, "Успешное соединение");
        } catch (MessagingException e) {
            String errmsg = "Почтовый ящик " + mailSettingsDto.getLogin() + ". " +
                    "Ошибка соединения с почтовым сервером на прием (" + mailSettingsDto.getProtocol() + "). " + e.getMessage();
            log.error(errmsg, e);
            return new Result(1, errmsg);
        }
    }

    /**
     * Sends each selected envelope file as its own letter to the given recipients and marks it
     * sent. The flow opens a logger action and loads the TpkgOut rows, then for each row sends,
     * updates the row, notifies, and moves each of its TpkgOutFile rows to SENT while refreshing
     * its report status. Rows with a null file or directory name are skipped without error. Rows
     * whose file is missing are collected, and after the loop they turn the whole result into code
     * 1, while the other rows are still sent.
     */
    @Override
    public Result sendMessageEnvelopeMultipleRecipients(String[] recipientsAddresses, String messageSubject, String messageText, Integer[] ids) {

        // operId ties the endAction calls below to this run. Every exit after a non-empty load
        // ends the action, either with ACTION_ERROR or with EXECUTED.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_SEND_TK_SEP.id(), "Отправка транспортных конвертов по почте.", ShellAction.getExtName(), ShellAction.getVersion());
        List<TpkgOut> tpkgOuts = tpkgOutRepo.findByIds(Arrays.asList(ids));
        List<String> notExistFiles = new ArrayList<>();
        if (!tpkgOuts.isEmpty()) {
            for (TpkgOut tpkgOut : tpkgOuts) {
                String fileName = tpkgOut.getFileName();
                String dir = tpkgOut.getDirName();
                if (fileName == null || dir == null) {
                	continue;
                }
                // The file is resolved as storage root / dirName / fileName. For example, root
                // /data, dir out/7 and name a.zip give /data/out/7/a.zip.
                Path filePath = Path.of(appSettingsService.getStoragePath().toString(), dir, fileName);
                if (!Files.exists(filePath)) {
                    String errorMsg = "Ошибка при отправке ТК. Файл " + fileName + " не найден.";
                    log.error(errorMsg);
                    notExistFiles.add(fileName);
                    continue;
                }
                try {
                    // The attachment list holds only this envelope's file, so one letter goes out
                    // per envelope, with the mailbox chosen by the envelope's plugin id.
                    sendMessageFileByChoosingSettingsMultipleRecipients(
                            recipientsAddresses,
                            messageSubject,
                            messageText,
                            Arrays.asList(filePath),
                            tpkgOut.getPluginId()
                    );

                    // Row updates run only after the send returned without exception, so a failed
                    // send leaves this envelope's state untouched.
                    tpkgOut.setDateSend(LocalDateTime.now());
                    
                    // Cut to 250 characters to fit the stored column. The variable keeps the cut
                    // value for the rest of the loop; for example, a 300-character subject is
                    // stored as its first 250 characters.
                    if (messageSubject != null && messageSubject.length()> 250) {
                        //Ограничение колонки
                        messageSubject = messageSubject.substring(0, 250);
                    }
                    
                    tpkgOut.setMsgSubject(messageSubject);
                    tpkgOut.setDispatchMethodId(DispatchMethodEnum.EM.getId());
                    tpkgOut.setStateId(TpkgOutStateEnum.SENDED.getId());
                    tpkgOutRepo.update(tpkgOut);
                    massMailNotificationService.notifyTpkgOut(tpkgOut, null);

                    //Обновление статусов файлов. Файлы помечаются как отправленные.
                    List<TpkgOutFile> tpkgOutFiles = tpkgOutFileRepo.findByTpkgOutId(tpkgOut.getId());
                    // Every file row of the envelope is moved to SENT, has its report status
                    // refreshed and raises a notification, in that order for each file.
                    for (TpkgOutFile tpkgOutFile : tpkgOutFiles) {
                        tpkgOutFile.setStateId(TpkgOutFileStateEnum.SENT.getId());
                        tpkgOutFileRepo.update(tpkgOutFile);
                        reportReestrAPIService.updateReportStatus(tpkgOutFile);
                        massMailNotificationService.notifyTpkgOutFile(tpkgOutFile, null);
                    }
                } catch (CantSendEmailException e) {
                    // The first send failure ends the whole batch. Envelopes handled earlier in
                    // this loop stay marked sent, later ones are not attempted, and the
                    // missing-file list is not reported.
                    String msg = "Ошибка при попытке отправки транспортного конверта по электронной почте. " + e.getMessage();
                    log.error(msg, e);
                    loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
                    return new Result(1, msg);
                }
            }
            // Missing files make the run an error only after all other envelopes were tried. The
            // message lists the names, each followed by a separator, for example "a.zip, b.zip, ".
            if (!notExistFiles.isEmpty()) {
                StringBuilder msg = new StringBuilder("Не найдены файлы для отправки: ");
                notExistFiles.forEach(f -> msg.append(f).append(", "));
                loggerAPIService.endAction(operId, msg.toString(), ActionStates.ACTION_ERROR.Id());
                return new Result(1, msg.toString());
            }

            loggerAPIService.endAction(operId, "Отправка транспортных конвертов по почте успешно выполнена.", ActionStates.EXECUTED.Id());
            return new Result(0, "Транспортные конверты успешно отправлены по почте.");
        } else {
            // No rows matched the ids, so nothing is sent.
            return new Result(1, "Пустой список транспортных конвертов.");
        }
    }

    /**
     * Routes a send to the system mailbox or to the plugin's own mailbox. The FOIV plugin id,
     * compared ignoring case, always uses system settings. Any other id uses the plugin mailbox
     * when paramsService returns one, and falls back to system settings when its data is null.
     */
    public void sendMessageFileByChoosingSettingsMultipleRecipients(String[] recipientsAddresses,
                                                                    String subject,
                                                                    String content,
                                                                    List<Path> attachments,
                                                                    String pluginId) throws CantSendEmailException {
        //Если pluginId == 674523 или настройки для плагина не заданы, тогда берем системные настройки
        if (pluginId != null && pluginId.equalsIgnoreCase(FOIV_PLUGIN_ID)) {
            sendMessageFileSystem(recipientsAddresses, subject, content, attachments);
        } else {

            // The mailbox is fetched here only to choose the branch; sendMessageFileProfile looks
            // it up again itself.
            MailboxDto mailbox = (MailboxDto) paramsService.getEmailParams(pluginId).getData();
            if (mailbox == null) {
                sendMessageFileSystem(recipientsAddresses, subject, content, attachments);
            } else {
                sendMessageFileProfile(recipientsAddresses, subject, content, attachments, pluginId);
            }
        }
    }

    /**
     * Sends one letter through the plugin's profile mailbox. The steps run in a fixed order: look
     * up the mailbox, validate the sending fields, build the SMTP session, resolve recipients,
     * build the MIME body, then send. Each failure is rethrown as CantSendEmailException, so
     * callers see a single checked exception type.
     */
    @Override
    public void sendMessageFileProfile(String[] recipientsAddresses,
                                       String subject,
                                       String content,
                                       List<Path> attachments,
                                       String pluginId) throws CantSendEmailException {

        MailboxDto mailbox = (MailboxDto) paramsService.getEmailParams(pluginId).getData();
        if (mailbox == null) {
            // The plugin name only enriches the error text. An unknown plugin gives an empty name
            // rather than a second failure.
            Plugin plugin = pluginRepo.findByPluginId(pluginId);
            String pluginName = "";
            if (plugin != null) pluginName = plugin.getPluginNameRus();
            throw new CantSendEmailException("Не заданы параметры подключения к почтовому ящику расширения " + pluginName);
        }
        //Затем валидируем данные отправки
        try {
            // Only login, password, sender address and SMTP port are required here; receiving
            // fields are not checked for sending.
            validateSendingMailCredentials(mailbox);
        } catch (MailboxCredentialsException e) {
            throw new CantSendEmailException(e.getMessage(), e);
        }
        

        Session session;
        try {
            session = getSession(MailProtocol.SMTP, mailbox);
        } catch (Exception e) {
            throw new CantSendEmailException(SESSION_CREATE_ERROR, e);
        }

        List<String> wrongAddresses = new ArrayList<>();
        InternetAddress[] internetAddresses;
        // A null or empty recipient array means the mailbox's configured recipients are used.
        // wrongAddresses is handed to EmailUtils and, if it comes back non-empty, is only logged.
        // The send stops with an error only when the resulting address array is empty.
        if (recipientsAddresses == null || recipientsAddresses.length == 0) {
            List<String> addresses = mailbox.getRecipients();
            internetAddresses = EmailUtils.validateAndCreateIa(addresses, wrongAddresses);
        } else {
            internetAddresses = EmailUtils.validateAndCreateIa(Arrays.asList(recipientsAddresses), wrongAddresses);
        }
        if (!wrongAddresses.isEmpty()) {
            log.info("Следующие почтовые адреса не прошли валидацию. Отправка на эти адреса не будет выполнена: " + wrongAddresses.toString());
        }
        if (internetAddresses.length == 0) {
            throw new CantSendEmailException("Нет корректных почтовых адресов для отправки письма. Проверьте настройки СЭП.");
        }

        MimeMessage msg = new MimeMessage(session );

        try {
            // From and Reply-To are both the mailbox's sender address, so replies go back to the
            // sending mailbox.
            msg.setFrom(EmailUtils.validateAndCreateIa(mailbox.getSenderAddress()));
            msg.setReplyTo(new Address[]{EmailUtils.validateAndCreateIa(mailbox.getSenderAddress())});
            msg.setRecipients(Message.RecipientType.TO, internetAddresses);
            msg.setSubject(subject, ENCODING);

            // The multipart starts with a plain-text UTF-8 body, empty when content is null,
            // followed by one part per attachment. FileDataSource reads each file when
            // Transport.send writes the message, so the files must still exist at that point.
            BodyPart messageBodyPart = new MimeBodyPart();
            if (content == null) content = "";
            
            messageBodyPart.setContent(content, TEXT_PLAIN + "; charset=" + ENCODING);

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);
            
            for (Path attachFilePath : attachments) {
                MimeBodyPart attachmentBodyPart = new MimeBodyPart();
                DataSource source = new FileDataSource(attachFilePath.toFile());
                attachmentBodyPart.setDataHandler(new DataHandler(source));
                // MimeUtility.encodeText leaves ASCII names unchanged and encodes other names as
                // RFC 2047 words, so non-ASCII file names survive in the headers.
                attachmentBodyPart.setFileName(MimeUtility.encodeText(attachFilePath.getFileName().toString()));
                multipart.addBodyPart(attachmentBodyPart);
            }
            msg.setContent(multipart);
        } catch (MessagingException | UnsupportedEncodingException e) {
            throw new CantSendEmailException("Ошибка при создании письма с прикреплениями. " + e.getMessage(), e);
        }

        try {
            Transport.send(msg);
            log.info("Выполнена отправка письма на адреса: " + EmailUtils.printAddresses(internetAddresses));
        } catch (SMTPSendFailedException e) {
        	String errorText;
            // SMTPSendFailedException is caught before its superclass MessagingException, as Java
            // requires. Reply code 552 (storage allocation exceeded) is reported as a file-size
            // problem; other codes pass the server message through.
            if (e.getReturnCode() == 552) {
                errorText = "Размер файла превышает максимальный допустимый размер. Попробуйте передать файл меньшего размера.";
                log.error("Размер файла передаваемого по почте превышает максимальный допустимый размер.");
            } else {
                errorText = e.getMessage();
                log.error(errorText, e);
            }
            throw new CantSendEmailException(errorText);
        } catch (MessagingException e) {            
        	throw new CantSendEmailException("Ошибка при попытке отправки письма.", e);
        }

    }
    
    /**
     * Uses the same letter building and error mapping as sendMessageFileProfile, but takes all
     * settings from the system mailbox in appSettingsService. Its recipients are one string
     * separated by semicolons; for example, a@x;b@y becomes two candidate addresses.
     */
    @Override
    public void sendMessageFileSystem(String[] recipientsAddresses,
                                      String subject,
                                      String content,
                                      List<Path> attachments) throws CantSendEmailException {

        SystemMailSettings sysMailbox = appSettingsService.getSystemEmailSettings();

        //Вначале валидируем данные отправки
        try {
            validateSendingMailSystemCredentials(sysMailbox);
        } catch (MailboxCredentialsException e) {
            throw new CantSendEmailException(e.getMessage(), e);
        }

        Session session;
        try {
            // Throwable is caught here, so even an Error from session creation is reported as
            // SESSION_CREATE_ERROR.
            session = getSession(MailProtocol.SMTP, sysMailbox);
        } catch (Throwable e) {
        	throw new CantSendEmailException(SESSION_CREATE_ERROR, e);
        }

        List<String> wrongAddresses = new ArrayList<>();
        InternetAddress[] internetAddresses;
        if (recipientsAddresses == null || recipientsAddresses.length == 0) {
        	
            String[] addresses = sysMailbox.getRecipients().split(";");
            internetAddresses = EmailUtils.validateAndCreateIa(Arrays.asList(addresses), wrongAddresses);
            
        } else {
        	internetAddresses = EmailUtils.validateAndCreateIa(Arrays.asList(recipientsAddresses), wrongAddresses);
        }
        if (!wrongAddresses.isEmpty()) {
        	log.info("Следующие почтовые адреса не прошли валидацию. Отправка на эти адреса не будет выполнена: " + wrongAddresses.toString());
        }
        if (internetAddresses.length == 0) {
            throw new CantSendEmailException("Нет корректных почтовых адресов для отправки письма. Проверьте настройки СЭП.");
        }

        MimeMessage msg = new MimeMessage(session );

        try {
            msg.setFrom(EmailUtils.validateAndCreateIa(sysMailbox.getSenderAddress()));
            msg.setReplyTo(new Address[]{EmailUtils.validateAndCreateIa(sysMailbox.getSenderAddress())});
            msg.setRecipients(Message.RecipientType.TO, internetAddresses);
            msg.setSubject(subject, ENCODING);

            BodyPart messageBodyPart = new MimeBodyPart();
            if (content == null) content = "";
            messageBodyPart.setContent(content, TEXT_PLAIN + "; charset=" + ENCODING); // содержимое сообщения. !!!обязательно следить за кодировками

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            for (Path attachFilePath : attachments) {
                MimeBodyPart attachmentBodyPart = new MimeBodyPart();
                DataSource source = new FileDataSource(attachFilePath.toFile());
                attachmentBodyPart.setDataHandler(new DataHandler(source));
                attachmentBodyPart.setFileName(MimeUtility.encodeText(attachFilePath.getFileName().toString()));
                multipart.addBodyPart(attachmentBodyPart);
            }
            msg.setContent(multipart);
        } catch (MessagingException | UnsupportedEncodingException e) {
            throw new CantSendEmailException("Ошибка при создании письма с прикреплениями. " + e.getMessage(), e);
        }
        try {
            Transport.send(msg);
            log.info("Выполнена отправка письма на адреса: " + EmailUtils.printAddresses(internetAddresses));
        } catch (SMTPSendFailedException e) {
        	String errorText;
            if (e.getReturnCode() == 552) {
                errorText = "Размер файла превышает максимальный допустимый размер. Попробуйте передать файл меньшего размера.";
                log.error("Размер файла передаваемого по почте превышает максимальный допустимый размер.");
            } else {
                errorText = e.getMessage();
                log.error(errorText, e);
            }
            throw new CantSendEmailException(errorText);
        } catch (MessagingException e) {
            throw new CantSendEmailException("Ошибка при попытке отправки письма.", e);
        }
    }

    /**
     * Sends uploaded files through the plugin's mailbox. MyFileUtils first writes the files to
     * temporary storage, and they are sent as attachments to the single address in to. Afterwards
     * the parent directory of every saved path is removed, whether the send failed or succeeded.
     */
    @Override
	public Result sendMessageMultipartFile(String to, String subject, String content, MultipartFile[] attachments, String pluginId) {

        List<Path> paths;
        try {
            paths = MyFileUtils.saveMultipartFilesToTmpDir(attachments);
        } catch (SaveMultipartFilesToTmpDirException e) {
            return new Result(1, e.getMessage());
        }

        try {
            sendMessageFileProfile(new String[]{to}, subject, content, paths, pluginId);
        } catch (CantSendEmailException e) {
            String msg = "Ошибка при попытке отправки почтового сообщения.";
            log.info(msg, e);
            // After a failed send, the directories are deleted quietly and only a generic message
            // is returned; the exception's own text stays in the log.
            for (Path path : paths) {
                FileUtils.deleteQuietly(path.toFile().getParentFile());
            }
            return new Result(1, msg);
        }

        //Чистим папку с вложениями
        try {
            // On success, each parent directory is emptied and then deleted. An IOException stops
            // this loop and is only logged, and the result is still code 0 because the letter was
            // sent.
            for (Path path : paths) {
                FileUtils.cleanDirectory(path.toFile().getParentFile());
                FileUtils.deleteDirectory(path.toFile().getParentFile());
            }
        } catch (IOException e) {
            log.error("Ошибка при удалении файлов из временной директории", e);
        }
        return new Result(0);
    }

    /**
     * Wraps downloadEmails: a receive failure becomes code 1 with its message, and success becomes
     * code 0 with the beans as data.
     */
    @Override
    public Result getMessages(String pluginId) {
        List<MessageBean> messages;
        try {
            messages = downloadEmails(pluginId);
        } catch (CantReceiveEmailException e) {
            return new Result(1, e.getMessage());
        }
        return new Result(0, "", messages);
    }

    private void validateMailboxCredentials(MailboxDto mailboxDto) throws MailboxCredentialsException {
        stringValidator(mailboxDto.getLogin(), LOGIN_IS_EMPTY);
        stringValidator(mailboxDto.getPassword(), PASSWORD_IS_EMPTY);
        stringValidator(mailboxDto.getSenderAddress(), SENDER_ADDRESS_IS_EMPTY);
        if (!StringUtils.hasLength(mailboxDto.getSending().getPort())) {
            throw new MailboxCredentialsException("Не задан порт SMTP сервера");
        } else if (!emailPortValidator(mailboxDto.getSending().getPort())) {
            throw new MailboxCredentialsException("Не корректное значение порта SMTP сервера");
        }

        if (!StringUtils.hasLength(mailboxDto.getReceiving().getPort())) {
            throw new MailboxCredentialsException(RECEIVING_SERV_PORT_IS_EMPTY);
        } else if (!emailPortValidator(mailboxDto.getReceiving().getPort())) {
            throw new MailboxCredentialsException("Не корректное значение порта сервера входящей почты");
        }
        if (!(mailboxDto.getReceiving().getProtocol().equalsIgnoreCase(MailProtocol.IMAP.toString()) ||
                mailboxDto.getReceiving().getProtocol().equalsIgnoreCase(MailProtocol.POP3.toString()))) {
            throw new MailboxCredentialsException("Не корректно указан протокол приема почтовых сообщений");
        }
    }

    /**
     * Checks, in order, login, password, sender address, then SMTP port presence and number
     * format. The first failure is thrown with its own message.
     */
    private void validateSendingMailCredentials(MailboxDto mailboxDto) throws MailboxCredentialsException {
        stringValidator(mailboxDto.getLogin(), LOGIN_IS_EMPTY);
        stringValidator(mailboxDto.getPassword(), PASSWORD_IS_EMPTY);
        stringValidator(mailboxDto.getSenderAddress(), SENDER_ADDRESS_IS_EMPTY);
        if (!StringUtils.hasLength(mailboxDto.getSending().getPort())) {
            throw new MailboxCredentialsException("Не задан порт SMTP сервера");
        } else if (!emailPortValidator(mailboxDto.getSending().getPort())) {
            throw new MailboxCredentialsException("Не корректное значение порта SMTP сервера");
        }
    }

    /**
     * System-settings version of the send check. Each message gets a suffix saying the value is
     * missing in the system settings.
     */
    private void validateSendingMailSystemCredentials(SystemMailSettings sysMail) throws MailboxCredentialsException {
        stringValidator(sysMail.getLogin(), LOGIN_IS_EMPTY + " в системных настройках");
        stringValidator(sysMail.getPassword(), PASSWORD_IS_EMPTY + " в системных настройках");
        stringValidator(sysMail.getSenderAddress(), SENDER_ADDRESS_IS_EMPTY + " в системных настройках");
        if (!StringUtils.hasLength(sysMail.getSmtpPort())) {
            throw new MailboxCredentialsException("Не задан порт SMTP сервера в системных настройках");
        } else if (!emailPortValidator(sysMail.getSmtpPort())) {
            throw new MailboxCredentialsException("Не корректное значение порта SMTP сервера в системных настройках");
        }
    }

    /**
     * Receive-side checks for a profile mailbox: login, password, receiving port, and a protocol
     * equal to IMAP or POP3 ignoring case. It runs before the protocol is turned into an enum, so
     * bad names fail here with a readable message.
     */
    private void validateReceiveEmailCredentials(MailboxDto mailboxDto) throws MailboxCredentialsException {
        stringValidator(mailboxDto.getLogin(), LOGIN_IS_EMPTY);
        stringValidator(mailboxDto.getPassword(), PASSWORD_IS_EMPTY);
        if (!StringUtils.hasLength(mailboxDto.getReceiving().getPort())) {
            throw new MailboxCredentialsException(RECEIVING_SERV_PORT_IS_EMPTY);
        } else if (!emailPortValidator(mailboxDto.getReceiving().getPort())) {
            throw new MailboxCredentialsException("Не корректное значение порта сервера входящей почты");
        }
        if (!(mailboxDto.getReceiving().getProtocol().equalsIgnoreCase(MailProtocol.IMAP.toString()) ||
                mailboxDto.getReceiving().getProtocol().equalsIgnoreCase(MailProtocol.POP3.toString()))) {
            throw new MailboxCredentialsException("Не корректно указан протокол приема почтовых сообщений");
        }
    }

    /**
     * hasLength is false for null and for an empty string but true for whitespace, so a password
     * of a single space passes.
     */
    private void stringValidator(String value, String name) throws MailboxCredentialsException {
        if (!StringUtils.hasLength(value)) throw new MailboxCredentialsException(name);
    }

    /**
     * A port is accepted when Short.parseShort can parse it. For example, 993 passes, while an
     * empty string, null or abc makes the parse throw and the method return false.
     */
    public static boolean emailPortValidator(String port) {
        try {
            Short.parseShort(port);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Для получения квитанций по почте
     */
    @Override
    public List<MessageBean> receiveReceiptsFromMailbox(String pluginId,
                                                        MailboxDto mailboxDto,
                                                        String fromAddressFilter,
                                                        String prefix,
                                                        String extension,
                                                        LocalDateTime dateCreateFrom,
                                                        LocalDateTime dateCreateTo) throws CantReceiveEmailException {

        // Reads receipts from a profile mailbox. After validation and a separate test connection,
        // it opens INBOX read-write and filters the letters: by last week for the OKO plugin,
        // otherwise through EmailUtils with dates and sender. It turns the filtered letters into
        // beans with saved attachments and flags every filtered letter SEEN. Any exception after
        // the test connection is wrapped in CantReceiveEmailException.
        if (mailboxDto == null) {
            throw new CantReceiveEmailException(
                    "Не заданы параметры подключения к почте. Перейдите в настройки профиля, раздел \"Настройки каналов связи\""
            );
        }

        try {
            validateReceiveEmailCredentials(mailboxDto);
        } catch (MailboxCredentialsException e) {
            throw new CantReceiveEmailException(e.getMessage(), e);
        }

        MailProtocol receivingProtocol;
        try {
            receivingProtocol = MailProtocol.valueOf(mailboxDto.getReceiving().getProtocol().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new CantReceiveEmailException( "Задан неверный протокол", e);
        }

        // The test connection opens and closes its own store, so a bad login fails here with a
        // clear message before the real connection below is made.
        boolean connected = checkImapOrPop3Connection(mailboxDto);
        if (!connected) throw new CantReceiveEmailException("Соединение с почтовым ящиком " + mailboxDto.getLogin() + " не установлено. Проверьте правильность настроек подключения");

        Session session = getReceivingSession(mailboxDto);
        try (Store store = session.getStore(receivingProtocol.toString().toLowerCase())) {

            store.connect();

            try (Folder inbox = store.getFolder(INBOX)) {
                //открываем в режиме ReadWrite, чтобы можно было менять флаги сообщений
                inbox.open(Folder.READ_WRITE);
                log.info("Всего писем в папке \"Входящие\" {}", inbox.getMessageCount());
                Message[] messages = inbox.getMessages();
                List<Message> filteredMessages = new ArrayList<>();
                
                // pluginId may be null. The null check keeps equals from throwing and sends such
                // calls to the general filter.
                if (pluginId != null && pluginId.equals(OKO_PLUGIN_ID)) {
                    filterEmailsLastWeek(messages, filteredMessages);
                } else {
                    EmailUtils.filterEmails(messages, dateCreateFrom, dateCreateTo, fromAddressFilter, filteredMessages);
                }
                log.info("В хранилище {} необработанных писем.", filteredMessages.size());
                // getEmailBodyPart saves the matching attachments. The SEEN flag is then set on
                // all filtered letters, including those that produced no bean.
                List<MessageBean> listMessages = getEmailBodyPart(filteredMessages, prefix, extension, pluginId);
                log.info("В ящике {} найдено {} необработанных писем.", mailboxDto.getLogin(), listMessages.size());
                printEmailMessagesInfo(listMessages);
                //Помечаем отобранные письма как прочитанные
                inbox.setFlags(filteredMessages.toArray(new Message[0]), new Flags(Flags.Flag. SEEN), true);
                // The return runs inside the folder and store blocks, so both are closed as it
                // leaves.
                return listMessages;
            }
        } catch (Exception e) {
            throw new CantReceiveEmailException("Ошибка при получении входящих почтовых писем.", e);
        }
    }
    
    /**
     * Adds to filteredMessages the letters whose sent date is on or after a cutoff derived from
     * today's date minus one week; letters without a sent date are skipped. The cutoff is
     * recomputed for each message, so all comparisons use the same value unless the date changes
     * during the loop.
     */
    private void filterEmailsLastWeek(Message[] messages, List<Message> filteredMessages) throws MessagingException {
        for (Message message : messages) {
            Date dateSent = message.getSentDate();
            if (dateSent == null) continue;
            Date dateForComparison = DateConvertUtils.asUtilDate(LocalDate.now().minusWeeks(1));
            if (dateSent.after(dateForComparison) || dateSent.equals(dateForComparison)) {
                filteredMessages.add(message);
            }
        }
    }

    /**
     * Для получения квитанций по почте
     */
    @Deprecated(forRemoval = true)
    @Override
    public List<MessageBean> receiveReceiptsFromSystemMailbox(boolean isDaemon,
                                                              String pluginId,
                                                              String fromAddressFilter,
                                                              String prefix,
                                                              String extension,
                                                              LocalDateTime dateCreateFrom,
                                                              LocalDateTime dateCreateTo) throws CantReceiveEmailException {
        // Older system-mailbox receive. It validates the settings, checks the connection and
        // searches INBOX with createSearchTerms. It then saves matching attachments into temporary
        // directories without deleting any letter, and flags the returned letters SEEN by message
        // number. Validation and connection errors are rethrown with only their message.
        log.info("Начало обработки входящих писем из СЭП (системные настройки).");
        if (isDaemon) {
        	log.info("Фоновый процесс.");
        }
        
        SystemMailSettings systemMailSettings = appSettingsService.getSystemEmailSettings();
        //Валидация настроек
        try {
            validateMailSettings(systemMailSettings);
        } catch (MailboxCredentialsException e) {
            throw new CantReceiveEmailException(e.getMessage());
        }

        MailProtocol receivingProtocol;
        try {
            receivingProtocol = MailProtocol.valueOf(systemMailSettings.getProtocol().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new CantReceiveEmailException( "Задан неверный протокол. " + e.getMessage());
        }
        //Проверка соединения
        Result checkConnectionResult = checkEmailConnectionForReceive(systemMailSettings);
        // checkEmailConnectionForReceive returns code 1 rather than throwing, so its message is
        // turned into the exception here.
        if (checkConnectionResult.getResultCode() == 1) {        	
            throw new CantReceiveEmailException(checkConnectionResult.getMessage());
        }
        
        Session session = getReceivingSession(systemMailSettings);
        try (Store store = session.getStore(receivingProtocol.toString().toLowerCase())) {

            store.connect();

            try (Folder inbox = store.getFolder(INBOX)) {
                //открываем в режиме ReadWrite, чтобы можно было менять флаги и удалять сообщения
                inbox.open(Folder.READ_WRITE);
                log.info("В ПЯ {} в папке \"Входящие\" всего писем {}.", systemMailSettings.getLogin(), inbox.getMessageCount());
                
                // inbox.search applies the terms from createSearchTerms, so later steps see only
                // letters that match the dates, the sender and, when enabled, the unseen flag.
                Message[] messages = inbox.search(createSearchTerms(dateCreateFrom, dateCreateTo, fromAddressFilter, systemMailSettings.isUseSeenFlag()));
                
                log.info("Кол-во писем после первичного отбора: {}", messages.length);
                
                if (log.isDebugEnabled()) {
                    printEmailMessagesInfo(messages);
                }

                // The processed messages are flagged SEEN, not DELETED, so closing the folder
                // expunges none of them and their numbers stay valid: with deleteKvitEmails the
                // callers delete by these numbers the messages whose files they accepted.
                List<MessageBean> readMessages = filterAndDownloadAttachedFilesFromMessages(messages, prefix, extension, false);
                
                log.info("Кол-во обработанных писем: {}", readMessages.size());
                
                if (log.isDebugEnabled()) {
                    printEmailMessagesInfo(readMessages);
                }     
                
                // The message numbers of the returned beans are used to flag them SEEN; these are
                // the same numbers deleteMessages later receives.
                int[] msgIds = new int[readMessages.size()];
                for (int i = 0; i < readMessages.size(); i++) {
                    msgIds[i] = readMessages.get(i).getMsgId();
                }

                inbox.setFlags(msgIds, new Flags(Flags.Flag.SEEN), true);
                
                log.info("Конец обработки входящих писем из СЭП (системные настройки).");
                return readMessages;
            }
        } catch (Exception e) {
        	log.error("Ошибка при обработке входящих писем из СЭП (системные настройки). " + e.getMessage(), e);
            throw new CantReceiveEmailException("Ошибка при обработке входящих писем из СЭП (системные настройки). " + e.getMessage(), e);
        }
    }

    /**
     * Для получения квитанций по почте
     */
    @Override
    public synchronized List<MessageBean> receiveReceiptsFromSystemMailbox2(boolean isDaemon, 
    		String pluginId,
    		String fromAddressFilter,
    		String prefix,
    		String extension,
    		LocalDateTime dateCreateFrom,
    		LocalDateTime dateCreateTo) throws CantReceiveEmailException {
    	// Current system-mailbox receive, synchronized on the service so two calls of this method
    	// never run at once on the same bean. It follows the older method but passes
    	// isDeleteKvitEmails to the download step, so accepted letters are flagged DELETED instead
    	// of SEEN when that setting is on. For IMAP it expunges the folder before returning, so
    	// those letters are removed at once.
    	log.info("Начало обработки входящих писем из СЭП (системные настройки).");
    	if (isDaemon) {
    		log.info("Фоновый процесс.");
    	}

    	SystemMailSettings systemMailSettings = appSettingsService.getSystemEmailSettings();
    	//Валидация настроек
    	try {
    		validateMailSettings(systemMailSettings);
    	} catch (MailboxCredentialsException e) {
    		throw new CantReceiveEmailException(e.getMessage());
    	}

    	MailProtocol receivingProtocol;
    	try {
    		receivingProtocol = MailProtocol.valueOf(systemMailSettings.getProtocol().toUpperCase());
    	} catch (IllegalArgumentException e) {
    		throw new CantReceiveEmailException( "Задан неверный протокол. " + e.getMessage());
    	}
    	//Проверка соединения
    	Result checkConnectionResult = checkEmailConnectionForReceive(systemMailSettings);
    	if (checkConnectionResult.getResultCode() == 1) {        	
    		throw new CantReceiveEmailException(checkConnectionResult.getMessage());
    	}

    	Session session = getReceivingSession(systemMailSettings);
    	try (Store store = session.getStore(receivingProtocol.toString().toLowerCase())) {

    		store.connect();

    		try (Folder inbox = store.getFolder(INBOX)) {
    			//открываем в режиме ReadWrite, чтобы можно было менять флаги и удалять сообщения
    			inbox.open(Folder.READ_WRITE);
    			log.info("В ПЯ {} в папке \"Входящие\" всего писем {}.", systemMailSettings.getLogin(), inbox.getMessageCount());

    			Message[] messages = inbox.search(createSearchTerms(dateCreateFrom, dateCreateTo, fromAddressFilter, systemMailSettings.isUseSeenFlag()));

    			log.info("Кол-во писем после первичного отбора: {}", messages.length);

    			if (log.isDebugEnabled()) {
    				printEmailMessagesInfo(messages);
    			}

    			List<MessageBean> readMessages = filterAndDownloadAttachedFilesFromMessages(messages, prefix, extension, systemMailSettings.isDeleteKvitEmails());

    			log.info("Кол-во обработанных писем: {}", readMessages.size());

    			if (log.isDebugEnabled()) {
    				printEmailMessagesInfo(readMessages);
    			}  
    			
    			// The protocol name is compared ignoring case, so IMAP settings in any casing
    			// trigger the expunge; POP3 does not take this branch.
    			if (receivingProtocol.toString().equalsIgnoreCase("imap")) {
    				inbox.expunge();
    			}                

    			log.info("Конец обработки входящих писем из СЭП (системные настройки).");
    			return readMessages;
    		}
    	} catch (Exception e) {
    		log.error("Ошибка при обработке входящих писем из СЭП (системные настройки). " + e.getMessage(), e);
    		throw new CantReceiveEmailException("Ошибка при обработке входящих писем из СЭП (системные настройки). " + e.getMessage(), e);
    	}
    }

     /**
      * Builds the search as an AND of optional terms: unseen letters when useSeenFlag is set, sent
      * date from and to (both inclusive), and sender. Local date-times are read in the system
      * default zone; for example, 10:00 on a machine at UTC+3 becomes 07:00 UTC. FromStringTerm
      * matches a substring of the From address ignoring case, so a filter holding only part of the
      * address, such as its domain, takes every letter that contains it.
      */
     private SearchTerm createSearchTerms(LocalDateTime dateCreateFrom, LocalDateTime dateCreateTo, String fromAddress, boolean useSeenFlag) {

        List<SearchTerm> searchTermsList = new ArrayList<>();

        // Флаг SEEN
        @SuppressWarnings("unused")
        SearchTerm unseenFlagTerm = null; // поиск непрочитанных (UNSEEN) писем
        // FlagTerm with SEEN and false matches letters whose SEEN flag is not set.
        if (useSeenFlag) {
        	Flags seen = new Flags(Flags.Flag.SEEN); 
        	searchTermsList.add(new FlagTerm(seen, false));
        }
        
        // Дата с какого числа искать
        @SuppressWarnings("unused")
		SearchTerm dateFromST = null; // поиск писем получение между dateFromST и dateToST
        if (dateCreateFrom != null) {
            ZonedDateTime zdtFrom = dateCreateFrom.atZone(ZoneId.systemDefault());
            Date dateCreateFromDate = Date.from(zdtFrom.toInstant());
            SearchTerm searchDate = new SentDateTerm(ComparisonTerm.GE, dateCreateFromDate);
            searchTermsList.add(searchDate);
        }
		// Дата по какое число искать
		@SuppressWarnings("unused")
		SearchTerm dateToST = null; // поиск писем получение между dateFromST и dateToST
		if (dateCreateTo != null) {
			ZonedDateTime zdt = dateCreateTo.atZone(ZoneId.systemDefault());
			Date dateCreateToDate = Date.from(zdt.toInstant());
			dateToST = new SentDateTerm(ComparisonTerm.LE, dateCreateToDate);
			searchTermsList.add(dateToST);
		}		
		
        // С какого адреса выбирать
        @SuppressWarnings("unused")
        SearchTerm fromAddressST = null; // поиск писем от fromAdressST
        if (fromAddress != null) {
            searchTermsList.add(new FromStringTerm(fromAddress));
        }
        
        SearchTerm[] searchTermsArray = searchTermsList.toArray(new SearchTerm[]{});
        
        return new AndTerm(searchTermsArray);
    }

    /**
     * Dispatches by task. Only the FOIV task id is handled, using the system mailbox with the FOIV
     * plugin id; any other id returns code 1 naming the task.
     */
    @Override
    public Result receiveFromSEP(Integer taskId, Integer typeId, String route, String prefix, String extension,
                                 LocalDateTime dateCreateFrom, LocalDateTime dateCreateTo, String keyName) {
        Result result = null;
        if (taskId.equals(TpkgTaskEnum.FOIV.getId())) {
            result = receiveOneRouteSEPUsingSystemSettings2(FOIV_PLUGIN_ID, taskId, typeId, route, prefix, extension,
                    dateCreateFrom, dateCreateTo, keyName);
        } else {
            result = new Result(1, "Неизвестная задача: " + taskId);
        }
        return result;
    }

    /**
     * Picks the current user's profile mailbox for the plugin when one exists, otherwise reads the
     * system mailbox through the synchronized receive. A receive failure is logged and
     * downloadedIds is returned as it stands, so callers get a list rather than an exception.
     */
    @Override
    public List<Integer> receiveOneRouteSEP(String pluginId,
                                      Integer taskId,
                                      Integer typeId,
                                      String fromAddress,
                                      String prefix, 
                                      String extension,
                                      LocalDateTime dateCreateFrom,
                                      LocalDateTime dateCreateTo,
                                      String keyName) {

        log.info("Прием входящего пакета из СЭП. oneRoute={}", fromAddress);

        List<Integer> downloadedIds = new ArrayList<>();

        try {
            List<MessageBean> messages = null;
            MailboxDto userMailbox = paramsService.getMailboxParamsOfCurrentUserProfile(pluginId);
            if (userMailbox == null) {
                messages = receiveReceiptsFromSystemMailbox2(false, pluginId, fromAddress, prefix, extension, dateCreateFrom, dateCreateTo);
            } else {
                messages = receiveReceiptsFromMailbox(pluginId, userMailbox, fromAddress, prefix, extension, dateCreateFrom, dateCreateTo);
            }
            Integer tpkgId;
            if (messages != null) {                
                SystemMailSettings systemMailSettings = appSettingsService.getSystemEmailSettings();
                boolean deleteKvitEmails = systemMailSettings.isDeleteKvitEmails();
                List<Integer> messagesForDelete = new ArrayList<>();
                for (MessageBean message : messages) {
                    List<String> attachments = message.getAttachments();
                    for (String attachment : attachments) {
                        LocalDateTime letterDateTimeCreate = LocalDateTime.parse(message.getDateSent(), DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));

                        tpkgId = null;
                        if (tpkgId != null) {
                            downloadedIds.add(tpkgId);
                            if (deleteKvitEmails) {                                
                                messagesForDelete.add(message.getMsgId());
                            }
                        }
                    }
                }
                if (!messagesForDelete.isEmpty()) {
                    if (userMailbox == null) {
                        deleteMessages(messagesForDelete.stream().mapToInt(i -> i).toArray(), systemMailSettings);
                    } else {
                        deleteMessages(messagesForDelete.stream().mapToInt(i -> i).toArray(), userMailbox);
                    }                    
                }
            }
            
            return downloadedIds;
            
        } catch (CantReceiveEmailException e) {
            log.error("Ошибка при приеме входящих пакетов из почты.", e);
        } 
        
        return downloadedIds;
       
    }
    
    /**
     * Deprecated receive-and-import path. It downloads from the system mailbox with the older
     * method, passes each saved attachment to incomeFoivTAService.processIncomeTA and collects the
     * returned ids. When the system setting deleteKvitEmails is on, letters with at least one
     * accepted file are deleted afterwards by message number through deleteMessages.
     */
    @Deprecated(forRemoval = true)
    @Override
    public Result receiveOneRouteSEPUsingSystemSettings(String pluginId,
                                      Integer taskId,
                                      Integer typeId,
                                      String fromAddress,
                                      String prefix, 
                                      String extension,
                                      LocalDateTime dateCreateFrom,
                                      LocalDateTime dateCreateTo,
                                      String keyName) {

        log.info("Начало приема пакетов из СЭП с адресом отправителя {}", fromAddress);

        List<Integer> downloadedIds = new ArrayList<>();

        try {
			List<MessageBean> messages = receiveReceiptsFromSystemMailbox(false, pluginId, fromAddress, prefix, extension, dateCreateFrom, dateCreateTo);
			
	        Integer tpkgId;
	        if (messages != null) {	        	
	            SystemMailSettings systemMailSettings = appSettingsService.getSystemEmailSettings();
	            boolean deleteKvitEmails = systemMailSettings.isDeleteKvitEmails();
	            List<Integer> messagesForDelete = new ArrayList<>();
	            for (MessageBean message : messages) {
	                List<String> attachments = message.getAttachments();
	                for (String attachment : attachments) {
	                    // dateSent was written with the same dd.MM.yyyy HH:mm:ss pattern by the
	                    // download step, so it parses back. It is reparsed for every attachment of
	                    // the letter.
	                    LocalDateTime letterDateTimeCreate = LocalDateTime.parse(message.getDateSent(), DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
	                    
	                    tpkgId = incomeFoivTAService.processIncomeTA(taskId,
	                                                                 typeId,
	                                                                 fromAddress,
	                                                                 Path.of(attachment),
	                                                                 ReceiveMethodEnum.SP,
	                                                                 letterDateTimeCreate,
	                                                                 message.getSubject(),
	                                                                 keyName);
	                    // A null id means the attachment was not accepted. Only letters with an
	                    // accepted file are queued for deletion, and a letter with two accepted
	                    // files is queued twice.
	                    if (tpkgId != null) {
	                        downloadedIds.add(tpkgId);
	                        if (deleteKvitEmails) {                                
	                            messagesForDelete.add(message.getMsgId());
	                        }
	                    }
	                }
	            }
	            if (!messagesForDelete.isEmpty()) {
	                deleteMessages(messagesForDelete.stream().mapToInt(i -> i).toArray(), systemMailSettings);
	            }
	        }
			
	        log.info("Конец приема пакетов из СЭП с адресом отправителя {}. Загружено пакетов {}.", fromAddress, downloadedIds.size());
	        
			return new Result(0, "Прием из СЭП", downloadedIds);
			
		} catch (CantReceiveEmailException e) {
			// The logger action is opened only here, to record the error. downloadedIds is still
			// empty at this point, because only the receive call throws this exception.
			long operId = loggerAPIService.beginAction(ShellAction.SHL_RECEIV_TPKG_IN_SEP.id(), ShellAction.getExtName(), ShellAction.getVersion());
			String errorMsg = "Ошибка при приеме пакетов из СЭП. " + e.getMessage();
			log.error(errorMsg, e);
			loggerAPIService.endAction(operId, errorMsg, ActionStates.ACTION_ERROR.Id(), true);
			return new Result(1, errorMsg, downloadedIds);
		}
    }
    
    /**
     * Current receive-and-import path used by receiveFromSEP. It receives through
     * receiveReceiptsFromSystemMailbox2, which already marks handled letters, so no deleteMessages
     * call follows. Each saved attachment is then imported with processIncomeTA and the non-null
     * ids are collected. Receive failures are logged and reported through the throttled
     * notification instead of a logger action each time.
     */
    public Result receiveOneRouteSEPUsingSystemSettings2(String pluginId,
            Integer taskId,
            Integer typeId,
            String fromAddress,
            String prefix, 
            String extension,
            LocalDateTime dateCreateFrom,
            LocalDateTime dateCreateTo,
            String keyName) {

	log.info("Начало приема пакетов из СЭП с адресом отправителя {}", fromAddress);
	
	List<Integer> downloadedIds = new ArrayList<>();
	
	try {
		List<MessageBean> messages = receiveReceiptsFromSystemMailbox2(false, pluginId, fromAddress, prefix, extension, dateCreateFrom, dateCreateTo);
		
		Integer tpkgId;
		if (messages != null) {	        	
			for (MessageBean message : messages) {
				List<String> attachments = message.getAttachments();
				for (String attachment : attachments) {
					LocalDateTime letterDateTimeCreate = LocalDateTime.parse(message.getDateSent(), DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
					
					// The caller's fromAddress filter, not the letter's own From header, is passed
					// as the sender argument for every file.
					tpkgId = incomeFoivTAService.processIncomeTA(taskId, 
																	typeId,
																	fromAddress, 
																	Path.of(attachment), 
																	ReceiveMethodEnum.SP, 
																	letterDateTimeCreate,
																	message.getSubject(), 
																	keyName);
					
					if (tpkgId != null) {
						downloadedIds.add(tpkgId);
					}
				}
			}
		}
		
		log.info("Конец приема пакетов из СЭП с адресом отправителя {}. Загружено пакетов {}.", fromAddress, downloadedIds.size());
		
		return new Result(0, "Прием из СЭП", downloadedIds);
		
	} catch (CantReceiveEmailException e) {							
		String errorMsg = "Ошибка при приеме пакетов из СЭП. " + e.getMessage();
		log.error(errorMsg, e);
		// Each error is logged, but a notification is written only when the throttle allows it.
		countAndWriteNotificationAboutEmailError(errorMsg);
		return new Result(1, errorMsg, downloadedIds);
	}
	}

	/**
	 * Writes a notification only when at least one whole minute has passed since the last one.
	 * ChronoUnit.MINUTES.between truncates, so errors 59 seconds apart give 0 and are skipped,
	 * while 61 seconds gives 1 and writes. The timestamp is reset only after a write, so skipped
	 * errors do not push the next notification further out.
	 */
	public void countAndWriteNotificationAboutEmailError(String errorMsg) {

		LocalDateTime now = LocalDateTime.now();
		
		long minutes = ChronoUnit.MINUTES.between(emailErrorDateTime, now);
		
		// уведомление пишется не чаще раза в минуту
		if (minutes >= 1) {
			
			writeNotificationAboutEmailError(errorMsg);		
			emailErrorDateTime = LocalDateTime.now();

		}				
		
	}
	
	/**
	 * Records the error as a logger action that is begun and at once ended with ACTION_ERROR.
	 */
	public void writeNotificationAboutEmailError(String errorMsg) {
		
		long operId = loggerAPIService.beginAction(ShellAction.SHL_RECEIV_TPKG_IN_SEP.id(), ShellAction.getExtName(), ShellAction.getVersion());		
		loggerAPIService.endAction(operId, errorMsg, ActionStates.ACTION_ERROR.Id(), true);			
		log.debug("Написали уведомление: " + errorMsg);

	}

    /**
     * Вывод параметров полученных писем
     *
     * @param messages List<MessageBean> - полученные письма
     */
    private void printEmailMessagesInfo(List<MessageBean> messages) {
        // Debug dump of received beans; null entries and null attachment lists are skipped.
        for (MessageBean m : messages)
            if (m != null) {
                log.debug("MsgId: " + m.getMsgId());
                log.debug("From: " + m.getFrom());
                log.debug("Subject: " + m.getSubject());
                log.debug("Date sent: " + m.getDateSent());
                List<String> currentMsgAttaches = m.getAttachments();
                if (currentMsgAttaches != null) {
                    log.debug("кол-во файлов прикреплений: " + currentMsgAttaches.size());
                    log.debug(currentMsgAttaches.toString());
                }
            }
    }

    /**
     * Вывод параметров полученных писем
     *
     * @param messages Message[] - полученные письма
     */
    private void printEmailMessagesInfo(Message[] messages) {
        // Debug dump of raw letters before conversion. A MessagingException on one letter is
        // logged and the loop goes on with the next.
        int i;
        Message m;
        for (i = 0; i < messages.length; i++) {
            m = messages[i];
            log.debug( "MsgId: " + m.getMessageNumber() );
            try {
                log.debug( "From: " + ((InternetAddress) m.getFrom()[0]).getAddress() );
                log.debug( "Subject: " + m.getSubject() );
                log.debug( "Date sent: " + m.getSentDate() );
            } catch (MessagingException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Receive-side checks for system settings: login, password, incoming port presence and format,
     * and a protocol of IMAP or POP3 ignoring case. The first failure wins.
     */
    private void validateMailSettings(SystemMailSettings mailSettingsDto) throws MailboxCredentialsException {
        stringValidator(mailSettingsDto.getLogin(), LOGIN_IS_EMPTY);
        stringValidator(mailSettingsDto.getPassword(), PASSWORD_IS_EMPTY);
        if (!StringUtils.hasLength(mailSettingsDto.getPort())) {
            throw new MailboxCredentialsException(RECEIVING_SERV_PORT_IS_EMPTY);
        } else if (!emailPortValidator(mailSettingsDto.getPort())) {
            throw new MailboxCredentialsException("Не корректное значение порта сервера входящей почты");
        }
        if (!(mailSettingsDto.getProtocol().equalsIgnoreCase(MailProtocol.IMAP.toString()) ||
                mailSettingsDto.getProtocol().equalsIgnoreCase(MailProtocol.POP3.toString()))) {
            throw new MailboxCredentialsException("Не корректно указан протокол приема почтовых сообщений");
        }
    }

    /**
     * Flags the given message numbers DELETED in INBOX and closes the folder with expunge=true,
     * which removes them. The numbers must come from the same mailbox as read earlier, such as
     * msgId values from beans. session.getStore() has no protocol argument and relies on the
     * mail.store.protocol set by getReceivingSession. Errors become code 1 rather than exceptions.
     */
    @Override
	public Result deleteMessages(int[] messageIds, SystemMailSettings mailSettingsDto) {
        Session session;
        try {
            session = getReceivingSession(mailSettingsDto);
        } catch (Exception e) {
        	log.error(SESSION_CREATE_ERROR, e);
            return new Result(1, SESSION_CREATE_ERROR);
        }
        try (Store store = session.getStore()) {
            store.connect();

            Folder inbox = store.getFolder(INBOX); 
            inbox.open(Folder.READ_WRITE); 
            inbox.setFlags(messageIds, new Flags(Flags.Flag.DELETED), true);

            inbox.close(true);
            store.close();
        } catch (Exception e) {
            String errorMsg = "Ошибка при удалении сообщений";
            log.error(errorMsg, e);
            return new Result(1, errorMsg);
        }
        return new Result(0, "Сообщения успешно удалены");
    }
    
    /**
     * Profile-mailbox twin of the method above, with the session built from the MailboxDto.
     */
    @Override
	public Result deleteMessages(int[] messageIds, MailboxDto mailbox) {
        Session session;
        try {
            session = getReceivingSession(mailbox);
        } catch (Exception e) {
        	log.error(SESSION_CREATE_ERROR, e);
            return new Result(1, SESSION_CREATE_ERROR);
        }
        try (Store store = session.getStore()) {
            store.connect();

            Folder inbox = store.getFolder(INBOX); 
            inbox.open(Folder.READ_WRITE); 
            inbox.setFlags(messageIds, new Flags(Flags.Flag.DELETED), true);

            inbox.close(true);
            store.close();
        } catch (Exception e) {
            String errorMsg = "Ошибка при удалении сообщений";
            log.error(errorMsg, e);
            return new Result(1, errorMsg);
        }
        return new Result(0, "Сообщения успешно удалены");
    }
    
    /**
     * Collects addresses to offer for the selected envelopes. The envelopes' plugin ids go into a
     * set, and each profile mailbox appends its recipients once per consumer whose plugin is in
     * that set, so a mailbox serving two such plugins contributes its list twice. The system
     * recipients are used only when the profile has no mailbox list at all; they are split on
     * semicolons, trimmed, and kept if EmailUtils accepts them. A mailbox list that is present but
     * unmatched yields an empty result.
     */
    @Override
	public Result getMessageRecipients(Integer[] ids) {

        List<String> allRecipients = new ArrayList<>();

        Set<String> plugins = new HashSet<>();
        List<TpkgOut> tpkgOuts = tpkgOutRepo.findByIds(Arrays.asList(ids));
        for (TpkgOut tpkgOut : tpkgOuts) {
            plugins.add(tpkgOut.getPluginId());
        }
        ProfileDto profileDto = profileDBService.getProfile();
        List<Mailbox> mailboxes = profileDto.getServices().getMail();

        if (mailboxes != null) {
            for (Mailbox mailbox : mailboxes) {
                List<ConsumerDto> consumers = mailbox.getConsumers();
                for (ConsumerDto consumer : consumers) {
                    if (plugins.contains(consumer.getPluginId())) {
                        allRecipients.addAll(mailbox.getRecipients());
                    }
                }
            }
        } else {
			SystemMailSettings systemMailSettings = appSettingsService.getSystemEmailSettings();
            String sysRecepientsStr = systemMailSettings.getRecipients();
            if (StringUtils.hasLength(sysRecepientsStr)) {
                String[] array = sysRecepientsStr.split(";");
                for (String email : array) {
                    email = email.trim();
                    if (EmailUtils.simpleEmailValidate(email)) {
                        allRecipients.add(email);
                    }
                }
            }
        }
        
        return new Result(0, null, allRecipients);
    }

    /**
     * Converts filtered letters into beans for receiveReceiptsFromMailbox. A text/plain letter
     * gives one bean with its decoded subject and text. In a multipart letter each part is
     * examined: attachments are saved into the configured directory (XML files with a tag check
     * for the OKO plugin, the prefix/extension filter for others), and a plain-text part supplies
     * the content. Letters of other types produce nothing.
     */
    private List<MessageBean> getEmailBodyPart(List<Message> messages,
                                               String prefix,
                                               String extension,
                                               String pluginId) throws MessagingException, IOException {
        List<MessageBean> listMessages = new ArrayList<>();
        // A local SimpleDateFormat, created per call, is never shared between threads. Its pattern
        // matches the one the import loops parse dateSent with.
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        for (Message inMessage : messages) {
            if (inMessage.isMimeType(TEXT_PLAIN)) {

                MessageBean message = new MessageBean(inMessage.getMessageNumber(),
                        MimeUtility.decodeText(inMessage.getSubject()),
                        inMessage.getFrom()[0].toString(),
                        null,
                        null,
                        f.format(inMessage.getSentDate()),
                        (String) inMessage.getContent(), 
                        false,
                        null);
                listMessages.add(message);

            } else if (inMessage.isMimeType("multipart/*")) {
                Multipart mp = (Multipart) inMessage.getContent();
                int count = mp.getCount();
                MessageBean message = null;
                List<String> attachments = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    Part part = mp.getBodyPart(i);
                    InternetAddress senderAddress = (InternetAddress) inMessage.getFrom()[0];
                    // A part is a file candidate when it has a non-empty file name or is not
                    // text/plain; within that, only parts with a file name and ATTACHMENT
                    // disposition are saved. Inline non-text parts therefore change nothing, and
                    // only plain-text parts without a file name reach the content branch.
                    if ((part.getFileName() != null && !part.getFileName().equals("")) || !part.isMimeType(TEXT_PLAIN)) {
                        if (part.getFileName() != null
                                && part.getDisposition() != null
                                && part.getDisposition().equalsIgnoreCase(Part.ATTACHMENT)) {
                            // A new bean is created for each saved-attachment part and each text
                            // part, and the last one created is kept. The attachment list is
                            // collected for the whole letter and set on that last bean; for
                            // example, parts [text, file] end with a bean whose content is null
                            // and which holds the file path.
                            message = new MessageBean(inMessage.getMessageNumber(),
                                    inMessage.getSubject(),
                                    senderAddress.getAddress(),
                                    null,
                                    null,
                                    f.format(inMessage.getSentDate()),
                                    null,
                                    false,
                                    null);

                            try {
                                Path filePath;
                                if (pluginId.equals(OKO_PLUGIN_ID)) {
                                    filePath = filterAndSaveOkoFiles(MimeUtility.decodeText(part.getFileName()),
                                            part.getInputStream(),
                                            configProperties.getTransportPackagesInMail());
                                } else {
                                    filePath = filterAndSaveFiles(MimeUtility.decodeText(part.getFileName()),
                                            prefix,
                                            extension,
                                            part.getInputStream(),
                                            configProperties.getTransportPackagesInMail());
                                }
                                if (filePath != null) attachments.add(filePath.toString());
                            } catch (RuntimeException e) {
                            	// Errors while saving one attachment, such as an
                            	// UncheckedIOException from saveInputStreamToFile, are logged and
                            	// skip only that file.
                            	log.error("Ошибка при обработке файла " + MimeUtility.decodeText(part.getFileName()) 
                            	+ "из почтового сообщения: " + writeMessageInfo(inMessage));
                            	log.error(e.getMessage(), e);
                            }
                        }
                    } else {
                        // Non-string content of a text part becomes an empty string. A failure
                        // while reading it skips the part without creating a bean for it.
                        String content;
                        try {
                            if (part.getContent() instanceof String) {
                                content = (String) part.getContent();
                            } else {
                                content = "";
                            }
                        } catch (IOException | MessagingException e) {
                            log.error("Ошибка при обработке почтового сообщения: " + writeMessageInfo(inMessage));
                            log.error(e.getMessage(), e);
                            continue;
                        }
                        message = new MessageBean(inMessage.getMessageNumber(),
                                inMessage.getSubject(),
                                senderAddress.getAddress(),
                                null,
                                null,
                                f.format(inMessage.getSentDate()),
                                content,
                                false,
                                null);
                    }
                }
                // A letter yields a bean only if at least one of its parts created one; the bean's
                // attachment list may be empty.
                if (message != null) {
                    message.setAttachments(attachments);
                    listMessages.add(message);
                }
            }
        }
        return listMessages;
    }

    /**
     * Downloads attachments for the system-mailbox receive methods, considering only multipart
     * letters. Each attachment that passes isSuitableFile is written into its own new temporary
     * directory, so two letters with the same file name do not collide. The letter is flagged
     * DELETED when delete is true, else SEEN. A bean is returned only for letters with at least
     * one saved file and no failed attachment.
     */
    private List<MessageBean> filterAndDownloadAttachedFilesFromMessages(Message[] messages,
                                                                         String prefix,
                                                                         String extension,
                                                                         boolean delete) throws MessagingException, IOException {
        List<MessageBean> listMessages = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        for (Message inMessage : messages) {
            if (inMessage.isMimeType("multipart/*")) {
                log.debug(inMessage.getContentType());
                Multipart mp = (Multipart) inMessage.getContent();
                int count = mp.getCount();
                InternetAddress senderAddress = (InternetAddress) inMessage.getFrom()[0];

                MessageBean message = new MessageBean(inMessage.getMessageNumber(),
                        inMessage.getSubject(),
                        senderAddress.getAddress(),
                        null,
                        null,
                        f.format(inMessage.getSentDate()),
                        null,
                        false,
                        null);

                List<String> attachments = new ArrayList<>();
                boolean failed = false;

                for (int i = 0; i < count; i++) {
                    Part part = mp.getBodyPart(i);

                    // Only parts with a file name and ATTACHMENT disposition are handled; body
                    // text and inline parts are ignored.
                    if (part.getFileName() != null
                            && part.getDisposition() != null
                            && part.getDisposition().equalsIgnoreCase(Part.ATTACHMENT)) {
                        try {
                            String fName = MimeUtility.decodeText(part.getFileName());

                            // isSuitableFile also rejects names already recorded as incoming
                            // packages, so a file seen before is not saved again and does not by
                            // itself flag the letter.
                            if (isSuitableFile(fName, prefix, extension)) {
                                // An IOException here is not caught by the RuntimeException
                                // handler below. It leaves the method and ends the whole download,
                                // so the remaining letters are not processed.
                                String saveDir = Files.createTempDirectory("email").toAbsolutePath().toString();
                                Path path = Path.of(saveDir, fName);
                                // Rejects file names that normalise outside the temporary
                                // directory, for example ../x.zip, before anything is written.
                                if (!isInsideDir(saveDir, path)) {
                                    log.warn("Недопустимое имя файла вложения: {}", fName);
                                    continue;
                                }
                                saveInputStreamToFile(part.getInputStream(), path);
                                attachments.add(path.toString());
                                //Помечаем письмо как удаленное или прочитанное
                                if (delete) {
                                	// Flagging happens for each saved file, right after the write,
                                	// so a later failure in the same letter has to undo it below.
                                	inMessage.setFlag(Flags.Flag.DELETED, true);
                                } else {
                                	inMessage.setFlag(Flags.Flag.SEEN, true);
                                }
                            }
                        } catch (RuntimeException e) {
                            // The failure is only recorded here. Cleanup for the whole letter
                            // happens after all of its parts have been tried.
                            failed = true;
                        	log.error("Ошибка при обработке файла " + MimeUtility.decodeText(part.getFileName()) 
                        	+ "из почтового сообщения: " + writeMessageInfo(inMessage));
                        	log.error(e.getMessage(), e);
                        }
                    }
                }
                // Messages whose attachments were all filtered out are not returned. They keep
                // whatever flags they had, except that a message is flagged as soon as one
                // attachment is saved.
                // A letter with a failed attachment is left unflagged and taken whole on the next run.
                if (failed) {
                    inMessage.setFlag(delete ? Flags.Flag.DELETED : Flags.Flag.SEEN, false);
                    attachments.forEach(a -> FileUtils.deleteQuietly(Path.of(a).getParent().toFile()));
                } else if (!attachments.isEmpty()) {
                    message.setAttachments(attachments);
                    listMessages.add(message);
                }
            }
        }
        return listMessages;
    }
    
    /**
     * Formats the number, subject, sent date and received date of a letter for error logs.
     */
    private String writeMessageInfo(Message message) throws MessagingException {
    	return "НомерСообщения: " + message.getMessageNumber() + ", Тема: " + message.getSubject()
    	+ ", ДатаОтправки: " + message.getSentDate() 
    	+ ", ДатаПолучения: " + message.getReceivedDate();
    }
    /**
     * Проверка наличия в xml файле тега ТК или ТКвит
     *
     * @param filePath путь к xml файлу
     * @return true, если в файле найден тег ТК или ТКвит
     */
    public static boolean xmlTagValidationTkOrTkvit(String filePath) {

        // Streams the XML with StAX and reports whether any element's local name is ТК or ТКвит;
        // namespaces are ignored because only the local part is compared. The reader runs to the
        // end even after a match. Any exception, such as malformed markup, returns the result so
        // far: a file with ТК followed by broken XML gives true, and a broken file with no match
        // gives false.
        boolean tagFound = false;
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // An empty list of allowed protocols for external DTDs and schemas makes the parser refuse
        // to fetch them.
        xmlInputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD",""); //условие XXE safety
        xmlInputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema",""); //условие XXE safety

        XMLEventReader reader = null;
        try {
            try (InputStream inputStream = new FileInputStream(filePath)) {
                reader = xmlInputFactory.createXMLEventReader(inputStream);

                while (reader.hasNext()) {
                    XMLEvent xmlEvent = reader.nextEvent();

                    if (xmlEvent.isStartElement()) {
                        StartElement startElement = xmlEvent.asStartElement();

                        if (startElement.getName().getLocalPart().equals("ТК") ||
                                startElement.getName().getLocalPart().equals("ТКвит")) {
                            tagFound = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        	return tagFound;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (XMLStreamException e) {
                log.error("Ошибка при закрытии");
            }
        }

        return tagFound;
    }

    /**
     * Saves an OKO attachment into saveDir only if its name stays inside that directory and has an
     * xml extension in any case. After writing, the file is kept only if it contains a ТК or ТКвит
     * element, and is deleted otherwise. Files of other types are skipped without reading the
     * stream. A file with the same name in saveDir is overwritten.
     */
    private static Path filterAndSaveOkoFiles(String filename, InputStream inputStream, String saveDir) {
        Path path = Path.of(saveDir, filename);
        if (!isInsideDir(saveDir, path)) {
            log.warn("Недопустимое имя файла вложения: {}", filename);
            return null;
        }
        if (filterFile(filename, null, "xml")) {
            saveInputStreamToFile(inputStream, path);
            if (xmlTagValidationTkOrTkvit(path.toString())) {
                return path;
            } else {
                try {
                    Files.delete(path);
                } catch (IOException e) {
                	log.error(path.toString() + " - не найден", e);
                    return null;
                }
                log.info("Неподходящий файл " + filename + ". Не найден тэг ТК или Тквит");
                return null;
            }
        }
        return null;
    }

    /**
     * Returns true only when the name passes filterFile and no incoming package with that file
     * name exists in the database; each outcome is logged.
     */
    private boolean isSuitableFile(String filename, String prefix, String extension) {
        //Фильтрация
        if (filterFile(filename, prefix, extension)) {
            if (tpkgInWithFileNameIsNotExistsOnDb(filename)) {
            	log.info("file filter matched: " + filename);
                return true;
            } else {
            	log.warn("file filter: Транспортный архив {} ранее был загружен!", filename);
            }                                
        } else {
        	log.debug("file filter: NOT matched");
        }
        
        return false;
    }

    private Path filterAndSaveFiles(String filename, String prefix, String extension, InputStream inputStream) {
        try {
            String saveDir = Files.createTempDirectory("email").toAbsolutePath().toString();
            log.debug("filterAndSaveFiles: " + saveDir);
            return filterAndSaveFiles(filename, prefix, extension, inputStream, saveDir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Generic attachment save into saveDir. It runs the path check, the prefix/extension filter,
     * and a database check that no incoming package already has this file name. Only when all pass
     * is the stream written and the path returned; otherwise the result is null.
     */
    private Path filterAndSaveFiles(String filename, String prefix, String extension, InputStream inputStream, String saveDir) {
        Path path = Path.of(saveDir, filename);
        if (!isInsideDir(saveDir, path)) {
            log.warn("Недопустимое имя файла вложения: {}", filename);
            return null;
        }

        //Фильтрация
        if (filterFile(filename, prefix, extension)) {
            if (tpkgInWithFileNameIsNotExistsOnDb(filename)) {            
	            saveInputStreamToFile(inputStream, path);
	            log.info("file filter matched: " + filename);
	            return path;
	            
            } else {
            	log.warn("file filter: Транспортный архив {} ранее был загружен!", filename);
            	return null;
            }
        } else {
        	log.debug("file filter: NOT matched");
        	return null;
        }
    }
    
    /**
     * Checked by file name alone, so any earlier package with the same name blocks this one
     * regardless of content.
     */
    private boolean tpkgInWithFileNameIsNotExistsOnDb(String fileName) {
    	return (!tpkgInRepo.existsByFileName(fileName));
    }

    private static Path saveXmlFiles(String filename, InputStream input, String saveDir) {
        Path path = Path.of(saveDir, filename);
        if (!isInsideDir(saveDir, path)) {
            log.warn("Недопустимое имя файла вложения: {}", filename);
            return null;
        }
        if (!FilenameUtils.getExtension(path.toString()).equalsIgnoreCase("xml")) {
            return null;
        }
        saveInputStreamToFile(input, path);
        if (xmlTagValidationTkOrTkvit(path.toString())) {
            return path;
        } else {
            try {
                Files.delete(path);
            } catch (IOException e) {
                log.error(path.toString() + " - не найден", e);
                return null;
            }
            log.info("Неподходящий файл " + filename + ". Не найден тэг ТК или Тквит");
            return null;
        }
    }

    /**
     * Normalised absolute paths are compared by path elements. With base /tmp/e1, a.zip resolves
     * inside and passes; ../a.zip resolves to /tmp/a.zip and fails; and . resolves to the base
     * itself and fails, so the directory is not used as the target file.
     */
    private static boolean isInsideDir(String saveDir, Path path) {
        Path base = Path.of(saveDir).toAbsolutePath().normalize();
        Path target = path.toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * A null prefix or extension disables that filter, and both compare ignoring case. With prefix
     * kv and extension zip, KV_01.ZIP matches while kv_01.xml and ab_kv.zip do not. An empty
     * prefix matches every name.
     */
    private static boolean filterFile(String filename, String prefix, String extension) {
        return (extension == null || FilenameUtils.getExtension(filename).equalsIgnoreCase(extension))
                && (prefix == null || FilenameUtils.getBaseName(filename).toUpperCase().startsWith(prefix.toUpperCase()));
    }

    /**
     * The file is created or overwritten. An IOException is logged and rethrown as
     * UncheckedIOException, so callers do not go on to use the path.
     */
    private static void saveInputStreamToFile(InputStream inputStream, Path path) {
        try (FileOutputStream out = new FileOutputStream(path.toFile())) {
            int n;
            // Copies one byte per read call until the end of the stream.
            while ((n = inputStream.read()) != -1) {
                out.write(n);
            }
            // The input stream is closed here only on success; the output file is closed by
            // try-with-resources in both cases.
            inputStream.close();
        } catch (IOException e) {
        	log.error("Ошибка при сохранении файла.", e);
        	throw new UncheckedIOException(e);
        }
    }

    /**
     * Lists every INBOX letter of the plugin's mailbox read-only, so no flags change, with sender,
     * subject, To and Cc lists, sent date and text. msgId here is the array index starting at 0,
     * not the server message number used by the receive methods, so these ids do not match what
     * deleteMessages expects.
     */
    public List<MessageBean> downloadEmails(String pluginId) throws CantReceiveEmailException {
        List<MessageBean> messageBeans = new ArrayList<>();

        MailboxDto mailboxDto = (MailboxDto) paramsService.getEmailParams(pluginId).getData();
        if (mailboxDto == null) {
            throw new CantReceiveEmailException("Не найдены параметры СЭП для расширения " + pluginId);
        }

        Session session;
        try {
            session = getReceivingSession(mailboxDto);
        } catch (Exception e) {
            throw new CantReceiveEmailException(SESSION_CREATE_ERROR, e);
        }

        // getStore() without arguments uses the mail.store.protocol set by getReceivingSession.
        try (Store store = session.getStore()) { // Получаем объект хранилища
            store.connect(); // Подключаемся к хранилищу

            Folder folderInbox = store.getFolder(INBOX); // Получаем папку Входящие
            folderInbox.open(Folder.READ_ONLY); // Открываем только для чтения

            Message[] messages = folderInbox.getMessages(); // Получаем все сообщения

            for (int i = 0; i < messages.length; i++) { // Получаем данные сообщения
                Message msg = messages[i];

                Address[] fromAddress = msg.getFrom();
                String from = fromAddress[0].toString();
                String subject = msg.getSubject();
                String toList = EmailUtils.parseAddresses(msg.getRecipients(Message.RecipientType.TO));
                String ccList = EmailUtils.parseAddresses(msg.getRecipients(Message.RecipientType.CC));
                // Uses Date.toString, not the dd.MM.yyyy HH:mm:ss pattern of the other receive
                // paths.
                String sentDate = msg.getSentDate().toString();

                String messageContent = getMessageContent(msg);

                MessageBean messageBean = MessageBean.builder()
                        .msgId(i)
                        .from(from)
                        .subject(subject)
                        .to(toList)
                        .copy(ccList)
                        .dateSent(sentDate)
                        .content(messageContent)
                        .build();

                messageBeans.add(messageBean);
            }
            /*
             * INBOX.close(false) - изменения в ящике не сохраняются, сообщения не удаляются.
             */
            folderInbox.close(false);
            store.close();

            return messageBeans;
        } catch (MessagingException e) {
            throw new CantReceiveEmailException("Ошибка при получении входящих писем.", e);
        }

    }

    /**
     * Returns the text only when the letter's top-level type contains text/plain or text/html.
     * Multipart letters and read errors give an empty string, and the errors are logged.
     */
    private String getMessageContent(Message msg) {
        String messageContent = "";

        try {
            // Смотрим какой тип содержимого в сообщении
            String contentType = msg.getContentType();
            // Если сообщение содержит простой текст или html ...
            if (contentType.contains(TEXT_PLAIN)
                    || contentType.contains(TEXT_HTML)) {
                Object content = msg.getContent();
                if (content != null) {
                    messageContent = content.toString();
                }
            }
        } catch (IOException ex) {
        	log.error("Ошибка при получении тела сообщения", ex);
        } catch (MessagingException ex) {
        	log.error("Ошибка при получении типа сообщения", ex);
        }
        return messageContent;
    }
}
