/*
 * Bold caption label with a small left padding and its own text colour.
 */
package ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.label;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Компонент для отображения информации
 */
public class JLabelInfo extends JLabelApp {
    //шрифт и цвет
    private Font fontInfoLabel = new Font("Arial", Font.BOLD, 14);
    private Color colorInfoLabel = new Color(52, 73, 94);
    Border labelBorder = BorderFactory.createEmptyBorder(1, 5, 1, 1);


    public JLabelInfo(String text) {
        this(text, new Dimension(230, 25));
    }

    public JLabelInfo(String text, Dimension dimension) {
        // The font is built here because the subclass's font field is not yet set while the
        // superclass constructor runs; it is applied again below.
        super(dimension, new Font("Arial", Font.BOLD, 14));
        setBorder(labelBorder);
        setText(text);
        setScalingFont(fontInfoLabel);
        setForeground(colorInfoLabel);
    }
}
