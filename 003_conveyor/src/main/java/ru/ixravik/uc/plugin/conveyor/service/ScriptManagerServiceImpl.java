/*
 * Starts and stops the two backends the conveyor depends on, the XBRL core and VKORD, and forwards
 * report import and export to the core library singleton. Both start methods run when Spring
 * publishes ApplicationReadyEvent, and each sets a static flag. isReady is true only once both
 * flags are set. VKORD is optionally launched as a child java process and then polled over HTTP
 * until it answers, and library results are copied into the conveyor's own Result type.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClient;

import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.service.ActionXbrlCoreService;

@Service
public class ScriptManagerServiceImpl implements ScriptManagerService {

    private static final Logger log = LoggerFactory.getLogger(ScriptManagerServiceImpl.class);
    private static final String NOT_AVAILABLE = "Сервис недоступен";

    /**
     * Port of the local shell, read from the delta.shell.port system property with 8080 as the
     * default; the operation log is fetched from its /logger/ref-actions endpoint.
     */
    private final String shellPort = System.getProperty("delta.shell.port", "8080");
    private final URI loggerURI = URI.create(String.format("http://localhost:%s/logger/ref-actions", shellPort));

    private final WebProperties webProperties;

    /**
     * Set only when vkordStart launches VKORD locally; otherwise it stays null and stopVKORD goes
     * through its catch branch.
     */
    private Process vkordProcess;
    /**
     * Static so that the static isReady can read them; this class never resets them to false.
     */
    private static boolean isVkordReady = false;
    private static boolean isXbrlReady = false;

    private final ActionXbrlCoreService coreService = ActionXbrlCoreService.getInstance();

    @Override
    public Result getOperList() {
        // Only connection-level failures (ResourceAccessException) become the code 1 result; HTTP
        // error statuses raise other RestTemplate exceptions that reach the caller.
        RestTemplate restTemplate = new RestTemplate();
        try {
            ResponseEntity<Result> resp = restTemplate.getForEntity(loggerURI, Result.class);
            return resp.getBody();
        } catch (ResourceAccessException hostError) {
            log.error(NOT_AVAILABLE, hostError);
            return new Result(1, NOT_AVAILABLE, null);
        }
    }

    /**
     * Старт ядра из jar-файла. Происходит на любом окружении
     *
     * @return Result
     */
    @EventListener(ApplicationReadyEvent.class)
    public Result xbrlCoreStart() throws URISyntaxException, IOException {
        // Without local start the conveyor uses the core already running at xbrlCore.url.
        if (!webProperties.CORE_NEED_LOCAL_START) {
            log.info("Core address: {}", webProperties.CORE_URL);
            isXbrlReady = true;
            return new Result(0, "XBRLCore is not started locally");
        }
        // Путь к текущей рабочей директории
        String dir = System.getProperty("user.dir");
        // The kernel is unpacked into the working directory. If extraction from the packaged jar
        // throws, extraction from the project classpath is tried, and a failure there propagates
        // out of the listener.
        log.info("Распаковка XBRL-ядра в каталог: {}", dir);
        try {
            coreService.unpackingKernelFromJar(dir);
        } catch (Exception e) {
            log.error("Ошибка распаковки ядра ", e);
            // Если распаковать из jar-файла не удалось, то пробуем распаковать из библиотеки напрямую
            log.info("Попытка распаковки ядра из jar-библиотеки в IDE");
            coreService.unpackingKernelFromProject(dir);
        }
        // The library is always started on localhost:5575, and CORE_URL is only logged. Its result
        // is only logged, so the ready flag is set as soon as this call returns.
        ru.ixravik.xbrl.model.Result result = coreService.xbrlCoreStart("http://localhost:5575");
        log.info(result.getMessage());
        log.info("Core address: {}", webProperties.CORE_URL);
        log.info("Core swagger address: {}swagger/", webProperties.CORE_URL);
        isXbrlReady = true;
        return new Result(0, "XBRLCore start successfully!");
    }

    @EventListener(ApplicationReadyEvent.class)
    public Result vkordStart() {
        // Launch is skipped when local start is off, but the polling below runs either way, so a
        // remote VKORD is waited for too.
        if (webProperties.VKORD_NEED_LOCAL_START) {
            try {

                URI uri = new URI(webProperties.VKORD_URL);

                // Host and port come from VKORD_URL, and URI.getPort returns -1 when the URL has
                // no explicit port. api is appended to CORE_URL with no separator. The jar is
                // looked up at vkord/vkord-back.jar relative to the working directory.
                ProcessBuilder pb = new ProcessBuilder(
                        "java",
                        "-jar",
                        "-Dspring.profiles.active=delta",
                        "-Dvkord.connection-mode=CORE",
                        "-Dvkord.authorization_token=" + webProperties.VKORD_TOKEN,
                        "-Dvkord.xbrl-core-url=" + webProperties.CORE_URL + "api",
                        "-Dserver.host=" + uri.getHost(),
                        "-Dserver.port=" + uri.getPort(),
                        "-Dconsole.encoding=UTF-8",
                        "-Dlogging.file.name=./log/vkord.log",
                        "-Dfile.encoding=UTF-8",
                        Path.of("vkord", "vkord-back.jar").toString()
                );
                pb.environment().put("LOG_LEVEL_FEIGN", "basic");
                pb.environment().put("FRONTEND_BUTTONS", "NONE");
                pb.environment().put("PATH", System.getProperty("java.home"));


                // The child's output goes to this process's console. The shutdown hook runs
                // stopVKORD at JVM exit, which destroys the child and waits for it.
                vkordProcess = pb.inheritIO().start();
                Thread shutdownHook = new Thread(this::stopVKORD);

                Runtime.getRuntime().addShutdownHook(shutdownHook);
                log.info("VKORD started");
            } catch (Exception e) {
                log.error("Ошибка запуска VKORD", e);
                return new Result(1, "Cannot start VKORD.");
            }
        }
        // Each attempt sleeps 2 seconds and then requests VKORD.js; a body sets the ready flag and
        // ends the loop. Any exception, such as a refused connection, just moves on to the next
        // attempt.
        int i = 0;
        while (i++ < 30) { // 30 попыток - 1 минута
            try {
                Thread.sleep(2000);
                WebClient.create(webProperties.VKORD_URL)
                        .get()
                        .uri(uriBuilder -> uriBuilder.path("VKORD.js").build())
                        .retrieve().bodyToMono(byte[].class).block();
                log.info("VKORD доступен: " + webProperties.VKORD_URL);
                isVkordReady = true;
                break;
            } catch (Exception e) {
                log.info("VKORD не доступен...");
            }

        }
        log.info("Vkord address: {}", webProperties.VKORD_URL);
        log.info("Vkord swagger address: {}swagger-ui/index.html", webProperties.VKORD_URL);
        return new Result(0, "VKORD start successfully");
    }


    @Override
    public Result stopXbrlCore() {
        ru.ixravik.xbrl.model.Result result = coreService.stopXbrlCore();
        log.info(result.getMessage());
        return new Result(1);
    }

    /**
     * Destroys the child and blocks until it exits, returning its exit code as the result code. If
     * no process was started or waiting is interrupted, code 1 is returned instead.
     */
    @Override
    public Result stopVKORD() {
        try {
            vkordProcess.destroy();
            int procResult = vkordProcess.waitFor();
            log.info("VKORD process stop result = " + procResult);
            return new Result(procResult);
        } catch (Exception e) {
            log.error("Cannot stop VKORD. VKORD may be not running...");
            log.error(e.toString());
            log.info("VKORD stopped");
            return new Result(1);
        }
    }


    public static boolean isReady() {
        return isVkordReady && isXbrlReady;
    }

    /**
     * Three outcomes: a ConversionException returned as data gives code 1 with its text; an
     * InputStream gives code 0 with the open stream for the caller to read and close; anything
     * else, including null, is logged and yields a null Result.
     */
    @Override
    public Result exportFromXbrl(String id, String ext) throws ConversionException {
        log.info("Экспорт отчета с помощью библиотеки {}, {}", id, ext);
        Object obj = coreService.download(id, ext).getData();
        if (obj instanceof ConversionException) {
            log.error("Библиотека ядра вернула исключение {} : {} вместо InputStream", obj.getClass().getName(), obj.toString());
            return new Result(1, ((ConversionException) obj).toString());
        }
        if (obj instanceof InputStream) {
            InputStream is = (InputStream) obj;
            if (obj != null) {
                return new Result(0, "Успешно", is);
            } else {
                log.error("Библиотека вернула null");
            }
        }
        if (obj == null) {
            log.error("Библиотека ядра вернула null вместо InputStream");
        } else {
            log.error("Библиотека ядра вернула {} : {} вместо InputStream", obj.getClass().getName(), obj.toString());
        }
        return null;
    }

    /**
     * Returns the report identifier from the library result data, or null on IOException. The data
     * is cast to String, so a non-string value throws ClassCastException.
     */
    @Override
    public String importToXbrl(InputStream content, Date reportDate) {
        log.info("Импорт отчета в ядро с помощью библиотеки");
        try {
            String id = (String) coreService.upload(content, reportDate).getData();
            log.info("### " + id);
            return id;
        } catch (IOException e) {
            log.error("Ошибка импорта отчета в ядро с помощью библиотеки", e);
            return null;
        }
    }

    /**
     * Code, message and data are copied from the library result; any exception becomes code 1 with
     * its localized message appended.
     */
    @Override
    public Result importToXbrl(File content, Date reportDate) {
        log.info("Импорт отчета в ядро с помощью библиотеки");
        try {
            ru.ixravik.xbrl.model.Result response = coreService.upload(content, reportDate);
            log.info("Ответ XBRL-ядра: {}, {}", response.getResultCode(), response.getMessage());
            return new Result(response.getResultCode(), response.getMessage(), response.getData());
        } catch (Exception e) {
            log.error("Ошибка импорта отчета в ядро с помощью библиотеки", e);
            return new Result(1, "Внутренняя ошибка загрузки документа: " + e.getLocalizedMessage());
        }
    }

    public ScriptManagerServiceImpl(final WebProperties webProperties) {
        this.webProperties = webProperties;
    }

}
