/*
 * Fixed set of error kinds; append new constants to keep existing ordinals.
 */
package ru.ixravik.uc.skzi.model;

public enum SkziErrorType {
    PROFILE_NOT_FOUND,
    INVALID_PIN,
    TOKEN_NOT_PRESENT,
    CRYPTO_PROVIDER_MISSING,
    KEY_EXPIRED,
    CERT_EXPIRED,
    HARDWARE_ERROR,
    INTERNAL_ERROR
}
