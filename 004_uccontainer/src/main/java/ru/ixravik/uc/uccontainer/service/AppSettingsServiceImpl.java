/*
 * Reads and stores the application's settings for the Spring service layer. Most settings are
 * strings kept in CommonPropertiesService under fixed property keys, with defaults supplied when
 * they are read; signature system keys, SKZI adapter connection settings and per-plugin database
 * parameters go through their repositories instead. Many getters are @Cacheable and the setter for
 * each such cache carries @CacheEvict on it, so a value changed by any other route stays stale
 * until that cache is evicted, for example by cleanAllCaches. Keys point to their adapter and
 * adapters list their keys, so a write to either clears both caches.
 */
package ru.ixravik.uc.uccontainer.service;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.ArchiveSettingException;
import ru.ixravik.uc.uccontainer.model.db.DbParam;
import ru.ixravik.uc.uccontainer.model.db.KeyValue;
import ru.ixravik.uc.uccontainer.model.db.Plugin;
import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;
import ru.ixravik.uc.uccontainer.model.db.skzi.SkziAdapterConnectionSettings;
import ru.ixravik.uc.uccontainer.model.dto.ReceiverCertDto;
import ru.ixravik.uc.uccontainer.model.dto.RestarterDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.model.dto.dailyref.DailyRefs;
import ru.ixravik.uc.uccontainer.model.dto.notification.MailNoticeConfigDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.CabinetCredentialsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.DbParamsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.TelnetSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.TkSettings;
import ru.ixravik.uc.uccontainer.model.db.EmailNotificationsAboutSignaturaKeys;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.SkziAdapterConnectionSettingsDto;
import ru.ixravik.uc.uccontainer.repo.DbParamRepo;
import ru.ixravik.uc.uccontainer.repo.KeyValueRepo;
import ru.ixravik.uc.uccontainer.repo.LkEpvvConnectionSystemRepo;
import ru.ixravik.uc.uccontainer.repo.PluginRepo;
import ru.ixravik.uc.uccontainer.repo.signer.SignerReplacementProcessor;
import ru.ixravik.uc.uccontainer.repo.skzi.SignaturaSystemKeyRepo;
import ru.ixravik.uc.uccontainer.repo.skzi.SkziAdapterConnectionSettingsRepository;
import ru.ixravik.uc.uccontainer.utils.JasyptEncryptor;

/**
 * Получение и сохранение настроек приложения
 */
@Service
public class AppSettingsServiceImpl implements AppSettingsService {

    private static final Logger log = LoggerFactory.getLogger(AppSettingsServiceImpl.class);

    /**
     * Static application configuration. It supplies the fallback plugin JVM options in
     * getPluginJVMArgs and the default connection returned by getDefaultDbParams.
     */
    private final ConfigProperties config;

    private final SignaturaSystemKeyRepo signaturaSystemKeyRepo;

    /**
     * Property store behind most settings here. Flags are written as true/false for some keys and
     * as 1/0 for others, so a getter must compare against the same form its setter writes.
     */
    private final CommonPropertiesService commonProperties;

    private final SkziAdapterConnectionSettingsRepository skziAdapterConnectionSettingsRepository;

    private final DbParamRepo dbParamRepo;

    private final PluginRepo pluginRepo;

    private final KeyValueRepo keyValueRepo;

    /**
     * Writes the receiver certificate list. getReceiverCertList reads that list back directly
     * through keyValueRepo instead.
     */
    private final SignerReplacementProcessor signerReplacementProcessor;

    private final LkEpvvConnectionSystemRepo lkEpvvConnectionSystemRepo;

    @Autowired
    public AppSettingsServiceImpl(final ConfigProperties config, final SignaturaSystemKeyRepo signaturaSystemKeyRepo,
                                  CommonPropertiesService commonProperties,
                                  SkziAdapterConnectionSettingsRepository skziAdapterConnectionSettingsRepository,
                                  DbParamRepo dbParamRepo, PluginRepo pluginRepo,
                                  KeyValueRepo keyValueRepo, SignerReplacementProcessor signerReplacementProcessor,
                                  LkEpvvConnectionSystemRepo lkEpvvConnectionSystemRepo) {
        this.config = config;
        this.signaturaSystemKeyRepo = signaturaSystemKeyRepo;
        this.commonProperties = commonProperties;
        this.skziAdapterConnectionSettingsRepository = skziAdapterConnectionSettingsRepository;
        this.dbParamRepo = dbParamRepo;
        this.pluginRepo = pluginRepo;
        this.keyValueRepo = keyValueRepo;
        this.signerReplacementProcessor = signerReplacementProcessor;
        this.lkEpvvConnectionSystemRepo = lkEpvvConnectionSystemRepo;
    }

    /**
     * With no arguments, the whole list is cached under the cache's default key. It shares the
     * signaturaSystemKeys cache with the entries prefixed name:, pluginId: and regNumOrg: below,
     * and those prefixes keep the lookups from colliding. Every key or adapter write clears all of
     * these entries.
     */
    @Override
    @Cacheable("signaturaSystemKeys")
    public List<SignaturaSystemKey> getAllSignaturaSystemKeys() {
        log.debug("running getAllSignaturaSystemKeys()");
        Iterable<SignaturaSystemKey> keys = signaturaSystemKeyRepo.findAll();
        List<SignaturaSystemKey> keysList = new ArrayList<>();
        keys.forEach(keysList::add);
        return keysList;
    }

    /**
     * Not cached, so it always reads the repository, unlike getAllSignaturaSystemKeys. Only the
     * names are collected, in the order the repository returns them.
     */
    @Override
    public List<String> getAllSignaturaSystemKeysNames() {
        Iterable<SignaturaSystemKey> keys = signaturaSystemKeyRepo.findAll();
        List<String> keysNames = new ArrayList<>();
        for (SignaturaSystemKey key : keys) {
            keysNames.add(key.getName());
        }
        return keysNames;
    }

    @Override
    @Cacheable(value = "signaturaSystemKeys", key = "'name:' + #keyName")
    public SignaturaSystemKey getSignaturaSystemKeyByName(String keyName) {
        log.debug("running getSignaturaSystemKeyByName()");
        return signaturaSystemKeyRepo.findByName(keyName);
    }

    @Override
    @Cacheable(value = "signaturaSystemKeys", key = "'pluginId:' + #pluginId")
    public List<SignaturaSystemKey> getSignaturaSystemKeysByPluginId(String pluginId) {
        log.debug("running getSignaturaSystemKeysByPluginId()");
        return signaturaSystemKeyRepo.findByPluginId(pluginId);
    }

    @Override
    @Cacheable(value = "signaturaSystemKeys", key = "'regNumOrg:' + #regNumOrg")
    public List<SignaturaSystemKey> getSignaturaSystemKeysByRegNumOrg(String regNumOrg) {
        return signaturaSystemKeyRepo.findByRegNumOrg(regNumOrg);
    }

