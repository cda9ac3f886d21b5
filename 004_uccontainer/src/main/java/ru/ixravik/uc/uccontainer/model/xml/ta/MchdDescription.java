package ru.ixravik.uc.uccontainer.model.xml.ta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файл машиночитаемой доверенности (МЧД) и файл ее подписи в описании ТА.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class MchdDescription {
    @XmlAttribute
    private String fileName;

    @XmlAttribute
    private String sigFileName;
}
