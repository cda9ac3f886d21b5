/*
 * A horizontal strip of centred buttons on a light grey background, 50 units tall before scaling.
 * The layout gaps, the button font and each button size all pass through the shared scaling
 * service, so the strip and its buttons follow the same scale factor.
 */
package ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.panel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Панель с кнопками управления
 */
public class JButtonPanel extends JPanelApp {
    private final static Font fontButton = new Font("Arial", Font.BOLD, 12);

    public JButtonPanel() {
        super();
        setLayout(this.scalingSizeService.scaleFlowLayout(new FlowLayout(FlowLayout.CENTER, 20, 8)));
        setBackground(new Color(245, 245, 245));
        // The full-width request lets the strip span its container, while the height stays pinned
        // at the scaled 50.
        setScalingSize(new Dimension(Integer.MAX_VALUE, 50));
    }

    /**
     * Buttons appear left to right in call order. The size is given in unscaled units and
     * converted before it becomes the preferred size.
     */
    public void addButton(String text, Dimension size, ActionListener action) {
        JButton button = new JButton(text);
        button.setFont(scalingSizeService.scaleFont(fontButton));
        button.setPreferredSize(this.scalingSizeService.scaleDimension(size));
        button.addActionListener(action);
        add(button);
    }
}
