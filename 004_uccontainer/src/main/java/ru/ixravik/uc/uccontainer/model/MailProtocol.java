package ru.ixravik.uc.uccontainer.model;

/*
	Протоколы отправки и получения почты 
 */
public enum MailProtocol {
	SMTP, POP3, IMAP;
	/**
	 * toString gives smtp, pop3 and imap, while valueOf still needs the upper-case names.
	 */
	public String toString() {
		return super.toString().toLowerCase();
	}
}
