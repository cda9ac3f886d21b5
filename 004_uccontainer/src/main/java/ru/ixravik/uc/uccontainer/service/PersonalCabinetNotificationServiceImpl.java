/*
 * Fetches technical notifications from the personal cabinet over HTTPS with Basic authentication
 * and records them as extended action log entries. On the two-hour schedule, receiveTask checks
 * isServiceEnabled, selectLastActionDateTime sets the cutoff, and receiveNotifications reads the
 * credentials, calls receive, sorts the result and passes it to saveMessages. The steps share
 * instance fields: requestDateTime, lastActionDateTime, authHeader, failedAuthHeader and flError.
 * Each of these is set by one step and read by a later one, so receive must run before
 * saveMessages in the same run. Calling receiveNotifications directly skips the cutoff refresh and
 * reuses whatever lastActionDateTime already holds, which is the construction time before the
 * first scheduled run.
 */
package ru.ixravik.uc.uccontainer.service;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.logger.LoggerActionExt;
import ru.ixravik.uc.uccontainer.model.db.notification.NotificationSetting;
import ru.ixravik.uc.uccontainer.model.dto.notification.PersonalCabinetServiceMessageDto;
import ru.ixravik.uc.uccontainer.repo.logger.LogActionExtRepository;
import ru.ixravik.uc.uccontainer.repo.logger.LoggerActionExtRepository;
import ru.ixravik.uc.uccontainer.repo.notification.NotificationRepository;
import ru.ixravik.uc.uccontainer.repo.notification.NotificationSettingRepository;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.WebUtil;

@Service
public class PersonalCabinetNotificationServiceImpl extends PersonalCabinetNotifications implements PersonalCabinetNotificationService {

    private static final Logger log = LoggerFactory.getLogger(PersonalCabinetNotificationServiceImpl.class);

    @Autowired
    private DeltaSecurityService securityService;
    @Autowired
    private CommonPropertiesService properties;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private LogActionExtRepository logActionExtRepository;
    @Autowired
    private LoggerActionExtRepository loggerActionExtRepository;
    @Autowired
    private NotificationRepository notificationRepository;
    @Autowired
    private NotificationSettingRepository notificationSettingRepository;

    /**
     * Start time of the current request, set just before receive so that error entries written
     * inside receive and the request entry written by saveMessages share one tsbeg.
     */
    private LocalDateTime requestDateTime = LocalDateTime.now();
    /**
     * Holds the Authorization value that last drew HTTP 401. createHeaders always produces a
     * non-empty "Basic ..." value, so the initial empty string never matches and the first request
     * is always attempted.
     */
    private String failedAuthHeader = "";
    private String authHeader = "";


    /**
     * Combines CABINET_PROTOCOL, the host returned by WebUtil.getHostByURI, the fixed port 443 and
     * NOTIFICATION_PATH. Only that host part of the configured value is used; URISyntaxException
     * is thrown when the parts cannot form a valid URI.
     */
    private static String buildURLString(String host) throws URISyntaxException {
        int port = 443;
        URI uri = new URI(
                CABINET_PROTOCOL,
                null,
                WebUtil.getHostByURI(host),
                port,
                NOTIFICATION_PATH,
                null,
                null);

        return uri.toString();
    }

    /**
     * Cutoff for saveMessages: only messages dated strictly after it are stored.
     */
    private LocalDateTime lastActionDateTime = LocalDateTime.now();

    //флаг заведомо не успешно выполненной попытки получить сведения с лк
    private boolean flError = false;

