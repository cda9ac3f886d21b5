/*
 * Manages one system-tray icon for the running Spring application, plus simple modal dialogs.
 * createTrayIcon first checks tray support. On Windows it adds the first configured resource image
 * as is, with auto-sizing. On Linux it scales that image to the size from ScalingSizeService, or
 * draws a fallback circle when no image is found. Both paths attach a popup menu that
 * PopupMenuService builds with this service passed in. The trayIcon field and the created flag are
 * shared state: removeTrayIcon clears both on the AWT event thread, and showTrayNotification does
 * nothing until an icon exists.
 */
package ru.ixravik.uc.uccontainer.trayicon.service;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.trayicon.ConditionalOnGui;
import ru.ixravik.uc.uccontainer.trayicon.config.TrayIconConfig;

@Service
@ConditionalOnGui(Toolkit.class)
public class TrayIconService {

    private static final Logger log = LoggerFactory.getLogger(TrayIconService.class);

    /**
     * Used as the tooltip only on the Windows path; the Linux path passes its own tooltip text.
     */
    private static final String TOOLTIP = "Delta";

    private final ScalingSizeService scalingSizeService;

    private final PopupMenuService menuService;

    /**
     * Set by the platform-specific creation methods and reset to null on successful removal; while
     * it is null, removal and notifications are skipped.
     */
    private TrayIcon trayIcon;

    /**
     * Set after any creation attempt that throws nothing, so on an OS that is neither Windows nor
     * Linux it can be true while trayIcon stays null, which is why isTrayIconCreated tests both.
     */
    private boolean isTrayIconCreated = false;
    /**
     * Контекст spring
     */
    private final ConfigurableApplicationContext context;

    /**
     * Конфигурация
     */
    private final TrayIconConfig trayIconConfig;

    /**
     * Only stores collaborators; no AWT or tray work happens until createTrayIcon is called.
     */
    @Autowired
    public TrayIconService(ConfigurableApplicationContext context,
                           final TrayIconConfig trayIconConfig,
                           final ScalingSizeService scalingSizeService,
                           final PopupMenuService menuService) {
        this.scalingSizeService = scalingSizeService;
        this.menuService = menuService;
        this.context = context;
        this.trayIconConfig = trayIconConfig;
    }

    /**
     * Проверка, поддерживается ли System Tray
     */
    public boolean isTrayIconSupported() {
        return SystemTray.isSupported();
    }

    /**
     * Проверка, создана ли иконка
     */
    public boolean isTrayIconCreated() {
        // True only when creation finished without an exception and an icon object is actually
        // held.
        return isTrayIconCreated && trayIcon != null;
    }

    /**
     * Must run on the event thread; the fields are reset only after remove returns, so if remove
     * throws they keep their values and the error is only logged.
     */
    private void destroyIconTask() {
        try {
            SystemTray tray = SystemTray.getSystemTray();
            tray.remove(trayIcon);
            trayIcon = null;
            isTrayIconCreated = false;
            log.info("Tray icon removed successfully");
        } catch (Exception e) {
            log.error("Error removing tray icon", e);
        }
    }

    /**
     * Удаление иконки из трея
     */
    public void removeTrayIcon() {
        // A service that never created an icon returns here without touching the tray.
        if (trayIcon != null) {
            if (!SystemTray.isSupported()) {
                return;
            }
            // проверяем, что находимся в потоке EDT
            if (EventQueue.isDispatchThread()) {
                destroyIconTask();
            } else { // если не в EDT, то выполняем в потоке AWT
                try {
                    // invokeAndWait blocks the caller until destroyIconTask has run, so after a
                    // normal return the fields are already cleared.
                    EventQueue.invokeAndWait(this::destroyIconTask);
                } catch (InvocationTargetException | InterruptedException e) {
                    Thread.currentThread().interrupt();
                    log.warn("Interrupted while removing tray icon", e);
                }
            }
        }
    }

    /**
     * Создание иконки в системном трее
     */
    public void createTrayIcon() {
        // Returns before any tray access when the desktop has no tray, reporting it on standard
        // output rather than the logger.
        if (!SystemTray.isSupported()) {
            System.out.println("System Tray is not supported!");
            return;
        }
        SystemTray.getSystemTray();
        try {
            // For a given OS at most one of these branches runs; each assigns trayIcon before
            // adding it to the tray.
            if (Platform.isWindows()) {
                createIconAndMenu();
            }
            if (Platform.isLinux()) {
                createLinuxIcon();
            }
            isTrayIconCreated = true;
        } catch (Exception e) {
            System.err.println("Ошибка при создании иконки в трее: " + e.getMessage());
            // Any exception from building or adding the icon is caught here, so isTrayIconCreated
            // stays false and callers learn of it only through the log and stderr.
            log.error("Ошибка при создании иконки в трее: ", e);
        }
    }

    /**
     * Создание иконки и подключение меню
     *
     * @throws AWTException если иконку не удалось добавить в трей
     */
    private void createIconAndMenu() throws AWTException {
        // Создаем иконку трея
        Image image = loadImageFromResources();
        // Создаем контекстное меню
        PopupMenu popupMenu = menuService.createPopupMenu(this);
        // Создаем TrayIcon
        trayIcon = new TrayIcon(image, TOOLTIP, popupMenu);
        // Auto-size lets the tray fit the unscaled resource image to its own slot size.
        trayIcon.setImageAutoSize(true); // Автоматическое масштабирование
        // Добавляем в трей
        SystemTray tray = SystemTray.getSystemTray();
        // tray.add throws AWTException when the tray cannot accept the icon; createTrayIcon
        // catches it.
        tray.add(trayIcon);
    }

