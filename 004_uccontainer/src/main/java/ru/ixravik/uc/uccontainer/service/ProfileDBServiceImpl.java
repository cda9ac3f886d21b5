/*
 * Stores and serves per-user settings profiles and a per-profile file store in the database. A
 * user is a uid/sid pair linked to profiles through holder rows, one of which is marked active,
 * and reading the current profile creates one on first access. Saving spreads a ProfileDto over
 * several settings tables, key-value mailer flags and an organization link, while dbProfileToDto
 * rebuilds the same DTO and decrypts the cabinet password that saving encrypted. Profiles can be
 * exported to and imported from XML, and files are kept as byte blobs under a code within a
 * profile, with a shared service profile holding common files. Cabinet connection parameters are
 * resolved from the profile, a named parameter set, an organization or system properties.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.NonUniqueResultException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.assertj.core.util.Files;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Document;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig;
import ru.ixravik.uc.uccontainer.exception.CertificateContentException;
import ru.ixravik.uc.uccontainer.exception.CryptoCPException;
import ru.ixravik.uc.uccontainer.exception.ProfileException;
import ru.ixravik.uc.uccontainer.model.db.KeyValue;
import ru.ixravik.uc.uccontainer.model.db.Plugin;
import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParams;
import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParamsDto;
import ru.ixravik.uc.uccontainer.model.db.organization.Organization;
import ru.ixravik.uc.uccontainer.model.db.profiledb.CabinetSettings;
import ru.ixravik.uc.uccontainer.model.db.profiledb.CatalogSettings;
import ru.ixravik.uc.uccontainer.model.db.profiledb.CryptoproPrivateCert;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.profiledb.FileWarehouse;
import ru.ixravik.uc.uccontainer.model.db.profiledb.NotificationTopics;
import ru.ixravik.uc.uccontainer.model.db.profiledb.ProfileHolder;
import ru.ixravik.uc.uccontainer.model.db.profiledb.ServiceConsumer;
import ru.ixravik.uc.uccontainer.model.db.profiledb.UISettings;
import ru.ixravik.uc.uccontainer.model.db.profiledb.UserSettings;
import ru.ixravik.uc.uccontainer.model.db.signer.APFileCode;
import ru.ixravik.uc.uccontainer.model.db.ui.UiElement;
import ru.ixravik.uc.uccontainer.model.db.ui.UiElementParam;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.AuthorizedProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.CabinetDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.CertificatesDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ConsumerDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.CryptoproPrivateCertDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.DatabaseDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.FileWarehouseDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.MailerDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.NotificationDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.PathsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileActivityDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileMapper;
import ru.ixravik.uc.uccontainer.model.dto.profile.PropertiesDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ServicesDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ShellDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.TopicDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.UserDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.APFileDto;
import ru.ixravik.uc.uccontainer.model.xml.organization.OrganizationXmlDto;
import ru.ixravik.uc.uccontainer.model.xml.profile.Cabinet;
import ru.ixravik.uc.uccontainer.model.xml.profile.Profile;
import ru.ixravik.uc.uccontainer.repo.KeyValueRepo;
import ru.ixravik.uc.uccontainer.repo.LkEpvvConnectionSystemRepo;
import ru.ixravik.uc.uccontainer.repo.PluginRepoJdbc;
import ru.ixravik.uc.uccontainer.repo.orgranization.OrganizationRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.CabinetSettingsRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.CatalogSettingsRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.CryptoproPrivateCertRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.DeltaUsersRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.FileWarehouseRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.NotificationTopicsRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.ProfileDBProcessor;
import ru.ixravik.uc.uccontainer.repo.profiledb.ProfileDBRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.ProfileHolderRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.ServiceConsumerRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.UISettingsRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.UserSettingsRepository;
import ru.ixravik.uc.uccontainer.repo.ui.UiElementParamRepository;
import ru.ixravik.uc.uccontainer.repo.ui.UiElementRepository;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.CryptoUtils;
import ru.ixravik.uc.uccontainer.utils.JasyptEncryptor;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Spring service bean. Most collaborators arrive through the constructor, but organizationService,
 * catalogSettingsRepository and profileProcessor are field-injected. Spring fills those only after
 * construction, so the constructor must not touch them.
 */
@Service
public class ProfileDBServiceImpl implements ProfileDBService {

    private final static Logger log = LoggerFactory.getLogger(ProfileDBServiceImpl.class);

    /**
     * Put in front of the code of every file stored through pushTemporaryFile, so temporary
     * uploads can be told apart from regular files by their code alone.
     */
    private static final String TEMPORARY_PREFIX = "~tmp.";
    private static final String TEMPORARY_DIR = "delta-files";
    private static final String ERROR_READING_PROFILE = "Ошибка при чтении профиля.";
    /**
     * Resolved once at class load as a delta-files folder under java.io.tmpdir. init empties and
     * recreates it at startup, and createTempFile recreates it on demand if it has gone missing.
     */
    private final static File tempDir = Path.of(System.getProperty("java.io.tmpdir"), TEMPORARY_DIR).toFile();

    /**
     * Placeholder a client sends back instead of a real password. encryptProfilePasswords treats
     * an exact match as "keep the stored password" rather than as a new value to encrypt.
     */
    private static final String MASK = "**********";

    private final KeyValueRepo keyValue;
    private final DeltaSecurityService securityService;
    private final DeltaSecurityConfig securityConfig;
    private final ProfileMapper profileMapper;
    private final ConfigProperties configProperties;

    private final ProfileDBRepository profileRepository;
    private final DeltaUsersRepository userRepository;
    private final UserSettingsRepository userSettingsRepository;
    private final CabinetSettingsRepository cabinetSettingsRepository;
    private final NotificationTopicsRepository notificationTopicsRepository;
    private final UISettingsRepository uiSettingsRepository;
    private final ProfileHolderRepository profileHolderRepository;
    private final ServiceConsumerRepository serviceConsumerRepository;
    private final FileWarehouseRepository fileWarehouseRepository;
    private final PluginRepoJdbc pluginRepository;
    private final CommonPropertiesService commonPropertiesService;
    private final ModelMapper modelMapper;
    private final LoggerAPIService loggerService;
    private final CryptoproPrivateCertRepository cryptoproCertRepository;
    private final UiElementRepository uiElementRepository;
    private final UiElementParamRepository uiElementParamRepository;
    private final OrganizationRepository organizationRepository;
    private final LkEpvvConnectionSystemRepo lkEpvvConnectionSystemRepo;
    @Autowired
    private OrganizationService organizationService;
    @Autowired
    private CatalogSettingsRepository catalogSettingsRepository;
    @Autowired
    private ProfileDBProcessor profileProcessor;

    /**
     * The constant names are written through toString() as the service type of ServiceConsumer
     * rows and are queried the same way. Renaming a constant would therefore detach rows already
     * stored under the old name. Only CATALOG is used in this class.
     */
    static enum ServiceType{MAIL, CABINET, CATALOG, SIGNATURE, CRYPTOPRO}

    @Autowired
    public ProfileDBServiceImpl(KeyValueRepo keyValue, DeltaSecurityService securityService, DeltaSecurityConfig securityConfig, ProfileMapper profileMapper, ConfigProperties configProperties,
                                ProfileDBRepository profileRepository, DeltaUsersRepository userRepository, UserSettingsRepository userSettingsRepository,
                                CabinetSettingsRepository cabinetSettingsRepository, NotificationTopicsRepository notificationTopicsRepository,
                                UISettingsRepository uiSettingsRepository, ProfileHolderRepository profileHolderRepository,
                                ServiceConsumerRepository serviceConsumerRepository, PluginRepoJdbc pluginRepository, FileWarehouseRepository fileWarehouseRepository,
                                CommonPropertiesService commonPropertiesService, ModelMapper modelMapper, LoggerAPIService loggerService,
                                CryptoproPrivateCertRepository cryptoproCertRepository, UiElementRepository uiElementRepository,
                                UiElementParamRepository uiElementParamRepository, OrganizationRepository organizationRepository,
                                LkEpvvConnectionSystemRepo lkEpvvConnectionSystemRepo) {
        this.keyValue = keyValue;
        this.securityService = securityService;
        this.securityConfig = securityConfig;
        this.profileMapper = profileMapper;
        this.configProperties = configProperties;

        this.profileRepository = profileRepository;
        this.userRepository = userRepository;
        this.userSettingsRepository = userSettingsRepository;
        this.cabinetSettingsRepository = cabinetSettingsRepository;
        this.notificationTopicsRepository = notificationTopicsRepository;
        this.uiSettingsRepository = uiSettingsRepository;
        this.profileHolderRepository = profileHolderRepository;
        this.serviceConsumerRepository = serviceConsumerRepository;
        this.pluginRepository = pluginRepository;
        this.fileWarehouseRepository = fileWarehouseRepository;
        this.commonPropertiesService = commonPropertiesService;
        this.modelMapper = modelMapper;
        this.loggerService = loggerService;
        this.cryptoproCertRepository = cryptoproCertRepository;
        this.uiElementRepository = uiElementRepository;
        this.uiElementParamRepository = uiElementParamRepository;
        this.organizationRepository = organizationRepository;
        this.lkEpvvConnectionSystemRepo = lkEpvvConnectionSystemRepo;
    }

    @Override
    public boolean isCurrentUser(String uid, String sid) {
        return securityService.getCurrentUID().equalsIgnoreCase(uid) && getSecondaryUserId().equalsIgnoreCase(sid);
    }

    @Override
    public ProfileDto getProfile() {

        // loadCurrentDbProfile creates and activates a new profile when the user has none, so this
        // read can also write to the database.
        DeltaProfiles dp = loadCurrentDbProfile();
        log.info("Получен профиль " + dp.getProfile_name());

        // The DTO is wrapped in AuthorizedProfileDto together with the security service, which is
        // the form handed to the current user elsewhere in this class.
        return new AuthorizedProfileDto(dbProfileToDto(dp), securityService);
    }

    @Override
    public DeltaProfiles getDBProfile() {
        // Returns the entity itself, not a DTO. Like getProfile, it can create the profile for a
        // user seen for the first time.
        return loadCurrentDbProfile();
    }

    @Override
    public ProfileDto getProfileByUidAndSidWithoutAuth(String uid, String sid) {
        // Unlike the by-name lookups, this path creates a profile for an unknown uid/sid pair
        // instead of failing. Under OAuth2 that creation reads a header of the current request.
        return dbProfileToDto(loadActiveProfileOfUser(uid, sid));
    }

