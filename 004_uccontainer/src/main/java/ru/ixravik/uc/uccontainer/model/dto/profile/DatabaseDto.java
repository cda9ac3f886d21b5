/*
 * Maps the two required attributes of a database element onto fields through JAXB field access,
 * with Lombok supplying both constructors and accessors.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Класс описывает параметры БД
 * <database check='false' time='1'/>
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class DatabaseDto {
    @XmlAttribute(name = "check", required = true)
    private Boolean check;
    /**
     * As a primitive, time reads as 0 when unset, whereas check stays null.
     */
    @XmlAttribute(name = "time", required = true)
    private int time;
}
