/*
 * Maps the ИЭС2 root element of namespace urn:cbr-ru:ies2:v1.2 to a mutable JAXB bean whose fields
 * are bound directly. Unmarshalling fills guid from the УникИдИЭС attribute and the two child
 * objects from РеквОЭС and ДанныеОЭС without calling the setters. The child types carry the
 * remaining attributes and messages. Equals, hashCode and toString read all three fields through
 * the getters, so value comparison reaches into both nested objects.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ИЭС2", namespace = "urn:cbr-ru:ies2:v1.2")
@XmlAccessorType(XmlAccessType.FIELD)
public class Ies2 {
    
    
    /**
     * Declared without a namespace, so it is read as an unqualified attribute on the root element;
     * the field stays null when the attribute is absent.
     */
    @XmlAttribute(name = "УникИдИЭС")
    private String guid;
    
    @XmlElement(name = "РеквОЭС", namespace = "urn:cbr-ru:ies2:v1.2")
    private OesRequisites oesRequisites;
    
    @XmlElement(name = "ДанныеОЭС", namespace = "urn:cbr-ru:ies2:v1.2")
    private OesData oesData;

    
    
     //<editor-fold defaultstate="collapsed" desc="Generated Data">
    public String getGuid() {
        return guid;
    }

    public OesRequisites getOesRequisites() {
        return oesRequisites;
    }

    public OesData getOesData() {
        return oesData;
    }

    public void setGuid(final String guid) {
        this.guid = guid;
    }

    public void setOesRequisites(final OesRequisites oesRequisites) {
        this.oesRequisites = oesRequisites;
    }

    public void setOesData(final OesData oesData) {
        this.oesData = oesData;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // An Ies2v11 or any other class fails here even when every field value matches.
        if (!(o instanceof Ies2)) {
            return false;
        }
        Ies2 other = (Ies2) o;
        // Asking the other object lets a subclass that overrides canEqual refuse equality from
        // either side, which keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$guid = getGuid();
        Object other$guid = other.getGuid();
        if (this$guid == null ? other$guid != null : !this$guid.equals(other$guid)) {
            return false;
        }
        Object this$oesRequisites = getOesRequisites();
        Object other$oesRequisites = other.getOesRequisites();
        if (this$oesRequisites == null ? other$oesRequisites != null : !this$oesRequisites.equals(other$oesRequisites)) {
            return false;
        }
        Object this$oesData = getOesData();
        Object other$oesData = other.getOesData();
        if (this$oesData == null ? other$oesData != null : !this$oesData.equals(other$oesData)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Ies2;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result*59 plus its hash, with 43 for null. With all three fields
        // null this gives ((1*59+43)*59+43)*59+43 = 357642, and larger values wrap silently on int
        // overflow.
        int PRIME = 59;
        int result = 1;
        Object $guid = getGuid();
        result = result * PRIME + ($guid == null ? 43 : $guid.hashCode());
        Object $oesRequisites = getOesRequisites();
        result = result * PRIME + ($oesRequisites == null ? 43 : $oesRequisites.hashCode());
        Object $oesData = getOesData();
        result = result * PRIME + ($oesData == null ? 43 : $oesData.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Ies2(guid=" + getGuid() + ", oesRequisites=" + getOesRequisites() + ", oesData=" + getOesData() + ")";
    }
    // </editor-fold >

    
}
