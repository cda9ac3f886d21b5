package ru.ixravik.uc.uccontainer.service.logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ixravik.uc.uccontainer.model.dto.LoggerActionInfo;

/**
 * Get logger info about shell operations
 */
public enum ShellAction {
    /**
     * Общие операции
     */
    SHL_COMMON ("Общие операции"),
    /**
     * Вход в ПП Дельта
     */
    SHL_START ("Вход в ПП Дельта", "SHL_COMMON"),
    /**
     * 	Выход из ПП Дельта
     */
    SHL_EXIT ("Выход из ПП Дельта", "SHL_COMMON"),
    /**
     * 	Ручное архивирование и удаление данных
     */
    SHL_MANUAL_ARCHIVE_LOG ("Ручное архивирование и удаление данных", "SHL_COMMON"),
    /**
     * 	Автоматическое архивирование и удаление данных
     */
    SHL_AUTO_ARCHIVE_LOG ("Автоматическое архивирование и удаление данных", "SHL_COMMON"),
    /**
     * 	Импортирование профиля настроек
     */
    SHL_IMPORT_PROFILE ("Импортирование профиля настроек", "SHL_COMMON"),
    /**
     * 	Экспортирование профиля настроек
     */
    SHL_EXPORT_PROFILE ("Экспортирование профиля настроек", "SHL_COMMON"),
    /**
     * Управление расширениями
     */
    SHL_PLUGIN_CONTROL ("Управление Расширениями"),
    /**
     * Получение списка Расширений
     */
    SHL_GET_LIST_PLUG ("Получение списка Расширений", "SHL_PLUGIN_CONTROL"),
    /**
     * Установка Расширения
     */
    SHL_INST_PLUG ("Установка Расширения", "SHL_PLUGIN_CONTROL"),
    /**
     * Обновление Расширения
     */
    SHL_UPD_PLUG ("Обновление Расширения", "SHL_PLUGIN_CONTROL"),
    /**
     * Удаление Расширения
     */
    SHL_DEL_PLUG ("Удаление Расширения", "SHL_PLUGIN_CONTROL"),
    /**
     * Активация Расширения
     */
    SHL_ACTIV_PLUG ("Активация Расширения", "SHL_PLUGIN_CONTROL"),
    /**
     * Деактивация Расширения
     */
    SHL_DEACTIV_PLUG ("Деактивация Расширения", "SHL_PLUGIN_CONTROL"),
    /**
     * Проверка целостности архива плагина до установки
     */
    SHL_EXT_CHECK_PACKAGE ("Проверка целостности архива плагина до установки", "SHL_PLUGIN_CONTROL"),
    /**
     * Получение информации о расширении
     */
    SHL_EXT_GET_INFO ("Получение информации о расширении", "SHL_PLUGIN_CONTROL"),
    /**
     * Обновление оболочки
     */
    SHL_UPD_SHL ("Обновление оболочки"),
    /**
     * Управление НСИ/Метаданными
     */
    SHL_NSI_META_CONTROL ("Управление НСИ/Метаданными"),
    /**
     * Получение списка НСИ
     */
    SHL_GET_LIST_NSI ("Получение списка НСИ", "SHL_NSI_META_CONTROL"),
    /**
     *	Загрузка/обновление НСИ
     */
    SHL_LOAD_NSI ("Загрузка/обновление НСИ", "SHL_NSI_META_CONTROL"),
    /**
     *	Обновление НСИ
     */
    SHL_UPD_NSI ("Обновление НСИ", "SHL_NSI_META_CONTROL"),
    /**
     *	Удаление НСИ
     */
    SHL_DEL_NSI ("Удаление НСИ", "SHL_NSI_META_CONTROL"),
    /**
     * 	Получение данных НСИ
     */
    SHL_GET_LIST_DATA_NSI ("Получение данных НСИ", "SHL_NSI_META_CONTROL"),
    /**
     *	Добавление записи в НСИ
     */
    SHL_ADD_DATA_NSI ("Добавление записи в НСИ", "SHL_NSI_META_CONTROL"),
    /**
     * 	Редактирование записи в НСИ
     */
    SHL_UPD_DATA_NSI ("Редактирование записи в НСИ", "SHL_NSI_META_CONTROL"),
    /**
     * 	Удаление записи из НСИ
     */
    SHL_DEL_DATA_NSI ("Удаление записи из НСИ", "SHL_NSI_META_CONTROL"),
    /**
     *	Получение списка метаданных
     */
    SHL_GET_LIST_META ("Получение списка метаданных", "SHL_NSI_META_CONTROL"),
    /**
     *	Проверка пакета метаданных
     */
    SHL_CHECK_META ("Проверка пакета метаданных", "SHL_NSI_META_CONTROL"),
    /**
     *	Загрузка/обновление метаданных
     */
    SHL_LOAD_META ("Загрузка/обновление метаданных", "SHL_NSI_META_CONTROL"),
    /**
     * 	Обновление метаданных
     */
    SHL_UPD_META ("Обновление метаданных", "SHL_NSI_META_CONTROL"),
    /**
     * 	Удаление метаданных
     */
    SHL_DEL_META ("Удаление метаданных", "SHL_NSI_META_CONTROL"),
    /**
     * Подготовка ЭД
     */
    SHL_ED_CONTROL ("Подготовка ЭД"),
    /**
     * 	Получение исходящей упаковки
     */
    SHL_GET_TPKG_OUT ("Получение исходящей упаковки", "SHL_ED_CONTROL"),
    /**
     * 	Получение списка исходящих упаковок
     */
    SHL_GET_LIST_OUT_TPKG ("Получение списка исходящих упаковок", "SHL_ED_CONTROL"),
    /**
     * 	Упаковка в ТК
     */
    SHL_PACK_TK ("Упаковка в ТК", "SHL_ED_CONTROL"),
    /**
     *	Упаковка в ТК с локального диска
     */
    SHL_PACK_TK_DISK ("Упаковка в ТК с локального диска", "SHL_ED_CONTROL"),
    /**
     *	Отправка ТК через СЭП
     */
    SHL_SEND_TK_SEP ("Отправка ТК через СЭП", "SHL_ED_CONTROL"),
    /**
     *	Отправка ТК через каталог
     */
    SHL_SEND_TK_DIR ("Отправка ТК через каталог", "SHL_ED_CONTROL"),
    /**
     *	Упаковка ТА из реестра отчетной информации с запросом отчета в расширении
     */
    SHL_PACK_TA_PLUGIN ("Упаковка ТА из реестра отчетной информации с запросом отчета в расширении", "SHL_ED_CONTROL"),
    /**
     *	Упаковка ТA с локального диска
     */
    SHL_PACK_TA_DISK ("Упаковка ТA с локального диска", "SHL_ED_CONTROL"),
    /**
     *	Доупаковка ТA
     */
    SHL_REPACK_TA ("Доупаковка ТA", "SHL_ED_CONTROL"),
    /**
     *	Выгрузка ТА для подписания в Дельта
     */
    SHL_DOWNLOAD_TO_SIGN_TA_DELTA ("Выгрузка ТА для подписания в Дельта", "SHL_ED_CONTROL"),
    /**
     *	Выгрузка ТА ЛК для подписания иными средствами (не функционалом Дельта)
     */
    SHL_DOWNLOAD_TO_SIGN_TA ("Выгрузка ТА ЛК для подписания иными средствами (не функционалом Дельта)", "SHL_ED_CONTROL"),
    /**
     *	Выгрузка хэш ТА ЛК для подписания крипто-плагином или иными средствами (не функционалом Дельта)
     */
    SHL_DOWNLOAD_TO_SIGN_HASH ("Выгрузка хэш ТА ЛК для подписания крипто-плагином или иными средствами (не функционалом Дельта)", "SHL_ED_CONTROL"),
    /**
     *	Загрузка ТА для подписания
     */
    SHL_UPLOAD_TO_SIGN_TA ("Загрузка ТА для подписания", "SHL_ED_CONTROL"),
    /**
     *	Выгрузка ТА
     */
    SHL_GET_TA ("Выгрузка ТА", "SHL_ED_CONTROL"),
    /**
     *	Подписание ТА
     */
    SHL_SIGN_TA ("Подписание ТА", "SHL_ED_CONTROL"),
    /**
     *	Отправка ТA в ЛК
     */
    SHL_SEND_TA_LK ("Отправка ТA в ЛК", "SHL_ED_CONTROL"),
    /**
     *	Удаление исходящей упаковки
     */
    SHL_DEL_TPKG_OUT ("Удаление исходящей упаковки", "SHL_ED_CONTROL"),
    /**
     *	Добавление роли(ей) подписанта(ов) на упаковку
     */
    SHL_PUT_SIGNROLE_TALK ("Добавление роли(ей) подписанта(ов) на упаковку", "SHL_ED_CONTROL"),
    /**
     *	Удаление подписанта(ов) упаковки
     */
    SHL_DEL_SIGN_TALK ("Удаление подписанта(ов) упаковки", "SHL_ED_CONTROL"),
    /**
     *	Назначение подписанта на подпись ТАЛК
     */
    SHL_PUT_USER_TO_SIGN_TALK ("Назначение подписанта на подпись ТАЛК", "SHL_ED_CONTROL"),
    /**
     *	Получение списка содержимого исходящих упаковок
     */
    SHL_GET_LIST_OUT_TPKG_FILES ("Получение списка содержимого исходящих упаковок", "SHL_ED_CONTROL"),
    /**
     *	Получение файлов упаковки
     */
    SHL_GET_TPKG_FILES ("Получение файлов упаковки", "SHL_ED_CONTROL"),
    /**
     *	Получение списка входящих упаковок
     */
    SHL_GET_LIST_IN_TPKG ("Получение списка входящих упаковок", "SHL_ED_CONTROL"),
    /**
     *	Прием квитанций из ЛК ЕПВВ
     */
    SHL_RECEIVE_KVIT_LKEPVV ("Прием квитанций из ЛК ЕПВВ", "SHL_ED_CONTROL"),
    /**
     *	Прием квитанций из ЛК ЕПВВ по исходящей упаковке
     */
    SHL_RECEIVE_LKEPVV_BY_TPKGOUT ("Прием квитанций из ЛК ЕПВВ по исходящей упаковке", "SHL_ED_CONTROL"),
    /**
     *	Получение Тквит через каталог
     */
    SHL_RECEIV_TKVIT_SEP ("Получение Тквит через каталог", "SHL_ED_CONTROL"),
    /**
     *	Прием пакетов через СЭП
     */
    SHL_RECEIV_TPKG_IN_SEP ("Прием пакетов через СЭП", "SHL_ED_CONTROL"),
    /**
     *	Telnet-авторизация СВК
     */
    SHL_SVK_TELNET ("Telnet-авторизация СВК", "SHL_ED_CONTROL"),
    /**
     *	Распаковка Тквит
     */
    SHL_UNPACK_TKVIT ("Распаковка Тквит", "SHL_ED_CONTROL"),
    /**
     *	Квитирование Тквит с ТК
     */
    SHL_ACCEPT_TKVIT_TK ("Квитирование Тквит с ТК", "SHL_ED_CONTROL"),
    /**
     *	Квитирование Тквит с ОЭС
     */
    SHL_ACCEPT_TKVIT_OES ("Квитирование Тквит с ОЭС", "SHL_ED_CONTROL"),
    /**
     *	Получение ТК с ИЭС1/ИЭ2 через каталог
     */
    SHL_RECEIV_IES1IES2_SEP ("Получение ТК с ИЭС1/ИЭ2 через каталог", "SHL_ED_CONTROL"),
    /**
     *	Распаковка ТК с ИЭС1/ИЭС2
     */
    SHL_UNPACK_IES1IES2 ("Распаковка ТК с ИЭС1/ИЭС2", "SHL_ED_CONTROL"),
    /**
     *	Квитирование ИЭС1/ИЭС2 с ОЭС
     */
    SHL_ACCEPT_IES1IES2_OES ("Квитирование ИЭС1/ИЭС2 с ОЭС", "SHL_ED_CONTROL"),
    /**
     *	Получение списка содержимого входящих упаковок
     */
    SHL_GET_LIST_IN_TPKG_FILES ("Получение списка содержимого входящих упаковок", "SHL_ED_CONTROL"),
    /**
     *	Удаление входящей упаковки
     */
    SHL_DEL_IN_TPKG ("Удаление входящей упаковки", "SHL_ED_CONTROL"),
    /**
     *	Загрузка ИЭС1/ИЭС2 вручную
     */
    SHL_UPLOAD_IES1IES2 ("Загрузка ИЭС1/ИЭС2 вручную", "SHL_ED_CONTROL"),
    /**
     *	Упаковка ТА из реестра отчетной информации
     */
    SHL_PACK_TA_DB ("Упаковка ТА из реестра отчетной информации", "SHL_ED_CONTROL"),
    /**
     *	Обработка входящей упаковки
     */
    SHL_PROCESSING_TPKG_IN ("Обработка входящей упаковки", "SHL_ED_CONTROL"),
    /**
     *	Изменение списка доступов к исходящей упаковке
     */
    SHL_TPKG_OUT_UPDATE_ACCESS ("Изменение списка доступов к исходящей упаковке", "SHL_ED_CONTROL"),
    /**
     *	Архивирование исходящих упаковок
     */
    SHL_TPKG_OUT_ARCH ("Архивирование исходящих упаковок", "SHL_ED_CONTROL"),
    /**
     *	Восстановление из архива архивированых исходящих упаковок
     */
    SHL_TPKG_OUT_RESTORE ("Восстановление из архива архивированых исходящих упаковок", "SHL_ED_CONTROL"),
    /**
     * Технические оповещения ЛК
     */
    SHL_TECH_NOTIF ("Технические оповещения ЛК"),
    /**
     *	Запрос к техническим оповещением ЛК
     */
    SHL_REQ_TECH_NOTIF ("Запрос к техническим оповещением ЛК", "SHL_TECH_NOTIF"),
    /**
     *	Техническое оповещение из ЛК
     */
    SHL_TECH_NOTIF_EVENT_FEED ("Техническое оповещение из ЛК", "SHL_TECH_NOTIF"),
    /**
     * Операции с реестром документов
     */
    SHL_REPORTS ("Операции с реестром документов"),
    /**
     *	Добавление отчета в реестр отчетной информации
     */
    SHL_REP_ADD ("Добавление отчета в реестр отчетной информации", "SHL_REPORTS"),
    /**
     *	Изменение отчета в реестре отчетной информации
     */
    SHL_REP_EDIT ("Изменение отчета в реестре отчетной информации", "SHL_REPORTS"),
    /**
     *	Удаление отчета из реестра отчетной информации
     */
    SHL_REP_DEL ("Удаление отчета из реестра отчетной информации", "SHL_REPORTS"),
    /**
     *	Изменение списка доступов к документу
     */
    SHL_REP_UPDATE_ACCESS ("Изменение списка доступов к документу", "SHL_REPORTS"),
    /**
     * Проверка задержки квитанций
     */
    SHL_RECEIPTS_CHECK_DELAY ("Проверка и уведомление о задержке квитанций", "SHL_ED_CONTROL"),
    SHL_RECEIPTS_IES_DELAY ("Задержка квитанций ИЭС по отчету", "SHL_ED_CONTROL"),
    SHL_RECEIPTS_LK_DELAY ("Задержка квитанций ЛК по исходящей упаковке", "SHL_ED_CONTROL"),
    SHL_RECEIPTS_FOIV_DELAY ("Задержка уведомления ТУ по файлу исходящей упаковки", "SHL_ED_CONTROL"),
    /**
     * Проверка сроков действия ключей и сертификатов
     */
    SHL_SIGNATURA_CHECK_EXPIRATION ("Проверка сроков действия системных ключей Сигнатуры", "SHL_COMMON"),
    SHL_SIGNATURA_CERT_EXPIRED ("Истекает срок действия сертификата системного ключа Сигнатуры", "SHL_COMMON"),
    SHL_SIGNATURA_KEY_EXPIRED ("Истекает срок действия системного ключа Сигнатуры", "SHL_COMMON"),
    SHL_CRYPTOPRO_CHECK_EXPIRATION ("Проверка сроков действия сертификатов КриптоПро", "SHL_COMMON"),
    SHL_CRYPTOPRO_EXPIRED ("Истекает срок действия сертификата КриптоПро", "SHL_COMMON"),
    SHL_CRYPTOPRO_KEY_EXPIRED ("Истекает срок действия ключа КриптоПро", "SHL_COMMON");