    @Override
    public Result saveProfile(ProfileDto srcProfile, String uid, String sid) {
        if (srcProfile != null) {
            if (!StringUtils.isEmpty(srcProfile.getProfileName())) {
                long oprId = loggerService.beginAction(ShellAction.SHL_COMMON.id(), ShellAction.getExtName(), configProperties.getProjectVersion());
                // Only an existing profile with this name is updated. A missing name gives an
                // error result and never creates a profile.
                Optional<DeltaProfiles> dstProfileOpt = getUserProfileByUidAndSidAndName(uid, sid, srcProfile.getProfileName());
                if (dstProfileOpt.isPresent()) {
                    saveProfile(srcProfile, dstProfileOpt.get());
                    // The DTO is reloaded rather than srcProfile being returned, because the
                    // private saveProfile replaces the password inside srcProfile with its
                    // encrypted form.
                    Optional<ProfileDto> profileDtoOpt = getProfileDtoByUidAndSidAndNameWithoutAuth(uid, sid, srcProfile.getProfileName());
                    if (profileDtoOpt.isPresent()) {
                        String msg = "Сохранен профиль " + srcProfile.getProfileName() +
                            " пользователя uid=" + uid + " sid=" + sid;
                        loggerService.endAction(oprId, msg, ActionStates.EXECUTED.Id());
                        return new Result(0, msg, ProfileDtoHelper.maskPasswords(profileDtoOpt.get()));
                    }
                    String errMsg = "Профиль сохранен, но не найден при поиске. Профиль " + srcProfile.getProfileName() +
                        " пользователь uid=" + uid + " sid=" + sid;
                    loggerService.endAction(oprId, errMsg, ActionStates.ACTION_ERROR.Id());
                    return new Result(1, errMsg);
                } else {
                    String msg = "Профиль не может быть сохранен: Не найден профиль " + srcProfile.getProfileName() + " пользователя uid=" + uid + " sid=" + sid;
                    loggerService.endAction(oprId, msg, ActionStates.ACTION_ERROR.Id());
                    return new Result(1, msg);
                }
            } else {
                return new Result(1, "Профиль не может быть сохранен: ProfileDto.profileName == null");
            }
        } else {
            return new Result(1, "Профиль не может быть сохранен: ProfileDto == null");
        }
    }

    /**
     * Writes every section of srcProfile into the rows of dstProfile. Single-row sections (user,
     * cabinet, UI) are updated in place or created. List sections (catalog paths, notification
     * topics) are deleted and re-inserted. Expects services and notification in srcProfile to be
     * non-null. srcProfile is modified: its cabinet password becomes the encrypted value.
     */
    private void saveProfile(ProfileDto srcProfile, DeltaProfiles dstProfile) {

        // cabinet settings
        Optional<CabinetSettings> cabinetSettingsOpt = cabinetSettingsRepository.getCabinetSettings(dstProfile);
        // The stored cabinet settings are read before encrypting so that a masked password can be
        // swapped for the stored one. The resulting encrypted value then flows into
        // createCabinetSettings or updateCabinetSettings below.
        encryptProfilePasswords(srcProfile, cabinetSettingsOpt);
        // user settings
        Optional<UserSettings> userSettingsOpt = userSettingsRepository.getUserSettings(dstProfile);
        UserSettings userSettings = null;
        if (userSettingsOpt.isEmpty()) {
            userSettings = createUserSettings(dstProfile, srcProfile);
        } else {
            userSettings = userSettingsOpt.get();
            updateUserSettings(userSettings, srcProfile);
        }
        userSettingsRepository.save(userSettings);

        CabinetSettings cabinetSettings = null;
        if (cabinetSettingsOpt.isEmpty()) {
            cabinetSettings = createCabinetSettings(dstProfile, srcProfile);
        } else {
            cabinetSettings = cabinetSettingsOpt.get();
            updateCabinetSettings(cabinetSettings, srcProfile);
        }
        cabinetSettingsRepository.save(cabinetSettings);

        // catalog settings

        Map<CatalogSettings, List<String>> catalogSettingsMap = createCatalogSettings(dstProfile, srcProfile);
        // Existing catalog rows are removed before inserting, so the saved set equals the DTO's
        // list. The map was built from the DTO alone, so deleting after building it loses nothing.
        profileProcessor.deleteCatalogSettings(dstProfile);
        catalogSettingsMap.keySet().forEach(c ->{
            List<String> consumers = catalogSettingsMap.get(c);
            // Each catalog row is saved before saveConsumers because the consumer links store the
            // generated catalog id.
            catalogSettingsRepository.save(c);
            saveConsumers(consumers, ServiceType.CATALOG, c.getId());
        });

        // ui settings
        List<UISettings> uiSettingsOpt = uiSettingsRepository.getUISettings(dstProfile);
        UISettings uiSettings = null;
        if (uiSettingsOpt.isEmpty()) {
            uiSettings = createUiSettings(dstProfile, srcProfile);
        } else {
            // If several UI settings rows exist, only the first is read and updated.
            uiSettings = uiSettingsOpt.get(0);
            updateUiSettings(uiSettings, srcProfile);
        }
        uiSettingsRepository.save(uiSettings);

        // notification topics
        notificationTopicsRepository.deleteNotificationTopics(dstProfile);
        List<NotificationTopics> topics = createNotificationTopics(dstProfile, srcProfile);
        topics.forEach(t -> notificationTopicsRepository.save(t));

        //cryptopro cert
        profileProcessor.saveCryptoproCertificateList(srcProfile.getServices().getCryptoproCertList(), dstProfile);

        // save mailer
        List<KeyValue> kvList = keyValue.selectByKeys(dstProfile.getId(), "use.mailer");
        KeyValue kv = null;
        if(kvList.isEmpty()){
            kv = new KeyValue();
            kv.setKey("use.mailer");
            kv.setForeignId(dstProfile.getId());
        } else {
            kv = kvList.get(0);
        }
        if(srcProfile.getServices().getNotification().getMailer() != null) {
            kv.setFlActive(srcProfile.getServices().getNotification().getMailer().getIsEnabled() ? (byte) 1 : (byte) 0);
            keyValue.save(kv);
        }
        // Each boolean field of a mailer sub-DTO maps to a key prefix plus field name, and the
        // key's mere presence means true. For example, with prefix mailer.ta. and a true field
        // named x, key mailer.ta.x is inserted, and a false value deletes it. Java field names are
        // therefore part of the stored format.
        Stream.of("mailer.doc.", "mailer.ta.", "mailer.tafoiv.", MailerDto.CRYPTOPRO).forEach(prefix -> {
            Consumer f = subj -> {
                for (Field field : subj.getClass().getDeclaredFields()) {
                    try {
                        field.setAccessible(true);
                        // getBoolean throws IllegalArgumentException for a field that is not
                        // boolean. That one field is logged and skipped while the loop carries on
                        // with the remaining fields.
                        boolean value = field.getBoolean(subj);
                        String key = prefix + field.getName();
                        if (value){
                            keyValue.insertKeyOnly(dstProfile.getId(), key);
                        } else {
                            keyValue.deleteByKey(dstProfile.getId(), key);
                        }
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        log.error("Ошибка изменения настроек почтовых уведомлений", e);
                    }
                }
            };
            MailerDto mailer = srcProfile.getServices().getNotification().getMailer();
            if(mailer != null) {
                // A String switch needs compile-time constant labels, which MailerDto.CRYPTOPRO
                // therefore is. A null sub-section is not visited, so its stored keys stay as they
                // were.
                switch (prefix) {
                    case "mailer.doc.": if(mailer.getDoc() != null){f.accept(mailer.getDoc());} break;
                    case "mailer.ta.": if(mailer.getTa() != null){f.accept(mailer.getTa());} break;
                    case "mailer.tafoiv.": if(mailer.getTaFoiv() != null){f.accept(mailer.getTaFoiv());} break;
                    case MailerDto.CRYPTOPRO: if(mailer.getCryptoPro() != null){f.accept(mailer.getCryptoPro());} break;
                    default:
                }
            }
        });
        // The organization link comes last. linkOrg also saves dstProfile itself.
        linkOrg(srcProfile, dstProfile);

        log.info("Сохранен в БД профиль " + srcProfile.getProfileName());
    }

    /**
     * Reads the organization by the DTO's organization id, copies its guid onto the profile and
     * marks the organization used with value 1. An id that matches no row leaves the profile's
     * current guid unchanged. A null organization clears the link.
     */
    private void linkOrg(ProfileDto srcProfile, DeltaProfiles dstProfile) {
        OrganizationXmlDto orgDto = srcProfile.getOrganization();
        if (orgDto != null) {
            Optional<Organization> foundOrgOpt = organizationRepository.findById(orgDto.getId());
            if (foundOrgOpt.isPresent()) {
                Organization foundOrg = foundOrgOpt.get();
                dstProfile.setOrgGuid(foundOrg.getGuid());
                profileRepository.save(dstProfile);
                foundOrg.setUsed(1);
                organizationRepository.save(foundOrg);
            }
        } else {
            dstProfile.setOrgGuid(null);
            profileRepository.save(dstProfile);
        }
    }

