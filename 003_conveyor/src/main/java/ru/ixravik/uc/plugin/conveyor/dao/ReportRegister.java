/*
 * Holds one report's metadata in a key-value store: a parent record under the key "xbrl." plus the
 * report id, and one child record per requisite, with each child keyed by a plain name. The
 * constructor loads the parent and its children once, and getters and setters only read and
 * replace entries of the in-memory map. Nothing is written back until save(). register fills every
 * requisite from a header DTO and a shell DTO and then saves, while the two build methods turn the
 * stored values back into DTOs. The shell id lives in the parent's num, where 0 stands for no id.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import liquibase.repackaged.org.apache.commons.lang3.StringUtils;

import ru.ixravik.uc.plugin.conveyor.dao.repo.KeyValueRepo;
import ru.ixravik.uc.plugin.conveyor.dto.report.ReportHeaderDto;
import ru.ixravik.uc.plugin.conveyor.dto.report.ShellReportRegisterDto;

public class ReportRegister {

    /**
     * Child record names: each getter/setter pair uses one constant both as its map key and as the
     * key of the child it creates, so values written by the setters are found again under the same
     * name after reload.
     */
    private static final String DOC_PREFIX = "xbrl.";
    private static final String GUID = "guid";
    private static final String TAXONOMY = "taxonomy";
    private static final String ENTRY_POINT = "entrypoint";
    private static final String COMPANY = "company";
    private static final String OGRN = "ogrn";
    private static final String PACKAGE = "package";
    private static final String NFO = "nfo";
    private static final String NFO_RUS = "nforus";
    private static final String REPORT = "report";
    private static final String REPORT_RUS = "reportrus";
    private static final String PERIOD = "period";
    private static final String PERIOD_RUS = "periodrus";
    private static final String DATE = "date";
    private static final String START_DATE = "startdate";
    private static final String USER_DATE = "userdate";
    private static final String DESCRIPTION = "description";
    private static final String SHELL_STATE = "shellstate";
    private static final String PLUGIN_VERSION = "pluginversion";
    private static final String CREATE_DATE = "createdate";
    private static final String MODIF_DATE = "modifdate";
    private static final String FORM_CODE = "formcode";
    private static final String REPORT_NAME = "repname";
    private static final String PC_ROUTE = "pcroute";
    private static final String SIGN_ID = "signid";
    private static final String ATTACH_DOC = "attach_doc";
    private static final String BRANCH_NUM = "branchnum";
    private static final String ORGANIZATION_GUID = "organization_guid";
    private static final String REG_NUM  = "regnum";
    
    /**
     * Requisites by child key, filled from the repository in the constructor and replaced entry by
     * entry by the setters; no code here removes an entry, so save always writes every requisite
     * ever loaded or set.
     */
    private Map<String, KeyValue> requisiteMap = new HashMap<>();
    private String reportId;
    /**
     * Parent record; it stays a fresh KeyValue with no id when nothing was found, which is what
     * isExists reports.
     */
    private KeyValue self = new KeyValue();
    
    private KeyValueRepo repo;

    private String getKey() {
        return DOC_PREFIX + reportId;
    }

    /**
     * Loads state eagerly: if several parents match the key, the last one returned wins, and each
     * child is indexed by its own key, so a later duplicate replaces an earlier one.
     */
    public ReportRegister(KeyValueRepo repository, String reportId) {
        this.repo = repository;
        this.reportId = reportId;
        String key = getKey();
        repo.selectByKeys(key).forEach(kv -> this.self = kv);
        repo.selectChildsByKey(key).forEach(kv -> requisiteMap.put(kv.getKey(), kv));
    }

    private String checkNullElseString(KeyValue kv) {
        if (kv == null) {
            return null;
        } else {
            return kv.getStringVal();
        }
    }

    private Long checkNullElseNum(KeyValue kv) {
        if (kv == null) {
            return null;
        } else {
            return kv.getNum();
        }
    }

    /**
     * Drops the time part: a stored 2024-03-01T15:30 comes back as 2024-03-01; a missing record or
     * a record without a date both give null.
     */
    private LocalDate checkNullElseLocalDate(KeyValue kv) {
        if (kv != null && kv.dateVal != null) {
            return kv.dateVal.toLocalDate();
        } else {
            return null;
        }
    }

    /**
     * Unlike the LocalDate variant, returns the stored date-time unchanged, including its time.
     */
    private LocalDateTime checkNullElseLocalDateTime(KeyValue kv) {
        if (kv == null) {
            return null;
        } else {
            return kv.dateVal;
        }
    }

    /**
     * Reading can change state: when no guid is stored, a random UUID is put into the map, so
     * later calls return the same value, but it reaches the repository only when save runs.
     */
    public String getGUID() {
        String guid = checkNullElseString(requisiteMap.get(GUID));
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            setGUID(guid);
        }
        return guid;
    }

    public String getTaxonomy() {
        return checkNullElseString(requisiteMap.get(TAXONOMY));
    }

    public String getEntryPoint() {
        return checkNullElseString(requisiteMap.get(ENTRY_POINT));
    }

    public String getCompany() {
        return checkNullElseString(requisiteMap.get(COMPANY));
    }

    public String getOgrn() {
        return checkNullElseString(requisiteMap.get(OGRN));
    }

    /**
     * Returns an empty string instead of null when the package is missing or empty, as
     * getDescription does.
     */
    public String getPackage() {
        return StringUtils.defaultIfEmpty(checkNullElseString(requisiteMap.get(PACKAGE)), "");
    }

    public String getNfo() {
        return checkNullElseString(requisiteMap.get(NFO));
    }
    
    public String getNfoRus() {
        return checkNullElseString(requisiteMap.get(NFO_RUS));
    }

    public String getReport() {
        return checkNullElseString(requisiteMap.get(REPORT));
    }

    public String getReportRus() {
        return checkNullElseString(requisiteMap.get(REPORT_RUS));
    }
    
    public String getPeriod() {
        return checkNullElseString(requisiteMap.get(PERIOD));
    }

    public String getPeriodRus() {
        return checkNullElseString(requisiteMap.get(PERIOD_RUS));
    }

    public LocalDate getDate() {
        return checkNullElseLocalDate(requisiteMap.get(DATE));
    }

    public LocalDate getStartDate() {
        return checkNullElseLocalDate(requisiteMap.get(START_DATE));
    }

    public LocalDate geUserDate() {
        return checkNullElseLocalDate(requisiteMap.get(USER_DATE));
    }

    public String getDescription() {
        return StringUtils.defaultIfEmpty(checkNullElseString(requisiteMap.get(DESCRIPTION)), "");
    }

    public String getShellState() {
        return checkNullElseString(requisiteMap.get(SHELL_STATE));
    }

    public String getPluginVersion() {
        return checkNullElseString(requisiteMap.get(PLUGIN_VERSION));
    }

    public LocalDateTime getCreateDate() {
        return checkNullElseLocalDateTime(requisiteMap.get(CREATE_DATE));
    }

    public LocalDateTime getModifDate() {
        return checkNullElseLocalDateTime(requisiteMap.get(MODIF_DATE));
    }

    public String getFormCode() {
        return checkNullElseString(requisiteMap.get(FORM_CODE));
    }

    public String getReportName() {
        return checkNullElseString(requisiteMap.get(REPORT_NAME));
    }
    
    public String getPcRoute() {
        return checkNullElseString(requisiteMap.get(PC_ROUTE));
    }
    
    public Long getSignId() {
        return checkNullElseNum(requisiteMap.get(SIGN_ID));
    }
    
    public String getRegNum() {
        return checkNullElseString(requisiteMap.get(REG_NUM));
    }
    
    public String getBranchNum() {
        return checkNullElseString(requisiteMap.get(BRANCH_NUM));
    }
    
    public String getOrganizationGuid() {
        return checkNullElseString(requisiteMap.get(ORGANIZATION_GUID));
    }

    /**
     * A missing attach-doc value reads as 0, the same default setAttachDoc stores for null.
     */
    public long getAttachDoc() {
        Long result = checkNullElseNum(requisiteMap.get(ATTACH_DOC));
        if (result == null) {
            return 0;
        } else {
            return result;
        }
    }

    public void setTaxonomy(String taxonomyId) {
        requisiteMap.put(TAXONOMY, KeyValue.createStringKeyValue(TAXONOMY, taxonomyId));
    }

    public void setGUID(String _guid) {
        requisiteMap.put(GUID, KeyValue.createStringKeyValue(GUID, _guid));
    }

    public void setEntryPoint(String entryPoint) {
        requisiteMap.put(ENTRY_POINT, KeyValue.createStringKeyValue(ENTRY_POINT, entryPoint));
    }

    public void setCompany(String company) {
        requisiteMap.put(COMPANY, KeyValue.createStringKeyValue(COMPANY, company));
    }

    public void setOgrn(String ogrn) {
        requisiteMap.put(OGRN, KeyValue.createStringKeyValue(OGRN, ogrn));
    }

    public void setPackage(String docPackage) {
        requisiteMap.put(PACKAGE, KeyValue.createStringKeyValue(PACKAGE, docPackage));
    }

    public void setNfo(String nfo) {
        requisiteMap.put(NFO, KeyValue.createStringKeyValue(NFO, nfo));
    }

    public void setNfoRus(String nfoRus) {
        requisiteMap.put(NFO_RUS, KeyValue.createStringKeyValue(NFO_RUS, nfoRus));
    }

    public void setReport(String report) {
        requisiteMap.put(REPORT, KeyValue.createStringKeyValue(REPORT, report));
    }

    public void setReportRus(String reportRus) {
        requisiteMap.put(REPORT_RUS, KeyValue.createStringKeyValue(REPORT_RUS, reportRus));
    }

    public void setPeriod(String period) {
        requisiteMap.put(PERIOD, KeyValue.createStringKeyValue(PERIOD, period));
    }
    
    public void setPeriodRus(String periodRus) {
        requisiteMap.put(PERIOD_RUS, KeyValue.createStringKeyValue(PERIOD_RUS, periodRus));
    }

    /**
     * The date must not be null, because atStartOfDay is called on it directly, unlike
     * setStartDate and setUserDate, which store a null date.
     */
    public void setDate(LocalDate date) {
        requisiteMap.put(DATE, KeyValue.createDateKeyValue(DATE, date.atStartOfDay()));
    }

    public void setStartDate(LocalDate date) {
        LocalDateTime startDate = date != null ? date.atStartOfDay() : null;
        requisiteMap.put(START_DATE,
                KeyValue.createDateKeyValue(START_DATE, startDate));
    }

    public void setUserDate(LocalDate date) {
        LocalDateTime userDate = date != null ? date.atStartOfDay() : null;
        requisiteMap.put(USER_DATE,
                KeyValue.createDateKeyValue(USER_DATE, userDate));
    }

    public void setDescription(String description) {
        requisiteMap.put(DESCRIPTION, KeyValue.createStringKeyValue(DESCRIPTION, description));
    }

    public void setShellState(String shellState) {
        requisiteMap.put(SHELL_STATE, KeyValue.createStringKeyValue(SHELL_STATE, shellState));
    }

    public void setPluginVersion(String pluginVersion) {
        requisiteMap.put(PLUGIN_VERSION, KeyValue.createStringKeyValue(PLUGIN_VERSION, pluginVersion));
    }

    public void setCreateDate(LocalDateTime createDate) {
        requisiteMap.put(CREATE_DATE, KeyValue.createDateKeyValue(CREATE_DATE, createDate));
    }

    public void setModifDate(LocalDateTime createDate) {
        requisiteMap.put(MODIF_DATE, KeyValue.createDateKeyValue(MODIF_DATE, createDate));
    }

    public void setFormCode(String formCode) {
        requisiteMap.put(FORM_CODE, KeyValue.createStringKeyValue(FORM_CODE, formCode));
    }

    public void setReportName(String reportName) {
        requisiteMap.put(REPORT_NAME, KeyValue.createStringKeyValue(REPORT_NAME, reportName));
    }

    public void setPcRoute(String pcRoute) {
        requisiteMap.put(PC_ROUTE, KeyValue.createStringKeyValue(PC_ROUTE, pcRoute));
    }
    
    public void setRegNum(String regNum) {
        requisiteMap.put(REG_NUM, KeyValue.createStringKeyValue(REG_NUM, regNum));
    }
    
    public void setBranchNum(String branchNum) {
        requisiteMap.put(BRANCH_NUM, KeyValue.createStringKeyValue(BRANCH_NUM, branchNum));
    }
    
    public void setOrganization_guid(String organizationGuid) {
        requisiteMap.put(ORGANIZATION_GUID, KeyValue.createStringKeyValue(ORGANIZATION_GUID, organizationGuid));
    }
    
    /**
     * A null sign id is stored as 3, so after this setter the stored value is never null.
     */
    public void setSignId(Long signId) {
        if (signId == null) {
            signId = 3l;
        }
        requisiteMap.put(SIGN_ID, KeyValue.createNumKeyValue(SIGN_ID, signId));
    }

    public void setAttachDoc(Long attachDoc) {
        if (attachDoc == null) {
            attachDoc = 0l;
        }
        requisiteMap.put(ATTACH_DOC, KeyValue.createNumKeyValue(ATTACH_DOC, attachDoc));
    }

    /**
     * The parent is saved first, and its id then becomes the parent id of every child, so that id
     * has to be set once repo.save returns. The parent's existing children are deleted before the
     * whole map is written, so the stored children end up matching the map.
     */
    public void save() {
        repo.save(self);
        requisiteMap.values().forEach(kv -> kv.setParentId(self.getId()));
        repo.deleteChilds(self.getId());
        repo.saveAll(requisiteMap.values());
    }

    /**
     * Overwrites every requisite from the two DTOs and persists them with a single call to save at
     * the end. The parent key is set here, so a register that loaded nothing gains its key only
     * through this call.
     */
    public void register(ReportHeaderDto reportHeader, ShellReportRegisterDto shellReportRegister) {
        self.setKey(getKey());
        // A missing shell id is stored as 0, and buildShellReportRegisterDto turns 0 back into
        // null.
        if (shellReportRegister.getId() == null) {
            self.setNum(0l);
        } else {
            self.setNum(shellReportRegister.getId());
        }
        setCompany(reportHeader.getCompany());
        // The header date must be present, because setDate does not accept null.
        setDate(reportHeader.getDate());
        setStartDate(reportHeader.getStartDate());
        setUserDate(reportHeader.getUserDate());
        setDescription(reportHeader.getReportDescription());
        setEntryPoint(reportHeader.getEntryPoint());
        setTaxonomy(reportHeader.getTaxonomyVersion());
        // Keeps a guid that was already loaded, or creates one through getGUID, so registering
        // again does not change the report's guid.
        setGUID(getGUID());
        setOgrn(reportHeader.getOgrn());
        setPackage(reportHeader.getPackageName());
        setNfo(reportHeader.getNfoType());
        setNfoRus(reportHeader.getNfoTypeRus());
        setReport(reportHeader.getReportType());
        setReportRus(reportHeader.getReportTypeRus());
        setPeriod(reportHeader.getPeriodType());
        setPeriodRus(reportHeader.getPeriodTypeRus());
        setRegNum(reportHeader.getRegNum());
        setBranchNum(reportHeader.getBranchNum());
        setOrganization_guid(reportHeader.getOrganization_guid());
        setCreateDate(shellReportRegister.getDateCreate());
        setModifDate(shellReportRegister.getDateModif());
        setReportName(shellReportRegister.getRepName());
        setPcRoute(shellReportRegister.getPcRoute());
        // The status is stored by its enum constant name, which is what STATE.valueOf reads back
        // in buildShellReportRegisterDto.
        setShellState(shellReportRegister.getStatusReportEnum().name());
        setPluginVersion(shellReportRegister.getPluginVersion());
        setFormCode(shellReportRegister.getFormCode());
        setSignId((long) shellReportRegister.getSignOptionId());
        // Every registration resets the attach-doc flag to 0.
        setAttachDoc(0l);
        save();
    }

    /**
     * Reads only the in-memory map and parent, without a repository call, but getGUID may add a
     * new guid to the map as a side effect.
     */
    public ShellReportRegisterDto buildShellReportRegisterDto() {
        ShellReportRegisterDto result = new ShellReportRegisterDto();
        // The OGRN requisite fills the DTO's bic field.
        result.setBic(getOgrn());
        result.setDateCreate(getCreateDate());
        result.setDateModif(getModifDate());
        result.setDateReport(getDate());
        result.setFormCode(getFormCode());
        if (self.getNum() == 0) {
            result.setId(null);
        } else {
            result.setId(self.getNum());
        }
        result.setGuid(getGUID());
        result.setPcRoute(getPcRoute());
        result.setRepName(getReportName());
        // The sign option id is left unset when none is stored, and the stored Long is narrowed to
        // int.
        Long signId = getSignId();
        if (signId != null) {
            result.setSignOptionId(signId.intValue());
        }
        // valueOf throws IllegalArgumentException if the stored state is not a constant name of
        // STATE; a value written by register always round-trips.
        if (getShellState() != null) {
            result.setStatusReportEnum(ShellReportRegisterDto.STATE.valueOf(getShellState()));
        }
        return result;
    }

    /**
     * Fills the header DTO from the map; a missing package or description becomes an empty string,
     * and a missing attach doc becomes 0.
     */
    public ReportHeaderDto buildReportHeaderDto() {
        ReportHeaderDto result = new ReportHeaderDto();
        result.setCompany(getCompany());
        result.setDate(getDate());
        result.setStartDate(getStartDate());
        result.setUserDate(geUserDate());
        result.setEntryPoint(getEntryPoint());
        result.setOgrn(getOgrn());
        result.setPackageName(getPackage());
        result.setReportDescription(getDescription());
        result.setTaxonomyVersion(getTaxonomy());
        result.setNfoType(getNfo());
        result.setNfoTypeRus(getNfoRus());
        result.setReportType(getReport());
        result.setReportTypeRus(getReportRus());
        result.setPeriodType(getPeriod());
        result.setPeriodTypeRus(getPeriodRus());
        result.setRegNum(getRegNum());
        result.setBranchNum(getBranchNum());
        result.setOrganization_guid(getOrganizationGuid());
        result.setAttach_doc(getAttachDoc());
        return result;
    }

    public Long getShellId() {
        return self.num;
    }

    /**
     * Only changes the in-memory parent; null becomes 0 as in register, and the change is
     * persisted by the next save.
     */
    public void setShellId(Long shellId) {
        if (shellId == null) {
            self.num = 0l;
        } else {
            self.num = shellId;
        }

    }

    /**
     * True once a parent with an id was loaded, or after a save has given the parent an id.
     */
    public boolean isExists() {
        return self.getId() != null;
    }

}
