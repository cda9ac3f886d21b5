/*
 * Defines a fixed catalogue of shell functions and a default table of which functions each role
 * gets. The nested enum gives each function a dotted string key, a description, a numeric code and
 * the code of its parent, and these form a tree rooted at the one entry with no parent. The static
 * block fills a role-to-array map when the class is loaded, so the map is complete before any code
 * can read it. Two static lookups scan the enum to turn a stored code or key back into a constant.
 * A separate factory builds a one-element list of database entities.
 */
package ru.ixravik.uc.uccontainer.model.dto.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixravik.uc.uccontainer.model.db.security.ShellFunc;

/**
 * Holds only static members and is final, so it is used as a namespace rather than instantiated.
 */
public final class DefaultShellFunc {

    /**
     * Each constant has four values: the string key returned by toString, a description, a unique
     * code and a parent code. The tree is defined by the parent codes, not by the dotted keys. For
     * example, Documents has the key "Shell.Manage.Documents" but parent 2, which is Profiles.
     */
    public static enum Names {
        /**
         * The root, and the only constant whose parent is null. Code that walks up the tree
         * through getParent stops when it reaches null here.
         */
        Manage("Shell.Manage", "Управление", 1L, null),
        Profiles("Shell.Manage.Profiles", "ЭФ «Настройки»", 2L, 1L),
        General("Shell.Manage.Profiles.General", "Профиль. Общие настройки", 3L, 2L),
        Notifications("Shell.Manage.Profiles.Notifications", "Профиль. Настройки уведомлений", 4L, 2L),
        Exchange_LK("Shell.Manage.Profiles.Exchange_LK", "Профиль. Настройки каналов связи (ЛК)", 5L, 2L),
        Plugin_OutRole("Shell.Manage.Profiles.Plugin_OutRole", "Профили. Настройки Расширений (без ролевой модели)", 6L, 2L),
        System("Shell.Manage.Profiles.System", "Профиль. Системные настройки", 7L, 2L),
        Exchange_SVK("Shell.Manage.Profiles.Exchange_SVK", "Профиль. Настройки каналов связи. СВК.", 8L, 2L),
        Exchange_TK("Shell.Manage.Profiles.Exchange_TK", "Профиль. Настройки каналов связи. Настройки транспортного конвертера (ТК)", 9L, 2L),
        /**
         * Codes are not contiguous: 10 and 56 are not used. This is why lookups scan values()
         * instead of indexing by code.
         */
        Exchange_Sert("Shell.Manage.Profiles.Exchange_Sert", "Профиль. Настройки каналов связи. Сертификаты.", 11L, 2L),
        Documents("Shell.Manage.Documents", "ЭФ «Документы»", 12L, 2L),
        Edit("Shell.Manage.Documents.Edit", "Документы. Редактирование отчёта", 13L, 12L),
        Delete("Shell.Manage.Documents.Delete", "Документы. Удаление отчёта", 14L, 12L),
        ED("Shell.Manage.ED", "ЭФ «Подготовка ЭД»", 15L, 1L),
        Out_Create("Shell.Manage.ED.Out_Create", "Подготовка ЭД (Исходящие). Создание ТК/ТА ЛК", 16L, 15L),
        Out_Delete("Shell.Manage.ED.Out_Delete", "Подготовка ЭД (Исходящие). Удаление ТК/ТА ЛК", 17L, 15L),
        Out_ED_Review("Shell.Manage.ED.Out_ED_Review", "Подготовка ЭД (Исходящие). Просмотр содержимого", 18L, 15L),
        Out_Send("Shell.Manage.ED.Out_Send", "Подготовка ЭД (Исходящие). Отправка ТК/ТА ЛК", 19L, 15L),
        In_Load_SVK("Shell.Manage.ED.In_Load_SVK", "Подготовка ЭД (Входящие). Приём квитанций через СВК", 20L, 15L),
        In_Load_Disk("Shell.Manage.ED.In_Load_Disk", "Подготовка ЭД (Входящие). Приём квитанций с диска", 21L, 15L),
        In_ED_Review("Shell.Manage.ED.In_ED_Review", "Подготовка ЭД (Входящие). Просмотр содержимого", 22L, 15L),
        In_Delete("Shell.Manage.ED.In_Delete", "Подготовка ЭД (Входящие). Удаление ЭД", 23L, 15L),
        Out_Export_AllPacks("Shell.Manage.ED.Out_Export_AllPacks", "Подготовка ЭД (Исходящие). Выгрузить выбранные.", 24L, 15L),
        Out_Export_Pack("Shell.Manage.ED.Out_Export_Pack", "Подготовка ЭД (Исходящие). Выгрузить.", 25L, 15L),
        In_Load_LK("Shell.Manage.ED.In_Load_LK", "Подготовка ЭД (Входящие). Приём квитанций из ЛК.", 26L, 15L),
        In_ExportAllPacks("Shell.Manage.ED.In_ExportAllPacks", "Подготовка ЭД (Входящие). Выгрузить выбранные.", 27L, 15L),
        /**
         * The constant name does not match the last part of its key, "In_Export_Pack". Code must
         * use Names.In_Export_Pac in Java and the full key string with findByName.
         */
        In_Export_Pac("Shell.Manage.ED.In_Export_Pack", "Подготовка ЭД (Входящие). Выгрузить.»", 28L, 15L),
        Out_Repack_AllPacks("Shell.Manage.ED.Out_Repack_AllPacks", "Подготовка ЭД (Исходящие). Упаковать выбранные.", 29L, 15L),
        Out_Load_Pack("Shell.Manage.ED.Out_Load_Pack", "Подготовка ЭД (Исходящие). Загрузить упаковку.", 30L, 15L),
        Out_Sign("Shell.Manage.ED.Out_Sign", "Подготовка ЭД (Исходящие). Реестр упаковок.", 31L, 15L),
        Out_Export_Pack_LK("Shell.Manage.ED.Out_Export_Pack_LK", "Подготовка ЭД (Исходящие). Выгрузить в формате ТА ЛК.", 32L, 15L),
        Components("Shell.Manage.Components", "ЭФ Компоненты", 33L, 2L),
        /**
         * The parent code 35 belongs to ShellUpdate, which is declared on a later line. A parent
         * reference can therefore point forward, so resolving parents needs the whole enum, not
         * only the entries seen so far.
         */
        Check_Update("Shell.Manage.Components.Check_Update", "Оболочка. Проверка обновления", 34L, 35L),
        ShellUpdate("Shell.Manage.Components.ShellUpdate", "Оболочка (вкладка)", 35L, 33L),
        PluginsUpdate("Shell.Manage.Components.Plugins", "Расширения (вкладка)", 36L, 33L),
        ShellUpdate_Download_Install("Shell.Manage.Components.ShellUpdate_Download_Install", "Оболочка. Скачивание и установка", 37L, 47L),
        ShellUpdate_Review("Shell.Manage.Components.ShellUpdate_Review", "Оболочка. Просмотр информации", 38L, 34L),
        Plugins_Download("Shell.Manage.Components.Plugins.Download", "Расширения. Скачивание", 39L, 36L),
        Plugins_Install("Shell.Manage.Components.Plugins.Install", "Расширения. Установка", 40L, 36L),
        Plugins_Activation("Shell.Manage.Components.Plugins.Activation", "Расширения. Активация/Деактивация", 41L, 36L),
        Plugins_Uninstall("Shell.Manage.Components.Plugins.Uninstall", "Расширения. Удаление", 42L, 36L),
        Plugins_Review("Shell.Manage.Components.Plugins.Review", "Расширения. Просмотр информации", 43L, 36L),
        Manage_Active_Users("Shell.Manage_Active_Users", "ЭФ Активность", 44L, 1L),
        Download_Meta("Shell.Manage.Components.Plugins.Download_Meta", "Расширения. Скачивание (Метаданные)", 45L, 36L),
        Uninstall_Meta("Shell.Manage.Components.Plugins.Uninstall_Meta", "Расширения. Удаление (Метаданные)", 46L, 36L),
        Uninstall_Docs("Shell.Manage.Components.ShellUpdate_Uninstall_Docs", "Оболочка.Удаление (Документация)", 47L, 34L),
        Ref_Book("Shell.Manage.Components.Ref_Book", "Справочники (вкладка)", 48L, 33L),
        Ref_Book_Download("Shell.Manage.Components.Ref_Book_Download", "Классификаторы. Загрузить (Выделенное)", 49L, 48L),
        Ref_Book_Install_Disk("Shell.Manage.Components.Ref_Book_Install_Disk", "Классификаторы. Загрузить с диска", 50L, 48L),
        Ref_Book_Delete("Shell.Manage.Components.Ref_Book_Delete", "Классификаторы. Удалить (Выделенное)", 51L, 48L),
        Ref_Book_Update("Shell.Manage.Components.Ref_Book_Update", "Классификаторы. Обновить", 52L, 48L),
        Ref_Book_Install("Shell.Manage.Components.Ref_Book_Install", "Классификаторы. Скачать", 53L, 48L),
        Ref_Book_Uninstall("Shell.Manage.Components.Ref_Book_Uninstall", "Классификаторы. Удалить", 54L, 48L),
        Confirmation("Shell.Manage.Confirmation", "ЭФ «Квитирование»", 55L, 1L),
        Logs("Shell.Manage.Logs", "ЭФ «Журналы»", 57L, 1L),
        Auto_arch("Shell.Manage.Logs.Auto_arch", "Журналы. Автоматическое архивирование/удаление", 58L, 57L),
        Manual_arch("Shell.Manage.Logs.Manual_arch", "Журналы. Ручное архивирование/удаление", 59L, 57L),
        LogsExport("Shell.Manage.Logs.Export", "Журналы. Экспорт данных", 60L, 57L),
        Users_roles("Shell.Manage.Users_Roles", "ЭФ «Пользователи и роли»", 61L, 1L),
        RolesExport("Shell.Manage.Users_Roles.Export", "Пользователи и роли. Выгрузка данных", 62L, 61L),
        StorageAccess("Shell.Manage.Storage.Assign_Access", "Хранение. Изменение прав доступа к отчету", 63L, 12L),
        EDAccess("Shell.Manage.ED.Assign_Access", "Подготовка ЭД (Исходящие). Изменение прав доступа к упаковке", 64L, 12L),
        Access_Control("Shell.Manage.Profiles.System.Access_Control", "Профиль. Системные настройки. Управление хранением. Разграничение доступа", 65L, 2L),
        Editing_Profile("Shell.Manage.Profiles.Editing_Profiles", "Профиль. Доступ к редактированию чужих профилей пользователей", 66L, 2L),
        In_ED_Document_Search("Shell.Manage.ED.In_ED_Document_Search", "Подготовка ЭД (Входящие). Поиск документа в упаковке", 67L, 15L),
        Mailing_service("Shell.Manage.Profiles.System.Mailing_service", "Профиль. Системные настройки. Сервис рассылок", 68L, 2L),
        /**
         * Code 70 is declared before code 69, so declaration order, which values() follows, is not
         * sorted by code.
         */
        Select_Organisation("Shell.Manage.Profiles.Select_Organisation", "Настройки. Выбор профиля организации", 70L, 2L),
        Edit_Organisations("Shell.Manage.Profiles.System.Edit_Organisations", "Настройки. Системные настройки. Профили организаций", 69L, 2L),
        ED_In_Refresh("Shell.Manage.ED.In_Refresh_Table", "Подготовка ЭД (Входящие). Обновление данных", 71L, 15L),
        Archive_Pack("Shell.Manage.ED.Archive_Pack", "Подготовка ЭД (Исходящие). Архивировать упаковку вместе с её документами и квитанциями", 72L, 15L),
        Unzip_Pack("Shell.Manage.ED.Unzip_Pack", "Подготовка ЭД (Архив). Разархивировать упаковку вместе с её документами и квитанциями", 73L, 15L),
        Block_Unblock("Shell.Manage.Profiles.System.Block_Unblock", "Настройки. Управление профилями. Пользователи", 74L, 2L),
        Assign_Access("Shell.Manage.Documents.Assign_Access", "Документы. Изменение прав доступа к отчету", 75L, 12L),
        Export("Shell.Manage.Documents.Export", "Документы. Выгрузить в электронную таблицу", 76L, 12L),
        Create_Package("Shell.Manage.Documents.Create_Package", "Документы. Создать упаковку из выбранных документов. Выгрузка данных", 77L, 12L),
        Doc_Out_Sign("Shell.Manage.Documents.Out_Sign", "Объект – пиктограмма «ЭЦП» Табличного представления  раздела «Документы». Обьект аналогичен  разделу «Исходящие», ЭФ «Подготовка ЭД»", 78L, 12L),
        Doc_Out_Send("Shell.Manage.Documents.Out_Send", "Объект – пиктограмма «Отправить» раздела «Документы». Обьект аналогичен разделу  «Исходящие» ЭФ «Подготовка ЭД»", 79L, 12L),
        Doc_Context_menu("Shell.Manage.Documents.Context_menu", "Объект – пиктограмма,  раздела «Документы». Объект аналогичен разделу  «Исходящие» ЭФ «Подготовка ЭД». Нажатие на объект вызывает контекстное меню,  отображая  набор объектов", 80L, 12L);