    /**
     * Builds a full DTO with defaults for every absent section, so a profile with no settings rows
     * still yields non-null nested objects. Notification topics are synchronised first so the
     * topic list reflects the current topic names. The cabinet password is decrypted last.
     */
    private ProfileDto dbProfileToDto(DeltaProfiles deltaProfile) {

        // This runs before the topics are read below, and it writes: excess topic rows are deleted
        // and missing ones inserted.
        actualizeNotificationTopics(deltaProfile);

        ProfileDto result = new ProfileDto();
        ShellDto shellDto = new ShellDto();
        ServicesDto servicesDto = new ServicesDto();
        UserDto userDto = new UserDto();
        CabinetDto cabinetDto = new CabinetDto();
        CertificatesDto certificatesDto = new CertificatesDto();

        // Certificates default to empty strings rather than null, and they stay that way when no
        // cabinet row exists.
        certificatesDto.setPrivateCertificate("");
        certificatesDto.setPrivateCertificate2("");
        certificatesDto.setPublicCertificate("");

        PropertiesDto propertiesDto = new PropertiesDto();
        // These defaults are kept when no UI settings row exists, since the later branch only
        // overrides them from a stored row.
        propertiesDto.setExitConfirmation(true);
        propertiesDto.setMaxMemory(2);
        propertiesDto.setSaveFilters(false);
        propertiesDto.setSaveTableSizes(false);

        NotificationDto notificationDto = new NotificationDto();
        notificationDto.setEnable(false);
        notificationDto.setTime(null);
        notificationDto.setTopics(new ArrayList<TopicDto>());

        Optional<UserSettings> userSettingsOpt = userSettingsRepository.getUserSettings(deltaProfile);
        if (!userSettingsOpt.isEmpty()) {
            UserSettings userSettings = userSettingsOpt.get();
            userDto.setName(userSettings.getUser_name());
            userDto.setEmail(userSettings.getEmail());
            userDto.setPhone(userSettings.getPhone());
            userDto.setFax(userSettings.getFax());
            userDto.setPosition(userSettings.getPosition());

            result.setDescription(userSettings.getDescription());
        }

        Optional<CabinetSettings> cabinetSettingsOpt = cabinetSettingsRepository.getCabinetSettings(deltaProfile);
        if (!cabinetSettingsOpt.isEmpty()) {
            CabinetSettings cabinetSettings = cabinetSettingsOpt.get();

            certificatesDto.setPrivateCertificate(cabinetSettings.getPrivate_cert());
            certificatesDto.setPrivateCertificate2(cabinetSettings.getPrivate_cert2());
            certificatesDto.setPublicCertificate(cabinetSettings.getPublic_cert());

            cabinetDto.setCertificates(certificatesDto);
            cabinetDto.setCryptcp(cabinetSettings.getCrypTCP());
            cabinetDto.setLogin(cabinetSettings.getLogin());
            cabinetDto.setPassword(cabinetSettings.getPassword());
            cabinetDto.setUrl(cabinetSettings.getUrl());
        }

        // catalog settings
        List<CatalogSettings> catalogList = catalogSettingsRepository.getCatalogSettings(deltaProfile);
        if (!catalogList.isEmpty()) {

            List<PathsDto> pathsDtoList = catalogList.stream().map(catalog->{
                // The consumer rows are found by the CATALOG type name and the catalog id,
                // mirroring how saveConsumers stored them.
                List<ConsumerDto> consumerList = serviceConsumerRepository.getServiceConsumerList(ServiceType.CATALOG.toString(), catalog.getId()).stream()
                    .map(consumer -> new ConsumerDto(consumer.getPlugin().getPluginId())).collect(Collectors.toList());
                PathsDto pathsDto = new PathsDto(consumerList, catalog.getSend(), catalog.getReceipt());
                return pathsDto;
            }).collect(Collectors.toList());
            servicesDto.setCatalog(pathsDtoList);
        }

        List<UISettings> uiSettingsOpt = uiSettingsRepository.getUISettings(deltaProfile);
        if (!uiSettingsOpt.isEmpty()) {
            UISettings uiSettings = uiSettingsOpt.get(0);
            propertiesDto.setExitConfirmation(uiSettings.getExit_confirmation() != 0);
            propertiesDto.setSaveFilters(uiSettings.getSave_filters() != 0);
            propertiesDto.setSaveTableSizes(uiSettings.getSave_grid_size() != 0);

            shellDto.setProperties(propertiesDto);

            // A stored value of 0 or less means no auto-close time and becomes null.
            // createUiSettings and updateUiSettings turn a null or non-numeric time back into 0,
            // so the two stay consistent on a round trip.
            notificationDto.setTime(uiSettings.getNotify_close() <= 0 ? null : String.valueOf(uiSettings.getNotify_close()));
            notificationDto.setEnable(uiSettings.getNotificationState() != 0);
        }

        List<Object[]> topics = notificationTopicsRepository.getNotificationTopics(deltaProfile);
        if (!topics.isEmpty()) {
            List<TopicDto> topicsDtoList = topics.stream().map(row -> {
                TopicDto topic = new TopicDto();

                // Each row comes as an array: [0] is the topic entity, [1] the action name, [2]
                // the plugin id and [3] the plugin. Subscription is true for any non-zero state.
                NotificationTopics t = (NotificationTopics) row[0];
                topic.setActionId(t.getTopic_name());
                topic.setActionName((String) row[1]);
                topic.setPluginId((String) row[2]);
                topic.setPlugin((String) row[3]);
                topic.setSubscribe(t.getState() != 0);

                return topic;
            }).collect(Collectors.toList());
            notificationDto.setTopics(topicsDtoList);
        }

        //mailer
        notificationDto.setMailer(getMailerDto(deltaProfile));

        List<CryptoproPrivateCert> certList = cryptoproCertRepository.getCryptoproCertificateList(deltaProfile);
        List<CryptoproPrivateCertDto> certListDto = certList.stream().map(cert->{
            CryptoproPrivateCertDto certDto = new CryptoproPrivateCertDto();
            certDto.setId(cert.getId());
            certDto.setCertName(cert.getCertName());
            certDto.setCertPath(cert.getCertPath());
            certDto.setMode(cert.getMode());
            certDto.setSignTypeRoleId(cert.getSignTypeRoleId());
            certDto.setPin(cert.getPin());

            // The certificate file is stored under code CRYPTOPRO_CERT.<certId>. In the attribute
            // row, [0] is the file id and [1] the file name. Only the first row is used.
            Optional<List> row = fileWarehouseRepository.findAttributesByCode(deltaProfile, "CRYPTOPRO_CERT." + cert.getId());
            if(row.isPresent() && row.get().size()>0) {
                Object[] attr = (Object[]) row.get().get(0);
                certDto.setCertFileId((Long) attr[0]);
                certDto.setCertFileName((String) attr[1]);
            }

            List<APFileDto> apFileList = new ArrayList<>();
            // A certificate's documents and signatures are paired by their last code segment.
            // Codes AP_DOC.<certId>.<key> and AP_SIG.<certId>.<key> with the same key merge into
            // one APFileDto. Each row holds [0] the id, [1] the code and [2] the name.
            List<List> optId = fileWarehouseRepository.findAttributesByPrefix(deltaProfile, "AP_DOC." + cert.getId() + ".");
            Map<String, APFileDto> fileMap = new HashMap<>();
            if(!optId.isEmpty()){
                for (List filesRow : optId){
                    String code = (String) filesRow.get(1);
                    // The key keeps its leading dot: for AP_DOC.7.abc it is .abc, which matches
                    // AP_SIG.7.abc. If several documents share a key, the last one read wins.
                    String uuid = code.substring(code.lastIndexOf('.'));

                    APFileDto apFileDto = fileMap.get(uuid);
                    if(apFileDto == null){
                        apFileDto = new APFileDto();
                        fileMap.put(uuid, apFileDto);
                    }

                    apFileDto.setApDocId((Long) filesRow.get(0));
                    apFileDto.setApDocName((String) filesRow.get(2));
                }
            }

            optId = fileWarehouseRepository.findAttributesByPrefix(deltaProfile, "AP_SIG." + cert.getId() + ".");
            if(!optId.isEmpty()){
                for (List filesRow : optId){
                    String code = (String) filesRow.get(1);
                    String uuid = code.substring(code.lastIndexOf('.'));

                    APFileDto apFileDto = fileMap.get(uuid);
                    if(apFileDto == null){
                        apFileDto = new APFileDto();
                        fileMap.put(uuid, apFileDto);
                    }

                    apFileDto.setApSigId((Long) filesRow.get(0));
                    apFileDto.setApSigName((String) filesRow.get(2));
                }
            }

            // The values come out in HashMap order, so the order of the resulting list is not tied
            // to file ids or names.
            fileMap.values().forEach(apFileList::add);
            certDto.setApFileList(apFileList);
            return certDto;
        }).collect(Collectors.toList());

        // The certificates are set again unconditionally so the cabinet DTO carries the
        // empty-string defaults even without a cabinet row. In that case login, password and url
        // stay null.
        cabinetDto.setCertificates(certificatesDto);
        shellDto.setProperties(propertiesDto);
        shellDto.setUser(userDto);
        servicesDto.setCabinet(cabinetDto);
        servicesDto.setNotification(notificationDto);
        servicesDto.setCryptoproCertList(certListDto);

        result.setProfileName(deltaProfile.getProfile_name());
        result.setShell(shellDto);
        result.setServices(servicesDto);

        // An organization is attached only when the repository returns an actual one for the
        // stored guid. Otherwise the organization stays unset.
        Optional<Organization> orgOpt = organizationRepository.findActualByGuid(deltaProfile.getOrgGuid());
        if (orgOpt.isPresent()) {
            OrganizationXmlDto orgDto = organizationService.orgToOrgDtoConverter(orgOpt.get());
            result.setOrganization(orgDto);
        }

        // The database section is not read from storage: it is always disabled with a value of
        // 1000.
        shellDto.setDatabase(new DatabaseDto(false, 1000));

        //расшифруем пароли, если они зашифрованы
        decryptProfilePasswords(result);

        return result;
    }

    private DeltaProfiles loadCurrentDbProfile() {

        // The user is taken from the security context, so this needs an authenticated request.
        String uid = securityService.getCurrentUID();
        String sid = getSecondaryUserId();

        return loadActiveProfileOfUser(uid, sid);
    }

    @Override
    public ProfileDto getCurrentProfileDto() {
        return dbProfileToDto(loadCurrentDbProfile());
    }

    @Override
    public String getCurrentUserNameAndFio() {
        // The OAuth2 system user gets only its uid and no profile lookup. Everyone else gets the
        // uid followed by the stored user name in parentheses, for example uid1 (Full Name), or
        // just uid1 when no name is stored. Reading the profile can create one.
        String uid = securityService.getCurrentUID();

        if (securityService.isSystemUserInOauth2()) {
            return uid;
        }

        ProfileDto profileDto = getCurrentProfileDto();
        String fio = null;
        if (profileDto != null && profileDto.getShell() != null && profileDto.getShell().getUser() != null && !StringUtils.isEmpty(profileDto.getShell().getUser().getName())) {
            fio = profileDto.getShell().getUser().getName();
        }

        return uid + (StringUtils.isEmpty(fio) ? "" : " (" + fio + ")");
    }

    private DeltaProfiles loadActiveProfileOfUser(String uid, String sid) {

        // Returns the first profile the repository yields for the pair. With none, it creates a
        // profile named after the uid, marks it active and, under OAuth2, seeds its user settings
        // from the request.
        List<DeltaProfiles> profileList = profileRepository.getProfile(uid, sid);
        DeltaProfiles deltaProfile;

        if (profileList.isEmpty()) {
            // A new user's first profile is named after the uid and is created active.
            deltaProfile = createDeltaProfile(uid, uid, sid, true);
            log.info("Создан новый профиль {} для пользователя uid={} sid={}", uid, uid, sid);
            if( securityConfig.getAuthentication() == DeltaSecurityConfig.DELTA_AUTHENTICATION_TYPE.OAUTH2 ) {
                UserSettings userSettings = new UserSettings();
                userSettings.setDeltaProfile(deltaProfile);
                // Under OAuth2 the secondary id is stored as the user's email.
                userSettings.setEmail(sid);

                log.info("В профиле заполнен email " + sid + " для " + uid);

                // Needs a servlet request bound to the current thread. The header value is Base64
                // and is decoded with the platform default charset. Invalid Base64 throws
                // IllegalArgumentException.
                String fn = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest().getHeader("X-Auth-Username");

                if (fn != null) {
                    byte[] decodedBytes = Base64.getDecoder().decode(fn);
                    String decodedString = new String(decodedBytes);
                    // A decoded empty string or the literal text null is treated as "no name" and
                    // not stored.
                    if (!"".equals(decodedString) && !"null".equals(decodedString)) {
                        userSettings.setUser_name(decodedString);

                        log.info("В профиле заполнено ФИО пользователя " + uid);
                    }
                }
                userSettingsRepository.save(userSettings);
            }
        } else {
            // If the repository returns several profiles, they are logged as duplicates and the
            // first is used.
            logDoubledProfilesInfo(uid, sid, profileList);
            deltaProfile = profileList.get(0);
        }

        return deltaProfile;
    }

    private Optional<DeltaProfiles> getUserProfileByUidAndSidAndName(String uid, String sid, String profileName) {
        // Empty when no profile has this name. When several do, they are logged and the first is
        // returned.
        List<DeltaProfiles> profileList = profileRepository.findByUidAndSidAndName(uid, sid, profileName);

        if (profileList.isEmpty()) {
            return Optional.empty();
        }

        logDoubledProfilesInfo(uid, sid, profileList);
        Optional<DeltaProfiles> deltaProfile = Optional.of(profileList.get(0));
        return deltaProfile;
    }

    /**
     * Logs only when the list holds more than one profile, with one warning line per profile.
     */
    private static void logDoubledProfilesInfo(String uid, String sid, List<DeltaProfiles> profileList) {
        if (profileList != null && profileList.size() > 1) {
            log.warn(String.format("Найдены профили с одинаковыми именами у пользователя uid=%s, sid=%s", uid, sid));
            for(DeltaProfiles prof : profileList) {
                log.warn(String.format("Профиль id=%s, name=%s",prof.getId(), prof.getProfile_name()));
            }
        }
    }

    @Override
    public String getSecondaryUserId() {
        return securityService.getSecondaryUserId();
    }

