/*
 * Holds the tray icon settings: tooltip text, icon resource paths with the PNG listed before the
 * ICO, and a default size of 32. Each value comes only from its field initializer, since the
 * fields have getters only.
 */
package ru.ixravik.uc.uccontainer.trayicon.config;

import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Configuration;

/**
 * Конфигурация применяемой иконки в трее
 */
@Configuration
public class TrayIconConfig {
    private String tooltip = "Delta";
    public String getTooltip() { return tooltip; }

    private List<String> iconPaths = Arrays.asList(
            "/delta-fine-128.png",
            "/delta-fine-128.ico"
    );
    public List<String> getIconPaths() { return iconPaths;  }

    private int defaultSize = 32;
    public int getDefaultSize() { return defaultSize; }
}
