/*
 * Offers a version comparison helper next to a rollback entry point, with the Spring context, data
 * source and SpringLiquibase bean injected as fields.
 */
package ru.ixravik.uc.uccontainer.service;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;
import liquibase.servicelocator.LiquibaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseDataSource;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.ShellUpdateException;

/**
 * Реализация методов работы с liquibase
 *
 */
@Service
@LiquibaseService
@LiquibaseDataSource
public class LiquiBaseServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(LiquiBaseServiceImpl.class);
    
    @Autowired
    ConfigurableApplicationContext context;

    @Autowired
    DataSource dataSource;

    @Autowired
    SpringLiquibase springLiquibase;

    public void rollback( String version ) throws ShellUpdateException {
    }

    /**
     * Each dot-separated part is right-aligned to width 3 and followed by a line separator and a
     * dot, then the two strings are compared character by character. For 1.10 against 1.9 the
     * second parts become " 10" and "  9"; '1' outranks the space, so the result is positive.
     * Parts longer than three characters are not padded.
     */
    public int compareVersions(String versionNow, String versionNew) {
        
        StringBuffer versionNowFormatted = new StringBuffer();
        StringBuffer versionNewFormatted = new StringBuffer();

        for (String s : versionNow.split("\\."))
            versionNowFormatted.append(String.format("%3s%n", s)).append(".");
        
        for (String s : versionNew.split("\\."))
            versionNewFormatted.append(String.format("%3s%n", s)).append(".");

        return versionNowFormatted.compareTo(versionNewFormatted);
    }
}