        /**
         * Dotted key. It is matched exactly and case-sensitively by findByName.
         */
        private final String name;
        private final String desc;
        /**
         * Boxed Long, compared with equals in findByCode. Comparing boxed codes with == would
         * compare references, not values.
         */
        private final Long code;
        /**
         * Code of the parent entry, or null only for the root. For example, Edit has parent 12,
         * which is Documents. Documents has parent 2, which is Profiles, and Profiles has parent
         * 1, which is Manage.
         */
        private final Long parent;

        private Names(String name, String desc, Long code, Long parent) {
            this.name = name;
            this.desc = desc;
            this.code = code;
            this.parent = parent;
        }

        /**
         * Returns the dotted key, not the Java constant name. Passing this string to Names.valueOf
         * fails, so findByName is the inverse of this method.
         */
        @Override
        public String toString() { return name; }

        public Long getCode() { return code; }

        /**
         * Returns a code, not a constant. Pass it to findByCode to get the parent entry. A null
         * result means the root.
         */
        public Long getParent() { return parent; }

        public String getDesc() { return desc; }
    }


    /**
     * Maps each role to the functions it gets by default. The map is public, static and non-final,
     * and get returns the stored array itself. A change to the map or to an array is therefore
     * seen by every later reader. Looking up a role that was never put here gives null.
     */
    public static Map<DeltaShellRole, Names[]> defaultAccessMatrix = new HashMap<>();
    static {
        // The root role gets the largest set. The order inside each array follows no pattern, so
        // code that uses these arrays should not rely on position.
        defaultAccessMatrix.put(DeltaShellRole.DELTA_SHELL_ROOT, new Names[]{Names.Manage, Names.Profiles, Names.General,
                Names.Notifications, Names.Exchange_LK, Names.Plugin_OutRole, Names.StorageAccess, Names.EDAccess, Names.Assign_Access, Names.Documents,
                Names.Edit, Names.Delete, Names.ED, Names.Out_Create, Names.Out_Delete, Names.Out_ED_Review, Names.Out_Send,
                Names.In_Load_SVK, Names.In_Load_Disk, Names.In_ED_Document_Search, Names.In_ED_Review, Names.In_Delete, Names.Confirmation,
                Names.Export, Names.Logs, Names.Auto_arch, Names.Manual_arch, Names.LogsExport, Names.Users_roles, Names.RolesExport,
                Names.System, Names.Access_Control, Names.Out_Export_AllPacks, Names.Out_Export_Pack, Names.In_Load_LK,
                Names.In_ExportAllPacks, Names.In_Export_Pac, Names.Out_Repack_AllPacks, Names.Out_Load_Pack, Names.Out_Sign,
                Names.Exchange_SVK, Names.Exchange_TK, Names.Exchange_Sert, Names.Out_Export_Pack_LK, Names.Components, Names.Check_Update,
                Names.ShellUpdate_Download_Install, Names.ShellUpdate_Review, Names.Plugins_Download, Names.Plugins_Install,
                Names. Plugins_Activation, Names.Plugins_Uninstall, Names.Plugins_Review, Names.ShellUpdate, Names.PluginsUpdate,
                Names.Manage_Active_Users, Names.Download_Meta, Names.Uninstall_Meta, Names.Uninstall_Docs,
                Names.Ref_Book, Names.Ref_Book_Download, Names.Ref_Book_Install_Disk, Names.Ref_Book_Delete, Names.Ref_Book_Update,
                Names.Ref_Book_Install, Names.Ref_Book_Uninstall, Names.Editing_Profile, Names.Mailing_service, Names.Select_Organisation,
                Names.Edit_Organisations, Names.Archive_Pack, Names.Unzip_Pack, Names.Block_Unblock,
                Names.Doc_Out_Send, Names.Doc_Out_Sign, Names.Doc_Context_menu, Names.Create_Package});
        // The admin set covers logs, users and roles, system settings, components and reference
        // books. It includes ED but none of the ED child operations.
        defaultAccessMatrix.put(DeltaShellRole.DELTA_SHELL_ADMIN, new Names[]{Names.Manage, Names.ED, Names.Logs,
                Names.LogsExport, Names.Auto_arch, Names.Manual_arch, Names.Export, Names.Users_roles, Names.RolesExport, Names.System,
                Names.Access_Control, Names.Profiles, Names.Notifications, Names.General, Names.Plugin_OutRole, Names.Components, Names.Check_Update,
                Names.ShellUpdate, Names.PluginsUpdate, Names.ShellUpdate_Download_Install, Names.ShellUpdate_Review, Names.Plugins_Download,
                Names.Plugins_Install, Names. Plugins_Activation, Names.Plugins_Uninstall, Names.Plugins_Review, Names. Manage_Active_Users, Names.Download_Meta,
                Names.Uninstall_Meta, Names.Uninstall_Docs, Names.Ref_Book, Names.Ref_Book_Download, Names.Ref_Book_Install_Disk, Names.Ref_Book_Delete,
                Names.Ref_Book_Update, Names.Ref_Book_Uninstall, Names.Ref_Book_Install, Names.StorageAccess, Names.Exchange_SVK, Names.Exchange_TK, Names.Exchange_Sert,
                Names.Exchange_LK, Names.Editing_Profile, Names.Mailing_service, Names.Edit_Organisations, Names.Block_Unblock});
        // This set includes Documents and ED along with the access-assignment entries under
        // Documents, but no create, send or delete operations.
        defaultAccessMatrix.put(DeltaShellRole.DELTA_SHELL_AIB, new Names[]{Names.Manage, Names.Profiles, Names.Notifications,
                Names.General, Names.Plugin_OutRole, Names.Documents, Names.StorageAccess, Names.Assign_Access,
                Names.ED, Names.EDAccess, Names.Logs, Names.LogsExport, Names.Users_roles, Names.RolesExport,
                Names.Components, Names.Check_Update, Names.ShellUpdate, Names.PluginsUpdate, Names.Manage_Active_Users,
                Names.Ref_Book, Names.Ref_Book_Download, Names.Ref_Book_Install_Disk, Names.Ref_Book_Delete,
                Names.Ref_Book_Update, Names.Ref_Book_Uninstall, Names.Ref_Book_Install});
        // The operator set covers document and ED operations and exchange settings, and has no
        // user, role or component management entries.
        defaultAccessMatrix.put(DeltaShellRole.DELTA_SHELL_OPERATOR, new Names[]{Names.Manage, Names.Profiles, Names.General,
                Names.Notifications, Names.Exchange_LK, Names.Plugin_OutRole, Names.Documents, Names.Edit, Names.Delete, Names.ED,
                Names.Out_Create, Names.Out_Delete, Names.Out_ED_Review, Names.Out_Send, Names.In_Load_SVK, Names.In_Load_Disk,
                Names.In_ED_Document_Search, Names.In_ED_Review, Names.In_Delete, Names.Confirmation, Names.Export, Names.Logs,
                Names.Out_Export_AllPacks, Names.Out_Export_Pack, Names.In_Load_LK, Names.In_ExportAllPacks, Names.In_Export_Pac,
                Names.Out_Repack_AllPacks, Names.Out_Load_Pack, Names.Out_Sign, Names.Exchange_SVK, Names.Exchange_TK,
                Names.Exchange_Sert, Names.Out_Export_Pack_LK, Names.Select_Organisation, Names.Archive_Pack, Names.Unzip_Pack,
                Names.Doc_Out_Send, Names.Doc_Out_Sign, Names.Create_Package, Names.Doc_Context_menu});
        // Only three entries, and their common parent Manage is not among them. Code that requires
        // an entry's parents to be granted as well would give this role nothing.
        defaultAccessMatrix.put(DeltaShellRole.DELTA_SHELL_READER, new Names[]{Names.Logs, Names.ED, Names.Documents});
    }

