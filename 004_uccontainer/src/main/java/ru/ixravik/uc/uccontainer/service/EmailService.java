/*
 * Contract for the mail side of the application: checking server connections, sending messages
 * with files to several receivers, receiving receipts filtered by subject, sender, message id and
 * date range, and deleting or listing messages. Settings come either as a SystemMailSettings
 * object or a MailboxDto, so the same kinds of operations can target the system mailbox or a given
 * one. Most operations answer with a Result. The two path-based senders report failure through
 * MessagingException, IOException or CantSendEmailException, and the three receipt readers
 * returning MessageBean lists through CantReceiveEmailException.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import jakarta.mail.MessagingException;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CantReceiveEmailException;
import ru.ixravik.uc.uccontainer.exception.CantSendEmailException;
import ru.ixravik.uc.uccontainer.model.MessageBean;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.MailboxDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;

public interface EmailService {

    /**
     * Overload taking a MailboxDto; it answers with a plain boolean rather than a Result.
     */
    boolean checkImapOrPop3Connection(MailboxDto settings);

    /**
     * Same IMAP or POP3 check, driven by system mail settings.
     */
    boolean checkImapOrPop3Connection(SystemMailSettings settings);

    /**
     * SMTP counterpart returning a boolean; checkEmailConnectionForSend covers SMTP with a Result
     * instead.
     */
    boolean checkSmtpConnection(SystemMailSettings settings);

    /**
     * Проверяет для SMTP
     */
    Result checkEmailConnectionForSend(SystemMailSettings settings);

    /**
     * Проверяет для IMAP, POP3
     */
    Result checkEmailConnectionForReceive(SystemMailSettings settings);

    /**
     * Receivers come as an array and files are referenced by Integer ids rather than paths; the
     * outcome is packed into a Result instead of thrown.
     */
    Result sendMessageEnvelopeMultipleRecipients(String[] receiverList, String subject, String bodyText, Integer[] fileIds);

    /**
     * Sends files given as paths with an explicit sender address; failures surface as checked
     * exceptions, not a Result.
     */
    void sendMessageFileProfile(String[] receiverList, String subject, String bodyText, List<Path> fileList, String fromAddr) throws MessagingException, IOException, CantSendEmailException;

    /**
     * Same shape as sendMessageFileProfile but without a sender address parameter.
     */
    void sendMessageFileSystem(String[] receiverList, String subject, String bodyText, List<Path> fileList) throws MessagingException, IOException, CantSendEmailException;

    /**
     * Unlike the other senders, receivers come as one String and files as uploaded MultipartFile
     * parts.
     */
    Result sendMessageMultipartFile(String receiverList, String subject, String bodyText, MultipartFile[] fileList, String fromAddr);

    /**
     * Looks messages up by sender message id and returns them wrapped in a Result.
     */
    Result getMessages(String senderMessageId);

    /**
     * Получает извещения из указанного почтового ящика
     */
    List<MessageBean> receiveReceiptsFromMailbox(String uidl, MailboxDto settings, String subjectFilter, String fromFilter,
                                                 String senderMessageId, LocalDateTime dateFrom, LocalDateTime dateTo)
                                                 throws CantReceiveEmailException;

    /**
     * Получает извещения из почтового сервера, работает с системной настройкой почты
     */
    List<MessageBean> receiveReceiptsFromSystemMailbox(boolean archive, String subjectFilter, String fromFilter, String senderMessageId,
                                                       String receiver, LocalDateTime dateFrom, LocalDateTime dateTo)
                                                       throws CantReceiveEmailException;

    /**
     * Получает извещения из почтового сервера, работает с системной настройкой почты
     */
    List<MessageBean> receiveReceiptsFromSystemMailbox2(boolean archive, String subjectFilter, String fromFilter, String senderMessageId,
                                                        String receiver, LocalDateTime dateFrom, LocalDateTime dateTo)
                                                        throws CantReceiveEmailException;

    /**
     * Receipt read keyed by sspId and profileId with the same filters as the mailbox readers;
     * answers with a Result rather than a message list.
     */
    Result receiveFromSEP(Integer sspId, Integer profileId, String subjectFilter,
                          String fromFilter, String senderMessageId, LocalDateTime dateFrom, LocalDateTime dateTo,
                          String receiver);

    /**
     * Получает данные по одному маршруту.
     *
     * @return идентификаторы полученных сообщений
     */
    List<Integer> receiveOneRouteSEP(String psbProfileName,
                                     Integer sspId,
                                     Integer route,
                                     String subjectFilter,
                                     String fromFilter, String senderMessageId, LocalDateTime dateFrom, LocalDateTime dateTo,
                                     String receivers);

    /**
     * Получение данных с помощью настроек системной почты с учетом маршрута
     */
    Result receiveOneRouteSEPUsingSystemSettings(String psbProfileName, Integer sspId, Integer route, String subjectFilter,
                                                 String fromFilter, String senderMessageId, LocalDateTime dateFrom,
                                                 LocalDateTime dateTo, String receivers);

    /**
     * The first overload takes message ids with system settings, the second takes uids with a
     * MailboxDto; both are plain int arrays, so callers must not mix the two kinds of number.
     */
    Result deleteMessages(int[] messageIds, SystemMailSettings settings);

    Result deleteMessages(int[] uids, MailboxDto mailbox);

    /**
     * Takes boxed Integer ids, unlike the int arrays of the delete overloads, and returns the
     * recipients in a Result.
     */
    Result getMessageRecipients(Integer[] messageIds);
}
