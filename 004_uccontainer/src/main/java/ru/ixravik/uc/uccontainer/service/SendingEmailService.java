/*
 * Declares email operations that return a Result: sending packages by taId to addresses, sending a
 * message with uploaded files, finding recipients for taIds, and checking the connection for given
 * mail settings. checkSmtpConnection returns a plain boolean.
 */
package ru.ixravik.uc.uccontainer.service;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;

public interface SendingEmailService {

    Result sendPackages (String[] mailList, String title, String message, Integer[] taIdList);

    Result sendMessageWithFiles(String[] recipients, String title, String text, MultipartFile[] uploadFiles);

    Result getMessageRecipients (Integer[] taIdList);

    Result checkEmailConnectionForSend(SystemMailSettings systemMailSettings);

    boolean checkSmtpConnection(SystemMailSettings systemMailSettings);

}
