/*
 * Sets up two JPA stacks over embedded Derby. The primary data source, entity manager factory,
 * transaction manager and Liquibase run serve the config schema DCONVEYORCFG. The secondary set
 * serves the plugin schema DCONVEYOR and backs the repositories in the dao package. Creating the
 * primary data source clears stale Liquibase lock rows in both schemas when the matching marker
 * files exist. It also fills appProperties, which the secondary data source is built from, so the
 * primary source has to be created first.
 */
package ru.ixravik.uc.plugin.conveyor.config;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import liquibase.exception.LiquibaseException;
import liquibase.integration.spring.SpringLiquibase;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Slf4j
@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(
        basePackages = "ru.ixravik.uc.plugin.conveyor.dao",
        entityManagerFactoryRef = "secondaryEntityManagerFactory",
        transactionManagerRef = "secondaryTransactionManager"
)
public class DataSourceConfig {
    /**
     * Keys of appProperties; loadProperties fills every key except MAINDB_SCHEMA.
     */
    public static final String MAINDB_URL = "maindb.url";
    public static final String MAINDB_USER = "maindb.user";
    public static final String MAINDB_PASSWORD = "maindb.password";
    public static final String MAINDB_DRIVER = "maindb.driver";
    public static final String MAINDB_SCHEMA = "maindb.schema";

    /**
     * State shared between bean methods: firstDataSource caches the primary source, and
     * appProperties is set by primaryDataSource and later read by secondaryDataSource.
     */
    DataSource firstDataSource = null;
    DataSource secondDataSource = null;
    Map<String, String> appProperties = null;

    /**
     * Both markers resolve against the working directory; if one is present at startup, its
     * Liquibase lock table is emptied and the file is deleted.
     */
    private File lockFileConveyor = new File("cnv.lock"); //Файл-маркер блокировки таблиц БД расширения
    private File lockFileConveyorCfg = new File("cnvcfg.lock"); //Файл-маркер блокировки таблиц БД конфигурации


