/*
 * Root ref_books document for the backend, wrapping a list of NsiXml descriptions; marshalling it
 * produces the full reference-book listing.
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
 * Файл XML с перечнем НСИ
 * Для BackEnd
 */
@Data
@XmlRootElement(name="ref_books")
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
public class RefNsiBackend {
    /**
     * Each list item is written as a ref_book element.
     */
    @XmlElement(name="ref_book")
    List<NsiXml> nsiXmlList;  
}
