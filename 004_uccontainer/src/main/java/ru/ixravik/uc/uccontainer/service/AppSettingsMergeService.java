/*
 * Assembles one AppSettingsDto from build properties in ConfigProperties and from stored settings
 * read through AppSettingsService, MaskPasswordService and SignerReplacementService.
 * getAppStartSeting fills only the release date, version, demo flag, theme, access-check flag and
 * window title. getAppSeting starts from that result and adds every other section on top. Sections
 * that carry passwords or PINs are read from MaskPasswordService and SignerReplacementService
 * rather than from AppSettingsService.
 */
package ru.ixravik.uc.uccontainer.service;

import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.dto.AppSettingsDto;

/**
 * Сборка объекта настроек на основе нескольких источников 
 * инфаормации - имя продукта, версия, флаг демо версии и мн. другое
 */
@Service
public class AppSettingsMergeService {

    /**
     * All four collaborators are set once in the constructor and only read afterwards; the class
     * keeps no other state, so each call builds a fresh DTO.
     */
    private final AppSettingsService appSettingsService;
    private final ConfigProperties configProperties;
    private final MaskPasswordService maskPasswordService;
    private final SignerReplacementService signerReplacementService;

    /**
     * Настройки при старте
     */
    public AppSettingsDto getAppStartSeting() {
        AppSettingsDto appSettings = new AppSettingsDto();
        appSettings.setDateRelease(configProperties.getProjectDate());
        appSettings.setVersion(configProperties.getProjectVersion());

        // The flag turns true only when both conditions hold: the banner setting is exactly "yes"
        // (case-sensitive) and the driver class is the H2 one. With && the driver is read only
        // after the banner check passes.
        boolean isDemo = false;
        if ("yes".equals(configProperties.getShowH2DemoBanner())
            && configProperties.getDbDriver().equals("org.h2.Driver"))
            isDemo = true;
        appSettings.setIsDemo(isDemo);

        appSettings.setTheme(appSettingsService.getTheme());
        appSettings.setAccessChecking(appSettingsService.isAccessCheckingEnabled());
        appSettings.setTitle(appSettingsService.getWindowTitle());
        return appSettings;
    }

    public AppSettingsDto getAppSeting() {
        // Reusing the start settings keeps the two results consistent: the full object always
        // holds the same six start fields as the start call.
        AppSettingsDto appSettings = getAppStartSeting();
        appSettings.setCryptoproTimestamp(appSettingsService.getCryptTimestampDto());
        appSettings.setMailconfig(maskPasswordService.getMaskedPasswordMailNoticeConfig());
        appSettings.setCabinet(maskPasswordService.getMaskedPasswordCabinetCredentials());
        appSettings.setReceivercertList(appSettingsService.getReceiverCertList());
        appSettings.setSignerReplacementList(signerReplacementService.getMaskedPinSignerReplacementList());

        appSettings.setEmailConnectionParams(maskPasswordService.getMaskedPasswordSystemEmailSettings());
        appSettings.setCatalogSettings(appSettingsService.getSystemCatalogSettings());

        appSettings.setSignaturaSystemKeys(maskPasswordService.getMaskedPinAllSignaturaSystemKeys());
        
        appSettings.setSkziAdapters(appSettingsService.getAllSkziAdaptersConnectionSettingsDtos());
        appSettings.setUseSeparatedSkziAdapters(appSettingsService.isUseSeparatedSkziAdapters());

        // The storage location goes into the DTO as the path's string form, not as a Path.
        appSettings.setStorageDir(appSettingsService.getStoragePath().toString());
        appSettings.setDbParams(appSettingsService.getDbParams());
        appSettings.setUpdSettings(appSettingsService.getUpdateUrl());

        appSettings.setClassifierAutoupdate(appSettingsService.isClassifierAutoupdate());
        appSettings.setPluginAutoupdate(appSettingsService.isPluginAutoupdate());
        appSettings.setPluginAutoinstall(appSettingsService.isPluginAutoinstall());
        appSettings.setShellAutoupdate(appSettingsService.isShellAutoupdate());

        appSettings.setTelnetSettings(maskPasswordService.getMaskedPasswordTelnetSettings());

        appSettings.setRestarter(appSettingsService.getRestarter());
        
        // настройки оповещения
        appSettings.setSendUpdateInfo(appSettingsService.isUseMailUpdateInfo());
        appSettings.setSendUpdateInfoRecipients(appSettingsService.getMailUpdateInfoRecipients());

        return appSettings;
    }

    /**
     * Spring supplies the collaborators through this constructor, since it is the only one.
     */
    public AppSettingsMergeService(final AppSettingsService appSettingsService,
            final ConfigProperties configProperties,
            final MaskPasswordService maskPasswordService,
            final SignerReplacementService signerReplacementService) {
        this.appSettingsService = appSettingsService;
        this.configProperties = configProperties;
        this.maskPasswordService = maskPasswordService;
        this.signerReplacementService = signerReplacementService;
    }

    
}
