package ru.ixravik.uc.uccontainer;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URI;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.retry.annotation.EnableRetry;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugins;
import ru.ixravik.uc.uccontainer.service.AppService;
import ru.ixravik.uc.uccontainer.trayicon.service.TrayIconService;
import ru.ixravik.uc.uccontainer.utils.SystemUtils;
import ru.ixravik.uc.uccontainer.utils.XmlSerializer;

/**
 * Start class of the shell. main runs the application (with DeltaInitializer, non-headless where a
 * display exists) until its context is closed (GET /app/stop, the stop file, the tray's Exit); after
 * setRestartMode() the closed context is followed by a new one. On the final exit the bundled
 * PostgreSQL is stopped where DeltaInitializer started it.
 */
@SpringBootApplication
@EnableCaching
@EnableRetry
public class DeltaCoreApplication {

    private static final Logger log = LoggerFactory.getLogger(DeltaCoreApplication.class);

    private static volatile boolean restartMode;
    private static volatile ConfigurableApplicationContext context;

    public static void main(String[] args) {
        int exitCode = 0;
        try {
            run(args);
        } catch (RuntimeException e) {
            // SpringApplication has reported the failure
            exitCode = 1;
        }
        System.exit(exitCode);
    }

    /**
     * Runs the shell, again after each restart, and returns once it has stopped for good.
     */
    public static void run(String[] args) {
        try {
            do {
                restartMode = false;
                try {
                    // Spring Boot would force a headless JVM; here the JVM decides (a display present,
                    // or -Djava.awt.headless), so the tray and its dialogs come up wherever they can.
                    new SpringApplicationBuilder(DeltaCoreApplication.class)
                            .headless(GraphicsEnvironment.isHeadless())
                            .initializers(new DeltaInitializer(), ctx -> context = ctx)
                            .run(args);
                } catch (RuntimeException e) {
                    // a restart asked for while the start was finishing closes the context under it
                    if (!restartMode) {
                        throw e;
                    }
                }
                awaitClose(context);
                if (restartMode) {
                    log.info("Перезапуск оболочки");
                }
            } while (restartMode);
        } finally {
            String startPg = context == null ? "no"
                    : context.getEnvironment().getProperty("delta.db.startpostgresql", "yes").toLowerCase(Locale.ROOT);
            if (!("no".equals(startPg) || "0".equals(startPg))) {
                DeltaInitializer.stopPostgreSQL();
            }
        }
    }

    /** Waits until the context has been closed completely (its web server stopped). */
    private static void awaitClose(ConfigurableApplicationContext ctx) {
        try {
            while (ctx.isActive()) {
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** After the context closes, the shell starts again. */
    public static void setRestartMode() {
        restartMode = true;
    }

    /** Opens the shell's start page in the user's browser. */
    public static void startBrowser() {
        String port = context.getEnvironment().getProperty("local.server.port",
                context.getEnvironment().getProperty("server.port", "8080"));
        String url = "http://localhost:" + port + "/";
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else if (SystemUtils.isLinux()) {
                new ProcessBuilder("xdg-open", url).start();
            } else {
                new ProcessBuilder("cmd", "/c", "start", url).start();
            }
        } catch (Exception e) {
            log.error("Не удалось открыть браузер: {}", url, e);
        }
    }

    /**
     * Before the jobs run: the shell's folders, ~/.delta (stop file, plug-in routes), an empty plug-in
     * tmp folder and, on a fresh install, an empty plug-in register.
     */
    @EventListener(ContextRefreshedEvent.class)
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public void prepareFolders(ContextRefreshedEvent event) {
        new File(System.getProperty("user.home"), ".delta").mkdirs();
        AppService appService = event.getApplicationContext().getBean(AppService.class);
        appService.checkDirectoriesStructure();
        appService.cleanPluginsTmpDir();
        File register = new File(event.getApplicationContext().getBean(ConfigProperties.class).getPluginBackendXmlPath());
        if (!register.exists()) {
            new XmlSerializer<>(register, Plugins.class).write(new Plugins());
        }
    }

    /** The tray icon is shown when the JVM has a GUI and delta.tray.icon is yes. */
    @EventListener(ApplicationReadyEvent.class)
    public void createTrayIcon(ApplicationReadyEvent event) {
        context = event.getApplicationContext();
        String trayIcon = context.getEnvironment().getProperty("delta.tray.icon", "no").toLowerCase(Locale.ROOT);
        if ("yes".equals(trayIcon) || "y".equals(trayIcon)) {
            context.getBeanProvider(TrayIconService.class).ifAvailable(TrayIconService::createTrayIcon);
        }
    }

    @EventListener(ContextClosedEvent.class)
    public void removeTrayIcon(ContextClosedEvent event) {
        ObjectProvider<TrayIconService> tray = event.getApplicationContext().getBeanProvider(TrayIconService.class);
        tray.ifAvailable(TrayIconService::removeTrayIcon);
    }
}
