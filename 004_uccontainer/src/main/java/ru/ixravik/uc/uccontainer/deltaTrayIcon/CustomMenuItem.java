/*
 * An AWT menu item whose label is drawn in plain Arial at a size chosen by the caller.
 */
package ru.ixravik.uc.uccontainer.deltaTrayIcon;

import java.awt.Font;
import java.awt.MenuItem;

public class CustomMenuItem extends MenuItem {

    public CustomMenuItem(String label, int sizeFont) {
        super(label);
        
        // Можно переопределить методы для кастомной отрисовки
        setFont(new Font("Arial", Font.PLAIN, sizeFont));
    }
}
