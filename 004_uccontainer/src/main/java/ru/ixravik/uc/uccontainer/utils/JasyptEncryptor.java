/*
 * All static methods share one AES256TextEncryptor created with a fixed key. setPasswordEncryptor
 * changes the key on that same instance, so every later call uses the new key. encryptProperty and
 * decryptProperty wrap and unwrap values in the "ENC(...)" form for configuration properties.
 */
package ru.ixravik.uc.uccontainer.utils;

import org.jasypt.util.text.AES256TextEncryptor;
import org.jasypt.util.text.TextEncryptor;

public class JasyptEncryptor {

    private static AES256TextEncryptor passwordEncryptor = getAES256TextEncryptor("ENCRYPTOR_KEY_PLACEHOLDER");

    public static TextEncryptor getPasswordEncryptor() {
        return passwordEncryptor;
    }

    public static void setPasswordEncryptor(String key) {
        passwordEncryptor.setPassword(key);
    }

    private static AES256TextEncryptor getAES256TextEncryptor(String key) {
        AES256TextEncryptor encryptor = new AES256TextEncryptor();
        encryptor.setPassword(key);
        return encryptor;
    }

    public static String encrypt(String text) {
        return passwordEncryptor.encrypt(text);
    }

    public static String encryptProperty(String text) {
        // Null and values already starting with "ENC(" come back unchanged, so a second call does
        // not encrypt twice.
        if (text != null && !text.startsWith("ENC(")) {
            return "ENC(" + passwordEncryptor.encrypt(text) + ")";
        } else {
            return text;
        }
    }

    public static String decrypt(String encrypted) {
        return passwordEncryptor.decrypt(encrypted);
    }

    public static String decryptProperty(String propertyValue) {

        if (propertyValue != null
                && propertyValue.startsWith("ENC(")
                && propertyValue.endsWith(")")) {
            // Position 4 skips the four characters of "ENC(", and length - 1 drops the closing
            // parenthesis. Values without that wrapper pass through as-is.
            return passwordEncryptor.decrypt(propertyValue.substring(4,
                    propertyValue.length() - 1));
        }
        return propertyValue;
    }

}
