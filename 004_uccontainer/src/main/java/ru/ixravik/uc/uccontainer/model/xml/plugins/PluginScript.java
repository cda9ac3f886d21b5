/*
 * Holds a plugin's three script texts, bound to the init, run and delete child elements. With
 * field access, JAXB reads and writes the fields directly, and Lombok supplies accessors, equality
 * and hash code over all three.
 */
package ru.ixravik.uc.uccontainer.model.xml.plugins;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Код плагина
 * <init>...</init>
 *
 * <run>...</run>
 *
 * <delete>...</delete>
 */

@NoArgsConstructor
@Data
@JsonSerialize
@JsonDeserialize
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginScript implements Serializable {

    @XmlElement(name = "init")
    String init;

    @XmlElement(name = "run")
    String run;

    @XmlElement(name = "delete")
    String delete;

    /**
     * Stores each argument as given, so null values stay null.
     */
    public PluginScript(String init, String run, String delete) {
        this.init = init;
        this.run = run;
        this.delete = delete;
    }
}
