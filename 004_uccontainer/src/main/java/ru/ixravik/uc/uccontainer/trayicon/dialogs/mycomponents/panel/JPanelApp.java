/*
 * A base for the app's panels. Each instance takes the ScalingSizeService from the Spring context
 * when it is constructed. setScalingSize then pins one scaled dimension as the panel's current,
 * preferred, minimum and maximum size.
 */
package ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.panel;

import java.awt.Dimension;

import javax.swing.JPanel;

import ru.ixravik.uc.uccontainer.trayicon.object.SpringContext;
import ru.ixravik.uc.uccontainer.trayicon.service.ScalingSizeService;

/**
 * Панель с поддержкой масштабирования
 */
public abstract class JPanelApp extends JPanel {

    /**
     * This runs as a field initializer, so the Spring context must already be available before any
     * subclass is created.
     */
    protected final ScalingSizeService scalingSizeService = SpringContext.getBean(ScalingSizeService.class);

    /**
     * Setting all four sizes fixes the panel's size under any layout that honours minimum and
     * maximum sizes.
     */
    public void setScalingSize(Dimension dimension) {
        Dimension newDimension = this.scalingSizeService.scaleDimension(dimension);
        setSize(newDimension);
        setPreferredSize(newDimension);
        setMinimumSize(newDimension);
        setMaximumSize(newDimension);
    }

}
