/*
 * Exposes REST endpoints under /shell/notification that mark notifications as read, logically
 * delete them, list and count them, and send or test email notices. Every handler delegates to
 * NotificationService and wraps the outcome in a Result, where code 0 means success and 1 means
 * failure. Most handlers catch any exception and turn it into code 1 with a fixed message, so
 * neither the exception text nor a stack trace reaches the client. Sending mail runs three checks
 * in a fixed order (security check, mailer state, payload shape) before any message goes out.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.notification.MailNoticeConfigDto;
import ru.ixravik.uc.uccontainer.model.dto.notification.MailNoticeDto;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.MaskPasswordService;
import ru.ixravik.uc.uccontainer.service.NotificationService;

@SwaggerDefinition(tags = {
        @Tag(
                name = "AAA",
                description = "Write description here"
        ),
        @Tag(
                name = "Работа с уведомлениями",
                description = "description here"
        )
})
@Api(value = "Управление уведомлениями", tags = {"Работа с уведомлениями"})
@RestController("Контроллер уведомлений")
@RequestMapping("/shell/notification")
public class NotificationController {
    private static final Logger log = LoggerFactory.getLogger(NotificationController.class);

    @Autowired
    private AppSettingsService appSettingsService;
    @Autowired
    NotificationService notificationService;
    @Autowired
    DeltaSecurityService security;
    // Used only by the config test endpoint, which restores the masked password in the submitted
    // mail settings before the test message is sent.
    @Autowired
    MaskPasswordService maskPasswordService;

    /**
     * REST запрос для установки признака прочтения на уведомления.
     *
     * @return Возвращает код результата выполнения операции. 0 - успешно, 1 - ошибка
     */

    @PostMapping(value="/read")
    @ApiOperation(value = "Установка статуса \"ПРОЧТИТАНО\" для уведомления с переданным идентификатором", notes = "Установка флага \"ПРОЧТИТАНО\" для уведомления с переданным идентификатором")
    public Result read(@RequestParam(name = "id", required = true) @ApiParam(name = "id", value = "Идентификатор уведомления", example = "1") Long id) {
        try{
            // The read flag is set to the value 1. Any exception from the service becomes a code 1
            // Result, so the client still gets a normal response body rather than an error status.
            notificationService.setReadFlag(id,1);
            return new Result(0,"Прочитано одно уведомление, ID: "+id);

        } catch (Exception e) {
            return new Result(1, "Ошибка установки статуса ПРОЧИТАНО для уведомления, ID: "+id);
        }

    }

    /**
     * REST запрос для установки признака прочтения для массива уведомлений.
     *
     * @return Возвращает код результата выполнения операции. 0 - успешно, 1 - ошибка
     */

    @PostMapping(value="/readall")
    @ApiOperation(value = "Установка статуса \"ПРОЧТИТАНО\" для уведомлений с идентификаторами из списка", notes = "Установка флага \"ПРОЧТИТАНО\" для уведомлений с идентификаторами из списка")
    public Result readAll(@RequestBody(required = true) @ApiParam(name = "id", value = "Список идентификаторов уведомлений") Long[] id) {
        try{
            // Same flag value as the single-id endpoint, but passed the whole id array in one
            // service call. A failure anywhere gives one generic code 1 result, with no per-id
            // detail.
            notificationService.setReadFlag(id,1);
            return new Result(0,"Уведомления прочитаны");

        } catch (Exception e) {
            return new Result(1, "Ошибка установки статуса ПРОЧИТАНО для массива уведомлений");
        }

    }

    /**
     * REST запрос для установки признака удаления для уведомления.
     *
     * @return Возвращает код результата выполнения операции. 0 - успешно, 1 - ошибка
     */

    @DeleteMapping(value="/delete")
    @ApiOperation(value = "Выполняет логическое удаление уведомления по идентификатору", notes = "Логическое удаление уведомления по идентификатору")
    public Result delete(@RequestParam(name = "id", required = true) @ApiParam(name = "id", value = "Идентификатор уведомления", example = "1") Long id) {
        try{
            // Logical deletion passes the stat value 0 to the service instead of removing the row.
            notificationService.setStat(id,0);
            return new Result(0,"Удалено одно уведомление, ID: "+id);

        } catch (Exception e) {
            return new Result(1, "Ошибка логического удаления уведомления, ID: "+id);
        }

    }

    /**
     * REST запрос для установки признака удаления для массива уведомлений.
     *
     * @return Возвращает код результата выполнения операции. 0 - успешно, 1 - ошибка
     */

    @PostMapping(value="/deleteall")
    @ApiOperation(value = "Выполняет логическое удаление уведомлений по списку идентификаторов", notes = "Логическое удаление уведомлений по списку идентификаторов")
    public Result deleteAll(@RequestBody(required = true) @ApiParam(name = "id", value = "Список идентификаторов уведомлений") Long[] id) {
        try{
            // The array overload of the same status update. The success message does not include
            // the ids, unlike the single-id variant.
            notificationService.setStat(id,0);
            return new Result(0,"Уведомления удалены");

        } catch (Exception e) {
            return new Result(1, "Ошибка логического удаления уведомлений");
        }

    }

    /**
     * REST запрос для установки признака удаления для всех уведомлений пользователя
     *
     * @return Возвращает код результата выполнения операции. 0 - успешно, 1 - ошибка
     */

    @DeleteMapping(value="/clear")
    @ApiOperation(value = "Выполняет логическое удаление всех уведомлений пользователя", notes = "Логическое удаление уведомлений")
    public Result deleteAll() {
        try{
            // Takes no ids, so the service itself picks which notifications get stat 0. The shared
            // message text makes this result look the same as the one from the id-list deletion.
            notificationService.setStatAll(0);
            return new Result(0,"Уведомления удалены");

        } catch (Exception e) {
            return new Result(1, "Ошибка логического удаления уведомлений");
        }

    }


    /**
     * REST запрос для запроса списка непрочитанных уведомлений
     *
     * @return Возвращает запрос пользовательских уведомлений
     */

    @GetMapping(value="/unreadlist")
    @ApiOperation(value = "Возвращает список непрочитанных уведомлений пользователя", notes = "Список непрочитанных уведомлений")
    public Result unreadList() {
        try{

            // The list is returned as the third Result argument, so its contents reach the client
            // as the Result payload.
            return new Result(0,"Непрочитанные уведомления",notificationService.getUnreadNotificationList());

        } catch (Exception e) {
            return new Result(1, "Ошибка получения списка непрочитанных уведомлений");
        }

    }



    /**
     * REST запрос для запроса количества непрочитанных уведомлений
     *
     * @return Возвращает количество непрочитанных уведомлений пользователя
     */

    @GetMapping(value="/unread\u0441ount")
    @ApiOperation(value = "Возвращает количество непрочитанных уведомлений пользователя", notes = "Количество непрочитанных уведомлений")
    public Result unreadCount() {
        try{

            // The count is sent as a string. If the service returned null, toString would throw,
            // and the catch would turn that into code 1.
            return new Result(0,"Количество непрочитанных уведомлений",notificationService.getUnreadNotificationCount().toString());

        } catch (Exception e) {
            return new Result(1, "Ошибка получения количества непрочитанных уведомлений");
        }

    }


    /**
     * REST запрос для запроса списка уведомлений
     *
     * @return Возвращает запрос пользовательских уведомлений
     */

    @GetMapping(value="/list")
    @ApiOperation(value = "Возвращает список уведомлений пользователя", notes = "Список уведомлений")
    public Result list() {
        try{

            // Returns the full list with no size limit; the limitlist endpoint below gives a
            // capped variant.
            return new Result(0,"Уведомления",notificationService.getNotificationList());

        } catch (Exception e) {
            return new Result(1, "Ошибка получения списка уведомлений");
        }

    }


    /**
     * REST запрос для запроса списка уведомлений не более 500 шт
     *
     * @return Возвращает запрос пользовательских уведомлений
     */

    @GetMapping(value="/limitlist")
    @ApiOperation(value = "Возвращает список уведомлений пользователя", notes = "Список уведомлений не более 501 шт.")
    public Result limitlist() {
        try{

            List<?> notifications = notificationService.getNotificationList();
            // subList(0, min(500, size)) keeps at most the first 500 entries. For example, 1200
            // notifications give indices 0..499, and 30 notifications are returned whole. An empty
            // list yields subList(0, 0), which is empty.
            return new Result(0,"Уведомления",notifications.subList(0,Math.min(500, notifications.size())));

        } catch (Exception e) {
            return new Result(1, "Ошибка получения списка уведомлений");
        }

    }


    /**
     * REST запрос для запроса состояния сервиса email-рассылок
     *
     * @return Возвращает состояние почтового сервиса: true - активирован, false - не активирован
     */

    @GetMapping(value="/mailerstate")
    @ApiOperation(value = "Возвращает состояние почтового сервиса: true - активирован, false - не активирован", notes = "Состояние сервиса email-рассылок")
    public Result mailerStatus() {
        // There is no try block here, so an exception from isMailerOn leaves this method instead
        // of being turned into a code 1 Result.
        return new Result(0,"Состояние сервиса email-рассылок", notificationService.isMailerOn());
    }


    /**
     * REST запрос для отправки почтовых уведомлений по списку адресов
     *
     * @return Возвращает код результата выполнения операции. 0 - успешно, 1 - ошибка
     */

    @PostMapping(value="/sendmail")
    @ApiOperation(value = "Отправляет почтовые уведомления по списку адресов", notes = "Отправка почтовых уведомлений")
    public Result sendMail(@RequestBody(required = true) @ApiParam(name = "mailnotice", value = "Почтовое уведомление") MailNoticeDto mailNoticeDto) {
        // The security check runs first. Any nonzero result code is returned to the client
        // unchanged, so its own message is kept.
        Result result=security.checkAnonymService();
        if(result.getResultCode()!=0){
            return result;
        }

        // When the mailer is off the request is refused with code 1 before the payload is even
        // examined.
        if(!notificationService.isMailerOn()){
            return new Result(1,"Сервис email-рассылок выключен");
        }

        try {
            // A null body or a null address list falls through to the malformed-message result.
            if(mailNoticeDto!=null && mailNoticeDto.getAddressList()!=null){
                // An empty address list is rejected separately from a null one, with its own
                // message.
                if(mailNoticeDto.getAddressList().size()==0){
                    return new Result(1,"Отсутствует список адресов отправки");
                }
                // Null text and subject are replaced with empty strings on the DTO itself, so the
                // service always gets non-null arguments.
                if(mailNoticeDto.getText()==null){
                    mailNoticeDto.setText("");
                }

                if(mailNoticeDto.getSubj()==null){
                    mailNoticeDto.setSubj("");
                }

                // toArray(new String[0]) turns the address list into the String array the service
                // expects, sized to the list.
                notificationService.sendMail (mailNoticeDto.getAddressList().toArray (new String[0]), mailNoticeDto.getSubj(),mailNoticeDto.getText());
                // The success message repeats the subject and the address list's toString form,
                // for example a list of two addresses printed in square brackets.
                return new Result(0,"Почтовое уведомление с темой "+mailNoticeDto.getSubj()+" отправлено по списку адресов: "+mailNoticeDto.getAddressList());
            }else{
                return new Result(1,"Некорректная структура сообщения почтового уведомления");
            }
        } catch (Exception e) {
           // This catch covers failures from the service's sendMail as well as from the DTO
           // getters. Both produce the same generic code 1 result.
           return new Result(1,"Ошибка отправки почтовых уведомлений");
        }
    }


    /**
     * REST запрос для проверки сервиса email-рассылок
     *
     * @return Возвращает результат отправки проверочного письма
     */

    @GetMapping(value="/testmail")
    @ApiOperation(value = "Отправляет проверочное письмо на адрес пользователя", notes = "Проверка службы почтовых уведомлений")
    public Result sendMail() {
        try {
                // The service's own Result is returned as is, so its code and message reach the
                // client directly. Only an exception is replaced with the fixed code 1 message.
                return notificationService.testMail();
        } catch (Exception e) {
            return new Result(1,"Ошибка отправки проверочного письма");
        }
    }


    /**
     * REST запрос для отправки проверочного письма после настройки сервиса
     *
     * @return Возвращает результат отправки проверочного письма
     */

    @PostMapping(value="/testmailconfig")
    @ApiOperation(value = "Отправляет проверочное письмо согласно настройкам на адрес пользователя", notes = "Проверка настроек почтовых уведомлений")
    public Result setNoticeMailConfig(@RequestBody(required = true) @ApiParam(name = "mailConfig", value = "Настройки почтовых уведомлений") MailNoticeConfigDto mailNoticeConfigDto) {
        try {
            // The masked password is restored first, and the restored settings are then used for
            // the test send. An exception in either step gives the same code 1 result.
            return notificationService.testMail(maskPasswordService.restoreMaskedPasswordMailNoticeConfig(mailNoticeConfigDto));
        } catch (Exception e) {
            return new Result(1,"Ошибка отправки проверочного письма");
        }
    }


}
