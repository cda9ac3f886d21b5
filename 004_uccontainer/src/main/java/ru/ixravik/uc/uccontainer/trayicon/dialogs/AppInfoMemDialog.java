/*
 * Shows a non-modal window with the application's memory figures from MemoryInfoService and
 * updates them in place. The constructor gets its two services from SpringContext. It builds the
 * window once from a first MemoryInfo snapshot, shows it, then hands updateCurrentDialog to the
 * inherited startAutoRefresh with argument 1. Each refresh takes a new snapshot and writes it into
 * the two components kept in fields, the info panel rows and the progress bar, without rebuilding
 * the layout. The captions and the colour rules are written twice, once for building and once for
 * updating, and the two copies match.
 */
package ru.ixravik.uc.uccontainer.trayicon.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.label.JLabelTitle;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.panel.JButtonPanel;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.panel.JMainPanel;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.panel.JPanelInfo;
import ru.ixravik.uc.uccontainer.trayicon.dto.MemoryInfo;
import ru.ixravik.uc.uccontainer.trayicon.object.SpringContext;
import ru.ixravik.uc.uccontainer.trayicon.service.MemoryInfoService;
import ru.ixravik.uc.uccontainer.trayicon.service.ScalingSizeService;

public class AppInfoMemDialog extends AppDialogClass {
    /**
     * Компоненты приложения.
     */
    MemoryInfoService memoryInfoService;
    /**
     * Kept as a field so updateProgressBar can change this same bar later; it stays null until
     * createProgressPanel runs.
     */
    JProgressBar memoryProgressBar;
    JMainPanel mainPanel;
    /**
     * Assigned inside createInfoPanel rather than from its return value; createComponents and
     * updateInfoPanel both read this field.
     */
    JPanelInfo infoPanel;
    //servise
    private final ScalingSizeService scalingSizeService;
    //параметры диалога
    private static final String title = "Монитор памяти приложения \"Дельта\" Оболочка";
    /**
     * Base size before scaling; initializeDialog passes it through scaleDimension to get the real
     * window size.
     */
    private final int width = 500;
    private final int height = 380;

    public AppInfoMemDialog() {
        // The base class is asked for a modal dialog with no owner frame; initializeDialog turns
        // modality off before the window is shown.
        super((Frame) null, title, true, "Memory monitoring");
        // Both services must be set before initializeDialog, which uses them for sizing and for
        // the first snapshot.
        this.scalingSizeService = SpringContext.getBean(ScalingSizeService.class);
        this.memoryInfoService = SpringContext.getBean(MemoryInfoService.class);

        // Builds and shows the window before auto-refresh starts, so the refresh callback finds
        // memoryProgressBar and infoPanel already set.
        initializeDialog();
        // Запускаем автообновление
        startAutoRefresh(this::updateCurrentDialog, 1);
    }

    /**
     * Инициализация диалогового окна.
     */
    private void initializeDialog() {
        setSize(scalingSizeService.scaleDimension(new Dimension(width, height)));
        setLocationRelativeTo(null);
        // Must come before setVisible(true). On a modal dialog setVisible blocks until the window
        // closes, so the constructor would not reach startAutoRefresh while the window is open.
        setModal(false);
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        //инициализируем компоненты приложения
        createComponents(memoryInfoService.getCurrentMemoryInfo());

        setVisible(true);
    }

    private void createComponents(MemoryInfo info) {

        //главная панель диалога
        mainPanel = new JMainPanel();

        // Заголовок
        JLabelTitle titleLabel = new JLabelTitle("Использование памяти приложения");

        // Панель с информацией о памяти
        createInfoPanel(info);

        // Прогресс-бар использования памяти
        JPanel progressPanel = createProgressPanel(info);

        // Панель кнопок
        JPanel buttonPanel = createButtonPanel();

        // Компоновка
        mainPanel.add(titleLabel, titleLabel.getGbc());
        mainPanel.add(infoPanel, infoPanel.getGbc());
        //задаем свои параметры для основной панели
        GridBagConstraints gbc = new GridBagConstraints();
        // Own constraints for the progress panel: fill BOTH stretches it over its cells, and
        // weighty 3.0 gives it more spare height than the 1.5 the button panel gets.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 3;
        gbc.weighty = 3.0;
        gbc.gridx = 0;
        mainPanel.add(progressPanel, gbc);
        //аналоично для кнопки, чтобы она внизу и была
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.gridwidth = 1;
        gbc2.gridheight = 4;
        gbc2.weighty = 1.5;
        gbc2.gridx = 0;
        mainPanel.add(buttonPanel, gbc2);

        //добавляем основную панель
        add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Builds the rows from one snapshot and stores the panel in infoPanel; the returned value is
     * that same object.
     */
    private JPanelInfo createInfoPanel(MemoryInfo info) {
        infoPanel = new JPanelInfo();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));

