package ru.ixravik.uc.uccontainer.utils;

/**
 * Декодирование Base64, допускающее переводы строк и заголовки PEM в тексте.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z0-9 ]+-----", ""));
    }
}
