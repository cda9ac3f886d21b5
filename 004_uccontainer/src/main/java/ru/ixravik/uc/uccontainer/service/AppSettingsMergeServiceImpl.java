/*
 * Builds the settings DTO for the client by reading values from configuration properties and
 * several settings services. getAppStartSettings fills a small start-up set: release date,
 * version, demo flag, theme, access checking, window title, receipt delay and notification sound.
 * getAppSettings starts from that result and adds the full configuration. It takes passwords, PINs
 * and credentials from the masking services. Each call builds a new DTO, so no state is kept
 * between calls.
 */
package ru.ixravik.uc.uccontainer.service;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.dto.AppSettingsDto;

@Service
@AllArgsConstructor
public class AppSettingsMergeServiceImpl implements AppSettingsMergeService {
    /**
     * Injected through the Lombok all-args constructor. configProperties supplies build and
     * database-driver values; the services supply stored settings.
     */
    private final AppSettingsService appSettingsService;
    private final ConfigProperties configProperties;
    private final MaskPasswordService maskPasswordService;
    private final SignerReplacementService signerReplacementService;

    @Override
    public AppSettingsDto getAppStartSettings() {
        AppSettingsDto appSettings = new AppSettingsDto();
        appSettings.setDateRelease(configProperties.getProjectDate());
        appSettings.setVersion(configProperties.getProjectVersion());
        // Demo mode holds only when the banner property is exactly "yes" and the driver class is
        // H2's; for example, "YES" or any other driver gives false.
        appSettings.setIsDemo("yes".equals(configProperties.getShowH2DemoBanner()) && configProperties.getDbDriver().equals("org.h2.Driver"));
        appSettings.setTheme(appSettingsService.getTheme());
        appSettings.setAccessChecking(appSettingsService.isAccessCheckingEnabled());
        appSettings.setTitle(appSettingsService.getWindowTitle());
        appSettings.setReceiptsShowDelay(configProperties.isReceiptsShowDelayEnable());
        appSettings.setSoundOfNotification(appSettingsService.getSoundOfNotificationSettings());
        return appSettings;
    }

    @Override
    public AppSettingsDto getAppSettings() {
        // Reuses the start-up settings so both responses fill their shared fields the same way.
        AppSettingsDto appSettings = getAppStartSettings();
        appSettings.setCryptoproTimestamp(appSettingsService.getCryptTimestampDto());
        // Mail, cabinet, email, system-key and telnet settings come through the masking service,
        // so the DTO carries masked secrets. Signer replacements get masked PINs from their own
        // service.
        appSettings.setMailconfig(maskPasswordService.getMaskedPasswordMailNoticeConfig());
        appSettings.setCabinet(maskPasswordService.getMaskedPasswordCabinetCredentials());
        appSettings.setReceivercertList(appSettingsService.getReceiverCertList());
        appSettings.setSignerReplacementList(signerReplacementService.getMaskedPinSignerReplacementList());
        appSettings.setEmailConnectionParams(maskPasswordService.getMaskedPasswordSystemEmailSettings());
        appSettings.setCatalogSettings(appSettingsService.getSystemCatalogSettings());
        appSettings.setSignaturaSystemKeys(maskPasswordService.getMaskedPinAllSignaturaSystemKeys());
        appSettings.setEmailNotifSignaturaKey(appSettingsService.getEmailNotificationsAboutSignaturaKeys());
        appSettings.setSkziAdapters(appSettingsService.getAllSkziAdaptersConnectionSettingsDtos());
        appSettings.setUseSeparatedSkziAdapters(appSettingsService.isUseSeparatedSkziAdapters());
        appSettings.setArchiveDir(appSettingsService.getArchPathForUI());
        appSettings.setStorageDir(appSettingsService.getStoragePath().toString());
        appSettings.setDbParams(appSettingsService.getDbParams());
        appSettings.setUpdSettings(appSettingsService.getUpdateUrl());
        appSettings.setClassifierAutoupdate(appSettingsService.isClassifierAutoupdate());
        appSettings.setPluginAutoupdate(appSettingsService.isPluginAutoupdate());
        appSettings.setPluginAutoinstall(appSettingsService.isPluginAutoinstall());
        appSettings.setShellAutoupdate(appSettingsService.isShellAutoupdate());
        appSettings.setTelnetSettings(maskPasswordService.getMaskedPasswordTelnetSettings());
        appSettings.setRestarter(appSettingsService.getRestarter());
        appSettings.setSendUpdateInfo(appSettingsService.isUseMailUpdateInfo());
        appSettings.setSendUpdateInfoRecipients(appSettingsService.getMailUpdateInfoRecipients());
        appSettings.setClassifierAutodel(appSettingsService.getClassifierAutodel());
        appSettings.setSoundOfNotification(appSettingsService.getSoundOfNotificationSettings());

        return appSettings;
    }
}
