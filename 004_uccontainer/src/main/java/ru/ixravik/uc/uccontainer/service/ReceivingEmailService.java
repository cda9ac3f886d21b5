/*
 * Declares mailbox receiving operations: checking an IMAP or POP3 connection from system mail
 * settings, receiving messages or files over a time window, and deleting messages by id.
 */
package ru.ixravik.uc.uccontainer.service;

import java.time.LocalDateTime;
import java.util.List;

import ru.ixravik.uc.uccontainer.exception.CantReceiveEmailException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.model.MessageBean;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;

public interface ReceivingEmailService {
    /**
     * Reports the check through Result, while the method below gives only a boolean.
     */
    Result checkEmailConnectionForReceive(SystemMailSettings systemMailSettings);
    boolean checkImapOrPop3Connection(SystemMailSettings systemMailSettings);
    Result receiveFromSEP(Integer folderId, Integer profileId, String mailbox, String ftp_host, String ftp_user, LocalDateTime start_period, LocalDateTime end_period, String attach_part_regex) throws PluginSkziRequestException;
    /**
     * A receiving failure surfaces as CantReceiveEmailException, not as a Result.
     */
    List<MessageBean> receiveFilesFromSystemMailbox(String direction, String type, String status, LocalDateTime start_period, LocalDateTime end_period) throws CantReceiveEmailException;
    /**
     * Takes message ids as an int array plus the settings to connect with.
     */
    Result deleteMessages(int[] messageIds, SystemMailSettings mailSettings);
}
