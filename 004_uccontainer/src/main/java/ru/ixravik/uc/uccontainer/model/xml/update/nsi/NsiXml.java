/*
 * Describes one reference book for the backend listing: its names, description, version date,
 * start date and nested ref_book entries. With field access, JAXB maps every field, and
 * RefNsiBackend gathers these objects into a ref_books document.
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

/**
 * класс, соответствующий xml файлу для отображения в BackEnd,
 * для последующей генерации файла с полным перечнем НСИ: 
 * {@link RefNsiBackend}
 */
@Data
@XmlRootElement(name="nsi")
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
public class NsiXml {
    @XmlElement(name="ref_name")
    private String refName;
    
    @XmlElement(name="ref_name_rus")
    private String refNameRus;
    
    @XmlElement(name="description")
    private String description;
    
    @XmlElement(name="date_version")
    private String dateVersion;
    
    @XmlElement(name="date_start")
    private String dateStart;
    
    @XmlElement(name="ref_book")
    List<RefNsi> refNsiList;
    
    /**
     * Carries no annotation, but field access still maps it, as an element named downloadDate.
     */
    private String downloadDate;
}