        infoPanel.addInfoRow("Максимальная память:", MemoryInfoService.formatBytes(info.getMaxMemory()));
        infoPanel.addInfoRow("Выделено памяти:", MemoryInfoService.formatBytes(info.getTotalMemory()));
        infoPanel.addInfoRow("Использовано:", MemoryInfoService.formatBytes(info.getUsedMemory()));
        infoPanel.addInfoRow("Свободно:", MemoryInfoService.formatBytes(info.getFreeMemory()));
        infoPanel.addInfoRow("Процессоры:", String.valueOf(info.getAvailableProcessors()));
        // Percentage with one decimal, for example 73.94 is shown as 73.9%.
        infoPanel.addInfoRow("Использование:", String.format("%.1f%%", info.getUsagePercentage()));

        return infoPanel;
    }

    private JPanel createProgressPanel(MemoryInfo info) {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBackground(Color.WHITE);
        panel.setFont(scalingSizeService.scaleFont(new Font("Arial", Font.BOLD, 12)));
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Визуализация использования памяти"),
                BorderFactory.createEmptyBorder(3, 10, 10, 3)
        ));

        // Range 0 to 100, so the usage percentage can be set as the value directly.
        memoryProgressBar = new JProgressBar(0, 100);
        // The cast truncates: 73.9 percent sets the bar to 73, while its text still reads 73.9%.
        memoryProgressBar.setValue((int) info.getUsagePercentage());
        memoryProgressBar.setStringPainted(true);
        memoryProgressBar.setString(String.format("Общее использование: %.1f%%", info.getUsagePercentage()));
        memoryProgressBar.setFont(scalingSizeService.scaleFont(new Font("Arial", Font.BOLD, 12)));
        memoryProgressBar.setPreferredSize(scalingSizeService.scaleDimension(new Dimension(300, 30)));

        //логика цвета
        if (info.getUsagePercentage() > 80) {
            // Above 80 is red, above 60 up to 80 is orange, and 60 or less is green, so exactly 80
            // gives orange and exactly 60 gives green.
            memoryProgressBar.setForeground(Color.RED);
        } else if (info.getUsagePercentage() > 60) {
            memoryProgressBar.setForeground(Color.ORANGE);
        } else {
            memoryProgressBar.setForeground(new Color(34, 139, 34));
        }

        panel.add(memoryProgressBar, BorderLayout.NORTH);

        return panel;
    }

    private JPanel createButtonPanel() {
        JButtonPanel buttonPanel = new JButtonPanel();

        // System.gc only requests a collection; the next refresh shows whatever figures follow.
        buttonPanel.addButton(
                "🗑️ Сборка мусора",
                new Dimension(150, 35),
                e -> System.gc()
        );

        // dispose closes the window the same way the title-bar close button does under
        // DISPOSE_ON_CLOSE.
        buttonPanel.addButton(
                "Закрыть",
                new Dimension(100, 35),
                e -> dispose()
        );

        return buttonPanel;
    }

    /**
     * Специфичная логика обновления текущего диалога
     */
    private void updateCurrentDialog() {
        // Takes a fresh snapshot on each call and changes the existing components in place.
        MemoryInfo newInfo = memoryInfoService.getCurrentMemoryInfo();
        updateInfoPanel(newInfo);
        updateProgressBar(newInfo);

        // Перерисовываем панель с информацией
        revalidate();
        repaint();
    }

    private void updateInfoPanel(MemoryInfo info) {
        // Keys repeat, character for character, the captions given to addInfoRow in
        // createInfoPanel; the processor count is not among them.
        HashMap<String, Object> updateMap = new HashMap<>();
        updateMap.put("Максимальная память:", MemoryInfoService.formatBytes(info.getMaxMemory()));
        updateMap.put("Выделено памяти:", MemoryInfoService.formatBytes(info.getTotalMemory()));
        updateMap.put("Использовано:", MemoryInfoService.formatBytes(info.getUsedMemory()));
        updateMap.put("Свободно:", MemoryInfoService.formatBytes(info.getFreeMemory()));
        updateMap.put("Использование:", String.format("%.1f%%", info.getUsagePercentage()));
        infoPanel.updatePanel(updateMap);
    }

    private void updateProgressBar(MemoryInfo info) {
        // Guards against a refresh that arrives before createProgressPanel has set the bar.
        if (memoryProgressBar != null) {
            memoryProgressBar.setValue((int) info.getUsagePercentage());
            memoryProgressBar.setString(String.format("Общее использование: %.1f%%", info.getUsagePercentage()));

            //обновление цвета
            if (info.getUsagePercentage() > 80) {
                // Same thresholds as in createProgressPanel, so the colour follows the value on
                // every refresh.
                memoryProgressBar.setForeground(Color.RED);
            } else if (info.getUsagePercentage() > 60) {
                memoryProgressBar.setForeground(Color.ORANGE);
            } else {
                memoryProgressBar.setForeground(new Color(34, 139, 34));
            }
        }
    }


    /**
     * Each call constructs, shows and starts refreshing a separate new window.
     */
    @Override
    public AppDialogClass createDialog() {
        return new AppInfoMemDialog();
    }
}
