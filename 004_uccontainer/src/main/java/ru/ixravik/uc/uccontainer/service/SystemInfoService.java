/*
 * Builds a SystemInfo record holding the JVM vendor and runtime version plus a readable OS name
 * and version, all taken from JVM system properties. getInfo chooses a branch by substring of the
 * OS name. Only the Linux branch goes further: getLinuxDistributionInfo reads /etc/os-release into
 * the private OsInfo pair. Read errors are logged and turned into a fallback label, never thrown
 * to the caller.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.service.email.SystemInfo;

@Service
public class SystemInfoService {
    private static final Logger log = LoggerFactory.getLogger(SystemInfoService.class);

    public SystemInfo getInfo() {
        // Lowercasing makes the substring checks case-insensitive; an OS matching none of the
        // three branches leaves both name and version as empty strings.
        String osName = System.getProperty("os.name").toLowerCase();
        String osPrettyName = "";
        String osVersion = "";
        if (osName.contains("win")) {
            osPrettyName = "Windows";
            osVersion = System.getProperty("os.version");
        } else if (osName.contains("mac")) {
            osPrettyName = "macOS";
            osVersion = System.getProperty("os.version");
        } else if (osName.contains("linux")) {
            OsInfo linuxInfo = getLinuxDistributionInfo();
            osPrettyName = linuxInfo.getPrettyName();
            osVersion = linuxInfo.getVersion();
        }

        return SystemInfo.builder()
                .jvmVendor(System.getProperty("java.vendor"))
                .jvmVersion(System.getProperty("java.runtime.version"))
                .osName(osPrettyName)
                .osVersion(osVersion)
                .build();
    }

    /**
     * Every exit returns an OsInfo; a missing or unreadable file falls back to the os.version
     * property as the version.
     */
    private OsInfo getLinuxDistributionInfo() {
        try {
            Properties osRelease = new Properties();
            Path osReleasePath = Paths.get("/etc/os-release");

            if (!Files.exists(osReleasePath)) {
                return new OsInfo("Linux (неизвестный дистрибутив)", System.getProperty("os.version"));
            }
            try (InputStream input = Files.newInputStream(osReleasePath)) {
                // Properties parses the KEY=value lines but keeps surrounding quotes as part of
                // the value.
                osRelease.load(input);
            }
            // A non-blank PRETTY_NAME loses one leading and one trailing quote, so "Ubuntu 22.04
            // LTS" in quotes becomes Ubuntu 22.04 LTS; otherwise NAME (default Linux) is used,
            // with VERSION_ID appended after a space when present.
            String prettyName = Optional.ofNullable(osRelease.getProperty("PRETTY_NAME"))
                    .filter(s -> !s.trim().isEmpty())
                    .map(s -> s.replaceAll("^\"|\"$", ""))
                    .orElseGet(() -> {
                        String name = osRelease.getProperty("NAME", "Linux");
                        String versionId = osRelease.getProperty("VERSION_ID", "");
                        return versionId.isEmpty() ? name : name + " " + versionId;
                    });

            // A blank or absent VERSION_ID falls back to os.version.
            String version = Optional.ofNullable(osRelease.getProperty("VERSION_ID"))
                    .filter(s -> !s.trim().isEmpty())
                    .orElseGet(() -> System.getProperty("os.version"));

            log.info("Обнаружен Linux дистрибутив: {}", prettyName);
            return new OsInfo(prettyName, version);

        } catch (IOException e) {
            log.warn("Ошибка чтения /etc/os-release", e);
            return new OsInfo("Linux (ошибка чтения)", System.getProperty("os.version"));
        }
    }

    /**
     * Внутренний класс для хранения информации об ОС
     */
    @Data
    @AllArgsConstructor
    private static class OsInfo {
        private String prettyName;
        private String version;
    }
}
