/*
 * Stand-in for the bank's personal-cabinet (LK EPVV) REST portal that the shell's LK jobs call at
 * https://<cabinet.host>/back/rapi2/... . Starts the portal over HTTPS (port 443 by default: the
 * shell keeps only the host of cabinet.host) with a self-signed certificate made on first start.
 */
package ru.ixravik.uc.lkportal;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.SimpleCommandLinePropertySource;

@SpringBootApplication
public class LkPortalApplication {

    static final String ALIAS = "lk-portal";
    static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        start(args);
    }

    /**
     * Starts the portal; usable in-process. Settings: --lk-portal.dir (keystores, default
     * ./lk-portal-data), --server.port (443), --lk-portal.users (login:password,...).
     */
    public static ConfigurableApplicationContext start(String... args) throws Exception {
        SimpleCommandLinePropertySource cli = new SimpleCommandLinePropertySource(args);
        Path dir = Path.of(cli.containsProperty("lk-portal.dir") ? cli.getProperty("lk-portal.dir") : "lk-portal-data");
        Path keyStore = ensureKeyStore(dir);
        return new SpringApplicationBuilder(LkPortalApplication.class)
                .properties(Map.of(
                        "server.port", "443",
                        "server.ssl.key-store", keyStore.toAbsolutePath().toString(),
                        "server.ssl.key-store-type", "PKCS12",
                        "server.ssl.key-store-password", PASSWORD,
                        "server.ssl.key-alias", ALIAS,
                        "lk-portal.dir", dir.toString()))
                .run(args);
    }

    /**
     * Makes portal.p12 (key and certificate for localhost), portal-trust.p12 (certificate only, the
     * shell's javax.net.ssl.trustStore) and portal.crt once; later starts reuse them.
     */
    static Path ensureKeyStore(Path dir) throws IOException, GeneralSecurityException, OperatorCreationException {
        Path p12 = dir.resolve("portal.p12");
        if (Files.exists(p12)) {
            return p12;
        }
        Files.createDirectories(dir);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=localhost, O=LK portal stand-in");
        Instant now = Instant.now();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.toEpochMilli()),
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(3650))), name, keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(ALIAS, cert);
        store(trust, dir.resolve("portal-trust.p12"));
        Files.writeString(dir.resolve("portal.crt"), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry(ALIAS, keyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{cert});
        store(keys, p12);
        return p12;
    }

    private static void store(KeyStore keyStore, Path path) throws IOException, GeneralSecurityException {
        try (OutputStream out = Files.newOutputStream(path)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
    }
}
