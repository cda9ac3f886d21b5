/*
 * Holds one mailbox's settings: consumers, credentials, recipients, sending and receiving options,
 * folders, SSL flag and sender address. Login and password treat blank values in both directions.
 * Their setters store an empty string for null, and their getters report an empty or null value as
 * null, so callers see one absent value. Lombok @Data fills in the remaining accessors plus
 * equals, hashCode and toString. By default those read through the getters, so a null login and an
 * empty one compare equal.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Objects;

import ru.ixravik.uc.uccontainer.model.dto.api.ReceivingDto;
import ru.ixravik.uc.uccontainer.model.dto.api.SendingDto;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Mailbox {
    private List<ConsumerDto> consumers = null;
    private String login;
    private String password;
    private List<String> recipients = null;
    private SendingDto sending;
    private ReceivingDto receiving;
    private FoldersDto folders;
    /**
     * This field is boxed, so null means unset, and unboxing isSsl() without a check throws
     * NullPointerException.
     */
    private Boolean ssl;
    private String senderAddress;

    public String getLogin() {
        // For example, setLogin(null) stores an empty string and this getter then returns null.
        // The all-args constructor skips the setter and can store null directly, but a stored null
        // still returns null here.
        if (this.login == null || this.login.length() == 0)
            return null;
        else
            return login;
    }

    public void setLogin(String login) {
        this.login = Objects.requireNonNullElse(login, "");
    }

    public String getPassword() {
        if (this.password == null || this.password.length() == 0)
            return null;
        else
            return password;
    }

    public void setPassword(String password) {
        this.password = Objects.requireNonNullElse(password, "");
    }

    public SendingDto getSending() {
        return sending;
    }

    public void setSending(SendingDto sending) {
        this.sending = sending;
    }

    public ReceivingDto getReceiving() {
        return receiving;
    }

    public void setReceiving(ReceivingDto receiving) {
        this.receiving = receiving;
    }

    public FoldersDto getFolders() {
        return folders;
    }

    public void setFolders(FoldersDto folders) {
        this.folders = folders;
    }

    public Boolean isSsl() {
        return ssl;
    }

    public void setSsl(Boolean ssl) {
        this.ssl = ssl;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }
}
