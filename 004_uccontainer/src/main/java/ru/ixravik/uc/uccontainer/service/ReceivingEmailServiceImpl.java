/*
 * Downloads letters from an IMAP or POP3 mailbox, saves the attachments that match a prefix and
 * extension filter to temporary directories, and passes each saved file to the incoming transport
 * archive processor, collecting the package ids it returns. receiveFromSEP sends FOIV tasks to
 * receiveOneRouteSEPUsingSystemSettings, which calls the synchronized
 * receiveFilesFromSystemMailbox. That method validates the system mailbox settings, opens a
 * session and INBOX, searches with an AndTerm, and walks each letter's MIME tree recursively to
 * save suitable files. A letter is flagged SEEN or DELETED as each file is saved, and the flag is
 * cleared again if any of its attachments fails, so the next pass picks it up. Errors go to the
 * monitoring log at most once a minute, using the shared emailErrorDateTime timestamp.
 */
package ru.ixravik.uc.uccontainer.service;

import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SentDateTerm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.exception.CantReceiveEmailException;
import ru.ixravik.uc.uccontainer.exception.MailboxCredentialsException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.model.MailProtocol;
import ru.ixravik.uc.uccontainer.model.MessageBean;
import ru.ixravik.uc.uccontainer.model.MyAuthenticator;
import ru.ixravik.uc.uccontainer.model.db.tpackage.ReceiveMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.service.foiv.IncomeFoivTAService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.telnet.TelnetSvkClientService;
import ru.ixravik.uc.uccontainer.utils.EmailUtils;

@Service
public class ReceivingEmailServiceImpl implements ReceivingEmailService {

    private static final Logger log = LoggerFactory.getLogger(ReceivingEmailServiceImpl.class);

    private final static String INBOX = "INBOX";

    /**
     * Message returned in a failed Result by deleteMessages when a receiving session cannot be
     * built.
     */
    private final static String SESSION_CREATE_ERROR = "Ошибка при попытке открытия сессии с почтовым сервером.";

    /**
     * Messages passed to the validators in validateMailSettings and carried out in
     * MailboxCredentialsException.
     */
    private final static String LOGIN_IS_EMPTY = "Не задан параметр \"Имя пользователя\"";
    private final static String PASSWORD_IS_EMPTY = "Не задан параметр \"пароль\"";
    private final static String RECEIVING_SERV_PORT_IS_EMPTY = "Не задан порт сервера входящей почты";

    private final LoggerAPIService loggerAPIService;
    private final TpkgInRepo tpkgInRepo;
    private final IncomeFoivTAService incomeFoivTAService;
    private final AppSettingsService appSettingsService;
    private final TelnetSvkClientService telnetSvkClientService;

    /**
     * Time of the last monitoring notification, read and updated only by
     * countAndWriteNotificationAboutEmailError. It is set to the construction time, so the first
     * notification can be written only once a full minute has passed after the bean was created.
     */
    private volatile LocalDateTime emailErrorDateTime = LocalDateTime.now();

    @Autowired
    public ReceivingEmailServiceImpl(LoggerAPIService loggerAPIService,
                                     TpkgInRepo tpkgInRepo,
                                     IncomeFoivTAService incomeFoivTAService,
                                     AppSettingsService appSettingsService,
                                     TelnetSvkClientService telnetSvkClientService) {
        this.loggerAPIService = loggerAPIService;
        this.tpkgInRepo = tpkgInRepo;
        this.incomeFoivTAService = incomeFoivTAService;
        this.appSettingsService = appSettingsService;
        this.telnetSvkClientService = telnetSvkClientService;
    }