    /**
     * Neither this combined lookup nor its result goes through a cache.
     */
    @Override
    public List<SignaturaSystemKey> getSignaturaSystemKeysByPluginIdAndRegNumOrg(String pluginId, String regNumOrg) {
        return signaturaSystemKeyRepo.findByPluginIdAndRegNumOrg(pluginId, regNumOrg);
    }

    /**
     * Matches by name. If a key with this name exists, its id is copied onto the incoming object,
     * so save targets that record instead of adding a second key with the same name.
     */
    @Override
    @CacheEvict(cacheNames = {"signaturaSystemKeys", "adapterConnectionSettings"}, allEntries = true)
    public void saveSignaturaSystemKey(SignaturaSystemKey systemKey) {
        SignaturaSystemKey systemKeyFound = this.signaturaSystemKeyRepo.findByName(systemKey.getName());
        if (systemKeyFound != null) {
            systemKey.setId(systemKeyFound.getId());
        }
        // A non-empty PIN that does not start with ENC( is encrypted with JasyptEncryptor before
        // saving. A PIN already starting with ENC( is stored unchanged, and a null or empty PIN is
        // left alone.
        if (StringUtils.hasLength(systemKey.getPinCode()) && !systemKey.getPinCode().startsWith("ENC(")) {
            String encPinCode = JasyptEncryptor.encryptProperty(systemKey.getPinCode());
            systemKey.setPinCode(encPinCode);
        }
        signaturaSystemKeyRepo.save(systemKey);
    }

    /**
     * Each key's adapter is resolved by name before the key is saved. An existing adapter takes
     * the incoming host and port, a new one is inserted, and the saved instance replaces the
     * adapter object on the key. Keys without an adapter go straight to saveSignaturaSystemKey.
     */
    @Override
    @CacheEvict(cacheNames = {"signaturaSystemKeys", "adapterConnectionSettings"}, allEntries = true)
    public void saveSignaturaSystemKeys(List<SignaturaSystemKey> systemKeys) {
        for (SignaturaSystemKey systemKey : systemKeys) {
            //сохраняю адаптер и цепляю к ключУЦ ID адаптера, созданный в БД. Иначе в signaturaSystemKeyRepo.save(systemKey)
            //будет создан новый адаптер с тем же именем
            SkziAdapterConnectionSettings adapter = systemKey.getSkziAdapter();
            if (adapter != null) {
                Optional<SkziAdapterConnectionSettings> opt = skziAdapterConnectionSettingsRepository.findByName(adapter.getName());
                SkziAdapterConnectionSettings savedAdapter;
                if (opt.isPresent()) {
                    SkziAdapterConnectionSettings adapterFromDb = opt.get();
                    adapterFromDb.setName(adapter.getName());
                    adapterFromDb.setHost(adapter.getHost());
                    adapterFromDb.setPort(adapter.getPort());
                    savedAdapter = skziAdapterConnectionSettingsRepository.save(adapterFromDb);
                } else {
                    savedAdapter = skziAdapterConnectionSettingsRepository.save(adapter);
                }
                systemKey.setSkziAdapter(savedAdapter);
            }
            // This call is made on this, not through the Spring proxy, so the @CacheEvict on
            // saveSignaturaSystemKey does not run here; the eviction on this method covers it once
            // the loop returns. The name match and PIN encryption still apply to every key.
            saveSignaturaSystemKey(systemKey);
        }

    }

    /**
     * Names with no matching key are skipped silently, and nothing reports which names were found.
     */
    @Override
    @CacheEvict(cacheNames = {"signaturaSystemKeys", "adapterConnectionSettings"}, allEntries = true)
    public void deleteSignaturaSystemKeys(List<String> keyNames) {
        for (String keyName : keyNames) {
            SignaturaSystemKey sysKey = this.signaturaSystemKeyRepo.findByName(keyName);
            if (sysKey != null) {
                this.signaturaSystemKeyRepo.delete(sysKey);
            }
        }
    }

    /**
     * Copies only id, name, host and port into each DTO. The keys linked to an adapter are not
     * part of the result.
     */
    @Override
    @Cacheable("adapterConnectionSettings")
    public List<SkziAdapterConnectionSettingsDto> getAllSkziAdaptersConnectionSettingsDtos() {
        List<SkziAdapterConnectionSettingsDto> dtos = new ArrayList<>();
        Iterable<SkziAdapterConnectionSettings> objects = this.skziAdapterConnectionSettingsRepository.findAll();
        for (SkziAdapterConnectionSettings obj : objects) {
            SkziAdapterConnectionSettingsDto dto = new SkziAdapterConnectionSettingsDto();
            dto.setId(obj.getId());
            dto.setName(obj.getName());
            dto.setHost(obj.getHost());
            dto.setPort(obj.getPort());
            dtos.add(dto);
        }
        return dtos;
    }


