/*
 * Maps one row of uncl_core.machine_read_poa to a JPA entity that holds the ids and names of an
 * XML file and its signature file. The class is marked deprecated for removal. Each row links
 * one-to-one to a PrivateCertificate, which owns the relationship and is loaded eagerly along with
 * this entity. Identity follows the database-generated Integer id, using the same proxy-aware
 * equals and class-based hashCode as KeyValue.
 */
package ru.ixravik.uc.uccontainer.model.db;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.proxy.HibernateProxy;

@Entity
@Table(schema = "uncl_core", name = "machine_read_poa")
@Deprecated(forRemoval = true)
public class MachineReadPoa {
  /**
   * IDENTITY generation keeps id null until the insert. Until then, equals matches only the same
   * reference.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer id;
  @Column(name = "file_id")
  private Long xmlFileId;
  @Column(name = "sig_file_id")
  private Long sigFileId;
  @Column(name = "file_name")
  private String xmlFileName;
  @Column(name = "sig_file_name")
  private String sigFileName;
  /**
   * mappedBy makes the machineReadPoa field of PrivateCertificate the owning side, so the database
   * link follows that field and setting only this side is not written on flush. EAGER loads the
   * certificate together with this row.
   */
  @OneToOne(mappedBy = "machineReadPoa", fetch = FetchType.EAGER)
  private PrivateCertificate privateCertificate;

  public MachineReadPoa(Long xmlFileId,
                        Long sigFileId,
                        String xmlFileName,
                        String sigFileName
  ) {
    this.xmlFileId = xmlFileId;
    this.sigFileId = sigFileId;
    this.xmlFileName = xmlFileName;
    this.sigFileName = sigFileName;
  }

  /**
   * Sets only the two names and leaves both file ids null; setXmlFileId and setSigFileId can fill
   * the ids later.
   */
  public MachineReadPoa(String xmlFileName,
                        String sigFileName) {
    this.xmlFileName = xmlFileName;
    this.sigFileName = sigFileName;
  }

  @Override
  public final boolean equals(Object o) {
    if ( this == o ) return true;
    if ( o == null ) return false;
    // Compares the classes behind any Hibernate proxy, so a proxy and a loaded instance of the
    // same row are treated alike.
    Class<?> oEffectiveClass = o instanceof HibernateProxy ?
        ( (HibernateProxy) o ).getHibernateLazyInitializer().getPersistentClass() : o.getClass();
    Class<?> thisEffectiveClass = this instanceof HibernateProxy ?
        ( (HibernateProxy) this ).getHibernateLazyInitializer().getPersistentClass() : this.getClass();
    if ( thisEffectiveClass != oEffectiveClass ) return false;
    MachineReadPoa that = (MachineReadPoa) o;
    // Two unsaved instances both have a null id, so they are never equal unless they are the same
    // reference.
    return getId() != null &&
        Objects.equals( getId(), that.getId() );
  }

  @Override
  public final int hashCode() {
    // The hash depends only on the class, so it stays the same before and after the id is
    // assigned, which keeps instances findable in hash sets across a save.
    return this instanceof HibernateProxy ?
        ( (HibernateProxy) this ).getHibernateLazyInitializer().getPersistentClass().hashCode() :
        getClass().hashCode();
  }

  public Integer getId() {
    return this.id;
  }

  public Long getXmlFileId() {
    return this.xmlFileId;
  }

  public Long getSigFileId() {
    return this.sigFileId;
  }

  public String getXmlFileName() {
    return this.xmlFileName;
  }

  public String getSigFileName() {
    return this.sigFileName;
  }

  public PrivateCertificate getPrivateCertificate() {
    return this.privateCertificate;
  }

  public void setId(final Integer id) {
    this.id = id;
  }

  public void setXmlFileId(final Long xmlFileId) {
    this.xmlFileId = xmlFileId;
  }

  public void setSigFileId(final Long sigFileId) {
    this.sigFileId = sigFileId;
  }

  public void setXmlFileName(final String xmlFileName) {
    this.xmlFileName = xmlFileName;
  }

  public void setSigFileName(final String sigFileName) {
    this.sigFileName = sigFileName;
  }

  public void setPrivateCertificate(final PrivateCertificate privateCertificate) {
    this.privateCertificate = privateCertificate;
  }

  /**
   * Includes the certificate's own toString, so printing this entity also prints the eagerly
   * loaded certificate.
   */
  public String toString() {
    return "MachineReadPoa(id=" + this.getId() + ", xmlFileId=" + this.getXmlFileId() + ", sigFileId=" + this
        .getSigFileId() + ", xmlFileName=" + this.getXmlFileName() + ", sigFileName=" + this.getSigFileName() + ", privateCertificate=" + this
        .getPrivateCertificate() + ")";
  }

  /**
   * JPA needs a no-argument constructor to instantiate the entity when it reads rows.
   */
  public MachineReadPoa() {
  }
}