    /**
     * Display text for the action, distinct from Enum.name(): SHL_START keeps "SHL_START" as its
     * name() and id(), while this field holds the Russian label.
     */
    private final String name;
    /**
     * Holds the id() of the group constant this action belongs to, e.g. "SHL_COMMON" for
     * SHL_START, or null for a top-level group. It is a plain string, so the compiler does not
     * check it against a real constant, and renaming a group constant silently detaches its
     * children.
     */
    private final String parentId;

    /**
     * Used for top-level groups such as SHL_COMMON and SHL_PLUGIN_CONTROL; they report a null
     * parent.
     */
    ShellAction (String name){
        this.name = name;
        this.parentId = null;
    }

    /**
     * Used for actions inside a group; parentId must equal the id() of a constant declared in this
     * enum.
     */
    ShellAction (String name, String parentId){
        this.name = name;
        this.parentId = parentId;
    }

    /**
     * Since toString() is not overridden here, this returns the constant name, e.g. "SHL_EXIT".
     * The parentId strings rely on that, so overriding toString() would break every parent link.
     */
    public String id() {
        return this.toString();
    }

    /**
     * Null only for the group constants built with the one-argument constructor.
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * Not the constant name; use id() for the identifier and this for the human-readable label.
     */
    public String getName() {
        return name;
    }

    /**
     * Static, because it names the shell as a whole rather than a single action.
     */
    public static String getExtName() {
        return "Оболочка";
    }

    /**
     * Static identifier for the shell, shared by all constants, unlike the per-constant id().
     */
    public static String  getPluginId() {
        return "SHELL";
    }

    /**
     * The same version string is attached to every entry produced by getInfo().
     */
    public static String getVersion() {
        return "3.5.0";
    }

    /**
     * Builds one LoggerActionInfo per constant, passing id, label, version and parent id in that
     * order. Entries follow declaration order, so each group precedes its own actions; for
     * example, SHL_COMMON comes before SHL_START. Every call returns a new ArrayList, so callers
     * may modify it without affecting later calls.
     */
    public static Collection<LoggerActionInfo> getInfo() {
        return Stream.of(values())
                .map(action -> new LoggerActionInfo(action.id(), action.getName(), getVersion(), action.getParentId()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

}