    /**
     * Builds a new list on every call, so a caller can change the result without affecting other
     * callers. The list holds a single entity and does not use the Names enum.
     */
    public static List<ShellFunc> getDefaults() {
        ArrayList<ShellFunc> result = new ArrayList<>();
        // The four constructor arguments are passed as written. Two of them are null, and the
        // description matches the one for Manage.
        result.add(new ShellFunc(null, "", "Управление", null));
        return result;
    }

    /**
     * Scans constants in declaration order and returns the first whose code equals the argument.
     * Since the shown codes are distinct, at most one matches. Each call is linear in the enum
     * size. Example: findByCode(13L) returns Edit.
     */
    public static Names findByCode(Long code) {
        for (Names i : Names.values()) {
            // The call is made on the constant's code, which is never null, so a null argument
            // just fails every comparison instead of throwing.
            if (i.code.equals(code)) return i;
        }
        // Reached for null or an unknown code, such as 10 or 56. Callers must check for null.
        return null;
    }

    /**
     * Inverse of toString. It matches the dotted key exactly, not the Java constant name. Example:
     * "Shell.Manage.ED.In_Export_Pack" returns In_Export_Pac, while "In_Export_Pac" returns null.
     */
    public static Names findByName(String name) {
        for (Names i : Names.values()) {
            // Calls equals on the stored key, so a null name matches nothing and the method
            // returns null instead of throwing.
            if (i.name.equals(name)) return i;
        }
        return null;
    }
}
