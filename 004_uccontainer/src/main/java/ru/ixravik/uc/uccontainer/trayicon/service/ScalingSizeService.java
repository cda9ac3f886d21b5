package ru.ixravik.uc.uccontainer.trayicon.service;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.border.Border;

import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.trayicon.ConditionalOnGui;

/**
 * Spring creates this service only under ConditionalOnGui. All scale factors are computed once in
 * the constructor, from the primary monitor against a 1920x1080 baseline.
 */
@Service
@ConditionalOnGui
public class ScalingSizeService {

	// Базовое значение. Расчет масштаба от стандартного разрешения
    private Dimension baseResolution = new Dimension(1920, 1080); 
    private Dimension screenSize;
    /**
     * This stays 0 when the system tray is unsupported or every inset is under 8 px. The tray
     * getters then fall back to fixed sizes of 16 and 14.
     */
    private int scaleIcon = 0;
    /**
     * This stays 0 without tray support, so every scale* method then returns zero sizes.
     */
    private double scale = 0;

    public ScalingSizeService() {

        if (SystemTray.isSupported()) {
            // screenSize must be assigned before getScreenScaleFactor runs, because that method
            // reads it.
            this.screenSize = getScreenSize(); //получить действительный разбер основного монитора
            scale = getScreenScaleFactor();  //Базовое значение. Расчет масштаба от стандартного разрешения

            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gd.getDefaultConfiguration();

            Rectangle screenBounds = gc.getBounds();
            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

            // These checks overwrite each other, so the last non-zero inset wins, in the order
            // bottom, top, left, right. Integer division applies: a 40 px bottom taskbar gives 40
            // / 8 = 5.
            if (screenInsets.bottom > 0) {
                scaleIcon = (scaleIcon = screenInsets.bottom / 8);
            }

            if (screenInsets.top > 0) {
                scaleIcon = (scaleIcon = screenInsets.top / 8);
            }

            if (screenInsets.left > 0) {
                scaleIcon = (scaleIcon = screenInsets.left / 8);
            }

            if (screenInsets.right > 0) {
                scaleIcon = (scaleIcon = screenInsets.right / 8);
            }

            // With no insets, the tray icon height is used instead. For example, 16 gives 2, for which
            // getTrayIconSize falls back to 16.
            if (scaleIcon == 0) {
                SystemTray tray = SystemTray.getSystemTray();
                scaleIcon = (tray.getTrayIconSize().height / 8);
            }

        }
    }


    /**
     * Получить действительный размер экрана
     *
     * @return размеры экрана в пикселях
     */
    public Dimension getScreenSize() {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }

    /**
     * Получить масштаб экрана относительно базового разрешения.
     *
     * @return масштаб экрана
     */
    public double getScreenScaleFactor() {
        // The smaller axis ratio is used, so the aspect ratio is kept. For example, 2560x1440
        // gives min(1.333, 1.333) = 1.333, and 3840x1080 gives min(2.0, 1.0) = 1.0.
        double scaleX = screenSize.getWidth() / baseResolution.getWidth();
        double scaleY = screenSize.getHeight() / baseResolution.getHeight();
        return Math.min(scaleX, scaleY);
    }


    /**
     * Получить рекомендованный размер изображения иконки в зависимости от расположения панели задач
     *
     * @return размеры иконки в пикселях
     */
    public int getTrayIconSize() {
        if (scaleIcon > 2) {
            // Example: a 48 px taskbar gives scaleIcon 6, so (6 - 2) * 8 = 32 px.
            return (scaleIcon - 2) * 8;
        } else {
            return 16;
        }
    }

    /**
     * Получить рекомендованный размер шрифта значения меню в зависимости от расположения панели задач
     *
     * @return размер шрифта
     */
    public int getTrayMenuFontSize() {
        if (scaleIcon > 1) {
            // Integer division happens before the multiply. scaleIcon 5 gives 2 * 5 = 10, and
            // scaleIcon 6 gives 3 * 5 = 15.
            return (scaleIcon / 2) * 5;
        } else {
            return 14;
        }
    }