    /**
     * Returns code 0 on a successful connect and code 1 otherwise, with the mailbox login in the
     * message. The server is not contacted when validation fails.
     */
    @Override
    public Result checkEmailConnectionForReceive(SystemMailSettings mailSettingsDto) {
        // проверка на заполненность всех нужных полей
        try {
            // Login, password, port and protocol are checked before any network work, so a
            // misconfigured form gets a precise message instead of a connection error.
            validateMailSettings(mailSettingsDto);
        } catch (MailboxCredentialsException e) {
            String errmsg = "Почтовый ящик "
                    + mailSettingsDto.getLogin() + ". " + e.getMessage();
            return new Result(1, errmsg);
        }

        try {
            // The enum is looked up by the upper-cased name, while getStore receives the
            // lower-cased form as the provider name, for example "imap".
            MailProtocol protocol = MailProtocol.valueOf(mailSettingsDto.getProtocol().toUpperCase());
            Session session = getReceivingSession(mailSettingsDto);

            // Only the store connect is tested; no folder is opened. Try-with-resources closes the
            // store even when connect throws.
            try (Store store = session.getStore(protocol.toString().toLowerCase())) {
                store.connect();
            }
            return new Result(0, "Успешное соединение");
        } catch (MessagingException e) {
            String errmsg = "Почтовый ящик "
                    + mailSettingsDto.getLogin()
                    + ". Ошибка соединения с почтовым сервером на прием ("
                    + mailSettingsDto.getProtocol() + "). "
                    + e.getMessage();
            log.error(errmsg, e);
            return new Result(1, errmsg);
        }
    }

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
     * Загружает письма из указанной почты, возвращает список из id успешно импортированных пакетов,
     * если ошибка, то сообщение об ошибке
     *
     * @throws PluginSkziRequestException
     */
    @Override
    public Result receiveFromSEP(Integer taskId,
                                 Integer typeId,
                                 String route,
                                 String prefix,
                                 String extension,
                                 LocalDateTime dateCreateFrom,
                                 LocalDateTime dateCreateTo,
                                 String keyName) throws PluginSkziRequestException {

        // Only the FOIV task is routed to mailbox receiving; every other task id gets a code 1
        // Result naming the unknown task.
        if (taskId.equals(TpkgTaskEnum.FOIV.getId())) {
            return receiveOneRouteSEPUsingSystemSettings(
                    taskId,
                    typeId,
                    route,
                    prefix,
                    extension,
                    dateCreateFrom,
                    dateCreateTo,
                    keyName);
        }

        return new Result(1, "Неизвестная задача: " + taskId);
    }

    /**
     * Загружает письма на основании настроек ящика
     *
     * @param taskId         Код вида задачи
     * @param typeId         Код типа в рамках задачи
     * @param fromAddress    маршрут, с которого загружаем
     * @param prefix         начало имени файла
     * @param extension      расширение файла
     * @param dateCreateFrom ограничение по дате от
     * @param dateCreateTo   ограничение по дате до
     * @param keyName        описание транспортной карты в соответствии с ключом УЦ
     */
    public Result receiveOneRouteSEPUsingSystemSettings(Integer taskId,
                                                        Integer typeId,
                                                        String fromAddress,
                                                        String prefix,
                                                        String extension,
                                                        LocalDateTime dateCreateFrom,
                                                        LocalDateTime dateCreateTo,
                                                        String keyName) throws PluginSkziRequestException {

        log.info("Начало приема пакетов из СЭП с адресом отправителя {}", fromAddress);
        // Declared outside the try so that the error Result still carries the ids collected before
        // a CantReceiveEmailException.
        List<Integer> downloadedIds = new ArrayList<>();
        try {
            List<MessageBean> messages = receiveFilesFromSystemMailbox(
                    fromAddress,
                    prefix,
                    extension,
                    dateCreateFrom,
                    dateCreateTo);

            for (MessageBean message : messages) {
                List<String> attachments = message.getAttachments();
                for (String attachment : attachments) {
                    // dateSent was formatted by processMessage with this same pattern, so parsing
                    // it back restores the sent time to the second in the JVM default zone. It is
                    // parsed once per attachment, and every attachment of one letter gets the same
                    // value.
                    LocalDateTime letterDateTimeCreate = LocalDateTime.parse(message.getDateSent(),
                            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
                    // Each saved file path is handed over with receive method SP together with the
                    // letter's subject and sent time. A null id means the package was not
                    // registered, and it is left out of the result.
                    Integer tpkgId = incomeFoivTAService.processIncomeTA(taskId,
                            typeId,
                            fromAddress,
                            Path.of(attachment),
                            ReceiveMethodEnum.SP,
                            letterDateTimeCreate,
                            message.getSubject(),
                            keyName
                    );
                    if (tpkgId != null) {
                        downloadedIds.add(tpkgId);
                    }
                }
            }
            log.info("Конец приема пакетов из СЭП с адресом отправителя {}. Загружено пакетов {}.",
                    fromAddress, downloadedIds.size());
            // Code 0 is returned even when no package was loaded; the ids list may then be empty.
            return new Result(0, "Прием из СЭП", downloadedIds);
        } catch (CantReceiveEmailException e) {
            String errorMsg = "Ошибка при приеме пакетов из СЭП. " + e.getMessage();
            log.error(errorMsg, e);
            // Mailbox failures repeat on every scheduled pass, so the monitoring entry goes
            // through the one-per-minute limiter.
            countAndWriteNotificationAboutEmailError(errorMsg);
            return new Result(1, errorMsg, downloadedIds);
        }
    }

    /**
     * Контролирует время между появлением сообщений об ошибке почтовой службы.
     * Уведомления не выводятся чаще раза в минуту
     *
     * @param errorMsg сообщение об ошибке
     */
    public void countAndWriteNotificationAboutEmailError(String errorMsg) {
        LocalDateTime now = LocalDateTime.now();
        // ChronoUnit.MINUTES.between counts whole minutes only. A gap of 59 seconds gives 0 and
        // nothing is written; a gap of 61 seconds gives 1 and a notification is written.
        long minutes = ChronoUnit.MINUTES.between(emailErrorDateTime, now);
        if (minutes >= 1) {
            writeNotificationAboutEmailError(errorMsg);
            // The timestamp moves only when a notification is actually written, so suppressed
            // errors do not push the next allowed notification further back.
            emailErrorDateTime = LocalDateTime.now();
        }
    }

    /**
     * Пишет в мониторинг информацию о том, что произошла ошибка почтовой службы
     *
     * @param errorMsg сообщение об ошибке
     */
    public void writeNotificationAboutEmailError(String errorMsg) {
        // Opens a receive-from-SEP action and closes it at once in the error state, with errorMsg
        // as its text. The result is one error record in monitoring.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_RECEIV_TPKG_IN_SEP.id(),
                ShellAction.getExtName(), ShellAction.getVersion());
        loggerAPIService.endAction(operId, errorMsg, ActionStates.ACTION_ERROR.Id(), true);
        log.debug("Написали уведомление: " + errorMsg);
    }

