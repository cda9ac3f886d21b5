/*
 * Starts the Spring Boot plugin with Feign clients enabled. Before Spring runs, it sets the shell
 * address from a system property. It then writes a start entry through LoggerAPIService once the
 * context is ready, and an exit entry when the context shuts down. The static shell fields are
 * written only in main, before the context starts, so every bean reads their final values.
 */
package ru.ixravik.uc.plugin.conveyor;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.event.EventListener;

import ru.ixravik.uc.plugin.conveyor.service.logger.ActionStates;
import ru.ixravik.uc.plugin.conveyor.service.logger.ConveyorActions;
import ru.ixravik.uc.plugin.conveyor.service.logger.LoggerAPIService;

@Slf4j
@SpringBootApplication
@EnableFeignClients
public class ConveyorApplication {

    public final static String PLUGIN_NAME = "conveyor"; //Наименование расширения для лога
    public final static String PLUGIN_CODE = "140114"; //Код расширения для лога

    public static int shellPort = 8080; //Порт
    public static final String shellHost = "localhost"; //Хост
    public static String shellUrl = "http://" + shellHost; //URL для шелла

    @Autowired
    private LoggerAPIService loggerAPIService;

    public static void main(String[] args) {
        // A non-numeric delta.shell.port makes parseInt throw and stops startup. Without the
        // property, the default 8080 is kept and shellUrl ends as the host followed by ":8080".
        shellPort = Integer.parseInt(
                System.getProperty("delta.shell.port", String.valueOf(shellPort))
        );
        shellUrl += ":" + shellPort;
        log.info("Рабочий каталог: {}", System.getProperty("user.dir"));
        log.info("Каталог Java: {}", System.getProperty("java.home"));
        SpringApplication.run(ConveyorApplication.class, args);
    }

    /**
     * Runs only after the application has fully started, so the start entry is written only when
     * the whole context came up without failing.
     */
    @EventListener(ApplicationReadyEvent.class)
    private void init() {
        loggerAPIService.singleOperation(ConveyorActions.CONVEYOR_START,
                "Расширение \"Конвейер\" запущено",
                ActionStates.EXECUTED.Id());
    }

    @PreDestroy
    private void stop() {
        loggerAPIService.singleOperation(ConveyorActions.CONVEYOR_EXIT,
                "Расширение \"Конвейер\" остановлено",
                ActionStates.EXECUTED.Id());
    }

}
