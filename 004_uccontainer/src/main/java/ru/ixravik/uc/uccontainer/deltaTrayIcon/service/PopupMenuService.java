/*
 * Builds the AWT popup menu for the tray icon, with a restart item and an exit item that call
 * AppService. The owning TrayIconService serves two roles: its size service sets the menu font
 * size, and its notification and error dialogs report the results of menu actions. The font is
 * chosen once in the constructor and reused for every menu item and for the Swing defaults that
 * are installed each time createPopupMenu runs.
 */
package ru.ixravik.uc.uccontainer.deltaTrayIcon.service;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.springframework.context.ConfigurableApplicationContext;

import ru.ixravik.uc.uccontainer.deltaTrayIcon.dialogs.AppInfoDialog;
import ru.ixravik.uc.uccontainer.deltaTrayIcon.object.CustomMenuItem;
import ru.ixravik.uc.uccontainer.service.AppService;

@SuppressWarnings({"FieldCanBeLocal","UnusedDeclaration","SpellCheckingInspection"})
public class PopupMenuService {

    PopupMenu menu;
    // Chosen once at construction and shared by every CustomMenuItem and by the UIManager font
    // keys.
    private Font MENU_FONT;

    TrayIconService trayService;
    ConfigurableApplicationContext context;
    AppService appService;

    // Last info dialog opened, kept so that a visible one is reused instead of duplicated.
    AppInfoDialog appInfoDialog;

    public PopupMenuService(TrayIconService trayService, ConfigurableApplicationContext context, AppService appService) {
        this.trayService = trayService;
        // Needs trayService.getTraySizeService() to be set already. TrayIconService creates its size
        // service before constructing this object.
        this.MENU_FONT = getOptimalFont();

        this.context = context;
        this.appService = appService;
    }

    /**
     * Get optimal font for menu
     */
    private Font getOptimalFont() {
        // Order is priority: the outer loop walks this list, so the first listed family that is
        // installed wins, not the first family the system reports.
        String[] preferredFonts = {
                "Segoe UI", "San Francisco", "Roboto", "Arial",
                "DejaVu Sans", "Tahoma", "Verdana", "Helvetica", "Dialog"
        };

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] availableFonts = ge.getAvailableFontFamilyNames();

        for (String preferred : preferredFonts) {
            for (String available : availableFonts) {
                // The match ignores case, but the system's own spelling of the family is used; the
                // size comes from the tray size service, so scale 6 gives (6 / 2) * 5 = 15.
                if (available.equalsIgnoreCase(preferred)) {
                    return new Font(available, Font.PLAIN, trayService.getTraySizeService().getTrayMenuFontSize());
                }
            }
        }

        // Only reached when none of the families is installed; the size is then a fixed 14 rather
        // than the scaled one.
        return new Font("SansSerif", Font.PLAIN, 14);
    }

    private void setupRenderingQuality() {
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");
        System.setProperty("sun.java2d.opengl", "true");
        System.setProperty("sun.java2d.dpiaware", "true");

        Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");

        // Installs the menu font as Swing defaults, so JOptionPane dialogs and other Swing
        // components created afterwards use it too.
        UIManager.put("MenuItem.font", MENU_FONT);
        UIManager.put("Menu.font", MENU_FONT);
        UIManager.put("PopupMenu.font", MENU_FONT);
        UIManager.put("CheckBoxMenuItem.font", MENU_FONT);
        UIManager.put("Label.font", MENU_FONT);
        UIManager.put("Button.font", MENU_FONT);
    }

    protected PopupMenu createPopupMenu() {
        // Runs on every call, so the properties and UIManager entries are set again each time a
        // menu is built.
        setupRenderingQuality();

        PopupMenu popup = new PopupMenu();
        popup.add(createMenuItem("Перезапуск", e -> restartApplication()));
        popup.addSeparator();
        popup.add(createMenuItem("Выход", e -> exitApp()));
        return popup;
    }

    private MenuItem createMenuItem(String text, ActionListener listener) {
        // Each item gets the shared font; the listener runs on the AWT event thread when the item
        // is chosen.
        MenuItem menuItem = new CustomMenuItem(text, MENU_FONT);
        menuItem.addActionListener(listener);
        return menuItem;
    }

    private void showInfo() {
        JOptionPane.showMessageDialog(
                null,
                "Spring Boot Tray Application\nВерсия: 1.0.0",
                "Информация",
                JOptionPane.INFORMATION_MESSAGE);
    }

    private void showInfoMemory() {
        if (appInfoDialog != null && appInfoDialog.isVisible()) {
            // A visible dialog is brought forward; a hidden or never-created one is replaced by a
            // new AppInfoDialog.
            appInfoDialog.bringWindowToFront();
        } else {
            appInfoDialog = new AppInfoDialog();
        }
    }

    private void openAppFolder() {
        // The work moves to a new thread so that Desktop.open does not block the caller; the error
        // dialog is then also shown from that thread.
        new Thread(() -> {
            try {
                File appFolder = new File(System.getProperty("user.dir"));

                // Открыть папку
                if (appFolder != null && appFolder.exists()) {
                    System.out.println("Opening application folder: " + appFolder.getAbsolutePath());

                    if (Desktop.isDesktopSupported()) {
                        Desktop desktop = Desktop.getDesktop();
                        if (desktop.isSupported(Desktop.Action.OPEN)) {
                            desktop.open(appFolder);
                            // The notification appears only when OPEN is supported; otherwise the
                            // method ends without any message.
                            trayService.showTrayNotification("Папка приложения открыта",
                                    "Папка приложения успешно открыта: " + appFolder.getAbsolutePath());
                        }
                    }
                }

            } catch (Exception e) {
                System.err.println("Error opening application folder: " + e.getMessage());
                trayService.showError("Не удалось открыть папку приложения:\n" + e.getMessage());
            }
        }).start();
    }

    private void openBrowser() {
        try {
            Desktop.getDesktop().browse(new URI("http://localhost:8080"));
        } catch (Exception e) {
            trayService.showError("Не удалось открыть браузер");
        }
    }

    private void showStatus() {
        JOptionPane.showMessageDialog(
                null,
                "Статус приложения:\n✅ Сервер работает\n✅ Трей активен\n📍 Порт: 8080",
                "Информация",
                JOptionPane.INFORMATION_MESSAGE
        );
    }

    private void showSettings() {
        JOptionPane.showMessageDialog(
                null,
                "Настройки приложения:\n• Размер меню: увеличен\n• Порт: 8080",
                "Настройки",
                JOptionPane.INFORMATION_MESSAGE
        );
    }

    private void restartApplication() {
        appService.restart();
    }

    private void exitApp() {
        // Запрос подтверждения
        int result = JOptionPane.showConfirmDialog(
                null,
                "Вы уверены, что хотите выйти?",
                "Подтверждение",
                JOptionPane.YES_NO_OPTION
        );
        // Choosing NO or closing the dialog (CLOSED_OPTION) leaves the application running.
        if (result == JOptionPane.YES_OPTION) {
            appService.stop();
        }
    }

}