    /**
     * Runs in one transaction and matches adapters by name. An existing adapter gets the new host
     * and port set on the loaded object and is not added to the saveAll list. An unknown name
     * becomes a new entity built with a null id. Adapters missing from the incoming list are left
     * as they are, since nothing is deleted here.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = {"adapterConnectionSettings", "signaturaSystemKeys"}, allEntries = true)
    public void saveAllSkziAdaptersConnectionSettingsDtos(List<SkziAdapterConnectionSettingsDto> adaptersSettingsDtos) {
        List<SkziAdapterConnectionSettings> objects = new ArrayList<>();
        for (SkziAdapterConnectionSettingsDto dto : adaptersSettingsDtos) {

            Optional<SkziAdapterConnectionSettings> opt = skziAdapterConnectionSettingsRepository.findByName(dto.getName());
            if (opt.isPresent()) {
                SkziAdapterConnectionSettings obj = opt.get();
                obj.setPort(dto.getPort());
                obj.setHost(dto.getHost());
            } else {
                SkziAdapterConnectionSettings newObj = new SkziAdapterConnectionSettings(null, dto.getName(), dto.getHost(), dto.getPort(), null);
                objects.add(newObj);
            }
        }
        // Only the newly created adapters are passed here; an empty incoming list gives an empty
        // list.
        skziAdapterConnectionSettingsRepository.saveAll(objects);
    }


    /**
     * Returns code 0 when no found adapter was blocked, and code 1 with the blocked names
     * otherwise. Names with no adapter are skipped and do not count as blocked. Example: for names
     * A, B, C, where A has keys and C does not exist, B is deleted, C is ignored and the message
     * lists A.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = {"adapterConnectionSettings", "signaturaSystemKeys"}, allEntries = true)
    public Result deleteSkziAdaptersConnectionSettingsByNames(List<String> names) {
        List<String> cannotDelete = new ArrayList<>();
        for (String name : names) {
            Optional<SkziAdapterConnectionSettings> opt = skziAdapterConnectionSettingsRepository.findByName(name);
            if (opt.isPresent()) {
                SkziAdapterConnectionSettings adapter = opt.get();
                List<SignaturaSystemKey> keys = adapter.getKeys();

                // A null key list and an empty key list both allow deletion.
                if (keys != null && !keys.isEmpty()) {

                    //нельзя удалить адаптер, если на него есть ссылки у ключей УЦ
                    cannotDelete.add(name);
                    continue;
                }
                skziAdapterConnectionSettingsRepository.deleteAllByName(name);
            }
        }

        if (cannotDelete.isEmpty()) {
            return new Result(0, "Выбранные параметры подключения к удаленным адаптерам СКЗИ успешно удалены.");
        }

        StringBuilder stb = new StringBuilder("Параметры подключения к адаптерам СКЗИ: ");

        // Each blocked name is followed by a comma and a space before the closing sentence is
        // appended. With blocked names A and B, the list part reads "A, B, ".
        for (int i = 0; i < cannotDelete.size(); i++) {
            stb.append(cannotDelete.get(i)).append(", ");
        }
        stb.append(" не могут быть удалены т.к. они связаны с ключами Сигнатуры.");
        return new Result(1, stb.toString());
    }

    /**
     * Only a case-insensitive true counts; a missing, empty or any other value gives false. The
     * result stays cached until setUseSeparatedSkziAdapters evicts it, so a property written by
     * another route is not seen until the cache is cleared.
     */
    @Override
    @Cacheable("useSeparatedSkziAdapters")
    public boolean isUseSeparatedSkziAdapters() {
        log.info("запрошены системные настройки: использование удаленных адаптеров СКЗИ");
        String useSeparatedAdapterStr = commonProperties.getProperty("use.separated.plugin.skzi");
        return StringUtils.hasLength(useSeparatedAdapterStr) && useSeparatedAdapterStr.equalsIgnoreCase("true");
    }

    @Override
    @CacheEvict(cacheNames = "useSeparatedSkziAdapters", allEntries = true)
    public void setUseSeparatedSkziAdapters(boolean use) {
        commonProperties.setProperty("use.separated.plugin.skzi", use ? "true" : "false");
    }

    /**
     * Each field is passed to setProperty whatever its value, under the mail.* keys plus
     * delete.kvit.email. Booleans are stored as true/false, which is the form
     * getSystemEmailSettings parses. The password uses the setProperty overload with true as third
     * argument, like every password this class writes through commonProperties.
     */
    @Override
    @CacheEvict(cacheNames = "systemMailSettings", allEntries = true)
    public void saveSystemEmailSettings(SystemMailSettings systemMailSettings) {
        log.info("сохранены системные настройки: СЭП");
        commonProperties.setProperty("mail.host", systemMailSettings.getHost());
        commonProperties.setProperty("mail.login", systemMailSettings.getLogin());
        commonProperties.setProperty("mail.password", systemMailSettings.getPassword(), true);
        commonProperties.setProperty("mail.protocol", systemMailSettings.getProtocol());
        commonProperties.setProperty("mail.port", systemMailSettings.getPort());
        commonProperties.setProperty("mail.ssl", systemMailSettings.isSsl() ? "true" : "false");
        commonProperties.setProperty("delete.kvit.email", systemMailSettings.isDeleteKvitEmails() ? "true" : "false");
        commonProperties.setProperty("mail.smtp.host", systemMailSettings.getSmtpHost());
        commonProperties.setProperty("mail.smtp.port", systemMailSettings.getSmtpPort());
        commonProperties.setProperty("mail.sender.address", systemMailSettings.getSenderAddress());
        commonProperties.setProperty("mail.recipients", systemMailSettings.getRecipients());
        commonProperties.setProperty("mail.use.seen.flag", systemMailSettings.isUseSeenFlag() ? "true" : "false");
    }


    @Override
    @Cacheable("systemMailSettings")
    public SystemMailSettings getSystemEmailSettings() {
        log.info("запрошены системные настройки: СЭП");
        // ssl and delete default to false when their property is missing. mail.use.seen.flag
        // defaults to true instead, so an unset seen flag reads as enabled.
        String sslStr = commonProperties.getProperty("mail.ssl");
        boolean ssl = StringUtils.hasLength(sslStr) && sslStr.equalsIgnoreCase("true");

        String deleteStr = commonProperties.getProperty("delete.kvit.email");
        boolean delete = StringUtils.hasLength(deleteStr) && deleteStr.equalsIgnoreCase("true");

        String useSeenFlagStr = commonProperties.getProperty("mail.use.seen.flag", "true");
        boolean useSeenFlag = StringUtils.hasLength(useSeenFlagStr) && useSeenFlagStr.equalsIgnoreCase("true");

        return new SystemMailSettings(commonProperties.getProperty("mail.host"),
                commonProperties.getProperty("mail.login"),
                commonProperties.getProperty("mail.password"),
                commonProperties.getProperty("mail.protocol"),
                commonProperties.getProperty("mail.port"),
                ssl,
                delete,
                commonProperties.getProperty("mail.smtp.host"),
                commonProperties.getProperty("mail.smtp.port"),
                commonProperties.getProperty("mail.sender.address"),
                commonProperties.getProperty("mail.recipients"),
                useSeenFlag
        );
    }

    /**
     * Directory paths are trimmed before storage, so " /data/in " is stored as "/data/in". A null
     * path stays null and is passed to setProperty as is.
     */
    @Override
    @CacheEvict(cacheNames = "systemCatalogSettings", allEntries = true)
    public void saveSystemCatalogSettings(SystemCatalogSettings systemCatalogSettings) {
        String receiptDir = systemCatalogSettings.getReceipt();
        if (receiptDir != null) {
            receiptDir = receiptDir.trim();
        }
        String sendDir = systemCatalogSettings.getSent();
        if (sendDir != null) {
            sendDir = sendDir.trim();
        }
        commonProperties.setProperty("catalog.receipt", receiptDir);
        commonProperties.setProperty("catalog.sent", sendDir);
        commonProperties.setProperty("delete.kvit.dir", systemCatalogSettings.isDeleteKvitFiles() ? "true" : "false");
    }


    /**
     * The delete flag is true only for a case-insensitive true. Directory values come back exactly
     * as stored, with no existence check.
     */
    @Override
    @Cacheable(cacheNames = "systemCatalogSettings")
    public SystemCatalogSettings getSystemCatalogSettings() {
        log.info("запрошены системные настройки: каталоги");
        String deleteKvitFiles = commonProperties.getProperty("delete.kvit.dir");
        boolean delete = !StringUtils.isEmpty(deleteKvitFiles) && deleteKvitFiles.equalsIgnoreCase("true");

        String receiptDir = commonProperties.getProperty("catalog.receipt");
        String sendDir = commonProperties.getProperty("catalog.sent");

        return new SystemCatalogSettings(receiptDir, sendDir, delete);
    }

