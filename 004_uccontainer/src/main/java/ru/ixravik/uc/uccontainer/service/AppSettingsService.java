package ru.ixravik.uc.uccontainer.service;

import java.nio.file.Path;
import java.util.List;

import ru.ixravik.uc.uccontainer.exception.ArchiveSettingException;
import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;
import ru.ixravik.uc.uccontainer.model.dto.ReceiverCertDto;
import ru.ixravik.uc.uccontainer.model.dto.RestarterDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.model.dto.notification.MailNoticeConfigDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.CabinetCredentialsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.DbParamsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.TelnetSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.TkSettings;
import ru.ixravik.uc.uccontainer.model.db.EmailNotificationsAboutSignaturaKeys;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.SkziAdapterConnectionSettingsDto;

/**
 * Read and write access to application settings. AppSettingsMergeService reads credentials through
 * MaskPasswordService instead of getCabinetCredentials, getSystemEmailSettings and
 * getTelnetSettings.
 */
public interface AppSettingsService {

    /**
     * @return список всех сохраненных ключей СИГНАТУРА
     */
    public List<SignaturaSystemKey> getAllSignaturaSystemKeys();

    /**
     * @return Все имена ключей
     */
    public List<String> getAllSignaturaSystemKeysNames();

    /**
     * @param name - имя ключа
     * @return ключ системы
     */
    public SignaturaSystemKey getSignaturaSystemKeyByName(String name);
    /**
     *
     * @param pluginId - идентификатор первичной ФП
     * @return ключ для ФП с заданным id
     */
    public List<SignaturaSystemKey> getSignaturaSystemKeysByPluginId(String  pluginId);

    /**
     *
     * @param regNumOrg Регистрационный Код Организации
     * @return список доступных ключей Сигнатуры, связанных с указанным РегНом
     */
    public List<SignaturaSystemKey> getSignaturaSystemKeysByRegNumOrg(String regNumOrg);
    /**
     *
     * @param pluginId - идентификатор ПЕРВИЧНОЙ системы
     * @param regNumOrg - Регистрационный Код Организации
     * @return Список доступных ключей Сигнатуры ( с указанием пин кода, если он сохранен)
     */
    public List<SignaturaSystemKey> getSignaturaSystemKeysByPluginIdAndRegNumOrg(String pluginId,String  regNumOrg);

    public void saveSignaturaSystemKey(SignaturaSystemKey signaturaSystemKey);

    public void saveSignaturaSystemKeys(List<SignaturaSystemKey> keys);

    /**
     * Takes key names, not key objects, unlike the save methods.
     */
    public void deleteSignaturaSystemKeys(List<String> signaturaSystemKeys);

    /**
     *
     * @return Список всех доступных адаптеров для ФП
     */
    public List<SkziAdapterConnectionSettingsDto> getAllSkziAdaptersConnectionSettingsDtos();

    /**
     *
     * @param settings список настроек адаптеров для сохранения
     */
    public void saveAllSkziAdaptersConnectionSettingsDtos(List<SkziAdapterConnectionSettingsDto> settings);

    /**
     *
     * @param settings список настрек для удаления
     */
    public Result deleteSkziAdaptersConnectionSettingsByNames(final List<String> settings);

    /**
     * @return true если используются отдельные адаптеры для ФП
     */
    public boolean isUseSeparatedSkziAdapters();

    /**
     * Primitive flag here, while most other switches take a boxed Boolean.
     */
    public void setUseSeparatedSkziAdapters(boolean flag);

    public void saveSystemEmailSettings(SystemMailSettings settings);

    public SystemMailSettings getSystemEmailSettings();

    public SystemCatalogSettings getSystemCatalogSettings();

    public void saveSystemCatalogSettings(SystemCatalogSettings settings);

    public void saveCabinetCredentials(CabinetCredentialsDto dto);

    public CabinetCredentialsDto getCabinetCredentials();


    public String getWindowTitle();
    public void setWindowTitle(String title);

    public void setTheme(String theme);
    public String getTheme();

    List<ReceiverCertDto> getReceiverCertList();
    void setReceiverCertList(List<ReceiverCertDto> list);

    boolean isUseMailNoticeService();
    MailNoticeConfigDto getMailNoticeConfig();
    void setMailNoticeConfig(MailNoticeConfigDto config);
    
