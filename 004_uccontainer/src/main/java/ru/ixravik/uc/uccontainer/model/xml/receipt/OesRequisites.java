/*
 * Carries the report requisites of a receipt as eleven attributes on the РеквОЭС element, all read
 * unqualified. One date and two date-times are converted by the imported adapters. Beyond the
 * generated accessors it adds getFormCode, which chooses between the ОКУД and КодФормы values and
 * prefers ОКУД when it holds text. With field access JAXB binds only the fields, so getFormCode is
 * never written to XML. It also takes no part in equals, hashCode or toString, which compare the
 * two raw fields instead.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.ixravik.uc.uccontainer.model.xml.LocalDateAdapter;
import ru.ixravik.uc.uccontainer.model.xml.LocalDateTimeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "РеквОЭС")
public class OesRequisites {

    /**
     * One of the two sources for getFormCode; it is used only when okud is null or the empty
     * string.
     */
    @XmlAttribute(name = "КодФормы")
    private String codeForm;

    /**
     * The preferred source for getFormCode whenever it is neither null nor the empty string.
     */
    @XmlAttribute(name = "ОКУД")
    private String okud;

    @XmlAttribute(name = "ВидОтчета")
    private String reportType;

    /**
     * A date-only attribute converted by LocalDateAdapter. The date-time attributes below use
     * LocalDateTimeAdapter instead, so the two kinds of value are parsed by separate code.
     */
    @XmlAttribute(name = "ОтчДата")
    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    private LocalDate reportDate;

    /**
     * Kept as a free string; no set of allowed values is enforced here.
     */
    @XmlAttribute(name = "Периодичность")
    private String periodicity;

    @XmlAttribute(name = "ВидОрг")
    private String organizationType;

    /**
     * Stored as text, so leading zeros in a code survive a round trip.
     */
    @XmlAttribute(name = "КодОрг")
    private String organizationCode;

    @XmlAttribute(name = "ОКАТО")
    private String okato;

    /**
     * Both timestamps are LocalDateTime values with no zone or offset, so turning them into an
     * Instant requires supplying a zone.
     */
    @XmlAttribute(name = "ДатаВремяФормирования")
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime dateTimeCreate;

    @XmlAttribute(name = "ДатаВремяРегистрации")
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime dateTimeRegistration;

    /**
     * Plain string; its format is not checked when it is read.
     */
    @XmlAttribute(name = "УникИдОЭС")
    private String guidOes;
    
    
    /**
     * Returns okud when it holds any text, otherwise codeForm. For okud "" and codeForm "A" the
     * result is "A", and for okud "B" it is "B" whatever codeForm holds. The result is null when
     * okud is null or empty and codeForm is also null.
     */
    public String getFormCode() {
               
        // The null test is what lets a missing okud fall back to codeForm: "".equals(null) is
        // false, so without that test the else branch would return null. A value made of spaces is
        // not empty and is returned unchanged.
        if ((getOkud() == null) || ("".equals(getOkud()))) {
            return this.getCodeForm();
        } else {
            return getOkud();
        }
        
    }
    
    

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    public String getCodeForm() {
        // Returns the raw value as read, with none of the fallback that getFormCode applies.
        return codeForm;
    }

    public String getOkud() {
        return okud;
    }

    public String getReportType() {
        return reportType;
    }

    public LocalDate getReportDate() {
        return reportDate;
    }

    public String getPeriodicity() {
        return periodicity;
    }

    public String getOrganizationType() {
        return organizationType;
    }

    public String getOrganizationCode() {
        return organizationCode;
    }

    public String getOkato() {
        return okato;
    }

    public LocalDateTime getDateTimeCreate() {
        return dateTimeCreate;
    }

    public LocalDateTime getDateTimeRegistration() {
        return dateTimeRegistration;
    }

    public String getGuidOes() {
        return guidOes;
    }

    public void setCodeForm(final String codeForm) {
        this.codeForm = codeForm;
    }

    /**
     * Setting okud to any nonempty string makes getFormCode ignore codeForm from then on.
     */
    public void setOkud(final String okud) {
        this.okud = okud;
    }

    public void setReportType(final String reportType) {
        this.reportType = reportType;
    }

    public void setReportDate(final LocalDate reportDate) {
        this.reportDate = reportDate;
    }

    public void setPeriodicity(final String periodicity) {
        this.periodicity = periodicity;
    }

    public void setOrganizationType(final String organizationType) {
        this.organizationType = organizationType;
    }

    public void setOrganizationCode(final String organizationCode) {
        this.organizationCode = organizationCode;
    }

    public void setOkato(final String okato) {
        this.okato = okato;
    }

    public void setDateTimeCreate(final LocalDateTime dateTimeCreate) {
        this.dateTimeCreate = dateTimeCreate;
    }

    public void setDateTimeRegistration(final LocalDateTime dateTimeRegistration) {
        this.dateTimeRegistration = dateTimeRegistration;
    }

    public void setGuidOes(final String guidOes) {
        this.guidOes = guidOes;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OesRequisites)) {
            return false;
        }
        OesRequisites other = (OesRequisites) o;
        // Defers to the other object's canEqual so that a subclass can refuse the match from
        // either side.
        if (!other.canEqual(this)) {
            return false;
        }
        // Compares codeForm and okud separately, so two objects with the same getFormCode can
        // still differ. For example, okud "B" with codeForm "A" is not equal to okud "B" with
        // codeForm null.
        Object this$codeForm = this.getCodeForm();
        Object other$codeForm = other.getCodeForm();
        if (this$codeForm == null ? other$codeForm != null : !this$codeForm.equals(other$codeForm)) {
            return false;
        }
        Object this$okud = this.getOkud();
        Object other$okud = other.getOkud();
        if (this$okud == null ? other$okud != null : !this$okud.equals(other$okud)) {
            return false;
        }
        Object this$reportType = this.getReportType();
        Object other$reportType = other.getReportType();
        if (this$reportType == null ? other$reportType != null : !this$reportType.equals(other$reportType)) {
            return false;
        }
        // LocalDate and LocalDateTime compare by exact value, so timestamps that differ by a
        // single nanosecond are unequal.
        Object this$reportDate = this.getReportDate();
        Object other$reportDate = other.getReportDate();
        if (this$reportDate == null ? other$reportDate != null : !this$reportDate.equals(other$reportDate)) {
            return false;
        }
        Object this$periodicity = this.getPeriodicity();
        Object other$periodicity = other.getPeriodicity();
        if (this$periodicity == null ? other$periodicity != null : !this$periodicity.equals(other$periodicity)) {
            return false;
        }
        Object this$organizationType = this.getOrganizationType();
        Object other$organizationType = other.getOrganizationType();
        if (this$organizationType == null ? other$organizationType != null : !this$organizationType.equals(other$organizationType)) {
            return false;
        }
        Object this$organizationCode = this.getOrganizationCode();
        Object other$organizationCode = other.getOrganizationCode();
        if (this$organizationCode == null ? other$organizationCode != null : !this$organizationCode.equals(other$organizationCode)) {
            return false;
        }
        Object this$okato = this.getOkato();
        Object other$okato = other.getOkato();
        if (this$okato == null ? other$okato != null : !this$okato.equals(other$okato)) {
            return false;
        }
        Object this$dateTimeCreate = this.getDateTimeCreate();
        Object other$dateTimeCreate = other.getDateTimeCreate();
        if (this$dateTimeCreate == null ? other$dateTimeCreate != null : !this$dateTimeCreate.equals(other$dateTimeCreate)) {
            return false;
        }
        Object this$dateTimeRegistration = this.getDateTimeRegistration();
        Object other$dateTimeRegistration = other.getDateTimeRegistration();
        if (this$dateTimeRegistration == null ? other$dateTimeRegistration != null : !this$dateTimeRegistration.equals(other$dateTimeRegistration)) {
            return false;
        }
        Object this$guidOes = this.getGuidOes();
        Object other$guidOes = other.getGuidOes();
        if (this$guidOes == null ? other$guidOes != null : !this$guidOes.equals(other$guidOes)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OesRequisites;
    }

    @Override
    public int hashCode() {
        // Sums eleven terms of result*59 plus the field hash, with 43 for null, in declaration
        // order. The int arithmetic wraps well before the eleventh term, which still gives a
        // usable hash but leaves the number impractical to work out by hand.
        int PRIME = 59;
        int result = 1;
        Object $codeForm = this.getCodeForm();
        result = result * PRIME + ($codeForm == null ? 43 : $codeForm.hashCode());
        Object $okud = this.getOkud();
        result = result * PRIME + ($okud == null ? 43 : $okud.hashCode());
        Object $reportType = this.getReportType();
        result = result * PRIME + ($reportType == null ? 43 : $reportType.hashCode());
        Object $reportDate = this.getReportDate();
        result = result * PRIME + ($reportDate == null ? 43 : $reportDate.hashCode());
        Object $periodicity = this.getPeriodicity();
        result = result * PRIME + ($periodicity == null ? 43 : $periodicity.hashCode());
        Object $organizationType = this.getOrganizationType();
        result = result * PRIME + ($organizationType == null ? 43 : $organizationType.hashCode());
        Object $organizationCode = this.getOrganizationCode();
        result = result * PRIME + ($organizationCode == null ? 43 : $organizationCode.hashCode());
        Object $okato = this.getOkato();
        result = result * PRIME + ($okato == null ? 43 : $okato.hashCode());
        Object $dateTimeCreate = this.getDateTimeCreate();
        result = result * PRIME + ($dateTimeCreate == null ? 43 : $dateTimeCreate.hashCode());
        Object $dateTimeRegistration = this.getDateTimeRegistration();
        result = result * PRIME + ($dateTimeRegistration == null ? 43 : $dateTimeRegistration.hashCode());
        Object $guidOes = this.getGuidOes();
        result = result * PRIME + ($guidOes == null ? 43 : $guidOes.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints the raw codeForm and okud but not the derived getFormCode.
        return "OesRequisites(codeForm=" + this.getCodeForm() + ", okud=" + this.getOkud() + ", reportType=" + this.getReportType() + ", reportDate=" + this.getReportDate() + ", periodicity=" + this.getPeriodicity() + ", organizationType=" + this.getOrganizationType() + ", organizationCode=" + this.getOrganizationCode() + ", okato=" + this.getOkato() + ", dateTimeCreate=" + this.getDateTimeCreate() + ", dateTimeRegistration=" + this.getDateTimeRegistration() + ", guidOes=" + this.getGuidOes() + ")";
    }

    // </editor-fold >
}
