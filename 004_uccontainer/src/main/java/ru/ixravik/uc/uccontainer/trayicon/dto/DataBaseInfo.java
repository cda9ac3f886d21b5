/*
 * Immutable snapshot of one database check: product name, version, connection status and check
 * time. DataBaseDetector builds one from its cached fields on each call, and consumers read it
 * only through the getters.
 */
package ru.ixravik.uc.uccontainer.trayicon.dto;

import java.time.LocalDateTime;

public class DataBaseInfo {
    private final String databaseName;
    private final String databaseVersion;
    private final StatusType status;
    private final LocalDateTime lastCheckTime;

    public String getDatabaseName() {
        return databaseName;
    }

    public String getDatabaseVersion() {
        return databaseVersion;
    }

    public StatusType getStatus() {
        return status;
    }

    public LocalDateTime getLastCheckTime() {
        return lastCheckTime;
    }

    /**
     * Values are stored as given with no null checks, so status and time may be null when no check
     * has yet succeeded.
     */
    public DataBaseInfo(final String databaseName,
                        final String databaseVersion,
                        final StatusType status,
                        final LocalDateTime lastCheckTime) {
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
        this.status = status;
        this.lastCheckTime = lastCheckTime;
    }
}
