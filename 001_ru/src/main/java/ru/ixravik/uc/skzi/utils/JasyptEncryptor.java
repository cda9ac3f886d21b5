package ru.ixravik.uc.skzi.utils;

import org.jasypt.util.text.AES256TextEncryptor;
import org.jasypt.util.text.TextEncryptor;

public class JasyptEncryptor {

	/**
	 * This single shared instance is used by every method here.
	 */
	private static AES256TextEncryptor passwordEncryptor = getAES256TextEncryptor("<ENCRYPTOR_PASSWORD>");
	
	public static TextEncryptor getPasswordEncryptor() {
		return passwordEncryptor;
	}
	
	/**
	 * Replaces the shared instance with one using the given key, affecting every later encrypt and decrypt.
	 */
	public static void setPasswordEncryptor(String key) {
		passwordEncryptor = getAES256TextEncryptor(key);
	}
	
	private static AES256TextEncryptor getAES256TextEncryptor(String key) {
		AES256TextEncryptor encryptor = new AES256TextEncryptor();
		encryptor.setPassword(key);
		return encryptor;
	}
	
	/**
	 * Шифрует переданную строку. Результат сам зашифрованная строка
	 */
	public static String encrypt( String text ) {
		return passwordEncryptor.encrypt(text);
	}

	/**
	 * Шифрует параметр. Результат заключается в обёртку ENC()
	 */
	public static String encryptProperty( String text ) {
		// Text already starting with "ENC(" is returned unchanged, so repeated calls never
		// double-wrap; null is also returned unchanged.
		if( (null != text) && !text.startsWith("ENC(") )
			return "ENC("+passwordEncryptor.encrypt(text)+")";
		return text;
	}

	/**
	 * Расшифровывает переданную строку
	 */
	public static String decrypt( String encrypted ) {
		return passwordEncryptor.decrypt(encrypted);
	}
	
	/**
	 * Расшифровывает значение свойства, если оно указывает, что находится в
	 * зашифрованном виде, иначе без изменения.
	 * @param propertyValue зашифрованное значение в формате "ENC(value)"
	 * @return расшифрованное значение
	 */
	public static String decryptProperty( String propertyValue ) {
		// Both the prefix and the trailing ")" are required; for example, "ENC(abc)" decrypts
		// "abc". Anything else, including null, passes through.
		if( (null != propertyValue) &&
				propertyValue.startsWith("ENC(") && propertyValue.endsWith(")") )
			return passwordEncryptor.decrypt(propertyValue.substring("ENC(".length(), propertyValue.length()-1));
		return propertyValue;
	}
}
