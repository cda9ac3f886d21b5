package ru.ixravik.uc.uccontainer.service;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;

/**
 * Plugin lifecycle operations. Install and delete also declare checked exceptions.
 */
public interface PluginManagerService {

    // plugin info
    Result pluginInfo(String pluginId);

    // plugins list
    Result getPluginsList();

    // plugins list from db
    Result getPluginsFromDb();

    /**
     * Writes the icon into the response instead of returning a Result.
     */
    void getPluginIcon(HttpServletResponse response, String pluginId);

    // plugin preload
    Result preloadPluginInfo(MultipartFile file);

    // plugin install
    Result installPlugin(String pluginId) throws Exception;

    // plugin install approved
    Result installPluginApproved(String pluginId);

    // plugin start
    Result startPlugin(String pluginId);

    // plugin shutdown
    Result shutdownPlugin(String pluginId, boolean force);

    // plugin delete
    Result deletePlugin(String pluginId, String mode) throws InterruptedException;

    // shutdown all
    boolean shutdownAll(Long timeout);

    // cancel install
    Result cancelInstall(String pluginId);

    // forceShutdownPlugin
    Result forceShutdownPlugin(String pluginId);
}
