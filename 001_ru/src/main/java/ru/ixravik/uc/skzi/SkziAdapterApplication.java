/*
 * Starts the adapter as a Spring Boot application; methods marked as scheduled run because
 * scheduling is enabled.
 */
package ru.ixravik.uc.skzi;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The SKZI adapter plug-in (plugin.id 10001).
 */
@SpringBootApplication
@EnableScheduling
public class SkziAdapterApplication {

    public static void main(String[] args) {
        // Arguments of the form --key=value become Spring properties.
        SpringApplication.run(SkziAdapterApplication.class, args);
    }
}