    // create objects
    private UserSettings createUserSettings(DeltaProfiles deltaProfile, ProfileDto profileDto) {
        // Requires shell and user in the DTO to be non-null. The description comes from the
        // profile DTO itself, not from the user DTO.
        UserDto userDto = profileDto.getShell().getUser();
        return new UserSettings(
                deltaProfile,
                userDto.getName(),
                userDto.getEmail(),
                userDto.getPhone(),
                userDto.getFax(),
                userDto.getPosition(),
                profileDto.getDescription()
        );
    }

    private void updateUserSettings(UserSettings userSettings, ProfileDto profileDto) {
        UserDto userDto = profileDto.getShell().getUser();
        userSettings.setUser_name(userDto.getName());
        userSettings.setEmail(userDto.getEmail());
        userSettings.setPhone(userDto.getPhone());
        userSettings.setFax(userDto.getFax());
        userSettings.setPosition(userDto.getPosition());
        userSettings.setDescription(profileDto.getDescription());
    }

    /**
     * A null cabinet yields a row with null url, login, password and cryptcp, and empty-string
     * certificates. A null certificate section keeps those empty strings.
     */
    private CabinetSettings createCabinetSettings(DeltaProfiles deltaProfile, ProfileDto profileDto) {
        CabinetDto cabinetDto = profileDto.getServices().getCabinet();
        String publicCert = "";
        String privateCert = "";
        String privateCert2 = "";
        String url = null;
        String login = null;
        String password = null;
        String cryptCp = null;

        if (cabinetDto != null) {
            url = cabinetDto.getUrl();
            login = cabinetDto.getLogin();
            password = cabinetDto.getPassword();
            cryptCp = cabinetDto.getCryptcp();

            CertificatesDto certDto = cabinetDto.getCertificates();
            if (cabinetDto.getCertificates() != null) {
                publicCert = certDto.getPublicCertificate();
                privateCert = certDto.getPrivateCertificate();
                privateCert2 = certDto.getPrivateCertificate2();
            }
        }

        return new CabinetSettings(deltaProfile, url, login, password, publicCert, privateCert, privateCert2, cryptCp);
    }

    /**
     * Unlike createCabinetSettings, this requires the cabinet and its certificates to be non-null.
     */
    private void updateCabinetSettings(CabinetSettings cabinetSettings, ProfileDto profileDto) {
        CabinetDto cabinetDto = profileDto.getServices().getCabinet();
        cabinetSettings.setUrl(cabinetDto.getUrl());
        cabinetSettings.setLogin(cabinetDto.getLogin());
        cabinetSettings.setPassword(cabinetDto.getPassword());
        cabinetSettings.setPublic_cert(cabinetDto.getCertificates().getPublicCertificate());
        cabinetSettings.setPrivate_cert(cabinetDto.getCertificates().getPrivateCertificate());
        cabinetSettings.setPrivate_cert2(cabinetDto.getCertificates().getPrivateCertificate2());
        cabinetSettings.setCrypTCP(cabinetDto.getCryptcp());
    }

    //id, send, receipt
    private Map<CatalogSettings, List<String>> createCatalogSettings(DeltaProfiles deltaProfile, ProfileDto profileDto) {
        // Builds unsaved CatalogSettings, one per path entry, each mapped to the plugin ids of its
        // consumers. A null consumer list maps to an empty list. A null path list gives an empty
        // map, so saveProfile then only deletes the existing catalog rows.
        List<PathsDto> paths = profileDto.getServices().getCatalog();
        Map<CatalogSettings, List<String>> result = new HashMap<>();

        if(paths == null){
            return result;
        }

        paths.forEach(p->{
            CatalogSettings catalogSettings = new CatalogSettings(deltaProfile, "", "");
            // The DTO side calls the field sent, and the entity side calls it send.
            catalogSettings.setSend(p.getSent());
            catalogSettings.setReceipt(p.getReceipt());
            if(p.getConsumers() != null) {
                List<String> consumers = p.getConsumers().stream().map(ConsumerDto::getPluginId).collect(Collectors.toList());
                result.put(catalogSettings, consumers);
            } else {
                result.put(catalogSettings, new ArrayList<>());
            }
        });

        return result;
    }

    /**
     * Links each plugin id to the service row. Plugin ids unknown to the plugin repository are
     * skipped silently, and an existing link for the same type, id and plugin is not duplicated.
     */
    private void saveConsumers(List<String> consumers, ServiceType serviceType, Long serviceId) {
        if(consumers == null){
            return;
        }
        consumers.forEach(pluginId->{
            Plugin plugin = pluginRepository.findByPluginId(pluginId);
            if(plugin != null){
                Optional<ServiceConsumer> serviceConsumerOptional = serviceConsumerRepository.getServiceConsumer(serviceType.toString(), serviceId, plugin);
                if(serviceConsumerOptional.isEmpty()){
                    ServiceConsumer serviceConsumer = new ServiceConsumer(null, serviceType.toString(), serviceId, plugin);
                    serviceConsumerRepository.save(serviceConsumer);
                }
            }
        });
    }

    private List<NotificationTopics> createNotificationTopics(DeltaProfiles deltaProfile, ProfileDto profileDto) {
        // Requires the notification section to be non-null. A null topic list gives no rows.
        // Subscribe is stored as 1 or 0.
        List<NotificationTopics> result = new ArrayList<>();

        List<TopicDto> topics = profileDto.getServices().getNotification().getTopics();
        if (topics != null) {
            topics.forEach(t -> result.add(new NotificationTopics(deltaProfile, t.getActionId(), t.getSubscribe() ? 1 : 0)));
        }

        return result;
    }

    private UISettings createUiSettings(DeltaProfiles deltaProfile, ProfileDto profileDto) {
        PropertiesDto properties = profileDto.getShell().getProperties();

        // A null, empty or non-numeric time falls back to 0, which dbProfileToDto reads back as
        // "no time".
        int time = 0;
        try {
            time = Integer.parseInt(profileDto.getServices().getNotification().getTime());
        } catch (Exception e) {
        }

        // Requires shell.properties to be non-null. Notification state is 1 only when the
        // notification section exists and is enabled.
        return new UISettings(
                deltaProfile,
                properties.getExitConfirmation() ? 1 : 0,
                properties.getSaveFilters() ? 1 : 0,
                properties.getSaveTableSizes() ? 1 : 0,
                time,
                profileDto.getServices().getNotification() != null && profileDto.getServices().getNotification().getEnable() ? 1 : 0);
    }

    private void updateUiSettings(UISettings uiSettings, ProfileDto profileDto) {
        PropertiesDto properties = profileDto.getShell().getProperties();

        // Same fallback as in createUiSettings: anything that does not parse as an int is stored
        // as 0.
        int time = 0;
        try {
            time = Integer.parseInt(profileDto.getServices().getNotification().getTime());
        } catch (Exception e) {
        }

        uiSettings.setExit_confirmation(properties.getExitConfirmation() ? 1 : 0);
        uiSettings.setSave_filters(properties.getSaveFilters() ? 1 : 0);
        uiSettings.setSave_grid_size(properties.getSaveTableSizes() ? 1 : 0);
        uiSettings.setNotify_close(time);
        NotificationDto notificationDto = profileDto.getServices().getNotification();
        uiSettings.setNotificationState( notificationDto  != null && notificationDto.getEnable() ? 1 : 0);
    }

    /**
     * Saves the profile first, then finds or creates the user, then links the two with a holder
     * row whose active flag is 1 or 0. The flags of the user's other holders are not changed here.
     */
    private DeltaProfiles createDeltaProfile(String profileName, String uid, String sid, boolean isActive) {
        DeltaProfiles deltaProfile = new DeltaProfiles(profileName);
        profileRepository.save(deltaProfile);

        DeltaUsers user = getDeltaUserWCreate(uid, sid);
        ProfileHolder profileHolder = new ProfileHolder(null, deltaProfile, user, isActive ? 1 : 0);
        profileHolderRepository.save(profileHolder);

        return deltaProfile;
    }

    private DeltaUsers getDeltaUserWCreate(@NonNull String uid,@NonNull String sid) {
        Optional<DeltaUsers> deltaUserOpt = userRepository.getDeltaUser(uid, sid);

        if (deltaUserOpt.isEmpty()) {
            DeltaUsers user = new DeltaUsers(uid, sid);

            userRepository.save(user);
            return user;
        }

        return deltaUserOpt.get();
    }

    @Override
    public DeltaUsers getCurrentDeltaUserWCreate() {
        String uid = securityService.getCurrentUID();
        String sid = getSecondaryUserId();
        return getDeltaUserWCreate(uid, sid);
    }

    @Override
    public Optional<DeltaUsers> getOptionalCurrentDeltaUserWCreate() {
        String uid = securityService.getCurrentUID();
        String sid = getSecondaryUserId();
        if (StringUtils.isEmpty(uid) || StringUtils.isEmpty(sid)) {
            return Optional.empty();
        }
        return Optional.of(getDeltaUserWCreate(uid, sid));
    }

    private File saveToTempFile(ProfileDto profileDto) {
        try {
            // The DTO is mapped to the XML model, and its name and path are cleared so the
            // exported file does not carry them. The cabinet password is encrypted before writing.
            Profile profile = profileMapper.profileDtoToProfile(profileDto);
            profile.setProfileName(null);
            profile.setPath(null);
                JAXBContext jaxbContext = JAXBContext.newInstance(Profile.class);
                Marshaller marshaller = jaxbContext.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

                encryptProfilePasswords(profile);

                // File.createTempFile rejects prefixes shorter than three characters, and the tmp
                // prefix guarantees that length even for an empty profile name.
                File file = File.createTempFile("tmp" + profileDto.getProfileName(), "profile");
                marshaller.marshal(profile, file);

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document document = db.newDocument();
                marshaller.marshal(profile, document);
                return file;

        } catch (Exception e) {
            // Any failure, including JAXB and I/O errors, is logged and yields null. exportProfile
            // turns null into a 404.
            log.error("Ошибка выгрузки профиля в файл", e);
        }
        return null;
    }

    @EventListener(ApplicationReadyEvent.class)
    private void init() {
        Files.delete(tempDir);
        tempDir.mkdirs();

        this.getServiceProfile();
    }

