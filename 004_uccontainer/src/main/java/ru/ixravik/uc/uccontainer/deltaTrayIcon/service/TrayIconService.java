/*
 * Creates and removes the application's system tray icon and provides the dialogs and balloon
 * notifications that the popup menu uses. The constructor builds a TraySizeService and then a
 * PopupMenuService that calls back into this object, so both exist before createTrayIcon is
 * called. createTrayIcon picks a path by operating system through JNA's Platform: on Windows the
 * tray auto-sizes the resource image, on Linux the image is pre-scaled to the size service's icon
 * size, and on other systems no icon is added. The trayIcon field stays null until a path
 * succeeds, and removal and notifications do nothing while it is null.
 */
package ru.ixravik.uc.uccontainer.deltaTrayIcon.service;

import com.sun.jna.Platform;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

import ru.ixravik.uc.uccontainer.service.AppService;

@SuppressWarnings({"FieldCanBeLocal","UnusedDeclaration"})
public class TrayIconService {

    private final static Logger log = LoggerFactory.getLogger(TrayIconService.class);
    // Tooltip of the Windows icon; the Linux icon sets its own text.
    private static final String TOOLTIP = "Delta";

    private TraySizeService traySizeService;
    private PopupMenuService menuService;

    private TrayIcon trayIcon;
    // Side length of the drawn fallback image only; resource images are scaled to the size
    // service's value instead.
    private static final int TRAY_ICON_SIZE = 32;

    private boolean isTrayIconCreated = false;

    ConfigurableApplicationContext context;
    AppService appService;

    public TrayIconService(ConfigurableApplicationContext context, AppService appService) {
        // Must be assigned before PopupMenuService is created, because that constructor reads the
        // menu font size through getTraySizeService().
        this.traySizeService = new TraySizeService();
        // Passes this so that the menu can read the size service and show notifications and errors
        // through this object.
        this.menuService = new PopupMenuService(this, context, appService);
        this.context = context;
        this.appService = appService;
    }


    private void destroyIconTask() {
        try {
            SystemTray tray = SystemTray.getSystemTray();
            // Any failure here is logged instead of thrown.
            tray.remove(trayIcon);

            log.info("Tray icon removed successfully");
        } catch (Exception e) {
            log.error("Error removing tray icon", e);
        }
    }


    public void removeTrayIcon() {
        if (trayIcon != null) {
            if (!SystemTray.isSupported()) {
                return;
            }
            // Tray changes run on the event dispatch thread; from any other thread, invokeAndWait
            // blocks until the removal finishes.
            if (EventQueue.isDispatchThread()) {
                destroyIconTask();
            } else {
                try {
                    EventQueue.invokeAndWait(() -> destroyIconTask());
                } catch (InvocationTargetException | InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    log.warn("Interrupted while removing tray icon", ex);
                }
            }
        }

    }

