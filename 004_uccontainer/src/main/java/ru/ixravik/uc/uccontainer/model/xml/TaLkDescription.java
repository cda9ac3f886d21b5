/*
 * JAXB binding for the ta_lk_description document: one tpkg_out element plus wrapped lists of file
 * descriptors and sign descriptors. Because access is by field, JAXB reads and sets the fields
 * directly rather than going through getters. Lombok supplies accessors for Java callers and the
 * no-arg constructor JAXB needs to create instances when reading.
 */
package ru.ixravik.uc.uccontainer.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutDescr;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutFileDescr;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutSignDescr;

@XmlRootElement(name = "ta_lk_description") //Фича для JaxB
@XmlAccessorType(XmlAccessType.FIELD) //Фича для JaxB
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TaLkDescription
{
    @XmlElement(name = "tpkg_out")
    private TpkgOutDescr tpkgOut;

    /**
     * Each file descriptor is a tpkg_out_file element inside a single tpkg_out_files wrapper, and
     * the list keeps document order.
     */
    @XmlElementWrapper(name = "tpkg_out_files")
    @XmlElement(name = "tpkg_out_file")
    private List<TpkgOutFileDescr> tpkgOutFileDescrs;

    /**
     * Signs use the same wrapper pattern: tpkg_out_sign elements inside tpkg_out_signs.
     */
    @XmlElementWrapper(name = "tpkg_out_signs")
    @XmlElement(name = "tpkg_out_sign")
    private List<TpkgOutSignDescr> tpkgOutSignDescrs;
}
