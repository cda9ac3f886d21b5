/*
 * Once Spring reports the application ready, this reads the configured start-browser setting and
 * may call DeltaCoreApplication.startBrowser.
 */
package ru.ixravik.uc.uccontainer.utils;

import java.awt.GraphicsEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.DeltaCoreApplication;
import ru.ixravik.uc.uccontainer.config.ConfigProperties;

@Component
public class DefaultBrowserLauncher {

    private static final Logger log = LoggerFactory.getLogger(DefaultBrowserLauncher.class);

    private static final String DELTA_PROTOCOL = "http";
    private static final String DELTA_HOST = "localhost";
    private static final String DELTA_SHELL_PATH = "/";

    @Autowired
    private ConfigProperties configProperties;

    @Value("${server.port}")
    private String shellPort;

    @EventListener({ApplicationReadyEvent.class})
    private void init() {
        String browserYes = configProperties.getStartBrowser().toLowerCase();
        // The value is lowercased first, so "Y" and "YES" also count. "y" opens a browser only
        // when a display is available, and "yes" opens one even in headless mode. Any other value,
        // such as "n" or an empty string, leaves the browser closed.
        if ((!GraphicsEnvironment.isHeadless() && "y".equals(browserYes)) || "yes".equals(browserYes)) {
            log.info("Запуск web-браузера");
                DeltaCoreApplication.startBrowser();
        }
    }

}
