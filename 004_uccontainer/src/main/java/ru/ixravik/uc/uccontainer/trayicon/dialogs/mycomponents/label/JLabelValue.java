/*
 * Plain value label, 270 by 25 by default, that can also show a date or time string in a
 * reformatted form.
 */
package ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.label;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import ru.ixravik.uc.uccontainer.trayicon.dto.DataTimeFormat;

/**
 * Компонент для отображения информации
 */
public class JLabelValue extends JLabelApp {
    //шрифт и цвет
    private Font fontValueLabel = new Font("Arial", Font.PLAIN, 14);
    private Color colorValueLabel = new Color(44, 62, 80);

    public JLabelValue(String text) {
        this(text, new Dimension(270, 25));
    }

    public JLabelValue(String text, Dimension dimension) {
        super(dimension, new Font("Arial", Font.PLAIN, 14));

        setForeground(colorValueLabel);
        setText(text);
    }

    public JLabelValue(String text, DataTimeFormat format) {
        // Starts empty at the default size; a string that cannot be parsed leaves the text empty.
        this("");
        setText(parseDateTime(text, format));
    }
}
