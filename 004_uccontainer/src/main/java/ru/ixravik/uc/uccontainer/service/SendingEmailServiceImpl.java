/*
 * Sends email through the SMTP mailbox configured in system settings. It can send stored outgoing
 * packages (TpkgOut) read from the storage directory, or uploaded multipart files saved to a
 * temporary directory. Both paths go through sendUsingSystemSettings, which validates the mailbox
 * settings, builds a Session with getSendingSession, resolves recipients with checkAddresses,
 * assembles a multipart MIME message and sends it. After a package goes out, its record and its
 * file records are updated, report statuses refreshed and notifications issued. Failures reach
 * callers as Result objects with code 1 rather than as exceptions, and two methods only test an
 * SMTP connection.
 */
package ru.ixravik.uc.uccontainer.service;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.Address;
import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.eclipse.angus.mail.smtp.SMTPSendFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CantSendEmailException;
import ru.ixravik.uc.uccontainer.exception.MailboxCredentialsException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.MailProtocol;
import ru.ixravik.uc.uccontainer.model.MyAuthenticator;
import ru.ixravik.uc.uccontainer.model.db.DispatchMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrAPIService;
import ru.ixravik.uc.uccontainer.utils.EmailUtils;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@Service
public class SendingEmailServiceImpl implements SendingEmailService {
    private final static Logger log = LoggerFactory.getLogger(SendingEmailServiceImpl.class);
    private final ProfileDBService profileDBService;
    /**
     * Used both as the subject charset and as the mail.mime.charset session property, so headers
     * and body share one encoding.
     */
    private final static String ENCODING = "UTF-8";
    private final static String SESSION_CREATE_ERROR = "Ошибка при попытке открытия сессии с почтовым сервером.";
    /**
     * Passed as a string to the mail.debug session property, which keeps protocol debug output
     * off.
     */
    private final static String MAIL_DEBUG = "false";
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final LoggerAPIService loggerAPIService;
    private final ReportReestrAPIService reportReestrAPIService;
    private final AppSettingsService appSettingsService;
    private final MassMailNotificationService massMailNotificationService;

    @Autowired
    public SendingEmailServiceImpl(TpkgOutRepo tpkgOutRepo, TpkgOutFileRepo tpkgOutFileRepo, LoggerAPIService loggerAPIService,
                                   ReportReestrAPIService reportReestrAPIService, AppSettingsService appSettingsService,
                                   MassMailNotificationService massMailNotificationService, ProfileDBService profileDBService) {
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutFileRepo = tpkgOutFileRepo;
        this.loggerAPIService = loggerAPIService;
        this.reportReestrAPIService = reportReestrAPIService;
        this.appSettingsService = appSettingsService;
        this.massMailNotificationService = massMailNotificationService;
        this.profileDBService = profileDBService;
    }

    @Override
    public Result sendPackages(String[] recipientsAddresses, String messageSubject, String messageText, Integer[] ids) {
        // Opens a logged action whose id must be closed by endAction; each of the four return
        // paths below calls endAction first, so a new early return needs the same call.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_SEND_TK_SEP.id(), "Отправка ТА по почте.",
                ShellAction.getExtName(), ShellAction.getVersion());

        List<TpkgOut> tpkgOuts = tpkgOutRepo.findByIds(Arrays.asList(ids));
        if (!tpkgOuts.isEmpty()) {
            // Every package's file is checked before any is sent, so one missing file means no
            // email goes out at all.
            List<String> notExistFiles = checkTaFiles(tpkgOuts);
            if (notExistFiles.isEmpty()) {
                // Each package is sent as a separate email. The first failure stops the loop, but
                // packages sent before it stay sent and updated. With three packages where the
                // second fails, the first is marked SENDED and the third is never tried.
                for (TpkgOut tpkgOut : tpkgOuts) {
                    Result sendResult = sendPackage(recipientsAddresses, messageSubject, messageText, tpkgOut);
                    if (sendResult.getResultCode() == 1) {
                        loggerAPIService.endAction(operId, sendResult.getMessage(), ActionStates.ACTION_ERROR.Id());
                        return sendResult;
                    }
                }
                loggerAPIService.endAction(operId, "Отправка ТА по почте успешно выполнена.", ActionStates.EXECUTED.Id());
                return new Result(0, "ТА успешно отправлены по почте.");
            } else {
                // Each missing name is followed by a separator, so two missing files give "Не
                // найдены файлы для отправки: a.zip, b.zip, " with a trailing comma.
                StringBuilder msg = new StringBuilder("Не найдены файлы для отправки: ");
                notExistFiles.forEach(f -> msg.append(f).append(", "));
                loggerAPIService.endAction(operId, msg.toString(), ActionStates.ACTION_ERROR.Id());
                return new Result(1, msg.toString());
            }
        } else {
            loggerAPIService.endAction(operId, "Пустой список ТА.", ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Пустой список ТА.");
        }
    }

