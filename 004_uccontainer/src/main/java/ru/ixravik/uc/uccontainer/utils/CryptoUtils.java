/*
 * Reads X.509 certificates and CMS/PKCS#7 signatures with the JDK CertificateFactory and answers
 * questions about them: the signer's CN, whether the subject carries personal data, the SHA-1
 * thumbprint, and the validity periods of the certificate and its key. Signature bytes go through
 * signerCertificate, which tries the raw bytes first and then Base64 text; certificate bytes go
 * through readCertificate. Subject attributes are looked up in the RFC 2253 form of the subject
 * name, with the surname and SNILS OIDs given keyword names. The key's validity dates are parsed
 * by hand from the raw DER of the PrivateKeyUsagePeriod extension.
 */
package ru.ixravik.uc.uccontainer.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.uccontainer.exception.CertificateContentException;
import ru.ixravik.uc.uccontainer.service.cryptopro.CryptoProCertificateUsagePeriods;

/**
 * Чтение сертификатов X.509 (DER или PEM) и подписей CMS/PKCS#7 (DER или Base64) средствами JDK.
 * Сертификат считается обезличенным (юридического лица без владельца - физического лица), если в
 * его субъекте нет ни фамилии (SN), ни СНИЛС; сертификат без CN - неполным.
 */
public final class CryptoUtils {

    private static final Logger log = LoggerFactory.getLogger(CryptoUtils.class);

    /**
     * getSubjectAttribute maps this OID to the keyword SURNAME so that the attribute can be
     * matched by name.
     */
    private static final String OID_SURNAME = "2.5.4.4";
    /**
     * This OID is mapped to the keyword SNILS in the same way.
     */
    private static final String OID_SNILS = "1.2.643.100.3";
    /**
     * Extension read by getCryptoProCertificateUsagePeriods for the key's own validity dates.
     */
    private static final String OID_PRIVATE_KEY_USAGE_PERIOD = "2.5.29.16";

    private CryptoUtils() {
    }

    /** CN владельца сертификата подписи. */
    public static String extractCNFromSign(byte[] sign) throws CertificateException {
        // Returns null when the signer's subject has no CN; a signature without any certificate
        // throws CertificateException from signerCertificate.
        return getSubjectAttribute(signerCertificate(sign), "CN");
    }

    public static String extractCNFromSign(Path sign) throws CertificateException, IOException {
        return extractCNFromSign(Files.readAllBytes(sign));
    }

    public static boolean isSignNoHavePersonal(byte[] sign) throws CertificateException, CertificateContentException {
        // True when the signer's certificate has neither surname nor SNILS; a subject without CN
        // throws CertificateContentException instead.
        return isNoHavePersonal(signerCertificate(sign));
    }

    public static boolean isSignNoHavePersonal(Path sign) throws CertificateException, IOException, CertificateContentException {
        return isSignNoHavePersonal(Files.readAllBytes(sign));
    }

    public static boolean isCertNoHavePersonal(byte[] cert) throws CertificateException, CertificateContentException {
        return isNoHavePersonal(readCertificate(cert));
    }

    public static boolean isCertNoHavePersonal(File cert) throws FileNotFoundException, CertificateException, CertificateContentException {
        try (InputStream in = new FileInputStream(cert)) {
            return isCertNoHavePersonal(in.readAllBytes());
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new CertificateException(e.getMessage(), e);
        }
    }

    /** Отпечаток сертификата: SHA-1 от DER, шестнадцатеричный в нижнем регистре. */
    public static String thumbprint(File cert) throws CertificateException, CertificateContentException {
        try {
            // The hash is taken over the DER encoding, so PEM and DER files of the same
            // certificate give the same thumbprint.
            return DigestUtils.sha1Hex(readCertificate(Files.readAllBytes(cert.toPath())).getEncoded());
        } catch (IOException e) {
            // The read error becomes CertificateContentException carrying only the message, not
            // the cause.
            throw new CertificateContentException("Ошибка чтения файла сертификата: " + e.getMessage());
        }
    }

