/*
 * Maps one output-file record to the JAXB type tpkg_out_file, with every field read directly as an
 * XML attribute named after the field; Lombok supplies accessors, equals/hashCode and both
 * constructors, the all-args one taking fields in declaration order.
 */
package ru.ixravik.uc.uccontainer.model.xml.ta;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.xml.LocalDateAdapter;
import ru.ixravik.uc.uccontainer.model.xml.LocalDateTimeAdapterV2;

@XmlType(name = "tpkg_out_file")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TpkgOutFileDescr {

    @XmlAttribute
    private String repType;
    @XmlAttribute
    private Integer stateId;
    @XmlAttribute
    private String fileName;
    @XmlAttribute
    private String guid;
    @XmlAttribute
    private String okud;
    @XmlAttribute
    private String formCode;
    @XmlAttribute
    private String regn;
    @XmlAttribute
    private String filn;
    /**
     * This date and dateCreate each go through their own adapter, because JAXB has no built-in
     * attribute mapping for java.time types.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    private LocalDate dateReport;
    @XmlAttribute
    @XmlJavaTypeAdapter(LocalDateTimeAdapterV2.class)
    private LocalDateTime dateCreate;
}
