/*
 * AWT menu item that takes its label and applies a given font when constructed.
 */
package ru.ixravik.uc.uccontainer.deltaTrayIcon.object;

import java.awt.Font;
import java.awt.MenuItem;

public class CustomMenuItem extends MenuItem {

    public CustomMenuItem(String label, Font menuFont) {
        super(label);
        setFont(menuFont);
    }
}
