/*
 * JAXB mapping of a content element whose repeated ref_file children unmarshal into a list of
 * RefFile; RefNsi reads that list directly when it fills in missing names.
 */
package ru.ixravik.uc.uccontainer.model.xml.update.nsi;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@XmlRootElement(name="content")
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
public class ContentNsi {
    @XmlElement(name="ref_file")
    List<RefFile> refFile;
}
