/*
 * Holds the six strings of a "delta" XML element, which JAXB reads and writes straight into the
 * fields, so the accessors play no part in unmarshalling. Lombok's @NoArgsConstructor gives JAXB
 * the no-argument constructor it needs, and @AllArgsConstructor takes the six values in field
 * declaration order. Because getters, setters, equals, hashCode and toString are written out here,
 * @Data generates none of its own for them. equals, hashCode and toString all read the fields
 * through the getters in the same order, so they agree with each other and with any getter a
 * subclass overrides.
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
@XmlRootElement(name = "delta")
@XmlAccessorType (XmlAccessType.FIELD)
public class DeltaPath {
    // The XML name is fixed in the annotation, so the element path_root fills the field path and
    // renaming the field leaves the XML format unchanged.
    @XmlElement(name = "path_root")
     String path;
    @XmlElement(name = "archive")
     String archive;
    @XmlElement(name = "update_file")
     String updateFile;

    @XmlElement(name = "path_release")
     String pathRelease;
    @XmlElement(name = "path_update")
     String pathUpdate;
    @XmlElement(name = "path_misc")
     String pathMisc;

    public String getPath() {
        return path;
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

    public String  getPathUpdate() {
        return pathUpdate;
    }

    public String getPathMisc() {
        return pathMisc;
    }

    public void setPath(String path) {
        this.path = path;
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

    public void setPathMisc(String pathMisc) {
        this.pathMisc = pathMisc;
    }
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DeltaPath)) return false;
        final DeltaPath other = (DeltaPath) o;
        // Asking the other object's canEqual keeps equals symmetric: a subclass that narrows
        // canEqual refuses equality with a plain DeltaPath from either side.
        if (!other.canEqual((Object) this)) return false;
        final Object this$path = getPath();
        final Object other$path = other.getPath();
        if (this$path == null ? other$path != null : !this$path.equals(other$path)) return false;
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
        final Object this$pathMisc = getPathMisc();
        final Object other$pathMisc = other.getPathMisc();
        if (this$pathMisc == null ? other$pathMisc != null : !this$pathMisc.equals(other$pathMisc)) return false;
        return true;
    }
    protected boolean canEqual(final Object other) {
        return other instanceof DeltaPath;
    }
    @Override
    public int hashCode() {
        // Each field is folded in as result*59 plus its hash, or 43 for null, in the same order
        // that equals compares them. With every field null, the first steps give 1*59+43=102 and
        // 102*59+43=6061, and later steps wrap around in int arithmetic.
        final int PRIME = 59;
        int result = 1;
        final Object $path = getPath();
        result = result * PRIME + ($path == null ? 43 : $path.hashCode());
        final Object $archive = getArchive();
        result = result * PRIME + ($archive == null ? 43 : $archive.hashCode());
        final Object $updateFile = getUpdateFile();
        result = result * PRIME + ($updateFile == null ? 43 : $updateFile.hashCode());
        final Object $pathRelease = getPathRelease();
        result = result * PRIME + ($pathRelease == null ? 43 : $pathRelease.hashCode());
        final Object $pathUpdate = getPathUpdate();
        result = result * PRIME + ($pathUpdate == null ? 43 : $pathUpdate.hashCode());
        final Object $pathMisc = getPathMisc();
        result = result * PRIME + ($pathMisc == null ? 43 : $pathMisc.hashCode());
        return result;
    }
    @Override
    public String toString() {
        // A field that is null prints as the text null, so an unset value and the string "null"
        // look the same here.
        return "DeltaPath(path=" + this.getPath() + ", archive=" + this.getArchive() + ", updateFile=" + this.getUpdateFile() + ", pathRelease=" + this.getPathRelease() + ", pathUpdate=" + this.getPathUpdate() + ", pathMisc=" + this.getPathMisc() + ")";
    }
}