    /**
     * Returns fixed settings for the secondary source: the same embedded Derby database as the
     * primary, with empty user and password, so both sources open one database. The dataSource
     * argument is used only to clear the config-schema lock. If that throws an SQLException, the
     * trace is printed and the fixed map is still returned.
     */
    private Map<String, String> loadProperties(DataSource dataSource) {

        Map<String, String> map = new HashMap<>();

        map.put(MAINDB_URL, "jdbc:derby:data;create=true");
        map.put(MAINDB_USER, "");
        map.put(MAINDB_PASSWORD, "");
        map.put(MAINDB_DRIVER, "org.apache.derby.jdbc.EmbeddedDriver");

        try (Connection conn = dataSource.getConnection()) {
            Statement s = conn.createStatement();
            // Queries Derby's one-row dummy table to confirm the connection answers before the
            // lock table is touched; set.next() must run before the column can be read.
            ResultSet set = s.executeQuery("SELECT '1' AS ttt FROM sysibm.sysdummy1");
            set.next();
            System.out.println("####################### " + set.getString("ttt"));

            if (lockFileConveyorCfg.exists()) {
                log.info("БД настроек расширения была заблокирована, снятие блокировки");
                // CNVLOGCFGLOCK is the lock table primaryliquibase uses, so emptying it keeps a
                // stale lock from blocking the config changelog.
                s.executeUpdate("TRUNCATE TABLE DCONVEYORCFG.CNVLOGCFGLOCK");
                // If the marker cannot be deleted, only an error is logged, and the truncate
                // repeats on the next start.
                if (!lockFileConveyorCfg.delete()) {
                    log.error("Невозможно удалить файл блокировки: " + lockFileConveyorCfg.getAbsolutePath());
                }
                log.info("Успешно снята блокировка с БД настроек расширения");
            }

            conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Embedded Derby in the data directory, created on first use. Any spring.datasource.primary.*
     * properties are bound onto the built source after this method returns.
     */
    @Bean("primaryDataSource")
    @Primary
    @ConfigurationProperties(prefix = "spring.datasource.primary")
    public DataSource primaryDataSource() throws SQLException {
        // Repeat calls get the cached source, so the lock cleanup and the appProperties load
        // happen only once.
        if(firstDataSource != null)
            return firstDataSource;

        DataSourceBuilder dataSourceBuilder = DataSourceBuilder.create();

        dataSourceBuilder.driverClassName("org.apache.derby.jdbc.EmbeddedDriver");
        dataSourceBuilder.url("jdbc:derby:data;create=true");
        firstDataSource = dataSourceBuilder.build();

        // Must run before secondaryDataSource, which reads appProperties without a null check.
        appProperties = loadProperties(firstDataSource);

        // Unlike in loadProperties, an SQLException here is not caught, so an unreachable database
        // fails creation of this bean.
        Connection conn = firstDataSource.getConnection();
        Statement s = conn.createStatement();
        ResultSet set = s.executeQuery("SELECT '1' AS ttt FROM sysibm.sysdummy1");
        set.next();
        System.out.println("####################### " + set.getString("ttt"));

        if (lockFileConveyor.exists()) {
            log.info("БД расширения была заблокирована, снятие блокировки");
            // This lock table belongs to the secondary Liquibase run but is emptied through the
            // primary connection. That works because, with the values from loadProperties, both
            // sources open the same Derby database.
            s.executeUpdate("TRUNCATE TABLE DCONVEYOR.CNVLOGLOCK");

            if (!lockFileConveyor.delete()) {
                log.error("Невозможно удалить файл блокировки: " + lockFileConveyor.getAbsolutePath());
            }
            log.info("Успешно снята блокировка с БД расширения");
        }
        conn.close();
        return firstDataSource;
    }

    @Bean
    @ConfigurationProperties(prefix = "spring.datasource.secondary")
    public DataSource secondaryDataSource() {
        DataSourceBuilder dataSourceBuilder = DataSourceBuilder.create();
        // Driver, URL and credentials come from appProperties; any spring.datasource.secondary.*
        // properties are bound onto the returned source afterwards.
        dataSourceBuilder.driverClassName(appProperties.get(MAINDB_DRIVER));
        dataSourceBuilder.url(appProperties.get(MAINDB_URL));
        dataSourceBuilder.username(appProperties.get(MAINDB_USER));
        dataSourceBuilder.password(appProperties.get(MAINDB_PASSWORD));
        secondDataSource = dataSourceBuilder.build();
        return secondDataSource;
    }

    private Properties getAdditionalProperties(DataSource dataSource) {
        Properties props = new Properties();
        if(dataSource != null) {
            try(Connection connection = dataSource.getConnection()) {
                DatabaseMetaData meta = connection.getMetaData();
                if(meta != null) {
                    String driver = meta.getDriverName();
                    if(driver != null && driver.equalsIgnoreCase("org.apache.derby.jdbc.EmbeddedDriver")) {
                        props.put("hibernate.dialect", "org.hibernate.dialect.DerbyTenSevenDialect");
                        log.info("Установлен диалект Hibernate DerbyTenSevenDialect");
                    }
                }
            } catch (SQLException e) {
                log.error("Ошибка соединения с базой данных", e);
            }
        }
        return props;
    }

    @Bean
    @Primary
    public LocalContainerEntityManagerFactoryBean primaryEntityManagerFactory(
            EntityManagerFactoryBuilder builder,
            @Qualifier("primaryDataSource") DataSource dataSource
    ) {
        // Maps entities from the config.dao package; because the bean is @Primary, injection
        // without a qualifier receives this unit.
        LocalContainerEntityManagerFactoryBean emf = builder
                .dataSource(dataSource)
                .packages("ru.ixravik.uc.plugin.conveyor.config.dao")
                .persistenceUnit("primary")
                .build();

        return emf;
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean secondaryEntityManagerFactory(
            EntityManagerFactoryBuilder builder,
            @Qualifier("secondaryDataSource") DataSource dataSource
    ) {
        // Named in @EnableJpaRepositories, so repositories in the dao package, and the secondary
        // transaction manager, run against the secondary source.
        LocalContainerEntityManagerFactoryBean emf = builder
                .dataSource(dataSource)
                .packages("ru.ixravik.uc.plugin.conveyor.dao")
                .persistenceUnit("secondary")
                .build();

        return emf;
    }

    @Bean
    @Primary
    public PlatformTransactionManager primaryTransactionManager(
            @Qualifier("primaryEntityManagerFactory")
            EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }

    @Bean
    public PlatformTransactionManager secondaryTransactionManager(
            @Qualifier("secondaryEntityManagerFactory")
            EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }

    //Основная БД для настроек
    @Bean("primaryliquibase")
    @Primary
    public SpringLiquibase primaryliquibase(@Qualifier("primaryDataSource") DataSource dataSource) throws LiquibaseException {
        // Keeps the changelog and lock tables in DCONVEYORCFG; the lock table is the one
        // loadProperties empties when cnvcfg.lock exists.
        SpringLiquibase liquibase = new SpringLiquibase();
        liquibase.setLiquibaseSchema("DCONVEYORCFG");
        liquibase.setDatabaseChangeLogTable("CNVLOGCFG");
        liquibase.setDatabaseChangeLogLockTable("CNVLOGCFGLOCK");

        liquibase.setChangeLog("db/changelog/db.changelog-config.xml");
        liquibase.setDataSource(dataSource);
        return liquibase;
    }
    @Bean("secondaryliquibase")
    public SpringLiquibase secondaryLiquibase(@Qualifier("secondaryDataSource") DataSource dataSource) throws LiquibaseException, InterruptedException, SQLException {
        // Applies the main changelog into DCONVEYOR with lock table CNVLOGLOCK, which
        // primaryDataSource empties when cnv.lock exists.
        SpringLiquibase liquibase = new SpringLiquibase();
        liquibase.setLiquibaseSchema("DCONVEYOR");
        liquibase.setDatabaseChangeLogTable("CNVLOG");
        liquibase.setDatabaseChangeLogLockTable("CNVLOGLOCK");

        liquibase.setChangeLog("db/changelog/db.changelog-maindb.xml");
        liquibase.setDataSource(dataSource);
        return liquibase;
    }



}
