/*
 * Base for the program's labels. Each instance fetches ScalingSizeService from SpringContext and
 * applies a scaled size, a scaled font and a fixed text colour in its constructor. The size is
 * pinned by giving size, preferred, minimum and maximum the same scaled value, so layouts cannot
 * stretch the label. Subclasses get helpers to estimate a width from text, to turn an ISO date or
 * time string into formatted text, and to create another label type by reflection.
 */
package ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.label;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import ru.ixravik.uc.uccontainer.trayicon.dto.DataTimeFormat;
import ru.ixravik.uc.uccontainer.trayicon.object.SpringContext;
import ru.ixravik.uc.uccontainer.trayicon.service.ScalingSizeService;

public abstract class JLabelApp extends JLabel {
    //Font, color & Dimension по умолчанию
    private final static Font defFont = new Font("Arial", Font.PLAIN, 14);
    /**
     * Default text colour set in the constructor; subclasses can replace it afterwards with
     * setForeground.
     */
    private final static Color defColor = new Color(44, 62, 80);
    private final static Dimension defDimension = new Dimension(230, 25);
    //service
    private final ScalingSizeService scalingSizeService;

    public JLabelApp(Dimension baseDimension) {
        this(baseDimension, defFont);
    }

    public JLabelApp(Dimension baseDimension, Font baseFont) {
        // Assigned first because setScalingSize and setScalingFont below both use it.
        scalingSizeService = SpringContext.getBean(ScalingSizeService.class);
        //установка размеров для шрифта и изображения, масштабируется
        setScalingSize(baseDimension);
        //установка шрифта, маштабируется
        setScalingFont(baseFont);
        //установка цвета
        setForeground(defColor);

    }

    /**
     * Устанавливаем размер с учетом коэффициента масштабирования
     **/
    public void setScalingSize(Dimension baseDimension) {
        // All four size properties receive the same scaled value, so layout managers treat the
        // label as fixed in size.
        Dimension newDimension = scalingSizeService.scaleDimension(baseDimension);
        setSize(newDimension);
        setPreferredSize(newDimension);
        setMinimumSize(newDimension);
        setMaximumSize(newDimension);
    }

    public void setScalingFont(Font baseFont) {
        setFont(scalingSizeService.scaleFont(baseFont));
    }

    public void setScalingImageIcon(ImageIcon baseImageIcon) {
        // Scales the icon with its proportions kept, passing 16 as the target size to the service.
        setIcon(scalingSizeService.scaleImageIconProportional(baseImageIcon, 16));
    }

    protected Dimension calcSizes(String sampleText) {
        // Eight units per character plus 20, never below 100: 5 characters give 60, so 100 is
        // used; 19 characters give 172.
        int width = Math.max(100, sampleText.length() * 8 + 20); // примерный расчет
        return new Dimension(width, 25);
    }

    /**
     * Универсальный парсер даты-времени
     *
     * @param timeString Строка с датой/временем
     * @param format     Формат для вывода
     * @return Отформатированная строка или пустая строка при ошибке
     */
    protected String parseDateTime(String timeString, DataTimeFormat format) {
        // Tries LocalDateTime, then LocalDate, then LocalTime, each in ISO form. Any failure,
        // including a formatter that cannot print the parsed type, prints its message to stderr
        // and falls through to the next attempt.
        try {
            // Пробуем LocalDateTime
            LocalDateTime dateTime = LocalDateTime.parse(timeString);
            return format.getFormat().format(dateTime);
        } catch (Exception ignored) {
            System.err.println(ignored.getMessage());
            try {
                // Пробуем LocalDate
                LocalDate date = LocalDate.parse(timeString);
                return format.getFormat().format(date);
            } catch (Exception ignored1) {
                System.err.println(ignored1.getMessage());
                try {
                    // Пробуем LocalTime
                    LocalTime time = LocalTime.parse(timeString);
                    return format.getFormat().format(time);
                } catch (Exception ignored2) {
                    // All three attempts failed, so the caller gets an empty string.
                    System.err.println(ignored2.getMessage());
                    // Не удалось распарсить
                    return "";
                }
            }
        }
    }

    /**
     * Создает новый экземпляр указанного подкласса JLabel.
     *
     * @param source исходный label
     * @param type   целевой класс, должен иметь конструктор без аргументов
     * @return новый экземпляр целевого класса
     */
    @SuppressWarnings("unchecked")
    protected <T extends JLabel> T convert(JLabel source, Class<T> type) {
        // Uses only the target type's no-argument constructor. Each reflection failure is rethrown
        // as an unchecked exception naming the class, and an exception thrown by the constructor
        // itself is passed on as the cause.
        T target = null;
        try {
            // Создаем экземпляр целевого класса
            target = type.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class " + type.getName() + " must have a default constructor", e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Cannot instantiate " + type.getName() + " (abstract class?)", e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Default constructor of " + type.getName() + " is not accessible", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Constructor of " + type.getName() + " threw an exception", e.getTargetException());
        }

        return target;
    }
}
