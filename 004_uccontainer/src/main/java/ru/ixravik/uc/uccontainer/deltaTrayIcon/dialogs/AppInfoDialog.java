/*
 * Shows a non-modal Swing window with JVM memory figures from MemoryInfoService and refreshes them
 * once per second. The constructor builds the layout from one snapshot and keeps the info panel
 * and progress bar in fields. It then starts a single-thread scheduler whose ticks hand
 * updateCurrentDialog to the event dispatch thread, so components change only there. Each refresh
 * rewrites the value labels in place, matched by caption text, and recolours the bar. Closing by
 * the button or the window frame goes through dispose, which stops the scheduler.
 */
package ru.ixravik.uc.uccontainer.deltaTrayIcon.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import ru.ixravik.uc.uccontainer.trayicon.dto.MemoryInfo;
import ru.ixravik.uc.uccontainer.deltaTrayIcon.service.MemoryInfoService;

public class AppInfoDialog extends JDialog {

    // Частота обновления в секундах
    private final int refreshInterval = 1;

    MemoryInfoService memoryInfoService = new MemoryInfoService();
    /**
     * Set in createProgressPanel; updateProgressBar does nothing while this is still null.
     */
    JProgressBar memoryProgressBar;
    private ScheduledExecutorService scheduler;
    DialogComponentCreator componentCreator;
    /**
     * Refers to the same panel that createComponents lays out under its local name, and
     * updateInfoPanel walks its children, so it must be set before the first refresh.
     */
    JPanel infoPanel;


    /**
     * Built with a null owner and modal; initializeDialog turns modality off before showing, so
     * this constructor continues to startAutoRefresh.
     */
    public AppInfoDialog() {
        super((Frame) null, "📊 Монитор памяти приложения", true);
        componentCreator = new DialogComponentCreator();

        // Инициализируем планировщик в конструкторе
        scheduler = Executors.newScheduledThreadPool(1);

        initializeDialog();
        // Started after initializeDialog so the panel and bar fields exist when the first tick,
        // which has no initial delay, reaches the event thread.
        startAutoRefresh(); // Запускаем автообновление
    }

    /**
     * Ticks run at a fixed rate on the scheduler thread, so invokeLater moves each update onto the
     * event dispatch thread where Swing components may be changed.
     */
    private void startAutoRefresh() {
        // Используем поле для определения интервала обновления
        scheduler.scheduleAtFixedRate(() -> SwingUtilities.invokeLater(() -> updateCurrentDialog()), 0,
                refreshInterval, TimeUnit.SECONDS);
    }

    /**
     * The close button and closing the window (DISPOSE_ON_CLOSE) both end here, so the scheduler
     * stops with the window.
     */
    @Override
    public void dispose() {
        scheduler.shutdownNow();
        super.dispose();
    }

    private void initializeDialog() {
        setSize(600, 500);
        setLocationRelativeTo(null);
        // Must come before setVisible(true): a modal dialog would block that call, and the
        // constructor, until the window closed.
        setModal(false);
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The layout is built from this one snapshot; later values come only from the scheduled
        // refreshes.
        createComponents(memoryInfoService.getCurrentMemoryInfo());
        setVisible(true);
    }

    /**
     * Title, info grid and bar fill the padded main panel's north, centre and south, while the
     * buttons sit in the dialog's own south area outside that padding.
     */
    private void createComponents(MemoryInfo memoryInfo) {
        JPanel mainPanel = componentCreator.createMainPanel();

        JLabel titleLabel = componentCreator.createTitleLabel("Использование памяти приложения");
        JPanel infoPanel = createInfoPanel(memoryInfo);
        JPanel progressPanel = createProgressPanel(memoryInfo);
        JPanel buttonPanel = createButtonPanel();

        mainPanel.add(titleLabel, BorderLayout.NORTH);
        mainPanel.add(infoPanel, BorderLayout.CENTER);
        mainPanel.add(progressPanel, BorderLayout.SOUTH);

        add(mainPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Captions here must match the case labels in updateInfoPanel exactly, or those rows stop
     * refreshing.
     */
    private JPanel createInfoPanel(MemoryInfo memoryInfo) {
        // Используем класс-помощник для создания панели
        infoPanel = componentCreator.createInfoPanel();

        componentCreator.addInfoRow(infoPanel, "Максимальная память:", MemoryInfoService.formatBytes(memoryInfo.getMaxMemory()));
        componentCreator.addInfoRow(infoPanel, "Выделено памяти:", MemoryInfoService.formatBytes(memoryInfo.getTotalMemory()));
        componentCreator.addInfoRow(infoPanel, "Использовано:", MemoryInfoService.formatBytes(memoryInfo.getUsedMemory()));
        componentCreator.addInfoRow(infoPanel, "Свободно:", MemoryInfoService.formatBytes(memoryInfo.getFreeMemory()));
        // The processor row has no case in updateInfoPanel, so it keeps the value shown at
        // creation.
        componentCreator.addInfoRow(infoPanel, "Процессоры:", String.valueOf(memoryInfo.getAvailableProcessors()));
        componentCreator.addInfoRow(infoPanel, "Использование:", String.format("%.1f%%", memoryInfo.getUsagePercentage()));

        return infoPanel;
    }

    private JPanel createProgressPanel(MemoryInfo memoryInfo) {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBackground(Color.WHITE);
        panel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder("Визуализация использования памяти"),
                        BorderFactory.createEmptyBorder(10, 10, 10, 10)
                )
        );

        // The int cast truncates, for example 67.9 sets the bar to 67 while its painted string
        // still reads 67.9%.
        memoryProgressBar = new JProgressBar(0, 100);
        memoryProgressBar.setValue((int) memoryInfo.getUsagePercentage());
        memoryProgressBar.setStringPainted(true);
        memoryProgressBar.setString(String.format("Общее использование: %.1f%%", memoryInfo.getUsagePercentage()));
        memoryProgressBar.setFont(new Font("Arial", Font.BOLD, 12));
        memoryProgressBar.setPreferredSize(new Dimension(300, 30));

        // Цвет progress bar в зависимости от загрузки
        if (memoryInfo.getUsagePercentage() > 80) {
            memoryProgressBar.setForeground(Color.RED);
        } else if (memoryInfo.getUsagePercentage() > 60) {
            memoryProgressBar.setForeground(Color.ORANGE);
        } else {
            memoryProgressBar.setForeground(new Color(34, 139, 34)); // Зеленый
        }

        panel.add(memoryProgressBar, BorderLayout.NORTH);

        // Сохраняем ссылку на progress bar для обновления
        panel.putClientProperty("memoryProgressBar", memoryProgressBar);

        return panel;
    }

