/*
 * Exposes three mail endpoints under "email" that hand all work to SendingEmailService: sending
 * stored packages to several recipients, sending a message with uploaded attachments, and listing
 * recipients for a set of ids. Each handler logs its inputs and returns the service's Result
 * unchanged. Only the attachment endpoint consults DeltaSecurityService first, and it stops with
 * that Result when the check reports a non-zero code.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.SendingEmailService;

@SwaggerDefinition(tags = {@Tag(description = "Работа с СВК", name = "Работа с СВК")})
@Api(value = "Работа с СВК", tags = {"Работа с СВК"})
@RestController
@RequestMapping("email")
public class EmailController {

    private static final Logger log = LoggerFactory.getLogger(EmailController.class);

    // Injected by Spring; every endpoint below forwards its arguments to this service.
    @Autowired
    private SendingEmailService sendingEmailService;

    // Used only by the attachment endpoint, as a gate before any mail is sent.
    @Autowired
    private DeltaSecurityService securityService;

    @ApiOperation(value = "Отправка транспортного конверта почтовым сообщением нескольким адресатам.",
            response = Result.class)
    @PostMapping(value = "message/packages/v2")
    public Result sendMessageEnvelopeMultipleRecipients(@RequestParam(value = "recipientsAddresses", required = false)
                                                                String[] recipientsAddresses,
                                                        @RequestParam("subject") String subject,
                                                        @RequestParam(value = "content",
                                                                required = false, defaultValue = "") String content,
                                                        @RequestParam(value = "ids", required = false) Integer[] ids) {
        log.info("POST email/message/packages/v2: recipientsAddresses = {}; subject = {}; content = {}; ids = {}",
                recipientsAddresses, subject, content, ids);
        return sendingEmailService.sendPackages(recipientsAddresses, subject, content, ids);
    }

    @ApiOperation(value = "Отправка почтового сообщения с вложенными файлами.",
            response = Result.class)
    @PostMapping(value = "/message-with-files", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public Result sendMessageVsAttachFiles(@RequestParam("receivers") String[] receivers,
                                 @RequestParam("subject") String subject,
                                 @RequestParam(value = "content", required = false, defaultValue = "") String content,
                                 @RequestPart(value = "attachments", required = false) MultipartFile[] attachments) {

        // The check runs before logging, so a refused call leaves no log line here and never
        // reaches the mail service.
        Result result = securityService.checkAnonymService();
        // Any non-zero result code counts as refusal; for example, a Result with code 1 is sent
        // back to the caller as the response body.
        if (result.getResultCode() != 0) return result;

        log.info("POST email/message-with-files: receiver = {}; subject = {}; content = {}", receivers, subject, content);
        return sendingEmailService.sendMessageWithFiles(receivers, subject, content, attachments);
    }

    @ApiOperation(value = "Список получателей писем.",
            response = Result.class)
    @GetMapping(value = "message/recipients")
    public Result getMessageReceipients(@RequestParam("ids") Integer[] ids) {
        // The cast passes the Integer[] as a single argument; without it, SLF4J would treat the
        // array as the varargs list, and the one placeholder would show only the first id.
        log.info("POST email/message/recipients: ids = {}", (Object) ids);
        return sendingEmailService.getMessageRecipients(ids);
    }
}
