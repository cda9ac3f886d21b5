/*
 * Mutable Lombok bean holding application-wide settings. It mixes plain strings and flags with
 * nested setting objects, lists and one array. Every field defaults to null or false until a
 * setter fills it.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.util.List;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.model.dto.notification.MailNoticeConfigDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.CabinetCredentialsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.DbParamsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettingsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.TelnetSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.SkziAdapterConnectionSettingsDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.SignerReplacementDto;

@Data
public class AppSettingsDto {
    private String dateRelease;
    private String version;
    /**
     * Wrapper Boolean, so unlike the primitive flags it may be null; Lombok names its accessors
     * getIsDemo and setIsDemo.
     */
    private Boolean isDemo;
    private String theme;
    private boolean accessChecking;
    private String title;
    private CryptTimestampDto cryptoproTimestamp;
    private String archiveDir;
    private MailNoticeConfigDto mailconfig;
    private CabinetCredentialsDto cabinet;
    private List<ReceiverCertDto> receivercertList;
    /**
     * Unlike the lists this is an array, which the generated equals and hashCode compare element
     * by element.
     */
    private SignerReplacementDto[] signerReplacementList;
    private SystemMailSettingsDto emailConnectionParams;
    private SystemCatalogSettings catalogSettings;
    private List<SignaturaSystemKey> signaturaSystemKeys;
    private List<SkziAdapterConnectionSettingsDto> skziAdapters;
    /**
     * For primitive booleans prefixed with "is", Lombok drops the prefix in the setter:
     * isUseSeparatedSkziAdapters() and setUseSeparatedSkziAdapters(). The same holds for the flags
     * below.
     */
    private boolean isUseSeparatedSkziAdapters;

    private String storageDir;

    private List<DbParamsDto> dbParams;

    private String updSettings;

    private boolean isClassifierAutoupdate;
    private boolean isPluginAutoupdate;
    private boolean isPluginAutoinstall;
    private boolean isShellAutoupdate;

    private TelnetSettings telnetSettings;

    private RestarterDto restarter;

    private boolean isSendUpdateInfo;
    private String sendUpdateInfoRecipients;
}
