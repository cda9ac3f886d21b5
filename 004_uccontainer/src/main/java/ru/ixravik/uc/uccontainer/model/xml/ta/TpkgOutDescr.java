/*
 * Describes an outgoing transport package as a JAXB type named tpkg_out. Each field is an XML
 * attribute named after the Java field, since no attribute names are given. Lombok supplies the
 * accessors, an all-arguments constructor in field declaration order, and the no-argument
 * constructor JAXB uses when unmarshalling.
 */
package ru.ixravik.uc.uccontainer.model.xml.ta;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.xml.LocalDateTimeAdapterV2;

@XmlType(name = "tpkg_out")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TpkgOutDescr {

    /**
     * Boxed types let each numeric attribute be absent: a null field is omitted when marshalling
     * and stays null when the attribute is missing.
     */
    @XmlAttribute
    private Integer dispatchMethodId;
    @XmlAttribute
    private Integer typeId;
    @XmlAttribute
    private Integer optId;
    @XmlAttribute
    private Integer srcId;
    @XmlAttribute
    private Integer stateId;
    @XmlAttribute
    private Integer taskId;
    @XmlAttribute
    private String pluginId;
    @XmlAttribute
    private String pluginVer;
    @XmlAttribute
    private String dirName;
    @XmlAttribute
    private String fileName;
    @XmlAttribute
    private String guidTpkg;
    @XmlAttribute
    private String guidPkg;
    /**
     * Both dates go through LocalDateTimeAdapterV2, not the receipt's adapter, so their text
     * format may differ.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(LocalDateTimeAdapterV2.class)
    private LocalDateTime dateCreate;
    @XmlAttribute
    @XmlJavaTypeAdapter(LocalDateTimeAdapterV2.class)
    private LocalDateTime dateSend;
    @XmlAttribute
    private String fioSender;
    @XmlAttribute
    private String msgSubject;
    @XmlAttribute
    private Integer partNum;
    @XmlAttribute
    private Integer partCnt;
    @XmlAttribute
    private String pcRoute;
    @XmlAttribute
    private String pcRouteAuto;
    @XmlAttribute
    private String regNum;
    /**
     * Declared Long rather than Integer, so the all-arguments constructor expects a Long in this
     * position.
     */
    @XmlAttribute
    private Long signOptionId;
    @XmlAttribute
    private Integer uiShell;

}