    /**
     * The cache name is written with the same Unicode escape here, in getCabinetCredentials and in
     * cleanAllCaches. All three must stay identical, or an eviction would target a different cache
     * from the one the getter fills.
     */
    @Override
    @CacheEvict(cacheNames = "\u0441abinetCredentials", allEntries = true)
    public void saveCabinetCredentials(CabinetCredentialsDto cabinetCredDto) {
        commonProperties.setProperty("cabinet.host", cabinetCredDto.getUrl());
        commonProperties.setProperty("cabinet.login", cabinetCredDto.getLogin());
        commonProperties.setProperty("cabinet.password", cabinetCredDto.getPassword(), true);
        commonProperties.setProperty("cabinet.cryptcp", cabinetCredDto.getCryptcp());
        commonProperties.setProperty("cryptopro.cbr", cabinetCredDto.getCryptoproCbrCert());
        commonProperties.setProperty("cryptopro.boss", cabinetCredDto.getCertBoss());
        commonProperties.setProperty("cryptopro.accountant", cabinetCredDto.getCertAccountant());
        commonProperties.setProperty("cabinet.receipt.time", cabinetCredDto.getReceiveReceiptPeriod());
    }

    /**
     * Reads the same eight keys that saveCabinetCredentials writes. cabinet.host holds the value
     * the DTO exposes as its URL.
     */
    @Override
    @Cacheable("\u0441abinetCredentials")
    public CabinetCredentialsDto getCabinetCredentials() {
        return new CabinetCredentialsDto(commonProperties.getProperty("cabinet.login"),
                commonProperties.getProperty("cabinet.password"),
                commonProperties.getProperty("cabinet.host"),
                commonProperties.getProperty("cabinet.cryptcp"),
                commonProperties.getProperty("cryptopro.cbr"),
                commonProperties.getProperty("cryptopro.boss"),
                commonProperties.getProperty("cryptopro.accountant"),
                commonProperties.getProperty("cabinet.receipt.time"));
    }

    /**
     * Falls back to the built-in title when ui.window.title is unset. The result stays cached
     * until setWindowTitle evicts it.
     */
    @Override
    @Cacheable("windowTitle")
    public String getWindowTitle() {
        return commonProperties.getProperty("ui.window.title", "Дельта");
    }

    @Override
    @CacheEvict(cacheNames = "windowTitle", allEntries = true)
    public void setWindowTitle(String title) {
        commonProperties.setProperty("ui.window.title", title);
    }

    @Override
    @CacheEvict(cacheNames = "theme", allEntries = true)
    public void setTheme(String theme) {
        commonProperties.setProperty("ui.theme", theme);
    }

    /**
     * darkblueTheme is returned when ui.theme is unset.
     */
    @Override
    @Cacheable("theme")
    public String getTheme() {
        return commonProperties.getProperty("ui.theme", "darkblueTheme");
    }

    /**
     * Rebuilds receiver entries from key/value rows grouped by their num, with one DTO for each
     * distinct num. A name row supplies the name and the mode (its numeric value, or 0 when that
     * is null), and a path row supplies the path. Example: rows (num 1, name key, "A", 2) and (num
     * 1, path key, "/c/a.cer") become one DTO with name A, mode 2, path /c/a.cer. A num that has
     * only a path row gives a DTO with a null name.
     */
    @Override
    public List<ReceiverCertDto> getReceiverCertList() {
        Map<Long, ReceiverCertDto> result = new HashMap<>();
        List<KeyValue> kvList = this.keyValueRepo
                .selectByKeys("receiver.certivicate.name",
                        "receiver.certivicate.path");
        // A null or empty row list gives an empty result list.
        if (kvList != null && !kvList.isEmpty()) {
            kvList
                    .forEach(kv -> {
                        ReceiverCertDto receiverDto = result.get(kv.getNum());
                        if (receiverDto == null) {
                            receiverDto = new ReceiverCertDto();
                            result.put(kv.getNum(), receiverDto);
                        }
                        if ("receiver.certivicate.name".equals(kv.getKey())) {
                            receiverDto.setName(kv.getStringVal());
                            receiverDto.setMode(kv.getNumericVal() == null ? 0 : kv.getNumericVal().intValue());
                        } else if ("receiver.certivicate.path".equals(kv.getKey())) {
                            receiverDto.setPath(kv.getStringVal());
                        }
                    });
        }
        // Entries come out in HashMap iteration order, not sorted by num.
        return new ArrayList<>(result.values());
    }

    /**
     * Writing is delegated to SignerReplacementProcessor; this class reads the list back only
     * through keyValueRepo.
     */
    @Override
    public void setReceiverCertList(List<ReceiverCertDto> receiverCertList) {
        this.signerReplacementProcessor.saveReceiverCertList(receiverCertList);
    }

    /**
     * Not cached, unlike getMailNoticeConfig, which copies the same mail.notice.use key into its
     * cached DTO.
     */
    @Override
    public boolean isUseMailNoticeService() {
        return "1".equals(commonProperties.getProperty("mail.notice.use", "0"));
    }

    /**
     * Unset values fall back to port 587, protocol smtp, SSL off and service off. Both flags are
     * stored as 1/0, not true/false.
     */
    @Override
    @Cacheable("mailNoticeConfigs")
    public MailNoticeConfigDto getMailNoticeConfig() {
        MailNoticeConfigDto mailNoticeConfig = new MailNoticeConfigDto();

        mailNoticeConfig.setHost(commonProperties.getProperty("mail.notice.smtp.host"));
        mailNoticeConfig.setPort(commonProperties.getProperty("mail.notice.smtp.port", "587"));
        mailNoticeConfig.setLogin(commonProperties.getProperty("mail.notice.smtp.login"));
        mailNoticeConfig.setPassword(commonProperties.getProperty("mail.notice.smtp.password"));
        mailNoticeConfig.setProtocol(commonProperties.getProperty("mail.notice.smtp.protocol", "smtp"));
        mailNoticeConfig.setSenderAddr(commonProperties.getProperty("mail.notice.smtp.sender_addr"));
        mailNoticeConfig.setUseSSL("1".equals(commonProperties.getProperty("mail.notice.smtp.ssl", "0")));
        mailNoticeConfig.setUseMailNoticeService("1".equals(commonProperties.getProperty("mail.notice.use", "0")));

        return mailNoticeConfig;
    }