    /**
     * Получить размер панели задач
     * @return размер панели задач в пикселях
     */
    private int getTaskbarSize() {
        // Получаем конфигурацию экрана

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        GraphicsConfiguration gc = gd.getDefaultConfiguration();

        // Получаем полный размер экрана
        Rectangle screenBounds = gc.getBounds();

        // Получаем размеры недоступной области (панель задач)
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

        // Выводим размеры экрана и панели задач
        System.out.println("Полный размер экрана: " + screenBounds.width + "x" + screenBounds.height);
        System.out.println("Отступы: " + screenInsets);
        // This returns the first non-zero inset in the order bottom, top, left, right. That is the
        // opposite precedence to the constructor, where the last one wins.
        System.out.println("Размер панели задач снизу: " + screenInsets.bottom);
        System.out.println("Размер панели задач сверху: " + screenInsets.top);
        System.out.println("Размер панели задач слева: " + screenInsets.left);
        System.out.println("Размер панели задач справа: " + screenInsets.right);

        // Возвращаем значение в зависимости от расположения панели задач
        if (screenInsets.bottom > 0) {
            return screenInsets.bottom; // Панель задач снизу
        }

        if (screenInsets.top > 0) {
            return screenInsets.top; // Панель задач сверху
        }

        if (screenInsets.left > 0) {
            return screenInsets.left; // Панель задач слева
        }

        if (screenInsets.right > 0) {
            return screenInsets.right; // Панель задач справа
        }

        SystemTray tray = SystemTray.getSystemTray();
        return tray.getTrayIconSize().height;
    }

    /**
     * Преобразовать объект с изображением в ресайзенный по ширине и высоте
     * @param originalImage : Объект с изображением
     * @param sizeImage : Размер изображения
     * @return Объект изображения Image
     */
    public static Image scaleImage(Image originalImage, int sizeImage) {
        // Изображение как ImageIcon для учета стандартного размера
        ImageIcon icon = new ImageIcon(originalImage);
        // ImageIcon waits for the image to load, so these sizes are real. They are used only for
        // the log line.
        int originalWidth = icon.getIconWidth();
        int originalHeight = icon.getIconHeight();

        System.out.println("Размер оригинальной иконки: " + originalWidth + "x" + originalHeight);

        // Новый размер
        int newSize = sizeImage;

        // Создаем изображение с новым размером
        BufferedImage scaledImage = new BufferedImage(newSize, newSize, BufferedImage.TYPE_INT_ARGB);
        // The result is always square, sizeImage x sizeImage, whatever the source aspect ratio.
        // ARGB keeps transparency.
        Graphics2D g2d = scaledImage.createGraphics();

        // Устанавливаем режим сглаживания для лучшего качества масштабирования
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Масштабируем оригинальное изображение
        g2d.drawImage(originalImage, 0, 0, newSize, newSize, null);
        // The graphics context is disposed only after drawing. Disposing it earlier would leave
        // the image blank.
        g2d.dispose(); //освобождаем ресурс на функцию отображения исходного изображения

        // Теперь уменьшенное изображение
        System.out.println("Иконка масштабирована до: " + newSize + "x" + newSize);

        return scaledImage;
    }


    /**
     * Преобразует Icon в масштабированный Icon
     *
     * @param originalIcon изображение
     * @param newWidth     новая ширина изображения икона
     * @param newHeight    новая высота изображения иконки
     * @return масштабированная иконка
     */
    public static Icon scaleIcon(Icon originalIcon, int newWidth, int newHeight) {
        // A null icon passes through as null, without an exception.
        if (originalIcon == null) {
            return null;
        }

        // Если Icon уже является ImageIcon, можно использовать его изображение
        if (originalIcon instanceof ImageIcon) {
            Image originalImage = ((ImageIcon) originalIcon).getImage();
            // The width and height are applied as given, so the aspect ratio is not preserved.
            Image scaledImage = originalImage.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
            return new ImageIcon(scaledImage);
        }

        // Если Icon не является ImageIcon, создаем новое изображение
        BufferedImage image = new BufferedImage(
                originalIcon.getIconWidth(), originalIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB
        );
        // Non-image icons are first rendered at their own size into an ARGB buffer, then scaled.
        // paintIcon gets a null component.
        Graphics2D g2d = image.createGraphics();
        originalIcon.paintIcon(null, g2d, 0, 0);
        g2d.dispose();

        // Масштабируем изображение
        Image scaledImage = image.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
        return new ImageIcon(scaledImage);
    }

    /**
     * Масштабировать компонент в соответствии с текущим разрешением.<br>
     * Методы setSize(), setBounds() у родительского компонента и методы
     * setPreferredSize в дочерних компонентах <br>
     * Можно применить к компоненту JTabbedPane, где табуляция панели устанавливается в методе getTabComponentAt
     * @param component : Масштабируемый компонент.
     * @param baseWidth : Базовый размер ширины.
     * @param baseHeight : Базовый размер высоты.
     */
    public void scaleComponent(JComponent component, int baseWidth, int baseHeight) {
        // Casting truncates. For example, 100 * 1.333 gives 133.
        int scaledWidth = (int) (baseWidth * scale);
        int scaledHeight = (int) (baseHeight * scale);
        component.setPreferredSize(new Dimension(scaledWidth, scaledHeight));
    }

