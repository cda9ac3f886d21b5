/*
 * Keeps the installed-plugin registry in the XML file at getPluginBackendXmlPath. Every method
 * builds a new serializer and reads the whole file, and writers modify the list and write it all
 * back. The writing methods are synchronized on this component, so their read-modify-write cycles
 * do not interleave. The reading methods are not synchronized and read the file afresh on each
 * call.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugins;
import ru.ixravik.uc.uccontainer.utils.XmlSerializer;

@Component
public class PluginsRegister {
    private static final Logger log = LoggerFactory.getLogger(PluginsRegister.class);

    @Autowired
    private ConfigProperties configProperties;

    /**
     * Marks every entry with the given id as active and sets its port; when no id matches, the
     * file is rewritten unchanged.
     */
    public synchronized  void activate(String id, Integer port){
        XmlSerializer<Plugins> xmlSerializer = new XmlSerializer<>(
                new File(configProperties.getPluginBackendXmlPath()), Plugins.class);
        Plugins plugins = xmlSerializer.read();
        for (Plugin plugin : plugins.getPluginsList()){
            if(plugin.getId().equals(id)){
                plugin.setActive(true);
                plugin.setPort(port);
            }
        }
        xmlSerializer.write(plugins);
    }

    public synchronized void deactivate(String id){
        XmlSerializer<Plugins> xmlSerializer = new XmlSerializer<>(
                new File(configProperties.getPluginBackendXmlPath()), Plugins.class);
        Plugins plugins = xmlSerializer.read();
        for (Plugin plugin : plugins.getPluginsList()){
            if(plugin.getId().equals(id)){
                plugin.setActive(false);
            }
        }
        xmlSerializer.write(plugins);
    }

    public List<Plugin> getInstalledPlugins() {
        XmlSerializer<Plugins> xmlSerializer = new XmlSerializer<>(
                new File(configProperties.getPluginBackendXmlPath()), Plugins.class);
        return xmlSerializer.read().getPluginsList();
    }

    /**
     * Returns the first entry with a matching id, or null; every call rereads the file.
     */
    public Plugin findById(String id){
        List<Plugin> list = getInstalledPlugins();
        for(Plugin plugin : list){
            if(plugin.getId().equals(id)) return plugin;
        }
        return null;
    }

    public String getVersion(String pluginId) {
        Plugin plugin = findById(pluginId);
        // An unknown plugin yields a single space instead of null.
        return plugin!= null ? plugin.getVersion() : " ";
    }

    public synchronized void addPlugin(Plugin plugin) {
        XmlSerializer<Plugins> xmlSerializer = new XmlSerializer<>(
                new File(configProperties.getPluginBackendXmlPath()), Plugins.class);
        Plugins plugins = xmlSerializer.read();

        // The plugins path and the name are joined by plain concatenation, so any separator must
        // already end the configured path.
        plugin.setLocation(configProperties.getPluginsPath() + plugin.getName());

        // No duplicate check is made, so adding an existing id leaves two entries, and
        // deletePlugin later removes both.
        plugins.getPluginsList().add(plugin);
        xmlSerializer.write(plugins);
    }

    public synchronized void deletePlugin(String id) {
        XmlSerializer<Plugins> xmlSerializer = new XmlSerializer<>(
                new File(configProperties.getPluginBackendXmlPath()), Plugins.class);
        Plugins plugins = xmlSerializer.read();

        List<Plugin> pluginList = plugins.getPluginsList();
        for(int i=0; i<pluginList.size(); i++){
            Plugin plugin = pluginList.get(i);
            if(plugin.getId().equals(id)){
                pluginList.remove(i);
                // Stepping back rechecks the element that shifted into slot i. Example: deleting b
                // from [a, b, b] removes index 1 to give [a, b], then index 1 again to give [a].
                i--;
            }
        }
        plugins.setPluginsList(pluginList);
        xmlSerializer.write(plugins);
    }

    public synchronized void deleteAllPlugins(){
        XmlSerializer<Plugins> xmlSerializer = new XmlSerializer<>(
                new File(configProperties.getPluginBackendXmlPath()), Plugins.class);
        // Writes an empty registry without reading the old one.
        xmlSerializer.write(new Plugins());
    }
}
