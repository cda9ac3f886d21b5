/*
 * Binds an issues document that describes one plugin: its names, id and description, its releases
 * and updates, and its metadata block. Releases and updates reuse the shell update types.
 */
package ru.ixravik.uc.uccontainer.model.xml.update.plugin;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.model.xml.update.shell.Release;
import ru.ixravik.uc.uccontainer.model.xml.update.shell.Updates;

@XmlRootElement(name = "issues")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginIssues {

    @XmlElement(name = "plugin_name")
    private String pluginName;

    @XmlElement(name = "name_rus")
    private String pluginNameRus;

    @XmlElement(name = "plugin_id")
    private String pluginId;

    @XmlElement(name = "plugin_description")
    private String pluginDescription;

    /**
     * This field has no annotation, yet field access still binds it as an element named plugin by
     * default.
     */
    private Plugin plugin;

    /**
     * Each repeated releases child becomes one Release. The element name stays plural even though
     * each element maps to a single object.
     */
    @XmlElement(name = "releases")
    private List<Release> release;

    @XmlElement(name = "updates")
    private Updates updates;

    @XmlElement(name = "metadatas")
    private Metadatas metadatas;

}
