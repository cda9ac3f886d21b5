/*
 * Maps the root element of an XBRL instance document for JAXB and binds only its schemaRef child
 * into a single field. equals, hashCode and toString are value-based over that one field.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root is matched by both local name and namespace, so an xbrl element in any other namespace
 * does not match this declaration.
 */
@XmlRootElement(name = "xbrl", namespace = "http://www.xbrl.org/2003/instance")
@XmlAccessorType(XmlAccessType.FIELD)
public class XbrlReportFile {

    /**
     * FIELD access makes JAXB bind this field directly rather than through the getter and setter.
     * The child must be in the linkbase namespace, not the root's instance namespace, or this
     * field stays null.
     */
    @XmlElement(name = "schemaRef", namespace = "http://www.xbrl.org/2003/linkbase")
    XbrlReportFileAttr schemaRef;

    public XbrlReportFileAttr getSchemaRef() {
        return this.schemaRef;
    }

    public void setSchemaRef(final XbrlReportFileAttr schemaRef) {
        this.schemaRef = schemaRef;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof XbrlReportFile)) return false;
        final XbrlReportFile other = (XbrlReportFile) o;
        // Delegating to the other object's canEqual keeps equality symmetric when a subclass
        // overrides canEqual.
        if (!other.canEqual((Object) this)) return false;
        final Object this$schemaRef = this.getSchemaRef();
        final Object other$schemaRef = other.getSchemaRef();
        if (this$schemaRef == null ? other$schemaRef != null : !this$schemaRef.equals(other$schemaRef)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof XbrlReportFile;
    }

    /**
     * With no schemaRef the hash is 1*59+43=102; otherwise it depends on XbrlReportFileAttr's own
     * hashCode.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $schemaRef = this.getSchemaRef();
        result = result * PRIME + ($schemaRef == null ? 43 : $schemaRef.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "XbrlReportFile(schemaRef=" + this.getSchemaRef() + ")";
    }
}