    /**
     * Настройки почтовых уведомлений профиля (ключи mailer.* в KEY_VALUE профиля).
     */
    @Override
    public MailerDto getMailerDto(DeltaProfiles deltaProfile) {
        MailerDto mailer = new MailerDto();
        List<KeyValue> kv = keyValue.selectByKeys(deltaProfile.getId(), "use.mailer");
        // Mailing counts as enabled only if the use.mailer row exists and is active.
        mailer.setIsEnabled(!kv.isEmpty() && kv.get(0).isActive());
        Stream.of("mailer.doc.", "mailer.ta.", "mailer.tafoiv.", MailerDto.CRYPTOPRO).forEach(keyPrefix -> {
            List<KeyValue> kval = keyValue.selectByKeyPrefix(deltaProfile.getId(), keyPrefix);
            kval.forEach(k -> {
                String fieldName = k.getKey().substring(keyPrefix.length());
                Class<?> clazz = null;
                Object object = null;
                switch (keyPrefix){
                    case "mailer.doc.": clazz = MailerDto.DocNoticeDto.class; object = mailer.getDoc(); break;
                    case "mailer.ta.": clazz = MailerDto.ArchiveNoticeTADto.class; object = mailer.getTa(); break;
                    case "mailer.tafoiv.": clazz = MailerDto.ArchiveNoticeFoivDto.class; object = mailer.getTaFoiv(); break;
                    case MailerDto.CRYPTOPRO: clazz = MailerDto.CryptoProNoticeDto.class; object = mailer.getCryptoPro(); break;
                    default:
                }
                try {
                    // clazz is always set because keyPrefix comes from the same four values as the
                    // switch. A field name with no matching field is only logged. Other reflection
                    // failures, such as a null holder object or a non-boolean field, become
                    // IllegalStateException.
                    Field field = clazz.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    field.set(object, k.isActive());
                } catch (NoSuchFieldException e){
                    log.error("Не найдено поле: " + clazz + "." + fieldName);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        });
        return mailer;
    }

    /**
     * Encrypts the cabinet password in the XML model used for export. A null profile, services or
     * cabinet leaves everything unchanged.
     */
    private void encryptProfilePasswords(Profile profile) {
        if( profile != null && profile.getServices() != null ) {
            Cabinet cabinet = profile.getServices().getCabinet();
            if( cabinet != null ) {
                String cabinetPassword = JasyptEncryptor.encryptProperty(cabinet.getPassword());
                cabinet.setPassword(cabinetPassword);
            }
        }
    }

    /**
     * Turns the DTO's cabinet password into what should be stored. Null stays null, a new plain
     * value is encrypted, and the mask is replaced by the stored password, which is already
     * encrypted.
     */
    private void encryptProfilePasswords(ProfileDto profile, Optional<CabinetSettings> optionalCabinetSettings) {
        if( profile != null && profile.getServices() != null ) {
            CabinetDto cabinet = profile.getServices().getCabinet();
            if( cabinet != null ) {
                String dtoCabinetPassword = cabinet.getPassword();
                if( dtoCabinetPassword == null ) {
                    cabinet.setPassword(null);
                } else {
                    if( !dtoCabinetPassword.equals(MASK) ) {
                        String cabinetPassword = JasyptEncryptor.encryptProperty(dtoCabinetPassword);
                        cabinet.setPassword(cabinetPassword);
                    } else {
                        // With no stored cabinet row, the placeholder itself is kept, unencrypted.
                        optionalCabinetSettings.ifPresent(cabinetSettings -> cabinet.setPassword(cabinetSettings.getPassword()));
                    }
                }
            }
        }
    }

    @Override
    public ResponseEntity<Object> exportProfile(String uid, String sid, String profileName) {

        Optional<ProfileDto> profileDtoOpt = getProfileDtoByUidAndSidAndNameWithoutAuth(uid, sid, profileName);

        if (profileDtoOpt.isPresent()) {
            ProfileDto pdto = profileDtoOpt.get();
            File tmpFile = saveToTempFile(pdto);

            if (tmpFile != null) {
                return MyFileUtils.getFileResponseEntity(tmpFile.toPath(), MediaType.APPLICATION_OCTET_STREAM);
            } else {
                return ResponseEntity.notFound().build();
            }

        } else {
            log.warn("Экспорт профиля не выполнен. Не найден профиль "+ profileName +" пользователя uid=" + uid + " sid=" + sid);
            return ResponseEntity.notFound().build();
        }
    }

    @Override
    public ProfileDto importProfile(String profileName, MultipartFile multipartFile) throws IOException, JAXBException {
        ProfileDto profileDto = createProfileDto(multipartFile);
        profileDto.setProfileName(profileName);

        return profileDto;
    }

    private ProfileDto createProfileDto(MultipartFile multipartFile) throws IOException, JAXBException {
        // The temp file is deleted in the finally block, so it is removed even when the transfer
        // or the parsing fails.
        File tmpFile = File.createTempFile("import", "profile");
        try {
            multipartFile.transferTo(tmpFile.toPath());
            return createProfileDto(tmpFile);
        } finally {
            tmpFile.delete();
        }
    }

    private ProfileDto createProfileDto(File file) throws JAXBException {
        // I/O and StAX errors are wrapped in JAXBException so callers handle one checked type. The
        // password in the file is expected in encrypted form and is decrypted before mapping to
        // the DTO.
        JAXBContext context = JAXBContext.newInstance(Profile.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        // DTD и внешние сущности в загружаемом файле не обрабатываются
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        Profile profileXml;
        try (InputStream is = new FileInputStream(file)) {
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(is);
            profileXml = (Profile)unmarshaller.unmarshal(reader);
            reader.close();
        } catch (IOException | XMLStreamException e) {
            throw new JAXBException(e);
        }
        decryptProfilePasswords(profileXml);

        return profileMapper.profileToProfileDto(profileXml);
    }

    /**
     * Counterpart of encryptProfilePasswords(Profile), applied to a freshly parsed import.
     */
    private void decryptProfilePasswords(Profile profile) {
        if( profile != null && profile.getServices() != null ) {
            Cabinet cabinet = profile.getServices().getCabinet();
            if( cabinet != null ) {
                String cabinetPassword = JasyptEncryptor.decryptProperty(cabinet.getPassword());
                cabinet.setPassword(cabinetPassword);
            }
        }
    }

    /**
     * Used by dbProfileToDto on the value read from the cabinet row.
     */
    private void decryptProfilePasswords(ProfileDto profile) {
        if( profile != null && profile.getServices() != null ) {
            CabinetDto cabinet = profile.getServices().getCabinet();
            if( cabinet != null ) {
                String cabinetPassword = JasyptEncryptor.decryptProperty(cabinet.getPassword());
                cabinet.setPassword(cabinetPassword);
            }
        }
    }

    @Override
    public List<String> getProfileNameList() {

        List<ProfileHolder> holderList = null;
        String uid = securityService.getCurrentUID();
        String sid = getSecondaryUserId();
        holderList = profileHolderRepository.getProfileHolderList(uid, sid);

        return holderList.stream().map(h -> h.getProfile().getProfile_name()).collect(Collectors.toList());
    }

    @Override
    public List<ProfileActivityDto> getProfileNameListWithActivity(String uid, String sid) {

        // Gives an empty list for a user the database does not know, without creating that user.
        Optional<DeltaUsers> deltaUserOpt = userRepository.getDeltaUser(uid, sid);
        if (deltaUserOpt.isEmpty()) {
            return new ArrayList<>();
        }

        List<ProfileHolder> holderList = profileHolderRepository.getProfileHolderList(uid, sid);

        List<ProfileActivityDto> profileActivityDtos = new ArrayList<>();
        for (ProfileHolder ph : holderList) {
            ProfileActivityDto dto = new ProfileActivityDto();
            dto.setProfileName(ph.getProfile().getProfile_name());
            // Only a holder flag equal to 1 counts as active. A null flag counts as inactive.
            dto.setActive(ph.getIsActive() != null && ph.getIsActive().equals(1));
            profileActivityDtos.add(dto);
        }
        return profileActivityDtos;
    }

    @Override
    public Result activateProfileByUidAndName(String uid, String sid, String name) {
        try {
            List<ProfileHolder> phList = profileHolderRepository.findByProfileName(name, uid, sid);
            if( !phList.isEmpty() ) {
                profileHolderRepository.setActiveProfile(phList.get(0).getId(), uid, sid);
                log.info("Активирован профиль "+ name +" пользователя uid=" + uid + " sid=" + sid);
                return new Result(0, "Активирован профиль "+ name +" пользователя uid=" + uid + " sid=" + sid);
            } else {
                return new Result(1, "Не найден профиль "+ name +" пользователя uid=" + uid + " sid=" + sid);
            }
        } catch (Exception e) {
            return new Result(1, "Ошибка. Профиль не активирован.");
        }
    }

    @Override
    public Optional<ProfileDto> getProfileDtoByUidAndSidAndNameWithoutAuth(String uid, String sid, String name) {
        Optional<DeltaProfiles> dpOpt = getUserProfileByUidAndSidAndName(uid, sid, name);
        if (dpOpt.isPresent()) {
            log.info("Получен профиль "+dpOpt.get().getProfile_name()+" пользователя uid=" + uid + " sid=" + sid);
            return Optional.of(dbProfileToDto((dpOpt.get())));
        }

        return Optional.empty();
    }

    @Override
    public Result deleteProfile(String uid, String sid, String deletedProfileName, String chosenProfileName) {
        Optional<DeltaProfiles> deletedProfileOpt = getUserProfileByUidAndSidAndName(uid, sid, deletedProfileName);
        if( deletedProfileOpt.isPresent() ) {
            DeltaProfiles deletedProfile = deletedProfileOpt.get();

            Result result = activateProfileByUidAndName(uid, sid, chosenProfileName);
            if( result.getResultCode() == 0 ) {

                // Deletion is delegated to the processor and happens only after the chosen profile
                // has been activated.
                profileProcessor.deleteProfile(deletedProfile);

                Optional<ProfileDto> profileDtoOpt = getProfileDtoByUidAndSidAndNameWithoutAuth(uid, sid, chosenProfileName);
                if (profileDtoOpt.isPresent()) {
                    return new Result(0, "Профиль успешно удален", profileDtoOpt.get());
                }
                return new Result(1, "Не найден профиль "+ chosenProfileName +" пользователя uid=" + uid + " sid=" + sid);
            } else {
                String errMsg = "Ошибка при активации прифиля " + chosenProfileName + " пользователя " + uid + result.getMessage();
                log.error(errMsg);
                log.error("Профиль " + chosenProfileName + " пользователя uid=" + uid + " sid=" + sid + " не удален.");
                return new Result(1, errMsg);
            }
        }

        return new Result(1, "Не найден профиль "+ deletedProfileName +" пользователя uid=" + uid + " sid=" + sid);
    }

    /*
        result data = ProfileDto
    */
    @Override
    public Result createResult(String uid, String sid, String name) {
        Result checkResult = checkProfileExistenceBeforeCreate(uid, sid, name);

        if (checkResult.getResultCode() == 1) {
            return checkResult;
        }

        DeltaProfiles deltaProfile = createDeltaProfile(name, uid, sid, false);
        ProfileDto profileDto = dbProfileToDto(deltaProfile);
        saveProfile(profileDto, deltaProfile);

        String msg = "Для пользователя uid=" + uid + ",sid=" + sid + " создан профиль с именем " + name;
        log.info(msg);

        // текущему пользователю отдается AuthorizedProfileDto
        if (uid != null && sid != null && isCurrentUser(uid, sid)) {
            return new Result(0, msg, new AuthorizedProfileDto(profileDto, securityService));
        } else {
            return new Result(0, msg, profileDto);
        }
    }

    @Override
    public ProfileDto createProfileFromFile(String uid, String sid, String name, MultipartFile multipartFile) throws IOException, JAXBException {
        ProfileDto profileDto = createProfileDto(multipartFile);

        DeltaProfiles deltaProfile = createDeltaProfile(name, uid, sid, false);
        saveProfile(profileDto, deltaProfile);

        return profileDto;
    }

    /*
           result data = ProfileDto
        */
    @Override
    public Result createProfileFromFileResult(String uid, String sid, String name, MultipartFile multipartFile) throws IOException, JAXBException {

        Result checkResult = checkProfileExistenceBeforeCreate(uid, sid, name);
        if (checkResult.getResultCode() == 1) {
            return checkResult;
        }

        ProfileDto profileDto = createProfileFromFile(uid, sid, name, multipartFile);
        // The password is masked only when the imported profile has a cabinet section.
        if (profileDto.getServices().getCabinet() != null) {
            ProfileDtoHelper.maskPasswords(profileDto);
        }

        String msg = "Для пользователя uid=" + uid + ",sid=" + sid + " создан новый профиль " + name + " путем копирования данных из файла";
        log.info(msg);

        return new Result(0,
            "Для пользователя " + uid + " создан новый профиль " + name,
            profileDto);
    }

    /*
           result data = ProfileDto
        */
    @Override
    public Result copyResult(String uid, String sid, String copiedProfile, String newProfileName) {
        Result checkResult = checkProfileExistenceBeforeCreate(uid, sid, newProfileName);

        if (checkResult.getResultCode() == 1) {
            return checkResult;
        }

        Optional<ProfileDto> profileDtoOpt = getProfileDtoByUidAndSidAndNameWithoutAuth(uid, sid, copiedProfile);
        if (profileDtoOpt.isPresent()) {
            ProfileDto profileDto = profileDtoOpt.get();
            DeltaProfiles deltaProfile = createDeltaProfile(newProfileName, uid, sid, false);
            saveProfile(profileDto, deltaProfile);

            String msg = "Для пользователя uid=" + uid + ",sid=" + sid + " создан новый профиль " + newProfileName + " путем копирования данных из профиля " + copiedProfile;
            log.info(msg);

            return new Result(0, msg, ProfileDtoHelper.maskPasswords(profileDto));
        }

        return new Result(1, "Не найден профиль "+ copiedProfile +" пользователя uid=" + uid + " sid=" + sid);
    }

    /**
     * Gives code 1 when exactly one of uid and sid is null, when the lookup throws
     * NonUniqueResultException, or when a profile with that name already exists. Otherwise it
     * gives code 0. Both ids null passes the first two checks and goes on to the lookup.
     */
    private Result checkProfileExistenceBeforeCreate(String uid, String sid, String newProfileName) {
        if (uid == null && sid != null) {
            return new Result(1, "Не передан uid пользователя");
        }

        if (uid != null && sid == null) {
            return new Result(1, "Не передан sid пользователя");
        }

        List<DeltaProfiles> profiles = null;
        try {
            profiles = profileRepository.findByUidAndSidAndName(uid, sid, newProfileName);
        } catch (NonUniqueResultException ne) {
            String msg = "Новый профиль НЕ создан. У пользователя uid=" + uid + ",sid=" + sid + " найдено более одного профиля с именем " + newProfileName;
            log.warn(msg);
            return new Result(1, msg);
        }
        if (!profiles.isEmpty()) {
            String msg = "Новый профиль НЕ создан. У пользователя uid=" + uid + ",sid=" + sid + " профиль с именем " + newProfileName + " уже существует.";
            log.warn(msg);
            return new Result(1, msg);
        }

        return new Result(0);
    }

    /**
     * Deletes the topic rows the repository reports as excess, then inserts a row for each name
     * the repository returns, with state 1, meaning subscribed by default.
     */
    private void actualizeNotificationTopics(DeltaProfiles profile) {
        notificationTopicsRepository.deleteExcessNotificationTopics(profile);

        List<String> insertList = notificationTopicsRepository.insertTopicNameList(profile);
        insertList.forEach(name->{
            NotificationTopics topic = new NotificationTopics(profile, name,1);
            notificationTopicsRepository.save(topic);
        });
    }

    /**
     * Сохранение файла в хранилище файлов переданного профиля
     *
     * @param code уникальный ключ файла
     * @throws IOException
     */
    @Override
    public FileWarehouseDto pushFile(DeltaProfiles profile, String code, MultipartFile multipartFile) throws IOException {

        FileWarehouseDto result;
        try (InputStream stream = multipartFile.getInputStream()) {
            result = saveFile(profile, multipartFile.getOriginalFilename(), code, createBlob(stream));
        }

        return result;
    }

    /**
     * Сохранение файла в хранилище файлов профиля
     *
     * @param code уникальный ключ файла
     */
    @Override
    public FileWarehouseDto pushFile(DeltaProfiles profile, String fileName, String code, byte[] file) {

        return saveFile(profile, fileName, code, file);
    }

    /**
     * Сохранение файла в хранилище файлов текущего профиля текущего пользователя
     *
     * @param code    уникальный ключ файла
     * @throws IOException
     */
    @Override
    public FileWarehouseDto pushFileToCurrentUserProfile(String code, MultipartFile multipartFile) throws IOException {

        DeltaProfiles profile = loadCurrentDbProfile();
        FileWarehouseDto result;
        try (InputStream stream = multipartFile.getInputStream()) {
            result = saveFile(profile, multipartFile.getOriginalFilename(), code, createBlob(stream));
        }

        return result;
    }

    @Override
    public FileWarehouseDto pushCommonFile(String code, MultipartFile multipartFile) throws IOException {
        DeltaProfiles profile = getServiceProfile();
        FileWarehouseDto result;
        try (InputStream stream = multipartFile.getInputStream()) {
            result = saveFile(profile, multipartFile.getOriginalFilename(), code, createBlob(stream));
        }

        return result;
    }

    @Override
    public void pushFileToCurrentUserProfile(String name, String code, MultipartFile multipartFile) throws IOException {
        DeltaProfiles profile = loadCurrentDbProfile();
        try (InputStream stream = multipartFile.getInputStream()) {
            saveFile(profile, name, code, createBlob(stream));
        }
    }

    @Override
    public FileWarehouseDto pushCommonFile(String name, String code, MultipartFile multipartFile) throws IOException {
        DeltaProfiles profile = getServiceProfile();
        FileWarehouseDto result;
        try (InputStream stream = multipartFile.getInputStream()) {
            result = saveFile(profile, name, code, createBlob(stream));
        }

        return result;
    }

    /**
     * Tries the code, then code (1), code (2) and so on, always built from the original code. For
     * example, with x and x (1) taken, the result is x (2). Each try is one repository lookup.
     */
    private String findUniqueCode(DeltaProfiles profile, String code){
        Optional<FileWarehouse> fileOpt = fileWarehouseRepository.findByCode(profile, code);

        int number = 1;
        String result = code;

        while (!fileOpt.isEmpty()) {
            result = code + " (" + number + ")";
            fileOpt = fileWarehouseRepository.findByCode(profile, result);
            number++;
        }

        return result;
    }

    /**
     * Only files whose code starts with prefix are compared, so the same name may occur under
     * other codes.
     */
    private String findUniqueName(DeltaProfiles profile, String prefix, String name) {
        List<FileWarehouse> fileOpt = fileWarehouseRepository.findByPrefix(profile, prefix);

        String result = name;

        int number = 1;
        // Scans the stored files in repository order. Each time the current candidate equals a
        // stored name, the next number is tried and the scan restarts. The number goes after the whole name,
        // extension included: with "a.txt" and then "a.txt (1)" stored, the result is "a.txt (2)".
        for (int i = 0; i < fileOpt.size(); i++) {
            FileWarehouse file = fileOpt.get(i);
            if (result.equals(file.getName())) {
                result = name + " (" + number + ")";
                number++;
                i = -1;
            }
        }

        return result;
    }

    /**
     * Выгрузка файла в БД с поиском уникального имени и кода для вида 'код (1), код (2) ...'
     * @param code один и тот же код для файлов с одним и тем же именем, имена файлов дополняются номером, например, 'file (1).txt'
     * @throws IOException
     */
    @Override
    public FileWarehouseDto pushUniqueFile(String code, MultipartFile multipartFile) throws IOException {

        DeltaProfiles profile = loadCurrentDbProfile();

        // нужен уникальный код
        String uniqName = findUniqueName(profile, code, multipartFile.getOriginalFilename());
        String uniqCode = findUniqueCode(profile, code);

        try (InputStream is = multipartFile.getInputStream()) {
            return saveFile(profile, uniqName, uniqCode, createBlob(is));
        }
    }

    @Override
    public FileWarehouseDto pushUniqueFile(String code, File file) throws IOException {

        DeltaProfiles profile = loadCurrentDbProfile();

        // нужен уникальный код
        String uniqName = findUniqueName(profile, code, file.getName());
        String uniqCode = findUniqueCode(profile, code);

        try (InputStream is = new FileInputStream(file)) {
            return saveFile(profile, uniqName, uniqCode, createBlob(is));
        }
    }

    @Override
    public boolean isPublicCertFileSet() {
        try {
            File publicCertificate = getPublicCertificate();
            return publicCertificate != null && publicCertificate.exists() && publicCertificate.isFile() && publicCertificate.length() > 0;
        } catch (ProfileException e) {
        }
        return false;
    }

    @Override
    public File getPublicCertificate() throws ProfileException {
        File commonPublicSertificate = getCommonPublicSertificate();
        if( commonPublicSertificate != null && commonPublicSertificate.exists() && commonPublicSertificate.isFile() && commonPublicSertificate.length() > 0 ) {
            log.debug("Daemon mode: get .crt file path for encrypt from system settings:{}",commonPublicSertificate);
            return commonPublicSertificate;
        } else {
            throw new ProfileException("Не настроен либо ошибочно настроен публичный сертификат КриптоПро ЦБ в системных настройках.");
        }
    }

    /**
     * Never returns null: an unset property or a missing file throws. Existence is checked here,
     * and length is checked by the caller.
     */
    private File getCommonPublicSertificate() throws ProfileException {

        log.debug("start get crt file for encrypt from system settings");
        String cryptoProCbr = commonPropertiesService.getProperty("cryptopro.cbr");
        if( !StringUtils.isEmpty(cryptoProCbr) ) {
            File file = new File(cryptoProCbr);
            if( file.exists() && file.isFile() ) {
                log.debug("get .crt file for encrypt from system settings:{}",file);
                return file;
            } else {
                throw new ProfileException("Файл сертификата ЦБ для шифрования, указанный в системных настройках, не найден.");
            }
        }
        throw new ProfileException("Файл сертификата ЦБ для шифрования не настроен.");
    }

    @Override
    public boolean isAnyPrivateCertFileSet() {
        // True when the current profile has at least one certificate record, whatever files it
        // has.
        List<CryptoproPrivateCert> certList = cryptoproCertRepository.getCryptoproCertificateList(getDBProfile());
        return certList != null && !certList.isEmpty();
    }

    @Override
    public void pushFileToCurrentUserProfile(String name, String code, File file) throws IOException {
        DeltaProfiles profile = loadCurrentDbProfile();
        try (InputStream stream = new FileInputStream(file)) {
            saveFile(profile, name, code, createBlob(stream));
        }
    }

    @Override
    public FileWarehouseDto pushCommonFile(String name, String code, File file) throws IOException {
        DeltaProfiles profile = getServiceProfile();
        FileWarehouseDto result;
        try (InputStream stream = new FileInputStream(file)) {
            result = saveFile(profile, name, code, createBlob(stream));
        }

        return result;
    }

    /**
     * Получение файла из хранилища файлов текущего профиля
     */
    @Override
    public File pullFile(String code) {
        DeltaProfiles profile = loadCurrentDbProfile();
        return loadFile(profile, code);
    }

    @Override
    public File pullCommonFile(String code) {
        DeltaProfiles profile = getServiceProfile();
        return loadCommonFile(profile, code);
    }

    /**
     * Получение файла из хранилища файлов по идентификатору
     */
    @Override
    public File pullFile(Long id) {
        return loadFile(id);
    }

    /**
     * Reads the whole stream into memory, so an upload's size is bounded by the heap.
     */
    private byte[] createBlob(InputStream content) throws IOException {
        return IOUtils.toByteArray(content);
    }

    /**
     * Upserts by code within the profile. An existing row gets the new name and body, and
     * otherwise a row is created. The returned size is the body length in bytes as a string, for
     * example "2048".
     */
    private FileWarehouseDto saveFile(final DeltaProfiles profile, final String name, final String code, final byte[] blob) {
        Optional<FileWarehouse> fwOpt = fileWarehouseRepository.findByCode(profile, code);
        FileWarehouse file = null;
        if (fwOpt.isEmpty()) {
            file = new FileWarehouse(profile, name, code, blob);
        } else {
            file = fwOpt.get();
            file.setName(name);
            file.setCode(code);
            file.setBody(blob);
            file.setDeltaProfile(profile);
        }
        fileWarehouseRepository.save(file);

        return new FileWarehouseDto(file.getId(), file.getName(), file.getCode(), String.valueOf(file.getBody().length));
    }

    /**
     * A regular file sitting at the tempDir path is removed, and the directory is created if it is
     * missing. The returned file has a random name, and the caller owns it.
     */
    private File createTempFile() throws IOException {
        if (tempDir.isFile()) {
            Files.delete(tempDir);
        }
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        return File.createTempFile("delta-blob", "download", tempDir);
    }

    /**
     * Returns null when the code is unknown, the body is null or writing fails. With
     * isCreateTmpDir true (common files), the file is created through MyFileUtils from the stored
     * name. Otherwise it gets a random name in tempDir.
     */
    private File loadFile(DeltaProfiles profile, String code, boolean isCreateTmpDir) {

        Optional<FileWarehouse> fwOpt = fileWarehouseRepository.findByCode(profile, code);
        if (fwOpt.isPresent()) {
            FileWarehouse fileWarehouse = fwOpt.get();
            if (fileWarehouse.getBody() != null) {
                try  {
                    File file;
                    if( isCreateTmpDir ) {
                        file = MyFileUtils.createTempDirFile(fileWarehouse.getName());
                    } else {
                        file = createTempFile();
                    }

                    java.nio.file.Files.copy(new DataInputStream(new ByteArrayInputStream(fileWarehouse.getBody())), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return file;
                } catch (Exception e) {
                    log.error("Ошибка выгрузки данных: " + code, e);
                    return null;
                }
            }
        }

        return null;
    }

    private File loadFile(DeltaProfiles profile, String code) {
        return loadFile(profile, code, false);
    }

    private File loadCommonFile(DeltaProfiles profile, String code) {
        return loadFile(profile, code, true);
    }

    /**
     * Looks the file up by id alone, with no profile restriction, and writes it to a random temp
     * file. Null on absence, a null body or an error.
     */
    private File loadFile(Long id) {

        Optional<FileWarehouse> fwOpt = fileWarehouseRepository.findById(id);
        if (fwOpt.isPresent()) {
            FileWarehouse fileWarehouse = fwOpt.get();
            if (fileWarehouse.getBody() != null) {
                try {
                    File file = createTempFile();
                    java.nio.file.Files.copy(new DataInputStream(new ByteArrayInputStream(fileWarehouse.getBody())), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return file;
                } catch (Exception e) {
                    log.error("Ошибка выгрузки данных: " + id, e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Выгрузка временного файла из клиента. Такие файлы в коде имеют префикс TEMPORARY_PREFIX.
     *
     * @param code    уникальный ключ файла
     * @throws IOException
     */
    @Override
    public void pushTemporaryFile(String code, MultipartFile multipartFile) throws IOException {
        // MultipartFile.getName() is the form field name, not the uploaded file's name, and it
        // becomes the stored name. The code is prefixed, so code x is stored as ~tmp.x.
        pushFileToCurrentUserProfile(multipartFile.getName(), TEMPORARY_PREFIX + code, multipartFile);
    }

    /**
     * Скачивание файла из БД по коду
     */
    @Override
    public ResponseEntity<Object> downloadFile(String code) {
        DeltaProfiles profile = loadCurrentDbProfile();
        Optional<FileWarehouse> fwOpt = fileWarehouseRepository.findByCode(profile, code);
        if (fwOpt.isPresent()) {
            FileWarehouse fileWarehouse = fwOpt.get();
            if (fileWarehouse.getBody() != null) {
                try {
                    ContentDisposition contentDisposition = ContentDisposition
                            .builder("attachment")
                            .filename(fileWarehouse.getName(), StandardCharsets.UTF_8)
                            .build();
                    HttpHeaders headers = new HttpHeaders();
                    headers.add(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate");
                    headers.add(HttpHeaders.PRAGMA, "no-cache");
                    headers.add(HttpHeaders.EXPIRES, "0");
                    headers.setContentDisposition(contentDisposition);
                    InputStreamResource source = new InputStreamResource(new ByteArrayInputStream(fileWarehouse.getBody()));
                    return ResponseEntity.ok()
                            .headers(headers)
                            .contentType(MediaType.APPLICATION_OCTET_STREAM)
                            .body(source);
                } catch (Exception e) {
                    log.error("Ошибка выгрузки данных: " + code, e);
                }
            }
        }

        return ResponseEntity.notFound().build();
    }

    /**
     * Получение списка всех файлов текущего профиля и пользователя
     *
     * @param prefix
     */
    @Override
    public List<FileWarehouseDto> fileList(String prefix) {
        // Lists the current profile's files whose code starts with prefix. A null body is reported
        // with size 0.
        DeltaProfiles profile = loadCurrentDbProfile();
        return fileWarehouseRepository
                .findByPrefix(profile, prefix)
                .stream()
                .map( file-> new FileWarehouseDto(
                        file.getId(),
                        file.getName(),
                        file.getCode(),
                        String.valueOf(file.getBody() == null ? 0 : file.getBody().length)
                )).collect(Collectors.toList());
    }

    /*
        result data = CabinetDto
     */
    @Override
    public Result getCabinetParams() {
        // The cabinet is copied through ModelMapper, so changes by the caller do not reach the
        // profile DTO. Any failure, including a missing services section, gives code 1.
        try {
            ProfileDto profileDto = getProfile();
            return new Result(0, "", convertCabinetToDto(profileDto.getServices().getCabinet()));
        } catch (Exception e) {
            return new Result(1, ERROR_READING_PROFILE);
        }
    }

    @Deprecated
    @Override
    public Result getCabinetParamsOrCommon() {
        try {
            ProfileDto profileDto = getProfile();
            CabinetDto cabinetDto = convertCabinetToDto(profileDto.getServices().getCabinet());

            if( StringUtils.isEmpty(cabinetDto.getLogin()) && StringUtils.isEmpty(cabinetDto.getPassword()) ) {
                cabinetDto.setLogin(commonPropertiesService.getProperty("cabinet.login"));
                cabinetDto.setPassword(commonPropertiesService.getProperty("cabinet.password"));
            }

            if( StringUtils.isEmpty(cabinetDto.getUrl()) ) {
                cabinetDto.setUrl(commonPropertiesService.getProperty("cabinet.host"));
            }

            if( StringUtils.isEmpty(cabinetDto.getCryptcp()) ) {
                cabinetDto.setCryptcp(commonPropertiesService.getProperty("cabinet.cryptcp"));
            }
            return new Result(0, "", cabinetDto);
        } catch (Exception e) {
            return new Result(1, ERROR_READING_PROFILE);
        }
    }

    /*
        result data = CabinetDto
     */
    @Override
    public Result getCabinetParamsOrOrganizationOrCommon() {
        // Same as the named variant with no name, so only the profile, organization and system
        // sources apply.
        return getLkParamsOrOrganizationOrCommon(null);
    }

    @Override
    public Result getCabinetParamsOrOrganizationOrCommon(String lkEpvvSettingsName) {
        LkEpvvConnectionParams lkEpvvConnectionParams = null;
        if (!StringUtils.isEmpty(lkEpvvSettingsName)) {
            Optional<LkEpvvConnectionParams> optionalLkEpvvConnectionParams = lkEpvvConnectionSystemRepo.findFirstByName(lkEpvvSettingsName);
            if (optionalLkEpvvConnectionParams.isPresent()) {
                lkEpvvConnectionParams = optionalLkEpvvConnectionParams.get();
            }
        }
        return getLkParamsOrOrganizationOrCommon(lkEpvvConnectionParams);
    }

    private Result getLkParamsOrOrganizationOrCommon(LkEpvvConnectionParams lkSystemParams) {
        /**
         * если заданы на уровне пользователя - берем их, если нет - смотрим в организации
         * иначе - берем из системных настроечных
         */

        ProfileDto profileDto = null;
        CabinetDto cabinetDto = new CabinetDto();
        LkEpvvConnectionParamsDto lkEpvvConnectionParams = null;

        // A session that is not authorized starts from an empty CabinetDto. Without a profile the
        // organization is not consulted either, so only named or system values can apply.
        if (securityService.isAuthorizedSession()) {
            // профиль текущего пользователя
            try {
                profileDto = getProfile();
                cabinetDto = convertCabinetToDto(profileDto.getServices().getCabinet());
            } catch (Exception e) {
                return new Result(1, ERROR_READING_PROFILE);
            }
        }

        // A named parameter set takes precedence over the organization. The organization's
        // parameters are used only when organization profiles are enabled.
        if (lkSystemParams != null) {
            lkEpvvConnectionParams = lkEpvvConParamsToDtoConveter(lkSystemParams);
        } else if (securityService.isOrgProfileEnabled()) {
            // Смотрим в организации
            if (profileDto != null && profileDto.getOrganization() != null && profileDto.getOrganization().getLkEpvvConnectionParams() != null) {
                lkEpvvConnectionParams = profileDto.getOrganization().getLkEpvvConnectionParams();
            }
        }

        // Credentials are replaced as a pair when either part is missing. A profile with a login
        // but an empty password gets both values from the chosen parameters or, if that pair is
        // incomplete too, from system properties.
        if (StringUtils.isEmpty(cabinetDto.getLogin()) || StringUtils.isEmpty(cabinetDto.getPassword())) {
            if (lkEpvvConnectionParams == null || StringUtils.isEmpty(lkEpvvConnectionParams.getLogin()) || StringUtils.isEmpty(lkEpvvConnectionParams.getPassword())) {
                // Если настройки не заданы, то берем системные
                cabinetDto.setLogin(commonPropertiesService.getProperty("cabinet.login"));
                cabinetDto.setPassword(commonPropertiesService.getProperty("cabinet.password"));
            } else { //берем учетные данные для подключения к ЛК
                cabinetDto.setLogin(lkEpvvConnectionParams.getLogin());
                cabinetDto.setPassword(lkEpvvConnectionParams.getPassword());
            }
        }

        if (StringUtils.isEmpty(cabinetDto.getUrl())) {
            if (lkEpvvConnectionParams != null && !StringUtils.isEmpty(lkEpvvConnectionParams.getUrl())) {
                cabinetDto.setUrl(lkEpvvConnectionParams.getUrl());
            } else {
                cabinetDto.setUrl(commonPropertiesService.getProperty("cabinet.host"));
            }
        }

        // cryptcp always comes from system properties, overriding any value from the profile.
        cabinetDto.setCryptcp(commonPropertiesService.getProperty("cabinet.cryptcp"));
        // Fails only when url, cryptcp and a complete credential pair are all missing. Any one of
        // them being present lets the result through as code 0.
        if (StringUtils.isEmpty(cabinetDto.getUrl()) &&
            StringUtils.isEmpty(cabinetDto.getCryptcp()) &&
            (StringUtils.isEmpty(cabinetDto.getLogin()) || StringUtils.isEmpty(cabinetDto.getPassword()))) {
            return new Result(1, "Не заданы все параметры подключения к ЛК");
        }

        return new Result(0, "Итоговые параметры подключения к ЛК на основе системных, организации или профиля", cabinetDto);
    }


    /**
     * Creates a new ModelMapper on each call rather than using the injected one.
     */
    private LkEpvvConnectionParamsDto lkEpvvConParamsToDtoConveter(LkEpvvConnectionParams obj) {
        ModelMapper modelMapper = new ModelMapper();
        return modelMapper.map(obj, LkEpvvConnectionParamsDto.class);
    }

    @Override
    public String getCryptCP() throws CryptoCPException {
        Result paramsResult = getCabinetParamsOrOrganizationOrCommon();
        if( paramsResult.getResultCode() == 0 ) {
            CabinetDto cabinetDto = (CabinetDto) paramsResult.getData();
            String cryptcpExePath = cabinetDto.getCryptcp();
            if( !StringUtils.isEmpty(cryptcpExePath) ) {
                File cryptocpFile = new File(cryptcpExePath);
                if(cryptocpFile.exists() && cryptocpFile.isFile() ) {
                    return cryptcpExePath;
                } else {
                    throw new CryptoCPException("Задан ошибочный путь до программы CryptCP. Не найдена программа CryptCP.");
                }
            } else {
                throw new CryptoCPException("Путь до программы CryptCP не задан.");
            }
        } else {
            throw new CryptoCPException("Параметры подключения к ЛК не заданы.");
        }
    }

    @Override
    public boolean isCryptoCPSet() {
        Result paramsResult = getCabinetParamsOrOrganizationOrCommon();
        if( paramsResult.getResultCode() == 0 ) {
            CabinetDto cabinetDto = (CabinetDto) paramsResult.getData();
            String cryptcpExePath = cabinetDto.getCryptcp();
            if( !StringUtils.isEmpty(cryptcpExePath) ) {
                File cryptocpFile = new File(cryptcpExePath);
                return cryptocpFile.exists() && cryptocpFile.isFile() && cryptocpFile.length() > 0;
            }
        }
        return false;
    }

    private CabinetDto convertCabinetToDto(CabinetDto cabinet) {
        return modelMapper.map(cabinet, CabinetDto.class);
    }

    @Override
    public DeltaUsers getServiceUser() {
        List<DeltaUsers> userList = userRepository.getDeltaUsersBySid("system@delta.ixravik.ru");
        if (userList.isEmpty()) {
            DeltaUsers user = new DeltaUsers(UUID.randomUUID().toString(), "system@delta.ixravik.ru");
            DeltaProfiles profile = new DeltaProfiles(user.getUid());
            userRepository.save(user);
            profileRepository.save(profile);
            ProfileHolder profileHolder = new ProfileHolder(null, profile, user, 1);
            profileHolderRepository.save(profileHolder);
            return user;
        } else {
            return userList.get(0);
        }
    }

    @Override
    public DeltaProfiles getServiceProfile() {
        DeltaUsers user = getServiceUser();
        List<DeltaProfiles> profiles = profileRepository.findByName(user.getUid());
        if (!profiles.isEmpty()) {
            return profiles.get(0);
        } else {
            return null;
        }
    }

    @Override
    public Result pushApDocDraft(String uid, String sid, String profileName, MultipartFile file) throws IOException {
        Optional<DeltaProfiles> dpOpt = getUserProfileByUidAndSidAndName(uid, sid, profileName);
        if (dpOpt.isPresent()) {
            FileWarehouseDto fw = pushFile(dpOpt.get(), APFileCode.getDraftCode("AP_DOC"), file);
            return new Result(0, "Файл МЧД загружен в хранилище файлов профиля пользователя", fw.getId());
        } else {
            return new Result(1, "Не найден профиль "+ profileName +" пользователя uid=" + uid + " sid=" + sid);
        }
    }

    @Override
    public Result pushApSigDraft(String uid, String sid, String profileName, MultipartFile file) throws IOException {
        Optional<DeltaProfiles> dpOpt = getUserProfileByUidAndSidAndName(uid, sid, profileName);
        if (dpOpt.isPresent()) {
            FileWarehouseDto fw = pushFile(dpOpt.get(), APFileCode.getDraftCode("AP_SIG"), file);
            return new Result(0, "Файл подписи МЧД загружен в хранилище файлов профиля пользователя", fw.getId());
        } else {
            return new Result(1, "Не найден профиль "+ profileName +" пользователя uid=" + uid + " sid=" + sid);
        }
    }

    @Override
    public Result pushCryptoproCertDraft(String uid, String sid, String profileName, MultipartFile file) throws CertificateException, CertificateContentException {
        try (InputStream stream = file.getInputStream()) {
            byte[] cert = createBlob(stream);
            if (CryptoUtils.isCertNoHavePersonal(cert)) {
                throw new CertificateContentException("Выбранный сертификат является обезличенным сертификатом юридического лица и не может быть использован в ПП Дельта для подписания электронных документов. ПП Дельта работает с сертификатами физических лиц и сертификатами юридических лиц с реквизитами физического лица, являющегося его владельцем. ");
            }

            Optional<DeltaProfiles> dpOpt = getUserProfileByUidAndSidAndName(uid, sid, profileName);
            if (dpOpt.isPresent()) {
                FileWarehouseDto fw = pushFile(dpOpt.get(), file.getOriginalFilename(), CryptoproPrivateCertDto.getDraftCode(), cert);
                return new Result(0, "Загрузка черновика сертификата КриптоПро в профиль пользователя", fw.getId());
            } else {
                return new Result(1, "Не найден профиль "+ profileName +" пользователя uid=" + uid + " sid=" + sid);
            }
        } catch (IOException e) {
            throw new CertificateException("Ошибка чтения файла сертификата, задайте другой файл.");
        }
    }

    @Override
    public FileWarehouseDto pushCommonFile(String code, File file) throws IOException {
        DeltaProfiles prof = getServiceProfile();
        FileWarehouseDto result;
        try (InputStream stream = new FileInputStream(file)) {
            result = saveFile(prof, file.getName(), code, createBlob(stream));
        }

        return result;
    }

    @Override
    public void deleteCommonFile(String code) {
        // Deletes by code in the service profile, without checking first whether the file exists.
        fileWarehouseRepository.deleteByCode(getServiceProfile(), code);
    }

    @Override
    public boolean isExistsCommonFile(String code) {
        try {
            // An empty Optional makes get() throw NoSuchElementException, which is reported as
            // false.
            return !fileWarehouseRepository.findAttributesByCode(getServiceProfile(), code).get().isEmpty();
        } catch (NoSuchElementException e) {
            return false;
        }
    }

    @Override
    public String getCommonFileName(String code) {
        try {
            Optional<List> row = fileWarehouseRepository.findAttributesByCode(getServiceProfile(), code);
            if( !row.isPresent() || row.get().isEmpty() ) return null;
            Object[] attr = (Object[]) row.get().get(0);
            return (String) attr[1];
        } catch (NoSuchElementException | IndexOutOfBoundsException e) {
            log.error("Запрошен несуществующий файл по коду: " + code);
            return null;
        }
    }

    @Override
    public Result getUiElementParamsValue(String elementName, String paramName){
        DeltaProfiles dp = loadCurrentDbProfile();
        Optional<UiElement> elementOpt = uiElementRepository.findByName(dp, elementName);
        if(elementOpt.isPresent()) {
            if(paramName == null) {
                List<UiElementParam> params = elementOpt.get().getUiElementParams();
                return new Result(0,  "Параметры UI-элемента и их значения", params);
            } else {
                List<UiElementParam> params = elementOpt.get().getUiElementParams().stream().filter(ep->ep.getName().equals(paramName)).collect(Collectors.toList());
                return new Result(0,  "Параметр UI-элемента и его значение", params);
            }
        } else {
            return new Result(1, "Не найден UI-элемент с именем " + elementName);
        }
    }

    @Override
    public Result saveUiElementParamsValue(String elementName, String paramName, String value){
        DeltaProfiles dp = loadCurrentDbProfile();
        return saveUiElementParamsValue(dp, elementName, paramName, value);
    }

    /**
     * synchronized on this bean, so concurrent saves within one JVM cannot both create the same
     * element or parameter. The method upserts, then reads the parameter back. The result data may
     * be null if that read finds nothing.
     */
    private synchronized Result saveUiElementParamsValue(DeltaProfiles dp, String elementName, String paramName, String value){

        Optional<UiElement> elementOpt = uiElementRepository.findByName(dp, elementName);
        if(elementOpt.isPresent()){
            UiElement uiElement = elementOpt.get();
            Optional<UiElementParam> elementParamOpt = uiElementParamRepository.findByUiElementAndName(dp, uiElement, paramName);
            if(elementParamOpt.isPresent()){
                UiElementParam param = elementParamOpt.get();
                param.setValue(value);
                uiElementParamRepository.save(param);
            } else {
                UiElementParam paramNew = new UiElementParam(paramName, value, uiElement);
                uiElementParamRepository.save(paramNew);
            }
        } else {
            UiElement uiElementNew = new UiElement(elementName);
            uiElementNew.setDeltaProfile(dp);
            uiElementRepository.save(uiElementNew);
            UiElementParam paramNew = new UiElementParam(paramName, value, uiElementNew);
            uiElementParamRepository.save(paramNew);
        }

        Optional<UiElement> resElement = uiElementRepository.findByName(dp, elementName);
        UiElementParam resultParam = null;
        if(resElement.isPresent()){
            Optional<UiElementParam> elementParamOpt2 = uiElementParamRepository.findByUiElementAndName(dp, resElement.get(), paramName);
            if(elementParamOpt2.isPresent()){
                resultParam = elementParamOpt2.get();
            }
        }

        return new Result(0, "Настройки UI-элемента успешно сохранены", resultParam);
    }

    @Override
    public Result deleteUiElementParams(String elementName, String paramName){
        DeltaProfiles dp = loadCurrentDbProfile();
        Optional<UiElement> elementOpt = uiElementRepository.findByName(dp, elementName);
        if(elementOpt.isPresent()){
            if(paramName == null){
                uiElementRepository.delete(elementOpt.get());
                return new Result(0, "Элемент успешно удален");
            }

            UiElement uiElement = elementOpt.get();
            Optional<UiElementParam> elementParamOpt = uiElementParamRepository.findByUiElementAndName(dp, uiElement, paramName);
            if(elementParamOpt.isPresent()){
                uiElementParamRepository.delete(elementParamOpt.get());
                return new Result(0, "Параметр элемента успешно удален");
            } else {
                return new Result(0, "Параметр элемента не найден");
            }
        } else {
            return new Result(0, "Элемент не найден");
        }
    }
}
