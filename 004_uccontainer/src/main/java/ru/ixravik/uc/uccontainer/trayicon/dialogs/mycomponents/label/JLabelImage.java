/*
 * Label that shows an icon, loaded from a classpath resource path or given directly, inside a
 * fixed 25 by 25 scaled area.
 */
package ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.label;

import java.awt.Dimension;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Компонент для отображения иконки
 */

public class JLabelImage extends JLabelApp {
    private String iconPath;
    private int width = 16;
    private int height = 16;

    public JLabelImage(String iconPath) {
        super(new Dimension(25, 25));
        this.iconPath = iconPath;
        // The ImageIcon argument selects JLabel's own setIcon, so this icon is not scaled, unlike
        // the one set through setIcon(String).
        setIcon(loadIcon());
    }

    public JLabelImage(String iconPath, int widthIcon, int heightIcon) {
        this(iconPath);
        this.width = widthIcon;
        this.height = heightIcon;
    }

    public JLabelImage(ImageIcon icon) {
        super(new Dimension(25, 25));
        setScalingImageIcon(icon);
    }

    public void setIcon(String iconPath) {
        this.iconPath = iconPath;
        setScalingImageIcon(loadIcon());
    }

    /**
     * Загружает иконку с обработкой ошибок
     */
    private ImageIcon loadIcon() {
        // A missing resource leaves the label with no icon instead of failing.
        URL imageUrl = getClass().getResource(iconPath);
        if (imageUrl != null) {
            return new ImageIcon(getClass().getResource(iconPath));
        } else {
            return null; // Иконка не найдена
        }
    }
}
