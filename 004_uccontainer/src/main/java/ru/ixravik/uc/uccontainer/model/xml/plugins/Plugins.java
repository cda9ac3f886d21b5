/*
 * Root of the plugins XML document. Each repeated plugin element becomes one Plugin entry in the
 * list, in document order. The list starts empty, and the explicit setter keeps it from becoming
 * null.
 */
package ru.ixravik.uc.uccontainer.model.xml.plugins;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Корневой класс для данных секции plugins - конфигурация плагинов УК
 * <?xml version="1.0" encoding="UTF-8"?>
 * <plugins>
 * 	<plugin>...</plugin>
 * 	<plugin>...</plugin>
 * 	. . . . .
 * 	<plugin>...</plugin>
 * </plugins>
 */

@Data
@XmlRootElement(name = "plugins")
@XmlAccessorType(XmlAccessType.FIELD)
public class Plugins  {

    @XmlElement(name = "plugin")
    private List<Plugin> pluginsList = new ArrayList<Plugin>();

    @SuppressWarnings("unused")
    public void setPluginsList(List<Plugin> pluginsList) {
        // A null argument is replaced by a fresh empty list, so callers can iterate the list
        // without a null check.
        if (pluginsList == null) {
            this.pluginsList = new ArrayList<Plugin>();
        } else {
            this.pluginsList = pluginsList;
        }
    }

    @SuppressWarnings("unused")
    public List<Plugin> getPluginsList() {
        // Returns the held list itself, so changes made through it alter this object.
        return pluginsList;
    }

}