    /**
     * Resolves the package file as storageRoot/dir/fileName and mails it as the only attachment.
     * Any exception, from sending or from the later database and notification calls, becomes a
     * code 1 Result. So a failure in tpkgOutRepo.update after delivery is reported as a send error
     * even though the email went out.
     */
    private Result sendPackage(String[] recipientsAddresses, String messageSubject, String messageText,
                               TpkgOut tpkgOut) {
        String fileName = tpkgOut.getFileName();
        String dir = tpkgOut.getDirName();
        if (fileName != null && dir != null) {
            Path filePath = Path.of(appSettingsService.getStoragePath().toString(), dir, fileName);
            try {
                sendUsingSystemSettings(recipientsAddresses, messageSubject, messageText, List.of(filePath));
                // The package record is changed only after sendUsingSystemSettings returned
                // normally, so a failed send leaves its state untouched.
                tpkgOut.setDateSend(LocalDateTime.now());
                tpkgOut.setFioSender(profileDBService.getCurrentUserNameAndFio());
                // The stored subject is cut to 250 characters, while the email itself carries the
                // full subject.
                tpkgOut.setMsgSubject(cutSubject250Symbols(messageSubject));
                tpkgOut.setDispatchMethodId(DispatchMethodEnum.EM.getId());
                tpkgOut.setStateId(TpkgOutStateEnum.SENDED.getId());
                tpkgOutRepo.update(tpkgOut);
                massMailNotificationService.notifyTpkgOut(tpkgOut, null);

                // For each file record of the package, the steps run in this order: mark SENT,
                // persist, refresh the report status, notify.
                List<TpkgOutFile> tpkgOutFiles = tpkgOutFileRepo.findByTpkgOutId(tpkgOut.getId());
                for (TpkgOutFile tpkgOutFile : tpkgOutFiles) {
                    tpkgOutFile.setStateId(TpkgOutFileStateEnum.SENT.getId());
                    tpkgOutFileRepo.update(tpkgOutFile);
                    reportReestrAPIService.updateReportStatus(tpkgOutFile);
                    massMailNotificationService.notifyTpkgOutFile(tpkgOutFile, null);
                }
            } catch (Exception e) {
                String msg = "Ошибка при попытке отправки ТА по электронной почте. " + e.getMessage();
                log.error(msg, e);
                return new Result(1, msg);
            }
            return new Result(0, "ТА успешно отправлен.");
        } else {
            return new Result(1, "Не найдены данные ТА для отправки.");
        }
    }

    /**
     * Collects names of packages whose file does not exist on disk or whose file or directory
     * field is null. In the null case the added name may itself be null and then appears as "null"
     * in the caller's message.
     */
    private List<String> checkTaFiles(List<TpkgOut> tpkgOuts) {
        List<String> notExistFiles = new ArrayList<>();
        for (TpkgOut tpkgOut : tpkgOuts) {
            String fileName = tpkgOut.getFileName();
            String dir = tpkgOut.getDirName();
            if (fileName != null && dir != null) {
                Path filePath = Path.of(appSettingsService.getStoragePath().toString(), dir, fileName);
                if (!Files.exists(filePath)) {
                    notExistFiles.add(fileName);
                }
            } else {
                notExistFiles.add(fileName);
            }
        }
        return notExistFiles;
    }

    /**
     * Null and subjects of up to 250 chars are returned unchanged. A 300-char subject becomes its
     * first 250 chars, counted in UTF-16 units, so a surrogate pair can be split at the boundary.
     */
    private String cutSubject250Symbols(String messageSubject) {
        if (messageSubject != null && messageSubject.length() > 250) {
            messageSubject = messageSubject.substring(0, 250);
        }
        return messageSubject;
    }

    @Override
    public Result sendMessageWithFiles(String[] recipients, String subject, String content, MultipartFile[] attachments) {
        List<Path> paths;
        if (attachments != null) {
            try {
                paths = MyFileUtils.saveMultipartFilesToTmpDir(attachments);
            } catch (SaveMultipartFilesToTmpDirException e) {
                return new Result(1, e.getMessage());
            }
        } else {
            paths = new ArrayList<>();
        }
        try {
            // Only CantSendEmailException is turned into a Result here; any other exception
            // propagates, after the finally block has still cleaned up the temporary files.
            sendUsingSystemSettings(recipients, subject, content, paths);
        } catch (CantSendEmailException e) {
            String msg = "Ошибка при попытке отправки почтового сообщения. " + e.getMessage();
            log.info(msg, e);
            return new Result(1, msg);
        } finally {
            // Cleanup runs after every send attempt. Each saved attachment's parent directory is
            // emptied and then deleted. An IOException is logged and does not change the result.
            try {
                for (Path path : paths) {
                    FileUtils.cleanDirectory(path.toFile().getParentFile());
                    FileUtils.deleteDirectory(path.toFile().getParentFile());
                }
            } catch (IOException e) {
                log.error("Ошибка при удалении файлов из временной директории", e);
            }
        }

        return new Result(0, "Сообщение успешно отправлено по почте.");
    }

