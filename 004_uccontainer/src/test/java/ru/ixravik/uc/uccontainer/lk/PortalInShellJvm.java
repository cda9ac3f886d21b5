package ru.ixravik.uc.uccontainer.lk;

import java.nio.file.Path;

import org.springframework.context.ConfigurableApplicationContext;

import ru.ixravik.uc.lkportal.LkPortalApplication;

/**
 * The portal stand-in started in a shell test's JVM on 443 (the shell always calls https://<cabinet.host>:443),
 * its certificate in the JVM trust store.
 */
public final class PortalInShellJvm {

    private PortalInShellJvm() {
    }

    /** dir: where the portal makes its certificate (portal.crt) and trust store (portal-trust.p12). */
    public static ConfigurableApplicationContext start(Path dir) throws Exception {
        // the shell's classpath and application.properties are seen by the portal too: no DB, no security
        ConfigurableApplicationContext portal = LkPortalApplication.start("--lk-portal.dir=" + dir, "--lk-portal.tasks=Zadacha_2-1",
                "--server.port=443", "--spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration,"
                        + "org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration,"
                        + "org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration,"
                        + "org.springframework.boot.actuate.autoconfigure.security.servlet.ManagementWebSecurityAutoConfiguration");
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("portal-trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return portal;
    }
}
