/*
 * Puts one icon with a two-item popup menu into the system tray and can take it out again.
 * createTrayIcon must run first, because it creates the TraySizeService that both the icon scaling
 * and the menu font size read. The icon is the first classpath image found, stretched to a square.
 * If no image is found, a blank transparent square is used instead. Restart and exit are handed to
 * AppService, and exit also ends the JVM. remove relies on the icon that createTrayIcon stored.
 */
package ru.ixravik.uc.uccontainer.deltaTrayIcon;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.context.ConfigurableApplicationContext;

import ru.ixravik.uc.uccontainer.service.AppService;

public class TrayIconService {

    private static final Logger log = LoggerFactory.getLogger(TrayIconService.class);

    /**
     * Used as the hover text unless the context has a non-empty id, which replaces it.
     */
    private static final String TOOLTIP = "Delta";
    // Размер иконки по умолчанию
    private static final int TRAY_ICON_SIZE = 32;
    
    
    /**
     * Assigned in createTrayIcon, and remove() later passes this field to the tray, so it is null
     * until createTrayIcon reaches the assignment.
     */
    private TrayIcon trayIcon;
    private AppService appService;
    private ConfigurableApplicationContext context;
        /**
         * Created in createTrayIcon; createScaledTrayImage and createMenuItem dereference it, so
         * they can only run after that assignment.
         */
        private TraySizeService traySizeService;
    
    /**
     * Only stores references; no AWT object is touched until createTrayIcon is called.
     */
    public TrayIconService(ConfigurableApplicationContext context, AppService appService) {
        this.appService = appService;
        this.context = context;
    }

    public void createTrayIcon() {
        // Without tray support the method returns early, leaving trayIcon and traySizeService
        // null.
        if (!SystemTray.isSupported()) {
            System.out.println("System Tray is not supported!");
            log.error("System Tray is not supported!");
            return;
        }

        // Must happen before the image and the menu are built, since both read their sizes from
        // it.
        traySizeService = new TraySizeService();
        
        SystemTray tray = SystemTray.getSystemTray();
        
        try {
            // 1. Загружаем и масштабируем иконку
            Image image = createScaledTrayImage();
            
            // 2. Создаем меню
            PopupMenu popup = createPopupMenu();
            
            // 3. Создаем TrayIcon
            trayIcon = new TrayIcon(image, TOOLTIP, popup);
            
            if (context.getId() != null && !"".equals(context.getId())) {
                trayIcon.setToolTip(context.getId());
            }
                
            
            // 4. Настраиваем авторазмер
            trayIcon.setImageAutoSize(false); // Отключаем авторазмер
            
            
            // 5. Добавляем в трей
            tray.add(trayIcon);
            
            // Any exception from loading, menu building or tray.add lands in the catch, where it
            // is logged and swallowed, so the caller is never told the icon is missing.
            System.out.println("Иконка успешно добавлена в системный трей");
            
        } catch (Exception e) {
            System.err.println("Ошибка при создании иконки в трее: " + e.getMessage());
            log.error("Error creating tray icon", e);
        }
    }
    
    /**
     * Создает масштабированное изображение для трея
     */
    private Image createScaledTrayImage() {
        // Загружаем оригинальное изображение
        Image originalImage = loadImageFromResources();
        
        // Null means neither resource was found or loading threw; the fallback keeps TrayIcon
        // supplied with a non-null image.
        if (originalImage != null) {
            // Масштабируем до нужного размера
            return scaleImageToTraySize(originalImage, traySizeService.getTrayIconSize());
        } else {
            // Создаем пустое изображение если загрузка не удалась
            return createDefaultTrayImage();
        }
    }
    
    
    /**
     * Создает пустое прозрачное изображение для иконки
     */
    private Image createDefaultTrayImage() {
        // Only this fallback uses the fixed 32-pixel size; a loaded image is sized by
        // TraySizeService instead.
        int size = TRAY_ICON_SIZE;
        // TYPE_INT_ARGB starts fully transparent and nothing is drawn, so the result is an empty
        // 32x32 square.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        g2d.dispose();
        return image;
    }
    
