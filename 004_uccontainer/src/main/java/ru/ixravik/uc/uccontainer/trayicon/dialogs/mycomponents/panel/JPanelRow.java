/*
 * A white row panel that starts at a scaled height of 30. Each time a component taller than the
 * row's preferred height is added, the row's height is raised to fit it; the height is never
 * reduced.
 */
package ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.panel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

/**
 * Панель для строки, меняет высоту под самые высокие добавленные компоненты
 */
public class JPanelRow extends JPanelApp {

    public JPanelRow() {
        super();
        setBackground(Color.WHITE);
        setScalingSize(new Dimension(Integer.MAX_VALUE, 30));
    }

    /**
     * Only add(Component) is overridden, so components added through other add overloads do not
     * resize the row.
     */
    @Override
    public Component add(Component comp) {
        super.add(comp);
        if(this.getPreferredSize().getHeight() < comp.getPreferredSize().getHeight())
            setScalingSize(new Dimension(this.getWidth(), (int) comp.getPreferredSize().getHeight()));
        return comp;
    }

}
