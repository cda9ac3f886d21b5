/*
 * Binds one plugin entry of a paths element into ten strings: the plugin's name, id and path, an
 * archive, an update file, and release, update, md, nsi and misc paths. JAXB writes the XML
 * straight onto the fields. It repeats the archive, update_file, path_release, path_update and
 * path_misc elements of DeltaPath, and adds the plugin identity and the md and nsi paths.
 * @NoArgsConstructor supplies the constructor JAXB needs, and @AllArgsConstructor takes all ten
 * values in field declaration order. equals, hashCode and toString each read all ten fields
 * through the getters in that same order.
 */
package ru.ixravik.uc.uccontainer.model.xml.update;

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
@XmlRootElement(name = "plugin")
@XmlAccessorType (XmlAccessType.FIELD)
public class PluginPathXml {
    // Field declaration order fixes the parameter order of the Lombok all-args constructor. All
    // ten parameters are String, so reordering or inserting a field still compiles but silently
    // shifts which argument lands in which field.
    @XmlElement(name = "plugin_name")
     String pluginName;
    @XmlElement(name = "plugin_id")
     String pluginId;
    // The element is path_plugin while the field is pluginPath, so a search by only one of the two
    // names misses the other.
    @XmlElement(name = "path_plugin")
     String pluginPath;
    @XmlElement(name = "archive")
     String archive;
    @XmlElement(name = "update_file")
     String updateFile;

    @XmlElement(name = "path_release")
     String pathRelease;
    @XmlElement(name = "path_update")
     String pathUpdate;
    // The md and nsi paths exist only on plugin entries. A DeltaPath has no counterpart for them.
    @XmlElement(name = "path_md")
     String pathMd;
    @XmlElement(name = "path_nsi")
     String pathNsi;
    @XmlElement(name = "path_misc")
     String pathMisc;