    boolean isAccessCheckingEnabled();
    /**
     * The setter takes a boxed Boolean but the getter returns boolean, so null passes the
     * signature yet never reads back as null.
     */
    void setAccessCheckingEnabled(Boolean value);
    
    boolean isClassifierAutoupdate();
    void setClassifierAutoupdate(Boolean value);

    String getUpdateUrl();
    void setUpdateUrl(String url);

    /**
     * Read as a Path but saved from a String. AppSettingsMergeService calls toString on the
     * result, so it must be non-null there.
     */
    Path getStoragePath();
    void saveStorageDir(String path);

    /* jvm args */
    public String getPluginJVMArgs(String pluginId);
    /**
     * Arguments are kept per plugin id. The recommended set has its own getter,
     * getPluginRecommendedJVMArgs.
     */
    public void setPluginJVMArgs(String pluginId, String jvmArgs);

    /* настройки 3party получения tpkg */
    CryptTimestampDto getCryptTimestampDto();
    void setCryptTimestampDto(CryptTimestampDto cryptTimestampDto);

    /* Конфигурация БД */
    Result saveDbParam(DbParamsDto param);
    Result saveDbParams(List<DbParamsDto> params);
    /**
     * Returns a Result, as do the other database operations here, except getDbParams, which
     * returns the list directly.
     */
    Result getDefaultDbParams();
    List<DbParamsDto> getDbParams();
    Result getDbParamByPluginId(String pluginId);
    Result deleteDbParams(List<String> names);
    Result checkPluginDbConnection(DbParamsDto param);

    /* настройки telnet подключения */
    public void saveTelnetSettings(TelnetSettings settings);
    public TelnetSettings getTelnetSettings();

    /** Параметры ТК из системных настроек (пустые строки, если не заданы). */
    TkSettings getTkSettings();

    /** Почтовые уведомления об истечении сроков ключей Сигнатуры. */
    EmailNotificationsAboutSignaturaKeys getEmailNotificationsAboutSignaturaKeys();

    /* настройки перезапуска приложения */

    public boolean isUsedAppStartCmd();
    /**
     * This overload sets the command and its use flag together. The one-argument form takes no
     * command.
     */
    public void useAppStartCmd(boolean used, String appStartCmd);
    public void useAppStartCmd(boolean used);
    public String getAppStartCmd();
    public void setAppStartCmd(String appStartCmd);

    /**
     * Two restart switches: autorestart with a delay, and restart at a time held as a String.
     */
    public void useAutorestart(boolean used);
    public boolean isUsedAutorestartAtTime();
    public void useAutorestartAtTime(boolean used);
    public int getAutorestartDelay();
    public void setAutorestartDelay(int delay);
    public String getAutorestartTime();
    public void setAutorestartTime(String time);
    public boolean isUsedAutorestart();

    /**
     * Aggregate of the restart settings above, read by AppSettingsMergeService.
     */
    public RestarterDto getRestarter();
    public void setRestarter(RestarterDto dto);


    boolean isShellAutoupdate();
    void setShellAutoupdate(Boolean value);

    public Result cleanAllCaches();
    
    /**
     * Pairs with getArchivePath, which throws ArchiveSettingException when no directory is set.
     */
    public void saveArchiveDir(String dir);
    
    /**
     * 
     * @return Путь к каталогу архива
     * @throws {@link ArchiveSettingException } - если путь не задан
     */
    public Path getArchivePath() throws ArchiveSettingException ;
    
    /**
     * 
     * @return возвращает путь сохранения архива для вывода на UI 
     */
    public String getArchPathForUI();


    public String getCbrRuHost();

    void setCbrRuHost(final String cbrRuHost);

    public boolean isPluginAutoupdate();

    public void setPluginAutoupdate(Boolean value);

    public boolean isPluginAutoinstall();
 
    public void setPluginAutoinstall(Boolean value);

    public String getPluginRecommendedJVMArgs(String pluginId);
    public void setPluginRecomParameters(String pluginId, String jvmArgs);

    // оповещение об обновлениях

    public boolean isUseMailUpdateInfo();
    public void setUseMailUpdateInfo(Boolean value);

    /**
     * Recipients are held in a single String, not a list.
     */
    public String getMailUpdateInfoRecipients();
    public void setMailUpdateInfoRecipients(final String recipients);

}
