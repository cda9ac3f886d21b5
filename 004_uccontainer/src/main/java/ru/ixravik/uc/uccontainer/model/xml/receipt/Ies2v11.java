/*
 * Maps the ИЭС2 root element of namespace urn:cbr-ru:ies2:v1.1 with the same shape as the v1.2
 * binding, plus a second root attribute УникИдТК held in guidTk. JAXB fills the fields directly
 * and reuses the shared OesRequisites and OesData types for the child elements, which here are
 * matched in the v1.1 namespace. JAXB matches a root element by both name and namespace, so this
 * class and Ies2 each accept only their own namespace even though the local name is the same.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ИЭС2", namespace = "urn:cbr-ru:ies2:v1.1")
@XmlAccessorType(XmlAccessType.FIELD)
public class Ies2v11 {

    @XmlAttribute(name = "УникИдИЭС")
    private String guid;

    /**
     * A root attribute that the v1.2 binding does not have; it stays null when the document omits
     * it.
     */
    @XmlAttribute(name = "УникИдТК")
    private String guidTk;

    /**
     * The child element names match Ies2 and only the namespace differs. A child element in any
     * other namespace is not bound, which leaves this field null.
     */
    @XmlElement(name = "РеквОЭС", namespace = "urn:cbr-ru:ies2:v1.1")
    private OesRequisites oesRequisites;

    @XmlElement(name = "ДанныеОЭС", namespace = "urn:cbr-ru:ies2:v1.1")
    private OesData oesData;

    
        // <editor-fold defaultstate="collapsed" desc="Generated Data">
    public String getGuid() {
        return guid;
    }

    public String getGuidTk() {
        return guidTk;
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

    public void setGuidTk(final String guidTk) {
        this.guidTk = guidTk;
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
        // An Ies2 holding identical values is never equal to this object, because the check is
        // against this class alone.
        if (!(o instanceof Ies2v11)) {
            return false;
        }
        Ies2v11 other = (Ies2v11) o;
        // Lets a subclass that overrides canEqual reject the comparison from either side, so
        // equality stays symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$guid = getGuid();
        Object other$guid = other.getGuid();
        if (this$guid == null ? other$guid != null : !this$guid.equals(other$guid)) {
            return false;
        }
        Object this$guidTk = getGuidTk();
        Object other$guidTk = other.getGuidTk();
        if (this$guidTk == null ? other$guidTk != null : !this$guidTk.equals(other$guidTk)) {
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
        return other instanceof Ies2v11;
    }

    @Override
    public int hashCode() {
        // Uses the same 59/43 scheme as Ies2 but over four fields, so guidTk shifts every later
        // term. With all four fields null the result is 357642*59+43 = 21100921.
        int PRIME = 59;
        int result = 1;
        Object $guid = getGuid();
        result = result * PRIME + ($guid == null ? 43 : $guid.hashCode());
        Object $guidTk = getGuidTk();
        result = result * PRIME + ($guidTk == null ? 43 : $guidTk.hashCode());
        Object $oesRequisites = getOesRequisites();
        result = result * PRIME + ($oesRequisites == null ? 43 : $oesRequisites.hashCode());
        Object $oesData = getOesData();
        result = result * PRIME + ($oesData == null ? 43 : $oesData.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Ies2v11(guid=" + getGuid() + ", guidTk=" + getGuidTk() + ", oesRequisites=" + getOesRequisites() + ", oesData=" + getOesData() + ")";
    }

    // </editor-fold >
}