    /** Сертификаты из файлов *.cer, *.crt, *.pem каталогов (без вложенных), по отпечатку. */
    public static Map<String, X509Certificate> findCertificates(List<Path> dirs) {
        // Keyed by thumbprint, so a certificate present in several files or directories is kept
        // once; a later file replaces an earlier entry with the same key.
        Map<String, X509Certificate> result = new HashMap<>();
        for (Path dir : dirs) {
            // Paths that are not directories, including missing ones, are skipped without logging.
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.list(dir)) {
                // The extension test is case-insensitive, so CA.CER is taken and ca.der is not;
                // Files.list does not descend into subdirectories.
                files.filter(f -> f.getFileName().toString().toLowerCase().matches(".*\\.(cer|crt|pem)")).forEach(f -> {
                    try {
                        X509Certificate cert = readCertificate(Files.readAllBytes(f));
                        result.put(DigestUtils.sha1Hex(cert.getEncoded()), cert);
                    } catch (IOException | CertificateException e) {
                        // An unreadable file is logged and skipped, and the scan goes on with the
                        // next file.
                        log.warn("Не удалось прочитать сертификат {}: {}", f, e.getMessage());
                    }
                });
            } catch (IOException e) {
                // A directory that can't be listed is logged, and the remaining directories are
                // still scanned.
                log.warn("Не удалось прочитать каталог {}: {}", dir, e.getMessage());
            }
        }
        return result;
    }

    public static CryptoProCertificateUsagePeriods getCryptoProCertificateUsagePeriods(File cert)
            throws FileNotFoundException, CertificateException {
        try (InputStream in = new FileInputStream(cert)) {
            return getCryptoProCertificateUsagePeriods(readCertificate(in.readAllBytes()));
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new CertificateException(e.getMessage(), e);
        }
    }

    /** Сроки действия сертификата и ключа (расширение PrivateKeyUsagePeriod, если есть). */
    public static CryptoProCertificateUsagePeriods getCryptoProCertificateUsagePeriods(X509Certificate cert)
            throws CertificateException {
        CryptoProCertificateUsagePeriods periods = new CryptoProCertificateUsagePeriods();
        periods.setNotBefore(cert.getNotBefore());
        periods.setNotAfter(cert.getNotAfter());
        // getExtensionValue returns the extension wrapped in an OCTET STRING, which is why two
        // headers are skipped below.
        byte[] ext = cert.getExtensionValue(OID_PRIVATE_KEY_USAGE_PERIOD);
        if (ext != null) {
            // OCTET STRING { SEQUENCE { [0] GeneralizedTime OPTIONAL, [1] GeneralizedTime OPTIONAL } }
            int[] pos = {0};
            // The first call skips the OCTET STRING header and the second the SEQUENCE header,
            // leaving pos at the first optional date.
            readHeader(ext, pos);
            readHeader(ext, pos);
            // Each element is a tag, a length and that many ASCII bytes of GeneralizedTime, 15 for
            // 14 digits plus Z; tag 0x80 is [0], the start, 0x81 is [1], the end, and any other
            // tag is parsed but ignored.
            while (pos[0] < ext.length) {
                int tag = ext[pos[0]] & 0xff;
                int len = readHeader(ext, pos);
                Date date = parseGeneralizedTime(new String(ext, pos[0], len, StandardCharsets.US_ASCII));
                if (tag == 0x80) {
                    periods.setNotBeforeKey(date);
                } else if (tag == 0x81) {
                    periods.setNotAfterKey(date);
                }
                // Advancing by the content length puts pos on the next element's tag; the loop
                // ends when the extension bytes run out.
                pos[0] += len;
            }
        }
        return periods;
    }

    /** Без CN сертификат считается неполным (CertificateContentException). */
    private static boolean isNoHavePersonal(X509Certificate cert) throws CertificateContentException {
        // CN is checked first, so a subject without CN throws rather than being reported as
        // impersonal.
        if (getSubjectAttribute(cert, "CN") == null) {
            throw new CertificateContentException("в субъекте сертификата нет CN");
        }
        // One of surname or SNILS is enough to count as personal; only when both are absent is the
        // result true.
        return getSubjectAttribute(cert, "SURNAME") == null && getSubjectAttribute(cert, "SNILS") == null;
    }

    /** Значение атрибута субъекта по типу (CN, SURNAME, SNILS); null, если его нет. */
    private static String getSubjectAttribute(X509Certificate cert, String type) {
        try {
            // With the OID map, getName writes the surname and SNILS attributes under the keywords
            // SURNAME and SNILS, so they can be matched by type name like CN.
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName("RFC2253",
                    Map.of(OID_SURNAME, "SURNAME", OID_SNILS, "SNILS"))).getRdns()) {
                // Types match ignoring case, and the first match in the list LdapName returns is
                // used, so a repeated attribute yields only one value.
                if (rdn.getType().equalsIgnoreCase(type)) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            // A subject that LdapName can't parse is logged and treated as lacking the attribute,
            // so null is returned.
            log.warn("Ошибка разбора субъекта сертификата: {}", e.getMessage());
        }
        return null;
    }

    private static X509Certificate signerCertificate(byte[] sign) throws CertificateException {
        Collection<? extends java.security.cert.Certificate> certs;
        try {
            // For a PKCS#7 signature, generateCertificates returns the certificates embedded in
            // it; if the raw bytes fail, they are taken as Base64 text and parsed once more, and a
            // second failure propagates.
            certs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(sign));
        } catch (CertificateException e) {
            certs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(fromBase64(sign)));
        }
        List<X509Certificate> list = new ArrayList<>();
        certs.forEach(c -> list.add((X509Certificate) c));
        // An empty collection ends in CertificateException, never an empty result.
        if (list.isEmpty()) {
            throw new CertificateException("В подписи нет сертификата");
        }
        // сертификат подписанта - тот, что не является издателем другого сертификата подписи
        return list.stream().filter(c -> list.stream().noneMatch(o -> o != c
                && o.getIssuerX500Principal().equals(c.getSubjectX500Principal()))).findFirst().orElse(list.get(0));
    }

    private static X509Certificate readCertificate(byte[] cert) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    /** Текст Base64, возможно с заголовками PEM, в двоичный вид. */
    private static byte[] fromBase64(byte[] text) throws CertificateException {
        // PEM header and footer lines and all whitespace are removed first, because the basic
        // decoder rejects line breaks.
        String s = new String(text, StandardCharsets.US_ASCII).replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s", "");
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            // Bytes that are neither a parseable certificate container nor valid Base64 end here.
            throw new CertificateException("Подпись не в DER и не в Base64", e);
        }
    }

    /** Пропускает тег и длину DER, возвращает длину содержимого. */
    private static int readHeader(byte[] der, int[] pos) {
        // Skips the tag byte; the byte after it starts the length.
        pos[0]++;
        int len = der[pos[0]++] & 0xff;
        // Below 0x80 the byte is the length itself; above it, the low seven bits count the length
        // bytes that follow, big-endian, so 0x82 0x01 0x00 gives 256.
        if (len > 0x80) {
            int n = len & 0x7f;
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (der[pos[0]++] & 0xff);
            }
        }
        return len;
    }

    private static Date parseGeneralizedTime(String value) throws CertificateException {
        // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared;
        // the pattern takes whole seconds ending in Z, read as UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value);
        } catch (ParseException e) {
            // A value of any other shape, for example with fractional seconds, becomes
            // CertificateException.
            throw new CertificateException("Неверный срок действия ключа: " + value, e);
        }
    }
}