    @Override
    public Result getMessageRecipients(Integer[] ids) {
        List<String> allRecipients = new ArrayList<>();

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

        return new Result(0, null, allRecipients);
    }

    @Override
    public Result checkEmailConnectionForSend(SystemMailSettings mailSettingsDto) {
        try {
            validateSendingMailSystemCredentials(mailSettingsDto);
        }
        catch (MailboxCredentialsException e) {
            String errmsg = "Почтовый ящик " + mailSettingsDto.getLogin() + ". " + e.getMessage();
            return new Result(1, errmsg);
        }
        try {
            Session session = getSendingSession(mailSettingsDto);
            try (Transport transport = session.getTransport(MailProtocol.SMTP.toString())) {
                transport.connect();
            }
            return new Result(0, "Успешное соединение");
        }
        catch (Exception e) {
            String errmsg = "Ошибка соединения с почтовым сервером на отправку. " + e.getMessage();
            log.error(errmsg, e);
            return new Result(1, errmsg);
        }
    }

    @Override
    public boolean checkSmtpConnection(SystemMailSettings mailSettingsDto) {
        try {
            Session session = getSendingSession(mailSettingsDto);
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
     * Runs its steps in a fixed order: validate the settings, create the session, resolve
     * recipients, build the message, send. Each failure is rethrown as CantSendEmailException, so
     * callers handle one exception type. The message is never built when the settings or
     * recipients are unusable.
     */
    private void sendUsingSystemSettings(String[] recipientsAddresses, String subject, String content,
                                         List<Path> attachments) throws CantSendEmailException {

        SystemMailSettings sysMailbox = appSettingsService.getSystemEmailSettings();
        try {
            validateSendingMailSystemCredentials(sysMailbox);
        }
        catch (MailboxCredentialsException e) {
            throw new CantSendEmailException(e.getMessage(), e);
        }
        Session session;
        try {
            session = getSendingSession(sysMailbox);
            log.debug("sending session created");
        }
        catch (Exception e) {
            throw new CantSendEmailException(SESSION_CREATE_ERROR, e);
        }

        // проверяем все переданные адреса, чтобы отправка не обломалась на единственном неправильном адресе
        InternetAddress[] internetAddresses = checkAddresses(recipientsAddresses, sysMailbox);

        MimeMessage msg = new MimeMessage(session);
        log.debug("mimeMessage created");

        try {
            // The configured sender address is used for both From and Reply-To, so replies return
            // to the system mailbox.
            msg.setFrom(EmailUtils.validateAndCreateIa(sysMailbox.getSenderAddress()));
            msg.setReplyTo(new Address[] { EmailUtils.validateAndCreateIa(sysMailbox.getSenderAddress()) });

            msg.setRecipients(Message.RecipientType.TO, internetAddresses);
            msg.setSubject(subject, ENCODING);

            BodyPart messageBodyPart = new MimeBodyPart();
            // Null content becomes an empty string, so the text part always exists and is always
            // the first body part, ahead of any attachments.
            if (content == null) {
                content = "";
            }
            messageBodyPart.setContent(content, "text/plain; charset=UTF-8");
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            for (Path attachFilePath :  attachments) {
                MimeBodyPart attachmentBodyPart= new MimeBodyPart();
                DataSource source = new FileDataSource(attachFilePath.toFile());
                attachmentBodyPart.setDataHandler(new DataHandler(source));
                // encodeText encodes a non-ASCII file name, for example a Cyrillic one, as a MIME
                // encoded word so it survives in the header. ASCII names pass through unchanged.
                attachmentBodyPart.setFileName(MimeUtility.encodeText(attachFilePath.getFileName().toString()));
                multipart.addBodyPart(attachmentBodyPart);
            }
            msg.setContent(multipart);
        }
        catch (MessagingException | UnsupportedEncodingException e) {
            throw new CantSendEmailException("Ошибка при создании письма с прикреплениями. " + e.getMessage(), e);
        }
        log.debug("MimeMessage filled");
        try {
            Transport.send(msg);
            log.info("Выполнена отправка письма на адреса: " + EmailUtils.printAddresses(internetAddresses));
        }
        catch (SMTPSendFailedException e) {
            String errorText;
            // SMTP reply 552 means the message exceeded the server's storage allocation, and the
            // code reports it as an oversized file. This catch must come before the
            // MessagingException catch because SMTPSendFailedException is a subclass of it.
            if (e.getReturnCode() == 552) {
                errorText = "Размер файла превышает максимальный допустимый размер. Попробуйте передать файл меньшего размера.";
                log.error("Размер файла передаваемого по почте превышает максимальный допустимый размер.");
            }
            else {
                errorText = e.getMessage();
                log.error(errorText, e);
            }
            // The exception is thrown without a cause, so the stack trace is kept only in the log
            // for non-552 codes.
            throw new CantSendEmailException(errorText);
        }
        catch (MessagingException e) {
            throw new CantSendEmailException("Ошибка при попытке отправки письма.", e);
        }
    }

    /**
     * When the caller passes null or no addresses, the system recipients string split on ";" is
     * used instead. Invalid addresses are collected and logged but do not stop the send. An
     * exception is thrown only when no valid address remains, for example when every entry fails
     * validation.
     */
    private InternetAddress[] checkAddresses(String[] recipientsAddresses, SystemMailSettings sysMailbox) throws CantSendEmailException {
        List<String> wrongAddresses = new ArrayList<>();
        InternetAddress[] internetAddresses;
        if (recipientsAddresses == null || recipientsAddresses.length == 0) {
            String[] addresses = sysMailbox.getRecipients().split(";");
            internetAddresses = EmailUtils.validateAndCreateIa(Arrays.asList(addresses), wrongAddresses);
        } else {
            internetAddresses = EmailUtils.validateAndCreateIa(Arrays.asList(recipientsAddresses), wrongAddresses);
        }
        if (!wrongAddresses.isEmpty()) {
            log.info("Следующие почтовые адреса не прошли валидацию. Отправка на эти адреса не будет выполнена: " + wrongAddresses);
        }
        if (internetAddresses.length == 0) {
            throw new CantSendEmailException("Нет корректных почтовых адресов для отправки письма. Проверьте настройки СЭП.");
        }
        return internetAddresses;
    }

    /**
     * Builds a new Session on every call from the given settings, with SMTP authentication
     * required. Credentials are supplied through the Authenticator, not the properties.
     */
    private Session getSendingSession(SystemMailSettings mailSettingsDto) {
        Properties props = new Properties();
        String host = mailSettingsDto.getSmtpHost();
        String port = mailSettingsDto.getSmtpPort();

        props.put("mail.smtp.auth", "true");
        props.put("mail.mime.charset", ENCODING);
        props.put("mail.debug", MAIL_DEBUG);

        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        // Both the read and connect timeouts are 180000 ms, which is three minutes, so an
        // unreachable server blocks the caller that long before failing.
        props.put("mail.smtp.timeout", "180000");
        props.put("mail.smtp.connectiontimeout", "180000");
        // With SSL enabled, connections use SSLSocketFactory on the same port as SMTP. Because
        // fallback is false, a failed TLS handshake is an error instead of a retry over a plain
        // socket.
        if (mailSettingsDto.isSsl()) {
            props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.setProperty("mail.smtp.socketFactory.fallback", "false");
            props.setProperty("mail.smtp.socketFactory.port", port);
        }

        // The logged properties hold the host, port and flags, but not the login or password,
        // which stay in the Authenticator.
        log.info(props.toString());

        Authenticator auth = new MyAuthenticator(mailSettingsDto.getLogin(), mailSettingsDto.getPassword());
        return Session.getInstance(props, auth);
    }

    /**
     * Checks run in order and the first failure throws. Login, password and sender address are
     * checked by EmailUtils.stringValidator with the given messages. The port must be non-empty
     * and then pass EmailUtils.emailPortValidator. Nothing here contacts the server.
     */
    private void validateSendingMailSystemCredentials(SystemMailSettings sysMail) throws MailboxCredentialsException {
        EmailUtils.stringValidator(sysMail.getLogin(), "Не задан параметр \"Имя пользователя\" в системных настройках");
        EmailUtils.stringValidator(sysMail.getPassword(), "Не задан параметр \"пароль\" в системных настройках");
        EmailUtils.stringValidator(sysMail.getSenderAddress(), "Не задан параметр \"Адрес отправителя\" в системных настройках");
        if (!StringUtils.hasLength(sysMail.getSmtpPort())) {
            throw new MailboxCredentialsException("Не задан порт SMTP сервера в системных настройках");
        }
        if (!EmailUtils.emailPortValidator(sysMail.getSmtpPort())) {
            throw new MailboxCredentialsException("Не корректное значение порта SMTP сервера в системных настройках");
        }
    }
}
