/*
 * Builds a centred bold title label, base size widest possible by 50 high, and prepares
 * GridBagConstraints for placing it in column 0 with fill in both directions.
 */
package ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.label;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

/**
 * Компонент для отображения заголовочного сообщения
 */
public class JLabelTitle extends JLabelApp {
    //шрифт и цвет
    private Font fontTitleLabel = new Font("Arial", Font.BOLD, 20);
    private Color colorTitleLabel = new Color(44, 62, 80);
    private final Dimension defDimension = new Dimension(0, 50);
    private final GridBagConstraints gbc = new GridBagConstraints();

    public JLabelTitle(String text) {
        //настраиваем abstract class
        super(new Dimension(Integer.MAX_VALUE, 50), new Font("Arial", Font.BOLD, 20));

        setText(text);
        //выравниваем по центру
        setHorizontalAlignment(SwingConstants.CENTER);
        // Replaces the font set by super with an identical scaled one.
        setScalingFont(fontTitleLabel);
        setForeground(colorTitleLabel);
        //отступы
        setBorder(BorderFactory.createEmptyBorder(5, 0, 2, 0));

        //в стандартом конструкторе назначаем GridBagConstraints
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        // Extra vertical space is shared by weight, so this row gets twice the share of a row
        // weighted 1.0.
        gbc.weighty = 2.0;
        gbc.gridx = 0;
    }

    /**
     * Returns the same instance each time, so a caller's edits persist.
     */
    public GridBagConstraints getGbc() {
        return this.gbc;
    }
}