    /**
     * Загружает изображение из ресурсов
     */
    private Image loadImageFromResources() {
        try {
            // Пробуем разные пути к иконке
            String[] possiblePaths = {
                "/delta-fine-128.png",
                "/delta-fine-128.ico"
            };
            
            // The first path that exists wins, so the .png is preferred over the .ico.
            for (String path : possiblePaths) {
                // The leading '/' makes the lookup start at the classpath root rather than at this
                // class's package.
                URL imageUrl = getClass().getResource(path);
                if (imageUrl != null) {
                    System.out.println("Найдена иконка: " + path);
                    // Toolkit.getImage returns at once while the pixels load later;
                    // scaleImageToTraySize waits for them through ImageIcon.
                    return Toolkit.getDefaultToolkit().getImage(imageUrl);
                }
            }
            
            // No resource matched, and the caller takes null as the signal to fall back.
            return null;
        } catch (Exception e) {
            System.out.println("Ошибка загрузки иконки из ресурсов: " + e.getMessage());
            log.error("шибка загрузки иконки из ресурсов: ", e);
            return null;
        }
    }
    
    /**
     * Масштабирует изображение до нужного размера
     */
    private Image scaleImageToTraySize(Image originalImage, int sizeImage) {
        // ImageIcon waits for the Toolkit image to finish loading, so the width and height read
        // below are real values rather than -1.
        ImageIcon icon = new ImageIcon(originalImage);
        int originalWidth = icon.getIconWidth();
        int originalHeight = icon.getIconHeight();
        
        System.out.println("Размер оригинальной иконки: " + originalWidth + "x" + originalHeight);
        
        // Целевой размер
        int targetSize = sizeImage;
        
        // Создаем масштабированное изображение с сохранением качества
        BufferedImage scaledImage = new BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_ARGB);
        // The aspect ratio is not kept, because the source is stretched to a square: with
        // targetSize 32, a 128x64 image becomes 32x32.
        Graphics2D g2d = scaledImage.createGraphics();
        
        // Настраиваем качество масштабирования
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // Рисуем масштабированное изображение
        g2d.drawImage(originalImage, 0, 0, targetSize, targetSize, null);
        // Releases only the graphics context; the BufferedImage keeps the drawn pixels.
        g2d.dispose();
        
        System.out.println("Иконка масштабирована до: " + targetSize + "x" + targetSize);
        return scaledImage;
    }
    
    
    /**
     * Restart sits above the separator and exit below it, and both listeners run on the AWT event
     * thread.
     */
    private PopupMenu createPopupMenu() {
        PopupMenu popup = new PopupMenu();
        
        popup.add(createMenuItem("🔄 Перезапуск", e -> restartApplication()));
        popup.addSeparator();
        popup.add(createMenuItem("🚪 Выход", e -> exitApp()));
        
        return popup;
    }
    
    private MenuItem createMenuItem(String text, ActionListener listener) {
        // The font size comes from TraySizeService, and integer division applies: scale 6 gives
        // 6/2*5 = 15, scale 3 gives 5, and scale 1 or less gives 14.
        MenuItem menuItem =  new CustomMenuItem(text, traySizeService.getTrayMenuFontSize());
        menuItem.addActionListener(listener);
        return menuItem;
    }
    
    /**
     * Hands the whole restart to AppService; this method neither removes nor rebuilds the tray
     * icon.
     */
    private void restartApplication() {
       //Перезапуск всего приложения
       appService.restart();
    }
    
    private void exitApp() {
        //Полная остановка приложения
        int exitCode = 0;
            new ExitCodeGenerator() {
            
            @Override
            public int getExitCode() {
                return 0;
            };
        };
        // The service is stopped before System.exit(0) ends the JVM. If stop throws, the exception
        // propagates and exit is not reached.
        appService.stop();
        System.exit(0);
    }
    
    
        /**
     * Удаляет TrayIcon из системного трея
     */
    public void remove() {
        // Removes whatever icon createTrayIcon stored; if none was ever created, trayIcon is null
        // here.
        SystemTray tray = SystemTray.getSystemTray();
        if (tray != null) {
            tray.remove(trayIcon);
        }
    }
    
}
