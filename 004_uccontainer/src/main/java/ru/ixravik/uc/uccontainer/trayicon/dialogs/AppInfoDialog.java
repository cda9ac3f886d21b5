package ru.ixravik.uc.uccontainer.trayicon.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.border.Border;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.panel.JMainPanel;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.panel.JPanelInfo;
import ru.ixravik.uc.uccontainer.trayicon.dto.DataBaseInfo;
import ru.ixravik.uc.uccontainer.trayicon.dto.DataTimeFormat;
import ru.ixravik.uc.uccontainer.trayicon.object.SpringContext;
import ru.ixravik.uc.uccontainer.trayicon.service.DataBaseDetector;

/**
* Диалоговое окно с информацией о приложении и базе данных.
* Application information
*/
public class AppInfoDialog extends AppDialogClass {
    private final ConfigProperties config;
    private DataBaseDetector dataBaseDetector;
    // Заголовок диалогового окна
    private static final String title = "Информация ПП «Дельта»";
    // Константы для размеров (вместо магических чисел)
    private final int width = 570;
    private final int height = 310;
    // Путь к иконке диалогового окна
    protected String iconPath = "/Icons/dialog-info.png";
    Border dialogBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
    // ========== Компоненты диалога ==========
    JMainPanel mainPanel; // Основная панель - на нее кладем панель информации

    JPanelInfo infoPanel;

    /**
     * The super call asks for a modal dialog, but initializeDialog switches it to non-modal before
     * setVisible. Otherwise setVisible would block this constructor until the window closed, and
     * auto-refresh would start only afterwards.
     */
    public AppInfoDialog() {
        super(null, "Информация ПП «Дельта»", true, "Application information");
        this.dataBaseDetector = SpringContext.getBean(DataBaseDetector.class);
        this.config = SpringContext.getBean(ConfigProperties.class);
        initializeDialog();

        // Запускаем автообновление данных каждые 5 секунд
        startAutoRefresh(() -> {
            // Runs on the Swing thread every 5 seconds, the first time right after construction.
            updateCurrentDialog();
        },  5);
    }

    /**
     * Первичная инициализация диалогового окна
     */
    private void initializeDialog() {
        // Size is set before centering so setLocationRelativeTo uses the scaled size, for example
        // 570x310 at 150% becoming about 855x465.
        setScalingSize(new Dimension(width, height)); // Базовый размер 570x310
        setLocationRelativeTo(null);  // Центрируем на экране
        setModal(false);  // не Модальное окно
        setResizable(false);    // Запрещаем изменять размер диалогового окна

        // Инициализируем компоненты
        createComponents();
        // Shown from inside the constructor, before auto-refresh is scheduled; this returns at
        // once only because the dialog is non-modal.
        this.setVisible(true);
    }

    private void createComponents() {
        mainPanel = new JMainPanel(new BorderLayout());

        infoPanel = new JPanelInfo();
        infoPanel.setLayout(new javax.swing.BoxLayout(infoPanel, javax.swing.BoxLayout.Y_AXIS));

        // Добавление строк с информацией
        infoPanel.addInfoRow("Версия :", config.getProjectVersion());
        infoPanel.addInfoRow("Дата сборки", config.getProjectDate(), DataTimeFormat.DATA_FORMAT);
        infoPanel.addInfoRowText("Установлено в папку: ", config.getProjectDir());
        infoPanel.addInfoRow("Версия Java :", System.getProperty("java.version"), "/Icons/Java.png");



        // Database name, version and URL are read once here. Later refreshes update only the
        // status row.
        DataBaseInfo dataBaseInfo = dataBaseDetector.getDataBaseInfo();
        infoPanel.addInfoRow("Тип базы данных: ", dataBaseInfo.getDatabaseName());
        infoPanel.addInfoRow("Версия базы данных: ", dataBaseInfo.getDatabaseVersion());

        // Цвет статуса "Соединение с БД"
        infoPanel.addInfoRowStatus("Статус соединения с БД:", dataBaseInfo.getStatus());

        infoPanel.addInfoRowText("Адрес базы данных: ", config.getDbUrl());

        mainPanel.add(infoPanel);
        add(mainPanel);
    }






    /**
     *  Обновляем данные о состоянии БД в диалоговом окне
     */
    private void updateCurrentDialog() {
        // Получаем данные из сервиса
        DataBaseInfo dataBaseInfo = dataBaseDetector.getDataBaseInfo();

        // Обновляем данные в infoPanel

        updateInfoPanel(dataBaseInfo);

        // Обновляем интерфейс
        revalidate();
        repaint();
    }

    // Метод для обновления данных в infoPanel
    private void updateInfoPanel(DataBaseInfo dataBaseInfo) {
        // Создаем Map для обновления всех значений
        HashMap<String, Object> updateMap = new HashMap<>();

        // The key must match the addInfoRowStatus label exactly, including the colon. The value is
        // the whole DataBaseInfo, not just its status.
        updateMap.put("Статус соединения с БД:", dataBaseInfo);

        // Обновляем все компоненты одним вызовом
        infoPanel.updatePanel(updateMap);
    }

    /**
     * НЕ ИСПОЛЬЗУЕТСЯ
     * @return null
     */
    @Override
    public AppDialogClass createDialog() {
        return null;
    }

}
