package ru.ixravik.uc.uccontainer.model.tk;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@XmlType(name = "ЧастьПакета")
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PackagePart {
    /**
     * Part numbers are kept as strings, so no numeric check happens during binding.
     */
    @XmlAttribute(name = "НомерЧасти")
    private String partNumber;
    @XmlAttribute(name = "КоличЧастей")
    private String partsCount;
    @XmlAttribute(name = "УникИдПакета")
    private String packageGuid;
}
