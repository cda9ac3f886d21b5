/*
 * Builds the styled Swing parts of the memory dialog, such as panels, buttons, a title and caption
 * and value labels, each using the fonts and colours held in this instance's fields. Each factory
 * method returns a new component and keeps no reference to it. addInfoRow's order of caption then
 * value is what AppInfoDialog reads back when refreshing.
 */
package ru.ixravik.uc.uccontainer.deltaTrayIcon.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class DialogComponentCreator {

    //настройка окон
    private Font fontTitleLabel = new Font("Arial", Font.BOLD, 20);
    private Color colorTitleLabel = new Color(44, 62, 80);

    private Font fontInfoLabel = new Font("Arial", Font.BOLD, 14);
    private Color colorInfoLabel = new Color(52, 73, 94);

    private Font fontValueLabel = new Font("Arial", Font.PLAIN, 14);
    private Color colorValueLabel = new Color(44, 62, 80);

    private Font fontButton = new Font("Arial", Font.BOLD, 12);


    /**
     * Applies the given layout, border and background to a new panel; the other panel methods set
     * their own values directly.
     */
    public JPanel createPanel(LayoutManager layout, Border border, Color colorBackground) {
        JPanel panel = new JPanel(layout);
        panel.setBorder(border);
        panel.setBackground(colorBackground);
        return panel;
    }

    // Создание основной панели диалога
    public JPanel createMainPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout(15, 15));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        mainPanel.setBackground(new Color(245, 245, 245));
        return mainPanel;
    }
    public JPanel createInfoPanel() {
        // Zero rows with two columns lets the grid grow one row per addInfoRow call, captions left
        // and values right; 15 and 10 are the horizontal and vertical gaps.
        JPanel infoPanel = new JPanel(new GridLayout(0, 2, 15, 10));
        infoPanel.setBackground(Color.WHITE);
        infoPanel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(new Color(200, 200, 200)),
                        BorderFactory.createEmptyBorder(15, 15, 15, 15)
                )
        );
        return infoPanel;
    }

    // Создание кнопки
    public JButton createButton(String text, Dimension size, ActionListener action) {
        JButton button = new JButton(text);
        button.setFont(fontButton);
        button.setPreferredSize(size);
        button.addActionListener(action);
        return button;
    }
    public JLabel createTitleLabel(String text) {
        // The 15-pixel empty bottom border spaces the title from the content below it.
        JLabel titleLabel = new JLabel(text, SwingConstants.CENTER);
        titleLabel.setFont(fontTitleLabel);
        titleLabel.setForeground(colorTitleLabel);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));
        return titleLabel;
    }

    public JLabel createInfoLabel(String text) {
        JLabel labelLabel = new JLabel(text);
        labelLabel.setFont(fontInfoLabel);
        labelLabel.setForeground(colorInfoLabel);
        return labelLabel;
    }

    public JLabel createValueLabel(String text) {
        JLabel labelValue = new JLabel(text);
        labelValue.setFont(fontValueLabel);
        labelValue.setForeground(colorValueLabel);
        return labelValue;
    }

    /**
     * Adding the caption before the value puts them in one grid row, at even and odd child
     * indices.
     */
    public void addInfoRow(JPanel panel, String label, String value) {
        JLabel labelLabel = createInfoLabel(label);
        JLabel valueLabel = createValueLabel(value);
        panel.add(labelLabel);
        panel.add(valueLabel);
    }

}
