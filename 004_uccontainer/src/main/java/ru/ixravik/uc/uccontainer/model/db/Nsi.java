/*
 * Holds one descriptor record as a plain mutable bean with no persistence annotations. The record
 * has an id, a numeric ouid, names, a version string, three dates, two Boolean flags and several
 * text attributes. Unlike the id-based entities in this package, equality and hashing use all
 * fifteen fields, so two separately built instances with identical values are equal. canEqual lets
 * a subclass opt out of equality with Nsi and keeps equals symmetric. Every field has a setter and
 * feeds hashCode, so changing any field after the object is placed in a hash-based collection
 * changes its hash.
 */
package ru.ixravik.uc.uccontainer.model.db;

import java.time.LocalDate;

public class Nsi {

  /**
   * Every field uses a wrapper or reference type, so null is a valid value, and equals and
   * hashCode handle null for each field.
   */
  private Long id;
  private Integer ouid;
  private String nameRus;
  private String tblName;
  private String version;
  private LocalDate dateStart;
  private LocalDate dateSchema;
  private LocalDate dateRelease;
  private String description;
  private String complects;
  private Boolean readOnly;
  private Boolean historicity;
  private String alias;
  private String category;
  private String zipName;

  public Long getId() {
    return this.id;
  }

  public Integer getOuid() {
    return this.ouid;
  }

  public String getNameRus() {
    return this.nameRus;
  }

  public String getTblName() {
    return this.tblName;
  }

  public String getVersion() {
    return this.version;
  }

  public LocalDate getDateStart() {
    return this.dateStart;
  }

  public LocalDate getDateSchema() {
    return this.dateSchema;
  }

  public LocalDate getDateRelease() {
    return this.dateRelease;
  }

  public String getDescription() {
    return this.description;
  }

  public String getComplects() {
    return this.complects;
  }

  public Boolean getReadOnly() {
    return this.readOnly;
  }

  public Boolean getHistoricity() {
    return this.historicity;
  }

  public String getAlias() {
    return this.alias;
  }

  public String getCategory() {
    return this.category;
  }

  public String getZipName() {
    return this.zipName;
  }

  public void setId(final Long id) {
    this.id = id;
  }

  public void setOuid(final Integer ouid) {
    this.ouid = ouid;
  }

  public void setNameRus(final String nameRus) {
    this.nameRus = nameRus;
  }

