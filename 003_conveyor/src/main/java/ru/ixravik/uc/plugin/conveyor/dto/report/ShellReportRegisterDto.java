/*
 * Holds one report's register entry as a mutable bean that Jackson can read and write. It carries
 * an id and guid, a report date written as a year-month-day string, creation and modification
 * timestamps, a status, naming and routing strings, and a list of ShellRepAgreementDto entries.
 * Several fields start with fixed values, so the no-argument constructor already yields pluginId,
 * pluginVersion, status FORMED, pcRoute and signOptionId set. equals, hashCode and toString each
 * cover the same fifteen fields, so a new field must be added to all three to keep equal objects
 * hashing alike.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

public class ShellReportRegisterDto {

    /**
     * Fields have package access, so classes in the same package can read or write them directly
     * without going through the setters.
     */
    Long id;

    String guid;

    /**
     * Jackson writes and reads this date as a string with a four-digit year, then two-digit month
     * and day. The same annotation sits on setDateReport, so reading through the setter uses the
     * same pattern.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    LocalDate dateReport;

    /**
     * Unlike dateReport, these timestamps carry no format annotation, so how they appear in JSON
     * depends on the ObjectMapper's configuration.
     */
    LocalDateTime dateCreate;

    LocalDateTime dateModif;

    /**
     * Field initializers run before either constructor body. The no-argument constructor keeps
     * this value, while the all-arguments constructor replaces it with whatever it is passed, null
     * included.
     */
    String pluginId = "140114";

    /**
     * Read from the JVM system property at construction. System.getProperty returns null when the
     * property is unset, and that null then takes part in equals, hashCode and toString like any
     * other value.
     */
    String pluginVersion = System.getProperty("project.version");

    /**
     * New instances start in FORMED, not CREATED, unless a constructor argument or the setter
     * changes it.
     */
    STATE statusReportEnum = STATE.FORMED;

    String repName;

    String formCode;

    String bic;

    String pcRoute = "Zadacha_527";

    /**
     * This is a primitive int, so it can never be null. It defaults to 3 and is compared by value
     * with != in equals, unlike the boxed repAgreementStateId.
     */
    int signOptionId = 3;

    Integer repAgreementStateId;

    /**
     * The list is stored and returned by reference with no copy. A caller changing the list it
     * passed in, or the one the getter returned, also changes this object's equals and hashCode
     * results.
     */
    List<ShellRepAgreementDto> repAgreements;

    public ShellReportRegisterDto() {
    }

    /**
     * Assigns every field in declaration order with no checks. Callers must pass pluginId,
     * pluginVersion, pcRoute and signOptionId explicitly, because the field defaults are
     * overwritten here.
     */
    public ShellReportRegisterDto(Long id, String guid, LocalDate dateReport, LocalDateTime dateCreate, LocalDateTime dateModif, String pluginId, String pluginVersion, STATE statusReportEnum, String repName, String formCode, String bic, String pcRoute, int signOptionId, Integer repAgreementStateId, List<ShellRepAgreementDto> repAgreements) {
        this.id = id;
        this.guid = guid;
        this.dateReport = dateReport;
        this.dateCreate = dateCreate;
        this.dateModif = dateModif;
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.statusReportEnum = statusReportEnum;
        this.repName = repName;
        this.formCode = formCode;
        this.bic = bic;
        this.pcRoute = pcRoute;
        this.signOptionId = signOptionId;
        this.repAgreementStateId = repAgreementStateId;
        this.repAgreements = repAgreements;
    }

    /**
     * Status values. Jackson writes an enum by its constant name by default, so renaming a
     * constant changes the serialized form.
     */
    public enum STATE {
        CREATED,
        FORMED
    }

    public Long getId() {
        return this.id;
    }

    public String getGuid() {
        return this.guid;
    }

    public LocalDate getDateReport() {
        return this.dateReport;
    }

    public LocalDateTime getDateCreate() {
        return this.dateCreate;
    }

    public LocalDateTime getDateModif() {
        return this.dateModif;
    }

    public String getPluginId() {
        return this.pluginId;
    }

    public String getPluginVersion() {
        return this.pluginVersion;
    }

    public STATE getStatusReportEnum() {
        return this.statusReportEnum;
    }

    public String getRepName() {
        return this.repName;
    }

    public String getFormCode() {
        return this.formCode;
    }

    public String getBic() {
        return this.bic;
    }

    public String getPcRoute() {
        return this.pcRoute;
    }

    public int getSignOptionId() {
        return this.signOptionId;
    }

    public Integer getRepAgreementStateId() {
        return this.repAgreementStateId;
    }

    public List<ShellRepAgreementDto> getRepAgreements() {
        return this.repAgreements;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setGuid(final String guid) {
        this.guid = guid;
    }

    /**
     * Keep this pattern identical to the one on the dateReport field so the value reads back in
     * the same shape it is written.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public void setDateReport(final LocalDate dateReport) {
        this.dateReport = dateReport;
    }

    public void setDateCreate(final LocalDateTime dateCreate) {
        this.dateCreate = dateCreate;
    }

    public void setDateModif(final LocalDateTime dateModif) {
        this.dateModif = dateModif;
    }

    public void setPluginId(final String pluginId) {
        this.pluginId = pluginId;
    }

    public void setPluginVersion(final String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public void setStatusReportEnum(final STATE statusReportEnum) {
        this.statusReportEnum = statusReportEnum;
    }

    public void setRepName(final String repName) {
        this.repName = repName;
    }

    public void setFormCode(final String formCode) {
        this.formCode = formCode;
    }

    public void setBic(final String bic) {
        this.bic = bic;
    }

    public void setPcRoute(final String pcRoute) {
        this.pcRoute = pcRoute;
    }

    public void setSignOptionId(final int signOptionId) {
        this.signOptionId = signOptionId;
    }

    public void setRepAgreementStateId(final Integer repAgreementStateId) {
        this.repAgreementStateId = repAgreementStateId;
    }

    public void setRepAgreements(final List<ShellRepAgreementDto> repAgreements) {
        this.repAgreements = repAgreements;
    }

    /**
     * Two instances are equal only when all fifteen fields match. Object fields are compared
     * null-safely, so null equals only null. repAgreements is compared with List.equals, so
     * element order and each element's own equals decide the outcome.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ShellReportRegisterDto)) return false;
        final ShellReportRegisterDto other = (ShellReportRegisterDto) o;
        // Asking the other object's canEqual keeps equality symmetric if a subclass narrows
        // canEqual to reject plain ShellReportRegisterDto instances.
        if (!other.canEqual((Object) this)) return false;
        // Comparing the primitive first lets a mismatch return before any object field is fetched
        // or compared.
        if (this.getSignOptionId() != other.getSignOptionId()) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$repAgreementStateId = this.getRepAgreementStateId();
        final Object other$repAgreementStateId = other.getRepAgreementStateId();
        if (this$repAgreementStateId == null ? other$repAgreementStateId != null : !this$repAgreementStateId.equals(other$repAgreementStateId))
            return false;
        final Object this$guid = this.getGuid();
        final Object other$guid = other.getGuid();
        if (this$guid == null ? other$guid != null : !this$guid.equals(other$guid)) return false;
        final Object this$dateReport = this.getDateReport();
        final Object other$dateReport = other.getDateReport();
        if (this$dateReport == null ? other$dateReport != null : !this$dateReport.equals(other$dateReport))
            return false;
        final Object this$dateCreate = this.getDateCreate();
        final Object other$dateCreate = other.getDateCreate();
        if (this$dateCreate == null ? other$dateCreate != null : !this$dateCreate.equals(other$dateCreate))
            return false;
        final Object this$dateModif = this.getDateModif();
        final Object other$dateModif = other.getDateModif();
        if (this$dateModif == null ? other$dateModif != null : !this$dateModif.equals(other$dateModif))
            return false;
        final Object this$pluginId = this.getPluginId();
        final Object other$pluginId = other.getPluginId();
        if (this$pluginId == null ? other$pluginId != null : !this$pluginId.equals(other$pluginId)) return false;
        final Object this$pluginVersion = this.getPluginVersion();
        final Object other$pluginVersion = other.getPluginVersion();
        if (this$pluginVersion == null ? other$pluginVersion != null : !this$pluginVersion.equals(other$pluginVersion))
            return false;
        final Object this$statusReportEnum = this.getStatusReportEnum();
        final Object other$statusReportEnum = other.getStatusReportEnum();
        if (this$statusReportEnum == null ? other$statusReportEnum != null : !this$statusReportEnum.equals(other$statusReportEnum))
            return false;
        final Object this$repName = this.getRepName();
        final Object other$repName = other.getRepName();
        if (this$repName == null ? other$repName != null : !this$repName.equals(other$repName)) return false;
        final Object this$formCode = this.getFormCode();
        final Object other$formCode = other.getFormCode();
        if (this$formCode == null ? other$formCode != null : !this$formCode.equals(other$formCode)) return false;
        final Object this$bic = this.getBic();
        final Object other$bic = other.getBic();
        if (this$bic == null ? other$bic != null : !this$bic.equals(other$bic)) return false;
        final Object this$pcRoute = this.getPcRoute();
        final Object other$pcRoute = other.getPcRoute();
        if (this$pcRoute == null ? other$pcRoute != null : !this$pcRoute.equals(other$pcRoute)) return false;
        final Object this$repAgreements = this.getRepAgreements();
        final Object other$repAgreements = other.getRepAgreements();
        if (this$repAgreements == null ? other$repAgreements != null : !this$repAgreements.equals(other$repAgreements))
            return false;
        return true;
    }

    /**
     * Hook called by equals on the other object. A subclass that adds state can return false here
     * for instances that are not of its own class.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ShellReportRegisterDto;
    }

    /**
     * Folds the fields in the same order as equals: start at 1, then for each field multiply by 59
     * and add its hash, or 43 for null. For a fresh instance with signOptionId 3, the first step
     * gives 1*59+3=62, and a null id then gives 62*59+43=3701. Int overflow wraps silently, which
     * leaves the hash usable.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getSignOptionId();
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $repAgreementStateId = this.getRepAgreementStateId();
        result = result * PRIME + ($repAgreementStateId == null ? 43 : $repAgreementStateId.hashCode());
        final Object $guid = this.getGuid();
        result = result * PRIME + ($guid == null ? 43 : $guid.hashCode());
        final Object $dateReport = this.getDateReport();
        result = result * PRIME + ($dateReport == null ? 43 : $dateReport.hashCode());
        final Object $dateCreate = this.getDateCreate();
        result = result * PRIME + ($dateCreate == null ? 43 : $dateCreate.hashCode());
        final Object $dateModif = this.getDateModif();
        result = result * PRIME + ($dateModif == null ? 43 : $dateModif.hashCode());
        final Object $pluginId = this.getPluginId();
        result = result * PRIME + ($pluginId == null ? 43 : $pluginId.hashCode());
        final Object $pluginVersion = this.getPluginVersion();
        result = result * PRIME + ($pluginVersion == null ? 43 : $pluginVersion.hashCode());
        // An enum's hash code comes from object identity, so this result can differ between JVM
        // runs even for equal data. Hash values of this class must not be stored or compared
        // across processes.
        final Object $statusReportEnum = this.getStatusReportEnum();
        result = result * PRIME + ($statusReportEnum == null ? 43 : $statusReportEnum.hashCode());
        final Object $repName = this.getRepName();
        result = result * PRIME + ($repName == null ? 43 : $repName.hashCode());
        final Object $formCode = this.getFormCode();
        result = result * PRIME + ($formCode == null ? 43 : $formCode.hashCode());
        final Object $bic = this.getBic();
        result = result * PRIME + ($bic == null ? 43 : $bic.hashCode());
        final Object $pcRoute = this.getPcRoute();
        result = result * PRIME + ($pcRoute == null ? 43 : $pcRoute.hashCode());
        final Object $repAgreements = this.getRepAgreements();
        result = result * PRIME + ($repAgreements == null ? 43 : $repAgreements.hashCode());
        return result;
    }

    /**
     * Prints every field, including the nested list through the list's own toString. Nothing is
     * masked, so every value appears wherever this object is logged.
     */
    @Override
    public String toString() {
        return "ShellReportRegisterDto(id=" + this.getId() + ", guid=" + this.getGuid() + ", dateReport=" + this.getDateReport() + ", dateCreate=" + this.getDateCreate() + ", dateModif=" + this.getDateModif() + ", pluginId=" + this.getPluginId() + ", pluginVersion=" + this.getPluginVersion() + ", statusReportEnum=" + this.getStatusReportEnum() + ", repName=" + this.getRepName() + ", formCode=" + this.getFormCode() + ", bic=" + this.getBic() + ", pcRoute=" + this.getPcRoute() + ", signOptionId=" + this.getSignOptionId() + ", repAgreementStateId=" + this.getRepAgreementStateId() + ", repAgreements=" + this.getRepAgreements() + ")";
    }
}
