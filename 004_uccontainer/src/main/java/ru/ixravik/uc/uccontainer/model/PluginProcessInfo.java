/*
 * Lists plugin lifecycle states with Russian display text, plus two static registries keyed by
 * plugin id: the last recorded state and the launched OS process. Callers record these with
 * setState and setProcess. getState falls back to UNKNOWN for ids with no recorded state.
 * isLaunched only checks that a process was registered, not that it is still alive. killProcess
 * force-kills a live registered process through an OS command.
 */
package ru.ixravik.uc.uccontainer.model;

import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum PluginProcessInfo {
    INSTALLED("успешно установлен"),
    RESOLVED("готов к запуску"),
    STARTING("запускается"),
    ACTIVE("запущен"),
    STOPPING("останавливается"),
    DELETED("удален"),
    UNKNOWN("статус неизвестен");

    private final String info;
    private static Map<String, PluginProcessInfo> stateMap = new HashMap<String, PluginProcessInfo>();
    private static Map<String, Process> processMap = new HashMap<String, Process>();


    PluginProcessInfo(String info) {
        this.info = info;
    }

    public static PluginProcessInfo getState(String pluginId) {
        PluginProcessInfo result = stateMap.get(pluginId);
        if (result == null)
            return UNKNOWN;
        else
            return result;
    }

    public static void setState(String pluginId, PluginProcessInfo state) {
        stateMap.put(pluginId, state);
    }

    public static void setProcess(String pluginId, Process process) {
        processMap.put(pluginId, process);
    }

    public static Process getProcess(String pluginId) {
        return processMap.get(pluginId);
    }

    public static boolean isLaunched(String pluginId) {
        return processMap.containsKey(pluginId);
    }

    /**
     * Returns null for an unregistered id. Otherwise it returns the registered process, killed or
     * not, and leaves it in processMap, so isLaunched still reports true afterwards.
     */
    public static Process killProcess(String pluginId) {
        Process process = processMap.get(pluginId);
        if(process == null)
            return null;

        if (process.isAlive()) {
            String cmd;
            String codepage;
            // On Windows, taskkill with /T ends the whole child tree, and its output is read in
            // the cp866 console code page. Elsewhere, kill -9 targets only this PID.
            if (Platform.isWindows()) {
                cmd = "taskkill /F /T /PID " + process.pid();
                codepage = "cp866";
            } else {
                cmd = "kill -9 " + process.pid();
                codepage = "UTF-8";
            }
            try {
                Process killer = Runtime.getRuntime().exec(cmd);
                try (BufferedReader in = new BufferedReader(new InputStreamReader(killer.getInputStream(), codepage));
                     OutputStream killerIn = killer.getOutputStream();
                     InputStream killerErr = killer.getErrorStream()) {
                    String line;
                    // Reads stdout to end of stream, which waits for the kill command to stop
                    // writing, and logs each line.
                    while((line = in.readLine()) != null)
                        log.info(line);
                } finally {
                    // destroy runs even if reading fails, and an IOException from exec or reading
                    // is logged rather than thrown.
                    killer.destroy();
                }
            } catch (IOException e) {
                log.error("Ошибка остановки процесса, PID: " + process.pid(), e);
            }
        }

        return process;
    }
}