    /**
     * Writes both flags as 1/0, which is the form getMailNoticeConfig and isUseMailNoticeService
     * compare against.
     */
    @Override
    @CacheEvict(cacheNames = "mailNoticeConfigs", allEntries = true)
    public void setMailNoticeConfig(MailNoticeConfigDto mailNoticeConfigDto) {
        commonProperties.setProperty("mail.notice.smtp.host", mailNoticeConfigDto.getHost());
        commonProperties.setProperty("mail.notice.smtp.port", mailNoticeConfigDto.getPort());
        commonProperties.setProperty("mail.notice.smtp.login", mailNoticeConfigDto.getLogin());
        commonProperties.setProperty("mail.notice.smtp.password", mailNoticeConfigDto.getPassword(), true);
        commonProperties.setProperty("mail.notice.smtp.protocol", mailNoticeConfigDto.getProtocol());
        commonProperties.setProperty("mail.notice.smtp.sender_addr", mailNoticeConfigDto.getSenderAddr());
        commonProperties.setProperty("mail.notice.smtp.ssl", mailNoticeConfigDto.isUseSSL() ? "1" : "0");
        commonProperties.setProperty("mail.notice.use", mailNoticeConfigDto.isUseMailNoticeService() ? "1" : "0");
    }

    @Override
    @Cacheable("accessCheckingEnabled")
    public boolean isAccessCheckingEnabled() {
        return "1".equals(commonProperties.getProperty("access.checking", "0"));
    }

    /**
     * Only Boolean.TRUE enables the check; false and null both store 0.
     */
    @Override
    @CacheEvict(cacheNames = "accessCheckingEnabled", allEntries = true)
    public void setAccessCheckingEnabled(Boolean isAccessCheckingEnabled) {
        if (Boolean.TRUE.equals(isAccessCheckingEnabled)) {
            commonProperties.setProperty("access.checking", "1");
        } else {
            commonProperties.setProperty("access.checking", "0");
        }
    }

    @Override
    @Cacheable("classifierAutoupdate")
    public boolean isClassifierAutoupdate() {
        return "1".equals(commonProperties.getProperty( "classifier.autoupdate", "0"));
    }

    /**
     * A null argument counts as false, so 0 is written. The shell and plugin autoupdate and
     * autoinstall setters below follow the same rule on their own keys.
     */
    @Override
    @CacheEvict(cacheNames = "classifierAutoupdate", allEntries = true)
    public void setClassifierAutoupdate(Boolean flAutoupdate) {
        if (flAutoupdate != null && flAutoupdate) {
            commonProperties.setProperty("classifier.autoupdate", "1");
        } else {
            commonProperties.setProperty("classifier.autoupdate", "0");
        }
    }

    @Override
    @Cacheable("shellAutoupdate")
    public boolean isShellAutoupdate() {
        return "1".equals(commonProperties.getProperty( "shell.autoupdate", "0"));
    }

    @Override
    @CacheEvict(cacheNames = "shellAutoupdate", allEntries = true)
    public void setShellAutoupdate(Boolean flAutoupdate) {
        if (flAutoupdate != null && flAutoupdate) {
            commonProperties.setProperty("shell.autoupdate", "1");
        } else {
            commonProperties.setProperty("shell.autoupdate", "0");
        }
    }

    @Override
    @Cacheable("pluginAutoupdate")
    public boolean isPluginAutoupdate() {
        return "1".equals(commonProperties.getProperty( "plugin.autoupdate", "0"));
    }

    @Override
    @CacheEvict(cacheNames = "pluginAutoupdate", allEntries = true)
    public void setPluginAutoupdate(Boolean flAutoupdate) {
        if (flAutoupdate != null && flAutoupdate) {
            commonProperties.setProperty("plugin.autoupdate", "1");
        } else {
            commonProperties.setProperty("plugin.autoupdate", "0");
        }
    }

    @Override
    @Cacheable("pluginAutoinstall")
    public boolean isPluginAutoinstall() {
        return "1".equals(commonProperties.getProperty( "plugin.autoinstall", "0"));
    }

    @Override
    @CacheEvict(cacheNames = "pluginAutoinstall", allEntries = true)
    public void setPluginAutoinstall(Boolean flAutoinstall) {
        if (flAutoinstall != null && flAutoinstall) {
            commonProperties.setProperty("plugin.autoinstall", "1");
        } else {
            commonProperties.setProperty("plugin.autoinstall", "0");
        }
    }


    /**
     * Returns the stored value, already normalised by setUpdateUrl, or null when it was never set.
     */
    @Override
    @Cacheable("updateUrl")
    public String getUpdateUrl() {
        return commonProperties.getProperty("update.url");
    }

    /**
     * Non-blank input is trimmed and given a trailing slash: " srv/upd " becomes "srv/upd/", and
     * "srv/upd/" stays as is. Null or blank input is stored unchanged, without trimming. The raw
     * argument is logged before any of this.
     */
    @Override
    @CacheEvict(cacheNames="updateUrl", allEntries = true)
    public void setUpdateUrl(String updUrl) {
        log.info(updUrl);
        if (updUrl != null && !updUrl.trim().equals("")) {
            updUrl = updUrl.trim();
            if (!updUrl.endsWith("/")) {
                updUrl = updUrl + "/";
            }
        }
        commonProperties.setProperty( "update.url", updUrl);
    }


    /**
     * Raw storage.dir value, read on every call. Only getStoragePath caches the resolved result.
     */
    private String getStorageDir() {
        return commonProperties.getProperty("storage.dir");
    }

    private String getArchiveDir() {
        return commonProperties.getProperty("archive.dir");
    }


    /**
     * An empty or unset storage.dir falls back to a .delta directory under the path from the
     * user.home system property. The directory is neither checked nor created here.
     */
    @Override
    @Cacheable("storageDir")
    public Path getStoragePath() {
        String profileStorageDir = getStorageDir();
        if (profileStorageDir != null && !profileStorageDir.isEmpty()) {
            return Path.of(profileStorageDir);
        }
        return Path.of(System.getProperty("user.home"), ".delta");
    }

    /**
     * Evicts storageDir so the next getStoragePath resolves the new value. Saving an empty string
     * switches it back to the home-directory default.
     */
    @Override
    @CacheEvict(cacheNames = "storageDir", allEntries = true)
    public void saveStorageDir(String reportDir) {
        commonProperties.setProperty("storage.dir", reportDir);
    }

    @Override
    @CacheEvict(cacheNames="archiveDir", allEntries = true)
    public void saveArchiveDir(String archiveDir) {
        commonProperties.setProperty("archive.dir", archiveDir);
    }


