/*
 * Plain mutable holder for one mailbox's settings: login and password, a recipient list, nested
 * sending, receiving and folder settings, an SSL flag and a sender address. Nothing is validated,
 * and each setter stores the reference it is given, so the recipients list and nested objects stay
 * shared with the caller.
 */
package ru.ixravik.uc.uccontainer.model.dto.api;

import java.util.List;
import ru.ixravik.uc.uccontainer.model.dto.profile.FoldersDto;

import lombok.Data;

@Data
public class MailboxDto {
    private String login;
    private String password;
    /**
     * Kept by reference and null until set; a caller's later changes to the list show through
     * here.
     */
    private List<String> recipients;

    private SendingDto sending;

    private ReceivingDto receiving;

    private FoldersDto folders;
    /**
     * Primitive, so it is false when never set, while every other field starts as null.
     */
    private boolean ssl;

    public MailboxDto() {
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public SendingDto getSending() {
        return sending;
    }

    public ReceivingDto getReceiving() {
        return receiving;
    }

    public FoldersDto getFolders() {
        return folders;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    public void setSending(SendingDto sending) {
        this.sending = sending;
    }

    public void setReceiving(ReceivingDto receiving) {
        this.receiving = receiving;
    }

    public void setFolders(FoldersDto folders) {
        this.folders = folders;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    /**
     * Declared after the methods but still an ordinary instance field, read and written by the
     * accessors above.
     */
    private String senderAddress;
}