    private JPanel createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 10));
        panel.setBackground(new Color(245, 245, 245));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        // Только кнопки Сборка мусора и Закрыть
        JButton gcButton = componentCreator.createButton("🗑️ Сборка мусора", new Dimension(150, 35),
                e -> System.gc());

        JButton closeButton = componentCreator.createButton("Закрыть", new Dimension(100, 35),
                e -> this.dispose());

        panel.add(gcButton);
        panel.add(closeButton);

        return panel;
    }


    /**
     * Takes one fresh snapshot per tick so the labels and the bar show the same figures.
     */
    private void updateCurrentDialog() {
        MemoryInfo memoryInfo = memoryInfoService.getCurrentMemoryInfo();

        // Обновляем панель с информацией
        updateInfoPanel(memoryInfo);

        // Обновляем progress bar
        updateProgressBar(memoryInfo);

        // Принудительно перерисовываем диалог
        revalidate();
        repaint();
    }

    private void updateInfoPanel(MemoryInfo memoryInfo) {
        // Обновляем значения в панели информации
        // Для этого нужно пройтись по компонентам панели
        Component[] components = infoPanel.getComponents();
        // Children come in caption/value pairs because addInfoRow adds the caption then the value;
        // an unpaired trailing child is skipped by the bound check below.
        for (int i = 0; i < components.length; i += 2) {
            if (i + 1 < components.length) {
                // The casts assume every child is a JLabel, which holds while only addInfoRow
                // fills this panel.
                JLabel label = (JLabel) components[i];      // Метка (название)
                JLabel value = (JLabel) components[i + 1];  // Значение

                // Обновляем значения в зависимости от метки
                switch (label.getText()) {
                    case "Максимальная память:":
                        value.setText(MemoryInfoService.formatBytes(memoryInfo.getMaxMemory()));
                        break;
                    case "Выделено памяти:":
                        value.setText(MemoryInfoService.formatBytes(memoryInfo.getTotalMemory()));
                        break;
                    case "Использовано:":
                        value.setText(MemoryInfoService.formatBytes(memoryInfo.getUsedMemory()));
                        break;
                    case "Свободно:":
                        value.setText(MemoryInfoService.formatBytes(memoryInfo.getFreeMemory()));
                        break;
                    case "Использование:":
                        value.setText(String.format("%.1f%%", memoryInfo.getUsagePercentage()));
                        break;
                }
            }
        }
    }

    /**
     * Repeats the value, text and colour logic of createProgressPanel for each tick.
     */
    private void updateProgressBar(MemoryInfo memoryInfo) {
        if (memoryProgressBar != null) {
            memoryProgressBar.setValue((int) memoryInfo.getUsagePercentage());
            memoryProgressBar.setString(String.format("Общее использование: %.1f%%", memoryInfo.getUsagePercentage()));

            // Обновляем цвет progress bar
            if (memoryInfo.getUsagePercentage() > 80) {
                memoryProgressBar.setForeground(Color.RED);
            } else if (memoryInfo.getUsagePercentage() > 60) {
                memoryProgressBar.setForeground(Color.ORANGE);
            } else {
                memoryProgressBar.setForeground(new Color(34, 139, 34));
            }
        }
    }

    /**
     * Brings the already open window to the front and requests focus for it.
     */
    public void bringWindowToFront() {
        this.toFront();
        this.requestFocus();
    }
}
