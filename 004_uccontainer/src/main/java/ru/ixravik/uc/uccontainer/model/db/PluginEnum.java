/*
 * Maps a fixed set of plugin ids to Russian display names, with NONE as the fallback value.
 */
package ru.ixravik.uc.uccontainer.model.db;

public enum PluginEnum {
    NONE("", ""),
    KO("325476","Отчётность КО"),
    FOIV("674523","ФОИВ"),
    CONVEYOR("140114","Конвейер");

    private final String pluginId;
    private final String pluginNameRus;

    PluginEnum(String pluginId, String pluginNameRus) {
        this.pluginId = pluginId;
        this.pluginNameRus = pluginNameRus;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getPluginNameRus() {
        return pluginNameRus;
    }

    /**
     * Checks the constants in declaration order and returns the first whose id equals the
     * argument. A null or unmatched id yields NONE, so the result is never null.
     */
    public static PluginEnum getByPluginId(String pluginId){
        for (PluginEnum pluginEnum : PluginEnum.values()) {
            if (pluginEnum.getPluginId().equals(pluginId)) {
                return pluginEnum;
            }
        }
        return PluginEnum.NONE;
    }
}
