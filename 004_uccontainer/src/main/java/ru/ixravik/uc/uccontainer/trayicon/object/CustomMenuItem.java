/*
 * AWT menu item whose font is set at construction; PopupMenuService builds every tray entry with
 * it.
 */
package ru.ixravik.uc.uccontainer.trayicon.object;

import java.awt.Font;
import java.awt.MenuItem;

// Пункт меню с заданным шрифтом
public class CustomMenuItem extends MenuItem {
    public CustomMenuItem(String label, Font menuFont) {
        super(label);
        this.setFont(menuFont);
    }
}
