/*
 * Produces copies of stored settings in which each non-empty password or PIN is replaced by MASK,
 * and turns masked values coming back from the interface into stored secrets before saving them.
 * mask and restore are the two halves of this. Values read are copied before masking, and the save
 * methods pass the restored copy to AppSettingsService, so the mask is never written in place of a
 * secret.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;
import ru.ixravik.uc.uccontainer.model.dto.notification.MailNoticeConfigDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.CabinetCredentialsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettingsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.TelnetSettings;

/**
 * Маскирует пароли и ПИН-коды копий настроек из {@link AppSettingsService}; сами настройки (в том
 * числе закэшированные) не меняются.
 */
@Service
public class MaskPasswordServiceImpl implements MaskPasswordService {

    private final AppSettingsService appSettingsService;

    public MaskPasswordServiceImpl(AppSettingsService appSettingsService) {
        this.appSettingsService = appSettingsService;
    }

    private static String mask(String value) {
        // Null and empty values pass through unchanged, so the interface can still tell that no
        // secret is set. For example, "secret" becomes MASK, while "" stays "".
        return value == null || value.isEmpty() ? value : MASK;
    }

    private static String restore(String value, String stored) {
        // Only an exact match with MASK counts as unchanged; any other value, including an empty
        // one, replaces the stored secret.
        return MASK.equals(value) ? stored : value;
    }

    private static CabinetCredentialsDto copy(CabinetCredentialsDto dto, String password) {
        // Fields absent from this constructor call are not carried over, and name is set
        // separately because the constructor does not take it.
        CabinetCredentialsDto result = new CabinetCredentialsDto(dto.getLogin(), password, dto.getUrl(),
                dto.getCryptcp(), dto.getCryptoproCbrCert(), dto.getCertBoss(), dto.getCertAccountant(),
                dto.getReceiveReceiptPeriod());
        result.setName(dto.getName());
        return result;
    }

    @Override
    public CabinetCredentialsDto getMaskedPasswordCabinetCredentials() {
        CabinetCredentialsDto stored = appSettingsService.getCabinetCredentials();
        // stored is never modified; only the new copy gets the masked password.
        return copy(stored, mask(stored.getPassword()));
    }

    @Override
    public void saveMaskedPasswordCabinetCredentials(CabinetCredentialsDto dto) {
        appSettingsService.saveCabinetCredentials(restoreMaskedPasswordCabinet(dto));
    }

    @Override
    public CabinetCredentialsDto restoreMaskedPasswordCabinet(CabinetCredentialsDto dto) {
        // The stored password is read fresh each time a restore happens.
        return copy(dto, restore(dto.getPassword(), appSettingsService.getCabinetCredentials().getPassword()));
    }

    @Override
    public SystemMailSettingsDto getMaskedPasswordSystemEmailSettings() {
        SystemMailSettingsDto result = new SystemMailSettingsDto();
        // copyProperties copies the matching bean properties into a new object, so resetting the
        // password on the copy leaves the cached settings alone.
        BeanUtils.copyProperties(appSettingsService.getSystemEmailSettings(), result);
        result.setPassword(mask(result.getPassword()));
        return result;
    }

    @Override
    public void saveMaskedPasswordSystemEmailSettings(SystemMailSettingsDto dto) {
        appSettingsService.saveSystemEmailSettings(restoreEmailSettingsMaskedPassword(dto));
    }

    @Override
    public SystemMailSettingsDto restoreEmailSettingsMaskedPassword(SystemMailSettingsDto dto) {
        SystemMailSettingsDto result = new SystemMailSettingsDto();
        BeanUtils.copyProperties(dto, result);
        result.setPassword(restore(dto.getPassword(), appSettingsService.getSystemEmailSettings().getPassword()));
        return result;
    }

    @Override
    public TelnetSettings getMaskedPasswordTelnetSettings() {
        TelnetSettings result = new TelnetSettings();
        BeanUtils.copyProperties(appSettingsService.getTelnetSettings(), result);
        result.setPassword(mask(result.getPassword()));
        return result;
    }

    @Override
    public void saveMaskedPasswordTelnetSettings(TelnetSettings settings) {
        appSettingsService.saveTelnetSettings(restoreMaskedPasswordTelnet(settings));
    }

    @Override
    public TelnetSettings restoreMaskedPasswordTelnet(TelnetSettings settings) {
        TelnetSettings result = new TelnetSettings();
        BeanUtils.copyProperties(settings, result);
        result.setPassword(restore(settings.getPassword(), appSettingsService.getTelnetSettings().getPassword()));
        return result;
    }

    @Override
    public MailNoticeConfigDto getMaskedPasswordMailNoticeConfig() {
        MailNoticeConfigDto result = new MailNoticeConfigDto();
        BeanUtils.copyProperties(appSettingsService.getMailNoticeConfig(), result);
        result.setPassword(mask(result.getPassword()));
        return result;
    }

    @Override
    public void setMaskedPasswordMailNoticeConfig(MailNoticeConfigDto config) {
        appSettingsService.setMailNoticeConfig(restoreMaskedPasswordMailNoticeConfig(config));
    }

    @Override
    public MailNoticeConfigDto restoreMaskedPasswordMailNoticeConfig(MailNoticeConfigDto config) {
        MailNoticeConfigDto result = new MailNoticeConfigDto();
        BeanUtils.copyProperties(config, result);
        result.setPassword(restore(config.getPassword(), appSettingsService.getMailNoticeConfig().getPassword()));
        return result;
    }

    @Override
    public List<SignaturaSystemKey> getMaskedPinAllSignaturaSystemKeys() {
        return appSettingsService.getAllSignaturaSystemKeys().stream().map(key -> {
            SignaturaSystemKey result = new SignaturaSystemKey();
            BeanUtils.copyProperties(key, result);
            // Masks each key's PIN on a separate copy, leaving the stored list untouched.
            result.setPinCode(mask(key.getPinCode()));
            return result;
        }).collect(Collectors.toList());
    }

    @Override
    public void saveMaskedPinSignaturaSystemKeys(List<SignaturaSystemKey> keys) {
        // Each key is restored before the whole list is handed over for saving.
        appSettingsService.saveSignaturaSystemKeys(keys.stream().map(this::restoreMaskedPin).collect(Collectors.toList()));
    }

    @Override
    public SignaturaSystemKey restoreMaskedPin(SignaturaSystemKey key) {
        // Unlike the other restore methods, this one changes the given key in place. When the key
        // has no name, or no stored key has that name, a masked PIN becomes null instead of being
        // kept.
        if (MASK.equals(key.getPinCode())) {
            SignaturaSystemKey stored = key.getName() == null ? null : appSettingsService.getSignaturaSystemKeyByName(key.getName());
            key.setPinCode(stored == null ? null : stored.getPinCode());
        }
        return key;
    }
}
