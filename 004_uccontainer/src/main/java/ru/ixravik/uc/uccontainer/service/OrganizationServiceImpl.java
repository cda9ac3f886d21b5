/*
 * Manages organization profiles that are stored as dated versions sharing one guid. It reads them
 * and converts them to XML or API DTOs, and it saves edits as new versions. It also archives,
 * restores and deletes profiles, imports and exports them as XML, and rebuilds the change history
 * of a single requisite. The write operations saveOrganization, archiveOrganization,
 * restoreFromArchiveOrganization and deleteOrganization first require the admin or root role from
 * DeltaSecurityService, then run inside synchronized(this), so on this bean a uniqueness check and
 * the writes that follow it are not interleaved with another such call. Key requisites must stay
 * unique through uniqueByInnOgrnOkpo. Every Organization to DTO conversion goes through the shared
 * ModelMapper with a converter built for that call.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.modelmapper.Converter;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.NotUniqOrganizationException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParams;
import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParamsApiDto;
import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParamsDto;
import ru.ixravik.uc.uccontainer.model.db.organization.Organization;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.organization.OrgRequisiteHistory;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaShellRole;
import ru.ixravik.uc.uccontainer.model.xml.organization.OrgProfileWithHistoryXml;
import ru.ixravik.uc.uccontainer.model.xml.organization.OrganizationApiDto;
import ru.ixravik.uc.uccontainer.model.xml.organization.OrganizationXmlDto;
import ru.ixravik.uc.uccontainer.repo.orgranization.OrganizationRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.ProfileDBRepository;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@Service
public class OrganizationServiceImpl implements OrganizationService
{
    private static final Logger log = LoggerFactory.getLogger(OrganizationServiceImpl.class);

    /**
     * Asked only by the write operations whether the current user holds DELTA_SHELL_ADMIN or
     * DELTA_SHELL_ROOT; holding either one is enough.
     */
    private final DeltaSecurityService deltaSecurityService;

    /**
     * Source of every Organization read and write: versions by guid, by date, by key requisites,
     * and per-requisite history rows.
     */
    private final OrganizationRepository organizationRepository;
    /**
     * Shared mapper that each converter method below registers its own lambda on just before
     * mapping.
     */
    private final ModelMapper modelMapper;
    /**
     * User profiles that point to an organization through orgGuid; archive and delete clear that
     * link through updateOrganizationInUserProfile.
     */
    private final ProfileDBRepository profileRepository;

    /**
     * Constructor injection by Spring; all four dependencies are final and set once here.
     */
    public OrganizationServiceImpl(ModelMapper modelMapper, OrganizationRepository organizationRepository,
                                   DeltaSecurityService deltaSecurityService, ProfileDBRepository profileRepository)
    {
        this.modelMapper = modelMapper;
        this.organizationRepository = organizationRepository;
        this.deltaSecurityService = deltaSecurityService;
        this.profileRepository = profileRepository;
    }

    /**
     * Returns the repository Optional as is, with no DTO conversion and no check of the archived
     * flag.
     */
    @Override
    public Optional<Organization> getById(Long id)
    {
        return organizationRepository.findById(id);
    }

    /**
     * The result code is always 0, even when no active profile exists; in that case the data is an
     * empty list.
     */
    @Override
    public Result getAllActiveOrganizations()
    {
        return new Result(0, "Список всех организаций",
                orgListToOrgDtoListConverter(organizationRepository.findAllActive()));
    }

    /**
     * Same list as getAllActiveOrganizations, but built with orgToOrgApiDtoConverter, so
     * connection parameters come without login and password.
     */
    @Override
    public Result getAllActiveOrganizationsApiDto()
    {
        return new Result(0, "Список всех организаций",
                orgListToOrgDtoListConverterApi(organizationRepository.findAllActive()));
    }

    /**
     * Archived counterpart of getAllActiveOrganizations; the code is still 0 for an empty list.
     */
    @Override
    public Result getAllArchivedOrganizations()
    {
        return new Result(0, "Список всех организаций",
                orgListToOrgDtoListConverter(organizationRepository.findAllArchived()));
    }

    /**
     * Archived list in the API DTO form.
     */
    @Override
    public Result getAllArchivedOrganizationsApiDto()
    {
        return new Result(0, "Список всех организаций",
                orgListToOrgDtoListConverterApi(organizationRepository.findAllArchived()));
    }

    /**
     * When no actual version exists, orElse(null) reaches the converter, which returns null, so
     * the caller gets code 0 with null data and not an error code.
     */
    @Override
    public Result getOrganizationActualNowByGuid(String guid)
    {
        return new Result(0, "Список всех организаций",
                orgToOrgDtoConverter(organizationRepository.findActualByGuid(guid).orElse(null)));
    }

    /**
     * API form of the lookup above; a missing guid likewise gives code 0 with null data.
     */
    @Override
    public Result getOrganizationActualNowByGuidApiDto(String guid)
    {
        return new Result(0, "Список всех организаций",
                orgToOrgApiDtoConverter(organizationRepository.findActualByGuid(guid).orElse(null)));
    }

    /**
     * Every stored version for the guid, converted one by one in the order the repository returns
     * them.
     */
    @Override
    public Result getOrganizationWithHistory(String guid)
    {
        return new Result(0, "Профиль организации с историей изменения",
                orgListToOrgDtoListConverter(organizationRepository.findByGuid(guid)));
    }

    /**
     * The dateTime is passed straight to the repository, which picks the version for that moment;
     * if none matches, the data is null with code 0.
     */
    @Override
    public Result getOrganizationActualOnDateByGuid(String guid, LocalDateTime dateTime)
    {
        return new Result(0, "Реквизиты организации, действительные на указанную дату",
                orgToOrgDtoConverter(organizationRepository.findActualOnDateByGuid(guid, dateTime).orElse(null)));
    }

    @Override
    public Result getOrganizationActualOnDateByGuidApiDto(String guid, LocalDateTime dateTime)
    {
        return new Result(0, "Реквизиты организации, действительные на указанную дату",
                orgToOrgApiDtoConverter(organizationRepository.findActualOnDateByGuid(guid, dateTime).orElse(null)));
    }

    /**
     * Looks up by registration number and branch number; the message is empty, and a miss gives
     * code 0 with null data.
     */
    @Override
    public Result getOrganizationActualNowByRegNumAndFilial(String regNum, String filial)
    {
        return new Result(0, "",
                orgToOrgDtoConverter(
                        organizationRepository.findActualNowByRegNumAndFilial(regNum, filial).orElse(null)));
    }

    /**
     * API DTO form of the regNum and filial lookup.
     */
    @Override
    public Result getOrganizationActualNowByRegNumAndFilialApiDto(String regNum, String filial)
    {
        return new Result(0, "",
                orgToOrgApiDtoConverter(organizationRepository.findActualNowByRegNumAndFilial(regNum, filial)
                                                              .orElse(null)));
    }

    /**
     * Dated variant of the regNum and filial lookup; a miss gives null data.
     */
    @Override
    public Result getOrganizationActualOnDateByRegNumAndFilial(String regNum, String filial, LocalDateTime dateTime)
    {
        return new Result(0, "", orgToOrgDtoConverter(
                organizationRepository.findActualOnDateByRegNumAndFilial(regNum, filial, dateTime).orElse(null)));
    }

    /**
     * API DTO form of the dated regNum and filial lookup.
     */
    @Override
    public Result getOrganizationActualOnDateByRegNumAndFilialApiDto(String regNum, String filial,
                                                                     LocalDateTime dateTime)
    {
        return new Result(0, "", orgToOrgApiDtoConverter(
                organizationRepository.findActualOnDateByRegNumAndFilial(regNum, filial, dateTime).orElse(null)));
    }

    /**
     * Builds the change history of one requisite. A case-insensitive name picks the repository
     * query. Every row is [LocalDateTime, value]. Consecutive rows with equal values collapse, so
     * only the points where the value changed remain. A null or empty requisite gives code 1. An
     * unknown name leaves the list empty and gives code 0 with an empty history.
     */
    @Override
    public Result getOrganizationRequisiteHistory(String guid, String requisite)
    {
        if (requisite != null && !requisite.isEmpty()) {
            // Collects the output entries; dateRegister fills it through filteredOrgDateRegister,
            // and every other requisite fills it in the loop below.
            List<OrgRequisiteHistory> requisiteHistories = new ArrayList<>();

            // Starts empty, so an unrecognised requisite name falls through to the isEmpty check
            // and produces an empty history.
            List<Object[]> list = new ArrayList<>();

            // equalsIgnoreCase lets "NAME", "Name" and "name" all select the same query.
            if (requisite.equalsIgnoreCase("name")) {
                list = organizationRepository.getOrgNameHistory(guid);
            } else if (requisite.equalsIgnoreCase("addressFact")) {
                list = organizationRepository.getOrgAddressFactHistory(guid);
            } else if (requisite.equalsIgnoreCase("addressLegal")) {
                list = organizationRepository.getOrgAddressLegalHistory(guid);
            } else if (requisite.equalsIgnoreCase("bik")) {
                list = organizationRepository.getOrgBikHistory(guid);
            } else if (requisite.equalsIgnoreCase("okato")) {
                list = organizationRepository.getOrgOkatoHistory(guid);
            } else if (requisite.equalsIgnoreCase("codeTu")) {
                list = organizationRepository.getOrgCodeTuHistory(guid);
            } else if (requisite.equalsIgnoreCase("regNumPayment")) {
                list = organizationRepository.getOrgRegNumPaymentHistory(guid);
            } else if (requisite.equalsIgnoreCase("fioBoss")) {
                list = organizationRepository.getOrgFioBossHistory(guid);
            } else if (requisite.equalsIgnoreCase("jobBoss")) {
                list = organizationRepository.getOrgJobBossHistory(guid);
            } else if (requisite.equalsIgnoreCase("fioAccountant")) {
                list = organizationRepository.getOrgFioAccountantHistory(guid);
            } else if (requisite.equalsIgnoreCase("jobAccountant")) {
                list = organizationRepository.getOrgJobAccountantHistory(guid);
            } else if (requisite.equalsIgnoreCase("fioBossControl")) {
                list = organizationRepository.getOrgFioBossControlHistory(guid);
            } else if (requisite.equalsIgnoreCase("jobBossControl")) {
                list = organizationRepository.getOrgJobBossControlHistory(guid);
            } else if (requisite.equalsIgnoreCase("okved")) {
                list = organizationRepository.getOrgOkvedHistory(guid);
            } else if (requisite.equalsIgnoreCase("oktmo")) {
                list = organizationRepository.getOrgOktmoHistory(guid);
            } else if (requisite.equalsIgnoreCase("kpp")) {
                list = organizationRepository.getOrgKppHistory(guid);
            } else if (requisite.equalsIgnoreCase("dateRegister")) {
                // Register dates come back as LocalDate in column 1 and not as String, so they get
                // their own formatting and comparison routine and return early.
                List<Object[]> listDateReg = organizationRepository.getOrgDateRegisterHistory(guid);
                filteredOrgDateRegister(listDateReg, requisiteHistories);

                // Early return for dateRegister, with the same message form as the generic path.
                return new Result(0, "История изменения реквизита " + requisite, requisiteHistories);
            } else if (requisite.equalsIgnoreCase("account")) {
                list = organizationRepository.getOrgAccountHistory(guid);
            } else if (requisite.equalsIgnoreCase("bankBik")) {
                list = organizationRepository.getOrgBankBikHistory(guid);
            } else if (requisite.equalsIgnoreCase("bankName")) {
                list = organizationRepository.getOrgBankNameHistory(guid);
            } else if (requisite.equalsIgnoreCase("correspondentAccount")) {
                list = organizationRepository.getCorrespondentAccountHistory(guid);
            } else if (requisite.equalsIgnoreCase("phone")) {
                list = organizationRepository.getPhoneHistory(guid);
            } else if (requisite.equalsIgnoreCase("email")) {
                list = organizationRepository.getEmailHistory(guid);
            } else if (requisite.equalsIgnoreCase("codeIssuer")) {
                list = organizationRepository.getCodeIssuerHistory(guid);
            } else if (requisite.equalsIgnoreCase("lkEpvvConnectionParams")) {
                // No final else: any name not listed here keeps the empty list.
                list = organizationRepository.getOrgLkEpvvConnectionParamsHistory(guid);
            }

            // The first row is always recorded as the baseline value, even when that value is
            // null.
            if (!list.isEmpty()) {
                Object[] objFirst = list.get(0);
                // The casts expect column 0 to be LocalDateTime and column 1 to be String; any
                // other type in these rows throws ClassCastException here.
                OrgRequisiteHistory prevObj = new OrgRequisiteHistory((LocalDateTime) objFirst[0],
                                                                      (String) objFirst[1]);
                requisiteHistories.add(prevObj);

                // With a single row, the history is just the baseline entry.
                if (list.size() > 1) {
                    for (int i = 1; i < list.size(); i++) {
                        // prevObj moves only when an entry is added, so each row is compared with
                        // the last recorded value.
                        String objPrevReqValue = prevObj.getValue();
                        Object[] objCurrent = list.get(i);
                        LocalDateTime objCurrentDateTime = (LocalDateTime) objCurrent[0];
                        String objCurrentReqValue = (String) objCurrent[1];

                        // True exactly when the two values differ, with null counted as a value of
                        // its own. Two nulls add nothing, and null next to a string adds an entry.
                        // Example: rows A, A, null, null, B give entries A, null, B, dated at the
                        // first A, the first null and B.
                        if ((objCurrentReqValue != null && !objCurrentReqValue.equals(objPrevReqValue))
                                || (objPrevReqValue != null && !objPrevReqValue.equals(objCurrentReqValue))) {
                            OrgRequisiteHistory currentOrg = new OrgRequisiteHistory(objCurrentDateTime,
                                                                                     objCurrentReqValue);
                            requisiteHistories.add(currentOrg);
                            // The new entry becomes the reference for the rows that follow.
                            prevObj = currentOrg;
                        }
                    }
                }
            }
            // Code 0 is returned for every named requisite, even when the history list is empty.
            return new Result(0, "История изменения реквизита " + requisite, requisiteHistories);
        } else {
            // Code 1 only when no requisite name was given at all.
            return new Result(1, "Не задано имя реквизита");
        }
    }

    /**
     * Same collapsing rule as the generic history, but column 1 is a LocalDate, formatted as
     * dd.MM.yyyy before comparison. Example: 2020-03-05 becomes "05.03.2020", so two rows holding
     * that date produce one entry. Entries are appended to the list passed in by the caller.
     */
    private void filteredOrgDateRegister(List<Object[]> list, List<OrgRequisiteHistory> requisiteHistories)
    {
        if (!list.isEmpty()) {
            Object[] objFirst = list.get(0);
            LocalDate objFirstLocalDate = (LocalDate) objFirst[1];
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
            // A null first date is recorded as a null value, which still counts as the baseline.
            OrgRequisiteHistory prevObj = new OrgRequisiteHistory((LocalDateTime) objFirst[0],
                                                                  (objFirstLocalDate != null
                                                                          ? objFirstLocalDate.format(dateTimeFormatter)
                                                                          : null));
            requisiteHistories.add(prevObj);

            if (list.size() > 1) {
                for (int i = 1; i < list.size(); i++) {
                    String objPrevReqValue = prevObj.getValue();
                    Object[] objCurrent = list.get(i);
                    LocalDateTime objCurrentDateTime = (LocalDateTime) objCurrent[0];
                    LocalDate objCurrentReqValueLocalDate = (LocalDate) objCurrent[1];

                    // A non-null date is added only when its formatted text differs from the last
                    // recorded value.
                    if (objCurrentReqValueLocalDate != null) {
                        String objCurrentReqValue = objCurrentReqValueLocalDate.format(dateTimeFormatter);
                        if (!objCurrentReqValue.equals(objPrevReqValue)) {
                            OrgRequisiteHistory currentOrg = new OrgRequisiteHistory(objCurrentDateTime,
                                                                                     objCurrentReqValue);
                            requisiteHistories.add(currentOrg);
                            prevObj = currentOrg;
                        }
                    } else if (objPrevReqValue != null) {
                        OrgRequisiteHistory currentOrg = new OrgRequisiteHistory(
                                objCurrentDateTime, null);
                        requisiteHistories.add(currentOrg);
                        prevObj = currentOrg;
                    }
                }
            }
        }
    }

    /**
     * Saves an Organization as a new version. If an actual version with the same guid exists, the
     * incoming object is inserted as a fresh row from now, and the old row is closed at the same
     * instant. Otherwise a new profile with a random guid is created. Failures are returned as
     * code 1 results and not thrown.
     */
    @Override
    @Transactional
    public Result saveOrganization(Organization organization)
    {
        // The save is refused unless the user holds at least one of the two administrative roles.
        if (!deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_ADMIN.toString())
                && !deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_ROOT.toString())) {
            return new Result(1,
                              "Профиль организации не может быть сохранен, т.к. " +
                                      "текущий пользователь не имеет прав администратора.");
        } else {
            // Serialises saves on this bean, so two requests cannot both pass the uniqueness check
            // before either one inserts.
            synchronized (this) {
                try {
                    // A kgrko profile also needs regNum and filial; only null is checked here, so
                    // empty strings pass.
                    if (requiredFieldsAreNotNull(organization)) {
                        // Runs even for a null guid; its result is used only when the guid is
                        // non-null.
                        Optional<Organization> foundOrgOpt = organizationRepository.findActualByGuid(
                                organization.getGuid());
                        Organization savedOrg;

                        // Edit branch: a guid was given and an actual version exists for it.
                        if (organization.getGuid() != null && !foundOrgOpt.isEmpty()) {
                            Organization foundOrg = foundOrgOpt.get();
                            // Once a profile is marked used, changing INN, OGRN, OKPO, or for
                            // kgrko also regNum and filial, is refused before any write.
                            if (foundOrg.getUsed() == 1 && specificFieldsEdited(organization, foundOrg)) {
                                return new Result(1,
                                                  "Данный профиль организации используется в расширениях или в " +
                                                          "пользовательских настройках, поэтому следующие реквизиты не " +
                                                          "доступны для редактирования: ИНН; ОГРН; Регистрационный " +
                                                          "номер/Номер лицензии; Номер филиала; ОКПО.");
                            } else {
                                // The profile's own guid is excluded, so its current version does
                                // not conflict with itself.
                                uniqueByInnOgrnOkpo(organization, foundOrg.getGuid());
                            }
                            // One timestamp serves as both the new dateFrom and the old dateTo, so
                            // the versions meet with no gap and no overlap.
                            LocalDateTime dateTimeNow = LocalDateTime.now();
                            organization.setId(null); // id должен быть null. null значит новое значение

                            organization.setDateFrom(dateTimeNow);
                            // The new row is open-ended and becomes the current version.
                            organization.setDateTo(null);

                            // The new version is inserted before the old one is closed; both
                            // writes happen in this method call.
                            savedOrg = organizationRepository.save(organization);

                            foundOrg.setDateTo(dateTimeNow); // найденная выше версия профиля действует до этой даты
                            // Closes the previous version at the same instant the new one starts.
                            organizationRepository.save(foundOrg);
                        } else { // новый профиль организации

                            // New profile: no guid is excluded, so any actual profile with
                            // matching key requisites counts as a conflict.
                            uniqueByInnOgrnOkpo(organization, null);

                            organization.setId(null);
                            // New profiles start unused, whatever the incoming flag says.
                            organization.setUsed(0);
                            // A random guid is assigned here. A non-null guid that matched no
                            // actual version ends up here too and is replaced.
                            organization.setGuid(UUID.randomUUID().toString());
                            organization.setDateFrom(LocalDateTime.now());
                            savedOrg = organizationRepository.save(organization);
                        }


                        // On success the saved entity is the data; saveOrganizationDto converts it
                        // back to a DTO.
                        return new Result(0, "Профиль организации успешно сохранен.", savedOrg);
                    } else {
                        return new Result(1, "Не заполнены обязательные поля");
                    }
                } catch (NotUniqOrganizationException e) {
                    // Uniqueness violations return their own message unchanged, without logging.
                    return new Result(1, e.getMessage());
                } catch (Exception e) {
                    // Any other failure is logged with its stack trace, and its message is
                    // appended to the user-facing text.
                    log.error("Ошибка при сохранении профиля организации {}", e.getMessage(), e);
                    return new Result(1, "Ошибка при сохранении профиля организации " +
                            e.getMessage());
                }
            }
        }
    }

    /**
     * DTO entry point: converts the DTO to an entity, saves it through saveOrganization, and
     * converts the saved entity back. The result code and message are passed through unchanged.
     */
    @Override
    @Transactional
    public Result saveOrganizationDto(OrganizationXmlDto orgDtoIncome)
    {
        Organization org = orgDtoToOrgConverter(orgDtoIncome);
        Result res = saveOrganization(org);

        OrganizationXmlDto dtoSaved = null;
        // Failure results carry no data, so the returned DTO stays null in that case.
        if (res.getData() != null) {
            dtoSaved = orgToOrgDtoConverter((Organization) res.getData());
        }
        return new Result(res.getResultCode(), res.getMessage(), dtoSaved);
    }

    // Проверка уникальности профиля среди актуальных версий (кроме профиля с exceptOneOrgGuid):
    // для КГРКО - по регистрационному номеру и номеру филиала, для всех - по ИНН, ОГРН и ОКПО.
    // При нарушении выбрасывается NotUniqOrganizationException.
    private void uniqueByInnOgrnOkpo(Organization org, String exceptOneOrgGuid) throws NotUniqOrganizationException
    {
        // Registration and branch rules apply only when kgrko equals 1; a null kgrko skips this
        // block.
        if (org.getKgrko() != null && org.getKgrko() == 1) {
            // StringUtils.hasText rejects null, empty and whitespace-only registration numbers.
            if (!StringUtils.hasText(org.getRegNum())) {
                throw new NotUniqOrganizationException("Профиль не может быть сохранен. Не заполнен рег.номер.");
            }

            List<Organization> orgs;
            // Picks the repository variants named _notArchive when this profile is not archived,
            // so which other profiles can clash depends on the profile's own archived flag.
            if (org.getArchived() == 0) {
                if (exceptOneOrgGuid != null) {
                    orgs = organizationRepository
                            .findActualNowByRegNum_exceptOneByGuid_notArchive(org.getRegNum(), exceptOneOrgGuid);
                } else {
                    orgs = organizationRepository.findActualNowByRegNum_notArchive(org.getRegNum());
                }
            } else {
                if (exceptOneOrgGuid != null) {
                    orgs = organizationRepository.findActualNowByRegNum_exceptOneByGuid(org.getRegNum(), exceptOneOrgGuid);
                } else {
                    orgs = organizationRepository.findActualNowByRegNum(org.getRegNum());
                }
            }
            // With a branch number, a conflict is any other profile with the same regNum whose
            // trimmed filial equals this one, ignoring case.
            if (StringUtils.hasText(org.getFilial())) {
                for (Organization organization : orgs) {
                    if (StringUtils.hasText(organization.getFilial())) {
                        if (organization.getFilial().trim().equalsIgnoreCase(org.getFilial())) {
                            throw new NotUniqOrganizationException(
                                    "Профиль не может быть сохранен. При создании филиала кредитной организации " +
                                            "требуется указывать одинаковое значение поля «Регистрационный номер» и " +
                                            "указывать уникальный «номер филиала».");
                        }
                    }
                }
            } else {
                // Without a branch number, any other profile with the same regNum and no filial is
                // a conflict, which allows at most one head-office profile per regNum.
                for (Organization organization : orgs) {
                    if (!StringUtils.hasText(organization.getFilial())) { //если пересек хотя бы у одного
                        throw new NotUniqOrganizationException(
                                "Профиль не может быть сохранен. При создании филиала кредитной организации " +
                                        "требуется указывать одинаковое значение поля «Регистрационный номер» и " +
                                        "указывать уникальный «номер филиала».");
                    }
                }
            }
        }

        // Second stage, applied to every profile: look for actual profiles sharing INN, OGRN and
        // OKPO, with the same archive-dependent query choice as above.
        List<Organization> foundOrgs;
        if (org.getArchived() == 0) {
            if (exceptOneOrgGuid != null) {
                foundOrgs =
                        organizationRepository.findActualByInnAndOgrnAndOkpo_exceptOneByGuid_notArchive(org.getInn(),
                                org.getOgrn(),
                                org.getOkpo(), exceptOneOrgGuid);
            } else {
                foundOrgs =
                        organizationRepository.findActualByInnAndOgrnAndOkpo_notArchive(org.getInn(), org.getOgrn(),
                                org.getOkpo());
            }
        } else {
            if (exceptOneOrgGuid != null) {
                foundOrgs =
                        organizationRepository.findActualByInnAndOgrnAndOkpo_exceptOneByGuid(org.getInn(), org.getOgrn(),
                                org.getOkpo(), exceptOneOrgGuid);
            } else {
                foundOrgs =
                        organizationRepository.findActualByInnAndOgrnAndOkpo(org.getInn(), org.getOgrn(),
                                org.getOkpo());
            }
        }
        // Only the first match decides the outcome; any further matches are not inspected.
        if (!foundOrgs.isEmpty()) {
            Organization firstOrg = foundOrgs.get(0);

            // For a non-kgrko profile, any match on the three key requisites is rejected.
            if (org.getKgrko() == null || org.getKgrko() != 1) { //значит обычная и не важно кто найден - нарушение
                throw new NotUniqOrganizationException(
                        "Профиль не может быть сохранен. Найдена организация " + firstOrg.getName()
                                + " с аналогичными реквизитами ИНН, ОГРН и ОКПО.");
            } else { //тогда проверяется на уникальность РегНомер и НомерФилиала
                // A kgrko profile that shares INN, OGRN and OKPO with another must have both
                // regNum and filial non-empty.
                if (org.getRegNum() == null || org.getRegNum().isEmpty() || org.getFilial() == null ||
                        org.getFilial().isEmpty()) {
                    throw new NotUniqOrganizationException(
                            "Профиль не может быть сохранен. При создании кредитной организации или ее филиала " +
                                    "требуется заполнять поле «Регистрационный номер» и указывать уникальный " +
                                    "«Номер филиала»");
                } else if (firstOrg.getKgrko() == null || firstOrg.getKgrko() != 1) {
                    throw new NotUniqOrganizationException(
                            "Профиль не может быть сохранен. В настройках присутствует профиль организации " +
                                    "с аналогичными реквизитами ИНН, ОГРН и ОКПО, но незаполненным разделом " +
                                    "реквизиты КГРКО. ");
                } else if (firstOrg.getRegNum() == null) {
                    throw new NotUniqOrganizationException(
                            "Профиль не может быть сохранен. В настройках присутствует профиль организации " +
                                    "с аналогичными реквизитами ИНН, ОГРН и ОКПО, включенным, но незаполненным " +
                                    "разделом реквизиты КГРКО. ");
                } else if (firstOrg.getRegNum().equalsIgnoreCase(org.getRegNum()) &&
                           firstOrg.getFilial() != null && firstOrg.getFilial().equalsIgnoreCase(org.getFilial())) {
                    throw new NotUniqOrganizationException(
                            "Профиль не может быть сохранен. Найдена организация " + firstOrg.getName() +
                                    " с аналогичными реквизитами ИНН, ОГРН, ОКПО, а так же регистрационным номером и номером филиала. " +
                                    "При создании филиалов номер филиала должен быть уникальный.");
                } else if (!firstOrg.getRegNum().equalsIgnoreCase(org.getRegNum())) {
                    throw new NotUniqOrganizationException(
                            "Профиль не может быть сохранен. " +
                                    "При создании филиала кредитной организации требуется указывать " +
                                    "одинаковое значение поля «Регистрационный номер» и указывать уникальный " +
                                    "«Номер филиала»");
                }
            }
        }
    }

    /**
     * Checks only for null, never for empty text. A kgrko of null or 0 needs name, INN, OKATO and
     * OKPO; any other value, not only 1, also needs regNum and filial.
     */
    private boolean requiredFieldsAreNotNull(Organization org)
    {
        if (org.getKgrko() == null || org.getKgrko() == 0) {
            return org.getName() != null && org.getInn() != null && org.getOkato() != null && org.getOkpo() != null;
        } else {
            return org.getName() != null && org.getInn() != null && org.getOkato() != null && org.getOkpo() != null
                    && org.getRegNum() != null && org.getFilial() != null;
        }
    }


    /**
     * Reports whether any locked key requisite differs from the stored version, ignoring case.
     * OGRN may be null on either side: null against null counts as unchanged, and null against a
     * value counts as edited. INN and OKPO are dereferenced directly because
     * requiredFieldsAreNotNull has already run; for kgrko equal to 1 it has also checked regNum
     * and filial.
     */
    private boolean specificFieldsEdited(Organization org, Organization foundOrg)
    {
        if (org.getKgrko() == 1) {
            return !org.getInn().equalsIgnoreCase(foundOrg.getInn())
                    || !(org.getOgrn() == null ? foundOrg.getOgrn() == null : org.getOgrn().equalsIgnoreCase(foundOrg.getOgrn()))
                    || !org.getOkpo().equalsIgnoreCase(foundOrg.getOkpo())
                    || !org.getRegNum().equalsIgnoreCase(foundOrg.getRegNum())
                    || !org.getFilial().equalsIgnoreCase(foundOrg.getFilial());
        } else {
            return !org.getInn().equalsIgnoreCase(foundOrg.getInn())
                    || !(org.getOgrn() == null ? foundOrg.getOgrn() == null : org.getOgrn().equalsIgnoreCase(foundOrg.getOgrn()))
                    || !org.getOkpo().equalsIgnoreCase(foundOrg.getOkpo());
        }
    }

    /**
     * Tells the caller what archiving would affect. The checks run in order: user profiles that
     * select the guid, then the used flag, then connection parameters. Code 0 means nothing uses
     * the profile. Code 1 carries either a blocking notice or a confirmation question.
     */
    @Override
    public Result getUsage(String guid)
    {
        Optional<Organization> orgOpt = organizationRepository.findActualByGuid(guid);

        if (orgOpt.isPresent()) {
            Organization org = orgOpt.get();
            // User profiles are looked up by the guid itself, not by a version id, so the link
            // covers all versions.
            List<DeltaProfiles> userProfiles = profileRepository.findByOrgGuid(guid);

            List<String> userProfilesNames = new ArrayList<>();
            // Guards against a null list; the names collected here drive the first decision.
            if (userProfiles != null) {
                for (DeltaProfiles userProfile : userProfiles) {
                    userProfilesNames.add(userProfile.getProfile_name());
                }
            }

            if (userProfilesNames.isEmpty()) {
                // Checked only when no user profile selects the organization; the user-profile
                // message takes precedence.
                if (org.getUsed() == 1) {
                    return new Result(1,
                                      "Профиль организации используется в расширениях Дельты.");
                } else if (org.getLkEpvvConnectionParams() != null) {
                    return new Result(1,
                                      "Для профиля организации " + org.getName() + " заданы настройки " +
                                              "подключения к ЛК (личные в профиле пользователя или системные). " +
                                              "Данные настройки будут отключены. Выполнить отключение?");
                } else {
                    return new Result(0, "Данный профиль организации нигде не используется.");
                }
            } else {
                // The names are embedded through List.toString, so two profiles appear as "[a,
                // b]".
                String msg = "Профиль организации "
                        + org.getName()
                        + " выбран в профилях пользователей " + userProfilesNames
                        + ". При отключении профили пользователей не будут привязаны ни к одному профилю организации. " +
                        "Выполнить отключение?";
                log.info(msg);
                return new Result(1, msg);
            }
        } else {
            // An unknown guid also gives code 1, with the guid in the text.
            return new Result(1, "Профиль организации с guid=" + guid + " не найден");
        }
    }

    /**
     * Archives every version of a profile. This requires an administrative role and an explicit
     * true confirmation, and it detaches the profile from all user profiles.
     */
    @Override
    @Transactional
    public Result archiveOrganization(String guid, Boolean adminConfirmed)
    {
        if (!deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_ADMIN.toString())
                && !deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_ROOT.toString())) {
            return new Result(1,
                              "Профиль организации не может быть помещен в архив, т.к. текущий пользователь не имеет прав администратора.");
        } else {
            synchronized (this) {
                // A null confirmation and a false confirmation are rejected with different
                // messages; only Boolean.TRUE gets past.
                if (adminConfirmed == null) {
                    return new Result(1,
                                      "Профиль организации не может быть помещен в архив без подтверждения " +
                                      "администратора.");
                } else if (Boolean.FALSE.equals(adminConfirmed)) {
                    return new Result(1,
                                      "Администратор не подтвердил помещение профиля в архив.");
                }

                List<Organization> orgProfileWithHistory = organizationRepository.findByGuid(guid); // - все версии профиля. Может быть и >1 версии
                if (!orgProfileWithHistory.isEmpty()) {
                    // The archived flag is set on each version, so lookups by any date see the
                    // profile as archived.
                    for (Organization organization : orgProfileWithHistory) {
                        organization.setArchived(1);
                        organizationRepository.save(organization);

                        // User profiles linked to the guid are unlinked through
                        // updateOrganizationInUserProfile; failures there are logged and do not
                        // stop archiving.
                        List<DeltaProfiles> userProfiles = profileRepository.findByOrgGuid(guid);
                        for (DeltaProfiles userProfile : userProfiles) {
                            updateOrganizationInUserProfile(userProfile, null);
                        }
                    }
                    return new Result(0, "Профиль организации успешно архивирован.");
                }
                // An empty version list means no profile exists with this guid.
                return new Result(1, "Профиль организации с guid=" + guid + " не найден.");
            }
        }
    }

    /**
     * Restores an archived profile. Uniqueness is checked against current profiles first,
     * excluding this guid. Only when that passes are all versions unarchived, and the current one
     * is returned as an XML DTO.
     */
    @Override
    @Transactional
    public Result restoreFromArchiveOrganization(String guid)
    {
        if (!deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_ADMIN.toString())
                && !deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_ROOT.toString())) {
            return new Result(1,
                              "Профиль организации не может восстановлен из архива, " +
                                      "т.к. текущий пользователь не имеет прав администратора.");
        } else {
            synchronized (this) {
                Optional<Organization> org = organizationRepository.findActualByGuidAndArchived(guid);
                if (org.isPresent()) {
                    try {
                        // The check runs before any flag is cleared, so a conflict leaves every
                        // version archived.
                        uniqueByInnOgrnOkpo(org.get(), guid);
                    } catch (Exception e) {
                        // Any exception here, uniqueness or otherwise, is returned with its
                        // message appended.
                        return new Result(1, "Профиль организации не будет восстановлен из архива " +
                                "т.к проверки выявили профили организации/ий с такими же ключевыми реквизитами. " +
                                e.getMessage());
                    }

                    List<Organization> orgProfileWithHistory =
                            organizationRepository.findByGuid(guid); // - все версии профиля. Может быть и >1 версии
                    // Clears the archived flag on every version, mirroring archiveOrganization.
                    for (Organization organization : orgProfileWithHistory) {
                        organization.setArchived(0);
                        organizationRepository.save(organization);
                    }

                    // The profile is re-read as a non-archived actual version so the returned DTO
                    // reflects the new state; if that lookup finds nothing, the data is null with
                    // code 0.
                    Optional<Organization> restoredOpt = organizationRepository.findActualByGuid(guid);
                    OrganizationXmlDto dto = null;
                    if (restoredOpt.isPresent()) {
                        dto = orgToOrgDtoConverter(restoredOpt.get());
                    }
                    return new Result(0, "Профиль организации успешно восстановлен из архива.", dto);
                } else {
                    return new Result(1, "Профиль организации с заданными guid не найден.");
                }
            }
        }
    }

    private void orgWithSameRequisitesExists(Organization org) throws Exception
    {
        List<Organization> foundWithSameInn = organizationRepository.findByInnAndArchived(org.getInn(), 0);
        if (!foundWithSameInn.isEmpty()) {
            throw new Exception("Найдена организация " + foundWithSameInn.get(0).getName() +
                                        " с ИНН = " + foundWithSameInn.get(0).getInn());
        }

        List<Organization> foundWithSameOgrn = organizationRepository.findByOgrnAndArchived(org.getOgrn(), 0);
        if (!foundWithSameOgrn.isEmpty()) {
            throw new Exception("Найдена организация " + foundWithSameOgrn.get(0).getName() +
                                        " с ОГРН = " + foundWithSameOgrn.get(0).getOgrn());
        }

        List<Organization> foundWithSameOkpo = organizationRepository.findByOkpoAndArchived(org.getOkpo(), 0);
        if (!foundWithSameOkpo.isEmpty()) {
            throw new Exception("Найдена организация " + foundWithSameOkpo.get(0).getName() +
                                        " с ОКПО = " + foundWithSameOkpo.get(0).getOkpo());
        }
    }

    /**
     * Deletes every row of a guid, but only for a profile whose actual version is archived and was
     * never marked used. Linked user profiles are detached first, and any exception becomes a code
     * 1 result.
     */
    @Override
    @Transactional
    public Result deleteOrganization(String guid)
    {
        if (!deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_ADMIN.toString())
                && !deltaSecurityService.hasRole(DeltaShellRole.DELTA_SHELL_ROOT.toString())) {
            return new Result(1,
                              "Профиль организации не может быть удален, т.к. текущий пользователь не имеет прав " +
                                      "администратора.");
        } else {
            synchronized (this) {
                try {
                    Optional<Organization> orgOpt = organizationRepository.findActualByGuid(guid);
                    if (orgOpt.isPresent()) {
                        Organization org = orgOpt.get();
                        // Active profiles cannot be deleted; they have to be archived first.
                        if (org.getArchived().equals(1)) {
                            // A profile marked used by setUseOrganization can never be deleted.
                            if (org.getUsed().equals(0)) {
                                List<DeltaProfiles> userProfiles = profileRepository.findByOrgGuid(guid);
                                for (DeltaProfiles userProf : userProfiles) {
                                    log.info("открепляем организацию от профиля пользователя {}",
                                             userProf.toString());
                                    // User profiles are unlinked before the organization rows go,
                                    // so no user profile keeps pointing at a removed guid.
                                    updateOrganizationInUserProfile(userProf, null);
                                }
                                // Removes all versions stored under the guid, not just the actual
                                // one.
                                organizationRepository.deleteByGuid(guid);
                                return new Result(0, "Профиль организации успешно удален.");
                            } else {
                                return new Result(1,
                                                  "Удалить профиль организации нельзя, т.к он уже использовался расширениями.");
                            }
                        } else {
                            return new Result(1,
                                              "Удалить профиль организации нельзя, т.к он является активным. Возможно удаление только архивных профилей организаций.");
                        }
                    } else {
                        return new Result(1, "Профиль организации с заданным guid не найден.");
                    }
                } catch (Exception e) {
                    log.error("Ошибка при удалении профиля организации", e);
                    return new Result(1, "Ошибка при удалении профиля организации. " + e.getMessage());
                }
            }
        }
    }

    /**
     * Points a user profile at an organization's guid, or clears the link when organization is
     * null, and saves the profile. Exceptions are logged and swallowed, so a failure on one
     * profile does not stop the caller's loop over the rest.
     */
    private void updateOrganizationInUserProfile(DeltaProfiles profile, Organization organization)
    {
        try {
            if (organization == null) {
                profile.setOrgGuid(null);
                profileRepository.save(profile);
                // Clearing is logged as a warning with the profile name.
                log.warn("Внимание! Профиль пользователя {} отнынче не прикреплен ни к одной организации.",
                         profile.getProfile_name());
            } else {
                profile.setOrgGuid(organization.getGuid());
                profileRepository.save(profile);
            }
        } catch (Exception e) {
            log.error("Ошибка при обновлении организации в профиле пользователя. {}", e.getMessage(), e);
        }
    }

    /**
     * Сохранение загруженного xml-файла во временный каталог и импорт из него профиля организации.
     *
     * @param multipartFile - входной файл (xml)
     * @return результат
     */
    @Override
    @Transactional
    public Result importXml(MultipartFile multipartFile) throws SaveMultipartFilesToTmpDirException
    {
        // The upload is written to a temporary file, and its absolute path goes to importXmlPath,
        // which deletes the file on both success and failure.
        Path filePath = MyFileUtils.saveMultipartFileToTmpDir(multipartFile).toAbsolutePath();
        return importXmlPath(filePath);
    }

    /**
     * Reads one organization profile from an XML file with StAX and JAXB. It drops identifying,
     * state and connection data, deletes the file, and saves the result as a brand-new profile
     * through saveOrganizationDto. Any failure, including a root element that is not an
     * OrganizationXmlDto, becomes a code 1 result.
     */
    @Override
    @Transactional
    public Result importXmlPath(Path path)
    {
        try {
            // The context is built from OrgProfileWithHistoryXml; the unmarshalled root is then
            // cast to OrganizationXmlDto.
            JAXBContext jaxbContext = JAXBContext.newInstance(OrgProfileWithHistoryXml.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // DTD и внешние сущности запрещены
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            OrganizationXmlDto organizationXmlDto;
            // try-with-resources closes the stream before the file is deleted below.
            try (InputStream inputStream = Files.newInputStream(path)) {
                XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(inputStream);
                organizationXmlDto = (OrganizationXmlDto) jaxbUnmarshaller.unmarshal(xmlStreamReader);
            }

            //guid сбрасывается, при сохранении будет сгенерирован новый
            organizationXmlDto.setGuid(null);
            // Imported profiles start unused and active, whatever the file says.
            organizationXmlDto.setUsed(false);   //сразу сбрасываем метку использования (не используется)
            organizationXmlDto.setArchived(false); //ставим признак, о том. что не в архиве

            // The file is deleted before saving, so a failed save does not leave it behind.
            MyFileUtils.safeDeletePath(path);
            // Connection parameters from the file are dropped before saving.
            replaceLkEpvvConnectionParamsDto(organizationXmlDto);
            // The role and uniqueness rules of saveOrganization still apply, so an import by a
            // non-administrator returns code 1.
            return saveOrganizationDto(organizationXmlDto);
        } catch (Exception e) {
            log.error("Ошибка при чтении xml-файла с профилем организации.", e);
            // On failure the temporary file is removed too, before the error result is built.
            MyFileUtils.safeDeletePath(path);
            return new Result(1,
                              "Ошибка при чтении xml-файла с профилем организации." + e.getMessage());
        }
    }

    /**
     * Clears the connection parameters on the DTO in place; both import and export call it.
     */
    private void replaceLkEpvvConnectionParamsDto(OrganizationXmlDto organizationXmlDto)
    {
        // параметры подключения к ЛК ЕПВВ не переносятся через xml
        if (organizationXmlDto.getLkEpvvConnectionParams() != null) {
            organizationXmlDto.setLkEpvvConnectionParams(null);
        }
    }

    /**
     * Serves the exported XML as an octet-stream download, or an HTTP 404 when the guid has no
     * actual version.
     */
    @Override
    public ResponseEntity<Object> exportXml(String guid) throws IOException, JAXBException
    {
        Path path = exportXmlPath(guid);
        if (path != null) {
            return MyFileUtils.getFileResponseEntity(path, MediaType.APPLICATION_OCTET_STREAM);
        }
        return ResponseEntity.notFound().build();
    }

    /**
     * Writes the actual version of a profile, without connection parameters, to a new temporary
     * file as formatted XML. It returns that file's path, or null when the guid is not found. The
     * file is not deleted here; the caller owns it.
     */
    @Override
    public Path exportXmlPath(String guid) throws IOException, JAXBException
    {
        Optional<Organization> orgOpt = organizationRepository.findActualByGuid(guid);
        if (orgOpt.isPresent()) {
            OrganizationXmlDto orgXml = orgToOrgDtoConverter(orgOpt.get());
            replaceLkEpvvConnectionParamsDto(orgXml);

            // createTempFile adds a unique part between "org_profile" and ".xml", so concurrent
            // exports get separate files.
            Path tmpFile = Files.createTempFile("org_profile", ".xml");
            JAXBContext jaxbContext = JAXBContext.newInstance(OrgProfileWithHistoryXml.class);

            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(orgXml, tmpFile.toFile());

            return tmpFile;
        }
        return null;
    }

    /**
     * Marks only the actual version as used, with no role check. After this, key-requisite edits
     * are refused and deletion is blocked.
     */
    @Override
    @Transactional
    public Result setUseOrganization(String guid)
    {
        Optional<Organization> orgOpt = organizationRepository.findActualByGuid(guid);
        if (orgOpt.isPresent()) {
            Organization org = orgOpt.get();
            org.setUsed(1);
            organizationRepository.save(org);
            return new Result(0, "Профиль организации отмечен как используемый.");
        } else {
            return new Result(1, "Профиль организации с данным гуидом не найден.");
        }
    }

    /**
     * Copies every field of the entity into an OrganizationXmlDto, including connection login and
     * password. The Integer flags become booleans: only 1 gives true, while null, 0 or any other
     * number give false. A null entity returns null before any mapping.
     */
    @Override
    public OrganizationXmlDto orgToOrgDtoConverter(Organization orgOrigin)
    {
        if (orgOrigin == null) {
            return null;
        }
        Converter<Organization, OrganizationXmlDto> orgToDtoConverter = context -> {
            Organization org = context.getSource();
            OrganizationXmlDto dto = new OrganizationXmlDto();
            dto.setId(org.getId());
            dto.setGuid(org.getGuid());
            dto.setName(org.getName());
            dto.setInn(org.getInn());
            dto.setRegNum(org.getRegNum());
            dto.setRegNumPayment(org.getRegNumPayment());
            dto.setFilial(org.getFilial());
            dto.setBik(org.getBik());
            dto.setOkato(org.getOkato());
            dto.setOkpo(org.getOkpo());
            dto.setCodeTu(org.getCodeTu());
            dto.setOgrn(org.getOgrn());
            dto.setAddressLegal(org.getAddressLegal());
            dto.setAddressFact(org.getAddressFact());
            dto.setFioBoss(org.getFioBoss());
            dto.setJobBoss(org.getJobBoss());
            dto.setFioAccountant(org.getFioAccountant());
            dto.setJobAccountant(org.getJobAccountant());
            dto.setFioBossControl(org.getFioBossControl());
            dto.setJobBossControl(org.getJobBossControl());
            dto.setOkved(org.getOkved());
            dto.setOktmo(org.getOktmo());
            dto.setKpp(org.getKpp());
            dto.setDateRegister(org.getDateRegister());
            dto.setAccount(org.getAccount());
            dto.setBankName(org.getBankName());
            dto.setBankBik(org.getBankBik());
            dto.setCorrespondentAccount(org.getCorrespondentAccount());
            dto.setPhone(org.getPhone());
            dto.setEmail(org.getEmail());
            dto.setCodeIssuer(org.getCodeIssuer());
            dto.setDateFrom(org.getDateFrom());
            dto.setDateTo(org.getDateTo());
            // Example: kgrko 2 becomes false, so saving that DTO back stores 0.
            dto.setKgrko(org.getKgrko() != null && org.getKgrko() == 1);
            dto.setUsed(org.getUsed() != null && org.getUsed() == 1);
            dto.setArchived(org.getArchived() != null && org.getArchived() == 1);
            if (org.getLkEpvvConnectionParams() != null) {
                LkEpvvConnectionParams lkEpvvCon = org.getLkEpvvConnectionParams();
                LkEpvvConnectionParamsDto lkEpvvConDto = new LkEpvvConnectionParamsDto();
                lkEpvvConDto.setId(lkEpvvCon.getId());
                lkEpvvConDto.setCryptcp(lkEpvvCon.getCryptcp());
                lkEpvvConDto.setLogin(lkEpvvCon.getLogin());
                lkEpvvConDto.setPassword(lkEpvvCon.getPassword());
                lkEpvvConDto.setName(lkEpvvCon.getName());
                lkEpvvConDto.setUrl(lkEpvvCon.getUrl());
                dto.setLkEpvvConnectionParams(lkEpvvConDto);
            }
            return dto;
        };
        // The lambda is registered on the shared mapper just before map, so the mapping uses it.
        modelMapper.addConverter(orgToDtoConverter);
        return modelMapper.map(orgOrigin, OrganizationXmlDto.class);
    }

    /**
     * Same field-by-field copy as orgToOrgDtoConverter, but into OrganizationApiDto; connection
     * parameters are copied without login and password. A null entity returns null.
     */
    public OrganizationApiDto orgToOrgApiDtoConverter(Organization orgOrigin)
    {
        if (orgOrigin == null) {
            return null;
        }
        Converter<Organization, OrganizationApiDto> orgToDtoConverter = context -> {
            Organization org = context.getSource();
            OrganizationApiDto dto = new OrganizationApiDto();
            dto.setId(org.getId());
            dto.setGuid(org.getGuid());
            dto.setName(org.getName());
            dto.setInn(org.getInn());
            dto.setRegNum(org.getRegNum());
            dto.setRegNumPayment(org.getRegNumPayment());
            dto.setFilial(org.getFilial());
            dto.setBik(org.getBik());
            dto.setOkato(org.getOkato());
            dto.setOkpo(org.getOkpo());
            dto.setCodeTu(org.getCodeTu());
            dto.setOgrn(org.getOgrn());
            dto.setAddressLegal(org.getAddressLegal());
            dto.setAddressFact(org.getAddressFact());
            dto.setFioBoss(org.getFioBoss());
            dto.setJobBoss(org.getJobBoss());
            dto.setFioAccountant(org.getFioAccountant());
            dto.setJobAccountant(org.getJobAccountant());
            dto.setFioBossControl(org.getFioBossControl());
            dto.setJobBossControl(org.getJobBossControl());
            dto.setOkved(org.getOkved());
            dto.setOktmo(org.getOktmo());
            dto.setKpp(org.getKpp());
            dto.setDateRegister(org.getDateRegister());
            dto.setAccount(org.getAccount());
            dto.setBankName(org.getBankName());
            dto.setBankBik(org.getBankBik());
            dto.setCorrespondentAccount(org.getCorrespondentAccount());
            dto.setPhone(org.getPhone());
            dto.setEmail(org.getEmail());
            dto.setCodeIssuer(org.getCodeIssuer());
            dto.setDateFrom(org.getDateFrom());
            dto.setDateTo(org.getDateTo());
            dto.setKgrko(org.getKgrko() != null && org.getKgrko() == 1);
            dto.setUsed(org.getUsed() != null && org.getUsed() == 1);
            dto.setArchived(org.getArchived() != null && org.getArchived() == 1);
            // Only id, cryptcp, name and url are carried into the API form of the connection
            // parameters.
            if (org.getLkEpvvConnectionParams() != null) {
                LkEpvvConnectionParams lkEpvvCon = org.getLkEpvvConnectionParams();
                LkEpvvConnectionParamsApiDto lkEpvvConDto = new LkEpvvConnectionParamsApiDto();
                lkEpvvConDto.setId(lkEpvvCon.getId());
                lkEpvvConDto.setCryptcp(lkEpvvCon.getCryptcp());
                lkEpvvConDto.setName(lkEpvvCon.getName());
                lkEpvvConDto.setUrl(lkEpvvCon.getUrl());
                dto.setLkEpvvConnectionParams(lkEpvvConDto);
            }
            return dto;
        };
        modelMapper.addConverter(orgToDtoConverter);
        return modelMapper.map(orgOrigin, OrganizationApiDto.class);
    }


    /**
     * Reverse of orgToOrgDtoConverter: copies every DTO field and turns the boolean flags into 1
     * or 0. Entities built here therefore never carry null kgrko, used or archived values. A null
     * DTO returns null.
     */
    @Override
    public Organization orgDtoToOrgConverter(OrganizationXmlDto dtoOrigin)
    {
        if (dtoOrigin == null) {
            return null;
        }

        Converter<OrganizationXmlDto, Organization> orgDtoToOrgConverter = context -> {
            OrganizationXmlDto dto = context.getSource();
            Organization org = new Organization();

            org.setId(dto.getId());
            org.setGuid(dto.getGuid());
            org.setName(dto.getName());
            org.setInn(dto.getInn());
            org.setRegNum(dto.getRegNum());
            org.setRegNumPayment(dto.getRegNumPayment());
            org.setFilial(dto.getFilial());
            org.setBik(dto.getBik());
            org.setOkato(dto.getOkato());
            org.setOkpo(dto.getOkpo());
            org.setCodeTu(dto.getCodeTu());
            org.setOgrn(dto.getOgrn());
            org.setAddressLegal(dto.getAddressLegal());
            org.setAddressFact(dto.getAddressFact());
            org.setFioBoss(dto.getFioBoss());
            org.setJobBoss(dto.getJobBoss());
            org.setFioAccountant(dto.getFioAccountant());
            org.setJobAccountant(dto.getJobAccountant());
            org.setFioBossControl(dto.getFioBossControl());
            org.setJobBossControl(dto.getJobBossControl());
            org.setOkved(dto.getOkved());
            org.setOktmo(dto.getOktmo());
            org.setKpp(dto.getKpp());
            org.setDateRegister(dto.getDateRegister());
            org.setAccount(dto.getAccount());
            org.setBankName(dto.getBankName());
            org.setBankBik(dto.getBankBik());
            org.setCorrespondentAccount(dto.getCorrespondentAccount());
            org.setPhone(dto.getPhone());
            org.setEmail(dto.getEmail());
            org.setCodeIssuer(dto.getCodeIssuer());
            org.setDateFrom(dto.getDateFrom());
            org.setDateTo(dto.getDateTo());
            // kgrko always ends up 0 or 1 here, which drives the field checks in
            // requiredFieldsAreNotNull and uniqueByInnOgrnOkpo.
            org.setKgrko((dto.isKgrko() ? 1 : 0));
            org.setUsed((dto.isUsed() ? 1 : 0));
            org.setArchived((dto.isArchived() ? 1 : 0));
            // Connection parameters from the DTO, login and password included, are copied into a
            // new entity object.
            if (dto.getLkEpvvConnectionParams() != null) {
                LkEpvvConnectionParamsDto lkEpvvConDto = dto.getLkEpvvConnectionParams();
                LkEpvvConnectionParams lkEpvvCon = new LkEpvvConnectionParams();
                lkEpvvCon.setId(lkEpvvConDto.getId());
                lkEpvvCon.setCryptcp(lkEpvvConDto.getCryptcp());
                lkEpvvCon.setLogin(lkEpvvConDto.getLogin());
                lkEpvvCon.setPassword(lkEpvvConDto.getPassword());
                lkEpvvCon.setName(lkEpvvConDto.getName());
                lkEpvvCon.setUrl(lkEpvvConDto.getUrl());
                org.setLkEpvvConnectionParams(lkEpvvCon);
            }
            return org;
        };
        modelMapper.addConverter(orgDtoToOrgConverter);
        return modelMapper.map(dtoOrigin, Organization.class);
    }

    /**
     * Converts a list element by element, keeping order; an empty list gives an empty list, and a
     * null element gives a null entry.
     */
    private List<OrganizationXmlDto> orgListToOrgDtoListConverter(List<Organization> orgs)
    {
        List<OrganizationXmlDto> dtos = new ArrayList<>();
        for (Organization org : orgs) {
            dtos.add(orgToOrgDtoConverter(org));
        }
        return dtos;
    }

    /**
     * API DTO version of the list conversion, with the same order and null handling.
     */
    private List<OrganizationApiDto> orgListToOrgDtoListConverterApi(List<Organization> orgs)
    {
        List<OrganizationApiDto> dtos = new ArrayList<>();
        for (Organization org : orgs) {
            dtos.add(orgToOrgApiDtoConverter(org));
        }
        return dtos;
    }

    private List<Organization> orgDtoListToOrgListConverter(List<OrganizationXmlDto> dtos)
    {
        List<Organization> orgs = new ArrayList<>();
        for (OrganizationXmlDto dto : dtos) {
            orgs.add(orgDtoToOrgConverter(dto));
        }
        return orgs;
    }
}
