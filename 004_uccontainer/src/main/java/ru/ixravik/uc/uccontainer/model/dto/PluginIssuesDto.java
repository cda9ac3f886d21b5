/*
 * Groups what is known about one plugin: its names, id and description, the parsed plugin
 * descriptor, lists of release and update entries with their metadata, and whether it is
 * installed.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.model.xml.update.plugin.Metadata;
import ru.ixravik.uc.uccontainer.model.xml.update.shell.Update;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PluginIssuesDto {
    private String pluginName;
    private String pluginNameRus;
    private String pluginId;
    private String pluginDescription;
    private Plugin plugin;
    private List<Update> releases;
    private List<Update> updates;
    private List<Metadata> metadataList;
    /**
     * Primitive, so it is false after the no-argument constructor; Lombok names its accessors
     * isInstalled() and setInstalled().
     */
    private boolean isInstalled;
}
