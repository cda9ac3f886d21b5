package ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.label;

import java.awt.Dimension;
import java.awt.Font;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import ru.ixravik.uc.uccontainer.trayicon.dto.DataTimeFormat;

/**
 * Компонент для отображения даты-время в отдельной строке
 */

public class JLabelDataTime extends JLabelApp {
    //шрифт
    private Font font = new Font("Arial", Font.PLAIN, 14);
    //время
    private LocalDateTime lastTime = LocalDateTime.now();
    private DateTimeFormatter formatter;

    /**
     * Конструктор
     *
     * @param lastTime данные о времени для метки
     */
    public JLabelDataTime(LocalDateTime lastTime, DataTimeFormat format) {
        // The size starts out empty and is set once the text is known, because the width depends
        // on the formatted string.
        super(new Dimension(), new Font("Arial", Font.PLAIN, 14));//передаем пустой размер, потом переопределим
        //сохраняем формат и дату
        formatter = format.getFormat();
        this.lastTime = lastTime;
        //устанавливаем текст и размер
        setText(formatter.format(lastTime));
        setScalingSize(calcSizes(formatter.format(lastTime)));//установим размеры

    }

    public JLabelDataTime(String lastTime, DataTimeFormat format) {
        super(new Dimension(), new Font("Arial", Font.PLAIN, 14));
        formatter = format.getFormat();
        //пытаемся распарсить строку с датой и временем
        parseAndSetTime(lastTime);
        // The width is estimated from the raw input string, not from the displayed text.
        setScalingSize(calcSizes(lastTime));
    }

    /**
     * Устанавливает новое время в панель
     */
    public void setDateTime(LocalDateTime lastCheckTime) {
        // The size is not recalculated, so a longer formatted value keeps the width set in the
        // constructor.
        this.lastTime = lastCheckTime;
        setText(formatter.format(lastCheckTime));
    }

    /**
     * Пытается распарсить строку с датой и временем
     */
    private void parseAndSetTime(String timeString) {
        try {
            // Only a full ISO date-time parses. On failure lastTime becomes the current time, but
            // the label shows the error text instead of that time.
            this.lastTime = LocalDateTime.parse(timeString);
            setText(formatter.format(lastTime));
        } catch (Exception e) {
            // Если не удалось распарсить, используем текущее время
            System.err.println("Ошибка парсинга даты: " + timeString);
            this.lastTime = LocalDateTime.now();
            setText("Некорректная дата");
        }
    }

    private Dimension calcSizes(LocalDateTime dateTimeString) {
        String sampleText = formatter.format(dateTimeString);
        int width = Math.max(100, sampleText.length() * 8 + 20); // примерный расчет
        return new Dimension(width, 25);
    }
}
