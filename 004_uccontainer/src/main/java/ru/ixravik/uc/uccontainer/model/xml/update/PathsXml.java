/*
 * Binds a "paths" XML element that groups a source location, one delta element, a list of plugin
 * elements and an nsi element. A single JAXB unmarshal fills the whole tree through field access,
 * including the nested DeltaPath and PluginPathXml objects. Only getSource does more than return
 * its field: it normalizes the source to end in one slash. equals, hashCode and toString all go
 * through getSource, so they see the normalized value rather than the raw one.
 */
package ru.ixravik.uc.uccontainer.model.xml.update;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.UpdateNsi;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlRootElement(name = "paths")
@XmlAccessorType (XmlAccessType.FIELD)
public class PathsXml {
    @XmlElement(name = "source")
    private String source;
    @XmlElement(name = "delta")
    private DeltaPath deltaPath;
    // Each plugins element in the XML becomes one list entry, in document order, even though each
    // entry is a PluginPathXml.
    @XmlElement(name = "plugins")
    private List<PluginPathXml> pluginXml;
    @XmlElement(name = "nsi")
    private UpdateNsi updateNsi;

    // Trims the value and appends "/" only when it is missing: "upd " gives "upd/",
    // "upd/" is returned as is, and null stays null.
    public String getSource() {
        // JAXB uses field access, so marshalling writes the raw stored value, not this normalized
        // form. Calling the getter twice trims twice but gives the same result.
        return source == null ? null : source.trim().endsWith("/") ? source.trim() : source.trim() + "/";
    }
    public DeltaPath getDeltaPath() {
        return deltaPath;
    }
    public List<PluginPathXml> getPluginXml() {
        return pluginXml;
    }
    public UpdateNsi getUpdateNsi() {
        return updateNsi;
    }
    public void setSource(String source) {
        this.source = source;
    }
    public void setDeltaPath(DeltaPath deltaPath) {
        this.deltaPath = deltaPath;
    }
    public void setPluginXml(List<PluginPathXml> pluginXml) {
        this.pluginXml = pluginXml;
    }
    public void setUpdateNsi(UpdateNsi updateNsi) {
        this.updateNsi = updateNsi;
    }
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PathsXml)) return false;
        final PathsXml other = (PathsXml) o;
        if (!other.canEqual((Object) this)) return false;
        // Sources are compared after normalization, so "upd" and "upd/" count as equal. hashCode
        // also reads getSource, so such objects still hash alike.
        final Object this$source = getSource();
        final Object other$source = other.getSource();
        if (this$source == null ? other$source != null : !this$source.equals(other$source)) return false;
        // This step defers to DeltaPath.equals, which compares all six of its fields.
        final Object this$deltaPath = getDeltaPath();
        final Object other$deltaPath = other.getDeltaPath();
        if (this$deltaPath == null ? other$deltaPath != null : !this$deltaPath.equals(other$deltaPath)) return false;
        // The list comparison follows List.equals, so the same plugins in a different order make
        // the objects unequal.
        final Object this$pluginXml = getPluginXml();
        final Object other$pluginXml = other.getPluginXml();
        if (this$pluginXml == null ? other$pluginXml != null : !this$pluginXml.equals(other$pluginXml)) return false;
        final Object this$updateNsi = getUpdateNsi();
        final Object other$updateNsi = other.getUpdateNsi();
        if (this$updateNsi == null ? other$updateNsi != null : !this$updateNsi.equals(other$updateNsi)) return false;
        return true;
    }
    protected boolean canEqual(final Object other) {
        return other instanceof PathsXml;
    }
    @Override
    public int hashCode() {
        // Uses the same fold as the other model classes: result*59 plus each part's hash, or 43
        // for null. It reads getSource, so trailing-space and missing-slash variants of the same
        // source give the same hash.
        final int PRIME = 59;
        int result = 1;
        final Object $source = getSource();
        result = result * PRIME + ($source == null ? 43 : $source.hashCode());
        final Object $deltaPath = getDeltaPath();
        result = result * PRIME + ($deltaPath == null ? 43 : $deltaPath.hashCode());
        final Object $pluginXml = getPluginXml();
        result = result * PRIME + ($pluginXml == null ? 43 : $pluginXml.hashCode());
        final Object $updateNsi = getUpdateNsi();
        result = result * PRIME + ($updateNsi == null ? 43 : $updateNsi.hashCode());
        return result;
    }
    @Override
    public String toString() {
        // Shows the normalized source and relies on the nested objects' own toString for the
        // delta, the plugin list and the nsi part.
        return "PathsXml(source=" + this.getSource() + ", deltaPath=" + this.getDeltaPath() + ", pluginXml=" + this.getPluginXml() + ", updateNsi=" + this.getUpdateNsi() + ")";
    }
}
