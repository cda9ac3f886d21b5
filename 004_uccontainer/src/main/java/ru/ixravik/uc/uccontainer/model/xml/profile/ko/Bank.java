/*
 * Binds one bank element: a set of plain string child elements plus three nested chief, accountant
 * and control elements, each field filled directly from the child element named in its annotation.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile.ko;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class Bank {

  @XmlElement(name = "bik")
  private String bik;
  
  /**
   * Hyphenated XML names such as real-bik, link-bik and bnk-pzn map to camel-case fields; the
   * explicit names mean a field can be renamed without changing the XML.
   */
  @XmlElement(name = "real-bik")
  private String realBik;
  
  @XmlElement(name = "link-bik")
  private String linkBik;
  
  @XmlElement(name = "regnom")
  private String regnom;
  
  @XmlElement(name = "fname")
  private String fname;
  
  @XmlElement(name = "addr")
  private String addr;
  
  @XmlElement(name = "okpo")
  private String okpo;
  
  @XmlElement(name = "okato")
  private String okato;
  
  @XmlElement(name = "bnk-pzn")
  private String bnkPzn;
  
  @XmlElement(name = "ogrn")
  private String ogrn;

  /**
   * A missing chief, accountant or control element leaves the matching field null.
   */
  @XmlElement(name = "chief")
  private Chief chief;

  @XmlElement(name = "accountant")
  private Accountant accountant;

  @XmlElement(name = "control")
  private Control control;
  
}
