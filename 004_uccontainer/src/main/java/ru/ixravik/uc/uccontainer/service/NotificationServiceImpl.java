/*
 * Queues notifications in the database and pushes them to the front end over a web socket, at most
 * one per two-second tick, and also builds and dispatches e-mail messages. send(LogActionExt)
 * resolves the setting for the action and type code "1", may replace the text with the setting's
 * algorithm text, and saves the record; the scheduled notificationQueue later reads the first
 * queued record, serializes it to JSON with a topic taken from the parent action, and saves it
 * again once the socket accepts it. A volatile in-memory counter of unsent records is shared
 * between request threads and the scheduler; it is seeded from the database on the first tick and
 * lets later ticks return early when it is zero. Mail calls build a JavaMailSenderImpl per message
 * and park it in a concurrent map, which each tick drains by one entry on a new thread. Until the
 * ApplicationReadyEvent handler init runs, defaultType is null and send(LogActionExt) drops every
 * call.
 */
package ru.ixravik.uc.uccontainer.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.assertj.core.util.Arrays;
import org.h2.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mail.MailMessage;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMailMessage;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.logger.LoggerActionExt;
import ru.ixravik.uc.uccontainer.model.db.notification.Notification;
import ru.ixravik.uc.uccontainer.model.db.notification.NotificationSetting;
import ru.ixravik.uc.uccontainer.model.db.notification.NotificationType;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.notification.MailNoticeConfigDto;
import ru.ixravik.uc.uccontainer.model.dto.notification.NotificationDefaultDataDto;
import ru.ixravik.uc.uccontainer.model.dto.notification.NotificationMessageDto;
import ru.ixravik.uc.uccontainer.repo.KeyValueRepo;
import ru.ixravik.uc.uccontainer.repo.logger.LogActionExtRepository;
import ru.ixravik.uc.uccontainer.repo.logger.LoggerActionExtRepository;
import ru.ixravik.uc.uccontainer.repo.notification.NotificationRepository;
import ru.ixravik.uc.uccontainer.repo.notification.NotificationSettingRepository;
import ru.ixravik.uc.uccontainer.repo.notification.NotificationTypeRepository;

// класс обработки всех уведомлений и дельты
@Service
public class NotificationServiceImpl implements NotificationService {


    private static final Logger log = LoggerFactory.getLogger(NotificationServiceImpl.class);

    /**
     * Topic used when no parent action can be found for a notification, and when a query row has
     * no topic column value.
     */
    public static final String DELTA_INFO = "DELTA_INFO";
    /**
     * Code of the default notification type; the settings lookups in send and init are all made
     * for this code.
     */
    public static final String NOTIFICATION_TYPE_CODE = "1";


    private NotificationRepository notificationRepository;
    private NotificationTypeRepository notificationTypeRepository;

    private NotificationSettingRepository notificationSettingRepository;
    /**
     * sendMessage returns whether delivery succeeded, and only a true result makes sendToSocket
     * save the record and decrement the counter.
     */
    private WebSocketService socket;

    private LogActionExtRepository logAction;

    private LoggerActionExtRepository loggerAction;


    /**
     * Read flags, statuses and per-user lists are delegated entirely to this service.
     */
    private UserNotificationService userNotificationService;

    @Autowired
    ProfileDBService profileDb;
    @Autowired
    KeyValueRepo keyValue;

    @Autowired
    ConfigProperties config;

    @Autowired
    private AppSettingsService appSettingsService;

    /**
     * Spring constructor injection; the field-injected beans above are set only after this
     * constructor returns, so it must not use them.
     */
    @Autowired
    public NotificationServiceImpl(NotificationRepository notificationRepository,
                                   NotificationTypeRepository notificationTypeRepository,
                                   NotificationSettingRepository notificationSettingRepository,
                                   WebSocketService socket,
                                   LogActionExtRepository logAction,
                                   LoggerActionExtRepository loggerAction,
                                   UserNotificationService userNotificationService) {
        this.notificationRepository = notificationRepository;
        this.notificationTypeRepository = notificationTypeRepository;
        this.notificationSettingRepository = notificationSettingRepository;
        this.socket = socket;
        this.logAction = logAction;
        this.loggerAction = loggerAction;
        this.userNotificationService = userNotificationService;
    }

