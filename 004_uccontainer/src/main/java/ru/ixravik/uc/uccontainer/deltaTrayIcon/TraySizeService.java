package ru.ixravik.uc.uccontainer.deltaTrayIcon;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;

public class TraySizeService {

    /**
     * Screen inset in units of 8 pixels; every size below is derived from it.
     */
    int scale = 0;
    
    public TraySizeService() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        GraphicsConfiguration gc = gd.getDefaultConfiguration();
        
        // Получаем полные границы экрана
        Rectangle screenBounds = gc.getBounds();
        
        // Получаем зарезервированные области (панель задач и т.д.)
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

        // Each non-zero inset overwrites the previous one, so the order right, left, top, bottom
        // decides which edge wins.
        if (screenInsets.bottom > 0) {
            // Панель задач снизу
            scale = screenInsets.bottom / 8;
        }
        // Integer division truncates, for example 46 / 8 = 5.
        if (screenInsets.top > 0) {
            // Панель задач сверху
            scale = screenInsets.top / 8;
        }
        if (screenInsets.left > 0) {
            // Панель задач слева            
            scale = screenInsets.left / 8;
        }
        if (screenInsets.right > 0) {
            // Панель задач справа
            scale = screenInsets.right / 8;
        }
        
        // Если не удалось определить размер панели, используем стандартный размер трея
        if (scale == 0) {
            SystemTray tray = SystemTray.getSystemTray();
            scale = tray.getTrayIconSize().height / 8;
        }
    }

    /**
     * Example: a 48-pixel taskbar gives scale 6 and a 32-pixel icon. At scale 2 or less the
     * platform tray icon size is used instead.
     */
    public int getTrayIconSize() {
        int size = (scale-2) * 8;
        if (size <= 0) {
            size = SystemTray.getSystemTray().getTrayIconSize().height;
        }
        return size;
    }

    /**
     * Halving first drops odd remainders: scale 6 gives 15, scale 5 gives 10.
     */
    public int getTrayMenuFontSize() {
        return scale > 1 ? scale / 2 * 5 : 14;
    }
     
    
    
    /**
     * Определяет размер панели задач
     */
    private int getTaskbarSize() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        GraphicsConfiguration gc = gd.getDefaultConfiguration();
        
        // Получаем полные границы экрана
        Rectangle screenBounds = gc.getBounds();
        
        // Получаем зарезервированные области (панель задач и т.д.)
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        
        System.out.println("Полный размер экрана: " + screenBounds.width + "x" + screenBounds.height);
        System.out.println("Отступы: " + screenInsets);
        System.out.println("Размер панели задач снизу: " + screenInsets.bottom);
        System.out.println("Размер панели задач сверху: " + screenInsets.top);
        System.out.println("Размер панели задач слева: " + screenInsets.left);
        System.out.println("Размер панели задач справа: " + screenInsets.right);
        
        if (screenInsets.bottom > 0) {
            // Панель задач снизу
            return screenInsets.bottom;
        } else if (screenInsets.top > 0) {
            // Панель задач сверху
            return screenInsets.top;
        } else if (screenInsets.left > 0) {
            // Панель задач слева
            return screenInsets.left;
        } else if (screenInsets.right > 0) {
            // Панель задач справа
            return screenInsets.right;
        }
        
        // Если не удалось определить размер панели, используем стандартный размер трея
        SystemTray tray = SystemTray.getSystemTray();
        return tray.getTrayIconSize().height;
    }
    
    
}
