/*
 * Sends one HTML email, with optional file attachments, through the SMTP server described by the
 * mail notice settings, using authenticated login and mandatory STARTTLS. send rebuilds the
 * session and the message on every invocation, and Spring Retry re-invokes it when it throws
 * TemporaryNetworkException, for up to four attempts. A MessagingException whose message, cause
 * message or cause class looks like a network failure is wrapped in that exception; any other
 * failure propagates unchanged and is not retried. getCurrentAttemptNumber and getDelayForAttempt
 * exist only to make the log lines show the attempt number and the coming wait.
 */
package ru.ixravik.uc.uccontainer.service.email;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.RetryContext;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.retry.support.RetrySynchronizationManager;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.TemporaryNetworkException;
import ru.ixravik.uc.uccontainer.model.dto.PluginMailDto;
import ru.ixravik.uc.uccontainer.model.dto.notification.MailNoticeConfigDto;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;

@Service
public class SmtpService {
    private static final Logger log = LoggerFactory.getLogger(SmtpService.class);
    @Autowired
    private AppSettingsService appSettingsService;

    /**
     * The delay starts at 2000 ms and doubles, capped at 10000 ms, so the waits between the four
     * attempts are 2000, 4000 and 8000 ms.
     */
    @Retryable(value = TemporaryNetworkException.class,
            maxAttempts = 4,
            backoff = @Backoff(delay = 2000, multiplier = 2, maxDelay = 10000))
    public void send(PluginMailDto pluginMailDto,List<File> attachments) throws Exception {
        // Read from the retry context, so it is 1 on the first call and rises with each retry; it
        // is used for logging and for choosing the last-attempt message.
        int attempt = getCurrentAttemptNumber();
        log.info("=== Попытка {}/4 отправки письма на адрес {} ===", attempt, pluginMailDto.getTo());

        // Settings are read on every attempt, so host, port and credentials come from the settings
        // service each time rather than being cached here.
        MailNoticeConfigDto mailConfig = appSettingsService.getMailNoticeConfig();

        Properties props = new Properties();
        props.put("mail.smtp.host", mailConfig.getHost());
        props.put("mail.smtp.port", mailConfig.getPort());
        // Enabling auth makes the session call the Authenticator below for the login and password.
        props.put("mail.smtp.auth", "true");

        props.put("mail.smtp.starttls.enable", "true");
        // With required set, the send fails if the server does not offer STARTTLS instead of
        // continuing without encryption.
        props.put("mail.smtp.starttls.required", "true");

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(mailConfig.getLogin(), mailConfig.getPassword());
            }
        });

        MimeMessage message = new MimeMessage(session);
        message.setFrom(mailConfig.getSenderAddr());
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(pluginMailDto.getTo()));
        // Тема с UTF-8
        message.setSubject(pluginMailDto.getSubject(), "UTF-8");

        MimeMultipart multipart = new MimeMultipart();

        MimeBodyPart textPart = new MimeBodyPart();
        // Текст с UTF-8
        textPart.setText(pluginMailDto.getText(), "UTF-8", "html");
        multipart.addBodyPart(textPart);

        // A null or empty list sends a message containing only the HTML body part.
        if (attachments != null && !attachments.isEmpty()) {
            for (File file : attachments) {
                MimeBodyPart attachmentPart = new MimeBodyPart();
                // attachFile throws IOException for a missing or unreadable file; that is not a
                // MessagingException, so it escapes the catch below and is not retried.
                attachmentPart.attachFile(file);
                // Имя файла с UTF-8
                attachmentPart.setFileName(MimeUtility.encodeText(file.getName(), "UTF-8", null));
                multipart.addBodyPart(attachmentPart);
            }
        }

        message.setContent(multipart);

        try {
            Transport.send(message);
            log.info("Письмо успешно отправлено на адрес {} с {} попытки", pluginMailDto.getTo(), attempt);
        } catch (MessagingException e) {
            // Условия для повторов:
            String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
            Throwable cause = e.getCause();

            // Starts false; any single matching phrase or class-name fragment below is enough to
            // mark the failure as retryable.
            boolean isNetworkError = false;

            // Проверяем различные признаки сетевой ошибки
            if (msg.contains("connection refused") ||
                    msg.contains("connection timed out") ||
                    msg.contains("could not connect") ||
                    msg.contains("network is unreachable") ||
                    msg.contains("timeout") ||
                    msg.contains("unknown host") ||
                    msg.contains("connection reset")) {
                isNetworkError = true;
            }

            // Only two phrases are checked in the cause message, but the cause's class name is
            // also tested by substring, e.g. any class name containing MailConnectException
            // counts.
            if (cause != null) {
                String causeMsg = cause.getMessage() == null ? "" : cause.getMessage().toLowerCase();
                if (causeMsg.contains("connection refused") ||
                        causeMsg.contains("connection timed out")) {
                    isNetworkError = true;
                }

                // Проверяем классы Java исключений
                String causeClassName = cause.getClass().getName();
                if (causeClassName.contains("MailConnectException") ||
                        causeClassName.contains("MailSocketException") ||
                        causeClassName.contains("MailTimeoutException")) {
                    isNetworkError = true;
                }
            }

            if (isNetworkError) {
                // On attempts 1 to 3 the coming delay is logged, e.g. attempt 2 logs 4000 ms;
                // attempt 4 logs the final failure instead.
                if (attempt < 4) {
                    log.warn("Сетевая ошибка при попытке {}/4 отправки на адрес {}: {}",
                            attempt, pluginMailDto.getTo(), e.getMessage());
                    log.warn("Следующая попытка через {} мс", getDelayForAttempt(attempt));
                } else {
                    log.error("Последняя (4/4) попытка отправки не удалась: {}", e.getMessage());
                }

                // The original MessagingException is kept as the cause, and throwing this type is
                // what triggers another attempt.
                throw new TemporaryNetworkException("Сетевая ошибка при отправке письма", e);
            }

            // Не сетевая ошибка - пробрасываем исходную ошибку
            throw e;
        }
    }

    private long getDelayForAttempt(int attempt) {
        switch (attempt) {
            case 1: return 2000L;
            case 2: return 4000L;
            case 3: return 8000L;
            default: return 0L;
        }
    }

    /**
     * Without an active retry context, for example when send is called directly rather than
     * through the retry proxy, every call reports attempt 1.
     */
    private int getCurrentAttemptNumber() {
        // Получаем текущий контекст retry
        RetryContext context = RetrySynchronizationManager.getContext();
        if (context != null) {
            // RetryCount начинается с 0, поэтому добавляем 1
            return context.getRetryCount() + 1;
        }
        return 1; // если контекст недоступен, считаем это первой попыткой
    }
}
