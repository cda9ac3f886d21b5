/*
 * Prepares the Spring environment before the application context is used, with initialize running
 * five steps in a fixed order. It empties a per-user cache directory under APPDATA and loads
 * delta.config from the parent of the working directory as the top property source. It then puts a
 * second map in front of that one, holding the Jasypt settings and the decrypted
 * delta.db.password. Next it may launch the bundled PostgreSQL through scripts under sqldb/, and
 * finally opens a plain JDBC connection from the spring.datasource.* properties to reset the
 * changelog lock row. The file, process and database steps catch and log their errors instead of
 * aborting startup.
 */
package ru.ixravik.uc.uccontainer;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;

import ru.ixravik.uc.uccontainer.utils.JasyptEncryptor;
import ru.ixravik.uc.uccontainer.utils.SystemUtils;

public class DeltaInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final Logger log = LoggerFactory.getLogger(DeltaInitializer.class);

    /**
     * Releases the changelog lock row with ID=1, so a lock left set is cleared before anything
     * else reads it; this form with the FALSE literal is used for any driver not matched as Oracle
     * or Microsoft.
     */
    private final static String sqlClearLock = "UPDATE DATABASECHANGELOGLOCK SET LOCKED=FALSE, LOCKGRANTED=null, LOCKEDBY=null where ID=1";
    /**
     * The Oracle and SQL Server variants write the numeric 0 instead of the FALSE literal for the
     * lock flag.
     */
    private final static String sqlClearLockOracle = "UPDATE DATABASECHANGELOGLOCK SET LOCKED=0, LOCKGRANTED=null, LOCKEDBY=null where ID=1";
    private final static String sqlClearLockMSSQL = "UPDATE DATABASECHANGELOGLOCK SET LOCKED=0, LOCKGRANTED=null, LOCKEDBY=null where ID=1";

    @Override
    public void initialize(ConfigurableApplicationContext ac) {
        log.info("Initializer begin");
        // clear cache dir
        clearCasheRoamingDir();
        // delta.config is registered before the later steps, so its keys are visible to the
        // password, startpostgresql and datasource lookups that follow; PostgreSQL is started
        // before the lock reset tries to connect.
        readAndSetDeltaConfig(ac);
        decryptDeltaDbPassword(ac);
        startPG(ac);
        clearChangeLogLock(ac);
    }

    /**
     * Builds its own short-lived JDBC connection rather than using any pooled datasource. The
     * password from spring.datasource.password is passed through the Jasypt decryptor first. A
     * missing driver class name skips the reset entirely.
     */
    private void clearChangeLogLock(ConfigurableApplicationContext ac) {
        log.debug("start clear ChangeLogLock...");
        ConfigurableEnvironment ce = ac.getEnvironment();
        String username = ce.getProperty("spring.datasource.username");
        String password = ce.getProperty("spring.datasource.password");
        password = JasyptEncryptor.decryptProperty(password);
        String url = ce.getProperty("spring.datasource.url");
        String driver = ce.getProperty("spring.datasource.driver-class-name");
        if (driver == null){
            log.error("DB driver not set. delta.config, delta.db.driver");
            return;
        }
        String sql;
        // The SQL is picked by a substring of the driver class name: "oracle.jdbc.OracleDriver"
        // selects the Oracle form, "com.microsoft.sqlserver.jdbc.SQLServerDriver" the SQL Server
        // form, and "org.postgresql.Driver" falls through to the FALSE-literal form.
        if (driver.toLowerCase().contains("oracle")) {
            sql = sqlClearLockOracle;
        } else if (driver.toLowerCase().contains("microsoft")) {
            sql = sqlClearLockMSSQL;
        } else {
            sql = sqlClearLock;
        }

        // Errors from connecting or from the update are all handled by the outer catch, so
        // initialization continues even when the database is unreachable; the try-with-resources
        // blocks close the statement and connection in both cases.
        try (Connection connection = getNewConnection(driver, url, username, password)) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                int clearLock = preparedStatement.executeUpdate();
                log.info("Clear DATABASECHANGELOGLOCK:{}", clearLock);
            } catch (SQLException throwables) {
                throw throwables;
            }
        } catch (SQLException throwables) {
            log.error("Error clear DATABASECHANGELOGLOCK:{}", throwables.getLocalizedMessage());
            // SQLException is iterable over its chain of causes and next exceptions, so each
            // linked message is logged at debug level.
            for (Throwable throwable : throwables) {
                log.debug(throwable.getMessage());
            }
        } finally {
            log.debug("finish clear ChangeLogLock...");
        }
    }

    /**
     * The scripts are resolved against sqldb/ under the working directory. Any OS not starting
     * with "linux" is treated as Windows. On Linux the call waits for the script to exit before
     * logging success.
     */
    public static void startPostgreSQL() {
        log.info("Запуск встроенного PostgreSQL...");
        if (System.getProperty("os.name").toLowerCase().startsWith("linux")) {
            //for Linux
            try {
                ProcessBuilder pb = new ProcessBuilder("bash", "-c", "cd sqldb/ && ./start_sqldb.sh");
                // waitFor blocks until the start script exits, so the lock reset later in
                // initialize connects only after the script has finished.
                pb.inheritIO().start().waitFor();
                log.info("Команда запуска встроенного PostgreSQL успешно выполнена");
            } catch (IOException e) {
                log.error("Ошибка запуска встроенного PostgreSQL", e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that waitFor cleared, so callers further up can
                // still see the interruption.
                Thread.currentThread().interrupt();
                log.error("Ошибка запуска встроенного PostgreSQL", e);
            }
        } else {
            //for Windows
            SystemUtils.executeCmdIgnoreException(Charset.forName("windows-1251"), System.getProperty("user.dir") + "/sqldb/start_sqldb.bat");
        }
    }

    public static void stopPostgreSQL() {
        log.info("Остановка встроенного PostgreSQL...");
        if (System.getProperty("os.name").toLowerCase().startsWith("linux")) {
            //for Linux
            try {
                ProcessBuilder pb = new ProcessBuilder("bash", "-c", "cd sqldb/ && ./stop_sqldb.sh");
                // Unlike the start path this does not wait for the script, so the success message
                // only means the process was launched.
                pb.start();
                log.info("Команда остановки встроенного PostgreSQL успешно выполнена");
            } catch (IOException e) {
                log.error("Ошибка остановки встроенного PostgreSQL", e);
            }
        } else {
            //for Windows
            SystemUtils.executeCmdIgnoreException(Charset.forName("windows-1251"), System.getProperty("user.dir") + "/sqldb/stop_sqldb.bat");
        }
    }

    private void startPG(ConfigurableApplicationContext ac) {
        ConfigurableEnvironment ce = ac.getEnvironment();
        log.info("check option delta.db.startpostgresql...");
        String deltaDbStartpostgresql = ce.getProperty("delta.db.startpostgresql");
        // An unset property counts as "yes", so the bundled database starts by default.
        String startpostgresql = deltaDbStartpostgresql != null ?
                deltaDbStartpostgresql.toLowerCase(Locale.ROOT) :
                "yes";
        // Only "no" or "0" (in any case) disables the start; for example "false" or "off" still
        // launches PostgreSQL.
        if (!(startpostgresql.equalsIgnoreCase("no") || startpostgresql.equalsIgnoreCase("0"))) {
            log.info("starting PostgreSQL...");
            startPostgreSQL();
        }
    }

    private void decryptDeltaDbPassword(ConfigurableApplicationContext ac) {
        ConfigurableEnvironment ce = ac.getEnvironment();

        // Property map that becomes the top source, holding the Jasypt encryptor password and the
        // decrypted delta.db.password.
        Map<String, Object> map = new HashMap<>();

        //init pass for jasypt decryptor
        map.put("jasypt.encryptor.password", "<jasypt-encryptor-password>");
        //decrypt
        String deltaDbPassword = ce.getProperty("delta.db.password");
        // When delta.db.password is absent, the map holds only the Jasypt password.
        if (deltaDbPassword != null) {
            deltaDbPassword = JasyptEncryptor.decryptProperty(deltaDbPassword);
            map.put("delta.db.password", deltaDbPassword);
        }

        MutablePropertySources propertySources = ce.getPropertySources();
        // Added after delta-config-map, so this map now comes first: an encrypted
        // delta.db.password from delta.config is shadowed by its decrypted value here.
        propertySources.addFirst(new MapPropertySource("newmap", map));
    }

    private Map<String, Object> readDeltaConfigFile() {
        Map<String, Object> deltaConfigMap = new HashMap<>();
        //delta.config
        Path appPath = Path.of(System.getProperty("user.dir")).getParent();
        // The file lives one level above the working directory, for example user.dir /opt/app/bin
        // gives /opt/app/delta.config; a root working directory has no parent and yields an empty
        // map.
        if (appPath == null) return deltaConfigMap;

        Path configPath = Path.of(appPath.toFile().getAbsolutePath(), "delta.config");
        if (!configPath.toFile().exists()) {
            return deltaConfigMap;
        }
        Properties deltaConfigProperties = new Properties();
        try (FileInputStream fio = new FileInputStream(configPath.toFile())) {
            deltaConfigProperties.load(fio);

            // Each entry is copied as is; a delta.uaa.url or delta.jwk.url value is also copied to
            // jwk-set-uri, and if both keys are present the one iterated last wins, since
            // Properties has no fixed order.
            for (Map.Entry<Object, Object> objectObjectEntry : deltaConfigProperties.entrySet()) {
                deltaConfigMap.put((String) objectObjectEntry.getKey(), objectObjectEntry.getValue());

                //если в properties задано uaa url, то добавим в мап для установки свойства spring.security.oauth2.resourceserver.jwt.jwk-set-uri
                if (objectObjectEntry.getKey() instanceof String &&
                        (
                                objectObjectEntry.getKey().equals("delta.uaa.url") ||
                                        objectObjectEntry.getKey().equals("delta.jwk.url")
                        )
                ) {
                    deltaConfigMap.put("spring.security.oauth2.resourceserver.jwt.jwk-set-uri",
                            objectObjectEntry.getValue());
                }
            }

            return deltaConfigMap;
        } catch (IOException e) {
            // load fails before the copy loop runs, so the map returned here is empty.
            log.warn("error reading delta.config", e);
            return deltaConfigMap;
        }
    }

    private void readAndSetDeltaConfig(ConfigurableApplicationContext ac) {
        // читаем файл delta.config из папки выше
        ConfigurableEnvironment env = ac.getEnvironment();
        MutablePropertySources propertySources = env.getPropertySources();

        propertySources.addFirst(new MapPropertySource("delta-config-map", readDeltaConfigFile()));
    }

    /**
     * Shared by the lock reset only; a failure is logged here and rethrown for the caller's catch.
     */
    private Connection getNewConnection(String driver, String url, String user, String passwd) throws SQLException {
        try {
            // A driver class that cannot be loaded only logs a warning; DriverManager may still
            // find a driver registered through the service loader.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            log.warn("Error while register Driver: {}", e.getLocalizedMessage());
        }

        try {
            Connection connection = DriverManager.getConnection(url, user, passwd);
            log.info("get connection {} for {}", url, user);
            return connection;
        } catch (SQLException throwables) {
            log.error("Error while get Connection: {}", throwables.getLocalizedMessage());
            throw throwables;
        }
    }

    /**
     * Чистим кэш для Windows в папке
     * %APPDATA%/delta/cache
     */
    private static void clearCasheRoamingDir() {
        String appData = System.getenv("APPDATA");
        // APPDATA is normally set only on Windows, so on other systems this step does nothing.
        if (appData != null && appData.length() > 0) {
            Path deltaRoaming = Paths.get(appData, "delta", "cache");
            try {
                // cleanDirectory deletes the contents but keeps the directory itself; a missing
                // directory raises an error that the catch turns into a warning.
                FileUtils.cleanDirectory(deltaRoaming.toFile());
                log.info("Cleared %APPDATA%/delta/cache dir for Windows.");
            } catch (Exception e) {
                log.warn(String.format("Error while clear dir %s", deltaRoaming.toFile().getAbsolutePath()));
            }
        }
    }
}
