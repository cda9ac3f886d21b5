/*
 * Pairs a signature profile name with a recipients-certificates string, using Lombok-generated
 * accessors.
 */
package ru.ixravik.uc.uccontainer.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Constructor arguments follow field order: profile name first, then recipients certificates.
 */
@AllArgsConstructor
@Data
public class SignaturaSystemKey {
    private String signatureProfileName;
    private String recipientsCertificatesByProfile;
}