    /**
     * Returns the configured archive directory only when it exists and is a directory. A
     * configured path that is missing or is not a directory throws ArchiveSettingException, and so
     * does an unset or empty value, each with its own message. Spring caches only a returned path,
     * so a failing call is retried each time. A path once returned stays cached until
     * saveArchiveDir evicts it, even if the directory later disappears.
     */
    @Override
    @Cacheable("archiveDir")
    public Path getArchivePath() throws ArchiveSettingException {
        String archiveDir = getArchiveDir();
        if (archiveDir != null && !archiveDir.isEmpty()) {
            Path archivePath = Path.of(archiveDir);
            if (archivePath.toFile().exists() && archivePath.toFile().isDirectory()) {
                return archivePath;
            }
            throw new ArchiveSettingException("В файловой системе отсутствует заданная в системных настройках " +
                    "директория хранения архивных файлов в поле «Архивное файловое хранилище» " +
                    "раздела «Управление хранением».");
        }
        throw new ArchiveSettingException("Для архивации упаковки и квитанций к ней," +
                " должна быть указана директория хранения архивных файлов в поле «Архивное файловое хранилище» " +
                "раздела «Управление хранением» системных настроек.");
    }

    /**
     * Unlike getArchivePath, this returns the raw setting without checking the file system and
     * never throws. An unset value gives an empty string.
     */
    @Override
    public String getArchPathForUI() {
        String archiveDir = getArchiveDir();
        if (archiveDir != null && !archiveDir.isEmpty()) {
            return archiveDir;
        }
        return "";
    }

    /**
     * Получение JVM аргументов для плагинов.
     * Сначала берутся аргументы из общих настроек (их задаёт пользователь через UI),
     * если их нет, то те, что указаны в конфигурации приложения.
     *
     * @param pluginName имя плагина
     */
    @Override
    public String getPluginJVMArgs(String pluginName) {
        // Example for plugin name x: the x_JVM_ARG property wins. Otherwise plugin.x.jvm-options
        // from the application configuration is used, and null comes back when neither is set.
        // setPluginJVMArgs and deleteDbParams write the same x_JVM_ARG key.
        return commonProperties.getProperty(pluginName + "_JVM_ARG",
                Optional.ofNullable(
                        this.config.getDeltaConfigProperties().getProperty("plugin." + pluginName + ".jvm-options"))
                        .orElse(null));
    }

    /**
     * Reads plugin.<name>_RECOM_JVM_ARG, the key setPluginRecomParameters writes, and returns an
     * empty string when it is unset. Unlike the plain JVM argument key, this key starts with the
     * plugin. prefix.
     */
    @Override
    public String getPluginRecommendedJVMArgs(String pluginName) {
        return commonProperties.getProperty("plugin." + pluginName + "_RECOM_JVM_ARG", "");
    }

    @Override
    public void setPluginJVMArgs(String pluginName, String args) {
        commonProperties.setProperty(pluginName + "_JVM_ARG", args);
    }

    /**
     * The use flag defaults to the string false when unset; both URL fields come back null when
     * unset.
     */
    @Override
    @Cacheable("cryptTimestamp")
    public CryptTimestampDto getCryptTimestampDto() {
        return new CryptTimestampDto(commonProperties.getProperty("cryptopro.timestamp.use", "false"),
                commonProperties.getProperty("cryptopro.timestamp.url"),
                commonProperties.getProperty("cryptopro.timestamp.spare_url"));
    }

    /**
     * A null isTimestampUsed and a false one both store false.
     */
    @Override
    @CacheEvict(cacheNames = "cryptTimestamp", allEntries = true)
    public void setCryptTimestampDto(CryptTimestampDto cryptTimestamp) {
        commonProperties.setProperty("cryptopro.timestamp.use", Boolean.TRUE.equals(cryptTimestamp.getIsTimestampUsed()) ? "true" : "false");
        commonProperties.setProperty("cryptopro.timestamp.url", cryptTimestamp.getTimestampUrl());
        commonProperties.setProperty("cryptopro.timestamp.spare_url", cryptTimestamp.getTimestampSpareUrl());
    }

    /**
     * Synchronized on this service instance, so concurrent saves run one at a time. The DbParam
     * row takes the plugin's database id as its own id, so a plugin has at most one row and a save
     * overwrites its fields. An unknown plugin id returns code 1 before anything is written.
     * Otherwise the JVM arguments are stored too, and a null jvmArgs value is passed to
     * setPluginJVMArgs as well.
     */
    @Override
    public synchronized Result saveDbParam(DbParamsDto dbParamsDto) {
        Plugin plugin = pluginRepo.findByPluginId(dbParamsDto.getPluginId());
        if (plugin == null) {
            return new Result(1, "Не найдено соответствующее расширение.");
        }
        DbParam dbParam = dbParamRepo.findById(plugin.getId()).orElse(null);
        if (dbParam == null) {
            dbParam = new DbParam();
        }
        dbParam.setId(plugin.getId());
        dbParam.setUsername(dbParamsDto.getUsername());
        dbParam.setPassword(dbParamsDto.getPassword());
        dbParam.setDriver(dbParamsDto.getDriver());
        dbParam.setUrl(dbParamsDto.getUrl());
        this.dbParamRepo.save(dbParam);
        setPluginJVMArgs(plugin.getPluginName(), dbParamsDto.getJvmArgs());
        return new Result(0, "Параметры запуска расширения успешно сохранены.");
    }

    /**
     * Synchronized on the same monitor as saveDbParam. Java monitors are reentrant, so the inner
     * calls proceed without blocking. An unknown plugin is only logged as a warning and the loop
     * continues, so the returned code is 0 even when some entries were skipped.
     */
    @Override
    public synchronized Result saveDbParams(List<DbParamsDto> dbParamsDtos) {
        for (DbParamsDto dbParamsDto : dbParamsDtos) {
            Result result = saveDbParam(dbParamsDto);
            if (result.getResultCode() != 0) {
                log.warn(result.getMessage());
            }
        }
        return new Result(0, "Параметры запуска расширения успешно сохранены.");
    }

    /**
     * Built only from ConfigProperties, with no plugin id or JVM arguments, and always returns
     * code 0.
     */
    @Override
    public Result getDefaultDbParams() {
        DbParamsDto dto = new DbParamsDto();
        dto.setDriver(this.config.getDbDriver());
        dto.setUrl(this.config.getDbUrl());
        dto.setUsername(this.config.getDbUsername());
        dto.setPassword(this.config.getDbPassword());
        return new Result(0, "", dto);
    }