    /**
     * Assigned only in init; buildNotification copies it onto every new notification, and while it
     * is null send(LogActionExt) returns without saving.
     */
    private NotificationType defaultType = null;


    // последнее состояние очереди в запросе

    private volatile int queueUnsentNotificationCount = 0;
    // признак, что работа по обработке очереди идет постоянно или нет
    // если нет, то ее нужно уметь проверять по лругому - БД
    private volatile boolean isQueueWorking = false;

    /**
     * One shared mapper for all serialization; the JavaTimeModule lets java.time values such as
     * the display date be written instead of raising an error.
     */
    static private ObjectMapper objMapper;

    static {
        objMapper = new ObjectMapper();
        objMapper.registerModule(new JavaTimeModule());
    }

    /**
     * The date and message type come from the linked log action when there is one; otherwise the
     * notification's own display date is used and msgType stays unset. The icon path is copied
     * only when a type is linked.
     */
    private NotificationMessageDto daoToDto(Notification notification, String topic) {   // сборка JSON-сообщения

        NotificationMessageDto dto = new NotificationMessageDto();

        dto.setTopic(topic);

        dto.setText(notification.getMessage());

        NotificationDefaultDataDto data = new NotificationDefaultDataDto();
        data.setId(notification.getId());

        if (notification.getLogActionExt() != null) {
            data.setDateDisplay(notification.getLogActionExt().getTsbeg());

            data.setMsgType(notification.getLogActionExt().getStateId());
        } else {
            data.setDateDisplay(notification.getDateDisplay());
        }

        if (notification.getNotificationType() != null) {
            data.setIconPath(notification.getNotificationType().getIconPath());
        }
        dto.setData(data);
        return dto;
    }

    /**
     * Each row is an Object[] with the Notification in column 0 and its topic in column 1; e.g. a
     * row [n, null] becomes a DTO with topic "DELTA_INFO". Order is kept, and an empty input list
     * gives an empty result.
     */
    private List<NotificationMessageDto> daoToDto(List<Object[]> notificationList) {
        List<NotificationMessageDto> result = new ArrayList<>();
        for (Object[] columns : notificationList) {
            NotificationMessageDto dto = daoToDto((Notification) columns[0], (columns[1] == null) ? DELTA_INFO : columns[1].toString());
            result.add(dto);
        }
        log.info("Уведомлений передано - " + result.size());
        return result;
    }

    /**
     * The placeholder LogActionExt is replaced by the real action in send before the record is
     * saved.
     */
    private Notification buildNotification(String message) {
        Notification notification = new Notification();
        notification.setMessage("" + message);
        notification.setLogActionExt(new LogActionExt());
        notification.setNotificationType(defaultType);
        return notification;
    }


