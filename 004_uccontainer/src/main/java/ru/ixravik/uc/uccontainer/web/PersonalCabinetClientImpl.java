/*
 * Checks whether a personal cabinet (ЛК) accepts given credentials by requesting its task list
 * over HTTPS with Basic authentication. The three public overloads take the credentials from raw
 * strings, a credentials DTO or a user profile, validate them, and call getTasks. They map its
 * outcome to a Result code: 1 for missing data or a failed request, 2 for a reachable cabinet that
 * returns no tasks, and 0 for success. getTasks keeps one field across calls: the encoded
 * login:password of the last HTTP 401. It refuses the next request made with exactly those
 * credentials, so a repeated wrong password is not sent to the server. It converts every HTTP and
 * parsing failure into an LkException with user-facing text.
 */
package ru.ixravik.uc.uccontainer.web;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.LkException;
import ru.ixravik.uc.uccontainer.model.LkTask;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.CabinetCredentialsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.utils.WebUtil;

/**
 * As a Spring component this is normally one shared instance, so failedAuthorizationString is
 * remembered across all callers rather than per user.
 */
@Component
public class PersonalCabinetClientImpl implements PersonalCabinetClient {

    private static final Logger log = LoggerFactory.getLogger(PersonalCabinetClientImpl.class);
    private static final String APPLICATION_JSON = "application/json";
    private static final String USER_AGENT = "Delta";

    private final RestTemplate restTemplate;

    /**
     * Запоминаем строку авторизации (логин:пароль), на которой была последняя ошибка авторизации -
     * защита от повторных запросов с теми же неверными данными,
     * так как при этом возможна блокировка УЗ в ЛК
     */
    private String failedAuthorizationString;

    /**
     * Both timeouts come from configuration in milliseconds; a request that cannot connect or read
     * in time surfaces as ResourceAccessException in getTasks.
     */
    @Autowired
    public PersonalCabinetClientImpl(RestTemplateBuilder builder, ConfigProperties configProperties) {
        log.info("PersonalCabinetClient init.");
        log.info("ConnectTimeout LK:{}", configProperties.getLkTimeoutConnect());
        log.info("ReadTimeout LK:{}", configProperties.getLkTimeoutRead());

        this.restTemplate = builder
                .setConnectTimeout(Duration.ofMillis(configProperties.getLkTimeoutConnect()))
                .setReadTimeout(Duration.ofMillis(configProperties.getLkTimeoutRead()))
                .build();
    }


    @Override
    public Result checkCabinetConnection(String url, String login, ProfileDto profileDto) {
        // The three null checks walk profile, services and cabinet in order, so the password
        // lookup below cannot dereference a missing level; each missing level returns code 1 with
        // its own message.
        if(profileDto==null){
            return new Result(1, "Не задан профиль пользователя");
        }

        if (profileDto.getServices() == null){
            return new Result(1, "Ошибка структуры профиля пользователя");
        }

        if (profileDto.getServices().getCabinet()== null){
            return new Result(1, "В профиле пользователя не заданы параметры ЛК");
        }

        // Only the password comes from the profile; url and login are taken from the arguments and
        // validated in the string overload.
        return checkCabinetConnection(url, login, profileDto.getServices().getCabinet().getPassword());
    }

    @Override
    public Result checkCabinetConnection(String url, String login, String password) {
        /*
        Проверка заданы ли все данные для подключения к ЛК
         */
        if (!(StringUtils.hasText(login) && StringUtils.hasText(password) && StringUtils.hasText(url))) {
            return new Result(1, "Задайте адрес ЛК, логин и пароль");
        }

        /*
        Проверка корректности данных ЛК
         */
        List<LkTask> lkTasks;
        try {
            //Пытаемся подключиться и получить задачи
            lkTasks = this.getTasks(url, login, password);
        } catch (LkException e) {
            // Unlike the DTO overload, the caught exception is passed to Result as a third
            // argument.
            return new Result(1, "Ошибка при проверке соединения с ЛК. " + e.getMessage(), e);
        }


        /*
        Подключение прошло без ошибок, проверим права
         */
        if(lkTasks == null || lkTasks.isEmpty()){
            return new Result(2, "У пользователя отсутствуют доступные задачи/маршруты ЛК");
        }


        return new Result(0, "Проверка параметров подключения к ЛК пройдена");
    }


    @Override
    public Result checkCabinetConnection(CabinetCredentialsDto cabinetCredentialsDto) {
        // Expects a non-null DTO: its fields are read without a check. The rest mirrors the string
        // overload.
        String url = cabinetCredentialsDto.getUrl();
        String login = cabinetCredentialsDto.getLogin();
        String password = cabinetCredentialsDto.getPassword();

        /*
        Проверка заданы ли все данные для подключения к ЛК
         */
        if (!(StringUtils.hasText(login) && StringUtils.hasText(password) && StringUtils.hasText(url))) {
            return new Result(1, "Задайте адрес ЛК, логин и пароль");
        }

        /*
        Проверка корректности данных ЛК
         */
        List<LkTask> lkTasks;
        try {
            //Пытаемся подключиться и получить задачи
            lkTasks = this.getTasks(url, login, password);
        } catch (LkException e) {
            return new Result(1, "Ошибка при проверке соединения с ЛК. " + e.getMessage());
        }


        /*
        Подключение прошло без ошибок, проверим права
         */
        if(lkTasks == null || lkTasks.isEmpty()){
            return new Result(2, "У пользователя отсутствуют доступные задачи/маршруты ЛК");
        }


        return new Result(0, "Проверка параметров подключения к ЛК пройдена");
    }



