/*
 * Declares masked read and save operations for stored secrets: the cabinet, system mail, telnet
 * and mail-notice passwords, and the PINs of signature keys. Each setting has a getter that
 * returns a masked copy, a save that restores masked values before storing, and a restore that can
 * be used on its own.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;
import ru.ixravik.uc.uccontainer.model.dto.notification.MailNoticeConfigDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.CabinetCredentialsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettingsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.TelnetSettings;

/**
 * Системные настройки с паролями и ПИН-кодами, скрытыми маской для интерфейса. Значение, равное
 * маске, при сохранении и проверке заменяется сохраненным.
 */
public interface MaskPasswordService {

    /**
     * Every real secret is shown as these same ten asterisks, so the mask reveals neither the
     * secret nor its length. It also follows that a secret equal to this string cannot be saved as
     * a new value.
     */
    String MASK = "**********";

    CabinetCredentialsDto getMaskedPasswordCabinetCredentials();

    void saveMaskedPasswordCabinetCredentials(CabinetCredentialsDto dto);

    CabinetCredentialsDto restoreMaskedPasswordCabinet(CabinetCredentialsDto dto);

    SystemMailSettingsDto getMaskedPasswordSystemEmailSettings();

    void saveMaskedPasswordSystemEmailSettings(SystemMailSettingsDto dto);

    SystemMailSettingsDto restoreEmailSettingsMaskedPassword(SystemMailSettingsDto dto);

    TelnetSettings getMaskedPasswordTelnetSettings();

    void saveMaskedPasswordTelnetSettings(TelnetSettings settings);

    TelnetSettings restoreMaskedPasswordTelnet(TelnetSettings settings);

    MailNoticeConfigDto getMaskedPasswordMailNoticeConfig();

    void setMaskedPasswordMailNoticeConfig(MailNoticeConfigDto config);

    MailNoticeConfigDto restoreMaskedPasswordMailNoticeConfig(MailNoticeConfigDto config);

    List<SignaturaSystemKey> getMaskedPinAllSignaturaSystemKeys();

    void saveMaskedPinSignaturaSystemKeys(List<SignaturaSystemKey> keys);

    /**
     * Works on one key; the list save applies it to each element.
     */
    SignaturaSystemKey restoreMaskedPin(SignaturaSystemKey key);
}
