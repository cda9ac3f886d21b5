/*
 * Connection states, each with a key, Russian display text, a colour and a classpath icon path;
 * DataBaseDetector picks CONNECT or DISCONNECT after each database check.
 */
package ru.ixravik.uc.uccontainer.trayicon.dto;

import java.awt.Color;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public enum StatusType {

    CONNECT("connected", "Активно", Color.GREEN, "/Icons/connect.png"),
    DISCONNECT("disconnected", "Не активно", Color.RED, "/Icons/disconnect.png");

    private final String key;
    private final String displayText;
    private final Color color;
    private final String iconPath;

    StatusType(String key, String displayText, Color color, final String iconPath) {
        this.key = key;
        this.displayText = displayText;
        this.color = color;
        this.iconPath = iconPath;
    }

    /**
     * The leading slash makes the path absolute from the classpath root. The method returns null
     * when the resource is missing, so callers must cope with having no icon.
     */
    public Icon loadIcon() {
        URL imageUrl = getClass().getResource(this.iconPath);
        if (imageUrl != null) {
            return new ImageIcon(getClass().getResource(this.iconPath));
        }
        return null;
    }

    public String getDisplayText() {
        return displayText;
    }

    public Color getColor() {
        return color;
    }

    public String getIconPath() {
        return iconPath;
    }
}