    /**
     * Encodes "username:password" as US-ASCII Base64, so any non-ASCII character becomes '?'
     * before encoding. As a side effect it stores the result in authHeader, which receive then
     * compares with failedAuthHeader.
     */
    HttpHeaders createHeaders(String username, String password) {
        return new HttpHeaders() {{
            String auth = username + ":" + password;
            byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("US-ASCII")));
            authHeader = "Basic " + new String(encodedAuth);
            set("Authorization", authHeader);
        }};
    }

    /**
     * With fixedRate, runs start 7,200,000 ms apart, measured from the start of the previous run;
     * when the service is disabled a run does nothing, not even the cutoff refresh.
     */
    @Scheduled(fixedRate = 2 * 3600 * 1000) // 2 часа в миллисекундах
    public void receiveTask() {
        if (isServiceEnabled()) {
            receiveActualNotifications();
        }
    }

    /**
     * All three properties must be present, otherwise nothing is requested. The current UID serves
     * as the profile name on every log entry. receive returns an empty array on any failure, so
     * the sort and save still run, and Arrays.sort relies on the DTO's natural ordering.
     */
    public void receiveNotifications() {
        String login = properties.getProperty("cabinet.login");
        String password = properties.getProperty("cabinet.password");
        String host = properties.getProperty("cabinet.host");

        if (login != null && password != null && host != null) {
            String uid = securityService.getCurrentUID();

            log.info("Получение технических оповещений из личного кабинета...");
            requestDateTime = LocalDateTime.now();
            PersonalCabinetServiceMessageDto[] recMsg = receive(host, login, password, uid);
            Arrays.sort(recMsg);
            saveMessages(recMsg, uid);
        } else {
            log.info("Параметры доступа к личному кабинету не заданы");
        }

    }

    /**
     * Returns true when at least one message is newer than lastActionDateTime. The first such
     * message also writes a single request entry, without a notification; each new message then
     * gets its own feed entry, with a notification, in the sorted order.
     */
    private boolean saveMessages(PersonalCabinetServiceMessageDto[] messages, String profileName) {
        boolean result = false;

        for (PersonalCabinetServiceMessageDto msg : messages) {
            // ISO_DATE_TIME accepts an offset or zone, but LocalDateTime keeps only the local
            // part; a Date that does not parse throws DateTimeParseException out of this method,
            // and entries already saved stay.
            LocalDateTime msgDate = LocalDateTime.parse(msg.Date, DateTimeFormatter.ISO_DATE_TIME);
            if (msgDate.isAfter(lastActionDateTime)) {
                // The flag ensures the request entry is written once per run, not once per
                // message.
                if (!result) {
                    log.info("Оповещения личного кабинета получены");
                    saveActionExt(requestDateTime, "Выполнено",
                            ShellAction.SHL_REQ_TECH_NOTIF.id(), profileName, ActionStates.EXECUTED.Id(), false);
                }
                result = true;
                saveActionExt(msgDate, msg.Text,
                        ShellAction.SHL_TECH_NOTIF_EVENT_FEED.id(), profileName, ActionStates.EXECUTED.Id(), true);
            }
        }
        // flError means receive failed or was blocked in this run, so no "no new
        // notifications" entry is added.
        if (!result && !flError) {
            log.info("Нет новых оповещений личного кабинета");
            saveActionExt(requestDateTime, "Новых оповещений нет",
                    ShellAction.SHL_REQ_TECH_NOTIF.id(), profileName, ActionStates.EXECUTED.Id(), true);
        }
        return result;
    }

    /**
     * Resets flError, rebuilds the header, which updates authHeader, and then builds the URL.
     * Every failure path writes at most one error entry, sets flError and returns an empty array;
     * a successful call clears failedAuthHeader and returns the body.
     */
    @Override
    public PersonalCabinetServiceMessageDto[] receive(String host, String login, String password, String profileName) {
        flError = false;
        HttpHeaders hds = createHeaders(login, password);
        String url = host;

        try {
            url = buildURLString(host);
        } catch (URISyntaxException e) {
            flError = true;
            String msg = "Некорректный адрес личного кабинета: " + host;
            log.error(msg, e);
            saveActionExt(requestDateTime, msg + ", " + e.getLocalizedMessage(),
                    ShellAction.SHL_REQ_TECH_NOTIF.id(), profileName, ActionStates.ACTION_ERROR.Id(), true);
            return new PersonalCabinetServiceMessageDto[0];
        }

        RestTemplate restTemplate = new RestTemplate();
        // Example: a run gets 401, so failedAuthHeader equals authHeader. The next run with the
        // same login and password builds an identical header and skips the call. After the
        // password changes the header differs and the request is tried again.
        if (!failedAuthHeader.equals(authHeader)) {
            try {
                ResponseEntity<PersonalCabinetServiceMessageDto[]> resp = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(hds), PersonalCabinetServiceMessageDto[].class);
                failedAuthHeader = "";
                return resp.getBody();
            } catch (ResourceAccessException hostError) {
                flError = true;
                log.error("Ресурс недоступен", hostError);
                saveActionExt(requestDateTime, "Ошибка соединения с ЛК!\n\r(HTTP " + hostError.getLocalizedMessage() + ")",
                        ShellAction.SHL_REQ_TECH_NOTIF.id(), profileName, ActionStates.ACTION_ERROR.Id(), true);
            } catch (HttpClientErrorException  e) {
                flError = true;
                log.error("Ошибка получения технических оповещений личного кабинета для профиля " + profileName + ", " + e.getStatusCode(), e);
                switch (e.getStatusCode().value()) {
                    case 401:
                        saveActionExt(requestDateTime, "Ошибка авторизации в ЛК!\n\r(HTTP 401 " + e.getResponseBodyAsString() + ")",
                                ShellAction.SHL_REQ_TECH_NOTIF.id(), profileName, ActionStates.ACTION_ERROR.Id(), true);
                        // Only 401 remembers the header, blocking further attempts with these
                        // credentials.
                        failedAuthHeader = authHeader;
                        break;
                    case 404:
                        saveActionExt(requestDateTime, "Ошибка соединения с ЛК!\n\r(HTTP 404 " + e.getResponseBodyAsString() + ")",
                                ShellAction.SHL_REQ_TECH_NOTIF.id(), profileName, ActionStates.ACTION_ERROR.Id(), true);
                        break;
                    case 408:
                        saveActionExt(requestDateTime, "Время ожидания ответа от ЛК истекло!\n\r(HTTP 408 " + e.getResponseBodyAsString() + ")",
                                ShellAction.SHL_REQ_TECH_NOTIF.id(), profileName, ActionStates.ACTION_ERROR.Id(), true);
                        break;
                    default:
                        saveActionExt(requestDateTime, "Ошибка получения ответа от ЛК: \n\r(HTTP " + e.getStatusCode().value() + " " + e.getResponseBodyAsString() + ")",
                                ShellAction.SHL_REQ_TECH_NOTIF.id(), profileName, ActionStates.ACTION_ERROR.Id(), true);
                        break;
                }
            }
        } else {
            // No entry is written for a blocked attempt; flError also stops saveMessages from
            // adding a "no new notifications" entry.
            flError = true;
            log.error("Повторная аутентификация некорректной пары логин/пароль");
        }
        return new PersonalCabinetServiceMessageDto[0];
    }

    /**
     * The cutoff must be refreshed before receiving, because saveMessages filters on it.
     */
    private void receiveActualNotifications() {
        selectLastActionDateTime();
        receiveNotifications();

    }

    /**
     * Takes the repository's last started time for feed entries as the cutoff; when there is none,
     * it uses a point six months before now.
     */
    private void selectLastActionDateTime() {
        // This local variable shadows the class logger within this method.
        Optional<LocalDateTime> log =
                notificationRepository.getLastStartedDateTime(ShellAction.SHL_TECH_NOTIF_EVENT_FEED.id());
        if (log != null && !log.isEmpty()) {
            lastActionDateTime = log.get();
        } else {
            lastActionDateTime = LocalDateTime.now().minusMonths(6);
        }
    }

    /**
     * The service is enabled when no settings row exists or when the first row's stat is 1; any
     * other stat disables it.
     */
    private boolean isServiceEnabled() {
        List<NotificationSetting> settings = notificationSettingRepository.findSettings(
                ShellAction.SHL_TECH_NOTIF_EVENT_FEED.id(), NOTIFICATION_TYPE_CODE);
        return settings.isEmpty() || settings.get(0).getStat().intValue() == 1;
    }

    /**
     * Looks up the action type first. When it is missing, the method logs a warning and returns
     * -1, saving nothing and sending no notification. Otherwise tsbeg is the supplied date and
     * tsend is now; the method returns the generated id and, when asked, passes the saved entry to
     * the notification service.
     */
    private long saveActionExt(LocalDateTime msgDate, String msg,
                               String actionTypeId, String profileName, Integer stateId, boolean sendNotification) {

        LogActionExt logActionExt = new LogActionExt();

        Optional<LoggerActionExt> loggerActionExt = loggerActionExtRepository.findById(actionTypeId);
        if (loggerActionExt == null || !loggerActionExt.isPresent()) {
            log.warn("Нет идентификатора операции {}", actionTypeId);
            return -1;
        }

        logActionExt.setTsbeg(msgDate);
        logActionExt.setTsend(LocalDateTime.now());
        logActionExt.setActionId(actionTypeId);
        logActionExt.setActionName(loggerActionExt.get().getActionName());
        logActionExt.setPluginNameRus(ShellAction.getExtName());
        logActionExt.setPluginVersion(ShellAction.getVersion());
        logActionExt.setProfile(profileName);
        // Caps the text at 2000 characters, so a 2500-character message keeps its first 2000; a
        // text of exactly 2000 is kept unchanged.
        logActionExt.setMsg(msg.length() >= 2000 ? msg.substring(0, 2000) : msg);
        logActionExt.setStateId(stateId);

        // The returned entity is used so that getId and the notification carry the stored id.
        logActionExt = logActionExtRepository.save(logActionExt);
        if (sendNotification)
            notificationService.send(logActionExt);
        return logActionExt.getId();
    }

}
