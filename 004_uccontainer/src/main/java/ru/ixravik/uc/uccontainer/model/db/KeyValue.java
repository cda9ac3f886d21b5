/*
 * Maps one row of the uncl_core.keyvalue table to a JPA entity that pairs a string key with typed
 * value slots, a counter and an active flag. The database assigns the id on insert, so a new
 * instance has a null id until it is persisted and flushed. Identity depends on the id alone.
 * equals unwraps Hibernate proxies to compare persistent classes, and hashCode stays fixed per
 * class so an instance keeps its hash across persistence. deactivate clears the active flag, and
 * isActive reads it.
 */
package ru.ixravik.uc.uccontainer.model.db;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.proxy.HibernateProxy;

@Entity
@Table(schema = "uncl_core", name = "keyvalue")
public class KeyValue {
  /**
   * IDENTITY generation leaves id null until the insert runs. Until then, equals treats the
   * instance as distinct from every object except itself.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The non-id fields are package-private and start at 0 or 1, so a fresh instance carries these
   * defaults into the insert unless a setter replaces them. The four value slots below start as
   * null.
   */
  @Column(name = "foreign_id")
  Long foreignId = 0L;
  @Column(name = "parent_id")
  Long parentId = 0L;
  @Column(name = "active_from")
  Integer actriveFrom = 0;
  /**
   * 1 means active. isActive compares against exactly 1, so any other stored value, such as 2,
   * reads as inactive.
   */
  @Column(name = "is_active")
  Byte flActive = (byte) 1;
  @Column(name = "s_key")
  String key;
  @Column(name = "i_num")
  Long num = 0L;
  /**
   * The string, numeric, pointer and date value columns are independent, and nothing in this class
   * requires exactly one of them to be set.
   */
  @Column(name = "s_val")
  String stringVal;
  @Column(name = "n_val")
  BigDecimal numericVal;
  @Column(name = "p_val")
  Long pointerVal;
  @Column(name = "d_val")
  LocalDateTime dateVal;

  /**
   * This unboxes flActive, so flActive must be non-null; a null passed to setFlActive makes this
   * throw NullPointerException.
   */
  public boolean isActive() {
    return flActive == 1;
  }

  public void deactivate() {
    flActive = 0;
  }

  @Override
  public final boolean equals(Object o) {
    if ( this == o ) return true;
    if ( o == null ) return false;
    // Unwraps a Hibernate proxy to the entity class behind it, so a lazy proxy and a loaded
    // instance of the same row pass the class check.
    Class<?> oEffectiveClass = o instanceof HibernateProxy ?
        ( (HibernateProxy) o ).getHibernateLazyInitializer().getPersistentClass() : o.getClass();
    Class<?> thisEffectiveClass = this instanceof HibernateProxy ?
        ( (HibernateProxy) this ).getHibernateLazyInitializer().getPersistentClass() : this.getClass();
    if ( thisEffectiveClass != oEffectiveClass ) return false;
    KeyValue keyValue = (KeyValue) o;
    // Two distinct unsaved instances both have a null id and are never equal. Saved instances
    // match only when their ids are equal.
    return getId() != null &&
        Objects.equals( getId(), keyValue.getId() );
  }

  @Override
  public final int hashCode() {
    // Uses the persistent class rather than the id, so the hash does not change when the database
    // assigns the id. All KeyValue instances share one hash, which stays consistent with equals.
    return this instanceof HibernateProxy ?
        ( (HibernateProxy) this ).getHibernateLazyInitializer().getPersistentClass().hashCode() :
        getClass().hashCode();
  }

  public Long getId() {
    return this.id;
  }

  public Long getForeignId() {
    return this.foreignId;
  }

  public Long getParentId() {
    return this.parentId;
  }

  public Integer getActriveFrom() {
    return this.actriveFrom;
  }

  public Byte getFlActive() {
    return this.flActive;
  }

  public String getKey() {
    return this.key;
  }

  public Long getNum() {
    return this.num;
  }

  public String getStringVal() {
    return this.stringVal;
  }

  public BigDecimal getNumericVal() {
    return this.numericVal;
  }

  public Long getPointerVal() {
    return this.pointerVal;
  }

  public LocalDateTime getDateVal() {
    return this.dateVal;
  }

  public void setId(final Long id) {
    this.id = id;
  }

  public void setForeignId(final Long foreignId) {
    this.foreignId = foreignId;
  }

  public void setParentId(final Long parentId) {
    this.parentId = parentId;
  }

  public void setActriveFrom(final Integer actriveFrom) {
    this.actriveFrom = actriveFrom;
  }

  public void setFlActive(final Byte flActive) {
    this.flActive = flActive;
  }

  public void setKey(final String key) {
    this.key = key;
  }

  public void setNum(final Long num) {
    this.num = num;
  }

  public void setStringVal(final String stringVal) {
    this.stringVal = stringVal;
  }

  public void setNumericVal(final BigDecimal numericVal) {
    this.numericVal = numericVal;
  }

  public void setPointerVal(final Long pointerVal) {
    this.pointerVal = pointerVal;
  }

  public void setDateVal(final LocalDateTime dateVal) {
    this.dateVal = dateVal;
  }

  public String toString() {
    return "KeyValue(id=" + this.getId() + ", foreignId=" + this.getForeignId() + ", parentId=" + this
        .getParentId() + ", actriveFrom=" + this.getActriveFrom() + ", flActive=" + this.getFlActive() + ", key=" + this
        .getKey() + ", num=" + this.getNum() + ", stringVal=" + this.getStringVal() + ", numericVal=" + this
        .getNumericVal() + ", pointerVal=" + this.getPointerVal() + ", dateVal=" + this.getDateVal() + ")";
  }
}
