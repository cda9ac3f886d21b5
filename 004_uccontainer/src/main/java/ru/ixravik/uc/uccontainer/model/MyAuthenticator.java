/*
 * Gives Jakarta Mail the mailbox login and password, which it asks for through
 * getPasswordAuthentication when the server wants credentials.
 */
package ru.ixravik.uc.uccontainer.model;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

/**
 * Аутентификация на почтовом сервере по логину и паролю ящика.
 */
public class MyAuthenticator extends Authenticator {

    private final String login;
    private final String password;

    public MyAuthenticator(String login, String password) {
        this.login = login;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Each call builds a new PasswordAuthentication from the two final fields, which are set
        // once in the constructor.
        return new PasswordAuthentication(login, password);
    }
}
