/*
 * Maps the profile's property settings, all read as XML attributes rather than child elements;
 * required=true only marks them required in a generated schema.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class Properties {
    @XmlAttribute(name = "exitConfirmation", required = true)
    private Boolean exitConfirmation;
  
    @XmlAttribute(name = "saveFilters", required = true)
    private Boolean saveFilters;
    
    @XmlAttribute(name = "saveTableSizes", required = true)
    private Boolean saveTableSizes;
    
    /**
     * Being a primitive int, a missing maxMemory attribute leaves 0, while the Boolean attributes
     * stay null.
     */
    @XmlAttribute(name = "maxMemory", required = true)
    private int maxMemory;

}
