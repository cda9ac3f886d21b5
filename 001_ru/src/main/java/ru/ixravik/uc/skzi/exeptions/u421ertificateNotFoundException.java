package ru.ixravik.uc.skzi.exeptions;

/**
 * Checked exception taking only a message; it has no cause constructor.
 */
public class u421ertificateNotFoundException extends Exception {
    public u421ertificateNotFoundException(String message) {
        super(message);
    }
}
