/*
 * Defines string keys, one per setting, grouped by area: personal cabinet access, incoming and
 * outgoing mail, catalogs and storage, certificates, update sources, UI, timestamps, access
 * checks, plugin JVM arguments, auto-update flags, notification SMTP, telnet and restart options.
 * The class holds only public constants and no behaviour. Being abstract, it is not instantiated,
 * and its values are read through the class name or by subclasses.
 */
package ru.ixravik.uc.uccontainer.service;

public abstract class CommonProfile {
    
    // настройки подключения к личному кабинету СВК
    public static final String CABINET_LOGIN = "cabinet.login";
    /**
     * Each key is a distinct string; two constants with equal text would refer to the same
     * setting, so a new key needs a value not used here.
     */
    public static final String CABINET_PASSWORD = "cabinet.password";
    public static final String CABINET_HOST = "cabinet.host";
    public static final String CABINET_CRYPTCP = "cabinet.cryptcp";
    public static final String CABINET_RECEIPT_TIME = "cabinet.receipt.time";

    // настройки почты
    public static final String MAIL_LOGIN = "mail.login";
    public static final String MAIL_PASSWORD = "mail.password";
    public static final String MAIL_HOST = "mail.host";
    public static final String MAIL_PROTOCOL = "mail.protocol";
    public static final String MAIL_PORT = "mail.port";
    public static final String MAIL_USE_SSL = "mail.ssl";
    /**
     * This key and DELETE_PROCCESSED_KVIT_FILES differ only in their last segment, email versus
     * dir, and are separate settings.
     */
    public static final String DELETE_PROCCESSED_EMAILS = "delete.kvit.email";
    
    // настройки отправки почты
    public static final String MAIL_SMTP_HOST = "mail.smtp.host";
    public static final String MAIL_SMTP_PORT = "mail.smtp.port";
    public static final String MAIL_SENDER_ADDRESS = "mail.sender.address";
    public static final String MAIL_RECIPIENTS = "mail.recipients";
    /**
     * The sending keys share the mail. prefix with the receiving ones but add smtp, sender or
     * recipients segments, so they never equal mail.host or mail.port.
     */
    public static final String MAIL_USE_SEEN_FLAG = "mail.use.seen.flag";



    public static final String CATALOG_IN = "catalog.receipt";
    public static final String CATALOG_OUT = "catalog.sent";
    public static final String DELETE_PROCCESSED_KVIT_FILES = "delete.kvit.dir";
    public static final String STORAGE_DIR_PROPERTY_NAME = "storage.dir";
    public static final String ARCHIVE_DIR_PROPERTY_NAME = "archive.dir";
    
    // путь к сертификату сервера УЦ ...
    public static final String CRYPTOPRO_CBR_CERT = "cryptopro.cbr";

    // признак режима работы с сертификатами: адаптеры/все шеллы
    public static final String USE_SEPARATED_PLUGIN_SKZI = "use.separated.plugin.skzi";

    //адрес Центра обновлений
    public static final String UPDATE_CENTRE_ENDPOINT = "update.url";

    public static final String UI_THEME = "ui.theme";
    public static final String UI_WINDOW_TITLE = "ui.window.title";

    // настройки броузерной части
    // сертификат руководителя
    public static final String CRYPTOPRO_BOSS_CERT = "cryptopro.boss";
    // сертификат главного бухгалтера
    public static final String CRYPTOPRO_ACCOUNTANT_CERT = "cryptopro.accountant";
    
    // настройки timestamp'ов для broker'a cryptopro-ws
    public static final String CRYPTOPRO_USE_TIMESTAMP = "cryptopro.timestamp.use";
    public static final String CRYPTOPRO_TIMESTAMP_URL = "cryptopro.timestamp.url";
    public static final String CRYPTOPRO_TIMESTAMP_SPARE_URL = "cryptopro.timestamp.spare_url";
    
