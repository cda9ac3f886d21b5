/*
 * JAXB binding for the meta_info document. It holds identifier and text fields, three dates
 * converted by LocalDateAdapter, a complects block, repeated req_nsi and req_query elements, and a
 * plugin element. With field access, JAXB fills the fields directly, while the Lombok getters and
 * setters serve Java code.
 */
package ru.ixravik.uc.uccontainer.model.xml.metadata;

import java.time.LocalDate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.xml.LocalDateAdapter;

@XmlRootElement(name = "meta_info") //Фича для JaxB
@XmlAccessorType(XmlAccessType.FIELD) //Фича для JaxB
@Data
public class MetaInfo
{
    @XmlElement(name = "ouid")
    private Integer ouid;

    @XmlElement(name = "name_rus")
    private String nameRus;

    @XmlElement(name = "version")
    private String version;

    /**
     * The adapter converts the date_start text to and from LocalDate, since JAXB has no built-in
     * mapping for java.time types.
     */
    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    @XmlElement(name = "date_start")
    private LocalDate dateStart;

    /**
     * Because this element is nillable, a null date is written as an element carrying xsi:nil
     * instead of being dropped; required marks it mandatory in a generated schema.
     */
    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    @XmlElement(name = "date_start_ctrl", required = true, nillable = true)
    private LocalDate dateStartCtrl;

    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    @XmlElement(name = "date_release")
    private LocalDate dateRelease;

    @XmlElement(name ="description")
    private String description;

    @XmlElement(name = "complects")
    private MetaInfoComplects complects;

    /**
     * The array binds to req_nsi elements repeated directly under meta_info with no wrapper, and
     * each occurrence becomes one MetaReqNSI.
     */
    @XmlElement(name = "req_nsi", required = true, nillable = true)
    private MetaReqNSI[] reqNsi;

    /**
     * Repeated req_query elements map the same way, one array item per occurrence.
     */
    @XmlElement(name = "req_query", required = true, nillable = true)
    private MetaReqQuery[] reqQueries;

    @XmlElement(name = "plugin")
    private MetaPlugin plugin;

    @XmlElement(name = "literal_export")
    private String literalExport;
}
