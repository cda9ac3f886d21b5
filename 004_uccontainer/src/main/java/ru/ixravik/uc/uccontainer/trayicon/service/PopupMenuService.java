/*
 * Builds the AWT popup menu for the system tray and runs its actions: the about and memory
 * dialogs, opening the log folder, the support action, restart, and exit after confirmation.
 * createPopupMenu must run first. It stores the TrayIconService used for notifications and
 * computes the scaled font that menu items and the exit dialog later read. The about, memory and
 * exit dialogs are kept in fields, so a repeated click brings the visible one to the front instead
 * of opening a second. Restart and exit dispose these dialogs before handing control to
 * AppService.
 */
package ru.ixravik.uc.uccontainer.trayicon.service;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.service.AppService;
import ru.ixravik.uc.uccontainer.trayicon.ConditionalOnGui;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.AppInfoDialog;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.AppInfoMemDialog;
import ru.ixravik.uc.uccontainer.trayicon.object.CustomMenuItem;

@Service
@ConditionalOnGui(Toolkit.class)
public class PopupMenuService {

    private static final Logger log = LoggerFactory.getLogger(PopupMenuService.class);
    /**
     * Built by createPopupMenu and null before it runs.
     */
    private PopupMenu menu;
    /**
     * The preferred installed family scaled by ScalingSizeService. It is null until
     * createPopupMenu sets it, and createMenuItem, setupRenderingQuality and exitApp all read it.
     */
    private Font MENU_FONT;
    /**
     * Set by createPopupMenu rather than the constructor; background tasks use it for tray
     * notifications and error messages.
     */
    private TrayIconService trayService;
    private ScalingSizeService scalingSizeService;
    private ConfigurableApplicationContext context;
    private AppService appService;
    private AppInfoDialog appInfoDialog;
    private AppInfoMemDialog appInfoMemDialog;
    /**
     * Exit confirmation dialog, kept so that a repeated Exit click while it is shown brings it to
     * the front.
     */
    private JDialog questionDialog;
    /**
     * Field injection, so this is set only after the constructor returns.
     */
    @Autowired
    private SendEmalService sendEmalService;

    @Autowired
    public PopupMenuService(
            final ConfigurableApplicationContext context,
            final AppService appService,
            final ScalingSizeService scalingSizeService,
            ConfigProperties configApp,
            final DataBaseDetector dataBaseDetector
    ) {
        this.context = context;
        this.appService = appService;
        this.scalingSizeService = scalingSizeService;
    }

    // ✅ Установка качественного шрифта
    private Font getOptimalFont() {
        // Preferred families are tried in order against the installed ones, case-insensitively,
        // and the first match is returned at 14 pt plain. For example, on a system with Arial but
        // none of the three before it, Arial wins. The logical SansSerif font is the fallback when
        // nothing matches.
        String[] preferredFonts = {
                "Segoe UI", "San Francisco",
                "Roboto", "Arial", "DejaVu Sans",
                "Tahoma", "Verdana", "Helvetica", "Dialog"
        };

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] availableFonts = ge.getAvailableFontFamilyNames();

        for (String preferred : preferredFonts) {
            for (String available : availableFonts) {
                if (available.equalsIgnoreCase(preferred)) {
                    return new Font(available, Font.PLAIN, 14);
                }
            }
        }

