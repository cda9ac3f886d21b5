/*
 * Spring service that checks the injected DataSource by running a trivial query and reports the
 * result as a DataBaseInfo. Product name and version come from connection metadata on the first
 * successful connection and are then cached in fields. Status and check time are overwritten on
 * each call. The getters return the same cached fields between calls, without running a new check.
 */
package ru.ixravik.uc.uccontainer.trayicon.service;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.trayicon.dto.DataBaseInfo;
import ru.ixravik.uc.uccontainer.trayicon.dto.StatusType;

@Service
public class DataBaseDetector {

    private static final Logger log = LoggerFactory.getLogger(DataBaseDetector.class);

    @Autowired
    private DataSource dataSource;
    private StatusType isDatabaseStatus;
    private LocalDateTime lastCheckTime;
    private String databaseType;
    private String databaseVersion;
    private DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Connection, statement and result set are opened in try-with-resources, so all three close
     * even when the query fails.
     */
    public DataBaseInfo getDataBaseInfo() {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT 1")) { // ✅ Простой запрос для проверки

            // Определяем тип БД
            if ((databaseType == null || databaseType.isEmpty()) && (databaseVersion == null || databaseVersion.isEmpty())) {
                // Metadata is read only while both name and version are still empty, so it is
                // fetched once and reused on later calls.
                DatabaseMetaData metaData = connection.getMetaData();
                databaseType = metaData.getDatabaseProductName();
                databaseVersion = metaData.getDatabaseProductVersion();
            }
            // If the query returns no row, status and time keep their previous values, which are
            // null before any check.
            if (resultSet.next()) {
                isDatabaseStatus = StatusType.CONNECT;
                lastCheckTime = LocalDateTime.now();
            }
        } catch (Exception e) {
            // Any exception, including failure to get a connection, marks the database
            // disconnected; the logged name is null if no connection has ever succeeded.
            isDatabaseStatus = StatusType.DISCONNECT;
            lastCheckTime = LocalDateTime.now();
            log.error("Ошибка соединения с базой данных " + databaseType);
        }
        return new DataBaseInfo(
                databaseType,
                databaseVersion,
                isDatabaseStatus,
                lastCheckTime
        );
    }

    public StatusType getIsDatabaseStatus() {
        return isDatabaseStatus;
    }

    public LocalDateTime getLastCheckTime() {
        return lastCheckTime;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public String getDatabaseVersion() {
        return databaseVersion;
    }
}