    /**
     * Debug dump of the processed letters; null beans and null attachment lists are skipped.
     */
    private void printEmailMessagesInfo(List<MessageBean> messages) {
        for (MessageBean m : messages) {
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
    }

    /**
     * Получает все новые письма с вложениями с указанным префиксом из ящика с настройками системы. При необходимости
     * удаляет из ящика квитанции, после прочтения письма помечаются как прочитанные
     *
     * @param fromAddressFilter фильтр по адресу
     * @param prefix            фильтр по значению в начале имени файла
     * @param extension         фильтр по расширению файла, передавать без точки
     * @param dateCreateFrom    дата, позже которой был создана задача
     * @param dateCreateTo      дата, ранее которой был создана задача
     * @return список {@link MessageBean}
     **/
    @Override
    synchronized public List<MessageBean> receiveFilesFromSystemMailbox(
            String fromAddressFilter,
            String prefix,
            String extension,
            LocalDateTime dateCreateFrom,
            LocalDateTime dateCreateTo
    ) throws CantReceiveEmailException {

        log.info("Начало обработки входящих писем из СЭП (системные настройки).");

        // Settings are read fresh on every call. Because the method is synchronized, only one
        // mailbox pass runs at a time on this bean, so two passes never download and flag the same
        // letters together.
        SystemMailSettings systemMailSettings = appSettingsService.getSystemEmailSettings();

        try {
            // Credential problems are turned into CantReceiveEmailException, which callers such as
            // receiveOneRouteSEPUsingSystemSettings handle.
            validateMailSettings(systemMailSettings);
        } catch (MailboxCredentialsException e) {
            throw new CantReceiveEmailException(e.getMessage());
        }

        MailProtocol receivingProtocol;
        try {
            // A protocol name that does not match the enum is reported as a receiving error
            // instead of escaping as IllegalArgumentException.
            receivingProtocol = MailProtocol.valueOf(systemMailSettings.getProtocol().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new CantReceiveEmailException("Задан неверный протокол. " + e.getMessage());
        }

        Session session = getReceivingSession(systemMailSettings);

        log.debug("session created");

        List<MessageBean> searchResultMsg = null;

        // The store and INBOX are both try-with-resources. Folder.close() is equivalent to
        // close(true), so letters flagged DELETED are removed when the folder closes, which is how
        // deletion takes effect for POP3.
        try (Store store = session.getStore(receivingProtocol.toString().toLowerCase())) {
            log.debug("store got");
            store.connect();
            log.debug("store connected");
            try (Folder inbox = store.getFolder(INBOX)) {
                log.debug("inbox folder got");
                // READ_WRITE is required so that the SEEN and DELETED flags set while downloading
                // are stored on the server.
                inbox.open(Folder.READ_WRITE);
                log.info("В ПЯ {} в папке \"Входящие\" всего писем {}.",
                        systemMailSettings.getLogin(),
                        inbox.getMessageCount());
                // The search runs on the server. The SEEN condition is added only when useSeenFlag
                // is set; otherwise already read letters are matched again and are stopped only by
                // the repository file name check.
                Message[] messages = inbox.search(createSearchTerms(
                        dateCreateFrom,
                        dateCreateTo,
                        fromAddressFilter,
                        systemMailSettings.isUseSeenFlag()));
                //почтовые сообщения, полученные в результате первичной выборки по условиям не seen & уточненным дате и адресу
                log.info("Кол-во писем после первичного отбора: {}", messages.length);

                // The delete-kvit setting decides whether saved letters are flagged DELETED
                // instead of SEEN.
                List<MessageBean> readMessages = filterAndDownloadAttachedFilesFromMessages(
                        messages,
                        prefix,
                        extension,
                        systemMailSettings.isDeleteKvitEmails());

                log.info("Кол-во обработанных писем: {}", readMessages.size());

                if (log.isDebugEnabled()) {
                    printEmailMessagesInfo(readMessages);
                }
                // An explicit expunge is done only for IMAP, because the Jakarta Mail POP3 folder
                // does not support expunge; POP3 deletions are applied by the folder close.
                if (receivingProtocol.toString().equalsIgnoreCase("imap")) {
                    inbox.expunge();
                }

                log.info("Конец обработки входящих писем из СЭП (системные настройки).");

                // Assigned only after all processing succeeded. A failure while closing the folder
                // or store still reaches the catch blocks and throws instead of returning.
                searchResultMsg = readMessages;
            }
        } catch (MessagingException e) {
            String errmsg = "Почтовый ящик "
                    + systemMailSettings.getLogin()
                    + ". Ошибка соединения с почтовым сервером на прием ("
                    + systemMailSettings.getProtocol() + "). "
                    + e.getMessage();
            log.error(errmsg, e);
            // When the server says it requires authentication, a telnet authentication check is
            // started before the error is thrown. The current pass still fails; only a later pass
            // can benefit.
            if (e.getMessage().contains("Must authenticate")) {
                telnetSvkClientService.autoCheckAndAuthenticateTelnet();
            }
            throw new CantReceiveEmailException(errmsg, e);
        } catch (Exception e) {
            log.error("Ошибка при обработке входящих писем из СЭП (системные настройки). " + e.getMessage(), e);
            throw new CantReceiveEmailException("Ошибка при обработке входящих писем из СЭП (системные настройки). " + e.getMessage(), e);
        }
        return searchResultMsg;
    }


    @Override
    public Result deleteMessages(int[] messageIds, SystemMailSettings mailSettingsDto) {
        Session session;
        try {
            // Session building can fail on an unknown protocol name, so any exception here becomes
            // a code 1 Result.
            session = getReceivingSession(mailSettingsDto);
        } catch (Exception e) {
            log.error(SESSION_CREATE_ERROR, e);
            return new Result(1, SESSION_CREATE_ERROR);
        }

        // The store type comes from mail.store.protocol, which getReceivingSession puts into the
        // session properties.
        try (Store store = session.getStore()) {
            store.connect();
            Folder inbox = store.getFolder(INBOX);
            inbox.open(Folder.READ_WRITE);
            try {
                // messageIds are INBOX message sequence numbers, the same numbers kept in
                // MessageBean by processMessage.
                inbox.setFlags(messageIds, new Flags(Flags.Flag.DELETED), true);
            } catch (Exception ex) {
                // When flagging fails, the folder is closed without expunge so no letter is
                // removed, and the exception goes on to the outer catch.
                inbox.close(false);
                throw ex;
            }
            // close(true) expunges, which is the step that actually removes the letters marked
            // DELETED above.
            inbox.close(true);
            store.close();
        } catch (Exception e) {
            String errorMsg = "Ошибка при удалении сообщений" + e.getMessage();
            log.error(errorMsg, e);
            return new Result(1, errorMsg);
        }
        return new Result(0, "Сообщения успешно удалены");
    }

    /**
     * Обрабатывает письма, проверяет корректность имени файла,
     * загружает файлы и возвращает список {@link MessageBean}
     *
     * @param messages   массив писем, у которых будет загрузка вложений
     * @param prefix     проверка начала имени файла
     * @param extension  расширение файла
     * @return список писем, содержащих вложения в формате {@link MessageBean}
     **/
    public List<MessageBean> filterAndDownloadAttachedFilesFromMessages_old(Message[] messages, String prefix, String extension, boolean delete)
            throws MessagingException, IOException {
        // Flat form of filterAndDownloadAttachedFilesFromMessages: it looks only at the top-level
        // parts and hands every part to downloadFileFromBodyPart without the application or
        // attachment check.
        List<MessageBean> listMessages = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        for (Message inMessage : messages) {
            if (inMessage.isMimeType("multipart/*")) {
                log.debug(inMessage.getContentType());
                Multipart mp = (Multipart) inMessage.getContent();
                // Only the first From address is used as the sender.
                InternetAddress senderAddress = (InternetAddress) inMessage.getFrom()[0];
                MessageBean message = new MessageBean(
                        inMessage.getMessageNumber(),
                        inMessage.getSubject(),
                        senderAddress.getAddress(),
                        null, null,
                        f.format(inMessage.getSentDate()),
                        null, false, null);

                List<String> attachments = new ArrayList<>();

                for (int i = 0; i < mp.getCount(); i++) {
                    // Any part with a file name is a candidate here, including nested multipart
                    // containers, which are not descended into.
                    downloadFileFromBodyPart(prefix, extension, delete, inMessage, attachments, mp.getBodyPart(i));
                }
                // A failed attachment leaves the letter unflagged, so the next run takes it again.
                if (attachments.removeIf(Objects::isNull)) {
                    inMessage.setFlag(delete ? Flags.Flag.DELETED : Flags.Flag.SEEN, false);
                }

                // Letters with no saved attachment are not added to the list.
                if (!attachments.isEmpty()) {
                    message.setAttachments(attachments);
                    listMessages.add(message);
                }
            }
        }

        return listMessages;
    }

    /**
     * Every letter adds its bean to the shared listMessages. An exception from one letter stops
     * the loop and escapes to receiveFilesFromSystemMailbox.
     */
    public List<MessageBean> filterAndDownloadAttachedFilesFromMessages(Message[] messages, String prefix, String extension, boolean delete)
            throws MessagingException, IOException {

        List<MessageBean> listMessages = new ArrayList<>();

        for (Message inMessage : messages) {
            processMessage(prefix, extension, delete, inMessage, listMessages);
        }
        return listMessages;
    }

    private void processMessage(String prefix, String extension, boolean delete, Message message, List<MessageBean> messageBeans) throws MessagingException, IOException {

        // Letters that are not multipart, or whose content is not a MimeMultipart, are skipped
        // without any flag change.
        if (message.isMimeType("multipart/*") && message.getContent() instanceof MimeMultipart) {
            // The sent time is formatted in the JVM default zone into the pattern that
            // receiveOneRouteSEPUsingSystemSettings parses back.
            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

            MimeMultipart mp = (MimeMultipart) message.getContent();
            InternetAddress senderAddress = (InternetAddress) message.getFrom()[0];

            // The bean keeps the message number, subject, sender address and formatted sent date;
            // the remaining arguments are null or false and are filled later.
            MessageBean messageBean = new MessageBean(message.getMessageNumber(), message.getSubject(),
                    senderAddress.getAddress(), null, null,
                    f.format(message.getSentDate()), null, false, null);

            List<String> attachments = new ArrayList<>();

            // The walk starts at depth 1; the depth is used only in debug logging.
            processMimeMultipart(prefix, extension, delete, message, attachments, mp, 1);
            // A failed attachment leaves the letter unflagged, so the next run takes it again. IMAP
            // marks a letter SEEN when any part is read, so the flag is cleared after all parts.
            if (attachments.removeIf(Objects::isNull)) {
                message.setFlag(delete ? Flags.Flag.DELETED : Flags.Flag.SEEN, false);
            }

            // A letter appears in the result only if at least one file was saved. Letters with no
            // suitable file get no flag and no bean.
            if (!attachments.isEmpty()) {
                messageBean.setAttachments(attachments);
                messageBeans.add(messageBean);
            }
        }

    }

    private void processMimeMultipart(String prefix, String extension, boolean delete, Message message, List<String> attachments, MimeMultipart mp, Integer level) throws MessagingException, IOException {
        // Depth-first walk over the parts. A nested MimeMultipart is processed in place before the
        // next sibling, so the attachment order follows the order of the parts in the letter.
        for (int i = 0; i < mp.getCount(); i++) {
            BodyPart part = mp.getBodyPart(i);
            log.debug("part level: {}, number: {}, contentType: {}", level, i, part.getContentType());
            // Container parts are never downloaded. Only their content is walked, and only when it
            // really is a MimeMultipart.
            if (part.getContentType().contains("multipart/")) {
                if (part.getContent() instanceof MimeMultipart) {
                    MimeMultipart nestedMultipart = (MimeMultipart) part.getContent();
                    processMimeMultipart(prefix, extension, delete, message, attachments, nestedMultipart, level + 1);
                }
            } else {
                // && binds tighter than ||, so a part qualifies when its content type contains
                // "application" or its disposition contains "attachment". For example, an inline
                // application/zip part qualifies, and so does a text/plain part sent as an
                // attachment.
                if (part.getContentType() != null &&
                        part.getContentType().toLowerCase().contains("application")
                        || part.getDisposition() != null &&
                        part.getDisposition().toLowerCase().contains("attachment")) {
                    downloadFileFromBodyPart(prefix, extension, delete, message, attachments, part);
                }
            }
        }
    }

    private void downloadFileFromBodyPart(String prefix, String extension, boolean delete, Message inMessage, List<String> attachments, BodyPart part) throws MessagingException, UnsupportedEncodingException {
        // The file name may arrive as MIME encoded words; decodeText turns it into readable text
        // before filtering.
        String fName = part.getFileName();
        try {
            if (fName != null) {
                fName = MimeUtility.decodeText(fName);
                log.debug("В письме содержится файл {}", fName);
                if (isSuitableFile(fName, prefix, extension)) {
                    String saveDir;
                    // Each file gets its own new temporary directory, so equal file names from
                    // different letters never overwrite each other. The directory is not removed
                    // here.
                    saveDir = Files.createTempDirectory("email").toAbsolutePath().toString();

                    Path baseDir = Path.of(saveDir);
                    // The name is resolved and normalized under the directory, and anything that
                    // ends up outside it or on the directory itself is refused. For example,
                    // "../a.zip" normalizes to a path beside the directory and is rejected. The
                    // IOException is caught below and counted as a failed attachment.
                    Path path = Path.of(saveDir, fName).normalize();
                    if (!path.startsWith(baseDir) || path.equals(baseDir)) {
                        throw new IOException("Недопустимое имя файла вложения: " + fName);
                    }
                    log.debug(path.toString());
                    InputStream stream = null;
                    try {
                        // The stream is closed quietly in finally even when the copy fails, and
                        // the copy failure still reaches the catch.
                        stream = part.getInputStream();
                        FileUtils.copyInputStreamToFile(stream, path.toFile());
                    } finally {
                        IOUtils.closeQuietly(stream);
                    }
                    // The flag is set per saved file. If a later part of the same letter fails,
                    // processMessage clears it again.
                    attachments.add(path.toString());
                    if (delete) {
                        inMessage.setFlag(Flags.Flag.DELETED, true);
                        log.debug("flag DELETE set");
                    } else {
                        inMessage.setFlag(Flags.Flag.SEEN, true);
                        log.debug("flag SEEN set");
                    }
                }
            } else {
                // A part with no file name is only logged. No null marker is added, so it does not
                // cause the letter to be unflagged.
                String errMsg = "Ошибка при скачивании файла из почтового сообщения. "
                        + "Нет имени файла: " + writeMessageInfo(inMessage);
                log.error(errMsg);
            }
        } catch (Exception e) {
            String errMsg = "Ошибка при скачивании файла " + fName
                    + " из почтового сообщения: " + writeMessageInfo(inMessage);
            log.error(errMsg);
            log.error(e.getMessage(), e);
            long operId = loggerAPIService.beginAction(ShellAction.SHL_RECEIV_TPKG_IN_SEP.id(),
                    ShellAction.getExtName(), ShellAction.getVersion());
            loggerAPIService.endAction(operId, errMsg, ActionStates.ACTION_ERROR.Id(), true);
            attachments.add(null);
        }
    }

    /**
     * Создает поисковые условия для ящика. Флаг SEEN учитывается, только если задан useSeenFlag
     *
     * @param dateCreateFrom дата создания от
     * @param dateCreateTo   дата создания до
     * @param fromAddress    адрес, с которого получено письмо
     * @return объект {@link SearchTerm}, содержащий поисковые условия
     **/
    public SearchTerm createSearchTerms(LocalDateTime dateCreateFrom, LocalDateTime dateCreateTo, String fromAddress, boolean useSeenFlag) {

        // Every condition that is given goes into one AndTerm, so a letter must meet all of them.
        // A null date or address adds no condition.
        List<SearchTerm> searchTermsList = new ArrayList<>();

        SearchTerm unseenFlagTerm = null;

        if (useSeenFlag) {
            Flags seen = new Flags(Flags.Flag.SEEN);
            searchTermsList.add(new FlagTerm(seen, false));
        }

        SearchTerm dateFromST = null;
        if (dateCreateFrom != null){
            // The LocalDateTime bounds are read in the JVM default zone before being compared with
            // the letter's sent date. GE and LE make both bounds inclusive.
            ZonedDateTime zdtFrom = dateCreateFrom.atZone(ZoneId.systemDefault());
            Date dateCreateFromDate = Date.from(zdtFrom.toInstant());
            searchTermsList.add(new SentDateTerm(ComparisonTerm.GE, dateCreateFromDate));
        }

        SearchTerm dateToST = null;
        if (dateCreateTo != null){
            ZonedDateTime zdt = dateCreateTo.atZone(ZoneId.systemDefault());
            Date dateCreateToDate = Date.from(zdt.toInstant());
            searchTermsList.add(new SentDateTerm(ComparisonTerm.LE, dateCreateToDate));
        }

        SearchTerm fromAddressST = null;
        if (fromAddress != null){
            // FromStringTerm matches when the From address text contains the given string.
            searchTermsList.add(new FromStringTerm(fromAddress));
        }

        SearchTerm[] searchTermsArray = searchTermsList.toArray(new SearchTerm[0]);

        return new AndTerm(searchTermsArray);
    }

    private boolean isSuitableFile(String filename, String prefix, String extension) {
        // A name is accepted only when it passes the prefix and extension filter and no package
        // with that file name is already stored. This keeps an archive that was already loaded
        // from being downloaded again, for example when a letter stays unread.
        if (filterFile(filename, prefix, extension)) {
            if (tpkgInWithFileNameIsNotExistsOnDb(filename)) {
                log.info("file filter matched: " + filename);
                return true;
            } else {
                log.warn("file filter: Транспортный архив {} ранее был загружен!", filename);
                return false;
            }
        } else {
            log.debug("file filter: NOT matched");
            return false;
        }
    }

    private boolean tpkgInWithFileNameIsNotExistsOnDb(String fileName) {
        return !tpkgInRepo.existsByFileName2(fileName);
    }

    /**
     * Проверка имени файла. Если extension == null, не задано, то проверка не осуществляется.
     * Аналогично с prefix.
     *
     * @param filename  имя файла для проверки
     * @param extension расширение без точки. Если extension == null, то проверка не осуществляется
     * @param prefix    значение в начале имени файла. Если prefix == null, то проверка не осуществляется
     */
    private static boolean filterFile(String filename, String prefix, String extension) {
        // Example: for "ABC_1.tar.gz" with prefix "abc" and extension "GZ", the extension "gz"
        // matches ignoring case and the base name "ABC_1.tar" starts with "ABC" when upper-cased,
        // so the file is accepted. A null prefix or extension skips that half of the check.
        return ((extension == null || FilenameUtils.getExtension(filename).equalsIgnoreCase(extension))) &&
                ((prefix == null || FilenameUtils.getBaseName(filename).toUpperCase().startsWith(prefix.toUpperCase())));
    }

    /**
     * Builds a short letter description for error texts; it throws when the letter's headers
     * cannot be read.
     */
    private String writeMessageInfo(Message message) throws MessagingException {
        return new StringBuilder()
                .append("НомерСообщения: ").append(message.getMessageNumber()).append(", ")
                .append("Тема: ").append(message.getSubject()).append(", ")
                .append("ДатаОтправки: ").append(message.getSentDate()).append(", ")
                .append("ДатаПолучения: ").append(message.getReceivedDate()).toString();
    }

    /**
     * Возвращает сессию для приема сообщений
     */
    public Session getReceivingSession(SystemMailSettings mailSettingsDto) {
        // The protocol's enum string is used both as mail.store.protocol and inside every
        // per-protocol property key, so the keys and the store type always name the same protocol.
        MailProtocol protocol = MailProtocol.valueOf(mailSettingsDto.getProtocol().toUpperCase());

        Properties props = new Properties();
        String host = mailSettingsDto.getHost();
        String port = mailSettingsDto.getPort();

        props.put("mail.store.protocol", protocol.toString());
        // Read timeout of 600000 ms, which is ten minutes.
        props.put(String.format("mail.%s.timeout", protocol.toString()), 600000);
        props.put("mail.debug", false);
        props.put(String.format("mail.%s.host", protocol.toString()), host);
        props.put(String.format("mail.%s.port", protocol.toString()), port);

        // With SSL, sockets come from SSLSocketFactory on the same port, and fallback is disabled
        // so a failed TLS handshake is not retried over a plain connection.
        if (mailSettingsDto.isSsl()) {
            props.setProperty(String.format("mail.%s.socketFactory.class", protocol.toString()), "javax.net.ssl.SSLSocketFactory");
            props.setProperty(String.format("mail.%s.socketFactory.fallback", protocol.toString()), "false");
            props.setProperty(String.format("mail.%s.socketFactory.port", protocol.toString()), port);
        }

        // The properties hold host, port and socket settings only; login and password go through
        // the authenticator, so they are not in this log line.
        log.info(props.toString());

        // Session.getInstance creates a new session for each call, so changed settings take effect
        // on the next call without a restart.
        Authenticator auth = new MyAuthenticator(mailSettingsDto.getLogin(), mailSettingsDto.getPassword());
        return Session.getInstance(props, auth);
    }

    /**
     * Проверка настроек почтового ящика для приема
     *
     * @param mailSettingsDto настройки почты
     */
    private void validateMailSettings(SystemMailSettings mailSettingsDto) throws MailboxCredentialsException {
        //check mail login
        EmailUtils.stringValidator(mailSettingsDto.getLogin(), LOGIN_IS_EMPTY);
        EmailUtils.stringValidator(mailSettingsDto.getPassword(), PASSWORD_IS_EMPTY);
        // Checks run in the order login, password, port, protocol, and the first failure is
        // thrown. The port must be present and also pass the port format validator.
        if (!StringUtils.hasLength(mailSettingsDto.getPort())) {
            throw new MailboxCredentialsException(RECEIVING_SERV_PORT_IS_EMPTY);
        } else {
            if (!EmailUtils.emailPortValidator(mailSettingsDto.getPort())) {
                throw new MailboxCredentialsException("Не корректное значение порта сервера входящей почты");
            }
        }
        // Only IMAP and POP3 are accepted, compared ignoring case, which matches the enum lookup
        // done later with toUpperCase.
        if (!mailSettingsDto.getProtocol().equalsIgnoreCase(MailProtocol.IMAP.toString()) &&
                !mailSettingsDto.getProtocol().equalsIgnoreCase(MailProtocol.POP3.toString())) {
            throw new MailboxCredentialsException("Не корректно указан протокол приема почтовых сообщений");
        }
    }
}