    /**
     * Запрос списка доступных пользователю задач из ЛК
     * @return - список задач (пустой, если ЛК ничего не вернул)
     * @throws LkException - исключение технического характера, возникшее при работе с ЛК
     */
    private List<LkTask> getTasks(String url, String login, String password) throws LkException {
        /*
        Предохранитель чтобы не банил ЛК!
         */
        String authorization = Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        // Example: a 401 for login a and password b stores the encoding of "a:b". The next call
        // with a/b is rejected here without any request and clears the field. A third call with
        // a/b is sent to the server again. A call with any other pair passes and is sent as usual.
        if(failedAuthorizationString != null && failedAuthorizationString.equals(authorization)){
            failedAuthorizationString = null;
            throw new LkException("Внимание! Попытка повторной авторизации при предыдущей ошибке авторизации с тем-же паролем. Возможна блокировка УЗ!");
        }

        try {
            //check url
            url = "https://" + WebUtil.getHostByURI(url) + "/back/rapi2/";
            UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url + "Tasks").build();

            HttpHeaders headers = new HttpHeaders();
            headers.add("Accept", APPLICATION_JSON);
            headers.add("User-Agent", USER_AGENT);
            // Reuses the same Base64 string that the guard compares, so the stored value and the
            // sent header always match.
            headers.add("Authorization", "Basic " + authorization);
            HttpEntity<String> request = new HttpEntity<>(headers);

            //делаем запрос в ЛК
            log.info("lk client http request: {}", uriComponents);
            // The anonymous subclass keeps the generic type List<LkTask>, letting RestTemplate
            // deserialize the JSON array into task objects rather than raw maps.
            ParameterizedTypeReference<List<LkTask>> responseType = new ParameterizedTypeReference<>() {
            };
            ResponseEntity<List<LkTask>> response = restTemplate.exchange(uriComponents.toString(), HttpMethod.GET, request, responseType);
            List<LkTask> lkTasks = response.getBody();
            log.info("Available user tasks:{}", lkTasks);

            //Сбрасываем флаг неверной авторизации
            failedAuthorizationString = null;

            // Reaching this line means the request succeeded, so the recorded failure was cleared
            // just above; a null body becomes an empty list so callers get code 2 instead of a
            // null check.
            return Objects.requireNonNullElseGet(lkTasks, ArrayList::new);

        } catch (URISyntaxException e) {
            log.error("Error in URI", e);
            throw new LkException("Ошибка разбора строки адреса ЛК.", e);
        } catch (ResourceAccessException hostError) {
            log.error("Ресурс недоступен: {}", hostError.getLocalizedMessage());
            throw new LkException("Ресурс недоступен. Возможно неверно задан адрес ЛК (%s), проверьте настройки ЛК. Или ошибка (отсутствие) подключения к сети.", url);
        } catch (HttpClientErrorException e) {
            log.error("Ошибка получения сообщения из ЛК {}:{}", e.getStatusCode(), e.getLocalizedMessage());
            // Only 401 changes state; 404, 408 and any other 4xx status just produce a message
            // that carries the status and the response body.
            switch (e.getStatusCode().value()) {
                case 401:
                    //фиксируем ошибку с авторизацией. Следующая попытка с теми же данными будет отклонена
                    failedAuthorizationString = authorization;
                    throw new LkException("Ошибка авторизации в ЛК. Проверьте имя пользователя и пароль.\n\r(HTTP 401 " + e.getResponseBodyAsString() + ")");
                case 404:
                    throw new LkException("Ошибка соединения с ЛК.\n\r(HTTP 404 " + e.getResponseBodyAsString() + ")");
                case 408:
                    throw new LkException("Время ожидания ответа от ЛК истекло.\n\r(HTTP 408 " + e.getResponseBodyAsString() + ")");
                default:
                    throw new LkException("Ошибка при получении ответа от ЛК: \n\r(HTTP " + e.getStatusCode().value() + " " + e.getResponseBodyAsString() + ")");
            }
        } catch (HttpServerErrorException e) {
            log.error("Exception in lk epvv:", e);
            throw new LkException("Ошибка на сервере ЛК ЕПВВ, возможно проводяться работы. \n\r(HTTP " + e.getStatusCode().value() + ": " + e.getResponseBodyAsString() + ")");
        } catch (Exception e) {
            log.error("Exception while get data from personal cabinet:", e);
            throw new LkException("Непредвиденная ошибка при получении данных из ЛК, проверьте настройки ЛК(возможно неверный пароль), передайте app.log разработчику:" +  e.getMessage(), e);
        }
    }

}