    public void createTrayIcon() {

        if (!SystemTray.isSupported()) {
            System.out.println("System Tray is not supported!");
            return;
        }

        SystemTray tray = SystemTray.getSystemTray();

        try {
            // The two checks are independent; on a platform that is neither, nothing is created
            // and no message is printed.
            if (Platform.isWindows()) {
                createIconAndMenu();
            }

            if (Platform.isLinux()) {
                createLinuxIcon();
            }

        } catch (Exception e) {
            // Failures, such as a missing icon resource or an AWTException from tray.add, are
            // printed and not rethrown, so startup goes on without an icon.
            System.err.println("Ошибка при создании иконки в трее: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void createIconAndMenu() throws AWTException {
        Image image = loadImageFromResources();
        PopupMenu popup = menuService.createPopupMenu();

        // A null image from loadImageFromResources makes this constructor throw
        // IllegalArgumentException.
        trayIcon = new TrayIcon(image, TOOLTIP, popup);
        // The tray scales the image to its own slot size here, unlike on the Linux path.
        trayIcon.setImageAutoSize(true);
        SystemTray tray = SystemTray.getSystemTray();
        tray.add(trayIcon);
    }

    private void createLinuxIcon() throws AWTException {


        // The image is pre-scaled to TraySizeService's size, for example 32 px at scale 6, which
        // is why auto-size is turned off below.
        Image image = createScaledTrayImage();
        PopupMenu popup = menuService.createPopupMenu();

        trayIcon = new TrayIcon(image, "Spring Boot App", popup);
        trayIcon.setImageAutoSize(false); // Отключаем автоматическое масштабирование

        // Добавляем обработчик двойного клика
        trayIcon.addActionListener(e ->
                showMessage("Spring Boot приложение работает!\nПорт: 8080")
        );

        SystemTray tray = SystemTray.getSystemTray();
        tray.add(trayIcon);

        System.out.println("Иконка успешно добавлена в системный трей");
        System.out.println("Количество иконок в трее : " + tray.getTrayIcons().length);
    }


    /**
     * Создает иконку с правильными размерами для трея
     */
    private Image createScaledTrayImage() {
        Image originalImage = loadImageFromResources();

        if (originalImage != null) {
            // A found resource is scaled; when there is none, a drawn 32 px image is used instead.
            return scaleImageToTraySize(originalImage, traySizeService.getTrayIconSize());
        }

        return createDefaultTrayImage();
    }

    // The .png is tried before the .ico. Toolkit.getImage loads lazily, so a non-null result does
    // not prove the file decodes.
    private Image loadImageFromResources() {
        try {
            String[] possiblePaths = {
                    "/delta-fine-128.png",
                    "/delta-fine-128.ico"
            };

            // The first path found on the classpath is returned; null means neither path exists or
            // the lookup threw.
            for (String path : possiblePaths) {
                URL imageUrl = getClass().getResource(path);
                if (imageUrl != null) {
                    System.out.println("Найдена иконка: " + path);
                    return Toolkit.getDefaultToolkit().getImage(imageUrl);
                }
            }

            return null;
        } catch (Exception e) {
            System.out.println("Ошибка загрузки иконки из ресурсов: " + e.getMessage());
            log.error("шибка загрузки иконки из ресурсов: ", e);
            return null;
        }
    }

    private Image scaleImageToTraySize(Image originalImage, int sizeImage) {
        // ImageIcon waits for the lazily loaded image, so the width and height are real and
        // drawImage below sees the full pixels.
        ImageIcon icon = new ImageIcon(originalImage);
        int originalWidth = icon.getIconWidth();
        int originalHeight = icon.getIconHeight();

        System.out.println("Размер оригинальной иконки: " + originalWidth + "x" + originalHeight);

        int newSize = sizeImage;

        BufferedImage scaledImage = new BufferedImage(newSize, newSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = scaledImage.createGraphics();

        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Draws into a square of sizeImage on each side whatever the source proportions, for
        // example 128x128 down to 32x32 with bilinear filtering; the original size is only logged.
        g2d.drawImage(originalImage, 0, 0, newSize, newSize, null);
        g2d.dispose();

        System.out.println("Иконка масштабирована до: " + newSize + "x" + newSize);
        return scaledImage;
    }

    private Image createDefaultTrayImage() {
        int size = TRAY_ICON_SIZE;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Градиентный фон
        GradientPaint gradient = new GradientPaint(
                0, 0, new Color(70, 130, 180), // SteelBlue
                size, size, new Color(30, 144, 255) // DodgerBlue
        );
        g2d.setPaint(gradient);
        // The circle is inset by 1 px so that the 1.5 px outline drawn with the same bounds stays
        // inside the 32 px image.
        g2d.fillOval(1, 1, size-2, size-2);

        // Обводка
        g2d.setColor(new Color(255, 255, 255, 150));
        g2d.setStroke(new BasicStroke(1.5f));
        g2d.drawOval(1, 1, size-2, size-2);

        // Текст
        g2d.setColor(Color.WHITE);
        // Font size is 28 for a 32 px icon; x centers the glyph by its advance width, and y
        // approximates vertical centering of the baseline from the font's height and descent.
        g2d.setFont(new Font("Arial", Font.BOLD, size - 4));
        FontMetrics fm = g2d.getFontMetrics();
        int textWidth = fm.stringWidth("S");
        int textHeight = fm.getHeight();
        g2d.drawString("S", (size - textWidth) / 2, (size + textHeight - fm.getDescent() - 4) / 2);

        g2d.dispose();
        System.out.println("Создана стандартная иконка размером: " + size + "x" + size);
        return image;
    }

    /**
     * Show tray balloon notification
     */
    public void showTrayNotification(String title, String message) {
        // Does nothing until an icon exists; display failures are only printed.
        if (trayIcon != null) {
            try {
                trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
            } catch (Exception e) {
                System.err.println("Failed to show tray notification: " + e.getMessage());
            }
        }
    }

    public void showError(String message) {
        // The dialog is modal and has no parent, so the calling thread blocks until the user
        // closes it.
        JOptionPane.showMessageDialog(
                null,
                message,
                "Ошибка",
                JOptionPane.ERROR_MESSAGE);
    }

    public void showMessage(String message) {
        JOptionPane.showMessageDialog(
                null,
                message,
                "Информация",
                JOptionPane.INFORMATION_MESSAGE);
    }

    public TraySizeService getTraySizeService() {
        return traySizeService;
    }

    public TrayIcon getTrayIcon() {
        return trayIcon;
    }
}