    /**
     * Создание иконки и подключение меню на Linux
     *
     * @throws AWTException если иконку не удалось добавить в трей
     */
    private void createLinuxIcon() throws AWTException {
        // Создаем иконку трея
        Image image = createScaledTrayImage();
        // Создаем контекстное меню
        PopupMenu popupMenu = menuService.createPopupMenu(this);
        // Создаем TrayIcon
        trayIcon = new TrayIcon(image, "Spring Boot App", popupMenu);
        // The image is already sized by createScaledTrayImage, so tray rescaling is turned off to
        // keep that exact size.
        trayIcon.setImageAutoSize(false); // Убираем автоматическое масштабирование
        // Добавляем в трей
        SystemTray tray = SystemTray.getSystemTray();
        tray.add(trayIcon);
    }

    /**
     * Создание иконки подходящего размера (только для Linux)
     */
    private Image createScaledTrayImage() {
        Image originalImage = loadImageFromResources();
        if (originalImage != null) {
            // Scales whenever some configured path resolved; the drawn default is used only when
            // loadImageFromResources returned null.
            return scaleImageToTraySize(originalImage, scalingSizeService.getTrayIconSize());
        }
        return createDefaultTrayImage();
    }

    /**
     * Загрузка изображения
     */
    private Image loadImageFromResources() {
        try {
            // Paths are tried in configured order and the first one found on the classpath wins;
            // Class.getResource treats a path without a leading slash as relative to this class's
            // package.
            for (String iconPath : trayIconConfig.getIconPaths()) {
                URL imageUrl = getClass().getResource(iconPath);
                if (imageUrl != null) {
                    return Toolkit.getDefaultToolkit().getImage(imageUrl);
                }
            }
        } catch (Exception e) {
            System.out.println("Ошибка загрузки иконки из ресурсов: " + e.getMessage());
            log.error("шибка загрузки иконки из ресурсов: ", e);
        }
        // Reached when no path resolved or the lookup threw; createScaledTrayImage treats null as
        // the cue to draw the default image.
        return null;
    }

    /**
     * Масштабирование изображения для трея Linux
     */
    private Image scaleImageToTraySize(Image originalImage, int sizeImage) {
        // ImageIcon waits for the Toolkit image, which loads asynchronously, before it is drawn
        // below.
        ImageIcon icon = new ImageIcon(originalImage);
        int width = icon.getIconWidth();
        int height = icon.getIconHeight();

        // Для Linux используем фиксированный размер иконки в трее
        int newSize = sizeImage;

        // The target is always square, so aspect ratio is not kept: a 64x32 source with size 24 is
        // stretched to 24x24, and ARGB keeps transparent areas transparent.
        BufferedImage scaledImage = new BufferedImage(newSize, newSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = scaledImage.createGraphics();

        // Качественное масштабирование
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Passing the target width and height to drawImage does the actual scaling, with bilinear
        // interpolation from the hint above.
        g2d.drawImage(originalImage, 0, 0, newSize, newSize, null);
        g2d.dispose();

        return scaledImage;
    }

    /**
     * Создание стандартной иконки для Linux
     */
    private Image createDefaultTrayImage() {
        // Size comes from configuration, not ScalingSizeService, so this fallback can differ in
        // size from a scaled resource image.
        int size = trayIconConfig.getDefaultSize();
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();

        // Сглаживание
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Градиентный фон
        GradientPaint gradient = new GradientPaint(0, 0, new Color(70, 130, 180),
                size, size, new Color(30, 144, 255));
        g2d.setPaint(gradient);
        // Inset by 1 px on each side: with size 16 the oval spans x and y from 1 to 15, leaving
        // room for the 1.5 px outline drawn over its edge.
        g2d.fillOval(1, 1, size - 2, size - 2); // Чуть меньше для рамки

        // Четкая рамка
        g2d.setColor(new Color(255, 255, 255, 150));
        g2d.setStroke(new BasicStroke(1.5f));
        g2d.drawOval(1, 1, size - 2, size - 2);

        // Текст "S"
        g2d.setColor(Color.WHITE);
        // Font size tracks the icon size, e.g. 12 pt bold for a 16 px icon.
        g2d.setFont(new Font("Arial", Font.BOLD, size - 4));
        FontMetrics fm = g2d.getFontMetrics();
        String text = "S";
        int textWidth = fm.stringWidth(text);
        int textHeight = fm.getHeight();
        // X centers the measured glyph width; y places the baseline at half of size plus line
        // height minus descent and 4, which puts the letter near the vertical middle.
        g2d.drawString(text, (size - textWidth) / 2, (size + textHeight - fm.getDescent() - 4) / 2);

        g2d.dispose();

        System.out.println("Создана стандартная иконка размером: " + size + "x" + size);
        return image;
    }

    /**
     * Показать уведомление в трее
     */
    public void showTrayNotification(String title, String message) {
        // Does nothing before an icon is created; display failures go only to stderr, not the
        // logger.
        if (trayIcon != null) {
            try {
                trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
            } catch (Exception e) {
                System.err.println("Failed to show tray notification: " + e.getMessage());
            }
        }
    }

    /**
     * Показать диалог ошибки
     *
     * @param message текст ошибки
     */
    public void showError(String message) {
        // With a null parent the dialog is shown centered on the screen and blocks the caller
        // until it is dismissed.
        JOptionPane.showMessageDialog(null, message, "Ошибка", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Показать диалоговое окно с информацией
     *
     * @param message текст сообщения
     */
    public void showMessage(String message) {
        // Behaves like showError but with the information title and icon.
        JOptionPane.showMessageDialog(null, message, "Информация", JOptionPane.INFORMATION_MESSAGE);
    }

}