    /**
     * Each DbParam id is looked up in pluginRepo as a plugin's database id. That recovers the
     * external plugin id and the plugin name used to read the JVM arguments.
     */
    @Override
    public List<DbParamsDto> getDbParams() {
        List<DbParam> list = (List<DbParam>) this.dbParamRepo.findAll();
        List<DbParamsDto> dtos = new ArrayList<>();
        for (DbParam dbParam : list) {
            Plugin plugin = this.pluginRepo.findById(dbParam.getId());
            DbParamsDto dto = new DbParamsDto();
            dto.setPluginId(plugin.getPluginId());
            dto.setDriver(dbParam.getDriver());
            dto.setUrl(dbParam.getUrl());
            dto.setUsername(dbParam.getUsername());
            dto.setPassword(dbParam.getPassword());
            dto.setJvmArgs(getPluginJVMArgs(plugin.getPluginName()));

            dtos.add(dto);
        }
        return dtos;
    }

    /**
     * Three outcomes: code 1 for an unknown plugin; code 0 with a filled DTO when a DbParam row
     * exists; code 0 with a null payload when the plugin exists but has no saved parameters.
     */
    @Override
    public Result getDbParamByPluginId(String pluginId) {

        Plugin plugin = this.pluginRepo.findByPluginId(pluginId);
        if (plugin == null) {
            return new Result(1, "Соответствующее расширение не найдено.");
        }
        Optional<DbParam> dbParamOpt = this.dbParamRepo.findById(plugin.getId());
        DbParamsDto dbParamsDto = null;
        if (dbParamOpt.isPresent()) {
            DbParam dbParam = dbParamOpt.get();
            dbParamsDto = new DbParamsDto();
            dbParamsDto.setDriver(dbParam.getDriver());
            dbParamsDto.setPassword(dbParam.getPassword());
            dbParamsDto.setPluginId(plugin.getPluginId());
            dbParamsDto.setUrl(dbParam.getUrl());
            dbParamsDto.setUsername(dbParam.getUsername());
            dbParamsDto.setJvmArgs(getPluginJVMArgs(plugin.getPluginName()));
        }
        return new Result(0, "", dbParamsDto);
    }

    /**
     * Stops at the first unknown plugin id and returns code 1, but ids earlier in the list have
     * already been processed. For a, unknown, b: the parameters of a are deleted and b is
     * untouched. For each found plugin, the DbParam row is removed if present, and the JVM
     * argument property is set to null even when no row existed.
     */
    @Override
    public Result deleteDbParams(List<String> pluginIds) {
        for (String pluginId : pluginIds) {
            Plugin plugin = this.pluginRepo.findByPluginId(pluginId);
            if (plugin == null) {
                return new Result(1, "Соответствующее расширение не найдено.");
            }
            Optional<DbParam> dbParamOpt = this.dbParamRepo.findById(plugin.getId());
            dbParamOpt.ifPresent(dbParam -> this.dbParamRepo.delete(dbParam));
            setPluginJVMArgs(plugin.getPluginName(), null);
        }
        return new Result(0, "Параметры подключения к БД расширения успешно удалены.");
    }

