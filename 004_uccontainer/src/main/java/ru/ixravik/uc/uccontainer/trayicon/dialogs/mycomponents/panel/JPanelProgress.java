/*
 * Shows memory usage as a bar inside a titled border. initialProgressBar must run first: it
 * creates the bar, sets its value, caption and colour, and adds it to the panel. updateProgressBar
 * then refreshes the same three properties on that bar, and it does nothing if the bar has not
 * been created yet.
 */
package ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JProgressBar;

import ru.ixravik.uc.uccontainer.trayicon.dto.MemoryInfo;

/**
 * Панель для отображения цветной полосы
 */
public class JPanelProgress extends JPanelApp {

    /**
     * Stays null until initialProgressBar runs. Calling initialProgressBar again adds a second
     * bar, and only the newest one is updated.
     */
    JProgressBar memoryProgressBar;

    public JPanelProgress(String name) {
        super();
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(name),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)
        ));
    }

    public void initialProgressBar(MemoryInfo memoryInfo) {
        // Range 0 to 100 matches the usage percentage. The cast truncates, so 79.9 sets the bar to
        // 79 while the caption shows 79.9%.
        memoryProgressBar = new JProgressBar(0, 100);
        memoryProgressBar.setValue((int) memoryInfo.getUsagePercentage());
        memoryProgressBar.setStringPainted(true);
        memoryProgressBar.setString(String.format("Общее использование: %.1f%%", memoryInfo.getUsagePercentage()));
        memoryProgressBar.setFont(new Font("Arial", Font.BOLD, 12));
        // The font and the 300 by 30 size do not go through scalingSizeService, unlike the panel
        // sizes.
        memoryProgressBar.setPreferredSize(new Dimension(300, 30));

        // Изменяем цвет в зависимости от процента использования
        if (memoryInfo.getUsagePercentage() > 80) {
            // The thresholds are strict: exactly 80 gives orange and exactly 60 gives green.
            memoryProgressBar.setForeground(Color.RED);
        } else if (memoryInfo.getUsagePercentage() > 60) {
            memoryProgressBar.setForeground(Color.ORANGE);
        } else {
            memoryProgressBar.setForeground(new Color(34, 139, 34));
        }

        add(memoryProgressBar, BorderLayout.NORTH);
    }

    public void updateProgressBar(MemoryInfo memoryInfo) {
        // Does nothing until initialProgressBar has created the bar.
        if (memoryProgressBar != null) {
            memoryProgressBar.setValue((int) memoryInfo.getUsagePercentage());
            memoryProgressBar.setString(String.format("Общее использование: %.1f%%", memoryInfo.getUsagePercentage()));

            // Меняем цвет при обновлении
            if (memoryInfo.getUsagePercentage() > 80) {
                // Uses the same thresholds as initialProgressBar, so a bar that crosses 80 or 60
                // changes colour.
                memoryProgressBar.setForeground(Color.RED);
            } else if (memoryInfo.getUsagePercentage() > 60) {
                memoryProgressBar.setForeground(Color.ORANGE);
            } else {
                memoryProgressBar.setForeground(new Color(34, 139, 34));
            }
        }
    }

}
