/*
 * Supplies version strings for the conveyor, the vkord component and the xbrl core, plus the user
 * manual as a download. Once the application is ready, it fetches the core version asynchronously
 * through XbrlCoreVersionFetcher and stores it in the key-value table. getCoreVersion reads it
 * back from that table. The other versions come straight from configuration properties.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.plugin.conveyor.dao.KeyValue;
import ru.ixravik.uc.plugin.conveyor.dao.repo.KeyValueRepo;
import ru.ixravik.uc.plugin.conveyor.tools.ExportFileTools;

@Service
public class VersionsService {
    private static final Logger log = LoggerFactory.getLogger(VersionsService.class);
    /**
     * Read only by getConveyorVersion; e.g. version 1.4 yields "1.4 от " followed by the
     * project.date value.
     */
    @Value("${project.version}")
    String projectVersion;
    @Value("${project.date}")
    String projectDate;

    @Value("${vkord.version}")
    String vkordVersion;

    @Autowired
    KeyValueRepo keyValueRepo;

    @Autowired
    private XbrlCoreVersionFetcher xbrlCoreVersionFetcher;


    /**
     * Prefix used both to clear and to look up the stored core version.
     */
    private static final String CORE_VERSION = "coreversion";

    @EventListener(ApplicationReadyEvent.class)
    public void init() {
        // Runs after the application is ready and returns before the fetch finishes, because the
        // chain is only subscribed to, never blocked on.
        updateCoreVersionAsync();
    }

    private void updateCoreVersionAsync() {
        xbrlCoreVersionFetcher.fetchCoreVersion()
                .doOnSuccess(version -> {
                    try {
                        // Old rows under the prefix are removed first, so the first match that
                        // getCoreVersion takes is the value saved here.
                        keyValueRepo.deleteByKeyPrefix(CORE_VERSION);
                        KeyValue keyValue = KeyValue.createStringKeyValue(CORE_VERSION, version);
                        keyValueRepo.save(keyValue);
                        log.info("Core version updated: {}", version);
                    } catch (Exception e) {
                        log.error("Failed to save core version to DB", e);
                    }
                })
                .doOnError(e -> log.error("Failed to fetch core version after retries", e))
                .subscribe();
    }
    public String getCoreVersion() {
        List<KeyValue> coreVersion = keyValueRepo.selectByKeyPrefix(CORE_VERSION);
        // Empty string when no row with the prefix exists yet.
        return coreVersion.isEmpty() ? "" : coreVersion.get(0).getStringVal();
    }

    public String getVkordVersion() {
        return vkordVersion;
    }

    public String getConveyorVersion() {
        return projectVersion + " от " + projectDate;
    }

    /**
     * Получение руководства пользователя
     *
     * @return Файл руководства пользователя в формате pdf
     */
    public ResponseEntity<Object> unloadUserManual() {

        String path = "docs";
        String fileName = "conveyor_user_manual.pdf";

        Path pathFileDoc = Path.of(path, fileName);
        // The relative path resolves against the process working directory, and a missing file
        // gives 404.
        if (!Files.exists(pathFileDoc)) {
            return ResponseEntity.notFound().build();
        }
        return ExportFileTools.getFileResponseEntity(pathFileDoc, MediaType.APPLICATION_OCTET_STREAM);
    }
}