    /**
     * Tests a connection with the given parameters without saving them. The driver class and URL
     * prefix must form one of the listed pairs. PostgreSQL, H2 and SQL Server are checked with
     * select 1, Oracle under either driver class name with select 1 from dual. Any other pairing
     * returns code 1 before a connection is attempted.
     */
    @Override
    public Result checkPluginDbConnection(DbParamsDto dbParamsDto) {
        try {
            // Concatenating with an empty string turns a null URL into the text null. The
            // startsWith checks then receive a string, and the unmatched-pair branch rejects it.
            String url = "" + dbParamsDto.getUrl();
            log.info("строка соединения с БД: " + url);
            String driver = dbParamsDto.getDriver();
            String checkQuery;
            if ((driver.equals("org.postgresql.Driver") && url.startsWith("jdbc:postgresql")) ||
                    (driver.equals("org.h2.Driver") && url.startsWith("jdbc:h2")) ||
                    (driver.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver") && url.startsWith("jdbc:sqlserver"))) {
                checkQuery = "select 1";
            } else if ((driver.equals("oracle.jdbc.OracleDriver") || driver.equals("oracle.jdbc.driver.OracleDriver")) && url.startsWith("jdbc:oracle")) {
                checkQuery = "select 1 from dual";
            } else {
                //попытка подключения по неверным параметрам
                return new Result(1, "Неверные параметры подключения.");
            }
            // try-with-resources closes the statement and the connection on every path. An
            // SQLException from connecting or querying is caught below, and its message is
            // returned with code 1.
            try (Connection connect = DriverManager.getConnection(url, dbParamsDto.getUsername(), dbParamsDto.getPassword());
                 Statement statement = connect.createStatement()) {
                statement.executeQuery(checkQuery);
            }
        } catch (SQLException e) {
            log.info(e.getMessage());
            return new Result(1, "Ошибка при попытке установки соединения с БД: \n\r " + e.getMessage());
        }
        return new Result(0, "Соединение с БД успешно установлено.");
    }

    /**
     * The flag is stored as true/false and the port through String.valueOf. The password uses the
     * same three-argument setProperty overload as the other passwords.
     */
    @Override
    @CacheEvict(cacheNames = "telnetSettings", allEntries = true)
    public void saveTelnetSettings(TelnetSettings telnetSettings) {
        commonProperties.setProperty("use.telnet.svk", telnetSettings.isUseTelnet() ? "true" : "false");
        commonProperties.setProperty("telnet.host", telnetSettings.getHost());
        commonProperties.setProperty("telnet.port", String.valueOf(telnetSettings.getPort()));
        commonProperties.setProperty("telnet.login", telnetSettings.getLogin());
        commonProperties.setProperty("telnet.password", telnetSettings.getPassword(), true);
    }

    /**
     * A missing, empty or non-numeric port gives a null port in the result, and a non-numeric one
     * is also logged as a warning. useTelnet is true only for a case-insensitive true.
     */
    @Override
    @Cacheable("telnetSettings")
    public TelnetSettings getTelnetSettings() {
        String useTelnetStr = commonProperties.getProperty("use.telnet.svk");
        boolean useTelnet = !StringUtils.isEmpty(useTelnetStr) && useTelnetStr.equalsIgnoreCase("true");
        String portStr = commonProperties.getProperty("telnet.port");
        Integer port = null;
        try {
            if (portStr != null && !portStr.isEmpty()) {
                port = Integer.parseInt(portStr);
            }
        } catch (NumberFormatException e) {
            log.warn("Невалидное значение порта для телнет авторизации: " + portStr);
        }
        return new TelnetSettings(useTelnet, commonProperties.getProperty("telnet.host"),
                port, commonProperties.getProperty("telnet.login"), commonProperties.getProperty("telnet.password"));
    }

    /**
     * The start-command and autorestart settings below are stored as 1/0 flags or plain strings
     * and are read without caching. A change is therefore seen on the next call.
     */
    @Override
    public boolean isUsedAppStartCmd() {
        return "1".equals(this.commonProperties.getProperty("app.start_command.use", "0"));
    }

    /**
     * Sets the flag first, then stores the command text.
     */
    @Override
    public void useAppStartCmd(boolean value, String cmd) {
        useAppStartCmd(value);
        this.commonProperties.setProperty("app.start_command", cmd);
    }

    @Override
    public void useAppStartCmd(boolean value) {
        if (value) {
            this.commonProperties.setProperty("app.start_command.use", "1");
        } else {
            this.commonProperties.setProperty("app.start_command.use", "0");
        }
    }

    @Override
    public String getAppStartCmd() {
        return this.commonProperties.getProperty("app.start_command", "");
    }

    @Override
    public void setAppStartCmd(String cmd) {
        this.commonProperties.setProperty("app.start_command", cmd);
    }

    @Override
    public void useAutorestart(boolean value) {
        if (value) {
            this.commonProperties.setProperty("app.autorestart.use", "1");
        } else {
            this.commonProperties.setProperty("app.autorestart.use", "0");
        }
    }

    @Override
    public void useAutorestartAtTime(boolean value) {
        if (value) {
            this.commonProperties.setProperty("app.autorestart.time.use", "1");
        } else {
            this.commonProperties.setProperty("app.autorestart.time.use", "0");
        }
    }

    /**
     * Falls back to RestarterDto.DEFAULT_DELAY when unset. A stored value that is not an integer
     * makes Integer.parseInt throw NumberFormatException to the caller, and getRestarter passes it
     * on as well.
     */
    @Override
    public int getAutorestartDelay() {
        return Integer.parseInt(this.commonProperties.getProperty("app.autorestart.delay", String.valueOf(RestarterDto.DEFAULT_DELAY)));
    }

    @Override
    public void setAutorestartDelay(int delay) {
        this.commonProperties.setProperty("app.autorestart.delay", String.valueOf(delay));
    }

    /**
     * Returns 01:00:00 when unset; the string is returned without being parsed.
     */
    @Override
    public String getAutorestartTime() {
        return this.commonProperties.getProperty("app.autorestart.time", "01:00:00");
    }

    @Override
    public void setAutorestartTime(String time) {
        this.commonProperties.setProperty("app.autorestart.time", time);
    }

    @Override
    public boolean isUsedAutorestart() {
        return "1".equals(this.commonProperties.getProperty("app.autorestart.use", "0"));
    }

    @Override
    public boolean isUsedAutorestartAtTime() {
        return "1".equals(this.commonProperties.getProperty("app.autorestart.time.use", "0"));
    }

    /**
     * Falls back to a built-in default host when app.cbr.ru.host is unset.
     */
    @Override
    public String getCbrRuHost() {
        return this.commonProperties.getProperty("app.cbr.ru.host", "https://ixravik.ru");
    }

    @Override
    public void setCbrRuHost(String cbrRuHost) {
        this.commonProperties.setProperty("app.cbr.ru.host", cbrRuHost);
    }

    /**
     * Each of the three values is an empty string when unset.
     */
    @Override
    public TkSettings getTkSettings() {
        return new TkSettings(this.commonProperties.getProperty("tk.reg_num_org", ""),
                this.commonProperties.getProperty("tk.recipient", ""),
                this.commonProperties.getProperty("tk.tome_size", ""));
    }

    /**
     * The flag is stored as 1/0, and the recipients default to an empty string.
     */
    @Override
    public EmailNotificationsAboutSignaturaKeys getEmailNotificationsAboutSignaturaKeys() {
        return new EmailNotificationsAboutSignaturaKeys(
                "1".equals(this.commonProperties.getProperty("signatura.keys.notice.use", "0")),
                this.commonProperties.getProperty("signatura.keys.notice.recipients", ""));
    }

    @Override
    public boolean isUseMailUpdateInfo() {
        return "1".equals(this.commonProperties.getProperty("mail.updateinfo.notice.use", "0"));
    }

    /**
     * A null argument is stored as 0.
     */
    @Override
    public void setUseMailUpdateInfo(Boolean value) {
        this.commonProperties.setProperty("mail.updateinfo.notice.use", value != null && value ? "1" : "0");
    }

    @Override
    public String getMailUpdateInfoRecipients() {
        return this.commonProperties.getProperty("mail.updateinfo.notice.recipients", "");

    }

    /**
     * Non-blank input has all whitespace removed, so "one, two" is stored as "one,two". Null or
     * blank input is stored unchanged.
     */
    @Override
    public void setMailUpdateInfoRecipients(String value) {

        if (StringUtils.hasText(value)) {
            value= value.replaceAll("\\s+", "");
        }
        commonProperties.setProperty("mail.updateinfo.notice.recipients", value);
    }

    /**
     * Assembled from the individual getters, so it carries their defaults and the same parse
     * failure on a bad delay value.
     */
    @Override
    public RestarterDto getRestarter() {
        return new RestarterDto(isUsedAppStartCmd(), getAppStartCmd(), isUsedAutorestart(),
                isUsedAutorestartAtTime(), getAutorestartDelay(), getAutorestartTime(),
                getCbrRuHost());
    }

    /**
     * Writes each field through its own setter in turn, none of which touches a cache.
     * DailyRefs.updateHost receives the new host only after it has been stored as a property.
     */
    @Override
    public void setRestarter(RestarterDto restarter) {
        useAppStartCmd(restarter.getIsUsedAppStartCmd());
        setAppStartCmd(restarter.getAppStartCmd());
        useAutorestart(restarter.getIsUsedAutorestart());
        useAutorestartAtTime(restarter.getIsUsedAutorestartAtTime());
        setAutorestartDelay(restarter.getAutorestartDelay());
        setAutorestartTime(restarter.getAutorestartTime());
        setCbrRuHost(restarter.getCbrRuHost());

        DailyRefs.updateHost(restarter.getCbrRuHost());
    }


    @Override
    @CacheEvict(cacheNames = {"signaturaSystemKeys", "adapterConnectionSettings",
            "useSeparatedSkziAdapters", "systemMailSettings", "systemCatalogSettings",
            "\u0441abinetCredentials", "windowTitle", "theme", "mailNoticeConfigs", "accessCheckingEnabled",
            "classifierAutoupdate", "shellAutoupdate", "updateUrl", "storageDir", "telnetSettings",
            "cryptTimestamp", "archiveDir", "pluginAutoupdate", "pluginAutoinstall"},
            allEntries = true)
    public Result cleanAllCaches() {
        return new Result(0, "Все кэши настроек приложения успешно очищены");
    }

    /**
     * Writes the key that getPluginRecommendedJVMArgs reads.
     */
    @Override
    public void setPluginRecomParameters(String pluginName, String parameterStr) {
        commonProperties.setProperty("plugin." + pluginName + "_RECOM_JVM_ARG", parameterStr);
    }


}
