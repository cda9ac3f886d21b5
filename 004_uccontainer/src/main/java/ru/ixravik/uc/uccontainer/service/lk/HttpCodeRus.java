/*
 * Maps the HTTP error codes listed here to Russian texts and rewrites a Result's message with
 * them. translateToRusHttpCode is the entry point: it looks the result code up among the
 * constants, then builds the message from the description plus either the server's errorMessage
 * (JSON data) or the old message. The other two static methods do the same linear search over
 * values().
 */
package ru.ixravik.uc.uccontainer.service.lk;

import java.util.Arrays;
import java.util.Optional;

import org.json.simple.JSONObject;

import ru.ixravik.uc.uccontainer.model.dto.Result;

/**
 * Классификатор кодов ошибок в ЛК(с тегом 40х, 50б)
 * http codes
 */
public enum HttpCodeRus {
    BAD_REQUEST(400, "Неправильный, некорректный запрос в ЛК"),
    UNAUTHORIZED(401, "Ошибка авторизации в ЛК, проверьте настройки ЛК(имя пользователя и пароль)"),
    PAYMENT_REQUIRED(402, "Необходима оплата в ЛК"),
    FORBIDDEN(403, "Запрещено в ЛК (перебои в работе ЛК)"),
    NOT_FOUND(404, "Не найдено в ЛК"),
    METHOD_NOT_ALLOWED(405, "Метод не поддерживается в ЛК"),
    NOT_ACCEPTABLE(406, "Неприемлемо в ЛК"),
    PROXY_AUTHENTICATION_REQUIRED(407, "Необходима аутентификация прокси в ЛК"),
    REQUEST_TIMEOUT(408, "Истекло время ожидания в ЛК"),
    INTERNAL_SERVER_ERROR(500, "Внутренняя ошибка сервера ЛК. Проверьте наличие ТА в ЛК ЕПВВ, вкладка \"История взаимодействия\"-\"Исходящие\". НЕ ОТПРАВЛЯТЬ повторно отчет из Дельта, если упаковка присутствует в ЛК ЕПВВ. В случае отсутствия квитанций в Дельта, нажмите на вкладке \"Подготовка ЭД\"-\"Входящие\" кнопку \"Прием квитанций из ЛК\". "),
    BAD_GATEWAY(502, "Ошибочный шлюз. Возможно в ЛК ЕПВВ проходят технические работы. Можно проверить зайдя в ЛК через браузер.");

    private final int httpCode;
    private final String description;

    //преобразование http кода ошибки в русский текст
    public static void translateToRusHttpCode(Result result) {
        // A null result is left as is, so callers may pass what they got without checking it
        // first.
        if (result == null) {
            return;
        }

        // Each constant has a distinct code, so at most one matches; a code not listed, such as
        // 503, gives an empty Optional and the message stays untouched in both branches below.
        Optional<HttpCodeRus> codeRus = Arrays.stream(HttpCodeRus.values()).filter(h -> h.getHttpCode() == result.getResultCode()).findFirst();

        //Обработка ошибки ЛК
        if (result.getData() != null && result.getData() instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) result.getData();
            Object rawErrorMessage = jsonObject.get("errorMessage");
            //errorMessage - Текст ошибки
            Optional<String> errorMessage = Optional.ofNullable(rawErrorMessage).map(String::valueOf);

            Optional<String> codeTxt = getRusTextHttpCode(result.getResultCode());
            if (codeTxt.isPresent()) {
                result.setMessage(codeTxt.orElse("Ошибка") + ", http код:" + result.getResultCode() + "; Сообщение ЛК: " + errorMessage.orElse(result.getMessage()));
            }
        } else{ //Не json сообщение пришло
            // Example: code 502 with message "timeout" becomes the 502 description followed by ",
            // http код: 502: timeout".
            codeRus.ifPresent(httpCodeRus -> result.setMessage(httpCodeRus.getDescription() + ", http код: " +
                    result.getResultCode() + ": " + result.getMessage()));
        }
    }

    /**
     * возвращает элемент перечисления(Http код ошибки) на основании http кода
     */
    public static Optional<HttpCodeRus> getRusHttpCode(int httpCode) {
        return Arrays.stream(HttpCodeRus.values()).filter(h -> h.getHttpCode() == httpCode).findFirst();
    }

    public static Optional<String> getRusTextHttpCode(int httpCode) {
        Optional<HttpCodeRus> v = Arrays.stream(HttpCodeRus.values()).filter(h -> h.getHttpCode() == httpCode).findFirst();
        return v.map(HttpCodeRus::getDescription);
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getDescription() {
        return description;
    }

    HttpCodeRus(final int httpCode, final String description) {
        this.httpCode = httpCode;
        this.description = description;
    }
}
