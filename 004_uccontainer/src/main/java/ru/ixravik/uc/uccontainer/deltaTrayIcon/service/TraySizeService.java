package ru.ixravik.uc.uccontainer.deltaTrayIcon.service;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;

/**
 * Derives a scale unit from the screen insets in steps of 8 px. The icon size and menu font size
 * both come from it.
 */
public class TraySizeService {

    int scale = 0;

    public TraySizeService() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        GraphicsConfiguration gc = gd.getDefaultConfiguration();
        Rectangle screenBounds = gc.getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);


        // Each later check overwrites the earlier one, so right beats left, left beats top, and
        // top beats bottom. A 40 px inset gives scale 5.
        if (screenInsets.bottom > 0) {
            scale = screenInsets.bottom / 8;
        }

        if (screenInsets.top > 0) {
            scale = screenInsets.top / 8;
        }

        if (screenInsets.left > 0) {
            scale = screenInsets.left / 8;
        }

        if (screenInsets.right > 0) {
            scale = screenInsets.right / 8;
        }

        // With no insets, the tray's own icon height is used, so 24 px gives scale 3.
        // getSystemTray throws where the tray is unsupported.
        if (scale == 0) {
            SystemTray tray = SystemTray.getSystemTray();
            scale = tray.getTrayIconSize().height / 8;
        }

    }

    /**
     * A 48 px taskbar gives scale 6 and an icon of (6 - 2) * 8 = 32 px. At scale 2 or less the
     * platform tray icon size is used instead.
     */
    public int getTrayIconSize() {
        int size = (scale - 2) * 8;
        if (size <= 0) {
            size = SystemTray.getSystemTray().getTrayIconSize().height;
        }
        return size;
    }

    /**
     * Halving happens first in integer arithmetic, so scale 6 and scale 7 both give 15.
     */
    public int getTrayMenuFontSize() {
        return scale > 1 ? (scale / 2) * 5 : 14;
    }


    /**
     * Определяет размер панели задач в пикселях
     *
     * @return размер панели задач или высота иконки трея, если отступов нет
     */
    private int getTaskbarSize() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        GraphicsConfiguration gc = gd.getDefaultConfiguration();

        // Получаем полные границы экрана
        Rectangle screenBounds = gc.getBounds();

        // Получаем отступы (включая панель задач)
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

        System.out.println("Полный размер экрана: " + screenBounds.width + "x" + screenBounds.height);
        System.out.println("Отступы: " + screenInsets);

        // Анализируем отступы для определения панели задач
        int leftInset = screenInsets.left;
        int rightInset = screenInsets.right;
        int topInset = screenInsets.top;
        int bottomInset = screenInsets.bottom;

        // Панель задач обычно имеет один из этих отступов
        System.out.println("Размер панели задач снизу: " + bottomInset);
        System.out.println("Размер панели задач сверху: " + topInset);
        System.out.println("Размер панели задач слева: " + leftInset);
        System.out.println("Размер панели задач справа: " + rightInset);

        // Возвращаем отступ, который больше 0
        if (bottomInset > 0) {
            return bottomInset;
        } else if (topInset > 0) {
            return topInset;
        } else if (leftInset > 0) {
            return leftInset;
        } else if (rightInset > 0) {
            return rightInset;
        } else {

            SystemTray tray = SystemTray.getSystemTray();

            return tray.getTrayIconSize().height;
        }
    }
}
