/*
 * Represents an XML root element named OrgProfileWithHistory that holds a list of organization
 * entries. Lombok supplies its accessors, constructors, equality and string form.
 */
package ru.ixravik.uc.uccontainer.model.xml.organization;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "OrgProfileWithHistory")
@XmlAccessorType(XmlAccessType.FIELD)
public class OrgProfileWithHistoryXml {
    /**
     * This field has no annotation, so field access binds it under its own name, and each
     * orgProfile element adds one list entry.
     */
    List<OrganizationXmlDto> orgProfile;
}