    /**
     * Checks run in a fixed order: null text, missing default type, the setting for this exact
     * action, then the group setting as a fallback. When neither query finds a setting, the
     * notification is saved with the action's own text.
     */
    @Override
    public void send(LogActionExt action) {

        if (action.getMsg() == null) {
            log.error("Ошибка отправки оповещения с текстом NULL");
            return;
        }

        // если тип не определен, то ничего не делаем
        if (defaultType == null) {
            log.info("Оповещение с типом УВЕДОМЛЕНИЕ не может быть отправлено");
            return;
        }

        // если нет записи о настройке для действия/типа, то берем общую настройку для группы действий
        // определена ли настройка для действия и типа
        List<NotificationSetting> settings = notificationSettingRepository.findOperationSettings(action.getActionId(), NOTIFICATION_TYPE_CODE);

        // если нет, то - ищем по пачке
        if (settings.isEmpty()) {
            // Fallback lookup for the action's group, tried only when no operation-level setting
            // exists.
            settings = notificationSettingRepository.findSettings(action.getActionId(), NOTIFICATION_TYPE_CODE);
        }

        Notification notification = buildNotification(action.getMsg());

        if (!settings.isEmpty()) {
            // Only the first setting counts; its stat must be exactly 1, so e.g. stat 0 logs the
            // skip and nothing is saved or counted.
            NotificationSetting setting = settings.get(0);
            if (setting.getStat() != 1) {
                log.info("Отправка оповещений выключена для операции/типа: " + action.getActionId() + "/" + NOTIFICATION_TYPE_CODE);
                return;
            }

            if (setting.getMsgAlgorithm() != null) {
                // A non-null algorithm text replaces the whole message as it stands; null keeps
                // the action's text.
                notification.setMessage(setting.getMsgAlgorithm());
            }


        }

        // The real action must be attached so buildMessage can look up its parent action for the
        // topic and daoToDto can take tsbeg and the state id.
        notification.setLogActionExt(action);
        send(notification);

    }

    /**
     * Only persists the record; delivery happens on the scheduler thread. The increment is done
     * under the lock on this because sendToSocket decrements the same field from that thread, and
     * volatile alone does not make ++ atomic.
     */
    @Override
    public void send(Notification notification) {
        // сохраняем в очередь, передача на фронт - по расписанию
        Notification notif = notificationRepository.save(notification);
        synchronized (this) {
            queueUnsentNotificationCount++;
        }
    }

    @Override
    public void receive(Notification notification) {

    }


    /**
     * For each logger action that the repository query returns for this type code and the keys of
     * the defaults map, a new setting is saved with no message algorithm, so send keeps the
     * action's own text.
     */
    private void createSettings(NotificationType type) {

        List<LoggerActionExt> loggers = notificationSettingRepository.getMissingLoggerActionExtListForType(type.getCode(), NotificationServiceDefaults.settingStates.keySet());

        for (LoggerActionExt logger : loggers) {
            NotificationSetting setting = new NotificationSetting();
            setting.setAction(logger);
            setting.setNotificationType(type);
            setting.setMsgAlgorithm(null);
            // An action listed in the defaults map takes its mapped value, e.g. 0 switches
            // notifications off; an action missing from the map, or mapped to null, gets 1, which
            // is on.
            Integer stat = NotificationServiceDefaults.settingStates.get(logger.getActionId());

            if (stat != null) {
                setting.setStat(stat);
            } else {
                setting.setStat(1);
            }

            notificationSettingRepository.save(setting);
        }
    }


    /**
     * Runs once when the application is ready. Types "1" to "4" are created if absent and given
     * settings, then the default states are applied, then mail is set up. defaultType is assigned
     * first so that send works as soon as this returns.
     */
    @EventListener(ApplicationReadyEvent.class)
    private void init() {
        // при старте всегда ищем тип УВЕДОМЛЕНИЕ с определенным кодом
        List<NotificationType> types = notificationTypeRepository.findByCode(NOTIFICATION_TYPE_CODE);
        if (types.isEmpty()) {

            // Type created with id 1 and code "1", matching NOTIFICATION_TYPE_CODE.
            defaultType = new NotificationType(1, "1", "Уведомления", "");
            notificationTypeRepository.save(defaultType);
        } else {
            defaultType = types.get(0);
        }
        createSettings(defaultType);


        // Same find-or-create pattern for codes "2", "3" and "4"; the type variable is reused, so
        // after the last block it holds type "4".
        types = notificationTypeRepository.findByCode("2");
        NotificationType type = null;
        if (types.isEmpty()) {
            type = new NotificationType(2, "2", "Модальные окна", "");
            notificationTypeRepository.save(type);
        } else {
            type = types.get(0);
        }
        createSettings(type);

        types = notificationTypeRepository.findByCode("3");
        if (types.isEmpty()) {
            type = new NotificationType(3, "3", "Диалоговые окна", "");
            notificationTypeRepository.save(type);
        } else {
            type = types.get(0);
        }
        createSettings(type);


        types = notificationTypeRepository.findByCode("4");
        if (types.isEmpty()) {
            type = new NotificationType(4, "4", "E-mail", "");
            notificationTypeRepository.save(type);
        } else {
            type = types.get(0);
        }
        createSettings(type);

        // тип уже должен быть определен (для УВЕДОМЛЕНИЯ)
        // проверить состояние рассылки для действий, если требуется - настроить согласно настройкам

        NotificationServiceDefaults.settingStates.forEach((key, value) -> {

            // Null defaults are skipped. For each non-null default, the operation-level setting
            // for type "1" is set to that value and saved, so the defaults overwrite any edited
            // stat at every start.
            if (value != null) {
                List<NotificationSetting> settings = notificationSettingRepository.findOperationSettings(key, NOTIFICATION_TYPE_CODE);
                if (!settings.isEmpty()) {
                    NotificationSetting setting = settings.get(0);
                    if (!value.equals(setting.getStat())) {
                        setting.setStat(value);
                    }
                    notificationSettingRepository.save(setting);
                }
            }

        });

        List<LoggerActionExt> loggers = notificationSettingRepository.getMissingLoggerActionExtListForType(type.getCode(), NotificationServiceDefaults.settingStates.keySet());

        // Installs the mailcap command map before the scheduler sends any queued mail.
        initMailService();

        sendMail();

    }