  public void setTblName(final String tblName) {
    this.tblName = tblName;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  public void setDateStart(final LocalDate dateStart) {
    this.dateStart = dateStart;
  }

  public void setDateSchema(final LocalDate dateSchema) {
    this.dateSchema = dateSchema;
  }

  public void setDateRelease(final LocalDate dateRelease) {
    this.dateRelease = dateRelease;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public void setComplects(final String complects) {
    this.complects = complects;
  }

  public void setReadOnly(final Boolean readOnly) {
    this.readOnly = readOnly;
  }

  public void setHistoricity(final Boolean historicity) {
    this.historicity = historicity;
  }

  public void setAlias(final String alias) {
    this.alias = alias;
  }

  public void setCategory(final String category) {
    this.category = category;
  }

  public void setZipName(final String zipName) {
    this.zipName = zipName;
  }

  /**
   * Checks fields in a fixed order and returns false at the first mismatch. Two nulls count as
   * equal, while a null and a non-null count as different.
   */
  public boolean equals(final Object o) {
    if (o == this) return true;
    // instanceof accepts subclasses and rejects null, so equals(null) returns false without a
    // separate null check.
    if (!(o instanceof Nsi)) return false;
    final Nsi other = (Nsi) o;
    // Asks the other object whether it accepts this one. A subclass whose canEqual requires its
    // own type returns false here, so a.equals(b) and b.equals(a) give the same answer.
    if (!other.canEqual((Object) this)) return false;
    // Here id is just one field among many: two records with the same id but a different version
    // are not equal.
    final Object this$id = this.getId();
    final Object other$id = other.getId();
    // When this value is null, the fields differ only if the other value is non-null. Otherwise
    // the check delegates to the value's own equals, which returns false for a null argument.
    if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
    final Object this$ouid = this.getOuid();
    final Object other$ouid = other.getOuid();
    if (this$ouid == null ? other$ouid != null : !this$ouid.equals(other$ouid)) return false;
    final Object this$readOnly = this.getReadOnly();
    final Object other$readOnly = other.getReadOnly();
    if (this$readOnly == null ? other$readOnly != null : !this$readOnly.equals(other$readOnly)) return false;
    final Object this$historicity = this.getHistoricity();
    final Object other$historicity = other.getHistoricity();
    if (this$historicity == null ? other$historicity != null : !this$historicity.equals(other$historicity))
      return false;
    final Object this$nameRus = this.getNameRus();
    final Object other$nameRus = other.getNameRus();
    if (this$nameRus == null ? other$nameRus != null : !this$nameRus.equals(other$nameRus)) return false;
    final Object this$tblName = this.getTblName();
    final Object other$tblName = other.getTblName();
    if (this$tblName == null ? other$tblName != null : !this$tblName.equals(other$tblName)) return false;
    final Object this$version = this.getVersion();
    final Object other$version = other.getVersion();
    if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
    // LocalDate.equals compares the calendar date, so two separately created LocalDate objects for
    // the same day match.
    final Object this$dateStart = this.getDateStart();
    final Object other$dateStart = other.getDateStart();
    if (this$dateStart == null ? other$dateStart != null : !this$dateStart.equals(other$dateStart)) return false;
    final Object this$dateSchema = this.getDateSchema();
    final Object other$dateSchema = other.getDateSchema();
    if (this$dateSchema == null ? other$dateSchema != null : !this$dateSchema.equals(other$dateSchema)) return false;
    final Object this$dateRelease = this.getDateRelease();
    final Object other$dateRelease = other.getDateRelease();
    if (this$dateRelease == null ? other$dateRelease != null : !this$dateRelease.equals(other$dateRelease))
      return false;
    final Object this$description = this.getDescription();
    final Object other$description = other.getDescription();
    if (this$description == null ? other$description != null : !this$description.equals(other$description))
      return false;
    final Object this$complects = this.getComplects();
    final Object other$complects = other.getComplects();
    if (this$complects == null ? other$complects != null : !this$complects.equals(other$complects)) return false;
    final Object this$alias = this.getAlias();
    final Object other$alias = other.getAlias();
    if (this$alias == null ? other$alias != null : !this$alias.equals(other$alias)) return false;
    final Object this$category = this.getCategory();
    final Object other$category = other.getCategory();
    if (this$category == null ? other$category != null : !this$category.equals(other$category)) return false;
    final Object this$zipName = this.getZipName();
    final Object other$zipName = other.getZipName();
    if (this$zipName == null ? other$zipName != null : !this$zipName.equals(other$zipName)) return false;
    return true;
  }

  /**
   * A subclass that adds fields to equality should override this to require its own type, so that
   * a plain Nsi never equals it.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof Nsi;
  }

  public int hashCode() {
    // Multiplies the running result by 59 before adding each field, so field order affects the
    // hash. Using the same fields as equals makes equal objects hash alike.
    final int PRIME = 59;
    int result = 1;
    final Object $id = this.getId();
    // A null field adds 43 in place of a hash. With id and ouid both null, the result goes from 1
    // to 1*59+43 = 102, then to 102*59+43 = 6061.
    result = result * PRIME + ($id == null ? 43 : $id.hashCode());
    final Object $ouid = this.getOuid();
    result = result * PRIME + ($ouid == null ? 43 : $ouid.hashCode());
    final Object $readOnly = this.getReadOnly();
    result = result * PRIME + ($readOnly == null ? 43 : $readOnly.hashCode());
    final Object $historicity = this.getHistoricity();
    result = result * PRIME + ($historicity == null ? 43 : $historicity.hashCode());
    final Object $nameRus = this.getNameRus();
    result = result * PRIME + ($nameRus == null ? 43 : $nameRus.hashCode());
    final Object $tblName = this.getTblName();
    result = result * PRIME + ($tblName == null ? 43 : $tblName.hashCode());
    final Object $version = this.getVersion();
    result = result * PRIME + ($version == null ? 43 : $version.hashCode());
    final Object $dateStart = this.getDateStart();
    result = result * PRIME + ($dateStart == null ? 43 : $dateStart.hashCode());
    final Object $dateSchema = this.getDateSchema();
    result = result * PRIME + ($dateSchema == null ? 43 : $dateSchema.hashCode());
    final Object $dateRelease = this.getDateRelease();
    result = result * PRIME + ($dateRelease == null ? 43 : $dateRelease.hashCode());
    final Object $description = this.getDescription();
    result = result * PRIME + ($description == null ? 43 : $description.hashCode());
    final Object $complects = this.getComplects();
    result = result * PRIME + ($complects == null ? 43 : $complects.hashCode());
    final Object $alias = this.getAlias();
    result = result * PRIME + ($alias == null ? 43 : $alias.hashCode());
    final Object $category = this.getCategory();
    result = result * PRIME + ($category == null ? 43 : $category.hashCode());
    final Object $zipName = this.getZipName();
    // int arithmetic wraps silently on overflow after a few fields, so the final hash can be
    // negative, which hash-based collections accept.
    result = result * PRIME + ($zipName == null ? 43 : $zipName.hashCode());
    return result;
  }

  /**
   * Lists all fields in declaration order, and null fields print as the word null.
   */
  public String toString() {
    return "Nsi(id=" + this.getId() + ", ouid=" + this.getOuid() + ", nameRus=" + this.getNameRus() + ", tblName=" + this.getTblName() + ", version=" + this.getVersion() + ", dateStart=" + this.getDateStart() + ", dateSchema=" + this.getDateSchema() + ", dateRelease=" + this.getDateRelease() + ", description=" + this.getDescription() + ", complects=" + this.getComplects() + ", readOnly=" + this.getReadOnly() + ", historicity=" + this.getHistoricity() + ", alias=" + this.getAlias() + ", category=" + this.getCategory() + ", zipName=" + this.getZipName() + ")";
  }
}