    /**
     * Загрузить ImageIcon с указанным путем и масштабировать пропорционально.<br>
     * Можно применить к компоненту JTabbedPane и для установки масштабирования изображения
     * @param imagePath : путь к ImageIcon.
     * @param baseMaxDimension : Максимальный размер.
     * @return масштабированный ImageIcon.
     */
    public ImageIcon scaleImageIconProportional(String imagePath, int baseMaxDimension) {
        ImageIcon originalIcon = new ImageIcon(getClass().getResource(imagePath));
        return scaleImageIconProportional(originalIcon, baseMaxDimension);
    }

    /**
     * Масштабировать ImageIcon пропорционально в соответствии с текущим разрешением.<br>
     * r = w/h, если w > h, то h = maxDimension / r иначе w = maxDimension * r<br>
     * Можно применить к компоненту JTabbedPane и для установки масштабирования изображения
     * @param originalIcon : Базовый ImageIcon.
     * @param baseMaxDimension : Базовый максимальный размер.
     * @return масштабированный ImageIcon.
     */
    public ImageIcon scaleImageIconProportional(ImageIcon originalIcon, int baseMaxDimension) {
        // Example: a 100x50 icon, base 32 and scale 1.5 give max 48 and ratio 2, so 48x24. Square
        // icons take the else branch and stay square.
        int maxDimension = (int) (baseMaxDimension * scale);
        int originalWidth = originalIcon.getIconWidth();
        int originalHeight = originalIcon.getIconHeight();

        double ratio = (double) originalWidth / originalHeight;
        int scaledWidth, scaledHeight;

        if (originalWidth > originalHeight) {
            scaledWidth = maxDimension;
            scaledHeight = (int) (maxDimension / ratio);
        } else {
            scaledHeight = maxDimension;
            scaledWidth = (int) (maxDimension * ratio);
        }

        Image scaledImage = originalIcon.getImage().getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_SMOOTH);
        return new ImageIcon(scaledImage);
    }

    /**
     * Масштабировать шрифт в соответствии с текущим разрешением
     * @param baseFont : Базовый шрифт.
     * @return масштабированный Font.
     */
    public Font scaleFont(Font baseFont) {
        // The size is truncated to whole points before deriveFont. For example, 12 * 1.333 becomes
        // 16.0f.
        int scaledSize = (int) (baseFont.getSize() * scale);
        return baseFont.deriveFont((float) scaledSize);
    }

    /**
     * Масштабировать Dimension в соответствии с текущим разрешением
     * @param baseDimension : Базовый разбер.
     * @return масштабированный Dimension.
     */
    public Dimension scaleDimension(Dimension baseDimension) {
        // This mutates and returns the caller's Dimension, so calling it twice scales twice.
        // setSize(double, double) rounds up, unlike the truncating casts elsewhere.
        baseDimension.setSize(baseDimension.width * scale, baseDimension.height * scale);
        return baseDimension;
    }

    /**
     * Масштабировать границу в соответствии с текущим разрешением
     * @param top : Базовый отступ сверху.
     * @param left : Базовый отступ слева.
     * @param bottom : Базовый отступ снихз.
     * @param right : Базовый отступ справа.
     * @return масштабированный Border.
     */
    public Border scaleBorder(int top, int left, int bottom, int right) {
        // Each inset is truncated separately, so a small base inset can become 0.
        return BorderFactory.createEmptyBorder(
                (int) (top * scale),
                (int) (left * scale),
                (int) (bottom * scale),
                (int) (right * scale)
        );
    }

    /**
     * Масштабировать FlowLayout в соответствии с текущим разрешением
     * @param baseFlowLayout : Базовый FloalLayout.
     * @return масштабированный FlowLayout.
     */
    public FlowLayout scaleFlowLayout(FlowLayout baseFlowLayout) {
        // This changes the passed layout in place. Repeated calls compound the scaling.
        baseFlowLayout.setVgap((int) (baseFlowLayout.getVgap() * scale));
        baseFlowLayout.setHgap((int) (baseFlowLayout.getHgap() * scale));
        return baseFlowLayout;
    }

}
