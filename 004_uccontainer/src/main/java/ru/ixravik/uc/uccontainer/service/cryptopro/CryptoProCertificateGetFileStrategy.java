/*
 * Resolves a certificate to a local file, or empty when none is found.
 */
package ru.ixravik.uc.uccontainer.service.cryptopro;

import java.io.File;
import java.util.Optional;

public interface CryptoProCertificateGetFileStrategy {
    Optional<File> getFile(CryptoProCertificate certificate);

}
