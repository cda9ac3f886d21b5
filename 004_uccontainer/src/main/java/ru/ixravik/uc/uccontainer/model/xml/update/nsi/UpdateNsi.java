/*
 * Maps an nsi element that names a reference book, its path, its archive and its update file, all
 * held as plain strings.
 */
package ru.ixravik.uc.uccontainer.model.xml.update.nsi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Uses the same nsi root name as NsiXml, so which class a document binds to depends on the JAXB
 * context used.
 */
@Data
@XmlRootElement(name="nsi")
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
public class UpdateNsi {

    @XmlElement(name="nsi_name")
    String nsiName;
    
    @XmlElement(name="nsi_path")
    String nsiPath;
    
    @XmlElement(name="archive")
    String archive;
    
    @XmlElement(name="update_file")
    String updateFile;
}
