/*
 * JAXB binding for the complects block of meta_info: a single meta-info identifier, a single
 * package identifier, and repeated NSI and query identifiers, all kept as plain strings. It has no
 * root-element annotation and is bound as the content of MetaInfo's complects element.
 */
package ru.ixravik.uc.uccontainer.model.xml.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <complect_meta_info>F0ED6B46-0E7B-BD8E-A2CC-CB5103EC79DE</complect_meta_info>
 * <complect_pak>E3992AC6-B6D2-48E7-0740-E9E4A97CC438</complect_pak>
 * <complect_nsi>3202519F-5F40-2CA0-E5CB-7A656C483BA8</complect_nsi>
 * <complect_nsi>E2B75CD4-1B2C-7D33-372E-E85722504998</complect_nsi>
 * <complect_nsi>DCD2C636-AC30-2EC3-101F-06E1B07E8BFB</complect_nsi>
 * <complect_query>61FD5AED-23EE-3FB9-7DC1-62EFB4143ED6</complect_query>
 * <complect_query>095CCD26-0553-877E-095A-EA9D4890090B</complect_query>
 */
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)// Фича для JaxB
@Data
public class MetaInfoComplects
{
    /**
     * The identifier text is stored as is, with no format check.
     */
    @XmlElement(name = "complect_meta_info")
    private String complectMetaInfo;
    @XmlElement(name = "complect_pak")
    private String complectPak;

    /**
     * Each complect_nsi occurrence becomes one array item in document order, so the three
     * complect_nsi lines in the example give a three-item array.
     */
    @XmlElement(name = "complect_nsi", required = true, nillable = true)
    private String[] complectNsi;

    /**
     * complect_query works the same way: the example's two lines give a two-item array.
     */
    @XmlElement(name = "complect_query", required = true, nillable = true)
    private String[] complectQuery;
}