    /**
     * A serialization failure is logged with the record id and an empty string is returned in
     * place of the JSON.
     */
    private String buildMessage(Notification notification, String topic) {
        NotificationMessageDto dto = daoToDto(notification, topic);

        try {
            return objMapper.writeValueAsString(dto);
        } catch (JsonProcessingException e) {
            log.error("Ошибка сериализации в JSON оповещения, ID: " + notification.getId(), e);
        }
        return "";
    }

    /**
     * The topic is the parent action id of the logger action whose id equals the log action's
     * action id. If that logger action is missing or its parent is null, Optional.map yields empty
     * and the topic becomes DELTA_INFO, as it does when no log action is linked.
     */
    private String buildMessage(Notification notification) {

        if (notification.getLogActionExt() != null) {
            String parentActionId = loggerAction.findById(notification.getLogActionExt().getActionId())
                    .map(LoggerActionExt::getParentActionId).orElse(DELTA_INFO);
            return buildMessage(notification, parentActionId);
        }
        return buildMessage(notification, NotificationServiceImpl.DELTA_INFO);
    }

    // непосредственная передача уведомления на фронт
    private void sendToSocket(Notification notification) {
        // The timestamp is set after the JSON is built, so the sent message carries the earlier
        // value while the saved row gets the current time. On a failed send the row is not saved
        // and keeps its previous stored state.
        String message = buildMessage(notification);
        notification.setDateDisplay(LocalDateTime.now());

        //на фронт может быть передано только одно состояние списка - предыдущее
        if (socket.sendMessage(message)) {   // если передача прошла, то пометить запись в БД как переданную
            notificationRepository.save(notification);
            // Same lock as the increment in send, so the two threads cannot lose an update.
            synchronized (this) {
                queueUnsentNotificationCount--;
            }
        }
    }

    /**
     * Key is the sender built for one message and value is that message. sendMailNotice creates a
     * new sender every time, so each queued message gets its own entry. The concurrent map lets
     * request threads add entries while the scheduler removes them.
     */
    Map<JavaMailSenderImpl, MailMessage> mailMessageMap = new ConcurrentHashMap<>();