    // настройка вкл/выкл проверки прав доступа пользователей
    public static final String IS_ACCESS_CHECKING_ENABLED = "access.checking";
    
    // параметры JVM для конкретной первичной ФП
    public static final String PLUGIN_JVM_ARGUMENTS = "_JVM_ARG";
    /**
     * Unlike the dotted lower-case keys, these two values start with an underscore and are upper
     * case. The recommended value also ends with the plain one, "_JVM_ARG", so a suffix test for
     * the plain value matches both.
     */
    public static final String PLUGIN_RECOMMENDED_JVM_ARGUMENTS = "_RECOM_JVM_ARG";
    
    /**
     * This value ends with a dot, unlike every other key here, and the constant is named as a
     * prefix.
     */
    public static final String CLASSIFIER_VERSION_PREFIX = "ref.";
    // автоматическое обновление классификаторов 
    public static final String CLASSIFIER_AUTOUPDATE = "classifier.autoupdate";
    // автоматическое обновление ядра 
    public static final String SHELL_AUTOUPDATE = "shell.autoupdate";

    // автообновление плагинов 
    public static final String PLUGIN_AUTOUPDATE = "plugin.autoupdate";

    // автоматическая установка обновлений плагинов без подтверждения администратора.
    public static final String PLUGIN_AUTOINSTALL = "plugin.autoinstall";
    
    // настройки параметров smtp отправки уведомлений

    public static final String MAIL_NOTICE_SMTP_HOST = "mail.notice.smtp.host";
    public static final String MAIL_NOTICE_SMTP_PORT = "mail.notice.smtp.port";
    public static final String MAIL_NOTICE_SMTP_LOGIN = "mail.notice.smtp.login";
    public static final String MAIL_NOTICE_SMTP_PASSWORD = "mail.notice.smtp.password";
    public static final String MAIL_NOTICE_SMTP_PROTOCOL = "mail.notice.smtp.protocol";
    public static final String MAIL_NOTICE_SMTP_SENDER_ADDR = "mail.notice.smtp.sender_addr";
    public static final String MAIL_NOTICE_SMTP_SSL = "mail.notice.smtp.ssl";
    /**
     * Notification SMTP keys live under mail.notice.smtp., separate from the mail.smtp. sending
     * keys, and the on/off flag sits one level up as mail.notice.use.
     */
    public static final String MAIL_NOTICE_USE = "mail.notice.use";

    public static final String MAIL_UPDATEINFO_NOTICE_USE = "mail.updateinfo.notice.use";
    /**
     * The update-information flag and its recipients use the mail.updateinfo.notice prefix,
     * distinct from mail.notice.use.
     */
    public static final String MAIL_UPDATEINFO_NOTICE_RECIPIENTS = "mail.updateinfo.notice.recipients";

    
    // настройки telnet подключения к svk
    public static final String USE_TELNET_SVK = "use.telnet.svk";
    public static final String TELNET_HOST = "telnet.host";
    public static final String TELNET_PORT = "telnet.port";
    public static final String TELNET_LOGIN = "telnet.login";
    /**
     * The telnet on/off flag is named use.telnet.svk, outside the telnet. prefix shared by host,
     * port, login and password.
     */
    public static final String TELNET_PASSWORD = "telnet.password";


    // настройки параметров запуска приложения
    public static final String APP_START_CMD = "app.start_command";
    public static final String APP_START_CMD_USE = "app.start_command.use";
    public static final String AUTORESTART_USE = "app.autorestart.use";
    public static final String AUTORESTART_DELAY = "app.autorestart.delay";
    public static final String AUTORESTART_TIME = "app.autorestart.time";
    public static final String AUTORESTART_AT_TIME_USE = "app.autorestart.time.use";
    /**
     * All restart keys and CBR_RU_HOST share the app. prefix. app.start_command is also the start
     * of its use flag, and app.autorestart.time is the start of its own use flag.
     */
    public static final String CBR_RU_HOST = "app.cbr.ru.host";
 

}
