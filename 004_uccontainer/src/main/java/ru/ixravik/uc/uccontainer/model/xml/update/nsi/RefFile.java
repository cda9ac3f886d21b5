package ru.ixravik.uc.uccontainer.model.xml.update.nsi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файл обновления классификатора (элемент ref_file): имя файла в тексте, наименование в
 * атрибуте. RefNsi читает и заполняет name напрямую, поэтому поля видны в пакете.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class RefFile {

    @XmlAttribute(name = "name")
    String name;

    @XmlValue
    String file;
}