    /**
     * Takes one entry per tick, in ConcurrentHashMap key order rather than insertion order,
     * removes it, and sends it on a new thread so SMTP time does not hold up the scheduler. E.g.
     * three queued messages take three ticks, about six seconds. A failed send is logged and not
     * put back.
     */
    private void workMailQueue() {

        JavaMailSenderImpl[] senders = mailMessageMap.keySet().toArray(new JavaMailSenderImpl[0]);
        if (senders.length > 0) {

            JavaMailSenderImpl sender = senders[0];
            MailMessage message = mailMessageMap.get(sender);
            mailMessageMap.remove(sender);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // createMailMessage always produces a MimeMailMessage; the SimpleMailMessage
                    // branch handles any other message type put in the map.
                    if (message instanceof SimpleMailMessage) {
                        SimpleMailMessage simpleMessage = (SimpleMailMessage) message;
                        log.info("Попытка отправки почтового уведомления: " + Arrays.asList(simpleMessage.getTo()) + ", " + simpleMessage.getSubject());
                        try {
                            sender.send(simpleMessage);
                            log.info("Почтовое уведомление отправлено: " + Arrays.asList(simpleMessage.getTo()) + ", " + simpleMessage.getSubject());
                        } catch (Exception e) {
                            log.error("Ошибка отправки почтового сообщения", e);
                        }
                    } else {
                        try {
                            MimeMessage mimeMessage = ((MimeMailMessage) message).getMimeMessage();
                            // getAllRecipients and getSubject can throw MessagingException, which
                            // is why logging sits inside the try.
                            log.info("Попытка отправки почтового уведомления: " + Arrays.asList(mimeMessage.getAllRecipients()) + ", " + mimeMessage.getSubject());
                            sender.send(mimeMessage);
                            log.info("Почтовое уведомление отправлено: " + Arrays.asList(mimeMessage.getAllRecipients()) + ", " + mimeMessage.getSubject());
                        } catch (Exception e) {
                            log.error("Ошибка отправки почтового сообщения", e);
                        }
                    }
                }
            }).start();

        }

    }

    // работа с очередью уведомлений
    private void workNotificationQueue() {

        // если очередь еще не обрабатывалась - взять счетчик неотправленных уведомлений из БД
        if (!isQueueWorking) {
            // First tick only: the counter is taken from the repository's unsent count. After that
            // the in-memory counter alone decides whether the query below runs.
            queueUnsentNotificationCount = notificationRepository.getUnsentCount().get();
        } else {

            // если очередь пуста, дальнейшая работа с ней не имеет смысла
            if (queueUnsentNotificationCount == 0) {
                return;
            }
        }

        // считываем первую запись из очереди, отправляем сообщение на фронт, если все удачно - отправляем следующее
        List<Notification> tmp = notificationRepository.getFirstNotification();
        if (!tmp.isEmpty()) {
            // обрабатываем только первое уведомление
            Notification notification = tmp.get(0);
            sendToSocket(notification);
        }
        // Set even when nothing was found, so from the second tick on a zero counter makes this
        // method return before querying.
        isQueueWorking = true;
    }

    // интервал - 2 сек
    @Scheduled(cron = "*/2 * * * * *")
    public void notificationQueue() {

        workNotificationQueue();

        workMailQueue();

    }

    // методы интерфейса
    @Override
    public void setReadFlag(Long id, int flag) {
        userNotificationService.setReadFlag(id, flag);
    }

    @Override
    public void setReadFlag(Long[] id, int flag) {
        userNotificationService.setReadFlag(id, flag);
    }

    @Override
    public void setStat(Long id, int stat) {
        userNotificationService.setStat(id, stat);
    }

    @Override
    public void setStat(Long[] id, int stat) {
        userNotificationService.setStat(id, stat);
    }

    @Override
    public List<NotificationMessageDto> getUnreadNotificationList() {
        // Rows from getAllNotificationUser are turned into DTOs, and userNotificationService then
        // filters the resulting list.
        return userNotificationService.filterUserNotification(daoToDto(userNotificationService.getAllNotificationUser()));
    }

    @Override
    public List<NotificationMessageDto> getNotificationList() {
        return userNotificationService.filterUserNotification(daoToDto(userNotificationService.getAllNotificationUser()));
    }

    @Override
    public Long getUnreadNotificationCount() {
        // The count comes from userNotificationService and does not pass through the DTO
        // conversion.
        return userNotificationService.getUnreadCount();
    }

    @Override
    public void setStatAll(int stat) {
        userNotificationService.setStatAll(stat);
    }


    /**
     * Reads the mailcap file from the classpath root and installs it as the JavaBeans Activation
     * Framework default command map for the whole JVM. On an IOException the error is logged and
     * the previous default map stays in place.
     */
    private void initMailService() {
        // файл mailcap необходим, если сервер должен уметь автоматически определять формат файла, чтобы его открыть.

        try (InputStream mailcapStream = new ClassPathResource("/mailcap").getInputStream()) {
            MailcapCommandMap mcm =
                    new MailcapCommandMap(mailcapStream);
            // Установить реализацию CommandMap по умолчанию
            CommandMap.setDefaultCommandMap(mcm);
        } catch (IOException e) {
            log.error("Ошибка инициализации сервиса рассылки почтовых уведомлений", e);
        }
    }

    /**
     * Returns true once the message is queued, not once it is delivered. The port is parsed with
     * Integer.valueOf before the try, so a non-numeric port throws NumberFormatException out of
     * this method.
     */
    private boolean sendMailNotice(String[] addrs, String subj, String text, MailNoticeConfigDto mailConfig) {

        if (!mailConfig.isUseMailNoticeService()) {
            log.error("Cлужба почтовых уведомлений остановлена. Оптравка невозможна: " + Arrays.asList(addrs) + ", " + subj);
            return false;
        }

        if (mailConfig.getHost() == null || "".equals(mailConfig.getHost())) {
            log.error("Не настроена служба почтовых уведомлений. Отправка невозможна: " + Arrays.asList(addrs) + ", " + subj);
            return false;
        }

        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setHost(mailConfig.getHost());
        mailSender.setPort(Integer.valueOf(mailConfig.getPort()));
        mailSender.setUsername(mailConfig.getLogin());
        mailSender.setPassword(mailConfig.getPassword());
        Properties props = mailSender.getJavaMailProperties();

        // This value may be overwritten in the SSL branch below.
        props.put("mail.transport.protocol", mailConfig.getProtocol());  //"smtp" или "smtps"

        // Only a case-insensitive "yes" sets the flag; any other value leaves SMTP authentication
        // unset.
        if ("yes".equalsIgnoreCase(config.getMailNoticeAuth())) {
            props.put("mail.smtp.auth", "true");
        }

        if ("yes".equalsIgnoreCase(config.getMailerDebug())) {
            props.put("mail.debug", "true");
        }


        // SSL path: SMTPS transport class, optional STARTTLS, protocol list only when the setting
        // is filled, server identity checking, and a plain smtp protocol rewritten. E.g. protocol
        // "SMTP" with SSL on becomes "smtps", while "smtps" is left as it is.
        if (mailConfig.isUseSSL()) {

            props.put("mail.smtps.class", "com.sun.mail.smtp.SMTPSSLTransport");
            //Starttls.enable
            if ("yes".equalsIgnoreCase(config.getMailNoticeTls())) {
                props.put("mail.smtps.starttls.enable", "true");
            }

            // список протоколов задается, только если поле заполнено
            if (!StringUtils.isNullOrEmpty(config.getMailNoticeProtocols())) {
                props.put("mail.smtps.ssl.protocols", config.getMailNoticeProtocols());
            }

            props.put("mail.smtps.ssl.checkserveridentity", "true");

            // при SSL протокол smtp заменяется на smtps
            if (mailConfig.getProtocol() != null && "smtp".equalsIgnoreCase(mailConfig.getProtocol())) {
                props.put("mail.transport.protocol", "smtps");
            }

        } else {
            // Without SSL, the plain SMTP transport class is set.
            props.put("mail.smtp.class", "com.sun.mail.smtp.SMTPTransport");
        }

        MailMessage message = null;
        try {
            // A build failure, e.g. a malformed address, is logged, nothing is queued and false is
            // returned.
            message = createMailMessage(mailSender, addrs, subj, text, mailConfig);
            mailMessageMap.put(mailSender, message);
        } catch (Exception e) {
            log.error("Ошибка создания сообщения", e);
            return false;
        }

        log.info("Сообщение поставлено в очередь на отправку: " + Arrays.asList(addrs) + ", " + subj);
        return true;
    }

    /**
     * Builds a UTF-8 HTML message with the recipients, subject and configured sender address, then
     * wraps it in MimeMailMessage so workMailQueue can take the MimeMessage back out.
     */
    private MailMessage createMailMessage(JavaMailSenderImpl mailSender, String[] addrs, String subj, String text, MailNoticeConfigDto mailConfig) throws MessagingException {
        MimeMessage mimeMessage = mailSender.createMimeMessage();

        MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, StandardCharsets.UTF_8.name());

        // Because the body is sent as HTML, plain text containing < or & will be read as markup.
        helper.setText(text, true);// тело письма, второй аргумент обозначает, что будем слать html

        // получатель
        helper.setTo(addrs);

        // тема письма
        helper.setSubject(subj);

        helper.setFrom(mailConfig.getSenderAddr());

        // Here we need pass the MimeMessage already having properly added rich text, recipient, subject and sender.
        MimeMailMessage mimeMailMessage = new MimeMailMessage(helper);
        return mimeMailMessage;
    }

    @Override
    public void sendMail(String[] addrs, String subj, String text) {
        // получить настройки почты
        MailNoticeConfigDto mailConfig = appSettingsService.getMailNoticeConfig();
        sendMailNotice(addrs, subj, text, mailConfig);
    }

    @Override
    public void sendMail(String addr, String subj, String text) {
        // A null address is ignored without logging.
        if (addr != null) {
            MailNoticeConfigDto mailConfig = appSettingsService.getMailNoticeConfig();
            sendMailNotice(new String[]{addr}, subj, text, mailConfig);
        }
    }

    public void sendMail() {

    }

    // для отправки запроса на проверку службы рассылки почтовых сообщений
    @Override
    public Result testMail(MailNoticeConfigDto mailConfig) {
        // Sends a test letter to the current user's profile e-mail, trimmed. The service checks
        // are repeated here so the caller gets a readable Result: 1 for an error, 0 once the
        // letter is queued. Delivery itself is reported only in the log.
        String email = profileDb.getProfile().getShell().getUser().getEmail();
        if (email != null && !"".equals(email)) {
            email = email.trim();

            if (!mailConfig.isUseMailNoticeService()) {
                return new Result(1, "Служба почтовых уведомлений остановлена. Отправка невозможна.");
            }
            if (mailConfig.getHost() == null || "".equals(mailConfig.getHost())) {
                return new Result(1, "Не настроена служба почтовых уведомлений. Отправка невозможна.");
            }

            if (!sendMailNotice(new String[]{email}, "Проверка службы почтовых уведомлений ПП \"Дельта\"", "Здравствуйте! Это письмо отправлено из ПП \"Дельта\" для проверки настроек службы почтовых уведомлений. Отвечать на него не нужно.", mailConfig)) {
                return new Result(1, "Ошибка создания проверочного письма. Отправка невозможна.");
            }
            return new Result(0, "Проверочное письмо отправлено на адрес " + email + ". Если письмо не пришло, проверьте настройки сервиса рассылок.");
        }
        return new Result(1, "В профиле не указан email!");
    }

    @Override
    public Result testMail() {
        // Uses the stored settings, whereas testMail(MailNoticeConfigDto) lets a caller test
        // settings that have not been saved.
        MailNoticeConfigDto mailConfig = appSettingsService.getMailNoticeConfig();
        return testMail(mailConfig);
    }

    @Override
    public boolean isMailerOn() {
        // Reads the stored settings on every call, so the answer follows the current
        // configuration.
        MailNoticeConfigDto mailConfig = appSettingsService.getMailNoticeConfig();
        return mailConfig.isUseMailNoticeService();
    }


}
