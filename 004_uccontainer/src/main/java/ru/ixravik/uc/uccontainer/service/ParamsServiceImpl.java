/*
 * Answers parameter queries from two sources: system-wide mail and catalog settings held by
 * AppSettingsService, and the stored profile returned by ProfileDBService. The profile's services
 * are searched by consumer plugin id to find catalog paths or a mailbox. Most methods catch every
 * exception and return a Result with code 1 and a fixed profile-read error message, and return
 * code 0 on success. getAllIncommingReceiptsCatalogs and getMailboxParamsOfCurrentUserProfile do
 * not catch, so their exceptions reach the caller.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.MailboxDto;
import ru.ixravik.uc.uccontainer.model.dto.api.ReceivingDto;
import ru.ixravik.uc.uccontainer.model.dto.api.SendingDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ActivePathsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ConsumerDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.Mailbox;
import ru.ixravik.uc.uccontainer.model.dto.profile.PackageSettingsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.PathsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemCatalogSettings;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;

@Service
public class ParamsServiceImpl implements ParamsService {
    private static final Logger log = LoggerFactory.getLogger(ParamsServiceImpl.class);

    /**
     * This is the message of every code-1 Result returned from a catch block in this class.
     */
    private static final String ERROR_READING_PROFILE = "Ошибка при чтении профиля.";
    private final ModelMapper modelMapper;
    private final ProfileDBService profileDBService;

    /**
     * This field is injected after the constructor runs, so it cannot be used inside the
     * constructor.
     */
    @Autowired
    private AppSettingsService appSettingsService;

    @Autowired
    public ParamsServiceImpl(ModelMapper modelMapper, ProfileDBService profileDBService) {
        this.modelMapper = modelMapper;
        this.profileDBService = profileDBService;
    }

    @Override
    public Result getEmailParamsClear() {
        try {
            SystemMailSettings systemMailSettings = appSettingsService.getSystemEmailSettings();

            MailboxDto dto = new MailboxDto();
            dto.setLogin(systemMailSettings.getLogin());
            // The recipients string is split on ";" and each part is trimmed, so "a; b;" becomes
            // ["a", "b"] because split drops trailing empty parts. An inner gap such as "a;;b"
            // keeps an empty entry. A null or empty string leaves the recipients unset.
            if (StringUtils.hasLength(systemMailSettings.getRecipients())) {
                String[] recipients = systemMailSettings.getRecipients().split(";");
                for (int i = 0; i < recipients.length; i++) {
                    recipients[i] = recipients[i].trim();
                }
                dto.setRecipients(Arrays.asList(recipients));
            }
            dto.setSenderAddress(systemMailSettings.getSenderAddress());
            dto.setSsl(systemMailSettings.isSsl());

            ReceivingDto receivingDto = new ReceivingDto();
            receivingDto.setValue(systemMailSettings.getHost());
            receivingDto.setPort(systemMailSettings.getPort());
            receivingDto.setProtocol(systemMailSettings.getProtocol());
            dto.setReceiving(receivingDto);

            SendingDto sendingDto = new SendingDto();
            sendingDto.setValue(systemMailSettings.getSmtpHost());
            sendingDto.setPort(systemMailSettings.getSmtpPort());
            dto.setSending(sendingDto);

            return new Result(0, "", dto);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, ERROR_READING_PROFILE);
        }
    }

    @Override
    public Result getCatalogParams(String poolId) {
        try {
            ProfileDto profileDto = profileDBService.getProfile();
            List<PathsDto> catalogSettings = profileDto.getServices().getCatalog();
            for (PathsDto paths : catalogSettings) {
                List<ConsumerDto> consumers = paths.getConsumers();
                for (ConsumerDto consumer : consumers) {
                    if (consumer.getPluginId().equals(poolId)) {
                        PathsDto pathsDto = convertPathsToDto(paths);
                        return new Result(0, "", pathsDto);
                    }
                }
            }
            // No match still returns code 0, with an empty PathsDto, so callers must check the
            // fields rather than the code.
            return new Result(0, "", new PathsDto());
        } catch (Exception e) {
            return new Result(1, ERROR_READING_PROFILE);
        }
    }

    /**
     * Получить активные настройки каталогов (всегда системные).
     */
    @Override
    public Result getActiveCatalogsParams(String poolId) {
        try {
            boolean isSystemCatalogs;
            SystemCatalogSettings systemCatalogSettings = appSettingsService.getSystemCatalogSettings();
            isSystemCatalogs = true; // параметр isSystemCatalogs пока не несет информации, но в dto есть поле
            // Calling getActiveCatalogsParams ignores poolId and always reports the system catalog
            // settings.
            ActivePathsDto activePathsDto = ActivePathsDto.builder().isSystem(isSystemCatalogs).systemCatalogSettings(systemCatalogSettings).build();
            return new Result(0, "Активная настройка каталогов по системным настройкам", activePathsDto);
        } catch (Exception e) {
            log.error(ERROR_READING_PROFILE, e);
            return new Result(1, ERROR_READING_PROFILE);
        }
    }

    @Override
    @Autowired
    public Result getROKOCatalogParams() {
        String ROKO_POOL_ID = "325476";
        try {
            ProfileDto profileDto = profileDBService.getProfile();
            List<PathsDto> catalogSettings = profileDto.getServices().getCatalog();
            for (PathsDto paths : catalogSettings) {
                List<ConsumerDto> consumers = paths.getConsumers();
                for (ConsumerDto consumer : consumers) {
                    if (consumer.getPluginId().equals(ROKO_POOL_ID)) {
                        // Unlike getCatalogParams, this returns the profile's own PathsDto, not a
                        // mapped copy.
                        return new Result(0, "", paths);
                    }
                }
            }
            return new Result(0, "", new PathsDto());
        } catch (Exception e) {
            return new Result(1, ERROR_READING_PROFILE);
        }
    }

    @Override
    public List<String> getAllIncommingReceiptsCatalogs() {
        ProfileDto profileDto = profileDBService.getProfile();
        List<PathsDto> listOfPaths = profileDto.getServices().getCatalog();
        List<String> receiptDirs = new ArrayList<>();
        if (listOfPaths != null) {
            for (PathsDto paths : listOfPaths) {
                receiptDirs.add(paths.getReceipt());
            }
        }
        return receiptDirs;
    }

    private PathsDto convertPathsToDto(PathsDto pathsDto) {
        return modelMapper.map(pathsDto, PathsDto.class);
    }

    @Override
    public Result getPackageSettings() {
        try {
            ProfileDto profileDto = profileDBService.getProfile();
            // A missing services block or missing package settings both produce code 1 with a
            // specific message, rather than the generic read error.
            PackageSettingsDto settings = profileDto.getServices() == null ? null : profileDto.getServices().getPackageSettings();
            return settings == null ? new Result(1, "В профиле не заданы параметры ТК") : new Result(0, "", settings);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, ERROR_READING_PROFILE);
        }
    }

    @Override
    public Result getEmailParams(String pluginId) {
        try {
            // A mailbox that cannot be found still gives code 0, with null data.
            return new Result(0, "", getMailboxParamsOfCurrentUserProfile(pluginId));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, ERROR_READING_PROFILE);
        }
    }

    @Override
    public MailboxDto getMailboxParamsOfCurrentUserProfile(String pluginId) {
        ProfileDto profileDto = profileDBService.getProfile();
        // Each null link in the chain from profile to mailbox list returns null instead of
        // throwing.
        if (profileDto == null || profileDto.getServices() == null || profileDto.getServices().getMail() == null
                || profileDto.getServices().getMail().getMailbox() == null) {
            return null;
        }
        for (Mailbox mailbox : profileDto.getServices().getMail().getMailbox()) {
            // The first mailbox with a consumer whose plugin id equals pluginId is mapped to a new
            // MailboxDto. A null pluginId never matches, so it always yields null.
            if (mailbox.getConsumers() != null && mailbox.getConsumers().stream()
                    .anyMatch(consumer -> pluginId != null && pluginId.equals(consumer.getPluginId()))) {
                return modelMapper.map(mailbox, MailboxDto.class);
            }
        }
        return null;
    }
}