    public String getPluginName() {
        return pluginName;
    }
    public String getPluginId() {
        return pluginId;
    }
    public String getPluginPath() {
        return pluginPath;
    }
    public String getArchive() {
        return archive;
    }
    public String getUpdateFile() {
        return updateFile;
    }
    public String getPathRelease() {
        return pathRelease;
    }
    public String getPathUpdate() {
        return pathUpdate;
    }
    public String getPathMd() {
        return pathMd;
    }
    public String getPathNsi() {
        return pathNsi;
    }
    public String getPathMisc() {
        return pathMisc;
    }
    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }
    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }
    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }
    public void setArchive(String archive) {
        this.archive = archive;
    }
    public void setUpdateFile(String updateFile) {
        this.updateFile = updateFile;
    }
    public void setPathRelease(String pathRelease) {
        this.pathRelease = pathRelease;
    }
    public void setPathUpdate(String pathUpdate) {
        this.pathUpdate = pathUpdate;
    }
    public void setPathMd(String pathMd) {
        this.pathMd = pathMd;
    }
    public void setPathNsi(String pathNsi) {
        this.pathNsi = pathNsi;
    }
    public void setPathMisc(String pathMisc) {
        this.pathMisc = pathMisc;
    }
    @Override
    public boolean equals(final Object o) {
        // Two entries are equal only when all ten fields match pairwise, and a null field matches
        // only null. Two entries that differ only in pluginId are therefore distinct list
        // elements.
        if (o == this) return true;
        if (!(o instanceof PluginPathXml)) return false;
        final PluginPathXml other = (PluginPathXml) o;
        // Consulting the other side's canEqual keeps equality symmetric when a subclass narrows
        // canEqual to its own type.
        if (!other.canEqual((Object) this)) return false;
        final Object this$pluginName = getPluginName();
        final Object other$pluginName = other.getPluginName();
        if (this$pluginName == null ? other$pluginName != null : !this$pluginName.equals(other$pluginName)) return false;
        final Object this$pluginId = getPluginId();
        final Object other$pluginId = other.getPluginId();
        if (this$pluginId == null ? other$pluginId != null : !this$pluginId.equals(other$pluginId)) return false;
        final Object this$pluginPath = getPluginPath();
        final Object other$pluginPath = other.getPluginPath();
        if (this$pluginPath == null ? other$pluginPath != null : !this$pluginPath.equals(other$pluginPath)) return false;
        final Object this$archive = getArchive();
        final Object other$archive = other.getArchive();
        if (this$archive == null ? other$archive != null : !this$archive.equals(other$archive)) return false;
        final Object this$updateFile = getUpdateFile();
        final Object other$updateFile = other.getUpdateFile();
        if (this$updateFile == null ? other$updateFile != null : !this$updateFile.equals(other$updateFile)) return false;
        final Object this$pathRelease = getPathRelease();
        final Object other$pathRelease = other.getPathRelease();
        if (this$pathRelease == null ? other$pathRelease != null : !this$pathRelease.equals(other$pathRelease)) return false;
        final Object this$pathUpdate = getPathUpdate();
        final Object other$pathUpdate = other.getPathUpdate();
        if (this$pathUpdate == null ? other$pathUpdate != null : !this$pathUpdate.equals(other$pathUpdate)) return false;
        final Object this$pathMd = getPathMd();
        final Object other$pathMd = other.getPathMd();
        if (this$pathMd == null ? other$pathMd != null : !this$pathMd.equals(other$pathMd)) return false;
        final Object this$pathNsi = getPathNsi();
        final Object other$pathNsi = other.getPathNsi();
        if (this$pathNsi == null ? other$pathNsi != null : !this$pathNsi.equals(other$pathNsi)) return false;
        final Object this$pathMisc = getPathMisc();
        final Object other$pathMisc = other.getPathMisc();
        if (this$pathMisc == null ? other$pathMisc != null : !this$pathMisc.equals(other$pathMisc)) return false;
        return true;
    }
    // A subclass that overrides this to accept only its own type stops a plain PluginPathXml from
    // being equal to it.
    protected boolean canEqual(final Object other) {
        return other instanceof PluginPathXml;
    }
    @Override
    public int hashCode() {
        // Each field is folded in as result*59 plus its hash, or 43 for null, matching the order
        // of equals. For example, with pluginName "a" (hash 97) and pluginId null, the first steps
        // give 1*59+97=156 and 156*59+43=9247. Later steps overflow and wrap in int arithmetic.
        final int PRIME = 59;
        int result = 1;
        final Object $pluginName = getPluginName();
        result = result * PRIME + ($pluginName == null ? 43 : $pluginName.hashCode());
        final Object $pluginId = getPluginId();
        result = result * PRIME + ($pluginId == null ? 43 : $pluginId.hashCode());
        final Object $pluginPath = getPluginPath();
        result = result * PRIME + ($pluginPath == null ? 43 : $pluginPath.hashCode());
        final Object $archive = getArchive();
        result = result * PRIME + ($archive == null ? 43 : $archive.hashCode());
        final Object $updateFile = getUpdateFile();
        result = result * PRIME + ($updateFile == null ? 43 : $updateFile.hashCode());
        final Object $pathRelease = getPathRelease();
        result = result * PRIME + ($pathRelease == null ? 43 : $pathRelease.hashCode());
        final Object $pathUpdate = getPathUpdate();
        result = result * PRIME + ($pathUpdate == null ? 43 : $pathUpdate.hashCode());
        final Object $pathMd = getPathMd();
        result = result * PRIME + ($pathMd == null ? 43 : $pathMd.hashCode());
        final Object $pathNsi = getPathNsi();
        result = result * PRIME + ($pathNsi == null ? 43 : $pathNsi.hashCode());
        final Object $pathMisc = getPathMisc();
        result = result * PRIME + ($pathMisc == null ? 43 : $pathMisc.hashCode());
        return result;
    }
    @Override
    public String toString() {
        // All ten fields are printed, and a null prints as the text null, so an unset value and
        // the string "null" read the same in logs.
        return "PluginPathXml(pluginName=" + this.getPluginName() + ", pluginId=" + this.getPluginId() + ", pluginPath=" + this.getPluginPath() + ", archive=" + this.getArchive() + ", updateFile=" + this.getUpdateFile() + ", pathRelease=" + this.getPathRelease() + ", pathUpdate=" + this.getPathUpdate() + ", pathMd=" + this.getPathMd() + ", pathNsi=" + this.getPathNsi() + ", pathMisc=" + this.getPathMisc() + ")";
    }
}
