/*
 * Holds eleven plain string settings for one entry point as a mutable bean with getters, setters
 * and value-based equals, hashCode and toString. Among them are a path to an XSD and a path to a
 * catalog XML file. No constructor is declared, so the implicit one leaves every field null except
 * reportTypeRus, which starts as an empty string. No setter validates or trims its input, so
 * callers get back exactly what they stored.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

public class XbrlEntryPointDto {

    /**
     * Fields have package access, so code in the same package can bypass the setters. Every field
     * here is a String with no checks on content.
     */
    String nfoType;

    String reportType;

    String reportPeriodType;

    /**
     * Kept as an ordinary string. Nothing here resolves the path or checks that the file exists,
     * so any such check belongs to the code that uses this value.
     */
    String pathToXsd;

    String nfoTypeFile;

    String reportTypeFile;

    String reportPeriodTypeFile;

    /**
     * Like pathToXsd, this is only stored text, not a validated location.
     */
    String pathCatalogXml;

    String nfoTypeRus;

    /**
     * The only field with an initializer. It stays non-null until a setter stores null, so reading
     * it on a fresh instance yields a string rather than null.
     */
    String reportTypeRus = "";

    String reportPeriodTypeRus;

    public String getNfoType() {
        return this.nfoType;
    }

    public String getReportType() {
        return this.reportType;
    }

    public String getReportPeriodType() {
        return this.reportPeriodType;
    }

    public String getPathToXsd() {
        return this.pathToXsd;
    }

    public String getNfoTypeFile() {
        return this.nfoTypeFile;
    }

    public String getReportTypeFile() {
        return this.reportTypeFile;
    }

    public String getReportPeriodTypeFile() {
        return this.reportPeriodTypeFile;
    }

    public String getPathCatalogXml() {
        return this.pathCatalogXml;
    }

    public String getNfoTypeRus() {
        return this.nfoTypeRus;
    }

    public String getReportTypeRus() {
        return this.reportTypeRus;
    }

    public String getReportPeriodTypeRus() {
        return this.reportPeriodTypeRus;
    }

    public void setNfoType(final String nfoType) {
        this.nfoType = nfoType;
    }

    public void setReportType(final String reportType) {
        this.reportType = reportType;
    }

    public void setReportPeriodType(final String reportPeriodType) {
        this.reportPeriodType = reportPeriodType;
    }

    public void setPathToXsd(final String pathToXsd) {
        this.pathToXsd = pathToXsd;
    }

    public void setNfoTypeFile(final String nfoTypeFile) {
        this.nfoTypeFile = nfoTypeFile;
    }

    public void setReportTypeFile(final String reportTypeFile) {
        this.reportTypeFile = reportTypeFile;
    }

    public void setReportPeriodTypeFile(final String reportPeriodTypeFile) {
        this.reportPeriodTypeFile = reportPeriodTypeFile;
    }

    public void setPathCatalogXml(final String pathCatalogXml) {
        this.pathCatalogXml = pathCatalogXml;
    }

    public void setNfoTypeRus(final String nfoTypeRus) {
        this.nfoTypeRus = nfoTypeRus;
    }

    /**
     * Accepts null as well, which removes the non-null starting value the initializer gave this
     * field.
     */
    public void setReportTypeRus(final String reportTypeRus) {
        this.reportTypeRus = reportTypeRus;
    }

    public void setReportPeriodTypeRus(final String reportPeriodTypeRus) {
        this.reportPeriodTypeRus = reportPeriodTypeRus;
    }

    /**
     * Compares all eleven strings with String.equals, so matching is case-sensitive and whitespace
     * counts. An empty reportTypeRus is not equal to a null one.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof XbrlEntryPointDto)) return false;
        final XbrlEntryPointDto other = (XbrlEntryPointDto) o;
        // Delegating to the other object's canEqual keeps equality symmetric if a subclass narrows
        // canEqual.
        if (!other.canEqual((Object) this)) return false;
        final Object this$nfoType = this.getNfoType();
        final Object other$nfoType = other.getNfoType();
        if (this$nfoType == null ? other$nfoType != null : !this$nfoType.equals(other$nfoType)) return false;
        final Object this$reportType = this.getReportType();
        final Object other$reportType = other.getReportType();
        if (this$reportType == null ? other$reportType != null : !this$reportType.equals(other$reportType))
            return false;
        final Object this$reportPeriodType = this.getReportPeriodType();
        final Object other$reportPeriodType = other.getReportPeriodType();
        if (this$reportPeriodType == null ? other$reportPeriodType != null : !this$reportPeriodType.equals(other$reportPeriodType))
            return false;
        final Object this$pathToXsd = this.getPathToXsd();
        final Object other$pathToXsd = other.getPathToXsd();
        if (this$pathToXsd == null ? other$pathToXsd != null : !this$pathToXsd.equals(other$pathToXsd)) return false;
        final Object this$nfoTypeFile = this.getNfoTypeFile();
        final Object other$nfoTypeFile = other.getNfoTypeFile();
        if (this$nfoTypeFile == null ? other$nfoTypeFile != null : !this$nfoTypeFile.equals(other$nfoTypeFile))
            return false;
        final Object this$reportTypeFile = this.getReportTypeFile();
        final Object other$reportTypeFile = other.getReportTypeFile();
        if (this$reportTypeFile == null ? other$reportTypeFile != null : !this$reportTypeFile.equals(other$reportTypeFile))
            return false;
        final Object this$reportPeriodTypeFile = this.getReportPeriodTypeFile();
        final Object other$reportPeriodTypeFile = other.getReportPeriodTypeFile();
        if (this$reportPeriodTypeFile == null ? other$reportPeriodTypeFile != null : !this$reportPeriodTypeFile.equals(other$reportPeriodTypeFile))
            return false;
        final Object this$pathCatalogXml = this.getPathCatalogXml();
        final Object other$pathCatalogXml = other.getPathCatalogXml();
        if (this$pathCatalogXml == null ? other$pathCatalogXml != null : !this$pathCatalogXml.equals(other$pathCatalogXml))
            return false;
        final Object this$nfoTypeRus = this.getNfoTypeRus();
        final Object other$nfoTypeRus = other.getNfoTypeRus();
        if (this$nfoTypeRus == null ? other$nfoTypeRus != null : !this$nfoTypeRus.equals(other$nfoTypeRus))
            return false;
        final Object this$reportTypeRus = this.getReportTypeRus();
        final Object other$reportTypeRus = other.getReportTypeRus();
        if (this$reportTypeRus == null ? other$reportTypeRus != null : !this$reportTypeRus.equals(other$reportTypeRus))
            return false;
        final Object this$reportPeriodTypeRus = this.getReportPeriodTypeRus();
        final Object other$reportPeriodTypeRus = other.getReportPeriodTypeRus();
        if (this$reportPeriodTypeRus == null ? other$reportPeriodTypeRus != null : !this$reportPeriodTypeRus.equals(other$reportPeriodTypeRus))
            return false;
        return true;
    }

    /**
     * Hook called by equals. A subclass adding fields can return false here to refuse equality
     * with plain instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof XbrlEntryPointDto;
    }

    /**
     * Uses the same field order as equals, multiplying by 59 and adding each string's hash, or 43
     * for null. With nfoType and reportType both null, the first two steps give 1*59+43=102, then
     * 102*59+43=6061.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $nfoType = this.getNfoType();
        result = result * PRIME + ($nfoType == null ? 43 : $nfoType.hashCode());
        final Object $reportType = this.getReportType();
        result = result * PRIME + ($reportType == null ? 43 : $reportType.hashCode());
        final Object $reportPeriodType = this.getReportPeriodType();
        result = result * PRIME + ($reportPeriodType == null ? 43 : $reportPeriodType.hashCode());
        final Object $pathToXsd = this.getPathToXsd();
        result = result * PRIME + ($pathToXsd == null ? 43 : $pathToXsd.hashCode());
        final Object $nfoTypeFile = this.getNfoTypeFile();
        result = result * PRIME + ($nfoTypeFile == null ? 43 : $nfoTypeFile.hashCode());
        final Object $reportTypeFile = this.getReportTypeFile();
        result = result * PRIME + ($reportTypeFile == null ? 43 : $reportTypeFile.hashCode());
        final Object $reportPeriodTypeFile = this.getReportPeriodTypeFile();
        result = result * PRIME + ($reportPeriodTypeFile == null ? 43 : $reportPeriodTypeFile.hashCode());
        final Object $pathCatalogXml = this.getPathCatalogXml();
        result = result * PRIME + ($pathCatalogXml == null ? 43 : $pathCatalogXml.hashCode());
        final Object $nfoTypeRus = this.getNfoTypeRus();
        result = result * PRIME + ($nfoTypeRus == null ? 43 : $nfoTypeRus.hashCode());
        final Object $reportTypeRus = this.getReportTypeRus();
        result = result * PRIME + ($reportTypeRus == null ? 43 : $reportTypeRus.hashCode());
        final Object $reportPeriodTypeRus = this.getReportPeriodTypeRus();
        result = result * PRIME + ($reportPeriodTypeRus == null ? 43 : $reportPeriodTypeRus.hashCode());
        return result;
    }

    /**
     * Strings are printed without quotes, so a null field and the literal text null look the same
     * in the output, and an empty reportTypeRus shows nothing after its equals sign.
     */
    @Override
    public String toString() {
        return "XbrlEntryPointDto(nfoType=" + this.getNfoType() + ", reportType=" + this.getReportType() + ", reportPeriodType=" + this.getReportPeriodType() + ", pathToXsd=" + this.getPathToXsd() + ", nfoTypeFile=" + this.getNfoTypeFile() + ", reportTypeFile=" + this.getReportTypeFile() + ", reportPeriodTypeFile=" + this.getReportPeriodTypeFile() + ", pathCatalogXml=" + this.getPathCatalogXml() + ", nfoTypeRus=" + this.getNfoTypeRus() + ", reportTypeRus=" + this.getReportTypeRus() + ", reportPeriodTypeRus=" + this.getReportPeriodTypeRus() + ")";
    }
}