        return new Font(Font.SANS_SERIF, Font.PLAIN, 14);
    }

    // ✅ Включение всех возможностей качественного рендеринга
    private void setupRenderingQuality() {
        // Включаем сглаживание шрифтов
        System.setProperty("awt.useSystemAAFontSettings", "on");
        // These are JVM-wide system properties, so they affect the whole process, not just this
        // menu.
        System.setProperty("swing.aatext", "true");

        // Для лучшего качества графики
        System.setProperty("sun.java2d.opengl", "true");
        System.setProperty("sun.java2d.dpiaware", "true");

        // Подсказки рендеринга
        Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");

        // Устанавливаем шрифт для всех компонентов
        UIManager.put("MenuItem.font", MENU_FONT);
        // UIManager defaults are global, so Swing menus, labels and buttons created after this
        // call use MENU_FONT. createPopupMenu computes the font before calling this method, so it
        // is never null here.
        UIManager.put("Menu.font", MENU_FONT);
        UIManager.put("PopupMenu.font", MENU_FONT);
        UIManager.put("CheckBoxMenuItem.font", MENU_FONT);
        UIManager.put("Label.font", MENU_FONT);
        UIManager.put("Button.font", MENU_FONT);
    }

    /**
     * The font must be computed before any item is created, because createMenuItem reads
     * MENU_FONT. Calling this again replaces both the menu and the font.
     */
    public PopupMenu createPopupMenu(TrayIconService trayService) {
        this.trayService = trayService;

        // ✅ УВЕЛИЧИВАЕМ АТРИБУТЫ ДЛЯ БОЛЬШИХ ЭКРАНОВ
        MENU_FONT = scalingSizeService.scaleFont(getOptimalFont());

        // A fresh menu on each call; getMenu returns the most recent one.
        menu = new PopupMenu();

        // ✅ ВКЛЮЧАЕМ КАЧЕСТВЕННЫЙ РЕНДЕРИНГ
        setupRenderingQuality();

        // Информация о приложении
        menu.add(createMenuItem("О приложении", e -> showInfo()));

        menu.add(createMenuItem("Использование памяти", e -> showInfoMemory()));

        menu.addSeparator();

        // Администрирование
        menu.add(createMenuItem("Логи \"Дельта\" Оболочка", e -> openAppFolder()));
        menu.add(createMenuItem("Поддержка", e -> sendEmalService.sendMessage()));

        menu.addSeparator();

        // Управление приложением
        menu.add(createMenuItem("Перезапуск", e -> restartApplication()));

        menu.addSeparator();

        // Выход
        menu.add(createMenuItem("Выход", e -> exitApp()));

        return menu;
    }

    // Вспомогательный метод для создания элементов меню
    private MenuItem createMenuItem(String text, ActionListener listener) {
        // Uses whatever MENU_FONT holds at this moment.
        MenuItem menuItem = new CustomMenuItem(text, MENU_FONT);
        menuItem.addActionListener(listener);
        return menuItem;
    }

    /**
     * An existing dialog is reused only while visible; a closed or hidden one is replaced by a new
     * instance and the old reference dropped.
     */
    private void showInfo() {
        if (appInfoDialog != null && appInfoDialog.isVisible()) {
            // Диалог уже открыт - выводим его на передний план
            appInfoDialog.bringWindowToFront();
        } else {
            // Создаем новый диалог
            appInfoDialog = new AppInfoDialog();
        }
    }

    /**
     * Same reuse rule as showInfo, applied to the memory dialog.
     */
    private void showInfoMemory() {
        if (appInfoMemDialog != null && appInfoMemDialog.isVisible()) {
            // Диалог уже открыт - выводим его на передний план
            appInfoMemDialog.bringWindowToFront();
        } else {
            // Создаем новый диалог
            appInfoMemDialog = new AppInfoMemDialog();
        }
    }

    /**
     * Runs on a new thread so opening the folder does not block the AWT event thread. The "log"
     * directory is resolved against the working directory. If it does not exist, or the desktop
     * cannot open files, nothing happens and no message is shown.
     */
    private void openAppFolder() {
        new Thread(() -> {
            try {
                File appFolder = new File("log");
                if (appFolder != null && appFolder.exists()) {
                    System.out.println("Opening application folder: " + appFolder.getAbsolutePath());

                    if (Desktop.isDesktopSupported()) {
                        Desktop desktop = Desktop.getDesktop();
                        if (desktop.isSupported(Desktop.Action.OPEN)) {
                            desktop.open(appFolder);
                            // The notification appears only after open returns without throwing.
                            trayService.showTrayNotification("Информация", "Открыта папка логов приложения: " + appFolder.getAbsolutePath());
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is printed to stderr and also shown to the user through the tray
                // service.
                System.err.println("Error opening application folder: " + e.getMessage());
                trayService.showError("Не удалось открыть папку приложения:\n" + e.getMessage());
            }
        }).start();
    }

    private void openBrowser(String uri) {
        // When the desktop does not support browsing, the method returns without starting a thread
        // or telling the user.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            new Thread(
                    new Runnable() {
                @Override
                public void run() {
                    try {
                        Desktop.getDesktop().browse(new URI(uri, null, null));
                    } catch (IOException e) {
                        // A browser launch failure is logged and shown as a tray error, while a
                        // malformed address is only logged.
                        log.error("Ошибка запуска web-браузера", e);
                        trayService.showError("Не удалось открыть браузер");
                    } catch (URISyntaxException e) {
                        log.error("Некорректный адрес страницы", e);
                    }
                }
            }
            ).start();
        }
    }

    private void showStatus() {
        // The message text is fixed; no values are read from the running server.
        JOptionPane.showMessageDialog(null,
                "Статус приложения:\n" +
                        "✅ Сервер работает\n" +
                        "✅ Трей активен\n" +
                        "📍 Порт: 8080",
                "Информация",
                JOptionPane.INFORMATION_MESSAGE);
    }

    private void showSettings() {
        JOptionPane.showMessageDialog(null,
                "Настройки приложения:\n" +
                        "• Размер меню: увеличен\n" +
                        "• Порт: 8080",
                "Настройки",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Open dialogs are disposed first, so their windows are closed before AppService restarts the
     * application.
     */
    private void restartApplication() {
        if (appInfoDialog != null) {
            appInfoDialog.dispose();
        }

        if (appInfoMemDialog != null) {
            appInfoMemDialog.dispose();
        }

        appService.restart();
    }

    private void exitApp() {
        if (questionDialog != null && questionDialog.isVisible()) {
            // Диалог уже открыт - выводим его на передний план
            questionDialog.toFront();
        } else    {
                // Font and Russian button labels go into global UIManager defaults before the pane
                // is built so the dialog picks them up. They stay in effect for every later option
                // pane too.
                UIManager.put("OptionPane.font", MENU_FONT);
                UIManager.put("OptionPane.messageFont", MENU_FONT);
                UIManager.put("OptionPane.buttonFont", MENU_FONT);
                UIManager.put("OptionPane.yesButtonText", "Да");
                UIManager.put("OptionPane.noButtonText", "Нет");

                JOptionPane pane = new JOptionPane(
                        "Вы уверены, что хотите выйти?",
                        JOptionPane.QUESTION_MESSAGE,
                        JOptionPane.YES_NO_OPTION);

                // createDialog returns a modal dialog, so setVisible(true) blocks until the user
                // answers or closes it. Only then is it disposed and the answer read.
                questionDialog = pane.createDialog("Подтверждение");
                questionDialog.setVisible(true);
                questionDialog.dispose();

                // Проверяем выбор
                if (pane.getValue() != null && (int) pane.getValue() == JOptionPane.YES_OPTION) {
                    if (appInfoDialog != null) {
                        appInfoDialog.dispose();
                    }

                    if (appInfoMemDialog != null) {
                        appInfoMemDialog.dispose();
                    }

                    // The application is stopped through AppService before System.exit ends the
                    // JVM.
                    appService.stop();
                    System.exit(0);
                }
        }
    }

    /**
     * Null until createPopupMenu has run.
     */
    public PopupMenu getMenu() {
        return menu;
    }
}
