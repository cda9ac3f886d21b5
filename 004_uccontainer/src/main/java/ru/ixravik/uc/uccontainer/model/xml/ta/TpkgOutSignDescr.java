/*
 * Maps one signature slot to the JAXB type tpkg_out_sign: attributes for the signer role, signed
 * flag and names, plus a wrapped list of MchdDescription elements.
 */
package ru.ixravik.uc.uccontainer.model.xml.ta;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlType(name = "tpkg_out_sign")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TpkgOutSignDescr {

    @XmlAttribute(name = "signTypeRoleId")
    private Integer signTypeRoleId;


    /**
     * Being a primitive int, this attribute is always written and reads 0 when unset, unlike the
     * nullable Integer above.
     */
    @XmlAttribute(name = "isSigned")
    private int isSigned;

    @XmlAttribute(name = "fio")
    private String fio;

    @XmlAttribute(name = "fio_from_cert")
    private String fioFromCert;


    /**
     * Written as an mchds element wrapping one mchd element per entry; nillable turns null entries
     * into nil elements.
     */
    @XmlElementWrapper(name = "mchds")
    @XmlElement(name = "mchd", nillable = true)
    private List<MchdDescription> mchdDescriptions;

}
