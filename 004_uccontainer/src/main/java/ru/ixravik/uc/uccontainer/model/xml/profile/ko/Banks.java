/*
 * Root element for a list of banks; since @XmlRootElement gives no name, the element name defaults
 * to one derived from the class name, banks.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile.ko;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class Banks {
  
  /**
   * No wrapper is used, so each bank element sits directly under the root.
   */
  @XmlElement(name = "bank")
  private List<Bank> banks;

}
